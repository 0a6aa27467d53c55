/*
 * Shows a person's journal as a scrollable list and lets the user switch person, add, open,
 * delete, summarise and export entries. load() checks the user agreement and refreshes the shared
 * JournalStore on a background task. The constructor registers refreshListener with the store, and
 * reloadData copies its persons and entries into fields. render() then clears entryBox and
 * rebuilds it from those fields. The current month gets one row or card per day, and older entries
 * are folded into month groups. selectedCustomerId and expandedMonths survive across renders, and
 * every click that changes them calls render() again.
 */
package com.welrinor.desktop.journal;

import com.welrinor.desktop.api2.JournalApi;
import com.welrinor.desktop.api2.JournalFeedbackMirror;
import com.welrinor.desktop.api2.JournalStore;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.JournalEntry;
import com.welrinor.desktop.model.JournalPerson;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** 日记主页面。 */
public class JournalView extends BorderPane {
    /**
     * Shared by the dialogs this view opens and used directly for deleting and exporting entries.
     */
    private final JournalApi api = new JournalApi();
    private final JournalStore store = JournalStore.getInstance();
    private List<JournalEntry> entries = new ArrayList<>();
    private List<JournalPerson> people = new ArrayList<>();
    /**
     * An empty string selects "self"; any other value is the customer id of a person's record and
     * decides which entries render() shows.
     */
    private String selectedCustomerId = "";
    /**
     * Starts true so the unlinked hint stays hidden until reloadData has real person data.
     */
    private boolean hasAnyRecords = true;
    /**
     * Holds the year-month labels built in render(), so a month stays open or closed across
     * re-renders.
     */
    private final Set<String> expandedMonths = new HashSet<>();
    private Label titleLabel;
    private VBox entryBox;
    private VBox hintBox;
    private ProgressIndicator loadingIndicator;
    private MenuButton personSwitcher;
    /**
     * Kept in a field so the exact Runnable instance handed to the store stays reachable from this
     * view.
     */
    private final Runnable refreshListener = this::reloadData;

    public JournalView() {
        getStyleClass().add("journal-view");
        setTop(buildHeader());
        loadingIndicator = new ProgressIndicator();
        loadingIndicator.setMaxSize(48, 48);

        entryBox = new VBox(6);
        entryBox.setPadding(new Insets(4, 16, 24, 16));
        ScrollPane scroll = new ScrollPane(entryBox);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        setCenter(scroll);
        // Registered once per view instance; the store decides when reloadData runs.
        store.addListener(refreshListener);
    }

    public void load() {
        // With cached store data the list is drawn at once, otherwise a spinner shows; the
        // background check below runs in both cases.
        if (store.hasData()) reloadData(); else showLoading(true);
        BackgroundTasks.runNamed("journal-load", () -> {
            try {
                Map<String, Object> agreement = store.fetchAgreement();
                // Only a Boolean TRUE counts as agreed; a missing key, null, false or a string
                // value all lead to the agreement dialog.
                if (!Boolean.TRUE.equals(agreement.get("agreed"))) {
                    Platform.runLater(() -> {
                        showLoading(false);
                        // Accepting calls load() again, which fetches the agreement a second time
                        // before refreshing; declining leaves only the message in the list.
                        if (AgreementDialog.show(getScene().getWindow(), agreement)) load();
                        else showMessage("同意日记使用协议后才能使用日记功能");
                    });
                    return;
                }
                // The task does not update the UI after refreshing; redrawing is left to
                // refreshListener.
                store.refresh();
            } catch (Exception e) {
                // Failures from fetching the agreement or refreshing replace the list with an
                // error text; UI changes go through runLater because this runs off the FX thread.
                Platform.runLater(() -> { showLoading(false); showMessage("加载失败：" + e.getMessage()); });
            }
        });
    }

    private void reloadData() {
        people = store.getPersons();
        entries = store.getEntries();
        // True when any person, self included, has at least one record; when false, render() puts
        // the linking hint at the top.
        hasAnyRecords = people.stream().anyMatch(p -> !p.getRecords().isEmpty());
        render();
    }

