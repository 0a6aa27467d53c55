package com.renvero.lunar;

import com.renvero.solar.SolarDay;
import com.renvero.unit.DayUnit;

/**
 * 农历日
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 */
public class LunarDay extends DayUnit {
    public static final String[] NAMES = {
        "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
        "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
        "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
    };

    private final LunarMonth lunarMonth;

    private LunarDay(LunarMonth lunarMonth, int day) {
        this.lunarMonth = lunarMonth;
        this.year = lunarMonth.getYear();
        this.month = lunarMonth.getMonth();
        this.day = day;
    }

    /** A negative month is the leap month; a month or day the year does not have throws. */
    public static LunarDay fromYmd(int year, int month, int day) {
        LunarMonth m = LunarMonth.fromYm(year, month);
        if (day < 1 || day > m.getDayCount()) {
            throw new IllegalArgumentException(String.format("illegal lunar day: %d-%d-%d", year, month, day));
        }
        return new LunarDay(m, day);
    }

    public static LunarDay fromSolarDay(SolarDay solarDay) {
        long d = solarDay.getDayNumber();
        // 正月初一 falls between 21 January and 20 February, so the date is in this lunar year or the last.
        LunarYear ly = LunarYear.fromYear(solarDay.getYear());
        if (d < ly.getMonths().get(0).getFirstDay()) {
            ly = LunarYear.fromYear(solarDay.getYear() - 1);
        }
        for (LunarMonth m : ly.getMonths()) {
            if (d >= m.getFirstDay() && d < m.getFirstDay() + m.getDayCount()) {
                return new LunarDay(m, (int) (d - m.getFirstDay()) + 1);
            }
        }
        throw new IllegalStateException("no lunar month holds " + solarDay);
    }

    public LunarMonth getLunarMonth() {
        return lunarMonth;
    }

    /** "初一" ... "三十". */
    public String getName() {
        return NAMES[day - 1];
    }

    public SolarDay getSolarDay() {
        return SolarDay.fromDayNumber(lunarMonth.getFirstDay() + day - 1);
    }

    @Override
    public String toString() {
        return lunarMonth.getName() + getName();
    }
}
