/*
 * Builds a JavaFX card that lays out a bazi chart from a JSON result as two stacked grids. The
 * main grid holds column titles, ten gods, stems, branches and hidden stems. The secondary grid
 * holds 地势, 自坐, 空亡, 纳音 and gods. The constructor first turns the JSON nodes into an ordered list
 * of PillarColumn entries, and both grids then render that same list as one label column plus one
 * column per entry. Columns related to the fortune year or luck pair then flash once. The list is
 * kept in a field so the gods toggle can rebuild the secondary grid alone, and clicking a stem
 * while a TextSelection is active reselects the day master through selectPivot and the
 * onPivotChanged callback.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * 八字排盘卡片：主表（柱名/十神/天干/地支/藏干）与次表（地势/自坐/空亡/纳音/神煞）
 */
public class PillarCard extends VBox {

    /** true = 大运/童限、小运、流年、流月、流日、流时排在四柱之后；false = 排在四柱之前 */
    private final boolean luckAfterPillars;
    /** true = 藏干以“干+五行”逐行展示，不附十神 */
    private final boolean simpleHiddenStems;
    /** true = 神煞标题不可折叠，神煞全部显示 */
    private final boolean fixedGodsHeader;

    /**
     * Starts from the stored preference and is flipped by the arrow in addGodsHeader. It only
     * limits the gods lists when fixedGodsHeader is false; a collapsed cell then shows just its
     * first god name.
     */
    private boolean godsExpanded = com.welrinor.desktop.storage.Preferences.getInstance().isExpandGods();

    /** 当前排盘的列集合，重建神煞区时需保持一致 */
    private List<PillarColumn> pillars;

    /**
     * Stem of pillarDetails.day, read once in the constructor. It is the fallback for the
     * effective day stem and decides which day-pillar cells show 日主.
     */
    private final String dayStem;
    /**
     * May be null. When it is null or reports inactive, no stem in the card can be clicked to
     * change the day master.
     */
    private final TextSelection pivotState;
    /**
     * Run after each pivot selection. When null, a selection only updates pivotState.
     */
    private final Runnable onPivotChanged;
    /**
     * Read from root.clientHourUnknown, defaulting to false. When true, the 时柱 column is built as
     * a placeholder in every row.
     */
    private final boolean clientHourUnknown;

    /**
     * Plain chart with no luck or fortune columns, hidden stems listed with their ten gods, and no
     * pivot selection.
     */
    public PillarCard(JsonNode root) {
        this(root, false, null, null);
    }

    /**
     * @param simpleHiddenStems true：藏干以干+五行逐行展示；false：藏干附带十神
     */
    public PillarCard(JsonNode root, boolean simpleHiddenStems, TextSelection pivotState, Runnable onPivotChanged) {
        // Delegates with no luck, fortune or gods nodes, no child limit and no body signs. Natal
        // pillars come first and the gods header is fixed, so every god name is shown.
        this(root, null, null, null, false, false, null, null, null, null, null, null, null, null, null, false, simpleHiddenStems, true,
                pivotState, onPivotChanged);
    }

    /**
     * Any luck or fortune node may be null, and each one present adds a column whose gods list
     * comes from the matching *Gods argument. isChildLimit turns the 大运 slot into a 童限 column, and
     * showBodySigns adds 身宫, 命宫 and 胎元.
     */
    public PillarCard(JsonNode root,
                      JsonNode currentLuck,
                      JsonNode fortuneYear,
                      JsonNode fortuneSub,
                      boolean isChildLimit,
                      boolean showBodySigns,
                      JsonNode currentLuckGods,
                      JsonNode fortuneYearGods,
                      JsonNode fortuneMonthGods,
                      JsonNode fortuneDayGods,
                      JsonNode fortuneHourGods,
                      JsonNode fortuneSubGods,
                      JsonNode fortuneMonth,
                      JsonNode fortuneDay,
                      JsonNode fortuneHour,
                      boolean luckAfterPillars,
                      boolean simpleHiddenStems,
                      boolean fixedGodsHeader,
                      TextSelection pivotState,
                      Runnable onPivotChanged) {
        // Fields are set before anything is built because buildPillarColumns reads
        // luckAfterPillars and clientHourUnknown, and both grids read pivotState and dayStem.
        this.luckAfterPillars = luckAfterPillars;
        this.simpleHiddenStems = simpleHiddenStems;
        this.fixedGodsHeader = fixedGodsHeader;
        this.pivotState = pivotState;
        this.onPivotChanged = onPivotChanged;
        // Every natal pillar and sign column reads its stem and branch from this pillarDetails
        // object.
        JsonNode details = root.path("pillarDetails");
        this.dayStem = JsonUtils.getText(details.path("day"), "stem");
        // 时辰未知时，时柱以占位符显示
        this.clientHourUnknown = root.path("clientHourUnknown").asBoolean(false);

        getStyleClass().add("result-card");
        // 上下留白，两侧不留
        setPadding(new Insets(8, 0, 8, 0));
        setSpacing(2);

        // Always holds the four natal pillars plus up to three sign columns and six luck columns,
        // so the list has between 4 and 13 entries.
        pillars = buildPillarColumns(
                root,
                details,
                currentLuck,
                fortuneYear,
                fortuneSub,
                isChildLimit,
                showBodySigns,
                currentLuckGods,
                fortuneYearGods,
                fortuneMonthGods,
                fortuneDayGods,
                fortuneHourGods,
                fortuneSubGods,
                fortuneMonth,
                fortuneDay,
                fortuneHour);
        // One extra grid column holds the row labels; for example, four natal pillars plus 大运 and
        // 流年 give 7 grid columns.
        int cols = pillars.size() + 1;

        GridPane mainGrid = buildMainGrid(pillars, cols);
        // The main grid must stay at child index 0 and the secondary grid at index 1, because the
        // gods toggle replaces child 1.
        getChildren().add(mainGrid);

        GridPane secondaryGrid = buildSecondaryGrid(pillars, cols);
        getChildren().add(secondaryGrid);

        // 原局与流年/大运有关联时，对应柱全高闪现一次
        flashMatchingPillars(root, fortuneYear, currentLuck, mainGrid, secondaryGrid);
    }

