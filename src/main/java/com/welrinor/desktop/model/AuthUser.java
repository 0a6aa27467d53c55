package com.welrinor.desktop.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 当前登录用户：由服务端登录/资料接口的 data 与本地 auth.dat 读出。
 *
 * <p>Unknown keys are ignored because the server's data carries more than this (e.g. the WeChat
 * poll's status), and the computed members are kept out of JSON so auth.dat holds only the stored
 * fields.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthUser {

    private Long id;
    private String username;
    private String nickname;
    private String email;
    private String phone;
    private String token;
    private String refreshToken;
    private String expiredAt;
    private String createdAt;
    /** NONE / REGISTERED / GOLD / GOLD_TRIAL / DIAMOND (ADMIN possible). */
    private String level;
    /** Paid membership level key, if the server sends one. */
    private String vipLevel;
    /** 0 none, 1 registered, 2 gold, 3 diamond. */
    private Integer membershipLevel;
    /** admin / user / guest, as in the admin user list. */
    private String role;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getExpiredAt() { return expiredAt; }
    public void setExpiredAt(String expiredAt) { this.expiredAt = expiredAt; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getVipLevel() { return vipLevel; }
    public void setVipLevel(String vipLevel) { this.vipLevel = vipLevel; }
    public Integer getMembershipLevel() { return membershipLevel; }
    public void setMembershipLevel(Integer membershipLevel) { this.membershipLevel = membershipLevel; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    // ==================== 计算属性 ====================

    /** A usable token; a saved guest state has none. */
    @JsonIgnore
    public boolean isLoggedIn() {
        return token != null && !token.isEmpty();
    }

    @JsonIgnore
    public boolean isAdmin() {
        return "admin".equalsIgnoreCase(role) || "ADMIN".equalsIgnoreCase(level);
    }

    @JsonIgnore
    public boolean isDiamond() {
        return "DIAMOND".equalsIgnoreCase(level);
    }

    @JsonIgnore
    public boolean isAtLeastGold() {
        return isDiamond() || "GOLD".equalsIgnoreCase(level) || "GOLD_TRIAL".equalsIgnoreCase(level);
    }

    @JsonIgnore
    public boolean isAtLeastRegistered() {
        return isAtLeastGold() || "REGISTERED".equalsIgnoreCase(level);
    }

    /** 桌面端仅限钻石会员和管理员使用 (the licence gate). */
    public boolean canUseDesktop() {
        return isAdmin() || isDiamond();
    }

    // 专业细盘、紫微、命卦、四柱修正、保存记录 are diamond features (BaziChartPanel / SettingsView texts).
    public boolean canAccessProfessionalTab() { return canUseDesktop(); }
    public boolean canAccessZiWei() { return canUseDesktop(); }
    public boolean canAccessLifeGua() { return canUseDesktop(); }
    public boolean canUseFourPillarCorrection() { return canUseDesktop(); }
    public boolean canSaveRecord() { return canUseDesktop(); }

    /** 专业细盘流日 starts at the gold tier (MembershipView). */
    public boolean canAccessDailyFlow() {
        return isAdmin() || isAtLeastGold();
    }

    /** Nickname, else username; never empty (views take its first character). */
    @JsonIgnore
    public String getDisplayName() {
        if (nickname != null && !nickname.isBlank()) return nickname;
        if (username != null && !username.isBlank()) return username;
        return "用户";
    }

    @JsonIgnore
    public String getRoleDisplay() {
        if (isAdmin()) return "管理员";
        String label = levelLabel(level);
        return label.isEmpty() ? "免费用户" : label;
    }

    /** Text of the paid membership, "" when there is none. */
    @JsonIgnore
    public String getVipLevelDisplay() {
        String key = vipLevel == null ? "" : vipLevel.toUpperCase();
        return key.startsWith("GOLD") || key.equals("DIAMOND") ? levelLabel(key) : "";
    }

    private static String levelLabel(String level) {
        return switch (level == null ? "" : level.toUpperCase()) {
            case "DIAMOND" -> "钻石会员";
            case "GOLD" -> "黄金会员";
            case "GOLD_TRIAL" -> "黄金会员体验版";
            case "REGISTERED" -> "注册用户";
            default -> "";
        };
    }
}
