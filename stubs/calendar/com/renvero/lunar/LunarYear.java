package com.renvero.lunar;

import com.renvero.jd.Astronomy;
import com.renvero.solar.SolarTerm;
import com.renvero.unit.YearUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 农历年
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Months begin on the civil day (China time) of a new moon; the month holding 冬至 is 十一月; in a
 * 岁 (冬至 month to 冬至 month) of 13 months the first month without a 中气 is the leap month. The
 * lunar year runs from 正月初一 to the day before the next one.
 */
public class LunarYear extends YearUnit {
    private static final Map<Integer, LunarYear> CACHE = new ConcurrentHashMap<>();

    private final List<LunarMonth> months;

    private LunarYear(int year, List<LunarMonth> months) {
        this.year = year;
        this.months = Collections.unmodifiableList(months);
    }

    public static LunarYear fromYear(int year) {
        if (year < 2 || year > 9998) {
            throw new IllegalArgumentException("illegal lunar year: " + year);
        }
        return CACHE.computeIfAbsent(year, LunarYear::build);
    }

    /** The months in order, a leap month right after the month it repeats. */
    List<LunarMonth> getMonths() {
        return months;
    }

    private static LunarYear build(int year) {
        long[][] first = sui(year);
        long[][] second = sui(year + 1);
        List<long[]> rows = new ArrayList<>();
        boolean started = false;
        for (long[] r : first) {
            started |= r[1] == 1 && r[2] == 0;
            if (started) {
                rows.add(r);
            }
        }
        for (long[] r : second) {
            if (r[1] == 1 && r[2] == 0) {
                rows.add(r);
                break;
            }
            rows.add(r);
        }
        List<LunarMonth> list = new ArrayList<>();
        for (int i = 0; i + 1 < rows.size(); i++) {
            long[] r = rows.get(i);
            list.add(new LunarMonth(year, (int) r[1], r[2] == 1, r[0], (int) (rows.get(i + 1)[0] - r[0])));
        }
        return new LunarYear(year, list);
    }

    /**
     * The months of the 岁 from the month holding 冬至 of December year - 1 up to (not including) the
     * month holding 冬至 of December year: rows of {first day number, month number, leap 0/1}.
     */
    private static long[][] sui(int year) {
        long solstice = termDay(SolarTerm.fromIndex(year, 0));
        long nextSolstice = termDay(SolarTerm.fromIndex(year + 1, 0));
        int k = Astronomy.newMoonOnOrBefore(solstice);
        int count = Astronomy.newMoonOnOrBefore(nextSolstice) - k;
        long[] starts = new long[count + 1];
        for (int i = 0; i <= count; i++) {
            starts[i] = Astronomy.dayOf(Astronomy.newMoon(k + i));
        }
        int leap = -1;
        if (count == 13) {
            for (int i = 1; i < count && leap < 0; i++) {
                if (!holdsZhongQi(year, starts[i], starts[i + 1])) {
                    leap = i;
                }
            }
        }
        long[][] rows = new long[count][];
        int number = 11;
        for (int i = 0; i < count; i++) {
            if (i > 0 && i != leap) {
                number = number % 12 + 1;
            }
            rows[i] = new long[]{starts[i], number, i == leap ? 1 : 0};
        }
        return rows;
    }

    /** Whether a 中气 (even term index) of the 岁 falls on a day in [from, to). */
    private static boolean holdsZhongQi(int year, long from, long to) {
        for (int index = 2; index <= 22; index += 2) {
            long d = termDay(SolarTerm.fromIndex(year, index));
            if (d >= from && d < to) {
                return true;
            }
        }
        return false;
    }

    private static long termDay(SolarTerm term) {
        return Astronomy.dayOf(term.getJulianDay().getDay());
    }

    @Override
    public String toString() {
        return "农历" + year + "年";
    }
}
