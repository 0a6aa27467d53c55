/*
 * Holds fixed almanac tables and static lookups over them. Two trigram names become indexes that
 * pick one of 64 hexagram names from an 8×8 grid, and that name in turn keys a text description.
 * Three parallel twelve-entry month lists are read by index through bounds-checked getters. Cycle
 * year and month come from the calendar library's SolarDay chain; each call is wrapped so that a
 * library exception falls back to the Gregorian year or to a fixed date-threshold table. The
 * current-date methods read the system clock on every call and keep nothing between calls.
 */
package com.welrinor.desktop.bazi.ui;

import com.renvero.sixtycycle.SixtyCycleYear;
import com.renvero.solar.SolarDay;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 黄历常量与工具方法。纯静态、无状态。
 */
public class ChineseAlmanac {

    // ── 卦名矩阵 ──
    public static final Map<String, Integer> trigramIndex = Map.of(
        "乾", 0, "兑", 1, "离", 2, "震", 3,
        "巽", 4, "坎", 5, "艮", 6, "坤", 7
    );

    /**
     * Rows are the lower trigram and columns the upper, both in trigramIndex order. The diagonal
     * holds the doubled trigrams. For example, [7][7] is 坤为地 and [0][7] is 地天泰 (坤 over 乾).
     */
    public static final String[][] hexagramNames = {
        {"乾为天", "泽天夬", "火天大有", "雷天大壮", "风天小畜", "水天需", "山天大畜", "地天泰"},
        {"天泽履", "兑为泽", "火泽睽", "雷泽归妹", "风泽中孚", "水泽节", "山泽损", "地泽临"},
        {"天火同人", "泽火革", "离为火", "雷火丰", "风火家人", "水火既济", "山火贲", "地火明夷"},
        {"天雷无妄", "泽雷随", "火雷噬嗑", "震为雷", "风雷益", "水雷屯", "山雷颐", "地雷复"},
        {"天风姤", "泽风大过", "火风鼎", "雷风恒", "巽为风", "水风井", "山风蛊", "地风升"},
        {"天水讼", "泽水困", "火水未济", "雷水解", "风水涣", "坎为水", "山水蒙", "地水师"},
        {"天山遁", "泽山咸", "火山旅", "雷山小过", "风山渐", "水山蹇", "艮为山", "地山谦"},
        {"天地否", "泽地萃", "火地晋", "雷地豫", "风地观", "水地比", "山地剥", "坤为地"}
    };

