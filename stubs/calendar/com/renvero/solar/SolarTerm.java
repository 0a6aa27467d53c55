package com.renvero.solar;

import com.renvero.jd.Astronomy;
import com.renvero.jd.JulianDay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 节气
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Index 0 is 冬至 of December of the year before, 1 小寒 ... 23 大雪 of the given year; odd indexes are
 * the 12 节 and even ones the 12 中气. The moment is the sun's apparent longitude reaching
 * 270 + 15 * index degrees, in China civil time.
 */
public class SolarTerm {
    public static final String[] NAMES = {
        "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种",
        "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪"
    };

    // year * 24 + index -> moment; every date lookup goes through the terms, so they are kept.
    private static final Map<Integer, Double> MOMENTS = new ConcurrentHashMap<>();

    private final int year;
    private final int index;

    private SolarTerm(int year, int index) {
        this.year = year;
        this.index = index;
    }

    public static SolarTerm fromIndex(int year, int index) {
        if (index < 0 || index > 23) {
            throw new IllegalArgumentException("illegal solar term index: " + index);
        }
        if (year < 1 || year > 9999) {
            throw new IllegalArgumentException("illegal solar term year: " + year);
        }
        return new SolarTerm(year, index);
    }

    public String getName() {
        return NAMES[index];
    }

    public int getIndex() {
        return index;
    }

    /** The year this term is indexed in (冬至, index 0, falls in December of year - 1). */
    public int getYear() {
        return year;
    }

    /** 节 */
    public boolean isJie() {
        return index % 2 == 1;
    }

    /** 气 */
    public boolean isQi() {
        return index % 2 == 0;
    }

    /** The term n steps on, moving across years (index 23 of Y is followed by index 0 of Y + 1). */
    public SolarTerm next(int n) {
        int total = year * 24 + index + n;
        return fromIndex(Math.floorDiv(total, 24), Math.floorMod(total, 24));
    }

    /** The exact moment of the term (交节时刻). */
    public JulianDay getJulianDay() {
        double jd = MOMENTS.computeIfAbsent(year * 24 + index, key -> {
            // Start from 22 December of the year before plus 15.2 days a term.
            double guess = Astronomy.dayNumber(year - 1, 12, 22) + index * 15.2184;
            return Astronomy.sunLongitudeMoment((270 + 15 * index) % 360, guess);
        });
        return new JulianDay(jd);
    }

    @Override
    public String toString() {
        return getName();
    }
}
