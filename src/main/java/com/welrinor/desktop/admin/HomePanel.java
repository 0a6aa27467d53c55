/*
 * Builds the home screen as two stacked cards. The first is today's almanac: the date, weekday, an
 * optional solar term, the lunar day, the zodiac animal and three ganzhi pillars, all from
 * SolarTermCalendar. The second is a scrolling list of saved customers. The calendar card is
 * computed once at construction and never updates, while the customer list is rebuilt from the
 * CustomerStore on each refresh call. Clicking a customer row passes that Customer to onSelect,
 * and the header link runs onViewAll. Either callback may be null, and then the click does
 * nothing.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.store.CustomerStore;
import com.welrinor.desktop.util.SolarTermCalendar;

import java.time.LocalDate;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class HomePanel extends VBox {

    /**
     * Upper bound on rows in the recent list; only customers with a full birth date count toward
     * it.
     */
    private static final int MAX_RECENT = 10;

    /**
     * Field initialisers run before the constructor body, so store is already set when
     * createRecentCard calls refresh.
     */
    private final CustomerStore store = com.welrinor.desktop.storage.StoreRegistry.getCustomerStore();
    private final java.util.function.Consumer<Customer> onSelect;
    private final Runnable onViewAll;
    private VBox recentList;

    /**
     * Indexed in the same order as earthlyBranches, so a branch's position in that string selects
     * its animal.
     */
    private static final String[] zodiacAnimals = {
        "鼠", "牛", "虎", "兔", "龙", "蛇",
        "马", "羊", "猴", "鸡", "狗", "猪"
    };
    private static final String earthlyBranches = "子丑寅卯辰巳午未申酉戌亥";

    public HomePanel(java.util.function.Consumer<Customer> onSelect, Runnable onViewAll) {
        this.onSelect = onSelect;
        this.onViewAll = onViewAll;
        setSpacing(16);
        setFillWidth(true);

        VBox calendarCard = createCalendarCard();
        VBox recentCard = createRecentCard();
        // Lets the recent card take all the vertical space left after the calendar card.
        VBox.setVgrow(recentCard, Priority.ALWAYS);

        getChildren().addAll(calendarCard, recentCard);
    }

    private VBox createCalendarCard() {
        VBox card = new VBox(10);
        card.getStyleClass().add("home-card");

        Label cardTitle = new Label("今日黄历");
        cardTitle.getStyleClass().add("home-card-title");

        LocalDate today = LocalDate.now();
        int y = today.getYear(), mo = today.getMonthValue(), d = today.getDayOfMonth();

        Label dateLabel = new Label(y + "年" + mo + "月" + d + "日");
        dateLabel.getStyleClass().add("home-date-lg");

        Label weekdayLabel = new Label(SolarTermCalendar.weekdayName(y, mo, d));
        weekdayLabel.getStyleClass().add("home-chip");

        String solarTerm = SolarTermCalendar.solarTermName(y, mo, d);

        HBox dateRow = new HBox(10, dateLabel, weekdayLabel);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        if (solarTerm != null && !solarTerm.isEmpty()) {
            Label termChip = new Label(solarTerm);
            termChip.getStyleClass().add("home-chip-accent");
            dateRow.getChildren().add(termChip);
        }

        // Only three entries of the returned array are read: index 2 as the year pillar, 1 as the
        // month and 0 as the day. The array must therefore hold at least three.
        String[] dayPillars = SolarTermCalendar.baziParts(y, mo, d);
        String yearGanzhi = dayPillars[2];
        String lunarLine1 = buildLunarText(y, mo, d, yearGanzhi);

        Label lunarLabel = new Label(lunarLine1);
        lunarLabel.getStyleClass().addAll("text-secondary", "text-default");

        Separator sep = new Separator();
        sep.getStyleClass().add("separator-subtle");

        HBox pillarsRow = new HBox(8);
        pillarsRow.setAlignment(Pos.CENTER_LEFT);
        pillarsRow.getChildren().addAll(
                createPillarCell("年柱", dayPillars[2]),
                createPillarCell("月柱", dayPillars[1]),
                createPillarCell("日柱", dayPillars[0]));

        card.getChildren().addAll(cardTitle, dateRow, lunarLabel, sep, pillarsRow);
        return card;
    }

    private String buildLunarText(int y, int mo, int d, String yearGanzhi) {
        StringBuilder sb = new StringBuilder("农历 ");
        String lunarDay = SolarTermCalendar.lunarDayName(y, mo, d);
        // An empty lunar-day name is shown as a dash rather than leaving the line blank after the
        // prefix.
        sb.append(lunarDay.isEmpty() ? "—" : lunarDay);

        // The zodiac animal comes from the second character of the year pillar. For "丙午" the
        // branch '午' sits at index 6 of earthlyBranches, which gives "马". A shorter value or an
        // unknown character adds no animal suffix.
        if (yearGanzhi != null && yearGanzhi.length() >= 2) {
            char branch = yearGanzhi.charAt(1);
            int idx = earthlyBranches.indexOf(branch);
            if (idx >= 0) {
                sb.append(" · 属").append(zodiacAnimals[idx]);
            }
        }
        return sb.toString();
    }

    private VBox createPillarCell(String label, String ganzhi) {
        VBox cell = new VBox(2);
        cell.setAlignment(Pos.CENTER);
        cell.getStyleClass().add("home-pillar-cell");
        HBox.setHgrow(cell, Priority.ALWAYS);

        Label lbl = new Label(label);
        lbl.getStyleClass().addAll("text-light", "text-small");

        Label gz = new Label(ganzhi != null && !ganzhi.isEmpty() ? ganzhi : "—");
        gz.getStyleClass().add("home-pillar-gz");

        cell.getChildren().addAll(lbl, gz);
        return cell;
    }

    private VBox createRecentCard() {
        VBox card = new VBox(6);
        card.getStyleClass().add("home-card");

        Label cardTitle = new Label("最近排盘");
        cardTitle.getStyleClass().add("home-card-title");

        Hyperlink viewAll = new Hyperlink("查看全部");
        viewAll.getStyleClass().add("home-link");
        viewAll.setOnAction(e -> { if (onViewAll != null) onViewAll.run(); });

        HBox header = new HBox(cardTitle, viewAll);
        header.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(cardTitle, Priority.ALWAYS);

        recentList = new VBox(2);
        ScrollPane sp = new ScrollPane(recentList);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.getStyleClass().add("home-recent-scroll");
        VBox.setVgrow(sp, Priority.ALWAYS);

        card.getChildren().addAll(header, sp);
        refresh();
        return card;
    }

    /**
     * Each call clears the list and rebuilds it in the order listCustomers returns, so it does not
     * append to earlier rows.
     */
    public void refresh() {
        if (recentList == null) return;
        recentList.getChildren().clear();

        List<Customer> customers = store.listCustomers();
        int count = 0;
        for (Customer c : customers) {
            if (count >= MAX_RECENT) break;
            // Customers missing the year, month or day are skipped and do not use up a MAX_RECENT
            // slot. The list can still show ten complete entries even when earlier customers are
            // incomplete.
            if (c.getBirthYear() != null && c.getBirthMonth() != null && c.getBirthDay() != null) {
                recentList.getChildren().add(createRecentRow(c));
                count++;
            }
        }

        // With no eligible customers, a single placeholder label fills the list instead.
        if (count == 0) {
            Label empty = new Label("暂无排盘记录");
            empty.getStyleClass().addAll("text-light", "text-small");
            empty.setPadding(new Insets(8, 4, 8, 4));
            recentList.getChildren().add(empty);
        }
    }

    private HBox createRecentRow(Customer customer) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("home-recent-row");
        row.setPadding(new Insets(8, 10, 8, 10));

        String name = customer.getName();
        // Blank or whitespace-only names get a placeholder so the row keeps a visible label.
        if (name == null || name.trim().isEmpty()) name = "未命名";
        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().addAll("text-primary", "text-default");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        String dateText = formatBirthday(customer);
        Label dateLabel = new Label(dateText);
        dateLabel.getStyleClass().addAll("text-light", "text-small");

        row.getChildren().addAll(nameLabel, dateLabel);

        row.setOnMouseClicked(e -> { if (onSelect != null) onSelect.accept(customer); });

        return row;
    }

    private String formatBirthday(Customer c) {
        StringBuilder sb = new StringBuilder();
        // Month and day are zero-padded, so year 1990, month 3, day 7 gives "1990-03-07". A
        // non-empty gender is appended after a " · " separator.
        sb.append(c.getBirthYear()).append("-")
          .append(String.format("%02d", c.getBirthMonth())).append("-")
          .append(String.format("%02d", c.getBirthDay()));
        if (c.getGender() != null && !c.getGender().isEmpty())
            sb.append(" · ").append(c.getGender());
        return sb.toString();
    }
}
