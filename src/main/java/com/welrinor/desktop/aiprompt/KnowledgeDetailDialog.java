/*
 * Turns a knowledge entry's description and characteristic texts into display text and shows it in
 * a dialog whose header links to the list window for a category. Raw text goes first through
 * normalizeMarkdown and then through formatSections, which turns known section labels into 【label】
 * blocks. buildDetailText and showDetailDialog both join the formatted description and
 * characteristics the same way. KnowledgeCategory ties each category's display title to the key
 * that loads its entries from KnowledgeCache and identifies its list window.
 */
package com.welrinor.desktop.aiprompt;

import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.api2.KnowledgeCache.KnowledgeEntry;
import com.welrinor.desktop.util.AppIcons;
import com.welrinor.desktop.util.ThemeManager;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * 知识点详情弹窗，可从标题行打开所属分类的大全窗口
 */
public class KnowledgeDetailDialog {

    /**
     * Only static members are used, so no instances are created.
     */
    private KnowledgeDetailDialog() {}

    /**
     * Each constant pairs the title shown in headers and window titles with the key passed to
     * KnowledgeCache.getSet and used by KnowledgeListWindow to track that category's open window.
     */
    public enum KnowledgeCategory {
        SHENSHA("神煞大全", "shensha"),
        NAYIN("纳音大全", "nayin"),
        CHANGSHENG("十二长生大全", "changsheng"),
        TIANGAN("天干大全", "tiangan"),
        DIZHI("地支大全", "dizhi"),
        SHISHEN("十神大全", "shishen"),
        XINGXIU("星宿大全", "xingxiu"),
        JIANCHU("建除大全", "jianchu"),
        QM_JIUXING("九星大全", "qm_jiuxing"),
        QM_BAMEN("八门大全", "qm_bamen"),
        QM_BASHEN("八神大全", "qm_bashen"),
        ZW_STAR("星曜大全", "zw_star"),
        ZW_PALACE("宫位大全", "zw_palace"),
        ZIBAI("紫白九星大全", "zibai"),
        XIAOLIUREN("小六壬大全", "xiaoliuren"),
        XINGZUO("星座大全", "xingzuo"),
        GUA64("六十四卦", "gua64");

        public final String title;
        public final String key;

        KnowledgeCategory(String title, String key) {
            this.title = title;
            this.key = key;
        }

        /**
         * Reads the cached set for this key; the list window treats a null or empty result as
         * nothing to show.
         */
        public List<KnowledgeEntry> loadEntries() {
            return KnowledgeCache.getSet(key);
        }

        /**
         * Linear search over all constants; returns null for an unknown key and for a null key,
         * since c.key.equals(null) is false, so callers must check the result.
         */
        public static KnowledgeCategory fromKey(String key) {
            for (KnowledgeCategory c : values()) {
                if (c.key.equals(key)) return c;
            }
            return null;
        }

        /** 是否为默认分类（神煞），列表项按吉凶着色 */
        public boolean isDefault() {
            return this == SHENSHA;
        }
    }

    /**
     * Labels that formatSections recognises at the start of a line when followed by a full-width
     * or ASCII colon; the label and colon are replaced by a 【label】 heading.
     */
    private static final String[] sectionLabels = {"问真精评","精评","古诀","查法一","查法二","查法","详细描述"};

