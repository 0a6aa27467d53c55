/*
 * Builds a read-only detail view of one chart JSON object as a vertical stack of result cards. The
 * constructor replaces a missing name or place with a placeholder, installs a centered wrapper
 * whose width follows the pane, and then reads chart fields once to build the cards. Every row
 * passes through createDualRow, which builds a value node for each column. A tag string on each
 * column decides whether the value is split, using a regex or a fixed three-character suffix, and
 * which KnowledgeLinks method is attached to it.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.util.JsonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * 排盘详情区：展示基本信息 & 时间详情 & 节气星象 & 胎元命宫 & 九星 & 小六壬，
 * 每块使用 {@link BaziCalc#resultCard(String)} 创建卡片。
 */
public class ChartDetailPane extends VBox {

    private final JsonNode chart;
    private final String personName;
    private final String birthPlace;
    private static final double MAX_CONTENT_WIDTH = 1180.0;
    /**
     * Sole child of the centered wrapper; buildSections appends the cards here in display order.
     */
    private final VBox contentBox = new VBox(14); // 用于添加结果卡片

    public ChartDetailPane(JsonNode chart, DesktopApiGateway gateway, String personName, String birthPlace) {
        this.chart = chart;
        // A null or empty name becomes the placeholder shown in the basic info card, so later code
        // never sees null here.
        this.personName = personName != null && !personName.isEmpty() ? personName : "未填写";
        this.birthPlace = birthPlace != null && !birthPlace.isEmpty() ? birthPlace : "未填写";
        setSpacing(0);
        setPadding(Insets.EMPTY);
        // Cards are appended to contentBox, which setupLayout has already placed inside the
        // wrapper.
        setupLayout();
        buildSections();
    }

    /** 设置详情区布局 */
    private void setupLayout() {
        contentBox.setMaxWidth(MAX_CONTENT_WIDTH);
        contentBox.setMinWidth(0);
        StackPane wrapper = new StackPane(contentBox);
        wrapper.setAlignment(Pos.TOP_CENTER);
        wrapper.setPadding(new Insets(0, 24, 0, 24));
        VBox.setVgrow(wrapper, Priority.ALWAYS);
        getChildren().add(wrapper);
        // 随宽度变化自适应
        widthProperty().addListener((obs, o, n) -> {
            if (n.doubleValue() > 0) {
                // Subtracts the wrapper's 24-pixel left and right padding. A pane width of 1000
                // gives 952, while 1400 gives 1352, which is capped to 1180. A width of zero is
                // ignored.
                contentBox.setPrefWidth(Math.min(n.doubleValue() - 48, MAX_CONTENT_WIDTH));
            }
        });
    }

    /** 格式化出生时间 */
    private String formatBirthTime() {
        // Returns an empty string if birthTime is absent or null, or if year, month or day is
        // missing or not positive. A missing hour or minute defaults to 0.
        JsonNode bt = chart.get("birthTime");
        if (bt == null || bt.isNull()) {
            return "";
        }
        int year = bt.path("year").asInt(-1);
        int month = bt.path("month").asInt(-1);
        int day = bt.path("day").asInt(-1);
        int hour = bt.path("hour").asInt(0);
        int minute = bt.path("minute").asInt(0);
        if (year <= 0 || month <= 0 || day <= 0) {
            return "";
        }
        // The hour-unknown flag is checked first, so it wins when both flags are set. For 2001-3-5
        // at hour 7 with only the minute unknown, the result is "2001年3月5日 07:未知".
        if (chart.path("clientHourUnknown").asBoolean(false)) {
            return String.format("%d年%d月%d日 时辰未知", year, month, day);
        }
        if (chart.path("clientMinuteUnknown").asBoolean(false)) {
            return String.format("%d年%d月%d日 %02d:未知", year, month, day, hour);
        }
        return String.format("%d年%d月%d日 %02d:%02d", year, month, day, hour, minute);
    }

