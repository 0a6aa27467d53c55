package com.renvero.sixtycycle;

/**
 * 干支年
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * The year that begins at 立春 of the given Gregorian year; year 4 is 甲子.
 */
public class SixtyCycleYear {
    private final int year;

    private SixtyCycleYear(int year) {
        this.year = year;
    }

    public static SixtyCycleYear fromYear(int year) {
        if (year < 1 || year > 9999) {
            throw new IllegalArgumentException("illegal sixty cycle year: " + year);
        }
        return new SixtyCycleYear(year);
    }

    /** The Gregorian year in which this year began at 立春. */
    public int getYear() {
        return year;
    }

    public SixtyCycle getSixtyCycle() {
        return SixtyCycle.fromIndex(year - 4);
    }

    @Override
    public String toString() {
        return getSixtyCycle().getName();
    }
}
