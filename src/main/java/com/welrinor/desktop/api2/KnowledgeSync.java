/*
 * Brings the local knowledge categories up to date with the server on a daemon background thread.
 * start launches a run unless the syncing flag shows one is active. syncAll reads the server
 * version of each category and reloads every category whose server version exceeds the stored one.
 * It deletes the local copy of any category the server lists at version 0. A failure in one
 * category is logged, and the others still sync.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrinor.desktop.api.DesktopApiGateway;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 知识库后台增量同步器。
 *
 * <p>调用 {@link #start(DesktopApiGateway)} 启动一次后台检测，
 * 对比每个知识类别的 server 端 {@code version} 与本地缓存版本，
 * 如有新版本则拉取最新数据并持久化。
 *
 * <p>在后台线程执行，不阻塞 UI。
 */
public final class KnowledgeSync {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static volatile boolean syncing = false;

    private KnowledgeSync() {}

    /**
     * 启动增量检测（异步）。
     * 已在执行中时不重新启动。
     */
    public static void start(DesktopApiGateway gateway) {
        // A null gateway or a run already in progress makes the call a no-op.
        if (gateway == null || syncing) return;
        Thread t = new Thread(() -> {
            try {
                syncAll(gateway);
            } catch (Exception e) {
                System.out.println("[KnowledgeSync] 同步跳过: " + e.getMessage());
            } finally {
                syncing = false;
            }
        }, "knowledge-sync");
        t.setDaemon(true);
        // Set before the thread starts and cleared in its finally block, whether the run succeeds
        // or fails.
        syncing = true;
        t.start();
    }

    /**
     * static synchronized, so two executions of syncAll never overlap.
     */
    private static synchronized void syncAll(DesktopApiGateway gateway) throws Exception {
        KnowledgeCache.ensureLoaded();

        // 1. 获取 server 端版本清单
        String versionJson = gateway.getJson("/api/v1/knowledge/versions");
        // A failure fetching or parsing the version list reaches start's handler and skips the
        // whole run. Each field of data maps a category key to an object whose missing version
        // counts as 0.
        JsonNode data = MAPPER.readTree(versionJson).path("data");
        Map<String, Integer> serverVersions = new LinkedHashMap<>();
        if (data.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = data.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                serverVersions.put(e.getKey(), e.getValue().path("version").asInt(0));
            }
        }

        // 2. 逐类别比对
        int updated = 0;
        for (KnowledgeCache.KnowledgeSet set : KnowledgeCache.KnowledgeSet.values()) {
            // A category absent from the server list counts as version 0, but only a listed 0
            // clears its local cache.
            int serverVer = serverVersions.getOrDefault(set.key, 0);
            int localVersion = KnowledgeCache.getStoredVersion(set.key);

            // server 端大于本地 → 有新版本
            try {
                // The server version is compared with the stored version. A greater server value
                // reloads the whole category.
                if (serverVer > localVersion) {
                    String json = gateway.getJson("/api/v1/knowledge/" + set.key);
                    JsonNode items = MAPPER.readTree(json).path("data").path("items");
                    // An items value that is not an array leaves this category unchanged.
                    if (!items.isArray()) continue;
                    String rawJson = MAPPER.writeValueAsString(items);
                    List parsed = KnowledgeCache.parseJson(rawJson);
                    if (parsed != null) {
                        KnowledgeCache.putSet(set.key, parsed);
                        // The items are stored with the server's version, so server 3 over local 2
                        // loads the new items and records 3.
                        KnowledgeCache.saveSetCache(set.key, rawJson, serverVer);
                        updated++;
                    }
                } else if (serverVersions.containsKey(set.key) && serverVer == 0 && localVersion > 0) {
                    // server 清空了该类别
                    KnowledgeCache.deleteSetCache(set.key);
                    // A listed version 0 with local 5, for example, deletes the stored category.
                    KnowledgeCache.refreshSet(set.key);
                    updated++;
                }
            } catch (Exception e) {
                System.out.println("[KnowledgeSync] " + set.key + " 同步失败: " + e.getMessage());
            }
        }

        if (updated > 0) {
            System.out.println("[KnowledgeSync] 已更新 " + updated + " 个知识类别");
        }
    }
}
