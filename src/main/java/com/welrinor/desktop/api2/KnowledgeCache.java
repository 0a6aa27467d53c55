/*
 * Holds reference knowledge sets in a static in-memory map keyed by set key, loaded once from a
 * per-user cache directory with a fallback to JSON resources bundled on the classpath.
 * ensureLoaded builds the map on first use. putSet and refreshSet replace one set by building a
 * new map and swapping the volatile reference, so readers see either the old map or the new map as
 * a whole. saveSetCache, deleteSetCache and the meta.json helpers manage the files on disk and
 * their version numbers apart from the in-memory map. Query methods drop unnamed and "#" rows and
 * look up single entries by exact name, by prefix, or after palace-name normalization.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 知识库内存缓存
 *
 * 所有知识集一次性加载到内存中。
 * 支持按集替换条目、从捆绑资源刷新、从 JSON 字符串批量加载、本地文件持久化。
 */
public class KnowledgeCache {

    /** 标记是否已加载 */
    private static volatile boolean loaded = false;

    /** 知识集内存存储：key=setKey, value=条目列表 */
    private static volatile Map<String, List<KnowledgeEntry>> cache = Collections.emptyMap();

    /** 本地缓存目录 */
    private static final File CACHE_DIR = new File(System.getProperty("user.home"), ".welrinor/desktop/knowledge-cache");

    /**
     * One shared mapper, created when the class initializes, serves every read and write in this
     * class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // ===== 已知集枚举 =====

    public enum KnowledgeSet {
        /**
         * Each constant pairs the key used for the map, the cache file name and the meta record
         * with one or more bundled resource paths, which loadBundled reads in order into a single
         * list.
         */
        SHENSHA("shensha", "/knowledge/shensha.json"),
        NAYIN("nayin", "/knowledge/nayin.json"),
        CHANGSHENG("changsheng", "/knowledge/changsheng.json"),
        TIANGAN("tiangan", "/knowledge/tiangan.json"),
        DIZHI("dizhi", "/knowledge/dizhi.json"),
        SHISHEN("shishen", "/knowledge/shishen.json"),
        XINGXIU("xingxiu", "/knowledge/xingxiu.json"),
        JIANCHU("jianchu", "/knowledge/jianchu.json"),
        QM_JIUXING("qm_jiuxing", "/knowledge/jiuxing.json"),
        QM_BAMEN("qm_bamen", "/knowledge/bamen.json"),
        QM_BASHEN("qm_bashen", "/knowledge/bashen.json"),
        // zw_star需合并多个JSON文件：星曜+辅星+杂曜
        ZW_STAR("zw_star", "/knowledge/ziwei_xingyao.json", "/knowledge/ziwei_fuxing.json", "/knowledge/ziwei_zaoyao.json"),
        ZW_PALACE("zw_palace", "/knowledge/ziwei_gongwei.json"),
        ZIBAI("zibai", "/knowledge/zibai_jiuxing.json"),
        XIAOLIUREN("xiaoliuren", "/knowledge/xiaoliuren.json"),
        XINGZUO("xingzuo", "/knowledge/xingzuo.json"),
        GUA64("gua64", "/knowledge/gua64.json"); // 易经64卦

        public final String key;
        public final String[] resourcePaths;  // 支持多文件合并（如zw_star需要3个JSON）

        /**
         * The varargs array is stored as passed, and the public field exposes that array.
         */
        KnowledgeSet(String key, String... resourcePaths) {
            this.key = key;
            this.resourcePaths = resourcePaths;
        }

