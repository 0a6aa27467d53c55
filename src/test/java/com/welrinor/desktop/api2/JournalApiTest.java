/*
 * Drives JournalApi against the test backend as a newly made diamond user. One case accepts the
 * journal agreement, saves an entry and reads it back through the entry list and the month
 * summaries. The other uploads a customer record, links it to the parent person and checks that
 * entries filed under it stay out of the self person's summary and export.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.model.JournalEntry;
import com.welrinor.desktop.model.JournalPerson;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The journal through JournalApi against the stand-in: entries, summaries, and records linked to roles. */
class JournalApiTest {

    /**
     * The login is stored in AppState before JournalApi is constructed, and JournalApi takes no
     * user or token argument, so this order has to hold.
     */
    private static JournalApi signIn(String name) {
        TestBackend.makeDiamond(TestBackend.createUser(name, "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(name, "pw123456"));
        return new JournalApi();
    }

    private static JournalEntry entry(LocalDate date, String content) {
        JournalEntry e = new JournalEntry();
        e.setEntryDate(date);
        e.setLuck("吉");
        e.setContent(content);
        return e;
    }

    @Test
    void savedEntryComesBackInTheListAndTheMonthSummary() {
        JournalApi api = signIn("diarist");
        // Before agreeing, agreed is absent or false; the version sent to agree is read from the
        // same agreement response rather than written into the test.
        assertFalse(Boolean.TRUE.equals(api.getAgreement().get("agreed")));
        assertTrue(api.agree((String) api.getAgreement().get("agreementVersion")));
        assertTrue(Boolean.TRUE.equals(api.getAgreement().get("agreed")));

        JournalEntry saved = api.saveEntry(entry(LocalDate.of(2024, 3, 5), "签下新合同"));

        assertFalse(saved.getId().isEmpty());
        // The list must hold exactly the one saved id, so the new user starts with no entries.
        assertEquals(List.of(saved.getId()), api.listEntries().stream().map(JournalEntry::getId).toList());
        JsonNode march = api.getSummary("MONTH", "2024-03", null, null);
        assertEquals(1, march.path("entryCount").asInt());
        assertTrue(march.path("content").asText().contains("签下新合同"));
        // The entry dated 2024-03-05 falls in the 2024-03 month summary, which is labelled with
        // its year and month pillars; 2024-04 has no entries, so its count is 0.
        assertEquals("甲辰年 丁卯月", march.path("ganZhiLabel").asText());
        assertEquals(0, api.getSummary("MONTH", "2024-04", null, null).path("entryCount").asInt());
    }

    @Test
    void aLinkedRecordKeepsItsEntriesOutOfTheSelfSummary() {
        JournalApi api = signIn("parentwriter");
        Customer mother = new Customer();
        mother.setId("C-journal-mother");
        mother.setName("母亲");
        // The customer is uploaded through the sync endpoint directly, so it first appears as a
        // record not yet assigned to any journal person.
        new DesktopApiGateway().putJson("/api/v1/sync/customers/" + mother.getId(), mother.toJson().toString());
        assertEquals("母亲", api.listUnassignedRecords().get(0).get("name"));
        List<JournalPerson> persons = api.listPersons();
        JournalPerson self = persons.stream().filter(JournalPerson::isSelf).findFirst().orElseThrow();
        JournalPerson parent = persons.stream().filter(p -> "parent".equals(p.getRelationKey())).findFirst().orElseThrow();

        api.assignRecords(parent.getId(), List.of(mother.getId()));
        JournalEntry forMother = entry(LocalDate.of(2024, 5, 1), "母亲体检");
        forMother.setPersonId(parent.getId());
        forMother.setCustomerId(mother.getId());
        api.saveEntry(forMother);
        api.saveEntry(entry(LocalDate.of(2024, 5, 2), "自己加班"));

        assertTrue(api.listUnassignedRecords().isEmpty());
        JournalPerson.Record linked = api.listPersons().stream().filter(p -> p.getId().equals(parent.getId()))
                .findFirst().orElseThrow().getRecords().get(0);
        assertEquals("母亲", linked.getName());
        assertTrue(linked.isPrimary());
        // Of the two May entries only 自己加班 has no person or customer set, so the self summary for
        // 2024 counts 1; the mother's entry is reached by customer id instead.
        assertEquals(1, api.getSummary("YEAR", "2024", self.getId(), null).path("entryCount").asInt());
        assertTrue(api.getSummary("YEAR", "2024", null, mother.getId()).path("content").asText().contains("母亲体检"));
        assertTrue(api.exportEntries(self.getId()).contains("自己加班"));
        assertFalse(api.exportEntries(self.getId()).contains("母亲体检"));
    }
}
