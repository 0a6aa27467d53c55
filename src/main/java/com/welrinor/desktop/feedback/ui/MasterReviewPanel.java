/*
 * Shows the master's review for one customer's feedback record and, unless the panel is read-only,
 * lets the user request a review. The constructor shows a loading label and starts loadReview,
 * which fetches the request status and any active review on a background thread. It then hands
 * both results to the JavaFX thread, which sets status, review and hasReview and calls
 * refreshView. refreshView rebuilds every child from those three fields, so it can be called again
 * whenever they change. Submitting a request goes through confirmSubmit, which may ask for
 * confirmation based on computeCompleteness, then submitRequest, which posts the request and
 * switches status to pending on success.
 */
package com.welrinor.desktop.feedback.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 「师傅点评」区块。
 *
 * <ul>
 *   <li>有点评：以只读 {@link ChartCommentPanel}（含建议区）展示师傅点评</li>
 *   <li>非只读时：按申请状态显示「免费点评·会员优先」填写/等待/已完成面板</li>
 * </ul>
 */
public class MasterReviewPanel extends VBox {

    /**
     * Gateway for both GET calls in loadReview and the POST in submitRequest.
     */
    private final DesktopApiGateway api;
    /**
     * The record under review; may be null, in which case the customer id resolves to empty and no
     * network calls are made.
     */
    private final FeedbackData feedback;
    private final boolean readOnly;
    /**
     * Builds and parses the request body and response in submitRequest; loading uses JsonUtils
     * instead.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /** 申请状态：none / pending / completed */
    private String status;
    /**
     * Review rebuilt from the server's active review; null when none was found or the fetch
     * failed.
     */
    private FeedbackData review;
    /**
     * Kept in step with review in the same runLater block, and read by refreshView to choose
     * between the comment panel and the placeholder.
     */
    private boolean hasReview;

    /**
     * Reassigned every time the request form is built, so submitRequest reads the text area
     * currently on screen.
     */
    private TextArea messageArea;
    private Button submitButton;

    /**
     * Shows the loading label at once; loadReview later replaces it, either synchronously when
     * there is no customer id or after the background fetch.
     */
    public MasterReviewPanel(DesktopApiGateway api, FeedbackData feedback, boolean readOnly) {
        super(12);
        this.api = api;
        this.feedback = feedback;
        this.readOnly = readOnly;
        setPadding(new Insets(12, 0, 12, 0));
        Label loading = new Label("加载中…");
        loading.getStyleClass().add("fb-empty");
        getChildren().add(loading);
        loadReview();
    }

    /**
     * Returns an empty string rather than null, so callers can test isEmpty and build URLs and
     * request bodies without a null check.
     */
    private String resolveCustomerId() {
        return feedback != null && feedback.getCustomerId() != null ? feedback.getCustomerId() : "";
    }

