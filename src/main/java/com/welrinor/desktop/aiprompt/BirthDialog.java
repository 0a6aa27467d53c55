/*
 * Lets the user pick a birth time as a solar date, a lunar date with leap months, or four
 * sexagenary pillars, and returns it as a BirthTime. Every wheel and checkbox writes straight into
 * one working copy, value. switchMode converts its date between calendars, and the refresh methods
 * rebuild the year, month and day wheels from it, each cascading to the next. In pillars mode OK
 * stays disabled until pillarsMatchDate is true, either because the date came from the calendar or
 * because the user picked a server search result.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvero.eightchar.EightChar;
import com.renvero.lunar.LunarDay;
import com.renvero.lunar.LunarMonth;
import com.renvero.sixtycycle.EarthBranch;
import com.renvero.sixtycycle.HeavenStem;
import com.renvero.sixtycycle.SixtyCycle;
import com.renvero.solar.SolarTime;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.CalendarConverter;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.util.WheelPicker;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * 出生时间选择弹窗：公历 / 农历（含闰月）/ 四柱 三种方式。
 * 四柱方式先选定年月日时四柱，再从 searchByFourPillars 查到的对应日期中选一个。
 * The dialog edits a copy; the caller's BirthTime is never changed in place.
 */
public class BirthDialog extends Dialog<BirthDialog.BirthTime> {

    /**
     * These bounds limit both the year wheel and the pillar search. Year-wheel row i is year
     * MIN_YEAR + i, so row 0 is 1900 and row 200 is 2100.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    /**
     * In solar and pillars mode, year to minute hold a solar date. In pillars mode, the four
     * pillar names are the ones chosen on the wheels.
     */
    public static class BirthTime {
        /** "solar", "lunar" or "pillars". */
        public String calendarType = "solar";
        /** The date in the calendar named by calendarType; a lunar leap month is negative (-4 = 闰四月). */
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public boolean unknownHour;
        public boolean unknownMinute;
        public String yearPillar;
        public String monthPillar;
        public String dayPillar;
        public String hourPillar;

        /**
         * Builds the time part first, with an unknown hour taking precedence over an unknown
         * minute. It then picks the pillars, lunar or solar form by calendarType; any other type
         * falls through to the solar form.
         */
        public String getDisplayText() {
            String time = unknownHour ? "时辰未知"
                    : unknownMinute ? String.format("%02d:未知", hour)
                    : String.format("%02d:%02d", hour, minute);
            if ("pillars".equals(calendarType)) {
                return "四柱 " + orDash(yearPillar) + " " + orDash(monthPillar) + " "
                        + orDash(dayPillar) + " " + orDash(hourPillar);
            }
            if ("lunar".equals(calendarType)) {
                int m = Math.abs(month);
                // Leap months are negative, so abs gives the name index. For example, month -4
                // gives m = 4 and the name 闰 + NAMES[3]. A month outside ±1..12 is printed as a
                // plain number.
                String monthName = m >= 1 && m <= 12 ? (month < 0 ? "闰" : "") + LunarMonth.NAMES[m - 1] : month + "月";
                String dayName = day >= 1 && day <= 30 ? LunarDay.NAMES[day - 1] : day + "日";
                return "农历 " + year + "年" + monthName + dayName + " " + time;
            }
            return String.format("公历 %d年%02d月%02d日 ", year, month, day) + time;
        }

        private static String orDash(String s) {
            return s == null || s.isEmpty() ? "—" : s;
        }

        /**
         * Makes a field-by-field copy. The pillar Strings are shared, which cannot change the
         * source because Strings are immutable.
         */
        BirthTime copy() {
            BirthTime c = new BirthTime();
            c.calendarType = calendarType;
            c.year = year;
            c.month = month;
            c.day = day;
            c.hour = hour;
            c.minute = minute;
            c.unknownHour = unknownHour;
            c.unknownMinute = unknownMinute;
            c.yearPillar = yearPillar;
            c.monthPillar = monthPillar;
            c.dayPillar = dayPillar;
            c.hourPillar = hourPillar;
            return c;
        }
    }

