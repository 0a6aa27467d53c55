/*
 * Builds a collapsible table of yearly fortune rows for one decade, or for the childhood span,
 * from the chart JSON. The constructor first resolves the day master, birth year, decade stem and
 * branch, and the feedback data. Then renderChildhood or renderDecade picks one slot of the yearly
 * cycle, gods and details arrays and turns each entry into a row through buildYearRow.
 * buildYearRow derives age, ten-god, stage, self seat and nayin, and attaches that year's feedback
 * events and an annotation cell. The built rows are kept in yearRows, and refreshRows re-mounts
 * either all of them or only the highlighted one under the header each time toggleExpanded flips
 * the expanded flag.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.SolarTermCalendar;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 流年排盘面板（列：流年 / 开始 / 结束 / 年龄 / 干支 / 十神 / 地势 / 自坐 / 纳音 /
 *          神煞 / 反馈记录 / 批注）。
 * <p>
 * 行数据来自 yearlyCycleMap[1+decadeIndex]，
 * gods 数据来自 yearlyGodsMap，details 数据来自 yearlyDetailsMap。
 * 童限流年使用下标 0。
 * <p>
 * 默认展开；收缩时只显示本年一行。
 */
public class FortuneTimelinePanel extends VBox {

    /**
     * Fixed column widths shared by buildHeaderRow and buildYearRow; a header cell lines up with
     * the data cells under it only while both use the same width, and the 神煞 column has no
     * constant because it grows to take the remaining space.
     */
    private static final double COL_YEAR_WIDTH = 56;
    private static final double COL_RANGE_WIDTH = 76;
    private static final double COL_AGE_WIDTH = 62;
    private static final double COL_GANZHI_WIDTH = 56;
    private static final double COL_TEN_GOD_WIDTH = 54;
    private static final double COL_STAGE_WIDTH = 54;
    private static final double COL_SELF_SEAT_WIDTH = 54;
    private static final double COL_NAYIN_WIDTH = 64;
    // 反馈记录列（EventRecord）
    private static final double COL_FEEDBACK_WIDTH = 120;
    // 批注列
    private static final double COL_NOTE_WIDTH = 140;

    private final VBox timelineBox;
    private final Button collapseButton;
    /**
     * Starts true, so every row is mounted at first and the button text set in the constructor
     * ("收缩 ↑") matches this state.
     */
    private boolean expanded = true;
    /**
     * Compared against each row's position within the chosen yearly slot; a value outside the row
     * range highlights nothing, and the collapsed view then falls back to the first row.
     */
    private final int currentIndex;                 // 本年所在行索引（高亮，收缩时保留）
    private final String dayStem;                   // 日主原文
    private final String dayMaster;                 // 经文本选择处理后的日主，用于十神/地势
    private final int birthYear;                    // 出生年，用于计算年龄
    private final String feedbackKey;               // 反馈文件标识
    private final String gender;  // 性别
    private final String categoryKey;  // 命盘分类标识
    /**
     * Read only by eventsForYear; null when loadFeedback failed or found nothing, in which case
     * every feedback cell shows "—".
     */
    private FeedbackData feedback;  // 当前面板内存反馈数据（流年事件）
    private final AnnotationPanel annotationCells;  // 复用批注列构建器
    private final String decadeStem;   // 当前大运干
    private final String decadeBranch; // 当前大运支
    private final boolean inChildhood; // 是否为童限流年（标题显示"童限"替代大运干支）

    // 表格状态
    private final java.util.List<javafx.scene.layout.HBox> yearRows = new java.util.ArrayList<>();
    /**
     * Stays null when the chosen slot has no yearly data, because buildTable is then never called;
     * refreshRows checks for this.
     */
    private VBox tableBody;
    private javafx.scene.layout.HBox headerRow;