    /** 按流年（{@code fy}）与大运（{@code cl}）干支分析与原局的关系，命中的柱轻闪提示 */
    private void flashMatchingPillars(JsonNode root, JsonNode fy, JsonNode cl,
                                      GridPane mainGrid, GridPane secondaryGrid) {
        // Without a fortune-year node nothing flashes. The length check also stops when the joined
        // stem and branch text is shorter than two characters.
        String fyGz = (fy == null || fy.isMissingNode() || fy.isNull()) ? null
                : JsonUtils.getText(fy, "stem") + JsonUtils.getText(fy, "branch");
        if (fyGz == null || fyGz.length() < 2) {
            return;
        }
        // The luck pair is optional and stays null unless both its stem and branch are non-empty.
        String clGz = null;
        if (cl != null && !cl.isMissingNode() && !cl.isNull()) {
            String s = JsonUtils.getText(cl, "stem");
            String b = JsonUtils.getText(cl, "branch");
            if (!s.isEmpty() && !b.isEmpty()) {
                clGz = s + b;
            }
        }
        // Compares the natal eightChar node with the year pair and the optional luck pair. The
        // result's tags are matched against column titles below.
        StemBranchRelations.RelationResult rel =
                StemBranchRelations.analyze(root.path("eightChar"), fyGz, clGz);
        if (!rel.hasDescriptions()) {
            return;
        }
        // Every column whose title is among the tags flashes in both grids over each grid's
        // current full height.
        for (int i = 0; i < pillars.size(); i++) {
            if (rel.tags.contains(pillars.get(i).title)) {
                int gridCol = i + 1; // 第 0 列是行标签
                flashColumn(mainGrid, gridCol, rowCount(mainGrid));
                flashColumn(secondaryGrid, gridCol, rowCount(secondaryGrid));
            }
        }
    }

    /**
     * Adds a background region covering one grid column for rowSpan rows, starting at row 0, and
     * fades it in and out once.
     */
    private static void flashColumn(GridPane grid, int col, int rowSpan) {
        Region flash = new Region();
        flash.getStyleClass().add("pillar-column-flash");
        flash.setMouseTransparent(true);
        flash.setMaxWidth(Double.MAX_VALUE);
        flash.setMaxHeight(Double.MAX_VALUE);
        GridPane.setRowIndex(flash, 0);
        GridPane.setColumnIndex(flash, col);
        // Keeps the span at one row or more even for a grid where rowCount returns 0.
        GridPane.setRowSpan(flash, Math.max(1, rowSpan));
        GridPane.setFillWidth(flash, true);
        GridPane.setFillHeight(flash, true);
        flash.setOpacity(0);
        // 插在最底层作为背景，不压住文字与按钮
        grid.getChildren().add(0, flash);
        // Two auto-reversed 700 ms cycles take opacity from 0 to 0.55 and back to 0, so the flash
        // lasts 1.4 seconds. The region then stays in the grid, invisible and mouse transparent.
        FadeTransition ft = new FadeTransition(Duration.millis(700), flash);
        ft.setFromValue(0);
        ft.setToValue(0.55);
        ft.setCycleCount(2);
        ft.setAutoReverse(true);
        ft.play();
    }

    /**
     * Height is the largest row index plus row span over all children, with unset values read as
     * row 0 and span 1. For the main grid, the hidden-stem row at index 4 gives 5.
     */
    private static int rowCount(GridPane grid) {
        int rows = 0;
        for (Node n : grid.getChildren()) {
            Integer r = GridPane.getRowIndex(n);
            Integer s = GridPane.getRowSpan(n);
            rows = Math.max(rows, (r == null ? 0 : r) + (s == null ? 1 : s));
        }
        return rows;
    }

