/*
 * Encrypts credential strings with AES-GCM under a PBKDF2 key built from the user.name, user.home,
 * os.name and os.arch system properties plus a random salt, and reverses that. encrypt packs salt,
 * IV and ciphertext-with-tag into one Base64 string after enc1:. decrypt reads the same layout in
 * the same order and re-derives the key, so a change in those properties fails the tag check and
 * decrypt returns null.
 */
package com.welrinor.desktop.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 凭据加密工具。
 *
 * <p>使用 AES-256-GCM + PBKDF2 密钥派生，密钥基于机器特征派生
 * （user.name + user.home + os.name + os.arch），
 * 确保密文仅在同一台机器（同一用户）上可解密。</p>
 *
 * <p>存储格式：{@code enc1:Base64(salt || iv || ciphertext || tag)}</p>
 */
public final class CredentialCrypto {

    /**
     * Marks the encrypted layout; decrypt and isEncrypted test for it, and decrypt reads values
     * without it as plain Base64.
     */
    private static final String ENC_PREFIX = "enc1:";
    /**
     * Salt and IV lengths fix the byte offsets decrypt slices at: salt 0-15, IV 16-27, ciphertext
     * from 28.
     */
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;       // GCM 推荐 12 字节 IV
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 100_000;
    /**
     * A 128-bit tag adds 16 bytes, so a 10-byte UTF-8 plaintext yields 26 ciphertext bytes, a
     * 54-byte buffer and 72 Base64 characters after the prefix.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom random = new SecureRandom();

    private CredentialCrypto() {}

    /**
     * 加密凭据字符串。
     *
     * @param plaintext 明文令牌
     * @return "enc1:..." 格式的密文字符串；输入为空时返回空字符串
     */
    public static String encrypt(String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) return "";
        try {
            // A fresh salt and IV on every call mean encrypting the same text twice gives
            // different output.
            byte[] salt = randomBytes(SALT_LEN);
            byte[] iv = randomBytes(IV_LEN);
            SecretKey key = deriveKey(salt);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            ByteBuffer buf = ByteBuffer.allocate(SALT_LEN + IV_LEN + ct.length);
            buf.put(salt).put(iv).put(ct);
            return ENC_PREFIX + Base64.getEncoder().encodeToString(buf.array());
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException thrown undeclared from deriveKey also lands here at
            // runtime and is wrapped.
            throw new IllegalStateException("凭据加密失败", e);
        }
    }

    /**
     * 解密凭据字符串。
     *
     * @param ciphertext "enc1:..." 格式的密文，或纯 Base64 编码的文本
     * @return 明文令牌；输入为空时返回空字符串，格式错误或机器不匹配时返回 null
     */
    public static String decrypt(String ciphertext) {
        if (ciphertext == null || ciphertext.isEmpty()) return "";
        try {
            // Invalid Base64, a payload shorter than 28 bytes, or a failed tag check all throw
            // inside this try and become null, the plain Base64 path included.
            if (!ciphertext.startsWith(ENC_PREFIX)) {
                // 非加密格式：按纯 Base64 解码
                return new String(Base64.getDecoder().decode(ciphertext), StandardCharsets.UTF_8);
            }

            ByteBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(ciphertext.substring(ENC_PREFIX.length())));
            byte[] salt = new byte[SALT_LEN]; buf.get(salt);
            byte[] iv = new byte[IV_LEN]; buf.get(iv);
            byte[] ct = new byte[buf.remaining()]; buf.get(ct);

            SecretKey key = deriveKey(salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // 解密失败，返回 null 表示凭据不可用
            return null;
        }
    }

    /** 判断字符串是否为加密格式。 */
    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(ENC_PREFIX);
    }

    // ── 私有方法 ──

    private static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        random.nextBytes(b);
        return b;
    }

    private static SecretKey deriveKey(byte[] salt) {
        try {
            // A missing property contributes an empty string; the newline separators keep adjacent
            // values from running together.
            String machineSecret = System.getProperty("user.name", "") + "\n"
                + System.getProperty("user.home", "") + "\n"
                + System.getProperty("os.name", "") + "\n"
                + System.getProperty("os.arch", "");

            PBEKeySpec spec = new PBEKeySpec(
                machineSecret.toCharArray(), salt, ITERATIONS, KEY_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
