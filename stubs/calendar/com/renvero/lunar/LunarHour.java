package com.renvero.lunar;

import com.renvero.eightchar.EightChar;
import com.renvero.sixtycycle.SixtyCycle;
import com.renvero.sixtycycle.SixtyCycleDay;
import com.renvero.sixtycycle.SixtyCycleMonth;
import com.renvero.solar.SolarTerm;
import com.renvero.solar.SolarTime;

/**
 * 时辰
 * Replaces part of the calendar library com.renvero:tyme, which can't be had here.
 * Holds a wall-clock moment (China time) and gives its 八字.
 */
public class LunarHour {
    private final SolarTime solarTime;

    public LunarHour(SolarTime solarTime) {
        this.solarTime = solarTime;
    }

    /**
     * Year and month change at the exact moment of 立春 and of each 节; the day changes at 23:00
     * (子时 starts the next day); the hour goes by two-hour 时辰 from 子 = 23:00-00:59 with its stem
     * by 五鼠遁 from the day stem.
     */
    public EightChar getEightChar() {
        double t = solarTime.getJulianDay().getDay();
        SolarTerm jie = SolarTerm.fromIndex(solarTime.getYear(), 23);
        while (jie.getJulianDay().getDay() > t) {
            jie = jie.next(-2);
        }
        SixtyCycleMonth month = SixtyCycleMonth.fromJie(jie);
        int hour = solarTime.getHour();
        SixtyCycle day = SixtyCycleDay.cycleOfDay(solarTime.getSolarDay().getDayNumber() + (hour >= 23 ? 1 : 0));
        int branch = (hour + 1) / 2 % 12;
        int stem = (day.getHeavenStem().getIndex() % 5 * 2 + branch) % 10;
        // 6 * stem - 5 * branch is the cycle index with that stem and branch.
        SixtyCycle time = SixtyCycle.fromIndex(6 * stem - 5 * branch);
        return new EightChar(month.getSixtyCycleYear().getSixtyCycle(), month.getSixtyCycle(), day, time);
    }
}
