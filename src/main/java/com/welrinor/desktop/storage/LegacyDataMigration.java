/*
 * Moves data left in older shared locations into per-user directories obtained from
 * UserDataManager. Root-level data files move once, to the first user who receives any, and a
 * claim marker in the users directory records this. JSON files in the shared feedback directory,
 * other than the named business files, move into a user's directory. One user directory's regular
 * files can also move into another's. The three entry points are static synchronized, so they run
 * one at a time within the JVM. Each returns quietly when there is nothing to move or the target
 * already has data, and I/O failures are logged rather than thrown.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据隔离迁移工具类 —— 将历史遗留的旧版数据自动迁移到用户隔离目录。
 * <p>
 * 所有方法均为幂等操作：
 * <ul>
 *   <li>migrateRootData —— 从根目录 → users/{userId}/</li>
 *   <li>migrateFeedbackData —— 从公共反馈目录 → users/{userId}/</li>
 *   <li>migrateUserData —— 从一个用户目录 → 另一个用户目录</li>
 * </ul>
 */
public final class LegacyDataMigration {

    private static final Logger log = LoggerFactory.getLogger(LegacyDataMigration.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The marker lives in users/ rather than in a user directory, so one claim blocks root
     * migration for every user.
     */
    private static final String CLAIM_MARKER_FILE = ".legacy_claimed.json";

    /** 需要从根目录迁移到用户目录的数据文件列表 */
    private static final String[] LEGACY_FILES = {
            "customers.json", "records.json",
            "deleted_customers.json", "records_deleted_ids.json",
            "preferences.json"
    };

    /** 不属于反馈数据的文件列表（迁移反馈目录时排除） */
    private static final String[] ALL_LEGACY_FILES = {
            "customers.json", "records.json",
            "deleted_customers.json", "records_deleted_ids.json",
            "preferences.json", "feedback_index.json", "backup_info.json"
    };

    /** 公共反馈目录常量 */
    private static final String FEEDBACK_DIR = System.getProperty("user.home") + "/.welrinor/feedback";

    private LegacyDataMigration() {}

    // ===================== 从根目录迁移 =====================

    /**
     * 从根目录将遗留数据迁移到用户隔离目录（一次性迁移）。
     * <p>
     * 以认领标记（.legacy_claimed.json）确保只有一个用户能继承旧数据。
     */
    public static synchronized void migrateRootData(String userId) {
        UserDataManager mgr = UserDataManager.getInstance();
        Path migrationUsersDir = mgr.rootDir().resolve("users");
        Path claimMarker = migrationUsersDir.resolve(CLAIM_MARKER_FILE);
        Path root = mgr.rootDir();

        try {
            // ===== 安全检查 1: 已认领 → 永远不再迁移 =====
            if (Files.exists(claimMarker)) {
                log.info("[迁移] 根目录旧数据已被认领，跳过（userId={}）", userId);
                return;
            }

            // ===== 安全检查 2: 目标已有数据 → 跳过 =====
            Path userDir = mgr.userDir(userId);
            // Any one of the five names in the user directory is enough to skip, and no marker is
            // written, so the root data stays available to a later user.
            if (hasAnyLegacyFile(userDir, LEGACY_FILES)) {
                log.info("[迁移] 目标用户目录已有数据，跳过（userId={}）", userId);
                return;
            }

            // ===== 安全检查 3: 根目录无数据 → 跳过 =====
            if (!hasAnyLegacyFile(root, LEGACY_FILES)) {
                log.info("[迁移] 根目录无遗留数据，跳过（userId={}）", userId);
                return;
            }

            // ===== 执行迁移 =====
            int moved = 0;
            // A root file whose name already exists in the user directory is left in place.
            for (String filename : LEGACY_FILES) {
                Path src = root.resolve(filename);
                if (Files.exists(src)) {
                    Path dest = userDir.resolve(filename);
                    if (!Files.exists(dest)) {
                        // ATOMIC_MOVE throws if the move can't be done atomically, e.g. across
                        // file stores; files moved before the failure stay moved and no marker is
                        // written, so the next call sees data in the user directory and skips.
                        Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
                        moved++;
                    }
                }
            }

            // The marker depends on an actual move, so a call that finds only blocked files leaves
            // the root data claimable.
            if (moved == 0) {
                log.info("[迁移] 根目录无待移动文件，跳过（userId={}）", userId);
                return;
            }

            // ===== 写入认领标记（仅当实际迁移了文件） =====
            ObjectNode claim = mapper.createObjectNode();
            claim.put("claimedBy", userId);
            claim.put("claimedAt", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            // Ensures users/ exists before the marker is written into it.
            Files.createDirectories(migrationUsersDir);
            Files.writeString(claimMarker,
                    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(claim),
                    StandardCharsets.UTF_8);

            log.info("[迁移] 旧根目录数据已迁移到 {}/（{} 个文件）", userId, moved);

        } catch (IOException e) {
            log.error("[迁移] 根目录旧数据迁移失败: {}", e.getMessage(), e);
        }
    }

    // ===================== 从公共反馈目录迁移 =====================

    /**
     * 一次性迁移：将历史遗留的旧反馈文件从公共目录移至用户隔离目录。
     * 幂等设计，多次调用不会产生副作用。
     */
    public static synchronized void migrateFeedbackData(String userId) {
        UserDataManager mgr = UserDataManager.getInstance();
        Path legacyDir = Paths.get(FEEDBACK_DIR);

        // 公共目录不存在 → 无旧文件→跳过
        if (!Files.isDirectory(legacyDir)) return;

        Path userDir = mgr.userDir(userId);
        try {
            // ===== 安全检查 1: 旧目录有非业务文件 → 可能有反馈 =====
            boolean hasLegacyFiles;
            try (Stream<Path> stream = Files.list(legacyDir)) {
                // Matches any .json file not among the seven excluded names; the same test decides
                // below what counts as feedback already in the user directory.
                hasLegacyFiles = stream.anyMatch(LegacyDataMigration::isLegacyFeedbackFile);
            }
            if (!hasLegacyFiles) return;

            // ===== 安全检查 2: 目标目录已有反馈 → 跳过（防止重复覆盖） =====
            boolean userHasFeedback;
            // If the user directory is not an existing directory, Files.list throws and the whole
            // migration is logged as failed.
            try (Stream<Path> stream = Files.list(userDir)) {
                userHasFeedback = stream.anyMatch(LegacyDataMigration::isLegacyFeedbackFile);
            }
            if (userHasFeedback) {
                log.info("[迁移] 用户目录已有反馈数据，跳过（userId={}）", userId);
                return;
            }

            // ===== 执行迁移：将旧公共目录中的非业务文件移到用户目录 =====
            int moved = 0;
            try (Stream<Path> stream = Files.list(legacyDir)) {
                // The listing is collected first, so entries are not moved out of the directory
                // while its stream is still being iterated.
                for (Path src : stream.toList()) {
                    if (!isLegacyFeedbackFile(src)) continue;
                    Path dest = userDir.resolve(src.getFileName());
                    // Within this call names can't collide, because the check above found no
                    // feedback-type JSON in the user directory.
                    Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
                    moved++;
                }
            }

            log.info("[迁移] 旧反馈目录数据已迁移到 {}/（{} 个文件）", userId, moved);

            // 公共目录也无其他文件 → 清理空目录
            try (Stream<Path> stream = Files.list(legacyDir)) {
                // The shared directory is removed only when nothing at all is left, so
                // non-feedback files or subdirectories keep it.
                if (stream.findAny().isEmpty()) {
                    Files.deleteIfExists(legacyDir);
                    log.info("[迁移] 旧反馈目录已清理");
                }
            }
        } catch (IOException e) {
            log.error("[迁移] 旧反馈目录迁移失败: {}", e.getMessage(), e);
        }
    }

    // ===================== 跨目录迁移 =====================

    /**
     * 将一个用户目录中的所有数据文件迁移到另一个用户目录。
     *
     * @param fromUserId 源用户 ID
     * @param toUserId   目标用户 ID
     */
    public static synchronized void migrateUserData(String fromUserId, String toUserId) {
        // Null ids, or moving a directory onto itself, do nothing.
        if (fromUserId == null || toUserId == null || fromUserId.equals(toUserId)) return;

        UserDataManager mgr = UserDataManager.getInstance();
        // The source path is built directly under rootDir/users; if it is not a directory, the
        // call ends below.
        Path srcDir = mgr.rootDir().resolve("users").resolve(fromUserId);
        Path destDir = mgr.userDir(toUserId);

        if (!Files.isDirectory(srcDir)) return;

        // 移动源目录中的普通文件
        int moved = 0;
        try (Stream<Path> stream = Files.list(srcDir)) {
            for (Path src : stream.toList()) {
                // Only regular files move; subdirectories stay behind for the cleanup pass.
                if (!Files.isRegularFile(src)) continue;
                Path dest = destDir.resolve(src.getFileName());
                if (Files.exists(dest)) continue; // 目标已有该文件，跳过（防覆盖）
                Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
                moved++;
            }
        } catch (IOException e) {
            // A failure partway leaves the earlier files in the destination and skips all cleanup.
            log.error("[迁移] 跨目录数据迁移失败: {} -> {} : {}", fromUserId, toUserId, e.getMessage(), e);
            return;
        }

        if (moved > 0) {
            log.info("[迁移] 数据已从 {} 迁移到 {}（{} 个文件）", fromUserId, toUserId, moved);
        }

        // 清理源目录中剩余的条目
        try (Stream<Path> stream = Files.list(srcDir)) {
            // Source files skipped because the target already had that name are kept in the
            // source, not deleted. Non-empty subdirectories fail and are ignored.
            for (Path f : stream.toList()) {
                if (Files.isRegularFile(f)) continue;
                // Each entry is deleted on its own, so one failure doesn't stop the others.
                try { Files.deleteIfExists(f); } catch (IOException ignored) {}
            }
        } catch (IOException e) {
            log.warn("[迁移] 源目录清理失败（{}）: {}", fromUserId, e.getMessage());
            return;
        }
        // 最后删除空目录
        try {
            // This throws DirectoryNotEmptyException if kept files or a non-empty subdirectory
            // remain. The error is only logged.
            Files.deleteIfExists(srcDir);
            // Logged whether deleteIfExists removed the directory or found it already gone.
            log.info("[迁移] 源目录已清理: {}", fromUserId);
        } catch (IOException e) {
            log.warn("[迁移] 源目录删除失败（{}）: {}", fromUserId, e.getMessage());
        }
    }

    // ===================== 内部工具 =====================

    private static boolean hasAnyLegacyFile(Path dir, String[] files) {
        // Returns true on the first name present, e.g. a directory holding only preferences.json
        // counts as having data.
        for (String f : files) {
            if (Files.exists(dir.resolve(f))) return true;
        }
        return false;
    }

    private static boolean isLegacyFeedbackFile(Path p) {
        String name = p.getFileName().toString();
        // Matching is case-sensitive: notes.json passes, while Notes.JSON and records.json do not;
        // a directory named x.json also passes.
        if (!name.endsWith(".json")) return false;
        for (String lf : ALL_LEGACY_FILES) {
            if (name.equals(lf)) return false; // 非反馈文件，排除
        }
        return true;
    }
}
