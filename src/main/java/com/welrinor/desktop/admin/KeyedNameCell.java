/*
 * Shows a name cell with the "key" entry of the row's map appended in brackets, highlighted in the
 * primary colour when a key exists.
 */
package com.welrinor.desktop.admin;

import java.util.Map;

import javafx.scene.control.TableCell;

class KeyedNameCell extends TableCell {

    final AdminConsole console;

    KeyedNameCell(AdminConsole console) {
        super();
        this.console = console;
    }

    protected void updateItem(String name, boolean empty) {
        super.updateItem(name, empty);
        if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
            Object k = ((Map) getTableRow().getItem()).get("key");
            String keyStr = k == null ? "" : k.toString();
            // A name "Basic" with key "k1" shows as "Basic  [k1]". A null or empty key leaves the
            // name unchanged and clears the inline style.
            setText(name + (keyStr.isEmpty() ? "" : "  [" + keyStr + "]"));
            setStyle(keyStr.isEmpty() ? "" : "-fx-text-fill: -welrinor-primary;");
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
