/*
 * Shows a modal membership window that loads plans, membership info and orders in the background
 * and renders them as cards on the JavaFX thread. Buying a plan, or continuing a pending order,
 * goes through purchase: it asks for confirmation, creates an order, looks up the order's expiry
 * and opens a QR dialog. That dialog polls the order every three seconds until a terminal status,
 * QR expiry or close. Pending order rows and the QR dialog each drive one-second Timelines. Row
 * timelines are collected in countdownTimelines and stopped on every re-render and whenever the
 * window hides. Cancelling an order or a confirmed payment reloads everything through loadData,
 * which ends either in render or in the error label.
 */
package com.welrinor.desktop.membership;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.SubscriptionApi;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.storage.AuthStorage;
import com.welrinor.desktop.ui.QrCodeGenerator;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.invite.InviteDialog;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.MembershipPrices;
import com.welrinor.desktop.util.ThemeManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会员中心：套餐列表、微信扫码支付与订单管理。
 */
public class MembershipCenter {

    private static final Logger log =
            LoggerFactory.getLogger(MembershipCenter.class);
    /**
     * Fallback invite description shown on the button until loadInviteText replaces it with the
     * tiers fetched from the server.
     */
    private static final String inviteLabel = "邀请好友注册即可得会员奖励";
    /**
     * Owned by the caller's stage and application-modal, so other windows of the application take
     * no input while it is open.
     */
    private final Stage membershipStage;
    private final DesktopApiGateway api;
    private final SubscriptionApi membershipService;
    /**
     * Always starts with loadingIndicator and errorLabel; render resets the children to just these
     * two before appending new cards.
     */
    private VBox listBox;
    private ProgressIndicator loadingIndicator;
    private Label errorLabel;
    /**
     * Run only by the Close button; closing through the window's title bar hides the stage without
     * calling it.
     */
    private Runnable onClose;
    /** 所有已启动的倒计时 Timeline，stage 关闭时统一停止，避免泄漏。 */
    private final List<Timeline> countdownTimelines = new ArrayList<>();

