/*
 * Holds a year and gives it a comparison index that finer time units build on.
 */
package com.renvero.unit;

import com.renvero.AbstractTyme;

/**
 * 年
 * 当生死已不再梦中，似我应化作虹。
 */
public abstract class YearUnit extends AbstractTyme {
    /**
     * 年
     */
    protected int year;

    /**
     * 获取年
     *
     * @return int
     */
    public int getYear() {
        return year;
    }

    protected long getCompareIndex() {
        // Scales the year by 10000 to leave room for subclasses to add finer parts: year 2024
        // gives 20240000, and DayUnit later adds the day.
        return 10000L * year;
    }
}
