/*
 * Part of the stand-in for the program's backend HTTP server: the 紫微斗数 board and its 大限/流年/流月
 * boards, cast from the lunar birth date and hour of the calendar replacement (corrected pillars, which the
 * views send with every request, do not enter the casting). A leap month counts as the next month from its 16th day.
 * Placed: 命宫/身宫, palace stems (五虎遁), 五行局 (纳音 of 命宫), the 14 major stars, 左辅 右弼 文昌 文曲
 * 天魁 天钺 禄存 擎羊 陀罗 天马 火星 铃星 地空 地劫, 红鸾 天喜 天刑 天姚, the birth and cycle 四化, 长生/博士/
 * 将前/岁前 twelve, 大限 ages, 小限 and 流年 ages, 命主/身主, 来因, 斗君 months. Left out: the brightness of
 * each star (starStatusMap, a table of its own) and the other minor stars.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvero.lunar.LunarDay;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static com.welrinor.standin.ChartBasics.*;

final class ZiweiChart {

    static final String[] PALACES = {"命宫", "兄弟宫", "夫妻宫", "子女宫", "财帛宫", "疾厄宫", "迁移宫", "奴仆宫", "官禄宫", "田宅宫", "福德宫", "父母宫"};
    static final String SHORT = "命兄夫子财疾迁奴官田福父";
    /** 化禄 化权 化科 化忌 by stem, 甲 first. */
    static final String[] SIHUA = {"廉贞破军武曲太阳", "天机天梁紫微太阴", "天同天机文昌廉贞", "太阴天同天机巨门", "贪狼太阴右弼天机",
            "武曲贪狼天梁文曲", "太阳武曲太阴天同", "巨门太阳文曲文昌", "天梁紫微左辅武曲", "破军巨门太阴贪狼"};
    static final String ZIWEI_LINE = "紫微天机太阳武曲天同廉贞", TIANFU_LINE = "天府太阴贪狼巨门天相天梁七杀破军";
    static final int[] ZIWEI_STEPS = {0, -1, -3, -4, -5, -8}, TIANFU_STEPS = {0, 1, 2, 3, 4, 5, 6, 10};
    /** By year stem: 天魁, 天钺, 禄存 branches. */
    static final String KUI = "丑子亥亥丑子丑午卯卯", YUE = "未申酉酉未申未寅巳巳", LUCUN = "寅卯巳午巳午申酉亥子";
    /** By year branch mod 4 (申子辰, 巳酉丑, 寅午戌, 亥卯未): 天马, 火星 and 铃星 starts, 将星, 小限 start. */
    static final int[] HORSE = {2, 11, 8, 5}, FIRE = {2, 3, 1, 9}, BELL = {10, 10, 3, 10}, GENERAL = {0, 9, 6, 3}, MINOR = {10, 7, 4, 1};
    static final String SOUL = "贪狼巨门禄存文曲廉贞武曲破军武曲廉贞文曲禄存巨门", BODY = "火星天相天梁天同文昌天机火星天相天梁天同文昌天机";
    static final String[] CHANGSHENG = "长生,沐浴,冠带,临官,帝旺,衰,病,死,墓,绝,胎,养".split(",");
    static final String[] BOSHI = "博士,力士,青龙,小耗,将军,奏书,飞廉,喜神,病符,大耗,伏兵,官府".split(",");
    static final String[] JIANGQIAN = "将星,攀鞍,岁驿,息神,华盖,劫煞,灾煞,天煞,指背,咸池,月煞,亡神".split(",");
    static final String[] SUIQIAN = "岁建,晦气,丧门,贯索,官符,小耗,大耗,龙德,白虎,天德,吊客,病符".split(",");
    static final String[] MONTHS = "正月,二月,三月,四月,五月,六月,七月,八月,九月,十月,十一月,十二月".split(",");
    static final String[] DIRECTIONS = "北,东北,东北,东,东南,东南,南,西南,西南,西,西北,西北".split(",");

    private ZiweiChart() {
    }

    /** What the board rests on: lunar year stem/branch/number, month (1-12), day, hour branch. */
    private record Base(int ys, int yb, int lunarYear, int month, int day, int hb, boolean male, int[] p, LunarDay ld, LocalDateTime t) {
        int ming() {
            return mod(2 + month - 1 - hb, 12);
        }
    }

    private static Base base(Birth b) {
        LunarDay ld = lunar(b.time());
        int[] p = pillars(b.time());
        int y = ld.getYear(), month = ld.getMonth();
        if (ld.getLunarMonth().getName().startsWith("闰") && ld.getDay() > 15) month = month % 12 + 1;
        return new Base(mod(y - 4, 10), mod(y - 4, 12), y, month, ld.getDay(), p[3] % 12, b.male(), p, ld, b.time());
    }

    static ObjectNode natal(Birth birth) {
        Base z = base(birth);
        int ming = z.ming(), shen = mod(2 + z.month - 1 + z.hb, 12), tiger = tigerStem(z.ys);
        String element = nayin(sixty(tiger + mod(ming - 2, 12), ming)).substring(2);
        int ju = "水木金土火".indexOf(element) + 2;
        boolean forward = (z.ys % 2 == 0) == z.male;
        List<List<String>> major = lists(), minor = lists(), adjective = lists();
        // 紫微 from the day and the 局: the smallest multiple of the 局 not below the day, corrected by the difference.
        int q = (z.day + ju - 1) / ju, diff = q * ju - z.day;
        int ziwei = mod(2 + q - 1 + (diff % 2 == 0 ? diff : -diff), 12), tianfu = mod(4 - ziwei, 12);
        for (int i = 0; i < ZIWEI_STEPS.length; i++) add(major, ziwei + ZIWEI_STEPS[i], ZIWEI_LINE.substring(2 * i, 2 * i + 2));
        for (int i = 0; i < TIANFU_STEPS.length; i++) add(major, tianfu + TIANFU_STEPS[i], TIANFU_LINE.substring(2 * i, 2 * i + 2));
        int g = z.yb % 4, lucun = BRANCHES.indexOf(LUCUN.charAt(z.ys));
        add(minor, 4 + z.month - 1, "左辅");
        add(minor, 10 - z.month + 1, "右弼");
        add(minor, 10 - z.hb, "文昌");
        add(minor, 4 + z.hb, "文曲");
        add(minor, BRANCHES.indexOf(KUI.charAt(z.ys)), "天魁");
        add(minor, BRANCHES.indexOf(YUE.charAt(z.ys)), "天钺");
        add(minor, lucun, "禄存");
        add(minor, lucun + 1, "擎羊");
        add(minor, lucun - 1, "陀罗");
        add(minor, HORSE[g], "天马");
        add(minor, FIRE[g] + z.hb, "火星");
        add(minor, BELL[g] + z.hb, "铃星");
        add(minor, 11 - z.hb, "地空");
        add(minor, 11 + z.hb, "地劫");
        add(adjective, 3 - z.yb, "红鸾");
        add(adjective, 9 - z.yb, "天喜");
        add(adjective, 9 + z.month - 1, "天刑");
        add(adjective, 1 + z.month - 1, "天姚");
        int changsheng = new int[]{8, 11, 5, 8, 2}[ju - 2];
        String[] hua = sihua(z.ys);

        LocalDateTime now = now();
        int age = lunar(now).getYear() - z.lunarYear + 1;
        ObjectNode n = StandInServer.JSON.createObjectNode();
        ArrayNode palaces = n.putArray("palaces");
        for (int br = 0; br < 12; br++) {
            int stem = mod(tiger + mod(br - 2, 12), 10), step = forward ? mod(br - ming, 12) : mod(ming - br, 12);
            ObjectNode pal = palaces.addObject().put("earthlyBranch", branch(br)).put("heavenlyStem", stem(stem))
                    .put("name", PALACES[mod(ming - br, 12)]);
            strings(pal.putArray("majorStars"), major.get(br));
            strings(pal.putArray("minorStars"), minor.get(br));
            strings(pal.putArray("adjectiveStars"), adjective.get(br));
            pal.set("siHuaMap", sihuaNode(hua));
            List<String> here = new ArrayList<>(major.get(br));
            here.addAll(minor.get(br));
            pal.put("hasLu", here.contains(hua[0])).put("hasQuan", here.contains(hua[1]))
                    .put("hasKe", here.contains(hua[2])).put("hasJi", here.contains(hua[3]));
            pal.put("isOriginalPalace", br == ming).put("isBodyPalace", br == shen).put("isLaiYinPalace", br >= 2 && stem == z.ys);
            pal.put("majorCycleAgeRange", (ju + 10 * step) + "-" + (ju + 10 * step + 9));
            pal.put("changsheng12", CHANGSHENG[forward ? mod(br - changsheng, 12) : mod(changsheng - br, 12)]);
            pal.put("boshi12", BOSHI[forward ? mod(br - lucun, 12) : mod(lucun - br, 12)]);
            pal.put("jiangqian12", JIANGQIAN[mod(br - GENERAL[g], 12)]).put("suiqian12", SUIQIAN[mod(br - z.yb, 12)]);
            pal.put("direction", DIRECTIONS[br]);
            // 流年 ages: the years whose branch is this palace; 小限: from its start, men forward, women backward.
            ArrayNode years = pal.putArray("yearCycleNumbers"), minors = pal.putArray("minorCycleNumbers");
            int firstYear = mod(br - z.yb, 12) + 1, firstMinor = (z.male ? mod(br - MINOR[g], 12) : mod(MINOR[g] - br, 12)) + 1;
            for (int a = 0; a < 120; a += 12) {
                years.add(firstYear + a);
                minors.add(firstMinor + a);
            }
        }
        int majorIdx = age < ju ? -1 : mod(ming + (forward ? 1 : -1) * ((age - ju) / 10), 12);
        n.put("soul", SOUL.substring(ming * 2, ming * 2 + 2)).put("body", BODY.substring(z.yb * 2, z.yb * 2 + 2));
        n.put("fiveElementsClass", element + "二三四五六".charAt(ju - 2) + "局");
        n.put("earthlyBranchOfSoulPalace", branch(ming)).put("earthlyBranchOfBodyPalace", branch(shen));
        int lunarMonthPillar = sixty(tiger + z.month - 1, z.month + 1);
        n.put("solarTermFourPillars", pillarText(z.p));
        n.put("nonSolarTermFourPillars", gz(sixty(z.ys, z.yb)) + " " + gz(lunarMonthPillar) + " " + gz(z.p[2]) + " " + gz(z.p[3]));
        n.put("currentAge", age).put("currentMajorCycleIndex", majorIdx)
                .put("currentMinorCycleIndex", mod(MINOR[g] + (z.male ? 1 : -1) * (age - 1), 12))
                .put("currentYearCycleIndex", mod(lunar(now).getYear() - 4, 12));
        n.put("lunarTimeString", lunarText(z.ld, z.p[3])).put("solarTimeString", z.t.format(MINUTES));
        return n;
    }

    /** The natal board with the 大限 (level 1), + 流年 (2), + 流月 (3) names, 四化 and stars of the stems sent. */
    static ObjectNode cycle(Birth birth, JsonNode body, int level) {
        Base z = base(birth);
        ObjectNode n = natal(birth);
        ArrayNode palaces = (ArrayNode) n.get("palaces");
        String ms = body.path("majorCycleStem").asText(""), mb = body.path("majorCycleBranch").asText("");
        if (level == 1 || (!ms.isEmpty() && !mb.isEmpty())) {
            overlay(palaces, "major", "大", "运", index(STEMS, ms), index(BRANCHES, mb));
            int from = body.path("majorCycleStartAge").asInt(0);
            for (int a = from; a < from + 10 && a > 0; a++) {
                ((ObjectNode) palaces.get(mod(z.yb + a - 1, 12))).put("majorCycleAgeYear", a + "岁" + (z.lunarYear + a - 1));
            }
        }
        if (level >= 2) {
            int ys = index(STEMS, body.path("yearCycleStem").asText("")), yb = index(BRANCHES, body.path("yearCycleBranch").asText(""));
            overlay(palaces, "year", "年", "流", ys, yb);
            // 斗君 (the 流年's 正月): back from the year branch by the birth month, forward by the hour.
            int first = mod(yb - (z.month - 1) + z.hb, 12);
            for (int br = 0; br < 12; br++) {
                ((ObjectNode) palaces.get(br)).put("yearCycleMonth", MONTHS[mod(br - first, 12)]);
            }
            if (level == 3) {
                int m = mod(body.path("monthIndex").asInt(0), 12);
                overlay(palaces, "month", "月", "月", mod(tigerStem(ys) + m, 10), first + m);
            }
        }
        return n;
    }

    /** Cycle palace names from the cycle's 命 palace, its 四化, and its 禄 羊 陀 魁 钺 马. */
    private static void overlay(ArrayNode palaces, String key, String prefix, String starPrefix, int stem, int ming) {
        List<List<String>> stars = lists();
        int lucun = BRANCHES.indexOf(LUCUN.charAt(stem));
        add(stars, lucun, starPrefix + "禄");
        add(stars, lucun + 1, starPrefix + "羊");
        add(stars, lucun - 1, starPrefix + "陀");
        add(stars, BRANCHES.indexOf(KUI.charAt(stem)), starPrefix + "魁");
        add(stars, BRANCHES.indexOf(YUE.charAt(stem)), starPrefix + "钺");
        add(stars, HORSE[mod(ming, 12) % 4], starPrefix + "马");
        ObjectNode hua = sihuaNode(sihua(stem));
        for (int br = 0; br < 12; br++) {
            ObjectNode p = (ObjectNode) palaces.get(br);
            p.put(key + "CyclePalaceName", prefix + SHORT.charAt(mod(ming - br, 12)));
            p.set(key + "CycleSiHua", hua);
            strings(p.putArray(key + "CycleStars"), stars.get(br));
        }
    }

    private static int index(String table, String name) {
        int i = name.length() == 1 ? table.indexOf(name) : -1;
        if (i < 0) throw new StandInServer.HttpError(400, "干支无效: " + name, "BadRequest");
        return i;
    }

    private static String[] sihua(int stem) {
        String s = SIHUA[stem];
        return new String[]{s.substring(0, 2), s.substring(2, 4), s.substring(4, 6), s.substring(6, 8)};
    }

    private static ObjectNode sihuaNode(String[] hua) {
        return StandInServer.JSON.createObjectNode().put("lu", hua[0]).put("quan", hua[1]).put("ke", hua[2]).put("ji", hua[3]);
    }

    private static List<List<String>> lists() {
        List<List<String>> l = new ArrayList<>();
        for (int i = 0; i < 12; i++) l.add(new ArrayList<>());
        return l;
    }

    private static void add(List<List<String>> at, int branch, String star) {
        at.get(mod(branch, 12)).add(star);
    }

    private static void strings(ArrayNode a, List<String> values) {
        values.forEach(a::add);
    }
}
