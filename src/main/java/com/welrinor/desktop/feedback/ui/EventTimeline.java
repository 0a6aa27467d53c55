/*
 * Shows a feedback record's events as a vertical JavaFX list, leaving out any event already linked
 * to a journal entry. load stores the data, the cycle JSON array and the years, then refresh
 * rebuilds a flat list of Row values and renders each one as a horizontal box. If the cycle array
 * is non-empty, the rows are grouped in this order: dated events before the first cycle's start
 * year, then for each cycle either a header or its decade events followed by the events inside its
 * year range, and finally the leftover events sorted by year. With no cycle array, events keep
 * their list order. Edit and add actions are handed to callbacks set by the owner, while delete
 * removes the event from the feedback's list itself and then notifies onChanged.
 */
package com.welrinor.desktop.feedback.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.CalendarUtil;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.model.FeedbackData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 事件时间线（流年/大运逻辑）：
 *   已关联日志的事件不显示
 *   有大运 -> 按大运分组：大运行（或大运事件） | 该大运下的流年 | ...，
 *             其余未归属的事件按年份排在最后
 *   若无大运 -> 按原始顺序直接显示事件
 */
public class EventTimeline extends VBox {

    /**
     * Source of the events; when null, rebuildRows leaves rows empty and the placeholder label is
     * shown.
     */
    private FeedbackData feedback;
    /**
     * Expected to be a JSON array of cycle objects read through startAge, endAge, startYear,
     * endYear, stem/branch or name; null, a non-array or an empty array selects the flat layout.
     */
    private JsonNode cycles;
    private int birthYear;
    /**
     * Base year handed to CalendarUtil.ageInYear when yearly labels are built.
     */
    private int ageBaseYear;

    /**
     * Filled only by rebuildRows; renderRows reads it, so setReadOnly can redraw without
     * regrouping.
     */
    private final List<Row> rows = new ArrayList<>();

    private Consumer<FeedbackData.EventRecord> onEdit;
    /**
     * Receives the literal "大运" and the cycle index of the header row that was clicked.
     */
    private java.util.function.BiConsumer<String, Integer> onAddCycle;
    private Runnable onChanged;
    private boolean readOnly = false;

    public EventTimeline() {
        getStyleClass().add("notes-content");
        initLayout();
    }

    private void initLayout() {
        setSpacing(6);
        setPadding(new Insets(8, 0, 8, 0));
        setAlignment(Pos.TOP_CENTER);
    }

    /**
     * Passes null cycles and birth year 0, so the events are always laid out flat.
     */
    public void setData(FeedbackData fd) { setData(fd, null, 0); }

    public void setData(FeedbackData fd, JsonNode cycles, int birthYear) {
        load(fd, cycles, birthYear, 0);
    }

    public void load(FeedbackData fd, JsonNode cycles, int birthYear, int ageBaseYear) {
        this.feedback = fd;
        this.cycles = cycles;
        this.birthYear = birthYear;
        // A non-positive age base year falls back to birthYear, so the short setData overloads
        // compute ages from birthYear.
        this.ageBaseYear = ageBaseYear > 0 ? ageBaseYear : birthYear;
        // Both fields above must be set before refresh, because the row labels read cycles and
        // ageBaseYear.
        refresh();
    }

    public void refresh() {
        // Rows must be rebuilt before rendering; calling renderRows alone would redraw stale
        // groupings after the event list changes.
        rebuildRows();
        renderRows();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Only the button visibility depends on readOnly, so the existing rows are reused.
        renderRows();
    }

    // --- Row 数据结构 ---

    private static class Row {
        /**
         * Null only for header rows, which renderRows sends to buildCycleRow and which never read
         * this field.
         */
        final FeedbackData.EventRecord record;
        final boolean header;
        final boolean indented;
        final String label;
        /**
         * Position in the cycle array, or -1 for rows not grouped under a cycle; header rows pass
         * it to onAddCycle.
         */
        final int index;

        Row(FeedbackData.EventRecord record, boolean header, boolean indented, String label, int index) {
            this.record = record;
            this.header = header;
            this.indented = indented;
            this.label = label;
            this.index = index;
        }
    }

    // --- 构建行列表 ---

    private static boolean isDecade(FeedbackData.EventRecord r) {
        String t = r.getCycleType();
        return "大运".equals(t) || "decade".equalsIgnoreCase(t);
    }

    /** 是否已有日志关联 */
    private static boolean hasJournal(FeedbackData.EventRecord r) {
        return r.getJournalId() != null && !r.getJournalId().isEmpty();
    }

