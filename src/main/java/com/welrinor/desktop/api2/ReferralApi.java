/*
 * Calls the referral endpoints through a supplied DesktopApiGateway and unwraps each reply with
 * parseResponse, which returns the data node or throws.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.util.JsonUtils;

/**
 * 推荐系统接口客户端。
 */
public class ReferralApi {

    private final DesktopApiGateway api;
    private final ObjectMapper mapper;

    public ReferralApi(DesktopApiGateway api) {
        this.api = api;
        this.mapper = JsonUtils.getMapper();
    }

    /** 获取我的推荐信息 */
    public JsonNode getInfo() {
        String resp = api.getJson("/api/v1/referral/info");
        return parseResponse(resp);
    }

    /** 获取被我推荐的人列表 */
    public JsonNode listInvitees(int page, int pageSize) {
        // page and pageSize go into the query string as given.
        String resp = api.getJson("/api/v1/referral/invitees?page=" + page + "&size=" + pageSize);
        return parseResponse(resp);
    }

    /** 绑定推荐码 */
    public void bind(String inviteCode) {
        ObjectNode body = mapper.createObjectNode();
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12"; a null code is sent
        // as an empty string.
        body.put("inviteCode", inviteCode == null ? "" : inviteCode.trim().toUpperCase());
        String resp = api.postJson("/api/v1/referral/bind", body.toString());
        parseResponse(resp);
    }

    /** 记录推荐事件 */
    public void recordEvent(String eventType) {
        ObjectNode body = mapper.createObjectNode();
        body.put("eventType", eventType);
        String resp = api.postJson("/api/v1/referral/events", body.toString());
        parseResponse(resp);
    }

    private JsonNode parseResponse(String json) {
        JsonNode root;
        try {
            root = mapper.readTree(json == null ? "" : json);
        } catch (Exception e) {
            throw new RuntimeException("响应解析失败: " + e.getMessage());
        }
        // Anything other than success true fails. The error text is message, then error, then
        // 操作失败. A missing data field yields null.
        boolean success = root.path("success").asBoolean(false);
        if (!success) {
            String msg = root.path("message").asText("");
            if (msg.isEmpty()) msg = root.path("error").asText("操作失败");
            throw new RuntimeException(msg);
        }
        JsonNode data = root.path("data");
        return data.isMissingNode() ? null : data;
    }
}
