/*
 * Stand-in for the program's backend HTTP server: the admin tree (/admin/users..., /admin/plans..., /admin/membership-
 * benefits; no /api/v1 prefix). Every endpoint answers 403 to a non-admin; there is no seeded admin. The grant is the
 * one place in the stand-in that gives a user a paid level: it sets the level of the plan and an end date months ahead.
 * Plans and benefit rows are the tables of State that the shop endpoints list.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdminModule {

    private static final List<String> LEVELS = List.of("NONE", "REGISTERED", "GOLD", "DIAMOND");

    private AdminModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();

        s.route("GET", "/admin/users", req -> {
            req.admin();
            String keyword = req.query("keyword", "").toLowerCase();
            String filter = req.query("filter", "all");
            if (!List.of("all", "pending", "approved", "free", "gold", "diamond").contains(filter)) {
                throw new StandInServer.HttpError(400, "未知的筛选条件: " + filter);
            }
            List<ObjectNode> rows = new ArrayList<>();
            for (State.User u : st.users.values()) {
                ObjectNode row = userRow(u);
                String role = row.path("role").asText();
                String level = row.path("level").asText();
                boolean keep = switch (filter) {
                    case "pending" -> "guest".equals(role);
                    case "approved" -> "user".equals(role);
                    case "free" -> !"DIAMOND".equals(level) && !level.startsWith("GOLD");
                    case "gold" -> level.startsWith("GOLD");
                    case "diamond" -> "DIAMOND".equals(level);
                    default -> true;
                };
                String text = (u.username + " " + u.nickname + " " + u.email + " " + u.phone).toLowerCase();
                if (keep && (keyword.isEmpty() || text.contains(keyword))) rows.add(0, row);
            }
            return Listing.page(rows, req, 20);
        });

        s.route("POST", "/admin/users/{id}/grant", req -> {
            req.admin();
            State.User u = user(st, req.var("id"));
            State.Plan plan = st.plans.get(req.body.path("planId").asLong(3));
            if (plan == null) throw new StandInServer.HttpError(404, "套餐不存在");
            int months = Listing.count(req.body, "months", 1);
            if (months < 1) throw new StandInServer.HttpError(400, "月数应大于 0");
            // A grant of the level the user already holds extends it; otherwise it runs from now.
            LocalDateTime start = LocalDateTime.now().withNano(0);
            if (plan.level.equals(Listing.level(u)) && u.expiredAt != null) {
                try {
                    LocalDateTime end = LocalDateTime.parse(u.expiredAt.replace(' ', 'T'));
                    if (end.isAfter(start)) start = end;
                } catch (RuntimeException ignored) {
                    // an unreadable end date: the grant runs from now
                }
            }
            u.level = plan.level;
            u.expiredAt = start.plusMonths(months).format(Listing.TIME);
            u.extra.put("subscriptionStatus", "active");
            u.extra.put("grantNote", Listing.text(req.body, "note"));
            System.out.println("[StandInServer] 管理员授权会员: " + u.username + " → " + u.level + " 至 " + u.expiredAt);
            return userRow(u);
        });

        s.route("POST", "/admin/users/{id}/revoke", req -> {
            req.admin();
            State.User u = user(st, req.var("id"));
            String level = Listing.level(u);
            if (!"DIAMOND".equals(level) && !level.startsWith("GOLD")) throw new StandInServer.HttpError(409, "该用户没有有效会员");
            u.level = "REGISTERED";
            u.expiredAt = null;
            u.extra.put("subscriptionStatus", "cancelled");
            u.extra.put("revokeReason", Listing.text(req.body, "reason"));
            return userRow(u);
        });

        s.route("PUT", "/admin/users/{id}/approve", req -> {
            req.admin();
            State.User u = user(st, req.var("id"));
            u.extra.remove("accessRevoked");
            return userRow(u);
        });

        s.route("PUT", "/admin/users/{id}/revoke", req -> {
            req.admin();
            State.User u = user(st, req.var("id"));
            u.extra.put("accessRevoked", true);
            return userRow(u);
        });

        s.route("DELETE", "/admin/users/{id}", req -> {
            req.admin();
            State.User u = user(st, req.var("id"));
            st.users.remove(u.id);
            st.syncData.remove(u.id);
            st.accessTokens.values().removeIf(id -> id == u.id);
            st.refreshTokens.values().removeIf(id -> id == u.id);
            return Map.of();
        });

        s.route("GET", "/admin/plans", req -> {
            req.admin();
            List<ObjectNode> out = new ArrayList<>();
            for (State.Plan p : st.plans.values()) out.add(p.toJson());
            return out;
        });

        s.route("POST", "/admin/plans", req -> {
            req.admin();
            long id = st.planIds.incrementAndGet();
            State.Plan p = new State.Plan(id, "", "", "GOLD", 0, 1, "month");
            fill(p, req.body);
            st.plans.put(id, p);
            return p.toJson();
        });

        s.route("PUT", "/admin/plans/{id}", req -> {
            req.admin();
            State.Plan p = plan(st, req.var("id"));
            fill(p, req.body);
            return p.toJson();
        });

        s.route("POST", "/admin/plans/{id}/toggle", req -> {
            req.admin();
            State.Plan p = plan(st, req.var("id"));
            p.isActive = !p.isActive;
            return p.toJson();
        });

        s.route("GET", "/admin/membership-benefits", req -> {
            req.admin();
            return Map.of("rows", st.benefitRows, "gateKeys", st.gateKeys);
        });

        s.route("PUT", "/admin/membership-benefits", req -> {
            req.admin();
            Set<String> gates = new HashSet<>();
            for (JsonNode g : st.gateKeys) gates.add(g.path("key").asText());
            Set<String> bound = new HashSet<>();
            ArrayNode rows = StandInServer.JSON.createArrayNode();
            if (!req.body.path("rows").isArray() || req.body.path("rows").isEmpty()) {
                throw new StandInServer.HttpError(400, "权益矩阵不能为空");
            }
            for (JsonNode r : req.body.path("rows")) {
                String label = Listing.text(r, "label");
                String key = Listing.text(r, "key");
                if (label.isEmpty()) throw new StandInServer.HttpError(400, "权益名称不能为空");
                if (!key.isEmpty() && !gates.contains(key)) throw new StandInServer.HttpError(400, "未知的功能键: " + key);
                if (!key.isEmpty() && !bound.add(key)) throw new StandInServer.HttpError(400, "功能键只能绑定一次: " + key);
                ObjectNode row = rows.addObject().put("key", key).put("label", label);
                ObjectNode levels = row.putObject("levels");
                for (String lv : LEVELS) levels.put(lv, r.path("levels").path(lv).asBoolean(false));
            }
            st.benefitRows = rows;
            return Map.of("rows", rows);
        });
    }

    /** A user as the admin list shows him: role admin / user / guest (access revoked), level now held. */
    static ObjectNode userRow(State.User u) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        n.put("id", u.id);
        n.put("username", u.username);
        // The console falls back to the username only when the nickname key is absent.
        if (u.nickname != null) n.put("nickname", u.nickname);
        n.put("email", u.email);
        n.put("phone", u.phone);
        n.put("role", u.admin ? "admin" : Boolean.TRUE.equals(u.extra.get("accessRevoked")) ? "guest" : "user");
        String level = Listing.level(u);
        n.put("level", level);
        boolean paid = "DIAMOND".equals(level) || level.startsWith("GOLD");
        Object status = u.extra.get("subscriptionStatus");
        n.put("subscriptionStatus", paid ? "active" : status == null ? "" : "cancelled".equals(status) ? "cancelled" : "expired");
        n.put("subscriptionEndDate", paid ? u.expiredAt : null);
        n.put("createdAt", u.createdAt);
        return n;
    }

    private static State.User user(State st, String raw) {
        State.User u = null;
        try {
            u = st.users.get(Long.parseLong(raw));
        } catch (NumberFormatException ignored) {
            // not a user id
        }
        if (u == null) throw new StandInServer.HttpError(404, "用户不存在");
        return u;
    }

    private static State.Plan plan(State st, String raw) {
        State.Plan p = null;
        try {
            p = st.plans.get(Long.parseLong(raw));
        } catch (NumberFormatException ignored) {
            // not a plan id
        }
        if (p == null) throw new StandInServer.HttpError(404, "套餐不存在");
        return p;
    }

    /** Sets a plan from the editor's body, after checking every field (a bad body changes nothing). */
    private static void fill(State.Plan p, JsonNode b) {
        String name = Listing.text(b, "name");
        if (name.isEmpty()) throw new StandInServer.HttpError(400, "套餐名称不能为空");
        int price = Listing.count(b, "priceFen", -1);
        if (price < 0) throw new StandInServer.HttpError(400, "缺少价格 priceFen");
        int duration = Listing.count(b, "duration", 0);
        if (duration < 1) throw new StandInServer.HttpError(400, "时长应大于 0");
        String unit = Listing.text(b, "durationUnit");
        if (!List.of("day", "month", "year").contains(unit)) throw new StandInServer.HttpError(400, "时长单位应为 day/month/year");
        String level = Listing.text(b, "level");
        if (!List.of("GOLD", "DIAMOND", "REGISTERED").contains(level)) throw new StandInServer.HttpError(400, "等级应为 GOLD/DIAMOND/REGISTERED");
        int quota = Listing.count(b, "caseQuotaMonthly", 0);
        p.name = name;
        p.description = Listing.text(b, "description");
        p.priceFen = price;
        p.duration = duration;
        p.durationUnit = unit;
        p.level = level;
        p.caseQuotaMonthly = quota;
        p.isActive = !b.has("isActive") || b.path("isActive").asBoolean();
    }
}
