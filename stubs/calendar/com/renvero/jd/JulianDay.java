package com.renvero.jd;

import com.renvero.solar.SolarDay;
import com.renvero.solar.SolarTime;

/**
 * 儒略日
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * The value is counted in China civil time (UTC+8): its day number is the civil date and its
 * fraction past .5 the wall clock.
 */
public class JulianDay {
    private final double day;

    public JulianDay(double day) {
        this.day = day;
    }

    /** The Julian day value itself. */
    public double getDay() {
        return day;
    }

    /** Seconds since day number 0 at 00:00, rounded, so date and time agree at 23:59:59.6. */
    private long roundedSeconds() {
        return Math.round((day + 0.5) * 86400);
    }

    public SolarDay getSolarDay() {
        return SolarDay.fromDayNumber(Astronomy.dayOf(day));
    }

    public SolarTime getSolarTime() {
        long seconds = roundedSeconds();
        SolarDay d = SolarDay.fromDayNumber(Math.floorDiv(seconds, 86400));
        int s = Math.floorMod(seconds, 86400);
        return SolarTime.fromYmdHms(d.getYear(), d.getMonth(), d.getDay(), s / 3600, s / 60 % 60, s % 60);
    }
}
