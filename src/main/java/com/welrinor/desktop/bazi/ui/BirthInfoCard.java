/*
 * Builds a one-row header card from an eight-character chart JSON node: a fixed 48px zodiac square
 * on the left, then name, gender tag and solar and lunar date lines, then optional toggle and edit
 * buttons on the right. The whole tree is built once in the constructor, and no setter exists, so
 * mask and fetal modes are fixed for the card's lifetime. The card reports clicks only through the
 * caller's Runnables, and each button's text and style class come from the flags the card was
 * built with. The gender value picks the shared "male"/"female" suffix used by both the zodiac
 * square and the gender tag.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.JsonUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * 生辰信息卡片
 * - 左侧：生肖圆角方块（gender-bg + gender-fg）
 * - 中间：姓名 + 性别标签 + 公历 + 农历
 * - 右侧：掩码/胎命身切换按钮 + 四柱修正按钮
 */
public class BirthInfoCard extends HBox {

    /**
     * Parallel arrays: the zodiac at index i belongs to the branch at index i, so reordering one
     * without the other breaks every lookup.
     */
    private static final String[] ZODIAC_NAMES = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String[] EARTHLY_BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    /** 使用数据中的 name 字段作为姓名 */
    public BirthInfoCard(JsonNode eightChar, Runnable onEdit) {
        // Delegates with mask off, no mask button, original-chart mode and no fetal button, so
        // only the edit button can appear.
        this(eightChar, JsonUtils.getText(eightChar, "name"), onEdit, false, null, false, null);
    }

    /**
     * @param eightChar  八字数据
     * @param profileName 显示用姓名（为空时显示“未填写”）
     * @param onEdit     四柱修正按钮回调
     * @param maskMode   隐私掩码模式：姓名/公历数字/农历数字和汉字均显示为 * 字符
     * @param onMaskToggle 掩码切换回调（null=不显示掩码按钮）
     * @param showFetalMingming 胎命身显示模式：false=原局, true=胎命身
     * @param onFetalMingmingToggle 胎命身切换回调（null=不显示胎命身按钮）
     */
    public BirthInfoCard(JsonNode eightChar, String profileName, Runnable onEdit,
                          boolean maskMode, Runnable onMaskToggle,
                          boolean showFetalMingming, Runnable onFetalMingmingToggle) {
        setPadding(new Insets(10, 0, 10, 0));
        setSpacing(12);
        setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        String gender = JsonUtils.getText(eightChar, "gender");
        // Only the exact value "男" counts as male; empty, missing or any other value gives the
        // female style class and the 坤造 tag.
        boolean isMale = "男".equals(gender);
        String genderClass = isMale ? "male" : "female";

        // 生肖
        String yearBranch = JsonUtils.getText(eightChar.path("eightChar"), "yearBranch");
        // The year branch is read from the nested "eightChar" object; a missing node or an
        // unrecognised branch gives an empty zodiac label.
        String zodiac = zodiacOfBranch(yearBranch);

        // 左侧生肖方块
        StackPane zodiacBox = new StackPane();
        // Setting min, pref and max to the same size keeps the square at 48x48 whatever space the
        // HBox offers.
        zodiacBox.setMinSize(48, 48);
        zodiacBox.setPrefSize(48, 48);
        zodiacBox.setMaxSize(48, 48);
        zodiacBox.getStyleClass().addAll("header-icon", "gender-bg-" + genderClass);
        Label zodiacLabel = new Label(zodiac);
        zodiacLabel.getStyleClass().addAll("zodiac-label", "gender-fg-" + genderClass);
        zodiacBox.getChildren().add(zodiacLabel);

        // 中间信息区
        VBox infoBox = new VBox(4);
        // Letting only the middle column grow pushes the button column to the card's right edge.
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        String displayName = (profileName != null && !profileName.isEmpty()) ? profileName : "未填写";
        if (maskMode) {
            // Masking keeps the length, so "张三" becomes "**"; the "未填写" placeholder is masked too.
            displayName = "*".repeat(displayName.length());
        }
        Label nameLabel = new Label(displayName);
        nameLabel.getStyleClass().add("header-name");

        // 性别标签
        String genderLabel = isMale ? "乾造" : "坤造";
        Label genderBox = new Label(genderLabel);
        genderBox.getStyleClass().addAll("gender-tag", "gender-tag-" + genderClass);

        HBox nameRow = new HBox(4, nameLabel, genderBox);
        nameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // 公历 + 农历
        String solarTime = solarTimeText(eightChar);
        // Only ASCII digits are replaced, for example "1990年05月12日 08:30" becomes "****年**月**日
        // **:**".
        if (maskMode) solarTime = maskDigits(solarTime);
        Label solarLabel = new Label("公历：" + solarTime);
        solarLabel.getStyleClass().addAll("wx-gz-12", "text-primary");
        String lunarTime = JsonUtils.getText(eightChar, "lunarTimeString");
        // The lunar line also masks every character in U+4E00–U+9FFF; other characters stay as
        // they are.
        if (maskMode) lunarTime = maskDigitsAndHanzi(lunarTime);
        // The empty check runs after masking; empty input comes back unchanged from the mask, so
        // it still shows "—".
        Label lunarLabel = new Label("农历：" + (lunarTime.isEmpty() ? "—" : lunarTime));
        lunarLabel.getStyleClass().addAll("wx-gz-12", "text-primary");

        infoBox.getChildren().addAll(nameRow, solarLabel, lunarLabel);

        // 右侧：掩码/胎命身按钮（上行）+ 四柱修正（下行）
        VBox rightBox = new VBox(4);
        rightBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        HBox topRow = new HBox(4);
        topRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        // 掩码切换按钮（最左：◉隐 / ◎显）
        if (onMaskToggle != null) {
            // Glyph and on/off class show the mode the card was built with; the click only runs
            // the callback and does not change this button.
            Button maskBtn = new Button(maskMode ? "◉" : "◎");
            maskBtn.getStyleClass().addAll("btn-icon", "btn-icon-mask", maskMode ? "btn-icon-on" : "btn-icon-off");
            maskBtn.setOnAction(e -> onMaskToggle.run());
            topRow.getChildren().add(maskBtn);
        }

        // 胎命身切换按钮（原局/胎命身）
        if (onFetalMingmingToggle != null) {
            // The text names the mode a click switches to: while the fetal view is shown, the
            // button reads 原局.
            String fetalLabel = showFetalMingming ? "原局" : "胎命身";
            Button fetalBtn = new Button(fetalLabel);
            fetalBtn.getStyleClass().addAll("btn-icon", "btn-icon-fetal", showFetalMingming ? "btn-icon-on" : "btn-icon-off");
            fetalBtn.setOnAction(e -> onFetalMingmingToggle.run());
            topRow.getChildren().add(fetalBtn);
        }

        // 四柱修正按钮
        if (onEdit != null) {
            Button adjustBtn = new Button("四柱修正");
            adjustBtn.getStyleClass().addAll("btn-icon", "btn-icon-correct", "btn-icon-off");
            adjustBtn.setOnAction(e -> onEdit.run());
            // The top row is added in both branches even when it has no buttons, so the column
            // layout stays the same.
            rightBox.getChildren().addAll(topRow, adjustBtn);
        } else {
            rightBox.getChildren().add(topRow);
        }

        getChildren().addAll(zodiacBox, infoBox, rightBox);
    }