    /** 单列定义 */
    private static final class PillarColumn {
        final String title;
        /**
         * Node holding stem and branch. For 童限 it is the natal year node, but its stem and branch
         * are not read.
         */
        final JsonNode node;
        /**
         * Array of god names. It is null when root lacks the key, when the caller passed null, or
         * for 童限.
         */
        final JsonNode godsNode;
        final boolean isChildLimit;
        final boolean isDayPillar;
        final String stem;
        final String branch;
        /** 时辰未知的时柱：仅渲染为居中对齐的 {@code *} */
        final boolean isPlaceholder;

        /**
         * Builds a column that is never a placeholder.
         */
        PillarColumn(String title, JsonNode node, JsonNode godsNode, boolean isChildLimit) {
            this(title, node, godsNode, isChildLimit, false);
        }

        /**
         * isDayPillar depends only on the title text, so only the column titled 日柱 can show 日主.
         * Child-limit columns store empty stem and branch strings instead of reading the node.
         */
        PillarColumn(String title, JsonNode node, JsonNode godsNode, boolean isChildLimit, boolean isPlaceholder) {
            this.title = title;
            this.node = node;
            this.godsNode = godsNode;
            this.isChildLimit = isChildLimit;
            this.isPlaceholder = isPlaceholder;
            this.isDayPillar = "日柱".equals(title);
            this.stem = isChildLimit ? "" : JsonUtils.getText(node, "stem");
            this.branch = isChildLimit ? "" : JsonUtils.getText(node, "branch");
        }
    }

    // ─────────────────────────────────────────────
    // 主表：柱名 → 十神 → 天干 → 地支 → 藏干
    // ─────────────────────────────────────────────

    /**
     * 收集各列：
     * - luckAfterPillars=false：流时 → 流日 → 流月 → 流年 → 小运 → (童限 ? 童限 : 大运) → 身宫/命宫/胎元 → 年 → 月 → 日 → 时
     * - luckAfterPillars=true：身宫/命宫/胎元 → 年 → 月 → 日 → 时 → (童限 ? 童限 : 大运) → 小运 → 流年 → 流月 → 流日 → 流时
     */
    private List<PillarColumn> buildPillarColumns(JsonNode root,
                                                  JsonNode details,
                                                  JsonNode currentLuck,
                                                  JsonNode fortuneYear,
                                                  JsonNode fortuneSub,
                                                  boolean isChildLimit,
                                                  boolean showBodySigns,
                                                  JsonNode currentLuckGods,
                                                  JsonNode fortuneYearGods,
                                                  JsonNode fortuneMonthGods,
                                                  JsonNode fortuneDayGods,
                                                  JsonNode fortuneHourGods,
                                                  JsonNode fortuneSubGods,
                                                  JsonNode fortuneMonth,
                                                  JsonNode fortuneDay,
                                                  JsonNode fortuneHour) {
        // Any luck, fortune or sign columns are appended around the four natal pillars, which are
        // always added in the fixed order 年, 月, 日, 时.
        List<PillarColumn> cols = new ArrayList<>();
        if (!luckAfterPillars) {
            if (hasNode(fortuneHour)) cols.add(new PillarColumn("流时", fortuneHour, fortuneHourGods, false));
            if (hasNode(fortuneDay)) cols.add(new PillarColumn("流日", fortuneDay, fortuneDayGods, false));
            if (hasNode(fortuneMonth)) cols.add(new PillarColumn("流月", fortuneMonth, fortuneMonthGods, false));
            if (hasNode(fortuneYear)) cols.add(new PillarColumn("流年", fortuneYear, fortuneYearGods, false));
            if (hasNode(fortuneSub)) cols.add(new PillarColumn("小运", fortuneSub, fortuneSubGods, false));
            // 童限 takes precedence: when isChildLimit is true, currentLuck is ignored even if
            // present.
            if (isChildLimit) {
                cols.add(new PillarColumn("童限", details.path("year"), null, true));
            } else if (hasNode(currentLuck)) {
                cols.add(new PillarColumn("大运", currentLuck, currentLuckGods, false));
            }
        }
        if (showBodySigns) {
            // Sign gods come from root.get, which returns null for an absent key; buildGodsBox
            // then shows a dash.
            cols.add(new PillarColumn("身宫", details.path("bodySign"), root.get("bodySignGods"), false));
            cols.add(new PillarColumn("命宫", details.path("ownSign"), root.get("ownSignGods"), false));
            cols.add(new PillarColumn("胎元", details.path("fetalOrigin"), root.get("fetalGods"), false));
        }
        // 原局四柱
        cols.add(new PillarColumn("年柱", details.path("year"), root.get("yearGods"), false));
        cols.add(new PillarColumn("月柱", details.path("month"), root.get("monthGods"), false));
        cols.add(new PillarColumn("日柱", details.path("day"), root.get("dayGods"), false));
        // Only the hour pillar can become a placeholder, and only when clientHourUnknown is true.
        cols.add(new PillarColumn("时柱", details.path("hour"), root.get("hourGods"), false, clientHourUnknown));
        if (luckAfterPillars) {
            if (isChildLimit) {
                cols.add(new PillarColumn("童限", details.path("year"), null, true));
            } else if (hasNode(currentLuck)) {
                cols.add(new PillarColumn("大运", currentLuck, currentLuckGods, false));
            }
            if (hasNode(fortuneSub)) cols.add(new PillarColumn("小运", fortuneSub, fortuneSubGods, false));
            if (hasNode(fortuneYear)) cols.add(new PillarColumn("流年", fortuneYear, fortuneYearGods, false));
            if (hasNode(fortuneMonth)) cols.add(new PillarColumn("流月", fortuneMonth, fortuneMonthGods, false));
            if (hasNode(fortuneDay)) cols.add(new PillarColumn("流日", fortuneDay, fortuneDayGods, false));
            if (hasNode(fortuneHour)) cols.add(new PillarColumn("流时", fortuneHour, fortuneHourGods, false));
        }
        return cols;
    }

