/*
 * Builds and shows a modal window that lists legal texts and privacy actions as clickable card
 * rows inside one scrolling column. The constructor records the owner window, two callbacks and
 * whether a user is logged in at that moment, and show() then assembles the rows in a fixed order
 * and opens the window. Document rows open a read-only text dialog, and the link row hands a URL
 * to the system browser. The revoke and delete rows close this window before running the matching
 * callback, so account changes are left to the caller. show() must run first, because every row
 * handler uses the stage it creates.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.model.AppState;

import java.awt.Desktop;
import java.net.URI;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * 隐私中心窗口（隐私政策与协议）
 *
 * 包含：
 *  - 用户协议、隐私政策全文与摘要
 *  - 官网隐私政策页面链接
 *  - 个人信息收集清单、第三方信息共享清单
 *  - 个人信息浏览与导出指引
 *  - 撤回隐私政策授权
 *  - 注销账号（仅登录时显示）
 */
public class PrivacyCenterView {

    /**
     * Shown as the link row's subtitle and passed unchanged to openInBrowser when that row is
     * clicked.
     */
    private static final String PRIVACY_URL = "https://qinghe-app.example/privacy.html";

    /**
     * Owner of the privacy stage, and, when non-null, the anchor for its starting position.
     */
    private final Stage owner;
    /**
     * Run after this window closes when the delete row is clicked; the deletion itself is left to
     * the caller.
     */
    private final Runnable onAccountDeleted;
    /**
     * Run only when the revoke confirmation returns the custom confirm button, after this window
     * closes.
     */
    private final Runnable onConsentRevoked;
    /**
     * Snapshot taken at construction; a later login or logout does not change whether show() adds
     * the delete row.
     */
    private final boolean loggedIn;
    /**
     * Null until show() runs; rows are only built inside show() after this is assigned, so their
     * handlers and child dialogs always find a stage to own or close.
     */
    private Stage privacyStage;

    public PrivacyCenterView(Stage owner, Runnable onAccountDeleted, Runnable onConsentRevoked) {
        this.owner = owner;
        this.onAccountDeleted = onAccountDeleted;
        this.onConsentRevoked = onConsentRevoked;
        // The null check runs first so isLoggedIn() is only called on an existing user; a null
        // user counts as logged out.
        this.loggedIn = AppState.getInstance().getCurrentUser() != null
                && AppState.getInstance().getCurrentUser().isLoggedIn();
    }

