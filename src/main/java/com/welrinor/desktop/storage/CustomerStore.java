/*
 * Keeps the local customer list in customers.json and a set of deleted customer IDs in
 * deleted_customers.json, behind one lazily created shared instance. Two caches are guarded by one
 * lock: the raw ArrayNode as read from disk, and a list of Customer objects parsed from it.
 * ensureLoaded fills both, and each write edits the nodes, rewrites the whole file, then re-parses
 * the list so the two views agree. Most changes then start fire-and-forget cloud calls, sent only
 * while a user is logged in, and run the change listeners after the lock is released. Category
 * names live in Preferences and are merged with the categories customers actually use.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.api2.store.CloudSync;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户存储
 *
 * <p>变更后完整持久化到 customers.json。</p>
 */
public class CustomerStore implements com.welrinor.desktop.store.CustomerStore {

    private static final Logger LOG = LoggerFactory.getLogger(CustomerStore.class);
    private static final String CUSTOMERS_FILE = "customers.json";
    private static final String DELETED_CUSTOMERS_FILE = "deleted_customers.json";

    /**
     * volatile makes the double-checked read in getInstance see a fully constructed store once
     * another thread has published it.
     */
    private static volatile CustomerStore instance;

    // 统一 JSON 存储
    private final UserDataManager jsonStorage;
    /**
     * Guards customerCache, customerNodes and the read-modify-write of deleted_customers.json.
     * synchronized is reentrant, so addDeletedIds and removeDeletedIds can call getDeletedIds while
     * holding it.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write lets notifyChangeListeners iterate while listeners add or remove themselves,
     * even from inside a callback, without a ConcurrentModificationException.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    /** 客户内存缓存（解析后的对象列表） */
    private List<Customer> customerCache;

    /** 客户 JSON 数组节点缓存（保持原始格式） */
    private ArrayNode customerNodes;

    /** 云端客户端 */
    private final CloudSync cloudClient;

    /**
     * Private, so getInstance is the only way to obtain a store. Both collaborators are fetched
     * once here and kept for the store's lifetime.
     */
    private CustomerStore() {
        this.jsonStorage = UserDataManager.getInstance();
        this.cloudClient = SyncService.getInstance();
    }

    /**
     * 读取已删除客户的 ID 集合（deleted_customers.json）
     */
    @Override
    public Set<String> getDeletedIds() {
        // Runs under the lock so a read cannot interleave with the read-add-write in addDeletedIds
        // or removeDeletedIds. A missing or non-array file yields an empty set. Only entries with
        // non-empty text are kept, and duplicates collapse while file order is kept, e.g.
        // ["a","","a","b"] gives {a, b}.
        synchronized (lock) {
            JsonNode deletedJson = jsonStorage.readJson(DELETED_CUSTOMERS_FILE);
            Set<String> result = new LinkedHashSet<>();
            if (deletedJson != null && deletedJson.isArray()) {
                for (JsonNode n : deletedJson) {
                    if (n != null && !n.asText("").isEmpty()) result.add(n.asText());
                }
            }
            return result;
        }
    }

    /**
     * 将指定客户 ID 加入删除集合
     */
    @Override
    public void addDeletedIds(Set<String> ids) {
        // Null or empty input returns without touching the file.
        if (ids == null || ids.isEmpty()) return;
        synchronized (lock) {
            // The lock is reentrant, so the nested getDeletedIds call and the write below form one
            // atomic update against the other two methods.
            Set<String> current = getDeletedIds();
            current.addAll(ids);
            // The whole set is written back as a JSON array, replacing the file content.
            jsonStorage.writeJson(DELETED_CUSTOMERS_FILE,
                JsonUtils.getMapper().valueToTree(new ArrayList<>(current)));
        }
    }

    /**
     * 将客户标记为未删除（恢复）
     *
     * <p>从删除列表中移除这些客户ID。</p>
     */
    @Override
    public void removeDeletedIds(Set<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        synchronized (lock) {
            Set<String> current = getDeletedIds();
            current.removeAll(ids);
            jsonStorage.writeJson(DELETED_CUSTOMERS_FILE,
                JsonUtils.getMapper().valueToTree(new ArrayList<>(current)));
        }
    }

