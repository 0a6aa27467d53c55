/*
 * Stand-in for the program's backend HTTP server: referral (/api/v1/referral/...). Each user has an 8-character invite
 * code (made at registration, or here when first asked); his invitees are the users who registered with it or bound it
 * later (once, within BIND_DAYS of registering). An invitee counts as valid once he holds a paid membership. A reward
 * tier shows as reached when enough invitees are valid; the stand-in grants no membership for it (granted stays false).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReferralModule {

    static final int BIND_DAYS = 7;
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** threshold, level, name, duration, unit of the reward tiers. */
    private static final Object[][] RULES = {{3, "GOLD", "黄金会员", 1, "month"}, {10, "DIAMOND", "钻石会员", 1, "month"}};

    private ReferralModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Map<Long, Map<String, Integer>> events = new LinkedHashMap<>();

        s.route("GET", "/api/v1/referral/rules-public", req -> {
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("activityEnabled", true);
            n.set("rules", rules(0));
            n.putObject("inviteeReward").put("enabled", false).put("text", "");
            return n;
        });

        s.route("GET", "/api/v1/referral/info", req -> {
            State.User u = req.user();
            String code = code(st, u);
            List<State.User> invitees = invitees(st, u);
            int valid = (int) invitees.stream().filter(ReferralModule::valid).count();
            String host = req.header("Host") == null ? "127.0.0.1" : req.header("Host");
            String url = "http://" + host + "/invite/" + code;
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("activityEnabled", true);
            n.put("inviteCode", code);
            n.put("inviteUrl", url);
            n.put("shareText", "邀请你一起学习八字排盘，注册时填写我的邀请码【" + code + "】即可助力领取会员：" + url);
            n.put("totalCount", invitees.size());
            n.put("validCount", valid);
            n.put("pendingCount", invitees.size() - valid);
            n.put("referredByBound", u.invitedBy != null);
            n.put("canBindLater", u.invitedBy == null && !deadline(u).isBefore(LocalDateTime.now()));
            n.put("bindDeadline", deadline(u).format(Listing.TIME));
            n.set("rules", rules(valid));
            return n;
        });

        s.route("GET", "/api/v1/referral/invitees", req -> {
            State.User u = req.user();
            List<ObjectNode> rows = new ArrayList<>();
            for (State.User i : invitees(st, u)) {
                String name = Listing.displayName(i);
                ObjectNode n = StandInServer.JSON.createObjectNode();
                n.put("maskedName", name.isEmpty() ? "**" : name.charAt(0) + "**");
                n.put("status", valid(i) ? "valid" : "pending");
                n.put("bindScene", String.valueOf(i.extra.getOrDefault("bindScene", "register")));
                n.put("invalidReason", "");
                n.put("createdAt", String.valueOf(i.extra.getOrDefault("boundAt", i.createdAt)).replace(' ', 'T'));
                rows.add(n);
            }
            rows.sort((a, b) -> b.path("createdAt").asText().compareTo(a.path("createdAt").asText()));
            return Listing.page(rows, req, 20);
        });

        s.route("POST", "/api/v1/referral/bind", req -> {
            State.User u = req.user();
            String code = Listing.text(req.body, "inviteCode").toUpperCase();
            if (u.invitedBy != null) throw new StandInServer.HttpError(409, "已绑定过邀请码，不能重复绑定");
            if (deadline(u).isBefore(LocalDateTime.now())) throw new StandInServer.HttpError(403, "已超过补绑期限");
            State.User inviter = null;
            for (State.User other : st.users.values()) {
                if (code.equals(other.inviteCode)) inviter = other;
            }
            if (code.isEmpty() || inviter == null) throw new StandInServer.HttpError(404, "邀请码无效");
            if (inviter.id == u.id) throw new StandInServer.HttpError(400, "不能绑定自己的邀请码");
            u.invitedBy = inviter.id;
            u.extra.put("bindScene", "later");
            u.extra.put("boundAt", Listing.now());
            return Map.of("inviterName", Listing.displayName(inviter));
        });

        s.route("POST", "/api/v1/referral/events", req -> {
            State.User u = req.user();
            String type = Listing.text(req.body, "eventType");
            if (type.isEmpty()) throw new StandInServer.HttpError(400, "缺少 eventType");
            events.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).merge(type, 1, Integer::sum);
            return Map.of("count", events.get(u.id).get(type));
        });
    }

    /** The user's invite code, made now if registration left him none. */
    static String code(State st, State.User u) {
        while (u.inviteCode == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
            String code = sb.toString();
            if (st.users.values().stream().noneMatch(o -> code.equals(o.inviteCode))) u.inviteCode = code;
        }
        return u.inviteCode;
    }

    private static List<State.User> invitees(State st, State.User u) {
        List<State.User> list = new ArrayList<>();
        for (State.User other : st.users.values()) {
            if (other.invitedBy != null && other.invitedBy == u.id) list.add(other);
        }
        return list;
    }

    private static boolean valid(State.User invitee) {
        String lv = Listing.level(invitee);
        return "DIAMOND".equals(lv) || lv.startsWith("GOLD");
    }

    private static LocalDateTime deadline(State.User u) {
        try {
            return LocalDateTime.parse(u.createdAt.replace(' ', 'T')).plusDays(BIND_DAYS);
        } catch (RuntimeException e) {
            return LocalDateTime.now().plusDays(BIND_DAYS);
        }
    }

    private static ArrayNode rules(int validCount) {
        ArrayNode a = StandInServer.JSON.createArrayNode();
        for (Object[] r : RULES) {
            a.addObject().put("threshold", (int) r[0]).put("level", (String) r[1]).put("name", (String) r[2])
                    .put("duration", (int) r[3]).put("durationUnit", (String) r[4])
                    .put("reached", validCount >= (int) r[0]).put("granted", false);
        }
        return a;
    }
}