    /**
     * Each call creates a new stage and replaces privacyStage, so handlers always act on the
     * newest window.
     */
    public void show() {
        privacyStage = new Stage();
        privacyStage.setTitle("隐私政策与协议");
        privacyStage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application until this one
        // closes.
        privacyStage.initModality(Modality.APPLICATION_MODAL);

        VBox root = new VBox(0);
        StyleHelper.addStyleClass(root, "settings-root");
        // Minimum width keeps the card rows from collapsing when the window is narrowed.
        root.setMinWidth(520);

        ScrollPane scroll = new ScrollPane();
        scroll.setFitToWidth(true);
        // With fit-to-width on and the horizontal bar off, the content is held to the viewport
        // width and never scrolls sideways.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        StyleHelper.addStyleClass(scroll, "settings-scroll");

        // Spacing 0, so vertical gaps come only from padding, style classes and the explicit
        // spacers.
        VBox content = new VBox(0);
        content.getStyleClass().add("settings-content");

        // ===== 协议与政策 =====
        content.getChildren().add(createSectionHeader("协议与政策"));
        // Full text is passed as a text block, whose common indentation Java strips; it is
        // captured by the row and only shown when clicked. Every document row here passes false
        // for isDanger, so titles keep the default style.
        content.getChildren().add(createDocumentRow("用户协议", "服务条款与使用规则",
                """
                青禾命理工具用户协议

                版本号：V1.0　发布/生效日期：2026年8月27日

                一、协议主体与接受

                1. 本协议由您与青禾软件工作室（个体工商户，经营者：张明，统一社会信用代码：000000000000000000，注册地址：某省某市某区示例路1号，以下简称"我们"）就使用"青禾命理工具"（以下简称"本应用"）所订立。

                2. 本应用提供八字排盘、紫微斗数、奇门遁甲、命卦推算等传统易学研究功能。您在登录/注册界面勾选同意，或实际使用本应用，即视为已阅读并接受本协议。

                3. 本应用面向年满18周岁的成年人，不向不满18周岁的未成年人提供服务。若您未满18周岁，请立即停止注册和使用。

                二、账号注册与使用

                1. 注册需提供用户名和密码，昵称、邮箱为选填。我们不收集您的手机号码。请妥善保管账号密码，因您主动泄露导致的损失由您自行承担。

                2. 您不得利用本应用从事违法违规活动，不得攻击、干扰服务器或尝试侵入他人账号，否则我们有权限制或终止向您提供服务。

                3. 您可随时在"设置 → 隐私与协议 → 注销账号"中注销账号，注销后账号数据将被永久删除且不可恢复（详见《隐私政策》）。

                三、服务内容与免责

                1. 本应用提供的全部排盘结果与断事笔记功能仅作学术研究与文化交流用途，不构成任何形式的决策建议（包括但不限于婚姻、事业、投资、医疗等）。

                2. 易学文化存在不同流派与师承，算法结果不代表唯一正确版本。您应基于自身判断做出决策，本应用不对依赖排盘结果产生的后果承担责任。

                3. 因网络故障、设备问题或不可抗力导致的服务中断，本应用不承担责任。

                四、会员服务

                1. 会员通过微信支付购买（支付由财付通支付科技有限公司提供），具体套餐与价格以购买页展示为准。

                2. 会员到期后您的数据仍会保留，仅高级功能（紫微斗数、奇门遁甲、命卦、云同步、四柱修正等）受限，续费后自动恢复。

                五、知识产权

                本应用的软件、算法实现、界面设计与文案的相关权利归我们所有，未经许可不得复制、反编译或用于商业分发。

                六、协议变更

                本协议可能适时修订，重大变更将在应用内显著提示并重新征得您同意。

                七、联系我们

                客服邮箱：support@qinghe-app.example
                隐私与个人信息：privacy@qinghe-app.example
                商务合作：support@qinghe-app.example

                © 2026 青禾软件工作室
                """, false));
        // Same pattern as the agreement row: title, one-line subtitle, and the full text shown in
        // the read-only dialog on click.
        content.getChildren().add(createDocumentRow("隐私政策", "个人信息处理完整说明",
                """
                青禾命理工具隐私政策

                版本号：V1.0　发布日期：2026年8月27日　生效日期：2026年8月27日

                一、引言

                青禾命理工具（以下简称"本应用""我们"）是一款提供八字排盘、紫微斗数、奇门遁甲、命卦推算等传统易学研究功能的工具软件，提供 Windows/macOS/Linux 桌面应用、Android 移动应用及官方网站（https://qinghe-app.example）。本应用由青禾软件工作室（个体工商户，经营者张明，统一社会信用代码 000000000000000000，注册地址：某省某市某区示例路1号）运营与开发。

                本政策说明我们在您使用本应用过程中如何收集、使用、存储、共享和保护您的个人信息，以及您享有的权利。您在登录/注册界面勾选同意，或主动使用相关功能，即表示同意本政策。本应用提供游客模式：无需注册、无需授予敏感权限即可使用基础排盘功能，游客数据仅保存在设备本地，不会上传服务器。

                二、信息收集方（个人信息处理者）

                本应用的运营者与开发者均为青禾软件工作室，具体信息如下：
                运营者：青禾软件工作室（个体工商户）
                开发者：青禾软件工作室
                经营者（负责人）：张明
                统一社会信用代码：000000000000000000
                经营场所/注册地址：某省某市某区示例路1号
                官方网站：https://qinghe-app.example
                个人信息保护专用邮箱：privacy@qinghe-app.example
                客服支持邮箱：support@qinghe-app.example（1-2 个工作日内回复）
                商务合作邮箱：support@qinghe-app.example
                我们将在核验您身份后15个工作日内回复。

                三、适用范围

                本政策适用于本应用桌面客户端、移动客户端与官方网站。不适用于微信支付时财付通提供的支付服务（适用财付通隐私政策）。本应用不含第三方广告。

                四、我们如何收集和使用个人信息

                （一）游客模式：排盘所需的出生时间、性别、出生地等由您主动输入，仅保存在本地（桌面端本地数据文件、移动端 SQLCipher 加密数据库），不上传服务器。

                （二）注册登录：
                1. 用户名、密码（必填）：用于账号创建与认证，密码采用 BCrypt 单向哈希存储；
                2. 昵称、邮箱（选填）：昵称用于展示，邮箱仅用于找回密码；
                3. 我们不收集您的手机号码。

                （三）排盘研究与云同步：登录后，您主动录入的排盘参数与结果、客户档案、断事笔记、分组与偏好将通过 HTTPS 加密同步至服务器，供多端查看。您可使用化名，我们不将其用于其他目的。

                （四）会员支付：本应用接入微信支付 SDK（微信开放平台提供的支付接口）用于会员购买，由您在微信支付页面完成付款。为保障支付安全与风控，SDK 会收集设备信息（设备型号、操作系统版本）和网络信息（网络类型），不收集您的排盘内容与客户档案。我们不收集支付账号、银行卡号，仅保存订单号、商品、金额、支付状态与流水号。

                （五）匿名产品分析（默认关闭）：仅当您在设置中主动开启后，我们才通过自有服务器收集匿名的功能使用频次、页面访问统计，使用随机 UUID，不关联您的账号、姓名或设备标识符，不涉及排盘内容，可随时关闭。

                （六）服务日志：为安全防护与故障排查，服务器记录 IP 地址、访问时间、请求路径、登录审计信息，保留不超过6个月。

                （七）设备权限：本应用桌面端不申请任何系统敏感权限；移动客户端仅申请网络访问（INTERNET）与网络状态（ACCESS_NETWORK_STATE）权限，不申请定位、通讯录、相机、相册、麦克风、短信、电话、设备标识符（IMEI/OAID）等敏感权限。出生地由您在城市列表手动选择，不读取设备位置。

                五、个人信息收集清单

                1. 账户信息：用户名、密码哈希（必要）；昵称、邮箱（选填）；
                2. 命理信息：出生年月日时、性别、手选出生地（经纬度）、排盘结果（使用排盘功能所必需，由您主动输入）；
                3. 客户档案：姓名/化名、出生信息、分类、备注、断事笔记（由您主动录入）；
                4. 偏好设置：主题、排盘参数、分组分类；
                5. 订单信息：订单号、套餐、金额、支付状态、流水号；
                6. 日志信息：IP、访问时间、请求路径、登录审计（保留不超过6个月）；
                7. 匿名分析：随机 UUID、功能使用频次（默认关闭，主动开启后收集）；
                8. 支付风控信息（由微信支付 SDK 收集）：设备信息（设备型号、操作系统版本）、网络信息（网络类型），用于支付安全与风控。

                除此之外，我们不收集手机号、通讯录、位置、相册、相机、麦克风、短信、通话记录、设备唯一标识符等信息。

                六、Cookie 与同类技术

                本应用客户端不使用 Cookie，登录令牌加密存储在本地，退出或注销后清除。官网为纯静态页面，不使用 Cookie 及第三方追踪脚本。

                七、委托处理、共享、转让、公开披露

                1. 微信支付（财付通支付科技有限公司）：本应用接入微信支付 SDK 用于会员购买。SDK 收集设备信息（设备型号、操作系统版本）和网络信息（网络类型）用于支付安全与风控；服务器向微信支付下单接口提供商户订单号、支付金额、时间戳。我们不向微信支付提供您的姓名、手机号与排盘内容；支付操作由财付通依其隐私政策处理。
                2. 我们不会出售您的个人信息；未接入广告、推送、第三方统计、云存储等 SDK，微信支付 SDK 仅用于支付；匿名分析为自研，数据仅发往自有服务器。
                3. 除合并、收购等法定承继情形外不转让您的信息；除获得您单独同意或法律法规强制要求外，不公开披露。

                八、信息存储与保护

                1. 存储于中华人民共和国境内服务器，不进行跨境传输；
                2. HTTPS 加密传输，移动端 SQLCipher 本地加密，密码 BCrypt 哈希；
                3. JWT 接口鉴权、管理操作留痕、授权人员最小必要访问；
                4. 业务数据在账号存续期保留；删除或注销后立即删除或匿名化。依据《电子商务法》，支付订单等交易凭证依法保留不少于三年，注销后该等数据不再关联您的真实身份；日志保留不超过6个月。

                九、您的权利

                1. 查阅、复制：应用内查看账户与档案，或邮件申请个人信息副本；
                2. 更正、补充：账户资料页可修改昵称、邮箱，可随时改密码；
                3. 删除：可删除单条记录，或注销账号删除全部信息；
                4. 撤回同意：退出登录即停止联网处理；撤回不影响撤回前已进行处理的效力；
                5. 关闭匿名分析：设置开关随时关闭；
                6. 投诉举报：可联系我们，或向网信、市场监管部门举报。
                我们将在核验身份后15个工作日内回复，原则上不收费。

                十、账号注销

                路径：设置 → 隐私与协议 → 注销账号 → 阅读提示并确认。
                注销后：账户信息及全部排盘记录、客户档案、断事笔记、分组偏好立即永久删除或匿名化，不可恢复；本机本地数据同步擦除；会员权益失效；支付订单凭证依法保留但不再关联真实身份。注销后可用新用户名重新注册。遇问题可联系 privacy@qinghe-app.example。

                十一、未成年人保护

                本应用为面向年满18周岁成年人的易学研究工具，不向不满18周岁的未成年人提供服务。若您未满18周岁，请立即停止注册和使用本应用。我们不主动收集未成年人信息；若监护人发现未成年人未经同意使用本应用或提交了个人信息，可联系我们核实后删除。

                十二、敏感个人信息特别说明

                出生时间、出生地等命理信息可能与您或他人身份相关联。我们仅为排盘计算、真太阳时换算与记录保存之必要处理，本地加密存储、HTTPS 加密传输，注销时立即删除，不用于用户画像、商业营销或向第三方提供。建议客户档案使用化名，录入他人信息前请先获得本人同意。

                十三、政策更新

                政策可能适时修订，重大变更将通过应用内提示、弹窗等方式通知并重新征得您同意。历史版本可向 privacy@qinghe-app.example 索取。

                十四、联系我们

                个人信息保护：privacy@qinghe-app.example
                客服支持：support@qinghe-app.example
                商务合作：support@qinghe-app.example
                核验身份后15个工作日内回复。未获妥善解决的，您可向网信或市场监管部门投诉举报。

                © 2026 青禾软件工作室
                """, false));
        // The summary repeats points of the full policy as separate text, so editing one text does
        // not update the other.
        content.getChildren().add(createDocumentRow("隐私政策摘要", "一分钟快速了解核心要点",
                """
                隐私政策摘要（V1.0）

                一、我们收集什么？
                - 账户信息：用户名、密码（BCrypt 加密）为必填；昵称、邮箱为选填；不收集手机号。
                - 命理信息：您主动输入的出生时间、性别、手选出生地、排盘结果，及客户档案、断事笔记。
                - 订单信息：订单号、金额、支付状态（微信支付）。
                - 日志信息：IP、访问时间（保留不超过6个月）。
                - 匿名分析：默认关闭，主动开启后仅收集随机 UUID 与功能使用统计。
                - 移动端微信开放平台 SDK 信息：仅在您使用微信登录、分享到微信好友/朋友圈、跳转微信小程序/客服、一次性订阅消息时，由 SDK 采集设备信息、设备标识符、网络信息与日志；不使用上述功能则不触发采集。
                - 除移动端微信 SDK 依功能采集外，我们自身不收集设备标识符、通讯录、位置、相册等信息；桌面端不申请任何系统敏感权限。

                二、我们如何使用？
                - 仅用于排盘计算、记录保存、多端云同步、会员开通与安全防护；
                - 微信登录仅用于创建/登录账号（仅取得 openid/unionid），分享内容由您主动确认后发送；
                - 不提供个性化推荐，不展示商业广告，不进行用户画像营销。

                三、我们如何保护？
                - HTTPS 加密传输；移动端 SQLCipher 本地加密；密码 BCrypt 哈希；
                - 数据存储于境内服务器；游客模式数据仅存本地。

                四、是否共享给第三方？
                - 不出售个人信息，未接入广告/推送/统计/云存储 SDK；
                - 接入微信支付 SDK（财付通）用于会员购买，SDK 收集设备信息、网络信息用于支付风控，服务器仅共享订单号与金额，不共享排盘与客户档案；
                - 移动端接入微信开放平台 SDK（深圳市腾讯计算机系统有限公司）用于微信登录、分享、小程序/客服跳转与订阅消息，详见《第三方信息共享清单》。

                五、您的权利
                - 查阅、更正、删除、导出个人信息；
                - 设置中撤回授权、关闭匿名分析；
                - 设置 → 隐私政策与协议 → 注销账号，数据立即删除、不可恢复；
                - 联系邮箱：privacy@qinghe-app.example（15个工作日内回复）。

                完整内容请查看《隐私政策》全文。
                """, false));
        // The only row that leaves the application; its subtitle is the raw URL.
        content.getChildren().add(createLinkRow("官网隐私政策页面", PRIVACY_URL));

        // A fixed 16-pixel gap separates the documents section from the personal information
        // section.
        content.getChildren().add(createSpacer(16));
        content.getChildren().add(createSectionHeader("个人信息管理"));
        content.getChildren().add(createDocumentRow("个人信息收集清单", "我们收集哪些信息",
                """
                个人信息收集清单（V1.0）

                一、账户信息
                1. 用户名：登录与账号标识（必填）
                2. 密码：账号认证（必填，BCrypt 单向哈希存储，我们无法获知明文）
                3. 昵称：界面展示（选填）
                4. 邮箱：找回密码（选填）
                5. 我们不收集手机号码

                二、命理信息（由您主动输入，使用排盘功能所必需）
                1. 出生年月日时：用于八字、紫微、奇门等排盘计算
                2. 性别：用于排盘规则推算
                3. 出生地：您在城市列表手动选择，换算经纬度用于真太阳时校正；不读取设备定位
                4. 排盘结果：基于上述参数生成的盘面内容

                三、客户档案与笔记（由您主动录入）
                1. 姓名（建议使用化名）、出生信息、分类标签、备注
                2. 断事笔记内容
                3. 分组与偏好设置（主题、排盘参数等）

                四、订单信息（购买会员时）
                1. 订单号、套餐、金额、支付状态、微信支付流水号
                2. 不收集支付账号、银行卡号

                五、日志信息（联网服务自动生成）
                1. IP 地址、访问时间、请求路径、登录成功/失败审计
                2. 仅用于安全防护与故障排查，保留不超过6个月

                六、匿名分析（默认关闭）
                1. 仅在您于"设置 → 通用 → 允许匿名产品分析"主动开启后收集
                2. 内容：随机匿名 UUID、功能使用频次、页面访问
                3. 不关联账号、姓名、设备标识符，不涉及排盘内容，可随时关闭

                七、支付风控信息（由微信支付 SDK 收集）
                1. 设备信息：设备型号、操作系统版本
                2. 网络信息：网络类型
                3. 用途：支付安全校验与风险控制
                4. 收集场景：发起微信支付时由 SDK 自动收集（桌面端为浏览器打开支付页扫码支付）

                八、移动端微信开放平台 SDK 信息（由 SDK 在对应功能中收集）
                1. 设备信息：设备型号、操作系统版本、设备标识符
                2. 网络信息：网络类型、IP 地址
                3. 日志信息：SDK 运行日志
                4. 用途：微信登录、内容分享至微信好友/朋友圈、跳转微信小程序/微信客服、一次性订阅消息授权及安全风控
                5. 收集场景：仅在您主动使用上述功能时采集；未安装微信或不使用相关功能时不触发；桌面端不涉及
                6. 微信登录场景下，我们的服务器仅取得 openid、unionid 用于账号登录，不获取微信昵称、头像、手机号与好友关系

                九、我们不收集的信息
                除上述微信支付/移动端微信开放平台 SDK 依功能需要采集的信息外，我们自身不收集手机号、通讯录、精确位置、相册、相机、麦克风、短信、通话记录、日历、设备唯一标识符（IMEI/OAID 等）。桌面端不申请任何系统敏感权限；移动应用仅申请网络访问与网络状态两项权限。

                十、信息来源
                1. 您主动提供（注册、排盘、档案录入、分享内容确认、订阅授权确认）
                2. 使用联网服务过程中自动生成（日志）
                3. 微信支付 SDK 自动收集（支付风控信息）
                4. 移动端微信开放平台 SDK 自动收集（设备、网络与日志信息）

                十一、数据保留
                1. 业务数据在账号存续期间保留，您可随时单条删除
                2. 注销账号后立即删除或匿名化，不可恢复
                3. 支付订单凭证依《电子商务法》保留不少于三年，注销后不再关联真实身份
                4. 日志保留不超过6个月
                """, false));
        content.getChildren().add(createDocumentRow("第三方信息共享清单", "微信支付/微信 SDK 共享说明",
                """
                第三方信息共享清单（V1.0）

                一、微信支付（财付通支付科技有限公司，微信开放平台）

                1. 使用场景：您购买会员、发起微信支付时（桌面端使用电脑/手机浏览器打开支付页扫码完成支付）。
                2. 接入方式：本应用通过微信支付接口发起支付请求，由您在微信支付页面完成付款。
                3. SDK 收集的信息（由 SDK 直接采集，用于支付安全与风控）：
                   - 设备信息：设备型号、操作系统版本
                   - 网络信息：网络类型
                4. 服务器下单共享的信息：商户订单号、支付金额、时间戳。
                5. 不共享的信息：您的姓名、手机号、邮箱、排盘记录、客户档案、断事笔记等均不会提供给微信支付。
                6. 使用目的：完成支付、对账与风险控制。
                7. 财付通隐私政策：https://www.tenpay.com/v3/helpcenter/low/privacy.shtml （财付通支付科技有限公司，免登录可查阅）。
                   付款环节的信息处理由财付通处理，受其隐私政策约束。

                二、移动端微信开放平台 SDK（深圳市腾讯计算机系统有限公司，仅移动 App）

                1. SDK 名称：微信开放平台 SDK（Android 端通过 fluwx 插件接入微信 OpenSDK）；桌面端不接入。
                2. 使用场景（均由您主动触发）：
                   - 微信登录：使用微信账号快捷登录本应用；
                   - 内容分享：将排盘文本摘要或排盘截图发送给微信好友、微信群或分享至朋友圈；
                   - APP 跳转微信小程序：从本应用跳转至指定微信小程序；
                   - APP 跳转微信客服：从本应用跳转至微信客服会话；
                   - 一次性订阅消息：经您同意后获得向您发送一条服务通知的授权。
                3. SDK 收集/处理的信息（由 SDK 直接采集）：
                   - 设备信息：设备型号、操作系统版本、设备标识符；
                   - 网络信息：网络类型、IP 地址；
                   - 日志信息：SDK 运行与崩溃日志。
                4. 我们的服务器与微信开放平台交互的信息：微信登录时仅发送一次性授权 code、接收 openid/unionid；订阅消息授权时接收 openid 回执用于发送一条服务通知；分享、跳转小程序/客服场景不向微信开放平台提供您的个人资料。
                5. 不共享的信息：您的排盘记录、客户档案、断事笔记、手机号、邮箱等不会提供给微信开放平台；分享内容由您确认后通过微信通道发送。
                6. 使用目的：实现微信登录认证、内容分享、小程序/客服跳转、订阅消息授权与发送，以及接口安全与风控。
                7. 收集时机：仅在您主动使用上述功能且设备已安装微信时；不使用则不采集。
                8. 第三方隐私政策：https://privacy.qq.com/policy/tencent-privacypolicy （腾讯隐私保护指引）。

                三、法律要求

                依据法律法规规定，或司法、行政机关依法提出的强制性要求，我们可能配合提供必要信息，但将严格审查其合法性与范围。

                四、其他说明

                1. 我们不出售您的个人信息；
                2. 本应用未接入广告联盟、消息推送、第三方数据统计、云存储等其他 SDK；
                3. 匿名使用分析为我们自研功能，数据仅发送至自有服务器，不经手任何第三方分析公司；
                4. 除合并、收购等法定承继情形外，我们不转让您的个人信息；除获得您单独同意或法律强制要求外，不公开披露。

                本清单将随业务变化及时更新。
                """, false));
        // Like the other document texts this is plain text only, so the settings paths it
        // describes are not clickable.
        content.getChildren().add(createDocumentRow("个人信息浏览与导出", "查阅、更正、删除与副本获取",
                """
                个人信息浏览与导出（V1.0）

                一、信息浏览

                1. 账户信息：设置 → 账户卡片，可查看用户名、昵称、邮箱
                2. 排盘记录：排盘记录标签页中查看
                3. 客户档案与断事笔记：客户列表中查看
                4. 偏好设置：设置页查看

                二、信息更正

                1. 可修改昵称、邮箱（设置 → 账户 → 编辑资料）
                2. 可随时修改密码（设置 → 账户 → 修改密码）
                3. 可修改排盘参数、偏好设置与客户档案内容

                三、信息删除

                1. 可随时删除单条排盘记录、客户档案或断事笔记
                2. 可注销账号删除全部个人信息（见下）

                四、账号注销

                操作路径：设置 → 隐私政策与协议 → 注销账号 → 阅读删除范围提示 → 确认注销。
                注销后：全部账户信息、排盘记录、客户档案、断事笔记、偏好及本地数据立即永久删除或匿名化，不可恢复；会员权益失效；支付订单凭证依法保留但不再关联真实身份。

                五、信息副本获取

                如需个人信息电子副本，可发送邮件至 privacy@qinghe-app.example，我们在核验您的身份后15个工作日内回复处理。

                六、注意事项

                注销前请自行备份需要保留的内容；注销操作不可撤销，注销后需使用新用户名重新注册。
                """, false));
        // The revoke row is added for guests and logged-in users alike; it opens a confirmation
        // instead of acting directly.
        content.getChildren().add(createRevokeRow());

        // The delete row appears only when loggedIn was true at construction.
        if (loggedIn) {
            content.getChildren().add(createDeleteRow());
        }

        content.getChildren().add(createSpacer(16));
        // A plain label, not a link, so the address cannot be clicked.
        Label tip = new Label("如有隐私相关疑问，可联系 privacy@qinghe-app.example");
        StyleHelper.addStyleClass(tip, "text-secondary", "text-small");
        tip.setWrapText(true);
        // Side insets of 20 match the section header padding, so the tip lines up with the
        // headers.
        tip.setPadding(new Insets(12, 20, 16, 20));
        content.getChildren().add(tip);

        scroll.setContent(content);
        // Vgrow lets the scroll pane take all vertical space left in root, so resizing the window
        // resizes the scroll area.
        VBox.setVgrow(scroll, Priority.ALWAYS);
        root.getChildren().add(scroll);

        // Initial size 560 by 620; the width is above root's 520 minimum.
        Scene scene = new Scene(root, 560, 620);
        // Theme stylesheets are attached per scene, so this window and each text dialog add them
        // separately when created.
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        privacyStage.setScene(scene);
        // Offsets the window from the owner's top-left corner, e.g. an owner at (100, 200) places
        // it at (140, 230); with no owner the platform picks the position.
        if (owner != null) {
            privacyStage.setX(owner.getX() + 40);
            privacyStage.setY(owner.getY() + 30);
        }
        // show() returns at once without waiting for the window to close.
        privacyStage.show();
    }

