/*
 * Shows a modal JavaFX dialog where the user picks a stem and a branch character for each of four
 * pillars, pre-filled from the pillar strings passed in, and sends the chosen pairs with the
 * stored birth data to DesktopApiGateway.correctFourPillars. The OK button is intercepted so a
 * click never closes the dialog directly; submit checks the selections, runs the call on a daemon
 * thread and returns to the FX thread through Platform.runLater. If JsonUtils.parseTree accepts
 * the response, the raw JSON string becomes the dialog result and the dialog closes; otherwise an
 * error label appears and the dialog stays open.
 */
package com.welrinor.desktop.aiprompt;

import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.util.JsonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Window;

public class PillarCorrectionDialog extends Dialog<String> {

    /**
     * Ten options for every stem combo box, shown in this order in the dropdown.
     */
    private static final String[] stems = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    /**
     * Twelve options for every branch combo box, shown in this order in the dropdown.
     */
    private static final String[] branches = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    private final DesktopApiGateway api;

    private ComboBox<String> yearStem;
    private ComboBox<String> yearBranch;
    private ComboBox<String> monthStem;
    private ComboBox<String> monthBranch;
    private ComboBox<String> dayStem;
    private ComboBox<String> dayBranch;
    private ComboBox<String> hourStem;
    private ComboBox<String> hourBranch;

    /**
     * These birth-data fields are only stored and passed unchanged to the API in submit; the
     * dialog neither shows nor edits them.
     */
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final String gender;
    private final double longitude;
    private final double latitude;

    private Label errorLabel;
    private javafx.scene.control.ProgressIndicator progress;
    private Button okButton;

