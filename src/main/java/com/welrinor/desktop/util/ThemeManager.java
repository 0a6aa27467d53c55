/*
 * Picks an AtlantaFX theme from the style name stored in Preferences, holds the app's color, box,
 * button and size values, and assembles the ordered stylesheet URL list that scenes use. Each
 * theme call re-reads the preference, so results follow the current style. buildStylesheetUrls
 * resolves the base paths to URLs and appends a data: URI that is built from the Wu Xing color
 * map. restyleOpenWindows treats base.css as a marker to find the scenes or roots styled this way,
 * and replaces their sheets with a freshly built list.
 */
package com.welrinor.desktop.util;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import com.welrinor.desktop.storage.Preferences;

import javafx.scene.Scene;
import javafx.stage.Window;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Theme registry, color palette, CSS colors, button styles, and resource loading.
 */
public final class ThemeManager {

    private ThemeManager() {}

    // ================================================================
    //  Theme registry (AtlantaFX)
    // ================================================================

    private static final Map<String, Theme> themeRegistry = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps insertion order, so listThemeNames yields "Primer Light" before
        // "Primer Dark".
        themeRegistry.put("Primer Light", new PrimerLight());
        themeRegistry.put("Primer Dark", new PrimerDark());
    }

    /**
     * List.copyOf returns an unmodifiable snapshot, so callers cannot change the registry through
     * it.
     */
    public static List<String> listThemeNames() { return List.copyOf(themeRegistry.keySet()); }

    /**
     * Only the exact name "Primer Dark" counts as dark. Any other name, or a null style, gives
     * false.
     */
    public static boolean isDarkTheme() { return "Primer Dark".equals(Preferences.getInstance().getStyle()); }

    public static Theme currentTheme() {
        // A style name missing from the registry, null included, falls back to a new PrimerLight
        // instance rather than the registered one. That default object is built on every call,
        // even when the name is found.
        return themeRegistry.getOrDefault(Preferences.getInstance().getStyle(), new PrimerLight());
    }

    // ================================================================
    //  Color palette — 水墨 minimalist blue-black
    // ================================================================

    public static String primaryColor  = "#1B2A6B";
    /**
     * The non-final color fields here can be reassigned at runtime, and resetColors restores them.
     * The final ones below are fixed.
     */
    public static String primaryDark   = "#151F52";
    public static String primaryLight  = "#4A5CA8";
    public static String primaryTint   = "rgba(27,42,107,0.1)";
    public static String accentDark    = "#151F52";
    public static String accentColor   = "#1B2A6B";
    public static String surfaceColor  = "#FFFFFF";
    public static String panelColor    = "#FFFFFF";
    public static String tintBackground = "#EEF0F8";
    public static final String whiteText    = "white";
    public static final String inverseText  = "white";
    public static final String textPrimary  = "#24292F";
    public static final String textMuted    = "#57606A";
    public static final String textSubtle   = "#6E7781";
    public static final String borderColor  = "#D0D7DE";
    public static final String surfaceMuted = "#F6F8FA";
    public static final String surfaceSubtle = "#F6F8FA";
    public static final String borderSubtle  = "#D0D7DE";
    public static final String successColor = "#1A7F37";
    public static final String warningColor = "#9A6700";
    public static final String dangerColor  = "#CF222E";
    public static final String linkColor      = "#1B2A6B";
    public static final String accentPurple   = "#7C3AED";
    public static String headerColor      = "#1B2A6B";
    public static final String onPrimaryText  = "white";
    public static final String disabledBorder = "#D1D5DB";
    public static final String disabledText   = "#6E7781";

    // ================================================================
    //  Design tokens — named constants for consistent spacing & sizing
    // ================================================================

    public static final int fontSizeSmall       = 12;
    public static final int fontSizeMedium      = 14;
    public static final int fontSizeLarge       = 16;
    public static final int fontSizeXLarge      = 18;
    public static final int fontSizeHuge        = 24;

    public static final int spacingTiny         = 5;
    public static final int spacingSmall        = 8;
    public static final int spacingMedium       = 12;
    public static final int spacingLarge        = 16;
    public static final int spacingXLarge       = 20;

    public static final int paddingSmall        = 5;
    public static final int paddingMedium       = 10;
    public static final int paddingLarge        = 15;
    public static final int paddingXLarge       = 20;

    public static final int radiusSmall         = 4;
    public static final int radiusMedium        = 8;
    public static final int radiusLarge         = 12;
    public static final int radiusXLarge        = 16;

    /**
     * Both box styles write their hex values and radius 8 as literals, so changing surfaceMuted,
     * borderColor or radiusMedium does not change these strings.
     */
    public static final String subtleBoxStyle =
            "-fx-background-color: #F6F8FA; -fx-border-color: #D0D7DE; "
            + "-fx-background-radius: 8; -fx-border-radius: 8;";
    public static final String plainBoxStyle =
            "-fx-background-color: white; -fx-border-color: #D0D7DE; "
            + "-fx-background-radius: 8; -fx-border-radius: 8;";

    /**
     * The button color is a literal copy of primaryColor's initial value, so reassigning
     * primaryColor alone leaves this style unchanged.
     */
    public static String primaryButtonStyle =
            "-fx-background-color: #1B2A6B; -fx-text-fill: white; "
            + "-fx-font-size: 14; -fx-font-weight: bold; "
            + "-fx-background-radius: 8; -fx-cursor: hand;";

    /**
     * Only reassigns the fields: nodes that already received the old strings through setStyle keep
     * them until they are styled again.
     */
    public static void resetColors() {
        primaryColor = "#1B2A6B"; primaryDark = "#151F52"; primaryLight = "#4A5CA8";
        primaryTint = "rgba(27,42,107,0.1)"; accentDark = "#151F52"; accentColor = "#1B2A6B";
        surfaceColor = "#FFFFFF"; panelColor = "#FFFFFF"; tintBackground = "#EEF0F8";
        headerColor = "#1B2A6B";
        primaryButtonStyle =
                "-fx-background-color: #1B2A6B; -fx-text-fill: white; "
                + "-fx-font-size: 14; -fx-font-weight: bold; "
                + "-fx-background-radius: 8; -fx-cursor: hand;";
    }

    // ================================================================
    //  Stylesheet helpers
    // ================================================================

    /** Returns the AtlantaFX user-agent stylesheet for the current theme. */
    public static String userAgentStylesheet() { return currentTheme().getUserAgentStylesheet(); }

    /**
     * Returns a classpath path, not a URL. buildStylesheetUrls resolves it later.
     */
    public static String transitStylesheet() {
        return isDarkTheme() ? "/css/transit-dark.css" : "/css/transit-light.css";
    }

    /**
     * Keys missing from this map pass through unchanged in buildRootCss, so a key "x" gives
     * "-welrinor-wx-x".
     */
    private static final Map<String, String> elementNames = Map.of("木", "wood", "火", "fire", "土", "earth", "金", "metal", "水", "water");

    /**
     * Returns the ordered list of stylesheet paths for the current theme.
     * Base AtlantaFX CSS → theme overrides → transit → base components.
     */
    public static List<String> baseStylesheets() {
        // Later sheets in a scene's list override earlier rules of equal specificity, so base.css
        // wins over the theme overrides and the AtlantaFX base.
        return List.of(
                userAgentStylesheet(),
                "/css/theme-overrides.css",
                transitStylesheet(),
                "/css/base.css"
        );
    }

    /** Generate the Wu Xing color overrides as a CSS .root block. */
    public static String buildRootCss() {
        Map<String, String> colors = Preferences.getInstance().getWuXingColors();
        StringBuilder sb = new StringBuilder(".root{");
        // Values are appended verbatim in the map's iteration order. For example, {"木": "#2E7D32"}
        // gives ".root{-welrinor-wx-wood:#2E7D32;}", and an empty map gives ".root{}".
        colors.forEach((k, v) -> {
            String name = elementNames.getOrDefault(k, k);
            sb.append("-welrinor-wx-").append(name).append(':').append(v).append(';');
        });
        sb.append('}');
        return sb.toString();
    }

    private static String resolveResourceUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("file:") || path.startsWith("jar:")) {
            return path;
        }
        // A leading "/" looks the path up from the classpath root. If the resource is absent,
        // getResource returns null and toExternalForm throws NullPointerException.
        return ThemeManager.class.getResource(path).toExternalForm();
    }

    /** Generate a data: URI for the dynamically generated Wu Xing CSS rule. */
    public static String inlineCssUrl() {
        try {
            // URLEncoder turns spaces into "+", which a data URI would read literally, so each "+"
            // becomes %20. For example, ".root{}" becomes "data:text/css,.root%7B%7D". If any
            // exception occurs, null is returned and the sheet is left out.
            return "data:text/css," + URLEncoder.encode(buildRootCss(), StandardCharsets.UTF_8).replace("+", "%20");
        } catch (Exception e) { return null; }
    }

    /**
     * Builds the complete ordered stylesheet URLs, suitable for {@code Scene.getStylesheets()}.
     * Local paths are resolved to resource URLs and the inline Wu Xing CSS is appended last.
     */
    public static List<String> buildStylesheetUrls() {
        // Local paths become resource URLs and URL-like entries pass through, which keeps the same
        // order as baseStylesheets.
        List<String> urls = baseStylesheets().stream()
                .map(ThemeManager::resolveResourceUrl)
                .collect(Collectors.toList());
        String inline = inlineCssUrl();
        // The inline sheet goes last, so its .root variables take precedence over the same
        // variables in the files.
        if (inline != null) urls.add(inline);
        return urls;
    }

    /**
     * Gives every open window styled from this class (scene or root sheets holding base.css, e.g. a knowledge
     * window left open) the sheets of the current style, so a style switch restyles it like the main window.
     */
    public static void restyleOpenWindows() {
        // The marker is resolved the same way as in the list, so contains compares identical URL
        // strings.
        String base = resolveResourceUrl("/css/base.css");
        List<String> urls = buildStylesheetUrls();
        // Window.getWindows and scene stylesheet changes belong on the JavaFX Application Thread,
        // so this method must be called there.
        for (Window w : Window.getWindows()) {
            Scene scene = w.getScene();
            if (scene == null) continue;
            // The scene and root lists are checked separately because either can carry the sheets.
            // setAll replaces the whole list, which also drops any extra sheet that was added next
            // to base.css.
            if (scene.getStylesheets().contains(base)) scene.getStylesheets().setAll(urls);
            if (scene.getRoot() != null && scene.getRoot().getStylesheets().contains(base)) {
                scene.getRoot().getStylesheets().setAll(urls);
            }
        }
    }
}
