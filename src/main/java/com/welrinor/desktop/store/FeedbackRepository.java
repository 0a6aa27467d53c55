package com.welrinor.desktop.store;

import com.welrinor.desktop.model.FeedbackData;

import java.util.List;
import java.util.Map;

public interface FeedbackRepository {
    FeedbackData findFeedback(String customerId);
    /**
     * The types argument is ignored by default, so this returns the same as the single-argument
     * lookup.
     */
    default FeedbackData findFeedback(String customerId, String... types) { return findFeedback(customerId); }
    /**
     * Defaults to hasFeedback and ignores types.
     */
    default boolean existsFeedback(String customerId, String... types) { return hasFeedback(customerId); }
    void saveFeedback(FeedbackData feedback);
    List<FeedbackData> listFeedbackFor(String customerId);
    boolean hasFeedback(String id);
    default boolean hasFeedbackFor(String id) { return hasFeedback(id); }
    List<Map<String, Object>> listSummaries();
    void addSummary(Map<String, Object> item);
}
