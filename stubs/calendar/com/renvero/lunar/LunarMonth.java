package com.renvero.lunar;

import com.renvero.unit.MonthUnit;

/**
 * 农历月
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class LunarMonth extends MonthUnit {
    public static final String[] NAMES = {
        "正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"
    };

    private final boolean leap;
    private final long firstDay;
    private final int dayCount;

    LunarMonth(int year, int month, boolean leap, long firstDay, int dayCount) {
        this.year = year;
        this.month = month;
        this.leap = leap;
        this.firstDay = firstDay;
        this.dayCount = dayCount;
    }

    /** The month of a lunar year; a negative month is the leap month. Throws when there is none. */
    public static LunarMonth fromYm(int year, int month) {
        for (LunarMonth m : LunarYear.fromYear(year).getMonths()) {
            if (m.month == Math.abs(month) && m.leap == (month < 0)) {
                return m;
            }
        }
        throw new IllegalArgumentException(String.format("illegal lunar month: %d-%d", year, month));
    }

    public LunarYear getLunarYear() {
        return LunarYear.fromYear(year);
    }

    public boolean isLeap() {
        return leap;
    }

    /** 29 or 30. */
    public int getDayCount() {
        return dayCount;
    }

    /** "正月" ... "十二月", "闰" in front of a leap month. */
    public String getName() {
        return (leap ? "闰" : "") + NAMES[month - 1];
    }

    long getFirstDay() {
        return firstDay;
    }

    @Override
    public String toString() {
        return getName();
    }
}
