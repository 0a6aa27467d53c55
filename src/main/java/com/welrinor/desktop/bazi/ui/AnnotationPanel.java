/*
 * Builds editable annotation cells for the fortune timeline and stores their text per owner and
 * chart. Each public cell factory turns its time coordinates into a string key and a Level.
 * buildCell then loads the current text, sizes a TextArea to that text, and wires it to save on
 * focus loss or a plain Enter. Loading and saving both go through the FeedbackStore singleton with
 * the same ownerId and chartKey. All of a chart's annotations therefore live in one FeedbackData
 * record, split by annotationsFor into one map per level.
 */
package com.welrinor.desktop.bazi.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.model.FeedbackData;
import com.welrinor.desktop.storage.FeedbackStore;
import com.welrinor.desktop.util.JsonUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * 按运势层级生成批注格。
 * <ul>
 *   <li>十年：键 = 大运序号（从 0 起）</li>
 *   <li>流年：键 = 年份</li>
 *   <li>流月：键 = "year#month"</li>
 *   <li>流日：键 = "year-month-day"</li>
 *   <li>流时：键 = "year-month-day#hour"</li>
 * </ul>
 *
 * <p>批注编辑：TextArea 失去焦点或按回车（不按 Shift）时保存到 FeedbackStore。</p>
 */
public class AnnotationPanel {

    /** 默认格宽 140；批注文字的换行宽度 120。 */
    public static final double CELL_WIDTH = 140;
    public static final double WRAP_WIDTH = 120;

    /**
     * Level picks which FeedbackData map a key lives in, so a decade key "3" and a year key "3"
     * never collide.
     */
    private enum Level { DECADE, YEAR, MONTH, DAY, HOUR }

    /**
     * Stamped into updatedAt on every write that actually happens, with second resolution and a
     * 24-hour clock.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Together with chartKey, this picks the single FeedbackData record that every cell of this
     * panel reads and writes.
     */
    private final String ownerId;
    private final String chartKey;
    /**
     * When true, cells are not editable and show no prompt text.
     */
    private final boolean readOnly;
    private final String scope;

    public AnnotationPanel(String ownerId, JsonNode chart) {
        // Defaults to an editable panel with an empty scope.
        this(ownerId, chart, false, "");
    }

    public AnnotationPanel(String ownerId, JsonNode chart, boolean readOnly) {
        this(ownerId, chart, readOnly, "");
    }

    /**
     * @param scope  作用域（仅保存，当前不参与批注键）
     */
    public AnnotationPanel(String ownerId, JsonNode chart, boolean readOnly, String scope) {
        this.ownerId = ownerId;
        // A null scope is normalised to "", so the field is never null.
        this.scope = scope == null ? "" : scope;
        // Computed once here, so every cell built by this panel shares the same record key even if
        // the chart node changes later.
        this.chartKey = chartKeyOf(chart);
        this.readOnly = readOnly;
    }

    /** 构造十年（小运）批注格。 */
    public VBox decadeCell(int decadeIndex) {
        return decadeCell(decadeIndex, CELL_WIDTH, WRAP_WIDTH);
    }

    /** 构造十年批注格，可自定义尺寸。 */
    public VBox decadeCell(int decadeIndex, double cellWidth, double wrapWidth) {
        return buildCell(String.valueOf(decadeIndex), Level.DECADE, cellWidth, wrapWidth);
    }

    /** 构造流年批注格。 */
    public VBox yearCell(int year) {
        return yearCell(year, CELL_WIDTH, WRAP_WIDTH);
    }

    /** 构造流年批注格，可自定义尺寸。 */
    public VBox yearCell(int year, double cellWidth, double wrapWidth) {
        return buildCell(String.valueOf(year), Level.YEAR, cellWidth, wrapWidth);
    }

    /** 构造流月批注格。 */
    public VBox monthCell(int year, int month) {
        return monthCell(year, month, CELL_WIDTH, WRAP_WIDTH);
    }

