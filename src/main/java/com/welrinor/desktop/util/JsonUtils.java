package com.welrinor.desktop.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 处理工具类 —— 统一使用 Jackson ObjectMapper。
 *
 * <h3>设计原则</h3>
 * <ul>
 *   <li>全局共享线程安全的 {@link ObjectMapper} 单例，避免重复创建开销</li>
 *   <li>{@link com.fasterxml.jackson.datatype.jsr310.JavaTimeModule} —— 支持 Instant / LocalDateTime / LocalDate 等 Java 8+ 时间类型</li>
 *   <li>{@link SerializationFeature#INDENT_OUTPUT} —— 美化输出格式，方便调试和日志打印</li>
 * </ul>
 *
 * <h3>核心方法</h3>
 * <table>
 *   <tr><td>{@link #parseTree(String)}</td><td>解析 JSON 字符串 → {@link JsonNode} 树</td></tr>
 *   <tr><td>{@link #unwrapData(String)}</td><td>解包后端 Response 信封 → 提取 data 节点</td></tr>
 *   <tr><td>{@link #toJson(Object)}</td><td>任意对象 → JSON 字符串（用于请求体序列化）</td></tr>
 *   <tr><td>{@link #getText(JsonNode, String)}</td><td>安全提取文本字段</td></tr>
 *   <tr><td>{@link #getInt(JsonNode, String, int)}</td><td>安全提取整数字段</td></tr>
 * </table>
 */
public final class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    /** 全局共享 ObjectMapper —— 线程安全，应用内所有 JSON 操作共用 */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .enable(SerializationFeature.INDENT_OUTPUT);

    private JsonUtils() {}

    /** 获取裸 ObjectMapper */
    public static ObjectMapper getMapper() {
        // This is the shared instance. Registering modules or toggling features on it changes the
        // behavior of every method here and of every other caller.
        return MAPPER;
    }

    // ═══════════════════════════════════════════════════════════════
    // 解析方法
    // ═══════════════════════════════════════════════════════════════

    /**
     * 解析 JSON 字符串为 {@link JsonNode} 树。
     *
     * <p>适用于已知结构但模型不固定的场景。</p>
     *
     * @param jsonStr JSON 字符串
     * @return 解析后的 JsonNode
     */
    public static JsonNode parseTree(String jsonStr) {
        try {
            return MAPPER.readTree(jsonStr);
        } catch (Exception e) {
            throw new RuntimeException("JSON 解析失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解包后端标准响应结构，提取 data 节点。
     *
     * <p>后端统一 Response 格式：
     * <pre>{@code
     * {
     *   "success": true,
     *   "message": "成功",
     *   "data": { ... 实际业务数据 ... },
     *   "error": ""
     * }
     * }</pre>
     * </p>
     *
     * <p>执行逻辑：
     * <ol>
     *   <li>解析 JSON 为树</li>
     *   <li>检查 {@code success} 字段，若为 false 则抛出 RuntimeException</li>
     *   <li>提取 {@code data} 字段返回；若 data 缺失或为 null，返回空 JSON 对象</li>
     * </ol>
     * </p>
     *
     * @param jsonStr 后端响应 JSON 字符串
     * @return data 节点（空 JSON 对象如果 data 缺失）
     * @throws RuntimeException 当 success=false 时抛出，包含后端 message 和 error
     */
    public static JsonNode unwrapData(String jsonStr) {
        JsonNode root = parseTree(jsonStr);
        // A missing success field, or one whose value does not convert to true, counts as failure,
        // so such a reply throws instead of returning data.
        boolean success = root.path("success").asBoolean(false);
        if (!success) {
            String message = root.path("message").asText("后端返回失败");
            String error = root.path("error").asText("");
            // Example: message "X" with error "" gives "X"; with error "E" it gives "X (E)". A
            // missing message uses the default text above.
            throw new RuntimeException(message + (error.isEmpty() ? "" : " (" + error + ")"));
        }
        JsonNode data = root.get("data");
        // Both an absent data field and an explicit JSON null become a new empty object, so
        // callers can read fields with the get helpers without null checks. A data array or scalar
        // is returned as is.
        return (data != null && !data.isNull()) ? data : MAPPER.createObjectNode();
    }

    /**
     * 解包后端响应并返回 data 的 JSON 字符串。
     *
     * <p>等价于 {@code toJson(unwrapData(jsonStr))}，
     * 供需要序列化后再反序列化的场景使用。</p>
     *
     * @param jsonStr 完整的后端响应 JSON
     * @return data 部分的 JSON 字符串
     */
    public static String serializeData(String jsonStr) {
        try {
            JsonNode dataNode = unwrapData(jsonStr);
            // A success=false reply thrown by unwrapData is caught below and rethrown with the
            // serialization prefix, so the backend message appears after that prefix and the
            // original exception becomes the cause.
            return MAPPER.writeValueAsString(dataNode);
        } catch (Exception e) {
            throw new RuntimeException("JSON 序列化失败: " + e.getMessage(), e);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 构造方法
    // ═══════════════════════════════════════════════════════════════

    /**
     * 创建可变的 ObjectNode（可变 JSON 对象树）。
     * 用于需要动态构建请求体的场景。
     */
    public static ObjectNode newObjectNode() {
        return MAPPER.createObjectNode();
    }

    /**
     * 创建可变的 ArrayNode（可变 JSON 数组树）。
     */
    public static ArrayNode newArrayNode() {
        return MAPPER.createArrayNode();
    }

    /**
     * 将任意对象序列化为 JSON 字符串。
     *
     * <p>适用于构建请求体。</p>
     *
     * @param obj 要序列化的对象（Map、POJO、List 等）
     * @return JSON 字符串
     */
    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException("JSON 序列化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 将 Map 序列化为 JSON 字符串（功能同 {@link #toJson(Object)}）。
     *
     * @param map 待序列化的 Map 对象
     * @return JSON 字符串
     */
    public static String toJson(Map<String, ?> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new RuntimeException("JSON 序列化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 序列化 JsonNode 为 JSON 字符串。
     * 与 {@link #toJson(Object)} 不同，序列化失败时不抛异常。
     *
     * @param node 可空的 JsonNode
     * @return JSON 字符串（序列化失败时返回 {@code String.valueOf(node)}）
     */
    public static String toJson(JsonNode node) {
        // Overload resolution picks this method for any argument statically typed as JsonNode, so
        // those calls never throw. A null node is written as the text null.
        try {
            return MAPPER.writeValueAsString(node);
        } catch (Exception e) {
            return String.valueOf(node);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 字段提取方法（安全提取 —— 缺失时返回默认值）
    // ═══════════════════════════════════════════════════════════════

    /**
     * 安全提取文本字段，缺失或为 null 时返回 fallback。
     *
     * @param node     JSON 节点
     * @param field    字段名
     * @param fallback 默认值
     * @return 字段的文本值，或 fallback
     */
    public static String getText(JsonNode node, String field, String fallback) {
        if (node == null) return fallback;
        // get returns null for a missing key and also when node is an array or a value node, so
        // those cases fall back too.
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) return fallback;
        return child.asText(fallback);
    }

    /**
     * 快捷重载：字段不存在时返回空字符串。
     */
    public static String getText(JsonNode node, String field) {
        return getText(node, field, "");
    }

    /**
     * 安全提取整数字段。
     *
     * @param node     JSON 节点
     * @param field    字段名
     * @param fallback 默认值
     * @return 字段的整数值，或 fallback
     */
    public static int getInt(JsonNode node, String field, int fallback) {
        if (node == null) return fallback;
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) return fallback;
        // asInt converts rather than checks. 3.9 becomes 3, the text "12" becomes 12, and text
        // that does not parse gives fallback.
        return child.asInt(fallback);
    }

    /**
     * 安全提取双精度字段。
     */
    public static double getDouble(JsonNode node, String field, double fallback) {
        if (node == null) return fallback;
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) return fallback;
        return child.asDouble(fallback);
    }

    /**
     * 安全提取布尔字段。
     */
    public static boolean getBoolean(JsonNode node, String field, boolean fallback) {
        if (node == null) return fallback;
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) return fallback;
        // Non-boolean values are converted. For example, the text "true" gives true, and an
        // integer gives true when it is non-zero.
        return child.asBoolean(fallback);
    }

    // ═══════════════════════════════════════════════════════════════
    // ObjectNode 字段写入辅助方法
    // ═══════════════════════════════════════════════════════════════

    /**
     * 向 ObjectNode 写入字符串列表字段。
     *
     * @param node   目标 ObjectNode
     * @param field  字段名
     * @param values 字符串列表（若为 null 则写入 JSON null）
     */
    public static void putStringList(ObjectNode node, String field, List<String> values) {
        if (values == null) {
            // A null list writes an explicit JSON null, so the field is present rather than
            // omitted.
            node.putNull(field);
            return;
        }
        // 直接使用 putPOJO 写入 List，让 Jackson 自动序列化为 JSON 数组
        node.putPOJO(field, values);
    }

    // ═══════════════════════════════════════════════════════════════
    // JsonNode → POJO / Map 转换
    // ═══════════════════════════════════════════════════════════════

    /**
     * 将 JsonNode 的指定字段转换为 Map&lt;String, Object&gt;。
     * 适用于从响应 JSON 树中提取嵌套对象字段，避免中间 String 序列化/反序列化。
     *
     * @param node  源 JsonNode
     * @param field 字段名
     * @return 解析后的 Map，字段缺失、为 null 或转换失败返回 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(JsonNode node, String field) {
        if (node == null) return null;
        try {
            JsonNode child = node.get(field);
            // A missing field, a JSON null and a conversion failure all return null, so callers
            // cannot tell them apart.
            if (child == null || child.isNull()) return null;
            // An array or scalar child cannot become a Map. Jackson throws, and the catch logs and
            // returns null.
            return MAPPER.convertValue(child, Map.class);
        } catch (Exception e) {
            logger.error("toMap 失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 将 JsonNode 直接转换为 Map&lt;String, Object&gt;。
     * 适用于已提取出目标 JsonNode 子节点的场景。
     *
     * @param node 目标 JsonNode
     * @return 解析后的 Map，node 为 null 或转换失败返回 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JsonNode node) {
        if (node == null || node.isNull()) return null;
        try {
            return MAPPER.convertValue(node, Map.class);
        } catch (Exception e) {
            logger.error("nodeToMap 失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 将 JsonNode 的指定字段转换为 List&lt;Map&lt;String, Object&gt;&gt;。
     * 适用于从响应 JSON 树中提取嵌套数组字段。
     *
     * @param node  源 JsonNode
     * @param field 字段名
     * @return 解析后的 List，字段缺失、为 null 或转换失败返回空列表
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getList(JsonNode node, String field) {
        // Every empty result is a new mutable list, never null.
        if (node == null) return new java.util.ArrayList<>();
        try {
            JsonNode child = node.get(field);
            if (child == null || child.isNull()) return new java.util.ArrayList<>();
            // The declared element type is unchecked: elements keep whatever type Jackson maps
            // them to.
            return MAPPER.convertValue(child, List.class);
        } catch (Exception e) {
            logger.error("toList 失败: {}", e.getMessage(), e);
            return new java.util.ArrayList<>();
        }
    }
}
