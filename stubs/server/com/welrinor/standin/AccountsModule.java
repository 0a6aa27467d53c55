/*
 * Stand-in for the program's backend HTTP server: accounts (/api/v1/auth/...).
 * Register makes a REGISTERED user, login checks the password, refresh issues a new token pair, the reset token of
 * forgot-password is printed on this console (where a mail would carry it), and a WeChat QR ticket is never scanned.
 * Nothing here makes a user paid or admin.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class AccountsModule {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A WeChat ticket lives this long, then its status reads expired. */
    private static final long TICKET_MILLIS = 5 * 60 * 1000L;

    private AccountsModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Map<String, Long> resetTokens = new HashMap<>();
        Map<String, Long> tickets = new HashMap<>();

        s.route("POST", "/api/v1/auth/register", req -> {
            String username = text(req.body, "username");
            String password = text(req.body, "password");
            if (username.isEmpty() || password.isEmpty()) throw new StandInServer.HttpError(400, "用户名和密码不能为空");
            if (!req.body.path("agreedToTerms").asBoolean(false)) {
                throw new StandInServer.HttpError(400, "请先阅读并同意用户协议和隐私政策");
            }
            if (st.userByName(username) != null) throw new StandInServer.HttpError(409, "用户名已存在");
            State.User u = new State.User();
            u.id = st.nextId();
            u.username = username;
            u.password = password;
            u.nickname = req.body.hasNonNull("nickname") ? req.body.get("nickname").asText() : null;
            u.email = req.body.hasNonNull("email") ? req.body.get("email").asText() : null;
            u.createdAt = LocalDateTime.now().format(TIME);
            u.inviteCode = newInviteCode(st);
            // An invite code that names no user is ignored: the registration itself stands.
            String invite = text(req.body, "inviteCode").toUpperCase();
            for (State.User other : st.users.values()) {
                if (!invite.isEmpty() && invite.equals(other.inviteCode)) u.invitedBy = other.id;
            }
            if (req.body.hasNonNull("deviceId")) u.extra.put("deviceId", req.body.get("deviceId").asText());
            st.users.put(u.id, u);
            System.out.println("[StandInServer] 注册用户: " + u.username + " (id " + u.id + ")");
            return st.userJson(u, st.issueTokens(u));
        });

        s.route("POST", "/api/v1/auth/login", req -> {
            State.User u = st.userByName(text(req.body, "username"));
            if (u == null || !u.password.equals(text(req.body, "password"))) {
                throw new StandInServer.HttpError(401, "用户名或密码错误");
            }
            return st.userJson(u, st.issueTokens(u));
        });

        s.route("POST", "/api/v1/auth/refresh", req -> {
            // A refresh token is used once: the new pair replaces it.
            Long id = st.refreshTokens.remove(text(req.body, "refreshToken"));
            State.User u = id == null ? null : st.users.get(id);
            if (u == null) throw new StandInServer.HttpError(401, "登录已过期，请重新登录", "TokenInvalid");
            return st.userJson(u, st.issueTokens(u));
        });

        s.route("GET", "/api/v1/auth/profile", req -> st.userJson(req.user()));

        s.route("PUT", "/api/v1/auth/profile", req -> {
            State.User u = req.user();
            if (req.body.has("nickname")) u.nickname = req.body.path("nickname").asText(null);
            if (req.body.has("email")) u.email = req.body.path("email").asText(null);
            if (req.body.has("phone")) u.phone = req.body.path("phone").asText(null);
            return st.userJson(u);
        });

        s.route("PUT", "/api/v1/auth/password", req -> {
            State.User u = req.user();
            if (!u.password.equals(text(req.body, "oldPassword"))) {
                throw new StandInServer.HttpError(401, "当前密码错误", "WrongPassword");
            }
            String next = text(req.body, "newPassword");
            if (next.isEmpty()) throw new StandInServer.HttpError(400, "新密码不能为空");
            u.password = next;
            return Map.of();
        });

        s.route("POST", "/api/v1/auth/forgot-password", req -> {
            State.User u = st.userByName(text(req.body, "username"));
            String email = text(req.body, "email");
            if (u == null || u.email == null || !u.email.equalsIgnoreCase(email)) {
                throw new StandInServer.HttpError(400, "用户名与注册邮箱不匹配");
            }
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            resetTokens.put(token, u.id);
            // The stand-in sends no mail: the token that the mail would carry is printed here.
            System.out.println("[StandInServer] 重置密码令牌 (" + u.username + " <" + u.email + ">): " + token);
            return Map.of();
        });

        s.route("POST", "/api/v1/auth/reset-password", req -> {
            Long id = resetTokens.remove(text(req.body, "token"));
            State.User u = id == null ? null : st.users.get(id);
            if (u == null) throw new StandInServer.HttpError(400, "重置令牌无效或已使用");
            String next = text(req.body, "newPassword");
            if (next.isEmpty()) throw new StandInServer.HttpError(400, "新密码不能为空");
            u.password = next;
            return Map.of();
        });

        s.route("POST", "/api/v1/auth/wechat/web/ticket", req -> {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            tickets.put(ticket, System.currentTimeMillis() + TICKET_MILLIS);
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("ticket", ticket);
            n.put("qrUrl", s.baseUrl() + "/api/v1/auth/wechat/web/scan?ticket=" + ticket);
            n.put("expiresIn", TICKET_MILLIS / 1000);
            return n;
        });

        s.route("GET", "/api/v1/auth/wechat/web/status", req -> {
            // No phone ever scans a stand-in ticket: it waits until it expires.
            Long until = tickets.get(req.query("ticket", ""));
            String status = until == null || until < System.currentTimeMillis() ? "expired" : "waiting";
            return Map.of("status", status);
        });

        s.route("DELETE", "/api/v1/auth/account", req -> {
            State.User u = req.user();
            st.users.remove(u.id);
            st.syncData.remove(u.id);
            st.accessTokens.values().removeIf(id -> id == u.id);
            st.refreshTokens.values().removeIf(id -> id == u.id);
            st.unlockedCases.remove(u.id);
            System.out.println("[StandInServer] 注销用户: " + u.username);
            return Map.of();
        });
    }

    /** A body field as text, "" when absent; names are trimmed, passwords are taken as typed. */
    private static String text(JsonNode body, String field) {
        String v = body.path(field).asText("");
        return field.toLowerCase().contains("password") ? v : v.trim();
    }

    private static String newInviteCode(State st) {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
            String code = sb.toString();
            if (st.users.values().stream().noneMatch(u -> code.equals(u.inviteCode))) return code;
        }
    }
}
