/*
 * Builds a modal manager that lists each journal person as a card with the records linked to it,
 * and lets the user attach unassigned records or detach linked ones. The entry point builds the
 * window and hands its list container to a loader, which fetches persons and unassigned records on
 * a background task and then builds cards on the JavaFX thread. Each card's attach and remove
 * actions call the API off the UI thread and, on success, rerun that same loader, so the whole
 * list is rebuilt from fresh server data rather than patched in place.
 */
package com.welrinor.desktop.journal;

import com.welrinor.desktop.api2.JournalApi;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.JournalPerson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 人员管理对话框 - 按角色管理关联的排盘记录。
 */
public class PersonDialogs {

    public static void showPersonManager(Window owner, JournalApi api) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("人员管理");
        dialog.initOwner(owner);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        VBox content = new VBox(12);
        content.setStyle("-fx-padding: 16;");
        content.setPrefWidth(480);
        content.setPrefHeight(520);
        Label hint = new Label("每个角色可关联多条排盘记录；排盘记录改名后这里自动跟随。");
        hint.getStyleClass().addAll("text-secondary", "text-sm");
        hint.setWrapText(true);
        VBox listBox = new VBox(10);
        listBox.setPadding(new Insets(8, 0, 8, 0));
        ScrollPane scroll = new ScrollPane(listBox);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        content.getChildren().addAll(hint, scroll);
        dialog.getDialogPane().setContent(content);

