/*
 * Detects three relations between a yearly stem-branch pair and the natal pillars or the decade:
 * stem clash with branch clash, stem combine with branch combine, and a yearly pair equal to the
 * decade pair. analyze splits the yearly pair into stem and branch, checks the decade first, then
 * each of the four pillars against fixed pair sets, and collects descriptions, tags and one kind
 * for the whole result. Any hit also adds the 流年 tag, and no hit returns the shared EMPTY result.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 流年与原局四柱、大运之间的干支关系识别：
 * - 天克地冲：流年干与某柱干相克，且流年支与该柱支相冲
 * - 天合地合：流年干与某柱干相合，且流年支与该柱支相合
 * - 岁运并临：流年干支与大运干支相同
 * <p>
 * 命中的柱名（或"大运"）记入标签；有任一命中时另加"流年"标签。
 */
public final class StemBranchRelations {

    private StemBranchRelations() {
    }

    /**
     * Each pair is stored in one order only; matchesPair tries both orders, so sets need no
     * mirrored entries.
     */
    private static final Set<String> stemClashPairs = Set.of(
        "甲戊", "乙己", "丙庚", "丁辛", "戊壬",
        "己癸", "甲庚", "乙辛", "丙壬", "丁癸");
    private static final Set<String> stemCombinePairs = Set.of(
        "甲己", "乙庚", "丙辛", "丁壬", "戊癸");
    private static final Set<String> branchClashPairs = Set.of(
        "子午", "丑未", "寅申", "卯酉", "辰戌", "巳亥");
    private static final Set<String> branchCombinePairs = Set.of(
        "子丑", "寅亥", "卯戌", "辰酉", "巳申", "午未");

    /**
     * Example: matchesPair(branchClashPairs, "午", "子") misses on "午子" and then hits on "子午",
     * giving true.
     */
    private static boolean matchesPair(Set<String> pairs, String a, String b) {
        return pairs.contains(a + b) || pairs.contains(b + a);
    }

    /** 关系类别 */
    public enum RelationKind { NONE, CHONG, HE, BING_LIN }

    /**
     * 识别结果：
     * - {@code descriptions}：命中的关系描述
     * - {@code tags}：需要打点的标签名（年柱 / 月柱 / 日柱 / 时柱 / 大运 / 流年）
     * - {@code kind}：代表性的关系类别，优先级：CHONG > HE > BING_LIN
     */
    public static final class RelationResult {
        /**
         * Shared result for every miss and every yearly text shorter than two characters; its list
         * and set are unmodifiable.
         */
        public static final RelationResult EMPTY = new RelationResult(RelationKind.NONE, List.of(), Set.of());

        public final RelationKind kind;
        public final List<String> descriptions;
        public final Set<String> tags;

        private RelationResult(RelationKind kind, List<String> descriptions, Set<String> tags) {
            this.kind = kind;
            this.descriptions = descriptions;
            this.tags = tags;
        }

        public boolean hasDescriptions() {
            return !descriptions.isEmpty();
        }
    }

    /**
     * 识别流年干支与原局四柱、大运的关系。
     *
     * @param eightChar     八字节点（yearStem/yearBranch、monthStem/monthBranch、dayStem/dayBranch、hourStem/hourBranch）
     * @param fortuneGanZhi 流年干支（两字），null 或不足两字时无结果
     * @param decadeGanZhi  大运干支（两字），可为 null
     * @return 识别结果，无命中时返回 {@link RelationResult#EMPTY}
     */
    public static RelationResult analyze(JsonNode eightChar, String fortuneGanZhi, String decadeGanZhi) {
        // Only the first two characters are used, so longer text is accepted and any extra
        // characters are ignored.
        if (fortuneGanZhi == null || fortuneGanZhi.length() < 2) {
            return RelationResult.EMPTY;
        }
        String fs = fortuneGanZhi.substring(0, 1);
        String fb = fortuneGanZhi.substring(1, 2);

        List<String> descriptions = new ArrayList<>();
        Set<String> tags = new LinkedHashSet<>();
        RelationKind primary = RelationKind.NONE;

        // 岁运并临：流年干支与大运干支相同
        if (decadeGanZhi != null && decadeGanZhi.length() >= 2 && decadeGanZhi.equals(fortuneGanZhi)) {
            descriptions.add("岁运并临");
            tags.add("大运");
            if (primary == RelationKind.NONE) {
                primary = RelationKind.BING_LIN;
            }
        }

        // 与 年/月/日/时 柱对比流年
        String[][] pillars = new String[][]{
            {"年柱", JsonUtils.getText(eightChar, "yearStem"), JsonUtils.getText(eightChar, "yearBranch")},
            {"月柱", JsonUtils.getText(eightChar, "monthStem"), JsonUtils.getText(eightChar, "monthBranch")},
            {"日柱", JsonUtils.getText(eightChar, "dayStem"), JsonUtils.getText(eightChar, "dayBranch")},
            {"时柱", JsonUtils.getText(eightChar, "hourStem"), JsonUtils.getText(eightChar, "hourBranch")},
        };
        for (String[] pillar : pillars) {
            String name = pillar[0];
            String ps = pillar[1] == null ? "" : pillar[1];
            String pb = pillar[2] == null ? "" : pillar[2];
            // A pillar missing its stem or branch is skipped and can contribute no description or
            // tag.
            if (ps.isEmpty() || pb.isEmpty()) {
                continue;
            }
            // 天克地冲
            if (matchesPair(stemClashPairs, fs, ps) && matchesPair(branchClashPairs, fb, pb)) {
                descriptions.add(name + "天克地冲");
                tags.add(name);
                // CHONG is set outright whenever a clash is found, overriding HE or BING_LIN from
                // earlier checks.
                primary = RelationKind.CHONG;
            }
            // 天合地合：记录描述/打点，但不替换 CHONG 主类
            if (matchesPair(stemCombinePairs, fs, ps) && matchesPair(branchCombinePairs, fb, pb)) {
                descriptions.add(name + "天合地合");
                tags.add(name);
                // HE replaces NONE or BING_LIN but never CHONG, which gives the order CHONG > HE >
                // BING_LIN. For example, yearly 庚子 with decade 庚子 and year pillar 甲午 yields 岁运并临
                // and 年柱天克地冲, with kind CHONG.
                if (primary != RelationKind.CHONG) {
                    primary = RelationKind.HE;
                }
            }
        }

        if (descriptions.isEmpty()) {
            return RelationResult.EMPTY;
        }
        // 流年 is added only when at least one relation was found; the result holds unmodifiable
        // copies of the collected list and set.
        tags.add("流年");
        return new RelationResult(primary, List.copyOf(descriptions), Set.copyOf(tags));
    }
}
