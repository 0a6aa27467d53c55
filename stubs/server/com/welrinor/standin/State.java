/*
 * Stand-in for the program's backend HTTP server: its in-memory state, shared by every endpoint group.
 * Each group keeps its own tables in fields here or in its own class; users and tokens live here.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class State {

    /** A user account. level: NONE / REGISTERED / GOLD / DIAMOND. */
    public static class User {
        public long id;
        public String username;
        public String password;
        public String nickname;
        public String email;
        public String phone;
        public String level = "REGISTERED";
        public boolean admin;
        public String expiredAt;
        public String createdAt;
        public String inviteCode;
        public Long invitedBy;
        /** Everything else a group wants to keep per user. */
        public final Map<String, Object> extra = new LinkedHashMap<>();
    }

    public final AtomicLong ids = new AtomicLong(1000);
    public final Map<Long, User> users = new LinkedHashMap<>();
    /** access token → user id, with its expiry (epoch millis). */
    public final Map<String, Long> accessTokens = new LinkedHashMap<>();
    public final Map<String, Long> accessExpiry = new LinkedHashMap<>();
    public final Map<String, Long> refreshTokens = new LinkedHashMap<>();
    /** Lifetime of an access token; tests may shorten it. */
    public long accessTokenMillis = 2 * 60 * 60 * 1000L;

    public long nextId() {
        return ids.incrementAndGet();
    }

    public User userByToken(String token) {
        Long id = accessTokens.get(token);
        Long exp = accessExpiry.get(token);
        if (id == null || exp == null || exp < System.currentTimeMillis()) return null;
        return users.get(id);
    }

    public User userByName(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    /** Issues a new access + refresh token pair for the user: [access, refresh]. */
    public String[] issueTokens(User u) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, u.id);
        accessExpiry.put(access, System.currentTimeMillis() + accessTokenMillis);
        refreshTokens.put(refresh, u.id);
        return new String[]{access, refresh};
    }

    /** The user as the program's AuthUser reads it (no tokens: profile, admin lists). */
    public ObjectNode userJson(User u) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        // A paid level whose end date has passed is answered as REGISTERED.
        String level = Listing.level(u);
        n.put("id", u.id);
        n.put("username", u.username);
        n.put("nickname", u.nickname);
        n.put("email", u.email);
        n.put("phone", u.phone);
        n.put("level", level);
        // vipLevel names a paid membership only; membershipLevel ranks 0 none .. 3 diamond.
        boolean paid = "GOLD".equals(level) || "GOLD_TRIAL".equals(level) || "DIAMOND".equals(level);
        n.put("vipLevel", paid ? level : null);
        n.put("membershipLevel", switch (level) {
            case "DIAMOND" -> 3;
            case "GOLD", "GOLD_TRIAL" -> 2;
            case "REGISTERED" -> 1;
            default -> 0;
        });
        n.put("role", u.admin ? "admin" : "user");
        n.put("expiredAt", u.expiredAt);
        n.put("createdAt", u.createdAt);
        return n;
    }

    /** The user with a token pair, as the login, register and refresh answers carry it. */
    public ObjectNode userJson(User u, String[] tokens) {
        ObjectNode n = userJson(u);
        n.put("token", tokens[0]);
        n.put("refreshToken", tokens[1]);
        return n;
    }

    /** One user's synced data: items are kept as sent (verbatim), deletes leave tombstones. */
    public static class SyncData {
        public final Map<String, ObjectNode> customers = new LinkedHashMap<>();
        public final Set<String> customerTombstones = new LinkedHashSet<>();
        public final Map<String, ObjectNode> records = new LinkedHashMap<>();
        public final Set<String> recordTombstones = new LinkedHashSet<>();
        /** Notes by uuid, in the wrapped form {id, customerId, updatedAt, ..., data:{note}}. */
        public final Map<String, ObjectNode> feedbacks = new LinkedHashMap<>();
        public final Set<String> feedbackTombstones = new LinkedHashSet<>();
        public final ObjectNode preferences = StandInServer.JSON.createObjectNode();
        /** Groups: {id, groupName, sortOrder}. */
        public final Map<Long, ObjectNode> groups = new LinkedHashMap<>();
    }

    public final Map<Long, SyncData> syncData = new LinkedHashMap<>();

    /** user id → ids of other users' published customers that this user has unlocked (case quota). */
    public final Map<Long, Set<String>> unlockedCases = new LinkedHashMap<>();

    public SyncData sync(long userId) {
        return syncData.computeIfAbsent(userId, k -> new SyncData());
    }

    /** A membership plan (the admin plan endpoints edit these; the shop lists the active ones). */
    public static class Plan {
        public long id;
        public String name;
        public String description;
        /** GOLD / DIAMOND / REGISTERED */
        public String level;
        public int priceFen;
        public int duration;
        /** day / month / year */
        public String durationUnit;
        public int caseQuotaMonthly;
        public boolean isActive = true;

        public Plan(long id, String name, String description, String level, int priceFen, int duration,
                    String durationUnit) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.level = level;
            this.priceFen = priceFen;
            this.duration = duration;
            this.durationUnit = durationUnit;
        }

        public ObjectNode toJson() {
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("id", id);
            n.put("name", name);
            n.put("description", description);
            n.put("level", level);
            n.put("price", priceFen);
            n.put("priceFen", priceFen);
            n.put("priceYuan", new java.math.BigDecimal(priceFen).movePointLeft(2).stripTrailingZeros().toPlainString());
            n.put("duration", duration);
            n.put("durationUnit", durationUnit);
            n.put("durationDays", "year".equals(durationUnit) ? duration * 365 : "month".equals(durationUnit) ? duration * 30 : duration);
            n.put("caseQuotaMonthly", caseQuotaMonthly);
            n.put("isActive", isActive);
            return n;
        }
    }

    /** Plans by id; id 3 is the DIAMOND plan that the admin grant names. Filled by PlansModule. */
    public final Map<Long, Plan> plans = new LinkedHashMap<>();
    public final AtomicLong planIds = new AtomicLong(0);
    /** Benefit matrix rows {key, label, levels{NONE, REGISTERED, GOLD, DIAMOND}}, filled by PlansModule. */
    public ArrayNode benefitRows = StandInServer.JSON.createArrayNode();
    /** Feature keys a benefit row may be bound to: {key, label}. */
    public ArrayNode gateKeys = StandInServer.JSON.createArrayNode();
}
