/*
 * Builds and runs a modal registration window: the form collects account details, checks them on
 * the JavaFX thread, and sends them to the account API from a background task. The constructor
 * creates the owned stage and builds the whole scene once. show() then displays it, focuses the
 * username field and, in the background, may prefill an invite code it gets from ReferralCodes.
 * Submitting calls submit(), which checks fields in a fixed order, puts the form into a busy state
 * through setFormBusy, and returns every outcome to the UI thread with Platform.runLater. Both the
 * agreement checkbox listener and setFormBusy set the submit button's enabled state, and each of
 * them checks the checkbox.
 */
package com.welrinor.desktop.dialog.account;

import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.ReferralCodes;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 注册对话框
 *
 * <p>包含：用户名、密码、确认密码、昵称（可选）、邮箱（可选）、邀请码（可选）、《用户协议》《隐私政策》勾选（必选）</p>
 * <p>从剪贴板识别好友邀请码并自动填入。</p>
 */
public class RegisterDialog {

    /**
     * Owned, application-modal window created in the constructor. Every handler closes or parents
     * message windows against this stage.
     */
    private final Stage stage;
    /**
     * One client per dialog. Only the background task started by submit() uses it.
     */
    private final AccountApiClient apiClient = new AccountApiClient();
    /**
     * May be null: it is checked before being called on success, and it is passed on unchanged
     * when the user switches to the login dialog.
     */
    private final Consumer<AuthUser> onSuccess;

    // UI 组件
    private TextField usernameField;
    private PasswordField passwordField;
    private PasswordField confirmPasswordField;
    private TextField nicknameField;
    private TextField emailField;
    private TextField inviteCodeField; // 邀请码输入框
    private Label inviteHintLabel; // 邀请码提示（是否已识别）
    private Label errorLabel;
    private Button submitButton;
    /**
     * Its visibility doubles as the busy flag: the agreement listener reads it to decide whether
     * the submit button may be enabled.
     */
    private ProgressIndicator progressIndicator;
    private CheckBox agreementCheckBox;

    /**
     * @param owner     父窗口
     * @param onSuccess 注册成功回调
     */
    public RegisterDialog(Stage owner, Consumer<AuthUser> onSuccess) {
        this.onSuccess = onSuccess;
        this.stage = new Stage();
        stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application until this
        // dialog closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.DECORATED);
        stage.setTitle("注册账号");
        stage.setResizable(false);
        // Must run after the stage exists, because handlers built here capture the stage and the
        // finished scene is set on it. show() relies on all the fields being assigned here.
        buildUi();
    }