    private final BirthTime value;
    /** Month number of each month-wheel row; negative for a lunar leap month. */
    private final List<Integer> monthValues = new ArrayList<>();
    /** The solar dates searchByFourPillars found, as {y, m, d, h, min}. */
    private final List<int[]> matches = new ArrayList<>();
    /** Whether the solar date held in pillars mode gives the chosen pillars. */
    private boolean pillarsMatchDate;

    /**
     * The tabs are stored in solar, lunar, pillars order, and showMode relies on that same order.
     */
    private final Button[] modeTabs = new Button[3];
    private VBox datePane;
    private VBox pillarsPane;
    private WheelPicker yearWheel;
    private WheelPicker monthWheel;
    private WheelPicker dayWheel;
    private WheelPicker hourWheel;
    private WheelPicker minuteWheel;
    private CheckBox unknownHourCheck;
    private CheckBox unknownMinuteCheck;
    /**
     * One wheel per pillar, in year, month, day, hour order, matching the slot numbers used by
     * setPillar.
     */
    private final WheelPicker[] pillarWheels = new WheelPicker[4];
    private ListView<String> matchList;
    private Label pillarsHint;
    private Button searchButton;

    public BirthDialog(Window owner, BirthTime initial) {
        super();
        initOwner(owner);
        initModality(Modality.APPLICATION_MODAL);
        setTitle("选择出生时间");
        value = initial.copy();
        if ("pillars".equals(value.calendarType)) {
            // The pillars the caller holds stand; they match the date only if the calendar agrees.
            if (value.yearPillar == null) fillPillarsFromDate();
            // Both arrays list names in year, month, day, hour order, so equality means the held
            // solar date yields exactly the held pillars.
            pillarsMatchDate = java.util.Arrays.equals(pillarsOf(value), currentPillars());
        }

        DialogPane pane = getDialogPane();
        // The buttons are added before showMode runs, so refreshPillarsHint can already find OK
        // and disable it.
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        pane.getStyleClass().add("dlg-root");
        pane.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        pane.setContent(buildContent());
        pane.setPrefWidth(480);
        ((Button) pane.lookupButton(ButtonType.OK)).setText("确定");
        ((Button) pane.lookupButton(ButtonType.CANCEL)).setText("取消");
        // OK returns a fresh copy from buildResult. Cancel or closing the dialog returns null, and
        // the working copy is discarded.
        setResultConverter(type -> type == ButtonType.OK ? buildResult() : null);
        // Styles the tabs, shows one pane and, outside pillars mode, fills the date wheels, which
        // are still empty at this point.
        showMode();
    }

    // ---------------- Content ----------------

    private VBox buildContent() {
        String[] names = {"公历", "农历", "四柱"};
        String[] types = {"solar", "lunar", "pillars"};
        HBox tabs = new HBox();
        tabs.getStyleClass().add("dlg-panel");
        for (int i = 0; i < 3; i++) {
            Button b = new Button(names[i]);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setPrefHeight(36);
            HBox.setHgrow(b, Priority.ALWAYS);
            // The type is copied into a per-iteration local, because a lambda can only capture an
            // effectively final variable.
            String type = types[i];
            b.setOnAction(e -> switchMode(type));
            modeTabs[i] = b;
            tabs.getChildren().add(b);
        }

        datePane = buildDatePane();
        pillarsPane = buildPillarsPane();
        VBox root = new VBox(12, tabs, datePane, pillarsPane);
        root.setStyle("-fx-padding: 16;");
        return root;
    }

