/*
 * Builds a JavaFX page for entering birth data and starting a Bazi chart calculation. It also
 * hosts a recent-customer list that sits in a right-hand column on wide windows and moves into a
 * slide-out drawer on narrow ones. Form state lives in plain fields (gender, calendar type, birth
 * time, birth place, edited customer id), and refresh methods copy it into the widgets. When a
 * chart is started, the inputs are validated and copied on the JavaFX thread, and one of three
 * API-client calls runs on a shared background pool. The reply is wrapped in a ChartRequest and
 * passed to the result listener back on the JavaFX thread. A group combo box with two action
 * entries at its end reads and writes categories in the customer store and the current group in
 * AppState.
 */
package com.welrinor.desktop.admin;

import com.renvero.eightchar.EightChar;
import com.renvero.solar.SolarTime;
import com.welrinor.desktop.aiprompt.BirthDialog;
import com.welrinor.desktop.aiprompt.BirthDialog.BirthTime;
import com.welrinor.desktop.aiprompt.BirthplaceDialog;
import com.welrinor.desktop.aiprompt.BirthplaceDialog.Birthplace;
import com.welrinor.desktop.api.SessionExpiredException;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.bazi.ui.BaziCalc;
import com.welrinor.desktop.model.AppState;
import com.welrinor.desktop.model.Customer;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.storage.StoreRegistry;
import com.welrinor.desktop.store.CustomerStore;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.CalendarConverter;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.MembershipPrices;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Every method here touches scene-graph nodes, so calls belong on the JavaFX application thread;
 * the only off-thread work is the API call submitted by startCalculation, which returns to the FX
 * thread through Platform.runLater.
 */
public class BaziChartPanel extends BorderPane {

    // ---- Shared ----
    private final AppState appState;
    /**
     * Preferences singleton read for the default true-solar and auto-save settings and for the
     * running default-name sequence; the option checkboxes write back to it immediately.
     */
    private final Preferences config;
    /**
     * Supplies the group categories for the combo box and the existing customer names scanned by
     * nextCaseName.
     */
    private final CustomerStore customerStore;

    // ---- Callbacks ----
    private Consumer<ChartRequest> resultListener;
    /**
     * Receives the record picked in the customer list; the HomePanel lambdas read this field at
     * click time, so it can be set after construction.
     */
    private Consumer<Customer> customerListener;
    /**
     * Run when the customer list asks for the full list; null means the request is ignored.
     */
    private Runnable listRequestHandler;
    /**
     * Called by the reset button only while a customer is being edited (customerId non-null).
     */
    private Runnable cancelHandler;

    // ============================================================
    // Left: form
    // ============================================================
    private String gender;
    private TextField nameField;
    private ComboBox<String> groupCombo;
    /**
     * One of "solar", "lunar" or "pillars"; setCalendarType and the birth-time dialog callback
     * keep it equal to birthTime.calendarType.
     */
    private String calendarType;
    /**
     * In lunar mode the month is stored negated for a leap month, e.g. leap 4th month is -4; every
     * conversion below reads Math.abs(month) and month < 0 as the leap flag.
     */
    private BirthDialog.BirthTime birthTime;
    /**
     * Starts at longitude 120, which is the UTC+8 meridian (8 × 15), so with an offset of 8 hours
     * the longitude term of the true-solar correction is zero.
     */
    private Birthplace birthPlace;

    private HBox maleSegment;
    private HBox femaleSegment;
    private HBox solarMode;
    private HBox lunarMode;
    private HBox pillarsMode;
    private Label birthTimeLabel;
    private Label unknownHourHint;
    private Label birthPlaceLabel;
    private Label coordinatesLabel;
    private CheckBox trueSolarCheck;
    private CheckBox autoSaveCheck;
    private Label trueSolarLabel;
    private Label trueSolarDetail;
    private VBox explainBox;

    private Label permissionHint;
    private Button startButton;
    private Button resetButton;
    private Label errorLabel;
    private ProgressIndicator progress;

    // Customer being edited (null when creating a new chart)
    private String customerId;
    /**
     * Copied into every ChartRequest; loadCustomer replaces it with the customer's scope, or this
     * default when the scope is null.
     */
    private String customerScope = "PRIVATE";

    // ============================================================
    // Right: history list
    // ============================================================
    private HomePanel customerList;

    // ============================================================
    // Layout: inline (wide) / drawer (narrow)
    // ============================================================
    private static final double MAX_CONTENT_WIDTH = 912.0;     // content max width in INLINE mode
    /**
     * The three widths below feed updateLayoutMode; DRAWER_WIDTH also serves as the off-screen
     * translateX from which the drawer slides in.
     */
    private static final double DRAWER_CONTENT_WIDTH = 568.0;   // content max width in DRAWER mode
    private static final double DRAWER_WIDTH = 344.0;           // drawer panel width
    private static final double INLINE_BREAKPOINT = 960.0;      // below this width the list becomes a drawer

    /**
     * INLINE keeps the customer list in the grid's second column; DRAWER moves it into the overlay
     * opened by the today button.
     */
    private enum LayoutMode { INLINE, DRAWER }

    private VBox customerListBox;
    private GridPane contentGrid;     // inline layout container
    private VBox contentBox;          // content column
    /**
     * Kept as a field so updateLayoutMode can shrink the second column to zero instead of removing
     * the column.
     */
    private ColumnConstraints drawerColumn; // right column shown only in inline mode
    /**
     * Starts null, so the first updateLayoutMode call never matches the current mode and always
     * applies one layout fully.
     */
    private LayoutMode layoutMode;

    // Drawer resources
    private Button todayButton;       // visible in drawer mode only
    /**
     * Semi-opaque layer behind the drawer; a click on it closes the drawer.
     */
    private Region scrim;
    private VBox drawerBox;
    private StackPane overlay;        // scrim + drawerBox
    /**
     * Guards openDrawer and closeDrawer against running twice; cleared at the start of a close,
     * not when the slide-out ends.
     */
    private boolean drawerOpen;

