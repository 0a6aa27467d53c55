/*
 * Shows a checkbox in each row for one fixed level key. The checkbox state is read from
 * console.hasLevelPermission, and each click is written back through console.setLevelPermission.
 */
package com.welrinor.desktop.admin;

import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/**
 * 权益矩阵的等级勾选列（游客 / 注册用户 / 黄金会员 / 钻石会员）。勾选只改本地行，「保存矩阵」时才提交。
 */
class BenefitLevelCell extends TableCell {

    final AdminConsole console;
    final String levelKey;
    private final CheckBox checkBox = new CheckBox();

    BenefitLevelCell(AdminConsole console, String levelKey) {
        super();
        this.console = console;
        this.levelKey = levelKey;
        // isSelected is read after the click has toggled the box, so the new state is what gets
        // passed.
        checkBox.setOnAction(e -> console.setLevelPermission(row(), levelKey, checkBox.isSelected()));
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
        // The checkbox is set again on every update, because the reused box still holds the state
        // of the row shown before.
        checkBox.setSelected(console.hasLevelPermission(row(), levelKey));
        setGraphic(checkBox);
    }
}
