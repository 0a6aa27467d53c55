/*
 * Takes one comment request from ask to answer. A diamond user uploads a customer and asks for a
 * comment with a JSON feedback snapshot. A second user, made admin, reads the pending request and
 * its feedback and completes it with a summary. The first user then sees an active master review
 * carrying that summary, and their request is marked completed.
 */
package com.welrinor.desktop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.util.JsonUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A comment request from MasterReviewPanel, completed in the admin's ReviewPanel, shows as the master review. */
class MasterReviewTest {

    /**
     * Every user is made diamond, and the admin flag adds the admin role; the login then makes
     * that user the current user in AppState.
     */
    private static void signIn(String name, boolean admin) {
        var u = TestBackend.makeDiamond(TestBackend.createUser(name, "pw123456"));
        if (admin) TestBackend.makeAdmin(u);
        AppState.getInstance().setCurrentUser(new AccountApiClient().login(name, "pw123456"));
    }

    private static JsonNode data(String body) {
        return JsonUtils.parseTree(body).path("data");
    }

    @Test
    void completedRequestIsTheUsersMasterReview() {
        signIn("asker", false);
        DesktopApiGateway api = new DesktopApiGateway();
        Customer c = new Customer();
        c.setId("C-review-1");
        c.setName("王五");
        api.putJson("/api/v1/sync/customers/C-review-1", c.toJson().toString());
        // feedbackSnapshot is itself JSON sent as a string, so its quotes are escaped once for
        // JSON and once for Java.
        api.postJson("/api/v1/comment-requests",
                "{\"customerId\":\"C-review-1\",\"message\":\"看事业\",\"feedbackSnapshot\":\"{\\\"occupation\\\":\\\"教师\\\"}\"}");
        assertEquals("pending", data(api.getJson("/api/v1/comment-requests/mine?customerId=C-review-1")).path("status").asText());

        signIn("master", true);
        // The admin paths have no /api/v1 prefix; the first pending row is taken as this request.
        JsonNode row = data(api.getJson("/admin/comment-requests?page=0&size=20&status=pending")).path("content").get(0);
        long id = row.path("id").asLong();
        // The admin must see the occupation from the asker's snapshot.
        assertTrue(data(api.getJson("/admin/comment-requests/" + id + "/feedback")).path("feedback").asText().contains("教师"));
        assertTrue(JsonUtils.parseTree(api.postJson("/admin/comment-requests/" + id + "/complete",
                "{\"wangShui\":\"身弱\",\"summary\":\"宜守成\"}")).path("success").asBoolean());

        // Logs in directly rather than through signIn, which would try to create the asker again.
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("asker", "pw123456"));
        JsonNode review = data(api.getJson("/api/v1/master-reviews/C-review-1"));
        assertEquals("active", review.path("status").asText());
        assertEquals("宜守成", review.path("summary").asText());
        assertEquals("completed", data(api.getJson("/api/v1/comment-requests/mine?customerId=C-review-1")).path("status").asText());
    }
}
