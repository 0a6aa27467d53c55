/*
 * Opens a non-modal window that draws the stem and branch relations between the four natal pillars
 * and up to three flow pillars. show collects the columns and places each character at a fixed
 * position in a plain Pane. It then tests every pair of columns once, and for each relation
 * GanzhiRelationPanel reports, drawArc adds a coloured curve with its label. The text from
 * StemBranchRelations and the optional note go below the diagram. All positions derive from the
 * three layout constants, so changing one moves the arcs, the labels and the window size together.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.AppIcons;
import com.welrinor.desktop.util.JsonUtils;
import com.welrinor.desktop.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.QuadCurve;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * 干支关系图：四柱（及岁运柱）排成一行，天干之间的合/克/生连线画在上方，
 * 地支之间的冲/合/刑/害/伏吟连线画在下方；岁运与原局的天克地冲等列在图下。
 * 关系本身由 GanzhiRelationPanel / StemBranchRelations 计算，这里只负责画。
 */
public final class RelationDiagramWindow {

    /**
     * Width of one pillar column; column i's centre is LEFT + i * 84 + 42.
     */
    private static final double COL_WIDTH = 84;
    private static final double LEFT = 56;
    /**
     * Height that each column of span adds to an arc: an arc across k columns rises k * 22 px.
     */
    private static final double LEVEL_HEIGHT = 22;

    private RelationDiagramWindow() {
    }

    /**
     * @param eightChar    八字节点（yearStem/yearBranch …）
     * @param firstPillar  大运干支（两字，可为 null）
     * @param secondPillar 流年干支（两字，可为 null）
     * @param thirdPillar  流月干支（两字，可为 null）
     * @param extraInfo    图下附加说明（可为 null）
     * @param showDiagram  no caller passes true; kept for the caller's signature
     */
    public static void show(Window owner, JsonNode eightChar, String firstPillar, String secondPillar,
                            String thirdPillar, String extraInfo, boolean showDiagram) {
        // {title, stem, branch}; the flow pillars follow GanzhiRelationPanel's order (first = 运, second = 岁)
        List<String[]> cols = new ArrayList<>();
        cols.add(new String[]{"年柱", JsonUtils.getText(eightChar, "yearStem"), JsonUtils.getText(eightChar, "yearBranch")});
        cols.add(new String[]{"月柱", JsonUtils.getText(eightChar, "monthStem"), JsonUtils.getText(eightChar, "monthBranch")});
        cols.add(new String[]{"日柱", JsonUtils.getText(eightChar, "dayStem"), JsonUtils.getText(eightChar, "dayBranch")});
        cols.add(new String[]{"时柱", JsonUtils.getText(eightChar, "hourStem"), JsonUtils.getText(eightChar, "hourBranch")});
        // Flow pillars shorter than two characters add no column, so n runs from 4 to 7 and a
        // later flow takes the slot of an absent earlier one.
        addFlow(cols, "大运", firstPillar);
        addFlow(cols, "流年", secondPillar);
        addFlow(cols, "流月", thirdPillar);

        int n = cols.size();
        // The stem row sits low enough for the widest upward arc: with n = 4 the span-3 arc rises
        // 66 px, so stemY = 28 + 66 = 94 and its peak lies at 94 - 4 - 66 = 24, below the titles
        // at y 0.
        double stemY = 28 + (n - 1) * LEVEL_HEIGHT;
        double branchY = stemY + 44;
        Pane diagram = new Pane();
        // The same room is left under the branches for downward arcs; for n = 4 the pane is 56 +
        // 336 + 16 = 408 wide and 138 + 40 + 66 = 244 tall.
        diagram.setPrefSize(LEFT + n * COL_WIDTH + 16, branchY + 40 + (n - 1) * LEVEL_HEIGHT);

        diagram.getChildren().add(place(rowLabel("天干"), 0, stemY, LEFT));
        diagram.getChildren().add(place(rowLabel("地支"), 0, branchY, LEFT));
        // Pane does no layout of its own, so place sets every label's position absolutely.
        for (int i = 0; i < n; i++) {
            String[] c = cols.get(i);
            double x = LEFT + i * COL_WIDTH;
            diagram.getChildren().add(place(rowLabel(c[0]), x, 0, COL_WIDTH));
            diagram.getChildren().add(place(pillarChar(c[1]), x, stemY, COL_WIDTH));
            diagram.getChildren().add(place(pillarChar(c[2]), x, branchY, COL_WIDTH));
        }

        for (int i = 0; i < n; i++) {
            // j > i visits each unordered pair once, so n = 7 gives 21 stem checks and 21 branch
            // checks.
            for (int j = i + 1; j < n; j++) {
                String a = cols.get(i)[1], b = cols.get(j)[1];
                // Empty stems are skipped, which leaves an unknown hour pillar without arcs.
                if (!a.isEmpty() && !b.isEmpty()) {
                    // stemRelation reads 克/生 from its first argument only, so both orders are tried
                    String rel = GanzhiRelationPanel.stemRelation(a, b);
                    if (rel == null) rel = GanzhiRelationPanel.stemRelation(b, a);
                    if (rel != null) drawArc(diagram, i, j, stemY - 4, -1, rel);
                }
                a = cols.get(i)[2];
                b = cols.get(j)[2];
                if (!a.isEmpty() && !b.isEmpty()) {
                    String rel = GanzhiRelationPanel.branchRelation(a, b);
                    // Downward arcs start at branchY + 30, under the branch characters;
                    // branchRelation is asked in one order only.
                    if (rel != null) drawArc(diagram, i, j, branchY + 30, 1, rel);
                }
            }
        }

        VBox root = new VBox(8);
        root.setPadding(new Insets(16));
        Label title = new Label("干支关系图");
        title.getStyleClass().add("module-title");
        Label legend = new Label("上方连线：天干关系　下方连线：地支关系");
        legend.getStyleClass().addAll("wx-gz-12", "text-secondary");
        root.getChildren().addAll(title, legend, diagram);
        // 岁运与原局、大运的天克地冲 / 天合地合 / 岁运并临
        StemBranchRelations.RelationResult rel = StemBranchRelations.analyze(eightChar, secondPillar, firstPillar);
        if (rel.hasDescriptions()) {
            Label flow = new Label("岁运：" + String.join("、", rel.descriptions));
            flow.getStyleClass().addAll("wx-gz-12", "text-danger");
            root.getChildren().add(flow);
        }
        if (extraInfo != null && !extraInfo.isEmpty()) {
            Label extra = new Label(extraInfo);
            extra.setWrapText(true);
            extra.getStyleClass().addAll("wx-gz-12", "text-secondary");
            root.getChildren().add(extra);
        }

        Stage stage = new Stage();
        // The owner is optional; with NONE modality the main window stays usable while the diagram
        // is open.
        if (owner != null) stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle("干支关系图");
        Scene scene = new Scene(root);
        // A new Scene starts with no stylesheets, so the theme sheets are added for the style
        // classes set above to apply.
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
        AppIcons.applyAppIcon(stage);
        stage.show();
    }

