/*
 * Lazily reads a UTF-8 text resource and splits it into one Hexagram record per section, keyed by
 * the extracted name in file order. parseSections is a line-by-line state machine. A title line
 * opens a record. A "卦终" line, the next title or the end of the text closes it. Lines starting
 * with "彖曰", "象曰：" or a line label decide which field collects the lines that follow. If reading
 * fails, the map is empty and the getters find nothing.
 */
package com.welrinor.desktop.api2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 周易六十四卦原文。
 * 懒加载 classpath:/knowledge/zhouyi.txt，按《易经》分段解析。
 */
public class ZhouyiText {

    private static final String RESOURCE_PATH = "/knowledge/zhouyi.txt";

    /**
     * This is assigned only inside load. Its LinkedHashMap keeps file order, which
     * getHexagramNames exposes.
     */
    private static volatile Map<String, Hexagram> hexagrams;
    private static volatile boolean loaded = false;

    // 标题与爻辞匹配模式
    private static final Pattern TITLE_PATTERN = Pattern.compile("《易经》第[一二三四五六七八九十百]+卦");
    /**
     * Matches exactly one character, then "为", then one character, for example "X为Y".
     */
    private static final Pattern PAIR_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]为[\\u4e00-\\u9fa5]");
    private static final Pattern LINE_LABEL_PATTERN = Pattern.compile("(初[九六]|[九六][二三四五]|上[九六])：");

    // 名称校准的映射
    private static final Map<String, String> NAME_FIXES = new LinkedHashMap<>();
    static {
        // These fixes apply only to names found by the prefix-repeat and first-character steps of
        // extractHexagramName, never to "X为Y" matches.
        NAME_FIXES.put("天地泰", "地天泰");
        NAME_FIXES.put("地天否", "天地否");
        NAME_FIXES.put("天山遯", "天山遁");
    }

    private ZhouyiText() {}

    public static synchronized void load() {
        if (loaded) return;
        try (InputStream is = ZhouyiText.class.getResourceAsStream(RESOURCE_PATH)) {
            if (is == null) throw new IOException("周易原文资源不存在: " + RESOURCE_PATH);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            hexagrams = parseSections(sb.toString());
            loaded = true;
        } catch (Exception e) {
            // An empty map here makes getHexagram return null and getHexagramNames return an empty
            // list instead of throwing.
            hexagrams = new LinkedHashMap<>();
            loaded = true;
        }
    }

    public static Hexagram getHexagram(String name) {
        load();
        return hexagrams.get(name);
    }

    public static List<String> getHexagramNames() {
        load();
        // Returns a copy, so callers cannot change the map's key set through it.
        return new ArrayList<>(hexagrams.keySet());
    }

    private static Map<String, Hexagram> parseSections(String text) {
        Map<String, Hexagram> map = new LinkedHashMap<>();
        String[] lines = text.split("\n");
        Hexagram current = null;
        String currentLineLabel = "";
        String currentLineText = "";
        boolean collectingTuan = false;
        boolean collectingLine = false;

        for (String raw : lines) {
            // Trimming keeps indentation from affecting the startsWith checks. Blank lines are
            // skipped and never end a section.
            String line = raw.trim();
            if (line.isEmpty()) continue;

            // A new title first stores any pending line and the previous hexagram. A later
            // hexagram with the same name replaces the earlier one in the map.
            if (line.startsWith("《易经》第")) {
                if (current != null) {
                    if (!currentLineLabel.isEmpty()) current.lines.add(new Hexagram.HexagramLine(currentLineLabel, currentLineText));
                    map.put(current.name, current);
                }
                String name = extractHexagramName(line);
                current = new Hexagram(name);
                currentLineLabel = "";
                currentLineText = "";
                collectingTuan = false;
                collectingLine = false;
                continue;
            }

            // The marker may appear anywhere in the line. Afterwards current is null, so every
            // line until the next title is ignored by the check below.
            if (line.contains("卦终")) {
                if (current != null) {
                    if (!currentLineLabel.isEmpty()) current.lines.add(new Hexagram.HexagramLine(currentLineLabel, currentLineText));
                    map.put(current.name, current);
                }
                current = null;
                continue;
            }

            if (current == null) continue;

            if (line.startsWith("彖曰")) {
                collectingTuan = true;
                collectingLine = false;
                // substring(2) drops the two characters "彖曰". A full-width colon after them is
                // optional and is stripped next. Plain lines that follow keep going to commentary
                // until another marker appears.
                String commentaryText = line.substring(2).trim();
                if (commentaryText.startsWith("：")) commentaryText = commentaryText.substring(1).trim();
                current.commentary += commentaryText + "\n";
                continue;
            }

            // Before any line label, this text is appended to the hexagram's image commentary.
            // After a label, it replaces the current line's text instead of adding to it.
            if (line.startsWith("象曰：")) {
                if (!collectingLine) {
                    current.imageCommentary += line.substring(3).trim() + "\n";
                } else {
                    currentLineText = line.substring(3).trim();
                }
                collectingTuan = false;
                continue;
            }

            // The whole label line, including text after the colon, becomes the label. The line's
            // text stays empty until a "象曰：" line arrives.
            if (isLineLabel(line)) {
                if (!currentLineLabel.isEmpty()) {
                    current.lines.add(new Hexagram.HexagramLine(currentLineLabel, currentLineText));
                }
                currentLineLabel = line;
                currentLineText = "";
                collectingLine = true;
                collectingTuan = false;
                continue;
            }

            if (collectingTuan) {
                current.commentary += line + "\n";
                continue;
            }

            // Once a line has text, unmarked lines are appended to that text.
            if (collectingLine && !currentLineText.isEmpty()) {
                currentLineText += "\n" + line;
                continue;
            }

            // Before a line has any text, unmarked lines are appended to its label instead.
            if (collectingLine && !currentLineLabel.isEmpty()) {
                currentLineLabel += "\n" + line;
                continue;
            }

            // Unmarked lines after the image commentary starts, and before any line label, extend
            // the image commentary.
            if (!collectingLine && !current.imageCommentary.isEmpty()) {
                current.imageCommentary += line + "\n";
                continue;
            }

            // Only the first unmarked line before anything else becomes the judgment. Any later
            // line that matches no rule is dropped.
            if (current.judgment.isEmpty() && !collectingTuan && !collectingLine) {
                current.judgment = line;
            }
        }
        // Stores the last hexagram when the text ends without a "卦终" marker.
        if (current != null) {
            if (!currentLineLabel.isEmpty()) current.lines.add(new Hexagram.HexagramLine(currentLineLabel, currentLineText));
            map.put(current.name, current);
        }
        return map;
    }

    /**
     * Recognizes the twelve line prefixes, each followed by a full-width colon.
     */
    private static boolean isLineLabel(String line) {
        return line.startsWith("初九：") || line.startsWith("初六：")
                || line.startsWith("九二：") || line.startsWith("六二：")
                || line.startsWith("九三：") || line.startsWith("六三：")
                || line.startsWith("九四：") || line.startsWith("六四：")
                || line.startsWith("九五：") || line.startsWith("六五：")
                || line.startsWith("上九：") || line.startsWith("上六：");
    }

    /**
     * Tries three steps in order. First, it returns the first "X为Y" match anywhere in the rest of
     * the title. Second, for a prefix length i of 2, then 3, it looks for the prefix repeated
     * later. With rest "ABxyAB" and i = 2, lastIndex is 4, so the name is substring(2, 6) =
     * "xyAB". Third, it looks for a repeated first character. With rest "AxyA", lastIdx is 3, so
     * the name is substring(1, 4) = "xyA".
     */
    static String extractHexagramName(String title) {
        // Removes the leading title text, whose ordinal is written in Chinese numerals. Everything
        // after it is kept for the name steps.
        String rest = TITLE_PATTERN.matcher(title).replaceFirst("");
        // 1. 优先匹配“某为某”
        if (rest.contains("为")) {
            Matcher pm = PAIR_PATTERN.matcher(rest);
            if (pm.find()) return pm.group();
        }
        // 2. 按前 2~3 字在后文重复出现的位置截取卦名
        for (int i = 2; i <= 3; i++) {
            // Requires at least twice the prefix length, so "ABxy" is checked for i = 2 but
            // skipped for i = 3.
            if (rest.length() >= i * 2) {
                String prefix = rest.substring(0, i);
                int lastIndex = rest.lastIndexOf(prefix);
                // 前缀在后文再次出现
                if (lastIndex > 0 && lastIndex != i - 1) {
                    String name = rest.substring(i, i + lastIndex);
                    return NAME_FIXES.getOrDefault(name, name);
                }
            }
        }

        // 3. 兜底：按首字在后文重复出现的位置截取卦名
        if (rest.length() >= 2) {
            int lastIdx = rest.lastIndexOf(rest.substring(0, 1));
            if (lastIdx > 0) {
                String name = rest.substring(1, lastIdx + 1);
                return NAME_FIXES.getOrDefault(name, name);
            }
        }
        // Returned when none of the three steps yields a name.
        return "未知";
    }

    /**
     * A mutable record filled field by field by parseSections. An empty string marks a part that
     * was not found.
     */
    public static class Hexagram {
        public final String name;
        public String judgment = "";
        public String commentary = "";
        public String imageCommentary = "";
        /**
         * Line entries are kept in the order their labels appear in the section.
         */
        public final List<HexagramLine> lines = new ArrayList<>();

        public Hexagram(String name) { this.name = name; }

        public static class HexagramLine {
            public final String label;
            public final String text;
            public HexagramLine(String label, String text) { this.label = label; this.text = text; }
        }
    }
}
