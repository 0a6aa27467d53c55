/*
 * Starts the test backend once for the class, then exercises AccountApiClient's register, login
 * and profile calls and the friendly messages of its AccountApiException. The two cases use
 * different usernames, so neither depends on accounts made by the other.
 */
package com.welrinor.desktop.api2;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.AuthUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Account job through AccountApiClient against the in-process stand-in. */
class AccountApiClientTest {

    @BeforeAll
    static void backend() {
        TestBackend.start();
    }

    @Test
    void registerThenLoginThenProfile() {
        AccountApiClient api = new AccountApiClient();
        AuthUser registered = api.registerWithDetails("zhang", "secret1", "小张", "z@example.cn", true, null, null);
        assertNotNull(registered.getToken());

        AuthUser loggedIn = api.login("zhang", "secret1");
        AuthUser profile = api.fetchProfile(loggedIn.getToken());
        // The id from register matches the id from the profile fetched with the login token, which
        // shows both calls resolve to one account; REGISTERED is the level expected for a new
        // account.
        assertEquals(registered.getId(), profile.getId());
        assertEquals("小张", profile.getNickname());
        assertEquals("REGISTERED", profile.getLevel());
    }

    @Test
    void duplicateNameAndWrongPasswordReadAsTheDialogsSayThem() {
        AccountApiClient api = new AccountApiClient();
        api.register("li", "secret1", null, null, true);
        AccountApiClient.AccountApiException dup = assertThrows(AccountApiClient.AccountApiException.class,
                () -> api.register("li", "other12", null, null, true));
        assertEquals("用户名已存在", dup.getFriendlyMessage());
        AccountApiClient.AccountApiException bad = assertThrows(AccountApiClient.AccountApiException.class, () -> api.login("li", "wrong"));
        assertEquals("用户名或密码错误", bad.getFriendlyMessage());
    }
}
