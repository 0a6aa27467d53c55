/*
 * Stand-in for the program's backend HTTP server: the journal (/api/v1/journal/...), per user.
 * The agreement is recorded per user; the persons are fixed roles (自己 and relatives) to which the user's synced
 * customers are linked; entries are kept as sent with a new id; month/year summaries and exports are built from the
 * entries. The 干支 label of a month is that of its 15th day (every month-opening solar term falls before the 9th).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class JournalModule {

    static final String AGREEMENT_VERSION = "1.0";
    static final String AGREEMENT_TEXT = "易学日记使用协议\n\n"
            + "1. 日记内容仅保存在您的账号下，用于您本人记录与回顾，不会公开展示。\n"
            + "2. 日记可关联您的排盘记录，删除排盘记录不会删除日记。\n"
            + "3. 请勿在日记中记录他人的敏感个人信息。\n"
            + "4. 注销账号后，日记数据将一并删除。\n\n"
            + "滚动到底部并点击同意后即可使用日记功能。";
    /** relationKey, label of the roles every user has. */
    private static final String[][] ROLES = {
            {"self", "自己"}, {"spouse", "配偶"}, {"parent", "父母"}, {"child", "子女"}, {"friend", "朋友"}, {"other", "其他"}};
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private static final class Person {
        String id;
        String relationKey;
        String label;
        final List<String> customerIds = new ArrayList<>();
    }

    private static final class Journal {
        String agreedVersion;
        final List<Person> persons = new ArrayList<>();
        final Map<String, ObjectNode> entries = new LinkedHashMap<>();
    }

    private JournalModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Map<Long, Journal> journals = new LinkedHashMap<>();
        java.util.function.Function<State.User, Journal> of = u -> journals.computeIfAbsent(u.id, k -> {
            Journal j = new Journal();
            for (String[] r : ROLES) {
                Person p = new Person();
                p.id = String.valueOf(st.nextId());
                p.relationKey = r[0];
                p.label = r[1];
                j.persons.add(p);
            }
            return j;
        });
        String base = "/api/v1/journal";

        s.route("GET", base + "/agreement", req -> {
            Journal j = of.apply(req.user());
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("agreed", AGREEMENT_VERSION.equals(j.agreedVersion));
            n.put("agreementText", AGREEMENT_TEXT);
            n.put("agreementVersion", AGREEMENT_VERSION);
            return n;
        });

        s.route("POST", base + "/agreement/agree", req -> {
            Journal j = of.apply(req.user());
            String version = Listing.text(req.body, "agreementVersion");
            if (!version.isEmpty() && !AGREEMENT_VERSION.equals(version)) {
                throw new StandInServer.HttpError(409, "协议已更新，请重新阅读后同意");
            }
            j.agreedVersion = AGREEMENT_VERSION;
            return Map.of("agreed", true, "agreementVersion", AGREEMENT_VERSION);
        });

        s.route("GET", base + "/persons", req -> {
            State.User u = req.user();
            Journal j = of.apply(u);
            List<ObjectNode> out = new ArrayList<>();
            for (Person p : j.persons) {
                p.customerIds.removeIf(cid -> !st.sync(u.id).customers.containsKey(cid));
                ObjectNode n = StandInServer.JSON.createObjectNode();
                n.put("id", p.id);
                n.put("relationKey", p.relationKey);
                n.put("roleLabel", p.label);
                n.put("displayName", p.label);
                ArrayNode records = n.putArray("records");
                for (String cid : p.customerIds) {
                    records.addObject().put("customerId", cid).put("name", customerName(st, u, cid))
                            .put("isPrimary", cid.equals(p.customerIds.get(0)));
                }
                out.add(n);
            }
            return out;
        });

        s.route("GET", base + "/persons/records/unassigned", req -> {
            State.User u = req.user();
            Journal j = of.apply(u);
            List<ObjectNode> out = new ArrayList<>();
            for (ObjectNode c : st.sync(u.id).customers.values()) {
                String cid = c.path("id").asText();
                if (j.persons.stream().anyMatch(p -> p.customerIds.contains(cid))) continue;
                out.add(StandInServer.JSON.createObjectNode().put("customerId", cid).put("name", c.path("name").asText("")));
            }
            return out;
        });

        s.route("POST", base + "/persons/{personId}/records", req -> {
            State.User u = req.user();
            Journal j = of.apply(u);
            Person p = person(j, req.var("personId"));
            List<String> ids = new ArrayList<>();
            for (JsonNode id : req.body.path("customerIds")) ids.add(id.asText());
            if (ids.isEmpty()) throw new StandInServer.HttpError(400, "请选择排盘记录");
            for (String cid : ids) {
                if (!st.sync(u.id).customers.containsKey(cid)) throw new StandInServer.HttpError(404, "排盘记录不存在: " + cid);
            }
            // A record belongs to one role at a time: linking it here unlinks it elsewhere.
            for (Person other : j.persons) other.customerIds.removeAll(ids);
            p.customerIds.addAll(ids);
            return Map.of();
        });

        s.route("DELETE", base + "/persons/{personId}/records/{customerId}", req -> {
            Person p = person(of.apply(req.user()), req.var("personId"));
            if (!p.customerIds.remove(req.var("customerId"))) throw new StandInServer.HttpError(404, "该记录未关联到此人员");
            return Map.of();
        });

        s.route("GET", base + "/entries", req -> sorted(of.apply(req.user()).entries.values()));

        s.route("POST", base + "/entries", req -> {
            Journal j = of.apply(req.user());
            ObjectNode e = entry(req.body);
            e.put("id", String.valueOf(st.nextId()));
            e.put("createdAt", Listing.now());
            e.put("updatedAt", Listing.now());
            j.entries.put(e.get("id").asText(), e);
            return e;
        });

        s.route("PUT", base + "/entries/{id}", req -> {
            Journal j = of.apply(req.user());
            ObjectNode old = j.entries.get(req.var("id"));
            if (old == null) throw new StandInServer.HttpError(404, "日记不存在");
            ObjectNode e = entry(req.body);
            e.put("id", req.var("id"));
            e.set("createdAt", old.get("createdAt"));
            e.put("updatedAt", Listing.now());
            j.entries.put(req.var("id"), e);
            return e;
        });

        s.route("DELETE", base + "/entries/{id}", req -> {
            if (of.apply(req.user()).entries.remove(req.var("id")) == null) throw new StandInServer.HttpError(404, "日记不存在");
            return Map.of();
        });

        s.route("GET", base + "/entries/export", req -> {
            State.User u = req.user();
            Journal j = of.apply(u);
            String personId = req.query("personId", "");
            StringBuilder sb = new StringBuilder();
            for (ObjectNode e : sorted(j.entries.values())) {
                if (!personId.isEmpty() && !ofPerson(j, e, personId)) continue;
                if (sb.length() == 0) sb.append("【易学日记】").append(personId.isEmpty() ? "全部" : personName(j, personId)).append("\n\n");
                appendEntry(sb, e, "");
            }
            return Map.of("content", sb.toString());
        });

        StandInServer.Handler summary = req -> {
            State.User u = req.user();
            Journal j = of.apply(u);
            String scope = req.var("scope").toUpperCase();
            String value = req.var("value");
            boolean month = "MONTH".equals(scope);
            if (!(month ? value.matches("\\d{4}-(0[1-9]|1[0-2])") : "YEAR".equals(scope) && value.matches("\\d{4}"))) {
                throw new StandInServer.HttpError(400, "汇总周期应为 MONTH/yyyy-MM 或 YEAR/yyyy");
            }
            String personId = req.query("personId", "");
            String customerId = req.query("customerId", "");
            List<ObjectNode> picked = new ArrayList<>();
            for (ObjectNode e : sorted(j.entries.values())) {
                if (!e.path("entryDate").asText().startsWith(value)) continue;
                if (!customerId.isEmpty() && !customerId.equals(e.path("customerId").asText())) continue;
                if (customerId.isEmpty() && !personId.isEmpty() && !ofPerson(j, e, personId)) continue;
                picked.add(e);
            }
            java.util.Collections.reverse(picked);
            int year = Integer.parseInt(value.substring(0, 4));
            String ganZhi = month ? monthGanZhi(year, Integer.parseInt(value.substring(5))) : yearGanZhi(year) + "年";
            String who = !customerId.isEmpty() ? customerName(st, u, customerId)
                    : personId.isEmpty() ? "全部" : personName(j, personId);
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("content", summaryMarkdown(picked, month, value, ganZhi, who));
            n.put("ganZhiLabel", ganZhi);
            n.put("entryCount", picked.size());
            return n;
        };
        s.route("GET", base + "/summaries/{scope}/{value}", summary);
        s.route("GET", base + "/summaries/{scope}/{value}/export", req -> {
            JsonNode n = StandInServer.JSON.valueToTree(summary.handle(req));
            return Map.of("content", n.path("content").asText());
        });
    }

    /** The entry fields the client sends, checked: a valid date is required. */
    private static ObjectNode entry(JsonNode body) {
        ObjectNode e = StandInServer.JSON.createObjectNode();
        String date = Listing.text(body, "entryDate");
        try {
            LocalDate.parse(date);
        } catch (DateTimeParseException ex) {
            throw new StandInServer.HttpError(400, "日期格式应为 yyyy-MM-dd");
        }
        for (String key : new String[]{"personId", "customerId"}) {
            if (!Listing.text(body, key).isEmpty()) e.put(key, Listing.text(body, key));
        }
        e.put("personName", Listing.text(body, "personName").isEmpty() ? "自己" : Listing.text(body, "personName"));
        e.put("entryDate", date);
        e.put("dayGanZhi", Listing.text(body, "dayGanZhi"));
        e.put("luck", Listing.text(body, "luck").isEmpty() ? "平" : Listing.text(body, "luck"));
        e.put("category", Listing.text(body, "category"));
        e.put("content", body.path("content").asText(""));
        return e;
    }

    /** Newest entry date first, then newest written first. */
    private static List<ObjectNode> sorted(java.util.Collection<ObjectNode> entries) {
        List<ObjectNode> list = new ArrayList<>(entries);
        list.sort((a, b) -> {
            int c = b.path("entryDate").asText().compareTo(a.path("entryDate").asText());
            return c != 0 ? c : Long.compare(b.path("id").asLong(), a.path("id").asLong());
        });
        return list;
    }

    private static Person person(Journal j, String id) {
        for (Person p : j.persons) {
            if (p.id.equals(id)) return p;
        }
        throw new StandInServer.HttpError(404, "人员不存在");
    }

    private static String personName(Journal j, String personId) {
        for (Person p : j.persons) {
            if (p.id.equals(personId)) return p.label;
        }
        return "";
    }

    /** An entry belongs to a person by its personId; entries without a customer belong to 自己. */
    private static boolean ofPerson(Journal j, ObjectNode e, String personId) {
        if (personId.equals(e.path("personId").asText())) return true;
        for (Person p : j.persons) {
            if (p.id.equals(personId) && "self".equals(p.relationKey)) return e.path("customerId").asText("").isEmpty();
        }
        return false;
    }

    private static String customerName(State st, State.User u, String customerId) {
        ObjectNode c = st.sync(u.id).customers.get(customerId);
        return c == null ? "" : c.path("name").asText("");
    }

    private static void appendEntry(StringBuilder sb, ObjectNode e, String heading) {
        LocalDate d = LocalDate.parse(e.path("entryDate").asText());
        sb.append(heading).append(d).append(' ').append(WEEKDAYS[d.getDayOfWeek().getValue() - 1]);
        if (!e.path("dayGanZhi").asText().isEmpty()) sb.append(' ').append(e.path("dayGanZhi").asText()).append('日');
        sb.append(" · ").append(e.path("luck").asText());
        if (!e.path("category").asText().isEmpty()) sb.append(" · ").append(e.path("category").asText());
        String person = e.path("personName").asText();
        if (!person.isEmpty() && !"自己".equals(person)) sb.append(" · ").append(person);
        sb.append('\n').append(e.path("content").asText()).append("\n\n");
    }

    private static String summaryMarkdown(List<ObjectNode> entries, boolean month, String value, String ganZhi, String who) {
        StringBuilder sb = new StringBuilder();
        String title = month ? value.substring(0, 4) + "年" + Integer.parseInt(value.substring(5)) + "月月度" : value + "年度";
        sb.append("# ").append(title).append("汇总 · ").append(who).append("\n\n");
        sb.append("> ").append(ganZhi).append("\n\n");
        if (entries.isEmpty()) return sb.append("本期暂无日记。\n").toString();
        Map<String, Integer> luck = new LinkedHashMap<>();
        Map<String, Integer> categories = new LinkedHashMap<>();
        long days = entries.stream().map(e -> e.path("entryDate").asText()).distinct().count();
        for (ObjectNode e : entries) {
            luck.merge(e.path("luck").asText(), 1, Integer::sum);
            if (!e.path("category").asText().isEmpty()) categories.merge(e.path("category").asText(), 1, Integer::sum);
        }
        sb.append("- 共 ").append(entries.size()).append(" 篇，记录 ").append(days).append(" 天\n");
        sb.append("- 吉 ").append(luck.getOrDefault("吉", 0)).append(" · 平 ").append(luck.getOrDefault("平", 0))
                .append(" · 凶 ").append(luck.getOrDefault("凶", 0)).append('\n');
        if (!categories.isEmpty()) {
            sb.append("- 分类：");
            categories.forEach((k, v) -> sb.append(k).append(' ').append(v).append("  "));
            sb.append('\n');
        }
        sb.append('\n');
        if (month) {
            for (ObjectNode e : entries) appendEntry(sb, e, "## ");
        } else {
            Map<Integer, List<ObjectNode>> byMonth = new TreeMap<>();
            for (ObjectNode e : entries) {
                byMonth.computeIfAbsent(Integer.parseInt(e.path("entryDate").asText().substring(5, 7)), k -> new ArrayList<>()).add(e);
            }
            byMonth.forEach((m, list) -> {
                sb.append("## ").append(m).append("月（").append(list.size()).append(" 篇）\n\n");
                for (ObjectNode e : list) appendEntry(sb, e, "### ");
            });
        }
        return sb.toString();
    }

    /** 干支 of the year by the plain cycle (1984 = 甲子). */
    static String yearGanZhi(int year) {
        int i = Math.floorMod(year - 4, 60);
        return "" + STEMS.charAt(i % 10) + BRANCHES.charAt(i % 12);
    }

    /**
     * 干支 of the month as it stands on the 15th: the branch follows the month (Jan 丑 ... Dec 子), the year changes at
     * 立春 (so January still belongs to the year before), and the stem follows from the year stem (五虎遁).
     */
    static String monthGanZhi(int year, int month) {
        int yearIndex = Math.floorMod((month == 1 ? year - 1 : year) - 4, 60);
        int branch = month % 12;
        int stem = (yearIndex % 10 % 5 * 2 + 2 + Math.floorMod(branch - 2, 12)) % 10;
        return yearGanZhi(month == 1 ? year - 1 : year) + "年 " + STEMS.charAt(stem) + BRANCHES.charAt(branch) + "月";
    }
}