    /** 在后台依次加载申请状态与点评 */
    private void loadReview() {
        String cid = resolveCustomerId();
        // With no customer id there is nothing to query, so the form is shown directly on the
        // calling thread without a background task.
        if (cid.isEmpty()) {
            status = "none";
            refreshView();
            return;
        }
        BackgroundTasks.runNamed("welrinor-master-review-request-load", () -> {
            // Defaults used when a call fails or returns no data: status "none" shows the request
            // form and a null review shows the placeholder.
            String fetchedStatus = "none";
            FeedbackData fetchedReview = null;
            // 申请状态
            try {
                String json = api.getJson("/api/v1/comment-requests/mine?customerId=" + cid);
                JsonNode node = JsonUtils.parseTree(json);
                JsonNode data = node == null ? null : node.path("data");
                if (data != null && !data.isMissingNode()) {
                    // A data object with no status field falls back to "none".
                    fetchedStatus = data.path("status").asText("none");
                }
            } catch (Exception ignored) {
            }
            // 师傅点评
            try {
                String json = api.getJson("/api/v1/master-reviews/" + cid);
                JsonNode node = JsonUtils.parseTree(json);
                JsonNode data = node == null ? null : node.path("data");
                // Only a review whose status is "active" is shown; any other status leaves
                // fetchedReview null.
                if (data != null && !data.isMissingNode() && "active".equals(data.path("status").asText())) {
                    // The new record copies the customer id and the eight-char key of the current
                    // feedback, then takes its analysis and advice fields from the response, with
                    // missing fields becoming empty strings.
                    FeedbackData fd = FeedbackData.create(cid, feedback != null ? feedback.getEightCharKey() : "");
                    fetchedReview = fd;
                    fd.setWangShui(data.path("wangShui").asText(""));
                    fd.setGeJu1(data.path("geJu").asText(""));
                    fd.setXiYongShenWuXing(data.path("xiYongShenWuXing").asText(""));
                    fd.setXiYongShenGan(data.path("xiYongShenGan").asText(""));
                    fd.setXiYongShenZhi(data.path("xiYongShenZhi").asText(""));
                    fd.setJiShenWuXing(data.path("jiShenWuXing").asText(""));
                    fd.setJiShenGan(data.path("jiShenGan").asText(""));
                    fd.setJiShenZhi(data.path("jiShenZhi").asText(""));
                    fd.setSummary(data.path("summary").asText(""));
                    fd.setAdviceDirection(data.path("adviceDirection").asText(""));
                    fd.setAdviceColor(data.path("adviceColor").asText(""));
                    fd.setAdviceIndustry(data.path("adviceIndustry").asText(""));
                    fd.setAdviceOccupation(data.path("adviceOccupation").asText(""));
                    fd.setAdviceAvoid(data.path("adviceAvoid").asText(""));
                    fd.setAdviceAnnual(data.path("adviceAnnual").asText(""));
                    fd.setAdviceDaily(data.path("adviceDaily").asText(""));
                }
            } catch (Exception ignored) {
            }
            // Final copies let the runLater lambda capture the results, and the panel's fields are
            // written only on the FX thread.
            final String fs = fetchedStatus;
            final FeedbackData frv = fetchedReview;
            Platform.runLater(() -> {
                status = fs;
                review = frv;
                hasReview = frv != null;
                refreshView();
            });
        });
    }

    private void refreshView() {
        // Clearing first lets this method run repeatedly, after the load and again after a
        // successful submit, without duplicating children.
        getChildren().clear();
        if (hasReview) {
            ChartCommentPanel panel = new ChartCommentPanel();
            panel.setTitle("师傅点评");
            panel.setShowAdvice(true);
            panel.setFeedbackData(review);
            panel.setReadOnly(true);
            getChildren().add(panel);
        } else {
            // 无点评占位
            VBox placeholder = new VBox();
            Label title = new Label("暂无师傅点评");
            title.getStyleClass().add("fb-empty");
            placeholder.getChildren().add(title);
            getChildren().add(placeholder);
        }
        // The read-only mode shows the review or the placeholder and never offers a request.
        if (!readOnly) {
            getChildren().add(buildRequestPanel());
        }
    }

