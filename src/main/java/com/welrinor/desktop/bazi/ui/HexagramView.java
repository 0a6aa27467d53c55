/*
 * Builds a scrollable JavaFX panel of hexagram cards from a chart JSON object and arrays of year
 * and month fortunes. It shows a birth card, the 先天 and 后天 cards with six lines and per-line age
 * ranges, optional 值年 and 值月 cards, and horizontal strips of year and month cells. The constructor
 * turns the current 虚岁 into a 先天 or 后天 line and narrows the year strip to that line's age span.
 * Clicks on lines, cells and cards then change a shared set of selection and filter fields
 * (selectedSide, selectedYao, selectedYear, showAllYears and the range fields) and redraw from
 * them through rebuildContent or a single-row refresh. Months for a clicked year are fetched
 * through DesktopApiGateway on a background task, cached per year, and shown on the FX thread only
 * while they still match the latest requested year. Clicking a hexagram name opens a modal detail
 * dialog with text, explanations and an image.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welrinor.desktop.aiprompt.HexagramDialog;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.GuaExplanations;
import com.welrinor.desktop.api2.ZhouyiText;
import com.welrinor.desktop.util.AppIcons;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;

/**
 * JavaFX: 六卦展示
 * 出生卡 + 先天卦 + 后天卦 + 流年卦 + 流月卦
 * 接收 lifeGua/liuNian/liuYue 三层数据
 */
public class HexagramView extends VBox {
    /**
     * Used only to log failures of the two background fortune requests.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HexagramView.class);

    // ===== 颜色 =====
    static final Color GREY_LIGHT = Color.web("#9E9E9E");
    /**
     * These colors, with GREY_LIGHT above, are passed to makeLabel, where styleClassFor turns
     * GREY_LIGHT, GREY, TEXT_DARK and THEME_BLUE into CSS classes so the theme decides the final
     * color; RED_ALERT has no class and is applied as a direct text fill.
     */
    static final Color GREY = Color.web("#757575");
    static final Color TEXT_DARK = Color.web("#212121");
    static final Color THEME_BLUE = Color.web("#1B2A6B");
    static final Color RED_ALERT = Color.web("#D32F2F");

    // ===== 位置解析 =====

    /** 爻位中文名 → 爻位置(1-6)；无法识别返回 0 */
    static int parseYaoSide(String text) {
        // Positions are counted from the bottom, so "初爻" is 1 and "上爻" is 6. Callers treat 0 as
        // "no 元堂": buildSideGuaCard then adds no 元堂 label and passes -1 on to the detail dialog.
        if (text == null) return 0;
        switch (text.trim()) {
            case "初爻": return 1;
            case "二爻": return 2;
            case "三爻": return 3;
            case "四爻": return 4;
            case "五爻": return 5;
            case "上爻": return 6;
            default: return 0;
        }
    }

    /** 从字符串中提取首个 "数字-数字" 形式的区间 */
    static String extractRange(String s) {
        if (s == null) return "";
        // The pattern is compiled on each call and only the first hyphenated pair of digit runs is
        // returned, so "初爻: 10-18岁" yields "10-18"; a string without such a pair yields "".
        Matcher m = Pattern.compile("(\\d+-\\d+)").matcher(s);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Reads the digits before the first hyphen. An empty string, no hyphen, a leading hyphen or
     * unparsable digits all give 0, which callers read as "no range"; for "10-18" the result is
     * 10.
     */
    static int rangeStart(String range) {
        if (range == null || range.isEmpty()) return 0;
        int dash = range.indexOf('-');
        if (dash <= 0) return 0;
        try { return Integer.parseInt(range.substring(0, dash)); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Mirror of rangeStart for the part after the hyphen: "10-18" gives 18, while "10-" fails to
     * parse and gives 0, which applyCurrentRange and the line click handler replace with start +
     * 8.
     */
    static int rangeEnd(String range) {
        if (range == null || range.isEmpty()) return 0;
        int dash = range.indexOf('-');
        if (dash <= 0) return 0;
        try { return Integer.parseInt(range.substring(dash + 1)); } catch (NumberFormatException e) { return 0; }
    }

    /** 从字符串中提取 [起, 止] 岁数 */
    private static int[] parseRange(String s) {
        // Always returns a two-element array, {0, 0} when nothing matches, so callers can test
        // element 0 against 0 without a null check.
        String range = extractRange(s);
        return new int[] { rangeStart(range), rangeEnd(range) };
    }

    // ===== 本地状态 =====
    private final JsonNode chartData;
    /**
     * Object that every 命卦 lookup reads from: the "lifeGuaResult" child when chartData has one,
     * otherwise chartData itself.
     */
    private final JsonNode lifeGua;
    /**
     * Null when the constructor was given something other than a DesktopApiGateway; loadMonthsFor
     * and reloadYearFortunes then return without requesting anything.
     */
    private final DesktopApiGateway apiClient;

    /**
     * Rebuilt as a fresh list by applyCurrentRange, filterVisibleYears and reloadYearFortunes;
     * buildYearSection and scrollToCurrent read it to lay out and scroll the year strip.
     */
    private List<JsonNode> yearFortunes;             // 当前显示的年（过滤后）
    /**
     * Set from liuYue at construction and later replaced by one year's months, taken from the
     * cache or from a finished background load.
     */
    private List<JsonNode> monthFortunes;            // 当前显示的月
    /**
     * Source that every year filter copies from, so narrowing the strip never drops years for
     * good.
     */
    private final List<JsonNode> allYearFortunes;       // 完整流年（用于切换"显示全部"）
    /**
     * findCurrentMonthNode prefers this construction-time list over monthFortunes, so the 值月 card
     * keeps the initial months even after another year's months are loaded.
     */
    private List<JsonNode> allMonthFortunes;             // 完整流月

    /**
     * True shows every year; false limits the strip to rangeStartYear..rangeEndYear.
     * filterVisibleYears sets it back to true when no range has been set.
     */
    private boolean showAllYears = true;
    /**
     * Years of the active age range, from year = baseYear + age - 1. 0 means no range has been
     * set, which also disables the 年龄段 toggle.
     */
    private int rangeStartYear = 0;
    private int rangeEndYear = 0;
    /**
     * The same range as 虚岁 ages, kept for the toggle label "start-end岁".
     */
    private int rangeStartAge = 0;
    private int rangeEndAge = 0;

    // 选中高亮
    private int selectedYao = -1;      // 选中的爻行序号（0-5）
    /**
     * Which card the highlighted line belongs to, "" for none. Together with selectedYao, which
     * counts rows from the top (0 = the top row), it decides which single line is drawn as
     * selected.
     */
    private String selectedSide = "";  // "先天" / "后天"
    /**
     * Highlighted year cell, 0 for none; choosing a year also moves the line highlight to the line
     * whose age range covers that year's age.
     */
    private int selectedYear = 0;      // 选中的流年
    /**
     * Text for the range toggle button; it stays "" until a range is applied, and the button reads
     * "年龄段" in that case.
     */
    private String ageRangeLabel = "";

    /**
     * Birth data is both shown on the birth card and passed to the liuNian and liuYue API calls; a
     * birthYear of 0 stops all API loading.
     */
    private final int birthYear, birthMonth, birthDay, birthHour, birthMinute;
    private final String gender;
    private final List<String> pillars;
    /**
     * Month number from the chart's "currentSolarMonth", 0 when absent; currentMonthIndex falls
     * back to ChineseAlmanac in that case.
     */
    private final int currentMonth;
    private final String currentMonthName;
    /**
     * Current 虚岁, computed once; it locates the default line and restores the line highlight when
     * a year is deselected or the current year is chosen through the 值月 card.
     */
    private final int startAge;
    /**
     * Cycle year matched to the birth data and pillars. Every age-to-year conversion uses year =
     * baseYear + age - 1, and a value of 0 or less turns range filtering off.
     */
    private final int baseYear;      // 起运年份基准
    /**
     * "先天" when the current age falls in yunXianDistribution or in no range at all, "后天" when it
     * falls in houTianYunXianDistribution.
     */
    private final String sideLabel;  // "先天" / "后天"
    /**
     * Index in the matching distribution array, counted from the bottom line; applyCurrentRange
     * reads this same entry to compute the default range.
     */
    private final int sideIndex;    // 所在运限分布的序号（-1 表示未找到）

    /**
     * Fixed width of the left info column in the 先天/后天 and 值年/值月 cards; min, pref and max are all
     * set to it, so the canvas column takes all remaining width.
     */
    private static final double INFO_COLUMN_WIDTH = 96;
    /**
     * Upper bound for the content column; the width listener in initLayout never sets the
     * preferred width above it.
     */
    private static final double MAX_CONTENT_WIDTH = 1180;

    // 容器节点
    private final VBox contentBox = new VBox(12);
    /**
     * Persistent holders for the year and month sections: rebuildContent re-adds them after
     * clearing contentBox, and refreshYearRow and refreshMonthRow replace only their children, so
     * a filter or month change does not rebuild the hexagram cards.
     */
    private final VBox yearBox = new VBox();
    private final VBox monthBox = new VBox();

    /**
     * Fields must be set in this order: the fortune lists and lifeGua first, then baseYear and
     * startAge, then locateYunXian, because applyCurrentRange reads sideLabel, sideIndex and
     * baseYear and filters allYearFortunes.
     */
    public HexagramView(JsonNode chartData, Object client,
                         JsonNode liuNian, JsonNode liuYue,
                         boolean isForward, boolean isYangMale,
                         int birthYear, int birthMonth, int birthDay, int birthHour, int birthMinute,
                         String gender, List<String> pillars) {
        this.chartData = chartData;
        // Without "lifeGuaResult" the chart object itself is treated as the 命卦 data.
        this.lifeGua = chartData != null && chartData.has("lifeGuaResult")
                ? chartData.get("lifeGuaResult") : chartData;
        this.apiClient = client instanceof DesktopApiGateway ? (DesktopApiGateway) client : null;

        // 完整流年/流月数据，当前显示列表初始为全部
        this.allYearFortunes = toNodeList(liuNian);
        this.allMonthFortunes = toNodeList(liuYue);
        this.yearFortunes = new ArrayList<>(allYearFortunes);
        this.monthFortunes = new ArrayList<>(allMonthFortunes);

        // A list of fewer than four pillars is stored as null, which sends the birth card to
        // buildPillarsText and passes null to the API calls; baseYear below still receives the
        // original argument.
        this.pillars = pillars != null && pillars.size() >= 4 ? pillars : null;
        this.currentMonth = lifeGua.has("currentSolarMonth")
                ? lifeGua.get("currentSolarMonth").asInt(0) : 0;
        this.currentMonthName = lifeGua.has("currentSolarMonthName")
                ? lifeGua.get("currentSolarMonthName").asText() : "";

        // 公历生日（用于显示）
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.birthHour = birthHour;
        this.birthMinute = birthMinute;
        this.gender = gender;
        // 命定基准年
        this.baseYear = ChineseAlmanac.getCycleYearMatching(birthYear, birthMonth, birthDay, pillars);
        // 当前虚岁 = 当前年 - 基准年 + 1
        this.startAge = (ChineseAlmanac.getCurrentCycleYear() - baseYear) + 1;
        // Returns {side, index}; an index of -1 means the age lies in no listed range, so no line
        // is preselected and every year stays visible.
        int[] locatedSide = locateYunXian(startAge);
        this.sideLabel = locatedSide[0] == 0 ? "先天" : "后天";
        this.sideIndex = locatedSide[1];

        // 默认选中当前岁数所在的卦行
        if (sideIndex >= 0) {
            // Distribution index 0 is the bottom line, while selectedYao counts rows from the top,
            // hence 5 - index: index 0 (初爻) becomes row 5, the last row drawn.
            selectedYao = 5 - sideIndex;
            selectedSide = sideLabel;
            // 默认只显示该卦行对应的年份
            showAllYears = false;
            // Narrows yearFortunes to the years of that line's age span and fills the range fields
            // that the toggle relies on.
            applyCurrentRange();
        }

        setSpacing(0);
        setPadding(Insets.EMPTY);
        getStyleClass().add("gua-root");
        setFillWidth(true);
        // initLayout places contentBox inside the padded wrapper once; rebuildContent then fills
        // it, and it is called again after each selection change.
        initLayout();
        rebuildContent();
    }

    /**
     * Copies array elements in order; null or non-array input, such as an absent liuNian, gives an
     * empty list rather than null, so lists built from it are never null.
     */
    private List<JsonNode> toNodeList(JsonNode node) {
        List<JsonNode> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (int i = 0; i < node.size(); i++) list.add(node.get(i));
        }
        return list;
    }

    /**
     * Each element is read with asInt, so non-numeric entries become 0; the resulting bits are
     * indexed from the bottom line.
     */
    private static List<Integer> toYaoList(JsonNode node) {
        List<Integer> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode n : node) list.add(n.asInt());
        }
        return list;
    }

