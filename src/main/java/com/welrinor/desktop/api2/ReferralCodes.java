/*
 * Manages a per-installation id stored in preferences and picks up an invite code from the system
 * clipboard. getOrCreateInstallId creates the id the first time it is needed.
 * consumeClipboardInvite reads the clipboard at most once per run and stores any code found along
 * with a timestamp. It then returns the stored code while that code is less than seven days old.
 * clearInvite wipes the stored code, so later calls return null until a new code is read.
 */
package com.welrinor.desktop.api2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.welrinor.desktop.storage.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推荐系统：本机安装标识 + 剪贴板邀请识别。
 *
 * <p><b>安装标识：</b>UUID（去横线，32位小写hex），首次需要时生成并持久化。
 * <b>邀请码格式：</b>【XXXXXXXX】（8位，字母表 2-9A-Z 去易混淆字符）。
 * <b>剪贴板识别：</b>本次运行首次调用时读取剪贴板，匹配【】或裸8位码，7天有效期。
 */
public final class ReferralCodes {

    private static final Logger LOG = LoggerFactory.getLogger(ReferralCodes.class);

    private ReferralCodes() {}

    /** Base32-like 字母表：数字2-9 + 大写字母（去0/1/I/O避免混淆） */
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** 【CODE】 格式（中文全角括号） */
    private static final Pattern bracketedPattern = Pattern.compile("【([" + ALPHABET + "]{8})】");
    /** 裸 8 位码格式 */
    private static final Pattern barePattern = Pattern.compile("([" + ALPHABET + "]{8})");
    /** 邀请码 7 天有效期 */
    private static final long validMillis = 7L * 24 * 60 * 60 * 1000;

    /** 本次运行是否已检查过剪贴板 */
    private static volatile boolean clipboardChecked = false;

    /** 获取安装标识（懒生成 + 持久化，32位无横线小写hex） */
    public static String getOrCreateInstallId() {
        Preferences p = Preferences.getInstance();
        String id = p.getReferralInstallUuid();
        if (id == null || id.isEmpty()) {
            // Removing the dashes from the random UUID leaves 32 hex characters, which are stored
            // so later runs reuse the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            p.setReferralInstallUuid(id);
            LOG.info("[Referral] 生成本机安装标识: {}", id);
        }
        return id;
    }

    /**
     * 获取邀请码。本次运行首次调用时检查剪贴板，匹配【】或裸8位码存入。
     * 7天内有效，返回邀请码或 null。
     */
    public static synchronized String consumeClipboardInvite() {
        Preferences p = Preferences.getInstance();
        long now = System.currentTimeMillis();

        // The flag is set before reading, so a failed or empty read is not retried later in the
        // same run. Because the method is synchronized, only one caller performs the read.
        if (!clipboardChecked) {
            clipboardChecked = true;
            String clip = readClipboard();
            String code = extractCode(clip);
            // A new code overwrites any earlier one and restarts the seven-day window; when no
            // code is found, the stored one is left in place.
            if (code != null) {
                LOG.info("[Referral] 剪贴板识别到邀请码: {}", code);
                p.setReferralLastCode(code);
                p.setReferralLastCodeAt(now);
            }
        }

        String code = p.getReferralLastCode();
        long at = p.getReferralLastCodeAt();
        // Example: a code stored at time T is still returned just before T plus 7 days and returns
        // null at exactly T plus 7 days, because the check uses >=. After clearInvite, the empty
        // code alone yields null.
        if (code == null || code.isEmpty() || now - at >= validMillis) {
            return null;
        }
        return code;
    }

    /** 清除邀请码 */
    public static void clearInvite() {
        Preferences p = Preferences.getInstance();
        p.setReferralLastCode("");
        p.setReferralLastCodeAt(0);
    }

    /** 从文本中提取邀请码，无匹配返回 null */
    static String extractCode(String text) {
        if (text == null || text.isEmpty()) return null;
        // The bracketed form is tried first, so text containing both forms returns the bracketed
        // code. The bare pattern has no boundaries, so any run of eight allowed characters, even
        // inside a longer run of capitals, matches; lowercase text never matches.
        Matcher m = bracketedPattern.matcher(text);
        if (m.find()) return m.group(1);
        m = barePattern.matcher(text);
        if (m.find()) return m.group(1);
        return null;
    }

    /** 读取系统剪贴板纯文本 */
    private static String readClipboard() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A clipboard that holds no text, or an environment without a display, throws here.
            // The exception is caught below, logged at debug level, and read as null.
            Object data = cb.getData(DataFlavor.stringFlavor);
            return data == null ? null : data.toString();
        } catch (Exception e) {
            LOG.debug("[Referral] 读取剪贴板失败: {}", e.getMessage());
            return null;
        }
    }
}
