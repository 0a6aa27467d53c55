package com.welrinor.desktop.settingswip;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

public class SettingsScratchTest {
    static { TestUi.start(); }

    @Test
    void scratch() throws Exception {
        var alice = TestBackend.makeDiamond(TestBackend.createUser("alice", "pw123456"));
        var c = com.welrinor.standin.StandInServer.JSON.createObjectNode().put("id", "C123").put("name", "张三");
        TestBackend.state().sync(alice.id).customers.put("C123", c);
        Stage stage = TestUi.startApp();
        TestUi.login("alice", "pw123456");
        TestUi.waitFor(javafx.scene.control.Label.class, "会员体系");
        TestUi.click("日记");
        try { TestUi.waitUntil("agree enabled0", () -> !TestUi.findAllFx(Button.class, b -> "同意并开始使用".equals(b.getText()) && !b.isDisabled()).isEmpty()); } catch (AssertionError e) { dump("AGREE-FAIL"); TestUi.runFx(() -> TestUi.findAllFx(javafx.scene.control.TextArea.class, t -> true).forEach(t -> System.out.println("TA h=" + t.getHeight() + " lines=" + t.getText().split("\n", -1).length))); }
        TestUi.waitUntil("agree enabled", () -> !TestUi.findAllFx(Button.class, b -> "同意并开始使用".equals(b.getText()) && !b.isDisabled()).isEmpty());
        TestUi.click("同意并开始使用");
        Thread.sleep(1000);
        TestUi.click("···");
        TestUi.clickMenu("人员管理");
        Thread.sleep(1000);
        dump("persons");
        TestUi.click("+ 挂载");
        Thread.sleep(500);
        dump("attach");
        TestUi.click("张三");
        TestUi.click("挂载");
        Thread.sleep(1000);
        dump("persons2");
        TestUi.closeDialog("人员管理");
        Thread.sleep(1000);
        TestUi.runFx(() -> TestUi.findAllFx(MenuButton.class, m -> m.getText().startsWith("👤")).get(0).show());
        Thread.sleep(300);
        TestUi.clickMenu("其他·张三");
        Thread.sleep(500);
        TestUi.click("+ 写日记");
        TestUi.fill("记录今天发生的事...", "张三结婚");
        TestUi.click("保存");
        Thread.sleep(1000);
        dump("after-save");
        TestUi.click("张三结婚");
        Thread.sleep(500);
        dump("edit");
        TestUi.fill("记录今天发生的事...", "张三结婚了");
        TestUi.click("保存");
        Thread.sleep(1000);
        dump("after-edit");
        TestUi.click("···");
        TestUi.clickMenu("导出分享");
        Thread.sleep(1000);
        TestUi.runFx(() -> System.out.println("CLIP " + javafx.scene.input.Clipboard.getSystemClipboard().getString()));
        dump("export");
        TestUi.click("···");
        TestUi.clickMenu("年度汇总");
        Thread.sleep(1000);
        TestUi.runFx(() -> System.out.println("AREA " + TestUi.findAllFx(javafx.scene.control.TextArea.class, t -> true).stream().map(t -> t.getText()).toList()));
        TestUi.closeDialog("年度汇总");
        TestUi.click("排盘");
        TestUi.click("日记");
        TestUi.click("张三结婚了");
        TestUi.click("删除");
        Thread.sleep(500);
        TestUi.closeDialog("确定删除这条日记吗");
        Thread.sleep(1000);
        dump("after-delete");
    }

    public static void dump(String tag) {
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
