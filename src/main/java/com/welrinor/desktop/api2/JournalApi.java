/*
 * Calls the journal REST endpoints under /api/v1/journal through one DesktopApiGateway. Each
 * method builds a path and an optional JSON body, sends them, and passes the reply to
 * parseResponse. parseResponse throws when the body cannot be parsed or has success false;
 * otherwise it returns the data node. Callers turn that node into models, maps or strings. List
 * methods return an empty list when data is absent or not an array.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvero.solar.SolarDay;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.JournalEntry;
import com.welrinor.desktop.model.JournalPerson;
import com.welrinor.desktop.util.JsonUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日记模块 API 客户端
 */
public class JournalApi {

    private final DesktopApiGateway api;
    private static final String BASE_PATH = "/api/v1/journal";

    public JournalApi() {
        this.api = new DesktopApiGateway();
    }

    // ================== Agreement ==================

    /** 获取日记协议 */
    public Map<String, Object> getAgreement() {
        String responseBody = api.getJson(BASE_PATH + "/agreement");
        JsonNode data = parseResponse(responseBody);
        return JsonUtils.toMap(data);
    }

    /** 同意日记协议 */
    public boolean agree(String agreementVersion) {
        Map<String, Object> body = new HashMap<>();
        if (agreementVersion != null) body.put("agreementVersion", agreementVersion);
        String responseBody = api.postJson(BASE_PATH + "/agreement/agree", JsonUtils.toJson(body));
        // Returns true whenever the reply has a data field, even JSON null. A failed request
        // throws instead of returning false.
        return parseResponse(responseBody) != null;
    }

    // ================== Persons ==================

    /** 获取人员列表 */
    public List<JournalPerson> listPersons() {
        String responseBody = api.getJson(BASE_PATH + "/persons");
        JsonNode data = parseResponse(responseBody);
        List<JournalPerson> result = new ArrayList<>();
        if (data != null && data.isArray()) {
            for (JsonNode item : data) result.add(JournalPerson.fromJson(item));
        }
        return result;
    }

    /** 获取未分配人员的记录 */
    public List<Map<String, Object>> listUnassignedRecords() {
        String responseBody = api.getJson(BASE_PATH + "/persons/records/unassigned");
        JsonNode data = parseResponse(responseBody);
        List<Map<String, Object>> result = new ArrayList<>();
        if (data != null && data.isArray()) {
            for (JsonNode item : data) result.add(JsonUtils.toMap(item));
        }
        return result;
    }

    /** 批量分配记录到人员 */
    public void assignRecords(String personId, List<String> customerIds) {
        Map<String, Object> body = new HashMap<>();
        body.put("customerIds", customerIds);
        // personId goes into the path as given, and the ids are sent in the body as a customerIds
        // array.
        String responseBody = api.postJson(BASE_PATH + "/persons/" + personId + "/records", JsonUtils.toJson(body));
        // The result is discarded; the call only makes a failed reply throw.
        parseResponse(responseBody);
    }

    /** 取消分配记录 */
    public void unassignRecord(String personId, String customerId) {
        // Both ids are placed in the path as given, without URL encoding.
        String responseBody = api.deleteJson(BASE_PATH + "/persons/" + personId + "/records/" + customerId);
        parseResponse(responseBody);
    }

    // ================== Entries ==================

    /** 获取日记列表 */
    public List<JournalEntry> listEntries() {
        String responseBody = api.getJson(BASE_PATH + "/entries");
        JsonNode data = parseResponse(responseBody);
        List<JournalEntry> result = new ArrayList<>();
        if (data != null && data.isArray()) {
            for (JsonNode item : data) result.add(JournalEntry.fromJson(item));
        }
        return result;
    }