    /**
     * 构造流年排盘面板（可编辑，无性别与文本选择）。
     *
     * @param bazi          命盘数据
     * @param decadeIndex   大运索引
     * @param currentIndex  需高亮的行索引
     * @param inChildhood   是否为童限流年
     * @param feedbackKey   反馈文件标识
     */
    public FortuneTimelinePanel(JsonNode bazi, int decadeIndex, int currentIndex, boolean inChildhood, String feedbackKey) {
        this(bazi, decadeIndex, currentIndex, inChildhood, feedbackKey, false, "", null);
    }

    /**
     * 构造流年排盘面板（无性别与文本选择）。
     *
     * @param bazi          命盘数据
     * @param decadeIndex   大运索引
     * @param currentIndex  需高亮的行索引
     * @param inChildhood   是否为童限流年
     * @param feedbackKey   反馈文件标识
     * @param readOnly      是否只读（传给批注列）
     */
    public FortuneTimelinePanel(JsonNode bazi, int decadeIndex, int currentIndex, boolean inChildhood, String feedbackKey, boolean readOnly) {
        this(bazi, decadeIndex, currentIndex, inChildhood, feedbackKey, readOnly, "", null);
    }

    /**
     * 构造流年排盘面板（主构造器）。
     *
     * @param bazi          命盘数据
     * @param decadeIndex   大运索引
     * @param currentIndex  需高亮的行索引
     * @param inChildhood   是否为童限流年（标题显示"童限"，不读取所属大运）
     * @param feedbackKey   反馈文件标识
     * @param readOnly      是否只读（传给批注列）
     * @param gender        性别，null 视为空
     * @param textSelection 文本选择，可为 null（为 null 时日主原样使用）
     */
    public FortuneTimelinePanel(JsonNode bazi, int decadeIndex, int currentIndex, boolean inChildhood, String feedbackKey, boolean readOnly, String gender, TextSelection textSelection) {
        // Every field that buildDecadeLabel and buildYearRow read is assigned before the title row
        // and the rows are built, and feedbackKey and categoryKey are assigned before
        // loadFeedback, which reads both.
        this.currentIndex = currentIndex;
        this.dayStem = JsonUtils.getText(bazi.path("eightChar"), "dayStem");
        // dayMaster, not the raw dayStem, feeds the ten-god fallback and the 地势 column; without a
        // TextSelection the two are equal.
        this.dayMaster = textSelection != null ? textSelection.textOr(dayStem) : dayStem;
        this.birthYear = JsonUtils.getInt(bazi.path("birthTime"), "year", 0);
        this.feedbackKey = feedbackKey;
        this.gender = gender == null ? "" : gender;
        this.categoryKey = AnnotationPanel.chartKeyOf(bazi);
        this.feedback = loadFeedback();
        this.annotationCells = new AnnotationPanel(feedbackKey, bazi, readOnly, gender);
        this.inChildhood = inChildhood;

        // 从八字数据读取当前大运干支（童限不取大运）
        String dStem = "", dBranch = "";
        // Decade stem and branch stay empty in childhood mode or when decadeIndex is outside
        // decadeFortunes, which makes buildDecadeLabel show the "—" form.
        if (!inChildhood) {
            JsonNode decadeFortunes = bazi.path("decadeFortunes");
            if (decadeFortunes.isArray() && decadeIndex >= 0 && decadeIndex < decadeFortunes.size()) {
                JsonNode dc = decadeFortunes.get(decadeIndex);
                dStem = JsonUtils.getText(dc, "stem");
                dBranch = JsonUtils.getText(dc, "branch");
            }
        }
        this.decadeStem = dStem;
        this.decadeBranch = dBranch;

        setSpacing(8);
        setPadding(new Insets(16, 0, 16, 0));

        // 标题行（流年排盘 + "（所属大运：X）"）
        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label("流年排盘");
        title.getStyleClass().add("module-title");

        Node decadeLabel = buildDecadeLabel();

        // Initial text matches expanded = true; toggleExpanded rewrites it after each flip.
        collapseButton = new Button("收缩 ↑");
        collapseButton.getStyleClass().add("btn-collapse");
        collapseButton.setOnAction(e -> toggleExpanded());

        // An empty growing box between the labels and the button keeps the button at the right
        // edge of the title row.
        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        titleRow.getChildren().addAll(title, decadeLabel, spacer, collapseButton);
        this.getChildren().add(titleRow);

        timelineBox = new VBox();
        this.getChildren().add(timelineBox);

        // Exactly one of the two renderers runs; both append either a placeholder label or the
        // table to timelineBox.
        if (inChildhood) {
            renderChildhood(bazi);
        } else {
            renderDecade(bazi, decadeIndex);
        }
    }

