/*
 * Stand-in for the program's backend HTTP server: helpers shared by the journal, case, review, order, referral and
 * admin groups (Spring-style pages, sorting by a query key, times as the client parses them, body fields).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Listing {

    /** ISO local date-time without zone: the form MembershipCenter and AdminConsole parse. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private Listing() {
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** One page of the list: {content, page, size, totalPages, totalElements} (page is 0-based). */
    static ObjectNode page(List<? extends JsonNode> all, StandInServer.Req req, int defaultSize) {
        int size = Math.max(1, req.queryInt("size", defaultSize));
        int page = Math.max(0, req.queryInt("page", 0));
        ObjectNode n = StandInServer.JSON.createObjectNode();
        ArrayNode content = n.putArray("content");
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) content.add(all.get(i));
        n.put("page", page);
        n.put("size", size);
        n.put("totalPages", Math.max(1, (all.size() + size - 1) / size));
        n.put("totalElements", all.size());
        return n;
    }

    /**
     * Sorts rows by the field that the query's sort key names (text or number), order asc/desc; without a sort key
     * the rows keep their order. Unknown keys are a 400.
     */
    static void sort(List<ObjectNode> rows, StandInServer.Req req, Map<String, String> fieldBySortKey) {
        String key = req.query("sort", "");
        if (key.isEmpty()) return;
        String field = fieldBySortKey.get(key);
        if (field == null) throw new StandInServer.HttpError(400, "不支持的排序字段: " + key);
        Function<ObjectNode, JsonNode> get = r -> r.path(field);
        Comparator<ObjectNode> cmp = (a, b) -> {
            JsonNode x = get.apply(a);
            JsonNode y = get.apply(b);
            if (x.isNumber() || y.isNumber()) return Double.compare(x.asDouble(0), y.asDouble(0));
            return x.asText("").compareTo(y.asText(""));
        };
        rows.sort("asc".equalsIgnoreCase(req.query("order", "desc")) ? cmp : cmp.reversed());
    }

    /** Whether the row's time (yyyy-MM-dd...) lies within the query's dateFrom/dateTo days (both inclusive). */
    static boolean inDates(String time, StandInServer.Req req) {
        String day = time == null || time.length() < 10 ? "" : time.substring(0, 10);
        String from = req.query("dateFrom", "");
        String to = req.query("dateTo", "");
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || (!day.isEmpty() && day.compareTo(to) <= 0));
    }

    /** A body field as trimmed text, "" when absent or null. */
    static String text(JsonNode body, String field) {
        JsonNode v = body.path(field);
        return v.isMissingNode() || v.isNull() ? "" : v.asText("").trim();
    }

    /** A whole, non-negative number from the body; absent gives def, anything else is a 400. */
    static int count(JsonNode body, String field, int def) {
        JsonNode v = body.path(field);
        if (v.isMissingNode() || v.isNull()) return def;
        if (!v.isIntegralNumber() || !v.canConvertToInt() || v.asInt() < 0) {
            throw new StandInServer.HttpError(400, field + " 应为不小于 0 的整数");
        }
        return v.asInt();
    }

    /** Nickname, else username. */
    static String displayName(State.User u) {
        return u.nickname != null && !u.nickname.isBlank() ? u.nickname : u.username;
    }

    /** The level a user holds now: a paid level whose end date has passed counts as REGISTERED. */
    static String level(State.User u) {
        String lv = u.level == null ? "REGISTERED" : u.level;
        boolean paid = lv.startsWith("GOLD") || "DIAMOND".equals(lv);
        if (paid && u.expiredAt != null && !u.expiredAt.isBlank()
                && u.expiredAt.replace(' ', 'T').compareTo(now()) < 0) {
            return "REGISTERED";
        }
        return lv;
    }
}
