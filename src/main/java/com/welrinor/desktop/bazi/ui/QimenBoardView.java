/*
 * Shows a Qimen dunjia chart as a panel. The constructor lays out an empty content box with a
 * loading label. loadChart then gets the chart data off the FX thread, either from the base
 * chart's "qimen" node or from the gateway, and hands it back to the FX thread. applyChartData
 * stores the JSON and its palace array in qimenData and palaceList; renderChart must run after it
 * and replaces the content with an info grid, a 620 by 532 board and a colour legend. Palace cells
 * are placed by PALACE_GRID, with yin stems and a horse marker drawn outside the grid at absolute
 * pixel positions, while the static tables pick the style class of each stem and door label.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.SessionExpiredException;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Qimen dunjia board panel: loads the chart data and renders it as a 3x3 palace grid.
 */
public class QimenBoardView extends VBox {

    /**
     * Gateway, called only when the base chart carries no usable qimen node.
     */
    private final DesktopApiGateway api;
    /**
     * Chart JSON from the caller; when it is null, loadChart always goes to the gateway.
     */
    private final JsonNode baseChart;
    /**
     * Birth time copied from the request in the constructor and passed unchanged to
     * calculateQiMen.
     */
    private final int year, month, day, hour, minute;
    private final String gender;
    private final double longitude, latitude;
    /**
     * Set only by applyChartData when the data has a palaces field; renderChart, buildInfoGrid and
     * addHorseMarker read it, so it stays null until a valid load arrives.
     */
    private JsonNode qimenData;
    /**
     * Palace nodes in the order the JSON array lists them; findPalace scans it by palaceNumber, so
     * it must be non-null before the board is built, which renderChart checks.
     */
    private List<JsonNode> palaceList;

    /**
     * Side of one palace square in pixels; the grid and every outer label position are computed
     * from multiples of it.
     */
    private static final int DEFAULT_CELL_SIZE = 140;
    /**
     * Left and right margin around the grid inside the board pane, leaving room for the yin stems
     * and horse marker drawn beside the cells.
     */
    private static final int BOARD_X = 100;
    /**
     * Top and bottom margin, for the same outer labels above and below the grid.
     */
    private static final int BOARD_Y = 56;
    private static final int GRID_SIZE = DEFAULT_CELL_SIZE * 3; // 420
    /**
     * 620 px = 100 + 420 + 100; the info grid and legend use the same width, so the three blocks
     * line up.
     */
    private static final int BOARD_WIDTH = BOARD_X + GRID_SIZE + BOARD_X;
    /**
     * 532 px = 56 + 420 + 56.
     */
    private static final int BOARD_HEIGHT = BOARD_Y + GRID_SIZE + BOARD_Y;
    private static final int GAP = 12;

    // Cell size used when building the board
    private int cellSize = DEFAULT_CELL_SIZE;

    // Legend colors
    static final Color TOMB_COLOR = Color.rgb(255, 165, 0);
    /**
     * These colours only fill the legend swatches, through toHex; stem labels get their colours
     * from the style classes chosen in stemStyleClass.
     */
    static final Color STRIKE_COLOR = Color.rgb(148, 0, 211);
    static final Color PUNISH_TOMB_COLOR = Color.rgb(0, 102, 204);
    static final Color OBSTRUCT_COLOR = Color.rgb(211, 47, 47);

    // Palace numbers in grid order (centre palace = 5)
    static final int[][] PALACE_GRID = {
            {4, 9, 2},
            {3, 5, 7},
            {8, 1, 6}
    };

    // Trigram and element of each palace
    static final Map<Integer, String[]> TRIGRAM_ELEMENTS = new LinkedHashMap<>();
    static {
        // Index 0 holds the trigram and index 1 the element; isDoorElementFavored compares index 1
        // with the door's element. Keys 1 to 9 cover every palace, including the centre.
        TRIGRAM_ELEMENTS.put(1, new String[]{"\u574e", "\u6c34"});
        TRIGRAM_ELEMENTS.put(2, new String[]{"\u5764", "\u571f"});
        TRIGRAM_ELEMENTS.put(3, new String[]{"\u9707", "\u6728"});
        TRIGRAM_ELEMENTS.put(4, new String[]{"\u5dfd", "\u6728"});
        TRIGRAM_ELEMENTS.put(5, new String[]{"\u4e2d", "\u571f"});
        TRIGRAM_ELEMENTS.put(6, new String[]{"\u4e7e", "\u91d1"});
        TRIGRAM_ELEMENTS.put(7, new String[]{"\u5151", "\u91d1"});
        TRIGRAM_ELEMENTS.put(8, new String[]{"\u826e", "\u571f"});
        TRIGRAM_ELEMENTS.put(9, new String[]{"\u79bb", "\u706b"});
    }

    // Element of each of the eight doors
    static final Map<String, String> DOOR_ELEMENTS = new LinkedHashMap<>();
    static {
        // Keyed by the full door name as it arrives in renPanMen; a name not in the table leaves
        // the door label unhighlighted.
        DOOR_ELEMENTS.put("\u4f11\u95e8", "\u6c34");
        DOOR_ELEMENTS.put("\u6b7b\u95e8", "\u571f");
        DOOR_ELEMENTS.put("\u4f24\u95e8", "\u6728");
        DOOR_ELEMENTS.put("\u675c\u95e8", "\u6728");
        DOOR_ELEMENTS.put("\u5f00\u95e8", "\u91d1");
        DOOR_ELEMENTS.put("\u60ca\u95e8", "\u91d1");
        DOOR_ELEMENTS.put("\u751f\u95e8", "\u571f");
        DOOR_ELEMENTS.put("\u666f\u95e8", "\u706b");
    }

