/*
 * Opens NotesTab in real JavaFX stages through TestUi and checks two things. A read-only tab built
 * from a snapshot must show the snapshot's values. A status written in the tab must reach a fresh
 * data folder: one version is pushed, then the session's access token is removed so the next edit
 * is only saved locally. After a new login, syncAll runs before and after the folder is emptied,
 * and the newer local edit must come back rather than the server's older copy.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.storage.UserDataManager;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.standin.State;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 断事笔记: what is written in the notes tab reaches a fresh data folder through the cloud sync. */
class NotesSyncTest {

    private static final String STATUS_PROMPT = "近三年事业/财运/感情/健康总体状态";

    static {
        TestUi.start(); // stand-in and user.home before any program class loads
    }

    /**
     * Initialised per test instance, after the static block has already started the UI and
     * backend.
     */
    private final DesktopApiGateway api = AppState.getInstance().getApiClient();

    /**
     * Builds and shows the tab on the FX thread with a fixed birth request and customer id, so
     * every open within a case reaches the same notes.
     */
    private NotesTab openNotes(JsonNode chart) {
        ChartRequest request = new ChartRequest();
        request.setCustomerId("C-notes-1"); // the customer id the notes are filed under
        request.setYear(1990);
        request.setMonth(3);
        request.setDay(7);
        request.setHour(9);
        return TestUi.onFx(() -> {
            NotesTab tab = new NotesTab(chart, api, request);
            Stage stage = new Stage();
            stage.setScene(new Scene(tab, 1000, 800));
            stage.show();
            return tab;
        });
    }

    /**
     * Runs the whole save path: fill the field found by its prompt, press 保存, dismiss the 保存成功
     * dialog, then close every window so the next open starts with nothing on screen.
     */
    private void writeStatus(JsonNode chart, String text) {
        openNotes(chart);
        TestUi.fill(STATUS_PROMPT, text);
        TestUi.click("保存");
        TestUi.closeDialog("保存成功");
        TestUi.closeAll();
    }

    @Test
    void aReadOnlyReviewShowsItsFieldValues() {
        TestUi.closeAll(); // notes left open by another case
        TestBackend.createUser("notes2", "pw123456");
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("notes2", "pw123456"));
        JsonNode chart = JsonUtils.parseTree(api.calculateEightChar(1990, 3, 7, 9, 5, "男", 116.4, 39.9));
        ChartRequest request = new ChartRequest();
        request.setCustomerId("C-notes-2");
        String snapshot = "[{\"data\":{\"wangShui\":\"身旺\"}}]"; // a notes snapshot opens them read-only
        TestUi.runFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new NotesTab(chart, api, request, true, snapshot), 1000, 800));
            stage.show();
        });
        TestUi.click("我的点评");
        Label value = TestUi.waitFor(Label.class, "身旺");
        // A width above 0 shows the label was laid out with room to show, not only added to the
        // scene graph.
        TestUi.waitUntil("the value given room to show", () -> value.getWidth() > 0);
        TestUi.closeAll();
    }

    @Test
    void notesSurviveASyncIntoAFreshDataFolder() throws Exception {
        State.User u = TestBackend.makeDiamond(TestBackend.createUser("notes1", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("notes1", "pw123456"));
        JsonNode chart = JsonUtils.parseTree(api.calculateEightChar(1990, 3, 7, 9, 5, "男", 116.4, 39.9));

        writeStatus(chart, "旧的现状"); // pushed at once
        State st = TestBackend.state();
        TestUi.waitUntil("the first version on the server", () -> {
            synchronized (st) {
                return st.sync(u.id).feedbacks.toString().contains("旧的现状");
            }
        });
        // The wait of more than a second puts the newer edit's timestamp in a later second than
        // the pushed one, so the two versions can be ordered.
        Thread.sleep(1100); // the edit below falls in a later second than the pushed version

        // The session runs out: the edit is saved locally but its push fails.
        synchronized (st) {
            st.accessTokens.remove(AppState.getInstance().getCurrentUser().getToken());
        }
        writeStatus(chart, "新的现状");

        // A new login gives a token the backend accepts again; the first syncAll is expected to
        // send up the edit whose push failed.
        AuthUser again = new AccountApiClient().login("notes1", "pw123456");
        assertTrue(SyncService.getInstance().syncAll(again, null));
        try (var files = Files.list(UserDataManager.getInstance().currentUserDir())) {
            // Only the folder's top-level entries are deleted, and Files.delete throws on a
            // directory that still has entries.
            for (Path p : files.toList()) Files.delete(p); // a fresh data folder
        }
        assertTrue(SyncService.getInstance().syncAll(again, null));

        openNotes(chart);
        List<TextField> status = TestUi.findAll(TextField.class, f -> STATUS_PROMPT.equals(f.getPromptText()));
        // The text is read on the FX thread because the field belongs to a shown scene.
        assertEquals("新的现状", TestUi.onFx(() -> status.get(0).getText()));
    }
}