    /**
     * Creates every control, wires its handlers, stacks everything into one VBox in display order,
     * and wraps that in a scroll pane that becomes the stage's scene.
     */
    private void buildUi() {
        VBox form = new VBox(10);
        form.setPadding(new Insets(24, 28, 20, 28));
        form.setPrefWidth(420);

        Label title = new Label("注册账号");
        StyleHelper.addStyleClass(title, "dialog-title");

        errorLabel = new Label();
        errorLabel.setWrapText(true);
        // A JavaFX node that is invisible but still managed keeps its layout space, so the
        // banner's slot stays reserved until showError reveals it.
        errorLabel.setVisible(false);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(errorLabel, "error-banner");

        usernameField = createField("用户名", "字母、数字、下划线，3-50个字符");

        // PasswordField extends TextField, so createLabeledField accepts it. Its styling is set by
        // hand to match the fields built by createField.
        passwordField = new PasswordField();
        passwordField.setPromptText("请输入密码（至少6位）");
        StyleHelper.addStyleClass(passwordField, "field-input");
        passwordField.setPrefHeight(40);
        passwordField.setMaxWidth(Double.MAX_VALUE);

        confirmPasswordField = new PasswordField();
        confirmPasswordField.setPromptText("请再次输入密码");
        StyleHelper.addStyleClass(confirmPasswordField, "field-input");
        confirmPasswordField.setPrefHeight(40);
        confirmPasswordField.setMaxWidth(Double.MAX_VALUE);

        nicknameField = createField("昵称（选填）", "给自己取个好听的名字");

        emailField = createField("邮箱（选填）", "用于找回密码");

        // 邀请码（选填）
        inviteCodeField = createField("邀请码（选填）", "填写好友邀请码，帮 TA 领取会员");
        inviteHintLabel = new Label();
        inviteHintLabel.setWrapText(true);
        inviteHintLabel.setStyle("-fx-font-size: 11;");
        StyleHelper.addStyleClass(inviteHintLabel, "text-theme");
        // Stays hidden unless show() finds a clipboard invite code and fills it into an empty
        // field.
        inviteHintLabel.setVisible(false);

        submitButton = new Button("注 册");
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setMinHeight(44);
        StyleHelper.addStyleClass(submitButton, "btn-primary", "btn-lg");
        submitButton.setDisable(true); // 默认禁用，需勾选协议
        // Every click runs the full validation in submit(). The button cannot fire while it is
        // disabled.
        submitButton.setOnAction(e -> submit());

        // 《用户协议》《隐私政策》勾选，点击可查看完整文本
        agreementCheckBox = new CheckBox("我已阅读并同意");
        agreementCheckBox.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(agreementCheckBox, "text-secondary");
        // Starting unchecked matches the initially disabled submit button. The listener below only
        // reacts to later changes.
        agreementCheckBox.setSelected(false);

        Label termsLabel = new Label("《用户协议》");
        termsLabel.setStyle("-fx-font-size: 12; -fx-underline: true;");
        StyleHelper.addStyleClass(termsLabel, "text-theme");
        termsLabel.setCursor(Cursor.HAND);
        // Clicking the caption opens the full terms text in a message window owned by this dialog,
        // through LoginDialog's shared helper. The checkbox state does not change.
        termsLabel.setOnMouseClicked(e -> {
            LoginDialog.showMessage(stage, "用户协议",
                    "示例易学工具用户协议\n\n" +
                            "版本号：V1.0　发布/生效日期：2026年8月27日\n\n" +
                            "一、协议主体与接受\n\n" +
                            "1. 本协议由您与示例商贸工作室（个体工商户，经营者：李明，统一社会信用代码：91000000MA0000000X，注册地址：某省某市某区示例路1号，以下简称\"我们\"）就使用\"示例易学工具\"（以下简称\"本应用\"）所订立。\n\n" +
                            "2. 本应用提供八字排盘、紫微斗数、奇门遁甲、命卦推算等传统易学研究功能。您在登录/注册界面勾选同意，或实际使用本应用，即视为已阅读并接受本协议。\n\n" +
                            "3. 本应用面向年满18周岁的成年人，不向不满18周岁的未成年人提供服务。若您未满18周岁，请立即停止注册和使用。\n\n" +
                            "二、账号注册与使用\n\n" +
                            "1. 注册需提供用户名和密码，昵称、邮箱为选填。我们不收集您的手机号码。请妥善保管账号密码，因您主动泄露导致的损失由您自行承担。\n\n" +
                            "2. 您不得利用本应用从事违法违规活动，不得攻击、干扰服务器或尝试侵入他人账号，否则我们有权限制或终止向您提供服务。\n\n" +
                            "3. 您可随时在\"设置 → 隐私与协议 → 注销账号\"中注销账号，注销后账号数据将被永久删除且不可恢复（详见《隐私政策》）。\n\n" +
                            "三、服务内容与免责\n\n" +
                            "1. 本应用提供的全部排盘结果与断事笔记功能仅作学术研究与文化交流用途，不构成任何形式的决策建议（包括但不限于婚姻、事业、投资、医疗等）。\n\n" +
                            "2. 易学文化存在不同流派与师承，算法结果不代表唯一正确版本。您应基于自身判断做出决策，本应用不对依赖排盘结果产生的后果承担责任。\n\n" +
                            "3. 因网络故障、设备问题或不可抗力导致的服务中断，本应用不承担责任。\n\n" +
                            "四、会员服务\n\n" +
                            "1. 会员通过微信支付购买（支付由财付通支付科技有限公司提供），具体套餐与价格以购买页展示为准。\n\n" +
                            "2. 会员到期后您的数据仍会保留，仅高级功能（紫微斗数、奇门遁甲、命卦、云同步、四柱修正等）受限，续费后自动恢复。\n\n" +
                            "五、知识产权\n\n" +
                            "本应用的软件、算法实现、界面设计与文案的相关权利归我们所有，未经许可不得复制、反编译或用于商业分发。\n\n" +
                            "六、协议变更\n\n" +
                            "本协议可能适时修订，重大变更将在应用内显著提示并重新征得您同意。\n\n" +
                            "七、联系我们\n\n" +
                            "客服邮箱：support@welrinor-app.example\n" +
                            "隐私与个人信息：privacy@welrinor-app.example\n" +
                            "商务合作：support@welrinor-app.example\n\n" +
                            "© 2026 示例商贸工作室\n");
        });

        Label andLabel = new Label("和");
        andLabel.setStyle("-fx-font-size: 12;");
        StyleHelper.addStyleClass(andLabel, "text-secondary");

        Label privacyLabel = new Label("《隐私政策》");
        privacyLabel.setStyle("-fx-font-size: 12; -fx-underline: true;");
        StyleHelper.addStyleClass(privacyLabel, "text-theme");
        privacyLabel.setCursor(Cursor.HAND);
        // Same pattern as the terms caption: the full privacy text opens in a message window owned
        // by this stage.
        privacyLabel.setOnMouseClicked(e -> {
            LoginDialog.showMessage(stage, "隐私政策",
                    "示例易学工具隐私政策\n\n" +
                            "版本号：V1.0　发布日期：2026年8月27日　生效日期：2026年8月27日\n\n" +
                            "一、引言\n\n" +
                            "示例易学工具（以下简称\"本应用\"\"我们\"）是一款提供八字排盘、紫微斗数、奇门遁甲、命卦推算等传统易学研究功能的工具软件，提供 Windows/macOS/Linux 桌面应用、Android 移动应用及官方网站（https://welrinor-app.example）。本应用由示例商贸工作室（个体工商户，经营者李明，统一社会信用代码 91000000MA0000000X，注册地址：某省某市某区示例路1号）运营与开发。\n\n" +
                            "本政策说明我们在您使用本应用过程中如何收集、使用、存储、共享和保护您的个人信息，以及您享有的权利。您在登录/注册界面勾选同意，或主动使用相关功能，即表示同意本政策。本应用提供游客模式：无需注册、无需授予敏感权限即可使用基础排盘功能，游客数据仅保存在设备本地，不会上传服务器。\n\n" +
                            "二、信息收集方（个人信息处理者）\n\n" +
                            "本应用的运营者与开发者均为示例商贸工作室，具体信息如下：\n" +
                            "运营者：示例商贸工作室（个体工商户）\n" +
                            "开发者：示例商贸工作室\n" +
                            "经营者（负责人）：李明\n" +
                            "统一社会信用代码：91000000MA0000000X\n" +
                            "经营场所/注册地址：某省某市某区示例路1号\n" +
                            "官方网站：https://welrinor-app.example\n" +
                            "个人信息保护专用邮箱：privacy@welrinor-app.example\n" +
                            "客服支持邮箱：support@welrinor-app.example（1-2 个工作日内回复）\n" +
                            "商务合作邮箱：support@welrinor-app.example\n" +
                            "我们将在核验您身份后15个工作日内回复。\n\n" +
                            "三、适用范围\n\n" +
                            "本政策适用于本应用桌面客户端、移动客户端与官方网站。不适用于微信支付时财付通提供的支付服务（适用财付通隐私政策）。本应用不含第三方广告。\n\n" +
                            "四、我们如何收集和使用个人信息\n\n" +
                            "（一）游客模式：排盘所需的出生时间、性别、出生地等由您主动输入，仅保存在本地（桌面端本地数据文件、移动端 SQLCipher 加密数据库），不上传服务器。\n\n" +
                            "（二）注册登录：\n" +
                            "1. 用户名、密码（必填）：用于账号创建与认证，密码采用 BCrypt 单向哈希存储；\n" +
                            "2. 昵称、邮箱（选填）：昵称用于展示，邮箱仅用于找回密码；\n" +
                            "3. 我们不收集您的手机号码。\n\n" +
                            "（三）排盘研究与云同步：登录后，您主动录入的排盘参数与结果、客户档案、断事笔记、分组与偏好将通过 HTTPS 加密同步至服务器，供多端查看。您可使用化名，我们不将其用于其他目的。\n\n" +
                            "（四）会员支付：本应用接入微信支付 SDK（微信开放平台提供的支付接口）用于会员购买，由您在微信支付页面完成付款。为保障支付安全与风控，SDK 会收集设备信息（设备型号、操作系统版本）和网络信息（网络类型），不收集您的排盘内容与客户档案。我们不收集支付账号、银行卡号，仅保存订单号、商品、金额、支付状态与流水号。\n\n" +
                            "（五）匿名产品分析（默认关闭）：仅当您在设置中主动开启后，我们才通过自有服务器收集匿名的功能使用频次、页面访问统计，使用随机 UUID，不关联您的账号、姓名或设备标识符，不涉及排盘内容，可随时关闭。\n\n" +
                            "（六）服务日志：为安全防护与故障排查，服务器记录 IP 地址、访问时间、请求路径、登录审计信息，保留不超过6个月。\n\n" +
                            "（七）设备权限：本应用桌面端不申请任何系统敏感权限；移动客户端仅申请网络访问（INTERNET）与网络状态（ACCESS_NETWORK_STATE）权限，不申请定位、通讯录、相机、相册、麦克风、短信、电话、设备标识符（IMEI/OAID）等敏感权限。出生地由您在城市列表手动选择，不读取设备位置。\n\n" +
                            "五、个人信息收集清单\n\n" +
                            "1. 账户信息：用户名、密码哈希（必要）；昵称、邮箱（选填）；\n" +
                            "2. 命理信息：出生年月日时、性别、手选出生地（经纬度）、排盘结果（使用排盘功能所必需，由您主动输入）；\n" +
                            "3. 客户档案：姓名/化名、出生信息、分类、备注、断事笔记（由您主动录入）；\n" +
                            "4. 偏好设置：主题、排盘参数、分组分类；\n" +
                            "5. 订单信息：订单号、套餐、金额、支付状态、流水号；\n" +
                            "6. 日志信息：IP、访问时间、请求路径、登录审计（保留不超过6个月）；\n" +
                            "7. 匿名分析：随机 UUID、功能使用频次（默认关闭，主动开启后收集）；\n" +
                            "8. 支付风控信息（由微信支付 SDK 收集）：设备信息（设备型号、操作系统版本）、网络信息（网络类型），用于支付安全与风控。\n\n" +
                            "除此之外，我们不收集手机号、通讯录、位置、相册、相机、麦克风、短信、通话记录、设备唯一标识符等信息。\n\n" +
                            "六、Cookie 与同类技术\n\n" +
                            "本应用客户端不使用 Cookie，登录令牌加密存储在本地，退出或注销后清除。官网为纯静态页面，不使用 Cookie 及第三方追踪脚本。\n\n" +
                            "七、委托处理、共享、转让、公开披露\n\n" +
                            "1. 微信支付（财付通支付科技有限公司）：本应用接入微信支付 SDK 用于会员购买。SDK 收集设备信息（设备型号、操作系统版本）和网络信息（网络类型）用于支付安全与风控；服务器向微信支付下单接口提供商户订单号、支付金额、时间戳。我们不向微信支付提供您的姓名、手机号与排盘内容；支付操作由财付通依其隐私政策处理。\n" +
                            "2. 我们不会出售您的个人信息；未接入广告、推送、第三方统计、云存储等 SDK，微信支付 SDK 仅用于支付；匿名分析为自研，数据仅发往自有服务器。\n" +
                            "3. 除合并、收购等法定承继情形外不转让您的信息；除获得您单独同意或法律法规强制要求外，不公开披露。\n\n" +
                            "八、信息存储与保护\n\n" +
                            "1. 存储于中华人民共和国境内服务器，不进行跨境传输；\n" +
                            "2. HTTPS 加密传输，移动端 SQLCipher 本地加密，密码 BCrypt 哈希；\n" +
                            "3. JWT 接口鉴权、管理操作留痕、授权人员最小必要访问；\n" +
                            "4. 业务数据在账号存续期保留；删除或注销后立即删除或匿名化。依据《电子商务法》，支付订单等交易凭证依法保留不少于三年，注销后该等数据不再关联您的真实身份；日志保留不超过6个月。\n\n" +
                            "九、您的权利\n\n" +
                            "1. 查阅、复制：应用内查看账户与档案，或邮件申请个人信息副本；\n" +
                            "2. 更正、补充：账户资料页可修改昵称、邮箱，可随时改密码；\n" +
                            "3. 删除：可删除单条记录，或注销账号删除全部信息；\n" +
                            "4. 撤回同意：退出登录即停止联网处理；撤回不影响撤回前已进行处理的效力；\n" +
                            "5. 关闭匿名分析：设置开关随时关闭；\n" +
                            "6. 投诉举报：可联系我们，或向网信、市场监管部门举报。\n" +
                            "我们将在核验身份后15个工作日内回复，原则上不收费。\n\n" +
                            "十、账号注销\n\n" +
                            "路径：设置 → 隐私与协议 → 注销账号 → 阅读提示并确认。\n" +
                            "注销后：账户信息及全部排盘记录、客户档案、断事笔记、分组偏好立即永久删除或匿名化，不可恢复；本机本地数据同步擦除；会员权益失效；支付订单凭证依法保留但不再关联真实身份。注销后可用新用户名重新注册。遇问题可联系 privacy@welrinor-app.example。\n\n" +
                            "十一、未成年人保护\n\n" +
                            "本应用为面向年满18周岁成年人的易学研究工具，不向不满18周岁的未成年人提供服务。若您未满18周岁，请立即停止注册和使用本应用。我们不主动收集未成年人信息；若监护人发现未成年人未经同意使用本应用或提交了个人信息，可联系我们核实后删除。\n\n" +
                            "十二、敏感个人信息特别说明\n\n" +
                            "出生时间、出生地等命理信息可能与您或他人身份相关联。我们仅为排盘计算、真太阳时换算与记录保存之必要处理，本地加密存储、HTTPS 加密传输，注销时立即删除，不用于用户画像、商业营销或向第三方提供。建议客户档案使用化名，录入他人信息前请先获得本人同意。\n\n" +
                            "十三、政策更新\n\n" +
                            "政策可能适时修订，重大变更将通过应用内提示、弹窗等方式通知并重新征得您同意。历史版本可向 privacy@welrinor-app.example 索取。\n\n" +
                            "十四、联系我们\n\n" +
                            "个人信息保护：privacy@welrinor-app.example\n" +
                            "客服支持：support@welrinor-app.example\n" +
                            "商务合作：support@welrinor-app.example\n" +
                            "核验身份后15个工作日内回复。未获妥善解决的，您可向网信或市场监管部门投诉举报。\n\n" +
                            "© 2026 示例商贸工作室\n");
        });

        // The checkbox and the three captions sit inline with a 4px gap, so the sentence reads as
        // one line.
        HBox agreementRow = new HBox(4);
        agreementRow.setAlignment(Pos.CENTER_LEFT);
        agreementRow.getChildren().addAll(agreementCheckBox, termsLabel, andLabel, privacyLabel);

        // 勾选协议才允许注册
        agreementCheckBox.selectedProperty().addListener((obs, oldV, newV) ->
                submitButton.setDisable(!newV || progressIndicator.isVisible()));

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(20, 20);
        progressIndicator.setVisible(false);

        // The spinner is drawn centred on top of the button, so it appears in place of the button
        // text area while busy.
        StackPane submitPane = new StackPane();
        submitPane.setAlignment(Pos.CENTER);
        submitPane.getChildren().addAll(submitButton, progressIndicator);

        HBox loginRow = new HBox();
        loginRow.setAlignment(Pos.CENTER);
        Label loginLink = new Label("已有账号？立即登录");
        StyleHelper.addStyleClass(loginLink, "link");
        // Closes this dialog and opens the login dialog on the same owner, forwarding the same
        // success callback. If there is no owner, nothing opens. The cast holds because the
        // constructor only accepts a Stage owner.
        loginLink.setOnMouseClicked(e -> {
            stage.close();
            Stage own = (Stage) stage.getOwner();
            if (own != null) {
                new LoginDialog(own, onSuccess).show();
            }
        });
        loginRow.getChildren().add(loginLink);

        // 组装
        form.getChildren().addAll(
                title, errorLabel,
                createLabeledField("用户名", usernameField),
                createLabeledField("密码", passwordField),
                createLabeledField("确认密码", confirmPasswordField),
                createLabeledField("昵称", nicknameField),
                createLabeledField("邮箱", emailField),
                createLabeledField("邀请码", inviteCodeField),
                inviteHintLabel,
                agreementRow,
                createSpacer(4),
                submitPane,
                createSpacer(4),
                new Separator(),
                createSpacer(4),
                loginRow
        );

        // fitToWidth stretches the form to the viewport width. If the content is taller than the
        // 520px viewport, it scrolls instead of enlarging the window, which is not resizable.
        ScrollPane scrollPane = new ScrollPane(form);
        scrollPane.setFitToWidth(true);
        StyleHelper.addStyleClass(scrollPane, "dialog-scroll");
        scrollPane.setPrefViewportWidth(420);
        scrollPane.setPrefViewportHeight(520);

        Scene scene = new Scene(scrollPane);
        // A new Scene does not share its owner's stylesheets, so the theme sheets are added here
        // for the style classes used above to apply.
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
    }

