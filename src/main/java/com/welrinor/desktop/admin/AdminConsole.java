/*
 * Builds the admin console as one JavaFX pane with four tabs: users, case review, comment requests
 * and membership settings. Each tab keeps its filter, sort and page state in fields. Its reload
 * method snapshots that state on the FX thread and runs the REST call on a daemon thread. The JSON
 * is turned into plain maps, and the results are applied back through Platform.runLater. Row
 * action cells get this console and call its package-private methods. Opening an analysis page
 * goes through the ChartOpener set by setOpener.
 */
package com.welrinor.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.model.FeedbackOptions;
import com.welrinor.desktop.ui.ChartRequestFactory;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.aiprompt.RejectReasonDialog;
import com.welrinor.desktop.feedback.ui.AdviceEditor;
import com.welrinor.desktop.feedback.ui.ChipSelector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * 管理后台主界面：用户管理、案例审核、点评管理、会员设置。
 */
public class AdminConsole extends VBox {
    /**
     * Taken once from the application state during construction and kept for the console's
     * lifetime. Every list load, action and settings save in this class goes through this gateway.
     */
    final DesktopApiGateway apiClient;
    /**
     * One mapper is shared by every background task. Jackson's ObjectMapper can be used from
     * several threads once it is configured, and nothing here configures it after creation.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    // 用户列表
    private TableView<Map<String, Object>> userTable;
    /**
     * Backs the user table. It is only ever replaced wholesale with setAll on the FX thread, after
     * a page has been fetched.
     */
    private final ObservableList<Map<String, Object>> userItems =
            FXCollections.observableArrayList();
    private TextField searchField;
    /**
     * Holds the server filter key that the filter combo's Chinese label maps to. The value "all"
     * makes loadUsers leave out the filter parameter.
     */
    private String userFilter = "all";
    /**
     * This is a zero-based page index, while the label shows it one-based. Search, filter and
     * combo changes reset it to 0, and only the prev/next buttons move it.
     */
    private int currentPage = 0;
    /**
     * Updated from the server's totalPages after each load. The next button stops at totalPages -
     * 1, so with 3 pages the index never passes 2.
     */
    private int totalPages = 1;
    private Label pageLabel;

    // 案例审核
    private TableView<Map<String, Object>> caseTable;
    private final ObservableList<Map<String, Object>> caseItems =
            FXCollections.observableArrayList();
    /**
     * Server status value sent as the status query parameter. setCaseStatus changes it, and the
     * segment styling and the review-time column's visibility follow it.
     */
    private String caseStatus = "pending"; // pending/approved/rejected
    private javafx.scene.layout.HBox pendingSegment;
    private javafx.scene.layout.HBox approvedSegment;
    private javafx.scene.layout.HBox rejectedSegment;
    // 案例审核列表服务端排序
    private String caseSortKey = "";
    private String caseSortOrder = "desc";
    /**
     * Maps each sortable case column to the key the server sorts by. A column missing here yields
     * an empty key, which means unsorted.
     */
    private final java.util.Map<javafx.scene.control.TableColumn<?, ?>, String> caseColumnKeys =
            new java.util.HashMap<>();

    // 案例审核筛选条件
    private javafx.scene.control.ComboBox<String> levelFilter;
    private javafx.scene.control.ComboBox<String> completenessFilter;
    private javafx.scene.control.ComboBox<String> tierFilter;
    private javafx.scene.control.ComboBox<String> timeFilter;
    private javafx.scene.control.DatePicker dateFromPicker;
    private javafx.scene.control.DatePicker dateToPicker;
    private javafx.scene.control.TextField caseKeywordField;
    // 案例审核过滤条件展示
    private javafx.scene.layout.FlowPane caseAdvancedPane;
    private javafx.scene.layout.FlowPane caseChipsPane;
    /**
     * Kept so that updateCaseSegments can hide the review-time column on the pending view, where
     * rows have no review time yet.
     */
    private javafx.scene.control.TableColumn<Map<String, Object>, String> reviewTimeColumn;
    /** 文本列 → 取值函数，用于按内容自定列宽。 */
    private final java.util.Map<javafx.scene.control.TableColumn<?, ?>,
            java.util.function.Function<Map<String, Object>, String>> caseColumnExtractors =
            new java.util.LinkedHashMap<>();
    private static final double CHAR_WIDTH = 13.0; // 估算单个中文字符的渲染宽度（px）
    private static final double HEADER_PADDING = 34.0;
    private static final double CELL_PADDING = 22.0;
    /** 案例审核操作列宽度。 */
    private static final double CASE_ACTION_WIDTH = 268.0;
    /**
     * Action columns keep these fixed widths because they register no extractor, so
     * autoSizeColumns skips them.
     */
    private static final double COMMENT_ACTION_WIDTH = 264.0;

    // 审核设置弹窗控件
    private CheckBox activityCheckBox;
    /**
     * The review-settings controls are recreated each time openReviewSettings runs.
     * loadReviewSettings and saveReviewSettings always work on whichever set was built last.
     */
    private TextField rewardMonthsField;
    private TextArea agreementArea;
    private CheckBox quotaEnabledBox;
    private TextField dailyViewLimitField;
    private TextField monthlyQuotaField;
    private TextField quotaPerCaseField;
    private TextField diamondDaysField;
    private HBox rewardRow;

    /**
     * Stays null until setOpener is called. Both schedule methods check it on the FX thread and
     * drop the request silently while it is null.
     */
    private ChartOpener opener;

    // 点评列表
    private TableView<Map<String, Object>> commentTable;
    private final ObservableList<Map<String, Object>> commentItems =
            FXCollections.observableArrayList();
    /**
     * Comment-request status sent as the status query parameter by buildCommentQuery. Changing it
     * through setCommentStatus also resets the page to 0.
     */
    private String commentStatus = "pending"; // pending/completed/cancelled
    private HBox commentPendingSegment;
    private HBox commentDoneSegment;
    private HBox commentCancelledSegment;
    /**
     * Same meaning as caseSortKey, except that a non-empty value here also shows a removable sort
     * chip.
     */
    private String commentSortKey = "";
    private String commentSortOrder = "desc";
    private final Map<TableColumn<?, ?>, String> commentColumnKeys = new HashMap<>();
    private ComboBox<String> commentLevelFilter;
    private ComboBox<String> commentCompletenessFilter;
    private ComboBox<String> commentTimeFilter;
    private DatePicker commentDateFromPicker;
    private DatePicker commentDateToPicker;
    private TextField commentKeywordField;
    private FlowPane commentAdvancedPane;

    /**
     * The opener is read on the FX thread when a chart is ready, so one set after a schedule call
     * started but before it finished is still used.
     */
    public void setOpener(ChartOpener opener) {
        this.opener = opener;
    }

    /** 用案例行的快照排盘并打开分析页（审核时携带案例提交 ID）；后台排盘，失败弹原因。 */
    final void scheduleWithFeedback(Map<String, Object> row, boolean verdict) {
        // The values are read into finals before the background task starts, so the lambdas
        // capture fixed values. A malformed snapshot is reported at once on the FX thread instead
        // of from the worker.
        final Customer customer;
        final java.lang.Integer caseSubmissionId;
        final String feedbackSnapshot;
        final String suggestedTier;
        try {
            customer = Customer.fromSnapshot(row);
            // The case id is passed only for a verdict, and only when the id is numeric. Otherwise
            // the analysis page opens without the 审核 tab.
            caseSubmissionId = verdict && row.get("id") instanceof Number n ? n.intValue() : null;
            // The feedback snapshot is passed whether or not this is a verdict. Only the case id
            // and suggested tier are dropped when verdict is false.
            Object fb = row.get("feedbackSnapshot");
            feedbackSnapshot = fb == null ? null : String.valueOf(fb);
            Object tier = row.get("suggestedTier");
            // Example: with verdict true and suggestedTier "B", the opener receives "B". With
            // verdict false it receives null, even when the row carries a tier.
            suggestedTier = verdict && tier != null ? String.valueOf(tier) : null;
        } catch (Exception ex) {
            showError("案例快照不完整，无法排盘：" + ex.getMessage());
            return;
        }
        // Building the ChartRequest happens off the FX thread. The opener is then called back on
        // the FX thread, because it builds UI.
        runInBackground(() -> {
            try {
                ChartRequest req = ChartRequestFactory.create(customer);
                Platform.runLater(() -> {
                    if (opener != null) {
                        opener.open(req, caseSubmissionId, feedbackSnapshot, null, suggestedTier);
                    }
                });
            } catch (Exception e) {
                // Errors from the chart factory are reported with their message and nothing opens.
                // Errors thrown by the opener itself happen inside runLater and are not caught
                // here.
                Platform.runLater(() -> showError("排盘失败：" + e.getMessage()));
            }
        });
    }