    /**
     * Static, so every panel instance shares these four threads; they are daemon threads and so do
     * not keep the JVM alive on exit.
     */
    private static final ExecutorService CALC_EXECUTOR =
            Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "welrinor-calc");
                t.setDaemon(true);
                return t;
            });

    // ============================================================
    // Construction
    // ============================================================

    public BaziChartPanel() {
        // All defaults must be set before buildLayout, because the row builders call refresh
        // methods that read birthTime, birthPlace and config.
        this.appState = AppState.getInstance();
        this.config = Preferences.getInstance();
        this.customerStore = StoreRegistry.getCustomerStore();

        this.gender = "男";
        this.calendarType = "solar";

        // The initial birth time is the current local date and time in the solar calendar, with
        // both unknown flags left at their default.
        this.birthTime = new BirthTime();
        birthTime.calendarType = "solar";
        // 初始出生时间取当前日期时间
        LocalDateTime initNow = LocalDateTime.now();
        birthTime.year = initNow.getYear();
        birthTime.month = initNow.getMonthValue();
        birthTime.day = initNow.getDayOfMonth();
        birthTime.hour = initNow.getHour();
        birthTime.minute = initNow.getMinute();

        this.birthPlace = new Birthplace();
        birthPlace.province = "";
        birthPlace.city = "";
        birthPlace.district = "";
        birthPlace.longitude = 120.0;
        birthPlace.latitude = 30.0;
        birthPlace.displayName = "未知地区（北京时间）";

        buildLayout();
    }

    // ============================================================
    // Public API
    // ============================================================

    public void setResultListener(Consumer<ChartRequest> l) {
        // A null listener means a finished calculation only clears the busy state.
        this.resultListener = l;
    }

    public void setCustomerListener(Consumer<Customer> l) {
        this.customerListener = l;
    }

    public void setListRequestHandler(Runnable h) {
        this.listRequestHandler = h;
    }

    public void setCancelHandler(Runnable h) {
        this.cancelHandler = h;
    }

    /**
     * Null guard covers calls made before buildLayout has created the list.
     */
    public void refreshCustomerList() {
        if (customerList != null) customerList.refresh();
    }

    /** 切回排盘页时调用：刷新最近客户、分组与权限，并重新读取「默认使用真太阳时」设置（设置页可能已改）。 */
    public void onShown() {
        // Setting the checkbox programmatically does not fire its onAction handler, so config is
        // not written back here and refreshTrueSolarInfo is called explicitly.
        refreshCustomerList();
        refreshGroupItems();
        refreshPermissions();
        trueSolarCheck.setSelected(config.isUseTrueSolarTime());
        refreshTrueSolarInfo();
    }

    // ============================================================
    // Layout construction
    // ============================================================

    private void buildLayout() {
        // Builds a header plus a two-column grid under a centred content column, then stacks a
        // hidden drawer overlay on top; all widgets exist before the layout mode and permissions
        // are applied at the end.
        setPadding(new Insets(0));

        // ---- Header: title + drawer toggle ----
        Label title = new Label("八字排盘");
        StyleHelper.addStyleClass(title, "text-title");
        // Hidden and unmanaged until updateLayoutMode enters DRAWER mode; its only action opens
        // the drawer.
        todayButton = new Button("📅  今日");
        StyleHelper.addStyleClass(todayButton, "btn-ghost", "home-today-btn");
        todayButton.setVisible(false);
        todayButton.setManaged(false);
        todayButton.setOnAction(e -> openDrawer());
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(12, title, headerSpacer, todayButton);
        header.setAlignment(Pos.CENTER_LEFT);

        // ---- Left: form ----
        VBox form = new VBox(16);
        // Cards in order: basic info, birth info, options, then the action row and the error
        // label; createOptionsCard also builds the group row.
        form.getChildren().add(createFormCard("基本信息", createNameRow(), createGenderRow()));
        // The unknown-hour hint sits directly under the birth-time row and is shown only when the
        // chosen time has an unknown hour.
        VBox birthCard = new VBox(createModeRow(), createBirthTimeRow(), createUnknownHourHint());
        form.getChildren().add(createFormCard("出生信息", birthCard, createBirthPlaceRow()));
        form.getChildren().add(createOptionsCard());
        form.getChildren().add(createActionRow());

        errorLabel = new Label();
        errorLabel.setWrapText(true);
        StyleHelper.addStyleClass(errorLabel, "text-danger", "text-small");
        errorLabel.setVisible(false);
        form.getChildren().add(errorLabel);

        // The scroll pane's 380 minimum matches the left column's minimum width, so the form never
        // gets narrower than its column allows.
        ScrollPane formScroll = new ScrollPane(form);
        formScroll.setFitToWidth(true);
        formScroll.setMinWidth(380);
        formScroll.setPrefWidth(520);
        formScroll.setMaxWidth(520);
        StackPane formHolder = new StackPane(formScroll);   // StackPane fills the grid cell
        StackPane.setAlignment(formScroll, Pos.TOP_LEFT);
        GridPane.setValignment(formHolder, VPos.TOP);
        GridPane.setVgrow(formHolder, Priority.ALWAYS);
        GridPane.setHgrow(formHolder, Priority.ALWAYS);

        // ---- Right: customer history list ----
        customerList = new HomePanel(
                record -> { if (customerListener != null) customerListener.accept(record); },
                () -> { if (listRequestHandler != null) listRequestHandler.run(); });

        // customerListBox is the single node that updateLayoutMode moves between the grid and the
        // drawer; its fixed 320 width matches drawerColumn.
        customerListBox = new VBox(customerList);
        customerListBox.setMinWidth(320);
        customerListBox.setPrefWidth(320);
        customerListBox.setMaxWidth(320);
        VBox.setVgrow(customerList, Priority.ALWAYS);
        GridPane.setValignment(customerListBox, VPos.TOP);

        // ---- Content assembly (GridPane: form on the left, customer list on the right) ----
        // DRAWER mode: removes the list column, puts the list into the overlay drawer.
        contentGrid = new GridPane();
        // Hgap of 24 is the gap in INLINE mode; DRAWER mode sets it to 0 so no empty gap is left
        // after the collapsed column.
        contentGrid.setHgap(24);
        ColumnConstraints leftCC = new ColumnConstraints();
        leftCC.setMinWidth(380);
        leftCC.setHgrow(Priority.ALWAYS);
        leftCC.setFillWidth(true);
        // Right column: fixed 320, collapsed to 0 in DRAWER mode
        drawerColumn = new ColumnConstraints(320, 320, 320);
        contentGrid.getColumnConstraints().addAll(leftCC, drawerColumn);
        RowConstraints rowCC = new RowConstraints();
        rowCC.setVgrow(Priority.ALWAYS);
        contentGrid.getRowConstraints().add(rowCC);
        contentGrid.add(formHolder, 0, 0);
        contentGrid.add(customerListBox, 1, 0);
        VBox.setVgrow(contentGrid, Priority.ALWAYS);

        // Content padding and the width cap are what updateLayoutMode later adjusts.
        VBox content = new VBox(16, header, contentGrid);
        content.setPadding(new Insets(24));
        content.setMaxWidth(MAX_CONTENT_WIDTH);
        content.setMinWidth(0);
        this.contentBox = content;
        // StackPane centers the content column at the top
        StackPane contentHolder = new StackPane(content);
        StackPane.setAlignment(content, Pos.TOP_CENTER);

        // ---- Drawer overlay (shown only in DRAWER mode: scrim + drawerBox) ----
        scrim = new Region();
        // Style classes give the scrim and drawer their look; visibility and managed state are
        // switched together by setDrawerVisible.
        scrim.getStyleClass().add("home-drawer-scrim");
        scrim.setVisible(false);
        scrim.setManaged(false);
        scrim.setOnMouseClicked(e -> closeDrawer());

        // Anchored top-right in the overlay; openDrawer animates its translateX from DRAWER_WIDTH
        // to 0 to slide it in from the right edge.
        drawerBox = new VBox();
        drawerBox.getStyleClass().add("home-drawer-box");
        drawerBox.setPrefWidth(DRAWER_WIDTH);
        drawerBox.setMaxWidth(DRAWER_WIDTH);
        drawerBox.setMaxHeight(Double.MAX_VALUE);
        StackPane.setAlignment(drawerBox, Pos.TOP_RIGHT);
        drawerBox.setVisible(false);
        drawerBox.setManaged(false);

        // Starts invisible and mouse-transparent so clicks pass through to the form until the
        // drawer opens.
        overlay = new StackPane(scrim, drawerBox);
        overlay.setVisible(false);
        overlay.setMouseTransparent(true);

        StackPane root = new StackPane(contentHolder, overlay);
        setCenter(root);

        // Escape closes the drawer. Event filter ensures Escape works even when form inputs consume keys.
        root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // closeDrawer returns early when nothing is open, so Escape in INLINE mode has no
            // effect.
            if (e.getCode() == KeyCode.ESCAPE) closeDrawer();
        });

        // Apply the initial width too; the listener only fires on change
        widthProperty().addListener((obs, ov, nv) -> updateLayoutMode(nv.doubleValue()));
        // Before the panel is shown getWidth() is 0, so this first call picks DRAWER mode and
        // skips sizing; the width listener switches to INLINE once a real width of 960 or more
        // arrives.
        updateLayoutMode(getWidth());

        // Called last because it needs autoSaveCheck and permissionHint, which createOptionsCard
        // has just created.
        refreshPermissions();
    }

    /**
     * Below 960 px the history list moves into a slide-out drawer and the content column is capped at 568;
     * otherwise the list is shown inline and the content column is capped at 912.
     * The content width is updated on every call, the layout switch only when the mode changes.
     */
    private void updateLayoutMode(double width) {
        // Null guard covers a width change arriving before the grid exists.
        if (contentGrid == null) return;
        // Example: width 800 gives DRAWER, cap 568, preferred width min(800, 568) = 568; width
        // 1200 gives INLINE, cap 912, preferred width 912.
        LayoutMode newMode = width >= INLINE_BREAKPOINT ? LayoutMode.INLINE : LayoutMode.DRAWER;
        if (width > 0 && contentBox != null) {
            double cap = (newMode == LayoutMode.INLINE) ? MAX_CONTENT_WIDTH : DRAWER_CONTENT_WIDTH;
            contentBox.setMaxWidth(cap);
            contentBox.setPrefWidth(Math.min(width, cap));
        }
        // Sizing above runs on every width change; the node moves below run only when the mode
        // flips.
        if (newMode == layoutMode) return;
        layoutMode = newMode;
        if (layoutMode == LayoutMode.INLINE) {
            // Customer list moved from overlay drawer into the right column of the GridPane.
            drawerBox.getChildren().remove(customerListBox);
            // The contains check keeps the list from being added to the grid twice.
            if (!contentGrid.getChildren().contains(customerListBox)) {
                contentGrid.add(customerListBox, 1, 0);
            }
            // Restores the fixed 320 column that DRAWER mode collapsed to 0.
            drawerColumn.setMinWidth(320);
            drawerColumn.setPrefWidth(320);
            drawerColumn.setMaxWidth(320);
            contentGrid.setHgap(24);
            todayButton.setVisible(false);
            todayButton.setManaged(false);
            // Both branches end with an instant hideDrawer, so switching modes never leaves a
            // drawer or scrim showing.
            hideDrawer();
        } else {
            // Customer list removed from the right column of the GridPane and placed into the overlay drawer.
            contentGrid.getChildren().remove(customerListBox);
            if (!drawerBox.getChildren().contains(customerListBox)) {
                drawerBox.getChildren().add(customerListBox);
            }
            // Zero min, pref and max width plus zero hgap let the form column take the whole grid
            // width.
            drawerColumn.setMinWidth(0);
            drawerColumn.setPrefWidth(0);
            drawerColumn.setMaxWidth(0);
            contentGrid.setHgap(0);
            todayButton.setVisible(true);
            todayButton.setManaged(true);
            hideDrawer();
        }
    }

    private void openDrawer() {
        // Ignored in INLINE mode, where the list is already visible, and when the drawer is
        // already open.
        if (drawerOpen || layoutMode != LayoutMode.DRAWER) return;
        drawerOpen = true;
        // Start state for the animation: transparent scrim and the drawer shifted its own width to
        // the right, fully off-screen.
        scrim.setOpacity(0);
        setDrawerVisible(true);
        drawerBox.setTranslateX(DRAWER_WIDTH);

        TranslateTransition slide = new TranslateTransition(javafx.util.Duration.millis(180), drawerBox);
        slide.setToX(0);
        FadeTransition fade = new FadeTransition(javafx.util.Duration.millis(160), scrim);
        fade.setToValue(1.0);
        slide.play();
        fade.play();
    }

    /**
     * Animated counterpart of hideDrawer; the nodes stay visible until the slide-out finishes,
     * then setDrawerVisible(false) hides them.
     */
    private void closeDrawer() {
        if (!drawerOpen) return;
        drawerOpen = false;

        TranslateTransition slide = new TranslateTransition(javafx.util.Duration.millis(160), drawerBox);
        slide.setToX(DRAWER_WIDTH);
        slide.setOnFinished(e -> setDrawerVisible(false)); // hide after the slide-out animation ends
        FadeTransition fade = new FadeTransition(javafx.util.Duration.millis(140), scrim);
        fade.setToValue(0.0);
        slide.play();
        fade.play();
    }

    /**
     * Instant close with no animation; it resets translateX to 0 so a later openDrawer starts from
     * a known position.
     */
    private void hideDrawer() {
        drawerOpen = false;
        drawerBox.setTranslateX(0);
        setDrawerVisible(false);
    }

    /**
     * Overlay, scrim and drawer are always shown or hidden together; managed follows visibility so
     * hidden nodes take no layout space.
     */
    private void setDrawerVisible(boolean v) {
        overlay.setVisible(v);
        overlay.setMouseTransparent(!v); // mouse-transparent while closed, so the underlying form remains interactive
        scrim.setVisible(v);
        scrim.setManaged(v);
        drawerBox.setVisible(v);
        drawerBox.setManaged(v);
    }

    /**
     * Fixed 72-pixel label cell so the values in every form row line up; a required field gets a
     * leading star mark.
     */
    private HBox createLabeledRow(String label, boolean required) {
        HBox row = new HBox(2);
        row.setMinWidth(72);
        row.setPrefWidth(72);
        row.setMaxWidth(72);
        row.setAlignment(Pos.CENTER_LEFT);

        if (required) {
            Label star = new Label("*");
            star.getStyleClass().add("required-mark");
            row.getChildren().add(star);
        }

        Label lbl = new Label(label);
        StyleHelper.addStyleClass(lbl, "text-secondary", "text-default");
        row.getChildren().add(lbl);

        return row;
    }

    /**
     * Separators go only between rows; with two rows the card holds title, row one, separator, row
     * two.
     */
    private VBox createFormCard(String title, Region... rows) {
        VBox card = new VBox();
        card.getStyleClass().add("form-card");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("form-card-title");
        titleLabel.setPadding(new Insets(12, 14, 2, 14));
        card.getChildren().add(titleLabel);

        boolean first = true;
        for (Region r : rows) {
            if (!first) {
                Separator sep = new Separator();
                sep.getStyleClass().add("separator-subtle");
                sep.setPadding(new Insets(0, 12, 0, 12));
                card.getChildren().add(sep);
            }
            first = false;
            card.getChildren().add(r);
        }

        return card;
    }

    private HBox createNameRow() {
        HBox row = new HBox();
        StyleHelper.addFormRowStyle(row);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(sectionPadding);

        HBox labelBox = createLabeledRow("姓名", false);
        // A blank name is replaced at calculation time by the next default case name from
        // nextCaseName.
        nameField = new TextField();
        nameField.setPromptText("选填");
        StyleHelper.addStyleClass(nameField, "flat-field");
        nameField.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(nameField, Priority.ALWAYS);

        row.getChildren().addAll(labelBox, nameField);
        return row;
    }

    /** 表单"保存分组"一行：下拉列表 + 新建/管理入口。 */
    private HBox createGroupRow() {
        HBox row = new HBox();
        StyleHelper.addFormRowStyle(row);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(sectionPadding);

        HBox labelBox = createLabeledRow("保存分组", false);
        groupCombo = new ComboBox<String>();
        groupCombo.setPromptText("选择分组");
        StyleHelper.addStyleClass(groupCombo, "flat-field");
        groupCombo.setCellFactory(lv -> new GroupCell());
        groupCombo.setButtonCell(new GroupCell());
        HBox.setHgrow(groupCombo, Priority.ALWAYS);

        // Must run after groupCombo is assigned, because refreshGroupItems reads the current value
        // before replacing the items.
        refreshGroupItems();

        // A ComboBox fires its action on every value change, so the setValue calls here and in
        // refreshGroupItems also run this handler and keep appState's group in step with the
        // combo.
        groupCombo.setOnAction(e -> {
            String v = groupCombo.getValue();
            if (v == null) return;
            // The two last entries are actions, not groups; the combo is reset to the all-groups
            // entry first, so an action entry never stays selected.
            if ("新建分组…".equals(v)) {
                groupCombo.setValue("全部");
                showNewGroupDialog();
            } else if ("管理分组…".equals(v)) {
                groupCombo.setValue("全部");
                showManageGroupsDialog();
            } else {
                // The all-groups entry is stored as an empty group name; startCalculation uses the
                // same mapping.
                appState.setGroupName("全部".equals(v) ? "" : v);
            }
        });

        row.getChildren().addAll(labelBox, groupCombo);
        return row;
    }

    /** 刷新分组下拉项，保持末尾的「新建分组…」「管理分组…」入口位置不变。
     *  优先恢复之前选中项，其次 appState 中的分组，否则回落「全部」。 */
    private void refreshGroupItems() {
        String prev = groupCombo.getValue();
        // Example: categories [A, B] give items [全部, A, B, 新建分组…, 管理分组…], so the two action
        // entries always stay last.
        List<String> groups = customerStore.listCategories();
        ObservableList<String> items = FXCollections.observableArrayList();
        items.add("全部");
        items.addAll(groups);
        items.add("新建分组…");
        items.add("管理分组…");
        groupCombo.setItems(items);
        if (prev != null && items.contains(prev)) {
            groupCombo.setValue(prev);
        } else {
            String cached = appState.getGroupName();
            if (cached != null && !cached.isEmpty() && items.contains(cached)) {
                groupCombo.setValue(cached);
            } else {
                groupCombo.setValue("全部");
            }
        }
    }

    /**
     * 新建自定义分组
     */
    private void showNewGroupDialog() {
        // Cancel yields an empty Optional and blank input is ignored; otherwise the name is
        // stored, made current in appState and selected.
        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("新建分组");
        dialog.setHeaderText(null);
        dialog.setContentText("请输入分组名称：");
        dialog.getEditor().setPromptText("请输入分组名称");
        styleDialog(dialog);
        dialog.showAndWait().ifPresent(name -> {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                appState.setGroupName(trimmed);
                customerStore.addCategory(trimmed);
                // 插入到「新建分组…」入口之前
                ObservableList<String> items = groupCombo.getItems();
                // An existing name is only selected; a new one is inserted before the new-group
                // entry so the action entries stay at the end.
                if (!items.contains(trimmed)) {
                    int idx = items.indexOf("新建分组…");
                    if (idx >= 0) items.add(idx, trimmed);
                }
                groupCombo.setValue(trimmed);
            }
        });
    }

    /**
     * 管理自定义分组：双击重命名、删除
     */
    private void showManageGroupsDialog() {
        // Each rename or delete is written to the store at once; closing the dialog only refreshes
        // the form's combo box.
        List<String> groups = customerStore.listCategories();
        if (groups.isEmpty()) {
            // With no custom groups, the message goes into the form's error label instead of
            // opening the dialog.
            showError("暂无自定义分组");
            return;
        }

        ObservableList<String> items = FXCollections.observableArrayList(groups);
        ListView<String> listView = new ListView<>(items);
        listView.setPrefHeight(200);

        // 双击重命名
        listView.setOnMouseClicked(e -> {
            // Double-click opens the same rename dialog as the rename button, for the selected
            // item.
            if (e.getClickCount() == 2) {
                String selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    showRenameGroupDialog(selected, listView);
                }
            }
        });

        Button renameBtn = new Button("重命名");
        StyleHelper.addPrimaryStyle(renameBtn);
        renameBtn.setOnAction(e -> {
            String selected = listView.getSelectionModel().getSelectedItem();
            if (selected != null) showRenameGroupDialog(selected, listView);
        });

        Button deleteBtn = new Button("删除");
        StyleHelper.addDangerStyle(deleteBtn);
        deleteBtn.setOnAction(e -> {
            String selected = listView.getSelectionModel().getSelectedItem();
            if (selected == null) return;
            // If the deleted group was selected in the form, refreshGroupItems no longer finds it
            // or the cached group among the items and falls back to the all-groups entry.
            customerStore.removeCategory(selected);
            items.remove(selected);
            refreshGroupItems();
        });

        HBox buttonBox = new HBox(10, renameBtn, deleteBtn);
        buttonBox.setAlignment(Pos.CENTER);

        VBox content = new VBox(10, new Label("双击或选择分组后操作："), listView, buttonBox);
        content.setPadding(new Insets(10, 0, 0, 0));

        Alert dialog = new Alert(Alert.AlertType.NONE);
        dialog.setTitle("管理分组");
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        styleDialog(dialog);
        // Blocks until the dialog is closed; the refresh below then picks up every change made
        // inside it.
        dialog.showAndWait();

        // 刷新表单下拉列表
        refreshGroupItems();
    }

    /**
     * Ignores cancel, blank input and an unchanged name; the list view entry is replaced in place
     * so its position is kept.
     */
    private void showRenameGroupDialog(String oldName, ListView<String> listView) {
        TextInputDialog dialog = new TextInputDialog(oldName);
        dialog.setTitle("重命名分组");
        dialog.setHeaderText(null);
        dialog.setContentText("请输入新的分组名称：");
        styleDialog(dialog);
        dialog.showAndWait().ifPresent(newName -> {
            String trimmed = newName.trim();
            if (!trimmed.isEmpty() && !trimmed.equals(oldName)) {
                customerStore.renameCategory(oldName, trimmed);
                int idx = listView.getItems().indexOf(oldName);
                if (idx >= 0) listView.getItems().set(idx, trimmed);
                // This refresh drops the old name, so the combo first falls back to the all-groups
                // entry; the block below then selects the new name when the renamed group was the
                // current one.
                refreshGroupItems();
                // 当前分组正是被重命名的分组时，同步到新名
                if (appState.getGroupName() != null && appState.getGroupName().equals(oldName)) {
                    appState.setGroupName(trimmed);
                    groupCombo.setValue(trimmed);
                }
            }
        });
    }

    /**
     * Adds the shared text style class to a dialog's pane.
     */
    private void styleDialog(javafx.scene.control.Dialog<?> dialog) {
        dialog.getDialogPane().getStyleClass().add("text-base");
    }

    /**
     * Two clickable segments act as a toggle: a click sets gender, then updateGenderSelection
     * restyles both segments.
     */
    private HBox createGenderRow() {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(sectionPadding);

        HBox labelBox = createLabeledRow("性别", false);

        maleSegment = new HBox();
        maleSegment.setAlignment(Pos.CENTER);
        maleSegment.setPadding(new Insets(8, 12, 8, 12));
        maleSegment.setMinWidth(44);
        maleSegment.getStyleClass().add("seg-left");
        Label maleLabel = new Label("男");
        maleLabel.getStyleClass().add("seg-text");
        maleSegment.getChildren().add(maleLabel);
        maleSegment.setOnMouseClicked(e -> {
            gender = "男";
            updateGenderSelection();
        });

        femaleSegment = new HBox();
        femaleSegment.setAlignment(Pos.CENTER);
        femaleSegment.setPadding(new Insets(8, 12, 8, 12));
        femaleSegment.setMinWidth(44);
        femaleSegment.getStyleClass().add("seg-right");
        Label femaleLabel = new Label("女");
        femaleLabel.getStyleClass().add("seg-text");
        femaleSegment.getChildren().add(femaleLabel);
        femaleSegment.setOnMouseClicked(e -> {
            gender = "女";
            updateGenderSelection();
        });

        updateGenderSelection();

        row.getChildren().addAll(labelBox, maleSegment, femaleSegment);
        return row;
    }

    /**
     * The solar segment starts selected to match the constructor default; each segment sends its
     * type to setCalendarType.
     */
    private HBox createModeRow() {
        HBox row = new HBox();
        row.setPadding(new Insets(10, 12, 2, 12));

        HBox segWrapper = new HBox();
        segWrapper.getStyleClass().add("bg-overlay-round");
        segWrapper.setAlignment(Pos.CENTER_LEFT);

        solarMode = createModeSegment("公历", true);
        Separator sep1 = createVerticalDivider();
        lunarMode = createModeSegment("农历", false);
        Separator sep2 = createVerticalDivider();
        pillarsMode = createModeSegment("四柱", false);

        solarMode.setOnMouseClicked(e -> setCalendarType("solar"));
        lunarMode.setOnMouseClicked(e -> setCalendarType("lunar"));
        pillarsMode.setOnMouseClicked(e -> setCalendarType("pillars"));

        segWrapper.getChildren().addAll(solarMode, sep1, lunarMode, sep2, pillarsMode);
        HBox.setHgrow(segWrapper, Priority.ALWAYS);
        row.getChildren().add(segWrapper);

        return row;
    }

    /**
     * Selection is shown only through the mode-sel / mode-nor style classes, which
     * updateModeSelection later swaps.
     */
    private HBox createModeSegment(String text, boolean selected) {
        HBox seg = new HBox();
        seg.setAlignment(Pos.CENTER);
        seg.setPadding(new Insets(8, 12, 8, 12));
        seg.setMinWidth(54);
        Label lbl = new Label(text);
        lbl.getStyleClass().add("mode-text");
        seg.getChildren().add(lbl);
        HBox.setHgrow(seg, Priority.ALWAYS);
        setModeSelected(seg, selected);
        return seg;
    }

    /**
     * Thin vertical separator drawn between the calendar mode segments.
     */
    private Separator createVerticalDivider() {
        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setPrefHeight(20);
        sep.getStyleClass().add("separator-subtle");
        return sep;
    }

    private void updateGenderSelection() {
        // Any gender value other than the male marker shows the female segment as selected.
        boolean isMale = "男".equals(gender);
        setSegmentSelected(maleSegment, isMale);
        setSegmentSelected(femaleSegment, !isMale);
    }

    private static void setSegmentSelected(HBox seg, boolean selected) {
        // Both classes are removed before one is added, so a segment never carries both.
        seg.getStyleClass().removeAll("seg-sel", "seg-nor");
        seg.getStyleClass().add(selected ? "seg-sel" : "seg-nor");
    }

    /**
     * Switching modes converts the stored date so it names the same day in the new calendar;
     * choosing the current type again only refreshes the label and mode highlight.
     */
    private void setCalendarType(String type) {
        this.calendarType = type;
        if (birthTime != null && !type.equals(birthTime.calendarType)) {
            String oldType = birthTime.calendarType;
            birthTime.calendarType = type;
            // Solar to lunar: the converter result is read as [year, month, leap flag, day]; leap
            // flag 1 stores the month negated.
            if ("lunar".equals(type) && !"lunar".equals(oldType)) {
                int[] lunar = CalendarConverter.solarToLunar(birthTime.year, birthTime.month, birthTime.day);
                birthTime.year = lunar[0];
                birthTime.month = lunar[2] == 1 ? -lunar[1] : lunar[1];
                birthTime.day = lunar[3];
            } else if ("solar".equals(type) && "lunar".equals(oldType)) {
                int[] solar = CalendarConverter.lunarToSolar(birthTime.year,
                        Math.abs(birthTime.month), birthTime.month < 0, birthTime.day);
                birthTime.year = solar[0];
                birthTime.month = solar[1];
                birthTime.day = solar[2];
            }
            // Entering pillars fills the four pillars from the current date and time; from lunar,
            // computePillars also rewrites birthTime to the solar date.
            if ("pillars".equals(type) && !"pillars".equals(oldType)) {
                computePillars(birthTime.year, Math.abs(birthTime.month), birthTime.month < 0,
                        birthTime.day, birthTime.hour, birthTime.minute, "lunar".equals(oldType));
            }
        }
        refreshBirthTimeLabel();
        updateModeSelection();
    }

    /**
     * Each pillar is the heavenly-stem name followed by the earthly-branch name from the library's
     * EightChar, with seconds fixed at 0; any exception leaves the pillars as they were, and
     * startCalculation reports missing pillars.
     */
    private void computePillars(int year, int month, boolean leap, int day, int hour, int minute, boolean isLunar) {
        try {
            int sy = year, sm = month, sd = day;
            if (isLunar) {
                int[] solar = CalendarConverter.lunarToSolar(year, month, leap, day);
                sy = solar[0];
                sm = solar[1];
                sd = solar[2];
                birthTime.year = sy;
                birthTime.month = sm;
                birthTime.day = sd;
            }
            EightChar ec = SolarTime.fromYmdHms(sy, sm, sd, hour, minute, 0).getLunarHour().getEightChar();
            birthTime.yearPillar = ec.getYear().getHeavenStem().getName() + ec.getYear().getEarthBranch().getName();
            birthTime.monthPillar = ec.getMonth().getHeavenStem().getName() + ec.getMonth().getEarthBranch().getName();
            birthTime.dayPillar = ec.getDay().getHeavenStem().getName() + ec.getDay().getEarthBranch().getName();
            birthTime.hourPillar = ec.getHour().getHeavenStem().getName() + ec.getHour().getEarthBranch().getName();
        } catch (Exception e) {
            // 静默失败，由开始排盘按钮校验
        }
    }

    /**
     * Exactly one segment gets the selected style, the one matching calendarType.
     */
    private void updateModeSelection() {
        setModeSelected(solarMode, "solar".equals(calendarType));
        setModeSelected(lunarMode, "lunar".equals(calendarType));
        setModeSelected(pillarsMode, "pillars".equals(calendarType));
    }

    private void setModeSelected(HBox seg, boolean selected) {
        seg.getStyleClass().removeAll("mode-sel", "mode-nor");
        seg.getStyleClass().add(selected ? "mode-sel" : "mode-nor");
    }

    /**
     * Clicking anywhere on the row opens the birth-time dialog; the arrow label is decoration
     * only.
     */
    private HBox createBirthTimeRow() {
        HBox row = createToolbarRow();
        HBox labelBox = createLabeledRow("出生时间", true);
        birthTimeLabel = new Label();
        StyleHelper.addStyleClass(birthTimeLabel, "text-primary", "text-default");
        HBox.setHgrow(birthTimeLabel, Priority.ALWAYS);
        birthTimeLabel.setAlignment(Pos.CENTER_RIGHT);
        birthTimeLabel.setMaxWidth(Double.MAX_VALUE);
        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "arrow-icon");

        row.getChildren().addAll(labelBox, birthTimeLabel, arrow);
        row.setOnMouseClicked(e -> showBirthTimeDialog());
        refreshBirthTimeLabel();
        return row;
    }

    private void showBirthTimeDialog() {
        // The dialog gets the owning window only when the panel is attached to a scene; cancel
        // leaves birthTime and calendarType unchanged.
        Window owner = getScene() == null ? null : getScene().getWindow();
        BirthDialog dialog = new BirthDialog(owner, birthTime);
        dialog.showAndWait().ifPresent(result -> {
            birthTime = result;
            calendarType = result.calendarType;
            refreshBirthTimeLabel();
            updateModeSelection();
        });
    }

    private void refreshBirthTimeLabel() {
        // Null guard lets this run during construction before the row exists; it also drives the
        // unknown-hour hint and the true-solar text, since the correction depends on the date.
        if (birthTimeLabel == null) return;
        birthTimeLabel.setText(birthTime == null ? "请选择" : birthTime.getDisplayText());
        if (unknownHourHint != null) {
            boolean unknown = birthTime != null && birthTime.unknownHour;
            unknownHourHint.setVisible(unknown);
            unknownHourHint.setManaged(unknown);
        }
        refreshTrueSolarInfo();
    }

    private Label createUnknownHourHint() {
        // Warning text shown only when the chosen time has an unknown hour; loadCustomer sets
        // 12:00 in that case.
        unknownHourHint = new Label(
                "时辰未知：以当天正午 12:00 近似排盘，年月日柱准确、时柱不排，起运岁数可能有最多一个时辰偏差；"
                + "紫微斗数、阴盘奇门、易经命卦无法排盘。");
        StyleHelper.addStyleClass(unknownHourHint, "text-warning", "text-small");
        unknownHourHint.setWrapText(true);
        unknownHourHint.setPadding(new Insets(2, 12, 2, 12));
        unknownHourHint.setVisible(false);
        unknownHourHint.setManaged(false);
        return unknownHourHint;
    }

    /**
     * Same clickable layout as the birth-time row, opening the birthplace dialog instead.
     */
    private HBox createBirthPlaceRow() {
        HBox row = createToolbarRow();
        HBox labelBox = createLabeledRow("出生地区", false);
        birthPlaceLabel = new Label();
        StyleHelper.addStyleClass(birthPlaceLabel, "text-primary", "text-default");
        HBox.setHgrow(birthPlaceLabel, Priority.ALWAYS);
        birthPlaceLabel.setAlignment(Pos.CENTER_RIGHT);
        birthPlaceLabel.setMaxWidth(Double.MAX_VALUE);
        Label arrow = new Label("›");
        StyleHelper.addStyleClass(arrow, "arrow-icon");

        row.getChildren().addAll(labelBox, birthPlaceLabel, arrow);
        row.setOnMouseClicked(e -> showBirthPlaceDialog());
        refreshBirthPlaceLabel();
        return row;
    }

    private void showBirthPlaceDialog() {
        Window owner = getScene() == null ? null : getScene().getWindow();
        // On OK the result replaces birthPlace and the place, coordinates and correction labels
        // are refreshed; cancel keeps the old place.
        BirthplaceDialog dialog = new BirthplaceDialog(owner, birthPlace);
        dialog.showAndWait().ifPresent(result -> {
            birthPlace = result;
            refreshBirthPlaceLabel();
        });
    }

    /**
     * Guarded like the time label; refreshing coordinates and the correction here keeps both in
     * step with the chosen place.
     */
    private void refreshBirthPlaceLabel() {
        if (birthPlaceLabel == null) return;
        birthPlaceLabel.setText(birthPlace == null ? "请选择" : birthPlace.getDisplayName());
        refreshCoordinatesLabel();
        refreshTrueSolarInfo();
    }

    /**
     * Rows in order: true-solar checkbox with its correction text, auto-save checkbox, permission
     * hint, group row, then a link that toggles the detailed explanation.
     */
    private VBox createOptionsCard() {
        VBox card = new VBox();
        card.getStyleClass().add("form-card");

        Label title = new Label("排盘选项");
        title.getStyleClass().add("form-card-title");
        title.setPadding(new Insets(12, 14, 2, 14));
        card.getChildren().add(title);

        // 第一行：使用真太阳时
        trueSolarCheck = new CheckBox("使用真太阳时");
        // Starts from the saved preference; a toggle saves it at once and recomputes the
        // correction text.
        trueSolarCheck.setSelected(config.isUseTrueSolarTime());
        StyleHelper.addStyleClass(trueSolarCheck, "form-check");

        trueSolarLabel = new Label();
        StyleHelper.addStyleClass(trueSolarLabel, "text-theme", "text-small");

        HBox trueSolarBox = new HBox(12, trueSolarCheck, new Region(), trueSolarLabel);
        trueSolarBox.setAlignment(Pos.CENTER_LEFT);
        trueSolarBox.setPadding(sectionPadding);
        HBox.setHgrow(trueSolarBox.getChildren().get(1), Priority.ALWAYS);

        trueSolarCheck.setOnAction(e -> {
            config.setUseTrueSolarTime(trueSolarCheck.isSelected());
            refreshTrueSolarInfo();
        });
        card.getChildren().add(trueSolarBox);

        // 第二行：排盘后自动保存记录
        autoSaveCheck = new CheckBox("排盘后自动保存记录");
        // The auto-save toggle is saved to config and also copied to appState; refreshPermissions
        // can disable and clear it.
        autoSaveCheck.setSelected(config.isAutoSave());
        StyleHelper.addStyleClass(autoSaveCheck, "form-check");

        autoSaveCheck.setOnAction(e -> {
            config.setAutoSave(autoSaveCheck.isSelected());
            appState.setAutoSave(autoSaveCheck.isSelected());
        });

        HBox autoSaveBox = new HBox(autoSaveCheck);
        autoSaveBox.setAlignment(Pos.CENTER_LEFT);
        autoSaveBox.setPadding(sectionPadding);

        // Permission hint (hidden by default)
        permissionHint = new Label();
        // Shown only by refreshPermissions when saving records is not allowed; hidden and
        // unmanaged by default.
        StyleHelper.addStyleClass(permissionHint, "text-danger", "text-small");
        permissionHint.setVisible(false);
        permissionHint.setManaged(false);
        permissionHint.setWrapText(true);
        permissionHint.setPadding(new Insets(0, 14, 10, 14));

        // Separator line
        Separator sep1 = new Separator();
        sep1.getStyleClass().add("separator-subtle");
        sep1.setPadding(new Insets(0, 12, 0, 12));

        // Separator before group row
        Separator sepGroup = new Separator();
        sepGroup.getStyleClass().add("separator-subtle");
        sepGroup.setPadding(new Insets(0, 12, 0, 12));

        card.getChildren().addAll(sep1, autoSaveBox, permissionHint, sepGroup, createGroupRow());

        // Separator line
        Separator sep2 = new Separator();
        sep2.getStyleClass().add("separator-subtle");
        sep2.setPadding(new Insets(0, 12, 0, 12));
        Hyperlink explain = new Hyperlink("详细经纬度与修正说明");
        explain.getStyleClass().add("home-link");
        explain.setPadding(new Insets(8, 14, 8, 14));
        coordinatesLabel = new Label();
        StyleHelper.addStyleClass(coordinatesLabel, "text-secondary", "text-small");
        trueSolarDetail = new Label();
        StyleHelper.addStyleClass(trueSolarDetail, "text-secondary", "text-small");
        trueSolarDetail.setWrapText(true);
        Label commonExplain = new Label("勾选「使用真太阳时」将按出生地当地时区（经度差 + 均时差）修正出生时间");
        StyleHelper.addStyleClass(commonExplain, "text-light", "text-small");
        commonExplain.setWrapText(true);
        explainBox = new VBox(6, coordinatesLabel, trueSolarDetail, commonExplain);
        explainBox.setPadding(new Insets(0, 14, 12, 14));
        explainBox.setVisible(false);
        explainBox.setManaged(false);
        // The link text flips between its two labels as the explanation box is shown or hidden.
        explain.setOnAction(e -> {
            boolean next = !explainBox.isVisible();
            explainBox.setVisible(next);
            explainBox.setManaged(next);
            explain.setText(next ? "收起详细说明" : "详细经纬度与修正说明");
        });
        card.getChildren().addAll(sep2, explain, explainBox);

        // Earlier refresh calls from the birth rows returned early because these labels did not
        // exist yet; these calls fill them in.
        refreshCoordinatesLabel();
        refreshTrueSolarInfo();

        return card;
    }

    private void refreshCoordinatesLabel() {
        if (coordinatesLabel == null) return;
        if (birthPlace == null) {
            coordinatesLabel.setText("地址经纬：未设置（请选择出生地区）");
            return;
        }
        // Hemisphere letter plus four decimals of the absolute value, e.g. longitude -73.5 gives
        // W73.5000 and 120.0 gives E120.0000.
        String lon = (birthPlace.longitude >= 0 ? "E" : "W") + String.format("%.4f", Math.abs(birthPlace.longitude));
        String lat = (birthPlace.latitude >= 0 ? "N" : "S") + String.format("%.4f", Math.abs(birthPlace.latitude));
        coordinatesLabel.setText("地址经纬：" + lon + " " + lat);
    }

    private void refreshTrueSolarInfo() {
        if (trueSolarLabel == null) return;
        // Checked in order: option off, no place, no time; only when all three pass is a
        // correction computed.
        if (!trueSolarCheck.isSelected()) {
            trueSolarLabel.setText("");
            if (trueSolarDetail != null) trueSolarDetail.setText("未启用真太阳时");
            return;
        }
        if (birthPlace == null) {
            trueSolarLabel.setText("请先选择出生地区");
            if (trueSolarDetail != null) trueSolarDetail.setText("请先选择出生地区");
            return;
        }
        if (birthTime == null) {
            trueSolarLabel.setText("");
            if (trueSolarDetail != null) trueSolarDetail.setText("");
            return;
        }

        int y = birthTime.year, m = birthTime.month, d = birthTime.day;
        // A lunar date is converted to solar first, because the correction uses the solar day of
        // the year.
        if ("lunar".equals(calendarType)) {
            int[] sol = CalendarConverter.lunarToSolar(y, Math.abs(m), m < 0, d);
            y = sol[0];
            m = sol[1];
            d = sol[2];
        }

        // 出生地在出生当日的时区偏移（小时），取不到时按东八区
        Double offset = BirthplaceDialog.estimateUtcOffset(
                birthPlace, y, m, d, birthTime.hour, birthTime.minute);
        // Falls back to UTC+8 when estimateUtcOffset returns null.
        double utcOffsetHours = offset != null ? offset : 8.0;
        double diff = trueSolarCorrection(y, m, d, birthPlace.longitude, utcOffsetHours);

        // %.1f already prints a minus sign for negative values, so only a plus sign is added, e.g.
        // 3.44 gives "+3.4".
        String sign = diff >= 0 ? "+" : "";
        // Whole-hour offsets print without decimals (8 gives "+8"), others with one (5.5 gives
        // "+5.5"); the meridian shown is offset × 15, e.g. 120 for UTC+8.
        String zoneStr = utcOffsetHours == Math.floor(utcOffsetHours)
                ? String.format("%+.0f", utcOffsetHours)
                : String.format("%+.1f", utcOffsetHours);
        trueSolarLabel.setText(String.format("真太阳时修正 %s%.1f 分钟", sign, diff));
        if (trueSolarDetail != null) {
            trueSolarDetail.setText(String.format(
                    "真太阳时修正: %s%.1f 分钟  (经度 %.4f°, 当地时区 UTC%s 子午线 %.0f°)",
                    sign, diff, birthPlace.longitude, zoneStr, utcOffsetHours * 15));
        }
    }

    /**
     * 真太阳时矫正分钟数 = (经度 - 时区偏移小时 × 15) × 4 + 均时差。
     * 均时差 = 9.87·sin(2B) - 7.53·cos(B) - 1.5·sin(B),B=(360/365)·(doy-81),单位 分钟。
     */
    private static double trueSolarCorrection(int year, int month, int day,
                                               double longitude, double utcOffsetHours) {
        // Example: longitude 116.4 at UTC+8 gives (116.4 − 120) × 4 = −14.4 minutes; on day 81 of
        // the year b is 0 and the equation term is −7.53, so the total is about −21.9 minutes.
        double longitudeDiff = (longitude - utcOffsetHours * 15.0) * 4.0;
        int doy = dayOfYear(year, month, day);
        double b = Math.toRadians((360.0 / 365.0) * (doy - 81));
        double equation = 9.87 * Math.sin(2 * b)
                - 7.53 * Math.cos(b)
                - 1.5 * Math.sin(b);
        return longitudeDiff + equation;
    }

    /**
     * Adds the lengths of the months before the given one, then the day; e.g. 1 March in a leap
     * year gives 31 + 29 + 1 = 61. Expects a month from 1 to 12.
     */
    private static int dayOfYear(int year, int month, int day) {
        int[] cum = {31, isLeapYear(year) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int doy = 0;
        for (int i = 0; i < month - 1; i++) doy += cum[i];
        return doy + day;
    }

    private static boolean isLeapYear(int year) {
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }

    private HBox createActionRow() {
        // Starts the calculation; setBusy and updateButtonLabels change its text, which becomes
        // 重新排盘 while editing.
        startButton = new Button("开始排盘");
        StyleHelper.addPrimaryStyle(startButton);
        startButton.setMaxWidth(Double.MAX_VALUE);
        startButton.setPrefHeight(48);
        startButton.setMinHeight(48);
        startButton.setMinWidth(100);

        progress = new ProgressIndicator();
        progress.setPrefSize(20, 20);
        progress.setVisible(false);
        progress.setManaged(false);

        resetButton = new Button("重置");
        StyleHelper.addStyleClass(resetButton, "btn-secondary");
        // In edit mode the button cancels through cancelHandler; otherwise it resets the form to
        // its defaults.
        resetButton.setOnAction(e -> {
            if (customerId != null) cancelEdit();
            else resetForm();
        });

        startButton.setOnAction(e -> startCalculation());

        HBox row = new HBox(startButton, resetButton, progress);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setSpacing(8);
        HBox.setHgrow(startButton, Priority.ALWAYS);
        return row;
    }

    // ============================================================
    // Calculation
    // ============================================================

    private void startCalculation() {
        // Every input is validated and copied into locals here on the FX thread, so the background
        // task never reads widgets, and later edits to the form cannot change a request already
        // running.
        clearError();

        if (birthTime == null) {
            showError("请选择出生时间");
            return;
        }

        final BirthTime bt = birthTime;
        final boolean isPillars = "pillars".equals(bt.calendarType);

        // Pillars mode needs all four pillars and the desktop permission; both checks run before
        // any conversion or network call.
        if (isPillars) {
            if (bt.yearPillar == null || bt.monthPillar == null || bt.dayPillar == null || bt.hourPillar == null) {
                showError("请完整选择年/月/日/时四柱");
                return;
            }
            if (!appState.canUseDesktop()) {
                showError("四柱修正是钻石会员功能（" + MembershipPrices.getThreeYearPrice() + "），请升级后使用");
                return;
            }
        }

        boolean isLunar = "lunar".equals(bt.calendarType);

        int year, month, day;
        // A stored lunar date is converted to solar with the negative month read as the leap flag,
        // so the API always gets a solar date.
        if (isLunar) {
            int lm = Math.abs(bt.month);
            boolean isLeap = bt.month < 0;
            int[] solar = CalendarConverter.lunarToSolar(bt.year, lm, isLeap, bt.day);
            year = solar[0];
            month = solar[1];
            day = solar[2];
        } else {
            year = bt.year;
            month = bt.month;
            day = bt.day;
        }
        int hour = bt.hour;
        int minute = bt.minute;
        boolean hourUnknown = bt.unknownHour;
        // minuteUnknown is set when either the hour or the minute is unknown.
        boolean minuteUnknown = bt.unknownHour || bt.unknownMinute;

        double longitude = birthPlace.longitude;
        double latitude = birthPlace.latitude;

        // Computed here on the FX thread and used only by the true-solar API call; it may be null.
        Double cachedBaseOffset = BirthplaceDialog.estimateUtcOffset(birthPlace, year, month, day, hour, minute);

        boolean trueSolar = trueSolarCheck.isSelected();
        String genderStr = gender;

        String nameStr = nameField.getText().trim();
        // The default name is taken, and its sequence saved, before the request is sent, so a
        // failed calculation still uses up the number.
        if (nameStr.isEmpty()) nameStr = nextCaseName();
        final String caseName = nameStr;

        String yp = bt.yearPillar;
        String mp = bt.monthPillar;
        String dp = bt.dayPillar;
        String hp = bt.hourPillar;

        // 记录用户选择的分组；「全部」记为空
        String selectedGroup = groupCombo.getValue();
        // The all-groups entry or no selection is stored as an empty group, matching the combo
        // handler.
        if (selectedGroup == null || "全部".equals(selectedGroup)) {
            appState.setGroupName("");
        } else {
            appState.setGroupName(selectedGroup);
        }
        final String groupName = appState.getGroupName();
        final String editedCustomerId = customerId;
        final String scope = customerScope;
        // The auto-save choice travels in the request as includeDetails and is also pushed to
        // appState.
        final boolean autoSave = autoSaveCheck.isSelected();
        appState.setAutoSave(autoSave);

        // Disables the start button until the task ends, so one panel cannot start a second
        // calculation while one is running.
        setBusy(true);

        // Pillars mode takes priority over the true-solar option; only the true-solar call gets
        // the cached UTC offset.
        runInBackground(() -> {
            try {
                String json;
                if (isPillars) {
                    json = appState.getApiClient().correctFourPillars(yp, mp, dp, hp,
                            year, month, day, hour, minute, genderStr, longitude, latitude);
                } else if (trueSolar) {
                    json = appState.getApiClient().calculateEightCharWithTrueSolar(year, month, day, hour, minute, genderStr,
                            longitude, latitude, cachedBaseOffset);
                } else {
                    json = appState.getApiClient().calculateEightChar(year, month, day, hour, minute, genderStr,
                            longitude, latitude);
                }

                ChartRequest input = new ChartRequest();
                com.fasterxml.jackson.databind.JsonNode tree = JsonUtils.parseTree(json);
                // Unknown-time adjustment runs only when a flag is set, on the parsed tree before
                // it is stored in the request.
                if (hourUnknown || minuteUnknown)
                    BaziCalc.applyUnknownTime((com.fasterxml.jackson.databind.node.ObjectNode) tree, hourUnknown, minuteUnknown);
                input.setTree(tree);
                input.setYear(year);
                input.setMonth(month);
                input.setDay(day);
                input.setHour(hour);
                input.setMinute(minute);
                input.setHourUnknown(hourUnknown);
                input.setMinuteUnknown(minuteUnknown);
                input.setGender(genderStr);
                input.setLongitude(longitude);
                input.setLatitude(latitude);
                // Pillars requests are always marked as true-solar.
                input.setTrueSolar(trueSolar || isPillars);
                // Birth type labels are 四柱, 农历 or 公历; loadCustomer detects lunar by looking for 农
                // in this text.
                input.setBirthType(isPillars ? "四柱" : isLunar ? "农历" : "公历");
                input.setName(caseName);
                input.setBirthPlace(birthPlace == null ? "" : birthPlace.getDisplayName());
                input.setCategory(groupName);
                input.setCustomerId(editedCustomerId);
                input.setScope(scope);
                input.setIncludeDetails(autoSave);

                // Listener delivery and the busy reset go back on the FX thread.
                Platform.runLater(() -> {
                    setBusy(false);
                    if (resultListener != null) resultListener.accept(input);
                });
            } catch (SessionExpiredException e) {
                // A SessionExpiredException only clears the busy state; nothing is put in the error label
                // here.
                Platform.runLater(() -> setBusy(false));
            } catch (Exception e) {
                // Any other failure shows its message under the form.
                Platform.runLater(() -> {
                    setBusy(false);
                    showError("排盘失败: " + e.getMessage());
                });
            }
        });
    }

    // ============================================================
    // State management
    // ============================================================

    public void resetForm() {
        // 编辑客户时不重置
        if (customerId != null) return;
        // Restores the constructor defaults for name, gender, calendar, time and place; the group
        // combo and the two option checkboxes are left as they are.
        LocalDateTime now = LocalDateTime.now();
        nameField.clear();
        gender = "男";
        calendarType = "solar";
        birthTime = new BirthTime();
        birthTime.calendarType = "solar";
        birthTime.year = now.getYear();
        birthTime.month = now.getMonthValue();
        birthTime.day = now.getDayOfMonth();
        birthTime.hour = now.getHour();
        birthTime.minute = now.getMinute();
        birthPlace = new Birthplace();
        birthPlace.province = "";
        birthPlace.city = "";
        birthPlace.district = "";
        birthPlace.longitude = 120.0;
        birthPlace.latitude = 30.0;
        birthPlace.displayName = "未知地区（北京时间）";

        // Widgets are refreshed only after every field is reset, since the refresh methods read
        // several fields together.
        updateGenderSelection();
        updateModeSelection();
        refreshBirthTimeLabel();
        refreshBirthPlaceLabel();
        refreshCoordinatesLabel();
        refreshTrueSolarInfo();
        clearError();
        updateButtonLabels();
    }

    /**
     * A null customer leaves edit mode; customerId must be cleared first, or resetForm would
     * return at once.
     */
    public void loadCustomer(Customer customer) {
        if (customer == null) {
            customerId = null;
            customerScope = "PRIVATE";
            resetForm();
            return;
        }
        customerId = customer.getId();
        customerScope = customer.getScope() != null ? customer.getScope() : "PRIVATE";

        if (customer.getName() != null) nameField.setText(customer.getName());
        else nameField.clear();
        // Any gender other than the female marker loads as male.
        gender = "女".equals(customer.getGender()) ? "女" : "男";
        updateGenderSelection();

        // groupCombo 与 appState 跟随客户所在分组
        String loadedGroup = customer.getCategory();
        // A blank or missing category selects the all-groups entry and clears the group in
        // appState.
        if (loadedGroup != null && !loadedGroup.isEmpty()) {
            appState.setGroupName(loadedGroup);
            groupCombo.setValue(loadedGroup);
        } else {
            appState.setGroupName("");
            groupCombo.setValue("全部");
        }

        String bt = customer.getBirthType();
        // The stored date is always treated as solar; records with a lunar birth type are
        // converted back to lunar for display, and pillars records load in solar mode.
        boolean lunar = bt != null && bt.contains("农");
        calendarType = lunar ? "lunar" : "solar";

        BirthTime bi = new BirthTime();
        bi.calendarType = calendarType;

        // Missing date parts default to 1990-01-15.
        int y = customer.getBirthYear() != null ? customer.getBirthYear() : 1990;
        int m = customer.getBirthMonth() != null ? customer.getBirthMonth() : 1;
        int d = customer.getBirthDay() != null ? customer.getBirthDay() : 15;
        if (lunar) {
            int[] l = CalendarConverter.solarToLunar(y, m, d);
            bi.year = l[0];
            bi.month = l[2] == 1 ? -l[1] : l[1];
            bi.day = l[3];
        } else {
            bi.year = y;
            bi.month = m;
            bi.day = d;
        }

        Integer recordedHour = customer.getBirthHour();
        Integer recordedMinute = customer.getBirthMinute();
        // Negative stored values mark unknown parts; e.g. hour -1, minute 20 gives an unknown hour
        // at 12:00, while both null give 10:30 with both flags false.
        bi.unknownHour = recordedHour != null && recordedHour < 0;
        bi.unknownMinute = !bi.unknownHour && recordedMinute != null && recordedMinute < 0;
        bi.hour = bi.unknownHour ? 12 : (recordedHour != null ? recordedHour : 10);
        bi.minute = (bi.unknownHour || bi.unknownMinute) ? 0 : (recordedMinute != null ? recordedMinute : 30);
        birthTime = bi;

        // Only province, longitude and latitude are set; the stored place text goes into province.
        Birthplace bp = new Birthplace();
        bp.province = customer.getBirthPlace();
        bp.longitude = customer.getBirthPlaceLongitude();
        bp.latitude = customer.getBirthPlaceLatitude();
        birthPlace = bp;

        updateModeSelection();
        refreshBirthTimeLabel();
        refreshBirthPlaceLabel();
        // 有保存权限时，加载已有客户后默认勾选自动保存
        if (autoSaveCheck != null && appState.canSaveRecord()) autoSaveCheck.setSelected(true);
        updateButtonLabels();
    }

    /**
     * While busy the start button is disabled and shows the working text; clearing restores the
     * normal text for the current mode.
     */
    private void setBusy(boolean busy) {
        startButton.setDisable(busy);
        startButton.setText(busy ? "计算中..." : startButtonText());
        progress.setVisible(busy);
        progress.setManaged(busy);
    }

    /**
     * Edit mode (customerId set) shows the re-run label, otherwise the start label.
     */
    private String startButtonText() {
        return customerId != null ? "重新排盘" : "开始排盘";
    }

    private void updateButtonLabels() {
        boolean editing = customerId != null;
        // The start text is left alone while the button is disabled, so a running calculation
        // keeps its working label; setBusy(false) sets the right text later.
        if (startButton != null && !startButton.isDisable()) {
            startButton.setText(startButtonText());
        }
        if (resetButton != null) {
            resetButton.setText(editing ? "取消" : "重置");
        }
    }

    /** 编辑模式下取消编辑 */
    private void cancelEdit() {
        // Does not clear customerId itself; leaving edit mode is up to the handler.
        if (cancelHandler != null) cancelHandler.run();
    }

    /**
     * The label stays managed even while hidden, so showing it does not shift the layout.
     */
    private void showError(String msg) {
        errorLabel.setText(msg);
        errorLabel.setVisible(true);
    }

    /**
     * 生成"案例N"默认姓名。N = max(已记住的序号, 已有 "案例N" 的最大序号) + 1。
     */
    private String nextCaseName() {
        // Names are scanned from the store; a failing lookup is ignored and counts as no existing
        // names.
        int max = 0;
        try {
            java.util.List<com.welrinor.desktop.model.Customer> all = customerStore.listCustomers();
            if (all != null) {
                for (com.welrinor.desktop.model.Customer c : all) {
                    String n = c.getName();
                    if (n != null && n.startsWith("案例")) {
                        try {
                            // Example: 案例12 gives 12 through substring(2); a name like 案例A fails
                            // to parse and is skipped.
                            int v = Integer.parseInt(n.substring(2));
                            if (v > max) max = v;
                        } catch (NumberFormatException ignore) { }
                    }
                }
            }
        } catch (Exception ignore) { }
        // Example: saved sequence 5 and largest existing number 12 give 13, which is saved and
        // returned as 案例13.
        int seq = Math.max(Preferences.getInstance().getCaseNameSeq(), max) + 1;
        Preferences.getInstance().setCaseNameSeq(seq);
        return "案例" + seq;
    }

    private void clearError() {
        errorLabel.setText("");
        errorLabel.setVisible(false);
    }

    /** 刷新权限状态：禁用自动保存等功能，更新提示文案 */
    public void refreshPermissions() {
        // Null guards allow calls before the options card exists; when saving becomes allowed
        // again, the checkbox is re-enabled but not re-selected and its tooltip stays.
        boolean canSave = appState.canSaveRecord();

        if (autoSaveCheck != null) {
            autoSaveCheck.setDisable(!canSave);
            if (!canSave) {
                autoSaveCheck.setSelected(false);
                autoSaveCheck.setTooltip(new Tooltip("登录注册后可使用"));
            }
        }

        if (permissionHint != null) {
            if (!canSave) {
                permissionHint.setText("🔒 保存记录、专业细盘、命卦等是钻石会员功能（"
                        + MembershipPrices.getThreeYearPrice() + "），请升级后使用");
                permissionHint.setVisible(true);
                permissionHint.setManaged(true);
            } else {
                permissionHint.setVisible(false);
                permissionHint.setManaged(false);
            }
        }
    }

    /**
     * Entry point for permission changes elsewhere; it performs the same refresh.
     */
    public void onPermissionChanged() {
        refreshPermissions();
    }

    private void runInBackground(Runnable action) {
        // Hands the task to the shared four-thread pool; the returned Future is not kept.
        CALC_EXECUTOR.submit(action);
    }

    /**
     * A static field, so it is set at class initialisation before any constructor runs, even
     * though it is declared after the builders that use it.
     */
    private static final javafx.geometry.Insets sectionPadding = new javafx.geometry.Insets(14, 12, 14, 12);

    /**
     * Shared clickable row layout for the birth-time and birthplace rows.
     */
    private static HBox createToolbarRow() {
        HBox row = new HBox(8);
        StyleHelper.addClickableRowStyle(row);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(sectionPadding);
        return row;
    }

    /**
     * groupCombo 单元格渲染：统一使用 text-base，末尾两个功能入口用不同颜色区分。
     */
    private static class GroupCell extends ListCell<String> {
        /**
         * Cells are reused, so the style classes and inline style are cleared on every update
         * before the new ones are added; the two action entries get their own colours and groups
         * get the primary text style.
         */
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            getStyleClass().removeAll("text-theme", "text-secondary", "text-primary", "text-base");
            setStyle("");
            if (empty || item == null) { setText(null); return; }
            setText(item);
            getStyleClass().add("text-base");
            if ("新建分组…".equals(item)) getStyleClass().add("text-theme");
            else if ("管理分组…".equals(item)) getStyleClass().add("text-secondary");
            else getStyleClass().add("text-primary");
        }
    }
}
