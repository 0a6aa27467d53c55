/*
 * Logs in a diamond inviter and reads the invite code and share text through ReferralApi, then
 * registers a second user with that code. It checks the inviter's count, the masked invitee entry,
 * and that binding the inviter's own code is refused.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.model.AppState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user who registers with an invite code is the inviter's invitee (InviteDialog's data via ReferralApi). */
class ReferralApiTest {

    @Test
    void registrationWithTheCodeCountsAsAnInvitee() {
        TestBackend.makeDiamond(TestBackend.createUser("inviter", "pw123456"));
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("inviter", "pw123456"));
        ReferralApi api = new ReferralApi(new DesktopApiGateway());
        JsonNode info = api.getInfo();
        String code = info.path("inviteCode").asText();
        assertTrue(code.matches("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}"), code);
        assertTrue(info.path("shareText").asText().contains("【" + code + "】"));

        // The code is sent in lower case, so the backend is expected to match it regardless of
        // case.
        new AccountApiClient().registerWithDetails("invitee", "pw123456", "小李", null, true, code.toLowerCase(), null);

        assertEquals(1, api.getInfo().path("totalCount").asInt());
        JsonNode invitee = api.listInvitees(0, 50).path("content").get(0);
        // Only the first character of the nickname 小李 stays visible, followed by two stars.
        assertEquals("小**", invitee.path("maskedName").asText());
        assertEquals("pending", invitee.path("status").asText());
        RuntimeException own = assertThrows(RuntimeException.class, () -> api.bind(code));
        assertFalse(own.getMessage().isEmpty());
    }
}
