/*
 * Stand-in for the program's backend HTTP server: the membership plans on sale and the benefit matrix
 * (/api/v1/subscription/plans, /api/v1/subscription/membership-benefits). The tables live in State (plans,
 * benefitRows, gateKeys), where the admin plan and benefit endpoints edit them; they start with the plans and
 * benefits the program's own fallback texts name (plan 3 is the DIAMOND plan that the admin grant uses).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlansModule {

    /** label, gate key ("" = shown only), lowest level that has it (NONE, REGISTERED, GOLD or DIAMOND). */
    private static final String[][] BENEFITS = {
            {"基础排盘（八字·神煞·大运流年）", "", "NONE"},
            {"排盘记录云端保存与多端同步", "", "REGISTERED"},
            {"断事笔记（私有命例）云端存储", "", "REGISTERED"},
            {"易学日记（每日记录 · 月度汇总）", "journal", "REGISTERED"},
            {"专业细盘（剔除流日）", "", "REGISTERED"},
            {"专业细盘流日排盘", "dailyFlow", "GOLD"},
            {"紫微斗数基础排盘", "ziwei", "REGISTERED"},
            {"紫微大限 / 流年重排盘", "ziweiCycle", "GOLD"},
            {"紫微流月重排盘", "ziweiMonth", "DIAMOND"},
            {"奇门终生盘完整排盘", "qimen", "GOLD"},
            {"命卦·先天卦 / 后天卦", "lifeGua", "REGISTERED"},
            {"命卦·值年卦 / 值月卦", "lifeGuaYear", "GOLD"},
            {"命卦·流年卦 / 流月卦", "lifeGuaFlow", "DIAMOND"},
            {"众多案例学习（真实命例+断事笔记）", "caseLearning", "DIAMOND"},
            {"四柱修正（手动调整时柱）", "correctPillars", "DIAMOND"},
            {"Windows 桌面版使用权", "desktop", "DIAMOND"},
            {"大师点评 · 专属客服 · 优先支持", "masterReview", "DIAMOND"},
    };
    private static final List<String> LEVELS = List.of("NONE", "REGISTERED", "GOLD", "DIAMOND");

    private PlansModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        seed(st);

        s.route("GET", "/api/v1/subscription/plans", req -> {
            List<ObjectNode> out = new ArrayList<>();
            for (State.Plan p : st.plans.values()) {
                if (p.isActive) out.add(p.toJson());
            }
            return out;
        });

        s.route("GET", "/api/v1/subscription/membership-benefits", req -> Map.of("rows", st.benefitRows));
    }

    /** Whether a benefit row bound to this gate key is ticked for the level (a key no row binds is open). */
    public static boolean allows(State st, String gateKey, String level) {
        String lv = "GOLD_TRIAL".equals(level) ? "GOLD" : level;
        for (var row : st.benefitRows) {
            if (gateKey.equals(row.path("key").asText())) return row.path("levels").path(lv).asBoolean(false);
        }
        return true;
    }

    private static void seed(State st) {
        addPlan(st, "黄金会员体验版", "先体验后升级黄金会员", "GOLD", 490, 1, "month");
        addPlan(st, "黄金会员", "解锁流日 + 紫微 + 奇门", "GOLD", 3990, 12, "month");
        addPlan(st, "钻石会员", "解锁全部高级功能 + 桌面版 + 案例学习库", "DIAMOND", 9990, 36, "month");
        ArrayNode rows = StandInServer.JSON.createArrayNode();
        ArrayNode gates = StandInServer.JSON.createArrayNode();
        for (String[] b : BENEFITS) {
            ObjectNode row = rows.addObject();
            row.put("key", b[1]);
            row.put("label", b[0]);
            ObjectNode levels = row.putObject("levels");
            for (String lv : LEVELS) levels.put(lv, LEVELS.indexOf(lv) >= LEVELS.indexOf(b[2]));
            if (!b[1].isEmpty()) gates.addObject().put("key", b[1]).put("label", b[0]);
        }
        st.benefitRows = rows;
        st.gateKeys = gates;
    }

    private static void addPlan(State st, String name, String desc, String level, int fen, int duration, String unit) {
        long id = st.planIds.incrementAndGet();
        st.plans.put(id, new State.Plan(id, name, desc, level, fen, duration, unit));
    }
}
