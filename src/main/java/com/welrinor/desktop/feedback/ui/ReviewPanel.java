/*
 * Builds the admin form that answers one comment request: two combo boxes, six ChipSelectors, a
 * summary area, and an AdviceEditor tied to the two element selectors. On construction it fetches
 * the request's feedback as a background task. When the request is completed and carries a stored
 * review, it switches to new-version mode and fills the form. Submit and ignore each post to the
 * server off the UI thread and return through Platform.runLater to update controls. On success
 * they lock the whole form and run the completion callback.
 */
package com.welrinor.desktop.feedback.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.FeedbackOptions;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 师傅点评面板。
 * <ul>
 *   <li><b>首次：</b>全为空表单，点「提交点评」直接完成申请；点「忽略申请」将申请置为「已取消」
 *       （用户不会收到点评，但申请记录会保留）。</li>
 *   <li><b>已有点评记录：</b>自动加载最新点评内容填充表单，并切换为「版本迭代」模式，
 *       此时不允许忽略，提交将生成新版本。</li>
 * </ul>
 */
public class ReviewPanel extends VBox {

    /**
     * Gateway for the GET and POST calls; each path is built from requestId.
     */
    private final DesktopApiGateway api;
    private final String requestId;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Read only in finishWithMessage, after a user action has succeeded, so setting it after
     * construction is enough; it may stay null.
     */
    private Runnable completionCallback;

    private ComboBox<String> wangShuiBox;
    private ComboBox<String> geJuBox;
    private TextArea summaryArea;
    private AdviceEditor adviceEditor;

    private ChipSelector xiYongWuXing;
    private ChipSelector xiYongGan;
    private ChipSelector xiYongZhi;
    private ChipSelector jiShenWuXing;
    private ChipSelector jiShenGan;
    private ChipSelector jiShenZhi;

    private Button submitButton;
    private Button ignoreButton;
    private Label titleLabel;