    // ===== 选择行为 =====

    /** 根据岁数定位先天/后天的哪一爻, 返回 [side(0先天/1后天), yaoIdx(0-5)] */
    private int[] locateYunXian(int age) {
        // 先天 ranges are checked first, so an age listed in both distributions resolves to 先天. Only
        // the first six entries of each array count, and an entry without a start age is skipped.
        // Example: entry "10-18" and age 12 return {0, index of that entry}.
        JsonNode xian = lifeGua.get("yunXianDistribution");
        if (xian != null && xian.isArray()) {
            for (int i = 0; i < xian.size() && i < 6; i++) {
                int[] rng = parseRange(xian.get(i).asText());
                if (rng[0] > 0 && age >= rng[0] && age <= rng[1]) return new int[]{0, i};
            }
        }
        JsonNode hou = lifeGua.get("houTianYunXianDistribution");
        if (hou != null && hou.isArray()) {
            for (int i = 0; i < hou.size() && i < 6; i++) {
                int[] rng = parseRange(hou.get(i).asText());
                if (rng[0] > 0 && age >= rng[0] && age <= rng[1]) return new int[]{1, i};
            }
        }
        return new int[]{0, -1};
    }

    /** 选中某岁 → 高亮对应爻 */
    private void selectAge(int age) {
        // Only moves the line highlight and does not redraw, so callers rebuild afterwards; an age
        // in no range leaves the previous highlight as it was.
        if (age <= 0) return;
        int[] located = locateYunXian(age);
        if (located[1] >= 0) {
            selectedSide = located[0] == 0 ? "先天" : "后天";
            selectedYao = 5 - located[1];
        }
    }

    /** 选中某流年 → 切到全部流年、定位卦行、加载该年流月 */
    private void selectYear(int year) {
        // Forcing showAllYears before filtering keeps the chosen year from being hidden by the age
        // filter, and setting selectedYear lets scrollToCurrent center it. Months load after the
        // rebuild, so the month section then shows cached data or this year's load result.
        if (year <= 0) return;
        showAllYears = true;
        filterVisibleYears();
        selectedYear = year;
        selectAge(ageForYear(year));
        rebuildContent();
        loadMonthsFor(year, 1);
    }

    /** 查流年 node 获取 age */
    private int ageForYear(int year) {
        // Linear search over the full list; a year with no node falls back to startAge, so the
        // current line stays highlighted.
        for (JsonNode f : allYearFortunes) {
            if (JsonUtils.getInt(f, "year", 0) == year) return JsonUtils.getInt(f, "age", 0);
        }
        return startAge;
    }

    /** 选中流月 → 切到当前年并记录待滚动的月份 */
    private void selectMonth(int month) {
        if (month <= 0) return;
        // Months in the 值月 card belong to the current cycle year: if another year is selected, the
        // view first switches to all years with the current year selected, then loads its months,
        // and pendingMonth lets buildMonthSection scroll to the clicked month once it is shown.
        int cy = ChineseAlmanac.getCurrentCycleYear();
        pendingMonth = month;
        if (selectedYear != cy) {
            showAllYears = true; filterVisibleYears(); selectedYear = cy; selectAge(startAge); rebuildContent();
        }
        loadMonthsFor(cy, 1);
    }

    // ===== 范围过滤（起运岁数 → 年份转换）=====
    // 年份 = baseYear + 岁数 - 1（虚岁推算）
    private void applyCurrentRange() {
        // The active side picks which distribution holds the default range. Example: entry "19-27"
        // with baseYear 1990 gives years 2008 to 2016 and the label "19-27岁"; an unreadable end
        // uses start + 8. Any early return leaves the range fields at 0 and yearFortunes as the
        // full copy.
        String startKey = sideLabel.equals("先天")
                ? "yunXianDistribution" : "houTianYunXianDistribution";
        JsonNode startNode = lifeGua.get(startKey);
        if (startNode == null || !startNode.isArray() || sideIndex < 0 || sideIndex >= startNode.size()) return;
        int[] r = parseRange(startNode.get(sideIndex).asText());
        int s = r[0]; int e = r[1] > 0 ? r[1] : s + 8;
        if (s <= 0) return;

        if (baseYear <= 0) return;
        rangeStartYear = baseYear + s - 1;
        rangeEndYear = baseYear + e - 1;
        rangeStartAge = s; rangeEndAge = e;
        yearFortunes = new ArrayList<>();
        for (JsonNode f : allYearFortunes) {
            int y = JsonUtils.getInt(f, "year", 0);
            if (y >= rangeStartYear && y <= rangeEndYear) yearFortunes.add(f);
        }
        if (rangeStartAge > 0) ageRangeLabel = rangeStartAge + "-" + rangeEndAge + "岁";
    }

    /**
     * Repeats the range test from applyCurrentRange over the full list. With no range set it falls
     * back to every year and also sets showAllYears to true, so the toggle shows 全部 rather than
     * the disabled 年龄段 button.
     */
    private void filterVisibleYears() {
        // 显示全部
        if (showAllYears) { yearFortunes = new ArrayList<>(allYearFortunes); return; }
        // 无范围时按全量
        if (rangeStartYear <= 0) { showAllYears = true; yearFortunes = new ArrayList<>(allYearFortunes); return; }
        yearFortunes = new ArrayList<>();
        for (JsonNode f : allYearFortunes) {
            int y = JsonUtils.getInt(f, "year", 0);
            if (y >= rangeStartYear && y <= rangeEndYear) yearFortunes.add(f);
        }
        if (rangeStartAge > 0) ageRangeLabel = rangeStartAge + "-" + rangeEndAge + "岁";
    }

    // ===== UI 构建 =====

    private void initLayout() {
        // A min width of 0 lets the column shrink below its content in a narrow window.
        contentBox.setMaxWidth(MAX_CONTENT_WIDTH);
        contentBox.setMinWidth(0);

        StackPane wrapper = new StackPane(contentBox);
        wrapper.setAlignment(Pos.TOP_CENTER);
        wrapper.setPadding(new Insets(0, 24, 0, 24));
        VBox.setVgrow(wrapper, Priority.ALWAYS);

        getChildren().add(wrapper);

        // 48 is the wrapper's 24px left plus 24px right padding. Example: a width of 1000 gives a
        // preferred content width of 952, while 1400 gives 1352, capped to 1180.
        widthProperty().addListener((o, ov, nv) -> {
            if (nv.doubleValue() > 0) {
                double avail = nv.doubleValue() - 48;
                contentBox.setPrefWidth(Math.min(avail, MAX_CONTENT_WIDTH));
            }
        });
    }

