/*
 * Keeps one JSON note file per customer in the current user's data directory, named from the
 * URL-encoded customer id, and mirrors saves and deletes to a cloud sync service on background
 * threads. A lazily created singleton runs three steps at construction, in order: it creates the
 * directory, renames note files with non-ASCII names, and merges underscore-named files into
 * per-customer files. The UUIDs of deleted notes are kept in a tombstone array file, and listing
 * and merging skip any note whose id is in it. Remote notes are merged by comparing updatedAt
 * strings, so a remote copy that is newer or equal replaces the local file.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.api2.store.CloudSync;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.store.FeedbackRepository;
import com.welrinor.desktop.util.JsonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 断事笔记数据存储（每命主一个 JSON 文件）
 */
public class FeedbackStore implements FeedbackRepository {

    private static final Logger LOG = LoggerFactory.getLogger(FeedbackStore.class);
    /**
     * Every directory scan in this class excludes both of these names, so the index and tombstone
     * files are never read as notes.
     */
    private static final String INDEX_FILE_NAME = "feedback_index.json";
    private static final String TOMBSTONES_FILE_NAME = "feedback_tombstones.json";

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile FeedbackStore instance;

    private final ObjectMapper mapper;
    private final CloudSync cloudSync;

    /**
     * The migrations read feedbackDir once, here, so they only touch the directory of the user who
     * is current when the singleton is first created.
     */
    private FeedbackStore() {
        this.mapper = JsonUtils.getMapper();
        this.cloudSync = SyncService.getInstance();
        ensureDir();
        migrateFileNames();
        mergeLegacyFiles();
    }

    public static FeedbackStore getInstance() {
        if (instance == null) {
            synchronized (FeedbackStore.class) {
                if (instance == null) {
                    instance = new FeedbackStore();
                }
            }
        }
        return instance;
    }

    // --- 单人笔记操作 ---

