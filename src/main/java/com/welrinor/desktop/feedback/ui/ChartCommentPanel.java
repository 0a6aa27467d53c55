/*
 * Shows a chart's feedback note either as read-only labels or as editable combo boxes, chip
 * pickers and a text area, and rebuilds all children whenever the data, title, read-only mode or
 * advice flag changes. rebuild clears the children and the control references before one builder
 * fills them again. save therefore writes back only the fields whose controls exist in the current
 * view, and in read-only mode, where every reference is null, it changes nothing. Edits reach the
 * FeedbackData only when save is called; the change listener just signals that something changed.
 * The edit view offers only geJu1, and save blanks geJu2 and geJu3.
 */
package com.welrinor.desktop.feedback.ui;

import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.FeedbackOptions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 命理点评面板
 * 结构：标题行 + 内容区（只读展示或编辑控件）
 */
public class ChartCommentPanel extends VBox {

    /**
     * The note being shown and, through save, written to; while it is null the panel shows only
     * the title label.
     */
    private FeedbackData feedbackData;
    /**
     * Run with no arguments on each reported change, so it learns that something changed but not
     * what.
     */
    private Runnable changeListener;
    /**
     * Picks buildReadOnlyView over buildEditView in rebuild; the default false gives the edit
     * view.
     */
    private boolean readOnly = false;
    /**
     * Read only by the read-only view, where it gates both the advice section and the disclaimer;
     * it has no visible effect while editing.
     */
    private boolean showAdvice = false;

    /**
     * Text of the first child, which is added even when there is no data.
     */
    private String title = "我的点评";

    // 输入控件引用
    private ComboBox<String> wangShuiBox;
    private ComboBox<String> geJuBox;

    /**
     * These control fields are non-null only while the edit view is shown, and save tests each one
     * before reading it.
     */
    private TextArea summaryArea;
    private ChipSelector favorableWuxing;
    private ChipSelector favorableGan;
    private ChipSelector favorableZhi;
    private ChipSelector unfavorableWuxing;
    private ChipSelector unfavorableGan;
    private ChipSelector unfavorableZhi;

    /**
     * The ActionEvent handler is registered on the panel itself, so it survives rebuild, which
     * replaces only the children.
     */
    public ChartCommentPanel() {
        setSpacing(10);
        setPadding(new Insets(12, 0, 12, 0));
        getStyleClass().add("fb-root");
        // Chip clicks and combo choices fire ActionEvents that bubble up here; the summary reports its own
        // typing. Either one lets the owner stamp the note's updatedAt for the sync merge.
        addEventHandler(javafx.event.ActionEvent.ACTION, e -> fireChanged());
    }

    /**
     * With no listener set, changes are silently ignored.
     */
    private void fireChanged() {
        if (changeListener != null) changeListener.run();
    }

    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    /**
     * Redraws only once data exists; before that, the new title is picked up by the first
     * setFeedbackData.
     */
    public void setTitle(String title) {
        this.title = title;
        if (feedbackData != null) {
            rebuild();
        }
    }

    /**
     * Always rebuilds, even for null or the same object, which throws away any unsaved edits in
     * the current controls.
     */
    public void setFeedbackData(FeedbackData data) {
        this.feedbackData = data;
        rebuild();
    }

    /**
     * Nulls every control field before building, so save can never read a control left over from
     * the previous view.
     */
    private void rebuild() {
        getChildren().clear();
        wangShuiBox = null;
        geJuBox = null;
        favorableWuxing = null;
        favorableGan = null;
        favorableZhi = null;
        unfavorableWuxing = null;
        unfavorableGan = null;
        unfavorableZhi = null;
        summaryArea = null;

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("fb-panel-title");
        getChildren().add(titleLabel);

        // With no data, the title label is the only child.
        if (feedbackData == null) {
            return;
        }

        if (readOnly) {
            buildReadOnlyView();
        } else {
            buildEditView();
        }
    }

