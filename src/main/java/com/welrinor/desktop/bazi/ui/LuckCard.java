/*
 * Builds one row from a chart JSON node. The childLimit object supplies the start-of-luck span and
 * the handover year and day. The siLing text and the given age fill a right-hand column, and a 今
 * button runs the supplied callback. All text is built once in the constructor, so a changed node
 * needs a new card.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;

import com.welrinor.desktop.util.JsonUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 起运 / 交运信息行。
 *
 * <pre>
 *  左列（占满剩余宽度）
 *    起运：出生后X年X月X天X时X分   (wx-gz-12 text-primary)
 *    交运：逢X、X年 XX后X天         (wx-gz-12 text-primary)
 *  右列
 *    X岁              (wx-gz-12 wx-gz-bold)
 *    司令：XX         (text-secondary, 去'用事' 后缀)
 *  [今] 按钮  (点击执行回调)
 * </pre>
 */
public class LuckCard extends HBox {

    private static final String[] STEMS = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };

    public LuckCard(JsonNode baZi, int currentAge, Runnable onReset) {
        super();
        setPadding(new Insets(10, 0, 10, 0));
        setSpacing(6);
        setAlignment(Pos.CENTER_LEFT);

        // path never returns null, so a chart without childLimit still yields a node, and the
        // counts below are read with a default of 0.
        JsonNode child = baZi.path("childLimit");
        int yc = JsonUtils.getInt(child, "yearCount", 0);
        int mc = JsonUtils.getInt(child, "monthCount", 0);
        int dc = JsonUtils.getInt(child, "dayCount", 0);
        int hc = JsonUtils.getInt(child, "hourCount", 0);
        int miC = JsonUtils.getInt(child, "minuteCount", 0);
        String qiText = String.format("起运：出生后%d年%d月%d天%d时%d分", yc, mc, dc, hc, miC);

        int startYear = JsonUtils.getInt(child, "endYear", 0);
        String jiaoyunText;
        // An endYear of 0 or less, which matches the default passed above, shows 信息不足 instead of a
        // year.
        if (startYear > 0) {
            // The stem uses the same (year − 4) cycle as the year pillars, plus the stem five
            // places on, which is the year stem five years later; e.g. endYear 2030 gives 2026 %
            // 10 = 6, 庚, with pair 1, 乙, so 逢庚、乙年.
            int idx = ((startYear - 4) % 10 + 10) % 10;
            String stem = STEMS[idx];
            String pair = STEMS[(idx + 5) % 10];
            String baseName = JsonUtils.getText(child, "endTermName");
            int d = JsonUtils.getInt(child, "endDaysAfterTerm", 0);
            String dayStr;
            // A named term is paired with endDaysAfterTerm; without a name, startDay is shown
            // after a generic 节气 label.
            if (!baseName.isEmpty()) {
                dayStr = baseName + "后" + d + "天";
            } else {
                int sd = JsonUtils.getInt(child, "startDay", 0);
                dayStr = "节气后" + sd + "天";
            }
            jiaoyunText = "交运：逢" + stem + "、" + pair + "年 " + dayStr;
        } else {
            jiaoyunText = "交运：信息不足";
        }

        String siLing = JsonUtils.getText(baZi, "renYuanSiLing");
        if (siLing.isEmpty()) siLing = JsonUtils.getText(baZi, "siLing");
        // renYuanSiLing is preferred over siLing; a trailing two-character 用事 is cut, and an empty
        // result is shown as -.
        if (siLing.endsWith("用事")) {
            siLing = siLing.substring(0, siLing.length() - 2);
        }
        final String siLingText = "司令：" + (siLing.isEmpty() ? "-" : siLing);

        VBox leftCol = new VBox(4);
        // The left column takes all spare width, pushing the age block and the button to the right
        // edge.
        HBox.setHgrow(leftCol, Priority.ALWAYS);
        Label qi = new Label(qiText);
        qi.getStyleClass().addAll("wx-gz-12", "text-primary");
        Label jiao = new Label(jiaoyunText);
        jiao.getStyleClass().addAll("wx-gz-12", "text-primary");
        leftCol.getChildren().addAll(qi, jiao);

        VBox rightCol = new VBox(2);
        rightCol.setAlignment(Pos.CENTER_RIGHT);
        Label ageLbl = new Label(currentAge + "岁");
        ageLbl.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", "text-primary");
        Label jl = new Label(siLingText);
        jl.getStyleClass().addAll("wx-gz-12", "text-secondary");
        rightCol.getChildren().addAll(ageLbl, jl);

        // resetBtn is a box that groups the age column with the button.
        HBox resetBtn = new HBox(4);
        resetBtn.setAlignment(Pos.CENTER);
        Button reset = new Button("今");
        reset.getStyleClass().add("btn-pill");
        // With a null callback the button is still shown but does nothing.
        if (onReset != null) {
            reset.setOnAction(e -> onReset.run());
        }
        resetBtn.getChildren().addAll(rightCol, reset);

        getChildren().addAll(leftCol, resetBtn);
    }
}
