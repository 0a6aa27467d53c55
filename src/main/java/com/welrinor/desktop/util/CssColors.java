/*
 * Converts a CSS color expression to a JavaFX Color by styling a temporary label under the scene's
 * root Pane and reading its first background fill, and returns the fallback when any piece is
 * missing.
 */
package com.welrinor.desktop.util;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public final class CssColors {

    private CssColors() {
    }

    /** Resolves a CSS color expression by applying it to a hidden probe label in the node's scene. */
    public static Color resolveCssColor(Node anchor, String css, Color fallback) {
        if (anchor == null || css == null || css.isBlank()) {
            return fallback;
        }
        Scene scene = anchor.getScene();
        if (scene == null) {
            return fallback;
        }
        // Looked-up colors resolve only inside the live scene graph, and a Pane root exposes
        // children to attach the probe to.
        if (!(scene.getRoot() instanceof Pane pane)) {
            return fallback;
        }
        Label probe = new Label();
        probe.setManaged(false);
        probe.setOpacity(0.0);
        probe.setStyle("-fx-background-color: " + css + ";");
        pane.getChildren().add(probe);
        try {
            probe.applyCss();
            Background bg = probe.getBackground();
            if (bg == null) {
                return fallback;
            }
            List<BackgroundFill> fills = bg.getFills();
            // Only a solid Color is returned; a gradient fill, for example, gives the fallback.
            if (fills.isEmpty() || !(fills.get(0).getFill() instanceof Color c)) {
                return fallback;
            }
            return c;
        } finally {
            // Removing the probe in finally leaves the root's children unchanged even when CSS
            // processing throws.
            pane.getChildren().remove(probe);
        }
    }
}
