/*
 * A settings window with two columns of check boxes that choose which owner-feedback fields and
 * which reviewer fields of a FeedbackData are shown. setFeedbackData copies the nineteen show
 * flags into a map and builds the scene. Each check box updates its key in that map when toggled,
 * and the Done button copies the map back into the data, runs the done listener and closes. The
 * scene is built inside setFeedbackData, so that call must come before the stage is shown. Closing
 * the window any other way leaves the data unchanged.
 */
package com.welrinor.desktop.feedback.ui;

import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.util.ThemeManager;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 显示设置弹窗
 * 双列布局；完成按钮（右对齐）
 */
public class FeedbackSettingsDialog extends Stage {

    /**
     * Held only for the write-back in applyAndClose.
     */
    private FeedbackData feedbackData;
    private Runnable onDone;

    /**
     * Working copy of the flags, keyed by the FeedbackData property names; toggles stay here until
     * Done is pressed.
     */
    private final Map<String, Boolean> visibleFlags = new LinkedHashMap<>();

    public FeedbackSettingsDialog() {
        // WINDOW_MODAL blocks input to the owner window hierarchy; with no owner set, the stage
        // behaves as non-modal.
        initModality(Modality.WINDOW_MODAL);
        setResizable(false);
        setTitle("显示设置");
    }

    /**
     * Null data throws as soon as the first flag is read. The flags must be in the map before
     * buildUi runs, because each check box reads its initial state from the map.
     */
    public void setFeedbackData(FeedbackData feedbackData) {
        this.feedbackData = feedbackData;
        // 初始化 visibleFlags
        visibleFlags.put("showOccupation", feedbackData.isShowOccupation());
        visibleFlags.put("showEducation", feedbackData.isShowEducation());
        visibleFlags.put("showWealth", feedbackData.isShowWealth());
        visibleFlags.put("showMarriage", feedbackData.isShowMarriage());
        visibleFlags.put("showHealth", feedbackData.isShowHealth());
        visibleFlags.put("showFamily", feedbackData.isShowFamily());
        visibleFlags.put("showTemperament", feedbackData.isShowTemperament());
        visibleFlags.put("showIndustry", feedbackData.isShowIndustry());
        visibleFlags.put("showCurrentStatus", feedbackData.isShowCurrentStatus());
        visibleFlags.put("showWangShui", feedbackData.isShowWangShui());
        visibleFlags.put("showGeJu1", feedbackData.isShowGeJu1());
        visibleFlags.put("showGeJu2", feedbackData.isShowGeJu2());
        visibleFlags.put("showGeJu3", feedbackData.isShowGeJu3());
        visibleFlags.put("showXiYongShen1", feedbackData.isShowXiYongShen1());
        visibleFlags.put("showXiYongShen2", feedbackData.isShowXiYongShen2());
        visibleFlags.put("showXiYongShen3", feedbackData.isShowXiYongShen3());
        visibleFlags.put("showJiShen1", feedbackData.isShowJiShen1());
        visibleFlags.put("showJiShen2", feedbackData.isShowJiShen2());
        visibleFlags.put("showJiShen3", feedbackData.isShowJiShen3());
        buildUi();
    }

    public void setDoneListener(Runnable doneListener) {
        this.onDone = doneListener;
    }

