/*
 * Builds and runs the JavaFX desktop client: one main window whose BorderPane keeps a sidebar and
 * a menu bar around a center that switchTo swaps between views, plus a separate login gate scene
 * for users who may not use the desktop. start restores the saved login first, then builds the
 * views, wires their callbacks to this class, and finally shows the main scene or the gate. Chart
 * results open inline in the center or in their own windows. All of them are tracked in
 * openResultViews so theme and menu refreshes reach them, and computed charts can be saved as
 * customer records on a background thread. Login, logout, session expiry and account deletion all
 * go through AppState and AuthStorage, switch the per-user data context, and start or stop the
 * background sync.
 */
package com.welrinor.desktop;

import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.AuthUser;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.api2.AccountApiClient;
import com.welrinor.desktop.api2.ApiConfig;
import com.welrinor.desktop.api2.EightCharBackfill;
import com.welrinor.desktop.api2.JournalStore;
import com.welrinor.desktop.api2.KnowledgeSync;
import com.welrinor.desktop.api2.SyncService;
import com.welrinor.desktop.storage.AuthStorage;
import com.welrinor.desktop.storage.CustomerStore;
import com.welrinor.desktop.storage.LegacyDataMigration;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.storage.RecordStore;
import com.welrinor.desktop.storage.UserDataManager;
import com.welrinor.desktop.admin.AdminConsole;
import com.welrinor.desktop.admin.BaziChartPanel;
import com.welrinor.desktop.admin.DownloadQrDialog;
import com.welrinor.desktop.admin.KnowledgePanel;
import com.welrinor.desktop.admin.MembershipView;
import com.welrinor.desktop.admin.RecordsView;
import com.welrinor.desktop.admin.SettingsView;
import com.welrinor.desktop.dialog.account.ChangePasswordDialog;
import com.welrinor.desktop.dialog.account.ForgotPasswordDialog;
import com.welrinor.desktop.dialog.account.LoginDialog;
import com.welrinor.desktop.dialog.account.LoginPane;
import com.welrinor.desktop.dialog.account.ProfileDialog;
import com.welrinor.desktop.chart.core.ChartResultView;
import com.welrinor.desktop.invite.InviteDialog;
import com.welrinor.desktop.journal.JournalView;
import com.welrinor.desktop.membership.MembershipCenter;
import com.welrinor.desktop.util.AddressRegistry;
import com.welrinor.desktop.util.AppIcons;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.MembershipPrices;
import com.welrinor.desktop.util.PinyinHelper;
import com.welrinor.desktop.util.ThemeManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the navigation state in currentNav, inlineResultView and the editReturn fields. Every
 * handler reads and writes these on the JavaFX thread, so work done in background tasks comes back
 * through Platform.runLater before it touches them or the views.
 */
public class MainApp extends Application {
    private static final Logger log = LoggerFactory.getLogger(MainApp.class);

    /**
     * The scene shown after login. The gate scene replaces it on the stage and hands it back, so
     * it is built once in start and then only restyled by applyTheme.
     */
    private Scene mainScene;

    private static final double WINDOW_WIDTH = 1200;
    private static final double WINDOW_HEIGHT = 720;
    private static final double SIDEBAR_WIDTH = 180;
    /**
     * Compared with openResultViews.size(), which also counts the inline view. With a result shown
     * in the center, at most 7 separate windows can open before the warning appears.
     */
    private static final int MAX_RESULT_WINDOWS = 8;

    /**
     * The same BorderPane serves for the whole run. Pages change by setCenter, and the left
     * sidebar is replaced whenever refreshAdminView rebuilds it.
     */
    private final BorderPane mainRoot = new BorderPane();
    private BaziChartPanel calculatorView;
    private MembershipView membershipView;
    private RecordsView recordsView;
    /**
     * A second RecordsView built with scope "PUBLIC" for the case-learning page. Results opened
     * from it are read-only unless the user is an admin.
     */
    private RecordsView learnView;
    private SettingsView settingsView;
    /**
     * Stays null unless AppState reported an admin when createAdminView last ran. The switchTo and
     * refresh code checks for null before using it.
     */
    private AdminConsole adminView;
    private KnowledgePanel knowledgeView;
    private JournalView journalView;

    /**
     * Sidebar items whose userData holds their NAV_ index. buildSidebar refills the list each
     * time, so it always matches the sidebar now on screen.
     */
    private final List<VBox> navItems = new ArrayList<>();

    private VBox learnNavItem;
    /**
     * Last case-learning status fetched by refreshLearnNavVisibility and read by switchTo. It
     * starts as "ENABLED", so the learn page opens before the first fetch completes, and a failed
     * fetch also leaves it "ENABLED".
     */
    private volatile String caseLearningStatus = "ENABLED";
    /**
     * Legal before the constant's declaration because NAV_CHART is a static final compile-time
     * constant.
     */
    private int currentNav = NAV_CHART;
    /**
     * The page to return to when an edit is cancelled. -1 means none, and the cancel handler then
     * falls back to the records page.
     */
    private int editReturnNav = -1;
    /**
     * Set only by the inline result view's edit handler, so cancelling the edit can put that same
     * view back instead of rebuilding it. Cleared whenever a new calculation or a windowed edit
     * starts.
     */
    private ChartResultView editReturnResultView;

    /**
     * These values are the switchTo cases and the userData of the sidebar items. NAV_SETTINGS has
     * no sidebar item; the gear label shows it as selected instead.
     */
    private static final int NAV_CHART = 0;
    private static final int NAV_RECORDS = 1;
    private static final int NAV_MEMBERSHIP = 2;
    private static final int NAV_KNOWLEDGE = 3;
    private static final int NAV_ADMIN = 4;
    private static final int NAV_LEARN = 5;
    private static final int NAV_JOURNAL = 6;
    private static final int NAV_SETTINGS = 10;

    /**
     * Every live result view, inline or in a window. It is used for the window limit, for
     * restyling in applyTheme, and for rebuilding context menus after a user or membership change.
     */
    private final List<ChartResultView> openResultViews = new ArrayList<>();
    /**
     * At most one result view sits in the center. Whenever a different page replaces it, it is
     * also removed from openResultViews.
     */
    private ChartResultView inlineResultView;

    private Stage primaryStage;

    private Scene loginGateScene;
    private LoginPane gateLoginPane;
    /**
     * True from buildLoginGateScene until enterMainSceneFromGate runs, so leaving the gate happens
     * only once per gate scene.
     */
    private boolean loginGateActive;

    private HBox accountCard;
    private Label accountAvatarLabel;
    private Label accountNameLabel;
    private Label accountLevelLabel;
    private Label settingsGear;

    /**
     * The theme radio items exist only after buildMenuBar, which is why syncThemeMenuSelection
     * checks them for null.
     */
    private RadioMenuItem themeLightItem;
    private RadioMenuItem themeDarkItem;

    /**
     * Null whenever no periodic sync is scheduled. startPeriodicSync always stops the previous
     * scheduler before creating a new one.
     */
    private ScheduledExecutorService syncScheduler; // 定时同步调度器

