/*
 * Holds one journal entry for a person on a given day and converts it to and from a Jackson JSON
 * object. Setters normalise input: null strings become empty, and a null or empty person name or
 * luck falls back to its default. toJson leaves out personId and customerId when they are null,
 * and fromJson turns missing, null or empty values for those two back into null, so an absent link
 * survives a round trip.
 */
package com.welrinor.desktop.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;

/**
 * 日志条目。
 */
public class JournalEntry {

    /**
     * Used only to create empty object nodes, so it needs no configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String id = "";
    private String personId;
    private String customerId;
    private String personName = "自己";
    private LocalDate entryDate = LocalDate.now();
    private String dayGanZhi = "";
    private String luck = "平";      // 吉 / 凶 / 平
    private String category = "";    // 财运 / 健康 / ...
    private String content = "";

    public String getId() { return id; }
    public void setId(String v) { this.id = v != null ? v : ""; }
    public String getPersonId() { return personId; }
    public void setPersonId(String v) { this.personId = v; }
    public String getCustomerId() { return customerId; }
    public void setCustomerId(String v) { this.customerId = v; }
    public String getPersonName() { return personName; }
    public void setPersonName(String v) { this.personName = v != null && !v.isEmpty() ? v : "自己"; }
    public LocalDate getEntryDate() { return entryDate; }
    /**
     * Unlike the string setters this accepts null, yet getWeekday and toJson call methods on
     * entryDate, so it must be non-null before either runs.
     */
    public void setEntryDate(LocalDate v) { this.entryDate = v; }
    public String getDayGanZhi() { return dayGanZhi; }
    public void setDayGanZhi(String v) { this.dayGanZhi = v != null ? v : ""; }
    public String getLuck() { return luck; }
    public void setLuck(String v) { this.luck = v != null && !v.isEmpty() ? v : "平"; }
    public String getCategory() { return category; }
    public void setCategory(String v) { this.category = v != null ? v : ""; }
    public String getContent() { return content; }
    public void setContent(String v) { this.content = v != null ? v : ""; }

    /** 获取星期中文（周一~周日） */
    public String getWeekday() {
        String[] names = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        // DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting one gives the
        // array index; a Wednesday gives 3 and names[2].
        int dow = entryDate.getDayOfWeek().getValue(); // 1=周一 ... 7=周日
        return names[dow - 1];
    }

    /** 转 JSON */
    public ObjectNode toJson() {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("id", id);
        if (personId != null) n.put("personId", personId);
        if (customerId != null) n.put("customerId", customerId);
        n.put("personName", personName);
        n.put("entryDate", entryDate.toString());
        n.put("dayGanZhi", dayGanZhi);
        n.put("luck", luck);
        n.put("category", category);
        n.put("content", content);
        return n;
    }

    /** 从 JSON 构造 */
    public static JournalEntry fromJson(JsonNode n) {
        JournalEntry e = new JournalEntry();
        // A null node yields an entry with every default, including today's date.
        if (n == null) return e;
        e.setId(text(n, "id"));
        e.setPersonId(textOrNull(n, "personId"));
        e.setCustomerId(textOrNull(n, "customerId"));
        e.setPersonName(text(n, "personName"));
        // A missing, null or malformed date makes parse throw, and the entry then takes today's
        // date instead of failing the whole load.
        try { e.setEntryDate(LocalDate.parse(text(n, "entryDate"))); } catch (Exception ignored) {
            e.setEntryDate(LocalDate.now());
        }
        e.setDayGanZhi(text(n, "dayGanZhi"));
        e.setLuck(text(n, "luck"));
        e.setCategory(text(n, "category"));
        e.setContent(text(n, "content"));
        return e;
    }

    private static String text(JsonNode n, String field) {
        // asText also renders non-text nodes, so a numeric id 42 comes back as the string 42.
        return n.has(field) && !n.get(field).isNull() ? n.get(field).asText() : "";
    }

    private static String textOrNull(JsonNode n, String field) {
        if (n.has(field) && !n.get(field).isNull()) {
            String v = n.get(field).asText();
            return v.isEmpty() ? null : v;
        }
        return null;
    }
}
