/*
 * Shows a modal approval dialog in which an administrator picks a quality tier (A, B or C), can
 * adjust the suggested author reward, and submits the approval. The public entry point fetches
 * tier settings on a daemon thread and falls back to built-in defaults. It then builds the dialog
 * on the JavaFX thread. Inside the dialog, a one-element array holds the selected tier and is
 * shared by the tier buttons, a refresh runnable and the confirm handler. Confirming posts the
 * approval on another daemon thread and reports the outcome in an alert back on the JavaFX thread.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.ui.StyleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * 「审核通过」对话框（桌面端）。
 *
 * - A 精选 / B 优质 / C 合格三档卡片，读取后台 /api/v1/case-submissions/admin/settings 的 qualityTiers 展示
 * - 选中档位后自动填充建议奖励（配额 / 天数，可微调）
 * - 提交时把档位 + 配额 + 天数 + 反馈 JSON 一并发给 /approve
 */
public final class CaseApprovalDialog {

    /**
     * Six-digit hex colours keyed by normalized tier letters. A lookup for any other key returns
     * null, and that null is concatenated into the style strings.
     */
    private static final Map<String, String> TIER_COLORS = Map.of(
            "A", "#E53935",
            "B", "#1E88E5",
            "C", "#757575"
    );

    /**
     * Criteria text shown after "评级标准：". A key outside A, B and C gets an empty description
     * through getOrDefault.
     */
    private static final Map<String, String> TIER_DESCRIPTIONS = Map.of(
            "A", "信息完整、有详实可验证的真实断事反馈，格局典型、教学价值高",
            "B", "信息较完整、有断事反馈（默认档）",
            "C", "数据基本可用、反馈单薄，仅作存档参考"
    );

    private CaseApprovalDialog() {
    }

    /** 默认档（管理员设置未拉取到时使用）。 */
    private static List<Map<String, Object>> defaultTiers() {
        // The A, B, C order matters because tier lookups fall back to index 1, which is B here.
        // The entries are immutable maps whose numbers are Integers, and they are read through
        // toInt.
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(Map.of("tier", "A", "label", "精选", "unlockPrice", 3, "rewardQuota", 12, "rewardDays", 15));
        list.add(Map.of("tier", "B", "label", "优质", "unlockPrice", 2, "rewardQuota", 6, "rewardDays", 7));
        list.add(Map.of("tier", "C", "label", "合格", "unlockPrice", 1, "rewardQuota", 3, "rewardDays", 0));
        return list;
    }

    /**
     * The comparison ignores case, so "a" gives "A". Anything else, including null or "X", gives
     * "B", because equalsIgnoreCase(null) is false.
     */
    private static String normalizeTier(String tier) {
        if ("A".equalsIgnoreCase(tier)) return "A";
        if ("C".equalsIgnoreCase(tier)) return "C";
        return "B";
    }

    public static void openApprovalDialog(Window parent,
            DesktopApiGateway api,
            int caseId,
            String suggestedTier,
            Runnable onSuccess) {
        // Passing null feedback means submitApproval leaves the feedbackJson field out of the
        // request body.
        openApprovalDialog(parent, api, caseId, suggestedTier, null, onSuccess);
    }

