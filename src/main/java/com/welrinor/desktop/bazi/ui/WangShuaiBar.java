/*
 * Shows the seasonal strength of the five elements for the chart's month branch. The branch is
 * mapped to its element, and that element selects an ordered list of five elements. Each element
 * is paired with the label at the same position, from 旺 to 死, in a growing segment, with fixed
 * dividers between segments. An unrecognised branch hides the bar and removes it from layout.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import com.welrinor.desktop.util.JsonUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * 旺衰栏：按月支五行给出五行的旺、相、休、囚、死，横排五个等宽段，段间以细竖线分隔。
 *
 * 例：月支为午（火）时显示 火旺 土相 木休 水囚 金死。
 * 月支无法识别时本栏隐藏。
 */
public class WangShuaiBar extends HBox {

    private static final String[] STRENGTH_LABELS = { "旺", "相", "休", "囚", "死" };

    private static final Map<String, String> BRANCH_ELEMENTS = Map.ofEntries(
            Map.entry("寅", "木"), Map.entry("卯", "木"),
            Map.entry("巳", "火"), Map.entry("午", "火"),
            Map.entry("申", "金"), Map.entry("酉", "金"),
            Map.entry("亥", "水"), Map.entry("子", "水"),
            Map.entry("辰", "土"), Map.entry("戌", "土"), Map.entry("丑", "土"), Map.entry("未", "土")
    );

    /**
     * Each list reads: the month's element, the one it produces, the one producing it, the one
     * overcoming it, then the one it overcomes; e.g. 木 gives 木旺 火相 水休 金囚 土死.
     */
    private static final Map<String, List<String>> ELEMENT_CYCLE = Map.of(
            "木", List.of("木", "火", "水", "金", "土"),
            "火", List.of("火", "土", "木", "水", "金"),
            "土", List.of("土", "金", "火", "木", "水"),
            "金", List.of("金", "水", "土", "火", "木"),
            "水", List.of("水", "木", "金", "土", "火")
    );

    public WangShuaiBar(JsonNode baziData) {
        super();
        setAlignment(Pos.CENTER);
        setPadding(new Insets(7, 0, 7, 0));
        getStyleClass().add("wang-shuai-bar");

        String monthBranch = JsonUtils.getText(baziData, "monthBranch");
        String monthElement = BRANCH_ELEMENTS.get(monthBranch);
        if (monthElement == null) {
            setVisible(false);
            // Unmanaging as well as hiding means the bar takes no space in its parent.
            setManaged(false);
            return;
        }

        List<String> cycle = ELEMENT_CYCLE.get(monthElement);
        for (int i = 0; i < STRENGTH_LABELS.length; i++) {
            // A divider precedes every label after the first, so the bar holds five labels and
            // four dividers.
            if (i > 0) {
                Region divider = new Region();
                divider.getStyleClass().add("wang-shuai-divider");
                divider.setPrefSize(1, 14);
                divider.setMinSize(1, 14);
                divider.setMaxSize(1, 14);
                getChildren().add(divider);
            }

            Label item = new Label(cycle.get(i) + STRENGTH_LABELS[i]);
            item.getStyleClass().add("wang-shuai-item");
            item.setAlignment(Pos.CENTER);
            item.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(item, Priority.ALWAYS);
            getChildren().add(item);
        }
    }
}
