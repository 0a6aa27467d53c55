/*
 * Stores JSON strings as files under a root directory, one subdirectory per namespace, each
 * namespace with its own time-to-live. put wraps the data with a write timestamp and records an
 * expiry in an in-memory map. get checks that map first, then the timestamp inside the file, and
 * deletes stale files as it reads them. The in-memory expiries are lost on restart, so after one
 * the file's cachedAt alone decides freshness.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 离线数据缓存 — 纯 JSON 文件存储。
 *
 * <p>目录结构：
 * <pre>
 * $HOME/.welrinor/cache/
 * ├── calc/       # 计算结果（24 小时缓存）
 * ├── config/     # 配置（周级缓存）
 * └── user/       # 用户数据（小时级缓存）
 * </pre>
 *
 * <p>缓存 Key 生成：{@code SHA256(input)} 前 16 位十六进制
 */
public class DiskCache {

    private static final Logger LOG = LoggerFactory.getLogger(DiskCache.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // 缓存过期时间
    private static final long DAY_TTL_MS = 24 * 60 * 60 * 1000L;  // 24h
    /**
     * A week is 7 × 86,400,000 = 604,800,000 ms; an hour is 3,600,000 ms.
     */
    private static final long WEEK_TTL_MS = 7 * 24 * 60 * 60 * 1000L;  // 7d
    private static final long HOUR_TTL_MS = 60 * 60 * 1000L;  // 1h

    private final Path root;
    /**
     * Maps namespace to (key → absolute expiry in epoch ms). put fills it, get and clear trim it,
     * and it is kept only in memory.
     */
    private final Map<String, Map<String, Long>> expiries = new ConcurrentHashMap<>();

    private static DiskCache instance;

    /**
     * Lazily builds one shared cache under <home>/.welrinor/cache. Home is the HOME environment
     * variable, else the user.home property, else the current directory.
     */
    public static synchronized DiskCache getInstance() {
        if (instance == null) {
            String home = System.getenv().getOrDefault("HOME", System.getProperty("user.home", "."));
            instance = new DiskCache(Paths.get(home, ".welrinor", "cache"));
        }
        return instance;
    }

    /**
     * A failure here is only logged; put creates its namespace directory again before each write.
     */
    public DiskCache(Path root) {
        this.root = root;
        try {
            Files.createDirectories(root.resolve("calc"));
            Files.createDirectories(root.resolve("config"));
            Files.createDirectories(root.resolve("user"));
            LOG.info("离线缓存目录: {}", root);
        } catch (IOException e) {
            LOG.warn("无法创建缓存目录: {}", e.getMessage());
        }
    }

    // ===== 核心 API =====

    /**
     * 写入缓存。
     *
     * @param namespace "calc" | "config" | "user"
     * @param key       缓存 key
     * @param data      JSON 字符串
     */
    public void put(String namespace, String key, String data) {
        // Null or empty data is never written, so a later get cannot return it.
        if (data == null || data.isEmpty()) return;
        try {
            Path dir = root.resolve(namespace);
            Files.createDirectories(dir);

            // The file holds {"cachedAt": ms, "data": "..."} with the data kept as a JSON string.
            // Writing the same key again replaces the file.
            Path file = dir.resolve(toFileName(key) + ".json");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("cachedAt", System.currentTimeMillis());
            entry.put("data", data);
            Files.writeString(file, MAPPER.writeValueAsString(entry));

            // The expiry comes from a second clock read, so it can be a few ms off cachedAt. For
            // example, a calc entry put at t expires near t + 86,400,000.
            long ttl = ttlFor(namespace);
            expiries.computeIfAbsent(namespace, k -> new ConcurrentHashMap<>())
                    .put(key, System.currentTimeMillis() + ttl);
            LOG.debug("缓存写入: {}/{} (TTL={}ms)", namespace, key, ttl);
        } catch (IOException e) {
            LOG.warn("缓存写入失败: {}", e.getMessage());
        }
    }

    /**
     * 读取缓存（自动检测过期）。
     *
     * @return JSON 字符串或 null（不存在/已过期）
     */
    public String get(String namespace, String key) {
        try {
            // 检查内存索引
            Map<String, Long> nsExpiries = expiries.get(namespace);
            // Only keys put during this run are in the map; other keys go on to the file check.
            if (nsExpiries != null) {
                Long expiry = nsExpiries.get(key);
                if (expiry != null && System.currentTimeMillis() > expiry) {
                    // 惰性清除
                    Files.deleteIfExists(root.resolve(namespace).resolve(toFileName(key) + ".json"));
                    nsExpiries.remove(key);
                    return null;
                }
            }

            Path file = root.resolve(namespace).resolve(toFileName(key) + ".json");
            if (!Files.exists(file)) return null;

            String content = Files.readString(file);
            // 验证 TTL
            var node = MAPPER.readTree(content);
            long cachedAt = node.path("cachedAt").asLong(0);
            long ttl = ttlFor(namespace);
            // A missing cachedAt reads as 0, so such a file always counts as expired. The test is
            // strict, so an entry exactly ttl old is still returned.
            if (System.currentTimeMillis() - cachedAt > ttl) {
                Files.deleteIfExists(file);
                if (nsExpiries != null) nsExpiries.remove(key);
                return null;
            }

            String data = node.path("data").asText(null);
            LOG.debug("缓存命中: {}/{}", namespace, key);
            return data;
        } catch (IOException e) {
            // Read and parse failures are reported as a miss, not thrown.
            return null;
        }
    }

    /**
     * 清除某个命名空间的全部缓存。
     */
    public void clear(String namespace) {
        try {
            Path dir = root.resolve(namespace);
            if (Files.exists(dir)) {
                // Deletes each direct entry of the directory; a deletion that fails, such as for a
                // non-empty subdirectory, is skipped silently.
                try (var stream = Files.list(dir)) {
                    stream.forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
                }
            }
            expiries.remove(namespace);
            LOG.info("缓存已清除: {}", namespace);
        } catch (IOException e) {
            LOG.warn("清除缓存失败: {}", e.getMessage());
        }
    }

    /**
     * 获取缓存统计信息。
     */
    public Map<String, Object> stats() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Covers only these three namespaces. For example, 1,572,864 bytes shows as sizeMB "1.50".
        // An I/O error replaces that namespace's stats with an error entry, and the loop goes on.
        for (String ns : new String[]{"calc", "config", "user"}) {
            try {
                Path dir = root.resolve(ns);
                long count = 0;
                long size = 0;
                if (Files.exists(dir)) {
                    try (var stream = Files.list(dir)) {
                        for (Path p : stream.toList()) {
                            count++;
                            size += Files.size(p);
                        }
                    }
                }
                Map<String, Object> nsStats = new LinkedHashMap<>();
                nsStats.put("files", count);
                nsStats.put("sizeBytes", size);
                nsStats.put("sizeMB", String.format("%.2f", size / (1024.0 * 1024.0)));
                result.put(ns, nsStats);
            } catch (IOException e) {
                result.put(ns, Map.of("error", e.getMessage()));
            }
        }
        return result;
    }

    /**
     * 生成缓存 key（SHA256 前缀）。
     *
     * @param input 输入字符串
     */
    public static String hashPrefix(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            // Keeps the first 8 of the 32 digest bytes, which gives 16 lowercase hex digits.
            for (int i = 0; i < Math.min(hash.length, 8); i++) {
                sb.append(String.format("%02x", hash[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // When SHA-256 is unavailable, falls back to the string's hashCode in hex, at most 8
            // digits.
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Every character other than letters, digits, dot, underscore and dash becomes an underscore,
     * so "a/b c" becomes "a_b_c" and distinct keys can share one file.
     */
    private String toFileName(String key) {
        return key.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private long ttlFor(String namespace) {
        return switch (namespace) {
            case "calc"  -> DAY_TTL_MS;
            case "config" -> WEEK_TTL_MS;
            case "user"  -> HOUR_TTL_MS;
            // Unknown namespaces get the one-day TTL.
            default      -> DAY_TTL_MS;
        };
    }
}