    /** 构造流月批注格，可自定义尺寸。 */
    public VBox monthCell(int year, int month, double cellWidth, double wrapWidth) {
        // Months are not zero-padded: monthCell(2024, 3) gives key "2024#3".
        return buildCell(year + "#" + month, Level.MONTH, cellWidth, wrapWidth);
    }

    /** 构造流日批注格。键 = "year-month-day"。 */
    public VBox dayCell(int year, int month, int day) {
        return dayCell(year, month, day, CELL_WIDTH, WRAP_WIDTH);
    }

    /** 构造流日批注格，可自定义尺寸。 */
    public VBox dayCell(int year, int month, int day, double cellWidth, double wrapWidth) {
        // For example, dayCell(2024, 3, 5) gives key "2024-3-5".
        return buildCell(year + "-" + month + "-" + day, Level.DAY, cellWidth, wrapWidth);
    }

    /** 构造流时批注格。键 = "year-month-day#hour"。 */
    public VBox hourCell(int year, int month, int day, int hour) {
        return hourCell(year, month, day, hour, CELL_WIDTH, WRAP_WIDTH);
    }

    public VBox hourCell(int year, int month, int day, int hour, double cellWidth, double wrapWidth) {
        // For example, hourCell(2024, 3, 5, 14) gives key "2024-3-5#14".
        return buildCell(year + "-" + month + "-" + day + "#" + hour, Level.HOUR, cellWidth, wrapWidth);
    }

    /** 八字指纹——用四柱做 key。 */
    public static String chartKeyOf(JsonNode chart) {
        // Concatenates the eight stem and branch texts in year, month, day, hour order. Charts
        // with the same four pillars therefore share one annotation record.
        try {
            JsonNode bazi = chart.path("eightChar");
            // A chart without eightChar falls back to the shared "default" key.
            if (bazi == null || bazi.isMissingNode()) return "default";
            String ss = JsonUtils.getText(bazi, "yearStem") + JsonUtils.getText(bazi, "yearBranch")
                      + (JsonUtils.getText(bazi, "monthStem") + JsonUtils.getText(bazi, "monthBranch"))
                      + (JsonUtils.getText(bazi, "dayStem") + JsonUtils.getText(bazi, "dayBranch"))
                      + (JsonUtils.getText(bazi, "hourStem") + JsonUtils.getText(bazi, "hourBranch"));
            // An all-empty concatenation, or any exception (for example a null chart failing at
            // path), also yields "default".
            return ss.isEmpty() ? "default" : ss;
        } catch (Exception e) { return "default"; }
    }

