/*
 * Exercises the case library only through DesktopApiGateway calls. publishCase takes one customer
 * through upload, submission by its author and approval at tier A by a freshly created admin. The
 * tests then switch to a learner and check the public listing, the unlock and the quota count.
 * Every call runs as the user that the last signIn put into AppState, so the order of signIn calls
 * decides which account makes each request.
 */
package com.welrinor.desktop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.standin.State;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The case library through the gateway calls that RecordsView, AdminConsole and CaseApprovalDialog make. */
class CaseLibraryTest {

    static {
        TestBackend.start(); // before the gateway reads the backend address
    }

    /**
     * Built only after the static block has started the backend.
     */
    private final DesktopApiGateway api = new DesktopApiGateway();

    private static void signIn(State.User u) {
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(u.username, "pw123456"));
    }

    private JsonNode data(String body) {
        return JsonUtils.parseTree(body).path("data");
    }

    /**
     * Scans the PUBLIC-scope customer list for the id and throws an AssertionError naming the id
     * when it is missing.
     */
    private JsonNode listedPublic(String id) {
        for (JsonNode c : data(api.getJson("/api/v1/sync/customers?scope=PUBLIC"))) {
            if (id.equals(c.path("id").asText())) return c;
        }
        throw new AssertionError(id + " is not listed PUBLIC");
    }

    /** The author syncs a customer and submits it; the admin approves it with tier A. */
    private String publishCase(String author, String customerId) {
        State.User a = TestBackend.createUser(author, "pw123456");
        signIn(a);
        Customer c = new Customer();
        c.setId(customerId);
        c.setName("案例" + author);
        // Uploads the customer JSON directly, so the server holds it before the submission refers
        // to it.
        api.putJson("/api/v1/sync/customers/" + customerId, c.toJson().toString());
        api.postJson("/api/v1/case-submissions/submit", "{\"customerId\":\"" + customerId + "\",\"agreedToTerms\":true}");
        // The admin name is derived from the author, so each call creates a separate admin
        // account.
        signIn(TestBackend.makeAdmin(TestBackend.createUser("admin-" + author, "pw123456")));
        JsonNode pending = data(api.getJson("/api/v1/case-submissions/admin/list?status=pending&page=0&size=100")).path("content");
        // The first pending entry must be this customer, because the approval below uses its id.
        assertEquals(customerId, pending.get(0).path("customerId").asText());
        api.postJson("/api/v1/case-submissions/admin/" + pending.get(0).path("id").asLong() + "/approve",
                "{\"rewardQuota\":12,\"rewardDays\":15,\"qualityTier\":\"A\"}");
        return customerId;
    }

    @Test
    void approvedCaseIsListedPublicAndUnlockedWithQuota() {
        String id = publishCase("author1", "C-case-1");
        signIn(TestBackend.makeDiamond(TestBackend.createUser("learner1", "pw123456")));

        JsonNode listed = listedPublic(id);
        assertEquals("PUBLIC", listed.path("scope").asText());
        assertFalse(listed.path("unlocked").asBoolean());
        // A freshly made diamond member starts with 8 remaining unlocks this month.
        assertEquals(8, data(api.getJson("/api/v1/case-quota/info")).path("monthlyRemaining").asInt());

        JsonNode unlocked = data(api.postJson("/api/v1/case-quota/unlock/" + id, "{}"));
        assertEquals("案例author1", unlocked.path("customer").path("name").asText());
        assertTrue(unlocked.path("feedbackSnapshot").isTextual());
        // Tier A costs 3; opening the unlocked case again costs nothing.
        api.postJson("/api/v1/case-quota/unlock/" + id, "{}");
        // 8 − 3 for the tier A unlock = 5, so the second unlock charged nothing.
        assertEquals(5, data(api.getJson("/api/v1/case-quota/info")).path("monthlyRemaining").asInt());
        assertTrue(listedPublic(id).path("unlocked").asBoolean());
    }

    @Test
    void unlockWithoutQuotaAndApprovalByANonAdminAreRefused() {
        String id = publishCase("author2", "C-case-2");
        // learner2 is created without makeDiamond, and its unlock attempt must be refused for lack
        // of quota.
        signIn(TestBackend.createUser("learner2", "pw123456"));

        RuntimeException e = assertThrows(RuntimeException.class, () -> api.postJson("/api/v1/case-quota/unlock/" + id, "{}"));
        assertTrue(e.getMessage().contains("案例配额不足"), e.getMessage());
        // Gateway failures surface as RuntimeException whose message carries the HTTP status, here
        // 403 for a user without the admin role.
        assertTrue(assertThrows(RuntimeException.class, () -> api.getJson("/api/v1/case-submissions/admin/list?status=approved"))
                .getMessage().contains("403"));
    }
}
