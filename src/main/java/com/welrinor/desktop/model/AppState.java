/*
 * Eagerly created singleton that holds the app-wide shared state: one DesktopApiGateway, the
 * logged-in AuthUser, the selected customer group name and an auto-save flag, each exposed as a
 * JavaFX property so views can bind and observe changes. Every permission query reads currentUser
 * and delegates to AuthUser, returning false or a fallback value when no user is set. Login and
 * logout are expressed only by calling setCurrentUser, with null meaning no user.
 */
package com.welrinor.desktop.model;

import com.welrinor.desktop.api.DesktopApiGateway;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 应用全局状态 — 单例模式
 * 持有 API 客户端、当前用户状态、选中分组等全局共享状态
 */
public final class AppState {

    /**
     * Built during class initialization, so the gateway is constructed once, the first time
     * AppState is touched, and every caller of getInstance gets the same object.
     */
    private static final AppState INSTANCE = new AppState();

    /**
     * The single gateway instance shared by all callers of getApiClient; it is created in the
     * private constructor and never replaced.
     */
    private final DesktopApiGateway apiClient;

    /** 当前登录用户 */
    private final ObjectProperty<AuthUser> currentUser = new SimpleObjectProperty<>(null);

    /** 选中的客户分组名称 */
    private final StringProperty groupName = new SimpleStringProperty("");

    /**
     * Starts as true; the property form is for UI binding, while isAutoSave and setAutoSave read
     * and write the same value.
     */
    private final javafx.beans.property.BooleanProperty autoSave = new javafx.beans.property.SimpleBooleanProperty(true);
    public final javafx.beans.property.BooleanProperty autoSaveProperty() { return autoSave; }
    public final boolean isAutoSave() { return autoSave.get(); }
    public final void setAutoSave(boolean val) { autoSave.set(val); }

    private AppState() {
        this.apiClient = new DesktopApiGateway();
    }

    public static AppState getInstance() {
        return INSTANCE;
    }

    public DesktopApiGateway getApiClient() {
        return apiClient;
    }

    // ==================== 用户状态管理 ====================

    /** 获取当前用户属性（供 UI 绑定） */
    public ObjectProperty<AuthUser> currentUserProperty() {
        return currentUser;
    }

    /** 获取当前用户 */
    public AuthUser getCurrentUser() {
        return currentUser.get();
    }

    /** 设置当前用户 */
    public void setCurrentUser(AuthUser user) {
        this.currentUser.set(user);
    }

    /** 是否已登录 */
    public boolean isLoggedIn() {
        // Same pattern in every check below: a null user yields false instead of a
        // NullPointerException, so these are safe to call before login or after
        // setCurrentUser(null).
        AuthUser u = currentUser.get();
        return u != null && u.isLoggedIn();
    }

    /** 是否是管理员 */
    public boolean isAdmin() {
        AuthUser u = currentUser.get();
        return u != null && u.isAdmin();
    }

    /** 是否可以使用桌面版 */
    public boolean canUseDesktop() {
        AuthUser u = currentUser.get();
        return u != null && u.canUseDesktop();
    }

    /** 是否可以访问专业排盘选项卡 */
    public boolean canAccessProfessionalTab() {
        AuthUser u = currentUser.get();
        return u != null && u.canAccessProfessionalTab();
    }

    /** 是否可以访问八字流 */
    public boolean canAccessDailyFlow() {
        AuthUser u = currentUser.get();
        return u != null && u.canAccessDailyFlow();
    }

    /** 是否可以访问紫微 Tab */
    public boolean canAccessZiWei() {
        AuthUser u = currentUser.get();
        return u != null && u.canAccessZiWei();
    }

    /** 是否可以访问六亲卦 Tab */
    public boolean canAccessLifeGua() {
        AuthUser u = currentUser.get();
        return u != null && u.canAccessLifeGua();
    }

    /** 是否可以使用四柱校正功能 */
    public boolean canUseFourPillarCorrection() {
        AuthUser u = currentUser.get();
        return u != null && u.canUseFourPillarCorrection();
    }

    /** 是否可以保存记录 */
    public boolean canSaveRecord() {
        AuthUser u = currentUser.get();
        return u != null && u.canSaveRecord();
    }

    /** 获取当前等级字符串（未登录时为 NONE） */
    public String getLevel() {
        AuthUser u = currentUser.get();
        // Returns the literal "NONE" when no user is set; otherwise it returns whatever
        // AuthUser.getLevel gives.
        return u == null ? "NONE" : u.getLevel();
    }

    /** 获取当前会员等级（返回数字等级） */
    @Deprecated
    public int getMembershipLevel() {
        AuthUser u = currentUser.get();
        // The null check on the Integer comes before unboxing, so either no user or a user with no
        // level yields 0.
        return u != null && u.getMembershipLevel() != null ? u.getMembershipLevel() : 0;
    }

    /** 获取当前 Token */
    public String getToken() {
        AuthUser u = currentUser.get();
        // Null when logged out, so callers that build authenticated requests must handle a missing
        // token.
        return u != null ? u.getToken() : null;
    }

    // ==================== 分组管理 ====================

    public StringProperty groupNameProperty() {
        // Starts as an empty string rather than null, though setGroupName will store a null if
        // given one.
        return groupName;
    }

    public String getGroupName() {
        return groupName.get();
    }

    public void setGroupName(String name) {
        this.groupName.set(name);
    }
}
