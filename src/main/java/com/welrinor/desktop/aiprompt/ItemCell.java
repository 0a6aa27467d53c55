/*
 * Shows each knowledge entry in a list by its name, using a placeholder label when the name is
 * null or empty.
 */
package com.welrinor.desktop.aiprompt;

import com.welrinor.desktop.api2.KnowledgeCache;

import javafx.scene.control.ListCell;

/** 条目列表项 Cell：显示名称（空名称显示「(未命名)」）。 */
class ItemCell extends ListCell<KnowledgeCache.KnowledgeEntry> {

    @Override
    protected void updateItem(KnowledgeCache.KnowledgeEntry entry, boolean empty) {
        super.updateItem(entry, empty);
        // Cells are reused, so an empty cell must clear its text or it would keep a previous
        // entry's name.
        if (empty || entry == null) {
            setText(null);
        } else {
            setText(entry.name == null || entry.name.isEmpty() ? "(未命名)" : entry.name);
        }
    }
}