    private boolean isYearly(FeedbackData.EventRecord r) {
        String t = r.getCycleType();
        return "流年".equals(t) || "yearly".equalsIgnoreCase(t);
    }

    /** 大运显示标签：20-30岁 (2025-2034) 甲午 */
    private String describeCycle(int index) {
        // Returns an empty string for a missing or out-of-range cycle, so cycleLabel falls back to
        // the event's cycle name. Example: startAge 20, endAge 30, startYear 2025, endYear 2034,
        // stem 甲, branch 午 yields "20-30岁 (2025-2034) 甲午"; if either year is 0, the parenthesised
        // range is dropped.
        if (cycles == null || !cycles.isArray() || index < 0 || index >= cycles.size()) return "";
        JsonNode c = cycles.get(index);
        int start = JsonUtils.getInt(c, "startAge", 0);
        int end = JsonUtils.getInt(c, "endAge", 0);
        int ys = JsonUtils.getInt(c, "startYear", 0);
        int ye = JsonUtils.getInt(c, "endYear", 0);
        String stemBranch;
        if (c.has("stem") && c.has("branch"))
            stemBranch = c.get("stem").asText("") + c.get("branch").asText("");
        else if (c.has("name"))
            stemBranch = c.get("name").asText("");
        else
            stemBranch = "";
        String yrs = (ys > 0 && ye > 0) ? " (" + ys + "-" + ye + ")" : "";
        return start + "-" + end + "岁" + yrs + " " + stemBranch;
    }

    /** 流年显示标签：1997年 36岁 丁丑 */
    private String describeYear(int year) {
        // Non-positive years give an empty string, which makes recordLabel use the cycle name
        // instead.
        if (year <= 0) return "";
        String gz = CalendarUtil.ganZhiYear(year);
        int age = com.welrinor.desktop.util.CalendarUtil.ageInYear(year, ageBaseYear);
        // The age part is left out when ageInYear returns zero or less.
        if (age > 0) return year + "年 " + age + "岁 " + gz;
        return year + "年 " + gz;
    }

