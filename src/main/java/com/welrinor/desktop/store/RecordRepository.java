/*
 * Declares storage for saved records, alongside a set of deleted record ids and a map form with
 * one-item merging.
 */
package com.welrinor.desktop.store;

import com.welrinor.desktop.model.SavedRecord;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records are looked up by customer id, but delete and deleteByIds take record ids.
 */
public interface RecordRepository {
    SavedRecord save(SavedRecord record);
    List<SavedRecord> getAll();
    List<SavedRecord> getByCustomerId(String customerId);
    boolean delete(String recordId);
    void deleteByCustomerId(String customerId);
    void deleteByIds(List<String> ids);

    // Summaries
    List<Map<String, Object>> getAllAsMaps();
    void mergeFromMap(Map<String, Object> item);

    void remapRecordId(String customerId, String newRecordId);

    void flushDeletedRecords();

    /**
     * The deleted-id set holds record ids, as the parameter names of the add and remove methods
     * show.
     */
    Set<String> getDeletedIds();
    void addDeletedIds(Set<String> recordIds);
    void removeDeletedIds(Set<String> recordIds);
}
