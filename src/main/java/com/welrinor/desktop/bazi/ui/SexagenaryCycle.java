/*
 * Sexagenary helpers: stem and branch name tables, indexing of stem-branch pairs, year and month
 * pillars derived by pure arithmetic, and Gregorian-to-lunar or Gregorian-to-sexagenary lookups
 * through com.renvero.solar.SolarDay. The arithmetic methods index fixed arrays, so out-of-range
 * arguments throw. The calendar lookups catch every exception and return a fixed fallback instead.
 */
package com.welrinor.desktop.bazi.ui;

import com.renvero.solar.SolarDay;

import java.util.ArrayList;
import java.util.List;

/**
 * 天干地支表、干支索引计算、月柱推算与日历查询。
 */
public final class SexagenaryCycle {
    /**
     * Static helpers only; never instantiated.
     */
    private SexagenaryCycle() {}

    /** 天干按理论序: 甲乙丙丁戊己庚辛壬癸 (0-9) */
    public static final String[] stems = {"甲","乙","丙","丁","戊","己","庚","辛","壬","癸"};

    /** 地支按理论序: 子丑寅卯辰巳午未申酉戌亥 (0-11) */
    public static final String[] branches = {"子","丑","寅","卯","辰","巳","午","未","申","酉","戌","亥"};

    /**
     * 地支按排盘宫序: 寅卯辰巳午未申酉戌亥子丑 (0-11)，供 {@link #branch(int)} 使用。
     */
    public static final String[] branchOrder = {"寅","卯","辰","巳","午","未","申","酉","戌","亥","子","丑"};

    /**
     * Indexed by monthOrder - 1, so monthPillar accepts only month orders from 1 to 12.
     */
    private static final String[] monthNames = {
            "正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"
    };

    /** 天干名称 (0-9 → 索引模 10) */
    public static String stem(int index) {
        // Unlike branch, a negative index is not wrapped and throws
        // ArrayIndexOutOfBoundsException.
        return stems[index % 10];
    }

    /** 地支名称 (按排盘宫序取值，索引模 12) */
    public static String branch(int index) {
        // Negative indexes wrap, and lookup uses palace order, so 0 gives 寅 and -1 gives 丑.
        return branchOrder[((index % 12) + 12) % 12];
    }

    /**
     * 天干地支 → 索引 0-59，按 {@code (stemIndex * 6 + branchIndex) % 60} 编码。
     *
     * <p>仅当天干地支阴阳匹配（序号差为偶）时有效；不匹配或名称无法识别时返回 {@code -1}。
     */
    public static int indexOf(String stem, String branch) {
        int si = -1;
        for (int i = 0; i < 10; i++) if (stems[i].equals(stem)) { si = i; break; }
        int bi = -1;
        for (int i = 0; i < 12; i++) if (branches[i].equals(branch)) { bi = i; break; }
        if (si < 0 || bi < 0) return -1;
        // Stems and branches pair only with matching parity: 甲子 (0, 0) has diff 0 and encodes to
        // 0, while 甲丑 (0, 1) has diff 9, which is odd, and returns -1.
        int diff = ((si - bi % 10) + 10) % 10;
        if (diff % 2 != 0) return -1;
        return (si % 10 * 6 + bi) % 60;
    }

    /** 将公历年转为干支纪年字符串 (如 "甲辰") */
    public static String pillarName(int year) {
        // 2024 gives 2020 % 10 = 0 (甲) and 2020 % 12 = 4 (辰), so 甲辰.
        int yearStem = (year - 4) % 10;
        int yearBranch = (year - 4) % 12;
        return stems[yearStem] + branches[yearBranch];
    }

    /**
     * 纯干支月建计算 — 从年干推算月柱，不依赖 Solar/LunarMonth。
     * 正月对应寅。月干 = ((年干×2 + 2) % 10 + 月序 - 1) % 10。
     *
     * @param yearStemIndex 0-9 (甲~癸)
     * @param monthOrder    1-12 (正月~腊月)
     * @return NameRecord(月序, 月名, 月干, 月支)
     */
    public static LuckModels.NameRecord monthPillar(int yearStemIndex, int monthOrder) {
        // For yearStemIndex 0 (甲) and monthOrder 1: the stem index is (0 + 2) % 10 + 0 = 2 (丙) and
        // the branch index is 2 (寅), so 丙寅.
        int ganIdx = ((yearStemIndex * 2 + 2) % 10 + (monthOrder - 1)) % 10;
        int zhiIdx = (2 + (monthOrder - 1)) % 12;
        return new LuckModels.NameRecord(monthOrder, monthNames[monthOrder - 1],
                stems[ganIdx], branches[zhiIdx]);
    }

    /** 生成该年全部 12 个月柱 (正月~腊月)。纯计算，不依赖 Solar。 */
    public static List<LuckModels.NameRecord> yearMonthPillars(int year) {
        List<LuckModels.NameRecord> records = new ArrayList<>();
        // Same year-4 offset as pillarName: 2024 gives stem 0.
        int yearStemIndex = (year - 4) % 10;
        for (int i = 1; i <= 12; i++) {
            records.add(monthPillar(yearStemIndex, i));
        }
        return records;
    }

    /** 查询公历日所在干支月在年内的序号，异常返回 0 */
    public static int sixtyMonthIndex(int y, int m, int d) {
        // An invalid date, or any library failure, yields 0.
        try { return SolarDay.fromYmd(y, m, d).getSixtyCycleDay().getSixtyCycleMonth().getIndexInYear(); }
        catch (Exception e) { return 0; }
    }

    /** 查询公历日的干支纪年，异常返回 y */
    public static int sixtyYear(int y, int m, int d) {
        try { return SolarDay.fromYmd(y, m, d).getSixtyCycleDay().getSixtyCycleMonth().getSixtyCycleYear().getYear(); }
        catch (Exception e) { return y; }
    }

    /** 查询公历日的农历年，异常返回 y */
    public static int lunarYear(int y, int m, int d) {
        // Around the turn of the Gregorian year, this can return the previous year;
        // LuckTableBuilder compares it with startYear to mark the current year.
        try { return SolarDay.fromYmd(y, m, d).getLunarDay().getLunarMonth().getLunarYear().getYear(); }
        catch (Exception e) { return y; }
    }

    /** 查询公历日的农历月序，异常返回 1 */
    public static int lunarMonth(int y, int m, int d) {
        try { return SolarDay.fromYmd(y, m, d).getLunarDay().getLunarMonth().getMonth(); }
        catch (Exception e) { return 1; }
    }
}
