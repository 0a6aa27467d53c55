package com.renvero.solar;

/**
 * 节气第几天
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class SolarTermDay {
    private final SolarTerm solarTerm;
    private final int dayIndex;

    public SolarTermDay(SolarTerm solarTerm, int dayIndex) {
        this.solarTerm = solarTerm;
        this.dayIndex = dayIndex;
    }

    public SolarTerm getSolarTerm() {
        return solarTerm;
    }

    /** Days since the civil day on which the term began (0 on that day). */
    public int getDayIndex() {
        return dayIndex;
    }
}