    private Node buildHeader() {
        HBox header = new HBox(10); header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(16, 20, 12, 20));
        header.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-border-default; -fx-border-width: 0 0 1 0;");
        titleLabel = new Label("易学日记"); titleLabel.getStyleClass().add("text-title");
        Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);
        Button addBtn = new Button("+ 写日记"); addBtn.getStyleClass().add("btn-primary");
        addBtn.setOnAction(e -> openNewEntry(LocalDate.now()));
        // The growing spacer pushes the switcher, add button and more button to the right edge.
        header.getChildren().addAll(titleLabel, sp, buildPersonSwitcher(), addBtn, buildMoreButton());
        return header;
    }

    private MenuButton buildPersonSwitcher() {
        // The placeholder label is overwritten by updatePersonMenu on every render.
        personSwitcher = new MenuButton("👤 自己");
        personSwitcher.setId("journal-person-switcher");
        return personSwitcher;
    }

    private void updatePersonMenu() {
        // Guards against render running before the header has built the switcher.
        if (personSwitcher == null) return;
        personSwitcher.setText("👤 " + currentPersonName());
        List<MenuItem> items = new ArrayList<>();
        // A leading check mark marks the current selection; the self item is checked exactly when
        // selectedCustomerId is empty.
        MenuItem self = new MenuItem(selectedCustomerId.isEmpty() ? "✓ 自己" : "自己");
        self.setOnAction(e -> { selectedCustomerId = ""; render(); });
        items.add(self);
        for (JournalPerson p : people) {
            // The self person's own records get no menu items, so self can only be chosen through
            // the item above, which clears the id.
            if (p.isSelf()) continue;
            for (JournalPerson.Record r : p.getRecords()) {
                // Each record becomes "role·name"; a record with an empty name shows as
                // "role·未命名".
                String label = p.getRoleLabel() + "·" + (r.getName().isEmpty() ? "未命名" : r.getName());
                // If two records share a customer id, both items are checked, because the test
                // compares ids only.
                MenuItem item = new MenuItem(selectedCustomerId.equals(r.getCustomerId()) ? "✓ " + label : label);
                item.setOnAction(e -> { selectedCustomerId = r.getCustomerId(); render(); });
                items.add(item);
            }
        }
        // setAll replaces the previous items, so the menu always matches the latest people list.
        personSwitcher.getItems().setAll(items);
    }

    private Button buildMoreButton() {
        Button button = new Button("···"); button.getStyleClass().add("menu-dots");
        button.setOnAction(e -> showMoreMenu(button)); return button;
    }

    private void showMoreMenu(Button anchor) {
        ContextMenu menu = new ContextMenu(); menu.getStyleClass().add("menu-floating");
        MenuItem month = new MenuItem("月度汇总"); month.getStyleClass().add("menu-item-flat");
        month.setOnAction(e -> openSummary("MONTH"));
        MenuItem year = new MenuItem("年度汇总"); year.getStyleClass().add("menu-item-flat");
        year.setOnAction(e -> openSummary("YEAR"));
        MenuItem manage = new MenuItem("人员管理"); manage.getStyleClass().add("menu-item-flat");
        // After the person manager returns, load() repeats the agreement check and the store
        // refresh.
        manage.setOnAction(e -> { PersonDialogs.showPersonManager(getScene().getWindow(), api); load(); });
        MenuItem export = new MenuItem("导出分享"); export.getStyleClass().add("menu-item-flat");
        export.setOnAction(e -> exportEntries());
        menu.getItems().addAll(month, year, new SeparatorMenuItem(), manage, export);
        // A new menu is built on each click, so no menu state lasts between openings.
        menu.show(anchor, javafx.geometry.Side.BOTTOM, 0, 0);
    }

    private void render() {
        titleLabel.setText("易学日记 · " + currentPersonName());
        updatePersonMenu(); entryBox.getChildren().clear();
        // The hint goes first because the list was just cleared.
        if (!hasAnyRecords) entryBox.getChildren().add(buildUnlinkedHint());

        List<JournalEntry> filtered = new ArrayList<>();
        for (JournalEntry e : entries) {
            // In self mode only entries with a null or empty customer id are shown; in any other
            // mode only exact customer id matches are shown.
            if (selectedCustomerId.isEmpty()) {
                if (e.getCustomerId() == null || e.getCustomerId().isEmpty()) filtered.add(e);
            } else if (selectedCustomerId.equals(e.getCustomerId())) filtered.add(e);
        }
        Map<String, List<JournalEntry>> byDate = new LinkedHashMap<>();
        // Keys are ISO date strings, and the LinkedHashMap keeps entry order, so several entries
        // on one day appear in the order they came from the store.
        for (JournalEntry e : filtered) byDate.computeIfAbsent(e.getEntryDate().toString(), k -> new ArrayList<>()).add(e);
        LocalDate today = LocalDate.now(); LocalDate monthStart = today.withDayOfMonth(1);
        // Walks from today back to the 1st, inclusive. On the 3rd of a month it makes rows for the
        // 3rd, 2nd and 1st. Entries dated after today fall into neither this loop nor the month
        // groups.
        for (LocalDate d = today; !d.isBefore(monthStart); d = d.minusDays(1)) {
            List<JournalEntry> dayEntries = byDate.getOrDefault(d.toString(), List.of());
            if (dayEntries.isEmpty()) entryBox.getChildren().add(buildEmptyDayRow(d));
            else for (JournalEntry e : dayEntries) entryBox.getChildren().add(buildEntryCard(e));
        }
        // Groups use keys such as year + "年" + month + "月". Group order is the order each month
        // first appears in filtered, not a sorted order.
        Map<String, List<JournalEntry>> monthGroups = new LinkedHashMap<>();
        for (JournalEntry e : filtered)
            if (e.getEntryDate().isBefore(monthStart))
                monthGroups.computeIfAbsent(e.getEntryDate().getYear() + "年" + e.getEntryDate().getMonthValue() + "月", k -> new ArrayList<>()).add(e);
        for (var entry : monthGroups.entrySet())
            entryBox.getChildren().add(buildMonthGroup(entry.getKey(), entry.getValue()));
    }

    /**
     * Each empty day is a clickable row that opens a new-entry dialog pre-set to that date.
     */
    private Node buildEmptyDayRow(LocalDate d) {
        HBox row = new HBox(10); row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14)); row.setCursor(Cursor.HAND); row.getStyleClass().add("clickable-row");
        Label dateLabel = new Label(d.getMonthValue() + "/" + d.getDayOfMonth()); dateLabel.getStyleClass().addAll("text-bold", "text-secondary");
        Label dow = new Label(weekdayName(d)); dow.getStyleClass().addAll("text-light", "text-sm");
        Label gz = new Label(JournalApi.dayGanZhi(d)); gz.getStyleClass().addAll("text-light", "text-sm");
        Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);
        Label edit = new Label("补记 ✎"); edit.getStyleClass().addAll("text-light", "text-sm");
        row.getChildren().addAll(dateLabel, dow, gz);
        // Only today's row gets the "今天" badge; LocalDate.now() is read again here, separately
        // from render().
        if (d.equals(LocalDate.now())) { Label today = new Label("今天"); today.getStyleClass().addAll("text-theme", "text-sm"); row.getChildren().add(today); }
        row.getChildren().addAll(sp, edit);
        row.setOnMouseClicked(e -> openNewEntry(d)); return row;
    }

    /**
     * The entries parameter hides the field of the same name; it holds only this month's entries.
     */
    private Node buildMonthGroup(String month, List<JournalEntry> entries) {
        VBox box = new VBox(6); boolean expanded = expandedMonths.contains(month);
        // Counts distinct dates, not entries: three entries spread over two days give "写了2天".
        long count = entries.stream().map(e -> e.getEntryDate().toString()).distinct().count();
        HBox title = new HBox(8); title.setAlignment(Pos.CENTER_LEFT); title.setPadding(new Insets(14, 6, 4, 6)); title.setCursor(Cursor.HAND);
        Label monthLabel = new Label(month); monthLabel.getStyleClass().addAll("text-bold", "text-secondary");
        Label countLabel = new Label("（写了" + count + "天）" + (expanded ? " ▾" : " ▸"));
        countLabel.getStyleClass().addAll("text-light", "text-sm");
        title.getChildren().addAll(monthLabel, countLabel);
        // Toggles the month's key, then rebuilds the whole list so the arrow and the cards reflect
        // the new state.
        title.setOnMouseClicked(e -> { if (expandedMonths.contains(month)) expandedMonths.remove(month); else expandedMonths.add(month); render(); });
        box.getChildren().add(title);
        if (expanded) for (JournalEntry e : entries) box.getChildren().add(buildEntryCard(e));
        return box;
    }

    private Node buildEntryCard(JournalEntry entry) {
        VBox card = new VBox(6); card.getStyleClass().add("card"); card.setCursor(Cursor.HAND);
        HBox header = new HBox(10); header.setAlignment(Pos.CENTER_LEFT);
        Label date = new Label(entry.getEntryDate().getMonthValue() + "/" + entry.getEntryDate().getDayOfMonth()); date.getStyleClass().addAll("text-bold", "text-primary");
        Label week = new Label(entry.getWeekday()); week.getStyleClass().addAll("text-secondary", "text-sm");
        Label gz = new Label(entry.getDayGanZhi()); gz.getStyleClass().addAll("text-theme", "text-sm");
        header.getChildren().addAll(date, week, gz);
        String person = entry.getPersonName();
        // The person tag is hidden for "自己" and for names starting with "自己·", so only other
        // people's entries show a name.
        if (person != null && !person.equals("自己") && !person.startsWith("自己·")) {
            Label p = new Label("· " + person); p.getStyleClass().addAll("text-secondary", "text-sm"); header.getChildren().add(p);
        }
        Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS); header.getChildren().add(sp);
        if (!entry.getCategory().isEmpty()) { Label cat = new Label(entry.getCategory()); cat.getStyleClass().addAll("text-light", "text-sm"); header.getChildren().add(cat); }
        Label luck = new Label(entry.getLuck());
        // "吉" maps to the success style, "凶" to the danger style, and any other value to the
        // secondary style.
        String ln; switch (entry.getLuck()) { case "吉" -> ln = "text-success"; case "凶" -> ln = "text-danger"; default -> ln = "text-secondary"; }
        luck.getStyleClass().addAll(ln, "text-sm"); header.getChildren().add(luck);
        // The content is capped at 40 pixels high, so long text is cut off on the card.
        Label content = new Label(entry.getContent()); content.setWrapText(true); content.setMaxHeight(40); content.getStyleClass().add("text-primary");
        card.getChildren().addAll(header, content);
        // Only the primary button opens the entry; right-clicks are left to the context menu
        // below.
        card.setOnMouseClicked(e -> { if (e.getButton() == MouseButton.PRIMARY) openEntry(entry); });
        ContextMenu ctxMenu = new ContextMenu(); MenuItem del = new MenuItem("删除"); del.setOnAction(e -> confirmDelete(entry)); ctxMenu.getItems().add(del);
        card.setOnContextMenuRequested(e -> ctxMenu.show(card, e.getScreenX(), e.getScreenY()));
        return card;
    }

    private Node buildUnlinkedHint() {
        // The hint is built lazily once and reused, and the same node is added again after each
        // clear in render().
        if (hintBox == null) {
            HBox box = new HBox(10); box.setAlignment(Pos.CENTER_LEFT);
            box.setPadding(new Insets(10, 14, 10, 14)); box.setCursor(Cursor.HAND); box.getStyleClass().add("tile");
            Label label = new Label("还没有关联排盘记录，日记将默认记录为「自己」。点击去人员管理关联"); label.getStyleClass().addAll("text-warning", "text-sm");
            Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);
            Label arrow = new Label("›"); arrow.getStyleClass().add("text-secondary");
            box.getChildren().addAll(label, sp, arrow);
            box.setOnMouseClicked(e -> { PersonDialogs.showPersonManager(getScene().getWindow(), api); load(); });
            hintBox = new VBox(box); hintBox.setPadding(new Insets(0, 0, 6, 0));
        }
        return hintBox;
    }

    private void openSummary(String summaryType) {
        String personId = null; String customerId = null; String name;
        // In self mode the self person's id is passed (or null if there is none) with no customer
        // id; otherwise the customer id is passed and personId stays null.
        if (selectedCustomerId.isEmpty()) { name = "自己"; personId = people.stream().filter(JournalPerson::isSelf).findFirst().map(JournalPerson::getId).orElse(null); }
        else { customerId = selectedCustomerId; name = currentPersonName(); }
        SummaryDialogs.showSummaryDialog(getScene().getWindow(), summaryType, api, personId, customerId, name);
    }

    private void openNewEntry(LocalDate date) {
        String personId = null; String customerId = null; String personName;
        if (!selectedCustomerId.isEmpty()) {
            customerId = selectedCustomerId; personName = currentPersonName();
            // personId becomes the first person owning a record with the selected customer id, and
            // stays null if none matches.
            for (JournalPerson p : people) {
                if (p.getRecords().stream().anyMatch(r -> selectedCustomerId.equals(r.getCustomerId()))) { personId = p.getId(); break; }
            }
        } else { personName = "自己"; personId = people.stream().filter(JournalPerson::isSelf).findFirst().map(JournalPerson::getId).orElse(null); }
        // A null entry argument makes the dialog create a new entry instead of editing one.
        JournalEntryDialog.show(getScene().getWindow(), api, null, personId, customerId, personName, date, people);
    }

    /**
     * For an existing entry the dialog gets the entry itself, with the person, customer and date
     * arguments left null.
     */
    private void openEntry(JournalEntry entry) { JournalEntryDialog.show(getScene().getWindow(), api, entry, null, null, null, null, people); }

    private void confirmDelete(JournalEntry entry) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "确定删除 " + entry.getEntryDate().getMonthValue() + "月" + entry.getEntryDate().getDayOfMonth() + "日 的日记吗？", ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("删除日记"); alert.setHeaderText(null); alert.initOwner(getScene().getWindow()); applyDialogStyle(alert);
        alert.showAndWait().ifPresent(result -> {
            // Only OK goes on; Cancel goes no further.
            if (result != ButtonType.OK) return;
            BackgroundTasks.runNamed("journal-delete", () -> {
                try {
                    api.deleteEntry(entry.getId());
                    // Entries without a customer id fall back to self's primary customer id, which
                    // may itself be null, when their mirror is removed.
                    String customerId = (entry.getCustomerId() != null && !entry.getCustomerId().isEmpty()) ? entry.getCustomerId() : primaryCustomerId();
                    JournalFeedbackMirror.removeMirror(entry.getId(), customerId);
                    // The local store drops the entry only after the server delete and the mirror
                    // removal succeed; an exception skips the steps after it and shows an error.
                    store.deleteEntry(entry.getId());
                } catch (Exception e) { Platform.runLater(() -> showMessage("删除失败：" + e.getMessage())); }
            });
        });
    }

    private void exportEntries() {
        // selectedCustomerId and people are read on the background thread, when the task runs.
        BackgroundTasks.runNamed("journal-export", () -> {
            try {
                String personId = null;
                if (!selectedCustomerId.isEmpty()) {
                    for (JournalPerson p : people)
                        if (p.getRecords().stream().anyMatch(r -> selectedCustomerId.equals(r.getCustomerId()))) { personId = p.getId(); break; }
                } else personId = people.stream().filter(JournalPerson::isSelf).findFirst().map(JournalPerson::getId).orElse(null);
                String text = api.exportEntries(personId);
                Platform.runLater(() -> {
                    // An empty export leaves the clipboard untouched and only shows a message.
                    if (text.isEmpty()) { showMessage("暂无可导出内容"); return; }
                    ClipboardContent content = new ClipboardContent(); content.putString(text); Clipboard.getSystemClipboard().setContent(content);
                    showMessage("日记已导出并复制到剪贴板");
                });
            } catch (Exception e) { Platform.runLater(() -> showMessage("导出失败：" + e.getMessage())); }
        });
    }

    /**
     * Returns the name of the first record whose customer id matches the selection; an empty name
     * gives "未命名", and an id with no matching record falls back to "自己".
     */
    private String currentPersonName() {
        if (selectedCustomerId.isEmpty()) return "自己";
        for (JournalPerson p : people)
            for (JournalPerson.Record r : p.getRecords())
                if (selectedCustomerId.equals(r.getCustomerId())) return r.getName().isEmpty() ? "未命名" : r.getName();
        return "自己";
    }

    private String primaryCustomerId() {
        JournalPerson self = people.stream().filter(JournalPerson::isSelf).findFirst().orElse(null);
        if (self == null || self.getRecords().isEmpty()) return null;
        // Prefers self's record flagged primary, and otherwise takes the first record.
        return self.getRecords().stream().filter(JournalPerson.Record::isPrimary).findFirst().orElse(self.getRecords().get(0)).getCustomerId();
    }

    /**
     * getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
     * the seven labels: a Sunday gives index 6, "周日".
     */
    static String weekdayName(LocalDate d) { return new String[]{"周一","周二","周三","周四","周五","周六","周日"}[d.getDayOfWeek().getValue() - 1]; }

    private void showLoading(boolean show) {
        // showLoading(false) does nothing; the spinner goes away only when render() or showMessage
        // replaces entryBox's children.
        if (show) { entryBox.getChildren().setAll(loadingIndicator); }
    }

    private void showMessage(String text) {
        Label label = new Label(text); label.getStyleClass().add("text-secondary"); label.setPadding(new Insets(24));
        // Replaces everything in the list, cards and hint included, with the single message label.
        entryBox.getChildren().setAll(label);
    }

    /**
     * Adds the theme's stylesheets to the alert's dialog pane so it matches the main window's
     * look.
     */
    static void applyDialogStyle(Alert alert) { alert.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls()); }
}