    /**
     * Setting min, pref and max to the same height stops the VBox from stretching or shrinking the
     * gap. For example, createSpacer(4) is always exactly 4px.
     */
    private Region createSpacer(double height) {
        Region spacer = new Region();
        spacer.setPrefHeight(height);
        spacer.setMinHeight(height);
        spacer.setMaxHeight(height);
        return spacer;
    }

    /**
     * Puts a caption above its field with a 2px gap. Password fields fit here too, because they
     * are TextFields.
     */
    private VBox createLabeledField(String label, TextField field) {
        VBox box = new VBox(2);
        Label lbl = new Label(label);
        StyleHelper.addStyleClass(lbl, "dialog-field-label");
        box.getChildren().addAll(lbl, field);
        return box;
    }

    /**
     * Returns an input styled like the password fields: 40px high and free to widen to the form
     * width. The hint becomes the prompt text.
     */
    private TextField createField(String labelText, String hint) {
        TextField field = new TextField();
        field.setPromptText(hint);
        StyleHelper.addStyleClass(field, "field-input");
        field.setPrefHeight(40);
        field.setMaxWidth(Double.MAX_VALUE);
        return field;
    }

    /**
     * Reads all fields and checks them in a fixed order. The first failure shows one message,
     * focuses the offending field and returns, so at most one error is shown per click. The
     * password is not trimmed, so spaces count toward its length. The invite code is upper-cased,
     * so "abcd2345" is checked as "ABCD2345".
     */
    private void submit() {
        String username = usernameField.getText().trim();
        String password = passwordField.getText();
        String confirmPassword = confirmPasswordField.getText();
        String nickname = nicknameField.getText().trim();
        String email = emailField.getText().trim();
        String inviteCode = inviteCodeField.getText().trim().toUpperCase();

        if (username.isEmpty()) {
            showError("请输入用户名");
            usernameField.requestFocus();
            return;
        }

        // Length is measured after trimming: "  ab " becomes "ab" and fails with 2 characters.
        if (username.length() < 3) {
            showError("用户名至少3个字符");
            usernameField.requestFocus();
            return;
        }

        // Only ASCII letters, digits and underscore pass. For example, "user_01" is accepted,
        // while "user-01" or Chinese characters are rejected.
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            showError("用户名只能包含字母、数字、下划线");
            usernameField.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            showError("请输入密码");
            passwordField.requestFocus();
            return;
        }

