/*
 * Declares storage for feedback per customer id, where the WithLegacy variants also accept
 * alternate ids. It adds a list-of-maps form and a merge that takes one map at a time.
 */
package com.welrinor.desktop.store;

import com.welrinor.desktop.model.FeedbackData;

import java.util.List;
import java.util.Map;

public interface FeedbackRepository {
    FeedbackData load(String customerId);
    FeedbackData loadWithLegacy(String customerId, String... altIds);
    boolean deleteWithLegacy(String customerId, String... altIds);
    void save(FeedbackData feedback);
    List<FeedbackData> listByCustomer(String customerId);
    boolean delete(String customerId);
    boolean deleteFileOnly(String customerId);
    List<Map<String, Object>> listAllAsMaps();
    void mergeFromMap(Map<String, Object> item);
}
