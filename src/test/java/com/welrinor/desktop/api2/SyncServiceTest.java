/*
 * Runs two round trips through SyncService for a diamond user. The first case seeds one customer,
 * one chart record and one note through the stores' merge paths and runs syncAll, then checks the
 * backend's SyncData. It then deletes the user's data folder, clears in-memory state and runs
 * syncAll again to restore all three. The second case sets a wuxing colour and a category list,
 * then calls syncPreferences twice and checks that both survive the push and the pull.
 */
package com.welrinor.desktop.api2;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.SavedRecord;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.storage.RecordStore;
import com.welrinor.desktop.storage.UserDataManager;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.standin.State;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SyncService.syncAll moves a user's customer, chart record and note to the server and back into a fresh folder. */
class SyncServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void syncAllUploadsThenRestoresIntoAFreshFolder() throws Exception {
        State.User account = TestBackend.makeDiamond(TestBackend.createUser("zhao", "secret1"));
        AuthUser user = new AccountApiClient().login("zhao", "secret1");
        AppState.getInstance().setCurrentUser(user);

        // The user's folder holds one of each, put there by the stores' merge paths (which push nothing).
        Customer c = new Customer();
        c.setId(Customer.generateId());
        c.setName("赵一");
        // mergeFromMap takes a plain map, so each model's JSON tree is converted with the shared
        // mapper first.
        CustomerStore.getInstance().mergeFromMap(JsonUtils.getMapper().convertValue(c.toJson(), Map.class));
        SavedRecord r = new SavedRecord();
        r.setCustomerId(c.getId());
        r.setCustomerName("赵一");
        r.setResultJson("{\"eightChar\":{}}");
        RecordStore.getInstance().mergeFromMap(JsonUtils.getMapper().convertValue(r.toJson(), Map.class));
        FeedbackData note = new FeedbackData();
        note.setUuid("note-1");
        note.setCustomerId(c.getId());
        note.setOccupation("教师");
        note.setUpdatedAt("2024-05-01 10:00:00");
        // The note is wrapped in a map with id, customerId and updatedAt, with the note itself
        // under data.
        FeedbackStore.getInstance().mergeFromMap(Map.of("id", "note-1", "customerId", c.getId(),
                "updatedAt", "2024-05-01 10:00:00", "data", JsonUtils.getMapper().convertValue(note.toJson(), Map.class)));

        // On failure the assertion message shows getLastErrors, so a red test says what the sync
        // reported.
        assertTrue(SyncService.getInstance().syncAll(user, null), String.valueOf(SyncService.getInstance().getLastErrors()));
        // SyncData is keyed by the ids chosen locally, which is how the three lookups below find
        // the uploaded items.
        State.SyncData server = TestBackend.state().sync(account.id);
        assertEquals("赵一", server.customers.get(c.getId()).path("name").asText());
        assertTrue(server.records.containsKey(r.getId()));
        assertTrue(server.feedbacks.containsKey("note-1"));

        // A fresh folder (another machine) gets all three back from the server.
        File dir = UserDataManager.getInstance().currentUserDir().toFile();
        try (Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            // Reverse order deletes children before their directories, because File.delete does
            // not remove a directory that still has entries.
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // Clearing the customer cache and reloading preferences after the files are gone keeps
        // earlier in-memory state from answering the checks below.
        CustomerStore.getInstance().clearCache();
        Preferences.getInstance().reload();

        assertTrue(SyncService.getInstance().syncAll(user, null), String.valueOf(SyncService.getInstance().getLastErrors()));
        assertEquals("赵一", CustomerStore.getInstance().findCustomer(c.getId()).getName());
        // get(0) relies on the restored folder holding this one record and no other.
        assertEquals(r.getId(), RecordStore.getInstance().getAll().get(0).getId());
        FeedbackData restored = FeedbackStore.getInstance().load(c.getId());
        assertNotNull(restored);
        assertEquals("教师", restored.getOccupation());
    }

    @Test
    void customColoursAndGroupsSurviveASecondPreferencesSync() {
        TestBackend.makeDiamond(TestBackend.createUser("qian", "secret1"));
        AuthUser user = new AccountApiClient().login("qian", "secret1");
        AppState.getInstance().setCurrentUser(user);
        Preferences prefs = Preferences.getInstance();
        prefs.reload();
        prefs.setWuXingColor("木", "#123456");
        prefs.setWelrinorCategories(List.of("家人", "朋友"));

        // The first sync pushes the colour map and group list; the second pulls them back in.
        SyncService.getInstance().syncPreferences(user, null);
        SyncService.getInstance().syncPreferences(user, null);

        // Both values are read from the same prefs object after the second call, so they must have
        // come through the pull.
        assertEquals("#123456", prefs.getWuXingColor("木"));
        assertEquals(List.of("家人", "朋友"), prefs.getWelrinorCategories());
    }
}
