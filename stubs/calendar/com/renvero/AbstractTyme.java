package com.renvero;

/**
 * Replaces the root type of the calendar library com.renvero:tyme, which can't be had here.
 * The unit classes (YearUnit, MonthUnit, DayUnit) hang below it; it carries no state of its own.
 */
public abstract class AbstractTyme {

    protected AbstractTyme() {
    }
}
