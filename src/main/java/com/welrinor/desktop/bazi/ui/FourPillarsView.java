/*
 * Builds a JavaFX table of the four pillars from a JSON result: a title row, a header row, then
 * one row per pillar. Each row has the pillar name, the stem and branch, seven tag columns taken
 * from the static category table, and a column of god names that fills the remaining width. Header
 * and body cells both come from createCell with the same fixed widths, so the columns line up.
 * When the hour is flagged unknown, the last row shows placeholders instead of data.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;

import com.welrinor.desktop.util.JsonUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class FourPillarsView extends VBox {

    private static final double WIDTH_PILLAR = 56;
    private static final double WIDTH_STEM_BRANCH = 56;
    private static final double WIDTH_RELATIVES = 70;
    private static final double WIDTH_HOUR_SPAN = 44;
    private static final double WIDTH_SPACE = 56;
    private static final double WIDTH_PERSON = 62;
    private static final double WIDTH_BODY = 76;
    private static final double WIDTH_OBJECT = 80;
    private static final double WIDTH_EMOTION = 52;

    /**
     * Four rows, indexed by pillar in the same order as pillarNames. Each row has seven entries,
     * whose order must match the widths array in buildPillarRow and the header columns after the
     * stem and branch column.
     */
    private static final String[][] godCategoryTable = {
            {"祖父母、父母、公婆、岳父母", "童年、少年", "远方、海外、边缘", "外戚、外人、长辈、老人",
                    "腿足、四肢", "鞋子、拐杖、祖先或他人之物", "外部之环境"},
            {"父母、兄弟", "青年", "祖籍、家乡、根", "同学、同事、老乡、领导", "躯干、脊、肩、背",
                    "祖产、家业、单位、学业", "父母之影响"},
            {"自己、配偶", "中年", "居所、工作场所", "至亲至近之人", "胸部、五脏六腑、心、脑、髓",
                    "房子、卧室、私产", "内心世界"},
            {"儿女", "晚年", "门户、出门、远方", "晚辈、小孩、学生、朋友、下属", "头、面、手、眼、嘴、耳、鼻、生殖器、排泄器",
                    "车、门、衣服、帽子、眼镜、化妆、进出之钱物", "交际能力及影响力"}
    };
    private static final String[] pillarNames = {"年柱", "月柱", "日柱", "时柱"};

    public FourPillarsView(JsonNode result) {
        setSpacing(8);
        setPadding(new Insets(16, 0, 16, 0));

        JsonNode ec = result.path("eightChar");
        JsonNode bt = result.path("birthTime");
        // A missing or non-positive year falls back to 0, which the subtitle shows as a dash.
        int year = JsonUtils.getInt(bt, "year", 0);
        String gender = JsonUtils.getText(result, "gender", "男");
        // Any gender text other than the male literal, including an unexpected value, picks the
        // second label in the subtitle.
        boolean isMale = "男".equals(gender);

        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label("四柱排盘");
        titleLabel.getStyleClass().add("module-title");
        Label subtitle = new Label("（出生年份：" + (year > 0 ? year : "—") + " " + (isMale ? "乾造" : "坤造") + "）");
        subtitle.getStyleClass().addAll("wx-gz-13", "text-secondary");
        titleRow.getChildren().addAll(titleLabel, subtitle);
        getChildren().add(titleRow);

        VBox table = new VBox(0);
        table.getStyleClass().add("gods-table-outline");

        HBox header = new HBox(0);
        header.getChildren().addAll(
                buildHeaderCell("柱位", WIDTH_PILLAR),
                buildHeaderCell("干支", WIDTH_STEM_BRANCH),
                buildHeaderCell("六亲", WIDTH_RELATIVES),
                buildHeaderCell("时段", WIDTH_HOUR_SPAN),
                buildHeaderCell("空间", WIDTH_SPACE),
                buildHeaderCell("人物", WIDTH_PERSON),
                buildHeaderCell("身体", WIDTH_BODY),
                buildHeaderCell("物件", WIDTH_OBJECT),
                buildHeaderCell("情商", WIDTH_EMOTION),
                createHeaderCell("神煞", 0, true)
        );
        table.getChildren().add(header);

        // If this flag is missing it counts as false, so the hour pillar is shown normally.
        boolean hourUnknown = result.path("clientHourUnknown").asBoolean(false);
        // get returns null for a missing key, and buildPillarRow treats a null or non-array node
        // as having no gods. The hour entry is forced to null when the hour is unknown.
        JsonNode[] godsArray = {
                result.get("yearGods"), result.get("monthGods"),
                result.get("dayGods"), hourUnknown ? null : result.get("hourGods")
        };
        String[][] stemsBranches = {
                {JsonUtils.getText(ec, "yearStem"), JsonUtils.getText(ec, "yearBranch")},
                {JsonUtils.getText(ec, "monthStem"), JsonUtils.getText(ec, "monthBranch")},
                {JsonUtils.getText(ec, "dayStem"), JsonUtils.getText(ec, "dayBranch")},
                {hourUnknown ? "*" : JsonUtils.getText(ec, "hourStem"), hourUnknown ? "*" : JsonUtils.getText(ec, "hourBranch")}
        };

        for (int i = 0; i < pillarNames.length; i++) {
            HBox row = buildPillarRow(pillarNames[i], stemsBranches[i][0], stemsBranches[i][1],
                    godCategoryTable[i], godsArray[i], i == pillarNames.length - 1 && hourUnknown);
            // Only the last row gets the extra style class, and it is applied to every cell in
            // that row.
            if (i == pillarNames.length - 1) {
                for (Node cell : row.getChildren()) {
                    cell.getStyleClass().add("gods-cell-last");
                }
            }
            table.getChildren().add(row);
        }

        getChildren().add(table);
    }

    private HBox buildPillarRow(String pillarName, String stem, String branch,
                                String[] categories, JsonNode gods, boolean hourUnknown) {
        HBox row = new HBox(0);

        VBox pillarCell = createCell(WIDTH_PILLAR, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        Label pillarLabel = new Label(pillarName);
        pillarLabel.getStyleClass().addAll("wx-gz-12", "text-secondary");
        pillarCell.getChildren().add(pillarLabel);

        VBox gzCell = createCell(WIDTH_STEM_BRANCH, false, Pos.CENTER, new Insets(4, 4, 4, 4));
        HBox gzInner = new HBox(2);
        gzInner.setAlignment(Pos.CENTER);
        Label stemLabel = new Label(stem);
        Label branchLabel = new Label(branch);
        // With the hour unknown, the "*" placeholders get a muted style instead of the
        // per-character styling from BaziCalc.
        if (hourUnknown) {
            stemLabel.getStyleClass().addAll("wx-gz-14", "wx-gz-bold", "fortune-sub-12-light");
            branchLabel.getStyleClass().addAll("wx-gz-14", "wx-gz-bold", "fortune-sub-12-light");
        } else {
            BaziCalc.styleElementBoldLabel(stemLabel, stem, 14);
            BaziCalc.styleElementBoldLabel(branchLabel, branch, 14);
        }
        gzInner.getChildren().addAll(stemLabel, branchLabel);
        gzCell.getChildren().add(gzInner);

        double[] widths = {WIDTH_RELATIVES, WIDTH_HOUR_SPAN, WIDTH_SPACE, WIDTH_PERSON,
                WIDTH_BODY, WIDTH_OBJECT, WIDTH_EMOTION};

        row.getChildren().addAll(pillarCell, gzCell);
        // widths has exactly seven entries, so a category row longer than seven would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < categories.length; i++) {
            row.getChildren().add(buildTagColumn(categories[i], widths[i]));
        }

        // The width of 0 is ignored because grow is true, and the cell takes whatever space the
        // fixed columns leave.
        VBox godsCell = createCell(0, true, Pos.CENTER, new Insets(4, 8, 4, 8));
        FlowPane flow = new FlowPane();
        flow.setHgap(6);
        flow.setVgap(2);
        flow.setAlignment(Pos.CENTER_LEFT);
        flow.setMaxWidth(Double.MAX_VALUE);
        boolean hasGods = false;
        if (gods != null && gods.isArray()) {
            for (JsonNode g : gods) {
                // Only scalar nodes give a name. Objects and arrays become empty strings and are
                // skipped, as are empty text values.
                String name = g.isValueNode() ? g.asText() : "";
                if (name.isEmpty()) continue;
                flow.getChildren().add(KnowledgeLinks.createStyledLabel(name, "wx-gz-13"));
                hasGods = true;
            }
        }
        // The placeholder tells the two cases apart: a dash when the hour is unknown, otherwise
        // the "none" text for a known pillar with no gods.
        if (!hasGods) {
            Label any = new Label(hourUnknown ? "-" : "无");
            any.getStyleClass().add("fortune-sub-12-light");
            flow.getChildren().add(any);
        }
        godsCell.getChildren().add(flow);
        row.getChildren().add(godsCell);

        return row;
    }

    private VBox buildTagColumn(String content, double width) {
        VBox cell = createCell(width, false, Pos.CENTER, new Insets(4, 3, 4, 3));
        FlowPane flow = new FlowPane();
        flow.setHgap(4);
        flow.setVgap(2);
        flow.setAlignment(Pos.CENTER);
        // Capping the flow at the column width makes tags wrap onto new lines instead of widening
        // the cell. Each tag is also capped at width minus 10, for example 66 in the 76-wide body
        // column.
        flow.setMaxWidth(width);
        if (content != null && !content.isEmpty()) {
            // Splitting on the enumeration comma turns "a、b、c" into three tags. Trailing
            // separators are dropped by String.split, but two adjacent separators would produce an
            // empty label.
            for (String text : content.split("、")) {
                Label tag = new Label(text);
                tag.getStyleClass().addAll("wx-gz-12", "text-secondary");
                tag.setWrapText(true);
                tag.setMaxWidth(width - 10);
                flow.getChildren().add(tag);
            }
        }
        cell.getChildren().add(flow);
        return cell;
    }

    /**
     * For fixed cells, min, pref and max widths are all set to the same value, so neither the HBox
     * nor the content can resize the cell. This keeps header and body columns aligned. A growing
     * cell gets Priority.ALWAYS and an unbounded max width instead.
     */
    private VBox createCell(double width, boolean grow, Pos alignment, Insets padding) {
        VBox cell = new VBox(2);
        cell.setAlignment(alignment);
        cell.setPadding(padding);
        cell.getStyleClass().add("gods-cell");
        if (grow) {
            HBox.setHgrow(cell, Priority.ALWAYS);
            cell.setMaxWidth(Double.MAX_VALUE);
        } else {
            cell.setPrefWidth(width);
            cell.setMinWidth(width);
            cell.setMaxWidth(width);
        }
        return cell;
    }

    private VBox buildHeaderCell(String text, double width) {
        return createHeaderCell(text, width, false);
    }

    /**
     * Header cells use more vertical and horizontal padding than body cells, and they add a header
     * style class on top of the shared cell class.
     */
    private VBox createHeaderCell(String text, double width, boolean grow) {
        VBox cell = createCell(width, grow, Pos.CENTER, new Insets(5, 8, 5, 8));
        cell.getStyleClass().add("gods-cell-header");
        Label label = new Label(text);
        label.getStyleClass().addAll("wx-gz-12", "wx-gz-bold", "text-primary");
        cell.getChildren().add(label);
        return cell;
    }
}
