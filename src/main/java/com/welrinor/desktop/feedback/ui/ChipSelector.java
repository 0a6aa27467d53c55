/*
 * Shows each option as a toggle button in a wrapping pane and keeps the chosen options as a set
 * that is read in and out as one delimited string. The constructor and setSelection both parse the
 * string first and then rebuild the buttons, so each button's style starts in step with the set. A
 * click flips one option in the set and restyles only that button. The disabled flag and the
 * buttons' disabled state are set together by disable and setChipsDisabled.
 */
package com.welrinor.desktop.feedback.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

/**
 * 多选组件（Chip 按钮组）。
 */
public class ChipSelector extends FlowPane {

    /** 所有可选项 */
    private final List<String> options;

    /** 当前选中项 */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();

    /** 按钮控件引用（用于样式刷新） */
    private final List<Button> chips = new ArrayList<>();

    /** 是否禁用 */
    private boolean disabled = false;

    /**
     * 构造多选组件
     *
     * @param options        全部可选项
     * @param initialValue   初始值（逗号分隔的 String）
     */
    public ChipSelector(List<String> options, String initialValue) {
        // Copied into a new list, so later changes to the caller's list do not change the options
        // shown.
        this.options = new ArrayList<>(options);
        setHgap(8);
        setVgap(8);

        // 解析初始值
        parseSelection(initialValue);

        // 创建芯片按钮
        rebuildChips();
    }

    /** 解析现有选中值字符串为 Set */
    private void parseSelection(String value) {
        selected.clear();
        if (value == null || value.trim().isEmpty()) return;
        // Splits on an ASCII comma, full-width comma or enumeration comma. Blank pieces, values
        // not among the options and repeats are dropped, and the insertion-ordered set keeps the
        // first-seen order: "B，A、B, X" gives B then A when X is not an option.
        String[] parts = value.split("[,，、]");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty() && options.contains(trimmed)) {
                selected.add(trimmed);
            }
        }
    }

    /** 重建所有芯片按钮 */
    private void rebuildChips() {
        getChildren().clear();
        chips.clear();
        for (String opt : options) {
            Button btn = new Button(opt);
            styleChip(btn, selected.contains(opt));
            btn.setOnAction(e -> {
                if (disabled) return;
                if (selected.contains(opt)) {
                    selected.remove(opt);
                } else {
                    // A newly chosen option goes to the end of the set, so getSelectionText lists
                    // options in click order, not in the order of the options list.
                    selected.add(opt);
                }
                styleChip(btn, selected.contains(opt));
            });
            chips.add(btn);
            getChildren().add(btn);
        }
    }

    /** 设置芯片按钮样式 */
    private void styleChip(Button btn, boolean chosen) {
        // Both classes are removed first so the button always ends with exactly one of them.
        btn.getStyleClass().removeAll("chip-sel", "chip-nor");
        btn.getStyleClass().add(chosen ? "chip-sel" : "chip-nor");
    }

    /** 获取当前选中项的逗号分隔字符串 */
    public String getSelectionText() {
        // Always joins with an ASCII comma, whatever separators the parsed input used; an empty
        // selection gives an empty string.
        return String.join(",", selected);
    }

    /** 从外部设置选中值 */
    public void setSelection(String value) {
        parseSelection(value);
        rebuildChips();
    }

    /** 是否有选中项 */
    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    /** 获取选中项列表 */
    public List<String> getSelectedList() {
        // Returns a new list, so changing it does not change the selection.
        return new ArrayList<>(selected);
    }

    /** 设置全部禁用 */
    public void disable() {
        this.disabled = true;
        for (Button btn : chips) {
            btn.setDisable(true);
        }
    }

    /** 设置是否禁用 */
    public void setChipsDisabled(boolean disabled) {
        this.disabled = disabled;
        for (Button btn : chips) {
            btn.setDisable(disabled);
        }
    }
}
