/*
 * Checks the calculations that DesktopApiGateway requests from the test backend. Eight-character
 * pillars are compared with the calendar library's own pillars for the same moment, including a
 * moment before 立春 and in the late 子 hour. Fixed expected values are used for the decades by
 * gender, the 紫微 placement, the 奇门 局 and the 流年 span. One request with a zeroed date checks that
 * an HTTP 400 reaches the caller as an exception.
 */
package com.welrinor.desktop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.renvero.eightchar.EightChar;
import com.renvero.solar.SolarTime;
import com.welrinor.desktop.TestBackend;
import com.welrinor.desktop.util.JsonUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The chart calculations through DesktopApiGateway, answered by the in-process stand-in. */
class ChartCalculationTest {

    /**
     * Built once in startBackend, after the backend is running, and shared by all tests.
     */
    private static DesktopApiGateway gateway;

    @BeforeAll
    static void startBackend() throws Exception {
        TestBackend.start();
        gateway = new DesktopApiGateway();
    }

    /**
     * Computes the reference pillars with the calendar library at seconds 0, in year, month, day,
     * hour order.
     */
    private static List<String> calendarPillars(int y, int m, int d, int h, int mi) {
        EightChar ec = SolarTime.fromYmdHms(y, m, d, h, mi, 0).getLunarHour().getEightChar();
        return List.of(ec.getYear().getName(), ec.getMonth().getName(), ec.getDay().getName(), ec.getHour().getName());
    }

    /**
     * Joins stem and branch for each pillar in the same order as calendarPillars, so that the two
     * lists compare element by element.
     */
    private static List<String> chartPillars(JsonNode chart) {
        List<String> p = new ArrayList<>();
        for (String k : new String[]{"year", "month", "day", "hour"}) {
            p.add(chart.path("eightChar").path(k + "Stem").asText() + chart.path("eightChar").path(k + "Branch").asText());
        }
        return p;
    }

    private static String decade(JsonNode chart, int i) {
        // get(i) yields null when fewer decades exist, and the next line then throws.
        JsonNode d = chart.path("decadeFortunes").get(i);
        return d.path("stem").asText() + d.path("branch").asText();
    }

    @Test
    void eightCharHasTheCalendarsPillarsAndDecadesTurnWithGender() {
        JsonNode man = JsonUtils.parseTree(gateway.calculateEightChar(1990, 5, 1, 12, 0, "男", 116.4, 39.9));
        JsonNode woman = JsonUtils.parseTree(gateway.calculateEightChar(1990, 5, 1, 12, 0, "女", 116.4, 39.9));
        // Before 立春 and in the late 子 hour: the year, month and day all differ from the civil date's.
        JsonNode early = JsonUtils.parseTree(gateway.calculateEightChar(1984, 2, 3, 23, 30, "男", 116.4, 39.9));
        assertEquals(calendarPillars(1990, 5, 1, 12, 0), chartPillars(man));
        assertEquals(calendarPillars(1984, 2, 3, 23, 30), chartPillars(early));
        // 庚辰 month of a 庚 (yang) year: a man's decades run forward, a woman's backward.
        assertEquals(List.of("辛巳", "壬午"), List.of(decade(man, 0), decade(man, 1)));
        assertEquals(List.of("己卯", "戊寅"), List.of(decade(woman, 0), decade(woman, 1)));
        // The first decade must start at a positive age.
        assertTrue(man.path("decadeFortunes").get(0).path("startAge").asInt() > 0);
    }

    @Test
    void ziweiBoardHasTwelvePalacesWithZiweiPlaced() {
        JsonNode board = JsonUtils.parseTree(gateway.calculateZiWeiWithPillars(1990, 5, 1, 12, 0, "男", 116.4, 39.9, null));
        assertEquals(12, board.path("palaces").size());
        List<String> withZiwei = new ArrayList<>();
        for (JsonNode p : board.path("palaces")) {
            // Collects the branch of every palace that lists 紫微 among its major stars; exactly one
            // is expected.
            p.path("majorStars").forEach(s -> { if (s.asText().equals("紫微")) withZiwei.add(p.path("earthlyBranch").asText()); });
        }
        // 四月初七 午时 of 庚午: 命宫 丁亥, 土五局, so 紫微 sits in 子.
        assertEquals(List.of("子"), withZiwei);
        assertEquals("土五局", board.path("fiveElementsClass").asText());
    }

    @Test
    void qimenBoardHasNinePalaces() {
        JsonNode board = JsonUtils.parseTree(gateway.calculateQiMen(1990, 5, 1, 12, 0, "男", 116.4, 39.9, null));
        assertEquals(9, board.path("palaces").size());
        // 谷雨, 上元 (符头 甲子): 阳遁五局.
        assertTrue(board.path("isYangDun").asBoolean());
        assertEquals(5, board.path("juShu").asInt());
    }

    @Test
    void liuNianIsOneGuaPerYear() {
        // Asks for the years up to 1999; 1999 − 1990 + 1 = 10 entries, one per year and starting
        // with 1990.
        JsonNode years = JsonUtils.parseTree(gateway.calculateLiuNian(1990, 5, 1, 12, 0, "男", 0, 0, 1999, null));
        assertTrue(years.isArray());
        assertEquals(10, years.size());
        assertEquals(1990, years.get(0).path("year").asInt());
        assertFalse(years.get(9).path("guaName").asText().isEmpty());
    }

    @Test
    void aRequestWithoutDateFailsInTheGateway() {
        // Year, month and day are all 0; the gateway must throw, and its message must carry the
        // 400 status.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> gateway.calculateEightChar(0, 0, 0, 12, 0, "男", 116.4, 39.9));
        assertTrue(e.getMessage().contains("400"), e.getMessage());
    }
}
