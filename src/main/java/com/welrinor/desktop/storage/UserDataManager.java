/*
 * Maps the signed-in user to a directory under a storage root in the home folder, and reads and
 * writes JSON files in that directory under per-file locks. Keys are derived from AppState's
 * current user on every call, so the directory follows login changes; users who are not logged in
 * share the guest directory. Directories are created whenever a user path is requested, and
 * deleteUserData removes one user's whole tree.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.util.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户数据隔离管理器
 * 按用户 key 在 ~/.welrinor/desktop/users/ 下分目录存储数据。
 */
public class UserDataManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserDataManager.class);
    private static final String storageRoot = System.getProperty("user.home") + "/.welrinor/desktop";
    public static final String GUEST_USER = "guest";

    private static volatile UserDataManager instance;
    private final ObjectMapper mapper;
    /**
     * Holds one monitor object per user key and relative path. Entries are added on first use and
     * never removed.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    private UserDataManager() {
        // INDENT_OUTPUT makes every JSON this mapper writes pretty-printed.
        this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        try {
            Files.createDirectories(Paths.get(storageRoot));
        } catch (IOException e) {
            LOG.error("创建存储根目录失败: {}", e.getMessage(), e);
        }
    }

    public static UserDataManager getInstance() {
        if (instance == null) {
            synchronized (UserDataManager.class) {
                if (instance == null) {
                    instance = new UserDataManager();
                }
            }
        }
        return instance;
    }

    /** 当前用户 key */
    public static String currentUserKey() {
        return userKey(AppState.getInstance().getCurrentUser());
    }

    /** 根据用户对象生成 key（未登录时返回 guest） */
    public static String userKey(AuthUser user) {
        if (user != null && user.isLoggedIn()) {
            // A non-null id is used as it is, without sanitizing; the sanitized username is used
            // only when there is no id.
            if (user.getId() != null) {
                return "user_" + user.getId();
            }
            String username = user.getUsername();
            if (username != null && !username.isBlank()) {
                return "user_" + sanitize(username);
            }
        }
        return GUEST_USER;
    }

    private static String sanitize(String s) {
        // Only ASCII letters, digits, underscore and the CJK range are kept; for example, "a.b"
        // becomes "a_b".
        return s.replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
    }

    public Path currentUserDir() {
        return createUserDir(currentUserKey());
    }

    public Path userDir(String userKey) {
        // The whole key is sanitized, so "user_7" stays unchanged while "x/y" becomes "x_y".
        return createUserDir(sanitize(userKey));
    }

    public Path rootDir() {
        return Paths.get(storageRoot);
    }

    private Path createUserDir(String userKey) {
        Path userDir = Paths.get(storageRoot, "users", userKey);
        try {
            // A creation failure is only logged, and the path is still returned.
            Files.createDirectories(userDir);
        } catch (IOException e) {
            LOG.error("创建用户数据目录失败: {} -> {}", userDir, e.getMessage(), e);
        }
        return userDir;
    }

    /** 删除指定用户的本地数据目录（guest 不删除） */
    public void deleteUserData(String userIdOrKey) {
        if (userIdOrKey == null || userIdOrKey.isBlank() || GUEST_USER.equals(userIdOrKey)) {
            return;
        }
        // For example, "42" becomes "user_42", while "user_42" is kept as it is.
        String key = userIdOrKey.startsWith("user_") ? userIdOrKey : "user_" + userIdOrKey;
        Path userDir = Paths.get(storageRoot, "users", sanitize(key));
        if (!Files.exists(userDir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(userDir)) {
            // Reverse path order puts children before their parents, so each directory is empty by
            // the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOG.warn("删除用户数据文件失败: {} -> {}", p, e.getMessage());
                }
            });
            LOG.info("已删除用户本地数据目录: {}", userDir);
        } catch (IOException e) {
            LOG.error("遍历删除用户数据目录失败: {} -> {}", userDir, e.getMessage(), e);
        }
    }

    private Object lockFor(String path) {
        // The user key is part of the lock key, so the same file name under two users uses two
        // distinct locks.
        return locks.computeIfAbsent(currentUserKey() + ":" + path, k -> new Object());
    }

    public JsonNode readJson(String path) {
        synchronized (lockFor(path)) {
            Path file = currentUserDir().resolve(path);
            // A missing, blank or unreadable file all return an empty array, so callers cannot
            // tell these cases apart.
            if (!Files.exists(file)) {
                return mapper.createArrayNode();
            }
            try {
                String c = Files.readString(file, StandardCharsets.UTF_8);
                if (c.isBlank()) {
                    return mapper.createArrayNode();
                }
                return mapper.readTree(c);
            } catch (IOException e) {
                LOG.error("读取文件失败: {} -> {}", file, e.getMessage(), e);
                return mapper.createArrayNode();
            }
        }
    }

    public void writeJson(String path, JsonNode data) {
        synchronized (lockFor(path)) {
            Path dir = currentUserDir();
            Path file = dir.resolve(path);
            try {
                // Unlike readJson, a write failure is rethrown as an unchecked exception.
                Files.createDirectories(dir);
                Files.writeString(file,
                        mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException("写入文件失败: " + file + " -> " + e.getMessage(), e);
            }
        }
    }

    public ArrayNode newArrayNode() {
        return mapper.createArrayNode();
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public JsonNode parseJson(String jsonStr) {
        // The parsing goes through JsonUtils, not this instance's mapper.
        return JsonUtils.parseTree(jsonStr);
    }
}
