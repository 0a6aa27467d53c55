package com.welrinor.desktop.store;

import com.welrinor.desktop.model.SavedRecord;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records are looked up by customer id, but deleteRecord and deleteRecords take record ids.
 */
public interface RecordRepository {
    SavedRecord saveRecord(SavedRecord record);
    List<SavedRecord> listRecords();
    List<SavedRecord> findRecordsFor(String customerId);
    boolean existsRecord(String customerId);
    void deleteRecord(String recordId);
    void deleteRecords(List<String> ids);

    // Summaries
    List<Map<String, Object>> listSummaries();
    void addSummary(Map<String, Object> item);

    /**
     * Status is a free-form string.
     */
    void updateRecordStatus(String id, String status);

    void clearRecords();

    Set<String> getCategories();
    void setCategories(Set<String> categories);
    void setTags(Set<String> tags);
}