    /** 构建主 GridPane：标题/十神/天干/地支/藏干纳入同一网格，保证无缝拼接 */
    private GridPane buildMainGrid(List<PillarColumn> pillars, int cols) {
        GridPane grid = createGrid(pillars.size());

        int row = 0;
        // pivotActive controls whether stems are clickable. dayModeOn controls whether the day
        // pillar still shows 日主. effDay is the stem every ten god and 地势 is computed against.
        boolean pivotActive = pivotState != null && pivotState.isActive();
        String effDay = pivotState != null ? pivotState.textOr(dayStem) : dayStem;
        boolean dayModeOn = pivotState != null && pivotState.differsFrom(dayStem);
        // 有大运/童限时画竖线：四柱在后时标在年柱列，四柱在前时标在大运/童限列
        int divCol = -1;
        boolean hasLuckFortune = false;
        for (PillarColumn pc : pillars) {
            if ("大运".equals(pc.title) || "童限".equals(pc.title)) { hasLuckFortune = true; break; }
        }
        if (hasLuckFortune) {
            if (!luckAfterPillars) {
                for (int i = 0; i < pillars.size(); i++) {
                    if ("年柱".equals(pillars.get(i).title)) { divCol = i; break; }
                }
            } else {
                for (int i = 0; i < pillars.size(); i++) {
                    String t = pillars.get(i).title;
                    if ("大运".equals(t) || "童限".equals(t)) { divCol = i; break; }
                }
            }
        }

        // 行 0：列标题
        addTextCell(grid, "", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            addLabelCell(grid, new Label(pillars.get(i).title), i + 1, row, lightStyleClasses());
        }
        row++;

        // 行 1：十神
        addTextCell(grid, "十神", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            boolean isRiZhu = pc.isDayPillar && !dayModeOn;
            // Child-limit and placeholder columns show a dash. The day pillar shows 日主 unless the
            // pivot differs, and every other column asks BaziCalc.tenGod for effDay against its
            // own stem. Every text except 日主, the dash included, goes to linkShishen.
            String text = pc.isChildLimit || pc.isPlaceholder ? "-" : (isRiZhu ? "日主" : BaziCalc.tenGod(effDay, pc.stem));
            Label lbl = new Label(text);
            if (!"日主".equals(text)) KnowledgeLinks.linkShishen(lbl, text);
            addLabelCell(grid, lbl, i + 1, row, primaryStyleClasses());
        }
        row++;

        // 行 2：天干
        addTextCell(grid, "天干", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            if (pc.isPlaceholder) {
                addLabelCell(grid, createMarkerLabel(), i + 1, row, null);
                continue;
            }
            // A child-limit column shows 童 here and 限 in the branch row, and it is never
            // pivotable.
            String stemText = pc.isChildLimit ? "童" : JsonUtils.getText(pc.node, "stem");
            boolean pivotable = pivotActive && !pc.isChildLimit;
            Label lbl = createStemLabel(stemText, pc.isChildLimit, pivotable);
            // 可切换日主时：天干可点选为新日主（童限不可选）
            if (pivotable && stemText != null && !stemText.isEmpty()) {
                lbl.getStyleClass().add("pivot-selectable");
                if (stemText.equals(pivotState.getText())) lbl.getStyleClass().add("pivot-selected");
                lbl.setOnMouseClicked(e -> selectPivot(stemText));
            }
            addLabelCell(grid, lbl, i + 1, row, null);
        }
        row++;

        // 行 3：地支
        addTextCell(grid, "地支", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            if (pc.isPlaceholder) {
                addLabelCell(grid, createMarkerLabel(), i + 1, row, null);
                continue;
            }
            String text = pc.isChildLimit ? "限" : JsonUtils.getText(pc.node, "branch");
            // Branches reuse the stem label styling but are never pivotable.
            Label lbl = createStemLabel(text, pc.isChildLimit, false);
            addLabelCell(grid, lbl, i + 1, row, null);
        }
        row++;

        // 行 4：藏干
        int spanStart = row;
        // 整行背景块，置于最底层
        Region connector = new Region();
        connector.setMaxWidth(Double.MAX_VALUE);
        connector.setMaxHeight(Double.MAX_VALUE);
        GridPane.setRowIndex(connector, spanStart);
        GridPane.setColumnIndex(connector, 0);
        GridPane.setColumnSpan(connector, cols);
        GridPane.setValignment(connector, VPos.CENTER);
        connector.getStyleClass().add("pillars-row-bg");
        // Inserted at index 0 so it is drawn under the hidden-stem boxes of the same row.
        grid.getChildren().add(0, connector);

        addTextCell(grid, "藏干", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            VBox box;
            // Child-limit and placeholder columns get a dash box. Otherwise simpleHiddenStems
            // chooses between stem-and-element lines and stem-and-ten-god pairs.
            if (pc.isChildLimit || pc.isPlaceholder) {
                box = createBlankBox();
            } else if (simpleHiddenStems) {
                box = buildHiddenStemsPlain(pc, pivotActive);
            } else {
                box = buildHiddenStemsWithGods(pc, effDay, dayModeOn, pivotActive);
            }
            addRegionCell(grid, box, i + 1, row, null);
        }

        // A divider is drawn only when a 大运 or 童限 column exists.
        if (divCol >= 0) {
            // 跨天干、地支两行的竖向分隔线
            Region vline = new Region();
            vline.setMaxWidth(Double.MAX_VALUE);
            vline.setMaxHeight(Double.MAX_VALUE);
            vline.setMouseTransparent(true);
            GridPane.setRowIndex(vline, 2);
            GridPane.setRowSpan(vline, 2);
            GridPane.setColumnIndex(vline, divCol + 1);
            GridPane.setValignment(vline, VPos.CENTER);
            vline.getStyleClass().add("pillar-vline");
            // Added last, so it draws above the stem and branch labels. Being mouse transparent,
            // it does not block clicks on them.
            grid.getChildren().add(vline);
        }

        return grid;
    }

