package com.renvero.solar;

import com.renvero.culture.Week;
import com.renvero.jd.Astronomy;
import com.renvero.lunar.LunarDay;
import com.renvero.sixtycycle.SixtyCycleDay;
import com.renvero.unit.DayUnit;

/**
 * 公历日
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Proleptic Gregorian dates; an invalid date throws.
 */
public class SolarDay extends DayUnit {
    private final long dayNumber;

    private SolarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayNumber = Astronomy.dayNumber(year, month, day);
    }

    public static SolarDay fromYmd(int year, int month, int day) {
        if (year < 1 || year > 9999) {
            throw new IllegalArgumentException("illegal solar year: " + year);
        }
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("illegal solar month: " + month);
        }
        if (day < 1 || day > java.time.YearMonth.of(year, month).lengthOfMonth()) {
            throw new IllegalArgumentException(String.format("illegal solar day: %d-%d-%d", year, month, day));
        }
        return new SolarDay(year, month, day);
    }

    /** The date of a Julian day number. */
    public static SolarDay fromDayNumber(long dayNumber) {
        int[] ymd = Astronomy.fromDayNumber(dayNumber);
        return fromYmd(ymd[0], ymd[1], ymd[2]);
    }

    /** Julian day number of this date. */
    public long getDayNumber() {
        return dayNumber;
    }

    /** The date n days on (n may be negative). */
    public SolarDay next(int n) {
        return fromDayNumber(dayNumber + n);
    }

    public Week getWeek() {
        return new Week(Math.floorMod(dayNumber + 1, 7));
    }

    /** The term in effect on this day: the last one whose civil day is on or before it. */
    public SolarTermDay getTermDay() {
        SolarTerm term = SolarTerm.fromIndex(year + 1, 0);
        if (termDay(term) > dayNumber) {
            term = SolarTerm.fromIndex(year, 23);
            while (termDay(term) > dayNumber) {
                term = term.next(-1);
            }
        }
        return new SolarTermDay(term, (int) (dayNumber - termDay(term)));
    }

    private static long termDay(SolarTerm term) {
        return Astronomy.dayOf(term.getJulianDay().getDay());
    }

    public SolarTerm getTerm() {
        return getTermDay().getSolarTerm();
    }

    public LunarDay getLunarDay() {
        return LunarDay.fromSolarDay(this);
    }

    public SixtyCycleDay getSixtyCycleDay() {
        return SixtyCycleDay.fromSolarDay(this);
    }

    @Override
    public String toString() {
        return year + "年" + month + "月" + day + "日";
    }
}