    /**
     * @param feedbackJson 作者提交案例时的反馈 JSON；null 或空白则不携带反馈。
     */
    public static void openApprovalDialog(Window parent,
            DesktopApiGateway api,
            int caseId,
            String suggestedTier,
            String feedbackJson,
            Runnable onSuccess) {
        // 先异步拉档位设置（动态档位配额/天数）；拉失败用默认值。
        Thread loader = new Thread(() -> {
            // Starting from the defaults means any failure in the fetch or parse below leaves the
            // defaults in use.
            List<Map<String, Object>> tiers = defaultTiers();
            try {
                String body = api.getJson("/api/v1/case-submissions/admin/settings");
                com.fasterxml.jackson.databind.JsonNode root = new com.fasterxml.jackson.databind.ObjectMapper().readTree(body);
                com.fasterxml.jackson.databind.JsonNode dataNode = root.path("data").path("qualityTiers");
                // Server tiers are used only when there are exactly three of them. A list of two
                // or four keeps the defaults, and this guarantees that tiers.get(1) exists for the
                // fallback lookup.
                if (dataNode.isArray() && dataNode.size() == 3) {
                    List<Map<String, Object>> live = new ArrayList<>();
                    for (com.fasterxml.jackson.databind.JsonNode item : dataNode) {
                        // Each tier object becomes a generic map whose numeric values may be
                        // Integer or Long. toInt reads either kind.
                        Map<String, Object> m = new com.fasterxml.jackson.databind.ObjectMapper().convertValue(item, java.util.Map.class);
                        live.add(m);
                    }
                    tiers = live;
                }
            } catch (Exception ignored) {
            }
            // The lambda below needs an effectively final reference, and tiers is reassigned
            // above.
            final List<Map<String, Object>> finalTiers = tiers;
            // JavaFX controls must be created on the FX application thread, so building is handed
            // off there.
            Platform.runLater(() -> buildDialog(parent, api, caseId, suggestedTier, finalTiers, feedbackJson, onSuccess));
        });
        // As a daemon, a request that is still pending does not keep the JVM alive at exit.
        loader.setDaemon(true);
        loader.start();
    }