    /** 次级网格：地势 | 自坐 | 空亡 | 纳音 | 神煞 */
    private GridPane buildSecondaryGrid(List<PillarColumn> pillars, int cols) {
        GridPane grid = createGrid(pillars.size());

        int row = 0;
        // Uses the same effective day stem as the main grid, so a pivot changes the 地势 row. The 自坐
        // row always pairs each column's own stem and branch.
        String effDay = pivotState != null ? pivotState.textOr(dayStem) : dayStem;

        // 地势
        addTextCell(grid, "地势", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            String text = (pc.isChildLimit || pc.isPlaceholder) ? "-" : BaziCalc.lifeStage(effDay, pc.branch);
            Label lbl = new Label(text);
            if (!"-".equals(text)) KnowledgeLinks.linkChangSheng(lbl, text);
            addLabelCell(grid, lbl, i + 1, row, primaryStyleClasses());
        }
        row++;

        // 自坐
        addTextCell(grid, "自坐", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            String text = (pc.isChildLimit || pc.isPlaceholder) ? "-" : BaziCalc.lifeStage(pc.stem, pc.branch);
            Label lbl = new Label(text);
            if (!"-".equals(text)) KnowledgeLinks.linkChangSheng(lbl, text);
            addLabelCell(grid, lbl, i + 1, row, primaryStyleClasses());
        }
        row++;

        // 空亡
        addTextCell(grid, "空亡", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            // Both void branches and nayin are derived from the column's own stem and branch pair,
            // never from the day stem.
            String text = (pc.isChildLimit || pc.isPlaceholder) ? "-" : BaziCalc.voidBranches(pc.stem, pc.branch);
            Label lbl = new Label(text);
            lbl.getStyleClass().add("fortune-sub-12-primary");
            addLabelCell(grid, lbl, i + 1, row, null);
        }
        row++;

        // 纳音
        addTextCell(grid, "纳音", 0, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            String text = (pc.isChildLimit || pc.isPlaceholder) ? "-" : BaziCalc.nayin(pc.stem, pc.branch);
            Label lbl = new Label(text);
            lbl.getStyleClass().add("fortune-sub-12-primary");
            if (!"-".equals(text)) KnowledgeLinks.linkNayin(lbl, text);
            addLabelCell(grid, lbl, i + 1, row, null);
        }
        row++;

        // 神煞（标题可折叠）
        addGodsHeader(grid, row);
        for (int i = 0; i < pillars.size(); i++) {
            PillarColumn pc = pillars.get(i);
            // A placeholder hour column shows a dash even when root.hourGods has entries.
            JsonNode godsNode = pc.isPlaceholder ? null : pc.godsNode;
            VBox cell = buildGodsBox(godsNode);
            addTopRegionCell(grid, cell, i + 1, row, null);
        }

        return grid;
    }

