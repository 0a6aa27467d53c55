/*
 * Wraps the account and auth HTTP endpoints. Each public method builds a JSON body with the shared
 * mapper and goes through post, put or get to execute. execute adds an optional bearer header,
 * sends the call with OkHttp and parses the response tree. extractData then unwraps the "data"
 * envelope, and the mapper converts it to AuthUser. Every failure surfaces as the unchecked
 * AccountApiException, whose status code drives getFriendlyMessage.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.util.JsonUtils;

import java.io.IOException;
import java.time.Duration;

import lombok.SneakyThrows;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP API 客户端，封装与后端的通信。
 */
public class AccountApiClient {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read once at class load; each path is appended as is, so paths begin with "/".
     */
    private static final String baseUrl = ApiConfig.getBaseUrl();
    private static final ObjectMapper mapper = JsonUtils.getMapper();
    /**
     * Each client instance builds its own OkHttpClient, so reusing one instance shares its
     * connection pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(10))
            .readTimeout(Duration.ofSeconds(15))
            .writeTimeout(Duration.ofSeconds(10))
            .build();

  // ===== 认证 API =====

  /**
   * 用户名登录
   */
  public AuthUser login(String username, String password) {
    ObjectNode body = mapper.createObjectNode();
    body.put("username", username);
    body.put("password", password);
    JsonNode resp = post("/api/v1/auth/login", body.toString());
    JsonNode data = extractData(resp);
    return mapper.convertValue(data, AuthUser.class);
  }

  /**
   * 注册新用户（不带邀请码）
   */
  public AuthUser register(String username, String password, String nickname, String email, boolean agreedToTerms) {
    // Passes null invite code and device id, so neither key is written to the body.
    return registerWithDetails(username, password, nickname, email, agreedToTerms, null, null);
  }

  /**
   * 注册新用户（带邀请码支持）
   * @param inviteCode 邀请码（可选）
   * @param deviceId 设备ID（可选）
   */
  public AuthUser registerWithDetails(String username, String password, String nickname, String email,
      boolean agreedToTerms, String inviteCode, String deviceId) {
    ObjectNode body = mapper.createObjectNode();
    body.put("username", username);
    body.put("password", password);
    // Empty nickname and email are left out instead of being sent as "".
    if (nickname != null && !nickname.isEmpty()) {
      body.put("nickname", nickname);
    }
    if (email != null && !email.isEmpty()) {
      body.put("email", email);
    }
    // Sent even when false.
    body.put("agreedToTerms", agreedToTerms);

    // 邀请码参数
    if (inviteCode != null && !inviteCode.trim().isEmpty()) {
      // Trimmed and uppercased, so " ab12 " is sent as "AB12"; a whitespace-only code is left out.
      body.put("inviteCode", inviteCode.trim().toUpperCase());
    }

    // 设备ID
    if (deviceId != null && !deviceId.isEmpty()) {
      body.put("deviceId", deviceId);
    }

    JsonNode resp = post("/api/v1/auth/register", body.toString());
    JsonNode data = extractData(resp);
    return mapper.convertValue(data, AuthUser.class);
  }

    /**
     * @deprecated 使用 register(username, password, nickname, email, agreedToTerms) 替代
     */
    @Deprecated
    public AuthUser registerLegacy(String username, String password, String nickname, String email) {
        // Legacy callers are registered as having agreed to the terms.
        return register(username, password, nickname, email, true);
    }

    /**
     * 创建微信扫码登录票据
     */
    public JsonNode createWechatTicket() {
        // Sends an empty JSON object because OkHttp rejects a POST with no body, and a null
        // jsonBody would reach method("POST", null).
        JsonNode resp = post("/api/v1/auth/wechat/web/ticket", "{}");
        return extractData(resp);
    }

    /**
     * 轮询微信扫码状态
     * @return 状态为 confirmed 时返回 AuthUser，否则返回 null
     */
    public AuthUser pollWechatStatus(String ticketId, String[] statusOut) {
        JsonNode resp = get("/api/v1/auth/wechat/web/status?ticket=" + ticketId, null);
        JsonNode data = extractData(resp);
        // A missing status becomes "", not null.
        String status = data.path("status").asText("");
        // statusOut lets callers see pending states even when null is returned; a null or empty
        // array is ignored.
        if (statusOut != null && statusOut.length > 0) {
            statusOut[0] = status;
        }
        // Only an exact, case-sensitive "confirmed" yields a user.
        if ("confirmed".equals(status)) {
            return mapper.convertValue(data, AuthUser.class);
        }
        return null;
    }

    /**
     * 用 refresh token 续期。
     */
    public AuthUser refreshToken(String refreshToken) {
        ObjectNode body = mapper.createObjectNode();
        body.put("refreshToken", refreshToken);
        // The refresh token travels in the body; post never sends a bearer header.
        JsonNode resp = post("/api/v1/auth/refresh", body.toString());
        JsonNode data = extractData(resp);
        return mapper.convertValue(data, AuthUser.class);
    }

    // ===== 资料 API（需 Bearer token）=====

    /**
     * 获取当前用户资料
     */
    public AuthUser fetchProfile(String bearerToken) {
        JsonNode resp = get("/api/v1/auth/profile", bearerToken);
        JsonNode data = extractData(resp);
        return mapper.convertValue(data, AuthUser.class);
    }

