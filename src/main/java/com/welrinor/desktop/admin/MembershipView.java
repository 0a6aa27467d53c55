/*
 * Builds a scrollable JavaFX membership page with a card for the signed-in user, a row of plan
 * cards, a referral offer, a benefits note, a mobile download block and an upgrade footer. The
 * page is first drawn from the hard-coded plan, benefit and referral tables. Three background
 * loads then fetch JSON through the gateway (plans, benefit matrix, referral rules) and hand their
 * results to the FX thread with Platform.runLater. Plan and benefit results land in two volatile
 * fields that refreshPlanCards reads each time it runs, so the card row shows whatever data has
 * arrived so far. Purchase-style buttons call the injected onUpgrade callback, and the invite
 * button calls onInvite for signed-in users; each click does nothing while its callback is unset.
 */
package com.welrinor.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api2.SubscriptionApi;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.ui.QrCodeGenerator;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.MembershipPrices;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会员体系页面：当前身份卡片、会员方案对比卡片、邀请好友区、权益说明、移动端下载区与底部升级入口。
 *
 * <p>套餐价格/时长从 {@code SubscriptionApi} 拉取，各等级权益从
 * {@code GET /api/v1/subscription/membership-benefits} 权益矩阵拉取；
 * 拉取失败或无数据时保留下方硬编码 {@link #PLANS} / {@link #DEFAULT_BENEFITS} 兜底展示。</p>
 */
public class MembershipView extends ScrollPane {

    private static final Logger LOG = LoggerFactory.getLogger(MembershipView.class);

    /** 全局应用状态 — 用于读取当前登录用户身份 */
    private final AppState appState = AppState.getInstance();

    /**
     * Shared by the SubscriptionApi wrapper and by the raw JSON GETs for the benefit matrix and
     * the referral rules.
     */
    private final DesktopApiGateway apiClient;
    /** 会员/套餐接口（拉取在售套餐） */
    private final SubscriptionApi membershipApi;
    /** 套餐对比卡片容器 — 由 {@link #refreshPlanCards()} 异步刷新 */
    private GridPane planGrid;

    /** 升级回调：点击升级类按钮时触发 */
    private Runnable onUpgrade;

    /** 邀请好友回调：已登录用户点击「立即邀请 →」时触发 */
    private Runnable onInvite;

    /** 设置升级回调（外部注入） */
    public void setOnUpgrade(Runnable handler) {
        // Button handlers read this field at click time, not when the buttons are built, so a
        // handler set after construction still takes effect on buttons that already exist.
        this.onUpgrade = handler;
    }

    /** 设置邀请好友回调（外部注入）。 */
    public void setOnInvite(Runnable handler) {
        // Like onUpgrade, this is read when the invite button is clicked, so it can be set at any
        // time after construction.
        this.onInvite = handler;
    }

    // 权益矩阵反转结果：key = 功能权益 level（NONE/REGISTERED/GOLD/DIAMOND），value = 该等级勾选的功能文案。
    private volatile Map<String, List<String>> levelBenefits = new HashMap<>();
    /** 套餐接口返回的原始套餐 map 列表 */
    private volatile List<Map<String, Object>> apiPlans = Collections.emptyList();

    /**
     * 各等级功能权益兜底文案（权益矩阵拉取失败或无数据时使用）。
     */
    private static final Map<String, List<String>> DEFAULT_BENEFITS = new HashMap<>();

    static {
        // This static block runs before the PLANS initializer below because static initializers
        // run in textual order; if PLANS came first, its DEFAULT_BENEFITS.get calls would return
        // null feature lists.
        DEFAULT_BENEFITS.put("REGISTERED", Arrays.asList(
                "基础排盘（八字·神煞·大运流年）",
                "排盘记录云端保存与多端同步",
                "断事笔记（私有命例）云端存储",
                "易学日记（每日记录 · 月度汇总）",
                "专业细盘（剔除流日）",
                "紫微斗数基础排盘",
                "命卦·先天卦 / 后天卦"));
        DEFAULT_BENEFITS.put("GOLD", Arrays.asList(
                "基础排盘（八字·神煞·大运流年）",
                "排盘记录云端保存与多端同步",
                "断事笔记（私有命例）云端存储",
                "易学日记（每日记录 · 月度汇总）",
                "专业细盘（剔除流日）",
                "专业细盘流日排盘",
                "紫微斗数基础排盘",
                "紫微大限 / 流年重排盘",
                "奇门终生盘完整排盘",
                "命卦·先天卦 / 后天卦",
                "命卦·值年卦 / 值月卦"));
        // The trial entry holds the very same list instance as GOLD, so both fallback cards always
        // show identical features.
        DEFAULT_BENEFITS.put("GOLD_TRIAL", DEFAULT_BENEFITS.get("GOLD"));
        DEFAULT_BENEFITS.put("DIAMOND", Arrays.asList(
                "基础排盘（八字·神煞·大运流年）",
                "排盘记录云端保存与多端同步",
                "断事笔记（私有命例）云端存储",
                "易学日记（每日记录 · 月度汇总）",
                "专业细盘（剔除流日）",
                "专业细盘流日排盘",
                "紫微斗数基础排盘",
                "紫微大限 / 流年重排盘",
                "紫微流月重排盘",
                "奇门终生盘完整排盘",
                "命卦·先天卦 / 后天卦",
                "命卦·值年卦 / 值月卦",
                "命卦·流年卦 / 流月卦",
                "众多案例学习（真实命例+断事笔记）",
                "四柱修正（手动调整时柱）",
                "Windows 桌面版使用权",
                "大师点评 · 专属客服 · 优先支持"));
    }

    /**
     * 兜底方案卡片：注册用户(1) / 黄金会员体验版(-1) / 黄金会员(2) / 钻石会员(3)。
     * 套餐拉取成功后由 {@link #refreshPlanCards()} 替换为注册用户 + 接口在售套餐。
     */
    private static final List<MembershipPlan> PLANS = Arrays.asList(
            new MembershipPlan(
                    "注册用户", 1,
                    "免费", "注册即享，免费使用",
                    "#388E3C", "#E8F5E9", "#388E3C",
                    DEFAULT_BENEFITS.get("REGISTERED"),
                    false),
            new MembershipPlan(
                    "黄金会员体验版", -1,
                    "¥4.9/1月", "先体验后升级黄金会员",
                    "#0288D1", "#E1F5FE", "#0288D1",
                    DEFAULT_BENEFITS.get("GOLD_TRIAL"),
                    false),
            new MembershipPlan(
                    "黄金会员", 2,
                    "¥39.9/年", "解锁流日 + 紫微 + 奇门",
                    "#F9A825", "#FFF8E1", "#F9A825",
                    DEFAULT_BENEFITS.get("GOLD"),
                    true),
            new MembershipPlan(
                    "钻石会员", 3,
                    "¥99.9/3年", "解锁全部高级功能 + 桌面版 + 案例学习库",
                    "#5E35B1", "#F3E5F5", "#5E35B1",
                    DEFAULT_BENEFITS.get("DIAMOND"),
                    false));

    /** 邀请好友区：档位行、奖励说明与整段容器（由 /api/v1/referral/rules-public 异步填充）。 */
    private HBox referralTierBox;
    /**
     * Keeps its default text unless the referral loader receives an enabled invitee reward with
     * non-empty text.
     */
    private Label referralNoteLabel;
    /**
     * Held so the referral loader can hide or re-show the whole section from the FX thread.
     */
    private VBox referralBox;
    private boolean activityEnabled = true;

    /** 单档邀请档位（threshold/name 来自邀请规则接口，或 fallback）。 */
    private static final class ReferralTier {
        /**
         * Entries from the rules endpoint with a threshold of zero or less are dropped before a
         * tier is built, so every stored tier has a positive threshold.
         */
        final int threshold;
        final String name;
        ReferralTier(int threshold, String name) { this.threshold = threshold; this.name = name; }
    }

    /** fallback：接口失败时展示的 3 档邀请档位。 */
    private static final List<ReferralTier> REFERRAL_TIERS = Arrays.asList(
            new ReferralTier(3, "黄金会员体验版1个月"),
            new ReferralTier(5, "黄金会员1年"),
            new ReferralTier(10, "钻石会员1年"));

    /**
     * The UI is built before the loaders start so that planGrid already exists when a loader's
     * Platform.runLater calls refreshPlanCards.
     */
    public MembershipView() {
        this.apiClient = appState.getApiClient();
        this.membershipApi = new SubscriptionApi(apiClient);
        // The content VBox stretches to the viewport width, bounded by the 640 and 960 limits set
        // in buildUi.
        setFitToWidth(true);
        buildUi();
        // 拉取套餐与权益矩阵 → 成功后刷新卡片；失败时保留硬编码 fallback 展示
        BackgroundTasks.runBackground(this::loadPlans);
        // The two loads run independently and may finish in either order; each one publishes its
        // result to a field before asking for a rebuild.
        BackgroundTasks.runBackground(this::loadBenefitMatrix);
    }

    /**
     * Called from the constructor and from refresh. Every call creates new nodes and reassigns
     * planGrid and the referral fields, and buildReferralSection starts a new referral fetch each
     * time.
     */
    private void buildUi() {
        VBox content = new VBox(20);
        content.setPadding(new Insets(24, 28, 40, 28));
        content.setAlignment(Pos.TOP_CENTER);
        content.setMaxWidth(960);
        content.setMinWidth(640);

        // 1. 顶部标题
        content.getChildren().add(buildHeader());

        // 2. 当前登录状态卡片（根据用户身份展示不同按钮）
        content.getChildren().add(buildCurrentPlanCard());

        // 3. 方案对比卡片
        content.getChildren().add(buildPlanComparison());

        // 4. 邀请好友，免费领会员
        content.getChildren().add(buildReferralSection());

        // 5. 权益全端通用提示
        content.getChildren().add(buildBenefitsNote());

        // 6. 下载移动端 APP（二维码 + 下载页链接）
        content.getChildren().add(buildDownloadSection());

        // 7. 底部「立即升级会员」按钮区
        content.getChildren().add(buildUpgradeFooter());

        setContent(content);
        // Resets the scroll position to the top, which matters when refresh rebuilds the page
        // while it is scrolled down.
        setVvalue(0.0);
    }

    /** 顶部标题区 */
    private VBox buildHeader() {
        VBox box = new VBox(8);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20, 0, 10, 0));

        Label title = new Label("会员体系");
        title.setFont(Font.font("System", FontWeight.BOLD, 28));
        StyleHelper.addStyleClass(title, "text-primary");
        title.setTextAlignment(TextAlignment.CENTER);

        Label subtitle = new Label("注册免费 · 多档会员可选 · 桌面版为钻石会员专享");
        subtitle.setFont(Font.font("System", 14));
        StyleHelper.addStyleClass(subtitle, "text-secondary");
        subtitle.setTextAlignment(TextAlignment.CENTER);

        box.getChildren().addAll(title, subtitle);
        return box;
    }

    /** 当前登录用户身份卡片 + 升级入口 */
    private VBox buildCurrentPlanCard() {
        VBox card = new VBox(12);
        card.setPadding(new Insets(16, 20, 16, 20));
        StyleHelper.addStyleClass(card, "card-lg");

        AuthUser user = appState.getCurrentUser();
        // A null user is treated the same as a signed-out user and gets the visitor prompt.
        if (user == null || !user.isLoggedIn()) {
            // 未登录：游客提示 + 查看会员方案入口
            HBox header = new HBox(12);
            header.setAlignment(Pos.CENTER_LEFT);
            Label visitor = new Label("👤 您当前为游客，登录后可解锁更多功能");
            visitor.setFont(Font.font("System", 14));
            StyleHelper.addStyleClass(visitor, "text-secondary");
            header.getChildren().add(visitor);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            header.getChildren().add(spacer);
            Button upgradeBtn = new Button("查看会员方案 →");
            upgradeBtn.getStyleClass().add("btn-primary");
            upgradeBtn.setOnAction(e -> {
                if (onUpgrade != null) {
                    onUpgrade.run();
                }
            });
            header.getChildren().add(upgradeBtn);
            card.getChildren().add(header);
        } else {
            // 已登录：头像 + 用户名 + 角色标签 + 升级入口或已解锁提示
            HBox header = new HBox(16);
            header.setAlignment(Pos.CENTER_LEFT);

            String displayName = user.getDisplayName();
            String roleDisplay = user.getRoleDisplay();

            // 头像（首字）
            Label avatar = new Label(displayName.substring(0, 1));
            StyleHelper.addStyleClass(avatar, "avatar");
            avatar.setMinSize(48, 48);
            avatar.setMaxSize(48, 48);

            // 用户名 + 角色标签
            VBox userInfo = new VBox(4);
            Label nameLbl = new Label(displayName);
            StyleHelper.addStyleClass(nameLbl, "info-name");

            // 角色标签颜色（admin=红 / 钻石=紫 / 黄金=金 / 其他=绿）
            String roleColor;
            // Admin is checked first, so an admin who is also diamond gets the red tag; gold is
            // tested only after diamond fails.
            if (user.isAdmin()) {
                roleColor = "#D32F2F";
            } else if (user.isDiamond()) {
                roleColor = "#5E35B1";
            } else if (user.isAtLeastGold()) {
                roleColor = "#F9A825";
            } else {
                roleColor = "#388E3C";
            }
            Label roleLbl = new Label(roleDisplay);
            roleLbl.getStyleClass().add("role-tag");
            roleLbl.setStyle("-fx-background-color: " + roleColor + ";");
            userInfo.getChildren().addAll(nameLbl, roleLbl);

            header.getChildren().addAll(avatar, userInfo);

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            header.getChildren().add(spacer);

            // 不能使用桌面版 → 「立即升级」；可使用桌面版 → 已解锁提示
            if (!user.canUseDesktop()) {
                Button upgradeBtn = new Button("立即升级 →");
                upgradeBtn.getStyleClass().add("btn-primary");
                upgradeBtn.setOnAction(e -> {
                    if (onUpgrade != null) {
                        onUpgrade.run();
                    }
                });
                header.getChildren().add(upgradeBtn);
            } else {
                Label vipTag = new Label("👑 已解锁全部功能");
                vipTag.setFont(Font.font("System", 13));
                vipTag.getStyleClass().addAll("text-success", "text-bold");
                header.getChildren().add(vipTag);
            }
            card.getChildren().add(header);
        }
        return card;
    }

    /** 套餐对比卡片区：首次用 PLANS 兜底填充，拉取成功后异步刷新 */
    private VBox buildPlanComparison() {
        VBox section = new VBox(18);
        section.setAlignment(Pos.TOP_CENTER);

        Label title = new Label("会员方案对比");
        StyleHelper.addStyleClass(title, "text-title");
        title.setTextAlignment(TextAlignment.CENTER);
        section.getChildren().add(title);

        planGrid = new GridPane();
        planGrid.setHgap(12);
        planGrid.setVgap(0);
        planGrid.setAlignment(Pos.CENTER);

        // The level is read once here, so the fallback cards reflect the user at build time until
        // a rebuild runs.
        int userLevel = currentLevel();
        // The four fallback plans fill columns 0 to 3 of a single row, in list order.
        for (int i = 0; i < PLANS.size(); i++) {
            MembershipPlan plan = PLANS.get(i);
            VBox card = buildPlanCard(plan, userLevel);
            planGrid.add(card, i, 0);
        }
        section.getChildren().add(planGrid);
        return section;
    }

    /** 拉取在售套餐 → 缓存后刷新卡片；0 条或异常 → 保留 PLANS fallback（不刷新）。 */
    private void loadPlans() {
        // Runs on a background thread; any exception, from the network or from parsing, is logged
        // and leaves the fallback cards in place.
        try {
            List<Map<String, Object>> fetched =
                    SubscriptionApi.toMapList(membershipApi.fetchPlans());
            // With no plans, apiPlans stays empty, so the benefit matrix loader will not trigger a
            // rebuild either.
            if (fetched.isEmpty()) {
                LOG.info("[MembershipView] API 返回套餐为空，保留 fallback 展示");
                return;
            }
            // The volatile write happens before the runLater call, so the rebuild on the FX thread
            // reads the new list.
            this.apiPlans = fetched;
            Platform.runLater(this::refreshPlanCards);
        } catch (Exception e) {
            LOG.warn("[MembershipView] 拉取套餐失败，保留 fallback：{}", e.getMessage());
        }
    }

    /**
     * 拉取权益矩阵（GET /api/v1/subscription/membership-benefits），把各功能行的等级勾选
     * 反转为「等级 → 权益列表」写入 levelBenefits。
     * 失败 / 0 数据 → 保留 {@link #DEFAULT_BENEFITS} 硬编码兜底（不刷新、不抛错）。
     */
    private void loadBenefitMatrix() {
        try {
            // Any failure in the GET or in parsing is caught below, and the hard-coded benefits
            // stay in use.
            String json = apiClient.getJson("/api/v1/subscription/membership-benefits");
            JsonNode root = JsonUtils.getMapper().readTree(json);
            // A missing or non-boolean success field counts as false, so the response is ignored.
            if (!root.path("success").asBoolean(false)) return;
            JsonNode rows = root.path("data").path("rows");
            if (!rows.isArray() || rows.isEmpty()) return;

            // 反转：等级 → 该等级下所有勾选功能的文案
            Map<String, List<String>> byLevel = new HashMap<>();
            // Each row's label is appended to the list of every level ticked true. For example, a
            // row labelled A with GOLD and DIAMOND set to true adds A to both lists, and each list
            // keeps the rows in response order.
            for (JsonNode row : rows) {
                String label = row.path("label").asText("");
                // Rows without a label contribute nothing, even if some levels are ticked.
                if (label.isEmpty()) continue;
                JsonNode levels = row.path("levels");
                for (String lv : new String[]{"NONE", "REGISTERED", "GOLD", "DIAMOND"}) {
                    if (levels.path(lv).asBoolean(false)) {
                        byLevel.computeIfAbsent(lv, k -> new ArrayList<>()).add(label);
                    }
                }
            }
            // If no level was ticked anywhere, the previous levelBenefits map is kept.
            if (byLevel.isEmpty()) return;
            this.levelBenefits = byLevel;
            // A rebuild is scheduled only once the plans exist; otherwise the new benefits are
            // picked up when loadPlans later schedules its own rebuild.
            if (!apiPlans.isEmpty()) Platform.runLater(this::refreshPlanCards);
        } catch (Exception e) {
            LOG.debug("[MembershipView] 拉取权益矩阵失败，保留硬编码兜底：{}", e.getMessage());
        }
    }

    /** 取某等级的功能权益文案：优先权益矩阵，0 数据回退 {@link #DEFAULT_BENEFITS}。*/
    private List<String> getBenefits(String level) {
        // 黄金体验版复用黄金会员的权益矩阵数据
        String key = "GOLD_TRIAL".equals(level) ? "GOLD" : level;
        List<String> dyn = levelBenefits.get(key);
        return (dyn != null && !dyn.isEmpty()) ? dyn : DEFAULT_BENEFITS.getOrDefault(level, Collections.emptyList());
    }

    /** 重建卡片 GridPane（在 FX 线程执行）：注册用户卡片固定在首位 + 接口在售套餐依次追加 */
    private void refreshPlanCards() {
        // Both loaders schedule this, in either order. Each run rebuilds from whatever apiPlans
        // and levelBenefits hold at that moment. The matrix loader schedules it only once apiPlans
        // holds plans, so the fallback cards stay until the plans arrive.
        planGrid.getChildren().clear();
        // The level is read again on each rebuild, so a rebuild after the user changes shows the
        // new tier.
        int userLevel = currentLevel();
        int col = 0;
        // 1. 注册用户（接口不返回，使用硬编码档位 + 动态权益）
        planGrid.add(buildPlanCard(buildRegisteredPlan(), userLevel), col++, 0);
        // 2. 接口在售套餐（钻石 / 黄金 / 黄金体验），无法识别等级的跳过
        for (Map<String, Object> api : apiPlans) {
            MembershipPlan p = toPlan(api);
            if (p == null) continue;
            planGrid.add(buildPlanCard(p, userLevel), col++, 0);
        }
    }

    /** 注册用户档位：name/level/价格/描述取 PLANS 首项，功能列表优先取权益矩阵。 */
    private MembershipPlan buildRegisteredPlan() {
        // Name, level 1, price text, description and colours always come from the first hard-coded
        // plan, because the API sends no registered tier.
        MembershipPlan base = PLANS.get(0);
        List<String> features = getBenefits("REGISTERED");
        // A second fallback, used only if both the matrix and DEFAULT_BENEFITS give an empty list.
        if (features.isEmpty()) {
            features = base.features;
        }
        return new MembershipPlan(base.name, base.level, base.priceLabel, base.description,
                base.accentColor, base.backgroundColor, base.textColor, features, base.recommended);
    }

    /** 把一条套餐记录转成 MembershipPlan；仅 GOLD / DIAMOND 等级，其他返回 null */
    private MembershipPlan toPlan(Map<String, Object> api) {
        // Missing keys fall back to defaults: a generic name, an empty description and level, and
        // month as the unit.
        String name = (String) api.getOrDefault("name", "套餐");
        // 去掉描述中的价格文案，价格统一由 priceLabel 展示
        String desc = MembershipPrices.stripPriceText((String) api.getOrDefault("description", ""));
        String apiLevel = (String) api.getOrDefault("level", "");
        // The first numeric key wins in the order price, priceFen, amount, and the value is
        // treated as fen (hundredths of a yuan).
        int priceFen = readFirstInt(api, "price", "priceFen", "amount");
        // With neither key numeric the duration becomes 0, which the GOLD branch below treats as a
        // trial.
        int validDays = readFirstInt(api, "duration", "durationDays");
        String durationUnit = (String) api.getOrDefault("durationUnit", "month");

        String accent, bg, text, funcKey; int planLevel; boolean recommended = false;
        if ("DIAMOND".equals(apiLevel)) {
            accent = "#5E35B1"; bg = "#F3E5F5"; text = "#5E35B1";
            funcKey = "DIAMOND"; planLevel = 3;
        } else if ("GOLD".equals(apiLevel)) {
            // 时长不超过 1 视为体验版（level=-1），否则为黄金会员（推荐）
            if (validDays <= 1) {
                accent = "#0288D1"; bg = "#E1F5FE"; text = "#0288D1";
                funcKey = "GOLD_TRIAL"; planLevel = -1;
            } else {
                accent = "#F9A825"; bg = "#FFF8E1"; text = "#F9A825";
                funcKey = "GOLD"; planLevel = 2; recommended = true;
            }
        } else {
            // Any level other than DIAMOND or GOLD gives null, and refreshPlanCards skips that
            // record.
            return null;
        }
        // For example, fen 3990 with duration 12 in months gives "¥39.9/年", and fen 490 with
        // duration 1 gives "¥4.9/1月".
        String priceLabel = "¥" + formatPrice(priceFen) + "/" + formatDuration(validDays, durationUnit);
        List<String> feats = getBenefits(funcKey);
        return new MembershipPlan(name, planLevel, priceLabel, desc, accent, bg, text, feats, recommended);
    }

    /** 价格分 → 元字串（900→"9"、9990→"99.9"；保留最多两位小数，≤0 为 "0"） */
    private static String formatPrice(int fen) {
        // Zero, negative or missing prices all show as "0".
        if (fen <= 0) return "0";
        // Locale.ROOT forces a dot as the decimal point so the regexes match. Trailing zeros go
        // first, then a bare trailing dot: 900 becomes "9.00", then "9.", then "9"; 1000 becomes
        // "10.00", then "10"; 9990 becomes "99.9".
        return String.format(Locale.ROOT, "%.2f", fen / 100.0).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** 时长文案（month：1→"1月"、12→"年"、36→"3年"、其他→"N月"；year：1→"年"、其他→"N年"；其他单位 → 数字 + 单位原文） */
    private static String formatDuration(int days, String unit) {
        // The unit check ignores case. For example, 6 months gives "6月", and 12 gives the bare
        // year suffix so the label reads "/年".
        if ("month".equalsIgnoreCase(unit)) {
            if (days == 1)  return "1月";
            if (days == 12) return "年";
            if (days == 36) return "3年";
            return days + "月";
        }
        if ("year".equalsIgnoreCase(unit)) {
            return days == 1 ? "年" : days + "年";
        }
        // 其他单位直接拼接 durationUnit 原文
        return days + unit;
    }

    /** 从 map 按候选 key 顺序取首个 Number 值，均无则为 0 */
    private static int readFirstInt(Map<String, Object> m, String... keys) {
        // Non-numeric values, such as a price sent as a string, are skipped in favour of the next
        // key, and decimals are truncated by intValue, so 39.9 becomes 39.
        for (String k : keys) {
            Object v = m.get(k);
            if (v instanceof Number n) return n.intValue();
        }
        return 0;
    }

    /** 当前登录用户的功能等级：3=钻石或 admin / 2=黄金 / 1=注册 / 0=游客。*/
    private int currentLevel() {
        AuthUser user = appState.getCurrentUser();
        // A null or signed-out user is level 0, like a signed-in user who passes none of the
        // checks below.
        if (user == null || !user.isLoggedIn()) {
            return 0;
        }
        // Admins rank as diamond for card comparisons.
        if (user.isAdmin() || user.isDiamond()) {
            return 3;
        }
        if (user.isAtLeastGold()) {
            return 2;
        }
        if (user.isAtLeastRegistered()) {
            return 1;
        }
        return 0;
    }

    /** 构建单张方案卡片（按方案等级与用户等级的比较决定 badge 与按钮） */
    private VBox buildPlanCard(MembershipPlan plan, int userLevel) {
        VBox card = new VBox(10);
        card.setPrefWidth(148);
        card.setMinWidth(140);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPadding(new Insets(18, 12, 18, 12));

        // 体验版（level=-1）按等级 1 参与比较
        int effectivePlanLevel = (plan.level < 0) ? 1 : plan.level;
        int cmp = Integer.compare(effectivePlanLevel, userLevel);
        // 黄金及以上用户看体验版：视为已拥有
        boolean isExpiredVariantOwned = (plan.level == -1 && userLevel >= 2);
        boolean isCurrent = (cmp == 0);
        boolean isAlreadyOwned = isExpiredVariantOwned || (cmp < 0);
        boolean isUpgradeable = !isExpiredVariantOwned && (cmp > 0);
        // Covers both the registered plan (1) and the trial (-1).
        boolean isFree = (plan.level <= 1);

        // 当前方案卡片加强调色边框
        card.getStyleClass().add("style-card");
        // Only positive levels get the accent border, so a registered user does not get it on the
        // trial card, even though that card compares as current.
        if (isCurrent && plan.level > 0) {
            card.setStyle("-fx-border-color: " + plan.accentColor + "; -fx-border-width: 2;");
        } else {
            card.setStyle("");
        }

        // 顶部 badge：当前方案 / 推荐 / 已拥有 / 空白占位
        if (isCurrent && plan.level > 0) {
            Label tag = new Label("当前方案");
            tag.getStyleClass().addAll("badge-white", "text-bold");
            tag.setStyle("-fx-background-color: " + plan.accentColor + ";");
            card.getChildren().add(tag);
        } else if (plan.recommended) {
            Label tag = new Label("推荐");
            tag.getStyleClass().addAll("badge-white", "text-bold");
            tag.setStyle("-fx-background-color: " + plan.accentColor + ";");
            card.getChildren().add(tag);
        } else if (isAlreadyOwned && plan.level > 0) {
            Label tag = new Label("已拥有");
            tag.getStyleClass().addAll("badge-white");
            tag.setStyle("-fx-background-color: #9E9E9E;");
            card.getChildren().add(tag);
        } else {
            Label spacer = new Label("");
            spacer.setPadding(new Insets(2, 0, 2, 0));
            card.getChildren().add(spacer);
        }

        // 名称 + 价格 + 描述
        Label nameLabel = new Label(plan.name);
        StyleHelper.addStyleClass(nameLabel, "plan-name");
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.setMaxWidth(Double.MAX_VALUE);

        Label priceLabel = new Label(plan.priceLabel);
        priceLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        priceLabel.setStyle("-fx-text-fill: " + plan.accentColor + ";");
        priceLabel.setTextAlignment(TextAlignment.CENTER);
        priceLabel.setMaxWidth(Double.MAX_VALUE);

        Label descLabel = new Label(plan.description);
        descLabel.setFont(Font.font("System", 11));
        descLabel.getStyleClass().add("text-secondary");
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.setMaxWidth(Double.MAX_VALUE);

        card.getChildren().addAll(nameLabel, priceLabel, descLabel);

        // 分隔线
        Separator sep = new Separator();
        sep.getStyleClass().add("separator-subtle");
        sep.setMaxWidth(120);
        card.getChildren().add(sep);

        // 权益列表
        VBox featBox = new VBox(6);
        featBox.setAlignment(Pos.TOP_LEFT);
        featBox.setPadding(new Insets(4, 0, 0, 0));
        // One check-mark row is added per feature in list order; an empty list leaves the box
        // empty.
        for (String feat : plan.features) {
            HBox row = new HBox(6);
            row.setAlignment(Pos.CENTER_LEFT);
            Label check = new Label("✓");
            check.getStyleClass().addAll("text-success", "text-sm", "text-bold");
            Label txt = new Label(feat);
            txt.setFont(Font.font("System", 11));
            StyleHelper.addStyleClass(txt, "text-secondary");
            txt.setWrapText(true);
            // Limits each feature label to 100 px inside the 148 px card so long text wraps.
            txt.setMaxWidth(100);
            row.getChildren().addAll(check, txt);
            featBox.getChildren().add(row);
        }
        card.getChildren().add(featBox);

        // 按钮：当前方案=到期时间 + 立即续费 / 更高档=立即升级 / 已拥有=禁用「已升级」/ 免费档=禁用「免费注册」
        if (isCurrent && plan.level > 0) {
            AuthUser user = appState.getCurrentUser();
            if (user != null && user.getExpiredAt() != null) {
                // Keeps at most the first ten characters of the expiry string; shorter strings are
                // shown whole.
                Label expLbl = new Label("到期：" + user.getExpiredAt().substring(0, Math.min(10, user.getExpiredAt().length())));
                expLbl.setStyle("-fx-text-fill: -color-fg-muted; -fx-font-size: 11px; -fx-text-alignment: center;");
                expLbl.setMaxWidth(Double.MAX_VALUE);
                VBox.setMargin(expLbl, new Insets(4, 0, 0, 0));
                card.getChildren().add(expLbl);
            }
            Button renewBtn = new Button("立即续费");
            renewBtn.setMaxWidth(Double.MAX_VALUE);
            renewBtn.getStyleClass().add("btn-primary");
            renewBtn.setOnAction(e -> {
                if (onUpgrade != null) onUpgrade.run();
            });
            VBox.setMargin(renewBtn, new Insets(6, 0, 0, 0));
            card.getChildren().add(renewBtn);
        } else if (isUpgradeable && plan.level > 0) {
            Button btn = new Button("立即升级");
            btn.setMaxWidth(Double.MAX_VALUE);
            btn.getStyleClass().add("btn-primary");
            btn.setOnAction(e -> {
                if (onUpgrade != null) onUpgrade.run();
            });
            VBox.setMargin(btn, new Insets(6, 0, 0, 0));
            card.getChildren().add(btn);
        } else if (isAlreadyOwned && plan.level > 0) {
            Button alreadyBtn = new Button("已升级");
            alreadyBtn.setMaxWidth(Double.MAX_VALUE);
            alreadyBtn.setDisable(true);
            alreadyBtn.getStyleClass().add("btn-outline");
            alreadyBtn.setStyle("-fx-opacity: 0.5;");
            VBox.setMargin(alreadyBtn, new Insets(6, 0, 0, 0));
            card.getChildren().add(alreadyBtn);
        } else if (isFree && userLevel <= 1) {
            Button freeBtn = new Button("免费注册");
            freeBtn.setMaxWidth(Double.MAX_VALUE);
            freeBtn.setDisable(true);
            freeBtn.getStyleClass().add("btn-outline");
            VBox.setMargin(freeBtn, new Insets(6, 0, 0, 0));
            card.getChildren().add(freeBtn);
        }

        return card;
    }

    /**
     * 邀请好友会员奖励区。
     *
     * <p>先用 {@link #REFERRAL_TIERS} 渲染默认档位，再后台拉取 /api/v1/referral/rules-public
     * 刷新档位与奖励说明；活动关闭时整段隐藏。</p>
     */
    private VBox buildReferralSection() {
        VBox box = new VBox(12);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(18, 20, 18, 20));
        // 金色渐变背景 + 金色边框
        box.setStyle(
                "-fx-background-color: linear-gradient(to right, #FFF8E1, #FFECB3);" +
                "-fx-background-radius: 10;" +
                "-fx-border-color: #F5C542; -fx-border-radius: 10;");
        // Stored before any await so the loader started at the end of this method can hide or
        // re-show this exact box.
        referralBox = box;

        Label title = new Label("🎁 邀请好友，免费领会员");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.setStyle("-fx-text-fill: #3D2C00;");

        Label subtitle = new Label("邀请好友注册使用，邀得越多奖励越长");
        subtitle.setFont(Font.font("System", 12));
        subtitle.setStyle("-fx-text-fill: #5D4700;");

        // 档位行
        referralTierBox = new HBox(12);
        referralTierBox.setAlignment(Pos.CENTER);
        // Draws the three fallback tiers straight away; the loader may replace them later.
        renderReferralTiers(REFERRAL_TIERS); // 先渲染默认档位，拉取成功后刷新

        referralNoteLabel = new Label("好友注册即得黄金会员体验版 · 以活动页实际规则为准");
        referralNoteLabel.setFont(Font.font("System", 11));
        referralNoteLabel.setStyle("-fx-text-fill: #8A6D00;");
        referralNoteLabel.setTextAlignment(TextAlignment.CENTER);

        // 立即邀请：已登录走邀请回调，未登录走升级回调
        Button createBtn = new Button("立即邀请 →");
        createBtn.setStyle(
                "-fx-background-color: #3D2C00; -fx-text-fill: #F5C542;" +
                "-fx-font-size: 13; -fx-font-weight: bold;" +
                "-fx-background-radius: 6; -fx-cursor: hand; -fx-padding: 6 24 6 24;");
        // Login state is checked at click time, so the button follows sign-in changes made after
        // the page was built.
        createBtn.setOnAction(e -> {
            AuthUser user = appState.getCurrentUser();
            if (user != null && user.isLoggedIn()) {
                if (onInvite != null) {
                    onInvite.run();
                }
            } else {
                if (onUpgrade != null) {
                    onUpgrade.run();
                }
            }
        });

        box.getChildren().addAll(title, subtitle, referralTierBox, referralNoteLabel, createBtn);

        // 拉取动态规则：档位（threshold+name）+ 被邀请人奖励文案 + 活动开关
        BackgroundTasks.runBackground(this::loadReferralRules);
        return box;
    }

    /** GET /api/v1/referral/rules-public → 渲染档位 + 奖励说明；任一异常保留 fallback。
     *  - data 为对象：{@code { activityEnabled, inviteeReward:{text,enabled}, rules:[{threshold,name}] }}
     *  - data 为数组：直接当作 rules */
    private void loadReferralRules() {
        try {
            String json = apiClient.getJson("/api/v1/referral/rules-public");
            JsonNode root = JsonUtils.getMapper().readTree(json);
            if (!root.path("success").asBoolean(false)) return;
            JsonNode data = root.path("data");
            // When data is an array, or the flag is absent, this reads as true, so the section
            // stays visible.
            boolean actEnabled = data.path("activityEnabled").asBoolean(true);
            activityEnabled = actEnabled;
            if (!actEnabled) {
                // 活动关闭：隐藏整段
                Platform.runLater(() -> {
                    if (referralBox != null) referralBox.setVisible(false);
                    if (referralBox != null) referralBox.setManaged(false);
                });
                return;
            }
            // Both response shapes are accepted: a bare array of rules, or an object holding a
            // rules array.
            JsonNode rules = data.isArray() ? data : data.path("rules");
            if (!rules.isArray() || rules.isEmpty()) return;
            List<ReferralTier> tiers = new ArrayList<>();
            for (JsonNode m : rules) {
                int threshold = m.path("threshold").asInt(0);
                // A zero, missing or negative threshold skips the entry; if nothing remains, the
                // fallback tiers stay.
                if (threshold <= 0) continue;
                // An entry with no name is shown with the generic member reward text.
                tiers.add(new ReferralTier(threshold, m.path("name").asText("会员")));
            }
            if (tiers.isEmpty()) return;
            // 被邀请人奖励文案（仅 enabled 且文本非空时替换）
            final String note;
            JsonNode invitee = data.path("inviteeReward");
            // The note changes only if the reward is enabled and has text; otherwise the default
            // note stays.
            if (invitee.path("enabled").asBoolean(false)) {
                String text = invitee.path("text").asText("");
                note = text.isEmpty() ? null : "好友注册即得" + text + " · 以活动页实际规则为准";
            } else {
                note = null;
            }
            // Shows the box again in case an earlier load had hidden it, then swaps the tiers and
            // note together on the FX thread.
            Platform.runLater(() -> {
                if (referralBox != null) referralBox.setVisible(true);
                if (referralBox != null) referralBox.setManaged(true);
                renderReferralTiers(tiers);
                if (note != null) referralNoteLabel.setText(note);
            });
        } catch (Exception e) {
            LOG.debug("[MembershipView] 邀请档位拉取失败，保留兜底：{}", e.getMessage());
        }
    }

    /** 渲染档位卡片：邀 N 人 → 得奖励名。 */
    private void renderReferralTiers(List<ReferralTier> tiers) {
        // Clearing first lets this run repeatedly, for fallback and then fetched tiers, without
        // duplicating cards. For example, threshold 3 renders "邀 3 人" above "得" plus the tier
        // name.
        referralTierBox.getChildren().clear();
        for (ReferralTier tier : tiers) {
            VBox card = new VBox(4);
            card.setAlignment(Pos.CENTER);
            card.setPadding(new Insets(10, 16, 10, 16));
            card.setStyle("-fx-background-color: white;" +
                    "-fx-background-radius: 8;" +
                    "-fx-border-color: #F5C542; -fx-border-radius: 8;");
            Label numLbl = new Label("邀 " + tier.threshold + " 人");
            numLbl.setFont(Font.font("System", FontWeight.BOLD, 13));
            numLbl.setStyle("-fx-text-fill: #3D2C00;");
            Label rewardLbl = new Label("得" + tier.name);
            rewardLbl.setFont(Font.font("System", 11));
            rewardLbl.setStyle("-fx-text-fill: #8A6D00;");
            card.getChildren().addAll(numLbl, rewardLbl);
            referralTierBox.getChildren().add(card);
        }
    }

    /** 会员权益全端通用说明 */
    private VBox buildBenefitsNote() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(14, 20, 14, 20));
        box.setStyle("-fx-background-color: -color-accent-subtle; -fx-background-radius: 8;" +
                "-fx-border-color: -color-accent-muted; -fx-border-radius: 8;");
        Label title = new Label("💎 会员权益全端通用");
        title.setFont(Font.font("System", FontWeight.BOLD, 14));
        title.getStyleClass().add("text-theme");
        Label text = new Label(
                "一次付费，多端畅享：同一账号登录移动端 APP（Android）与桌面端（Windows/Linux），会员等级、排盘记录、断事笔记、云同步全部实时互通。\n" +
                "钻石会员专属：桌面版完整使用权 + 移动端全部高级功能 + 众多案例学习库。");
        text.setFont(Font.font("System", 12));
        text.setStyle("-fx-text-fill: -color-accent-fg;");
        text.setWrapText(true);
        box.getChildren().addAll(title, text);
        return box;
    }

    /** 移动端下载页地址：二维码与超链接均指向此 URL。 */
    private static final String APK_LANDING_URL = "https://app.example/download";

    /**
     * 移动端下载区：本地生成下载页二维码 + 可点击的下载页链接 + 应用市场提示。
     */
    private VBox buildDownloadSection() {
        VBox box = new VBox(10);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20, 20, 20, 20));
        box.setStyle("-fx-background-color: #F5F5F5; -fx-background-radius: 8;" +
                "-fx-border-color: #E0E0E0; -fx-border-radius: 8;");

        Label title = new Label("📱 下载移动端 APP（Android）");
        title.setFont(Font.font("System", FontWeight.BOLD, 15));
        title.getStyleClass().add("text-primary");

        HBox row = new HBox(24);
        row.setAlignment(Pos.CENTER);

        // 左：下载页二维码
        ImageView qrView = new ImageView(QrCodeGenerator.generate(APK_LANDING_URL, 200));
        qrView.setFitWidth(180);
        qrView.setFitHeight(180);
        qrView.setSmooth(false);
        StackPane qrBox = new StackPane(qrView);
        qrBox.setMinSize(180, 180);
        qrBox.setStyle("-fx-background-color: white; -fx-background-radius: 6;" +
                "-fx-border-color: #E0E0E0; -fx-border-radius: 6;");

        // 右：说明文字 + 下载页链接
        VBox textBox = new VBox(10);
        textBox.setAlignment(Pos.CENTER_LEFT);
        Label step1 = new Label("☝ 用手机扫描左侧二维码下载 APK 安装包");
        step1.setFont(Font.font("System", 13));
        step1.getStyleClass().add("text-secondary");
        Label step2 = new Label("或在手机浏览器访问官网：");
        step2.setFont(Font.font("System", 12));
        step2.getStyleClass().add("text-secondary");
        Hyperlink urlLink = new Hyperlink(APK_LANDING_URL);
        urlLink.setFont(Font.font("System", 13));
        // Desktop browsing can throw, for example where the platform does not support it; the
        // error is logged and the link does nothing.
        urlLink.setOnAction(e -> {
            // 用系统默认浏览器打开下载页
            try {
                Desktop.getDesktop().browse(URI.create(APK_LANDING_URL));
            } catch (Exception ex) {
                LOG.warn("无法打开浏览器: {}", ex.getMessage());
            }
        });
        Label step3 = new Label(
                "📲 也可在各大手机应用市场搜索「青禾排盘」下载：腾讯应用宝 · 百度手机助手 · VIVO 应用商店 · OPPO 软件商店 · 小米应用商店 · 华为应用市场，后续将上架更多应用市场。");
        step3.setFont(Font.font("System", 11));
        step3.setStyle("");
        step3.getStyleClass().add("text-secondary");
        step3.setWrapText(true);
        step3.setMaxWidth(380);
        Label step4 = new Label("· 会员权益全端通用，手机端/桌面端排盘记录自动同步");
        step4.setFont(Font.font("System", 11));
        step4.getStyleClass().add("text-light");
        Label step5 = new Label("✓ 本应用已通过国家互联网信息办公室算法备案、工信部 ICP 备案及公安网安备案");
        step5.setFont(Font.font("System", 10));
        step5.setStyle("");
        step5.getStyleClass().add("text-secondary");
        step5.setWrapText(true);
        step5.setMaxWidth(380);
        textBox.getChildren().addAll(step1, step2, urlLink, step3, step4, step5);

        row.getChildren().addAll(qrBox, textBox);
        box.getChildren().add(title);
        box.getChildren().add(row);
        return box;
    }

    /**
     * 底部统一升级入口：「立即升级会员 →」按钮 + 会员等级与支付说明。
     */
    private VBox buildUpgradeFooter() {
        VBox box = new VBox(14);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(24, 0, 0, 0));

        Separator separator = new Separator();
        separator.setMaxWidth(800);
        box.getChildren().add(separator);

        Button upgradeBtn = new Button("立即升级会员 →");
        upgradeBtn.setPrefWidth(280);
        upgradeBtn.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        upgradeBtn.getStyleClass().add("btn-primary");
        // Same callback as the other upgrade buttons, so the footer does nothing until
        // setOnUpgrade is called.
        upgradeBtn.setOnAction(e -> {
            if (onUpgrade != null) {
                onUpgrade.run();
            }
        });
        box.getChildren().add(upgradeBtn);

        Label notice = new Label(
                "会员等级：注册用户（免费）→ 黄金会员 → 钻石会员\n" +
                "点击上方按钮即可进入会员中心微信扫码支付；具体价格与权益以上方套餐卡片为准");
        notice.setFont(Font.font("System", 12));
        notice.getStyleClass().add("text-light");
        notice.setTextAlignment(TextAlignment.CENTER);
        box.getChildren().add(notice);

        return box;
    }

    /** 重新构建页面并重新拉取套餐与权益矩阵 */
    public void refresh() {
        // Rebuilds every section from the start, including a new referral fetch, and then reloads
        // plans and benefits. Rebuilds still pending from earlier loads act on the new planGrid,
        // because refreshPlanCards reads the field when it runs.
        buildUi();
        BackgroundTasks.runBackground(this::loadPlans);
        BackgroundTasks.runBackground(this::loadBenefitMatrix);
    }

    // ─── 方案数据结构 ─────────────────────────────
    private static class MembershipPlan {
        final String name;
        /** 方案等级（-1=黄金体验版 / 1=注册 / 2=黄金 / 3=钻石） */
        final int level;
        final String priceLabel;
        final String description;
        final String accentColor;
        final String backgroundColor;
        final String textColor;
        final List<String> features;
        final boolean recommended;

        MembershipPlan(String name, int level, String priceLabel, String description,
                       String accentColor, String backgroundColor, String textColor,
                       List<String> features, boolean recommended) {
            this.name = name;
            this.level = level;
            this.priceLabel = priceLabel;
            this.description = description;
            this.accentColor = accentColor;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.features = features;
            this.recommended = recommended;
        }
    }
}
