/*
 * Builds a modal window that shows an account's read-only details and lets the user edit nickname,
 * email and phone. The constructor builds the whole layout once, and show() only displays it. On
 * save the email is checked, the button is disabled, and the update is sent on a background
 * thread. On success the shared AuthUser is updated in place and passed to the onSaved callback on
 * the JavaFX thread, while failures appear in the error banner. The error and success banners
 * replace each other, so at most one is shown.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.AuthUser;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 个人资料对话框
 */
public class ProfileDialog {
    /**
     * Created and configured in the constructor and owned by this dialog alone.
     */
    private final Stage stage;
    private final AccountApiClient userApi = new AccountApiClient();
    /**
     * The caller's own object: after a successful save its nickname, email and phone are
     * overwritten in place, and its token authenticates the update.
     */
    private final AuthUser user;
    /**
     * May be null; when set it is called on the JavaFX thread only after the server call returned
     * without an exception.
     */
    private final Consumer<AuthUser> onSaved;

    /**
     * These controls are assigned in buildLayout, which the constructor runs, so save, setSaving
     * and the banner methods can rely on them being non-null.
     */
    private TextField nicknameField;
    private TextField emailField;
    private TextField phoneField;
    private Label errorLabel;
    private Label successLabel;
    private Button saveButton;

    public ProfileDialog(Stage parent, AuthUser user, Consumer<AuthUser> onSaved) {
        this.user = user;
        this.onSaved = onSaved;

        this.stage = new Stage();
        stage.initOwner(parent);
        // APPLICATION_MODAL blocks input to every other window of the application until this one
        // closes, not only to the owner.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("个人资料");
        stage.setResizable(true);

        // Must run after user is assigned, because the layout reads the user's fields.
        buildLayout();
    }

    private void buildLayout() {
        VBox layout = new VBox(14);
        layout.setPadding(new Insets(24, 28, 20, 28));
        layout.setPrefWidth(420);

        // Title
        Label title = new Label("个人资料");
        StyleHelper.addStyleClass(title, "dialog-title");

        // Error / Success banners - hidden initially
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        // Hiding and unmanaging together means a hidden banner takes no space in the VBox;
        // showError and showSuccess flip both flags.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(errorLabel, "error-banner");

        successLabel = new Label();
        successLabel.setWrapText(true);
        successLabel.setVisible(false);
        successLabel.setManaged(false);
        successLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(successLabel, "alert-success");

        // Info section (readonly)
        VBox infoBox = new VBox(10);
        StyleHelper.addStyleClass(infoBox, "info-box");

        infoBox.getChildren().add(createInfoRow("用户名", user.getUsername()));
        infoBox.getChildren().add(createInfoRow("身份", user.getRoleDisplay()));

        // The membership row needs a level of at least 2 and a non-empty display text, so a level
        // of 1 or null adds no row; the null check comes first so the comparison never unboxes
        // null.
        if (user.getMembershipLevel() != null && user.getMembershipLevel() >= 2
                && user.getVipLevelDisplay() != null && !user.getVipLevelDisplay().isEmpty()) {
            infoBox.getChildren().add(createInfoRow("会员等级", user.getVipLevelDisplay()));
        }

        if (user.getExpiredAt() != null && !user.getExpiredAt().isEmpty()) {
            infoBox.getChildren().add(createInfoRow("到期时间", user.getExpiredAt()));
        }

        if (user.getCreatedAt() != null && !user.getCreatedAt().isEmpty()) {
            infoBox.getChildren().add(createInfoRow("注册时间", user.getCreatedAt()));
        }

        Separator separator = new Separator();

        // Editable fields section
        Label editHeader = new Label("编辑个人信息");
        StyleHelper.addStyleClass(editHeader, "section-label");

        // createTextField turns a null value into an empty string, so save can trim the text
        // without a null check.
        nicknameField = createTextField(user.getNickname());
        emailField = createTextField(user.getEmail());
        phoneField = createTextField(user.getPhone());

        VBox nicknameRow = createFieldRow("昵称", nicknameField);
        VBox emailRow = createFieldRow("邮箱", emailField);
        VBox phoneRow = createFieldRow("手机号", phoneField);

        // Save button
        saveButton = new Button("保 存");
        saveButton.setMaxWidth(Double.MAX_VALUE);
        saveButton.setMinHeight(44);
        StyleHelper.addStyleClass(saveButton, "btn-primary", "btn-lg");
        // The handler runs on the JavaFX thread, and save starts the background work itself.
        saveButton.setOnAction(e -> save());

        layout.getChildren().addAll(
                title, errorLabel, successLabel, infoBox, separator,
                editHeader, nicknameRow, emailRow, phoneRow, saveButton
        );

        // Wrapping the content lets a short window scroll vertically; horizontal scrolling is off
        // and fitToWidth makes the content follow the window width.
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setPrefViewportWidth(420);
        scrollPane.setPrefViewportHeight(560);
        // Keeps the content at least as tall as the visible area; for example, a 700-pixel-high
        // viewport sets the layout's minimum height to 700.
        scrollPane.viewportBoundsProperty().addListener(
                (obs, old, bounds) -> layout.setMinHeight(bounds.getHeight()));

        Scene scene = new Scene(scrollPane);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
    }