    private VBox buildDatePane() {
        // The year, month and day wheels start empty; refreshYears fills them from value when a
        // date mode is shown.
        yearWheel = wheel(new ArrayList<>(), 0);
        monthWheel = wheel(new ArrayList<>(), 0);
        dayWheel = wheel(new ArrayList<>(), 0);
        List<String> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(String.format("%02d时", h));
        List<String> minutes = new ArrayList<>();
        for (int m = 0; m < 60; m++) minutes.add(String.format("%02d分", m));
        hourWheel = wheel(hours, value.hour);
        minuteWheel = wheel(minutes, value.minute);

        // A new year rebuilds the months, which in turn rebuilds the days, because leap months and
        // month lengths depend on the year.
        yearWheel.setOnSelectionChanged(i -> {
            value.year = MIN_YEAR + i;
            refreshMonths();
        });
        monthWheel.setOnSelectionChanged(i -> {
            // An index beyond monthValues leaves value.month unchanged; the days are rebuilt
            // either way.
            if (i < monthValues.size()) value.month = monthValues.get(i);
            refreshDays();
        });
        // Day row i is day i + 1 in both calendars.
        dayWheel.setOnSelectionChanged(i -> value.day = i + 1);
        hourWheel.setOnSelectionChanged(i -> value.hour = i);
        minuteWheel.setOnSelectionChanged(i -> value.minute = i);

        HBox wheels = new HBox(6, column("年", yearWheel, 96), column("月", monthWheel, 80),
                column("日", dayWheel, 72), column("时", hourWheel, 72), column("分", minuteWheel, 72));
        wheels.setAlignment(Pos.CENTER);

        unknownHourCheck = new CheckBox("时辰未知");
        unknownHourCheck.setSelected(value.unknownHour);
        unknownMinuteCheck = new CheckBox("分钟未知");
        unknownMinuteCheck.setSelected(value.unknownMinute);
        unknownHourCheck.setOnAction(e -> refreshUnknown());
        unknownMinuteCheck.setOnAction(e -> refreshUnknown());
        HBox checks = new HBox(16, unknownHourCheck, unknownMinuteCheck);
        checks.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label("时辰未知时以当天正午 12:00 近似排盘");
        hint.getStyleClass().add("dlg-hint");
        VBox pane = new VBox(10, wheels, checks, hint);
        // Runs once so that value's unknown flags and the disabled state of the wheels follow the
        // initial checkbox states.
        refreshUnknown();
        return pane;
    }

    private VBox buildPillarsPane() {
        List<String> cycle = new ArrayList<>();
        // The names are added in index order, so a row number equals the SixtyCycle index.
        for (int i = 0; i < 60; i++) cycle.add(SixtyCycle.fromIndex(i).getName());
        String[] captions = {"年柱", "月柱", "日柱", "时柱"};
        String[] current = currentPillars();
        HBox wheels = new HBox(8);
        wheels.setAlignment(Pos.CENTER);
        // Each name is one stem character followed by one branch character. Each half is coloured
        // by its own element, using the colour the user configured for that element.
        Function<String, Color> stemColor = s -> elementColor(HeavenStem.fromName(s.substring(0, 1)).getElement().getName());
        Function<String, Color> branchColor = s -> elementColor(EarthBranch.fromName(s.substring(1, 2)).getElement().getName());
        for (int i = 0; i < 4; i++) {
            // indexInCycle gives row 0 when a pillar is null or not found.
            WheelPicker w = wheel(new ArrayList<>(cycle), indexInCycle(current[i]));
            w.setColorMappers(stemColor, branchColor);
            int slot = i;
            w.setOnSelectionChanged(idx -> {
                setPillar(slot, w.getSelectedItem());
                // A changed pillar needs a date that gives it: the old one no longer does.
                pillarsMatchDate = false;
                matches.clear();
                matchList.getItems().clear();
                refreshPillarsHint();
            });
            pillarWheels[i] = w;
            wheels.getChildren().add(column(captions[i], w, 96));
        }

        searchButton = new Button("查询对应日期");
        searchButton.getStyleClass().add("btn-primary");
        searchButton.setOnAction(e -> searchDates());
        pillarsHint = new Label();
        pillarsHint.getStyleClass().add("dlg-hint");
        pillarsHint.setWrapText(true);
        matchList = new ListView<>();
        matchList.setPrefHeight(140);
        // Choosing a result copies its solar date and time into value, which marks the date as
        // matching and, through refreshPillarsHint, enables OK. The -1 index that follows a clear
        // is ignored.
        matchList.getSelectionModel().selectedIndexProperty().addListener((obs, o, idx) -> {
            int i = idx.intValue();
            if (i < 0 || i >= matches.size()) return;
            int[] m = matches.get(i);
            value.year = m[0];
            value.month = m[1];
            value.day = m[2];
            value.hour = m[3];
            value.minute = m[4];
            pillarsMatchDate = true;
            refreshPillarsHint();
        });
        HBox bar = new HBox(10, searchButton, pillarsHint);
        bar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(pillarsHint, Priority.ALWAYS);
        return new VBox(10, wheels, bar, matchList);
    }

