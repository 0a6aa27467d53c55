package com.welrinor.desktop.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolarTermCalendarTest {

    @Test
    void termMomentsAndRanges() {
        // 立春 2024 is 2024-02-04 16:27 and 冬至 2023 is 2023-12-22 11:27, China time.
        String[] lichun = SolarTermCalendar.termDetails(2024, 2, 4);
        assertTrue(lichun[0].startsWith("16:27:"), lichun[0]);
        assertEquals("立春", lichun[1]);
        assertEquals("节", lichun[2]);
        String[] dongzhi = SolarTermCalendar.termDetails(2023, 12, 22);
        assertTrue(dongzhi[0].startsWith("11:27:"), dongzhi[0]);
        assertEquals("气", SolarTermCalendar.jieQiKind(2023, 12, 22));
        assertEquals("", SolarTermCalendar.solarTermName(2024, 2, 5));

        assertArrayEquals(new String[]{"2024/2/4", "2025/2/2"}, SolarTermCalendar.termRangeParts(2024));
        // 小寒 month of the 2024 立春 year runs into 2025, up to the day before 立春 2025 (2-3).
        assertArrayEquals(new String[]{"2025/1/5", "2025/2/2"}, SolarTermCalendar.monthRangeParts(2024, 11));
        assertArrayEquals(new String[]{"大雪", "冬至"}, SolarTermCalendar.termNamePair(2024, 10));
    }

    @Test
    void lunarDayNames() {
        // Spring Festivals, and the first and last days of the leap months of 2020 and 2023.
        assertEquals("正月初一", SolarTermCalendar.lunarDayName(2020, 1, 25));
        assertEquals("正月初一", SolarTermCalendar.lunarDayName(2023, 1, 22));
        assertEquals("正月初一", SolarTermCalendar.lunarDayName(2024, 2, 10));
        assertEquals("正月初一", SolarTermCalendar.lunarDayName(2025, 1, 29));
        assertEquals("腊月三十", SolarTermCalendar.lunarDayName(2024, 2, 9));
        assertEquals("闰四月初一", SolarTermCalendar.lunarDayName(2020, 5, 23));
        assertEquals("闰二月廿九", SolarTermCalendar.lunarDayName(2023, 4, 19));
        assertEquals("冬月初十", SolarTermCalendar.lunarDayName(2023, 12, 22));
        assertEquals("", SolarTermCalendar.lunarDayName(2023, 2, 29));
    }

    @Test
    void baziPartsTurnAtTheTermMoment() {
        assertArrayEquals(new String[]{"戊午", "丙子", "己卯"}, SolarTermCalendar.baziParts(2000, 1, 1));
        // Noon of 2024-02-04 is before 立春 (16:27), so year and month are still the old ones.
        assertArrayEquals(new String[]{"戊戌", "乙丑", "癸卯"}, SolarTermCalendar.baziParts(2024, 2, 4));
        assertArrayEquals(new String[]{"己亥", "丙寅", "甲辰"}, SolarTermCalendar.baziParts(2024, 2, 5));
        assertArrayEquals(new String[]{"", "", ""}, SolarTermCalendar.baziParts(2024, 13, 1));
    }
}