    /**
     * Builds the whole UI at once but fetches no data; loading starts in show().
     */
    public MembershipCenter(Stage owner, DesktopApiGateway api) {
        this.api = api;
        // Subscription calls go through the same gateway instance that the invite text and
        // InviteDialog use.
        this.membershipService = new SubscriptionApi(api);
        this.membershipStage = new Stage();
        this.membershipStage.initOwner(owner);
        this.membershipStage.initModality(Modality.APPLICATION_MODAL);
        this.membershipStage.setTitle("会员中心");
        this.membershipStage.setResizable(true);
        this.membershipStage.setMinWidth(640);
        this.membershipStage.setMinHeight(560);
        buildUi();
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /**
     * 异步从 /api/v1/referral/rules-public 拉取档位与奖励，把入口按钮改成完整档位说明。
     * 拉取失败保留原兜底文案，不影响入口可点。
     */
    private void loadInviteText(Button inviteBtn) {
        BackgroundTasks.runBackground(() -> {
            try {
                String body = api.getJson("/api/v1/referral/rules-public");
                JsonNode root = JsonUtils.getMapper().readTree(body);
                // A response without success=true returns early and leaves the fallback text on
                // the button.
                if (!root.path("success").asBoolean(false)) {
                    return;
                }
                // activityEnabled=false 时隐藏邀请入口按钮
                JsonNode data = root.path("data");
                // Missing activityEnabled defaults to true, so only an explicit false hides the
                // button.
                if (!data.path("activityEnabled").asBoolean(true)) {
                    Platform.runLater(() -> inviteBtn.setVisible(false));
                    return;
                }
                // Accepts either a bare array under data or an object holding a rules array; when
                // data is an array, activityEnabled and inviteeReward are missing nodes and take
                // their defaults.
                JsonNode rules = data.isArray() ? data : data.path("rules");
                if (!rules.isArray() || rules.isEmpty()) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Each rule becomes one segment joined by " · "; e.g. rules with thresholds 3 and
                // 10 give "邀请 3 人得<name1> · 邀请 10 人得<name2>".
                for (JsonNode r : rules) {
                    if (sb.length() > 0) {
                        sb.append(" · ");
                    }
                    sb.append("邀请 ")
                            .append(r.path("threshold").asInt())
                            .append(" 人得")
                            .append(r.path("name").asText(""));
                }
                // 把被邀请人奖励文案拼进按钮说明
                JsonNode ir = data.path("inviteeReward");
                // The invitee reward is appended only when enabled is true and its text is
                // non-empty.
                if (ir.path("enabled").asBoolean(false)) {
                    String text = ir.path("text").asText("");
                    if (!text.isEmpty()) {
                        sb.append("，好友注册即得").append(text);
                    }
                }
                String desc = sb.toString();
                // The button text changes on the FX thread, because this lambda runs off it.
                Platform.runLater(() ->
                        inviteBtn.setText("🎁  邀请好友，免费领会员  " + desc));
            } catch (Exception e) {
                // Network or parse failures are logged at debug level and leave the button
                // unchanged.
                log.debug("邀请档位文案拉取失败，保留兜底: {}", e.getMessage());
            }
        });
    }

    public void show() {
        // The stage is shown before loading starts; buildUi already made the spinner visible, so
        // it shows until render or the error path hides it.
        membershipStage.show();
        BackgroundTasks.runBackground(this::loadData);
    }

    private void buildUi() {
        VBox root = new VBox(10);
        root.setPadding(new Insets(16));
        StyleHelper.addStyleClass(root, "settings-root");

        // 标题
        Label title = new Label("会员中心");
        StyleHelper.addStyleClass(title, "settings-section-title");
        root.getChildren().add(title);

        // 登录/未登录提示
        boolean isLoggedIn = AppState.getInstance().getLevel() != null
                && !"NONE".equals(AppState.getInstance().getLevel());
        String loginMsg = isLoggedIn
                ? "登录身份：" + AppState.getInstance().getCurrentUser().getDisplayName()
                : "未登录，仅可浏览套餐；购买请先登录";
        Label loginHint = new Label(loginMsg);
        loginHint.setWrapText(true);
        loginHint.setStyle("-fx-font-size: 13;");
        StyleHelper.addStyleClass(loginHint, "text-secondary");
        root.getChildren().add(loginHint);

        // 邀请好友入口，仅对登录用户显示
        // 具体档位由 loadInviteText() 异步从 API 拉取拼接，拉取失败保留下面这个静态兜底文案
        if (isLoggedIn) {
            // The invite button exists only for logged-in users, so loadInviteText is never called
            // for anonymous users.
            Button inviteBtn = new Button("🎁  邀请好友，免费领会员  " + inviteLabel);
            inviteBtn.setMaxWidth(Double.MAX_VALUE);
            // 金色渐变 banner
            inviteBtn.setStyle(
                    "-fx-background-color: linear-gradient(to right, #F5C542, #E6A700);"
                            + "-fx-text-fill: #3D2C00; "
                            + "-fx-font-size: 13; -fx-font-weight: bold;"
                            + "-fx-background-radius: 8; -fx-cursor: hand;");
            // Each click opens a fresh InviteDialog owned by this window.
            inviteBtn.setOnAction(event ->
                    new InviteDialog(membershipStage, api).show());
            root.getChildren().add(inviteBtn);
            // Called after the button has been added, so the async text update lands on the
            // visible button.
            loadInviteText(inviteBtn);
        }

        // 主体内容区（滚动）
        listBox = new VBox(10);
        listBox.setPadding(new Insets(4, 0, 4, 0));

        // 加载指示器
        loadingIndicator = new ProgressIndicator();
        loadingIndicator.setMaxSize(40, 40);
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        StyleHelper.addStyleClass(errorLabel, "text-warning");
        errorLabel.setVisible(false);
        listBox.getChildren().addAll(loadingIndicator, errorLabel);
        // Binding managed to visible makes the hidden spinner and error label take no layout space
        // in the list.
        loadingIndicator.managedProperty().bind(loadingIndicator.visibleProperty());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        ScrollPane scroll = new ScrollPane(listBox);
        // fitToWidth together with no horizontal bar makes cards take the viewport width, and
        // wrapped labels break lines instead of scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        root.getChildren().add(scroll);

        // 底部按钮
        HBox bottom = new HBox(8);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        Button refreshBtn = new Button("刷新");
        // Refresh shows the spinner, hides any old error, then reloads; the list content stays
        // until render replaces it.
        refreshBtn.setOnAction(event -> {
            loadingIndicator.setVisible(true);
            errorLabel.setVisible(false);
            BackgroundTasks.runBackground(this::loadData);
        });
        Button closeBtn = new Button("关闭");
        // Closing the stage also fires the onHidden handler below before the callback runs.
        closeBtn.setOnAction(event -> {
            membershipStage.close();
            if (onClose != null) {
                onClose.run();
            }
        });
        bottom.getChildren().addAll(refreshBtn, closeBtn);
        root.getChildren().add(bottom);

        Scene scene = new Scene(root, 720, 600);
        // The main window uses ThemeManager.baseStylesheets, while the QR dialog uses
        // buildStylesheetUrls.
        scene.getStylesheets().addAll(ThemeManager.baseStylesheets());
        membershipStage.setScene(scene);

        // 关闭会员中心时统一停止所有订单倒计时 Timeline，避免 Timeline 泄漏
        membershipStage.setOnHidden(event -> stopCountdowns());

        loadingIndicator.setVisible(true);
    }

    /** 从 API 加载套餐列表与当前身份信息。 */
    private void loadData() {
        // Login state is read again on every load, because a payment refresh may have replaced the
        // user's level in between.
        boolean isLoggedIn = AppState.getInstance().getCurrentUser() != null
                && AppState.getInstance().getCurrentUser().getLevel() != null
                && !"NONE".equals(AppState.getInstance().getCurrentUser().getLevel());

        try {
            JsonNode plansNode = membershipService.fetchPlans();

            // Anonymous users get only the plan list; info and orders are passed as null and the
            // order section shows its empty hint.
            if (!isLoggedIn) {
                Platform.runLater(() -> render(plansNode, null, null));
                return;
            }

            // Info and orders are fetched one after the other; an exception from any of the three
            // calls skips render and shows the error instead.
            JsonNode infoNode = membershipService.fetchInfo();
            JsonNode ordersNode = membershipService.fetchOrders();

            Platform.runLater(() -> render(plansNode, infoNode, ordersNode));
        } catch (Exception e) {
            log.error("[MembershipCenter] 加载数据失败: {}", e.getMessage(), e);
            // On failure the previous cards stay in place and only the spinner and error label
            // change.
            Platform.runLater(() -> {
                loadingIndicator.setVisible(false);
                errorLabel.setText("加载失败：" + e.getMessage());
                errorLabel.setVisible(true);
            });
        }
    }

    /** 渲染身份卡片 + 套餐列表 + 订单列表。 */
    private void render(JsonNode plansNode, JsonNode infoNode, JsonNode ordersNode) {
        // 重新渲染前先停掉旧订单倒计时，避免 Timeline 泄漏
        stopCountdowns();
        // setAll drops every previous card but keeps the spinner and error label at the top, so
        // their visibility bindings still work.
        listBox.getChildren().setAll(loadingIndicator, errorLabel);
        loadingIndicator.setVisible(false);
        errorLabel.setVisible(false);

        // 身份卡片
        listBox.getChildren().add(createStatusCard(infoNode));

        // 套餐列表标题
        listBox.getChildren().add(createSectionTitle("套餐方案"));

        List<Map<String, Object>> plans = SubscriptionApi.toMapList(plansNode);
        // An empty list shows a hint line in place of the cards; the orders section below follows
        // the same rule.
        if (plans.isEmpty()) {
            listBox.getChildren().add(createHint("暂无可用套餐"));
        } else {
            for (Map<String, Object> plan : plans) {
                listBox.getChildren().add(createPlanCard(plan));
            }
        }

        // 订单列表标题
        listBox.getChildren().add(createSectionTitle("我的订单"));

        List<Map<String, Object>> orders = SubscriptionApi.toMapList(ordersNode);
        if (orders.isEmpty()) {
            listBox.getChildren().add(createHint("暂无订单"));
        } else {
            for (Map<String, Object> order : orders) {
                listBox.getChildren().add(createOrderRow(order));
            }
        }
    }

    /** 创建区块标题 Label。 */
    private Label createSectionTitle(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(label, "text-primary");
        return label;
    }

    /** 创建提示文本 Label。 */
    private Label createHint(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-padding: 16 0 0 0;");
        StyleHelper.addStyleClass(label, "text-secondary");
        return label;
    }

    /** 创建会员身份状态卡片。 */
    private VBox createStatusCard(JsonNode infoNode) {
        VBox card = new VBox(6);
        card.setPadding(new Insets(14));
        StyleHelper.addCardStyle(card);

        // The level shown comes from AppState, not from infoNode; infoNode supplies only the end
        // date and status lines.
        String level = AppState.getInstance().getLevel();
        String expiredAt = JsonUtils.getText(infoNode, "endDate", "");
        String status = JsonUtils.getText(infoNode, "status", "");

        String levelText = levelDisplayName(level);
        String levelStyle = levelStyleClass(level);
        Label levelLabel = new Label("当前身份：" + levelText);
        levelLabel.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(levelLabel, levelStyle);
        card.getChildren().add(levelLabel);

        // The expiry and status lines are added only when the server returned non-empty values, so
        // anonymous users see just the level line.
        if (!expiredAt.isEmpty()) {
            Label expLabel = new Label("到期时间：" + expiredAt);
            expLabel.setStyle("-fx-font-size: 13;");
            StyleHelper.addStyleClass(expLabel, "text-secondary");
            card.getChildren().add(expLabel);
        }

        if (!status.isEmpty()) {
            Label statusLabel = new Label("状态：" + orderStatusText(status));
            statusLabel.setStyle("-fx-font-size: 13;");
            StyleHelper.addStyleClass(statusLabel, "text-secondary");
            card.getChildren().add(statusLabel);
        }

        return card;
    }

    /** 创建套餐卡片。 */
    private HBox createPlanCard(Map<String, Object> plan) {
        HBox row = new HBox(12);
        row.setPadding(new Insets(12));
        StyleHelper.addCardStyle(row);

        String name = (String) plan.getOrDefault("name", "套餐");
        // The description is passed through MembershipPrices.stripPriceText before display, while
        // the price comes only from the numeric fields below.
        String description = MembershipPrices.stripPriceText((String) plan.getOrDefault("description", ""));
        String level = (String) plan.getOrDefault("level", "");
        // The price is taken from price, then priceFen, then amount, whichever is first non-null;
        // a non-number gives 0. The value is shown divided by 100, e.g. priceFen 2990 gives
        // ¥29.90.
        Object priceObj = plan.get("price");
        if (priceObj == null) priceObj = plan.get("priceFen");
        if (priceObj == null) priceObj = plan.get("amount");
        int price = priceObj instanceof Number ? ((Number) priceObj).intValue() : 0;
        // durationDays wins over duration, with the same non-number-to-0 rule as the price.
        Object durationObj = plan.get("durationDays");
        if (durationObj == null) durationObj = plan.get("duration");
        int duration = durationObj instanceof Number ? ((Number) durationObj).intValue() : 0;

        VBox infoBox = new VBox(4);
        Label nameLabel = createLabel(name, "-fx-font-size: 16; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(nameLabel, "text-primary");
        infoBox.getChildren().add(nameLabel);

        // The description takes priority; the "有效期 N 天" line appears only when there is no
        // description and duration is positive.
        if (!description.isEmpty()) {
            Label descLabel = createLabel(description, "-fx-font-size: 12;");
            StyleHelper.addStyleClass(descLabel, "text-secondary");
            infoBox.getChildren().add(descLabel);
        } else if (duration > 0) {
            Label durLabel = createLabel("有效期 " + duration + " 天", "-fx-font-size: 12;");
            StyleHelper.addStyleClass(durLabel, "text-secondary");
            infoBox.getChildren().add(durLabel);
        }

        VBox btnBox = new VBox(6);
        btnBox.setAlignment(Pos.CENTER_RIGHT);

        Label priceLabel = createLabel("¥" + String.format("%.2f", price / 100.0), "-fx-font-size: 18; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(priceLabel, "text-theme");
        btnBox.getChildren().add(priceLabel);

        Button payBtn = new Button("微信扫码购买");
        StyleHelper.addStyleClass(payBtn, "btn-primary");
        // purchase receives the raw plan map and re-derives the id and price from it.
        payBtn.setOnAction(event -> purchase(plan));
        btnBox.getChildren().add(payBtn);

        // The empty Region at index 1 grows horizontally and pushes the price and button box to
        // the right edge.
        row.getChildren().addAll(infoBox, new Region(), btnBox);
        HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
        return row;
    }

    /** 创建单条订单行。 */
    private HBox createOrderRow(Map<String, Object> order) {
        HBox row = new HBox(10);
        row.setPadding(new Insets(8, 12, 8, 12));
        StyleHelper.addCardStyle(row);

        String orderNo = (String) order.getOrDefault("orderNo", "");
        // A missing status defaults to pending, so such a row gets the countdown check and the pay
        // and cancel buttons.
        String status = (String) order.getOrDefault("status", "pending");
        String planName = (String) order.getOrDefault("planName", "");
        Object amountObj = order.get("amount");
        int amount = amountObj instanceof Number ? ((Number) amountObj).intValue() : 0;
        Object createdObj = order.get("createdAt");
        // createdAt is shown verbatim through toString, without date formatting.
        String createdAt = createdObj == null ? "" : createdObj.toString();

        VBox infoBox = new VBox(2);
        Label line1 = createLabel(planName.isEmpty() ? "订单 " + orderNo : planName, "-fx-font-size: 14;");
        StyleHelper.addStyleClass(line1, "text-primary");
        infoBox.getChildren().add(line1);

        Label line2 = createLabel(createdAt + "  ¥" + String.format("%.2f", amount / 100.0), "-fx-font-size: 12;");
        StyleHelper.addStyleClass(line2, "text-secondary");
        infoBox.getChildren().add(line2);

        Label statusLabel = new Label(orderStatusText(status));
        StyleHelper.addStyleClass(statusLabel, "status-chip", orderStatusStyle(status));

        HBox actionBox = new HBox(8);
        actionBox.setAlignment(Pos.CENTER_RIGHT);

        // Only pending rows get the countdown and the action buttons; every row gets the status
        // chip.
        if ("pending".equals(status)) {
            // 仅待支付订单显示倒计时，截止时间取服务端 expiresAt
            long expiresMs = parseMillis((String) order.getOrDefault("expiresAt", ""));
            if (expiresMs > 0) {
                // The text is set immediately, because the first KeyFrame fires only after one
                // second.
                Label countdown = new Label("剩余 " + formatCountdown(expiresMs - System.currentTimeMillis()));
                countdown.setStyle("-fx-font-size: 12;");
                StyleHelper.addStyleClass(countdown, "text-danger");
                Timeline timeline = new Timeline();
                timeline.setCycleCount(Timeline.INDEFINITE);
                // Each tick recomputes the remaining time from the wall clock, so missed ticks do
                // not accumulate drift. At zero the row shows 已过期 and the timeline stops itself;
                // the buttons stay.
                timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1), event -> {
                    long remain = expiresMs - System.currentTimeMillis();
                    if (remain <= 0) {
                        countdown.setText("已过期");
                        timeline.stop();
                    } else {
                        countdown.setText("剩余 " + formatCountdown(remain));
                    }
                }));
                // Registered so that stopCountdowns, run from render and onHidden, can stop it
                // later.
                countdownTimelines.add(timeline);
                timeline.play();
                actionBox.getChildren().add(countdown);
            }

            // 待支付订单提供"继续支付"和"取消订单"操作
            Button continueBtn = new Button("继续支付");
            StyleHelper.addStyleClass(continueBtn, "btn-primary");
            // purchase is given a plan map rebuilt from the order, so it calls createOrder with
            // the order's planId instead of reusing this order's id.
            continueBtn.setOnAction(event -> purchase(toPaymentPlan(order)));

            Button cancelBtn = new Button("取消订单");
            StyleHelper.addStyleClass(cancelBtn, "btn-secondary");
            // The button is passed along so it can stay disabled while the cancel request runs.
            cancelBtn.setOnAction(event -> cancelOrder(order, cancelBtn));

            actionBox.getChildren().addAll(continueBtn, cancelBtn);
        }
        actionBox.getChildren().add(statusLabel);

        row.getChildren().addAll(infoBox, new Region(), actionBox);
        HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
        return row;
    }

