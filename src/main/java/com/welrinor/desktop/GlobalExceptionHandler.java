/*
 * Logs every uncaught throwable with its thread name, then shows a generic error dialog on the
 * JavaFX application thread. install registers one shared handler as the JVM default and on the
 * calling thread. Calls from other threads hand the dialog to Platform.runLater. A failure to
 * schedule or build the dialog is logged and not rethrown.
 */
package com.welrinor.desktop;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局异常处理器
 * 捕获所有未处理的异常，记录日志并弹出错误对话框
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // 记录日志
        log.error("未捕获异常 - 线程: {}", thread.getName(), throwable);

        // 在JavaFX环境中，必须在Application Thread中显示对话框
        if (Platform.isFxApplicationThread()) {
            // Already on the FX thread, so the dialog is shown directly; showAndWait blocks this
            // handler until the user closes it.
            showErrorDialog(thread, throwable);
        } else {
            try {
                // JavaFX dialogs must be built on the FX thread; runLater throws
                // IllegalStateException when the toolkit is not running, and that case is logged
                // below.
                Platform.runLater(() -> showErrorDialog(thread, throwable));
            } catch (Exception e) {
                log.error("无法弹出错误对话框", e);
            }
        }
    }

    /**
     * 安装全局异常处理器
     */
    public static void install() {
        // One instance serves both the default and the current thread, and it holds no state.
        GlobalExceptionHandler handler = new GlobalExceptionHandler();

        // 设置默认处理器（作用于未单独设置处理器的线程）
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // 设置当前线程的处理器
        Thread.currentThread().setUncaughtExceptionHandler(handler);

        log.info("全局异常处理器已安装");
    }

    /**
     * 显示错误对话框
     */
    private void showErrorDialog(Thread thread, Throwable throwable) {
        try {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("应用程序错误");
            alert.setHeaderText("程序遇到意外错误");

            VBox content = new VBox(8);

            Label msgLabel = new Label("抱歉，操作未能完成。请尝试重新执行该操作，或重启应用。");
            msgLabel.setWrapText(true);

            Label contactLabel = new Label("如问题持续，请联系客服：support@helpdesk.example");
            contactLabel.setWrapText(true);
            contactLabel.setStyle("-fx-text-fill: #666;");

            content.getChildren().addAll(msgLabel, contactLabel);
            alert.getDialogPane().setContent(content);
            alert.getDialogPane().setMinWidth(420);

            // Blocks until dismissed; any exception while building or showing the dialog is caught
            // below so the handler itself never throws.
            alert.showAndWait();

        } catch (Exception e) {
            // 防止在异常处理中再次抛出异常
            log.error("弹出错误对话框失败", e);
        }
    }
}
