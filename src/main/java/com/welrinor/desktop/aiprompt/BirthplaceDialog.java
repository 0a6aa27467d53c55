/*
 * Shows a modal dialog in which the user picks a birth place, either from Chinese
 * province/city/district wheels or from overseas country/city wheels or typed coordinates, and
 * returns it as a Birthplace with coordinates, country code and UTC offset. The constructor seeds
 * the selection state from an optional existing record. It then builds the tab header, the stacked
 * panes and a custom confirm button, and hides the stock OK/Cancel buttons while still firing them
 * to finish. Wheel callbacks update shared selection fields, cascade into dependent lists and
 * re-check whether confirm is enabled. Overseas data is loaded once on a background task, and its
 * pane is swapped in on the FX thread. On OK, buildResult resolves coordinates and time zone
 * through AddressRegistry, and static helpers estimate a UTC offset for a given birth time.
 */
package com.welrinor.desktop.aiprompt;

import com.welrinor.desktop.util.AddressRegistry;
import com.welrinor.desktop.util.BackgroundTasks;
import com.welrinor.desktop.util.ThemeManager;
import com.welrinor.desktop.util.WheelPicker;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Birth-place selector backed by the address registry:
 * - Two tabs (China / Overseas) styled as pills.
 * - China: province / city / district wheels.
 * - Overseas: country / city wheels, or manual latitude/longitude entry.
 * <p>
 * 出生地选择弹窗：
 * - 两个 Tab（国内 / 海外）；
 * - 国内为省 / 市 / 区三个滚轮；
 * - 海外为国家 / 城市两个滚轮，或手动输入经纬度。
 */
public class BirthplaceDialog extends Dialog<BirthplaceDialog.Birthplace> {

    /**
     * Region keys held in region; they pick which pane is visible, which validation rule applies
     * and which branch buildResult takes.
     */
    public static final String REGION_CHINA = "china";
    public static final String REGION_OVERSEAS = "overseas";

    /**
     * Placeholder row placed first in the province wheel and used as the only row of empty city or
     * district lists; selection code treats it like an empty value.
     */
    private static final String UNKNOWN_LABEL = "未知";

    /**
     * Mutable value object returned by the dialog and accepted as initial state; its defaults give
     * country code CN, coordinates 116.4/39.9 and UTC+08:00, so a fresh instance is a usable China
     * fallback.
     */
    public static final class Birthplace {
        public String province = "";        // empty = China unset / 空表示国内未指定
        public String city = "";
        public String district = "";
        public String countryCode = "CN";
        public double longitude = 116.4;
        public double latitude = 39.9;
        public String utcOffset = "UTC+08:00";
        /**
         * Holds an IANA zone id when one is known; estimateUtcOffset prefers it over the longitude
         * estimate.
         */
        public String timeZoneId = "";
        public String displayName = "";

        /**
         * An explicitly set displayName wins; otherwise the name is built from the non-empty
         * parts, e.g. province "A", city "B" and an empty district give "A B".
         */
        public String getDisplayName() {
            if (displayName != null && !displayName.isEmpty()) return displayName;
            return composeDisplayName();
        }

        private String composeDisplayName() {
            StringBuilder sb = new StringBuilder();
            if (province != null && !province.isEmpty()) sb.append(province).append(" ");
            if (city != null && !city.isEmpty()) sb.append(city).append(" ");
            if (district != null && !district.isEmpty()) sb.append(district);
            String result = sb.toString().trim();
            // Trimming removes the trailing space left after the city; with all three parts empty,
            // a fixed fallback text is returned.
            return result.isEmpty() ? "未选择地区" : result;
        }

        private String formatCoordinate(double value) {
            // 4 decimals equal roughly 11m precision / 四位小数对应约 11 米精度
            return String.format("%.4f", value);
        }
    }

    /**
     * Shared address data source; all name lists, coordinates and time zones shown or returned
     * come from it.
     */
    private final AddressRegistry repository = AddressRegistry.getInstance();
    /**
     * Current tab; it starts as overseas when the initial record has a foreign country code.
     */
    private String region = REGION_CHINA;
    private String province = "";
    private String city = "";
    private String district = "";
    /**
     * Row indices mirror the wheels' selections so the wheels can be created or re-synced at the
     * same rows.
     */
    private int provinceIndex = 0;
    private int cityIndex = 0;
    private int districtIndex = 0;
    /**
     * Both lists start with a single placeholder row, so the city and district wheels are never
     * created empty before a province is chosen.
     */
    private List<String> cityList = new ArrayList<>(List.of(UNKNOWN_LABEL));
    private List<String> districtList = new ArrayList<>(List.of(UNKNOWN_LABEL));
    /**
     * Preferred overseas country code; buildOverseasPane replaces it with the first country when
     * the registry has no country with this code.
     */
    private String countryCode = "US";
    private String overseasCity = "";
    private int countryIndex = 0;
    private int overseasCityIndex = 0;
    private List<String> countryNames = new ArrayList<>();
    private List<String> overseasCityNames = new ArrayList<>();
    private List<AddressRegistry.Country> countries = new ArrayList<>();
    /**
     * Raw, unsigned text of the manual coordinates; the sign comes from the N/S and E/W letters
     * when the result is built.
     */
    private String latitudeText = "";
    private String latHemisphere = "N";
    private String longitudeText = "";
    private String lonHemisphere = "E";
    private boolean manualInput = false;

    private Button chinaTab;
    private Button overseasTab;
    private VBox chinaPane;
    private VBox overseasPane;
    private StackPane panesStack;
    /**
     * Guard pair for the one-time background load: loading blocks a second request while a load
     * runs, and loaded blocks any later one.
     */
    private boolean overseasLoaded = false;
    private boolean overseasLoading = false;

    private WheelPicker provinceWheel;
    private WheelPicker cityWheel;
    private WheelPicker districtWheel;
    private WheelPicker countryWheel;
    private WheelPicker overseasCityWheel;
    private TextField latitudeField;
    private TextField longitudeField;
    private ChoiceBox<String> latHemisphereBox;
    private ChoiceBox<String> lonHemisphereBox;
    private CheckBox manualCheck;
    private VBox manualPane;
    private Label selectedLabel;
    private Button confirmButton;

