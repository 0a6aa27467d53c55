package com.welrinor.desktop.api2.store;

import com.welrinor.desktop.model.AuthUser;

import java.util.List;
import java.util.Map;

/**
 * Per-user store of settings and records; every call names the AuthUser whose data it reads or
 * changes.
 */
public interface UserStore {
    Map<String, Object> updateSettings(AuthUser user, Map<String, Object> settings);

    void removeSetting(AuthUser user, String key);

    void saveSettings(AuthUser user, Map<String, Object> settings);

    void deleteRecord(AuthUser user, String id);

    Map<String, Object> fetchSettings(AuthUser user, Map<String, Object> settings);

    void resetSetting(AuthUser user, String key);

    List<String> listSettingKeys(AuthUser user);

    boolean importRecords(AuthUser user, List<Map<String, Object>> records);

    boolean hasSetting(AuthUser user, String key);
}
