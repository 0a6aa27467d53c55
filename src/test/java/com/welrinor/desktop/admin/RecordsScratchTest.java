package com.welrinor.desktop.admin;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

class RecordsScratchTest {
    static { TestUi.start(); }

    private static void cardMenu(String cardName, String item) {
        TestUi.runFx(() -> Event.fireEvent(TestUi.findAllFx(Label.class, l -> cardName.equals(l.getText())).get(0),
                new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
        MenuItem chosen = TestUi.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText()))
                .reduce((a, b) -> b).orElseThrow());
        TestUi.later(chosen::fire);
    }
    private static void dotsMenu(String item) {
        TestUi.click("···");
        TestUi.waitUntil("menu", () -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing()));
        MenuItem chosen = TestUi.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText()))
                .findFirst().orElseThrow());
        TestUi.later(chosen::fire);
    }
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (Exception e) {} }
    private static void chart(String name) {
        TestUi.click("重置");
        TestUi.fill("选填", name);
        TestUi.click("开始排盘");
        sleep(2500);
    }

    @Test
    void smoke() {
        TestBackend.makeDiamond(TestBackend.createUser("smoke1", "pw123456"));
        TestUi.startApp();
        TestUi.login("smoke1", "pw123456");
        TestUi.waitFor(Button.class, "开始排盘");
        TestUi.click("排盘后自动保存记录");
        chart("甲一");
        // notes on the inline result
        TestUi.runFx(() -> { TabPane tabs = TestUi.findAllFx(TabPane.class, p -> true).get(0);
            for (Tab t : tabs.getTabs()) if ("断事笔记".equals(t.getText())) tabs.getSelectionModel().select(t); });
        TestUi.click("+ 新增事件");
        TestUi.waitFor(Button.class, "确定");
        TestUi.runFx(() -> TestUi.findAllFx(TextArea.class, a -> true).forEach(a -> a.setText("升职加薪")));
        TestUi.click("确定");
        sleep(1000);
        System.out.println("SMOKE note after event: " + FeedbackStore.getInstance().listAllAsMaps());
        TestUi.click("⚙ 设置");
        TestUi.waitFor(Label.class, "命主反馈");
        TestUi.click("完成");
        sleep(500);
        TestUi.click("我的点评");
        TestUi.click("木");
        sleep(300);
        TestUi.click("师傅点评");
        TestUi.waitFor(Button.class, "申请师傅点评");
        TestUi.runFx(() -> TestUi.findAllFx(CheckBox.class, c -> c.getText().startsWith("我同意")).get(0).setSelected(true));
        TestUi.click("申请师傅点评");
        TestUi.press(TestUi.dialog("反馈记录较简单"), "仍要提交");
        TestUi.waitFor(Label.class, "等待师傅处理");
        System.out.println("SMOKE master request ok");

        chart("乙二");
        chart("丙三");
        TestUi.click("我的记录");
        TestUi.waitFor(Label.class, "丙三");
        // star
        cardMenu("甲一", "收藏");
        TestUi.waitFor(Label.class, "★ 收藏");
        System.out.println("SMOKE starred: " + CustomerStore.getInstance().listCustomers().stream().filter(c -> c.isStarred()).map(c -> c.getName()).toList());
        // add group
        TestUi.click("+");
        TestUi.waitUntil("dialog", () -> TestUi.findAllFx(DialogPane.class, d -> true).size() > 0);
        TestUi.fill("请输入分组名称：", "客户");
        TestUi.runFx(() -> TestUi.findAllFx(TextField.class, f -> "".equals(f.getText()) && f.getParent() != null && f.getParent().getClass().getSimpleName().contains("Grid")).forEach(f -> f.setText("客户")));
        TestUi.press(TestUi.dialog("请输入分组名称"), ButtonType.OK.getText());
        TestUi.waitFor(Button.class, "客户");
        System.out.println("SMOKE groups: " + CustomerStore.getInstance().listNames());
        // new window
        cardMenu("乙二", "新窗口打开");
        TestUi.waitUntil("new window", () -> Window.getWindows().stream().filter(Window::isShowing).count() >= 2
            && !TestUi.findAllFx(Node.class, n -> n.getClass().getSimpleName().equals("ChartResultView")).isEmpty());
        System.out.println("SMOKE new window ok");
        // batch delete
        dotsMenu("批量删除");
        TestUi.waitFor(CheckBox.class, "全选");
        TestUi.runFx(() -> { CheckBox all = TestUi.findAllFx(CheckBox.class, c -> "全选".equals(c.getText())).get(0); all.fire(); });
        TestUi.runFx(() -> TestUi.findAllFx(Button.class, b -> "批量删除".equals(b.getText())).get(0).fire());
        // fire opens showAndWait; it returned? no: later needed
        sleep(500);
        System.out.println("SMOKE dialogs: " + TestUi.findAll(DialogPane.class, d -> true).size());
    }
}
