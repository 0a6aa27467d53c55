/*
 * Builds the decade-luck (大运) table for one chart from its JSON node: a title row with the start
 * date and direction, a header, an optional 童限 row, and then one row for each entry of
 * decadeFortunes. Every row's dates come from a single transition date, built from
 * childLimit.endYear plus the first cycle's transition month and day, with ten years added per
 * cycle index. Ten-god text comes from decadeDetailsMap or is computed locally, and 神煞 tags come
 * from decadeGodsMap, both matched to decadeFortunes by index. Feedback records are loaded once in
 * the constructor and filtered per cycle, and the 批注 column comes from a shared AnnotationPanel.
 * Each row builder must add eleven cells, in the header's order, so that the columns line up.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 大运排盘面板
 * <p>
 * 展示大运排盘信息，包括起运时间与大运列表，选中的大运整行高亮。
 */
public class DecadePanel extends VBox {
    /**
     * Raw day stem from eightChar.dayStem, kept as it appears in the JSON.
     */
    private final String dayStem;
    /**
     * Day stem after optional text conversion, used for every local BaziCalc lookup. It equals
     * dayStem when no TextSelection is given.
     */
    private final String localDayStem;
    /**
     * Loaded once when the panel is built and may be null if loading failed. In that case every
     * feedback cell shows "—".
     */
    private final FeedbackData feedbackData;
    private final String recordKey;
    private final String note;
    private final String profileKey;
    /**
     * Supplies the 批注 cell for each decade row, keyed by cycle index.
     */
    private final AnnotationPanel annotationCells;

    // 列宽常量
    private static final double luckColWidth = 56;    // 大运列（含天干地支）
    /**
     * Header cells and data cells share these widths. Changing one constant resizes that column in
     * every row, so the grid stays aligned.
     */
    private static final double dateColWidth = 75;    // 日期列（开始/结束）
    private static final double ageColWidth = 64;     // 年龄列
    private static final double godColWidth = 54;     // 十神
    private static final double positionColWidth = 54; // 地势列
    private static final double selfSitColWidth = 54;  // 自坐列
    private static final double soundColWidth = 64;    // 纳音列
    private static final double feedbackColWidth = 120; // 反馈记录列
    private static final double noteColWidth = 140;    // 批注列
    
