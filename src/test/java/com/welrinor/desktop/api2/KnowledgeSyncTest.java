/*
 * Signs in an admin, changes a knowledge category through the gateway's admin endpoints, then
 * keeps starting KnowledgeSync until KnowledgeCache shows the change. The first case puts a
 * one-item nayin set and expects stored version 1 and the new entry. It then deletes the set and
 * expects the bundled size and version 0 back. The second case seeds a tiangan cache at version 2
 * and checks that syncing an updated dizhi leaves it alone.
 */
package com.welrinor.desktop.api2;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.AppState;
import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An admin's knowledge set update reaches KnowledgeCache through KnowledgeSync; a delete brings back the bundled set. */
class KnowledgeSyncTest {

    @Test
    void anAdminUpdateReachesTheCacheAndItsDeleteRestoresTheBundledSet() throws Exception {
        TestBackend.makeAdmin(TestBackend.createUser("admin1", "secret1"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("admin1", "secret1"));
        // Taken before any update, so the size after the delete can be compared with the bundled
        // one.
        int bundled = KnowledgeCache.getSet("nayin").size();

        AppState.getInstance().getApiClient().putJson("/admin/knowledge/nayin",
                "{\"items\":[{\"name\":\"云端纳音\",\"description\":\"管理员新写的条目\",\"type\":\"\",\"characteristics\":{}}]}");
        syncUntil(() -> KnowledgeCache.getStoredVersion("nayin") == 1);
        assertEquals("管理员新写的条目", KnowledgeCache.findNayin("云端纳音").description);

        AppState.getInstance().getApiClient().deleteJson("/admin/knowledge/nayin");
        syncUntil(() -> !KnowledgeCache.findNayin("云端纳音").hasContent());
        assertEquals(bundled, KnowledgeCache.getSet("nayin").size());
        assertEquals(0, KnowledgeCache.getStoredVersion("nayin"));
    }

    @Test
    void aCategoryTheVersionListLeavesOutKeepsItsCache() throws Exception {
        TestBackend.makeAdmin(TestBackend.createUser("admin2", "secret2"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("admin2", "secret2"));
        // Version 2 is the marker here: a sync that touched tiangan would change the stored
        // version.
        KnowledgeCache.saveSetCache("tiangan", "[{\"name\":\"甲\",\"description\":\"上次同步的条目\"}]", 2);

        AppState.getInstance().getApiClient().putJson("/admin/knowledge/dizhi", "{\"items\":[]}");
        syncUntil(() -> KnowledgeCache.getStoredVersion("dizhi") == 1);
        assertEquals(2, KnowledgeCache.getStoredVersion("tiangan"));
    }

    /** KnowledgeSync runs on its own thread and skips a start while one runs, so start it until the cache shows it. */
    private static void syncUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 tries, 100 ms apart, give the sync about ten seconds before the final
        // assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            KnowledgeSync.start(AppState.getInstance().getApiClient());
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
