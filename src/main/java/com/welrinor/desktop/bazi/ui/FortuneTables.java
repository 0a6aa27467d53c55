/*
 * Static lookup tables for a chart view: name lists for branches, stems and the sixty pillars,
 * palace labels and grid positions keyed by branch, a color palette with star and element color
 * maps, star name groups, and a glyph per star kind. Every map is filled in a static initializer,
 * so it is complete before any caller reads it. invertPalacePositions derives a
 * coordinate-to-branch map from palacePositions, and symbolFor maps a LuckModels.StarKind to one
 * glyph.
 */
package com.welrinor.desktop.bazi.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

public class FortuneTables {

    // 地支顺序
    public static final List<String> branchNames = Arrays.asList(
            "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"
    );

    // 天干顺序
    public static final List<String> stemNames = Arrays.asList(
            "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"
    );

    // 六十甲子名称（60个组合）
    public static final List<String> sixtyPillarNames = Arrays.asList(
            "甲子", "乙丑", "丙寅", "丁卯", "戊辰", "己巳", "庚午", "辛未", "壬申", "癸酉",
            "甲戌", "乙亥", "丙子", "丁丑", "戊寅", "己卯", "庚辰", "辛巳", "壬午", "癸未",
            "甲申", "乙酉", "丙戌", "丁亥", "戊子", "己丑", "庚寅", "辛卯", "壬辰", "癸巳",
            "甲午", "乙未", "丙申", "丁酉", "戊戌", "己亥", "庚子", "辛丑", "壬寅", "癸卯",
            "甲辰", "乙巳", "丙午", "丁未", "戊申", "己酉", "庚戌", "辛亥", "壬子", "癸丑",
            "甲寅", "乙卯", "丙辰", "丁巳", "戊午", "己未", "庚申", "辛酉", "壬戌", "癸亥"
    );

