/*
 * Shows a person's self-reported profile either as read-only text or as editable controls, and
 * rebuilds all of its children from the current data whenever the data or the mode changes. A
 * field appears only if its show flag on the data is set: the five choice fields become combo
 * boxes or side-by-side label rows, and the four free-text fields become text fields or stacked
 * label columns. In edit mode, changes stay in the controls and are reported through the change
 * listener, and applyEdits copies them back into the data object. Because rebuild discards the
 * controls, applyEdits must run before setData or a mode switch, or any edits not yet applied are
 * lost.
 */
package com.welrinor.desktop.feedback.ui;

import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.FeedbackOptions;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * 个人口述信息编辑区。
 * 包含职业、行业、学历、财富、婚姻等选项字段、目前现状、健康状态、六亲状况、性情描述。
 */
public class FeedbackPanel extends VBox {

    /**
     * Starts in edit mode; setReadOnly rebuilds only when the value actually changes.
     */
    private boolean readOnly = false;

    /**
     * Held by reference; applyEdits writes into this same object.
     */
    private FeedbackData data;
    /**
     * May be null, in which case fireChanged does nothing.
     */
    private Runnable changeListener;

    // 编辑模式下的输入控件引用
    private ComboBox<String> occupationBox;
    private ComboBox<String> industryBox;
    private ComboBox<String> educationBox;
    private ComboBox<String> wealthBox;
    private ComboBox<String> marriageBox;

    private TextField currentStatusField;
    private TextField healthField;
    private TextField familyField;
    private TextField temperamentField;

    /**
     * 初始化反馈面板。
     */
    public FeedbackPanel() {
        setSpacing(10);
        setPadding(new Insets(12, 0, 12, 0));
        getStyleClass().add("fb-root");
    }

    /**
     * 设置内容变化后的通知回调。
     *
     * @param listener 变化监听器
     */
    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    /**
     * 使用反馈数据重建面板。
     *
     * @param data 显示数据
     */
    public void setData(FeedbackData data) {
        // Rebuilds at once, so controls still showing the previous data are discarded without
        // being applied.
        this.data = data;
        rebuild();
    }

    private void rebuild() {
        getChildren().clear();
        // 清除控件引用
        occupationBox = null;
        industryBox = null;
        educationBox = null;
        wealthBox = null;
        marriageBox = null;
        currentStatusField = null;
        healthField = null;
        familyField = null;
        temperamentField = null;

        Label title = new Label("反馈记录");
        title.getStyleClass().add("fb-panel-title");
        getChildren().add(title);

        if (data == null) {
            // 无数据时仅显示标题
            return;
        }

        if (readOnly) {
            // 只读模式：仅显示启用的字段
            if (data.isShowOccupation()) {
                getChildren().add(createInfoRow("职业", data.getOccupation()));
            }
            if (data.isShowIndustry()) {
                getChildren().add(createInfoRow("行业", data.getIndustry()));
            }
            if (data.isShowEducation()) {
                getChildren().add(createInfoRow("学历", data.getEducation()));
            }
            if (data.isShowWealth()) {
                getChildren().add(createInfoRow("财富", data.getWealth()));
            }
            if (data.isShowMarriage()) {
                getChildren().add(createInfoRow("婚姻", data.getMarriage()));
            }
            if (data.isShowCurrentStatus()) {
                getChildren().add(createInfoColumn("目前现状", data.getCurrentStatus()));
            }
            if (data.isShowHealth()) {
                getChildren().add(createInfoColumn("健康状态", data.getHealth()));
            }
            if (data.isShowFamily()) {
                getChildren().add(createInfoColumn("六亲状况", data.getFamily()));
            }
            if (data.isShowTemperament()) {
                getChildren().add(createInfoColumn("性情描述", data.getTemperament()));
            }
        } else {
            // 编辑模式：为启用的字段创建输入控件
            // 职业下拉
            if (data.isShowOccupation()) {
                // Each control is kept in a field so that applyEdits can read it back later;
                // hidden fields keep a null reference.
                occupationBox = createComboBox(FeedbackOptions.OCCUPATIONS, data.getOccupation());
                getChildren().add(createComboRow("职业", occupationBox));
            }

            // 行业下拉
            if (data.isShowIndustry()) {
                industryBox = createComboBox(FeedbackOptions.INDUSTRIES, data.getIndustry());
                getChildren().add(createComboRow("行业", industryBox));
            }

            // 学历下拉
            if (data.isShowEducation()) {
                educationBox = createComboBox(FeedbackOptions.EDUCATIONS, data.getEducation());
                getChildren().add(createComboRow("学历", educationBox));
            }

            // 财富下拉
            if (data.isShowWealth()) {
                wealthBox = createComboBox(FeedbackOptions.WEALTH_LEVELS, data.getWealth());
                getChildren().add(createComboRow("财富", wealthBox));
            }

            // 婚姻下拉
            if (data.isShowMarriage()) {
                marriageBox = createComboBox(FeedbackOptions.MARRIAGE_STATUSES, data.getMarriage());
                getChildren().add(createComboRow("婚姻", marriageBox));
            }

            // 目前现状文本框
            if (data.isShowCurrentStatus()) {
                currentStatusField = createTextField(data.getCurrentStatus(), "近三年事业/财运/感情/健康总体状态");
                getChildren().add(createFieldRow("目前现状", currentStatusField));
            }

            // 健康状态文本框
            if (data.isShowHealth()) {
                healthField = createTextField(data.getHealth(), "请输入健康状态");
                getChildren().add(createFieldRow("健康状态", healthField));
            }

            // 六亲状况文本框
            if (data.isShowFamily()) {
                familyField = createTextField(data.getFamily(), "请输入六亲状况");
                getChildren().add(createFieldRow("六亲状况", familyField));
            }

            // 性情描述文本框
            if (data.isShowTemperament()) {
                temperamentField = createTextField(data.getTemperament(), "请输入性情描述");
                getChildren().add(createFieldRow("性情描述", temperamentField));
            }
        }
    }