    private void rebuildContent() {
        // Rebuilds every card from the current selection state. The 先天 and 后天 cards share one HBox
        // with equal grow priority, so they split the free width; the 值年/值月 row is left out when
        // neither node exists.
        contentBox.getChildren().clear();

        // 1. 出生卡
        contentBox.getChildren().add(buildBirthCard());

        // 2. 先天卦 + 后天卦（HBox 两卡并排）
        HBox sideRow = new HBox(12);
        Node xianTianCard = buildSideCard("先天卦", true);
        Node houTianCard = buildSideCard("后天卦", false);
        HBox.setHgrow(xianTianCard, Priority.ALWAYS);
        HBox.setHgrow(houTianCard, Priority.ALWAYS);
        sideRow.getChildren().addAll(xianTianCard, houTianCard);
        contentBox.getChildren().add(sideRow);

        // 3. 值年/值月卡
        Node yearMonthCard = buildYearMonthRow();
        if (yearMonthCard != null) contentBox.getChildren().add(yearMonthCard);

        // 4. 流年/流月滚动区域（yearBox/monthBox 各自重建）
        contentBox.getChildren().addAll(yearBox, monthBox);
        refreshYearRow();
        refreshMonthRow();
    }

    /** 仅重建流年区域 */
    private void refreshYearRow() {
        // setAll replaces the single child with a newly built section, so the toggle buttons and
        // scroll pane are new objects each time and the scroll position is computed again by
        // scrollToCurrent.
        yearBox.getChildren().setAll(buildYearSection());
    }

    /** 仅重建流月区域 */
    private void refreshMonthRow() {
        monthBox.getChildren().setAll(buildMonthSection());
    }

    // ===== 出生卡 =====

    private Node buildBirthCard() {
        // Pillars are joined with spaces only when exactly four are held; otherwise the text is
        // assembled from the chart's eightChar fields. 天数 and 地数 are shown in bold in the second
        // grid row.
        String birthStr = String.format("%d-%02d-%02d %02d:%02d",
                birthYear, birthMonth, birthDay, birthHour, birthMinute);
        String pillarsStr = pillars != null && pillars.size() == 4
                ? String.join(" ", pillars) : buildPillarsText();
        String tianShu = JsonUtils.getText(lifeGua, "originalTianShu", "");
        String diShu = JsonUtils.getText(lifeGua, "originalDiShu", "");

        VBox vbox = newCard();
        vbox.setPadding(new Insets(16));

        // 两列两行网格
        GridPane grid = new GridPane();
        grid.setVgap(4);
        // Two 50% columns keep the birth and pillar values aligned with 天数 and 地数 below them.
        for (int i = 0; i < 2; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(50);
            cc.setHgrow(Priority.ALWAYS);
            cc.setFillWidth(true);
            grid.getColumnConstraints().add(cc);
        }

        Node leftTop = buildLabelRow("出生", birthStr, false);
        Node rightTop = buildLabelRow("四柱", pillarsStr, false);
        grid.add(leftTop, 0, 0);
        grid.add(rightTop, 1, 0);

        Node leftBot = buildLabelRow("天数", tianShu, true);
        Node rightBot = buildLabelRow("地数", diShu, true);
        grid.add(leftBot, 0, 1);
        grid.add(rightBot, 1, 1);

        vbox.getChildren().add(grid);
        return vbox;
    }

    private String buildPillarsText() {
        // Each pillar is stem plus branch, with "" for an absent field, separated by spaces; a
        // chart without "eightChar" yields "".
        JsonNode ec = chartData.get("eightChar");
        if (ec == null) return "";
        return JsonUtils.getText(ec, "yearStem", "") + JsonUtils.getText(ec, "yearBranch", "") + " "
                + JsonUtils.getText(ec, "monthStem", "") + JsonUtils.getText(ec, "monthBranch", "") + " "
                + JsonUtils.getText(ec, "dayStem", "") + JsonUtils.getText(ec, "dayBranch", "") + " "
                + JsonUtils.getText(ec, "hourStem", "") + JsonUtils.getText(ec, "hourBranch", "");
    }

    /**
     * Combines both 元堂 positions into one string, using whichever are present, and returns "" when
     * neither is.
     */
    private String buildYuanTangText() {
        String xian = JsonUtils.getText(lifeGua, "yuanTangPosition", "");
        String hou = JsonUtils.getText(lifeGua, "houTianYuanTangPosition", "");
        if (!xian.isEmpty() && !hou.isEmpty()) return "先天" + xian + "/后天" + hou;
        if (!xian.isEmpty()) return "先天" + xian;
        if (!hou.isEmpty()) return "后天" + hou;
        return "";
    }

    // ===== 先天/后天卡 =====

    private Node buildSideCard(String title, boolean isXianTian) {
        // Field names are built from the prefix, such as "xianTianGua" and "xianTianGuaName"; when
        // the name is absent ChineseAlmanac derives it from the code, and when that is also empty
        // the raw code becomes the card title.
        String prefix = isXianTian ? "xianTian" : "houTian";
        String guaBin = JsonUtils.getText(lifeGua, prefix + "Gua", "");
        String guaName = JsonUtils.getText(lifeGua, prefix + "GuaName", "");
        if (guaName.isEmpty()) guaName = ChineseAlmanac.getHexagramName(guaBin);
        String yuanTangRaw = isXianTian
                ? JsonUtils.getText(lifeGua, "yuanTangPosition", "")
                : JsonUtils.getText(lifeGua, "houTianYuanTangPosition", "");
        int yuanTang = parseYaoSide(yuanTangRaw);
        String ageRange = JsonUtils.getText(lifeGua, prefix + "AgeRange", "");
        String note = isXianTian ? "阳年运限顺行" : "阴年运限逆行";

        // 运限岁数分布
        String key = isXianTian ? "yunXianDistribution" : "houTianYunXianDistribution";
        List<String> ages = new ArrayList<>();
        JsonNode arr = lifeGua.get(key);
        // Splits on the ASCII ":" only: "label:range" becomes "label     range" for the canvas
        // side text, and entries without that colon pass through unchanged; extractRange in the
        // click handler can still find a range in either form.
        if (arr != null && arr.isArray()) {
            for (JsonNode n : arr) {
                String s = n.asText();
                String[] parts = s.split(":");
                if (parts.length >= 2) ages.add(parts[0].trim() + "     " + parts[1].trim());
                else ages.add(s);
            }
        }

        return buildSideGuaCard(
                guaName.isEmpty() ? guaBin : guaName,
                title, yuanTang, HexagramCanvas.trigramsToBits(guaBin),
                ages, ageRange, note, isXianTian, guaBin);
    }

    /** 支持选中高亮 + 点击爻行过滤流年 */
    private Node buildSideGuaCard(String guaName, String title, int yuanTang,
                                   List<Integer> bits, List<String> lineAgeTexts,
                                   String ageRange, String nextLabel,
                                   boolean isXianTian, String guaBin) {
        // yuanTang arrives 1-based with 0 for none, and is turned into a 0-based index both for
        // the drawn mark (i == yuanTang - 1) and for showDetail.
        StackPane card = new StackPane();
        card.getStyleClass().add("gua-card-xl");
        card.setMinHeight(170);
        card.setPrefHeight(180);
        card.setMaxWidth(Double.MAX_VALUE);

        HBox wrapHBox = new HBox(0);
        wrapHBox.setPadding(Insets.EMPTY);
        HBox.setHgrow(wrapHBox, Priority.ALWAYS);

        // 左侧信息（96px）
        VBox info = new VBox(4);
        info.setPadding(new Insets(8, 10, 8, 10));
        info.setPrefWidth(INFO_COLUMN_WIDTH);
        info.setMaxWidth(INFO_COLUMN_WIDTH);
        info.setMinWidth(INFO_COLUMN_WIDTH);

        Label badge = makeLabel(title, 12, FontWeight.BOLD, null);
        badge.getStyleClass().add(isXianTian ? "gua-badge-xt" : "gua-badge-ht");
        badge.setMaxWidth(Double.NEGATIVE_INFINITY);
        info.getChildren().add(badge);

        Label nameLabel = makeLabel(guaName, 16, FontWeight.BOLD, THEME_BLUE);
        nameLabel.getStyleClass().add("gua-link");
        // Both click handlers capture this copy rather than the bits argument.
        List<Integer> bitsCopy = new ArrayList<>(bits);
        nameLabel.setOnMouseClicked(e -> showDetail(guaName, title, title, bitsCopy, yuanTang - 1));
        info.getChildren().add(nameLabel);

        // parseYaoSide returns 0 for names it doesn't know, so no 元堂 label is added then.
        if (yuanTang > 0) {
            Label yt = makeLabel("元堂 " + ChineseAlmanac.getDayOrdinalName(yuanTang),
                    12, FontWeight.NORMAL, null);
            yt.getStyleClass().add("gua-yuandang");
            info.getChildren().add(yt);
        }
        if (!ageRange.isEmpty()) {
            info.getChildren().add(makeLabel(ageRange, 12, FontWeight.NORMAL, GREY_LIGHT));
        }

        Region divider = new Region();
        divider.setMinWidth(0.5);
        divider.setPrefWidth(0.5);
        divider.getStyleClass().add("gua-divider");

        // 右侧画布：六爻 + 运限岁数文字
        StackPane right = new StackPane();
        HBox.setHgrow(right, Priority.ALWAYS);
        right.setMinWidth(150);
        right.setAlignment(Pos.CENTER_LEFT);
        right.setPadding(new Insets(8, 10, 8, 10));

        HexagramCanvas hCanvas = new HexagramCanvas(340, 180);
        hCanvas.setLayout(0.52, 20);
        // The canvas tracks its holder's size minus the holder's padding (10 + 10 across, 8 + 8
        // down), so it resizes with the card.
        hCanvas.widthProperty().bind(right.widthProperty().subtract(20));
        hCanvas.heightProperty().bind(right.heightProperty().subtract(16));

        // 构建 YaoLines，右侧运限岁数文字
        List<HexagramCanvas.YaoLine> yaoLines = new ArrayList<>(6);
        // Lines are added top first: i runs from 5 to 0 over bits indexed from the bottom, so the
        // row k places from the top has i = 5 - k, which is why selection compares selectedYao
        // with 5 - i.
        for (int i = 5; i >= 0; i--) {
            int bit = i < bits.size() ? bits.get(i) : 0;
            String sideText = (lineAgeTexts != null && i < lineAgeTexts.size()) ? lineAgeTexts.get(i) : null;
            // 选中行：卦侧与爻行都匹配
            boolean sel = selectedSide.equals(isXianTian ? "先天" : "后天") &&
                    selectedYao == (5 - i);
            // Example: selectedSide "后天", selectedYao 0 and a 后天 card mark i = 5, the top line;
            // the 元堂 mark compares i with the 0-based yuanTang - 1.
            yaoLines.add(new HexagramCanvas.YaoLine(bit == 1, i == yuanTang - 1 ? 1 : 0, sel, sideText));
        }
        hCanvas.setYaos(yaoLines, true, false);
        right.getChildren().add(hCanvas);

        // 点击爻行 → 按该爻运限岁数过滤流年
        hCanvas.setOnMouseClicked((MouseEvent me) -> {
            double my = me.getY();
            double h = hCanvas.getHeight();
            if (h <= 0) return;
            // 爻间距 = (h - 2*pad)/5
            double pad = 20.0;
            double spacing = (h - pad * 2) / 5.0;  // 5 个间隔（6 爻）
            // The hit test assumes six evenly spaced rows starting 20px from the top. Example:
            // height 180 gives spacing (180 - 40) / 5 = 28; a click at y = 75 rounds 55 / 28 =
            // 1.96 to row 2, whose expected y is 76, within the 16px tolerance, so lineAgeTexts[3]
            // is used. A click at y = 2 clamps to row 0 but misses by 18px and opens the detail
            // dialog.
            int idx = (int) Math.round((my - pad) / spacing);  // 0=最上一爻
            if (idx < 0) idx = 0; if (idx > 5) idx = 5;
            double expectedY = pad + idx * spacing;
            // 点击需落在该爻行附近
            if (Math.abs(my - expectedY) < spacing * 0.5 + 2 && lineAgeTexts != null && 5 - idx < lineAgeTexts.size()) {
                // 从 lineAgeTexts[5-idx] 提取年龄范围
                String rangeStr = extractRange(lineAgeTexts.get(5 - idx));
                // A row counted from the top maps to lineAgeTexts[5 - idx], because lineAgeTexts and
                // bits are indexed from the bottom line.
                int ageFrom = rangeStart(rangeStr);
                int ageTo = rangeEnd(rangeStr);
                // A matched row without a readable start age, or with baseYear unknown, does
                // nothing at all: no filter and no dialog.
                if (ageFrom > 0 && baseYear > 0) {
                    // 转换虚岁 → 公历年份
                    rangeStartYear = baseYear + ageFrom - 1;
                    // Example: ages 28-36 with baseYear 1990 give years 2017 to 2025; an
                    // unreadable end falls back to start + 8 in both years and ages.
                    rangeEndYear = ageTo > 0 ? baseYear + ageTo - 1 : rangeStartYear + 8;
                    rangeStartAge = ageFrom;
                    rangeEndAge = ageTo > 0 ? ageTo : ageFrom + 8;
                    showAllYears = false;
                    selectedYao = idx;
                    selectedSide = isXianTian ? "先天" : "后天";
                    // Clearing selectedYear drops any year highlight, and rebuildContent redraws
                    // both side cards so the highlight moves to the clicked line on this card
                    // only.
                    selectedYear = 0;
                    filterVisibleYears();
                    rebuildContent();
                }
            } else {
                // 未点中爻行 → 打开详情
                showDetail(guaName, title, title, bitsCopy, yuanTang - 1);
            }
        });

        wrapHBox.getChildren().addAll(info, divider, right);
        card.getChildren().add(wrapHBox);
        return card;
    }