    private WheelPicker wheel(List<String> items, int selected) {
        return new WheelPicker(items, selected, 36, 5);
    }

    private VBox column(String caption, WheelPicker picker, double width) {
        Label label = new Label(caption);
        label.getStyleClass().add("wheel-caption");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        picker.setPrefWidth(width);
        VBox col = new VBox(4, label, picker);
        col.setAlignment(Pos.CENTER);
        col.setPrefWidth(width);
        col.setMinWidth(width);
        return col;
    }

    private static Color elementColor(String element) {
        return Color.web(Preferences.getInstance().getWuXingColor(element));
    }

    // ---------------- Modes ----------------

    /** Converts the held date so it stays in its own calendar: lunar for "lunar", solar otherwise. */
    private void switchMode(String type) {
        String old = value.calendarType;
        if (type.equals(old)) return;
        // l holds year, month, leap flag and day. A leap month is stored negated, so leap month 4
        // becomes -4.
        if ("lunar".equals(type)) {
            int[] l = CalendarConverter.solarToLunar(value.year, value.month, value.day);
            value.year = l[0];
            value.month = l[2] == 1 ? -l[1] : l[1];
            value.day = l[3];
        } else if ("lunar".equals(old)) {
            int[] s = CalendarConverter.lunarToSolar(value.year, Math.abs(value.month), value.month < 0, value.day);
            value.year = s[0];
            value.month = s[1];
            value.day = s[2];
        }
        value.calendarType = type;
        if ("pillars".equals(type)) {
            // The four pillars always need a known hour.
            if (value.unknownHour) {
                // unknownHour stays set here. buildResult clears it in pillars mode, so this noon
                // time is returned unless a search result replaces it.
                value.hour = 12;
                value.minute = 0;
            }
            // The pillars are recomputed from the held date, replacing any pillars chosen earlier.
            fillPillarsFromDate();
            String[] p = currentPillars();
            for (int i = 0; i < 4; i++) {
                pillarWheels[i].setSelectedIndex(indexInCycle(p[i]));
            }
            // This is set after the wheels move, so it still holds if moving a wheel runs its
            // selection handler, which would clear it.
            pillarsMatchDate = true;
            matches.clear();
            matchList.getItems().clear();
        }
        showMode();
        // One pane has just become unmanaged, so the window is resized to fit the new content.
        getDialogPane().getScene().getWindow().sizeToScene();
    }

    private void showMode() {
        boolean pillars = "pillars".equals(value.calendarType);
        String[] types = {"solar", "lunar", "pillars"};
        for (int i = 0; i < 3; i++) {
            Button b = modeTabs[i];
            // All pill classes are removed first, so repeated calls never stack them. Then exactly
            // one state class and one position class are added.
            b.getStyleClass().removeAll("tab-pill-active", "tab-pill-inactive", "tab-pill-left", "tab-pill-mid", "tab-pill-right");
            b.getStyleClass().add(types[i].equals(value.calendarType) ? "tab-pill-active" : "tab-pill-inactive");
            b.getStyleClass().add(i == 0 ? "tab-pill-left" : i == 2 ? "tab-pill-right" : "tab-pill-mid");
        }
        datePane.setVisible(!pillars);
        datePane.setManaged(!pillars);
        pillarsPane.setVisible(pillars);
        pillarsPane.setManaged(pillars);
        // In pillars mode the hidden date wheels are not refreshed.
        if (!pillars) refreshYears();
        refreshPillarsHint();
    }