    /** 从 API 刷新用户档案，更新 AppState 与本地存储。 */
    private void refreshUserInfo() {
        try {
            String token = AppState.getInstance().getToken();
            // Without a token there is nothing to refresh and the user is left unchanged.
            if (token == null) return;

            // This local variable named api shadows the gateway field; the profile request goes
            // through AccountApiClient.
            AccountApiClient api = new AccountApiClient();
            AuthUser freshUser = api.fetchProfile(token);
            AuthUser currentUser = AppState.getInstance().getCurrentUser();
            if (freshUser == null || currentUser == null) return;

            // Only level, vipLevel and expiredAt are copied onto the existing user object, which
            // is then written back to AppState and persisted through AuthStorage.
            currentUser.setLevel(freshUser.getLevel());
            currentUser.setVipLevel(freshUser.getVipLevel());
            currentUser.setExpiredAt(freshUser.getExpiredAt());
            AppState.getInstance().setCurrentUser(currentUser);
            AuthStorage storage = new AuthStorage();
            storage.save(currentUser);
        } catch (Exception ignored) {
        }
    }

    /** 购买指定套餐，创建微信 Native 订单并展示扫码支付。 */
    private void purchase(Map<String, Object> plan) {
        // purchase checks login only by a non-null current user; anonymous users can browse plans
        // but stop here.
        boolean isLoggedIn = AppState.getInstance().getCurrentUser() != null;
        if (!isLoggedIn) {
            showWarning("请先登录", "购买会员前请先登录账号。");
            return;
        }

        Object planIdObj = plan.get("id");
        // The plan id must be numeric; for orders, toPaymentPlan copies planId into this key.
        if (!(planIdObj instanceof Number)) {
            showWarning("套餐异常", "无法获取套餐 id，请刷新后重试。");
            return;
        }
        long planId = ((Number) planIdObj).longValue();
        String planName = (String) plan.getOrDefault("name", "套餐");
        // Same price lookup order as createPlanCard. The price feeds the confirmation text and the
        // fallback amountYuan, e.g. 1990 gives "19.90".
        Object priceObj = plan.get("price");
        if (priceObj == null) priceObj = plan.get("priceFen");
        if (priceObj == null) priceObj = plan.get("amount");
        int price = priceObj instanceof Number ? ((Number) priceObj).intValue() : 0;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "即将购买：" + planName + "\n"
                        + "金额：¥" + String.format("%.2f", price / 100.0) + "\n"
                        + "支付方式：微信扫码\n"
                        + "点击「确认」生成支付链接。",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("确认购买");
        confirm.setHeaderText(null);
        // Closing the dialog without choosing yields an empty result, which orElse treats as
        // Cancel.
        ButtonType result = confirm.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) return;

