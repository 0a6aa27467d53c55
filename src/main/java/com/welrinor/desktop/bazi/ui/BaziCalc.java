/*
 * Static conversions and widget helpers for the chart screen. Lookup tables indexed by stem (0–9),
 * branch (0–11) and element (0 wood to 4 water) drive the ten-god, colour, hidden-stem, nayin,
 * void and life-stage results. Stem or branch text is resolved by linear search, and unknown text
 * gives an empty string or array (null from elementOf). The sixty-cycle helpers share one
 * numbering in which position n carries stem n % 10 and branch n % 12, so year and shifted pillars
 * are read from a single index. applyUnknownTime edits a result JSON in place.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 八字排盘界面用的纯展示换算与小部件工厂：十神、五行配色、藏干、旬空、纳音、
 * 十二长生、年 / 月干支推算，以及结果卡片、表格标签等。
 */
public final class BaziCalc {

    private BaziCalc() {}

    // ═══════════════════════════════════════════════════
    // 布局常量
    // ═══════════════════════════════════════════════════
    public static final double PANEL_WIDTH  = 270.0;
    public static final double ROW_HEIGHT   = 56.0;
    public static final double CELL_WIDTH_SMALL = 54.0;
    public static final double CELL_WIDTH_MEDIUM = 54.0;
    public static final double CELL_WIDTH_LARGE = 54.0;
    public static final double CELL_WIDTH_XLARGE = 64.0;
    public static final double CELL_WIDTH_XXLARGE = 120.0;
    public static final double CELL_WIDTH_HUGE = 140.0;
    public static final double CONTENT_WIDTH = 552.0;

