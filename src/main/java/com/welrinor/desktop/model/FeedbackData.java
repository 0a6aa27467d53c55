/*
 * Holds one customer's feedback record: free-text profile answers, a list of events, five keyed
 * annotation maps, computed result strings, split-out advice strings, per-field visibility flags,
 * and identity and timestamp metadata. New records come from create, which fills the id and
 * timestamps. toJson or toJsonString write every field into one flat Jackson object. fromJson or
 * fromJsonString rebuild a record from that shape. While reading, absent strings become "", absent
 * or non-boolean flags become true, several older key names are accepted, and events are
 * re-sorted. EventRecord is the nested event type, with its own JSON mapping, a duplicate test and
 * an ordering that puts decade-type events before yearly ones.
 */
package com.welrinor.desktop.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Single-customer feedback data object.
 */
public class FeedbackData {

    /**
     * One static mapper serves both the outer class and EventRecord for building nodes, parsing
     * and writing. It is never reconfigured after construction, so sharing it across threads is
     * fine under Jackson's rules for ObjectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used only by create: second precision, 24-hour clock, no zone or offset. Well-formed values
     * therefore sort chronologically as plain strings, but they carry no time zone.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ========== User Input Fields ==========
    private String customerId = "";
    /**
     * Profile strings start as "" but the setters accept null. A null is written by toJson as JSON
     * null and comes back through fromJson as "".
     */
    private String occupation = "";
    private String industry = "";       // 行业
    private String education = "";
    private String wealth = "";         // 财富
    private String marriage = "";
    private String currentStatus = "";  // 现在状态
    private String health = "";          // 身体健康
    private String family = "";          // 家庭人员
    private String temperament = "";     // 性格禀赋

    /**
     * Read and written only through the accessors and toJson. The setter swaps null for an empty
     * list, so toJson can iterate without a null check.
     */
    private List<EventRecord> events = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, and fromJson refills these maps in the order of the
     * JSON object's fields. Annotation order therefore survives a save and load round trip. Key
     * format is left entirely to callers.
     */
    private Map<String, String> yearAnnotations = new LinkedHashMap<>();
    private Map<String, String> monthAnnotations = new LinkedHashMap<>();
    private Map<String, String> dayAnnotations = new LinkedHashMap<>();
    private Map<String, String> hourAnnotations = new LinkedHashMap<>();

    /** Decade/major-cycle annotations */
    private Map<String, String> decadeAnnotations = new LinkedHashMap<>();

    /**
     * Each profile flag defaults to true here and also in fromJson. A flag ends up false only when
     * it is stored as a real JSON false.
     */
    private boolean showFeedback = true;
    private boolean showComments = true;
    private boolean showOccupation = true;
    private boolean showEducation = true;
    private boolean showWealth = true;
    private boolean showMarriage = true;
    private boolean showHealth = true;
    private boolean showFamily = true;
    private boolean showTemperament = true;
    private boolean showIndustry = true;
    private boolean showCurrentStatus = true;

    // ========== BaZi Computed Results ==========
    private String wangShui = "";       // 旺衰描述
    /**
     * Numbered slots 1 to 3 are independent strings. Only slot 1 of geJu, xiYongShen and jiShen
     * has a single-key legacy fallback when read in fromJson.
     */
    private String geJu1 = "";         // 格局1
    private String geJu2 = "";         // 格局2
    private String geJu3 = "";         // 格局3
    private String xiYongShen1 = "";   // 喜用神1
    private String xiYongShen2 = "";   // 喜用神2
    private String xiYongShen3 = "";   // 喜用神3
    private String jiShen1 = "";       // 忌神1
    private String jiShen2 = "";       // 忌神2
    private String jiShen3 = "";       // 忌神3
    private String summary = "";       // 命局词条总结

    // ========== Separated Advice Fields ==========
    private String xiYongShenWuXing = "";
    /**
     * These advice strings use one JSON key each, identical to the field name, with no legacy
     * alternatives. Absent keys load as "".
     */
    private String xiYongShenGan = "";
    private String xiYongShenZhi = "";
    private String jiShenWuXing = "";
    private String jiShenGan = "";
    private String jiShenZhi = "";
    private String adviceDirection = "";
    private String adviceColor = "";
    private String adviceIndustry = "";
    private String adviceOccupation = "";
    private String adviceAvoid = "";
    private String adviceAnnual = "";
    private String adviceDaily = "";

    // ========== Field Visibility Control (BaZi advice fields) ==========
    private boolean showWangShui = true;
    /**
     * The slot-1 flags alone can inherit from older unnumbered keys such as "showGeJu" when read
     * back in fromJson.
     */
    private boolean showGeJu1 = true;
    private boolean showGeJu2 = true;
    private boolean showGeJu3 = true;
    private boolean showXiYongShen1 = true;
    private boolean showXiYongShen2 = true;
    private boolean showXiYongShen3 = true;
    private boolean showJiShen1 = true;
    private boolean showJiShen2 = true;
    private boolean showJiShen3 = true;
    private boolean showSummary = true;

