/*
 * Asks for a rejection reason in a modal dialog whose combo box offers preset reasons and also
 * accepts free text. OK returns the combo's current value, and Cancel returns an empty Optional.
 */
package com.welrinor.desktop.aiprompt;

import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 拒绝原因输入弹窗：预设下拉 + 手动编辑（{@code ComboBox.setEditable(true)}）。
 *
 * <p>用户取消返回 {@link Optional#empty()}；确认返回当前文本。
 */
public final class RejectReasonDialog {

    /** 拒绝原因预设 —— 5 个常用预设 + 1 个"其他"。 */
    public static final List<String> REJECT_REASONS = List.of(
        "断事笔记缺少反馈内容",
        "案例信息不完整",
        "疑似重复案例",
        "案例质量不达标",
        "内容不真实",
        "其他（请在下方补充）");

    private RejectReasonDialog() {
        // 纯工具类，禁止实例化
    }

    /**
     * 显示拒绝原因弹窗：可选择预设或手动输入。
     *
     * @return 确认后的文本；取消返回 {@link Optional#empty()}
     */
    public static Optional<String> askRejectReason(Window owner) {
        // 可编辑 ComboBox：选项列表 + 手动输入框。setEditable(true) 让用户自由补充文本
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(REJECT_REASONS);
        // An editable combo lets the user type a reason not in the preset list.
        combo.setEditable(true);
        combo.setPromptText("选择或输入拒绝原因");
        combo.setMaxWidth(Double.MAX_VALUE);
        // 默认选第 1 项
        combo.getSelectionModel().selectFirst();

        Dialog<String> dialog = new Dialog<>();
        // A null owner leaves the dialog unowned instead of failing.
        if (owner != null) dialog.initOwner(owner);
        dialog.setTitle("拒绝原因");
        dialog.setHeaderText("请选择或输入拒绝原因：");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        VBox content = new VBox(10, combo);
        content.setPadding(new Insets(10));
        content.setPrefWidth(360);
        dialog.getDialogPane().setContent(content);

        // Other buttons map to null, which `showAndWait` turns into an empty Optional.
        dialog.setResultConverter(bt -> bt == ButtonType.OK ? combo.getValue() : null);
        return dialog.showAndWait();
    }
}
