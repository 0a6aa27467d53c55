/*
 * Builds a plain-text summary of a chart request and its JSON result tree, and can put any text on
 * the system clipboard. formatResult reads birth fields from the request and the rest from the
 * tree. formatPillars joins the stem and branch text for each pillar from the eightChar subnode.
 * The start-age, fetal-origin and decade-fortune lines are printed only when their nodes are
 * present.
 */
package com.welrinor.desktop.api2;

import com.fasterxml.jackson.databind.JsonNode;
import com.welrinor.desktop.api.model.ChartRequest;
import com.welrinor.desktop.util.JsonUtils;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * 格式化结果文本生成。
 */
public class ChartTextFormatter {

    public String formatResult(ChartRequest request) {
        // A null request or tree gives an empty string, so callers can pass the result straight to
        // copyToClipboard.
        if (request == null || request.getTree() == null) return "";
        JsonNode tree = request.getTree();
        // Jackson's path never returns null, so eightChar is still a node when the field is absent
        // and the pillar lookups below can run on it.
        JsonNode eightChar = tree.path("eightChar");

        StringBuilder sb = new StringBuilder();
        sb.append("【青松易学工具结果】\n");
        if (request.getName() != null && !request.getName().isEmpty())
            sb.append("姓名：").append(request.getName()).append("\n");
        sb.append("性别：").append(JsonUtils.getText(tree, "gender")).append("\n");
        // Month and day are appended as plain numbers without padding, so March 7 prints as
        // 1990-3-7.
        sb.append("出生：").append(request.getYear()).append("-").append(request.getMonth())
                .append("-").append(request.getDay()).append(" ");
        // An unknown hour takes precedence over an unknown minute. With hour 7 and the minute
        // unknown, the text is "07:未知".
        if (request.isHourUnknown()) {
            sb.append("时辰未知");
        } else if (request.isMinuteUnknown()) {
            sb.append(String.format("%02d:未知", request.getHour()));
        } else {
            sb.append(String.format("%02d:%02d", request.getHour(), request.getMinute()));
        }
        sb.append("\n");
        sb.append("农历：").append(JsonUtils.getText(tree, "lunarTimeString")).append("\n");
        sb.append("四柱：").append(formatPillars(eightChar, "yearStem", "yearBranch")).append(" ")
                .append(formatPillars(eightChar, "monthStem", "monthBranch")).append(" ")
                .append(formatPillars(eightChar, "dayStem", "dayBranch")).append(" ")
                .append(tree.path("clientHourUnknown").asBoolean(false) ? "**" : formatPillars(eightChar, "hourStem", "hourBranch"))
                .append("\n");
        sb.append("节气：").append(JsonUtils.getText(tree, "currentTerm")).append("\n");

        JsonNode childLimit = tree.path("childLimit");
        // isMissingNode covers an absent field and isNull covers an explicit JSON null. Either one
        // drops the line. A childLimit without startAge prints 0.
        if (!childLimit.isMissingNode() && !childLimit.isNull())
            sb.append("起运年龄：").append(JsonUtils.getInt(childLimit, "startAge", 0)).append("岁").append("\n");

        JsonNode fetal = tree.path("fetalOrigin");
        // Only fetalOrigin decides whether this line appears. ownSign and bodySign are printed
        // with whatever getText returns, even when they are absent.
        if (!fetal.isMissingNode() && !fetal.isNull())
            sb.append("胎元：").append(JsonUtils.getText(tree, "fetalOrigin"))
                    .append("  命宫：").append(JsonUtils.getText(tree, "ownSign"))
                    .append("  身宫：").append(JsonUtils.getText(tree, "bodySign")).append("\n");

        JsonNode fortunes = tree.path("decadeFortunes");
        if (fortunes.isArray() && fortunes.size() > 0) {
            sb.append("大运：");
            // Entries are joined with "、". Two entries with ages 3–12 and 13–22 print as
            // stem+branch(3-12)、stem+branch(13-22).
            for (int i = 0; i < fortunes.size(); i++) {
                JsonNode f = fortunes.get(i);
                if (i > 0) sb.append("、");
                sb.append(JsonUtils.getText(f, "stem")).append(JsonUtils.getText(f, "branch"))
                        .append("(").append(JsonUtils.getInt(f, "startAge", 0)).append("-")
                        .append(JsonUtils.getInt(f, "endAge", 0)).append(")");
            }
            sb.append("\n");
        }
        sb.append("—— 由青松易学工具桌面版生成");
        return sb.toString();
    }

    public void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        // This replaces the whole system clipboard content. JavaFX requires this call on the FX
        // application thread.
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Simple concatenation of the two texts, for example "甲" + "子" gives "甲子".
     */
    private String formatPillars(JsonNode eightChar, String stemKey, String branchKey) {
        return JsonUtils.getText(eightChar, stemKey) + JsonUtils.getText(eightChar, branchKey);
    }
}
