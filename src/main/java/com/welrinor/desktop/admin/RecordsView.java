package com.welrinor.desktop.admin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.api.SessionExpiredException;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.storage.RecordStore;
import com.welrinor.desktop.storage.StoreRegistry;
import com.welrinor.desktop.store.CustomerStore;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.bazi.ui.BaziCalc;
import com.welrinor.desktop.ui.ChartRequestFactory;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * 排盘记录列表页面
 * 显示用户保存的排盘记录（或公开案例），支持搜索和分类筛选
 */
public class RecordsView extends BorderPane {

    private final CustomerStore customerStore = StoreRegistry.getCustomerStore();
    private final DesktopApiGateway apiClient = AppState.getInstance().getApiClient();
    private final AppState appState = AppState.getInstance();
    // 模式（"PUBLIC"=案例学习，"PRIVATE"=我的记录）
    private final String mode;

    private Label titleLabel;
    private Label subtitleLabel;
    private TextField searchField;
    private ScrollPane filterScroll;
    private HBox chipBar;
    private VBox cardList;
    private StackPane listStack;
    private VBox contentBox;
    private ScrollPane cardScroll;
    private VBox batchBar;
    private Button doneButton;
    private Button menuButton;
    private CheckBox selectAllBox;
    private VBox emptyState;
    private Label emptyTitle;
    private Label emptyDesc;
    private ProgressIndicator loadingIndicator;

    private List<Customer> allCustomers = new ArrayList<>();
    private List<Customer> visibleCustomers = new ArrayList<>();

    // 服务端返回的当前用户投稿状态（按 customerId 索引：状态/拒绝原因），仅 PRIVATE 模式使用
    private java.util.Map<String, java.util.Map<String, Object>> submissionsByCustomer = new java.util.HashMap<>();
    // 案例学习配额：服务端返回信息；非会员/接口异常时 quotaEnabled=false 不走配额
    private JsonNode quotaInfo = null;
    private boolean quotaEnabled = false;
    // PUBLIC：各案例 id 是否已解锁
    private final java.util.Map<String, Boolean> unlockedMap = new java.util.HashMap<>();
    // 头部配额标签："🔓 配额 N · 今日已解锁 x/y"
    private Label quotaLabel;

    // 分页渲染模型：由 applyFilters 生成「分组头 + 客户」的有序条目列表（rows），滚动触底时追加下一批卡片
    private static final int PAGE_SIZE = 100;
    private final List<Object> rows = new ArrayList<>();
    // 已渲染到界面的条数（rows[0..renderedCount) 的节点已进 cardList）
    private int renderedCount = 0;
    // 上一次过滤结果的渲染签名；过滤结果未变时 applyFilters 跳过全量重建，避免无意义的 UI 闪动
    private String lastRenderKey = null;

    /**
     * CustomerStore 监听器：mode=PRIVATE 才注册。
     * 用锁合并连续事件，避免 UI 反复 refreshRecords 造成闪动。
     */
    private final Runnable refreshTask = this::scheduleReload;
    private final Object refreshLock = new Object();
    private boolean refreshPending = false;

    // 当前用户投稿状态缓存时间（PRIVATE），过期后才重新拉取
    private static final long SUBMISSION_TTL_MS = 2 * 60 * 1000L;
    private volatile long submissionsLoadedAt = 0;
    private String lastUserKey = null;
    private final List<javafx.scene.Node> headerNodes = new ArrayList<>();
    private static final String SELECTED_STYLE = "-fx-background-color: -color-bg-default;";
    /** 最近一次粘顶计算时的滚动偏移；NaN 表示尚未计算 */
    private double lastScrollOffset = Double.NaN;
    /** 最近一次粘顶计算时的分组头数量；与 headerNodes.size() 比较可判定集合是否变化 */
    private int lastHighlightCount = -1;