    private static void buildDialog(Window parent, DesktopApiGateway api, int caseId,
            String initialTier, List<Map<String, Object>> tiers, String feedbackJson, Runnable onSuccess) {
        // 按 tier 字符串查找对应档位映射，找不到时回退到第二档
        Function<String, Map<String, Object>> tierResolve = key -> tiers.stream()
                .filter(t -> key.equals(String.valueOf(t.get("tier"))))
                .findFirst().orElse(tiers.get(1));

        // 状态：当前选中档位
        String[] selectedTier = {normalizeTier(initialTier)};
        // 用户可微调的两个数字字段
        TextField quotaField = new TextField();
        TextField daysField = new TextField();
        quotaField.setPrefWidth(90);
        daysField.setPrefWidth(90);

        // 档位说明
        Label tierDescLabel = new Label();
        tierDescLabel.setWrapText(true);
        StyleHelper.addStyleClass(tierDescLabel, "tile");
        VBox.setMargin(tierDescLabel, new Insets(0));

        Button confirmBtn = new Button("确认发放");
        confirmBtn.getStyleClass().add("btn-primary");
        confirmBtn.setMaxWidth(Double.MAX_VALUE);

        List<Button> tierBtns = new ArrayList<>();
        // 选中态 = 按档位着色边框 + 半透明底色；未选 = 默认细边框
        Runnable refreshTierUI = () -> {
            String key = selectedTier[0];
            // Matching uses exact string equality against each tier's "tier" value. A key missing
            // from the list resolves to the second entry's rewards, while colours and descriptions
            // still use the key itself.
            Map<String, Object> t = tierResolve.apply(key);
            // Every selection change overwrites the quota and days fields with the tier's values,
            // so manual edits are discarded when switching tiers.
            quotaField.setText(String.valueOf(toInt(t.get("rewardQuota"))));
            daysField.setText(String.valueOf(toInt(t.get("rewardDays"))));
            tierDescLabel.setText("评级标准：" + TIER_DESCRIPTIONS.getOrDefault(key, ""));
            confirmBtn.setStyle("-fx-background-color: " + TIER_COLORS.get(key) + "; -fx-text-fill: white;");
            for (Button b : tierBtns) {
                String k = (String) b.getUserData();
                // k is the tier key stored as user data when the button was created.
                if (k.equals(key)) {
                    // Appending "1A" to the colour forms an eight-digit #RRGGBBAA value with about
                    // 10% opacity. For example, "#E53935" becomes "#E539351A".
                    b.setStyle("-fx-border-color: " + TIER_COLORS.get(k)
                            + "; -fx-border-width: 1.6; -fx-border-radius: 8; -fx-background-radius: 8; -fx-background-color: "
                            + TIER_COLORS.get(k) + "1A;");
                    continue;
                }
                b.setStyle("-fx-border-color: -color-border-default; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8;");
            }
        };

        HBox tierBtnRow = new HBox(8);
        tierBtnRow.setAlignment(Pos.CENTER_LEFT);
        // One button is built per tier, in list order. With the defaults, tier A reads "A · 精选",
        // then "解锁 3 配额", then "奖 12配额/15天" on three lines.
        for (Map<String, Object> t : tiers) {
            String key = String.valueOf(t.get("tier"));
            String label = String.valueOf(t.getOrDefault("label", ""));
            String display = key + " · " + label + "\n"
                    + "解锁 " + toInt(t.get("unlockPrice")) + " 配额\n"
                    + "奖 " + toInt(t.get("rewardQuota")) + "配额/" + toInt(t.get("rewardDays")) + "天";
            Button btn = new Button(display);
            btn.setTextAlignment(TextAlignment.CENTER);
            btn.setUserData(key);
            btn.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(btn, Priority.ALWAYS);
            btn.setOnAction(e -> {
                selectedTier[0] = key;
                refreshTierUI.run();
            });
            tierBtns.add(btn);
            tierBtnRow.getChildren().add(btn);
        }
        // The first refresh runs only after every button exists, so the initial tier is
        // highlighted and its rewards fill the fields.
        refreshTierUI.run();

        Label tierHintLabel = new Label("评定档位决定观看者解锁价与作者奖励（系统建议档："
                + normalizeTier(initialTier) + "）");
        StyleHelper.addStyleClass(tierHintLabel, "text-secondary");
        StyleHelper.addStyleClass(tierHintLabel, "text-sm");

        // 配额配置
        Label quotaConfigHeader = new Label("作者奖励（按档位自动带出，可微调，0 = 不发放）");
        StyleHelper.addStyleClass(quotaConfigHeader, "text-secondary");
        StyleHelper.addStyleClass(quotaConfigHeader, "text-sm");
        HBox quotaRow = new HBox(12);
        quotaRow.setAlignment(Pos.CENTER_LEFT);
        Label quotaLabel = new Label("案例配额");
        StyleHelper.addStyleClass(quotaLabel, "text-md");
        Label daysLabel = new Label("钻石天数");
        StyleHelper.addStyleClass(daysLabel, "text-md");
        quotaRow.getChildren().addAll(quotaLabel, quotaField, daysLabel, daysField);

        // Footer 按钮行：取消 + 确认发放
        Button cancelBtn = new Button("取消");
        StyleHelper.addStyleClass(cancelBtn, "btn-secondary");
        cancelBtn.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(cancelBtn, Priority.ALWAYS);
        HBox.setHgrow(confirmBtn, Priority.ALWAYS);
        HBox footer = new HBox(12, cancelBtn, confirmBtn);

        VBox content = new VBox(16, tierHintLabel, tierBtnRow, tierDescLabel, quotaConfigHeader, quotaRow, footer);
        content.setStyle("-fx-padding: 20;");

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(parent);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("审核通过 · 质量评级");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(content);
        // 保留一个 CANCEL 按钮类型以便窗口可关闭，但把它隐藏，只用自定义 footer 按钮
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Every button maps to a null result. Closing is driven by the footer buttons and by the
        // success path in submitApproval.
        dialog.setResultConverter(bt -> null);
        // lookupButton can return null, so the hide step is guarded.
        Button hiddenCancelBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (hiddenCancelBtn != null) {
            hiddenCancelBtn.setVisible(false);
            hiddenCancelBtn.setManaged(false);
        }
        cancelBtn.setOnAction(e -> dialog.close());
        confirmBtn.setOnAction(e -> {
            // The fallback values come from the tier map rather than the fields. Empty or
            // non-numeric text such as "abc" sends the tier's reward, while a typed "0" or a
            // negative number is sent as entered.
            int qOriginal = toInt(tierResolve.apply(selectedTier[0]).get("rewardQuota"));
            int dOriginal = toInt(tierResolve.apply(selectedTier[0]).get("rewardDays"));
            int qApply = parseIntOr(quotaField.getText(), qOriginal);
            int dApply = parseIntOr(daysField.getText(), dOriginal);
            // The dialog stays open here; only a successful response closes it.
            submitApproval(api, caseId, qApply, dApply, selectedTier[0], feedbackJson, dialog, parent, onSuccess);
        });

        dialog.show();
    }