    // ==================== UI 组件 ====================

    private Label createSectionHeader(String text) {
        Label label = new Label(text);
        StyleHelper.addStyleClass(label, "settings-section-header");
        // Unbounded max width lets the header stretch across the column instead of fitting its
        // text.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setPadding(new Insets(18, 20, 8, 20));
        return label;
    }

    /**
     * Builds a clickable card with title, subtitle and arrow; content is captured by the click
     * handler and only shown on click. Passing true for isDanger adds the text-danger class to the
     * title.
     */
    private HBox createDocumentRow(String title, String desc, String content, boolean isDanger) {
        HBox row = createCardRow();
        VBox textBox = new VBox(2);
        Label nameLabel = new Label(title);
        if (isDanger) StyleHelper.addStyleClass(nameLabel, "text-danger");
        Label descLabel = new Label(desc);
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        textBox.getChildren().addAll(nameLabel, descLabel);
        // Hgrow on the text box takes the spare width, which pushes the arrow to the right edge.
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Label arrow = new Label("\u203A");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");
        row.getChildren().addAll(textBox, arrow);

        // Any mouse click opens a new dialog; since that dialog is application modal, a second one
        // cannot be opened from this row while it is showing.
        row.setOnMouseClicked(e -> showTextDialog(title, content));
        row.setCursor(Cursor.HAND);
        return row;
    }

