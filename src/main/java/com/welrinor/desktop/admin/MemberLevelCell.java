/*
 * Shows a cell value coloured by the "memberLevel" entry of the row's map, in bold only for the
 * DIAMOND and GOLD levels.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.TableCell;

class MemberLevelCell extends TableCell {

    final AdminConsole console;

    MemberLevelCell(AdminConsole console) {
        super();
        this.console = console;
    }

    protected void updateItem(String level, boolean empty) {
        super.updateItem(level, empty);
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            // The colour follows memberLevel, not the displayed value.
            Object v = ((Map) getTableRow().getItem()).get("memberLevel");
            String ml = v == null ? "" : v.toString();
            // A reused cell may hold a class from a previous row, so all three are removed before
            // the matching one is added.
            getStyleClass().removeAll(new String[] {
                "text-member-diamond", "text-member-gold", "text-secondary"
            });
            if ("DIAMOND".equals(ml)) {
                StyleHelper.addStyleClass(this, "text-member-diamond");
                setStyle("-fx-font-weight: bold;");
            } else if ("GOLD".equals(ml)) {
                StyleHelper.addStyleClass(this, "text-member-gold");
                setStyle("-fx-font-weight: bold;");
            } else {
                StyleHelper.addStyleClass(this, "text-secondary");
                // Other levels also clear the inline style, so a reused cell loses the bold left
                // from an earlier DIAMOND or GOLD row.
                setStyle("");
            }
            setText(level);
            return;
        }
        setText(null);
        setStyle("");
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        updateItem((String) item, empty);
    }
}
