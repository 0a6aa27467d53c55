/*
 * Stand-in for the program's backend HTTP server: cloud sync (/api/v1/sync/...) of customers, chart records, notes
 * (feedbacks), preferences and groups, per user. Items are kept as the client sent them; last writer wins on
 * updateTime (customers) / updatedAt (records, notes) compared as strings; a delete leaves a tombstone.
 * PUBLIC customers (published cases) stay on the server: the own lists leave them out, ?scope=PUBLIC lists them.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

final class SyncModule {

    private static final DateTimeFormatter NOTE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One synced kind: its body key, timestamp key, tables, and how an incoming item is stored. */
    private record Kind(String path, String listKey, String tsKey, boolean answersDelete,
                        Function<State.SyncData, Map<String, ObjectNode>> items,
                        Function<State.SyncData, Set<String>> tombstones,
                        Function<ObjectNode, ObjectNode> normalize) { }

    private SyncModule() {
    }

    static void register(StandInServer s) {
        State st = s.state();
        Kind customers = new Kind("customers", "customers", "updateTime", true,
                d -> d.customers, d -> d.customerTombstones, c -> c);
        Kind records = new Kind("records", "records", "updatedAt", true,
                d -> d.records, d -> d.recordTombstones, SyncModule::normalizeRecord);
        Kind feedbacks = new Kind("feedbacks", "feedbacks", "updatedAt", false,
                d -> d.feedbacks, d -> d.feedbackTombstones, SyncModule::wrapNote);

        for (Kind k : List.of(customers, records, feedbacks)) {
            String base = "/api/v1/sync/" + k.path;
            s.route("POST", base + "/diff", req -> diff(k, st.sync(req.user().id), req.body.path(k.listKey)));
            s.route("POST", base, req -> upsert(k, st.sync(req.user().id), req.body.path(k.listKey)));
            s.route("DELETE", base + "/{id}", req -> {
                State.SyncData d = st.sync(req.user().id);
                String id = req.var("id");
                if (k == customers && !d.customers.containsKey(id)) {
                    // A published case held elsewhere (the case library or its publisher's data): only an admin takes it down.
                    State.SyncData holder = publicHolder(st, id);
                    if (holder != null) {
                        req.admin();
                        d = holder;
                    }
                }
                if (k.items.apply(d).remove(id) == null) throw new StandInServer.HttpError(404, "数据不存在: " + id);
                k.tombstones.apply(d).add(id);
                return Map.of();
            });
            if (k != customers) {
                s.route("GET", base, req -> new ArrayList<>(k.items.apply(st.sync(req.user().id)).values()));
                s.route("GET", base + "/page", req -> {
                    List<ObjectNode> all = new ArrayList<>(k.items.apply(st.sync(req.user().id)).values());
                    int page = Math.max(0, req.queryInt("page", 0));
                    int size = Math.max(1, req.queryInt("size", 20));
                    ObjectNode n = StandInServer.JSON.createObjectNode();
                    ArrayNode items = n.putArray("items");
                    for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) items.add(all.get(i));
                    n.put("page", page);
                    n.put("totalPages", (all.size() + size - 1) / size);
                    n.put("totalElements", all.size());
                    return n;
                });
            }
        }

        // The own customers, or with scope=PUBLIC the published cases of every user, each with `unlocked`.
        s.route("GET", "/api/v1/sync/customers", req -> {
            State.User u = req.user();
            if (!"PUBLIC".equalsIgnoreCase(req.query("scope", ""))) {
                return own(st.sync(u.id).customers);
            }
            Set<String> unlocked = st.unlockedCases.getOrDefault(u.id, Set.of());
            List<ObjectNode> out = new ArrayList<>();
            for (Map.Entry<Long, State.SyncData> e : st.syncData.entrySet()) {
                for (ObjectNode c : e.getValue().customers.values()) {
                    if (!"PUBLIC".equalsIgnoreCase(c.path("scope").asText())) continue;
                    ObjectNode copy = c.deepCopy();
                    copy.put("unlocked", e.getKey() == u.id || unlocked.contains(c.path("id").asText()));
                    out.add(copy);
                }
            }
            return out;
        });

        // A whole customer or a few of its fields (e.g. {category}); the fields given replace the stored ones.
        s.route("PUT", "/api/v1/sync/customers/{id}", req -> {
            State.SyncData d = st.sync(req.user().id);
            String id = req.var("id");
            if (!d.customers.containsKey(id) && publicHolder(st, id) != null) {
                // An admin editing a published case (e.g. its category in 案例学习).
                req.admin();
                d = publicHolder(st, id);
            }
            ObjectNode c = d.customers.computeIfAbsent(id, k -> StandInServer.JSON.createObjectNode().put("id", id));
            if (req.body.isObject()) c.setAll((ObjectNode) req.body);
            c.put("id", id);
            d.customerTombstones.remove(id);
            return c;
        });

        s.route("GET", "/api/v1/sync/preferences", req -> st.sync(req.user().id).preferences);

        s.route("POST", "/api/v1/sync/preferences", req -> {
            ObjectNode prefs = st.sync(req.user().id).preferences;
            if (req.body.path("preferences").isObject()) prefs.setAll((ObjectNode) req.body.get("preferences"));
            return prefs;
        });

        s.route("GET", "/api/v1/sync/groups", req -> sortedGroups(st.sync(req.user().id)));

        s.route("POST", "/api/v1/sync/groups", req -> {
            State.SyncData d = st.sync(req.user().id);
            Set<String> named = new HashSet<>();
            for (JsonNode g : req.body.path("groups")) {
                String name = g.path("groupName").asText("").trim();
                if (name.isEmpty()) continue;
                named.add(name);
                ObjectNode found = null;
                for (ObjectNode existing : d.groups.values()) {
                    if (name.equals(existing.path("groupName").asText())) found = existing;
                }
                if (found == null) {
                    long id = st.nextId();
                    found = StandInServer.JSON.createObjectNode().put("id", id).put("groupName", name);
                    d.groups.put(id, found);
                }
                found.put("sortOrder", g.path("sortOrder").asInt(d.groups.size() - 1));
            }
            if (req.body.path("replaceAll").asBoolean(false)) {
                d.groups.values().removeIf(g -> !named.contains(g.path("groupName").asText()));
            }
            return sortedGroups(d);
        });

        s.route("DELETE", "/api/v1/sync/groups/{id}", req -> {
            State.SyncData d = st.sync(req.user().id);
            long id;
            try {
                id = Long.parseLong(req.var("id"));
            } catch (NumberFormatException e) {
                throw new StandInServer.HttpError(404, "分组不存在");
            }
            if (d.groups.remove(id) == null) throw new StandInServer.HttpError(404, "分组不存在");
            return Map.of();
        });
    }

    /**
     * What the client must do to match the server: add/update (server copies it lacks or holds older), upload (its
     * own newer or unknown items, sent back as they came), delete (its items the server has deleted) and all
     * tombstones.
     */
    private static ObjectNode diff(Kind k, State.SyncData d, JsonNode clientItems) {
        Map<String, ObjectNode> items = k.items.apply(d);
        Set<String> tombs = k.tombstones.apply(d);
        ObjectNode out = StandInServer.JSON.createObjectNode();
        ArrayNode add = out.putArray("add");
        ArrayNode update = out.putArray("update");
        ArrayNode upload = out.putArray("upload");
        ArrayNode delete = StandInServer.JSON.createArrayNode();
        Set<String> seen = new HashSet<>();
        for (JsonNode c : clientItems) {
            String id = c.path("id").asText("");
            if (id.isEmpty()) continue;
            seen.add(id);
            ObjectNode server = items.get(id);
            if (tombs.contains(id)) {
                delete.add(id);
            } else if (server == null) {
                upload.add(c);
            } else {
                int cmp = c.path(k.tsKey).asText("").compareTo(server.path(k.tsKey).asText(""));
                if (cmp > 0) upload.add(c);
                else if (cmp < 0) update.add(server);
            }
        }
        for (Map.Entry<String, ObjectNode> e : items.entrySet()) {
            // Published (PUBLIC) customers are kept on the server only, never in a user's folder.
            if (!seen.contains(e.getKey()) && !isPublic(e.getValue())) add.add(e.getValue());
        }
        if (k.answersDelete) out.set("delete", delete);
        ArrayNode t = out.putArray("tombstones");
        tombs.forEach(t::add);
        return out;
    }

    /** Stores each item unless the server holds a newer one; answers the stored items. */
    private static ArrayNode upsert(Kind k, State.SyncData d, JsonNode incoming) {
        Map<String, ObjectNode> items = k.items.apply(d);
        ArrayNode out = StandInServer.JSON.createArrayNode();
        for (JsonNode raw : incoming) {
            if (!raw.isObject()) continue;
            ObjectNode item = k.normalize.apply(((ObjectNode) raw).deepCopy());
            String id = item.path("id").asText("");
            if (id.isEmpty()) throw new StandInServer.HttpError(400, "缺少 id");
            ObjectNode old = items.get(id);
            if (old == null || item.path(k.tsKey).asText("").compareTo(old.path(k.tsKey).asText("")) >= 0) {
                items.put(id, item);
                // A write after a delete brings the item back.
                k.tombstones.apply(d).remove(id);
            }
            out.add(items.get(id));
        }
        return out;
    }

    private static boolean isPublic(ObjectNode item) {
        return "PUBLIC".equalsIgnoreCase(item.path("scope").asText());
    }

    private static List<ObjectNode> own(Map<String, ObjectNode> customers) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode c : customers.values()) {
            if (!isPublic(c)) out.add(c);
        }
        return out;
    }

    /** The data (the case library's or a user's) that holds the published customer with this id, or null. */
    private static State.SyncData publicHolder(State st, String id) {
        for (State.SyncData d : st.syncData.values()) {
            ObjectNode c = d.customers.get(id);
            if (c != null && isPublic(c)) return d;
        }
        return null;
    }

    private static ObjectNode normalizeRecord(ObjectNode r) {
        if (r.path("id").asText("").isEmpty()) r.put("id", UUID.randomUUID().toString());
        return r;
    }

    /**
     * Notes are kept in the wrapped form {id, customerId, eightCharKey, createdAt, updatedAt, data:{note}} that the
     * client lists and merges; a plain note (as FeedbackStore pushes it) is wrapped, and gets a time if it has none.
     */
    private static ObjectNode wrapNote(ObjectNode n) {
        ObjectNode w = n;
        if (!n.path("data").isObject()) {
            w = StandInServer.JSON.createObjectNode();
            w.put("id", n.path("id").asText(n.path("uuid").asText("")));
            for (String key : new String[]{"customerId", "eightCharKey", "createdAt", "updatedAt"}) {
                if (n.has(key)) w.set(key, n.get(key));
            }
            w.set("data", n);
        }
        if (w.path("updatedAt").asText("").isEmpty()) {
            String now = LocalDateTime.now().format(NOTE_TIME);
            w.put("updatedAt", now);
            ((ObjectNode) w.get("data")).put("updatedAt", now);
        }
        return w;
    }

    private static List<ObjectNode> sortedGroups(State.SyncData d) {
        List<ObjectNode> list = new ArrayList<>(d.groups.values());
        list.sort((a, b) -> Integer.compare(a.path("sortOrder").asInt(), b.path("sortOrder").asInt()));
        return list;
    }
}
