package com.welrinor.desktop;

import com.welrinor.desktop.dialog.account.LoginPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The program's start with a fresh user.home and no saved login: the login gate, not the startup-error scene. */
class MainAppStartTest {

    @Test
    void withNoSavedLoginTheStageShowsTheLoginGate() {
        Stage stage = TestUi.startApp();
        assertTrue(TestUi.onFx(() -> stage.isShowing()
                && stage.getScene().getRoot().lookup(".login-pane-card") instanceof LoginPane));
        assertTrue(TestUi.find(Label.class, "启动失败").isEmpty());
    }
}