    // Tomb branch of each heavenly stem
    static final Map<String, String> STEM_TO_BRANCH = new LinkedHashMap<>();
    static {
        // Looked up with the whole stem string; stemStyleClass marks a stem as tomb when the
        // mapped branch appears anywhere in the palace's earthlyBranches text from the JSON.
        STEM_TO_BRANCH.put("\u7532", "\u672a");
        STEM_TO_BRANCH.put("\u4e59", "\u620c");
        STEM_TO_BRANCH.put("\u4e19", "\u620c");
        STEM_TO_BRANCH.put("\u4e01", "\u4e11");
        STEM_TO_BRANCH.put("\u620a", "\u620c");
        STEM_TO_BRANCH.put("\u5df1", "\u4e11");
        STEM_TO_BRANCH.put("\u5e9a", "\u4e11");
        STEM_TO_BRANCH.put("\u8f9b", "\u8fb0");
        STEM_TO_BRANCH.put("\u58ec", "\u8fb0");
        STEM_TO_BRANCH.put("\u7678", "\u672a");
    }

    // Branch assigned to a stem for the punishment checks
    static final Map<String, String> STEM_SECONDARY_BRANCH = new LinkedHashMap<>();
    static {
        // Only six stems have an entry; for the others stemStyleClass skips both strike checks.
        STEM_SECONDARY_BRANCH.put("\u620a", "\u5b50");
        STEM_SECONDARY_BRANCH.put("\u5df1", "\u620c");
        STEM_SECONDARY_BRANCH.put("\u5e9a", "\u7533");
        STEM_SECONDARY_BRANCH.put("\u8f9b", "\u5348");
        STEM_SECONDARY_BRANCH.put("\u58ec", "\u8fb0");
        STEM_SECONDARY_BRANCH.put("\u7678", "\u5bc5");
    }

    // Earthly branches of each palace
    static final Map<Integer, String> PALACE_BRANCHES = new LinkedHashMap<>();
    static {
        // There is no entry for the centre palace 5, so stems there are never marked as struck.
        // Two-character values list both branches of a corner palace, and stemStyleClass tests
        // them one character at a time.
        PALACE_BRANCHES.put(1, "\u5b50");
        PALACE_BRANCHES.put(2, "\u672a\u7533");
        PALACE_BRANCHES.put(3, "\u536f");
        PALACE_BRANCHES.put(4, "\u8fb0\u5df3");
        PALACE_BRANCHES.put(6, "\u620c\u4ea5");
        PALACE_BRANCHES.put(7, "\u9149");
        PALACE_BRANCHES.put(8, "\u4e11\u5bc5");
        PALACE_BRANCHES.put(9, "\u5348");
    }

    // Element control: key controls value
    static final Map<String, String> ELEMENT_CONTROLS = new LinkedHashMap<>();
    static {
        // Five entries forming one cycle, each element controlling exactly one other;
        // isDoorElementFavored checks whether the door's element controls the palace's element.
        ELEMENT_CONTROLS.put("\u91d1", "\u6728");
        ELEMENT_CONTROLS.put("\u6728", "\u571f");
        ELEMENT_CONTROLS.put("\u571f", "\u6c34");
        ELEMENT_CONTROLS.put("\u6c34", "\u706b");
        ELEMENT_CONTROLS.put("\u706b", "\u91d1");
    }

    /**
     * Either the caller's list, when it has at least four entries, or null. When set, it is sent
     * to the gateway and shown joined by spaces in place of the JSON's eightCharString.
     */
    private final List<String> pillars;

    /**
     * Copies the request values up front, then shows the loading label and starts the background
     * load. contentBox already exists here because instance field initializers run before the
     * constructor body, wherever they appear in the class.
     */
    public QimenBoardView(JsonNode baseChart, DesktopApiGateway api, ChartRequest req, List<String> pillars) {
        this.api = api;
        this.baseChart = baseChart;
        // A list shorter than four is dropped entirely, so calculateQiMen gets null and the info
        // grid shows eightCharString instead.
        this.pillars = (pillars != null && pillars.size() >= 4) ? pillars : null;
        this.year = req.getYear();
        this.month = req.getMonth();
        this.day = req.getDay();
        this.hour = req.getHour();
        this.minute = req.getMinute();
        this.gender = req.getGender();
        this.longitude = req.getLongitude();
        this.latitude = req.getLatitude();

        setPadding(Insets.EMPTY);
        setSpacing(0);
        getStyleClass().add("qm-root");

        // The layout must exist before the loading label goes into contentBox. loadChart comes
        // last because its result replaces that label.
        buildLayout();
        Label loading = new Label("\u5947\u95e8\u9041\u7532\u6392\u76d8\u4e2d...");
        loading.setFont(Font.font("System", 16));
        loading.getStyleClass().add("text-secondary");
        contentBox.getChildren().add(loading);
        loadChart();
    }

    /**
     * Holds whatever the panel currently shows: the loading label, an error, a no-data label or
     * the rendered chart. Each state change clears it first.
     */
    private final VBox contentBox = new VBox(12);
    private static final double MAX_CONTENT_WIDTH = 1180; // max container width

