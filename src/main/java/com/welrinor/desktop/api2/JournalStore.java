/*
 * Keeps the journal entries, persons and agreement in memory for the UI, backed by two JSON files
 * through UserDataManager and refreshed from JournalApi. Getters load a list from its file on
 * first use and never use the network. refresh fetches both lists on a background task, swaps them
 * in, writes them to disk and notifies listeners on the JavaFX thread. saveEntry, deleteEntry and
 * setPersons build a replacement list under the one lock, then persist and notify outside it. The
 * store replaces a published list and never edits it.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.JournalEntry;
import com.welrinor.desktop.model.JournalPerson;
import com.welrinor.desktop.storage.UserDataManager;
import com.welrinor.desktop.util.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日记模块本地数据中心。
 *
 * <p>持有内存缓存，读取操作直接作用于本地，保证：
 * <ul>
 *   <li>接口报错时仍可看到最近一次拉取的数据</li>
 *   <li>数据变更后能通过监听通知刷新</li>
 * </ul>
 */
public class JournalStore {

    private static final Logger LOG = LoggerFactory.getLogger(JournalStore.class);

    private static final String JOURNAL_ENTRIES_FILE = "journal_entries.json";
    private static final String JOURNAL_PERSONS_FILE = "journal_persons.json";

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built store.
     */
    private static volatile JournalStore instance;

    private final JournalApi api = new JournalApi();
    private final UserDataManager storage = UserDataManager.getInstance();
    private final Object lock = new Object();

    /** 内存中的日记列表 */
    private List<JournalEntry> entries;

    /** 内存中的人员列表 */
    private List<JournalPerson> persons;

    /** 内存中的协议信息 */
    private Map<String, Object> agreement;

    /**
     * Stops refreshes from overlapping; it is set under the lock and cleared by the background
     * task when it ends.
     */
    private volatile boolean refreshing = false;

    /** 数据变更监听器，在 FX 线程通知 */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private JournalStore() {
    }

    public static JournalStore getInstance() {
        if (instance == null) {
            synchronized (JournalStore.class) {
                if (instance == null) {
                    instance = new JournalStore();
                }
            }
        }
        return instance;
    }

    // ================== 读取（直接返回内存或本地） ==================

    /**
     * 获取日记列表。
     * 内存为空时尝试读取本地缓存文件，仍无数据则返回空列表。
     * 不会发起网络请求，网络由 {@link #refresh()} 触发。
     */
    public List<JournalEntry> getEntries() {
        // Returns the shared list itself. Later changes swap in a new list, so a list already
        // returned is not altered by the store.
        synchronized (lock) {
            if (entries == null) {
                entries = loadEntries();
            }
            return entries;
        }
    }

    /** 获取人员列表（同 {@link #getEntries()} 策略） */
    public List<JournalPerson> getPersons() {
        synchronized (lock) {
            if (persons == null) {
                persons = loadPersons();
            }
            return persons;
        }
    }

    /** 是否已有任何缓存数据 */
    public boolean hasData() {
        synchronized (lock) {
            if (entries == null) {
                entries = loadEntries();
            }
            if (persons == null) {
                persons = loadPersons();
            }
            // True if either list, loaded from disk when needed, has any element.
            return !entries.isEmpty() || !persons.isEmpty();
        }
    }

    /** 获取协议信息（带缓存） */
    public Map<String, Object> fetchAgreement() {
        synchronized (lock) {
            if (agreement != null) {
                return agreement;
            }
        }
        // The lock is not held during the network call, so two callers that both miss may each
        // fetch; the later result is kept.
        Map<String, Object> result = api.getAgreement();
        synchronized (lock) {
            agreement = result;
        }
        return result;
    }

    /** 同意协议（同步刷新已有的协议缓存） */
    public void agree(String version) {
        api.agree(version);
        synchronized (lock) {
            // Marks the cached copy agreed only if one was already fetched. Otherwise the next
            // fetchAgreement asks the server.
            if (agreement != null) {
                agreement.put("agreed", Boolean.TRUE);
            }
        }
    }

    // ================== 拉取 / 持久化 ==================

    /**
     * 触发后台刷新，失败时保留本地缓存数据。
     * 已有刷新进行中会直接忽略，避免重复请求。
     */
    public void refresh() {
        // Without a login no request is made, but listeners are still notified so the UI can show
        // cached data.
        if (!AppState.getInstance().isLoggedIn()) {
            notifyListeners();
            return;
        }
        synchronized (lock) {
            // A call during a running refresh returns at once; nothing is queued.
            if (refreshing) {
                return;
            }
            refreshing = true;
        }

        BackgroundTasks.runNamed("journal-refresh", () -> {
            try {
                // Persons are fetched first, but neither list is assigned until both calls
                // succeed. A failure in either leaves memory and disk unchanged.
                List<JournalPerson> newPersons = api.listPersons();
                List<JournalEntry> newEntries = api.listEntries();
                synchronized (lock) {
                    persons = newPersons;
                    entries = newEntries;
                }
                savePersons(newPersons);
                saveEntries(newEntries);
            } catch (Exception e) {
                // 网络失败时不清空内存数据，保留最近一次本地/远端缓存
                LOG.warn("日记刷新失败（沿用本地缓存）: {}", e.getMessage());
            } finally {
                // Reset in finally, so a failed refresh does not block later ones.
                refreshing = false;
            }
            // Listeners are notified after success and after failure alike.
            notifyListeners();
        });
    }

