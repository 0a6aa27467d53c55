/*
 * Hosts the notes view for one chart: a three-tab bar, a content area that is rebuilt on each tab
 * switch, and a toolbar for settings, clear and save. The constructor builds the UI and then loads
 * one shared FeedbackData object. That object comes from a notes snapshot, a remote comment
 * request, or the local store, in that order of preference. Every tab panel reads and writes that
 * same object. Before any rebuild, flushEdits copies panel values back into it. Local edits set
 * the edited flag, which stops a late remote load from replacing the data.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.FeedbackData.EventRecord;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.store.FeedbackRepository;
import com.welrinor.desktop.feedback.ui.EventEditDialog;
import com.welrinor.desktop.feedback.ui.EventTimeline;
import com.welrinor.desktop.feedback.ui.FeedbackPanel;
import com.welrinor.desktop.feedback.ui.ChartCommentPanel;
import com.welrinor.desktop.feedback.ui.FeedbackSettingsDialog;
import com.welrinor.desktop.feedback.ui.MasterReviewPanel;
import com.welrinor.desktop.feedback.ui.ReviewPanel;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * "笔记"面板容器。顶部三个子 tab：反馈记录 / 我的点评（带点评订单时为"用户自评"）/ 师傅点评，
 * 底部工具栏提供设置、清空与保存。
 * <ul>
 *   <li>反馈记录 — {@link FeedbackPanel} 反馈面板 + {@link EventTimeline} 大运事件面板；</li>
 *   <li>我的点评 / 用户自评 — {@link ChartCommentPanel}；</li>
 *   <li>师傅点评 — 无点评订单时为 {@link MasterReviewPanel}，有点评订单时为 {@link ReviewPanel}。</li>
 * </ul>
 * 反馈数据存于 {@link FeedbackData}：默认从本地存储加载；带点评订单 ID 时从服务端拉取；
 * admin 模式下从传入的笔记快照读取。
 */
public class NotesTab extends VBox {

    /**
     * Chart result JSON; may be null, in which case the decade data and year pillar fall back to
     * null or empty values.
     */
    private final JsonNode chart;
    private final DesktopApiGateway apiClient;
    private final ChartRequest request;
    /**
     * Taken from the FeedbackStore singleton once per tab, so all save, load and delete calls go
     * through the same repository.
     */
    private final FeedbackRepository feedbackStore = FeedbackStore.getInstance();
    /**
     * The single feedback object shared by every sub-tab panel; it is reassigned on load, on
     * remote arrival and on clear, so panels must be rebuilt to see a new instance.
     */
    private FeedbackData feedback;
    /**
     * Key used to save and delete the data: a customer id or a year_month_day_hour string.
     */
    private String primaryKey;
    /**
     * Eight-character pillar string, or "default"; used as the second key when creating fresh data
     * and as the key of an appended export entry.
     */
    private String fallbackKey;
    /**
     * Extra keys (name, date key) passed to the legacy load and delete calls; it starts empty
     * until loadFeedback fills it.
     */
    private String[] lookupKeys = new String[0];

    /** 当前激活的子 tab：0=反馈记录，1=我的点评/用户自评，2=师傅点评。 */
    private int activeTab = 0;
    /** 子 tab 标签，用于切换高亮。 */
    private final List<Label> tabLabels = new ArrayList<>();
    /** 子 tab 内容构建区。 */
    private StackPane contentPane;
    /** "反馈记录"子 tab 内的反馈面板，用于落回其编辑值。 */
    private FeedbackPanel recordPanel;
    /** 当前用户点评子 tab 的 ChartCommentPanel，用于读写其编辑值。 */
    private ChartCommentPanel selfPanel;
    /** "反馈记录"子 tab 内的大运/流年反馈面板，用于全局刷新。 */
    private EventTimeline fortunePanel;
    private boolean loaded = false;
    /** 是否已有本地编辑；为 true 时远程反馈到达后不再覆盖 feedback。 */
    private boolean edited = false;
    /** 只读模式：隐藏底部工具栏按钮并禁止编辑（admin 模式除外）。 */
    private final boolean readOnly;
    /** 笔记快照 JSON，admin 模式下由外部传入。 */
    private final String notesSnapshot;
    /** admin 模式：带笔记快照且当前用户为管理员，可编辑但不写回本地存储。 */
    private final boolean admin;
    /** 点评订单ID，非空时默认打开"师傅点评"子 tab。 */
    private final String requestId;
    /** 点评完成后的回调。 */
    private Runnable changeListener;

