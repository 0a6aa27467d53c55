package com.welrinor.desktop.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 地址数据注册表 — 从内置资源文件懒加载，地名数据查询入口。
 *
 * <p>全局唯一实例，进程级缓存。
 *
 * <p>数据来源于 classpath 资源 {@code /data/china-region.json}（省/市/区县三级 + name/parentCode/code/center 等元信息）
 * 与 {@code /data/international_cities.json}（国家与国际城市），调用方只关心地名查询 API。
 *
 * <p>线程安全: 加载方法通过 synchronized 保护，加载完成后查询不再加锁。
 */
public class AddressRegistry {

    /** 内置地址资源路径，classpath 相对路径。 */
    private static final String CHINA_REGION_PATH = "/data/china-region.json";

    /** 国际城市数据资源路径。 */
    private static final String INTERNATIONAL_CITIES_PATH = "/data/international_cities.json";

    /** 层级常量 — 省级 */
    private static final int LEVEL_PROVINCE = 1;
    /** 层级常量 — 市级 */
    private static final int LEVEL_CITY = 2;

    /** 层级常量 — 区县级 */
    private static final int LEVEL_COUNTY = 3;

    /** 省/直辖市/特别行政区全称→短名映射 (LinkedHashMap: 保留插入顺序) */
    private static final Map<String, String> fullToShortNames = new LinkedHashMap<>();
    /** 短名→全称映射 (反查用, 静态初始化时由 fullToShortNames 倒排填充) */
    private static final Map<String, String> shortToFullNames = new HashMap<>();

    static {
        // 直辖市 + 自治区 + 省 + 特别行政区 (34 个)
        fullToShortNames.put("\u5317\u4EAC\u5E02", "\u5317\u4EAC");  // 北京市 → 北京
        // Keys are full names exactly as they appear in the region data's "name" field, and values
        // are the short names shown to callers. Every short name must be unique, or the reverse
        // map built below keeps only the last full name for it.
        fullToShortNames.put("\u5929\u6D25\u5E02", "\u5929\u6D25");  // 天津市 → 天津
        fullToShortNames.put("\u6CB3\u5317\u7701", "\u6CB3\u5317");  // 河北省 → 河北
        fullToShortNames.put("\u5C71\u897F\u7701", "\u5C71\u897F");  // 山西省 → 山西
        fullToShortNames.put("\u5185\u8499\u53E4\u81EA\u6CBB\u533A", "\u5185\u8499\u53E4"); // 内蒙古自治区 → 内蒙古
        fullToShortNames.put("\u8FBD\u5B81\u7701", "\u8FBD\u5B81");  // 辽宁省 → 辽宁
        fullToShortNames.put("\u5409\u6797\u7701", "\u5409\u6797");  // 吉林省 → 吉林
        fullToShortNames.put("\u9ED1\u9F99\u6C5F\u7701", "\u9ED1\u9F99\u6C5F"); // 黑龙江省 → 黑龙江
        fullToShortNames.put("\u4E0A\u6D77\u5E02", "\u4E0A\u6D77");  // 上海市 → 上海
        fullToShortNames.put("\u6C5F\u82CF\u7701", "\u6C5F\u82CF");  // 江苏省 → 江苏
        fullToShortNames.put("\u6D59\u6C5F\u7701", "\u6D59\u6C5F");  // 浙江省 → 浙江
        fullToShortNames.put("\u5B89\u5FBD\u7701", "\u5B89\u5FBD");  // 安徽省 → 安徽
        fullToShortNames.put("\u798F\u5EFA\u7701", "\u798F\u5EFA");  // 福建省 → 福建
        fullToShortNames.put("\u6C5F\u897F\u7701", "\u6C5F\u897F");  // 江西省 → 江西
        fullToShortNames.put("\u5C71\u4E1C\u7701", "\u5C71\u4E1C");  // 山东省 → 山东
        fullToShortNames.put("\u6CB3\u5357\u7701", "\u6CB3\u5357");  // 河南省 → 河南
        fullToShortNames.put("\u6E56\u5317\u7701", "\u6E56\u5317");  // 湖北省 → 湖北
        fullToShortNames.put("\u6E56\u5357\u7701", "\u6E56\u5357");  // 湖南省 → 湖南
        fullToShortNames.put("\u5E7F\u4E1C\u7701", "\u5E7F\u4E1C");  // 广东省 → 广东
        fullToShortNames.put("\u5E7F\u897F\u58EE\u65CF\u81EA\u6CBB\u533A", "\u5E7F\u897F"); // 广西壮族自治区 → 广西
        fullToShortNames.put("\u6D77\u5357\u7701", "\u6D77\u5357");  // 海南省 → 海南
        fullToShortNames.put("\u91CD\u5E86\u5E02", "\u91CD\u5E86");  // 重庆市 → 重庆
        fullToShortNames.put("\u56DB\u5DDD\u7701", "\u56DB\u5DDD");  // 四川省 → 四川
        fullToShortNames.put("\u8D35\u5DDE\u7701", "\u8D35\u5DDE");  // 贵州省 → 贵州
        fullToShortNames.put("\u4E91\u5357\u7701", "\u4E91\u5357");  // 云南省 → 云南
        fullToShortNames.put("\u897F\u85CF\u81EA\u6CBB\u533A", "\u897F\u85CF"); // 西藏自治区 → 西藏
        fullToShortNames.put("\u9655\u897F\u7701", "\u9655\u897F");  // 陕西省 → 陕西
        fullToShortNames.put("\u7518\u8083\u7701", "\u7518\u8083");  // 甘肃省 → 甘肃
        fullToShortNames.put("\u9752\u6D77\u7701", "\u9752\u6D77");  // 青海省 → 青海
        fullToShortNames.put("\u5B81\u590F\u56DE\u65CF\u81EA\u6CBB\u533A", "\u5B81\u590F"); // 宁夏回族自治区 → 宁夏
        fullToShortNames.put("\u65B0\u7586\u7EF4\u543E\u5C14\u81EA\u6CBB\u533A", "\u65B0\u7586"); // 新疆维吾尔自治区 → 新疆
        fullToShortNames.put("\u9999\u6E2F\u7279\u522B\u884C\u653F\u533A", "\u9999\u6E2F"); // 香港特别行政区 → 香港
        fullToShortNames.put("\u6FB3\u95E8\u7279\u522B\u884C\u653F\u533A", "\u6FB3\u95E8"); // 澳门特别行政区 → 澳门
        fullToShortNames.put("\u53F0\u6E7E\u7701", "\u53F0\u6E7E");  // 台湾省 → 台湾

        // 反向映射
        for (var entry : fullToShortNames.entrySet()) {
            // Inverts the table, so a short name from getProvinceNames maps back to the full name
            // that findProvinceNode matches against.
            shortToFullNames.put(entry.getValue(), entry.getKey());
        }
    }