    // ===== 年/月卡 =====

    private Node buildYearMonthRow() {
        // 数据从完整列表查, 不受 yearFortunes 过滤影响
        JsonNode yearNode = findCurrentYearNode();
        // Both nodes come from the construction-time lists, not the filtered ones, so these cards
        // do not change when the year filter changes.
        JsonNode monthNode = findCurrentMonthNode();

        if (yearNode == null && monthNode == null) return null;

        HBox row = new HBox(12);
        row.setAlignment(Pos.TOP_CENTER);

        if (yearNode != null) {
            // The year is read twice: as text for the card labels and as an int for selectYear,
            // where an absent year (0) makes selectYear return at once.
            String year = JsonUtils.getText(yearNode, "year", "");
            String rawGuaName = JsonUtils.getText(yearNode, "guaName", "");
            int yt = JsonUtils.getInt(yearNode, "yuanTang", 0);
            // JSON "yuanTang" is 1-based here; yt - 1 gives the 0-based index that buildGuaCard
            // and showDetail expect, and an absent value becomes -1, which marks no line.
            List<Integer> bits = toYaoList(yearNode.get("yao"));
            String guaName = getGuaName(yearNode);
            if (guaName.isEmpty()) guaName = rawGuaName;
            final String finalGuaName = guaName;
            final int yearNum = JsonUtils.getInt(yearNode, "year", 0);
            Node card = buildGuaCard("值年卦",
                    year + "年", finalGuaName, bits, yt - 1,
                    () -> showDetail(finalGuaName, "值年卦" + year, "流年卦", bits, yt - 1),
                    () -> selectYear(yearNum));
            HBox.setHgrow(card, Priority.ALWAYS);
            row.getChildren().add(card);
        }
        if (monthNode != null) {
            // month defaults to 1 when absent; getLunarMonthName takes a 0-based index, hence
            // month - 1.
            int month = JsonUtils.getInt(monthNode, "month", 1);
            String monthName = ChineseAlmanac.getLunarMonthName(month - 1);
            String start = JsonUtils.getText(monthNode, "startDate", "");
            String end = JsonUtils.getText(monthNode, "endDate", "");
            String monthText = monthName + (!start.isEmpty() && !end.isEmpty()
                    ? "(" + formatDate(start) + "-" + formatDate(end) + ")" : "");
            String rawGuaName = JsonUtils.getText(monthNode, "guaName", "");
            int yt = JsonUtils.getInt(monthNode, "yuanTang", 0);
            List<Integer> bits = toYaoList(monthNode.get("yao"));
            String guaName = getGuaName(monthNode);
            if (guaName.isEmpty()) guaName = rawGuaName;
            final String finalMonthName = guaName;
            Node card = buildGuaCard("值月卦",
                    monthText, finalMonthName, bits, yt - 1,
                    () -> showDetail(finalMonthName, "值月卦" + monthName,
                            "流月卦", bits, yt - 1),
                    () -> selectMonth(month));
            HBox.setHgrow(card, Priority.ALWAYS);
            row.getChildren().add(card);
        }
        // A single card is centered; with two cards they share the width through equal grow.
        if (row.getChildren().size() == 1) row.setAlignment(Pos.CENTER);
        return row;
    }

    private Node buildGuaCard(String title, String subtitle, String guaName,
                               List<Integer> bits, int yuanTang,
                               Runnable onAction, Runnable onCanvasAction) {
        StackPane card = new StackPane();
        card.getStyleClass().add("gua-card");
        card.setMinHeight(150);
        card.setPrefHeight(156);
        card.setMaxWidth(Double.MAX_VALUE);

        HBox wrapHBox = new HBox(0);

        VBox info = new VBox(6);
        info.setPadding(new Insets(10, 10, 10, 10));
        info.setPrefWidth(INFO_COLUMN_WIDTH);
        info.setMaxWidth(INFO_COLUMN_WIDTH);
        info.setMinWidth(INFO_COLUMN_WIDTH);
        info.setAlignment(Pos.TOP_LEFT);

        HBox titleRow = new HBox(6);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = makeLabel(title, 13, FontWeight.BOLD, TEXT_DARK);
        Label nowBadge = makeLabel("今", 10, FontWeight.BOLD, null);
        nowBadge.getStyleClass().add("gua-now-badge");
        titleRow.getChildren().addAll(titleLabel, nowBadge);
        info.getChildren().add(titleRow);

        Label nameLabel = makeLabel(guaName, 14, FontWeight.BOLD, THEME_BLUE);
        nameLabel.getStyleClass().add("gua-link");
        // Consuming the event keeps a name click from reaching the card's handler, so it opens the
        // detail dialog without also jumping the lists.
        nameLabel.setOnMouseClicked(e -> { onAction.run(); e.consume(); });
        info.getChildren().add(nameLabel);

        Region flexSpacer = new Region();
        VBox.setVgrow(flexSpacer, Priority.ALWAYS);
        info.getChildren().add(flexSpacer);

        Label meta = makeLabel(subtitle, 11, FontWeight.NORMAL, GREY_LIGHT);
        meta.setWrapText(true);
        info.getChildren().add(meta);

        Region divider = new Region();
        divider.setMinWidth(0.5);
        divider.setPrefWidth(0.5);
        divider.getStyleClass().add("gua-divider");

        StackPane right = new StackPane();
        HBox.setHgrow(right, Priority.ALWAYS);
        right.setMinWidth(120);
        right.setAlignment(Pos.CENTER);
        right.setPadding(new Insets(8, 10, 8, 10));

        HexagramCanvas hCanvas = new HexagramCanvas(160, 120);
        hCanvas.setLayout(0.52, 20);
        List<HexagramCanvas.YaoLine> yaoLines = new ArrayList<>(6);
        for (int i = 5; i >= 0; i--) {
            int bit = i < bits.size() ? bits.get(i) : 0;
            yaoLines.add(new HexagramCanvas.YaoLine(bit == 1, i == yuanTang ? 1 : 0, false, null));
        }
        hCanvas.setYaos(yaoLines, false, true);
        hCanvas.widthProperty().bind(right.widthProperty().subtract(20));
        hCanvas.heightProperty().bind(right.heightProperty().subtract(16));

        // 有定位动作时整卡可点击定位；否则点击卦象打开详情
        if (onCanvasAction != null) {
            // Making the canvas mouse-transparent lets clicks over it fall through to the card,
            // and pickOnBounds lets clicks anywhere within the card's bounds count.
            hCanvas.setMouseTransparent(true);
            card.getStyleClass().add("cursor-hand");
            card.setPickOnBounds(true);
            card.setOnMouseClicked(e -> onCanvasAction.run());
            Tooltip.install(card, new Tooltip("点击定位到对应列表"));
        } else {
            // Without a locate action, only the canvas and the name open the detail dialog.
            hCanvas.getStyleClass().add("cursor-hand");
            hCanvas.setOnMouseClicked(e -> onAction.run());
        }

        right.getChildren().add(hCanvas);
        wrapHBox.getChildren().addAll(info, divider, right);
        card.getChildren().add(wrapHBox);
        return card;
    }

