/*
 * Sends chart-calculation requests and generic JSON requests to the backend at basePath and
 * returns the response text. Each instance builds its own OkHttpClient, but the interceptor, the
 * authenticator, the refresh lock and the session flags are static, so every instance shares one
 * authentication state. The interceptor attaches the client type plus either the current bearer
 * token or the API key; on a 401 the authenticator tries one token refresh and, if that fails,
 * retries listed paths with the API key. A response that still fails with a 401 whose body
 * contains TokenInvalid fires the session-expired callback once and throws
 * SessionExpiredException, while other failures become RuntimeException. Calculation methods use
 * the generated controller APIs or hand-built JSON and pass the body through
 * JsonUtils.serializeData, whereas getJson, postJson, putJson and deleteJson return the raw body.
 */
package com.welrinor.desktop.api;

import com.welrinor.desktop.api.generated.ApiClient;
import com.welrinor.desktop.api.generated.ApiException;
import com.welrinor.desktop.api.generated.ApiResponse;
import com.welrinor.desktop.api.generated.api.EightCharControllerApi;
import com.welrinor.desktop.api.generated.api.LifeGuaControllerApi;
import com.welrinor.desktop.api.generated.api.QiMenControllerApi;
import com.welrinor.desktop.api.generated.api.ZiWeiControllerApi;
import com.welrinor.desktop.api.generated.model.CorrectFourPillarsRequest;
import com.welrinor.desktop.api.generated.model.EightCharCalculateRequest;
import com.welrinor.desktop.api.generated.model.LifeGuaCalculateRequest;
import com.welrinor.desktop.api.generated.model.LiuNianRequest;
import com.welrinor.desktop.api.generated.model.LiuYueRequest;
import com.welrinor.desktop.api.generated.model.MajorCycleRequest;
import com.welrinor.desktop.api.generated.model.MonthCycleRequest;
import com.welrinor.desktop.api.generated.model.QiMenCalculateRequest;
import com.welrinor.desktop.api.generated.model.SearchPillarsRequest;
import com.welrinor.desktop.api.generated.model.YearCycleRequest;
import com.welrinor.desktop.api.generated.model.ZiWeiCalculateRequest;
import com.welrinor.desktop.storage.AuthStorage;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.ApiConfig;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class DesktopApiGateway {
    /**
     * Read once when the class loads. Every hand-built URL is basePath followed directly by a path
     * that starts with "/", so the two are joined with no separator.
     */
    private static final String basePath = ApiConfig.getBaseUrl();
    /**
     * Assigned exactly once in the static block below; it may be null, and both the interceptor
     * and the authenticator check for null or empty before using it.
     */
    private static final String apiKey;

    static {
        // WELRINOR_API_KEY wins over WELRINOR_AUTH_APIKEY. With neither set, apiKey stays null and both
        // the interceptor and the authenticator skip API-key authentication. The value is read
        // once when the class loads.
        String envKey = System.getenv().get("WELRINOR_API_KEY");
        if (envKey != null) {
            apiKey = envKey;
        } else {
            String envAuth = System.getenv().get("WELRINOR_AUTH_APIKEY");
            apiKey = envAuth != null ? envAuth : null;
        }
    }

    /**
     * The same client carries generated calls (through apiClient) and hand-built requests, so both
     * get the same pinning, interceptor, authenticator and timeouts.
     */
    private final OkHttpClient httpClient;
    private final ApiClient apiClient;
    /**
     * All four generated controller APIs share apiClient, so they share its base path and HTTP
     * client.
     */
    private final EightCharControllerApi eightCharApi;
    private final LifeGuaControllerApi lifeGuaApi;
    private final QiMenControllerApi qiMenApi;
    private final ZiWeiControllerApi ziWeiApi;

    /**
     * 客户端类型拦截器：
     * - 添加 X-Client-Type: desktop 标识桌面端请求
     * - 有 JWT 时使用 Authorization: Bearer 认证
     * - 无 JWT 且配置了 API Key 时使用 X-API-Key 认证
     */
    private static final Interceptor clientTypeInterceptor = chain -> {
        // Runs as an application interceptor, so it sees each call's first request; a retry built
        // by the authenticator starts from response.request(), which already carries the headers
        // added here.
        Request original = chain.request();
        Request.Builder builder = original.newBuilder()
                .header("X-Client-Type", "desktop");

        // The token is read from AppState on every request, so a token stored by
        // refreshAccessToken applies to later calls without rebuilding the client.
        String token = AppState.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            // header() replaces any existing value, and the else-branch means this interceptor
            // never sends a bearer token and an API key together; a non-empty token always wins.
            builder.header("Authorization", "Bearer " + token);
        } else if (apiKey != null && !apiKey.isEmpty()) {
            builder.header("X-API-Key", apiKey);
        }

        return chain.proceed(builder.build());
    };

    /**
     * Token 刷新失败时允许回退到 API Key 认证的接口路径集合。
     */
    private static final Set<String> apiKeyPaths = Set.of(
            "/api/v1/eightchar/calculate",
            "/api/v1/eightchar/calculateWithTrueSolar",
            "/api/v1/eightchar/correctFourPillars",
            "/api/v1/eightchar/searchByFourPillars",
            "/api/v1/eightchar/flowCycles",
            "/api/v1/lifegua/calculate",
            "/api/v1/lifegua/calculateLiuNian",
            "/api/v1/lifegua/calculateLiuYue",
            "/api/v1/qimen/calculate",
            "/api/v1/ziwei/calculate",
            "/api/v1/ziwei/calculateMajorCycle",
            "/api/v1/ziwei/calculateYearCycle",
            "/api/v1/ziwei/calculateMonthCycle",
            "/api/v1/app/version",
            "/api/v1/app/health-check",
            "/api/v1/subscription/plans"
    );

    /**
     * tokenRefreshLock makes refresh attempts from concurrent calls run one at a time.
     * tokenRefreshed records that a refresh succeeded, so a later 401 can reuse the stored token
     * instead of refreshing again.
     */
    private static final ReentrantLock tokenRefreshLock = new ReentrantLock();
    private static final AtomicBoolean tokenRefreshed = new AtomicBoolean(false);

    /** token 过期/失效时的全局回调 */
    private static volatile Runnable sessionExpiredCallback = null;
    /**
     * Set by the first TokenInvalid failure and left set until clearSessionExpired, which limits
     * the callback to one run per expiry.
     */
    private static final AtomicBoolean sessionExpired = new AtomicBoolean(false);

    /**
     * 注册会话过期全局回调。
     *
     * @param callback 回调
     */
    public static void setSessionExpiredCallback(Runnable callback) {
        // Stored in a volatile field, so a callback set on one thread is seen by request threads.
        // A later call replaces the earlier callback, and null turns the notification off.
        sessionExpiredCallback = callback;
    }

    /**
     * 重置会话过期标志。
     */
    public static void clearSessionExpired() {
        // Until this is called, further TokenInvalid responses still throw SessionExpiredException
        // but do not run the callback again.
        sessionExpired.set(false);
    }

    /**
     * 检测响应体是否为 TokenInvalid 错误。
     */
    private static boolean isTokenInvalid(int statusCode, String responseBody) {
        // Only a 401 whose body contains the substring counts. A 401 without it, or a 403 whose
        // body contains TokenInvalid, returns false and becomes an ordinary RuntimeException in
        // the callers.
        if (statusCode != 401) return false;
        return responseBody != null && responseBody.contains("TokenInvalid");
    }

    /**
     * 触发会话过期全局回调（只执行一次）。
     */
    private static void notifySessionExpired() {
        // compareAndSet lets exactly one of several concurrently failing threads run the callback;
        // the others skip straight to throwing.
        if (sessionExpired.compareAndSet(false, true)) {
            // The volatile field is read once into a local so that a concurrent
            // setSessionExpiredCallback(null) cannot land between the null check and run().
            Runnable callback = sessionExpiredCallback;
            if (callback != null) {
                // A throwing callback is only logged, so the caller still receives the
                // SessionExpiredException that follows.
                try {
                    callback.run();
                } catch (Exception e) {
                    System.err.println("[ApiClient] onSessionExpired 回调异常: " + e.getMessage());
                }
            }
        }
    }

    private static final Authenticator tokenAuthenticator = new Authenticator() {
        @Override
        public Request authenticate(Route route, Response response) {
            // Counts the responses that came before this one in the same call. On the first 401
            // priorResponse() is null, so the count is 0 and a retry is attempted. If the retried
            // request also gets a 401, the count is 1, null is returned, and OkHttp hands that 401
            // back to the caller, so each call gets at most one retry.
            int responseCount = 0;
            Response r = response.priorResponse();
            while (r != null) {
                responseCount++;
                r = r.priorResponse();
            }
            if (responseCount >= 1) {
                return null;
            }

            Request originalRequest = response.request();
            // encodedPath excludes the query string, so "/api/v1/qimen/calculate?x=1" still
            // matches apiKeyPaths; the comparison is an exact string match on the whole path.
            String path = originalRequest.url().encodedPath();

            // 先尝试刷新 token
            String newToken = refreshAccessToken(originalRequest.header("Authorization"));
            // A successful refresh retries the same request with only the bearer header replaced;
            // the method, URL and body are unchanged.
            if (newToken != null && !newToken.isEmpty()) {
                return originalRequest.newBuilder()
                        .header("Authorization", "Bearer " + newToken)
                        .build();
            }

            // Token 刷新失败，若配置了 API Key 且接口路径匹配，
            // 移除 Authorization 头并改用 API Key 认证。
            if (apiKey != null && !apiKey.isEmpty() && apiKeyPaths.contains(path)) {
                Request.Builder apiKeyBuilder = originalRequest.newBuilder()
                        .removeHeader("Authorization");
                // The key is added only when the request lacks one. The request that came back
                // with a 401 may already carry X-API-Key if the interceptor found no token.
                if (originalRequest.header("X-API-Key") == null
                        || originalRequest.header("X-API-Key").isEmpty()) {
                    apiKeyBuilder.header("X-API-Key", apiKey);
                }
                return apiKeyBuilder.build();
            }

            // Returning null ends authentication, so the 401 reaches the caller's own error
            // handling, where isTokenInvalid decides between SessionExpiredException and a generic
            // error.
            return null;
        }
    };

    /**
     * Each instance gets a new OkHttpClient and therefore its own connection pool, while the
     * authentication state stays static and shared.
     */
    public DesktopApiGateway() {
        this.httpClient = newHttpClient();
        this.apiClient = new ApiClient(httpClient);
        this.apiClient.setBasePath(basePath);
        this.eightCharApi = new EightCharControllerApi(apiClient);
        this.lifeGuaApi = new LifeGuaControllerApi(apiClient);
        this.qiMenApi = new QiMenControllerApi(apiClient);
        this.ziWeiApi = new ZiWeiControllerApi(apiClient);
    }

    /**
     * Returns a bearer token to retry with, or null when refreshing is not possible or fails.
     * Called from OkHttp's authenticator, so it runs on the thread of the call that got the 401,
     * and a network refresh here blocks that call.
     */
    private static String refreshAccessToken(String rejectedAuth) {
        AuthUser currentUser = AppState.getInstance().getCurrentUser();
        String refreshToken = currentUser != null ? currentUser.getRefreshToken() : null;
        String currentToken = currentUser != null ? currentUser.getToken() : null;
        // With no stored refresh token nothing can be refreshed, and the authenticator moves to
        // the API-key fallback.
        if (refreshToken == null || refreshToken.isEmpty()) return null;
        // Strips only a leading "Bearer ": "Bearer abc" becomes "abc". A request that had no
        // Authorization header (an API-key request) gives null here.
        String rejectedToken = rejectedAuth == null ? null : rejectedAuth.replaceFirst("^Bearer ", "");

        // Token 被清空、或刚被拒绝的正是当前 token（它又过期了）时重置刷新标记
        if (tokenRefreshed.get() && (currentToken == null || currentToken.isEmpty() || currentToken.equals(rejectedToken))) {
            tokenRefreshed.set(false);
        }

        // 已刷新过且 token 仍有效，直接返回
        if (tokenRefreshed.get()) {
            String existingToken = AppState.getInstance().getToken();
            if (existingToken != null && !existingToken.isEmpty()) {
                return existingToken;
            }
            // token 已失效，重置标记允许再次刷新
            tokenRefreshed.set(false);
        }

        // Only one thread at a time goes past this point; threads that hit a 401 together wait
        // here.
        tokenRefreshLock.lock();
        try {
            // 双重检查：可能已被其他线程刷新
            String existingToken = AppState.getInstance().getToken();
            // Double check after taking the lock. For example, threads A and B both sent "abc" and
            // got 401; A refreshes and stores "xyz"; B then acquires the lock, sees "xyz" differs
            // from "abc", and returns it without a second refresh. With a null rejectedToken, any
            // stored non-empty token is returned.
            if (existingToken != null && !existingToken.isEmpty() && !existingToken.equals(rejectedToken)) {
                return existingToken;
            }

            // A separate account client is used for the refresh call, and the lock stays held
            // during that network call.
            AccountApiClient authClient = new AccountApiClient();
            try {
                AuthUser newUser = authClient.refreshToken(refreshToken);
                // A refresh that returns an empty or null token counts as a failure and falls
                // through to null.
                if (newUser.getToken() != null && !newUser.getToken().isEmpty()) {
                    // 更新当前用户的 token 和 refreshToken
                    AuthUser updatedUser = AppState.getInstance().getCurrentUser();
                    if (updatedUser != null) {
                        updatedUser.setToken(newUser.getToken());
                        updatedUser.setRefreshToken(newUser.getRefreshToken());
                        updatedUser.setExpiredAt(newUser.getExpiredAt());
                        AppState.getInstance().setCurrentUser(updatedUser);
                        // 持久化到本地
                        new AuthStorage().save(updatedUser);
                    }
                    // Set only after a non-empty token was obtained, which is what enables the
                    // fast path above for later 401s.
                    tokenRefreshed.set(true);

                    return newUser.getToken();
                }
            } catch (AccountApiClient.AccountApiException e) {
                // 刷新失败时返回 null
            }
            // Reached when the refresh throws AccountApiException or returns an empty token. Any other
            // exception propagates out of authenticate.
            return null;
        } finally {
            // Released in finally so that an exception from the refresh or from saving does not
            // leave other threads blocked on the lock.
            tokenRefreshLock.unlock();
        }
    }

    /**
     * Pins the listed host to three SHA-256 public-key hashes; a connection to that host succeeds
     * only if its certificate chain contains a key matching one of them, while other hosts are not
     * pinned.
     */
    private static OkHttpClient buildHttpClient() {
        CertificatePinner pinner = new CertificatePinner.Builder()
                .add("api-host.example", "sha256/oCnopzG2q9dRD+D3Ifo/fyL2LDQPa/EFcpN7APCbMfs=")
                .add("api-host.example", "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=")
                .add("api-host.example", "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=")
                .build();

        // The interceptor is added with addInterceptor and the authenticator handles 401
        // responses. Timeouts are 10 seconds to connect, 30 to read and 15 to write.
        return new OkHttpClient.Builder()
                .certificatePinner(pinner)
                .addInterceptor(clientTypeInterceptor)
                .authenticator(tokenAuthenticator)
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .readTimeout(java.time.Duration.ofSeconds(30))
                .writeTimeout(java.time.Duration.ofSeconds(15))
                .build();
    }

    /**
     * 创建新的 OkHttpClient 实例。
     */
    private static OkHttpClient newHttpClient() {
        // Returns a new client on every call; nothing is cached.
        return buildHttpClient();
    }

    // ===== 八字排盘 =====

    public String calculateEightChar(int year, int month, int day, int hour, int minute,
                                      String gender, double longitude, double latitude) {
        // The pai-pan type is read from Preferences on each call, so a changed preference applies
        // to the next request.
        EightCharCalculateRequest request = buildEightCharRequest(year, month, day, hour, minute,
                gender, longitude, latitude, Preferences.getInstance().getPaiPanType());
        // The path argument is used only in error messages; the request URL comes from the
        // generated call.
        return executeCall(() -> eightCharApi.calculateEightCharCall(request, null), "/api/v1/eightchar/calculate");
    }

    public String calculateEightCharWithTrueSolar(int year, int month, int day, int hour, int minute,
                                                    String gender, double longitude, double latitude, Double timezoneOffset) {
        EightCharCalculateRequest request = buildEightCharRequest(year, month, day, hour, minute,
                gender, longitude, latitude, Preferences.getInstance().getPaiPanType());
        // A null offset leaves the field unset on the request.
        if (timezoneOffset != null) {
            request.setTimezoneOffset(timezoneOffset);
        }
        return executeCall(() -> eightCharApi.calculateWithTrueSolarCall(request, null),
                "/api/v1/eightchar/calculateWithTrueSolar");
    }

    public String correctFourPillars(String yearPillar, String monthPillar, String dayPillar, String hourPillar,
                                     int birthYear, int birthMonth, int birthDay, int birthHour, int birthMinute,
                                     String gender, double longitude, double latitude) {
        // Built field by field rather than through buildEightCharRequest, but it also carries the
        // current pai-pan type.
        CorrectFourPillarsRequest request = new CorrectFourPillarsRequest();
        request.setYearPillar(yearPillar);
        request.setMonthPillar(monthPillar);
        request.setDayPillar(dayPillar);
        request.setHourPillar(hourPillar);
        request.setBirthYear(birthYear);
        request.setBirthMonth(birthMonth);
        request.setBirthDay(birthDay);
        request.setBirthHour(birthHour);
        request.setBirthMinute(birthMinute);
        request.setGender(gender);
        request.setLongitude(longitude);
        request.setLatitude(latitude);
        request.setPaiPanType(Preferences.getInstance().getPaiPanType());
        return executeCall(() -> eightCharApi.correctFourPillarsCall(request, null),
                "/api/v1/eightchar/correctFourPillars");
    }

    public String searchByFourPillars(String yearPillar, String monthPillar, String dayPillar, String hourPillar,
                                      int startYear, int endYear) {
        // Carries only the four pillars and the year range, with no birth data and no pai-pan
        // type.
        SearchPillarsRequest request = new SearchPillarsRequest();
        request.setYearPillar(yearPillar);
        request.setMonthPillar(monthPillar);
        request.setDayPillar(dayPillar);
        request.setHourPillar(hourPillar);
        request.setStartYear(startYear);
        request.setEndYear(endYear);
        return executeCall(() -> eightCharApi.searchByFourPillarsCall(request, null),
                "/api/v1/eightchar/searchByFourPillars");
    }

    // ===== 生命卦 =====

    public String calculateLifeGua(int year, int month, int day, int hour, int minute,
                                     String gender, double longitude, double latitude) {
        // The request holds only the date, time and gender fields set by buildLifeGuaRequest.
        LifeGuaCalculateRequest request = buildLifeGuaRequest(year, month, day, hour, minute, gender);
        return executeCall(() -> lifeGuaApi.calculateLifeGuaCall(request, null),
                "/api/v1/lifegua/calculate");
    }

    public String calculateLiuNian(int year, int month, int day, int hour, int minute,
                                     String gender, double longitude, double latitude, int targetYear,
                                     java.util.List<String> correctedPillars) {
        // correctedPillars is set as given, null included.
        LiuNianRequest request = new LiuNianRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setTargetYear(targetYear);
        request.setCorrectedPillars(correctedPillars);
        return executeCall(() -> lifeGuaApi.calculateLiuNianCall(request, null),
                "/api/v1/lifegua/calculateLiuNian");
    }

    public String calculateLiuYue(int year, int month, int day, int hour, int minute,
                                    String gender, double longitude, double latitude, int targetYear, int targetMonth,
                                    java.util.List<String> correctedPillars) {
        // Same fields as the LiuNian request plus targetMonth, sent to its own path.
        LiuYueRequest request = new LiuYueRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setTargetYear(targetYear);
        request.setTargetMonth(targetMonth);
        request.setCorrectedPillars(correctedPillars);
        return executeCall(() -> lifeGuaApi.calculateLiuYueCall(request, null),
                "/api/v1/lifegua/calculateLiuYue");
    }

    // ===== 奇门遁甲 =====

    public String calculateQiMenBasic(int year, int month, int day, int hour, int minute,
                                       String gender, double longitude, double latitude) {
        // Passing null pillars sends the request through the generated-client branch of
        // calculateQiMen.
        return calculateQiMen(year, month, day, hour, minute, gender, longitude, latitude, null);
    }

    public String calculateQiMen(int year, int month, int day, int hour, int minute,
                                 String gender, double longitude, double latitude,
                                 List<String> correctedPillars) {
        // With no corrected pillars, the generated request carries only the date and time.
        // Otherwise hand-built JSON with gender, coordinates and pillars goes to the same path.
        // Both results pass through JsonUtils.serializeData, but errors on the second branch use
        // the message format of postJson.
        if (correctedPillars == null || correctedPillars.isEmpty()) {
            QiMenCalculateRequest request = new QiMenCalculateRequest();
            request.setYear(year);
            request.setMonth(month);
            request.setDay(day);
            request.setHour(hour);
            request.setMinute(minute);
            return executeCall(() -> qiMenApi.calculateQiMenCall(request, null),
                    "/api/v1/qimen/calculate");
        }
        // buildQiMenPayload is reached only with a non-empty list, so the pillar array always has
        // at least one entry here.
        String payload = buildQiMenPayload(year, month, day, hour, minute, gender, longitude, latitude, correctedPillars);
        return postJsonUnwrapped("/api/v1/qimen/calculate", payload);
    }

    // ===== 紫微斗数 =====

    public String calculateZiWei(int year, int month, int day, int hour, int minute,
                                 String gender, double longitude, double latitude) {
        // Null pillars select the generated-client branch of calculateZiWeiWithPillars.
        return calculateZiWeiWithPillars(year, month, day, hour, minute, gender, longitude, latitude, null);
    }

    public String calculateZiWeiWithPillars(int year, int month, int day, int hour, int minute,
                                             String gender, double longitude, double latitude,
                                             List<String> correctedPillars) {
        // Unlike the QiMen branch, the generated ZiWei request also carries gender.
        if (correctedPillars == null || correctedPillars.isEmpty()) {
            ZiWeiCalculateRequest request = new ZiWeiCalculateRequest();
            request.setYear(year);
            request.setMonth(month);
            request.setDay(day);
            request.setHour(hour);
            request.setMinute(minute);
            request.setGender(gender);
            return executeCall(() -> ziWeiApi.calculateZiWeiCall(request, null),
                    "/api/v1/ziwei/calculate");
        }
        // The hand-built payload adds coordinates and pillars to the same path; postJsonUnwrapped
        // applies the same serializeData step as executeCall.
        String payload = buildZiWeiPayload(year, month, day, hour, minute, gender, longitude, latitude, correctedPillars);
        return postJsonUnwrapped("/api/v1/ziwei/calculate", payload);
    }

    public String calculateMajorCycle(int year, int month, int day, int hour, int minute,
                                       String gender, double longitude, double latitude,
                                       String majorCycleStem, String majorCycleBranch, int majorCycleStartAge) {
        // Birth data plus the major-cycle stem, branch and starting age; coordinates are not part
        // of this request.
        MajorCycleRequest request = new MajorCycleRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setMajorCycleStem(majorCycleStem);
        request.setMajorCycleBranch(majorCycleBranch);
        request.setMajorCycleStartAge(majorCycleStartAge);
        return executeCall(() -> ziWeiApi.calculateMajorCycleCall(request, null),
                "/api/v1/ziwei/calculateMajorCycle");
    }

    public String calculateYearCycle(int year, int month, int day, int hour, int minute,
                                      String gender, double longitude, double latitude,
                                      String yearCycleStem, String yearCycleBranch,
                                      String majorCycleStem, String majorCycleBranch, int majorCycleStartAge) {
        // Adds the year-cycle stem and branch to the major-cycle fields, so the caller supplies
        // both cycles.
        YearCycleRequest request = new YearCycleRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setYearCycleStem(yearCycleStem);
        request.setYearCycleBranch(yearCycleBranch);
        request.setMajorCycleStem(majorCycleStem);
        request.setMajorCycleBranch(majorCycleBranch);
        request.setMajorCycleStartAge(majorCycleStartAge);
        return executeCall(() -> ziWeiApi.calculateYearCycleCall(request, null),
                "/api/v1/ziwei/calculateYearCycle");
    }

    public String calculateMonthCycle(int year, int month, int day, int hour, int minute,
                                      String gender, String yearCycleStem, String yearCycleBranch,
                                      int monthIndex,
                                      String majorCycleStem, String majorCycleBranch, int majorCycleStartAge) {
        // Uses monthIndex to pick the month within the given year cycle, along with the year-cycle
        // and major-cycle fields.
        MonthCycleRequest request = new MonthCycleRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setYearCycleStem(yearCycleStem);
        request.setYearCycleBranch(yearCycleBranch);
        request.setMonthIndex(monthIndex);
        request.setMajorCycleStem(majorCycleStem);
        request.setMajorCycleBranch(majorCycleBranch);
        request.setMajorCycleStartAge(majorCycleStartAge);
        return executeCall(() -> ziWeiApi.calculateMonthCycleCall(request, null),
                "/api/v1/ziwei/calculateMonthCycle");
    }

    // ===== 流年流月流日 =====

    public String calculateFlowCycles(int year, int month, int day, int hour, int minute,
                                       String gender, double longitude, double latitude,
                                       int targetYear, int targetMonth) {
        try {
            // Built with String.format. The %s conversion of a double gives its Double.toString
            // form, so longitude 116.4 and latitude 39.9 become "longitude":116.4,"latitude":39.9
            // with a dot whatever the locale. Gender is placed between quotes exactly as passed.
            String jsonPayload = String.format(
                    "{\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"minute\":%d,"
                            + "\"gender\":\"%s\",\"longitude\":%s,\"latitude\":%s,"
                            + "\"targetYear\":%d,\"targetMonth\":%d}",
                    year, month, day, hour, minute, gender, longitude, latitude, targetYear, targetMonth);

            // The payload string is encoded as UTF-8, since the media type names no charset.
            RequestBody body = RequestBody.create(jsonPayload, MediaType.parse("application/json"));

            Request request = new Request.Builder()
                    .url(basePath + "/api/v1/eightchar/flowCycles")
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // try-with-resources closes the response on every path. The body is read fully before
            // the status is checked, so an error body can go into the exception message.
            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // Session expiry is checked before the generic error, so a TokenInvalid 401 is
                    // never reported as a plain failure.
                    if (isTokenInvalid(response.code(), responseBody)) {
                        notifySessionExpired();
                        throw new SessionExpiredException("登录已过期，请重新登录");
                    }
                    throw new RuntimeException("请求后端失败 (/api/v1/eightchar/flowCycles): "
                            + response.code() + " | " + responseBody);
                }
                // Success returns the body through JsonUtils.serializeData, matching the
                // generated-client methods.
                return JsonUtils.serializeData(responseBody);
            }
        } catch (SessionExpiredException e) {
            // SessionExpiredException is rethrown untouched so the session-expired signal is not wrapped by
            // the generic catch below.
            throw e;
        } catch (Exception e) {
            // Also catches the RuntimeException thrown above for a failed status. A 500 therefore
            // arrives as "请求流月/流日数据失败: 请求后端失败 (/api/v1/eightchar/flowCycles): 500 | …" with that
            // exception as its cause.
            throw new RuntimeException("请求流月/流日数据失败: " + e.getMessage(), e);
        }
    }

    // ===== 通用 HTTP 请求方法 =====

    public String getJson(String path) {
        // Returns the raw response body unchanged, with no serializeData step. The interceptor
        // adds the auth headers, and a 401 goes through the same authenticator retry as the
        // calculation calls.
        try {
            Request request = new Request.Builder()
                    .url(basePath + path)
                    .header("Content-Type", "application/json")
                    .get()
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    if (isTokenInvalid(response.code(), responseBody)) {
                        notifySessionExpired();
                        throw new SessionExpiredException("登录已过期，请重新登录");
                    }
                    throw new RuntimeException("GET " + path + " 失败: " + response.code()
                            + " | " + responseBody);
                }
                // On success the body is returned as read; a missing body gives "".
                return responseBody;
            }
        } catch (SessionExpiredException e) {
            throw e;
        } catch (Exception e) {
            // The inner RuntimeException for a failed status is caught here and wrapped again, so
            // its message appears both in this message and in the cause; IOExceptions are wrapped
            // the same way.
            throw new RuntimeException("GET " + path + " 失败: " + e.getMessage(), e);
        }
    }

    public String postJson(String path, String jsonPayload) {
        try {
            // A null payload is sent as an empty body of length zero, so the request is still a
            // POST with a body.
            RequestBody body = RequestBody.create(
                    jsonPayload == null ? "" : jsonPayload,
                    MediaType.parse("application/json"));

            Request request = new Request.Builder()
                    .url(basePath + path)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    if (isTokenInvalid(response.code(), responseBody)) {
                        notifySessionExpired();
                        throw new SessionExpiredException("登录已过期，请重新登录");
                    }
                    throw new RuntimeException("POST " + path + " 失败: " + response.code()
                            + " | " + responseBody);
                }
                // Raw body on success; postJsonUnwrapped is the variant that unwraps it.
                return responseBody;
            }
        } catch (SessionExpiredException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("POST " + path + " 失败: " + e.getMessage(), e);
        }
    }

    /**
     * Errors come from postJson unchanged, including SessionExpiredException; only a successful
     * body goes through serializeData.
     */
    private String postJsonUnwrapped(String path, String jsonPayload) {
        String responseBody = postJson(path, jsonPayload);
        return JsonUtils.serializeData(responseBody);
    }

    public String putJson(String path, String jsonPayload) {
        try {
            // A null payload is sent as an empty body, as in postJson.
            RequestBody body = RequestBody.create(
                    jsonPayload == null ? "" : jsonPayload,
                    MediaType.parse("application/json"));

            Request request = new Request.Builder()
                    .url(basePath + path)
                    .header("Content-Type", "application/json")
                    .put(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    if (isTokenInvalid(response.code(), responseBody)) {
                        notifySessionExpired();
                        throw new SessionExpiredException("登录已过期，请重新登录");
                    }
                    throw new RuntimeException("PUT " + path + " 失败: " + response.code()
                            + " | " + responseBody);
                }
                // Raw body on success, with the same failure handling as getJson and postJson.
                return responseBody;
            }
        } catch (SessionExpiredException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("PUT " + path + " 失败: " + e.getMessage(), e);
        }
    }

    public String deleteJson(String path) {
        try {
            // Sent with no request body; the Content-Type header is still set.
            Request request = new Request.Builder()
                    .url(basePath + path)
                    .header("Content-Type", "application/json")
                    .delete()
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    if (isTokenInvalid(response.code(), responseBody)) {
                        notifySessionExpired();
                        throw new SessionExpiredException("登录已过期，请重新登录");
                    }
                    throw new RuntimeException("DELETE " + path + " 失败: " + response.code()
                            + " | " + responseBody);
                }
                // A missing body gives "", the same as in the other generic methods.
                return responseBody;
            }
        } catch (SessionExpiredException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("DELETE " + path + " 失败: " + e.getMessage(), e);
        }
    }

    // ===== 内部辅助方法 =====

    @FunctionalInterface
    private interface CallBuilder {
        Call build();
    }

    /**
     * Runs a generated call and returns its data through JsonUtils.serializeData. Exceptions
     * thrown while building the call are caught as well. A TokenInvalid 401 fires the session
     * callback and becomes SessionExpiredException; other failures become a RuntimeException carrying the
     * path and any non-empty response body.
     */
    private String executeCall(CallBuilder callBuilder, String path) {
        try {
            // Building the call inside the try means an ApiException raised while building it is
            // handled the same way as one raised during execution.
            Call call = callBuilder.build();
            // Asking for String.class gives the body back as text, which serializeData then
            // processes.
            ApiResponse<String> response = apiClient.execute(call, String.class);
            String data = response.getData();
            return JsonUtils.serializeData(data);
        } catch (ApiException e) {
            String responseBody = e.getResponseBody();
            if (isTokenInvalid(e.getCode(), responseBody)) {
                notifySessionExpired();
                throw new SessionExpiredException("登录已过期，请重新登录");
            }
            // Only ApiException is caught here, so other runtime exceptions from the generated
            // client propagate as they are. Example message: "请求后端失败 (/api/v1/ziwei/calculate):
            // <exception message> | <body>", with the body part left out when it is null or empty.
            throw new RuntimeException("请求后端失败 (" + path + "): " + e.getMessage()
                    + (responseBody != null && !responseBody.isEmpty() ? " | " + responseBody : ""), e);
        }
    }

    // ===== 请求构建方法 =====

    private EightCharCalculateRequest buildEightCharRequest(int year, int month, int day, int hour, int minute,
                                                              String gender, double longitude, double latitude,
                                                              String paiPanType) {
        // Used by both calculateEightChar and calculateEightCharWithTrueSolar. The true-solar
        // variant adds the timezone offset to the request it returns.
        EightCharCalculateRequest request = new EightCharCalculateRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        request.setLongitude(longitude);
        request.setLatitude(latitude);
        request.setPaiPanType(paiPanType);
        return request;
    }

    private LifeGuaCalculateRequest buildLifeGuaRequest(int year, int month, int day, int hour, int minute,
                                                          String gender) {
        // Carries no coordinates; only date, time and gender are set.
        LifeGuaCalculateRequest request = new LifeGuaCalculateRequest();
        request.setYear(year);
        request.setMonth(month);
        request.setDay(day);
        request.setHour(hour);
        request.setMinute(minute);
        request.setGender(gender);
        return request;
    }

    private String buildQiMenPayload(int year, int month, int day, int hour, int minute,
                                     String gender, double longitude, double latitude,
                                     List<String> correctedPillars) {
        // Each pillar is wrapped in quotes and joined with commas, so ["p1","p2"] gives
        // "correctedPillars":["p1","p2"]. An empty list would reduce to "" and give an empty
        // array. Numbers and gender are formatted as in calculateFlowCycles.
        return String.format(
                "{\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"minute\":%d,"
                        + "\"gender\":\"%s\",\"longitude\":%s,\"latitude\":%s,"
                        + "\"correctedPillars\":[%s]}",
                year, month, day, hour, minute,
                gender, longitude, latitude,
                correctedPillars.stream().map(p -> "\"" + p + "\"")
                        .reduce((a, b) -> a + "," + b).orElse(""));
    }

    private String buildZiWeiPayload(int year, int month, int day, int hour, int minute,
                                     String gender, double longitude, double latitude,
                                     List<String> correctedPillars) {
        // Produces the same JSON shape as buildQiMenPayload, and is used only by the
        // corrected-pillars branch of calculateZiWeiWithPillars.
        return String.format(
                "{\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"minute\":%d,"
                        + "\"gender\":\"%s\",\"longitude\":%s,\"latitude\":%s,"
                        + "\"correctedPillars\":[%s]}",
                year, month, day, hour, minute,
                gender, longitude, latitude,
                correctedPillars.stream().map(p -> "\"" + p + "\"")
                        .reduce((a, b) -> a + "," + b).orElse(""));
    }
}
