package com.welrinor.desktop.admin;

import com.renvero.eightchar.EightChar;
import com.renvero.solar.SolarTime;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.storage.RecordStore;
import com.welrinor.desktop.util.WheelPicker;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/** 排盘: the birth-time dialog, the calculation hand-off to the inline result, auto-save and the form's own checks. */
class BaziChartPanelTest {

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    private static String calendarPillars(int y, int m, int d, int h, int mi) {
        EightChar ec = SolarTime.fromYmdHms(y, m, d, h, mi, 0).getLunarHour().getEightChar();
        return ec.getYear().getName() + " " + ec.getMonth().getName() + " " + ec.getDay().getName() + " " + ec.getHour().getName();
    }

    private static boolean showing(String simpleClassName) {
        return !TestUi.findAllFx(Node.class, n -> n.getClass().getSimpleName().equals(simpleClassName)).isEmpty();
    }

    private static boolean appStarted;

    /** The app starts once per class with a DIAMOND user logged in through the gate; each test begins on 排盘. */
    private static void openChartPage() {
        if (!appStarted) {
            TestBackend.makeDiamond(TestBackend.createUser("chart1", "pw123456"));
            TestUi.startApp();
            TestUi.login("chart1", "pw123456");
            appStarted = true;
        }
        TestUi.click("排盘");
        TestUi.waitUntil("the chart page", () -> showing("BaziChartPanel"));
    }

    /** Opens the birth-time dialog from the form, picks one row on each wheel (after choosing the tab) and confirms. */
    private static void chooseBirthTime(String tab, String... rows) {
        TestUi.click("出生时间");
        DialogPane dialog = TestUi.dialog("选择出生时间");
        TestUi.click(tab);
        pickRows(rows);
        TestUi.press(dialog, "OK");
    }

    /** Picks one row on each wheel of the dialog's visible pane. */
    private static void pickRows(String... rows) {
        List<WheelPicker> wheels = TestUi.findAll(WheelPicker.class, w -> w.getParent().getParent().getParent().isVisible());
        for (int i = 0; i < rows.length; i++) {
            WheelPicker w = wheels.get(i);
            String row = rows[i];
            // A wheel follows its scroll position, as when the user scrolls it; scrolled again until laid out.
            TestUi.waitUntil("wheel on " + row, () -> {
                if (row.equals(w.getSelectedItem())) return true;
                ScrollPane sp = (ScrollPane) w.lookup(".scroll-pane");
                double rowHeight = 36, max = ((VBox) sp.getContent()).getHeight() - sp.getViewportBounds().getHeight();
                int at = rowIndex(w, row);
                // A scroll the wheel ignored while it settled is made again, half a pixel off.
                double v = (at * rowHeight + rowHeight / 2) / max;
                if (at >= 0 && max > 0) sp.setVvalue(v == sp.getVvalue() ? v + 0.5 / max : v);
                return false;
            });
        }
    }

    private static void tickAutoSave() {
        // Unticked on a page built before the login; ticked as the user would.
        if (!TestUi.onFx(() -> TestUi.findAllFx(CheckBox.class, c -> c.getText().equals("排盘后自动保存记录")).get(0).isSelected())) {
            TestUi.click("排盘后自动保存记录");
        }
    }

    private static List<Customer> named(String name) {
        return CustomerStore.getInstance().listCustomers().stream().filter(c -> name.equals(c.getName())).toList();
    }

    private static int rowIndex(WheelPicker w, String row) {
        List<Node> rows = ((VBox) ((ScrollPane) w.lookup(".scroll-pane")).getContent()).getChildren();
        for (int i = 0; i < rows.size(); i++) {
            // A 干支 row is split in two labels, stem and branch.
            Node r = rows.get(i);
            String text = r instanceof HBox h ? TestUi.text(h.getChildren().get(0)) + TestUi.text(h.getChildren().get(1)) : TestUi.text(r);
            if (row.equals(text)) return i;
        }
        return -1;
    }

