/*
 * Keeps the user's settings as one Jackson object tree, loaded from preferences.json through
 * UserDataManager and shared through a lazily built singleton. Typed getters read a key from the
 * in-memory tree and fall back to a fixed default when the key is missing, null or unparsable.
 * Each setter writes the key, rewrites the whole file and then runs the callbacks registered for
 * that key on the calling thread. reload swaps in the file's current content without firing
 * callbacks. getAllPreferences and importPreferences turn the tree into a flat map and back,
 * leaving out the keys in SKIP_KEYS.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Preferences {
    // 日志记录器
    private static final Logger LOG = LoggerFactory.getLogger(Preferences.class);

    private static final String PREFERENCES_FILE = "preferences.json";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile Preferences INSTANCE;

    private final UserDataManager storage;
    /**
     * Holds the whole preference set. Every setter changes it in place before save writes it out,
     * and reload replaces it wholesale rather than merging.
     */
    private ObjectNode root;
    /**
     * Fixes the key order of the colour map. getWuXingColors walks only these keys, so it never
     * returns any other key, whatever else the stored object holds.
     */
    private static final Map<String, String> WU_XING_DEFAULTS = new LinkedHashMap<>();

    static {
        WU_XING_DEFAULTS.put("木", "#0F7B29");
        WU_XING_DEFAULTS.put("火", "#B63A3B");
        WU_XING_DEFAULTS.put("土", "#867424");
        WU_XING_DEFAULTS.put("金", "#A14F00");
        WU_XING_DEFAULTS.put("水", "#1C62B6");
    }

    // 轻量级 key 监听器
    private final Map<String, List<Runnable>> listeners = new HashMap<>();

    private Preferences() {
        storage = UserDataManager.getInstance();
        // A missing file, or one whose top level is not an object (for example an array), yields
        // an empty tree, so every getter then returns its default.
        JsonNode node = storage.readJson(PREFERENCES_FILE);
        if (node != null && node.isObject()) {
            root = (ObjectNode) node;
        } else {
            root = JsonUtils.newObjectNode();
        }
    }

    public static Preferences getInstance() {
        if (INSTANCE == null) {
            synchronized (Preferences.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Preferences();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 丢弃内存缓存并从 storage 重新加载（用于用户切换）。
     */
    public void reload() {
        // Listeners are not notified here, so views that cached values must read them again after
        // a user switch.
        JsonNode node = storage.readJson(PREFERENCES_FILE);
        if (node != null && node.isObject()) {
            root = (ObjectNode) node;
        } else {
            root = JsonUtils.newObjectNode();
        }
        LOG.debug("[Preferences] 已切换到当前用户偏好缓存");
    }

    private String getString(String key, String defaultValue) {
        JsonNode n = root.get(key);
        // Any non-null node is read as text, so a stored number 3 comes back as "3".
        return (n != null && !n.isNull()) ? n.asText() : defaultValue;
    }

    private void putString(String key, String value) {
        root.put(key, value);
        // Every single put rewrites the full file. save runs before notifyListeners, so a callback
        // that reads the file or the tree already sees the new value.
        save();
        notifyListeners(key);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        JsonNode n = root.get(key);
        if (n == null || n.isNull()) return defaultValue;
        // Text is matched without regard to case, so "TRUE" gives true. A number such as 1 is read
        // as "1" and therefore gives false.
        return n.isBoolean() ? n.asBoolean() : "true".equalsIgnoreCase(n.asText());
    }

    private void putBoolean(String key, boolean value) {
        root.put(key, value);
        save();
        notifyListeners(key);
    }

    private int getInt(String key, int defaultValue) {
        JsonNode n = root.get(key);
        if (n == null || n.isNull()) return defaultValue;
        // Other nodes go through their text form: the text "42" gives 42, while a stored 3.5 fails
        // to parse and yields the default.
        if (n.isInt()) return n.asInt();
        try {
            return Integer.parseInt(n.asText());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void putInt(String key, int value) {
        root.put(key, value);
        save();
        notifyListeners(key);
    }

    private double getDouble(String key, double defaultValue) {
        JsonNode n = root.get(key);
        if (n == null || n.isNull()) return defaultValue;
        // An int node falls through to parsing its text, so 5 becomes 5.0. Text that is not a
        // number returns the default.
        if (n.isDouble()) return n.asDouble();
        try {
            return Double.parseDouble(n.asText());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void putDouble(String key, double value) {
        root.put(key, value);
        save();
        notifyListeners(key);
    }

    private void save() {
        storage.writeJson(PREFERENCES_FILE, root);
    }

    public String getTheme() {
        return getString("theme", "火");
    }

    public void setTheme(String value) {
        putString("theme", value);
    }

    public boolean isFirstLaunch() {
        return getBoolean("firstLaunch", true);
    }

    public void setFirstLaunch(boolean value) {
        putBoolean("firstLaunch", value);
    }

    public boolean isUseTrueSolarTime() {
        return getBoolean("useTrueSolarTime", true);
    }

    public void setUseTrueSolarTime(boolean value) {
        putBoolean("useTrueSolarTime", value);
    }

    public String getPaiPanType() {
        return getString("paiPanType", "默认");
    }

    public void setPaiPanType(String value) {
        putString("paiPanType", value);
    }

    public boolean isAutoSave() {
        return getBoolean("autoSave", true);
    }

    public void setAutoSave(boolean value) {
        putBoolean("autoSave", value);
    }

    public int getCaseNameSeq() {
        return getInt("caseNameSeq", 0);
    }

    public void setCaseNameSeq(int value) {
        putInt("caseNameSeq", value);
    }

    public boolean isWatermarkPrivate() {
        return getBoolean("watermarkPrivate", true);
    }

    public void setWatermarkPrivate(boolean value) {
        putBoolean("watermarkPrivate", value);
    }

    public int getWatermarkPrivateLevel() {
        return getInt("watermarkPrivateLevel", 1);
    }

    public void setWatermarkPrivateLevel(int value) {
        putInt("watermarkPrivateLevel", value);
    }

    /**
     * Maps the watermark level to an opacity: 0 gives 0.04, 2 gives 0.10, and 1 or any other
     * value, negatives included, gives 0.06.
     */
    public static double getOpacityForLevel(int level) {
        switch (level) {
            case 0:
                return 0.04;
            case 2:
                return 0.10;
            default:
                return 0.06;
        }
    }

    public String getStyle() {
        // Stored names listed below are folded onto "Primer Light" or "Primer Dark", and any other
        // value passes through unchanged. This getter never rewrites the stored value itself.
        String s = getString("style", "Primer Light");
        switch (s) {
            case "Nord Light":
            case "Cupertino Light":
            case "木":
            case "火":
            case "土":
            case "金":
            case "水":
                return "Primer Light";
            case "Nord Dark":
            case "Cupertino Dark":
            case "Dracula":
                return "Primer Dark";
            default:
                return s;
        }
    }

    public void setStyle(String value) {
        putString("style", value);
    }

    public boolean isFlowPillarsOnRight() {
        return getBoolean("flowPillarsOnRight", false);
    }

    public void setFlowPillarsOnRight(boolean value) {
        putBoolean("flowPillarsOnRight", value);
    }

    public boolean isExpandGods() {
        return getBoolean("expandGods", false);
    }

    public void setExpandGods(boolean value) {
        putBoolean("expandGods", value);
    }

    public String getFortuneDisplayMode() {
        return getString("fortuneDisplayMode", "separate");
    }

    public void setFortuneDisplayMode(String value) {
        putString("fortuneDisplayMode", value);
    }

    public double getDefaultLongitude() {
        return getDouble("defaultLongitude", 116.4074);
    }

    public void setDefaultLongitude(double value) {
        putDouble("defaultLongitude", value);
    }

    public double getDefaultLatitude() {
        return getDouble("defaultLatitude", 39.9042);
    }

    public void setDefaultLatitude(double value) {
        putDouble("defaultLatitude", value);
    }

    public String getDefaultCityName() {
        return getString("defaultCityName", "北京 北京市 东城区");
    }

    public void setDefaultCityName(String value) {
        putString("defaultCityName", value);
    }

    public String getDefaultCountryCode() {
        return getString("defaultCountryCode", "CN");
    }

    public void setDefaultCountryCode(String value) {
        putString("defaultCountryCode", value);
    }

    public String getDefaultTimezone() {
        return getString("defaultTimezone", "Asia/Shanghai");
    }

    public void setDefaultTimezone(String value) {
        putString("defaultTimezone", value);
    }

    public String getReferralInstallUuid() {
        return getString("referral_install_uuid", "");
    }

    public void setReferralInstallUuid(String value) {
        // A null is stored as an empty string so that the getter and its default agree.
        putString("referral_install_uuid", value == null ? "" : value);
    }

    public String getReferralLastCode() {
        return getString("referral_last_code", "");
    }

    public void setReferralLastCode(String value) {
        putString("referral_last_code", value == null ? "" : value);
    }

    public long getReferralLastCodeAt() {
        // Accepts any numeric node read as a long, or text holding a number. Missing, null or
        // unparsable values give 0.
        JsonNode n = root.get("referral_last_code_at");
        if (n == null || n.isNull()) {
            return 0L;
        }
        if (n.isNumber()) {
            return n.asLong();
        }
        try {
            return Long.parseLong(n.asText());
        } catch (Exception e) {
            return 0L;
        }
    }

    public void setReferralLastCodeAt(long value) {
        // Written directly because there is no long put helper, but it keeps the same put, save,
        // notify order.
        root.put("referral_last_code_at", value);
        save();
        notifyListeners("referral_last_code_at");
    }

    public List<String> getWelrinorCategories() {
        JsonNode node = root.get("welrinor_categories");
        // Returns a fresh list on each call. Null elements are skipped and other elements are
        // taken by their text, so a stored 7 becomes "7". A missing or non-array value gives an
        // empty list.
        if (node != null && node.isArray()) {
            List<String> list = new ArrayList<>();
            for (JsonNode n : node) {
                if (n != null && !n.isNull()) {
                    list.add(n.asText());
                }
            }
            return list;
        }
        return new ArrayList<>();
    }

    public void setWelrinorCategories(List<String> categories) {
        // The list replaces the stored array wholesale. categories must be non-null or the loop
        // throws.
        ArrayNode array = JsonUtils.newArrayNode();
        for (String c : categories) {
            array.add(c);
        }
        root.set("welrinor_categories", array);
        save();
        notifyListeners("welrinor_categories");
    }

    public String getWelrinorSelectedCategory() {
        return getString("welrinor_selectedCategory", "");
    }

    public void setWelrinorSelectedCategory(String category) {
        putString("welrinor_selectedCategory", category);
    }

    public Map<String, String> getWuXingColors() {
        Map<String, String> colors = new LinkedHashMap<>();
        JsonNode colorsNode = root.get("wuXingColors");
        if (colorsNode != null && colorsNode.isObject()) {
            // Each default key is looked up in the stored object and falls back to its default
            // colour when absent or null. For example, a stored object holding only "火" still
            // yields all five entries.
            for (String key : WU_XING_DEFAULTS.keySet()) {
                JsonNode n = colorsNode.get(key);
                colors.put(key, (n != null && !n.isNull()) ? n.asText() : WU_XING_DEFAULTS.get(key));
            }
        } else {
            colors.putAll(WU_XING_DEFAULTS);
        }
        return colors;
    }

    public String getWuXingColor(String key) {
        // Keys outside the defaults never appear in getWuXingColors' result, so for them this
        // returns "#888888".
        return getWuXingColors().getOrDefault(key, WU_XING_DEFAULTS.getOrDefault(key, "#888888"));
    }

    public void setWuXingColor(String key, String color) {
        // Reuses the stored object so the other colours survive. A missing or non-object value is
        // replaced by a new object holding only this key, which is why root.set is needed.
        ObjectNode colorsNode = root.has("wuXingColors") && root.get("wuXingColors").isObject()
                ? (ObjectNode) root.get("wuXingColors")
                : JsonUtils.newObjectNode();
        colorsNode.put(key, color);
        root.set("wuXingColors", colorsNode);
        save();
        notifyListeners("wuXingColors");
    }

    public static Map<String, String> getWuXingDefaults() {
        return new LinkedHashMap<>(WU_XING_DEFAULTS);
    }

    // ════════════════════════════════════════════════════════════════
    //  Key Listener
    // ════════════════════════════════════════════════════════════════

    public void addKeyListener(String key, Runnable callback) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(callback);
    }

    /**
     * Runs the callbacks synchronously in registration order. An exception from one stops the rest
     * and propagates to the setter after the file has already been written.
     */
    private void notifyListeners(String key) {
        List<Runnable> cbs = listeners.get(key);
        if (cbs != null) {
            cbs.forEach(Runnable::run);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  导入/导出方法
    // ════════════════════════════════════════════════════════════════

    /** 不列入导出/导入快照的 key。 */
    private static final Set<String> SKIP_KEYS = new HashSet<>(
            Arrays.asList("style"));

    /**
     * 导出所有偏好设置为 Map（用于导入导出功能）
     * @return 偏好设置的 Map 表示
     */
    public Map<String, Object> getAllPreferences() {
        // The LinkedHashMap keeps the tree's field order in the export.
        Map<String, Object> prefs = new LinkedHashMap<>();

        root.fields().forEachRemaining(entry -> {
            JsonNode node = entry.getValue();
            if (node == null || node.isNull()) return;
            // 跳过 SKIP_KEYS 中的字段，不写入导出 JSON
            if (SKIP_KEYS.contains(entry.getKey())) return;

            // isInt is checked before isLong so that small whole numbers stay Integer. Containers
            // such as welrinor_categories fall to the last branch and are exported as their JSON
            // text: the array ["a","b"] becomes the string ["a","b"], which importPreferences
            // parses back.
            if (node.isBoolean()) {
                prefs.put(entry.getKey(), node.asBoolean());
            } else if (node.isInt()) {
                prefs.put(entry.getKey(), node.asInt());
            } else if (node.isLong()) {
                prefs.put(entry.getKey(), node.asLong());
            } else if (node.isDouble() || node.isFloat()) {
                prefs.put(entry.getKey(), node.asDouble());
            } else if (node.isTextual()) {
                prefs.put(entry.getKey(), node.asText());
            } else {
                prefs.put(entry.getKey(), node.toString());
            }
        });

        return prefs;
    }

    /**
     * 从 Map 导入偏好设置（用于导入导出功能）
     * @param preferences 偏好设置的 Map
     */
    public void importPreferences(Map<String, Object> preferences) {
        // A null map does nothing: no write and no callbacks.
        if (preferences == null) return;

        for (Map.Entry<String, Object> entry : preferences.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) continue;

            // 跳过 SKIP_KEYS 中的字段
            if (SKIP_KEYS.contains(key)) continue;

            // 原生类型直接写入
            if (value instanceof Boolean) {
                // Typed values overwrite whatever node the key held, whatever its previous type. A
                // Float is widened to double.
                root.put(key, (Boolean) value);
            } else if (value instanceof Integer) {
                root.put(key, (Integer) value);
            } else if (value instanceof Long) {
                root.put(key, (Long) value);
            } else if (value instanceof Double) {
                root.put(key, (Double) value);
            } else if (value instanceof Float) {
                root.put(key, ((Float) value).doubleValue());
            } else {
                // 其他类型（String等）直接转字符串
                String strValue = value.toString();

                // 如果key在现有配置中，尝试匹配类型
                JsonNode existing = root.get(key);
                // These two keys, and any key that already holds an array or object, are parsed as
                // JSON text. If parsing fails, the raw string is stored instead.
                if ("wuXingColors".equals(key) || "welrinor_categories".equals(key)
                        || (existing != null && existing.isContainerNode())) {
                    try {
                        root.set(key, new ObjectMapper().readTree(strValue));
                    } catch (Exception e) {
                        root.put(key, strValue);
                    }
                } else if (existing != null && !existing.isNull()) {
                    // Strings are coerced to the type the key already holds. With an existing
                    // boolean, "False" becomes false; with an existing int, "12" becomes 12 and
                    // "12a" is kept as text. A boolean key that receives text other than true or
                    // false is stored as that text.
                    if (existing.isBoolean() && ("true".equalsIgnoreCase(strValue) || "false".equalsIgnoreCase(strValue))) {
                        root.put(key, "true".equalsIgnoreCase(strValue));
                    } else if (existing.isInt()) {
                        try {
                            root.put(key, Integer.parseInt(strValue));
                        } catch (NumberFormatException e) {
                            root.put(key, strValue);
                        }
                    } else if (existing.isDouble() || existing.isFloat()) {
                        try {
                            root.put(key, Double.parseDouble(strValue));
                        } catch (NumberFormatException e) {
                            root.put(key, strValue);
                        }
                    } else {
                        root.put(key, strValue);
                    }
                } else {
                    // Keys not yet present are stored as plain text.
                    root.put(key, strValue);
                }
            }
        }

        // One save covers the whole import. Callbacks fire only after every key is written, so a
        // listener that reads another imported key sees the imported value.
        save();
        for (Map.Entry<String, Object> entry : preferences.entrySet()) {
            if (entry.getValue() != null && !SKIP_KEYS.contains(entry.getKey())) {
                notifyListeners(entry.getKey());
            }
        }
    }
}
