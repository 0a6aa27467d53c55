package com.welrinor.desktop.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Reusable 滚轮 (wheel) picker backed by a scroll pane.
 * <p>
 * Each row is a simple Label. Scrolling changes the selected row, and after
 * scrolling pauses the view snaps to the center of the selected row.
 *
 * <p>Rows carry the {@code wheel-item-sel} / {@code wheel-item-nor}
 * CSS classes so themes can style them. The selected item also gets an
 * inline {@code -fx-text-fill} from {@link #setColorMapper(Function)}
 * (e.g. element color).
 */
public class WheelPicker extends BorderPane {

    /**
     * With the defaults, the viewport is 40 × 10 = 400 px tall.
     */
    private static final double defaultRowHeight = 40;
    private static final int defaultVisibleRows = 10;

    private final ScrollPane scroller;
    private final VBox itemBox;
    private final List<Label> plainLabels = new ArrayList<>();
    private final List<String> items;
    private final double rowHeight;
    private final int visibleRows;

    private int selectedIndex = 0;

    private Consumer<Integer> selectionListener;
    private Function<String, Color> colorMapper;

    // Split-mode fields (two sub-labels per row, e.g. stem+branch coloring)
    private boolean splitMode = false;
    private Function<String, Color> secondaryColorMapper;
    private final List<Label> leftLabels = new ArrayList<>();
    private final List<Label> rightLabels = new ArrayList<>();
    private final List<HBox> splitRows = new ArrayList<>();

    /**
     * Every scroll event restarts this timer, so snapping happens only once scrolling has paused
     * for 120 ms.
     */
    private final PauseTransition settleTimer = new PauseTransition(Duration.millis(120));
    /**
     * While true, the vvalue listener ignores changes made by the picker itself.
     */
    private boolean suppressScroll = false;

    /** Offset so the first/last items can be centered. */
    private final double edgePadding;

    public WheelPicker(List<String> items, int selectedIndex) {
        this(items, selectedIndex, defaultRowHeight, defaultVisibleRows);
    }

    public WheelPicker(List<String> items, int selectedIndex, double rowHeight, int visibleRows) {
        // The list is kept by reference, and setItems clears and refills it. The caller's list
        // must therefore be mutable, and it is changed in place.
        this.items = items;
        this.rowHeight = rowHeight;
        this.visibleRows = visibleRows;
        // An empty list gives min(i, -1) = -1, then max(0, -1) = 0. The index is 0 even when there
        // is no item.
        this.selectedIndex = Math.max(0, Math.min(selectedIndex, items.size() - 1));
        // Half the viewport height: with 10 rows it is 10 × 40 / 2 = 200 px, half the default
        // viewport. That padding lets the first and last rows reach the middle.
        this.edgePadding = rowHeight * visibleRows / 2.0;

        setMaxWidth(Double.MAX_VALUE);

        itemBox = new VBox();
        itemBox.getStyleClass().add("bg-transparent");

        for (String item : items) {
            Label row = createLabel(item, false);
            plainLabels.add(row);
            itemBox.getChildren().add(row);
        }
        itemBox.setPadding(new Insets(edgePadding, 4, edgePadding, 4));

        scroller = new ScrollPane(itemBox);
        // Pref, min and max are all set, so the picker height is fixed at exactly visibleRows
        // rows.
        scroller.setPrefHeight(rowHeight * visibleRows);
        scroller.setMinHeight(rowHeight * visibleRows);
        scroller.setMaxHeight(rowHeight * visibleRows);
        scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setFitToWidth(true);
        scroller.getStyleClass().addAll("bg-transparent", "pad-0");

        // Vvalue-based synchronization — computes index directly from scroll position
        scroller.vvalueProperty().addListener((obs, old, val) -> {
            if (suppressScroll) {
                return;
            }
            int idx = indexAtScroll(val.doubleValue());
            // Defensive clamp
            if (idx < 0) { idx = 0; }
            if (idx >= items.size()) { idx = items.size() - 1; }
            // Only update selection when item changes
            if (idx != this.selectedIndex) {
                this.selectedIndex = idx;
                refreshPlainStyles();
                if (selectionListener != null) {
                    selectionListener.accept(this.selectedIndex);
                }
            }
            // Re-align scroll to the new item's center after threshold
            settleTimer.playFromStart();
        });

        // After scrolling pauses, snap to exact item center
        settleTimer.setOnFinished(e -> {
            // Snapping sets vvalue, which fires the listener again. Suppression keeps that from
            // reselecting or restarting the timer in a loop.
            suppressScroll = true;
            try {
                alignToSelected();
            } finally {
                // Run suppressScroll = false AFTER the alignment's own
                // vvalueProperty listener has fired, preventing re-entrancy
                Platform.runLater(() -> suppressScroll = false);
            }
        });

        StackPane viewport = new StackPane(scroller);
        viewport.getStyleClass().add("bg-transparent");
        setCenter(viewport);

        // Deferred because heights are still zero before the first layout pass.
        Platform.runLater(() -> {
            refreshPlainStyles();
            scrollWhenReady(this.selectedIndex, 0);
        });
    }

    /** Compute the item index at a given vvalue, clamped to the item range. */
    private int indexAtScroll(double vvalue) {
        double totalHeight = itemBox.getHeight();
        double vp = viewportHeight();
        double maxScroll = totalHeight - vp;
        // Content that is no taller than the viewport, or not yet laid out, always maps to the
        // first item.
        if (maxScroll <= 0) {
            return 0;
        }
        // This is the inverse of scrollFor. With the defaults and 12 items, content is 880 px and
        // maxScroll is 480. Index 6 gives vvalue 260/480, and (260 − 20) / 40 = 6 recovers it, so
        // the two formulas must change together.
        int idx = (int) Math.round((vvalue * maxScroll - rowHeight / 2) / rowHeight);
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= items.size()) {
            idx = items.size() - 1;
        }
        return idx;
    }

    /** Snap scroll position to the exact center of the current selected item. */
    private void alignToSelected() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }
        double current = scroller.getVvalue();
        double target = scrollFor(selectedIndex);
        // The tolerance skips a redundant set. At maxScroll 480 it is under 1 px.
        if (Math.abs(current - target) < 0.002) {
            return;
        }
        scroller.setVvalue(target);
    }

    /** Compute the vvalue that would center the given item index in the viewport. */
    private double scrollFor(int index) {
        double totalHeight = itemBox.getHeight();
        double vp = viewportHeight();
        double maxScroll = totalHeight - vp;
        if (maxScroll <= 0) {
            return 0;
        }
        double targetScroll = index * rowHeight + rowHeight / 2;
        // Clamped to ScrollPane's 0..1 vvalue range.
        return Math.max(0, Math.min(1, targetScroll / maxScroll));
    }

    /** Scroll immediately (assumes layout is complete). */
    private void scrollToIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        scroller.setVvalue(scrollFor(index));
    }

    /** Defer scroll until layout is complete, with a few retries as fallback. */
    private void scrollWhenReady(int index, int retryCount) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        double content = itemBox.getHeight();
        // Retries for up to five later pulses. After that it scrolls anyway, and scrollFor returns
        // 0 if the height is still zero.
        if (content <= 0 && retryCount < 5) {
            Platform.runLater(() -> scrollWhenReady(index, retryCount + 1));
            return;
        }
        scrollToIndex(index);
    }

    private double viewportHeight() {
        // When no bounds exist yet, the configured height is used instead.
        if (scroller.getViewportBounds() == null) {
            return rowHeight * visibleRows;
        }
        return scroller.getViewportBounds().getHeight();
    }

    // ---- Row rendering (CSS-class based) ----

    private Label createLabel(String text, boolean isSelected) {
        Label lbl = new Label(text);
        lbl.setPrefHeight(rowHeight);
        lbl.setMaxWidth(Double.MAX_VALUE);
        lbl.setMinWidth(50);
        lbl.setAlignment(Pos.CENTER);
        lbl.setWrapText(false);
        lbl.setTextOverrun(OverrunStyle.ELLIPSIS);
        lbl.getStyleClass().add(isSelected ? "wheel-item-sel" : "wheel-item-nor");
        return lbl;
    }

    /** Apply CSS-class-based styling for simple (non-split) mode. */
    private void refreshPlainStyles() {
        // Delegating here lets every caller use refreshPlainStyles in either mode.
        if (splitMode) {
            refreshSplitStyles();
            return;
        }
        for (int i = 0; i < plainLabels.size(); i++) {
            boolean selected = (i == selectedIndex);
            Label lbl = plainLabels.get(i);
            // Removing both classes first keeps a row from holding both, and repeated refreshes do
            // not stack duplicates.
            lbl.getStyleClass().removeAll("wheel-item-sel", "wheel-item-nor");
            lbl.getStyleClass().add(selected ? "wheel-item-sel" : "wheel-item-nor");
            // Selected item gets element-color inline fill
            String styleColor = null;
            if (selected && colorMapper != null) {
                Color c = colorMapper.apply(items.get(i));
                if (c != null) {
                    // Channels in 0..1 are scaled and truncated, for example 0.5 → 127 → "7F".
                    // Opacity is dropped.
                    styleColor = String.format("#%02X%02X%02X",
                            (int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255));
                }
            }
            // Setting "" clears the fill from a row that just lost selection.
            lbl.setStyle(styleColor != null ? "-fx-text-fill: " + styleColor + ";" : "");
        }
    }

    /** Apply CSS-class-based styling for split mode (two sub-labels per row). */
    private void refreshSplitStyles() {
        for (int i = 0; i < splitRows.size(); i++) {
            boolean selected = (i == selectedIndex);
            HBox row = splitRows.get(i);
            Label leftLabel = leftLabels.get(i);
            Label rightLabel = rightLabels.get(i);
            row.getStyleClass().removeAll("wheel-item-sel", "wheel-item-nor");
            row.getStyleClass().add(selected ? "wheel-item-sel" : "wheel-item-nor");
            // Selected items use element-color inline fill on sub-labels
            if (selected) {
                String item = items.get(i);
                Color lc = (colorMapper != null) ? colorMapper.apply(item) : null;
                // When there is no mapper or it returns null, the color comes from
                // CssColors.resolveCssColor, with primaryColor as the default.
                if (lc == null) { lc = CssColors.resolveCssColor(row, "-welrinor-primary", Color.web(ThemeManager.primaryColor)); }
                String hex = String.format("#%02X%02X%02X",
                        (int) (lc.getRed() * 255), (int) (lc.getGreen() * 255), (int) (lc.getBlue() * 255));
                leftLabel.setStyle("-fx-text-fill: " + hex + ";");
                Color rc = (secondaryColorMapper != null) ? secondaryColorMapper.apply(item) : null;
                if (rc == null) { rc = CssColors.resolveCssColor(row, "-welrinor-primary", Color.web(ThemeManager.primaryColor)); }
                hex = String.format("#%02X%02X%02X",
                        (int) (rc.getRed() * 255), (int) (rc.getGreen() * 255), (int) (rc.getBlue() * 255));
                rightLabel.setStyle("-fx-text-fill: " + hex + ";");
            } else {
                // Non-selected: use theme muted color via style (sub-labels need explicit token)
                leftLabel.setStyle("-fx-text-fill: -color-fg-muted;");
                rightLabel.setStyle("-fx-text-fill: -color-fg-muted;");
            }
        }
    }

    // ---- Public API ----

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        // Returns null for an empty list, even though the index is 0.
        return (selectedIndex >= 0 && selectedIndex < items.size())
                ? items.get(selectedIndex) : null;
    }

    public void setOnSelectionChanged(Consumer<Integer> listener) {
        // Only scroll-driven changes invoke the listener. setSelectedIndex and setItems never call
        // it directly.
        this.selectionListener = listener;
    }

    public void setColorMapper(Function<String, Color> mapper) {
        this.colorMapper = mapper;
        refreshPlainStyles();
    }

    /**
     * Enable split-label mode: each row shows two sub-labels (e.g. stem + branch),
     * each with its own color mapper. The first character goes in the left label,
     * the second character goes in the right label.
     */
    public void setColorMappers(Function<String, Color> leftMapper,
                                Function<String, Color> rightMapper) {
        this.colorMapper = leftMapper;
        this.secondaryColorMapper = rightMapper;
        // Split rows are built only once; later calls just swap the mappers.
        if (!splitMode) {
            splitMode = true;
            buildSplitRows();
        }
        refreshPlainStyles();
    }

    private void buildSplitRows() {
        // Cleared so refreshPlainStyles never touches detached plain labels.
        plainLabels.clear();
        leftLabels.clear();
        rightLabels.clear();
        splitRows.clear();
        itemBox.getChildren().clear();
        for (String item : items) {
            // The first char goes left and the second goes right. Later characters are not shown,
            // and an empty item gives two empty labels.
            String l = item.length() >= 1 ? item.substring(0, 1) : item;
            String r = item.length() >= 2 ? item.substring(1, 2) : "";
            Label left = new Label(l);
            Label right = new Label(r);
            left.setPrefHeight(rowHeight);
            left.setAlignment(Pos.CENTER);
            right.setPrefHeight(rowHeight);
            right.setAlignment(Pos.CENTER);
            HBox row = new HBox(0, left, right);
            row.setAlignment(Pos.CENTER);
            row.setMaxWidth(Double.MAX_VALUE);
            row.setPrefHeight(rowHeight);
            leftLabels.add(left);
            rightLabels.add(right);
            splitRows.add(row);
            itemBox.getChildren().add(row);
        }
        // Split mode drops the 4 px horizontal padding used by plain rows.
        itemBox.setPadding(new Insets(edgePadding, 0, edgePadding, 0));
    }

    public void setItems(List<String> newItems, int selected) {
        this.items.clear();
        this.items.addAll(newItems);
        if (splitMode) {
            leftLabels.clear();
            rightLabels.clear();
            splitRows.clear();
        } else {
            plainLabels.clear();
        }
        itemBox.getChildren().clear();
        for (String item : items) {
            if (splitMode) {
                String l = item.length() >= 1 ? item.substring(0, 1) : item;
                String r = item.length() >= 2 ? item.substring(1, 2) : "";
                Label left = new Label(l);
                Label right = new Label(r);
                left.setPrefHeight(rowHeight);
                left.setAlignment(Pos.CENTER);
                right.setPrefHeight(rowHeight);
                right.setAlignment(Pos.CENTER);
                HBox row = new HBox(0, left, right);
                row.setAlignment(Pos.CENTER);
                row.setMaxWidth(Double.MAX_VALUE);
                row.setPrefHeight(rowHeight);
                leftLabels.add(left);
                rightLabels.add(right);
                splitRows.add(row);
                itemBox.getChildren().add(row);
            } else {
                Label row = createLabel(item, false);
                plainLabels.add(row);
                itemBox.getChildren().add(row);
            }
        }
        // Clamped the same way as in the constructor; an empty list yields 0.
        selectedIndex = Math.max(0, Math.min(selected, items.size() - 1));
        // Deferred until the new rows exist in layout. The selection listener is not notified.
        Platform.runLater(() -> {
            refreshPlainStyles();
            scrollWhenReady(selectedIndex, 0);
        });
    }

    public void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selectedIndex = index;
        // Set before deferring, so scroll events that arrive in between are also ignored.
        suppressScroll = true;
        // Scroll and restyle on the next pulse while the scroll listener is suppressed
        Platform.runLater(() -> {
            scrollToIndex(index);
            refreshPlainStyles();
            // Re-enable the scroll listener one pulse later
            Platform.runLater(() -> {
                suppressScroll = false;
            });
        });
    }
}
