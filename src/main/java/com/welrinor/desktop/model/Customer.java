/*
 * Mutable record for one customer, carrying birth data, places and coordinates, archive and case
 * fields, contacts, timestamps and sharing fields. Data comes in through fromSnapshot, which takes
 * a context map whose nested snapshot may be a Map or JSON text, or through fromJson, which reads
 * a full JsonNode. It goes out through toJson. copyWith merges two records into a new one, letting
 * non-null fields of the argument win. The constructor stamps both timestamps with the current
 * time. Absent coordinates fall back to 120.0 longitude and 30.0 latitude, and scope falls back to
 * PRIVATE, both here and in fromJson.
 */
package com.welrinor.desktop.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

/** 客户数据模型，字段与云端 API 响应保持一致。 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {

    /**
     * fromJson stores an empty string when the key is absent; generateId produces a 33-character
     * value starting with C.
     */
    private String id;

    // ========== 基本信息 ==========
    private String name;
    private String gender;
    private String birthType;
    private String birthDate;
    private String lunarBirthDate;
    private String birthTime;

    // ========== 地点信息 ==========
    private String birthPlace;
    private String currentResidence;
    /**
     * These defaults come from the field initializers for new objects and from the matching
     * fallbacks in fromJson; fromSnapshot leaves the residence pair at these values because it
     * never reads them.
     */
    private double birthPlaceLongitude = 120.0;
    private double birthPlaceLatitude = 30.0;
    private double currentResidenceLongitude = 120.0;
    private double currentResidenceLatitude = 30.0;

    // ========== 真太阳时 / 日出日落 ==========
    private String trueSolarTime;
    private String sunriseTime;
    private String sunsetTime;

    // ========== 客户归档 ==========
    private String occupation;
    private String category;
    private String remarks;

    // ========== 案例管理 ==========
    private String caseType;
    private String caseTags;
    private String analysisSummary;
    /**
     * All LocalDateTime fields are written by toJson as ISO text and read back by parseDateTime.
     */
    private LocalDateTime lastAnalysisTime;

    // ========== 联系方式 ==========
    private String phone;
    private String wechat;
    private String email;

    // ========== 来源 ==========
    private String source;

    // ========== 时间戳 ==========
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    // ========== 八字缩写展示 ==========
    private String eightCharDisplay;

    // ========== 首字母 ==========
    private String firstLetter;

    // ========== 出生时间整型字段 ==========
    private Integer birthYear;
    /**
     * Boxed so null can mean unknown; toJson writes JSON null for them and copyWith treats null as
     * not set.
     */
    private Integer birthMonth;
    private Integer birthDay;
    private Integer birthHour;
    private Integer birthMinute;

    // ========== 收藏 ==========
    private boolean isStarred = false;

    // ========== 云端共享字段 ==========
    /** 案例范围，默认 PRIVATE */
    private String scope = "PRIVATE";
    /** 作者ID */
    private Long authorId;
    /** 案例档次 */
    private String qualityTier;
    /** 案例档次标签 */
    private String qualityLabel;
    /** 解锁价格 */
    private Integer unlockPrice;

    /**
     * Both timestamps get the same instant here; the factories may later overwrite them.
     */
    public Customer() {
        LocalDateTime now = LocalDateTime.now();
        this.createTime = now;
        this.updateTime = now;
    }

    /**
     * 从云端 Map 转换为 Customer 对象。
     * 将 customerId → id, customerName → name, customerSnapshot 字段展开到对应属性。
     */
    public static Customer fromSnapshot(Map<String, Object> ctx) {
        Customer c = new Customer();
        // Missing keys fall back to "" and "未知", but String.valueOf turns a key mapped to null
        // into the text "null".
        c.setId(String.valueOf(ctx.getOrDefault("customerId", "")));
        c.setName(String.valueOf(ctx.getOrDefault("customerName", "未知")));
        Object snapObj = ctx.get("customerSnapshot");
        // A null snapshot, or one whose text is "null", returns the customer with only id and name
        // filled in, and every other field keeps the constructor defaults.
        if (snapObj == null || "null".equals(String.valueOf(snapObj))) {
            return c;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode snap;
            // The snapshot may already be a parsed Map, which is converted to a tree directly;
            // anything else is treated as JSON text and parsed.
            if (snapObj instanceof Map) {
                snap = mapper.valueToTree(snapObj);
            } else {
                snap = mapper.readTree(String.valueOf(snapObj));
            }
            // path() returns a missing node for absent keys and asText(null) turns missing or
            // JSON-null values into Java null; a numeric value comes back as its text.
            c.setGender(snap.path("gender").asText(null));
            c.setBirthType(snap.path("birthType").asText(null));
            c.setBirthDate(snap.path("birthDate").asText(null));
            c.setBirthTime(snap.path("birthTime").asText(null));
            c.setBirthPlace(snap.path("birthPlace").asText(null));
            c.setCategory(snap.path("category").asText(null));
            c.setEightCharDisplay(snap.path("eightCharDisplay").asText(null));
            // Numbers are set only when the key exists and is not JSON null, so absent values
            // leave the fields null or at their coordinate defaults. asInt on non-numeric text
            // yields 0.
            if (!snap.path("birthYear").isMissingNode() && !snap.path("birthYear").isNull()) c.setBirthYear(snap.path("birthYear").asInt());
            if (!snap.path("birthMonth").isMissingNode() && !snap.path("birthMonth").isNull()) c.setBirthMonth(snap.path("birthMonth").asInt());
            if (!snap.path("birthDay").isMissingNode() && !snap.path("birthDay").isNull()) c.setBirthDay(snap.path("birthDay").asInt());
            if (!snap.path("birthHour").isMissingNode() && !snap.path("birthHour").isNull()) c.setBirthHour(snap.path("birthHour").asInt());
            if (!snap.path("birthMinute").isMissingNode() && !snap.path("birthMinute").isNull()) c.setBirthMinute(snap.path("birthMinute").asInt());
            if (!snap.path("birthPlaceLongitude").isMissingNode() && !snap.path("birthPlaceLongitude").isNull()) c.setBirthPlaceLongitude(snap.path("birthPlaceLongitude").asDouble());
            if (!snap.path("birthPlaceLatitude").isMissingNode() && !snap.path("birthPlaceLatitude").isNull()) c.setBirthPlaceLatitude(snap.path("birthPlaceLatitude").asDouble());
            if (!snap.path("trueSolarTime").isMissingNode() && !snap.path("trueSolarTime").isNull()) c.setTrueSolarTime(snap.path("trueSolarTime").asText(null));
        } catch (Exception e) {
            System.err.println("[Customer] 解析 customerSnapshot 失败: " + e.getMessage());
        }
        return c;
    }

    /**
     * 生成以 C 开头、后接去掉连字符的 UUID 的 ID
     */
    public static String generateId() {
        // UUID text has 36 characters including 4 hyphens; removing them leaves 32 hex digits, so
        // the id is 33 characters long.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return "C" + uuid;
    }

    /**
     * 从 Jackson JsonNode 构建 Customer 对象
     */
    public static Customer fromJson(JsonNode json) {
        // Both a Java null and a JSON null yield null rather than an empty customer, so callers
        // must check the result.
        if (json == null || json.isNull()) return null;
        Customer c = new Customer();
        c.id = JsonUtils.getText(json, "id", "");
        c.name = JsonUtils.getText(json, "name", null);
        c.gender = JsonUtils.getText(json, "gender", null);
        c.birthType = JsonUtils.getText(json, "birthType", null);
        c.birthDate = JsonUtils.getText(json, "birthDate", null);
        c.lunarBirthDate = JsonUtils.getText(json, "lunarBirthDate", null);
        c.birthTime = JsonUtils.getText(json, "birthTime", null);
        c.birthPlace = JsonUtils.getText(json, "birthPlace", null);
        c.currentResidence = JsonUtils.getText(json, "currentResidence", null);
        c.birthPlaceLongitude = JsonUtils.getDouble(json, "birthPlaceLongitude", 120.0);
        c.birthPlaceLatitude = JsonUtils.getDouble(json, "birthPlaceLatitude", 30.0);
        c.currentResidenceLongitude = JsonUtils.getDouble(json, "currentResidenceLongitude", 120.0);
        c.currentResidenceLatitude = JsonUtils.getDouble(json, "currentResidenceLatitude", 30.0);
        c.trueSolarTime = JsonUtils.getText(json, "trueSolarTime", null);
        c.sunriseTime = JsonUtils.getText(json, "sunriseTime", null);
        c.sunsetTime = JsonUtils.getText(json, "sunsetTime", null);
        c.occupation = JsonUtils.getText(json, "occupation", null);
        c.category = JsonUtils.getText(json, "category", null);
        c.remarks = JsonUtils.getText(json, "remarks", null);
        c.caseType = JsonUtils.getText(json, "caseType", null);
        c.caseTags = JsonUtils.getText(json, "caseTags", null);
        c.analysisSummary = JsonUtils.getText(json, "analysisSummary", null);
        c.lastAnalysisTime = parseDateTime(JsonUtils.getText(json, "lastAnalysisTime", null));
        c.phone = JsonUtils.getText(json, "phone", null);
        c.wechat = JsonUtils.getText(json, "wechat", null);
        c.email = JsonUtils.getText(json, "email", null);
        c.source = JsonUtils.getText(json, "source", null);
        c.createTime = parseDateTime(JsonUtils.getText(json, "createTime", null));
        c.updateTime = parseDateTime(JsonUtils.getText(json, "updateTime", null));
        c.eightCharDisplay = JsonUtils.getText(json, "eightCharDisplay", null);
        c.firstLetter = JsonUtils.getText(json, "firstLetter", null);
        c.birthYear = nullableInt(json, "birthYear");
        c.birthMonth = nullableInt(json, "birthMonth");
        c.birthDay = nullableInt(json, "birthDay");
        c.birthHour = nullableInt(json, "birthHour");
        c.birthMinute = nullableInt(json, "birthMinute");
        c.isStarred = JsonUtils.getBoolean(json, "isStarred", false);
        c.scope = JsonUtils.getText(json, "scope", "PRIVATE");
        // Set only for a present, non-null value, so a missing authorId stays null instead of
        // becoming 0.
        if (json.has("authorId") && !json.get("authorId").isNull()) {
            c.authorId = json.get("authorId").asLong();
        }
        c.qualityTier = JsonUtils.getText(json, "qualityTier", null);
        c.qualityLabel = JsonUtils.getText(json, "qualityLabel", null);
        if (json.has("unlockPrice") && !json.get("unlockPrice").isNull()) {
            c.unlockPrice = json.get("unlockPrice").asInt();
        }
        // Missing or unparsable timestamps fall back to the current time; the two now() calls are
        // separate, so the two values can differ slightly.
        if (c.createTime == null) c.createTime = LocalDateTime.now();
        if (c.updateTime == null) c.updateTime = LocalDateTime.now();
        return c;
    }

    /**
     * 将 Customer 对象转换为 JSON ObjectNode
     */
    public ObjectNode toJson() {
        // Text and boxed fields are written as explicit JSON nulls rather than left out, so every
        // key except authorId and qualityTier is always present.
        ObjectNode node = JsonUtils.getMapper().createObjectNode();
        node.put("id", id);
        putText(node, "name", name);
        putText(node, "gender", gender);
        putText(node, "birthType", birthType);
        putText(node, "birthDate", birthDate);
        putText(node, "lunarBirthDate", lunarBirthDate);
        putText(node, "birthTime", birthTime);
        putText(node, "birthPlace", birthPlace);
        putText(node, "currentResidence", currentResidence);
        // Coordinates are always written, including the 120.0/30.0 defaults.
        node.put("birthPlaceLongitude", birthPlaceLongitude);
        node.put("birthPlaceLatitude", birthPlaceLatitude);
        node.put("currentResidenceLongitude", currentResidenceLongitude);
        node.put("currentResidenceLatitude", currentResidenceLatitude);
        putText(node, "trueSolarTime", trueSolarTime);
        putText(node, "sunriseTime", sunriseTime);
        putText(node, "sunsetTime", sunsetTime);
        putText(node, "occupation", occupation);
        putText(node, "category", category);
        putText(node, "remarks", remarks);
        putText(node, "caseType", caseType);
        putText(node, "caseTags", caseTags);
        putText(node, "analysisSummary", analysisSummary);
        // formatDateTime produces the ISO text that parseDateTime reads back, so these values
        // survive a toJson/fromJson round trip.
        putText(node, "lastAnalysisTime", formatDateTime(lastAnalysisTime));
        putText(node, "phone", phone);
        putText(node, "wechat", wechat);
        putText(node, "email", email);
        putText(node, "source", source);
        putText(node, "createTime", formatDateTime(createTime));
        putText(node, "updateTime", formatDateTime(updateTime));
        putText(node, "eightCharDisplay", eightCharDisplay);
        putText(node, "firstLetter", firstLetter);
        putNullableInt(node, "birthYear", birthYear);
        putNullableInt(node, "birthMonth", birthMonth);
        putNullableInt(node, "birthDay", birthDay);
        putNullableInt(node, "birthHour", birthHour);
        putNullableInt(node, "birthMinute", birthMinute);
        node.put("isStarred", isStarred);
        putText(node, "scope", scope);
        // authorId is left out when null and qualityTier when null or empty. qualityLabel and
        // unlockPrice are not written here, so a round trip through toJson and fromJson leaves
        // those two null.
        if (authorId != null) node.put("authorId", authorId);
        if (qualityTier != null && !qualityTier.isEmpty()) node.put("qualityTier", qualityTier);
        return node;
    }

    /**
     * 创建副本：other 中非空的字段覆盖当前字段
     */
    public Customer copyWith(Customer other) {
        // With a null argument the same instance is returned, not a copy, so later changes to the
        // result also change this object.
        if (other == null) return this;
        Customer c = new Customer();
        // Only null falls back to this object's value, so an empty string in other replaces a
        // filled value; for example a name of "abc" becomes "".
        c.id = other.id != null ? other.id : this.id;
        c.name = other.name != null ? other.name : this.name;
        c.gender = other.gender != null ? other.gender : this.gender;
        c.birthType = other.birthType != null ? other.birthType : this.birthType;
        c.birthDate = other.birthDate != null ? other.birthDate : this.birthDate;
        c.lunarBirthDate = other.lunarBirthDate != null ? other.lunarBirthDate : this.lunarBirthDate;
        c.birthTime = other.birthTime != null ? other.birthTime : this.birthTime;
        c.birthPlace = other.birthPlace != null ? other.birthPlace : this.birthPlace;
        c.currentResidence = other.currentResidence != null ? other.currentResidence : this.currentResidence;
        // Coordinates are primitives that cannot be null, so they come from other only together
        // with the place they belong to.
        c.birthPlaceLongitude = other.birthPlace != null ? other.birthPlaceLongitude : this.birthPlaceLongitude;
        c.birthPlaceLatitude = other.birthPlace != null ? other.birthPlaceLatitude : this.birthPlaceLatitude;
        c.currentResidenceLongitude = other.currentResidence != null ? other.currentResidenceLongitude : this.currentResidenceLongitude;
        c.currentResidenceLatitude = other.currentResidence != null ? other.currentResidenceLatitude : this.currentResidenceLatitude;
        c.trueSolarTime = other.trueSolarTime != null ? other.trueSolarTime : this.trueSolarTime;
        c.sunriseTime = other.sunriseTime != null ? other.sunriseTime : this.sunriseTime;
        c.sunsetTime = other.sunsetTime != null ? other.sunsetTime : this.sunsetTime;
        c.occupation = other.occupation != null ? other.occupation : this.occupation;
        c.category = other.category != null ? other.category : this.category;
        c.remarks = other.remarks != null ? other.remarks : this.remarks;
        c.caseType = other.caseType != null ? other.caseType : this.caseType;
        c.caseTags = other.caseTags != null ? other.caseTags : this.caseTags;
        c.analysisSummary = other.analysisSummary != null ? other.analysisSummary : this.analysisSummary;
        c.lastAnalysisTime = other.lastAnalysisTime != null ? other.lastAnalysisTime : this.lastAnalysisTime;
        c.phone = other.phone != null ? other.phone : this.phone;
        c.wechat = other.wechat != null ? other.wechat : this.wechat;
        c.email = other.email != null ? other.email : this.email;
        c.source = other.source != null ? other.source : this.source;
        // Unlike the factories, a null from both sides is kept here, overwriting the constructor's
        // current-time stamp.
        c.createTime = other.createTime != null ? other.createTime : this.createTime;
        c.updateTime = other.updateTime != null ? other.updateTime : this.updateTime;
        c.eightCharDisplay = other.eightCharDisplay != null ? other.eightCharDisplay : this.eightCharDisplay;
        c.firstLetter = other.firstLetter != null ? other.firstLetter : this.firstLetter;
        c.birthYear = other.birthYear != null ? other.birthYear : this.birthYear;
        c.birthMonth = other.birthMonth != null ? other.birthMonth : this.birthMonth;
        c.birthDay = other.birthDay != null ? other.birthDay : this.birthDay;
        c.birthHour = other.birthHour != null ? other.birthHour : this.birthHour;
        c.birthMinute = other.birthMinute != null ? other.birthMinute : this.birthMinute;
        // isStarred always comes from other. scope, authorId, qualityTier, qualityLabel and
        // unlockPrice follow the same non-null override rule as the fields above.
        c.isStarred = other.isStarred;
        c.scope = other.scope != null ? other.scope : this.scope;
        c.authorId = other.authorId != null ? other.authorId : this.authorId;
        c.qualityTier = other.qualityTier != null ? other.qualityTier : this.qualityTier;
        c.qualityLabel = other.qualityLabel != null ? other.qualityLabel : this.qualityLabel;
        c.unlockPrice = other.unlockPrice != null ? other.unlockPrice : this.unlockPrice;
        return c;
    }

    // ========== Jackson JsonNode 辅助方法 ==========

    private static LocalDateTime parseDateTime(String iso) {
        // Null or empty input gives null without trying to parse.
        if (iso == null || iso.isEmpty()) return null;
        try {
            // Expects the ISO local form with no offset, such as the text formatDateTime produces;
            // anything else, including text with a zone offset or a date without a time, fails and
            // gives null.
            return LocalDateTime.parse(iso);
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatDateTime(LocalDateTime dt) {
        return dt != null ? dt.toString() : null;
    }

    private static Integer nullableInt(JsonNode n, String key) {
        // get() returns null for an absent key, so missing and JSON-null values both map to null;
        // other values go through asInt, which yields 0 for non-numeric text.
        JsonNode v = n != null ? n.get(key) : null;
        return (v != null && !v.isNull()) ? v.asInt() : null;
    }

    private static void putText(ObjectNode node, String key, String value) {
        // Writes an explicit JSON null instead of omitting the key.
        if (value == null) node.putNull(key);
        else node.put(key, value);
    }

    private static void putNullableInt(ObjectNode node, String key, Integer value) {
        if (value == null) node.putNull(key);
        else node.put(key, value);
    }

    // ========== Getter / Setter ==========

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthType() { return birthType; }
    public void setBirthType(String birthType) { this.birthType = birthType; }
    public String getBirthDate() { return birthDate; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public String getLunarBirthDate() { return lunarBirthDate; }
    public void setLunarBirthDate(String v) { this.lunarBirthDate = v; }
    public String getBirthTime() { return birthTime; }
    public void setBirthTime(String birthTime) { this.birthTime = birthTime; }

    public String getBirthPlace() {
        // 去掉末尾括号中的坐标后缀，正常地名原样返回。
        if (birthPlace == null) return null;
        // Only the trimmed copy is inspected; when no suffix is removed, the untrimmed stored
        // value is returned.
        String patterned = birthPlace.trim();
        int idx = patterned.lastIndexOf('(');
        // idx must be greater than 0, so a value starting with "(" is never stripped.
        if (idx > 0) {
            String suffix = patterned.substring(idx);
            // The suffix must consist only of E, W, N, S, digits, dots, commas, whitespace, plus
            // or minus inside parentheses. For example, "Hangzhou (E120.15, N30.28)" returns
            // "Hangzhou", while "Hangzhou (West Lake)" is returned unchanged.
            if (suffix.matches("\\([EWNSEWS\\d.,\\s+-]+\\)")) {
                String stripped = patterned.substring(0, idx).trim();
                // If nothing remains before the parenthesis, the stored value is returned as-is.
                // toJson and copyWith read the field directly, so the suffix still appears there.
                return stripped.isEmpty() ? birthPlace : stripped;
            }
        }
        return birthPlace;
    }
    public void setBirthPlace(String birthPlace) { this.birthPlace = birthPlace; }
    public String getCurrentResidence() { return currentResidence; }
    public void setCurrentResidence(String currentResidence) { this.currentResidence = currentResidence; }
    public double getBirthPlaceLongitude() { return birthPlaceLongitude; }
    public void setBirthPlaceLongitude(double v) { this.birthPlaceLongitude = v; }
    public double getBirthPlaceLatitude() { return birthPlaceLatitude; }
    public void setBirthPlaceLatitude(double v) { this.birthPlaceLatitude = v; }
    public double getCurrentResidenceLongitude() { return currentResidenceLongitude; }
    public void setCurrentResidenceLongitude(double v) { this.currentResidenceLongitude = v; }
    public double getCurrentResidenceLatitude() { return currentResidenceLatitude; }
    public void setCurrentResidenceLatitude(double v) { this.currentResidenceLatitude = v; }
    public String getTrueSolarTime() { return trueSolarTime; }
    public void setTrueSolarTime(String trueSolarTime) { this.trueSolarTime = trueSolarTime; }
    public String getSunriseTime() { return sunriseTime; }
    public void setSunriseTime(String sunriseTime) { this.sunriseTime = sunriseTime; }
    public String getSunsetTime() { return sunsetTime; }
    public void setSunsetTime(String sunsetTime) { this.sunsetTime = sunsetTime; }
    public String getOccupation() { return occupation; }
    public void setOccupation(String occupation) { this.occupation = occupation; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public String getCaseType() { return caseType; }
    public void setCaseType(String caseType) { this.caseType = caseType; }
    public String getCaseTags() { return caseTags; }
    public void setCaseTags(String caseTags) { this.caseTags = caseTags; }
    public String getAnalysisSummary() { return analysisSummary; }
    public void setAnalysisSummary(String analysisSummary) { this.analysisSummary = analysisSummary; }
    public LocalDateTime getLastAnalysisTime() { return lastAnalysisTime; }
    public void setLastAnalysisTime(LocalDateTime lastAnalysisTime) { this.lastAnalysisTime = lastAnalysisTime; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getWechat() { return wechat; }
    public void setWechat(String wechat) { this.wechat = wechat; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public LocalDateTime getCreateTime() { return createTime; }
    public void setCreateTime(LocalDateTime createTime) { this.createTime = createTime; }
    public LocalDateTime getUpdateTime() { return updateTime; }
    public void setUpdateTime(LocalDateTime updateTime) { this.updateTime = updateTime; }
    public String getEightCharDisplay() { return eightCharDisplay; }
    public void setEightCharDisplay(String eightCharDisplay) { this.eightCharDisplay = eightCharDisplay; }
    public String getFirstLetter() { return firstLetter; }
    public void setFirstLetter(String firstLetter) { this.firstLetter = firstLetter; }
    public Integer getBirthYear() { return birthYear; }
    public void setBirthYear(Integer birthYear) { this.birthYear = birthYear; }
    public Integer getBirthMonth() { return birthMonth; }
    public void setBirthMonth(Integer birthMonth) { this.birthMonth = birthMonth; }
    public Integer getBirthDay() { return birthDay; }
    public void setBirthDay(Integer birthDay) { this.birthDay = birthDay; }
    public Integer getBirthHour() { return birthHour; }
    public void setBirthHour(Integer birthHour) { this.birthHour = birthHour; }
    public Integer getBirthMinute() { return birthMinute; }
    public void setBirthMinute(Integer birthMinute) { this.birthMinute = birthMinute; }
    public boolean isStarred() { return isStarred; }
    public void setStarred(boolean starred) { this.isStarred = starred; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public Long getAuthorId() { return authorId; }
    public void setAuthorId(Long authorId) { this.authorId = authorId; }
    public String getQualityTier() { return qualityTier; }
    public void setQualityTier(String qualityTier) { this.qualityTier = qualityTier; }
    public String getQualityLabel() { return qualityLabel; }
    public void setQualityLabel(String qualityLabel) { this.qualityLabel = qualityLabel; }
    public Integer getUnlockPrice() { return unlockPrice; }
    public void setUnlockPrice(Integer unlockPrice) { this.unlockPrice = unlockPrice; }
}
