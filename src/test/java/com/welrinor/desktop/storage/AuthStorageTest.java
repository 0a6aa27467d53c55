/*
 * Round-trips a login through AuthStorage. A user is parsed from login-response JSON by the shared
 * JsonUtils mapper, saved, then read back by a fresh AuthStorage instance and compared field by
 * field. TestBackend.home() is called before any storage is touched, as in the other storage
 * tests.
 */
package com.welrinor.desktop.storage;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.util.JsonUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthStorageTest {

    @Test
    void savedLoginLoadsBackWhole() throws Exception {
        TestBackend.home();
        // A login answer's data, with keys AuthUser does not know (the WeChat poll adds status).
        AuthUser user = JsonUtils.getMapper().readValue("""
                {"id": 7, "username": "alice", "nickname": "小爱", "token": "at-1", "refreshToken": "rt-1",
                 "level": "DIAMOND", "vipLevel": "DIAMOND", "membershipLevel": 3, "role": "user",
                 "expiredAt": "2030-01-01 00:00:00", "status": "CONFIRMED", "inviteCode": "X1"}""", AuthUser.class);

        new AuthStorage().save(user);
        // A new instance is used for loading, so the values can only come from what save wrote.
        AuthUser loaded = new AuthStorage().load();

        assertEquals(7L, loaded.getId());
        // The nickname, not the username, is expected as the display name when both are set.
        assertEquals("小爱", loaded.getDisplayName());
        assertEquals("at-1", loaded.getToken());
        assertEquals("rt-1", loaded.getRefreshToken());
        assertEquals("2030-01-01 00:00:00", loaded.getExpiredAt());
        assertEquals(3, loaded.getMembershipLevel());
        // MainApp restores a saved login only when both hold.
        assertTrue(loaded.isLoggedIn() && loaded.canUseDesktop());
    }
}
