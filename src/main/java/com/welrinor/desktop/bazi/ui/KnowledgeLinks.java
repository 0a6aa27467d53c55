/*
 * Static helpers turn labels into clickable knowledge-base links. Each link method skips blank or
 * dash values, adds the "knowledge-link" style class, and installs a click handler that looks the
 * term up in KnowledgeCache at click time and opens KnowledgeDetailDialog with a fixed category.
 * Every call replaces the node's existing onMouseClicked handler, so only the last link set on a
 * label works. linkStemOrBranch picks the stem or branch link from a single character, and
 * createStyledLabel builds a shensha-linked label with a good, bad or normal style class taken
 * from keywords in its text.
 */
package com.welrinor.desktop.bazi.ui;

import com.welrinor.desktop.aiprompt.KnowledgeDetailDialog;
import com.welrinor.desktop.aiprompt.KnowledgeDetailDialog.KnowledgeCategory;
import com.welrinor.desktop.api2.KnowledgeCache;
import com.welrinor.desktop.api2.KnowledgeCache.KnowledgeEntry;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * 知识库链接工厂 — 统一处理知识库词条 Label 的点击链接
 * 
 * 
 * 使用方式：
 *   Label lbl = new Label("壬戌");
 *   KnowledgeLinks.linkNayin(lbl, "大海水");
 *   // 或更灵活的方式：
 *   KnowledgeLinks.linkTiangan(lbl, "壬");
 */
public final class KnowledgeLinks {
    /**
     * Private constructor: the class is only a holder for static methods.
     */
    private KnowledgeLinks() {}

    /**
     * 紫微星曜 → ZW_STAR
     * 若星名在紫微星词典中不存在，降级到长生词典查询
     */
    public static void linkStar(Node label, String starName) {
        // Accepts any Node, not only Label; values judged not meaningful leave the node without
        // the style class or a handler.
        if (!isMeaningful(starName)) return;
        markKnowledgeLink(label);
        // The lookup runs on each click, so it uses whatever the cache holds at that moment.
        label.setOnMouseClicked(e -> {
            KnowledgeEntry entry = KnowledgeCache.findZiweiStar(starName);
            KnowledgeCategory cat = KnowledgeCategory.ZW_STAR;
            // If the Ziwei star entry has no description, the changsheng entry is tried and used
            // only when it has one; otherwise the Ziwei entry is shown under ZW_STAR.
            if (entry.description == null) {
                KnowledgeEntry changsheng = KnowledgeCache.findChangsheng(starName);
                if (changsheng.description != null) {
                    entry = changsheng;
                    cat = KnowledgeCategory.CHANGSHENG;
                }
            }
            KnowledgeDetailDialog.showDetailDialog(entry, cat);
            // Consuming stops the click from reaching parent nodes; only this handler and the
            // Ziwei palace handler do this, so clicks on the other links still reach their
            // parents.
            e.consume();
        });
    }

    /**
     * 紫微命宫/身宫 → ZW_PALACE
     */
    public static void linkZwPalace(Label label, String palaceName) {
        if (!isMeaningful(palaceName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeCache.KnowledgeEntry entry = KnowledgeCache.findZiweiPalace(palaceName);
            KnowledgeDetailDialog.showDetailDialog(entry, KnowledgeDetailDialog.KnowledgeCategory.ZW_PALACE);
            e.consume();
        });
    }

