/*
 * Tests the admin console by putting it on its own Stage with a new admin signed in through
 * AppState. Each test then fires buttons in table rows and reads the results back from the backend
 * over the same API gateway. The static block starts the backend and toolkit before AppState or
 * any other program class loads. rowButton picks a button by the data of its enclosing row rather
 * than by position, so row order and table virtualization do not matter. Each test creates its own
 * named users, and after each one every window is hidden.
 */
package com.welrinor.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.aiprompt.CaseApprovalDialog;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.standin.State;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin console's jobs, driven through its table cells against the stand-in. */
class AdminConsoleTest {

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    /**
     * Built per test instance after the static block has run; the tests send its calls as
     * whichever user the last signIn put into AppState, first as a case author and then as the
     * admin.
     */
    private final DesktopApiGateway api = AppState.getInstance().getApiClient();

    private static void signIn(State.User u) {
        // Logs in over the account API and makes the returned user current; every user in these
        // tests is created with pw123456, which is why the password is fixed here.
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(u.username, "pw123456"));
    }

    /** Signs a new admin in and shows the console on its tab. */
    private AdminConsole openConsole(String admin, int tab) {
        // Each call creates a new user, so each test passes its own admin name: admin1, admin2,
        // admin3 and admin9.
        signIn(TestBackend.makeAdmin(TestBackend.createUser(admin, "pw123456")));
        // The tab index is applied after show: in these tests 0 is the users table, 1 the case
        // review and 3 the plans.
        return TestUi.onFx(() -> {
            AdminConsole console = new AdminConsole();
            Stage stage = new Stage();
            stage.setScene(new Scene(console, 1400, 800));
            stage.getScene().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
            stage.show();
            ((TabPane) console.lookup(".tab-pane")).getSelectionModel().select(tab);
            return console;
        });
    }

    /** The button with this text in the table row whose item holds the value. */
    private static Button rowButton(String rowValue, String text) {
        // Waits until such a button shows, then searches again and takes the first match, since
        // cells can be rebuilt between the two FX calls.
        TestUi.waitUntil(text + " of " + rowValue, () -> !TestUi.findAllFx(Button.class,
                b -> b.isVisible() && text.equals(b.getText()) && rowHolds(b, rowValue)).isEmpty());
        return TestUi.findAll(Button.class, b -> b.isVisible() && text.equals(b.getText()) && rowHolds(b, rowValue)).get(0);
    }

    /**
     * Walks up to the nearest TableRow; a node outside any row never matches. containsValue
     * matches any column value exactly, e.g. "member1" or "C-admin-1".
     */
    private static boolean rowHolds(Node n, String value) {
        while (n != null && !(n instanceof TableRow<?>)) n = n.getParent();
        // Rows in the table's spare pile are hidden and may still hold an old item.
        return n != null && n.isVisible() && ((TableRow<?>) n).getItem() instanceof Map<?, ?> m && m.containsValue(value);
    }

    @AfterEach
    void closeWindows() {
        // Hides the console stage too, so the next test's searches over all windows cannot hit an
        // earlier console's rows.
        TestUi.closeAll();
    }

    @Test
    void grantingDiamondFromTheUsersTableLetsTheUserIntoTheDesktop() {
        TestBackend.createUser("member1", "pw123456");
        // The plain new user has no desktop access before the grant, so the later true result is
        // caused by the grant.
        assertFalse(new AccountApiClient().login("member1", "pw123456").canUseDesktop());
        openConsole("admin1", 0);
        // The search field is found by its prompt text and set directly on the FX thread.
        TestUi.runFx(() -> TestUi.findAllFx(TextField.class, f -> "搜索用户名 / 昵称 / 邮箱 / 手机号".equals(f.getPromptText())).get(0).setText("member1"));
        TestUi.click("搜索");

        // Fired with later because the handler opens the grant dialog, and a handler blocked in
        // showAndWait would otherwise hold up the test thread.
        TestUi.later(rowButton("member1", "开通会员")::fire);
        DialogPane grant = TestUi.dialog("授权会员");
        TestUi.press(grant, ButtonType.OK.getText()); // the default: 1 month
        TestUi.closeDialog("会员已开通");

        // A fresh login reads the user's updated level from the backend.
        assertTrue(new AccountApiClient().login("member1", "pw123456").canUseDesktop());
    }

    @Test
    void approvingAPendingCaseFromItsRow() {
        State.User author = TestBackend.createUser("author1", "pw123456");
        // The case is made as the author: a customer is synced and submitted with terms agreed, so
        // it is pending before the console opens.
        signIn(author);
        Customer c = new Customer();
        c.setId("C-admin-1");
        c.setName("案例甲");
        c.setGender("男");
        c.setBirthYear(1990);
        c.setBirthMonth(3);
        c.setBirthDay(7);
        c.setBirthHour(9);
        c.setBirthMinute(5);
        api.putJson("/api/v1/sync/customers/C-admin-1", c.toJson().toString());
        api.postJson("/api/v1/case-submissions/submit", "{\"customerId\":\"C-admin-1\",\"agreedToTerms\":true}");

        // Signing in admin2 replaces the author as AppState's user, so the approved-list query
        // below runs as the admin.
        AdminConsole console = openConsole("admin2", 1);
        // What MainApp's opener and the chart page's 审核 tab do with the slots: the case id in the
        // 2nd, the suggested tier in the 5th.
        TestUi.runFx(() -> console.setOpener((request, caseId, feedback, commentId, tier) ->
                CaseApprovalDialog.openApprovalDialog(console.getScene().getWindow(), api, caseId, tier, feedback, null)));
        // Picks the 审核 button of the row that holds this customer id.
        TestUi.later(rowButton("C-admin-1", "审核")::fire);
        TestUi.click("确认发放");
        TestUi.closeDialog("审核通过（"); // the result, not the 审核通过 · 质量评级 dialog

        // The first item of the data.content array in the approved list must be this case.
        JsonNode approved = JsonUtils.parseTree(api.getJson("/api/v1/case-submissions/admin/list?status=approved"))
                .path("data").path("content");
        assertEquals("C-admin-1", approved.get(0).path("customerId").asText());
    }

    @Test
    void savingAnAgreementTextWithATab() {
        openConsole("admin9", 1);
        // Opens the settings form from the case-review tab selected above.
        TestUi.click("⚙ 审核设置");
        // The stored settings have filled the form (the monthly quota field reads 8).
        TestUi.waitUntil("settings loaded", () -> !TestUi.findAllFx(TextField.class,
                f -> "8".equals(f.getPromptText()) && !f.getText().isEmpty()).isEmpty());
        TestUi.fill("用户提交协议文本:", "第一条\t如实填写"); // the text area keeps a typed or pasted tab
        // Saving sends the form's text, including the tab, to the backend.
        TestUi.click("保存设置");
        TestUi.closeDialog("设置已保存");

        JsonNode settings = JsonUtils.parseTree(api.getJson("/api/v1/case-submissions/admin/settings")).path("data");
        // The tab must come back unchanged after going through the form and the settings API.
        assertEquals("第一条\t如实填写", settings.path("agreementText").asText());
    }

    @Test
    void disablingAPlanTakesItOffSale() {
        // The plan must be on sale beforehand, so the false result at the end comes from disabling
        // it.
        assertTrue(onSale("黄金会员体验版"));
        openConsole("admin3", 3);

        TestUi.later(rowButton("黄金会员体验版", "停用")::fire);
        // The dialog is found by its text; its OK button confirms the disable.
        TestUi.press(TestUi.dialog("停用套餐"), ButtonType.OK.getText());
        TestUi.closeDialog("已停用");

        assertFalse(onSale("黄金会员体验版"));
    }

    private boolean onSale(String plan) {
        // Walks the data array of the plan list; a response without data gives Jackson's missing
        // node, which iterates as empty and so returns false.
        for (JsonNode p : JsonUtils.parseTree(api.getJson("/api/v1/subscription/plans")).path("data")) {
            if (plan.equals(p.path("name").asText())) return true;
        }
        return false;
    }
}
