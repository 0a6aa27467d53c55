/*
 * Shared constants for the chart views: the twelve jie and twelve qi solar-term names, a
 * twelve-entry day table, weekday characters with a seven-entry order table, a palette of JavaFX
 * colors, and two helpers that turn a Color into CSS color strings.
 */
package com.welrinor.desktop.bazi.ui;

import javafx.scene.paint.Color;

import java.util.Locale;

/** Chart constants and palette colors. */
public class ChartTheme {
    /**
     * Marker for "no cycle". DecadePanel passes it to its feedback cell so the cell shows no
     * records, because collectCycleRecords returns an empty list for any negative index.
     */
    public static final int NO_CYCLE = -1;

    public static final String[] jieNames = { "立春", "惊蛰", "清明", "立夏", "芒种", "小暑", "立秋", "白露", "寒露", "立冬", "大雪", "小寒" };
    public static final String[] qiNames = { "雨水", "春分", "谷雨", "小满", "夏至", "大暑", "处暑", "秋分", "霜降", "小雪", "冬至", "大寒" };
    public static final int[] termDays = { 4, 5, 5, 5, 5, 6, 7, 7, 8, 7, 7, 6 };
    public static final String[] weekdayNames = { "日", "一", "二", "三", "四", "五", "六" };
    public static final int[] weekdayOrder = { 4, 5, 6, 0, 1, 2, 3 };

    public static final Color taupe = Color.web("#BCAAA4");
    public static final Color cream = Color.web("#FFF8E1");
    public static final Color amberLight = Color.web("#FFE082");
    public static final Color amberPale = Color.web("#FFECB3");
    public static final Color darkBrown = Color.web("#3E2723");
    public static final Color midBrown = Color.web("#8D6E63");
    public static final Color lavenderTint = Color.web("#F3E5F5");

    public static String toHex(Color c) {
        // Each channel is scaled to 0–255 and truncated, not rounded, so a component of 0.5
        // becomes 127 (hex 7F).
        return String.format("#%02X%02X%02X",
                (int) (c.getRed() * 255),
                (int) (c.getGreen() * 255),
                (int) (c.getBlue() * 255));
    }

    public static String toRgba(Color c, double alpha) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, and alpha is
        // printed with two decimals, so 0.5 becomes "0.50".
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)",
                (int) (c.getRed() * 255),
                (int) (c.getGreen() * 255),
                (int) (c.getBlue() * 255),
                alpha);
    }
}
