/*
 * Stand-in for the program's backend HTTP server: comment requests and master reviews (/api/v1/comment-requests,
 * /api/v1/master-reviews/{key}, /admin/comment-requests/...). A user asks for a master's review of one of his synced
 * customers with his note; an admin lists the requests, reads one with its note, completes it (each completion is a new
 * version of the review, which the user then reads by customer id or chart key Y_M_D_H) or ignores it (cancelled).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReviewModule {

    static final String[] REVIEW_FIELDS = {"wangShui", "geJu", "xiYongShenWuXing", "xiYongShenGan", "xiYongShenZhi",
            "jiShenWuXing", "jiShenGan", "jiShenZhi", "summary", "adviceDirection", "adviceColor", "adviceIndustry",
            "adviceOccupation", "adviceAvoid", "adviceAnnual", "adviceDaily"};

    private ReviewModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Map<Long, ObjectNode> requests = new LinkedHashMap<>();

        s.route("POST", "/api/v1/comment-requests", req -> {
            State.User u = req.user();
            String customerId = Listing.text(req.body, "customerId");
            if (customerId.isEmpty()) throw new StandInServer.HttpError(400, "缺少排盘记录");
            ObjectNode customer = st.sync(u.id).customers.get(customerId);
            if (customer == null) throw new StandInServer.HttpError(404, "云端没有这条记录，请先同步后再申请点评");
            for (ObjectNode r : requests.values()) {
                if (r.path("userId").asLong() == u.id && customerId.equals(r.path("customerId").asText())
                        && "pending".equals(r.path("status").asText())) {
                    throw new StandInServer.HttpError(409, "该记录已有待处理的点评申请");
                }
            }
            JsonNode fb = req.body.path("feedbackSnapshot");
            String feedback = fb.isTextual() ? fb.asText() : fb.isMissingNode() || fb.isNull() ? "{}" : fb.toString();
            ObjectNode r = StandInServer.JSON.createObjectNode();
            r.put("id", st.nextId());
            r.put("userId", u.id);
            r.put("customerId", customerId);
            r.put("customerName", customer.path("name").asText(""));
            r.set("customerSnapshot", customer.deepCopy());
            r.put("eightCharKey", customer.path("eightCharDisplay").asText(""));
            r.put("chartKey", customer.path("birthYear").asText() + "_" + customer.path("birthMonth").asText() + "_"
                    + customer.path("birthDay").asText() + "_" + customer.path("birthHour").asText());
            r.put("message", Listing.text(req.body, "message"));
            r.put("feedback", feedback);
            r.put("feedbackCompleteness", CaseModule.completeness(feedback));
            r.put("status", "pending");
            r.put("createdAt", Listing.now());
            requests.put(r.get("id").asLong(), r);
            return Map.of("id", r.get("id").asLong(), "status", "pending");
        });

        s.route("GET", "/api/v1/comment-requests/mine", req -> {
            State.User u = req.user();
            String customerId = req.query("customerId", "");
            ObjectNode latest = null;
            for (ObjectNode r : requests.values()) {
                if (r.path("userId").asLong() == u.id && customerId.equals(r.path("customerId").asText())) latest = r;
            }
            if (latest == null) return Map.of("status", "none");
            ObjectNode n = StandInServer.JSON.createObjectNode();
            for (String k : new String[]{"id", "status", "createdAt", "reviewedAt"}) {
                if (latest.has(k)) n.set(k, latest.get(k));
            }
            return n;
        });

        s.route("GET", "/api/v1/master-reviews/{key}", req -> {
            State.User u = req.user();
            String key = req.var("key");
            ObjectNode latest = null;
            for (ObjectNode r : requests.values()) {
                if ((u.admin || r.path("userId").asLong() == u.id) && r.has("review")
                        && (key.equals(r.path("customerId").asText()) || key.equals(r.path("chartKey").asText()))) {
                    latest = r;
                }
            }
            return latest == null ? Map.of("status", "none") : latest.get("review");
        });

        s.route("GET", "/admin/comment-requests", req -> {
            req.admin();
            String status = req.query("status", "pending");
            String level = req.query("level", "");
            String keyword = req.query("keyword", "").toLowerCase();
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode r : requests.values()) {
                if (!status.equals(r.path("status").asText())) continue;
                ObjectNode row = adminRow(st, r, requests.values());
                String lv = row.path("memberLevel").asText();
                boolean paid = "DIAMOND".equals(lv) || lv.startsWith("GOLD");
                if (!level.isEmpty() && !("FREE".equals(level) ? !paid : level.equals(lv.replace("GOLD_TRIAL", "GOLD")))) continue;
                if (!CaseModule.completenessMatches(row.path("feedbackCompleteness").asInt(), req.query("completeness", ""))) continue;
                if (!Listing.inDates(row.path("createdAt").asText(), req)) continue;
                if (!keyword.isEmpty() && (row.path("customerName").asText() + " " + row.path("username").asText() + " "
                        + row.path("message").asText() + " " + row.path("eightCharKey").asText()).toLowerCase().indexOf(keyword) < 0) {
                    continue;
                }
                rows.add(0, row);
            }
            Listing.sort(rows, req, Map.of("name", "customerName", "eightChar", "eightCharKey",
                    "completeness", "feedbackCompleteness", "username", "username", "level", "memberLevel",
                    "userCompleted", "userCompletedCount", "message", "message", "applyTime", "createdAt",
                    "reviewTime", "reviewedAt"));
            return Listing.page(rows, req, 20);
        });

        s.route("GET", "/admin/comment-requests/{id}/feedback", req -> {
            req.admin();
            ObjectNode r = request(requests, req.var("id"));
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("feedback", r.path("feedback").asText());
            ObjectNode info = n.putObject("request");
            for (String k : new String[]{"id", "status", "customerId", "customerName", "message", "createdAt", "reviewedAt"}) {
                if (r.has(k)) info.set(k, r.get(k));
            }
            n.set("masterReview", r.has("review") ? r.get("review") : null);
            return n;
        });

        s.route("POST", "/admin/comment-requests/{id}/complete", req -> {
            req.admin();
            ObjectNode r = request(requests, req.var("id"));
            if ("cancelled".equals(r.path("status").asText())) throw new StandInServer.HttpError(409, "该申请已取消，不能点评");
            ObjectNode review = StandInServer.JSON.createObjectNode();
            review.put("status", "active");
            for (String f : REVIEW_FIELDS) review.put(f, req.body.path(f).asText(""));
            review.put("version", r.path("review").path("version").asInt(0) + 1);
            review.put("reviewedAt", Listing.now());
            r.set("review", review);
            r.put("status", "completed");
            r.put("reviewedAt", review.get("reviewedAt").asText());
            return Map.of("version", review.get("version").asInt());
        });

        s.route("POST", "/admin/comment-requests/{id}/ignore", req -> {
            req.admin();
            ObjectNode r = request(requests, req.var("id"));
            if (!"pending".equals(r.path("status").asText())) throw new StandInServer.HttpError(409, "只有待点评的申请可以忽略");
            r.put("status", "cancelled");
            r.put("reviewedAt", Listing.now());
            return Map.of();
        });
    }

    private static ObjectNode request(Map<Long, ObjectNode> requests, String raw) {
        ObjectNode r = null;
        try {
            r = requests.get(Long.parseLong(raw));
        } catch (NumberFormatException ignored) {
            // not an id: not found
        }
        if (r == null) throw new StandInServer.HttpError(404, "点评申请不存在");
        return r;
    }

    /**
     * A request as the admin list shows it: the requester and his counts, and the note as a one-item snapshot array
     * (the form the chart page reads its read-only notes from).
     */
    private static ObjectNode adminRow(State st, ObjectNode r, java.util.Collection<ObjectNode> all) {
        ObjectNode row = r.deepCopy();
        row.remove("feedback");
        row.remove("review");
        long userId = r.path("userId").asLong();
        State.User u = st.users.get(userId);
        row.put("username", u == null ? "" : u.username);
        row.put("nickname", u == null ? "" : Listing.displayName(u));
        row.put("memberLevel", u == null ? "NONE" : Listing.level(u));
        int completed = 0;
        int pending = 0;
        for (ObjectNode other : all) {
            if (other.path("userId").asLong() != userId) continue;
            if ("completed".equals(other.path("status").asText())) completed++;
            if ("pending".equals(other.path("status").asText())) pending++;
        }
        row.put("userCompletedCount", completed);
        row.put("userPendingCount", pending);
        ObjectNode note = StandInServer.JSON.createObjectNode();
        note.put("customerId", r.path("customerId").asText());
        note.put("eightCharKey", r.path("eightCharKey").asText());
        note.put("data", r.path("feedback").asText());
        row.put("feedbackSnapshot", StandInServer.JSON.createArrayNode().add(note).toString());
        return row;
    }
}
