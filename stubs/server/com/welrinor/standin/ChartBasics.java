/*
 * Part of the stand-in for the program's backend HTTP server: what the chart calculations share. The
 * birth of a request (400 without a date), the pillars and solar terms from the calendar replacement
 * (stubs/calendar), and the small tables: stems, branches, 纳音, 十神, 空亡, 五虎遁.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvero.eightchar.EightChar;
import com.renvero.lunar.LunarDay;
import com.renvero.sixtycycle.HeavenStem;
import com.renvero.solar.SolarDay;
import com.renvero.solar.SolarTerm;
import com.renvero.solar.SolarTime;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class ChartBasics {

    static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    /** 纳音 of each pair of the sixty cycle, 甲子乙丑 first, three characters each. */
    static final String NAYIN = "海中金炉中火大林木路旁土剑锋金山头火涧下水城头土白蜡金杨柳木泉中水屋上土霹雳火松柏木长流水"
            + "砂中金山下火平地木壁上土金箔金覆灯火天河水大驿土钗钏金桑柘木大溪水沙中土天上火石榴木大海水";
    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ChartBasics() {
    }

    /** A chart request's birth: clock time, gender, place, and the four pillars a correction sends (else null). */
    record Birth(LocalDateTime time, String gender, boolean male, double lon, double lat, int[] pillars) { }

    /** Reads year..minute (or birthYear..birthMinute with prefix "birth"); no valid date is a 400. */
    static Birth birth(JsonNode body, String prefix) {
        int[] v = new int[5];
        String[] keys = {"year", "month", "day", "hour", "minute"};
        for (int i = 0; i < 5; i++) {
            String k = prefix.isEmpty() ? keys[i] : prefix + Character.toUpperCase(keys[i].charAt(0)) + keys[i].substring(1);
            v[i] = body.path(k).asInt(0);
        }
        if (v[0] <= 0 || v[1] <= 0 || v[2] <= 0) throw new StandInServer.HttpError(400, "缺少出生日期", "BadRequest");
        LocalDateTime t;
        try {
            t = LocalDateTime.of(v[0], v[1], v[2], v[3], v[4]);
        } catch (DateTimeException e) {
            throw new StandInServer.HttpError(400, "出生日期或时间无效", "BadRequest");
        }
        String gender = "女".equals(body.path("gender").asText()) ? "女" : "男";
        int[] p = null;
        JsonNode cp = body.path("correctedPillars");
        String[] names = cp.isArray() && cp.size() >= 4
                ? new String[]{cp.get(0).asText(), cp.get(1).asText(), cp.get(2).asText(), cp.get(3).asText()}
                : new String[]{body.path("yearPillar").asText(""), body.path("monthPillar").asText(""),
                body.path("dayPillar").asText(""), body.path("hourPillar").asText("")};
        if (!names[0].isEmpty()) p = pillars(names);
        return new Birth(t, gender, "男".equals(gender), body.path("longitude").asDouble(0), body.path("latitude").asDouble(0), p);
    }

    /** Cycle indexes of four 干支 names; a name that is not one is a 400. */
    static int[] pillars(String[] names) {
        int[] p = new int[4];
        for (int i = 0; i < 4; i++) {
            p[i] = index(names[i]);
            if (p[i] < 0) throw new StandInServer.HttpError(400, "四柱无效: " + names[i], "BadRequest");
        }
        return p;
    }

    /** Year, month, day and hour pillars (cycle index, 0 = 甲子) of a China civil moment. */
    static int[] pillars(LocalDateTime t) {
        EightChar ec = solarTime(t).getLunarHour().getEightChar();
        return new int[]{index(ec.getYear().getName()), index(ec.getMonth().getName()), index(ec.getDay().getName()), index(ec.getHour().getName())};
    }

    /** Cycle index (0 = 甲子) of a 干支 name, or -1 when it is none. */
    static int index(String name) {
        int s = name == null || name.length() != 2 ? -1 : STEMS.indexOf(name.charAt(0)), b = s < 0 ? -1 : BRANCHES.indexOf(name.charAt(1));
        return b < 0 || s % 2 != b % 2 ? -1 : sixty(s, b);
    }

    /** The corrected pillars when the request sent them, else those of the moment. */
    static int[] pillarsOf(Birth b, LocalDateTime t) {
        return b.pillars() != null ? b.pillars() : pillars(t);
    }

    static SolarTime solarTime(LocalDateTime t) {
        return SolarTime.fromYmdHms(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
    }

    static LunarDay lunar(LocalDateTime t) {
        return SolarDay.fromYmd(t.getYear(), t.getMonthValue(), t.getDayOfMonth()).getLunarDay();
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZoneId.of("Asia/Shanghai")).withNano(0);
    }

    /** The term n steps after index 0 (冬至 of December year - 1) of the year, across years. */
    static SolarTerm term(int year, int n) {
        return SolarTerm.fromIndex(year + Math.floorDiv(n, 24), mod(n, 24));
    }

    /** The last term (any of the 24, or only the 12 节) that began at or before t, as the step from index 0 of t's year. */
    static int termBefore(LocalDateTime t, boolean jieOnly) {
        int n = 24;
        while (at(term(t.getYear(), n)).isAfter(t) || (jieOnly && mod(n, 2) == 0)) n--;
        return n;
    }

    static LocalDateTime at(SolarTerm s) {
        SolarDay d = s.getJulianDay().getSolarDay();
        SolarTime st = s.getJulianDay().getSolarTime();
        return LocalDateTime.of(d.getYear(), d.getMonth(), d.getDay(), st.getHour(), st.getMinute(), st.getSecond());
    }

    /** The Gregorian year whose 立春 began the 干支 year with this year pillar, near the given year. */
    static int cycleYear(int yearPillar, int near) {
        return mod(near - 5, 60) == yearPillar ? near - 1 : near;
    }

    static int mod(int a, int n) {
        return Math.floorMod(a, n);
    }

    static String stem(int i) {
        return String.valueOf(STEMS.charAt(mod(i, 10)));
    }

    static String branch(int i) {
        return String.valueOf(BRANCHES.charAt(mod(i, 12)));
    }

    static String gz(int cycle) {
        return stem(cycle) + branch(cycle);
    }

    /** The cycle index with this stem and branch (they must share yin/yang). */
    static int sixty(int stem, int branch) {
        return mod(6 * stem - 5 * branch, 60);
    }

    static String nayin(int cycle) {
        int i = mod(cycle, 60) / 2 * 3;
        return NAYIN.substring(i, i + 3);
    }

    /** "丙寅(炉中火)" */
    static String withNayin(int cycle) {
        return gz(cycle) + "(" + nayin(cycle) + ")";
    }

    static String tenGod(int dayStem, int stem) {
        return HeavenStem.fromName(stem(dayStem)).getTenStar(HeavenStem.fromName(stem(stem))).getName();
    }

    /** The two branches the 旬 of this pillar lacks, e.g. 甲子旬 → "戌亥". */
    static String kongWang(int cycle) {
        int b = (cycle - cycle % 10) % 12;
        return branch(b + 10) + branch(b + 11);
    }

    /** Stem of the 寅 month (or 寅 palace) for a year stem (五虎遁). */
    static int tigerStem(int yearStem) {
        return (yearStem % 5 * 2 + 2) % 10;
    }

    static ObjectNode stemBranch(int cycle) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        return n.put("stem", stem(cycle)).put("branch", branch(cycle));
    }

    static ObjectNode timeNode(LocalDateTime t) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        return n.put("year", t.getYear()).put("month", t.getMonthValue()).put("day", t.getDayOfMonth())
                .put("hour", t.getHour()).put("minute", t.getMinute());
    }

    static String pillarText(int[] p) {
        return gz(p[0]) + " " + gz(p[1]) + " " + gz(p[2]) + " " + gz(p[3]);
    }

    /** "庚午年四月初七 午时": the last space-separated part is the hour. */
    static String lunarText(LunarDay ld, int hourPillar) {
        return gz(ld.getYear() - 4) + "年" + ld.getLunarMonth().getName() + ld.getName() + " " + branch(hourPillar) + "时";
    }
}
