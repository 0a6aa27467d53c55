/*
 * Builds a login form with two routes to an AuthUser, both ending in deliver. Password login
 * disables the form, calls AccountApiClient.login in a background task and returns to the FX
 * thread either to deliver the user or to show an error. WeChat login fetches a ticket in the
 * background, shows its QR code and starts a Timeline that launches a status poll every two
 * seconds. wechatTicket ties each poll reply to the current ticket, so stale replies are dropped.
 * The host has to call onHidden or dispose when the pane goes away, or the poller keeps running.
 */
package com.welrinor.desktop.dialog.account;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.ui.QrCodeGenerator;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * 登录表单：用户名密码登录、微信扫码登录，以及注册、忘记密码入口。
 *
 * <p>既用作主窗口的登录门（MainApp），也用作 LoginDialog 的内容。登录成功的回调总在 FX 线程上执行，
 * 弹窗模式下随后关闭窗口。</p>
 */
public class LoginPane extends VBox {

    private final Stage owner;
    /**
     * Called on the FX thread with the logged-in user; may be null.
     */
    private final Consumer<AuthUser> onSuccess;
    /**
     * Null when the pane is not hosted in its own window; runs after onSuccess on a login, and
     * before RegisterDialog opens.
     */
    private final Runnable closeWindow;
    private final AccountApiClient apiClient = new AccountApiClient();

    private final TextField usernameField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final Label errorLabel = new Label();
    private final Button loginButton = new Button("登 录");
    private final VBox qrBox = new VBox(8);
    private final Label qrStatus = new Label();
    /**
     * Non-null only while a QR ticket is being polled; stopped before it is replaced, so at most
     * one runs.
     */
    private Timeline wechatPoller;
    /**
     * The ticket whose poll replies are accepted; stopWechat sets it to null, so later replies
     * fail the check in pollWechat.
     */
    private String wechatTicket;

    public LoginPane(Stage owner, Consumer<AuthUser> onSuccess, boolean allowRegister) {
        this(owner, onSuccess, allowRegister, null);
    }

    public LoginPane(Stage owner, Consumer<AuthUser> onSuccess, boolean allowRegister, Runnable closeWindow) {
        super(10);
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.closeWindow = closeWindow;
        setPadding(new Insets(24, 28, 20, 28));
        setPrefWidth(380);
        setMaxWidth(420);
        // Keeps the form at its preferred height instead of stretching to fill a taller parent.
        setMaxHeight(Region.USE_PREF_SIZE);

        Label title = new Label("用户登录");
        StyleHelper.addStyleClass(title, "dialog-title");

        errorLabel.setWrapText(true);
        // Hidden but still managed, unlike qrBox, so it keeps its slot in the layout.
        errorLabel.setVisible(false);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(errorLabel, "error-banner");

        usernameField.setPromptText("用户名");
        passwordField.setPromptText("密码");
        for (TextField f : new TextField[]{usernameField, passwordField}) {
            StyleHelper.addStyleClass(f, "field-input");
            f.setPrefHeight(40);
            f.setMaxWidth(Double.MAX_VALUE);
        }
        usernameField.setOnAction(e -> passwordField.requestFocus());
        // Enter in the username field moves to the password field; Enter in the password field
        // submits.
        passwordField.setOnAction(e -> login());

        loginButton.setMaxWidth(Double.MAX_VALUE);
        loginButton.setMinHeight(44);
        StyleHelper.addStyleClass(loginButton, "btn-primary", "btn-lg");
        loginButton.setOnAction(e -> login());

        HBox links = new HBox(12);
        links.setAlignment(Pos.CENTER);
        if (allowRegister) {
            // A login window closes first: RegisterDialog's "立即登录" link opens a new one.
            links.getChildren().add(link("注册账号", () -> {
                if (closeWindow != null) closeWindow.run();
                new RegisterDialog(owner, onSuccess).show();
            }));
        }
        links.getChildren().add(link("忘记密码", () -> new ForgotPasswordDialog(owner).show()));
        links.getChildren().add(link("微信扫码登录", this::toggleWechat));

        qrBox.setAlignment(Pos.CENTER);
        qrBox.setVisible(false);
        // Unmanaged as well as invisible, so the hidden QR area takes no space.
        qrBox.setManaged(false);
        StyleHelper.addStyleClass(qrStatus, "text-secondary");

        getChildren().addAll(title, errorLabel, usernameField, passwordField, loginButton, links, qrBox);
    }

    private Hyperlink link(String text, Runnable action) {
        Hyperlink l = new Hyperlink(text);
        StyleHelper.addStyleClass(l, "link");
        l.setCursor(Cursor.HAND);
        l.setOnAction(e -> action.run());
        return l;
    }

    private void login() {
        String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
        String password = passwordField.getText() == null ? "" : passwordField.getText();
        // The username is trimmed but the password is taken as typed, so spaces in a password
        // count.
        if (username.isEmpty() || password.isEmpty()) {
            showError("请输入用户名和密码");
            return;
        }
        // Disabling the fields and the button prevents a second submission while this request
        // runs; every branch below re-enables them on the FX thread.
        setBusy(true);
        BackgroundTasks.runBackground(() -> {
            try {
                AuthUser user = apiClient.login(username, password);
                Platform.runLater(() -> {
                    setBusy(false);
                    deliver(user);
                });
            } catch (AccountApiClient.AccountApiException e) {
                Platform.runLater(() -> {
                    setBusy(false);
                    // The API's friendly text is shown here, while any other failure below shows
                    // the raw exception message.
                    showError(e.getFriendlyMessage());
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setBusy(false);
                    showError("登录失败: " + e.getMessage());
                });
            }
        });
    }