    // 宫名映射 - 根据地支获取宫名
    public static final Map<String, String> palaceNames = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps insertion order, so iterating palaceNames yields the branches in
        // the same 子…亥 order as branchNames.
        palaceNames.put("子", "子宫");
        palaceNames.put("丑", "丑宫");
        palaceNames.put("寅", "寅宫");
        palaceNames.put("卯", "卯宫");
        palaceNames.put("辰", "辰宫");
        palaceNames.put("巳", "巳宫");
        palaceNames.put("午", "午宫");
        palaceNames.put("未", "未宫");
        palaceNames.put("申", "申宫");
        palaceNames.put("酉", "酉宫");
        palaceNames.put("戌", "戌宫");
        palaceNames.put("亥", "亥宫");
    }

    // 宫位坐标映射 - 地支到网格坐标的映射
    public static final Map<String, int[]> palacePositions = new LinkedHashMap<>();

    static {
        // Values are {row, column} on a 4x4 grid: the twelve branches run clockwise around the
        // border, starting with 巳 at the top-left corner, through 申 at the top-right, 亥 at the
        // bottom-right and 寅 at the bottom-left. Of the four inner cells, only {1,1} is mapped.
        palacePositions.put("巳", new int[]{0, 0});
        palacePositions.put("午", new int[]{0, 1});
        palacePositions.put("未", new int[]{0, 2});
        palacePositions.put("申", new int[]{0, 3});
        palacePositions.put("辰", new int[]{1, 0});
        palacePositions.put("", new int[]{1, 1});
        palacePositions.put("中宫", new int[]{1, 1});
        palacePositions.put("酉", new int[]{1, 3});
        palacePositions.put("卯", new int[]{2, 0});
        palacePositions.put("戌", new int[]{2, 3});
        palacePositions.put("寅", new int[]{3, 0});
        palacePositions.put("丑", new int[]{3, 1});
        palacePositions.put("子", new int[]{3, 2});
        palacePositions.put("亥", new int[]{3, 3});
    }

    /**
     * 从 palacePositions 构建反向 Map<int[], String>
     */
    public static Map<int[], String> invertPalacePositions() {
        // Arrays compare by identity when used as map keys, so this map can only be looked up with
        // the very int[] instances held in palacePositions; a fresh new int[]{0, 0} will not find
        // 巳. Keys that share the same coordinates each keep their own array, so they all survive
        // as separate entries.
        Map<int[], String> map = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : palacePositions.entrySet()) {
            map.put(e.getValue(), e.getKey());
        }
        return map;
    }

    // 颜色定义
    public static final Color creamColor = Color.web("#FFF8E1");
    public static final Color darkBrown = Color.web("#5D4037");
    public static final Color mediumBrown = Color.web("#8D6E63");
    public static final Color amberLight = Color.web("#FFE082");
    public static final Color taupe = Color.web("#D7CCC8");
    public static final Color greenColor = Color.web("#4CAF50");
    public static final Color blueColor = Color.web("#2196F3");
    public static final Color orangeColor = Color.web("#FF9800");
    public static final Color redColor = Color.web("#F44336");
    public static final Color paleGreen = Color.web("#E8F5E9");
    public static final Color paleBlue = Color.web("#E3F2FD");
    public static final Color paleOrange = Color.web("#FFF3E0");
    public static final Color paleRed = Color.web("#FFEBEE");

    // 星辰颜色映射
    public static final Map<String, Color> starColors = new HashMap<>();

    static {
        // A HashMap gives no defined iteration order, so callers should look colors up by key
        // rather than iterate for display order; an unknown key returns null.
        starColors.put("庙", Color.web("#D84315"));
        starColors.put("旺", Color.web("#E65100"));
        starColors.put("得", Color.web("#F57C00"));
        starColors.put("利", Color.web("#558B2F"));
        starColors.put("平", Color.web("#1976D2"));
        starColors.put("不", Color.web("#757575"));
        starColors.put("陷", Color.web("#9E9E9E"));
    }

    // 五行颜色
    public static final Map<String, Color> elementColors = new HashMap<>();

    static {
        // Also a HashMap: lookups by element name only, with null for any name not listed.
        elementColors.put("金", Color.web("#F57C00"));
        elementColors.put("木", Color.web("#43A047"));
        elementColors.put("水", Color.web("#1E88E5"));
        elementColors.put("火", Color.web("#E53935"));
        elementColors.put("土", Color.web("#F9A825"));
    }

    // 主星列表
    public static final List<String> majorStars = Arrays.asList(
            "紫微", "天机", "太阳", "武曲", "天同", "廉贞", "天府",
            "太阴", "贪狼", "巨门", "天相", "天梁", "七杀", "破军"
    );

    // 副星列表
    public static final List<String> minorStars = Arrays.asList(
            "文昌", "文曲", "左辅", "右弼", "天魁", "天钺",
            "禄存", "天马", "擎羊", "陀罗", "火星", "铃星",
            "地空", "地劫"
    );

    // 杂曜列表
    public static final List<String> auspiciousStars = Arrays.asList(
            "天刑", "天姚", "天巫", "天月", "阴煞", "解神",
            "咸池", "龙池", "三台", "凤阁", "天哭", "天虚",
            "红鸾", "天喜", "恩光", "天贵", "八座", "孤辰",
            "寡宿", "蜚廉", "破碎", "台辅", "封诰", "天才", "天寿"
    );

    // 神煞列表
    public static final List<String> beneficStars = Arrays.asList(
            "天厨", "天使", "天伤", "天官", "天福",
            "岁建", "丧门", "晦气", "贯索", "白虎",
            "吊客", "龙德", "大耗", "小耗", "将军",
            "官符", "奏书", "飞廉"
    );

    // 十二长生
    public static final List<String> lifeStages = Arrays.asList(
            "长生", "沐浴", "冠带", "临官", "帝旺", "衰", "病", "死", "墓", "绝", "胎", "养"
    );

    // 空亡与德星
    public static final List<String> emptyStars = Arrays.asList(
            "截空", "旬空", "天德", "月德"
    );

    /**
     * Returns a compact symbol string for each star kind; empty for null.
     */
    public static String symbolFor(LuckModels.StarKind k) {
        // A null kind yields an empty string; LU, QUAN, KE and JI get their own glyphs, and any
        // other kind falls through to the plain circle.
        if (k == null) return "";
        switch (k) {
            case LU: return "◉";
            case QUAN: return "◎";
            case KE: return "☉";
            case JI: return "⊗";
            default: return "○";
        }
    }
}
