/*
 * Renders a name cell in a member-level colour taken from the row's map, using the same classes
 * and bold rules as MemberLevelCell for the same key.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.TableCell;

class MemberNameCell extends TableCell {

    final AdminConsole console;

    MemberNameCell(AdminConsole console) {
        super();
        this.console = console;
    }

    /**
     * Shows text as given. The colour comes from the row's "memberLevel".
     */
    protected void updateItem(String text, boolean empty) {
        super.updateItem(text, empty);
        // Styling needs the row's map. An empty cell, or a row without an item, only clears the
        // text and the inline style.
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            Object v = ((Map) getTableRow().getItem()).get("memberLevel");
            String ml = v == null ? "" : v.toString();
            // All three member classes are removed first, because the cell may be recycled from a
            // row with a different level.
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
                // Non-member levels reset the inline style, which drops any bold left from a
                // DIAMOND or GOLD row.
                setStyle("");
            }
            setText(text);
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