    private void rebuildRows() {
        rows.clear();
        if (feedback == null || feedback.getEventRecords() == null) return;
        List<FeedbackData.EventRecord> events = feedback.getEventRecords();
        if (events.isEmpty()) return;

        boolean hasCycles = cycles != null && cycles.isArray() && cycles.size() > 0;
        if (!hasCycles) {
            // 无大运：按原始顺序平铺，跳过有日志的
            for (FeedbackData.EventRecord ev : events) {
                if (hasJournal(ev)) continue;
                // In the flat layout, yearly events are still indented, but their label is only
                // the cycle name, without a year description.
                rows.add(new Row(ev, false, isYearly(ev), ev.getCycleName() != null ? ev.getCycleName() : "", -1));
            }
            return;
        }

        // 有大运：跳过有日志事件，大运事件按大运序号分组，其余事件（流年及其他）一并按年份归类
        Map<Integer, List<FeedbackData.EventRecord>> decadeByCycle = new LinkedHashMap<>();
        List<FeedbackData.EventRecord> allYearly = new ArrayList<>();

        // Splits the events into decade events keyed by cycle index and everything else, which is
        // placed by year below.
        for (FeedbackData.EventRecord ev : events) {
            if (hasJournal(ev)) continue;
            if (isDecade(ev)) {
                // The LinkedHashMap keeps each cycle's decade events in list order; only keys 0 to
                // cycles.size()-1 are read later.
                decadeByCycle.computeIfAbsent(ev.getCycleIndex(), k -> new ArrayList<>()).add(ev);
            } else if (isYearly(ev)) {
                allYearly.add(ev);
            } else {
                allYearly.add(ev);
            }
        }

        // If the first cycle has no startYear, MAX_VALUE disables the pre-cycle group, and those
        // events go to a cycle or to the remaining list.
        int firstCycleStart = JsonUtils.getInt(cycles.get(0), "startYear", Integer.MAX_VALUE);

        // 按年份排列：先放第一个大运之前的事件
        List<FeedbackData.EventRecord> preFirstDecade = new ArrayList<>();
        for (FeedbackData.EventRecord ev : allYearly) {
            int year = ev.getYear();
            // Events with year 0 or less are never placed here; they end up in the remaining list.
            if (year > 0 && firstCycleStart != Integer.MAX_VALUE && year < firstCycleStart)
                preFirstDecade.add(ev);
        }
        preFirstDecade.sort((a, b) -> Integer.compare(a.getYear(), b.getYear()));
        for (FeedbackData.EventRecord ev : preFirstDecade) {
            rows.add(new Row(ev, false, true, recordLabel(ev), -1));
        }

        // 按大运输出流年
        List<FeedbackData.EventRecord> yearlyInCycle = new ArrayList<>();
        // Example: with a cycle spanning 2025-2034, an event dated 2030 is listed after that
        // cycle's header or decade rows, indented and tagged with its index. An event whose year
        // lies in two cycles' ranges is added under each of them.
        for (int ci = 0; ci < cycles.size(); ci++) {
            JsonNode cyc = cycles.get(ci);
            int cs = JsonUtils.getInt(cyc, "startYear", 0);
            int ce = JsonUtils.getInt(cyc, "endYear", 0);

            List<FeedbackData.EventRecord> cycleYearly = new ArrayList<>();
            for (FeedbackData.EventRecord ev : allYearly) {
                int year = ev.getYear();
                // A cycle with a zero start or end year collects no events.
                if (year > 0 && cs > 0 && ce > 0 && year >= cs && year <= ce) {
                    cycleYearly.add(ev);
                    yearlyInCycle.add(ev);
                }
            }
            cycleYearly.sort((a, b) -> Integer.compare(a.getYear(), b.getYear()));

            List<FeedbackData.EventRecord> decadeEvs = decadeByCycle.getOrDefault(ci, new ArrayList<>());
            // Cycles that have neither decade events nor dated events produce no row at all.
            if (decadeEvs.isEmpty() && cycleYearly.isEmpty()) continue;

            if (decadeEvs.isEmpty()) {
                // A header row stands in for a cycle that only has yearly events, so the user can
                // click it to add the decade event.
                rows.add(new Row(null, true, false, describeCycle(ci), ci));
            } else {
                for (FeedbackData.EventRecord ev : decadeEvs) {
                    rows.add(new Row(ev, false, false, cycleLabel(ev, ci), ci));
                }
            }
            for (FeedbackData.EventRecord yr : cycleYearly) {
                rows.add(new Row(yr, false, true, recordLabel(yr), ci));
            }
        }

        // 未归入任何大运的剩余事件
        List<FeedbackData.EventRecord> remaining = new ArrayList<>();
        for (FeedbackData.EventRecord ev : allYearly) {
            if (!yearlyInCycle.contains(ev) && !preFirstDecade.contains(ev)) remaining.add(ev);
        }
        // The sort is stable, so events with year 0 come first and keep their original relative
        // order.
        remaining.sort((a, b) -> Integer.compare(a.getYear(), b.getYear()));
        for (FeedbackData.EventRecord ev : remaining) {
            rows.add(new Row(ev, false, true, recordLabel(ev), -1));
        }
    }

    /** 记录标签：流年显示具体年份，大运显示年龄范围 */
    private String recordLabel(FeedbackData.EventRecord ev) {
        // Decade events take their label from the cycle they point to, not from the cycle being
        // iterated.
        if (isDecade(ev)) return cycleLabel(ev, ev.getCycleIndex());
        if (isYearly(ev) && ev.getYear() > 0) {
            String yr = describeYear(ev.getYear());
            if (!yr.isEmpty()) return yr;
        }
        return ev.getCycleName() != null ? ev.getCycleName() : "";
    }

    private String cycleLabel(FeedbackData.EventRecord ev, int index) {
        String desc = describeCycle(index);
        if (!desc.isEmpty()) return desc;
        return ev.getCycleName() != null ? ev.getCycleName() : "";
    }

    // --- 渲染 ---

