package com.renvero.solar;

import com.renvero.jd.JulianDay;
import com.renvero.lunar.LunarHour;

/**
 * 公历时刻
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Wall-clock time in China civil time (UTC+8); an invalid date or time throws.
 */
public class SolarTime {
    private final SolarDay solarDay;
    private final int hour;
    private final int minute;
    private final int second;

    private SolarTime(SolarDay solarDay, int hour, int minute, int second) {
        this.solarDay = solarDay;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static SolarTime fromYmdHms(int year, int month, int day, int hour, int minute, int second) {
        SolarDay d = SolarDay.fromYmd(year, month, day);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
            throw new IllegalArgumentException(String.format("illegal solar time: %d:%d:%d", hour, minute, second));
        }
        return new SolarTime(d, hour, minute, second);
    }

    public SolarDay getSolarDay() {
        return solarDay;
    }

    public int getYear() {
        return solarDay.getYear();
    }

    public int getMonth() {
        return solarDay.getMonth();
    }

    public int getDay() {
        return solarDay.getDay();
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public JulianDay getJulianDay() {
        return new JulianDay(solarDay.getDayNumber() - 0.5 + (hour * 3600 + minute * 60 + second) / 86400.0);
    }

    public LunarHour getLunarHour() {
        return new LunarHour(this);
    }

    @Override
    public String toString() {
        return String.format("%s %02d:%02d:%02d", solarDay, hour, minute, second);
    }
}
