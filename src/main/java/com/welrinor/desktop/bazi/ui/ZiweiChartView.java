/*
 * Builds a JavaFX view of a Zi Wei Dou Shu chart inside a width-capped column: a header, a 4x4
 * board of twelve palace cards around a central info block, and a luck table below. The
 * constructor starts an API request on a background task. Its result comes back through
 * Platform.runLater, where applyChartData stores the natal palaces and derived fields and
 * renderLayout builds the widgets. Choosing a decade, year or month in the luck table asks the
 * gateway for that layer's palaces; showPalaces copies them into palaceCopies before refreshChart
 * redraws. Every request, and every step back to a coarser view, bumps requestVersion, and
 * callbacks whose captured version no longer matches are dropped. The board is built once and then
 * patched in place for selection and highlight changes until resetCaches forces a full rebuild.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

/**
 * Apart from the constructor, fields and nodes change only inside UI event handlers or
 * Platform.runLater callbacks. The background lambdas read fields such as dateTime and majorStem
 * but write none of them.
 */
public class ZiweiChartView extends VBox {

    // ==================== 数据字段 ====================
    private final DesktopApiGateway api;
    /**
     * Supplies the display name and, when timeNode lacks them, fallback lunarTimeString and
     * trueSolarTime values from its tree.
     */
    private final ChartRequest birthInfo;

    // 出生基本信息
    private final int year, month, day, hour, minute, birthLunarYear;
    private final String gender;
    private final double longitude, latitude;
    private final String displayName;

    /**
     * The hour passed to the constructor; resetHour rebuilds dateTime from it after any number of
     * shiftHours calls.
     */
    private int originalHour;
    /**
     * Hour of the possibly shifted dateTime; buildHourControls shows it as a two-hour period name.
     */
    private int currentHour;
    /**
     * Set by shiftHours and cleared by resetHour; it decides whether the reset button is enabled.
     */
    private boolean hourAdjusted = false;
    /**
     * The birth moment sent with every decade, year and month request, so those layers follow any
     * hour shift made earlier.
     */
    private LocalDateTime dateTime;
    private String solarTimeText = "";
    private String lunarTimeText = "";
    private String trueSolarTimeText = "";
    private final List<String> correctedPillars;

    /**
     * Caller-supplied time strings; updateTimeTexts reads this node before it falls back to
     * birthInfo's tree.
     */
    private JsonNode timeNode;
    private JsonNode chartData;
    /**
     * Natal palaces from the last chart response, in response order. resetToNatal copies them back
     * into palaceCopies whenever the view returns to natal.
     */
    private List<JsonNode> palaces = new ArrayList<>();

    private String lifeLord = "", bodyLord = "";
    private String fiveElementsClass = "";
    private String lifePalaceBranch = "", bodyPalaceBranch = "";
    private String nonSolarTermPillars = "", solarTermPillars = "";
    private int currentAge = 0;
    private int majorCycleIndex = -1, yearCycleIndex = -1;
    private VBox cardsBox;
    private StackPane centerPane;
    private Pane overlayPane;
    private Label titleLabel;

    private VBox cycleBarView;
    /**
     * Decades sorted by starting age. majorPage is the page of nine that the luck table shows, and
     * the three selected indices point into majorCycles, yearSpans and monthCycles, with -1 for
     * none.
     */
    private List<LuckModels.RecordEntry> majorCycles = new ArrayList<>();
    private int majorPage = 0;
    private int selectedMajorIndex = -1, selectedYearIndex = -1, selectedMonthIndex = -1;
    private List<LuckModels.TimeSpan> yearSpans = new ArrayList<>();
    private List<LuckModels.NameRecord> monthCycles = new ArrayList<>();
    /**
     * Which layer is shown: ORIGINAL, MAJOR_CYCLE, YEAR_CYCLE or MONTH_CYCLE. Card content, title
     * text and which cycle labels appear all depend on it.
     */
    private LuckModels.CycleType viewLevel = LuckModels.CycleType.ORIGINAL;

    private boolean darkTheme;
    /**
     * Incremented by each request and by each step back to a coarser view. Callbacks compare it
     * with the value they captured, so only the latest request can change the screen.
     */
    private long requestVersion = 0;

    private int selectedMajorBranchIndex = -1;
    private String selectedMajorRange = "";
    /**
     * Stem, branch and start age of the last decade sent to calculateMajorCycle. loadYearPalaces
     * and loadMonthPalaces pass them along, so a year or month request reflects the decade loaded
     * most recently.
     */
    private String majorStem = "", majorBranch = "";
    private int majorStartAge = 0;
    /**
     * Branch index (0 is 寅, per branchNames) of the palace whose trine lines are drawn and whose
     * card gets zw-card-selected; -1 means none.
     */
    private int selectedPalaceIndex = -1;
    private HBox chartHolder;
    /**
     * Deep copies of the palaces now displayed, whether natal or a cycle layer. The board,
     * palaceByBranch and buildHighlights all read this list rather than palaces.
     */
    private List<JsonNode> palaceCopies = new ArrayList<>();
    /**
     * The last loaded year and decade palace arrays. Toggling a year or month selection off
     * restores the board from them without a new request.
     */
    private JsonNode yearPalaces = null;
    private JsonNode majorPalaces = null;
    /**
     * Maps each star name to its transformation kind for the stem of the clicked palace.
     * buildHighlights fills it, and assigning a fresh empty map clears all highlights.
     */
    private Map<String, LuckModels.StarKind> highlightMap = new LinkedHashMap<>();

    private GridPane gridPane;
    /**
     * These maps are keyed by branch index and filled by buildPalaceCard. refreshStars uses them
     * to swap one card's star list without rebuilding the board, and resetCaches empties them.
     */
    private final Map<Integer, StackPane> cardsByIndex = new HashMap<>();
    private final Map<Integer, FlowPane> starsPaneByIndex = new HashMap<>();
    private final Map<Integer, JsonNode> palaceNodeByIndex = new HashMap<>();
    /**
     * Copy of highlightMap taken at the last updateHighlights call, so the next call can find the
     * stars that lost a highlight.
     */
    private Map<String, LuckModels.StarKind> lastHighlightMap = new LinkedHashMap<>();

    /**
     * True once buildBoard has made the full board for the current palaceCopies; while it is true,
     * buildBoard only patches highlights and markers.
     */
    private boolean built = false;
    /**
     * Index order starts at 寅, so branch 0 is 寅 and 10 is 子. palaceLayout, the modulo-12
     * arithmetic in drawMarkers and the card maps all use this numbering.
     */
    private static final String[] branchNames = {"寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥", "子", "丑"};
    /**
     * Read row by row, each grid cell holds a branch index, or -1 for the four centre cells. Cell
     * 12 (row 3, column 0) holds 0, so 寅 sits bottom-left, and cell 3 holds 6, so 申 sits
     * top-right. Going up the left side, across the top and down the right, the branches run
     * clockwise from 寅 to 丑.
     */
    private static final int[] palaceLayout = {3, 4, 5, 6, 2, -1, -1, 7, 1, -1, -1, 8, 0, 11, 10, 9};
    /**
     * Inverse of palaceLayout, filled by the static block below: the grid cell of each branch. All
     * twelve branches appear in palaceLayout, so every entry is set; 寅 maps to 12 and 申 to 3.
     */
    private static final int[] palaceIndexByBranch = new int[12];
    static { for (int i = 0; i < palaceLayout.length; i++) if (palaceLayout[i] >= 0) palaceIndexByBranch[palaceLayout[i]] = i; }

    /**
     * Board geometry in pixels. Each card is 160 by 175 with 3 px between cells, so the 4x4 grid
     * is 649 by 709. starSize is the width of each star-character box.
     */
    private static final int cardWidth = 160, cardHeight = 175, gap = 3, starSize = 11;
    /**
     * -1 marks the metrics as not yet measured; initTextMetrics sets both values on first use.
     */
    private static int textLineHeight = -1;
    private static double textBaselineShift = 0;

    /**
     * Computed once and shared by every instance; it runs again only while textLineHeight is still
     * not positive. It compares the glyph's inked area with its layout box. shift is half of the
     * blank space above the ink minus the blank space below it. The result moves glyphs up by
     * floor(shift) + 0.5 so the ink sits centred in the square boxes. For example, 3 px above and
     * 1 px below gives shift 1 and a translateY of -1.5.
     */
    private static void initTextMetrics() {
        if (textLineHeight > 0) return;
        Text probe = new Text("国");
        probe.setFont(bodyBoldFont);
        double layoutH = probe.getLayoutBounds().getHeight();
        double baseline = probe.getBaselineOffset();
        Text inkProbe = new Text("国");
        inkProbe.setFont(bodyBoldFont);
        inkProbe.setBoundsType(TextBoundsType.VISUAL);
        Bounds ink = inkProbe.getBoundsInLocal();
        // With Text's default baseline origin, ink.getMinY() is negative above the baseline.
        // Adding the baseline offset gives the blank gap between the layout top and the top of the
        // ink.
        double inkTopOffset = baseline + ink.getMinY();
        double inkBottomSpace = layoutH - (baseline + ink.getMaxY());
        double shift = (inkTopOffset - inkBottomSpace) / 2;
        // Every star and badge box uses this rounded-up layout height as its fixed height (see
        // setSquareSize).
        textLineHeight = (int) Math.ceil(layoutH);
        textBaselineShift = -(0.5 + Math.floor(shift));
    }

    /**
     * buildHighlights looks this up by a palace's heavenly stem; each value is a list of star
     * names, each with a StarKind.
     */
    private static final Map<String, List<LuckModels.StarEntry>> starHintsByName = LuckModels.stemStars;

    /**
     * The three arrays scanned whenever code needs every star in a palace. Cycle-star arrays are
     * not among them, so buildHighlights never offers them and updateHighlights never refreshes
     * for them.
     */
    private static final List<String> starListKeys = List.of("majorStars", "minorStars", "adjectiveStars");

    private static final Font tinyFont = Font.font("System", 9);
    private static final Font tinyBoldFont = Font.font("System", FontWeight.BOLD, 9);
    private static final Font smallFont = Font.font("System", 10);
    private static final Font smallBoldFont = Font.font("System", FontWeight.BOLD, 10);
    private static final Font bodyFont = Font.font("System", 11);
    private static final Font bodyBoldFont = Font.font("System", FontWeight.BOLD, 11);
    private static final Font mediumFont = Font.font("System", 12);
    private static final Font mediumBoldFont = Font.font("System", FontWeight.BOLD, 12);
    private static final Font titleFont = Font.font("System", FontWeight.BOLD, 15);
    private static final Font largeFont = Font.font("System", 16);
    private static final Font headingFont = Font.font("System", FontWeight.BOLD, 18);

    // ==================== 布局约束 ====================

    private static final double maxContentWidth = 1180;
    /**
     * Holds header, board holder and luck table, in that order. refreshChart and refreshCycleBar
     * find children in it by identity, and loading or error states replace all of them.
     */
    private final VBox contentBox = new VBox(10);

    /**
     * Centres contentBox in a padded StackPane and keeps its preferred width at the view width
     * minus 48 px (24 px of padding on each side), capped at maxContentWidth. For example, a 1000
     * px view gives 952 and a 1400 px view gives 1180. A width of zero is ignored.
     */
    private void bindContentWidth() {
        contentBox.setMaxWidth(maxContentWidth);
        contentBox.setMinWidth(0);
        StackPane centerWrap = new StackPane(contentBox);
        centerWrap.setAlignment(Pos.TOP_CENTER);
        centerWrap.setPadding(new Insets(0, 24, 0, 24));
        VBox.setVgrow(centerWrap, Priority.ALWAYS);
        getChildren().add(centerWrap);
        widthProperty().addListener((obs, oldWidth, newWidth) -> {
            if (newWidth.doubleValue() > 0) {
                double availableWidth = newWidth.doubleValue() - 48;
                contentBox.setPrefWidth(Math.min(availableWidth, maxContentWidth));
            }
        });
    }

    // ==================== 构造 ====================

