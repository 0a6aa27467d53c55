/*
 * Stores one saved chart record, with customer details, chart settings and the chart result kept
 * as a raw JSON string. The constructor assigns a random hyphen-free UUID and the current time,
 * and fromJson builds on such an instance, then overwrites the id and, when it parses, the
 * creation time with stored values. toJson writes every null text field as an empty string, so a
 * record read back holds empty strings where it once held nulls.
 */
package com.welrinor.desktop.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * 已保存的排盘记录
 */
public class SavedRecord {

    private String id;
    private String customerId;
    private String customerName;
    private String birthDate;
    private String chartType;
    private String gender;
    private boolean useTrueSolar;
    private String resultJson;
    private LocalDateTime createTime;

    public SavedRecord() {
        // A UUID string has 36 characters including four hyphens, so the id here is 32 hex digits;
        // generateId produces ids in the same form.
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.createTime = LocalDateTime.now();
    }

    // ===== Getters/Setters =====
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getBirthDate() { return birthDate; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public String getChartType() { return chartType; }
    public void setChartType(String chartType) { this.chartType = chartType; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public boolean isUseTrueSolar() { return useTrueSolar; }
    public void setUseTrueSolar(boolean useTrueSolar) { this.useTrueSolar = useTrueSolar; }
    public String getResultJson() { return resultJson; }
    public void setResultJson(String resultJson) { this.resultJson = resultJson; }
    public LocalDateTime getCreateTime() { return createTime; }
    public void setCreateTime(LocalDateTime createTime) { this.createTime = createTime; }

    // ===== 序列化 =====
    public ObjectNode toJson() {
        // Unlike the other text fields, id is written without a null check, so a null id becomes
        // JSON null, which getStr reads back as an empty string.
        ObjectNode node = JsonUtils.newObjectNode();
        node.put("id", id);
        node.put("customerId", customerId != null ? customerId : "");
        node.put("customerName", customerName != null ? customerName : "");
        node.put("birthDate", birthDate != null ? birthDate : "");
        node.put("chartType", chartType != null ? chartType : "");
        node.put("gender", gender != null ? gender : "");
        node.put("useTrueSolar", useTrueSolar);
        // The result stays a string inside the object, so its own JSON is stored as escaped text,
        // not as a nested node.
        node.put("resultJson", resultJson != null ? resultJson : "");
        node.put("createTime", createTime != null ? createTime.toString() : "");
        return node;
    }

    public static SavedRecord fromJson(JsonNode node) {
        // Returns null for a null node, where the journal models return a default object instead.
        if (node == null) return null;
        SavedRecord r = new SavedRecord();
        // A missing id becomes an empty string, replacing the id the constructor generated.
        r.setId(getStr(node, "id"));
        r.setCustomerId(getStr(node, "customerId"));
        r.setCustomerName(getStr(node, "customerName"));
        r.setBirthDate(getStr(node, "birthDate"));
        r.setChartType(getStr(node, "chartType"));
        r.setGender(getStr(node, "gender"));
        r.setUseTrueSolar(getBool(node, "useTrueSolar"));
        r.setResultJson(getStr(node, "resultJson"));
        String ct = getStr(node, "createTime");
        // A missing or unparsable time keeps the constructor's current time, so such records look
        // newly created.
        if (!ct.isEmpty()) {
            try { r.setCreateTime(LocalDateTime.parse(ct)); } catch (Exception ignored) {}
        }
        return r;
    }

    private static String getStr(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return (v == null || v.isNull()) ? "" : v.asText();
    }

    private static boolean getBool(JsonNode n, String key) {
        JsonNode v = n.get(key);
        // A missing or null value gives false; otherwise asBoolean() coerces, so the text true
        // also counts as true.
        return v != null && !v.isNull() && v.asBoolean();
    }

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
