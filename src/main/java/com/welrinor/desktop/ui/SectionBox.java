/*
 * A vertical section with a header row and an optional subtitle. The header holds the title, then
 * a growing spacer, so any nodes added later with addHeaderNode sit at the right edge. The
 * subtitle wraps and is only created when the text is non-empty.
 */
package com.welrinor.desktop.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SectionBox extends VBox {

    private final Label titleLabel;
    private final Label subtitleLabel;
    private final HBox headerBox;

    public SectionBox(String title) {
        this(title, null);
    }

    public SectionBox(String title, String subtitle) {
        setSpacing(4);

        headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        titleLabel = new Label(title);
        StyleHelper.addStyleClass(titleLabel, "text-section");

        Region spacer = new Region();
        // The spacer takes all spare width, which pushes later header nodes to the right.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        headerBox.getChildren().addAll(titleLabel, spacer);
        getChildren().add(headerBox);

        if (subtitle != null && !subtitle.isEmpty()) {
            subtitleLabel = new Label(subtitle);
            StyleHelper.addStyleClass(subtitleLabel, "text-secondary", "text-small");
            subtitleLabel.setWrapText(true);
            getChildren().add(subtitleLabel);
        } else {
            // Left null when there is no subtitle; no member reads it.
            subtitleLabel = null;
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Appended after the spacer, so the node appears right-aligned in the header.
     */
    public void addHeaderNode(Node node) {
        headerBox.getChildren().add(node);
    }

    /**
     * Returns this so calls can be chained; left and right padding become zero, replacing any
     * earlier padding.
     */
    public SectionBox setVerticalPadding(double top, double bottom) {
        setPadding(new Insets(top, 0, bottom, 0));
        return this;
    }
}
