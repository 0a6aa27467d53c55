/*
 * Loads four lookup tables once from a JSON classpath resource and serves them through static
 * getters. Every getter calls load first. load is synchronized and guarded by the loaded flag,
 * which is set on both success and failure. After a failure the tables stay empty, or partly
 * filled, and the getters return null for missing keys. textOf reads one field of a stored node as
 * text, with an empty-string fallback.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 卦解说、爻解说、运限解说知识库。
 */
public class GuaExplanations {

    private static final String RESOURCE_PATH = "/knowledge/gua_explanations.json";

    /**
     * This flag is set even when loading fails, so a missing or broken resource is never read
     * again during the process.
     */
    private static volatile boolean loaded = false;

    /** 卦名 → 卦解说 */
    private static volatile Map<String, JsonNode> judgments = new HashMap<>();
    /** 卦名 → 六十四卦解说 */
    private static volatile Map<String, JsonNode> hexagramExplanations = new HashMap<>();
    /** 爻标签 → 爻解说 */
    private static volatile Map<String, String> lineExplanations = new HashMap<>();
    /** 运限标签 → 运限解说 */
    private static volatile Map<String, String> fortuneExplanations = new HashMap<>();

    private GuaExplanations() {}

    /**
     * Synchronization makes concurrent first calls parse the resource only once. Every later call
     * still takes the lock before returning early.
     */
    public static synchronized void load() {
        if (loaded) return;
        try (InputStream is = GuaExplanations.class.getResourceAsStream(RESOURCE_PATH)) {
            // Throwing here sends control to the catch below, which leaves every table empty.
            if (is == null) throw new IOException("卦解说资源不存在: " + RESOURCE_PATH);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(is);

            // path yields a missing node for an absent section, and isObject is false for it, so a
            // section that is absent or not an object is skipped without error.
            JsonNode judgNode = root.path("卦解说");
            if (judgNode.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = judgNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> e = fields.next();
                    // Whole nodes are kept here, unlike the line and fortune tables, so callers
                    // read their subfields through textOf.
                    judgments.put(e.getKey(), e.getValue());
                }
            }

            JsonNode approvalNode = root.path("六十四卦解说");
            if (approvalNode.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = approvalNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> e = fields.next();
                    hexagramExplanations.put(e.getKey(), e.getValue());
                }
            }

            JsonNode lineNode = root.path("爻解说");
            if (lineNode.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = lineNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> e = fields.next();
                    // Line explanations are stored as plain text, so getLineExplanation returns a
                    // String rather than a node.
                    lineExplanations.put(e.getKey(), e.getValue().asText(""));
                }
            }

            JsonNode fortuneNode = root.path("运限解说");
            if (fortuneNode.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = fortuneNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> e = fields.next();
                    fortuneExplanations.put(e.getKey(), e.getValue().asText(""));
                }
            }

            loaded = true;
        } catch (Exception e) {
            // If parsing fails partway, tables filled before the error keep their entries and are
            // still served.
            loaded = true;
        }
    }

    public static JsonNode getJudgment(String guaName) {
        load();
        // Returns null for a name that has no entry.
        return judgments.get(guaName);
    }

    public static JsonNode getHexagramExplanation(String guaName) {
        load();
        return hexagramExplanations.get(guaName);
    }

    public static String getLineExplanation(String lineName) {
        load();
        return lineExplanations.get(lineName);
    }

    public static String getFortuneExplanation(String tag) {
        load();
        return fortuneExplanations.get(tag);
    }

    /**
     * A null node or an absent field gives an empty string, so the result of getJudgment can be
     * passed here without a null check.
     */
    public static String textOf(JsonNode node, String field) {
        if (node == null) return "";
        JsonNode child = node.get(field);
        return child == null ? "" : child.asText("");
    }
}
