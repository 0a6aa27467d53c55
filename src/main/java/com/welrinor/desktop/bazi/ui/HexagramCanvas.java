/*
 * Draws six yao lines onto a Canvas from a list of YaoLine values kept in top-to-bottom order.
 * Data comes in through setYaos or through setHexagram, which reverses a bottom-first bits list.
 * Each data change, resize or scene attachment triggers a full redraw in drawHexagram. Colours are
 * looked up again from CSS properties on each redraw once the canvas is in a scene, and the
 * built-in constants are used until then. Static helpers turn JSON, comma-separated names and a
 * two-trigram name into the bits and label lists those setters take.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.util.CssColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * 六爻卦象 Canvas 渲染
 * 
 * 视觉效果：
 * - 按列表顺序从上到下绘制6爻（setHexagram/buildYaos 构建时第6爻在顶，第1爻在底）
 * - 阳爻：一条实线；阴爻：左右两段线（每段40%长度）
 * - 动爻：使用动爻颜色（默认 #D32F2F）
 * - 选中高亮：圆角矩形底色（12%不透明度）+ 边框（35%不透明度）
 * - 爻名标签：灰色（#757575）文字，动爻用动爻颜色，在横线右侧显示
 * - 标签仅在横线右侧空间 >= 50px 时显示
 * 
 */
public class HexagramCanvas extends Canvas {

    /** 默认布局参数 */
    private static final double DEFAULT_MARGIN = 12;
    private static final double STROKE_WIDTH = 2;
    /**
     * Fraction of the canvas width each line spans, centred horizontally.
     */
    private static final double DEFAULT_WIDTH_RATIO = 0.65;
    private static final double DEFAULT_GAP = 12;
    private static final Color LINE_COLOR         = Color.web("#212121");
    /**
     * Default colour for moving lines and for their labels.
     */
    private static final Color YANG_COLOR        = Color.web("#D32F2F");
    /**
     * Default colour for labels of lines that are not moving.
     */
    private static final Color AGE_COLOR         = Color.web("#757575");
    /**
     * The second argument is alpha, giving the 12% highlight fill and the 35% border.
     */
    private static final Color SELECTED_BG       = Color.web("#1B2A6B", 0.12);
    private static final Color SELECTED_BORDER   = Color.web("#1B2A6B", 0.35);

    /** 当前6爻数据，按从上到下的绘制顺序 */
    private List<YaoLine> yaos = new ArrayList<>();
    private boolean showNames = false;

    /** 紧凑模式（更小的标签字号） */
    private boolean compact = false;

    /** 自定义布局参数 */
    private double widthRatio = DEFAULT_WIDTH_RATIO;
    /**
     * Used as both top and bottom padding around the six lines.
     */
    private double topMargin = DEFAULT_MARGIN;

    /**
     * Current drawing colours; refreshColors overwrites them on each redraw while the canvas is in
     * a scene.
     */
    private Color lineColor = LINE_COLOR;
    private Color movingLineColor = YANG_COLOR;
    private Color ageColor = AGE_COLOR;
    private Color selectedFill = SELECTED_BG;
    private Color selectedStroke = SELECTED_BORDER;

    /**
     * Changes the layout without redrawing; call refresh() afterwards to see it.
     */
    public void setLayout(double ratio, double top) {
        this.widthRatio = ratio;
        this.topMargin = top;
    }

    /**
     * 一条爻线的绘制数据
     */
    public static class YaoLine {
        /**
         * True draws one solid line; false draws two segments with a gap.
         */
        public final boolean yang;
        /**
         * Any value above zero counts as moving; buildYaos and setHexagram only produce 0 or 1.
         */
        public final int moving;
        public final boolean selected;
        /**
         * Null or empty labels are skipped when drawing.
         */
        public final String label;

        public YaoLine(boolean yang, int moving, boolean selected, String label) {
            this.yang = yang;
            this.moving = moving;
            this.selected = selected;
            this.label = label;
        }
    }

    public HexagramCanvas(double width, double height) {
        super(width, height);

        // 监听尺寸变化重绘
        widthProperty().addListener(o -> drawHexagram());
        heightProperty().addListener(o -> drawHexagram());

        // Redraw on scene attachment so refreshColors, which does nothing without a scene, can
        // pick up stylesheet colours.
        sceneProperty().addListener((obs, o, n) -> {
            if (n != null) drawHexagram();
        });

        // Makes clicks anywhere inside the canvas bounds hit it, not only on painted pixels.
        setPickOnBounds(true);
    }