        /** 通过key查找枚举 */
        public static KnowledgeSet fromKey(String key) {
            // This is a linear scan over all constants; an unknown or null key returns null, which
            // callers treat as "not a known set".
            for (KnowledgeSet k : values()) {
                if (k.key.equals(key)) return k;
            }
            return null;
        }
    }

    // ===== 知识条目数据类 =====

    public static class KnowledgeEntry {
        /**
         * The fields are final, but the characteristics map is kept by reference, so its contents
         * can still be changed by whoever holds it. copyEntries builds fresh maps for that reason.
         */
        public final String name;
        public final String description;
        public final String type;
        public final Map<String, String> characteristics;

        public KnowledgeEntry(String name, String description, String type,
                              Map<String, String> characteristics) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.characteristics = characteristics;
        }

        /** 是否有可展示的内容 */
        public boolean hasContent() {
            // The name is not considered, so the name-only placeholder that a missed lookup
            // returns reports no content.
            return (description != null && !description.isEmpty())
                    || (characteristics != null && !characteristics.isEmpty());
        }
    }

    // ===== 初始化 =====

    /** 确保知识库已加载到内存（只执行一次） */
    public static synchronized void ensureLoaded() {
        // Because the method is synchronized, concurrent first callers wait and only one builds
        // the map; later calls return at this check.
        if (loaded) return;

        // 加载每个集：优先读本地文件，回退到捆绑JAR
        Map<String, List<KnowledgeEntry>> newCache = new LinkedHashMap<>();
        // Every enum constant gets an entry, even an empty list when nothing could be read, so
        // each known key finds a list in the map.
        for (KnowledgeSet set : KnowledgeSet.values()) {
            List<KnowledgeEntry> entries = loadSet(set);
            newCache.put(set.key, entries);
        }

        // 不可变Map（线程安全读取）
        cache = Collections.unmodifiableMap(newCache);
        // The map is assigned before the flag is set, so no caller leaves ensureLoaded still
        // holding the empty placeholder map.
        loaded = true;
    }

    /** 加载单个知识集：本地文件存在且可解析 → 用本地；否则 → 用捆绑JAR */
    private static List<KnowledgeEntry> loadSet(KnowledgeSet set) {
        // Same file name as saveSetCache writes. A saved file only takes effect when ensureLoaded
        // runs with loaded still false, which in practice means the next start.
        File localFile = new File(CACHE_DIR, set.key + ".json");

        // A read or parse failure falls through silently to the bundled resources, while an empty
        // JSON array still counts as valid and yields an empty set. One local file holds the whole
        // set, even for sets built from several resources.
        if (localFile.isFile()) {
            try {
                String content = Files.readString(localFile.toPath(), StandardCharsets.UTF_8);
                List<KnowledgeEntry> entries = parseJson(content);
                if (entries != null) return entries;
            } catch (Exception ignored) {}
        }

        // 回退到捆绑JAR
        return loadBundled(set);
    }

    /** 从捆绑JAR资源加载知识集 */
    private static List<KnowledgeEntry> loadBundled(KnowledgeSet set) {
        // Entries from all resource paths are appended in order. A missing resource, a non-array
        // root or a parse error skips only that path and keeps the entries already read. The list
        // is unfiltered and still contains "#" rows.
        List<KnowledgeEntry> result = new ArrayList<>();

        for (String resPath : set.resourcePaths) {
            try (InputStream is = KnowledgeCache.class.getResourceAsStream(resPath)) {
                if (is == null) continue;
                JsonNode root = MAPPER.readTree(is);
                if (!root.isArray()) continue;

                for (JsonNode node : root) {
                    result.add(parseEntry(node));
                }
            } catch (Exception ignored) {}
        }

        return result;
    }

    // ===== putSet / refresh =====

    /** 替换某个知识集的全部条目（过滤掉无name的和#开头的表头行） */
    public static synchronized void putSet(String setKey, List<KnowledgeEntry> entries) {
        // Loading first ensures the new map is copied from the full loaded map rather than the
        // empty placeholder; unknown keys and null lists are ignored.
        ensureLoaded();
        if (KnowledgeSet.fromKey(setKey) == null || entries == null) return;
        // Copying and then swapping, rather than editing in place, leaves the lists already handed
        // to readers untouched.
        Map<String, List<KnowledgeEntry>> newMap = new LinkedHashMap<>(cache);
        List<KnowledgeEntry> filtered = new ArrayList<>();
        for (KnowledgeEntry e : entries) {
            // This is the same rule keepNamed applies: a null name, an empty name or "#header" is
            // dropped. This changes only memory; nothing is written to disk here.
            if (e.name != null && !e.name.isEmpty() && !e.name.startsWith("#")) {
                filtered.add(e);
            }
        }
        newMap.put(setKey, Collections.unmodifiableList(filtered));
        cache = Collections.unmodifiableMap(newMap);
    }

    /** 刷新某个知识集：从捆绑JAR重新加载 */
    public static synchronized void refreshSet(String setKey) {
        // Unlike putSet, this does not call ensureLoaded. When it runs before the first load, the
        // next ensureLoaded still sees loaded as false and rebuilds every set from disk or
        // resources. The local cache file is neither read nor removed here.
        KnowledgeSet set = KnowledgeSet.fromKey(setKey);
        if (set == null) return;
        Map<String, List<KnowledgeEntry>> newMap = new LinkedHashMap<>(cache);
        newMap.put(setKey, loadBundled(set));
        cache = Collections.unmodifiableMap(newMap);
    }

    /** 直接从内置 JSON 返回原始条目副本，绕过内存缓存和磁盘缓存。 */
    public static List<KnowledgeEntry> copyBuiltinSet(String setKey) {
        // An unknown key gives an empty mutable list, and the result never comes from the
        // in-memory map.
        KnowledgeSet set = KnowledgeSet.fromKey(setKey);
        if (set == null) return new ArrayList<>();
        return copyEntries(loadBundled(set));
    }

    // ===== 原始访问 =====

    /** 获取某个知识集的全部原始条目（含#header） */
    public static List<KnowledgeEntry> getSet(String setKey) {
        ensureLoaded();
        // The result holds new entry objects and new characteristics maps, so callers can edit
        // them without touching the cache; "#" rows are included.
        List<KnowledgeEntry> entries = cache.get(setKey);
        return entries != null ? copyEntries(entries) : new ArrayList<>();
    }

    /** 返回可安全交给界面修改或暂存的条目副本。 */
    private static List<KnowledgeEntry> copyEntries(List<KnowledgeEntry> entries) {
        List<KnowledgeEntry> result = new ArrayList<>(entries.size());
        for (KnowledgeEntry entry : entries) {
            // Strings are immutable, so only the map needs a fresh copy, and a null map stays
            // null.
            Map<String, String> characteristics = entry.characteristics == null
                    ? null : new LinkedHashMap<>(entry.characteristics);
            result.add(new KnowledgeEntry(entry.name, entry.description,
                    entry.type, characteristics));
        }
        return result;
    }

    // ===== JSON序列化/持久化 =====

    /**
     * 将知识条目列表序列化为JSON字符串（数组格式），不做过滤。
     */
    public static String toJson(List<KnowledgeEntry> entries) {
        try {
            // A null description, type or characteristics value is written as JSON null, and the
            // output is the array form that parseJson and loadSet read back.
            List<Map<String, Object>> list = new ArrayList<>();
            for (KnowledgeEntry e : entries) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("name", e.name);
                map.put("description", e.description);
                map.put("type", e.type);
                map.put("characteristics", e.characteristics);
                list.add(map);
            }
            return MAPPER.writeValueAsString(list);
        } catch (Exception e) {
            // A failure here surfaces as an unchecked exception, whereas the load and save paths
            // swallow their errors.
            throw new RuntimeException("知识条目序列化失败: " + e.getMessage(), e);
        }
    }

    /** 从JSON字符串解析知识条目列表（不过滤#条目，供内存查询使用） */
    public static List<KnowledgeEntry> parseJson(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            // A non-array or unparsable input returns null rather than an empty list. loadSet
            // relies on this to fall back to the resources, while "[]" yields an empty list.
            if (!root.isArray()) return null;
            List<KnowledgeEntry> result = new ArrayList<>();
            for (JsonNode node : root) {
                result.add(parseEntry(node));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ===== meta 信息（本地缓存状态记录） =====

    /** 获取某个集的本地缓存版本号 */
    public static int getStoredVersion(String setKey) {
        // Comes from meta.json. It is 0 when there is no record or the meta file is unreadable.
        return readMeta().getOrDefault(setKey, 0);
    }

    /** 保存某个集的本地缓存（覆盖已存在的文件+更新meta） */
    public static synchronized void saveSetCache(String setKey, String jsonContent, int version) {
        try {
            // Any failure, including mkdirs, is swallowed, and the caller gets no signal. The data
            // file is written before meta, so a meta failure leaves the file without a version.
            if (!CACHE_DIR.exists() && !CACHE_DIR.mkdirs()) return;
            // This overwrites any existing file without validating the content; text that does not
            // parse makes loadSet fall back to the resources on the next load.
            Files.writeString(new File(CACHE_DIR, setKey + ".json").toPath(), jsonContent, StandardCharsets.UTF_8);
            // Meta is read fresh from disk and rewritten in full, so the versions recorded for
            // other sets are kept.
            Map<String, Integer> meta = readMeta();
            meta.put(setKey, version);
            writeMeta(meta);
        } catch (Exception ignored) {}
    }

    /** 删除某个集的本地缓存文件及meta记录 */
    public static synchronized void deleteSetCache(String setKey) {
        // The result of delete is not checked, and the in-memory map is left unchanged; meta is
        // rewritten only when it held this key.
        File f = new File(CACHE_DIR, setKey + ".json");
        if (f.exists()) f.delete();
        Map<String, Integer> meta = readMeta();
        if (meta.remove(setKey) != null) {
            writeMeta(meta);
        }
    }

    /**
     * Static fields initialize in textual order, so this one is set after CACHE_DIR, which it
     * depends on, even though it is declared below the methods.
     */
    private static final File META_FILE = new File(CACHE_DIR, "meta.json");

    /**
     * A corrupt meta file reads as empty, so the next saveSetCache rewrites it holding only that set.
     */
    private static Map<String, Integer> readMeta() {
        Map<String, Integer> map = new LinkedHashMap<>();
        try {
            if (META_FILE.isFile()) {
                JsonNode root = MAPPER.readTree(META_FILE);
                if (root.isObject()) {
                    root.fields().forEachRemaining(entry -> {
                        // Non-numeric values read as 0 through asInt(0), the same value
                        // getStoredVersion returns for a missing record.
                        map.put(entry.getKey(), entry.getValue().asInt(0));
                    });
                }
            }
        } catch (Exception ignored) {}
        return map;
    }

    private static void writeMeta(Map<String, Integer> map) {
        try {
            // Errors are swallowed, so callers cannot tell whether the versions were stored.
            if (!CACHE_DIR.exists() && !CACHE_DIR.mkdirs()) return;
            Files.writeString(META_FILE.toPath(), MAPPER.writeValueAsString(map), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    // ===== 过滤后查询 =====

    /** 获取某个知识集的**可用**条目（过滤掉无name的和#开头的表头行） */
    public static List<KnowledgeEntry> getUsableSet(String setKey) {
        ensureLoaded();
        // Unlike getSet, this returns the cached entry objects themselves; only the list is new.
        List<KnowledgeEntry> entries = cache.get(setKey);
        if (entries == null) return new ArrayList<>();
        return keepNamed(entries);
    }

    /** 获取所有神煞条目 */
    public static List<KnowledgeEntry> getShensha() {
        // Each shortcut like this passes a single enum key to getUsableSet and gets a new filtered
        // list on every call.
        return getUsableSet(KnowledgeSet.SHENSHA.key);
    }

    /** 获取所有纳音条目 */
    public static List<KnowledgeEntry> getNayin() {
        return getUsableSet(KnowledgeSet.NAYIN.key);
    }

    /** 获取所有长生条目 */
    public static List<KnowledgeEntry> getChangsheng() {
        return getUsableSet(KnowledgeSet.CHANGSHENG.key);
    }

    /** 获取所有十天干条目 */
    public static List<KnowledgeEntry> getTiangan() {
        return getUsableSet(KnowledgeSet.TIANGAN.key);
    }

    /** 获取所有十二地支条目 */
    public static List<KnowledgeEntry> getDizhi() {
        return getUsableSet(KnowledgeSet.DIZHI.key);
    }

    /** 获取所有十神条目 */
    public static List<KnowledgeEntry> getShishen() {
        return getUsableSet(KnowledgeSet.SHISHEN.key);
    }

    /** 获取所有二十八星宿条目 */
    public static List<KnowledgeEntry> getXingxiu() {
        return getUsableSet(KnowledgeSet.XINGXIU.key);
    }

    /** 获取所有建除十二神条目 */
    public static List<KnowledgeEntry> getJianchu() {
        return getUsableSet(KnowledgeSet.JIANCHU.key);
    }

    /** 获取所有九星条目 */
    public static List<KnowledgeEntry> getJiuxing() {
        return getUsableSet(KnowledgeSet.QM_JIUXING.key);
    }

    /** 获取所有八门条目 */
    public static List<KnowledgeEntry> getBamen() {
        return getUsableSet(KnowledgeSet.QM_BAMEN.key);
    }

    /** 获取所有八神条目 */
    public static List<KnowledgeEntry> getBashen() {
        return getUsableSet(KnowledgeSet.QM_BASHEN.key);
    }

    /** 获取紫微星曜条目 */
    public static List<KnowledgeEntry> getZiweiStar() {
        return getUsableSet(KnowledgeSet.ZW_STAR.key);
    }

    /** 获取紫微十二宫位条目 */
    public static List<KnowledgeEntry> getZiweiPalace() {
        return getUsableSet(KnowledgeSet.ZW_PALACE.key);
    }

    /** 获取紫白九星条目 */
    public static List<KnowledgeEntry> getZibai() {
        return getUsableSet(KnowledgeSet.ZIBAI.key);
    }

    /** 获取小六壬条目 */
    public static List<KnowledgeEntry> getXiaoliuren() {
        return getUsableSet(KnowledgeSet.XIAOLIUREN.key);
    }

    /** 获取十二星座条目 */
    public static List<KnowledgeEntry> getXingzuo() {
        return getUsableSet(KnowledgeSet.XINGZUO.key);
    }

    // ===== 内部辅助 =====

    /** 过滤掉name为空或以#开头的表头行 */
    private static List<KnowledgeEntry> keepNamed(List<KnowledgeEntry> entries) {
        // Names are tested exactly as given, so " #x" with a leading space, or a name made only of
        // spaces, is kept.
        List<KnowledgeEntry> filtered = new ArrayList<>();
        for (KnowledgeEntry e : entries) {
            if (e.name != null && !e.name.isEmpty() && !e.name.startsWith("#")) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    /** 从JsonNode解析单个知识条目（保留#条目） */
    private static KnowledgeEntry parseEntry(JsonNode node) {
        // A missing name becomes "", which keepNamed later drops, while a missing description or
        // type stays null.
        String name = node.path("name").asText("");
        String desc = node.path("description").asText(null);
        String type = node.path("type").asText(null);

        Map<String, String> characteristics = null;
        JsonNode charNode = node.path("characteristics");
        // An empty or non-object characteristics node gives null rather than an empty map, so
        // hasContent treats both the same. Object or array values inside become "" through
        // asText("").
        if (charNode.isObject() && charNode.size() > 0) {
            characteristics = new LinkedHashMap<>();
            var it = charNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                characteristics.put(entry.getKey(), entry.getValue().asText(""));
            }
        }

        return new KnowledgeEntry(name, desc, type, characteristics);
    }

    // ===== 按名称查询单个条目 =====

    /** 根据名称查找神煞（未命中时返回仅含name的空条目） */
    public static KnowledgeEntry findShensha(String name) { return findExact(getShensha(), name); }

    /**
     * Finders built on findExact need the full name. Those built on findExactOrPrefix also accept
     * a name that is a prefix of an entry's name, or one that starts with an entry's name.
     */
    public static KnowledgeEntry findNayin(String name) { return findExact(getNayin(), name); }

    public static KnowledgeEntry findChangsheng(String name) { return findExact(getChangsheng(), name); }

    public static KnowledgeEntry findTiangan(String name) { return findExactOrPrefix(getTiangan(), name); }

    public static KnowledgeEntry findDizhi(String name) { return findExactOrPrefix(getDizhi(), name); }

    public static KnowledgeEntry findShishen(String name) { return findExact(getShishen(), name); }

    public static KnowledgeEntry findXingxiu(String name) { return findExactOrPrefix(getXingxiu(), name); }

    public static KnowledgeEntry findJianchu(String name) { return findExact(getJianchu(), name); }

    public static KnowledgeEntry findJiuxing(String name) { return findExact(getJiuxing(), name); }

    public static KnowledgeEntry findBamen(String name) { return findExact(getBamen(), name); }

    public static KnowledgeEntry findBashen(String name) { return findExact(getBashen(), name); }

    public static KnowledgeEntry findZiweiStar(String name) { return findExact(getZiweiStar(), name); }

    public static KnowledgeEntry findZiweiPalace(String name) {
        // 自动将大限/流年/流月前缀简称转换为标准宫位名（大命→命宫，年命→命宫）
        String normalized = normalizePalace(name);
        return findExact(getZiweiPalace(), normalized);
    }
    public static KnowledgeEntry findZibai(String name) { return findExact(getZibai(), name); }
    public static KnowledgeEntry findXiaoliuren(String name) { return findExact(getXiaoliuren(), name); }
    public static KnowledgeEntry findXingzuo(String name) { return findExact(getXingzuo(), name); }

    /** 将大限/流年/流月宫位名（"大命"/"年命"等）归一化为标准名（"命宫"等） */
    private static String normalizePalace(String name) {
        // Only two-character names are rewritten, and a prefix followed by an unknown base returns
        // the original name.
        if (name == null || name.length() != 2) return name;
        char prefix = name.charAt(0);
        if (prefix == '大' || prefix == '年' || prefix == '月') {
            String base = name.substring(1);
            return palaceAliases.getOrDefault(base, name);
        }
        return name;
    }

    private static KnowledgeEntry findExact(List<KnowledgeEntry> entries, String name) {
        // A miss returns a placeholder entry holding only the name, never null, so callers can
        // read its fields directly; its hasContent is false.
        if (name == null) return new KnowledgeEntry(name, null, null, null);
        for (KnowledgeEntry e : entries) {
            // The first match in list order wins. Entries here come from getUsableSet, so e.name
            // is never null.
            if (e.name.equals(name)) return e;
        }
        return new KnowledgeEntry(name, null, null, null);
    }

    /** 先精确匹配，再前缀匹配（用于天干/地支/星宿等可能加前缀的名称） */
    private static KnowledgeEntry findExactOrPrefix(List<KnowledgeEntry> entries, String name) {
        // An empty name is rejected here, unlike in findExact, because every name starts with ""
        // and would match the first entry in the prefix pass.
        if (name == null || name.isEmpty()) return new KnowledgeEntry(name, null, null, null);
        for (KnowledgeEntry e : entries) {
            if (e.name.equals(name)) return e;
        }
        for (KnowledgeEntry e : entries) {
            // Prefix matching works in both directions and takes the first entry in list order: a
            // query "AB" matches an entry named "A", and a query "A" matches an entry named "AB".
            if (e.name.startsWith(name) || name.startsWith(e.name)) return e;
        }
        return new KnowledgeEntry(name, null, null, null);
    }

    /** 宫位简称到标准宫位名的映射 */
    private static final Map<String, String> palaceAliases = Map.ofEntries(
            Map.entry("命", "命宫"), Map.entry("父", "父母宫"),
            Map.entry("福", "福德宫"), Map.entry("田", "田宅宫"),
            Map.entry("官", "官禄宫"), Map.entry("奴", "奴仆宫"),
            Map.entry("迁", "迁移宫"), Map.entry("疾", "疾厄宫"),
            Map.entry("财", "财帛宫"), Map.entry("子", "子女宫"),
            Map.entry("夫", "夫妻宫"), Map.entry("兄", "兄弟宫"));

}
