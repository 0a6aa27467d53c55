/*
 * Stand-in for the program's backend HTTP server: the case library (/api/v1/case-submissions/..., /api/v1/case-quota/...).
 * A user submits one of his synced customers with its synced notes as a snapshot; an admin approves it (quality tier A/B/C,
 * the case quota reward is credited) or rejects it. An approved case is published as a PUBLIC copy of the customer in the
 * library bucket of the sync tables (State.sync(LIBRARY)), where the PUBLIC customer list finds it; other users unlock it
 * with case quota (the monthly allowance of a DIAMOND member first, then the balance earned by approved cases).
 * The diamond days of a case reward are not granted: in the stand-in only /admin/users/{id}/grant changes a level, so the
 * reward answers rewardDaysGranted 0.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CaseModule {

    /** The sync bucket that holds published cases; user ids start above 1000, so no user owns it. */
    static final long LIBRARY = 0L;
    /** The profile fields of a note whose filling makes up the feedback completeness, with its events. */
    private static final String[] NOTE_FIELDS = {
            "occupation", "industry", "education", "wealth", "marriage", "currentStatus", "health", "family", "temperament"};

    /** The admin's settings; the three quality tiers are fixed here (the settings dialog does not edit them). */
    private static final class Settings {
        boolean activityEnabled = true;
        int rewardMonths = 1;
        String agreementText = "案例投稿协议\n\n"
                + "1. 投稿的命例（出生信息与断事笔记）将在审核通过后匿名收录进公域案例库，供会员学习。\n"
                + "2. 请确保已取得命主同意，且笔记内容真实。\n"
                + "3. 审核通过后按质量档位发放案例查看配额。\n"
                + "4. 管理员有权拒绝或下架不合规的案例。";
        boolean quotaEnabled = true;
        int quotaPerCase = 1;
        int diamondRewardDays = 0;
        int dailyViewLimit = 20;
        int rewardQuotaMonthly = 8;
        String caseLearningStatus = "ENABLED";
        final Object[][] tiers = {{"A", "精选", 3, 12, 15}, {"B", "优质", 2, 6, 7}, {"C", "合格", 1, 3, 0}};

        Object[] tier(String code) {
            for (Object[] t : tiers) {
                if (t[0].equals(code)) return t;
            }
            return null;
        }

        ArrayNode tiersJson(boolean withRewards) {
            ArrayNode a = StandInServer.JSON.createArrayNode();
            for (Object[] t : tiers) {
                ObjectNode n = a.addObject().put("tier", (String) t[0]).put("label", (String) t[1]).put("unlockPrice", (int) t[2]);
                if (withRewards) n.put("rewardQuota", (int) t[3]).put("rewardDays", (int) t[4]);
            }
            return a;
        }
    }

    /** A user's case quota: earned balance, this month's use of the allowance, today's unlocks. */
    private static final class Quota {
        int balance;
        String month = "";
        int monthlyUsed;
        String day = "";
        int dailyUnlocks;

        Quota roll() {
            String today = LocalDate.now().toString();
            if (!today.substring(0, 7).equals(month)) {
                month = today.substring(0, 7);
                monthlyUsed = 0;
            }
            if (!today.equals(day)) {
                day = today;
                dailyUnlocks = 0;
            }
            return this;
        }
    }

    private CaseModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Settings set = new Settings();
        Map<Long, ObjectNode> submissions = new LinkedHashMap<>();
        Map<Long, Quota> quotas = new LinkedHashMap<>();
        String base = "/api/v1/case-submissions";

        s.route("GET", base + "/activity-info", req -> {
            req.optUser();
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("activityEnabled", set.activityEnabled);
            n.put("rewardMonths", set.rewardMonths);
            n.put("agreementText", set.agreementText);
            n.set("qualityTiers", set.tiersJson(false));
            n.put("caseLearningStatus", set.caseLearningStatus);
            return n;
        });

        s.route("GET", base + "/admin/settings", req -> {
            req.admin();
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("activityEnabled", set.activityEnabled);
            n.put("rewardMonths", set.rewardMonths);
            n.put("agreementText", set.agreementText);
            n.put("quotaEnabled", set.quotaEnabled);
            n.put("quotaPerCase", set.quotaPerCase);
            n.put("diamondRewardDays", set.diamondRewardDays);
            n.put("dailyViewLimit", set.dailyViewLimit);
            n.put("rewardQuotaMonthly", set.rewardQuotaMonthly);
            n.put("caseLearningStatus", set.caseLearningStatus);
            n.set("qualityTiers", set.tiersJson(true));
            return n;
        });

        s.route("PUT", base + "/admin/settings", req -> {
            req.admin();
            JsonNode b = req.body;
            // Every number is checked before anything is stored, so a bad field changes nothing.
            int rewardMonths = Listing.count(b, "rewardMonths", set.rewardMonths);
            int quotaPerCase = Listing.count(b, "quotaPerCase", set.quotaPerCase);
            int diamondRewardDays = Listing.count(b, "diamondRewardDays", set.diamondRewardDays);
            int dailyViewLimit = Listing.count(b, "dailyViewLimit", set.dailyViewLimit);
            int rewardQuotaMonthly = Listing.count(b, "rewardQuotaMonthly", set.rewardQuotaMonthly);
            String status = b.has("caseLearningStatus") ? Listing.text(b, "caseLearningStatus") : set.caseLearningStatus;
            if (!List.of("ENABLED", "PAUSED", "CLOSED").contains(status)) {
                throw new StandInServer.HttpError(400, "caseLearningStatus 应为 ENABLED/PAUSED/CLOSED");
            }
            if (b.has("activityEnabled")) set.activityEnabled = b.path("activityEnabled").asBoolean();
            if (b.has("quotaEnabled")) set.quotaEnabled = b.path("quotaEnabled").asBoolean();
            if (b.has("agreementText")) set.agreementText = b.path("agreementText").asText("");
            set.rewardMonths = rewardMonths;
            set.quotaPerCase = quotaPerCase;
            set.diamondRewardDays = diamondRewardDays;
            set.dailyViewLimit = dailyViewLimit;
            set.rewardQuotaMonthly = rewardQuotaMonthly;
            set.caseLearningStatus = status;
            return Map.of();
        });

        s.route("POST", base + "/submit", req -> {
            State.User u = req.user();
            if (!req.body.path("agreedToTerms").asBoolean(false)) throw new StandInServer.HttpError(400, "请先阅读并同意投稿协议");
            if (!u.admin && !set.activityEnabled) throw new StandInServer.HttpError(403, "案例提交活动未开启");
            String customerId = Listing.text(req.body, "customerId");
            ObjectNode customer = st.sync(u.id).customers.get(customerId);
            if (customer == null) throw new StandInServer.HttpError(404, "云端没有这条记录，请先同步后再提交");
            for (ObjectNode sub : submissions.values()) {
                if (customerId.equals(sub.path("customerId").asText()) && !"rejected".equals(sub.path("status").asText())) {
                    throw new StandInServer.HttpError(409, "该记录已提交过，请勿重复提交");
                }
            }
            ArrayNode notes = StandInServer.JSON.createArrayNode();
            for (ObjectNode note : st.sync(u.id).feedbacks.values()) {
                if (customerId.equals(note.path("customerId").asText())) notes.add(note.deepCopy());
            }
            String snapshot = notes.toString();
            int completeness = completeness(snapshot);
            ObjectNode sub = StandInServer.JSON.createObjectNode();
            sub.put("id", st.nextId());
            sub.put("userId", u.id);
            sub.put("customerId", customerId);
            sub.put("customerName", customer.path("name").asText(""));
            sub.set("customerSnapshot", customer.deepCopy());
            sub.put("feedbackSnapshot", snapshot);
            sub.put("feedbackCompleteness", completeness);
            sub.put("suggestedTier", completeness >= 80 ? "A" : completeness >= 40 ? "B" : "C");
            sub.put("eightCharKey", customer.path("eightCharDisplay").asText(""));
            sub.put("birthPlaceCity", customer.path("birthPlace").asText(""));
            sub.put("status", "pending");
            sub.put("createdAt", Listing.now());
            submissions.put(sub.get("id").asLong(), sub);
            if (!u.admin) return Map.of("message", "提交成功，等待管理员审核。", "id", sub.get("id").asLong());
            // An admin's own submission is published at once, with the tier chosen and no reward.
            String tier = Listing.text(req.body, "qualityTier").isEmpty() ? "B" : Listing.text(req.body, "qualityTier");
            if (set.tier(tier) == null) throw new StandInServer.HttpError(400, "质量档位应为 A/B/C");
            approve(st, set, sub, tier, 0);
            return Map.of("message", "已发布到公域案例库", "id", sub.get("id").asLong());
        });

        s.route("GET", base + "/my", req -> {
            State.User u = req.user();
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode sub : submissions.values()) {
                if (sub.path("userId").asLong() != u.id) continue;
                ObjectNode n = StandInServer.JSON.createObjectNode();
                for (String k : new String[]{"id", "customerId", "customerName", "status", "qualityTier", "rejectReason",
                        "createdAt", "reviewedAt", "rewardQuotaGranted"}) {
                    if (sub.has(k)) n.set(k, sub.get(k));
                }
                mine.add(0, n);
            }
            return Listing.page(mine, req, 20);
        });

        s.route("GET", base + "/admin/list", req -> {
            req.admin();
            String status = req.query("status", "pending");
            String tierField = "pending".equals(status) ? "suggestedTier" : "qualityTier";
            String keyword = req.query("keyword", "").toLowerCase();
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode sub : submissions.values()) {
                if (!status.equals(sub.path("status").asText())) continue;
                ObjectNode row = adminRow(st, sub, submissions.values());
                if (!req.query("level", "").isEmpty() && !req.query("level", "").equals(row.path("memberLevel").asText())) continue;
                if (!completenessMatches(row.path("feedbackCompleteness").asInt(), req.query("completeness", ""))) continue;
                if (!req.query("tier", "").isEmpty() && !req.query("tier", "").equals(row.path(tierField).asText())) continue;
                if (!Listing.inDates(row.path("createdAt").asText(), req)) continue;
                if (!keyword.isEmpty() && (row.path("customerName").asText() + " " + row.path("submitterName").asText() + " "
                        + row.path("eightCharKey").asText()).toLowerCase().indexOf(keyword) < 0) continue;
                rows.add(0, row);
            }
            Listing.sort(rows, req, Map.ofEntries(Map.entry("name", "customerName"),
                    Map.entry("completeness", "feedbackCompleteness"), Map.entry("tier", tierField),
                    Map.entry("submitter", "submitterName"), Map.entry("level", "memberLevel"),
                    Map.entry("submitted", "userTotalCount"), Map.entry("approved", "userApprovedCount"),
                    Map.entry("rejected", "userRejectedCount"), Map.entry("rate", "userApprovalRate"),
                    Map.entry("applyTime", "createdAt"), Map.entry("reviewTime", "reviewedAt")));
            return Listing.page(rows, req, 100);
        });

        s.route("POST", base + "/admin/{id}/approve", req -> {
            req.admin();
            ObjectNode sub = pending(submissions, req.var("id"));
            String tier = Listing.text(req.body, "qualityTier");
            Object[] t = set.tier(tier);
            if (t == null) throw new StandInServer.HttpError(400, "质量档位应为 A/B/C");
            int rewardQuota = Listing.count(req.body, "rewardQuota", (int) t[3]);
            // The admin's edit of the notes (NotesTab export) replaces the submitted snapshot.
            if (!Listing.text(req.body, "feedbackJson").isEmpty()) {
                sub.put("feedbackSnapshot", req.body.path("feedbackJson").asText());
            }
            quotas.computeIfAbsent(sub.path("userId").asLong(), k -> new Quota()).balance += rewardQuota;
            approve(st, set, sub, tier, rewardQuota);
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("qualityLabel", (String) t[1]);
            n.put("quotaGranted", rewardQuota);
            n.put("rewardQuotaGranted", rewardQuota);
            n.put("rewardDaysGranted", 0);
            return n;
        });

        s.route("POST", base + "/admin/{id}/reject", req -> {
            req.admin();
            ObjectNode sub = pending(submissions, req.var("id"));
            String reason = Listing.text(req.body, "reason");
            if (reason.isEmpty()) throw new StandInServer.HttpError(400, "请填写拒绝原因");
            sub.put("status", "rejected");
            sub.put("rejectReason", reason);
            sub.put("reviewedAt", Listing.now());
            return Map.of();
        });

        s.route("DELETE", base + "/admin/{id}", req -> {
            req.admin();
            ObjectNode sub = submissions.remove(id(req.var("id")));
            if (sub == null) throw new StandInServer.HttpError(404, "案例不存在");
            // A published case leaves the library with its submission.
            if ("approved".equals(sub.path("status").asText())) st.sync(LIBRARY).customers.remove(sub.path("customerId").asText());
            return Map.of();
        });

        s.route("GET", "/api/v1/case-quota/info", req -> {
            State.User u = req.user();
            Quota q = quotas.computeIfAbsent(u.id, k -> new Quota()).roll();
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("quotaEnabled", set.quotaEnabled);
            n.put("contributionBalance", q.balance);
            n.put("monthlyRemaining", Math.max(0, allowance(set, u) - q.monthlyUsed));
            n.put("dailyUnlocks", q.dailyUnlocks);
            n.put("dailyLimit", set.dailyViewLimit);
            return n;
        });

        s.route("POST", "/api/v1/case-quota/unlock/{customerId}", req -> {
            State.User u = req.user();
            String id = req.var("customerId");
            long owner = -1;
            ObjectNode found = null;
            for (Map.Entry<Long, State.SyncData> e : st.syncData.entrySet()) {
                ObjectNode c = e.getValue().customers.get(id);
                if (c != null && "PUBLIC".equalsIgnoreCase(c.path("scope").asText())) {
                    owner = e.getKey();
                    found = c;
                }
            }
            if (found == null) throw new StandInServer.HttpError(404, "案例不存在或已下架");
            Set<String> unlocked = st.unlockedCases.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
            boolean free = u.admin || !set.quotaEnabled || owner == u.id || unlocked.contains(id)
                    || found.path("authorId").asLong(-1) == u.id;
            if (!free) {
                Quota q = quotas.computeIfAbsent(u.id, k -> new Quota()).roll();
                if (set.dailyViewLimit > 0 && q.dailyUnlocks >= set.dailyViewLimit) {
                    throw new StandInServer.HttpError(403, "今日解锁次数已达上限（" + set.dailyViewLimit + " 次），请明天再来");
                }
                Object[] t = set.tier(found.path("qualityTier").asText(""));
                int price = found.path("unlockPrice").asInt(t == null ? set.quotaPerCase : (int) t[2]);
                int monthly = Math.max(0, allowance(set, u) - q.monthlyUsed);
                if (monthly + q.balance < price) {
                    throw new StandInServer.HttpError(403, "案例配额不足：解锁需 " + price + " 个，当前余额 " + (monthly + q.balance) + " 个");
                }
                int fromMonthly = Math.min(price, monthly);
                q.monthlyUsed += fromMonthly;
                q.balance -= price - fromMonthly;
                q.dailyUnlocks++;
            }
            unlocked.add(id);
            String snapshot = null;
            for (ObjectNode sub : submissions.values()) {
                if (id.equals(sub.path("customerId").asText()) && "approved".equals(sub.path("status").asText())) {
                    snapshot = sub.path("feedbackSnapshot").asText();
                }
            }
            if (snapshot == null) {
                // A customer an admin published directly: its owner's synced notes.
                ArrayNode notes = StandInServer.JSON.createArrayNode();
                for (ObjectNode note : st.sync(owner).feedbacks.values()) {
                    if (id.equals(note.path("customerId").asText())) notes.add(note);
                }
                snapshot = notes.toString();
            }
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.set("customer", found.deepCopy().put("unlocked", true));
            n.put("feedbackSnapshot", snapshot);
            return n;
        });
    }

    /** Marks the submission approved and publishes its customer (with the tier's label and price) in the library. */
    private static void approve(State st, Settings set, ObjectNode sub, String tier, int rewardQuota) {
        Object[] t = set.tier(tier);
        sub.put("status", "approved");
        sub.put("qualityTier", tier);
        sub.put("reviewedAt", Listing.now());
        sub.put("rewardQuotaGranted", rewardQuota);
        sub.put("rewardDaysGranted", 0);
        sub.put("rewardMonths", 0);
        ObjectNode c = sub.get("customerSnapshot").deepCopy();
        c.put("scope", "PUBLIC");
        c.put("authorId", sub.path("userId").asLong());
        c.put("qualityTier", tier);
        c.put("qualityLabel", (String) t[1]);
        c.put("unlockPrice", (int) t[2]);
        st.sync(LIBRARY).customers.put(sub.path("customerId").asText(), c);
        // The author sees his own case unlocked.
        st.unlockedCases.computeIfAbsent(sub.path("userId").asLong(), k -> new LinkedHashSet<>()).add(sub.path("customerId").asText());
    }

    /** The monthly unlock allowance: DIAMOND members get the admin's monthly quota. */
    private static int allowance(Settings set, State.User u) {
        return "DIAMOND".equals(Listing.level(u)) ? set.rewardQuotaMonthly : 0;
    }

    private static long id(String raw) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            throw new StandInServer.HttpError(404, "案例不存在");
        }
    }

    private static ObjectNode pending(Map<Long, ObjectNode> submissions, String rawId) {
        ObjectNode sub = submissions.get(id(rawId));
        if (sub == null) throw new StandInServer.HttpError(404, "案例不存在");
        if (!"pending".equals(sub.path("status").asText())) throw new StandInServer.HttpError(409, "该案例已审核");
        return sub;
    }

    /** A submission as the admin list shows it, with the submitter's current level and submission counts. */
    private static ObjectNode adminRow(State st, ObjectNode sub, java.util.Collection<ObjectNode> all) {
        ObjectNode row = sub.deepCopy();
        long userId = sub.path("userId").asLong();
        State.User u = st.users.get(userId);
        row.put("submitterName", u == null ? "" : Listing.displayName(u));
        row.put("memberLevel", u == null ? "NONE" : Listing.level(u));
        int total = 0;
        int approved = 0;
        int rejected = 0;
        for (ObjectNode other : all) {
            if (other.path("userId").asLong() != userId) continue;
            total++;
            if ("approved".equals(other.path("status").asText())) approved++;
            if ("rejected".equals(other.path("status").asText())) rejected++;
        }
        row.put("userTotalCount", total);
        row.put("userApprovedCount", approved);
        row.put("userRejectedCount", rejected);
        row.put("userPendingCount", total - approved - rejected);
        row.put("userApprovalRate", approved + rejected == 0 ? 0 : approved * 100 / (approved + rejected));
        return row;
    }

    static boolean completenessMatches(int pct, String band) {
        return switch (band) {
            case "high" -> pct >= 80;
            case "medium" -> pct >= 40 && pct < 80;
            case "low" -> pct < 40;
            default -> true;
        };
    }

    /**
     * How fully a note is filled, in percent: its nine profile fields and whether it has events, ten parts. The
     * snapshot is a note (FeedbackData JSON) or an array of synced notes {data: note}; the first note counts.
     */
    static int completeness(String snapshot) {
        JsonNode n;
        try {
            n = StandInServer.JSON.readTree(snapshot == null || snapshot.isBlank() ? "{}" : snapshot);
        } catch (Exception e) {
            return 0;
        }
        if (n.isArray()) {
            JsonNode data = n.path(0).path("data");
            try {
                n = data.isTextual() ? StandInServer.JSON.readTree(data.asText()) : data;
            } catch (Exception e) {
                return 0;
            }
        }
        int filled = 0;
        for (String f : NOTE_FIELDS) {
            if (!n.path(f).asText("").isBlank()) filled++;
        }
        if (n.path("events").isArray() && !n.path("events").isEmpty()) filled++;
        return filled * 10;
    }
}