    /**
     * 设置6爻数据并绘制
     * 
     * @param yaos  6爻数据，按从上到下的绘制顺序
     * @param showNames 是否显示爻名标签
     * @param compact 紧凑模式（更小的标签字号）
     */
    public void setYaos(List<YaoLine> yaos, boolean showNames, boolean compact) {
        // The list is stored by reference; null becomes an empty list, which leaves the canvas
        // blank.
        this.yaos = yaos != null ? yaos : new ArrayList<>();
        this.showNames = showNames;
        this.compact = compact;
        drawHexagram();
    }

    /**
     * Redraws with the current state, for use after setLayout or a change to the stored list.
     */
    public void refresh() {
        drawHexagram();
    }

    /**
     * 从 bits/movingIndex/names 构建 YaoLine 列表并绘制
     */
    public void setHexagram(List<Integer> bits, int movingIndex, List<String> names, boolean compact) {
        // bits and names are bottom-first, so index 0 is the first yao; looping from 5 down to 0
        // builds the top-first list drawHexagram expects.
        List<YaoLine> list = new ArrayList<>(6);
        // Null bits leave the list empty, so the canvas is only cleared.
        if (bits != null) {
            for (int i = 5; i >= 0; i--) {
                int b = i < bits.size() ? bits.get(i) : 0;
                String label = names != null && i < names.size() ? names.get(i) : null;
                // Missing bits count as yin, and any value other than 1 is yin; movingIndex is a
                // bottom-first index, so bits [1,0,0,0,0,0] with movingIndex 0 draws a solid,
                // moving-coloured bottom line, and a value outside 0..5 marks none.
                list.add(new YaoLine(b == 1, i == movingIndex ? 1 : 0, false, label));
            }
        }
        // Labels are switched on whenever a names list is given, even if its entries are empty.
        setYaos(list, names != null, compact);
    }

    private void drawHexagram() {
        refreshColors();
        GraphicsContext gc = getGraphicsContext2D();
        double w = getWidth();
        double h = getHeight();
        // The canvas is cleared before the size check, so too few lines leave it blank rather than
        // stale.
        gc.clearRect(0, 0, w, h);

        // Fewer than six entries draw nothing; entries after the sixth are ignored.
        if (yaos == null || yaos.size() < 6) return;

        // For example w = 200 and ratio 0.65 give lineWidth 130, lineX 35 and lineEnd 165.
        double lineWidth = w * widthRatio;
        double lineX = (w - lineWidth) / 2;
        double lineEnd = lineX + lineWidth;

        double topPadding = topMargin;
        double bottomPadding = topMargin;
        double totalHeight = h - topPadding - bottomPadding;
        // Six lines have five gaps, so the first line sits at topMargin and the last at h -
        // topMargin; h = 132 with margin 12 gives a spacing of 21.6.
        double yaoSpacing = totalHeight / 5;

        double labelFontSize = compact ? 8 : 10;

        for (int i = 0; i < 6; i++) {
            YaoLine yao = yaos.get(i);
            double y = topPadding + i * yaoSpacing;

            boolean isYang = yao.yang;
            boolean isMoving = yao.moving > 0;

            // 选中高亮底色
            if (yao.selected) {
                gc.setFill(selectedFill);
                // The highlight reaches 10px past each end of the line and is 16px tall, centred
                // on the line's y.
                gc.fillRoundRect(lineX - 10, y - 8, lineWidth + 20, 16, 6, 6);
                gc.setStroke(selectedStroke);
                gc.setLineWidth(1);
                gc.strokeRoundRect(lineX - 10, y - 8, lineWidth + 20, 16, 6, 6);
            }

            if (isYang) {
                gc.setStroke(isMoving ? movingLineColor : lineColor);
                gc.setLineWidth(STROKE_WIDTH);
                // Round caps stretch the solid line by half the stroke width at each end; yin
                // segments use butt caps so their gap keeps its exact width.
                gc.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
                gc.strokeLine(lineX, y, lineEnd, y);
            } else {
                double gapRatio = 0.2;
                // The gap is 20% of the width and each segment 40%: with lineWidth 130 the
                // segments are 52 long and the gap 26.
                double segLen = (lineWidth - lineWidth * gapRatio) / 2;
                gc.setStroke(isMoving ? movingLineColor : lineColor);
                gc.setLineWidth(STROKE_WIDTH);
                gc.setLineCap(javafx.scene.shape.StrokeLineCap.BUTT);
                gc.strokeLine(lineX, y, lineX + segLen, y);
                gc.strokeLine(lineEnd - segLen, y, lineEnd, y);
            }

            // 爻名标签
            if (showNames && yao.label != null && !yao.label.isEmpty()) {
                // Labels start 6px after the line and need at least 50px more; with w = 200 and
                // lineEnd 165 there are only 29px, so no labels are drawn.
                double rightSpace = w - lineEnd - 6;
                if (rightSpace >= 50) {
                    gc.setFill(isMoving ? movingLineColor : ageColor);
                    gc.setFont(Font.font("System", FontWeight.BOLD, labelFontSize));
                    // The text baseline is 4px below the line's y.
                    gc.fillText(yao.label, lineEnd + 6, y + 4);
                }
            }
        }
    }

