/*
 * Builds the basic-information tab as a vertical stack of sections inside a centred box whose
 * width is capped. The constructor installs the width wrapper once, and buildContent fills
 * contentBox from the same chart JSON. The sections are, in order: birth info, pillars,
 * stem-branch relations, nine-star and minor-ren rows, an action bar and a separator. Toggling the
 * birth card or calling refresh clears contentBox and rebuilds every section from scratch. Across
 * rebuilds, only the expanded flag and the constructor arguments carry state. The action buttons
 * put a text summary of the chart on the system clipboard.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.util.JsonUtils;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * 基本信息 Tab：出生信息卡、四柱卡、干支关系、九星、小六壬、底部按钮与分隔线。
 */
public class BasicRankingTab extends VBox {

    /**
     * Single data source for every section and for the clipboard text; never replaced after
     * construction.
     */
    private final JsonNode chart;
    private final String name;
    /**
     * Handed unchanged to each new BirthInfoCard on every rebuild.
     */
    private final Runnable onChanged;
    /**
     * Handed unchanged to each new PillarCard on every rebuild.
     */
    private final TextSelection selection;

    /** 出生信息卡片展开状态 */
    private boolean expanded = false;

    /** 居中容器最大宽度. */
    private static final double MAX_WIDTH = 1180;

    /** 居中内层容器. */
    private final VBox contentBox = new VBox(10);

    public BasicRankingTab(JsonNode chart, DesktopApiGateway api, String name, Runnable onChanged, TextSelection selection) {
        this.chart = chart;
        // A null or empty name is replaced by a placeholder, so both the card and the copied text
        // always show something.
        this.name = (name != null && !name.isEmpty()) ? name : "未填写";
        this.onChanged = onChanged;
        this.selection = selection;
        // The tab itself adds no spacing or padding; the horizontal margin comes only from the
        // wrapper built in layoutWidth.
        setSpacing(0);
        setPadding(javafx.geometry.Insets.EMPTY);

        // Called once; later rebuilds replace only contentBox's children and leave the wrapper and
        // width listener in place.
        layoutWidth();
        buildContent();
    }

    private void layoutWidth() {
        contentBox.setMaxWidth(MAX_WIDTH);
        contentBox.setMinWidth(0);
        // The StackPane keeps contentBox centred at the top when the tab is wider than MAX_WIDTH.
        javafx.scene.layout.StackPane wrap = new javafx.scene.layout.StackPane(contentBox);
        wrap.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        // 24 px on each side, 48 in total, which the width listener subtracts.
        wrap.setPadding(new javafx.geometry.Insets(0, 24, 0, 24));
        javafx.scene.layout.VBox.setVgrow(wrap, javafx.scene.layout.Priority.ALWAYS);
        getChildren().add(wrap);
        // Tracks the tab width. At width 1000 the content gets 952; at width 1400 it gets 1352,
        // which is capped to 1180. A width of 0, before layout, is ignored.
        widthProperty().addListener((o, ov, nv) -> {
            if (nv.doubleValue() > 0) {
                double w = nv.doubleValue() - 48;
                contentBox.setPrefWidth(Math.min(w, MAX_WIDTH));
            }
        });
    }

    private void buildContent() {
        // The toggle flips the flag and rebuilds everything. The new BirthInfoCard receives the
        // updated expanded value through its constructor.
        Runnable toggle = () -> { expanded = !expanded; rebuild(); };
        // Reads expanded at construction time, which is why toggling has to rebuild the card
        // instead of changing it.
        contentBox.getChildren().add(new BirthInfoCard(chart, name, onChanged, expanded, toggle,
                false, null));
        // 四柱卡片
        contentBox.getChildren().add(new PillarCard(chart, true, selection, this::refresh));
        // 干支关系汇总
        contentBox.getChildren().add(new com.welrinor.desktop.bazi.ui.GanzhiRelationPanel(
                chart.path("eightChar")));
        // 九星区
        contentBox.getChildren().add(buildNineStarSection());
        // 小六壬区
        contentBox.getChildren().add(buildMinorRenSection());
        // 底部按钮
        contentBox.getChildren().add(buildActionBar());
        // 分隔线
        contentBox.getChildren().add(buildSeparator());
    }

    private void rebuild() {
        // Every child is discarded and recreated, so no state kept inside the old cards survives a
        // rebuild.
        contentBox.getChildren().clear();
        buildContent();
    }