    /** 构建各区块卡片 */
    private void buildSections() {
        String birthTime = formatBirthTime();
        String lunarTime = JsonUtils.getText(chart, "lunarTimeString");

        // 基本信息
        VBox basicCard = BaziCalc.resultCard("基本信息");
        // Each row holds two key/value columns. Any empty value is shown as a dash by
        // createValueNode.
        basicCard.getChildren().addAll(
                createSimpleRow("姓名", personName, "性别", JsonUtils.getText(chart, "gender")),
                createSimpleRow("地区", birthPlace, "虚岁", String.valueOf(JsonUtils.getInt(chart, "virtualAge", 0))),
                createSimpleRow("公历", birthTime, "农历", lunarTime)
        );
        contentBox.getChildren().add(basicCard);

        // 时间详情
        boolean useTrueSolar = JsonUtils.getBoolean(chart, "useTrueSolarTime", false);
        String originalSolarTime = JsonUtils.getText(chart, "originalSolarTime");
        String trueSolarTime = JsonUtils.getText(chart, "trueSolarTime");
        String sunriseTime = JsonUtils.getText(chart, "sunriseTime");
        String sunsetTime = JsonUtils.getText(chart, "sunsetTime");
        VBox timeCard = BaziCalc.resultCard("时间详情");
        // The last row passes a null second key, so its right column stays empty but still takes
        // half the width.
        timeCard.getChildren().addAll(
                createSimpleRow("真太阳时", useTrueSolar ? "启用" : "未启用",
                        "经度", String.valueOf(JsonUtils.getDouble(chart, "longitude", 0.0))),
                createSimpleRow("原始时间", originalSolarTime,
                        "纬度", String.valueOf(JsonUtils.getDouble(chart, "latitude", 0.0))),
                createSimpleRow("真太阳时", trueSolarTime.isEmpty() ? "无" : trueSolarTime, "日出", sunriseTime.isEmpty() ? "无" : sunriseTime),
                createSimpleRow("日落", sunsetTime.isEmpty() ? "无" : sunsetTime, null, null)
        );
        contentBox.getChildren().add(timeCard);

        // 节气星象
        VBox solarCard = BaziCalc.resultCard("节气与星象");
        // birthTermInfo has no tag and renders as plain text. Constellation, star info and duty
        // name are tagged so they get knowledge links.
        solarCard.getChildren().addAll(
                createSimpleRow("当前节气", JsonUtils.getText(chart, "currentTerm"),
                        "下一节气", JsonUtils.getText(chart, "nextTerm")),
                createDualRow("节气信息", JsonUtils.getText(chart, "birthTermInfo"), null,
                        "星座", JsonUtils.getText(chart, "constellation"), "xingzuo"),
                createDualRow("二十八宿", JsonUtils.getText(chart, "starInfo"), "xingxiu",
                        "建除", JsonUtils.getText(chart, "dutyName"), "jianchu")
        );
        contentBox.getChildren().add(solarCard);

        // 胎元命宫
        VBox taiyuanCard = BaziCalc.resultCard("胎元命宫");
        // The "fetal" tag makes values shaped like text followed by a bracketed part split apart,
        // so the bracketed part is linked as a nayin.
        taiyuanCard.getChildren().addAll(
                createTaggedRow("胎元", JsonUtils.getText(chart, "fetalOrigin"), "胎息",
                        JsonUtils.getText(chart, "fetalBreath"), "fetal"),
                createTaggedRow("命宫", JsonUtils.getText(chart, "ownSign"), "身宫",
                        JsonUtils.getText(chart, "bodySign"), "fetal"),
                createSimpleRow("人元司令", JsonUtils.getText(chart, "renYuanSiLing"), "空亡",
                        JsonUtils.getText(chart, "dayKongWang"))
        );
        contentBox.getChildren().add(taiyuanCard);

        // 九星
        VBox jiuxingCard = BaziCalc.resultCard("九星");
        jiuxingCard.getChildren().addAll(
                createTaggedRow("年九星", JsonUtils.getText(chart, "yearNineStar"),
                        "月九星", JsonUtils.getText(chart, "monthNineStar"), "zibai"),
                createTaggedRow("日九星", JsonUtils.getText(chart, "dayNineStar"),
                        "时九星", JsonUtils.getText(chart, "hourNineStar"), "zibai")
        );
        contentBox.getChildren().add(jiuxingCard);

        // 小六壬
        VBox xiaoliuCard = BaziCalc.resultCard("小六壬");
        // The final row has no right column, so the hour value sits alone on the left.
        xiaoliuCard.getChildren().addAll(
                createTaggedRow("月小六壬", JsonUtils.getText(chart, "monthMinorRen"),
                        "日小六壬", JsonUtils.getText(chart, "dayMinorRen"), "ren"),
                createTaggedRow("时小六壬", JsonUtils.getText(chart, "hourMinorRen"), null, null, "ren")
        );
        contentBox.getChildren().add(xiaoliuCard);
    }

    /** 创建两列行，无标签类型 */
    private static HBox createSimpleRow(String key1, String value1, String key2, String value2) {
        // Null tags mean the values become plain labels with no link.
        return createDualRow(key1, value1, null, key2, value2, null);
    }

    /** 创建两列共用同一标签的行 */
    private static HBox createTaggedRow(String key1, String value1,
                                        String key2, String value2, String tag) {
        return createDualRow(key1, value1, tag, key2, value2, tag);
    }