    /**
     * Same layout as a document row, but the subtitle is the URL itself and the click goes to the
     * browser.
     */
    private HBox createLinkRow(String title, String url) {
        HBox row = createCardRow();
        VBox textBox = new VBox(2);
        Label nameLabel = new Label(title);
        Label descLabel = new Label(url);
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        textBox.getChildren().addAll(nameLabel, descLabel);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Label arrow = new Label("\u2197");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");
        row.getChildren().addAll(textBox, arrow);

        row.setOnMouseClicked(e -> openInBrowser(url));
        row.setCursor(Cursor.HAND);
        return row;
    }

    /**
     * Fixed title and subtitle; clicking goes through confirmRevoke rather than a text dialog.
     */
    private HBox createRevokeRow() {
        HBox row = createCardRow();
        VBox textBox = new VBox(2);
        Label nameLabel = new Label("撤回隐私政策授权");
        Label descLabel = new Label("退出登录并停止基于账号的联网处理，云端数据保留");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        textBox.getChildren().addAll(nameLabel, descLabel);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Label arrow = new Label("\u203A");
        StyleHelper.addStyleClass(arrow, "text-secondary", "text-large");
        row.getChildren().addAll(textBox, arrow);

        row.setOnMouseClicked(e -> confirmRevoke());
        row.setCursor(Cursor.HAND);
        return row;
    }