    /**
     * 获取单例
     */
    public static CustomerStore getInstance() {
        // The first check skips locking once the instance exists. The second check stops two
        // threads that both saw null from each creating a store.
        if (instance == null) {
            synchronized (CustomerStore.class) {
                if (instance == null) {
                    instance = new CustomerStore();
                }
            }
        }
        return instance;
    }

    @Override
    public void addListener(Runnable listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    @Override
    public void removeListener(Runnable listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread in registration order. An Exception from one is logged
     * by message only and the remaining listeners still run.
     */
    private void notifyChangeListeners() {
        for (Runnable listener : changeListeners) {
            try {
                listener.run();
            } catch (Exception e) {
                LOG.warn("客户数据变更回调异常: {}", e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------------
    // CRUD：客户的增删改查
    // ------------------------------------------------------------------------

    /**
     * 保存或更新客户
     *
     * <p>流程：补 ID / 刷 updateTime → 遍历缓存节点原位替换或 append → 写 customers.json → 异步同步云端。</p>
     */
    @Override
    public Customer saveCustomer(Customer customer) {
        // Null is rejected before any state changes.
        if (customer == null) {
            throw new IllegalArgumentException("customer 不能为空");
        }
        // A missing or empty ID gets a generated one, so the call below always appends a new entry
        // for it.
        if (customer.getId() == null || customer.getId().isEmpty()) {
            customer.setId(Customer.generateId());
        }
        // The caller's object is stamped and returned itself. The stamp is set outside the lock.
        customer.setUpdateTime(LocalDateTime.now());
        synchronized (lock) {
            ensureLoaded();
            ArrayNode nodes = customerNodes;
            boolean replaced = false;
            // Linear scan that replaces only the first node with the same ID in place, so file
            // order is kept. Unmatched customers are appended at the end.
            for (int i = 0; i < nodes.size(); i++) {
                if (matchesId(nodes.get(i), customer.getId())) {
                    nodes.set(i, customer.toJson());
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                nodes.add(customer.toJson());
            }
            // 完整写入到 customers.json
            jsonStorage.writeJson(CUSTOMERS_FILE, nodes);
            // The parsed cache is rebuilt from the nodes just written, so listCustomers sees the
            // change at once.
            rebuildCustomerCache();
        }
        // 同步云端（异步，不阻塞）
        pushToCloud(customer);
        notifyChangeListeners();
        return customer;
    }

    /**
     * 按 ID 查找客户
     */
    @Override
    public Customer findCustomer(String id) {
        if (id == null || id.isEmpty()) return null;
        // Scans a deep copy, so the lock is not held while each node is compared and parsed.
        JsonNode nodes = getCustomerNodes();
        if (!nodes.isArray()) return null;
        for (JsonNode node : nodes) {
            if (matchesId(node, id)) return Customer.fromJson(node);
        }
        return null;
    }

    /**
     * 列出所有客户（按 createTime 降序，最新在前）
     *
     * <p>返回缓存列表的浅拷贝。</p>
     */
    @Override
    public List<Customer> listCustomers() {
        List<Customer> source;
        synchronized (lock) {
            ensureLoaded();
            // Only the reference is taken under the lock. Rebuilds assign a new list instead of
            // editing the old one, so the captured list stays stable after the lock is released.
            source = customerCache;
        }
        List<Customer> copy = new ArrayList<>(source);
        // Newest createTime first, and customers with no createTime go last. Example: 10:00, null,
        // 12:00 sorts to 12:00, 10:00, null.
        copy.sort((a, b) -> {
            LocalDateTime ca = a.getCreateTime();
            LocalDateTime cb = b.getCreateTime();
            if (ca == null && cb == null) return 0;
            if (ca == null) return 1;
            if (cb == null) return -1;
            return cb.compareTo(ca);
        });
        // The list is new, but it holds the cached Customer objects themselves, so setters called
        // on them change cache entries.
        return copy;
    }

    /**
     * 按 ID 删除客户，并标记删除、同步云端删除
     *
     * @return 是否删除了客户
     */
    @Override
    public boolean deleteCustomer(String id) {
        if (id == null || id.isEmpty()) return false;
        boolean found;
        synchronized (lock) {
            ensureLoaded();
            ArrayNode nodes = customerNodes;
            found = false;
            // 从后往前遍历删除，避免索引偏移
            for (int i = nodes.size() - 1; i >= 0; i--) {
                // Every node with the ID is removed, not just the first, so duplicate entries all
                // go.
                if (matchesId(nodes.get(i), id)) {
                    nodes.remove(i);
                    found = true;
                }
            }
            // The file is rewritten only when something was removed. An unknown ID changes nothing
            // and returns false.
            if (found) {
                jsonStorage.writeJson(CUSTOMERS_FILE, nodes);
                rebuildCustomerCache();
            }
        }
        if (found) {
            // addDeletedIds takes the lock again on its own, after this block has released it.
            addDeletedIds(Collections.singleton(id)); // 标记删除
            // The cloud delete is queued only for a customer that existed locally.
            deleteFromCloud(id);
            notifyChangeListeners();
        }
        return found;
    }

    /**
     * 根据姓名、出生日期、出生时间、性别查找已存在的客户
     *
     * @param name      姓名
     * @param birthDate 出生日期（yyyy-MM-dd）
     * @param birthTime 出生时间
     * @param gender    性别
     * @return 找到的客户，未找到时返回 null
     */
    @Override
    public Customer findByBirthInfo(String name, String birthDate, String birthTime, String gender) {
        // Name and birth date are required. Birth time and gender must also be non-null and
        // exactly equal, so a null argument never matches. Because the scan follows listCustomers
        // order, the match with the newest createTime wins among duplicates.
        if (name == null || name.isEmpty()) return null;
        if (birthDate == null || birthDate.isEmpty()) return null;
        List<Customer> customers = listCustomers();
        for (Customer c : customers) {
            boolean nameMatch = name.equals(c.getName());
            boolean dateMatch = birthDate.equals(c.getBirthDate());
            boolean timeMatch = birthTime != null && birthTime.equals(c.getBirthTime());
            boolean genderMatch = gender != null && gender.equals(c.getGender());
            if (nameMatch && dateMatch && timeMatch && genderMatch) return c;
        }
        return null;
    }

    /**
     * 根据排盘请求反查客户 ID
     * <p>先构建出生信息字符串，再调用 {@link #findByBirthInfo(String, String, String, String)} 匹配。</p>
     *
     * @param request 排盘请求
     * @return 匹配到的客户 ID，无匹配时返回空字符串
     */
    public String resolveCustomerId(com.welrinor.desktop.api.model.ChartRequest request) {
        // Null request gives an empty string, never null.
        if (request == null) return "";
        try {
            // 构建出生日期（yyyy-MM-dd）
            String birthDate = String.format("%d-%02d-%02d",
                    request.getYear(), request.getMonth(), request.getDay());
            // 构建出生时间（HH:mm）
            String birthTime;
            if (request.isHourUnknown()) {
                birthTime = "时辰未知";
            } else if (request.isMinuteUnknown()) {
                // The strings must equal what was stored for the customer. Example: year 1990,
                // month 3, day 7 gives "1990-03-07". Hour 8 and minute 5 gives "08:05". With the
                // minute unknown it gives "08:未知", and with the hour unknown the fixed label is
                // used instead.
                birthTime = String.format("%02d:未知", request.getHour());
            } else {
                birthTime = String.format("%02d:%02d", request.getHour(), request.getMinute());
            }
            Customer found = findByBirthInfo(request.getName(), birthDate, birthTime, request.getGender());
            return found != null && found.getId() != null ? found.getId() : "";
        } catch (Exception e) {
            LOG.warn("反查客户主键失败: {}", e.getMessage());
            // Any failure while building or matching, including a format error, is logged and
            // treated as no match.
            return "";
        }
    }

    /**
     * 搜索客户（按姓名模糊匹配），返回 Customer 列表
     */
    @Override
    public List<Customer> searchCustomers(String keyword) {
        List<Customer> result = new ArrayList<>();
        // A blank keyword returns an empty list, unlike searchByNameEightCharOrPhone.
        if (keyword == null || keyword.trim().isEmpty()) return result;
        // Case-insensitive substring match on the name only, using Locale.ROOT. Example: " Li "
        // becomes "li" and matches "Lily". Results keep the createTime order.
        String trimmed = keyword.trim().toLowerCase(Locale.ROOT);
        for (Customer customer : listCustomers()) {
            String name = customer.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).contains(trimmed)) {
                result.add(customer);
            }
        }
        return result;
    }

    /**
     * 列出所有收藏客户
     */
    @Override
    public List<Customer> listStarredCustomers() {
        // Keeps listCustomers order: newest first.
        List<Customer> all = new ArrayList<>();
        for (Customer c : listCustomers()) {
            if (c.isStarred()) all.add(c);
        }
        return all;
    }

    /**
     * 按分类过滤客户（categoryName 为 null 时返回未分类的客户）
     */
    @Override
    public List<Customer> filterCustomers(String categoryName) {
        List<Customer> result = new ArrayList<>();
        for (Customer c : listCustomers()) {
            String category = c.getCategory();
            // A null argument matches customers whose category is null or empty. Any other
            // argument needs an exact, case-sensitive match.
            if (categoryName == null) {
                if (category == null || category.isEmpty()) result.add(c);
            } else {
                if (categoryName.equals(category)) result.add(c);
            }
        }
        return result;
    }

    /**
     * 返回分类名称列表（预设分类加上客户实际使用的分类，去重）
     */
    @Override
    public List<String> listCategories() {
        // Insertion order puts the presets first in their stored order, then in-use names in
        // listCustomers order. A name in both appears once.
        Set<String> categories = new LinkedHashSet<>();
        // 先加入预设分类
        categories.addAll(Preferences.getInstance().getWelrinorCategories());
        // 再加入客户使用的分类
        for (Customer c : listCustomers()) {
            String cat = c.getCategory();
            if (cat != null && !cat.isEmpty()) categories.add(cat);
        }
        return new ArrayList<>(categories);
    }

    /**
     * 新增分类到预设分类末尾（已存在则忽略），并同步到云端
     */
    @Override
    public void addCategory(String name) {
        if (name == null || name.isEmpty()) return;
        List<String> preset = Preferences.getInstance().getWelrinorCategories();
        // Exact, case-sensitive check. An existing preset causes no write and no cloud call.
        if (preset.contains(name)) {
            return;
        }
        // 追加到预设分类末尾
        List<String> cats = new ArrayList<>(preset);
        cats.add(name);
        Preferences.getInstance().setWelrinorCategories(cats);
        // 云端记录分类新增
        syncCategoryUpsert(name, cats.size() - 1);

    }

    /**
     * 同步新增/修改分类到云端
     */
    private void syncCategoryUpsert(String groupName, int sortOrder) {
        // Runs on the common ForkJoin pool and returns at once. When logged out it only warns. A
        // failed upload is logged and not retried.
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser authUser = AppState.getInstance().getCurrentUser();
                if (authUser == null || !authUser.isLoggedIn()) {
                    LOG.warn("pushCategoryUpsert 跳过：当前未登录（{}），分组仅存本地未上传云",
                             authUser == null ? "null" : "notLoggedIn");
                    return;
                }
                boolean ok = cloudClient.upsertGroups(authUser,
                        List.of(Map.of("groupName", groupName, "sortOrder", sortOrder)));
                LOG.info("pushCategoryUpsert({} sortOrder={}): {}", groupName, sortOrder, ok ? "成功" : "失败");
            } catch (Exception e) {
                LOG.error("pushCategoryUpsert 失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 同步删除分类到云端
     */
    private void syncCategoryDelete(String groupName) {
        // Same login gate as the upsert: a logged-out delete changes only local state.
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser authUser = AppState.getInstance().getCurrentUser();
                if (authUser == null || !authUser.isLoggedIn()) {
                    LOG.warn("pushCategoryDelete 跳过：当前未登录（{}），删除仅本地生效",
                             authUser == null ? "null" : "notLoggedIn");
                    return;
                }
                boolean ok = cloudClient.deleteGroupByName(authUser, groupName);
                LOG.info("pushCategoryDelete({}): {}", groupName, ok ? "成功" : "失败");
            } catch (Exception e) {
                LOG.error("pushCategoryDelete 失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 将分类从 fromIndex 移动到 toIndex，并同步整个分组排序到云端
     */
    @Override
    public void moveCategory(int fromIndex, int toIndex) {
        // Indexes are positions in listCategories() (what the group manager shows), so names only in
        // use by customers can move too; the whole order is then stored as the preset list.
        List<String> cats = new ArrayList<>(listCategories());
        // An out-of-range fromIndex is ignored. toIndex is clamped to the size after removal.
        // Example: [A,B,C,D] with 0→10 removes A, clamps 10 to 3 and gives [B,C,D,A]. With 3→1 it
        // gives [A,D,B,C].
        if (fromIndex < 0 || fromIndex >= cats.size()) return;
        String item = cats.remove(fromIndex);
        int target = Math.max(0, Math.min(toIndex, cats.size()));
        cats.add(target, item);
        Preferences.getInstance().setWelrinorCategories(cats);
        // 同步整个分组排序到云端
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser currentUser = AppState.getInstance().getCurrentUser();
                if (currentUser == null || !currentUser.isLoggedIn()) {
                    LOG.warn("moveCategory 同步跳过：当前未登录，排序仅本地生效");
                    return;
                }
                // Every category is sent, with its list index as its sortOrder. cats is not
                // changed after being captured, so the task sees the saved order.
                List<Map<String, Object>> records = new ArrayList<>();
                for (int i = 0; i < cats.size(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("groupName", cats.get(i));
                    map.put("sortOrder", i);
                    records.add(map);
                }
                boolean ok = cloudClient.upsertGroups(currentUser, records);
                LOG.info("moveCategory 同步: {}", ok ? "成功" : "失败");
            } catch (Exception e) {
                LOG.error("moveCategory 同步失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 按姓名、八字、电话模糊搜索客户（关键字为空时返回全部客户）
     */
    @Override
    public List<Customer> searchByNameEightCharOrPhone(String keyword) {
        List<Customer> result = new ArrayList<>();
        // A blank keyword returns every customer in listCustomers order.
        if (keyword == null || keyword.trim().isEmpty()) return new ArrayList<>(listCustomers());
        String lower = keyword.trim().toLowerCase(Locale.ROOT);
        for (Customer c : listCustomers()) {
            // The keyword is lowered once. Each field is lowered with Locale.ROOT and may be null
            // without matching.
            boolean match = containsIgnoreCase(c.getName(), lower)
                    || containsIgnoreCase(c.getEightCharDisplay(), lower)
                    || containsIgnoreCase(c.getPhone(), lower);
            if (match) result.add(c);
        }
        return result;
    }

    private boolean containsIgnoreCase(String str, String lowerKeyword) {
        return str != null && str.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    /**
     * 重命名分类（将所有使用旧名称的客户迁移到新名称）
     */
    @Override
    public void renameCategory(String oldName, String newName) {
        // Blank names or an unchanged name return with no effect.
        if (oldName == null || oldName.isEmpty()) return;
        if (newName == null || newName.isEmpty()) return;
        if (oldName.equals(newName)) return;

        // listCustomers copies the list but not the Customer objects, so setCategory changes the
        // cached objects directly. persistAll then writes them over the matching stored entries,
        // keeping the file order.
        List<Customer> list = listCustomers();
        boolean changed = false;
        for (Customer c : list) {
            if (oldName.equals(c.getCategory())) {
                c.setCategory(newName);
                // The fresh updateTime keeps persistAll from preferring the stored node over this
                // change.
                c.setUpdateTime(LocalDateTime.now());
                changed = true;
            }
        }
        if (changed) {
            persistAll(list);
        }
        // 从预设分类中替换旧的
        List<String> cats = Preferences.getInstance().getWelrinorCategories();
        // A preset is renamed in the same slot, keeping its position. The cloud gets an upsert of
        // the new name at that index and a delete of the old one, each as its own async task with
        // no ordering between them.
        if (cats.contains(oldName)) {
            List<String> newCats = new ArrayList<>(cats);
            int idx = newCats.indexOf(oldName);
            newCats.set(idx, newName);
            Preferences.getInstance().setWelrinorCategories(newCats);
            // 同步新分类到云端
            syncCategoryUpsert(newName, idx);
            syncCategoryDelete(oldName);
        } else if (changed) {
            // 旧名不在预设中，将新名添加进去
            addCategory(newName);
        }
    }

    /**
     * 移除分类（将使用该分类的客户的 category 设为空）
     */
    @Override
    public void removeCategory(String categoryName) {
        if (categoryName == null || categoryName.isEmpty()) return;
        List<Customer> list = listCustomers();
        boolean changed = false;
        for (Customer c : list) {
            if (categoryName.equals(c.getCategory())) {
                // Null makes these customers match filterCustomers(null).
                c.setCategory(null);
                c.setUpdateTime(LocalDateTime.now());
                changed = true;
            }
        }
        if (changed) {
            persistAll(list);
        }
        // 从预设分类中移除
        List<String> cats = Preferences.getInstance().getWelrinorCategories();
        if (cats.contains(categoryName)) {
            List<String> newCats = new ArrayList<>(cats);
            // Removes the first occurrence only. The cloud delete is sent only when the name was a
            // preset.
            newCats.remove(categoryName);
            Preferences.getInstance().setWelrinorCategories(newCats);
            // 同步删除到云端
            syncCategoryDelete(categoryName);
        }
    }

    /**
     * 设置客户的收藏状态
     */
    @Override
    public void setStarred(List<String> ids, boolean starred) {
        if (ids == null || ids.isEmpty()) return;
        List<Customer> list = listCustomers();
        boolean changed = false;
        for (Customer c : list) {
            // Customers are matched by ID, each checked against the whole list. The new updateTime
            // lets persistAll write the change.
            if (ids.contains(c.getId())) {
                c.setStarred(starred);
                c.setUpdateTime(LocalDateTime.now());
                changed = true;
            }
        }
        if (changed) {
            persistAll(list);
        }
    }

    /**
     * 批量删除客户
     */
    @Override
    public void removeCustomers(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        synchronized (lock) {
            ensureLoaded();
            ArrayNode nodes = customerNodes;
            // Nodes without an id field are never removed.
            for (int i = nodes.size() - 1; i >= 0; i--) {
                JsonNode node = nodes.get(i).get("id");
                if (node != null && ids.contains(node.asText())) {
                    nodes.remove(i);
                }
            }
            // Unlike deleteCustomer, this rewrites the file, marks every given ID as deleted and
            // sends a cloud delete for each, whether or not it was found locally.
            jsonStorage.writeJson(CUSTOMERS_FILE, nodes);
            rebuildCustomerCache();
        }
        addDeletedIds(new LinkedHashSet<>(ids));
        for (String id : ids) {
            deleteFromCloud(id);
        }
        notifyChangeListeners();
    }

    /**
     * 持久化全部客户列表（内部方法，写入 customers.json 和更新缓存）
     */
    private void persistAll(List<Customer> customers) {
        // Each stored node whose ID is in the list is regenerated from Customer.toJson, unless the
        // stored node is newer. Other stored nodes are kept, and listed customers no longer stored
        // are not written back.
        synchronized (lock) {
            ensureLoaded();
            // If the list holds an ID twice, the later customer wins.
            Map<String, Customer> byId = new HashMap<>();
            for (Customer c : customers) {
                if (c.getId() != null) byId.put(c.getId(), c);
            }
            // A fresh array replaces customerNodes, so stored entries keep their order and count.
            ArrayNode arr = jsonStorage.newArrayNode();
            for (JsonNode node : customerNodes) {
                JsonNode idNode = node.get("id");
                Customer c = idNode == null || idNode.isNull() ? null : byId.get(idNode.asText());
                Customer stored = c == null || !node.hasNonNull("updateTime") ? null : Customer.fromJson(node);
                // Example: the list copy stamped 10:00:05 and the stored node stamped 10:00:07
                // keeps the stored node. Equal stamps, or a missing stamp on either side, write
                // the list copy.
                boolean storedNewer = stored != null && stored.getUpdateTime() != null
                        && c.getUpdateTime() != null && c.getUpdateTime().isBefore(stored.getUpdateTime());
                arr.add(c != null && !storedNewer ? c.toJson() : node);
            }
            customerNodes = arr;
            rebuildCustomerCache();
            jsonStorage.writeJson(CUSTOMERS_FILE, arr);
        }
        notifyChangeListeners();
    }

    /**
     * 清空客户内存缓存，下次访问时重新加载
     */
    @Override
    public void clearCache() {
        // Both caches are dropped so the next access rereads customers.json. The deleted-ID set is
        // read from disk each time and is unaffected.
        synchronized (lock) {
            customerCache = null;
            customerNodes = null;
        }
        notifyChangeListeners();
    }

    // ------------------------------------------------------------------------
    //
    // 数据流向：本地JSON → 内存缓存
    //
    // ------------------------------------------------------------------------

    private void ensureLoaded() {
        // Callers must hold the lock. Both caches must be present, otherwise both are reloaded
        // together.
        if (customerNodes != null && customerCache != null) return;
        JsonNode raw = jsonStorage.readJson(CUSTOMERS_FILE);
        // A missing or null file becomes an empty array. A single non-array value is wrapped as
        // one entry.
        ArrayNode arr = toArrayNode(raw);
        // 解析对象列表供排序/查询使用（不修改原始节点结构）
        List<Customer> parsed = new ArrayList<>(arr.size());
        for (JsonNode node : arr) {
            Customer c = Customer.fromJson(node);
            // Nodes that parse to null stay in customerNodes and in the file, but do not appear in
            // the parsed list.
            if (c != null) parsed.add(c);
        }
        customerNodes = arr;
        customerCache = parsed;
    }

    /**
     * Needs the lock held and customerNodes loaded.
     */
    private void rebuildCustomerCache() {
        List<Customer> parsed = new ArrayList<>(customerNodes.size());
        for (JsonNode node : customerNodes) {
            Customer c = Customer.fromJson(node);
            if (c != null) parsed.add(c);
        }
        customerCache = parsed;
    }

    private JsonNode getCustomerNodes() {
        synchronized (lock) {
            ensureLoaded();
            // A deep copy lets callers iterate without the lock and keeps them from altering the
            // cached nodes.
            return customerNodes.deepCopy();
        }
    }

    private ArrayNode toArrayNode(JsonNode root) {
        if (root == null || root.isNull()) return jsonStorage.newArrayNode();
        if (root.isArray()) return (ArrayNode) root;
        ArrayNode arr = jsonStorage.newArrayNode();
        arr.add(root);
        return arr;
    }

    /**
     * Compares the text form, so a numeric id 42 matches "42". customerId must be non-null.
     */
    private boolean matchesId(JsonNode customer, String customerId) {
        if (customer == null) return false;
        JsonNode idNode = customer.get("id");
        if (idNode == null || idNode.isNull()) return false;
        return customerId.equals(idNode.asText());
    }

    private ObjectNode newObjectNode() {
        return JsonUtils.newObjectNode();
    }

    // ========== 摘要方法 ==========

    /**
     * 列出所有客户的摘要数据。自动过滤已软删除的客户。
     *
     * <p>返回 Map 列表，字段与原始 customers.json 中的 JSON 结构完全一致。</p>
     */
    @Override
    public List<Map<String, Object>> listAllAsMaps() {
        // Each map mirrors the stored node as is. The deleted set is read once. A node that fails
        // to convert is skipped silently.
        List<Map<String, Object>> result = new ArrayList<>();
        JsonNode nodes = getCustomerNodes();
        if (nodes == null || !nodes.isArray()) return result;
        Set<String> deleted = getDeletedIds();
        for (JsonNode node : nodes) {
            try {
                // 检查 id 是否在已删除集合中
                JsonNode idNode = node.get("id");
                if (idNode != null && deleted.contains(idNode.asText())) continue;
                Map<String, Object> map = JsonUtils.getMapper().convertValue(node, Map.class);
                if (map != null) result.add(map);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * 添加或合并一条客户摘要数据。
     *
     * <p>包含 LWW（Last-Write-Wins）冲突合并：如果已有相同 ID 的记录，
     * 仅当新记录的 updateTime 不早于已有记录时才覆盖。</p>
     */
    @Override
    public void mergeFromMap(Map<String, Object> data) {
        if (data == null) return;
        try {
            // The map goes through the same parsing as stored nodes. A null result ends the merge
            // with no change.
            Customer remote = Customer.fromJson(JsonUtils.getMapper().valueToTree(data));
            if (remote == null) return;
            // IDs in the deleted set are ignored, so a remote record cannot bring back a customer
            // deleted here.
            if (getDeletedIds().contains(remote.getId())) return;
            synchronized (lock) {
                ensureLoaded();
                ArrayNode nodes = customerNodes;
                boolean replaced = false;
                for (int i = 0; i < nodes.size(); i++) {
                    if (matchesId(nodes.get(i), remote.getId())) {
                        // Timestamps are compared as strings, which follows time order only when
                        // both sides use the same fixed-width format. A missing stored time is "",
                        // so any incoming record wins. A missing incoming time wins only when the
                        // stored one is also missing, and equal strings let the incoming record
                        // win.
                        String oldTime = nodes.get(i).has("updateTime")
                                ? nodes.get(i).get("updateTime").asText("") : "";
                        String newTime = data.get("updateTime") != null
                                ? data.get("updateTime").toString() : "";
                        if (newTime.compareTo(oldTime) >= 0) {
                            // The stored node is regenerated from the parsed Customer instead of
                            // being copied from the map.
                            nodes.set(i, remote.toJson());
                        }
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    nodes.add(remote.toJson());
                }
                // The file is rewritten even when an older incoming record was skipped. Any
                // failure is logged and not rethrown.
                jsonStorage.writeJson(CUSTOMERS_FILE, nodes);
                rebuildCustomerCache();
            }
            notifyChangeListeners();
        } catch (Exception e) {
            LOG.error("mergeFromMap 失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 批量从本地移除客户。
     *
     * <p>流程：从 customers.json 中移除对应客户 → 将 ID 移出删除集合。不同步云端。</p>
     */
    @Override
    public void removeLocally(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        synchronized (lock) {
            ensureLoaded();
            ArrayNode nodes = customerNodes;
            // A set gives constant-time lookups while scanning the nodes.
            Set<String> idSet = new LinkedHashSet<>(ids);
            boolean changed = false;
            for (int i = nodes.size() - 1; i >= 0; i--) {
                JsonNode node = nodes.get(i).get("id");
                if (node != null && idSet.contains(node.asText())) {
                    nodes.remove(i);
                    changed = true;
                }
            }
            if (changed) {
                jsonStorage.writeJson(CUSTOMERS_FILE, nodes);
                rebuildCustomerCache();
            }
        }
        // Taking the IDs out of the deleted set lets a later mergeFromMap with those IDs be
        // accepted again.
        removeDeletedIds(new LinkedHashSet<>(ids));
        notifyChangeListeners();
    }

    // ------------------------------------------------------------------------
    // 云端同步（异步，fire-and-forget）
    // ------------------------------------------------------------------------

    /**
     * 将客户数据同步到云端
     * 仅当前用户已登录时执行
     */
    private void pushToCloud(Customer customer) {
        // The customer object is captured and toJson runs later on the pool thread, so a change
        // made to it after saveCustomer returns may be what gets uploaded. When logged out nothing
        // is sent or queued.
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser authUser = AppState.getInstance().getCurrentUser();
                if (authUser == null || !authUser.isLoggedIn()) return;
                // JsonNode → Map<String, Object> 转换后调用
                Map<String, Object> customerMap = JsonUtils.getMapper()
                        .convertValue(customer.toJson(), Map.class);
                cloudClient.uploadCustomer(authUser, customerMap);
            } catch (Exception e) {
                LOG.error("pushToCloud 失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 删除云端的客户数据
     */
    private void deleteFromCloud(String customerId) {
        // Same login gate as pushToCloud. The outcome of the cloud delete is not checked, and only
        // exceptions are logged.
        CompletableFuture.runAsync(() -> {
            try {
                AuthUser authUser = AppState.getInstance().getCurrentUser();
                if (authUser == null || !authUser.isLoggedIn()) return;
                cloudClient.deleteCustomer(authUser, customerId);
            } catch (Exception e) {
                LOG.error("deleteFromCloud 失败: {}", e.getMessage(), e);
            }
        });
    }
}