    /** 申请点评面板（等待 / 已完成 / 申请表单三态） */
    private ScrollPane buildRequestPanel() {
        // Only "pending" and "completed" have their own panels; "none" and any other status string
        // fall through to the request form.
        if ("pending".equals(status)) {
            VBox box = new VBox(6);
            box.getStyleClass().add("info-box");
            HBox head = new HBox(8, new Label("⏳"), new Label("已申请点评 · 等待师傅处理"));
            head.setAlignment(Pos.CENTER_LEFT);
            Label hint = new Label("师傅完成点评后，内容将显示在上方。");
            hint.getStyleClass().add("fb-empty");
            hint.setPadding(Insets.EMPTY);
            box.getChildren().addAll(head, hint);
            return wrapInScroll(box);
        }
        if ("completed".equals(status)) {
            Label done = new Label("✓ 师傅已完成点评");
            done.getStyleClass().add("success-banner");
            done.setMaxWidth(Double.MAX_VALUE);
            return wrapInScroll(done);
        }
        // none → 申请表单
        VBox box = new VBox(8);
        box.getStyleClass().add("info-box");
        Label badge = new Label("免费点评 · 会员优先");
        badge.getStyleClass().add("fb-group-title");
        Label desc = new Label("所有用户均可免费申请，会员排队优先、更快得到点评。\n"
                + "填写完整的反馈记录（职业、经历、关键事件）有助于师傅更快更准地点评。");
        desc.getStyleClass().add("fb-empty");
        desc.setPadding(Insets.EMPTY);
        desc.setWrapText(true);
        Label rangeLabel = new Label("点评范围");
        rangeLabel.getStyleClass().add("fb-group-title");
        Label range = new Label(
                "师傅将结合您的生辰与反馈记录，分析旺衰、格局、喜忌五行，并给出调理建议（有利方位、穿戴颜色、职业与行业参考等）。"
                + "点评属于传统文化学习交流，内容仅供参考，不预测具体事件、不承诺改运，不是算命。");
        range.getStyleClass().add("fb-empty");
        range.setPadding(Insets.EMPTY);
        range.setWrapText(true);

        // The focus message is optional; submitRequest trims it and sends it as-is, even when
        // empty.
        messageArea = new TextArea();
        messageArea.setPromptText("想重点了解的方向（如事业/婚姻/健康），选填");
        messageArea.setPrefRowCount(2);
        messageArea.getStyleClass().add("fb-control");

        CheckBox consent = new CheckBox(
                "我同意将本案例的生辰与反馈记录提供给师傅查看（仅用于本次点评），并知晓点评内容仅供参考、并非算命，不作为重大决策依据");
        consent.setWrapText(true);

        submitButton = new Button("申请师傅点评");
        submitButton.getStyleClass().add("btn-primary");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(submitButton, Priority.ALWAYS);
        // The button starts disabled and is enabled only while the consent box is ticked, through
        // the listener below.
        submitButton.setDisable(true);
        consent.selectedProperty().addListener((o, ov, nv) -> submitButton.setDisable(!nv));
        submitButton.setOnAction(e -> confirmSubmit());
        // Logged in means a current user whose token is non-null and non-empty.
        boolean loggedIn = AppState.getInstance().getCurrentUser() != null
                && AppState.getInstance().getCurrentUser().getToken() != null
                && !AppState.getInstance().getCurrentUser().getToken().isEmpty();
        if (!loggedIn) {
            submitButton.setText("登录后可申请师傅点评");
            // For a guest the button is enabled without consent, and its action is replaced so it
            // shows a login prompt instead of submitting.
            submitButton.setDisable(false);
            submitButton.setOnAction(e -> showInfo("请先在「设置」中登录后再申请师傅点评。"));
        }

        box.getChildren().addAll(badge, desc, rangeLabel, range, messageArea, consent, submitButton);
        return wrapInScroll(box);
    }

    private ScrollPane wrapInScroll(Node content) {
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("scroll-flat");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane is capped at its preferred
        // height and does not stretch inside the parent VBox.
        scroll.setMaxHeight(Double.NEGATIVE_INFINITY);
        return scroll;
    }