    // ── 单例 ──
    private static volatile AddressRegistry instance;

    /**
     * 获取全局单例实例。首次调用时懒初始化。
     *
     * <p>注意：此方法不会立即加载数据。数据在首次地名查询时通过 {@link #loadChinaRegions()} 加载。
     */
    public static AddressRegistry getInstance() {
        // The volatile field makes this double-checked locking sound. Without it, another thread
        // could see a non-null instance before its constructor has finished.
        if (instance == null) {
            synchronized (AddressRegistry.class) {
                if (instance == null) {
                    instance = new AddressRegistry();
                }
            }
        }
        return instance;
    }

    // ── 国内地址数据 ──

    private final ObjectMapper mapper = new ObjectMapper();

    /** 已加载的地址节点列表（不可变）。 */
    private List<JsonNode> regionNodes = Collections.emptyList();

    /** 全部节点的快速索引: code → JsonNode */
    private final Map<Long, JsonNode> nodesByCode = new HashMap<>();

    /** level=2 市级节点索引: parentCode → List<JsonNode> */
    private final Map<Long, List<JsonNode>> childrenByParentCode = new HashMap<>();

    /** 国内地址是否已加载（双重检查锁定标志）。 */
    private volatile boolean chinaLoaded = false;

    /** 国际数据 + 缓存是否已初始化 (懒加载). */
    private volatile boolean internationalLoaded = false;

    /** 国家列表 (不可变, loadInternationalCities 时初始化) */
    private List<Country> countries = Collections.emptyList();

    /** 城市列表 (不可变, loadInternationalCities 时初始化) */
    private List<City> cities = Collections.emptyList();

    /** countryCode → 城市列表 (查询用, cities 的分组索引) */
    private final Map<String, List<City>> citiesByCountryCode = new HashMap<>();

    /**
     * Does no I/O. Both data sets load lazily on the first query that needs them.
     */
    private AddressRegistry() {
        // 私有构造器 — 单例模式，避免外部直接 new
    }

