/*
 * Static helpers that add CSS class names to JavaFX nodes. Every named helper passes fixed class
 * names to addStyleClass, so callers don't repeat the strings. The private constructor prevents
 * instances.
 */
package com.welrinor.desktop.ui;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * CSS 样式辅助工具
 */
public final class StyleHelper {

    private StyleHelper() {}

    /**
     * 给节点添加一个或多个 CSS 类
     */
    public static void addStyleClass(Node node, String... cssClasses) {
        // Appends to the node's style class list without checking for duplicates, so adding the
        // same class twice stores it twice.
        node.getStyleClass().addAll(cssClasses);
    }

    /**
     * 添加卡片样式
     */
    public static void addCardStyle(Node node) {
        addStyleClass(node, "card");
    }

    /**
     * 添加表单行样式
     */
    public static void addFormRowStyle(Node node) {
        addStyleClass(node, "form-row");
    }

    /**
     * 添加可点击行样式
     */
    public static void addClickableRowStyle(Node node) {
        addStyleClass(node, "clickable-row");
    }

    /**
     * 按钮主色样式
     */
    public static void addPrimaryStyle(Button button) {
        addStyleClass(button, "btn-primary");
    }

    /**
     * 按钮危险色样式
     */
    public static void addDangerStyle(Button button) {
        addStyleClass(button, "btn-danger");
    }

    /**
     * 标签分区样式
     */
    public static void addSectionLabelStyle(Label label) {
        addStyleClass(label, "text-section");
    }

    /**
     * 轻量说明文字样式
     */
    public static void addLightSmallStyle(Label label) {
        // Adds both classes in one call, in this order.
        addStyleClass(label, "text-light", "text-small");
    }
}
