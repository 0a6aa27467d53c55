/*
 * Action cell for case rows. Each button passes the current row, or its id, to an AdminConsole
 * method, and the row's status decides which buttons are visible. All four buttons sit in one HBox
 * per cell. Hidden buttons are also unmanaged, so the visible ones close up.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * 案例审核「操作」列：待审核行 审核（打开分析页的审核 Tab）/ 拒绝 / 删除；已审核行 查看。
 */
class CaseActionCell extends TableCell {

    final AdminConsole console;
    private final Button reviewBtn = new Button("审核");
    private final Button rejectBtn = new Button("拒绝");
    private final Button deleteBtn = new Button("删除");
    private final Button viewBtn = new Button("查看");
    private final HBox box;

    CaseActionCell(AdminConsole console) {
        super();
        this.console = console;
        StyleHelper.addStyleClass(reviewBtn, "btn-primary");
        StyleHelper.addStyleClass(rejectBtn, "btn-secondary");
        StyleHelper.addStyleClass(deleteBtn, "btn-danger");
        StyleHelper.addStyleClass(viewBtn, "btn-secondary");
        // A verdict puts the case id in the opener's audit slot; a plain view opens without it.
        reviewBtn.setOnAction(e -> console.scheduleWithFeedback(row(), true));
        viewBtn.setOnAction(e -> console.scheduleWithFeedback(row(), false));
        // The id is unboxed through Number, so any numeric type the row map holds is accepted and
        // turned into an int.
        rejectBtn.setOnAction(e -> console.promptRejectCase(((Number) row().get("id")).intValue()));
        deleteBtn.setOnAction(e -> console.confirmDeleteCase(row()));
        box = new HBox(6, reviewBtn, rejectBtn, deleteBtn, viewBtn);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row() {
        return (Map<String, Object>) getTableRow().getItem();
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null);
            return;
        }
        // Only pending cases can still be reviewed, rejected or deleted.
        boolean pending = "pending".equals(String.valueOf(row().get("status")));
        show(reviewBtn, pending);
        show(rejectBtn, pending);
        show(deleteBtn, pending);
        show(viewBtn, !pending);
        setGraphic(box);
    }

    /**
     * Turning off managed as well as visible takes the button out of the HBox layout, so it leaves
     * no gap.
     */
    private static void show(Button b, boolean visible) {
        b.setVisible(visible);
        b.setManaged(visible);
    }
}
