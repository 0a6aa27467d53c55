/*
 * Copies a journal entry into a customer's feedback event list as a record of type
 * JOURNAL_EVENT_TYPE, tagged with the entry's id so that later calls can find and replace it.
 * mirrorEntry picks the owning customer and removes the copy from a previous owner when ownership
 * changed. It then loads or creates that customer's feedback, replaces or appends the record, and
 * saves it. removeMirror deletes every record carrying the journal id and saves only when
 * something was removed. Store errors are logged, not thrown.
 */
package com.welrinor.desktop.api2;

import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.model.JournalEntry;
import com.welrinor.desktop.storage.FeedbackStore;

import java.time.format.DateTimeFormatter;

/** 将流日条目镜像到客户反馈的事件记录中（按 journalId 关联）。 */
public final class JournalFeedbackMirror {

    public static final String JOURNAL_EVENT_TYPE = "流日";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private JournalFeedbackMirror() {}

    /**
     * 镜像或更新反馈事件记录（按 journalId 匹配已有镜像）。
     */
    public static void mirrorEntry(JournalEntry entry, String fallbackCustomerId, String previousCustomerId) {
        // getId must be non-null here, and an entry with an empty id is never mirrored.
        if (entry.getId().isEmpty()) return;

        // The entry's own customer id wins; the fallback is used only when that id is null or
        // empty.
        String customerId = hasText(entry.getCustomerId()) ? entry.getCustomerId()
                : safe(fallbackCustomerId);
        // The old mirror is removed before the new customer id is checked, so moving an entry to
        // no customer still clears it from the previous one.
        if (hasText(previousCustomerId) && !previousCustomerId.equals(customerId)) {
            // 客户归属变化时从旧客户反馈中删除镜像
            removeMirror(entry.getId(), previousCustomerId);
        }
        if (customerId.isEmpty()) return;
        try {
            FeedbackStore store = FeedbackStore.getInstance();
            FeedbackData feedback = store.load(customerId);
            if (feedback == null) {
                feedback = FeedbackData.create(customerId, "");
            }
            // The second argument is always 0, the date is formatted as yyyy-MM-dd, and the year
            // is passed separately from the same entry date.
            FeedbackData.EventRecord mirror = new FeedbackData.EventRecord(JOURNAL_EVENT_TYPE, 0,
                    entry.getEntryDate().format(DATE_FORMAT), entry.getLuck(), entry.getContent(),
                    entry.getEntryDate().getYear());
            mirror.setJournalId(entry.getId());
            // Only the first record with this journal id is replaced; every other record,
            // including other events on the same day, is left as it is.
            int at = -1;
            for (int i = 0; i < feedback.getEventRecords().size(); i++) {
                if (entry.getId().equals(feedback.getEventRecords().get(i).getJournalId())) {
                    at = i;
                    break;
                }
            }
            if (at >= 0) {
                feedback.getEventRecords().set(at, mirror); // 替换当前事件，不覆盖同日多事件
            } else {
                feedback.getEventRecords().add(mirror);
            }
            // Saved locally and pushed on every call, even when the record is unchanged.
            store.save(feedback);
        } catch (Exception e) {
            System.err.println("[JournalFeedbackMirror] 镜像到反馈失败: " + e.getMessage());
        }
    }

    /** 从客户反馈中移除指定流日的镜像。 */
    public static void removeMirror(String journalId, String customerId) {
        if (!hasText(journalId) || !hasText(customerId)) return;
        try {
            FeedbackStore store = FeedbackStore.getInstance();
            FeedbackData feedback = store.load(customerId);
            if (feedback == null) return;
            // removeIf drops every matching record, not just the first one.
            if (feedback.getEventRecords().removeIf(record -> journalId.equals(record.getJournalId()))) {
                store.save(feedback);
            }
        } catch (Exception e) {
            System.err.println("[JournalFeedbackMirror] 删除反馈镜像失败: " + e.getMessage());
        }
    }

    private static String safe(String value) { return value == null ? "" : value; }
    private static boolean hasText(String value) { return value != null && !value.isEmpty(); }
}