    /**
     * 从 classpath 加载中国行政区划数据 (只解析一次)。
     *
     * <p>解析成功后：
     * <ul>
     *   <li>初始化 {@link #regionNodes} 不可变列表（全部 level）</li>
     *   <li>构建 {@link #nodesByCode} 索引（code → JsonNode）</li>
     *   <li>构建 {@link #childrenByParentCode} 索引（parentCode → 市级子节点列表）</li>
     * </ul>
     *
     * <p>线程安全：synchronized 双重检查锁定。首次调用触发加载，之后直接跳过。
     *
     * @throws RuntimeException 文件读取或 JSON 解析失败
     */
    public synchronized void loadChinaRegions() {
        // The fast path in ensureChinaLoaded reads the flag without the lock, so this check under
        // the lock stops two racing callers from both parsing and clearing the indexes.
        if (chinaLoaded) {
            return; // 已加载，跳过（双重检查锁定第二层）
        }

        // A missing resource gives a null stream rather than an exception. It is turned into an
        // IOException so both failures reach the same wrapper below.
        try (InputStream is = getClass().getResourceAsStream(CHINA_REGION_PATH)) {
            if (is == null) {
                throw new IOException("资源文件不存在: " + CHINA_REGION_PATH);
            }

            // Malformed JSON throws a Jackson processing exception, which is an IOException. The
            // indexes are not touched yet, so a parse failure leaves the earlier state in place
            // and chinaLoaded false, and the next query retries.
            JsonNode root = mapper.readTree(is);
            List<JsonNode> nodes = new ArrayList<>();

            // china-region.json 的结构是 flat array: [{code, name, parentCode, level, center}]
            if (root.isArray()) {
                // A root that is not an array is not an error. It gives an empty data set, and the
                // flag is still set, so it is never reloaded.
                root.forEach(nodes::add);
            }

            // 转为不可变列表
            this.regionNodes = Collections.unmodifiableList(nodes);

            // 构建索引（全部节点扫一遍）
            nodesByCode.clear();
            childrenByParentCode.clear();
            for (JsonNode node : regionNodes) {
                // Nodes with a missing or zero code are left out of the code index but stay in
                // regionNodes.
                long code = node.path("code").asLong(0);
                if (code != 0) {
                    nodesByCode.put(code, node);
                }

                // Only level-2 nodes are grouped by parent, so county lookups below scan
                // regionNodes instead. A node without a parentCode is grouped under key 0.
                int level = levelOf(node);
                if (level == LEVEL_CITY) {
                    // 存入父码对应的列
                    long parentCode = parentCodeOf(node);
                    childrenByParentCode.computeIfAbsent(parentCode, k -> new ArrayList<>()).add(node);
                }
            }

            // Written last. The volatile write publishes regionNodes and both indexes to threads
            // that read the flag without the lock.
            this.chinaLoaded = true;
        } catch (IOException e) {
            throw new RuntimeException("加载地址数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 确保国内数据已加载，未加载则自动触发加载。
     * 内部方法，每次查询方法调用前执行。
     */
    private void ensureChinaLoaded() {
        // An unlocked read of the volatile flag. Once it is true, queries skip the synchronized
        // loader entirely.
        if (chinaLoaded) {
            return; // 已加载，快速返回
        }
        loadChinaRegions();
    }

    /**
     * 从 classpath 加载国际城市 + 国家数据。
     *
     * <p>解析成功后初始化：
     * <ul>
     *   <li>{@link #countries} — 全部国家 (含 CN)</li>
     *   <li>{@link #cities} — 全量城市列表</li>
     *   <li>{@link #citiesByCountryCode} — countryCode → 城市列表索引</li>
     * </ul>
     *
     * <p>线程安全: synchronized 双重检查锁定.
     *
     * @throws RuntimeException 文件读取或 JSON 解析失败
     */
    public synchronized void loadInternationalCities() {
        // The same check-under-lock pattern as loadChinaRegions. A failed load leaves the flag
        // false, so the next call retries.
        if (internationalLoaded) {
            return;
        }
        try (InputStream is = getClass().getResourceAsStream(INTERNATIONAL_CITIES_PATH)) {
            if (is == null) {
                throw new IOException("资源文件不存在: " + INTERNATIONAL_CITIES_PATH);
            }
            // Missing fields default to "" or 0, so a city with no coordinates sits at (0, 0) and
            // can win nearestCity for points near there.
            JsonNode root = mapper.readTree(is);

            // 解析国家列表
            List<Country> ctrys = new ArrayList<>();
            JsonNode countriesNode = root.path("countries");
            if (countriesNode.isArray()) {
                for (JsonNode c : countriesNode) {
                    ctrys.add(new Country(
                            c.path("code").asText(""),
                            c.path("name").asText(""),
                            c.path("cityCount").asInt(0)));
                }
            }

            // 解析城市列表
            List<City> citys = new ArrayList<>();
            JsonNode citiesNode = root.path("cities");
            if (citiesNode.isArray()) {
                for (JsonNode c : citiesNode) {
                    citys.add(new City(
                            c.path("name").asText(""),
                            c.path("nameEn").asText(""),
                            c.path("countryCode").asText(""),
                            c.path("countryName").asText(""),
                            c.path("latitude").asDouble(0.0),
                            c.path("longitude").asDouble(0.0),
                            c.path("timezone").asText("")));
                }
            }

            // 构建 countryCode → cities 索引
            citiesByCountryCode.clear();
            for (City city : citys) {
                // Each country gets its own new list, so sorting it below does not reorder the
                // full cities list, which keeps file order.
                citiesByCountryCode.computeIfAbsent(city.countryCode, k -> new ArrayList<>()).add(city);
            }
            // 各国城市按名称升序
            for (List<City> lst : citiesByCountryCode.values()) {
                // String.compareTo orders by UTF-16 code units, not by pronunciation.
                // resolveInternationalCity's fallback picks the first city in this order.
                lst.sort((a, b) -> a.name.compareTo(b.name));
            }

            this.countries = Collections.unmodifiableList(ctrys);
            this.cities = Collections.unmodifiableList(citys);
            // Set after both lists are assigned, so a reader that sees true also sees the loaded
            // lists.
            this.internationalLoaded = true;
        } catch (IOException e) {
            throw new RuntimeException("加载国际城市数据失败: " + e.getMessage(), e);
        }
    }

    /** 国际城市数据是否已加载。 */
    public boolean isInternationalLoaded() { return internationalLoaded; }

    /**
     * 找离给定经纬度最近的国际城市 (平面欧氏距离平方比较, 非球面距离).
     * 首次调用可能触发 loadInternationalCities.
     *
     * @return 最近城市 (null 仅当数据集空)
     */
    public City nearestCity(double lat, double lng) {
        // Goes through the synchronized loader on every call. After the first load it returns at
        // once.
        loadInternationalCities();
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            double dLat = c.latitude - lat;
            double dLng = c.longitude - lng;
            // The squared difference in degrees, with no earth-curvature correction. For a query
            // at (35.0, 139.0) and a city at (35.7, 139.7), d2 = 0.49 + 0.49 = 0.98.
            double d2 = dLat * dLat + dLng * dLng;
            // Strict less-than, so on equal distances the earlier city in file order wins.
            if (d2 < bestD) {
                bestD = d2;
                best = c;
            }
        }
        return best;
    }

    /**
     * 获取所有省级短名列表（北京, 天津, 上海, 广东...）。
     *
     * <p>自动触发加载（如未加载）。
     *
     * @return 省级短名列表
     */
    public List<String> getProvinceNames() {
        ensureChinaLoaded();
        List<String> result = new ArrayList<>();
        // Provinces come out in the resource file's order. A full name not in the table is
        // returned unchanged.
        for (JsonNode node : regionNodes) {
            if (levelOf(node) == LEVEL_PROVINCE) {
                result.add(toShortName(nameOf(node)));
            }
        }
        return result;
    }

    /**
     * 列出指定省份下的所有市级名称。
     *
     * <p>返回列表首项为 "未知"（占位符），其余为该省实际城市名。
     *
     * @param shortName 省级短名（如 "北京", "广东", "上海"），来自 {@link #getProvinceNames()}
     * @return 市名列表，首项 "未知"，后续为城市名
     */
    public List<String> listCitiesByProvince(String shortName) {
        ensureChinaLoaded();
        // An unknown short name passes through unchanged and then matches no province, leaving
        // only the placeholder.
        String fullName = toFullName(shortName);

        JsonNode province = findProvinceNode(fullName);

        List<String> result = new ArrayList<>();
        // Index 0 is always "未知", so callers can bind a selector directly. Real cities follow in
        // file order.
        result.add("未知"); // 占位首项

        if (province == null) return result;

        long pCode = codeOf(province);
        // A province with no level-2 children, or a province node with no code, returns just the
        // placeholder.
        List<JsonNode> children = childrenByParentCode.get(pCode);
        if (children == null) return result; // 无子节点，仅返回占位

        for (JsonNode child : children) {
            result.add(nameOf(child));
        }
        return result;
    }

    /**
     * 列出指定城市下的所有区县名称。
     *
     * @param shortProvince 归属省级短名（如 "北京", "广东"），来自 {@link #getProvinceNames()}
     * @param cityName      市级名称
     * @return 区县名列表，首项 "未知"，后续为该市下属区县
     */
    public List<String> listDistricts(String shortProvince, String cityName) {
        ensureChinaLoaded();

        List<String> result = new ArrayList<>();
        result.add("未知"); // 占位首项

        // The placeholder city name short-circuits before any lookup.
        if (cityName == null || cityName.isEmpty() || "未知".equals(cityName)) return result;

        String fullProvince = toFullName(shortProvince);
        // An unmatched city name resolves to the province's first city, so the districts listed
        // are that city's.
        JsonNode city = findCityNode(fullProvince, cityName);
        if (city == null) return result;

        long cCode = codeOf(city);
        // This is a full scan, because childrenByParentCode indexes only level-2 nodes.
        for (JsonNode node : regionNodes) {
            if (levelOf(node) == LEVEL_COUNTY && parentCodeOf(node) == cCode) {
                result.add(nameOf(node));
            }
        }
        return result;
    }

    // ── 地址解析 ──

    /**
     * 解析省级地址（shortName 如 "北京", "广东"）。
     *
     * @param shortName 省级短名（来自 {@link #getProvinceNames()}）
     * @return 地址解析结果（含中心坐标 + full_path），未命中时返回默认坐标
     */
    public AddressResult resolveProvince(String shortName) {
        ensureChinaLoaded();
        String fullName = toFullName(shortName);
        JsonNode node = findProvinceNode(fullName);

        if (node != null) {
            return buildResult(node, shortName, fullName, LEVEL_PROVINCE);
        }

        // fallback: 返回默认坐标
        double[] pos = defaultCenter(fullName);
        // When the province is not in the data, code and parentCode are "". The coordinates come
        // from the built-in table, or lng 120, lat 35 for an unknown name.
        return new AddressResult(shortName, fullName, LEVEL_PROVINCE, pos[0], pos[1], "", "");
    }

    /**
     * 解析市级地址（市名未命中时取该省第一个市，省也未命中时退回省级解析）。
     *
     * @param shortProvince 归属省级短名
     * @param cityName      市级名称
     * @return 地址解析结果
     */
    public AddressResult resolveCity(String shortProvince, String cityName) {
        if (cityName == null || cityName.isEmpty() || "未知".equals(cityName)) {
            return resolveProvince(shortProvince);
        }

        ensureChinaLoaded();

        String fullProvince = toFullName(shortProvince);
        JsonNode city = findCityNode(fullProvince, cityName);

        if (city != null) {
            // building full_path as fullProvince + city name
            String fullPath = fullProvince + cityName;
            // The path joins the full province name with the caller's city name, for example 广东省 +
            // 广州市 → "广东省广州市".
            return buildResult(city, cityName, fullPath, LEVEL_CITY);
        }

        // fallback to province-level
        return resolveProvince(shortProvince);
    }

    /**
     * 解析区县级地址。
     *
     * @param shortProvince 归属省级短名
     * @param cityName      市级名称
     * @param districtName  区县名称
     * @return 地址解析结果
     */
    public AddressResult resolveDistrict(String shortProvince, String cityName, String districtName) {
        // Each level falls back to the one above it: district to city to province. A blank or
        // placeholder name counts as not given.
        if (districtName == null || districtName.isEmpty() || "未知".equals(districtName)) {
            return resolveCity(shortProvince, cityName);
        }

        ensureChinaLoaded();

        String fullProvince = toFullName(shortProvince);
        JsonNode city = findCityNode(fullProvince, cityName);
        // Falls back here only when the province itself, or its city list, is missing, because
        // findCityNode otherwise returns the province's first city.
        if (city == null) {
            return resolveCity(shortProvince, cityName);
        }

        long cCode = codeOf(city);
        // The district name must match exactly and must belong to the resolved city.
        for (JsonNode node : regionNodes) {
            if (levelOf(node) == LEVEL_COUNTY && parentCodeOf(node) == cCode) {
                String name = nameOf(node);
                if (districtName.equals(name)) {
                    return buildResult(node, districtName, fullProvince + cityName + districtName, LEVEL_COUNTY);
                }
            }
        }

        // If no district matches, the result is city level rather than null.
        return resolveCity(shortProvince, cityName);
    }

    // ── 国际方法 ──

    /** 获取全部国家列表 (含中国). */
    public List<Country> getCountries() {
        if (!internationalLoaded) loadInternationalCities();
        return countries;
    }

    /** 获取海外国家列表 (不含中国). */
    public List<Country> getForeignCountries() {
        if (!internationalLoaded) loadInternationalCities();
        List<Country> result = new ArrayList<>();
        for (Country c : countries) {
            // Builds a new list on each call. Only the exact code "CN" is excluded.
            if (!"CN".equals(c.code)) result.add(c);
        }
        return result;
    }

    /**
     * 获取指定国家的城市列表 (按名称升序).
     *
     * @param countryCode ISO 国家码 (如 "JP" / "US")
     */
    public List<City> getCitiesByCountry(String countryCode) {
        if (!internationalLoaded) loadInternationalCities();
        List<City> lst = citiesByCountryCode.get(countryCode);
        // Returns the index's own list, not a copy, so callers must not modify it. An unknown or
        // null code gives an empty list.
        return lst != null ? lst : Collections.emptyList();
    }

    /** 根据 countryCode 反查国家名称 (fallback: countryCode 自身). */
    public String countryNameByCode(String countryCode) {
        // A linear scan over countries, and it may trigger the international load.
        for (Country c : getCountries()) {
            if (c.code.equals(countryCode)) return c.name;
        }
        // An unknown code, including null, is returned unchanged.
        return countryCode;
    }

    /**
     * 解析国际城市为 AddressResult (返回坐标 + fullPath, 层级为 0).
     *
     * @param cityName   城市名
     * @param countryCode ISO 国家码
     * @return 该国有城市数据时返回 AddressResult (名字未匹配则取首个城市), 否则返回 null
     */
    public AddressResult resolveInternationalCity(String cityName, String countryCode) {
        if (!internationalLoaded) loadInternationalCities();
        List<City> countryCities = citiesByCountryCode.get(countryCode);
        // null is returned only when the country has no cities. Otherwise a result is always
        // produced.
        if (countryCities == null || countryCities.isEmpty()) return null;

        // 精确匹配名字, 否则取首个
        City match = null;
        for (City c : countryCities) {
            if (c.name.equals(cityName)) { match = c; break; }
        }
        // The first city in name order stands in for an unmatched name.
        if (match == null) match = countryCities.get(0);

        // Level 0 marks an overseas city. code holds the country code and parentCode is "".
        // fullPath joins the country and city names with a space.
        return new AddressResult(match.name, match.countryName + " " + match.name,
                0, match.longitude, match.latitude, countryCode, "", match.timezone);
    }

    // ── 地址名称映射 ──

    /**
     * 全称→短名（如 "广东省" → "广东"）。
     *
     * <p>未命中时返回原值本身；null 返回空串。
     *
     * @param fullName 全称地址
     * @return 短名
     */
    public String toShortName(String fullName) {
        // A null input gives "", never null. An unmatched name, including a city or district name,
        // comes back unchanged.
        if (fullName == null) return "";
        String v = fullToShortNames.get(fullName);
        return v != null ? v : fullName; // 未命中返回原值
    }

    /**
     * 短名→全称（如 "广东" → "广东省"）。
     *
     * <p>未命中时返回原值本身。反向查找 {@link #fullToShortNames} 的倒排表。
     *
     * @param shortName 短名或原值
     * @return 全称地址
     */
    public String toFullName(String shortName) {
        // Unlike toShortName, a null input is returned as null, and an empty input as "".
        if (shortName == null || shortName.isEmpty()) return shortName;
        String v = shortToFullNames.get(shortName);
        return v != null ? v : shortName;
    }

    // ── 内部工具 ──

    /** 解析 JSON 节点的行政层级，缺失 "level" 字段时返回 0。 */
    private int levelOf(JsonNode node) {
        // A missing or non-numeric level gives 0, which matches no level constant, so that node is
        // skipped by every level filter.
        return node.path("level").asInt(0);
    }

    /** 读取行政区划代码（code 字段），节点为 null 或缺失时返回 0。 */
    private long codeOf(JsonNode node) {
        return node == null ? 0 : node.path("code").asLong(0);
    }

    /** 读取父级代码（parentCode 字段），节点为 null 或缺失时返回 0。 */
    private long parentCodeOf(JsonNode node) {
        return node == null ? 0 : node.path("parentCode").asLong(0);
    }

    /** 读取节点名称，null 安全。 */
    private String nameOf(JsonNode node) {
        if (node == null) return "";
        // A JSON null name is treated like a missing one, giving "".
        JsonNode n = node.get("name");
        return n == null || n.isNull() ? "" : n.asText("");
    }

    /**
     * 在 regionNodes 中按 level=1 + name 查找省节点。
     *
     * @param fullProvinceName 省级全称（已通过 toFullName 转换）
     * @return 匹配的省节点，未找到返回 null
     */
    private JsonNode findProvinceNode(String fullProvinceName) {
        // regionNodes 是扁平列表，直接全表扫描
        for (JsonNode node : regionNodes) {
            // The match is on the exact full name, so the caller must convert short names with
            // toFullName first.
            if (levelOf(node) == LEVEL_PROVINCE && fullProvinceName.equals(nameOf(node))) {
                return node;
            }
        }
        return null;
    }

    /**
     * 在省下面按市名查找市节点（level=2 且 parentCode 匹配省 code）。
     *
     * @param fullProvinceName 省级全称
     * @param cityName         市级名称
     * @return 匹配的市节点，未找到返回该省下第一个市节点（fallback），都没有则 null
     */
    private JsonNode findCityNode(String fullProvinceName, String cityName) {
        JsonNode province = findProvinceNode(fullProvinceName);
        if (province == null) return null;

        long pCode = codeOf(province);
        // A province node with no code has codeOf 0, so it picks up any city whose parentCode is
        // missing.
        List<JsonNode> children = childrenByParentCode.get(pCode);
        if (children == null) return null;

        // 精确匹配市名
        for (JsonNode child : children) {
            // Looks for an exact match first. The code after this returns the province's first
            // city, in file order, when no name matches.
            if (cityName.equals(nameOf(child))) return child;
        }

        // fallback: 取该省第一个市
        if (!children.isEmpty()) return children.get(0);

        return null;
    }

    /**
     * 从 JSON 节点构建 AddressResult。
     *
     * @param node         JSON 节点（含 center 字段）
     * @param name         显示名称
     * @param fullPath     全程路径（省+市+区县连接）
     * @param level        层级（1=省, 2=市, 3=区县）
     * @return 地址解析结果
     */
    private AddressResult buildResult(JsonNode node, String name, String fullPath, int level) {
        double[] center = parseCenter(node);
        // A missing or unparsable center gives coordinates (0, 0), not the defaultCenter table.
        double lng = center != null ? center[0] : 0.0;
        double lat = center != null ? center[1] : 0.0;
        // Codes become decimal strings. A missing code becomes "0", not "".
        String code = String.valueOf(codeOf(node));
        String parentCode = String.valueOf(parentCodeOf(node));
        return new AddressResult(name, fullPath, level, lng, lat, code, parentCode);
    }

    /**
     * 从 JSON 的 center 字段解析坐标。
     *
     * <p>格式为逗号分隔的两个数值 "经度,纬度"。
     *
     * @param node JSON 节点
     * @return double[]{lng, lat}，节点为 null、无 center 字段或格式错误时返回 null
     */
    private double[] parseCenter(JsonNode node) {
        if (node == null) return null;
        JsonNode c = node.get("center");
        if (c == null || c.isNull()) return null;

        String centerStr = c.asText("");
        // Fields beyond the second are ignored. For example, "116.40,39.90" gives {116.40, 39.90}
        // as {lng, lat}.
        String[] parts = centerStr.split(",");
        if (parts.length < 2) return null;

        try {
            // The order is longitude first. Swapping it would move every point.
            double lng = Double.parseDouble(parts[0].trim());
            double lat = Double.parseDouble(parts[1].trim());
            return new double[]{lng, lat};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 返回 fallback 默认中心坐标（数据缺失时采用）。
     *
     * <p>未命中省份返回默认坐标 (lng=120, lat=35)。
     *
     * @param fullProvinceName 省级全称
     * @return double[]{lng, lat}
     */
    private double[] defaultCenter(String fullProvinceName) {
        // Used only when the province node is missing. The keys must match the full names in
        // fullToShortNames.
        return switch (fullProvinceName) {
            case "\u5317\u4EAC\u5E02" -> new double[]{116.4074, 39.9042}; // 北京
            case "\u5929\u6D25\u5E02" -> new double[]{117.20, 39.13};     // 天津
            case "\u6CB3\u5317\u7701" -> new double[]{114.5, 38.0};       // 河北
            case "\u5C71\u897F\u7701" -> new double[]{112.5, 37.8};       // 山西
            case "\u5185\u8499\u53E4\u81EA\u6CBB\u533A" -> new double[]{111.5, 41.5}; // 内蒙古
            case "\u8FBD\u5B81\u7701" -> new double[]{122.5, 41.5};       // 辽宁
            case "\u5409\u6797\u7701" -> new double[]{125.5, 43.5};       // 吉林
            case "\u9ED1\u9F99\u6C5F\u7701" -> new double[]{127.5, 47.0};   // 黑龙江
            case "\u4E0A\u6D77\u5E02" -> new double[]{121.4737, 31.2304}; // 上海
            case "\u6C5F\u82CF\u7701" -> new double[]{119.5, 32.5};       // 江苏
            case "\u6D59\u6C5F\u7701" -> new double[]{120.5, 30.5};       // 浙江
            case "\u5B89\u5FBD\u7701" -> new double[]{117.5, 31.8};       // 安徽
            case "\u798F\u5EFA\u7701" -> new double[]{119.5, 25.8};       // 福建
            case "\u6C5F\u897F\u7701" -> new double[]{116.5, 28.5};       // 江西
            case "\u5C71\u4E1C\u7701" -> new double[]{118.5, 36.5};       // 山东
            case "\u6CB3\u5357\u7701" -> new double[]{113.6654, 34.758};  // 河南
            case "\u6E56\u5317\u7701" -> new double[]{112.5, 30.5};       // 湖北
            case "\u6E56\u5357\u7701" -> new double[]{112.5, 28.2};       // 湖南
            case "\u5E7F\u4E1C\u7701" -> new double[]{113.5, 23.1};       // 广东
            case "\u5E7F\u897F\u58EE\u65CF\u81EA\u6CBB\u533A" -> new double[]{108.5, 23.0}; // 广西壮族自治区
            case "\u6D77\u5357\u7701" -> new double[]{110.5, 19.2};       // 海南
            case "\u91CD\u5E86\u5E02" -> new double[]{106.5, 29.5};       // 重庆
            case "\u56DB\u5DDD\u7701" -> new double[]{103.5, 30.5};       // 四川
            case "\u8D35\u5DDE\u7701" -> new double[]{107.5, 26.8};       // 贵州
            case "\u4E91\u5357\u7701" -> new double[]{102.5, 24.8};       // 云南
            case "\u897F\u85CF\u81EA\u6CBB\u533A" -> new double[]{88.5, 31.5};  // 西藏自治区
            case "\u9655\u897F\u7701" -> new double[]{108.5, 34.2};       // 陕西
            case "\u7518\u8083\u7701" -> new double[]{103.5, 35.8};       // 甘肃
            case "\u9752\u6D77\u7701" -> new double[]{96.5, 36.8};        // 青海
            case "\u5B81\u590F\u56DE\u65CF\u81EA\u6CBB\u533A" -> new double[]{106.5, 38.5}; // 宁夏回族自治区
            case "\u65B0\u7586\u7EF4\u543E\u5C14\u81EA\u6CBB\u533A" -> new double[]{85.5, 41.5}; // 新疆维吾尔自治区
            case "\u9999\u6E2F\u7279\u522B\u884C\u653F\u533A" -> new double[]{114.1694, 22.3193}; // 香港
            case "\u6FB3\u95E8\u7279\u522B\u884C\u653F\u533A" -> new double[]{113.5491, 22.1987}; // 澳门
            case "\u53F0\u6E7E\u7701" -> new double[]{120.9842, 23.9739};   // 台湾
            // Any name outside the table, such as an unconverted short name, lands here.
            default -> new double[]{120.0, 35.0}; // 未命中时的默认坐标
        };
    }

    // ── 地址解析结果 ──

    /**
     * 地址解析结果 — 包含显示名称、全称路径、层级、中心坐标、编码。
     *
     * <p>国内地址的中心坐标来源于 china-region.json 的 center 字段。
     */
    public static final class AddressResult {
        /** 显示名称，如 "北京", "广东" */
        public final String name;

        /** 完整路径，如 "北京市" 或 "广东省广州市" */
        public final String fullPath;

        /** 行政层级：0=海外城市, 1=省, 2=市, 3=区县 */
        public final int level;

        /** 中心经度 */
        public final double longitude;

        /** 中心纬度 */
        public final double latitude;

        /** 行政区划代码（海外城市为国家码） */
        public final String code;

        /** 父级行政区划代码 */
        public final String parentCode;

        /** 时区标识. 只有海外城市填, 中国地址为空串. */
        public final String timezone;

        public AddressResult(String name, String fullPath, int level,
                             double longitude, double latitude,
                             String code, String parentCode) {
            this(name, fullPath, level, longitude, latitude, code, parentCode, "");
        }

        public AddressResult(String name, String fullPath, int level,
                             double longitude, double latitude,
                             String code, String parentCode, String timezone) {
            this.name = name;
            this.fullPath = fullPath;
            this.level = level;
            this.longitude = longitude;
            this.latitude = latitude;
            this.code = code;
            this.parentCode = parentCode;
            this.timezone = timezone;
        }
    }

    // ── 国际城市数据 ──

    /** 国家信息 — 按 {@code .code} / {@code .name} / {@code .cityCount} 字段访问. */
    public static final class Country {
        /** 国家代码（如 "CN", "JP", "US"） */
        public final String code;
        /** 国家名称 */
        public final String name;
        /** 数据中该国家城市数量 */
        public final int cityCount;

        public Country(String code, String name, int cityCount) {
            this.code = code;
            this.name = name;
            this.cityCount = cityCount;
        }
    }

    /** 国际城市 — 按 {@code .name} / {@code .countryCode} / {@code .latitude} 等字段访问. */
    public static final class City {
        /** 城市名称 */
        public final String name;
        /** 城市英文名 */
        public final String englishName;
        /** 所属国家代码 */
        public final String countryCode;
        /** 所属国家名称 */
        public final String countryName;
        /** 纬度 */
        public final double latitude;
        /** 经度 */
        public final double longitude;
        /** 时区标识 */
        public final String timezone;

        public City(String name, String englishName, String countryCode, String countryName,
                    double latitude, double longitude, String timezone) {
            this.name = name;
            this.englishName = englishName;
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timezone = timezone;
        }
    }
}
