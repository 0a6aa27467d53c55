package com.welrinor.desktop.settingswip;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

class SettingsScratchTest {
    static { TestUi.start(); }

    @Test
    void scratch() throws Exception {
        TestBackend.makeDiamond(TestBackend.createUser("alice", "pw123456"));
        Stage stage = TestUi.startApp();
        TestUi.login("alice", "pw123456");
        TestUi.waitFor(javafx.scene.control.Label.class, "会员体系");
        TestBackend.createUser("bob", "pw123456");
        String code = com.welrinor.standin.ReferralModule.class.getName();
        // invite as alice
        TestUi.click("⚙");
        Thread.sleep(1500);
        dump("settings");
        TestUi.click("立即邀请 →");
        Thread.sleep(2000);
        dump("invite");
        TestUi.runFx(() -> TestUi.findAllFx(javafx.scene.control.TableView.class, t -> true).forEach(t -> System.out.println("TABLE " + t.getItems().size())));
    }

    static void dump(String tag) {
        System.out.println("==== " + tag);
        TestUi.runFx(() -> {
            for (Window w : Window.getWindows()) {
                System.out.println("WINDOW " + (w instanceof Stage s ? s.getTitle() : w) + " showing=" + w.isShowing());
            }
            for (Labeled l : TestUi.findAllFx(Labeled.class, x -> x.isVisible())) {
                if (l.getText() != null && !l.getText().isBlank()) System.out.println("  L " + l.getClass().getSimpleName() + ": " + l.getText().replace('\n', ' '));
            }
        });
    }
}
