/*
 * Modal window that creates or edits one event record tied either to a decade entry from the chart
 * or to a single year. The constructor sets cycleType, cycleIndex and luck from the existing
 * record, or from the requested tab and index, before buildUi runs, because the tab, the list and
 * the luck buttons are initialised from those fields. After that, tab changes and list selection
 * keep the fields current, and refreshCycleList rebuilds the list labels from the chart JSON or
 * from a computed range of years. On confirm, submit reads the label at cycleIndex, writes every
 * field into the record (the same instance when editing) and hands it to onSave.
 */
package com.welrinor.desktop.feedback.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.CalendarUtil;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.FeedbackOptions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 事件记录编辑弹窗。
 * 选择大运或流年并填写一条事件。
 */
public class EventEditDialog extends Stage {

    private final JsonNode chart;
    private final int birthYear;
    /**
     * Computed once in the constructor and passed to CalendarUtil.ageInYear each time the yearly
     * labels are rebuilt.
     */
    private final int yearBase;
    private final FeedbackData.EventRecord record;  // null = 新建
    private final Consumer<FeedbackData.EventRecord> onSave;

    // 当前选中节点信息
    private String cycleType = "大运";
    /**
     * Position in the list currently shown; set to 0 whenever the tab changes.
     */
    private int cycleIndex = 0;
    private String luck = "平";

    // 表单组件
    private TextArea descriptionArea;
    private TabPane cycleTabs;
    private ListView<String> cycleList;
    private ToggleGroup luckGroup;

    // 循环选项
    private List<String> cycleNames = new ArrayList<>();

    /**
     * 创建事件编辑弹窗。
     *
     * @param chart      排盘结果
     * @param record     现有事件（null=新建）
     * @param onSave     保存回调
     * @param birthYear  出生年份
     */
    public EventEditDialog(JsonNode chart,
                             FeedbackData.EventRecord record,
                             Consumer<FeedbackData.EventRecord> onSave,
                             int birthYear) {
        // A null type with index -1 makes the other constructor skip the preset, so a new record
        // opens on the first decade entry.
        this(chart, record, onSave, birthYear, null, -1);
    }

    /**
     * 创建事件编辑弹窗。
     *
     * @param chart       排盘结果
     * @param record      现有事件（null=新建）
     * @param onSave      保存回调
     * @param birthYear   出生年份
     * @param cycleType   目标 Tab 类型（"大运" 或 "流年"）
     * @param highlightIdx 初始选中的循环索引
     */
    public EventEditDialog(JsonNode chart,
                             FeedbackData.EventRecord record,
                             Consumer<FeedbackData.EventRecord> onSave,
                             int birthYear,
                             String cycleType,
                             int highlightIdx) {
        this.chart = chart;
        this.record = record;
        this.onSave = onSave;
        this.birthYear = birthYear;
        this.yearBase = CalendarUtil.ageBaseYear(birthYear, extractYearPillar(chart));

        // 初始化当前选中
        if (record != null) {
            this.cycleType = record.getCycleType() != null ? record.getCycleType() : "大运";
            this.cycleIndex = record.getCycleIndex();
            this.luck = record.getLuck() != null ? record.getLuck() : "平";
        } else if (cycleType != null && highlightIdx >= 0) {
            this.cycleType = cycleType;
            this.cycleIndex = highlightIdx;
        }

        setTitle(record != null ? "编辑事件" : "新增事件");
        initModality(Modality.WINDOW_MODAL);
        setResizable(false);
        buildUi();
    }

    private void buildUi() {
        VBox root = new VBox(12);
        root.setPadding(new Insets(16));
        root.getStyleClass().add("fb-root");

        // 标题
        Label title = new Label(record != null ? "编辑事件" : "新增事件");
        title.getStyleClass().add("fb-title");

        // 大运/流年切换 Tab
        Tab dayunTab = new Tab("大运");
        Tab flyearTab = new Tab("流年");
        dayunTab.setClosable(false);
        flyearTab.setClosable(false);

        cycleTabs = new TabPane(dayunTab, flyearTab);
        cycleTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // 循环选择列表
        cycleList = new ListView<>();
        cycleList.setPrefHeight(240);
        cycleList.getStyleClass().add("fb-control");
        // Negative indexes, which occur when setItems clears the selection, are ignored, so
        // cycleIndex keeps its value until refreshCycleList selects an entry again.
        cycleList.getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> {
            if (newIdx != null && newIdx.intValue() >= 0) {
                cycleIndex = newIdx.intValue();
            }
        });