    private void deliver(AuthUser user) {
        errorLabel.setVisible(false);
        // Polling stops before the callback and clears wechatTicket, so a poll still in flight
        // cannot deliver a second time.
        stopWechat();
        if (onSuccess != null) onSuccess.accept(user);
        if (closeWindow != null) closeWindow.run();
    }

    private void setBusy(boolean busy) {
        usernameField.setDisable(busy);
        passwordField.setDisable(busy);
        loginButton.setDisable(busy);
        loginButton.setText(busy ? "登录中..." : "登 录");
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
    }

    /** Shows the WeChat QR code of a new ticket and polls its status while shown. */
    private void toggleWechat() {
        // A second click on the link hides the QR area and stops polling.
        if (qrBox.isVisible()) {
            stopWechat();
            return;
        }
        qrBox.setVisible(true);
        qrBox.setManaged(true);
        qrStatus.setText("正在获取二维码...");
        qrBox.getChildren().setAll(qrStatus);
        BackgroundTasks.runBackground(() -> {
            try {
                JsonNode ticket = apiClient.createWechatTicket();
                String id = ticket.path("ticket").asText("");
                String url = ticket.path("qrUrl").asText("");
                Platform.runLater(() -> {
                    // If the area was hidden while the ticket was being fetched, by a second click
                    // or by a login, the ticket is dropped and no poller starts.
                    if (!qrBox.isVisible()) return;
                    wechatTicket = id;
                    qrStatus.setText("请使用微信扫码登录");
                    qrBox.getChildren().setAll(new ImageView(QrCodeGenerator.generate(url, 180)), qrStatus);
                    // Any earlier poller is stopped so that only one Timeline runs at a time.
                    if (wechatPoller != null) wechatPoller.stop();
                    // KeyFrame handlers run on the FX thread, so each tick only hands the network
                    // call to a background task; with INDEFINITE cycles this is one poll every two
                    // seconds until stopWechat.
                    wechatPoller = new Timeline(new KeyFrame(Duration.seconds(2), e -> pollWechat(id)));
                    wechatPoller.setCycleCount(Timeline.INDEFINITE);
                    wechatPoller.play();
                });
            } catch (Exception e) {
                // On failure the status text shows the error and the area stays open; another
                // click closes it.
                Platform.runLater(() -> qrStatus.setText("获取二维码失败: " + e.getMessage()));
            }
        });
    }

    private void pollWechat(String ticket) {
        BackgroundTasks.runBackground(() -> {
            try {
                // One-element array used as an out parameter; status[0] is read after the call.
                String[] status = new String[1];
                AuthUser user = apiClient.pollWechatStatus(ticket, status);
                Platform.runLater(() -> {
                    // Replies for a ticket that is no longer current are ignored, including any
                    // that arrive after stopWechat cleared it.
                    if (!ticket.equals(wechatTicket)) return;
                    if (user != null) {
                        deliver(user);
                    } else if ("expired".equals(status[0])) {
                        // Only an expired status ends polling here; any other status without a
                        // user leaves the Timeline to poll again.
                        stopWechat();
                        showError("二维码已过期，请重新获取");
                    }
                });
            } catch (Exception e) {
                // A failed poll is only logged, and the next tick tries again.
                System.err.println("[LoginPane] 微信登录状态查询失败: " + e.getMessage());
            }
        });
    }

    /**
     * Can run when nothing is active: it clears both fields and hides the QR area either way.
     */
    private void stopWechat() {
        if (wechatPoller != null) wechatPoller.stop();
        wechatPoller = null;
        wechatTicket = null;
        qrBox.setVisible(false);
        qrBox.setManaged(false);
    }

    public void onShown() {
        focusUsername();
    }

    public void onHidden() {
        stopWechat();
    }

    public void focusUsername() {
        // Deferred with runLater, so the request runs after the code that is showing the pane has
        // finished.
        Platform.runLater(usernameField::requestFocus);
    }

    public void dispose() {
        stopWechat();
    }

    /** Shows a long text (e.g. the user agreement) in a modal, scrollable window. */
    public static void showMessage(Stage owner, String title, String message) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the app until this one closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(title);
        Label text = new Label(message);
        text.setWrapText(true);
        // The label wraps at 520 px inside a 560 px viewport, which leaves room for the vertical
        // scrollbar.
        text.setMaxWidth(520);
        ScrollPane scroll = new ScrollPane(text);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(560, 480);
        Button close = new Button("关闭");
        StyleHelper.addStyleClass(close, "btn-primary");
        close.setOnAction(e -> stage.close());
        VBox root = new VBox(10, scroll, close);
        root.setAlignment(Pos.CENTER_RIGHT);
        root.setPadding(new Insets(16));
        Scene scene = new Scene(root);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
        // showAndWait returns only after the window closes and must be called on the FX thread.
        stage.showAndWait();
    }
}
