/*
 * Models a journal person who can be linked to several customer records, with JSON conversion in
 * both directions. fromJson reads each field with a fallback (relation key other and the other
 * label for missing or null text) and builds one Record per element of a records array; a records
 * value that is not an array leaves the list empty. toJson writes every field and the nested
 * records in list order, so loading its output gives back the same values.
 */
package com.welrinor.desktop.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志人物。一个人物可对应多条命主记录，因此 records 为数组。
 */
public class JournalPerson {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String id = "";
    private String relationKey = "other";
    private String roleLabel = "其他";
    private String displayName = "其他";
    /**
     * Never null: setRecords swaps null for a new empty list, and getRecords hands out this same
     * list, so callers that add to it change the person directly.
     */
    private List<Record> records = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String v) { this.id = v != null ? v : ""; }
    public String getRelationKey() { return relationKey; }
    public void setRelationKey(String v) { this.relationKey = v != null ? v : "other"; }
    public String getRoleLabel() { return roleLabel; }
    public void setRoleLabel(String v) { this.roleLabel = v != null ? v : "其他"; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String v) { this.displayName = v != null ? v : "其他"; }
    public List<Record> getRecords() { return records; }
    public void setRecords(List<Record> v) { this.records = v != null ? v : new ArrayList<>(); }

    /**
     * The person counts as self only when relationKey is exactly self; the setter keeps the key
     * non-null.
     */
    public boolean isSelf() { return "self".equals(relationKey); }

    public static JournalPerson fromJson(JsonNode node) {
        JournalPerson p = new JournalPerson();
        if (node == null) return p;
        p.setId(node.has("id") && !node.get("id").isNull() ? node.get("id").asText() : "");
        p.setRelationKey(node.has("relationKey") && !node.get("relationKey").isNull() ? node.get("relationKey").asText() : "other");
        p.setRoleLabel(node.has("roleLabel") && !node.get("roleLabel").isNull() ? node.get("roleLabel").asText() : "其他");
        p.setDisplayName(node.has("displayName") && !node.get("displayName").isNull() ? node.get("displayName").asText() : "其他");
        List<Record> recs = new ArrayList<>();
        if (node.has("records") && node.get("records").isArray()) {
            // Record.fromJson never returns null, so each array element, even an empty object,
            // adds one record with default values.
            for (JsonNode r : node.get("records")) recs.add(Record.fromJson(r));
        }
        p.setRecords(recs);
        return p;
    }

    public ObjectNode toJson() {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("id", id);
        n.put("relationKey", relationKey);
        n.put("roleLabel", roleLabel);
        n.put("displayName", displayName);
        ArrayNode arr = n.putArray("records");
        for (Record r : records) arr.add(r.toJson());
        return n;
    }

    public static class Record {
        private String customerId = "";
        private String name = "";
        /**
         * Defaults to false; the class itself does not limit how many records of one person are
         * primary.
         */
        private boolean isPrimary;

        public String getCustomerId() { return customerId; }
        public void setCustomerId(String v) { this.customerId = v != null ? v : ""; }
        public String getName() { return name; }
        public void setName(String v) { this.name = v != null ? v : ""; }
        public boolean isPrimary() { return isPrimary; }
        public void setPrimary(boolean v) { this.isPrimary = v; }

        public static Record fromJson(JsonNode node) {
            Record r = new Record();
            if (node == null) return r;
            r.setCustomerId(node.has("customerId") && !node.get("customerId").isNull() ? node.get("customerId").asText() : "");
            r.setName(node.has("name") && !node.get("name").isNull() ? node.get("name").asText() : "");
            // A missing field gives false; otherwise Jackson's asBoolean(false) coerces, so true,
            // the text true or a non-zero number all count as primary.
            r.setPrimary(node.has("isPrimary") && node.get("isPrimary").asBoolean(false));
            return r;
        }

        public ObjectNode toJson() {
            ObjectNode n = MAPPER.createObjectNode();
            n.put("customerId", customerId);
            n.put("name", name);
            n.put("isPrimary", isPrimary);
            return n;
        }
    }
}