    // 共享后台线程池（4 个守护线程），UI 线程只做 widget 操作
    private static final java.util.concurrent.ExecutorService WORKER_POOL =
            java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "welrinor-records");
                t.setDaemon(true);
                return t;
            });

    // 客户同步节流
    private static final long SYNC_INTERVAL_MS = 60_000L;
    private volatile long lastSyncAt = 0L;
    private volatile boolean syncing = false;

    private String categoryFilter = null;
    private boolean starredOnly = false;
    private boolean batchMode = false;
    private String batchAction = null;
    private Set<String> selectedIds = new HashSet<>();

    private Consumer<ChartRequest> onOpen;
    private Consumer<ChartRequest> onOpenInNewWindow;
    private Runnable onAddRecord;
    private Consumer<Customer> onEdit;
    private OpenHandler openHandler;

    // 最大内容宽度（1180px）
    private static final double MAX_CONTENT_WIDTH = 1180.0;
    private static final String VALID_STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String VALID_BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

    public RecordsView() {
        this("PRIVATE");
    }

    public RecordsView(String mode) {
        this.mode = mode;
        initLayout();
        // PUBLIC 模式不监听 CustomerStore 变更（列表来自服务端）
        if (!isPublic()) {
            customerStore.addListener(refreshTask);
        }
    }

    public void setOnOpen(Consumer<ChartRequest> handler) {
        this.onOpen = handler;
    }

    public void setOnOpenInNewWindow(Consumer<ChartRequest> handler) {
        this.onOpenInNewWindow = handler;
    }

    public void setOnAddRecord(Runnable handler) {
        this.onAddRecord = handler;
    }

    public void setOnEdit(Consumer<Customer> handler) {
        this.onEdit = handler;
    }

    public void setOpenHandler(OpenHandler handler) {
        this.openHandler = handler;
    }

    /** 是否为案例学习(PUBLIC)模式 */
    public boolean isPublic() {
        return "PUBLIC".equals(mode);
    }

    /**
     * 刷新头部配额标签。
     * PRIVATE 模式隐藏；PUBLIC 仅在 quotaEnabled 时展示「🔓 配额 N · 今日已解锁 x/y」。
     */
    private void refreshQuotaLabel() {
        if (quotaLabel == null) return;
        boolean show = isPublic() && quotaEnabled && quotaInfo != null;
        if (!show) {
            quotaLabel.setText("");
            quotaLabel.setVisible(false);
            return;
        }
        int total = quotaInfo.path("contributionBalance").asInt(0)
                + quotaInfo.path("monthlyRemaining").asInt(0);
        int todayUnlocked = quotaInfo.path("dailyUnlocks").asInt(0);
        int dailyLimit = quotaInfo.path("dailyLimit").asInt(0);
        quotaLabel.setText("🔓 配额 " + total + " · 今日已解锁 " + todayUnlocked + "/" + dailyLimit);
        quotaLabel.setVisible(true);
    }

    /** 取当前可用配额总数（赠送 + 月度剩余），未获取到返回 0 */
    private int getAvailableQuota() {
        if (quotaInfo == null) return 0;
        return quotaInfo.path("contributionBalance").asInt(0)
                + quotaInfo.path("monthlyRemaining").asInt(0);
    }

    /** 异步刷新配额信息（后台线程）→ Platform.runLater 更新标签，不阻塞 UI。 */
    private void refreshQuotaAsync() {
        runAsync(() -> {
            try {
                String qiJson = apiClient.getJson("/api/v1/case-quota/info");
                final JsonNode data = new ObjectMapper().readTree(qiJson).path("data");
                Platform.runLater(() -> {
                    quotaInfo = data;
                    refreshQuotaLabel();
                });
            } catch (Exception e) {
                System.err.println("[RecordsView] 刷新配额信息失败: " + e.getMessage());
            }
        });
    }

    /**
     * 从异常消息中提取服务端返回的 body.message（消息中 '|' 之后的 JSON 部分）。
     */
    private String extractErrorMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null) return null;
        int idx = msg.indexOf('|');
        if (idx >= 0 && idx + 1 < msg.length()) {
            try {
                JsonNode root = new ObjectMapper().readTree(msg.substring(idx + 1).trim());
                String text = root.path("message").asText(null);
                return (text != null && !text.isEmpty()) ? text : null;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public void reload() {
        loadRecords(false);
    }

    public void loadRecords(boolean forceSync) {
        runAsync(() -> {
            if (isPublic()) {
                loadPublicCases();
            } else {
                loadMyRecords(forceSync);
            }
        });
    }

    /**
     * PUBLIC：只读取服务端的案例学习库。
     */
    private void loadPublicCases() {
        if (!appState.isLoggedIn()) {
            Platform.runLater(() -> showPlaceholder("请先登录后查看案例学习"));
            return;
        }
        try {
            // 获取配额状态，决定锁定/解锁逻辑（管理员不查询）
            AuthUser currentUser = appState.getCurrentUser();
            boolean quotaOn = false;
            JsonNode qi = null;
            if (currentUser != null && !currentUser.isAdmin()) {
                try {
                    String qiJson = apiClient.getJson("/api/v1/case-quota/info");
                    qi = new ObjectMapper().readTree(qiJson).path("data");
                    quotaOn = qi.path("quotaEnabled").asBoolean(false);
                } catch (Exception e) {
                    System.err.println("[RecordsView] 查询案例配额失败: " + e.getMessage());
                }
            }

            String json = apiClient.getJson("/api/v1/sync/customers?scope=PUBLIC");
            JsonNode data = new ObjectMapper().readTree(json).path("data");
            List<Customer> remote = new ArrayList<>();
            java.util.Map<String, Boolean> unlocked = new java.util.HashMap<>();
            ObjectMapper mapper = new ObjectMapper();
            mapper.findAndRegisterModules();
            if (data.isArray()) {
                for (JsonNode node : data) {
                    Customer customer = mapper.convertValue(node, Customer.class);
                    remote.add(customer);
                    // 启用配额时记录每条是否已解锁（卡片据此显示徽章）
                    if (quotaOn) {
                        unlocked.put(node.path("id").asText(""), node.path("unlocked").asBoolean(false));
                    }
                }
            }
            final boolean finalQuotaOn = quotaOn;
            final JsonNode finalQi = qi;
            Platform.runLater(() -> {
                quotaEnabled = finalQuotaOn;
                quotaInfo = finalQi;
                unlockedMap.clear();
                unlockedMap.putAll(unlocked);
                allCustomers = remote;
                rebuildChips();
                applyFilters();
                refreshQuotaLabel();
            });
        } catch (SessionExpiredException e) {
            Platform.runLater(() -> showPlaceholder("登录已过期，请重新登录"));
        } catch (Exception e) {
            System.err.println("[RecordsView] PUBLIC 案例加载失败: " + e.getMessage());
            String errMsg = e.getMessage();
            if (errMsg != null && errMsg.contains("403")) {
                Platform.runLater(() -> showPlaceholder("案例学习为钻石会员专享，请升级会员"));
            } else {
                Platform.runLater(() -> showPlaceholder("加载案例失败，请检查网络"));
            }
        }
    }

    private void loadMyRecords(boolean forceSync) {
        // 第 1 步：立即显示本地数据，首屏不等网络
        List<Customer> local;
        try {
            local = customerStore.listCustomers();
        } catch (Exception e) {
            Platform.runLater(() -> showPlaceholder("加载记录失败: " + e.getMessage()));
            return;
        }
        Platform.runLater(() -> {
            allCustomers = local;
            rebuildChips();
            applyFilters();
        });
        // 未登录只有本地数据，无需同步
        if (!appState.isLoggedIn()) return;

        // 第 1.5 步：拉取投稿状态，不受下方同步节流影响
        loadSubmissionStatuses(false);

        // 第 2 步：按需网络同步（节流 60s + 禁止并发）
        if (!forceSync) {
            long now = System.currentTimeMillis();
            if (lastSyncAt > 0 && (now - lastSyncAt) < SYNC_INTERVAL_MS) {
                return; // 间隔内刚同步过，不连续发请求
            }
        }
        synchronized (this) {
            if (syncing) return; // 已有同步在跑
            syncing = true;
        }

        // 同步完成后静默刷新列表（内容无变化时 applyFilters 会因 lastRenderKey 跳过重建）
        WORKER_POOL.execute(() -> {
            try {
                SyncService.getInstance().syncCustomers(appState.getCurrentUser(), null);
            } catch (Exception e) {
                System.err.println("[RecordsView] 客户同步失败: " + e.getMessage());
            } finally {
                lastSyncAt = System.currentTimeMillis();
                syncing = false;
            }
            refreshRecords();
        });
    }

    private void loadSubmissionStatuses(boolean force) {
        Platform.runLater(() -> {
            String userKey = resolveUserKey();
            if (userKey == null) return;
            if (!force && submissionsLoadedAt > 0
                    && (System.currentTimeMillis() - submissionsLoadedAt) < SUBMISSION_TTL_MS) return;
            submissionsLoadedAt = System.currentTimeMillis();
            // 网络 + JSON 解析放后台，主线程只做最终 widget 操作
            WORKER_POOL.execute(() -> {
                java.util.Map<String, java.util.Map<String, Object>> map = fetchSubmissionStatuses();
                if (map == null) {
                    // 网络失败：重置缓存时间，下轮可重试
                    Platform.runLater(() -> submissionsLoadedAt = 0);
                    return;
                }
                Platform.runLater(() -> {
                    if (!userKey.equals(lastUserKey)) return; // 用户已切换，丢弃结果
                    submissionsByCustomer = map;
                    applyFilters();
                });
            });
        });
    }

    private String resolveUserKey() {
        com.welrinor.desktop.model.AuthUser currentUser = appState.getCurrentUser();
        String userKey = (currentUser != null && currentUser.getId() != null && currentUser.isLoggedIn())
                ? String.valueOf(currentUser.getId()) : null;
        if (userKey == null) {
            if (lastUserKey != null || !submissionsByCustomer.isEmpty()) {
                lastUserKey = null;
                submissionsLoadedAt = 0;
                submissionsByCustomer = new java.util.HashMap<>();
            }
            return null;
        }
        if (!userKey.equals(lastUserKey)) {
            lastUserKey = userKey;
            submissionsLoadedAt = 0;
            submissionsByCustomer = new java.util.HashMap<>();
        }
        return userKey;
    }

    /** 拉取投稿状态映射，返回 null 表示请求或解析失败 */
    private java.util.Map<String, java.util.Map<String, Object>> fetchSubmissionStatuses() {
        java.util.Map<String, java.util.Map<String, Object>> map = new java.util.HashMap<>();
        if (!appState.isLoggedIn()) return map;
        try {
            String json = apiClient.getJson("/api/v1/case-submissions/my?page=0&size=100");
            JsonNode content = new ObjectMapper().readTree(json).path("data").path("content");
            if (content.isArray()) {
                for (JsonNode node : content) {
                    String customerId = node.path("customerId").asText("");
                    if (!customerId.isEmpty()) {
                        map.putIfAbsent(customerId, new ObjectMapper().convertValue(
                                node, new TypeReference<Map<String, Object>>() {}));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[RecordsView] 加载我的提交记录失败: " + e.getMessage());
            return null;
        }
        return map;
    }

    private void scheduleReload() {
        if (isPublic()) return;
        synchronized (refreshLock) {
            if (refreshPending) return;
            refreshPending = true;
        }
        Platform.runLater(() -> {
            synchronized (refreshLock) {
                refreshPending = false;
            }
            refreshRecords();
        });
    }

    private void refreshRecords() {
        if (isPublic()) {
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshRecords);
            return;
        }
        resolveUserKey();
        List<Customer> local;
        try {
            local = customerStore.listCustomers();
        } catch (Exception e) {
            return;
        }
        allCustomers = local;
        rebuildChips();
        applyFilters();
    }

    /**
     * 手动全量同步（菜单「同步数据」），完成后重新渲染列表，失败时提示错误明细。
     */
    public void syncWithServer() {
        // 未登录时不发请求，提示用户先登录
        if (!appState.isLoggedIn()) {
            Alert tip = new Alert(Alert.AlertType.INFORMATION, "请先登录后再同步", ButtonType.OK);
            tip.setHeaderText(null);
            tip.showAndWait();
            return;
        }
        SyncService syncService = SyncService.getInstance();
        if (syncService.isSyncing()) {
            Alert tip = new Alert(Alert.AlertType.INFORMATION, "正在同步，请稍候", ButtonType.OK);
            tip.setHeaderText(null);
            tip.showAndWait();
            return;
        }
        runAsync(() -> {
            boolean success = syncService.syncAll(appState.getCurrentUser(), null);
            java.util.List<String> errors = syncService.getLastErrors();
            lastSyncAt = System.currentTimeMillis();
            List<Customer> snapshot = customerStore.listCustomers();
            Platform.runLater(() -> {
                allCustomers = snapshot;
                rebuildChips();
                applyFilters();
                if (!success) {
                    String msg = errors.isEmpty() ? "同步失败，请检查网络后重试"
                            : "部分内容同步失败，请检查网络后重试：\n" + String.join("\n", errors);
                    Alert tip = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
                    tip.setHeaderText(null);
                    tip.showAndWait();
                }
            });
        });
    }

    private void initLayout() {
        VBox header = buildHeader();
        buildCardList();

        batchBar = buildBatchBar();
        batchBar.setVisible(false);
        batchBar.managedProperty().bind(batchBar.visibleProperty());

        VBox body = new VBox(12, header, listStack, batchBar);
        VBox.setVgrow(listStack, Priority.ALWAYS);
        body.setPadding(new Insets(24));
        body.setMaxWidth(MAX_CONTENT_WIDTH);
        body.setMinWidth(0);
        contentBox = body;

        StackPane wrapper = new StackPane(body);
        StackPane.setAlignment(body, javafx.geometry.Pos.TOP_CENTER);
        setCenter(wrapper);

        widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() > 0) {
                double finalW = Math.min(newW.doubleValue(), MAX_CONTENT_WIDTH);
                body.setPrefWidth(finalW);
            }
        });

        if (!isPublic()) {
            reload();
        }
    }

    private VBox buildHeader() {
        VBox header = new VBox(12);

        titleLabel = new Label(isPublic() ? "案例学习" : "我的记录");
        StyleHelper.addStyleClass(titleLabel, "text-title");
        subtitleLabel = new Label(isPublic() ? "公开真实命例，供学习研究" : "");
        StyleHelper.addStyleClass(subtitleLabel, "text-secondary", "text-small");
        subtitleLabel.managedProperty().bind(subtitleLabel.textProperty().isNotEmpty());
        // 配额标签（仅 PUBLIC 模式动态显示）
        quotaLabel = new Label("");
        StyleHelper.addStyleClass(quotaLabel, "text-secondary", "text-small");
        quotaLabel.setVisible(false);
        quotaLabel.managedProperty().bind(quotaLabel.visibleProperty());
        VBox titleGroup = new VBox(2, titleLabel, subtitleLabel, quotaLabel);
        HBox.setHgrow(titleGroup, Priority.ALWAYS);

        menuButton = new Button("···");
        StyleHelper.addStyleClass(menuButton, "menu-dots");
        menuButton.setOnAction(e -> showFloatingMenu(menuButton));
        // PUBLIC 模式隐藏管理菜单
        if (isPublic()) {
            menuButton.setVisible(false);
            menuButton.setManaged(false);
        }

        doneButton = new Button("完成");
        StyleHelper.addStyleClass(doneButton, "btn-primary", "btn-xs");
        doneButton.setVisible(false);
        doneButton.setOnAction(e -> exitBatchMode());
        doneButton.managedProperty().bind(doneButton.visibleProperty());

        HBox titleRow = new HBox(12, titleGroup, menuButton, doneButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        HBox searchBar = new HBox(8);
        StyleHelper.addStyleClass(searchBar, "search-bar");
        searchBar.setPadding(new Insets(7, 12, 7, 12));
        searchBar.setAlignment(Pos.CENTER_LEFT);

        Label searchIcon = new Label("🔍");
        searchIcon.getStyleClass().add("text-xl");

        searchField = new TextField();
        searchField.setPromptText("搜索姓名/八字/电话");
        StyleHelper.addStyleClass(searchField, "flat-field");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        searchField.textProperty().addListener((obs, o, n) -> applyFilters());

        Button clearBtn = new Button("✕");
        StyleHelper.addStyleClass(clearBtn, "clear-btn");
        clearBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearBtn.managedProperty().bind(clearBtn.visibleProperty());
        clearBtn.setOnAction(e -> searchField.clear());

        searchBar.getChildren().addAll(searchIcon, searchField, clearBtn);
        searchField.focusedProperty().addListener((obs, o, ft) -> {
            searchBar.getStyleClass().remove("search-bar-focused");
            if (ft) {
                searchBar.getStyleClass().add("search-bar-focused");
            }
        });

        chipBar = new HBox(8);
        chipBar.setAlignment(Pos.CENTER_LEFT);

        filterScroll = new ScrollPane(chipBar);
        filterScroll.setFitToHeight(true);
        filterScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        filterScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        StyleHelper.addStyleClass(filterScroll, "filter-scroll");
        filterScroll.setPrefHeight(36);

        header.getChildren().addAll(titleRow, searchBar, filterScroll);
        return header;
    }

    private void buildCardList() {
        cardList = new VBox(8);
        cardList.setPadding(new Insets(4, 0, 16, 0));

        emptyState = new VBox(8);
        emptyState.getStyleClass().add("empty-state");
        Label icon = new Label("🗂");
        icon.getStyleClass().add("empty-state-icon");
        emptyTitle = new Label("");
        emptyTitle.getStyleClass().add("empty-state-title");
        emptyDesc = new Label("");
        emptyDesc.getStyleClass().add("empty-state-desc");
        emptyState.getChildren().addAll(icon, emptyTitle, emptyDesc);
        emptyState.setMaxWidth(Double.MAX_VALUE);

        loadingIndicator = new ProgressIndicator();
        loadingIndicator.setPrefSize(36, 36);
        loadingIndicator.setVisible(false);

        listStack = new StackPane();
        cardScroll = new ScrollPane(new VBox(cardList, emptyState));
        cardScroll.setFitToWidth(true);
        StyleHelper.addStyleClass(cardScroll, "scroll-flat");
        cardScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        cardScroll.vvalueProperty().addListener((obs, o, n) -> {
            // 分页（无限滚动）：滚动到 90% 时追加下一批
            if (n.doubleValue() > 0.9 && renderedCount < rows.size()) {
                renderNextBatch();
            }
            updateStickyHeaders();
        });
        cardScroll.viewportBoundsProperty().addListener((obs, o, n) -> updateStickyHeaders());
        listStack.getChildren().addAll(cardScroll, loadingIndicator);
    }

    private void showFloatingMenu(Button btn) {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("menu-floating");

        MenuItem addRecord = new MenuItem("添加记录");
        addRecord.getStyleClass().add("menu-item-flat");
        addRecord.setOnAction(e -> {
            if (onAddRecord != null) {
                onAddRecord.run();
            }
        });

        MenuItem groupManage = new MenuItem("分类管理");
        groupManage.getStyleClass().add("menu-item-flat");
        groupManage.setOnAction(e -> pullGroupsAndManage());

        MenuItem batchStar = new MenuItem("批量星标");
        batchStar.getStyleClass().add("menu-item-flat");
        batchStar.setOnAction(e -> enterBatchMode("star"));

        MenuItem starredOnlyItem = new MenuItem("星标八字");
        starredOnlyItem.getStyleClass().add("menu-item-flat");
        starredOnlyItem.setOnAction(e -> {
            starredOnly = !starredOnly;
            categoryFilter = null;
            rebuildChips();
            applyFilters();
        });

        MenuItem batchDelete = new MenuItem("批量删除");
        batchDelete.getStyleClass().add("menu-item-flat");
        batchDelete.setOnAction(e -> enterBatchMode("delete"));

        MenuItem syncItem = new MenuItem("同步数据");
        syncItem.getStyleClass().add("menu-item-flat");
        syncItem.setOnAction(e -> syncWithServer());

        menu.getItems().addAll(
                addRecord,
                new SeparatorMenuItem(),
                groupManage,
                batchStar,
                starredOnlyItem,
                batchDelete,
                new SeparatorMenuItem(),
                syncItem
        );

        menu.show(btn, javafx.geometry.Side.TOP, 0, 0);
    }

    private void rebuildChips() {
        chipBar.getChildren().clear();
        if (isPublic()) {
            String[] categories = {"全部", "普通", "君主", "历史名人", "商界", "娱乐", "文学", "僧道", "国外"};
            for (String cat : categories) {
                boolean isAll = "全部".equals(cat);
                boolean selected = isAll ? categoryFilter == null : cat.equals(categoryFilter);
                chipBar.getChildren().add(createChip(cat, selected, () -> {
                    categoryFilter = isAll ? null : cat;
                    starredOnly = false;
                    rebuildChips();
                    applyFilters();
                }));
            }
            return;
        }

        chipBar.getChildren().add(createChip("全部", categoryFilter == null && !starredOnly, () -> {
            categoryFilter = null;
            starredOnly = false;
            rebuildChips();
            applyFilters();
        }));
        for (String group : customerStore.listCategories()) {
            chipBar.getChildren().add(createChip(group, categoryFilter != null && categoryFilter.equals(group), () -> {
                categoryFilter = group;
                starredOnly = false;
                rebuildChips();
                applyFilters();
            }));
        }
        chipBar.getChildren().add(createChip("★收藏", starredOnly, () -> {
            starredOnly = !starredOnly;
            if (starredOnly) {
                categoryFilter = null;
            }
            rebuildChips();
            applyFilters();
        }));
        Button addBtn = new Button("+");
        StyleHelper.addStyleClass(addBtn, "chip-add");
        addBtn.setOnAction(e -> addGroup());
        chipBar.getChildren().add(addBtn);
    }

    private Button createChip(String text, boolean selected, Runnable action) {
        Button chip = new Button(text);
        chip.getStyleClass().add(selected ? "chip-sel" : "chip-nor");
        chip.setOnAction(e -> action.run());
        return chip;
    }

    private void enterBatchMode(String action) {
        batchMode = true;
        batchAction = action;
        selectedIds.clear();
        menuButton.setVisible(false);
        doneButton.setVisible(true);
        batchBar.setVisible(true);
        rebuildBatchBar();
        applyFilters();
    }

    private void exitBatchMode() {
        batchMode = false;
        selectedIds.clear();
        menuButton.setVisible(!isPublic());
        doneButton.setVisible(false);
        batchBar.setVisible(false);
        applyFilters();
    }

    private VBox buildBatchBar() {
        VBox bar = new VBox(5);
        StyleHelper.addStyleClass(bar, "batch-bar");
        bar.setPadding(new Insets(10, 0, 10, 0));
        return bar;
    }

    private void rebuildBatchBar() {
        batchBar.getChildren().clear();
        HBox top = new HBox(12);
        top.setAlignment(Pos.CENTER_LEFT);
        selectAllBox = new CheckBox("全选");
        StyleHelper.addStyleClass(selectAllBox, "form-check");
        selectAllBox.setOnAction(e -> {
            if (selectAllBox.isSelected()) {
                selectedIds = visibleCustomers.stream().map(Customer::getId).collect(Collectors.toSet());
            } else {
                selectedIds.clear();
            }
            applyFilters();
            updateSelectionCount();
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        if ("delete".equals(batchAction)) {
            Button deleteBtn = new Button("批量删除");
            StyleHelper.addDangerStyle(deleteBtn);
            deleteBtn.setOnAction(e -> confirmBatchDelete());
            top.getChildren().addAll(selectAllBox, spacer, deleteBtn);
        } else {
            Button starBtn = new Button("★ 收藏");
            StyleHelper.addPrimaryStyle(starBtn);
            starBtn.setOnAction(e -> setStarredBatch(true));
            Button unstarBtn = new Button("☆ 取消收藏");
            unstarBtn.setOnAction(e -> setStarredBatch(false));
            top.getChildren().addAll(selectAllBox, spacer, starBtn, unstarBtn);
        }

        Label count = new Label("已选 " + selectedIds.size() + " 项");
        StyleHelper.addStyleClass(count, "tip-text");
        batchBar.getChildren().addAll(top, count);
    }

    private void setStarredBatch(boolean starred) {
        if (selectedIds.isEmpty()) {
            return;
        }
        runAsync(() -> {
            customerStore.setStarred(new ArrayList<>(selectedIds), starred);
            Platform.runLater(() -> {
                exitBatchMode();
                reload();
            });
        });
    }

    private void toggleSelection(Customer customer, CheckBox cb) {
        if (selectedIds.contains(customer.getId())) {
            selectedIds.remove(customer.getId());
            cb.setSelected(false);
        } else {
            selectedIds.add(customer.getId());
            cb.setSelected(true);
        }
        selectAllBox.setSelected(!selectedIds.isEmpty() && selectedIds.size() == visibleCustomers.size());
        updateSelectionCount();
    }

    private void confirmBatchDelete() {
        if (selectedIds.isEmpty()) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "确定删除已选的 " + selectedIds.size() + " 条记录？", ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("批量删除");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                runAsync(() -> {
                    customerStore.removeCustomers(new ArrayList<>(selectedIds));
                    // 同时清理这些客户的本地解读记录
                    RecordStore rs = RecordStore.getInstance();
                    for (String id : selectedIds) {
                        rs.deleteByCustomerId(id);
                    }
                    Platform.runLater(() -> {
                        exitBatchMode();
                        reload();
                    });
                });
            }
        });
    }

    /** 按姓名/八字/电话匹配（忽略大小写）。 */
    private static boolean matchesCustomer(Customer c, String query) {
        String q = query.toLowerCase(java.util.Locale.ROOT);
        return containsIgnoreCase(c.getName(), q)
                || containsIgnoreCase(c.getEightCharDisplay(), q)
                || containsIgnoreCase(c.getPhone(), q);
    }

    private static boolean containsIgnoreCase(String value, String lowerQuery) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT).contains(lowerQuery);
    }

    private void applyFilters() {
        String q = searchField.getText() == null ? "" : searchField.getText().trim();
        List<Customer> base;
        if (isPublic()) {
            base = new ArrayList<>();
            for (Customer customer : allCustomers) {
                if (!q.isEmpty() && !matchesCustomer(customer, q)) {
                    continue;
                }
                base.add(customer);
            }
        } else if (!q.isEmpty()) {
            base = customerStore.searchByNameEightCharOrPhone(q);
        } else {
            base = new ArrayList<>(allCustomers);
        }
        Predicate<Customer> categoryPredicate;
        if (starredOnly) {
            categoryPredicate = Customer::isStarred;
        } else if (categoryFilter == null) {
            categoryPredicate = customer -> true;
        } else {
            categoryPredicate = customer -> categoryFilter.equals(customer.getCategory());
        }
        visibleCustomers = new ArrayList<>();
        for (Customer customer : base) {
            if (categoryPredicate.test(customer)) {
                visibleCustomers.add(customer);
            }
        }
        visibleCustomers.sort((left, right) -> {
            if (left.isStarred() != right.isStarred()) {
                return left.isStarred() ? -1 : 1;
            }
            if (left.getUpdateTime() == null && right.getUpdateTime() == null) return 0;
            if (left.getUpdateTime() == null) return 1;
            if (right.getUpdateTime() == null) return -1;
            return right.getUpdateTime().compareTo(left.getUpdateTime());
        });

        // 过滤结果未变化时直接返回，不做全量重建，避免滑动时的 UI 闪动
        String renderKey = buildRenderKey(q);
        if (renderKey.equals(lastRenderKey)) {
            return;
        }
        lastRenderKey = renderKey;

        // 空状态
        if (visibleCustomers.isEmpty()) {
            if (!q.isEmpty()) {
                showEmptyState("没有找到匹配的记录");
            } else if (isPublic()) {
                showEmptyState("暂无公开案例");
            } else {
                showEmptyState("暂无记录\n点击右上角「···」添加");
            }
            return;
        }

        // 构建条目列表 rows：[收藏标题, 收藏客户...] + 各首字母分组标题 + 分组客户
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        cardList.getChildren().clear();
        headerNodes.clear();
        rows.clear();
        renderedCount = 0;

        List<Customer> starredList = visibleCustomers.stream().filter(Customer::isStarred).collect(Collectors.toList());
        List<Customer> nonStarred = visibleCustomers.stream().filter(item -> !item.isStarred()).collect(Collectors.toList());

        // 收藏分组排在最前
        if (!starredList.isEmpty()) {
            rows.add("★ 收藏");
            rows.addAll(starredList);
        }

        Map<String, List<Customer>> groups = new LinkedHashMap<>();
        for (Customer customer : nonStarred) {
            groups.computeIfAbsent(groupKeyOf(customer), ignored -> new ArrayList<>()).add(customer);
        }
        List<String> groupKeys = new ArrayList<>(groups.keySet());
        groupKeys.sort((left, right) -> {
            if ("#".equals(left)) return 1;
            if ("#".equals(right)) return -1;
            return left.compareTo(right);
        });
        for (String groupKey : groupKeys) {
            rows.add(groupKey);
            rows.addAll(groups.get(groupKey));
        }

        // 分页渲染：首屏一批；剩余由滚动触底时 renderNextBatch 追加
        renderNextBatch();
    }

    /** 过滤结果渲染签名：含搜索词/分类/收藏/批量态/选中集（PUBLIC 配额）+ 客户关键字段；无变化时 applyFilters 跳过重建 */
    private String buildRenderKey(String q) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(mode).append('\u0001').append(q).append('\u0001').append(categoryFilter)
                .append('\u0001').append(starredOnly).append('\u0001').append(batchMode)
                .append('\u0001').append(batchAction).append('\u0001');
        if (batchMode) {
            sb.append(new java.util.TreeSet<>(selectedIds)).append('\u0001');
        }
        if (isPublic()) {
            sb.append(quotaEnabled).append('\u0001');
        }
        for (Customer customer : visibleCustomers) {
            sb.append(customer.getId()).append('\u0002')
              .append(customer.isStarred()).append('\u0002')
              .append(customer.getCategory()).append('\u0002')
              .append(customer.getUpdateTime()).append('\u0002');
            if (isPublic()) {
                sb.append(unlockedMap.getOrDefault(customer.getId(), false)).append('\u0002');
            } else {
                java.util.Map<String, Object> sub = submissionsByCustomer.get(customer.getId());
                sb.append(sub == null ? "" : sub.get("status")).append('\u0002')
                  .append(sub == null ? "" : sub.get("rejectReason")).append('\u0002');
            }
        }
        return sb.toString();
    }

    /** 追加下一批：从 rows[renderedCount..) 取最多 {@link #PAGE_SIZE} 条渲染为卡片，超出留待下次触底 */
    private void renderNextBatch() {
        int end = Math.min(renderedCount + PAGE_SIZE, rows.size());
        if (end <= renderedCount) return;
        java.util.List<Node> batch = new java.util.ArrayList<>(end - renderedCount);
        for (int i = renderedCount; i < end; i++) {
            Object item = rows.get(i);
            if (item instanceof String) {
                Label header = buildGroupHeader((String) item);
                headerNodes.add(header);
                batch.add(header);
            } else {
                batch.add(buildCard((Customer) item));
            }
        }
        cardList.getChildren().addAll(batch);
        renderedCount = end;
        Platform.runLater(this::updateStickyHeaders);
    }

    private void updateStickyHeaders() {
        // 粘顶表头：根据滚动偏移把当前所在分组的分组头顶到吸顶位置
        if (cardScroll == null || cardList == null) return;
        if (headerNodes.isEmpty()) {
            clearStickyHeaders();
            return;
        }

        Node content = cardScroll.getContent();
        Bounds viewport = cardScroll.getViewportBounds();
        if (content == null || viewport == null) return;
        double contentHeight = content.getBoundsInLocal().getHeight();
        double viewportHeight = viewport.getHeight();
        if (contentHeight <= viewportHeight) {
            clearStickyHeaders();
            return;
        }

        double available = contentHeight - viewportHeight;
        double scrollOffset = cardScroll.getVvalue() * available;
        // 仅当滚动偏移或分组头数量（分页追加会增加）变化时才重算
        int hCount = headerNodes.size();
        if (hCount == lastHighlightCount && Math.abs(scrollOffset - lastScrollOffset) < 0.5) return;
        lastScrollOffset = scrollOffset;
        lastHighlightCount = hCount;
        double offsetY = cardList.getBoundsInParent().getMinY();
        int activeIndex = -1;
        double headerHeight = headerNodes.get(0).getBoundsInLocal().getHeight();

        for (int i = 0; i < headerNodes.size(); i++) {
            double snapY = offsetY + headerNodes.get(i).getLayoutY();
            if (snapY > scrollOffset + 1) break;
            activeIndex = i;
        }

        for (int i = 0; i < headerNodes.size(); i++) {
            Node header = headerNodes.get(i);
            boolean pinned = false;
            double pinOffset = 0;
            if (i == activeIndex) {
                double snapY = offsetY + headerNodes.get(i).getLayoutY();
                double maxShift = Double.MAX_VALUE;
                if (i + 1 < headerNodes.size()) {
                    double nextY = offsetY + headerNodes.get(i + 1).getLayoutY();
                    maxShift = Math.max(0, nextY - snapY - headerHeight);
                }
                pinOffset = Math.min(Math.max(scrollOffset - snapY, 0), maxShift);
                pinned = pinOffset > 0;
            }
            // 仅值真正变化时才写属性，减少无用绘制
            if (Math.abs(header.getTranslateY() - pinOffset) > 0.01) {
                header.setTranslateY(pinOffset);
            }
            double topOrder = pinned ? 1 : 0;
            if (header.getViewOrder() != topOrder) {
                header.setViewOrder(topOrder);
            }
            // 吸顶的分组头加背景色，避免与下方卡片重叠显示
            String style = pinned ? SELECTED_STYLE : null;
            if (!Objects.equals(header.getStyle(), style)) {
                header.setStyle(style);
            }
        }
    }

    private void clearStickyHeaders() {
        for (Node header : headerNodes) {
            // 清除粘顶位移/置顶/背景，值变化才写
            if (header.getTranslateY() != 0) {
                header.setTranslateY(0);
            }
            if (header.getViewOrder() != 0) {
                header.setViewOrder(0);
            }
            if (header.getStyle() != null) {
                header.setStyle(null);
            }
        }
        lastScrollOffset = Double.NaN;
        lastHighlightCount = -1;
    }

    /**
     * 构建审核状态标签：待审核=蓝、已通过=绿、已拒绝=红；已拒绝点击提示原因
     */
    private Label buildStatusChip(java.util.Map<String, Object> info) {
        String status = String.valueOf(info.getOrDefault("status", ""));
        String text, style;
        switch (status) {
            case "pending":
                text = "待审核";
                style = "status-chip-info";
                break;
            case "approved":
                text = "已通过";
                style = "status-chip-ok";
                break;
            case "rejected":
                text = "已拒绝";
                style = "status-chip-danger";
                break;
            default:
                return null; // 其他状态：不展示
        }
        Label chip = new Label(text);
        StyleHelper.addStyleClass(chip, "status-chip", style);
        chip.setStyle("-fx-padding: 2 6; -fx-font-size: 11;");
        if ("rejected".equals(status)) {
            String reason = String.valueOf(info.getOrDefault("rejectReason", ""));
            chip.setCursor(javafx.scene.Cursor.HAND);
            chip.setOnMouseClicked(e -> {
                Alert a = new Alert(Alert.AlertType.WARNING,
                        "拒绝原因：" + (reason.isEmpty() ? "（未填写）" : reason),
                        ButtonType.OK);
                a.setTitle("审核未通过");
                a.setHeaderText(null);
                a.showAndWait();
                e.consume();
            });
        }
        return chip;
    }

    private VBox buildCard(Customer customer) {
        VBox card = new VBox(6);
        StyleHelper.addCardStyle(card);
        card.getStyleClass().add("card-hover");
        card.setMaxWidth(Double.MAX_VALUE);
        card.setCursor(javafx.scene.Cursor.HAND);

        String eightStr = customer.getEightCharDisplay();
        java.util.List<String> stems = new java.util.ArrayList<>();
        java.util.List<String> branches = new java.util.ArrayList<>();
        if (eightStr != null && !eightStr.isEmpty()) {
            splitEightChars(eightStr, stems, branches);
        }

        HBox topRow = new HBox(5);
        topRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox cb = new CheckBox();
        cb.setVisible(batchMode);
        cb.setManaged(batchMode);
        cb.setSelected(selectedIds.contains(customer.getId()));
        cb.setOnAction(e -> {
            if (cb.isSelected()) selectedIds.add(customer.getId());
            else {
                selectedIds.remove(customer.getId());
                selectAllBox.setSelected(false);
            }
            updateSelectionCount();
        });
        cb.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, e -> e.consume());

        Label nameLabel = new Label(valueOrDefault(customer.getName(), "未命名"));
        StyleHelper.addStyleClass(nameLabel, "text-title");

        String gender = valueOrDefault(customer.getGender(), "");
        if (!gender.isEmpty()) {
            Label genderTag = new Label(gender);
            StyleHelper.addStyleClass(genderTag, "tag-secondary");
            topRow.getChildren().addAll(cb, nameLabel, genderTag);
        } else {
            topRow.getChildren().addAll(cb, nameLabel);
        }

        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);
        topRow.getChildren().add(topSpacer);

        String group = customer.getCategory();
        if (group != null && !group.isEmpty()) {
            Label groupTag = new Label(group);
            StyleHelper.addStyleClass(groupTag, "tag-category");
            topRow.getChildren().add(groupTag);
        }

        // 审核状态标签：待审核=蓝、已通过=绿、已拒绝=红（点击看原因）；仅 PRIVATE 显示
        java.util.Map<String, Object> submitInfo = submissionsByCustomer.get(customer.getId());
        if (!isPublic() && submitInfo != null) {
            Label chip = buildStatusChip(submitInfo);
            if (chip != null) topRow.getChildren().add(chip);
        }

        // 优质案例等级徽章（仅 PUBLIC + quotaEnabled 显示）
        if (isPublic() && quotaEnabled) {
            boolean needShowPrice = !Boolean.TRUE.equals(unlockedMap.getOrDefault(customer.getId(), false));
            Label qualityBadge = buildQualityBadge(customer, needShowPrice);
            if (qualityBadge != null) {
                topRow.getChildren().add(qualityBadge);
            }
        }

        // 锁定标识：PUBLIC 且未解锁时显示
        if (isPublic() && quotaEnabled && !Boolean.TRUE.equals(unlockedMap.getOrDefault(customer.getId(), false))) {
            Label lockLabel = new Label("🔒");
            StyleHelper.addStyleClass(lockLabel, "tag-secondary");
            topRow.getChildren().add(lockLabel);
        }

        if (customer.isStarred()) {
            Label starLabel = new Label("★");
            starLabel.getStyleClass().addAll("text-warning", "text-xl");
            topRow.getChildren().add(starLabel);
        }

        if (!stems.isEmpty()) {
            topRow.getChildren().add(buildEightCharRow(stems));
        }
        card.getChildren().add(topRow);

        HBox bottomRow = new HBox(10);
        bottomRow.setAlignment(Pos.CENTER_LEFT);

        String dateStr = describeBirth(customer);
        if (!dateStr.isEmpty()) {
            Label dateLabel = new Label(dateStr);
            StyleHelper.addStyleClass(dateLabel, "text-secondary", "text-small");
            dateLabel.setWrapText(true);
            bottomRow.getChildren().add(dateLabel);
        }

        Region bottomSpacer = new Region();
        HBox.setHgrow(bottomSpacer, Priority.ALWAYS);
        bottomRow.getChildren().add(bottomSpacer);

        if (!branches.isEmpty()) {
            bottomRow.getChildren().add(buildEightCharRow(branches));
        }
        card.getChildren().add(bottomRow);

        card.setOnMouseClicked(event -> {
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (batchMode) {
                toggleSelection(customer, cb);
                return;
            }
            System.out.println("[RecordsView] Card clicked: " + valueOrDefault(customer.getName(), "?"));
            openRecord(customer, false);
        });

        ContextMenu menu = new ContextMenu();
        MenuItem open = new MenuItem("新窗口打开");
        open.setOnAction(e -> openRecord(customer, true));

        MenuItem edit = new MenuItem("编辑");
        // 案例学习(PUBLIC)记录对非管理员只读
        boolean isPublic = "PUBLIC".equalsIgnoreCase(customer.getScope());
        boolean isAdmin = appState.getCurrentUser() != null && appState.getCurrentUser().isAdmin();
        boolean canEdit = !isPublic || isAdmin;
        edit.setDisable(!canEdit);
        edit.setOnAction(e -> {
            if (onEdit != null) {
                onEdit.accept(customer);
            }
        });

        MenuItem changeGroup = new MenuItem("修改分类");
        changeGroup.setDisable(!canEdit);
        changeGroup.setOnAction(e -> changeCategory(customer));

        MenuItem star = new MenuItem(customer.isStarred() ? "取消收藏" : "收藏");
        star.setOnAction(e -> toggleStarred(customer));

        // 管理员发布到公域 vs 用户提交审核；仅非 PUBLIC 记录可见
        MenuItem publishItem = new MenuItem("发布到公域案例库");
        publishItem.setOnAction(e -> submitCase(customer));
        boolean adminPublish = isAdmin && !isPublic;
        publishItem.setVisible(adminPublish);

        MenuItem submitCaseItem = new MenuItem("提交案例审核");
        submitCaseItem.setOnAction(e -> submitCase(customer));
        boolean userSubmit = !isAdmin && !isPublic;
        submitCaseItem.setVisible(userSubmit);

        MenuItem delete = new MenuItem("删除");
        delete.getStyleClass().add("text-danger");
        delete.setDisable(!canEdit);
        delete.setOnAction(e -> deleteRecord(customer));

        menu.getItems().addAll(open, new SeparatorMenuItem(), edit, changeGroup, star);
        if (adminPublish) menu.getItems().add(new SeparatorMenuItem());
        if (adminPublish) menu.getItems().add(publishItem);
        if (userSubmit) menu.getItems().add(new SeparatorMenuItem());
        if (userSubmit) menu.getItems().add(submitCaseItem);
        menu.getItems().add(new SeparatorMenuItem());
        menu.getItems().add(delete);
        card.setOnContextMenuRequested(e -> menu.show(card, e.getScreenX(), e.getScreenY()));
        return card;
    }

    private void splitEightChars(String eightStr, List<String> stems, List<String> branches) {
        String[] values = eightStr.trim().split("\\s+");
        for (int i = 0; i < 4; i++) {
            String value = i < values.length ? values[i] : "";
            String stem = value.length() >= 1 ? String.valueOf(value.charAt(0)) : "";
            String branch = value.length() >= 2 ? String.valueOf(value.charAt(1)) : "";
            if (i == 3) {
                if (stem.isEmpty() || !VALID_STEMS.contains(stem)) {
                    stem = "*";
                }
                if (branch.isEmpty() || !VALID_BRANCHES.contains(branch)) {
                    branch = "*";
                }
            }
            stems.add(stem);
            branches.add(branch);
        }
    }

    private HBox buildEightCharRow(List<String> values) {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER_LEFT);
        for (String value : values) {
            Label label = new Label(value);
            if ("*".equals(value)) {
                label.getStyleClass().addAll("wx-gz-14", "wx-gz-bold", "fortune-sub-12-light");
            } else {
                BaziCalc.styleElementBoldLabel(label, value, 14);
            }
            row.getChildren().add(label);
        }
        return row;
    }

    private void addGroup() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("添加分组");
        dialog.setHeaderText(null);
        dialog.setContentText("请输入分组名称：");
        dialog.getDialogPane().getStyleClass().add("text-md");
        dialog.showAndWait().ifPresent(name -> {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                runAsync(() -> {
                    customerStore.addCategory(trimmed);
                    Platform.runLater(() -> {
                        rebuildChips();
                        applyFilters();
                    });
                });
            }
        });
    }

    private void pullGroupsAndManage() {
        Alert loading = new Alert(Alert.AlertType.INFORMATION, "正在从服务端更新分组列表...");
        loading.setHeaderText(null);
        ButtonType cancelType = new ButtonType("更新中...", ButtonBar.ButtonData.CANCEL_CLOSE);
        loading.getButtonTypes().setAll(cancelType);
        loading.show();
        // 先在后台从服务端拉取分组，再打开分组管理
        com.welrinor.desktop.util.BackgroundTasks.runNamed("pull-groups-before-manage", () -> {
            try {
                SyncService.getInstance().pullGroups(appState.getCurrentUser());
            } catch (Exception e) {
                System.err.println("[RecordsView] pullGroups 失败: " + e.getMessage());
            }
            Platform.runLater(() -> {
                loading.setResult(ButtonType.CLOSE);
                loading.hide();
                showGroupManager();
            });
        });
    }

    private void showGroupManager() {
        List<String> names = customerStore.listCategories();
        if (names.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "暂无分组，请先在客户卡片上右键添加分组。");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("分组管理");
        dialog.setHeaderText("调整次序 / 重命名 / 删除（变更即时同步到服务端）");
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("关闭", ButtonBar.ButtonData.CANCEL_CLOSE));

        VBox box = new VBox(4);
        Runnable[] refreshHolder = new Runnable[1];
        refreshHolder[0] = () -> {
            box.getChildren().clear();
            List<String> currentNames = customerStore.listCategories();
            for (int i = 0; i < currentNames.size(); i++) {
                String name = currentNames.get(i);
                int index = i;
                Label label = new Label(name);
                label.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(label, Priority.ALWAYS);
                Button up = new Button("↑");
                up.setDisable(index == 0);
                up.setOnAction(e -> {
                    customerStore.moveCategory(index, index - 1);
                    refreshHolder[0].run();
                });
                Button down = new Button("↓");
                down.setDisable(index == currentNames.size() - 1);
                down.setOnAction(e -> {
                    customerStore.moveCategory(index, index + 1);
                    refreshHolder[0].run();
                });
                Button rename = new Button("重命名");
                rename.setOnAction(e -> {
                    TextInputDialog tid = new TextInputDialog(name);
                    tid.setTitle("重命名分组");
                    tid.setHeaderText(null);
                    tid.setContentText("新名称：");
                    tid.showAndWait().ifPresent(newName -> {
                        String trimmed = newName.trim();
                        if (!trimmed.isEmpty() && !trimmed.equals(name)) {
                            customerStore.renameCategory(name, trimmed);
                            refreshHolder[0].run();
                        }
                    });
                });
                Button delete = new Button("删除");
                delete.setOnAction(e -> {
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "确定删除分组「" + name + "」？\n（客户不会被删除，仅清空分组信息）", ButtonType.OK, ButtonType.CANCEL);
                    confirm.setHeaderText(null);
                    confirm.showAndWait().ifPresent(bt -> {
                        if (bt == ButtonType.OK) {
                            if (name.equals(categoryFilter)) {
                                categoryFilter = null;
                            }
                            customerStore.removeCategory(name);
                            refreshHolder[0].run();
                        }
                    });
                });
                HBox row = new HBox(6, label, up, down, rename, delete);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(4, 0, 4, 0));
                row.setStyle("-fx-border-color: transparent transparent #eeeeee transparent;");
                box.getChildren().add(row);
            }
        };
        refreshHolder[0].run();

        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(Math.min(360, 46 * Math.max(1, names.size()) + 16));
        dialog.getDialogPane().setContent(scroll);
        dialog.showAndWait();

        rebuildChips();
        applyFilters();
    }

    private void changeCategory(Customer customer) {
        List<String> choices = new ArrayList<>();
        choices.add("无分组");
        if (isPublic()) {
            choices.addAll(Arrays.asList("普通", "君主", "历史名人", "商界", "娱乐", "文学", "僧道", "国外"));
        } else {
            choices.addAll(customerStore.listCategories());
        }
        ChoiceDialog<String> dialog = new ChoiceDialog<>(customer.getCategory() != null ? customer.getCategory() : "无分组", choices);
        dialog.setTitle("修改分类");
        dialog.setHeaderText("为「" + valueOrDefault(customer.getName(), "未命名") + "」选择分类：");
        dialog.setContentText("分类：");
        dialog.showAndWait().ifPresent(choice -> {
            String category = "无分组".equals(choice) ? null : choice;
            runAsync(() -> {
                String oldCategory = customer.getCategory();
                customer.setCategory(category);
                if (isPublic()) {
                    try {
                        String body = new ObjectMapper().writeValueAsString(java.util.Collections.singletonMap("category", category));
                        apiClient.putJson("/api/v1/sync/customers/" + customer.getId(), body);
                    } catch (Exception e) {
                        customer.setCategory(oldCategory);
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR, "修改分类失败：" + e.getMessage(), ButtonType.OK);
                            alert.setHeaderText(null);
                            alert.showAndWait();
                        });
                        return;
                    }
                } else {
                    customerStore.saveCustomer(customer);
                }
                Platform.runLater(() -> {
                    rebuildChips();
                    applyFilters();
                });
            });
        });
    }

    public void openCustomer(Customer customer) {
        if (customer == null) {
            return;
        }
        openRecord(customer, false);
    }

    private void openRecord(Customer customer, boolean newWindow) {
        if (batchMode) {
            return;
        }

        // 案例学习且启用了配额：统一走解锁确认（已解锁的直接打开）
        if (isPublic() && quotaEnabled) {
            confirmUnlock(customer, newWindow);
            return;
        }

        // 缺少出生时间字段直接提示，无法排盘
        Integer year = customer.getBirthYear();
        Integer month = customer.getBirthMonth();
        Integer day = customer.getBirthDay();
        Integer hour = customer.getBirthHour();
        Integer minute = customer.getBirthMinute();
        if (year == null || month == null || day == null || hour == null || minute == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "该记录缺少出生时间，无法重新排盘", ButtonType.OK);
            alert.setTitle("无法排盘");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        openChart(customer, newWindow, null);
    }

    // ==================== 案例学习配额：质量档名称 / 解锁价映射 ====================
    private static String qualityLabelOf(String tier) {
        if ("A".equals(tier)) return "精选";
        if ("C".equals(tier)) return "合格";
        if ("B".equals(tier)) return "优质";
        return null;
    }

    private static int unlockPriceOf(String tier) {
        if ("A".equals(tier)) return 3;
        if ("C".equals(tier)) return 1;
        return 2;
    }

    /**
     * 构建优质案例等级徽章。
     * A=深红精选、B=藏青优质、C=深灰合格；无 qualityTier 则返回 null 不展示。
     * showPrice=true 时标「等级 名·N」，false 仅标等级。
     */
    private Label buildQualityBadge(Customer customer, boolean showPrice) {
        String tier = customer.getQualityTier();
        if (tier == null || tier.trim().isEmpty()) return null;
        tier = tier.trim();
        String label = customer.getQualityLabel();
        if (label == null || label.trim().isEmpty()) label = qualityLabelOf(tier);
        if (label == null) return null;
        String bg, fg;
        switch (tier) {
            case "A": bg = "#FDECEA"; fg = "#C62828"; break; // 深红
            case "C": bg = "#F5F5F5"; fg = "#616161"; break; // 深灰
            case "B":
            default: bg = "#EEF0F8"; fg = "#1B2A6B"; break; // 藏青
        }
        int price = (customer.getUnlockPrice() != null) ? customer.getUnlockPrice() : unlockPriceOf(tier);
        String text = showPrice ? (tier + " " + label + "·" + price) : (tier + " " + label);
        Label badge = new Label(text);
        badge.setStyle("-fx-background-color:" + bg + ";-fx-text-fill:" + fg
                + ";-fx-background-radius:4;-fx-padding:1 6;-fx-font-size:10px;-fx-font-weight:bold;");
        return badge;
    }

    private void confirmUnlock(Customer customer, boolean newWindow) {
        if (customer.getId() == null || customer.getId().isEmpty()) {
            return;
        }
        // 已解锁的直接开
        boolean needUnlock = !Boolean.TRUE.equals(unlockedMap.getOrDefault(customer.getId(), false));
        if (!needUnlock) {
            unlockCase(customer.getId(), newWindow);
            return;
        }
        // 未解锁弹确认：提示消耗配额数，有等级的附「精选/优质/合格」
        int price = (customer.getUnlockPrice() != null) ? customer.getUnlockPrice() : unlockPriceOf(customer.getQualityTier());
        String label = customer.getQualityLabel();
        if (label == null || label.trim().isEmpty()) label = qualityLabelOf(customer.getQualityTier());
        String tag = (label != null && !label.isEmpty()) ? (label + "案例 · ") : "";
        int avail = getAvailableQuota();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "「" + valueOrDefault(customer.getName(), "未命名") + "」" + tag + "解锁需消耗 " + price
                        + " 个案例配额，解锁后可长期查看。\n当前余额：" + avail + " 个配额",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("解锁案例");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                unlockCase(customer.getId(), newWindow);
            }
        });
    }

    private void unlockCase(String customerId, boolean newWindow) {
        setLoading(true);
        runAsync(() -> {
            try {
                String json = apiClient.postJson("/api/v1/case-quota/unlock/" + customerId, "{}");
                JsonNode data = JsonUtils.getMapper().readTree(json).path("data");
                final com.welrinor.desktop.model.Customer unlocked = JsonUtils.getMapper().convertValue(
                        data.path("customer"), com.welrinor.desktop.model.Customer.class);
                String feedbackSnapshot;
                JsonNode fsNode = data.path("feedbackSnapshot");
                if (fsNode.isTextual()) {
                    feedbackSnapshot = fsNode.asText();
                } else if (fsNode.isMissingNode() || fsNode.isNull()) {
                    feedbackSnapshot = null;
                } else {
                    feedbackSnapshot = fsNode.toString();
                }
                final String snapshotForUi = feedbackSnapshot;
                Platform.runLater(() -> {
                    setLoading(false);
                    // 解锁成功后写入本地标记
                    unlockedMap.put(customerId, true);
                    // 用服务端返回的完整档案替换列表条目并重渲染
                    for (int i = 0; i < allCustomers.size(); i++) {
                        if (customerId.equals(allCustomers.get(i).getId())) {
                            allCustomers.set(i, unlocked);
                            break;
                        }
                    }
                    applyFilters();
                    // openChart builds UI (loading state, alerts), so it runs on the FX thread
                    openChart(unlocked, newWindow, snapshotForUi);
                });
                // 解锁后异步刷新配额余额标签
                refreshQuotaAsync();
            } catch (com.welrinor.desktop.api.SessionExpiredException e) {
                Platform.runLater(() -> setLoading(false));
            } catch (Exception e) {
                System.err.println("[RecordsView] 解锁案例失败: " + e.getMessage());
                String msg = extractErrorMessage(e);
                Platform.runLater(() -> {
                    setLoading(false);
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                            msg != null ? msg : "网络异常，请稍后重试", ButtonType.OK);
                    alert.setTitle("无法打开案例");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                });
            }
        });
    }

    private void openChart(Customer customer, boolean newWindow, String feedbackSnapshot) {
        Integer year = customer.getBirthYear();
        Integer month = customer.getBirthMonth();
        Integer day = customer.getBirthDay();
        Integer hour = customer.getBirthHour();
        Integer minute = customer.getBirthMinute();
        if (year == null || month == null || day == null || hour == null || minute == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "该记录缺少出生时间，无法重新排盘", ButtonType.OK);
            alert.setTitle("无法排盘");
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        setLoading(true);
        runAsync(() -> {
            try {
                ChartRequest request = ChartRequestFactory.create(customer);
                Platform.runLater(() -> {
                    setLoading(false);
                    // 存在反馈快照且设置了 openHandler 时，连同快照一起交给 openHandler；否则走普通排盘回调
                    if (feedbackSnapshot != null && openHandler != null) {
                        openHandler.accept(request, feedbackSnapshot, newWindow);
                        return;
                    }
                    Consumer<ChartRequest> handler = newWindow ? onOpenInNewWindow : onOpen;
                    if (handler != null) {
                        handler.accept(request);
                    }
                });
            } catch (com.welrinor.desktop.api.SessionExpiredException e) {
                Platform.runLater(() -> setLoading(false));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setLoading(false);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "排盘失败，请稍后重试", ButtonType.OK);
                    alert.setTitle("排盘失败");
                    alert.setHeaderText(null);
                    alert.showAndWait();
                });
            }
        });
    }

    private void toggleStarred(Customer customer) {
        customer.setStarred(!customer.isStarred());
        runAsync(() -> {
            customerStore.saveCustomer(customer);
            Platform.runLater(this::applyFilters);
        });
    }

    private void deleteRecord(Customer customer) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "确定删除「" + valueOrDefault(customer.getName(), "未命名") + "」？", ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("删除记录");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                runAsync(() -> {
                    // 先删服务端；PUBLIC 案例删除失败时提示用户并中止
                    boolean isPublic = "PUBLIC".equalsIgnoreCase(customer.getScope());
                    try {
                        apiClient.deleteJson("/api/v1/sync/customers/" + customer.getId());
                    } catch (Exception e) {
                        System.err.println("[RecordsView] deleteCustomer API 失败: " + e.getMessage());
                        if (isPublic) {
                            Platform.runLater(() -> {
                                Alert a = new Alert(Alert.AlertType.ERROR, "删除失败：" + e.getMessage(), ButtonType.OK);
                                a.setTitle("删除失败");
                                a.setHeaderText(null);
                                a.showAndWait();
                            });
                            return;
                        }
                        // 非 PUBLIC 记录：服务端失败时仍删除本地数据
                    }
                    // 只有非 PUBLIC 记录才删除本地数据
                    if (!isPublic) {
                        customerStore.deleteCustomer(customer.getId());
                        com.welrinor.desktop.storage.RecordStore.getInstance().deleteByCustomerId(customer.getId());
                    }
                    Platform.runLater(this::reload);
                });
            }
        });
    }

    private void updateSelectionCount() {
        for (Node node : batchBar.getChildren()) {
            if (node instanceof Label) {
                ((Label) node).setText("已选 " + selectedIds.size() + " 项");
                break;
            }
        }
    }

    private String describeBirth(Customer customer) {
        StringBuilder builder = new StringBuilder();
        builder.append("公历 ");
        if (customer.getBirthYear() != null) {
            builder.append(customer.getBirthYear()).append("-")
                    .append(padTwoDigits(customer.getBirthMonth())).append("-")
                    .append(padTwoDigits(customer.getBirthDay()));
        }
        if (customer.getBirthHour() != null) {
            int hour = customer.getBirthHour();
            Integer minute = customer.getBirthMinute();
            if (hour < 0) builder.append(" 时辰未知");
            else if (minute != null && minute >= 0) {
                builder.append(" ")
                        .append(padTwoDigits(hour)).append(":")
                        .append(padTwoDigits(minute));
            } else builder.append(" ").append(padTwoDigits(hour)).append(":未知");
        }
        return builder.toString();
    }

    private String groupKeyOf(Customer customer) {
        String name = customer.getName();
        if (name != null && !name.isEmpty()) {
            Character letter = com.welrinor.desktop.util.PinyinHelper.firstLetterOf(name.charAt(0));
            if (letter != null) {
                return String.valueOf(letter);
            }
        }
        String raw = customer.getFirstLetter();
        if (raw != null && !raw.isEmpty()) {
            String upper = raw.substring(0, 1).toUpperCase(Locale.ROOT);
            if (upper.matches("[A-Z]")) {
                return upper;
            }
        }
        return "#";
    }

    private Label buildGroupHeader(String title) {
        Label label = new Label(title);
        StyleHelper.addStyleClass(label, "group-header");
        return label;
    }

    private void showEmptyState(String message) {
        cardList.getChildren().clear();
        headerNodes.clear();
        lastScrollOffset = Double.NaN;
        lastHighlightCount = -1;
        String[] lines = message == null ? new String[0] : message.split("\n");
        emptyTitle.setText(lines.length > 0 ? lines[0] : "");
        emptyDesc.setText(lines.length > 1 ? lines[1] : "");
        emptyDesc.setVisible(lines.length > 1);
        emptyState.setVisible(true);
        emptyState.setManaged(true);
    }

    private void showPlaceholder(String message) {
        showEmptyState(message);
    }

    private void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
    }

    private String valueOrDefault(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }

    /** 案例提交流程：管理员直接发布到公域（可选质量档位），非管理员在活动开启时提交审核 */
    private void submitCase(Customer customer) {
        runAsync(() -> {
            try {
                AuthUser user = appState.getCurrentUser();
                if (user == null) {
                    Platform.runLater(() -> {
                        Alert a = new Alert(Alert.AlertType.WARNING, "请先登录。", ButtonType.OK);
                        a.setHeaderText(null);
                        a.showAndWait();
                    });
                    return;
                }
                // 拉取活动信息（含 qualityTiers 档位说明）
                String infoJson = apiClient.getJson("/api/v1/case-submissions/activity-info");
                boolean enabled = false;
                int rewardMonths = 1;
                String agreement = "";
                java.util.List<String> tierOptions = new java.util.ArrayList<>();
                java.util.List<String> tierCodes = new java.util.ArrayList<>();
                try {
                    JsonNode data = new ObjectMapper().readTree(infoJson).get("data");
                    if (data != null) {
                        enabled = data.get("activityEnabled") != null && data.get("activityEnabled").asBoolean();
                        rewardMonths = data.get("rewardMonths") != null ? data.get("rewardMonths").asInt(1) : 1;
                        agreement = data.get("agreementText") != null ? data.get("agreementText").asText("") : "";
                        if (data.get("qualityTiers") != null) {
                            for (JsonNode t : data.get("qualityTiers")) {
                                tierCodes.add(t.path("tier").asText());
                                tierOptions.add(t.path("tier").asText() + " - " + t.path("label").asText() + "（观看解锁 " + t.path("unlockPrice").asInt() + " 配额）");
                            }
                        }
                    }
                } catch (Exception ignored) {}

                boolean isAdmin = user.isAdmin();
                // 管理员不受活动开关限制；非管理员需活动启用才可提交
                if (!isAdmin && !enabled) {
                    Platform.runLater(() -> {
                        Alert a = new Alert(Alert.AlertType.INFORMATION, "案例提交活动未开启，请升级钻石会员查看案例学习。", ButtonType.OK);
                        a.setHeaderText(null);
                        a.showAndWait();
                    });
                    return;
                }
                final boolean finalIsAdmin = isAdmin;
                final int finalRewardMonths = rewardMonths;
                final String finalAgreement = agreement;
                Platform.runLater(() -> {
                    Dialog<Boolean> dialog = new Dialog<>();
                    dialog.setTitle(finalIsAdmin ? "发布到公域案例库" : "提交案例审核");
                    dialog.setHeaderText(null);
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

                    VBox content = new VBox(10);
                    content.setPadding(new Insets(16));
                    content.setPrefWidth(500);

                    Label nameLabel = new Label("客户：" + valueOrDefault(customer.getName(), "未命名"));
                    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
                    Label eightStr = new Label("八字：" + valueOrDefault(customer.getEightCharDisplay(), "-"));
                    Label location = new Label("出生地：" + valueOrDefault(customer.getBirthPlace(), "-"));

                    // 管理员：质量档位下拉（默认选第 2 项）；非管理员：奖励说明
                    ComboBox<String> tierCombo = new ComboBox<>();
                    Label promiseLabel;
                    if (finalIsAdmin) {
                        promiseLabel = new Label("管理员自发布：确认后立即上架公域（不发放奖励）");
                        promiseLabel.setStyle("-fx-font-size: 12;");
                        StyleHelper.addStyleClass(promiseLabel, "text-success");
                        if (tierOptions.isEmpty()) {
                            tierCombo.getItems().addAll("A - 精选", "B - 优质", "C - 合格");
                            tierCodes.addAll(Arrays.asList("A", "B", "C"));
                        } else {
                            tierCombo.getItems().addAll(tierOptions);
                        }
                        tierCombo.getSelectionModel().select(1);
                    } else {
                        promiseLabel = new Label("优质案例素材奖励：审核通过后按质量档位赠送钻石会员与案例查看配额（素材由管理员审核发布）");
                        promiseLabel.setStyle("-fx-font-size: 12;");
                        StyleHelper.addStyleClass(promiseLabel, "text-success");
                    }

                    Label agreementLabel = new Label("请阅读并同意以下协议：");
                    agreementLabel.setStyle("-fx-font-weight: bold;");
                    TextArea agreementArea = new TextArea(finalAgreement);
                    agreementArea.setEditable(false);
                    agreementArea.setWrapText(true);
                    agreementArea.setPrefRowCount(8);
                    agreementArea.setStyle("-fx-font-size: 11;");
                    CheckBox agreeCheck = new CheckBox("我已阅读并同意上述协议");

                    Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
                    okBtn.setDisable(true);
                    agreeCheck.selectedProperty().addListener((obs, was, now) -> okBtn.setDisable(!now));

                    content.getChildren().addAll(nameLabel, eightStr, location, promiseLabel);
                    if (finalIsAdmin) {
                        content.getChildren().addAll(new Label("质量档位："), tierCombo);
                    }
                    content.getChildren().addAll(new Separator(), agreementLabel, agreementArea, agreeCheck);
                    dialog.getDialogPane().setContent(content);
                    dialog.setResultConverter(bt -> bt == ButtonType.OK);

                    dialog.showAndWait().ifPresent(result -> {
                        if (!result) return;
                        runAsync(() -> {
                            try {
                                String tierJson = "";
                                if (finalIsAdmin && tierCombo.getValue() != null) {
                                    int idx = tierCombo.getSelectionModel().getSelectedIndex();
                                    String tier = (idx >= 0 && idx < tierCodes.size()) ? tierCodes.get(idx) : "B";
                                    tierJson = ",\"qualityTier\":\"" + tier + "\"";
                                }
                                String response = apiClient.postJson("/api/v1/case-submissions/submit",
                                        "{\"customerId\":\"" + customer.getId() + "\",\"agreedToTerms\":true" + tierJson + "}");
                                String msg = "提交成功，等待管理员审核。";
                                try {
                                    JsonNode resp = new ObjectMapper().readTree(response).path("data");
                                    if (resp.hasNonNull("message")) msg = resp.get("message").asText();
                                } catch (Exception ignored) {}
                                final String successMsg = msg;
                                Platform.runLater(() -> {
                                    Alert a = new Alert(Alert.AlertType.INFORMATION, successMsg, ButtonType.OK);
                                    a.setHeaderText(null);
                                    a.setTitle("成功");
                                    a.showAndWait();
                                    if (finalIsAdmin) reload();
                                });
                            } catch (Exception e) {
                                final String err = e.getMessage();
                                Platform.runLater(() -> {
                                    Alert a = new Alert(Alert.AlertType.ERROR, "提交失败：" + err, ButtonType.OK);
                                    a.setHeaderText(null);
                                    a.setTitle("失败");
                                    a.showAndWait();
                                });
                            }
                        });
                    });
                });
            } catch (Exception e) {
                final String appErr = e.getMessage();
                Platform.runLater(() -> {
                    Alert a = new Alert(Alert.AlertType.ERROR, "获取活动信息失败：" + appErr, ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
            }
        });
    }

    private String padTwoDigits(Integer value) {
        return value == null ? "00" : value < 10 ? "0" + value : String.valueOf(value);
    }

    /** 在共享后台线程池中执行任务 */
    private void runAsync(Runnable task) {
        WORKER_POOL.submit(task);
    }

    public interface OpenHandler {
        void accept(ChartRequest request, String feedbackSnapshot, boolean newWindow);
    }
}
