/*
 * Shows a modal dialog for writing a new journal entry (entry is null) or editing one, and returns
 * true only when a save or delete has finished. Every selection lives in a one-element array so
 * the lambdas can change it: the person menu, date chips with a date picker, luck chips, and
 * category chips that also append a prompt template to the body text. The OK and delete actions
 * run the remote call, the feedback mirror and the local JournalStore write on a background
 * thread. Only after all three succeed do they set the result to true and close the dialog on the
 * FX thread.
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 写日记 / 编辑日记对话框
 * 布局：当事人 → 日期/干支 → 吉凶 → 事件分类 → 正文（编辑时附删除） → 保存
 */
public class JournalEntryDialog {

    /**
     * Button order follows this list. A new entry starts on "平", so that chip is selected; an
     * edited entry whose luck is not in the list shows no selected chip.
     */
    private static final List<String> LUCK_OPTIONS = List.of("吉", "平", "凶");
    /**
     * "其他" has no key in CATEGORY_PROMPTS, so choosing it selects the chip but appends no text.
     */
    private static final List<String> CATEGORY_OPTIONS = List.of(
            "职业变动", "财运", "婚恋", "健康", "出行", "学习", "其他"
    );

    /**
     * Keys must match the CATEGORY_OPTIONS text exactly, because the category handler looks them
     * up by button label.
     */
    private static final Map<String, String> CATEGORY_PROMPTS = Map.of(
            "职业变动",
            "发生了什么变动：\n涉及的人：\n目前结果：",

            "财运",
            "收入/支出事项：\n金额：\n结果（得/失/平）：",

            "婚恋",
            "发生了什么事：\n对方态度：\n目前状态：",

            "健康",
            "身体部位/症状：\n持续时间：\n就医/用药情况：",

            "出行",
            "目的地：\n交通方式：\n顺利与否：",

            "学习",
            "学了什么：\n收获/疑问："
    );

