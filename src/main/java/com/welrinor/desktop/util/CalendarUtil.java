package com.welrinor.desktop.util;

import com.renvero.sixtycycle.SixtyCycleYear;

/**
 * 干支纪年与虚岁的小工具（事件时间线、事件编辑对话框、断事笔记使用）。
 */
public final class CalendarUtil {

    private CalendarUtil() {
    }

    /**
     * The base year for ages: the year near birthYear whose 干支 is the chart's year pillar, so a
     * birth before 立春 counts from birthYear - 1. Without a pillar, or when none matches, it stays
     * birthYear; a birth year of 0 or less gives 0 (no ages shown).
     */
    public static int ageBaseYear(int birthYear, String yearPillar) {
        if (birthYear <= 0) {
            return 0;
        }
        if (yearPillar == null || yearPillar.isEmpty()) {
            return birthYear;
        }
        for (int candidate : new int[]{birthYear, birthYear - 1, birthYear + 1}) {
            if (candidate > 0 && ganZhiYear(candidate).equals(yearPillar)) {
                return candidate;
            }
        }
        return birthYear;
    }

    /** 虚岁 in the given year counted from the base year; 0 or less means no age to show. */
    public static int ageInYear(int year, int baseYear) {
        if (baseYear <= 0) {
            return 0;
        }
        return year - baseYear + 1;
    }

    /** 干支 of a Gregorian year, e.g. 1984 → 甲子. */
    public static String ganZhiYear(int year) {
        return SixtyCycleYear.fromYear(year).getSixtyCycle().getName();
    }
}
