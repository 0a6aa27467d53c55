/*
 * Builds a scrolling page of knowledge topics grouped into titled sections, each a grid of
 * clickable tiles. The sections table drives everything: each entry pairs a section title with
 * comma-separated topic keys. Each key becomes one tile whose caption, icon and click action are
 * all looked up from that key. Clicking opens the hexagram dialog for one key and a category list
 * window for the rest.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.aiprompt.HexagramDialog;
import com.welrinor.desktop.aiprompt.KnowledgeDetailDialog;
import com.welrinor.desktop.aiprompt.KnowledgeListWindow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

public class KnowledgePanel extends ScrollPane {

    public KnowledgePanel() {
        setFitToWidth(true);
        setStyle("-fx-background-color: transparent;");

        VBox root = new VBox(20);
        root.setPadding(new Insets(24));
        root.setStyle("-fx-background-color: transparent;");

        Label title = new Label("知识大全");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: -color-fg-default;");
        root.getChildren().add(title);

        Label desc = new Label("包含八字、紫微、奇门、风水、六十四卦等命理知识，点击卡片查看详情");
        desc.setStyle("-fx-font-size: 13px; -fx-text-fill: -color-fg-muted;");
        root.getChildren().add(desc);

        // A key must be recognised by KnowledgeCategory.fromKey to get a proper title and a
        // working click. An unknown key still gets a tile, captioned with the raw key and showing
        // the default icon, but clicking it opens nothing.
        String[][] sections = {
            {"四柱八字", "shensha,nayin,changsheng,tiangan,dizhi,shishen,xingxiu,jianchu"},
            {"紫微斗数", "zw_star,zw_palace"},
            {"奇门遁甲", "qm_jiuxing,qm_bamen,qm_bashen"},
            {"风水择日", "zibai,xiaoliuren,xingzuo"},
            {"易经卦象", "gua64"},
        };

        for (String[] section : sections) {
            // The split does no trimming, so keys must not have spaces around the commas.
            root.getChildren().add(createSection(section[0], section[1].split(",")));
        }

        setContent(root);
    }

    private VBox createSection(String title, String[] keys) {
        VBox section = new VBox(12);

        Label sectionTitle = new Label(title);
        sectionTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -color-fg-default;");
        section.getChildren().add(sectionTitle);

        TilePane tiles = new TilePane();
        tiles.setHgap(12);
        tiles.setVgap(12);
        // Preferred columns only set the preferred width; the pane still wraps its tiles to fit
        // the actual width.
        tiles.setPrefColumns(4);
        tiles.setTileAlignment(Pos.CENTER);

        for (String key : keys) {
            tiles.getChildren().add(createTopicTile(key));
        }

        section.getChildren().add(tiles);
        return section;
    }

    private Node createTopicTile(String key) {
        KnowledgeDetailDialog.KnowledgeCategory cat = KnowledgeDetailDialog.KnowledgeCategory.fromKey(key);
        String label = cat != null ? cat.title : key;
        String icon = iconFor(key);

        VBox tile = new VBox(8);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(20, 12, 20, 12));
        // Equal preferred and minimum widths keep every tile the same width, so the grid columns
        // line up.
        tile.setPrefWidth(180);
        tile.setMinWidth(180);
        tile.setCursor(Cursor.HAND);
        // Hover only swaps the border colour. Border width and radius stay the same, so the tile
        // does not shift when the mouse enters or leaves.
        tile.setStyle(tileStyle(false));

        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 28px;");

        Label nameLabel = new Label(label);
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -color-fg-default;");

        tile.getChildren().addAll(iconLabel, nameLabel);

        tile.setOnMouseEntered(e -> tile.setStyle(tileStyle(true)));
        tile.setOnMouseExited(e -> tile.setStyle(tileStyle(false)));
        tile.setOnMouseClicked(e -> openTopic(key));

        return tile;
    }

    private String tileStyle(boolean hover) {
        return "-fx-background-color: -color-bg-default; -fx-background-radius: 12; " +
               "-fx-border-color: " + (hover ? "-welrinor-primary" : "-color-border-default") + "; " +
               "-fx-border-radius: 12; -fx-border-width: 2;";
    }

    private void openTopic(String key) {
        // The gua64 key is handled before the category lookup, so it opens its dialog whether or
        // not fromKey knows it.
        if ("gua64".equals(key)) {
            HexagramDialog.show();
        } else {
            KnowledgeDetailDialog.KnowledgeCategory cat = KnowledgeDetailDialog.KnowledgeCategory.fromKey(key);
            if (cat != null) KnowledgeListWindow.openCategory(cat);
        }
    }

    private String iconFor(String key) {
        // Any key not listed here gets the book icon, and tiangan and dizhi use text labels
        // instead of emoji.
        switch (key) {
            case "shensha": return "⚡";
            case "nayin": return "🎵";
            case "changsheng": return "🌱";
            case "tiangan": return "天干";
            case "dizhi": return "地支";
            case "shishen": return "🔟";
            case "xingxiu": return "⭐";
            case "jianchu": return "🏗";
            case "qm_jiuxing": return "🌟";
            case "qm_bamen": return "🚪";
            case "qm_bashen": return "🛡";
            case "zw_star": return "✨";
            case "zw_palace": return "🏯";
            case "zibai": return "🟣";
            case "xiaoliuren": return "🔮";
            case "xingzuo": return "♈";
            case "gua64": return "☯";
            default: return "📖";
        }
    }
}