    /** 保存日记（新建或更新） */
    public JournalEntry saveEntry(JournalEntry entry) {
        // An empty day label is computed from the entry date before sending. If that computation
        // fails, the label stays empty.
        if (entry.getDayGanZhi().isEmpty()) {
            entry.setDayGanZhi(dayGanZhi(entry.getEntryDate()));
        }
        String body = entry.toJson().toString();
        String responseBody;
        JsonNode data;
        // An empty id marks a new entry, so POST creates it; otherwise PUT updates /entries/{id}.
        // Either way the caller gets back the entry the server returns, not the argument.
        if (entry.getId().isEmpty()) {
            responseBody = api.postJson(BASE_PATH + "/entries", body);
            data = parseResponse(responseBody);
        } else {
            responseBody = api.putJson(BASE_PATH + "/entries/" + entry.getId(), body);
            data = parseResponse(responseBody);
        }
        // A reply without a data field counts as a failed save.
        if (data == null) throw new RuntimeException("保存失败");
        return JournalEntry.fromJson(data);
    }

    /** 删除日记 */
    public void deleteEntry(String id) {
        String responseBody = api.deleteJson(BASE_PATH + "/entries/" + id);
        parseResponse(responseBody);
    }

    // ================== Summaries ==================

    /** 获取总结 */
    public JsonNode getSummary(String scope, String period, String personId, String customerId) {
        // Only period is URL-encoded; scope is inserted as given. Both ids set gives
        // ?personId=a&customerId=b. Only customerId set gives ?customerId=b, with no leading &.
        StringBuilder path = new StringBuilder(BASE_PATH + "/summaries/" + scope + "/" + urlEncode(period));
        String query = "";
        if (personId != null && !personId.isEmpty()) query += "personId=" + urlEncode(personId);
        if (customerId != null && !customerId.isEmpty()) query += (query.isEmpty() ? "" : "&") + "customerId=" + urlEncode(customerId);
        // The query string is added only when at least one filter is non-empty.
        if (!query.isEmpty()) path.append("?").append(query);
        String responseBody = api.getJson(path.toString());
        return parseResponse(responseBody);
    }

    /** 导出日记 */
    public String exportEntries(String personId) {
        StringBuilder path = new StringBuilder(BASE_PATH + "/entries/export");
        if (personId != null && !personId.isEmpty()) path.append("?personId=").append(urlEncode(personId));
        String responseBody = api.getJson(path.toString());
        JsonNode data = parseResponse(responseBody);
        // A reply without a content field yields an empty string rather than null.
        return data != null && data.has("content") ? data.get("content").asText() : "";
    }

    /** 导出总结 */
    public String exportSummary(String scope, String value) {
        // scope goes into the path as given; only value is URL-encoded.
        String responseBody = api.getJson(BASE_PATH + "/summaries/" + scope + "/" + urlEncode(value) + "/export");
        JsonNode data = parseResponse(responseBody);
        return data != null && data.has("content") ? data.get("content").asText() : "";
    }

    // ================== Helpers ==================

    /** 计算日干支 */
    public static String dayGanZhi(LocalDate date) {
        try {
            SolarDay solar = SolarDay.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            // Takes the library's sixty-cycle day name and strips one trailing 日 if present.
            String gz = solar.getSixtyCycleDay().getName();
            if (gz.endsWith("日")) gz = gz.substring(0, gz.length() - 1);
            return gz;
        } catch (Exception e) {
            // Any failure, including a null date, yields an empty string.
            return "";
        }
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * 解析响应：校验 success 字段，提取 data 节点。
     */
    private static JsonNode parseResponse(String responseBody) {
        com.fasterxml.jackson.databind.JsonNode root = JsonUtils.parseTree(responseBody);
        if (root == null) {
            throw new RuntimeException("响应解析失败");
        }
        // A body with no success field passes; only an explicit false fails. The error text is the
        // message field, or 请求失败 when message is absent or JSON null.
        if (root.has("success") && !root.get("success").asBoolean()) {
            String message = (root.has("message") && !root.get("message").isNull())
                    ? root.get("message").asText() : "请求失败";
            throw new RuntimeException(message);
        }
        // Null when the reply has no data field, which callers treat as no data.
        return root.get("data");
    }
}
