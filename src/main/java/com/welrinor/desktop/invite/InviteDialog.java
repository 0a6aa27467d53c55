/*
 * Shows a modal window where the user sees their invite code, link, QR code, invite counts, reward
 * tier progress and invite records, and can bind someone else's code once after signing up. The
 * caller constructs the dialog and calls show(), which opens the stage and starts loadData.
 * loadData fetches the overview and the first page of invitees off the UI thread, then stores them
 * in overview and records on the FX thread and calls renderContent. renderContent rebuilds the
 * whole content box from those two JSON trees through the build* helpers. A successful bind, or
 * the retry button after a failed load, goes through the same loadData path.
 */
package com.welrinor.desktop.invite;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.ReferralApi;
import com.welrinor.desktop.ui.QrCodeGenerator;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * 邀请好友，免费领会员弹窗。
 */
public class InviteDialog {

    /**
     * Page size for the single invitee request: loadData asks for page 0 with this size, so the
     * table holds at most this many rows while the footer can report a larger server total.
     */
    private static final int LOAD_INVITEE_PAGE_SIZE = 50;

    private final Stage stage;
    private final ReferralApi inviteService;

    /**
     * Holds the rendered sections; both renderContent and loadData clear it before refilling, so
     * it never mixes old and new data.
     */
    private VBox contentBox;
    /**
     * Points to the same StackPane that wraps contentBox, so toasts are stacked over the content
     * inside the scroll pane.
     */
    private StackPane toastLayer;
    private ProgressIndicator loadingIndicator;
    private Label errorLabel;

    /**
     * JSON from getInfo, set only on the FX thread after a successful load; renderContent and
     * every build* helper read it, so they must not run before the first load succeeds.
     */
    private JsonNode overview;
    /**
     * Page of invitees from listInvitees; buildRecordsSection treats null as no records and a
     * total of zero.
     */
    private JsonNode records;

    /**
     * Builds the window, owned by parent and application-modal so the owner is blocked while it is
     * open. No data is fetched here; that waits for show().
     */
    public InviteDialog(Stage parent, DesktopApiGateway apiGateway) {
        this.inviteService = new ReferralApi(apiGateway);
        this.stage = new Stage();
        stage.initOwner(parent);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("邀请好友，免费领会员");
        stage.setResizable(true);
        stage.setMinWidth(720);
        stage.setMinHeight(640);
        initUi();
    }

    /**
     * The window is shown first so the loading indicator is visible while the background fetch
     * runs.
     */
    public void show() {
        stage.show();
        loadData();
    }

    /**
     * Lays out a fixed header and a scrolling centre whose StackPane layers contentBox, the
     * loading indicator and the error label, all with the top of the area as their anchor.
     */
    private void initUi() {
        BorderPane rootPane = new BorderPane();
        StyleHelper.addStyleClass(rootPane, "settings-root");

        Label titleLabel = new Label("邀请好友，免费领会员");
        StyleHelper.addStyleClass(titleLabel, "settings-section-title");
        VBox header = new VBox(0, titleLabel);
        header.setPadding(new Insets(14, 16, 6, 16));
        rootPane.setTop(header);

        contentBox = new VBox(12);
        contentBox.setPadding(new Insets(4, 16, 18, 16));

        loadingIndicator = new ProgressIndicator();
        loadingIndicator.setMaxSize(36, 36);

        errorLabel = new Label();
        errorLabel.setWrapText(true);
        StyleHelper.addStyleClass(errorLabel, "text-danger");

        // The loading indicator and error label are added after contentBox, so they draw on top of
        // it.
        StackPane contentStack = new StackPane(contentBox);
        toastLayer = contentStack;
        StackPane.setAlignment(loadingIndicator, Pos.TOP_CENTER);
        StackPane.setAlignment(errorLabel, Pos.TOP_CENTER);
        contentStack.getChildren().addAll(loadingIndicator, errorLabel);

        ScrollPane scrollPane = new ScrollPane(contentStack);
        // Fitting to width with the horizontal bar off makes wrapping labels wrap instead of
        // widening the page.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rootPane.setCenter(scrollPane);

        Scene scene = new Scene(rootPane, 760, 720);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
    }

