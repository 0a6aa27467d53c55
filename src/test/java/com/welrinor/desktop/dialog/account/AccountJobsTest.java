/*
 * Drives the account flows end to end. Each test creates users directly in TestBackend's state,
 * starts the app with TestUi, and then acts through the login gate, the settings menu and the
 * dialogs as a user would. It then checks what the window shows and what AppState, AuthStorage and
 * the backend state hold afterward. The main window is recognised by its BorderPane root and the
 * gate by a node styled login-pane-card. Every test starts from the clean slate that reset leaves
 * behind.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.admin.AdminConsole;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.storage.AuthStorage;
import com.welrinor.standin.State;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The account jobs through MainApp's login gate and dialogs, against the in-process stand-in. */
class AccountJobsTest {

    @AfterEach
    void reset() {
        // Windows are closed first, then the in-memory user and the saved login are dropped. A
        // saved login left behind would let the next startApp skip the gate, as the restore test
        // shows.
        TestUi.closeAll();
        TestUi.runFx(() -> AppState.getInstance().setCurrentUser(null));
        new AuthStorage().clear();
    }

    /**
     * Only the main window has a BorderPane root. This reads the live scene graph, so callers run
     * it inside TestUi.onFx or a waitUntil condition.
     */
    private static boolean onMain(Stage stage) {
        return stage.getScene().getRoot() instanceof BorderPane;
    }

    private static boolean onGate(Stage stage) {
        return stage.getScene().getRoot().lookup(".login-pane-card") != null;
    }

    /** Starts the app and logs in as a new DIAMOND user; returns the main stage. */
    private static Stage enterAsDiamond(String username) {
        // The user must exist and be DIAMOND before the app starts; otherwise the login below
        // would be refused with the level alert.
        TestBackend.makeDiamond(TestBackend.createUser(username, "secret1"));
        Stage stage = TestUi.startApp();
        TestUi.login(username, "secret1");
        TestUi.waitUntil("main window", () -> onMain(stage));
        return stage;
    }

    @Test
    void aRegisteredUserIsRefusedWithTheLevelAlertAndStaysOnTheGate() {
        TestBackend.createUser("reg_user", "secret1");
        Stage stage = TestUi.startApp();
        TestUi.login("reg_user", "secret1");
        TestUi.closeDialog("桌面端仅限钻石会员和管理员使用");
        // After the alert, a login dialog opens besides the gate's own LoginPane, so two LoginPane
        // instances mean the user was sent back to log in.
        TestUi.waitUntil("login dialog", () -> TestUi.findAllFx(LoginPane.class, p -> true).size() == 2);
        assertTrue(TestUi.onFx(() -> onGate(stage)));
        // A refused login leaves neither a current user in memory nor a saved login on disk.
        assertNull(AppState.getInstance().getCurrentUser());
        assertNull(new AuthStorage().load());
    }

    @Test
    void aDiamondUserEntersTheMainWindowAndIsRestoredAtTheNextStart() {
        enterAsDiamond("dia_user");
        TestUi.closeAll();
        // A new process starts with no user in memory: only the saved login can bring it back.
        TestUi.runFx(() -> AppState.getInstance().setCurrentUser(null));
        Stage next = TestUi.startApp();
        // This is checked without waiting, so the saved login has already been restored by the
        // time startApp returns.
        assertTrue(TestUi.onFx(() -> onMain(next)));
        assertEquals("dia_user", AppState.getInstance().getCurrentUser().getUsername());
    }

    @Test
    void aWrongPasswordShowsTheErrorText() {
        TestBackend.createUser("wrong_pw", "secret1");
        Stage stage = TestUi.startApp();
        // The wrong password still has six characters, so it meets the form's length hint and the
        // refusal text comes from the login itself.
        TestUi.login("wrong_pw", "nope12");
        TestUi.waitFor(Label.class, "用户名或密码错误");
        assertTrue(TestUi.onFx(() -> onGate(stage)));
    }

    @Test
    void registerWithAnInviteCodeThenLogIn() {
        State.User inviter = TestBackend.createUser("inviter", "secret1");
        inviter.inviteCode = "ABCDEFGH";
        Stage stage = TestUi.startApp();
        TestUi.click("注册账号");
        TestUi.fill("用户名", "new_user");
        TestUi.fill("请输入密码（至少6位）", "secret1");
        TestUi.fill("请再次输入密码", "secret1");
        // The code is typed in lower case while the inviter's is upper case; the invitedBy check
        // below passes only if the code is matched without regard to case.
        TestUi.fill("邀请码", "abcdefgh");
        // Ticks every CheckBox on the form, so whichever agreement boxes registration requires are
        // all selected.
        TestUi.runFx(() -> TestUi.findAllFx(CheckBox.class, c -> true).forEach(c -> c.setSelected(true)));
        TestUi.click("注 册");
        // A new account is REGISTERED: refused until test code makes it DIAMOND.
        TestUi.closeDialog("桌面端仅限钻石会员和管理员使用");
        State.User created = TestBackend.state().userByName("new_user");
        assertEquals(inviter.id, created.invitedBy);
        TestBackend.makeDiamond(created);
        TestUi.login("new_user", "secret1");
        TestUi.waitUntil("main window", () -> onMain(stage));
    }

