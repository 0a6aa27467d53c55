/*
 * Logs a user in through AccountApiClient, then twice forces every access token in the backend's
 * State to expire and asks the gateway for the profile. Each call must still return the user, and
 * the session-expired callback must not fire. Two rounds are needed because a refresh that worked
 * only after the first expiry would pass a single round.
 */
package com.welrinor.desktop.api;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.standin.State;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A session with a refresh token survives every expiry, not only the first one after login. */
class RepeatedRefreshTest {

    @Test
    void eachExpiryIsRefreshed() {
        State st = TestBackend.state();
        TestBackend.createUser("zhao", "secret1");
        AppState.getInstance().setCurrentUser(new AccountApiClient().login("zhao", "secret1"));
        DesktopApiGateway gateway = AppState.getInstance().getApiClient();
        AtomicBoolean ended = new AtomicBoolean();
        DesktopApiGateway.setSessionExpiredCallback(() -> ended.set(true));

        for (int i = 0; i < 2; i++) {
            synchronized (st) {
                // An expiry of 0 puts every stored access token in the past, including one issued
                // by the previous round's refresh; the map is rewritten while holding st's
                // monitor.
                st.accessExpiry.replaceAll((token, expiry) -> 0L);
            }
            assertTrue(gateway.getJson("/api/v1/auth/profile").contains("\"username\":\"zhao\""));
        }
        assertFalse(ended.get());
    }
}
