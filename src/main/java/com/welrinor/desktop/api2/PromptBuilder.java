/*
 * Assembles one Markdown prompt from a chart JSON tree and the owner's feedback records.
 * buildPrompt appends the sections in a fixed order. The order is an intro naming the chosen
 * systems, the basic birth data, one block per requested system (bazi, ziwei, qimen, gua),
 * feedback, event records, optional master notes and self-assessment, and finally the reading
 * requirements. The section builders are stateless. Most return an empty string when their data is
 * absent or cannot be read, so that part simply drops out and the rest of the prompt is still
 * built. Shared helpers such as textOf, joinText and firstPresent turn missing or null JSON fields
 * into empty text, so the builders rarely need their own null checks.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvero.sixtycycle.EarthBranch;
import com.renvero.sixtycycle.HeavenStem;
import com.renvero.sixtycycle.HideHeavenStem;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 综合提示词构建器。
 * 将八字、紫微、奇门、卦象 + 命主反馈合并为单一提示词。
 */
public final class PromptBuilder {

    /**
     * Private constructor means no instance can be created from outside; every member is used
     * statically.
     */
    private PromptBuilder() {}

    /**
     * 构建综合提示词（不含用户自评）。
     *
     * @param fullState   合并后的完整命盘数据
     * @param feedback    命主反馈
     * @param focus       聚焦方向（career/love/health/year，其他为综合解读）
     * @param systems     命理系统列表（bazi/ziwei/qimen/gua）
     * @param masterNotes 大师点评（可为 null）
     * @return 完整提示词文本
     */
    public static String buildPrompt(JsonNode fullState, FeedbackData feedback,
                                     String focus, List<String> systems, FeedbackData masterNotes) {
        // Delegates with includeSelf set to false, so this overload never adds the self-assessment
        // block.
        return buildPrompt(fullState, feedback, focus, systems, masterNotes, false);
    }

    /**
     * 构建综合提示词（完整参数）。
     *
     * @param fullState    合并后的完整命盘数据
     * @param feedback     命主反馈
     * @param focus        聚焦方向
     * @param systems      命理系统列表
     * @param masterNotes  大师点评
     * @param includeSelf  是否包含用户自评
     * @return 完整提示词文本
     */
    public static String buildPrompt(JsonNode fullState, FeedbackData feedback,
                                     String focus, List<String> systems,
                                     FeedbackData masterNotes, boolean includeSelf) {
        // Sections are concatenated into one builder, and the order of the calls below is the
        // order of the headings in the final text.
        StringBuilder sb = new StringBuilder();

        // ══ 1. 分析请求 ══
        sb.append(buildIntro(systems));

        // ══ 2. 命主基本信息 ══
        sb.append(buildBasicInfo(fullState));

        // ══ 3. 八字四柱 ══
        if (systems.contains("bazi")) {
            // Matching uses exact, case-sensitive keys, so a system block is added only for the
            // literal codes bazi, ziwei, qimen and gua.
            sb.append(buildBazi(fullState));
        }

        // ══ 4. 紫微斗数 ══
        if (systems.contains("ziwei")) {
            sb.append(buildZiwei(fullState));
        }

        // ══ 5. 奇门遁甲 ══
        if (systems.contains("qimen")) {
            sb.append(buildQimen(fullState));
        }

        // ══ 6. 易经卦象 ══
        if (systems.contains("gua")) {
            sb.append(buildGua(fullState));
        }

        // ══ 7. 命主反馈信息 ══
        sb.append(buildFeedbackSection(feedback));

        // ══ 7b. 命主事件记录 ══
        sb.append(buildEventSection(feedback));

        // ══ 8. 大师专业点评（可选）══
        if (masterNotes != null) {
            // buildMasterNotes reads getters without its own null check, so this guard is what
            // keeps a null masterNotes from reaching it.
            sb.append(buildMasterNotes(masterNotes));
        }

        // ══ 8b. 用户自评（可选）══
        if (includeSelf) {
            // Reads other fields of the same feedback object used by the feedback section, so one
            // FeedbackData instance feeds both blocks.
            sb.append(buildSelfAssessment(feedback));
        }

        // ══ 9. 综合解读要求 ══
        sb.append(buildRequirements(focus, systems));

        // The intro and requirements builders never return empty, so the text always opens with
        // the request heading and ends with the reading requirements.
        return sb.toString();
    }

    // ==================== Section 0: 分析请求 ====================

    private static String buildIntro(List<String> systems) {
        // Insertion-ordered map from system code to display name; only the lookup below uses it,
        // and the output order follows the systems list rather than this map.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("bazi", "子平八字");
        names.put("ziwei", "紫微斗数");
        names.put("qimen", "阴盘奇门遁甲");
        names.put("gua", "易经命卦");

        List<String> systemNames = new ArrayList<>();
        for (String s : systems) {
            // An unknown code falls through getOrDefault and appears verbatim in the joined list.
            systemNames.add(names.getOrDefault(s, s));
        }
        // Joined with the Chinese enumeration comma; for example [bazi, gua] becomes "子平八字、易经命卦".
        String joinedNames = String.join("、", systemNames);

        // More than one system selects the cross-checking skill line. Exactly one uses
        // skillDescription. An empty list passes the empty string, which hits the default case and
        // gives the generic line next to an empty name list.
        boolean isMulti = systems.size() > 1;
        String skillLine = isMulti
                ? "擅长将各系统交叉验证，综合论断"
                : skillDescription(systems.isEmpty() ? "" : systems.get(0));

        String intro = "你是一位精通" + joinedNames + "的资深命理分析师，拥有二十年实战经验，"
                + skillLine + "，"
                + "擅长将传统命理与现代生活结合，语言通俗易懂，避免绝对化表述。";

        StringBuilder sb = new StringBuilder();
        sb.append("# 命理分析请求\n\n");
        sb.append(intro).append("\n\n");
        return sb.toString();
    }

    /**
     * Codes outside the four known ones, including the empty string, get the generic skill
     * description.
     */
    private static String skillDescription(String system) {
        switch (system) {
            case "bazi": return "擅长五行生克制化、十神格局、大运流年推演";
            case "ziwei": return "擅长星曜庙旺、宫位组合、四化飞星、大限流年分析";
            case "qimen": return "擅长天地人三盘、八门九星、用神格局论断";
            case "gua": return "擅长卦象体用、爻辞动静、变卦分析";
            default: return "擅长综合命理分析";
        }
    }

    // ==================== Section 1: 命主基本信息 ====================