        // 根据传入的 cycleType 选中对应 Tab
        Tab initialTab = "大运".equals(cycleType) ? dayunTab : flyearTab;
        cycleTabs.getSelectionModel().select(initialTab);

        // Attached after the initial tab is selected, so opening on a preset tab does not reset
        // cycleIndex to 0.
        cycleTabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab == dayunTab) {
                cycleType = "大运";
            } else {
                cycleType = "流年";
            }
            cycleIndex = 0;
            refreshCycleList();
        });

        // 吉凶选择
        HBox luckRow = createLuckRow();

        // 事件描述
        descriptionArea = new TextArea(record != null ? record.getDescription() : "");
        descriptionArea.setPromptText("请输入事件描述");
        descriptionArea.setPrefRowCount(3);
        descriptionArea.setWrapText(true);
        descriptionArea.getStyleClass().add("fb-control");

        // 快捷模板
        Label templateLabel = new Label("快捷模板：");
        templateLabel.getStyleClass().add("fb-field-label");
        FlowPane templatePane = new FlowPane(6, 6);
        for (String[] tmpl : FeedbackOptions.EVENT_TEMPLATES) {
            Button btn = new Button(tmpl[0]);
            btn.getStyleClass().add("btn-secondary");
            btn.setStyle("-fx-font-size: 12px; -fx-padding: 2 10 2 10;");
            String content = tmpl[1];
            btn.setOnAction(e -> {
                // 追加到描述框，不覆盖用户已输入内容
                String current = descriptionArea.getText() == null ? "" : descriptionArea.getText().trim();
                String next = current.isEmpty() ? content : current + "\n" + content;
                descriptionArea.setText(next);
                // Scrolls to the end so the appended template is visible.
                descriptionArea.setScrollTop(Double.MAX_VALUE);
            });
            templatePane.getChildren().add(btn);
        }

        // 按钮行
        HBox btnBar = createButtonBar();

        root.getChildren().addAll(
                title, cycleTabs, cycleList, luckRow,
                templateLabel, templatePane,
                new Label("事件描述："), descriptionArea,
                btnBar
        );

        // 初始化循环列表
        refreshCycleList();

        Scene scene = new Scene(root, 480, 680);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        setScene(scene);
    }

    /** 构建吉凶选择行 */
    private HBox createLuckRow() {
        Label label = new Label("吉凶：");
        label.getStyleClass().add("fb-field-label");

        luckGroup = new ToggleGroup();
        HBox luckBox = new HBox(12);
        luckBox.setAlignment(Pos.CENTER_LEFT);

        for (String opt : FeedbackOptions.JIXIONG_OPTIONS) {
            ToggleButton rb = new ToggleButton(opt);
            rb.setToggleGroup(luckGroup);
            rb.getStyleClass().add("fb-jx");
            rb.setOnAction(e -> {
                if (rb.isSelected()) luck = opt;
            });
            if (opt.equals(luck)) rb.setSelected(true);
            luckBox.getChildren().add(rb);
        }

        return new HBox(12, label, luckBox);
    }

    /** 构建底部按钮栏（取消 + 确定） */
    private HBox createButtonBar() {
        Button cancelBtn = new Button("取消");
        cancelBtn.getStyleClass().add("fb-btn");
        cancelBtn.setOnAction(e -> close());

        Button okBtn = new Button("确定");
        okBtn.getStyleClass().add("fb-btn-primary");
        okBtn.setOnAction(e -> submit());

        HBox bar = new HBox(12);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.getChildren().addAll(cancelBtn, okBtn);
        return bar;
    }

    /** 刷新循环列表（根据当前 Tab 的类型） */
    private void refreshCycleList() {
        cycleNames = buildCycleOptions();
        cycleList.setItems(FXCollections.observableArrayList(cycleNames));
        // An index past the end of the new list, for example a year index carried over from a
        // longer list, falls back to the first entry and resets cycleIndex.
        if (cycleIndex < cycleNames.size()) {
            cycleList.getSelectionModel().select(cycleIndex);
        } else if (!cycleNames.isEmpty()) {
            cycleList.getSelectionModel().select(0);
            cycleIndex = 0;
        }
        // Copied into a local variable because the lambda needs an effectively final value.
        int scrollTo = cycleIndex;
        // Deferred with runLater so the scroll runs after the new items have been laid out.
        Platform.runLater(() -> cycleList.scrollTo(scrollTo));
    }

    /** 构建大运/流年选项列表文本 */
    private List<String> buildCycleOptions() {
        List<String> items = new ArrayList<>();
        if ("大运".equals(cycleType)) {
            JsonNode dayun = chart != null ? chart.get("decadeFortunes") : null;
            if (dayun == null || !dayun.isArray()) return items;
            for (JsonNode dy : dayun) {
                // Missing numeric fields count as 0.
                int sa = dy.has("startAge") ? dy.get("startAge").asInt() : 0;
                int ea = dy.has("endAge") ? dy.get("endAge").asInt() : 0;
                int sy = dy.has("startYear") ? dy.get("startYear").asInt() : 0;
                int ey = dy.has("endYear") ? dy.get("endYear").asInt() : 0;
                // Stem and branch are joined when both exist; otherwise the name field is used,
                // and if that is missing too the text is empty.
                String ganzhi = dy.has("stem") && dy.has("branch")
                        ? dy.get("stem").asText("") + dy.get("branch").asText("")
                        : dy.has("name") ? dy.get("name").asText("") : "";
                // For startAge 3, endAge 12 and startYear 0 the label is "3-12岁 " followed by the
                // stem-branch text; the bracketed year range appears only when both years are
                // positive.
                items.add(sa + "-" + ea + "岁" + (sy > 0 && ey > 0 ? " (" + sy + "-" + ey + ")" : "") + " " + ganzhi);
            }
        } else {
            int curYear = LocalDate.now().getYear();
            int startYear = birthYear > 0 ? birthYear : 2000;
            // Runs from the start year to the current year, capped at 120 entries; a start year
            // after the current year gives an empty list.
            int endYear = Math.min(curYear, startYear + 119);
            for (int y = startYear; y <= endYear; y++) {
                String gz = CalendarUtil.ganZhiYear(y);
                int age = CalendarUtil.ageInYear(y, yearBase);
                // Years whose age is zero or negative are labelled without an age.
                if (age > 0) {
                    items.add(y + "年 " + age + "岁 " + gz);
                } else {
                    items.add(y + "年 " + gz);
                }
            }
        }
        return items;
    }

    /** 从排盘 JSON 中提取年柱干支字符串 */
    private static String extractYearPillar(JsonNode chart) {
        if (chart == null) return "";
        // Accepts a chart with yearStem at the top level or one that nests it under eightChar;
        // path and asText defaults turn missing fields into empty text, so a missing pillar yields
        // "".
        JsonNode eightChar = chart.has("yearStem") ? chart : chart.path("eightChar");
        if (eightChar == null || eightChar.isMissingNode()) return "";
        return eightChar.path("yearStem").asText("") + eightChar.path("yearBranch").asText("");
    }

    /** 提交并回调 */
    private void submit() {
        // An empty list or an out-of-range index gives an empty cycle name, and year then stays 0.
        String opt = !cycleNames.isEmpty() && cycleIndex < cycleNames.size()
                    ? cycleNames.get(cycleIndex) : "";
        int year = 0;
        if ("流年".equals(cycleType) && !opt.isEmpty()) {
            try {
                // Yearly labels begin with the year followed by "年", so the text before the first
                // "年" is parsed; if it is missing or not a number, the exception is swallowed and
                // year stays 0.
                year = Integer.parseInt(opt.substring(0, opt.indexOf("年")));
            } catch (Exception ignored) {}
        }

        // When editing, the passed record is changed in place rather than copied.
        FeedbackData.EventRecord result = record != null ? record : new FeedbackData.EventRecord();
        result.setCycleType(cycleType);
        result.setCycleIndex(cycleIndex);
        result.setCycleName(opt);
        result.setYear(year);
        result.setLuck(luck);
        result.setDescription(descriptionArea.getText() != null ? descriptionArea.getText().trim() : "");

        // The callback runs before the window closes; cancelling closes the window without calling
        // it.
        onSave.accept(result);
        close();
    }
}