    /**
     * 长生十二宫 → CHANGSHENG
     */
    public static void linkChangSheng(Label label, String zhiName) {
        if (!isMeaningful(zhiName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            // This handler and those below do not consume the event, so a parent's click handler
            // runs as well.
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findChangsheng(zhiName), KnowledgeDetailDialog.KnowledgeCategory.CHANGSHENG);
        });
    }

    /**
     * 纳音名称 → NAYIN
     */
    public static void linkNayin(Label label, String nayinName) {
        if (!isMeaningful(nayinName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findNayin(nayinName), KnowledgeDetailDialog.KnowledgeCategory.NAYIN);
        });
    }

    /**
     * 神煞名称 → SHENSHA
     */
    public static void linkShensha(Label label, String shenshaName) {
        if (!isMeaningful(shenshaName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            // Every label from createStyledLabel ends up here, and its full text is the lookup
            // key.
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findShensha(shenshaName), KnowledgeDetailDialog.KnowledgeCategory.SHENSHA);
        });
    }

    /**
     * 天干 → TIANGAN
     */
    public static void linkTiangan(Label label, String ganName) {
        if (!isMeaningful(ganName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            // Reached directly or through linkStemOrBranch when the character is one of the ten
            // stems.
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findTiangan(ganName), KnowledgeDetailDialog.KnowledgeCategory.TIANGAN);
        });
    }

    /**
     * 地支 → DIZHI
     */
    public static void linkDizhi(Label label, String zhiName) {
        if (!isMeaningful(zhiName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            // Reached directly or through linkStemOrBranch when the character is one of the twelve
            // branches.
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findDizhi(zhiName), KnowledgeDetailDialog.KnowledgeCategory.DIZHI);
        });
    }

    /**
     * 十神 → SHISHEN
     */
    public static void linkShishen(Label label, String shishenName) {
        if (!isMeaningful(shishenName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeCache.KnowledgeEntry entry = KnowledgeCache.findShishen(shishenName);
            // The entry is passed on as returned, with no fallback to another category.
            KnowledgeDetailDialog.showDetailDialog(entry, KnowledgeDetailDialog.KnowledgeCategory.SHISHEN);
        });
    }

    /**
     * 星宿 → XINGXIU
     */
    public static void linkXingxiu(Label label, String xiuName) {
        if (!isMeaningful(xiuName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findXingxiu(xiuName), KnowledgeDetailDialog.KnowledgeCategory.XINGXIU);
        });
    }

    /**
     * 建除十二神 → JIANCHU
     */
    public static void linkJianchu(Label label, String jianchuName) {
        if (!isMeaningful(jianchuName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findJianchu(jianchuName), KnowledgeDetailDialog.KnowledgeCategory.JIANCHU);
        });
    }

    /**
     * 奇门九星 → QM_JIUXING
     */
    public static void linkQmJiuxing(Label label, String jiuxingName) {
        if (!isMeaningful(jiuxingName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findJiuxing(jiuxingName), KnowledgeDetailDialog.KnowledgeCategory.QM_JIUXING);
        });
    }

    /**
     * 奇门八门 → QM_BAMEN
     */
    public static void linkQmBamen(Label label, String bamenName) {
        if (!isMeaningful(bamenName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findBamen(bamenName), KnowledgeDetailDialog.KnowledgeCategory.QM_BAMEN);
        });
    }

    /**
     * 奇门八神 → QM_BASHEN
     */
    public static void linkQmBashen(Label label, String bashenName) {
        if (!isMeaningful(bashenName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findBashen(bashenName), KnowledgeDetailDialog.KnowledgeCategory.QM_BASHEN);
        });
    }

    /**
     * ZIBAI 知识词条 → ZIBAI
     */
    public static void linkZibai(Label label, String zibaiName) {
        if (!isMeaningful(zibaiName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findZibai(zibaiName), KnowledgeDetailDialog.KnowledgeCategory.ZIBAI);
        });
    }

    /**
     * 小六壬六神 → XIAOLIUREN
     */
    public static void linkXiaoliuren(Label label, String liushen) {
        if (!isMeaningful(liushen)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findXiaoliuren(liushen), KnowledgeDetailDialog.KnowledgeCategory.XIAOLIUREN);
        });
    }

    /**
     * 十二星座 → XINGZUO
     */
    public static void linkXingzuo(Label label, String xingzuoName) {
        if (!isMeaningful(xingzuoName)) return;
        markKnowledgeLink(label);
        label.setOnMouseClicked(e -> {
            KnowledgeDetailDialog.showDetailDialog(KnowledgeCache.findXingzuo(xingzuoName), KnowledgeDetailDialog.KnowledgeCategory.XINGZUO);
        });
    }

    // ==================== 自动推断与标签创建 ====================

    private static final String HEAVENLY_STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String EARTHLY_BRANCHES_TEXT = "子丑寅卯辰巳午未申酉戌亥";

    /**
     * 自动检测文本是天干还是地支，并创建知识库链接。
     * 适用于八字柱上显示的天干地支标签。
     */
    static void linkStemOrBranch(Label label, String text) {
        // Only single-character text is linked; two-character text such as a stem-branch pair gets
        // no link. Stems are checked first, and a character found in neither set leaves the label
        // as it is.
        if (text == null || text.length() != 1) return;
        if (HEAVENLY_STEMS.indexOf(text.charAt(0)) >= 0) {
            linkTiangan(label, text);
        } else if (EARTHLY_BRANCHES_TEXT.indexOf(text.charAt(0)) >= 0) {
            linkDizhi(label, text);
        }
    }

    /**
     * 创建一个带神煞知识库链接的 Label（基础 styleClass 为 "wx-gz-12"）。
     */
    public static Label createLinkLabel(String text) {
        // Shorthand for createStyledLabel with the "wx-gz-12" class.
        return createStyledLabel(text, "wx-gz-12");
    }

    /**
     * 创建一个带指定 styleClass 和神煞知识库链接的 Label。
     * 同时根据吉凶为 text 添加 gods-good / gods-bad / gods-normal style class。
     * @param text 文本内容
     * @param baseStyleClass 基础 styleClass（如 "wx-gz-12", "nayin-text" 等）
     * @return 已配置链接的 Label
     */
    public static Label createStyledLabel(String text, String baseStyleClass) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add(baseStyleClass);
        // The good/bad/normal class is added before linkShensha, so it is present even when the
        // text is blank or a dash and no link is made.
        lbl.getStyleClass().add(godsStyleClass(text));
        linkShensha(lbl, text);
        return lbl;
    }

    /**
     * 根据文本内容判定吉凶样式类名。
     * 名称含"贵人"/"吉" → "gods-good"；含"煞"/"凶" → "gods-bad"；其余 → "gods-normal"。
     */
    public static String godsStyleClass(String text) {
        // The good keywords are checked first, so text containing both "吉" and "凶" is styled
        // gods-good.
        if (text.contains("贵人") || text.contains("吉")) return "gods-good";
        if (text.contains("煞") || text.contains("凶")) return "gods-bad";
        return "gods-normal";
    }

    // ==================== 私有工具方法 ====================

    private static boolean isMeaningful(String value) {
        // Null, empty, "-" and "—" all mean there is no term to link.
        return value != null && !value.isEmpty() && !"-".equals(value) && !"—".equals(value);
    }

    private static void markKnowledgeLink(Node node) {
        // The check stops a node that is linked more than once from getting the class twice.
        if (!node.getStyleClass().contains("knowledge-link")) {
            node.getStyleClass().add("knowledge-link");
        }
    }
}
