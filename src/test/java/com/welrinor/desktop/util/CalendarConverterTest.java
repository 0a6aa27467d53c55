package com.welrinor.desktop.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CalendarConverterTest {

    @Test
    void leapMonthDateConvertsBothWays() {
        // 2020 has a 闰四月: its 初一 is 2020-05-23, the plain 四月初一 a month earlier.
        assertArrayEquals(new int[]{2020, 5, 23}, CalendarConverter.lunarToSolar(2020, 4, true, 1));
        assertArrayEquals(new int[]{2020, 4, 23}, CalendarConverter.lunarToSolar(2020, 4, false, 1));
        assertArrayEquals(new int[]{2020, 4, 1, 1}, CalendarConverter.solarToLunar(2020, 5, 23));
        // 2024 has no 闰四月.
        assertThrows(IllegalArgumentException.class, () -> CalendarConverter.lunarToSolar(2024, 4, true, 1));
    }
}
