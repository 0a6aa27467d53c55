/*
 * Holds plain data types and one lookup table for the luck-cycle views; apart from constructors,
 * nothing here has behaviour. Each class is a holder whose public final fields are set once by its
 * constructor. stemStars maps each of the ten heavenly stems to its four transformed stars, tagged
 * with a StarKind. Every member is static or nested, and the private constructor prevents
 * instances.
 */
package com.welrinor.desktop.bazi.ui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LuckModels {

    /**
     * Only static members, so instances are never needed.
     */
    private LuckModels() {
    }

    // ===== 宫位类型 =====
    public enum CycleType {
        ORIGINAL,      // 命宫
        MAJOR_CYCLE,   // 大运宫
        YEAR_CYCLE,    // 流年宫
        MONTH_CYCLE,   // 流月宫
    }

    // ===== 数据模型 =====
    public static class TimeSpan {
        /**
         * Values are stored exactly as given, with no validation of range or order.
         */
        public final int startYear;
        public final int endYear;
        public final String caption;

        public TimeSpan(int startYear, int endYear, String caption) {
            this.startYear = startYear;
            this.endYear = endYear;
            this.caption = caption;
        }
    }

    public static class NameRecord {
        public final int order;
        public final String shortName;
        public final String fullName;
        public final String suffix;
        /**
         * Derived once at construction by string concatenation. A null suffix would therefore end
         * the name with the text "null".
         */
        public final String combinedName;

        public NameRecord(int order, String shortName, String fullName, String suffix) {
            this.order = order;
            this.shortName = shortName;
            this.fullName = fullName;
            this.suffix = suffix;
            this.combinedName = fullName + suffix;
        }
    }

    public static class StarEntry {
        /**
         * Pairs a star with the transformation a stem gives it; the same star name can carry
         * different kinds under different stems.
         */
        public final String starName;
        public final StarKind starKind;

        public StarEntry(String starName, StarKind starKind) {
            this.starName = starName;
            this.starKind = starKind;
        }
    }

    public enum StarKind {
        /**
         * The order LU, QUAN, KE, JI matches the order of the four entries in every stemStars
         * list.
         */
        LU, QUAN, KE, JI
    }

    public static class RecordEntry {
        public final String ganName;
        public final String ganAlias;
        public final int startAge;
        public final int endAge;
        /**
         * Stored as given; nothing ties it to startAge and endAge, so callers must keep the three
         * consistent.
         */
        public final int yearSpan;
        public final String label;

        public RecordEntry(String ganName, String ganAlias, int startAge, int endAge, int yearSpan, String label) {
            this.ganName = ganName;
            this.ganAlias = ganAlias;
            this.startAge = startAge;
            this.endAge = endAge;
            this.yearSpan = yearSpan;
            this.label = label;
        }
    }

    // ===== 天干四化星宿 =====
    public static final Map<String, List<StarEntry>> stemStars = buildStemStars();

    /**
     * A LinkedHashMap keeps the ten stems in insertion order, from 甲 to 癸. get returns null for
     * any other key. Each list comes from Arrays.asList, so it is fixed-size: add and remove throw
     * UnsupportedOperationException.
     */
    private static Map<String, List<StarEntry>> buildStemStars() {
        Map<String, List<StarEntry>> map = new LinkedHashMap<>();
        // Every stem lists exactly four stars in LU, QUAN, KE, JI order. One star recurs across
        // stems: 天机 is LU for 乙, QUAN for 丙, KE for 丁 and JI for 戊.
        map.put("甲", Arrays.asList(
                new StarEntry("廉贞", StarKind.LU),
                new StarEntry("破军", StarKind.QUAN),
                new StarEntry("武曲", StarKind.KE),
                new StarEntry("太阳", StarKind.JI)));
        map.put("乙", Arrays.asList(
                new StarEntry("天机", StarKind.LU),
                new StarEntry("天梁", StarKind.QUAN),
                new StarEntry("紫微", StarKind.KE),
                new StarEntry("太阴", StarKind.JI)));
        map.put("丙", Arrays.asList(
                new StarEntry("天同", StarKind.LU),
                new StarEntry("天机", StarKind.QUAN),
                new StarEntry("文昌", StarKind.KE),
                new StarEntry("廉贞", StarKind.JI)));
        map.put("丁", Arrays.asList(
                new StarEntry("太阴", StarKind.LU),
                new StarEntry("天同", StarKind.QUAN),
                new StarEntry("天机", StarKind.KE),
                new StarEntry("巨门", StarKind.JI)));
        map.put("戊", Arrays.asList(
                new StarEntry("贪狼", StarKind.LU),
                new StarEntry("太阴", StarKind.QUAN),
                new StarEntry("右弼", StarKind.KE),
                new StarEntry("天机", StarKind.JI)));
        map.put("己", Arrays.asList(
                new StarEntry("武曲", StarKind.LU),
                new StarEntry("贪狼", StarKind.QUAN),
                new StarEntry("天梁", StarKind.KE),
                new StarEntry("文曲", StarKind.JI)));
        map.put("庚", Arrays.asList(
                new StarEntry("太阳", StarKind.LU),
                new StarEntry("武曲", StarKind.QUAN),
                new StarEntry("太阴", StarKind.KE),
                new StarEntry("天同", StarKind.JI)));
        map.put("辛", Arrays.asList(
                new StarEntry("巨门", StarKind.LU),
                new StarEntry("太阳", StarKind.QUAN),
                new StarEntry("文曲", StarKind.KE),
                new StarEntry("文昌", StarKind.JI)));
        map.put("壬", Arrays.asList(
                new StarEntry("天梁", StarKind.LU),
                new StarEntry("紫微", StarKind.QUAN),
                new StarEntry("左辅", StarKind.KE),
                new StarEntry("武曲", StarKind.JI)));
        map.put("癸", Arrays.asList(
                new StarEntry("破军", StarKind.LU),
                new StarEntry("巨门", StarKind.QUAN),
                new StarEntry("太阴", StarKind.KE),
                new StarEntry("贪狼", StarKind.JI)));
        return map;
    }
}