    private void refreshColors() {
        // Without a scene the previous colours stay, which are the constants until the first
        // styled redraw.
        if (getScene() == null) return;
        // Each lookup passes the matching constant as its default.
        lineColor = CssColors.resolveCssColor(this, "-welrinor-gua-yao-line", LINE_COLOR);
        movingLineColor = CssColors.resolveCssColor(this, "-welrinor-gua-yuandang", YANG_COLOR);
        ageColor = CssColors.resolveCssColor(this, "-welrinor-gua-age", AGE_COLOR);
        selectedFill = CssColors.resolveCssColor(this, "-welrinor-gua-selected-bg", SELECTED_BG);
        selectedStroke = CssColors.resolveCssColor(this, "-welrinor-gua-selected-border", SELECTED_BORDER);
    }

    // ========== 静态工具方法 ==========

    /** 从 bits + movingIndex + names 构建 yaos 列表 */
    public static List<YaoLine> buildYaos(List<Integer> bits, int movingIndex, List<String> names) {
        // Same bottom-to-top reversal as setHexagram, but bits must not be null here.
        List<YaoLine> list = new ArrayList<>(6);
        for (int i = 5; i >= 0; i--) {
            int b = i < bits.size() ? bits.get(i) : 0;
            String label = names != null && i < names.size() ? names.get(i) : null;
            list.add(new YaoLine(b == 1, i == movingIndex ? 1 : 0, false, label));
        }
        return list;
    }

    /** 解析 yaoList 数据 */
    public static List<Integer> parseYaoList(JsonNode obj) {
        // Uses "yaoList" and falls back to "yao" when it is absent or not an array.
        JsonNode yaoList = obj != null ? obj.get("yaoList") : null;
        if (yaoList == null || !yaoList.isArray()) {
            yaoList = obj != null ? obj.get("yao") : null;
        }
        List<Integer> result = new ArrayList<>(6);
        if (yaoList != null && yaoList.isArray()) {
            // Reads at most six entries; non-numeric ones become 0, and short input is padded, so
            // [1,1] becomes [1,1,0,0,0,0].
            for (int i = 0; i < yaoList.size() && i < 6; i++) {
                result.add(yaoList.get(i).asInt(0));
            }
        }
        while (result.size() < 6) result.add(0);
        return result;
    }

    /** 爻名列表解析 */
    public static List<String> parseYaoNames(String nameStr) {
        List<String> result = new ArrayList<>(6);
        if (nameStr == null || nameStr.isEmpty()) {
            for (int i = 0; i < 6; i++) result.add("");
            return result;
        }
        // Parts without "-" become empty labels; more than six parts are all kept, though
        // setHexagram reads only indices 0 to 5. For example "a-b, c" gives ["a-b", "", "", "",
        // "", ""].
        String[] parts = nameStr.split(",");
        for (String p : parts) {
            String trimmed = p.trim();
            result.add(trimmed.contains("-") ? trimmed : "");
        }
        while (result.size() < 6) result.add("");
        return result;
    }

    /** 由两个卦名推算6爻 bits（先第二个卦名，后第一个卦名） */
    public static List<Integer> trigramsToBits(String trigrams) {
        if (trigrams == null || trigrams.length() < 2) {
            // Null or too-short input gives three 0 bits below and three 1 bits above.
            return List.of(0, 0, 0, 1, 1, 1);
        }
        // Each trigram's bits are listed bottom line first, the same order as the hexagram bits.
        Map<String, List<Integer>> map = new HashMap<>();
        map.put("乾", List.of(1, 1, 1));
        map.put("坤", List.of(0, 0, 0));
        map.put("震", List.of(1, 0, 0));
        map.put("巽", List.of(0, 1, 1));
        map.put("坎", List.of(0, 1, 0));
        map.put("离", List.of(1, 0, 1));
        map.put("艮", List.of(0, 0, 1));
        map.put("兑", List.of(1, 1, 0));

        // The first character is the upper trigram and the rest is the lower one; the lower bits
        // go first because index 0 is the bottom, so "乾坤" gives [0,0,0,1,1,1]. An unknown name, or
        // a lower part longer than one character, counts as three 0 bits.
        String upperName = trigrams.substring(0, 1);
        String lowerName = trigrams.substring(1);
        List<Integer> lower = map.getOrDefault(lowerName, List.of(0, 0, 0));
        List<Integer> upper = map.getOrDefault(upperName, List.of(0, 0, 0));
        List<Integer> bits = new ArrayList<>();
        bits.addAll(lower);
        bits.addAll(upper);
        return bits;
    }
}
