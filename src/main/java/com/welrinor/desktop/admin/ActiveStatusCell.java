/*
 * Renders a table cell's string value in bold, coloured by the "isActive" entry of the row's map.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.TableCell;

class ActiveStatusCell extends TableCell {

    final AdminConsole console;

    ActiveStatusCell(AdminConsole console) {
        super();
        this.console = console;
    }

    protected void updateItem(String text, boolean empty) {
        super.updateItem(text, empty);
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            // Only Boolean.TRUE counts as active, so the success style needs a real Boolean. A
            // missing key, a null, or a non-Boolean value such as the string "true" all get the
            // secondary style.
            boolean active = Boolean.TRUE.equals(((Map) getTableRow().getItem()).get("isActive"));
            setText(text);
            getStyleClass().removeAll(new String[] {
                "text-success", "text-secondary"
            });
            StyleHelper.addStyleClass(this, active ? "text-success" : "text-secondary");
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
