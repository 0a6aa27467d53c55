/*
 * Drives one case through three accounts that share the AppState singleton. First author1 saves a
 * customer with a feedback note, syncs it and submits it from the RecordsView card menu. Then
 * admin1 approves the first pending submission through the gateway. Finally learner1 logs into the
 * full app, unlocks the case from 案例学习 and opens its 断事笔记 tab. The api field is fetched once from
 * AppState, while each phase changes the current user before it makes its calls.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.util.JsonUtils;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A case goes from a user's records through the admin's approval to another user's 案例学习. */
class CaseLearningTest {

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    private final DesktopApiGateway api = AppState.getInstance().getApiClient();

    /**
     * Logs in through AccountApiClient with the shared test password and stores the result as
     * AppState's current user, without going through the login screen.
     */
    private static void signIn(String username) {
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(username, "pw123456"));
    }

    /** Opens the card's context menu and chooses the item, as a right click would. */
    private static void chooseFromCardMenu(String cardName, String item) {
        // Fires CONTEXT_MENU_REQUESTED at the first label whose text equals the card name; get(0)
        // throws if the card is not shown yet, so callers wait for the label first.
        TestUi.runFx(() -> Event.fireEvent(TestUi.findAllFx(Label.class, l -> cardName.equals(l.getText())).get(0),
                new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
        // The menu opens as its own window, so it is searched for among all open windows rather
        // than in the card's scene; orElseThrow fails the test when no item has that text.
        MenuItem chosen = TestUi.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText()))
                .findFirst().orElseThrow());
        // Unlike the event above, the item is fired with TestUi.later, and the caller then finds
        // and answers the dialog it opens.
        TestUi.later(chosen::fire);
    }

    @Test
    void approvedCaseUnlockedByAnotherUserOpensReadOnlyWithItsNotes() {
        TestBackend.makeDiamond(TestBackend.createUser("author1", "pw123456"));
        signIn("author1");
        Customer c = new Customer();
        c.setId(Customer.generateId());
        c.setName("案例乙");
        c.setGender("男");
        c.setBirthYear(1988);
        c.setBirthMonth(6);
        c.setBirthDay(15);
        c.setBirthHour(10);
        c.setBirthMinute(30);
        CustomerStore.getInstance().saveCustomer(c);
        // The note is keyed by the customer's id; its current status is the text the learner must
        // later see on the 断事笔记 tab.
        FeedbackData note = FeedbackData.create(c.getId(), "");
        note.setCurrentStatus("案例的现状");
        FeedbackStore.getInstance().save(note);
        // The sync has to succeed so that the server already holds the customer and its note when
        // the submission is made.
        assertTrue(SyncService.getInstance().syncAll(AppState.getInstance().getCurrentUser(), null));

        // The author submits it from 我的记录.
        TestUi.runFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new RecordsView(), 900, 700));
            stage.show();
        });
        TestUi.waitFor(Label.class, "案例乙");
        chooseFromCardMenu("案例乙", "提交案例审核");
        // The agreement box must be ticked before OK is pressed in the submit dialog.
        TestUi.click("我已阅读并同意上述协议");
        TestUi.press(TestUi.dialog("提交案例审核"), ButtonType.OK.getText());
        TestUi.closeDialog("提交成功");
        TestUi.closeAll();

        // An admin approves it.
        TestBackend.makeAdmin(TestBackend.createUser("admin1", "pw123456"));
        signIn("admin1");
        // Reads the id of the first entry in data.content of the pending list.
        long id = JsonUtils.parseTree(api.getJson("/api/v1/case-submissions/admin/list?status=pending"))
                .path("data").path("content").get(0).path("id").asLong();
        api.postJson("/api/v1/case-submissions/admin/" + id + "/approve", "{\"qualityTier\":\"B\",\"rewardQuota\":6,\"rewardDays\":0}");

        // A second member unlocks it in 案例学习.
        TestBackend.makeDiamond(TestBackend.createUser("learner1", "pw123456"));
        // Clears the admin so that learner1 signs in through the app's own login.
        AppState.getInstance().setCurrentUser(null);
        TestUi.startApp();
        TestUi.login("learner1", "pw123456");
        TestUi.click("案例学习");
        TestUi.click("案例乙");
        TestUi.press(TestUi.dialog("解锁需消耗"), ButtonType.OK.getText());
        // A TabPane with a 断事笔记 tab exists only once the unlocked chart is open, which marks the
        // end of the unlock.
        TestUi.waitUntil("the unlocked chart", () -> !TestUi.findAllFx(TabPane.class,
                p -> p.getTabs().stream().anyMatch(t -> "断事笔记".equals(t.getText()))).isEmpty());
        TestUi.runFx(() -> {
            // Takes the first TabPane found as the chart's and selects its 断事笔记 tab by its text.
            TabPane tabs = TestUi.findAllFx(TabPane.class, p -> true).get(0);
            for (Tab t : tabs.getTabs()) if ("断事笔记".equals(t.getText())) tabs.getSelectionModel().select(t);
        });

        TestUi.waitFor(Label.class, "案例的现状");
        // Read-only view: the note is shown as a label, and the editable field with this prompt
        // must be absent.
        assertTrue(TestUi.findAll(TextField.class, f -> "近三年事业/财运/感情/健康总体状态".equals(f.getPromptText())).isEmpty());
    }
}