    private void buildReadOnlyView() {
        getChildren().add(buildFieldRow("旺衰", feedbackData.getWangShui()));

        // 格局：取 geJu1
        String ge = feedbackData.getGeJu1() == null ? "" : feedbackData.getGeJu1().trim();
        getChildren().add(buildFieldRow("格局", ge));

        getChildren().add(buildElementGroup("喜用神",
                feedbackData.getXiYongShenWuXing(),
                feedbackData.getXiYongShenGan(),
                feedbackData.getXiYongShenZhi()));
        getChildren().add(buildElementGroup("忌神",
                feedbackData.getJiShenWuXing(),
                feedbackData.getJiShenGan(),
                feedbackData.getJiShenZhi()));

        // 综合总结
        getChildren().add(buildTextBlock("综合总结", feedbackData.getSummary()));

        // 调理建议：showAdvice=true 且至少一项有内容时展示
        boolean hasAdvice = showAdvice && (
                (feedbackData.getAdviceDirection() != null && !feedbackData.getAdviceDirection().trim().isEmpty())
                        || (feedbackData.getAdviceColor() != null && !feedbackData.getAdviceColor().trim().isEmpty())
                        || (feedbackData.getAdviceIndustry() != null && !feedbackData.getAdviceIndustry().trim().isEmpty())
                        || (feedbackData.getAdviceOccupation() != null && !feedbackData.getAdviceOccupation().trim().isEmpty())
                        || (feedbackData.getAdviceAvoid() != null && !feedbackData.getAdviceAvoid().trim().isEmpty())
                        || (feedbackData.getAdviceAnnual() != null && !feedbackData.getAdviceAnnual().trim().isEmpty())
                        || (feedbackData.getAdviceDaily() != null && !feedbackData.getAdviceDaily().trim().isEmpty())
        );
        // The section needs showAdvice and at least one of the seven advice fields with non-blank
        // text; for example, if only adviceColor has text, the section is the group title plus one
        // block.
        if (hasAdvice) {
            getChildren().add(buildGroupTitle("调理建议"));
            String[][] desc = {
                    {"有利方位", feedbackData.getAdviceDirection()},
                    {"穿戴颜色", feedbackData.getAdviceColor()},
                    {"有利行业", feedbackData.getAdviceIndustry()},
                    {"职业方向", feedbackData.getAdviceOccupation()},
                    {"宜避开", feedbackData.getAdviceAvoid()},
                    {"流年提示", feedbackData.getAdviceAnnual()},
                    {"饰品日常", feedbackData.getAdviceDaily()}
            };
            // Blank entries are skipped, so only filled fields appear, in the fixed order of desc.
            for (String[] row : desc) {
                if (row[1] != null && !row[1].trim().isEmpty()) {
                    getChildren().add(buildTextBlock(row[0], row[1]));
                }
            }
        }

        // 底部免责声明（showAdvice=true 时展示）
        if (showAdvice) {
            // This is independent of hasAdvice, so the disclaimer appears even when every advice
            // field is blank.
            Label disclaimer = new Label("以上点评基于传统文化学习交流，仅供参考，不构成任何决策依据。");
            disclaimer.getStyleClass().add("fb-empty");
            disclaimer.setWrapText(true);
            // A min width of 0 and an unbounded max width let the label shrink to the panel width
            // and wrap instead of widening the panel.
            disclaimer.setMinWidth(0);
            disclaimer.setMaxWidth(Double.MAX_VALUE);
            disclaimer.setPadding(new Insets(6, 0, 0, 0));
            getChildren().add(disclaimer);
        }
    }

    /**
     * Builds one titled block: one row per non-empty normalized list, or a single 未点评 row labelled
     * with the group title when all three lists are empty.
     */
    private VBox buildElementGroup(String title, String wuxing, String gan, String zhi) {
        VBox group = new VBox(6);
        group.getChildren().add(buildGroupTitle(title));

        boolean hasAny = false;
        String wx = normalizeList(wuxing);
        String gn = normalizeList(gan);
        String zh = normalizeList(zhi);

        if (!wx.isEmpty()) { group.getChildren().add(buildFieldRow("五行", wx)); hasAny = true; }
        if (!gn.isEmpty()) { group.getChildren().add(buildFieldRow("天干", gn)); hasAny = true; }
        if (!zh.isEmpty()) { group.getChildren().add(buildFieldRow("地支", zh)); hasAny = true; }

        if (!hasAny) {
            // 三个字段都为空 → 单行显示"未点评"
            group.getChildren().add(buildFieldRow(title, ""));
        }
        return group;
    }