    /** 根据接口返回数据渲染全部内容区域。 */
    private void renderContent() {
        // Clearing first lets this run again after a bind or retry without stacking duplicate
        // sections.
        contentBox.getChildren().clear();
        errorLabel.setVisible(false);

        // Missing or non-boolean fields fall back to false, so an overview without activityEnabled
        // shows the paused banner.
        boolean activityEnabled = overview.path("activityEnabled").asBoolean(false);
        if (!activityEnabled) {
            Label stopBanner = buildAlertLabel(
                    "⏸ 邀请活动暂未开启，开启后可正常邀请好友领奖励。",
                    "inline-alert-warning");
            contentBox.getChildren().add(stopBanner);
        }

        contentBox.getChildren().add(buildInviteCodeCard());
        contentBox.getChildren().add(buildStatsRow());
        contentBox.getChildren().add(buildRewardSection());

        boolean canBindLater = overview.path("canBindLater").asBoolean(false);
        boolean referredByBound = overview.path("referredByBound").asBoolean(false);
        // The bind section appears only when late binding is allowed and no referrer is bound yet;
        // after a successful bind the reload rebuilds the page, and it stays hidden once
        // referredByBound comes back true.
        if (canBindLater && !referredByBound) {
            contentBox.getChildren().add(buildBindSection());
        }

        contentBox.getChildren().add(buildRecordsSection());

        Label rule = new Label(
                "活动规则：邀请好友通过您的专属链接/邀请码注册（并满足活动设定的有效条件），达到对应人数后会员奖励自动到账。"
                        + "被判定为作弊、注销或风控拦截的邀请不计入有效人数。活动最终解释权归青禾软件所有。");
        rule.setWrapText(true);
        rule.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(rule, "text-secondary");
        contentBox.getChildren().add(rule);
    }

    /** 顶部：邀请码卡片。 */
    private VBox buildInviteCodeCard() {
        // Missing fields become empty strings, which drive the placeholder texts and hide the QR
        // image and share block below.
        String code = overview.path("inviteCode").asText("");
        String inviteUrl = overview.path("inviteUrl").asText("");
        String shareText = overview.path("shareText").asText("");

        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.setStyle("-fx-background-color: linear-gradient(to bottom right, #FFF8E1, #FFECB3);"
                + "-fx-background-radius: 12; -fx-border-color: #E6B800; -fx-border-radius: 12;");

        Label codeCaption = new Label("我的邀请码");
        codeCaption.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(codeCaption, "text-secondary");

        // The dash is only for display; the copy button still copies the raw code string.
        Label codeLabel = new Label(code.isEmpty() ? "—" : code);
        codeLabel.setStyle("-fx-font-size: 30; -fx-font-weight: bold; -fx-text-fill: #B8860B;");

        Button copyCodeBtn = buildPrimaryButton("复制邀请码");
        copyCodeBtn.setOnAction(e -> copyToClipboard(code, "邀请码已复制"));

        Button copyLinkBtn = buildSecondaryButton("复制邀请链接");
        copyLinkBtn.setOnAction(e -> copyToClipboard(inviteUrl, "邀请链接已复制，快发给好友吧"));

        Label urlLabel = new Label(inviteUrl.isEmpty() ? "活动开启后生成邀请链接" : inviteUrl);
        urlLabel.setWrapText(true);
        urlLabel.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(urlLabel, "text-secondary");

        VBox infoBox = new VBox(6, codeCaption, codeLabel,
                new HBox(8, copyCodeBtn, copyLinkBtn), urlLabel);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        // 扫码注册用的二维码，内容与「复制邀请链接」相同的 inviteUrl。
        ImageView qrImage = new ImageView();
        // A QR image is generated only for a non-empty link, at 160 px, then scaled to 150 by the
        // fit size; with no link the view stays empty.
        if (!inviteUrl.isEmpty()) {
            qrImage.setImage(QrCodeGenerator.generate(inviteUrl, 160));
        }
        qrImage.setFitWidth(150);
        qrImage.setFitHeight(150);
        VBox qrBox = new VBox(4, qrImage, new Label("扫码注册"));
        qrBox.setAlignment(Pos.CENTER);
        // Index 1 is the caption label added just above, after the image at index 0.
        qrBox.getChildren().get(1).setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(qrBox.getChildren().get(1), "text-secondary");

        HBox inner = new HBox(14, infoBox, qrBox);
        inner.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(inner);

        if (!shareText.isEmpty()) {
            TextArea shareTextArea = new TextArea(shareText);
            shareTextArea.setEditable(false);
            shareTextArea.setWrapText(true);
            shareTextArea.setPrefRowCount(3);
            StyleHelper.addStyleClass(shareTextArea, "field-input");

            Button copyShareBtn = buildPrimaryButton("复制分享文案");
            // Copying happens first on the FX thread; the share event is then sent in the
            // background and any failure is swallowed, so a failed call never affects the copy or
            // the toast.
            copyShareBtn.setOnAction(e -> {
                copyToClipboard(shareText, "分享文案已复制");
                BackgroundTasks.runBackground(() -> {
                    try {
                        inviteService.recordEvent("share");
                    } catch (Exception ignored) {
                    }
                });
            });

            HBox copyShareRow = new HBox(copyShareBtn);
            copyShareRow.setAlignment(Pos.CENTER_RIGHT);

            card.getChildren().addAll(shareTextArea, copyShareRow);
        }

        return card;
    }

