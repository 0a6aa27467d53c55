/*
 * Runs two phases against one login and the backend's State. First, every access token is expired,
 * and a profile call must still succeed, with a new token stored in AppState. Then access expiries
 * and all refresh tokens are wiped together, and the same call must throw SessionExpiredException
 * and run the registered callback.
 */
package com.welrinor.desktop.api;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.standin.State;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DesktopApiGateway's 401 handling: refresh and retry, and the end of the session once refresh fails. */
class TokenRefreshTest {

    @Test
    void anExpiredTokenIsRefreshedThenASessionThatCannotRefreshEnds() {
        State st = TestBackend.state();
        TestBackend.makeDiamond(TestBackend.createUser("wang", "secret1"));
        AuthUser user = new AccountApiClient().login("wang", "secret1");
        AppState.getInstance().setCurrentUser(user);
        DesktopApiGateway gateway = AppState.getInstance().getApiClient();
        String firstToken = user.getToken();

        synchronized (st) {
            st.accessExpiry.replaceAll((token, expiry) -> 0L);
        }
        String profile = gateway.getJson("/api/v1/auth/profile");
        assertTrue(profile.contains("\"username\":\"wang\""), profile);
        // A changed token in AppState shows that the retried call used a refreshed token, not the
        // expired one.
        assertNotEquals(firstToken, AppState.getInstance().getToken());

        AtomicBoolean ended = new AtomicBoolean();
        DesktopApiGateway.setSessionExpiredCallback(() -> ended.set(true));
        synchronized (st) {
            st.accessExpiry.replaceAll((token, expiry) -> 0L);
            // With no refresh token left, the refresh attempt itself has nothing to use, so the
            // 401 cannot be recovered.
            st.refreshTokens.clear();
        }
        assertThrows(SessionExpiredException.class, () -> gateway.getJson("/api/v1/auth/profile"));
        assertTrue(ended.get());
    }
}