    /**
     * Splits on an ASCII comma, a full-width comma or 、, trims each part, drops empty parts and
     * rejoins with 、; for example, " 木, 火，,土 " becomes "木、火、土", while null or separator-only input
     * becomes an empty string.
     */
    private String normalizeList(String raw) {
        if (raw == null) return "";
        return Arrays.stream(raw.split("[,，、]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("、"));
    }

    /**
     * Creates each control from the stored value and keeps it in the field that save later reads;
     * each ChipSelector is given the stored string as its starting value.
     */
    private void buildEditView() {
        // 旺衰
        wangShuiBox = buildComboBox(FeedbackOptions.WANGSHUI_OPTIONS, feedbackData.getWangShui());
        getChildren().add(buildComboRow("旺衰", wangShuiBox));

        // 格局：只有一个输入框（geJu1），不显示 geJu2/geJu3
        geJuBox = buildComboBox(FeedbackOptions.GEJU_OPTIONS, feedbackData.getGeJu1());
        getChildren().add(buildComboRow("格局", geJuBox));

        // 喜用神
        getChildren().add(buildGroupTitle("喜用神"));
        favorableWuxing = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, feedbackData.getXiYongShenWuXing());
        favorableGan = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, feedbackData.getXiYongShenGan());
        favorableZhi = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, feedbackData.getXiYongShenZhi());
        getChildren().add(buildPickerRow("五行", favorableWuxing));
        getChildren().add(buildPickerRow("天干", favorableGan));
        getChildren().add(buildPickerRow("地支", favorableZhi));

