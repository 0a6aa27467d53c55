/*
 * Shows a chart result as a JavaFX pane: an app bar of back, AI, pivot, menu and cancel buttons
 * sits above a tab pane whose tabs are recreated from the request's parsed tree, the current
 * permissions and the hour-unknown flag. The 紫微斗数, 阴盘奇门 and 易经命卦 tabs are built on first selection
 * through a title-keyed supplier map, while the rest are built during each rebuild. showChart
 * swaps in a new tree and rebuilds. Selecting the hexagram tab starts two background requests
 * whose results, checked against a generation counter, rebuild that tab. One shared
 * pivot-selection model drives the ranking views, the banner and the button visibility.
 */
package com.welrinor.desktop.chart.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.aiprompt.AiPromptDialog;
import com.welrinor.desktop.aiprompt.CaseApprovalDialog;
import com.welrinor.desktop.aiprompt.PillarCorrectionDialog;
import com.welrinor.desktop.aiprompt.RejectReasonDialog;
import com.welrinor.desktop.bazi.ui.BaziMarker;
import com.welrinor.desktop.bazi.ui.BasicRankingTab;
import com.welrinor.desktop.bazi.ui.ChartDetailPane;
import com.welrinor.desktop.bazi.ui.ChineseAlmanac;
import com.welrinor.desktop.bazi.ui.HexagramCanvas;
import com.welrinor.desktop.bazi.ui.HexagramView;
import com.welrinor.desktop.bazi.ui.NotesTab;
import com.welrinor.desktop.bazi.ui.ProfessionalTab;
import com.welrinor.desktop.bazi.ui.QimenBoardView;
import com.welrinor.desktop.bazi.ui.ZiweiChartView;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.MembershipPrices;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.FeedbackData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 排盘结果主视图：顶栏、多个结果标签页（懒加载、权限门控）、临时太极点与审核操作。
 */
public class ChartResultView extends BorderPane {

    /**
     * Used only when building a lazy tab's content fails; sync failures are printed to standard
     * error instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChartResultView.class);

    /**
     * Passed to every content view, and used directly for the two hexagram calls and the rejection
     * post.
     */
    private final DesktopApiGateway apiClient;
    /**
     * Holds the birth inputs and the parsed result tree. showChart replaces the tree in place, and
     * resolveChartKey may write a customer id into it. Every rebuild reads the tree without a null
     * check.
     */
    private ChartRequest chartRequest;
    private TabPane tabPane;

    /** Tab 懒加载：title → 内容创建函数 */
    private final Map<String, Supplier<Node>> tabSuppliers = new HashMap<>();
    /**
     * Titles of lazy tabs whose real content has been created. A title that has a supplier but is
     * absent here gets loaded the next time its tab is selected. clearTabCache empties the set,
     * and createLazyTab removes a single title.
     */
    private final Set<String> loadedTabTitles = new HashSet<>();
    /**
     * Receives the customer id from the 修改资料 menu item; while it is null, that item does nothing.
     */
    private Consumer<String> editHandler;
    /**
     * Run by the back button and again after a review decision completes. Setting a non-null
     * action also reveals the back button.
     */
    private Runnable backAction;
    private Button backButton;
    private Label titleLabel;

    /** 易经卦数据缓存 */
    private JsonNode lifeGuaResult;
    /**
     * Together with lifeGuaResult, null means not yet fetched for the current chart. The
     * HexagramView supplier reads these fields and both loading flags when the tab content is
     * created, not when the supplier is registered.
     */
    private JsonNode monthlyGuaResult;
    private boolean lifeGuaLoading = false;
    private boolean monthlyGuaLoading = false;
    /** 命卦请求所属排盘的代次，showChart 时递增 */
    private int guaGeneration = 0;
    /**
     * Stays null until the first showChart, so tabs built by the constructor receive null pillars,
     * and so does a hexagram request made before any showChart. Afterwards it holds either an
     * empty list or exactly four strings in year, month, day, hour order.
     */
    private List<String> pillars = null;

    /** 专业细盘视图引用 */
    private ProfessionalTab professionalView;

    /** Tab 切换监听器 */
    private ChangeListener<Tab> tabChangeListener;

    /** 标记批量重建 Tab 期间，禁止触发懒加载（防异步竞态覆盖） */
    private volatile boolean suppressTabListener = false;

    /** 三点菜单按钮 */
    private Button menuButton;
    /**
     * The menu button's handler reads this field on each click, so replacing it in
     * rebuildContextMenu changes which menu opens.
     */
    private ContextMenu contextMenu;

    /** 临时太极点改盘：工具栏按钮 + 取消按钮 + 提示条 + 状态模型 */
    private Button pivotButton;
    private Button cancelPivotButton;
    private Label pivotBanner;
    /**
     * A single instance lasts for the whole view and is passed to both ranking views. Its
     * activeProperty is bound to the banner, the menu button and the cancel button, so activate
     * and clear update those three controls without further calls.
     */
    private final TextSelection pivotState = new TextSelection();
    /** 基本排盘视图引用，用于刷新 */
    private BasicRankingTab basicRankingView;

    /** 是否只读模式 */
    private final boolean readOnly;

    /** 审核用：后端案例 ID，非空时构建审核 Tab */
    private String caseId;

    /** 断事笔记视图引用（审核通过时导出数据） */
    private NotesTab judgementView;

    /** 反馈 JSON，用于断事笔记只读数据源和 AI 解读 */
    private String feedbackJson;

    /** 复核备注 */
    private String reviewNote;

    /** 解读记录 ID，非空时隐藏 AI 解读按钮 */
    private String interpretationId;

    /** 刷新回调 — 由断事笔记触发 */
    private Runnable refreshAction;

    /** 水印已添加标记 — 防止多次添加 */
    private boolean watermarkAdded = false;