    /**
     * Constructor / 构造函数。
     *
     * @param owner 父窗口 / Owner window
     */
    public BirthplaceDialog(Window owner) {
        // Delegates with no initial record, so the dialog opens on the China tab with nothing
        // selected.
        this(owner, null);
    }

    /**
     * Constructor that prefills the dialog from an existing birth place.
     * 构造函数，使用已有出生地信息预填充各面板。
     *
     * @param owner      父窗口 / Owner window
     * @param initial    已有出生地 / Pre-existing birth place record
     */
    public BirthplaceDialog(Window owner, Birthplace initial) {
        super();
        initOwner(owner);
        initModality(Modality.APPLICATION_MODAL);
        setTitle("选择出生地");
        // Must run before buildContent, because the pane builders read region and the index and
        // list fields to create the wheels at the prefilled rows.
        applyInitialValues(initial);

        DialogPane pane = getDialogPane();
        // The stock buttons are kept but hidden later; pressDialogButton fires them, so Dialog's
        // own result converter and close handling stay in use.
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        pane.getStyleClass().addAll("dlg-root", "pad-0");
        pane.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        pane.setContent(buildContent());
        pane.setPrefWidth(440);
        // Only OK produces a Birthplace; Cancel, Escape and closing the window yield null.
        setResultConverter(type -> type == ButtonType.OK ? buildResult() : null);

        // Posted to a later FX pulse so the lookups and the wheel re-sync run after construction;
        // hiding and unmanaging the button bar frees the space it would take below the custom
        // confirm bar.
        Platform.runLater(() -> {
            Node buttonBar = pane.lookup(".button-bar");
            if (buttonBar != null) {
                buttonBar.setVisible(false);
                buttonBar.setManaged(false);
            }
            Button ok = (Button) pane.lookupButton(ButtonType.OK);
            Button cancel = (Button) pane.lookupButton(ButtonType.CANCEL);
            if (ok != null) ok.setVisible(false);
            if (cancel != null) cancel.setVisible(false);
            // Starts the overseas load when the prefilled record put the dialog on the overseas
            // tab, since no tab click has triggered it.
            if (REGION_OVERSEAS.equals(region)) loadOverseasAddresses();

            // Re-apply the wheel selections once the dialog is shown.
            // 窗口显示后重新应用各滚轮的选中行。
            refreshWheels();
            updateSelectedLabel();
            refreshConfirmButton();
        });

        // Escape is consumed and routed through the hidden Cancel button, so it closes with a null
        // result just like Cancel.
        pane.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                event.consume();
                pressDialogButton(ButtonType.CANCEL);
            }
        });

        // Center the window once it exists.
        // 窗口创建后居中显示。
        pane.sceneProperty().addListener((sceneObs, oldScene, newScene) -> {
            if (newScene != null) {
                // The scene is attached before its window exists, so a second listener waits for
                // the window itself before centering.
                newScene.windowProperty().addListener((winObs, oldWin, newWin) -> {
                    if (newWin != null) newWin.centerOnScreen();
                });
            }
        });
    }

    // ---------------- Main Content ----------------

    /**
     * Build the main content nodes / 主内容节点树构建。
     *
     * @return 根 VBox / Root VBox
     */
    private VBox buildContent() {
        // A fixed preferred size keeps the dialog from resizing when the overseas placeholder is
        // swapped for the real pane or the manual-entry rows appear.
        VBox root = new VBox(12);
        root.setStyle("-fx-padding: 16;");
        root.setPrefSize(440, 560);

        Label tip = buildHint("准确的出生地有助于真太阳时校正，也可作为五行地域参考");
        tip.setMaxWidth(Double.MAX_VALUE);
        tip.setAlignment(Pos.CENTER);
        tip.setWrapText(true);

        // Tabs come first, then the stacked panes, the hint and the confirm bar; building the tabs
        // and panes here also assigns the fields that switchRegion later uses.
        root.getChildren().addAll(
                buildRegionTabs(),
                buildPlacePanes(),
                tip,
                buildConfirmBar()
        );
        return root;
    }

    // ---------------- Tab Header ----------------

    /**
     * Region tab header / 地区 Tab 头部。
     * <p>
     * Two buttons toggle the active region value; both use the tab-pill style classes.
     * 国内与海外两个按钮切换 region 值，共用 tab-pill 相关样式类。
     */
    private HBox buildRegionTabs() {
        chinaTab = new Button("国内");
        overseasTab = new Button("海外");
        chinaTab.setMaxWidth(Double.MAX_VALUE);
        overseasTab.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(chinaTab, Priority.ALWAYS);
        HBox.setHgrow(overseasTab, Priority.ALWAYS);
        chinaTab.setPrefHeight(40);
        overseasTab.setPrefHeight(40);
        chinaTab.setMnemonicParsing(false);
        overseasTab.setMnemonicParsing(false);
        // A click on the tab that is already active is ignored by switchRegion.
        chinaTab.setOnAction(e -> switchRegion(REGION_CHINA));
        overseasTab.setOnAction(e -> switchRegion(REGION_OVERSEAS));

        HBox bar = new HBox();
        bar.getStyleClass().add("dlg-panel");
        bar.getChildren().addAll(chinaTab, overseasTab);
        bar.setPrefHeight(40);
        bar.setMinHeight(40);
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        // Called after both buttons exist, because updateRegionTabs styles both of them.
        updateRegionTabs();
        return bar;
    }

    /**
     * Sync active / inactive flags on both buttons.
     * <p>
     * 根据 {@link #region} 同步两个 region 按钮的激活状态 / 样式。
     */
    private void updateRegionTabs() {
        // The China tab always gets the left-rounded class and the overseas tab the right-rounded
        // one.
        styleTabButton(chinaTab, REGION_CHINA.equals(region), true, false);
        styleTabButton(overseasTab, REGION_OVERSEAS.equals(region), false, true);
    }

    /**
     * Apply pill tab styling to one button.
     *
     * @param button 按钮 / The button
     * @param active 是否为当前选中 / Whether it is the active tab
     * @param first  是否为第一个 Tab（决定圆角位置） / Whether it is the first tab (determines rounded corners)
     * @param last   是否为最后一个 Tab / Whether it is the last tab
     */
    private void styleTabButton(Button button, boolean active, boolean first, boolean last) {
        // Only first decides the corner class; any button that is not first gets the right-rounded
        // class.
        String radius = first ? "tab-pill-left" : "tab-pill-right";
        // All state and corner classes are removed first, so repeated calls never leave
        // conflicting classes on the button.
        button.getStyleClass().removeAll(
                "tab-pill-active", "tab-pill-inactive",
                "tab-pill-left", "tab-pill-mid", "tab-pill-right"
        );
        button.getStyleClass().add(active ? "tab-pill-active" : "tab-pill-inactive");
        button.getStyleClass().add(radius);
    }

    // ---------------- Place Panes ----------------

    /**
     * Build the place-selection area that switches between Tabs.
     *
     * @return StackPane / 承载国内/海外的 StackPane
     */
    private StackPane buildPlacePanes() {
        chinaPane = buildChinaPane();
        // The overseas slot starts as a loading placeholder; loadOverseasAddresses later replaces
        // child 1 of the stack with the real pane.
        overseasPane = buildLoadingPane();

        // Both panes sit in one StackPane and only their visibility changes, so switching tabs
        // keeps each pane's wheel and field state.
        chinaPane.setVisible(REGION_CHINA.equals(region));
        overseasPane.setVisible(REGION_OVERSEAS.equals(region));

        panesStack = new StackPane(chinaPane, overseasPane);
        StackPane.setAlignment(panesStack, Pos.TOP_CENTER);
        panesStack.getStyleClass().add("bg-transparent");
        VBox.setVgrow(panesStack, Priority.ALWAYS);
        return panesStack;
    }

    /**
     * 构建海外加载占位面板。
     * <p>
     * Build the overseas loading placeholder pane.
     */
    private VBox buildLoadingPane() {
        Label hint = new Label("海外地址数据加载中…");
        hint.getStyleClass().add("text-secondary");
        VBox pane = new VBox(hint);
        pane.setAlignment(Pos.CENTER);
        pane.setPadding(new Insets(60, 0, 0, 0));
        return pane;
    }

    /**
     * 后台加载海外地址数据，加载完成后替换占位面板。
     * <p>
     * Load overseas address data in the background and swap the placeholder pane after loading completes.
     */
    private void loadOverseasAddresses() {
        // Returns early while a load runs or after one finished, so repeated tab switches start at
        // most one background task per dialog.
        if (overseasLoaded || overseasLoading) return;
        overseasLoading = true;
        BackgroundTasks.runNamed("overseas-address-load", () -> {
            try {
                // Runs off the FX thread; only the registry is touched here, and all node work is
                // posted back with runLater.
                repository.loadInternationalCities();
            } catch (Exception ignored) {
                // Failing to load overseas addresses must not break the dialog / 海外地址加载失败不阻塞对话框
            }
            // The pane is built even when loading threw, from whatever the registry then returns;
            // its visibility follows the tab active when loading ends, not when it started.
            Platform.runLater(() -> {
                VBox realPane = buildOverseasPane();
                realPane.setVisible(REGION_OVERSEAS.equals(region));
                // Index 1 is the overseas slot set up in buildPlacePanes; the field is updated
                // too, so switchRegion toggles the new pane from now on.
                panesStack.getChildren().set(1, realPane);
                overseasPane = realPane;
                overseasLoaded = true;
                overseasLoading = false;
                // Re-apply the wheel selections / 重新应用滚轮选中行
                refreshWheels();
                refreshConfirmButton();
            });
        });
    }

    // ---------------- China Pane ----------------

    /**
     * Build the China pane with three wheels / 构建国内滚轮面板（省 / 市 / 区）。
     */
    private VBox buildChinaPane() {
        // The placeholder comes first, so wheel row i maps to province name i-1 for i of 1 or
        // more; onProvinceChanged and applyInitialValues rebuild the same list to keep that
        // mapping.
        List<String> provinces = new ArrayList<>();
        provinces.add(UNKNOWN_LABEL);
        provinces.addAll(repository.getProvinceNames());

        // Initial rows come from applyInitialValues, so a prefilled record opens with its
        // province, city and district already selected.
        provinceWheel = new WheelPicker(provinces, provinceIndex);
        cityWheel = new WheelPicker(cityList, cityIndex);
        districtWheel = new WheelPicker(districtList, districtIndex);

        provinceWheel.setOnSelectionChanged(this::onProvinceChanged);
        cityWheel.setOnSelectionChanged(this::onCityChanged);
        districtWheel.setOnSelectionChanged(this::onDistrictChanged);

        VBox provinceCol = buildWheelColumn("省", provinceWheel, 128, 128);
        VBox cityCol = buildWheelColumn("市", cityWheel, 128, 128);
        VBox districtCol = buildWheelColumn("区", districtWheel, 128, 128);

        HBox wheels = new HBox(12, provinceCol, cityCol, districtCol);
        wheels.setAlignment(Pos.CENTER);

        // Also read by updateSelectedLabel, which returns early until this label exists.
        selectedLabel = new Label("请选择地址");
        selectedLabel.getStyleClass().addAll("text-base", "text-bold", "text-primary");
        selectedLabel.setMaxWidth(Double.MAX_VALUE);
        HBox selected = new HBox(6, buildHint("已选择:"), selectedLabel);
        HBox.setHgrow(selectedLabel, Priority.ALWAYS);
        selected.setAlignment(Pos.CENTER_LEFT);
        selected.setPadding(new Insets(10));
        selected.getStyleClass().add("dlg-panel");

        VBox panel = new VBox(12, wheels, selected);
        panel.setAlignment(Pos.CENTER);
        panel.getStyleClass().add("bg-transparent");
        return panel;
    }

    /**
     * Province wheel-change callback / 省滚轮选择变更（联动影响城市/区县选项）。
     * <p>
     * Does nothing if the chosen province is unchanged; otherwise reloads the city and district lists.
     * 省份未变化时不做任何处理，否则重新加载城市与区县列表。
     */
    private void onProvinceChanged(int index) {
        // The list is rebuilt in the same order as in buildChinaPane so the wheel index maps to
        // the same name; an index past the end falls back to the placeholder.
        List<String> provinces = new ArrayList<>();
        provinces.add(UNKNOWN_LABEL);
        provinces.addAll(repository.getProvinceNames());
        String next = index < provinces.size() ? provinces.get(index) : UNKNOWN_LABEL;
        // Re-selecting the same province keeps the current city and district instead of resetting
        // them.
        if (next.equals(province)) return;
        province = next;
        provinceIndex = index;
        // Choosing the placeholder collapses both dependent wheels to a single placeholder row.
        cityList = UNKNOWN_LABEL.equals(next)
                ? new ArrayList<>(List.of(UNKNOWN_LABEL))
                : repository.listCitiesByProvince(next);
        // With two or more cities the second entry is preselected, otherwise the first; e.g. a
        // list of 5 gives cityIndex 1, and a one-entry list gives 0.
        cityIndex = cityList.size() > 1 ? 1 : 0;
        // An empty list from the registry leaves city as the placeholder text, which then also
        // forces the district list to the placeholder.
        city = cityList.isEmpty() ? UNKNOWN_LABEL : cityList.get(cityIndex);
        districtList = UNKNOWN_LABEL.equals(next) || UNKNOWN_LABEL.equals(city)
                ? new ArrayList<>(List.of(UNKNOWN_LABEL))
                : repository.listDistricts(next, city);
        // Same rule as for cities: the second district is preselected when at least two exist.
        districtIndex = districtList.size() > 1 ? 1 : 0;
        district = districtList.isEmpty() ? UNKNOWN_LABEL : districtList.get(districtIndex);
        // The wheels receive the new lists only after all selection fields are updated, so the
        // state is consistent before the new rows show.
        cityWheel.setItems(cityList, cityIndex);
        districtWheel.setItems(districtList, districtIndex);
        updateSelectedLabel();
        refreshConfirmButton();
    }

    /**
     * City wheel-change callback / 市滚轮选择变更（联动区县选项）。
     */
    private void onCityChanged(int index) {
        // Events are ignored while the list is empty; otherwise the index is taken to lie within
        // the current list.
        if (cityList.isEmpty()) return;
        String next = cityList.get(index);
        // Picking the current city again keeps its district list untouched.
        if (next.equals(city)) return;
        city = next;
        cityIndex = index;
        // A city change resets the district wheel the same way onProvinceChanged does, using the
        // current province.
        districtList = UNKNOWN_LABEL.equals(next)
                ? new ArrayList<>(List.of(UNKNOWN_LABEL))
                : repository.listDistricts(province, next);
        districtIndex = districtList.size() > 1 ? 1 : 0;
        district = districtList.isEmpty() ? UNKNOWN_LABEL : districtList.get(districtIndex);
        districtWheel.setItems(districtList, districtIndex);
        updateSelectedLabel();
        refreshConfirmButton();
    }

    /**
     * District wheel-change callback / 区县滚轮选择变更。
     */
    private void onDistrictChanged(int index) {
        // Only the district and the summary change; the province and city lists stay as they are.
        if (districtList.isEmpty()) return;
        String next = districtList.get(index);
        if (next.equals(district)) return;
        district = next;
        districtIndex = index;
        updateSelectedLabel();
        refreshConfirmButton();
    }

    /**
     * Selection summary text / 选中摘要文本更新。
     */
    private void updateSelectedLabel() {
        // Null until buildChinaPane runs; applyInitialValues calls this before the label exists.
        if (selectedLabel == null) return;
        StringBuilder sb = new StringBuilder();
        // Empty and placeholder parts are skipped, so a province alone gives just its name, and no
        // choice at all gives the prompt text.
        if (!province.isEmpty() && !UNKNOWN_LABEL.equals(province)) sb.append(province).append(" ");
        if (!city.isEmpty() && !UNKNOWN_LABEL.equals(city)) sb.append(city).append(" ");
        if (!district.isEmpty() && !UNKNOWN_LABEL.equals(district)) sb.append(district);
        selectedLabel.setText(sb.length() == 0 ? "请选择地址" : sb.toString().trim());
    }

    // ---------------- Overseas Pane ----------------

    /**
     * Build the overseas pane: country / city wheels, a manual-input checkbox and
     * the latitude / longitude rows with hemisphere selectors.
     * <p>
     * 构建海外面板：国家/城市两个滚轮，"手动输入经纬度"勾选；
     * 勾选后展开提示以及纬度/经度输入行和北纬/东经选择器。
     */
    private VBox buildOverseasPane() {
        // Country names are copied in registry order, so wheel row i matches countries.get(i).
        countries = repository.getForeignCountries();
        countryNames.clear();
        for (AddressRegistry.Country c : countries) countryNames.add(c.name);
        if (!countries.isEmpty()) {
            int idx = 0;
            // Looks up the current code, which may come from the initial record; if it is absent,
            // row 0 is used and countryCode is overwritten with that country's code.
            for (int i = 0; i < countries.size(); i++) if (countryCode.equals(countries.get(i).code)) { idx = i; break; }
            countryIndex = idx;
            countryCode = countries.get(idx).code;
        }
        // The city always starts at row 0 of the chosen country, so an initial overseas city is
        // not preselected.
        overseasCityNames = loadOverseasCities(countryCode);
        if (!overseasCityNames.isEmpty()) {
            overseasCityIndex = 0;
            overseasCity = overseasCityNames.get(0);
        }

        countryWheel = new WheelPicker(countryNames, countryIndex);
        overseasCityWheel = new WheelPicker(overseasCityNames, overseasCityIndex);
        countryWheel.setOnSelectionChanged(this::onCountryChanged);
        overseasCityWheel.setOnSelectionChanged(this::onOverseasCityChanged);

        VBox countryCol = buildWheelColumn("国家", countryWheel, 198, 198);
        VBox cityCol = buildWheelColumn("城市", overseasCityWheel, 198, 198);

        HBox wheels = new HBox(12, countryCol, cityCol);
        wheels.setAlignment(Pos.CENTER);

        manualCheck = new CheckBox("手动输入经纬度");
        manualCheck.getStyleClass().add("text-secondary");
        manualCheck.getStyleClass().add("text-sm");
        manualCheck.setSelected(manualInput);
        // Visibility and managed state are toggled together so the hidden rows take no space; the
        // flag also switches isSelectionValid between the coordinate check and the city check.
        manualCheck.selectedProperty().addListener((obs, o, selected) -> {
            manualInput = selected;
            manualPane.setVisible(selected);
            manualPane.setManaged(selected);
            refreshConfirmButton();
        });

        Label hint = new Label("请自行查询出生地的经纬度信息");
        hint.getStyleClass().addAll("text-sm", "text-light");

        // The fields start from the text prefilled by applyInitialValues, and each edit is
        // mirrored into latitudeText or longitudeText, which are used for validation and parsing.
        latitudeField = new TextField(latitudeText);
        latitudeField.setPromptText("纬度");
        latitudeField.setPrefHeight(30);
        latitudeField.getStyleClass().add("dlg-field");
        latitudeField.textProperty().addListener((obs, o, value) -> {
            latitudeText = value;
            refreshConfirmButton();
        });

        longitudeField = new TextField(longitudeText);
        longitudeField.setPromptText("经度");
        longitudeField.setPrefHeight(30);
        longitudeField.getStyleClass().add("dlg-field");
        longitudeField.textProperty().addListener((obs, o, value) -> {
            longitudeText = value;
            refreshConfirmButton();
        });

        latHemisphereBox = new ChoiceBox<>();
        latHemisphereBox.getItems().addAll("北纬", "南纬");
        // Reduces to the label of the stored letter: "S" selects the southern label, and anything
        // else the northern one.
        latHemisphereBox.setValue("北纬".equals(latHemisphereLabel(latHemisphere)) ? "北纬" : "南纬");
        latHemisphereBox.getStyleClass().add("text-sm");
        latHemisphereBox.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> {
            // Any value other than the southern label is stored as "N", so the letter is always N
            // or S; confirm is not refreshed here because validity does not depend on the
            // hemisphere.
            latHemisphere = "南纬".equals(value) ? "S" : "N";
        });

        lonHemisphereBox = new ChoiceBox<>();
        lonHemisphereBox.getItems().addAll("东经", "西经");
        lonHemisphereBox.setValue("东经".equals(lonHemisphereLabel(lonHemisphere)) ? "东经" : "西经");
        lonHemisphereBox.getStyleClass().add("text-sm");
        lonHemisphereBox.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> {
            // Same mapping for longitude: the western label gives "W", and anything else "E".
            lonHemisphere = "西经".equals(value) ? "W" : "E";
        });

        // 纬度行与经度行上下排布 / Latitude and longitude rows are stacked vertically.
        HBox latRow = new HBox(8, latitudeField, latHemisphereBox);
        latRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(latitudeField, Priority.ALWAYS);

        HBox lonRow = new HBox(8, longitudeField, lonHemisphereBox);
        lonRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(longitudeField, Priority.ALWAYS);

        // Holds the hint and both coordinate rows; it is shown only while manual input is checked.
        manualPane = new VBox(8, hint, latRow, lonRow);
        manualPane.setVisible(manualInput);
        manualPane.setManaged(manualInput);

        VBox panel = new VBox(12, wheels, manualCheck, manualPane);
        panel.setAlignment(Pos.CENTER);
        panel.getStyleClass().add("bg-transparent");
        return panel;
    }

    /**
     * Load overseas city names / 加载海外城市名称。
     */
    private List<String> loadOverseasCities(String code) {
        // Returns names in registry order, so a wheel row equals the index into this list.
        List<AddressRegistry.City> cities = repository.getCitiesByCountry(code);
        List<String> names = new ArrayList<>();
        for (AddressRegistry.City c : cities) names.add(c.name);
        return names;
    }

    /**
     * Country wheel-change callback / 国家滚轮选择变更。
     */
    private void onCountryChanged(int index) {
        // Out-of-range indexes and a repeat of the current country are ignored, so the city wheel
        // is reset only on a real country change.
        if (countries.isEmpty() || index >= countries.size()) return;
        AddressRegistry.Country country = countries.get(index);
        if (country.code.equals(countryCode)) return;
        countryCode = country.code;
        countryIndex = index;
        overseasCityNames = loadOverseasCities(countryCode);
        overseasCityIndex = 0;
        // A country with no cities leaves overseasCity empty, which keeps confirm disabled in
        // wheel mode.
        overseasCity = overseasCityNames.isEmpty() ? "" : overseasCityNames.get(0);
        overseasCityWheel.setItems(overseasCityNames, overseasCityIndex);
        refreshConfirmButton();
    }

    /**
     * Overseas city wheel-change callback / 海外城市滚轮选择变更。
     */
    private void onOverseasCityChanged(int index) {
        // Each event stores the name at the index, even when it is the same city as before.
        if (overseasCityNames.isEmpty()) return;
        overseasCity = overseasCityNames.get(index);
        overseasCityIndex = index;
        refreshConfirmButton();
    }

    /**
     * Maps the stored hemisphere letter to its choice label; any value other than "S" (here) or
     * "W" (below) gets the northern or eastern label.
     */
    private String latHemisphereLabel(String value) {
        return "S".equals(value) ? "南纬" : "北纬";
    }

    private String lonHemisphereLabel(String value) {
        return "W".equals(value) ? "西经" : "东经";
    }

    // ---------------- Confirm Bar ----------------

    /**
     * Build the bottom confirm area / 构建底部确认栏。
     */
    private HBox buildConfirmBar() {
        confirmButton = new Button("确认选择");
        confirmButton.setMaxWidth(Double.MAX_VALUE);
        confirmButton.setPrefHeight(44);
        confirmButton.setMinHeight(44);
        confirmButton.getStyleClass().add("btn-primary");
        // Re-checks validity before pressing OK, so the action does nothing if the selection is
        // invalid.
        confirmButton.setOnAction(e -> { if (isSelectionValid()) pressDialogButton(ButtonType.OK); });
        HBox bar = new HBox(confirmButton);
        bar.setAlignment(Pos.CENTER);
        HBox.setHgrow(confirmButton, Priority.ALWAYS);
        return bar;
    }

    /**
     * Refresh confirm-button availability / 刷新确认按钮可用状态。
     * <p>
     * Disable the button when no China province is selected, when overseas manual mode
     * has an empty latitude / longitude value, or when no overseas city is selected.
     * 国内未选省份 / 海外手动模式经纬度为空 / 海外未选城市时禁用按钮。
     */
    private void refreshConfirmButton() {
        // Null until buildContent has built the bar, e.g. when callbacks run during construction.
        if (confirmButton == null) return;
        boolean valid = isSelectionValid();
        confirmButton.setDisable(!valid);
        confirmButton.getStyleClass().add("btn-primary");
    }

    /**
     * China needs a real province, while city and district may stay at the placeholder. Manual
     * mode only checks that both texts are non-empty, so text that does not parse still enables
     * confirm and becomes 0.0 in buildResult. Wheel mode needs a non-empty city name.
     */
    private boolean isSelectionValid() {
        if (REGION_CHINA.equals(region)) {
            return !province.isEmpty() && !UNKNOWN_LABEL.equals(province);
        }
        if (manualInput) {
            return !latitudeText.isEmpty() && !longitudeText.isEmpty();
        }
        return !overseasCity.isEmpty();
    }

    // ---------------- Operations ----------------

    /**
     * 切换国内/海外 Tab，显示对应内容。
     * <p>
     * Switch between China / Overseas tabs and show the corresponding content.
     *
     * @param newRegion 目标 region 常量 / Target region constant
     */
    private void switchRegion(String newRegion) {
        // A click on the current region returns without loading or re-syncing anything.
        if (newRegion.equals(region)) return;
        region = newRegion;
        updateRegionTabs();
        // Triggers the one-time overseas load on the first switch; overseasPane may still be the
        // placeholder here and is swapped when loading finishes.
        if (REGION_OVERSEAS.equals(newRegion)) loadOverseasAddresses();
        chinaPane.setVisible(REGION_CHINA.equals(newRegion));
        overseasPane.setVisible(REGION_OVERSEAS.equals(newRegion));
        // Deferred so the newly visible wheels are re-synced after the visibility change has been
        // processed.
        Platform.runLater(this::refreshWheels);
        refreshConfirmButton();
    }

    private void refreshWheels() {
        // Only the wheels of the active tab are re-synced; the overseas wheels stay null until
        // their pane is built, and reapplyWheelIndices skips null wheels.
        if (REGION_OVERSEAS.equals(region)) {
            reapplyWheelIndices(countryWheel, overseasCityWheel);
        } else {
            reapplyWheelIndices(provinceWheel, cityWheel, districtWheel);
        }
    }

    /**
     * Writes each wheel's current index back to it so the wheel re-applies that row; null wheels
     * and negative indexes are skipped.
     */
    private void reapplyWheelIndices(WheelPicker... wheels) {
        for (WheelPicker wheel : wheels) {
            if (wheel != null && wheel.getSelectedIndex() >= 0) {
                wheel.setSelectedIndex(wheel.getSelectedIndex());
            }
        }
    }

    /**
     * Assemble the final birth-place object / 组装最终 Birthplace 对象。
     */
    private Birthplace buildResult() {
        // Starts from the Birthplace defaults; each branch overwrites the fields it knows.
        Birthplace result = new Birthplace();
        if (REGION_CHINA.equals(region)) {
            result.countryCode = "CN";
            result.utcOffset = "UTC+08:00";
            // China is always reported as UTC+08:00 in Asia/Shanghai, whatever the province.
            result.timeZoneId = "Asia/Shanghai";
            result.province = province;
            result.city = city;
            result.district = district;
            // Coordinates come from the district when a real one is chosen, otherwise from the
            // city, which may still be the placeholder.
            AddressRegistry.AddressResult resolved = !district.isEmpty() && !UNKNOWN_LABEL.equals(district)
                    ? repository.resolveDistrict(province, city, district)
                    : repository.resolveCity(province, city);
            result.longitude = resolved.longitude;
            result.latitude = resolved.latitude;
            // Unlike composeDisplayName, the spaces go before the city and the district, and
            // placeholder parts are skipped.
            StringBuilder sb = new StringBuilder();
            if (!province.isEmpty() && !UNKNOWN_LABEL.equals(province)) sb.append(province);
            if (!city.isEmpty() && !UNKNOWN_LABEL.equals(city)) sb.append(" ").append(city);
            if (!district.isEmpty() && !UNKNOWN_LABEL.equals(district)) sb.append(" ").append(district);
            result.displayName = sb.toString().trim();
        } else {
            if (manualInput) {
                // Empty or unparsable text becomes 0.0, and the hemisphere only flips the sign;
                // e.g. "33.9" with S gives -33.9.
                double lat = parseDoubleOr(latitudeText, 0.0);
                double lon = parseDoubleOr(longitudeText, 0.0);
                if ("S".equals(latHemisphere)) lat = -lat;
                if ("W".equals(lonHemisphere)) lon = -lon;
                // applyInitialValues does not treat "OTHER" as a foreign country code, so
                // reopening the dialog with such a record starts on the China tab.
                result.countryCode = "OTHER";
                result.province = "";
                result.city = "手动输入";
                result.district = "";
                result.longitude = lon;
                result.latitude = lat;
                result.displayName = "手动输入";

                // The nearest known city's zone id is used when it has one; otherwise the offset
                // is longitude/15 rounded, e.g. -74.0 gives -4.93, then -5 and "UTC-05:00", and
                // timeZoneId stays empty.
                AddressRegistry.City nearest = repository.nearestCity(lat, lon);
                if (nearest != null && nearest.timezone != null && !nearest.timezone.isEmpty()) {
                    result.timeZoneId = nearest.timezone;
                    result.utcOffset = utcOffsetForZone(nearest.timezone);
                } else {
                    result.utcOffset = formatUtcOffset((int) Math.round(lon / 15.0));
                }
            } else {
                // Wheel mode resolves the chosen city within the current country; the display name
                // joins the country name and the city with a space.
                AddressRegistry.AddressResult addr = repository.resolveInternationalCity(overseasCity, countryCode);
                if (addr != null) {
                    String countryName = repository.countryNameByCode(countryCode);
                    result.countryCode = countryCode;
                    // The offset string uses the zone's standard offset, while timeZoneId keeps
                    // the zone for estimateUtcOffset.
                    result.utcOffset = utcOffsetForZone(addr.timezone);
                    result.timeZoneId = addr.timezone;
                    result.province = "";
                    result.city = overseasCity;
                    result.district = "";
                    result.longitude = addr.longitude;
                    result.latitude = addr.latitude;
                    result.displayName = countryName + " " + overseasCity;
                }
            }
        }
        return result;
    }

    /**
     * 根据 IANA 时区标识返回 UTC 偏移量字符串。
     * <p>
     * Return a UTC offset string for an IANA time-zone identifier.
     *
     * @param zoneId IANA 时区，如 Asia/Shanghai / IANA zone, e.g. Asia/Shanghai
     * @return UTC 偏移量，如 "UTC+08:00" / UTC offset such as "UTC+08:00"
     */
    private String utcOffsetForZone(String zoneId) {
        // The zone's current standard offset is used, so DST is never applied. The fixed table
        // below is used only when the id is not a known zone. Any zone not listed there, and a
        // null or empty id, map to "UTC+00:00".
        if (zoneId == null || zoneId.isEmpty()) return "UTC+00:00";
        try {
            // Example: Asia/Kolkata gives 19800 seconds, 330 minutes and "UTC+05:30"; for -18000
            // seconds the sign is taken first and the absolute 300 minutes give "UTC-05:00".
            int seconds = ZoneId.of(zoneId).getRules().getStandardOffset(Instant.now()).getTotalSeconds();
            int minutes = Math.abs(seconds) / 60;
            return String.format("UTC%s%02d:%02d", seconds < 0 ? "-" : "+", minutes / 60, minutes % 60);
        } catch (Exception ignored) { /* fall through to the table */ }
        return switch (zoneId) {
            case "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Taipei",
                 "Asia/Macau", "Asia/Singapore", "Asia/Kuala_Lumpur",
                 "Asia/Manila" -> "UTC+08:00";
            case "Asia/Tokyo", "Asia/Seoul" -> "UTC+09:00";
            case "Asia/Bangkok", "Asia/Ho_Chi_Minh", "Asia/Jakarta" -> "UTC+07:00";
            case "Asia/Kolkata", "Asia/Calcutta" -> "UTC+05:30";
            case "Asia/Dubai" -> "UTC+04:00";
            case "Europe/London" -> "UTC+00:00";
            case "Europe/Paris", "Europe/Berlin", "Europe/Rome",
                 "Europe/Madrid", "Europe/Amsterdam", "Europe/Brussels" -> "UTC+01:00";
            case "Europe/Helsinki", "Europe/Athens", "Europe/Istanbul" -> "UTC+02:00";
            case "Europe/Moscow" -> "UTC+03:00";
            case "America/New_York", "America/Detroit" -> "UTC-05:00";
            case "America/Chicago", "America/Mexico_City" -> "UTC-06:00";
            case "America/Denver" -> "UTC-07:00";
            case "America/Los_Angeles", "America/Tijuana" -> "UTC-08:00";
            case "America/Sao_Paulo", "America/Argentina/Buenos_Aires" -> "UTC-03:00";
            case "Australia/Sydney" -> "UTC+10:00";
            case "Australia/Perth" -> "UTC+08:00";
            case "Pacific/Auckland" -> "UTC+12:00";
            default -> "UTC+00:00";
        };
    }

    /**
     * Whole hours only: the sign is written out and the size zero-padded, e.g. 8 gives
     * "UTC+08:00", -3 gives "UTC-03:00", and 0 gives "UTC+00:00".
     */
    private String formatUtcOffset(int hours) {
        return hours >= 0
                ? String.format("UTC+%02d:00", hours)
                : String.format("UTC-%02d:00", -hours);
    }

    /**
     * Emptiness is checked before trimming, so whitespace-only text reaches parseDouble as an
     * empty string, throws, and returns the fallback.
     */
    private double parseDoubleOr(String value, double fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Programmatically click a DialogPane button; if the button cannot be found,
     * set the result for OK and close the dialog directly.
     * <p>
     * 编程式触发 DialogPane 按钮；找不到按钮时，OK 直接设置结果，然后关闭对话框。
     */
    private void pressDialogButton(ButtonType type) {
        // The stock buttons are hidden but still in the pane, so firing one runs the result
        // converter and closes the dialog as a normal click would.
        Button button = (Button) getDialogPane().lookupButton(type);
        if (button != null) {
            button.fire();
            return;
        }
        // When the button cannot be found, OK sets the built result directly; any other type just
        // closes.
        if (type == ButtonType.OK) setResult(buildResult());
        close();
    }

    // ---------------- Init / Utilities ----------------

    /**
     * 按传入的出生地填充初始状态。
     * <p>
     * Overseas country codes select the overseas tab and default country; a province fills
     * the matching province / city / district; coordinates fill the manual latitude / longitude fields.
     * 海外国家代码 → 切换海外 Tab 并设为默认国家；省份有效 → 填充省市区；经纬度 → 填充手动输入框。
     *
     * @param initial 已有出生地 / Pre-existing birth place record
     */
    private void applyInitialValues(Birthplace initial) {
        // 初始化所有状态为默认值
        province = ""; city = ""; district = "";
        // All China selection state is reset first, so a null record leaves every wheel at its
        // placeholder row.
        provinceIndex = 0; cityIndex = 0; districtIndex = 0;
        cityList = new ArrayList<>(List.of(UNKNOWN_LABEL));
        districtList = new ArrayList<>(List.of(UNKNOWN_LABEL));

        if (initial == null) return;

        // 经度/纬度
        latitudeText = initial.latitude != 0 ? String.valueOf(Math.abs(initial.latitude)) : "";
        // Coordinates are stored unsigned, with the sign in the hemisphere letter; a zero value
        // counts as unset and leaves its field empty, e.g. latitude -33.87 becomes "33.87" and
        // "S". A China record fills these fields with its coordinates too.
        latHemisphere = initial.latitude < 0 ? "S" : "N";
        longitudeText = initial.longitude != 0 ? String.valueOf(Math.abs(initial.longitude)) : "";
        lonHemisphere = initial.longitude < 0 ? "W" : "E";

        // 如果外国国家代码有效，设置海外国家
        if (initial.countryCode != null && !"CN".equals(initial.countryCode) && !"OTHER".equals(initial.countryCode)) {
            // Any code other than CN and OTHER opens the overseas tab with that country preferred;
            // CN, OTHER and null keep the China tab.
            countryCode = initial.countryCode;
            region = REGION_OVERSEAS;
        }

        // 如果省份有效，设置国内省市区
        if (initial.province != null && !initial.province.isEmpty()) {
            List<String> provinces = new ArrayList<>();
            provinces.add(UNKNOWN_LABEL);
            provinces.addAll(repository.getProvinceNames());

            // The registry's short form is tried first, then the name as given; an unknown
            // province leaves everything at the placeholder.
            int pi = provinces.indexOf(repository.toShortName(initial.province));
            if (pi < 0) pi = provinces.indexOf(initial.province);

            if (pi >= 0) {
                province = provinces.get(pi);
                provinceIndex = pi;
                // An empty city list is replaced by a single placeholder so the city wheel always
                // has a row.
                cityList = repository.listCitiesByProvince(province);
                if (cityList.isEmpty()) cityList = new ArrayList<>(List.of(UNKNOWN_LABEL));

                if (initial.city != null && !initial.city.isEmpty()) {
                    // City and district must match list entries exactly; a miss keeps the levels
                    // already matched and leaves the rest at their defaults.
                    int ci = cityList.indexOf(initial.city);
                    if (ci >= 0) {
                        city = initial.city;
                        cityIndex = ci;
                        districtList = repository.listDistricts(province, city);
                        if (districtList.isEmpty()) districtList = new ArrayList<>(List.of(UNKNOWN_LABEL));

                        if (initial.district != null && !initial.district.isEmpty()) {
                            int di = districtList.indexOf(initial.district);
                            if (di >= 0) {
                                district = initial.district;
                                districtIndex = di;
                            }
                        }
                    }
                }
            }
        }

        // Returns at once here, since the label is not built yet; the constructor's deferred block
        // updates it again.
        updateSelectedLabel();
    }

    /**
     * 根据出生地时区估算指定时刻的 UTC 偏移（含夏令时）。
     * <p>
     * Estimate the UTC offset at the given local time from the birth place's time zone, including daylight saving time.
     *
     * @param birthplace 已选出生地 / Selected birth place
     * @param year       出生年 / Birth year
     * @param month      出生月 / Birth month (1-12)
     * @param day        出生日 / Birth day
     * @param hour       出生时 / Birth hour
     * @param minute     出生分 / Birth minute
     * @return UTC 偏移（小时），无法估算返回 null / UTC offset in hours, or null when estimation fails
     */
    public static Double estimateUtcOffset(Birthplace birthplace, int year, int month, int day, int hour, int minute) {
        // A null record yields null rather than a guessed offset.
        if (birthplace == null) return null;
        if (birthplace.timeZoneId != null && !birthplace.timeZoneId.isEmpty()) {
            try {
                // Uses the offset in force at that local time, so daylight saving applies; e.g.
                // Asia/Kolkata gives 19800/3600 = 5.5. An invalid date such as month 13 throws,
                // and the longitude estimate is used instead.
                return ZoneId.of(birthplace.timeZoneId).getRules()
                        .getOffset(LocalDateTime.of(year, month, day, hour, minute))
                        .getTotalSeconds() / 3600.0;
            } catch (Exception ignored) { /* fall through */ }
        }
        return timezoneFromLongitude(birthplace.longitude, birthplace.latitude);
    }

    /**
     * 根据经度粗略估计时区偏移（不含夏令时），位于中国范围内时返回 null。
     * <p>
     * Roughly estimate the time-zone offset from longitude without daylight saving time;
     * returns null for coordinates inside China's bounding box.
     *
     * @param longitude 经度（度）/ Longitude in degrees
     * @param latitude  纬度（度）/ Latitude in degrees
     * @return UTC 偏移（小时），最近的整数 / UTC offset in hours, rounded to the nearest integer
     */
    public static Double timezoneFromLongitude(double longitude, double latitude) {
        // A latitude/longitude rectangle, not a border: longitude 73 to 135 and latitude 3 to 54
        // inclusive; e.g. (116.4, 39.9) returns null, so points in that area get no longitude
        // estimate.
        boolean inChina = longitude >= 73.0 && longitude <= 135.0
                && latitude >= 3.0 && latitude <= 54.0;
        if (inChina) return null;
        // Rounds longitude/15 to the nearest whole hour, e.g. -122.4 gives -8.16 and then -8.0,
        // and 151.2 gives 10.08 and then 10.0.
        return (double) Math.round(longitude / 15.0);
    }

    /**
     * The column's minimum width equals the given width so it never shrinks, while the picker
     * itself may shrink to zero inside it.
     */
    private VBox buildWheelColumn(String caption, WheelPicker picker, double width, double maxWidth) {
        Label label = new Label(caption);
        label.getStyleClass().add("wheel-caption");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        picker.setPrefWidth(width);
        picker.setMaxWidth(maxWidth);
        picker.setMinWidth(0);
        VBox col = new VBox(4, label, picker);
        col.setAlignment(Pos.CENTER);
        col.setPrefWidth(width);
        col.setMaxWidth(maxWidth);
        col.setMinWidth(width);
        return col;
    }

    /**
     * Shared helper for the small hint labels in the content area and the China summary row.
     */
    private Label buildHint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("dlg-hint");
        return label;
    }

}
