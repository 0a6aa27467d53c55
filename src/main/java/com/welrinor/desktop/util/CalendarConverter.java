package com.welrinor.desktop.util;

import com.renvero.lunar.LunarDay;
import com.renvero.lunar.LunarMonth;
import com.renvero.solar.SolarDay;

/**
 * 公历 ↔ 农历 转换（排盘表单的公历/农历模式切换使用）。
 * 日期不存在（如该年没有这个闰月）时抛出 IllegalArgumentException。
 */
public final class CalendarConverter {

    private CalendarConverter() {
    }

    /**
     * @return {农历年, 农历月(1-12), 闰月标志(1=闰月, 否则0), 农历日}
     */
    public static int[] solarToLunar(int year, int month, int day) {
        LunarDay ld = SolarDay.fromYmd(year, month, day).getLunarDay();
        LunarMonth lm = ld.getLunarMonth();
        return new int[]{lm.getYear(), lm.getMonth(), lm.isLeap() ? 1 : 0, ld.getDay()};
    }

    /**
     * @param lunarMonth 农历月 1-12（不带闰月符号）
     * @param isLeap     是否闰月
     * @return {公历年, 月, 日}
     */
    public static int[] lunarToSolar(int lunarYear, int lunarMonth, boolean isLeap, int lunarDay) {
        // The calendar marks a leap month with a negative month number.
        SolarDay sd = LunarDay.fromYmd(lunarYear, isLeap ? -lunarMonth : lunarMonth, lunarDay).getSolarDay();
        return new int[]{sd.getYear(), sd.getMonth(), sd.getDay()};
    }
}