    private void renderRows() {
        // Children are rebuilt from scratch each time; the row boxes are not reused.
        getChildren().clear();
        if (rows.isEmpty()) {
            Label empty = new Label("暂无事件记录，点击上方「新增事件」添加");
            empty.getStyleClass().add("fb-empty");
            getChildren().add(empty);
            return;
        }
        // The number shown is the row position plus one, with header rows counted too.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.header) {
                getChildren().add(buildCycleRow(i, row));
            } else {
                getChildren().add(buildRecordRow(i, row));
            }
        }
    }

    private HBox buildRecordRow(int seq, Row row) {
        FeedbackData.EventRecord ev = row.record;
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);
        // Events grouped under a cycle get a left padding of 36 instead of 12 and the plain text
        // style instead of the link style.
        box.setPadding(new Insets(8, 12, 8, row.indented ? 36 : 12));
        box.getStyleClass().add("fb-event-row");

        Label num = new Label(String.valueOf(seq + 1));
        num.setPrefWidth(28);
        num.setAlignment(Pos.CENTER);
        num.getStyleClass().add("fb-index");

        Label label = new Label(row.label);
        label.setPrefWidth(210);
        label.getStyleClass().add(row.indented ? "fb-text-13" : "fb-link");

        String desc = ev.getDescription() != null ? ev.getDescription() : "";
        Label descLabel = new Label(desc);
        descLabel.setWrapText(true);
        descLabel.setMinWidth(0);
        // A preferred width of zero combined with ALWAYS grow makes the description fill the
        // leftover width and wrap, instead of widening the row.
        descLabel.setPrefWidth(0);
        descLabel.setMaxWidth(Double.MAX_VALUE);
        descLabel.setTextAlignment(javafx.scene.text.TextAlignment.JUSTIFY);
        HBox.setHgrow(descLabel, Priority.ALWAYS);
        descLabel.getStyleClass().add("fb-text-13");

        String luck = ev.getLuck() != null ? ev.getLuck() : "";
        // 吉 maps to the good style and 凶 to the bad style; any other value, including an empty
        // one, maps to the middle style.
        String luckClass = switch (luck) {
            case "吉" -> "fb-luck-good";
            case "凶" -> "fb-luck-bad";
            default -> "fb-luck-mid";
        };
        Label luckLabel = new Label(luck);
        luckLabel.setPrefWidth(36);
        luckLabel.setAlignment(Pos.CENTER);
        luckLabel.getStyleClass().addAll("fb-luck", luckClass);

        Button edit = new Button("编辑");
        edit.getStyleClass().add("fb-btn-edit");
        edit.setVisible(!readOnly);
        // Setting managed to false together with invisible stops the hidden buttons from taking up
        // space in the row.
        edit.setManaged(!readOnly);
        // When no edit callback is registered, the click does nothing.
        edit.setOnAction(e -> { if (onEdit != null) onEdit.accept(ev); });

        Button del = new Button("删除");
        del.getStyleClass().add("fb-btn-del");
        del.setVisible(!readOnly);
        del.setManaged(!readOnly);
        del.setOnAction(e -> confirmDelete(ev));

        box.getChildren().addAll(num, luckLabel, label, descLabel, edit, del);
        return box;
    }

    private HBox buildCycleRow(int seq, Row row) {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(8, 12, 8, 12));
        box.getStyleClass().add("fb-event-row");

        Label num = new Label(String.valueOf(seq + 1));
        num.setPrefWidth(28);
        num.setAlignment(Pos.CENTER);
        num.getStyleClass().add("fb-index");

        Label label = new Label(row.label);
        label.setPrefWidth(210);
        label.getStyleClass().add("fb-link");

        Label desc = new Label("未填写");
        desc.setMinWidth(0);
        desc.setPrefWidth(0);
        desc.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(desc, Priority.ALWAYS);
        desc.getStyleClass().add("fb-text-13");

        if (!readOnly) {
            Button add = new Button("+ 添加");
            add.getStyleClass().add("fb-btn-edit");
            add.setOnAction(e -> { if (onAddCycle != null) onAddCycle.accept("大运", row.index); });
            // In edit mode the whole header row is clickable, so clicking the button may trigger
            // both handlers.
            box.setOnMouseClicked(e -> { if (onAddCycle != null) onAddCycle.accept("大运", row.index); });
            box.getChildren().addAll(num, label, desc, add);
        } else {
            box.getChildren().addAll(num, label, desc);
        }
        return box;
    }

    private void confirmDelete(FeedbackData.EventRecord ev) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.setTitle("删除确认");
        a.setHeaderText("确定要删除该事件记录吗？");
        a.setContentText(ev.summary());
        // Only OK deletes; closing the dialog or cancelling leaves the list unchanged.
        a.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK && feedback != null) {
                feedback.getEventRecords().remove(ev);
                // The timeline refreshes before onChanged runs, so the listener sees the updated
                // view.
                refresh();
                if (onChanged != null) onChanged.run();
            }
        });
    }

    public void setOnEdit(Consumer<FeedbackData.EventRecord> cb) { this.onEdit = cb; }
    public void setOnAddCycle(java.util.function.BiConsumer<String, Integer> cb) { this.onAddCycle = cb; }
    public void setOnChanged(Runnable cb) { this.onChanged = cb; }
}
