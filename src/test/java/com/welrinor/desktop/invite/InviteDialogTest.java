package com.welrinor.desktop.invite;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Invite friends: a code bound by a second user in his dialog shows in the first user's invitees. */
class InviteDialogTest {

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    /** Signs the user in and opens his invite dialog. */
    private static void openAs(String username) {
        TestUi.closeAll();
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(username, "pw123456"));
        TestUi.runFx(() -> new InviteDialog(null, AppState.getInstance().getApiClient()).show());
        TestUi.waitFor(Label.class, "我的邀请码");
    }

    @Test
    void aCodeBoundByASecondUserShowsInTheFirstUsersInvitees() {
        TestBackend.createUser("alice", "pw123456");
        TestBackend.createUser("bob", "pw123456");
        openAs("alice");
        String code = TestUi.onFx(() -> TestUi.findAllFx(Label.class,
                l -> l.getText() != null && l.getText().matches("[2-9A-HJ-NP-Z]{8}")).get(0).getText());

        openAs("bob");
        TestUi.fill("请输入 8 位邀请码", code.toLowerCase());
        TestUi.click("立即绑定");
        // a bound user is offered no second bind
        TestUi.waitUntil("bind section gone", () -> !TestUi.findAllFx(Label.class, l -> "我的邀请码".equals(l.getText())).isEmpty()
                && TestUi.findAllFx(Label.class, l -> "补绑好友邀请码".equals(l.getText())).isEmpty());

        openAs("alice");
        TestUi.waitUntil("invitee row", () -> TestUi.findAllFx(TableView.class, t -> !t.getItems().isEmpty()).size() == 1);
        InviteDialog.InviteRecord row = TestUi.onFx(() ->
                (InviteDialog.InviteRecord) TestUi.findAllFx(TableView.class, t -> true).get(0).getItems().get(0));
        assertEquals("b**", row.getName());
        assertEquals("补绑", row.getScene());
    }
}