    // ===== 年度流年 =====

    private Node buildYearSection() {
        VBox vbox = newCard();
        vbox.setPadding(new Insets(12));

        // 年龄段过滤行：两个互斥按钮，使用 toggle group
        HBox ageFilterRow = new HBox(8);
        ageFilterRow.setAlignment(Pos.CENTER_LEFT);
        Label title = makeLabel("「流年卦」", 13, FontWeight.BOLD, TEXT_DARK);
        ageFilterRow.getChildren().add(title);

        String rangeLabel = !ageRangeLabel.isEmpty() ? ageRangeLabel : "年龄段";
        ToggleButton tgRange = new ToggleButton(rangeLabel);
        ToggleButton tgAll = new ToggleButton("全部");
        tgRange.getStyleClass().add("gua-tab-toggle");
        tgAll.getStyleClass().add("gua-tab-toggle");
        tgRange.setAccessibleText("按当前年龄段过滤流年卦");
        tgAll.setAccessibleText("显示全部流年卦");
        // 绑定互斥
        ToggleGroup rangeAllGroup = new ToggleGroup();
        tgRange.setToggleGroup(rangeAllGroup);
        tgAll.setToggleGroup(rangeAllGroup);
        // 无年龄段范围时禁用年龄段按钮
        tgRange.setDisable(rangeStartYear <= 0);
        // 同步初始选中：showAllYears=true 选中全部，否则选中年龄段
        if (showAllYears) tgAll.setSelected(true);
        else tgRange.setSelected(true);
        // A ToggleGroup lets the selected button be clicked off, leaving neither selected; each
        // handler then re-selects its own button and returns, so one stays selected. Switching
        // re-filters from the range fields and rebuilds only the year section, leaving side cards
        // and selection as they are.
        tgRange.setOnAction(e -> {
            if (!tgRange.isSelected()) { tgRange.setSelected(true); return; }
            if (!showAllYears) return;  // 已经是年龄段状态，无需切换
            if (rangeStartYear <= 0) return;
            showAllYears = false;
            filterVisibleYears();
            refreshYearRow();
        });
        tgAll.setOnAction(e -> {
            if (!tgAll.isSelected()) { tgAll.setSelected(true); return; }
            if (showAllYears) return;
            showAllYears = true;
            filterVisibleYears();
            refreshYearRow();
        });
        ageFilterRow.getChildren().addAll(tgRange, tgAll);

        VBox headerBox = new VBox(0);
        headerBox.getChildren().add(ageFilterRow);

        Region divider1 = new Region();
        divider1.setMinHeight(1);
        divider1.setPrefHeight(1);
        divider1.getStyleClass().add("gua-divider");
        VBox.setMargin(divider1, new Insets(8, 0, 0, 0));
        headerBox.getChildren().add(divider1);
        vbox.getChildren().add(headerBox);

        // In range mode the empty state adds a "查看全部" button that switches back to every year; the
        // box uses the scroll area's height so the card keeps its size.
        if (yearFortunes.isEmpty()) {
            // 空状态
            VBox emptyBox = new VBox(6);
            emptyBox.setPrefHeight(SCROLL_HEIGHT);
            emptyBox.setAlignment(Pos.CENTER);
            if (showAllYears) {
                emptyBox.getChildren().add(makeLabel("暂无流年卦数据", 13, FontWeight.NORMAL, GREY_LIGHT));
            } else {
                emptyBox.getChildren().add(makeLabel("该年龄段暂无流年卦", 13, FontWeight.NORMAL, GREY_LIGHT));
                Button showAllBtn = new Button("查看全部");
                showAllBtn.getStyleClass().add("btn-light-link");
                showAllBtn.setOnAction(e -> {
                    showAllYears = true;
                    filterVisibleYears();
                    refreshYearRow();
                });
                emptyBox.getChildren().add(showAllBtn);
            }
            vbox.getChildren().add(emptyBox);
            return vbox;
        }

        ScrollPane sp = new ScrollPane();
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Only horizontal scrolling: the vertical bar is off and fitToHeight stretches the row to
        // the viewport height.
        sp.setFitToHeight(true);
        styleScrollPane(sp);
        sp.getStyleClass().add("gua-scroll");

        HBox yearRow = new HBox(6);
        yearRow.setPadding(new Insets(8, 0, 0, 0));
        yearRow.setAlignment(Pos.TOP_LEFT);

        // Cells for the current cycle year get an extra style and bold year text, while the
        // selected year swaps the base style; names come from "guaName" first, then getGuaName.
        int currentYear = ChineseAlmanac.getCurrentCycleYear();
        for (JsonNode year : yearFortunes) {
            int yr = JsonUtils.getInt(year, "year", 0);
            int age = JsonUtils.getInt(year, "age", 0);
            String rawGuaName = JsonUtils.getText(year, "guaName", "");
            String guaName = rawGuaName.isEmpty() ? getGuaName(year) : rawGuaName;
            int yt = JsonUtils.getInt(year, "yuanTang", 0);
            List<Integer> bits = toYaoList(year.get("yao"));
            boolean isCur = yr == currentYear;
            boolean isSel = yr == selectedYear && selectedYear > 0; // 选中年高亮
            yearRow.getChildren().add(buildYearCell(String.valueOf(yr), String.valueOf(age), guaName, bits, yt - 1, isCur, isSel, year));
        }

        // The pane may not be in the scene yet when scrollToCurrent runs; scrollTo waits until the
        // viewport has a width.
        sp.setContent(yearRow);
        scrollToCurrent(sp);  // 目标年居中
        vbox.getChildren().add(sp);
        return vbox;
    }

    // 流年/流月单元格宽度
    private static final double CELL_WIDTH = 76;
    // 滚动区域视口高度
    private static final double SCROLL_VIEWPORT_HEIGHT = 166;
    // 滚动区域高度
    private static final double SCROLL_HEIGHT = SCROLL_VIEWPORT_HEIGHT + 20;

    /**
     * 默认聚焦：
     * - 已选流年优先居中；
     * - 否则定位到年龄段起始年（显示年龄段时）或当前年。
     */
    private void scrollToCurrent(ScrollPane scrollPane) {
        int size = yearFortunes.size();
        if (size == 0) return;
        int idx = -1;
        // #1 已选流年优先保持居中
        if (selectedYear > 0) {
            for (int i = 0; i < size; i++) {
                if (JsonUtils.getInt(yearFortunes.get(i), "year", 0) == selectedYear) { idx = i; break; }
            }
        }
        // #2 未选则落在年龄段起始年或当前年
        if (idx < 0) {
            int cy = ChineseAlmanac.getCurrentCycleYear();
            // When every listed year lies before the anchor, idx stays -1 and no scrolling
            // happens.
            int anchor = (!showAllYears && rangeStartYear > 0) ? rangeStartYear : cy;
            for (int i = 0; i < size; i++) {
                if (JsonUtils.getInt(yearFortunes.get(i), "year", 0) >= anchor) { idx = i; break; }
            }
        }
        // The step is one cell plus the row's HBox spacing of 6, i.e. 82px.
        scrollTo(scrollPane, idx, size, CELL_WIDTH + 6);
    }