    /** 用点评申请的快照排盘并打开分析页（携带点评申请 ID）。 */
    final void scheduleCase(Map<String, Object> row) {
        // Same flow as scheduleWithFeedback, but only the comment-request id is passed. An id that
        // is missing or not numeric becomes null instead of failing.
        final Customer customer;
        final java.lang.Integer commentRequestId;
        try {
            customer = Customer.fromSnapshot(row);
            commentRequestId = row.get("id") instanceof Number n ? n.intValue() : null;
        } catch (Exception ex) {
            showError("案例快照不完整，无法排盘：" + ex.getMessage());
            return;
        }
        runInBackground(() -> {
            try {
                ChartRequest req = ChartRequestFactory.create(customer);
                Platform.runLater(() -> {
                    if (opener != null) {
                        // Fills only the commentRequestId slot of the ChartOpener contract. The
                        // case-related arguments stay null.
                        opener.open(req, null, null, commentRequestId, null);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("排盘失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Either caseSubmissionId / feedbackSnapshot / suggestedTier are given (from
     * scheduleWithFeedback, case rows) or commentRequestId is given (from scheduleCase, comment
     * rows). Arguments from the other group are null.
     */
    public interface ChartOpener {
        /**
         * The five arguments keep a fixed order that both schedule methods rely on. Callers pass
         * null for any group they do not use.
         */
        void open(ChartRequest request, Integer caseSubmissionId,
                  String feedbackSnapshot, Integer commentRequestId, String suggestedTier);
    }

    public AdminConsole() {
        // Must come before buildUi, because tab selection handlers built there may start loads
        // that use the gateway.
        this.apiClient = AppState.getInstance().getApiClient();
        buildUi();
    }

    private void buildUi() {
        setPadding(new Insets(16, 20, 16, 20));
        setSpacing(12);

        Label title = new Label("管理后台");
        title.setStyle("-fx-font-size: 20; -fx-font-weight: bold;");

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // The tab factories run in this order, and each assigns its own fields as it goes. Any
        // method that reads those fields can only run safely after this call.
        tabPane.getTabs().addAll(
                createUserTab(), createCaseReviewTab(), createCommentTab(), createMembershipTab());

        getChildren().addAll(title, tabPane);
    }

    // ============ 用户管理 Tab ============
    private Tab createUserTab() {
        Tab tab = new Tab("用户管理");
        VBox box = new VBox(12);

        HBox searchBar = new HBox(10);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        searchField = new TextField();
        searchField.setPromptText("搜索用户名 / 昵称 / 邮箱 / 手机号");
        searchField.setPrefWidth(320);
        // Pressing Enter in the search box and clicking the search button both restart from the
        // first page, so a narrower result never opens on a page past its end.
        searchField.setOnAction(e -> {
            currentPage = 0;
            loadUsers(true);
        });
        Button searchBtn = new Button("搜索");
        StyleHelper.addStyleClass(searchBtn, "btn-secondary");
        searchBtn.setOnAction(e -> {
            currentPage = 0;
            loadUsers(true);
        });
        ComboBox<String> filterBox = new ComboBox<>(FXCollections.observableArrayList(
                "全部", "待审批", "已授权", "免费用户", "黄金会员", "钻石会员"));
        filterBox.setValue("全部");
        filterBox.setOnAction(e -> {
            // Example: choosing "黄金会员" sets "gold", which loadUsers sends as "&filter=gold". An
            // unmatched label such as "全部" falls back to "all", and no filter is sent.
            userFilter = switch (filterBox.getValue()) {
                case "待审批" -> "pending";
                case "已授权" -> "approved";
                case "免费用户" -> "free";
                case "黄金会员" -> "gold";
                case "钻石会员" -> "diamond";
                default -> "all";
            };
            currentPage = 0;
            loadUsers(true);
        });
        searchBar.getChildren().addAll(searchField, searchBtn, new Label("筛选:"), filterBox);

        userTable = new TableView<>();
        userTable.setItems(userItems);
        userTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<Map<String, Object>, String> nameCol = new TableColumn<>("用户");
        // Prefers nickname, then username, then "-". The fallbacks apply only when a key is absent
        // from the row map.
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(
                d.getValue().getOrDefault("nickname", d.getValue().getOrDefault("username", "-")))));
        nameCol.setPrefWidth(160);

        TableColumn<Map<String, Object>, String> accountCol = new TableColumn<>("账号");
        accountCol.setCellValueFactory(d -> new SimpleStringProperty(
                "@" + d.getValue().getOrDefault("username", "")));
        accountCol.setPrefWidth(120);

        TableColumn<Map<String, Object>, String> roleCol = new TableColumn<>("角色");
        // The role value is shown through accountRoleLabel. Values it does not know are shown
        // unchanged.
        roleCol.setCellValueFactory(d -> new SimpleStringProperty(
                accountRoleLabel(String.valueOf(d.getValue().getOrDefault("role", "")))));
        roleCol.setPrefWidth(55);

        TableColumn<Map<String, Object>, String> levelCol = new TableColumn<>("会员");
        levelCol.setCellValueFactory(d -> new SimpleStringProperty(
                memberBadge((String) d.getValue().get("level"))));
        levelCol.setPrefWidth(75);
        // The cell value factory computes the badge text, and LevelTextCell takes over how that
        // text is rendered.
        levelCol.setCellFactory(col -> new LevelTextCell(this));

        TableColumn<Map<String, Object>, String> subscriptionCol = new TableColumn<>("订阅状态");
        // Only "active" and "cancelled" get labels. Any other status, including a missing one,
        // shows "-".
        subscriptionCol.setCellValueFactory(d -> {
            String status = String.valueOf(d.getValue().getOrDefault("subscriptionStatus", ""));
            if ("active".equals(status)) return new SimpleStringProperty("有效");
            if ("cancelled".equals(status)) return new SimpleStringProperty("已撤销");
            return new SimpleStringProperty("-");
        });
        subscriptionCol.setPrefWidth(60);

        TableColumn<Map<String, Object>, String> endDateCol = new TableColumn<>("到期时间");
        endDateCol.setCellValueFactory(d -> new SimpleStringProperty(
                formatTimeOrDash(d.getValue().get("subscriptionEndDate"))));
        endDateCol.setPrefWidth(140);

        TableColumn<Map<String, Object>, Void> actionCol = new TableColumn<>("操作");
        // The action cell receives this console so that its buttons can call grantMembership,
        // deleteUser and the other row actions.
        actionCol.setCellFactory(col -> new UserActionCell(this));
        actionCol.setPrefWidth(500);

        userTable.getColumns().addAll(nameCol, accountCol, roleCol, levelCol, subscriptionCol,
                endDateCol, actionCol);

        HBox paging = new HBox(10);
        paging.setAlignment(Pos.CENTER);
        Button prevBtn = new Button("上一页");
        prevBtn.setOnAction(e -> {
            // Going back does nothing on page 0. Unlike search and filter changes, paging keeps
            // the current keyword and filter.
            if (currentPage > 0) {
                currentPage--;
                loadUsers(false);
            }
        });
        pageLabel = new Label("第 1/1 页");
        Button nextBtn = new Button("下一页");
        nextBtn.setOnAction(e -> {
            // Bounded by totalPages from the last load. Until a load finishes, totalPages is 1, so
            // the next button does nothing.
            if (currentPage < totalPages - 1) {
                currentPage++;
                loadUsers(false);
            }
        });
        paging.getChildren().addAll(prevBtn, pageLabel, nextBtn);

        box.getChildren().addAll(searchBar, userTable, paging);
        tab.setContent(box);
        tab.setOnSelectionChanged(e -> {
            // Each time this tab becomes selected, the current page is refetched with the current
            // search state.
            if (tab.isSelected()) loadUsers(true);
        });
        return tab;
    }

    @SuppressWarnings("unchecked")
    private void loadUsers(boolean resetView) {
        // Without a logged-in user the load is skipped silently, and the table keeps its old rows.
        AuthUser user = AppState.getInstance().getCurrentUser();
        if (user == null || !user.isLoggedIn()) return;

        // Keyword, page and filter are captured on the FX thread, so edits made while the request
        // runs do not change it.
        String keyword = searchField.getText().trim();
        int page = currentPage;
        String filter = userFilter;
        runInBackground(() -> {
            try {
                // Example: page 0, keyword "a b", filter "gold" gives
                // "/admin/users?page=0&size=20&keyword=a+b&filter=gold". URLEncoder turns the
                // space into "+".
                String url = "/admin/users?page=" + page + "&size=20"
                        + (keyword.isEmpty() ? "" : "&keyword=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8))
                        + ("all".equals(filter) ? "" : "&filter=" + filter);
                String response = apiClient.getJson(url);
                JsonNode data = mapper.readTree(response).get("data");
                List<Map<String, Object>> result = new ArrayList<>();
                // A missing data or content node produces an empty list, which clears the table
                // instead of failing.
                if (data != null && data.get("content") != null) {
                    for (JsonNode item : data.get("content")) {
                        result.add(mapper.convertValue(item, Map.class));
                    }
                }
                // A missing totalPages counts as 1, so the label reads "第 1/1 页" and the next
                // button stays inert.
                int pages = data != null && data.get("totalPages") != null ? data.get("totalPages").asInt() : 1;
                Platform.runLater(() -> {
                    userItems.setAll(result);
                    totalPages = pages;
                    pageLabel.setText("第 " + (page + 1) + "/" + totalPages + " 页");
                });
            } catch (Exception e) {
                // The error message decides how the failure is handled. If it contains "401" or
                // "Unauthorized", the session is treated as expired and the stored user is
                // cleared. Any other message is shown as a load failure.
                String msg = e.getMessage() == null ? "" : e.getMessage();
                if (!msg.contains("401") && !msg.contains("Unauthorized")) {
                    Platform.runLater(() -> showError("加载用户列表失败：" + msg));
                } else {
                    // 会话失效：清除登录状态
                    Platform.runLater(() -> {
                        AppState.getInstance().setCurrentUser(null);
                        showError("登录已过期，请重新登录");
                    });
                }
            }
        });
    }

    final void grantMembership(Map<String, Object> row) {
        // The row id must be a Number. This cast and unboxing run on the FX thread before any
        // dialog appears.
        int userId = ((Number) row.get("id")).intValue();
        String username = String.valueOf(row.getOrDefault("username", "用户"));
        // The dialog opens with "1" as the default month count. Cancelling returns an empty
        // Optional, so nothing is sent.
        TextInputDialog dialog = new TextInputDialog("1");
        dialog.setTitle("授权会员");
        dialog.setHeaderText("为用户「" + username + "」开通会员");
        dialog.setContentText("奖励月数:");
        dialog.showAndWait().ifPresent(months -> runInBackground(() -> {
            try {
                // The month text is parsed inside the background task. Non-numeric input throws
                // there and is reported as "开通失败" with the parse error's message.
                String body = mapper.writeValueAsString(
                        Map.of("planId", 3, "note", "桌面端后台授权", "months", Integer.parseInt(months.trim())));
                apiClient.postJson("/admin/users/" + userId + "/grant", body);
                Platform.runLater(() -> {
                    showNotice("会员已开通");
                    // After a successful grant, the user list is reloaded so that the level and
                    // end-date columns show the new membership.
                    loadUsers(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("开通失败：" + e.getMessage()));
            }
        }));
    }

    final void revokeMembership(Map<String, Object> row) {
        int userId = ((Number) row.get("id")).intValue();
        String username = String.valueOf(row.getOrDefault("username", "用户"));
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("撤销会员");
        dialog.setHeaderText("撤销「" + username + "」的会员");
        dialog.setContentText("撤销原因（可选）:");
        // An empty reason is accepted and sent as an empty string. The body is built by hand, so
        // the reason goes through escapeJson to keep the JSON valid.
        dialog.showAndWait().ifPresent(reason -> runInBackground(() -> {
            try {
                String body = "{\"reason\":\"" + escapeJson(reason) + "\"}";
                apiClient.postJson("/admin/users/" + userId + "/revoke", body);
                Platform.runLater(() -> {
                    showNotice("会员已撤销");
                    loadUsers(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("撤销失败：" + e.getMessage()));
            }
        }));
    }

    final void approveUser(Map<String, Object> row) {
        int userId = ((Number) row.get("id")).intValue();
        runInBackground(() -> {
            try {
                // Uses PUT with an empty body. The user id in the path is the only input.
                apiClient.putJson("/admin/users/" + userId + "/approve", "");
                Platform.runLater(() -> {
                    showNotice("审批通过");
                    loadUsers(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("审批失败：" + e.getMessage()));
            }
        });
    }

    final void revokeAccess(Map<String, Object> row) {
        int userId = ((Number) row.get("id")).intValue();
        runInBackground(() -> {
            try {
                // Uses the same path suffix as revokeMembership, but with PUT and an empty body
                // instead of a POST carrying a reason.
                apiClient.putJson("/admin/users/" + userId + "/revoke", "");
                Platform.runLater(() -> {
                    showNotice("权限已撤销");
                    loadUsers(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("撤销失败：" + e.getMessage()));
            }
        });
    }

    final void deleteUser(Map<String, Object> row) {
        int userId = ((Number) row.get("id")).intValue();
        // Deletion always goes through an OK/Cancel confirmation. Only an explicit OK starts the
        // DELETE request.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "确认删除用户？此操作不可恢复。",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText("删除用户");
        confirm.showAndWait().ifPresent(resp -> {
            if (resp != ButtonType.OK) return;
            runInBackground(() -> {
                try {
                    apiClient.deleteJson("/admin/users/" + userId);
                    Platform.runLater(() -> {
                        showNotice("用户已删除");
                        loadUsers(true);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> showError("删除失败：" + e.getMessage()));
                }
            });
        });
    }

    // ============ 会员设置 Tab：套餐管理 ============
    private TableView<Map<String, Object>> planTable;
    /**
     * Backs the plan table in the membership tab. reloadPlans replaces its contents.
     */
    private final ObservableList<Map<String, Object>> planItems =
            FXCollections.observableArrayList();

    private Tab createCaseReviewTab() {
        Tab tab = new Tab("案例审核");

        // The table is built first, so reviewTimeColumn is already set when updateCaseSegments
        // runs further down. The pending view therefore starts with that column hidden.
        caseTable = createCaseTable();
        VBox.setVgrow(caseTable, Priority.ALWAYS);

        levelFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "钻石会员", "黄金会员", "免费用户"));
        levelFilter.setValue("全部");
        completenessFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "高(≥80%)", "中(40-79%)", "低(<40%)"));
        completenessFilter.setValue("全部");
        tierFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "A 精选", "B 优质", "C 合格"));
        tierFilter.setValue("全部");
        timeFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "近7天", "近30天", "自定义"));
        timeFilter.setValue("全部");
        levelFilter.setPrefWidth(100);
        completenessFilter.setPrefWidth(110);
        tierFilter.setPrefWidth(100);
        timeFilter.setPrefWidth(95);
        dateFromPicker = new javafx.scene.control.DatePicker();
        dateToPicker = new javafx.scene.control.DatePicker();
        dateFromPicker.setPrefWidth(130);
        dateToPicker.setPrefWidth(130);

        // Chips are rebuilt before the reload, so the chip row already matches the query that is
        // being sent.
        Runnable applyAndReload = () -> { rebuildCaseChips(); reloadCases(); };
        levelFilter.setOnAction(e -> applyAndReload.run());
        completenessFilter.setOnAction(e -> applyAndReload.run());
        tierFilter.setOnAction(e -> applyAndReload.run());
        // The date pickers are shown or hidden first, so picking "自定义" reveals them in the same
        // action that reloads.
        timeFilter.setOnAction(e -> { updateCustomDateVisibility(); applyAndReload.run(); });
        dateFromPicker.setOnAction(e -> applyAndReload.run());
        dateToPicker.setOnAction(e -> applyAndReload.run());
        // Hides the date pickers at start-up, because the time filter begins at "全部".
        updateCustomDateVisibility();

        caseKeywordField = new javafx.scene.control.TextField();
        caseKeywordField.setPromptText("搜索案例名 / 提交人");
        caseKeywordField.setPrefWidth(200);
        caseKeywordField.setOnAction(e -> applyAndReload.run());

        Button resetBtn = new Button("重置");
        StyleHelper.addStyleClass(resetBtn, "btn-secondary");
        // Reset clears filters and keyword. It leaves the status segment and the sort unchanged.
        resetBtn.setOnAction(e -> { resetCaseFilters(); applyAndReload.run(); });

        Button refreshBtn = new Button("刷新");
        StyleHelper.addStyleClass(refreshBtn, "btn-secondary");
        refreshBtn.setOnAction(e -> applyAndReload.run());

        Button advToggle = new Button("高级筛选 ▾");
        StyleHelper.addStyleClass(advToggle, "btn-secondary");

        Button numericBtn = new Button("⚙ 审核设置");
        StyleHelper.addStyleClass(numericBtn, "btn-secondary");
        numericBtn.setOnAction(e -> openReviewSettings());

        // 待审核 / 已通过 / 已拒绝 分段按钮
        pendingSegment = createStatusSegment("待审核", "seg-left", "pending");
        approvedSegment = createStatusSegment("已通过", "seg-mid", "approved");
        rejectedSegment = createStatusSegment("已拒绝", "seg-right", "rejected");
        // Applies the selected style to the pending segment, matching the initial caseStatus.
        updateCaseSegments();

        Region barSpacer = new Region();
        HBox.setHgrow(barSpacer, Priority.ALWAYS);
        javafx.scene.layout.HBox segBox = new javafx.scene.layout.HBox(0,
                pendingSegment, approvedSegment, rejectedSegment);

        HBox filterBar = new HBox(8, segBox, caseKeywordField, advToggle, resetBtn, refreshBtn,
                barSpacer, numericBtn);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        filterBar.setPadding(new Insets(0, 8, 4, 8));

        // 高级筛选面板（默认收起）
        caseAdvancedPane = new javafx.scene.layout.FlowPane(8, 6);
        caseAdvancedPane.setAlignment(Pos.CENTER_LEFT);
        caseAdvancedPane.setPadding(new Insets(0, 8, 4, 8));
        caseAdvancedPane.getChildren().addAll(
                new Label("会员:"), levelFilter,
                new Label("反馈记录完整度:"), completenessFilter,
                new Label("档位:"), tierFilter,
                new Label("时间:"), timeFilter,
                dateFromPicker, dateToPicker);
        // The pane is also made unmanaged so that, while hidden, it takes up no layout space.
        caseAdvancedPane.setVisible(false);
        caseAdvancedPane.setManaged(false);
        advToggle.setOnAction(e -> {
            boolean show = !caseAdvancedPane.isVisible();
            caseAdvancedPane.setVisible(show);
            caseAdvancedPane.setManaged(show);
            advToggle.setText(show ? "高级筛选 ▴" : "高级筛选 ▾");
        });

        // 过滤条件展示（可移除 Chip），仅当存在筛选条件时显示
        caseChipsPane = new javafx.scene.layout.FlowPane(6, 6);
        caseChipsPane.setAlignment(Pos.CENTER_LEFT);
        caseChipsPane.setPadding(new Insets(0, 8, 4, 8));
        caseChipsPane.setVisible(false);
        caseChipsPane.setManaged(false);
        // Chips sit between the filter bar and the advanced pane, so active conditions stay
        // visible while the advanced pane is collapsed.
        javafx.scene.layout.VBox top = new javafx.scene.layout.VBox(2, filterBar, caseChipsPane, caseAdvancedPane);

        tab.setContent(new VBox(4, top, caseTable));
        tab.setOnSelectionChanged(e -> {
            // Each time the tab becomes selected, the case list is refetched with the current
            // status, filters and sort.
            if (tab.isSelected()) reloadCases();
        });
        return tab;
    }

    // ============ 案例审核筛选 / 排序 ============

    private void updateCustomDateVisibility() {
        // The two pickers are visible and managed only while the time filter is "自定义". Their
        // values are kept when they are hidden.
        boolean custom = "自定义".equals(timeFilter.getValue());
        dateFromPicker.setVisible(custom); dateFromPicker.setManaged(custom);
        dateToPicker.setVisible(custom); dateToPicker.setManaged(custom);
    }

    /**
     * Resets every filter control and the keyword to its neutral value. The custom-date pickers
     * are cleared to null, so they also show "不限" if reopened.
     */
    private void resetCaseFilters() {
        levelFilter.setValue("全部");
        completenessFilter.setValue("全部");
        tierFilter.setValue("全部");
        timeFilter.setValue("全部");
        dateFromPicker.setValue(null);
        dateToPicker.setValue(null);
        caseKeywordField.clear();
        updateCustomDateVisibility();
    }

    /** 从当前筛选条件重建"过滤条件展示"；除状态外任意条件激活即显示 Chip。 */
    private void rebuildCaseChips() {
        // The early return covers calls that arrive before the tab has created these controls.
        if (caseChipsPane == null || completenessFilter == null) return;
        caseChipsPane.getChildren().clear();
        if (!"全部".equals(levelFilter.getValue())) addChip("会员: " + levelFilter.getValue(), () -> levelFilter.setValue("全部"));
        if (!"全部".equals(completenessFilter.getValue())) addChip("反馈记录完整度: " + completenessFilter.getValue(), () -> completenessFilter.setValue("全部"));
        if (!"全部".equals(tierFilter.getValue())) addChip("档位: " + tierFilter.getValue(), () -> tierFilter.setValue("全部"));
        // The clear action for this chip also hides the date pickers, matching the effect of
        // choosing "全部" by hand.
        if (!"全部".equals(timeFilter.getValue())) addChip("时间: " + describeTimeFilter(), () -> { timeFilter.setValue("全部"); updateCustomDateVisibility(); });
        if (caseKeywordField != null && !caseKeywordField.getText().isBlank()) {
            addChip("关键词: " + caseKeywordField.getText().trim(), () -> caseKeywordField.clear());
        }
        // The chip pane is shown only when at least one chip exists, so it takes no room when no
        // filter is active.
        boolean any = !caseChipsPane.getChildren().isEmpty();
        caseChipsPane.setVisible(any);
        caseChipsPane.setManaged(any);
    }

    private void addChip(String text, Runnable clear) {
        javafx.scene.control.Button chip = new javafx.scene.control.Button(text + "  ✕");
        chip.getStyleClass().add("chip-nor");
        // Clicking a chip clears its condition, then rebuilds the chips and reloads. The list
        // therefore matches the remaining conditions.
        chip.setOnAction(e -> { clear.run(); rebuildCaseChips(); reloadCases(); });
        caseChipsPane.getChildren().add(chip);
    }

    private String describeTimeFilter() {
        // Preset choices return their own label. For a custom range, an empty end shows as "不限":
        // with only a start date set, the text reads "<start> ~ 不限".
        if (!"自定义".equals(timeFilter.getValue())) return timeFilter.getValue();
        return (dateFromPicker.getValue() == null ? "不限" : dateFromPicker.getValue().toString())
                + " ~ " + (dateToPicker.getValue() == null ? "不限" : dateToPicker.getValue().toString());
    }

    /** 由筛选器组装服务端 query 后缀（level / completeness / tier / 时间 / keyword；不含 status 与 sort）。 */
    private String buildCaseQuery() {
        // Every part begins with "&", because the result is appended after the status, page and
        // size parameters that fetchCases already writes.
        StringBuilder qs = new StringBuilder();
        String level = switch (levelFilter.getValue()) {
            case "钻石会员" -> "DIAMOND"; case "黄金会员" -> "GOLD"; case "免费用户" -> "REGISTERED"; default -> null;
        };
        if (level != null) qs.append("&level=").append(level);
        String completeness = switch (completenessFilter.getValue()) {
            case "高(≥80%)" -> "high"; case "中(40-79%)" -> "medium"; case "低(<40%)" -> "low"; default -> null;
        };
        if (completeness != null) qs.append("&completeness=").append(completeness);
        // 案例档位（A/B/C）
        String tier = switch (tierFilter.getValue()) {
            case "A 精选" -> "A"; case "B 优质" -> "B"; case "C 合格" -> "C"; default -> null;
        };
        if (tier != null) qs.append("&tier=").append(tier);
        switch (timeFilter.getValue()) {
            // Preset ranges set only a start date, counted back from today's local date. Custom
            // ranges may set either end or both.
            case "近7天" -> qs.append("&dateFrom=").append(java.time.LocalDate.now().minusDays(7));
            case "近30天" -> qs.append("&dateFrom=").append(java.time.LocalDate.now().minusDays(30));
            case "自定义" -> {
                if (dateFromPicker.getValue() != null) qs.append("&dateFrom=").append(dateFromPicker.getValue());
                if (dateToPicker.getValue() != null) qs.append("&dateTo=").append(dateToPicker.getValue());
            }
            default -> {}
        }
        String kw = caseKeywordField.getText() == null ? "" : caseKeywordField.getText().trim();
        // Only the keyword is URL-encoded. The other values are fixed tokens or ISO dates that
        // need no encoding. Example: level "钻石会员" plus tier "B 优质" gives "&level=DIAMOND&tier=B".
        if (!kw.isEmpty()) qs.append("&keyword=").append(java.net.URLEncoder.encode(kw, java.nio.charset.StandardCharsets.UTF_8));
        return qs.toString();
    }

    private void setCaseStatus(String status) {
        // Clicking the segment that is already selected does nothing and does not reload. Filters
        // and sort carry over to the new status.
        if (status.equals(caseStatus)) return;
        caseStatus = status;
        updateCaseSegments();
        reloadCases();
    }

    private void updateCaseSegments() {
        setSegmentSelected(pendingSegment, "pending".equals(caseStatus));
        setSegmentSelected(approvedSegment, "approved".equals(caseStatus));
        setSegmentSelected(rejectedSegment, "rejected".equals(caseStatus));
        // 待审核无审核时间，仅在通过/拒绝 tab 显示
        if (reviewTimeColumn != null) reviewTimeColumn.setVisible(!"pending".equals(caseStatus));
    }

    /** 案例审核分段按钮：点击切换到指定状态。 */
    private javafx.scene.layout.HBox createStatusSegment(String text, String posClass, String status) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("seg-text");
        javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(lbl);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(6, 14, 6, 14));
        box.getStyleClass().add(posClass);
        // This overload switches the case status directly. The comment tab uses the Runnable
        // overload, so it can call its own status setter.
        box.setOnMouseClicked(e -> setCaseStatus(status));
        return box;
    }

    /** 分段按钮：点击执行给定动作。 */
    private javafx.scene.layout.HBox createStatusSegment(String text, String posClass, Runnable onSelect) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("seg-text");
        javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(lbl);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(6, 14, 6, 14));
        box.getStyleClass().add(posClass);
        box.setOnMouseClicked(e -> onSelect.run());
        return box;
    }

    /**
     * Static, and a null segment is ignored. Both style classes are removed before one is added,
     * so each segment carries exactly one of them.
     */
    private static void setSegmentSelected(javafx.scene.layout.HBox s, boolean sel) {
        if (s == null) return;
        s.getStyleClass().removeAll("seg-sel", "seg-nor");
        s.getStyleClass().add(sel ? "seg-sel" : "seg-nor");
    }

    private TableView<Map<String, Object>> createCaseTable() {
        TableView<Map<String, Object>> table = new TableView<>();
        table.setItems(caseItems);
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // The placeholder text is replaced after every load, so it names the status that was
        // fetched.
        table.setPlaceholder(new Label("暂无待审核案例"));
        // 服务端排序：表头点击 → 排序回调 → 重新拉取
        table.setSortPolicy(tv -> onCaseSortChanged());

        // 双击行查看案例录入信息
        table.setRowFactory(tv -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click on an empty filler row is ignored. Only real rows open the detail
                // dialog.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    showCaseDetail(row.getItem());
                }
            });
            return row;
        });

