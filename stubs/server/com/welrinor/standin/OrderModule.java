/*
 * Stand-in for the program's backend HTTP server: membership info and orders (/api/v1/subscription/info, /orders,
 * /order/{id}, /order/{id}/query, /order/{id}/cancel) and WeChat Native ordering (/api/v1/wechat-pay/create-order/{planId}).
 * Billing is a plain stand-in that answers unpaid: an order is created for an active plan with a code URL that no
 * payment service knows, and stays `pending` until the user cancels it; nothing here pays an order or changes a level.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class OrderModule {

    /** How long the QR code of an order is offered for payment. */
    private static final int PAY_MINUTES = 30;
    private static final DateTimeFormatter ORDER_NO = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private OrderModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Map<Long, ObjectNode> orders = new LinkedHashMap<>();

        s.route("GET", "/api/v1/subscription/info", req -> {
            State.User u = req.user();
            String level = Listing.level(u);
            boolean hadPaid = u.level != null && (u.level.startsWith("GOLD") || "DIAMOND".equals(u.level));
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("level", level);
            n.put("status", !hadPaid ? "" : level.equals(u.level) ? "active" : "expired");
            n.put("endDate", hadPaid && u.expiredAt != null ? u.expiredAt.replace('T', ' ') : "");
            return n;
        });

        s.route("POST", "/api/v1/wechat-pay/create-order/{planId}", req -> {
            State.User u = req.user();
            State.Plan plan = null;
            try {
                plan = st.plans.get(Long.parseLong(req.var("planId")));
            } catch (NumberFormatException ignored) {
                // not a plan id
            }
            if (plan == null || !plan.isActive) throw new StandInServer.HttpError(404, "套餐不存在或已下架");
            long id = st.nextId();
            LocalDateTime now = LocalDateTime.now().withNano(0);
            ObjectNode o = StandInServer.JSON.createObjectNode();
            o.put("id", id);
            o.put("orderNo", "WX" + now.format(ORDER_NO) + id);
            o.put("userId", u.id);
            o.put("planId", plan.id);
            o.put("planName", plan.name);
            o.put("level", plan.level);
            o.put("amount", plan.priceFen);
            o.put("status", "pending");
            o.put("createdAt", now.format(Listing.TIME));
            o.put("expiresAt", now.plusMinutes(PAY_MINUTES).format(Listing.TIME));
            o.put("codeUrl", "weixin://wxpay/bizpayurl?pr=" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            orders.put(id, o);
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("codeUrl", o.get("codeUrl").asText());
            n.put("orderNo", o.get("orderNo").asText());
            n.put("orderId", id);
            n.put("amountYuan", new BigDecimal(plan.priceFen).movePointLeft(2).toPlainString());
            return n;
        });

        s.route("GET", "/api/v1/subscription/orders", req -> {
            State.User u = req.user();
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode o : orders.values()) {
                if (o.path("userId").asLong() == u.id) mine.add(0, view(o));
            }
            return mine;
        });

        s.route("GET", "/api/v1/subscription/order/{orderId}", req -> view(own(orders, req)));

        // The stand-in asks no payment service: an open order is still unpaid.
        s.route("POST", "/api/v1/subscription/order/{orderId}/query", req -> {
            ObjectNode o = own(orders, req);
            return Map.of("orderId", o.get("id").asLong(), "orderNo", o.get("orderNo").asText(), "status", o.get("status").asText());
        });

        s.route("POST", "/api/v1/subscription/order/{orderId}/cancel", req -> {
            ObjectNode o = own(orders, req);
            String status = o.path("status").asText();
            if (!"pending".equals(status) && !"cancelled".equals(status)) {
                throw new StandInServer.HttpError(409, "订单状态为 " + status + "，不能取消");
            }
            o.put("status", "cancelled");
            return view(o);
        });
    }

    private static ObjectNode own(Map<Long, ObjectNode> orders, StandInServer.Req req) {
        State.User u = req.user();
        ObjectNode o = null;
        try {
            o = orders.get(Long.parseLong(req.var("orderId")));
        } catch (NumberFormatException ignored) {
            // not an order id
        }
        if (o == null || o.path("userId").asLong() != u.id) throw new StandInServer.HttpError(404, "订单不存在");
        return o;
    }

    /** The order as the client lists it (the code URL is only handed out when ordering). */
    private static ObjectNode view(ObjectNode o) {
        ObjectNode n = o.deepCopy();
        n.remove("codeUrl");
        n.remove("userId");
        return n;
    }
}
