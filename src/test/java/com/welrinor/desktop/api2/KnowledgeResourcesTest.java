package com.welrinor.desktop.api2;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class KnowledgeResourcesTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void emptyHome() {
        // KnowledgeCache prefers ~/.welrinor/desktop/knowledge-cache; an empty home leaves only the bundled sets.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void bundledSetsAnswerLookupsByName() {
        KnowledgeCache.KnowledgeEntry nayin = KnowledgeCache.findNayin("炉中火");
        assertTrue(nayin.hasContent());
        assertEquals("丙寅、丁卯", nayin.characteristics.get("干支"));
        // 大命 is the decade palace of 命宫; the 28 宿 are looked up by the last three characters of the chart text.
        assertTrue(KnowledgeCache.findZiweiPalace("大命").hasContent());
        assertTrue(KnowledgeCache.findXingxiu("角木蛟").hasContent());

        Map<String, Integer> fixed = Map.of("tiangan", 10, "dizhi", 12, "nayin", 30, "changsheng", 12, "shishen", 10,
                "xingxiu", 28, "jianchu", 12, "qm_jiuxing", 9, "qm_bamen", 8, "qm_bashen", 8);
        fixed.forEach((set, n) -> assertEquals(n, KnowledgeCache.getUsableSet(set).size(), set));
        assertEquals(9, KnowledgeCache.getZibai().size());
        assertEquals(6, KnowledgeCache.getXiaoliuren().size());
        assertEquals(12, KnowledgeCache.getXingzuo().size());
        assertEquals(64, KnowledgeCache.getUsableSet("gua64").size());
    }

    @Test
    void hexagramTextsJoinOnTheSameSixtyFourNames() {
        List<String> names = ZhouyiText.getHexagramNames();
        assertEquals(64, names.size());
        assertEquals("乾为天", names.get(0));
        assertEquals("火水未济", names.get(63));
        assertEquals("屯：元亨利贞。勿用有攸往，利建侯。", ZhouyiText.getHexagram("水雷屯").judgment);

        // HexagramDialog and HexagramView join the three files by name, so every name must be found in each.
        List<String> gua64 = new ArrayList<>();
        for (KnowledgeCache.KnowledgeEntry e : KnowledgeCache.getUsableSet("gua64")) gua64.add(e.name);
        assertEquals(names, gua64);
        for (String name : names) {
            assertFalse(GuaExplanations.textOf(GuaExplanations.getJudgment(name), "象征").isEmpty(), name);
        }
    }
}
