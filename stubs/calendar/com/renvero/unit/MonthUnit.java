package com.renvero.unit;

/**
 * 月
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public abstract class MonthUnit extends YearUnit {
    /**
     * 月(1-12)
     */
    protected int month;

    public int getMonth() {
        return month;
    }

    /**
     * Adds 100 * month to the year-level index, leaving the two low digits for the day.
     */
    @Override
    protected long getCompareIndex() {
        return super.getCompareIndex() + 100L * month;
    }
}