    /**
     * For an edit, the person, date, luck, category and body all come from entry, and the
     * personId, customerId, personName and defaultDate arguments are ignored. allPersons supplies
     * the menu items and the self fallback.
     */
    public static boolean show(Window owner, JournalApi api,
                               JournalEntry entry,
                               String personId, String customerId, String personName,
                               LocalDate defaultDate,
                               List<JournalPerson> allPersons) {
        boolean isEdit = entry != null;
        Dialog<Boolean> dlg = new Dialog<>();
        // The title shows only the text after the first '·', so a "role·name" label shows just the
        // name, and a null name shows "自己".
        dlg.setTitle((isEdit ? "编辑日记" : "写日记") + " · " + getDisplayName(isEdit ? entry.getPersonName() : (personName != null ? personName : "自己")));
        dlg.initOwner(owner);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okBtn = (Button) dlg.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("保存");
        okBtn.getStyleClass().add("btn-primary");
        ((Button) dlg.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("取消");
        // OK never reaches this converter with a close, because the filter below consumes it. A
        // true result therefore comes only from setResult in the background callbacks, and Cancel
        // or the window close gives false.
        dlg.setResultConverter(bt -> bt == ButtonType.OK);
        dlg.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        // The date falls back from the entry's date to defaultDate to today.
        LocalDate[] selectedDate = { isEdit ? entry.getEntryDate() : (defaultDate != null ? defaultDate : LocalDate.now()) };
        String[] selectedLuck = { isEdit ? entry.getLuck() : "平" };
        // An empty string means no category is chosen.
        String[] selectedCategory = { isEdit ? entry.getCategory() : "" };
        String[] selectedPersonId = { isEdit ? entry.getPersonId() : personId };
        // A null customer id means "自己". The self item's check mark and the equality test on each
        // record both rely on this.
        String[] selectedCustomerId = { isEdit ? entry.getCustomerId() : customerId };
        String[] selectedPersonName = { isEdit ? entry.getPersonName() : (personName != null ? personName : "自己") };
        // An edit keeps the stored gan-zhi unless it is empty. applyDate recomputes it from the
        // date whenever the date changes.
        String[] selectedGanZhi = { isEdit && !entry.getDayGanZhi().isEmpty() ? entry.getDayGanZhi() : JournalApi.dayGanZhi(selectedDate[0]) };

        VBox content = new VBox(12);
        content.setStyle("-fx-padding: 16;");
        content.setPrefWidth(560);

        // === 当事人 ===
        MenuButton personBtn = new MenuButton("👤 " + getDisplayName(selectedPersonName[0]));
        // 构建人物列表
        Runnable[] rebuildMenu = {null};
        // Item actions update the state and the title, then rebuild the menu so the check marks
        // follow the current selection.
        rebuildMenu[0] = () -> {
            // Clearing and rebuilding all items is the only way the "✓ " prefixes move to the new
            // selection.
            personBtn.getItems().clear();
            personBtn.setText("👤 " + getDisplayName(selectedPersonName[0]));
            dlg.setTitle((isEdit ? "编辑日记" : "写日记") + " · " + getDisplayName(selectedPersonName[0]));

            // 自己（默认选项置顶）
            MenuItem selfItem = new MenuItem(selectedCustomerId[0] == null ? "✓ 自己" : "自己");
            selfItem.setOnAction(e -> {
                // The id of the first person flagged as self, or null when allPersons has none.
                selectedPersonId[0] = allPersons.stream().filter(JournalPerson::isSelf).findFirst().map(JournalPerson::getId).orElse(null);
                selectedCustomerId[0] = null;
                selectedPersonName[0] = "自己";
                personBtn.setText("👤 自己");
                dlg.setTitle((isEdit ? "编辑日记" : "写日记") + " · 自己");
                rebuildMenu[0].run();
            });
            personBtn.getItems().add(selfItem);

            // 非自身档案，每档一个菜单项
            for (JournalPerson p : allPersons) {
                if (p.isSelf()) continue;
                for (JournalPerson.Record r : p.getRecords()) {
                    // The full label, for example "role·未命名", is stored as the person name, while
                    // the button and title show only the part after '·'.
                    String label = p.getRoleLabel() + "·" + (r.getName().isEmpty() ? "未命名" : r.getName());
                    // When selectedCustomerId is null (self), the equals test is false for every
                    // record, so no record is checked.
                    MenuItem item = new MenuItem(r.getCustomerId().equals(selectedCustomerId[0]) ? "✓ " + label : label);
                    item.setOnAction(e -> {
                        selectedPersonId[0] = p.getId();
                        selectedCustomerId[0] = r.getCustomerId();
                        selectedPersonName[0] = label;
                        personBtn.setText("👤 " + getDisplayName(label));
                        dlg.setTitle((isEdit ? "编辑日记" : "写日记") + " · " + getDisplayName(label));
                        rebuildMenu[0].run();
                    });
                    personBtn.getItems().add(item);
                }
            }
        };
        rebuildMenu[0].run();

        // === 日期 ===
        // 今天往前 2 天：前天 / 昨天 / 今天，其他日期用日历选择
        Label dateLabel = new Label();
        dateLabel.getStyleClass().addAll("text-theme", "text-bold");
        Runnable updateDateLabel = () -> {
            // The label reads as ISO date, weekday name, then gan-zhi with "日" appended.
            dateLabel.setText(selectedDate[0] + "  " + JournalView.weekdayName(selectedDate[0]) + "  " + selectedGanZhi[0] + "日");
        };

        // 日期 chips：前天、昨天、今天，选中态（chip-nor/chip-sel）
        String[] dayLabels = {"前天", "昨天", "今天"};
        // Slot j holds the chip for offset 2 - j, so j=0 is 前天 and j=2 is 今天. updateChips skips
        // slots that are still null because the array is filled later.
        ToggleButton[] dayBtns = new ToggleButton[3];
        Runnable updateChips = () -> {
            // Example: when the date is yesterday, curIdx is 1 and only slot j=1 (昨天) gets
            // chip-sel. A date older than two days gives null, and every chip turns chip-nor.
            Integer curIdx = dayOffsetIndex(selectedDate[0]);
            for (int j = 0; j < 3; j++) {
                if (dayBtns[j] == null) continue;
                boolean sel = curIdx != null && curIdx == (2 - j);
                // Only the style class changes here. The chips' selected property is left as the
                // click set it.
                dayBtns[j].getStyleClass().setAll(sel ? "chip-sel" : "chip-nor");
            }
        };
        // 日历选择任意日期
        DatePicker datePicker = new DatePicker(selectedDate[0]);
        datePicker.setPrefWidth(130);

        // This is the single path for every date change, so the picker, gan-zhi, label and chips
        // stay in step whichever control changed the date.
        Consumer<LocalDate> applyDate = newDate -> {
            selectedDate[0] = newDate;
            selectedGanZhi[0] = JournalApi.dayGanZhi(newDate);
            // When setValue changes the picker's value, the picker fires its action once more with
            // the same date. That second pass sets an equal value, so the cycle stops there.
            datePicker.setValue(newDate);
            updateDateLabel.run();
            updateChips.run();
        };

        datePicker.setOnAction(e -> {
            // The value can be null when the picker's text is cleared. The previous date is then
            // kept.
            if (datePicker.getValue() != null) applyDate.accept(datePicker.getValue());
        });

        HBox dateRow = new HBox(8);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        for (int i = 0; i < 3; i++) {
            // The offset is applied to LocalDate.now() at click time, so a dialog left open past
            // midnight picks dates relative to the new day.
            final int offset = 2 - i; // 前天=2, 昨天=1, 今天=0
            ToggleButton rb = new ToggleButton(dayLabels[i]);
            rb.setOnAction(e -> applyDate.accept(LocalDate.now().minusDays(offset)));
            dayBtns[i] = rb; // 用固定索引，不用 indexOf
            dateRow.getChildren().add(rb);
        }
        dateRow.getChildren().add(datePicker);

        updateDateLabel.run();
        updateChips.run();

        // === 吉凶 ===
        HBox luckRow = new HBox(8);
        luckRow.setAlignment(Pos.CENTER_LEFT);
        // There is no ToggleGroup here. The handler selects the clicked chip and deselects the
        // others, and it re-selects a chip that was clicked while already on, so one luck value
        // always stays chosen.
        ToggleButton[] luckBtns = new ToggleButton[LUCK_OPTIONS.size()];
        for (int i = 0; i < LUCK_OPTIONS.size(); i++) {
            String lk = LUCK_OPTIONS.get(i);
            ToggleButton rb = new ToggleButton(lk);
            rb.setOnAction(e -> {
                selectedLuck[0] = lk;
                for (ToggleButton other : luckBtns) {
                    boolean sel = other.getText().equals(lk);
                    other.setSelected(sel);
                    other.getStyleClass().setAll(sel ? "chip-sel" : "chip-nor");
                }
            });
            // 初始选中态
            if (lk.equals(selectedLuck[0])) {
                rb.setSelected(true);
                rb.getStyleClass().add("chip-sel");
            } else {
                rb.getStyleClass().add("chip-nor");
            }
            luckBtns[i] = rb;
            luckRow.getChildren().add(rb);
        }

        // === 正文 ===
        TextArea contentArea = new TextArea(isEdit ? entry.getContent() : "");
        contentArea.setPromptText("记录今天发生的事...");
        contentArea.setPrefRowCount(10);
        contentArea.setWrapText(true);
        VBox.setVgrow(contentArea, Priority.ALWAYS);

        // === 事件分类（FlowPane 流式换行，选中后把提示追加到正文末尾） ===
        FlowPane categoryPane = new FlowPane(8, 8);

        // Categories work like the luck chips, except that clicking the chosen chip again clears
        // the category back to "".
        for (String cat : CATEGORY_OPTIONS) {
            ToggleButton catBtn = new ToggleButton(cat);
            catBtn.setSelected(cat.equals(selectedCategory[0]));
            if (cat.equals(selectedCategory[0])) {
                catBtn.getStyleClass().add("chip-sel");
            } else {
                catBtn.getStyleClass().add("chip-nor");
            }
            catBtn.setOnAction(e -> {
                // 点击已选中的则取消（toggle off）
                if (cat.equals(selectedCategory[0])) {
                    // Clearing the category leaves any prompt text already appended to the body.
                    selectedCategory[0] = "";
                    catBtn.setSelected(false);
                    catBtn.getStyleClass().setAll("chip-nor");
                    return;
                }
                selectedCategory[0] = cat;
                // 更新所有按钮激活态
                for (Node n : categoryPane.getChildren()) {
                    ToggleButton other = (ToggleButton) n;
                    boolean sel = other.getText().equals(cat);
                    other.setSelected(sel);
                    other.getStyleClass().setAll(sel ? "chip-sel" : "chip-nor");
                }
                // 追加提示文字到正文末尾
                String prompt = CATEGORY_PROMPTS.get(cat);
                if (prompt != null) {
                    // Trailing whitespace is stripped before a blank line and the template are
                    // appended. Example: "abc \n" plus 出行 gives "abc\n\n目的地：\n交通方式：\n顺利与否：".
                    // Choosing a category again appends its template again.
                    String existing = contentArea.getText().replaceAll("\\s+$", "");
                    contentArea.setText(existing.isEmpty() ? prompt : existing + "\n\n" + prompt);
                    // The caret moves to the end so typing continues after the template.
                    contentArea.positionCaret(contentArea.getText().length());
                }
            });
            categoryPane.getChildren().add(catBtn);
        }

        // The children are added in the layout order given in the class comment; the delete row
        // goes after the body.
        content.getChildren().addAll(personBtn, dateRow, dateLabel, luckRow, categoryPane, contentArea);

        // === 编辑模式：删除行 ===
        if (isEdit) {
            Button deleteBtn = new Button("删除");
            deleteBtn.getStyleClass().add("text-danger");
            deleteBtn.setOnAction(e -> {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                        "确定删除这条日记吗？", ButtonType.OK, ButtonType.CANCEL);
                confirm.setTitle("删除日记");
                confirm.setHeaderText(null);
                confirm.initOwner(dlg.getOwner());
                JournalView.applyDialogStyle(confirm);
                Optional<ButtonType> r = confirm.showAndWait();
                // Deleting runs only after the user confirms with OK. Cancel or closing the alert
                // leaves the entry alone.
                if (r.isPresent() && r.get() == ButtonType.OK) {
                    // 后台线程删除，不占用 FX 线程
                    BackgroundTasks.runNamed("journal-del", () -> {
                        try {
                            // The remote delete comes first. If it throws, the mirror and the
                            // local cache are left unchanged and the dialog stays open with an
                            // error.
                            api.deleteEntry(entry.getId());
                            // 移除反馈镜像
                            String cid = entry.getCustomerId() != null && !entry.getCustomerId().isEmpty()
                                    ? entry.getCustomerId() : findSelfCustomerId(allPersons);
                            JournalFeedbackMirror.removeMirror(entry.getId(), cid);
                            // 同步移除本地缓存
                            JournalStore.getInstance().deleteEntry(entry.getId());
                            Platform.runLater(() -> {
                                dlg.setResult(true);
                                dlg.close();
                            });
                        } catch (Exception ex) {
                            Platform.runLater(() -> showError(dlg.getOwner(), "删除失败：" + ex.getMessage()));
                        }
                    });
                }
            });
            Region deleteSpacer = new Region();
            HBox.setHgrow(deleteSpacer, Priority.ALWAYS);
            HBox deleteRow = new HBox(deleteBtn, deleteSpacer);

            content.getChildren().add(deleteRow);
        }

        dlg.getDialogPane().setContent(content);

        // OK 拦截改异步：events 里先 consume + disable，成功后再 setResult(true) + close。
        okBtn.addEventFilter(ActionEvent.ACTION, evt -> {
            // Consuming the event keeps the dialog open during the save. The entry is built from
            // the array values as they are when OK is clicked.
            evt.consume();
            // The body is trimmed but not checked, so an empty body is saved as is.
            String contentText = contentArea.getText().trim();

            JournalEntry entryToSave = new JournalEntry();
            // A new entry goes out with an empty id. The returned saved entry, not entryToSave, is
            // what gets mirrored and cached.
            entryToSave.setId(isEdit ? entry.getId() : "");
            entryToSave.setPersonId(selectedPersonId[0]);
            entryToSave.setCustomerId(selectedCustomerId[0]);
            entryToSave.setPersonName(selectedPersonName[0]);
            entryToSave.setEntryDate(selectedDate[0]);
            entryToSave.setDayGanZhi(selectedGanZhi[0]);
            entryToSave.setLuck(selectedLuck[0]);
            entryToSave.setCategory(selectedCategory[0]);
            entryToSave.setContent(contentText);

            // 保存期间按钮置灰，后台执行保存
            okBtn.setDisable(true);
            // The OK button is re-enabled only on failure. On success the dialog closes instead,
            // so a second save cannot start while one is running.
            BackgroundTasks.runNamed("journal-save", () -> {
                try {
                    JournalEntry saved = api.saveEntry(entryToSave);
                    // 更新反馈镜像
                    String selfCid = findSelfCustomerId(allPersons);
                    // oldCid is null for new entries. For an edit, a null or empty customer id
                    // falls back to self.
                    String oldCid = isEdit ? (entry.getCustomerId() != null && !entry.getCustomerId().isEmpty() ? entry.getCustomerId() : findSelfCustomerId(allPersons)) : null;
                    // oldCid is the entry's customer before this edit, which lets the mirror see a
                    // person change. Here selfCid is computed again the same way.
                    JournalFeedbackMirror.mirrorEntry(saved, selfCid, oldCid);

                    // 写入本地缓存
                    JournalStore.getInstance().saveEntry(saved);

                    Platform.runLater(() -> {
                        dlg.setResult(true);
                        dlg.close();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        okBtn.setDisable(false);
                        showError(dlg.getOwner(), "保存失败：" + ex.getMessage());
                    });
                }
            });
        });

        Optional<Boolean> r = dlg.showAndWait();
        return Boolean.TRUE.equals(r.orElse(false));
    }

