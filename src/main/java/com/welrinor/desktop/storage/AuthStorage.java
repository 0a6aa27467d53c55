/*
 * Keeps one AuthUser on disk as AES-GCM-encrypted JSON in auth.dat under the user's home, laid out
 * as a 12-byte IV followed by ciphertext and tag. Writes always use a key derived by PBKDF2 from
 * user name, home, OS name and architecture. Reads try that key first, then one derived from a MAC
 * address plus user name, and re-save under the first key when only the second works. A plaintext
 * auth.json is migrated by saving it encrypted and deleting it once that copy decrypts. Keys are
 * derived on first use and cached; save only logs failures, and load deletes an unreadable
 * auth.dat and returns null.
 */
package com.welrinor.desktop.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.welrinor.desktop.model.AuthUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地认证持久化存储
 * 将登录信息保存到 ~/.welrinor/desktop/auth.dat（AES-GCM 加密）
 * 密钥分两层：
 *   - profileKey：基于用户名+家目录+系统信息派生，常规加解密用
 *   - hardwareKey：旧版 MAC 指纹，仅用于读取和迁移兼容旧数据
 */
public class AuthStorage {

    private static final Logger log = LoggerFactory.getLogger(AuthStorage.class);
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;
    private static final int PBKDF2_ITERATIONS = 100_000;
    private static final int KEY_LENGTH = 256;
    private static final byte[] salt = "welrinor-desktop-salt-v1".getBytes(StandardCharsets.UTF_8);

    /** 缓存 profile 密钥 */
    private volatile SecretKey profileKey;
    /** 缓存旧版 MAC 地址密钥（用于读取和迁移兼容旧数据） */
    private volatile SecretKey hardwareKey;
    private final File authFile;

    /**
     * The mkdirs result is not checked; if the directory can't be created, the failure only shows
     * up later as a logged error in save.
     */
    public AuthStorage() {
        String userHome = System.getProperty("user.home");
        File dir = new File(userHome, ".welrinor/desktop");
        if (!dir.exists()) dir.mkdirs();
        this.authFile = new File(dir, "auth.dat");
    }