    private VBox createFieldRow(String label, TextField field) {
        VBox row = new VBox(6);
        Label lbl = new Label(label);
        StyleHelper.addStyleClass(lbl, "dialog-field-label");
        row.getChildren().addAll(lbl, field);
        return row;
    }

    private TextField createTextField(String value) {
        TextField tf = new TextField(value != null ? value : "");
        StyleHelper.addStyleClass(tf, "field-input");
        tf.setPrefHeight(42);
        tf.setMaxWidth(Double.MAX_VALUE);
        return tf;
    }

    /**
     * Builds a "key：value" row with a full-width colon; the 78-pixel minimum key width lines up
     * values in a column, and null values show as empty text.
     */
    private HBox createInfoRow(String label, String value) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        Label lbl = new Label(label + "：");
        lbl.setMinWidth(78);
        StyleHelper.addStyleClass(lbl, "info-key");

        Label val = new Label(value != null ? value : "");
        StyleHelper.addStyleClass(val, "info-value");
        HBox.setHgrow(val, Priority.ALWAYS);

        row.getChildren().addAll(lbl, val);
        return row;
    }

    /**
     * Reads the three fields on the JavaFX thread before going to the background, so the worker
     * only uses plain strings, not controls.
     */
    private void save() {
        String nickname = nicknameField.getText().trim();
        String email = emailField.getText().trim();
        String phone = phoneField.getText().trim();

        if (!email.isEmpty() && !email.matches("^[\\w.-]+@[\\w.-]+\\.[a-zA-Z]{2,}$")) {
            showError("邮箱格式不正确");
            return;
        }

        // Disabling before the task starts stops a second click from sending another update while
        // the first is still running.
        setSaving(true);

        BackgroundTasks.runBackground(
            () -> {
                try {
                    // If this call throws, the local user object is left unchanged and only an
                    // error is shown.
                    userApi.updateProfile(user.getToken(), nickname, email, phone);
                    // 更新本地用户对象
                    user.setNickname(nickname);
                    user.setEmail(email);
                    user.setPhone(phone);
                    // The worker runs off the JavaFX thread, so every control update and the
                    // callback are sent back through runLater.
                    Platform.runLater(() -> {
                        setSaving(false);
                        showSuccess("资料已更新");
                        if (onSaved != null) onSaved.accept(user);
                    });
                } catch (com.welrinor.desktop.api2.AccountApiClient.AccountApiException e) {
                    // The API's own exception supplies a friendly message; any other exception
                    // shows its raw message after a fixed prefix.
                    Platform.runLater(() -> {
                        setSaving(false);
                        showError(e.getFriendlyMessage());
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        setSaving(false);
                        showError("更新失败: " + e.getMessage());
                    });
                }
            });
    }

    /**
     * Used in pairs: true before the request and false in every outcome, so the button is always
     * restored.
     */
    private void setSaving(boolean saving) {
        saveButton.setDisable(saving);
        saveButton.setText(saving ? "保存中..." : "保 存");
    }

    /**
     * Makes the error banner take space and hides the success banner, so an earlier success
     * message disappears.
     */
    private void showError(String msg) {
        errorLabel.setText(msg);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        successLabel.setVisible(false);
        successLabel.setManaged(false);
    }

    private void showSuccess(String msg) {
        successLabel.setText(msg);
        successLabel.setVisible(true);
        successLabel.setManaged(true);
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
    }

    /**
     * Returns at once instead of waiting for the window to close; the result reaches the caller
     * only through onSaved.
     */
    public void show() {
        stage.show();
    }
}