    /**
     * Filled once by the static block below. Keys must match the strings in hexagramNames exactly,
     * because getHexagramComment looks up the name that getHexagramName returns. Insertion order
     * is kept, so iterating follows the order of the puts.
     */
    public static final Map<String, String> hexagramComments = new LinkedHashMap<>();
    static {
        // The block holds 64 puts, one entry each. A name with no entry here makes
        // getHexagramComment return an empty string.
        hexagramComments.put("乾为天", "乾卦：天行健，君子以自强不息。象征天道运行刚健有力，是万物创始的伟大根源。得此卦者宜刚健中正，积极进取。");
        hexagramComments.put("坤为地", "坤卦：地势坤，君子以厚德载物。象征大地承载万物，柔顺而包容。得此卦者宜柔顺守正，宽厚待人。");
        hexagramComments.put("水雷屯", "屯卦：云雷屯，君子以经纶。万物始生之象，初生艰难但充满希望。宜耐心经营，不可急于求成。");
        hexagramComments.put("山水蒙", "蒙卦：山下出泉，君子以果行育德。启蒙之象，如同泉水初出，需要引导和教育。宜虚心学习，接受教导。");
        hexagramComments.put("水天需", "需卦：云上于天，君子以饮食宴乐。等待时机之象，如同云聚天上等待降雨。宜耐心等待，做好准备。");
        hexagramComments.put("天水讼", "讼卦：天与水违行，君子以作事谋始。争讼之象，天与水方向相背。宜谨慎行事，避免纷争。");
        hexagramComments.put("地水师", "师卦：地中有水，君子以容民畜众。出师作战之象，如同地中蓄水。宜统率众人，纪律严明。");
        hexagramComments.put("水地比", "比卦：地上有水，君子以建万国亲诸侯。亲附之象，如同水依附于地。宜团结亲近，互助合作。");
        hexagramComments.put("风天小畜", "小畜卦：风行天上，君子以懿文德。小有积蓄之象，如同风吹云聚。宜积累善德，以柔克刚。");
        hexagramComments.put("天泽履", "履卦：上天下泽，君子以辨上下定民志。履行实践之象，如同天高地卑。宜言行一致，脚踏实地。");
        hexagramComments.put("地天泰", "泰卦：天地交泰，君子以裁成天地之道。通泰之象，天地交合万物生。宜把握时机，顺势而为。");
        hexagramComments.put("天地否", "否卦：天地不交，君子以俭德辟难。闭塞之象，天地隔绝不通。宜修身养德，等待时机。");
        hexagramComments.put("天火同人", "同人卦：天与火同人，君子以类族辨物。和同之象，如同天与火光向上。宜求同存异，团结协作。");
        hexagramComments.put("火天大有", "大有卦：火在天上，君子以遏恶扬善。丰收富有之象，如同太阳照耀万物。宜乐善好施，与人分享。");
        hexagramComments.put("地山谦", "谦卦：地中有山，君子以裒多益寡。谦逊之象，如同高山隐于地下。宜谦虚谨慎，不骄不躁。");
        hexagramComments.put("雷地豫", "豫卦：雷出地奋，君子以作乐崇德。愉悦之象，如同春雷唤醒万物。宜乐观向上，积极行动。");
        hexagramComments.put("泽雷随", "随卦：泽中有雷，君子以向晦入宴息。随从之象，如同雷入泽中。宜顺应时势，随机应变。");
        hexagramComments.put("山风蛊", "蛊卦：山下有风，君子以振民育德。整治之象，如同风吹山石。宜整治积弊，革新图强。");
        hexagramComments.put("地泽临", "临卦：泽上有地，君子以教思无穷。面临之象，如同大地俯视沼泽。宜亲临现场，以身作则。");
        hexagramComments.put("风地观", "观卦：风行地上，君子以省方观民。观览之象，如同风吹过大地。宜观察入微，学习借鉴。");
        hexagramComments.put("火雷噬嗑", "噬嗑卦：雷电合章，君子以明罚敕法。咬合之象，如同雷电交加。宜明辨是非，果断裁决。");
        hexagramComments.put("山火贲", "贲卦：山下有火，君子以明庶政无敢折狱。文饰之象，如同火光映照山色。宜注重内在，不过分装饰。");
        hexagramComments.put("山地剥", "剥卦：山附于地，君子以厚下安宅。剥落之象，如同山石剥落于地。宜稳固基础，安守本分。");
        hexagramComments.put("地雷复", "复卦：雷在地中，君子以至日闭关。回复之象，如同冬雷藏于地下。宜静待时机，积蓄力量。");
        hexagramComments.put("天雷无妄", "无妄卦：天下雷行，君子以茂对时育万物。真实之象，如同天雷行于天下。宜诚实守信，脚踏实地。");
        hexagramComments.put("山天大畜", "大畜卦：天在山中，君子以多识前言往行。积蓄之象，如同天光隐于山间。宜厚积薄发，博学多识。");
        hexagramComments.put("山雷颐", "颐卦：山下有雷，君子以慎言语节饮食。颐养之象，如同雷在山下震动。宜修身养性，谨言慎行。");
        hexagramComments.put("泽风大过", "大过卦：泽灭木，君子以独立不惧。大过之象，如同洪水淹没树木。宜特立独行，勇于担当。");
        hexagramComments.put("坎为水", "坎卦：水洊至，君子以常德行习教事。险陷之象，如同水流不断而来。宜坚持不懈，迎难而上。");
        hexagramComments.put("离为火", "离卦：明两作，君子以继明照于四方。光明之象，如同日月交替照耀。宜保持光明磊落，照亮他人。");
        hexagramComments.put("泽山咸", "咸卦：山上有泽，君子以虚受人。感应之象，如同山泽通气。宜虚怀若谷，感化他人。");
        hexagramComments.put("雷风恒", "恒卦：雷风相与，君子以立不易方。恒久之象，如同雷风相辅。宜持之以恒，坚守正道。");
        hexagramComments.put("天山遁", "遁卦：天下有山，君子以远小人。退避之象，如同山高于天。宜知进退，适时退隐。");
        hexagramComments.put("雷天大壮", "大壮卦：雷在天上，君子以非礼弗履。壮大之象，如同雷霆万钧。宜守正不阿，不越规矩。");
        hexagramComments.put("火地晋", "晋卦：明出地上，君子以自昭明德。前进之象，如同旭日东升。宜积极向上，明德笃行。");
        hexagramComments.put("地火明夷", "明夷卦：明入地中，君子以莅众用晦。晦暗之象，如同日落西山。宜韬光养晦，等待时机。");
        hexagramComments.put("风火家人", "家人卦：风自火出，君子以言有物而行有恒。家庭之象，如同风起于火。宜修身齐家，言行一致。");
        hexagramComments.put("火泽睽", "睽卦：上火下泽，君子以同而异。乖离之象，如同水火不容。宜求同存异，和而不同。");
        hexagramComments.put("水山蹇", "蹇卦：山上有水，君子以反身修德。艰难之象，如同山水阻隔。宜反躬自省，修身进德。");
        hexagramComments.put("雷水解", "解卦：雷雨作，君子以赦过宥罪。解除之象，如同雷雨过后天晴。宜宽恕包容，化解矛盾。");
        hexagramComments.put("山泽损", "损卦：山下有泽，君子以惩忿窒欲。减损之象，如同泽在山下逐渐消减。宜节制欲望，减损私心。");
        hexagramComments.put("风雷益", "益卦：风雷相助，君子以见善则迁有过则改。增益之象，如同风助雷势。宜见贤思齐，改过迁善。");
        hexagramComments.put("泽天夬", "夬卦：泽上于天，君子以施禄及下。决断之象，如同泽水升天。宜果断决策，施惠于人。");
        hexagramComments.put("天风姤", "姤卦：天下有风，君子以施命诰四方。相遇之象，如同风行天下。宜广布德化，传播正能量。");
        hexagramComments.put("泽地萃", "萃卦：泽上于地，君子以除戎器戒不虞。聚集之象，如同泽水聚于地。宜团结众人，聚集力量。");
        hexagramComments.put("地风升", "升卦：地中生木，君子以顺德积小以高大。上升之象，如同树木从地生长。宜循序渐进，稳步上升。");
        hexagramComments.put("泽水困", "困卦：泽无水，君子以致命遂志。困厄之象，如同泽中无水。宜坚持信念，迎难而上。");
        hexagramComments.put("水风井", "井卦：木上有水，君子以劳民劝相。滋养之象，如同井水养育百姓。宜乐于奉献，滋养他人。");
        hexagramComments.put("泽火革", "革卦：泽中有火，君子以治历明时。变革之象，如同泽水灭火又新生。宜顺应变化，改革创新。");
        hexagramComments.put("火风鼎", "鼎卦：木上有火，君子以正位凝命。鼎新之象，如同木材生火烹食。宜立新图强，正位凝命。");
        hexagramComments.put("震为雷", "震卦：洊雷震，君子以恐惧修省。震动之象，如同雷霆接连而来。宜反省自察，敬畏谨慎。");
        hexagramComments.put("艮为山", "艮卦：兼山艮，君子以思不出其位。静止之象，如同两山并立。宜知止知足，安守本分。");
        hexagramComments.put("风山渐", "渐卦：山上有木，君子以居贤德善俗。渐进之象，如同树木在山中慢慢生长。宜循序渐进，稳步发展。");
        hexagramComments.put("雷泽归妹", "归妹卦：泽上有雷，君子以永终知敝。婚嫁之象，如同泽上有雷响。宜善始善终，慎终如始。");
        hexagramComments.put("雷火丰", "丰卦：雷电皆至，君子以折狱致刑。丰盛之象，如同雷电交加光明。宜保持清醒，居安思危。");
        hexagramComments.put("火山旅", "旅卦：山上有火，君子以明慎用刑。旅行之象，如同火光在山间游移。宜入乡随俗，谨慎行事。");
        hexagramComments.put("巽为风", "巽卦：随风巽，君子以申命行事。顺从之象，如同风随气行。宜谦逊顺和，令行禁止。");
        hexagramComments.put("兑为泽", "兑卦：丽泽兑，君子以朋友讲习。喜悦之象，如同两泽相丽。宜以文会友，以友辅仁。");
        hexagramComments.put("风水涣", "涣卦：风行水上，君子以享于帝立庙。涣散之象，如同风吹水面波纹。宜凝聚人心，统一意志。");
        hexagramComments.put("水泽节", "节卦：泽上有水，君子以制数度议德行。节制之象，如同泽水有堤。宜自我约束，以礼自持。");
        hexagramComments.put("风泽中孚", "中孚卦：泽上有风，君子以议狱缓死。诚信之象，如同风拂泽水。宜以诚待人，取信于人。");
        hexagramComments.put("雷山小过", "小过卦：山上有雷，君子以行过乎恭。小过之象，如同雷越过山。宜小处谨慎，过而能改。");
        hexagramComments.put("水火既济", "既济卦：水在火上，君子以思患而豫防之。成功之象，如同水火相济。宜居安思危，防患未然。");
        hexagramComments.put("火水未济", "未济卦：火在水上，君子以慎辨物居方。未成之象，如同火在水上未相交。宜谨慎行事，继续努力。");
    }

