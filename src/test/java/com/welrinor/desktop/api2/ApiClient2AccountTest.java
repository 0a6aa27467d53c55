package com.welrinor.desktop.api2;

import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.model.AuthUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Account job through ApiClient2 against the in-process stand-in. */
class ApiClient2AccountTest {

    @BeforeAll
    static void backend() {
        TestBackend.start();
    }

    @Test
    void registerThenLoginThenProfile() {
        ApiClient2 api = new ApiClient2();
        AuthUser registered = api.registerWithDetails("zhang", "secret1", "小张", "z@example.cn", true, null, null);
        assertNotNull(registered.getToken());

        AuthUser loggedIn = api.login("zhang", "secret1");
        AuthUser profile = api.fetchProfile(loggedIn.getToken());
        assertEquals(registered.getId(), profile.getId());
        assertEquals("小张", profile.getNickname());
        assertEquals("REGISTERED", profile.getLevel());
    }

    @Test
    void duplicateNameAndWrongPasswordReadAsTheDialogsSayThem() {
        ApiClient2 api = new ApiClient2();
        api.register("li", "secret1", null, null, true);
        ApiClient2.ApiException2 dup = assertThrows(ApiClient2.ApiException2.class,
                () -> api.register("li", "other12", null, null, true));
        assertEquals("用户名已存在", dup.getFriendlyMessage());
        ApiClient2.ApiException2 bad = assertThrows(ApiClient2.ApiException2.class, () -> api.login("li", "wrong"));
        assertEquals("用户名或密码错误", bad.getFriendlyMessage());
    }
}
