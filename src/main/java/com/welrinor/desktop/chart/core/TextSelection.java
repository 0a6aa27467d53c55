/*
 * Observable text-selection state: a JavaFX boolean property for whether a selection is active and
 * a string property for its text, changed together by activate, select and clear.
 */
package com.welrinor.desktop.chart.core;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Text selection state: an active flag plus the selected text.
 */
public class TextSelection {
    private final BooleanProperty activeProperty = new SimpleBooleanProperty(false);
    private final StringProperty textProperty = new SimpleStringProperty();

    public BooleanProperty activeProperty() { return activeProperty; }
    public StringProperty textProperty() { return textProperty; }

    public boolean isActive() { return activeProperty.get(); }
    public String getText() { return textProperty.get(); }

    /**
     * Turns the flag on and leaves the text unchanged.
     */
    public void activate() {
        activeProperty.set(true);
    }

    public void select(String text) {
        // The text is set before the flag, so listeners on activeProperty already see the new
        // text.
        textProperty.set(text);
        activeProperty.set(true);
    }

    public void clear() {
        // The flag drops first, and then the text becomes null.
        activeProperty.set(false);
        textProperty.set(null);
    }

    /**
     * Both null and empty text fall back to the argument.
     */
    public String textOr(String fallback) {
        String t = textProperty.get();
        return (t != null && !t.isEmpty()) ? t : fallback;
    }

    /**
     * Returns false whenever no text is selected, whatever the argument.
     */
    public boolean differsFrom(String text) {
        String current = textProperty.get();
        return current != null && !current.isEmpty() && !current.equals(text);
    }
}
