/*
 * Renders each review source option as a list cell and disables 师傅点评 while the owning dialog
 * reports no master review, so it cannot be picked from the list.
 */
package com.welrinor.desktop.aiprompt;

import javafx.scene.control.ListCell;

// 点评来源选项：师傅点评尚不可用时禁用该项
class PromptCell extends ListCell<String> {
    private final AiPromptDialog owner;

    PromptCell(AiPromptDialog owner) {
        this.owner = owner;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            setText(item);
            setDisable("师傅点评".equals(item) && !owner.hasMasterReview());
        }
    }
}