    /** 根据地支获取生肖 */
    private static String zodiacOfBranch(String branch) {
        // Linear search over the twelve branches; null or unknown input falls through to the empty
        // string.
        for (int i = 0; i < EARTHLY_BRANCHES.length; i++) {
            if (EARTHLY_BRANCHES[i].equals(branch)) return ZODIAC_NAMES[i];
        }
        return "";
    }

    /**
     * 格式化公历时间 — 优先读取 solarTime，其次 birthTime，均缺失时使用 trueSolarTime
     */
    private static String solarTimeText(JsonNode eightChar) {
        JsonNode st = eightChar.path("solarTime");
        // Fallback order is solarTime, then birthTime, and only when both are absent or JSON null
        // is trueSolarTime used as preformatted text.
        if (st.isMissingNode() || st.isNull()) {
            st = eightChar.path("birthTime");
        }
        if (st.isMissingNode() || st.isNull()) {
            // 兜底：使用 trueSolarTime
            String formatted = JsonUtils.getText(eightChar, "trueSolarTime");
            return formatted.isEmpty() ? "—" : formatted;
        }
        int year = JsonUtils.getInt(st, "year", 0);
        int month = JsonUtils.getInt(st, "month", 0);
        int day = JsonUtils.getInt(st, "day", 0);
        int hour = JsonUtils.getInt(st, "hour", 0);
        int minute = JsonUtils.getInt(st, "minute", 0);
        // A zero or missing year means no usable date, even if the other fields are present.
        if (year == 0) return "—";
        
        boolean hourUnknown = eightChar.path("clientHourUnknown").asBoolean(false);
        boolean minuteUnknown = eightChar.path("clientMinuteUnknown").asBoolean(false);
        
        // The hour-unknown flag wins over the minute-unknown flag, and neither needs the hour or
        // minute fields to exist.
        if (hourUnknown) {
            return String.format("%d年%02d月%02d日 时辰未知", year, month, day);
        }
        if (minuteUnknown) {
            return String.format("%d年%02d月%02d日 %02d:未知", year, month, day, hour);
        }
        // For example year 2001, month 3, day 7, hour 9, minute 5 gives "2001年03月07日 09:05".
        return String.format("%d年%02d月%02d日 %02d:%02d", year, month, day, hour, minute);
    }

    /** 将字符串中的所有数字替换为 * */
    private static String maskDigits(String s) {
        // Null and empty strings are returned as they are.
        if (s == null || s.isEmpty()) return s;
        return s.replaceAll("\\d", "*");
    }

    /** 将字符串中的数字和汉字替换为 * */
    private static String maskDigitsAndHanzi(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.replaceAll("[\\d\\u4e00-\\u9fff]", "*");
    }
}
