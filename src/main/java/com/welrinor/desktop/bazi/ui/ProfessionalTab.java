package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvero.eightchar.EightChar;
import com.renvero.solar.SolarTime;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.storage.Preferences;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * 专业细盘 Tab：生辰卡、带大运/流年/流月/流日/流时列的四柱卡、旺衰栏、起运/交运、
 * 大运排盘、当前大运的流年排盘、四柱排盘。当前大运与流年按今天定位。
 * <p>
 * 自带滚动（BaziMarker），刷新时保留滚动位置。
 */
public class ProfessionalTab extends StackPane implements BaziMarker {

    /** 居中容器最大宽度. */
    private static final double MAX_WIDTH = 1180;

    private final JsonNode tree;
    private final String chartKey;
    private final String personName;
    private final boolean readOnly;
    private final TextSelection pivotState;
    private final VBox contentBox = new VBox(10);
    private final ScrollPane scrollPane;

    /** 生辰卡的掩码与胎命身开关 */
    private boolean masked = false;
    private boolean showBodySigns = false;

    public ProfessionalTab(JsonNode tree, DesktopApiGateway api, String chartKey, String personName,
                           boolean readOnly, TextSelection pivotState) {
        this.tree = tree;
        this.chartKey = chartKey;
        this.personName = personName;
        this.readOnly = readOnly;
        this.pivotState = pivotState;

        contentBox.setMaxWidth(MAX_WIDTH);
        StackPane wrap = new StackPane(contentBox);
        wrap.setAlignment(Pos.TOP_CENTER);
        wrap.setPadding(new Insets(0, 24, 0, 24));
        scrollPane = new ScrollPane(wrap);
        scrollPane.setFitToWidth(true);
        getChildren().add(scrollPane);
        build();
    }

    /** Redraws every section for today: after a pivot change, the 今 button, or a return to the tab. */
    public void refresh() {
        double scroll = scrollPane.getVvalue();
        contentBox.getChildren().clear();
        build();
        scrollPane.setVvalue(scroll);
    }

    /** Rebuilt so that events and notes edited in other tabs show in the 反馈记录 and 批注 columns. */
    public void onShown() {
        refresh();
    }

    private void build() {
        JsonNode yearly = tree.path("yearlyCycleMap");
        // Today's 流年 row: yearlyCycleMap[0] holds the 童限 years, [i + 1] those of decade i
        int cycleYear = ChineseAlmanac.getCurrentCycleYear();
        int mapIdx = -1;
        int row = -1;
        for (int k = 0; k < yearly.size() && row < 0; k++) {
            JsonNode years = yearly.get(k);
            for (int j = 0; j < years.size(); j++) {
                if (JsonUtils.getInt(years.get(j), "year", 0) == cycleYear) {
                    mapIdx = k;
                    row = j;
                    break;
                }
            }
        }
        boolean childhood = mapIdx == 0;
        // -1 selects the 童限 row; -2 (today outside the chart's years) selects none
        int decade = mapIdx - 1;
        // PillarCard counts a missing node as a column, so absent flows must be Java nulls (get, not path)
        JsonNode luck = decade >= 0 ? tree.path("decadeFortunes").get(decade) : null;
        JsonNode luckGods = decade >= 0 ? tree.path("decadeGodsMap").get(decade) : null;
        JsonNode year = row >= 0 ? yearly.get(mapIdx).get(row) : null;
        JsonNode yearGods = row >= 0 ? tree.path("yearlyGodsMap").path(mapIdx).get(row) : null;

        LocalDateTime now = LocalDateTime.now();
        EightChar today = SolarTime.fromYmdHms(now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), 0).getLunarHour().getEightChar();

        int birthYear = JsonUtils.getInt(tree.path("birthTime"), "year", 0);
        // Same nominal age as the 流年 table (birth year counts as 1)
        int age = birthYear > 0 ? cycleYear - birthYear + 1 : 0;

        contentBox.getChildren().addAll(
                new BirthInfoCard(tree, personName, null, masked, () -> { masked = !masked; refresh(); },
                        showBodySigns, () -> { showBodySigns = !showBodySigns; refresh(); }),
                new PillarCard(tree, luck, year, null, childhood, showBodySigns,
                        luckGods, yearGods, null, null, null, null,
                        pillarNode(today.getMonth().getName()), pillarNode(today.getDay().getName()),
                        pillarNode(today.getHour().getName()),
                        Preferences.getInstance().isFlowPillarsOnRight(), false, false, pivotState, this::refresh),
                new WangShuaiBar(tree.path("eightChar")),
                new LuckCard(tree, age, this::refresh),
                new DecadePanel(tree, decade, chartKey, readOnly, "", pivotState),
                new FortuneTimelinePanel(tree, Math.max(decade, 0), row, childhood, chartKey, readOnly,
                        JsonUtils.getText(tree, "gender"), pivotState),
                new FourPillarsView(tree));
    }

    /** "甲子" → {stem: 甲, branch: 子}, the form PillarCard reads its flow columns in. */
    private static ObjectNode pillarNode(String ganZhi) {
        ObjectNode node = JsonUtils.newObjectNode();
        node.put("stem", ganZhi.substring(0, 1));
        node.put("branch", ganZhi.substring(1, 2));
        return node;
    }
}
