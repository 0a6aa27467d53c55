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
        TestUi.click("排盘");
        TestUi.waitFor(Button.class, "重置");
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
        TestUi.fill("选填", "甲一");
        TestUi.click("开始排盘");
        sleep(2500);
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
        Button del = TestUi.findAll(Button.class, b -> "批量删除".equals(b.getText())).get(0);
        TestUi.later(del::fire);
        TestUi.press(TestUi.dialog("确定删除已选的"), ButtonType.OK.getText());
        sleep(1500);
        System.out.println("SMOKE after batch delete: " + CustomerStore.getInstance().listCustomers().size());
        TestUi.click("完成");
        chart("丁四");
        TestUi.click("我的记录");
        TestUi.waitFor(Label.class, "丁四");
        cardMenu("丁四", "编辑");
        TestUi.waitFor(Button.class, "取消");
        System.out.println("SMOKE edit name=" + TestUi.onFx(() -> TestUi.findAllFx(TextField.class, f -> "选填".equals(f.getPromptText())).get(0).getText()));
    }

    @Test
    void backfill() {
        TestBackend.makeDiamond(TestBackend.createUser("smoke2", "pw123456"));
        AppState.getInstance().setCurrentUser(new com.welrinor.desktop.api2.ApiClient2().login("smoke2", "pw123456"));
        com.welrinor.desktop.model.Customer c = new com.welrinor.desktop.model.Customer();
        c.setId("C-bf-1"); c.setName("补算"); c.setGender("女"); c.setBirthYear(1992); c.setBirthMonth(4); c.setBirthDay(2); c.setBirthHour(-1); c.setBirthMinute(-1);
        c.setBirthDate("1992-04-02");
        c.setUpdateTime(java.time.LocalDateTime.now());
        AppState.getInstance().getApiClient().putJson("/api/v1/sync/customers/C-bf-1", c.toJson().toString());
        System.out.println("SMOKE sync=" + com.welrinor.desktop.api2.SyncService.getInstance().syncAll(AppState.getInstance().getCurrentUser(), null));
        System.out.println("SMOKE backfill=" + new com.welrinor.desktop.api2.EightCharBackfill().backfillAll());
        System.out.println("SMOKE eight=" + CustomerStore.getInstance().findCustomer("C-bf-1").getEightCharDisplay());
    }

    private com.welrinor.desktop.bazi.ui.NotesTab notes(String requestId) {
        com.welrinor.desktop.api.model.ChartRequest r = new com.welrinor.desktop.api.model.ChartRequest();
        r.setLocation("C-rv-1"); r.setYear(1990); r.setMonth(3); r.setDay(7); r.setHour(9);
        var api = AppState.getInstance().getApiClient();
        var chart = com.welrinor.desktop.util.JsonUtils.parseTree(api.calculateEightChar(1990, 3, 7, 9, 5, "男", 116.4, 39.9));
        return TestUi.onFx(() -> { var t = new com.welrinor.desktop.bazi.ui.NotesTab(chart, api, r, false, null, requestId);
            var st = new javafx.stage.Stage(); st.setScene(new javafx.scene.Scene(t, 1000, 900)); st.show(); return t; });
    }
    @Test
    void review() {
        TestBackend.makeDiamond(TestBackend.createUser("asker2", "pw123456"));
        AppState.getInstance().setCurrentUser(new com.welrinor.desktop.api2.ApiClient2().login("asker2", "pw123456"));
        com.welrinor.desktop.model.Customer c = new com.welrinor.desktop.model.Customer(); c.setId("C-rv-1"); c.setName("王五");
        AppState.getInstance().getApiClient().putJson("/api/v1/sync/customers/C-rv-1", c.toJson().toString());
        notes(null);
        TestUi.click("师傅点评");
        TestUi.waitFor(Button.class, "申请师傅点评");
        TestUi.runFx(() -> TestUi.findAllFx(CheckBox.class, c -> c.getText().startsWith("我同意")).get(0).setSelected(true));
        TestUi.click("申请师傅点评");
        TestUi.press(TestUi.dialog("反馈记录较简单"), "仍要提交");
        TestUi.waitFor(Label.class, "等待师傅处理");
        TestUi.closeAll();
        TestBackend.makeAdmin(TestBackend.createUser("master2", "pw123456"));
        AppState.getInstance().setCurrentUser(new com.welrinor.desktop.api2.ApiClient2().login("master2", "pw123456"));
        var api = AppState.getInstance().getApiClient();
        long id = com.welrinor.desktop.util.JsonUtils.parseTree(api.getJson("/admin/comment-requests?page=0&size=20&status=pending")).path("data").path("content").get(0).path("id").asLong();
        notes(String.valueOf(id));
        TestUi.waitFor(Button.class, "提交点评");
        TestUi.runFx(() -> TestUi.findAllFx(TextArea.class, a -> "综合点评".equals(a.getPromptText())).get(0).setText("宜守成勿冒进"));
        TestUi.click("提交点评");
        sleep(1500);
        TestUi.closeAll();
        AppState.getInstance().setCurrentUser(new com.welrinor.desktop.api2.ApiClient2().login("asker2", "pw123456"));
        notes(null);
        TestUi.click("师傅点评");
        TestUi.waitFor(Label.class, "宜守成勿冒进");
        System.out.println("SMOKE review seen; done label=" + TestUi.find(Label.class, "师傅已完成点评").isPresent());
    }
}
