/*
 * Part of the stand-in for the program's backend HTTP server: the chart calculations. Every answer is
 * computed from the request with the calendar replacement (stubs/calendar); a request without a date
 * is a 400. 八字 here; 紫微, 奇门 and 命卦 in ZiweiChart, QimenChart and LifeGua.
 *
 * Rules used for the 八字 tree: true solar time = clock + (longitude - 15 * zone) * 4 min + equation of
 * time; 大运 run forward for a yang year stem and a man or a yin one and a woman, backward otherwise, and
 * start after the time to the next (or since the last) 节 with three days a year (12 min a day, 1 min two
 * hours); 命宫 number (寅 = 1) = 14 - (month + hour number, 寅 = 1), or 26 - it from 14 on; 身宫 from 寅
 * forward to the birth month, then forward by the hour; 胎元 = month stem + 1, branch + 3; 胎息 = the
 * day's stem and branch partners (五合/六合); 小六壬 from the lunar month, day and hour.
 * Left out (the views show "—" or "无" for them): 神煞 (yearGods.., decadeGodsMap, yearlyGodsMap),
 * 二十八宿 starInfo, 人元司令, sunrise and sunset, the day and hour 九星, region.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvero.lunar.LunarDay;
import com.renvero.solar.SolarTerm;

import java.time.Duration;
import java.time.LocalDateTime;

import static com.welrinor.standin.ChartBasics.*;

final class ChartModule {

    static final String[] NINE_STARS = {"一白水星", "二黑土星", "三碧木星", "四绿木星", "五黄土星", "六白金星", "七赤金星", "八白土星", "九紫火星"};
    static final String MINOR_REN = "大安留连速喜赤口小吉空亡";
    /** Signs from 摩羯, and the day of each Gregorian month on which the next sign begins. */
    static final String ZODIAC = "摩羯水瓶双鱼白羊金牛双子巨蟹狮子处女天秤天蝎射手";
    static final int[] ZODIAC_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    static final String DUTY = "建除满平定执破危成收开闭";

    private ChartModule() {
    }

    static void register(StandInServer s) {
        s.route("POST", "/api/v1/eightchar/calculate", r -> eightChar(birth(r.body, ""), null));
        s.route("POST", "/api/v1/eightchar/calculateWithTrueSolar", r -> eightChar(birth(r.body, ""),
                r.body.hasNonNull("timezoneOffset") ? r.body.get("timezoneOffset").asDouble() : 8.0));
        s.route("POST", "/api/v1/eightchar/correctFourPillars", r -> eightChar(birth(r.body, "birth"), null));
        s.route("POST", "/api/v1/eightchar/searchByFourPillars", r -> search(r.body));
        s.route("POST", "/api/v1/eightchar/flowCycles", r -> flowCycles(birth(r.body, ""), r.body));
        s.route("POST", "/api/v1/ziwei/calculate", r -> ZiweiChart.natal(birth(r.body, "")));
        s.route("POST", "/api/v1/ziwei/calculateMajorCycle", r -> ZiweiChart.cycle(birth(r.body, ""), r.body, 1));
        s.route("POST", "/api/v1/ziwei/calculateYearCycle", r -> ZiweiChart.cycle(birth(r.body, ""), r.body, 2));
        s.route("POST", "/api/v1/ziwei/calculateMonthCycle", r -> ZiweiChart.cycle(birth(r.body, ""), r.body, 3));
        s.route("POST", "/api/v1/qimen/calculate", r -> {
            Birth b = birth(r.body, "");
            return QimenChart.board(b.time(), pillarsOf(b, b.time()));
        });
        s.route("POST", "/api/v1/lifegua/calculate", r -> LifeGua.base(birth(r.body, "")));
        s.route("POST", "/api/v1/lifegua/calculateLiuNian", r -> LifeGua.years(birth(r.body, ""), r.body.path("targetYear").asInt(0)));
        s.route("POST", "/api/v1/lifegua/calculateLiuYue", r -> LifeGua.months(birth(r.body, ""), r.body.path("targetYear").asInt(0)));
    }

    /** The 八字 chart; zone (hours east of Greenwich) is given for true solar time, else null. */
    static ObjectNode eightChar(Birth b, Double zone) {
        LocalDateTime clock = b.time();
        LocalDateTime t = zone == null ? clock : trueSolar(clock, b.lon(), zone);
        int[] p = pillarsOf(b, t);
        int ds = p[2] % 10, mb = p[1] % 12, hb = p[3] % 12;
        ObjectNode n = StandInServer.JSON.createObjectNode();
        ObjectNode ec = n.putObject("eightChar");
        ObjectNode details = n.putObject("pillarDetails");
        String[] keys = {"year", "month", "day", "hour"};
        for (int i = 0; i < 4; i++) {
            ec.put(keys[i] + "Stem", stem(p[i])).put(keys[i] + "Branch", branch(p[i]));
            details.set(keys[i], stemBranch(p[i]));
        }
        n.put("gender", b.gender());
        n.set("birthTime", timeNode(clock));
        n.set("solarTime", timeNode(t));
        n.put("useTrueSolarTime", zone != null).put("originalSolarTime", clock.format(SECONDS));
        if (zone != null) n.put("trueSolarTime", t.format(SECONDS));
        n.put("longitude", b.lon()).put("latitude", b.lat());
        LunarDay ld = lunar(t);
        n.put("lunarTimeString", lunarText(ld, p[3]));

        int cn = termBefore(t, false);
        SolarTerm cur = term(t.getYear(), cn), next = term(t.getYear(), cn + 1);
        n.put("currentTerm", cur.getName() + " " + at(cur).format(MINUTES)).put("nextTerm", next.getName() + " " + at(next).format(MINUTES));
        n.put("birthTermInfo", cur.getName() + "后" + Duration.between(at(cur), t).toDays() + "天，距"
                + next.getName() + Duration.between(t, at(next)).toDays() + "天");
        int zi = mod(t.getDayOfMonth() >= ZODIAC_DAY[t.getMonthValue() - 1] ? t.getMonthValue() : t.getMonthValue() - 1, 12);
        n.put("constellation", ZODIAC.substring(zi * 2, zi * 2 + 2) + "座");
        n.put("dutyName", String.valueOf(DUTY.charAt(mod(p[2] % 12 - mb, 12))));

        int monthNo = mod(mb - 2, 12) + 1, hourNo = mod(hb - 2, 12) + 1, sum = monthNo + hourNo;
        int own = mod((sum < 14 ? 14 - sum : 26 - sum) + 1, 12), body = mod(2 + monthNo - 1 + hb, 12);
        int tiger = tigerStem(p[0] % 10);
        int ownSign = sixty(tiger + mod(own - 2, 12), own), bodySign = sixty(tiger + mod(body - 2, 12), body);
        int fetal = sixty(p[1] % 10 + 1, mb + 3), breath = sixty(ds + 5, mod(1 - p[2] % 12, 12));
        n.put("fetalOrigin", withNayin(fetal)).put("fetalBreath", withNayin(breath))
                .put("ownSign", withNayin(ownSign)).put("bodySign", withNayin(bodySign));
        details.set("fetalOrigin", stemBranch(fetal));
        details.set("ownSign", stemBranch(ownSign));
        details.set("bodySign", stemBranch(bodySign));
        n.put("dayKongWang", kongWang(p[2]));

        int base = cycleYear(p[0], t.getYear());
        int monthIdx = monthNo - 1, yearBranch = p[0] % 12;
        n.put("yearNineStar", NINE_STARS[mod(10 - base, 9)]);
        n.put("monthNineStar", NINE_STARS[mod(new int[]{7, 4, 1}[yearBranch % 3] - monthIdx, 9)]);
        int lm = ld.getMonth(), lday = ld.getDay();
        n.put("monthMinorRen", minorRen(lm - 1)).put("dayMinorRen", minorRen(lm + lday - 2)).put("hourMinorRen", minorRen(lm + lday + hb - 2));
        LocalDateTime now = now();
        n.put("virtualAge", cycleYear(pillars(now)[0], now.getYear()) - base + 1);

        // 大运: the span to the next 节 (forward) or since the last one (backward), three days a year.
        boolean forward = (p[0] % 2 == 0) == b.male();
        int jn = termBefore(t, true);
        SolarTerm jie = term(t.getYear(), forward ? jn + 2 : jn);
        long min = Math.abs(Duration.between(t, at(jie)).toMinutes());
        int years = (int) (min / 4320), months = (int) (min % 4320 / 360), days = (int) (min % 360 / 12), hours = (int) (min % 12 * 2);
        LocalDateTime start = t.plusYears(years).plusMonths(months).plusDays(days).plusHours(hours);
        int startAge = start.getYear() - base + 1;
        SolarTerm endJie = term(start.getYear(), termBefore(start, true));
        n.putObject("childLimit").put("yearCount", years).put("monthCount", months).put("dayCount", days)
                .put("hourCount", hours).put("minuteCount", 0).put("endYear", start.getYear()).put("startAge", startAge)
                .put("endTermName", endJie.getName()).put("endDaysAfterTerm", Duration.between(at(endJie), start).toDays());
        ArrayNode decades = n.putArray("decadeFortunes"), decadeDetails = n.putArray("decadeDetailsMap");
        ArrayNode yearly = n.putArray("yearlyCycleMap"), yearlyDetails = n.putArray("yearlyDetailsMap"), ages = n.putArray("fortuneMap");
        yearRows(yearly, yearlyDetails, null, base, 1, startAge - 1, ds);
        for (int i = 0; i < 10; i++) {
            int c = p[1] + (forward ? i + 1 : -i - 1), a = startAge + 10 * i, y = base + a - 1;
            decades.addObject().put("stem", stem(c)).put("branch", branch(c)).put("startAge", a).put("endAge", a + 9)
                    .put("startYear", y).put("endYear", y + 9)
                    .put("transitionSolarMonth", start.getMonthValue()).put("transitionDay", start.getDayOfMonth());
            decadeDetails.addObject().put("tenStar", tenGod(ds, c));
            yearRows(yearly, yearlyDetails, ages, base, a, a + 9, ds);
        }

        n.set("lifeGuaResult", LifeGua.base(new Birth(clock, b.gender(), b.male(), b.lon(), b.lat(), p)));
        n.set("ziweiResult", ZiweiChart.natal(b));
        n.set("qiMenResult", QimenChart.board(t, p));
        return n;
    }

    /** One row of yearlyCycleMap (and its details and ages rows) for the ages fromAge..toAge. */
    private static void yearRows(ArrayNode cycles, ArrayNode details, ArrayNode ages, int base, int fromAge, int toAge, int dayStem) {
        ArrayNode c = cycles.addArray(), d = details.addArray(), g = ages == null ? null : ages.addArray();
        for (int a = fromAge; a <= toAge; a++) {
            int y = base + a - 1, cy = mod(y - 4, 60);
            c.addObject().put("year", y).put("stem", stem(cy)).put("branch", branch(cy)).put("age", a);
            d.addObject().put("tenStar", tenGod(dayStem, cy));
            if (g != null) g.addObject().put("year", y).put("age", a);
        }
    }

    private static String minorRen(int i) {
        int k = mod(i, 6) * 2;
        return MINOR_REN.substring(k, k + 2);
    }

    static LocalDateTime trueSolar(LocalDateTime t, double longitude, double zone) {
        double b = 2 * Math.PI * (t.getDayOfYear() - 81) / 364.0;
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        return t.plusSeconds(Math.round(((longitude - zone * 15) * 4 + eot) * 60));
    }

    /** The moments in startYear..endYear whose four pillars are the ones asked for (hour at the 时辰's start). */
    static ArrayNode search(JsonNode body) {
        int[] want = pillars(new String[]{body.path("yearPillar").asText(""), body.path("monthPillar").asText(""),
                body.path("dayPillar").asText(""), body.path("hourPillar").asText("")});
        int from = body.path("startYear").asInt(1900), to = body.path("endYear").asInt(2100);
        ArrayNode out = StandInServer.JSON.createArrayNode();
        int hour = want[3] % 12 == 0 ? 0 : want[3] % 12 * 2 - 1;
        for (int y = from; y <= to; y++) {
            if (mod(y - 4, 60) != want[0]) continue;
            // The month begins at its 节: 寅 month at index 3 (立春) of y ... 丑 month at index 1 of y + 1.
            int k = mod(want[1] % 12 - 2, 12);
            LocalDateTime d = at(term(y, 3 + 2 * k)).toLocalDate().atTime(hour, 0), end = at(term(y, 5 + 2 * k));
            for (; !d.isAfter(end); d = d.plusDays(1)) {
                if (java.util.Arrays.equals(pillars(d), want)) {
                    ObjectNode m = timeNode(d);
                    out.add(m.put("solarTime", d.format(MINUTES)));
                }
            }
        }
        return out;
    }

    /** 流年, the twelve 流月 of targetYear with the day each begins, and the 流日 of targetMonth. */
    static ObjectNode flowCycles(Birth b, JsonNode body) {
        int year = body.path("targetYear").asInt(now().getYear()), month = body.path("targetMonth").asInt(1);
        int[] p = pillarsOf(b, b.time());
        ObjectNode n = StandInServer.JSON.createObjectNode();
        n.set("year", stemBranch(year - 4).put("year", year).put("tenStar", tenGod(p[2], year - 4)));
        ArrayNode months = n.putArray("months"), days = n.putArray("days");
        for (int i = 1; i <= 12; i++) {
            LocalDateTime s = at(term(year, 1 + 2 * i));
            int c = pillars(s.plusMinutes(1))[1];
            months.add(stemBranch(c).put("month", i).put("startDate", s.format(MINUTES)).put("tenStar", tenGod(p[2], c)));
        }
        for (LocalDateTime d = LocalDateTime.of(year, month, 1, 12, 0); d.getMonthValue() == month; d = d.plusDays(1)) {
            int c = pillars(d)[2];
            days.add(stemBranch(c).put("day", d.getDayOfMonth()).put("tenStar", tenGod(p[2], c)));
        }
        return n;
    }
}
