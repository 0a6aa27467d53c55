/*
 * Shows a row of toggle chips, one for each ViewMode in declaration order, above a content node
 * built once from factoryByMode for the initial mode. A listener on the ToggleGroup keeps exactly
 * one chip selected, moves the chip-sel/chip-nor classes to the chosen chip, and passes the new
 * mode to onModeChanged. The listener does not replace the content node added at construction. The
 * listener is attached after the chips are created, so the initial selection does not trigger
 * onModeChanged.
 */
package com.welrinor.desktop.bazi.ui;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Segmented "四柱 / 大运 / 流年 / 流月 / 流日 / 流时" switch.
 */
public class ViewSwitcher extends VBox {

    /**
     * Declaration order sets the left-to-right order of the chips.
     */
    public enum ViewMode {
        PILLARS("四柱"),
        DECADE("大运"),
        YEARLY("流年"),
        MONTH("流月"),
        DAY("流日"),
        HOUR("流时");

        private final String label;

        ViewMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public ViewSwitcher(ViewMode initialMode, Map<ViewMode, Supplier<Node>> factoryByMode, Consumer<ViewMode> onModeChanged) {
        setSpacing(6);
        setPadding(new Insets(2, 0, 6, 0));

        HBox segmentedBar = new HBox(6);
        segmentedBar.setAlignment(Pos.CENTER_LEFT);
        segmentedBar.setPadding(new Insets(0, 0, 4, 0));

        ToggleGroup group = new ToggleGroup();
        for (ViewMode mode : ViewMode.values()) {
            ToggleButton tb = new ToggleButton(mode.getLabel());
            // The mode is stored on the button so the listener can read it back from the Toggle.
            tb.setUserData(mode);
            tb.setToggleGroup(group);
            tb.setFocusTraversable(false);
            // This runs before the listener is registered, so selecting the initial chip here
            // fires no callback and the style is set by hand.
            styleChip(tb, mode == initialMode);
            tb.setSelected(mode == initialMode);
            segmentedBar.getChildren().add(tb);
        }

        // Flag to prevent the listener from recursing when it re-selects a previous button.
        final boolean[] revertingProgrammatically = {false};

        group.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (revertingProgrammatically[0]) return;

            // In a ToggleGroup, clicking the chip that is already selected deselects it and
            // reports null. Re-selecting oldToggle fires the listener again, and the flag makes
            // that call return early, so the styles and callback stay untouched.
            if (newToggle == null) {
                // Prevent all buttons from being deselected; re-select the previous one.
                revertingProgrammatically[0] = true;
                if (oldToggle != null) {
                    oldToggle.setSelected(true);
                }
                revertingProgrammatically[0] = false;
                return;
            }

            // Update chip styles for all toggles.
            for (Toggle t : group.getToggles()) {
                ToggleButton b = (ToggleButton) t;
                styleChip(b, t == newToggle);
            }

            // Read the ViewMode stored as userData on the selected button.
            ViewMode mode = (ViewMode) newToggle.getUserData();
            ViewMode old = (oldToggle == null) ? null : (ViewMode) oldToggle.getUserData();
            // Re-selecting the same mode does not call onModeChanged. A null callback is allowed.
            if (mode != old && onModeChanged != null) {
                onModeChanged.accept(mode);
            }
        });

        getChildren().add(segmentedBar);

        // If there is no factory for the initial mode, or the factory returns null, a "暂无数据" label
        // is shown instead.
        Supplier<Node> factory = factoryByMode.get(initialMode);
        Node initial = factory == null ? null : factory.get();
        if (initial == null) {
            Label empty = new Label("暂无数据");
            empty.getStyleClass().addAll("wx-gz-12", "text-secondary");
            getChildren().add(empty);
        } else {
            // The content keeps its preferred height instead of growing to fill the switcher.
            VBox.setVgrow(initial, Priority.NEVER);
            getChildren().add(initial);
        }
    }

    private static void styleChip(ToggleButton tb, boolean selected) {
        // Both classes are removed first, so a chip never carries both, or the same class twice,
        // after repeated restyling.
        tb.getStyleClass().removeAll("chip-sel", "chip-nor");
        tb.getStyleClass().add(selected ? "chip-sel" : "chip-nor");
    }
}
