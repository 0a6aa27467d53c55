/*
 * Checks, over a table of level and role pairs, that canUseDesktop and canSaveRecord always agree.
 * Both are true only for the DIAMOND level or the admin role, and false when level and role are
 * null.
 */
package com.welrinor.desktop.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthUserTest {

    private static AuthUser user(String level, String role) {
        AuthUser u = new AuthUser();
        u.setToken("t");
        u.setLevel(level);
        u.setRole(role);
        return u;
    }

    @Test
    void desktopAndDiamondFeaturesOnlyForDiamondOrAdmin() {
        String[][] cases = {
                {"DIAMOND", "user", "true"},
                {"REGISTERED", "admin", "true"},
                {"GOLD", "user", "false"},
                {"REGISTERED", "user", "false"},
                {null, null, "false"},
        };
        // Each row holds level, role and the expected answer as text; the level/role string labels
        // any failing assertion.
        for (String[] c : cases) {
            AuthUser u = user(c[0], c[1]);
            boolean expected = Boolean.parseBoolean(c[2]);
            String what = c[0] + "/" + c[1];
            assertEquals(expected, u.canUseDesktop(), what);
            assertEquals(expected, u.canSaveRecord(), what);
        }
    }
}
