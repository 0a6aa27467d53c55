/*
 * Lets an administrator edit one category of knowledge entries at a time in a standalone window.
 * Edits go into the in-memory list `items` and reach the server only on an explicit save. The
 * detail pane edits the entry at `selectedIndex`, and `commitEdits` copies the pane back into
 * `items` before selection changes, adds and saves. The `loading`, `committing` and
 * `revertingCategory` flags stop listeners fired by programmatic updates from marking edits or
 * re-entering handlers. Save and reset run their HTTP call on a daemon thread and apply results on
 * the JavaFX thread through `Platform.runLater`, while `setBusy` disables the buttons. `dirty` and
 * `confirmDiscard` guard closing, category switching and reset.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.aiprompt.KnowledgeDetailDialog.KnowledgeCategory;
import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * 知识库编辑器（管理员在线编辑）—— 独立窗口。
 *
 * <p>条目改完点「保存到云端」，整组写回服务器并缓存到本地。「恢复内置」删除云端版本、回退到程序内置默认。
 *
 * <p>编辑器遵循「切换/关闭前拦截未保存修改」的不变量：所有改动先落入内存条目集，显式保存才写云端。
 */
public class KnowledgeEditor {

    /** 已打开的编辑器窗口（key = 类别标识），避免重复打开。 */
    private static final Map<String, Stage> openWindows = new HashMap<>();

    /** JSON 解析用。 */
    private static final ObjectMapper mapper = new ObjectMapper();

    // ─── 状态 ───

    private Stage stage;
    /**
     * Category currently shown. It is also the key the stage is registered under in `openWindows`
     * and the path segment used by save and reset requests.
     */
    private KnowledgeCategory category;
    /** 当前类别的条目集（内存编辑态）。引用由 FilteredList/ListView 绑定，改动位置不重建。 */
    private final ObservableList<KnowledgeCache.KnowledgeEntry> items =
            FXCollections.observableArrayList();
    /** 搜索过滤视图；选中项按 {@link #items} 的索引换算。 */
    private FilteredList<KnowledgeCache.KnowledgeEntry> filteredItems;
    /** 选中条目在 {@link #items} 中的索引；-1 表示未选中。 */
    private int selectedIndex = -1;
    private boolean dirty = false;            // 未保存修改标记
    /**
     * `saveToCloud` snapshots this count and clears `dirty` only if it is unchanged when the
     * response arrives, so edits made during the request stay marked.
     */
    private int editCount = 0;                // 每次标记修改时递增
    private boolean revertingCategory = false; // 回退类别切换时抑制回调递归
    /**
     * Set by `showItem`, `loadCategory` and reset, so the `setText` calls they make are not
     * counted as user edits.
     */
    private boolean loading = false;          // 程序驱动更新 UI 时抑制 dirty 传播
    private boolean committing = false;       // commitEdits 写回时抑制 ListView 的回写（替换式 set() 会立刻触发一次 select 事件）

    // ─── UI 控件 ───

    private ComboBox<KnowledgeCategory> categoryBox;
    private TextField searchField;
    private ListView<KnowledgeCache.KnowledgeEntry> itemList;
    private TextField nameField;
    private TextField typeField;
    private TextArea summaryArea;
    private VBox sectionsBox;
    private Label statusLabel;
    private Button saveButton;
    private Button resetButton;

    /**
     * Instances are created only through `open`.
     */
    private KnowledgeEditor() {}

    /**
     * 打开指定类别的编辑器（同类别窗口已开则前置）。
     * 须在 JavaFX Application Thread 上调用。
     */
    public static void open(KnowledgeCategory category) {
        // Looks up by category key. The window is added to `openWindows` by `loadCategory` inside
        // `buildUi`, not here.
        Stage existing = openWindows.get(category.key);
        if (existing != null) {
            existing.toFront();
            return;
        }
        KnowledgeEditor editor = new KnowledgeEditor();
        editor.category = category;
        editor.buildUi();
    }

    // ─── UI 构建 ───