    /**
     * The initial load starts inside the constructor and finishes asynchronously, so the form may
     * switch modes after it is shown.
     */
    public ReviewPanel(DesktopApiGateway api, String requestId) {
        this.api = api;
        this.requestId = requestId;

        setSpacing(10);
        setPadding(new Insets(12, 0, 12, 0));

        buildUi();
        // Runs after buildUi so that every control exists when the runLater block fills it.
        loadExistingReview();
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    private void buildUi() {
        titleLabel = new Label("师傅点评（管理员）");
        titleLabel.getStyleClass().add("fb-panel-title");
        getChildren().add(titleLabel);

        Label tip = new Label("用户反馈记录请在「反馈记录」「用户自评」子标签中查看（只读）");
        tip.setWrapText(true);
        tip.setStyle("-fx-font-size: 12px;");
        StyleHelper.addStyleClass(tip, "text-secondary");
        getChildren().add(tip);

        // 旺衰 / 格局
        wangShuiBox = createComboBox(FeedbackOptions.WANGSHUI_OPTIONS, 150);
        // Preferred widths are 150 px for wangShui and 180 px for geJu.
        geJuBox = createComboBox(FeedbackOptions.GEJU_OPTIONS, 180);
        HBox baRow = new HBox(12,
                createFieldLabel("旺衰", 40), wangShuiBox,
                createFieldLabel("格局", 40), geJuBox);
        baRow.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(baRow);

        // 喜用神
        getChildren().add(createGroupTitle("喜用神"));
        xiYongWuXing = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, "");
        xiYongGan = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, "");
        xiYongZhi = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, "");
        getChildren().add(createSelectorRow("五行", xiYongWuXing));
        getChildren().add(createSelectorRow("天干", xiYongGan));
        getChildren().add(createSelectorRow("地支", xiYongZhi));

        // 忌神
        getChildren().add(createGroupTitle("忌神"));
        jiShenWuXing = new ChipSelector(FeedbackOptions.WUXING_OPTIONS, "");
        jiShenGan = new ChipSelector(FeedbackOptions.TIANGAN_OPTIONS, "");
        jiShenZhi = new ChipSelector(FeedbackOptions.DIZHI_OPTIONS, "");
        getChildren().add(createSelectorRow("五行", jiShenWuXing));
        getChildren().add(createSelectorRow("天干", jiShenGan));
        getChildren().add(createSelectorRow("地支", jiShenZhi));

        // 综合点评
        getChildren().add(createFieldLabel("综合点评", 80));
        summaryArea = new TextArea();
        summaryArea.setPromptText("综合点评");
        summaryArea.setPrefRowCount(5);
        summaryArea.setWrapText(true);
        summaryArea.getStyleClass().add("fb-control");
        getChildren().add(summaryArea);

        // 调理建议（结构化固定字段，可一键按喜忌五行生成草稿后微调）
        adviceEditor = new AdviceEditor(xiYongWuXing, jiShenWuXing);
        // The editor gets only the two element selectors, so drafts depend on the element choices
        // and not on the stem or branch choices.
        getChildren().add(adviceEditor);

        // 底部按钮行
        submitButton = new Button("提交点评");
        StyleHelper.addStyleClass(submitButton, "btn-primary");
        submitButton.setOnAction(e -> submit());

        ignoreButton = new Button("忽略申请");
        ignoreButton.getStyleClass().add("text-danger");
        ignoreButton.setOnAction(e -> ignore());

        HBox actionRow = new HBox(10, submitButton, ignoreButton);
        actionRow.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(actionRow);
    }

    // =====================================================================
    // 首次为空；若已有点评记录则加载最新内容填充并切换为「版本迭代」模式
    // =====================================================================

    private void loadExistingReview() {
        // Network and JSON parsing run as a named background task, keeping them off the UI thread.
        BackgroundTasks.runNamed("welrinor-master-review-load", () -> {
            try {
                String json = api.getJson("/admin/comment-requests/" + requestId + "/feedback");
                JsonNode root = mapper.readTree(json);
                JsonNode data = root.path("data");
                // path() returns a missing node instead of null, so absent parts give an empty
                // status and a non-object review rather than an exception.
                String status = data.path("request").path("status").asText("");
                JsonNode review = data.path("masterReview");
                // Edit mode needs both conditions: a status of exactly "completed" and
                // masterReview being an object. For example, a pending request that has a review
                // object stays in blank mode.
                boolean hasReview = "completed".equals(status) && review.isObject();
                if (!hasReview) {
                    return; // 保持空白「提交点评」模式
                }
                // Control changes are sent back through Platform.runLater because JavaFX controls
                // must be changed on the FX application thread.
                Platform.runLater(() -> {
                    // 已有点评：进入版本迭代模式 —— 不允许忽略
                    titleLabel.setText("再次点评（将生成新版本）");
                    submitButton.setText("提交新版本");
                    ignoreButton.setVisible(false);
                    // Unmanaging the button removes it from layout, so no empty gap is left where
                    // it was.
                    ignoreButton.setManaged(false);
                    applyReview(review);
                });
            } catch (Exception ignored) {
                // 加载失败保持空白表单
            }
        });
    }

    private void applyReview(JsonNode review) {
        // These JSON keys are the same ones submit posts, so renaming a field means changing both
        // places.
        fillCombo(wangShuiBox, review.path("wangShui").asText(""));
        fillCombo(geJuBox, review.path("geJu").asText(""));

        // Missing fields arrive as "" and are passed to setSelection unchanged.
        xiYongWuXing.setSelection(review.path("xiYongShenWuXing").asText(""));
        xiYongGan.setSelection(review.path("xiYongShenGan").asText(""));
        xiYongZhi.setSelection(review.path("xiYongShenZhi").asText(""));

        jiShenWuXing.setSelection(review.path("jiShenWuXing").asText(""));
        jiShenGan.setSelection(review.path("jiShenGan").asText(""));
        jiShenZhi.setSelection(review.path("jiShenZhi").asText(""));

        summaryArea.setText(review.path("summary").asText(""));

        // Absent advice keys become "", and AdviceEditor.setAdvice skips empty values, so those
        // fields keep their current text.
        java.util.Map<String, String> advice = new java.util.HashMap<>();
        for (String key : new String[]{"adviceDirection", "adviceColor", "adviceIndustry",
                "adviceOccupation", "adviceAvoid", "adviceAnnual", "adviceDaily"}) {
            advice.put(key, review.path(key).asText(""));
        }
        adviceEditor.setAdvice(advice);
    }

    private void fillCombo(ComboBox<String> box, String value) {
        // An empty value leaves the box showing its prompt.
        if (value == null || value.isEmpty()) return;
        // Values outside the preset options are appended so they can still be shown and submitted
        // again.
        if (!box.getItems().contains(value)) {
            box.getItems().add(value);
        }
        box.setValue(value);
    }

    // =====================================================================
    // 提交 / 忽略
    // =====================================================================

    private void submit() {
        // Disabled before the async call so a second click cannot post twice; it is re-enabled
        // only on failure.
        submitButton.setDisable(true);
        BackgroundTasks.runNamed("welrinor-master-review-submit", () -> {
            try {
                // A flat map of strings, and the advice keys from getAdvice are merged into the
                // same top-level object.
                Map<String, String> body = new HashMap<>();
                body.put("wangShui", selectedValue(wangShuiBox));
                body.put("geJu", selectedValue(geJuBox));
                body.put("xiYongShenWuXing", xiYongWuXing.getSelectionText());
                body.put("xiYongShenGan", xiYongGan.getSelectionText());
                body.put("xiYongShenZhi", xiYongZhi.getSelectionText());
                body.put("jiShenWuXing", jiShenWuXing.getSelectionText());
                body.put("jiShenGan", jiShenGan.getSelectionText());
                body.put("jiShenZhi", jiShenZhi.getSelectionText());
                body.put("summary", summaryArea.getText());
                // 结构化调理建议字段平铺入请求体
                body.putAll(adviceEditor.getAdvice());

                // The body is serialised to JSON and posted to the complete endpoint for this
                // request.
                String json = api.postJson("/admin/comment-requests/" + requestId + "/complete",
                        mapper.writeValueAsString(body));
                JsonNode root = mapper.readTree(json);
                // A missing "success" field reads as false, so an unexpected reply is treated as a
                // failure.
                boolean ok = root.path("success").asBoolean();
                String message = root.path("message").asText();
                Platform.runLater(() -> {
                    if (ok) {
                        finishWithMessage("点评已提交");
                    } else {
                        submitButton.setDisable(false);
                        showMessage("提交失败: " + message);
                    }
                });
            } catch (Exception ex) {
                // Shows the message from any failing step (serialisation, network or parsing) and
                // re-enables the button for a retry.
                Platform.runLater(() -> {
                    submitButton.setDisable(false);
                    showMessage("提交异常: " + ex.getMessage());
                });
            }
        });
    }

    private void ignore() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("忽略申请");
        alert.setHeaderText("确定忽略该点评申请吗？");
        alert.setContentText("用户将不会收到点评，但申请记录会保留为「已取消」。");
        // showAndWait blocks until the dialog closes; Cancel or closing the window does nothing.
        alert.showAndWait().ifPresent(btn -> {
            if (btn != javafx.scene.control.ButtonType.OK) return;
            // Only the ignore button is disabled, so submit stays clickable while this request
            // runs.
            ignoreButton.setDisable(true);
            BackgroundTasks.runNamed("welrinor-master-review-ignore", () -> {
                try {
                    // Posts an empty JSON object, since this endpoint gets no fields.
                    String json = api.postJson("/admin/comment-requests/" + requestId + "/ignore", "{}");
                    JsonNode root = mapper.readTree(json);
                    boolean ok = root.path("success").asBoolean();
                    String message = root.path("message").asText();
                    Platform.runLater(() -> {
                        if (ok) {
                            finishWithMessage("已忽略该申请");
                        } else {
                            ignoreButton.setDisable(false);
                            showMessage("操作失败: " + message);
                        }
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        ignoreButton.setDisable(false);
                        showMessage("操作异常: " + ex.getMessage());
                    });
                }
            });
        });
    }

    /** 锁定表单、禁用按钮，提示后调用完成回调。 */
    private void finishWithMessage(String message) {
        // Locks every input once the server has accepted the action. showMessage blocks until the
        // dialog is dismissed, so the callback runs only after that.
        submitButton.setDisable(true);
        ignoreButton.setDisable(true);
        wangShuiBox.setDisable(true);
        geJuBox.setDisable(true);
        summaryArea.setDisable(true);
        xiYongWuXing.disable();
        xiYongGan.disable();
        xiYongZhi.disable();
        jiShenWuXing.disable();
        jiShenGan.disable();
        jiShenZhi.disable();
        adviceEditor.disableAll();

        showMessage(message);
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    // =====================================================================
    // 辅助方法
    // =====================================================================

    private Label createFieldLabel(String text, double minWidth) {
        // The parameter sets the preferred width, not a minimum.
        Label label = new Label(text);
        label.setPrefWidth(minWidth);
        label.getStyleClass().add("fb-field-label");
        return label;
    }

    private Label createGroupTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("fb-group-title");
        return label;
    }

    private HBox createSelectorRow(String label, ChipSelector selector) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.TOP_LEFT);
        Label lbl = createFieldLabel(label, 40);
        // Lets the selector take the remaining width of the row.
        HBox.setHgrow(selector, Priority.ALWAYS);
        row.getChildren().addAll(lbl, selector);
        return row;
    }

    private ComboBox<String> createComboBox(List<String> options, double width) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(options);
        // The prompt shows while the value is null, and selectedValue turns that null into "".
        box.setPromptText("请选择");
        box.setPrefWidth(width);
        box.getStyleClass().add("fb-control");
        return box;
    }

    private String selectedValue(ComboBox<String> box) {
        // Null when nothing has been chosen yet.
        String v = box.getValue();
        return v == null ? "" : v;
    }

    private void showMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, javafx.scene.control.ButtonType.OK);
        // A null header leaves only the message text in the dialog.
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