    public ZiweiChartView(JsonNode timeNode, DesktopApiGateway api, ChartRequest birthInfo,
                          int year, int month, int day, int hour, int minute,
                          String gender, double longitude, double latitude, List<String> correctedPillars) {
        this.timeNode = timeNode;
        this.api = api;
        this.birthInfo = birthInfo;
        // The corrected pillars are passed on only when there are at least four of them; otherwise
        // the service gets null.
        this.correctedPillars = (correctedPillars != null && correctedPillars.size() >= 4) ? correctedPillars : null;
        this.year = year; this.month = month; this.day = day;
        this.hour = hour; this.minute = minute;
        // The lunar birth year is fixed at construction. Every age-to-year conversion below uses
        // birthLunarYear + age - 1, even after the hour is shifted.
        this.birthLunarYear = SexagenaryCycle.lunarYear(year, month, day);
        this.gender = gender;
        this.longitude = longitude; this.latitude = latitude;
        // The name shown is taken from getName(); when it is null or empty, "—" is shown.
        this.displayName = birthInfo.getName() != null && !birthInfo.getName().isEmpty() ? birthInfo.getName() : "—";

        this.originalHour = hour;
        this.currentHour = hour;
        this.dateTime = LocalDateTime.of(year, month, day, hour, minute);

        // The time texts are filled before any board exists, because buildCenterInfo reads them
        // when the chart arrives.
        updateTimeTexts();

        setSpacing(0); setPadding(Insets.EMPTY); getStyleClass().add("zw-root");
        bindContentWidth();
        // The loading label fills contentBox until the request answers; renderLayout or an error
        // label then replaces it.
        showLoading();
        requestChart();
    }

    // ==================== 时间校准 ====================