    /** 保存/覆盖单条日记（同步更新内存 + 本地，并通知） */
    public void saveEntry(JournalEntry entry) {
        // Entries without an id are ignored.
        if (entry == null || entry.getId() == null || entry.getId().isEmpty()) {
            return;
        }
        List<JournalEntry> updated;
        synchronized (lock) {
            if (entries == null) {
                entries = loadEntries();
            }
            updated = new ArrayList<>(entries);
            boolean replaced = false;
            // Replaces the first entry with the same id, or appends the entry when none matches.
            for (int i = 0; i < updated.size(); i++) {
                if (entry.getId().equals(updated.get(i).getId())) {
                    updated.set(i, entry);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                updated.add(entry);
            }
            entries = updated;
        }
        // The disk write and notification run after the lock is released. A failed write is only
        // logged, which leaves memory ahead of the file.
        saveEntries(updated);
        notifyListeners();
    }

    /** 删除单条日记（同步更新内存 + 本地，并通知） */
    public void deleteEntry(String entryId) {
        if (entryId == null || entryId.isEmpty()) {
            return;
        }
        List<JournalEntry> updated;
        synchronized (lock) {
            if (entries == null) {
                entries = loadEntries();
            }
            updated = new ArrayList<>();
            // Keeps only entries with other ids, so ids [a, b, a] minus a leaves [b]. An unknown
            // id still rewrites the file and notifies.
            for (JournalEntry e : entries) {
                if (!entryId.equals(e.getId())) {
                    updated.add(e);
                }
            }
            entries = updated;
        }
        saveEntries(updated);
        notifyListeners();
    }

    /** 替换整个 persons 列表 */
    public void setPersons(List<JournalPerson> newPersons) {
        if (newPersons == null) {
            return;
        }
        synchronized (lock) {
            // The caller's list is stored as given, not copied.
            persons = newPersons;
        }
        savePersons(newPersons);
        notifyListeners();
    }

    // ================== 监听器 ==================

    public void addListener(Runnable listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // With no listeners, nothing is posted to the FX thread.
        if (listeners.isEmpty()) {
            return;
        }
        // Listeners run on the JavaFX thread in registration order. One that throws is logged and
        // the rest still run. The copy-on-write list lets a listener add or remove listeners
        // during the loop.
        Platform.runLater(() -> {
            for (Runnable listener : listeners) {
                try {
                    listener.run();
                } catch (Exception e) {
                    LOG.warn("日记监听器执行失败: {}", e.getMessage());
                }
            }
        });
    }

    /** 清理内存 */
    public void clear() {
        // Only memory is reset. The files stay, so the next getter reloads them, and
        // fetchAgreement calls the server again.
        synchronized (lock) {
            entries = null;
            persons = null;
            agreement = null;
        }
    }

    // ================== 私有：本地持久化 ==================

    private List<JournalEntry> loadEntries() {
        List<JournalEntry> result = new ArrayList<>();
        JsonNode node = storage.readJson(JOURNAL_ENTRIES_FILE);
        // A missing or non-array file gives an empty list.
        if (node != null && node.isArray()) {
            for (JsonNode n : node) {
                result.add(JournalEntry.fromJson(n));
            }
        }
        return result;
    }

    private List<JournalPerson> loadPersons() {
        List<JournalPerson> result = new ArrayList<>();
        JsonNode node = storage.readJson(JOURNAL_PERSONS_FILE);
        if (node != null && node.isArray()) {
            for (JsonNode n : node) {
                result.add(JournalPerson.fromJson(n));
            }
        }
        return result;
    }

    private void saveEntries(List<JournalEntry> list) {
        try {
            ArrayNode arr = storage.newArrayNode();
            for (JournalEntry e : list) {
                arr.add(e.toJson());
            }
            // Build or write failures are logged, not thrown, so callers continue with the
            // in-memory list.
            storage.writeJson(JOURNAL_ENTRIES_FILE, arr);
        } catch (Exception e) {
            LOG.warn("日记条目落盘失败: {}", e.getMessage());
        }
    }

    private void savePersons(List<JournalPerson> list) {
        try {
            ArrayNode arr = storage.newArrayNode();
            for (JournalPerson p : list) {
                arr.add(p.toJson());
            }
            storage.writeJson(JOURNAL_PERSONS_FILE, arr);
        } catch (Exception e) {
            LOG.warn("人员列表落盘失败: {}", e.getMessage());
        }
    }
}