    // ═══════════════════════════════════════════════════
    // 天干 / 地支 / 五行 / 阴阳
    // ═══════════════════════════════════════════════════
    private static final String[] STEMS = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
    /** 每个天干对应的五行索引（木=0 火=1 土=2 金=3 水=4）。 */
    private static final int[] STEM_ELEMENT_INDEX = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 };
    /** 天干阴阳：阳干 0，阴干 1。 */
    private static final int[] STEM_POLARITY     = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };

    private static final String[] BRANCHES = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
    /**
     * Element index per branch, in the same 0–4 numbering as ELEMENTS; 子 and 亥 are water, and 丑,
     * 辰, 未 and 戌 are earth.
     */
    private static final int[] BRANCH_ELEMENT_INDEX = { 4, 2, 0, 0, 2, 1, 1, 2, 3, 3, 2, 4 };

    /** 五行名，下标与 STEM_ELEMENT_INDEX / BRANCH_ELEMENT_INDEX 对应。 */
    private static final String[] ELEMENTS = { "木", "火", "土", "金", "水" };

    // ═══════════════════════════════════════════════════
    // 藏干：地支 → [主气, 中气?, 余气?]
    // ═══════════════════════════════════════════════════
    private static final String[][] HIDDEN_STEMS = {
            {"癸"},          // 子
            {"己","辛","癸"},// 丑
            {"甲","丙","戊"},// 寅
            {"乙"},          // 卯
            {"戊","乙","癸"},// 辰
            {"丙","戊","庚"},// 巳
            {"丁","己"},      // 午
            {"己","丁","乙"},// 未
            {"庚","壬","戊"},// 申
            {"辛"},          // 酉
            {"戊","辛","丁"},// 戌
            {"壬","甲"}      // 亥
    };

    // ═══════════════════════════════════════════════════
    // 纳音（六十甲子）
    // ═══════════════════════════════════════════════════
    private static final String[] NAYIN = {
            "海中金","海中金","炉中火","炉中火","大林木","大林木","路旁土","路旁土","剑锋金","剑锋金",
            "山头火","山头火","涧下水","涧下水","城头土","城头土","白蜡金","白蜡金","杨柳木","杨柳木",
            "泉中水","泉中水","屋上土","屋上土","霹雳火","霹雳火","松柏木","松柏木","长流水","长流水",
            "砂石金","砂石金","山下火","山下火","平地木","平地木","璧上土","璧上土","金箔金","金箔金",
            "覆灯火","覆灯火","天河水","天河水","大驿土","大驿土","钗环金","钗环金","桑柘木","桑柘木",
            "大溪水","大溪水","沙中土","沙中土","天上火","天上火","石榴木","石榴木","大海水","大海水",
    };

    // ═══════════════════════════════════════════════════
    // 十神
    // ═══════════════════════════════════════════════════
    /**
     * 比较 targetStem 相对于 dayStem 的十神名。
     * 规则：五行相生相克 + 阴阳同异 → 正/偏 财官印食。
     */
    public static String tenGod(String dayStem, String targetStem) {
        // Both characters must be stems; branch or empty input makes stemIndex return −1, and the
        // method then returns an empty string.
        int ds = stemIndex(dayStem);
        int ts = stemIndex(targetStem);
        if (ds < 0 || ts < 0) return "";
        int dElem = STEM_ELEMENT_INDEX[ds];
        int tElem = STEM_ELEMENT_INDEX[ts];
        boolean samePolarity = STEM_POLARITY[ds] == STEM_POLARITY[ts];
        // With five elements, every ordered pair sits at a cycle distance of 0 to 4. The checks
        // below cover distance 1 (produces), 4 (produced by), 2 (overcomes) and 3 (overcome by).
        if (dElem == tElem) return samePolarity ? "比肩" : "劫财";
        // 相生相克顺序：木(0) → 火(1) → 土(2) → 金(3) → 水(4) → 木
        if (produces(dElem, tElem))   return samePolarity ? "食神" : "伤官";  // 日主生 → 食伤
        if (produces(tElem, dElem))   return samePolarity ? "偏印" : "正印";  // 对方生日主 → 印
        if (overcomes(dElem, tElem))  return samePolarity ? "偏财" : "正财";  // 日主克 → 财
        if (overcomes(tElem, dElem))  return samePolarity ? "七杀" : "正官";  // 对方克日主 → 官
        return "";
    }

    /**
     * Linear search over the ten stems; it returns −1 for anything else, null included, since
     * equals with a null argument is false.
     */
    private static int stemIndex(String s) {
        for (int i = 0; i < STEMS.length; i++) if (STEMS[i].equals(s)) return i;
        return -1;
    }
    /** 五行相生：木→火→土→金→水→木。 */
    private static boolean produces(int from, int to) {
        return ((from + 1) % 5) == to;
    }
    /** 五行相克：隔一位，如木克土。 */
    private static boolean overcomes(int from, int to) {
        // Control is two steps along the cycle: wood (0) over earth (2), and metal (3) over wood,
        // since (3 + 2) % 5 = 0.
        return ((from + 2) % 5) == to;
    }

    // ═══════════════════════════════════════════════════
    // 五行颜色查找：非五行字用主题默认文字色，否则取 Preferences 中的五行色。
    // ═══════════════════════════════════════════════════
    public static String elementColor(String elementOrStemOrBranch) {
        // Only stem and branch characters resolve to an element here; any other text, an element
        // name such as 木 included, falls through to the theme text colour.
        String el = elementOf(elementOrStemOrBranch);
        if (el == null) return ThemeManager.isDarkTheme() ? "#C9D1D9" : "#24292F";
        Preferences prefs = Preferences.getInstance();
        return prefs.getWuXingColor(el);
    }

    /**
     * 将天干 / 地支解析为五行名（中文字形）；都不是则返回 null。
     */
    public static String elementOf(String stemOrBranch) {
        for (int i = 0; i < STEMS.length; i++) {
            if (STEMS[i].equals(stemOrBranch)) return ELEMENTS[STEM_ELEMENT_INDEX[i]];
        }
        for (int i = 0; i < BRANCHES.length; i++) {
            if (BRANCHES[i].equals(stemOrBranch)) return ELEMENTS[BRANCH_ELEMENT_INDEX[i]];
        }
        return null;
    }

    /** 返回五行 CSS 类名，如 'wx-wood'；非干支返回空串。 */
    public static String elementClass(String stemOrBranch) {
        String el = elementOf(stemOrBranch);
        if (el == null) return "";
        return switch (el) {
            case "木" -> "wx-wood"; case "火" -> "wx-fire"; case "土" -> "wx-earth";
            case "金" -> "wx-metal"; case "水" -> "wx-water"; default -> "";
        };
    }

    /** 五行背景类名，例如 'wx-bg-fire'。 */
    public static String elementBgClass(String stemOrBranch) {
        String cls = elementClass(stemOrBranch);
        // substring(3) drops the wx- prefix from the foreground class, so 丙 gives wx-fire → fire →
        // wx-bg-fire; text with no element gets an empty string.
        return cls.isEmpty() ? "" : "wx-bg-" + cls.substring(3);
    }
    /** 五行浅色背景类名，例如 'wx-bg-fire-soft'。 */
    public static String elementSoftBgClass(String stemOrBranch) {
        String cls = elementClass(stemOrBranch);
        return cls.isEmpty() ? "" : "wx-bg-" + cls.substring(3) + "-soft";
    }

    /**
     * 给 Label 应用五行专属 CSS 类（字号 + 颜色），并挂上干支知识链接。
     */
    public static void styleElementLabel(Label label, String text, int fontSize) {
        String cls = elementClass(text);
        // Both classes are added only for stem or branch text; for other text the label's style
        // classes are left as they were, but the link call below still runs.
        if (!cls.isEmpty()) label.getStyleClass().addAll("wx-gz-" + fontSize, cls);
        KnowledgeLinks.linkStemOrBranch(label, text);
    }
    /** 同 {@link #styleElementLabel} 但加 wx-gz-bold。 */
    public static void styleElementBoldLabel(Label label, String text, int fontSize) {
        String cls = elementClass(text);
        if (!cls.isEmpty()) label.getStyleClass().addAll("wx-gz-" + fontSize, "wx-gz-bold", cls);
        KnowledgeLinks.linkStemOrBranch(label, text);
    }
    /**
     * 同 {@link #styleElementLabel}，但不挂知识链接。
     */
    public static void styleElementOnly(Label label, String text, int fontSize) {
        String cls = elementClass(text);
        if (!cls.isEmpty()) label.getStyleClass().addAll("wx-gz-" + fontSize, cls);
    }
    /** 同 {@link #styleElementOnly} 但加 wx-gz-bold。 */
    public static void styleElementBoldOnly(Label label, String text, int fontSize) {
        String cls = elementClass(text);
        if (!cls.isEmpty()) label.getStyleClass().addAll("wx-gz-" + fontSize, "wx-gz-bold", cls);
    }

    /** 取十神本字短符用以表格展示：'食神' → '食'，'正官' → '官'。 */
    public static String shortTenGod(String tenGod) {
        // Matching uses contains, so text that holds a full ten-god name plus extra characters
        // still shortens. 偏财 becomes 才 and 偏印 becomes 枭, not their first characters.
        if (tenGod == null || tenGod.isEmpty()) return "";
        if (tenGod.contains("正官")) return "官";
        if (tenGod.contains("七杀")) return "杀";
        if (tenGod.contains("正财")) return "财";
        if (tenGod.contains("偏财")) return "才";
        if (tenGod.contains("正印")) return "印";
        if (tenGod.contains("偏印")) return "枭";
        if (tenGod.contains("比肩")) return "比";
        if (tenGod.contains("劫财")) return "劫";
        if (tenGod.contains("食神")) return "食";
        if (tenGod.contains("伤官")) return "伤";
        return tenGod;
    }

    /** 12 个长生状态的简写：'长生' → '生'，'沐浴' → '沐' 等。 */
    public static String shortLifeStage(String stage) {
        // Two-character stages are tested before the single-character ones, and none of them
        // contains a later single character, so each stage reaches its own case; 临官 becomes 禄.
        if (stage == null || stage.isEmpty()) return "";
        if (stage.contains("长生")) return "生";
        if (stage.contains("沐浴")) return "沐";
        if (stage.contains("冠带")) return "冠";
        if (stage.contains("临官")) return "禄";
        if (stage.contains("帝旺")) return "旺";
        if (stage.contains("衰"))   return "衰";
        if (stage.contains("病"))   return "病";
        if (stage.contains("死"))   return "死";
        if (stage.contains("墓"))   return "墓";
        if (stage.contains("绝"))   return "绝";
        if (stage.contains("胎"))   return "胎";
        if (stage.contains("养"))   return "养";
        return stage;
    }

    // ═══════════════════════════════════════════════════
    // 地支藏干 / 旬空 / 纳音 / 甲子位置 查表法（纯展示）
    // ═══════════════════════════════════════════════════

    /** 返回地支的藏干列表（主气在前）。 */
    public static String[] hiddenStems(String branch) {
        // An unknown branch gives a fresh empty array, so callers can loop without a null check.
        int idx = branchIndex(branch);
        if (idx < 0) return new String[0];
        // Returns the table's own row, not a copy; callers must not write into it, or every later
        // lookup sees the change.
        return HIDDEN_STEMS[idx];
    }

    /** 按甲子序号获取纳音字符串。sixtyStemBranch = (stemIdx*6 - branchIdx*5) mod 60。 */
    public static String nayin(String stem, String branch) {
        // The pair must be a real cycle pair, with stem and branch indices of equal parity, for
        // sixtyIndex to land on its position; e.g. 丙午 (2, 6) gives 12 − 30 = −18, wrapped to 42.
        int s = stemIndex(stem);
        int b = branchIndex(branch);
        if (s < 0 || b < 0) return "";
        // NAYIN holds one name per cycle position, each repeated for two adjacent positions, so 甲子
        // (0) and 乙丑 (1) share the first entry.
        int sixty = sixtyIndex(s, b);
        return NAYIN[sixty];
    }

    /** 旬空：干支所在旬中没有配上天干的两个地支。 */
    public static String voidBranches(String stem, String branch) {
        int s = stemIndex(stem);
        int b = branchIndex(branch);
        if (s < 0 || b < 0) return "";
        int sixty = sixtyIndex(s, b);
        int xunShou = sixty / 10 * 10;                  // 所在旬首序号 0/10/20/30/40/50
        int xunShouBranch = xunShou % 12;               // 旬首地支
        // A decade's ten stems cover its start branch and the nine after it, which leaves the next
        // two out. For 丙午 (42) the decade starts at 40, branch 4 (辰), and the voids are 2 and 3,
        // giving 寅卯.
        int v1 = (xunShouBranch + 10) % 12;
        int v2 = (xunShouBranch + 11) % 12;
        return BRANCHES[v1] + BRANCHES[v2];
    }

    /** 给一年 / 月 / 日 / 时的干支求甲子序号 0..59（用于纳音、旬空）。 */
    public static int sixtyIndex(int stem, int branch) {
        // 公式：(6 * stem - 5 * branch) mod 60
        return ((6 * stem - 5 * branch) % 60 + 60) % 60;
    }

    private static int branchIndex(String s) {
        for (int i = 0; i < BRANCHES.length; i++) if (BRANCHES[i].equals(s)) return i;
        return -1;
    }

    // ═══════════════════════════════════════════════════
    // 公共：结果卡、行风格 helper
    // ═══════════════════════════════════════════════════
    public static VBox resultCard(String title) {
        VBox card = new VBox(8);
        card.getStyleClass().add("result-card");
        Label t = new Label(title);
        t.getStyleClass().add("result-card-title");
        card.getChildren().add(t);
        return card;
    }

    /**
     * The value label takes all spare row width and wraps, so a long value breaks into lines
     * beside the label; a null or empty value is shown as a dash.
     */
    public static HBox resultRow(String label, String value) {
        HBox row = new HBox();
        row.setAlignment(Pos.TOP_LEFT);
        Label l = new Label(label + "：");
        l.getStyleClass().add("result-row-label");
        Label v = new Label(value != null && !value.isEmpty() ? value : "—");
        v.getStyleClass().add("result-row-value");
        v.setWrapText(true);
        HBox.setHgrow(v, Priority.ALWAYS);
        row.getChildren().addAll(l, v);
        return row;
    }

    public static Label minorLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("result-minor");
        return l;
    }

    public static Label headerLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("result-th");
        return l;
    }

    public static Label cellLabel(String text) {
        Label l = new Label(text == null ? "" : text);
        l.getStyleClass().add("result-td");
        l.setWrapText(true);
        return l;
    }

    public static Label placeholderLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("result-placeholder");
        // The unbounded max width lets the label stretch across its container, so the centred
        // alignment places the text in the middle.
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        return l;
    }

    public static String concatJsonFields(JsonNode node, String first, String second) {
        // The text of the two fields is joined in the given order, with no separator.
        return JsonUtils.getText(node, first) + JsonUtils.getText(node, second);
    }

    public static String jsonToText(JsonNode node) {
        if (node == null || node.isNull()) return "";
        if (node.isTextual()) return node.asText();
        // Array items are joined with 、; scalar items use their text, and nested arrays or objects
        // are written out as JSON, e.g. ["甲","乙"] → 甲、乙.
        if (node.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode child : node) {
                if (sb.length() > 0) sb.append("、");
                sb.append(child.isValueNode() ? child.asText() : JsonUtils.toJson(child));
            }
            return sb.toString();
        }
        // Objects become name:value pairs joined with 、, and a nested array or object leaves
        // nothing after the colon, e.g. {"a":1,"b":{}} → a:1、b:.
        if (node.isObject()) {
            StringBuilder sb = new StringBuilder();
            node.fieldNames().forEachRemaining(name -> {
                JsonNode child = node.get(name);
                if (sb.length() > 0) sb.append("、");
                sb.append(name).append(":").append(child.isValueNode() ? child.asText() : "");
            });
            return sb.toString();
        }
        return node.asText("");
    }

    // ═══════════════════════════════════════════════════
    // 长生状态（十二长生）：阳干顺行，阴干逆行
    // ═══════════════════════════════════════════════════
    public static String lifeStage(String dayStem, String branch) {
        int ds = stemIndex(dayStem);
        int b = branchIndex(branch);
        if (ds < 0 || b < 0) return "";
        boolean isYang = STEM_POLARITY[ds] == 0;
        // 各天干长生所在地支的下标（甲..癸）
        int[] globalStartIndices = {
                11, 6, 2, 9, 2, 9,
                5, 0, 8, 3
        };
        String[] sequence = { "长生", "沐浴", "冠带", "临官", "帝旺", "衰", "病", "死", "墓", "绝", "胎", "养" };

        // Start is each stem's 长生 branch. Yang stems count forward from it and yin stems backward:
        // 甲 at 子 gives (0 − 11) wrapped to 1, 沐浴; 乙 at 巳 gives 6 − 5 = 1, also 沐浴.
        int start = globalStartIndices[ds];
        int result;
        if (isYang) {
            result = ((b - start) % 12 + 12) % 12;
        } else {
            result = ((start - b) % 12 + 12) % 12;
        }
        return sequence[result];
    }

    // ═══════════════════════════════════════════════════
    // 60 甲子循环
    // ═══════════════════════════════════════════════════
    /** 公历年份对应的年干支（按年取模）。 */
    public static String[] stemBranchOfYear(int year) {
        // 以 2026 为丙午年 → index 42 是丙午，故下标 (year - 4) mod 60
        int idx = ((year - 4) % 60 + 60) % 60;
        // Only the year number is used, so the pillar turns over with the calendar year; e.g. year
        // 3 gives (−1 % 60 + 60) % 60 = 59, 癸亥.
        return new String[] { STEMS[idx % 10], BRANCHES[idx % 12] };
    }

    /** 指定年份偏移 offset 位后的干支：返回 [stem, branch]。offset 负数向前、正数向后。 */
    public static String[] stemBranchShifted(int year, int offset) {
        // The year position is normalised first, then the offset is added and wrapped again, so
        // negative offsets and offsets past 60 land in 0..59; e.g. 2026 with offset −1 gives 41,
        // 乙巳.
        int idx = ((((year - 4) % 60 + 60) % 60 + offset) % 60 + 60) % 60;
        return new String[] { STEMS[idx % 10], BRANCHES[idx % 12] };
    }

    /**
     * 以给定干支为起点，沿六十甲子前进（forward）或后退 steps 位；
     * 干支无效或阴阳不配时返回 null。
     */
    public static String[] shiftStemBranch(String stem, String branch, boolean forward, int steps) {
        int s = stemIndex(stem);
        int b = branchIndex(branch);
        if (s < 0 || b < 0) return null;
        int sixty = -1;
        // A stem meets its branches only at positions s, s+10, …, s+50, and the loop keeps the one
        // whose branch is b; e.g. 丙午 tries 2, 12, 22 and 32, then stops at 42.
        for (int candidate = s; candidate < 60; candidate += 10) {
            if (candidate % 12 == b) {
                sixty = candidate;
                break;
            }
        }
        // No candidate matches when stem and branch differ in parity, such as 甲丑, so the method
        // returns null.
        if (sixty < 0) return null;
        // Negative steps move the other way, and the result wraps; e.g. 丙午 (42) forward 3 gives
        // 45, 己酉.
        int idx = ((sixty + (forward ? steps : -steps)) % 60 + 60) % 60;
        return new String[] { STEMS[idx % 10], BRANCHES[idx % 12] };
    }

    /**
     * 月干支：传入公历年 + 月序（0..11，0=正月 寅月）。
     * 口诀：甲己之年起丙寅；乙庚起戊寅；丙辛起庚寅；丁壬起壬寅；戊癸起甲寅。
     */
    private static final int[] MONTH_BRANCH_OFFSET = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1};
    public static String[] monthStemBranch(int year, int monthIdx) {
        if (monthIdx < 0 || monthIdx > 11) return new String[]{"", ""};
        String yearStem = stemBranchOfYear(year)[0];
        int yi = stemIndex(yearStem);
        if (yi < 0) return new String[]{"", ""};
        // Encodes the rhyme above as 寅-month stem 2·yi + 2: 甲 (0) starts at 丙 (2), 戊 (4) at 10 %
        // 10 = 0, 甲, and 己 (5) at 12 % 10 = 2 again.
        int stemStart = (yi * 2 + 2) % 10;
        int stemIdx = (stemStart + monthIdx) % 10;
        // Month 0 is 寅 (2), and the table walks forward to 丑 (1) at month 11. For 2026 (丙), month
        // 4 gives stem (6 + 4) % 10 = 0 and branch 6, so 甲午.
        int branchIdx = MONTH_BRANCH_OFFSET[monthIdx];
        return new String[]{ STEMS[stemIdx], BRANCHES[branchIdx] };
    }

    // ═══════════════════════════════════════════════════
    // 时辰 / 分钟未知
    // ═══════════════════════════════════════════════════
    /**
     * 时辰或分钟未知时在结果 JSON 上打标记；时辰未知还会清空时柱及依赖时辰的字段，
     * 并去掉农历时间串末尾的时辰部分。
     */
    public static void applyUnknownTime(ObjectNode result, boolean hourUnknown, boolean minuteUnknown) {
        if (result == null || !(hourUnknown || minuteUnknown)) return;
        result.put("clientHourUnknown", hourUnknown);
        // An unknown hour also counts as an unknown minute, so this flag is true whenever either
        // input is.
        result.put("clientMinuteUnknown", hourUnknown || minuteUnknown);
        // The rest runs only when the hour is unknown; a gap in the minute alone leaves the chart
        // data as it was.
        if (!hourUnknown) return;
        if (result.get("eightChar") instanceof ObjectNode eightChar) {
            eightChar.put("hourStem", "");
            eightChar.put("hourBranch", "");
            eightChar.put("hourUnknown", true);
        }
        // hourGods is replaced by an empty array only when the key already exists, while the
        // fields below are set whether or not they were present.
        if (result.has("hourGods")) {
            result.putArray("hourGods");
        }
        result.putNull("hourNineStar");
        result.putNull("hourMinorRen");
        result.put("trueSolarTime", "");
        result.put("originalSolarTime", "");
        JsonNode lunarTime = result.get("lunarTimeString");
        if (lunarTime != null && lunarTime.isTextual()) {
            String text = lunarTime.asText("");
            // Cuts everything from the last space on, removing the final space-separated part;
            // text with no space is left as is.
            int lastSpace = text.lastIndexOf(' ');
            if (lastSpace >= 0) {
                result.put("lunarTimeString", text.substring(0, lastSpace));
            }
        }
    }
}
