/*
 * Opens one non-modal window per knowledge category, listing entry names with a search box on the
 * left and the selected entry's formatted text on the right. openWindows maps a category key to
 * its open Stage, so a repeat openCategory call raises the existing window instead of building
 * another; the mapping is dropped when the window closes. Detail text comes from
 * KnowledgeDetailDialog.buildDetailText, looked up by the selected name.
 */
package com.welrinor.desktop.aiprompt;

import com.welrinor.desktop.api2.KnowledgeCache.KnowledgeEntry;
import com.welrinor.desktop.bazi.ui.KnowledgeLinks;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.util.AppIcons;
import com.welrinor.desktop.util.ThemeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 通用知识列表窗口，供各分类大全共用。
 * 支持单例（已打开则置顶）及搜索过滤。
 */
public class KnowledgeListWindow {

    /**
     * Entries are added just before a window is shown and removed by the close-request and hidden
     * handlers, so a hidden window is not raised again.
     */
    private static final Map<String, Stage> openWindows = new HashMap<>();

    private KnowledgeListWindow() {}

    /** 打开并显示分类大全 */
    public static void openCategory(KnowledgeDetailDialog.KnowledgeCategory category) {
        // If a window is already open for this key, it is raised and the call ends without
        // reloading entries.
        Stage existing = openWindows.get(category.key);
        if (existing != null) {
            existing.toFront();
            return;
        }

        String title = category.title;

        List<KnowledgeEntry> entries = category.loadEntries();
        boolean isDefaultCategory = category.isDefault();
        // With no entries, nothing is shown or registered, so a later call loads again.
        if (entries == null || entries.isEmpty()) return;

        Label lblTitle = new Label(title);
        lblTitle.setFont(Font.font("System", FontWeight.BOLD, 16));
        lblTitle.getStyleClass().add("text-theme");

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(10, lblTitle, headerSpacer);
        header.setAlignment(Pos.CENTER_LEFT);

        // 管理员编辑按钮
        if (AppState.getInstance().isAdmin()) {
            Button btnEdit = new Button("管理编辑");
            btnEdit.getStyleClass().add("btn-ghost");
            btnEdit.setOnAction(e -> KnowledgeEditor.open(category));
            header.getChildren().add(btnEdit);
        }

        header.setPadding(new Insets(12, 16, 8, 16));

        TextField searchField = new TextField();
        // The prompt drops "大全" from the title, e.g. "神煞大全" gives "搜索神煞名称".
        searchField.setPromptText("搜索" + title.replace("大全", "") + "名称");
        searchField.getStyleClass().add("dlg-field");

        ObservableList<String> nameList = FXCollections.observableList(
                entries.stream().map(e -> e.name).toList());

        // The filter keeps names that contain the trimmed query as a case-sensitive substring; a
        // null or blank query shows every name.
        FilteredList<String> filteredNames = new FilteredList<>(nameList, s -> true);
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            filteredNames.setPredicate(name -> newVal == null || newVal.isBlank()
                    || name.contains(newVal.trim()));
        });

        ListView<String> listView = new ListView<>(filteredNames);
        listView.getStyleClass().add("text-base");
        listView.setPrefWidth(190);
        // Cells are reused for different items, so all three colour classes are removed before one
        // is added. Only the shensha category asks KnowledgeLinks for a class per name; other
        // categories get gods-normal.
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("gods-good", "gods-bad", "gods-normal");
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    if (isDefaultCategory) {
                        // 仅神煞分类使用吉凶颜色
                        getStyleClass().add(KnowledgeLinks.godsStyleClass(item));
                    } else {
                        getStyleClass().add("gods-normal");
                    }
                }
            }
        });

        VBox listPanel = new VBox(8, searchField, listView);
        listPanel.setPadding(new Insets(12, 0, 16, 16));
        VBox.setVgrow(listView, Priority.ALWAYS);

        Label lblDetail = new Label();
        lblDetail.getStyleClass().addAll("text-theme", "text-bold", "text-lg");

        TextArea detailArea = new TextArea();
        detailArea.setEditable(false);
        detailArea.setWrapText(true);
        detailArea.getStyleClass().addAll("knowledge-detail-text", "text-base");
        VBox.setVgrow(detailArea, Priority.ALWAYS);

        VBox detailPanel = new VBox(16, lblDetail, detailArea);
        detailPanel.setPadding(new Insets(12, 16, 16, 20));
        detailPanel.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(detailPanel, Priority.ALWAYS);

        // A null selection, or a name with no matching entry, clears the detail pane.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            KnowledgeEntry entry = findEntry(entries, newVal);
            if (entry == null) {
                lblDetail.setText("");
                detailArea.setText("");
                return;
            }
            lblDetail.setText(entry.name);
            detailArea.setText(KnowledgeDetailDialog.buildDetailText(entry));
        });
        // Selecting after the listener is attached makes the first entry's details appear when the
        // window opens.
        listView.getSelectionModel().selectFirst();

        HBox content = new HBox(12, listPanel, detailPanel);
        content.setPrefSize(760, 540);
        VBox root = new VBox(0, header, content);

        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.NONE);
        Scene scene = new Scene(root);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
        AppIcons.applyAppIcon(stage);
        // Both handlers remove the key, so the map is cleared whether the user closes the window
        // or code hides it.
        stage.setOnCloseRequest(e -> openWindows.remove(category.key));
        stage.setOnHidden(e -> openWindows.remove(category.key));
        openWindows.put(category.key, stage);
        stage.show();
    }

    /**
     * Matches on the exact name and returns the first hit, so entries sharing a name all show the
     * first one's details; a null name returns null.
     */
    private static KnowledgeEntry findEntry(List<KnowledgeEntry> entries, String name) {
        if (name == null) return null;
        for (KnowledgeEntry e : entries) {
            if (name.equals(e.name)) return e;
        }
        return null;
    }
}
