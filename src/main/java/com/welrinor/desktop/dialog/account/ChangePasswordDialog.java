/*
 * Shows a modal form for changing the signed-in user's password, using the token given by the
 * caller. submit() first checks the three fields on the JavaFX thread and shows the first problem
 * it finds. Only then does it call AccountApiClient.changePassword on a background thread. Every
 * result is passed back to the JavaFX thread through Platform.runLater, because controls may only
 * be changed there. On success a banner is shown and the window closes about two seconds later. On
 * failure the error banner shows the reason and the button is enabled again.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ChangePasswordDialog {

    private final Stage stage;
    private final AccountApiClient api = new AccountApiClient();
    /**
     * Sent unchanged with every change request; this class never checks it.
     */
    private final String token;

    /**
     * Assigned in buildUi, which the constructor calls, so they are set before any handler can
     * run.
     */
    private PasswordField currentField, newField, confirmField;
    private Label errorLabel, successLabel;
    private Button submitButton;

    public ChangePasswordDialog(Stage owner, String token) {
        this.token = token;

        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("修改密码");
        stage.setResizable(false);

        buildUi();
    }

    private void buildUi() {
        VBox root = new VBox(14);
        root.setPadding(new Insets(24, 28, 20, 28));
        StyleHelper.addStyleClass(root, "dialog-root");
        root.setPrefWidth(420);

        // Title
        Label titleLabel = new Label("修改密码");
        StyleHelper.addStyleClass(titleLabel, "dialog-title");

        // Error label
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        // Hidden but still managed, so the banner keeps its space in the VBox and the form does
        // not jump when a message appears.
        errorLabel.setVisible(false);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(errorLabel, "error-banner");

        // Success label
        successLabel = new Label();
        successLabel.setWrapText(true);
        successLabel.setVisible(false);
        successLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(successLabel, "success-banner");

        // Current password
        currentField = createPasswordField("请输入当前密码");
        // New password
        newField = createPasswordField("请输入新密码（至少6位）");
        // Confirm password
        confirmField = createPasswordField("请再次输入新密码");

        // Submit button
        submitButton = new Button("确认修改");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setMinHeight(44);
        StyleHelper.addStyleClass(submitButton, "btn-primary", "btn-lg");
        submitButton.setOnAction(e -> submit());

        root.getChildren().addAll(titleLabel, errorLabel, successLabel,
                passwordRow("当前密码", currentField),
                passwordRow("新密码", newField),
                passwordRow("确认新密码", confirmField),
                submitButton);

        Scene scene = new Scene(root);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
    }

    /**
     * Puts a caption above the field and applies the shared sizing and style class to the field
     * that is passed in.
     */
    private VBox passwordRow(String label, PasswordField field) {
        VBox box = new VBox(2);
        Label lbl = new Label(label);
        StyleHelper.addStyleClass(lbl, "dialog-field-label");
        field.setMaxWidth(Double.MAX_VALUE);
        field.setPrefHeight(40);
        StyleHelper.addStyleClass(field, "field-input");
        box.getChildren().addAll(lbl, field);
        return box;
    }

    private PasswordField createPasswordField(String prompt) {
        PasswordField field = new PasswordField();
        field.setPromptText(prompt);
        return field;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. For example, a new password "abc"
     * with a different confirmation fails the length check (3 < 6) and never reaches the match
     * check.
     */
    private void submit() {
        String current = currentField.getText();
        String newPwd = newField.getText();
        String confirm = confirmField.getText();

        if (current.isEmpty()) { showError("请输入当前密码"); return; }
        if (newPwd.isEmpty()) { showError("请输入新密码"); return; }
        // length() counts UTF-16 chars, so a character outside the BMP counts as two.
        if (newPwd.length() < 6) { showError("新密码至少6位"); return; }
        if (!newPwd.equals(confirm)) { showError("两次输入的新密码不一致"); return; }
        // This runs after the confirmation check, so the user sees a mismatch before being told
        // the new password equals the old one.
        if (current.equals(newPwd)) { showError("新密码不能与当前密码相同"); return; }

        // The button is disabled before the task starts, so a second click cannot send a second
        // request while the first is running.
        setBusy(true);
        BackgroundTasks.runBackground(() -> {
            try {
                // A blocking network call. It runs off the JavaFX thread so the window stays
                // responsive.
                api.changePassword(token, current, newPwd);
                Platform.runLater(() -> {
                    setBusy(false);
                    showSuccess("密码修改成功！");
                    // The two-second wait runs as its own background task so that sleeping does
                    // not freeze the JavaFX thread. If it is interrupted, the window simply closes
                    // sooner.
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
                    showError("修改失败: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * The button doubles as the busy indicator: it is disabled and its label changes while a
     * request is in flight.
     */
    private void setBusy(boolean b) {
        submitButton.setDisable(b);
        submitButton.setText(b ? "修改中..." : "确认修改");
    }

    /**
     * The error and success banners are mutually exclusive; showing one hides the other.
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
