/*
 * Builds a scrollable JavaFX settings page with an account area at the top, a referral banner
 * shown only to logged-in users, and sections for calculation, display, theme, five-element
 * colours and miscellaneous links. Most controls write their new value to the shared Preferences
 * singleton as soon as it changes. Those that alter chart rendering also call notifyChanged, so
 * the owner can redraw. Actions handled elsewhere, such as login, logout, profile, upgrade, invite
 * and agreements, leave through Runnable callbacks that the owner installs; runSafely skips any
 * that are unset. The banner text is fetched on a background thread and applied on the FX thread,
 * while the colour, help and about dialogs are built on demand as separate stages using the
 * current theme stylesheets.
 */
package com.welrinor.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api2.ApiConfig;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.MembershipPrices;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置视图
 *
 * - 账号区：头像 + 用户信息 + 会员状态 + 操作按钮（资料/密码/升级会员/退出登录）
 * - 计算设置区：真太阳时 + 起运选项
 * - 显示偏好区：大运流年位置 + 小运展示 + 水印设置
 * - 风格设置区：明亮/暗色（卡片式选择）
 * - 五行颜色区：5色点+色值标签（点击弹出色板）
 * - 其他区：隐私政策与协议 + 检查更新 + 关于 + 帮助与反馈（+ 微信客服）
 */
