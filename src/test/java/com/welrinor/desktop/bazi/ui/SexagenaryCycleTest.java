package com.welrinor.desktop.bazi.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SexagenaryCycleTest {

    @Test
    void cycleAndLunarLookups() {
        // The 干支 year and 寅 month begin on the day of 立春 (2024-02-04).
        assertEquals(2023, SexagenaryCycle.sixtyYear(2024, 2, 3));
        assertEquals(2024, SexagenaryCycle.sixtyYear(2024, 2, 4));
        assertEquals(11, SexagenaryCycle.sixtyMonthIndex(2024, 2, 3));
        assertEquals(0, SexagenaryCycle.sixtyMonthIndex(2024, 2, 4));
        assertEquals(10, SexagenaryCycle.sixtyMonthIndex(2023, 12, 22));
        // The lunar year turns at 正月初一 (2024-02-10); 2020-06-01 is in 闰四月.
        assertEquals(2023, SexagenaryCycle.lunarYear(2024, 2, 9));
        assertEquals(2024, SexagenaryCycle.lunarYear(2024, 2, 10));
        assertEquals(4, SexagenaryCycle.lunarMonth(2020, 6, 1));
        assertEquals(2024, SexagenaryCycle.sixtyYear(2024, 2, 30));
    }
}