    private static void addFlow(List<String[]> cols, String title, String pillar) {
        if (pillar != null && pillar.length() >= 2) {
            cols.add(new String[]{title, pillar.substring(0, 1), pillar.substring(1, 2)});
        }
    }

    /** One arc between columns i and j; dir -1 bulges upwards, 1 downwards, higher for wider spans. */
    private static void drawArc(Pane pane, int i, int j, double y, int dir, String relation) {
        double x1 = LEFT + i * COL_WIDTH + COL_WIDTH / 2;
        double x2 = LEFT + j * COL_WIDTH + COL_WIDTH / 2;
        double rise = (j - i) * LEVEL_HEIGHT;
        // 合 is tested first, so a label containing both 合 and 生 is drawn green; a label matching
        // none of the three is red.
        Color color = relation.contains("合") ? Color.web("#2E7D32")
                : relation.contains("生") ? Color.web("#1565C0")
                : relation.contains("伏吟") ? Color.web("#EF6C00")
                : Color.web("#C62828");
        // A quadratic curve peaks halfway to its control point, so the control sits at twice the rise
        QuadCurve arc = new QuadCurve(x1, y, (x1 + x2) / 2, y + dir * 2 * rise, x2, y);
        arc.setFill(null);
        arc.setStroke(color);
        arc.setStrokeWidth(1.4);
        Label tag = new Label(relation);
        tag.setTextFill(color);
        tag.getStyleClass().add("wx-gz-11");
        // The tag centres on the arc's peak at y + dir * rise, lifted 9 px, in a box one column
        // wide.
        pane.getChildren().addAll(arc, place(tag, (x1 + x2) / 2 - COL_WIDTH / 2, y + dir * rise - 9, COL_WIDTH));
    }

    private static Label rowLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().addAll("wx-gz-12", "text-light");
        return l;
    }

    private static Label pillarChar(String text) {
        // An unknown hour arrives as empty stem and branch
        Label l = new Label(text.isEmpty() ? "*" : text);
        BaziCalc.styleElementBoldLabel(l, text, 18);
        return l;
    }

    private static Label place(Label label, double x, double y, double width) {
        // Equal min and preferred widths make the label as wide as its column, so CENTER alignment
        // centres the text over the column instead of at its left edge.
        label.setAlignment(Pos.CENTER);
        label.setMinWidth(width);
        label.setPrefWidth(width);
        label.setLayoutX(x);
        label.setLayoutY(y);
        return label;
    }
}