    private void confirmSubmit() {
        // The check is an integer percentage of 13 fields: 3 filled gives 300/13 = 23, which asks
        // for confirmation, while 4 filled gives 400/13 = 30, which submits directly.
        if (computeCompleteness() < 30) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("反馈记录较简单");
            alert.setHeaderText(null);
            alert.setContentText("您的反馈记录较少，师傅可能难以准确点评。\n建议先填写职业、经历、关键事件等，有助于更快更准地点评。仍要提交吗？");
            ButtonType think = new ButtonType("再想想", ButtonType.CANCEL.getButtonData());
            ButtonType sure = new ButtonType("仍要提交", ButtonType.OK.getButtonData());
            alert.getButtonTypes().setAll(think, sure);
            Optional<ButtonType> r = alert.showAndWait();
            // Closing the dialog gives an empty result, and choosing "再想想" gives the other button;
            // both abort, so only "仍要提交" continues.
            if (r.isEmpty() || r.get() != sure) {
                return;
            }
        }
        submitRequest();
    }

    private void submitRequest() {
        // The button is disabled while the request is in flight to block repeated submits; the
        // failure paths re-enable it and restore its label.
        if (submitButton != null) {
            submitButton.setDisable(true);
            submitButton.setText("提交中…");
        }
        BackgroundTasks.runNamed("welrinor-comment-request-submit", () -> {
            try {
                ObjectNode body = mapper.createObjectNode();
                body.put("customerId", resolveCustomerId());
                body.put("message", messageArea != null ? messageArea.getText().trim() : "");
                // The feedback snapshot is sent as a JSON string inside the body, not as a nested
                // object; a null feedback sends "{}".
                body.put("feedbackSnapshot", feedback != null ? feedback.toJson().toString() : "{}");
                String resp = api.postJson("/api/v1/comment-requests", mapper.writeValueAsString(body));
                JsonNode node = mapper.readTree(resp);
                // A response without a success field counts as failure, and a missing message
                // falls back to the generic failure text.
                boolean ok = node.path("success").asBoolean();
                String msg = node.path("message").asText("提交失败");
                Platform.runLater(() -> {
                    if (ok) {
                        // Success does not touch the button: refreshView replaces the form with
                        // the waiting panel.
                        status = "pending";
                        refreshView();
                    } else {
                        if (submitButton != null) {
                            submitButton.setDisable(false);
                            submitButton.setText("申请师傅点评");
                        }
                        showInfo("提交失败：" + msg);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    if (submitButton != null) {
                        submitButton.setDisable(false);
                        submitButton.setText("申请师傅点评");
                    }
                    showInfo("网络异常，请稍后重试");
                });
            }
        });
    }

    /** 反馈完整度 0-100 */
    private int computeCompleteness() {
        // With no record the score is 0, which is below 30, so confirmSubmit always asks first.
        if (feedback == null) {
            return 0;
        }
        int total = 13;
        int filled = 0;
        if (hasText(feedback.getOccupation())) {
            filled++;
        }
        if (hasText(feedback.getEducation())) {
            filled++;
        }
        if (hasText(feedback.getWealth())) {
            filled++;
        }
        if (hasText(feedback.getMarriage())) {
            filled++;
        }
        if (hasText(feedback.getHealth())) {
            filled++;
        }
        if (hasText(feedback.getFamily())) {
            filled++;
        }
        if (hasText(feedback.getTemperament())) {
            filled++;
        }
        // The event check adds at most one point, and only when some record has a null or empty
        // journal id.
        if (feedback.getEventRecords() != null && feedback.getEventRecords().stream()
                .anyMatch(e -> e.getJournalId() == null || e.getJournalId().isEmpty())) {
            filled++;
        }
        if (hasText(feedback.getWangShui())) {
            filled++;
        }
        if (hasText(feedback.getGeJu1())) {
            filled++;
        }
        // The self-review editor writes 喜用神/忌神 as 五行/天干/地支; the numbered fields are legacy.
        if (hasText(feedback.getXiYongShen1()) || hasText(feedback.getXiYongShenWuXing()) || hasText(feedback.getXiYongShenGan()) || hasText(feedback.getXiYongShenZhi())) {
            filled++;
        }
        if (hasText(feedback.getJiShen1()) || hasText(feedback.getJiShenWuXing()) || hasText(feedback.getJiShenGan()) || hasText(feedback.getJiShenZhi())) {
            filled++;
        }
        if (hasText(feedback.getSummary())) {
            filled++;
        }
        // At most 13 points can be counted, so the result is 0 to 100 even before clamping; all 13
        // give exactly 100.
        return Math.max(0, Math.min(100, filled * 100 / total));
    }

    private static boolean hasText(String s) {
        // Whitespace-only text counts as not filled.
        return s != null && !s.trim().isEmpty();
    }

    /**
     * showAndWait blocks until the user closes the dialog, so callers must run on the FX thread,
     * as both the button actions and the runLater blocks do.
     */
    private void showInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("提示");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }
}