    /** 统计卡片行：累计邀请 / 已有效 / 待到账。 */
    private HBox buildStatsRow() {
        // Each number falls back to 0 when its field is missing; validCount is read again in
        // buildRewardSection for the tier bars.
        HBox statsRow = new HBox(10);
        statsRow.setAlignment(Pos.CENTER_LEFT);
        statsRow.getChildren().addAll(
                buildStatCard(overview.path("totalCount").asInt(0), "累计邀请", "text-theme"),
                buildStatCard(overview.path("validCount").asInt(0), "已有效", "text-success"),
                buildStatCard(overview.path("pendingCount").asInt(0), "待到账", "text-warning"));
        return statsRow;
    }

    /**
     * Cards grow evenly in the row but never shrink under 140 px; styleClass gives only the number
     * its colour.
     */
    private VBox buildStatCard(int number, String label, String styleClass) {
        VBox card = new VBox(2);
        card.setPadding(new Insets(10, 18, 10, 18));
        card.setStyle("-fx-background-color: -color-bg-subtle; -fx-background-radius: 10;");
        card.setMinWidth(140);

        Label numberLabel = new Label(String.valueOf(number));
        numberLabel.setStyle("-fx-font-size: 22; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(numberLabel, styleClass);

        Label caption = new Label(label);
        caption.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(caption, "text-secondary");

        card.getChildren().addAll(numberLabel, caption);
        HBox.setHgrow(card, Priority.ALWAYS);
        return card;
    }

    /** 阶梯奖励进度区。 */
    private VBox buildRewardSection() {
        VBox section = new VBox(8);
        Label sectionTitle = buildSectionTitle("奖励进度");
        section.getChildren().add(sectionTitle);

        int validCount = overview.path("validCount").asInt(0);
        JsonNode rules = overview.path("rules");
        // A missing, non-array or empty rules node shows a single no-tiers label instead of bars;
        // each array entry becomes one tier card in server order.
        if (rules.isArray() && !rules.isEmpty()) {
            for (JsonNode rule : rules) {
                section.getChildren().add(buildRewardTier(rule, validCount));
            }
        } else {
            section.getChildren().add(new Label("暂无奖励档位"));
        }
        return section;
    }

    /** 单档奖励进度条。 */
    private VBox buildRewardTier(JsonNode rule, int validCount) {
        int threshold = rule.path("threshold").asInt(0);
        boolean granted = rule.path("granted").asBoolean(false);
        boolean reached = rule.path("reached").asBoolean(false);
        // Only the exact level "GOLD" gets the gold colour and gold member wording; any other or
        // missing level falls into the other branch.
        boolean isGold = "GOLD".equals(rule.path("level").asText(""));
        String color = isGold ? "#D4A017" : "#5E60CE";

        VBox card = new VBox(6);
        card.setPadding(new Insets(12, 14, 12, 14));
        card.setStyle("-fx-background-color: white; -fx-background-radius: 10;"
                + "-fx-border-color: #D0D7DE; -fx-border-radius: 10;");

        Label tierLabel = new Label(rule.path("name").asText("-") + "　·　邀请 " + threshold + " 人");
        tierLabel.setStyle("-fx-font-size: 14; -fx-font-weight: bold; -fx-text-fill: " + color + ";");

        String rewardDesc = (isGold ? "黄金会员 " : "钻石会员 ")
                + rule.path("duration").asInt(0) + " " + durationUnitLabel(rule.path("durationUnit").asText("month"));
        Label rewardLabel = new Label(rewardDesc);
        rewardLabel.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(rewardLabel, "text-secondary");

        // Ratio capped at 1; a zero or negative threshold gives 0 instead of dividing by zero. For
        // example 3 valid against a threshold of 5 gives 0.6, and 7 against 5 gives 1.0.
        double progress = threshold <= 0 ? 0 : Math.min(1.0, (double) validCount / threshold);
        ProgressBar bar = new ProgressBar(progress);
        bar.setPrefWidth(Double.MAX_VALUE);
        bar.setPrefHeight(10);
        bar.setStyle("-fx-accent: " + color + ";");

        String statusLabelText;
        String statusStyle;
        // Server flags win over local arithmetic: granted first, then reached, and only otherwise
        // the remaining count. With 3 valid and threshold 5 the text is 还差 2 人（3/5）; max(0, …)
        // keeps it from going negative.
        if (granted) {
            statusLabelText = "✓ 已到账";
            statusStyle = "text-success";
        } else if (reached) {
            statusLabelText = "已达成，待到账";
            statusStyle = "text-warning";
        } else {
            statusLabelText = "还差 " + Math.max(0, threshold - validCount)
                    + " 人（" + validCount + "/" + threshold + "）";
            statusStyle = "text-secondary";
        }
        Label statusLabel = new Label(statusLabelText);
        statusLabel.setStyle("-fx-font-size: 12; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(statusLabel, statusStyle);

        HBox titleRow = new HBox(10);
        // The growing spacer pushes the status label to the right edge of the title row.
        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        titleRow.getChildren().addAll(tierLabel, titleSpacer, statusLabel);

        card.getChildren().addAll(titleRow, rewardLabel, bar);
        return card;
    }

    /** 补绑区（仅 canBindLater=true 且未绑定过时显示）。 */
    private VBox buildBindSection() {
        VBox section = new VBox(8);
        section.setPadding(new Insets(14));
        section.setStyle("-fx-background-color: #F0F7FF; -fx-background-radius: 10;"
                + "-fx-border-color: #B6D7FE; -fx-border-radius: 10;");

        Label title = new Label("补绑好友邀请码");
        title.setStyle("-fx-font-size: 14; -fx-font-weight: bold;");

        String deadline = overview.path("bindDeadline").asText("");
        Label hint = new Label("注册时没填邀请码？可在此补绑（仅一次机会）"
                + (deadline.isEmpty() ? "" : "，截止 " + deadline.replace('T', ' ')));
        hint.setWrapText(true);
        hint.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(hint, "text-secondary");

        TextField codeInput = new TextField();
        codeInput.setPromptText("请输入 8 位邀请码");
        StyleHelper.addStyleClass(codeInput, "field-input");
        codeInput.setPrefHeight(38);
        HBox.setHgrow(codeInput, Priority.ALWAYS);

        Label bindErrorLabel = new Label();
        bindErrorLabel.setWrapText(true);
        bindErrorLabel.setStyle("-fx-font-size: 12;");

        Button bindBtn = buildPrimaryButton("立即绑定");
        bindBtn.setOnAction(e -> {
            // Input is trimmed and upper-cased before checking, so lower-case entry is accepted.
            String code = codeInput.getText().trim().toUpperCase();
            // 8 位，字符集去掉易混的 0、1、I、O
            if (!code.matches("^[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}$")) {
                bindErrorLabel.setText("邀请码应为 8 位字符（数字 2-9 与大写字母）");
                bindErrorLabel.setStyle("-fx-font-size: 12;");
                // All colour classes are removed before adding text-danger so repeated failures
                // never stack classes.
                bindErrorLabel.getStyleClass().removeAll("text-secondary", "text-primary",
                        "text-light", "text-theme", "text-danger", "text-warning", "text-success");
                StyleHelper.addStyleClass(bindErrorLabel, "text-danger");
                return;
            }
            // Disabling stops double submission while the request runs; on success the button is
            // not re-enabled because loadData clears and rebuilds the whole section.
            bindBtn.setDisable(true);
            BackgroundTasks.runBackground(() -> {
                try {
                    inviteService.bind(code);
                    Platform.runLater(() -> {
                        loadData();
                    });
                } catch (Exception ex) {
                    // UI changes go through runLater because this catch runs on the background
                    // thread; the message comes straight from the exception.
                    Platform.runLater(() -> {
                        bindBtn.setDisable(false);
                        bindErrorLabel.setText("绑定失败：" + ex.getMessage());
                        bindErrorLabel.setStyle("-fx-font-size: 12;");
                        bindErrorLabel.getStyleClass().removeAll("text-secondary", "text-primary",
                                "text-light", "text-theme", "text-danger", "text-warning", "text-success");
                        StyleHelper.addStyleClass(bindErrorLabel, "text-danger");
                    });
                }
            });
        });

        HBox codeRow = new HBox(8, codeInput, bindBtn);
        codeRow.setAlignment(Pos.CENTER_LEFT);

        section.getChildren().addAll(title, hint, codeRow, bindErrorLabel);
        return section;
    }

    /** 邀请记录表。 */
    private VBox buildRecordsSection() {
        VBox section = new VBox(8);
        section.getChildren().add(buildSectionTitle("邀请记录"));

        TableView<InviteRecord> table = new TableView<>();
        // With the constrained policy the columns share the table width; the bound fractions below
        // add up to 1.0.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(260);

        TableColumn<InviteRecord, String> nameColumn = new TableColumn<>("好友");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.26));

        TableColumn<InviteRecord, String> statusColumn = new TableColumn<>("状态");
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("statusText"));
        // Cells are reused as rows scroll, so updateItem clears text and style for empty cells and
        // strips old colour classes before adding the row's own.
        statusColumn.setCellFactory((Callback<TableColumn<InviteRecord, String>, TableCell<InviteRecord, String>>) col ->
                new TableCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setStyle("");
                        } else {
                            setText(item);
                            // Colour comes from the row's InviteRecord rather than the cell text;
                            // without a row item it falls back to text-secondary.
                            InviteRecord record = getTableRow().getItem();
                            String styleClass = record == null ? "text-secondary" : record.styleClass;
                            getStyleClass().removeAll("text-secondary", "text-primary", "text-light",
                                    "text-theme", "text-danger", "text-warning", "text-success");
                            StyleHelper.addStyleClass(this, styleClass);
                            setStyle("-fx-font-weight: bold;");
                        }
                    }
                });
        statusColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.16));

        TableColumn<InviteRecord, String> sceneColumn = new TableColumn<>("方式");
        sceneColumn.setCellValueFactory(new PropertyValueFactory<>("scene"));
        sceneColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.14));

        TableColumn<InviteRecord, String> reasonColumn = new TableColumn<>("备注");
        reasonColumn.setCellValueFactory(new PropertyValueFactory<>("reason"));
        reasonColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.22));

        TableColumn<InviteRecord, String> dateColumn = new TableColumn<>("时间");
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("date"));
        dateColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.22));

        table.getColumns().addAll(List.of(nameColumn, statusColumn, sceneColumn, reasonColumn, dateColumn));

        // 把 records 内 content 数组转换成 InviteRecord 列表
        List<InviteRecord> data = new ArrayList<>();
        // records null or lacking a content array both leave the list empty, which shows the
        // placeholder.
        JsonNode content = records == null ? null : records.path("content");
        if (content != null && content.isArray()) {
            for (JsonNode record : content) {
                // Each field falls back to a default: the name to asterisks, an empty status to
                // the expired text and danger style, any bindScene other than "later" to
                // registration.
                data.add(new InviteRecord(
                        record.path("maskedName").asText("**"),
                        statusLabel(record.path("status").asText("")),
                        statusStyleClass(record.path("status").asText("")),
                        "later".equals(record.path("bindScene").asText("")) ? "补绑" : "注册",
                        invalidReasonLabel(record.path("invalidReason").asText("")),
                        formatDate(record.path("createdAt").asText(""))));
            }
        }
        table.getItems().addAll(data);

        if (data.isEmpty()) {
            table.setPlaceholder(new Label("还没有邀请记录，快去分享邀请码吧～"));
        }

        // totalElements is the server's full count, while data.size() counts only the rows loaded
        // here, so the two can differ once there are more records than the page size.
        int totalElements = records == null ? 0 : records.path("totalElements").asInt(0);
        Label totalLabel = new Label("共 " + totalElements + " 条记录（展示最近 "
                + data.size() + " 条）");
        totalLabel.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(totalLabel, "text-secondary");

        section.getChildren().addAll(table, totalLabel);
        return section;
    }

    /** 加载数据：在后台依次拉取概览与邀请记录。 */
    private void loadData() {
        // Clearing content and showing the spinner first ensures stale sections and a stale error
        // aren't shown during a reload.
        contentBox.getChildren().clear();
        loadingIndicator.setVisible(true);
        errorLabel.setVisible(false);

        BackgroundTasks.runBackground(() -> {
            try {
                // The two calls run one after the other on the same background task; if either
                // throws, neither result is kept and overview and records keep their previous
                // values.
                JsonNode overviewResult = inviteService.getInfo();
                JsonNode recordsResult = inviteService.listInvitees(0, LOAD_INVITEE_PAGE_SIZE);
                // Fields are assigned inside runLater so renderContent and every builder read them
                // only on the FX thread.
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    overview = overviewResult;
                    records = recordsResult;
                    renderContent();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    errorLabel.setText("加载失败：" + ex.getMessage());
                    errorLabel.setVisible(true);
                    contentBox.getChildren().clear();
                    Button retryBtn = new Button("重试");
                    StyleHelper.addStyleClass(retryBtn, "btn-primary");
                    // Retry calls loadData again, which clears this error view and starts a new
                    // fetch.
                    retryBtn.setOnAction(e -> loadData());
                    contentBox.getChildren().addAll(errorLabel, retryBtn);
                });
            }
        });
    }

    // --- UI 辅助 ---

    private Label buildSectionTitle(String text) {
        Label title = new Label(text);
        title.setStyle("-fx-font-size: 15; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(title, "text-primary");
        return title;
    }

    private Label buildAlertLabel(String text, String styleClass) {
        Label alert = new Label(text);
        alert.setWrapText(true);
        alert.setPadding(new Insets(10, 12, 10, 12));
        alert.setStyle("-fx-font-size: 13;");
        StyleHelper.addStyleClass(alert, "inline-alert", styleClass);
        return alert;
    }

    private Button buildSecondaryButton(String text) {
        Button button = new Button(text);
        StyleHelper.addStyleClass(button, "btn-secondary");
        button.setStyle("-fx-font-size: 12;");
        return button;
    }

    private Button buildPrimaryButton(String text) {
        Button button = new Button(text);
        StyleHelper.addStyleClass(button, "btn-primary");
        button.setStyle("-fx-font-size: 12;");
        return button;
    }

    /**
     * Puts plain text on the system clipboard, replacing its contents, then shows the toast.
     */
    private void copyToClipboard(String text, String toastMessage) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        showToast(toastMessage);
    }

    /**
     * Each call adds its own toast pane, so quick repeated copies can show several overlapping
     * toasts; mouse transparency keeps them from blocking clicks on the content underneath.
     */
    private void showToast(String message) {
        Label toast = new Label(message);
        toast.setPadding(new Insets(8, 16, 8, 16));
        toast.setStyle("-fx-background-color: rgba(0,0,0,0.75); -fx-text-fill: white;"
                + "-fx-background-radius: 16; -fx-font-size: 12;");
        StackPane toastPane = new StackPane(toast);
        StackPane.setAlignment(toastPane, Pos.BOTTOM_CENTER);
        toastLayer.getChildren().add(toastPane);
        toastPane.setMouseTransparent(true);

        // A background thread waits 1.6 s and then removes the pane on the FX thread; if that
        // thread is interrupted it returns early and the toast is not removed.
        BackgroundTasks.runBackground(() -> {
            try {
                Thread.sleep(1600);
            } catch (InterruptedException ignored) {
                return;
            }
            Platform.runLater(() -> toastLayer.getChildren().remove(toastPane));
        });
    }

    // --- 格式化辅助 ---

    private static String durationUnitLabel(String unit) {
        // Maps "year" and "day"; anything else, including "month" and unknown values, reads as
        // months.
        return switch (unit) {
            case "year" -> "年";
            case "day" -> "天";
            default -> "个月";
        };
    }

    /**
     * Only "valid" and "pending" have their own text; every other status, including empty, is
     * shown as expired.
     */
    private static String statusLabel(String status) {
        return switch (status) {
            case "valid" -> "已有效";
            case "pending" -> "待生效";
            default -> "已失效";
        };
    }

    /**
     * Mirrors statusLabel case for case so the text and its colour always agree.
     */
    private static String statusStyleClass(String status) {
        return switch (status) {
            case "valid" -> "text-success";
            case "pending" -> "text-warning";
            default -> "text-danger";
        };
    }

    /**
     * Empty or null gives a dash; known codes are translated and unknown codes are shown as
     * received.
     */
    private static String invalidReasonLabel(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "—";
        }
        return switch (reason) {
            case "self" -> "自邀";
            case "deactivated" -> "账号注销";
            case "risk_limit" -> "风控限流";
            case "code_invalid" -> "邀请码无效";
            case "admin_cheat" -> "判定作弊";
            default -> reason;
        };
    }

    /**
     * Strings of 16 or more characters keep their first 16, the date and the hours and minutes,
     * with 'T' turned into a space, so seconds and any zone part are dropped; shorter strings are
     * returned unchanged.
     */
    private static String formatDate(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) {
            return "";
        }
        // 把 yyyy-MM-ddTHH:mm:ss 简化为 yyyy-MM-dd HH:mm
        if (isoDate.length() >= 16) {
            return isoDate.substring(0, 16).replace('T', ' ');
        }
        return isoDate;
    }

    /** 邀请记录表的行数据。 */
    public static class InviteRecord {
        private final String name;
        private final String statusText;
        /**
         * Package-visible so the status cell can read it without a getter call; it always holds
         * one of the three classes from statusStyleClass.
         */
        final String styleClass;
        private final String scene;
        private final String reason;
        private final String date;

        InviteRecord(String name, String statusText, String styleClass,
                     String scene, String reason, String date) {
            this.name = name;
            this.statusText = statusText;
            this.styleClass = styleClass;
            this.scene = scene;
            this.reason = reason;
            this.date = date;
        }

        public String getName() { return name; }
        public String getStatusText() { return statusText; }
        public String getStyleClass() { return styleClass; }
        public String getScene() { return scene; }
        public String getReason() { return reason; }
        public String getDate() { return date; }
    }
}