    @Test
    void forgotPasswordThenResetThenLogInWithTheNewOne() {
        State.User u = TestBackend.makeDiamond(TestBackend.createUser("fgt_user", "secret1"));
        u.email = "fgt@example.cn";
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Stage stage = TestUi.startApp();
        try {
            // Output is redirected only around the reset request, with autoflush on so each
            // printed line reaches the buffer. The finally block puts the console back even if a
            // step fails.
            System.setOut(new PrintStream(out, true));
            TestUi.click("忘记密码");
            TestUi.fill("用户名", "fgt_user");
            TestUi.fill("注册邮箱", "fgt@example.cn");
            TestUi.click("发送重置邮件");
            TestUi.waitFor(Label.class, "重置邮件已发送");
        } finally {
            System.setOut(console);
        }
        // The stand-in prints the token where a mail would carry it.
        Matcher m = Pattern.compile("重置密码令牌 \\(fgt_user.*\\): (\\w+)").matcher(out.toString());
        assertTrue(m.find(), out.toString());
        TestUi.fill("重置令牌", m.group(1));
        TestUi.fill("新密码（至少6位）", "secret2");
        TestUi.fill("确认新密码", "secret2");
        TestUi.click("重置密码");
        TestUi.waitFor(Label.class, "密码重置成功");
        TestUi.login("fgt_user", "secret2");
        TestUi.waitUntil("main window", () -> onMain(stage));
    }

    @Test
    void changePasswordLogOutThenLogInWithTheNewOne() {
        Stage stage = enterAsDiamond("chg_user");
        TestUi.clickMenu("设置");
        TestUi.click("密码");
        TestUi.fill("请输入当前密码", "secret1");
        TestUi.fill("请输入新密码（至少6位）", "secret2");
        TestUi.fill("请再次输入新密码", "secret2");
        TestUi.click("确认修改");
        TestUi.waitFor(Label.class, "密码修改成功");
        TestUi.click("退出登录");
        TestUi.waitUntil("login gate", () -> onGate(stage));
        // Logging out also removes the saved login, so the next start would show the gate.
        assertNull(new AuthStorage().load());
        TestUi.login("chg_user", "secret2");
        TestUi.waitUntil("main window", () -> onMain(stage));
    }

    @Test
    void theAdminConsoleFollowsTheAccountThatLogsInAndOut() {
        TestBackend.makeAdmin(TestBackend.createUser("adm_user", "secret1"));
        TestBackend.makeDiamond(TestBackend.createUser("dia_after", "secret1"));
        Stage stage = TestUi.startApp();
        TestUi.login("adm_user", "secret1");
        TestUi.waitUntil("main window", () -> onMain(stage));
        TestUi.click("管理后台");
        TestUi.waitUntil("the admin console", () -> !TestUi.findAllFx(AdminConsole.class, c -> true).isEmpty());
        TestUi.clickMenu("设置");
        TestUi.click("退出登录");
        TestUi.waitUntil("login gate", () -> onGate(stage));
        TestUi.login("dia_after", "secret1");
        TestUi.waitUntil("main window", () -> onMain(stage));
        // After switching from the admin to a DIAMOND user, neither the admin entry nor any open
        // console remains.
        assertTrue(TestUi.find(Label.class, "管理后台").isEmpty());
        assertTrue(TestUi.findAll(AdminConsole.class, c -> true).isEmpty());
    }

    @Test
    void editProfileSavesTheNickname() {
        enterAsDiamond("pro_user");
        TestUi.clickMenu("设置");
        TestUi.click("资料");
        TestUi.fill("昵称", "小王");
        TestUi.click("保 存");
        TestUi.waitFor(Label.class, "资料已更新");
        assertEquals("小王", TestBackend.state().userByName("pro_user").nickname);
        // A profile save updates both the backend record and the saved login.
        assertEquals("小王", new AuthStorage().load().getNickname());
    }

    @Test
    void deleteAccountRemovesItAndReturnsToTheGate() {
        Stage stage = enterAsDiamond("del_user");
        TestUi.clickMenu("设置");
        TestUi.click("隐私政策与协议");
        TestUi.click("注销账号");
        // The irreversible-deletion warning must be confirmed before the account is removed.
        TestUi.press(TestUi.dialog("注销后账号将无法恢复"), "确认注销");
        TestUi.closeDialog("账号已注销");
        assertTrue(TestUi.onFx(() -> onGate(stage)));
        assertNull(TestBackend.state().userByName("del_user"));
    }

    @Test
    void anExpiredSessionEndsInTheExpiryAlertAndTheLoginDialog() {
        Stage stage = enterAsDiamond("exp_user");
        State st = TestBackend.state();
        // The backend's maps are changed while holding the State object's monitor, so the change
        // is not interleaved with other code that locks it.
        synchronized (st) {
            // Expiry 0 makes every access token already expired. Clearing the refresh tokens
            // leaves no way to renew them, so the next authenticated call fails.
            st.accessExpiry.replaceAll((token, expiry) -> 0L);
            st.refreshTokens.clear();
        }
        assertThrows(RuntimeException.class,
                () -> AppState.getInstance().getApiClient().getJson("/api/v1/auth/profile"));
        TestUi.closeDialog("登录已过期，请重新登录后继续使用");
        TestUi.waitFor(LoginPane.class, null);
        assertNull(AppState.getInstance().getCurrentUser());
        // The main window stays open underneath; the login comes back as a dialog over it, not as
        // the gate.
        assertTrue(TestUi.onFx(() -> onMain(stage)));
    }
}