    private VBox buildCell(String key, Level level, double cellWidth, double wrapWidth) {
        VBox cell = new VBox(2);
        cell.setAlignment(Pos.TOP_LEFT);
        cell.setPadding(new Insets(2, 3, 2, 3));
        cell.getStyleClass().add("gods-cell");
        // Setting pref, min and max to the same value pins the cell to exactly cellWidth.
        cell.setPrefWidth(cellWidth);
        cell.setMinWidth(cellWidth);
        cell.setMaxWidth(cellWidth);

        // Read once when the cell is built; later store changes made elsewhere appear only when
        // the cell is rebuilt.
        String annotation = loadAnnotation(key, level);
        TextArea ta = new TextArea(annotation);
        ta.setEditable(!readOnly);
        ta.setWrapText(true);
        ta.setPromptText(readOnly ? "" : "批注…");
        ta.getStyleClass().add("gods-annotation");
        ta.setMaxWidth(Double.MAX_VALUE);

        // 按文本测量高度（按 wrapWidth 换行），内容变化时重新计算
        fitHeight(ta, wrapWidth);
        // Re-measures on every text change, so the area grows or shrinks while the user types.
        ta.textProperty().addListener((obs, o, n) -> fitHeight(ta, wrapWidth));

        // 失去焦点保存
        ta.focusedProperty().addListener((obs, was, isFocused) -> {
            // The listener fires on both focus gain and focus loss; only the change to unfocused
            // saves.
            if (!isFocused) saveAnnotation(key, level, ta.getText());
        });
        // 回车（不按 Shift）保存并移开焦点
        ta.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && !e.isShiftDown()) {
                // Consuming the event stops the plain Enter from travelling further; Shift+Enter
                // is left alone.
                e.consume();
                saveAnnotation(key, level, ta.getText());
                // Moving focus to the scene root makes the area lose focus and save again. That
                // second call returns early because the stored text now matches.
                if (ta.getScene() != null) ta.getScene().getRoot().requestFocus();
            }
        });

        cell.getChildren().add(ta);
        return cell;
    }

    private String loadAnnotation(String key, Level level) {
        try {
            FeedbackData data = FeedbackStore.getInstance().loadWithLegacy(ownerId, chartKey);
            // A missing record, or any failure below, shows an empty cell so the prompt appears.
            if (data == null) return "";
            Map<String, String> bucket = annotationsFor(data, level);
            return bucket.getOrDefault(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    private void saveAnnotation(String key, Level level, String newText) {
        // Text is trimmed, so whitespace-only input counts as empty and deletes the entry.
        String text = (newText == null) ? "" : newText.trim();
        try {
            // The record is reloaded on each save instead of cached. Edits saved by other cells in
            // the meantime are kept.
            FeedbackData data = FeedbackStore.getInstance().loadWithLegacy(ownerId, chartKey);
            boolean created = false;
            if (data == null) {
                data = FeedbackData.create(ownerId, chartKey);
                created = true;
            }
            Map<String, String> bucket = annotationsFor(data, level);
            String old = bucket.getOrDefault(key, "");
            // A freshly created record is written even when the text is empty. Blurring an empty
            // cell for a chart with no record therefore creates one.
            if (!created && text.equals(old)) return; // 没改动，不写入
            // Empty text removes the key instead of storing "", so cleared cells leave no entry
            // behind.
            if (text.isEmpty()) bucket.remove(key);
            else bucket.put(key, text);
            data.setUpdatedAt(LocalDateTime.now().format(TIMESTAMP_FORMAT));
            FeedbackStore.getInstance().save(data);
        } catch (Exception e) {
            // A failure only shows an error alert; the edit stays in the TextArea and is not
            // retried.
            new Alert(Alert.AlertType.ERROR, "批注保存失败：" + e.getMessage()).show();
        }
    }

    /**
     * saveAnnotation changes the returned map in place before saving data. It therefore relies on
     * these getters returning the record's own maps. YEAR is reached through the default branch.
     */
    private Map<String, String> annotationsFor(FeedbackData data, Level level) {
        switch (level) {
            case DECADE: return data.getDecadeAnnotations();
            case MONTH:  return data.getMonthAnnotations();
            case DAY:    return data.getDayAnnotations();
            case HOUR:   return data.getHourAnnotations();
            default:     return data.getYearAnnotations();
        }
    }

    /**
     * 按批注内容测量实际渲染高度并就地设定格高。
     *
     * <p>用离屏 {@link Text}（字号 12，按给定宽度换行）测量批注的像素高度，
     * 再叠加上下留白，最低 28。</p>
     */
    private void fitHeight(TextArea ta, double wrapWidth) {
        final double MIN_HEIGHT = 28;
        final double PADDING = 14;   // gods-annotation 上下留白
        String content = ta.getText();
        // An empty text is measured as a single space, so an empty area still gets one line of
        // height instead of zero.
        Text probe = new Text(content == null || content.isEmpty() ? " " : content);
        probe.setFont(javafx.scene.text.Font.font(12));
        probe.setWrappingWidth(wrapWidth);
        double textHeight = probe.getLayoutBounds().getHeight();
        // Worked example: a probe height of 16.2 rounds up to 17, plus 14 gives 31. Anything that
        // yields less than 28 is clamped to 28.
        double h = Math.max(MIN_HEIGHT, Math.ceil(textHeight) + PADDING);
        // Pinning pref, min and max stops the surrounding layout from stretching or squeezing the
        // area.
        ta.setPrefHeight(h);
        ta.setMinHeight(h);
        ta.setMaxHeight(h);
    }
}