        TableColumn<Map<String, Object>, String> nameCol = createColumn("案例姓名", 90,
                m -> String.valueOf(m.getOrDefault("customerName", "")));
        // asLong turns a missing or non-numeric value into 0, so such rows show "0%".
        TableColumn<Map<String, Object>, String> compCol = createColumn("反馈", 60,
                m -> asLong(m.get("feedbackCompleteness")) + "%");
        TableColumn<Map<String, Object>, String> tierCol = createColumn("档位", 70, this::describeTier);
        TableColumn<Map<String, Object>, String> submitterCol = createColumn("提交人", 80, this::describeSubmitter);
        TableColumn<Map<String, Object>, String> levelCol = createColumn("会员", 60,
                m -> memberLevelLabel(String.valueOf(m.getOrDefault("memberLevel", ""))));
        // 会员列使用自定义单元格
        levelCol.setCellFactory(col -> new MemberLevelCell(this));
        TableColumn<Map<String, Object>, String> totalCol = createColumn("提交", 56,
                m -> String.valueOf(asLong(m.get("userTotalCount"))));
        TableColumn<Map<String, Object>, String> approvedCol = createColumn("通过", 56,
                m -> String.valueOf(asLong(m.get("userApprovedCount"))));
        TableColumn<Map<String, Object>, String> rejectedCol = createColumn("拒绝", 56,
                m -> String.valueOf(asLong(m.get("userRejectedCount"))));
        TableColumn<Map<String, Object>, String> rateCol = createColumn("通过率", 74,
                m -> asLong(m.get("userApprovalRate")) + "%");
        TableColumn<Map<String, Object>, String> createdCol = createColumn("申请时间", 140,
                m -> formatDateTime(m.get("createdAt")));
        // 审核时间：仅已通过/已拒绝 tab 显示
        TableColumn<Map<String, Object>, String> reviewedCol = createColumn("审核时间", 140,
                m -> formatDateTime(m.get("reviewedAt")));
        this.reviewTimeColumn = reviewedCol;

        // 操作列（行内操作按钮）
        TableColumn<Map<String, Object>, Void> actionCol = new TableColumn<>("操作");
        // The action column has no extractor, so autosizing skips it and this fixed width always
        // applies.
        actionCol.setPrefWidth(CASE_ACTION_WIDTH);
        actionCol.setCellFactory(col -> new CaseActionCell(this));

        // 可排序列 → 注册排序键（服务端排序）
        registerCaseSortColumn(nameCol, "name");
        registerCaseSortColumn(compCol, "completeness");
        registerCaseSortColumn(tierCol, "tier");
        registerCaseSortColumn(submitterCol, "submitter");
        registerCaseSortColumn(levelCol, "level");
        registerCaseSortColumn(totalCol, "submitted");
        registerCaseSortColumn(approvedCol, "approved");
        registerCaseSortColumn(rejectedCol, "rejected");
        registerCaseSortColumn(rateCol, "rate");
        registerCaseSortColumn(createdCol, "applyTime");
        registerCaseSortColumn(reviewedCol, "reviewTime");
        // 操作列不参与排序
        actionCol.setSortable(false);