    private static String buildBasicInfo(JsonNode fullState) {
        // path never returns null; a missing eightChar yields a missing node, which formatPillar
        // turns into an empty pillar.
        JsonNode eightChar = fullState.path("eightChar");

        // Each pillar is stem text followed by branch text. Missing pillars become empty strings,
        // so the separating spaces stay and trim only removes those at the ends. With every pillar
        // missing, "   " trims to "".
        String siZhu = formatPillar(eightChar, "year") + " "
                + formatPillar(eightChar, "month") + " "
                + formatPillar(eightChar, "day") + " "
                + formatPillar(eightChar, "hour");

        StringBuilder sb = new StringBuilder();
        sb.append("## 命主基本信息\n\n");
        // textOf returns "" for absent fields, so each line is still written, just with an empty
        // value.
        sb.append("- **性别**：").append(textOf(fullState, "gender")).append("\n");
        sb.append("- **出生日期（农历）**：").append(textOf(fullState, "lunarTimeString")).append("\n");
        sb.append("- **出生地**：").append(textOf(fullState, "region")).append("\n");
        sb.append("- **八字四柱**：").append(siZhu.trim()).append("\n");
        sb.append("\n");
        return sb.toString();
    }

    private static String formatPillar(JsonNode eightChar, String prefix) {
        // Short-circuits for an absent or null node so neither field lookup is attempted.
        if (eightChar == null || eightChar.isMissingNode() || eightChar.isNull()) return "";
        // Field names are built from the prefix; for example "year" reads yearStem and yearBranch.
        return textOf(eightChar, prefix + "Stem") + textOf(eightChar, prefix + "Branch");
    }

    // ==================== Section 2: 命主反馈信息 ====================