    /**
     * Convenience constructor: editable, with no snapshot and no request id.
     */
    public NotesTab(JsonNode chart, DesktopApiGateway apiClient, ChartRequest request) {
        this(chart, apiClient, request, false, null);
    }

    /**
     * Same as the full constructor, with no snapshot and no request id.
     */
    public NotesTab(JsonNode chart, DesktopApiGateway apiClient, ChartRequest request, boolean readOnly) {
        this(chart, apiClient, request, readOnly, null);
    }

    /**
     * Same as the full constructor, with no request id.
     */
    public NotesTab(JsonNode chart, DesktopApiGateway apiClient, ChartRequest request, boolean readOnly,
                    String notesSnapshot) {
        this(chart, apiClient, request, readOnly, notesSnapshot, null);
    }

    /** @param requestId 非空表示点评订单模式，默认打开"师傅点评"子 tab。 */
    public NotesTab(JsonNode chart, DesktopApiGateway apiClient, ChartRequest request, boolean readOnly,
                    String notesSnapshot, String requestId) {
        this.chart = chart;
        this.apiClient = apiClient;
        this.request = request;
        this.readOnly = readOnly;
        this.notesSnapshot = notesSnapshot;
        this.requestId = requestId;
        // admin 模式：带笔记快照且当前用户为管理员
        this.admin = notesSnapshot != null && !notesSnapshot.isEmpty() && AppState.getInstance().isAdmin();
        // A request id opens the master review tab first; this must be set before buildUi so the
        // initial tab highlight matches.
        if (requestId != null && !requestId.isEmpty()) {
            activeTab = 2;
        }
        setPadding(new Insets(0));
        // buildUi must run before loadFeedback, because loading calls refreshContent, which needs
        // contentPane to exist.
        buildUi();
        loadFeedback();
    }

    /**
     * The listener is read when the review completion fires, not when the panel is built, so
     * setting it after construction still takes effect.
     */
    public void setOnChanged(Runnable listener) {
        this.changeListener = listener;
    }

    private void buildUi() {
        setSpacing(0);
        setPadding(javafx.geometry.Insets.EMPTY);

        // ─── 顶部三标签栏 ───
        HBox tabBar = buildTabBar();

        // ─── 内容区：整体限宽居中 ───
        contentPane = new StackPane();
        contentPane.getStyleClass().add("notes-content");
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        // ─── 底部工具栏：设置 / 清空 / 保存 ───
        HBox toolbar = buildToolbar();
        toolbar.getStyleClass().add("notes-toolbar");

        // contentBox is a field initialized at its declaration, so it already exists here even
        // though it is declared at the end of the class.
        contentBox.getChildren().addAll(tabBar, contentPane, toolbar);
        contentBox.setMaxWidth(MAX_CONTENT_WIDTH);
        contentBox.setMinWidth(0);
        StackPane contentHost = new StackPane(contentBox);
        contentHost.setAlignment(Pos.TOP_CENTER);
        contentHost.setPadding(new Insets(0, 24, 0, 24));
        VBox.setVgrow(contentHost, Priority.ALWAYS);

        getChildren().add(contentHost);

        widthProperty().addListener((obs, old, w) -> {
            if (w.doubleValue() > 0) {
                // The 48 subtracted matches the 24-pixel left and right padding of contentHost.
                // For example, a width of 1000 gives 952, while 1500 gives 1452, which is capped
                // at 1180.
                contentBox.setPrefWidth(Math.min(w.doubleValue() - 48, MAX_CONTENT_WIDTH));
            }
        });
    }