    // ========== Metadata ==========
    private String uuid = "";
    private String eightCharKey = "";   // 八字key
    /**
     * Timestamps are kept as text and never parsed. Within this class, only create, fromJson and
     * fromJsonString ever assign updatedAt, so it changes only when a caller sets it.
     */
    private String createdAt = "";
    private String updatedAt = "";

    /**
     * Leaves uuid, customerId and the timestamps as "". Use create when the record needs a
     * generated identity.
     */
    public FeedbackData() {}

    /**
     * Create new feedback (auto-generate UUID + timestamp).
     */
    public static FeedbackData create(String customerId, String eightCharKey) {
        FeedbackData fd = new FeedbackData();
        // A random UUID string, fresh on every call. toJson writes it under both "uuid" and "id".
        fd.setUuid(UUID.randomUUID().toString());
        // Null arguments become "" so that toJson emits strings rather than JSON null for these
        // keys.
        fd.setCustomerId(customerId != null ? customerId : "");
        fd.setEightCharKey(eightCharKey != null ? eightCharKey : "");
        // Read once so that createdAt and updatedAt are identical on a new record.
        // LocalDateTime.now uses the system default zone.
        String now = LocalDateTime.now().format(TIME_FMT);
        fd.setCreatedAt(now);
        fd.setUpdatedAt(now);
        return fd;
    }

    // ========== Getters / Setters ==========

    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getOccupation() { return occupation; }
    public void setOccupation(String occupation) { this.occupation = occupation; }
    public String getIndustry() { return industry; }
    public void setIndustry(String industry) { this.industry = industry; }
    public String getEducation() { return education; }
    public void setEducation(String education) { this.education = education; }
    public String getWealth() { return wealth; }
    public void setWealth(String wealth) { this.wealth = wealth; }
    public String getMarriage() { return marriage; }
    public void setMarriage(String marriage) { this.marriage = marriage; }
    public String getCurrentStatus() { return currentStatus; }
    public void setCurrentStatus(String currentStatus) { this.currentStatus = currentStatus; }
    public String getHealth() { return health; }
    public void setHealth(String health) { this.health = health; }
    public String getFamily() { return family; }
    public void setFamily(String family) { this.family = family; }
    public String getTemperament() { return temperament; }
    public void setTemperament(String temperament) { this.temperament = temperament; }
    /**
     * Returns the live list, not a copy. Callers that add or remove events change this record
     * directly, and toJson writes them in the list's current order.
     */
    public List<EventRecord> getEventRecords() { return events; }
    /**
     * Stores the caller's list by reference, so later changes to that list show up here. Null
     * becomes a new empty ArrayList.
     */
    public void setEventRecords(List<EventRecord> events) { this.events = events != null ? events : new ArrayList<>(); }

    /**
     * Returns the live map, so annotations are added by putting into it. The null check means
     * callers always get a usable map.
     */
    public Map<String, String> getYearAnnotations() {
        if (yearAnnotations == null) yearAnnotations = new LinkedHashMap<>();
        return yearAnnotations;
    }
    public void setYearAnnotations(Map<String, String> yearAnnotations) {
        // Keeps the passed map itself rather than a copy. Null is replaced so the getters and
        // toJson never see a null map.
        this.yearAnnotations = yearAnnotations != null ? yearAnnotations : new LinkedHashMap<>();
    }
    public Map<String, String> getMonthAnnotations() {
        if (monthAnnotations == null) monthAnnotations = new LinkedHashMap<>();
        return monthAnnotations;
    }
    public void setMonthAnnotations(Map<String, String> monthAnnotations) {
        this.monthAnnotations = monthAnnotations != null ? monthAnnotations : new LinkedHashMap<>();
    }
    public Map<String, String> getDayAnnotations() {
        if (dayAnnotations == null) dayAnnotations = new LinkedHashMap<>();
        return dayAnnotations;
    }
    public void setDayAnnotations(Map<String, String> dayAnnotations) {
        this.dayAnnotations = dayAnnotations != null ? dayAnnotations : new LinkedHashMap<>();
    }
    public Map<String, String> getHourAnnotations() {
        if (hourAnnotations == null) hourAnnotations = new LinkedHashMap<>();
        return hourAnnotations;
    }
    public void setHourAnnotations(Map<String, String> hourAnnotations) {
        this.hourAnnotations = hourAnnotations != null ? hourAnnotations : new LinkedHashMap<>();
    }
    public Map<String, String> getDecadeAnnotations() {
        if (decadeAnnotations == null) decadeAnnotations = new LinkedHashMap<>();
        return decadeAnnotations;
    }
    public void setDecadeAnnotations(Map<String, String> decadeAnnotations) {
        this.decadeAnnotations = decadeAnnotations != null ? decadeAnnotations : new LinkedHashMap<>();
    }