    private void refreshYears() {
        List<String> years = new ArrayList<>();
        for (int y = MIN_YEAR; y <= MAX_YEAR; y++) years.add(y + "年");
        // Clamps the year into range, so that value.year - MIN_YEAR is a valid row. For example,
        // 1850 becomes 1900 and 2150 becomes 2100.
        value.year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, value.year));
        yearWheel.setItems(years, value.year - MIN_YEAR);
        // The time wheels are set again because pillars mode or a chosen search result may have
        // changed value.hour and value.minute.
        hourWheel.setSelectedIndex(value.hour);
        minuteWheel.setSelectedIndex(value.minute);
        refreshMonths();
    }

    /** Lunar years list a leap month right after the month it repeats. */
    private void refreshMonths() {
        boolean lunar = "lunar".equals(value.calendarType);
        monthValues.clear();
        List<String> names = new ArrayList<>();
        // For a lunar year with a leap fourth month, the rows are 1, 2, 3, 4, -4, 5 … 12, giving
        // thirteen rows. A solar year always has twelve.
        for (int m = 1; m <= 12; m++) {
            monthValues.add(m);
            names.add(lunar ? LunarMonth.NAMES[m - 1] : m + "月");
            if (lunar && hasLeapMonth(value.year, m)) {
                monthValues.add(-m);
                names.add("闰" + LunarMonth.NAMES[m - 1]);
            }
        }
        // A leap month the new year lacks falls back to the plain month of that number.
        if (!monthValues.contains(value.month)) value.month = Math.max(1, Math.min(12, Math.abs(value.month)));
        // indexOf cannot return -1 here, because the line above guarantees value.month is in
        // monthValues.
        monthWheel.setItems(names, monthValues.indexOf(value.month));
        refreshDays();
    }

    private void refreshDays() {
        // A lunar month's length comes from LunarMonth using the signed month, so a leap month
        // gets its own length. A solar month's length comes from YearMonth; for example, February
        // 2024 has 29 days.
        int count = "lunar".equals(value.calendarType)
                ? LunarMonth.fromYm(value.year, value.month).getDayCount()
                : YearMonth.of(value.year, value.month).lengthOfMonth();
        // For example, day 31 in a 30-day month becomes 30.
        value.day = Math.max(1, Math.min(count, value.day));
        List<String> names = new ArrayList<>();
        for (int d = 1; d <= count; d++) {
            names.add("lunar".equals(value.calendarType) ? LunarDay.NAMES[d - 1] : d + "日");
        }
        dayWheel.setItems(names, value.day - 1);
    }

    /**
     * A leap month exists exactly when fromYm accepts the negated month; an
     * IllegalArgumentException counts as no leap month.
     */
    private static boolean hasLeapMonth(int year, int month) {
        try {
            LunarMonth.fromYm(year, -month);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An unknown hour takes precedence: it forces unknownMinute to false and disables the minute
     * checkbox and both time wheels. Otherwise only the minute wheel follows the minute checkbox.
     */
    private void refreshUnknown() {
        boolean hourUnknown = unknownHourCheck.isSelected();
        value.unknownHour = hourUnknown;
        value.unknownMinute = !hourUnknown && unknownMinuteCheck.isSelected();
        unknownMinuteCheck.setDisable(hourUnknown);
        hourWheel.setDisable(hourUnknown);
        minuteWheel.setDisable(hourUnknown || value.unknownMinute);
    }

    // ---------------- Pillars ----------------

    private String[] currentPillars() {
        return new String[]{value.yearPillar, value.monthPillar, value.dayPillar, value.hourPillar};
    }

    private void setPillar(int slot, String pillar) {
        // Any slot other than 0, 1 or 2 writes the hour pillar.
        switch (slot) {
            case 0 -> value.yearPillar = pillar;
            case 1 -> value.monthPillar = pillar;
            case 2 -> value.dayPillar = pillar;
            default -> value.hourPillar = pillar;
        }
    }

    /**
     * A linear search over the 60 names. A null or unmatched pillar gives 0.
     */
    private static int indexInCycle(String pillar) {
        for (int i = 0; i < 60; i++) {
            if (SixtyCycle.fromIndex(i).getName().equals(pillar)) return i;
        }
        return 0;
    }

    /** The four pillars of a solar date and time, as the calendar gives them. */
    private static String[] pillarsOf(BirthTime t) {
        // Treats the held date as solar with seconds set to zero, and takes the pillars from the
        // lunar hour of that moment.
        EightChar ec = SolarTime.fromYmdHms(t.year, t.month, t.day, t.hour, t.minute, 0).getLunarHour().getEightChar();
        return new String[]{ec.getYear().getName(), ec.getMonth().getName(), ec.getDay().getName(), ec.getHour().getName()};
    }

    private void fillPillarsFromDate() {
        String[] p = pillarsOf(value);
        value.yearPillar = p[0];
        value.monthPillar = p[1];
        value.dayPillar = p[2];
        value.hourPillar = p[3];
    }

    private void refreshPillarsHint() {
        pillarsHint.setText(pillarsMatchDate
                ? String.format("对应日期：%d年%02d月%02d日 %02d:%02d", value.year, value.month, value.day, value.hour, value.minute)
                : "请查询并选择与四柱对应的出生日期");
        Node ok = getDialogPane().lookupButton(ButtonType.OK);
        // OK is disabled only in pillars mode when the date does not match. The null check covers
        // lookupButton returning null for a button type the pane lacks.
        if (ok != null) ok.setDisable(!pillarsMatchDate && "pillars".equals(value.calendarType));
    }

    /** Asks the server for the solar dates in MIN_YEAR..MAX_YEAR that give the chosen pillars. */
    private void searchDates() {
        // The pillars are captured before the background call, so the reply can be compared with
        // the wheels when it arrives.
        String[] p = currentPillars();
        // Stays disabled until the reply arrives, so this button cannot start a second search
        // while one is running.
        searchButton.setDisable(true);
        pillarsHint.setText("查询中…");
        BackgroundTasks.runNamed("pillars-search", () -> {
            List<int[]> found = new ArrayList<>();
            String error = null;
            try {
                String json = AppState.getInstance().getApiClient()
                        .searchByFourPillars(p[0], p[1], p[2], p[3], MIN_YEAR, MAX_YEAR);
                // Each array element is one date. path(...).asInt() gives 0 for a missing field.
                for (JsonNode n : JsonUtils.parseTree(json)) {
                    found.add(new int[]{n.path("year").asInt(), n.path("month").asInt(), n.path("day").asInt(),
                            n.path("hour").asInt(), n.path("minute").asInt()});
                }
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the hint never
                // shows "null".
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String failure = error;
            Platform.runLater(() -> {
                searchButton.setDisable(false);
                // A reply for pillars the user has since changed is dropped; the wheel handler has
                // already reset the list and the hint.
                if (!java.util.Arrays.equals(p, currentPillars())) return;
                matches.clear();
                matchList.getItems().clear();
                if (failure != null) {
                    pillarsHint.setText("查询失败：" + failure);
                    return;
                }
                matches.addAll(found);
                for (int[] m : found) {
                    matchList.getItems().add(String.format("公历 %d年%02d月%02d日 %02d:%02d", m[0], m[1], m[2], m[3], m[4]));
                }
                pillarsHint.setText(found.isEmpty()
                        ? MIN_YEAR + "-" + MAX_YEAR + " 年间没有与此四柱对应的日期"
                        : "找到 " + found.size() + " 个对应日期，请选择一个");
            });
        });
    }

    // ---------------- Result ----------------

    private BirthTime buildResult() {
        BirthTime r = value.copy();
        // Pillars mode always returns a known time, so the unknown flags are cleared before the
        // defaults below are applied.
        if ("pillars".equals(r.calendarType)) {
            r.unknownHour = false;
            r.unknownMinute = false;
        }
        // An unknown hour is charted at noon; an unknown minute at the full hour.
        if (r.unknownHour) {
            r.hour = 12;
            r.minute = 0;
        } else if (r.unknownMinute) {
            r.minute = 0;
        }
        return r;
    }
}
