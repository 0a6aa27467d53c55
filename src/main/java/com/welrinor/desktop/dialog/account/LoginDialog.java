/*
 * Wraps a LoginPane in its own modal window. The pane gets the owner, the success callback, the
 * allowRegister flag and stage::close, so it can close the window itself. show() calls
 * pane.onShown after the stage appears, and the hidden event calls pane.onHidden.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.util.ThemeManager;

import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoginDialog {

    private final Stage stage;
    private final LoginPane pane;

    public LoginDialog(Stage owner, Consumer<AuthUser> onSuccess) {
        // allowRegister defaults to true.
        this(owner, onSuccess, true);
    }

    public LoginDialog(Stage owner, Consumer<AuthUser> onSuccess, boolean allowRegister) {
        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.DECORATED);
        stage.setTitle("用户登录");
        stage.setResizable(false);

        pane = new LoginPane(owner, onSuccess, allowRegister, stage::close);

        Scene scene = new Scene(pane);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
        stage.setOnHidden(e -> pane.onHidden());
    }

    public Stage getStage() { return stage; }
    public void show() {
        stage.show();
        pane.onShown();
    }

    /**
     * Package-private pass-through to LoginPane.showMessage.
     */
    static void showMessage(Stage owner, String title, String message) {
        LoginPane.showMessage(owner, title, message);
    }
}