    /**
     * Startup order matters. The auth state is restored before the views are built, because the
     * admin console and the admin nav item are first decided from that restored user (each login
     * and logout decides them again). Any
     * exception replaces the whole UI with a plain error scene.
     */
    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        try {
            GlobalExceptionHandler.install();
            log.info("start() begin");

            // Runs before any view is created and again in each applyTheme call.
            ThemeManager.resetColors();
            log.info("ThemeConstants refreshed, style={}", com.welrinor.desktop.storage.Preferences.getInstance().getStyle());

            log.info("initAuthState...");
            initAuthState();
            log.info("initAuthState done");

            log.info("creating views...");
            calculatorView = new BaziChartPanel();
            log.info("CalculatorView created");

            recordsView = new RecordsView();
            log.info("RecordsView created");

            // 案例学习：复用 RecordsView，scope=PUBLIC，默认只读
            learnView = new RecordsView("PUBLIC");
            log.info("LearnView (PUBLIC RecordsView) created");

            settingsView = new SettingsView();
            log.info("SettingsView created");

            membershipView = new MembershipView();
            membershipView.setOnUpgrade(this::showMembershipCenter);
            membershipView.setOnInvite(this::showReferral);
            log.info("MembershipView created");

            // Must follow initAuthState, because it reads AppState.isAdmin to decide whether the
            // console is built.
            createAdminView();

            knowledgeView = new KnowledgePanel();
            log.info("KnowledgeView created");

            journalView = new JournalView();
            log.info("JournalView created");

            // The region data is loaded on a background thread and nothing waits for it. Any
            // failure is swallowed, so a missing region list never blocks startup.
            BackgroundTasks.runNamed("address-preheat", () -> {
                try {
                    AddressRegistry.getInstance().loadChinaRegions();
                } catch (Exception ignored) {
                }
            });

            // Results calculated on the chart page are saved when requested and shown inline, with
            // the back action returning to the chart page.
            calculatorView.setResultListener(this::showCalculatorResultInline);
            calculatorView.setCustomerListener(customer -> recordsView.openCustomer(customer));
            calculatorView.setListRequestHandler(() -> switchTo(NAV_RECORDS));
            // 取消编辑：清空表单并返回进入编辑前的页面
            calculatorView.setCancelHandler(() -> {
                calculatorView.loadCustomer(null);
                // The stored result view is taken and cleared first, so a second cancel cannot
                // restore it again.
                ChartResultView backTo = editReturnResultView;
                editReturnResultView = null;
                if (backTo != null) {
                    // editCustomer's switchTo(NAV_CHART) removed this view from openResultViews
                    // and cleared inlineResultView. Both are restored here so the view gets theme
                    // and menu refreshes again.
                    openResultViews.add(backTo);
                    inlineResultView = backTo;
                    currentNav = editReturnNav;
                    mainRoot.setCenter(backTo);
                    updateSidebarStyle();
                } else {
                    switchTo(editReturnNav >= 0 ? editReturnNav : NAV_RECORDS);
                }
                editReturnNav = -1;
            });
            // Records open editable: inline in the center, or in a new window through the second
            // handler.
            recordsView.setOnOpen(request -> showResultInline(request, false));
            recordsView.setOnOpenInNewWindow(request -> showResult(request, false));
            recordsView.setOnAddRecord(() -> {
                calculatorView.loadCustomer(null);
                switchTo(NAV_CHART);
            });
            recordsView.setOnEdit(this::editCustomer);
            // Learn-page results are read-only for non-admins. Passing NAV_LEARN makes the back
            // button return to the learn list.
            learnView.setOnOpen(request -> showResultInline(request, !AppState.getInstance().isAdmin(), null, null, null, NAV_LEARN));
            learnView.setOnOpenInNewWindow(request -> showResult(request, !AppState.getInstance().isAdmin()));
            // When a submission version is given, the result is read-only even for admins, both
            // inline and in a window.
            learnView.setOpenHandler((request, submissionVersion, newWindow) -> {
                if (newWindow) {
                    showResult(request, true, null, submissionVersion, null);
                } else {
                    showResultInline(request, true, null, submissionVersion, null, NAV_LEARN);
                }
            });
            learnView.setOnEdit(this::editCustomer);
            settingsView.setOnLoginRequested(() -> showLoginDialog(true));
            settingsView.setOnProfileRequested(this::showProfileDialog);
            settingsView.setOnPasswordRequested(this::showChangePasswordDialog);
            settingsView.setOnSwitchAccountRequested(this::showForgotPasswordDialog);
            settingsView.setOnUpgradeRequested(this::showMembershipCenter);
            settingsView.setOnInviteRequested(this::showReferral);
            settingsView.setOnLogoutRequested(this::doLogout);
            settingsView.setOnAgreementRequested(this::showDeleteAccountConfirm);
            settingsView.setOnChanged(this::applyTheme);

            // The handler is posted with runLater, so its scene and dialog work runs on the JavaFX
            // thread whatever thread reports the expiry.
            DesktopApiGateway.setSessionExpiredCallback(() -> Platform.runLater(this::handleSessionExpired));

            System.out.println("[MainApp] building UI...");
            // Each page starts on the chart calculator. currentNav already equals NAV_CHART, so
            // the sidebar highlight matches.
            mainRoot.setCenter(calculatorView);
            mainRoot.setLeft(buildSidebar());
            mainRoot.setTop(buildMenuBar());
            System.out.println("[MainApp] sidebar & menu bar built");

            mainScene = new Scene(mainRoot, WINDOW_WIDTH, WINDOW_HEIGHT);
            // Both calls use the API client from AppState, which initAuthState may already have
            // given a restored user.
            MembershipPrices.refresh(AppState.getInstance().getApiClient());
            KnowledgeSync.start(AppState.getInstance().getApiClient());

            System.out.println("[MainApp] scene created: " + WINDOW_WIDTH + "x" + WINDOW_HEIGHT);
            System.out.println("[MainApp] adding stylesheets...");
            // The gate scene and each result window add the same stylesheet list, so all windows
            // share one look until applyTheme changes it.
            mainScene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
            System.out.println("[MainApp] stylesheets added");

            updateSidebarStyle();
            updateAuthUI();
            System.out.println("[MainApp] navStyle & authUI updated");

            primaryStage.setTitle("青松易学工具 - 桌面版");
            AuthUser currentUser = AppState.getInstance().getCurrentUser();
            // Uses the same three checks as initAuthState. A guest, or a saved user who may not
            // use the desktop, is shown the login gate instead of the main scene.
            boolean isLoggedIn = currentUser != null
                    && currentUser.isLoggedIn()
                    && currentUser.canUseDesktop();
            if (isLoggedIn) {
                primaryStage.setScene(mainScene);
            } else {
                primaryStage.setScene(buildLoginGateScene());
            }
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(600);
            AppIcons.applyAppIcon(primaryStage);
            primaryStage.show();
            // Focus is requested after show, once the gate pane is part of a showing window.
            if (!isLoggedIn && gateLoginPane != null) {
                gateLoginPane.focusUsername();
            }
            System.out.println("[MainApp] stage shown: " + primaryStage.getWidth() + "x" + primaryStage.getHeight());
        } catch (Exception e) {
            System.err.println("[MainApp] FATAL ERROR in start(): " + e.getMessage());
            e.printStackTrace(System.err);
            Label errorLabel = new Label("启动失败: " + e.getMessage());
            errorLabel.getStyleClass().add("startup-error");
            StackPane errorRoot = new StackPane(errorLabel);
            errorRoot.getStyleClass().add("startup-error-root");
            Scene errorScene = new Scene(errorRoot, 600, 400);
            primaryStage.setTitle("青松易学工具 - 启动错误");
            primaryStage.setScene(errorScene);
            AppIcons.applyAppIcon(primaryStage);
            primaryStage.show();
        }
    }

    /**
     * Only a stored user who is logged in and allowed on the desktop is restored. A logged-in user
     * who is not allowed has the stored login cleared. Any other stored value is left alone, and a
     * load failure is only printed, leaving the app as a guest.
     */
    private void initAuthState() {
        try {
            AuthStorage storage = new AuthStorage();
            AuthUser user = storage.load();
            // 只恢复可使用桌面版的登录用户；不可使用桌面版的已保存登录信息直接清除
            if (user != null && user.isLoggedIn() && user.canUseDesktop()) {
                AppState.getInstance().setCurrentUser(user);
                System.out.println("[MainApp] 已恢复登录用户: " + user.getDisplayName());
                // start calls this on the JavaFX thread, so the UI work applyUserContext posts
                // with runLater runs only after start returns. By then recordsView and the other
                // views exist.
                applyUserContext();
                // A restored user without an id gets one fetched in the background, which may also
                // move their data folder.
                if (user.getId() == null) refreshUserIdAsync();
                triggerSync(user);
                startPeriodicSync(user);
            } else if (user != null && user.isLoggedIn() && !user.canUseDesktop()) {
                storage.clear();
            }
        } catch (Exception e) {
            System.err.println("[MainApp] 加载认证状态失败: " + e.getMessage());
        }
    }

    private void createAdminView() {
        // 仅管理员构造后台视图
        adminView = AppState.getInstance().isAdmin() ? new AdminConsole() : null;
        log.info("AdminView created (admin={})", AppState.getInstance().isAdmin());
        if (adminView != null) {
            // Numeric ids from the console become strings, and a null stays null. NAV_ADMIN as the
            // return page sends back to the console and makes refreshAfterChartAction reload its
            // user and comment lists.
            adminView.setOpener((request, submissionId, submissionVersion, commentId, commentVersion) -> showResultInline(request, false,
                    submissionId == null ? null : String.valueOf(submissionId),
                    submissionVersion,
                    commentId == null ? null : String.valueOf(commentId),
                    commentVersion,
                    NAV_ADMIN));
        }
    }

    /** After a login or logout: the console and its sidebar item exist only while an admin is logged in. */
    private void refreshAdminView() {
        createAdminView();
        // The admin nav item and the account card are only created in buildSidebar, so the whole
        // sidebar is rebuilt to match the new user.
        mainRoot.setLeft(buildSidebar());
        // On the admin page this re-shows the new console, or falls back to the chart page when
        // the user is no longer an admin.
        if (currentNav == NAV_ADMIN) switchTo(adminView != null ? NAV_ADMIN : NAV_CHART);
        updateSidebarStyle();
    }

    private void updateAuthUI() {
        // Pushes the current user, possibly null, into the settings page, the account card and the
        // membership page.
        settingsView.onUserChanged(AppState.getInstance().getCurrentUser());
        refreshAccountCard();
        if (membershipView != null) membershipView.refresh();
    }

    private Scene buildLoginGateScene() {
        // A new login pane is built for every gate scene. Its success callback is posted to the
        // JavaFX thread before onLoginSuccess runs.
        gateLoginPane = new LoginPane(primaryStage, user -> Platform.runLater(() -> onLoginSuccess(user)), true);
        gateLoginPane.getStyleClass().add("login-pane-card");
        StackPane gateRoot = new StackPane(gateLoginPane);
        gateRoot.getStyleClass().add("login-gate-root");
        loginGateScene = new Scene(gateRoot, WINDOW_WIDTH, WINDOW_HEIGHT);
        loginGateScene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        loginGateActive = true;
        return loginGateScene;
    }

    /** 登录成功后切到主界面，并释放未登录门禁上的登录面板。 */
    private void enterMainSceneFromGate() {
        // A login through the dialog while the main scene is already showing leaves nothing to
        // tear down.
        if (!loginGateActive) return;
        loginGateActive = false;
        if (gateLoginPane != null) {
            gateLoginPane.dispose();
            gateLoginPane = null;
        }
        Scene gateScene = loginGateScene;
        loginGateScene = null;
        primaryStage.setScene(mainScene);
        if (gateScene != null) {
            // The discarded gate scene gets an empty root, so it no longer holds the disposed
            // login pane's node tree.
            gateScene.setRoot(new StackPane());
        }
    }

    private void applyUserContext() {
        AuthUser user = AppState.getInstance().getCurrentUser();
        // No user, or one not logged in, is handled as a guest instead.
        if (user == null || !user.isLoggedIn()) {
            applyGuestContext();
            return;
        }
        // The user key selects the data context. Legacy data is migrated into it before the
        // customer and journal caches are cleared and preferences reloaded.
        String key = UserDataManager.userKey(user);
        LegacyDataMigration.migrateRootData(key);
        LegacyDataMigration.migrateFeedbackData(key);
        CustomerStore.getInstance().clearCache();
        JournalStore.getInstance().clear();
        com.welrinor.desktop.storage.Preferences.getInstance().reload();
        // The view refresh is posted to the JavaFX thread after the stores are reset. Open result
        // views rebuild their context menus for the new user.
        Platform.runLater(() -> {
            applyTheme();
            recordsView.loadRecords(true);
            if (learnView != null) learnView.reload();
            refreshLearnNavVisibility();
            settingsView.onUserChanged(user);
            if (membershipView != null) membershipView.refresh();
            if (calculatorView != null) calculatorView.refreshCustomerList();
            for (ChartResultView view : openResultViews) {
                view.rebuildContextMenu();
            }
        });
        System.out.println("[MainApp] 用户数据上下文已切换: " + key);
    }

    /**
     * Resets the same stores as applyUserContext without any migration, then reloads the views
     * that exist. The null checks cover calls made before the views are built.
     */
    private void applyGuestContext() {
        CustomerStore.getInstance().clearCache();
        JournalStore.getInstance().clear();
        com.welrinor.desktop.storage.Preferences.getInstance().reload();
        Platform.runLater(() -> {
            applyTheme();
            if (recordsView != null) recordsView.reload();
            if (learnView != null) learnView.reload();
            refreshLearnNavVisibility();
            if (calculatorView != null) calculatorView.refreshCustomerList();
            for (ChartResultView view : openResultViews) {
                view.rebuildContextMenu();
            }
        });
        System.out.println("[MainApp] 用户数据上下文已切回: guest");
    }

    /**
     * Fetches the profile with the current token on a background thread. If the server returns an
     * id, it is set on the current user, put into AppState and saved. When userKey then yields a
     * different key, the data is migrated from the old key to the new one and the stores and views
     * are refreshed as in applyUserContext. A missing token or any failure leaves everything
     * unchanged.
     */
    private void refreshUserIdAsync() {
        BackgroundTasks.runNamed("refresh-user-id", () -> {
            try {
                String token = AppState.getInstance().getToken();
                if (token == null) return;
                AuthUser fullUser = new AccountApiClient().fetchProfile(token);
                if (fullUser != null && fullUser.getId() != null) {
                    AuthUser current = AppState.getInstance().getCurrentUser();
                    String oldKey = UserDataManager.userKey(current);
                    current.setId(fullUser.getId());
                    AppState.getInstance().setCurrentUser(current);
                    new AuthStorage().save(current);
                    String newKey = UserDataManager.userKey(current);
                    if (!oldKey.equals(newKey)) {
                        LegacyDataMigration.migrateUserData(oldKey, newKey);
                        CustomerStore.getInstance().clearCache();
                        JournalStore.getInstance().clear();
                        com.welrinor.desktop.storage.Preferences.getInstance().reload();
                        Platform.runLater(() -> {
                            applyTheme();
                            recordsView.reload();
                            if (learnView != null) learnView.reload();
                        });
                        System.out.println("[MainApp] 用户数据目录已从 " + oldKey + " 迁移到 " + newKey);
                    }
                    System.out.println("[MainApp] 已补全用户 id: " + fullUser.getId());
                }
            } catch (Exception e) {
                System.err.println("[MainApp] 补全用户 id 失败: " + e.getMessage());
            }
        });
    }

    /** 切换主题后重新应用所有样式 */
    public void applyTheme() {
        ThemeManager.resetColors();
        // The main scene's stylesheets are cleared before the new list is added, so sheets from
        // the old theme do not pile up.
        mainScene.getStylesheets().clear();
        mainScene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        updateSidebarStyle();
        if (calculatorView != null) calculatorView.refreshPermissions();
        if (membershipView != null) membershipView.refresh();
        if (settingsView != null) settingsView.refreshStyleSelection();
        // One URL list is built and shared by every result scene in the loop below.
        java.util.List<String> urls = ThemeManager.buildStylesheetUrls();
        for (ChartResultView resultView : openResultViews) {
            javafx.scene.Scene resultScene = resultView.getScene();
            // Each result view's scene gets the new sheets when it has one; an inline view's scene
            // is the main scene. refreshTabContents runs either way.
            if (resultScene != null) {
                resultScene.getStylesheets().clear();
                resultScene.getStylesheets().addAll(urls);
            }
            resultView.refreshTabContents();
        }
        // Restyles windows outside openResultViews, then makes the menu radios match the stored
        // style.
        ThemeManager.restyleOpenWindows();
        System.out.println("[MainApp] Theme applied, style=" + Preferences.getInstance().getStyle()
                + ", open result windows=" + openResultViews.size());
        syncThemeMenuSelection();
    }

    /** 切换主题，已是当前主题则忽略 */
    private void switchTheme(String theme) {
        Preferences prefs = Preferences.getInstance();
        if (theme.equals(prefs.getStyle())) {
            return;
        }
        prefs.setStyle(theme);
        applyTheme();
    }

    private void syncThemeMenuSelection() {
        // Does nothing until buildMenuBar has created the items.
        if (themeLightItem == null || themeDarkItem == null) {
            return;
        }
        String style = Preferences.getInstance().getStyle();
        // Only the two named styles select an item. Any other stored style leaves both radios
        // unselected.
        themeLightItem.setSelected("Primer Light".equals(style));
        themeDarkItem.setSelected("Primer Dark".equals(style));
    }

    /**
     * Leaving any page drops the inline result view, so it no longer receives theme or menu
     * refreshes. The journal, learn and admin pages restore the previous nav and its inline result
     * view and return early when the user is not logged in, or when learning is closed or paused.
     */
    private void switchTo(int index) {
        // The page and inline view being left are kept, so a refused switch can restore them
        // through stayOn.
        int fromNav = currentNav;
        ChartResultView fromInline = inlineResultView;
        currentNav = index;
        // The inline result is dropped from openResultViews here. Pages that refuse the switch add
        // it back.
        if (inlineResultView != null) {
            openResultViews.remove(inlineResultView);
            inlineResultView = null;
        }
        switch (index) {
            case NAV_CHART -> {
                mainRoot.setCenter(calculatorView);
                calculatorView.onShown();
                calculatorView.resetForm();
            }
            case NAV_RECORDS -> {
                mainRoot.setCenter(recordsView);
                recordsView.reload();
            }
            case NAV_MEMBERSHIP -> {
                mainRoot.setCenter(membershipView);
                membershipView.refresh();
            }
            case NAV_KNOWLEDGE -> mainRoot.setCenter(knowledgeView);
            case NAV_JOURNAL -> {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) {
                    stayOn(fromNav, fromInline);
                    showLoginDialog();
                    return;
                }
                mainRoot.setCenter(journalView);
                journalView.load();
            }
            case NAV_LEARN -> {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) {
                    stayOn(fromNav, fromInline);
                    showLoginDialog();
                    return;
                }
                // "PAUSED" still shows the sidebar item but refuses entry. "CLOSED" also hides the
                // item, through refreshLearnNavVisibility.
                if ("CLOSED".equals(caseLearningStatus) || "PAUSED".equals(caseLearningStatus)) {
                    stayOn(fromNav, fromInline);
                    Alert notice = new Alert(Alert.AlertType.INFORMATION,
                            "CLOSED".equals(caseLearningStatus) ? "案例学习功能已关闭" : "案例学习功能维护中，请稍后再试",
                            ButtonType.OK);
                    notice.setTitle("案例学习");
                    notice.setHeaderText(null);
                    notice.showAndWait();
                    return;
                }
                mainRoot.setCenter(learnView);
                learnView.reload();
            }
            case NAV_ADMIN -> {
                AuthUser user = AppState.getInstance().getCurrentUser();
                if (user == null || !user.isLoggedIn()) {
                    stayOn(fromNav, fromInline);
                    showLoginDialog();
                    return;
                }
                // For a logged-in user the center changes only when a console exists.
                if (adminView != null) mainRoot.setCenter(adminView);
            }
            case NAV_SETTINGS -> {
                mainRoot.setCenter(settingsView);
                settingsView.refresh();
            }
            // Any index without a case shows the calculator, while currentNav keeps the unknown
            // value.
            default -> mainRoot.setCenter(calculatorView);
        }
        updateSidebarStyle();
        // Restores mainRoot as the scene root if another root was set on the main scene.
        if (mainScene.getRoot() != mainRoot) {
            mainScene.setRoot(mainRoot);
        }
    }

    /** Keeps the page that a refused switch left, with the inline result view it showed. */
    private void stayOn(int nav, ChartResultView inline) {
        currentNav = nav;
        if (inline != null) {
            inlineResultView = inline;
            // Undoes the removal that switchTo made at its start, so the kept view stays in
            // openResultViews.
            openResultViews.add(inline);
        }
        updateSidebarStyle();
    }

    private void editCustomer(Customer customer) {
        // A stored return view is kept only when it is the one showing inline, which is how the
        // inline edit handler leaves it. Any older one is dropped so cancel will not restore it.
        if (editReturnResultView != null && editReturnResultView != inlineResultView) editReturnResultView = null;
        // Records the page the edit started from for the cancel handler. loadCustomer runs before
        // the switch, so the chart page opens with the customer loaded.
        editReturnNav = currentNav;
        calculatorView.loadCustomer(customer);
        switchTo(NAV_CHART);
    }

    /**
     * These overloads only fill the missing arguments with false or null before reaching the
     * five-argument form.
     */
    private void showResult(ChartRequest request) {
        showResult(request, false, null);
    }

    private void showResult(ChartRequest request, boolean readOnly) {
        showResult(request, readOnly, null);
    }

    private void showResult(ChartRequest request, boolean readOnly, String submissionId) {
        showResult(request, readOnly, submissionId, null);
    }

    private void showResult(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion) {
        showResult(request, readOnly, submissionId, submissionVersion, null);
    }

    /**
     * Opens the result in its own stage. When the limit is reached, the warning is posted with
     * runLater and nothing opens or gets saved.
     */
    private void showResult(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion, String commentRequestId) {
        System.out.println("[MainApp] showResult: name=" + request.getName() + " saveRecord=" + request.isIncludeDetails() + " readOnly=" + readOnly + " submissionId=" + submissionId + " commentRequestId=" + commentRequestId);
        if (openResultViews.size() >= MAX_RESULT_WINDOWS) {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.WARNING, "已打开 " + MAX_RESULT_WINDOWS + " 个结果窗口，请先关闭部分窗口。", ButtonType.OK);
                alert.setTitle("窗口数量已达上限");
                alert.setHeaderText(null);
                alert.showAndWait();
            });
            return;
        }
        ChartResultView chartResultView = new ChartResultView(request, AppState.getInstance().getApiClient(), readOnly, submissionId, submissionVersion, commentRequestId);
        applyPublicWatermark(chartResultView, readOnly);
        // -1 never equals NAV_ADMIN, so refreshes from a window reload only the records and learn
        // lists.
        chartResultView.setRefreshAction(() -> refreshAfterChartAction(-1));
        Stage resultStage = new Stage();
        resultStage.setTitle(request.getName() != null && !request.getName().isEmpty() ? "排盘结果 - " + request.getName() : "排盘结果");
        Scene resultScene = new Scene(chartResultView, WINDOW_WIDTH, WINDOW_HEIGHT);
        resultScene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        resultStage.setScene(resultScene);
        AppIcons.applyAppIcon(resultStage);
        resultStage.setMinWidth(800);
        resultStage.setMinHeight(600);
        // Editing from a window closes the window and clears editReturnResultView. Cancelling the
        // edit therefore returns to the stored page rather than to a result view.
        chartResultView.setEditHandler(customerId -> {
            resultStage.close();
            editReturnResultView = null;
            try {
                Customer customer = CustomerStore.getInstance().findCustomer(customerId);
                if (customer != null) {
                    // The customer lookup runs inside the handler. editCustomer is posted to the
                    // JavaFX thread after the window has closed.
                    Platform.runLater(() -> editCustomer(customer));
                }
            } catch (Exception e) {
                System.err.println("[MainApp] 编辑失败: " + e.getMessage());
            }
        });
        openResultViews.add(chartResultView);
        // Removing on hide keeps the window count right whether the user closes the window or the
        // edit handler does.
        resultStage.setOnHidden(e -> openResultViews.remove(chartResultView));
        resultStage.show();
        // Saving starts only after the window is shown and runs in the background. Only a request
        // with isIncludeDetails set is saved.
        saveCalculatedRecordIfNeeded(request);
    }

    /**
     * Saves a calculated chart as a customer plus a record, only when isIncludeDetails() is set,
     * on a background thread. getName() is used as the name, getCustomerId() as the customer id,
     * getBirthPlace() as the birthplace and getCategory() as the category. Any failure is only
     * printed.
     */
    private void saveCalculatedRecordIfNeeded(ChartRequest request) {
        if (!request.isIncludeDetails()) return;
        BackgroundTasks.runBackground(() -> {
            try {
                com.welrinor.desktop.model.SavedRecord record = new com.welrinor.desktop.model.SavedRecord();
                record.setCustomerName(request.getName() != null ? request.getName() : "未命名");
                record.setGender(request.getGender() != null ? request.getGender() : "");
                record.setBirthDate(formatRecordBirthDate(request));
                // Each record saved here uses the same fixed chart type string.
                record.setChartType("紫微斗数");
                record.setUseTrueSolar(request.isTrueSolar());
                if (request.getTree() != null) {
                    record.setResultJson(request.getTree().toString());
                }

                // Zero-padded for matching and storage. For example, year 1990, month 3, day 7
                // gives "1990-03-07".
                String birthYmd = String.format("%d-%02d-%02d", request.getYear(), request.getMonth(), request.getDay());
                boolean hourUnknown = request.isHourUnknown();
                boolean minuteUnknown = request.isMinuteUnknown();
                // -1 stands for an unknown hour or minute in the customer fields.
                int saveBirthHour = hourUnknown ? -1 : request.getHour();
                int saveBirthMinute = minuteUnknown ? -1 : request.getMinute();
                // Hour 9 and minute 5 give "09:05", and an unknown minute gives "09:未知". This
                // string is also a search key for findByBirthInfo.
                String savedBirthTime = hourUnknown ? "时辰未知" : (minuteUnknown
                        ? String.format("%02d:未知", request.getHour())
                        : String.format("%02d:%02d", request.getHour(), request.getMinute()));
                String savedGender = request.getGender() != null ? request.getGender() : "";

                CustomerStore customerStore = CustomerStore.getInstance();
                Customer customer = null;
                // An existing customer is found by the id held in getCustomerId(). Otherwise
                // findByBirthInfo is tried. Only if that returns null is a bare Customer built with
                // a generated id.
                String customerId = request.getCustomerId();
                if (customerId != null && !customerId.isEmpty()) {
                    customer = customerStore.findCustomer(customerId);
                }
                if (customer == null) {
                    customer = customerStore.findByBirthInfo(request.getName(), birthYmd, savedBirthTime, savedGender);
                }
                boolean isNew = customer == null;
                if (isNew) {
                    customer = new Customer();
                    customer.setId(Customer.generateId());
                }

                // The same fields are overwritten on an existing customer too, so the newest
                // calculation wins.
                customer.setName(request.getName() != null ? request.getName() : "未命名");
                customer.setGender(savedGender);
                customer.setBirthYear(request.getYear());
                customer.setBirthMonth(request.getMonth());
                customer.setBirthDay(request.getDay());
                customer.setBirthHour(saveBirthHour);
                customer.setBirthMinute(saveBirthMinute);
                customer.setBirthType(request.getBirthType() != null ? request.getBirthType() : "公历");
                customer.setBirthDate(birthYmd);
                customer.setBirthTime(savedBirthTime);
                customer.setBirthPlaceLongitude(request.getLongitude());
                customer.setBirthPlaceLatitude(request.getLatitude());
                customer.setBirthPlace(request.getBirthPlace() != null ? request.getBirthPlace() : "");
                customer.setEightCharDisplay(buildEightCharDisplay(request.getTree()));
                // The true solar time is copied from the result tree only when one was requested
                // and the tree has a non-empty "trueSolarTime".
                if (request.isTrueSolar()) {
                    com.fasterxml.jackson.databind.JsonNode tree = request.getTree();
                    if (tree != null) {
                        String trueSolar = tree.path("trueSolarTime").asText(null);
                        if (trueSolar != null && !trueSolar.isEmpty()) customer.setTrueSolarTime(trueSolar);
                    }
                }
                // An empty or null category leaves any existing category on a found customer
                // unchanged.
                if (request.getCategory() != null && !request.getCategory().isEmpty()) {
                    customer.setCategory(request.getCategory());
                }
                customer.setFirstLetter(getFirstLetter(customer.getName()));
                // The create time is set only for new customers, while the update time is
                // refreshed on every save.
                if (isNew) customer.setCreateTime(LocalDateTime.now());
                customer.setUpdateTime(LocalDateTime.now());

                // PUBLIC customers are sent as JSON with a PUT to the sync endpoint keyed by the
                // customer id instead of going through saveCustomer. The record itself is still
                // saved through RecordStore.
                if ("PUBLIC".equalsIgnoreCase(request.getScope())) {
                    // PUBLIC 档案只在服务端存储，不保存本地
                    try {
                        customer.setScope("PUBLIC");
                        com.welrinor.desktop.model.AuthUser currentUser = AppState.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            customer.setAuthorId(currentUser.getId());
                        }
                        String json = customer.toJson().toString();
                        AppState.getInstance().getApiClient().putJson(
                                "/api/v1/sync/customers/" + customer.getId(), json);
                        record.setCustomerId(customer.getId());
                        // Writing the id back into the request makes a later save of the same
                        // request find this customer by id.
                        request.setCustomerId(customer.getId());
                        RecordStore.getInstance().save(record);
                    } catch (Exception ex) {
                        System.err.println("[MainApp] PUBLIC customer update failed: " + ex.getMessage());
                    }
                } else {
                    customerStore.saveCustomer(customer);
                    record.setCustomerId(customer.getId());
                    request.setCustomerId(customer.getId());
                    RecordStore.getInstance().save(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showResultInline(ChartRequest request, boolean readOnly) {
        showResultInline(request, readOnly, null);
    }

    private void showResultInline(ChartRequest request, boolean readOnly, String submissionId) {
        showResultInline(request, readOnly, submissionId, null);
    }

    private void showResultInline(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion) {
        // Results opened without an explicit return page go back to the records list.
        showResultInline(request, readOnly, submissionId, submissionVersion, null, NAV_RECORDS);
    }

    private void showResultInline(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion, String commentRequestId) {
        showResultInline(request, readOnly, submissionId, submissionVersion, commentRequestId, NAV_RECORDS);
    }

    /** 排盘页内联显示结果，并保存记录。 */
    private void showCalculatorResultInline(ChartRequest request) {
        // Saving starts before the view is built here, whereas showResult saves after its window
        // is shown. Clearing editReturnResultView stops a later cancel from restoring an earlier
        // result.
        editReturnResultView = null;
        saveCalculatedRecordIfNeeded(request);
        showResultInline(request, false, null, null, null, NAV_CHART);
    }

    private void showResultInline(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion, String commentRequestId, int returnNav) {
        showResultInline(request, readOnly, submissionId, submissionVersion, commentRequestId, null, returnNav);
    }

    /**
     * Replaces any current inline result with a new view shown in the center. Back removes it and
     * switches to returnNav. Edit keeps it in editReturnResultView, so cancelling returns to this
     * same view.
     */
    private void showResultInline(ChartRequest request, boolean readOnly, String submissionId, String submissionVersion, String commentRequestId, String commentVersion, int returnNav) {
        System.out.println("[MainApp] showResultInline: name=" + request.getName() + " readOnly=" + readOnly + " submissionId=" + submissionId + " commentRequestId=" + commentRequestId + " backNavIndex=" + returnNav);
        if (inlineResultView != null) {
            openResultViews.remove(inlineResultView);
            inlineResultView = null;
        }
        ChartResultView chartResultView = new ChartResultView(request, AppState.getInstance().getApiClient(), readOnly, submissionId, submissionVersion, commentRequestId, commentVersion);
        applyPublicWatermark(chartResultView, readOnly);
        chartResultView.setRefreshAction(() -> refreshAfterChartAction(returnNav));
        chartResultView.setBackAction(() -> {
            openResultViews.remove(chartResultView);
            // Cleared before switchTo, so switchTo finds no inline view left to remove.
            if (inlineResultView == chartResultView) inlineResultView = null;
            switchTo(returnNav);
        });
        chartResultView.setEditHandler(customerId -> {
            try {
                Customer customer = CustomerStore.getInstance().findCustomer(customerId);
                if (customer != null) {
                    // Set before editCustomer runs. editCustomer keeps it only while it is still
                    // the inline view.
                    editReturnResultView = chartResultView;
                    Platform.runLater(() -> editCustomer(customer));
                }
            } catch (Exception e) {
                System.err.println("[MainApp] 编辑失败: " + e.getMessage());
            }
        });
        // Registered as both the inline view and an open view, so switchTo and applyTheme find it.
        inlineResultView = chartResultView;
        openResultViews.add(chartResultView);
        mainRoot.setCenter(chartResultView);
    }

    /** 结果视图中发生图表操作后，刷新"我的记录"、案例学习与后台列表。 */
    private void refreshAfterChartAction(int returnNav) {
        if (recordsView != null) recordsView.loadRecords(true);
        if (learnView != null) learnView.reload();
        // The admin lists reload only for results opened from the console; window refreshes pass
        // -1.
        if (returnNav == NAV_ADMIN && adminView != null) adminView.reloadUsersAndComments();
    }

    /**
     * 只读查看时，或开启了个人排盘水印时，给结果视图加水印：显示名 + 当前时间。
     */
    private void applyPublicWatermark(ChartResultView chartResultView, boolean readOnly) {
        // Read-only results always get a watermark, and editable ones only when the private
        // watermark preference is on.
        boolean shouldWatermark = readOnly
                || com.welrinor.desktop.storage.Preferences.getInstance().isWatermarkPrivate();
        if (!shouldWatermark) return;
        AuthUser user = AppState.getInstance().getCurrentUser();
        if (user == null) return;
        String name = user.getDisplayName();
        // The display name is used, or the username when the display name is null or empty. With
        // neither, no watermark is added.
        if (name == null || name.isEmpty()) name = user.getUsername();
        if (name == null || name.isEmpty()) return;
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The text is the name, two spaces, then the current time as yyyy-MM-dd HH:mm.
        String wm = name + "  " + timeStr;
        if (readOnly) {
            chartResultView.addDefaultWatermark(wm);
        } else {
            // 个人排盘水印使用设置中的不透明度
            double opacity = com.welrinor.desktop.storage.Preferences.getOpacityForLevel(
                    com.welrinor.desktop.storage.Preferences.getInstance().getWatermarkPrivateLevel());
            chartResultView.addWatermark(wm, opacity);
        }
    }

    private String formatRecordBirthDate(ChartRequest request) {
        // Unlike birthYmd, nothing here is zero-padded except the minute. Year 1990, month 3, day
        // 7, hour 9, minute 5 gives "1990年3月7日 9:05".
        String date = String.format("%d年%d月%d日", request.getYear(), request.getMonth(), request.getDay());
        if (request.isHourUnknown()) {
            return date + " 时辰未知";
        }
        if (request.isMinuteUnknown()) {
            return String.format("%s %d:未知", date, request.getHour());
        }
        return String.format("%s %d:%02d", date, request.getHour(), request.getMinute());
    }

    /**
     * Builds year, month, day and hour pairs from "eightChar", separated by spaces. The hour pair
     * becomes "**" when "clientHourUnknown" is true. Missing fields give empty strings. A tree
     * without "eightChar", or any exception, gives "".
     */
    private String buildEightCharDisplay(com.fasterxml.jackson.databind.JsonNode tree) {
        if (tree == null) return "";
        try {
            com.fasterxml.jackson.databind.JsonNode eightChar = tree.path("eightChar");
            if (eightChar.isMissingNode()) return "";
            String yearStem = eightChar.path("yearStem").asText("");
            String yearBranch = eightChar.path("yearBranch").asText("");
            String monthStem = eightChar.path("monthStem").asText("");
            String monthBranch = eightChar.path("monthBranch").asText("");
            String dayStem = eightChar.path("dayStem").asText("");
            String dayBranch = eightChar.path("dayBranch").asText("");
            String hourStemBranch;
            if (tree.path("clientHourUnknown").asBoolean(false)) {
                hourStemBranch = "**";
            } else {
                hourStemBranch = eightChar.path("hourStem").asText("") + eightChar.path("hourBranch").asText("");
            }
            // trim drops the end spaces. A tree whose fields are all empty yields "   ", which
            // trims to "".
            return (yearStem + yearBranch + " " + monthStem + monthBranch + " " + dayStem + dayBranch + " " + hourStemBranch).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first character is looked up. A null or empty name, or no letter from PinyinHelper,
     * gives "#".
     */
    private String getFirstLetter(String name) {
        if (name == null || name.isEmpty()) return "#";
        Character c = PinyinHelper.firstLetterOf(name.charAt(0));
        return c != null ? String.valueOf(c) : "#";
    }

    /**
     * Maps a single character the same way getFirstLetter maps a name's first character.
     */
    private String getPinyinFirstLetter(char c) {
        Character result = PinyinHelper.firstLetterOf(c);
        return result != null ? String.valueOf(result) : "#";
    }

    private MenuBar buildMenuBar() {
        MenuBar menuBar = new MenuBar();

        Menu fileMenu = new Menu("文件");
        MenuItem newChart = new MenuItem("新建排盘");
        newChart.setOnAction(e -> switchTo(NAV_CHART));
        MenuItem exitItem = new MenuItem("退出");
        exitItem.setOnAction(e -> Platform.exit());
        fileMenu.getItems().addAll(newChart, new SeparatorMenuItem(), exitItem);

        Menu viewMenu = new Menu("查看");

        Menu themeMenu = new Menu("外观");
        // Both theme items share one ToggleGroup, so selecting one deselects the other.
        ToggleGroup themeToggle = new ToggleGroup();
        themeLightItem = new RadioMenuItem("明亮");
        themeDarkItem = new RadioMenuItem("暗色");
        themeLightItem.setToggleGroup(themeToggle);
        themeDarkItem.setToggleGroup(themeToggle);
        themeLightItem.setOnAction(e -> switchTheme("Primer Light"));
        themeDarkItem.setOnAction(e -> switchTheme("Primer Dark"));
        themeMenu.getItems().addAll(themeLightItem, themeDarkItem);
        syncThemeMenuSelection();
        // The radios are synced again each time the menu opens, since the style can also change
        // from the settings page.
        themeMenu.setOnShowing(e -> syncThemeMenuSelection());

        MenuItem calculatorItem = new MenuItem("排盘");
        calculatorItem.setOnAction(e -> switchTo(NAV_CHART));
        MenuItem recordsItem = new MenuItem("我的记录");
        recordsItem.setOnAction(e -> switchTo(NAV_RECORDS));
        MenuItem journalItem = new MenuItem("日记");
        journalItem.setOnAction(e -> switchTo(NAV_JOURNAL));
        MenuItem knowledgeItem = new MenuItem("知识");
        knowledgeItem.setOnAction(e -> switchTo(NAV_KNOWLEDGE));
        MenuItem settingsItem = new MenuItem("设置");
        settingsItem.setOnAction(e -> switchTo(NAV_SETTINGS));
        viewMenu.getItems().addAll(
                themeMenu,
                new SeparatorMenuItem(),
                calculatorItem,
                recordsItem,
                journalItem,
                knowledgeItem,
                new SeparatorMenuItem(),
                settingsItem
        );

        Menu helpMenu = new Menu("帮助");
        MenuItem openSite = new MenuItem("打开官网首页");
        openSite.setOnAction(e -> openInBrowser(siteBaseUrl()));
        MenuItem openDownload = new MenuItem("打开下载页");
        openDownload.setOnAction(e -> openInBrowser(downloadPageUrl()));
        MenuItem copySiteLink = new MenuItem("复制官网链接");
        copySiteLink.setOnAction(e -> copyLink("官网链接已复制", siteBaseUrl()));
        MenuItem copyDownloadLink = new MenuItem("复制下载页链接");
        copyDownloadLink.setOnAction(e -> copyLink("下载页链接已复制", downloadPageUrl()));
        MenuItem showQr = new MenuItem("扫码下载…");
        showQr.setOnAction(e -> showQrCodeDialog());
        MenuItem checkUpdate = new MenuItem("检查更新");
        // The update check is left entirely to ApiConfig.
        checkUpdate.setOnAction(e -> ApiConfig.getInstance().checkForUpdates());
        MenuItem aboutItem = new MenuItem("关于 青松易学工具");
        aboutItem.setOnAction(e -> showAboutDialog());
        helpMenu.getItems().addAll(openSite, openDownload, copySiteLink, copyDownloadLink, showQr, new SeparatorMenuItem(), checkUpdate, aboutItem);

        menuBar.getMenus().addAll(fileMenu, viewMenu, helpMenu);

        return menuBar;
    }

    private void showAboutDialog() {
        if (settingsView != null) {
            settingsView.showAboutDialog();
        }
    }

    /**
     * The download page URL is this base with "/download.html" appended.
     */
    private String siteBaseUrl() {
        return ApiConfig.siteBaseUrl();
    }

    private String downloadPageUrl() {
        return siteBaseUrl() + "/download.html";
    }

    /**
     * Uses the AWT desktop browse action when the platform supports it, and otherwise copies the
     * link with a notice. Any failure while browsing shows a warning alert.
     */
    private void openInBrowser(String url) {
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            } else {
                copyLink("当前系统不支持打开浏览器，链接已复制", url);
            }
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "打开浏览器失败: " + e.getMessage(), ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
        }
    }

    /**
     * The URL is put on the system clipboard first, then an alert shows the given prefix followed
     * by the URL.
     */
    private void copyLink(String tipPrefix, String url) {
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(url);
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, tipPrefix + "：\n" + url, ButtonType.OK);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private void showQrCodeDialog() {
        DownloadQrDialog dialog = new DownloadQrDialog(primaryStage, "扫码下载", downloadPageUrl());
        dialog.setOnCopy(() -> copyLink("下载页链接已复制", downloadPageUrl()));
        dialog.show();
    }

    /**
     * Called at startup and on each admin change. Every call makes new nav items, a new account
     * card and a new learnNavItem, and repoints the fields to them.
     */
    private VBox buildSidebar() {
        VBox sidebar = new VBox(0);
        sidebar.setPrefWidth(SIDEBAR_WIDTH);
        sidebar.setMaxWidth(SIDEBAR_WIDTH);
        sidebar.setMinWidth(SIDEBAR_WIDTH);
        sidebar.getStyleClass().add("app-sidebar");

        // Brand
        VBox brandBox = new VBox();
        brandBox.getStyleClass().add("app-brand-box");
        HBox brandRow = new HBox(10);
        brandRow.setAlignment(Pos.CENTER_LEFT);
        // try-with-resources closes the icon stream once the image is loaded. If the resource
        // cannot be read, the logo is skipped.
        try (java.io.InputStream logoStream = getClass().getResourceAsStream("/app-icon.png")) {
            Image logo = new Image(logoStream, 28, 28, true, true);
            ImageView logoView = new ImageView(logo);
            logoView.setFitWidth(28);
            logoView.setFitHeight(28);
            logoView.setPreserveRatio(true);
            logoView.setSmooth(true);
            brandRow.getChildren().add(logoView);
        } catch (Exception ignored) {
            // 图标资源缺失时仅显示文字
        }
        VBox brandTextBox = new VBox(1);
        brandTextBox.setAlignment(Pos.CENTER_LEFT);
        Label brand = new Label("青松易学工具");
        brand.getStyleClass().add("app-brand");
        Label brandSite = new Label("qingsong.example");
        brandSite.getStyleClass().add("app-brand-site");
        brandTextBox.getChildren().addAll(brand, brandSite);
        brandRow.getChildren().add(brandTextBox);
        brandBox.getChildren().add(brandRow);

        // Nav items
        VBox navBox = new VBox(4);
        navBox.setPadding(new Insets(12, 8, 12, 8));

        List<VBox> navItemList = new ArrayList<>();
        // The visual order here differs from the NAV_ numbers. Each row is paired by position with
        // navIndices below, so both arrays must change together.
        String[][] navData = {
            {"排盘", "\uD83D\uDCC5"},       // 0 CHART
            {"我的记录", "\uD83D\uDCCB"},     // 1 RECORDS
            {"日记", "\uD83D\uDCD3"},         // 6 JOURNAL
            {"案例学习", "\uD83D\uDCD6"},     // 5 LEARN
            {"知识", "\uD83D\uDCDA"},         // 3 KNOWLEDGE
            {"会员体系", "\uD83D\uDC8E"}      // 2 MEMBERSHIP
        };
        int[] navIndices = {NAV_CHART, NAV_RECORDS, NAV_JOURNAL, NAV_LEARN, NAV_KNOWLEDGE, NAV_MEMBERSHIP};
        for (int i = 0; i < navData.length; i++) {
            // Add separator before 案例学习
            if (navIndices[i] == NAV_LEARN) {
                Separator sep = new Separator();
                sep.setPadding(new Insets(4, 8, 4, 8));
                navBox.getChildren().add(sep);
            }
            VBox item = buildSidebarItem(navData[i][1], navData[i][0], navIndices[i]);
            navItemList.add(item);
            navBox.getChildren().add(item);
            if (navIndices[i] == NAV_LEARN) learnNavItem = item;
        }
        // Runs only after learnNavItem has been set in the loop above.
        refreshLearnNavVisibility();

        // 管理员 nav: 仅 admin 显示
        if (AppState.getInstance().isAdmin()) {
            Separator sep = new Separator();
            sep.setPadding(new Insets(4, 8, 4, 8));
            navBox.getChildren().add(sep);
            VBox item = buildSidebarItem("\uD83D\uDEE1", "管理后台", NAV_ADMIN);
            navItemList.add(item);
            navBox.getChildren().add(item);
        }

        // The old items are swapped for the new ones only after all are built, so
        // updateSidebarStyle always sees one complete set.
        navItems.clear();
        navItems.addAll(navItemList);

        // Spacer
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        HBox accountRow = buildAccountCard();

        Label versionLabel = new Label("v1.0");
        versionLabel.setPadding(new Insets(8, 20, 12, 20));
        versionLabel.getStyleClass().add("app-version");

        sidebar.getChildren().addAll(brandBox, navBox, spacer, accountRow, versionLabel);

        return sidebar;
    }

    /**
     * Fetches the case-learning status in the background. A failed fetch or missing field leaves
     * "ENABLED". On the JavaFX thread the status is stored, and "CLOSED" hides the learn item and
     * removes it from layout. If the learn page is showing at that moment, the app goes to the
     * chart page.
     */
    private void refreshLearnNavVisibility() {
        if (learnNavItem == null) return;
        BackgroundTasks.runNamed("learn-nav-gate", () -> {
            String status = "ENABLED";
            try {
                String json = AppState.getInstance().getApiClient().getJson("/api/v1/case-submissions/activity-info");
                status = new com.fasterxml.jackson.databind.ObjectMapper().readTree(json)
                        .path("data").path("caseLearningStatus").asText("ENABLED");
            } catch (Exception ignored) {}
            final String finalStatus = status;
            Platform.runLater(() -> {
                caseLearningStatus = finalStatus;
                boolean visible = !"CLOSED".equals(finalStatus);
                learnNavItem.setVisible(visible);
                learnNavItem.setManaged(visible);
                if (!visible && currentNav == NAV_LEARN) {
                    switchTo(NAV_CHART);
                }
            });
        });
    }

    // ================================================================
    // Account Card (sidebar bottom)
    // ================================================================

    private HBox buildAccountCard() {
        accountCard = new HBox(10);
        accountCard.getStyleClass().add("app-account-card");
        accountCard.setAlignment(Pos.CENTER_LEFT);
        accountCard.setPadding(new Insets(8, 10, 8, 10));
        accountCard.setCursor(javafx.scene.Cursor.HAND);
        javafx.scene.control.Tooltip.install(accountCard, new javafx.scene.control.Tooltip("账号菜单"));

        accountAvatarLabel = new Label();
        accountAvatarLabel.setAlignment(Pos.CENTER);
        accountAvatarLabel.getStyleClass().add("app-account-avatar");

        VBox nameBox = new VBox(1);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        accountNameLabel = new Label();
        accountNameLabel.getStyleClass().add("app-account-name");
        accountNameLabel.setMaxWidth(Double.MAX_VALUE);
        accountLevelLabel = new Label();
        accountLevelLabel.getStyleClass().add("app-account-level");
        accountLevelLabel.setMaxWidth(Double.MAX_VALUE);
        nameBox.getChildren().addAll(accountNameLabel, accountLevelLabel);

        settingsGear = new Label("⚙");
        settingsGear.getStyleClass().add("app-settings-gear");
        settingsGear.setAlignment(Pos.CENTER);
        javafx.scene.control.Tooltip.install(settingsGear, new javafx.scene.control.Tooltip("设置"));
        // Consuming the click stops it from bubbling to the account card, whose handler would open
        // the account menu too.
        settingsGear.setOnMouseClicked(e -> {
            e.consume();
            switchTo(NAV_SETTINGS);
        });

        accountCard.getChildren().addAll(accountAvatarLabel, nameBox, settingsGear);
        accountCard.setOnMouseClicked(this::showAccountMenu);

        refreshAccountCard();
        return accountCard;
    }

    private void refreshAccountCard() {
        if (accountCard == null) return;
        AuthUser user = AppState.getInstance().getCurrentUser();
        if (user != null && user.isLoggedIn()) {
            String display = user.getDisplayName();
            // The avatar shows the first character of the display name, or "?" when it is empty.
            accountAvatarLabel.setText(display.isEmpty() ? "?" : display.substring(0, 1));
            accountNameLabel.setText(display);
            // Admins show a fixed label. Others show their VIP level, or their role when the VIP
            // level is null or empty.
            String levelText = user.isAdmin() ? "管理员" : user.getVipLevelDisplay();
            if (levelText == null || levelText.isEmpty()) levelText = user.getRoleDisplay();
            accountLevelLabel.setText(levelText);
        } else {
            accountAvatarLabel.setText("客");
            accountNameLabel.setText("未登录");
            accountLevelLabel.setText("点击登录");
        }
    }

    private void showAccountMenu(javafx.scene.input.MouseEvent e) {
        AuthUser current = AppState.getInstance().getCurrentUser();
        // A guest clicking the card gets the login dialog instead of a menu.
        if (current == null || !current.isLoggedIn()) { showLoginDialog(); return; }
        MenuItem profileItem = new MenuItem("个人资料");
        profileItem.setOnAction(evt -> showProfileDialog());
        MenuItem membershipItem = new MenuItem("会员中心");
        membershipItem.setOnAction(evt -> showMembershipCenter());
        MenuItem referralItem = new MenuItem("邀请有礼");
        referralItem.setOnAction(evt -> showReferral());
        MenuItem logoutItem = new MenuItem("退出登录");
        logoutItem.setOnAction(evt -> doLogout());
        javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu(profileItem, membershipItem, referralItem, new SeparatorMenuItem(), logoutItem);
        menu.getStyleClass().add("app-account-menu");
        // The menu opens above the card, 4 pixels higher.
        menu.show(accountCard, javafx.geometry.Side.TOP, 0, -4);
    }

    private VBox buildSidebarItem(String icon, String label, int navIndex) {
        VBox item = new VBox(0);
        item.setPadding(new Insets(10, 12, 10, 12));
        item.setCursor(javafx.scene.Cursor.HAND);
        item.getStyleClass().add("app-nav-item");

        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);

        Region indicator = new Region();
        indicator.getStyleClass().add("app-nav-indicator");

        Label iconLabel = new Label(icon);
        iconLabel.getStyleClass().add("app-nav-icon");

        Label textLabel = new Label(label);
        textLabel.getStyleClass().add("app-nav-text");

        row.getChildren().addAll(indicator, iconLabel, textLabel);
        item.getChildren().add(row);

        updateSidebarItem(item, navIndex == currentNav);
        // The index is stored as a boxed Integer, which updateSidebarStyle compares with
        // Integer.equals.
        item.setUserData(navIndex);

        item.setOnMouseClicked(e -> switchTo(navIndex));

        return item;
    }

    private void updateSidebarItem(VBox item, boolean active) {
        // The selected class is removed before it is re-added, so repeated updates never stack
        // duplicates.
        item.getStyleClass().removeIf(styleClass -> "app-nav-item-selected".equals(styleClass));
        if (active) {
            item.getStyleClass().add("app-nav-item-selected");
        }
    }

    /** 刷新所有导航项与设置齿轮的选中样式。 */
    private void updateSidebarStyle() {
        // Only the item whose userData equals currentNav is marked. The settings page has no item
        // and marks the gear instead.
        for (VBox item : navItems) {
            boolean active = Integer.valueOf(currentNav).equals(item.getUserData());
            updateSidebarItem(item, active);
        }
        if (settingsGear != null) {
            settingsGear.getStyleClass().removeIf(styleClass -> "app-settings-gear-selected".equals(styleClass));
            if (currentNav == NAV_SETTINGS) {
                settingsGear.getStyleClass().add("app-settings-gear-selected");
            }
        }
    }

    // ================================================================
    // Login / Auth
    // ================================================================

    private void onLoginSuccess(AuthUser user) {
        // A user who may not use the desktop is dropped from AppState and storage, told why, and
        // shown the login dialog again.
        if (!user.canUseDesktop()) {
            // 等级不足：清除登录态并提示
            AppState.getInstance().setCurrentUser(null);
            new AuthStorage().clear();
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("会员等级不足");
                alert.setHeaderText("桌面端仅限钻石会员和管理员使用");
                alert.setContentText("当前账号等级：" + user.getRoleDisplay() + "\n\n"
                        + "请升级至钻石会员后使用桌面端，或前往移动端使用基础功能。");
                alert.showAndWait();
                showLoginDialog();
            });
            return;
        }
        // The user must be in AppState before refreshAdminView, because createAdminView and
        // buildSidebar read isAdmin from it.
        AppState.getInstance().setCurrentUser(user);
        new AuthStorage().save(user);
        refreshAdminView();
        updateAuthUI();
        DesktopApiGateway.clearSessionExpired();
        System.out.println("[MainApp] 登录成功: " + user.getDisplayName() + " (" + user.getRoleDisplay() + ")");
        // Leaves the gate only after the sidebar and account card reflect the new user.
        enterMainSceneFromGate();

        // A failure while switching the data context is printed and does not undo the login that
        // is already stored.
        try {
            applyUserContext();
        } catch (Exception e) {
            System.err.println("[MainApp] 切换用户数据上下文失败（登录态已建立）: " + e);
            e.printStackTrace();
        }

        triggerSync(user);
        startPeriodicSync(user);
    }

    /**
     * Runs a full sync, then the backfill, on a background thread. The record and learn lists are
     * reloaded on the JavaFX thread only if both succeed.
     */
    private void triggerSync(AuthUser user) {
        BackgroundTasks.runNamed("sync-trigger", () -> {
            try {
                SyncService.getInstance().syncAll(user, line -> System.out.println("[MainApp] 同步: " + line));
                new EightCharBackfill().backfillAll();
                Platform.runLater(() -> {
                    recordsView.reload();
                    if (learnView != null) learnView.reload();
                });
            } catch (Exception e) {
                System.err.println("[MainApp] 同步异常: " + e.getMessage());
            }
        });
    }

    /**
     * The previous scheduler is stopped first, so only one periodic sync runs. Its thread is a
     * daemon, so it does not keep the JVM alive after exit.
     */
    private void startPeriodicSync(AuthUser user) {
        stopPeriodicSync();
        syncScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "periodic-sync");
            t.setDaemon(true);
            return t;
        });
        // Each run reads the current user instead of the one passed in. With no logged-in user, it
        // shuts the scheduler down itself.
        syncScheduler.scheduleAtFixedRate(() -> {
            try {
                AuthUser u = AppState.getInstance().getCurrentUser();
                if (u == null || !u.isLoggedIn()) { stopPeriodicSync(); return; }
                SyncService.getInstance().syncAll(u, line -> {});
                new EightCharBackfill().backfillAll();
                Platform.runLater(() -> {
                    if (recordsView != null) recordsView.reload();
                    if (learnView != null) learnView.reload();
                });
            } catch (Exception e) {
                System.err.println("[MainApp] 定时同步异常: " + e.getMessage());
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    private void stopPeriodicSync() {
        if (syncScheduler != null) {
            // shutdownNow also interrupts a sync that is still running.
            syncScheduler.shutdownNow();
            syncScheduler = null;
        }
    }

    private void doLogout() {
        // Sync stops before the user is cleared. The admin view, account card and data context
        // then switch to guest, and a new gate scene replaces the main one.
        stopPeriodicSync();
        AppState.getInstance().setCurrentUser(null);
        new AuthStorage().clear();
        refreshAdminView();
        updateAuthUI();
        applyGuestContext();
        System.out.println("[MainApp] 已退出登录");
        if (primaryStage != null) {
            primaryStage.setScene(buildLoginGateScene());
            if (gateLoginPane != null) gateLoginPane.focusUsername();
        }
    }

    /** 注销账号：确认后调用服务端注销接口，删除服务端数据，并清除本地用户数据与登录态。不可撤销。 */
    private void showDeleteAccountConfirm() {
        // Does nothing for a guest. Deletion proceeds only when the confirm button is chosen;
        // cancelling or closing the dialog does nothing.
        com.welrinor.desktop.model.AuthUser current = AppState.getInstance().getCurrentUser();
        if (current == null || !current.isLoggedIn()) {
            return;
        }
        javafx.scene.control.Alert firstConfirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
        firstConfirm.setTitle("注销账号");
        firstConfirm.setHeaderText("注销后账号将无法恢复，确定继续吗？");
        firstConfirm.setContentText(
                "以下数据将被永久删除：\n" +
                "· 账号信息（用户名、昵称、邮箱）\n" +
                "· 全部排盘记录、客户档案、断事笔记\n" +
                "· 偏好设置、分组分类及本机本地数据\n\n" +
                "会员权益将随注销同时失效。依据《电子商务法》，历史支付订单凭证\n" +
                "将依法保留，但不会再关联到您的真实身份。\n\n" +
                "注销操作不可撤销，请谨慎操作。");
        javafx.scene.control.ButtonType confirmDel = new javafx.scene.control.ButtonType(
                "确认注销", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType cancelDel = new javafx.scene.control.ButtonType(
                "再想想", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        firstConfirm.getButtonTypes().setAll(confirmDel, cancelDel);
        firstConfirm.showAndWait().ifPresent(btn -> {
            if (btn == confirmDel) {
                doDeleteAccount(current);
            }
        });
    }

    /** 异步调用服务端注销接口，成功后清除本地数据。 */
    private void doDeleteAccount(com.welrinor.desktop.model.AuthUser user) {
        // The key is computed now, because doLogout later clears the user it depends on.
        final String userKey = UserDataManager.userKey(user);
        javafx.scene.control.Alert loading = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.NONE, "正在注销账号并删除数据...",
                javafx.scene.control.ButtonType.OK);
        loading.setTitle("请稍候");
        // The loading alert's only button is disabled, and the code closes the alert once the
        // request finishes.
        loading.getDialogPane().lookupButton(
                javafx.scene.control.ButtonType.OK).setDisable(true);
        loading.show();
        BackgroundTasks.runNamed("delete-account", () -> {
            String error = null;
            try {
                AppState.getInstance().getApiClient().deleteJson("/api/v1/auth/account");
                System.out.println("[MainApp] 服务端账号数据已删除: " + user.getUsername());
            } catch (Exception e) {
                error = e.getMessage();
                System.err.println("[MainApp] 注销失败: " + e.getMessage());
            }
            // Local data is deleted only after the server delete succeeded. A local failure is
            // printed but still reported as success.
            if (error == null) {
                try {
                    UserDataManager.getInstance().deleteUserData(userKey);
                } catch (Exception e) {
                    System.err.println("[MainApp] 本地数据目录删除失败: " + e.getMessage());
                }
            }
            final String finalError = error;
            Platform.runLater(() -> {
                loading.close();
                if (finalError == null) {
                    doLogout();
                    javafx.scene.control.Alert done = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.INFORMATION,
                            "账号已注销，您的全部数据已删除。感谢您的使用。",
                            javafx.scene.control.ButtonType.OK);
                    done.setTitle("注销完成");
                    done.setHeaderText(null);
                    done.showAndWait();
                } else {
                    javafx.scene.control.Alert err = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.ERROR,
                            "注销失败：" + finalError + "\n请检查网络后重试，或联系 privacy@qingsong.example。",
                            javafx.scene.control.ButtonType.OK);
                    err.setTitle("注销失败");
                    err.setHeaderText(null);
                    err.showAndWait();
                }
            });
        });
    }

    /** 会话过期时自动退出并提示重新登录 */
    private void handleSessionExpired() {
        // Clears the user and stored login and switches to guest data but keeps the main scene,
        // then shows the login dialog after the warning. The periodic sync stops itself on its
        // next run, when it finds no user.
        AppState.getInstance().setCurrentUser(null);
        new AuthStorage().clear();
        updateAuthUI();
        applyGuestContext();
        System.out.println("[MainApp] 会话已过期，自动登出并提示重新登录");
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.WARNING, "登录已过期，请重新登录后继续使用。",
                javafx.scene.control.ButtonType.OK);
        alert.setTitle("登录已过期");
        alert.setHeaderText(null);
        alert.showAndWait();
        showLoginDialog();
    }

    private void showLoginDialog() {
        showLoginDialog(true);
    }

    /**
     * The dialog calls onLoginSuccess directly, unlike the gate pane, which posts it with
     * runLater.
     */
    private void showLoginDialog(boolean closable) {
        Platform.runLater(() -> {
            LoginDialog dialog = new LoginDialog(primaryStage, this::onLoginSuccess, closable);
            dialog.show();
        });
    }

    private void showProfileDialog() {
        AuthUser user = AppState.getInstance().getCurrentUser();
        if (user == null) return;
        Platform.runLater(() -> {
            // The edited user replaces the one in AppState and storage, then the account UI
            // refreshes.
            ProfileDialog dialog = new ProfileDialog(primaryStage, user, updated -> {
                AppState.getInstance().setCurrentUser(updated);
                new AuthStorage().save(updated);
                updateAuthUI();
            });
            dialog.show();
        });
    }

    private void showChangePasswordDialog() {
        String token = AppState.getInstance().getToken();
        // Without a token, no password dialog is shown.
        if (token == null) return;
        Platform.runLater(() -> {
            ChangePasswordDialog dialog = new ChangePasswordDialog(primaryStage, token);
            dialog.show();
        });
    }

    private void showForgotPasswordDialog() {
        Platform.runLater(() -> {
            ForgotPasswordDialog dialog = new ForgotPasswordDialog(primaryStage);
            dialog.show();
        });
    }

    private void showMembershipCenter() {
        Platform.runLater(() -> {
            MembershipCenter dialog = new MembershipCenter(primaryStage, AppState.getInstance().getApiClient());
            // Open result views rebuild their context menus when the membership dialog closes.
            dialog.setOnClose(() -> {
                for (ChartResultView view : openResultViews) {
                    view.rebuildContextMenu();
                }
            });
            dialog.show();
        });
    }

    private void showReferral() {
        Platform.runLater(() -> {
            InviteDialog dialog = new InviteDialog(primaryStage, AppState.getInstance().getApiClient());
            dialog.show();
        });
    }

    /**
     * The java.util.prefs userRoot and systemRoot properties point at a per-user folder in the
     * temp directory, for example tmpdir plus separator plus "welrinor_prefs_" and the user name.
     * They are set before launch so any preferences backend that reads them uses that folder.
     */
    public static void main(String[] args) {
        String tmpDir = System.getProperty("java.io.tmpdir")
                + java.io.File.separator + "welrinor_prefs_" + System.getProperty("user.name");
        new java.io.File(tmpDir).mkdirs();
        System.setProperty("java.util.prefs.userRoot", tmpDir);
        System.setProperty("java.util.prefs.systemRoot", tmpDir);
        launch(args);
    }
}