    private void buildUi() {
        // 类别下拉
        categoryBox = new ComboBox<>(FXCollections.observableArrayList(KnowledgeCategory.values()));
        // The value is set before the action handler is attached, so the initial value does not
        // run `onCategoryChanged`.
        categoryBox.setValue(category);
        categoryBox.setConverter(new StringConverter<KnowledgeCategory>() {
            @Override
            public String toString(KnowledgeCategory cat) {
                return cat == null ? "" : cat.title;
            }

            @Override
            public KnowledgeCategory fromString(String s) {
                // The combo box is not made editable, so typed text never has to be converted
                // back.
                return null;
            }
        });
        categoryBox.setOnAction(e -> onCategoryChanged());

        // 搜索 + 状态 + 操作按钮
        searchField = new TextField();
        searchField.setPromptText("搜索条目名称");
        searchField.setPrefWidth(150);

        statusLabel = new Label();
        statusLabel.getStyleClass().add("text-secondary");
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        resetButton = new Button("恢复内置");
        resetButton.setOnAction(e -> resetToBuiltin());
        saveButton = new Button("保存到云端");
        saveButton.getStyleClass().add("btn-primary");
        saveButton.setOnAction(e -> saveToCloud());
        Button closeButton = new Button("关闭");
        closeButton.setOnAction(e -> closeWindow());

        HBox toolbar = new HBox(10, categoryBox, searchField, statusLabel,
                resetButton, saveButton, closeButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12, 14, 8, 14));

        // 左侧条目列表
        Button addButton = new Button("+ 新增条目");
        addButton.getStyleClass().add("btn-ghost");
        addButton.setMaxWidth(Double.MAX_VALUE);
        addButton.setOnAction(e -> addItem());

        filteredItems = new FilteredList<>(items, entry -> true);
        // A blank query shows every entry. Otherwise it keeps entries whose name contains the
        // trimmed query, case-sensitively; entries with a null name are hidden. Example: the query
        // " 五行 " keeps "五行生克".
        searchField.textProperty().addListener((obs, oldValue, newValue) ->
                filteredItems.setPredicate(e -> newValue == null || newValue.isBlank()
                        || (e.name != null && e.name.contains(newValue.trim()))));

