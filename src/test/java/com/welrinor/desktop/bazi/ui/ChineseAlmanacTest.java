/*
 * Checks two ChineseAlmanac lookups: the cycle year chosen for a Gregorian date given the chart's
 * pillars, and the hexagram name built from an upper and a lower trigram.
 */
package com.welrinor.desktop.bazi.ui;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChineseAlmanacTest {

    @Test
    void cycleYearFollowsTheYearPillar() {
        // Born 2024-02-04 before 16:27: the day already counts as 甲辰 year, the chart says 癸卯.
        assertEquals(2023, ChineseAlmanac.getCycleYearMatching(2024, 2, 4, List.of("癸卯", "乙丑", "戊戌", "丁巳")));
        assertEquals(2024, ChineseAlmanac.getCycleYearMatching(2024, 2, 4, List.of("甲辰", "丙寅", "戊戌", "庚申")));
        // With no pillars to match, 2024-01-20 is expected to map to 2023 by date alone.
        assertEquals(2023, ChineseAlmanac.getCycleYearMatching(2024, 1, 20, null));
    }

    @Test
    void hexagramNameReadsUpperThenLower() {
        assertEquals("地天泰", ChineseAlmanac.getHexagramName("坤乾"));
        assertEquals("天地否", ChineseAlmanac.getHexagramName("乾坤"));
        assertEquals("泽天夬", ChineseAlmanac.getHexagramName("兑乾"));
    }
}