        if (password.length() < 6) {
            showError("密码至少6位");
            passwordField.requestFocus();
            return;
        }

        // Compared exactly as typed. A trailing space in only one of the two fields makes them
        // differ.
        if (!password.equals(confirmPassword)) {
            showError("两次输入的密码不一致");
            confirmPasswordField.requestFocus();
            return;
        }

        if (!email.isEmpty() && !email.matches("^[\\w.-]+@[\\w.-]+\\.[a-zA-Z]{2,}$")) {
            showError("邮箱格式不正确");
            emailField.requestFocus();
            return;
        }

        // 邀请码校验（可选，8位字符：排除易混字符 0/1/I/O）
        if (!inviteCode.isEmpty() && !inviteCode.matches("^[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}$")) {
            showError("邀请码应为 8 位字符（数字 2-9 与大写字母，不含 0/1/I/O）");
            inviteCodeField.requestFocus();
            return;
        }

        // 必须勾选《用户协议》《隐私政策》
        if (!agreementCheckBox.isSelected()) {
            showError("请先阅读并同意《用户协议》和《隐私政策》");
            return;
        }

        // Disables the inputs and the button before the request starts, so a second click cannot
        // send a duplicate registration.
        setFormBusy(true);
        BackgroundTasks.runBackground(() -> {
            try {
                // 注册携带设备 ID
                String deviceId = ReferralCodes.getOrCreateInstallId();
                // Empty optional fields are sent as null rather than empty strings.
                AuthUser user = apiClient.registerWithDetails(username, password, nickname.isEmpty() ? null : nickname,
                        email.isEmpty() ? null : email, true, inviteCode.isEmpty() ? null : inviteCode, deviceId);
                // 注册成功 → 清掉已消费的邀请码
                ReferralCodes.clearInvite();
                // UI changes must run on the FX thread. The busy state is reset first, then the
                // dialog closes, then the caller receives the new user.
                Platform.runLater(() -> {
                    setFormBusy(false);
                    stage.close();
                    if (onSuccess != null) onSuccess.accept(user);
                });
            } catch (AccountApiClient.AccountApiException e) {
                Platform.runLater(() -> {
                    setFormBusy(false);
                    showError(e.getFriendlyMessage());
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setFormBusy(false);
                    showError("注册失败: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Switches every input, the checkbox and the spinner together. The login link stays clickable
     * while a request is in flight.
     */
    private void setFormBusy(boolean busy) {
        usernameField.setDisable(busy);
        passwordField.setDisable(busy);
        confirmPasswordField.setDisable(busy);
        nicknameField.setDisable(busy);
        emailField.setDisable(busy);
        inviteCodeField.setDisable(busy);
        agreementCheckBox.setDisable(busy);
        progressIndicator.setVisible(busy);
        if (busy) {
            submitButton.setDisable(true);
        } else {
            // 恢复按钮时，仅在协议已勾选时启用
            submitButton.setDisable(!agreementCheckBox.isSelected());
        }
        // The button text signals the in-flight request even though the spinner sits over it.
        submitButton.setText(busy ? "注册中..." : "注 册");
    }

    /**
     * The banner is never hidden again. A later message replaces the earlier one, and a successful
     * registration closes the dialog instead.
     */
    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
    }

    /**
     * Uses show() rather than showAndWait(), so the call returns at once and the caller learns the
     * result only through onSuccess.
     */
    public void show() {
        stage.show();
        // 默认聚焦到用户名输入框
        Platform.runLater(() -> usernameField.requestFocus());

        // 从剪贴板识别邀请码，自动填入并提示
        BackgroundTasks.runBackground(() -> {
            // The clipboard is read off the FX thread, and any result is applied back on it
            // through runLater.
            String autoInvite = ReferralCodes.consumeClipboardInvite();
            if (autoInvite != null && !autoInvite.isEmpty()) {
                Platform.runLater(() -> {
                    // Fills only an empty field, so a code the user typed before the task finished
                    // is kept. The filled code is not validated here; submit() upper-cases and
                    // checks it like a typed one.
                    if (inviteCodeField.getText().trim().isEmpty()) {
                        inviteCodeField.setText(autoInvite);
                        inviteHintLabel.setText("已识别好友邀请码 " + autoInvite + "，注册即帮 TA 助力～");
                        inviteHintLabel.setVisible(true);
                    }
                });
            }
        });
    }
}
