/*
 * Adds the classpath app icon to a stage, decoding it once into a static cache; a missing or
 * unreadable resource is logged to standard error and never thrown.
 */
package com.welrinor.desktop.util;

import java.io.InputStream;
import java.util.Objects;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class AppIcons {

    private static final String APP_ICON_PATH = "/app-icon.png";

    private static Image icon;

    private AppIcons() {
    }

    public static void applyAppIcon(Stage stage) {
        Objects.requireNonNull(stage, "stage");
        try {
            if (icon == null) {
                try (InputStream is = AppIcons.class.getResourceAsStream(APP_ICON_PATH)) {
                    // Returning here leaves the cache null, so the next call retries the lookup.
                    if (is == null) {
                        System.err.println("[IconUtil] 图标资源不存在: " + APP_ICON_PATH);
                        return;
                    }
                    icon = new Image(is);
                }
            }
            stage.getIcons().add(icon);
        } catch (Exception ex) {
            System.err.println("[IconUtil] 加载图标失败: " + ex.getMessage());
        }
    }
}
