package com.welrinor.desktop.storage;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.FeedbackData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The legacy merge runs once, when the store is first used, so this class has a JVM of its own. */
class FeedbackStoreTest {

    @Test
    void legacyNoteIsMergedIntoTheCurrentFileOfAnIdWithAnUnderscore() throws Exception {
        // Before the store starts: the current file of customer "a_b" and an older legacy file of the same customer.
        Path dir = Files.createDirectories(TestBackend.home().resolve(".welrinor/desktop/users/guest"));
        Files.writeString(dir.resolve("a_b.json"), """
                {"customerId":"a_b","occupation":"教师","updatedAt":"2024-01-02 00:00:00",
                 "events":[{"id":"e1","description":"升职","year":2020}]}""");
        Files.writeString(dir.resolve("a_b_old.json"), """
                {"customerId":"a_b","occupation":"学生","updatedAt":"2024-01-01 00:00:00",
                 "events":[{"id":"e2","description":"毕业","year":2018}]}""");

        FeedbackData note = FeedbackStore.getInstance().load("a_b");

        assertNotNull(note);
        assertEquals("教师", note.getOccupation());
        assertEquals(List.of("升职", "毕业"),
                note.getEventRecords().stream().map(FeedbackData.EventRecord::getDescription).sorted().toList());
    }
}