    public boolean isShowFeedback() { return showFeedback; }
    public void setShowFeedback(boolean showFeedback) { this.showFeedback = showFeedback; }
    public boolean isShowComments() { return showComments; }
    public void setShowComments(boolean showComments) { this.showComments = showComments; }
    public boolean isShowOccupation() { return showOccupation; }
    public void setShowOccupation(boolean showOccupation) { this.showOccupation = showOccupation; }
    public boolean isShowEducation() { return showEducation; }
    public void setShowEducation(boolean showEducation) { this.showEducation = showEducation; }
    public boolean isShowWealth() { return showWealth; }
    public void setShowWealth(boolean showWealth) { this.showWealth = showWealth; }
    public boolean isShowMarriage() { return showMarriage; }
    public void setShowMarriage(boolean showMarriage) { this.showMarriage = showMarriage; }
    public boolean isShowHealth() { return showHealth; }
    public void setShowHealth(boolean showHealth) { this.showHealth = showHealth; }
    public boolean isShowFamily() { return showFamily; }
    public void setShowFamily(boolean showFamily) { this.showFamily = showFamily; }
    public boolean isShowTemperament() { return showTemperament; }
    public void setShowTemperament(boolean showTemperament) { this.showTemperament = showTemperament; }
    public boolean isShowIndustry() { return showIndustry; }
    public void setShowIndustry(boolean showIndustry) { this.showIndustry = showIndustry; }
    public boolean isShowCurrentStatus() { return showCurrentStatus; }
    public void setShowCurrentStatus(boolean showCurrentStatus) { this.showCurrentStatus = showCurrentStatus; }

