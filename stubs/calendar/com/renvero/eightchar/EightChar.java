/*
 * Holds four pillars unchecked and names itself by joining them, year first, with spaces.
 */
package com.renvero.eightchar;

import com.renvero.sixtycycle.SixtyCycle;

/**
 * 八字
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class EightChar {
    private final SixtyCycle year;
    private final SixtyCycle month;
    private final SixtyCycle day;
    private final SixtyCycle hour;

    public EightChar(SixtyCycle year, SixtyCycle month, SixtyCycle day, SixtyCycle hour) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
    }

    public SixtyCycle getYear() {
        return year;
    }

    public SixtyCycle getMonth() {
        return month;
    }

    public SixtyCycle getDay() {
        return day;
    }

    public SixtyCycle getHour() {
        return hour;
    }

    /** "年柱 月柱 日柱 时柱". */
    public String getName() {
        return year + " " + month + " " + day + " " + hour;
    }

    @Override
    public String toString() {
        return getName();
    }
}