    /** 是否带点评订单 ID —— 决定子 tab 的标题与内容。 */
    private boolean hasRequestId() {
        return requestId != null && !requestId.isEmpty();
    }

    /** 只读判断：admin 模式下放开编辑。 */
    private boolean isReadOnlyMode() {
        return readOnly && !admin;
    }

    /** 是否写回持久化：admin 模式不写回。 */
    private boolean shouldPersist() {
        return !admin;
    }

    private HBox buildTabBar() {
        HBox bar = new HBox();
        bar.getStyleClass().add("notes-tab-bar");
        tabLabels.clear();

        // Only the middle label changes with request-id mode; the index-to-content mapping in
        // refreshContent stays the same.
        String[] labels = hasRequestId()
                ? new String[]{"反馈记录", "用户自评", "师傅点评"}
                : new String[]{"反馈记录", "我的点评", "师傅点评"};
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            Label tab = new Label(labels[i]);
            tab.setAlignment(Pos.CENTER);
            tab.setMaxWidth(Double.MAX_VALUE);
            // The initial state class follows activeTab, which the constructor may already have
            // set to 2.
            tab.getStyleClass().addAll("notes-subtab",
                    activeTab == i ? "notes-subtab-active" : "notes-subtab-inactive");
            HBox.setHgrow(tab, Priority.ALWAYS);
            // idx is a per-iteration final copy, so each label's click selects its own index
            // rather than the loop's final value.
            tab.setOnMouseClicked(e -> selectTab(idx));
            tabLabels.add(tab);
            bar.getChildren().add(tab);
        }
        return bar;
    }

    /** 切换子 tab —— 刷新内容区并高亮当前标签；每次切换都重建内容以加载最新数据。 */
    private void selectTab(int index) {
        activeTab = index;
        updateTabStyles();
        refreshContent();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabLabels.size(); i++) {
            Label tab = tabLabels.get(i);
            // Both state classes are removed before one is added, so each label carries exactly
            // one of them after every switch.
            tab.getStyleClass().removeAll("notes-subtab-active", "notes-subtab-inactive");
            tab.getStyleClass().add(activeTab == i ? "notes-subtab-active" : "notes-subtab-inactive");
        }
    }

    /** 按当前激活 tab 重建内容区（切换/首次加载时调用，会刷新面板内的反馈数据）。 */
    private void refreshContent() {
        // 切换 tab 前先把当前 tab 的面板改动落回 feedback，否则重建面板时会丢失未保存的编辑
        flushEdits();
        // Old panels are removed before the new one is built; the recordPanel and selfPanel fields
        // still point at the last ones built, so later flushes keep calling them.
        contentPane.getChildren().clear();
        if (activeTab == 0) {
            showRecords();
        } else if (activeTab == 1) {
            // With a request id, the middle tab shows the user's own comments read-only; without
            // one, they are editable.
            if (hasRequestId()) {
                showSelfCommentReadOnly();
            } else {
                showSelfCommentEditable();
            }
        } else {
            if (hasRequestId()) {
                showRemoteComment();
            } else {
                showMasterComment();
            }
        }
    }

    /** "用户自评"子 tab 只读版本 — 带 requestId 时展示（数据由 comment-requests/feedback 接口返回）。 */
    private void showSelfCommentReadOnly() {
        // 只读：复用 ChartCommentPanel 显示同一份反馈记录，不可编辑
        selfPanel = new ChartCommentPanel();
        // The read-only panel gets no change listener, so viewing it never sets the edited flag.
        selfPanel.setTitle("用户自评");
        selfPanel.setFeedbackData(feedback);
        selfPanel.setReadOnly(true);
        contentPane.getChildren().add(selfPanel);
    }

    /** "师傅点评"子 tab 本地版本 — 无 requestId，使用 {@link MasterReviewPanel} 展示。 */
    private void showMasterComment() {
        // The panel receives the constructor's readOnly flag as given, together with the current
        // feedback instance.
        MasterReviewPanel panel = new MasterReviewPanel(apiClient, feedback, readOnly);
        contentPane.getChildren().add(panel);
    }

    /** "师傅点评"子 tab 远程版本 — 带 requestId，使用 {@link ReviewPanel} 拉取远程点评。 */
    private void showRemoteComment() {
        ReviewPanel panel = new ReviewPanel(apiClient, requestId);
        // Completing a remote review notifies the outer listener only if one has been set.
        panel.setCompletionCallback(() -> {
            if (changeListener != null) changeListener.run();
        });
        contentPane.getChildren().add(panel);
    }

    /** 反馈记录：反馈面板 + 关键事件反馈记录。 */
    private void showRecords() {
        VBox records = new VBox(12);
        records.setPadding(new Insets(12, 0, 12, 0));

        // 第一栏：反馈面板
        recordPanel = new FeedbackPanel();
        // Any edit in the panel stamps updatedAt and sets edited, which blocks a pending remote
        // load from overwriting this data.
        recordPanel.setChangeListener(this::touchUpdatedAt);
        recordPanel.setData(feedback);
        recordPanel.setReadOnly(isReadOnlyMode());
        records.getChildren().add(recordPanel);

        // 第二栏：关键事件反馈记录头
        records.getChildren().add(buildEventHeader());

        // 第三栏：大运事件面板，由排盘结果的大运数据、出生年与虚岁起算年喂入
        fortunePanel = new EventTimeline();
        // JsonNode.get returns null when the field is absent, so decadeFortunes is null for a
        // missing chart or a missing field.
        JsonNode decadeFortunes = chart != null ? chart.get("decadeFortunes") : null;
        // A missing request or a non-positive year becomes 0 before it is passed on to
        // ageBaseYear.
        int bornYear = (request != null && request.getYear() > 0) ? request.getYear() : 0;
        // The age base year comes from the born year and the stem-plus-branch year pillar; both
        // may be 0 or empty.
        int ageBaseYear = com.welrinor.desktop.util.CalendarUtil.ageBaseYear(bornYear, yearPillar(chart));
        fortunePanel.load(feedback, decadeFortunes, bornYear, ageBaseYear);
        fortunePanel.setReadOnly(isReadOnlyMode());
        fortunePanel.setOnEdit(this::openEventEditor);
        // Adding an event from a fortune cycle passes the cycle title and its column to the editor
        // as a new record.
        fortunePanel.setOnAddCycle((title, range) -> openEventEditor(null, title, range));
        // Timeline changes are saved at once, without pressing save, except in admin mode where
        // nothing is written to the store.
        fortunePanel.setOnChanged(() -> {
            touchUpdatedAt();
            if (shouldPersist()) feedbackStore.save(feedback);
        });
        records.getChildren().add(fortunePanel);

        contentPane.getChildren().add(records);
    }

    /** "关键事件反馈记录"标题行 + 新增事件按钮。 */
    private HBox buildEventHeader() {
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8, 0, 4, 0));

        Label title = new Label("关键事件反馈记录");
        title.getStyleClass().add("notes-event-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addBtn = new Button("+ 新增事件");
        addBtn.getStyleClass().addAll("notes-btn", "notes-btn-primary");
        // The button is hidden rather than removed, so it keeps its layout slot in read-only mode.
        addBtn.setVisible(!isReadOnlyMode());
        addBtn.setOnAction(e -> openEventEditor((EventRecord) null));

        header.getChildren().addAll(title, addBtn);
        return header;
    }

    /** "我的点评"子 tab —— 可编辑的反馈记录。 */
    private void showSelfCommentEditable() {
        selfPanel = new ChartCommentPanel();
        selfPanel.setChangeListener(this::touchUpdatedAt);
        selfPanel.setFeedbackData(feedback);
        selfPanel.setReadOnly(isReadOnlyMode());
        contentPane.getChildren().add(selfPanel);
    }

    private HBox buildToolbar() {
        HBox bar = new HBox(10);
        bar.setPadding(new Insets(10, 0, 10, 0));
        bar.setAlignment(Pos.CENTER_LEFT);

        Button settingsBtn = new Button("⚙ 设置");
        settingsBtn.getStyleClass().addAll("notes-btn", "notes-btn-soft");
        // These three buttons follow the raw readOnly flag, so they stay hidden when readOnly is
        // true even in admin mode.
        settingsBtn.setVisible(!readOnly);
        settingsBtn.setOnAction(e -> openSettings());

        Button clearBtn = new Button("清空当前");
        clearBtn.getStyleClass().addAll("notes-btn", "notes-btn-soft");
        clearBtn.setVisible(!readOnly);
        clearBtn.setOnAction(e -> confirmClear());
        // Letting the clear button grow takes up the spare width, which pushes save to the right
        // end of the bar.
        HBox.setHgrow(clearBtn, Priority.ALWAYS);

        Button saveBtn = new Button("保存");
        saveBtn.getStyleClass().addAll("notes-btn", "notes-btn-primary");
        saveBtn.setVisible(!readOnly);
        saveBtn.setOnAction(e -> save());

        bar.getChildren().addAll(settingsBtn, clearBtn, saveBtn);
        return bar;
    }

    private void loadFeedback() {
        // Key resolution dereferences request, so a null request fails here; it may also write a
        // resolved customer id back into the request.
        String primary = resolvePrimaryKey();
        String eightKey = eightCharKey();
        this.primaryKey = primary;
        this.fallbackKey = eightKey;
        this.lookupKeys = buildLookupKeys(primary);

        // 带笔记快照：优先从快照中取反馈数据，不发网络请求
        if (notesSnapshot != null && !notesSnapshot.isEmpty()) {
            FeedbackData snapshot = findSnapshot(notesSnapshot, primary, eightKey);
            if (snapshot != null) {
                this.feedback = snapshot;
                refreshContent();
                return;
            }
            // 快照中没有可用数据 → 按后续流程加载
        }

        if (hasRequestId()) {
            // 先以空反馈数据展示
            FeedbackData fd = FeedbackData.create(primary, eightKey);
            this.feedback = fd;
            refreshContent();

            // 加载远程反馈
            loadRemoteFeedback(primary, eightKey);
        } else {
            // 从本地加载
            FeedbackData fd = feedbackStore.loadWithLegacy(primary, lookupKeys);
            if (fd != null) {
                this.feedback = fd;
            } else {
                this.feedback = FeedbackData.create(primary, eightKey);
            }
            refreshContent();
        }
    }

    /** admin 模式：从传入的笔记快照 JSON 中取出第一份可解析的 {@link FeedbackData}。
     *  快照格式为数组 [{ eightCharKey, data, ... }]，data 为反馈数据 JSON。
     *  解析失败或无数据返回 null。 */
    private FeedbackData findSnapshot(String snapshotJson, String primaryKey, String fallbackKey) {
        try {
            // The snapshot must be a JSON array; any other shape returns null, and the caller
            // continues with the normal load path.
            JsonNode snapshots = JsonUtils.parseTree(snapshotJson);
            if (snapshots == null || !snapshots.isArray()) return null;

            for (JsonNode snapshot : snapshots) {
                JsonNode dataNode = snapshot.path("data");
                // data may be a string holding JSON or an embedded object; an object is serialized
                // with toString, and missing or null data is skipped.
                String dataJson = dataNode.isTextual()
                        ? dataNode.asText()
                        : (dataNode.isMissingNode() || dataNode.isNull() ? null : dataNode.toString());
                if (dataJson == null || dataJson.isEmpty()) continue;
                try {
                    FeedbackData result = FeedbackData.fromJsonString(dataJson);
                    // The first entry that parses wins; later entries are not read, and the key
                    // arguments do not affect the choice.
                    if (result != null) return result;
                } catch (Exception ignored) {
                    // 解析失败，跳过
                }
            }
        } catch (Exception e) {
            System.err.println("[NotesTab] 解析笔记快照失败: " + e.getMessage());
        }
        return null;
    }

    /** 后台拉取点评订单的用户反馈，完成后若尚无本地编辑则替换 feedback；当前不在"师傅点评"子 tab 时刷新内容区。 */
    private void loadRemoteFeedback(String primaryKey, String fallbackKey) {
        // The HTTP call runs off the JavaFX thread; all failures are only logged, so the
        // placeholder data stays in place.
        BackgroundTasks.runNamed("welrinor-comment-feedback-load", () -> {
            try {
                JsonNode result = JsonUtils.parseTree(apiClient.getJson(
                        "/admin/comment-requests/" + requestId + "/feedback"));
                JsonNode feedbackNode = result == null ? null : result.path("data").path("feedback");
                // Only a textual feedback field is parsed; an object node or absent field gives
                // null, which produces fresh empty data.
                String feedbackJson = feedbackNode != null && feedbackNode.isTextual() ? feedbackNode.asText() : null;
                FeedbackData remote = null;
                if (feedbackJson != null && !feedbackJson.isEmpty()) {
                    remote = FeedbackData.fromJsonString(feedbackJson);
                }
                FeedbackData next = remote != null ? remote : FeedbackData.create(primaryKey, fallbackKey);
                // Field and UI updates are posted back to the FX thread, so edited and feedback
                // are only read and written there.
                Platform.runLater(() -> {
                    // Local edits made while loading are kept rather than replaced.
                    if (edited) return;
                    this.feedback = next;
                    // The master review tab does not show feedback, so it is not rebuilt; the
                    // other tabs pick up the new data now or on their next switch.
                    if (activeTab != 2) {
                        refreshContent();
                    }
                });
            } catch (Exception e) {
                System.err.println("[NotesTab] 拉取点评用户笔记失败: " + e.getMessage());
            }
        });
    }

    /**
     * Requires a non-null request. The order is the request's customer id, then the customer id
     * resolved from the store, then a date key such as 1990_5_12_8.
     */
    private String resolvePrimaryKey() {
        if (request.getCustomerId() != null && !request.getCustomerId().isEmpty()) {
            return request.getCustomerId();
        }
        // Runs only when the request has no customer id of its own.
        String customerId = CustomerStore.getInstance().resolveCustomerId(request);
        if (!customerId.isEmpty()) {
            // The resolved customer id is written back into the request, so later
            // calls return it directly.
            request.setCustomerId(customerId);
            return customerId;
        }
        // Date key built from the request's year, month, day and hour joined by underscores; the
        // same format is rebuilt in buildLookupKeys.
        return request.getYear() + "_" + request.getMonth() + "_" + request.getDay() + "_" + request.getHour();
    }

    /**
     * The keys are the name and the date key, minus empties and minus primary. If primary already
     * is the date key, only the name remains.
     */
    private String[] buildLookupKeys(String primary) {
        List<String> keys = new ArrayList<>();
        if (request.getName() != null && !request.getName().isEmpty()) {
            keys.add(request.getName());
        }
        // The name comes before the date key, so a request named Li with customer id c1 gives
        // ["Li", "1990_5_12_8"].
        keys.add(request.getYear() + "_" + request.getMonth() + "_" + request.getDay() + "_" + request.getHour());
        keys.removeIf(k -> k == null || k.isEmpty() || k.equals(primary));
        return keys.toArray(new String[0]);
    }

    /** 取"干支"字符串（年柱），用于推算起运年龄。 */
    private static String yearPillar(JsonNode chart) {
        if (chart == null) return "";
        // Accepts either a chart with the stems at the top level or one nested under eightChar;
        // eightCharKey only reads the nested form.
        JsonNode ec = chart.has("yearStem") ? chart : chart.path("eightChar");
        if (ec == null || ec.isMissingNode()) return "";
        return JsonUtils.getText(ec, "yearStem") + JsonUtils.getText(ec, "yearBranch");
    }

    private String eightCharKey() {
        try {
            JsonNode ec = chart != null ? chart.path("eightChar") : null;
            // Falls back to "default" when the pillars are absent, all empty, or reading them
            // throws.
            if (ec == null || ec.isMissingNode()) return "default";
            String ys = JsonUtils.getText(ec, "yearStem");
            String yb = JsonUtils.getText(ec, "yearBranch");
            String ms = JsonUtils.getText(ec, "monthStem");
            String mb = JsonUtils.getText(ec, "monthBranch");
            String ds = JsonUtils.getText(ec, "dayStem");
            String db = JsonUtils.getText(ec, "dayBranch");
            String hs = JsonUtils.getText(ec, "hourStem");
            String hb = JsonUtils.getText(ec, "hourBranch");
            // All eight stems and branches are joined with no separator, year first through hour
            // last.
            String key = ys + yb + ms + mb + ds + db + hs + hb;
            return key.isEmpty() ? "default" : key;
        } catch (Exception e) {
            return "default";
        }
    }

    /** 把子 tab 面板当前的编辑值落回 feedback。 */
    private void flushEdits() {
        // Skipped until some feedback has been assigned; otherwise it pushes both panels' pending
        // values into the shared object.
        if (feedback == null) return;
        if (recordPanel != null) recordPanel.applyEdits();
        if (selfPanel != null) selfPanel.save();
    }

    /**
     * admin 模式下导出笔记 JSON。格式为 [{ eightCharKey, data }]：第一条 data 可解析为
     * {@link FeedbackData} 的条目替换为当前反馈，其余条目原样保留；没有这样的条目时新增一条。
     * 非 admin 模式返回 null。
     */
    public String exportJson() {
        // Returns null outside admin mode. Panel edits are flushed first, so the export includes
        // changes that have not been saved.
        if (!admin || feedback == null) return null;
        flushEdits();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode root = mapper.createArrayNode();
        int currentCount = 0;

        JsonNode existing = JsonUtils.parseTree(notesSnapshot);
        if (existing != null && existing.isArray()) {
            for (JsonNode snapshot : existing) {
                JsonNode dataNode = snapshot.path("data");
                String dataJson = dataNode.isTextual()
                        ? dataNode.asText()
                        : (dataNode.isMissingNode() || dataNode.isNull() ? null : dataNode.toString());
                boolean isCurrent = false;
                // Checking currentCount limits replacement to the first parseable entry. For
                // entries A (unparseable), B and C (both parseable), A and C are kept and only B
                // receives the current data.
                if (currentCount == 0 && dataJson != null && !dataJson.isEmpty()) {
                    try {
                        FeedbackData parsed = FeedbackData.fromJsonString(dataJson);
                        if (parsed != null) {
                            isCurrent = true;
                        }
                    } catch (Exception ignored) {
                        // 解析失败，跳过
                    }
                }
                JsonNode keyNode = snapshot.path("eightCharKey");
                ObjectNode obj = mapper.createObjectNode();
                // A missing or null key is written as an empty string, so every exported entry has
                // both fields.
                obj.put("eightCharKey", keyNode.isMissingNode() || keyNode.isNull() ? "" : keyNode.asText());
                // Entries that are kept store their data as a string, so embedded object data
                // comes out as a JSON string.
                obj.put("data", isCurrent ? feedback.toJsonString() : dataJson);
                root.add(obj);
                if (isCurrent) {
                    currentCount++;
                }
            }
        }

        // If no entry parsed, the current data is appended under the eight-character key, so the
        // export always contains it.
        if (currentCount == 0) {
            ObjectNode obj = mapper.createObjectNode();
            obj.put("eightCharKey", fallbackKey == null ? "" : fallbackKey);
            obj.put("data", feedback.toJsonString());
            root.add(obj);
        }
        return root.toString();
    }

    private void save() {
        // Panel values are flushed before saving, so edits made since the last rebuild are
        // included.
        flushEdits();
        feedbackStore.save(feedback);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "保存成功！", ButtonType.OK);
        alert.setTitle("保存");
        alert.setHeaderText(null);
        alert.show();
    }

    private void confirmClear() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("清空确认");
        confirm.setHeaderText("确定要清空当前数据吗？");
        confirm.setContentText("此操作不可撤销。");

        // showAndWait blocks until the dialog closes; only OK clears, and cancel or closing the
        // window does nothing.
        confirm.showAndWait().ifPresent(type -> {
            if (type == ButtonType.OK) {
                // Deletes under the primary key and the legacy keys, then installs fresh data and
                // rebuilds the current tab.
                feedbackStore.deleteWithLegacy(primaryKey, lookupKeys);
                this.feedback = FeedbackData.create(primaryKey, fallbackKey);
                refreshContent();
            }
        });
    }

    private void touchUpdatedAt() {
        if (feedback != null) {
            // Timestamp format example: 2000-01-31 14:05:09. Calling this also marks the tab as
            // edited.
            feedback.setUpdatedAt(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            edited = true;
        }
    }

    private void openEventEditor(EventRecord record) {
        // A plain add or edit passes no cycle title and -1 as the selected column.
        openEventEditor(record, null, -1);
    }

    private void openEventEditor(EventRecord record, String cycleTitle, int selectedDecadeCol) {
        // Blocked only when read-only and not admin, so admin users can edit even in a read-only
        // view.
        if (isReadOnlyMode()) return;
        EventEditDialog editor = new EventEditDialog(chart, record, saved -> {
            // Flushing first keeps panel edits, because the timeline refresh and save below work
            // from the shared object.
            flushEdits();
            if (feedback == null) return;
            if (record != null) {
                // indexOf locates the record being edited; when it is not found, the list is left
                // unchanged.
                int index = feedback.getEventRecords().indexOf(record);
                if (index >= 0) {
                    feedback.getEventRecords().set(index, saved);
                }
            } else {
                feedback.getEventRecords().add(saved);
            }
            // Records are re-sorted after every add or replace, so the list order never depends on
            // the order of insertion.
            EventRecord.sortRecords(feedback.getEventRecords());
            if (shouldPersist()) {
                feedbackStore.save(feedback);
            }
            if (fortunePanel != null) {
                fortunePanel.refresh();
            }
            // Stamping after the save sets edited, but the new timestamp is not written until the
            // next save.
            touchUpdatedAt();
        }, request != null ? request.getYear() : 1984, cycleTitle, selectedDecadeCol);
        // WINDOW_MODAL needs an owner to block the chart window.
        editor.initOwner(getScene().getWindow());
        editor.show();
    }

    private void openSettings() {
        FeedbackSettingsDialog dialog = new FeedbackSettingsDialog();
        dialog.setFeedbackData(feedback);
        // Rebuilding on done lets the current tab reflect any settings the dialog changed in the
        // shared feedback object.
        dialog.setDoneListener(() -> refreshContent());
        dialog.initOwner(getScene().getWindow());
        dialog.show();
    }

    /**
     * Upper bound for the centered content width, applied both as the maximum and through the
     * width listener.
     */
    private static final double MAX_CONTENT_WIDTH = 1180;
    private final VBox contentBox = new VBox(0);
}