    /**
     * Example: "A·B" gives "B", while a name without '·', such as "自己", is returned unchanged.
     */
    private static String getDisplayName(String fullName) {
        if (fullName == null) return "自己";
        int dot = fullName.indexOf('·');
        return dot >= 0 ? fullName.substring(dot + 1) : fullName;
    }

    /**
     * Returns the primary record's customer id of the first self person, or the first record's id
     * when none is primary. Returns null when there is no self person or it has no records.
     */
    private static String findSelfCustomerId(List<JournalPerson> persons) {
        JournalPerson self = persons.stream().filter(JournalPerson::isSelf).findFirst().orElse(null);
        if (self == null || self.getRecords().isEmpty()) return null;
        return self.getRecords().stream()
                .filter(JournalPerson.Record::isPrimary).findFirst()
                .orElse(self.getRecords().get(0)).getCustomerId();
    }

    /**
     * Returns how many days before today d is: 0 for today, 1 or 2 for the two days before, and
     * null for any other date, including future ones.
     */
    private static Integer dayOffsetIndex(LocalDate d) {
        for (int i = 0; i <= 2; i++) {
            if (d.equals(LocalDate.now().minusDays(i))) return i;
        }
        return null;
    }

    /**
     * showAndWait blocks until the alert is dismissed, so callers must run this on the FX thread,
     * as the runLater callers do.
     */
    private static void showError(Window owner, String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
        alert.setHeaderText(null);
        alert.initOwner(owner);
        JournalView.applyDialogStyle(alert);
        alert.showAndWait();
    }
}