    /**
     * 将编辑控件内容回写到反馈数据。
     */
    public void applyEdits() {
        // Does nothing without data; only fields whose control exists in the current build are
        // overwritten.
        if (data == null) {
            return;
        }

        if (occupationBox != null) {
            // A cleared combo, or one that was never set, writes an empty string rather than null.
            data.setOccupation(selectedValue(occupationBox));
        }
        if (industryBox != null) {
            data.setIndustry(selectedValue(industryBox));
        }
        if (educationBox != null) {
            data.setEducation(selectedValue(educationBox));
        }
        if (wealthBox != null) {
            data.setWealth(selectedValue(wealthBox));
        }
        if (marriageBox != null) {
            data.setMarriage(selectedValue(marriageBox));
        }

        if (currentStatusField != null) {
            // Text is trimmed, and null text becomes an empty string.
            data.setCurrentStatus(currentStatusField.getText() == null ? "" : currentStatusField.getText().trim());
        }
        if (healthField != null) {
            data.setHealth(healthField.getText() == null ? "" : healthField.getText().trim());
        }
        if (familyField != null) {
            data.setFamily(familyField.getText() == null ? "" : familyField.getText().trim());
        }
        if (temperamentField != null) {
            data.setTemperament(temperamentField.getText() == null ? "" : temperamentField.getText().trim());
        }
    }

    /**
     * Sets read only.
     *
     * @param readOnly the read only
     */
    public void setReadOnly(boolean readOnly) {
        if (this.readOnly == readOnly) {
            return;
        }
        this.readOnly = readOnly;
        rebuild();
    }

    private HBox createInfoRow(String label, String text) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        Label lab = new Label(label);
        lab.setPrefWidth(80);
        lab.getStyleClass().add("fb-field-label");
        String value = text == null ? "" : text.trim();
        // A null or blank value is shown as the placeholder with the fb-empty style.
        Label txt = new Label(value.isEmpty() ? "未反馈" : value);
        txt.setWrapText(true);
        txt.setMinWidth(0);
        // A zero minimum and preferred width with ALWAYS grow lets the label take only the space
        // the row leaves and wrap there, instead of widening the row to fit its full text.
        txt.setPrefWidth(0);
        txt.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(txt, Priority.ALWAYS);
        txt.getStyleClass().add(value.isEmpty() ? "fb-empty" : "fb-text-13");
        row.getChildren().addAll(lab, txt);
        return row;
    }

    private VBox createInfoColumn(String label, String text) {
        VBox col = new VBox(6);
        Label lab = new Label(label);
        lab.getStyleClass().add("fb-field-label");
        String value = text == null ? "" : text.trim();
        Label txt = new Label(value.isEmpty() ? "未反馈" : value);
        txt.setWrapText(true);
        txt.setMinWidth(0);
        txt.setMaxWidth(Double.MAX_VALUE);
        txt.setTextAlignment(TextAlignment.JUSTIFY);
        txt.getStyleClass().add(value.isEmpty() ? "fb-empty" : "fb-text-13");
        col.getChildren().addAll(lab, txt);
        return col;
    }

    private String selectedValue(ComboBox<String> box) {
        String value = box.getValue();
        return value == null ? "" : value;
    }

    private ComboBox<String> createComboBox(List<String> items, String selected) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(items);
        // A stored value that is not among the options shows as unselected with a prompt; a later
        // applyEdits then writes an empty string for that field unless the user picks an option.
        if (selected != null && items.contains(selected)) {
            box.setValue(selected);
        } else {
            box.setValue(null);
            box.setPromptText("请选择");
        }
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("fb-control");
        // Every edit is reported, so the owner can stamp the note's updatedAt for the sync merge.
        box.valueProperty().addListener((obs, old, now) -> fireChanged());
        return box;
    }

    private TextField createTextField(String text, String prompt) {
        TextField field = new TextField(text == null ? "" : text);
        field.setPromptText(prompt);
        field.setMaxWidth(Double.MAX_VALUE);
        field.getStyleClass().add("fb-control");
        // Attached after the initial text is set, so building the panel does not report a change;
        // the combo listener is likewise added only after its initial value is set.
        field.textProperty().addListener((obs, old, now) -> fireChanged());
        return field;
    }

    private void fireChanged() {
        if (changeListener != null) changeListener.run();
    }

    private HBox createComboRow(String label, ComboBox<String> box) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        Label lab = new Label(label);
        lab.setPrefWidth(80);
        lab.getStyleClass().add("fb-field-label");
        // The control grows to fill the row beside the fixed-width label.
        HBox.setHgrow(box, Priority.ALWAYS);
        row.getChildren().addAll(lab, box);
        return row;
    }

    private HBox createFieldRow(String label, TextField field) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        Label lab = new Label(label);
        lab.setPrefWidth(80);
        lab.getStyleClass().add("fb-field-label");
        HBox.setHgrow(field, Priority.ALWAYS);
        row.getChildren().addAll(lab, field);
        return row;
    }
}
