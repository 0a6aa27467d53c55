/*
 * Shows a level name in bold, coloured by the "level" entry of the row's map rather than by the
 * displayed text.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.TableCell;

class LevelNameCell extends TableCell {

    final AdminConsole console;

    LevelNameCell(AdminConsole console) {
        super();
        this.console = console;
    }

    protected void updateItem(String level, boolean empty) {
        super.updateItem(level, empty);
        // Unlike the sibling cells, this one shows text whenever the value is non-null, even if
        // the row item is absent. In that case memberLevel stays empty and the secondary style
        // applies.
        if (!empty && level != null) {
            setText(level);
            String memberLevel = "";
            if (getTableRow() != null && getTableRow().getItem() != null) {
                Object v = ((Map) getTableRow().getItem()).get("level");
                memberLevel = v == null ? "" : v.toString();
            }
            String styleClass;
            switch (memberLevel) {
                case "DIAMOND":
                    styleClass = "text-member-diamond";
                    break;
                case "GOLD":
                    styleClass = "text-member-gold";
                    break;
                default:
                    styleClass = "text-secondary";
                    break;
            }
            // Cells are reused across rows, so all three classes are removed first. Otherwise a
            // recycled cell could keep a previous row's colour.
            getStyleClass().removeAll(new String[] {
                "text-member-diamond", "text-member-gold", "text-secondary"
            });
            StyleHelper.addStyleClass(this, styleClass);
            setStyle("-fx-font-weight: bold;");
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