    /** 创建表格外框 + 表头，并挂到 timelineBox。 */
    private void buildTable() {
        // The header is added first, so it is always child 0 of tableBody; refreshRows depends on
        // that when it removes from index 1 onward.
        tableBody = new VBox(0);
        tableBody.getStyleClass().add("gods-table-outline");
        headerRow = buildHeaderRow();
        tableBody.getChildren().add(headerRow);
        timelineBox.getChildren().add(tableBody);
    }

    /** 童限渲染：数据来自 yearlyCycleMap[0] / yearlyGodsMap[0] / yearlyDetailsMap[0] */
    private void renderChildhood(JsonNode bazi) {
        JsonNode cycleMap = bazi.path("yearlyCycleMap");
        JsonNode godsMap = bazi.path("yearlyGodsMap");
        JsonNode detailsMap = bazi.path("yearlyDetailsMap");

        // Childhood rows always come from slot 0 of yearlyCycleMap; a missing or empty slot shows
        // the placeholder and builds no table.
        JsonNode yearCycles = cycleMap.isArray() && cycleMap.size() > 0 ? cycleMap.get(0) : null;
        if (yearCycles == null || !yearCycles.isArray() || yearCycles.size() == 0) {
            timelineBox.getChildren().add(buildLightLabel("无流年数据"));
            return;
        }

        // The gods and details slots may be absent or shorter than the cycle slot; per row the
        // lookup then gives null and that row falls back to no stars and a computed ten-god.
        JsonNode yearGods = godsMap.isArray() && godsMap.size() > 0 ? godsMap.get(0) : null;
        JsonNode yearDetails = detailsMap.isArray() && detailsMap.size() > 0 ? detailsMap.get(0) : null;

        buildTable();
        for (int i = 0; i < yearCycles.size(); i++) {
            JsonNode cycle = yearCycles.get(i);
            JsonNode gods = yearGods != null && yearGods.isArray() && yearGods.size() > i ? yearGods.get(i) : null;
            JsonNode details = yearDetails != null && yearDetails.isArray() && yearDetails.size() > i ? yearDetails.get(i) : null;

            String stem = JsonUtils.getText(cycle, "stem");
            String branch = JsonUtils.getText(cycle, "branch");
            int year = JsonUtils.getInt(cycle, "year", 0);
            // 十神：优先用 details.tenStar，否则由日主计算
            String tenGod = JsonUtils.getText(details, "tenStar");
            // details.tenStar wins when present; otherwise the ten-god is computed from the day
            // master and the year's stem, but only when both are non-empty, else it stays empty
            // and shows "—".
            if (tenGod.isEmpty() && !stem.isEmpty() && !dayMaster.isEmpty()) {
                tenGod = BaziCalc.tenGod(dayMaster, stem);
            }
            List<String> stars = new ArrayList<>();
            // Each god entry is read as text and blank names are dropped, so a gods array of only
            // blanks renders the same as no gods.
            if (gods != null && gods.isArray()) {
                for (JsonNode g : gods) {
                    String name = g.asText("");
                    if (!name.isEmpty()) stars.add(name);
                }
            }
            // The row index is the position inside this slot, which is what currentIndex is
            // compared against.
            yearRows.add(buildYearRow(stem, branch, year, tenGod, stars, i));
        }
        // Rows are mounted only after all have been built, so refreshRows can pick the last
        // visible row for the closing style.
        refreshRows();
    }

