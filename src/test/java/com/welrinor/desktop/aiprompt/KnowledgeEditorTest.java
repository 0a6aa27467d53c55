/*
 * Exercises the knowledge editor as an admin signed in directly through AccountApiClient. One test
 * selects the first NAYIN entry, deletes it, saves the set to the server and reads the category
 * back through the gateway. It then checks that exactly that one entry went and its neighbour took
 * its place. The other test fires the save and edits the summary in the same FX step, and expects
 * the editor to still report unsaved changes once the save has reported success.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.util.JsonUtils;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** 知识库管理: an admin deletes an entry and saves the set to the server. */
class KnowledgeEditorTest {

    static {
        TestUi.start();
    }

    private static ListView<?> entries() {
        // The entry list is recognised by its text-base style class; the first such ListView is
        // taken.
        return TestUi.findAllFx(ListView.class, l -> l.getStyleClass().contains("text-base")).get(0);
    }

    @AfterEach
    void closeWindows() {
        TestUi.closeAll();
    }

    @Test
    void deletingAnEntryKeepsItsNeighbourAndSavesTheSet() {
        TestBackend.makeAdmin(TestBackend.createUser("kadmin", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("kadmin", "pw123456"));
        TestUi.runFx(() -> KnowledgeEditor.open(KnowledgeDetailDialog.KnowledgeCategory.NAYIN));
        TestUi.waitUntil("entry list", () -> !TestUi.findAllFx(ListView.class, l -> l.getStyleClass().contains("text-base")).isEmpty());
        // Selects the first entry so the delete targets it, and records all names beforehand for
        // comparison with the server.
        List<String> names = TestUi.onFx(() -> {
            entries().getSelectionModel().select(0);
            return entries().getItems().stream().map(e -> ((KnowledgeCache.KnowledgeEntry) e).name).toList();
        });

        TestUi.click("删除此条目");
        TestUi.press(TestUi.dialog("确定删除条目"), ButtonType.OK.getText());
        TestUi.click("保存到云端");
        TestUi.closeDialog("已保存（版本 v1）");

        JsonNode items = JsonUtils.parseTree(AppState.getInstance().getApiClient().getJson("/api/v1/knowledge/nayin"))
                .path("data").path("items");
        // For example, with names [a, b, c] the server must now hold two items, the first of them
        // b, which shows that the selected first entry went and its neighbour stayed.
        assertEquals(names.size() - 1, items.size());
        assertEquals(names.get(1), items.get(0).path("name").asText());
    }

    @Test
    void anEditMadeWhileSavingStaysUnsaved() {
        TestBackend.makeAdmin(TestBackend.createUser("kadmin2", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("kadmin2", "pw123456"));
        TestUi.runFx(() -> KnowledgeEditor.open(KnowledgeDetailDialog.KnowledgeCategory.TIANGAN));
        TestUi.waitUntil("entry list", () -> !TestUi.findAllFx(ListView.class, l -> l.getStyleClass().contains("text-base")).isEmpty());
        TestUi.runFx(() -> entries().getSelectionModel().select(0));
        // Save and edit the summary in one FX step, so the edit comes before the save's success callback.
        TestUi.runFx(() -> {
            TestUi.findAllFx(Button.class, b -> "保存到云端".equals(b.getText())).get(0).fire();
            // The first TextArea in the editor is taken to be the summary field of the selected
            // entry.
            TestUi.findAllFx(TextArea.class, a -> true).get(0).setText("保存中改的概要");
        });
        TestUi.closeDialog("已保存");
        // The edit came after the save was fired, so the success callback must leave the unsaved
        // marker showing.
        TestUi.waitFor(Label.class, "有未保存修改");
    }
}