    /** The natal pillars the inline result shows: the stem and branch cells of the 年柱 … 时柱 columns. */
    private static String shownPillars() {
        return TestUi.onFx(() -> {
            Map<Integer, String> cells = new TreeMap<>();
            Integer year = null;
            for (Label l : TestUi.findAllFx(Label.class, BaziChartPanelTest::shown)) {
                Node cell = l;
                while (cell.getParent() != null && !(cell.getParent() instanceof GridPane)) cell = cell.getParent();
                int col = GridPane.getColumnIndex(cell) == null ? 0 : GridPane.getColumnIndex(cell);
                if (year == null && "年柱".equals(l.getText())) year = col;
                if (l.getStyleClass().contains("stem-label")) cells.merge(col, l.getText(), String::concat);
            }
            if (year == null) return "";
            return cells.get(year) + " " + cells.get(year + 1) + " " + cells.get(year + 2) + " " + cells.get(year + 3);
        });
    }

    private static boolean shown(Node n) {
        for (; n != null; n = n.getParent()) if (!n.isVisible()) return false;
        return true;
    }

    @Test
    void solarDateIsChartedInlineAndSavedWithItsRecord() {
        openChartPage();
        TestUi.fill("选填", "排盘甲");
        chooseBirthTime("公历", "1990年", "5月", "1日", "12时", "00分");
        TestUi.waitFor(Label.class, "公历 1990年05月01日 12:00");
        tickAutoSave();
        TestUi.click("开始排盘");
        TestUi.waitUntil("the inline result", () -> showing("ChartResultView") && !showing("BaziChartPanel"));

        String pillars = calendarPillars(1990, 5, 1, 12, 0);
        TestUi.waitUntil("the pillars " + pillars, () -> pillars.equals(shownPillars()));
        TestUi.waitUntil("the saved customer", () -> named("排盘甲").size() == 1);
        Customer saved = named("排盘甲").get(0);
        assertEquals(pillars, saved.getEightCharDisplay());
        assertEquals("1990-05-01", saved.getBirthDate());
        TestUi.waitUntil("its record", () -> !RecordStore.getInstance().getByCustomerId(saved.getId()).isEmpty());
        TestUi.click("< 返回");
        TestUi.waitFor(Label.class, "1990-05-01 · 男"); // 最近排盘 on the chart page
    }

    @Test
    void editingASavedCustomerRechartsTheSameCustomerAndCancelReturns() {
        openChartPage();
        TestUi.fill("选填", "编辑乙");
        tickAutoSave();
        TestUi.click("开始排盘");
        TestUi.waitUntil("the saved customer", () -> named("编辑乙").size() == 1);
        String id = named("编辑乙").get(0).getId();

        TestUi.click("⋮");
        TestUi.clickMenu("修改资料");
        TestUi.waitFor(Button.class, "重新排盘");
        TestUi.click("取消");
        TestUi.waitUntil("back on the result", () -> showing("ChartResultView") && !showing("BaziChartPanel"));

        TestUi.click("⋮");
        TestUi.clickMenu("修改资料");
        TestUi.click("女");
        TestUi.click("重新排盘");
        TestUi.waitUntil("the same customer updated", () -> named("编辑乙").size() == 1
                && id.equals(named("编辑乙").get(0).getId()) && "女".equals(named("编辑乙").get(0).getGender()));
        TestUi.click("< 返回");
        TestUi.click("取消"); // leaves edit mode for the next test
        TestUi.waitFor(Button.class, "开始排盘");
    }