    private static int toInt(Object value) {
        // Numbers are truncated by intValue, so 2.9 gives 2. Other values are parsed from their
        // string form, so "7" gives 7, and null gives 0 because "null" fails to parse.
        if (value instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(value)); } catch (Exception e) { return 0; }
    }

    private static int parseIntOr(String text, int fallback) {
        try {
            // Trimming lets " 8 " parse as 8. Null text becomes "", which fails to parse and
            // returns the fallback.
            String trimmed = text == null ? "" : text.trim();
            return Integer.parseInt(trimmed);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 提交审核通过请求。
     */
    private static void submitApproval(DesktopApiGateway api, int caseId,
            int rewardQuota, int rewardDays,
            String qualityTier, String feedbackJson,
            Dialog<Void> dialog, Window parent, Runnable onSuccess) {
        // The network call runs off the FX thread so the dialog stays responsive while the request
        // is pending.
        Thread t = new Thread(() -> {
            String msg;
            boolean ok;
            try {
                ObjectNode body = new ObjectMapper().createObjectNode();
                body.put("rewardQuota", rewardQuota);
                body.put("rewardDays", rewardDays);
                body.put("qualityTier", qualityTier);
                // Blank feedback such as "   " is omitted rather than sent as an empty field.
                if (feedbackJson != null && !feedbackJson.isBlank()) {
                    body.put("feedbackJson", feedbackJson);
                }
                String respBody = api.postJson("/api/v1/case-submissions/admin/" + caseId + "/approve", body.toString());
                JsonNode root = new ObjectMapper().readTree(respBody);
                JsonNode data = root.path("data");
                // Missing response fields become "" or 0. For example, label 精选, quota 12 and days
                // 15 give "审核通过（精选），已发放 12 个案例配额、15 天钻石". With quota 0 and days 15, the days
                // clause is appended straight after "审核通过".
                String qualityLabel = data.path("qualityLabel").asText("");
                int grantedQuota = data.path("quotaGranted").asInt(0);
                int grantedDays = data.path("rewardDaysGranted").asInt(0);
                StringBuilder sb = new StringBuilder("审核通过");
                if (!qualityLabel.isEmpty()) sb.append("（").append(qualityLabel).append("）");
                if (grantedQuota > 0) sb.append("，已发放 ").append(grantedQuota).append(" 个案例配额");
                if (grantedDays > 0) sb.append("、").append(grantedDays).append(" 天钻石");
                msg = sb.toString();
                ok = true;
            } catch (Exception e) {
                // Any exception, whether from the request or the response parsing, becomes an
                // error alert with the exception message.
                msg = "操作失败：" + e.getMessage();
                ok = false;
            }
            final boolean success = ok;
            final String message = msg;
            // The result alert is always shown on the FX thread. On failure the approval dialog
            // remains open, so the administrator can retry.
            Platform.runLater(() -> {
                Alert result = new Alert(success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, message, ButtonType.OK);
                result.initOwner(parent);
                result.setHeaderText(null);
                result.show();
                if (success) {
                    dialog.close();
                    // onSuccess runs on the FX thread after the dialog has closed, and only when
                    // the call succeeded.
                    if (onSuccess != null) onSuccess.run();
                }
            });
        });
        t.setDaemon(true);
        t.start();
    }
}