    /**
     * Styled with text-danger on title and arrow; clicking runs onAccountDeleted with no
     * confirmation here, so any confirmation must come from the callback.
     */
    private HBox createDeleteRow() {
        HBox row = createCardRow();
        VBox textBox = new VBox(2);
        Label nameLabel = new Label("注销账号");
        StyleHelper.addStyleClass(nameLabel, "text-danger");
        Label descLabel = new Label("永久删除账号及全部排盘记录、断事笔记等数据，不可恢复");
        StyleHelper.addStyleClass(descLabel, "text-secondary", "text-small");
        textBox.getChildren().addAll(nameLabel, descLabel);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Label arrow = new Label("\u203A");
        StyleHelper.addStyleClass(arrow, "text-danger", "text-large");
        row.getChildren().addAll(textBox, arrow);

        row.setOnMouseClicked(e -> {
            // Closing first means the callback runs with the privacy window already gone, so any
            // dialog it opens is not stacked over it.
            privacyStage.close();
            onAccountDeleted.run();
        });
        row.setCursor(Cursor.HAND);
        return row;
    }

    /**
     * Shared base for every row: HBox spacing 12, card style classes, left-center alignment and
     * padding; callers add children and a click handler.
     */
    private HBox createCardRow() {
        HBox row = new HBox(12);
        StyleHelper.addStyleClass(row, "card", "settings-row");
        // Unbounded max width lets the row stretch to the column width.
        row.setMaxWidth(Double.MAX_VALUE);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(11, 16, 11, 16));
        HBox.setMargin(row, new Insets(0, 20, 0, 20));
        return row;
    }

    /**
     * Min, pref and max are all set to the same height, so the VBox can neither shrink nor stretch
     * the spacer.
     */
    private Region createSpacer(double height) {
        Region spacer = new Region();
        spacer.setMinHeight(height);
        spacer.setPrefHeight(height);
        spacer.setMaxHeight(height);
        return spacer;
    }

    /** 撤回隐私政策授权 */
    private void confirmRevoke() {
        // The alert's default content is replaced below by a text area holding the full
        // explanation.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("撤回隐私政策授权");
        alert.setHeaderText("撤回后将退出登录，停止云同步、会员等联网功能");

        // Multi-line explanation placed in a TextArea so it can scroll inside the dialog instead
        // of growing it.
        TextArea text = new TextArea("""
                撤回隐私政策授权说明（V1.0）

                一、撤回方式

                进入"设置 → 隐私政策与协议 → 撤回隐私政策授权"，确认后即退出登录，本应用将停止基于您账号的联网个人信息处理（云同步、会员服务等）。

                二、撤回后的影响

                1. 无法使用：账号登录、云同步、会员权益等需要联网身份的功能；
                2. 仍可使用：游客模式下的基础排盘功能，数据仅保存在本机；
                3. 撤回不影响撤回前基于您同意已进行的个人信息处理的效力。

                三、撤回与注销的区别

                撤回授权仅退出登录，您账号中的云端数据仍然保留，重新登录后可继续使用；如需彻底删除账号与全部数据，请使用"设置 → 隐私政策与协议 → 注销账号"，注销后数据立即永久删除、不可恢复。

                四、重新授权

                您可随时使用原账号重新登录并重新同意《隐私政策》，恢复联网功能。

                五、联系方式

                privacy@qinghe-app.example
                """);
        text.setEditable(false);
        text.setWrapText(true);
        // Fourteen rows sets the preferred height; longer text scrolls inside the area.
        text.setPrefRowCount(14);
        text.setMaxWidth(Double.MAX_VALUE);
        alert.getDialogPane().setContent(text);

        ButtonType confirmBtn = new ButtonType("确认撤回并退出登录", ButtonBar.ButtonData.OK_DONE);
        // setAll replaces the default buttons, leaving only the custom confirm button and Cancel.
        alert.getButtonTypes().setAll(confirmBtn, ButtonType.CANCEL);
        // initOwner must be called before the alert is shown; it ties the alert to the privacy
        // window.
        alert.initOwner(privacyStage);

        // lookupButton returns the node for a button type already in the pane, so this must follow
        // setAll; it is cast to Button to add the danger style.
        Button revokeButton = (Button) alert.getDialogPane().lookupButton(confirmBtn);
        revokeButton.getStyleClass().add("btn-danger");

        // showAndWait blocks until the alert closes; Cancel or closing the window gives a result
        // other than confirmBtn, or none, and nothing happens.
        alert.showAndWait().ifPresent(result -> {
            if (result == confirmBtn) {
                // As with deletion, the window closes before the callback runs.
                privacyStage.close();
                onConsentRevoked.run();
            }
        });
    }

    /**
     * Creates a new modal stage on every call, owned by privacyStage, with a read-only wrapping
     * text area and a Close button.
     */
    private void showTextDialog(String title, String content) {
        Stage dialog = new Stage();
        dialog.setTitle(title);
        dialog.initOwner(privacyStage);
        dialog.initModality(Modality.APPLICATION_MODAL);

        TextArea textArea = new TextArea(content);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        // The inline style takes the first installed font family, falling back to sans-serif, and
        // overrides stylesheet rules for these two properties.
        textArea.setStyle("-fx-font-family: 'Microsoft YaHei', 'PingFang SC', sans-serif; -fx-font-size: 13px;");

        Button closeBtn = new Button("关闭");
        StyleHelper.addStyleClass(closeBtn, "btn-primary");
        closeBtn.setOnAction(e -> dialog.close());

        HBox btnRow = new HBox(closeBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(10, 16, 12, 16));

        VBox root = new VBox(0, textArea, btnRow);
        // Vgrow gives the text area all extra height while the button row keeps its preferred
        // height.
        VBox.setVgrow(textArea, Priority.ALWAYS);

        // 640 by 560, wider than the privacy window, so long lines wrap less.
        Scene scene = new Scene(root, 640, 560);
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialog.setScene(scene);
        // Non-blocking; modality alone keeps the privacy window from taking input while this
        // dialog is open.
        dialog.show();
    }

    /**
     * Opens the URL only when AWT Desktop and its BROWSE action are supported, otherwise does
     * nothing. A malformed URL makes URI.create throw IllegalArgumentException and browse can
     * throw IOException; both are caught and only printed to stderr.
     */
    private void openInBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception ex) {
            System.err.println("[PrivacyCenterView] 浏览器打开失败: " + ex.getMessage());
        }
    }
}
