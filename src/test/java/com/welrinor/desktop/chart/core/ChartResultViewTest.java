package com.welrinor.desktop.chart.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.bazi.ui.BaziCalc;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The result screen for 1990-05-01 12:00 (man, Beijing; 庚午 庚辰 丙寅 甲午), built as MainApp builds it from the
 * calculator's request, for a DIAMOND user, against the in-process stand-in.
 */
class ChartResultViewTest {

    private static DesktopApiGateway api;
    private TabPane tabs;

    @BeforeAll
    static void diamondUser() {
        TestUi.start();
        TestBackend.makeDiamond(TestBackend.createUser("viewer", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("viewer", "pw123456"));
        api = AppState.getInstance().getApiClient();
    }

    @AfterEach
    void close() {
        TestUi.closeAll();
    }

    /** The request as BaziChartPanel fills it (an unknown hour is sent as 12:00 and marked on the tree). */
    private void open(boolean hourUnknown) {
        JsonNode tree = JsonUtils.parseTree(api.calculateEightChar(1990, 5, 1, 12, 0, "男", 116.4, 39.9));
        if (hourUnknown) BaziCalc.applyUnknownTime((ObjectNode) tree, true, true);
        ChartRequest req = new ChartRequest();
        req.setTree(tree);
        req.setYear(1990); req.setMonth(5); req.setDay(1); req.setHour(12); req.setMinute(0);
        req.setHourUnknown(hourUnknown);
        req.setGender("男"); req.setLongitude(116.4); req.setLatitude(39.9);
        req.setName("张三");
        tabs = TestUi.onFx(() -> {
            ChartResultView view = new ChartResultView(req, api);
            Scene scene = new Scene(view, 1280, 900);
            scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            return (TabPane) view.lookup(".tab-pane");
        });
    }

    private Tab tab(String title) {
        return tabs.getTabs().stream().filter(t -> t.getText().equals(title)).findFirst().orElseThrow();
    }

    private static void labels(Node n, List<Labeled> out) {
        if (n instanceof Labeled l && l.getText() != null && !l.getText().isBlank()) out.add(l);
        if (n instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> labels(c, out));
    }

    private List<Labeled> labelsFx(String title) {
        List<Labeled> out = new ArrayList<>();
        labels(tab(title).getContent(), out);
        return out;
    }

    /** Selects the tab and waits until its labels, joined with '|', contain every expected piece. */
    private String shows(String title, String... expected) {
        TestUi.runFx(() -> tabs.getSelectionModel().select(tab(title)));
        TestUi.waitUntil(title + " showing " + String.join(", ", expected), () -> {
            String s = labelsFx(title).stream().map(Labeled::getText).collect(Collectors.joining("|"));
            for (String e : expected) if (!s.contains(e)) return false;
            return true;
        });
        return TestUi.onFx(() -> labelsFx(title).stream().map(Labeled::getText).collect(Collectors.joining("|")));
    }

    /** Clicks the label with exactly this text in the tab (the last one when {@code last}), as a user would. */
    private void click(String title, String text, boolean last) {
        Labeled target = TestUi.onFx(() -> {
            List<Labeled> hits = labelsFx(title).stream().filter(l -> l.getText().equals(text)).toList();
            return hits.get(last ? hits.size() - 1 : 0);
        });
        TestUi.later(() -> {
            if (target instanceof ButtonBase b) b.fire();
            else Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
    }

    @Test
    void everyTabShowsWhatWasComputedForTheBirth() {
        open(false);
        shows("基本排盘", "天干|庚|庚|丙|甲|地支|午|辰|寅|午");
        // The first decade of a yang-year man runs forward from the 庚辰 month.
        shows("专业细盘", "辛|巳|1991/11/14");
        shows("紫微斗数", "命宫：亥", "五行局：土五局");
        shows("阴盘奇门", "阳遁5局");
        // The 先天卦 comes with the chart; the 流月 list is loaded when the tab opens.
        shows("易经命卦", "先天卦|雷天大壮", "「流月卦」", "正月");
    }

    @Test
    void basicChartListsStemRelationsReadFromEitherStem() {
        open(false);
        // 丙 controls the 庚 before it and 甲 produces the 丙 before it, so both pairs are listed with 庚甲相克.
        shows("基本排盘", "原局天干|丙庚相克 | 庚甲相克 | 丙甲相生");
    }

    @Test
    void ziweiCyclesUseTheCalibratedHourAndTheNatalLinkRedrawsTheBoard() {
        open(false);
        shows("紫微斗数", "命宫：亥");
        click("紫微斗数", "下一时辰 ▶", false);
        shows("紫微斗数", "命宫：戌");
        List<String> natalNames = TestUi.onFx(this::palaceNames);
        click("紫微斗数", "25-34", true);
        shows("紫微斗数", "大限 · ");
        assertEquals(natalNames, TestUi.onFx(this::palaceNames));
        click("紫微斗数", "命盘", false);
        shows("紫微斗数", "紫微斗数 · 命盘", "流年:");
    }

    private List<String> palaceNames() {
        return labelsFx("紫微斗数").stream().map(Labeled::getText).filter(s -> s.matches("..宫")).toList();
    }

    @Test
    void aiPromptHoldsThePillarsAndTheSelectedSystemsAndIsCopied() {
        open(false);
        TestUi.click("AI 解读");
        TestUi.waitUntil("the prompt", () -> !TestUi.findAllFx(TextArea.class, a -> a.getText().contains("八字四柱")).isEmpty());
        String prompt = TestUi.onFx(() -> TestUi.findAllFx(TextArea.class, a -> a.getText().contains("八字四柱")).get(0).getText());
        assertTrue(prompt.contains("**八字四柱**：庚午 庚辰 丙寅 甲午"), prompt);
        // 紫微, 奇门 and 易经 start selected for a DIAMOND user, so their sections are in the first prompt.
        assertTrue(prompt.contains("## 紫微斗数命盘") && prompt.contains("## 易经命卦"), prompt);
        TestUi.click("复制指令");
        TestUi.waitUntil("copied", () -> prompt.equals(Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void pillarCorrectionFromTheBasicChartRedrawsIt() {
        open(false);
        shows("基本排盘", "四柱修正");
        click("基本排盘", "四柱修正", false);
        TestUi.dialog("四柱修正");
        TestUi.runFx(() -> {
            @SuppressWarnings("unchecked")
            List<ComboBox<String>> boxes = (List<ComboBox<String>>) (List<?>) TestUi.findAllFx(ComboBox.class, b -> true);
            boxes.get(boxes.size() - 2).setValue("乙");
            boxes.get(boxes.size() - 1).setValue("未");
        });
        TestUi.click("确定");
        shows("基本排盘", "天干|庚|庚|丙|乙|地支|午|辰|寅|未");
    }

    @Test
    void anUnknownHourLocksZiwei() {
        open(true);
        shows("紫微斗数", "时辰未知，无法排盘");
    }
}