    /** 大运渲染：数据来自 yearlyCycleMap[decadeIndex+1] / yearlyGodsMap[decadeIndex+1] / yearlyDetailsMap[decadeIndex+1] */
    private void renderDecade(JsonNode bazi, int decadeIndex) {
        // yearly*Map 下标 0 为童限，因此用 decadeIndex+1
        int mapIdx = decadeIndex + 1;
        // Example: decadeIndex 0 reads slot 1 of each yearly map and decadeIndex 2 reads slot 3,
        // because slot 0 holds the childhood years.
        JsonNode cycleMap = bazi.path("yearlyCycleMap");
        JsonNode godsMap = bazi.path("yearlyGodsMap");
        JsonNode detailsMap = bazi.path("yearlyDetailsMap");

        // The size check rejects a mapIdx past the end, including one from a negative decadeIndex
        // below -1, and shows the placeholder instead of a table.
        JsonNode yearCycles = cycleMap.isArray() && cycleMap.size() > mapIdx ? cycleMap.get(mapIdx) : null;
        if (yearCycles == null || !yearCycles.isArray() || yearCycles.size() == 0) {
            timelineBox.getChildren().add(buildLightLabel("无流年数据"));
            return;
        }

        JsonNode yearGods = godsMap.isArray() && godsMap.size() > mapIdx ? godsMap.get(mapIdx) : null;
        JsonNode yearDetails = detailsMap.isArray() && detailsMap.size() > mapIdx ? detailsMap.get(mapIdx) : null;

        buildTable();
        for (int i = 0; i < yearCycles.size(); i++) {
            JsonNode cycle = yearCycles.get(i);
            JsonNode gods = yearGods != null && yearGods.isArray() && yearGods.size() > i ? yearGods.get(i) : null;
            JsonNode details = yearDetails != null && yearDetails.isArray() && yearDetails.size() > i ? yearDetails.get(i) : null;

            String stem = JsonUtils.getText(cycle, "stem");
            String branch = JsonUtils.getText(cycle, "branch");
            int year = JsonUtils.getInt(cycle, "year", 0);
            String tenGod = JsonUtils.getText(details, "tenStar");
            if (tenGod.isEmpty() && !stem.isEmpty() && !dayMaster.isEmpty()) {
                tenGod = BaziCalc.tenGod(dayMaster, stem);
            }
            List<String> stars = new ArrayList<>();
            if (gods != null && gods.isArray()) {
                for (JsonNode g : gods) {
                    String name = g.asText("");
                    if (!name.isEmpty()) stars.add(name);
                }
            }
            yearRows.add(buildYearRow(stem, branch, year, tenGod, stars, i));
        }
        refreshRows();
    }

    /**
     * Returns one of three shapes: 童限 wrapped in the prefix and suffix; the decade stem, branch
     * and 运 wrapped the same way; or, when both are empty outside childhood, a single
     * self-contained "（所属大运：—）" label.
     */
    private Node buildDecadeLabel() {
        HBox row = new HBox(0);
        row.setAlignment(Pos.CENTER_LEFT);
        Label prefix = new Label("（所属大运：");
        prefix.getStyleClass().addAll("wx-gz-13", "text-secondary");
        Label suffix = new Label("）");
        suffix.getStyleClass().addAll("wx-gz-13", "text-secondary");

        Node stemBranch;
        if (inChildhood) {
            Label hint = new Label("童限");
            hint.getStyleClass().add("fortune-warning");
            stemBranch = hint;
        } else if (!decadeStem.isEmpty() || !decadeBranch.isEmpty()) {
            HBox group = new HBox(0);
            group.setAlignment(Pos.CENTER_LEFT);
            Label s = new Label(decadeStem);
            BaziCalc.styleElementBoldLabel(s, decadeStem, 14);
            Label b = new Label(decadeBranch);
            BaziCalc.styleElementBoldLabel(b, decadeBranch, 14);
            Label yun = new Label("运");
            yun.getStyleClass().addAll("wx-gz-13", "text-secondary");
            group.getChildren().addAll(s, b, yun);
            stemBranch = group;
        } else {
            Label hint = new Label("（所属大运：—）");
            hint.getStyleClass().addAll("wx-gz-13", "text-secondary");
            return hint;
        }
        row.getChildren().addAll(prefix, stemBranch, suffix);
        return row;
    }

