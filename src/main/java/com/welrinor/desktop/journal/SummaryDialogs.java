/*
 * Shows a read-only monthly or yearly journal summary, selected by the scope string, for a given
 * person and customer. A year picker, plus a month picker in month scope, writes the chosen period
 * string into a one-element array that the query button and the first load read. The loader
 * locates the text area and meta label by their positions in the content box, fetches the summary
 * on a background task, and fills both on the JavaFX thread. A copy button puts the shown text on
 * the system clipboard.
 */
package com.welrinor.desktop.journal;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api2.JournalApi;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 月度/年度汇总对话框
 */
public class SummaryDialogs {

    public static void showSummaryDialog(Window owner, String scope, JournalApi api,
                                          String personId, String customerId, String title) {
        Dialog<Void> dialog = new Dialog<>();
        // Any scope other than "MONTH" is treated as yearly, both here and in the picker branch
        // below.
        dialog.setTitle(("MONTH".equals(scope) ? "月度汇总" : "年度汇总") + " · " + title);
        dialog.initOwner(owner);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        VBox content = new VBox(10);
        content.setStyle("-fx-padding: 16;");
        content.setPrefWidth(640);
        content.setPrefHeight(560);

        // 周期选择器
        HBox controlBar = new HBox(8);
        controlBar.setAlignment(Pos.CENTER_LEFT);

        LocalDate today = LocalDate.now();
        // A one-element array lets the picker lambdas and the query button share and update the
        // current period.
        final String[] period = new String[1];

        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("text-title");

        if ("MONTH".equals(scope)) {
            ComboBox<Integer> yearCombo = new ComboBox<>();
            // The year picker covers 2000 through the current year and starts on the current year.
            for (int y = 2000; y <= today.getYear(); y++) yearCombo.getItems().add(y);
            yearCombo.setValue(today.getYear());

            ComboBox<Integer> monthCombo = new ComboBox<>();
            for (int m = 1; m <= 12; m++) monthCombo.getItems().add(m);
            monthCombo.setValue(today.getMonthValue());

            controlBar.getChildren().addAll(yearCombo, new Label("年"), monthCombo, new Label("月"));

            Runnable updatePeriod = () -> {
                // Month values are zero-padded, so month 3 becomes "03" and the period reads as
                // the year, a dash and "03".
                period[0] = yearCombo.getValue() + "-" + String.format("%02d", monthCombo.getValue());
                titleLabel.setText(period[0]);
            };
            yearCombo.setOnAction(e -> updatePeriod.run());
            monthCombo.setOnAction(e -> updatePeriod.run());
            // Run once up front so the period is set before the initial load below.
            updatePeriod.run();

            Button searchBtn = new Button("查询");
            searchBtn.getStyleClass().add("btn-primary");
            // Changing a picker only updates the period and title; data is fetched only when this
            // button is clicked.
            searchBtn.setOnAction(e -> loadSummary(api, scope, period[0], personId, customerId, dialog, content));
            controlBar.getChildren().add(searchBtn);
        } else {
            ComboBox<Integer> yearCombo = new ComboBox<>();
            for (int y = 2000; y <= today.getYear(); y++) yearCombo.getItems().add(y);
            yearCombo.setValue(today.getYear());

            controlBar.getChildren().addAll(yearCombo, new Label("年"));

            Runnable updatePeriod = () -> {
                period[0] = String.valueOf(yearCombo.getValue());
                titleLabel.setText(period[0]);
            };
            yearCombo.setOnAction(e -> updatePeriod.run());
            updatePeriod.run();

            Button searchBtn = new Button("查询");
            searchBtn.getStyleClass().add("btn-primary");
            searchBtn.setOnAction(e -> loadSummary(api, scope, period[0], personId, customerId, dialog, content));
            controlBar.getChildren().add(searchBtn);
        }

        // 元信息标签与用于展示汇总内容的 TextArea
        Label metaLabel = new Label();
        metaLabel.getStyleClass().addAll("text-theme", "text-sm");

        TextArea summaryArea = new TextArea();
        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(20);
        VBox.setVgrow(summaryArea, Priority.ALWAYS);

        // 复制按钮
        Button copyBtn = new Button("复制 Markdown");
        copyBtn.setOnAction(e -> {
            String text = summaryArea.getText();
            // Nothing is copied while the area is empty; a loading or error message is still
            // copied, since only emptiness is checked.
            if (!text.isEmpty()) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString(text);
                Clipboard.getSystemClipboard().setContent(cc);
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "已复制到剪贴板",
                    ButtonType.OK);
                alert.setHeaderText(null);
                JournalView.applyDialogStyle(alert);
                alert.showAndWait();
            }
        });

        // The order here matters: loadSummary reads the meta label at index 2 and the text area at
        // index 3, so reordering these children breaks it.
        content.getChildren().addAll(controlBar, titleLabel, metaLabel, summaryArea, copyBtn);
        dialog.getDialogPane().setContent(content);

        loadSummary(api, scope, period[0], personId, customerId, dialog, content);

        dialog.showAndWait();
    }

    /**
     * Resets the area to a loading message and clears the meta label, then fetches the summary for
     * the given scope and period. Missing fields default to empty text, an empty ganZhi label and
     * a count of 0.
     */
    private static void loadSummary(JournalApi api, String scope, String period,
                                     String personId, String customerId,
                                     Dialog<Void> dialog, VBox root) {
        TextArea summaryArea = (TextArea) root.getChildren().get(3);
        Label metaLabel = (Label) root.getChildren().get(2);

        summaryArea.setText("加载中...");
        metaLabel.setText("");

        BackgroundTasks.runNamed("journal-summary", () -> {
            try {
                JsonNode result = api.getSummary(scope, period, personId, customerId);
                // A null response is turned into an exception so it takes the same error path and
                // its message is shown.
                if (result == null) {
                    throw new RuntimeException("暂无数据");
                }
                String md = result.has("content") ? result.get("content").asText() : "";
                String ganZhi = result.has("ganZhiLabel") ? result.get("ganZhiLabel").asText() : "";
                int count = result.has("entryCount") ? result.get("entryCount").asInt() : 0;

                Platform.runLater(() -> {
                    // Empty content shows a no-entries message; the meta line shows the label and
                    // count, for example 5 entries give "共 5 条".
                    summaryArea.setText(md.isEmpty() ? "该期暂无日记" : md);
                    metaLabel.setText(ganZhi + " · 共 " + count + " 条");
                });
            } catch (Exception e) {
                // On failure only the text area changes, so the meta label stays blank after the
                // earlier reset.
                Platform.runLater(() -> {
                    summaryArea.setText("加载失败：" + e.getMessage());
                });
            }
        });
    }
}
