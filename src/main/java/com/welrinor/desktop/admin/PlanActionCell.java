/*
 * Action cell for plan rows with two buttons, 编辑 and a toggle. Both pass the current row map to
 * AdminConsole. The toggle's label is set from the row on each update.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * 套餐「操作」列：编辑、启用 / 停用。
 */
class PlanActionCell extends TableCell {

    final AdminConsole console;
    private final Button toggleBtn = new Button();
    private final HBox box;

    PlanActionCell(AdminConsole console) {
        super();
        this.console = console;
        Button editBtn = new Button("编辑");
        StyleHelper.addStyleClass(editBtn, "btn-secondary");
        StyleHelper.addStyleClass(toggleBtn, "btn-secondary");
        editBtn.setOnAction(e -> console.openPlanEditor(row()));
        // The click itself does not read isActive. It only passes the row on, and the label is
        // refreshed when the cell is next updated.
        toggleBtn.setOnAction(e -> console.togglePlan(row()));
        box = new HBox(6, editBtn, toggleBtn);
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
        // Same rule as the status column: only a Boolean TRUE is active.
        toggleBtn.setText(Boolean.TRUE.equals(row().get("isActive")) ? "停用" : "启用");
        setGraphic(box);
    }
}
