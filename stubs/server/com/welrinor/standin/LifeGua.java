/*
 * Part of the stand-in for the program's backend HTTP server: the 命卦 (河洛 numbers) of a birth, from its
 * four pillars (the corrected ones when sent). Rule: stems count 甲壬6 乙癸2 丙8 丁7 戊1 己9 庚3 辛4 and
 * branches 子亥 1,6  寅卯 3,8  巳午 2,7  申酉 4,9  辰戌丑未 5,10; the odd sum is 天数 (less 25 when above),
 * the even sum 地数 (less 30 when above), each cut to its last digit (10, 20 → 1, 2); a number gives its 洛书
 * trigram (5: 艮 for a man, 坤 for a woman). 先天卦: 天数 above for a yang year and a man or a yin year and a
 * woman, else 地数 above. 元堂: the hour's place in its half day (子/午 初爻 … 巳/亥 上爻). 后天卦: the 元堂 line
 * changed, the trigrams swapped, its 元堂 three lines on. Ages run from the 元堂 upward, 9 years a yang line
 * and 6 a yin one, 先天 then 后天 (then again). 流年卦: the line's gua with the line k above it changed in the
 * line's k-th year; 流月卦: the 流年卦 with the line m above its 元堂 changed in month m (正月 = 寅月 from 立春).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static com.welrinor.standin.ChartBasics.*;

final class LifeGua {

    static final String TRIGRAMS = "乾兑离震巽坎艮坤", NATURES = "天泽火雷风水山地";
    /** Short names by [upper][lower], trigrams in the order above. */
    static final String[][] NAMES = {
            "乾,履,同人,无妄,姤,讼,遁,否".split(","), "夬,兑,革,随,大过,困,咸,萃".split(","),
            "大有,睽,离,噬嗑,鼎,未济,旅,晋".split(","), "大壮,归妹,丰,震,恒,解,小过,豫".split(","),
            "小畜,中孚,家人,益,巽,涣,渐,观".split(","), "需,节,既济,屯,井,坎,蹇,比".split(","),
            "大畜,损,贲,颐,蛊,蒙,艮,剥".split(","), "泰,临,明夷,复,升,师,谦,坤".split(",")};
    static final int[] STEM_NUMBERS = {6, 2, 8, 7, 1, 9, 3, 4, 6, 2};
    static final int[][] BRANCH_NUMBERS = {{1, 6}, {5, 10}, {3, 8}, {3, 8}, {5, 10}, {2, 7}, {2, 7}, {5, 10}, {4, 9}, {4, 9}, {5, 10}, {1, 6}};
    /** 洛书 number → trigram index (0 and 5 unused here). */
    static final int[] LUOSHU = {0, 5, 7, 3, 4, 0, 0, 1, 6, 2};
    static final String LINES = "初二三四五上";

    private LifeGua() {
    }

    /** A run of years on one line: which gua (0 先天, 1 后天), the line (1-6), first and last age. */
    private record Span(int side, int line, int from, int to) { }

    private record Chart(int[][] guas, int[] yuanTang, List<Span> spans, int baseYear, int tian, int di) {
        int total() {
            return spans.get(spans.size() - 1).to();
        }

        /** The 流年卦 of a (virtual) age, with its 元堂 in yao[6]. */
        int[] year(int age) {
            int a = mod(age - 1, total()) + 1;
            for (Span s : spans) {
                if (a < s.from() || a > s.to()) continue;
                int[] g = java.util.Arrays.copyOf(guas[s.side()], 7);
                g[6] = mod(s.line() - 1 + a - s.from(), 6) + 1;
                g[g[6] - 1] ^= 1;
                return g;
            }
            throw new IllegalStateException("no span for age " + age);
        }
    }

    private static Chart chart(Birth b) {
        int[] p = pillarsOf(b, b.time());
        int tian = 0, di = 0;
        for (int c : p) {
            int[] nums = {STEM_NUMBERS[c % 10], BRANCH_NUMBERS[c % 12][0], BRANCH_NUMBERS[c % 12][1]};
            for (int v : nums) {
                if (v % 2 == 1) tian += v;
                else di += v;
            }
        }
        int t = trigram(cut(tian > 25 ? tian - 25 : tian), b.male()), d = trigram(cut(di > 30 ? di - 30 : di), b.male());
        boolean tianAbove = (p[0] % 2 == 0) == b.male();
        int[] xian = gua(tianAbove ? t : d, tianAbove ? d : t);
        int yt = p[3] % 12 % 6 + 1;
        int[] changed = xian.clone();
        changed[yt - 1] ^= 1;
        int[] hou = {changed[3], changed[4], changed[5], changed[0], changed[1], changed[2]};
        int[] yuanTang = {yt, yt <= 3 ? yt + 3 : yt - 3};
        int[][] guas = {xian, hou};
        List<Span> spans = new ArrayList<>();
        int age = 1;
        for (int side = 0; side < 2; side++) {
            for (int j = 0; j < 6; j++) {
                int line = (yuanTang[side] - 1 + j) % 6 + 1, len = guas[side][line - 1] == 1 ? 9 : 6;
                spans.add(new Span(side, line, age, age + len - 1));
                age += len;
            }
        }
        return new Chart(guas, yuanTang, spans, cycleYear(p[0], b.time().getYear()), tian, di);
    }

    /** The 先天/后天 gua of the birth with their ages, as the eight-char tree embeds it. */
    static ObjectNode base(Birth b) {
        Chart c = chart(b);
        ObjectNode n = StandInServer.JSON.createObjectNode();
        String[] prefix = {"xianTian", "houTian"};
        String[] distKey = {"yunXianDistribution", "houTianYunXianDistribution"};
        String[] ytKey = {"yuanTangPosition", "houTianYuanTangPosition"};
        for (int side = 0; side < 2; side++) {
            int[] g = c.guas()[side];
            n.put(prefix[side] + "Gua", TRIGRAMS.charAt(trigramOf(g, 3)) + "" + TRIGRAMS.charAt(trigramOf(g, 0)));
            n.put(prefix[side] + "GuaName", name(g)).put(ytKey[side], LINES.charAt(c.yuanTang()[side] - 1) + "爻");
            String[] dist = new String[6];
            int from = Integer.MAX_VALUE, to = 0;
            for (Span s : c.spans()) {
                if (s.side() != side) continue;
                dist[s.line() - 1] = LINES.charAt(s.line() - 1) + "爻:" + s.from() + "-" + s.to() + "岁";
                from = Math.min(from, s.from());
                to = Math.max(to, s.to());
            }
            ArrayNode a = n.putArray(distKey[side]);
            for (String s : dist) a.add(s);
            n.put(prefix[side] + "AgeRange", from + "-" + to + "岁");
        }
        n.put("originalTianShu", c.tian()).put("originalDiShu", c.di());
        LocalDateTime now = now();
        int[] np = pillars(now);
        n.put("currentSolarMonth", mod(np[1] % 12 - 2, 12) + 1).put("currentSolarMonthName", branch(np[1]) + "月");
        int age = Math.max(1, cycleYear(np[0], now.getYear()) - c.baseYear() + 1);
        n.set("currentLiuNian", item(c.year(age)).put("year", c.baseYear() + age - 1).put("age", age));
        return n;
    }

    /** One 流年卦 per year from the birth's 干支 year (age 1) through targetYear. */
    static ArrayNode years(Birth b, int targetYear) {
        Chart c = chart(b);
        ArrayNode out = StandInServer.JSON.createArrayNode();
        for (int y = c.baseYear(); y <= targetYear; y++) {
            int age = y - c.baseYear() + 1;
            out.add(item(c.year(age)).put("year", y).put("age", age));
        }
        return out;
    }

    /** The twelve 流月卦 of targetYear (whatever month was asked), 正月 from 立春, with their dates. */
    static ArrayNode months(Birth b, int targetYear) {
        Chart c = chart(b);
        int[] year = c.year(targetYear - c.baseYear() + 1);
        ArrayNode out = StandInServer.JSON.createArrayNode();
        for (int m = 1; m <= 12; m++) {
            int[] g = java.util.Arrays.copyOf(year, 7);
            g[6] = mod(year[6] - 1 + m, 6) + 1;
            g[g[6] - 1] ^= 1;
            LocalDateTime s = at(term(targetYear, 1 + 2 * m)), e = at(term(targetYear, 3 + 2 * m)).minusDays(1);
            out.add(item(g).put("month", m).put("year", targetYear)
                    .put("startDate", s.getMonthValue() + "月" + s.getDayOfMonth() + "日")
                    .put("endDate", e.getMonthValue() + "月" + e.getDayOfMonth() + "日"));
        }
        return out;
    }

    /** guaName, upperGua, lowerGua, yuanTang (yao[6]) and yao (bottom line first). */
    private static ObjectNode item(int[] g) {
        ObjectNode n = StandInServer.JSON.createObjectNode();
        n.put("guaName", name(g)).put("upperGua", String.valueOf(TRIGRAMS.charAt(trigramOf(g, 3))))
                .put("lowerGua", String.valueOf(TRIGRAMS.charAt(trigramOf(g, 0)))).put("yuanTang", g.length > 6 ? g[6] : 0);
        ArrayNode yao = n.putArray("yao");
        for (int i = 0; i < 6; i++) yao.add(g[i]);
        return n;
    }

    private static int cut(int n) {
        while (n >= 10) n = n % 10 == 0 ? n / 10 : n % 10;
        return n;
    }

    private static int trigram(int number, boolean male) {
        return number == 5 ? (male ? 6 : 7) : LUOSHU[number];
    }

    /** Six lines, bottom first, of the gua with these trigrams. */
    private static int[] gua(int upper, int lower) {
        int u = 7 - upper, l = 7 - lower;
        return new int[]{l >> 2 & 1, l >> 1 & 1, l & 1, u >> 2 & 1, u >> 1 & 1, u & 1};
    }

    private static int trigramOf(int[] g, int from) {
        return 7 - (g[from] * 4 + g[from + 1] * 2 + g[from + 2]);
    }

    static String name(int[] g) {
        int u = trigramOf(g, 3), l = trigramOf(g, 0);
        return u == l ? TRIGRAMS.charAt(u) + "为" + NATURES.charAt(u)
                : "" + NATURES.charAt(u) + NATURES.charAt(l) + NAMES[u][l];
    }
}