    private static String buildFeedbackSection(FeedbackData feedback) {
        // A null feedback object contributes no section at all.
        if (feedback == null) return "";

        // Items keep this fixed label order; addItem drops null or blank values and trims the
        // rest.
        List<String> items = new ArrayList<>();
        addItem(items, "职业身份", feedback.getOccupation());
        addItem(items, "所属行业", feedback.getIndustry());
        addItem(items, "学历", feedback.getEducation());
        addItem(items, "财运状况", feedback.getWealth());
        addItem(items, "婚姻状况", feedback.getMarriage());
        addItem(items, "目前现状", feedback.getCurrentStatus());
        addItem(items, "健康状况", feedback.getHealth());
        addItem(items, "家庭情况", feedback.getFamily());
        addItem(items, "性格特点", feedback.getTemperament());
        addItem(items, "断语总结", feedback.getSummary());

        // When every field is blank even the heading is omitted.
        if (items.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("## 命主反馈\n\n");
        sb.append(String.join("\n", items)).append("\n\n");
        return sb.toString();
    }

    // ==================== Section 2b: 命主事件记录 ====================

    private static String buildEventSection(FeedbackData feedback) {
        if (feedback == null) return "";

        // A null or empty event list produces no event section.
        List<FeedbackData.EventRecord> records = feedback.getEventRecords();
        if (records == null || records.isEmpty()) return "";

        List<String> majorEvents = new ArrayList<>();
        List<String> yearlyEvents = new ArrayList<>();
        // Records whose formatted text is empty (no cycle name and no description) are skipped
        // before classification.
        for (FeedbackData.EventRecord r : records) {
            String formatted = formatEvent(r);
            if (formatted.isEmpty()) continue;
            // Only 流年 or a case-insensitive "yearly" count as yearly; null, empty or any other
            // type lands in the major list.
            String cycleType = r.getCycleType() == null ? "" : r.getCycleType();
            if ("流年".equals(cycleType) || "yearly".equalsIgnoreCase(cycleType)) {
                yearlyEvents.add(formatted);
            } else {
                // 非流年的记录均归入大运事件
                majorEvents.add(formatted);
            }
        }
        // Reached when every record formatted to an empty string.
        if (majorEvents.isEmpty() && yearlyEvents.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        // Major-cycle events are always written before yearly events, each as a bullet under its
        // own sub-heading.
        if (!majorEvents.isEmpty()) {
            sb.append("### 大运事件\n\n");
            for (String ev : majorEvents) {
                sb.append("- ").append(ev).append("\n");
            }
            sb.append("\n");
        }
        if (!yearlyEvents.isEmpty()) {
            sb.append("### 流年事件\n\n");
            for (String ev : yearlyEvents) {
                sb.append("- ").append(ev).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // 格式化事件记录为一行
    // 大运：**大运 1992-2001 丙午 36-46岁 吉**：描述
    // 流年：**流年 2025 乙巳 78岁 吉**：描述
    private static String formatEvent(FeedbackData.EventRecord r) {
        // Null fields are normalised to "" so the equals and isEmpty checks below cannot throw;
        // only the description is trimmed.
        String cycleType = r.getCycleType() == null ? "" : r.getCycleType();
        String cycleName = r.getCycleName() == null ? "" : r.getCycleName();
        String luck = r.getLuck() == null ? "" : r.getLuck();
        String desc = r.getDescription() == null ? "" : r.getDescription().trim();

        String header;
        // Returning "" signals the caller to drop this record.
        if (cycleName.isEmpty() && desc.isEmpty()) {
            return "";
        }
        // Accepts 大运 or a case-insensitive "decade" as the major-cycle type.
        if ("大运".equals(cycleType) || "decade".equalsIgnoreCase(cycleType)) {
            // cycleName 标准格式： "{startAge}-{endAge}岁 ({startYear}-{endYear}) {ganzhi}"
            Matcher m = Pattern.compile("^(\\d+)-(\\d+)岁\\s*\\((\\d+)-(\\d+)\\)\\s*(\\S+)$")
                    .matcher(cycleName);
            // Example: "36-45岁 (1992-2001) 丙午" gives groups 36, 45, 1992, 2001 and 丙午, and the
            // header "大运 1992-2001 丙午 36-45岁". The pattern is anchored, so any extra token after
            // the stem-branch pair makes it fail.
            if (m.find()) {
                header = "大运 " + m.group(3) + "-" + m.group(4)
                        + " " + m.group(5)
                        + " " + m.group(1) + "-" + m.group(2) + "岁";
            } else {
                // Any other name shape is kept verbatim after the type label; an empty name leaves
                // just "大运".
                header = "大运" + (cycleName.isEmpty() ? "" : " " + cycleName);
            }
        } else if ("流年".equals(cycleType) || "yearly".equalsIgnoreCase(cycleType)) {
            // cycleName 标准格式： "{year}年 {age}岁 {ganzhi}"
            Matcher m = Pattern.compile("^(\\d+)年\\s*(\\d+)岁\\s*(\\S+)$").matcher(cycleName);
            // Example: "2025年 34岁 乙巳" gives groups 2025, 34 and 乙巳, rearranged into "流年 2025 乙巳
            // 34岁" with the year first and the age last.
            if (m.find()) {
                header = "流年 " + m.group(1) + " " + m.group(3) + " " + m.group(2) + "岁";
            } else {
                // Fallback header uses the record's own year only when it is positive. For
                // example, year 2025 with name "x" gives "流年 2025 x", and year 0 with an empty
                // name gives just "流年".
                header = "流年" + (r.getYear() > 0 ? " " + r.getYear() : "")
                        + (cycleName.isEmpty() ? "" : " " + cycleName);
                header = header.trim();
            }
        } else {
            header = cycleType + (cycleName.isEmpty() ? "" : " " + cycleName);
        }

        // Luck is appended unless it is empty or 平, so a neutral rating never shows; for example 吉
        // turns "流年 2025 乙巳 34岁" into "流年 2025 乙巳 34岁 吉".
        if (!luck.isEmpty() && !"平".equals(luck)) {
            header += " " + luck;
        }

        // Header is bolded; the description follows a full-width colon, and a blank description
        // leaves the bold header alone.
        if (desc.isEmpty()) return "**" + header + "**";
        return "**" + header + "**：" + desc;
    }

    /**
     * Produces a Markdown bullet ("- **label**：value") with the value trimmed; null or
     * whitespace-only values add nothing.
     */
    private static void addItem(List<String> items, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            items.add("- **" + label + "**：" + value.trim());
        }
    }

    // ==================== Section 3: 八字四柱 ====================

    private static String buildBazi(JsonNode fullState) {
        // The day stem is the base for every ten-god label, so without it, or if fromName rejects
        // it, the whole bazi block is empty.
        JsonNode eightChar = fullState.path("eightChar");
        String dayStemName = textOf(eightChar, "dayStem");
        if (dayStemName.isEmpty()) return "";

        HeavenStem dayHs;
        try {
            // Any exception from name parsing is caught and treated the same as a missing day
            // stem.
            dayHs = HeavenStem.fromName(dayStemName);
        } catch (Exception e) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 四柱八字\n\n");

        // 四柱详情
        String[][] pillars = {
                {"年柱", "yearStem", "yearBranch"},
                {"月柱", "monthStem", "monthBranch"},
                {"日柱", "dayStem", "dayBranch"},
                {"时柱", "hourStem", "hourBranch"}
        };

        // Each row holds a label, a stem key and a branch key; a pillar missing either part is
        // skipped entirely rather than printed half-filled.
        for (String[] p : pillars) {
            String stemName = textOf(eightChar, p[1]);
            String branchName = textOf(eightChar, p[2]);
            if (stemName.isEmpty() || branchName.isEmpty()) continue;

            // A failure anywhere in the library calls for this pillar falls to the catch below,
            // which still prints the raw stem and branch, so one unreadable pillar does not remove
            // the others.
            try {
                HeavenStem hs = HeavenStem.fromName(stemName);
                EarthBranch eb = EarthBranch.fromName(branchName);

                String stemElement = hs.getElement().getName();
                String branchElement = eb.getElement().getName();

                // 藏干
                StringBuilder canggan = new StringBuilder();
                List<HideHeavenStem> hideStems = eb.getHideHeavenStems();
                for (HideHeavenStem hhs : hideStems) {
                    // Hidden stems are joined with "/"; for example three hidden stems print as
                    // "a/b/c".
                    if (canggan.length() > 0) canggan.append("/");
                    canggan.append(hhs.getName());
                }

                // 十神
                String shishenStem = tenStarName(dayHs, hs);
                HeavenStem mainHs = eb.getHideHeavenStemMain();
                String shishenBranch = tenStarName(dayHs, mainHs);

                sb.append("- **").append(p[0]).append("**：")
                  .append(stemName).append(branchName)
                  .append("（天干").append(stemElement)
                  .append("，地支").append(branchElement)
                  .append("，藏干").append(canggan)
                  .append("，十神：干").append(shishenStem)
                  .append("/支").append(shishenBranch)
                  .append("）\n");
            } catch (Exception e) {
                sb.append("- **").append(p[0]).append("**：")
                  .append(stemName).append(branchName).append("\n");
            }
        }

        // 日主
        sb.append("- **日主**：").append(dayStemName)
          .append("（").append(dayHs.getElement().getName()).append("）\n");

        // 地支关系（合、会、冲、刑）
        List<String> bZhis = new ArrayList<>();
        // Branches are collected in pillar order with duplicates kept, because buildRelations
        // counts repeats for self-punishment.
        String[] zhiKeys = {"yearBranch", "monthBranch", "dayBranch", "hourBranch"};
        for (String k : zhiKeys) {
            String z = textOf(eightChar, k);
            if (!z.isEmpty()) bZhis.add(z);
        }
        // An empty list or a single branch gives no relations, and the sub-heading is then
        // skipped.
        List<String> relations = buildRelations(bZhis);
        if (!relations.isEmpty()) {
            sb.append("\n### 地支关系\n\n");
            for (String r : relations) {
                sb.append("- ").append(r).append("\n");
            }
        }

        // 大运流年
        JsonNode decades = fullState.path("decadeFortunes");
        // The decade and yearly listing appears only when decadeFortunes is a non-empty array.
        if (decades.isArray() && decades.size() > 0) {
            // 定位当前大运：找 virtualAge 落在 [startAge, endAge] 的
            int virtualAge = JsonUtils.getInt(fullState, "virtualAge", 0);
            // If no decade range contains virtualAge, currentIdx stays 0 and the first decade is
            // labelled current. For example, age 5 with a first range of 8-17 still marks index 0.
            // The loop stops at the first match, so overlapping ranges resolve to the earliest
            // decade.
            int currentIdx = 0;
            for (int i = 0; i < decades.size(); i++) {
                JsonNode d = decades.get(i);
                int sAge = JsonUtils.getInt(d, "startAge", 0);
                int eAge = JsonUtils.getInt(d, "endAge", 0);
                if (virtualAge >= sAge && virtualAge <= eAge) {
                    currentIdx = i;
                    break;
                }
            }

            sb.append("\n### 大运与流年\n\n");

            // 取当前大运与下一步大运（最多 2 个）
            for (int i = currentIdx; i < decades.size() && i <= currentIdx + 1; i++) {
                // The loop visits currentIdx and currentIdx + 1 only, stopping early at the last
                // decade, so at most two decade entries are printed.
                JsonNode decade = decades.get(i);
                // The first entry is tagged current and the second as the next step.
                String tag = (i == currentIdx) ? " — 当前" : " — 下一步";

                sb.append("- **").append(textOf(decade, "stem"))
                  .append(textOf(decade, "branch"))
                  .append("大运").append(tag).append("**：")
                  .append(JsonUtils.getInt(decade, "startAge", 0)).append("-")
                  .append(JsonUtils.getInt(decade, "endAge", 0)).append("岁，")
                  .append(JsonUtils.getInt(decade, "startYear", 0)).append("-")
                  .append(JsonUtils.getInt(decade, "endYear", 0)).append("年\n");

                // 流年取 yearlyCycleMap 第 i+1 行，岁数取 fortuneMap 第 i 行的同位项
                JsonNode yearlyRow = getArrayItem(fullState.path("yearlyCycleMap"), i + 1);
                // getArrayItem returns null for a missing array or an out-of-range index, so a
                // decade without matching rows prints only its header line.
                JsonNode ageRow = getArrayItem(fullState.path("fortuneMap"), i);
                if (yearlyRow != null && yearlyRow.isArray() && yearlyRow.size() > 0) {
                    for (int k = 0; k < yearlyRow.size(); k++) {
                        JsonNode y = yearlyRow.get(k);
                        String ageSuffix = "";
                        // Ages are paired with years by position k. If the age row is shorter than
                        // the year row, the later years print without an age suffix.
                        JsonNode agePair = getArrayItem(ageRow, k);
                        if (agePair != null && !agePair.isMissingNode()) {
                            ageSuffix = " " + JsonUtils.getInt(agePair, "age", 0) + "岁";
                        }
                        // Each year line is indented two spaces so it nests under its decade
                        // bullet; missing values print as 0 or empty text.
                        sb.append("  - ").append(JsonUtils.getInt(y, "year", 0))
                          .append("年").append(textOf(y, "stem"))
                          .append(textOf(y, "branch"))
                          .append(ageSuffix)
                          .append("\n");
                    }
                }
            }
        }

        // A trailing blank line separates this block from the next section.
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Exceptions from the library lookup become "", so a failed ten-god leaves its slot empty
     * instead of dropping the pillar line.
     */
    private static String tenStarName(HeavenStem base, HeavenStem target) {
        try {
            return base.getTenStar(target).getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null rather than throwing for a null node, a non-array, or an index outside
     * 0..size-1.
     */
    private static JsonNode getArrayItem(JsonNode arr, int index) {
        if (arr == null || !arr.isArray() || index < 0 || index >= arr.size()) return null;
        return arr.get(index);
    }

    /**
     * 检测八字地支之间的六合、三合、三会、相冲、相刑关系。
     */
    static List<String> buildRelations(List<String> bZhis) {
        // Package-private so the relation detection can be called without building a whole prompt.
        // The result lists groups in the order six-combination, three-combination, three-meeting,
        // clash and punishment, and groups with no hits are omitted.
        List<String> relations = new ArrayList<>();
        // Fewer than two branches cannot form any pair or triple.
        if (bZhis.size() < 2) return relations;

        // The set answers membership questions but collapses duplicates; the self-punishment check
        // therefore reads the original list.
        Set<String> zhiSet = new HashSet<>(bZhis);

        // 六合
        Map<String, String> liuHe = new LinkedHashMap<>();
        liuHe.put("子丑", "土"); liuHe.put("寅亥", "木"); liuHe.put("卯戌", "火");
        liuHe.put("辰酉", "金"); liuHe.put("巳申", "水"); liuHe.put("午未", "土");

        List<String> foundHe = new ArrayList<>();
        for (Map.Entry<String, String> e : liuHe.entrySet()) {
            String p = e.getKey();
            // Each key holds two one-character branches split by substring. For example, branches
            // 子, 丑, 寅 and 亥 yield "子丑合土" and "寅亥合木".
            if (zhiSet.contains(p.substring(0, 1)) && zhiSet.contains(p.substring(1))) {
                foundHe.add(p + "合" + e.getValue());
            }
        }
        if (!foundHe.isEmpty()) relations.add("**六合**：" + String.join("、", foundHe));

        // 三合
        Map<String, String> sanHe = new LinkedHashMap<>();
        sanHe.put("申子辰", "水"); sanHe.put("亥卯未", "木");
        sanHe.put("寅午戌", "火"); sanHe.put("巳酉丑", "金");
        List<String> foundSanHe = new ArrayList<>();
        for (Map.Entry<String, String> e : sanHe.entrySet()) {
            // All three characters of the key must be present; for example 申, 子 and 辰 among the
            // branches give "申子辰合水局".
            if (zhiSet.containsAll(charsOf(e.getKey()))) {
                foundSanHe.add(e.getKey() + "合" + e.getValue() + "局");
            }
        }
        if (!foundSanHe.isEmpty()) relations.add("**三合局**：" + String.join("、", foundSanHe));

        // 三会
        Map<String, String> sanHui = new LinkedHashMap<>();
        sanHui.put("寅卯辰", "木"); sanHui.put("巳午未", "火");
        sanHui.put("申酉戌", "金"); sanHui.put("亥子丑", "水");
        List<String> foundSanHui = new ArrayList<>();
        for (Map.Entry<String, String> e : sanHui.entrySet()) {
            // Same full-triple test as above, labelled 会 instead of 合.
            if (zhiSet.containsAll(charsOf(e.getKey()))) {
                foundSanHui.add(e.getKey() + "会" + e.getValue() + "局");
            }
        }
        if (!foundSanHui.isEmpty()) relations.add("**三会局**：" + String.join("、", foundSanHui));

        // 相冲
        String[] chongPairs = {"子午", "丑未", "寅申", "卯酉", "辰戌", "巳亥"};
        List<String> found = new ArrayList<>();
        for (String p : chongPairs) {
            // Each clash pair is tested like the six-combination pairs, by splitting the
            // two-character key.
            if (zhiSet.contains(p.substring(0, 1)) && zhiSet.contains(p.substring(1))) {
                found.add(p + "相冲");
            }
        }
        if (!found.isEmpty()) relations.add("**相冲**：" + String.join("、", found));

        // 相刑
        List<String> xingFound = new ArrayList<>();
        // The two three-way punishments need all three branches; 子卯 needs only the pair.
        if (zhiSet.containsAll(charsOf("寅巳申"))) xingFound.add("寅巳申三刑");
        if (zhiSet.containsAll(charsOf("丑戌未"))) xingFound.add("丑戌未三刑");
        if (zhiSet.contains("子") && zhiSet.contains("卯")) xingFound.add("子卯相刑");
        for (String z : new String[]{"辰", "午", "酉", "亥"}) {
            // Counts come from the list so repeats are visible. For example [午, 午, 子, 卯] adds 午午自刑
            // and 子卯相刑, while the clash group separately reports 子午相冲.
            int count = 0;
            for (String b : bZhis) if (b.equals(z)) count++;
            if (count >= 2) xingFound.add(z + z + "自刑");
        }
        if (!xingFound.isEmpty()) relations.add("**相刑**：" + String.join("、", xingFound));

        return relations;
    }

    /**
     * Splits a string into single-character strings, matching how the branch names are stored one
     * character each.
     */
    private static Set<String> charsOf(String s) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < s.length(); i++) {
            set.add(s.substring(i, i + 1));
        }
        return set;
    }

    // ==================== Section 4: 紫微斗数 ====================

    private static String buildZiwei(JsonNode fullState) {
        // Prefers the ziweiResult field and falls back to ziwei; firstPresent returns null when
        // neither is present.
        JsonNode ziweiResult = firstPresent(fullState, "ziweiResult", "ziwei");
        if (ziweiResult == null || ziweiResult.isMissingNode() || ziweiResult.isNull()) return "";

        // Everything below runs inside one try, so any exception drops the entire ziwei block
        // rather than emitting part of it.
        try {
            JsonNode palaces = ziweiResult.path("palaces");
            // A missing or empty palace list gives no block at all.
            if (!palaces.isArray() || palaces.size() == 0) return "";

            StringBuilder sb = new StringBuilder();
            sb.append("## 紫微斗数命盘\n\n");
            sb.append("- **五行局**：").append(textOf(ziweiResult, "fiveElementsClass")).append("\n\n");

            // ── 命宫/身宫（置于最上方） ──
            for (JsonNode p : palaces) {
                // Only palaces flagged as life or body palace are listed first. A palace carrying
                // both flags is labelled 命宫, because the life flag is checked first.
                boolean isOriginal = p.path("isOriginalPalace").asBoolean(false);
                boolean isBody = p.path("isBodyPalace").asBoolean(false);
                if (!isOriginal && !isBody) continue;

                String label = isOriginal ? "命宫" : "身宫";
                // Adjective stars are added only when present, so the suffix is absent rather than
                // showing an empty label.
                String adjStars = joinText(p.path("adjectiveStars"), "、");
                String suffix = adjStars.isEmpty() ? "" : "，杂曜：" + adjStars;
                sb.append("- **").append(label).append("（")
                  .append(textOf(p, "earthlyBranch")).append("宫）**：")
                  .append("主星：").append(majorStarsText(p)).append("，")
                  .append("辅星：").append(minorStarsText(p))
                  .append(suffix)
                  .append("\n");
            }
            sb.append("\n");

            // ── 十二宫简表（一行一宫） ──
            sb.append("### 十二宫星曜\n\n");
            // Every palace gets one line in array order; the array index is also the position used
            // by the cycle-index arithmetic below.
            for (JsonNode p : palaces) {
                String majors = majorStarsText(p);
                String minors = minorStarsText(p);
                String adjs = joinText(p.path("adjectiveStars"), "、");
                // Empty star lists are replaced with placeholders so each table line keeps the
                // same shape.
                if (majors.isEmpty()) majors = "无主星";
                if (minors.isEmpty()) minors = "无";
                String adj = adjs.isEmpty() ? "" : "，杂曜：" + adjs;

                // 四化
                List<String> hua = new ArrayList<>();
                // The four transformation flags are checked in a fixed order and default to false
                // when absent.
                if (p.path("hasLu").asBoolean(false)) hua.add("化禄");
                if (p.path("hasQuan").asBoolean(false)) hua.add("化权");
                if (p.path("hasKe").asBoolean(false)) hua.add("化科");
                if (p.path("hasJi").asBoolean(false)) hua.add("化忌");
                String huaStr = hua.isEmpty() ? "" : "（" + String.join("、", hua) + "）";

                sb.append("- **").append(textOf(p, "name"))
                  .append("（").append(textOf(p, "earthlyBranch")).append("宫）**：")
                  .append("主星：").append(majors)
                  .append("，辅星：").append(minors)
                  .append(adj)
                  .append(huaStr)
                  .append("\n");
            }
            sb.append("\n");

            // ── 运势重点 ──
            sb.append("### 运势重点\n\n");
            // -1 is the default marker for an unknown index, and each index below is used only
            // when it lies inside the palace range.
            int majorIdx = JsonUtils.getInt(ziweiResult, "currentMajorCycleIndex", -1);
            int minorIdx = JsonUtils.getInt(ziweiResult, "currentMinorCycleIndex", -1);
            int yearIdx = JsonUtils.getInt(ziweiResult, "currentYearCycleIndex", -1);

            // 当前大限
            if (majorIdx >= 0 && majorIdx < palaces.size()) {
                JsonNode mp = palaces.get(majorIdx);
                String ageRange = textOf(mp, "majorCycleAgeRange");
                // 三方四正：本宫起偏移 0、4、8、6 的四个宫
                StringBuilder tf = new StringBuilder();
                // Offsets 0, 4, 8 and 6 wrap modulo the palace count. With 12 palaces and majorIdx
                // 10 the indices are 10, 2, 6 and 4.
                for (int off : new int[]{0, 4, 8, 6}) {
                    if (tf.length() > 0) tf.append("、");
                    tf.append(textOf(palaces.get((majorIdx + off) % palaces.size()), "name"));
                }
                sb.append("- **大限（当前）**：").append(textOf(mp, "name"))
                  .append("（").append(ageRange).append("），")
                  .append("三方四正：").append(tf).append("\n");
            }

            // 当前小限
            if (minorIdx >= 0 && minorIdx < palaces.size()) {
                JsonNode mp = palaces.get(minorIdx);
                // The opposite palace is six steps ahead with wrap-around; with 12 palaces index 9
                // pairs with 3.
                JsonNode oppo = palaces.get((minorIdx + 6) % palaces.size());
                sb.append("- **小限（今年）**：").append(textOf(mp, "name"))
                  .append("，对宫：").append(textOf(oppo, "name"))
                  .append("\n");
            }

            // 当前流年
            if (yearIdx >= 0 && yearIdx < palaces.size()) {
                // The yearly cycle line shows the palace name only.
                sb.append("- **流年（今年）**：").append(textOf(palaces.get(yearIdx), "name")).append("\n");
            }

            // 大限（下一步）
            int currentAge = JsonUtils.getInt(ziweiResult, "currentAge", 0);
            // Returns -1 when majorIdx is invalid or no palace starts right after the current
            // range, and then the next-step line is omitted.
            int nextMajorIdx = findNextDecadeIndex(palaces, majorIdx);
            if (nextMajorIdx >= 0) {
                JsonNode np = palaces.get(nextMajorIdx);
                StringBuilder tf = new StringBuilder();
                for (int off : new int[]{0, 4, 8, 6}) {
                    if (tf.length() > 0) tf.append("、");
                    tf.append(textOf(palaces.get((nextMajorIdx + off) % palaces.size()), "name"));
                }
                sb.append("- **大限（下一步）**：").append(textOf(np, "name"))
                  .append("（").append(textOf(np, "majorCycleAgeRange")).append("），")
                  .append("三方四正：").append(tf).append("\n");
            }

            // 未来 5 个小限：name|对:oppo
            Map<Integer, Integer> minorYearMap = new LinkedHashMap<>();
            // Maps each minor-cycle age to its palace index. If the same age appears in two
            // palaces, the later palace overwrites the earlier one.
            for (int i = 0; i < palaces.size(); i++) {
                JsonNode nums = palaces.get(i).path("minorCycleNumbers");
                if (nums.isArray()) {
                    for (JsonNode n : nums) {
                        minorYearMap.put(n.asInt(), i);
                    }
                }
            }
            List<String> nextMinors = new ArrayList<>();
            // Looks at the five ages after currentAge, for example 35 through 39 for age 34. Ages
            // not in the map are skipped, so fewer than five entries can appear.
            for (int age = currentAge + 1; age <= currentAge + 5; age++) {
                Integer im = minorYearMap.get(age);
                if (im != null) {
                    JsonNode oppo = palaces.get((im + 6) % palaces.size());
                    // Entry format is "age岁→palace|对:opposite", using the same six-step opposite
                    // as the minor-cycle line.
                    nextMinors.add(age + "岁→" + textOf(palaces.get(im), "name") + "|对:" + textOf(oppo, "name"));
                }
            }
            if (!nextMinors.isEmpty()) {
                sb.append("- **未来5个小限**：").append(String.join("、", nextMinors)).append("\n");
            }

            // Blank line closes the block whether or not any fortune lines were written.
            sb.append("\n");

            return sb.toString();
        } catch (Exception e) {
            // A parse or access failure anywhere in the block yields an empty section instead of
            // breaking the whole prompt.
            return "";
        }
    }

    /**
     * Each major star is written as "name(status)", with the status looked up by star name and "—"
     * used when absent. The result is "" when the palace has no major stars, which the table
     * replaces with a placeholder.
     */
    private static String majorStarsText(JsonNode palace) {
        JsonNode ms = palace.path("majorStars");
        if (!ms.isArray() || ms.size() == 0) return "";
        JsonNode statusMap = palace.path("starStatusMap");
        List<String> parts = new ArrayList<>();
        for (JsonNode s : ms) {
            String name = s.asText();
            parts.add(name + "(" + textOf(statusMap, name, "—") + ")");
        }
        return String.join("、", parts);
    }

    private static String minorStarsText(JsonNode palace) {
        // Minor stars are a plain join with no status lookup.
        return joinText(palace.path("minorStars"), "、");
    }

    /**
     * 从 currentMajorCycleIndex 开始找下一个大限（按年龄递增）。
     */
    private static int findNextDecadeIndex(JsonNode palaces, int currentIdx) {
        // An out-of-range current index means there is no anchor to search from.
        if (currentIdx < 0 || currentIdx >= palaces.size()) return -1;
        // 从 majorCycleAgeRange "A-B" 取 B
        String cur = textOf(palaces.get(currentIdx), "majorCycleAgeRange");
        // Only the first "A-B" number pair in the range text is used; text without such a pair
        // ends the search.
        java.util.regex.Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(cur);
        if (!m.find()) return -1;
        int curEnd;
        try {
            curEnd = Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            return -1;
        }
        // 找 startAge = curEnd + 1 的宫
        int best = -1;
        // Only a start of exactly curEnd + 1 qualifies. For example, a current range of 34-43 ends
        // at 43, so the palace starting at 44 is chosen. When several share that start, the first
        // index wins because later equal starts fail the strict comparison.
        int bestStart = 9999;
        for (int i = 0; i < palaces.size(); i++) {
            java.util.regex.Matcher mm = Pattern.compile("(\\d+)-(\\d+)")
                    .matcher(textOf(palaces.get(i), "majorCycleAgeRange"));
            if (!mm.find()) continue;
            int s;
            // Palaces whose range cannot be parsed are skipped rather than aborting the search.
            try { s = Integer.parseInt(mm.group(1)); } catch (NumberFormatException e) { continue; }
            if (s == curEnd + 1 && s < bestStart) {
                bestStart = s;
                best = i;
            }
        }
        // -1 when no palace starts right after the current range.
        return best;
    }

    // ==================== Section 5: 奇门遁甲 ====================

    private static String buildQimen(JsonNode fullState) {
        // Prefers the qiMenResult field and falls back to qimen; a null result means neither field
        // exists.
        JsonNode qimenResult = firstPresent(fullState, "qiMenResult", "qimen");
        if (qimenResult == null || qimenResult.isMissingNode() || qimenResult.isNull()) return "";

        try {
            JsonNode palaceInfos = qimenResult.path("palaceInfos");
            // Without a palaceInfos array there is nothing to lay out, so the block is dropped.
            if (!palaceInfos.isArray()) return "";

            StringBuilder sb = new StringBuilder();
            sb.append("## 阴盘奇门遁甲\n\n");

            // ── 局数 ──
            boolean isYang = qimenResult.path("isYangDun").asBoolean(false);
            sb.append("- **局数**：").append(isYang ? "阳遁" : "阴遁")
              .append(JsonUtils.getInt(qimenResult, "juShu", 0)).append("局\n\n");

            // ── 八宫盘式 ──
            sb.append("### 八宫盘式\n\n");
            // 按 1→2→3→4→6→7→8→9 顺序
            int[] order = {1, 2, 3, 4, 6, 7, 8, 9};
            // Palace number to node, in insertion order. Entries without a palaceNumber are
            // skipped and duplicates overwrite earlier ones. Number 5 is not in the print order,
            // so an entry with that number is never written.
            Map<Integer, JsonNode> pMap = new LinkedHashMap<>();
            for (JsonNode pi : palaceInfos) {
                if (pi.hasNonNull("palaceNumber")) {
                    pMap.put(pi.path("palaceNumber").asInt(), pi);
                }
            }

            // Numbers in the order with no matching entry are skipped silently.
            for (int pn : order) {
                JsonNode pi = pMap.get(pn);
                if (pi == null) continue;
                String shen = textOf(pi, "shenPanShen");
                String star = textOf(pi, "jiuXing");
                String door = textOf(pi, "renPanMen");
                // Stems in each array are concatenated without a separator, so two stems print
                // side by side.
                String tianGan = joinText(pi.path("tianPanGans"), "");
                String diGan = joinText(pi.path("diPanGans"), "");
                String dz = textOf(pi, "earthlyBranches");

                List<String> status = new ArrayList<>();
                // Status tags are collected in a fixed order and joined with "·" inside full-width
                // parentheses; with no tags nothing is appended.
                if (pi.path("isEmpty").asBoolean(false)) status.add("空亡");
                // Either the heaven-plate or the earth-plate array can set the tag; anyTrue
                // ignores non-boolean elements.
                if (anyTrue(pi.path("tianPanGanJiXing")) || anyTrue(pi.path("diPanGanJiXing"))) status.add("击刑");
                if (pi.path("isMenPo").asBoolean(false)) status.add("门迫");
                if (anyTrue(pi.path("tianPanGanGrave")) || anyTrue(pi.path("diPanGanGrave"))) status.add("入墓");
                String statusStr = status.isEmpty() ? "" : "（" + String.join("·", status) + "）";

                // Each line is the palace number, then spirit, star and door separated by spaces,
                // then the heaven and earth stems, the branch text and any status tags.
                sb.append("- **").append(pn).append("宫**：")
                  .append(shen).append(" ").append(star).append(" ").append(door)
                  .append(" 天").append(tianGan)
                  .append(" 地").append(diGan)
                  .append(" ").append(dz)
                  .append(statusStr).append("\n");
            }
            sb.append("\n");

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only real boolean true nodes count; a string "true" or a missing array gives false.
     */
    private static boolean anyTrue(JsonNode arr) {
        if (arr == null || !arr.isArray()) return false;
        for (JsonNode n : arr) {
            if (n.isBoolean() && n.asBoolean()) return true;
        }
        return false;
    }

    // ==================== Section 6: 易经卦象 ====================

    private static String buildGua(JsonNode fullState) {
        // path never returns null, so the missing and null checks are the ones that matter here.
        JsonNode lifeGua = fullState.path("lifeGuaResult");
        if (lifeGua == null || lifeGua.isMissingNode() || lifeGua.isNull()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("## 易经命卦\n\n");

        String xianTianName = textOf(lifeGua, "xianTianGuaName");
        // Each gua line is written only when its name is present; the code text goes in
        // parentheses and may be empty.
        if (!xianTianName.isEmpty()) {
            sb.append("- **先天卦**：").append(xianTianName)
              .append("（").append(textOf(lifeGua, "xianTianGua")).append("）\n");
        }
        String houTianName = textOf(lifeGua, "houTianGuaName");
        if (!houTianName.isEmpty()) {
            sb.append("- **后天卦**：").append(houTianName)
              .append("（").append(textOf(lifeGua, "houTianGua")).append("）\n");
        }

        // Age ranges are printed verbatim when present.
        String xianTianRange = textOf(lifeGua, "xianTianAgeRange");
        if (!xianTianRange.isEmpty()) sb.append("- **先天运限**：").append(xianTianRange).append("\n");
        String houTianRange = textOf(lifeGua, "houTianAgeRange");
        if (!houTianRange.isEmpty()) sb.append("- **后天运限**：").append(houTianRange).append("\n");

        // 当前流年卦
        JsonNode lyGua = lifeGua.path("currentLiuNian");
        // currentLiuNian must be an object; its guaName is preferred and name is the fallback.
        if (!lyGua.isMissingNode() && lyGua.isObject()) {
            String lyName = textOf(lyGua, "guaName");
            if (lyName.isEmpty()) lyName = textOf(lyGua, "name");
            if (!lyName.isEmpty()) {
                sb.append("- **今年流年卦**：").append(lyName).append("\n");
            }
        }

        // 确保块级元素后有空行
        String result = sb.toString();
        // Ensures the block ends with one blank line. A block that is only the heading already
        // ends with "\n\n" and is left as it is.
        if (!result.endsWith("\n\n")) {
            if (result.endsWith("\n")) result += "\n";
            else result += "\n\n";
        }
        return result;
    }

    // ==================== Section 7: 大师专业点评 ====================

    private static String buildMasterNotes(FeedbackData master) {
        // Items carry no "- " bullet prefix and are joined with single newlines, unlike the
        // feedback section's bullets.
        List<String> items = new ArrayList<>();
        addNonBlank(items, "旺衰", master.getWangShui());
        addNonBlank(items, "格局", master.getGeJu1());
        addNonBlank(items, "喜用神", master.getXiYongShenWuXing());
        addNonBlank(items, "喜用天干", master.getXiYongShenGan());
        addNonBlank(items, "喜用地支", master.getXiYongShenZhi());
        addNonBlank(items, "忌神", master.getJiShenWuXing());
        addNonBlank(items, "忌天干", master.getJiShenGan());
        addNonBlank(items, "忌地支", master.getJiShenZhi());
        addNonBlank(items, "调理方位", master.getAdviceDirection());
        addNonBlank(items, "调理颜色", master.getAdviceColor());
        addNonBlank(items, "有利行业", master.getAdviceIndustry());
        addNonBlank(items, "有利职业", master.getAdviceOccupation());
        addNonBlank(items, "避忌事项", master.getAdviceAvoid());
        addNonBlank(items, "年度注意", master.getAdviceAnnual());
        addNonBlank(items, "日常注意", master.getAdviceDaily());
        addNonBlank(items, "断语总结", master.getSummary());
        // With every field blank the heading is omitted as well.
        if (items.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("## 师傅专业点评\n\n");
        sb.append(String.join("\n", items)).append("\n\n");
        return sb.toString();
    }

    /**
     * Same blank filtering as addItem, but without the leading "- " bullet.
     */
    private static void addNonBlank(List<String> items, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            items.add("**" + label + "**：" + value.trim());
        }
    }

    // ==================== Section 7b: 用户自评 ====================

    /**
     * 构建用户自评文本块。
     *
     * @param feedback 命主反馈
     * @return 自评文本块（无数据时返回空串）
     */
    public static String buildSelfAssessment(FeedbackData feedback) {
        // A null feedback object, or one with all fields blank, yields "".
        if (feedback == null) return "";
        List<String> items = new ArrayList<>();
        addNonBlank(items, "旺衰", feedback.getWangShui());
        addNonBlank(items, "格局", feedback.getGeJu1());
        addNonBlank(items, "喜用神（五行）", feedback.getXiYongShenWuXing());
        addNonBlank(items, "喜用天干", feedback.getXiYongShenGan());
        addNonBlank(items, "喜用地支", feedback.getXiYongShenZhi());
        addNonBlank(items, "忌神（五行）", feedback.getJiShenWuXing());
        addNonBlank(items, "忌天干", feedback.getJiShenGan());
        addNonBlank(items, "忌地支", feedback.getJiShenZhi());
        addNonBlank(items, "综合点评", feedback.getSummary());
        if (items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Starts with an extra newline and ends with a single one, unlike the other sections,
        // which end with a blank line.
        sb.append("\n## 我的自评\n\n");
        sb.append(String.join("\n", items)).append("\n");
        return sb.toString();
    }

    // ==================== Section 8: 综合解读要求 ====================

    private static String buildRequirements(String focus, List<String> systems) {
        StringBuilder sb = new StringBuilder();
        sb.append("## 综合解读要求\n\n");

        String reqFocus;
        // Switch on the focus string; any value other than career, love, health or year gets the
        // default six-point request.
        switch (focus) {
            case "career":
                reqFocus = "请重点从事业与财运方向解读，包括：\n"
                    + "1. 性格特质与职业天赋\n"
                    + "2. 事业发展走势与关键年份\n"
                    + "3. 财运起伏与理财建议\n"
                    + "4. 有利的行业与方位\n"
                    + "5. 给我的具体行动建议";
                break;
            case "love":
                reqFocus = "请重点从感情与婚姻方向解读，包括：\n"
                    + "1. 性格中的感情特质\n"
                    + "2. 婚姻格局与配偶特征\n"
                    + "3. 感情运势的关键年份\n"
                    + "4. 感情中需要注意的问题\n"
                    + "5. 给我的具体建议";
                break;
            case "health":
                reqFocus = "请重点从健康方向解读，包括：\n"
                    + "1. 体质特点与五行偏性\n"
                    + "2. 需要注意的脏腑与健康隐患\n"
                    + "3. 健康运势的关键年份\n"
                    + "4. 日常养生建议\n"
                    + "5. 就医与调理建议";
                break;
            case "year":
                reqFocus = "请重点解读今年及未来三年的流年运势，包括：\n"
                    + "1. 今年整体运势基调\n"
                    + "2. 今年事业/财运/感情/健康各方面走势\n"
                    + "3. 今年需要注意的月份和事件\n"
                    + "4. 未来两年的运势展望\n"
                    + "5. 给我的具体应对建议";
                break;
            default:
                reqFocus = "请综合以上命理信息，从以下方面解读：\n"
                    + "1. 性格特质与天赋\n"
                    + "2. 事业与财运走向\n"
                    + "3. 感情与婚姻\n"
                    + "4. 健康需要注意的方面\n"
                    + "5. 未来运势起伏与关键年份\n"
                    + "6. 给我的具体建议";
                break;
        }
        // The cross-check hint follows directly after the numbered list.
        sb.append(reqFocus).append("\n\n");
        sb.append(buildCrossCheckHint(systems));
        return sb.toString();
    }

    private static String buildCrossCheckHint(List<String> systems) {
        // A single known system gets its own method hint. A single unknown system falls through to
        // the generic cross-check sentence below, and so does an empty list, which prints empty
        // parentheses.
        if (systems.size() == 1) {
            String sys = systems.get(0);
            switch (sys) {
                case "bazi":
                    return "请基于五行生克制化、十神格局、地支刑冲合害、大运流年进行深入分析，语言通俗易懂，避免绝对化表述。";
                case "ziwei":
                    return "请基于星曜庙旺、宫位组合、四化飞星、大限流年进行分析，语言通俗易懂，避免绝对化表述。";
                case "qimen":
                    return "请基于天地人三盘、八门九星、用神格局进行分析，语言通俗易懂，避免绝对化表述。";
                case "gua":
                    return "请基于卦象体用、爻辞动静、变卦进行分析，语言通俗易懂，避免绝对化表述。";
            }
        }
        // Method labels keyed by system code; unknown codes appear verbatim through getOrDefault.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("bazi", "五行格局");
        names.put("ziwei", "星曜宫位");
        names.put("qimen", "三盘用神");
        names.put("gua", "卦象体用");
        List<String> systemNames = new ArrayList<>();
        for (String s : systems) {
            systemNames.add(names.getOrDefault(s, s));
        }
        // Asks the reader to favour conclusions the listed systems agree on; the labels follow the
        // order of the systems list.
        return "请结合以上各系统（"
                + String.join("、", systemNames)
                + "）交叉验证，重点关注各系统一致指向的结论，语言通俗易懂，避免绝对化表述。";
    }

    // ==================== 工具方法 ====================

    private static String textOf(JsonNode node, String field) {
        // Convenience overload with "" as the fallback.
        return textOf(node, field, "");
    }

    /**
     * A null node, an absent field or a JSON null all return the fallback.
     */
    private static String textOf(JsonNode node, String field, String fallback) {
        if (node == null) return fallback;
        JsonNode n = node.path(field);
        return (n.isMissingNode() || n.isNull()) ? fallback : n.asText(fallback);
    }

    // 依次取第一个存在且非 null 的字段，都没有时返回 null。
    private static JsonNode firstPresent(JsonNode node, String... fieldNames) {
        // path yields a missing node for absent fields, so both the missing and the null case must
        // be ruled out.
        for (String f : fieldNames) {
            JsonNode n = node.path(f);
            if (!n.isMissingNode() && !n.isNull()) return n;
        }
        return null;
    }

    /**
     * A non-array node yields "". Each element's asText is joined, so ["a", "b"] with "、" gives
     * "a、b".
     */
    private static String joinText(JsonNode node, String delimiter) {
        if (node == null || !node.isArray()) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonNode n : node) {
            if (sb.length() > 0) sb.append(delimiter);
            sb.append(n.asText());
        }
        return sb.toString();
    }
}