    private void buildUi() {
        VBox root = new VBox(10);
        root.setPadding(new javafx.geometry.Insets(16));
        root.getStyleClass().add("fb-root");

        // 标题
        Label titleLabel = new Label("显示设置");
        titleLabel.getStyleClass().add("fb-title");

        // 双列布局
        HBox columnsBox = new HBox(24);
        columnsBox.setAlignment(Pos.TOP_CENTER);

        // 左列：命主反馈
        VBox leftCol = new VBox(6);
        Label leftTitle = new Label("命主反馈");
        leftTitle.getStyleClass().add("fb-col-title");
        leftCol.getChildren().addAll(
                leftTitle,
                buildCheckBox("职业", "showOccupation"),
                buildCheckBox("行业", "showIndustry"),
                buildCheckBox("学历", "showEducation"),
                buildCheckBox("财富", "showWealth"),
                buildCheckBox("婚姻", "showMarriage"),
                buildCheckBox("目前现状", "showCurrentStatus"),
                buildCheckBox("健康状态", "showHealth"),
                buildCheckBox("六亲状况", "showFamily"),
                buildCheckBox("性情描述", "showTemperament")
        );

        // 右列：师傅点评
        VBox rightCol = new VBox(6);
        Label rightTitle = new Label("师傅点评");
        rightTitle.getStyleClass().add("fb-col-title");
        rightCol.getChildren().addAll(
                rightTitle,
                buildCheckBox("旺衰", "showWangShui"),
                buildGroupTitle("格局类"),
                buildCheckBox("格局(一)", "showGeJu1"),
                buildCheckBox("格局(二)", "showGeJu2"),
                buildCheckBox("格局(三)", "showGeJu3"),
                buildGroupTitle("喜用神类"),
                buildCheckBox("喜(一)", "showXiYongShen1"),
                buildCheckBox("喜(二)", "showXiYongShen2"),
                buildCheckBox("喜(三)", "showXiYongShen3"),
                buildGroupTitle("忌神类"),
                buildCheckBox("忌(一)", "showJiShen1"),
                buildCheckBox("忌(二)", "showJiShen2"),
                buildCheckBox("忌(三)", "showJiShen3")
        );

        columnsBox.getChildren().addAll(
                leftCol,
                new Separator(Orientation.VERTICAL),
                rightCol
        );

        // 底部按钮区（完成按钮，右对齐）
        HBox bottomBar = new HBox();
        bottomBar.setAlignment(Pos.CENTER_RIGHT);
        // The growing spacer pushes the Done button to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button doneBtn = new Button("完成");
        doneBtn.getStyleClass().add("fb-btn-primary");
        doneBtn.setOnAction(e -> applyAndClose());
        bottomBar.getChildren().addAll(spacer, doneBtn);

        root.getChildren().addAll(titleLabel, columnsBox, bottomBar);

        // Fixed 520 by 560 scene on a non-resizable stage, styled with the stylesheets from
        // ThemeManager.
        Scene scene = new Scene(root, 520, 560);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        setScene(scene);
    }

    private Label buildGroupTitle(String title) {
        Label lbl = new Label(title);
        lbl.getStyleClass().add("fb-group-title");
        return lbl;
    }

    /**
     * A key missing from the map, or mapped to null, starts unchecked, because Boolean.TRUE.equals
     * returns false for null; the listener keeps the map in step with the box.
     */
    private CheckBox buildCheckBox(String label, String key) {
        CheckBox cb = new CheckBox(label);
        boolean initial = Boolean.TRUE.equals(visibleFlags.get(key));
        cb.setSelected(initial);
        cb.getStyleClass().add("fb-control");
        cb.selectedProperty().addListener((obs, old, newVal) -> {
            visibleFlags.put(key, newVal);
        });
        return cb;
    }

    /**
     * Every key read here was put in setFeedbackData, and the check box listeners store only
     * non-null values, so no get returns null.
     */
    private void applyAndClose() {
        // 直接写回 feedbackData
        if (feedbackData != null) {
            feedbackData.setShowOccupation(visibleFlags.get("showOccupation"));
            feedbackData.setShowEducation(visibleFlags.get("showEducation"));
            feedbackData.setShowWealth(visibleFlags.get("showWealth"));
            feedbackData.setShowMarriage(visibleFlags.get("showMarriage"));
            feedbackData.setShowHealth(visibleFlags.get("showHealth"));
            feedbackData.setShowFamily(visibleFlags.get("showFamily"));
            feedbackData.setShowTemperament(visibleFlags.get("showTemperament"));
            feedbackData.setShowIndustry(visibleFlags.get("showIndustry"));
            feedbackData.setShowCurrentStatus(visibleFlags.get("showCurrentStatus"));
            feedbackData.setShowWangShui(visibleFlags.get("showWangShui"));
            feedbackData.setShowGeJu1(visibleFlags.get("showGeJu1"));
            feedbackData.setShowGeJu2(visibleFlags.get("showGeJu2"));
            feedbackData.setShowGeJu3(visibleFlags.get("showGeJu3"));
            feedbackData.setShowXiYongShen1(visibleFlags.get("showXiYongShen1"));
            feedbackData.setShowXiYongShen2(visibleFlags.get("showXiYongShen2"));
            feedbackData.setShowXiYongShen3(visibleFlags.get("showXiYongShen3"));
            feedbackData.setShowJiShen1(visibleFlags.get("showJiShen1"));
            feedbackData.setShowJiShen2(visibleFlags.get("showJiShen2"));
            feedbackData.setShowJiShen3(visibleFlags.get("showJiShen3"));
        }
        // The listener runs after the write-back, so it sees the new flags, and before the stage
        // closes.
        if (onDone != null) onDone.run();
        close();
    }
}