    /**
     * With fixedGodsHeader the header is a static label. Otherwise it carries an arrow that flips
     * godsExpanded, saves the new value to Preferences and rebuilds only the secondary grid from
     * the stored pillars.
     */
    private void addGodsHeader(GridPane grid, int row) {
        Label header = new Label("神煞");
        header.getStyleClass().addAll(lightStyleClasses().split("\\s+"));
        if (fixedGodsHeader) {
            grid.add(header, 0, row);
            GridPane.setHalignment(header, HPos.CENTER);
            GridPane.setValignment(header, VPos.TOP);
            return;
        }
        // Arrow and tooltip reflect the state at build time. They refresh because each toggle
        // builds a new header inside the new grid.
        Label arrow = new Label(godsExpanded ? "▲" : "▼");
        arrow.getStyleClass().add("gods-toggle-arrow");
        arrow.setCursor(Cursor.HAND);
        javafx.scene.control.Tooltip.install(arrow, new javafx.scene.control.Tooltip(godsExpanded ? "收起神煞" : "展开神煞"));
        arrow.setOnMouseClicked(e -> {
            godsExpanded = !godsExpanded;
            com.welrinor.desktop.storage.Preferences.getInstance().setExpandGods(godsExpanded);
            // 只重建次级网格，主表不刷新
            getChildren().set(1, buildSecondaryGrid(pillars, pillars.size() + 1));
        });
        // 标题居中、折叠箭头靠右
        StackPane box = new StackPane(header);
        StackPane.setAlignment(header, Pos.TOP_CENTER);
        StackPane.setAlignment(arrow, Pos.TOP_RIGHT);
        StackPane.setMargin(arrow, new Insets(0, 2, 0, 0));
        box.getChildren().add(arrow);
        grid.add(box, 0, row);
        GridPane.setHalignment(box, HPos.CENTER);
        GridPane.setValignment(box, VPos.TOP);
    }

    // ─────────────────────────────────────────────
    // 底层工具：创建 Grid 和单元格
    // ─────────────────────────────────────────────

    private GridPane createGrid(int pillarCount) {
        GridPane grid = new GridPane();
        // 列与列之间无缝，只有行之间留 6px 间距
        grid.setHgap(0);
        grid.setVgap(6);
        // 撑满卡片宽度
        grid.setMaxWidth(Double.MAX_VALUE);

        // The remaining 92 percent is split evenly: 4 pillars get 23 percent each and 13 get about
        // 7.08. pillarCount is never zero because the list always holds the four natal pillars.
        double colPct = (100.0 - 8.0) / pillarCount; // 第 0 列占 8%，其余平分
        ColumnConstraints c0 = new ColumnConstraints();
        c0.setPercentWidth(8);
        c0.setMinWidth(0);
        grid.getColumnConstraints().add(c0);

        for (int i = 0; i < pillarCount; i++) {
            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(colPct);
            c.setMinWidth(0);
            c.setMaxWidth(Double.MAX_VALUE);
            c.setFillWidth(true);
            grid.getColumnConstraints().add(c);
        }
        return grid;
    }

    /**
     * Row label in column 0, styled light and centered both ways.
     */
    private static void addTextCell(GridPane grid, String text, int col, int row) {
        Label lbl = new Label(text);
        lbl.getStyleClass().addAll(lightStyleClasses().split("\\s+"));
        grid.add(lbl, col, row);
        GridPane.setHalignment(lbl, HPos.CENTER);
        GridPane.setValignment(lbl, VPos.CENTER);
    }

    /**
     * extraClass is a space-separated list of style classes; null or empty adds none.
     */
    private static void addLabelCell(GridPane grid, Label lbl, int col, int row, String extraClass) {
        lbl.setAlignment(Pos.CENTER);
        if (extraClass != null && !extraClass.isEmpty()) {
            lbl.getStyleClass().addAll(extraClass.split("\\s+"));
        }
        grid.add(lbl, col, row);
        GridPane.setHalignment(lbl, HPos.CENTER);
        GridPane.setValignment(lbl, VPos.CENTER);
        GridPane.setHgrow(lbl, Priority.ALWAYS);
    }

    private static void addRegionCell(GridPane grid, Region region, int col, int row, String extraClass) {
        if (extraClass != null && !extraClass.isEmpty()) {
            region.getStyleClass().addAll(extraClass.split("\\s+"));
        }
        grid.add(region, col, row);
        GridPane.setHalignment(region, HPos.CENTER);
        GridPane.setValignment(region, VPos.CENTER);
        GridPane.setFillWidth(region, true);
        GridPane.setHgrow(region, Priority.ALWAYS);
    }

