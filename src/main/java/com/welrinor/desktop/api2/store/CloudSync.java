package com.welrinor.desktop.api2.store;

import com.welrinor.desktop.model.AuthUser;

import java.util.List;
import java.util.Map;

/**
 * Single-item cloud sync calls for customers, chart records, feedback notes and customer groups;
 * every call names the AuthUser whose data it reads or changes.
 */
public interface CloudSync {
    Map<String, Object> uploadCustomer(AuthUser user, Map<String, Object> customer);

    void deleteCustomer(AuthUser user, String customerId);

    void uploadRecord(AuthUser user, Map<String, Object> record);

    void deleteRecord(AuthUser user, String recordId);

    Map<String, Object> uploadFeedback(AuthUser user, Map<String, Object> feedback);

    void deleteFeedback(AuthUser user, String feedbackUuid);

    List<String> pullGroups(AuthUser user);

    boolean upsertGroups(AuthUser user, List<Map<String, Object>> groups);

    boolean deleteGroupByName(AuthUser user, String groupName);
}