    /** 视口宽度已知后，将目标项滚动到居中位置（仅在内容超出视口时） */
    private void scrollTo(ScrollPane sp, int targetIdx, int total, double cellWidth) {
        if (sp == null || targetIdx < 0 || total <= 0) return;
        Runnable doScroll = () -> {
            double outerContentW = total * cellWidth;
            double vpW = sp.getViewportBounds().getWidth();
            if (outerContentW > vpW && vpW > 0) {
                // The target's left edge is placed at (viewport - cell) / 2, clamped to
                // 0..(content - viewport), then turned into the 0..1 hvalue. Example: 30 cells of
                // 82px give 2460px; with a 500px viewport, index 10 gives 820 - 209 = 611, so
                // hvalue is 611 / 1960, about 0.31. When every cell fits, nothing scrolls.
                double maxOffset = Math.max(0, Math.min(outerContentW - vpW, targetIdx * cellWidth - (vpW - cellWidth) / 2));
                sp.setHvalue(maxOffset / (outerContentW - vpW));
            }
        };
        // With a known width the scroll is still posted with runLater, so it runs after the
        // current handler returns; otherwise a one-shot listener waits for the first positive
        // viewport width and removes itself before scrolling.
        if (sp.getViewportBounds().getWidth() > 0) Platform.runLater(doScroll);
        else sp.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override public void changed(ObservableValue<? extends Bounds> obs, Bounds old, Bounds v) {
                if (v.getWidth() > 0) {
                    sp.viewportBoundsProperty().removeListener(this);
                    doScroll.run();
                }
            }
        });
    }

    /** 统一设置滚动区域尺寸 */
    private static void styleScrollPane(ScrollPane sp) {
        // SCROLL_HEIGHT is the 166px viewport plus 20, i.e. 186; setting both min and pref to it
        // keeps the strip from shrinking when its row is short.
        sp.setPrefViewportHeight(SCROLL_VIEWPORT_HEIGHT);
        sp.setPrefHeight(SCROLL_HEIGHT);
        sp.setMinHeight(SCROLL_HEIGHT);
    }

    /**
     * yuanTang arrives 0-based here, and isSel swaps the base style class rather than adding one.
     */
    private Node buildYearCell(String year, String age, String guaName, List<Integer> bits, int yuanTang, boolean isCur, boolean isSel, JsonNode yearNode) {
        StackPane cell = new StackPane();
        cell.setMinWidth(CELL_WIDTH);
        cell.setPrefWidth(CELL_WIDTH);
        cell.setMaxWidth(CELL_WIDTH);
        cell.getStyleClass().add(isSel ? "gua-cell-sel" : "gua-cell");
        if (isCur) cell.getStyleClass().add("gua-cell-cur");

        VBox vb = new VBox(2);
        vb.setPadding(new Insets(6, 3, 6, 3));
        vb.setAlignment(Pos.TOP_CENTER);

        HexagramCanvas canvas = new HexagramCanvas(66, 90);
        List<HexagramCanvas.YaoLine> yaoLines = new ArrayList<>(6);
        for (int i = 5; i >= 0; i--) {
            int bit = i < bits.size() ? bits.get(i) : 0;
            yaoLines.add(new HexagramCanvas.YaoLine(bit == 1, i == yuanTang ? 1 : 0, false, null));
        }
        canvas.setYaos(yaoLines, false, true);
        vb.getChildren().add(canvas);

        // 卦名可点击 → 卦详情
        Label nameLabel = makeLabel(guaName, 14, FontWeight.BOLD, THEME_BLUE);
        nameLabel.getStyleClass().add("gua-link");
        // The name label consumes its click so the cell's own handler, which toggles selection and
        // loads months, does not also run.
        nameLabel.setOnMouseClicked(e -> { e.consume(); showDetail(guaName, year + "年" + guaName, "流年卦", bits, yuanTang); });
        vb.getChildren().add(nameLabel);

        Label yearLabel = makeLabel(year, 10, isCur ? FontWeight.BOLD : FontWeight.NORMAL, TEXT_DARK);
        if (isCur) yearLabel.getStyleClass().add("gua-cur-label");
        vb.getChildren().add(yearLabel);
        if (age != null && !age.isEmpty()) {
            vb.getChildren().add(makeLabel("「" + age + "岁」", 10, FontWeight.NORMAL, GREY_LIGHT));
        }

        final int clickYear = JsonUtils.getInt(yearNode, "year", 0);
        final int clickAge = JsonUtils.getInt(yearNode, "age", 0);
        cell.getStyleClass().add("cursor-hand");
        cell.setAccessibleText(year + "年 " + guaName + (age.isEmpty() ? "" : " " + age + "岁"));
        // 卡片点击 → 选中/取消选中该年 + 加载月份
        cell.setOnMouseClicked(e -> {
            // Clicking the selected year again clears the selection and returns the line highlight
            // to the current age. Either way the view is rebuilt and the clicked year's months are
            // loaded, so the month strip keeps that year even after deselecting it.
            boolean closing = selectedYear == clickYear;
            selectedYear = closing ? 0 : clickYear;
            if (closing) selectAge(startAge); else selectAge(clickAge);
            rebuildContent();
            loadMonthsFor(clickYear, 1);
        });
        cell.getChildren().add(vb);
        return cell;
    }

    // ===== 月度流月 =====

    // 流月加载错误提示
    private String errorText = "";

    private Node buildMonthSection() {
        VBox vbox = newCard();
        vbox.setPadding(new Insets(12));

        // 流月卡头: 标题 + 年
        HBox headerBox = new HBox(0);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        Label monthTitle = makeLabel("「流月卦」", 13, FontWeight.BOLD, TEXT_DARK);
        // 年份显示: 流月数据优先, 无数据时回退到当前年
        int dispYear = ChineseAlmanac.getCurrentCycleYear();
        if (!monthFortunes.isEmpty())
            dispYear = JsonUtils.getInt(monthFortunes.get(0), "year", dispYear);
        Label yearLabel = makeLabel(" 「" + dispYear + "年」", 10, FontWeight.NORMAL, GREY_LIGHT);
        headerBox.getChildren().addAll(monthTitle, yearLabel);

        VBox headerContent = new VBox(0);
        headerContent.getChildren().add(headerBox);

        Region divider2 = new Region();
        divider2.setMinHeight(1);
        divider2.setPrefHeight(1);
        divider2.getStyleClass().add("gua-divider");
        VBox.setMargin(divider2, new Insets(8, 0, 0, 0));
        headerContent.getChildren().add(divider2);

        if (errorText != null && !errorText.isEmpty()) {
            Label errorLabel = makeLabel(errorText, 11, FontWeight.NORMAL, RED_ALERT);
            VBox.setMargin(errorLabel, new Insets(6, 0, 0, 0));
            headerContent.getChildren().add(errorLabel);
        }

        vbox.getChildren().add(headerContent);

        if (monthFortunes.isEmpty()) {
            VBox tip = new VBox();
            tip.setPrefHeight(186);
            tip.setAlignment(Pos.CENTER);
            Label hint = makeLabel("「点击流年卦查看」", 13, FontWeight.NORMAL, GREY_LIGHT);
            tip.getChildren().add(hint);
            vbox.getChildren().add(tip);
            return vbox;
        }

        ScrollPane sp = new ScrollPane();
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setFitToHeight(true);
        styleScrollPane(sp);
        sp.getStyleClass().add("gua-scroll");

        HBox monthRow = new HBox(6);
        monthRow.setPadding(new Insets(8, 0, 0, 0));
        monthRow.setAlignment(Pos.TOP_LEFT);

        // The current month is highlighted only when the shown months belong to the current cycle
        // year; otherwise curMonth is 0, which matches no month number.
        int curMonth = dispYear == ChineseAlmanac.getCurrentCycleYear() ? currentMonthIndex() : 0;
        for (JsonNode month : monthFortunes) {
            int mi = JsonUtils.getInt(month, "month", 1);
            int idx = mi - 1;
            String monthName = ChineseAlmanac.getLunarMonthName(idx);
            String start = JsonUtils.getText(month, "startDate", "");
            String end = JsonUtils.getText(month, "endDate", "");
            // With both dates present, "2月4日" and "3月5日" give "(2/4-3/5)"; otherwise
            // ChineseAlmanac supplies the range for the 0-based month index.
            String range = !start.isEmpty() && !end.isEmpty()
                    ? "(" + formatDate(start) + "-" + formatDate(end) + ")"
                    : ChineseAlmanac.getMonthRange(idx);
            String rawGuaName = JsonUtils.getText(month, "guaName", "");
            String guaName = rawGuaName.isEmpty() ? getGuaName(month) : rawGuaName;
            int yt = JsonUtils.getInt(month, "yuanTang", 0);
            List<Integer> bits = toYaoList(month.get("yao"));
            monthRow.getChildren().add(buildMonthCell(monthName, range, guaName, bits, yt - 1, mi == curMonth, month));
        }

        sp.setContent(monthRow);
        // 有待定位的流月时, 滚动到目标月居中
        if (pendingMonth > 0) {
            int targetIdx = -1;
            for (int i = 0; i < monthFortunes.size(); i++) {
                if (JsonUtils.getInt(monthFortunes.get(i), "month", 0) == pendingMonth) { targetIdx = i; break; }
            }
            if (targetIdx >= 0) {
                scrollTo(sp, targetIdx, monthFortunes.size(), CELL_WIDTH + 6);
                pendingMonth = 0;
            }
        }
        vbox.getChildren().add(sp);
        return vbox;
    }

    /**
     * Unlike a year cell, a month cell has no click handler of its own; the canvas and the name
     * both open the detail dialog.
     */
    private Node buildMonthCell(String monthName, String range, String guaName, List<Integer> bits, int yuanTang, boolean isCur, JsonNode monthNode) {
        StackPane cell = new StackPane();
        cell.setMinWidth(CELL_WIDTH);
        cell.setPrefWidth(CELL_WIDTH);
        cell.setMaxWidth(CELL_WIDTH);
        cell.getStyleClass().add("gua-cell");
        if (isCur) cell.getStyleClass().add("gua-cell-cur");

        VBox vb = new VBox(2);
        vb.setPadding(new Insets(6, 3, 6, 3));
        vb.setAlignment(Pos.TOP_CENTER);

        HexagramCanvas monthCanvas = new HexagramCanvas(66, 90);
        List<HexagramCanvas.YaoLine> yaoLines = new ArrayList<>(6);
        for (int i = 5; i >= 0; i--) {
            int bit = i < bits.size() ? bits.get(i) : 0;
            yaoLines.add(new HexagramCanvas.YaoLine(bit == 1, i == yuanTang ? 1 : 0, false, null));
        }
        monthCanvas.setYaos(yaoLines, false, true);
        monthCanvas.getStyleClass().add("cursor-hand");
        final String finalGua = guaName;
        final List<Integer> finalBits = bits;
        final int finalYt = yuanTang;
        monthCanvas.setOnMouseClicked(e -> showDetail(finalGua, monthName + finalGua, "流月卦", finalBits, finalYt));
        vb.getChildren().add(monthCanvas);

        Label monthlyName = makeLabel(guaName, 14, FontWeight.BOLD, THEME_BLUE);
        monthlyName.getStyleClass().add("gua-link");
        monthlyName.setOnMouseClicked(e -> showDetail(finalGua, monthName + finalGua, "流月卦", finalBits, finalYt));
        vb.getChildren().add(monthlyName);

        Label month = makeLabel(monthName, 10, isCur ? FontWeight.BOLD : FontWeight.NORMAL, TEXT_DARK);
        if (isCur) month.getStyleClass().add("gua-cur-label");
        vb.getChildren().add(month);

        if (!range.isEmpty()) {
            // Reduces "(2月4日-3月5日)" or "(2/4-3/5)" to "2/4-3/5" for the narrow cell.
            String rangeDisp = range.replace("月", "/").replace("日", "")
                    .replace("(", "").replace(")", "");
            vb.getChildren().add(makeLabel(rangeDisp, 10, FontWeight.NORMAL, GREY_LIGHT));
        }

        cell.getChildren().add(vb);
        return cell;
    }

    // ===== 异步刷新流年 =====

    private void reloadYearFortunes(int baseYear) {
        // The liuNian request runs off the FX thread, and the result is applied with runLater
        // because the scene graph may only be changed on the FX thread. Failures are only logged
        // and leave the current list. The result replaces the visible list only; allYearFortunes
        // is unchanged, so the next filter change reverts to it.
        if (apiClient == null || birthYear == 0) return;
        BackgroundTasks.runBackground(() -> {
            try {
                String json = apiClient.calculateLiuNian(
                        birthYear, birthMonth, birthDay, birthHour, birthMinute,
                        gender, 0.0, 0.0, baseYear, pillars);
                JsonNode node = JsonUtils.parseTree(json);
                // A "data" member is unwrapped when present; otherwise the parsed root itself is
                // expected to be the array.
                JsonNode data = node != null && node.has("data") ? node.get("data") : node;
                List<JsonNode> newFortunes = toNodeList(data);
                Platform.runLater(() -> {
                    yearFortunes = newFortunes;
                    rebuildContent();
                });
            } catch (Exception e) {
                LOG.error("reloadLiuNian error: {}", e.getMessage(), e);
            }
        });
    }

    // ===== 流月缓存 + 过期结果丢弃 =====
    //
    // - 缓存：按年份缓存已加载的流月数据，直接复用
    // - 丢弃过期结果：只展示与 requestedYear 一致的结果
    // - 请求失败时提示"流月请求过于频繁，请稍后再试"（不破坏老数据）
    private final Map<Integer, List<JsonNode>> monthFortuneCache = new HashMap<>();
    /**
     * Last year asked for through loadMonthsFor; a finished load updates the strip only when its
     * year equals this value.
     */
    private int requestedYear = 0;   // 当前期望显示的年份
    /**
     * Year waiting for the next background load, 0 for none; a newer request overwrites it, so
     * only the latest waiting year is fetched.
     */
    private int pendingYear = 0;     // 已队列待加载的年份
    /**
     * True while a month load runs; it keeps loadMonthsFor from starting a second one, and the
     * runLater callback clears it.
     */
    private boolean monthLoading = false;
    /**
     * Month number to center once the month strip shows it; 0 means none.
     */
    private int pendingMonth = 0;    // 待滚动到的流月

    // 缓存优先加载流月
    private void loadMonthsFor(int year, int month) {
        if (apiClient == null || birthYear == 0) return;
        requestedYear = year;
        // 已缓存直接展示
        List<JsonNode> cached = monthFortuneCache.get(year);
        if (cached != null) {
            // A cache hit shows the stored months at once and clears any earlier error line.
            errorText = "";
            monthFortunes = new ArrayList<>(cached);
            refreshMonthRow();
            return;
        }
        // 走队列：pendingYear 覆盖旧值，loadMonthFortunes 只加载最新
        pendingYear = year;
        // Example: clicking 2020, 2021 and 2022 quickly starts a 2020 load and leaves pendingYear
        // at 2022; the 2020 result is cached but not shown, then 2022 is loaded and shown, and
        // 2021 is never fetched.
        if (!monthLoading) loadMonthFortunes();
    }

    private void loadMonthFortunes() {
        // Taking and clearing pendingYear before the request lets clicks made during the request
        // queue a new year.
        int toLoad = pendingYear;
        pendingYear = 0;
        if (toLoad <= 0) return;
        monthLoading = true;

        BackgroundTasks.runBackground(() -> {
            // months stays null when the request or parsing throws, which the callback treats as
            // failure; a failed year is not cached, so clicking it again retries.
            List<JsonNode> months = null;
            try {
                String monthJson = apiClient.calculateLiuYue(
                        birthYear, birthMonth, birthDay, birthHour, birthMinute,
                        gender, 0.0, 0.0, toLoad, 1, pillars);
                JsonNode monthNode = JsonUtils.parseTree(monthJson);
                JsonNode monthData = monthNode != null && monthNode.has("data")
                        ? monthNode.get("data") : monthNode;
                months = toNodeList(monthData);
            } catch (Exception e) {
                LOG.error("reloadLiuYue error: {}", e.getMessage(), e);
            }
            final List<JsonNode> result = months;
            final int loadedYear = toLoad;

            Platform.runLater(() -> {
                // Results for any year enter the cache, but the strip and error text change only
                // for the year currently requested; a failure keeps the months already shown and
                // adds the error line above them.
                monthLoading = false;
                if (result != null) {
                    monthFortuneCache.put(loadedYear, result);
                    // 只接受最新期望
                    if (loadedYear == requestedYear) {
                        errorText = "";
                        monthFortunes = new ArrayList<>(result);
                        refreshMonthRow();
                    }
                } else if (loadedYear == requestedYear) {
                    errorText = "流月请求过于频繁，请稍后再试";
                    refreshMonthRow();
                }
                // 若期间有新请求（pendingYear 更新），继续队列
                if (pendingYear > 0 && pendingYear != toLoad) {
                    loadMonthFortunes();
                }
            });
        });
    }

    // ===== 辅助 =====

    /** 返回当前年的流年 node；优先从完整流年数据中找，找不到时返回首项，无数据返回 null */
    private JsonNode findCurrentYearNode() {
        // Falls back to yearFortunes only when the full list is empty; when no node has the
        // current cycle year, the first year is used instead.
        List<JsonNode> all = allYearFortunes != null && !allYearFortunes.isEmpty() ? allYearFortunes : yearFortunes;
        int cycleYear = ChineseAlmanac.getCurrentCycleYear();
        for (JsonNode f : all) {
            if (JsonUtils.getInt(f, "year", 0) == cycleYear) return f;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /** 返回当前月（1-12）；优先用 currentMonth 字段，缺省则由 ChineseAlmanac 计算 */
    private int currentMonthIndex() {
        // ChineseAlmanac's index is 0-based, so 1 is added to match the 1-based "month" field.
        if (currentMonth > 0) return currentMonth;
        return ChineseAlmanac.getCurrentCycleMonthIndex() + 1;
    }

    /** 查找当前月的流月 node；找不到时返回首项，无数据返回 null */
    private JsonNode findCurrentMonthNode() {
        // Same fallback rules as findCurrentYearNode, matching "month" (default 1) against
        // currentMonthIndex.
        List<JsonNode> all = allMonthFortunes != null && !allMonthFortunes.isEmpty() ? allMonthFortunes : monthFortunes;
        int curMonth = currentMonthIndex();
        for (JsonNode f : all) {
            if (JsonUtils.getInt(f, "month", 1) == curMonth) return f;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /** 优先从 JSON 读 guaName, 若空则用 ChineseAlmanac.getHexagramName(upper+lower) */
    static String getGuaName(JsonNode item) {
        // Only single-character upper and lower values are combined, upper first; anything else
        // gives "".
        if (item == null) return "";
        String name = JsonUtils.getText(item, "guaName", "");
        if (!name.isEmpty()) return name;
        String upper = JsonUtils.getText(item, "upperGua", "");
        String lower = JsonUtils.getText(item, "lowerGua", "");
        if (upper.length() == 1 && lower.length() == 1) return ChineseAlmanac.getHexagramName(upper + lower);
        return "";
    }

    private static String formatDate(String s) {
        if (s == null || s.isEmpty()) return "";
        // Converts the first "M月D日" in the string to "M/D", e.g. "2月4日" to "2/4"; strings without
        // that pattern are returned unchanged.
        Matcher m = Pattern.compile("(\\d+)月(\\d+)日").matcher(s);
        if (m.find()) return m.group(1) + "/" + m.group(2);
        return s;
    }

    /**
     * 卦详情对话框：卦名 + 副标题，左侧卦图与卦象，右侧详情文本。
     */
    private void showDetail(String guaName, String title, String subtitle, List<Integer> bits, int yuanTang) {
        // 确保解说数据已加载
        ZhouyiText.load();
        // Both load calls run on every open. yuanTang is 0-based, and values outside 0..5 leave
        // out the 元堂 text in both the subtitle and the left panel; showAndWait blocks the calling
        // click handler until the dialog is closed.
        GuaExplanations.load();
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(guaName + " · 卦详情");
        dialog.getDialogPane().getStyleClass().add("gua-dialog");
        // The dialog has its own window and scene, so the theme stylesheets are added to its pane
        // directly.
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        // 卦名长度 >= 3 时使用六十四卦大全的详情
        boolean isLongName = guaName != null && guaName.length() >= 3;

        // ===== 顶部：卦名 + 六十四卦大全链接 + 副标题 =====
        VBox header = new VBox(4);
        header.setPadding(new Insets(4, 0, 12, 12));
        header.setAlignment(Pos.CENTER_LEFT);
        HBox nameRow = new HBox(8);
        nameRow.setMaxWidth(Double.MAX_VALUE);
        nameRow.setAlignment(Pos.CENTER_LEFT);
        nameRow.getChildren().add(makeLabel(guaName, 20, FontWeight.BOLD, THEME_BLUE));
        // Names of three or more characters get a link to HexagramDialog, and their body text also
        // comes from HexagramDialog; shorter names use the local buildDetailText.
        if (isLongName) {
            Region sp = new Region();
            HBox.setHgrow(sp, Priority.ALWAYS);
            Label fullLink = makeLabel("六十四卦大全", 13, FontWeight.NORMAL, THEME_BLUE);
            fullLink.getStyleClass().addAll("gua-link", "cursor-hand");
            fullLink.setOnMouseClicked(e -> HexagramDialog.show(guaName));
            nameRow.getChildren().addAll(sp, fullLink);
        }
        header.getChildren().addAll(nameRow,
                makeLabel(subtitle + (yuanTang >= 0 && yuanTang < 6
                        ? " · 元堂：" + ChineseAlmanac.getDayOrdinalName(yuanTang + 1) : ""),
                        13, FontWeight.NORMAL, GREY_LIGHT));

        // ===== 内容：左侧卦图+卦象+元堂，右侧详情 TextArea =====
        VBox detailLeft = new VBox(10);
        detailLeft.setPadding(new Insets(12));
        detailLeft.setAlignment(Pos.TOP_CENTER);
        detailLeft.setPrefWidth(230);
        detailLeft.getStyleClass().add("gua-panel");

        // 卦图（knowledge/pics/{卦名}.png），加载失败时显示占位
        detailLeft.getChildren().add(buildGuaImage(guaName));

        HexagramCanvas large = new HexagramCanvas(190, 170);
        List<HexagramCanvas.YaoLine> yaoLines = new ArrayList<>(6);
        // Same top-first line order and 0-based 元堂 test as the cells.
        for (int i = 5; i >= 0; i--) {
            int bit = i < bits.size() ? bits.get(i) : 0;
            yaoLines.add(new HexagramCanvas.YaoLine(bit == 1, i == yuanTang ? 1 : 0, false, null));
        }
        large.setYaos(yaoLines, false, false);
        detailLeft.getChildren().add(large);

        // 元堂信息
        if (yuanTang >= 0 && yuanTang < 6) {
            Label yt = makeLabel("元堂：" + ChineseAlmanac.getDayOrdinalName(yuanTang + 1), 14, FontWeight.BOLD, null);
            yt.getStyleClass().add("gua-yuandang");
            detailLeft.getChildren().add(yt);
        }

        String detailText = isLongName ? HexagramDialog.buildDetailText(guaName) : buildDetailText(guaName);
        TextArea taDetail = new TextArea(detailText);
        taDetail.setEditable(false);
        taDetail.setWrapText(true);
        taDetail.setPrefWidth(560);
        taDetail.setPrefHeight(460);
        taDetail.setFont(Font.font("System", 13));
        taDetail.getStyleClass().add("gua-detail-text");

        HBox second = new HBox(14);
        second.getChildren().addAll(detailLeft, taDetail);
        HBox.setHgrow(taDetail, Priority.ALWAYS);
        VBox.setVgrow(second, Priority.ALWAYS);
        detailLeft.setMaxHeight(Double.NEGATIVE_INFINITY);

        VBox dlgContent = new VBox(8);
        dlgContent.setStyle("-fx-padding: 20;");
        dlgContent.getChildren().addAll(header, second);
        dialog.getDialogPane().setContent(dlgContent);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefSize(880, 600);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // The window exists only once shown, so the cast and icon setup happen here; the window is
        // also forced out of the maximized state.
        dialog.setOnShown(e -> {
            Stage window = (Stage) dialog.getDialogPane().getScene().getWindow();
            if (window != null) {
                window.setMaximized(false);
                AppIcons.applyAppIcon(window);
            }
        });
        dialog.showAndWait();
    }

    /**
     * 拼装卦详情文本：卦辞/彖传/象曰/爻辞（上爻 → 初爻），
     * 再附加象征/特性/运势/建议等解说。
     */
    private String buildDetailText(String guaName) {
        // Each section is added only when its text is non-blank and is followed by a blank line;
        // the final trim removes the trailing blank lines. A line's "象曰：" part is written only
        // when it has text, and a hexagram that exists but has only blank fields yields "".
        StringBuilder sb = new StringBuilder();

        ZhouyiText.Hexagram h = ZhouyiText.getHexagram(guaName);
        JsonNode genericNode = GuaExplanations.getJudgment(guaName);

        if (h != null) {
            if (h.judgment != null && !h.judgment.trim().isEmpty()) {
                sb.append("【卦辞】\n").append(h.judgment.trim()).append("\n\n");
            }
            if (h.commentary != null && !h.commentary.trim().isEmpty()) {
                sb.append("【彖传】\n").append(h.commentary.trim()).append("\n\n");
            }
            if (h.imageCommentary != null && !h.imageCommentary.trim().isEmpty()) {
                sb.append("【象曰】\n").append(h.imageCommentary.trim()).append("\n\n");
            }
            if (h.lines != null && !h.lines.isEmpty()) {
                sb.append("【爻辞】\n");
                // 上爻 → 初爻顺序展示
                for (int i = h.lines.size() - 1; i >= 0; i--) {
                    ZhouyiText.Hexagram.HexagramLine line = h.lines.get(i);
                    sb.append(line.label).append('\n');
                    if (line.text != null && !line.text.trim().isEmpty()) {
                        sb.append("象曰：").append(line.text);
                    }
                    if (i > 0) sb.append("\n\n");
                }
                sb.append("\n\n");
            }
        }

        // 解说段落：[字段名, 显示标题] 成对排列
        if (genericNode != null && genericNode.isObject()) {
            // Pairs of field key and heading, read two at a time; keys with empty text are
            // skipped, so an absent section leaves no heading.
            String[] ordered = {
                    "象征", "象征",
                    "特性", "特性",
                    "运势", "运势",
                    "建议", "建议",
                    "先天命卦解说", "先天命卦",
                    "后天命卦解说", "后天命卦",
                    "流年卦解说", "流年卦",
            };
            for (int i = 0; i + 1 < ordered.length; i += 2) {
                String txt = GuaExplanations.textOf(genericNode, ordered[i]);
                if (txt.isEmpty()) continue;
                sb.append('【').append(ordered[i + 1]).append("】\n")
                  .append(txt).append("\n\n");
            }
        }

        // The placeholder appears only when neither source knows the hexagram.
        if (h == null && (genericNode == null || !genericNode.isObject())) {
            sb.append("暂无此卦的详细解说");
        }

        return sb.toString().trim();
    }

    /**
     * 卦图: knowledge/pics/{卦名}.png。
     * 加载失败或文件缺失时显示"卦图"占位。
     */
    private Node buildGuaImage(String guaName) {
        // An Image built from an InputStream reads the stream during construction, so closing it
        // in finally is done after the data is read; a decode failure can show up as isError()
        // instead of an exception, so both are checked before the placeholder is chosen.
        String key = mapImageName(guaName);
        InputStream is = null;
        Image img = null;
        if (!key.isEmpty()) {
            is = HexagramView.class.getResourceAsStream("/knowledge/pics/" + key + ".png");
        }
        if (is != null) {
            try { img = new Image(is, 140, 140, true, true); } catch (Exception e) { img = null; }
            finally { try { is.close(); } catch (Exception ignored) {} }
        }
        StackPane box = new StackPane();
        box.setPrefSize(140, 140);
        box.setMinSize(140, 140);
        box.setMaxSize(140, 140);
        box.getStyleClass().add("lg-gua-frame");
        if (img != null && !img.isError()) {
            ImageView iv = new ImageView(img);
            iv.setPreserveRatio(true);
            iv.setFitWidth(140);
            iv.setFitHeight(140);
            iv.setSmooth(true);
            box.getChildren().add(iv);
        } else {
            Label placeholder = new Label("卦图");
            placeholder.setFont(Font.font("System", 13));
            placeholder.setTextFill(GREY_LIGHT);
            box.getChildren().add(placeholder);
        }
        return box;
    }

    /** 卦名 → 图片文件名（部分卦名写法与图片文件名不同） */
    private static String mapImageName(String guaName) {
        // Only the listed spellings are rewritten; every other non-blank name is used as the file
        // name unchanged.
        if (guaName == null || guaName.trim().isEmpty()) return "";
        switch (guaName) {
            case "天地泰": return "地天泰";
            case "地天否": return "天地否";
            case "天山遯": return "天山遁";
            default: return guaName;
        }
    }

    /** 标题 + 说明文本的信息块 */
    private VBox buildInfoRow(String label, String text, String styleClass) {
        // The body text is trimmed, with null shown as "", and styleClass is applied to the
        // heading only.
        VBox box = new VBox(4);
        Label lbl = makeLabel(label, 14, FontWeight.BOLD, null);
        lbl.getStyleClass().add(styleClass);
        box.getChildren().add(lbl);
        Label body = new Label(text != null ? text.trim() : "");
        body.setWrapText(true);
        body.setFont(Font.font("System", 13));
        body.getStyleClass().add("text-primary");
        body.setLineSpacing(4);
        box.getChildren().add(body);
        return box;
    }

    /**
     * Shared container for the birth, year and month sections, with the same "gua-card-xl" class
     * as the side cards.
     */
    private VBox newCard() {
        VBox vb = new VBox(4);
        vb.setFillWidth(true);
        vb.getStyleClass().add("gua-card-xl");
        return vb;
    }

    /** 带标签的 info row，紧凑排列（支持 bold 值） */
    private Node buildLabelRow(String label, String value, boolean bold) {
        // The value label wraps so long pillar or number text stays inside its grid column.
        HBox hb = new HBox(6);
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.setPadding(new Insets(4, 8, 4, 8));
        Label l = makeLabel(label, 13, FontWeight.NORMAL, GREY_LIGHT);
        Label v = makeLabel(value, 14, bold ? FontWeight.BOLD : FontWeight.NORMAL, TEXT_DARK);
        v.setWrapText(true);
        hb.getChildren().addAll(l, v);
        return hb;
    }

    /**
     * 创建带字号、字重与颜色的标签；已知颜色用 CSS 样式类表示，其他颜色直接设置。
     */
    private static Label makeLabel(String text, double size, FontWeight weight, Color color) {
        // A size of 0 or less keeps the default font, and a null color leaves the text fill to
        // CSS.
        Label l = new Label(text != null ? text : "");
        if (size > 0) l.setFont(Font.font("System", weight, size));
        String sc = styleClassFor(color);
        if (sc != null) {
            l.getStyleClass().add(sc);
        } else if (color != null) {
            l.setTextFill(color);
        }
        return l;
    }

    /** 将已知颜色映射为文字颜色 CSS 样式类 */
    private static String styleClassFor(Color c) {
        // Color.equals compares color components, so any color equal to these constants maps to a
        // class, not only these instances.
        if (c == null) return null;
        if (c.equals(GREY_LIGHT) || c.equals(GREY)) return "text-light";       // 文字（灰）
        if (c.equals(TEXT_DARK))                   return "text-primary";     // 主文（黑色）
        if (c.equals(THEME_BLUE))                  return "text-theme";       // 主题色
        return null;
    }

    /**
     * Fixed-height vertical gap; only min and pref height are set, so a parent may still stretch
     * it.
     */
    private Region spacer(double h) {
        Region r = new Region();
        r.setMinHeight(h);
        r.setPrefHeight(h);
        return r;
    }
}