        // 忌神
        getChildren().add(buildGroupTitle("忌神"));
        unfavorableWuxing = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, feedbackData.getJiShenWuXing());
        unfavorableGan = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, feedbackData.getJiShenGan());
        unfavorableZhi = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, feedbackData.getJiShenZhi());
        getChildren().add(buildPickerRow("五行", unfavorableWuxing));
        getChildren().add(buildPickerRow("天干", unfavorableGan));
        getChildren().add(buildPickerRow("地支", unfavorableZhi));

        // 综合总结
        summaryArea = new TextArea(feedbackData.getSummary() == null ? "" : feedbackData.getSummary());
        summaryArea.setPromptText("请输入综合总结");
        summaryArea.setPrefRowCount(3);
        summaryArea.setWrapText(true);
        summaryArea.getStyleClass().add("fb-control");
        // Fires the listener on every text change; the text itself reaches feedbackData only in
        // save.
        summaryArea.textProperty().addListener((obs, old, now) -> fireChanged());
        getChildren().add(buildAreaRow("综合总结", summaryArea));
    }

    /**
     * Copies the current control values into feedbackData, leaving untouched any field whose
     * control is null; an unselected combo box stores an empty string rather than null.
     */
    public void save() {
        if (feedbackData == null) return;

        if (wangShuiBox != null) {
            feedbackData.setWangShui(getSelected(wangShuiBox));
        }

        // 格局：只保存 geJu1，geJu2/geJu3 清空
        if (geJuBox != null) {
            String val = getSelected(geJuBox);
            feedbackData.setGeJu1(val);
            feedbackData.setGeJu2("");
            feedbackData.setGeJu3("");
        }

        if (favorableWuxing != null) feedbackData.setXiYongShenWuXing(favorableWuxing.getSelectionText());
        if (favorableGan != null)    feedbackData.setXiYongShenGan(favorableGan.getSelectionText());
        if (favorableZhi != null)    feedbackData.setXiYongShenZhi(favorableZhi.getSelectionText());

        if (unfavorableWuxing != null) feedbackData.setJiShenWuXing(unfavorableWuxing.getSelectionText());
        if (unfavorableGan != null)    feedbackData.setJiShenGan(unfavorableGan.getSelectionText());
        if (unfavorableZhi != null)    feedbackData.setJiShenZhi(unfavorableZhi.getSelectionText());

        // The summary is trimmed on save, although the edit view loads it untrimmed.
        if (summaryArea != null) feedbackData.setSummary(summaryArea.getText() == null ? "" : summaryArea.getText().trim());
    }

    /**
     * Returns early when the mode is unchanged, so setting the same mode keeps unsaved edits; an
     * actual switch rebuilds and drops edits that were not saved.
     */
    public void setReadOnly(boolean readOnly) {
        if (this.readOnly == readOnly) return;
        this.readOnly = readOnly;
        rebuild();
    }

    /**
     * Uses the same no-op rule as setReadOnly; in edit mode a real change still rebuilds and drops
     * unsaved edits, even though the flag only affects the read-only view.
     */
    public void setShowAdvice(boolean showAdvice) {
        if (this.showAdvice == showAdvice) return;
        this.showAdvice = showAdvice;
        if (feedbackData != null) rebuild();
    }

    // ======================== 内部构建工具方法 ========================

    private HBox buildFieldRow(String label, String value) {
        // A label column 80px wide; a null or blank value shows 未点评 with the fb-empty style
        // instead of fb-text-13.
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        Label lbl = new Label(label);
        lbl.setPrefWidth(80);
        lbl.getStyleClass().add("fb-field-label");

        String v = value == null ? "" : value.trim();
        Label val = new Label(v.isEmpty() ? "未点评" : v);
        val.setWrapText(true);
        val.setMinWidth(0);
        // Preferred and min width of 0, an unbounded max width, plus Hgrow ALWAYS make the value take
        // exactly the space left beside the 80px label. Long text then wraps instead of widening the row.
        val.setPrefWidth(0);
        val.setMaxWidth(Double.MAX_VALUE);
        val.getStyleClass().add(v.isEmpty() ? "fb-empty" : "fb-text-13");

        HBox.setHgrow(val, Priority.ALWAYS);
        row.getChildren().addAll(lbl, val);
        return row;
    }

    private VBox buildTextBlock(String label, String value) {
        // Stacks the label above the value so long text gets the full width, and justifies the
        // wrapped lines; it uses the same 未点评 fallback as buildFieldRow.
        VBox block = new VBox(6);

        Label lbl = new Label(label);
        lbl.getStyleClass().add("fb-field-label");

        String v = value == null ? "" : value.trim();
        Label val = new Label(v.isEmpty() ? "未点评" : v);
        val.setWrapText(true);
        val.setMinWidth(0);
        val.setMaxWidth(Double.MAX_VALUE);
        val.setTextAlignment(javafx.scene.text.TextAlignment.JUSTIFY);
        val.getStyleClass().add(v.isEmpty() ? "fb-empty" : "fb-text-13");

        block.getChildren().addAll(lbl, val);
        return block;
    }

    /**
     * Maps "no selection" to an empty string so save never writes null.
     */
    private String getSelected(ComboBox<String> box) {
        String val = box.getValue();
        return val == null ? "" : val;
    }

    /**
     * Any current value not in options, including null or empty, leaves the box unselected with a
     * 请选择 prompt; for example, a stored value missing from the list is not shown, and save then
     * stores an empty string unless the user picks an option.
     */
    private ComboBox<String> buildComboBox(List<String> options, String current) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(options);
        if (current == null || current.isEmpty() || !options.contains(current)) {
            box.setValue(null);
            box.setPromptText("请选择");
        } else {
            box.setValue(current);
        }
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("fb-control");
        return box;
    }

    private Label buildGroupTitle(String title) {
        Label lbl = new Label(title);
        lbl.getStyleClass().add("fb-group-title");
        return lbl;
    }

    private HBox buildComboRow(String label, ComboBox<String> box) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        Label lbl = new Label(label);
        lbl.setPrefWidth(80);
        lbl.getStyleClass().add("fb-field-label");

        HBox.setHgrow(box, Priority.ALWAYS);
        row.getChildren().addAll(lbl, box);
        return row;
    }

    private HBox buildPickerRow(String label, ChipSelector picker) {
        HBox row = new HBox(12);
        // Narrower 56px label, aligned to the top of the picker rather than its vertical center.
        row.setAlignment(Pos.TOP_LEFT);

        Label lbl = new Label(label);
        lbl.setPrefWidth(56);
        lbl.getStyleClass().add("fb-field-label");

        HBox.setHgrow(picker, Priority.ALWAYS);
        row.getChildren().addAll(lbl, picker);
        return row;
    }

    private VBox buildAreaRow(String label, TextArea area) {
        VBox wrapper = new VBox(6);
        Label lbl = new Label(label);
        lbl.getStyleClass().add("fb-field-label");
        wrapper.getChildren().addAll(lbl, area);
        return wrapper;
    }
}
