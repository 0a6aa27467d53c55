/*
 * Builds a vertical panel of seven labelled multi-line text areas for structured advice, keyed by
 * field names in an insertion-ordered map so reads follow the on-screen order. Callers fill it
 * with setAdvice, read it with getAdvice and lock it with disableAll. The draft button reads the
 * elements chosen in the two ChipSelectors passed to the constructor. It looks each element up in
 * a static five-row table and writes merged phrases into the fields, overwriting what is already
 * there.
 */
package com.welrinor.desktop.feedback.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * 结构化调理建议编辑面板。
 * <p>
 * 调理建议拆成多个固定字段（有利方位 / 穿戴颜色 / 有利行业 / 职业方向 / 宜避开 /
 * 流年提示 / 饰品日常），每个字段一个多行编辑框。
 * <p>
 * 另提供「按喜忌五行生成建议草稿」按钮：根据喜用神与忌神所选五行生成一组草稿，
 * 可在此基础上逐条微调。
 */
public class AdviceEditor extends VBox {

    /** 字段 key -> 对应的多行编辑框。 */
    private final Map<String, TextArea> areas = new LinkedHashMap<>();
    /**
     * Selector whose elements drive the five favourable fields; it is read only when the draft
     * button is pressed, so later selection changes apply on the next press.
     */
    private final ChipSelector favourable;
    /**
     * Selector feeding the avoid and annual fields; an empty or null selection clears both of
     * them.
     */
    private final ChipSelector unfavourable;
    /**
     * Assigned in buildUi and reused by showTemporaryMessage to show a transient prompt in place
     * of its label.
     */
    private Button generateButton;

    /**
     * 五行基础特征表：五行 -> {有利方位, 穿戴颜色, 有利行业, 职业方向, 饰品日常}。
     */
    private static final Map<String, String[]> ELEMENT_INFO = new LinkedHashMap<>();

    static {
        // Each array holds five columns in a fixed order: 0 direction, 1 colour, 2 industry, 3
        // occupation, 4 daily. joinColumn and generateAdvice index by these positions, so
        // reordering or inserting a column changes every draft. The keys also serve as the
        // accepted element values in selectedElements.
        ELEMENT_INFO.put("木", new String[]{
                "东、东南", "青、绿",
                "文化教育、文创出版、园林木材、服装纺织",
                "教育、文创策划、文职类岗位",
                "多接触绿植与木质家具饰品，适宜户外散步亲近草木"});
        ELEMENT_INFO.put("火", new String[]{
                "南方", "红、紫、橙",
                "能源电力、餐饮、互联网电子、美业文娱",
                "技术研发、市场推广、表达展示类岗位",
                "多晒太阳、保持居所光线明亮，可选红玛瑙、朱砂类饰品"});
        ELEMENT_INFO.put("土", new String[]{
                "东北、西南或本地", "黄、咖、棕",
                "房地产建筑、农牧、仓储、中介咨询",
                "稳定平台型、管理协调、实业类岗位",
                "适合登山、陶艺等亲近土地的活动，可选玉石、黄水晶类饰品"});
        ELEMENT_INFO.put("金", new String[]{
                "西、西北", "白、金、银",
                "金融、五金机械、珠宝、汽车、法律军警",
                "金融、法务、管理、决断类岗位",
                "居所保持整洁有序，可选金银饰品、金属腕表"});
        ELEMENT_INFO.put("水", new String[]{
                "北方", "黑、蓝、灰",
                "物流贸易、旅游、水产酒水、传媒传播",
                "贸易、传播、流动性强的岗位",
                "可临水散步，可选黑曜石、黑发晶类饰品"});
    }

    public AdviceEditor(ChipSelector favourable, ChipSelector unfavourable) {
        // Sets 6 px spacing between the rows of the panel.
        super(6);
        this.favourable = favourable;
        this.unfavourable = unfavourable;
        // buildUi fills the areas map with all seven keys. generateAdvice calls
        // areas.get(...).setText without a null check, so each of those keys must stay registered.
        buildUi();
    }