public class SettingsView extends ScrollPane {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsView.class);

    /**
     * Shared preference store, read once when each control is built. Listeners write back to it on
     * every change, so the stored value and the control stay in step without a separate save step
     * in this class.
     */
    private final Preferences settings = Preferences.getInstance();

    // 计算设置
    private ComboBox<String> luckStartCombo;
    /**
     * Both combos are assigned when their rows are built in the constructor, so they are null
     * until construction finishes.
     */
    private ComboBox<String> minorLuckCombo;

    // 五行颜色
    private final Map<String, Label> hexLabels = new LinkedHashMap<>();

    // 风格卡片
    private final Map<String, VBox> styleCards = new LinkedHashMap<>();
    /**
     * Theme key of the card currently marked selected; initialised from settings and compared
     * against the keys in styleCards by updateStyleSelection.
     */
    private String selectedStyle;

    // 事件回调
    private Runnable onLoginRequested;
    /**
     * Any of these callbacks may stay null; every click path goes through runSafely, which turns a
     * null callback into a no-op.
     */
    private Runnable onProfileRequested;
    private Runnable onPasswordRequested;
    private Runnable onSwitchAccountRequested;
    private Runnable onLogoutRequested;
    private Runnable onAgreementRequested;
    private Runnable onUpgradeRequested;

    /** 进入邀请有礼页 */
    private Runnable onInviteRequested;

    /** 邀请档位横幅；登录后展示 */
    private VBox referralBanner;

    /**
     * The guest login button reads this field when clicked, so it may be set at any time after
     * construction.
     */
    public void setOnLoginRequested(Runnable callback) {
        this.onLoginRequested = callback;
    }

    /**
     * The profile, password and upgrade buttons receive the callback value when the logged-in card
     * is built. A callback set afterwards only takes effect once onUserChanged rebuilds the
     * account area.
     */
    public void setOnProfileRequested(Runnable callback) {
        this.onProfileRequested = callback;
    }

    public void setOnPasswordRequested(Runnable callback) {
        this.onPasswordRequested = callback;
    }

    public void setOnSwitchAccountRequested(Runnable callback) {
        this.onSwitchAccountRequested = callback;
    }

    public void setOnUpgradeRequested(Runnable callback) {
        this.onUpgradeRequested = callback;
    }

    /** 点击档位横幅「立即邀请」时进入邀请有礼页的回调 */
    public void setOnInviteRequested(Runnable callback) {
        // The banner's invite button reads the field at click time, so it may be set before or
        // after the banner exists.
        this.onInviteRequested = callback;
    }

    /**
     * Read at click time by the logout button, and also handed to the privacy centre when the
     * privacy row is clicked.
     */
    public void setOnLogoutRequested(Runnable callback) {
        this.onLogoutRequested = callback;
    }

    /**
     * Passed to the privacy centre each time the privacy row is clicked, so the value current at
     * that moment is used.
     */
    public void setOnAgreementRequested(Runnable callback) {
        this.onAgreementRequested = callback;
    }

    // 设置项变化回调
    private Runnable onChanged;

    /**
     * Run by notifyChanged after changes that affect chart rendering: flow pillar side, luck-start
     * mode, minor-luck mode, theme and element colours. The true-solar-time and watermark controls
     * only persist their value and do not trigger it.
     */
    public void setOnChanged(Runnable callback) {
        this.onChanged = callback;
    }

    // 外层容器：账号区在上，设置区在下
    private final VBox contentBox = new VBox(0);  // 外层不带padding
    /**
     * Cleared and refilled by onUserChanged; it stays at the same position in contentBox
     * throughout.
     */
    private VBox accountBox;
    /**
     * Its index in contentBox is the insertion point for the referral banner, which places the
     * banner between the account area and the settings.
     */
    private VBox settingsBox;

    /**
     * Builds the whole page once, in this order: account area, a 6px gap, then the settings
     * sections. The referral banner is slotted in just above settingsBox last of all.
     */
    public SettingsView() {
        // Fitting to width lets every row card stretch to the viewport width, which is why the
        // horizontal scroll bar can be switched off.
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setPadding(new Insets(0));

        // 初始化选中风格
        selectedStyle = settings.getStyle();

        // 外层内容容器（全宽）
        contentBox.getChildren().clear();
        contentBox.setPadding(new Insets(0));

        // === 账号区 ===
        accountBox = new VBox(0);
        accountBox.setPadding(new Insets(8, 14, 0, 14)); // 顶部缩进 8，与下方标题对齐
        // The account area always starts in guest form, whatever user is current; only
        // onUserChanged switches it to the logged-in card. The banner, by contrast, reads AppState
        // directly and can appear straight away.
        updateAccountSection(null);
        contentBox.getChildren().add(accountBox);

        // 间距 6（账号区 → 设置标题）
        contentBox.getChildren().add(createSpacer(6));

        // === 设置区 ===
        settingsBox = new VBox(0);
        settingsBox.setPadding(new Insets(0, 14, 20, 14));

        // 1. 计算设置
        settingsBox.getChildren().add(createSectionHeader("计算设置"));
        // Persists the flag only. Because notifyChanged is not called, an open chart is not told
        // to redraw.
        settingsBox.getChildren().add(createToggleRow(
                "默认使用真太阳时", "计算八字时默认使用真太阳时",
                settings.isUseTrueSolarTime(),
                v -> settings.setUseTrueSolarTime(v)
        ));
        settingsBox.getChildren().add(createLuckStartRow());
        // 空隙
        settingsBox.getChildren().add(createSpacer(16));

        // 2. 显示偏好
        settingsBox.getChildren().add(createSectionHeader("显示偏好"));
        // Unlike the row above, this also calls notifyChanged, because it changes where the
        // pillars are drawn.
        settingsBox.getChildren().add(createToggleRow(
                "大运流年在右侧",
                "排盘时大运、小运、流年等流柱显示在四柱右侧",
                settings.isFlowPillarsOnRight(),
                v -> {
                    settings.setFlowPillarsOnRight(v);
                    notifyChanged();
                }
        ));
        settingsBox.getChildren().add(createMinorLuckRow());
        settingsBox.getChildren().add(createWatermarkRow());
        settingsBox.getChildren().add(createSpacer(16));

        // 3. 风格设置
        settingsBox.getChildren().add(createSectionHeader("风格设置"));
        settingsBox.getChildren().add(createStyleCards());
        settingsBox.getChildren().add(createSpacer(16));

        // 4. 五行颜色
        settingsBox.getChildren().add(createSectionHeader("五行颜色"));
        settingsBox.getChildren().add(createFiveElementsRow());
        settingsBox.getChildren().add(createSpacer(16));

        // 5. 其他
        settingsBox.getChildren().add(createSectionHeader("其他"));
        settingsBox.getChildren().add(createPrivacyRow());
        settingsBox.getChildren().add(createUpdateRow());
        settingsBox.getChildren().add(createAboutRow());
        settingsBox.getChildren().add(createHelpRow());
        // 微信客服入口（WECHAT_CS_URL 非空时显示，点击用系统浏览器打开）
        String wechatCsUrl = System.getProperty("WECHAT_CS_URL",
                System.getenv().getOrDefault("WECHAT_CS_URL", ""));
        if (!wechatCsUrl.isEmpty()) {
            settingsBox.getChildren().add(createWechatServiceRow(wechatCsUrl));
        }

        contentBox.getChildren().add(settingsBox);

        // 档位横幅（登录时插入设置区上方；点击进入邀请有礼页）
        refreshReferralBanner();

        setContent(contentBox);
    }

    /**
     * 登录用户的邀请档位横幅；未登录不展示。点击「立即邀请」进入邀请有礼页。
     */
    private void refreshReferralBanner() {
        // 先撤除旧横幅
        if (referralBanner != null) {
            // Removing the old banner first lets refresh and onUserChanged call this repeatedly
            // without stacking banners.
            contentBox.getChildren().remove(referralBanner);
            referralBanner = null;
        }
        AuthUser user = AppState.getInstance().getCurrentUser();
        // When logged out, the field stays null, so a fetch that completes later finds no banner
        // to show or hide.
        if (user == null || !user.isLoggedIn()) return;

        VBox banner = new VBox(0);
        // The field is set before the background fetch starts, so the fetch's runLater blocks can
        // find and toggle this banner.
        referralBanner = banner;
        banner.setPadding(new Insets(0, 14, 0, 14));

        HBox card = new HBox(12);
        StyleHelper.addStyleClass(card, "referral-banner");

        Label giftIcon = new Label("🎁");
        StyleHelper.addStyleClass(giftIcon, "referral-banner-icon");

        VBox texts = new VBox(2);
        Label titleLabel = new Label("邀请好友，免费领会员");
        StyleHelper.addStyleClass(titleLabel, "referral-banner-title");
        Label descLabel = new Label("邀请好友注册即可得会员奖励");
        StyleHelper.addStyleClass(descLabel, "referral-banner-subtitle");
        descLabel.setWrapText(true);
        texts.getChildren().addAll(titleLabel, descLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button inviteBtn = new Button("立即邀请 →");
        StyleHelper.addStyleClass(inviteBtn, "referral-banner-btn");
        // Reads onInviteRequested when clicked, so late wiring of the callback still works.
        inviteBtn.setOnAction(e -> runSafely(onInviteRequested));

        card.getChildren().addAll(giftIcon, texts, spacer, inviteBtn);
        // The fixed default description set above stays visible until loadReferralRules replaces
        // it, and remains if the fetch fails.
        banner.getChildren().add(card);

        // 插入到设置区上方（账号区下方）
        contentBox.getChildren().add(contentBox.getChildren().indexOf(settingsBox), banner);

        // 异步拉取动态档位，刷新描述文案（失败保留默认兜底）
        loadReferralRules(descLabel);
    }

    /** 刷新邀请档位横幅 */
    public void refresh() {
        // Rebuilds the banner and starts a fresh fetch, so it also resets any visibility the
        // previous fetch applied.
        refreshReferralBanner();
    }

    /**
     * 后台拉取 /api/v1/referral/rules-public，把横幅描述更新为档位概览；活动关闭时隐藏横幅。
     */
    private void loadReferralRules(Label hintLabel) {
        // Only the network call and JSON parsing run off the FX thread. Every node change is
        // posted back with Platform.runLater.
        BackgroundTasks.runBackground(() -> {
            try {
                // Blocking call on the background thread; any I/O or HTTP failure is caught below
                // and only logged.
                String json = AppState.getInstance().getApiClient().getJson("/api/v1/referral/rules-public");
                JsonNode root = JsonUtils.getMapper().readTree(json);
                // A missing or false success flag ends the work silently, leaving the default
                // description in place.
                if (!root.path("success").asBoolean(false)) return;
                JsonNode data = root.path("data");
                // A missing activityEnabled counts as enabled, so only an explicit false hides the
                // banner. setManaged(false) also removes its layout space.
                if (!data.path("activityEnabled").asBoolean(true)) {
                    // 活动已关闭：隐藏横幅
                    Platform.runLater(() -> {
                        // The field is read when this block runs, not when the fetch started.
                        // After a logout it is null and nothing happens.
                        if (referralBanner != null) {
                            referralBanner.setVisible(false);
                            referralBanner.setManaged(false);
                        }
                    });
                    return;
                }
                JsonNode rules = data.path("rules");
                // An absent, non-array or empty rules list keeps the default text rather than
                // showing an empty line.
                if (!rules.isArray() || rules.isEmpty()) return;
                // 拼一句速览
                StringBuilder sb = new StringBuilder();
                // Tiers are joined with " · " in array order. For example, rules
                // [{threshold:3,name:A},{threshold:10,name:B}] give "邀 3 人得A · 邀 10 人得B"; a
                // missing threshold reads as 0 and a missing name as empty.
                for (JsonNode r : rules) {
                    if (sb.length() > 0) sb.append(" · ");
                    sb.append("邀 ").append(r.path("threshold").asInt())
                      .append(" 人得").append(r.path("name").asText(""));
                }
                JsonNode reward = data.path("inviteeReward");
                // The invitee reward clause is appended only when enabled is true and its text is
                // non-empty. With text T the summary ends "，好友注册即得T".
                if (reward.path("enabled").asBoolean(false) && !reward.path("text").asText("").isEmpty()) {
                    sb.append("，好友注册即得").append(reward.path("text").asText());
                }
                String summary = sb.toString();
                // Makes the banner visible again in case an earlier response hid it, then writes
                // the summary into the label captured when this fetch began.
                Platform.runLater(() -> {
                    if (referralBanner != null) {
                        referralBanner.setVisible(true);
                        referralBanner.setManaged(true);
                    }
                    hintLabel.setText(summary);
                });
            } catch (Exception e) {
                // Parse errors and network errors alike end here at debug level, so a failed fetch
                // is invisible to the user apart from the default text staying.
                LOG.debug("[SettingsView] 邀请档位拉取失败，保留兜底：{}", e.getMessage());
            }
        });
    }

    /**
     * 更新用户状态（登录/切换账号后调用）
     */
    public void onUserChanged(AuthUser user) {
        // Edits live nodes, so call this on the FX application thread. Clearing first stops the
        // new card from being appended below the old one.
        accountBox.getChildren().clear();
        updateAccountSection(user);
        // 用户变更后刷新页面档位横幅（登录→展示；退出→隐藏）
        refreshReferralBanner();
    }

    /**
     * 刷新风格选中状态（由外部调用）
     * 同步 selectedStyle 与风格卡片的选中样式
     */
    public void refreshStyleSelection() {
        // Re-reads the stored key so that a theme change made elsewhere is reflected in the card
        // highlight without notifying listeners again.
        selectedStyle = settings.getStyle();
        updateStyleSelection();
    }

    // ==================== 账号区 ====================

    private void updateAccountSection(AuthUser user) {
        // A null user and a user who is not logged in both get the guest card.
        if (user != null && user.isLoggedIn()) {
            buildUserAccount(user);
        } else {
            buildGuestAccount();
        }
    }

    // ===== 未登录：简洁账号卡片 =====
    private void buildGuestAccount() {
        // 区域标题「账号」
        Label sectionTitle = new Label("账号");
        // Same title styling and 4px bottom margin as the logged-in card, so the area keeps its
        // position when switching between the two.
        StyleHelper.addStyleClass(sectionTitle, "text-title");
        VBox.setMargin(sectionTitle, new Insets(0, 0, 4, 0));

        HBox card = new HBox(10);
        card.setAlignment(Pos.CENTER_LEFT);

        // 状态文字
        Label statusLabel = new Label("当前未登录");
        StyleHelper.addStyleClass(statusLabel, "hint-text");

        // 弹性间距
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // 重新登录按钮
        Button loginBtn = new Button("重新登录");
        StyleHelper.addStyleClass(loginBtn, "btn-primary");
        // The field is read at click time through runSafely, so an unset login callback makes the
        // button do nothing.
        loginBtn.setOnAction(e -> runSafely(onLoginRequested));

        card.getChildren().addAll(statusLabel, spacer, loginBtn);
        accountBox.getChildren().addAll(sectionTitle, card);
    }

    // ===== 已登录：账号卡片 =====
    private void buildUserAccount(AuthUser user) {
        // 区域标题「账号」
        Label sectionTitle = new Label("账号");
        StyleHelper.addStyleClass(sectionTitle, "text-title");
        VBox.setMargin(sectionTitle, new Insets(0, 0, 4, 0));

        // ===== 统一卡片：个人信息 + 操作 =====
        VBox card = new VBox(10);
        card.setPadding(new Insets(14));
        // The whole logged-in card shares the row card styling used by the settings rows below.
        StyleHelper.addCardStyle(card);

        // --- 第一行：头像 + 用户信息 ---
        HBox infoRow = new HBox(12);
        infoRow.setAlignment(Pos.CENTER_LEFT);

        // 头像（用户名首字符）
        String initial = user.getDisplayName().substring(0, 1);
        Label avatarLabel = new Label(initial);
        StyleHelper.addStyleClass(avatarLabel, "avatar");
        // Min and max are both 48, so the avatar stays square whatever the width of the initial.
        avatarLabel.setMinSize(48, 48);
        avatarLabel.setMaxSize(48, 48);

        // 用户名 + 角色标签 + 会员标签（纵向排列）
        VBox usernameBox = new VBox(2);
        Label nameLabel = new Label(user.getDisplayName());
        StyleHelper.addStyleClass(nameLabel, "info-name");

        // 角色标签 + 会员等级同一行
        HBox roleRow = new HBox(6);
        String roleStyle;
        // The checks run in priority order and the first match wins. An admin who is also gold
        // therefore gets role-admin, and a gold user gets role-vip even though they are also
        // registered.
        if (user.isAdmin()) {
            roleStyle = "role-admin";
        } else if (user.isAtLeastGold()) {
            roleStyle = "role-vip";
        } else if (user.isAtLeastRegistered()) {
            roleStyle = "role-member";
        } else {
            roleStyle = "role-user";
        }
        Label roleLabel = new Label(user.getRoleDisplay());
        StyleHelper.addStyleClass(roleLabel, "role-tag", roleStyle);
        roleRow.getChildren().add(roleLabel);

        // 有会员等级时显示会员标签
        if (!user.getVipLevelDisplay().isEmpty()) {
            Label vipLabel = new Label(user.getVipLevelDisplay());
            StyleHelper.addStyleClass(vipLabel, "vip-tag");
            roleRow.getChildren().add(vipLabel);
        }

        usernameBox.getChildren().addAll(nameLabel, roleRow);
        infoRow.getChildren().addAll(avatarLabel, usernameBox);

        // --- 权限受限提示（不可使用桌面版时显示）---
        VBox warnBox = null;
        // The warning box is built only for users who cannot use the desktop app. It is added
        // after the action row, so it appears at the bottom of the card.
        if (!user.canUseDesktop()) {
            warnBox = new VBox(6);
            warnBox.setPadding(new Insets(8, 12, 8, 12));
            StyleHelper.addStyleClass(warnBox, "member-warn-box");

            // The price is read from MembershipPrices when the card is built; a later price change
            // appears only after the account area is rebuilt.
            Label warnLabel = new Label("⚠ 当前为" + user.getRoleDisplay()
                    + "，部分功能受限。\n"
                    + "升级到钻石会员（" + MembershipPrices.getThreeYearPrice() + "）即可解锁：\n"
                    + "命卦推算 · 四柱修正 · 紫微斗数 · 阴盘奇门 · 众多案例学习 · 桌面版完整使用权");
            warnLabel.setWrapText(true);
            StyleHelper.addStyleClass(warnLabel, "member-warn-text");
            warnBox.getChildren().add(warnLabel);
        }

        // --- 第二行：操作按钮（资料 / 密码 / 升级会员 / 退出登录 同排）---
        HBox actions = new HBox(8);
        actions.setPadding(new Insets(4, 0, 0, 0));
        actions.setAlignment(Pos.CENTER_LEFT);

        // 资料/密码/升级会员 三个次要按钮
        actions.getChildren().add(createSecondaryButton("资料", onProfileRequested));
        actions.getChildren().add(createSecondaryButton("密码", onPasswordRequested));
        actions.getChildren().add(createSecondaryButton("升级会员", onUpgradeRequested));

        // 弹性间距
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        actions.getChildren().add(spacer);

        // 退出登录（简洁按钮，靠右）
        Button logoutBtn = new Button("退出登录");
        StyleHelper.addStyleClass(logoutBtn, "btn-outline-danger");
        // Reads onLogoutRequested at click time, unlike the three secondary buttons above.
        logoutBtn.setOnAction(e -> runSafely(onLogoutRequested));
        actions.getChildren().add(logoutBtn);

        card.getChildren().addAll(infoRow, actions);
        // warnBox is non-null only when the restricted-access branch above ran.
        if (warnBox != null) {
            card.getChildren().add(warnBox);
        }

        accountBox.getChildren().addAll(sectionTitle, card);
    }

    /**
     * 创建操作卡片（标题 + 描述）
     */
    private VBox createActionCard(String title, String desc, String extraClass) {
        // Cards laid out in an HBox share free width equally but stay between 140 and 220 pixels
        // wide.
        VBox card = new VBox(6);
        card.setPadding(new Insets(16));
        // 宽度限制：每张卡均分但不超过 220px
        card.setMinWidth(140);
        card.setMaxWidth(220);
        card.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(card, Priority.ALWAYS);  // 等宽自适应

        StyleHelper.addStyleClass(card, "action-card", extraClass);

        Label itemTitle = new Label(title);
        // Minimum widths keep the title and description from collapsing to an ellipsis when the
        // row is squeezed.
        itemTitle.setMinWidth(50);
        StyleHelper.addStyleClass(itemTitle, "action-card-title");

        Label itemDesc = new Label(desc);
        itemDesc.setMinWidth(80);
        itemDesc.setWrapText(true);
        StyleHelper.addStyleClass(itemDesc, "action-card-desc");

        card.getChildren().addAll(itemTitle, itemDesc);
        return card;
    }

    /**
     * 创建次要操作按钮
     */
    private Button createSecondaryButton(String text, Runnable onClick) {
        // The 56px minimum keeps two-character labels from truncating in a crowded row.
        Button btn = new Button(text);
        btn.setMinWidth(56);
        StyleHelper.addStyleClass(btn, "btn-secondary");
        // Passes the Runnable captured by the parameter, so the button's behaviour is fixed when
        // it is created.
        btn.setOnAction(e -> runSafely(onClick));
        return btn;
    }

    /**
     * Null means an unwired callback and is ignored; exceptions thrown by the callback itself are
     * not caught here.
     */
    private void runSafely(Runnable r) {
        if (r != null) r.run();
    }

    // ==================== 工具方法 ====================

    /** 区域标题 */
    private Label createSectionHeader(String title) {
        Label label = new Label(title);
        StyleHelper.addStyleClass(label, "section-header");
        return label;
    }

    /** 节间空隙（固定高度） */
    private Region createSpacer(int height) {
        // Setting min and pref height together stops the parent VBox from shrinking the gap when
        // space is tight.
        Region spacer = new Region();
        spacer.setMinHeight(height);
        spacer.setPrefHeight(height);
        return spacer;
    }

    /** 开关行（标签 + 描述 + 开关） */
    private HBox createToggleRow(String title, String desc, boolean initialValue, java.util.function.Consumer<Boolean> callback) {
        // Every setting row starts from createRow, so padding, alignment and card styling are
        // uniform.
        HBox row = createRow();

        // 左侧：标签 + 描述
        VBox labels = new VBox(2);
        Label titleLabel = new Label(title);
        StyleHelper.addStyleClass(titleLabel, "text-primary", "text-default");
        Label descLabel = new Label(desc);
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        labels.getChildren().addAll(titleLabel, descLabel);
        // Letting the labels grow pushes the switch to the right edge of the row.
        HBox.setHgrow(labels, Priority.ALWAYS);

        // 右侧：开关（仅滑块圆点，无文字）
        ToggleButton toggleBtn = createToggleSwitch(initialValue);
        // The initial value is applied inside createToggleSwitch before this listener is attached,
        // so building the row never fires the callback; only user changes do.
        toggleBtn.selectedProperty().addListener((obs, o, n) -> callback.accept(n));

        row.getChildren().addAll(labels, toggleBtn);
        return row;
    }

    /** 创建滑块式开关（纯滑块圆点，无文字） */
    private ToggleButton createToggleSwitch(boolean selected) {
        // 44px × 24px 滑块式开关
        Circle knob = new Circle(8);  // 16px 直径滑块
        // The knob is a 16px circle; its position and colour for on and off come from the
        // switch-thumb and t-switch style classes.
        knob.getStyleClass().add("switch-thumb");
        // Empty text with the circle as its graphic, so only the knob shows.
        ToggleButton btn = new ToggleButton("", knob);
        // Pref, min and max are all 44x24, so the layout cannot stretch or squeeze the switch.
        btn.setPrefSize(44, 24);
        btn.setMinSize(44, 24);
        btn.setMaxSize(44, 24);
        StyleHelper.addStyleClass(btn, "t-switch");
        btn.setSelected(selected);
        return btn;
    }

    /** 私域排盘水印：开关 + "水印浓度"下拉（淡/适中/深） */
    private VBox createWatermarkRow() {
        // 浓度选择器（淡/适中/深）
        ComboBox<String> intensityCombo = new ComboBox<>();
        // The item order must match the stored level, with index 0 light, 1 medium and 2 dark,
        // because selection below is by index.
        intensityCombo.getItems().addAll("淡", "适中", "深");
        intensityCombo.setPrefWidth(90);
        StyleHelper.addStyleClass(intensityCombo, "combo-sm");
        // Clamps the stored level into 0..2 before it is used as an index. A stored 5 selects
        // index 2 and a stored -1 selects index 0.
        int lvl = Math.max(0, Math.min(2, settings.getWatermarkPrivateLevel()));
        // Selecting before the listener is attached means loading the saved level does not write
        // it back.
        intensityCombo.getSelectionModel().select(lvl);
        // Maps the chosen text back to a level, with any text other than the two named cases
        // stored as 1. A null value, which appears when the selection is cleared, is ignored.
        intensityCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            int level;
            switch (newV) {
                case "淡": level = 0; break;
                case "深": level = 2; break;
                default: level = 1;
            }
            settings.setWatermarkPrivateLevel(level);
        });
        // The intensity picker starts disabled when the watermark is off and is then kept in step
        // by the toggle callback.
        intensityCombo.setDisable(!settings.isWatermarkPrivate());

        // 开关行（开关切换时联动浓度下拉可用性）
        HBox toggleRow = createToggleRow(
                "私域排盘水印",
                "在自己的排盘结果页叠加用户名+时间水印，防止截图外传",
                settings.isWatermarkPrivate(),
                v -> {
                    // Persists the flag and enables or disables the intensity picker in the same
                    // step, so the two never disagree.
                    settings.setWatermarkPrivate(v);
                    intensityCombo.setDisable(!v);
                }
        );

        // 浓度行
        HBox intensityRow = createRow();
        VBox labels = new VBox(2);
        Label titleLabel = new Label("水印浓度");
        StyleHelper.addStyleClass(titleLabel, "text-primary", "text-default");
        Label descLabel = new Label("私域排盘水印的深浅程度");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        labels.getChildren().addAll(titleLabel, descLabel);
        HBox.setHgrow(labels, Priority.ALWAYS);
        // The intensity row is a separate card beneath the toggle row, and both are grouped so the
        // caller adds one node.
        intensityRow.getChildren().addAll(labels, intensityCombo);

        VBox group = new VBox(0);
        group.getChildren().addAll(toggleRow, intensityRow);
        return group;
    }

    /** 起运选项行 */
    private HBox createLuckStartRow() {
        // Uses the same label-plus-control layout as the toggle rows, with the combo in place of
        // the switch.
        HBox row = createRow();

        VBox labels = new VBox(2);
        Label titleLabel = new Label("起运选项");
        StyleHelper.addStyleClass(titleLabel, "text-primary", "text-default");
        Label descLabel = new Label("排盘时使用的起运方式");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        labels.getChildren().addAll(titleLabel, descLabel);
        HBox.setHgrow(labels, Priority.ALWAYS);

        // 下拉选择
        luckStartCombo = new ComboBox<>();
        // The display text itself is what gets stored, so these strings must stay identical to
        // what the preference getter returns, or the saved mode will not match an item.
        luckStartCombo.getItems().addAll("默认", "元亨利贞", "Lunar的流派1", "Lunar的流派2");
        // The saved value is set before the listener exists, so loading it neither writes back nor
        // notifies.
        luckStartCombo.setValue(settings.getPaiPanType());
        luckStartCombo.setPrefWidth(130);
        StyleHelper.addStyleClass(luckStartCombo, "combo-sm");
        // Persists the new mode and notifies, because the luck-start method changes the computed
        // chart; null values from cleared selections are skipped.
        luckStartCombo.valueProperty().addListener((obs, o, n) -> {
            if (n != null) {
                settings.setPaiPanType(n);
                notifyChanged();
            }
        });

        row.getChildren().addAll(labels, luckStartCombo);
        return row;
    }

    /** 小运展示行（卡片单独展示 / 跟随流年展示） */
    private HBox createMinorLuckRow() {
        HBox row = createRow();

        VBox labels = new VBox(2);
        Label titleLabel = new Label("小运展示");
        StyleHelper.addStyleClass(titleLabel, "text-primary", "text-default");
        Label descLabel = new Label("小运的展示方式，部分理论认为小运仅供参考");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        labels.getChildren().addAll(titleLabel, descLabel);
        HBox.setHgrow(labels, Priority.ALWAYS);

        // 下拉选择
        minorLuckCombo = new ComboBox<>();
        minorLuckCombo.getItems().addAll("卡片单独展示", "跟随流年展示");

        // 根据 FortuneDisplayMode 设置当前值
        String mode = settings.getFortuneDisplayMode();
        // Only the exact string "hybrid" selects follow-the-year mode; every other stored value,
        // null included, falls back to separate cards.
        if ("hybrid".equals(mode)) {
            minorLuckCombo.setValue("跟随流年展示");
        } else {
            minorLuckCombo.setValue("卡片单独展示");
        }
        minorLuckCombo.setPrefWidth(130);
        StyleHelper.addStyleClass(minorLuckCombo, "combo-sm");
        // The initial setValue above ran before this listener, so only user choices reach settings
        // and notifyChanged.
        minorLuckCombo.valueProperty().addListener((obs, o, n) -> {
            if (n != null) {
                // Reverse of the mapping above. An unrecognised stored mode is therefore
                // normalised to "separate" or "hybrid" only once the user picks an option.
                settings.setFortuneDisplayMode(
                    "卡片单独展示".equals(n) ? "separate" : "hybrid"
                );
                notifyChanged();
            }
        });

        row.getChildren().addAll(labels, minorLuckCombo);
        return row;
    }

    /** 风格选择卡片组 */
    private HBox createStyleCards() {
        HBox row = new HBox(12);

        // STYLE_THEMES is a static field, so it is initialised before any instance exists even
        // though it is declared after this method. Each entry is key, title, description.
        for (String[] theme : STYLE_THEMES) {
            String key = theme[0];
            String title = theme[1];
            String desc = theme[2];

            VBox card = createStyleCard(key, title, desc);
            // An unbounded max width plus ALWAYS grow makes the cards split the row equally.
            card.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(card, Priority.ALWAYS);
            row.getChildren().add(card);
            // The map keeps insertion order and is what updateStyleSelection walks to mark the
            // active card.
            styleCards.put(key, card);
        }

        // 初始化选中状态
        updateStyleSelection();
        return row;
    }

    /** 主题列表 [theme-key, 显示名称, 描述] */
    private static final String[][] STYLE_THEMES = {
            {"Primer Light", "明亮", "Transit 明色 · 清晰明亮，默认主题"},
            {"Primer Dark", "暗色", "Transit 暗色 · 低亮度护眼"}
    };

    /** 创建风格卡片 */
    private VBox createStyleCard(String key, String title, String desc) {
        VBox card = new VBox(0);
        card.setPrefWidth(160);
        card.setMinWidth(140);
        StyleHelper.addStyleClass(card, "style-card");
        // Clicking the already-selected card does nothing, so listeners are not notified for a
        // no-op.
        card.setOnMouseClicked(e -> {
            if (!key.equals(selectedStyle)) {
                selectedStyle = key;
                // Only the key is stored and the cards restyled here; listeners learn of the
                // change through notifyChanged.
                settings.setStyle(key);
                updateStyleSelection();
                notifyChanged();
            }
        });

        // 头部色块（CSS 样式类）
        StackPane header = new StackPane();
        header.setPrefHeight(60);
        header.setMinHeight(60);
        StyleHelper.addStyleClass(header, "style-card-header");

        // 根据主题选择头部样式
        if ("Primer Dark".equals(key)) {
            // Only the exact key "Primer Dark" gets the dark header; any other key, including
            // unknown ones, falls to the light style.
            StyleHelper.addStyleClass(header, "style-card-header-dark");
        } else {
            StyleHelper.addStyleClass(header, "style-card-header-light");
        }

        // 样式标签文字（居中显示）
        Label headerLabel = new Label(title);
        // The title appears twice: centred on the coloured header and again as the name in the
        // info area below it.
        StyleHelper.addStyleClass(headerLabel, "style-card-header-text");
        header.getChildren().add(headerLabel);

        // 信息区
        VBox info = new VBox(4);
        // Bottom padding is larger than the top so the description is not flush with the card
        // edge.
        info.setPadding(new Insets(8, 10, 10, 10));
        Label nameLabel = new Label(title);
        StyleHelper.addStyleClass(nameLabel, "style-card-name");
        nameLabel.setWrapText(true);
        Label descLabel = new Label(desc);
        StyleHelper.addStyleClass(descLabel, "style-card-desc");
        descLabel.setWrapText(true);
        info.getChildren().addAll(nameLabel, descLabel);

        card.getChildren().addAll(header, info);
        return card;
    }

    /** 更新风格选中状态 */
    private void updateStyleSelection() {
        // Removing the class before re-adding it prevents duplicate entries in the style-class
        // list after repeated calls.
        for (Map.Entry<String, VBox> entry : styleCards.entrySet()) {
            boolean selected = entry.getKey().equals(selectedStyle);
            entry.getValue().getStyleClass().remove("style-card-selected");
            if (selected) {
                entry.getValue().getStyleClass().add("style-card-selected");
            }
        }
    }

    /** 五行颜色行（5色点 + 色值标签，点击弹出色板） */
    private VBox createFiveElementsRow() {
        VBox card = new VBox();
        // The dots sit in their own card, which matches the look of the other setting rows.
        card.setPadding(new Insets(12, 12, 12, 12));
        StyleHelper.addCardStyle(card);

        HBox row = new HBox(0);
        row.setAlignment(Pos.CENTER);  // 5色点居中排列

        // This order must match the element list inside showColorPicker, because the picker finds
        // its palette by position in that list.
        String[] elements = {"木", "火", "土", "金", "水"};
        for (String element : elements) {
            VBox dotBox = createElementDot(element);
            // Each dot column may grow without limit, so the five columns divide the row width
            // equally.
            dotBox.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(dotBox, Priority.ALWAYS);
            row.getChildren().add(dotBox);
        }

        card.getChildren().add(row);
        return card;
    }

    /** 创建单个五行色点 */
    private VBox createElementDot(String element) {
        // Color.web throws IllegalArgumentException for strings it cannot parse, so the stored
        // value for each element must be a valid CSS colour.
        String hexColor = settings.getWuXingColor(element);

        Circle dot = new Circle(16);
        dot.setFill(Color.web(hexColor));
        StyleHelper.addStyleClass(dot, "color-dot");

        Label nameLabel = new Label(element);
        StyleHelper.addStyleClass(nameLabel, "text-primary", "text-default");

        Label hexLabel = new Label(hexColor);
        StyleHelper.addStyleClass(hexLabel, "hex-label");

        // Keyed by element name, so a later build for the same element would replace the earlier
        // label in the map.
        hexLabels.put(element, hexLabel);

        VBox box = new VBox(4, dot, nameLabel, hexLabel);
        box.setAlignment(Pos.CENTER);
        // The whole column, not only the circle, opens the picker, so clicking the name or hex
        // text works too.
        box.setCursor(javafx.scene.Cursor.HAND);

        // 点击色点区域弹出色板
        box.setOnMouseClicked(e -> showColorPicker(element, dot, hexLabel));

        // The click handler passes this column's own dot and label, so the picker updates exactly
        // the column that opened it.
        return box;
    }

    /** 色板选择 — 每个元素不同色系 */
    private void showColorPicker(String element, Circle dot, Label hexLabel) {
        // One row of swatches per element, in the same order as the elements array below.
        String[][] palettes = {
            {"#0F7B29", "#157E2C", "#2E7D32", "#388E3C", "#43A047", "#66BB6A"}, // 木-绿
            {"#B63A3B", "#C62828", "#D32F2F", "#E53935", "#EF5350", "#FFCDD2"}, // 火-红
            {"#867424", "#8E791B", "#A66A00", "#B45309", "#C8973B", "#E6A23C"}, // 土-黄
            {"#A14F00", "#C2410C", "#E65100", "#EF6C00", "#F57C00", "#FFA000"}, // 金-橙
            {"#1C62B6", "#1565C0", "#1976D2", "#1E88E5", "#2196F3", "#42A5F5"}, // 水-蓝
        };
        String[] elements = {"木", "火", "土", "金", "水"};
        // indexOf returns -1 for a name not in the list, which selects the one-swatch fallback
        // palette instead of indexing out of range.
        int elemIdx = Arrays.asList(elements).indexOf(element);
        String[] colors = (elemIdx >= 0 && elemIdx < palettes.length) ? palettes[elemIdx] : new String[]{"#888888"};

        Stage dialog = new Stage();
        // Application-modal, so the rest of the app ignores input until a swatch is chosen or the
        // dialog is cancelled.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("选择" + element + "颜色");

        VBox body = new VBox(14);
        body.setPadding(new Insets(16, 16, 16, 16));
        body.setAlignment(Pos.CENTER);
        StyleHelper.addStyleClass(body, "dialog-pane");

        FlowPane swatches = new FlowPane();
        swatches.setHgap(10);
        swatches.setVgap(10);
        swatches.setPrefWrapLength(260);
        swatches.setAlignment(Pos.CENTER);

        // The comparison is an exact, case-sensitive string match, so a stored "#2e7d32" would not
        // highlight the "#2E7D32" swatch.
        String currentHex = settings.getWuXingColor(element);
        for (String c : colors) {
            Circle swatch = new Circle(20);
            swatch.setFill(Color.web(c));
            swatch.getStyleClass().add("color-dot");
            if (c.equals(currentHex)) {
                swatch.getStyleClass().add("color-dot-selected");
            }
            swatch.setCursor(javafx.scene.Cursor.HAND);
            // A swatch click updates the on-page dot and hex label, persists the colour, notifies
            // listeners, then closes, so no extra confirm step is needed.
            swatch.setOnMouseClicked(ev -> {
                dot.setFill(Color.web(c));
                hexLabel.setText(c);
                settings.setWuXingColor(element, c);
                notifyChanged();
                dialog.close();
            });
            swatches.getChildren().add(swatch);
        }

        Label title = new Label("选择 " + element + " 的颜色");
        StyleHelper.addStyleClass(title, "dialog-title");
        body.getChildren().add(title);
        body.getChildren().add(swatches);

        Button cancelBtn = new Button("取消");
        StyleHelper.addStyleClass(cancelBtn, "btn-secondary");
        // Cancel only closes; nothing has been written yet, so the stored colour is unchanged.
        cancelBtn.setOnAction(ev -> dialog.close());
        body.getChildren().add(cancelBtn);

        Scene scene = new Scene(body);
        // Adds the current theme's stylesheets, because a new Scene does not inherit styles from
        // the main window.
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.setScene(scene);
        dialog.sizeToScene();
        // Blocks this handler until the dialog closes, so the click that opened it does not return
        // early.
        dialog.showAndWait();
    }

    /** 联系客服弹窗 */
    private void showContactDialog() {
        // Modal and fixed-size; the contact entries below copy their value to the clipboard
        // instead of opening an external program.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("联系客服");
        dialog.setResizable(false);

        VBox root = new VBox(10);
        root.setPadding(new Insets(16, 20, 16, 20));
        root.setPrefWidth(340);
        root.setAlignment(Pos.CENTER);

        Label title = new Label("联系客服");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        Label desc = new Label("会员开通、支付与使用问题，可通过以下方式联系客服");
        desc.setWrapText(true);
        desc.setAlignment(Pos.CENTER);
        desc.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(desc, "text-secondary");

        // 企业微信客服二维码
        ImageView qrImage = new ImageView();
        // try-with-resources closes the stream. A missing resource yields null and leaves the
        // image view empty, and a decode failure is logged without stopping the dialog.
        try (InputStream is = getClass().getResourceAsStream("/images/qywx.jpg")) {
            if (is != null) {
                qrImage.setImage(new Image(is));
                qrImage.setFitWidth(180);
                qrImage.setFitHeight(180);
                qrImage.setPreserveRatio(true);
            }
        } catch (Exception e) {
            LOG.warn("[SettingsView] 加载客服二维码失败: {}", e.getMessage());
        }

        Label qrDesc = new Label("打开企业微信 / 微信「扫一扫」扫码添加");
        qrDesc.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(qrDesc, "text-secondary");
        qrDesc.setWrapText(true);
        qrDesc.setMaxWidth(Double.MAX_VALUE);
        qrDesc.setAlignment(Pos.CENTER);

        Hyperlink qqLink = new Hyperlink("客服 QQ：123456789");
        Hyperlink supportMail = new Hyperlink("客服支持：support@desktop-tool.example");
        Hyperlink privacyMail = new Hyperlink("隐私保护：privacy@desktop-tool.example");
        Hyperlink bizMail = new Hyperlink("商务合作：business@desktop-tool.example");

        // Every contact link gets the same font, theme colour, no border and a tight vertical
        // padding, so the four read as a compact list.
        for (Hyperlink link : List.of(qqLink, supportMail, privacyMail, bizMail)) {
            link.setStyle("-fx-font-size: 12;");
            StyleHelper.addStyleClass(link, "text-theme");
            link.setBorder(Border.EMPTY);
            link.setPadding(new Insets(3, 0, 3, 0));
        }

        // Each link copies its own value and then confirms with an information alert.
        qqLink.setOnAction(e -> {
            copyToClipboard("123456789");
            showAlert(AlertType.INFORMATION, "已复制", "QQ号已复制到剪贴板");
        });
        supportMail.setOnAction(e -> {
            copyToClipboard("support@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });
        privacyMail.setOnAction(e -> {
            copyToClipboard("privacy@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });
        bizMail.setOnAction(e -> {
            copyToClipboard("business@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });

        VBox linksBox = new VBox(0, qqLink, supportMail, privacyMail, bizMail);
        linksBox.setAlignment(Pos.CENTER);

        Button closeBtn = new Button("关闭");
        StyleHelper.addStyleClass(closeBtn, "btn-secondary");
        closeBtn.setOnAction(e -> dialog.close());

        root.getChildren().addAll(title, desc, qrImage, qrDesc,
                new javafx.scene.control.Separator(), linksBox, closeBtn);

        Scene scene = new Scene(root);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.setScene(scene);
        // An owner is set only when this view is already in a window, which keeps the dialog in
        // front of that window.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.sizeToScene();
        dialog.showAndWait();
    }

    /** 帮助与反馈行（点击弹出帮助与反馈弹窗） */
    private HBox createHelpRow() {
        // Same card row as the settings rows, with a chevron to show that it opens something.
        HBox row = createRow();

        Label title = new Label("帮助与反馈");
        StyleHelper.addStyleClass(title, "text-primary", "text-default");
        HBox.setHgrow(title, Priority.ALWAYS);

        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");

        row.getChildren().addAll(title, arrow);
        // Clicking anywhere in the row opens the help dialog.
        row.setOnMouseClicked(e -> showHelpDialog());
        row.setCursor(javafx.scene.Cursor.HAND);
        return row;
    }

    /** 帮助与反馈弹窗：左侧常见问题，右侧联系我们 */
    private void showHelpDialog() {
        // Resizable with a 720px floor, so the two panels side by side never squeeze below a
        // readable width.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("帮助与反馈");
        dialog.setResizable(true);
        dialog.setMinWidth(720);

        HBox container = new HBox(20);
        container.setPadding(new Insets(20, 24, 20, 24));

        // ===== 左侧：常见问题 =====
        VBox leftPanel = new VBox(12);
        // The FAQ column prefers 360px, and the contact column to its right takes whatever width
        // remains.
        leftPanel.setPrefWidth(360);
        VBox.setVgrow(leftPanel, Priority.ALWAYS);

        Label faqTitle = new Label("常见问题");
        StyleHelper.addStyleClass(faqTitle, "section-label");
        leftPanel.getChildren().add(faqTitle);

        VBox faqCard = new VBox(0);
        StyleHelper.addStyleClass(faqCard, "card-lg");
        faqCard.setPadding(new Insets(4, 12, 4, 12));
        VBox.setVgrow(faqCard, Priority.ALWAYS);

        // Each entry is a question and answer pair; the question becomes the pane header and the
        // answer the body.
        String[][] faqs = {
                {"邀请好友有什么奖励？", "每成功邀请一位好友注册并使用，即累计 1 个有效邀请人数，达标后会员奖励自动发放：按邀请人数分档发放黄金会员体验版、黄金会员年卡与钻石会员年卡（具体档位以「设置页邀请横幅 → 邀请有礼」当前活动为准）。在邀请有礼页可查看我的邀请码、邀请进度与奖励记录。"},
                {"被邀请的人注册也有奖励吗？", "有！好友通过你的邀请码注册成功后，系统会自动赠送黄金会员体验版（1 个月黄金会员权益），无需付费、自动到账，注册即可使用流日排盘、紫微斗数等高级功能。也就是说：你邀请好友，你得邀请进度，好友注册也得会员，双方都有奖励。"},
                {"如何开通会员？", "进入「会员」页或「设置 → 会员中心」，选择黄金体验版、黄金年卡或钻石套餐，按提示完成微信支付后权益即时生效，到期时间可在会员中心查看。"},
                {"黄金会员和钻石会员有什么区别？", "黄金会员解锁专业细盘流日排盘、紫微斗数、奇门终生盘等高级排盘；钻石会员在此基础上再享众多案例学习、易经命卦推算、四柱修正、桌面版完整使用权及大师点评等权益。会员页内有完整的权益对比表。"},
                {"支付成功但会员没有到账怎么办？", "请先在会员中心点右上角「刷新」，或退出账号后重新登录。若仍未到账，请联系客服并提供订单号（会员中心「我的订单」中可查），我们会尽快核实处理。"},
                {"换电脑或重装应用后数据还在吗？", "在。排盘记录与断事笔记均与账号绑定并云端保存，登录同一账号即可自动同步，无需手动备份。"},
                {"什么是真太阳时？需要开启吗？", "真太阳时是按出生地经度对北京时间修正后的地方时间，研究传统命理时建议开启，排盘时柱可能更精确；日常使用保持默认即可。可在排盘页的计算设置中随时切换。"},
                {"为什么看不到案例学习的断事笔记？", "公域案例库的完整断事笔记与大师点评为钻石会员专享。注册用户和黄金会员可查看案例列表，研读完整笔记需升级钻石会员。"},
        };

        // Panes start collapsed and without animation, so the long answers stay hidden until they
        // are asked for and open at once.
        for (String[] faq : faqs) {
            TitledPane pane = new TitledPane();
            pane.setText(faq[0]);
            pane.setAnimated(false);
            pane.setExpanded(false);
            StyleHelper.addStyleClass(pane, "faq-titled-pane");
            Label answer = new Label(faq[1]);
            answer.setWrapText(true);
            answer.setStyle("-fx-font-size: 12px;");
            StyleHelper.addStyleClass(answer, "text-secondary");
            answer.setPadding(new Insets(4, 4, 8, 4));
            pane.setContent(answer);
            faqCard.getChildren().add(pane);
        }

        leftPanel.getChildren().add(faqCard);

        // ===== 右侧：联系我们 =====
        VBox rightPanel = new VBox(12);
        HBox.setHgrow(rightPanel, Priority.ALWAYS);

        // 联系客服
        Label contactTitle = new Label("联系我们");
        StyleHelper.addStyleClass(contactTitle, "section-label");
        rightPanel.getChildren().add(contactTitle);

        VBox contactCard = new VBox(10);
        StyleHelper.addStyleClass(contactCard, "card-lg");
        contactCard.setPadding(new Insets(14, 16, 14, 16));

        HBox contactRow = new HBox(12);
        contactRow.setAlignment(Pos.CENTER_LEFT);

        Label chatIcon = new Label("💬");
        chatIcon.setStyle("-fx-font-size: 20;");

        VBox contactInfo = new VBox(3);
        Label contactMainTitle = new Label("联系客服");
        contactMainTitle.setStyle("-fx-font-size: 14; -fx-font-weight: bold;");
        Label contactMainDesc = new Label("会员开通、支付与使用问题优先处理");
        contactMainDesc.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(contactMainDesc, "text-secondary");
        contactInfo.getChildren().addAll(contactMainTitle, contactMainDesc);
        contactRow.getChildren().addAll(chatIcon, contactInfo);

        // 客服二维码
        ImageView contactQr = new ImageView();
        // Same loading pattern as the contact dialog: a null stream leaves the view empty and
        // errors are only logged.
        try (InputStream is = getClass().getResourceAsStream("/images/qywx.jpg")) {
            if (is != null) {
                contactQr.setImage(new Image(is));
                contactQr.setFitWidth(160);
                contactQr.setFitHeight(160);
                contactQr.setPreserveRatio(true);
            }
        } catch (Exception e) {
            LOG.warn("[SettingsView] 加载客服二维码失败: {}", e.getMessage());
        }

        // The StackPane centres the QR image horizontally inside the card.
        StackPane contactQrPane = new StackPane(contactQr);
        contactQrPane.setAlignment(Pos.CENTER);

        Label contactQrDesc = new Label("打开企业微信 / 微信「扫一扫」扫码添加");
        contactQrDesc.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(contactQrDesc, "text-secondary");
        contactQrDesc.setWrapText(true);
        contactQrDesc.setMaxWidth(Double.MAX_VALUE);
        contactQrDesc.setAlignment(Pos.CENTER);

        Hyperlink qqLink = new Hyperlink("客服 QQ：123456789");
        Hyperlink supportMail = new Hyperlink("客服支持：support@desktop-tool.example");
        Hyperlink privacyMail = new Hyperlink("隐私保护：privacy@desktop-tool.example");
        Hyperlink bizMail = new Hyperlink("商务合作：business@desktop-tool.example");

        for (Hyperlink link : List.of(qqLink, supportMail, privacyMail, bizMail)) {
            link.setStyle("-fx-font-size: 12;");
            StyleHelper.addStyleClass(link, "text-theme");
            link.setBorder(Border.EMPTY);
            link.setPadding(new Insets(2, 0, 2, 0));
        }

        // Same copy-and-confirm handlers as the contact dialog, built anew for this dialog's
        // links.
        qqLink.setOnAction(e -> {
            copyToClipboard("123456789");
            showAlert(AlertType.INFORMATION, "已复制", "QQ号已复制到剪贴板");
        });
        supportMail.setOnAction(e -> {
            copyToClipboard("support@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });
        privacyMail.setOnAction(e -> {
            copyToClipboard("privacy@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });
        bizMail.setOnAction(e -> {
            copyToClipboard("business@desktop-tool.example");
            showAlert(AlertType.INFORMATION, "已复制", "邮箱已复制到剪贴板");
        });

        VBox linksBox = new VBox(0, qqLink, supportMail, privacyMail, bizMail);
        linksBox.setAlignment(Pos.CENTER);

        contactCard.getChildren().addAll(contactRow,
                new javafx.scene.control.Separator(), contactQrPane, contactQrDesc, linksBox);
        rightPanel.getChildren().add(contactCard);

        // 意见与建议
        VBox feedbackCard = new VBox(10);
        StyleHelper.addStyleClass(feedbackCard, "card-lg");
        feedbackCard.setPadding(new Insets(14, 16, 14, 16));

        HBox feedbackRow = new HBox(12);
        feedbackRow.setAlignment(Pos.CENTER_LEFT);

        Label mailIcon = new Label("✉️");
        mailIcon.setStyle("-fx-font-size: 20;");

        VBox feedbackInfo = new VBox(3);
        Label feedbackTitle = new Label("意见与建议");
        feedbackTitle.setStyle("-fx-font-size: 14; -fx-font-weight: bold;");
        Label feedbackDesc = new Label("功能建议或使用问题，邮件直达产品团队：support@desktop-tool.example");
        feedbackDesc.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(feedbackDesc, "text-secondary");
        feedbackDesc.setWrapText(true);
        feedbackInfo.getChildren().addAll(feedbackTitle, feedbackDesc);
        feedbackRow.getChildren().addAll(mailIcon, feedbackInfo);

        Button composeBtn = new Button("写邮件");
        composeBtn.getStyleClass().add("btn-primary");
        composeBtn.setMaxWidth(Double.MAX_VALUE);
        composeBtn.setOnAction(e -> {
            try {
                // URLEncoder turns spaces into "+", which a mailto subject would show literally,
                // so each "+" becomes "%20". For example "a b" becomes "a+b" and then "a%20b".
                String subject = URLEncoder.encode("命理排盘工具 - 意见反馈", "UTF-8").replace("+", "%20");
                // Desktop.getDesktop throws where the desktop API is unsupported, and mail throws
                // when no mail handler is found; either failure lands in the fallback below.
                Desktop.getDesktop().mail(URI.create("mailto:support@desktop-tool.example?subject=" + subject));
            } catch (Exception ex) {
                // The fallback copies the address and tells the user, so feedback can still be
                // sent without a mail client.
                copyToClipboard("support@desktop-tool.example");
                showAlert(AlertType.INFORMATION, "已复制", "未检测到邮件应用，客服邮箱已复制");
            }
        });

        feedbackCard.getChildren().addAll(feedbackRow, composeBtn);
        feedbackCard.setCursor(javafx.scene.Cursor.HAND);
        // Clicking anywhere on the card fires the compose button, so the card acts as one large
        // target.
        feedbackCard.setOnMouseClicked(e -> composeBtn.fire());
        rightPanel.getChildren().add(feedbackCard);

        // 右侧弹性填充
        Region rightSpacer = new Region();
        // This growing spacer pushes the note below it to the bottom of the right column.
        VBox.setVgrow(rightSpacer, Priority.ALWAYS);
        rightPanel.getChildren().add(rightSpacer);

        // 右侧底部留言
        Label bottomNote = new Label("我们会认真阅读每一条反馈");
        bottomNote.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(bottomNote, "text-secondary");
        bottomNote.setMaxWidth(Double.MAX_VALUE);
        bottomNote.setAlignment(Pos.CENTER);
        rightPanel.getChildren().add(bottomNote);

        container.getChildren().addAll(leftPanel, rightPanel);

        ScrollPane scroll = new ScrollPane(container);
        scroll.setFitToWidth(true);
        // The container fits the scroll width, so only vertical scrolling appears when the FAQ
        // list is expanded.
        scroll.setHbarPolicy(ScrollBarPolicy.NEVER);
        Scene scene = new Scene(scroll);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.setScene(scene);
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // The explicit size is applied after the scene is set, giving a starting size of 760x560
        // above the 720 minimum width.
        dialog.setWidth(760);
        dialog.setHeight(560);
        dialog.showAndWait();
    }

    /** 复制文本到剪贴板 */
    private void copyToClipboard(String text) {
        // Uses the AWT system clipboard; failures, for example in a headless environment, are only
        // logged.
        try {
            StringSelection selection = new StringSelection(text);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
        } catch (Exception e) {
            LOG.warn("[SettingsView] 复制失败: {}", e.getMessage());
        }
    }

    /** 微信客服入口行 */
    private HBox createWechatServiceRow(String url) {
        HBox row = createRow();

        Label title = new Label("微信客服");
        StyleHelper.addStyleClass(title, "text-primary", "text-default");
        HBox.setHgrow(title, Priority.ALWAYS);

        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");

        row.getChildren().addAll(title, arrow);
        // The URL is the one chosen in the constructor and fixed when the row is built.
        row.setOnMouseClicked(e -> openUrl(url));
        row.setCursor(javafx.scene.Cursor.HAND);
        return row;
    }

    /** 检查更新行（标题 + 版本号 + 箭头） */
    private HBox createUpdateRow() {
        HBox row = createRow();

        Label title = new Label("检查更新");
        StyleHelper.addStyleClass(title, "text-primary", "text-default");
        HBox.setHgrow(title, Priority.ALWAYS);

        // Shows the version compiled into ApiConfig; the update check itself is started in the
        // click handler below.
        Label version = new Label("当前版本 v" + ApiConfig.VERSION);
        StyleHelper.addStyleClass(version, "text-secondary", "text-small");

        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");

        row.getChildren().addAll(title, createHorizontalSpacer(6), version, arrow);
        // Clicking disables the row for two seconds with a "checking" label, so a second click
        // cannot start another check in that window. The check's outcome is handled by the update
        // checker.
        row.setOnMouseClicked(e -> {
            // 点击后显示"正在检查..."，稍后恢复
            row.setDisable(true);
            version.setText("正在检查...");
            // Clears any inline style before the light text class is added.
            version.setStyle("");
            StyleHelper.addStyleClass(version, "text-light");
            // Passes true to the update checker's check method; what the check reports and when is
            // handled inside the checker.
            ApiConfig.getUpdateChecker().check(true);
            // 2秒后恢复
            PauseTransition pt = new PauseTransition(Duration.seconds(2));
            // PauseTransition finishes on the FX thread, so the row can be restored here directly.
            // The removal undoes the style class added above.
            pt.setOnFinished(ev -> {
                row.setDisable(false);
                version.setText("当前版本 v" + ApiConfig.VERSION);
                version.setStyle(null);
                version.getStyleClass().remove("text-light");
            });
            pt.play();
        });
        row.setCursor(javafx.scene.Cursor.HAND);
        return row;
    }

    /** 关于行 */
    private HBox createAboutRow() {
        HBox row = createRow();

        Label title = new Label("关于");
        StyleHelper.addStyleClass(title, "text-primary", "text-default");
        HBox.setHgrow(title, Priority.ALWAYS);

        // The same version string as the update row, shown without a chevron.
        Label version = new Label("当前版本 v" + ApiConfig.VERSION);
        StyleHelper.addStyleClass(version, "text-secondary", "text-small");

        row.getChildren().addAll(title, version);
        // The row opens the same dialog that outside callers reach through the public method.
        row.setOnMouseClicked(e -> showAboutDialog());
        row.setCursor(javafx.scene.Cursor.HAND);
        return row;
    }

    /**
     * 显示关于信息窗口（公开方法，供外部调用）
     */
    public void showAboutDialog() {
        // Public so other screens can open it. Unlike the other dialogs it uses show rather than
        // showAndWait, so the call returns at once and every call opens a new window.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("关于命理排盘工具");
        dialog.setResizable(true);

        VBox body = new VBox(14);
        body.setPadding(new Insets(20, 24, 18, 24));
        body.setPrefWidth(420);

        // ===== 顶部：Logo + 应用名称 + slogan =====
        Image logoImg = new Image(getClass().getResource("/app-icon.png").toExternalForm(), 72, 72, true, true);
        // The image was loaded at 72x72 with the ratio preserved and smoothing on, so the view
        // needs no fit size of its own.
        ImageView logo = new ImageView(logoImg);

        Label title = new Label("命理排盘工具");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");
        StyleHelper.addStyleClass(title, "text-theme");

        Label subtitle = new Label("桌面版 · 一次输入，四术同盘");
        subtitle.setStyle("-fx-font-size: 13px;");
        StyleHelper.addStyleClass(subtitle, "text-secondary");

        VBox titleBox = new VBox(4, title, subtitle);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        HBox header = new HBox(16, logo, titleBox);
        header.setAlignment(Pos.CENTER_LEFT);

        // ===== 中部：版本信息（紧凑排列） =====
        VBox infoBox = new VBox(8);
        // Rows are built by createInfoRow, so keys line up in a 72px column.
        StyleHelper.addStyleClass(infoBox, "info-box");

        infoBox.getChildren().add(createInfoRow("发布版本", "v" + ApiConfig.VERSION));
        infoBox.getChildren().add(createInfoRow("原生应用平台", "Windows · macOS · Linux · Android"));

        // ===== 备案信息（可点击跳转工信部/公安网备） =====
        Hyperlink icpLink = new Hyperlink("苏ICP备0000000000号-1");
        // Both filing links go through openUrl, which falls back to an alert showing the address
        // when no browser can be opened.
        icpLink.setOnAction(e -> openUrl("https://beian.miit.gov.cn/"));

        Hyperlink gaBeianLink = new Hyperlink("苏公网安备00000000000000号");
        gaBeianLink.setOnAction(e -> openUrl("http://www.beian.gov.cn/portal/registerSystemInfo?recordcode=00000000000000"));

        VBox beianBox = new VBox(2, icpLink, gaBeianLink);
        beianBox.setAlignment(Pos.CENTER);

        Label copyright = new Label("© 2026 命理排盘");
        copyright.setStyle("-fx-font-size: 11px; -fx-alignment: center;");
        StyleHelper.addStyleClass(copyright, "text-light");
        // An unbounded max width lets the centred alignment in the inline style centre the text
        // across the dialog.
        copyright.setMaxWidth(Double.MAX_VALUE);

        body.getChildren().addAll(header, infoBox, new javafx.scene.control.Separator(), beianBox, copyright);

        Scene scene = new Scene(body);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.setScene(scene);
        // The owner is set only when this view is attached to a window, as in the other dialogs.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.sizeToScene();
        dialog.show();
    }

    /** 关于弹窗中的信息行（key: value 紧凑排列） */
    private HBox createInfoRow(String key, String value) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        Label keyLabel = new Label(key + "：");
        // The fixed 72px key column keeps values aligned from row to row.
        keyLabel.setMinWidth(72);
        StyleHelper.addStyleClass(keyLabel, "info-key");

        Label valueLabel = new Label(value);
        StyleHelper.addStyleClass(valueLabel, "info-value");
        // The value label takes the remaining width, so long values are not cut off before the row
        // edge.
        HBox.setHgrow(valueLabel, Priority.ALWAYS);

        row.getChildren().addAll(keyLabel, valueLabel);
        return row;
    }

    /** 复制邮箱到剪贴板 */
    private void copyEmail(String email) {
        // Copies the address and confirms. If the clipboard throws, the user is shown the address
        // to copy by hand.
        try {
            StringSelection selection = new StringSelection(email);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
            showAlert(AlertType.INFORMATION, "已复制", "邮箱地址已复制到剪贴板：\n" + email);
        } catch (Exception e) {
            showAlert(AlertType.INFORMATION, "联系邮箱", "请手动复制：" + email);
        }
    }

    /** 打开URL */
    private void openUrl(String url) {
        try {
            // Checks both that the desktop API exists and that BROWSE is supported before calling
            // it, and shows a warning with the address otherwise.
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                // A malformed string makes the URI constructor throw URISyntaxException, which is
                // caught below and shown as a warning with the raw text.
                java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
            } else {
                showAlert(AlertType.WARNING, "无法打开浏览器", "请手动访问：" + url);
            }
        } catch (Exception e) {
            showAlert(AlertType.WARNING, "无法打开链接", "请手动访问：" + url);
        }
    }

    /** 隐私政策与协议行（标题 + 描述 + 「›」箭头，点击打开隐私中心） */
    private HBox createPrivacyRow() {
        // Same row card as the other entries; the description lists what the privacy centre
        // covers.
        HBox row = createRow();

        Label title = new Label("隐私政策与协议");
        StyleHelper.addStyleClass(title, "text-primary", "text-default");
        HBox.setHgrow(title, Priority.ALWAYS);

        Label desc = new Label("协议 · 信息清单 · 撤回授权 · 注销账号");
        StyleHelper.addStyleClass(desc, "text-secondary", "text-small");

        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");

        row.getChildren().addAll(title, createHorizontalSpacer(6), desc, arrow);
        row.setOnMouseClicked(e -> {
            // Owner is the hosting Stage when there is one. If the view is not shown or its window
            // is not a Stage, the owner is null.
            Stage owner = (getScene() != null && getScene().getWindow() instanceof Stage s) ? s : null;
            // A new privacy centre is created on every click with the callback values current at
            // that moment, so callbacks set late are still used.
            new PrivacyCenterView(owner, onAgreementRequested, onLogoutRequested).show();
        });
        row.setCursor(javafx.scene.Cursor.HAND);
        return row;
    }

    /** 设置项变化通知 */
    private void notifyChanged() {
        // Null-checked because the owner may never install a change listener.
        if (onChanged != null) onChanged.run();
    }

    // ==================== 工具方法 ====================

    private HBox createRow() {
        // Shared base for every settings row: 10px spacing, vertically centred, 10 by 12 padding
        // and the card style.
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 12, 10, 12));
        StyleHelper.addCardStyle(row);
        return row;
    }

    /** 创建水平间距（用于 Row 内左右间距） */
    private Region createHorizontalSpacer(int width) {
        Region spacer = new Region();
        // Fixed min and pref width give a constant gap that the row's layout will not shrink.
        spacer.setMinWidth(width);
        spacer.setPrefWidth(width);
        return spacer;
    }

    private void showAlert(AlertType type, String title, String message) {
        // Posting through runLater means callers on any thread can use this; the alert opens after
        // the current event finishes, and the title doubles as the header text.
        Platform.runLater(() -> {
            Alert alert = new Alert(type, message, ButtonType.OK);
            alert.setTitle(title);
            alert.setHeaderText(title);
            alert.showAndWait();
        });
    }
}
