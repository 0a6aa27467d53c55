package com.renvero.sixtycycle;

import com.renvero.jd.Astronomy;
import com.renvero.solar.SolarDay;
import com.renvero.solar.SolarTerm;

/**
 * 干支日
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * A civil day's 干支, with the 干支 month whose 节 began on or before that day.
 */
public class SixtyCycleDay {
    private final SolarDay solarDay;
    private final SixtyCycleMonth sixtyCycleMonth;

    private SixtyCycleDay(SolarDay solarDay, SixtyCycleMonth sixtyCycleMonth) {
        this.solarDay = solarDay;
        this.sixtyCycleMonth = sixtyCycleMonth;
    }

    public static SixtyCycleDay fromSolarDay(SolarDay solarDay) {
        SolarTerm jie = SolarTerm.fromIndex(solarDay.getYear(), 23);
        while (Astronomy.dayOf(jie.getJulianDay().getDay()) > solarDay.getDayNumber()) {
            jie = jie.next(-2);
        }
        return new SixtyCycleDay(solarDay, SixtyCycleMonth.fromJie(jie));
    }

    /** The day's 干支 from its Julian day number (2000-01-01 is 戊午). */
    public static SixtyCycle cycleOfDay(long dayNumber) {
        return SixtyCycle.fromIndex((int) Math.floorMod(dayNumber + 49, 60L));
    }

    public SixtyCycleMonth getSixtyCycleMonth() {
        return sixtyCycleMonth;
    }

    public SixtyCycle getSixtyCycle() {
        return cycleOfDay(solarDay.getDayNumber());
    }

    /** The 干支 alone, e.g. "戊午". */
    public String getName() {
        return getSixtyCycle().getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