    /**
     * 更新资料：nickname / email / phone，传 null 表示不更新该字段
     */
    public void updateProfile(String bearerToken, String nickname, String email, String phone) {
        ObjectNode body = mapper.createObjectNode();
        // A null argument leaves its key out, but an empty string is still sent.
        if (nickname != null) body.put("nickname", nickname);
        if (email != null) body.put("email", email);
        if (phone != null) body.put("phone", phone);
        // The response is discarded; failures show only as AccountApiException.
        put("/api/v1/auth/profile", body.toString(), bearerToken);
    }

    /**
     * 修改密码（需当前密码）
     */
    public void changePassword(String bearerToken, String currentPassword, String newPassword) {
        ObjectNode body = mapper.createObjectNode();
        body.put("oldPassword", currentPassword);
        body.put("newPassword", newPassword);
        put("/api/v1/auth/password", body.toString(), bearerToken);
    }

    /**
     * 忘记密码请求
     */
    public void forgotPassword(String username, String email) {
        ObjectNode body = mapper.createObjectNode();
        body.put("username", username);
        body.put("email", email);
        // The result is ignored; a non-2xx status still throws.
        post("/api/v1/auth/forgot-password", body.toString());
    }

    /**
     * 重置密码：使用重置令牌和新密码
     */
    public void resetPassword(String resetToken, String newPassword) {
        ObjectNode body = mapper.createObjectNode();
        body.put("token", resetToken);
        body.put("newPassword", newPassword);
        post("/api/v1/auth/reset-password", body.toString());
    }

    // ===== 内部方法 =====

    private JsonNode post(String path, String jsonBody) {
        // POST always passes a null token, so only put and get can carry Authorization.
        return execute("POST", path, jsonBody, null);
    }

    private JsonNode put(String path, String jsonBody, String bearerToken) {
        return execute("PUT", path, jsonBody, bearerToken);
    }

    private JsonNode get(String path, String bearerToken) {
        return execute("GET", path, null, bearerToken);
    }

    /**
     * AccountApiException is unchecked, so it leaves these methods undeclared and callers may catch it
     * by name.
     */
    @SneakyThrows
    private JsonNode execute(String method, String path, String jsonBody, String bearerToken) {
        try {
            Request.Builder builder = new Request.Builder().url(baseUrl + path);
            // An empty token is treated as absent.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }
            if (jsonBody != null) {
                // A body is attached only when one is given; get passes null.
                builder.method(method, RequestBody.create(jsonBody, jsonMediaType));
            } else {
                builder.method(method, null);
            }

            // try-with-resources closes the response and releases its connection; the body is read
            // once with string().
            try (Response response = httpClient.newCall(builder.build()).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                // For a non-2xx status, the server's message is pulled from the body before
                // throwing with the HTTP status code.
                if (!response.isSuccessful()) {
                    String errorMsg = extractErrorMessage(responseBody);
                    throw new AccountApiException(response.code(), errorMsg);
                }
                return mapper.readTree(responseBody);
            }
        } catch (AccountApiException e) {
            throw e;
        } catch (IOException e) {
            // Covers timeouts, refused connections and a success body that is not valid JSON
            // (Jackson's parse errors extend IOException); these carry status code 0.
            throw new AccountApiException("网络错误: " + e.getMessage());
        }
    }

    /**
     * 从响应包装中提取 data 字段。
     */
    @SneakyThrows
    private JsonNode extractData(JsonNode resp) {
        if (resp == null) {
            throw new AccountApiException("响应为空");
        }
        // path returns MissingNode rather than null for an absent key, so both a missing and a
        // JSON-null data are caught below.
        JsonNode data = resp.path("data");
        if (data.isMissingNode() || data.isNull()) {
            // 如果没有 data 包装，直接返回原始响应（兼容直接返回对象的情况）
            if (resp.has("token")) {
                return resp;
            }
            throw new AccountApiException("响应中没有 data 字段");
        }
        return data;
    }

    private String extractErrorMessage(String responseBody) {
        try {
            // A body that is not JSON, such as an HTML error page, goes to the catch and is
            // appended raw.
            JsonNode node = mapper.readTree(responseBody);
            // 尝试标准错误字段
            String msg = node.path("message").asText(null);
            if (msg != null && !msg.isEmpty()) return msg;
            msg = node.path("error").asText(null);
            if (msg != null && !msg.isEmpty()) return msg;
            return "请求失败";
        } catch (Exception e) {
            return "请求失败: " + responseBody;
        }
    }

    // ===== 异常类 =====

    public static class AccountApiException extends RuntimeException {
        /**
         * 0 means no HTTP status was received.
         */
        private final int statusCode;

        public AccountApiException(String message) {
            super(message);
            this.statusCode = 0;
        }

        public AccountApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getFriendlyMessage() {
            // Listed codes override any server message: 401 always reads as bad credentials, even
            // on authenticated calls.
            if (statusCode == 401) return "用户名或密码错误";
            if (statusCode == 403) return "无权访问，请检查账号权限";
            if (statusCode == 404) return "接口不存在";
            if (statusCode == 409) return "用户名已存在";
            if (statusCode == 429) return "请求过于频繁，请稍后再试";
            // Any 5xx is reported the same way.
            if (statusCode >= 500) return "服务器错误，请稍后再试";
            // Other codes, such as 400 or 0, fall back to the exception message, and then to a
            // generic text if that is empty.
            String msg = getMessage();
            return (msg != null && !msg.isEmpty()) ? msg : "操作失败";
        }
    }
}
