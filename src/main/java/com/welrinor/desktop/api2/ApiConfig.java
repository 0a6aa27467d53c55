/*
 * Holds the client version, works out the server origin and runs update checks. getBaseUrl reads
 * the origin again on each call from a system property or the environment, so a property changed
 * at runtime affects later requests. UpdateChecker.check adds the version path to that origin and
 * fetches on a daemon thread. It compares the reply with VERSION through compareVersions and posts
 * any message to the FX thread through show. The instance and the checker are created once, when
 * the class loads.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.JsonUtils;

import java.time.Duration;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 服务端地址、版本号与检查更新。
 *
 * <p>getBaseUrl() is read by static initialisers (AppState builds the gateway while it loads), so it
 * uses only system properties and the environment, never Preferences or AppState.</p>
 */
public final class ApiConfig {

    public static final String VERSION = "1.0.0";

    private static final String DEFAULT_BASE_URL = "https://api-host.example";
    private static final String SITE_BASE_URL = "https://qingsong.example";
    private static final ApiConfig INSTANCE = new ApiConfig();
    /**
     * One shared checker, so checkForUpdates and every caller of getUpdateChecker use the same
     * HTTP client.
     */
    private static final UpdateChecker UPDATE_CHECKER = new UpdateChecker();

    private ApiConfig() {
    }

    public static ApiConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Server origin without a trailing slash: system property welrinor.api.baseUrl, else the
     * environment variable WELRINOR_API_BASE_URL, else the production host.
     */
    public static String getBaseUrl() {
        String url = System.getProperty("welrinor.api.baseUrl");
        // A blank property counts as unset, so an empty -D value falls through to the environment
        // and then to the default.
        if (url == null || url.isBlank()) url = System.getenv("WELRINOR_API_BASE_URL");
        if (url == null || url.isBlank()) url = DEFAULT_BASE_URL;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** 官网地址（无结尾斜杠） */
    public static String siteBaseUrl() {
        return SITE_BASE_URL;
    }

    public static UpdateChecker getUpdateChecker() {
        return UPDATE_CHECKER;
    }

    /** 菜单「检查更新」：与设置页同一个检查 */
    public void checkForUpdates() {
        UPDATE_CHECKER.check(true);
    }

    /**
     * Asks GET /api/v1/app/version for the latest version ({version, downloadUrl?, releaseNotes?})
     * on a background thread and shows the answer. A check that is not manual stays silent unless
     * a newer version exists.
     */
    public static final class UpdateChecker {

        private final OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(10))
                .build();

        private UpdateChecker() {
        }

        public void check(boolean manual) {
            Thread t = new Thread(() -> {
                try {
                    Request request = new Request.Builder()
                            .url(getBaseUrl() + "/api/v1/app/version")
                            .header("X-Client-Type", "desktop")
                            .get()
                            .build();
                    String body;
                    try (Response response = httpClient.newCall(request).execute()) {
                        // The body is read before the status test, while the response is still
                        // open inside try-with-resources; a non-2xx status then becomes an
                        // exception for the catch below.
                        body = response.body() != null ? response.body().string() : "";
                        if (!response.isSuccessful()) {
                            throw new IllegalStateException("HTTP " + response.code());
                        }
                    }
                    JsonNode data = JsonUtils.unwrapData(body);
                    String latest = data.path("version").asText("");
                    // An empty or missing version field counts as no update, so a manual check
                    // reports being up to date.
                    if (!latest.isEmpty() && compareVersions(latest, VERSION) > 0) {
                        String url = data.path("downloadUrl").asText("");
                        String notes = data.path("releaseNotes").asText("");
                        // Release notes, when present, come first, followed by a blank line;
                        // without a downloadUrl the site's download page is offered instead.
                        show(Alert.AlertType.INFORMATION, "发现新版本 v" + latest,
                                (notes.isEmpty() ? "" : notes + "\n\n")
                                        + "下载地址：" + (url.isEmpty() ? siteBaseUrl() + "/download.html" : url));
                    } else if (manual) {
                        show(Alert.AlertType.INFORMATION, "已是最新版本", "当前版本 v" + VERSION + " 已是最新版本。");
                    }
                } catch (Exception e) {
                    System.err.println("[ApiConfig] 检查更新失败: " + e.getMessage());
                    // Automatic checks fail with only the stderr line; just a manual check tells
                    // the user.
                    if (manual) show(Alert.AlertType.WARNING, "检查更新失败", "无法获取最新版本信息，请检查网络后重试。");
                }
            }, "update-check");
            // Daemon, so a pending request never keeps the JVM running after the UI exits.
            t.setDaemon(true);
            t.start();
        }

        private static void show(Alert.AlertType type, String header, String content) {
            // Alerts must be built on the FX thread while check runs on a worker, so each message
            // is posted with runLater; show itself does not block.
            Platform.runLater(() -> {
                Alert alert = new Alert(type);
                alert.setTitle("检查更新");
                alert.setHeaderText(header);
                alert.setContentText(content);
                alert.show();
            });
        }
    }

    /** Compares dotted versions part by part as numbers ("1.10.0" > "1.9.2"). */
    static int compareVersions(String a, String b) {
        // Characters other than digits and dots are dropped first, so "v1.2.0-beta" compares as
        // "1.2.0".
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        // Missing or empty parts count as 0, so "1.2" equals "1.2.0"; for "1.10.0" against "1.9.2"
        // the second part gives 10 > 9 and a positive result.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
