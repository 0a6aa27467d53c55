package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.TestUi;
import com.welrinor.desktop.api2.ApiClient2;
import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.util.JsonUtils;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** 知识库管理: an admin deletes an entry and saves the set to the server. */
class KnowledgeEditorTest {

    static {
        TestUi.start();
    }

    private static ListView<?> entries() {
        return TestUi.findAllFx(ListView.class, l -> l.getStyleClass().contains("text-base")).get(0);
    }

    @Test
    void deletingAnEntryKeepsItsNeighbourAndSavesTheSet() {
        TestBackend.makeAdmin(TestBackend.createUser("kadmin", "pw123456"));
        AppState.getInstance().setCurrentUser(new ApiClient2().login("kadmin", "pw123456"));
        TestUi.runFx(() -> KnowledgeEditor.open(KnowledgeDetailDialog.KnowledgeCategory.NAYIN));
        TestUi.waitUntil("entry list", () -> !TestUi.findAllFx(ListView.class, l -> l.getStyleClass().contains("text-base")).isEmpty());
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
        assertEquals(names.size() - 1, items.size());
        assertEquals(names.get(1), items.get(0).path("name").asText());
    }
}
