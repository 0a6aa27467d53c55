/*
 * Builds a ProfessionalTab on the JavaFX thread for a chart calculated by the backend, then reads
 * each row of its decade table. It checks the first decade, and that exactly one row is marked
 * selected: the one covering the current cycle year. Rows cross from the FX thread to the test
 * thread through a CompletableFuture; find and text walk the node tree to reach the table and its
 * cell text.
 */
package com.welrinor.desktop.bazi.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.api.DesktopApiGateway;
import com.welrinor.desktop.chart.core.TextSelection;
import com.welrinor.desktop.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfessionalTabTest {

    @BeforeAll
    static void start() {
        TestBackend.start();
        // Platform.startup may run only once per JVM and throws if the toolkit is already running.
        Platform.startup(() -> { });
    }

    @Test
    void decadeTableShowsTheStandInsDecadesWithTodaysHighlighted() throws Exception {
        DesktopApiGateway api = new DesktopApiGateway();
        // 1990-05-15 male: 庚 year (yang) runs forward from the 辛巳 month, so the first decade is 壬午
        JsonNode tree = JsonUtils.parseTree(api.calculateEightChar(1990, 5, 15, 10, 30, "男", 116.4, 39.9));
        CompletableFuture<List<String[]>> rows = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                ProfessionalTab tab = new ProfessionalTab(tree, api, "pro-test", "张三", false, new TextSelection());
                // The grid is taken as the panel's second child, and its first row is the header,
                // hence the subList from 1.
                VBox grid = (VBox) find(tab, DecadePanel.class).getChildren().get(1);
                List<String[]> out = new ArrayList<>();
                // {luck column text, selected?} per data row (row 0 is the header)
                for (Node row : grid.getChildren().subList(1, grid.getChildren().size())) {
                    Node luckCell = ((Parent) row).getChildrenUnmodifiable().get(0);
                    out.add(new String[]{text(luckCell), String.valueOf(luckCell.getStyleClass().contains("gods-cell-sel"))});
                }
                rows.complete(out);
            } catch (Throwable t) {
                // Any failure is handed to the future, so get below rethrows it instead of waiting
                // out the 20 second timeout.
                rows.completeExceptionally(t);
            }
        });
        List<String[]> shown = rows.get(20, TimeUnit.SECONDS);
        // The 童限 row, if present, is dropped so that index 0 is the first stem-and-branch decade.
        List<String> decades = shown.stream().map(r -> r[0]).filter(t -> !"童限".equals(t)).collect(Collectors.toList());
        assertEquals("壬午", decades.get(0));

        int cycleYear = ChineseAlmanac.getCurrentCycleYear();
        // The default covers a cycle year that falls in no decade's range, in which case the 童限
        // row is expected to be the selected one.
        String today = "童限";
        for (JsonNode d : tree.path("decadeFortunes")) {
            if (d.path("startYear").asInt() <= cycleYear && cycleYear <= d.path("endYear").asInt()) {
                today = d.path("stem").asText() + d.path("branch").asText();
            }
        }
        List<String> selected = shown.stream().filter(r -> "true".equals(r[1])).map(r -> r[0]).collect(Collectors.toList());
        // Comparing with a one-element list checks both that the right row is selected and that no
        // other row is.
        assertEquals(List.of(today), selected);
    }

    private static <T> T find(Node n, Class<T> type) {
        if (type.isInstance(n)) return type.cast(n);
        // a ScrollPane has no children before it is skinned; its content is the way down
        if (n instanceof ScrollPane sp) return find(sp.getContent(), type);
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                T found = find(c, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Node n) {
        // Labeled nodes give their text directly, other parents join their children's text in
        // order, and any other node gives an empty string.
        if (n instanceof Labeled l) return l.getText();
        if (n instanceof Parent p) return p.getChildrenUnmodifiable().stream().map(ProfessionalTabTest::text).collect(Collectors.joining());
        return "";
    }
}