    // 十天干，偶数位为阳干
    private static final String[] heavenlyStems = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};

    /**
     * Editable panel with no note and no text conversion.
     */
    public DecadePanel(JsonNode eightChar, int selectedIndex, String recordKey) {
        this(eightChar, selectedIndex, recordKey, false, "", null);
    }

    /**
     * Same as the first overload, but readOnly is passed on to the AnnotationPanel.
     */
    public DecadePanel(JsonNode eightChar, int selectedIndex, String recordKey, boolean readOnly) {
        this(eightChar, selectedIndex, recordKey, readOnly, "", null);
    }

    /**
     * selectedIndex -1 highlights the 童限 row and 0..n-1 highlights that decade row. Any other
     * value highlights nothing.
     */
    public DecadePanel(JsonNode eightChar, int selectedIndex, String recordKey, boolean readOnly, String note, TextSelection textSelection) {
        // 日干，以及经文本转换后用于本地计算的日干
        this.dayStem = JsonUtils.getText(eightChar.path("eightChar"), "dayStem");
        // Without a TextSelection, local calculations use the day stem unchanged.
        this.localDayStem = textSelection != null ? textSelection.textOr(dayStem) : dayStem;

        this.recordKey = recordKey;
        this.note = note == null ? "" : note;
        // profileKey and recordKey must be assigned before loadFeedbackData runs, because that
        // method reads both fields.
        this.profileKey = AnnotationPanel.chartKeyOf(eightChar);
        this.feedbackData = loadFeedbackData();
        this.annotationCells = new AnnotationPanel(recordKey, eightChar, readOnly, note);

        setSpacing(8);
        setPadding(new Insets(16, 0, 16, 0));

        // 标题区：大运排盘 + 起运时间
        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("大运排盘");
        title.getStyleClass().add("module-title");
        // The title row is added before the cycle data is checked, so buildStartInfo handles an
        // empty cycle list on its own and then shows "—".
        titleRow.getChildren().addAll(title, buildStartInfo(eightChar));
        getChildren().add(titleRow);

        // 获取大运数据
        JsonNode decadeFortunes = eightChar.path("decadeFortunes");
        // With no cycles the panel holds only the title row and the placeholder. The table is
        // never built.
        if (decadeFortunes == null || !decadeFortunes.isArray() || decadeFortunes.size() == 0) {
            getChildren().add(createPlaceholderLabel("无大运数据"));
            return;
        }

        JsonNode decadeGodsMap = eightChar.path("decadeGodsMap");
        JsonNode decadeDetailsMap = eightChar.path("decadeDetailsMap");
        // Null when the transition date cannot be built. Every start and end cell then shows "—",
        // and so does the end of 童限.
        LocalDate startTime = computeTransitionDate(eightChar, decadeFortunes.get(0));
        
        JsonNode birthTime = eightChar.path("birthTime");
        LocalDate birthDate = null;
        int sy = JsonUtils.getInt(birthTime, "year", 0);
        int sm = JsonUtils.getInt(birthTime, "month", 0);
        int sd = JsonUtils.getInt(birthTime, "day", 0);
        // A birth date is only built when year, month and day are all positive. Otherwise the 童限
        // start cell shows "—".
        if (sy > 0 && sm > 0 && sd > 0) {
            birthDate = LocalDate.of(sy, sm, sd);
        }

        // 主表格框 - 采用 VBox 容纳的网格线
        VBox gridOutline = new VBox(0);
        gridOutline.getStyleClass().add("gods-table-outline");
        
        // 表头行
        HBox headerRow = new HBox(0);
        // Eleven columns. Only 神煞 has no fixed width: fill=true makes it take the remaining
        // horizontal space.
        headerRow.getChildren().addAll(
            buildHeaderCell("大运", luckColWidth),
            buildHeaderCell("开始", dateColWidth),
            buildHeaderCell("结束", dateColWidth),
            buildHeaderCell("年龄", ageColWidth),
            buildHeaderCell("十神", godColWidth),
            buildHeaderCell("地势", positionColWidth),
            buildHeaderCell("自坐", selfSitColWidth),
            buildHeaderCell("纳音", soundColWidth),
            buildHighlightHeaderCell("神煞", 0, true),
            buildHeaderCell("反馈记录", feedbackColWidth),
            buildHeaderCell("批注", noteColWidth)
        );
        gridOutline.getChildren().add(headerRow);

        // 收集所有数据行
        java.util.List<HBox> allRows = new java.util.ArrayList<>();

        // 童限行（起运年龄不小于 2 岁时显示）
        int childLimitMonths = JsonUtils.getInt(decadeFortunes.get(0), "startAge", 0);
        // The age range comes from the first cycle's startAge. For example, 8 gives "1-7岁" and 2
        // gives "1-1岁". Below 2 no 童限 row is added.
        if (childLimitMonths >= 2) {
            // 童限 ends the day before the first cycle starts, e.g. a start of 2001/3/5 gives an end
            // of 2001/3/4.
            String childEndStr = startTime != null ? formatDate(startTime.minusDays(1)) : "—";
            String childStartStr = birthDate != null ? formatDate(birthDate) : "—";
            allRows.add(buildChildLimitRow(childStartStr, childEndStr, "1-" + (childLimitMonths - 1) + "岁", selectedIndex == -1));
        }

        // 构建大运数据行
        for (int i = 0; i < decadeFortunes.size(); i++) {
            JsonNode luck = decadeFortunes.get(i);
            String stem = JsonUtils.getText(luck, "stem");
            String branch = JsonUtils.getText(luck, "branch");
            int startAge = JsonUtils.getInt(luck, "startAge", 0);
            int endAge = JsonUtils.getInt(luck, "endAge", 0);
            
            boolean isSelected = (i == selectedIndex);

            // 计算大运起止阳历日期
            String startDateStr = "—";
            String endDateStr = "—";
            if (startTime != null) {
                // Dates depend only on the cycle index, not on startAge or endAge. For i=2 and a
                // start of 2001/3/5, the cycle runs from 2021/3/5 to 2031/3/4.
                LocalDate currentLuckStart = startTime.plusYears(i * 10L);
                LocalDate currentLuckEnd = currentLuckStart.plusYears(10).minusDays(1);
                startDateStr = formatDate(currentLuckStart);
                endDateStr = formatDate(currentLuckEnd);
            }

            // 十神：优先使用报文数据，缺失时本地计算
            String godStr = "";
            // An entry missing from decadeDetailsMap, or an empty tenStar, falls back to the local
            // calculation. If both are empty the cell shows "—".
            if (decadeDetailsMap.isArray() && i < decadeDetailsMap.size()) {
                godStr = JsonUtils.getText(decadeDetailsMap.get(i), "tenStar");
            }
            if (godStr.isEmpty() && !localDayStem.isEmpty()) {
                godStr = BaziCalc.tenGod(localDayStem, stem);
            }

            // 该步大运的神煞列表
            JsonNode gods = null;
            // gods stays null when the map is absent or shorter than the cycle list, and
            // buildTagsCell then shows "—".
            if (decadeGodsMap.isArray() && i < decadeGodsMap.size()) {
                gods = decadeGodsMap.get(i);
            }

            HBox dataRow = buildDecadeRow(
                i,
                stem,
                branch,
                startDateStr,
                endDateStr,
                startAge + "-" + endAge + "岁",
                godStr.isEmpty() ? "—" : godStr,
                gods,
                isSelected
            );
            
            // 为最后一行添加 gods-cell-last 样式
            if (i == decadeFortunes.size() - 1) {
                // Only the final decade row is marked, on every one of its cells. The 童限 row, when
                // present, always comes before it.
                for (javafx.scene.Node node : dataRow.getChildren()) {
                    node.getStyleClass().add("gods-cell-last");
                }
            }
            
            allRows.add(dataRow);
        }
        
        // 添加所有行到网格
        for (HBox row : allRows) {
            // allRows keeps insertion order, so 童限 appears above the first decade row.
            gridOutline.getChildren().add(row);
        }

        getChildren().add(gridOutline);
    }

    /**
     * 构建起运信息文本（顺行/逆行 + 起运时间）
     */
    private javafx.scene.Node buildStartInfo(JsonNode eightChar) {
        // Recomputes the transition date separately from the constructor, because it runs before
        // the constructor has checked that cycles exist.
        HBox hbox = new HBox(0);
        hbox.setAlignment(Pos.CENTER_LEFT);
        
        JsonNode decadeFortunes = eightChar.path("decadeFortunes");
        // With no cycles luck0 is null, computeTransitionDate returns null, and the date prints as
        // "—".
        JsonNode luck0 = decadeFortunes.isArray() && decadeFortunes.size() > 0 ? decadeFortunes.get(0) : null;
        LocalDate startTime = computeTransitionDate(eightChar, luck0);
        String startTimeStr = startTime != null ? formatDate(startTime) : "—";

        Label start = new Label("（起运时间：" + startTimeStr + "  ");
        start.getStyleClass().addAll("wx-gz-13", "text-secondary");
        hbox.getChildren().add(start);

        String yearStem = JsonUtils.getText(eightChar.path("eightChar"), "yearStem");
        // A missing gender counts as male.
        String gender = JsonUtils.getText(eightChar, "gender", "男");
        // An empty or unrecognised year stem counts as yin.
        boolean yangStem = !yearStem.isEmpty() && isYangStem(yearStem);
        boolean malePolarity = "男".equals(gender);
        // Forward (顺行) for a yang-stem male or a yin-stem female. For example, year stem 甲 with 男
        // is forward, and 甲 with 女 is backward.
        boolean forward = (yangStem && malePolarity) || (!yangStem && !malePolarity);

        // Both polarity labels are always shown. Only the one matching the gender gets the active
        // yang or yin style; the other stays text-secondary.
        if (forward) {
            hbox.getChildren().add(createPolarityLabel("阳男", malePolarity, true));
            hbox.getChildren().add(createYinYangLabel("阴女", !malePolarity, false));
        } else {
            hbox.getChildren().add(createPolarityLabel("阴男", malePolarity, false));
            hbox.getChildren().add(createYinYangLabel("阳女", !malePolarity, true));
        }
        Label suffix = new Label(" " + (forward ? "顺行" : "逆行") + "）");
        suffix.getStyleClass().addAll("wx-gz-13", "text-secondary");
        hbox.getChildren().add(suffix);

        return hbox;
    }

    private Label createPolarityLabel(String text, boolean active, boolean isYang) {
        Label label = new Label(text);
        // Inactive labels get no yin or yang class at all, only text-secondary.
        String styleClass = active ? (isYang ? "decade-yang-on" : "decade-yin-on") : "text-secondary";
        label.getStyleClass().addAll("wx-gz-13", styleClass);
        return label;
    }

    private Label createYinYangLabel(String text, boolean active, boolean isYang) {
        return createPolarityLabel(text, active, isYang);
    }

    private boolean isYangStem(String stem) {
        for (int i = 0; i < heavenlyStems.length; i++) {
            // Even indices are yang: 甲 (0) is yang and 乙 (1) is yin. A stem not in the list is
            // treated as yin.
            if (heavenlyStems[i].equals(stem)) return (i % 2 == 0);
        }
        return false;
    }

    private LocalDate computeTransitionDate(JsonNode eightChar, JsonNode luck0) {
        // The year comes from childLimit.endYear, and the month and day come from the first cycle.
        // If any of them is missing or zero, the result is null.
        if (luck0 == null) return null;
        JsonNode childInfo = eightChar.path("childLimit");
        int year = JsonUtils.getInt(childInfo, "endYear", 0);
        int month = JsonUtils.getInt(luck0, "transitionSolarMonth", 0);
        int day = JsonUtils.getInt(luck0, "transitionDay", 0);
        if (year > 0 && month > 0 && day > 0) {
            try {
                return LocalDate.of(year, month, day);
            } catch (Exception e) { return null; }
        }
        return null;
    }

    private String formatDate(LocalDate date) {
        // There is no zero padding, so 5 March 2001 prints as 2001/3/5.
        return date.getYear() + "/" + date.getMonthValue() + "/" + date.getDayOfMonth();
    }

    private HBox buildChildLimitRow(String startDate, String endDate, String ageStr, boolean isSelected) {
        HBox row = new HBox(0);
        VBox cell = createCell(luckColWidth, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        Label childLabel = new Label("童限");
        childLabel.getStyleClass().add("fortune-warning");
        cell.getChildren().add(childLabel);
        // Same eleven columns as the header. ChartTheme.NO_CYCLE makes the feedback cell empty.
        row.getChildren().addAll(cell, buildDateCell(startDate), buildDateCell(endDate), buildBranchCell(ageStr), buildTextCell("—", godColWidth), buildTextCell("—", positionColWidth), buildTextCell("—", selfSitColWidth), buildTextCell("—", soundColWidth), buildTagsCell(null), buildFeedbackCell(ChartTheme.NO_CYCLE), buildEmptyCell(noteColWidth));
        // Called after all cells are added, so every cell in the row gets the selection class.
        markSelected(row, isSelected);
        return row;
    }

    private HBox buildDecadeRow(int index, String stem, String branch, String startDate, String endDate, String ageStr, String godStr, JsonNode gods, boolean isSelected) {
        HBox row = new HBox(0);
        VBox luckCell = createCell(luckColWidth, false, Pos.CENTER, new Insets(4));
        HBox coupleBox = new HBox(2); coupleBox.setAlignment(Pos.CENTER);
        Label l1 = new Label(stem), l2 = new Label(branch);
        BaziCalc.styleElementBoldLabel(l1, stem, 14); BaziCalc.styleElementBoldLabel(l2, branch, 14);
        coupleBox.getChildren().addAll(l1, l2); luckCell.getChildren().add(coupleBox);
        // 地势 pairs the day stem with this cycle's branch, while 自坐 pairs the cycle's own stem with
        // its branch. Both use BaziCalc.lifeStage and fall back to "—" when an input is empty.
        String diShi = (!localDayStem.isEmpty() && !branch.isEmpty()) ? BaziCalc.lifeStage(localDayStem, branch) : "—";
        String ziZuo = (!stem.isEmpty() && !branch.isEmpty()) ? BaziCalc.lifeStage(stem, branch) : "—";
        String naYin = (!stem.isEmpty() && !branch.isEmpty()) ? BaziCalc.nayin(stem, branch) : "—";
        VBox godCell = buildTextCell(godStr, godColWidth);
        // buildTextCell always puts a single Label first, so the ten-god text is linked whenever
        // the cell was built normally.
        if (!godCell.getChildren().isEmpty() && godCell.getChildren().get(0) instanceof Label lbl) KnowledgeLinks.linkShishen(lbl, godStr);
        // The cells follow the header order. The last one comes from AnnotationPanel, which
        // receives both the note and feedback column widths.
        row.getChildren().addAll(luckCell, buildDateCell(startDate), buildDateCell(endDate), buildBranchCell(ageStr), godCell, buildTooltipCell(diShi, positionColWidth), buildStemCell(ziZuo, selfSitColWidth), buildHintCell(naYin, soundColWidth), buildTagsCell(gods), buildFeedbackCell(index), annotationCells.decadeCell(index, noteColWidth, feedbackColWidth));
        markSelected(row, isSelected);
        return row;
    }

    private void markSelected(HBox row, boolean isSelected) {
        if (isSelected) {
            // The class goes on each cell rather than on the row, because cell styling is applied
            // per cell.
            for (javafx.scene.Node n : row.getChildren()) n.getStyleClass().add("gods-cell-sel");
        }
    }

    private VBox buildBranchCell(String text) {
        VBox cell = createCell(ageColWidth, false, Pos.CENTER, new Insets(4));
        Label lbl = new Label(text); lbl.getStyleClass().add("fortune-sub-12");
        cell.getChildren().add(lbl); return cell;
    }

    private VBox buildTextCell(String text, double width) {
        VBox cell = createCell(width, false, Pos.CENTER, new Insets(4, 2, 4, 2));
        // Null or empty text is shown as "—", so callers may pass either.
        Label lbl = new Label(text != null && !text.isEmpty() ? text : "—");
        lbl.getStyleClass().addAll("wx-gz-12", "text-secondary");
        cell.getChildren().add(lbl); return cell;
    }

    private VBox buildTooltipCell(String text, double width) {
        VBox cell = buildTextCell(text, width);
        // The first child is the Label made by buildTextCell, and it gets a 长生 knowledge link.
        if (!cell.getChildren().isEmpty() && cell.getChildren().get(0) instanceof Label lbl) KnowledgeLinks.linkChangSheng(lbl, text); return cell;
    }

    private VBox buildStemCell(String text, double width) {
        // 自坐 uses the same 长生 link as 地势, since both values come from lifeStage.
        return buildTooltipCell(text, width);
    }

    private VBox buildHintCell(String text, double width) {
        VBox cell = buildTextCell(text, width);
        // Links the 纳音 label to its knowledge entry.
        if (!cell.getChildren().isEmpty() && cell.getChildren().get(0) instanceof Label lbl) KnowledgeLinks.linkNayin(lbl, text); return cell;
    }

    private VBox buildEmptyCell(double width) {
        return buildTextCell("—", width);
    }

    /**
     * 构建神煞标签列
     */
    private VBox buildTagsCell(JsonNode tags) {
        // The width argument is ignored because fill is true. The cell grows to take the space
        // left over by the fixed columns.
        VBox cell = createCell(0, true, Pos.CENTER, new Insets(4, 8, 4, 8));
        FlowPane flow = new FlowPane();
        flow.setHgap(6);
        flow.setVgap(2);
        flow.setAlignment(Pos.CENTER_LEFT);
        flow.setMaxWidth(Double.MAX_VALUE);

        boolean hasTags = false;
        if (tags != null && tags.isArray() && tags.size() > 0) {
            for (JsonNode g : tags) {
                String text = g.asText("");
                // Blank entries are skipped. If nothing remains, including a null or empty array,
                // a single "—" is shown instead.
                if (!text.isEmpty()) {
                    flow.getChildren().add(KnowledgeLinks.createLinkLabel(text));
                    hasTags = true;
                }
            }
        }
        if (!hasTags) {
            Label lbl = new Label("—");
            lbl.getStyleClass().add("fortune-sub-12-light");
            flow.getChildren().add(lbl);
        }
        cell.getChildren().add(flow);
        return cell;
    }

    private VBox buildFeedbackCell(int cycleIndex) {
        VBox cell = createCell(feedbackColWidth, false, Pos.CENTER_LEFT, new Insets(4, 6, 4, 6));

        // Records are shown in the order they appear in feedbackData, one line per record.
        List<FeedbackData.EventRecord> records = collectCycleRecords(cycleIndex);
        if (!records.isEmpty()) {
            for (FeedbackData.EventRecord rec : records) {
                HBox row = new HBox(4); row.setAlignment(Pos.TOP_LEFT);
                String luck = rec.getLuck();
                if (luck != null && !luck.isEmpty()) {
                    Label l = new Label(luck);
                    // 吉 is styled as success and 凶 as danger. Any other non-empty luck value gets
                    // the warning style.
                    String c = "吉".equals(luck) ? "text-success" : "凶".equals(luck) ? "text-danger" : "text-warning";
                    l.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", c);
                    row.getChildren().add(l);
                }
                String desc = rec.getDescription();
                if (desc != null && !desc.trim().isEmpty()) {
                    // Descriptions wrap at 80px so they fit inside the 120px feedback column.
                    Label n = new Label(desc); n.setWrapText(true); n.setMaxWidth(80); n.getStyleClass().addAll("wx-gz-12", "text-primary");
                    row.getChildren().add(n);
                }
                cell.getChildren().add(row);
            }
        } else {
            Label empty = new Label("—"); empty.getStyleClass().addAll("wx-gz-12", "text-light");
            cell.getChildren().add(empty);
        }
        return cell;
    }

    private VBox buildDateCell(String text) {
        VBox cell = createCell(dateColWidth, false, Pos.CENTER, new Insets(4, 2, 4, 2));
        Label lbl = new Label(text != null && !text.isEmpty() ? text : "—");
        lbl.getStyleClass().addAll("wx-gz-12", "text-secondary");
        cell.getChildren().add(lbl); return cell;
    }

    private VBox createCell(double width, boolean fill, Pos align, Insets padding) {
        VBox cell = new VBox(2); cell.setAlignment(align); cell.setPadding(padding); cell.getStyleClass().add("gods-cell");
        if (fill) { HBox.setHgrow(cell, Priority.ALWAYS); cell.setMaxWidth(Double.MAX_VALUE); }
        else { cell.setPrefWidth(width); cell.setMinWidth(width); cell.setMaxWidth(width); }
        return cell;
    }

    private VBox buildHeaderCell(String text, double width) {
        return buildHighlightHeaderCell(text, width, false);
    }

    private VBox buildHighlightHeaderCell(String text, double width, boolean fill) {
        VBox cell = createCell(width, fill, Pos.CENTER, new Insets(5, 8, 5, 8)); cell.getStyleClass().add("gods-cell-header");
        Label lbl = new Label(text); lbl.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", "text-primary");
        cell.getChildren().add(lbl); return cell;
    }

    private Label createPlaceholderLabel(String text) { Label lbl = new Label(text); lbl.getStyleClass().add("fortune-sub-12-light"); return lbl; }

    private FeedbackData loadFeedbackData() {
        try {
            // Loads records for this chart's recordKey and profileKey. For any other profile,
            // records from the "default" profile are merged in afterwards.
            FeedbackData data = FeedbackStore.getInstance().loadWithLegacy(recordKey, profileKey);
            if (!"default".equals(profileKey)) {
                FeedbackData global = FeedbackStore.getInstance().load("default");
                if (global != null && global.getEventRecords() != null && !global.getEventRecords().isEmpty()) {
                    // With no chart-specific data, the global FeedbackData object is used as it
                    // is.
                    if (data == null) data = global; else {
                        if (data.getEventRecords() == null) data.setEventRecords(new ArrayList<>());
                        for (FeedbackData.EventRecord gr : global.getEventRecords()) {
                            boolean exists = false;
                            // A global record is added only if no existing record matches it under
                            // sameEvent. The combined list is then re-sorted.
                            for (FeedbackData.EventRecord lr : data.getEventRecords()) if (FeedbackData.EventRecord.sameEvent(lr, gr)) { exists = true; break; }
                            if (!exists) data.getEventRecords().add(gr);
                        }
                        FeedbackData.EventRecord.sortRecords(data.getEventRecords());
                    }
                }
            }
            return data;
        } catch (Exception e) { return null; }
    }

    private List<FeedbackData.EventRecord> collectCycleRecords(int cycleIndex) {
        List<FeedbackData.EventRecord> result = new ArrayList<>();
        // Negative indices such as NO_CYCLE, and missing data, give an empty list.
        if (cycleIndex < 0 || feedbackData == null || feedbackData.getEventRecords() == null) return result;
        for (FeedbackData.EventRecord record : feedbackData.getEventRecords()) {
            // Only 大运 records whose cycleIndex equals this row's index are kept.
            if ("大运".equals(record.getCycleType()) && record.getCycleIndex() == cycleIndex) result.add(record);
        }
        return result;
    }
}