    /**
     * Top-aligned so gods lists of different lengths start on the same line.
     */
    private static void addTopRegionCell(GridPane grid, Region region, int col, int row, String extraClass) {
        region.setMaxWidth(Double.MAX_VALUE);
        if (extraClass != null && !extraClass.isEmpty()) {
            region.getStyleClass().addAll(extraClass.split("\\s+"));
        }
        grid.add(region, col, row);
        GridPane.setHalignment(region, HPos.CENTER);
        GridPane.setValignment(region, VPos.TOP);
        GridPane.setFillWidth(region, true);
        GridPane.setHgrow(region, Priority.ALWAYS);
    }

    /**
     * 时辰未知时柱的占位 {@code *}：居中对齐，样式与天干/地支单元格一致，不按五行着色。
     */
    private static Label createMarkerLabel() {
        // Uses the stem size and weight classes but adds no element color.
        Label lbl = new Label("*");
        lbl.getStyleClass().addAll("stem-label", "wx-gz-18", "wx-gz-bold", "fortune-sub-12-light");
        return lbl;
    }

    /**
     * Serves both the stem and branch rows. isPivotable is only true in the stem row.
     */
    private static Label createStemLabel(String text, boolean isChildLimit, boolean isPivotable) {
        Label stemLabel = new Label(text);
        stemLabel.getStyleClass().add("stem-label");
        if (isChildLimit) {
            stemLabel.getStyleClass().addAll("text-warning", "text-bold");
        } else if (isPivotable) {
            // 可点选的天干：大号字，五行粗体样式
            BaziCalc.styleElementBoldOnly(stemLabel, stemLabel.getText(), 18);
        } else {
            // 天干/地支：大号字，按五行着色
            BaziCalc.styleElementBoldLabel(stemLabel, stemLabel.getText(), 18);
        }
        return stemLabel;
    }

    // ─────────────────────────────────────────────
    // 藏干
    // ─────────────────────────────────────────────

    /** 藏干逐行展示为“干+五行”（simpleHiddenStems=true） */
    private VBox buildHiddenStemsPlain(PillarColumn pc, boolean pivotActive) {
        // Each hidden stem becomes one line, such as 甲木. When BaziCalc.hiddenStems returns
        // nothing, the box shows a single dash.
        VBox col = new VBox(2);
        col.setAlignment(Pos.CENTER);
        col.setMaxWidth(Double.MAX_VALUE);
        col.setPadding(new Insets(4, 2, 4, 2));
        String[] hiddenStems = BaziCalc.hiddenStems(pc.branch);
        if (hiddenStems.length == 0) {
            col.getChildren().add(createDashLabel());
            return col;
        }
        for (String stemName : hiddenStems) {
            String elem = elementOfStem(stemName);
            String display = elem.isEmpty() ? stemName : stemName + elem;
            Label lbl = new Label(display);
            // With a pivot active, each line gets element styling through styleElementOnly and
            // becomes clickable.
            if (pivotActive) {
                BaziCalc.styleElementOnly(lbl, stemName, 12);
                bindPivotSelection(lbl, stemName);
            } else {
                BaziCalc.styleElementLabel(lbl, stemName, 12);
            }
            col.getChildren().add(lbl);
        }
        return col;
    }

    /** 标记可选/已选态并绑定点击切换日主 */
    private void bindPivotSelection(Node node, String stem) {
        // Safe to call without a pivot; it then leaves the node untouched.
        if (pivotState == null) return;
        node.getStyleClass().add("pivot-selectable");
        if (stem.equals(pivotState.getText())) node.getStyleClass().add("pivot-selected");
        bindPivotClick(node, stem);
    }

    private void bindPivotClick(Node node, String stem) {
        node.setCursor(javafx.scene.Cursor.HAND);
        node.setOnMouseClicked(e -> selectPivot(stem));
    }

    /**
     * Only updates pivotState and runs the callback. The labels in this card are built once, so
     * showing results for the new day master depends on what onPivotChanged does.
     */
    private void selectPivot(String stem) {
        if (pivotState == null) return;
        pivotState.select(stem);
        if (onPivotChanged != null) onPivotChanged.run();
    }

    /** 天干→五行（用于藏干 "甲木" 式展示） */
    private static String elementOfStem(String stem) {
        // Only the first character is read; a null, empty or unknown stem gives an empty string,
        // so the caller shows the stem alone.
        if (stem == null || stem.isEmpty()) return "";
        return switch (stem.charAt(0)) {
            case '甲', '乙' -> "木";
            case '丙', '丁' -> "火";
            case '戊', '己' -> "土";
            case '庚', '辛' -> "金";
            case '壬', '癸' -> "水";
            default -> "";
        };
    }

