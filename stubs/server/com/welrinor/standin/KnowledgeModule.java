/*
 * Stand-in for the program's backend HTTP server: the knowledge base (/api/v1/knowledge/..., /admin/knowledge/...).
 * A set the admin has not edited has version 0 (the client uses its bundled file); each admin save publishes a new
 * version above every earlier one, and an admin delete publishes 0 again so clients fall back to the bundled file.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

final class KnowledgeModule {

    private KnowledgeModule() {
    }

    static void register(StandInServer s) {
        // setKey → published version (0 = none) and items; lastVersion keeps versions rising after a delete.
        Map<String, Integer> versions = new LinkedHashMap<>();
        Map<String, Integer> lastVersion = new LinkedHashMap<>();
        Map<String, JsonNode> items = new LinkedHashMap<>();

        s.route("GET", "/api/v1/knowledge/versions", req -> {
            ObjectNode n = StandInServer.JSON.createObjectNode();
            versions.forEach((key, v) -> n.putObject(key).put("version", v));
            return n;
        });

        s.route("GET", "/api/v1/knowledge/{setKey}", req -> {
            String key = req.var("setKey");
            if (!items.containsKey(key)) throw new StandInServer.HttpError(404, "知识集无云端版本: " + key);
            ObjectNode n = StandInServer.JSON.createObjectNode();
            n.put("key", key);
            n.put("version", versions.get(key));
            n.set("items", items.get(key));
            return n;
        });

        s.route("PUT", "/admin/knowledge/{key}", req -> {
            req.admin();
            String key = req.var("key");
            JsonNode list = req.body.path("items");
            if (!list.isArray()) throw new StandInServer.HttpError(400, "items 必须是数组");
            int version = lastVersion.getOrDefault(key, 0) + 1;
            lastVersion.put(key, version);
            versions.put(key, version);
            items.put(key, list);
            System.out.println("[StandInServer] 知识集 " + key + " 已发布 v" + version + " (" + list.size() + " 条)");
            return Map.of("key", key, "version", version, "count", list.size());
        });

        s.route("DELETE", "/admin/knowledge/{key}", req -> {
            req.admin();
            String key = req.var("key");
            if (items.remove(key) == null) throw new StandInServer.HttpError(404, "知识集无云端版本: " + key);
            versions.put(key, 0);
            return Map.of("key", key, "version", 0);
        });
    }
}