    /**
     * Public entry point for a full rebuild; passed to PillarCard as its callback.
     */
    public void refresh() {
        rebuild();
    }

    private javafx.scene.layout.VBox buildSeparator() {
        javafx.scene.layout.VBox sep = new javafx.scene.layout.VBox();
        sep.setSpacing(8);
        javafx.scene.control.Separator s = new javafx.scene.control.Separator();
        sep.getChildren().add(s);
        return sep;
    }

    /**
     * The four values are read with chart.get, which returns null for a missing field;
     * nineStarTexts turns that into "-".
     */
    private javafx.scene.layout.VBox buildNineStarSection() {
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(6);
        box.setPadding(new javafx.geometry.Insets(10, 0, 10, 0));

        Label title = new Label("九星");
        title.getStyleClass().add("module-title");
        box.getChildren().add(title);

        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8);
        row.getChildren().addAll(
                buildStarCard("年九星", chart.get("yearNineStar")),
                buildStarCard("月九星", chart.get("monthNineStar")),
                buildStarCard("日九星", chart.get("dayNineStar")),
                buildStarCard("时九星", chart.get("hourNineStar"))
        );
        box.getChildren().add(row);
        return box;
    }

    private javafx.scene.layout.VBox buildStarCard(String label, JsonNode starNode) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(2);
        card.setAlignment(javafx.geometry.Pos.CENTER);
        card.setPadding(new javafx.geometry.Insets(6, 4, 6, 4));
        card.getStyleClass().add("ns-card");
        // Each card grows with HBox priority ALWAYS and an unbounded max width, so the cards share
        // the row width.
        javafx.scene.layout.HBox.setHgrow(card, javafx.scene.layout.Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);

        Label lbl = new Label(label);
        lbl.getStyleClass().add("fortune-sub-light");

        String[] texts = nineStarTexts(starNode);
        Label val = new Label(texts[0]);
        val.getStyleClass().add("wx-gz-11");
        // 按星九色类型上色
        String typeCls = starStyleClass(texts[0]);
        if (typeCls != null) val.getStyleClass().add(typeCls);
        com.welrinor.desktop.bazi.ui.KnowledgeLinks.linkZibai(val, texts[0]);

        Label sub = new Label(texts[1]);
        sub.getStyleClass().addAll("wx-gz-9", "text-secondary");

        card.getChildren().addAll(lbl, val, sub);
        return card;
    }

    /** 九星颜色类型 → CSS class. */
    private String starStyleClass(String starName) {
        // The checks run in order and the first matching character wins. For example, "一白水星"
        // matches 白 and gets ns-name-white.
        if (starName == null || starName.isEmpty() || "-".equals(starName)) return null;
        if (starName.contains("白")) return "ns-name-white";
        if (starName.contains("黑")) return "ns-name-black";
        if (starName.contains("碧")) return "ns-name-green";
        if (starName.contains("绿")) return "ns-name-lgreen";
        if (starName.contains("黄")) return "ns-name-amber";
        if (starName.contains("赤")) return "ns-name-red";
        if (starName.contains("紫")) return "ns-name-purple";
        return null;
    }

    /** 返回 [星名（一白水星）, 副标（北斗星名 · 方位）] */
    private String[] nineStarTexts(JsonNode star) {
        // Three input shapes are handled: null or JSON null gives "-" for both parts. A plain
        // string becomes the title with a "-" subtitle. An object supplies name, dipperName and
        // directionName.
        if (star == null || star.isNull()) return new String[]{"-", "-"};
        if (star.isTextual()) {
            String s = star.asText("");
            return new String[]{s.isEmpty() ? "-" : s, "-"};
        }
        String name = JsonUtils.getText(star, "name");
        String dipper = JsonUtils.getText(star, "dipperName");
        String dir = JsonUtils.getText(star, "directionName");
        // The subtitle joins whichever parts exist. dipperName "A" with an empty direction gives
        // "A"; both present give "A · B"; neither gives "-".
        String sub = dipper.isEmpty() && dir.isEmpty() ? "-" :
                (dipper.isEmpty() ? dir : (dir.isEmpty() ? dipper : dipper + " · " + dir));
        return new String[]{name.isEmpty() ? "-" : name, sub};
    }

    private javafx.scene.layout.VBox buildMinorRenSection() {
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(6);
        box.setPadding(new javafx.geometry.Insets(10, 0, 10, 0));

        Label title = new Label("小六壬");
        title.getStyleClass().add("module-title");
        box.getChildren().add(title);

        // 月/日/时三格
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8);
        // Only month, day and hour cards are built; there is no year card here.
        row.getChildren().addAll(
                buildMinorRenCard("月小六壬", chart.get("monthMinorRen")),
                buildMinorRenCard("日小六壬", chart.get("dayMinorRen")),
                buildMinorRenCard("时小六壬", chart.get("hourMinorRen"))
        );
        box.getChildren().add(row);
        return box;
    }

    private javafx.scene.layout.VBox buildMinorRenCard(String label, JsonNode mr) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(2);
        card.setAlignment(javafx.geometry.Pos.CENTER);
        card.setPadding(new javafx.geometry.Insets(6, 4, 6, 4));
        card.getStyleClass().add("ns-card");
        javafx.scene.layout.HBox.setHgrow(card, javafx.scene.layout.Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);

        Label lbl = new Label(label);
        lbl.getStyleClass().add("fortune-sub-light");

        String[] texts = minorRenTexts(mr);
        Label val = new Label(texts[0]);
        val.getStyleClass().add("result-td");
        com.welrinor.desktop.bazi.ui.KnowledgeLinks.linkXiaoliuren(val, texts[0]);

        Label sub = new Label(texts[1]);
        sub.getStyleClass().addAll("wx-gz-9", "text-secondary");

        card.getChildren().addAll(lbl, val, sub);
        return card;
    }

    /** 返回 [星名（大安）, 五行（木）] */
    private String[] minorRenTexts(JsonNode mr) {
        // Accepts the same three shapes as nineStarTexts. For an object, the subtitle is the
        // element field, or "-" when that is empty.
        if (mr == null || mr.isNull()) return new String[]{"-", "-"};
        if (mr.isTextual()) {
            String s = mr.asText("");
            return new String[]{s.isEmpty() ? "-" : s, "-"};
        }
        String name = JsonUtils.getText(mr, "name");
        String element = JsonUtils.getText(mr, "element");
        return new String[]{name.isEmpty() ? "-" : name, element.isEmpty() ? "-" : element};
    }

    private javafx.scene.layout.HBox buildActionBar() {
        javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(24);
        bar.setAlignment(javafx.geometry.Pos.CENTER);
        bar.setPadding(new javafx.geometry.Insets(10, 0, 10, 0));

        // Both buttons run copyInfo.
        Button shareBtn = buildActionButton("分享", this::copyInfo);
        Button copyBtn = buildActionButton("复制", this::copyInfo);
        bar.getChildren().addAll(shareBtn, copyBtn);
        return bar;
    }

    private Button buildActionButton(String text, Runnable action) {
        Button btn = new Button(text);
        btn.getStyleClass().add("btn-secondary");
        btn.setOnAction(e -> action.run());
        return btn;
    }

    private void copyInfo() {
        // Pillars are separated by spaces, giving a last line such as "四柱：甲子 乙丑 丙寅 丁卯".
        JsonNode bazi = chart.path("eightChar");
        StringBuilder sb = new StringBuilder();
        sb.append("姓名：").append(name).append("\n");
        sb.append("性别：").append(JsonUtils.getText(chart, "gender")).append("\n");
        sb.append("农历：").append(JsonUtils.getText(chart, "lunarTimeString")).append("\n");
        sb.append("四柱：")
                .append(JsonUtils.getText(bazi, "yearStem")).append(JsonUtils.getText(bazi, "yearBranch")).append(" ")
                .append(JsonUtils.getText(bazi, "monthStem")).append(JsonUtils.getText(bazi, "monthBranch")).append(" ")
                .append(JsonUtils.getText(bazi, "dayStem")).append(JsonUtils.getText(bazi, "dayBranch")).append(" ");
        // A missing flag reads as false, so the hour pillar is printed unless the chart marks the
        // hour unknown. When it does, "**" takes the hour pillar's place.
        boolean unknown = chart.path("clientHourUnknown").asBoolean(false);
        if (unknown) {
            sb.append("**");
        } else {
            sb.append(JsonUtils.getText(bazi, "hourStem")).append(JsonUtils.getText(bazi, "hourBranch"));
        }
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(sb.toString());
        // Replaces the whole system clipboard contents with the single plain-text string.
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
    }
}
