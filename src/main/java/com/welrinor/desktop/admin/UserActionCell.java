/*
 * Action cell for user rows. Each button passes the current row map to an AdminConsole method. 审批
 * and 撤销权限 are shown or hidden by the row's role, while 开通会员, 撤销会员 and 删除 are always present.
 * Hidden buttons are made unmanaged, so the rest close up.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;

import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * 用户管理「操作」列：审批 / 撤销权限、开通会员、撤销会员、删除。
 */
class UserActionCell extends TableCell {

    final AdminConsole console;
    private final Button approveBtn = new Button("审批");
    private final Button revokeAccessBtn = new Button("撤销权限");
    private final HBox box;

    UserActionCell(AdminConsole console) {
        super();
        this.console = console;
        Button grantBtn = new Button("开通会员");
        Button revokeBtn = new Button("撤销会员");
        Button deleteBtn = new Button("删除");
        StyleHelper.addStyleClass(approveBtn, "btn-primary");
        StyleHelper.addStyleClass(grantBtn, "btn-primary");
        StyleHelper.addStyleClass(revokeAccessBtn, "btn-secondary");
        StyleHelper.addStyleClass(revokeBtn, "btn-secondary");
        StyleHelper.addStyleClass(deleteBtn, "btn-danger");
        // The row is read at click time, because cells are reused across rows.
        approveBtn.setOnAction(e -> console.approveUser(row()));
        revokeAccessBtn.setOnAction(e -> console.revokeAccess(row()));
        grantBtn.setOnAction(e -> console.grantMembership(row()));
        revokeBtn.setOnAction(e -> console.revokeMembership(row()));
        deleteBtn.setOnAction(e -> console.deleteUser(row()));
        // Only approve and revoke-access are kept as fields, because they are the only ones
        // updateItem shows and hides.
        box = new HBox(6, approveBtn, revokeAccessBtn, grantBtn, revokeBtn, deleteBtn);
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
        // 待审批 (guest) accounts can be approved, approved (user) ones revoked; admins get neither.
        Object role = row().get("role");
        // The raw role value is compared with equals, so only the exact strings "guest" and "user"
        // match. Any other value, including null, hides both buttons.
        show(approveBtn, "guest".equals(role));
        show(revokeAccessBtn, "user".equals(role));
        setGraphic(box);
    }

    /**
     * Visibility and layout participation are set together, so hidden buttons leave no gap in the
     * HBox.
     */
    private static void show(Button b, boolean visible) {
        b.setVisible(visible);
        b.setManaged(visible);
    }
}