    /**
     * Works line by line: each line is trimmed, the three metadata lines are dropped, and every
     * kept line, empty ones included, is re-joined with a trailing newline, so non-null input
     * always ends in a newline. The label-with-colon pattern runs before the general bold pattern,
     * so "**古诀**：x" becomes "古诀：x" rather than "古诀：：x", while a bare "**吉**" becomes "吉：".
     */
    private static String normalizeMarkdown(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String line : s.split("\n", -1)) {
            String t = line.trim();
            // 去掉"**书名**"、"**作者名**"、"**本章字数**"等元数据段落
            if (t.startsWith("**书名**") || t.startsWith("**作者名**") || t.startsWith("**本章字数**")) continue;
            // 去掉行内加粗标签 **标签**： 的星号，保留标签文字和冒号
            t = t.replaceAll("\\*\\*(.+?)\\*\\*：", "$1：");
            // 其余加粗文字去掉 ** 并补上冒号
            t = t.replaceAll("\\*\\*(.+?)\\*\\*", "$1：");
            sb.append(t).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns null only for null input. Example: "古诀：甲子\n精评:好" normalizes to "古诀：甲子\n精评:好\n" and
     * comes out as "【古诀】\n甲子\n\n【精评】\n好\n\n"; callers trim the result.
     */
    static String formatSections(String s) {
        String normalized = normalizeMarkdown(s);
        if (normalized == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String line : normalized.split("\n", -1)) {
            String t = line.trim();
            String sectionName = null;
            String rest = null;
            for (String label : sectionLabels) {
                // Both colon forms are one character, so label.length() + 1 skips exactly the
                // label and its colon.
                if (t.startsWith(label + "：") || t.startsWith(label + ":")) {
                    sectionName = label;
                    rest = t.substring(label.length() + 1).trim();
                    break;
                }
            }
            if (sectionName != null) {
                // Before a new section, trailing newlines already written are removed and exactly
                // one blank line is added, so sections are separated by one blank line however
                // many empty lines came before the label.
                if (sb.length() > 0) {
                    while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') sb.deleteCharAt(sb.length() - 1);
                    sb.append("\n\n");
                }
                sb.append("【").append(sectionName).append("】\n");
                // A label alone on its line yields just the heading; text on the following lines
                // lands under it.
                if (rest != null && !rest.isEmpty()) {
                    sb.append(rest).append("\n");
                }
            } else {
                sb.append(t).append("\n");
            }
        }
        // Empty source lines outside section starts can still stack newlines, so runs of three or
        // more are cut to one blank line.
        return sb.toString().replaceAll("\n{3,}", "\n\n");
    }

    /**
     * Appends the description first, then each characteristic in the map's iteration order. A
     * characteristic keyed "内容" is added without a heading and every other one under a 【key】
     * heading. Blank parts are skipped, and if nothing remains the placeholder "暂无详细信息" is
     * returned. KnowledgeListWindow uses this for its detail pane.
     */
    static String buildDetailText(KnowledgeEntry entry) {
        StringBuilder sb = new StringBuilder();
        String descFormatted = formatSections(entry.description);
        if (descFormatted != null && !descFormatted.trim().isEmpty()) sb.append(descFormatted.trim()).append("\n\n");
        if (entry.characteristics != null) {
            for (var characteristic : entry.characteristics.entrySet()) {
                String charFormatted = formatSections(characteristic.getValue());
                if (charFormatted != null && !charFormatted.trim().isEmpty()) {
                    if ("内容".equals(characteristic.getKey())) {
                        sb.append(charFormatted.trim()).append("\n\n");
                    } else {
                        sb.append("【").append(characteristic.getKey()).append("】\n").append(charFormatted.trim()).append("\n\n");
                    }
                }
            }
        }
        return sb.length() == 0 ? "暂无详细信息" : sb.toString().trim();
    }

    /** 默认使用 SHENSHA 分类 */
    public static void showDetail(KnowledgeEntry entry) {
        // The category link always points to the shensha list, whatever the entry's own category.
        showDetailDialog(entry, KnowledgeCategory.SHENSHA);
    }

    /**
     * 显示知识点详情弹窗。
     * 标题行显示名称、类型标签及可点击的分类名称，点击分类名称打开对应大全，弹窗不关闭。
     */
    public static void showDetailDialog(KnowledgeEntry entry, KnowledgeCategory currentCategory) {
        // A null entry opens nothing; currentCategory is dereferenced below for the link title, so
        // it must not be null.
        if (entry == null) return;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(entry.name + " · 知识详情");
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.buildStylesheetUrls());

        // 标题行：名称 + 类型标签 + 弹性间距 + 可点击分类名称
        HBox headerRow = new HBox(8);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setMaxWidth(Double.MAX_VALUE);

        Label nameLabel = new Label(entry.name);
        nameLabel.getStyleClass().addAll("text-theme", "text-bold", "text-lg");
        headerRow.getChildren().add(nameLabel);

        // The type badge is added only for a non-empty type; without it the spacer follows the
        // name directly.
        if (entry.type != null && !entry.type.isEmpty()) {
            Label typeBadge = new Label(entry.type);
            typeBadge.getStyleClass().add("knowledge-type-badge");
            headerRow.getChildren().add(typeBadge);
        }

        // 弹性间距
        Region spacer = new Region();
        // The spacer takes all spare width, pushing the category link to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        headerRow.getChildren().add(spacer);

        // 分类名称（可点击，打开对应大全，弹窗不关闭）
        Label categoryLabel = new Label(currentCategory.title);
        categoryLabel.getStyleClass().addAll("knowledge-link", "text-theme", "text-base");
        // The handler only opens or raises the list window and leaves this dialog open.
        categoryLabel.setOnMouseClicked(e -> KnowledgeListWindow.openCategory(currentCategory));
        headerRow.getChildren().add(categoryLabel);

        // 内容区
        StringBuilder text = new StringBuilder();
        // Same assembly as buildDetailText, so any change to the layout of parts must be made in
        // both places to keep this dialog and the list window's pane alike.
        String descFormatted = formatSections(entry.description);
        if (descFormatted != null && !descFormatted.trim().isEmpty()) {
            text.append(descFormatted.trim()).append("\n\n");
        }
        if (entry.characteristics != null && !entry.characteristics.isEmpty()) {
            for (var characteristic : entry.characteristics.entrySet()) {
                String charFormatted = formatSections(characteristic.getValue());
                if (charFormatted == null || charFormatted.trim().isEmpty()) continue;
                if ("内容".equals(characteristic.getKey())) {
                    text.append(charFormatted.trim()).append("\n\n");
                } else {
                    text.append("【").append(characteristic.getKey()).append("】\n").append(charFormatted.trim()).append("\n\n");
                }
            }
        }
        if (text.length() == 0) text.append("暂无详细信息");

        TextArea textArea = new TextArea(text.toString().trim());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.getStyleClass().addAll("knowledge-detail-text", "text-base");
        textArea.setPrefSize(520, 440);
        textArea.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(textArea, Priority.ALWAYS);

        VBox content = new VBox(16, headerRow, textArea);
        content.setStyle("-fx-padding: 20 20 20 20;");
        content.setMaxWidth(Double.MAX_VALUE);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefSize(560, 560);
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // The window exists only once the dialog is shown, so the app icon is applied in the shown
        // handler; the cast assumes the dialog's window is a Stage.
        dialog.setOnShown(e -> {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            if (stage != null) AppIcons.applyAppIcon(stage);
        });
        // Blocks the caller until the dialog is closed.
        dialog.showAndWait();
    }
}
