package com.welrinor.desktop.api2.store;

import com.welrinor.desktop.model.AuthUser;

import java.util.List;
import java.util.Map;

/**
 * Per-user store of settings and records; every call names the AuthUser whose data it reads or
 * changes.
 */
public interface UserStore {
    Map<String, Object> uploadCustomer(AuthUser user, Map<String, Object> settings);

    void deleteCustomer(AuthUser user, String key);

    void uploadRecord(AuthUser user, Map<String, Object> settings);

    void deleteRecord(AuthUser user, String id);

    Map<String, Object> uploadFeedback(AuthUser user, Map<String, Object> settings);

    void deleteFeedback(AuthUser user, String key);

    List<String> pullGroups(AuthUser user);

    boolean upsertGroups(AuthUser user, List<Map<String, Object>> records);

    boolean deleteGroupByName(AuthUser user, String key);
}
