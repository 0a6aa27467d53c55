/*
 * Builds the JavaFX luck table from a LuckDataSource: a decade row paged nine at a time, then a
 * year row once a valid decade is selected and years exist, then a month row once a valid year is
 * selected and months exist. The builder keeps no state of its own; every index, list and mode
 * comes from the data source, and each clickable cell calls back into it with an index. Paging
 * changes the source's decade index and then calls refresh, which the source must answer by
 * calling buildLuckTable again, since the returned VBox is never updated in place. Current-period
 * highlights compare against today's lunar year and month from SexagenaryCycle.
 */
package com.welrinor.desktop.bazi.ui;

import java.time.LocalDate;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 大限流年流月表构造器。
 * <p>
 * 纯视图构造，通过 LuckDataSource 接口获取数据与选择回调。
 * <li>大限表头 + 9 个大限单元格 + 导航箭头</li>
 * <li>流年表 (当 selectedDecade 有效且有流年数据时)</li>
 * <li>流月表 (当 selectedYear 有效且有流月数据时)</li>
 */
public final class LuckTableBuilder {
    /**
     * Only static builders; never instantiated.
     */
    private LuckTableBuilder() {}

    /**
     * Every header, data, empty and navigation cell is locked to this size so the three rows line
     * up as columns.
     */
    private static final int cellWidth = 62, cellHeight = 52;

    /**
     * 大限数据源接口，提供表构造所需的数据查询和选择回调。
     */
    public interface LuckDataSource {
        /**
         * Full decade list; getDecadeIndex is the page number, with page p showing entries 9p
         * through 9p+8.
         */
        List<LuckModels.RecordEntry> getDecades();
        int getDecadeIndex();
        void setDecadeIndex(int newIndex);
        int getSelectedDecade();
        int getSelectedYear();
        int getSelectedMonth();
        List<LuckModels.TimeSpan> getYears();
        List<LuckModels.NameRecord> getMonths();
        LuckModels.CycleType getCycleType();
        boolean isDecadeActive(int actualIndex);
        // 事件回调
        void selectDecade(int actualIndex);
        /**
         * Year and month callbacks receive positions within getYears and getMonths, while
         * selectDecade receives the index into the full decade list, not the position on the page.
         */
        void selectYear(int yearIndex);
        void selectMonth(int monthIndex);
        /**
         * Called after a page change so the source can rebuild the table.
         */
        void refresh();
    }

