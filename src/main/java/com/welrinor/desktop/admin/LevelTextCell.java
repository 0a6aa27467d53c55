/*
 * Shows a level value in bold, with its colour class picked from the "level" entry of the row's
 * map.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.TableCell;

class LevelTextCell extends TableCell {

    final AdminConsole console;

    LevelTextCell(AdminConsole console) {
        super();
        this.console = console;
    }

    protected void updateItem(String level, boolean empty) {
        super.updateItem(level, empty);
        // Needs a row item, but a null cell value still reaches setText.
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            Object v = ((Map) getTableRow().getItem()).get("level");
            String styleClass;
            // A null entry becomes the empty string, because a switch on null throws. Values other
            // than DIAMOND or GOLD get the secondary class.
            switch (v == null ? "" : v.toString()) {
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
            // Removing the three classes before adding one keeps a reused cell from carrying a
            // colour from its previous row.
            getStyleClass().removeAll(new String[] {
                "text-member-diamond", "text-member-gold", "text-secondary"
            });
            StyleHelper.addStyleClass(this, styleClass);
            setText(level);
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