    @Test
    void cancelOfAnEditStartedFromMyRecordsReturnsToTheList() {
        openChartPage();
        TestUi.fill("选填", "返回丙");
        tickAutoSave();
        TestUi.click("开始排盘");
        TestUi.waitUntil("the saved customer", () -> named("返回丙").size() == 1);
        TestUi.click("⋮");
        TestUi.clickMenu("修改资料"); // an edit from the inline result, left without cancelling
        TestUi.waitFor(Button.class, "重新排盘");
        TestUi.click("我的记录");
        Label card = TestUi.waitFor(Label.class, "返回丙");
        TestUi.later(() -> Event.fireEvent(card, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                0, 0, 0, 0, false, null)));
        TestUi.clickMenu("编辑");
        TestUi.waitFor(Button.class, "重新排盘");
        TestUi.click("取消");
        TestUi.waitUntil("back on the list", () -> showing("RecordsView") && !showing("ChartResultView"));
    }

    @Test
    void lunarLeapMonthDateGivesThePillarsOfItsSolarDate() {
        openChartPage();
        // 2023 闰二月初十 is 2023-03-31; the plain 二月初十 would be 2023-03-01.
        chooseBirthTime("农历", "2023年", "闰二月", "初十", "09时", "30分");
        TestUi.waitFor(Label.class, "农历 2023年闰二月初十 09:30");
        TestUi.click("开始排盘");
        TestUi.waitUntil("the inline result", () -> showing("ChartResultView"));
        String pillars = calendarPillars(2023, 3, 31, 9, 30);
        TestUi.waitUntil("the pillars " + pillars, () -> pillars.equals(shownPillars()));
    }

    @Test
    void pillarsChosenAfterSwitchingInTheDialogFindTheirDateToConfirm() {
        openChartPage();
        TestUi.click("出生时间");
        DialogPane dialog = TestUi.dialog("选择出生时间");
        TestUi.click("公历");
        TestUi.click("四柱");
        pickRows("庚午", "壬午", "戊辰", "己未");
        TestUi.click("查询对应日期");
        ListView<?> dates = TestUi.onFx(() -> TestUi.findAllFx(ListView.class, l -> l.getScene() == dialog.getScene()).get(0));
        TestUi.waitUntil("the matching dates", () -> dates.getItems().size() == 2);
        // The list has its own height in the dialog's window, so its dates can be seen and picked.
        TestUi.waitUntil("the dates shown", () -> dates.getHeight() >= dates.getPrefHeight());
        TestUi.runFx(() -> dates.getSelectionModel().select(0));
        TestUi.waitFor(Label.class, "对应日期：1990年07月02日");
        TestUi.press(dialog, "OK");
        TestUi.waitFor(Label.class, "四柱 庚午 壬午 戊辰 己未");
    }

    @Test
    void changingAPillarWhileItsDateSearchRunsDropsTheOldDates() throws Exception {
        openChartPage();
        TestUi.click("出生时间");
        DialogPane dialog = TestUi.dialog("选择出生时间");
        TestUi.click("四柱");
        pickRows("庚午", "壬午", "戊辰", "己未");
        Thread.sleep(500); // a wheel ignores scrolls while it snaps after one
        Button search = TestUi.onFx(() -> TestUi.findAllFx(Button.class, b -> "查询对应日期".equals(b.getText())).get(0));
        WheelPicker hour = TestUi.findAll(WheelPicker.class, w -> w.getParent().getParent().getParent().isVisible()).get(3);
        ListView<?> dates = TestUi.onFx(() -> TestUi.findAllFx(ListView.class, l -> l.getScene() == dialog.getScene()).get(0));
        // The search starts and the hour wheel turns to 甲子 in one FX step, before the search can answer.
        TestUi.runFx(() -> {
            search.fire();
            ((ScrollPane) hour.lookup(".scroll-pane")).setVvalue(0);
        });
        assertEquals("甲子", TestUi.onFx(hour::getSelectedItem));
        TestUi.waitUntil("the search answered", () -> !search.isDisabled());
        assertEquals(0, TestUi.onFx(() -> dates.getItems().size()));
        assertTrue(TestUi.onFx(() -> dialog.lookupButton(ButtonType.OK).isDisabled()));
        TestUi.press(dialog, ButtonType.CANCEL.getText());
    }

    @Test
    void noBirthTimeShowsTheFormsMessageAndSendsNothing() throws Exception {
        openChartPage();
        int seq = Preferences.getInstance().getCaseNameSeq();
        // No UI path leaves the form without a birth time: clear it as a fresh form never chosen would be.
        TestUi.runFx(() -> {
            try {
                BaziChartPanel panel = TestUi.findAllFx(BaziChartPanel.class, p -> true).get(0);
                java.lang.reflect.Field f = BaziChartPanel.class.getDeclaredField("birthTime");
                f.setAccessible(true);
                f.set(panel, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        TestUi.click("开始排盘");
        TestUi.waitFor(Label.class, "请选择出生时间");
        Thread.sleep(500);
        assertFalse(TestUi.onFx(() -> showing("ChartResultView")));
        // The next case name is drawn only for a request that is sent.
        assertEquals(seq, Preferences.getInstance().getCaseNameSeq());
    }
}