    /**
     * Wraps contentBox in a StackPane that grows vertically with this VBox and keeps the content
     * top-centred with 24 px of side padding.
     */
    private void buildLayout() {
        contentBox.setMaxWidth(MAX_CONTENT_WIDTH);
        contentBox.setMinWidth(0);
        StackPane wrapper = new StackPane(contentBox);
        wrapper.setAlignment(Pos.TOP_CENTER);
        wrapper.setPadding(new Insets(0, 24, 0, 24));
        VBox.setVgrow(wrapper, Priority.ALWAYS);
        getChildren().add(wrapper);

        // Follow the view width, capped at the max content width
        widthProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal.doubleValue() > 0) {
                // 48 is the wrapper's left plus right padding. For example, a 1000 px view gives
                // 952, while a 1300 px view gives 1252, which is capped to 1180.
                contentBox.setPrefWidth(Math.min(newVal.doubleValue() - 48, MAX_CONTENT_WIDTH));
            }
        });
    }

    /**
     * Runs the fetch and parse on a background thread and posts every UI change through
     * Platform.runLater, since contentBox belongs to the FX thread.
     */
    private void loadChart() {
        BackgroundTasks.runBackground(() -> {
            try {
                JsonNode data;
                JsonNode qimenFromChart = baseChart != null ? baseChart.get("qimen") : null;
                // A JSON null qimen node counts as missing, so the gateway is called instead.
                if (qimenFromChart != null && !qimenFromChart.isNull()) {
                    data = qimenFromChart;
                } else {
                    String json = api.calculateQiMen(year, month, day, hour, minute, gender, longitude, latitude, pillars);
                    data = JsonUtils.parseTree(json);
                }
                // applyChartData must run before renderChart, because renderChart reads the fields
                // it sets; if they were never set, renderChart clears contentBox and shows the
                // no-data label itself.
                Platform.runLater(() -> {
                    applyChartData(data);
                    renderChart();
                });
            } catch (SessionExpiredException e) {
                // API errors leave the panel unchanged.
            } catch (Exception e) {
                // Any other failure, including a parse error, replaces the loading label with the
                // exception message.
                Platform.runLater(() -> {
                    contentBox.getChildren().clear();
                    Label err = new Label("\u5947\u95e8\u9041\u7532\u52a0\u8f7d\u5931\u8d25: " + e.getMessage());
                    err.getStyleClass().addAll("wx-gz-14", "text-danger");
                    contentBox.getChildren().add(err);
                });
            }
        });
    }

    /**
     * When palaces is absent, the fields keep their previous values and the no-data label is
     * shown. A palaces value that is not an array leaves palaceList empty, which renderChart also
     * treats as no data.
     */
    private void applyChartData(JsonNode data) {
        if (data == null || !data.has("palaces")) {
            contentBox.getChildren().clear();
            contentBox.getChildren().add(new Label("\u6682\u65e0\u5947\u95e8\u9041\u7532\u6570\u636e"));
            return;
        }
        qimenData = data;

        JsonNode palacesNode = data.get("palaces");
        palaceList = new ArrayList<>();
        if (palacesNode != null && palacesNode.isArray()) {
            for (JsonNode p : palacesNode) {
                palaceList.add(p);
            }
        }
    }

    /**
     * Rebuilds the whole chart from qimenData and palaceList; a second call replaces the old nodes
     * rather than adding to them.
     */
    private void renderChart() {
        contentBox.getChildren().clear();

        if (qimenData == null || palaceList == null || palaceList.isEmpty()) {
            contentBox.getChildren().add(new Label("\u6682\u65e0\u5947\u95e8\u9041\u7532\u6570\u636e"));
            return;
        }

        // Fixed cell size keeps the positions of the yin stems and the horse marker consistent
        cellSize = DEFAULT_CELL_SIZE;

        // The three blocks are built in display order, and buildBoard reads the cellSize reset
        // just above.
        Node infoGrid = buildInfoGrid();
        Node boardPane = buildBoard();
        Node legend = buildLegend();

        // Board centered within its own block
        HBox boardBlock = new HBox(boardPane);
        boardBlock.setAlignment(Pos.CENTER);
        // 10 px between the blocks; the info grid and legend are capped at BOARD_WIDTH and the
        // board block is centred, so the three line up.
        VBox qimenBlock = new VBox(10, infoGrid, boardBlock, legend);
        qimenBlock.setAlignment(Pos.TOP_CENTER);
        contentBox.getChildren().add(qimenBlock);
    }

    // ==================== Info grid (7 sections of 4 equal columns) ====================

    private Node buildInfoGrid() {
        // Missing fields fall back to defaults (yang, ju number 0, empty text), so every cell of
        // the grid is always filled.
        boolean isYangDun = JsonUtils.getBoolean(qimenData, "isYangDun", true);
        int juShu = JsonUtils.getInt(qimenData, "juShu", 0);
        String xunShou = JsonUtils.getText(qimenData, "xunShou", "");
        String zhiFuXing = JsonUtils.getText(qimenData, "zhiFuXing", "");
        String zhiShiMen = JsonUtils.getText(qimenData, "zhiShiMen", "");
        String kongWang = JsonUtils.getText(qimenData, "kongWang", "");
        String maXing = JsonUtils.getText(qimenData, "maXing", "");
        String jieQi = JsonUtils.getText(qimenData, "jieQi", "");
        String yueJiang = JsonUtils.getText(qimenData, "yueJiang", "");
        String zhuGanZhi = JsonUtils.getText(qimenData, "eightCharString", "");

        // Made of the yang or yin label, the ju number and a fixed suffix; with the defaults, the
        // yang label is followed by 0.
        String juInfo = (isYangDun ? "\u9633\u9041" : "\u9634\u9041") + juShu + "\u5c40";
        JsonNode dtNode = qimenData.get("dateTime");
        String dateTimeStr = "";
        if (dtNode != null && !dtNode.isNull()) {
            String dtStr = dtNode.asText();
            // Text shorter than 16 characters, the length of yyyy-MM-ddTHH:mm, leaves the date
            // cell empty. A parsed value is reformatted as year, month and day with zero-padded
            // HH:mm, and text the parser rejects is shown raw.
            if (dtStr != null && dtStr.length() >= 16) {
                try {
                    LocalDateTime dt = LocalDateTime.parse(dtStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                    dateTimeStr = dt.getYear() + "\u5e74" + dt.getMonthValue() + "\u6708" + dt.getDayOfMonth()
                            + "\u65e5 " + String.format("%02d:%02d", dt.getHour(), dt.getMinute());
                } catch (Exception e) {
                    dateTimeStr = dtStr;
                }
            }
        }

        String displayGz = zhuGanZhi;
        // Joined caller pillars take precedence over the JSON's eightCharString.
        if (pillars != null && pillars.size() >= 4) {
            displayGz = String.join(" ", pillars);
        }

        // Order must match sectionTitles below: element i of each array goes into the same
        // four-column section.
        String[] optionalTexts = {xunShou, zhiFuXing, zhiShiMen, kongWang, maXing, jieQi, yueJiang};
        int colCount = 7;
        // 28 columns of 100/28, about 3.57% each. The first two rows split them 3 + 11 + 3 + 11,
        // and the last two rows into seven sections of 4.
        int totalCols = colCount * 4;

        GridPane infoGrid = new GridPane();
        infoGrid.setPrefWidth(BOARD_WIDTH);
        infoGrid.setMaxWidth(BOARD_WIDTH);
        infoGrid.setHgap(1);
        infoGrid.setVgap(1);
        infoGrid.setPadding(new Insets(1));
        // The grid background shows through the 1 px gaps and padding around each cell label,
        // which paints its own background, so the gaps draw the table lines.
        infoGrid.setStyle("-fx-background-color: -color-border-default;");

        for (int i = 0; i < totalCols; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(100.0 / totalCols);
            col.setHgrow(Priority.ALWAYS);
            col.setFillWidth(true);
            infoGrid.getColumnConstraints().add(col);
        }

        // One height per row: two label-value rows, the section title row at 26 px and the section
        // value row.
        int[] rowHeights = {34, 34, 26, 34};
        for (int h : rowHeights) {
            RowConstraints row = new RowConstraints();
            row.setMinHeight(h);
            row.setPrefHeight(h);
            row.setFillHeight(true);
            infoGrid.getRowConstraints().add(row);
        }

        int row = 0;
        // Columns 0 to 2 hold the header, 3 to 13 its value, 14 to 16 the second header and 17 to
        // 27 its value.
        addInfoCell(infoGrid, row, 0, 3, "\u5c40\u8c61", true, false, false);
        addInfoCell(infoGrid, row, 3, 11, juInfo, false, true, false);
        addInfoCell(infoGrid, row, 14, 3, "\u6027\u522b", true, false, false);
        // A null gender shows as an empty cell.
        addInfoCell(infoGrid, row, 17, 11, (gender != null ? gender : ""),
                false, false, false);
        row++;
        addInfoCell(infoGrid, row, 0, 3, "\u51fa\u751f", true, false, false);
        addInfoCell(infoGrid, row, 3, 11, dateTimeStr, false, false, false);
        addInfoCell(infoGrid, row, 14, 3, "\u56db\u67f1", true, false, false);
        addInfoCell(infoGrid, row, 17, 11, displayGz, false,
                false, false);
        row++;

        String[] sectionTitles = {"\u65ec\u9996", "\u503c\u7b26", "\u503c\u4f7f", "\u7a7a\u4ea1", "\u9a6c\u661f",
                "\u8282\u6c14", "\u6708\u5c06"};
        // Section i starts at column i*4; for example, the last section spans columns 24 to 27.
        for (int i = 0; i < colCount; i++) {
            addInfoCell(infoGrid, row, i * 4, 4, sectionTitles[i], true, false, true);
        }
        row++;

        for (int i = 0; i < colCount; i++) {
            addInfoCell(infoGrid, row, i * 4, 4, optionalTexts[i], false, false, true);
        }

        return infoGrid;
    }

    private void addInfoCell(GridPane grid, int row, int col, int colSpan, String text,
                              boolean isHeader, boolean isGanZhi, boolean center) {
        Label cell = createCellLabel(text, isHeader, isGanZhi, center);
        GridPane.setColumnSpan(cell, colSpan);
        grid.add(cell, col, row);
    }

    /**
     * Null text becomes an empty label. The unbounded max size lets the label stretch over its
     * whole span so its background fills the cell; headers use 12 px and values 13 px, bold only
     * for the ju cell.
     */
    private Label createCellLabel(String text, boolean isHeader, boolean isGanZhi, boolean center) {
        Label l = new Label(text != null ? text : "");
        l.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        l.setAlignment(center ? Pos.CENTER : Pos.CENTER_LEFT);
        l.setPadding(new Insets(2, 8, 2, 8));
        l.setWrapText(true);
        l.setFont(Font.font("System",
                isGanZhi ? FontWeight.BOLD : FontWeight.NORMAL,
                isHeader ? 12 : 13));
        l.getStyleClass().add(isHeader ? "text-light" : "text-primary");
        l.setStyle("-fx-background-color: -color-bg-default;");
        return l;
    }

    // ==================== Nine-palace board ====================

    private Node buildBoard() {
        // Places a fixed-size 3x3 GridPane at (100, 56) inside an absolutely laid out Pane, then
        // adds the outer yin stems and horse marker to the same Pane so their pixel offsets share
        // its coordinates.
        int cs = cellSize;
        int boardX = BOARD_X;
        int boardY = BOARD_Y;
        Pane boardPane = new Pane();
        boardPane.setPrefSize(BOARD_WIDTH, BOARD_HEIGHT);
        boardPane.setMinSize(BOARD_WIDTH, BOARD_HEIGHT);
        boardPane.getStyleClass().add("qm-board");

        GridPane grid = new GridPane();
        grid.setLayoutX(boardX);
        grid.setLayoutY(boardY);
        grid.setHgap(0);
        grid.setVgap(0);
        // 420 px with the default cell size; min, pref and max are pinned so the grid never
        // stretches.
        int gridSize = cs * 3;
        grid.setPrefSize(gridSize, gridSize);
        grid.setMinSize(gridSize, gridSize);
        grid.setMaxSize(gridSize, gridSize);
        grid.setStyle("-fx-border-color: -color-border-default; -fx-border-width: 1;");

        // Three columns and three rows of exactly cs pixels each.
        for (int c = 0; c < 3; c++) {
            ColumnConstraints cc = new ColumnConstraints(cs);
            grid.getColumnConstraints().add(cc);
            RowConstraints rc = new RowConstraints(cs);
            grid.getRowConstraints().add(rc);
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // PALACE_GRID is row-major, so palace 4 sits top-left and 6 bottom-right; a palace
                // missing from the data still gets a cell showing its number.
                int palaceNo = PALACE_GRID[row][col];
                Node cell = buildPalaceCell(findPalace(palaceNo), palaceNo, cs, row, col);
                grid.add(cell, col, row);
            }
        }

        // The grid is added first, so the outer labels lie above it in z-order.
        boardPane.getChildren().add(grid);
        addEarthlyStems(boardPane, cs, boardX, boardY);
        addHorseMarker(boardPane, cs, boardX, boardY);
        return boardPane;
    }

    /**
     * Returns a cellSize square: a plain number label when the palace is absent from the data, a
     * fixed title for the centre palace 5, and otherwise three rows holding deity and void mark,
     * heaven stems and star, then earth stems and door.
     */
    private Node buildPalaceCell(JsonNode palace, int palaceNo, int cellSize, int row, int col) {
        StackPane cell = new StackPane();
        // Enforce exact cell size so border lines stay aligned
        cell.setPrefSize(cellSize, cellSize);
        cell.setMinSize(cellSize, cellSize);
        cell.setMaxSize(cellSize, cellSize);
        cell.getStyleClass().add("qimen-cell");
        // CSS order is top, right, bottom, left. Only the right edge of columns 0 to 1 and the
        // bottom edge of rows 0 to 1 get a line (the centre cell gets "0 1 1 0"), and the grid's
        // own border closes the outside.
        String borderStyle = "-fx-border-color: -color-border-default; -fx-border-width: 0 " +
                (col < 2 ? "1" : "0") + " " + (row < 2 ? "1" : "0") + " 0;";
        cell.setStyle(borderStyle);

        if (palace == null) {
            Label empty = new Label(String.valueOf(palaceNo));
            empty.setFont(Font.font("System", 12));
            cell.getChildren().add(empty);
            return cell;
        }

        if (palaceNo == 5) {
            Label center = new Label("\u547d\u7406\u5947\u95e8");
            center.setFont(Font.font("System", FontWeight.BOLD, 18));
            center.getStyleClass().add("text-secondary");
            cell.getChildren().add(center);
            return cell;
        }

        // === Inner layout: 3 rows, each with a left and a right part ===
        String shenPan = JsonUtils.getText(palace, "shenPanShen", "");
        // The void marker is drawn only when isEmpty is present and reads as true.
        boolean isEmpty = palace.has("isEmpty") && palace.get("isEmpty").asBoolean();
        List<String> heavenGans = readStringList(palace, "tianPanGans");
        String jiuXing = JsonUtils.getText(palace, "jiuXing", "");
        List<String> earthGans = readStringList(palace, "diPanGans");
        String renMen = JsonUtils.getText(palace, "renPanMen", "");
        List<String> innerGans = readStringList(palace, "yinGans");
        String earthlyBranches = JsonUtils.getText(palace, "earthlyBranches", "");

        // Worked out before the rows are built; it picks the style class of the door label in row
        // 3.
        boolean isDoorFavored = isDoorElementFavored(renMen, palaceNo);

        // Create vertical container for 3 rows
        VBox innerLayout = new VBox(0);
        // 132 px square for the default 140 px cell, leaving 4 px on each side.
        innerLayout.setPrefSize(cellSize - 8, cellSize - 8);
        innerLayout.setPadding(new Insets(2, 4, 2, 4));

        // About 42.67 px per row for a 140 px cell: the cell minus 12 px, shared by three rows.
        double rowHeight = (cellSize - 12) / 3.0;

        // Row 1: deity (left) + void marker (right)
        HBox row1 = new HBox();
        row1.setPrefHeight(rowHeight);
        row1.setMinHeight(rowHeight);
        row1.setAlignment(Pos.CENTER_LEFT);
        Label shenPanLabel = new Label(shenPan);
        shenPanLabel.setFont(Font.font("System", 12));
        shenPanLabel.getStyleClass().add("text-primary");
        KnowledgeLinks.linkQmBashen(shenPanLabel, shenPan);
        Region spacer1 = new Region();
        // The growing spacer pushes the void circle to the right edge.
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        row1.getChildren().addAll(shenPanLabel, spacer1);
        if (isEmpty) {
            // The fill is replaced by TRANSPARENT below, so only a ring in the same colour as
            // OBSTRUCT_COLOR is drawn.
            Circle emptyCircle = new Circle(6, Color.rgb(211, 47, 47));
            emptyCircle.setStroke(Color.rgb(211, 47, 47));
            emptyCircle.setStrokeWidth(1.5);
            emptyCircle.setFill(Color.TRANSPARENT);
            row1.getChildren().add(emptyCircle);
        }

        // Row 2: heaven-plate stems + star
        HBox row2 = new HBox();
        row2.setPrefHeight(rowHeight);
        row2.setMinHeight(rowHeight);
        row2.setAlignment(Pos.CENTER_LEFT);
        HBox heavenGanBox = new HBox(4);
        for (String gan : heavenGans) {
            // Each stem string becomes its own box, styled as a whole by stemStyleClass using this
            // palace's earthly branches.
            heavenGanBox.getChildren().add(buildStemLabels(gan, earthlyBranches, palaceNo));
        }
        row2.getChildren().add(heavenGanBox);
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        Label jiuXingLabel = new Label(jiuXing);
        jiuXingLabel.setFont(Font.font("System", 12));
        jiuXingLabel.getStyleClass().add("text-secondary");
        KnowledgeLinks.linkQmJiuxing(jiuXingLabel, jiuXing);
        row2.getChildren().addAll(spacer2, jiuXingLabel);

        // Row 3: earth-plate stems + door
        HBox row3 = new HBox();
        row3.setPrefHeight(rowHeight);
        row3.setMinHeight(rowHeight);
        row3.setAlignment(Pos.CENTER_LEFT);
        HBox earthGanBox = new HBox(4);
        for (String gan : earthGans) {
            // Earth stems go through the same tomb and strike rules as the heaven stems.
            earthGanBox.getChildren().add(buildStemLabels(gan, earthlyBranches, palaceNo));
        }
        row3.getChildren().add(earthGanBox);
        Region spacer3 = new Region();
        HBox.setHgrow(spacer3, Priority.ALWAYS);
        Label renMenLabel = new Label(renMen);
        renMenLabel.setFont(Font.font("System", 12));
        // text-danger when the door's element controls the palace's element, otherwise
        // text-secondary.
        renMenLabel.getStyleClass().add(isDoorFavored ? "text-danger" : "text-secondary");
        KnowledgeLinks.linkQmBamen(renMenLabel, renMen);
        row3.getChildren().addAll(spacer3, renMenLabel);

        innerLayout.getChildren().addAll(row1, row2, row3);
        cell.getChildren().add(innerLayout);

        return cell;
    }

    /**
     * Splits a stem string into one bold label per character, all sharing the style chosen for the
     * whole string; a null or empty string yields an empty box.
     */
    private HBox buildStemLabels(String ganStr, String earthlyBranches, int palaceNo) {
        HBox box = new HBox(2);
        box.setAlignment(Pos.CENTER_LEFT);
        if (ganStr == null || ganStr.isEmpty()) return box;
        String style = stemStyleClass(ganStr, earthlyBranches, palaceNo);
        for (int i = 0; i < ganStr.length(); i++) {
            Label l = new Label(String.valueOf(ganStr.charAt(i)));
            l.setFont(Font.font("System", FontWeight.BOLD, 12));
            l.getStyleClass().add(style);
            KnowledgeLinks.linkTiangan(l, String.valueOf(ganStr.charAt(i)));
            box.getChildren().add(l);
        }
        return box;
    }

    /**
     * Returns one of four style classes (tomb and strike, tomb only, strike only, or default),
     * with a -dark suffix on the first three under a dark theme. The tomb check uses the palace's
     * branches from the JSON, while the strike check uses the static PALACE_BRANCHES of the palace
     * number.
     */
    private String stemStyleClass(String gan, String earthlyBranches, int palaceNo) {
        if (gan == null || gan.isEmpty()) return "qm-gan-default";
        boolean isTomb = false;
        boolean isStrike = false;

        String mapped = STEM_TO_BRANCH.get(gan);
        // A substring test, so the mapped branch counts wherever it occurs in the text.
        if (mapped != null && earthlyBranches != null && earthlyBranches.contains(mapped)) {
            isTomb = true;
        }

        String ganDi = STEM_SECONDARY_BRANCH.get(gan);
        String palaceStr = PALACE_BRANCHES.get(palaceNo);
        // With no secondary branch, or for palace 5, which has no PALACE_BRANCHES entry, isStrike
        // stays false.
        if (ganDi != null && palaceStr != null) {
            for (int i = 0; i < palaceStr.length(); i++) {
                // Stops at the first palace branch that forms a harm pair with the stem's branch.
                if (isBranchHarm(ganDi, String.valueOf(palaceStr.charAt(i)))) {
                    isStrike = true;
                    break;
                }
            }
            // Self-punishment is checked even when no pair matched; it can only set isStrike,
            // never clear it.
            if (isSelfPunishing(ganDi, palaceStr)) isStrike = true;
        }

        // Read from Preferences on every call, so the theme in force at render time decides the
        // suffix.
        boolean dark = isDarkTheme();
        if (isTomb && isStrike) return "qm-gan-muxing" + (dark ? "-dark" : "");
        if (isTomb) return "qm-gan-mu" + (dark ? "-dark" : "");
        if (isStrike) return "qm-gan-xing" + (dark ? "-dark" : "");
        return "qm-gan-default";
    }

    /**
     * True only for the listed ordered pairs: one pair matched both ways, plus two three-branch
     * cycles matched in one direction each. Swapping the arguments of a cycle pair gives false, as
     * does any null.
     */
    private boolean isBranchHarm(String branch1, String branch2) {
        if (branch1 == null || branch2 == null) return false;
        if (("\u5b50".equals(branch1) && "\u536f".equals(branch2)) ||
                ("\u536f".equals(branch1) && "\u5b50".equals(branch2))) return true;
        if (("\u5bc5".equals(branch1) && "\u5df3".equals(branch2)) ||
                ("\u5df3".equals(branch1) && "\u7533".equals(branch2)) ||
                ("\u7533".equals(branch1) && "\u5bc5".equals(branch2))) return true;
        if (("\u4e11".equals(branch1) && "\u620c".equals(branch2)) ||
                ("\u620c".equals(branch1) && "\u672a".equals(branch2)) ||
                ("\u672a".equals(branch1) && "\u4e11".equals(branch2))) return true;
        return false;
    }

    /**
     * True when the branch is one of the four fixed branches in selfHarm and the palace's branch
     * text also contains it.
     */
    private boolean isSelfPunishing(String branch, String palaceBranches) {
        if (branch == null || palaceBranches == null) return false;
        String[] selfHarm = {"\u5348", "\u4ea5", "\u8fb0", "\u9149"};
        for (String s : selfHarm) {
            if (s.equals(branch) && palaceBranches.contains(s)) return true;
        }
        return false;
    }

    /**
     * Looks up the door's element and the palace element at index 1 of TRIGRAM_ELEMENTS, and
     * returns true only when ELEMENT_CONTROLS maps the former to the latter. An unknown door or
     * palace gives false.
     */
    private boolean isDoorElementFavored(String renPanMen, int palaceNo) {
        if (renPanMen == null || renPanMen.isEmpty()) return false;
        String doorEle = DOOR_ELEMENTS.get(renPanMen);
        if (doorEle == null) return false;
        String[] palaceData = TRIGRAM_ELEMENTS.get(palaceNo);
        if (palaceData == null) return false;
        String palaceEle = palaceData[1];
        String controlled = ELEMENT_CONTROLS.get(doorEle);
        return controlled != null && controlled.equals(palaceEle);
    }

    // ==================== Yin stems around the board ====================

    private void addEarthlyStems(Pane boardPane, int cellSize, int boardX, int boardY) {
        // Draws each non-centre palace's yinGans outside the grid next to its cell: the left
        // column to the left, the right column to the right, the top middle above and the bottom
        // middle below.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int palaceNo = PALACE_GRID[row][col];
                // The centre palace has no outer edge, so it is skipped; the final else covers the
                // same position.
                if (palaceNo == 5) continue;
                JsonNode palace = findPalace(palaceNo);
                if (palace == null) continue;
                List<String> yinGans = readStringList(palace, "yinGans");
                // A palace with no yinGans gets no outer label.
                if (yinGans.isEmpty()) continue;
                String gansStr = String.join("", yinGans);
                double posX = 0, posY = 0;
                // Side columns stack two or more characters vertically
                boolean vertical = (col == 0 || col == 2) && gansStr.length() >= 2;

                if (col == 0) {
                    posX = boardX - 14;
                    // Centres the text on the cell by shifting it up 12 px per character when
                    // vertical, or 7 px otherwise; two characters beside row 1 start at 56 + 140 +
                    // 70 - 24 = 242.
                    posY = boardY + row * cellSize + cellSize / 2.0 - (vertical ? gansStr.length() * 12 : 7);
                } else if (col == 2) {
                    // 523 px with the default size, 3 px to the right of the grid's right edge at
                    // 520.
                    posX = boardX + 3 * cellSize + 3;
                    posY = boardY + row * cellSize + cellSize / 2.0 - (vertical ? gansStr.length() * 12 : 7);
                } else if (row == 0) {
                    // Middle column centre minus 8 gives 100 + 140 + 70 - 8 = 302; the label sits
                    // 18 px above the grid, at y 38.
                    posX = boardX + col * cellSize + cellSize / 2.0 - 8;
                    posY = boardY - 18;
                } else if (row == 2) {
                    posX = boardX + col * cellSize + cellSize / 2.0 - 8;
                    // 6 px below the grid's bottom edge: 56 + 420 + 6 = 482.
                    posY = boardY + 3 * cellSize + 6;
                } else {
                    continue;
                }

                // Both branches build the same labels; only the container direction differs.
                if (vertical) {
                    VBox box = new VBox(0);
                    for (int i = 0; i < gansStr.length(); i++) {
                        Label l = new Label(String.valueOf(gansStr.charAt(i)));
                        l.setFont(Font.font("System", 12));
                        l.getStyleClass().add("text-secondary");
                        KnowledgeLinks.linkTiangan(l, String.valueOf(gansStr.charAt(i)));
                        box.getChildren().add(l);
                    }
                    box.setLayoutX(posX);
                    box.setLayoutY(posY);
                    boardPane.getChildren().add(box);
                } else {
                    HBox box = new HBox(0);
                    for (int i = 0; i < gansStr.length(); i++) {
                        Label l = new Label(String.valueOf(gansStr.charAt(i)));
                        l.setFont(Font.font("System", 12));
                        l.getStyleClass().add("text-secondary");
                        KnowledgeLinks.linkTiangan(l, String.valueOf(gansStr.charAt(i)));
                        box.getChildren().add(l);
                    }
                    box.setLayoutX(posX);
                    box.setLayoutY(posY);
                    boardPane.getChildren().add(box);
                }
            }
        }
    }

    // ==================== Horse star marker ====================

    private void addHorseMarker(Pane boardPane, int cellSize, int boardX, int boardY) {
        // Draws one bold marker label beside one of the four corner palaces, chosen from the
        // maXing text; an empty value, or any value other than the four cases, draws nothing.
        String maXing = JsonUtils.getText(qimenData, "maXing", "");
        if (maXing.isEmpty()) return;

        double posX, posY;
        int targetPalace;

        // Each recognised value picks a corner palace (per PALACE_GRID, 2 top-right, 4 top-left, 8
        // bottom-left, 6 bottom-right) and a spot just outside that corner; the top-right spot is
        // x 522, y 46.
        switch (maXing) {
            case "\u7533":
                targetPalace = 2;
                posX = boardX + 3 * cellSize + 2;
                posY = boardY - 10;
                break;
            case "\u5df3":
                targetPalace = 4;
                posX = boardX - 15;
                posY = boardY - 10;
                break;
            case "\u5bc5":
                targetPalace = 8;
                posX = boardX - 15;
                posY = boardY + 3 * cellSize + 2;
                break;
            case "\u4ea5":
                targetPalace = 6;
                posX = boardX + 3 * cellSize + 2;
                posY = boardY + 3 * cellSize + 2;
                break;
            default:
                return;
        }

        int[] pos = findGridPosition(targetPalace);
        JsonNode palace = findPalace(targetPalace);
        // If the corner palace exists but its earthlyBranches text does not contain maXing, no
        // marker is drawn; a palace missing from the data still gets the marker.
        if (palace != null) {
            String ebString = JsonUtils.getText(palace, "earthlyBranches", "");
            if (ebString == null || !ebString.contains(maXing)) return;
        }

        Label ma = new Label("\u9a6c");
        ma.setFont(Font.font("System", FontWeight.BOLD, 12));
        ma.getStyleClass().add("text-danger");
        ma.setLayoutX(posX);
        ma.setLayoutY(posY);
        boardPane.getChildren().add(ma);
    }

    /**
     * Returns {row, col} of the palace in PALACE_GRID, or {0, 0} when the number is not in it.
     */
    private int[] findGridPosition(int palaceNo) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if (PALACE_GRID[r][c] == palaceNo) return new int[]{r, c};
        return new int[]{0, 0};
    }

    // ==================== Legend ====================

    private Node buildLegend() {
        // Four labelled swatches at the board's width; the swatch colours come from the static
        // colour constants, converted by toHex.
        HBox legend = new HBox(16);
        legend.setAlignment(Pos.CENTER);
        legend.setPadding(new Insets(8, 12, 8, 12));
        legend.getStyleClass().add("qm-legend");
        legend.setPrefWidth(BOARD_WIDTH);
        legend.setMaxWidth(BOARD_WIDTH);

        legend.getChildren().add(buildLegendItem(TOMB_COLOR, "\u5165\u5893"));
        legend.getChildren().add(buildLegendItem(STRIKE_COLOR, "\u51fb\u5211"));
        legend.getChildren().add(buildLegendItem(OBSTRUCT_COLOR, "\u95e8\u8feb"));
        legend.getChildren().add(buildLegendItem(PUNISH_TOMB_COLOR, "\u5211+\u5893"));

        return legend;
    }

    /**
     * A 12 px swatch whose colour is set inline, which takes priority over any background the
     * qm-legend-swatch class sets in a stylesheet.
     */
    private Node buildLegendItem(Color color, String text) {
        HBox item = new HBox(5);
        item.setAlignment(Pos.CENTER_LEFT);
        Region swatch = new Region();
        swatch.setPrefSize(12, 12);
        swatch.setMinSize(12, 12);
        swatch.getStyleClass().add("qm-legend-swatch");
        swatch.setStyle("-fx-background-color: " + toHex(color) + ";");
        Label label = new Label(text);
        label.setFont(Font.font("System", 11));
        label.getStyleClass().add("text-secondary");
        item.getChildren().addAll(swatch, label);
        return item;
    }

    // ==================== Helpers ====================

    private boolean isDarkTheme() {
        // Case-sensitive substring test on the stored style name; a null name counts as light.
        String theme = Preferences.getInstance().getStyle();
        return theme != null && (theme.contains("Dark") || theme.contains("Dracula"));
    }

    /**
     * Linear scan returning the first node whose palaceNumber equals the number; nodes without
     * that field read as -1 and never match. Returns null when nothing matches, and needs
     * palaceList to be non-null.
     */
    private JsonNode findPalace(int palaceNo) {
        for (JsonNode p : palaceList) {
            if (JsonUtils.getInt(p, "palaceNumber", -1) == palaceNo) return p;
        }
        return null;
    }

    /**
     * Returns a new list that is empty when the node is null, lacks the field, or the field is not
     * an array. Each element is read through asText, so numbers become their text.
     */
    private List<String> readStringList(JsonNode node, String fieldName) {
        List<String> list = new ArrayList<>();
        if (node == null || !node.has(fieldName)) return list;
        JsonNode arr = node.get(fieldName);
        if (arr != null && arr.isArray()) {
            for (JsonNode item : arr) list.add(item.asText());
        }
        return list;
    }

    /**
     * Scales each channel from 0–1 to 0–255 and truncates, giving uppercase #RRGGBB; a channel of
     * 1.0 gives FF, 0.0 gives 00, and null yields black.
     */
    private String toHex(Color c) {
        if (c == null) return "#000000";
        return String.format("#%02X%02X%02X",
                (int) (c.getRed() * 255),
                (int) (c.getGreen() * 255),
                (int) (c.getBlue() * 255));
    }
}
