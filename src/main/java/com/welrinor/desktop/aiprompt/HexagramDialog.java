/*
 * Shows one non-modal window for browsing the hexagrams: a searchable list on the left, a middle
 * column with title, subtitle, picture, line drawing and summary, and a read-only text area on the
 * right holding the assembled classical text. The first show builds the window and keeps its
 * controls in static fields; later calls only bring it to the front and select the requested name.
 * Changing the list selection calls updateDetails, which fills every panel from data loaded by
 * ZhouyiText, GuaExplanations and KnowledgeCache. Hiding the window nulls all static fields, so
 * the next show builds a fresh window. buildDetailText is public and loads its own data, so it
 * also works while no window is open.
 */
package com.welrinor.desktop.aiprompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.bazi.ui.ChineseAlmanac;
import com.welrinor.desktop.bazi.ui.HexagramCanvas;

import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class HexagramDialog {
    /**
     * Category key passed to KnowledgeCache.getUsableSet; findRecord scans only the entries of
     * this category.
     */
    private static final String GUA_KEY = "gua64";
    /**
     * Maps the nature character that begins each half of a name to its trigram character, e.g. 水雷屯
     * gives 水→坎 and 雷→震. Only these eight keys are recognized.
     */
    private static final Map<Character, Character> TRIGRAM_CHARS = Map.of(
            '天', '乾', '泽', '兑', '火', '离', '雷', '震',
            '风', '巽', '水', '坎', '山', '艮', '地', '坤');

    /**
     * These references are assigned together once the window is built and cleared together when it
     * hides. updateDetails uses titleLabel being null to tell that no window exists.
     */
    private static Stage dialogStage;
    private static TextField searchField;
    private static ListView<String> hexagramList;
    private static Label titleLabel, subtitleLabel, summaryLabel;
    private static StackPane imageHolder, symbolHolder;
    private static TextArea detailArea;
    /**
     * Despite its name, this holds the full detail text last put into detailArea, not a hexagram
     * name. The focus listener compares it with a fresh build. It is "" after a null selection and
     * null once the window is closed.
     */
    private static String shownName;  // 当前显示的详情文本，用于检测变化

    // 卦名列表（保持周易顺序以正确显示序号）
    static List<String> hexagramNames;

    private HexagramDialog() {}

    public static void show() { show(null); }

    /**
     * The three data loads run on every call, even when a window already exists. In that case the
     * window is only raised and re-selected, so a null or unknown presetName leaves the current
     * selection unchanged.
     */
    public static synchronized void show(String presetName) {
        com.welrinor.desktop.api2.ZhouyiText.load();
        com.welrinor.desktop.api2.GuaExplanations.load();
        KnowledgeCache.ensureLoaded();

        if (dialogStage != null) {
            dialogStage.toFront();
            // 定位到指定卦
            selectHexagram(presetName);
            return;
        }

        hexagramNames = com.welrinor.desktop.api2.ZhouyiText.getHexagramNames();
        // With no names loaded, nothing is built and no window opens.
        if (hexagramNames.isEmpty()) return;

        Label title = new Label("六十四卦大全");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.getStyleClass().add("text-theme");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox head = new HBox(10, title, spacer);
        head.setAlignment(Pos.CENTER_LEFT);

        // The edit button is added only for admin users and opens the knowledge editor on the
        // hexagram category.
        if (com.welrinor.desktop.model.AppState.getInstance().isAdmin()) {
            Button editBtn = new Button("管理编辑");
            editBtn.getStyleClass().add("btn-ghost");
            editBtn.setOnAction(e -> KnowledgeEditor.open(
                    KnowledgeDetailDialog.KnowledgeCategory.GUA64));
            head.getChildren().add(editBtn);
        }
        head.setPadding(new Insets(12, 16, 8, 16));

        TextField search = new TextField();
        search.setPromptText("搜索卦名（如 屯、水雷屯）");
        search.getStyleClass().add("dlg-field");

        // FXCollections.observableList is backed by hexagramNames itself, so the list and the
        // numbering share one source. The predicate does a substring match on the trimmed query,
        // and a blank query keeps every item. For example, typing " 雷 " keeps every name
        // containing 雷.
        ObservableList<String> allItems = FXCollections.observableList(hexagramNames);
        FilteredList<String> items = new FilteredList<>(allItems, s -> true);
        search.textProperty().addListener((obs, o, n) -> items.setPredicate(item ->
                n == null || n.isBlank() || item.contains(n.trim())));

        ListView<String> list = new ListView<>(items);
        list.getStyleClass().add("text-base");
        list.setPrefWidth(200);
        list.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty || s == null) {
                    setText(null);
                } else {
                    // The index comes from the full list, not the filtered one, so numbers stay
                    // fixed while searching. The name at position 3 shows as " 3. name" in every
                    // view.
                    int idx = hexagramNames.indexOf(s) + 1;
                    setText(String.format("%2d. %s", idx, s));
                }
            }
        });

        VBox left = new VBox(8, search, list);
        left.setPadding(new Insets(12, 0, 16, 16));
        left.setPrefWidth(210);
        VBox.setVgrow(list, Priority.ALWAYS);

        Label t = new Label();
        t.getStyleClass().addAll("text-theme", "text-bold", "text-lg");
        Label sub = new Label();
        sub.getStyleClass().addAll("text-secondary", "text-sm");
        StackPane imgBox = new StackPane();
        // Pinned to 140×140, the same size createSymbolImage decodes images to, so the frame does
        // not resize between hexagrams.
        imgBox.setPrefSize(140, 140); imgBox.setMinSize(140, 140); imgBox.setMaxSize(140, 140);
        imgBox.getStyleClass().add("lg-gua-frame");
        StackPane symbolBox = new StackPane();
        symbolBox.setPrefSize(132, 108);
        symbolBox.setAlignment(Pos.CENTER);
        Label sum = new Label();
        sum.setWrapText(true); sum.setPrefWidth(140);
        sum.getStyleClass().addAll("text-secondary", "text-sm");

        VBox mid = new VBox(8, t, sub, imgBox, symbolBox, sum);
        mid.setPadding(new Insets(12, 10, 12, 4));
        mid.setAlignment(Pos.TOP_CENTER);
        mid.setPrefWidth(162);

        TextArea right = new TextArea();
        right.setEditable(false);
        right.setWrapText(true);
        right.getStyleClass().addAll("gua-detail-text", "text-base");
        VBox.setVgrow(right, Priority.ALWAYS);

        // 用VBox包裹TextArea使其完整填充
        VBox rightWrap = new VBox(right);
        rightWrap.setPadding(new Insets(12, 16, 16, 10));
        HBox.setHgrow(rightWrap, Priority.ALWAYS);

        // Every selection change, including a null selection when filtering removes the selected
        // item, goes through updateDetails.
        list.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> updateDetails(n));

        HBox split = new HBox(10, left, mid, rightWrap);
        split.setPrefSize(880, 600);
        VBox.setVgrow(split, Priority.ALWAYS);

        VBox root = new VBox(0, head, split);

        Stage stage = new Stage();
        stage.setTitle("六十四卦大全");
        stage.initModality(Modality.NONE);

        Scene scene = new Scene(root, 880, 600);
        scene.getStylesheets().addAll(com.welrinor.desktop.util.ThemeManager.buildStylesheetUrls());
        stage.setScene(scene);
        com.welrinor.desktop.util.AppIcons.applyAppIcon(stage);
        // Clearing the statics on hide makes the next show build a new window instead of raising a
        // hidden one.
        stage.setOnHidden(e -> {
            dialogStage = null; searchField = null; hexagramList = null;
            titleLabel = null; subtitleLabel = null; summaryLabel = null;
            imageHolder = null; symbolHolder = null; detailArea = null; shownName = null;
        });

        // Assigned before the initial selection below, because that selection fires updateDetails,
        // which would return early while titleLabel is still null.
        searchField = search; hexagramList = list;
        titleLabel = t; subtitleLabel = sub; summaryLabel = sum;
        imageHolder = imgBox; symbolHolder = symbolBox; detailArea = right;

        // 窗口重新获得焦点时，若当前卦的详情内容已变化则刷新
        stage.focusedProperty().addListener((obs, was, now) -> {
            // On each focus gain the whole text is rebuilt and compared with what is shown. Data
            // changed while the window was unfocused then appears without reselecting the item.
            if (Boolean.TRUE.equals(now) && dialogStage != null) {
                String selected = list.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    String fresh = buildDetailText(selected);
                    if (!fresh.equals(shownName)) updateDetails(selected);
                }
            }
        });

        // Set before show so that the focus listener's dialogStage check passes once the stage
        // gains focus.
        dialogStage = stage;
        stage.show();

        // 定位到指定卦或默认第一卦
        if (presetName != null && hexagramNames.contains(presetName)) {
            list.getSelectionModel().select(presetName);
        } else {
            list.getSelectionModel().selectFirst();
        }
    }

    /** 在已打开的对话框中按卦名定位并展示 */
    private static void selectHexagram(String name) {
        if (hexagramList == null || name == null) return;
        // 清空搜索以确保目标卦名在列表中
        if (searchField != null && !searchField.getText().isBlank()) {
            // Clearing the query resets the filter to all items, so the target name is present in
            // the list when it is selected.
            searchField.setText("");
        }
        hexagramList.getSelectionModel().select(name);
    }

    private static void updateDetails(String name) {
        // Returns without effect when no window exists. The null branch blanks every panel.
        if (titleLabel == null) return;
        if (name == null) {
            titleLabel.setText(""); subtitleLabel.setText(""); summaryLabel.setText("");
            imageHolder.getChildren().clear(); symbolHolder.getChildren().clear();
            detailArea.setText(""); shownName = "";
            return;
        }

        // For a listed name, idx runs from 1 to 64, e.g. 23 gives the subtitle 周易第二十三卦.
        int idx = hexagramNames.indexOf(name) + 1;
        titleLabel.setText(name);
        subtitleLabel.setText("周易第" + toChineseNumeral(idx) + "卦");

        // 摘要：优先知识库条目自身的 description，其次内置卦注释
        KnowledgeCache.KnowledgeEntry r = findRecord(name);
        // A description that is blank or whitespace-only counts as missing, and then the built-in
        // comment is used, or "" if there is none.
        String summary = (r != null && r.description != null && !r.description.isBlank())
                ? r.description
                : ChineseAlmanac.hexagramComments.getOrDefault(name, "");
        summaryLabel.setText(summary);

        // 卦象图片面板
        imageHolder.getChildren().clear();
        // Both holders are cleared before refilling, so each holds at most one child. A name with
        // no trigram key leaves the symbol holder empty.
        imageHolder.getChildren().add(createSymbolImage(name));

        // 卦象图形
        symbolHolder.getChildren().clear();
        HexagramCanvas g = buildGraphic(name);
        if (g != null) symbolHolder.getChildren().add(g);

        // 右侧：卦辞+彖传+象曰+爻辞+先天卦+后天卦+流年卦
        shownName = buildDetailText(name);
        detailArea.setText(shownName);
        // Resets the scroll so a newly selected hexagram starts at the top instead of keeping the
        // previous scroll position.
        detailArea.setScrollTop(0);
    }

    /** 创建卦象图片 — 加载图片资源，无则显示占位 */
    private static Node createSymbolImage(String name) {
        // A blank name yields "" and skips the resource lookup. A missing resource, an exception
        // while reading, or a decode error all lead to the placeholder label.
        String picName = imageResourceName(name);
        Image img = null;
        if (!picName.isEmpty()) {
            // The stream is closed by try-with-resources. The image is decoded scaled to fit
            // within 140×140, keeping its aspect ratio and using smooth filtering.
            try (java.io.InputStream is = HexagramDialog.class.getResourceAsStream("/knowledge/pics/" + picName + ".png")) {
                if (is != null) img = new Image(is, 140, 140, true, true);
            } catch (Exception ignored) {}
        }
        if (img != null && !img.isError()) {
            ImageView iv = new ImageView(img);
            iv.setPreserveRatio(true);
            iv.setFitWidth(140); iv.setFitHeight(140);
            iv.setSmooth(true);
            return iv;
        }
        // 占位
        Label placeholder = new Label("卦图");
        placeholder.getStyleClass().addAll("text-secondary", "text-base");
        return placeholder;
    }

    /** 卦名映射到png文件名 */
    private static String imageResourceName(String gua) {
        if (gua == null || gua.trim().isEmpty()) return "";
        // Only these three names map to a different file name. Every other name is used unchanged
        // as the file name.
        return switch (gua) {
            case "天地泰" -> "地天泰";
            case "天山遯" -> "天山遁";
            case "地天否" -> "天地否";
            default -> gua;
        };
    }

    /** 构建卦象Canvas图形 — 上卦3爻 + 下卦3爻 */
    private static HexagramCanvas buildGraphic(String name) {
        // A name without a recognized trigram pair gets no graphic.
        String tri = trigramKey(name);
        if (tri == null) return null;
        List<Integer> bits = HexagramCanvas.trigramsToBits(tri);
        HexagramCanvas hc = new HexagramCanvas(116, 108);
        // 按索引从5到0倒序添加各爻，缺失的位按阴爻处理
        List<HexagramCanvas.YaoLine> yaos = new java.util.ArrayList<>(6);
        // Lines are appended from index 5 down to 0, so the canvas receives the bits in reverse
        // order. Any index beyond the list's size is drawn as yin (b = 0).
        for (int i = 5; i >= 0; i--) {
            int b = i < bits.size() ? bits.get(i) : 0;
            yaos.add(new HexagramCanvas.YaoLine(b == 1, 0, false, null));
        }
        hc.setYaos(yaos, false, false);
        return hc;
    }

    private static String trigramKey(String gua) {
        // Names shorter than three characters get no key. For the "X为Y" form the first character
        // is doubled, e.g. 坎为水 gives "坎坎". Otherwise both leading characters are mapped, e.g. 水雷屯
        // gives "坎震", and if either one is unmapped the result is null.
        if (gua == null || gua.length() < 3) return null;
        if (gua.charAt(1) == '为') { char c = gua.charAt(0); return "" + c + c; }
        Character up = TRIGRAM_CHARS.get(gua.charAt(0));
        Character down = TRIGRAM_CHARS.get(gua.charAt(1));
        return (up != null && down != null) ? "" + up + down : null;
    }

    private static KnowledgeCache.KnowledgeEntry findRecord(String gua) {
        // A linear scan where the first exact name match wins; it returns null when no usable
        // entry matches.
        for (var r : KnowledgeCache.getUsableSet(GUA_KEY))
            if (gua.equals(r.name)) return r;
        return null;
    }

    /** 将阿拉伯数字转中文数字 */
    private static String toChineseNumeral(int n) {
        // Handles 1 to 99. For example, 7 gives 七, 10 gives 十, 14 gives 十四, 40 gives 四十 and 64
        // gives 六十四.
        String[] units = {"零","一","二","三","四","五","六","七","八","九"};
        if (n <= 9) return units[n];
        if (n == 10) return "十";
        if (n < 20) return "十" + units[n % 10];
        return units[n / 10] + "十" + ((n % 10 > 0) ? units[n % 10] : "");
    }

    /**
     * 构建详细说明文本（卦辞、彖传、象曰、爻辞及先天卦、后天卦、流年卦）。
     */
    public static String buildDetailText(String name) {
        // Loads its own data so it can be called from outside the dialog.
        com.welrinor.desktop.api2.ZhouyiText.load();
        com.welrinor.desktop.api2.GuaExplanations.load();
        KnowledgeCache.ensureLoaded();

        StringBuilder sb = new StringBuilder();

        // 周易原文：卦辞+彖传+象曰+爻辞（爻辞倒序输出）
        com.welrinor.desktop.api2.ZhouyiText.Hexagram zh = com.welrinor.desktop.api2.ZhouyiText.getHexagram(name);
        if (zh != null) {
            if (zh.judgment != null && !zh.judgment.trim().isEmpty())
                sb.append("【卦辞】\n").append(zh.judgment.trim()).append("\n\n");
            if (zh.commentary != null && !zh.commentary.trim().isEmpty())
                sb.append("【彖传】\n").append(zh.commentary.trim()).append("\n\n");
            if (zh.imageCommentary != null && !zh.imageCommentary.trim().isEmpty())
                sb.append("【象曰】\n").append(zh.imageCommentary.trim()).append("\n\n");
            if (zh.lines != null && !zh.lines.isEmpty()) {
                sb.append("【爻辞】\n");
                // Lines are output from the last stored entry to the first. Each entry prints its
                // label, then "象曰：" and the text only when the text is non-blank. Entries are
                // separated by a blank line, and the last one is followed by a blank line.
                for (int i = zh.lines.size() - 1; i >= 0; i--) {
                    com.welrinor.desktop.api2.ZhouyiText.Hexagram.HexagramLine l = zh.lines.get(i);
                    sb.append(l.label).append('\n');
                    if (l.text != null && !l.text.trim().isEmpty())
                        sb.append("象曰：").append(l.text);
                    if (i > 0) sb.append("\n\n");
                }
                sb.append("\n\n");
            }
        }

        // 先天卦/后天卦/流年卦：优先知识库条目自带（characteristics），无则回退到卦解说数据
        String pre = null, post = null, fate = null;
        KnowledgeCache.KnowledgeEntry r = findRecord(name);
        // Each of the three fields falls back on its own: a field missing from the entry's
        // characteristics is filled from GuaExplanations, and a field already found is kept.
        if (r != null && r.characteristics != null) {
            pre = nonBlankOrNull(r.characteristics.get("先天卦"));
            post = nonBlankOrNull(r.characteristics.get("后天卦"));
            fate = nonBlankOrNull(r.characteristics.get("流年卦"));
        }
        if (pre == null || post == null || fate == null) {
            JsonNode yn = com.welrinor.desktop.api2.GuaExplanations.getHexagramExplanation(name);
            if (yn != null && yn.isObject()) {
                if (pre == null) pre = nonBlankOrNull(com.welrinor.desktop.api2.GuaExplanations.textOf(yn, "先天卦"));
                if (post == null) post = nonBlankOrNull(com.welrinor.desktop.api2.GuaExplanations.textOf(yn, "后天卦"));
                if (fate == null) fate = nonBlankOrNull(com.welrinor.desktop.api2.GuaExplanations.textOf(yn, "流年卦"));
            }
        }
        if (pre != null) sb.append("【先天卦】\n").append(pre).append("\n\n");
        if (post != null) sb.append("【后天卦】\n").append(post).append("\n\n");
        if (fate != null) sb.append("【流年卦】\n").append(fate).append("\n\n");

        // 无任何资料时显示提示
        if (zh == null && r == null) {
            JsonNode yn = com.welrinor.desktop.api2.GuaExplanations.getHexagramExplanation(name);
            if (yn == null || !yn.isObject()) {
                sb.append("暂无此卦的详细解说");
            }
        }

        // The trim removes the trailing blank line left by the last section.
        return sb.toString().trim();
    }

    /**
     * Returns the trimmed value, or null when the input is null or whitespace-only, so callers'
     * null checks also treat whitespace as missing.
     */
    private static String nonBlankOrNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
