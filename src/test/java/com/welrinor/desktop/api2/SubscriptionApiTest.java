/*
 * Covers membership in two cases. A plain user creates a DIAMOND order from the listed plans; the
 * order stays pending, leaves the profile level at REGISTERED and can be cancelled. A grant posted
 * to the admin endpoint is refused for the member but accepted from an admin, after which a new
 * login shows DIAMOND with an end date two months out. signIn logs in with the shared test
 * password and stores the user in AppState.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.standin.State;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Membership orders through SubscriptionApi stay unpaid; only an admin's grant makes a member. */
class SubscriptionApiTest {

    private static AuthUser signIn(State.User u) {
        AuthUser user = new AccountApiClient().login(u.username, "pw123456");
        AppState.getInstance().setCurrentUser(user);
        return user;
    }

    @Test
    void createdOrderStaysUnpaidUntilCancelled() {
        AuthUser buyer = signIn(TestBackend.createUser("buyer", "pw123456"));
        SubscriptionApi api = new SubscriptionApi(new DesktopApiGateway());
        JsonNode diamond = SubscriptionApi.toMapList(api.fetchPlans()).stream()
                .filter(p -> "DIAMOND".equals(p.get("level"))).findFirst()
                .map(p -> api.createOrder(((Number) p.get("id")).longValue())).orElseThrow();

        assertFalse(diamond.path("codeUrl").asText().isEmpty());
        long orderId = diamond.path("orderId").asLong();
        assertEquals("pending", api.queryOrder(orderId).path("status").asText());
        assertEquals("pending", api.fetchOrders().get(0).path("status").asText());
        // The level is read from a new profile fetch, not from the login response, so an unpaid
        // order must have left the account unchanged.
        assertEquals("REGISTERED", new AccountApiClient().fetchProfile(buyer.getToken()).getLevel());

        api.cancelOrder(orderId);
        assertEquals("cancelled", api.queryOrder(orderId).path("status").asText());
    }

    @Test
    void onlyAnAdminGrantSetsTheLevelAndEndDate() {
        State.User member = TestBackend.createUser("grantee", "pw123456");
        DesktopApiGateway api = new DesktopApiGateway();
        String grant = "{\"planId\":3,\"note\":\"桌面端后台授权\",\"months\":2}";
        signIn(member);
        // The refusal is expected as a RuntimeException whose message carries the HTTP 403 status.
        assertTrue(assertThrows(RuntimeException.class, () -> api.postJson("/admin/users/" + member.id + "/grant", grant))
                .getMessage().contains("403"));

        signIn(TestBackend.makeAdmin(TestBackend.createUser("granter", "pw123456")));
        api.postJson("/admin/users/" + member.id + "/grant", grant);

        AuthUser after = signIn(member);
        assertEquals("DIAMOND", after.getLevel());
        assertTrue(after.canUseDesktop());
        // Only the first ten characters of expiredAt (the yyyy-MM-dd part) are compared, so the
        // time of day the grant ran does not matter.
        assertEquals(LocalDate.now().plusMonths(2).toString(), after.getExpiredAt().substring(0, 10));
    }
}
