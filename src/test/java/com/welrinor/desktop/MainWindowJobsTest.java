/*
 * Drives the running desktop app as one DIAMOND user who logs in once for the whole class, so
 * every test acts on the same shared main stage through TestUi clicks, fills and waits.
 * startLoggedIn starts the toolkit and backend, creates and upgrades the user, opens MainApp and
 * logs in. After each test every window but main is hidden, but page and theme state on main carry
 * over, so a test that changes the theme puts it back. Other windows are located by exact title
 * through window, which polls until one shows.
 */
package com.welrinor.desktop;

import com.welrinor.desktop.api2.JournalApi;
import com.welrinor.desktop.journal.AgreementDialog;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main window's pages and menus (theme, knowledge, membership and purchase, journal) for a DIAMOND user. */
class MainWindowJobsTest {

    private static Stage main;

    @BeforeAll
    static void startLoggedIn() {
        // Runs before the user is created and before MainApp loads, since program classes read
        // user.home and the backend address when they load.
        TestUi.start();
        TestBackend.makeDiamond(TestBackend.createUser("alice", "pw123456"));
        main = TestUi.startApp();
        TestUi.login("alice", "pw123456");
        // This label appearing marks the end of login with the main window's navigation on show,
        // which every test clicks into directly.
        TestUi.waitFor(Label.class, "会员体系");
    }

    @AfterEach
    void closeOtherWindows() {
        // The list is copied first because hiding a window removes it from Window.getWindows,
        // which would change the list while forEach walks it.
        TestUi.runFx(() -> new ArrayList<>(Window.getWindows()).forEach(w -> {
            if (w != main) w.hide();
        }));
    }

    /**
     * Polls until a showing Stage has exactly this title, then reads it once more on the FX
     * thread; a hidden window with the same title is skipped.
     */
    private static Stage window(String title) {
        TestUi.waitUntil("window " + title, () -> windowFx(title) != null);
        return TestUi.onFx(() -> windowFx(title));
    }

