/*
 * Keeps local customer, record, feedback, preference and group data in step with a JSON REST
 * backend through one lazily created shared instance. syncAll runs five steps in a fixed order,
 * each through runStep, so one failure is logged and collected into lastErrors without stopping
 * the rest. The customer, record and feedback syncs post the whole local list to a diff endpoint,
 * merge the server's add and update entries locally, push the upload entries, then apply deletions
 * and tombstones. Every call goes through request, which adds the bearer token and turns any
 * non-2xx status into an IOException starting "HTTP <code>".
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api2.store.CloudSync;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.storage.RecordStore;
import com.welrinor.desktop.util.JsonUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 数据同步服务（与后端 /api/v1/sync 对接，JSON REST API）。
 */
public class SyncService implements CloudSync {

    /**
     * Created on the first getInstance call; volatile so that the double-checked locking there
     * hands other threads a fully constructed object.
     */
    private static volatile SyncService instance;

    /**
     * One client reused by every request call, so its connection pool and the timeouts set in the
     * constructor apply to all endpoints.
     */
    private final OkHttpClient httpClient;
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Read once when the class initialises; each request path, such as /api/v1/sync/records, is
     * appended to it unchanged.
     */
    private static final String BASE_URL = ApiConfig.getBaseUrl();

    // 同步状态追踪
    private long customersSyncTime = 0;
    /**
     * Each of these timestamps is set to the current epoch milliseconds only at the end of its
     * sync method, so an exception or an early return on a missing diff leaves the previous value.
     */
    private long recordsSyncTime = 0;
    private long feedbacksSyncTime = 0;
    private long preferencesSyncTime = 0;

    /** 防重入：同一时刻只允许一次 syncAll */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    /** 上一次 syncAll 的错误摘要（成功时为空集合） */
    private volatile List<String> lastErrors = new ArrayList<>();

    /**
     * True only while a syncAll call is between its compareAndSet and its finally block.
     */
    public boolean isSyncing() { return syncing.get(); }
    /**
     * Returns the list object stored by the last completed syncAll, not a copy. It is empty after
     * a fully successful run and otherwise holds entries such as 客户档案：HTTP 500: ...
     */
    public List<String> getLastErrors() { return lastErrors; }