    // ── 月份数据 ──
    public static final List<String> solarTermMonths = List.of(
        "立春月", "惊蛰月", "清明月", "立夏月",
        "芒种月", "小暑月", "立秋月", "白露月",
        "寒露月", "立冬月", "大雪月", "小寒月"
    );
    /**
     * Index i in this list, in solarTermMonths and in monthRanges describes the same month. All
     * three have twelve entries and index 0 is the 立春 month, so one month index serves all three
     * getters.
     */
    public static final List<String> lunarMonthNames = List.of(
        "正月", "二月", "三月", "四月", "五月", "六月",
        "七月", "八月", "九月", "十月", "冬月", "腊月"
    );
    /**
     * Index 10 crosses the year boundary (12/6 to 1/4), so these are display text only and cannot
     * be parsed into start and end dates without handling the wrap.
     */
    public static final List<String> monthRanges = List.of(
        "(2/4-3/4)", "(3/5-4/3)", "(4/4-5/4)", "(5/5-6/4)",
        "(6/5-7/5)", "(7/6-8/5)", "(8/6-9/6)", "(9/7-10/7)",
        "(10/8-11/6)", "(11/7-12/5)", "(12/6-1/4)", "(1/5-2/3)"
    );

    // ── 工具方法 ──

    public static String getHexagramName(String composition) {
        // Only the first two characters are read, and anything after them is ignored. Null or
        // shorter input returns an empty string instead of throwing. For example, "乾坤" (乾 over 坤)
        // gives row 7 and column 0, which is 天地否.
        if (composition == null || composition.length() < 2) return "";
        String upper = composition.substring(0, 1);
        String lower = composition.substring(1, 2);
        // Map.of lookups return null for any character that is not one of the eight keys. Either
        // null skips the array access and falls through to the empty result.
        Integer ui = trigramIndex.get(upper);
        Integer li = trigramIndex.get(lower);
        if (ui != null && li != null) {
            return hexagramNames[li][ui];
        }
        return "";
    }

