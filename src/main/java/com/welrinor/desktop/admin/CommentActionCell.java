/*
 * Action cell for comment-request rows. Each click passes the current row map to an AdminConsole
 * method. 排盘 is shown on every non-empty row, while 点评 and 忽略 depend on the row's status string.
 * Hidden buttons are made unmanaged, so the remaining buttons close up.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * 点评管理「操作」列：点评（待点评 / 已点评）、排盘（点评订单模式打开分析页）、忽略（待点评）。
 */
class CommentActionCell extends TableCell {

    final AdminConsole console;
    private final Button commentBtn = new Button("点评");
    private final Button chartBtn = new Button("排盘");
    private final Button ignoreBtn = new Button("忽略");
    private final HBox box;

    CommentActionCell(AdminConsole console) {
        super();
        this.console = console;
        StyleHelper.addStyleClass(commentBtn, "btn-primary");
        StyleHelper.addStyleClass(chartBtn, "btn-secondary");
        StyleHelper.addStyleClass(ignoreBtn, "btn-secondary");
        commentBtn.setOnAction(e -> console.openFeedbackEditor(row()));
        // The request id goes to the opener's notes slot, where the chart page writes the review.
        chartBtn.setOnAction(e -> console.scheduleCase(row()));
        ignoreBtn.setOnAction(e -> console.ignoreComment(row()));
        box = new HBox(6, commentBtn, chartBtn, ignoreBtn);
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
        // A missing status becomes the string "null", which matches neither status, so only 排盘
        // remains.
        String status = String.valueOf(row().get("status"));
        // Same rule as the double-click: cancelled requests are not reviewed.
        show(commentBtn, "pending".equals(status) || "completed".equals(status));
        // 忽略 is offered only while a request is still pending; a completed request can be
        // commented again but not ignored.
        show(ignoreBtn, "pending".equals(status));
        setGraphic(box);
    }

    /**
     * Hides the button and drops it from the layout, or brings it back.
     */
    private static void show(Button b, boolean visible) {
        b.setVisible(visible);
        b.setManaged(visible);
    }
}