    private void updateTimeTexts() {
        // Starts from the constructor's own values: the solar text is the formatted local time,
        // and the lunar text is a dash. Each is replaced only by a non-null field from timeNode
        // or, failing that, from birthInfo's tree. For example, 1990-03-05 08:07 formats as
        // "1990-03-05 08:07".
        this.solarTimeText = String.format("%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
        this.lunarTimeText = "—";
        try {
            if (timeNode != null && timeNode.has("lunarTimeString") && !timeNode.get("lunarTimeString").isNull()) {
                lunarTimeText = timeNode.get("lunarTimeString").asText();
            } else if (birthInfo != null && birthInfo.getTree() != null) {
                JsonNode info = birthInfo.getTree();
                if (info.has("lunarTimeString") && !info.get("lunarTimeString").isNull()) {
                    lunarTimeText = info.get("lunarTimeString").asText();
                }
            }
        } catch (Exception ignored) {}
        // True solar time defaults to the plain solar text, so the centre block shows local time
        // when neither source has trueSolarTime.
        this.trueSolarTimeText = solarTimeText;
        try {
            if (timeNode != null && timeNode.has("trueSolarTime") && !timeNode.get("trueSolarTime").isNull()) {
                trueSolarTimeText = timeNode.get("trueSolarTime").asText();
            } else if (birthInfo != null && birthInfo.getTree() != null) {
                JsonNode info = birthInfo.getTree();
                if (info.has("trueSolarTime") && !info.get("trueSolarTime").isNull()) {
                    trueSolarTimeText = info.get("trueSolarTime").asText();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each button click moves the time by one clock hour, not by one two-hour period. From 23:00,
     * +1 gives 00:00, which is still 子时, so a second click is needed to reach 丑时.
     */
    private void shiftHours(int diff) {
        // LocalDateTime rolls across days, months and years. For example, 23:30 on 31 December
        // plus 1 hour becomes 00:30 on 1 January of the next year, and the request gets those
        // rolled values.
        this.dateTime = this.dateTime.plusHours(diff);
        this.hourAdjusted = true;

        int calYear = dateTime.getYear();
        int calMonth = dateTime.getMonthValue();
        int calDay = dateTime.getDayOfMonth();
        int calHour = dateTime.getHour();
        int calMinute = dateTime.getMinute();
        this.currentHour = calHour;
        // Both solar and true solar texts become the shifted local time. When the response
        // arrives, readTimeTexts may replace the solar and lunar ones.
        updateSolarText(calYear, calMonth, calDay, calHour, calMinute);
        // The notice goes above the chart now on screen, or the loading label is shown if the
        // screen is empty.
        showCalibrationNotice();
        requestChartForTime(calYear, calMonth, calDay, calHour, calMinute);
    }

    private void resetHour() {
        // Rebuilds the time from the constructor's date and originalHour, which undoes any day
        // roll caused by earlier shifts.
        this.dateTime = LocalDateTime.of(year, month, day, originalHour, minute);
        this.hourAdjusted = false;
        this.currentHour = originalHour;
        updateSolarText(year, month, day, originalHour, minute);
        showCalibrationNotice();
        requestChartForTime(year, month, day, originalHour, minute);
    }

    private void updateSolarText(int calYear, int calMonth, int calDay, int calHour, int calMinute) {
        this.solarTimeText = String.format("%04d-%02d-%02d %02d:%02d", calYear, calMonth, calDay, calHour, calMinute);
        this.trueSolarTimeText = this.solarTimeText;
    }

    /**
     * Overwrites the solar and lunar texts only with fields that are present and non-null.
     * trueSolarTimeText keeps the value updateSolarText gave it.
     */
    private void readTimeTexts(JsonNode node) {
        if (node == null) return;
        try {
            if (node.has("solarTimeString") && !node.get("solarTimeString").isNull()) {
                solarTimeText = node.get("solarTimeString").asText();
            }
            if (node.has("lunarTimeString") && !node.get("lunarTimeString").isNull()) {
                lunarTimeText = node.get("lunarTimeString").asText();
            }
        } catch (Exception ignored) {}
    }

    // ==================== 数据加载 ====================

    private void requestChartForTime(int calYear, int calMonth, int calDay, int calHour, int calMinute) {
        // The version is taken before the task starts, so the callbacks below can tell whether a
        // newer request or a view change came after this one.
        final long version = ++requestVersion;
        BackgroundTasks.runBackground(() -> {
            try {
                // The shifted calendar values go to the same endpoint as the first chart, with the
                // same gender, coordinates and corrected pillars.
                var treeStr = api.calculateZiWeiWithPillars(
                        calYear, calMonth, calDay, calHour, calMinute,
                        gender, longitude, latitude, correctedPillars
                );
                JsonNode root = JsonUtils.parseTree(treeStr);

                Platform.runLater(() -> {
                    // On success the data is applied, the response's time strings are read into
                    // the texts, and header, board and table are rebuilt.
                    if (version != requestVersion) return;
                    applyChartData(root);
                    readTimeTexts(root);
                    renderLayout();
                });
            } catch (SessionExpiredException ignored) { // silent
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    // Any other failure replaces the whole content with the error message, but
                    // only if no newer request or view change has happened.
                    contentBox.getChildren().clear();
                    contentBox.getChildren().add(buildErrorLabel("紫微斗数加载失败: " + ex.getMessage()));
                });
            }
        });
    }

    private void showLoading() {
        contentBox.getChildren().clear();
        Label loading = new Label("紫微斗数排盘中...");
        loading.setFont(largeFont);
        loading.getStyleClass().add("text-light");
        loading.setPadding(new Insets(40));
        contentBox.getChildren().add(loading);
    }

    private void showCalibrationNotice() {
        // An empty content box has nothing to prepend to, so the loading label is shown instead.
        // Otherwise the hint goes at index 0, above the header, and renderLayout removes it when
        // it clears contentBox for the new chart.
        if (contentBox.getChildren().isEmpty()) {
            showLoading();
            return;
        }
        Label hint = new Label("时辰校对中，盘面将自动更新...");
        hint.getStyleClass().add("text-warning");
        hint.setPadding(new Insets(4, 0, 4, 0));
        contentBox.getChildren().add(0, hint);
    }

    private void requestChart() {
        // Uses the constructor's birth values, not dateTime. Unlike requestChartForTime it copies
        // no time strings from the response, so the texts from updateTimeTexts stay.
        final long version = ++requestVersion;
        BackgroundTasks.runBackground(() -> {
            try {
                var treeStr = api.calculateZiWeiWithPillars(
                        year, month, day, hour, minute, gender, longitude, latitude, correctedPillars
                );
                JsonNode root = JsonUtils.parseTree(treeStr);

                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    applyChartData(root);
                    renderLayout();
                });
            } catch (SessionExpiredException ignored) { // silent
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    contentBox.getChildren().clear();
                    contentBox.getChildren().add(buildErrorLabel("紫微斗数加载失败: " + ex.getMessage()));
                });
            }
        });
    }

    // ==================== 数据解析 ====================

    private void applyChartData(JsonNode root) {
        // A response without a palaces field becomes an error message, and every other field and
        // list keeps its previous value.
        if (root == null || !root.has("palaces")) {
            contentBox.getChildren().clear();
            contentBox.getChildren().add(buildErrorLabel("暂无紫微斗数数据"));
            return;
        }

        chartData = root;
        palaces.clear();
        JsonNode palacesNode = root.get("palaces");
        // A non-array palaces value leaves the list empty, and renderLayout then returns without
        // drawing.
        if (palacesNode != null && palacesNode.isArray()) {
            for (JsonNode p : palacesNode) {
                palaces.add(p);
            }
        }

        palaceCopies.clear();
        // Cards are built from these deep copies, so the natal nodes in palaces stay as received
        // while cycle layers replace palaceCopies.
        for (JsonNode p : palaces) {
            palaceCopies.add(p.deepCopy());
        }

        // Missing text fields take the empty fallback passed to getText. The centre block shows a
        // dash for empty palace branches, five-elements class and pillars.
        lifeLord = JsonUtils.getText(root, "soul", "");
        bodyLord = JsonUtils.getText(root, "body", "");
        fiveElementsClass = JsonUtils.getText(root, "fiveElementsClass", "");
        lifePalaceBranch = JsonUtils.getText(root, "earthlyBranchOfSoulPalace", "");
        bodyPalaceBranch = JsonUtils.getText(root, "earthlyBranchOfBodyPalace", "");
        nonSolarTermPillars = JsonUtils.getText(root, "nonSolarTermFourPillars", "");
        solarTermPillars = JsonUtils.getText(root, "solarTermFourPillars", "");
        // Age defaults to 0 and the two cycle indices to -1 when the response lacks them.
        currentAge = JsonUtils.getInt(root, "currentAge", 0);
        majorCycleIndex = JsonUtils.getInt(root, "currentMajorCycleIndex", -1);
        yearCycleIndex = JsonUtils.getInt(root, "currentYearCycleIndex", -1);

        viewLevel = LuckModels.CycleType.ORIGINAL;
        highlightMap = new LinkedHashMap<>();

        // The life palace is selected on load, so its trine lines appear on the first render. An
        // unknown branch text gives -1 and no lines.
        selectedPalaceIndex = branchIndex(lifePalaceBranch);

        majorCycles = parseMajorCycles(palaces);
        selectedMajorIndex = -1; majorPage = 0;
        selectedYearIndex = -1; selectedMonthIndex = -1; yearSpans.clear(); monthCycles.clear();
        // The current decade is the first one whose inclusive age range holds currentAge, and its
        // page is index / 9; index 10 lands on page 1. When no decade matches, the line after the
        // loop picks the first one.
        for (int i = 0; i < majorCycles.size(); i++) {
            if (majorCycles.get(i).startAge <= currentAge && currentAge <= majorCycles.get(i).endAge) {
                selectedMajorIndex = i; majorPage = i / 9; break;
            }
        }
        if (selectedMajorIndex < 0 && !majorCycles.isEmpty()) { selectedMajorIndex = 0; majorPage = 0; }
        // Years are built only for the chosen decade; a year selection picks an index into this
        // list.
        if (selectedMajorIndex >= 0 && !majorCycles.isEmpty()) yearSpans = buildYearCycles(majorCycles.get(selectedMajorIndex));
        // Dropping the caches makes the next buildBoard create every card anew from palaceCopies.
        resetCaches();
    }

    private int branchIndex(String branch) {
        // Linear search. Any text outside the twelve names, including an empty string, returns -1.
        for (int i = 0; i < branchNames.length; i++) if (branchNames[i].equals(branch)) return i;
        return -1;
    }

    private List<LuckModels.RecordEntry> parseMajorCycles(List<JsonNode> palacesList) {
        List<LuckModels.RecordEntry> list = new ArrayList<>();
        for (JsonNode p : palacesList) {
            // Palaces with no age range, or with 童 in it, are skipped, so the list can hold fewer
            // than twelve decades.
            String ageRange = JsonUtils.getText(p, "majorCycleAgeRange", "");
            if (ageRange.isEmpty() || ageRange.contains("童")) continue;
            // Each side of the first dash loses its non-digits before parsing, so "6-15岁" gives 6
            // and 15. With no dash, or a dash at position 0, both ends stay 0. A side with no
            // digits also stays 0.
            int dashIdx = ageRange.indexOf("-");
            int start = 0, end = 0;
            if (dashIdx > 0) {
                try { start = Integer.parseInt(ageRange.substring(0, dashIdx).replaceAll("[^0-9]", "").trim()); } catch (Exception ignored) {}
                try { end = Integer.parseInt(ageRange.substring(dashIdx + 1).replaceAll("[^0-9]", "").trim()); } catch (Exception ignored) {}
            }
            String stemBranch = JsonUtils.getText(p, "heavenlyStem", "") + JsonUtils.getText(p, "earthlyBranch", "");
            // Age 1 is taken to fall in birthLunarYear, so age a maps to birthLunarYear + a - 1.
            // For example, birthLunarYear 1990 with start 6 gives 1995.
            int startYear = birthLunarYear + start - 1;
            String ganzhi = SexagenaryCycle.pillarName(startYear);
            list.add(new LuckModels.RecordEntry(ageRange, stemBranch, start, end, startYear, ganzhi));
        }
        // Sorting by start age keeps the luck table and its pages in age order, whatever order the
        // palaces arrived in.
        list.sort(Comparator.comparingInt(e -> e.startAge));
        return list;
    }

    /**
     * One span per age, both ends included. For example, 6-15 gives ten spans, with years from
     * birthLunarYear + 5 to birthLunarYear + 14. A decade parsed as 0-0 gives one span at age 0.
     */
    private List<LuckModels.TimeSpan> buildYearCycles(LuckModels.RecordEntry cycle) {
        List<LuckModels.TimeSpan> result = new ArrayList<>();
        for (int age = cycle.startAge; age <= cycle.endAge; age++) {
            int year = birthLunarYear + age - 1;
            String ganzhi = SexagenaryCycle.pillarName(year);
            result.add(new LuckModels.TimeSpan(year, age, ganzhi));
        }
        return result;
    }

    // ==================== 布局渲染 ====================

    private void renderLayout() {
        // Does nothing when there are no natal palaces, leaving whatever contentBox already holds.
        if (palaces.isEmpty()) return;
        // Clearing here also removes any calibration notice or loading label.
        contentBox.getChildren().clear();

        HBox headerBox = buildHeader();
        headerBox.setAlignment(Pos.CENTER);
        contentBox.getChildren().add(headerBox);

        // chartHolder is kept so refreshChart can swap the board inside it without moving the
        // header or the table.
        chartHolder = new HBox(buildBoard());
        chartHolder.setAlignment(Pos.CENTER);
        contentBox.getChildren().add(chartHolder);

        // The table reads live state through the adapter from createCycleBarModel. When selections
        // change it is rebuilt rather than updated.
        cycleBarView = LuckTableBuilder.buildLuckTable(createCycleBarModel());
        contentBox.getChildren().add(cycleBarView);
    }

    private HBox buildHeader() {
        titleLabel = new Label("紫微斗数 · 命盘");
        titleLabel.setFont(headingFont);
        titleLabel.getStyleClass().add("text-primary");

        Label toggleLabel = new Label("命盘");
        toggleLabel.setFont(mediumFont);
        toggleLabel.getStyleClass().add("text-theme");
        toggleLabel.getStyleClass().add("link-underline");
        // Clicking 命盘, or pressing Enter or Space on it, returns to the natal board.
        makeClickable(toggleLabel, "返回命盘", this::showLifePalace);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox headerBox = new HBox(10, titleLabel, spacer, toggleLabel);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.setPadding(new Insets(0, 0, 4, 0));
        return headerBox;
    }

    /**
     * Resets the view state to the natal board and chooses again the decade that contains
     * currentAge.
     */
    private void showLifePalace() {
        viewLevel = LuckModels.CycleType.ORIGINAL;
        selectedPalaceIndex = branchIndex(lifePalaceBranch);
        selectedMajorBranchIndex = -1;
        selectedMajorRange = "";
        highlightMap = new LinkedHashMap<>();
        // Natal palaces are copied back and the board cache is dropped. Cached cycle layers are
        // discarded, and bumping requestVersion drops any cycle response still on its way.
        resetToNatal(); yearPalaces = null; majorPalaces = null; ++requestVersion;
        titleLabel.setText("紫微斗数 · 命盘");
        selectedMajorIndex = -1;
        for (int i = 0; i < majorCycles.size(); i++) {
            if (majorCycles.get(i).startAge <= currentAge && currentAge <= majorCycles.get(i).endAge) {
                selectedMajorIndex = i; majorPage = i / 9; break;
            }
        }
        // When currentAge lies in no decade, no decade is selected and the year list is emptied.
        // applyChartData instead falls back to the first decade.
        if (selectedMajorIndex >= 0 && !majorCycles.isEmpty()) {
            yearSpans = buildYearCycles(majorCycles.get(selectedMajorIndex));
        } else yearSpans.clear();
        selectedYearIndex = -1; selectedMonthIndex = -1; monthCycles.clear();
        refreshChart();
    }

    private void refreshChart() {
        // While built is true, buildBoard patches and returns the same centerPane, so the holder
        // is cleared and given back that node. After resetCaches the holder gets a newly built
        // board.
        StackPane newBoard = buildBoard();
        // The holder is used only while it is still in contentBox, that is, after renderLayout has
        // run.
        if (chartHolder != null && contentBox.getChildren().indexOf(chartHolder) >= 0) {
            chartHolder.getChildren().clear();
            chartHolder.getChildren().add(newBoard);
        }
        // The luck table is rebuilt and put back at its old position, so the order of header,
        // board and table stays the same.
        int cycleIdx = contentBox.getChildren().indexOf(cycleBarView);
        if (cycleIdx >= 0) {
            cycleBarView = LuckTableBuilder.buildLuckTable(createCycleBarModel());
            contentBox.getChildren().set(cycleIdx, cycleBarView);
        }
    }

    private void refreshCycleBar() {
        // Rebuilds only the luck table. Cycle selections call it so the new choice shows at once,
        // while the board waits for its request to finish.
        int idx = contentBox.getChildren().indexOf(cycleBarView);
        if (idx >= 0) {
            cycleBarView = LuckTableBuilder.buildLuckTable(createCycleBarModel());
            contentBox.getChildren().set(idx, cycleBarView);
        }
    }

    private LuckTableBuilder.LuckDataSource createCycleBarModel() {
        // Each getter reads its field at call time rather than a snapshot. setDecadeIndex writes
        // majorPage directly, so paging in the table survives the next rebuild.
        return new LuckTableBuilder.LuckDataSource() {
            @Override
            public List<LuckModels.RecordEntry> getDecades() { return majorCycles; }
            @Override
            public int getDecadeIndex() { return majorPage; }
            @Override
            public void setDecadeIndex(int i) { majorPage = i; }
            @Override
            public int getSelectedDecade() { return selectedMajorIndex; }
            @Override
            public int getSelectedYear() { return selectedYearIndex; }
            @Override
            public int getSelectedMonth() { return selectedMonthIndex; }
            @Override
            public List<LuckModels.TimeSpan> getYears() { return yearSpans; }
            @Override
            public List<LuckModels.NameRecord> getMonths() { return monthCycles; }
            @Override
            public LuckModels.CycleType getCycleType() { return viewLevel; }
            @Override
            public boolean isDecadeActive(int i) {
                // Marks the decade that holds currentAge, but only on the natal view with no
                // decade chosen. After a decade selection no decade is marked until the view
                // returns to natal.
                return viewLevel == LuckModels.CycleType.ORIGINAL
                        && selectedMajorRange.isEmpty()
                        && majorCycles.get(i).startAge <= currentAge
                        && currentAge <= majorCycles.get(i).endAge;
            }
            @Override
            public void selectDecade(int i) { selectMajorCycle(i); }
            @Override
            public void selectYear(int i) { selectYearCycle(i); }
            @Override
            public void selectMonth(int i) { selectMonthCycle(i); }
            @Override
            public void refresh() { refreshChart(); }
        };
    }

    private Node buildSihuaLegend() {
        // A caption followed by four markers, one per transformation, each styled by its own
        // sihua-* class.
        HBox legend = new HBox(12);
        legend.setAlignment(Pos.CENTER);
        Label shuoming = new Label("自化说明");
        shuoming.setFont(tinyBoldFont);
        shuoming.getStyleClass().add("text-secondary");
        legend.getChildren().add(shuoming);
        String[][] sihua = {{"禄", "sihua-lu"}, {"权", "sihua-quan"}, {"科", "sihua-ke"}, {"忌", "sihua-ji"}};
        for (String[] s : sihua) {
            Label marker = new Label("■ " + s[0]);
            marker.setFont(bodyBoldFont);
            marker.getStyleClass().add(s[1]);
            legend.getChildren().add(marker);
        }
        return legend;
    }

    private VBox buildCenterInfo() {
        // Built again only on a full board build, so it shows the time texts, hour and
        // reset-button state of that moment. Refreshes that only patch the board leave it
        // unchanged.
        VBox center = new VBox(5);
        center.setAlignment(Pos.TOP_CENTER);
        center.getStyleClass().addAll("zw-center-info", darkTheme ? "dark" : "");
        center.setPadding(new Insets(10, 8, 10, 8));
        center.setPrefWidth(250);

        Label title = new Label("紫微星盘");
        title.setFont(titleFont);
        title.getStyleClass().addAll("zw-center-title", darkTheme ? "dark" : "");
        title.getStyleClass().add("title-bottom-pad");
        title.setAlignment(Pos.CENTER);
        title.setMaxWidth(Double.MAX_VALUE);
        center.getChildren().add(title);

        // Any gender value other than 男 is shown as 坤造.
        String genderText = "男".equals(gender) ? "乾造" : "坤造";
        center.getChildren().add(buildPairRow("姓名：" + displayName, "性别：" + genderText));
        center.getChildren().add(buildInfoLabel("公历：" + solarTimeText));
        center.getChildren().add(buildInfoLabel("农历：" + lunarTimeText));
        center.getChildren().add(buildInfoLabel("真太阳时：" + trueSolarTimeText));

        String soulLord = lifeLord != null ? lifeLord : "—";
        String bodyLordText = bodyLord != null ? bodyLord : "—";
        center.getChildren().add(buildPairRow("命主：" + soulLord, "身主：" + bodyLordText));

        String soulPalace = (lifePalaceBranch != null && !lifePalaceBranch.isEmpty()) ? lifePalaceBranch : "—";
        String bodyPalace = (bodyPalaceBranch != null && !bodyPalaceBranch.isEmpty()) ? bodyPalaceBranch : "—";
        center.getChildren().add(buildPairRow("命宫：" + soulPalace, "身宫：" + bodyPalace));

        String fe = (fiveElementsClass != null && !fiveElementsClass.isEmpty()) ? fiveElementsClass : "—";
        center.getChildren().add(buildInfoLabel("五行局：" + fe));

        // The pillar strings come straight from the response; buildLabeledValue shows a dash for
        // empty ones.
        center.getChildren().add(buildLabeledValue("非节气四柱", nonSolarTermPillars));
        center.getChildren().add(buildLabeledValue("节气四柱", solarTermPillars));

        // The hour controls live in the centre block, so their label and reset state change only
        // on a full rebuild, such as the one each successful chart response causes.
        center.getChildren().add(buildHourControls());
        center.getChildren().add(buildSihuaLegend());
        return center;
    }

    private HBox buildPairRow(String left, String right) {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER);
        Label leftLabel = new Label(left);
        leftLabel.setFont(bodyFont);
        leftLabel.getStyleClass().add("text-secondary");
        Label rightLabel = new Label(right);
        rightLabel.setFont(bodyFont);
        rightLabel.getStyleClass().add("text-secondary");
        row.getChildren().addAll(leftLabel, rightLabel);
        return row;
    }

    private Label buildInfoLabel(String text) {
        Label label = new Label(text);
        label.setFont(bodyFont);
        label.getStyleClass().add("text-secondary");
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    private VBox buildLabeledValue(String label, String value) {
        VBox box = new VBox(1);
        box.setAlignment(Pos.CENTER);
        Label labelLabel = new Label(label);
        labelLabel.setFont(bodyFont);
        labelLabel.getStyleClass().add("text-light");
        labelLabel.setAlignment(Pos.CENTER);
        labelLabel.setMaxWidth(Double.MAX_VALUE);
        String displayValue = value != null && !value.isEmpty() ? value : "—";
        Label valueLabel = new Label(displayValue);
        valueLabel.setFont(bodyBoldFont);
        valueLabel.getStyleClass().add("text-primary");
        valueLabel.setAlignment(Pos.CENTER);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        box.getChildren().addAll(labelLabel, valueLabel);
        return box;
    }

    private HBox buildHourControls() {
        // The buttons shift one clock hour per click, and the label names the two-hour period of
        // currentHour.
        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(4, 0, 2, 0));

        Button prevButton = new Button("◀ 上一时辰");
        prevButton.setFont(smallFont);
        prevButton.getStyleClass().add("zw-hour-btn");
        prevButton.setOnAction(e -> shiftHours(-1));

        Label shichenLabel = new Label(hourName(currentHour));
        shichenLabel.setFont(bodyBoldFont);
        shichenLabel.getStyleClass().add("zw-shichen");

        Button nextButton = new Button("下一时辰 ▶");
        nextButton.setFont(smallFont);
        nextButton.getStyleClass().add("zw-hour-btn");
        nextButton.setOnAction(e -> shiftHours(1));

        Button resetButton = new Button("还原");
        resetButton.setFont(smallFont);
        resetButton.getStyleClass().add("zw-hour-btn");
        resetButton.setOnAction(e -> resetHour());
        resetButton.setDisable(!hourAdjusted);

        box.getChildren().addAll(prevButton, shichenLabel, nextButton, resetButton);
        return box;
    }

    private String hourName(int h) {
        // First brings any int into 0..23, so -1 becomes 23 and 25 becomes 1. Each period then
        // covers an odd hour and the even hour after it, with 23 and 0 together as 子时; 21 and 22
        // fall through to the final return.
        h = (h % 24 + 24) % 24;
        if (h == 23 || h == 0) return "子时";
        if (h == 1 || h == 2) return "丑时";
        if (h == 3 || h == 4) return "寅时";
        if (h == 5 || h == 6) return "卯时";
        if (h == 7 || h == 8) return "辰时";
        if (h == 9 || h == 10) return "巳时";
        if (h == 11 || h == 12) return "午时";
        if (h == 13 || h == 14) return "未时";
        if (h == 15 || h == 16) return "申时";
        if (h == 17 || h == 18) return "酉时";
        if (h == 19 || h == 20) return "戌时";
        return "亥时";
    }

    // ==================== 盘面构建 ====================

    private StackPane buildBoard() {
        // The theme is read from Preferences on every call, but star colours change only on cards
        // built or refreshed afterwards.
        darkTheme = isDarkTheme();
        // Once the board is built, only card classes, affected star lists and the trine overlay
        // are updated, and the cached wrapper is returned.
        if (built) {
            updateHighlights();
            if (selectedPalaceIndex >= 0) drawMarkers(selectedPalaceIndex);
            else if (overlayPane != null) overlayPane.getChildren().clear();
            return centerPane;
        }

        VBox cardsBox = new VBox(6);
        cardsBox.setAlignment(Pos.CENTER);

        HBox topDirRow = new HBox(gap);
        topDirRow.setAlignment(Pos.CENTER);
        // The labels above the top row follow the branches of the top cells from left to right: 巳,
        // 午, 未, 申.
        String[] topDirs = directionsOf(new int[]{3, 4, 5, 6});
        for (int i = 0; i < 4; i++) {
            Label d = new Label(i == 0 && topDirs[i].isEmpty() ? "" : topDirs[i]);
            d.setFont(tinyFont);
            d.getStyleClass().add("text-light");
            d.setPrefWidth(cardWidth);
            d.setAlignment(Pos.CENTER);
            d.setTextAlignment(TextAlignment.CENTER);
            topDirRow.getChildren().add(d);
        }

        StackPane boardContainer = new StackPane();
        boardContainer.setAlignment(Pos.TOP_LEFT);

        // Four cards plus three gaps: 649 by 709 px.
        int boardW = cardWidth * 4 + gap * 3;
        int boardH = cardHeight * 4 + gap * 3;

        // The catcher lies under the grid in the same StackPane. A click that reaches it clears
        // the palace selection and the highlights, then refreshes the board.
        Pane clickCatcher = new Pane();
        clickCatcher.setMinSize(boardW, boardH);
        clickCatcher.setPrefSize(boardW, boardH);
        clickCatcher.getStyleClass().add("click-catcher");
        clickCatcher.setOnMouseClicked(e -> {
            selectedPalaceIndex = -1;
            highlightMap = new LinkedHashMap<>();
            refreshChart();
        });
        // The grid is fixed at the exact board size, so each cell lines up with the coordinates
        // that drawMarkers computes.
        GridPane grid = new GridPane();
        grid.setHgap(gap); grid.setVgap(gap);
        grid.setAlignment(Pos.CENTER);
        grid.setMinSize(boardW, boardH);
        grid.setPrefSize(boardW, boardH);
        grid.setMaxSize(boardW, boardH);

        // overlay 不参与命中测试，所有标记坐标直接使用 grid 坐标系，无需转换
        overlayPane = new Pane();
        overlayPane.setMinSize(boardW, boardH);
        overlayPane.setPrefSize(boardW, boardH);
        overlayPane.setMouseTransparent(true);

        boardContainer.getChildren().addAll(clickCatcher, grid, overlayPane);

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Each cell is filled from palaceLayout. A branch with no palace in palaceCopies
                // gets an empty placeholder card.
                int pos = palaceLayout[row * 4 + col];
                if (pos == -1) {
                    // 中央 2x2 区域只在 row==1 && col==1 处渲染一次
                    if (row == 1 && col == 1) {
                        VBox centerInfo = buildCenterInfo();
                        // The centre spans two cards and one gap each way: 323 by 353 px.
                        centerInfo.setMinSize(cardWidth * 2 + gap, cardHeight * 2 + gap);
                        centerInfo.setMaxSize(cardWidth * 2 + gap, cardHeight * 2 + gap);
                        grid.add(centerInfo, col, row, 2, 2);
                    }
                } else {
                    JsonNode p = palaceByBranch(pos);
                    StackPane card = buildPalaceCard(p, pos);
                    grid.add(card, col, row);
                }
            }
        }

        HBox bottomDirRow = new HBox(gap);
        bottomDirRow.setAlignment(Pos.CENTER);
        // The labels below the bottom row follow 寅, 丑, 子, 亥 from left to right, matching the
        // bottom cells.
        String[] bottomDirs = directionsOf(new int[]{0, 11, 10, 9});
        for (int i = 0; i < 4; i++) {
            Label d = new Label(bottomDirs[i]);
            d.setFont(tinyFont);
            d.getStyleClass().add("text-light");
            d.setPrefWidth(cardWidth);
            d.setAlignment(Pos.CENTER);
            d.setTextAlignment(TextAlignment.CENTER);
            bottomDirRow.getChildren().add(d);
        }

        HBox middleRow = new HBox(gap);
        middleRow.setAlignment(Pos.CENTER);
        // The side columns show directions for the middle rows: 辰 and 卯 on the left, 酉 and 戌 on
        // the right.
        middleRow.getChildren().addAll(buildSideColumn(new int[]{2, 1}), boardContainer, buildSideColumn(new int[]{7, 8}));

        cardsBox.getChildren().addAll(topDirRow, middleRow, bottomDirRow);

        StackPane wrapper = new StackPane();
        wrapper.setAlignment(Pos.CENTER);
        wrapper.getChildren().add(cardsBox);

        // Wrapper, cards box and grid are cached. built stays true until resetCaches, which
        // applyChartData, showPalaces and resetToNatal call.
        centerPane = wrapper;
        this.cardsBox = cardsBox;
        this.gridPane = grid;
        built = true;
        // Markers are drawn after the grid is filled, so a palace already selected, such as the
        // life palace after loading, shows its lines at once.
        if (selectedPalaceIndex >= 0) drawMarkers(selectedPalaceIndex);
        return wrapper;
    }

    private void drawMarkers(int sourceBranch) {
        // Nothing is drawn before the first board exists. The overlay is cleared first, so only
        // one set of lines is ever shown.
        if (overlayPane == null) return;
        overlayPane.getChildren().clear();

        // The trine palaces are four and eight branches on, and the opposite palace is six on, all
        // modulo 12. From 寅 (0) the trine is 午 (4) and 戌 (8), and the opposite is 申 (6).
        int trineB = (sourceBranch + 4) % 12;
        int trineC = (sourceBranch + 8) % 12;
        int oppositeBranch = (sourceBranch + 6) % 12;

        int bw = cardWidth, bh = cardHeight, g = gap;
        // Each palace's point lies on the edge of the centre block that faces it. The block spans
        // x 163 to 486 and y 178 to 531, so left, right, top and bottom are those edges.
        double left = bw + g;
        double right = bw * 3 + g * 2;
        double top = bh + g;
        double bottom = bh * 3 + g * 2;

        double[] bx = new double[12], by = new double[12];
        // Corner cells use the block's corners. The two middle cells of the top and bottom rows
        // sit 80 px in from the corners, and side cells sit 87.5 px from the top or bottom edge.
        // Traced: 寅 (cell 12) is at (163, 531), 申 (cell 3) at (486, 178), 午 (cell 1) at (243,
        // 178), and 戌 (cell 11) at (486, 443.5).
        for (int b = 0; b < 12; b++) {
            int ci = palaceIndexByBranch[b];
            if (ci < 0) continue;
            int row = ci / 4, col = ci % 4;
            if (row == 0) {
                by[b] = top;
                if (col == 0) bx[b] = left;
                else if (col == 1) bx[b] = left + bw / 2.0;
                else if (col == 2) bx[b] = right - bw / 2.0;
                else bx[b] = right;
            } else if (row == 3) {
                by[b] = bottom;
                if (col == 0) bx[b] = left;
                else if (col == 1) bx[b] = left + bw / 2.0;
                else if (col == 2) bx[b] = right - bw / 2.0;
                else bx[b] = right;
            } else {
                if (col == 0) bx[b] = left;
                else bx[b] = right;
                if (row == 1) by[b] = top + bh / 2.0;
                else by[b] = bottom - bh / 2.0;
            }
        }

        // Three lines run from the source to the opposite point and both trine points, and a
        // fourth joins the two trine points to close the triangle.
        drawLine(bx[sourceBranch], by[sourceBranch], bx[oppositeBranch], by[oppositeBranch]);
        drawLine(bx[sourceBranch], by[sourceBranch], bx[trineC], by[trineC]);
        drawLine(bx[sourceBranch], by[sourceBranch], bx[trineB], by[trineB]);
        drawLine(bx[trineC], by[trineC], bx[trineB], by[trineB]);

        // A 4 px diamond marks the source point, drawn over the lines.
        double s = 4;
        Polygon diamond = new Polygon(
                bx[sourceBranch], by[sourceBranch] - s,
                bx[sourceBranch] + s, by[sourceBranch],
                bx[sourceBranch], by[sourceBranch] + s,
                bx[sourceBranch] - s, by[sourceBranch]
        );
        diamond.getStyleClass().add("zw-sanfang-marker");
        overlayPane.getChildren().add(diamond);
    }

    private void drawLine(double x1, double y1, double x2, double y2) {
        Line line = new Line(x1, y1, x2, y2);
        line.getStyleClass().add("zw-sanfang-line");
        overlayPane.getChildren().add(line);
    }

    private void resetCaches() {
        // Called whenever the palaces to show change. The next buildBoard then makes a new grid,
        // overlay and centre block, and each card registers itself in the maps again.
        built = false;
        cardsByIndex.clear(); starsPaneByIndex.clear(); palaceNodeByIndex.clear();
        lastHighlightMap = new LinkedHashMap<>(); gridPane = null;
    }

    /**
     * 重建单个宫格的星星面板（主星/辅星/杂曜）并替换到 card 中。
     */
    private void refreshStars(int idx) {
        // Needs all three cached entries for the palace; if any is missing, as after resetCaches,
        // it does nothing.
        FlowPane oldFlow = starsPaneByIndex.get(idx);
        StackPane card = cardsByIndex.get(idx);
        JsonNode p = palaceNodeByIndex.get(idx);
        if (oldFlow == null || card == null || p == null) return;

        JsonNode majorStars = p.get("majorStars");
        JsonNode minorStars = p.get("minorStars");
        JsonNode adjectiveStars = p.get("adjectiveStars");
        JsonNode starStatusMapNode = p.get("starStatusMap");
        boolean prevView = viewLevel != LuckModels.CycleType.ORIGINAL;
        boolean prevYear = viewLevel == LuckModels.CycleType.YEAR_CYCLE || viewLevel == LuckModels.CycleType.MONTH_CYCLE;
        // Each star gets the natal transformations and any decade, year or month maps the palace
        // node carries, together with the current highlightMap.
        JsonNode prevBirthSihua = p.get("siHuaMap");
        JsonNode prevMajorSihua = p.has("majorCycleSiHua") ? p.get("majorCycleSiHua") : null;
        JsonNode prevYearSihua = p.has("yearCycleSiHua") ? p.get("yearCycleSiHua") : null;
        JsonNode prevMonthSihua = p.has("monthCycleSiHua") ? p.get("monthCycleSiHua") : null;
        Map<String, LuckModels.StarKind> prevHighlights = highlightMap;

        // The wrap and maximum widths match buildPalaceCard, so the replacement flows the same way
        // as the original.
        FlowPane newFlow = new FlowPane(1, 0);
        newFlow.setPrefWrapLength(cardWidth - 4);
        newFlow.setMaxWidth(cardWidth - 4);
        if (majorStars != null && majorStars.isArray()) {
            for (JsonNode s : majorStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                String br = "";
                if (starStatusMapNode != null && starStatusMapNode.has(name)) br = starStatusMapNode.get(name).asText();
                Node col = buildStarColumn(name, br, "zw-star-major", prevBirthSihua, prevMajorSihua, prevYearSihua, prevMonthSihua, prevHighlights);
                newFlow.getChildren().add(col);
            }
        }
        if (minorStars != null && minorStars.isArray()) {
            for (JsonNode s : minorStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                String br = "";
                if (starStatusMapNode != null && starStatusMapNode.has(name)) br = starStatusMapNode.get(name).asText();
                Node col = buildStarColumn(name, br, "zw-star-minor", prevBirthSihua, prevMajorSihua, prevYearSihua, prevMonthSihua, prevHighlights);
                newFlow.getChildren().add(col);
            }
        }
        if (adjectiveStars != null && adjectiveStars.isArray()) {
            for (JsonNode s : adjectiveStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                Node col = buildStarColumn(name, "", "zw-star-misc", prevBirthSihua, prevMajorSihua, prevYearSihua, prevMonthSihua, prevHighlights);
                newFlow.getChildren().add(col);
            }
        }

        // 替换 card 盒中的旧 FlowPane（cardBox 的第一个子节点）
        if (!card.getChildren().isEmpty() && card.getChildren().get(0) instanceof VBox cardBox
                && !cardBox.getChildren().isEmpty()) {
            // Index 0 of the card's VBox is where buildPalaceCard puts the star list; the type
            // check guards the cast.
            cardBox.getChildren().set(0, newFlow);
        }
        // The cache entry is updated even when the swap above was skipped.
        starsPaneByIndex.put(idx, newFlow);
    }

    private void updateHighlights() {
        // Each cached card gets exactly one base class back, which also drops any other classes it
        // had. Only the selected palace gets zw-card-selected.
        for (Map.Entry<Integer, StackPane> e : cardsByIndex.entrySet()) {
            int idx = e.getKey();
            StackPane card = e.getValue();
            boolean sel = idx == selectedPalaceIndex;

            card.getStyleClass().setAll(sel ? "zw-card-selected" : "zw-card");
            card.setEffect(null);
        }
        // 高亮星状态改变时，只刷新星曜中含“上次高亮星”或“本次高亮星”的宫位
        Set<String> starsToRefresh = new LinkedHashSet<>();
        // The union of the old and new highlighted names is used, so palaces that lose a highlight
        // get redrawn as well as those that gain one. Each palace's major, minor and adjective
        // star lists are scanned to decide this.
        if (lastHighlightMap != null) starsToRefresh.addAll(lastHighlightMap.keySet());
        if (highlightMap != null) starsToRefresh.addAll(highlightMap.keySet());
        if (!starsToRefresh.isEmpty()) {
            // Palaces are matched only by star name. A palace holding any listed star has its
            // whole star list rebuilt.
            for (Map.Entry<Integer, JsonNode> e : palaceNodeByIndex.entrySet()) {
                int idx = e.getKey();
                JsonNode p = e.getValue();
                boolean affected = false;
                for (String key : starListKeys) {
                    JsonNode arr = p.get(key);
                    if (arr == null || !arr.isArray()) continue;
                    for (JsonNode s : arr) {
                        if (starsToRefresh.contains(s.asText())) { affected = true; break; }
                    }
                    if (affected) break;
                }
                if (affected) refreshStars(idx);
            }
        }
        // A copy is stored, so later changes to highlightMap do not alter what counts as the
        // previous state.
        lastHighlightMap = highlightMap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(highlightMap);
    }

    private void refreshSelection() {
        // Before the board exists, or after resetCaches, a full refresh is needed. Otherwise only
        // classes, stars and the overlay change, and the centre block and luck table stay as they
        // are.
        if (!built) {
            refreshChart();
            return;
        }
        updateHighlights();
        if (selectedPalaceIndex >= 0) drawMarkers(selectedPalaceIndex);
        else if (overlayPane != null) overlayPane.getChildren().clear();
    }

    private void resetToNatal() {
        // Shows natal data again by deep-copying palaces back; the natal nodes themselves stay
        // unchanged by cycle views.
        palaceCopies.clear();
        for (JsonNode p : palaces) palaceCopies.add(p.deepCopy());
        resetCaches();
    }

    private boolean isDarkTheme() {
        // Dark when the preferred style name contains Dark or Dracula; a null style counts as
        // light.
        String s = Preferences.getInstance().getStyle();
        return s != null && (s.contains("Dark") || s.contains("Dracula"));
    }

    private String[] directionsOf(int[] indices) {
        // Returns one text per branch in the given order, empty for a missing palace, after
        // normalizeDirection.
        String[] dirs = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            JsonNode p = palaceByBranch(indices[i]);
            dirs[i] = p != null ? normalizeDirection(JsonUtils.getText(p, "direction", "")) : "";
        }
        return dirs;
    }

    private VBox buildSideColumn(int[] upperBranches) {
        int sideWidth = 18;

        VBox box = new VBox(gap);
        box.setAlignment(Pos.CENTER);
        // Each side column has four cells with the grid's gap, so cells 1 and 2 line up with the
        // middle board rows.
        for (int i = 0; i < 4; i++) {
            // 0、3 为占位，1、2 竖排显示对应宫位的方位文字
            Region row;
            if (i == 1 || i == 2) {
                JsonNode p = palaceByBranch(upperBranches[i - 1]);
                String dir = p != null ? normalizeDirection(JsonUtils.getText(p, "direction", "")) : "";
                VBox txt = new VBox(0);
                txt.setAlignment(Pos.CENTER);
                for (int j = 0; j < dir.length(); j++) {
                    Label l = new Label(String.valueOf(dir.charAt(j)));
                    l.setFont(tinyFont);
                    l.getStyleClass().add("text-light");
                    txt.getChildren().add(l);
                }
                txt.setPrefSize(sideWidth, cardHeight);
                row = txt;
            } else {
                row = new Region();
                row.setPrefSize(sideWidth, cardHeight);
            }
            box.getChildren().add(row);
        }
        return box;
    }

    private String normalizeDirection(String dir) {
        // Rewrites four-character forms that have 偏 third. Writing the text as a, b, 偏, c: if c
        // equals b the result is c偏a, otherwise c偏b. So 东北偏北 becomes 北偏东 and 东北偏东 becomes 东偏北. Any
        // other text is returned unchanged.
        if (dir.length() == 4 && dir.charAt(2) == '偏') {
            String a = dir.substring(0, 1);
            String b = dir.substring(1, 2);
            String c = dir.substring(3);
            return c.equals(b) ? c + "偏" + a : c + "偏" + b;
        }
        return dir;
    }

    private StackPane buildPalaceCard(JsonNode p, int idx) {
        // A null palace gets an empty fixed-size card that is neither clickable nor cached, so
        // refreshStars and updateHighlights skip it.
        if (p == null) {
            StackPane empty = new StackPane();
            empty.setMinSize(cardWidth, cardHeight);
            empty.setMaxSize(cardWidth, cardHeight);
            empty.getStyleClass().add("zw-empty");
            return empty;
        }

        String palName = JsonUtils.getText(p, "name", "");
        String hs = JsonUtils.getText(p, "heavenlyStem", "");
        String eb = JsonUtils.getText(p, "earthlyBranch", "");
        boolean isBody = p.has("isBodyPalace") && p.get("isBodyPalace").asBoolean();
        boolean isOriginal = p.has("isOriginalPalace") && p.get("isOriginalPalace").asBoolean();

        JsonNode majorStars = p.get("majorStars");
        JsonNode minorStars = p.get("minorStars");
        JsonNode adjectiveStars = p.get("adjectiveStars");
        JsonNode starStatusMap = p.get("starStatusMap");

        String changsheng = JsonUtils.getText(p, "changsheng12", "");
        String boshi = JsonUtils.getText(p, "boshi12", "");
        String jiangqian = JsonUtils.getText(p, "jiangqian12", "");
        String suiqian = JsonUtils.getText(p, "suiqian12", "");

        String majorCycleAgeRange = JsonUtils.getText(p, "majorCycleAgeRange", "");

        JsonNode majorCycleStars = p.has("majorCycleStars") ? p.get("majorCycleStars") : null;
        JsonNode yearCycleStars = p.has("yearCycleStars") ? p.get("yearCycleStars") : null;

        // idx is the branch index, so selection uses the same numbering as drawMarkers.
        boolean isSanfangTarget = idx == selectedPalaceIndex;

        StackPane card = new StackPane();
        card.setMinSize(cardWidth, cardHeight);
        card.setMaxSize(cardWidth, cardHeight);
        card.getStyleClass().add(isSanfangTarget ? "zw-card-selected" : "zw-card");

        VBox cardBox = new VBox(0);
        cardBox.setMinSize(cardWidth, cardHeight);
        cardBox.setMaxSize(cardWidth, cardHeight);
        cardBox.setPadding(new Insets(3, 3, 2, 3));

        // The handler captures this palace node and its stem, so a highlight uses the stem from
        // the layer shown when the card was built.
        makeClickable(card, palName + eb, () -> onPalaceClicked(idx, p, hs));

        // cycleVisible covers every cycle view; inYearScope covers only the year and month views.
        boolean cycleVisible = viewLevel != LuckModels.CycleType.ORIGINAL;
        boolean inYearScope = viewLevel == LuckModels.CycleType.YEAR_CYCLE || viewLevel == LuckModels.CycleType.MONTH_CYCLE;

        FlowPane starsFlow = new FlowPane(1, 0);
        starsFlow.setPrefWrapLength(cardWidth - 4);
        starsFlow.setMaxWidth(cardWidth - 4);
        JsonNode birthSihua = p.get("siHuaMap");
        JsonNode majorSihua = p.has("majorCycleSiHua") ? p.get("majorCycleSiHua") : null;
        JsonNode yearSihua = p.has("yearCycleSiHua") ? p.get("yearCycleSiHua") : null;
        JsonNode monthSihua = p.has("monthCycleSiHua") ? p.get("monthCycleSiHua") : null;
        Map<String, LuckModels.StarKind> currentHighlights = highlightMap;

        // Stars are added as major, then minor, then adjective. Only major and minor stars look up
        // a brightness in starStatusMap.
        if (majorStars != null && majorStars.isArray()) {
            for (JsonNode s : majorStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                String br = "";
                if (starStatusMap != null && starStatusMap.has(name)) br = starStatusMap.get(name).asText();
                Node col = buildStarColumn(name, br, "zw-star-major", birthSihua, majorSihua, yearSihua, monthSihua, currentHighlights);
                starsFlow.getChildren().add(col);
            }
        }
        if (minorStars != null && minorStars.isArray()) {
            for (JsonNode s : minorStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                String br = "";
                if (starStatusMap != null && starStatusMap.has(name)) br = starStatusMap.get(name).asText();
                Node col = buildStarColumn(name, br, "zw-star-minor", birthSihua, majorSihua, yearSihua, monthSihua, currentHighlights);
                starsFlow.getChildren().add(col);
            }
        }
        if (adjectiveStars != null && adjectiveStars.isArray()) {
            for (JsonNode s : adjectiveStars) {
                String name = s.asText();
                if (name.isEmpty()) continue;
                Node col = buildStarColumn(name, "", "zw-star-misc", birthSihua, majorSihua, yearSihua, monthSihua, currentHighlights);
                starsFlow.getChildren().add(col);
            }
        }
        cardBox.getChildren().add(starsFlow);

        // A mouse-transparent layer stacked over cardBox. Its children sit at absolute pixel
        // offsets, so they can overlap the star list.
        Pane cardOverlay = new Pane();
        cardOverlay.setMinSize(cardWidth, cardHeight);
        cardOverlay.setMaxSize(cardWidth, cardHeight);
        cardOverlay.setMouseTransparent(true);

        JsonNode monthCycleStars = p.has("monthCycleStars") ? p.get("monthCycleStars") : null;
        // Cycle stars may be plain strings or objects with a name field.
        boolean hasCycleStars = (majorCycleStars != null && majorCycleStars.isArray() && majorCycleStars.size() > 0)
                || (yearCycleStars != null && yearCycleStars.isArray() && yearCycleStars.size() > 0)
                || (monthCycleStars != null && monthCycleStars.isArray() && monthCycleStars.size() > 0);

        // Cycle stars appear only outside the natal view, ordered month, year, decade,
        // right-aligned 42 px from the card top. They get no brightness, transformation badges or
        // highlights.
        if (viewLevel != LuckModels.CycleType.ORIGINAL && hasCycleStars) {
            FlowPane cycleFlow = new FlowPane(2, 0);
            cycleFlow.setAlignment(Pos.CENTER_RIGHT);
            cycleFlow.setMaxWidth(cardWidth - 4);
            cycleFlow.setPadding(new Insets(1, 3, 1, 1));
            if (monthCycleStars != null && monthCycleStars.isArray()) {
                for (JsonNode s : monthCycleStars) {
                    String name = s.isObject() ? JsonUtils.getText(s, "name", "") : s.asText();
                    if (name.isEmpty()) continue;
                    Node col = buildStarColumn(name, "", "zw-cycle-month", null, null, null, null, null);
                    cycleFlow.getChildren().add(col);
                }
            }
            if (yearCycleStars != null && yearCycleStars.isArray()) {
                for (JsonNode s : yearCycleStars) {
                    String name = s.isObject() ? JsonUtils.getText(s, "name", "") : s.asText();
                    if (name.isEmpty()) continue;
                    Node col = buildStarColumn(name, "", "zw-cycle-year", null, null, null, null, null);
                    cycleFlow.getChildren().add(col);
                }
            }
            if (majorCycleStars != null && majorCycleStars.isArray()) {
                for (JsonNode s : majorCycleStars) {
                    String name = s.isObject() ? JsonUtils.getText(s, "name", "") : s.asText();
                    if (name.isEmpty()) continue;
                    Node col = buildStarColumn(name, "", "zw-cycle-major", null, null, null, null, null);
                    cycleFlow.getChildren().add(col);
                }
            }
            cycleFlow.setLayoutX(0);
            cycleFlow.setLayoutY(42);
            cardOverlay.getChildren().add(cycleFlow);
        }

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        spacer.setMinHeight(2);
        spacer.setPrefHeight(2);
        cardBox.getChildren().add(spacer);

        // The year and minor-limit age lists appear only on the natal view, at most seven numbers
        // each, 62 px and 77 px from the top. A number equal to currentAge is bold and styled
        // text-danger; entries that are not numbers are shown plain.
        if (viewLevel == LuckModels.CycleType.ORIGINAL) {
            JsonNode yearCycleNums = p.get("yearCycleNumbers");
            if (yearCycleNums != null && yearCycleNums.isArray() && yearCycleNums.size() > 0) {
                HBox line = new HBox(1);
                line.setAlignment(Pos.CENTER_LEFT);
                Label label = new Label("流年:");
                label.setFont(smallFont);
                label.getStyleClass().add("text-secondary");
                line.getChildren().add(label);
                int count = Math.min(yearCycleNums.size(), 7);
                for (int i = 0; i < count; i++) {
                    String numberText = yearCycleNums.get(i).asText();
                    boolean isCurrentAge = false;
                    try { isCurrentAge = Integer.parseInt(numberText) == currentAge; } catch (NumberFormatException ignored) {}
                    Label numberLabel = new Label(numberText);
                    numberLabel.setFont(isCurrentAge ? smallBoldFont : smallFont);
                    numberLabel.getStyleClass().add(isCurrentAge ? "text-danger" : "text-light");
                    line.getChildren().add(numberLabel);
                }
                line.setLayoutX(3);
                line.setLayoutY(62);
                cardOverlay.getChildren().add(line);
            }
        }

        if (viewLevel == LuckModels.CycleType.ORIGINAL) {
            JsonNode minorCycleNums = p.get("minorCycleNumbers");
            if (minorCycleNums != null && minorCycleNums.isArray() && minorCycleNums.size() > 0) {
                HBox line = new HBox(1);
                line.setAlignment(Pos.CENTER_LEFT);
                Label label = new Label("小限:");
                label.setFont(smallFont);
                label.getStyleClass().add("text-secondary");
                line.getChildren().add(label);
                int count = Math.min(minorCycleNums.size(), 7);
                for (int i = 0; i < count; i++) {
                    String numberText = minorCycleNums.get(i).asText();
                    boolean isCurrentAge = false;
                    try { isCurrentAge = Integer.parseInt(numberText) == currentAge; } catch (NumberFormatException ignored) {}
                    Label numberLabel = new Label(numberText);
                    numberLabel.setFont(isCurrentAge ? smallBoldFont : smallFont);
                    numberLabel.getStyleClass().add(isCurrentAge ? "text-danger" : "text-light");
                    line.getChildren().add(numberLabel);
                }
                line.setLayoutX(3);
                line.setLayoutY(77);
                cardOverlay.getChildren().add(line);
            }
        }

        // cardBox goes first, so the overlay is drawn over it.
        card.getChildren().addAll(cardBox, cardOverlay);

        HBox bottomRow = new HBox(2);
        bottomRow.setAlignment(Pos.BOTTOM_CENTER);
        bottomRow.setPadding(new Insets(2, 0, 0, 0));

        VBox leftCol = new VBox(1);
        leftCol.setAlignment(Pos.CENTER_LEFT);
        // The bottom row splits the card width into a third, a half and a sixth: left texts,
        // palace names, and an empty column under the side icons.
        leftCol.setPrefWidth(cardWidth / 3.0);

        String yearCycleMonth = JsonUtils.getText(p, "yearCycleMonth", "");
        // The year-cycle month label shows on the year view only, not on the month view.
        if (viewLevel == LuckModels.CycleType.YEAR_CYCLE && !yearCycleMonth.isEmpty()) {
            Label ym = new Label(yearCycleMonth);
            ym.setFont(tinyFont);
            ym.getStyleClass().add("text-theme");
            leftCol.getChildren().add(ym);
        }

        // On the natal view cycleStyleClass returns null, so the jiangqian and suiqian labels keep
        // their own classes. On cycle views both take the cycle colour.
        String cycleClass = cycleStyleClass(viewLevel);

        if (!boshi.isEmpty()) {
            Label boshiLabel = new Label(boshi);
            boshiLabel.setFont(tinyFont);
            boshiLabel.getStyleClass().add("text-light");
            KnowledgeLinks.linkStar(boshiLabel, boshi);
            leftCol.getChildren().add(boshiLabel);
        }
        if (!jiangqian.isEmpty()) {
            Label jiangqianLabel = new Label(jiangqian);
            jiangqianLabel.setFont(tinyFont);
            jiangqianLabel.getStyleClass().add(cycleClass != null ? cycleClass : "zw-jiangqian");
            KnowledgeLinks.linkStar(jiangqianLabel, jiangqian);
            leftCol.getChildren().add(jiangqianLabel);
        }
        if (!suiqian.isEmpty()) {
            Label suiqianLabel = new Label(suiqian);
            suiqianLabel.setFont(tinyFont);
            suiqianLabel.getStyleClass().add(cycleClass != null ? cycleClass : "text-light");
            KnowledgeLinks.linkStar(suiqianLabel, suiqian);
            leftCol.getChildren().add(suiqianLabel);
        }

        VBox rightCol = new VBox(1);
        rightCol.setAlignment(Pos.CENTER);
        rightCol.setPrefWidth(cardWidth / 2.0);

        boolean isLaiYin = p.has("isLaiYinPalace") && p.get("isLaiYinPalace").asBoolean();
        // The 来因 tag appears only on the natal view.
        if (viewLevel == LuckModels.CycleType.ORIGINAL && isLaiYin) {
            Label laiyinLabel = new Label("来因");
            laiyinLabel.setFont(tinyFont);
            laiyinLabel.getStyleClass().add("zw-tag-laiyin");
            rightCol.getChildren().add(laiyinLabel);
        }

        // 三个宫名供右列提示使用
        String yearCycleZhi = JsonUtils.getText(p, "yearCyclePalaceName", "");
        String majorCycleZhi = JsonUtils.getText(p, "majorCyclePalaceName", "");
        String monthCycleZhi = JsonUtils.getText(p, "monthCyclePalaceName", "");

        // 命盘阶段不显示流月/流年/大限宫名提示
        if (viewLevel == LuckModels.CycleType.MONTH_CYCLE && !monthCycleZhi.isEmpty()) {
            Label monthCycleLabel = new Label(monthCycleZhi);
            monthCycleLabel.setFont(tinyBoldFont);
            monthCycleLabel.getStyleClass().add("zw-mop");
            KnowledgeLinks.linkZwPalace(monthCycleLabel, monthCycleZhi);
            rightCol.getChildren().add(monthCycleLabel);
        }
        if (inYearScope && !yearCycleZhi.isEmpty()) {
            Label yearCycleLabel = new Label(yearCycleZhi);
            yearCycleLabel.setFont(smallBoldFont);
            yearCycleLabel.getStyleClass().add("text-theme");
            KnowledgeLinks.linkZwPalace(yearCycleLabel, yearCycleZhi);
            rightCol.getChildren().add(yearCycleLabel);
        }
        if (cycleVisible && !majorCycleZhi.isEmpty()) {
            Label majorCycleLabel = new Label(majorCycleZhi);
            majorCycleLabel.setFont(smallBoldFont);
            majorCycleLabel.getStyleClass().add("text-success");
            KnowledgeLinks.linkZwPalace(majorCycleLabel, majorCycleZhi);
            rightCol.getChildren().add(majorCycleLabel);
        }

        // The natal palace name is added after any cycle names, so it is the last entry in the
        // right column on every view.
        Label palaceLabel = new Label(palName);
        palaceLabel.setFont(mediumBoldFont);
        palaceLabel.getStyleClass().add("text-danger");
        KnowledgeLinks.linkZwPalace(palaceLabel, palName);
        rightCol.getChildren().add(palaceLabel);

        VBox emptyCol = new VBox(1);
        emptyCol.setAlignment(Pos.CENTER);
        emptyCol.setPrefWidth(cardWidth / 6.0);

        bottomRow.getChildren().addAll(leftCol, rightCol, emptyCol);
        cardBox.getChildren().add(bottomRow);

        // 大限视图显示大限年岁，命盘视图显示大限年龄区间
        String yearCycleYear = JsonUtils.getText(p, "majorCycleAgeYear", "");
        String labelText = null;
        boolean isCurrentCycle = false;
        // In decade view, the field is expected to hold an age, then 岁, then a year number. For
        // example, "25岁2014" is shown as "25/2014". It is marked current when the year equals
        // birthLunarYear + currentAge - 1. If 岁 is missing, sep is -1 and the whole string is
        // parsed.
        if (cycleVisible && !inYearScope && !yearCycleYear.isEmpty()) {
            labelText = yearCycleYear.replace("岁", "/");
            int sep = yearCycleYear.indexOf("岁");
            try {
                int ageYear = Integer.parseInt(yearCycleYear.substring(sep + 1).trim());
                isCurrentCycle = ageYear == birthLunarYear + currentAge - 1;
            } catch (NumberFormatException ignored) {}
        } else if (viewLevel == LuckModels.CycleType.ORIGINAL && !majorCycleAgeRange.isEmpty()) {
            // On the natal view a trailing 岁 is dropped for display, and the label is marked
            // current when its range holds currentAge.
            labelText = majorCycleAgeRange.endsWith("岁")
                    ? majorCycleAgeRange.substring(0, majorCycleAgeRange.length() - 1) : majorCycleAgeRange;
            isCurrentCycle = isInAgeRange(majorCycleAgeRange, currentAge);
        }
        if (labelText != null) {
            Label ageLabel = new Label(labelText);
            ageLabel.setFont(isCurrentCycle ? smallBoldFont : smallFont);
            ageLabel.getStyleClass().add(isCurrentCycle ? "text-danger" : "text-light");
            ageLabel.setPrefWidth(cardWidth);
            ageLabel.setMaxWidth(cardWidth);
            ageLabel.setAlignment(Pos.CENTER);
            ageLabel.setLayoutX(0);
            // The age label spans the card width, 103 px from the top (cardHeight - 72).
            ageLabel.setLayoutY(cardHeight - 72);
            cardOverlay.getChildren().add(ageLabel);
        }

        // Icons sit in a 16 px column that starts 19 px from the right edge, at x 141.
        int iconX = cardWidth - 19;

        // The 身宫 tag appears only on the natal view, as two stacked characters at y 79.
        if (isBody && viewLevel == LuckModels.CycleType.ORIGINAL) {
            VBox shenBox = new VBox(0);
            shenBox.setAlignment(Pos.CENTER);
            shenBox.getStyleClass().add("zw-shen-tag-v");
            Label shenLabel = new Label("身");
            Label gongLabel = new Label("宫");
            shenLabel.setFont(smallFont);
            gongLabel.setFont(smallFont);
            shenBox.getChildren().addAll(shenLabel, gongLabel);
            shenBox.setPrefWidth(16);
            shenBox.setLayoutX(iconX);
            shenBox.setLayoutY(79);
            cardOverlay.getChildren().add(shenBox);
        }

        if (!changsheng.isEmpty()) {
            VBox csBox = new VBox(0);
            csBox.setAlignment(Pos.CENTER);
            for (int i = 0; i < changsheng.length(); i++) {
                Label cl = new Label(String.valueOf(changsheng.charAt(i)));
                cl.setFont(bodyFont);
                cl.getStyleClass().add("text-secondary");
                cl.setPrefHeight(13);
                cl.setMinHeight(13);
                KnowledgeLinks.linkStar(cl, changsheng);
                csBox.getChildren().add(cl);
            }
            csBox.setPrefWidth(16);
            csBox.setLayoutX(iconX);
            // Characters stack upward from y 139 at 14 px each, so a two-character entry starts at
            // 111 and ends above the stem and branch block at 141.
            csBox.setLayoutY(139 - changsheng.length() * 14);
            cardOverlay.getChildren().add(csBox);
        }

        VBox ganzhiBox = new VBox(0);
        ganzhiBox.setAlignment(Pos.CENTER);
        Label hsLabel = new Label(hs);
        hsLabel.setFont(bodyBoldFont);
        hsLabel.getStyleClass().add("text-primary");
        hsLabel.setPrefHeight(13);
        hsLabel.setMinHeight(13);
        ganzhiBox.getChildren().add(hsLabel);
        Label ebLabel = new Label(eb);
        ebLabel.setFont(bodyBoldFont);
        ebLabel.getStyleClass().add("text-primary");
        ebLabel.setPrefHeight(13);
        ebLabel.setMinHeight(13);
        ganzhiBox.getChildren().add(ebLabel);
        ganzhiBox.setPrefWidth(16);
        ganzhiBox.setLayoutX(iconX);
        ganzhiBox.setLayoutY(141);
        cardOverlay.getChildren().add(ganzhiBox);

        // Registered last, so the caches hold exactly the nodes now in the grid; refreshStars
        // replaces the star-list entry.
        palaceNodeByIndex.put(idx, p);
        cardsByIndex.put(idx, card);
        starsPaneByIndex.put(idx, starsFlow);
        return card;
    }

    private Node buildStarColumn(String star, String brightness, String cssClass,
                                 JsonNode birthSihua, JsonNode majorSihua, JsonNode yearSihua, JsonNode monthSihua,
                                 Map<String, LuckModels.StarKind> highlights) {
        // Each character gets its own fixed box, stacked vertically, so a three-character name is
        // three boxes tall. Below come an optional brightness label and transformation badges in
        // the order natal, decade, year, month.
        VBox col = new VBox(0);
        col.setAlignment(Pos.TOP_CENTER);
        col.setPadding(new Insets(0, 1, 0, 1));
        initTextMetrics();

        // A highlighted star uses zw-star-zh plus the class of its kind. Otherwise it uses the
        // caller's class, with -dark added on a dark theme.
        LuckModels.StarKind hlKind = highlights != null ? highlights.get(star) : null;

        for (int i = 0; i < star.length(); i++) {
            Label l = new Label(String.valueOf(star.charAt(i)));
            l.setFont(bodyBoldFont);
            // Every glyph in these boxes gets the same offset, measured once on one bold test
            // character.
            l.setTranslateY(textBaselineShift);
            StackPane box = new StackPane(l);
            if (hlKind != null) {
                l.getStyleClass().add("zw-star-zh-fg");
                box.getStyleClass().addAll("zw-star-zh", sihuaStyleClass(hlKind));
            } else {
                l.getStyleClass().add(cssClass + (darkTheme ? "-dark" : ""));
            }
            setSquareSize(box, starSize);
            KnowledgeLinks.linkStar(l, star);
            col.getChildren().add(box);
        }
        if (!brightness.isEmpty()) {
            Label br = new Label(brightness);
            br.setFont(tinyFont);
            br.getStyleClass().add(brightnessClass(brightness));
            col.getChildren().add(br);
        }

        LuckModels.StarKind bk = sihuaOf(birthSihua, star);
        LuckModels.StarKind mk = sihuaOf(majorSihua, star);
        LuckModels.StarKind yk = sihuaOf(yearSihua, star);
        LuckModels.StarKind mzk = sihuaOf(monthSihua, star);
        // A 2 px spacer separates the name from the badges, and is added only when at least one
        // badge follows.
        if (bk != null || mk != null || yk != null || mzk != null) {
            Region gap = new Region();
            gap.setMinHeight(2);
            gap.setPrefHeight(2);
            col.getChildren().add(gap);
            if (bk != null) col.getChildren().add(buildSihuaBadge(bk, "zw-sihua-badge-birth"));
            if (mk != null) col.getChildren().add(buildSihuaBadge(mk, "zw-sihua-badge-major"));
            if (yk != null) col.getChildren().add(buildSihuaBadge(yk, "zw-sihua-badge-year"));
            if (mzk != null) col.getChildren().add(buildSihuaBadge(mzk, "zw-sihua-badge-month"));
        }

        return col;
    }

    /**
     * Width is pinned to s and height to the measured line height, so every star and badge box is
     * the same size whatever the glyph.
     */
    private static void setSquareSize(Region region, int s) {
        initTextMetrics();
        region.setMinWidth(s); region.setPrefWidth(s); region.setMaxWidth(s);
        region.setMinHeight(textLineHeight); region.setPrefHeight(textLineHeight); region.setMaxHeight(textLineHeight);
    }

    private Region buildSihuaBadge(LuckModels.StarKind kind, String cssClass) {
        // Badges use the same box size and glyph offset as star characters, so they line up in the
        // same column.
        Label label = new Label(sihuaText(kind));
        label.setFont(bodyBoldFont);
        label.getStyleClass().add("zw-star-zh-fg");
        label.setTranslateY(textBaselineShift);
        StackPane box = new StackPane(label);
        box.getStyleClass().addAll("zw-sihua-badge", cssClass);
        setSquareSize(box, starSize);
        return box;
    }

    private void onPalaceClicked(int idx, JsonNode p, String heavenlyStem) {
        // Clicking the selected palace again deselects it. Clicking another palace selects it and
        // highlights stars by its heavenly stem; refreshSelection then patches the built board.
        if (selectedPalaceIndex == idx) {
            selectedPalaceIndex = -1;
            highlightMap = new LinkedHashMap<>();

        } else {
            selectedPalaceIndex = idx;
            highlightMap = buildHighlights(heavenlyStem);
        }
        refreshSelection();
    }

    private Map<String, LuckModels.StarKind> buildHighlights(String heavenlyStem) {
        Map<String, LuckModels.StarKind> hl = new LinkedHashMap<>();
        // Returns an empty map for a missing stem, or for a stem with no entry in starHintsByName.
        if (heavenlyStem == null || heavenlyStem.isEmpty()) return hl;
        List<LuckModels.StarEntry> target = starHintsByName.get(heavenlyStem);
        if (target == null) return hl;
        // The set holds every name in any displayed palace's major, minor or adjective list, so a
        // hinted star is highlighted only if it is somewhere on the current board. Entries keep
        // the order of the hint list.
        Set<String> lookup = new LinkedHashSet<>();
        for (JsonNode p : palaceCopies) {
            for (String key : starListKeys) {
                JsonNode arr = p.get(key);
                if (arr == null || !arr.isArray()) continue;
                for (JsonNode s : arr) lookup.add(s.asText());
            }
        }
        for (LuckModels.StarEntry s : target) {
            if (lookup.contains(s.starName)) hl.put(s.starName, s.starKind);
        }
        return hl;
    }

    private void selectMajorCycle(int index) {
        // Indices outside majorCycles are ignored.
        if (index < 0 || index >= majorCycles.size()) return;
        // Choosing the selected decade again on a cycle view returns to the natal board with no
        // decade selected, whereas showLifePalace selects the current decade again.
        if (index == selectedMajorIndex && viewLevel != LuckModels.CycleType.ORIGINAL) {
            selectedMajorIndex = -1; selectedYearIndex = -1; selectedMonthIndex = -1;
            yearSpans.clear(); monthCycles.clear();
            viewLevel = LuckModels.CycleType.ORIGINAL;
            highlightMap = new LinkedHashMap<>(); selectedMajorRange = ""; selectedMajorBranchIndex = -1;
            titleLabel.setText("紫微斗数 · 命盘");
            resetToNatal(); yearPalaces = null; majorPalaces = null; ++requestVersion;
            refreshChart();
            return;
        }
        selectedMajorIndex = index;
        // Year and month choices and the cached layers of the previous decade are dropped.
        selectedYearIndex = -1; selectedMonthIndex = -1; monthCycles.clear();
        yearPalaces = null; majorPalaces = null;
        LuckModels.RecordEntry cycle = majorCycles.get(index);
        yearSpans = buildYearCycles(cycle);
        selectedMajorRange = cycle.ganName;
        viewLevel = LuckModels.CycleType.MAJOR_CYCLE;
        highlightMap = new LinkedHashMap<>(); selectedPalaceIndex = -1;
        int majorBranchIdx = -1;
        // The decade's branch is ganAlias after its first character, matched against branchNames.
        // Without a match, neither the title nor the palaces change.
        for (int i = 0; i < branchNames.length; i++) if (cycle.ganAlias.substring(1).equals(branchNames[i])) { majorBranchIdx = i; break; }
        if (majorBranchIdx >= 0) {
            selectedMajorBranchIndex = majorBranchIdx;
            titleLabel.setText("大限 · " + cycle.ganAlias + "(" + cycle.ganName + ")");
            loadMajorPalaces(majorBranchIdx);
        }
        // Only the luck table is rebuilt now; the board changes when loadMajorPalaces gets its
        // response.
        refreshCycleBar();
    }

    private void selectYearCycle(int index) {
        // Indices outside yearSpans are ignored. Choosing the selected year again on a year or
        // month view steps back to the decade view, using the cached decade palaces if any were
        // loaded.
        if (index < 0 || index >= yearSpans.size()) return;
        if (index == selectedYearIndex && (viewLevel == LuckModels.CycleType.YEAR_CYCLE || viewLevel == LuckModels.CycleType.MONTH_CYCLE)) {
            selectedYearIndex = -1; selectedMonthIndex = -1; monthCycles.clear();
            viewLevel = LuckModels.CycleType.MAJOR_CYCLE;
            highlightMap = new LinkedHashMap<>();
            yearPalaces = null; ++requestVersion;
            if (selectedMajorIndex >= 0 && selectedMajorIndex < majorCycles.size()) {
                LuckModels.RecordEntry c = majorCycles.get(selectedMajorIndex);
                titleLabel.setText("大限 · " + c.ganAlias + "(" + c.ganName + ")");
            }
            if (majorPalaces != null) showPalaces(majorPalaces);
            refreshChart();
            return;
        }
        LuckModels.TimeSpan span = yearSpans.get(index);
        selectedYearIndex = index; selectedMonthIndex = -1;
        viewLevel = LuckModels.CycleType.YEAR_CYCLE;
        highlightMap = new LinkedHashMap<>(); selectedPalaceIndex = -1;
        // Month pillars are worked out locally from the year, so the month row appears before the
        // palace request returns.
        monthCycles = SexagenaryCycle.yearMonthPillars(span.startYear);
        titleLabel.setText("流年 · " + span.startYear + "年");
        refreshCycleBar();
        // loadYearPalaces bumps requestVersion, which drops any decade response still pending.
        loadYearPalaces(span.startYear);
    }

    private void selectMonthCycle(int index) {
        // Both a valid month index and a selected year are required; otherwise nothing happens.
        if (index < 0 || index >= monthCycles.size()) return;
        if (selectedYearIndex < 0 || selectedYearIndex >= yearSpans.size()) return;
        // Choosing the selected month again returns to the year view, using the cached year
        // palaces.
        if (index == selectedMonthIndex && viewLevel == LuckModels.CycleType.MONTH_CYCLE) {
            selectedMonthIndex = -1; ++requestVersion;
            viewLevel = LuckModels.CycleType.YEAR_CYCLE;
            LuckModels.TimeSpan span = yearSpans.get(selectedYearIndex);
            titleLabel.setText("流年 · " + span.startYear + "年");
            if (yearPalaces != null) showPalaces(yearPalaces);
            refreshChart();
            return;
        }
        LuckModels.NameRecord month = monthCycles.get(index);
        LuckModels.TimeSpan span = yearSpans.get(selectedYearIndex);
        selectedMonthIndex = index;
        viewLevel = LuckModels.CycleType.MONTH_CYCLE;
        highlightMap = new LinkedHashMap<>(); selectedPalaceIndex = -1;
        titleLabel.setText("流月 · " + span.startYear + "年 " + month.shortName);
        refreshCycleBar();
        // The month's index in monthCycles is sent to the API. fullName and suffix are used only
        // to form the title.
        loadMonthPalaces(span.startYear, index, month.fullName, month.suffix);
    }

    private void loadMajorPalaces(int majorBranchIdx) {
        // Stem, branch and start age come from the palace at the decade's branch in palaceCopies,
        // that is, the copies on screen when the decade was clicked.
        JsonNode majorPal = palaceByBranch(majorBranchIdx);
        if (majorPal == null) return;
        String mStem = JsonUtils.getText(majorPal, "heavenlyStem", "");
        String mBranch = JsonUtils.getText(majorPal, "earthlyBranch", "");
        int mStartAge = parseAgeStart(JsonUtils.getText(majorPal, "majorCycleAgeRange", ""));
        // These are stored before the request starts, so a year or month chosen afterwards already
        // uses this decade even if its response has not arrived.
        majorStem = mStem; majorBranch = mBranch; majorStartAge = mStartAge;
        final long version = ++requestVersion;
        BackgroundTasks.runBackground(() -> {
            try {
                // The request uses dateTime, so an hour shift carries into the decade layer.
                var majorCycleJson = api.calculateMajorCycle(
                        dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute(), gender, longitude, latitude, mStem, mBranch, mStartAge);
                JsonNode root = JsonUtils.parseTree(majorCycleJson);
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    // On success the palaces are cached and shown; a response without palaces
                    // changes only the title.
                    if (root != null && root.has("palaces")) {
                        majorPalaces = root.get("palaces");
                        showPalaces(root.get("palaces"));
                        refreshChart();
                    } else titleLabel.setText("大限数据加载失败");
                });
            } catch (SessionExpiredException ignored) { // silent
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    titleLabel.setText("大限加载失败: " + ex.getMessage());
                });
            }
        });
    }

    private void loadYearPalaces(int targetYear) {
        // The year's stem and branch are the first character of pillarName's result and the rest
        // of it.
        String yearGz = SexagenaryCycle.pillarName(targetYear);
        String yStem = yearGz.substring(0, 1);
        String yBranch = yearGz.substring(1);
        final long version = ++requestVersion;
        BackgroundTasks.runBackground(() -> {
            try {
                // Read when the task runs, so these hold the values from the last
                // loadMajorPalaces, or empty strings and 0 if none has run yet.
                String mStem = majorStem;
                String mBranch = majorBranch;
                int mAge = majorStartAge;
                var yearCycleJson = api.calculateYearCycle(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute(), gender, longitude, latitude, yStem, yBranch, mStem, mBranch, mAge);
                JsonNode root = JsonUtils.parseTree(yearCycleJson);
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    if (root != null && root.has("palaces")) {
                        viewLevel = LuckModels.CycleType.YEAR_CYCLE;
                        yearPalaces = root.get("palaces");
                        titleLabel.setText("流年 · " + targetYear + "年");
                        showPalaces(yearPalaces);
                        refreshChart();
                    } else titleLabel.setText("流年数据加载失败");
                });
            } catch (SessionExpiredException ignored) { // silent
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    titleLabel.setText("流年加载失败: " + ex.getMessage());
                });
            }
        });
    }

    private void showPalaces(JsonNode palacesNode) {
        // Null or non-array input is ignored and the board keeps what it had. Otherwise the copies
        // replace palaceCopies and the cache is dropped, so the next refreshChart builds a new
        // board.
        if (palacesNode == null || !palacesNode.isArray()) return;
        palaceCopies.clear();
        for (JsonNode p : palacesNode) palaceCopies.add(p.deepCopy());
        resetCaches();
    }

    private JsonNode palaceByBranch(int branchIdx) {
        // Out-of-range indices give null. Otherwise it returns the first copy whose earthlyBranch
        // equals that branch name, or null when none does.
        if (branchIdx < 0 || branchIdx >= branchNames.length) return null;
        String target = branchNames[branchIdx];
        for (JsonNode p : palaceCopies) if (target.equals(JsonUtils.getText(p, "earthlyBranch", ""))) return p;
        return null;
    }

    private int parseAgeStart(String ageRange) {
        if (ageRange == null || ageRange.isEmpty()) return 0;
        // Drops everything from the first non-digit onward, so "16-25" gives 16. Text that starts
        // with a non-digit leaves an empty string and returns 0.
        String clean = ageRange.replaceAll("[^0-9].*", "");
        try { return Integer.parseInt(clean); } catch (NumberFormatException ignored) { return 0; }
    }

    // ==================== 工具方法 ====================

    private boolean isInAgeRange(String range, int age) {
        // Removes 岁 and requires exactly one dash: "6-15岁" holds ages 6 to 15 inclusive. A
        // non-positive age, any other shape, or non-numeric parts give false.
        if (range == null || range.isEmpty() || age <= 0) return false;
        String[] parts = range.replace("岁", "").split("-");
        if (parts.length != 2) return false;
        try {
            int from = Integer.parseInt(parts[0].trim());
            int to = Integer.parseInt(parts[1].trim());
            return age >= from && age <= to;
        } catch (NumberFormatException e) { return false; }
    }

    private String brightnessClass(String brightness) {
        // A null or unlisted brightness gets the same class as 不.
        if (brightness == null) return "zw-bright-bu";
        return switch (brightness) {
            case "庙" -> "zw-bright-miao";
            case "旺" -> "zw-bright-wang";
            case "得" -> "zw-bright-de";
            case "利" -> "zw-bright-li";
            case "不" -> "zw-bright-bu";
            case "陷" -> "zw-bright-xian";
            default -> "zw-bright-bu";
        };
    }

    private String cycleStyleClass(LuckModels.CycleType type) {
        // Returns null for ORIGINAL and any other unlisted type, which tells callers to use their
        // own default class.
        String base = switch (type) {
            case MAJOR_CYCLE -> "zw-cycle-major";
            case YEAR_CYCLE -> "zw-cycle-year";
            case MONTH_CYCLE -> "zw-cycle-month";
            default -> null;
        };
        return base != null ? base + (darkTheme ? "-dark" : "") : null;
    }

    private String sihuaStyleClass(LuckModels.StarKind k) {
        // Unlisted kinds share the 忌 class.
        return switch (k) {
            case LU -> "zw-star-zh-lu";
            case QUAN -> "zw-star-zh-quan";
            case KE -> "zw-star-zh-ke";
            case JI -> "zw-star-zh-ji";
            default -> "zw-star-zh-ji";
        };
    }

    private String sihuaText(LuckModels.StarKind k) {
        if (k == null) return "";
        return switch (k) {
            case LU -> "禄"; case QUAN -> "权"; case KE -> "科"; case JI -> "忌"; default -> "";
        };
    }

    private LuckModels.StarKind sihuaOf(JsonNode sihuaNode, String star) {
        // The node maps lu, quan, ke and ji to one star name each. The first key whose value
        // equals the star decides the kind, and a star that matches none gives null.
        if (sihuaNode == null || star == null || star.isEmpty()) return null;
        String[] keys = {"lu", "quan", "ke", "ji"};
        LuckModels.StarKind[] kinds = {LuckModels.StarKind.LU, LuckModels.StarKind.QUAN, LuckModels.StarKind.KE, LuckModels.StarKind.JI};
        for (int i = 0; i < keys.length; i++) {
            if (star.equals(JsonUtils.getText(sihuaNode, keys[i], ""))) return kinds[i];
        }
        return null;
    }

    private Label buildErrorLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("wx-gz-14", "text-danger");
        label.setPadding(new Insets(40));
        return label;
    }

    /**
     * Gives a node button behaviour for mouse and keyboard: a click, or Enter or Space while
     * focused, runs the action. Only those two keys are consumed. Setting the handlers replaces
     * any earlier mouse-click or key handler on the node.
     */
    private static void makeClickable(Node node, String accessibleText, Runnable action) {
        node.setCursor(Cursor.HAND);
        node.setFocusTraversable(true);
        node.setAccessibleRole(AccessibleRole.BUTTON);
        node.setAccessibleText(accessibleText);
        node.setOnMouseClicked(e -> action.run());
        node.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) {
                action.run();
                e.consume();
            }
        });
    }

    private void loadMonthPalaces(int targetYear, int monthIndex, String mName, String dir) {
        // The decade values are read when the request starts, whereas loadYearPalaces reads them
        // inside its task.
        String mStem = majorStem; String mBranch = majorBranch; int mAge = majorStartAge;
        String yearGz = SexagenaryCycle.pillarName(targetYear);
        String yStemParam = yearGz.substring(0, 1);
        String yBranchParam = yearGz.substring(1);
        final long version = ++requestVersion;
        BackgroundTasks.runBackground(() -> {
            try {
                // The month request sends the year's stem and branch, the month index and the
                // decade values, along with the birth time and gender.
                var monthCycleJson = api.calculateMonthCycle(
                        dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute(), gender,
                        yStemParam, yBranchParam, monthIndex, mStem, mBranch, mAge);
                JsonNode root = JsonUtils.parseTree(monthCycleJson);
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    if (root != null && root.has("palaces")) {
                        viewLevel = LuckModels.CycleType.MONTH_CYCLE;
                        showPalaces(root.get("palaces"));
                        refreshChart();
                        // The title is set after refreshChart and replaces the one
                        // selectMonthCycle set, using the month's full name, suffix and 月.
                        titleLabel.setText("流月 · " + targetYear + "年 " + mName + dir + "月");
                    } else titleLabel.setText("流月数据加载失败");
                });
            } catch (SessionExpiredException ignored) { // silent
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (version != requestVersion) return;
                    titleLabel.setText("流月加载失败: " + ex.getMessage());
                });
            }
        });
    }
}