        table.getColumns().addAll(nameCol, compCol, tierCol, submitterCol, levelCol,
                totalCol, approvedCol, rejectedCol, rateCol, createdCol, reviewedCol, actionCol);
        // 按内容自定宽度；用户可拖拽覆盖
        autoSizeCaseColumns(table, caseItems);
        return table;
    }

    // 注册案例审核列表可排序列 → 排序键
    private void registerCaseSortColumn(TableColumn<?, ?> col, String key) {
        col.setSortable(true);
        caseColumnKeys.put(col, key);
    }

    // 表头点击排序变化 → 重新拉取（服务端排序）
    private boolean onCaseSortChanged() {
        // The defaults, an empty key with "desc", stand for no sort. They are kept when the sort
        // order is empty or the first column has no sort type.
        String key = "";
        String order = "desc";
        if (caseTable != null && !caseTable.getSortOrder().isEmpty()) {
            // Only the first column in the sort order counts, because the server accepts a single
            // sort key. Secondary sorts chosen with shift-click are ignored.
            TableColumn<?, ?> col = caseTable.getSortOrder().get(0);
            TableColumn.SortType st = col.getSortType();
            if (st != null) {
                key = caseColumnKeys.getOrDefault(col, "");
                order = st == TableColumn.SortType.DESCENDING ? "desc" : "asc";
            }
        }
        // A reload happens only when the key or direction changed, so calls that repeat the same
        // state do not refetch. Example: sorting "通过率" ascending sends "&sort=rate&order=asc".
        if (!key.equals(caseSortKey) || !order.equals(caseSortOrder)) {
            caseSortKey = key;
            caseSortOrder = order;
            reloadCases();
        }
        return true;
    }

    /** 新建案例审核文本列：注册取值函数（供按内容自定宽度）+ 最小宽度。 */
    private TableColumn<Map<String, Object>, String> createColumn(String title, double minWidth,
                                                                   java.util.function.Function<Map<String, Object>, String> valueFn) {
        return createExtractorColumn(caseColumnExtractors, title, minWidth, valueFn);
    }

    /** 点评列表专用 extractor 注册表（与案例审核表隔离，免互相覆盖）。 */
    private final java.util.Map<javafx.scene.control.TableColumn<?, ?>,
            java.util.function.Function<Map<String, Object>, String>> commentColumnExtractors =
            new java.util.LinkedHashMap<>();

    /**
     * One function both fills the cells and is registered for width estimation, so the estimated
     * width follows the displayed text exactly.
     */
    private TableColumn<Map<String, Object>, String> createExtractorColumn(
            java.util.Map<javafx.scene.control.TableColumn<?, ?>,
                    java.util.function.Function<Map<String, Object>, String>> registry,
            String title, double minWidth,
            java.util.function.Function<Map<String, Object>, String> valueFn) {
        TableColumn<Map<String, Object>, String> col = new TableColumn<>(title);
        col.setCellValueFactory(d -> new SimpleStringProperty(valueFn.apply(d.getValue())));
        col.setMinWidth(minWidth);
        registry.put(col, valueFn);
        return col;
    }

    /** 估算文本渲染宽度：CJK 字符 ~charWidth，其余字符 ~58%。供按内容自定列宽。 */
    private static double estimateTextWidth(String text, double charWidth) {
        // A null text has zero width, so only the padding counts for it.
        if (text == null) return 0;
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            // Example: "A · 精选" has four narrow characters (4 × 7.54 = 30.16) and two CJK
            // characters (2 × 13 = 26). That gives 56.16 px at CHAR_WIDTH 13.
            w += text.charAt(i) >= 0x2E80 ? charWidth : charWidth * 0.58;
        }
        return w;
    }

    /** 按内容自定宽度：prefWidth = max(表头, 最长单元格)，用户可拖拽二次调整。
     *  未注册取值函数的列（如操作列）跳过。 */
    private void autoSizeColumns(TableView<Map<String, Object>> table,
                                 java.util.Map<javafx.scene.control.TableColumn<?, ?>,
                                         java.util.function.Function<Map<String, Object>, String>> registry,
                                 java.util.List<Map<String, Object>> data) {
        // Iterates over a copy of the column list, in table order. Columns without an extractor in
        // the given registry are left alone.
        for (TableColumn<?, ?> col : new java.util.ArrayList<>(table.getColumns())) {
            var fn = registry.get(col);
            if (fn == null) continue; // 操作按钮列宽已定，跳过
            // Example: the header "申请时间" gives 4 × 13 + 34 = 86. A cell "用户 12" gives 26 + 3 ×
            // 7.54 + 22 = 70.62, so the column's preferred width stays 86.
            double headerW = estimateTextWidth(col.getText(), CHAR_WIDTH) + HEADER_PADDING;
            double maxCell = headerW;
            for (Map<String, Object> row : data) {
                maxCell = Math.max(maxCell, estimateTextWidth(fn.apply(row), CHAR_WIDTH) + CELL_PADDING);
            }
            // The result is rounded up to whole pixels. The minimum width set in
            // createExtractorColumn still applies if it is larger.
            col.setPrefWidth(Math.ceil(maxCell));
        }
    }

    private void autoSizeCaseColumns(TableView<Map<String, Object>> table, java.util.List<Map<String, Object>> data) {
        // Each table has its own registry, so sizing one table never resizes the other table's
        // columns.
        autoSizeColumns(table, caseColumnExtractors, data);
    }

    private void autoSizeCommentColumns(TableView<Map<String, Object>> table, java.util.List<Map<String, Object>> data) {
        autoSizeColumns(table, commentColumnExtractors, data);
    }

    /** 按当前状态、筛选条件与排序重新拉取案例列表。 */
    final void reloadCases() {
        // Returns if the case tab has not been built. This matters for early calls through
        // reloadUsersAndComments.
        if (caseTable == null) return;
        // Example: key "rate" with "asc" appends "&sort=rate&order=asc". An empty key appends
        // nothing.
        String sort = caseSortKey.isEmpty()
                ? "" : "&sort=" + caseSortKey + "&order=" + caseSortOrder;
        String query = buildCaseQuery() + sort;
        // The status is captured here so the placeholder names the status that was actually
        // fetched, even if the segment changes meanwhile.
        String status = caseStatus;
        runInBackground(() -> {
            try {
                List<Map<String, Object>> items = fetchCases(status, query);
                Platform.runLater(() -> {
                    caseItems.setAll(items);
                    caseTable.setPlaceholder(new Label("暂无" + caseStatusLabel(status) + "案例"));
                    // 数据加载完成后按内容自定列宽
                    autoSizeCaseColumns(caseTable, items);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError("加载案例列表失败：" + e.getMessage()));
            }
        });
    }

    private String caseStatusLabel(String status) {
        // Any status other than approved or rejected gets the pending label.
        return switch (status) {
            case "approved" -> "已通过";
            case "rejected" -> "已拒绝";
            default -> "待审核";
        };
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> fetchCases(String status, String query) throws Exception {
        // Always requests page 0 with size 100, and the case tab has no paging controls. At most
        // 100 rows are shown for any filter.
        String url = "/api/v1/case-submissions/admin/list?status=" + status + "&page=0&size=100" + query;
        String response = apiClient.getJson(url);
        JsonNode root = mapper.readTree(response);
        JsonNode data = root.get("data");
        List<Map<String, Object>> result = new ArrayList<>();
        // A missing data or content node yields an empty list.
        if (data != null && data.get("content") != null) {
            for (JsonNode node : data.get("content")) {
                Map<String, Object> item = mapper.convertValue(node, Map.class);
                result.add(item);
            }
        }
        return result;
    }

    /** 案例详情弹窗：展示录入信息（含提交人与投稿统计），只读查看。 */
    private void showCaseDetail(Map<String, Object> item) {
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle("案例详情");
        // The dialog gets an owner window only while this pane is attached to a scene. Otherwise
        // it opens without one.
        if (getScene() != null) dlg.initOwner(getScene().getWindow());
        dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox content = new VBox(6);
        content.setPadding(new Insets(16));
        content.setPrefWidth(420);
        addDetailRow(content, "案例姓名", String.valueOf(item.getOrDefault("customerName", "未命名")));
        addDetailRow(content, "提交人", describeSubmitter(item));
        addDetailRow(content, "会员等级", memberLevelLabel(String.valueOf(item.getOrDefault("memberLevel", ""))));
        addDetailRow(content, "八字", String.valueOf(item.getOrDefault("eightCharKey", "—")));
        addDetailRow(content, "出生地", String.valueOf(item.getOrDefault("birthPlaceCity", "—")));
        addDetailRow(content, "反馈记录完整度", asLong(item.get("feedbackCompleteness")) + "%");
        addDetailRow(content, "档位", describeTier(item));
        addDetailRow(content, "投稿统计", describeUserStats(item));
        addDetailRow(content, "申请时间", formatDateTime(item.get("createdAt")));
        // Which rows are added depends on status: review time for any non-pending row, reason only
        // for rejected rows, reward only for approved rows.
        String status = String.valueOf(item.getOrDefault("status", ""));
        if (!"pending".equals(status)) addDetailRow(content, "审核时间", formatDateTime(item.get("reviewedAt")));
        if ("rejected".equals(status)) {
            Object r = item.get("rejectReason");
            addDetailRow(content, "拒绝原因", r == null ? "—" : String.valueOf(r));
        }
        if ("approved".equals(status)) addDetailRow(content, "奖励", describeReward(item));

        dlg.getDialogPane().setContent(content);
        dlg.showAndWait();
    }

    private void addDetailRow(VBox box, String label, String value) {
        // Null or blank values show as "—", so every label line has visible text.
        Label l = new Label(label + "：" + (value == null || value.isBlank() ? "—" : value));
        l.setWrapText(true);
        box.getChildren().add(l);
    }

    private String describeReward(Map<String, Object> item) {
        StringBuilder sb = new StringBuilder();
        boolean has = false;
        Object quota = item.get("rewardQuotaGranted");
        Object diamond = item.get("rewardDaysGranted");
        Object months = item.get("rewardMonths");
        // Example: quota 2 and days 0 give "2 个案例配额". The month count is used only when neither
        // quota nor days is positive, for instance months 3 alone gives "3 个月钻石会员".
        if (quota instanceof Number n && n.intValue() > 0) { sb.append(n.intValue()).append(" 个案例配额"); has = true; }
        if (diamond instanceof Number n && n.intValue() > 0) { if (has) sb.append("、"); sb.append(n.intValue()).append(" 天钻石"); has = true; }
        if (!has && months instanceof Number n && n.intValue() > 0) { sb.append(n.intValue()).append(" 个月钻石会员"); has = true; }
        return has ? sb.toString() : "—";
    }

    final void confirmDeleteCase(Map<String, Object> item) {
        // The id is read before confirmation, so a row with a non-numeric id fails before any
        // dialog appears.
        int id = ((Number) item.get("id")).intValue();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "确认删除该待审核案例？此操作不可恢复。",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText("删除案例");
        confirm.showAndWait().ifPresent(resp -> {
            if (resp != ButtonType.OK) return;
            runInBackground(() -> {
                try {
                    apiClient.deleteJson("/api/v1/case-submissions/admin/" + id);
                    // After a successful delete, the notice is shown and dismissed, and then the
                    // case list reloads.
                    Platform.runLater(() -> { showNotice("案例已删除"); reloadCases(); });
                } catch (Exception e) {
                    Platform.runLater(() -> showError("删除失败：" + e.getMessage()));
                }
            });
        });
    }

    private String describeSubmitter(Map<String, Object> item) {
        Object name = item.get("submitterName");
        // A name that is present but blank counts as missing.
        if (name != null && !String.valueOf(name).isBlank()) return String.valueOf(name);
        // With no usable submitter name the user id is shown. A missing id reads "用户 0", because
        // asLong returns 0.
        return "用户 " + asLong(item.get("userId"));
    }

    private String describeTier(Map<String, Object> item) {
        // Pending rows show the suggested tier. Reviewed rows show the quality tier actually
        // assigned.
        Object tier = "pending".equals(String.valueOf(item.getOrDefault("status", "")))
                ? item.get("suggestedTier")
                : item.get("qualityTier");
        if (tier == null || String.valueOf(tier).isBlank()) return "—";
        return tierLabel(String.valueOf(tier));
    }

    private String tierLabel(String tier) {
        // Only A, B and C get descriptive labels. Any other tier code is shown unchanged.
        return switch (tier) {
            case "A" -> "A · 精选";
            case "B" -> "B · 优质";
            case "C" -> "C · 合格";
            default -> tier;
        };
    }

    private void rejectCase(int id, String reason) {
        runInBackground(() -> {
            try {
                // The reason is inserted into a hand-built JSON string, so escapeJson keeps quotes
                // and newlines from breaking it.
                apiClient.postJson("/api/v1/case-submissions/admin/" + id + "/reject",
                        "{\"reason\":\"" + escapeJson(reason) + "\"}");
                Platform.runLater(() -> { showNotice("已拒绝"); reloadCases(); });
            } catch (Exception e) {
                Platform.runLater(() -> showError("操作失败：" + e.getMessage()));
            }
        });
    }

    final void promptRejectCase(int id) {
        javafx.scene.Scene scene = getScene();
        // The reason dialog gets the console's window as owner when one exists. If it returns no
        // reason, nothing is sent.
        RejectReasonDialog.askRejectReason(
                scene == null ? null : scene.getWindow())
                .ifPresent(reason -> rejectCase(id, reason));
    }

    // ============ 点评列表 Tab ============
    private Tab createCommentTab() {
        Tab tab = new Tab("点评管理");

        // 待点评 / 已点评 / 已取消 分段按钮
        commentPendingSegment = createStatusSegment("待点评", "seg-left", () -> setCommentStatus("pending"));
        commentDoneSegment = createStatusSegment("已点评", "seg-mid", () -> setCommentStatus("completed"));
        commentCancelledSegment = createStatusSegment("已取消", "seg-right", () -> setCommentStatus("cancelled"));
        // The comment table does not exist yet at this point, so only segment styles apply here.
        // The call after createCommentTable sets the review column's visibility.
        updateCommentSegments();

        // 搜索框
        commentKeywordField = new javafx.scene.control.TextField();
        commentKeywordField.setPromptText("搜索客户名 / 注册用户 / 留言");
        commentKeywordField.setPrefWidth(210);
        // Unlike the case tab, every filter change here goes through resetCommentPage, which goes
        // back to page 0 before reloading.
        commentKeywordField.setOnAction(e -> resetCommentPage());

        Button advToggle = new Button("高级筛选 ▾");
        StyleHelper.addStyleClass(advToggle, "btn-secondary");
        Button resetBtn = new Button("重置");
        StyleHelper.addStyleClass(resetBtn, "btn-secondary");
        resetBtn.setOnAction(e -> { resetCommentFilters(); resetCommentPage(); });
        Button sortResetBtn = new Button("默认排序");
        StyleHelper.addStyleClass(sortResetBtn, "btn-secondary");
        // Clears the server sort and the table's sort arrows, then reloads from page 0.
        sortResetBtn.setOnAction(e -> resetCommentSort());
        Button refreshBtn = new Button("刷新");
        StyleHelper.addStyleClass(refreshBtn, "btn-secondary");
        // Refresh keeps the current page, filters and sort. It only rebuilds the chips and
        // refetches.
        refreshBtn.setOnAction(e -> { rebuildCommentChips(); reloadComments(); });

        Region bar = new Region();
        HBox.setHgrow(bar, Priority.ALWAYS);
        // 状态分段按钮组
        javafx.scene.layout.HBox commentSeg = new javafx.scene.layout.HBox(0,
                commentPendingSegment, commentDoneSegment, commentCancelledSegment);
        HBox filterBar = new HBox(8, commentSeg,
                commentKeywordField, advToggle, resetBtn, sortResetBtn, refreshBtn, bar);
        filterBar.setAlignment(Pos.CENTER_LEFT);

        // 高级筛选面板（默认收起）
        commentLevelFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "钻石会员", "黄金会员", "免费用户"));
        commentLevelFilter.setValue("全部");
        commentLevelFilter.setPrefWidth(100);
        commentCompletenessFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "高(≥80%)", "中(40-79%)", "低(<40%)"));
        commentCompletenessFilter.setValue("全部");
        commentCompletenessFilter.setPrefWidth(110);
        commentTimeFilter = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList("全部", "近7天", "近30天", "自定义"));
        commentTimeFilter.setValue("全部");
        commentTimeFilter.setPrefWidth(95);
        commentDateFromPicker = new javafx.scene.control.DatePicker();
        commentDateToPicker = new javafx.scene.control.DatePicker();
        commentDateFromPicker.setPrefWidth(130);
        commentDateToPicker.setPrefWidth(130);
        updateCommentCustomDates();
        commentLevelFilter.setOnAction(e -> resetCommentPage());
        commentCompletenessFilter.setOnAction(e -> resetCommentPage());
        commentTimeFilter.setOnAction(e -> { updateCommentCustomDates(); resetCommentPage(); });
        commentDateFromPicker.setOnAction(e -> resetCommentPage());
        commentDateToPicker.setOnAction(e -> resetCommentPage());

        // The handler reads commentAdvancedPane when clicked, so assigning the pane a few lines
        // later is fine.
        advToggle.setOnAction(e -> {
            boolean show = !commentAdvancedPane.isVisible();
            commentAdvancedPane.setVisible(show);
            commentAdvancedPane.setManaged(show);
            advToggle.setText(show ? "高级筛选 ▴" : "高级筛选 ▾");
        });

        commentAdvancedPane = new javafx.scene.layout.FlowPane(8, 6);
        commentAdvancedPane.setAlignment(Pos.CENTER_LEFT);
        commentAdvancedPane.getChildren().addAll(
                new Label("会员:"), commentLevelFilter,
                new Label("反馈记录完整度:"), commentCompletenessFilter,
                new Label("时间:"), commentTimeFilter, commentDateFromPicker, commentDateToPicker);
        commentAdvancedPane.setVisible(false);
        commentAdvancedPane.setManaged(false);

        // 过滤条件展示（可移除 Chip）
        commentChipsPane = new javafx.scene.layout.FlowPane(6, 6);
        commentChipsPane.setAlignment(Pos.CENTER_LEFT);
        commentChipsPane.setVisible(false); commentChipsPane.setManaged(false);

        commentTable = createCommentTable();
        VBox.setVgrow(commentTable, Priority.ALWAYS);

        // Second call, now that commentReviewColumn exists, so the point-review time column starts
        // hidden for the pending view.
        updateCommentSegments();

        // 分页
        HBox paging = new HBox(10);
        paging.setAlignment(Pos.CENTER);
        Button prevBtn = new Button("上一页");
        // Prev and next stay within 0 and commentTotalPages - 1, and keep filters and sort. The
        // page number is then overwritten by the server's "page" value after the load.
        prevBtn.setOnAction(e -> { if (commentPage > 0) { commentPage--; rebuildCommentChips(); reloadComments(); } });
        Button nextBtn = new Button("下一页");
        nextBtn.setOnAction(e -> { if (commentPage < commentTotalPages - 1) { commentPage++; rebuildCommentChips(); reloadComments(); } });
        commentCountLabel = new Label();
        javafx.scene.control.ComboBox<Integer> pageSizeBox = new javafx.scene.control.ComboBox<>(
                javafx.collections.FXCollections.observableArrayList(20, 50, 100));
        pageSizeBox.setValue(commentPageSize);
        pageSizeBox.setOnAction(e -> {
            Integer v = pageSizeBox.getValue();
            // Changing the page size restarts at page 0, because the old index may lie past the
            // end under the new size.
            if (v != null && v != commentPageSize) {
                commentPageSize = v;
                commentPage = 0;
                rebuildCommentChips();
                reloadComments();
            }
        });
        paging.getChildren().addAll(prevBtn, commentCountLabel, nextBtn,
                new Label("每页"), pageSizeBox);

        // The paging bar sits under the table. The chip and advanced panes are collapsed until
        // needed.
        tab.setContent(new VBox(4, filterBar, commentChipsPane, commentAdvancedPane, commentTable, paging));

        tab.setOnSelectionChanged(e -> {
            // Each time the tab becomes selected, the current page is reloaded with the current
            // state.
            if (tab.isSelected()) reloadComments();
        });

        return tab;
    }

    private TableView<Map<String, Object>> createCommentTable() {
        TableView<Map<String, Object>> table = new TableView<>();
        table.setItems(commentItems);
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("暂无待点评工单"));

        // 服务端排序：与案例审核一致
        table.setSortPolicy(tv -> { onCommentSortChanged(); return true; });

        // 双击待点评 / 已点评的行打开点评编辑
        table.setRowFactory(tv -> {
            TableRow<Map<String, Object>> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    String rowStatus = String.valueOf(row.getItem().getOrDefault("status", ""));
                    // Cancelled requests ignore double-clicks. Only pending and completed requests
                    // open the editor.
                    if ("pending".equals(rowStatus) || "completed".equals(rowStatus)) {
                        openFeedbackEditor(row.getItem());
                    }
                }
            });
            return row;
        });

        TableColumn<Map<String, Object>, String> nameCol = createCommentColumn("客户姓名", 90,
                m -> String.valueOf(m.getOrDefault("customerName", "")));

        TableColumn<Map<String, Object>, String> eightCharCol = createCommentColumn("八字", 120,
                m -> String.valueOf(m.getOrDefault("eightCharKey", "")));

        TableColumn<Map<String, Object>, String> compCol = createCommentColumn("完整度", 62,
                m -> asLong(m.get("feedbackCompleteness")) + "%");

        TableColumn<Map<String, Object>, String> usernameCol = createCommentColumn("注册用户", 80,
                m -> String.valueOf(m.getOrDefault("username", "")));

        TableColumn<Map<String, Object>, String> levelCol = createCommentColumn("会员", 60,
                m -> memberLevelLabel(String.valueOf(m.getOrDefault("memberLevel", ""))));
        levelCol.setCellFactory(col -> new MemberNameCell(this));

        TableColumn<Map<String, Object>, String> completedCol = createCommentColumn("已点评", 62,
                m -> String.valueOf(asLong(m.get("userCompletedCount"))));

        // The message column is built directly instead of through createCommentColumn, so it has
        // no extractor, is never autosized, and keeps its 220 width.
        TableColumn<Map<String, Object>, String> messageCol = new TableColumn<>("留言");
        messageCol.setCellValueFactory(d -> new SimpleStringProperty(
                String.valueOf(d.getValue().getOrDefault("message", ""))));
        messageCol.setPrefWidth(220);
        messageCol.setMinWidth(120);

        TableColumn<Map<String, Object>, String> createdCol = createCommentColumn("申请时间", 140,
                m -> formatDateTime(m.get("createdAt")));

        // 点评时间：待点评 tab 隐藏
        TableColumn<Map<String, Object>, String> reviewedCol = createCommentColumn("点评时间", 140,
                m -> formatDateTime(m.get("reviewedAt")));
        // Kept so that updateCommentSegments can hide the review time on the pending view.
        this.commentReviewColumn = reviewedCol;

        TableColumn<Map<String, Object>, Void> actionCol = new TableColumn<>("操作");
        actionCol.setPrefWidth(COMMENT_ACTION_WIDTH);
        actionCol.setCellFactory(col -> new CommentActionCell(this));

        // 可排序列 → 排序键
        registerCommentSortColumn(nameCol, "name");
        registerCommentSortColumn(eightCharCol, "eightChar");
        registerCommentSortColumn(compCol, "completeness");
        registerCommentSortColumn(usernameCol, "username");
        registerCommentSortColumn(levelCol, "level");
        registerCommentSortColumn(completedCol, "userCompleted");
        registerCommentSortColumn(messageCol, "message");
        registerCommentSortColumn(createdCol, "applyTime");
        registerCommentSortColumn(reviewedCol, "reviewTime");
        actionCol.setSortable(false);

        table.getColumns().addAll(nameCol, eightCharCol, compCol, usernameCol, levelCol,
                completedCol, messageCol, createdCol, reviewedCol, actionCol);
        // 按内容自定宽度；用户可拖拽覆盖
        autoSizeCommentColumns(table, commentItems);
        return table;
    }

    private TableColumn<Map<String, Object>, String> createCommentColumn(String title, double minWidth,
            java.util.function.Function<Map<String, Object>, String> valueFn) {
        return createExtractorColumn(commentColumnExtractors, title, minWidth, valueFn);
    }

    private void registerCommentSortColumn(TableColumn<?, ?> col, String key) {
        col.setSortable(true);
        commentColumnKeys.put(col, key);
    }

    private boolean onCommentSortChanged() {
        String key = "";
        String order = "desc";
        if (commentTable != null && !commentTable.getSortOrder().isEmpty()) {
            TableColumn<?, ?> col = commentTable.getSortOrder().get(0);
            TableColumn.SortType st = col.getSortType();
            if (st != null) {
                key = commentColumnKeys.getOrDefault(col, "");
                order = st == TableColumn.SortType.DESCENDING ? "desc" : "asc";
            }
        }
        // Unlike the case table, a sort change resets to page 0 through resetCommentPage, which
        // also rebuilds the chips so that the sort chip appears.
        if (key.equals(commentSortKey) && order.equals(commentSortOrder)) return true;
        commentSortKey = key;
        commentSortOrder = order;
        resetCommentPage();
        return true;
    }

    private void resetCommentSort() {
        // The fields are cleared before the table's sort order. If clearing the order runs the
        // sort policy, onCommentSortChanged then sees no change and does not start a second
        // reload.
        commentSortKey = "";
        commentSortOrder = "desc";
        if (commentTable != null) commentTable.getSortOrder().clear();
        resetCommentPage();
    }

    private javafx.scene.control.TableColumn<Map<String, Object>, String> commentReviewColumn;
    /**
     * A zero-based page that reloadComments overwrites with the server's "page" field, so the
     * index follows what the server actually returned.
     */
    private int commentPage = 0;
    /**
     * Never below 1, because reloadComments clamps the server value with Math.max.
     */
    private int commentTotalPages = 1;
    private long commentTotalElements = 0;
    /**
     * Starts at 20, one of the options in the page-size combo, which is initialised from this
     * field.
     */
    private int commentPageSize = 20;
    private javafx.scene.control.Label commentCountLabel;

    private void resetCommentPage() {
        // The page resets first, so the reload always fetches page 0 with the new conditions.
        commentPage = 0;
        rebuildCommentChips();
        reloadComments();
    }

    private void setCommentStatus(String status) {
        // Selecting the current status again does nothing.
        if (status.equals(commentStatus)) return;
        commentStatus = status;
        updateCommentSegments();
        resetCommentPage();
    }

    private void updateCommentSegments() {
        setSegmentSelected(commentPendingSegment, "pending".equals(commentStatus));
        setSegmentSelected(commentDoneSegment, "completed".equals(commentStatus));
        setSegmentSelected(commentCancelledSegment, "cancelled".equals(commentStatus));
        // The review time is hidden only for pending requests.
        if (commentReviewColumn != null) commentReviewColumn.setVisible(!"pending".equals(commentStatus));
    }

    private void updateCommentCustomDates() {
        // Same visibility rule as the case tab's pickers, applied to the comment pickers.
        boolean custom = "自定义".equals(commentTimeFilter.getValue());
        commentDateFromPicker.setVisible(custom); commentDateFromPicker.setManaged(custom);
        commentDateToPicker.setVisible(custom); commentDateToPicker.setManaged(custom);
    }

    private void resetCommentFilters() {
        // Clears filters and keyword but not the sort. "默认排序" and the sort chip are what clear the
        // sort.
        commentLevelFilter.setValue("全部");
        commentCompletenessFilter.setValue("全部");
        commentTimeFilter.setValue("全部");
        commentDateFromPicker.setValue(null);
        commentDateToPicker.setValue(null);
        commentKeywordField.clear();
        updateCommentCustomDates();
    }

    /** 从当前筛选条件重建点评列表"过滤条件展示"（可移除 Chip）。 */
    private void rebuildCommentChips() {
        // Returns quietly if the chip pane has not been created yet.
        if (commentChipsPane == null) return;
        commentChipsPane.getChildren().clear();
        if (commentLevelFilter != null && !"全部".equals(commentLevelFilter.getValue()))
            addCommentChip("会员: " + commentLevelFilter.getValue(), () -> commentLevelFilter.setValue("全部"));
        if (commentCompletenessFilter != null && !"全部".equals(commentCompletenessFilter.getValue()))
            addCommentChip("反馈记录完整度: " + commentCompletenessFilter.getValue(), () -> commentCompletenessFilter.setValue("全部"));
        if (commentTimeFilter != null && !"全部".equals(commentTimeFilter.getValue()))
            addCommentChip("时间: " + describeCommentTime(), () -> { commentTimeFilter.setValue("全部"); updateCommentCustomDates(); });
        // The sort chip exists only in the comment tab. Clicking it clears the sort fields and the
        // table's arrows, then reloads the current page.
        if (!commentSortKey.isEmpty())
            addCommentChip("排序: " + describeCommentSort(), () -> { commentSortKey = ""; commentSortOrder = "desc"; if (commentTable != null) commentTable.getSortOrder().clear(); });
        if (commentKeywordField != null && !commentKeywordField.getText().isBlank())
            addCommentChip("关键词: " + commentKeywordField.getText().trim(), () -> commentKeywordField.clear());
        boolean any = !commentChipsPane.getChildren().isEmpty();
        commentChipsPane.setVisible(any);
        commentChipsPane.setManaged(any);
    }

    private void addCommentChip(String text, Runnable clear) {
        javafx.scene.control.Button chip = new javafx.scene.control.Button(text + "  ✕");
        chip.getStyleClass().add("chip-nor");
        // Unlike filter changes, clearing a condition through a chip keeps the current page
        // number.
        chip.setOnAction(e -> { clear.run(); rebuildCommentChips(); reloadComments(); });
        commentChipsPane.getChildren().add(chip);
    }

    private String describeCommentTime() {
        // Same format as the case description: preset labels as they are, custom ranges as "from ~
        // to" with "不限" for an empty end.
        if (!"自定义".equals(commentTimeFilter.getValue())) return commentTimeFilter.getValue();
        return (commentDateFromPicker.getValue() == null ? "不限" : commentDateFromPicker.getValue().toString())
                + " ~ " + (commentDateToPicker.getValue() == null ? "不限" : commentDateToPicker.getValue().toString());
    }

    private String describeCommentSort() {
        // Example: key "applyTime" with order "asc" reads "申请时间 ↑". An unknown key is shown as the
        // raw key.
        String label = switch (commentSortKey) {
            case "name" -> "客户姓名"; case "eightChar" -> "八字"; case "completeness" -> "完整度";
            case "username" -> "注册用户"; case "level" -> "会员"; case "userCompleted" -> "已点评";
            case "message" -> "留言"; case "applyTime" -> "申请时间"; case "reviewTime" -> "点评时间";
            default -> commentSortKey;
        };
        return label + ("asc".equals(commentSortOrder) ? " ↑" : " ↓");
    }

    // 点评列表筛选条件展示（可移除 Chip）
    private javafx.scene.layout.FlowPane commentChipsPane;

    @SuppressWarnings("unchecked")
    private void reloadComments() {
        if (commentTable == null) return;
        // The query, status, page and size are captured on the FX thread before the request
        // starts.
        String qs = buildCommentQuery();
        String status = commentStatus;
        int page = commentPage;
        int size = commentPageSize;
        runInBackground(() -> {
            try {
                String url = "/admin/comment-requests?page=" + page + "&size=" + size + qs;
                String response = apiClient.getJson(url);
                JsonNode root = mapper.readTree(response);
                // path() returns a missing node instead of null, so the has and asInt calls below
                // are safe when data is absent.
                JsonNode data = root.path("data");

                List<Map<String, Object>> result = new ArrayList<>();
                if (data.has("content")) {
                    for (JsonNode item : data.get("content")) {
                        Map<String, Object> map = mapper.convertValue(item, Map.class);
                        result.add(map);
                    }
                }
                // Example: a response with page 1, totalPages 3 and totalElements 45 sets the
                // label to "共 45 条 · 第 2/3 页".
                int number = data.path("page").asInt(0);
                // A missing or zero totalPages becomes 1, so next-page checks never allow a page
                // past the end.
                int totalPages = Math.max(1, data.path("totalPages").asInt(1));
                long totalElements = data.path("totalElements").asLong(0);
                Platform.runLater(() -> {
                    commentItems.setAll(result);
                    commentPage = number;
                    commentTotalPages = totalPages;
                    commentTotalElements = totalElements;
                    commentCountLabel.setText("共 " + totalElements + " 条 · 第 " + (number + 1)
                            + "/" + commentTotalPages + " 页");
                    commentTable.setPlaceholder(new Label("暂无" + commentStatusLabel(status) + "工单"));
                    // 数据加载完成后按内容自定列宽（镜像 reloadCases）
                    autoSizeCommentColumns(commentTable, result);
                });
            } catch (Exception e) {
                // Load failures here use the non-blocking showInfo, whereas the case tab uses the
                // blocking error dialog.
                Platform.runLater(() -> showInfo("加载点评工单失败: " + e.getMessage()));
            }
        });
    }

    /** 由筛选器组装服务端 query 后缀（status / level / completeness / 时间 / keyword / sort）。 */
    private String buildCommentQuery() {
        StringBuilder qs = new StringBuilder();
        // Unlike buildCaseQuery, this suffix includes status and sort, because the URL built in
        // reloadComments holds only page and size. Example: pending, no filters, sorted by "name"
        // desc gives "&status=pending&sort=name&order=desc".
        qs.append("&status=").append(commentStatus);
        String level = switch (commentLevelFilter.getValue()) {
            // In this query "免费用户" maps to "FREE", not the "REGISTERED" used by the case query.
            case "钻石会员" -> "DIAMOND"; case "黄金会员" -> "GOLD"; case "免费用户" -> "FREE"; default -> null;
        };
        if (level != null) qs.append("&level=").append(level);
        String completeness = switch (commentCompletenessFilter.getValue()) {
            case "高(≥80%)" -> "high"; case "中(40-79%)" -> "medium"; case "低(<40%)" -> "low"; default -> null;
        };
        if (completeness != null) qs.append("&completeness=").append(completeness);
        switch (commentTimeFilter.getValue()) {
            case "近7天" -> qs.append("&dateFrom=").append(java.time.LocalDate.now().minusDays(7));
            case "近30天" -> qs.append("&dateFrom=").append(java.time.LocalDate.now().minusDays(30));
            case "自定义" -> {
                if (commentDateFromPicker.getValue() != null) qs.append("&dateFrom=").append(commentDateFromPicker.getValue());
                if (commentDateToPicker.getValue() != null) qs.append("&dateTo=").append(commentDateToPicker.getValue());
            }
            default -> {}
        }
        String kw = commentKeywordField.getText() == null ? "" : commentKeywordField.getText().trim();
        if (!kw.isEmpty()) qs.append("&keyword=").append(java.net.URLEncoder.encode(kw, java.nio.charset.StandardCharsets.UTF_8));
        if (!commentSortKey.isEmpty()) qs.append("&sort=").append(commentSortKey).append("&order=").append(commentSortOrder);
        return qs.toString();
    }

    private String commentStatusLabel(String status) {
        // Any status other than completed or cancelled gets the pending label.
        return switch (status) {
            case "completed" -> "已点评";
            case "cancelled" -> "已取消";
            default -> "待点评";
        };
    }

    /** 会员等级简称。 */
    private String memberLevelLabel(String level) {
        // Only DIAMOND and GOLD have their own labels. Everything else, including an empty string,
        // shows as free.
        return switch (level) {
            case "DIAMOND" -> "钻石";
            case "GOLD" -> "黄金";
            default -> "免费";
        };
    }

    private String describeUserStats(Map<String, Object> m) {
        return "提交 " + asLong(m.get("userTotalCount"))
                + " · 通过 " + asLong(m.get("userApprovedCount"))
                + " · 拒绝 " + asLong(m.get("userRejectedCount"))
                + " · 待审 " + asLong(m.get("userPendingCount"))
                + " · 通过率 " + asLong(m.get("userApprovalRate")) + "%";
    }

    private long asLong(Object o) {
        // Non-numbers and null count as 0, so counts and rates that are missing show as 0 instead
        // of failing.
        return o instanceof Number n ? n.longValue() : 0;
    }

    // 时间格式化：取前 16 位（yyyy-MM-dd HH:mm），空值返回空串
    private String formatDateTime(Object dt) {
        // Example: an ISO value such as "YYYY-MM-DDTHH:MM:SS" keeps its first 16 characters, and
        // the 'T' becomes a space. Values shorter than 16 characters pass through, and null
        // becomes "".
        if (dt == null) return "";
        String s = dt.toString();
        if (s.length() >= 16) return s.substring(0, 16).replace("T", " ");
        return s;
    }

    @SuppressWarnings("unchecked")
    final void openFeedbackEditor(Map<String, Object> row) {
        // The request id must be a Number. Otherwise the cast throws before the surrounding try.
        long requestId = ((Number) row.get("id")).longValue();
        String customerName = String.valueOf(row.getOrDefault("customerName", ""));

        try {
            // 拉取用户反馈记录，嵌入弹窗只读展示
            String response = apiClient.getJson("/admin/comment-requests/" + requestId + "/feedback");
            JsonNode data = mapper.readTree(response).path("data");
            // A feedback field that is missing or not text shows the "无反馈数据" placeholder.
            String feedback = data.path("feedback").isTextual() ? data.path("feedback").asText() : null;

            javafx.stage.Stage stage = new javafx.stage.Stage();
            // The editor is application-modal, so the console cannot be used while it is open.
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.setTitle("点评 - " + customerName);

            javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(12);
            root.setPadding(new javafx.geometry.Insets(16));

            // ===== 用户反馈记录区（只读）=====
            TextArea feedbackArea = new TextArea(feedback != null ? feedback : "无反馈数据");
            feedbackArea.setEditable(false);
            feedbackArea.setPrefRowCount(6);
            feedbackArea.setWrapText(true);
            feedbackArea.setStyle("-fx-font-size: 12px;");
            root.getChildren().add(new Label("用户反馈记录:"));
            root.getChildren().add(feedbackArea);

            // ===== 旺衰 / 格局（单选下拉，共用 FeedbackOptions）=====
            ComboBox<String> wangShuiBox = createOptionCombo(FeedbackOptions.WANGSHUI_OPTIONS, 150);
            // Both combos start empty. An unselected value is sent as "" by valueOrEmpty.
            ComboBox<String> geJuBox = createOptionCombo(FeedbackOptions.GEJU_OPTIONS, 180);

            // 综合点评
            TextArea commentArea = new TextArea();
            commentArea.setPromptText("综合点评");
            commentArea.setPrefRowCount(4);
            commentArea.setWrapText(true);

            javafx.scene.layout.HBox optionRow = new javafx.scene.layout.HBox(10,
                    new Label("旺衰:"), wangShuiBox, new Label("格局:"), geJuBox);
            optionRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            root.getChildren().add(optionRow);

            // ===== 喜用神 =====
            ChipSelector xyWx = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, "");
            ChipSelector xyTg = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, "");
            ChipSelector xyDz = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, "");
            Label xyTitle = new Label("喜用神");
            xyTitle.getStyleClass().add("fb-group-title");
            root.getChildren().addAll(xyTitle,
                    labeledRow("五行", xyWx),
                    labeledRow("天干", xyTg),
                    labeledRow("地支", xyDz));

            // ===== 忌神（分组抬头 + 建议）=====
            ChipSelector jsWx = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, "");
            ChipSelector jsTg = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, "");
            ChipSelector jsDz = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, "");
            Label jsTitle = new Label("忌神");
            jsTitle.getStyleClass().add("fb-group-title");
            AdviceEditor adviceEditor = new AdviceEditor(xyWx, jsWx); // 传入喜用神、忌神五行选择器
            root.getChildren().addAll(jsTitle,
                    labeledRow("五行", jsWx),
                    labeledRow("天干", jsTg),
                    labeledRow("地支", jsDz),
                    new Label("综合点评:"), commentArea,
                    adviceEditor);

            // ===== 提交按钮 =====
            Button submitBtn = new Button("提交点评");
            StyleHelper.addStyleClass(submitBtn, "btn-primary");
            submitBtn.setOnAction(e -> {
                try {
                    Map<String, Object> feedbackBody = new java.util.HashMap<>();
                    // Each selector contributes its selection text under a fixed key. Empty
                    // selections are sent as whatever getSelectionText returns for them.
                    feedbackBody.put("wangShui", valueOrEmpty(wangShuiBox));
                    feedbackBody.put("geJu", valueOrEmpty(geJuBox));
                    feedbackBody.put("xiYongShenWuXing", xyWx.getSelectionText());
                    feedbackBody.put("xiYongShenGan", xyTg.getSelectionText());
                    feedbackBody.put("xiYongShenZhi", xyDz.getSelectionText());
                    feedbackBody.put("jiShenWuXing", jsWx.getSelectionText());
                    feedbackBody.put("jiShenGan", jsTg.getSelectionText());
                    feedbackBody.put("jiShenZhi", jsDz.getSelectionText());
                    feedbackBody.put("summary", commentArea.getText());
                    // 建议字段合并到请求体顶层
                    feedbackBody.putAll(adviceEditor.getAdvice());

                    String json = mapper.writeValueAsString(feedbackBody);
                    String submitResponse = apiClient.postJson(
                            "/admin/comment-requests/" + requestId + "/complete", json);

                    JsonNode resp = mapper.readTree(submitResponse);
                    // The window closes and the list reloads only when the response reports
                    // success. On failure the form stays open with its input intact.
                    if (resp.path("success").asBoolean()) {
                        showInfo("点评已提交");
                        stage.close();
                        reloadComments();
                    } else {
                        showInfo("提交失败: " + resp.path("message").asText());
                    }
                } catch (Exception ex) {
                    showInfo("提交异常: " + ex.getMessage());
                }
            });
            root.getChildren().add(submitBtn);

            javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(root);
            scrollPane.setFitToWidth(true);
            javafx.scene.Scene scene = new javafx.scene.Scene(scrollPane, 660, 720);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            // Load errors are both printed and shown. No window is created in that case.
            e.printStackTrace();
            showInfo("加载反馈数据失败: " + e.getMessage());
        }
    }

    // ============ 反馈记录表单 helper（共用 FeedbackOptions 数据源）============

    private ComboBox<String> createOptionCombo(java.util.List<String> options, double width) {
        // The options are copied into the combo's item list, and no value is preselected, so the
        // prompt text shows.
        ComboBox<String> cb = new ComboBox<>();
        cb.getItems().addAll(options);
        cb.setPromptText("请选择");
        cb.setPrefWidth(width);
        return cb;
    }

    private HBox labeledRow(String label, ChipSelector selector) {
        HBox row = new HBox(10, new Label(label + ":"), selector);
        row.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        // The selector takes the row's remaining width, so long option lists can wrap.
        HBox.setHgrow(selector, Priority.ALWAYS);
        return row;
    }

    private String valueOrEmpty(ComboBox<String> cb) {
        String v = cb.getValue();
        // Turns an unselected combo into "" so the request body never holds null for these fields.
        return v == null ? "" : v;
    }

    final void ignoreComment(Map<String, Object> row) {
        // The id is read before the confirmation, so an invalid row fails without showing the
        // dialog.
        long requestId = ((Number) row.get("id")).longValue();
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
        alert.setTitle("忽略申请");
        alert.setHeaderText("确定忽略该点评申请吗？");
        alert.setContentText("用户将不会收到点评，但申请记录会保留为「已取消」。");
        alert.showAndWait().ifPresent(button -> {
            // An Alert built without explicit buttons still has OK and Cancel for the CONFIRMATION
            // type. Only OK continues.
            if (button != javafx.scene.control.ButtonType.OK) return;
            try {
                // Runs on the FX thread. Success reloads the list without a notice, and failure
                // shows the server's message.
                String response = apiClient.postJson(
                        "/admin/comment-requests/" + requestId + "/ignore", "{}");
                JsonNode reply = mapper.readTree(response);
                if (reply.path("success").asBoolean()) {
                    reloadComments();
                } else {
                    showInfo("操作失败: " + reply.path("message").asText());
                }
            } catch (Exception ex) {
                showInfo("操作异常: " + ex.getMessage());
            }
        });
    }

    private void showInfo(String message) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.INFORMATION, message,
                javafx.scene.control.ButtonType.OK);
        alert.setHeaderText(null);
        // show() returns at once, unlike showNotice and showError, which block until dismissed.
        alert.show();
    }

    private Tab createMembershipTab() {
        Tab tab = new Tab("会员设置");

        VBox box = new VBox(12);
        box.setPadding(new Insets(16));

        // 顶部：套餐管理（上半区）
        HBox toolbar = new HBox(10);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        Button newBtn = new Button("新建套餐");
        StyleHelper.addStyleClass(newBtn, "btn-primary");
        // A null argument puts the plan editor into create mode.
        newBtn.setOnAction(e -> openPlanEditor(null));
        Button refreshBtn = new Button("刷新");
        StyleHelper.addStyleClass(refreshBtn, "btn-secondary");
        refreshBtn.setOnAction(e -> reloadPlans());
        Label hint = new Label("新建 / 编辑会员套餐，价格单位为元（保存时自动换算为分）；停用仅对用户隐藏，不影响历史订单。");
        hint.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(hint, "text-secondary");
        toolbar.getChildren().addAll(newBtn, refreshBtn, hint);

        planTable = new TableView<>();
        planTable.setItems(planItems);
        planTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<Map<String, Object>, String> nameCol = new TableColumn<>("套餐名称");
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().getOrDefault("name", ""))));
        nameCol.setPrefWidth(160);

        TableColumn<Map<String, Object>, String> levelCol = new TableColumn<>("等级");
        levelCol.setCellValueFactory(d -> new SimpleStringProperty(
                userLevelLabel(String.valueOf(d.getValue().getOrDefault("level", "")))));
        levelCol.setPrefWidth(80);
        levelCol.setCellFactory(col -> new LevelNameCell(this));

        TableColumn<Map<String, Object>, String> priceCol = new TableColumn<>("价格");
        priceCol.setCellValueFactory(d -> new SimpleStringProperty(formatPrice(d.getValue())));
        priceCol.setPrefWidth(100);

        TableColumn<Map<String, Object>, String> durCol = new TableColumn<>("时长");
        durCol.setCellValueFactory(d -> new SimpleStringProperty(formatDuration(d.getValue())));
        durCol.setPrefWidth(90);

        TableColumn<Map<String, Object>, String> quotaCol = new TableColumn<>("每月案例配额");
        quotaCol.setCellValueFactory(d -> {
            int q = d.getValue().get("caseQuotaMonthly") instanceof Number n ? n.intValue() : 0;
            return new SimpleStringProperty(q > 0 ? q + " 个" : "-");
        });
        quotaCol.setPrefWidth(110);

        TableColumn<Map<String, Object>, String> statusCol = new TableColumn<>("状态");
        statusCol.setCellValueFactory(d -> new SimpleStringProperty(
                Boolean.TRUE.equals(d.getValue().get("isActive")) ? "启用" : "停用"));
        statusCol.setPrefWidth(60);
        statusCol.setCellFactory(col -> new ActiveStatusCell(this));

        TableColumn<Map<String, Object>, Void> actCol = new TableColumn<>("操作");
        actCol.setPrefWidth(190);
        actCol.setCellFactory(col -> new PlanActionCell(this));

        planTable.getColumns().addAll(nameCol, levelCol, priceCol, durCol, quotaCol, statusCol, actCol);
        VBox.setVgrow(planTable, Priority.ALWAYS);

        // 下半区：会员权益矩阵（可编辑），上下分栏可拖动调整比例
        VBox topBox = new VBox(12, toolbar, planTable);
        VBox.setVgrow(planTable, Priority.ALWAYS);
        SplitPane split = new SplitPane(topBox, createBenefitPanel());
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        // The plan list starts at 30% of the height, and the benefit matrix takes the rest. The
        // divider can be dragged.
        split.setDividerPositions(0.3);
        VBox.setVgrow(split, Priority.ALWAYS);
        box.getChildren().add(split);

        tab.setContent(box);

        tab.setOnSelectionChanged(e -> {
            // Each time the tab becomes selected, both the plans and the benefit matrix are
            // reloaded, as two independent requests.
            if (tab.isSelected()) {
                reloadPlans();
                reloadBenefits();
            }
        });
        return tab;
    }

    @SuppressWarnings("unchecked")
    private void reloadPlans() {
        AuthUser user = AppState.getInstance().getCurrentUser();
        // Skipped silently without a logged-in user.
        if (user == null || !user.isLoggedIn()) return;

        runInBackground(() -> {
            try {
                String response = apiClient.getJson("/admin/plans");
                JsonNode root = mapper.readTree(response);
                JsonNode data = root.get("data");
                List<Map<String, Object>> result = new ArrayList<>();
                // Only an array under data is read. Any other shape empties the table.
                if (data != null && data.isArray()) {
                    for (JsonNode item : data) {
                        result.add(mapper.convertValue(item, Map.class));
                    }
                }
                Platform.runLater(() -> planItems.setAll(result));
            } catch (Exception e) {
                Platform.runLater(() -> showError("加载套餐失败：" + e.getMessage()));
            }
        });
    }

    final void togglePlan(Map<String, Object> row) {
        int planId = ((Number) row.get("id")).intValue();
        String name = String.valueOf(row.getOrDefault("name", "套餐"));
        // The current isActive decides both the wording and the notice. The toggle request itself
        // sends no target state.
        boolean active = Boolean.TRUE.equals(row.get("isActive"));

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(active ? "停用套餐" : "启用套餐");
        confirm.setHeaderText((active ? "停用" : "启用") + "套餐「" + name + "」？");
        confirm.setContentText(active
                ? "停用后该套餐对用户隐藏，历史订单不受影响。"
                : "启用后该套餐对用户可见。");
        confirm.showAndWait().ifPresent(resp -> {
            if (resp != ButtonType.OK) return;
            runInBackground(() -> {
                try {
                    apiClient.postJson("/admin/plans/" + planId + "/toggle", "{}");
                    Platform.runLater(() -> {
                        showNotice(active ? "已停用" : "已启用");
                        reloadPlans();
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> showError("切换失败：" + e.getMessage()));
                }
            });
        });
    }

    final void openPlanEditor(Map<String, Object> existing) {
        // A non-null existing row means edit mode, and the saved body then goes through PUT to
        // that plan's id.
        boolean isEdit = existing != null;
        TextField nameF = new TextField(existing == null ? "" : String.valueOf(existing.getOrDefault("name", "")));
        nameF.setPromptText("如：黄金会员体验版");
        TextArea descF = new TextArea(existing == null ? "" : String.valueOf(existing.getOrDefault("description", "")));
        descF.setPromptText("套餐说明（可选）");
        descF.setPrefRowCount(2);
        descF.setWrapText(true);
        // The price field is filled from priceYuan. It is converted to fen on save.
        TextField priceF = new TextField(existing == null ? "" : String.valueOf(existing.getOrDefault("priceYuan", "0")));
        priceF.setPromptText("如 4.9");
        TextField durF = new TextField(existing == null ? "1" : String.valueOf(existing.getOrDefault("duration", "1")));
        durF.setPrefWidth(80);
        ComboBox<String> unitBox = new ComboBox<>(javafx.collections.FXCollections
                .observableArrayList("天", "个月", "年"));
        unitBox.setValue(durationUnitLabel(existing == null ? "month" : String.valueOf(existing.getOrDefault("durationUnit", "month"))));
        ComboBox<String> levelBox = new ComboBox<>(javafx.collections.FXCollections
                .observableArrayList("黄金会员", "钻石会员", "注册用户"));
        levelBox.setValue(userLevelLabel(existing == null ? "GOLD" : String.valueOf(existing.getOrDefault("level", "GOLD"))));
        // The quota starts from the existing caseQuotaMonthly when that is numeric, and otherwise
        // from 0.
        int initQuota = 0;
        if (existing != null && existing.get("caseQuotaMonthly") instanceof Number qn) {
            initQuota = qn.intValue();
        }
        TextField quotaF = new TextField(String.valueOf(initQuota));
        quotaF.setPrefWidth(80);
        Label quotaHint = new Label();
        quotaHint.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(quotaHint, "text-secondary");
        // The quota field is editable only for the diamond level. The hint text changes with it.
        Runnable syncQuotaEnabled = () -> {
            boolean isDiamond = "钻石会员".equals(levelBox.getValue());
            quotaF.setDisable(!isDiamond);
            quotaHint.setText(isDiamond
                    ? "会员期内每月 1 号自动发放，当月用不完不滚存；0=不含该权益"
                    : "仅钻石会员套餐可配置");
        };
        levelBox.setOnAction(e -> syncQuotaEnabled.run());
        // Runs once at build time so the initial level selection sets the field's state.
        syncQuotaEnabled.run();
        CheckBox activeCb = new CheckBox("启用套餐（用户可见）");
        // New plans default to active. Existing plans are active only when isActive is Boolean
        // true.
        activeCb.setSelected(existing == null || Boolean.TRUE.equals(existing.get("isActive")));

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setMinWidth(90);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        ColumnConstraints c3 = new ColumnConstraints();
        c3.setMinWidth(50);
        ColumnConstraints c4 = new ColumnConstraints();
        c4.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().addAll(c1, c2, c3, c4);

        // A four-column grid. Single fields span columns 1 to 3, and the price row puts duration
        // in columns 2 and 3.
        int row = 0;
        form.add(new Label("套餐名称 *"), 0, row);
        form.add(nameF, 1, row, 3, 1);
        row++;
        form.add(new Label("描述"), 0, row);
        form.add(descF, 1, row, 3, 1);
        row++;
        form.add(new Label("价格（元）*"), 0, row);
        form.add(priceF, 1, row);
        form.add(new Label("时长 *"), 2, row);
        form.add(new HBox(8, durF, unitBox), 3, row);
        row++;
        form.add(new Label("会员等级"), 0, row);
        form.add(levelBox, 1, row, 3, 1);
        row++;
        form.add(new Label("每月案例配额"), 0, row);
        form.add(new HBox(8, quotaF, quotaHint), 1, row, 3, 1);
        row++;
        form.add(new Label("权益"), 0, row);
        Label benefitHint = new Label("套餐卡片展示的权益由下方「会员权益矩阵」按会员等级统一驱动，此处无需单独配置");
        benefitHint.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(benefitHint, "text-secondary");
        benefitHint.setWrapText(true);
        form.add(benefitHint, 1, row, 3, 1);
        row++;
        form.add(activeCb, 1, row, 3, 1);

        javafx.stage.Stage stage = new javafx.stage.Stage();
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        if (getScene() != null && getScene().getWindow() != null) {
            stage.initOwner(getScene().getWindow());
        }
        stage.setTitle(isEdit ? "编辑套餐" : "新建套餐");

        Button saveBtn = new Button(isEdit ? "保存" : "创建");
        StyleHelper.addStyleClass(saveBtn, "btn-primary");
        saveBtn.setOnAction(e -> {
            String name = nameF.getText().trim();
            // Validation stops at the first bad field with its own message, and the editor stays
            // open.
            if (name.isEmpty()) { showError("请输入套餐名称"); return; }
            double priceYuan;
            try {
                priceYuan = Double.parseDouble(priceF.getText().trim());
                // A negative number is turned into the same parse error, so both cases share one
                // message.
                if (priceYuan < 0) throw new NumberFormatException();
            } catch (Exception ex) { showError("价格请输入 ≥ 0 的数字"); return; }
            int duration;
            try {
                duration = Integer.parseInt(durF.getText().trim());
                if (duration <= 0) throw new NumberFormatException();
            } catch (Exception ex) { showError("时长请输入 > 0 的整数"); return; }

            // Non-diamond plans always send a quota of 0, whatever the disabled field holds. An
            // empty field counts as 0.
            int quota = 0;
            if ("钻石会员".equals(levelBox.getValue())) {
                String qs = quotaF.getText().trim();
                try {
                    quota = qs.isEmpty() ? 0 : Integer.parseInt(qs);
                    if (quota < 0) throw new NumberFormatException();
                } catch (Exception ex) { showError("每月案例配额请输入 ≥ 0 的整数"); return; }
            }

            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("name", name);
            String desc = descF.getText().trim();
            if (!desc.isEmpty()) body.put("description", desc);
            // Yuan is converted to fen with rounding, not truncation. Example: 4.9 × 100 is
            // slightly above 490 in floating point and rounds to 490.
            body.put("priceFen", (int) Math.round(priceYuan * 100));
            body.put("duration", duration);
            body.put("durationUnit", durationUnitKey(unitBox.getValue()));
            body.put("level", levelKeyFromLabel(levelBox.getValue()));
            body.put("caseQuotaMonthly", quota);
            body.put("isActive", activeCb.isSelected());
            // The editor closes before the request is sent. Errors arrive later as a separate
            // dialog, and the form input is lost.
            stage.close();

            // In edit mode the existing id must be a Number. Create mode uses 0, which is never
            // sent.
            int planId = isEdit ? ((Number) existing.get("id")).intValue() : 0;
            runInBackground(() -> {
                try {
                    String json = mapper.writeValueAsString(body);
                    if (isEdit) {
                        apiClient.putJson("/admin/plans/" + planId, json);
                    } else {
                        apiClient.postJson("/admin/plans", json);
                    }
                    Platform.runLater(() -> {
                        showNotice(isEdit ? "套餐已保存" : "套餐已创建");
                        reloadPlans();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> showError((isEdit ? "保存失败：" : "创建失败：") + ex.getMessage()));
                }
            });
        });
        Button cancelBtn = new Button("取消");
        cancelBtn.setOnAction(e -> stage.close());
        HBox btns = new HBox(10, cancelBtn, saveBtn);
        btns.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(14, form, new Separator(), btns);
        content.setPadding(new Insets(16));
        content.setPrefWidth(620);
        stage.setScene(new javafx.scene.Scene(content));
        stage.setResizable(false);
        stage.sizeToScene();
        // Blocks until the editor closes, so the caller continues only after save or cancel.
        stage.showAndWait();
    }

    private void openReviewSettings() {
        // Fresh controls are assigned to the shared fields on every open. The load and save
        // methods always target this dialog's controls.
        activityCheckBox = new CheckBox("活动总开关（开启后用户可提交案例）");
        rewardRow = new HBox(8);
        rewardRow.setAlignment(Pos.CENTER_LEFT);
        rewardRow.getChildren().add(new Label("奖励时长（月）:"));
        rewardMonthsField = new TextField();
        rewardMonthsField.setPrefWidth(80);
        rewardMonthsField.setPromptText("1");
        rewardRow.getChildren().add(rewardMonthsField);
        agreementArea = new TextArea();
        agreementArea.setPrefRowCount(8);
        agreementArea.setWrapText(true);

        Label quotaTitle = new Label("案例配额解锁制");
        StyleHelper.addStyleClass(quotaTitle, "text-section");
        quotaEnabledBox = new CheckBox("配额解锁制（开启后案例打码，用户凭配额解锁查看）");
        // With quota unlock enabled, the reward-months row is hidden and takes no space.
        quotaEnabledBox.selectedProperty().addListener((obs, o, enabled) -> {
            rewardRow.setVisible(!enabled);
            rewardRow.setManaged(!enabled);
        });

        // 旧版配额字段仅作展示（禁用编辑）；每日上限与月折算配额可编辑
        Label legacyHint = new Label("以下两项已由质量分档（A/B/C）接管，新审核按档位发放，仅保留用于老用户存量迁移：");
        legacyHint.setWrapText(true);
        legacyHint.setStyle("-fx-font-size: 11px;");
        StyleHelper.addStyleClass(legacyHint, "text-light");
        HBox quotaRow = new HBox(8);
        quotaRow.setAlignment(Pos.CENTER_LEFT);
        quotaRow.getChildren().add(new Label("每案配额（仅存量迁移）:"));
        quotaPerCaseField = new TextField();
        quotaPerCaseField.setPrefWidth(80);
        quotaPerCaseField.setPromptText("1");
        // These two fields are read-only here, but saveReviewSettings still sends their values.
        quotaPerCaseField.setDisable(true);
        quotaRow.getChildren().add(quotaPerCaseField);
        HBox diamondRow = new HBox(8);
        diamondRow.setAlignment(Pos.CENTER_LEFT);
        diamondRow.getChildren().add(new Label("加发钻石天数（已停用）:"));
        diamondDaysField = new TextField();
        diamondDaysField.setPrefWidth(80);
        diamondDaysField.setPromptText("0");
        diamondDaysField.setDisable(true);
        diamondRow.getChildren().add(diamondDaysField);
        HBox dailyRow = new HBox(8);
        dailyRow.setAlignment(Pos.CENTER_LEFT);
        dailyRow.getChildren().add(new Label("每日解锁上限:"));
        dailyViewLimitField = new TextField();
        dailyViewLimitField.setPrefWidth(80);
        dailyViewLimitField.setPromptText("5");
        dailyRow.getChildren().add(dailyViewLimitField);
        HBox monthlyRow = new HBox(8);
        monthlyRow.setAlignment(Pos.CENTER_LEFT);
        monthlyRow.getChildren().add(new Label("奖励钻石月折算配额（0=关闭）:"));
        monthlyQuotaField = new TextField();
        monthlyQuotaField.setPrefWidth(80);
        monthlyQuotaField.setPromptText("8");
        monthlyRow.getChildren().add(monthlyQuotaField);

        VBox content = new VBox(12,
                activityCheckBox, rewardRow,
                new Label("用户提交协议文本:"), agreementArea,
                new Separator(),
                quotaTitle, quotaEnabledBox, legacyHint,
                quotaRow, diamondRow, dailyRow, monthlyRow);
        content.setPrefWidth(520);

        javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefViewportHeight(440);
        scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);

        javafx.stage.Stage stage = new javafx.stage.Stage();
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        if (getScene() != null && getScene().getWindow() != null) {
            stage.initOwner(getScene().getWindow());
        }
        stage.setTitle("审核设置");

        Button cancelBtn = new Button("取消");
        StyleHelper.addStyleClass(cancelBtn, "btn-secondary");
        cancelBtn.setOnAction(e -> stage.close());
        Button saveBtn = new Button("保存设置");
        StyleHelper.addStyleClass(saveBtn, "btn-primary");
        // The dialog closes right after the save starts. The result appears later as a notice or
        // error dialog.
        saveBtn.setOnAction(e -> { saveReviewSettings(); stage.close(); });
        HBox btns = new HBox(10, cancelBtn, saveBtn);
        btns.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(14, scrollPane, new Separator(), btns);
        root.setPadding(new Insets(16));
        root.setPrefWidth(520);
        stage.setScene(new javafx.scene.Scene(root));
        stage.setResizable(false);
        stage.sizeToScene();
        // Called before the dialog blocks. The fields fill in once the response arrives, so they
        // may briefly show empty.
        loadReviewSettings();
        stage.showAndWait();
    }

    private void loadReviewSettings() {
        runInBackground(() -> {
            try {
                String response = apiClient.getJson("/api/v1/case-submissions/admin/settings");
                JsonNode root = mapper.readTree(response);
                JsonNode data = root.get("data");
                // A missing data node leaves every field empty, without an error.
                if (data != null) {
                    Platform.runLater(() -> {
                        activityCheckBox.setSelected(data.path("activityEnabled").asBoolean(false));
                        // A missing rewardMonths shows "1", the same default saveReviewSettings
                        // sends for an empty field.
                        rewardMonthsField.setText(data.get("rewardMonths") != null ? data.get("rewardMonths").asText() : "1");
                        agreementArea.setText(data.get("agreementText") != null ? data.get("agreementText").asText("") : "");
                        boolean qe = data.path("quotaEnabled").asBoolean(false);
                        quotaEnabledBox.setSelected(qe);
                        quotaPerCaseField.setText(String.valueOf(data.path("quotaPerCase").asInt(0)));
                        diamondDaysField.setText(String.valueOf(data.path("diamondRewardDays").asInt(0)));
                        dailyViewLimitField.setText(String.valueOf(data.path("dailyViewLimit").asInt(0)));
                        // A missing rewardQuotaMonthly shows 8, matching the save default.
                        monthlyQuotaField.setText(String.valueOf(data.path("rewardQuotaMonthly").asInt(8)));
                        // The row is set explicitly because the checkbox listener fires only on a
                        // change. A false value loaded into an unchecked box would not trigger it.
                        rewardRow.setVisible(!qe);
                        rewardRow.setManaged(!qe);
                    });
                }
            } catch (Exception e) {
                Platform.runLater(() -> showError("加载设置失败：" + e.getMessage()));
            }
        });
    }

    private void saveReviewSettings() {
        runInBackground(() -> {
            try {
                boolean activity = activityCheckBox.isSelected();
                String monthsStr = rewardMonthsField.getText().trim();
                String agreement = agreementArea.getText().trim();
                String qpc = quotaPerCaseField.getText().trim();
                String dd = diamondDaysField.getText().trim();
                String dvl = dailyViewLimitField.getText().trim();
                String mq = monthlyQuotaField.getText().trim();
                // Empty numeric fields fall back to 1, 0, 0, 0 and 8, the same defaults
                // loadReviewSettings shows. Numbers are written unquoted, and only the agreement
                // text is escaped and quoted.
                String body = "{\"activityEnabled\":" + activity
                        + ",\"rewardMonths\":" + (monthsStr.isEmpty() ? "1" : monthsStr)
                        + ",\"agreementText\":\"" + escapeJson(agreement) + "\""
                        + ",\"quotaEnabled\":" + quotaEnabledBox.isSelected()
                        + ",\"quotaPerCase\":" + (qpc.isEmpty() ? "0" : qpc)
                        + ",\"diamondRewardDays\":" + (dd.isEmpty() ? "0" : dd)
                        + ",\"dailyViewLimit\":" + (dvl.isEmpty() ? "0" : dvl)
                        + ",\"rewardQuotaMonthly\":" + (mq.isEmpty() ? "8" : mq)
                        + "}";
                apiClient.putJson("/api/v1/case-submissions/admin/settings", body);
                Platform.runLater(() -> showNotice("设置已保存"));
            } catch (Exception e) {
                Platform.runLater(() -> showError("保存失败：" + e.getMessage()));
            }
        });
    }

    private String accountRoleLabel(String role) {
        // The raw role string appears when it has no label.
        return switch (role) {
            case "admin" -> "管理员";
            case "user" -> "已授权";
            case "guest" -> "待审批";
            default -> role;
        };
    }

    private String memberBadge(String level) {
        // Null is treated as an empty string, so unknown or missing levels show "访客".
        return switch (level == null ? "" : level) {
            case "DIAMOND" -> "💎 钻石会员";
            case "GOLD" -> "⭐ 黄金会员";
            case "REGISTERED" -> "免费注册";
            default -> "访客";
        };
    }

    private String userLevelLabel(String level) {
        // Null becomes an empty string, which the default branch returns. Unknown codes show
        // unchanged.
        level = level == null ? "" : level;
        return switch (level) {
            case "DIAMOND" -> "钻石会员";
            case "GOLD" -> "黄金会员";
            case "REGISTERED" -> "注册用户";
            case "ADMIN" -> "管理员";
            case "NONE" -> "免费用户";
            default -> level;
        };
    }

    private String levelKeyFromLabel(String label) {
        // Any label not listed, including "黄金会员" and null, maps to GOLD.
        return switch (label == null ? "" : label) {
            case "钻石会员" -> "DIAMOND";
            case "注册用户" -> "REGISTERED";
            default -> "GOLD";
        };
    }

    private String durationUnitKey(String label) {
        // The inverse of durationUnitLabel. Anything unrecognised becomes "month", so day, month
        // and year survive a round trip.
        return switch (label == null ? "" : label) {
            case "天" -> "day";
            case "年" -> "year";
            default -> "month";
        };
    }

    private String durationUnitLabel(String key) {
        // Unknown or null keys show as "个月", matching the month default of durationUnitKey.
        return switch (key == null ? "" : key) {
            case "day" -> "天";
            case "year" -> "年";
            default -> "个月";
        };
    }

    private String formatPrice(Map<String, Object> p) {
        // The value is shown as the string in priceYuan when present. Otherwise a numeric price is
        // read as fen: 490 shows as "¥4.90", using the default locale's decimal format.
        Object yuan = p.get("priceYuan");
        if (yuan != null) return "¥" + yuan;
        if (p.get("price") instanceof Number n) return "¥" + String.format("%.2f", n.doubleValue() / 100);
        return "-";
    }

    private String formatDuration(Map<String, Object> p) {
        Object d = p.get("duration");
        // Example: duration 3 with unit "month" shows "3个月". A missing duration shows "-个月".
        String unit = durationUnitLabel(String.valueOf(p.getOrDefault("durationUnit", "month")));
        return (d == null ? "-" : String.valueOf(d)) + unit;
    }

    // ============ 会员权益矩阵（套餐设置页下半区）============
    private TableView<Map<String, Object>> benefitTable;
    /**
     * Each row is a mutable map that the level cells and rename edit in place. saveBenefitMatrix
     * sends these same maps.
     */
    private final ObservableList<Map<String, Object>> benefitItems = FXCollections.observableArrayList();
    /**
     * Each entry is a [key, label] pair from the server. addBenefitItem depends on this order,
     * because the combo lists the pairs after one extra leading entry.
     */
    private java.util.List<String[]> gateKeys = new java.util.ArrayList<>(); // [key, label]

    private VBox createBenefitPanel() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(8, 0, 0, 0));

        Label title = new Label("会员权益矩阵（游客 / 注册 / 黄金 / 钻石 四档统筹）");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");

        HBox toolbar = new HBox(10);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        Button addBtn = new Button("新增权益项");
        StyleHelper.addStyleClass(addBtn, "btn-primary");
        addBtn.setOnAction(e -> addBenefitItem());
        Button saveBtn = new Button("保存矩阵");
        StyleHelper.addStyleClass(saveBtn, "btn-primary");
        saveBtn.setOnAction(e -> saveBenefitMatrix());
        Button refreshBtn = new Button("刷新");
        StyleHelper.addStyleClass(refreshBtn, "btn-secondary");
        refreshBtn.setOnAction(e -> reloadBenefits());
        Label hint = new Label("勾选=该档拥有此权益；绑定功能的行同时控制对应接口放行。修改后点「保存矩阵」生效。");
        hint.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(hint, "text-secondary");
        toolbar.getChildren().addAll(addBtn, saveBtn, refreshBtn, hint);

        benefitTable = new TableView<>();
        benefitTable.setItems(benefitItems);
        benefitTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<Map<String, Object>, String> labelCol = new TableColumn<>("权益项");
        labelCol.setPrefWidth(280);
        labelCol.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().getOrDefault("label", ""))));
        labelCol.setCellFactory(col -> new KeyedNameCell(this));

        // The level keys here must match the keys that addBenefitItem and the server use in each
        // row's levels map.
        javafx.scene.control.TableColumn<Map<String, Object>, Void> none = createBenefitLevelColumn("游客", "NONE", 70);
        javafx.scene.control.TableColumn<Map<String, Object>, Void> reg = createBenefitLevelColumn("注册用户", "REGISTERED", 90);
        javafx.scene.control.TableColumn<Map<String, Object>, Void> gold = createBenefitLevelColumn("黄金会员", "GOLD", 90);
        javafx.scene.control.TableColumn<Map<String, Object>, Void> diamond = createBenefitLevelColumn("钻石会员", "DIAMOND", 90);

        javafx.scene.control.TableColumn<Map<String, Object>, Void> actions = createBenefitActionColumn();

        benefitTable.getColumns().addAll(labelCol, none, reg, gold, diamond, actions);
        VBox.setVgrow(benefitTable, Priority.ALWAYS);
        box.getChildren().addAll(title, toolbar, benefitTable);
        return box;
    }

    private javafx.scene.control.TableColumn<Map<String, Object>, Void> createBenefitLevelColumn(
            String title, String levelKey, double width) {
        TableColumn<Map<String, Object>, Void> col = new TableColumn<>(title);
        col.setPrefWidth(width);
        col.setStyle("-fx-alignment: CENTER;");
        // Each column gets its own cell factory that carries the level key, so one cell class
        // serves all four levels.
        col.setCellFactory(c -> new BenefitLevelCell(this, levelKey));
        return col;
    }

    private javafx.scene.control.TableColumn<Map<String, Object>, Void> createBenefitActionColumn() {
        TableColumn<Map<String, Object>, Void> col = new TableColumn<>("操作");
        col.setPrefWidth(250);
        col.setCellFactory(c -> new BenefitActionCell(this));
        return col;
    }

    @SuppressWarnings("unchecked")
    final boolean hasLevelPermission(Map<String, Object> row, String levelKey) {
        // Only a levels map holding Boolean true grants the level. A missing map, a missing key or
        // a non-Boolean value all count as false.
        if (row.get("levels") instanceof Map<?, ?> m) return Boolean.TRUE.equals(m.get(levelKey));
        return false;
    }

    @SuppressWarnings("unchecked")
    final void setLevelPermission(Map<String, Object> row, String levelKey, boolean value) {
        // A row without a levels map gets a new one, so the first tick on such a row works. The
        // change stays local until the matrix is saved.
        Map<String, Object> levels;
        if (row.get("levels") instanceof Map<?, ?> m) {
            levels = (Map<String, Object>) m;
        } else {
            levels = new java.util.LinkedHashMap<>();
            row.put("levels", levels);
        }
        levels.put(levelKey, value);
    }

    @SuppressWarnings("unchecked")
    private void reloadBenefits() {
        AuthUser user = AppState.getInstance().getCurrentUser();
        if (user == null || !user.isLoggedIn()) return;
        runInBackground(() -> {
            try {
                String response = apiClient.getJson("/admin/membership-benefits");
                JsonNode root = mapper.readTree(response);
                JsonNode data = root.get("data");
                // Missing data or rows yield an empty matrix.
                JsonNode rowsNode = data == null ? null : data.get("rows");
                List<Map<String, Object>> rows = new java.util.ArrayList<>();
                if (rowsNode != null && rowsNode.isArray()) {
                    for (JsonNode r : rowsNode) rows.add(mapper.convertValue(r, Map.class));
                }
                java.util.List<String[]> gates = new java.util.ArrayList<>();
                JsonNode gkNode = data == null ? null : data.get("gateKeys");
                if (gkNode != null && gkNode.isArray()) {
                    // Missing key or label fields become empty strings, so each pair always has
                    // two non-null parts.
                    for (JsonNode g : gkNode) gates.add(new String[]{g.path("key").asText(""), g.path("label").asText("")});
                }
                // Rows and gate keys are replaced together on the FX thread, so the add dialog
                // never pairs new rows with old gate keys.
                Platform.runLater(() -> { benefitItems.setAll(rows); gateKeys = gates; });
            } catch (Exception e) {
                Platform.runLater(() -> showError("加载权益矩阵失败：" + e.getMessage()));
            }
        });
    }

    private void saveBenefitMatrix() {
        // An empty matrix is refused locally and never sent.
        if (benefitItems.isEmpty()) { showError("矩阵为空，请先新增权益项"); return; }
        runInBackground(() -> {
            try {
                Map<String, Object> payload = new java.util.LinkedHashMap<>();
                // Only rows are sent. The gate-key list is not part of the payload.
                payload.put("rows", new java.util.ArrayList<>(benefitItems));
                String json = mapper.writeValueAsString(payload);
                apiClient.putJson("/admin/membership-benefits", json);
                Platform.runLater(() -> showNotice("权益矩阵已保存"));
            } catch (Exception e) {
                Platform.runLater(() -> showError("保存权益矩阵失败：" + e.getMessage()));
            }
        });
    }

    private void addBenefitItem() {
        Dialog<Map<String, Object>> dlg = new Dialog<>();
        dlg.setTitle("新增权益项");
        dlg.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        ButtonType okType = new ButtonType("确定", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);

        TextField labelField = new TextField();
        labelField.setPromptText("权益名称，如：离线排盘");
        labelField.setPrefWidth(280);

        javafx.scene.control.ComboBox<String> gateBox = new javafx.scene.control.ComboBox<>();
        // Index 0 is the "display only" entry, so a selected index k refers to gateKeys.get(k -
        // 1). Example: index 2 picks the key of the second gate.
        gateBox.getItems().add("（仅展示，不绑定功能）");
        for (String[] g : gateKeys) gateBox.getItems().add(g[0] + " · " + g[1]);
        gateBox.getSelectionModel().selectFirst();
        gateBox.setPrefWidth(280);

        VBox content = new VBox(10,
                new Label("权益名称："), labelField,
                new Label("绑定功能（绑定后同时控制该接口放行）："), gateBox);
        content.setPadding(new Insets(12, 12, 6, 12));
        dlg.getDialogPane().setContent(content);

        dlg.setResultConverter(bt -> {
            if (bt != okType) return null;
            String label = labelField.getText() == null ? "" : labelField.getText().trim();
            // Returning null closes the dialog without a result. Invalid input is reported in a
            // separate error dialog, and the typed text is lost.
            if (label.isEmpty()) { showError("权益名称不能为空"); return null; }
            int sel = gateBox.getSelectionModel().getSelectedIndex();
            String gk = sel <= 0 ? "" : gateKeys.get(sel - 1)[0];
            // A gate key may back only one row. Rows with an empty key may repeat.
            if (!gk.isEmpty()) {
                for (Map<String, Object> it : benefitItems) {
                    if (gk.equals(it.get("key"))) { showError("该功能已绑定其他权益项，请先解绑"); return null; }
                }
            }
            Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("key", gk);
            item.put("label", label);
            Map<String, Object> levels = new java.util.LinkedHashMap<>();
            // A new item starts with every level unticked and is only added locally. It is saved
            // with the next "保存矩阵".
            levels.put("NONE", false); levels.put("REGISTERED", false);
            levels.put("GOLD", false); levels.put("DIAMOND", false);
            item.put("levels", levels);
            return item;
        });

        dlg.showAndWait().ifPresent(item -> {
            benefitItems.add(item);
            // Clears the selection so that no old row stays highlighted while the new row is
            // appended.
            benefitTable.getSelectionModel().clearSelection();
        });
    }

    final void renameBenefit(Map<String, Object> item) {
        TextInputDialog td = new TextInputDialog(String.valueOf(item.getOrDefault("label", "")));
        td.setTitle("修改权益名称");
        td.setHeaderText(null);
        td.setContentText("权益名称：");
        td.showAndWait().ifPresent(newLabel -> {
            // Blank names are rejected and the old label is kept.
            String v = newLabel == null ? "" : newLabel.trim();
            if (v.isEmpty()) { showError("权益名称不能为空"); return; }
            item.put("label", v);
            // The label is changed inside the map, which the observable list does not notice, so
            // the table is refreshed by hand.
            benefitTable.refresh();
        });
    }

    final void deleteBenefit(Map<String, Object> item) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "确定删除权益项「" + item.getOrDefault("label", "") + "」？（保存后生效）",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        // Closing the dialog without a choice counts as Cancel. Removal is local until the next
        // save.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            benefitItems.remove(item);
            benefitTable.refresh();
        }
    }

    final void moveBenefit(Map<String, Object> item, int delta) {
        int i = benefitItems.indexOf(item);
        int j = i + delta;
        // Moves outside the list are ignored. Example: delta -1 on the first row leaves it in
        // place, and delta +1 on row 2 of 4 swaps it with row 3.
        if (i < 0 || j < 0 || j >= benefitItems.size()) return;
        java.util.Collections.swap(benefitItems, i, j);
        benefitTable.getSelectionModel().select(j);
    }

    private String formatTimeOrDash(Object time) {
        // Same truncation as formatDateTime, but a null value shows "-" instead of "".
        if (time == null) return "-";
        String s = time.toString();
        if (s.length() >= 16) return s.substring(0, 16).replace('T', ' ');
        return s;
    }

    private void showNotice(String message) {
        // Blocks until dismissed, so code after it in the same runLater, such as a reload, starts
        // only after the user closes it.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private void runInBackground(Runnable task) {
        // Each call starts a new thread, without a pool. Daemon threads do not keep the JVM alive
        // when the window closes.
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    public void reloadUsersAndComments() {
        // Reloads only the case and comment lists. The user list is not touched here.
        reloadCases();
        reloadComments();
    }

    private String escapeJson(String text) {
        if (text == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes and control
        // characters are not doubled. Example: a"b followed by a newline becomes a\"b\n.
        String s = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t");
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
