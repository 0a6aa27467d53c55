/*
 * Maps each subscription and order operation to one call on the shared gateway. GET is used for
 * reads, and POST with an empty body for create, cancel and query. Each response passes through
 * JsonUtils.unwrapData before it is returned. Plan and order IDs are appended to the path.
 * toMapList turns an array node into a list of maps.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionApi {
    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionApi.class);
    private final DesktopApiGateway client;

    /**
     * The gateway is held and used for every request. This class keeps no other state.
     */
    public SubscriptionApi(DesktopApiGateway client) {
        this.client = client;
    }

    public JsonNode fetchPlans() {
        return JsonUtils.unwrapData(client.getJson("/api/v1/subscription/plans"));
    }
    public JsonNode fetchInfo() {
        return JsonUtils.unwrapData(client.getJson("/api/v1/subscription/info"));
    }
    public JsonNode fetchOrders() {
        return JsonUtils.unwrapData(client.getJson("/api/v1/subscription/orders"));
    }
    public JsonNode createOrder(long planId) {
        // The plan ID goes in the path, and the request body is an empty string.
        return JsonUtils.unwrapData(client.postJson("/api/v1/wechat-pay/create-order/" + planId, ""));
    }
    public JsonNode fetchOrder(long orderId) {
        return JsonUtils.unwrapData(client.getJson("/api/v1/subscription/order/" + orderId));
    }
    public JsonNode cancelOrder(long orderId) {
        return JsonUtils.unwrapData(client.postJson("/api/v1/subscription/order/" + orderId + "/cancel", ""));
    }
    public JsonNode queryOrder(long orderId) {
        // This is a POST like cancelOrder, with the order ID in the path and an empty body.
        return JsonUtils.unwrapData(client.postJson("/api/v1/subscription/order/" + orderId + "/query", ""));
    }

    /**
     * A null or non-array node gives an empty list, never null. Each element is converted on its
     * own by JsonUtils.toMap.
     */
    public static List<Map<String, Object>> toMapList(JsonNode array) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (array == null || !array.isArray()) return result;
        for (JsonNode item : array) result.add(JsonUtils.toMap(item));
        return result;
    }
}
