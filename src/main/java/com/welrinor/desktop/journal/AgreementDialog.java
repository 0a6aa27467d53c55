package com.welrinor.desktop.journal;

import com.welrinor.desktop.api2.JournalStore;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 日记使用协议对话框。
 *
 * <ul>
 *   <li>显示下发的协议文本 {@code agreementText}，签约时提交 {@code agreementVersion}。
 *   <li>滚到底才允许点"同意"（按实际内容高度判定；文本极短时也视为已读）。
 *   <li>点"同意"后在后台记录签约，成功返回 true。
 * </ul>
 */
public class AgreementDialog {

    /**
     * Returns true only after the agreement has been recorded in the background. Cancel, closing
     * the window, or a failed sign all return false.
     */
    public static boolean show(Window owner, Map<String, Object> agreement) {
        String text = agreement.get("agreementText") == null ? "" : agreement.get("agreementText").toString();
        // When the map has no version, null is passed on to agree().
        String version = agreement.get("agreementVersion") == null ? null
                : agreement.get("agreementVersion").toString();

        Dialog<Boolean> dlg = new Dialog<>();
        dlg.setTitle("日记使用协议");
        dlg.initOwner(owner);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dlg.setResultConverter(bt -> bt == ButtonType.OK);
        dlg.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        VBox content = new VBox(10);
        content.setStyle("-fx-padding: 16;");
        content.setPrefWidth(560);
        content.setPrefHeight(520);

        // 协议文本
        TextArea ta = new TextArea(text);
        ta.setEditable(false);
        ta.setWrapText(true);
        VBox.setVgrow(ta, Priority.ALWAYS);

        // OK/CANCEL 默认文本
        javafx.scene.control.Button okBtn = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("请阅读至底部后同意");
        // OK starts disabled and is enabled either by the scroll listener or by the short-text
        // check below. Nothing here disables it again if the user scrolls back up.
        okBtn.setDisable(true);
        okBtn.getStyleClass().add("btn-primary");
        // True while a background sign is in flight; the listeners below leave OK alone meanwhile.
        final boolean[] signing = {false};

        javafx.scene.control.Button cancelBtn = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelBtn.setText("取消");

        // 滚动判定：按内部滚动区的内容与视口高度算出最大滚动量，监听 scrollTop 判定是否到底。
        ta.scrollTopProperty().addListener((obs, ov, nv) -> {
            // The maximum scroll offset is taken from the inner scroll pane's content and viewport
            // heights, never below 0. If that pane cannot be found, it falls back to an estimate of
            // 20px per line with 40px of slack. OK unlocks within 20px of that offset.
            javafx.scene.Node sp = ta.lookup(".scroll-pane");
            double max = sp instanceof ScrollPane && ((ScrollPane) sp).getContent() != null
                    ? Math.max(0, ((ScrollPane) sp).getContent().getLayoutBounds().getHeight()
                            - ((ScrollPane) sp).getViewportBounds().getHeight())
                    : Math.max(0, ta.getText().split("\n", -1).length * 20.0 - ta.getHeight() + 40);
            if (!signing[0] && nv.doubleValue() >= max - 20) {
                okBtn.setDisable(false);
                okBtn.setText("同意并开始使用");
            }
        });
        // 文本极短时直接放行 (checked once the area is laid out: a runLater could still see height 0)
        ta.heightProperty().addListener((obs, oldHeight, newHeight) -> {
            if (!signing[0] && ta.getText().split("\n", -1).length * 20.0 <= ta.getHeight()) {
                okBtn.setDisable(false);
                okBtn.setText("同意并开始使用");
            }
        });

        // OK 拦截改异步：先 consume + disable，在后台签约，
        //  成功后 setResult(true) + close；失败 disable=false 让用户重试。
        //  （必须在 filter 里主动 close 才能等待异步结果。）
        okBtn.addEventFilter(ActionEvent.ACTION, evt -> {
            // Consuming the event stops the dialog from closing with true before the sign has
            // succeeded.
            evt.consume();
            signing[0] = true;
            okBtn.setDisable(true);
            BackgroundTasks.runNamed("journal-agree", () -> {
                try {
                    JournalStore.getInstance().agree(version);
                    Platform.runLater(() -> {
                        dlg.setResult(true);
                        dlg.close();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        // Re-enabled so the user can retry. The button keeps its "agree" text.
                        signing[0] = false;
                        okBtn.setDisable(false);
                        Alert errAlert = new Alert(Alert.AlertType.ERROR,
                                "签约失败：" + ex.getMessage(), ButtonType.OK);
                        errAlert.setHeaderText(null);
                        JournalView.applyDialogStyle(errAlert);
                        errAlert.showAndWait();
                    });
                }
            });
        });

        content.getChildren().add(ta);
        dlg.getDialogPane().setContent(content);

        Optional<Boolean> r = dlg.showAndWait();
        return Boolean.TRUE.equals(r.orElse(false));
    }
}