    /**
     * The shorter constructors fill the remaining arguments with false or null and all end in the
     * seven-argument form.
     */
    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient) {
        this(chartRequest, apiClient, false, null);
    }

    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient, boolean readOnly) {
        this(chartRequest, apiClient, readOnly, null);
    }

    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient, boolean readOnly, String caseId) {
        this(chartRequest, apiClient, readOnly, caseId, null);
    }

    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient, boolean readOnly, String caseId, String feedbackJson) {
        this(chartRequest, apiClient, readOnly, caseId, feedbackJson, null);
    }

    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient, boolean readOnly, String caseId, String feedbackJson, String interpretationId) {
        this(chartRequest, apiClient, readOnly, caseId, feedbackJson, interpretationId, null);
    }

    public ChartResultView(ChartRequest chartRequest, DesktopApiGateway apiClient, boolean readOnly, String caseId, String feedbackJson, String interpretationId, String reviewNote) {
        this.chartRequest = chartRequest;
        this.apiClient = apiClient;
        this.readOnly = readOnly;
        this.caseId = caseId;
        this.feedbackJson = feedbackJson;
        this.interpretationId = interpretationId;
        this.reviewNote = reviewNote;
        // Runs last because building the app bar and the tabs reads readOnly, caseId, feedbackJson
        // and interpretationId; the request's tree must already be parsed at this point.
        initLayout();
    }

    // ===== Public API =====

    /** 设置案例 ID（审核面板需要） */
    public void setCaseId(String caseId) { this.caseId = caseId; }

    /** 添加使用默认透明度的水印 */
    public void addDefaultWatermark(String text) { addWatermark(text, -1); }

    /**
     * 在中心内容上叠加旋转的水印文字，只添加一次；opacity 为负时使用样式默认值。
     * 水印层不拦截鼠标事件。
     */
    public void addWatermark(String text, double opacity) {
        // Null or empty text returns without setting the flag, so a later call can still add a
        // watermark. Once the flag is set, any further call is ignored, even one with different
        // text.
        if (watermarkAdded || text == null || text.isEmpty()) return;

        // Normally the VBox installed by initLayout. Adding it to the StackPane moves it out of
        // this pane, and setCenter then puts the stack in its place.
        Node content = getCenter();
        if (content == null) return;

        VBox watermarkBox = new VBox(64);
        watermarkBox.setMouseTransparent(true);
        // Unmanaged, so the StackPane neither resizes nor aligns it. The overridden layoutChildren
        // gives it its preferred size, and the bindings below center it.
        watermarkBox.setManaged(false);
        watermarkBox.setRotate(-24);
        watermarkBox.setAlignment(Pos.CENTER);

        // Each of the five rows repeats the text four times with wide gaps, so the rotated block
        // is large enough to cover the content behind it.
        String rowText = text + "        " + text + "        " + text + "        " + text;
        for (int i = 0; i < 5; i++) {
            Label watermarkLabel = new Label(rowText);
            StyleHelper.addStyleClass(watermarkLabel, "watermark-text");
            if (opacity >= 0) watermarkLabel.setOpacity(opacity);
            watermarkLabel.setWrapText(false);
            watermarkBox.getChildren().add(watermarkLabel);
        }

        StackPane stack = new StackPane() {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                // Without this resize on every layout pass, the unmanaged box would keep a zero
                // size, because its parent never sizes it.
                watermarkBox.resize(watermarkBox.prefWidth(-1), watermarkBox.prefHeight(-1));
            }
        };
        stack.getChildren().addAll(content, watermarkBox);
        // Centers by offset, for example a stack 800 wide and a box 1200 wide give layoutX = (800
        // - 1200) / 2 = -200, so the overflow splits evenly on both sides. Rotation pivots on the
        // box's own center, so the block stays centered after the -24 degree turn.
        watermarkBox.layoutXProperty().bind(stack.widthProperty().subtract(watermarkBox.widthProperty()).divide(2));
        watermarkBox.layoutYProperty().bind(stack.heightProperty().subtract(watermarkBox.heightProperty()).divide(2));
        setCenter(stack);
        watermarkAdded = true;
    }

    /** 设置刷新回调 — 由断事笔记触发 */
    public void setRefreshAction(Runnable action) { this.refreshAction = action; }

    public void setEditHandler(Consumer<String> handler) {
        this.editHandler = handler;
    }

    public void setBackAction(Runnable action) {
        this.backAction = action;
        if (backButton != null) backButton.setVisible(action != null);
        // The title changes only when an action is given; clearing the action hides the button but
        // leaves the title text as it is.
        if (titleLabel != null && action != null) titleLabel.setText("排盘结果");
    }

    public void refreshTabContents() {
        if (tabPane == null) return;
        // Visits each tab's current content, whether that is the placeholder or the built view,
        // and redraws every HexagramCanvas it can reach.
        for (Tab tab : tabPane.getTabs()) {
            Node content = tab.getContent();
            if (content != null) {
                refreshNode(content);
            }
        }
    }

    /** 重建标签页与右键上下文菜单 — 权限状态变化后调用 */
    public void rebuildContextMenu() {
        if (tabPane == null) return;
        // rebuildTabs recreates every content tab, so new permissions show up on the tabs too.
        // Only an existing 审核 tab is reused.
        rebuildTabs();
        if (menuButton != null) {
            // The button's context menu is detached before a new one is built, then the fresh menu
            // is attached. Its items read permissions only at build time, so the menu has to be
            // rebuilt whenever those permissions change.
            menuButton.setContextMenu(null);
            contextMenu = buildContextMenu();
            menuButton.setContextMenu(contextMenu);
        }
    }

    private void refreshNode(Node node) {
        // A HexagramCanvas is refreshed, and the walk does not go inside it. Any other Parent is
        // searched recursively through its unmodifiable children, and leaf nodes are skipped.
        if (node instanceof HexagramCanvas) {
            ((HexagramCanvas) node).refresh();
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                refreshNode(child);
            }
        }
    }

    public void showChart(String eightCharData) {
        // The pivot is cleared first so that the rebuilt ranking views start without a temporary
        // pivot.
        pivotState.clear();
        chartRequest.setTree(JsonUtils.parseTree(eightCharData));
        // The pillars are taken from the tree that was just stored, so the hexagram requests and
        // the views created later use the new chart.
        pillars = extractPillars(chartRequest.getTree());
        // 重置命卦缓存，重新计算
        lifeGuaResult = null;
        monthlyGuaResult = null;
        lifeGuaLoading = false;
        monthlyGuaLoading = false;
        // Bumping the generation makes in-flight hexagram callbacks from the previous chart drop
        // their results and leave the loading flags alone. Because the flags were reset just
        // above, a new request can start at once.
        guaGeneration++;
        // 清除 Tab 缓存，防止旧 supplier 覆盖新内容
        clearTabCache();
        // Every content tab is recreated. Only an existing 审核 tab is reused.
        rebuildTabsExcept(new HashSet<>(Arrays.asList("基本信息", "基本排盘", "专业细盘", "断事笔记", "紫微斗数", "阴盘奇门", "易经命卦")));
    }

    // ===== 干支提取 =====

    private List<String> extractPillars(JsonNode tree) {
        // Returns an empty list when the tree or its eightChar node is missing. Otherwise it
        // always returns four entries, and a missing key adds "", so a pillar may be empty or hold
        // only a stem or only a branch.
        List<String> result = new ArrayList<>();
        if (tree == null) return result;
        JsonNode eightChar = tree.get("eightChar");
        if (eightChar == null) return result;
        String yearP = JsonUtils.getText(eightChar, "yearStem", "") + JsonUtils.getText(eightChar, "yearBranch", "");
        String monthP = JsonUtils.getText(eightChar, "monthStem", "") + JsonUtils.getText(eightChar, "monthBranch", "");
        String dayP = JsonUtils.getText(eightChar, "dayStem", "") + JsonUtils.getText(eightChar, "dayBranch", "");
        String hourP = JsonUtils.getText(eightChar, "hourStem", "") + JsonUtils.getText(eightChar, "hourBranch", "");
        result.add(yearP);
        result.add(monthP);
        result.add(dayP);
        result.add(hourP);
        return result;
    }

    // ===== 易经命卦加载 =====

    private void loadLifeGua() {
        // Each of the two results has at most one request in flight for the current chart. Its
        // flag is set here before the task starts and cleared through Platform.runLater or by
        // showChart, so flags and caches change only on the FX thread.
        final int generation = guaGeneration;
        // The two requests are independent: one can be in flight while the other result is already
        // cached, and each starts only when its own result is null and its flag is clear.
        if (lifeGuaResult == null && !lifeGuaLoading) {
            lifeGuaLoading = true;
            runAsync(() -> {
                try {
                    // Runs on the background thread and reads the request's tree and the pillars
                    // captured at call time.
                    int targetYear = computeYunXianEndYear();
                    String result = apiClient.calculateLiuNian(
                            chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(),
                            chartRequest.getHour(), chartRequest.getMinute(),
                            chartRequest.getGender(), chartRequest.getLongitude(), chartRequest.getLatitude(),
                            targetYear, pillars);
                    JsonNode node = JsonUtils.parseTree(result);
                    Platform.runLater(() -> {
                        // A callback whose generation is outdated belongs to an earlier chart and
                        // returns without touching the cache or the flag.
                        if (generation != guaGeneration) return;
                        lifeGuaResult = node;
                        lifeGuaLoading = false;
                        // Only the hexagram tab is recreated. It comes back as a lazy tab whose
                        // supplier reads the new cached results when selected, and the other tabs
                        // are reused as they are.
                        rebuildTabsExcept(new HashSet<>(Collections.singletonList("易经命卦")));
                    });
                } catch (Exception e) {
                    // A failure only clears the flag; nothing is rebuilt, so the tab keeps its
                    // current content. The next call to loadLifeGua, made when the tab is selected
                    // again or rebuilt while selected, starts a new request.
                    Platform.runLater(() -> { if (generation == guaGeneration) lifeGuaLoading = false; });
                }
            });
        }
        if (monthlyGuaResult == null && !monthlyGuaLoading) {
            monthlyGuaLoading = true;
            runAsync(() -> {
                try {
                    LocalDate now = LocalDate.now();
                    // The monthly request targets the almanac's current cycle year and today's
                    // month number, 1 to 12.
                    int cycleYear = ChineseAlmanac.getCurrentCycleYear();
                    String result = apiClient.calculateLiuYue(
                            chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(),
                            chartRequest.getHour(), chartRequest.getMinute(),
                            chartRequest.getGender(), chartRequest.getLongitude(), chartRequest.getLatitude(),
                            cycleYear, now.getMonthValue(), pillars);
                    JsonNode node = JsonUtils.parseTree(result);
                    Platform.runLater(() -> {
                        if (generation != guaGeneration) return;
                        monthlyGuaResult = node;
                        monthlyGuaLoading = false;
                        rebuildTabsExcept(new HashSet<>(Collections.singletonList("易经命卦")));
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> { if (generation == guaGeneration) monthlyGuaLoading = false; });
                }
            });
        }
    }

    /**
     * 委托 {@link BackgroundTasks#runNamed} 的轻量包装 — 命卦懒加载等业务异步入口。
     */
    private void runAsync(Runnable task) {
        // All chart-result background work goes through this named runner; the callbacks above
        // return to the FX thread on their own through Platform.runLater.
        BackgroundTasks.runNamed("welrinor-result-async", task);
    }

    /** 计算运限年份上限：匹配的周期年 + 运限分布中的最大年数（至少 82） */
    private int computeYunXianEndYear() {
        // Without a tree, or without hexagram data in it, the result is the matching cycle year
        // plus 82.
        int cycleYear = ChineseAlmanac.getCycleYearMatching(
                chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(), pillars);
        JsonNode tree = chartRequest.getTree();
        if (tree == null) return cycleYear + 82;
        // Reads the distributions from a nested lifeGuaResult node when the tree has one, and
        // otherwise from the top of the tree.
        JsonNode lifeGuaData = tree.has("lifeGuaResult") ? tree.get("lifeGuaResult") : tree;
        if (lifeGuaData == null) return cycleYear + 82;
        int maxYear = 0;
        String[] yunXianTypes = {"houTianYunXianDistribution", "yunXianDistribution"};
        // Both distribution arrays are scanned, and missing, non-array or empty ones are skipped.
        // For example, entries "1-10岁" and "81-90" give a maximum of 90, so the result is the
        // cycle year + 90.
        for (String type : yunXianTypes) {
            JsonNode dist = lifeGuaData.get(type);
            if (dist != null && dist.isArray() && dist.size() > 0) {
                for (JsonNode item : dist) {
                    int val = parseTrailingNumber(item.asText());
                    if (val > maxYear) maxYear = val;
                }
            }
        }
        // Raises small maxima to the floor: if the largest entry is "71-80", 80 becomes 82 and the
        // result is the cycle year + 82. With no entries at all, maxYear starts at 0 and is also
        // raised to 82.
        if (maxYear < 82) maxYear = 82;
        return cycleYear + maxYear;
    }

    /**
     * Returns the second digit run when the first pattern matches, otherwise the first run,
     * otherwise 0. Examples: "1-10岁" gives 10 and "81-90" gives 90. A single run of two or more
     * digits does not match the first pattern, so "75" gives 75. A lone
     * "7" gives 7. A run too long for int makes parseInt throw and falls through: "5-99999999999"
     * gives 5, and a single overlong run gives 0.
     */
    private int parseTrailingNumber(String text) {
        if (text == null || text.isEmpty()) return 0;
        Matcher m = Pattern.compile("(\\d+)[^\\d]+(\\d+)").matcher(text);
        // Only the first pair found is used: "1-10-20" matches with 1 and 10, so it gives 10, not
        // 20.
        if (m.find()) {
            try { return Integer.parseInt(m.group(2)); } catch (NumberFormatException ignored) {}
        }
        m = Pattern.compile("(\\d+)").matcher(text);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    // ===== 布局 =====

    private void initLayout() {
        // The app bar is built before the tabs because rebuildTabs ends by setting the pivot
        // button's visibility; if the button did not exist yet, that step would be skipped.
        setTop(buildAppBar());

        tabPane = new TabPane();
        rebuildTabs();

        // 临时太极点提示条，置于 TabPane 上方
        pivotBanner = new Label("点击天干或藏干，设为临时太极点（仅本次查看）");
        StyleHelper.addStyleClass(pivotBanner, "pivot-banner");
        pivotBanner.setMaxWidth(Double.MAX_VALUE);
        pivotBanner.setVisible(false);
        // The managed binding makes the hidden banner take no space. The visibility binding
        // overrides the setVisible call above and follows the pivot state.
        pivotBanner.managedProperty().bind(pivotBanner.visibleProperty());
        pivotBanner.visibleProperty().bind(pivotState.activeProperty());

        // The banner sits above the tab pane in one VBox, and that VBox is what addWatermark later
        // wraps.
        VBox centerContainer = new VBox(pivotBanner, tabPane);
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        setCenter(centerContainer);
    }

    private HBox buildAppBar() {
        HBox bar = new HBox();
        StyleHelper.addStyleClass(bar, "app-bar");
        bar.setPadding(new Insets(14, 20, 14, 20));
        bar.setAlignment(Pos.CENTER_LEFT);

        backButton = new Button("< 返回");
        StyleHelper.addStyleClass(backButton, "app-bar-back");
        backButton.setVisible(false);
        backButton.managedProperty().bind(backButton.visibleProperty());
        // The action is looked up when the button is clicked, so setBackAction can be called at
        // any time.
        backButton.setOnAction(e -> { if (backAction != null) backAction.run(); });

        titleLabel = new Label("星辰易学工具");
        StyleHelper.addStyleClass(titleLabel, "app-bar-title");
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 12));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // AI 解读按钮 — 显示在菜单左侧（已有解读记录时隐藏）
        boolean isReplay = interpretationId != null && !interpretationId.isEmpty();
        Button aiButton = new Button("AI 解读");
        StyleHelper.addStyleClass(aiButton, "app-bar-back");
        // Decided once, when the bar is built. A replay view, one with an interpretation id, never
        // shows the AI button.
        aiButton.setVisible(!isReplay);
        aiButton.setManaged(!isReplay);
        aiButton.setOnAction(e -> openAiInterpretation());

        // 改太极点按钮 — 基本排盘 / 专业细盘 Tab 显示
        pivotButton = new Button("🎯 换太极点");
        StyleHelper.addStyleClass(pivotButton, "app-bar-back");
        pivotButton.setTooltip(new Tooltip("临时切换排盘基准日干（不保存）"));
        pivotButton.setOnAction(e -> applyPivot());
        pivotButton.setVisible(false);
        pivotButton.managedProperty().bind(pivotButton.visibleProperty());
        // 注：visibility 由 updateAiButtonVisibility 同时控制（Tab 切换及改/取消太极点时调用）

        // 三点菜单按钮 — pivot 激活时隐藏，避免与「✕ 取消」并列出现
        menuButton = new Button("⋮");
        StyleHelper.addStyleClass(menuButton, "menu-dots-white");
        contextMenu = buildContextMenu();
        // Shows whatever menu the field holds at click time, just below the button with a 4-pixel
        // gap.
        menuButton.setOnAction(e -> contextMenu.show(menuButton, Side.BOTTOM, 0, 4));
        // While the pivot is active, the menu button is hidden and takes no space, and the cancel
        // button takes its place.
        menuButton.visibleProperty().bind(pivotState.activeProperty().not());
        menuButton.managedProperty().bind(menuButton.visibleProperty());

        // ✕ 取消按钮 — pivot 激活时显示，点击立即恢复
        cancelPivotButton = new Button("✕ 取消");
        StyleHelper.addStyleClass(cancelPivotButton, "pivot-cancel-btn");
        cancelPivotButton.setVisible(false);
        cancelPivotButton.visibleProperty().bind(pivotState.activeProperty());
        cancelPivotButton.managedProperty().bind(cancelPivotButton.visibleProperty());
        cancelPivotButton.setOnAction(e -> cancelPivot());

        bar.getChildren().addAll(backButton, titleLabel, spacer, aiButton, pivotButton, menuButton, cancelPivotButton);
        return bar;
    }

    /**
     * 按当前选中 Tab 同步「改太极点」按钮的可见性：
     * 仅在基本排盘 / 专业细盘且 pivotState 未激活时显示。
     * 三点菜单与 ✕ 取消按钮的可见性由 bind 自动处理。
     * 在 tabChangeListener 及 applyPivot / cancelPivot 中调用。
     */
    private void updateAiButtonVisibility() {
        if (pivotButton == null) return;
        // Reads the selected title. A missing tab pane or no selection yields "", which hides the
        // button.
        Tab selected = tabPane == null ? null : tabPane.getSelectionModel().getSelectedItem();
        String title = selected == null ? "" : selected.getText();
        // The button appears only on 基本排盘 or 专业细盘 while no pivot is active, because an active
        // pivot is undone with the cancel button instead.
        boolean rankingTab = isRankingTab(title) && !pivotState.isActive();
        pivotButton.setVisible(rankingTab);
    }

    /** 打开 AI 解读指令对话框 */
    private void openAiInterpretation() {
        try {
            // Any failure here, in feedback lookup or in building the dialog, ends in the generic
            // error alert below.
            FeedbackData feedbackData = buildFeedbackData();
            // Uses the same hour-unknown rule as the tabs. Any failure here, including a missing
            // tree, ends in the generic error alert. hasMaster is false: the dialog loads the
            // master review itself and hides the apply hint when one is active.
            AiPromptDialog dialog = new AiPromptDialog(getScene() == null ? null : getScene().getWindow(), chartRequest.getTree(),
                    chartRequest.isHourUnknown() || chartRequest.getTree().path("clientHourUnknown").asBoolean(false), apiClient,
                    feedbackData, resolveChartKey(chartRequest), false);
            // Applying from the dialog switches to the notes tab. That selection goes through the
            // tab listener, which also clears any active pivot.
            dialog.setOnApply(this::selectJudgementTab);
            dialog.showAndWait();
        } catch (Exception ex) {
            Alert err = new Alert(Alert.AlertType.ERROR);
            err.setTitle("错误");
            err.setHeaderText("无法打开 AI 解读指令");
            err.setContentText("打开失败，请重启应用后重试");
            err.initOwner(getScene() != null ? getScene().getWindow() : null);
            err.showAndWait();
        }
    }

    private void selectJudgementTab() {
        if (tabPane == null) return;
        // Every rebuild adds a 断事笔记 tab, locked or not. If the pane has no such tab, the method
        // does nothing.
        for (Tab tab : tabPane.getTabs()) {
            if ("断事笔记".equals(tab.getText())) {
                tabPane.getSelectionModel().select(tab);
                return;
            }
        }
    }

    /** 构建用于 AI 解读的数据源 — 优先只读数据源，其次本地已保存的反馈，否则新建 */
    private FeedbackData buildFeedbackData() {
        // resolveChartKey may write a customer id back into the request as a side effect.
        String chartKey = resolveChartKey(chartRequest);
        // The eight-character key is used only when a new, empty feedback record has to be created
        // in step 3.
        String eightCharKey = buildEightCharKey();

        // 1. 优先检查只读反馈快照
        if (feedbackJson != null && !feedbackJson.isEmpty()) {
            try {
                // The snapshot is expected to be an array of items. Each item's data is either a
                // JSON string or an object that is serialized back to text. The first item that
                // yields a non-null FeedbackData is returned.
                JsonNode arr = JsonUtils.parseTree(feedbackJson);
                if (arr != null && arr.isArray()) {
                    for (JsonNode item : arr) {
                        JsonNode dataNode = item.path("data");
                        String dataStr = dataNode.isTextual() ? dataNode.asText()
                                : (dataNode.isMissingNode() || dataNode.isNull() ? null : dataNode.toString());
                        if (dataStr != null && !dataStr.isEmpty()) {
                            FeedbackData fd = FeedbackData.fromJsonString(dataStr);
                            if (fd != null) return fd;
                        }
                    }
                }
            } catch (Exception ignored) {
                // JSON 解析失败，降级到本地构建
            }
        }

        // 2. 查找本地已保存的反馈
        List<String> fallbackKeys = new ArrayList<>();
        // The composite key joins year, month, day and hour with underscores, for example 1990, 5,
        // 12 and 8 give "1990_5_12_8".
        String composite = (chartRequest.getYear() + "_" + chartRequest.getMonth() + "_"
                + chartRequest.getDay() + "_" + chartRequest.getHour());
        fallbackKeys.add(composite);
        // When no customer id was found, chartKey already equals the composite, so the list ends
        // up empty and the same key is not looked up twice.
        fallbackKeys.removeIf(k -> k == null || k.isEmpty() || k.equals(chartKey));

        FeedbackData saved = FeedbackStore.getInstance().loadWithLegacy(chartKey, fallbackKeys.toArray(new String[0]));
        if (saved != null) return saved;

        // 3. 新建空反馈
        return FeedbackData.create(chartKey, eightCharKey);
    }

    private String buildEightCharKey() {
        try {
            // Returns "default" when the tree or its eightChar node is missing, when the joined
            // key is empty, or when any exception occurs.
            JsonNode eightChar = chartRequest.getTree() != null ? chartRequest.getTree().path("eightChar") : null;
            if (eightChar == null || eightChar.isMissingNode()) {
                return "default";
            }
            String yearStem = JsonUtils.getText(eightChar, "yearStem");
            String yearBranch = JsonUtils.getText(eightChar, "yearBranch");
            String monthStem = JsonUtils.getText(eightChar, "monthStem");
            String monthBranch = JsonUtils.getText(eightChar, "monthBranch");
            String dayStem = JsonUtils.getText(eightChar, "dayStem");
            String dayBranch = JsonUtils.getText(eightChar, "dayBranch");
            String hourStem = JsonUtils.getText(eightChar, "hourStem");
            String hourBranch = JsonUtils.getText(eightChar, "hourBranch");
            String key = yearStem + yearBranch + monthStem + monthBranch
                    + dayStem + dayBranch + hourStem + hourBranch;
            return key.isEmpty() ? "default" : key;
        } catch (Exception e) {
            return "default";
        }
    }

    // ===== 菜单 =====

    private ContextMenu buildContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("menu-floating");

        MenuItem editItem = createMenuItem("修改资料");
        editItem.setOnAction(e -> {
            // The customer id is checked again here because the request can change after the menu
            // is built.
            if (editHandler != null && chartRequest.getCustomerId() != null) {
                editHandler.accept(chartRequest.getCustomerId());
            }
        });
        // Hidden as well as disabled in read-only mode. Without a customer id the item stays visible
        // but disabled, and its action also checks for a null customer id.
        if (readOnly) {
            editItem.setVisible(false);
            editItem.setDisable(true);
        } else if (chartRequest.getCustomerId() == null || chartRequest.getCustomerId().isEmpty()) {
            editItem.setDisable(true);
        }

        MenuItem fixedItem = createMenuItem("四柱修正");
        // Permission is read at build time to label the item, and read again in the action below,
        // since the menu may be older than the current membership.
        if (!AppState.getInstance().canUseDesktop()) {
            fixedItem.setDisable(true);
            fixedItem.setText("四柱修正 · 钻石会员");
        }
        fixedItem.setOnAction(e -> {
            if (!AppState.getInstance().canUseDesktop()) {
                showFeatureLockedDialog();
                return;
            }
            showBaziCorrectionDialog();
        });

        MenuItem settingsItem = createMenuItem("排盘设置");
        settingsItem.setOnAction(e -> showPreferencesDialog());

        MenuItem syncItem = createMenuItem("同步记录与笔记");
        // Syncing needs both a signed-in user and desktop permission at build time. syncFromCloud
        // checks the login token again before starting.
        boolean canSync = AppState.getInstance().getCurrentUser() != null
                && AppState.getInstance().canUseDesktop();
        if (!canSync) {
            syncItem.setDisable(true);
        }
        syncItem.setOnAction(e -> syncFromCloud());

        menu.getItems().addAll(
            editItem,
            fixedItem,
            new SeparatorMenuItem(),
            settingsItem,
            new SeparatorMenuItem(),
            syncItem
        );

        return menu;
    }

    /**
     * 是否为"基本排盘"或"专业细盘" Tab。
     */
    private static boolean isRankingTab(String title) {
        // Null-safe: a null title matches neither name and yields false.
        return "基本排盘".equals(title) || "专业细盘".equals(title);
    }

    /** 改太极点 — 仅在基本排盘 / 专业细盘 Tab 可用，立即刷新当前 Tab */
    private void applyPivot() {
        Tab selected = tabPane == null ? null : tabPane.getSelectionModel().getSelectedItem();
        // Does nothing outside the two ranking tabs, even though the button is meant to be hidden
        // there already.
        if (selected == null || !isRankingTab(selected.getText())) return;
        // Activating first lets the refreshed view render in pivot-picking mode, and the bindings
        // show the banner and the cancel button.
        pivotState.activate();
        refreshTab(selected.getText());
        updateAiButtonVisibility();
    }

    /** 取消太极点 — 立即清空状态并刷新当前 Tab */
    private void cancelPivot() {
        // The state is cleared before the refresh, so the view redraws from the real day stem.
        pivotState.clear();
        Tab selected = tabPane == null ? null : tabPane.getSelectionModel().getSelectedItem();
        if (selected != null) refreshTab(selected.getText());
        updateAiButtonVisibility();
    }

    /** 刷新指定 Tab 标题对应的 view；其他 Tab 不处理 */
    private void refreshTab(String title) {
        // Other titles are ignored. A view that has not been built yet, and is still null, is
        // skipped.
        if ("基本排盘".equals(title)) {
            if (basicRankingView != null) basicRankingView.refresh();
        } else if ("专业细盘".equals(title)) {
            if (professionalView != null) professionalView.refresh();
        }
    }

    private void syncFromCloud() {
        AuthUser currentUser = AppState.getInstance().getCurrentUser();
        // A missing user or an empty token stops the sync with a notice, before any dialog or task
        // is created.
        if (currentUser == null || currentUser.getToken() == null || currentUser.getToken().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "请先登录后再同步");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        SyncService syncService = SyncService.getInstance();
        // Only one sync runs at a time, and a second request while one is running just shows a
        // notice.
        if (syncService.isSyncing()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "正在同步，请稍候");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        ProgressIndicator progress = new ProgressIndicator();
        Label statusLabel = new Label("正在从服务端同步...");
        statusLabel.setStyle("-fx-font-size: 14;");
        VBox content = new VBox(10, statusLabel, progress);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20));

        Alert progressAlert = new Alert(Alert.AlertType.INFORMATION);
        progressAlert.setHeaderText(null);
        progressAlert.setTitle("同步中");
        progressAlert.getDialogPane().setContent(content);
        // The single button has the CANCEL_CLOSE role, so clicking it only closes the dialog while
        // the sync keeps running in the background.
        progressAlert.getDialogPane().getButtonTypes().setAll(new ButtonType("后台运行", ButtonBar.ButtonData.CANCEL_CLOSE));
        progressAlert.show();

        BackgroundTasks.runNamed("sync-from-result", () -> {
            // Each progress message is sent to the FX thread to update the label. The label is
            // still updated after the dialog has been closed.
            boolean success = syncService.syncAll(currentUser, msg -> Platform.runLater(() -> statusLabel.setText(msg)));
            List<String> errors = syncService.getLastErrors();

            Platform.runLater(() -> {
                // A result is set before hiding because a JavaFX dialog closes only once it has a
                // result or a cancel-type button.
                progressAlert.setResult(ButtonType.CLOSE);
                progressAlert.hide();

                if (success) {
                    Alert done = new Alert(Alert.AlertType.INFORMATION, "同步完成，请切换到「排盘记录」标签页查看最新数据");
                    done.setHeaderText(null);
                    done.showAndWait();
                } else {
                    // An empty error list gives a generic network message; otherwise each
                    // collected error is shown on its own line.
                    String errMsg = errors.isEmpty() ? "同步失败，请检查网络后重试"
                            : "部分内容同步失败，请检查网络后重试：\n" + String.join("\n", errors);
                    System.err.println("[ResultView] " + errMsg);
                    Alert alert = new Alert(Alert.AlertType.ERROR, errMsg);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                }
            });
        });
    }

    private MenuItem createMenuItem(String text) {
        MenuItem item = new MenuItem(text);
        item.getStyleClass().add("menu-item-flat");
        return item;
    }

    // ===== Tab 懒加载 =====

    /** 清除所有 Tab 缓存（排盘数据变化时调用） */
    private void clearTabCache() {
        // Clears both the suppliers and the loaded marks together, so no title keeps a loaded mark
        // without its supplier.
        tabSuppliers.clear();
        loadedTabTitles.clear();
    }

    /** 创建懒加载 Tab — 显示占位符，首次切入时创建实际内容 */
    private Tab createLazyTab(String title, Supplier<Node> contentFactory) {
        // The tab first holds a loading placeholder in a ScrollPane. The tab listener later swaps
        // in a new ScrollPane around the supplier's result.
        Tab tab = new Tab(title);
        VBox placeholder = new VBox();
        placeholder.setAlignment(Pos.CENTER);
        placeholder.setSpacing(8);
        Label loadingLabel = new Label("🔄 加载中...");
        loadingLabel.setStyle("-fx-font-size: 14;");
        StyleHelper.addStyleClass(loadingLabel, "text-light");
        placeholder.getChildren().add(loadingLabel);
        ScrollPane scrollPane = new ScrollPane(placeholder);
        scrollPane.setFitToWidth(true);
        tab.setContent(scrollPane);
        tab.setClosable(false);
        // Registering the supplier and removing the loaded mark together make the next selection
        // of this title build fresh content.
        tabSuppliers.put(title, contentFactory);
        loadedTabTitles.remove(title);
        return tab;
    }

    // ===== Tab 构建 =====

    private void rebuildTabs() {
        // Callers rebuild to apply new permissions or display settings, so the content tabs are recreated (as in showChart).
        rebuildTabsExcept(new HashSet<>(Arrays.asList("基本信息", "基本排盘", "专业细盘", "断事笔记", "紫微斗数", "阴盘奇门", "易经命卦")));
    }

    /**
     * 重建标签页：已存在且不在 preservedTitles 中的 Tab 直接复用，其余重新创建。
     *
     * @param preservedTitles 需要重新创建（不复用）的 Tab 标题
     */
    private void rebuildTabsExcept(Set<String> preservedTitles) {
        // 整段重建期间禁止 Tab 切换触发懒加载，防止异步竞态覆盖新 supplier
        suppressTabListener = true;
        // The listener is removed and suppression is on for the whole rebuild, so replacing the
        // tab list and selecting a tab cannot start lazy loads or clear the pivot halfway through.
        try {
            // 先移除旧的 Tab 切换监听器，防止重建 Tab 时触发旧回调
            if (tabChangeListener != null && tabPane != null) {
                tabPane.getSelectionModel().selectedItemProperty().removeListener(tabChangeListener);
            }

            JsonNode tree = chartRequest.getTree();
            // All four permissions are read once per rebuild. The notes tab follows the
            // professional tab's permission.
            boolean hasProfessional = AppState.getInstance().canAccessProfessionalTab();
            boolean hasZiwei = AppState.getInstance().canAccessZiWei();
            boolean hasLifeGua = AppState.getInstance().canAccessLifeGua();
            boolean hasJudgementNotes = hasProfessional;
            // With the hour unknown, Ziwei, Qimen and the hexagram
            // tab get the locked placeholder whatever the membership. tree is dereferenced without
            // a null check, so the request must hold a parsed tree at construction and at every
            // rebuild.
            boolean hourUnknown = chartRequest.isHourUnknown()
                    || tree.path("clientHourUnknown").asBoolean(false);
            // Resolved once here; the professional tab's supplier captures the key.
            String chartKey = resolveChartKey(chartRequest);

            // 构建目标 Tab 列表
            Map<String, Supplier<Node>> newTabs = new LinkedHashMap<>();

            // 通用锁定占位 Supplier
            Supplier<Node> professionalSupplier = () -> createLockedTab("专业细盘", "注册登录后可用").getContent();
            Supplier<Node> notesSupplier = () -> createLockedTab("断事笔记", "注册登录后可用").getContent();
            Supplier<Node> ziweiSupplier = () -> createLockedTab("紫微斗数", hourUnknown ? "时辰未知，无法排盘" : "升级黄金会员后可用").getContent();
            Supplier<Node> qimenSupplier = () -> createLockedTab("阴盘奇门", hourUnknown ? "时辰未知，无法排盘" : "升级黄金会员后可用").getContent();
            Supplier<Node> lifeGuaSupplier = () -> createLockedTab("易经命卦", hourUnknown ? "时辰未知，无法排盘" : "升级钻石会员后可用").getContent();

            // ── 基本信息 ──
            newTabs.put("基本信息", () -> wrapWithDisclaimer(new ChartDetailPane(tree, apiClient, chartRequest.getName(), chartRequest.getBirthPlace())));

            // ── 基本排盘 ──
            newTabs.put("基本排盘", () -> {
                // Each time this supplier runs, the field is replaced, so refreshTab always
                // reaches the newest basic ranking view.
                this.basicRankingView = new BasicRankingTab(tree, apiClient, chartRequest.getName(),
                        this::showBaziCorrectionDialog, pivotState);
                return wrapWithDisclaimer(this.basicRankingView);
            });

            // ── 专业细盘 ──
            if (hasProfessional) {
                newTabs.put("专业细盘", () -> {
                    // Returned without the disclaimer wrapper, unlike the other content views.
                    professionalView = new ProfessionalTab(tree, apiClient, chartKey, chartRequest.getName(), readOnly, pivotState);
                    return professionalView;
                });
            } else {
                newTabs.put("专业细盘", professionalSupplier);
            }

            // ── 断事笔记 ──
            if (hasJudgementNotes) {
                // Notes become read-only for a read-only view, a feedback snapshot or a replayed
                // interpretation.
                boolean notesReadOnly = readOnly || (feedbackJson != null && !feedbackJson.isEmpty())
                        || (interpretationId != null && !interpretationId.isEmpty());
                newTabs.put("断事笔记", () -> {
                    NotesTab notesTab = new NotesTab(tree, apiClient, chartRequest, notesReadOnly, feedbackJson, interpretationId);
                    if (feedbackJson != null && !feedbackJson.isEmpty()) {
                        // Only a notes tab built from a feedback snapshot is kept for export when
                        // a review is approved; otherwise the previous reference stays.
                        judgementView = notesTab;
                    }
                    // Notes changes are passed to the refresh callback that is current when the
                    // change happens, not when the tab was built.
                    notesTab.setOnChanged(() -> { if (refreshAction != null) refreshAction.run(); });
                    return wrapWithDisclaimer(notesTab);
                });
            } else {
                newTabs.put("断事笔记", notesSupplier);
            }

            // An unknown hour takes priority over membership, so both tabs show the hour-unknown
            // placeholder.
            if (hourUnknown) {
                newTabs.put("紫微斗数", ziweiSupplier);
                newTabs.put("阴盘奇门", qimenSupplier);
            } else if (hasZiwei) {
                newTabs.put("紫微斗数", () -> wrapWithDisclaimer(new ZiweiChartView(
                        tree, apiClient, chartRequest,
                        chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(),
                        chartRequest.getHour(), chartRequest.getMinute(),
                        chartRequest.getGender(), chartRequest.getLongitude(), chartRequest.getLatitude(), pillars)));
                newTabs.put("阴盘奇门", () -> wrapWithDisclaimer(new QimenBoardView(
                        tree, apiClient, chartRequest, pillars)));
            } else {
                newTabs.put("紫微斗数", ziweiSupplier);
                newTabs.put("阴盘奇门", qimenSupplier);
            }

            if (hourUnknown) {
                newTabs.put("易经命卦", lifeGuaSupplier);
            } else if (hasLifeGua) {
                // The lambda reads the cached results and loading flags when it runs, so after a
                // hexagram request completes, the recreated tab shows the new data.
                newTabs.put("易经命卦", () -> wrapWithDisclaimer(new HexagramView(
                        tree, apiClient,
                        lifeGuaResult, monthlyGuaResult,
                        lifeGuaLoading, monthlyGuaLoading,
                        chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(),
                        chartRequest.getHour(), chartRequest.getMinute(),
                        chartRequest.getGender(), pillars)));
            } else {
                newTabs.put("易经命卦", lifeGuaSupplier);
            }

            // ── 审核 Tab ──
            if (caseId != null && !caseId.isEmpty()) {
                // Added only while a case id is set, so the audit tab disappears from the next
                // rebuild once the id is cleared.
                newTabs.put("审核", () -> createAuditTab().getContent());
            }

            // ── 记住旧选中 Tab ──
            Tab oldSelected = tabPane.getSelectionModel().getSelectedItem();
            // The selection is remembered by title, because the tab objects may all be replaced.
            String oldTitle = oldSelected == null ? null : oldSelected.getText();

            // ── 复用或新建 Tab ──
            Map<String, Tab> existingTabs = new LinkedHashMap<>();
            // Existing tabs are indexed by title, and a later tab with the same title replaces an
            // earlier one in the map.
            for (Tab t : tabPane.getTabs()) existingTabs.put(t.getText(), t);

            List<Tab> newTabList = new ArrayList<>();
            for (Map.Entry<String, Supplier<Node>> entry : newTabs.entrySet()) {
                String title = entry.getKey();
                Supplier<Node> contentSupplier = entry.getValue();
                Tab reuse = existingTabs.get(title);
                boolean preserved = preservedTitles.contains(title);

                // A reused tab keeps its content. For the three lazy titles, only the supplier is
                // replaced, and the loaded mark is kept, so content that was already built is not
                // rebuilt.
                if (reuse != null && !preserved) {
                    // 复用现有 Tab，更新懒加载 supplier
                    newTabList.add(reuse);
                    if ("紫微斗数".equals(title) || "阴盘奇门".equals(title) || "易经命卦".equals(title)) {
                        tabSuppliers.put(title, contentSupplier);
                    }
                    existingTabs.remove(title);
                } else if ("紫微斗数".equals(title) || "阴盘奇门".equals(title) || "易经命卦".equals(title)) {
                    // 懒加载 Tab — 清除 loaded 标记以便新 supplier 在切入时重新计算
                    Tab tab = createLazyTab(title, contentSupplier);
                    // A lazy tab starts with its placeholder until the listener, or the manual
                    // trigger at the end of this method, builds its content.
                    if (preserved) loadedTabTitles.remove(title);
                    newTabList.add(tab);
                } else {
                    // Eager tabs are built here, during the rebuild, so their views exist before
                    // anyone selects them.
                    Node node = contentSupplier.get();
                    Tab tab = new Tab(title);
                    tab.setClosable(false);
                    // BaziMarker 视图直接设为 content，不包 ScrollPane
                    if (node instanceof BaziMarker) {
                        // A BaziMarker view becomes the tab content directly; every other view is
                        // put in a width-fitting ScrollPane.
                        tab.setContent(node);
                    } else {
                        ScrollPane scrollPane = new ScrollPane(node);
                        scrollPane.setFitToWidth(true);
                        tab.setContent(scrollPane);
                    }
                    newTabList.add(tab);
                }
            }

            // Replacing the whole list at once drops any old tab whose title is gone, for example
            // 审核 after the case id is cleared.
            tabPane.getTabs().setAll(newTabList);

            // ── 重新选中保持之前的 Tab ──
            Tab selectedToKeep = null;
            // The same title is selected again if it survived; otherwise 基本排盘 is chosen, and
            // failing that, the first tab.
            if (oldTitle != null) {
                for (Tab t : newTabList) {
                    if (t.getText().equals(oldTitle)) { selectedToKeep = t; break; }
                }
            }
            if (selectedToKeep == null) {
                for (Tab t : newTabList) {
                    if ("基本排盘".equals(t.getText())) { selectedToKeep = t; break; }
                }
            }
            if (selectedToKeep == null && !newTabList.isEmpty()) selectedToKeep = newTabList.get(0);
            if (selectedToKeep != null) tabPane.getSelectionModel().select(selectedToKeep);

            // 所有结果 Tab 不可关闭
            for (Tab tab : newTabList) {
                // Tabs reused from a previous build get the same closable setting as new ones.
                tab.setClosable(false);
            }
        } finally {
            // 解除抑制标志 — 放入 finally 防止中途异常泄漏标志
            suppressTabListener = false;
        }

        // Tab 切换监听 — 懒加载实际内容
        tabChangeListener = (obs, oldTab, newTab) -> {
            // 重建期间抑制 — 防止异步线程回调覆盖已经新建的 supplier
            if (suppressTabListener) return;
            // Title-only lookups below mean a lazy tab is matched by its text, whatever the tab
            // object is.
            if (newTab == null) return;
            String title = newTab.getText();
            // 懒加载 Tab 首次显示时创建实际内容
            if (tabSuppliers.containsKey(title) && !loadedTabTitles.contains(title)) {
                // On failure, the error is logged and the loaded mark is not set, so the
                // placeholder stays and the next selection tries again.
                try {
                    Node content = tabSuppliers.get(title).get();
                    ScrollPane pane = new ScrollPane(content);
                    pane.setFitToWidth(true);
                    newTab.setContent(pane);
                    loadedTabTitles.add(title);
                } catch (Exception e) {
                    logger.error("懒加载 Tab {} 失败", title, e);
                }
            }
            // ── 切换 Tab 时自动取消太极点，并刷新离开的排名 Tab ──
            String oldTitle = oldTab == null ? null : oldTab.getText();
            // A pivot that is active or still holds a selection is cleared on every tab change.
            // The ranking tab just left is refreshed so it stops showing that pivot.
            if (pivotState.isActive() || pivotState.getText() != null) {
                pivotState.clear();
                if (isRankingTab(oldTitle)) refreshTab(oldTitle);
            }
            if ("易经命卦".equals(title)) {
                // The hexagram data is requested on every entry into this tab. The cache and the
                // loading flags turn repeat calls into no-ops.
                loadLifeGua();
            }
            // 从其他 Tab 切回专业细盘时通知视图
            if ("专业细盘".equals(title) && oldTab != null) {
                // Not called for the first selection, which has no old tab, nor from the manual
                // trigger below, which only fires for lazy tabs.
                ProfessionalTab pview = professionalView;
                if (pview != null) pview.onShown();
            }
            // 同步改太极点按钮的可见性
            updateAiButtonVisibility();
        };
        // Added only after the new list is in place and selected, so the rebuild itself fires no
        // callbacks.
        tabPane.getSelectionModel().selectedItemProperty().addListener(tabChangeListener);
        // 按当前 Tab 更新按钮可见性
        updateAiButtonVisibility();

        // 触发当前选中 Tab 懒加载
        Tab current = tabPane.getSelectionModel().getSelectedItem();
        // The selected lazy tab has to be loaded by hand, since its selection happened while the
        // listener was detached. The old tab passed is the same tab, so any pivot is cleared and
        // refreshed against that title.
        if (current != null && tabSuppliers.containsKey(current.getText())
                && !loadedTabTitles.contains(current.getText())) {
            tabChangeListener.changed(null, current, current);
        }
        // 若当前为易经命卦 Tab，触发异步加载
        if (current != null && "易经命卦".equals(current.getText())) {
            // If the manual trigger above has already called loadLifeGua, this second call finds
            // the flags set and starts nothing.
            loadLifeGua();
        }
    }

    /** 解析命盘 key：优先已有客户 id，其次由客户存储解析（并回写），最后按出生信息拼接。 */
    private static String resolveChartKey(ChartRequest req) {
        if (req.getCustomerId() != null && !req.getCustomerId().isEmpty()) {
            return req.getCustomerId();
        }
        // Consulted only when the request has no customer id yet.
        String customerKey = CustomerStore.getInstance().resolveCustomerId(req);
        if (customerKey != null && !customerKey.isEmpty()) {
            // Writing the key back means later calls, and any menu built afterwards, see it as the
            // customer id.
            req.setCustomerId(customerKey);
            // Written back, so later calls return on the first check without asking the store
            // again.
            return customerKey;
        }
        // 兜底：按出生信息拼出 key
        return req.getYear() + "_" + req.getMonth() + "_" + req.getDay() + "_" + req.getHour();
    }

    private Tab createRegionTab(String title, Region region) {
        Tab tab = new Tab(title);
        ScrollPane scrollPane = new ScrollPane(wrapWithDisclaimer(region));
        scrollPane.setFitToWidth(true);
        tab.setContent(scrollPane);
        return tab;
    }

    private Tab createLockedTab(String title, String lockedMessage) {
        Tab tab = new Tab(title);
        VBox lockBox = new VBox();
        lockBox.setAlignment(Pos.CENTER);
        lockBox.setSpacing(10);

        Label lockIcon = new Label("\uD83D\uDD12");
        lockIcon.setStyle("-fx-font-size: 48;");
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        titleLabel.getStyleClass().add("text-primary");
        Label msgLabel = new Label(lockedMessage);
        msgLabel.setStyle("-fx-font-size: 13;");
        msgLabel.getStyleClass().add("text-secondary");
        msgLabel.setWrapText(true);

        lockBox.getChildren().addAll(lockIcon, titleLabel, msgLabel);

        // Fits both width and height, so the lock message stays centered in the visible area.
        ScrollPane sp = new ScrollPane(lockBox);
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);
        tab.setContent(sp);
        tab.setClosable(false);
        return tab;
    }

    /** 构建审核 Tab — 通过/拒绝按钮，仅在有 caseId 时创建 */
    private Tab createAuditTab() {
        // The approve and reject buttons both call submitAudit, which reads the case id at the
        // moment it is clicked.
        Tab tab = new Tab("审核");
        VBox panel = new VBox(16);
        panel.setPadding(new Insets(20));
        panel.setAlignment(Pos.CENTER);

        Button approveBtn = new Button("通过审核");
        StyleHelper.addStyleClass(approveBtn, "btn-primary");
        approveBtn.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-size: 14;");
        approveBtn.setOnAction(e -> submitAudit(true));

        Button rejectBtn = new Button("拒绝审核");
        StyleHelper.addStyleClass(rejectBtn, "btn-primary");
        rejectBtn.setStyle("-fx-background-color: #F44336; -fx-text-fill: white; -fx-font-size: 14;");
        rejectBtn.setOnAction(e -> submitAudit(false));

        HBox btnBox = new HBox(20, approveBtn, rejectBtn);
        btnBox.setAlignment(Pos.CENTER);

        Label hint = new Label("请查看排盘结果后做出审核决定");
        hint.getStyleClass().add("text-secondary");

        panel.getChildren().addAll(hint, btnBox);
        ScrollPane sp = new ScrollPane(panel);
        sp.setFitToWidth(true);
        tab.setContent(sp);
        tab.setClosable(false);
        return tab;
    }

    /** 提交审核决定 — 通过时打开对话框，拒绝时输入原因后调 API */
    private void submitAudit(boolean approved) {
        // Without a case id, neither decision does anything.
        if (caseId == null || caseId.isEmpty()) return;

        if (approved) {
            // 审核通过：打开通过对话框，完成后返回
            int numericCaseId;
            try {
                // Approval needs a numeric case id; a non-numeric id returns silently, with no
                // dialog.
                numericCaseId = Integer.parseInt(caseId);
            } catch (NumberFormatException e) { return; }

            // Null unless a notes tab was built from a feedback snapshot, since only then is
            // judgementView set.
            String judgementJson = judgementView != null ? judgementView.exportJson() : null;
            // The scene is read without a null check, which works because the call comes from a
            // button shown in the scene. The back action runs once the approval dialog reports
            // completion.
            CaseApprovalDialog.openApprovalDialog(
                    getScene().getWindow(),
                    apiClient,
                    numericCaseId,
                    reviewNote,
                    judgementJson,
                    () -> { if (backAction != null) backAction.run(); }
            );
        } else {
            // 拒绝：输入原因后提交
            Optional<String> reasonOpt = RejectReasonDialog.askRejectReason(
                    getScene() == null ? null : getScene().getWindow());
            // An empty result means the reason dialog was cancelled, so nothing is posted.
            if (!reasonOpt.isPresent()) return; // 取消拒绝

            String reason = reasonOpt.get();
            BackgroundTasks.runNamed("audit-action", () -> {
                try {
                    // The case id is read on the background thread, inside the request path.
                    String path = "/api/v1/case-submissions/admin/" + caseId + "/reject";
                    // The body is a one-field JSON object built with Jackson, so quotes or
                    // newlines in the reason are escaped; a null reason is sent as "".
                    String body = new ObjectMapper().writeValueAsString(
                            Collections.singletonMap("reason", reason != null ? reason : ""));
                    apiClient.postJson(path, body);
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "已拒绝审核", ButtonType.OK);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                        // The success notice must be closed before the back action runs, because
                        // showAndWait blocks until then.
                        if (backAction != null) backAction.run();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        // The exception message is shown as is and may be null.
                        Alert alert = new Alert(Alert.AlertType.ERROR, "操作失败：" + ex.getMessage(), ButtonType.OK);
                        alert.setHeaderText(null);
                        alert.showAndWait();
                    });
                }
            });
        }
    }

    /** 包裹面板，并在下方附加免责声明 */
    private Region wrapWithDisclaimer(Region panel) {
        VBox wrapper = new VBox();
        wrapper.setPadding(new Insets(12, 0, 0, 0));
        // The panel takes all extra height, and the disclaimer stays under it with a 12-pixel gap
        // at the top.
        VBox.setVgrow(panel, Priority.ALWAYS);
        wrapper.getChildren().addAll(panel, createDisclaimer());
        return wrapper;
    }

    /** 免责声明 — 固定 */
    public static final String DISCLAIMER_TEXT = "当前内容信息仅供您娱乐使用，不等于专业测评，不代表价值评判，无任何现实指导意义，仅供娱乐参考。";

    private Label createDisclaimer() {
        // Wraps at any width because the label may grow to the container's full width.
        Label label = new Label(DISCLAIMER_TEXT);
        StyleHelper.addStyleClass(label, "disclaimer");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    // ===== 权限升级占位 =====

    @SuppressWarnings("unused")
    private VBox createUpgradePlaceholder(String featureName) {
        VBox placeholder = new VBox(16);
        placeholder.setAlignment(Pos.CENTER);
        StyleHelper.addStyleClass(placeholder, "placeholder");
        placeholder.setPadding(new Insets(40));

        // 锁图标
        Label lockIcon = new Label("\uD83D\uDD12");
        StyleHelper.addStyleClass(lockIcon, "placeholder-icon");

        // 标题
        Label titleLabel = new Label(featureName + " · 钻石会员专属");
        StyleHelper.addStyleClass(titleLabel, "placeholder-title");

        // 说明
        Label descLabel = new Label(
                "此功能需要升级到钻石会员（" + MembershipPrices.getThreeYearPrice() + "）方可使用。\n" +
                "钻石会员还可享受：命卦推算、四柱修正、桌面版完整使用权等全部高级功能。");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-default");
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.setMaxWidth(400);

        placeholder.getChildren().addAll(lockIcon, titleLabel, descLabel);
        return placeholder;
    }

    // ===== 功能锁定提示 =====

    private void showFeatureLockedDialog() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("功能锁定");
        alert.setHeaderText("此功能需要钻石会员");
        alert.setContentText(
                "命卦推算、四柱修正、紫微斗数、阴盘奇门等高级功能\n" +
                "需要升级到钻石会员（" + MembershipPrices.getThreeYearPrice() + "）方可使用。\n\n" +
                "请在「设置 → 会员中心」内微信扫码支付，或先用 " +
                MembershipPrices.getMonthlyPrice() + " 体验 1 个月黄金会员。");
        // The owner is set only when the view is in a scene; otherwise the alert opens without an
        // owner.
        alert.initOwner(getScene() != null ? getScene().getWindow() : null);
        alert.showAndWait();
    }

    // ===== 四柱修正弹窗 =====

    private void showBaziCorrectionDialog() {
        // Checked here as well, since the basic ranking view calls this method directly and skips
        // the menu's own check.
        if (!AppState.getInstance().canUseDesktop()) { showFeatureLockedDialog(); return; }
        try {
            // A missing tree raises an exception here, which ends in the error alert below.
            JsonNode eightChar = chartRequest.getTree().path("eightChar");
            String yearPillar = joinPillar(eightChar, "yearStem", "yearBranch");
            String monthPillar = joinPillar(eightChar, "monthStem", "monthBranch");
            String dayPillar = joinPillar(eightChar, "dayStem", "dayBranch");
            String hourPillar = joinPillar(eightChar, "hourStem", "hourBranch");

            Window owner = getScene() == null ? null : getScene().getWindow();
            PillarCorrectionDialog dialog = new PillarCorrectionDialog(
                    owner, yearPillar, monthPillar, dayPillar, hourPillar,
                    chartRequest.getYear(), chartRequest.getMonth(), chartRequest.getDay(),
                    chartRequest.getHour(), chartRequest.getMinute(),
                    chartRequest.getGender(), chartRequest.getLongitude(), chartRequest.getLatitude(), apiClient);
            dialog.showAndWait().ifPresent(result -> {
                if (result == null || result.isEmpty()) return;
                // A non-empty result is treated as new chart JSON and goes through showChart,
                // which rebuilds every content tab. A failure inside that rebuild is also caught
                // and shown with the same error alert.
                showChart(result);
            });
        } catch (Exception ex) {
            Alert err = new Alert(Alert.AlertType.ERROR);
            err.setTitle("错误");
            err.setHeaderText("无法打开四柱修正对话框");
            err.setContentText("打开失败，请重启应用后重试");
            err.initOwner(getScene() != null ? getScene().getWindow() : null);
            err.showAndWait();
        }
    }

    private String joinPillar(JsonNode eightChar, String stemKey, String branchKey) {
        String stem = JsonUtils.getText(eightChar, stemKey);
        String branch = JsonUtils.getText(eightChar, branchKey);
        return stem + branch;
    }

    // ===== 排盘设置弹窗 =====

    private void showPreferencesDialog() {
        Preferences prefs = Preferences.getInstance();
        // Both settings are read once, when the dialog opens; the controls start from these
        // values.
        boolean flowRightSelected = prefs.isFlowPillarsOnRight();
        String styleMode = prefs.getFortuneDisplayMode();

        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("排盘设置");
        dialog.setHeaderText(null);
        dialog.initOwner(getScene() != null ? getScene().getWindow() : null);
        dialog.getDialogPane().getStyleClass().add("dlg-pane");
        // The dialog pane lives in its own scene, so the theme stylesheets are added to it
        // explicitly.
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.getDialogPane().setMinWidth(320);

        VBox content = new VBox(14);
        content.setPadding(new Insets(16, 20, 8, 20));

        // ── 卡片1: 大运流年在右侧 ──
        VBox card1 = new VBox(6);

        Label title1 = new Label("大运流年在右侧");
        title1.getStyleClass().addAll("wx-gz-14", "text-bold", "text-primary");

        Label desc1 = new Label("排盘时大运、小运、流年等流柱显示在四柱右侧");
        desc1.getStyleClass().addAll("wx-gz-12", "text-secondary");
        desc1.setWrapText(true);

        ToggleButton switchToggle = createSwitch(flowRightSelected);

        HBox card1Row = new HBox();
        card1Row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(title1, Priority.ALWAYS);
        card1Row.getChildren().addAll(title1, switchToggle);

        card1.getChildren().addAll(card1Row, desc1);

        // ── 卡片2: 小运展示方式 ──
        VBox card2 = new VBox(6);

        Label title2 = new Label("小运展示");
        title2.getStyleClass().addAll("wx-gz-14", "text-bold", "text-primary");

        Label desc2 = new Label("小运的展示方式，部分理论认为小运仅供参考");
        desc2.getStyleClass().addAll("inline-alert", "inline-alert-info");
        desc2.setWrapText(true);

        ComboBox<String> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll("卡片单独展示", "跟随流年展示");
        // Only "hybrid" selects the follow-year option; any other stored value, including null,
        // shows the separate-card option.
        styleCombo.setValue("hybrid".equals(styleMode) ? "跟随流年展示" : "卡片单独展示");
        styleCombo.setPrefWidth(150);
        styleCombo.getStyleClass().add("combo-flat");

        HBox card2Row = new HBox();
        card2Row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(title2, Priority.ALWAYS);
        card2Row.getChildren().addAll(title2, styleCombo);

        card2.getChildren().addAll(card2Row, desc2);

        content.getChildren().addAll(card1, card2);

        dialog.getDialogPane().setContent(content);

        ButtonType cancelBtn = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType applyBtn = new ButtonType("应用", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(cancelBtn, applyBtn);

        // All work happens in the converter: Apply saves both preferences and rebuilds the tabs so
        // the ranking views pick them up. Both buttons return null, so showAndWait gives an empty
        // result.
        dialog.setResultConverter(bt -> {
            if (bt == applyBtn) {
                boolean newVal = switchToggle.isSelected();
                prefs.setFlowPillarsOnRight(newVal);
                prefs.setFortuneDisplayMode("跟随流年展示".equals(styleCombo.getValue()) ? "hybrid" : "separate");
                // 重建 Tab 以应用新设置
                rebuildTabs();
            }
            return null;
        });

        // Blocks until the dialog is closed; the settings are saved only if the user clicks Apply.
        dialog.showAndWait();
    }

    /** 创建简洁的胶囊式 Toggle 开关 */
    private ToggleButton createSwitch(boolean initOn) {
        // Minimum, preferred and maximum sizes are all set to 44 by 24, so layout never stretches
        // the switch.
        ToggleButton toggle = new ToggleButton();
        toggle.setSelected(initOn);
        toggle.setPrefWidth(44);
        toggle.setPrefHeight(24);
        toggle.setMinWidth(44);
        toggle.setMinHeight(24);
        toggle.setMaxWidth(44);
        toggle.setMaxHeight(24);
        updateSwitchStyle(toggle, initOn);
        // Keeps the style class in step with every later toggle, not just the initial one.
        toggle.selectedProperty().addListener((obs, old, sel) -> {
            updateSwitchStyle(toggle, sel);
        });
        return toggle;
    }

    /** 根据开关状态更新样式 */
    private void updateSwitchStyle(ToggleButton toggle, boolean on) {
        // Removing both classes before adding one leaves exactly one of them on the button,
        // however often it toggles.
        toggle.getStyleClass().removeAll("toggle-switch-on", "toggle-switch-off");
        toggle.getStyleClass().add(on ? "toggle-switch-on" : "toggle-switch-off");
    }

}