    /**
     * 构建大限流年流月表。
     */
    public static VBox buildLuckTable(LuckDataSource ds) {
        VBox container = new VBox(4);
        container.setPadding(new Insets(6, 0, 0, 0));
        container.setAlignment(Pos.CENTER);

        Label luckTitle = new Label("\u5927\u9650\u6d41\u5E74\u8868");
        luckTitle.getStyleClass().addAll("wx-gz-13", "text-bold", "text-primary");
        container.getChildren().add(luckTitle);

        final int cellW = cellWidth, cellH = cellHeight;

        // Row 1: 大限
        HBox decadeRow = new HBox(2);
        decadeRow.setAlignment(Pos.CENTER);
        decadeRow.getChildren().add(headerCell("\u5927\u9650", cellW, cellH));
        // Page 1 of 12 decades gives startIdx 9 and endIdx min(18, 12) = 12, so three decade cells
        // are drawn and the loop below adds six empty cells.
        int startIdx = ds.getDecadeIndex() * 9;
        int endIdx = Math.min(startIdx + 9, ds.getDecades().size());
        for (int i = startIdx; i < endIdx; i++) {
            LuckModels.RecordEntry decade = ds.getDecades().get(i);
            boolean isActive = ds.isDecadeActive(i);
            boolean isSelected = (i == ds.getSelectedDecade());
            final int idx = i;
            // Removes one character from the name for the visible top line; the accessible label
            // below still uses the full ganName.
            VBox cell = dataCell(decade.ganName.replace("\u5C81", ""), decade.ganAlias, isActive, isSelected, cellW, cellH, "major");
            makeClickable(cell, "\u5927\u9650 " + decade.ganName, () -> ds.selectDecade(idx));
            decadeRow.getChildren().add(cell);
        }
        // Pads to nine slots so the row always has 11 children (header, nine cells, navigation)
        // and keeps its width on a short last page.
        for (int i = endIdx - startIdx; i < 9; i++) decadeRow.getChildren().add(emptyCell(cellW, cellH));
        // Nav
        boolean hasPrev = ds.getDecadeIndex() > 0;
        // More pages exist only while the current page ends before the last decade.
        boolean hasNext = endIdx < ds.getDecades().size();
        VBox navCell = navigationBar(hasPrev, hasNext, () -> {
            // Clamped at 0, although the back arrow only appears when the page index is already
            // above 0.
            ds.setDecadeIndex(Math.max(0, ds.getDecadeIndex() - 1));
            ds.refresh();
        }, () -> {
            // The upper clamp is the decade count divided by 9, for example 12 / 9 = 1; the
            // forward arrow only appears while hasNext holds.
            ds.setDecadeIndex(Math.min(ds.getDecades().size() / 9, ds.getDecadeIndex() + 1));
            ds.refresh();
        }, cellW, cellH);
        decadeRow.getChildren().add(navCell);
        container.getChildren().add(decadeRow);

        // Row 2: 流年 / 小限
        if (ds.getSelectedDecade() >= 0 && ds.getSelectedDecade() < ds.getDecades().size() && !ds.getYears().isEmpty()) {
            List<LuckModels.TimeSpan> years = ds.getYears();
            // At most ten year cells; unlike the decade row, this row is not padded with empty
            // cells.
            int maxYears = Math.min(10, years.size());
            HBox yearRow = new HBox(2);
            yearRow.setAlignment(Pos.CENTER);
            yearRow.getChildren().add(headerCell("\u6D41\u5E74/\u5C0F\u9650", cellW, cellH));
            for (int i = 0; i < maxYears; i++) {
                LuckModels.TimeSpan ys = years.get(i);
                LocalDate today = LocalDate.now();
                int currentLunarYear = SexagenaryCycle.lunarYear(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
                // A year counts as current when its startYear equals the lunar year of today's
                // date, not the Gregorian year.
                boolean isLiuNianCurrent = (ys.startYear == currentLunarYear);
                // The selected style is shown only in YEAR_CYCLE or MONTH_CYCLE mode; in any other
                // mode, the selected year still drives the month row but its cell is drawn
                // unselected.
                boolean isLiuNianSelected = (i == ds.getSelectedYear() && (ds.getCycleType() == LuckModels.CycleType.YEAR_CYCLE
                        || ds.getCycleType() == LuckModels.CycleType.MONTH_CYCLE));
                final int idx = i;
                VBox cell = dataCell(String.valueOf(ys.startYear), ys.caption + " " + ys.endYear, isLiuNianCurrent, isLiuNianSelected, cellW, cellH, "year");
                makeClickable(cell, "\u6D41\u5E74 " + ys.startYear, () -> ds.selectYear(idx));
                yearRow.getChildren().add(cell);
            }
            container.getChildren().add(yearRow);

            // Row 3: 流月
            if (ds.getSelectedYear() >= 0 && ds.getSelectedYear() < years.size() && !ds.getMonths().isEmpty()) {
                HBox monthRow = new HBox(2);
                monthRow.setAlignment(Pos.CENTER);
                monthRow.getChildren().add(headerCell("\u6D41\u6708", cellW, cellH));
                // Check which 流月 corresponds to today (lunar)
                LocalDate today = LocalDate.now();
                int currentLunarYear = SexagenaryCycle.lunarYear(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
                int currentLunarMonth = SexagenaryCycle.lunarMonth(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
                // Exactly twelve entries are read, so getMonths must hold at least twelve records,
                // or get(i) throws IndexOutOfBoundsException.
                for (int i = 0; i < 12; i++) {
                    LuckModels.NameRecord monthRecord = ds.getMonths().get(i);
                    // If today falls in lunar month 3 of the selected year's startYear, the cell
                    // at i = 2 is marked current. The mark is suppressed in MONTH_CYCLE mode,
                    // where the selection highlight is used instead.
                    boolean isCurrent = (ds.getSelectedYear() >= 0
                            && years.get(ds.getSelectedYear()).startYear == currentLunarYear
                            && i + 1 == currentLunarMonth)
                            && ds.getCycleType() != LuckModels.CycleType.MONTH_CYCLE;
                    boolean isSelected = (i == ds.getSelectedMonth() && ds.getCycleType() == LuckModels.CycleType.MONTH_CYCLE);
                    final int idx = i;
                    VBox cell = dataCell(monthRecord.shortName, monthRecord.combinedName, isCurrent, isSelected, cellW, cellH, "month");
                    makeClickable(cell, "\u6D41\u6708 " + monthRecord.shortName, () -> ds.selectMonth(idx));
                    monthRow.getChildren().add(cell);
                }
                container.getChildren().add(monthRow);
            }
        }
        return container;
    }

    // ════════════════════════════════════════════════════════
    // 表格单元格构建器
    // ════════════════════════════════════════════════════════

    /** 表头单元格 */
    private static VBox headerCell(String text, int cellWidth, int cellHeight) {
        // Setting min, pref and max to the same values stops the parent HBox from stretching or
        // shrinking the cell.
        VBox c = new VBox(0);
        c.setMinSize(cellWidth, cellHeight); c.setPrefSize(cellWidth, cellHeight); c.setMaxSize(cellWidth, cellHeight);
        c.setAlignment(Pos.CENTER); c.getStyleClass().add("zwt-header");
        Label l = new Label(text); l.getStyleClass().add("zwt-header-text");
        c.getChildren().add(l);
        return c;
    }

    /**
     * The selected style wins over current, and the type string becomes a style suffix, such as
     * "zwt-cell-sel-year". A null or empty top omits the top label, while the bottom label is
     * always added, with null shown as empty text.
     */
    private static VBox dataCell(String top, String bottom, boolean current, boolean selected, int cellWidth, int cellHeight, String type) {
        VBox c = new VBox(2);
        c.setMinSize(cellWidth, cellHeight); c.setPrefSize(cellWidth, cellHeight); c.setMaxSize(cellWidth, cellHeight);
        c.setAlignment(Pos.CENTER); c.setPadding(new Insets(3, 2, 3, 2));
        c.getStyleClass().add("zwt-cell");
        if (selected) c.getStyleClass().addAll("zwt-cell-sel", "zwt-cell-sel-" + type);
        else if (current) c.getStyleClass().add("zwt-cell-cur");
        else c.getStyleClass().add("zwt-cell-normal");
        if (top != null && !top.isEmpty()) {
            Label t = new Label(top); t.getStyleClass().add("zwt-cell-top");
            t.getStyleClass().add(selected ? "zwt-cell-top-sel" : "zwt-cell-top-nor");
            t.setWrapText(true); c.getChildren().add(t);
        }
        Label b = new Label(bottom != null ? bottom : "");
        b.getStyleClass().add("zwt-cell-bot");
        c.getChildren().add(b);
        return c;
    }

    /**
     * An unstyled placeholder with no children, used only to keep the decade row's column count.
     */
    private static VBox emptyCell(int cellWidth, int cellHeight) {
        VBox c = new VBox(); c.setMinSize(cellWidth, cellHeight); c.setPrefSize(cellWidth, cellHeight);
        c.setMaxSize(cellWidth, cellHeight); c.getStyleClass().add("zwt-empty");
        return c;
    }

    /**
     * Each arrow is added only when its flag is true; with both flags false, the box stays empty
     * but still occupies a full cell.
     */
    private static VBox navigationBar(boolean hasPrev, boolean hasNext,
                                        Runnable onPrev, Runnable onNext, int cellWidth, int cellHeight) {
        VBox c = new VBox(0);
        c.setMinSize(cellWidth, cellHeight); c.setPrefSize(cellWidth, cellHeight); c.setMaxSize(cellWidth, cellHeight);
        c.setAlignment(Pos.CENTER);
        HBox nav = new HBox(4);
        nav.setAlignment(Pos.CENTER);
        if (hasPrev) { Label pl = new Label("<"); pl.getStyleClass().add("zwt-nav-arrow"); makeClickable(pl, "\u4E0A\u4E00\u9875\u5927\u9650", onPrev); nav.getChildren().add(pl); }
        if (hasNext) { Label nl = new Label(">"); nl.getStyleClass().add("zwt-nav-arrow"); makeClickable(nl, "\u4E0B\u4E00\u9875\u5927\u9650", onNext); nav.getChildren().add(nl); }
        c.getChildren().add(nav);
        return c;
    }

    /**
     * Mouse clicks and Enter or Space both run the action, and the key event is consumed so it
     * does not reach parent handlers. Focus traversal and the BUTTON role make the node reachable
     * by keyboard and announced with the given label.
     */
    private static void makeClickable(Node node, String label, Runnable action) {
        node.setCursor(Cursor.HAND);
        node.setFocusTraversable(true);
        node.setAccessibleRole(AccessibleRole.BUTTON);
        node.setAccessibleText(label);
        node.setOnMouseClicked(e -> action.run());
        node.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) { action.run(); e.consume(); } });
    }

}
