/*
 * Runs a two-step password reset in one modal window. In step one the user enters a username and
 * email, and sendResetEmail calls forgotPassword in the background. If that succeeds, the request
 * pane is swapped for the reset pane and the title changes. In step two the user enters the
 * emailed token and a new password, which are checked locally and sent through resetPassword; on
 * success the window closes after about two seconds. Both steps share setBusy, the banners and the
 * send button's disabled state. Results always come back to the JavaFX thread through
 * Platform.runLater.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ForgotPasswordDialog {

    private final Stage stage;
    private final AccountApiClient api = new AccountApiClient();

    private TextField usernameField, emailField;
    private Label errorLabel, successLabel;
    private Button sendButton;
    private ProgressIndicator progress;
    private boolean sending = false;
    private String pendingUsername;
    private PasswordField newPasswordField, confirmPasswordField;
    /**
     * Exactly one pane is visible and managed at a time. The switch only goes from the request
     * pane to the reset pane.
     */
    private VBox requestPane, resetPane;

    public ForgotPasswordDialog(Stage owner) {
        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        // DECORATED gives the window the platform's normal title bar and borders.
        stage.initStyle(StageStyle.DECORATED);
        stage.setTitle("找回密码");
        stage.setResizable(false);

        buildUi();
    }

    private void buildUi() {
        VBox root = new VBox(12);
        root.setPadding(new Insets(24, 28, 20, 28));
        StyleHelper.addStyleClass(root, "dialog-root");
        root.setPrefWidth(380);

        // Title
        Label titleLabel = new Label("找回密码");
        StyleHelper.addStyleClass(titleLabel, "dialog-title");

        // Error label
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setVisible(false);
        StyleHelper.addStyleClass(errorLabel, "error-banner");
        errorLabel.setMaxWidth(Double.MAX_VALUE);

        // Success label
        successLabel = new Label();
        successLabel.setWrapText(true);
        successLabel.setVisible(false);
        StyleHelper.addStyleClass(successLabel, "success-banner");
        successLabel.setMaxWidth(Double.MAX_VALUE);

        // ── Step 1: Request reset email ──
        requestPane = new VBox(8);
        Label hint1 = new Label("请输入您的用户名和注册邮箱，系统将发送重置密码的链接。");
        hint1.setWrapText(true);
        StyleHelper.addStyleClass(hint1, "hint-text");

        usernameField = createTextField("用户名");
        emailField = createTextField("注册邮箱");

        sendButton = new Button("发送重置邮件");
        sendButton.setMaxWidth(Double.MAX_VALUE);
        sendButton.setMinHeight(44);
        StyleHelper.addStyleClass(sendButton, "btn-primary", "btn-lg");
        sendButton.setOnAction(e -> sendResetEmail());

        progress = new ProgressIndicator();
        progress.setPrefSize(20, 20);
        // Hidden until setBusy(true). It sits in the same StackPane as the send button, so it is
        // drawn centred on top of the button.
        progress.setVisible(false);

        StackPane buttonPane = new StackPane();
        buttonPane.setAlignment(Pos.CENTER);
        buttonPane.getChildren().addAll(sendButton, progress);

        requestPane.getChildren().addAll(hint1,
                fieldRow("用户名", usernameField),
                fieldRow("邮箱", emailField),
                buttonPane);

        // ── Step 2: Reset password (shown after email sent) ──
        resetPane = new VBox(8);
        resetPane.setVisible(false);
        // Unmanaged as well as invisible, so the hidden reset pane takes no space in the layout
        // until the first step succeeds.
        resetPane.setManaged(false);

        Label hint2 = new Label("请检查您的邮箱，输入收到的重置令牌，并设置新密码。");
        hint2.setWrapText(true);
        StyleHelper.addStyleClass(hint2, "hint-text");

        // A local variable rather than a field, used only through the reset button's handler,
        // which captures it.
        TextField tokenField = createTextField("重置令牌");
        newPasswordField = new PasswordField();
        newPasswordField.setPromptText("新密码（至少6位）");
        StyleHelper.addStyleClass(newPasswordField, "field-input");
        newPasswordField.setPrefHeight(36);

        confirmPasswordField = new PasswordField();
        confirmPasswordField.setPromptText("确认新密码");
        StyleHelper.addStyleClass(confirmPasswordField, "field-input");
        confirmPasswordField.setPrefHeight(36);

        Button resetBtn = new Button("重置密码");
        resetBtn.setMaxWidth(Double.MAX_VALUE);
        resetBtn.setMinHeight(44);
        StyleHelper.addStyleClass(resetBtn, "btn-primary", "btn-lg");
        // setBusy only disables the send button, and this binding makes the reset button follow
        // it, so a reset cannot be sent twice. Because the property is bound, calling
        // resetBtn.setDisable directly would throw.
        resetBtn.disableProperty().bind(sendButton.disableProperty());
        resetBtn.setOnAction(e -> {
            // Only the token is trimmed. The passwords keep their spaces, so "  abcd" is 6
            // characters long and passes the length check.
            String token = tokenField.getText().trim();
            String newPwd = newPasswordField.getText();
            String confirm = confirmPasswordField.getText();
            if (token.isEmpty()) { showError("请输入重置令牌"); return; }
            if (newPwd.isEmpty()) { showError("请输入新密码"); return; }
            if (newPwd.length() < 6) { showError("新密码至少6位"); return; }
            // No comparison with the old password here, because this flow never asks for it.
            if (!newPwd.equals(confirm)) { showError("两次密码不一致"); return; }
            resetPassword(token, newPwd);
        });

        // fieldRow accepts these PasswordFields because PasswordField extends TextField.
        resetPane.getChildren().addAll(hint2,
                fieldRow("重置令牌", tokenField),
                fieldRow("新密码", newPasswordField),
                fieldRow("确认新密码", confirmPasswordField),
                resetBtn);

        // Navigation row, never added to the layout
        HBox navBox = new HBox(12);
        navBox.setAlignment(Pos.CENTER);
        navBox.setVisible(false);
        navBox.setManaged(false);
        navBox.setUserData("toggle");

        // Both panes are children of the root, but only the one that is managed takes part in
        // layout.
        root.getChildren().addAll(titleLabel, errorLabel, successLabel,
                requestPane, resetPane);

        Scene scene = new Scene(root);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
    }

    /**
     * Unlike passwordRow in the change dialog, this only adds a caption; styling and height come
     * from createTextField or from the caller.
     */
    private VBox fieldRow(String label, TextField field) {
        VBox box = new VBox(2);
        Label lbl = new Label(label);
        StyleHelper.addStyleClass(lbl, "dialog-field-label");
        box.getChildren().addAll(lbl, field);
        return box;
    }

    private TextField createTextField(String prompt) {
        TextField tf = new TextField();
        tf.setPromptText(prompt);
        StyleHelper.addStyleClass(tf, "field-input");
        tf.setPrefHeight(36);
        return tf;
    }

    /**
     * Both inputs are trimmed and checked only for being empty; the email format is left for the
     * server to judge.
     */
    private void sendResetEmail() {
        String username = usernameField.getText().trim();
        String email = emailField.getText().trim();
        if (username.isEmpty()) { showError("请输入用户名"); return; }
        if (email.isEmpty()) { showError("请输入注册邮箱"); return; }

        setBusy(true);
        BackgroundTasks.runBackground(() -> {
            try {
                api.forgotPassword(username, email);
                Platform.runLater(() -> {
                    setBusy(false);
                    // Transition: hide request pane, show reset pane
                    requestPane.setVisible(false);
                    // Visibility and managed are flipped together. Changing only visibility would
                    // leave a blank gap where the request pane was.
                    requestPane.setManaged(false);
                    resetPane.setVisible(true);
                    resetPane.setManaged(true);
                    // The retitle marks the move to step two. Success messages after this point go
                    // to the shared success banner.
                    stage.setTitle("重置密码");
                    showSuccess("重置邮件已发送，请检查您的邮箱，并输入收到的令牌。");
                });
            } catch (AccountApiClient.AccountApiException ex) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError(ex.getFriendlyMessage());
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError("请求失败: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * This reuses setBusy, but the progress indicator and send button sit inside the hidden
     * request pane. In step two the busy state therefore shows only as the disabled reset button,
     * through the binding.
     */
    private void resetPassword(String token, String newPassword) {
        setBusy(true);
        BackgroundTasks.runBackground(() -> {
            try {
                api.resetPassword(token, newPassword);
                Platform.runLater(() -> {
                    setBusy(false);
                    showSuccess("密码重置成功！请使用新密码登录。");
                    // The delayed close runs on a background task so the JavaFX thread is not
                    // blocked during the sleep. If the sleep is interrupted, the window just
                    // closes early.
                    BackgroundTasks.runBackground(() -> {
                        try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                        Platform.runLater(() -> stage.close());
                    });
                });
            } catch (AccountApiClient.AccountApiException ex) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError(ex.getFriendlyMessage());
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError("重置失败: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Drives the busy state for both steps; the reset button's disabled state is bound to the
     * first line.
     */
    private void setBusy(boolean b) {
        sendButton.setDisable(b);
        progress.setVisible(b);
        sendButton.setText(b ? "发送中..." : "发送重置邮件");
    }

    /**
     * The error and success banners replace each other, so only the latest outcome is visible.
     */
    private void showError(String msg) {
        errorLabel.setText(msg);
        errorLabel.setVisible(true);
        successLabel.setVisible(false);
    }

    private void showSuccess(String msg) {
        successLabel.setText(msg);
        successLabel.setVisible(true);
        errorLabel.setVisible(false);
    }

    public void show() { stage.show(); }
}