    private static Stage windowFx(String title) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Stage s && title.equals(s.getTitle())) return s;
        }
        return null;
    }

    private static List<String> sheets(Stage s) {
        // Snapshot taken on the FX thread so the test thread reads a fixed list, not the live
        // observable one.
        return TestUi.onFx(() -> List.copyOf(s.getScene().getStylesheets()));
    }

    /**
     * The list window opened before the switch must restyle as well, proving the theme change
     * reaches every open window and not only main.
     */
    @Test
    void aKnowledgeEntryOpensAndTheDarkThemeRestylesEveryOpenWindow() {
        TestUi.click("知识");
        TestUi.click("神煞大全");
        Stage list = window("神煞大全");
        // the first entry is selected and its text shown beside the list
        TestUi.waitUntil("entry detail", () -> !TestUi.findAllFx(TextArea.class,
                t -> t.getScene().getWindow() == list && !t.getText().isBlank()).isEmpty());

        TestUi.clickMenu("暗色");
        TestUi.waitUntil("dark main sheets", () -> main.getScene().getStylesheets().stream().anyMatch(u -> u.endsWith("transit-dark.css")));
        // The list window's sheets are the failure message, so a failed run shows what it did
        // carry.
        assertTrue(sheets(list).stream().anyMatch(u -> u.endsWith("transit-dark.css")), sheets(list).toString());
        assertFalse(sheets(main).stream().anyMatch(u -> u.endsWith("transit-light.css")));

        // Switching back leaves the shared main window light for the tests that follow.
        TestUi.clickMenu("明亮");
        TestUi.waitUntil("light again", () -> main.getScene().getStylesheets().stream().anyMatch(u -> u.endsWith("transit-light.css")));
    }

    @Test
    void theMembershipPageShowsTheStandInsPlansAndBuyingOneLeavesAnUnpaidQr() {
        // Locks the same State object TestBackend locks for its edits; every DIAMOND plan is set
        // to 8880 before the membership page is opened.
        synchronized (TestBackend.state()) {
            TestBackend.state().plans.values().stream().filter(p -> "DIAMOND".equals(p.level))
                    .forEach(p -> p.priceFen = 8880);
        }
        TestUi.click("会员体系");
        // 8880 shows here as ¥88.8/3年 and, after 立即续费, as ¥88.80 in the purchase list.
        TestUi.waitFor(Label.class, "¥88.8/3年");

        TestUi.click("立即续费");
        TestUi.waitFor(Label.class, "¥88.80");
        TestUi.click("微信扫码购买"); // the last card: the DIAMOND plan
        // The confirmation's first button is the one that leads on to the QR window this test
        // waits for next.
        TestUi.closeDialog("即将购买");
        Stage qr = window("微信扫码支付");
        // Counts only an ImageView inside the QR window that has an image set.
        assertTrue(TestUi.onFx(() -> !TestUi.findAllFx(ImageView.class,
                v -> v.getScene().getWindow() == qr && v.getImage() != null).isEmpty()));
        TestUi.click("我已支付，刷新结果");
        // Nothing marks the order paid, so the refresh reports no payment and the QR window stays
        // open.
        TestUi.waitFor(Label.class, "仍未检测到支付");
        assertTrue(qr.isShowing());
    }

    @Test
    void aJournalEntryWrittenForTodayShowsOnItsDayAndInTheMonthSummary() {
        TestUi.click("日记");
        // The agree button may show disabled at first, so the wait is for one that is enabled.
        TestUi.waitUntil("agreement", () -> !TestUi.findAllFx(Button.class,
                b -> "同意并开始使用".equals(b.getText()) && !b.isDisabled()).isEmpty());
        TestUi.click("同意并开始使用");
        TestUi.click("+ 写日记");
        TestUi.fill("记录今天发生的事...", "今天换了新工作");
        TestUi.click("保存");

        Label content = TestUi.waitFor(Label.class, "今天换了新工作");
        LocalDate today = LocalDate.now();
        List<String> header = TestUi.onFx(() -> {
            List<String> texts = new ArrayList<>();
            // Assumes the entry card's layout: the content label's parent holds the header row as
            // its first child, whose Labels are collected in order.
            for (Node n : ((Pane) ((Pane) content.getParent()).getChildren().get(0)).getChildren()) {
                if (n instanceof Label l) texts.add(l.getText());
            }
            return texts;
        });
        // The first header label is month/day without padding, e.g. March 5 reads "3/5".
        assertEquals(today.getMonthValue() + "/" + today.getDayOfMonth(), header.get(0));
        assertTrue(header.contains(JournalApi.dayGanZhi(today)), header.toString());

        TestUi.click("···");
        TestUi.clickMenu("月度汇总");
        TestUi.waitUntil("summary", () -> !TestUi.findAllFx(TextArea.class, t -> t.getText().contains("今天换了新工作")).isEmpty());
        // The month summary counts the one entry written in this test.
        TestUi.waitFor(Label.class, "共 1 条");
    }

    @Test
    void aLongJournalAgreementUnlocksAgreeOnceScrolledToItsEnd() {
        // The stand-in's agreement is short: the journal's dialog is shown directly with a long one.
        TestUi.later(() -> AgreementDialog.show(main, Map.of("agreementText", "协议条款\n".repeat(100), "agreementVersion", "1")));
        // Found by its title, since AgreementDialog is shown directly rather than through the
        // journal page.
        DialogPane pane = TestUi.dialog("日记使用协议");
        TextArea text = TestUi.onFx(() -> (TextArea) pane.lookup(".text-area"));
        // With 100 lines the text is taller than its viewport; waiting for that layout means the
        // later scroll has range to move through.
        TestUi.waitUntil("the text laid out", () -> text.lookup(".scroll-pane") instanceof ScrollPane sp
                && sp.getViewportBounds().getHeight() > 0 && sp.getContent().getLayoutBounds().getHeight() > sp.getViewportBounds().getHeight());
        // A vvalue of 1 is the bottom of the scroll range.
        TestUi.runFx(() -> ((ScrollPane) text.lookup(".scroll-pane")).setVvalue(1)); // dragged to the end
        // Both checks are needed: the OK button must be enabled and carry the agree label.
        TestUi.waitUntil("agree enabled", () -> !pane.lookupButton(ButtonType.OK).isDisabled()
                && "同意并开始使用".equals(((Button) pane.lookupButton(ButtonType.OK)).getText()));
    }
}
