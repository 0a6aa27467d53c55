/*
 * Stand-in for the program's backend HTTP server: its in-memory state, shared by every endpoint group.
 * Each group keeps its own tables in fields here or in its own class; users and tokens live here.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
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

    /** The user as the program's AuthUser reads it (filled in by the accounts group). */
    public ObjectNode userJson(User u) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        n.put("id", u.id);
        n.put("username", u.username);
        return n;
    }
}