    public String getWangShui() { return wangShui; }
    public void setWangShui(String wangShui) { this.wangShui = wangShui; }
    public String getGeJu1() { return geJu1; }
    public void setGeJu1(String geJu1) { this.geJu1 = geJu1; }
    public String getGeJu2() { return geJu2; }
    public void setGeJu2(String geJu2) { this.geJu2 = geJu2; }
    public String getGeJu3() { return geJu3; }
    public void setGeJu3(String geJu3) { this.geJu3 = geJu3; }
    public String getXiYongShen1() { return xiYongShen1; }
    public void setXiYongShen1(String xiYongShen1) { this.xiYongShen1 = xiYongShen1; }
    public String getXiYongShen2() { return xiYongShen2; }
    public void setXiYongShen2(String xiYongShen2) { this.xiYongShen2 = xiYongShen2; }
    public String getXiYongShen3() { return xiYongShen3; }
    public void setXiYongShen3(String xiYongShen3) { this.xiYongShen3 = xiYongShen3; }
    public String getJiShen1() { return jiShen1; }
    public void setJiShen1(String jiShen1) { this.jiShen1 = jiShen1; }
    public String getJiShen2() { return jiShen2; }
    public void setJiShen2(String jiShen2) { this.jiShen2 = jiShen2; }
    public String getJiShen3() { return jiShen3; }
    public void setJiShen3(String jiShen3) { this.jiShen3 = jiShen3; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getXiYongShenWuXing() { return xiYongShenWuXing; }
    public void setXiYongShenWuXing(String xiYongShenWuXing) { this.xiYongShenWuXing = xiYongShenWuXing; }
    public String getXiYongShenGan() { return xiYongShenGan; }
    public void setXiYongShenGan(String xiYongShenGan) { this.xiYongShenGan = xiYongShenGan; }
    public String getXiYongShenZhi() { return xiYongShenZhi; }
    public void setXiYongShenZhi(String xiYongShenZhi) { this.xiYongShenZhi = xiYongShenZhi; }
    public String getJiShenWuXing() { return jiShenWuXing; }
    public void setJiShenWuXing(String jiShenWuXing) { this.jiShenWuXing = jiShenWuXing; }
    public String getJiShenGan() { return jiShenGan; }
    public void setJiShenGan(String jiShenGan) { this.jiShenGan = jiShenGan; }
    public String getJiShenZhi() { return jiShenZhi; }
    public void setJiShenZhi(String jiShenZhi) { this.jiShenZhi = jiShenZhi; }
    public String getAdviceDirection() { return adviceDirection; }
    public void setAdviceDirection(String adviceDirection) { this.adviceDirection = adviceDirection; }
    public String getAdviceColor() { return adviceColor; }
    public void setAdviceColor(String adviceColor) { this.adviceColor = adviceColor; }
    public String getAdviceIndustry() { return adviceIndustry; }
    public void setAdviceIndustry(String adviceIndustry) { this.adviceIndustry = adviceIndustry; }
    public String getAdviceOccupation() { return adviceOccupation; }
    public void setAdviceOccupation(String adviceOccupation) { this.adviceOccupation = adviceOccupation; }
    public String getAdviceAvoid() { return adviceAvoid; }
    public void setAdviceAvoid(String adviceAvoid) { this.adviceAvoid = adviceAvoid; }
    public String getAdviceAnnual() { return adviceAnnual; }
    public void setAdviceAnnual(String adviceAnnual) { this.adviceAnnual = adviceAnnual; }
    public String getAdviceDaily() { return adviceDaily; }
    public void setAdviceDaily(String adviceDaily) { this.adviceDaily = adviceDaily; }

    // Field visibility getters/setters (BaZi advice)
    public boolean isShowWangShui() { return showWangShui; }
    public void setShowWangShui(boolean showWangShui) { this.showWangShui = showWangShui; }
    public boolean isShowGeJu1() { return showGeJu1; }
    public void setShowGeJu1(boolean showGeJu1) { this.showGeJu1 = showGeJu1; }
    public boolean isShowGeJu2() { return showGeJu2; }
    public void setShowGeJu2(boolean showGeJu2) { this.showGeJu2 = showGeJu2; }
    public boolean isShowGeJu3() { return showGeJu3; }
    public void setShowGeJu3(boolean showGeJu3) { this.showGeJu3 = showGeJu3; }
    public boolean isShowXiYongShen1() { return showXiYongShen1; }
    public void setShowXiYongShen1(boolean showXiYongShen1) { this.showXiYongShen1 = showXiYongShen1; }
    public boolean isShowXiYongShen2() { return showXiYongShen2; }
    public void setShowXiYongShen2(boolean showXiYongShen2) { this.showXiYongShen2 = showXiYongShen2; }
    public boolean isShowXiYongShen3() { return showXiYongShen3; }
    public void setShowXiYongShen3(boolean showXiYongShen3) { this.showXiYongShen3 = showXiYongShen3; }
    public boolean isShowJiShen1() { return showJiShen1; }
    public void setShowJiShen1(boolean showJiShen1) { this.showJiShen1 = showJiShen1; }
    public boolean isShowJiShen2() { return showJiShen2; }
    public void setShowJiShen2(boolean showJiShen2) { this.showJiShen2 = showJiShen2; }
    public boolean isShowJiShen3() { return showJiShen3; }
    public void setShowJiShen3(boolean showJiShen3) { this.showJiShen3 = showJiShen3; }
    public boolean isShowSummary() { return showSummary; }
    public void setShowSummary(boolean showSummary) { this.showSummary = showSummary; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getEightCharKey() { return eightCharKey; }
    public void setEightCharKey(String eightCharKey) { this.eightCharKey = eightCharKey; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    // ========== JSON Serialization ==========

    public ObjectNode toJson() {
        // Builds a fresh node on every call, so changing the returned tree does not affect this
        // record. Keys appear in the output in the order they are put here.
        ObjectNode root = MAPPER.createObjectNode();
        root.put("uuid", uuid);
        // The same uuid goes under "id" as well. fromJson accepts either key, preferring "uuid".
        root.put("id", uuid);
        // ObjectNode.put with a null String stores JSON null. str in fromJson turns that back into
        // "".
        root.put("customerId", customerId);
        root.put("eightCharKey", eightCharKey);
        root.put("createdAt", createdAt);
        root.put("updatedAt", updatedAt);

        root.put("occupation", occupation);
        root.put("industry", industry);
        root.put("education", education);
        root.put("wealth", wealth);
        root.put("marriage", marriage);
        root.put("currentStatus", currentStatus);
        root.put("health", health);
        root.put("family", family);
        root.put("temperament", temperament);

        // Events are written in current list order. Each element is dereferenced, so the list must
        // not hold null entries.
        ArrayNode eventsArr = root.putArray("events");
        for (EventRecord rec : events) {
            eventsArr.add(rec.toJson());
        }

        ObjectNode yearNode = root.putObject("yearAnnotations");
        // Reads through the getter rather than the field, so even a null map yields an empty JSON
        // object instead of failing.
        Map<String, String> yaMap = getYearAnnotations();
        for (Map.Entry<String, String> entry : yaMap.entrySet()) {
            // A null annotation value is written as "", so every value in these objects is a JSON
            // string.
            yearNode.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        ObjectNode monthNode = root.putObject("monthAnnotations");
        Map<String, String> maMap = getMonthAnnotations();
        for (Map.Entry<String, String> entry : maMap.entrySet()) {
            monthNode.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        ObjectNode dayNode = root.putObject("dayAnnotations");
        Map<String, String> daMap = getDayAnnotations();
        for (Map.Entry<String, String> entry : daMap.entrySet()) {
            dayNode.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        ObjectNode hourNode = root.putObject("hourAnnotations");
        Map<String, String> haMap = getHourAnnotations();
        for (Map.Entry<String, String> entry : haMap.entrySet()) {
            hourNode.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        ObjectNode decadeNode = root.putObject("decadeAnnotations");
        Map<String, String> deaMap = getDecadeAnnotations();
        for (Map.Entry<String, String> entry : deaMap.entrySet()) {
            decadeNode.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }

        // Flags are written as JSON booleans. bool in fromJson accepts only that type; a string
        // such as "false" would be read back as true.
        root.put("showFeedback", showFeedback);
        root.put("showComments", showComments);
        root.put("showOccupation", showOccupation);
        root.put("showEducation", showEducation);
        root.put("showWealth", showWealth);
        root.put("showMarriage", showMarriage);
        root.put("showHealth", showHealth);
        root.put("showFamily", showFamily);
        root.put("showTemperament", showTemperament);
        root.put("showIndustry", showIndustry);
        root.put("showCurrentStatus", showCurrentStatus);

        // Only the current key names are written. A record loaded from legacy keys such as "geju"
        // is therefore saved under the new names.
        root.put("wangShui", wangShui);
        root.put("geJu1", geJu1);
        root.put("geJu2", geJu2);
        root.put("geJu3", geJu3);
        root.put("xiYongShen1", xiYongShen1);
        root.put("xiYongShen2", xiYongShen2);
        root.put("xiYongShen3", xiYongShen3);
        root.put("jiShen1", jiShen1);
        root.put("jiShen2", jiShen2);
        root.put("jiShen3", jiShen3);
        root.put("summary", summary);

        root.put("xiYongShenWuXing", xiYongShenWuXing);
        root.put("xiYongShenGan", xiYongShenGan);
        root.put("xiYongShenZhi", xiYongShenZhi);
        root.put("jiShenWuXing", jiShenWuXing);
        root.put("jiShenGan", jiShenGan);
        root.put("jiShenZhi", jiShenZhi);
        root.put("adviceDirection", adviceDirection);
        root.put("adviceColor", adviceColor);
        root.put("adviceIndustry", adviceIndustry);
        root.put("adviceOccupation", adviceOccupation);
        root.put("adviceAvoid", adviceAvoid);
        root.put("adviceAnnual", adviceAnnual);
        root.put("adviceDaily", adviceDaily);

        // Only the numbered flag keys are written; the older unnumbered ones such as "showGeJu"
        // are never emitted.
        root.put("showWangShui", showWangShui);
        root.put("showGeJu1", showGeJu1);
        root.put("showGeJu2", showGeJu2);
        root.put("showGeJu3", showGeJu3);
        root.put("showXiYongShen1", showXiYongShen1);
        root.put("showXiYongShen2", showXiYongShen2);
        root.put("showXiYongShen3", showXiYongShen3);
        root.put("showJiShen1", showJiShen1);
        root.put("showJiShen2", showJiShen2);
        root.put("showJiShen3", showJiShen3);
        root.put("showSummary", showSummary);

        return root;
    }

    public static FeedbackData fromJson(JsonNode node) {
        // Starts from defaults, so any key missing from the node keeps its default: "" for
        // strings, true for flags and empty collections.
        FeedbackData fd = new FeedbackData();
        // A null node gives an all-default record with an empty uuid.
        if (node == null) return fd;

        // Accepts records that carry only "id". If both keys exist, "uuid" wins even when its
        // value is null (see firstStr).
        fd.setUuid(firstStr(node, "uuid", "id"));
        // str turns an absent key or JSON null into "". Other scalars go through asText, so a
        // number 42 becomes "42", and an object or array becomes "".
        fd.setCustomerId(str(node, "customerId"));
        fd.setEightCharKey(str(node, "eightCharKey"));
        fd.setCreatedAt(str(node, "createdAt"));
        fd.setUpdatedAt(str(node, "updatedAt"));

        fd.setOccupation(str(node, "occupation"));
        fd.setIndustry(str(node, "industry"));
        fd.setEducation(str(node, "education"));
        fd.setWealth(str(node, "wealth"));
        fd.setMarriage(str(node, "marriage"));
        fd.setCurrentStatus(str(node, "currentStatus"));
        fd.setHealth(str(node, "health"));
        fd.setFamily(str(node, "family"));
        fd.setTemperament(str(node, "temperament"));

        List<EventRecord> eventList = new ArrayList<>();
        // A missing or non-array "events" value leaves the list empty. Each element goes through
        // EventRecord.fromJson, which accepts any node shape.
        if (node.has("events") && node.get("events").isArray()) {
            for (JsonNode evt : node.get("events")) {
                eventList.add(EventRecord.fromJson(evt));
            }
        }
        // The list is sorted before it is stored. Memory therefore always holds grouped order, and
        // the next save rewrites events in that order even if the file had them differently.
        EventRecord.sortRecords(eventList);
        fd.setEventRecords(eventList);

        Map<String, String> yearMap = new LinkedHashMap<>();
        // A non-object value under this key is ignored. Inside, JSON null becomes "" and other
        // values go through asText, for example 3 becomes "3". Keys are kept in the object's field
        // order.
        if (node.has("yearAnnotations") && node.get("yearAnnotations").isObject()) {
            node.get("yearAnnotations").fields().forEachRemaining(e ->
                    yearMap.put(e.getKey(), e.getValue().isNull() ? "" : e.getValue().asText())
            );
        }
        fd.setYearAnnotations(yearMap);

        Map<String, String> monthMap = new LinkedHashMap<>();
        if (node.has("monthAnnotations") && node.get("monthAnnotations").isObject()) {
            node.get("monthAnnotations").fields().forEachRemaining(e ->
                    monthMap.put(e.getKey(), e.getValue().isNull() ? "" : e.getValue().asText())
            );
        }
        fd.setMonthAnnotations(monthMap);

        Map<String, String> dayMap = new LinkedHashMap<>();
        if (node.has("dayAnnotations") && node.get("dayAnnotations").isObject()) {
            node.get("dayAnnotations").fields().forEachRemaining(e ->
                    dayMap.put(e.getKey(), e.getValue().isNull() ? "" : e.getValue().asText())
            );
        }
        fd.setDayAnnotations(dayMap);

        Map<String, String> hourMap = new LinkedHashMap<>();
        if (node.has("hourAnnotations") && node.get("hourAnnotations").isObject()) {
            node.get("hourAnnotations").fields().forEachRemaining(e ->
                    hourMap.put(e.getKey(), e.getValue().isNull() ? "" : e.getValue().asText())
            );
        }
        fd.setHourAnnotations(hourMap);

        Map<String, String> decadeMap = new LinkedHashMap<>();
        if (node.has("decadeAnnotations") && node.get("decadeAnnotations").isObject()) {
            node.get("decadeAnnotations").fields().forEachRemaining(e ->
                    decadeMap.put(e.getKey(), e.getValue().isNull() ? "" : e.getValue().asText())
            );
        }
        fd.setDecadeAnnotations(decadeMap);

        // Each flag is true unless the stored value is a real boolean. For example,
        // {"showWealth":"false"} still gives true because the value is a string.
        fd.setShowFeedback(bool(node, "showFeedback", true));
        fd.setShowComments(bool(node, "showComments", true));
        fd.setShowOccupation(bool(node, "showOccupation", true));
        fd.setShowEducation(bool(node, "showEducation", true));
        fd.setShowWealth(bool(node, "showWealth", true));
        fd.setShowMarriage(bool(node, "showMarriage", true));
        fd.setShowHealth(bool(node, "showHealth", true));
        fd.setShowFamily(bool(node, "showFamily", true));
        fd.setShowTemperament(bool(node, "showTemperament", true));
        fd.setShowIndustry(bool(node, "showIndustry", true));
        fd.setShowCurrentStatus(bool(node, "showCurrentStatus", true));

        // Fall back to legacy field names when the current ones are absent
        fd.setWangShui(firstStr(node, "wangShui", "wangshui"));
        // Slot 1 reads "geJu1" first, then the older "geju". Slots 2 and 3 have no older key, so
        // they load as "" from records that lack them.
        fd.setGeJu1(firstStr(node, "geJu1", "geju"));
        fd.setGeJu2(str(node, "geJu2"));
        fd.setGeJu3(str(node, "geJu3"));
        fd.setXiYongShen1(firstStr(node, "xiYongShen1", "xiyongshen"));
        fd.setXiYongShen2(str(node, "xiYongShen2"));
        fd.setXiYongShen3(str(node, "xiYongShen3"));
        fd.setJiShen1(firstStr(node, "jiShen1", "jishen"));
        fd.setJiShen2(str(node, "jiShen2"));
        fd.setJiShen3(str(node, "jiShen3"));
        // The summary falls back to the older key "mSummary" when "summary" is absent.
        fd.setSummary(firstStr(node, "summary", "mSummary"));

        fd.setXiYongShenWuXing(str(node, "xiYongShenWuXing"));
        fd.setXiYongShenGan(str(node, "xiYongShenGan"));
        fd.setXiYongShenZhi(str(node, "xiYongShenZhi"));
        fd.setJiShenWuXing(str(node, "jiShenWuXing"));
        fd.setJiShenGan(str(node, "jiShenGan"));
        fd.setJiShenZhi(str(node, "jiShenZhi"));
        fd.setAdviceDirection(str(node, "adviceDirection"));
        fd.setAdviceColor(str(node, "adviceColor"));
        fd.setAdviceIndustry(str(node, "adviceIndustry"));
        fd.setAdviceOccupation(str(node, "adviceOccupation"));
        fd.setAdviceAvoid(str(node, "adviceAvoid"));
        fd.setAdviceAnnual(str(node, "adviceAnnual"));
        fd.setAdviceDaily(str(node, "adviceDaily"));

        fd.setShowWangShui(bool(node, "showWangShui", true));
        // Three-step fallback: a boolean "showGeJu1" wins, otherwise a boolean "showGeJu",
        // otherwise true. For example, {"showGeJu1":"no","showGeJu":false} gives false, because
        // the string fails the boolean test and control falls through to the older key.
        fd.setShowGeJu1(bool(node, "showGeJu1", bool(node, "showGeJu", true)));
        fd.setShowGeJu2(bool(node, "showGeJu2", true));
        fd.setShowGeJu3(bool(node, "showGeJu3", true));
        fd.setShowXiYongShen1(bool(node, "showXiYongShen1", bool(node, "showXiYongShen", true)));
        fd.setShowXiYongShen2(bool(node, "showXiYongShen2", true));
        fd.setShowXiYongShen3(bool(node, "showXiYongShen3", true));
        fd.setShowJiShen1(bool(node, "showJiShen1", bool(node, "showJiShen", true)));
        fd.setShowJiShen2(bool(node, "showJiShen2", true));
        fd.setShowJiShen3(bool(node, "showJiShen3", true));
        fd.setShowSummary(bool(node, "showSummary", true));

        return fd;
    }

    /** Returns the value of the first field present (empty string for JSON null), or empty string if neither exists. */
    private static String firstStr(JsonNode node, String field1, String field2) {
        // Presence is decided by has(), not by the value. For example, {"uuid":null,"id":"x"}
        // returns "" because field1 exists, and field2 is never looked at.
        if (node.has(field1)) return node.get(field1).isNull() ? "" : node.get(field1).asText();
        if (node.has(field2)) return node.get(field2).isNull() ? "" : node.get(field2).asText();
        return "";
    }

    /**
     * Parses either a plain feedback object or a wrapper with a nested "data" object;
     * in the wrapper form, top-level id/eightCharKey/updatedAt/createdAt override the nested values.
     */
    public static FeedbackData fromJsonString(String json) {
        // Null, empty or whitespace-only input gives a default record with an empty uuid and no
        // error.
        if (json == null || json.trim().isEmpty()) return new FeedbackData();
        try {
            // readTree throws on malformed text. The broad catch below then returns a default
            // record, so the caller gets the same result as for empty input.
            JsonNode root = MAPPER.readTree(json);
            // The wrapper form is chosen only when "data" holds an object. If "data" is a string
            // or an array, the whole root is read as a flat record instead.
            if (root.has("data") && root.get("data").isObject()) {
                FeedbackData fd = FeedbackData.fromJson(root.get("data"));
                // In the wrapper form only the top-level "id" overrides uuid; a top-level "uuid"
                // is ignored. The overrides run after fromJson, so they replace whatever the
                // nested object supplied.
                if (root.has("id")) fd.setUuid(root.get("id").asText());
                if (root.has("eightCharKey")) fd.setEightCharKey(root.get("eightCharKey").asText());
                if (root.has("updatedAt")) fd.setUpdatedAt(root.get("updatedAt").asText());
                if (root.has("createdAt")) fd.setCreatedAt(root.get("createdAt").asText());
                return fd;
            }
            return FeedbackData.fromJson(root);
        } catch (Exception e) {
            return new FeedbackData();
        }
    }

    /**
     * On any serialization error this returns "{}". Reading that text back through fromJsonString
     * gives a default record with an empty uuid.
     */
    public String toJsonString() {
        try {
            return MAPPER.writeValueAsString(toJson());
        } catch (Exception e) {
            return "{}";
        }
    }

    private static String str(JsonNode node, String field) {
        return node.has(field) && !node.get(field).isNull() ? node.get(field).asText() : "";
    }

    /**
     * Accepts only a JSON boolean node. Numbers, strings, null and absent keys all give
     * defaultVal, so 0 or "false" do not turn a flag off.
     */
    private static boolean bool(JsonNode node, String field, boolean defaultVal) {
        return node.has(field) && node.get(field).isBoolean() ? node.get(field).asBoolean() : defaultVal;
    }

    /** Life event record */
    public static class EventRecord {
        /**
         * The default cycleType "大运" puts a record built by the no-arg constructor into sort group
         * 0.
         */
        private String cycleType = "大运";
        private int cycleIndex = 0;
        private String cycleName = "";
        /**
         * The default luck value "平" is also the fallback fromJson uses when "luck" is JSON null.
         */
        private String luck = "平";
        private String description = "";
        private int year = 0;
        /**
         * Left null by default. toJson omits the key entirely while this is null or empty.
         */
        private String journalId;

        public EventRecord() {}

        /**
         * Stores the arguments exactly as given, nulls included. journalId stays null.
         */
        public EventRecord(String cycleType, int cycleIndex, String cycleName,
                           String luck, String description, int year) {
            this.cycleType = cycleType;
            this.cycleIndex = cycleIndex;
            this.cycleName = cycleName;
            this.luck = luck;
            this.description = description;
            this.year = year;
        }

        public String getCycleType() { return cycleType; }
        public void setCycleType(String cycleType) { this.cycleType = cycleType; }
        public int getCycleIndex() { return cycleIndex; }
        public void setCycleIndex(int cycleIndex) { this.cycleIndex = cycleIndex; }
        public String getCycleName() { return cycleName; }
        public void setCycleName(String cycleName) { this.cycleName = cycleName; }
        public String getLuck() { return luck; }
        public void setLuck(String luck) { this.luck = luck; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public int getYear() { return year; }
        public void setYear(int year) { this.year = year; }
        public String getJournalId() { return journalId; }
        public void setJournalId(String journalId) { this.journalId = journalId; }

        public String summary() {
            // Plain string concatenation, so a null part prints as "null". For example, cycleName
            // "A" with description "B" gives "A B".
            return cycleName + " " + description;
        }

        /**
         * 判断两个事件是否为同一条（用于去重）。
         * 比较 cycleType + cycleIndex + year + cycleName + description。
         */
        public static boolean sameEvent(EventRecord a, EventRecord b) {
            // Two null arguments also give false. luck and journalId are not compared, so records
            // that differ only in those count as the same event.
            if (a == null || b == null) return false;
            // A null cycleType matches only another null; otherwise String.equals decides.
            // cycleName and description use the same rule.
            boolean cycleTypeMatch = a.cycleType != null ? a.cycleType.equals(b.cycleType) : b.cycleType == null;
            boolean cycleNameMatch = a.cycleName != null ? a.cycleName.equals(b.cycleName) : b.cycleName == null;
            boolean descMatch = a.description != null ? a.description.equals(b.description) : b.description == null;
            return cycleTypeMatch && a.cycleIndex == b.cycleIndex && a.year == b.year
                    && cycleNameMatch && descMatch;
        }

        public com.fasterxml.jackson.databind.node.ObjectNode toJson() {
            // String fields that are null are written as JSON null. journalId is the only field
            // left out when empty.
            com.fasterxml.jackson.databind.node.ObjectNode node = MAPPER.createObjectNode();
            node.put("cycleType", cycleType);
            node.put("cycleIndex", cycleIndex);
            node.put("cycleName", cycleName);
            node.put("luck", luck);
            node.put("description", description);
            node.put("year", year);
            if (journalId != null && !journalId.isEmpty()) {
                node.put("journalId", journalId);
            }
            return node;
        }

        public static EventRecord fromJson(JsonNode node) {
            EventRecord rec = new EventRecord();
            if (node == null) return rec;
            // Each field is set only when its key is present. On a JSON null, Jackson's
            // asText(default) returns the given default, so a null cycleType becomes "大运".
            if (node.has("cycleType")) rec.setCycleType(node.get("cycleType").asText("大运"));
            // asInt(0) also parses numeric text, so "4" becomes 4. Non-numeric text or null gives
            // 0.
            if (node.has("cycleIndex")) rec.setCycleIndex(node.get("cycleIndex").asInt(0));
            if (node.has("cycleName")) rec.setCycleName(node.get("cycleName").asText(""));
            if (node.has("luck")) rec.setLuck(node.get("luck").asText("平"));
            if (node.has("description")) rec.setDescription(node.get("description").asText(""));
            if (node.has("year")) rec.setYear(node.get("year").asInt(0));
            // asText(null) keeps journalId null for a JSON null value, which toJson then omits.
            if (node.has("journalId")) rec.setJournalId(node.get("journalId").asText(null));
            return rec;
        }

        // ================================================================
        // 排序辅助方法
        // ================================================================

        /**
         * 判断 cycleType 属于大周期还是流年类型。
         * - "大运" / "decade" → 大周期（0）
         * - "流年" / "yearly" → 流年（1）
         * - 其他 → 其他（2）
         */
        private static int cycleGroup(String cycleType) {
            // The yearly test runs first. The English names ignore case while the Chinese ones
            // must match exactly. A null cycleType fails all four tests and falls into group 2.
            if ("流年".equals(cycleType) || "yearly".equalsIgnoreCase(cycleType)) return 1;
            if ("大运".equals(cycleType) || "decade".equalsIgnoreCase(cycleType)) return 0;
            return 2;
        }

        /**
         * 取排序用的时间键。
         * - 大周期：使用 cycleIndex（大运序号）
         * - 流年：使用 year（若有效）否则 fallback 到 cycleIndex
         */
        private static int timeKey(EventRecord e) {
            // Yearly events use year when it is positive, otherwise cycleIndex. For example, year
            // 0 with cycleIndex 3 gives key 3, while year 12 gives key 12. Both kinds of key are
            // then compared on the same scale.
            if (cycleGroup(e.getCycleType()) == 1) {
                return e.getYear() > 0 ? e.getYear() : e.getCycleIndex();
            }
            // Groups 0 and 2 sort by cycleIndex alone and ignore year.
            return e.getCycleIndex();
        }

        /**
         * 对事件列表按 大周期 → 流年 排序后输出。
         * 规则：第一层按 cycleGroup（大运 < 流年），第二层按 timeKey 升序。
         */
        public static void sortRecords(List<EventRecord> records) {
            // Null, empty and one-element lists are left untouched.
            if (records == null || records.size() < 2) return;
            // Sorts in place. For an ArrayList, such as the one built in fromJson, List.sort is
            // stable, so records with equal group and key keep their original order.
            records.sort((a, b) -> {
                int groupA = cycleGroup(a.getCycleType());
                int groupB = cycleGroup(b.getCycleType());
                // Group decides first. For example, [流年 year 5, 大运 index 2, other index 0, 大运
                // index 1] becomes 大运 1, 大运 2, 流年 5, other 0.
                if (groupA != groupB) return Integer.compare(groupA, groupB);
                // Integer.compare is used rather than subtraction, so large or negative keys
                // cannot overflow and invert the order.
                return Integer.compare(timeKey(a), timeKey(b));
            });
        }
    }
}