    /** 创建两列等宽行 */
    private static HBox createDualRow(String key1, String value1, String tag1,
                                      String key2, String value2, String tag2) {
        // Both columns have a preferred width of 0, a minimum width of 0 and always grow. HBox
        // therefore splits the free width equally between them whatever the text length, and both
        // columns can shrink to nothing.
        HBox row = new HBox(24);
        row.setAlignment(Pos.CENTER_LEFT);
        // 左列（等宽）
        HBox left = new HBox(6);
        left.setAlignment(Pos.CENTER_LEFT);
        left.setPrefWidth(0);
        left.setMinWidth(0);
        HBox.setHgrow(left, Priority.ALWAYS);
        Label k1 = new Label(key1);
        k1.getStyleClass().add("result-key");
        Node v1 = createValueNode(value1, tag1);
        left.getChildren().addAll(k1, v1);
        // 右列（等宽）
        HBox right = new HBox(6);
        right.setAlignment(Pos.CENTER_LEFT);
        right.setPrefWidth(0);
        right.setMinWidth(0);
        HBox.setHgrow(right, Priority.ALWAYS);
        // Without key2 the right box is still added, empty, so the left column keeps exactly half
        // of the row.
        if (key2 != null) {
            Label k2 = new Label(key2);
            k2.getStyleClass().add("result-key");
            Node v2 = createValueNode(value2, tag2);
            right.getChildren().addAll(k2, v2);
        }
        row.getChildren().addAll(left, right);
        return row;
    }

    /** 创建值节点，支持特殊样式 */
    private static Node createValueNode(String value, String tag) {
        // Checked before any tag handling, so a placeholder dash never receives a link.
        if (value == null || value.isEmpty()) {
            return createValueLabel("—");
        }
        if ("fetal".equals(tag)) {
            Matcher m = FETAL_PATTERN.matcher(value);
            // A value that does not match falls through to a plain label. applyValueStyle has no
            // fetal branch, so that label gets no link.
            if (m.matches()) {
                HBox nyRow = new HBox(0);
                nyRow.setAlignment(Pos.CENTER_LEFT);
                // Group 1 runs up to and including an opening bracket, either full-width or ASCII.
                // Group 2 is bracket-free text, and group 3 is the closing bracket at the very
                // end. For "X（Y）" the groups are "X（", "Y" and "）".
                Label prefix = createValueLabel(m.group(1));
                Label nayinLabel = createValueLabel(m.group(2));
                KnowledgeLinks.linkNayin(nayinLabel, m.group(2));
                Label suffix = createValueLabel(m.group(3));
                nyRow.getChildren().addAll(prefix, nayinLabel, suffix);
                return nyRow;
            }
        }
        // 二十八宿：末尾三字单独作为星宿链接，其余部分原样显示
        if ("xingxiu".equals(tag) && value.length() > 3) {
            String xingxiu = value.substring(value.length() - 3);
            String xingxiang = value.substring(0, value.length() - 3);
            HBox xiuRow = new HBox(0);
            xiuRow.setAlignment(Pos.CENTER_LEFT);
            Label xiangLabel = createValueLabel(xingxiang);
            Label xiuLabel = createValueLabel(xingxiu);
            KnowledgeLinks.linkXingxiu(xiuLabel, xingxiu);
            xiuRow.getChildren().addAll(xiangLabel, xiuLabel);
            return xiuRow;
        }
        Label vl = createValueLabel(value);
        applyValueStyle(vl, value, tag);
        return vl;
    }

    /**
     * Static, so it is compiled once when the class initializes, before any instance calls
     * createValueNode.
     */
    private static final java.util.regex.Pattern FETAL_PATTERN =
            java.util.regex.Pattern.compile("^(.+?\\s*[（(])([^（）()]+)([)）])$");

    private static Label createValueLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("result-value");
        // Wrapping lets long values stay inside a column that may shrink to zero width.
        l.setWrapText(true);
        return l;
    }

    /** 根据标签应用值样式 */
    private static void applyValueStyle(Label vl, String value, String tag) {
        // Empty values get no link. Tags not listed below, including "fetal" and null, leave the
        // label as plain text.
        if (value == null || value.isEmpty()) {
            return;
        }
        // Only the first matching tag applies, and each tag maps to exactly one KnowledgeLinks
        // method.
        if ("zibai".equals(tag))          KnowledgeLinks.linkZibai(vl, value);
        else if ("ren".equals(tag))       KnowledgeLinks.linkXiaoliuren(vl, value);
        else if ("xingzuo".equals(tag))   KnowledgeLinks.linkXingzuo(vl, value);
        else if ("jianchu".equals(tag))   KnowledgeLinks.linkJianchu(vl, value);
        else if ("xingxiu".equals(tag))   KnowledgeLinks.linkXingxiu(vl, value);
    }
}