    /**
     * Each hidden stem is paired with its ten god against the effective day stem. When no god name
     * comes back, the stem appears alone.
     */
    private VBox buildHiddenStemsWithGods(PillarColumn pc, String effDayStem, boolean dayModeOn, boolean pivotActive) {
        VBox col = new VBox(2);
        col.setAlignment(Pos.CENTER);
        col.setMaxWidth(Double.MAX_VALUE);
        col.setPadding(new Insets(4, 2, 4, 2));

        String[] hiddenStems = BaziCalc.hiddenStems(pc.branch);
        if (hiddenStems.length == 0) {
            col.getChildren().add(createDashLabel());
            return col;
        }

        for (String stemName : hiddenStems) {
            // 日主 appears only in the day pillar, on the hidden stem equal to the original dayStem,
            // and only while the pivot does not differ. For example, if dayStem is 甲 and the
            // branch lists 甲, that entry reads 日主.
            boolean isRiZhu = pc.isDayPillar && stemName.equals(dayStem) && !dayModeOn;
            String godName = isRiZhu ? "日主" : BaziCalc.tenGod(effDayStem, stemName);

            // 藏干
            Label stemLbl = new Label(stemName);
            if (pivotActive) BaziCalc.styleElementOnly(stemLbl, stemName, 12);
            else BaziCalc.styleElementLabel(stemLbl, stemName, 12);

            // When there is no god name, the stem label alone carries the pivot classes and click.
            if (godName.isEmpty()) {
                if (pivotActive) bindPivotSelection(stemLbl, stemName);
                col.getChildren().add(stemLbl);
                continue;
            }

            // 十神
            Label godLbl = new Label(godName);
            godLbl.getStyleClass().add("fortune-sub-12-primary");
            if (!"日主".equals(godName)) KnowledgeLinks.linkShishen(godLbl, godName);

            HBox pair = new HBox(2);
            pair.setAlignment(Pos.CENTER);
            pair.getChildren().addAll(stemLbl, godLbl);
            // Pivot classes go on the whole pair, but the click is bound only to the stem label.
            if (pivotActive) {
                pair.getStyleClass().add("pivot-selectable");
                if (stemName.equals(pivotState.getText())) pair.getStyleClass().add("pivot-selected");
                bindPivotClick(stemLbl, stemName);
            }
            col.getChildren().add(pair);
        }
        return col;
    }

    /**
     * Blank box for child-limit and placeholder columns.
     */
    private VBox createBlankBox() {
        VBox col = new VBox();
        col.setAlignment(Pos.CENTER);
        col.setPadding(new Insets(4, 2, 4, 2));
        col.getChildren().add(createDashLabel());
        return col;
    }

    /**
     * Lists one label per god name. Null, JSON null, non-array or empty input shows a single dash.
     */
    private VBox buildGodsBox(JsonNode godsNode) {
        VBox col = new VBox(2);
        col.setAlignment(Pos.TOP_CENTER);
        col.setPadding(new Insets(4, 2, 4, 2));

        if (godsNode == null || godsNode.isNull() || !godsNode.isArray() || godsNode.size() == 0) {
            col.getChildren().add(createDashLabel());
            return col;
        }

        int visibleCount = 0;
        for (JsonNode g : godsNode) {
            // Entries that are not value nodes, or whose text is empty, are skipped without
            // counting.
            String gName = g.isValueNode() ? g.asText() : "";
            if (gName.isEmpty()) continue;
            Label gLbl = new Label(gName);
            gLbl.getStyleClass().add("wx-gz-11");
            // 按神煞名附加样式
            gLbl.getStyleClass().add(KnowledgeLinks.godsStyleClass(gName));
            KnowledgeLinks.linkShensha(gLbl, gName);
            col.getChildren().add(gLbl);
            visibleCount++;
            // When collapsible and collapsed, the loop stops after the first name actually shown,
            // so only one god appears.
            if (!fixedGodsHeader && !godsExpanded && visibleCount >= 1) {
                break;
            }
        }

        // Covers arrays where every entry was skipped, so the cell never renders empty.
        if (col.getChildren().isEmpty()) {
            col.getChildren().add(createDashLabel());
        }
        return col;
    }

    private static Label createDashLabel() {
        Label lbl = new Label("-");
        lbl.getStyleClass().add("fortune-sub-12-light");
        return lbl;
    }

    /**
     * Returned as one space-separated string that callers split into separate style classes.
     */
    private static String lightStyleClasses() {
        return "wx-gz-12 text-light";
    }

    private static String primaryStyleClasses() {
        return "wx-gz-12 text-primary";
    }

    /**
     * Treats Java null and JSON null as absent. Any other node, including a missing node, counts
     * as present.
     */
    private static boolean hasNode(JsonNode n) {
        return n != null && !n.isNull();
    }

}