    /**
     * The outer check skips the lock once the instance exists. The second check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static SyncService getInstance() {
        if (instance == null) {
            synchronized (SyncService.class) {
                if (instance == null) instance = new SyncService();
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the service. The 20 s connect timeout
     * and 30 s read and write timeouts bound how long one request can block a sync step.
     */
    private SyncService() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(20))
                .readTimeout(Duration.ofSeconds(30))
                .writeTimeout(Duration.ofSeconds(30))
                .build();
    }

    // ============ 完整同步 ============

    /**
     * 执行完整同步：客户档案/排盘记录/断事笔记/偏好/分组。
     *
     * 每一步独立 try/catch：单步失败不中断后续步骤。错误摘要由 {@link #lastErrors} 提供。
     *
     * 开始阶段用 {@code syncing.compareAndSet} 防重入。
     *
     * @return 全部成功返回 true；任意一步失败返回 false
     */
    public boolean syncAll(AuthUser user, Consumer<String> progressCallback) {
        // A missing user or token is reported through the callback and returns false without
        // touching the syncing flag or lastErrors.
        if (user == null || user.getToken() == null) {
            if (progressCallback != null) progressCallback.accept("未登录，跳过同步");
            return false;
        }

        // Only the caller that flips the flag from false to true goes on. A concurrent second call
        // reports that a sync is running and returns false, leaving the earlier run's lastErrors
        // in place.
        if (!syncing.compareAndSet(false, true)) {
            if (progressCallback != null) progressCallback.accept("正在同步，请稍候");
            return false;
        }

        // Each runStep call appends at most one entry, so the list ends with zero to five entries,
        // one per failed step.
        List<String> errors = new ArrayList<>();
        try {
            // Steps run one after another on the caller's thread. A failed step does not skip
            // later ones, because runStep swallows its exception.
            runStep("客户档案", () -> syncCustomers(user, progressCallback), errors);
            runStep("排盘记录", () -> syncRecords(user, progressCallback), errors);
            runStep("断事笔记", () -> syncFeedbacks(user, progressCallback), errors);
            runStep("偏好设置", () -> syncPreferences(user, progressCallback), errors);
            // This step counts as failed only when `pullGroups` throws. A null return or an
            // empty list still counts as success.
            runStep("分组", () -> pullGroups(user), errors);
            // Assigned only after all five steps finish, so readers of getLastErrors never see a
            // half-filled list from the current run.
            lastErrors = errors;

            if (progressCallback != null) {
                progressCallback.accept(errors.isEmpty() ? "同步完成" : "部分内容同步失败");
            }
            // Returns true only when no step threw. A sync method that returned early because the
            // server sent no data part counts as a success.
            return errors.isEmpty();
        } finally {
            // Cleared in finally so that an Error escaping a step cannot leave the flag stuck at
            // true, which would block every later syncAll.
            syncing.set(false);
        }
    }

    /**
     * Like Runnable, it takes no arguments and declares no checked exceptions, so the sync methods
     * convert checked failures with toRuntime before they reach runStep.
     */
    private interface SyncTask { void run(); }

    /**
     * Turns any Exception from the step into one list entry. Errors are not caught here and
     * propagate to syncAll.
     */
    private void runStep(String name, SyncTask task, List<String> errors) {
        try {
            task.run();
        } catch (Exception ex) {
            System.err.println("[SyncService] " + name + " 同步异常: " + ex.getMessage());
            ex.printStackTrace();
            // Falls back to the class name when there is no message, so a NullPointerException
            // without text is recorded as 分组：NullPointerException instead of an empty reason.
            String message = ex.getMessage();
            if (message == null || message.isEmpty()) message = ex.getClass().getSimpleName();
            errors.add(name + "：" + message);
        }
    }

    /**
     * Leaves runtime exceptions unchanged and wraps checked ones such as IOException, so the
     * original stays reachable as the cause.
     */
    private static RuntimeException toRuntime(Exception e) {
        return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }

    /**
     * 客户批量差量对比：返回服务端响应的 data 部分
     */
    public Map<String, Object> diffCustomers(AuthUser user, List<Map<String, Object>> localCustomers) {
        // Returns null both when not logged in and on any failure, including a non-2xx status, so
        // callers cannot tell the two apart. A null input list is sent as an empty customers
        // array.
        if (user == null || user.getToken() == null) return null;
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("customers", localCustomers != null ? localCustomers : new ArrayList<>());
            String bodyString = JsonUtils.getMapper().writeValueAsString(body);
            JsonNode response = request("POST", "/api/v1/sync/customers/diff", bodyString, user.getToken());
            return JsonUtils.getMap(response, "data");
        } catch (Exception ex) {
            System.err.println("[SyncService] diffCustomers 失败: " + ex.getMessage());
            return null;
        }
    }

    // ============ 客户档案同步 ============

    @Override
    public Map<String, Object> uploadCustomer(AuthUser user, Map<String, Object> customer) {
        // Wraps the single customer in a one-element customers array, the same shape the batch
        // endpoint takes. Returns the first entry of the reply's data array, or null when data is
        // absent or empty or the call fails.
        if (user == null || user.getToken() == null) return null;
        try {
            Map<String, Object> body = new HashMap<>();
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(customer);
            body.put("customers", items);
            String bodyString = JsonUtils.getMapper().writeValueAsString(body);

            JsonNode response = request("POST", "/api/v1/sync/customers", bodyString, user.getToken());
            List<Map<String, Object>> saved = JsonUtils.getList(response, "data");
            return (saved != null && !saved.isEmpty()) ? saved.get(0) : null;
        } catch (Exception e) {
            System.err.println("[SyncService] uploadCustomer 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 把本地 CustomerStore 中的客户档案与服务端做批量差量同步：
     *   1. POST /sync/customers/diff 拿到 add/update/upload/delete/tombstones
     *   2. 把 add/update 列表写回本地 CustomerStore
     *   3. 把 upload 列表推送到服务端
     *   4. 处理 delete、tombstones，并逐条 DELETE 本地残留的待删除项
     */
    public void syncCustomers(AuthUser user, Consumer<String> progressCallback) {
        // Failures are not swallowed here: the outer catch reports to the callback and rethrows,
        // which is what lets syncAll record the step as failed. A null data part returns early
        // without updating customersSyncTime.
        if (user == null || user.getToken() == null) return;
        try {
            if (progressCallback != null) progressCallback.accept("同步客户档案...");

            CustomerStore store = CustomerStore.getInstance();
            // The full local list is sent every time. The server decides what goes into each of
            // the add, update, upload, delete and tombstone lists.
            List<Map<String, Object>> local = store.listAllAsMaps();
            java.util.Set<String> pendingDeleteIds = store.getDeletedIds();

            // 1) 上传本地客户列表获取差异
            Map<String, Object> body = new HashMap<>();
            body.put("customers", local);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            JsonNode resp = request("POST", "/api/v1/sync/customers/diff", json, user.getToken());
            Map<String, Object> diff = JsonUtils.getMap(resp, "data");
            if (diff == null) return;

            // 2) 把服务端 add/update 写回本地
            List<Map<String, Object>> addList = (List<Map<String, Object>>) diff.get("add");
            // These unchecked casts assume the parsed JSON holds arrays of objects and of strings.
            // Any other shape throws ClassCastException when an element is used, and the outer
            // catch rethrows it.
            List<Map<String, Object>> updateList = (List<Map<String, Object>>) diff.get("update");
            List<Map<String, Object>> uploadList = (List<Map<String, Object>>) diff.get("upload");
            List<String> deleteList = (List<String>) diff.get("delete");

            // Server add and update entries go through the same `mergeFromMap` call. These entries
            // are written before the upload and delete steps below run.
            if (addList != null) for (Map<String, Object> c : addList) store.mergeFromMap(c);
            if (updateList != null) for (Map<String, Object> c : updateList) store.mergeFromMap(c);

            // Tombstoned entries are taken out of the upload list before it is sent, so a customer
            // deleted elsewhere is not pushed back. Ids are compared through String.valueOf, so a
            // numeric id 7 matches the tombstone "7".
            List<String> killed = (List<String>) diff.get("tombstones");
            if (killed != null && !killed.isEmpty() && uploadList != null) {
                java.util.HashSet<String> killedIds = new java.util.HashSet<>(killed);
                uploadList.removeIf(u -> { Object id = u.get("id"); return id != null && killedIds.contains(String.valueOf(id)); });
            }

            // 3) 把本地更新过的客户上传
            if (uploadList != null && !uploadList.isEmpty()) {
                Map<String, Object> uploadBody = new HashMap<>();
                uploadBody.put("customers", uploadList);
                String uploadJson = JsonUtils.getMapper().writeValueAsString(uploadBody);
                // The reply is ignored, but a non-2xx status still throws, which skips the
                // remaining delete steps for this run.
                request("POST", "/api/v1/sync/customers", uploadJson, user.getToken());
            }

            // 4) 把服务端要求删除的客户从本地删除（本次上传的除外）
            if (deleteList != null && !deleteList.isEmpty()) {
                // Example: delete [a, b] with upload ids [b] leaves only a to be removed locally,
                // so an entry pushed up in this same run is not deleted here.
                java.util.List<String> uploadIds = new java.util.ArrayList<>();
                if (uploadList != null) {
                    for (Map<String, Object> u : uploadList) {
                        Object id = u.get("id");
                        if (id != null) uploadIds.add(String.valueOf(id));
                    }
                }
                deleteList.removeAll(uploadIds);
                store.removeLocally(deleteList);
            }

            // 5) 服务端回传的 tombstones：从本地删除，并不再逐条 DELETE
            if (killed != null && !killed.isEmpty()) {
                // Tombstoned ids are dropped from `pendingDeleteIds` so the DELETE loop below does
                // not send them again.
                store.removeLocally(killed);
                pendingDeleteIds.removeAll(killed);
            }

            // 6) 把本地仍持有的待删除项逐条 DELETE 到服务端
            boolean deletesOk = true;
            // Only IOException is caught for each id, so one failed DELETE does not stop the
            // others. A 404 counts as done because request puts the status into the message as
            // "HTTP 404". Any other exception type leaves the loop and fails the whole step.
            for (String id : pendingDeleteIds) {
                try {
                    request("DELETE", "/api/v1/sync/customers/" + id, null, user.getToken());
                } catch (java.io.IOException e) {
                    String msg = e.getMessage() == null ? "" : e.getMessage();
                    if (msg.contains("HTTP 404")) {
                        // 404 = 服务端无此条，视为成功（幂等）
                    } else {
                        deletesOk = false;
                        System.err.println("[SyncService] 墓碑删除失败(将重试): " + id + " - " + msg);
                    }
                }
            }
            // Pending ids are cleared as a batch, and only when no DELETE failed. A single non-404
            // failure keeps the whole set, including ids that did succeed, so they are sent again
            // next time, when their 404 then counts as success.
            if (deletesOk) store.removeDeletedIds(pendingDeleteIds);

            customersSyncTime = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[SyncService] syncCustomers 异常: " + e.getMessage());
            if (progressCallback != null) progressCallback.accept("客户同步失败: " + e.getMessage());
            // Rethrown after reporting so that runStep records the step. The callback therefore
            // gets this failure text and, later, the summary message from syncAll.
            throw toRuntime(e);
        }
    }

    /**
     * Sends one DELETE for the id. Every failure, 404 included, is only logged, so the caller gets
     * no signal either way.
     */
    @Override
    public void deleteCustomer(AuthUser user, String customerId) {
        if (user == null || user.getToken() == null) return;
        try {
            request("DELETE", "/api/v1/sync/customers/" + customerId, null, user.getToken());
        } catch (Exception e) {
            System.err.println("[SyncService] deleteCustomer 失败: " + e.getMessage());
        }
    }

    // ============ 排盘记录同步 ============

    /**
     * 把本地 RecordStore 中的排盘记录与服务端做批量差量同步。
     * 服务端 /sync/records/diff 接收 records 数组，返回 add/update/upload/delete/tombstones。
     */
    public void syncRecords(AuthUser user, Consumer<String> progressCallback) {
        // Follows the same diff, merge, filter, upload and delete order as syncCustomers, with two
        // differences: the upload reply is read back to remap ids, and local removals go through
        // deleteByIds.
        if (user == null || user.getToken() == null) return;
        try {
            if (progressCallback != null) progressCallback.accept("同步排盘记录...");

            RecordStore store = RecordStore.getInstance();
            List<Map<String, Object>> local = store.getAllAsMaps();
            java.util.Set<String> localDeleted = store.getDeletedIds();

            Map<String, Object> body = new HashMap<>();
            body.put("records", local);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            JsonNode resp = request("POST", "/api/v1/sync/records/diff", json, user.getToken());
            Map<String, Object> diff = JsonUtils.getMap(resp, "data");
            if (diff == null) return;

            List<Map<String, Object>> addList = (List<Map<String, Object>>) diff.get("add");
            List<Map<String, Object>> updateList = (List<Map<String, Object>>) diff.get("update");
            List<Map<String, Object>> uploadList = (List<Map<String, Object>>) diff.get("upload");
            List<String> deleteList = (List<String>) diff.get("delete");

            if (addList != null) for (Map<String, Object> r : addList) store.mergeFromMap(r);
            if (updateList != null) for (Map<String, Object> r : updateList) store.mergeFromMap(r);

            List<String> killed = (List<String>) diff.get("tombstones");
            if (killed != null && !killed.isEmpty() && uploadList != null) {
                java.util.HashSet<String> killedIds = new java.util.HashSet<>(killed);
                uploadList.removeIf(u -> { Object id = u.get("id"); return id != null && killedIds.contains(String.valueOf(id)); });
            }

            // 上传本地更新，并把服务端返回的 id 回填到本地
            if (uploadList != null && !uploadList.isEmpty()) {
                Map<String, Object> uploadBody = new HashMap<>();
                uploadBody.put("records", uploadList);
                String uploadJson = JsonUtils.getMapper().writeValueAsString(uploadBody);
                JsonNode uploadResp = request("POST", "/api/v1/sync/records", uploadJson, user.getToken());

                // 检查返回结果，同步 id
                List<Map<String, Object>> returnedList = JsonUtils.getList(uploadResp, "data");
                // For each returned entry that has both fields, the customerId and id values are
                // passed as strings to remapRecordId. Entries missing either field are skipped,
                // and a null data list skips the remap entirely.
                if (returnedList != null) {
                    for (Map<String, Object> r : returnedList) {
                        Object newId = r.get("id");
                        Object customerId = r.get("customerId");
                        if (newId != null && customerId != null) {
                            store.remapRecordId(String.valueOf(customerId), String.valueOf(newId));
                        }
                    }
                }
            }

            // delete 列表中排除本次上传的 id
            if (deleteList != null && !deleteList.isEmpty()) {
                java.util.List<String> uploadIds = new java.util.ArrayList<>();
                if (uploadList != null) {
                    for (Map<String, Object> u : uploadList) {
                        Object id = u.get("id");
                        if (id != null) uploadIds.add(String.valueOf(id));
                    }
                }
                deleteList.removeAll(uploadIds);
                store.deleteByIds(deleteList);
            }

            // tombstones 对账：服务端确认清理的记录 id，本地残留的墓碑也清掉
            if (killed != null && !killed.isEmpty()) {
                store.deleteByIds(killed);
                // Removed from the pending set so that the DELETE loop below does not send these
                // ids again.
                localDeleted.removeAll(killed);
            }

            // 补漏：逐条 DELETE 本地残留墓碑（失败跳过，下次重试）
            boolean clean = true;
            // Same rule as the customer loop: a 404 is success, and any other IOException marks
            // the batch unclean and keeps every pending id for the next run.
            for (String uid : localDeleted) {
                try {
                    request("DELETE", "/api/v1/sync/records/" + uid, null, user.getToken());
                } catch (java.io.IOException e) {
                    String msg = e.getMessage() == null ? "" : e.getMessage();
                    if (msg.contains("HTTP 404")) { /* 已处理/不存在，幂等成功 */ }
                    else { clean = false; System.err.println("[SyncService] 记录墓碑删除失败(将重试): " + uid + " - " + msg); }
                }
            }
            if (clean) store.removeDeletedIds(localDeleted);

            recordsSyncTime = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[SyncService] syncRecords 异常: " + e.getMessage());
            if (progressCallback != null) progressCallback.accept("记录同步失败: " + e.getMessage());
            throw toRuntime(e);
        }
    }

    /**
     * Posts a one-element records array. The reply, including any id the server assigns, is
     * discarded, and failures are only logged.
     */
    @Override
    public void uploadRecord(AuthUser user, Map<String, Object> record) {
        if (user == null || user.getToken() == null) return;
        try {
            Map<String, Object> body = new HashMap<>();
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(record);
            body.put("records", items);
            String bodyString = JsonUtils.getMapper().writeValueAsString(body);
            request("POST", "/api/v1/sync/records", bodyString, user.getToken());
        } catch (Exception e) {
            System.err.println("[SyncService] uploadRecord 失败: " + e.getMessage());
        }
    }

    /**
     * Sends one DELETE by id. Every failure, 404 included, is logged and swallowed.
     */
    @Override
    public void deleteRecord(AuthUser user, String recordId) {
        if (user == null || user.getToken() == null) return;
        try {
            request("DELETE", "/api/v1/sync/records/" + recordId, null, user.getToken());
        } catch (Exception e) {
            System.err.println("[SyncService] deleteRecord 失败: " + e.getMessage());
        }
    }

    // ============ 断事笔记同步 ============

    public void syncFeedbacks(AuthUser user, Consumer<String> progressCallback) {
        // Unlike the customer and record syncs, tombstones are applied before the add and update
        // merges, there is no delete list or pending-delete pass, and a failure is rethrown
        // without a callback message.
        if (user == null || user.getToken() == null) return;
        try {
            if (progressCallback != null) progressCallback.accept("同步断事笔记...");
            List<Map<String, Object>> local = FeedbackStore.getInstance().listAllAsMaps();
            Map<String, Object> body = new HashMap<>();
            body.put("feedbacks", local);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            JsonNode resp = request("POST", "/api/v1/sync/feedbacks/diff", json, user.getToken());
            Map<String, Object> diff = JsonUtils.getMap(resp, "data");
            if (diff == null) return;
            List<Map<String, Object>> addList = (List<Map<String, Object>>) diff.get("add");
            List<Map<String, Object>> updateList = (List<Map<String, Object>>) diff.get("update");
            List<Map<String, Object>> uploadList = (List<Map<String, Object>>) diff.get("upload");

            // 1. 先读服务端 tombstones 并清理本地
            List<String> deletedUuids = (List<String>) diff.get("tombstones");
            // Because this runs before the merges, an add or update entry that carries a
            // tombstoned uuid is still passed to mergeFromMap afterwards.
            if (deletedUuids != null && !deletedUuids.isEmpty()) {
                java.util.HashSet<String> k = new java.util.HashSet<>(deletedUuids);
                if (uploadList != null) uploadList.removeIf(u -> { Object id = u.get("id"); return id != null && k.contains(String.valueOf(id)); });
                FeedbackStore.getInstance().deleteByUuids(deletedUuids);
            }

            // 2. 用 add/update 写本地（通过 mergeFromMap 插入/更新）
            if (addList != null) {
                for (Map<String, Object> item : addList) FeedbackStore.getInstance().mergeFromMap(item);
            }
            if (updateList != null) {
                for (Map<String, Object> item : updateList) FeedbackStore.getInstance().mergeFromMap(item);
            }
            // 3. 上传本地 upload（忽略返回值）
            if (uploadList != null && !uploadList.isEmpty()) {
                Map<String, Object> uploadBody = new HashMap<>();
                uploadBody.put("feedbacks", uploadList);
                String uploadJson = JsonUtils.getMapper().writeValueAsString(uploadBody);
                request("POST", "/api/v1/sync/feedbacks", uploadJson, user.getToken());
            }
            // Logs the size of each list to stderr, with 0 for any list the server left out.
            System.err.println("[syncFeedbacks] 本地=" + (local == null ? 0 : local.size()) +
                ", add=" + (addList == null ? 0 : addList.size()) + ", update=" + (updateList == null ? 0 : updateList.size()) +
                ", upload=" + (uploadList == null ? 0 : uploadList.size()) +
                ", tombstones=" + (deletedUuids == null ? 0 : deletedUuids.size()));
            feedbacksSyncTime = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[SyncService] syncFeedbacks 异常: " + e.getMessage());
            throw toRuntime(e);
        }
    }

    /**
     * Returns the first element of the data array converted to a Map. Returns null when data is
     * missing, is not an array, is empty, or the call fails.
     */
    @Override
    public Map<String, Object> uploadFeedback(AuthUser user, Map<String, Object> feedback) {
        if (user == null || user.getToken() == null) return null;
        try {
            Map<String, Object> body = new HashMap<>();
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(feedback);
            body.put("feedbacks", items);
            String bodyString = JsonUtils.getMapper().writeValueAsString(body);

            JsonNode response = request("POST", "/api/v1/sync/feedbacks", bodyString, user.getToken());
            if (response != null && response.has("data")) {
                JsonNode dataNode = response.get("data");
                if (dataNode.isArray() && dataNode.size() > 0) {
                    JsonNode first = dataNode.get(0);
                    return JsonUtils.getMapper().convertValue(first, Map.class);
                }
            }
            return null;
        } catch (Exception e) {
            System.err.println("[SyncService] uploadFeedback 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends one DELETE by uuid. Failures are only logged and never reach the caller.
     */
    @Override
    public void deleteFeedback(AuthUser user, String feedbackUuid) {
        if (user == null || user.getToken() == null) return;
        try {
            request("DELETE", "/api/v1/sync/feedbacks/" + feedbackUuid, null, user.getToken());
        } catch (Exception e) {
            System.err.println("[SyncService] deleteFeedback 失败: " + e.getMessage());
        }
    }

    // ============ 偏好设置同步 ============

    public void syncPreferences(AuthUser user, Consumer<String> progressCallback) {
        // Pulls before it pushes: server preferences are imported first, and getAllPreferences is
        // read after the import and posted. A null data part skips the import, but the push still
        // runs.
        if (user == null || user.getToken() == null) return;
        try {
            if (progressCallback != null) progressCallback.accept("同步偏好设置...");

            // 拉取服务端偏好
            JsonNode getResp = request("GET", "/api/v1/sync/preferences", null, user.getToken());
            Map<String, Object> serverPrefs = JsonUtils.getMap(getResp, "data");
            if (serverPrefs != null) {
                // 写入本地
                Preferences.getInstance().importPreferences(serverPrefs);
            }

            // 推送本地偏好
            Map<String, Object> localPrefs = Preferences.getInstance().getAllPreferences();
            Map<String, Object> body = new HashMap<>();
            body.put("preferences", localPrefs);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            request("POST", "/api/v1/sync/preferences", json, user.getToken());

            preferencesSyncTime = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[SyncService] syncPreferences 异常: " + e.getMessage());
            throw toRuntime(e);
        }
    }

    // ============ 分组设置同步 ============

    @Override
    public List<String> pullGroups(AuthUser user) {
        // Not being logged in returns null. A request failure is rethrown, so syncAll records the
        // group step as failed.
        if (user == null || user.getToken() == null) return null;
        try {
            JsonNode response = request("GET", "/api/v1/sync/groups", null, user.getToken());
            List<String> names = new ArrayList<>();
            JsonNode dataNode = response != null ? response.get("data") : null;
            // A missing or non-array data part leaves names empty, and that empty list is still
            // written locally below. Entries with a missing or blank groupName are skipped.
            if (dataNode != null && dataNode.isArray()) {
                for (JsonNode item : dataNode) {
                    JsonNode gn = item.get("groupName");
                    if (gn != null && !gn.asText().isEmpty()) names.add(gn.asText());
                }
            }
            // 把服务端分组写入本地；写入失败只记日志
            try {
                // A local write failure is only logged, so the method still returns the server
                // names and the step counts as a success.
                Preferences.getInstance().setWelrinorCategories(names);
            } catch (Exception ex) {
                System.err.println("[SyncService] pullGroups 写本地失败: " + ex.getMessage());
            }
            System.out.println("[SyncService] 分组拉取: 服务端 " + names.size() + " 个（已写本地）");
            return names;
        } catch (Exception e) {
            System.err.println("[SyncService] pullGroups 失败: " + e.getMessage());
            throw toRuntime(e);
        }
    }

    /**
     * Returns false without sending anything when the token is missing or the group list is null
     * or empty. Otherwise it returns true when request gives back a non-null parsed reply.
     */
    @Override
    public boolean upsertGroups(AuthUser user, List<Map<String, Object>> groups) {
        if (user == null || user.getToken() == null) return false;
        if (groups == null || groups.isEmpty()) return false;
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("groups", groups);
            // replaceAll=false：仅 upsert 客户端给出的分组
            body.put("replaceAll", false);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            JsonNode resp = request("POST", "/api/v1/sync/groups", json, user.getToken());
            System.out.println("[SyncService] 分组 upsert: body=" + json + " resp=" + (resp == null ? "null" : resp.toString()));
            return resp != null;
        } catch (Exception e) {
            System.err.println("[SyncService] pushGroupsUpsert 失败: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean deleteGroupByName(AuthUser user, String groupName) {
        // Finds a group by name and deletes it on the server. The return value reports whether
        // that delete went through.
        if (user == null || user.getToken() == null || groupName == null || groupName.isEmpty()) return false;
        try {
            // 先 GET /groups 按名称查到对应 id
            JsonNode response = request("GET", "/api/v1/sync/groups", null, user.getToken());
            Long groupId = null;
            JsonNode dataNode = response != null ? response.get("data") : null;
            if (dataNode != null && dataNode.isArray()) {
                // Takes the first entry whose groupName equals the argument exactly, then stops.
                // If that entry has no id that converts to long, groupId stays null and the name
                // is treated as already deleted below.
                for (JsonNode item : dataNode) {
                    JsonNode gn = item.get("groupName");
                    if (gn != null && groupName.equals(gn.asText())) {
                        JsonNode idNode = item.get("id");
                        if (idNode != null && idNode.canConvertToLong()) groupId = idNode.asLong();
                        break;
                    }
                }
            }
            // 同名分组服务端不存在：当作已删除（操作成功）
            if (groupId == null) {
                System.out.println("[SyncService] 分组删除: " + groupName + " 服务端不存在，视为成功（幂等）");
                return true;
            }
            // A non-2xx status throws and is turned into false by the catch. Otherwise the result
            // depends only on whether the parsed reply is non-null.
            JsonNode delResp = request("DELETE", "/api/v1/sync/groups/" + groupId, null, user.getToken());
            System.out.println("[SyncService] 分组删除: " + groupName + " id=" + groupId + " resp=" + (delResp == null ? "null" : delResp.toString()));
            return delResp != null;
        } catch (Exception e) {
            System.err.println("[SyncService] deleteGroupByName 失败: " + e.getMessage());
            return false;
        }
    }

    // ============ 单条设置同步（通用方法） ============

    /**
     * 上传单条偏好到服务端
     */
    public void uploadPreference(AuthUser user, String key, String value) {
        // Posts a preferences object holding just this one key, to the same endpoint
        // syncPreferences uses for the full map. Failures are only logged.
        if (user == null || user.getToken() == null) return;
        try {
            Map<String, Object> single = new HashMap<>();
            single.put(key, value);
            Map<String, Object> body = new HashMap<>();
            body.put("preferences", single);
            String json = JsonUtils.getMapper().writeValueAsString(body);
            request("POST", "/api/v1/sync/preferences", json, user.getToken());
        } catch (Exception e) {
            System.err.println("[SyncService] uploadPreference 失败: " + e.getMessage());
        }
    }

    // ============ HTTP 请求工具方法 ============

    private JsonNode request(String method, String path, String body, String token) throws IOException {
        // Builds the URL by plain concatenation and adds the bearer header only for a non-empty
        // token. A null body sends the method with no request body, which is how every GET and
        // DELETE here is issued.
        Request.Builder builder = new Request.Builder().url(BASE_URL + path);
        if (token != null && !token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        if (body != null) {
            builder.method(method, RequestBody.create(body, JSON_TYPE));
        } else {
            builder.method(method, null);
        }
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            // The body is read before the status check so that a failure message carries the
            // server's text. For example, a 404 becomes IOException "HTTP 404: <body>", the exact
            // prefix the delete loops test for.
            String respBody = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + respBody);
            }
            // A 2xx body that is not valid JSON makes readTree throw an IOException too, which
            // callers treat like an HTTP failure.
            return JsonUtils.getMapper().readTree(respBody);
        }
    }

    // ============ 全量下载：分页 ============

    /**
     * 分页下载服务端全部排盘记录。
     */
    public List<Map<String, Object>> downloadRecordsPage(AuthUser user, int size) {
        // Not being logged in gives an empty list, not null. Otherwise fetchPaged collects every
        // page using the given page size.
        if (user == null || user.getToken() == null) return new ArrayList<>();
        return fetchPaged("/api/v1/sync/records/page", user, size);
    }

    /** 分页下载断事笔记 */
    public List<Map<String, Object>> downloadFeedbacksPage(AuthUser user, int size) {
        // Same as downloadRecordsPage, but against the feedback page endpoint.
        if (user == null || user.getToken() == null) return new ArrayList<>();
        return fetchPaged("/api/v1/sync/feedbacks/page", user, size);
    }

    /** 通用分页拉取：从 page=0 起逐页累积到 list，到达 totalPages 或出错时结束 */
    private List<Map<String, Object>> fetchPaged(String basePath, AuthUser user, int size) {
        // totalPages starts at 1 so the do-while always requests page 0, and each reply then
        // overwrites it. Example: totalPages 3 fetches pages 0, 1 and 2, then page reaches 3 and
        // the loop ends.
        List<Map<String, Object>> all = new ArrayList<>();
        int page = 0;
        int totalPages = 1;
        do {
            try {
                JsonNode resp = request("GET", basePath + "?page=" + page + "&size=" + size, null, user.getToken());
                Map<String, Object> data = JsonUtils.getMap(resp, "data");
                // A missing data part, or a failure caught below, stops the loop and returns the
                // pages gathered so far. The result can therefore be partial without any error
                // reaching the caller.
                if (data == null) break;
                List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");
                if (items != null) all.addAll(items);
                // A missing totalPages defaults to 0, which ends the loop after the current page.
                // A non-numeric value throws ClassCastException, which is caught as a failure of
                // this page.
                totalPages = ((Number) data.getOrDefault("totalPages", 0)).intValue();
                page++;
            } catch (Exception e) {
                System.err.println("[SyncService] 分页下载第" + page + "页失败: " + e.getMessage());
                break;
            }
        } while (page < totalPages);
        System.out.println("[SyncService] 分页下载完成，共 " + all.size() + " 条（" + totalPages + " 页）");
        return all;
    }

    /** 全量下载：排盘记录 */
    public List<Map<String, Object>> downloadRecords(AuthUser user) {
        // Fetches everything in one request and returns whatever JsonUtils.getList yields for
        // data. Returns an empty list when not logged in or when the call fails.
        if (user == null || user.getToken() == null) return new ArrayList<>();
        try {
            JsonNode resp = request("GET", "/api/v1/sync/records", null, user.getToken());
            return JsonUtils.getList(resp, "data");
        } catch (Exception e) {
            System.err.println("[SyncService] downloadRecords 失败: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** 全量下载：断事笔记 */
    public List<Map<String, Object>> downloadFeedbacks(AuthUser user) {
        // Same single-request pattern as downloadRecords, against the feedback endpoint.
        if (user == null || user.getToken() == null) return new ArrayList<>();
        try {
            JsonNode resp = request("GET", "/api/v1/sync/feedbacks", null, user.getToken());
            return JsonUtils.getList(resp, "data");
        } catch (Exception e) {
            System.err.println("[SyncService] downloadFeedbacks 失败: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
