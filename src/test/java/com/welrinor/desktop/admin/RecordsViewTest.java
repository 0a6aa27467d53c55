/*
 * Tests the 我的记录 page in two ways. In the full app, a chart calculated with auto-save switched on
 * must become a card, and a click on that card must reopen the chart. In a standalone RecordsView
 * over a customer saved directly into CustomerStore, a search that matches nothing must replace
 * the card with the empty-state label. Windows are closed after each test so that node searches in
 * the next test see only its own scenes.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.storage.CustomerStore;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** 我的记录: a chart saved on the chart page is listed and opens on click; a search without a match. */
class RecordsViewTest {

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    @AfterEach
    void closeWindows() {
        TestUi.closeAll();
    }

    private static boolean showing(String simpleClassName) {
        // Matches on the exact simple class name, so a subclass with another name does not count
        // as showing.
        return !TestUi.findAllFx(Node.class, n -> n.getClass().getSimpleName().equals(simpleClassName)).isEmpty();
    }

    @Test
    void savedChartAppearsInMyRecordsAndOpensOnClick() {
        TestBackend.makeDiamond(TestBackend.createUser("records1", "pw123456"));
        TestUi.startApp();
        TestUi.login("records1", "pw123456");
        TestUi.fill("选填", "记录甲"); // the name on the chart page
        TestUi.click("排盘后自动保存记录"); // off on a page built before the login
        TestUi.click("开始排盘");
        TestUi.waitUntil("the calculated chart", () -> showing("ChartResultView"));

        TestUi.click("我的记录");
        // Requiring the chart view to be gone as well makes sure the page switch has finished, not
        // just started.
        TestUi.waitUntil("the records page", () -> showing("RecordsView") && !showing("ChartResultView"));
        TestUi.click("记录甲");
        // The chart view must be back and the records page gone, so the card click switched pages.
        TestUi.waitUntil("the chart opened from its card", () -> showing("ChartResultView") && !showing("RecordsView"));
    }

    @Test
    void searchWithoutMatchShowsTheEmptyState() {
        TestBackend.makeDiamond(TestBackend.createUser("records2", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("records2", "pw123456"));
        Customer c = new Customer();
        c.setId(Customer.generateId());
        c.setName("张三");
        CustomerStore.getInstance().saveCustomer(c);
        TestUi.runFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new RecordsView(), 900, 700));
            stage.show();
        });
        TestUi.waitFor(Label.class, "张三");
        // The text is set on the FX thread, and the filter reacts to the change; no enter key is
        // needed.
        TestUi.runFx(() -> TestUi.findAllFx(TextField.class, f -> "搜索姓名/八字/电话".equals(f.getPromptText())).get(0).setText("李四"));
        TestUi.waitFor(Label.class, "没有找到匹配的记录");
        // The empty-state label can appear before the card is removed, so the card's absence is
        // waited for separately.
        TestUi.waitUntil("no card left", () -> TestUi.findAllFx(Label.class, l -> "张三".equals(l.getText())).isEmpty());
    }
}
