/*
 * Part of the stand-in for the program's backend HTTP server: the 奇门 board (转盘, 拆补 rule) for a
 * moment and its pillars. 阳遁 from 冬至 to 芒种, 阴遁 from 夏至 to 大雪; the 局 is the term's 上元 number
 * moved by 6 (阳) or -6 (阴) for the 中元 and 下元, the 元 taken from the day's 符头 (子午卯酉 上, 寅申巳亥
 * 中, 辰戌丑未 下). 三奇六仪 lie on the earth plate from the 局 palace; the 值符 star follows the hour stem,
 * the 值使 door moves one palace an hour from the 旬首, the eight gods start at the 值符; 天禽 travels with
 * 天芮 and palace 5 lends itself to palace 2. Left out: 隐干 (yinGans).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.renvero.solar.SolarTerm;

import java.time.LocalDateTime;

import static com.welrinor.standin.ChartBasics.*;

final class QimenChart {

    /** 上元 局 of each term, 冬至 (index 0) first. */
    static final String UPPER_JU = "123891345456987219765654";
    static final String YI = "戊己庚辛壬癸丁丙乙";
    /** Palaces clockwise round the board, and each palace's star, door, branches, element (木火土金水 index). */
    static final int[] RING = {1, 8, 3, 4, 9, 2, 7, 6};
    static final String[] STARS = {"", "天蓬", "天芮", "天冲", "天辅", "天禽", "天心", "天柱", "天任", "天英"};
    static final String[] DOORS = {"", "休门", "死门", "伤门", "杜门", "", "开门", "惊门", "生门", "景门"};
    static final String[] PALACE_BRANCHES = {"", "子", "未申", "卯", "辰巳", "", "戌亥", "酉", "丑寅", "午"};
    static final int[] PALACE_ELEMENT = {0, 4, 2, 0, 0, 2, 3, 3, 2, 1}, DOOR_ELEMENT = {0, 4, 2, 0, 0, 0, 3, 3, 2, 1};
    static final String[] GODS = {"值符", "螣蛇", "太阴", "六合", "白虎", "玄武", "九地", "九天"};
    /** 六仪击刑 palace and 十干入墓 branch, by stem (甲 first). */
    static final int[] STRIKE = {0, 0, 0, 0, 3, 2, 8, 9, 4, 4};
    static final String GRAVE = "未戌戌丑戌丑丑辰辰未";

    private QimenChart() {
    }

    static ObjectNode board(LocalDateTime t, int[] p) {
        SolarTerm jq = term(t.getYear(), termBefore(t, false));
        boolean yang = jq.getIndex() < 12;
        int fu = (p[2] - p[2] % 5) % 12, yuan = (3 - fu % 3) % 3;
        int ju = nine(UPPER_JU.charAt(jq.getIndex()) - '0' + (yang ? 6 : -6) * yuan);
        String[] earth = new String[10];
        for (int k = 0; k < 9; k++) earth[nine(yang ? ju + k : ju - k)] = YI.substring(k, k + 1);
        int xun = p[3] - p[3] % 10;
        String xunYi = YI.substring(xun / 10, xun / 10 + 1);
        int zhiFuHome = find(earth, xunYi), zhiFu = zhiFuHome == 5 ? 2 : zhiFuHome;
        int target = find(earth, p[3] % 10 == 0 ? xunYi : stem(p[3])), starTo = target == 5 ? 2 : target;
        int door = nine(yang ? zhiFuHome + (p[3] - xun) : zhiFuHome - (p[3] - xun)), doorTo = door == 5 ? 2 : door;
        int starShift = ring(starTo) - ring(zhiFu), doorShift = ring(doorTo) - ring(zhiFu);
        String[] star = new String[10], gate = new String[10], god = new String[10], heaven = new String[10];
        for (int i = 0; i < 8; i++) {
            int from = RING[i], to = RING[mod(i + starShift, 8)];
            star[to] = STARS[from];
            heaven[to] = earth[from] + (from == 2 ? earth[5] : "");
            gate[RING[mod(i + doorShift, 8)]] = DOORS[from];
            god[RING[mod(ring(starTo) + (yang ? i : -i), 8)]] = GODS[i];
        }
        String kong = kongWang(p[3]);
        ObjectNode n = StandInServer.JSON.createObjectNode();
        n.put("isYangDun", yang).put("juShu", ju).put("xunShou", gz(xun) + xunYi)
                .put("zhiFuXing", STARS[zhiFu]).put("zhiShiMen", DOORS[zhiFu]).put("kongWang", kong)
                .put("maXing", branch(new int[]{2, 11, 8, 5}[p[3] % 12 % 4])).put("jieQi", jq.getName())
                .put("yueJiang", branch(1 - (jq.getIndex() - jq.getIndex() % 2) / 2))
                .put("eightCharString", pillarText(p)).put("dateTime", t.toString());
        ArrayNode palaces = n.putArray("palaces");
        for (int pn = 1; pn <= 9; pn++) {
            ObjectNode pal = palaces.addObject().put("palaceNumber", pn).put("earthlyBranches", PALACE_BRANCHES[pn]);
            boolean empty = false;
            for (char c : kong.toCharArray()) empty |= PALACE_BRANCHES[pn].indexOf(c) >= 0;
            pal.put("isEmpty", empty);
            stems(pal, "diPanGan", earth[pn], pn);
            stems(pal, "tianPanGan", pn == 5 ? "" : heaven[pn], pn);
            if (pn == 5) continue;
            pal.put("shenPanShen", god[pn]).put("jiuXing", star[pn]).put("renPanMen", gate[pn]);
            int de = DOOR_ELEMENT[find(DOORS, gate[pn])];
            pal.put("isMenPo", mod(PALACE_ELEMENT[pn] - de, 5) == 2);
        }
        // PromptBuilder reads the same palaces under palaceInfos.
        n.set("palaceInfos", palaces);
        return n;
    }

    /** key + "s" (the stems), key + "JiXing" and key + "Grave" (one boolean per stem). */
    private static void stems(ObjectNode pal, String key, String stems, int pn) {
        ArrayNode s = pal.putArray(key + "s"), strike = pal.putArray(key + "JiXing"), grave = pal.putArray(key + "Grave");
        for (char c : stems.toCharArray()) {
            int i = STEMS.indexOf(c);
            s.add(String.valueOf(c));
            strike.add(STRIKE[i] == pn);
            grave.add(PALACE_BRANCHES[pn].indexOf(GRAVE.charAt(i)) >= 0);
        }
    }

    private static int nine(int x) {
        return mod(x - 1, 9) + 1;
    }

    private static int ring(int palace) {
        for (int i = 0; i < 8; i++) if (RING[i] == palace) return i;
        return 0;
    }

    private static int find(String[] a, String v) {
        for (int i = 0; i < a.length; i++) if (v.equals(a[i])) return i;
        return 0;
    }
}
