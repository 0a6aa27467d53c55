/*
 * Puts four buttons (上移, 下移, 重命名, 删除) in a table cell and passes each click to a method on the
 * AdminConsole it was built with, along with the cell's current row map. One HBox is built per
 * cell and reused for every row the cell shows; only whether it is attached changes.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * 权益矩阵「操作」列：上移、下移、重命名、删除（均为本地修改，「保存矩阵」时提交）。
 */
class BenefitActionCell extends TableCell {

    final AdminConsole console;
    private final HBox box;

    BenefitActionCell(AdminConsole console) {
        super();
        this.console = console;
        Button upBtn = new Button("上移");
        Button downBtn = new Button("下移");
        Button renameBtn = new Button("重命名");
        Button deleteBtn = new Button("删除");
        StyleHelper.addStyleClass(upBtn, "btn-secondary");
        StyleHelper.addStyleClass(downBtn, "btn-secondary");
        StyleHelper.addStyleClass(renameBtn, "btn-secondary");
        StyleHelper.addStyleClass(deleteBtn, "btn-danger");
        // Up and down call the same console method and differ only in the offset they pass: -1 for
        // up, 1 for down.
        upBtn.setOnAction(e -> console.moveBenefit(row(), -1));
        downBtn.setOnAction(e -> console.moveBenefit(row(), 1));
        renameBtn.setOnAction(e -> console.renameBenefit(row()));
        deleteBtn.setOnAction(e -> console.deleteBenefit(row()));
        box = new HBox(6, upBtn, downBtn, renameBtn, deleteBtn);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row() {
        // This is looked up on every click rather than stored, because the table rebinds a cell to
        // different rows as it scrolls.
        return (Map<String, Object>) getTableRow().getItem();
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells, and cells not bound to a row with an item, show no buttons, so no click can
        // pass a null row.
        setGraphic(empty || getTableRow() == null || getTableRow().getItem() == null ? null : box);
    }
}