    /**
     * 保存认证信息（始终用 profileKey 加密）
     */
    public void save(AuthUser user) {
        // Any failure in serializing, encrypting or writing is logged and swallowed, so callers
        // can't tell whether the file was written.
        try {
            String json = mapper.writeValueAsString(user);
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = encrypt(plain);
            // Opening the stream truncates an existing auth.dat, so each save replaces the whole
            // previous record.
            try (FileOutputStream fos = new FileOutputStream(this.authFile)) {
                fos.write(encrypted);
            }
            // 清理可能的旧明文文件
            File oldFile = new File(this.authFile.getParent(), "auth.json");
            // The plaintext file is removed only after the encrypted file has been written without
            // an exception.
            if (oldFile.exists()) oldFile.delete();
        } catch (Exception e) {
            log.error("保存认证信息失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 读取认证信息
     * 加密文件能读取则正常使用；不能读取则删除，用户重新登录
     */
    public AuthUser load() {
        if (!authFile.exists()) {
            // 检查旧版明文文件迁移
            File oldFile = new File(authFile.getParent(), "auth.json");
            if (oldFile.exists()) {
                try {
                    AuthUser user = mapper.readValue(oldFile, AuthUser.class);
                    // save reports nothing on failure, so the read-back below is the only check
                    // that a usable encrypted copy now exists.
                    save(user);
                    // The plaintext file is removed only if the encrypted file reads back correctly.
                    try (FileInputStream fis = new FileInputStream(this.authFile)) {
                        // If save never created the file, opening it throws here too, and the
                        // catch keeps auth.json for the next attempt.
                        decrypt(getProfileKey(), fis.readAllBytes());
                        oldFile.delete();
                    } catch (Exception ignored) {
                        // 加密文件不可用，删除它并保留旧版明文文件，下次启动再迁移
                        this.authFile.delete();
                    }
                    // The user read from plaintext is returned whether or not the encrypted copy
                    // survived, so this login still goes ahead.
                    return user;
                } catch (IOException e) {
                    log.error("旧版文件读取失败: {}", e.getMessage(), e);
                    return null;
                }
            }
            return null;
        }
        try {
            byte[] encrypted;
            try (FileInputStream fis = new FileInputStream(this.authFile)) {
                encrypted = fis.readAllBytes();
            }
            // 先尝试 profileKey
            try {
                // A wrong key or corrupted bytes make GCM tag verification throw, and so does
                // unparsable JSON; either way control falls through to the MAC-derived key.
                byte[] decrypted = decrypt(getProfileKey(), encrypted);
                String json = new String(decrypted, StandardCharsets.UTF_8);
                return mapper.readValue(json, AuthUser.class);
            } catch (Exception e) {
                // profileKey 失败 → 尝试旧版 MAC 指纹（兼容早期版本加密的数据）
            }
            // Exceptions from this second attempt go to the outer catch, which deletes the file.
            byte[] decrypted = decrypt(getHardwareKey(), encrypted);
            String json = new String(decrypted, StandardCharsets.UTF_8);
            AuthUser user = mapper.readValue(json, AuthUser.class);
            // 旧数据用 MAC 加密成功，自动迁移到 profileKey
            log.info("检测到旧 MAC 指纹加密的 auth.dat，已迁移到稳定指纹加密");
            // Re-encrypts under the profile key with a new IV, so the next load succeeds with the
            // first key.
            save(user);
            return user;
        } catch (Exception e) {
            // 两种密钥都无法解密 → 删除文件，用户重新登录
            log.error("读取认证信息失败（新旧指纹均无法解密）: {}", e.getMessage(), e);
            if (authFile.exists()) authFile.delete();
            return null;
        }
    }

    /**
     * 删除本地认证信息
     */
    public void clear() {
        // Removes both the encrypted file and any leftover plaintext auth.json; a missing file is
        // simply skipped.
        if (authFile.exists()) authFile.delete();
        File old = new File(authFile.getParent(), "auth.json");
        if (old.exists()) old.delete();
    }

    /* ---- 加密 ---- */

    @SneakyThrows
    private byte[] encrypt(byte[] data) {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV per save keeps one key from encrypting two files under the same GCM
        // nonce.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getProfileKey(),
                new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        // The output is the ciphertext followed by the 16-byte tag: 100 bytes of JSON give 116
        // bytes, and with the 12-byte IV prefix the file is 128 bytes.
        byte[] cipherText = cipher.doFinal(data);
        ByteBuffer bb = ByteBuffer.allocate(iv.length + cipherText.length);
        bb.put(iv);
        bb.put(cipherText);
        return bb.array();
    }

    @SneakyThrows
    private byte[] decrypt(SecretKey key, byte[] data) {
        // Expects the layout written by encrypt; input shorter than 12 bytes throws
        // BufferUnderflowException while the IV is read.
        ByteBuffer bb = ByteBuffer.wrap(data);
        byte[] iv = new byte[GCM_IV_LENGTH];
        bb.get(iv);
        byte[] cipherText = new byte[bb.remaining()];
        bb.get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        return cipher.doFinal(cipherText);
    }

    @SneakyThrows
    private SecretKey deriveKey(String deviceId) {
        // PBKDF2 with 100,000 iterations over the seed and the fixed salt yields 256 bits, used
        // directly as an AES-256 key; equal seeds always give equal keys, which is what lets a
        // later run decrypt.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec nSpec = new PBEKeySpec(deviceId.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH);
        SecretKey tmp = factory.generateSecret(nSpec);
        return new SecretKeySpec(tmp.getEncoded(), "AES");
    }

    /** 延迟初始化 profile 密钥 */
    private SecretKey getProfileKey() {
        // The volatile field is read once into a local; two threads racing here each derive a key
        // from the current seed, and the later write wins.
        SecretKey k = profileKey;
        if (k == null) {
            k = deriveKey(buildProfileSeed());
            profileKey = k;
        }
        return k;
    }

    /** 延迟初始化旧版 MAC 地址密钥（仅用于读取和迁移兼容旧数据） */
    private SecretKey getHardwareKey() {
        SecretKey k = hardwareKey;
        if (k == null) {
            k = deriveKey(buildHardwareSeed());
            hardwareKey = k;
        }
        return k;
    }

    /**
     * 构建 profile 指纹字符串（基于用户名+家目录+系统信息）
     */
    private String buildProfileSeed() {
        // Example: user u with home /home/u on Linux amd64 gives "u:/home/u:Linux:amd64"; changing
        // any of these four values changes the key, so the existing auth.dat fails both keys and
        // load deletes it.
        String user = System.getProperty("user.name", "");
        String home = System.getProperty("user.home", "");
        String os = System.getProperty("os.name", "");
        String arch = System.getProperty("os.arch", "");
        return user + ":" + home + ":" + os + ":" + arch;
    }

    /**
     * 构建旧版本地设备指纹字符串（MAC 地址 + 用户名）
     * 仅用于读取和迁移兼容旧数据，不再用于新数据加密
     */
    private String buildHardwareSeed() {
        StringBuilder seed = new StringBuilder();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Loopback, virtual and down interfaces are skipped, and only the first remaining
                // interface with a hardware address is used, so the result depends on enumeration
                // order.
                if (iface.isLoopback() || iface.isVirtual() || !iface.isUp()) continue;
                byte[] mac = iface.getHardwareAddress();
                if (mac != null) {
                    // Each byte becomes two lowercase hex digits, e.g. bytes 0x0a 0x1b give
                    // "0a1b".
                    for (byte b : mac) seed.append(String.format("%02x", b));
                    break;
                }
            }
        } catch (Exception ignored) {
            // The host name is used only when enumeration throws; if no interface has an address,
            // the MAC part is simply empty.
            try { seed.append(InetAddress.getLocalHost().getHostName()); } catch (Exception e) { /* ignore */ }
        }
        // A null user.name is appended as the text "null".
        seed.append(":").append(System.getProperty("user.name"));
        // After the append above the seed can't be empty; it equals ":" only when no MAC or host
        // name was added and user.name is empty.
        if (seed.toString().isEmpty() || seed.toString().equals(":")) {
            seed.append("welrinor-fallback-fingerprint");
        }
        return seed.toString();
    }
}