    @Override
    public FeedbackData load(String customerId) {
        // A missing file and any read or parse failure both return null; failures are logged. The
        // bytes are decoded with the platform default charset, matching the getBytes() call in
        // save.
        String filePath = null;
        try {
            filePath = filePath(customerId);
            java.nio.file.Path p = java.nio.file.Paths.get(filePath);
            if (!Files.exists(p)) return null;
            return FeedbackData.fromJsonString(new String(Files.readAllBytes(p)));
        } catch (Exception e) {
            LOG.error("加载失败: {} - {}", filePath, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 精确匹配 ID 优先；无数据时回退到旧 ID 并迁移。
     *
     * @param customerId 当前客户 ID
     * @param altIds      可能的旧 ID
     */
    @Override
    public FeedbackData loadWithLegacy(String customerId, String... altIds) {
        // 精确匹配优先
        FeedbackData exact = load(customerId);
        // An exact file wins even when legacy files also exist, and those legacy files are left
        // untouched.
        if (exact != null) return exact;
        // 无数据时逐个尝试 legacy ID，成功后自动迁移并删除旧文件
        if (altIds == null) return null;
        for (String altId : altIds) {
            // Blank ids and the current id are skipped. Only the first alternate id that has a
            // file is migrated, and later ones are not examined. For example, with customerId C2
            // and altIds {C1}, when C2.json is absent but C1.json exists, C1.json is deleted and
            // the note is re-tagged C2 and saved.
            if (altId == null || altId.isEmpty() || altId.equals(customerId)) continue;
            FeedbackData legacy = load(altId);
            if (legacy != null) {
                try { Files.deleteIfExists(java.nio.file.Paths.get(filePath(altId))); }
                catch (java.io.IOException e) { LOG.warn("删除 legacy 笔记文件失败: {}", e.getMessage()); }
                legacy.setCustomerId(customerId);
                // Saving through save also pushes the migrated note to the cloud under the new
                // customer id.
                save(legacy);
                LOG.info("断事笔记 legacy 迁移: '{}' -> '{}'", altId, customerId);
                return legacy;
            }
        }
        return null;
    }

    /** 删除当前 ID 及可选旧 ID 对应的笔记文件 */
    @Override
    public boolean deleteWithLegacy(String customerId, String... altIds) {
        // Only the current id goes through delete, which records a tombstone and deletes in the
        // cloud; alternate ids are removed as plain files. The |= makes the result true if any
        // file was removed.
        boolean deleted = delete(customerId);
        if (altIds != null) {
            for (String altId : altIds) {
                if (altId == null || altId.isEmpty() || altId.equals(customerId)) continue;
                deleted |= deleteFileOnly(altId);
            }
        }
        return deleted;
    }

    @Override
    public void save(FeedbackData data) {
        // A note without a customer id has no file name, so it is dropped silently.
        if (data.getCustomerId() == null || data.getCustomerId().isEmpty()) return;
        String filePath = filePath(data.getCustomerId());
        try {
            Files.write(Paths.get(filePath), data.toJsonString().getBytes());
            // The cloud push runs only after the local write succeeds; an IOException is logged
            // and not rethrown.
            pushToCloud(data);
        } catch (IOException e) {
            LOG.error("保存失败: {}", e.getMessage(), e);
        }
    }

    @Override
    public List<FeedbackData> listByCustomer(String customerId) {
        List<FeedbackData> result = new ArrayList<>();
        // Because there is one file per customer, the list holds zero or one note.
        FeedbackData data = load(customerId);
        if (data != null) result.add(data);
        return result;
    }

    @Override
    public boolean delete(String customerId) {
        try {
            Path p = Paths.get(filePath(customerId));
            // The UUID must be read before the file is deleted, because afterwards nothing remains
            // to read it from.
            String uuid = null;
            if (Files.exists(p)) {
                FeedbackData data = FeedbackData.fromJsonString(new String(Files.readAllBytes(p)));
                uuid = data != null ? data.getUuid() : null;
            }
            boolean deleted = Files.deleteIfExists(p);
            // A tombstone is recorded and the cloud delete is queued only when a file was actually
            // removed. deleteFromCloud itself ignores a null or empty uuid.
            if (deleted) {
                // 记录墓碑（已删除笔记的 UUID）
                if (uuid != null && !uuid.isEmpty()) {
                    addTombstones(Collections.singleton(uuid));
                }
                deleteFromCloud(uuid);
            }
            return deleted;
        } catch (Exception e) { return false; }
    }

    /**
     * Unlike delete, this records no tombstone and makes no cloud call.
     */
    @Override
    public boolean deleteFileOnly(String customerId) {
        try {
            // The file is found by customer id through filePath; the uuid stored inside a file is
            // not consulted.
            return java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(filePath(customerId)));
        } catch (Exception e) { return false; }
    }

    // --- 同步辅助操作 ---

    /**
     * 根据 UUID 集合删除本地存储中对应的断事笔记文件，
     * 并从墓碑集合中移除这些 UUID。
     */
    public void deleteByUuids(List<String> uuids) {
        // File names come from customer ids, so every note file must be opened to compare the uuid
        // stored inside it.
        if (uuids == null || uuids.isEmpty()) return;
        java.util.Set<String> uuidSet = new java.util.HashSet<>(uuids);
        java.nio.file.Path dir = feedbackDir();
        // When the directory is missing, the method returns before the tombstones are touched.
        // Otherwise they are cleared even if listing fails or no file matched, so mergeFromMap
        // stops skipping these uuids.
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            files
                .filter(p -> p.toString().endsWith(".json")
                    && !p.getFileName().toString().equals(INDEX_FILE_NAME)
                    && !p.getFileName().toString().equals(TOMBSTONES_FILE_NAME))
                .forEach(p -> {
                    try {
                        String json = new String(Files.readAllBytes(p));
                        FeedbackData data = FeedbackData.fromJsonString(json);
                        if (data != null && uuidSet.contains(data.getUuid())) {
                            // Unreadable or unparseable files are skipped silently and left in
                            // place.
                            Files.deleteIfExists(p);
                        }
                    } catch (Exception ignored) {}
                });
        } catch (Exception ignored) {}
        // 清除墓碑
        removeTombstones(uuidSet);
    }

    /** 以 Map 形式列出所有笔记（跳过墓碑中的条目） */
    @Override
    public List<java.util.Map<String, Object>> listAllAsMaps() {
        List<java.util.Map<String, Object>> result = new ArrayList<>();
        java.nio.file.Path dir = feedbackDir();
        if (!Files.exists(dir)) return result;
        // 跳过已删除的笔记（墓碑列表中的 UUID）
        java.util.Set<String> tombstones = loadTombstones();
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.toString().endsWith(".json") && !p.getFileName().toString().equals(INDEX_FILE_NAME)
                && !p.getFileName().toString().equals(TOMBSTONES_FILE_NAME))
                .forEach(p -> {
                try {
                    String json = new String(Files.readAllBytes(p));
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> map = mapper.readValue(json, java.util.Map.class);
                    // The customerId check also keeps the Map.of below from receiving a null
                    // value, which it would reject.
                    if (map == null || map.get("customerId") == null) return;
                    // A note saved here (plain form) is listed in the server's wrapped form, so sync uploads it too.
                    if (map.get("data") == null) map = new java.util.HashMap<>(java.util.Map.of("id", java.util.Objects.toString(map.get("id"), ""),
                        "customerId", map.get("customerId"), "updatedAt", java.util.Objects.toString(map.get("updatedAt"), ""), "data", map));
                    // 跳过墓碑中的笔记
                    Object uuid = map.get("id");
                    // The check reads the top-level id, which both the plain and the wrapped forms
                    // carry.
                    if (uuid != null && tombstones.contains(String.valueOf(uuid))) return;
                    result.add(map);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * 将远端数据以 LWW（最后写入胜出）规则合并进本地。
     * 远端 updatedAt 早于本地时不覆盖本地文件。
     * 规则通过 updatedAt 时间戳的字符串比较实现。
     */
    @Override
    public void mergeFromMap(java.util.Map<String, Object> remoteMap) {
        if (remoteMap == null) return;
        try {
            // A non-String customerId throws ClassCastException here, which lands in the catch and
            // is logged.
            String customerId = (String) remoteMap.get("customerId");
            if (customerId == null || customerId.isEmpty()) {
                // When the top level has no customerId, the code falls back to data.customerId,
                // which is where the wrapped form from listAllAsMaps also keeps it.
                Object dataObj = remoteMap.get("data");
                if (dataObj instanceof java.util.Map) {
                    Object ci = ((java.util.Map<?, ?>) dataObj).get("customerId");
                    if (ci != null) customerId = ci.toString();
                }
            }
            if (customerId == null || customerId.isEmpty()) return;

            // 本地有墓碑：跳过该条
            Object remoteUuid = remoteMap.get("id");
            // A tombstoned remote note is never written back, so a local delete is not undone by
            // the next pull.
            if (remoteUuid != null && loadTombstones().contains(String.valueOf(remoteUuid))) {
                return;
            }

            // 本地已有记录：远端较旧时跳过（LWW）
            String filePath = filePath(customerId);
            java.nio.file.Path p = java.nio.file.Paths.get(filePath);
            if (java.nio.file.Files.exists(p)) {
                String localJson = new String(java.nio.file.Files.readAllBytes(p));
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> localMap = mapper.readValue(localJson, java.util.Map.class);
                String localUpdated = localMap.get("updatedAt") != null ? localMap.get("updatedAt").toString() : "";
                String remoteUpdated = remoteMap.get("updatedAt") != null ? remoteMap.get("updatedAt").toString() : "";
                // The comparison is plain lexicographic, so the timestamps must share one sortable
                // format. For example, local "b" and remote "a" keeps the local file, while equal
                // values let the remote copy overwrite it.
                if (remoteUpdated.compareTo(localUpdated) < 0) return; // 本地更新，跳过
            }

            // 直接用 Map 写回文件
            java.nio.file.Files.write(p, mapper.writeValueAsBytes(remoteMap));
        } catch (Exception e) {
            LOG.error("mergeFromMap 失败: {}", e.getMessage(), e);
        }
    }

    // --- 墓碑（Tombstone）机制 ---
    // 删除本地笔记时记录其 UUID，合并与列出时跳过这些条目。

    private java.nio.file.Path tombstonesPath() {
        return feedbackDir().resolve(TOMBSTONES_FILE_NAME);
    }

    /** 读取本地墓碑集合（已删除的笔记 UUID） */
    public java.util.Set<String> loadTombstones() {
        // A missing, unreadable or non-array file yields an empty set, which reads as nothing
        // having been deleted.
        java.util.Set<String> result = new java.util.HashSet<>();
        try {
            java.nio.file.Path p = tombstonesPath();
            if (!java.nio.file.Files.exists(p)) return result;
            JsonNode node = mapper.readTree(new String(java.nio.file.Files.readAllBytes(p)));
            if (node != null && node.isArray()) {
                for (JsonNode n : node) result.add(n.asText());
            }
        } catch (Exception ignored) {}
        return result;
    }

    /** 追加墓碑（记录删除的笔记 UUID） */
    public void addTombstones(java.util.Set<String> uuids) {
        if (uuids == null || uuids.isEmpty()) return;
        // Each update reads the whole file, changes the set and rewrites the whole file.
        java.util.Set<String> existing = new java.util.HashSet<>(loadTombstones());
        existing.addAll(uuids);
        saveTombstones(existing);
    }

    /** 移除墓碑 */
    public void removeTombstones(java.util.Set<String> uuids) {
        if (uuids == null || uuids.isEmpty()) return;
        java.util.Set<String> existing = new java.util.HashSet<>(loadTombstones());
        existing.removeAll(uuids);
        saveTombstones(existing);
    }

    private void saveTombstones(java.util.Set<String> tombs) {
        try {
            // The UUIDs are written as a JSON array of strings, in HashSet iteration order.
            ArrayNode arr = mapper.createArrayNode();
            for (String t : tombs) arr.add(t);
            java.nio.file.Files.write(tombstonesPath(), mapper.writeValueAsBytes(arr));
        } catch (java.io.IOException e) {
            LOG.error("保存墓碑失败: {}", e.getMessage(), e);
        }
    }

    // --- 云端同步（fire-and-forget）---

    private void pushToCloud(FeedbackData data) {
        // This JSON snapshot of the save lets the background task check whether the file still
        // holds this save before it overwrites it.
        String savedJson = data.toJsonString();
        // runAsync without an executor runs on the common ForkJoinPool, so save returns before the
        // upload finishes.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                AuthUser user = AppState.getInstance().getCurrentUser();
                // When no user is logged in, nothing is uploaded and this method queues no retry;
                // the note stays local only.
                if (user == null || !user.isLoggedIn()) return;
                java.util.Map<String, Object> map = mapper.convertValue(data.toJson(), java.util.Map.class);
                java.util.Map<String, Object> result = cloudSync.uploadFeedback(user, map);
                // The server's updatedAt is copied into the note and the file rewritten, if it still
                // holds this save, so later comparisons in mergeFromMap see the server timestamp.
                java.nio.file.Path p = java.nio.file.Paths.get(filePath(data.getCustomerId()));
                if (result != null && result.get("updatedAt") != null
                        && savedJson.equals(new String(java.nio.file.Files.readAllBytes(p)))) {
                    // The lambda holds the caller's FeedbackData, so the caller's object also
                    // receives the server timestamp.
                    data.setUpdatedAt(result.get("updatedAt").toString());
                    java.nio.file.Files.write(p,
                        data.toJsonString().getBytes());
                }
            } catch (Exception e) { LOG.error("pushToCloud 失败: {}", e.getMessage(), e); }
        });
    }

    private void deleteFromCloud(String uuid) {
        // The user check happens on the background thread, so it sees whoever is logged in when
        // the task runs.
        if (uuid == null || uuid.isEmpty()) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) return;
                cloudSync.deleteFeedback(user, uuid);
            } catch (Exception e) { LOG.error("deleteFromCloud 失败: {}", e.getMessage(), e); }
        });
    }

    // --- 工具 ---

    private String filePath(String customerId) {
        // For example, customerId "C 1*" encodes to "C+1%2A", giving C+1%2A.json in the current
        // user's directory.
        String safeName = encodeFileName(customerId);
        return feedbackDir().resolve(safeName + ".json").toString();
    }

    /**
     * 将 customerId 编码为文件名：URL 编码后再把 * 转义为 %2A；
     * 编码失败时将非字母数字下划线字符替换为 _。
     */
    private String encodeFileName(String customerId) {
        try {
            return URLEncoder.encode(customerId, "UTF-8").replace("*", "%2A");
        } catch (Exception e) {
            return customerId.replaceAll("[^a-zA-Z0-9_]", "_");
        }
    }

    /**
     * 迁移旧文件名：读取文件名含非 ASCII 字符的笔记文件中的 customerId，
     * 按 encodeFileName 重新计算文件名后重命名。
     */
    private void migrateFileNames() {
        Path dir = feedbackDir();
        if (!Files.exists(dir)) return;
        try {
            Files.list(dir).filter(p -> {
                String fn = p.getFileName().toString();
                if (!fn.endsWith(".json")) return false;
                if (INDEX_FILE_NAME.equals(fn) || TOMBSTONES_FILE_NAME.equals(fn)) return false;
                // 旧文件名包含非 ASCII 字符
                return !fn.chars().allMatch(c -> c < 128);
            }).forEach(p -> {
                try {
                    // 先读取 JSON 获取 customerId，重新计算正确文件名后移动
                    String json = new String(Files.readAllBytes(p));
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> map = mapper.readValue(json, java.util.Map.class);
                    if (map == null) return;
                    Object cidObj = map.get("customerId");
                    if (cidObj == null) return;
                    // The new name comes from the customerId stored in the file, not from the old
                    // file name.
                    String newName = encodeFileName((String) cidObj) + ".json";
                    // Without REPLACE_EXISTING the move fails when the target exists; the failure
                    // is logged and the old file stays.
                    Files.move(p, p.resolveSibling(newName));
                    LOG.info("迁移断事笔记文件名: {} -> {}", p.getFileName(), newName);
                } catch (Exception e) {
                    LOG.error("迁移断事笔记文件名失败 {}: {}", p.getFileName(), e.getMessage());
                }
            });
        } catch (Exception e) {
            LOG.warn("扫描旧断事笔记文件失败: {}", e.getMessage());
        }
    }

    /**
     * 从旧文件布局迁移到新布局：每命主一个文件。
     * 扫描文件名含 _ 的 JSON 文件，按 customerId 分组；
     * 单文件直接重命名，多文件合并 events 数组。
     */
    private void mergeLegacyFiles() {
        Path dir = feedbackDir();
        if (!Files.exists(dir)) return;
        try {
            java.util.Map<String, java.util.List<Path>> groups = new java.util.HashMap<>();
            Files.list(dir).filter(p -> {
                String fn = p.getFileName().toString();
                if (!fn.endsWith(".json")) return false;
                if (INDEX_FILE_NAME.equals(fn) || TOMBSTONES_FILE_NAME.equals(fn)) return false;
                // Encoded names of customer ids that contain "_" also match. For example, a_b.json
                // for customer a_b forms a group of one whose target already exists, so nothing
                // moves.
                return fn.contains("_");
            }).forEach(p -> {
                try {
                    String json = new String(Files.readAllBytes(p));
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> map = mapper.readValue(json, java.util.Map.class);
                    if (map == null) return;
                    Object cid = map.get("customerId");
                    if (cid == null) return;
                    // Each group gets a list only when a path is added, so every list holds at
                    // least one file.
                    groups.computeIfAbsent((String) cid, k -> new java.util.ArrayList<>()).add(p);
                } catch (Exception ignored) {}
            });

            int merged = 0;
            for (java.util.Map.Entry<String, java.util.List<Path>> entry : groups.entrySet()) {
                String customerId = entry.getKey();
                java.util.List<Path> files = entry.getValue();
                if (files.size() <= 1) {
                    // 单文件：重命名到新路径
                    Path f = files.get(0);
                    Path target = Paths.get(filePath(customerId));
                    // An existing target file wins; the legacy source is left in place.
                    if (!Files.exists(target)) {
                        Files.move(f, target);
                        LOG.info("迁移断事笔记文件名: {} -> {}", f.getFileName(), target.getFileName());
                    }
                } else {
                    // 多文件：合并 events
                    ArrayNode mergedEvents = mapper.createArrayNode();
                    java.util.Set<String> seenIds = new java.util.HashSet<>();
                    String bestUpdatedAt = "";
                    String bestJson = null;
                    for (Path f : files) {
                        try {
                            String json = new String(Files.readAllBytes(f));
                            @SuppressWarnings("unchecked")
                            java.util.Map<String, Object> map = mapper.readValue(json, java.util.Map.class);
                            if (map == null) continue;
                            String uAt = map.get("updatedAt") != null ? map.get("updatedAt").toString() : "";
                            // Only a strictly greater updatedAt replaces the base, so ties keep
                            // the first file listed. If no file in the group has a non-empty
                            // updatedAt, bestJson stays null and the group is left untouched.
                            if (uAt.compareTo(bestUpdatedAt) > 0) {
                                bestUpdatedAt = uAt;
                                bestJson = json;
                            }
                            JsonNode tree = mapper.readTree(json);
                            if (tree != null && tree.has("events") && tree.get("events").isArray()) {
                                for (JsonNode ev : tree.get("events")) {
                                    // Events are deduplicated by id, keeping the first occurrence,
                                    // and events without an id are dropped. For example, [e1,e2]
                                    // and [e2,e3] merge to [e1,e2,e3].
                                    String evId = ev.has("id") ? ev.get("id").asText() : null;
                                    if (evId != null && !seenIds.contains(evId)) {
                                        seenIds.add(evId);
                                        mergedEvents.add(ev);
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    if (bestJson != null) {
                        // The cast requires the base file's root to be a JSON object; otherwise
                        // the exception aborts the remaining groups.
                        ObjectNode finalData = (ObjectNode) mapper.readTree(bestJson);
                        finalData.set("events", mergedEvents);
                        finalData.put("updatedAt", bestUpdatedAt);
                        Path target = Paths.get(filePath(customerId));
                        // The merged file is written before the sources are deleted. The target is
                        // skipped in that deletion because it may be one of the sources.
                        Files.write(target, mapper.writeValueAsBytes(finalData));
                        merged++;
                        // 删除旧文件
                        for (Path f : files) if (!f.equals(target)) Files.deleteIfExists(f);
                    }
                }
            }
            if (merged > 0) {
                LOG.info("迁移断事笔记：合并 {} 组旧文件", merged);
            }
        } catch (Exception e) {
            LOG.warn("迁移断事笔记旧文件失败: {}", e.getMessage());
        }
    }

    /**
     * Each call resolves, and creates, the directory of whoever is current now, so a user switch
     * redirects every later operation.
     */
    private java.nio.file.Path feedbackDir() { return UserDataManager.getInstance().currentUserDir(); }
    private void ensureDir() {
        java.nio.file.Path d = feedbackDir();
        if (!java.nio.file.Files.exists(d)) {
            try { java.nio.file.Files.createDirectories(d); } catch (java.io.IOException e) { LOG.error("创建反馈目录失败: {}", e.getMessage(), e); }
        }
    }
}