    /**
     * getOrDefault turns unknown names, including the empty string from getHexagramName, into an
     * empty string. Chaining the two methods therefore never returns null.
     */
    public static String getHexagramComment(String hexagramName) {
        return hexagramComments.getOrDefault(hexagramName, "");
    }

    /**
     * These three getters share the same guard. Negative or out-of-range indexes, such as 12 or
     * -1, return an empty string instead of throwing IndexOutOfBoundsException.
     */
    public static String getSolarTermMonth(int index) {
        if (index >= 0 && index < solarTermMonths.size()) return solarTermMonths.get(index);
        return "";
    }

    public static String getLunarMonthName(int index) {
        if (index >= 0 && index < lunarMonthNames.size()) return lunarMonthNames.get(index);
        return "";
    }

    public static String getMonthRange(int index) {
        if (index >= 0 && index < monthRanges.size()) return monthRanges.get(index);
        return "";
    }

    /**
     * The year is read from the cycle month that the day falls in, not copied from the input year.
     * Any exception from the library, such as an invalid date like month 13, returns the given
     * Gregorian year unchanged.
     */
    public static int getCycleYear(int year, int month, int day) {
        try {
            SolarDay solar = SolarDay.fromYmd(year, month, day);
            return solar.getSixtyCycleDay().getSixtyCycleMonth().getSixtyCycleYear().getYear();
        } catch (Exception e) {
            return year;
        }
    }