        // Loading starts before showAndWait so the placeholder is already in place when the window
        // appears; showAndWait then blocks the caller until the user closes the manager.
        loadPersons(listBox, api, dialog);
        dialog.showAndWait();
    }

    /**
     * Clears the list and shows a loading placeholder before fetching, then replaces it with
     * either one card per person or a single error label. Calling it again is how every change in
     * this dialog is reflected.
     */
    private static void loadPersons(VBox listBox, JournalApi api, Dialog<Void> dialog) {
        // The refresh callback is this same method bound to the same container, passed down to
        // every card and row so a successful attach or detach can reload everything.
        Runnable refresh = () -> loadPersons(listBox, api, dialog);
        VBox loading = new VBox(new Label("加载中..."));
        loading.setAlignment(Pos.CENTER);
        loading.setPadding(new Insets(40));
        listBox.getChildren().setAll(loading);
        // Both API calls run on the background task, and a failure in either one shows only the
        // error label; no partial list is displayed.
        BackgroundTasks.runNamed("journal-persons", () -> {
            try {
                List<JournalPerson> persons = api.listPersons();
                List<Map<String, Object>> unassigned = api.listUnassignedRecords();
                // UI nodes are created and swapped in on the JavaFX thread, since the fetch ran
                // elsewhere.
                Platform.runLater(() -> {
                    // All cards share the same unassigned list from this load, and it is only
                    // renewed by the next refresh after a change.
                    List<Node> cards = persons.stream()
                            .map(person -> buildPersonCard(person, api, unassigned, dialog, refresh))
                            .toList();
                    listBox.getChildren().setAll(cards);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    Label err = new Label("加载失败：" + e.getMessage());
                    err.getStyleClass().add("text-secondary");
                    err.setPadding(new Insets(24));
                    listBox.getChildren().setAll(err);
                });
            }
        });
    }

    /**
     * Builds one card with a header of role label, a default badge for the self person, and an
     * attach button pushed right by a growing spacer, followed by one row per linked record or a
     * hint when there are none.
     */
    private static Node buildPersonCard(JournalPerson person, JournalApi api,
                                        List<Map<String, Object>> unassigned,
                                        Dialog<Void> dialog, Runnable refresh) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        Label roleLabel = new Label(person.getRoleLabel());
        roleLabel.getStyleClass().addAll("text-bold", "text-primary");
        header.getChildren().add(roleLabel);
        if (person.isSelf()) {
            Label badge = new Label("默认");
            badge.getStyleClass().addAll("badge", "badge-info");
            header.getChildren().add(badge);
        }
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        Button attach = new Button("+ 挂载");
        // With nothing unassigned, an information alert is shown instead of an empty picker;
        // otherwise the list is reloaded only when the picker reports that records were actually
        // attached.
        attach.setOnAction(e -> {
            if (unassigned.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "所有排盘记录都已归属，或还没有排盘记录", ButtonType.OK);
                alert.setHeaderText(null);
                JournalView.applyDialogStyle(alert);
                alert.showAndWait();
                return;
            }
            if (showAttachDialog(dialog.getOwner(), api, person, unassigned)) {
                refresh.run();
            }
        });
        header.getChildren().addAll(grow, attach);
        card.getChildren().add(header);

        if (person.getRecords().isEmpty()) {
            Label hint = new Label("未关联排盘记录");
            hint.getStyleClass().addAll("text-secondary", "text-sm");
            card.getChildren().add(hint);
        } else {
            for (JournalPerson.Record record : person.getRecords()) {
                card.getChildren().add(buildRecordRow(person, record, api, dialog, refresh));
            }
        }
        return card;
    }

    /**
     * Builds one record row showing its name, or a placeholder when the name is empty, a primary
     * badge when flagged, the customer id, and a remove button.
     */
    private static Node buildRecordRow(JournalPerson person, JournalPerson.Record record,
                                       JournalApi api, Dialog<Void> dialog, Runnable refresh) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(4, 0, 4, 0));
        VBox info = new VBox(2);
        HBox titleRow = new HBox(6);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        Label name = new Label(record.getName().isEmpty() ? "未命名" : record.getName());
        name.getStyleClass().addAll("text-semibold", "text-primary");
        titleRow.getChildren().add(name);
        if (record.isPrimary()) {
            Label primary = new Label("主盘");
            primary.getStyleClass().addAll("badge", "badge-warning");
            titleRow.getChildren().add(primary);
        }
        info.getChildren().add(titleRow);
        Label cid = new Label(record.getCustomerId());
        cid.getStyleClass().addAll("text-light", "text-xs");
        info.getChildren().add(cid);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        Button remove = new Button("移除");
        remove.getStyleClass().addAll("btn-ghost", "text-sm");
        // Removal asks for confirmation first; any reply other than OK, or closing the prompt,
        // does nothing.
        remove.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "将「" + (record.getName().isEmpty() ? "该记录" : record.getName())
                            + "」从「" + person.getRoleLabel() + "」移除？记录本身不会被删除。",
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setTitle("移除排盘记录");
            confirm.setHeaderText(null);
            confirm.initOwner(dialog.getOwner());
            JournalView.applyDialogStyle(confirm);
            confirm.showAndWait().ifPresent(reply -> {
                if (reply != ButtonType.OK) return;
                // The detach call runs in the background; success reloads the whole list, while
                // failure shows an error alert and leaves the list as it was.
                BackgroundTasks.runNamed("journal-detach", () -> {
                    try {
                        api.unassignRecord(person.getId(), record.getCustomerId());
                        Platform.runLater(refresh);
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            Alert a = new Alert(Alert.AlertType.ERROR, "移除失败：" + ex.getMessage(), ButtonType.OK);
                            a.setHeaderText(null);
                            JournalView.applyDialogStyle(a);
                            a.showAndWait();
                        });
                    }
                });
            });
        });
        row.getChildren().addAll(info, grow, remove);
        return row;
    }

    /** 挂接对话框：列出未归属记录，勾选后一次性挂接。 */
    @SuppressWarnings("unchecked")
    private static boolean showAttachDialog(Window owner, JournalApi api, JournalPerson person,
                                            List<Map<String, Object>> unassigned) {
        Dialog<List<String>> dialog = new Dialog<>();
        dialog.setTitle("选择排盘记录");
        dialog.initOwner(owner);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Every button maps to a null result, so the only non-null result is the one set after a
        // successful assign; showAndWait therefore returns a value only in that case.
        dialog.setResultConverter(buttonType -> null);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText("挂载");

        VBox list = new VBox(8);
        list.setStyle("-fx-padding: 12;");
        list.setPrefWidth(360);
        list.setPrefHeight(320);
        VBox checks = new VBox(6);
        checks.setPadding(new Insets(4));
        List<CheckBox> boxes = new ArrayList<>();
        // A missing customer id becomes an empty string and a missing name a placeholder, so each
        // box carries a non-null id in its user data for the selection step.
        for (Map<String, Object> rec : unassigned) {
            String customerId = rec.get("customerId") == null ? "" : rec.get("customerId").toString();
            String name = rec.get("name") == null ? "未命名" : rec.get("name").toString();
            CheckBox box = new CheckBox(name + "  " + customerId);
            box.setUserData(customerId);
            boxes.add(box);
            checks.getChildren().add(box);
        }
        ScrollPane scroll = new ScrollPane(checks);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        list.getChildren().add(scroll);
        dialog.getDialogPane().setContent(list);

        // A filter, rather than an action handler, runs before the dialog's default OK handling
        // and can stop it.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Keep the dialog open until the backend write completes; success closes it explicitly.
            event.consume();
            List<String> selected = new ArrayList<>();
            for (CheckBox box : boxes) {
                if (box.isSelected()) selected.add(box.getUserData().toString());
            }
            // With nothing ticked the dialog closes with no result, so the caller gets false and
            // skips the refresh.
            if (selected.isEmpty()) {
                dialog.close();
                return;
            }
            // The button stays disabled while the request runs so a second click cannot send the
            // same assignment twice; it is re-enabled only on failure so the user can retry.
            okButton.setDisable(true);
            BackgroundTasks.runNamed("journal-attach", () -> {
                try {
                    api.assignRecords(person.getId(), selected);
                    Platform.runLater(() -> {
                        dialog.setResult(selected);
                        dialog.close();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        okButton.setDisable(false);
                        Alert a = new Alert(Alert.AlertType.ERROR, "挂载失败：" + ex.getMessage(), ButtonType.OK);
                        a.setHeaderText(null);
                        JournalView.applyDialogStyle(a);
                        a.showAndWait();
                    });
                }
            });
        });
        // True means records were assigned and the caller should reload.
        return dialog.showAndWait().isPresent();
    }
}