    private void buildUi() {
        Label groupTitle = new Label("调理建议（结构化，可一键生成草稿后微调）");
        groupTitle.getStyleClass().add("fb-group-title");

        generateButton = new Button("按喜忌五行生成建议草稿");
        generateButton.getStyleClass().add("btn-secondary");
        generateButton.setOnAction(e -> generateAdvice());

        HBox header = new HBox(10, groupTitle, generateButton);
        header.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(header);

        addAdviceField("adviceDirection", "有利方位", "如：宜东、东南（木）；床头、办公座向可朝东");
        addAdviceField("adviceColor", "穿戴颜色", "如：日常穿搭宜青、绿；配饰、车色可参考");
        addAdviceField("adviceIndustry", "有利行业", "如：宜文化教育、文创出版等木属性行业");
        addAdviceField("adviceOccupation", "职业方向", "如：宜教育、文创策划类岗位");
        addAdviceField("adviceAvoid", "宜避开", "如：少去西方（金），少用白色，谨慎金融五金行业");
        addAdviceField("adviceAnnual", "流年提示", "如：逢金水旺的年份宜稳守蓄力，重大决策缓行");
        addAdviceField("adviceDaily", "饰品日常", "如：多接触绿植木质，可选木质、红玛瑙类饰品");
    }