    /**
     * Cell order and widths here must match the order in which buildYearRow adds its cells, or
     * headers drift from their columns.
     */
    private HBox buildHeaderRow() {
        HBox row = new HBox(0);
        row.getChildren().addAll(
            buildHeaderCell("流年", COL_YEAR_WIDTH, false, Pos.CENTER),
            buildHeaderCell("开始", COL_RANGE_WIDTH, false, Pos.CENTER),
            buildHeaderCell("结束", COL_RANGE_WIDTH, false, Pos.CENTER),
            buildHeaderCell("年龄", COL_AGE_WIDTH, false, Pos.CENTER),
            buildHeaderCell("干支", COL_GANZHI_WIDTH, false, Pos.CENTER),
            buildHeaderCell("十神", COL_TEN_GOD_WIDTH, false, Pos.CENTER),
            buildHeaderCell("地势", COL_STAGE_WIDTH, false, Pos.CENTER),
            buildHeaderCell("自坐", COL_SELF_SEAT_WIDTH, false, Pos.CENTER),
            buildHeaderCell("纳音", COL_NAYIN_WIDTH, false, Pos.CENTER),
            buildHeaderCell("神煞", 0, true, Pos.CENTER_LEFT),
            buildHeaderCell("反馈记录", COL_FEEDBACK_WIDTH, false, Pos.CENTER_LEFT),
            buildHeaderCell("批注", COL_NOTE_WIDTH, false, Pos.CENTER_LEFT)
        );
        return row;
    }