        loadingIndicator.setVisible(true);
        BackgroundTasks.runBackground(() -> {
            try {
                JsonNode orderResp = membershipService.createOrder(planId);

                String codeUrl = JsonUtils.getText(orderResp, "codeUrl", "");
                String orderNo = JsonUtils.getText(orderResp, "orderNo", "");
                // A missing orderId becomes 0 and is still used for the detail lookup and polling
                // below.
                long orderId = orderResp.path("orderId").asLong(0);
                String amountYuan = JsonUtils.getText(orderResp, "amountYuan",
                        String.format("%.2f", price / 100.0));

                // Without a QR link there is nothing to show, so the flow stops before any dialog
                // opens.
                if (codeUrl.isEmpty()) {
                    Platform.runLater(() -> {
                        loadingIndicator.setVisible(false);
                        showWarning("下单失败", "未获取到支付二维码链接。");
                    });
                    return;
                }

                // 回查订单详情取服务端 expiresAt，取不到则默认 30 分钟后过期
                long expiresAt = 0;
                try {
                    JsonNode orderDetail = membershipService.fetchOrder(orderId);
                    String expiresAtStr = JsonUtils.getText(orderDetail, "expiresAt", "");
                    expiresAt = parseMillis(expiresAtStr);
                } catch (Exception ignored) {
                }
                if (expiresAt <= 0) {
                    expiresAt = System.currentTimeMillis() + 30 * 60 * 1000L;
                }
                // Copied into a final local because the lambda below cannot capture the reassigned
                // variable.
                final long finalExpiresAt = expiresAt;

                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    showPaymentQr(codeUrl, orderId, orderNo, amountYuan, planName, finalExpiresAt);
                });
            } catch (Exception e) {
                // The user sees a generic message, while the exception detail goes only to the
                // log.
                log.error("[MembershipCenter] 下单失败: {}", e.getMessage(), e);
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    showWarning("下单异常", "下单失败，请稍后重试或联系客服");
                });
            }
        });
    }

    /**
     * 展示微信扫码支付二维码弹窗，并开启每 3 秒轮询订单状态。
     * 轮询用 boolean[] 可变标记，订单终态、二维码过期或弹窗关闭时置 solved 终止轮询。
     */
    private void showPaymentQr(String codeUrl, long orderId, String orderNo,
                               String amountYuan, String planName, long expiresAt) {
        Stage qrStage = new Stage();
        qrStage.initOwner(membershipStage);
        // Window-modal to the membership window, so that window is blocked but other application
        // windows are not.
        qrStage.initModality(Modality.WINDOW_MODAL);
        qrStage.setTitle("微信扫码支付");
        qrStage.setResizable(false);

        Label topLabel = new Label(planName + "  ¥" + amountYuan);
        StyleHelper.addStyleClass(topLabel, "dialog-title");

        // The image is generated at 280 px and shown at 240 px; smoothing off keeps the scaled QR
        // modules sharp-edged for scanning.
        Image qrImage = QrCodeGenerator.generate(codeUrl, 280);
        ImageView qrView = new ImageView(qrImage);
        qrView.setFitWidth(240);
        qrView.setFitHeight(240);
        qrView.setSmooth(false);

        StackPane qrBox = new StackPane(qrView);
        qrBox.setMinSize(240, 240);

        Label hintLabel = new Label("请使用微信「扫一扫」完成付款");
        StyleHelper.addStyleClass(hintLabel, "hint-text");

        Label statusLabel = new Label("等待支付...");
        StyleHelper.addStyleClass(statusLabel, "hint-text");

        // 二维码有效期倒计时（未过期之前显示，过期即停止轮询并提示重下单）
        Label countdownLabel = new Label();
        StyleHelper.addStyleClass(countdownLabel, "hint-text");

        Label orderLabel = new Label("订单号：" + orderNo);
        StyleHelper.addStyleClass(orderLabel, "hint-text");

        // solved is the shared stop flag read by the poll loop; it is set by the QR expiry, the
        // window hiding, the manual check and the loop itself. paidHandled lets exactly one of the
        // poll loop and manual check run the paid flow.
        final boolean[] solved = {false};
        final AtomicBoolean paidHandled = new AtomicBoolean(false);
        // This timeline is not put in countdownTimelines; only onHidden and handlePaymentStatus
        // stop it.
        final Timeline countdownTimeline = new Timeline();
        countdownTimeline.setCycleCount(Timeline.INDEFINITE);

        Button closeBtn = new Button("取消");
        StyleHelper.addStyleClass(closeBtn, "btn-secondary");
        // Cancel only closes the dialog; onHidden then stops polling, and the order itself is not
        // cancelled on the server.
        closeBtn.setOnAction(event -> qrStage.close());

        Button manualCheckBtn = new Button("我已支付，刷新结果");
        StyleHelper.addStyleClass(manualCheckBtn, "btn-secondary");
        // The button stays disabled during the query and is re-enabled on every outcome by the
        // final runLater.
        manualCheckBtn.setOnAction(event -> {
            manualCheckBtn.setDisable(true);
            statusLabel.setText("正在查询支付结果...");
            BackgroundTasks.runNamed("wechat-pay-query", () -> {
                try {
                    JsonNode orderDetail = membershipService.queryOrder(orderId);
                    // A "paid" result whose compareAndSet fails means the poll loop already
                    // started the paid flow, so this check just counts as settled. For any other
                    // status the compareAndSet is not reached.
                    boolean duplicate = "paid".equals(JsonUtils.getText(orderDetail, "status", ""))
                            && !paidHandled.compareAndSet(false, true);
                    // Settled covers paid, expired and cancelled; only a pending or unknown status
                    // produces the retry message.
                    boolean settled = duplicate || handlePaymentStatus(orderDetail, qrStage, statusLabel, countdownTimeline);
                    if (settled) {
                        solved[0] = true;
                    } else {
                        Platform.runLater(() -> statusLabel.setText("仍未检测到支付，请完成扫码后重试"));
                    }
                } catch (Exception e) {
                    Platform.runLater(() -> statusLabel.setText("查询失败：" + e.getMessage()));
                }
                Platform.runLater(() -> manualCheckBtn.setDisable(false));
            });
        });

        HBox btnRow = new HBox(8, manualCheckBtn, closeBtn);
        btnRow.setAlignment(Pos.CENTER);

        VBox content = new VBox(12, topLabel, qrBox, hintLabel, countdownLabel, statusLabel, orderLabel, btnRow);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(24, 28, 20, 28));

        Scene qrScene = new Scene(content);
        qrScene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        qrStage.setScene(qrScene);

        // 倒计时：到期立即停轮询并提示重新下单
        if (expiresAt > 0) {
            // Initial text is set at once, because the first tick comes one second after play().
            countdownLabel.setText("二维码有效期 剩余 " + formatCountdown(expiresAt - System.currentTimeMillis()));
            countdownTimeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1), event -> {
                long remain = expiresAt - System.currentTimeMillis();
                // On expiry the QR image is hidden, the labels and button switch to the re-order
                // wording, and polling stops; no server call is made.
                if (remain <= 0) {
                    countdownLabel.setText("二维码已过期");
                    statusLabel.setText("二维码已过期，请重新下单");
                    hintLabel.setText("订单已超时关闭，请重新下单");
                    closeBtn.setText("关闭");
                    qrBox.setVisible(false);
                    countdownTimeline.stop();
                    solved[0] = true; // 停止轮询
                } else {
                    countdownLabel.setText("二维码有效期 剩余 " + formatCountdown(remain));
                }
            }));
        }

        // Stage 关闭（含成功关闭、×点击）即停轮询与倒计时，避免泄漏
        qrStage.setOnHidden(event -> {
            solved[0] = true;
            countdownTimeline.stop();
        });

        // The loop sleeps before each query, so the first check comes about 3 s after the dialog
        // opens. solved is checked again after sleeping so no query is sent once the dialog has
        // closed.
        BackgroundTasks.runNamed("wechat-pay-poll", () -> {
            while (!solved[0]) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
                if (solved[0]) break;
                try {
                    // A failed query is ignored and retried on the next 3-second cycle.
                    JsonNode orderDetail = membershipService.queryOrder(orderId);
                    boolean duplicate = "paid".equals(JsonUtils.getText(orderDetail, "status", ""))
                            && !paidHandled.compareAndSet(false, true);
                    if (duplicate || handlePaymentStatus(orderDetail, qrStage, statusLabel, countdownTimeline)) {
                        solved[0] = true;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        });

        // The timeline starts before the dialog shows; it has key frames only when expiresAt is
        // positive.
        countdownTimeline.play();
        qrStage.show();
    }

    /** 创建统一样式 Label。 */
    private Label createLabel(String text, String style) {
        Label l = new Label(text);
        l.setStyle(style);
        l.setWrapText(true);
        return l;
    }

    /** 把订单记录转换为可直接复用 purchase 的套餐结构。 */
    private Map<String, Object> toPaymentPlan(Map<String, Object> order) {
        // Only id, name and price are filled; purchase reads price first, so the order amount
        // becomes the confirmation price.
        Map<String, Object> plan = new HashMap<>();
        plan.put("id", order.get("planId"));
        plan.put("name", order.getOrDefault("planName", "套餐"));
        plan.put("price", order.get("amount"));
        return plan;
    }

    /** 停止并清空所有订单倒计时 Timeline（重新渲染或关闭会员中心时调用）。 */
    private void stopCountdowns() {
        // The list is cleared after stopping, so it does not grow across renders.
        for (Timeline timeline : countdownTimelines) {
            timeline.stop();
        }
        countdownTimelines.clear();
    }

    /** 把服务端 ISO 本地日期时间解析为本地时区毫秒，失败返回 0（不展示倒计时）。 */
    private long parseMillis(String serverTime) {
        if (serverTime == null || serverTime.isEmpty()) return 0;
        try {
            // The string must have no offset; it is read as local time in the JVM's default zone.
            // A parse failure returns 0, which callers treat as "no deadline".
            return LocalDateTime.parse(serverTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 格式化倒计时：不足 1 小时为 MM:SS，否则 H:MM:SS。 */
    private String formatCountdown(long ms) {
        // Negative input is clamped to zero. E.g. 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and
        // the result is "1:02:05"; 125,000 ms gives "02:05"; -5000 gives "00:00".
        long totalSec = Math.max(0, ms / 1000);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    /** 取消一笔待支付订单。 */
    private void cancelOrder(Map<String, Object> order, Button cancelBtn) {
        // This uses the order's own id, unlike continue-pay, which uses planId.
        Object orderIdObj = order.get("id");
        if (!(orderIdObj instanceof Number)) {
            showWarning("订单异常", "无法获取订单 id，请刷新后重试。");
            return;
        }
        long orderId = ((Number) orderIdObj).longValue();

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "确认取消该待支付订单？取消后如需购买请重新下单。",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("取消订单");
        confirm.setHeaderText(null);
        // Any answer other than OK, including closing the dialog, leaves the order untouched.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        cancelBtn.setDisable(true);
        loadingIndicator.setVisible(true);
        BackgroundTasks.runNamed("cancel-order", () -> {
            try {
                membershipService.cancelOrder(orderId);
                // 取消成功后刷新订单列表
                BackgroundTasks.runNamed("after-cancel-reload", this::loadData);
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    showInfo("已取消", "订单已取消。");
                });
            } catch (Exception e) {
                log.warn("[MembershipCenter] 取消订单失败: {}", e.getMessage());
                // On failure the button is re-enabled so the user can try again.
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    cancelBtn.setDisable(false);
                    showWarning("取消失败", e.getMessage());
                });
            }
        });
    }

    /**
     * 处理查单结果。返回 true 表示订单已终态（停止轮询），false 表示仍待轮询下一轮。
     * paid = 支付成功，关弹窗并刷新会员信息；expired/cancelled = 超时或取消，提示重新下单。
     * 其余状态不当成功，继续轮询。
     */
    private boolean handlePaymentStatus(JsonNode orderDetail, Stage qrStage, Label statusLabel, Timeline countdownTimeline) {
        // Called from the background poll and manual-check tasks, so every UI change here is
        // posted with Platform.runLater.
        String status = JsonUtils.getText(orderDetail, "status", "");
        if ("paid".equals(status)) {
            // 成功后立即停倒计时并关闭弹窗
            Platform.runLater(countdownTimeline::stop);
            // Closing the QR stage fires its onHidden handler, which stops the poll loop and the
            // countdown.
            Platform.runLater(() -> {
                qrStage.close();
                loadingIndicator.setVisible(true);
            });
            // The profile refresh runs before loadData so the reloaded status card reflects the
            // new level. loadData posts its render before this task posts the success dialog.
            BackgroundTasks.runNamed("after-pay-refresh", () -> {
                refreshUserInfo();
                loadData();
                Platform.runLater(() -> showInfo("支付成功", "会员已开通/续费，权益已生效。"));
            });
            return true;
        }
        // Expired and cancelled stop polling and the countdown and show a message, but the QR
        // dialog stays open for the user to close.
        if ("expired".equals(status) || "cancelled".equals(status)) {
            Platform.runLater(countdownTimeline::stop);
            String msg = "expired".equals(status) ? "订单已过期，请重新下单" : "订单已取消，请重新下单";
            Platform.runLater(() -> statusLabel.setText(msg));
            return true;
        }
        // pending 或未知状态：未终态，继续轮询
        return false;
    }

    /** 警告弹窗。 */
    private void showWarning(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING, content, ButtonType.OK);
        alert.setTitle(header);
        alert.setHeaderText(null);
        // showAndWait must run on the FX thread; background callers reach it only through
        // Platform.runLater.
        alert.showAndWait();
    }

    /** 信息弹窗。 */
    private void showInfo(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, content, ButtonType.OK);
        alert.setTitle(header);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /** 会员等级枚举值转显示文本。 */
    private String levelDisplayName(String level) {
        // A null level is treated as "NONE", which, like any unlisted value, falls to the default
        // text.
        switch (level == null ? "NONE" : level) {
            case "REGISTERED": return "注册用户";
            case "GOLD": return "黄金会员";
            case "DIAMOND": return "钻石会员";
            default: return "未注册";
        }
    }

    /** 会员等级对应的 CSS 标记类名。 */
    private String levelStyleClass(String level) {
        switch (level == null ? "NONE" : level) {
            case "DIAMOND": return "text-member-diamond";
            case "GOLD": return "text-member-gold";
            case "REGISTERED": return "text-theme";
            default: return "text-secondary";
        }
    }

    /** 订单状态显示中文。 */
    private String orderStatusText(String status) {
        switch (status) {
            case "pending": return "待支付";
            case "paid": return "已支付";
            case "active": return "有效";
            case "expired": return "已过期";
            case "cancelled": return "已取消";
            case "refunded": return "已退款";
            // Unknown statuses are shown as the raw server string.
            default: return status;
        }
    }

    /** 订单状态对应的 CSS 小类名。 */
    private String orderStatusStyle(String status) {
        switch (status) {
            case "paid":
            case "active": return "status-chip-ok";
            case "cancelled":
            case "refunded":
            case "expired": return "status-chip-danger";
            // pending and any unlisted status get the neutral chip style.
            default: return "status-chip-idle";
        }
    }
}
