/*
 * Builds a JavaFX panel that lists relations among the four stem/branch pairs read from a JSON
 * node (year, month, day, hour) and, optionally, among one or two extra pillars. The constructor
 * reads the eight characters and derives pairwise and group relations through the static helpers.
 * It then adds one labelled row per category, showing "无" when a category yields nothing. Relation
 * strings go into LinkedHashSets, so duplicates collapse while first-found order is kept, and each
 * set is joined with " | ". A header link opens RelationDiagramWindow with the same inputs the
 * panel was built from.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class GanzhiRelationPanel extends VBox {

    /**
     * Maps each branch to a two-stem string; headOrFootCover reports 截脚 when a pillar's stem
     * occurs in its own branch's string here.
     */
    private static final Map<String, String> HIDDEN_STEMS = Map.ofEntries(
        Map.entry("子", "丙丁"), Map.entry("丑", "壬癸"), Map.entry("寅", "戊己"), Map.entry("卯", "戊己"),
        Map.entry("辰", "壬癸"), Map.entry("巳", "庚辛"), Map.entry("午", "庚辛"), Map.entry("未", "壬癸"),
        Map.entry("申", "甲乙"), Map.entry("酉", "甲乙"), Map.entry("戌", "壬癸"), Map.entry("亥", "丙丁")
    );
    /**
     * Keys are two-branch strings stored in both orders, so a lookup on a+b matches whichever
     * order the caller passes.
     */
    private static final Map<String, String> HARM_PAIRS = Map.ofEntries(
        Map.entry("子未", "相害"), Map.entry("未子", "相害"), Map.entry("丑午", "相害"), Map.entry("午丑", "相害"),
        Map.entry("寅巳", "相害"), Map.entry("巳寅", "相害"), Map.entry("卯辰", "相害"), Map.entry("辰卯", "相害"),
        Map.entry("申亥", "相害"), Map.entry("亥申", "相害"), Map.entry("酉戌", "相害"), Map.entry("戌酉", "相害")
    );
    /**
     * Also used alone by isBranchClash for the whole-pillar 反吟 check.
     */
    private static final Map<String, String> CLASH_PAIRS = Map.ofEntries(
        Map.entry("子午", "相冲"), Map.entry("午子", "相冲"), Map.entry("丑未", "相冲"), Map.entry("未丑", "相冲"),
        Map.entry("寅申", "相冲"), Map.entry("申寅", "相冲"), Map.entry("卯酉", "相冲"), Map.entry("酉卯", "相冲"),
        Map.entry("辰戌", "相冲"), Map.entry("戌辰", "相冲"), Map.entry("巳亥", "相冲"), Map.entry("亥巳", "相冲")
    );
    /**
     * branchRelation can return these 合化 labels, but both branch collectors drop any result
     * containing 合化, so these pairs never reach a displayed row.
     */
    private static final Map<String, String> COMBINE_PAIRS = Map.ofEntries(
        Map.entry("子丑", "合化土"), Map.entry("丑子", "合化土"), Map.entry("寅亥", "合化木"), Map.entry("亥寅", "合化木"),
        Map.entry("卯戌", "合化火"), Map.entry("戌卯", "合化火"), Map.entry("辰酉", "合化金"), Map.entry("酉辰", "合化金"),
        Map.entry("巳申", "合化水"), Map.entry("申巳", "合化水"), Map.entry("午未", "合化土"), Map.entry("未午", "合化土")
    );

    /**
     * Kept so the diagram link can hand the same JSON to RelationDiagramWindow when clicked.
     */
    private final JsonNode node;
    private final String firstPillar;
    private final String secondPillar;
    /**
     * thirdPillar, extraInfo and showDiagram feed none of the panel's own rows; they are only
     * forwarded to the diagram window.
     */
    private final String thirdPillar;
    private final String extraInfo;
    private final boolean showDiagram;

    /**
     * Natal chart only: with no extra pillars hasFlow is false, so only the three 原局 rows appear.
     */
    public GanzhiRelationPanel(JsonNode node) {
        this(node, null, null, null, null, false);
    }

    /**
     * Each extra pillar becomes a two-character string only if both its stem and branch are
     * non-empty; otherwise it is null and is later treated as absent.
     */
    public GanzhiRelationPanel(JsonNode node, String firstStem, String firstBranch, String secondStem, String secondBranch) {
        this(node, concatIfValid(firstStem, firstBranch), concatIfValid(secondStem, secondBranch), null, null, false);
    }

    public GanzhiRelationPanel(JsonNode node, String firstPillar, String secondPillar,
                               String thirdPillar, String extraInfo, boolean showDiagram) {
        this.node = node;
        this.firstPillar = firstPillar;
        this.secondPillar = secondPillar;
        this.thirdPillar = thirdPillar;
        this.extraInfo = extraInfo;
        this.showDiagram = showDiagram;

        setPadding(new Insets(16, 0, 16, 0));
        setSpacing(8);

        // The spacer grows to push the diagram link to the right edge of the header.
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("干支关系");
        title.getStyleClass().add("module-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label diagramLink = createDiagramLink();
        header.getChildren().addAll(title, spacer, diagramLink);
        getChildren().add(header);

        // A pillar string is split by position: character 0 is the stem and character 1 the
        // branch, so a one-character pillar yields a stem but a null branch.
        String firstStem = stemOf(firstPillar);
        String firstBranch = branchOf(firstPillar);
        String secondStem = stemOf(secondPillar);
        String secondBranch = branchOf(secondPillar);

        String yearStem = JsonUtils.getText(node, "yearStem");
        String yearBranch = JsonUtils.getText(node, "yearBranch");
        String monthStem = JsonUtils.getText(node, "monthStem");
        String monthBranch = JsonUtils.getText(node, "monthBranch");
        String dayStem = JsonUtils.getText(node, "dayStem");
        String dayBranch = JsonUtils.getText(node, "dayBranch");
        String hourStem = JsonUtils.getText(node, "hourStem");
        String hourBranch = JsonUtils.getText(node, "hourBranch");

        // Index 0..3 means year, month, day, hour in all three arrays, and collectPillarRelations
        // relies on stems[i] and branches[i] belonging to pillars[i].
        String[] stems = new String[]{yearStem, monthStem, dayStem, hourStem};
        String[] branches = new String[]{yearBranch, monthBranch, dayBranch, hourBranch};
        String[] pillars = new String[]{yearStem + yearBranch, monthStem + monthBranch, dayStem + dayBranch, hourStem + hourBranch};

        // Only the stems decide whether the 岁运 rows are shown; those three rows are added above
        // the 原局 rows.
        boolean hasFlow = notBlank(firstStem) || notBlank(secondStem);

        if (hasFlow) {
            String luckStemRel = joinRelations(collectStemRelationsWithPillar(stems, firstStem, secondStem));
            String luckBranchRel = joinRelations(collectBranchRelationsWithPillar(branches, firstBranch, secondBranch));

            // An empty relation set shows as 无 rather than as a blank value.
            getChildren().add(createRow("岁运天干", luckStemRel.isEmpty() ? "无" : luckStemRel));
            getChildren().add(createRow("岁运地支", luckBranchRel.isEmpty() ? "无" : luckBranchRel));
            getChildren().add(createRow("岁运整柱", "无"));
        }

        // Natal relations are computed from the four JSON pillars alone, regardless of any extra
        // pillar.
        String primaryStemRel = joinRelations(collectStemRelations(stems));
        String primaryBranchRel = joinRelations(collectBranchRelations(branches));
        String primaryPillarRel = joinRelations(collectPillarRelations(pillars, stems, branches));

        getChildren().add(createRow("原局天干", primaryStemRel.isEmpty() ? "无" : primaryStemRel));
        getChildren().add(createRow("原局地支", primaryBranchRel.isEmpty() ? "无" : primaryBranchRel));
        getChildren().add(createRow("原局整柱", primaryPillarRel.isEmpty() ? "无" : primaryPillarRel));
    }

    private static String concatIfValid(String stem, String branch) {
        if (notBlank(stem) && notBlank(branch)) {
            return stem + branch;
        }
        return null;
    }

    /**
     * For example "甲子" gives "甲", while null or "" gives null.
     */
    private static String stemOf(String pillar) {
        return notBlank(pillar) && pillar.length() >= 1 ? pillar.substring(0, 1) : null;
    }

    /**
     * For example "甲子" gives "子", while "甲" gives null.
     */
    private static String branchOf(String pillar) {
        return notBlank(pillar) && pillar.length() >= 2 ? pillar.substring(1, 2) : null;
    }

    private Label createDiagramLink() {
        Label link = new Label("查看干支关系图  ›");
        link.getStyleClass().add("diagram-entry");
        link.setOnMouseClicked(e -> {
            // The scene is looked up at click time; a panel not attached to a scene passes a null
            // owner window.
            var window = getScene() != null ? getScene().getWindow() : null;
            RelationDiagramWindow.show(window, node, firstPillar, secondPillar, thirdPillar, extraInfo, showDiagram);
        });
        return link;
    }

    private HBox createRow(String label, String content) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.TOP_LEFT);

        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("rel-label");
        // Fixing the label at 70 wide keeps every row's value column aligned, while the value
        // label grows and wraps for long relation lists.
        labelNode.setPrefWidth(70);
        labelNode.setMinWidth(70);

        Label valueNode = new Label(content);
        valueNode.getStyleClass().add("result-key");
        valueNode.setWrapText(true);
        HBox.setHgrow(valueNode, Priority.ALWAYS);

        row.getChildren().addAll(labelNode, valueNode);
        return row;
    }

    /**
     * Checks each unordered index pair once (6 pairs for four stems), tests both directions, and
     * stores the pair in canonical order, so 甲己 and 己甲 produce the same entry.
     */
    private static Set<String> collectStemRelations(String[] stems) {
        Set<String> relations = new LinkedHashSet<>();
        for (int i = 0; i < stems.length; i++) {
            for (int j = i + 1; j < stems.length; j++) {
                String relation = stemRelationEitherWay(stems[i], stems[j]);
                if (relation != null) {
                    relations.add(orderedPair(stems[i], stems[j], relation));
                }
            }
        }
        return relations;
    }

    /**
     * Returns the first match in the order combine, 相克, 相生, testing only direction a→b for the
     * last two; equal stems give null. Example: ("甲","戊") finds 戊 in 甲's "戊己" and returns 相克. It
     * is package-private, so other classes in this package can call it.
     */
    static String stemRelation(String a, String b) {
        if (a.equals(b)) return null;
        Map<String, String> combines = Map.of(
            "甲己", "合化土", "己甲", "合化土", "乙庚", "合化金", "庚乙", "合化金",
            "丙辛", "合化水", "辛丙", "合化水", "丁壬", "合化木", "壬丁", "合化木",
            "戊癸", "合化火", "癸戊", "合化火"
        );
        if (combines.containsKey(a + b)) return combines.get(a + b);
        Map<String, String> clashes = Map.of(
            "甲", "戊己", "乙", "戊己", "丙", "庚辛", "丁", "庚辛", "戊", "壬癸",
            "己", "壬癸", "庚", "甲乙", "辛", "甲乙", "壬", "丙丁", "癸", "丙丁"
        );
        if (clashes.containsKey(a) && clashes.get(a).contains(b)) return "相克";
        Map<String, String> produces = Map.of(
            "甲", "丙丁", "乙", "丙丁", "丙", "戊己", "丁", "戊己", "戊", "庚辛",
            "己", "庚辛", "庚", "壬癸", "辛", "壬癸", "壬", "甲乙", "癸", "甲乙"
        );
        if (produces.containsKey(a) && produces.get(a).contains(b)) return "相生";
        return null;
    }

    /**
     * Example: ("丙","甲") fails both of 丙's lookups, then ("甲","丙") finds 丙 in 甲's "丙丁" and returns
     * 相生.
     */
    private static String stemRelationEitherWay(String a, String b) {
        String relation = stemRelation(a, b);
        return relation != null ? relation : stemRelation(b, a);
    }

    /**
     * Group patterns (full trios, half trios, 暗合 pairs, self-punishment) are added first and
     * pairwise relations after, so the set's order is the display order.
     */
    private static Set<String> collectBranchRelations(String[] branches) {
        Set<String> relations = new LinkedHashSet<>();
        relations.addAll(listThreeHarmonies(branches));
        relations.addAll(listPartialCombos(branches));
        relations.addAll(listDarkCombinations(branches));
        relations.addAll(listSelfPunishments(branches));

        for (int i = 0; i < branches.length; i++) {
            for (int j = i + 1; j < branches.length; j++) {
                String relation = branchRelation(branches[i], branches[j]);
                // A pair whose first match is a 合化 label is dropped outright, without falling
                // through to the later punishment or harm checks.
                if (relation != null && !relation.contains("合化")) {
                    relations.add(orderedPair(branches[i], branches[j], relation));
                }
            }
        }
        return relations;
    }

    /**
     * The order of checks sets precedence: equality, clash, combine, punishment, harm. Example: 丑未
     * is a clash key and also lies in the 丑未戌 punishment group, so it returns 相冲 only. Equal
     * branches always give 伏吟.
     */
    static String branchRelation(String a, String b) {
        if (a.equals(b)) return "伏吟";
        if (CLASH_PAIRS.containsKey(a + b)) return CLASH_PAIRS.get(a + b);
        if (COMBINE_PAIRS.containsKey(a + b)) return COMBINE_PAIRS.get(a + b);
        if (inPunishmentGroup(a, b)) return "相刑";
        if (HARM_PAIRS.containsKey(a + b)) return HARM_PAIRS.get(a + b);
        return null;
    }

    /**
     * Membership is by group, not by listed pair: any two branches from the same group count, for
     * example 寅申 or 子卯.
     */
    private static boolean inPunishmentGroup(String a, String b) {
        String[][] groups = new String[][]{
            {"寅", "巳", "申"}, {"丑", "未", "戌"}, {"子", "卯"}
        };
        for (String[] group : groups) {
            if (containsItem(group, a) && containsItem(group, b)) return true;
        }
        return false;
    }

    /**
     * Presence is tested anywhere among the four branches, not by position; for example the
     * branches 申, 午, 子, 辰 produce "申子辰合水局".
     */
    private static List<String> listThreeHarmonies(String[] branches) {
        List<String> result = new ArrayList<>();
        String[][] triples = new String[][]{
            {"申", "子", "辰", "合水局"},
            {"亥", "卯", "未", "合木局"},
            {"寅", "午", "戌", "合火局"},
            {"巳", "酉", "丑", "合金局"}
        };
        for (String[] triple : triples) {
            boolean ok = containsItem(branches, triple[0])
                && containsItem(branches, triple[1])
                && containsItem(branches, triple[2]);
            if (ok) result.add(triple[0] + triple[1] + triple[2] + triple[3]);
        }
        return result;
    }

    /**
     * Emits the two present branches, the label and the implied branch, for example 申 and 辰
     * present gives "申辰拱合子".
     */
    private static List<String> listPartialCombos(String[] branches) {
        List<String> result = new ArrayList<>();
        // Each row: two present branches, label, implied branch, then the full trio that suppresses the entry
        String[][] halfCombos = new String[][]{
            {"申", "戌", "拱会", "酉", "巳", "酉", "丑"},
            {"亥", "丑", "拱会", "子", "申", "子", "辰"},
            {"寅", "辰", "拱会", "卯", "亥", "卯", "未"},
            {"巳", "未", "拱会", "午", "寅", "午", "戌"},
            {"申", "辰", "拱合", "子", "申", "子", "辰"},
            {"亥", "未", "拱合", "卯", "亥", "卯", "未"},
            {"寅", "戌", "拱合", "午", "寅", "午", "戌"},
            {"巳", "丑", "拱合", "酉", "巳", "酉", "丑"}
        };
        for (String[] combo : halfCombos) {
            if (containsItem(branches, combo[0]) && containsItem(branches, combo[1])) {
                // With the branches 申, 子, 辰, 午 the 申辰 row is skipped here because 申子辰 is complete,
                // and listThreeHarmonies reports "申子辰合水局" instead.
                boolean extraClash = containsItem(branches, combo[4])
                    && containsItem(branches, combo[5]) && containsItem(branches, combo[6]);
                if (!extraClash) result.add(combo[0] + combo[1] + combo[2] + combo[3]);
            }
        }
        return result;
    }

    /**
     * Pairs match by presence anywhere and are stored through orderedPair, so characters within an
     * entry follow code-point order, not table order.
     */
    private static List<String> listDarkCombinations(String[] branches) {
        Set<String> result = new LinkedHashSet<>();
        String[][] pairs = new String[][]{
            {"子", "戌"}, {"丑", "亥"}, {"寅", "酉"}, {"卯", "申"}, {"辰", "亥"},
            {"巳", "申"}, {"午", "亥"}, {"未", "午"}
        };
        for (String[] pair : pairs) {
            if (containsItem(branches, pair[0]) && containsItem(branches, pair[1])) {
                result.add(orderedPair(pair[0], pair[1], "暗合"));
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Counts repeats across the four positions; a listed branch seen two or more times adds, for
     * example, "午午自刑".
     */
    private static List<String> listSelfPunishments(String[] branches) {
        Set<String> result = new LinkedHashSet<>();
        String[] selfChars = new String[]{"酉", "午", "辰", "亥"};
        Map<String, Integer> counts = new HashMap<>();
        for (String branch : branches) {
            counts.merge(branch, 1, Integer::sum);
        }
        // Only these four characters are checked, so other repeated branches add no 自刑 entry. The
        // pairwise loop in collectBranchRelations also adds "午午伏吟" for the same pair, so both
        // entries appear.
        for (String self : selfChars) {
            if (counts.getOrDefault(self, 0) >= 2) {
                result.add(self + self + "自刑");
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Expects four parallel arrays of equal length; entries keep the year-to-hour order of the
     * pillars rather than orderedPair ordering.
     */
    private static Set<String> collectPillarRelations(String[] pillars, String[] stems, String[] branches) {
        Set<String> relations = new LinkedHashSet<>();
        for (int i = 0; i < pillars.length; i++) {
            // Each pillar contributes at most one cover label.
            String cover = headOrFootCover(stems[i], branches[i]);
            if (cover != null) relations.add(pillars[i] + cover);
        }
        for (int i = 0; i < pillars.length; i++) {
            for (int j = i + 1; j < pillars.length; j++) {
                // Identical pillars take precedence, and 反吟 needs both the stem pair and the
                // branch pair to clash; for example 甲子 with 庚午 gives "甲子庚午反吟".
                if (stems[i].equals(stems[j]) && branches[i].equals(branches[j])) {
                    relations.add(pillars[i] + pillars[j] + "伏吟");
                } else if (isStemClash(stems[i], stems[j]) && isBranchClash(branches[i], branches[j])) {
                    relations.add(pillars[i] + pillars[j] + "反吟");
                }
            }
        }
        return relations;
    }

    /**
     * 盖头 is checked first, so a pillar matching both tables reports 盖头 only.
     */
    private static String headOrFootCover(String stem, String branch) {
        Map<String, String> heads = Map.of(
            "甲", "辰戌丑未", "乙", "辰戌丑未", "丙", "申酉", "丁", "申酉",
            "戊", "亥子", "己", "亥子", "庚", "寅卯", "辛", "寅卯",
            "壬", "巳午", "癸", "巳午"
        );
        if (heads.containsKey(stem) && heads.get(stem).contains(branch)) return "盖头";
        if (HIDDEN_STEMS.containsKey(branch) && HIDDEN_STEMS.get(branch).contains(stem)) return "截脚";
        return null;
    }

    /**
     * Keys are stored in both orders, so argument order does not change the result.
     */
    private static boolean isStemClash(String a, String b) {
        Map<String, String> clashes = Map.of(
            "甲庚", "相冲", "庚甲", "相冲", "乙辛", "相冲", "辛乙", "相冲",
            "丙壬", "相冲", "壬丙", "相冲", "丁癸", "相冲", "癸丁", "相冲"
        );
        return clashes.containsKey(a + b);
    }

    private static boolean isBranchClash(String a, String b) {
        return CLASH_PAIRS.containsKey(a + b);
    }

    /**
     * Compares UTF-16 code units so each unordered pair has a single spelling: ("子","午") and
     * ("午","子") both yield "午子" plus the relation, because 午 (U+5348) sorts before 子 (U+5B50).
     */
    private static String orderedPair(String a, String b, String relation) {
        return a.compareTo(b) <= 0 ? a + b + relation : b + a + relation;
    }

    /**
     * A linear scan that compares each element with equals.
     */
    private static boolean containsItem(String[] arr, String item) {
        for (String s : arr) if (s.equals(item)) return true;
        return false;
    }

    /**
     * An empty set gives "", which the constructor replaces with "无".
     */
    private static String joinRelations(Set<String> relations) {
        return String.join(" | ", relations);
    }

    /**
     * Only null and "" count as blank; whitespace is treated as content.
     */
    private static boolean notBlank(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * With both pillars present, entries are added in this order: second pillar against the natal
     * stems, second against first, then first against the natal stems. With only one pillar
     * present, only that one is compared with the natal stems. Equal stems add nothing because
     * stemRelation returns null for them, and natal-to-natal pairs are not included here.
     */
    private static Set<String> collectStemRelationsWithPillar(String[] stems, String stemA, String stemB) {
        Set<String> relations = new LinkedHashSet<>();
        if (notBlank(stemB)) {
            for (String s : stems) {
                String relation = stemRelationEitherWay(stemB, s);
                if (relation != null) relations.add(orderedPair(stemB, s, relation));
            }
            if (notBlank(stemA)) {
                String relA = stemRelationEitherWay(stemB, stemA);
                if (relA != null) relations.add(orderedPair(stemB, stemA, relA));
                for (String s : stems) {
                    String rel = stemRelationEitherWay(stemA, s);
                    if (rel != null) relations.add(orderedPair(stemA, s, rel));
                }
            }
        } else if (notBlank(stemA)) {
            for (String s : stems) {
                String relation = stemRelationEitherWay(stemA, s);
                if (relation != null) relations.add(orderedPair(stemA, s, relation));
            }
        }
        return relations;
    }

    /**
     * Follows the same order as collectStemRelationsWithPillar but uses branchRelation. A branch
     * equal to a natal branch therefore adds 伏吟, and any 合化 result is dropped as in
     * collectBranchRelations.
     */
    private static Set<String> collectBranchRelationsWithPillar(String[] branches, String branchA, String branchB) {
        Set<String> relations = new LinkedHashSet<>();
        if (notBlank(branchB)) {
            for (String b : branches) {
                String relation = branchRelation(branchB, b);
                if (relation != null && !relation.contains("合化")) {
                    relations.add(orderedPair(branchB, b, relation));
                }
            }
            if (notBlank(branchA)) {
                String relA = branchRelation(branchB, branchA);
                if (relA != null && !relA.contains("合化")) {
                    relations.add(orderedPair(branchB, branchA, relA));
                }
                for (String b : branches) {
                    String rel = branchRelation(branchA, b);
                    if (rel != null && !rel.contains("合化")) {
                        relations.add(orderedPair(branchA, b, rel));
                    }
                }
            }
        } else if (notBlank(branchA)) {
            for (String b : branches) {
                String relation = branchRelation(branchA, b);
                if (relation != null && !relation.contains("合化")) {
                    relations.add(orderedPair(branchA, b, relation));
                }
            }
        }
        return relations;
    }
}