    public PillarCorrectionDialog(Window owner,
                                  String yearPillar,
                                  String monthPillar,
                                  String dayPillar,
                                  String hourPillar,
                                  int year,
                                  int month,
                                  int day,
                                  int hour,
                                  int minute,
                                  String gender,
                                  double longitude,
                                  double latitude,
                                  DesktopApiGateway api) {
        this.api = api;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.gender = gender;
        this.longitude = longitude;
        this.latitude = latitude;

        initOwner(owner);
        initModality(Modality.APPLICATION_MODAL);
        setTitle("四柱修正");

        DialogPane pane = getDialogPane();
        pane.getStyleClass().add("dialog-pane");
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // buildContent assigns the combo boxes, errorLabel and progress fields, so submit, setBusy
        // and showMessage depend on it having run here.
        pane.setContent(buildContent(yearPillar, monthPillar, dayPillar, hourPillar));

        Node okNode = pane.lookupButton(ButtonType.OK);
        Node cancelNode = pane.lookupButton(ButtonType.CANCEL);
        // lookupButton returns a Node; if it is not a Button, okButton stays null and no filter is
        // installed, so OK keeps the dialog's default closing.
        if (okNode instanceof Button) {
            ((Button) okNode).setText("确定");
            okButton = (Button) okNode;
        } else {
            okButton = null;
        }
        if (cancelNode instanceof Button) {
            ((Button) cancelNode).setText("取消");
        }

        // 拦截确定按钮的默认关闭，提交进行中时忽略重复点击
        AtomicBoolean busy = new AtomicBoolean(false);
        if (okButton != null) {
            // An event filter runs before the button's own action handling, so consuming the event
            // here stops the dialog from closing on OK.
            okButton.addEventFilter(ActionEvent.ACTION, e -> {
                if (busy.get()) {
                    e.consume();
                    return;
                }
                e.consume(); // 先阻断自动关闭
                submit(busy);
            });
        }

        // Both branches return null, so Cancel or closing the window yields a null result; a JSON
        // result comes only from setResult in submit.
        setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                return null; // 实际结果在 submit 中设置
            }
            return null;
        });
    }

    private VBox buildContent(String yearPillar,
                              String monthPillar,
                              String dayPillar,
                              String hourPillar) {
        VBox root = new VBox(16);
        root.setStyle("-fx-padding: 20 20 20 20;");
        root.setPrefWidth(440);

        Label title = new Label("手动修正四柱干支");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.getStyleClass().add("text-theme");

        Label hint = new Label("修改后点击确定，将基于修正后的四柱重新排盘。");
        hint.setWrapText(true);
        hint.getStyleClass().addAll("text-secondary", "text-base");

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(14);
        grid.setPadding(new javafx.geometry.Insets(8, 0, 8, 0));

        yearStem = createStemBox();
        yearBranch = createBranchBox();
        monthStem = createStemBox();
        monthBranch = createBranchBox();
        dayStem = createStemBox();
        dayBranch = createBranchBox();
        hourStem = createStemBox();
        hourBranch = createBranchBox();

        // For a null pillar or one shorter than two characters, both boxes stay empty, and submit
        // then refuses to send until the user picks values.
        fillPillar(yearStem, yearBranch, yearPillar);
        fillPillar(monthStem, monthBranch, monthPillar);
        fillPillar(dayStem, dayBranch, dayPillar);
        fillPillar(hourStem, hourBranch, hourPillar);

        // Row 0 holds the column headers; rows 1 to 4 hold the year, month, day and hour pillars
        // in that order.
        int row = 0;
        grid.add(createLightLabel("柱位"), 0, row);
        grid.add(createLightLabel("天干"), 1, row);
        grid.add(createLightLabel("地支"), 2, row);

        row++;
        grid.add(createBoldLabel("年柱"), 0, row);
        grid.add(yearStem, 1, row);
        grid.add(yearBranch, 2, row);

        row++;
        grid.add(createBoldLabel("月柱"), 0, row);
        grid.add(monthStem, 1, row);
        grid.add(monthBranch, 2, row);

        row++;
        grid.add(createBoldLabel("日柱"), 0, row);
        grid.add(dayStem, 1, row);
        grid.add(dayBranch, 2, row);

        row++;
        grid.add(createBoldLabel("时柱"), 0, row);
        grid.add(hourStem, 1, row);
        grid.add(hourBranch, 2, row);

        errorLabel = new Label();
        errorLabel.getStyleClass().addAll("text-danger", "text-base");
        // Stays hidden until showMessage first sets text on it.
        errorLabel.setVisible(false);

        progress = new javafx.scene.control.ProgressIndicator();
        progress.setPrefSize(18, 18);
        // Visible only while setBusy(true) is in effect during a pending call.
        progress.setVisible(false);

        HBox statusBar = new HBox(10, progress, errorLabel);
        statusBar.setAlignment(Pos.CENTER_LEFT);

        root.getChildren().addAll(title, hint, grid, statusBar);
        return root;
    }

    private void submit(AtomicBoolean busy) {
        // The pairs are joined before the null check, so an empty box gives text such as "null子";
        // the check below returns before any such string is sent.
        String yp = yearStem.getValue() + yearBranch.getValue();
        String mp = monthStem.getValue() + monthBranch.getValue();
        String dp = dayStem.getValue() + dayBranch.getValue();
        String hp = hourStem.getValue() + hourBranch.getValue();

        if (yearStem.getValue() == null || yearBranch.getValue() == null
                || monthStem.getValue() == null || monthBranch.getValue() == null
                || dayStem.getValue() == null || dayBranch.getValue() == null
                || hourStem.getValue() == null || hourBranch.getValue() == null) {
            showMessage("请完整选择四柱的天干与地支", true);
            return;
        }

        // The flag is set before the thread starts, so a second click that arrives meanwhile is
        // consumed by the OK filter.
        busy.set(true);
        setBusy(true);

        runAsync(() -> {
            try {
                // Runs on the background thread; every UI change goes through Platform.runLater.
                String json = api.correctFourPillars(yp, mp, dp, hp, year, month, day, hour, minute, gender, longitude, latitude);
                Platform.runLater(() -> {
                    // The busy state is cleared before the response is checked, so after a failure
                    // the user can press OK again to retry.
                    busy.set(false);
                    setBusy(false);
                    // This parse only checks the response; its return value is discarded. If it
                    // fails, the error message is shown and the dialog stays open.
                    try {
                        JsonUtils.parseTree(json);
                    } catch (Exception ex) {
                        showMessage("修正失败，请稍后重试", true);
                        return;
                    }
                    // The result is the raw response string, not the parsed tree.
                    setResult(json);
                    close();
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    busy.set(false);
                    setBusy(false);
                    showMessage("修正失败，请稍后重试", true);
                });
            }
        });
    }

    /**
     * Disabling OK gives visual feedback; the AtomicBoolean in the filter is what actually rejects
     * repeat clicks.
     */
    private void setBusy(boolean busy) {
        if (okButton != null) {
            okButton.setDisable(busy);
        }
        progress.setVisible(busy);
    }

    private void runAsync(Runnable task) {
        // A daemon thread does not keep the JVM running if the application exits while a call is
        // still pending.
        Thread t = new Thread(task, "welrinor-correct");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Both style classes are removed before one is added, so repeated calls never stack styles;
     * every call in this class passes true, giving the danger style.
     */
    private void showMessage(String text, boolean isError) {
        errorLabel.setText(text);
        errorLabel.getStyleClass().removeAll("text-danger", "text-theme");
        errorLabel.getStyleClass().add(isError ? "text-danger" : "text-theme");
        errorLabel.setVisible(true);
    }

    /**
     * Takes the first character as the stem and the second as the branch, e.g. "甲子" gives 甲 and 子;
     * any characters after the second are ignored.
     */
    private void fillPillar(ComboBox<String> stem, ComboBox<String> branch, String pillar) {
        if (pillar == null || pillar.length() < 2) {
            return;
        }
        stem.setValue(pillar.substring(0, 1));
        branch.setValue(pillar.substring(1, 2));
    }

    /**
     * Same settings as createBranchBox except that its items are the ten stems.
     */
    private ComboBox<String> createStemBox() {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(stems);
        box.getStyleClass().add("text-md");
        box.setPrefWidth(110);
        return box;
    }

    /**
     * Same settings as createStemBox except that its items are the twelve branches.
     */
    private ComboBox<String> createBranchBox() {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().addAll(branches);
        box.getStyleClass().add("text-md");
        box.setPrefWidth(110);
        return box;
    }

    /**
     * Used for the grid's header row.
     */
    private Label createLightLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("text-light", "text-sm");
        return label;
    }

    /**
     * Used for the pillar name in column 0 of each pillar row.
     */
    private Label createBoldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().addAll("text-md", "text-bold");
        return label;
    }
}
