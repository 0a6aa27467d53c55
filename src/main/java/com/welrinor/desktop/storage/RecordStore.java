/*
 * Stores SavedRecord entries as a JSON array in records.json and a set of deleted record IDs in
 * records_deleted_ids.json, both through UserDataManager. There is no in-memory cache: each
 * operation reads the file, edits the array and writes it back whole. getAll and getAllAsMaps hide
 * any record whose ID is in the deleted set, and mergeFromMap refuses such IDs, so a deletion
 * sticks even if a copy arrives again. save and delete also mirror the change to CloudSync on a
 * background task when a user is logged in. mergeFromMap, remapRecordId and deleteByIds change
 * only the local files.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.api2.store.CloudSync;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.SavedRecord;
import com.welrinor.desktop.store.RecordRepository;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordStore implements RecordRepository {

    private static final Logger LOG = LoggerFactory.getLogger(RecordStore.class);

    private static final String RECORDS_FILE = "records.json";
    private static final String DELETED_IDS_FILE = "records_deleted_ids.json";

    private final UserDataManager storage;  // JSON文件存储
    private final CloudSync cloudSync;      // 云端同步

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile RecordStore instance;

    private RecordStore() {
        storage = UserDataManager.getInstance();
        cloudSync = SyncService.getInstance();
    }

    public static RecordStore getInstance() {
        if (instance == null) {
            synchronized (RecordStore.class) {
                if (instance == null) {
                    instance = new RecordStore();
                }
            }
        }
        return instance;
    }

    // ==================== 排盘记录（SavedRecord） ====================

    @Override
    public SavedRecord save(SavedRecord record) {
        if (record == null) throw new IllegalArgumentException("record 不能为空");
        if (record.getId() == null || record.getId().isEmpty()) {
            record.setId(SavedRecord.generateId());
        }
        // The create time is overwritten on every save, updates included, so a record saved again
        // moves to the top of getAll's newest-first order.
        record.setCreateTime(LocalDateTime.now());

        ArrayNode arr = toArrayNode(readRecordsNode());
        boolean replaced = false;
        // Only the first entry with the same ID is replaced; if none matches, the record is
        // appended. The deleted-ID set is left as it is, so a saved record whose ID is in that set
        // stays hidden from getAll.
        for (int i = 0; i < arr.size(); i++) {
            if (matchesId(arr.get(i), record.getId())) {
                arr.set(i, record.toJson());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            arr.add(record.toJson());
        }
        storage.writeJson(RECORDS_FILE, arr);
        // Runs after the local write, so the file holds the record even if the upload fails.
        pushToCloud(record);
        return record;
    }

    @Override
    public List<SavedRecord> getAll() {
        List<SavedRecord> list = new ArrayList<>();
        Set<String> deletedIds = getDeletedIds();
        JsonNode root = readRecordsNode();
        if (!root.isArray()) return list;
        for (JsonNode node : root) {
            SavedRecord r = SavedRecord.fromJson(node);
            if (r != null && !deletedIds.contains(r.getId())) {
                list.add(r);
            }
        }
        // Sorts newest first with null times last: 12:00, null and 10:00 come out as 12:00, 10:00,
        // null.
        list.sort((a, b) -> {
            LocalDateTime ta = a.getCreateTime();
            LocalDateTime tb = b.getCreateTime();
            if (ta == null && tb == null) return 0;
            if (ta == null) return 1;
            if (tb == null) return -1;
            return tb.compareTo(ta);
        });
        return list;
    }

    @Override
    public List<SavedRecord> getByCustomerId(String customerId) {
        List<SavedRecord> list = new ArrayList<>();
        for (SavedRecord r : getAll()) {
            // A null customerId matches nothing and gives an empty list.
            if (customerId != null && customerId.equals(r.getCustomerId())) {
                list.add(r);
            }
        }
        return list;
    }

    @Override
    public void remapRecordId(String customerId, String newRecordId) {
        if (customerId == null || customerId.isEmpty()
                || newRecordId == null || newRecordId.isEmpty()) return;
        ArrayNode arr = toArrayNode(readRecordsNode());
        // 找出所有 customerId 匹配且 id 不是 newRecordId 的重复记录
        List<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            JsonNode node = arr.get(i);
            String nodeCid = node.has("customerId") ? node.get("customerId").asText("") : "";
            String nodeId  = node.has("id")         ? node.get("id").asText("")         : "";
            // Collects every entry of this customer except the one to keep. For ids A, B and C
            // where C is newRecordId, the indices of A and B are collected.
            if (customerId.equals(nodeCid) && !newRecordId.equals(nodeId)) {
                toRemove.add(i);
            }
        }
        if (!toRemove.isEmpty()) {
            // Removing from the highest index down keeps the other collected indices valid. With
            // targets at 1 and 3, removing 1 first would shift the second target to 2.
            for (int i = toRemove.size() - 1; i >= 0; i--) {
                arr.remove(toRemove.get(i));
            }
            // The file is written only when something was removed. The deleted IDs and the cloud
            // are not touched.
            storage.writeJson(RECORDS_FILE, arr);
            LOG.info("remapRecordId: customerId={} 清理本地重复记录 {} 条，保留 id={}",
                    customerId, toRemove.size(), newRecordId);
        }
    }

    @Override
    public boolean delete(String recordId) {
        ArrayNode arr = toArrayNode(readRecordsNode());
        boolean removed = false;
        // Walks backwards so that a removal does not skip the next element, and removes every
        // duplicate with the ID.
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (matchesId(arr.get(i), recordId)) {
                arr.remove(i);
                removed = true;
            }
        }
        if (removed) {
            storage.writeJson(RECORDS_FILE, arr);
            // The ID is marked deleted and removed from the cloud only when it existed locally. An
            // unknown ID returns false with no side effects.
            addDeletedIds(Collections.singleton(recordId));
            deleteFromCloud(recordId);
        }
        return removed;
    }

    @Override
    public void deleteByCustomerId(String customerId) {
        if (customerId == null || customerId.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        // Goes through getAll, so records already in the deleted set are not collected. Each
        // delete reads and rewrites the file separately.
        for (SavedRecord r : getAll()) {
            if (customerId.equals(r.getCustomerId())) {
                ids.add(r.getId());
            }
        }
        for (String id : ids) {
            delete(id);
        }
        if (!ids.isEmpty()) {
            LOG.info("删除客户 {} 联动删除排盘记录 {} 条", customerId, ids.size());
        }
    }

    /** 按 ID 批量删除本地记录，并从已删除ID集中移除这些 ID */
    @Override
    public void deleteByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        Set<String> toRemove = new HashSet<>(ids);
        ArrayNode arr = toArrayNode(readRecordsNode());
        boolean changed = false;
        for (int i = arr.size() - 1; i >= 0; i--) {
            JsonNode n = arr.get(i);
            JsonNode idNode = n.get("id");
            if (idNode != null && toRemove.contains(idNode.asText())) {
                arr.remove(i);
                changed = true;
            }
        }
        if (changed) storage.writeJson(RECORDS_FILE, arr);
        // Runs even when no local entry matched, so these IDs are no longer blocked and
        // mergeFromMap accepts them again.
        removeDeletedIds(toRemove);
    }

    /** 模糊读取：返回 List<Map> 原始数据，不依赖强类型 schema */
    @Override
    public List<Map<String, Object>> getAllAsMaps() {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> deletedIds = getDeletedIds();
        JsonNode arr = readRecordsNode();
        if (arr == null || !arr.isArray()) return result;
        // Entries are returned in file order, unsorted. An entry that fails conversion is skipped
        // without notice.
        for (JsonNode item : arr) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = JsonUtils.getMapper().convertValue(item, Map.class);
                if (m == null) continue;
                Object id = m.get("id");
                if (id != null && deletedIds.contains(String.valueOf(id))) continue;
                result.add(m);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /** 模糊合并：按 ID 去重，较新覆盖较旧 */
    @Override
    public void mergeFromMap(Map<String, Object> recordMap) {
        if (recordMap == null) return;
        try {
            JsonNode node = JsonUtils.getMapper().valueToTree(recordMap);
            SavedRecord incoming = SavedRecord.fromJson(node);
            if (incoming == null) return;
            Set<String> deletedIds = getDeletedIds();
            // An ID in the deleted set is dropped, so an incoming copy cannot bring back a record
            // deleted locally.
            if (deletedIds.contains(incoming.getId())) return;
            ArrayNode arr = toArrayNode(readRecordsNode());
            boolean replaced = false;
            for (int i = 0; i < arr.size(); i++) {
                if (matchesId(arr.get(i), incoming.getId())) {
                    String existingTime = arr.get(i).has("updatedAt") ? arr.get(i).get("updatedAt").asText("") : "";
                    String incomingTime = recordMap.get("updatedAt") != null ? recordMap.get("updatedAt").toString() : "";
                    // updatedAt values are compared as strings, which orders correctly only for
                    // timestamps in the same format. A tie, or a missing existing value (an empty
                    // string), lets the incoming record win. A missing incoming value loses to any
                    // non-empty existing one.
                    if (incomingTime.compareTo(existingTime) >= 0) {
                        arr.set(i, incoming.toJson());
                    }
                    replaced = true;
                    break;
                }
            }
            if (!replaced) arr.add(incoming.toJson());
            // The file is rewritten even when the existing entry was kept. Nothing is sent to the
            // cloud.
            storage.writeJson(RECORDS_FILE, arr);
        } catch (Exception e) {
            LOG.error("mergeFromMap 失败: {}", e.getMessage(), e);
        }
    }

    private void pushToCloud(SavedRecord record) {
        // Fire-and-forget on the common pool: the caller never waits. When no user is logged in it
        // returns without uploading, and failures are only logged.
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) return;
                @SuppressWarnings("unchecked")
                Map<String, Object> map = JsonUtils.getMapper().convertValue(
                        record.toJson(), Map.class);
                cloudSync.uploadRecord(user, map);
            } catch (Exception e) {
                LOG.error("pushToCloud 失败: {}", e.getMessage(), e);
            }
        });
    }

    private void deleteFromCloud(String recordId) {
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) return;
                cloudSync.deleteRecord(user, recordId);
            } catch (Exception e) {
                LOG.error("deleteFromCloud 失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 清空本地 records.json，把其中记录的 ID 记入已删除ID集，并逐条删除云端记录。
     */
    @Override
    public void flushDeletedRecords() {
        // IDs are gathered before the file is emptied, so the deleted set and the cloud deletions
        // cover every record in the file, including ones already marked deleted.
        Set<String> ids = new HashSet<>();
        JsonNode root = readRecordsNode();
        if (root != null && root.isArray()) {
            for (JsonNode n : root) {
                JsonNode id = n.get("id");
                if (id != null && !id.isNull()) ids.add(id.asText());
            }
        }
        // 清空本地排盘文件
        storage.writeJson(RECORDS_FILE, storage.newArrayNode());
        // 记录待删云端 ID
        addDeletedIds(ids);
        // 同步删除云端
        for (String id : ids) deleteFromCloud(id);
    }

    // ==================== 已删除记录ID集 ====================

    @Override
    public Set<String> getDeletedIds() {
        JsonNode root = storage.readJson(DELETED_IDS_FILE);
        Set<String> ids = new HashSet<>();
        if (root != null && root.isArray()) {
            for (JsonNode n : root) {
                // Blank and null entries are dropped, so the set holds only non-empty IDs.
                String id = n.asText(null);
                if (id != null && !id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public void addDeletedIds(Set<String> recordIds) {
        if (recordIds == null || recordIds.isEmpty()) return;
        // Reads and rewrites the whole file. The stored order follows HashSet iteration and
        // carries no meaning.
        Set<String> all = new HashSet<>(getDeletedIds());
        all.addAll(recordIds);
        ArrayNode arr = storage.newArrayNode();
        for (String id : all) arr.add(id);
        storage.writeJson(DELETED_IDS_FILE, arr);
    }

    @Override
    public void removeDeletedIds(Set<String> recordIds) {
        // Null or empty input returns before any file access.
        if (recordIds == null || recordIds.isEmpty()) return;
        Set<String> all = new HashSet<>(getDeletedIds());
        all.removeAll(recordIds);
        ArrayNode arr = storage.newArrayNode();
        for (String id : all) arr.add(id);
        storage.writeJson(DELETED_IDS_FILE, arr);
    }

    private JsonNode readRecordsNode() {
        return storage.readJson(RECORDS_FILE);
    }

    private ArrayNode toArrayNode(JsonNode root) {
        // A missing file gives an empty array, and a single bare object becomes a one-element
        // array, so callers can always index and append. The wrapped form is what gets written
        // back.
        if (root == null || root.isNull()) return storage.newArrayNode();
        if (root.isArray()) return (ArrayNode) root;
        ArrayNode arr = storage.newArrayNode();
        arr.add(root);
        return arr;
    }

    private boolean matchesId(JsonNode node, String id) {
        if (node == null) return false;
        JsonNode idNode = node.get("id");
        // Compares against the ID node's text, so a numeric id 5 matches "5". Nodes without an id
        // never match.
        return idNode != null && !idNode.isNull() && id.equals(idNode.asText());
    }

}