    private HBox buildYearRow(String stem, String branch, int year, String tenGod, List<String> stars, int rowIndex) {
        // Highlighting depends only on position, so the same currentIndex in another decade's
        // panel highlights that decade's row at the same position.
        boolean highlight = (rowIndex == currentIndex);

        HBox row = new HBox(0);
        // The row index is kept as user data on the row node.
        row.setUserData(rowIndex);

        // 年
        VBox yearCell = buildCell(COL_YEAR_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        Label yearLbl = new Label(year + "年");
        yearLbl.getStyleClass().addAll("wx-gz-13", "text-primary");
        yearCell.getChildren().add(yearLbl);

        // 开始
        String[] range = SolarTermCalendar.termRangeParts(year);
        VBox startCell = buildCell(COL_RANGE_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        // range[0] is the start text and range[1] is the end text for the year; either one shows
        // "—" when empty.
        Label startLb = new Label(range[0].isEmpty() ? "—" : range[0]);
        startLb.getStyleClass().add("fortune-sub-12");
        startCell.getChildren().add(startLb);

        // 结束
        VBox endCell = buildCell(COL_RANGE_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        Label endLb = new Label(range[1].isEmpty() ? "—" : range[1]);
        endLb.getStyleClass().add("fortune-sub-12");
        endCell.getChildren().add(endLb);

        // 年龄（出生年算起）
        VBox ageCell = buildCell(COL_AGE_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        // Age counts the birth year as 1: birthYear 1990 and year 2000 give 2000 − 1990 + 1 = 11岁;
        // an unknown birth year (read as 0) shows "—".
        Label ageLb = new Label(birthYear > 0 ? (year - birthYear + 1) + "岁" : "—");
        ageLb.getStyleClass().addAll("wx-gz-12", "text-secondary");
        ageCell.getChildren().add(ageLb);

        // 干支
        VBox ganzhiCell = buildCell(COL_GANZHI_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        HBox ganzhiBox = new HBox(2);
        ganzhiBox.setAlignment(Pos.CENTER);
        Label stemTextLabel = new Label(stem);
        BaziCalc.styleElementBoldLabel(stemTextLabel, stem, 14);
        Label branchTextLabel = new Label(branch);
        BaziCalc.styleElementBoldLabel(branchTextLabel, branch, 14);
        ganzhiBox.getChildren().addAll(stemTextLabel, branchTextLabel);
        ganzhiCell.getChildren().add(ganzhiBox);

        // 十神（带超链接）
        VBox tenCell = buildCell(COL_TEN_GOD_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        // An empty or null ten-god displays "—", but the raw value is still passed to the link
        // helper.
        Label tenLb = new Label(tenGod == null || tenGod.isEmpty() ? "—" : tenGod);
        tenLb.getStyleClass().addAll("wx-gz-12", "text-secondary");
        KnowledgeLinks.linkShishen(tenLb, tenGod);
        tenCell.getChildren().add(tenLb);

        // 地势（日主在本流年地支上的地势，带超链接）
        VBox stageCell = buildCell(COL_STAGE_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        // 地势 pairs the day master with the year's branch; it is left empty, and shown as "—",
        // unless both are known.
        String stage = !dayMaster.isEmpty() && !branch.isEmpty()
            ? BaziCalc.lifeStage(dayMaster, branch)
            : "";
        Label stageLb = new Label(stage.isEmpty() ? "—" : stage);
        stageLb.getStyleClass().addAll("wx-gz-12", "text-secondary");
        KnowledgeLinks.linkChangSheng(stageLb, stage);
        stageCell.getChildren().add(stageLb);

        // 自坐（本流年天干在本流年地支上的地势，带超链接）
        VBox selfSeatCell = buildCell(COL_STAGE_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        // 自坐 differs from 地势 only in using the year's own stem instead of the day master.
        String selfSeat = !stem.isEmpty() && !branch.isEmpty()
            ? BaziCalc.lifeStage(stem, branch)
            : "";
        Label selfSeatLb = new Label(selfSeat.isEmpty() ? "—" : selfSeat);
        selfSeatLb.getStyleClass().addAll("wx-gz-12", "text-secondary");
        KnowledgeLinks.linkChangSheng(selfSeatLb, selfSeat);
        selfSeatCell.getChildren().add(selfSeatLb);

        // 纳音（带超链接）
        VBox nayinCell = buildCell(COL_NAYIN_WIDTH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        String nayin = !stem.isEmpty() && !branch.isEmpty()
            ? BaziCalc.nayin(stem, branch)
            : "";
        Label nayinLb = new Label(nayin.isEmpty() ? "—" : nayin);
        nayinLb.getStyleClass().addAll("wx-gz-12", "text-secondary");
        KnowledgeLinks.linkNayin(nayinLb, nayin);
        nayinCell.getChildren().add(nayinLb);

        // 神煞（带超链接 tag）
        VBox starsCell = buildCell(0, true, Pos.CENTER, new Insets(4, 8, 4, 8));
        // A FlowPane lets several star tags wrap onto extra lines inside the growing column
        // instead of widening the row.
        FlowPane tagsBox = new FlowPane();
        tagsBox.setHgap(6);
        tagsBox.setVgap(2);
        tagsBox.setAlignment(Pos.CENTER_LEFT);
        tagsBox.setMaxWidth(Double.MAX_VALUE);
        if (!stars.isEmpty()) {
            for (String starName : stars) {
                tagsBox.getChildren().add(KnowledgeLinks.createLinkLabel(starName));
            }
        } else {
            Label emptyLb = new Label("—");
            emptyLb.getStyleClass().add("fortune-sub-12-light");
            tagsBox.getChildren().add(emptyLb);
        }
        starsCell.getChildren().add(tagsBox);

        // 反馈记录列（EventRecord，仅 cycleType="流年"）：每条事件一行，吉凶标签 + 事件文本
        VBox feedbackCell = buildCell(COL_FEEDBACK_WIDTH, false, Pos.CENTER_LEFT, new Insets(4, 6, 4, 6));
        // Only events whose cycle type is 流年 and whose year equals this row's year appear; each
        // becomes one line with an optional luck tag and description.
        List<FeedbackData.EventRecord> events = eventsForYear(year);
        if (!events.isEmpty()) {
            for (FeedbackData.EventRecord event : events) {
                HBox eventRow = new HBox(4);
                eventRow.setAlignment(Pos.TOP_LEFT);
                String luck = event.getLuck();
                if (luck != null && !luck.isEmpty()) {
                    Label luckLabel = new Label(luck);
                    // 吉 maps to text-success and 凶 to text-danger; any other non-empty luck text
                    // gets text-warning.
                    String luckStyle = "吉".equals(luck) ? "text-success"
                        : "凶".equals(luck) ? "text-danger"
                        : "text-warning";
                    luckLabel.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", luckStyle);
                    eventRow.getChildren().add(luckLabel);
                }
                String eventText = event.getDescription();
                if (eventText != null && !eventText.trim().isEmpty()) {
                    Label eventLabel = new Label(eventText);
                    eventLabel.setWrapText(true);     // 长文本自动换行
                    // The 80-pixel cap, inside a 120-pixel column, leaves room for the luck tag
                    // and forces long descriptions to wrap.
                    eventLabel.setMaxWidth(80);       // 限制宽度，强制折行
                    eventLabel.getStyleClass().addAll("wx-gz-12", "text-primary");
                    eventRow.getChildren().add(eventLabel);
                }
                feedbackCell.getChildren().add(eventRow);
            }
        } else {
            Label emptyFeeds = new Label("—");
            emptyFeeds.getStyleClass().addAll("wx-gz-12", "text-light");
            feedbackCell.getChildren().add(emptyFeeds);
        }

        // 批注列
        VBox noteCell = annotationCells.yearCell(year, COL_NOTE_WIDTH, COL_FEEDBACK_WIDTH);

        // This order must stay in step with buildHeaderRow.
        row.getChildren().addAll(
            yearCell, startCell, endCell, ageCell,
            ganzhiCell, tenCell, stageCell, selfSeatCell, nayinCell, starsCell,
            feedbackCell, noteCell
        );

        // The highlight class goes on every cell rather than on the row, matching how cell styles
        // such as gods-cell-last are applied.
        if (highlight) {
            for (Node child : row.getChildren()) {
                child.getStyleClass().add("gods-cell-sel");
            }
        }

        return row;
    }

    private VBox buildCell(double width, boolean growWidth, Pos alignment, Insets padding) {
        // A fixed cell gets equal preferred, min and max widths so it cannot shrink or stretch; a
        // growing cell drops the cap and takes the row's leftover width.
        VBox cell = new VBox(2);
        cell.setAlignment(alignment);
        cell.setPadding(padding);
        cell.getStyleClass().add("gods-cell");
        if (growWidth) {
            HBox.setHgrow(cell, Priority.ALWAYS);
            cell.setMaxWidth(Double.MAX_VALUE);
        } else {
            cell.setPrefWidth(width);
            cell.setMinWidth(width);
            cell.setMaxWidth(width);
        }
        return cell;
    }

    private VBox buildHeaderCell(String text, double width, boolean growWidth, Pos alignment) {
        // Header padding is 5 vertically; the growing column uses 8 horizontally, and fixed
        // columns use 4, like their data cells.
        VBox cell = buildCell(width, growWidth, alignment,
            growWidth ? new Insets(5, 8, 5, 8) : new Insets(5, 4, 5, 4));
        cell.getStyleClass().add("gods-cell-header");
        Label lb = new Label(text);
        lb.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", "text-primary");
        cell.getChildren().add(lb);
        return cell;
    }

    private void toggleExpanded() {
        // Only the mounted rows change; the rows are built once and reused, so toggling never
        // rebuilds cells or reloads feedback.
        expanded = !expanded;
        refreshRows();
        collapseButton.setText(expanded ? "收缩 ↑" : "展开 ↓");
    }

    private void refreshRows() {
        // With no table built there is nothing to refresh, so the placeholder label stays
        // untouched.
        if (tableBody == null) return;
        // 保留 header（index 0）只移除数据行
        tableBody.getChildren().remove(1, tableBody.getChildren().size());
        // 清除上次的 cell-last 样式
        for (javafx.scene.layout.HBox row : yearRows) {
            // The last visible row differs between modes (the final row when expanded, the single
            // current row when collapsed), so the closing style is cleared from every row before
            // it is reapplied.
            for (Node child : row.getChildren()) {
                child.getStyleClass().remove("gods-cell-last");
            }
        }
        List<javafx.scene.layout.HBox> visibleRows;
        if (expanded) {
            visibleRows = yearRows;
        } else {
            visibleRows = new ArrayList<>();
            if (!yearRows.isEmpty()) {
                // Collapsed mode shows exactly one row: the current one when currentIndex is in
                // range, otherwise the first.
                int idx = (currentIndex >= 0 && currentIndex < yearRows.size()) ? currentIndex : 0;
                visibleRows.add(yearRows.get(idx));
            }
        }
        // 末行加 cell-last 样式
        for (int i = 0; i < visibleRows.size(); i++) {
            javafx.scene.layout.HBox row = visibleRows.get(i);
            // Only the final visible row gets gods-cell-last, so the closing style follows
            // whichever row is at the bottom.
            if (i == visibleRows.size() - 1) {
                for (Node child : row.getChildren()) {
                    child.getStyleClass().add("gods-cell-last");
                }
            }
            // Rows were removed from tableBody above first; adding a node already in the same
            // children list would make JavaFX reject it as a duplicate child.
            tableBody.getChildren().add(row);
        }
    }

    /** 加载反馈数据，并合并 default 的事件记录；出错时返回 null */
    private FeedbackData loadFeedback() {
        try {
            // Loads by feedbackKey and categoryKey; the result may be null.
            FeedbackData fd = FeedbackStore.getInstance().loadWithLegacy(feedbackKey, categoryKey);
            // 非 default 分类：把 default 的 eventRecords 去重合并进来
            if (!"default".equals(categoryKey)) {
                FeedbackData defaultFd = FeedbackStore.getInstance().load("default");
                if (defaultFd != null && defaultFd.getEventRecords() != null
                        && !defaultFd.getEventRecords().isEmpty()) {
                    if (fd == null) {
                        // With no category data, the default object itself is used, so its events
                        // show without any de-duplication.
                        fd = defaultFd;
                    } else {
                        if (fd.getEventRecords() == null) fd.setEventRecords(new ArrayList<>());
                        for (FeedbackData.EventRecord er : defaultFd.getEventRecords()) {
                            boolean dup = false;
                            for (FeedbackData.EventRecord mine : fd.getEventRecords()) {
                                // An event from "default" is appended only if no existing event
                                // matches it under sameEvent; for example 3 default events of
                                // which 1 matches gives 2 appended.
                                if (FeedbackData.EventRecord.sameEvent(mine, er)) { dup = true; break; }
                            }
                            if (!dup) fd.getEventRecords().add(er);
                        }
                        // The list is sorted again after the merge, so appended events end up in
                        // the same order as native ones.
                        FeedbackData.EventRecord.sortRecords(fd.getEventRecords());
                    }
                }
            }
            return fd;
        } catch (Exception e) {
            // Any load or merge failure yields null, which leaves every feedback cell empty rather
            // than stopping construction.
            return null;
        }
    }

    /**
     * 获取某年所有"流年"事件记录（可能为空）。
     */
    private List<FeedbackData.EventRecord> eventsForYear(int year) {
        List<FeedbackData.EventRecord> out = new ArrayList<>();
        // An empty list is returned instead of null, so buildYearRow can test isEmpty directly.
        if (feedback == null || feedback.getEventRecords() == null) {
            return out;
        }
        for (FeedbackData.EventRecord r : feedback.getEventRecords()) {
            if ("流年".equals(r.getCycleType()) && r.getYear() == year) {
                out.add(r);
            }
        }
        return out;
    }

    private Label buildLightLabel(String text) {
        Label lb = new Label(text);
        lb.getStyleClass().add("fortune-sub-12-light");
        return lb;
    }
}