    public static int getCurrentCycleYear() {
        // LocalDate.now() uses the system default time zone, so near midnight the result depends
        // on the machine's zone setting.
        java.time.LocalDate now = java.time.LocalDate.now();
        return getCycleYear(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
    }

    /**
     * If the library call throws, the date-threshold table in getCurrentSolarTermIndex supplies an
     * index in 0..11 instead.
     */
    public static int getCurrentCycleMonthIndex() {
        try {
            java.time.LocalDate now = java.time.LocalDate.now();
            SolarDay solar = SolarDay.fromYmd(now.getYear(), now.getMonthValue(), now.getDayOfMonth());
            return solar.getSixtyCycleDay().getSixtyCycleMonth().getIndexInYear();
        } catch (Exception e) {
            return getCurrentSolarTermIndex();
        }
    }

    /**
     * 计算干支纪年的年份，而非直接使用公历年。
     * 通过比对八字的年柱，在相邻年份中确定匹配的一年。
     */
    public static int getCycleYearMatching(int gregorianYear, int month, int day, List<String> baziPillars) {
        // The guess is computed before the pillar check, so a null or short list still returns the
        // library-derived year. At least four pillars are required, yet only the first one, the
        // year pillar, is compared.
        int guessYear = getCycleYear(gregorianYear, month, day);
        if (baziPillars == null || baziPillars.size() < 4) return guessYear;

        String yearPillarName = baziPillars.get(0);
        // 依次尝试候选年：本年、前一年、后一年
        for (int candidate : new int[]{guessYear, guessYear - 1, guessYear + 1}) {
            String cycleName = SixtyCycleYear.fromYear(candidate).getSixtyCycle().getName();
            if (cycleName.equals(yearPillarName)) {
                return candidate;
            }
        }
        // 回退
        return guessYear;
    }

    /**
     * Each month splits at a fixed day. Days before the split belong to the previous month index,
     * and days on or after it belong to the new one. For example, February 3 returns 11 and
     * February 4 returns 0. January 5 returns 10 and January 6 returns 11. The split days are
     * constants, so the result does not shift with the real solar term dates from year to year.
     */
    public static int getCurrentSolarTermIndex() {
        java.time.LocalDate now = java.time.LocalDate.now();
        int month = now.getMonthValue();
        int day = now.getDayOfMonth();
        if (month == 1) return day >= 6 ? 11 : 10;
        if (month == 2) return day >= 4 ? 0 : 11;
        if (month == 3) return day >= 5 ? 1 : 0;
        if (month == 4) return day >= 5 ? 2 : 1;
        if (month == 5) return day >= 6 ? 3 : 2;
        if (month == 6) return day >= 6 ? 4 : 3;
        if (month == 7) return day >= 7 ? 5 : 4;
        if (month == 8) return day >= 8 ? 6 : 5;
        if (month == 9) return day >= 8 ? 7 : 6;
        if (month == 10) return day >= 8 ? 8 : 7;
        if (month == 11) return day >= 7 ? 9 : 8;
        if (month == 12) return day >= 7 ? 10 : 9;
        return 0;
    }

    /**
     * Maps positions 1 through 6 to line names, with 1 as 初 and 6 as 上. Zero, negative values and
     * anything above 6 return an empty string.
     */
    public static String getDayOrdinalName(int day) {
        switch (day) {
            case 1: return "初爻";
            case 2: return "二爻";
            case 3: return "三爻";
            case 4: return "四爻";
            case 5: return "五爻";
            case 6: return "上爻";
            default: return "";
        }
    }
}