    /**
     * Registers the area under its key and appends the row; the order of calls in buildUi is the
     * order getAdvice returns.
     */
    private void addAdviceField(String key, String labelText, String prompt) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.TOP_LEFT);

        Label label = new Label(labelText);
        // The fixed 60 px label width keeps the text areas of all rows aligned.
        label.setPrefWidth(60);
        label.getStyleClass().add("fb-field-label");

        TextArea area = new TextArea();
        area.setPromptText(prompt);
        area.setPrefRowCount(2);
        area.setWrapText(true);
        area.getStyleClass().add("fb-control");
        // Lets the text area take the remaining width of the row.
        HBox.setHgrow(area, Priority.ALWAYS);

        row.getChildren().addAll(label, area);
        areas.put(key, area);
        getChildren().add(row);
    }

    // ===================== 对外：取值 / 回填 / 禁用 =====================

    /** 读取所有字段（trim 后）。 */
    public Map<String, String> getAdvice() {
        Map<String, String> advice = new LinkedHashMap<>();
        // A null text becomes "", so every registered key is always present in the result, with
        // surrounding whitespace trimmed.
        areas.forEach((key, area) -> advice.put(key,
                area.getText() == null ? "" : area.getText().trim()));
        return advice;
    }

    /** 回填已有建议（非空才覆盖）。 */
    public void setAdvice(Map<String, String> advice) {
        // A null map leaves every field unchanged.
        if (advice == null) {
            return;
        }
        areas.forEach((key, area) -> {
            String value = advice.get(key);
            // A missing or empty value keeps the current text, so this method can never clear a
            // field.
            if (value != null && !value.isEmpty()) {
                area.setText(value);
            }
        });
    }

    /** 禁用全部编辑框。 */
    public void disableAll() {
        areas.values().forEach(area -> area.setDisable(true));
    }

    // ===================== 按喜忌五行生成草稿 =====================

    private void generateAdvice() {
        List<String> favElems = selectedElements(favourable);
        List<String> unfavElems = selectedElements(unfavourable);
        // With no favourable element nothing is written, and the button shows the prompt for 1.6 s
        // instead.
        if (favElems.isEmpty()) {
            showTemporaryMessage("请先在「喜用神·五行」选择五行");
            return;
        }

        // Rows follow the selection order, and favText joins the names, e.g. 木 then 火 gives "木、火".
        // The seat direction uses only the first direction of the first favourable element: 木's
        // "东、东南" gives "东".
        List<String[]> favInfo = lookupElementInfo(favElems);
        String favText = String.join("、", favElems);

        // 1. 喜用神五行 -> 有利方位、穿戴颜色、有利行业、职业方向、饰品日常
        areas.get("adviceDirection").setText("宜" + joinColumn(favInfo, 0)
                + "（" + favText + "）；床头、办公座向可参考朝"
                + ELEMENT_INFO.get(favElems.get(0))[0].split("、")[0] + "。");
        // With 木 then 火 selected, joinColumn(favInfo, 1) merges "青、绿" and "红、紫、橙" into
        // "青、绿、红、紫、橙".
        areas.get("adviceColor").setText("日常穿搭、配饰、手机壳、车色宜用"
                + joinColumn(favInfo, 1) + "。");
        areas.get("adviceIndustry").setText("宜从事" + joinColumn(favInfo, 2)
                + "等" + favText + "属性行业。");
        areas.get("adviceOccupation").setText("职业方向宜选"
                + joinColumn(favInfo, 3) + "，借" + favText + "之势发展。");
        // Column 4 is used as is plus a full stop; a cell without 、 stays one whole sentence.
        areas.get("adviceDaily").setText(joinColumn(favInfo, 4) + "。");

        // 2. 忌神五行 -> 宜避开；流年提示 -> 逢忌神旺的年份稳守
        if (!unfavElems.isEmpty()) {
            // Uses the same column lookups as the favourable branch, applied to the unfavourable
            // elements. The annual hint uses only the element names.
            List<String[]> unfavInfo = lookupElementInfo(unfavElems);
            String unfavText = String.join("、", unfavElems);
            areas.get("adviceAvoid").setText("方位上少在" + joinColumn(unfavInfo, 0)
                    + "（" + unfavText + "）久留；颜色少用" + joinColumn(unfavInfo, 1)
                    + "；谨慎涉足" + joinColumn(unfavInfo, 2) + "等" + unfavText + "属性行业。");
            areas.get("adviceAnnual").setText("逢" + unfavText
                    + "旺的流年（天干地支属" + unfavText
                    + "的年份）宜稳守蓄力，重大投资与变动宜缓行，多听取专业意见。");
        } else {
            // Clearing these fields, instead of leaving them alone, stops avoid and annual text
            // from an earlier draft from surviving once the unfavourable selection is empty.
            areas.get("adviceAvoid").setText("");
            areas.get("adviceAnnual").setText("");
        }
    }

    /** 临时显示提示文案，1.6 秒后恢复按钮文字。 */
    private void showTemporaryMessage(String text) {
        // This literal must match the label set in buildUi, because it is what gets restored.
        String original = "按喜忌五行生成建议草稿";
        generateButton.setText(text);
        // Disabling the button during the pause stops repeated presses from stacking transitions.
        generateButton.setDisable(true);
        PauseTransition pause = new PauseTransition(Duration.millis(1600));
        pause.setOnFinished(e -> {
            generateButton.setText(original);
            generateButton.setDisable(false);
        });
        pause.play();
    }

    /** 提取 ChipSelector 已选中的五行（过滤自定义值，保留选择顺序、去重）。 */
    private List<String> selectedElements(ChipSelector selector) {
        // The table keys act as the accepted values; anything else, such as custom chip values, is
        // dropped.
        List<String> elements = new ArrayList<>(ELEMENT_INFO.keySet());
        List<String> result = new ArrayList<>();
        if (selector == null) {
            return result;
        }
        for (String value : selector.getSelectedList()) {
            // Keeps only the first occurrence, e.g. a selection of [火, custom, 火, 木] yields [火,
            // 木].
            if (elements.contains(value) && !result.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /** 五行 -> 特征数组，按传入顺序返回（未定义的跳过）。 */
    private List<String[]> lookupElementInfo(List<String> elements) {
        List<String[]> result = new ArrayList<>();
        for (String element : elements) {
            String[] info = ELEMENT_INFO.get(element);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    /** 将多行特征的某一列「、」分隔项去重合并为单个字符串。 */
    private String joinColumn(List<String[]> info, int column) {
        // Used as an ordered set: the first occurrence of an item fixes its position and later
        // duplicates are ignored.
        Map<String, Boolean> unique = new LinkedHashMap<>();
        for (String[] row : info) {
            // Splits only on the enumeration comma 、, e.g. "东北、西南或本地" gives "东北" and "西南或本地";
            // blank pieces are skipped.
            for (String item : row[column].split("、")) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    unique.put(trimmed, true);
                }
            }
        }
        // An empty info list yields "".
        return String.join("、", unique.keySet());
    }
}
