package com.renvero.sixtycycle;

import com.renvero.solar.SolarTerm;

/**
 * 干支月
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Index in year 0 is 寅月 (from 立春) ... 10 子月 (大雪), 11 丑月 (小寒); the stem follows 五虎遁.
 */
public class SixtyCycleMonth {
    private final SixtyCycleYear sixtyCycleYear;
    private final int indexInYear;

    public SixtyCycleMonth(SixtyCycleYear sixtyCycleYear, int indexInYear) {
        if (indexInYear < 0 || indexInYear > 11) {
            throw new IllegalArgumentException("illegal sixty cycle month index: " + indexInYear);
        }
        this.sixtyCycleYear = sixtyCycleYear;
        this.indexInYear = indexInYear;
    }

    /** The month that the given 节 (odd term index) opens. */
    public static SixtyCycleMonth fromJie(SolarTerm jie) {
        if (!jie.isJie()) {
            throw new IllegalArgumentException("not a jie: " + jie.getName());
        }
        // 小寒 (index 1) opens 丑月, still in the year of the 立春 before it.
        int year = jie.getIndex() == 1 ? jie.getYear() - 1 : jie.getYear();
        int branch = (jie.getIndex() + 1) / 2 % 12;
        return new SixtyCycleMonth(SixtyCycleYear.fromYear(year), Math.floorMod(branch - 2, 12));
    }

    public int getIndexInYear() {
        return indexInYear;
    }

    public SixtyCycleYear getSixtyCycleYear() {
        return sixtyCycleYear;
    }

    public SixtyCycle getSixtyCycle() {
        // The 寅 month of a 甲子 year is 丙寅 (index 2), and each year moves on twelve months.
        return SixtyCycle.fromIndex((sixtyCycleYear.getYear() - 4) * 12 + indexInYear + 2);
    }

    @Override
    public String toString() {
        return getSixtyCycle().getName();
    }
}
