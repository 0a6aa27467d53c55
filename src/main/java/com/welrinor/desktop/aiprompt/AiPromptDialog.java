/*
 * Builds a dialog that assembles an AI reading prompt from chart JSON and feedback data, letting
 * the user pick a topic, a review source and which chart systems to include. Each control change
 * updates the topic, mode or includes fields and then calls regeneratePrompt, which passes them to
 * PromptBuilder and writes the text into an editable area the user can copy. An optional master
 * review is fetched on a background task; when it returns, the FX thread picks a default review
 * source, refreshes the source box and renders the prompt again. Any render needs promptArea, so
 * buildContent runs first in the constructor.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.PromptBuilder;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.FeedbackData;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;
import javafx.util.Duration;

public class AiPromptDialog extends Dialog<Void> {

    /**
     * Chart JSON that findNode reads to decide which optional systems are available; it is also
     * passed whole to PromptBuilder.
     */
    private final JsonNode chartData;
    /**
     * When true, the 紫微, 奇门 and 易经 toggles start unselected and disabled, whatever data or access
     * exists.
     */
    private final boolean viewOnly;
    private final DesktopApiGateway apiClient;

    /**
     * The user's own feedback. It may be null, which counts as no self review and zero filled
     * fields.
     */
    private final FeedbackData feedback;
    /**
     * Id of the master review to fetch; null or empty skips the network call.
     */
    private final String reviewId;
    /**
     * Set by the background task only when the fetched review is active; otherwise it stays null.
     */
    private FeedbackData masterFeedback;
    /**
     * True once the fetch attempt has finished, whether or not it produced a review;
     * hasMasterReview needs both this and masterFeedback.
     */
    private boolean masterLoaded = false;
    /**
     * Set once the user picks a review source, so the default chosen after the fetch no longer
     * overrides their choice.
     */
    private boolean userSelected = false;
    /**
     * Decides only whether the apply hint row is built; whether a master review is usable is
     * decided by the fetch.
     */
    private final boolean hasMaster;

    /**
     * Internal topic key sent to PromptBuilder, mapped from the topic box labels.
     */
    private String topic = "comprehensive";
    /**
     * Rebuilt by updateIncludes from the toggles; it starts with bazi to match the 八字 toggle,
     * which starts selected.
     */
    private final List<String> includes = new ArrayList<>(List.of("bazi"));
    // 点评来源：none / self / master
    private String mode = "none";

    private ComboBox<String> reviewSourceBox;
    /**
     * Raised while code sets the source box value, so the listener ignores those changes and
     * neither marks userSelected nor reverts.
     */
    private boolean updatingReviewSource = false;
    private ToggleButton baziToggle;
    private ToggleButton ziweiToggle;
    private ToggleButton qimenToggle;
    private ToggleButton guaToggle;
    private TextArea promptArea;
    private Label statusLabel;
    /**
     * Created only when hasMaster is false, so it may stay null.
     */
    private HBox applyHintRow;
    /**
     * Run after the dialog closes from either 去申请 or 去填写; if unset, those buttons only close the
     * dialog.
     */
    private Runnable onApply;

    public AiPromptDialog(Window owner, JsonNode chartData, boolean viewOnly, DesktopApiGateway apiClient, FeedbackData feedback, String reviewId, boolean hasMaster) {
        this.chartData = chartData;
        this.viewOnly = viewOnly;
        this.apiClient = apiClient;
        this.feedback = feedback;
        this.reviewId = reviewId;
        this.hasMaster = hasMaster;

        if (owner != null) initOwner(owner);
        setTitle("AI 解读指令");
        setHeaderText(null);
        getDialogPane().getStyleClass().add("dialog-pane");
        getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefSize(720, 680);

        ButtonType closeButtonType = new ButtonType("关闭", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().add(closeButtonType);

        // 默认复选：有本人点评 → 我的点评；否则无
        mode = hasSelfReview() ? "self" : "none";
        // Selects the box value for the mode just chosen; the earlier call inside buildContent ran
        // while mode was still none.
        populateReviewSources();
        // This is the first prompt render. It relies on promptArea existing, which buildContent
        // guarantees; the toggles that start selected are taken into includes first.
        updateIncludes();
        regeneratePrompt();

        // 异步拉取师傅点评（若有 reviewId，仅取 active 状态且 data 不为空才启用）
        loadMasterReview();
    }

    /**
     * Must be set before the user clicks 去申请 or 去填写 for those buttons to do more than close the
     * dialog.
     */
    public void setOnApply(Runnable onApply) {
        this.onApply = onApply;
    }

    private VBox buildContent() {
        VBox view = new VBox(16);
        view.setStyle("-fx-padding: 20 20 20 20;");
        view.setPrefWidth(720);

        Label title = new Label("AI 解读指令");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.getStyleClass().add("text-theme");

        Label subtitle = new Label("选择主题与数据来源生成指令，复制后粘贴给大模型即可获得 AI 解读。");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().addAll("text-secondary", "text-base");

        view.getChildren().addAll(title, subtitle);

        GridPane formGrid = new GridPane();
        formGrid.setHgap(16);
        formGrid.setVgap(14);
        formGrid.setPadding(new Insets(8, 0, 8, 0));

        ComboBox<String> topicBox = new ComboBox<>();
        topicBox.getItems().addAll("综合", "事业财运", "感情婚姻", "健康养生", "流年运势");
        topicBox.getSelectionModel().selectFirst();
        topicBox.getStyleClass().add("combo-flat");
        topicBox.setPrefWidth(200);
        topicBox.setMaxWidth(Double.MAX_VALUE);
        // Labels map to keys by switch; any unmatched label, including 综合, falls to comprehensive,
        // and each change renders the prompt again.
        topicBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) return;
            topic = switch (newVal) {
                case "事业财运" -> "career";
                case "感情婚姻" -> "love";
                case "健康养生" -> "health";
                case "流年运势" -> "year";
                default -> "comprehensive";
            };
            regeneratePrompt();
        });

        reviewSourceBox = new ComboBox<>();
        populateReviewSources();
        reviewSourceBox.getStyleClass().add("combo-flat");
        reviewSourceBox.setPrefWidth(160);
        reviewSourceBox.setMaxWidth(Double.MAX_VALUE);
        reviewSourceBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null || updatingReviewSource) return;
            // Picking 师傅点评 before an active review has loaded is refused: a status message is
            // shown and the previous value is restored under the guard, which stops this listener
            // acting on the revert.
            if ("师傅点评".equals(newVal) && !hasMasterReview()) {
                if (statusLabel != null) {
                    statusLabel.setText("暂无师傅点评，可先申请");
                }
                // 回退到之前的选项
                updatingReviewSource = true;
                reviewSourceBox.setValue(oldVal);
                updatingReviewSource = false;
                return;
            }
            // Only accepted user picks change mode and mark userSelected.
            mode = labelToMode(newVal);
            userSelected = true;
            regeneratePrompt();
        });

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(72);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        formGrid.getColumnConstraints().addAll(labelCol, valueCol);

        int row = 0;
        formGrid.add(formLabel("解读主题"), 0, row);
        formGrid.add(topicBox, 1, row++);

        formGrid.add(formLabel("点评来源"), 0, row);
        formGrid.add(reviewSourceBox, 1, row);

        // 八字 starts selected, and createToggle never disables it.
        baziToggle = createToggle("八字", true);
        baziToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            updateIncludes();
            regeneratePrompt();
        });

        // An optional toggle starts selected and enabled only when its data node exists, access is
        // granted and the dialog is not view only; for example, ziwei data without 紫微 access
        // leaves 紫微 unselected and disabled.
        boolean canPaid = AppState.getInstance().canAccessZiWei();
        boolean canLifeGua = AppState.getInstance().canAccessLifeGua();
        boolean hasZiwei = hasNode("ziweiResult", "ziwei");
        boolean hasQimen = hasNode("qiMenResult", "qimen");
        boolean hasGua = hasNode("lifeGuaResult", "lifeGuaResult");

        ziweiToggle = createToggle("紫微", hasZiwei && canPaid && !viewOnly);
        qimenToggle = createToggle("奇门", hasQimen && canPaid && !viewOnly);
        guaToggle = createToggle("易经", hasGua && canLifeGua && !viewOnly);

        // Each toggle change rebuilds includes before rendering, so the prompt follows the current
        // toggle states.
        for (ToggleButton b : new ToggleButton[]{ziweiToggle, qimenToggle, guaToggle}) {
            b.selectedProperty().addListener((obs, oldVal, newVal) -> {
                updateIncludes();
                regeneratePrompt();
            });
        }

        HBox includesRow = new HBox(10, baziToggle, ziweiToggle, qimenToggle, guaToggle);
        includesRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(baziToggle, Priority.ALWAYS);
        HBox.setHgrow(ziweiToggle, Priority.ALWAYS);
        HBox.setHgrow(qimenToggle, Priority.ALWAYS);
        HBox.setHgrow(guaToggle, Priority.ALWAYS);

        row++;
        formGrid.add(formLabel("包含系统"), 0, row);
        formGrid.add(includesRow, 1, row);

        view.getChildren().add(formGrid);

        // Built once here; the score is not recomputed if the feedback changes while the dialog is
        // open.
        VBox completenessTile = buildCompletenessTile();
        view.getChildren().add(completenessTile);

        // 无师傅点评时提供"去申请"引导
        if (!hasMaster) {
            Label hint = new Label("申请师傅点评可获得旺衰/格局/喜用神分析，让 AI 解读更精准。");
            hint.getStyleClass().addAll("text-secondary", "text-sm");
            hint.setWrapText(true);
            Button apply = new Button("去申请");
            apply.getStyleClass().add("btn-secondary");
            apply.setOnAction(e -> {
                closeDialog();
                if (onApply != null) onApply.run();
            });
            HBox hintRow = new HBox(10, hint, apply);
            hintRow.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(hint, Priority.ALWAYS);
            // Hidden once loadMasterReview finds an active review.
            hintRow.managedProperty().bind(hintRow.visibleProperty());
            applyHintRow = hintRow;
            view.getChildren().add(hintRow);
        }

        // Created before any render can run; the user may edit the text before copying it.
        promptArea = new TextArea();
        promptArea.setPromptText("AI 解读指令（可编辑后复制）");
        promptArea.setWrapText(true);
        VBox.setVgrow(promptArea, Priority.ALWAYS);
        view.getChildren().add(promptArea);

        statusLabel = new Label("");
        statusLabel.getStyleClass().addAll("text-secondary", "text-sm");

        Button regenBtn = new Button("重新生成");
        regenBtn.getStyleClass().add("btn-secondary");
        regenBtn.setOnAction(e -> regeneratePrompt());

        Button copyBtn = new Button("复制指令");
        copyBtn.getStyleClass().add("btn-primary");
        copyBtn.setOnAction(e -> copyPrompt());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttonBar = new HBox(10, statusLabel, spacer, regenBtn, copyBtn);
        buttonBar.setAlignment(Pos.CENTER_LEFT);
        view.getChildren().add(buttonBar);

        Label hint = new Label("提示：复制指令后，粘贴到 DeepSeek、豆包、Kimi、ChatGPT 等主流 AI 助手发送，即可获得解读。");
        hint.getStyleClass().addAll("text-light", "text-sm");
        hint.setWrapText(true);
        view.getChildren().add(hint);

        return view;
    }

    private Label formLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("text-md", "text-bold", "form-label");
        return label;
    }

    /**
     * One flag sets both selection and disabled state; 八字 is exempt from disabling, so it stays
     * clickable even if created unselected.
     */
    private ToggleButton createToggle(String text, boolean enabled) {
        ToggleButton button = new ToggleButton(text);
        button.getStyleClass().add("btn-secondary");
        button.setSelected(enabled);
        button.setDisable(!enabled && !"八字".equals(text));
        return button;
    }

    /**
     * Rebuilds from scratch in the fixed order bazi, ziwei, qimen, gua, so repeated calls never
     * produce duplicates.
     */
    private void updateIncludes() {
        includes.clear();
        if (baziToggle.isSelected()) includes.add("bazi");
        if (ziweiToggle.isSelected()) includes.add("ziwei");
        if (qimenToggle.isSelected()) includes.add("qimen");
        if (guaToggle.isSelected()) includes.add("gua");
    }

    private VBox buildCompletenessTile() {
        int filled = countFilledFields();
        // Ten matches the number of fields checked in countFilledFields.
        int total = 10;
        // Rounded percentage clamped to 0..100. For example, 6 filled fields give 60, the
        // threshold for the positive message, while 5 give 50 and add the 去填写 button.
        int score = (int) Math.max(0, Math.min(100, Math.round((filled / (double) total) * 100)));

        VBox tile = new VBox(4);
        tile.getStyleClass().add("tile");
        tile.setPadding(new Insets(12));

        Label text = new Label(score >= 60
                ? "反馈完整度 " + score + "%，数据较充分。"
                : "反馈完整度仅 " + score + "%，填写反馈记录能提升解读质量。");
        text.getStyleClass().addAll("text-secondary", "text-sm");
        text.setWrapText(true);

        Label icon = new Label(score >= 60 ? "✓" : "⚠");
        icon.getStyleClass().add("text-sm");

        HBox row = new HBox(8, icon, text);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);
        tile.getChildren().add(row);
        if (score < 60) {
            Button applyBtn = new Button("去填写");
            applyBtn.getStyleClass().add("btn-secondary");
            // Closes the dialog first, then hands control to the caller's callback.
            applyBtn.setOnAction(e -> {
                closeDialog();
                if (onApply != null) {
                    onApply.run();
                }
            });
            row.getChildren().add(applyBtn);
        }
        return tile;
    }

    private void regeneratePrompt() {
        try {
            // Master mode passes the fetched review as the feedback argument, which is null if
            // none has loaded; self mode only sets the flag, because the user's own feedback is
            // passed in every mode; none passes null and false.
            FeedbackData fbForPrompt = "master".equals(mode)
                ? masterFeedback
                : null;
            boolean selfReview = "self".equals(mode);
            String prompt = PromptBuilder.buildPrompt(chartData, feedback, topic, includes, fbForPrompt, selfReview);
            promptArea.setText(prompt);
        } catch (Exception e) {
            promptArea.setText("生成失败，请重试：" + e.getMessage());
        }
    }

    private void copyPrompt() {
        String prompt = promptArea.getText();
        // Blank or whitespace-only text is not copied and leaves the status unchanged.
        if (prompt == null || prompt.trim().isEmpty()) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(prompt);
        Clipboard.getSystemClipboard().setContent(content);
        statusLabel.setText("AI 指令已复制到剪贴板");
        // Clears the status message two seconds after the copy.
        PauseTransition pause = new PauseTransition(Duration.seconds(2));
        pause.setOnFinished(evt -> statusLabel.setText(""));
        pause.play();
    }

    /**
     * Counts the ten profile fields that are non-null and not blank, and returns 0 for null
     * feedback.
     */
    private int countFilledFields() {
        if (feedback == null) return 0;
        String[] values = {
                feedback.getOccupation(),
                feedback.getIndustry(),
                feedback.getEducation(),
                feedback.getWealth(),
                feedback.getMarriage(),
                feedback.getCurrentStatus(),
                feedback.getHealth(),
                feedback.getFamily(),
                feedback.getTemperament(),
                feedback.getSummary()
        };
        int score = 0;
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                score += 1;
            }
        }
        return score;
    }

    /**
     * Package-private so PromptCell can disable the master option; false until the fetch has
     * finished with an active review.
     */
    final boolean hasMasterReview() {
        return masterLoaded && masterFeedback != null;
    }

    /** 本人点评：基本信息/人生事件/八字辅助任一字段非空即视为有效 */
    private boolean hasSelfReview() {
        // Checks more than countFilledFields: bazi fields and any event record also count, so
        // feedback with only events is a self review yet scores 0% completeness.
        if (feedback == null) return false;
        boolean profileEmpty = isEmpty(feedback.getOccupation()) && isEmpty(feedback.getIndustry())
                && isEmpty(feedback.getEducation()) && isEmpty(feedback.getWealth())
                && isEmpty(feedback.getMarriage()) && isEmpty(feedback.getCurrentStatus())
                && isEmpty(feedback.getHealth()) && isEmpty(feedback.getFamily())
                && isEmpty(feedback.getTemperament()) && isEmpty(feedback.getSummary());
        boolean baziEmpty = isEmpty(feedback.getWangShui()) && isEmpty(feedback.getGeJu1())
                && isEmpty(feedback.getXiYongShenWuXing()) && isEmpty(feedback.getJiShenWuXing());
        boolean eventsEmpty = feedback.getEventRecords() == null || feedback.getEventRecords().isEmpty();
        return !profileEmpty || !baziEmpty || !eventsEmpty;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private boolean hasNode(String preferredKey, String fallbackKey) {
        return findNode(preferredKey, fallbackKey) != null;
    }

    /**
     * path never returns null, so a missing key and an explicit JSON null both count as absent;
     * the fallback key is tried only then, and null is returned when both are absent.
     */
    private JsonNode findNode(String preferredKey, String fallbackKey) {
        JsonNode primary = chartData.path(preferredKey);
        if (!primary.isMissingNode() && !primary.isNull()) {
            return primary;
        }
        JsonNode fallback = chartData.path(fallbackKey);
        if (!fallback.isMissingNode() && !fallback.isNull()) {
            return fallback;
        }
        return null;
    }

    /**
     * Does nothing before the box exists. Otherwise it replaces the items and cell factory each
     * time, then selects the label for the current mode under the guard.
     */
    private void populateReviewSources() {
        if (reviewSourceBox == null) {
            return;
        }
        // Mode is read before the items are reset, so the label shown comes from the mode in force
        // at the call.
        String currentMode = mode;
        reviewSourceBox.getItems().setAll("无", "我的点评", "师傅点评");
        reviewSourceBox.setCellFactory(listView -> new PromptCell(this));
        // 程序化设值不应被视为用户操作，否则会误判 userSelected=true 跳过自动选择
        updatingReviewSource = true;
        reviewSourceBox.setValue(modeToLabel(currentMode));
        updatingReviewSource = false;
    }

    /**
     * A mode whose review is unavailable is shown as 无; the mode field itself is left unchanged.
     */
    private String modeToLabel(String modeValue) {
        return switch (modeValue) {
            case "master" -> hasMasterReview() ? "师傅点评" : "无";
            case "self" -> hasSelfReview() ? "我的点评" : "无";
            default -> "无";
        };
    }

    private String labelToMode(String label) {
        return switch (label) {
            case "我的点评" -> "self";
            case "师傅点评" -> "master";
            default -> "none";
        };
    }

    private void loadMasterReview() {
        // Without an id, the attempt counts as finished at once; the box is refreshed later on the
        // FX thread, but this path neither re-defaults the mode nor renders the prompt again.
        if (reviewId == null || reviewId.isEmpty()) {
            masterLoaded = true;
            Platform.runLater(() -> populateReviewSources());
            return;
        }
        BackgroundTasks.runNamed("ai-prompt-master-review", () -> {
            FeedbackData result = null;
            try {
                // Runs off the FX thread. Only a response whose data status reads active produces
                // a review; any other shape, or an exception from the request or parsing, leaves
                // result null.
                String body = apiClient.getJson("/api/v1/master-reviews/" + reviewId);
                JsonNode resp = JsonUtils.parseTree(body);
                JsonNode data = resp == null ? null : resp.path("data");
                if (data != null && !data.isMissingNode() && "active".equals(data.path("status").asText())) {
                    FeedbackData fd = new FeedbackData();
                    // Missing fields become empty strings through asText with a default.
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
                    result = fd;
                }
            } catch (Exception ignored) {
            }
            // Both fields are set before the FX-thread callback is queued, and the callback reads
            // them through hasMasterReview.
            masterFeedback = result;
            masterLoaded = true;
            Platform.runLater(() -> {
                // 未手动选择时默认策略：有师傅→师傅，否则有本人→我的点评，否则无
                if (!userSelected) {
                    mode = hasMasterReview() ? "master" : (hasSelfReview() ? "self" : "none");
                }
                // Hides the apply hint once an active master review exists.
                if (applyHintRow != null) applyHintRow.setVisible(!hasMasterReview());
                populateReviewSources();
                regeneratePrompt();
            });
        });
    }

    private void closeDialog() {
        close();
    }
}