        // The list shows the filtered view, so its positions can differ from those in `items`. The
        // listener maps the selected object back with `items.indexOf`.
        itemList = new ListView<>(filteredItems);
        itemList.getStyleClass().add("text-base");
        itemList.setPrefWidth(240);
        itemList.setCellFactory(lv -> new ItemCell());
        itemList.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            // Ignores selection events caused by code. Example: `commitEdits` replaces the
            // selected entry with `items.set`, which fires this listener; without the guard it
            // would commit and reload mid-update.
            if (loading || committing || revertingCategory) return;
            selectItem(newItem == null ? -1 : items.indexOf(newItem));
        });

        VBox leftPane = new VBox(8, addButton, itemList);
        leftPane.setPadding(new Insets(0, 8, 12, 14));
        VBox.setVgrow(itemList, Priority.ALWAYS);

        // 右侧详情区：名称 / 类型 / 概要 + 分节区
        nameField = new TextField();
        typeField = new TextField();
        summaryArea = new TextArea();
        summaryArea.setWrapText(true);
        summaryArea.setPrefRowCount(3);

        sectionsBox = new VBox(8);
        Button addSectionButton = new Button("+ 添加小节");
        addSectionButton.getStyleClass().add("btn-ghost");
        // A blank row still marks the editor dirty, although a row left untitled is dropped at
        // commit.
        addSectionButton.setOnAction(e -> {
            sectionsBox.getChildren().add(new SectionRow("", ""));
            markDirty();
        });
        Button deleteItemButton = new Button("删除此条目");
        deleteItemButton.getStyleClass().add("btn-danger");
        deleteItemButton.setOnAction(e -> deleteItem());

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        ColumnConstraints labelCol = new ColumnConstraints(56);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);
        grid.addRow(0, new Label("名称"), nameField);
        grid.addRow(1, new Label("类型"), typeField);

        VBox right = new VBox(10, grid,
                new Label("概要"), summaryArea,
                new Label("分节（按显示顺序，支持多行）"), sectionsBox,
                addSectionButton, deleteItemButton);
        right.setPadding(new Insets(0, 16, 14, 8));

        ScrollPane rightScroll = new ScrollPane(right);
        rightScroll.setFitToWidth(true);
        rightScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(rightScroll, Priority.ALWAYS);

        HBox mainArea = new HBox(8, leftPane, rightScroll);

        VBox root = new VBox(0, toolbar, mainArea);
        Scene scene = new Scene(root, 1000, 700);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        stage = new Stage();
        stage.setTitle("知识库管理（管理员）");
        stage.setScene(scene);
        stage.initModality(Modality.NONE);
        com.welrinor.desktop.util.AppIcons.applyAppIcon(stage);
        // Consuming the event keeps the window open. The map entry is removed only when the user
        // agrees to discard.
        stage.setOnCloseRequest(e -> {
            if (!confirmDiscard()) {
                e.consume();   // 取消关闭：保留未保存的修改
                return;
            }
            openWindows.remove(category.key);
        });
        // Also covers `stage.close()` from `closeWindow`, which hides the window without sending a
        // close request.
        stage.setOnHidden(e -> openWindows.remove(category.key));

        // 详情区字段改动 → 标记未保存
        nameField.textProperty().addListener((obs, o, n) -> {
            if (!loading) markDirty();
        });
        typeField.textProperty().addListener((obs, o, n) -> {
            if (!loading) markDirty();
        });
        summaryArea.textProperty().addListener((obs, o, n) -> {
            if (!loading) markDirty();
        });

        // Registers the window and fills the list before it is shown.
        loadCategory(category);
        stage.show();
    }

    // ─── 类别 / 条目操作 ───

    /** 加载指定类别的条目集到编辑器。 */
    private void loadCategory(KnowledgeCategory cat) {
        loading = true;
        try {
            commitEdits();
            this.category = cat;
            // The window is registered under the category it shows, the key the close handlers remove.
            openWindows.values().remove(stage);
            openWindows.put(cat.key, stage);
            items.setAll(KnowledgeCache.getSet(cat.key));
            this.selectedIndex = -1;
            sectionsBox.getChildren().clear();
            setEditorEnabled(false);
            // Runs while `loading` is true, so the selection listener ignores it.
            itemList.getSelectionModel().clearSelection();
            // A freshly loaded category starts clean.
            dirty = false;
            updateStatus();
        } finally {
            loading = false;
        }
        // Runs after `loading` is reset, so the listener reacts and calls `selectItem(0)`. Since
        // `selectedIndex` is already -1, the commit inside it writes nothing.
        if (!items.isEmpty()) itemList.getSelectionModel().select(0);
    }

    /** 类别下拉切换：拦截未保存修改，用户取消则回退下拉选项。 */
    private void onCategoryChanged() {
        // `categoryBox.setValue` inside `loadCategory` or the revert path fires this handler
        // again; both cases are ignored.
        if (loading || revertingCategory) return;
        KnowledgeCategory selected = categoryBox.getValue();
        if (selected == null || selected == category) return;
        if (!confirmDiscard()) {
            // 取消切换：静默回退下拉值（抑制回调避免递归）
            revertingCategory = true;
            categoryBox.setValue(category);
            revertingCategory = false;
            return;
        }
        loadCategory(selected);
    }

    /** 选中条目：先把当前条目的详情区编辑落入内存，再加载目标条目。 */
    private void selectItem(int index) {
        // Must run before `selectedIndex` changes. Otherwise the old pane's text would be written
        // onto the newly selected entry.
        commitEdits();
        this.selectedIndex = index;
        showItem();
    }

    /** 把选中条目（{@link #selectedIndex}）加载到详情区。 */
    private void showItem() {
        loading = true;
        try {
            // With no valid selection the pane is blanked and disabled.
            if (selectedIndex < 0 || selectedIndex >= items.size()) {
                nameField.setText("");
                typeField.setText("");
                summaryArea.setText("");
                sectionsBox.getChildren().clear();
                setEditorEnabled(false);
                return;
            }
            setEditorEnabled(true);
            KnowledgeCache.KnowledgeEntry entry = items.get(selectedIndex);
            // `loading` is still true here, so these `setText` calls do not mark the editor dirty.
            nameField.setText(emptyIfNull(entry.name));
            typeField.setText(emptyIfNull(entry.type));
            summaryArea.setText(emptyIfNull(entry.description));
            sectionsBox.getChildren().clear();
            if (entry.characteristics != null) {
                for (Map.Entry<String, String> section : entry.characteristics.entrySet()) {
                    sectionsBox.getChildren().add(new SectionRow(section.getKey(), section.getValue()));
                }
            }
        } finally {
            loading = false;
        }
    }

    /** 把详情区当前编辑写回内存条目集（标题为空的分节不落地；空类型/概要归 null）。 */
    private void commitEdits() {
        // Does nothing without a valid selection or while the pane is being filled by code, so it
        // never writes partly loaded fields.
        if (loading || committing || selectedIndex < 0 || selectedIndex >= items.size()) return;
        committing = true;   // set() 替换式更新会向选择模型发一次事件，抑制其对 ListView 的回写
        try {
            // The name is trimmed and never null. Type and summary that are blank become null, and
            // non-blank ones keep their original spacing.
            String name = nameField.getText() == null ? "" : nameField.getText().trim();
            String type = blankToNull(typeField.getText());
            String description = blankToNull(summaryArea.getText());
            Map<String, String> sections = new LinkedHashMap<>();
            for (Node node : sectionsBox.getChildren()) {
                if (node instanceof SectionRow row) {
                    String title = row.getTitle().trim();
                    // Duplicate titles collapse into one key: rows "A"="x" then "A"="y" give a
                    // single section A="y" in the first row's position, because `LinkedHashMap`
                    // keeps the first insertion order.
                    if (title.isEmpty()) continue;   // 标题为空的分节不落地
                    sections.put(title, emptyIfNull(row.getBody()));
                }
            }
            // Replaces the entry with a new object instead of mutating it, and stores null rather
            // than an empty map when no titled sections remain.
            items.set(selectedIndex, new KnowledgeCache.KnowledgeEntry(
                    name, description, type, sections.isEmpty() ? null : sections));
        } finally {
            committing = false;
        }
    }

    /** 在当前类别末尾新增一条空条目，并选中。 */
    private void addItem() {
        commitEdits();
        // Clearing the search resets the filter; otherwise a hidden new entry could not be
        // selected in the list.
        searchField.setText("");   // 清除搜索，确保新条目可见
        KnowledgeCache.KnowledgeEntry entry =
                new KnowledgeCache.KnowledgeEntry("新条目", "", "", new LinkedHashMap<>());
        items.add(entry);
        // Fires the listener, which commits the previous entry and shows this one through
        // `selectItem`.
        itemList.getSelectionModel().select(entry);
        nameField.requestFocus();
        nameField.selectAll();
        markDirty();
    }

    /** 删除当前选中条目。删除请求也需保存到云端后全局生效（需确认）。 */
    private void deleteItem() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) return;
        KnowledgeCache.KnowledgeEntry entry = items.get(selectedIndex);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "确定删除条目「" + emptyIfNull(entry.name) + "」吗？" +
                        "保存到云端后对所有用户生效。",
                ButtonType.OK, ButtonType.CANCEL);
        alert.initOwner(stage);
        alert.setTitle("删除条目");
        // Closing the dialog counts as Cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        int removedIndex = selectedIndex;
        // Reset before the removal and again before clearSelection: both fire the selection
        // listener, whose selectItem call must commit nothing. Otherwise the deleted entry's fields
        // could be written onto the entry that moved into its index.
        selectedIndex = -1;
        items.remove(removedIndex);
        selectedIndex = -1;
        sectionsBox.getChildren().clear();
        itemList.getSelectionModel().clearSelection();
        if (!items.isEmpty()) {
            itemList.getSelectionModel().select(Math.min(removedIndex, items.size() - 1));
        }
        markDirty();
    }

    // ─── 云端同步 ───

    /** 保存当前类别到云端（整组替换），成功后刷新本地缓存。 */
    private void saveToCloud() {
        // Commits the selected entry first, then checks every entry's name. One empty name stops
        // the save before any request is sent.
        commitEdits();
        for (KnowledgeCache.KnowledgeEntry entry : items) {
            if (entry.name == null || entry.name.isEmpty()) {
                showAlert(Alert.AlertType.WARNING, "存在名称为空的条目，请填写名称或删除该条目。");
                return;
            }
        }
        // Serialized on the JavaFX thread from a copy, so the background thread never reads
        // `items`.
        String json = KnowledgeCache.toJson(new ArrayList<>(items));
        final int savedEditCount = editCount;
        setBusy(true);
        Thread t = new Thread(() -> {
            try {
                String responseJson = AppState.getInstance().getApiClient().putJson(
                        "/admin/knowledge/" + category.key,
                        "{\"items\":" + json + "}");
                JsonNode root = mapper.readTree(responseJson);
                // A missing version in the response reads as 0.
                int version = root.path("data").path("version").asInt(0);
                // The cache is rebuilt from the JSON that was sent, not from the response body.
                List<KnowledgeCache.KnowledgeEntry> normalized = KnowledgeCache.parseJson(json);
                Platform.runLater(() -> {
                    KnowledgeCache.putSet(category.key, normalized);
                    KnowledgeCache.saveSetCache(category.key, json, version);
                    // Edits made while the request was running keep the editor dirty.
                    if (editCount == savedEditCount) dirty = false;
                    setBusy(false);
                    updateStatus();
                    showAlert(Alert.AlertType.INFORMATION,
                            "「" + category.title + "」已保存（版本 v" + version + "），所有客户端启动时同步生效。");
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    setBusy(false);
                    // Shows the same fixed network message whatever the exception was.
                    showAlert(Alert.AlertType.ERROR, networkErrorMessage(ex.getMessage()));
                });
            }
        }, "knowledge-save");
        // Daemon threads do not keep the application alive after the window closes.
        t.setDaemon(true);
        t.start();
    }

    /** 恢复内置：删除云端版本，回退到程序内置默认（需确认）。 */
    private void resetToBuiltin() {
        // Resetting replaces the list, so unsaved edits are confirmed first and the reset itself
        // afterwards.
        if (!confirmDiscard()) return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "确定删除「" + category.title + "」的云端修改、恢复为程序内置版本吗？" +
                        "所有客户端将回退内置内容。",
                ButtonType.OK, ButtonType.CANCEL);
        alert.initOwner(stage);
        alert.setTitle("恢复内置");
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        setBusy(true);
        Thread t = new Thread(() -> {
            String error = null;
            try {
                AppState.getInstance().getApiClient().deleteJson("/admin/knowledge/" + category.key);
            } catch (Exception ex) {
                // 404 = 云端本就没有覆盖 → 直接恢复内置
                if (ex.getMessage() == null || !ex.getMessage().contains("404")) {
                    error = networkErrorMessage(ex.getMessage());
                }
            }
            final String finalError = error;
            Platform.runLater(() -> {
                setBusy(false);
                if (finalError != null) {
                    showAlert(Alert.AlertType.ERROR, finalError);
                    return;
                }
                // Drops the locally stored copy and version before refreshing, so `updateStatus`
                // can report the built-in version.
                KnowledgeCache.deleteSetCache(category.key);
                KnowledgeCache.refreshSet(category.key);
                loading = true;
                // `loading` keeps the selection listener quiet while the list is replaced.
                items.setAll(KnowledgeCache.copyBuiltinSet(category.key));
                loading = false;
                // Reset before selecting so the stale detail pane is not committed onto a built-in
                // entry.
                selectedIndex = -1;
                sectionsBox.getChildren().clear();
                itemList.getSelectionModel().clearSelection();
                if (!items.isEmpty()) itemList.getSelectionModel().select(0);
                dirty = false;
                updateStatus();
                showAlert(Alert.AlertType.INFORMATION,
                        "「" + category.title + "」已恢复为内置版本。");
            });
        }, "knowledge-reset");
        t.setDaemon(true);
        t.start();
    }

    // ─── 分节行（增删改排序） ───

    /**
     * 单个分节的可编辑行：标题单行 + 正文多行 + 上/下移/删除按钮。
     * 标题为空的分节保存时自动剔除（详见 {@link #commitEdits()}）。
     */
    private class SectionRow extends VBox {

        private final TextField titleField;
        private final TextArea bodyArea;

        SectionRow(String title, String body) {
            super(4);
            titleField = new TextField(title);
            titleField.setPromptText("小节名称");
            titleField.setPrefWidth(180);
            // The listener is added after the field gets its initial text, so building a row does
            // not mark the editor dirty by itself.
            titleField.textProperty().addListener((obs, o, n) -> {
                if (!loading) markDirty();
            });

            Button upButton = new Button("↑");
            Button downButton = new Button("↓");
            Button deleteButton = new Button("×");
            upButton.setTooltip(new Tooltip("上移"));
            downButton.setTooltip(new Tooltip("下移"));
            deleteButton.setTooltip(new Tooltip("删除小节"));
            upButton.setOnAction(e -> moveSection(this, -1));
            downButton.setOnAction(e -> moveSection(this, 1));
            deleteButton.setOnAction(e -> {
                // Removes this row from the section list; its title and body are gone at the next
                // commit.
                sectionsBox.getChildren().remove(this);
                markDirty();
            });

            bodyArea = new TextArea(body);
            bodyArea.setWrapText(true);
            bodyArea.setPrefRowCount(2);
            bodyArea.textProperty().addListener((obs, o, n) -> {
                if (!loading) markDirty();
            });

            HBox titleRow = new HBox(6, titleField, upButton, downButton, deleteButton);
            titleRow.setAlignment(Pos.CENTER_LEFT);
            getChildren().addAll(titleRow, bodyArea);
        }

        String getTitle() {
            return titleField.getText();
        }

        String getBody() {
            return bodyArea.getText();
        }
    }

    /** 将分节从当前位置移动 {@code delta} 位（-1=上移，+1=下移）。 */
    private void moveSection(SectionRow row, int delta) {
        // Example: with rows [a,b,c], moving a down removes index 0 to give [b,c], then inserts at
        // 1 to give [b,a,c]. Moves past either end are ignored.
        int from = sectionsBox.getChildren().indexOf(row);
        int to = from + delta;
        if (from < 0 || to < 0 || to >= sectionsBox.getChildren().size()) return;
        sectionsBox.getChildren().remove(from);
        sectionsBox.getChildren().add(to, row);
        markDirty();
    }

    // ─── 辅助方法 ───

    /** 启用/禁用详情区（未选中条目时禁用）。 */
    private void setEditorEnabled(boolean enabled) {
        // Fields are disabled while no entry is selected, so there is nothing for `commitEdits` to
        // lose.
        nameField.setDisable(!enabled);
        typeField.setDisable(!enabled);
        summaryArea.setDisable(!enabled);
        sectionsBox.setDisable(!enabled);
    }

    /** 保存/恢复操作期间：禁用交互按钮，避免并发请求。 */
    private void setBusy(boolean busy) {
        // While a request runs, save, reset and category switching are blocked, and the save
        // button shows a busy label.
        saveButton.setDisable(busy);
        resetButton.setDisable(busy);
        categoryBox.setDisable(busy);
        saveButton.setText(busy ? "保存中…" : "保存到云端");
    }

    private void markDirty() {
        // Ignores edits made by code; every real edit bumps `editCount`, which `saveToCloud`
        // compares.
        if (loading) return;
        editCount++;
        dirty = true;
        updateStatus();
    }

    private void updateStatus() {
        int version = KnowledgeCache.getStoredVersion(category.key);
        // A stored version above 0 means the category is loaded from the cloud; otherwise the
        // status shows the built-in label.
        String suffix = version > 0
                ? "云端版本 v" + version + "，共 " + items.size() + " 条"
                : "内置版本（云端未覆盖），共 " + items.size() + " 条";
        statusLabel.setText(dirty ? suffix + "｜有未保存修改" : suffix);
    }

    /** 有未保存修改时弹确认框；返回是否允许继续（放弃/无修改返回 true）。 */
    private boolean confirmDiscard() {
        // With no unsaved edits it returns true without a dialog. Cancel or closing the dialog
        // gives false.
        if (!dirty) return true;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "当前类别有未保存的修改，确定放弃并切换/关闭吗？",
                ButtonType.OK, ButtonType.CANCEL);
        alert.initOwner(stage);
        alert.setTitle("放弃未保存的修改");
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    private void closeWindow() {
        // Removes the map entry here as well, because `stage.close()` does not go through the
        // close-request handler.
        if (confirmDiscard()) {
            openWindows.remove(category.key);
            stage.close();
        }
    }

    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type, message, ButtonType.OK);
        alert.initOwner(stage);
        alert.showAndWait();
    }

    private static String networkErrorMessage(String errorMessage) {
        // Returns the same fixed text whatever message is passed in.
        return "网络请求失败，请检查网络后重试";
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /** 空白字符串归一为 null。 */
    private static String blankToNull(String value) {
        if (value == null) return null;
        // A non-blank value is returned untrimmed, e.g. "  x " stays "  x ".
        return value.trim().isEmpty() ? null : value;
    }
}
