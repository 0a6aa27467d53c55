/*
 * Stand-in for the program's backend HTTP server: app version and health check (/api/v1/app/...).
 * The published version is the setting standin.appVersion (default 1.0.0, the build's version), so an update
 * check against the stand-in finds no newer build unless it is started with a higher one (and -Dstandin.downloadUrl).
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.Map;

final class AppModule {

    private AppModule() {
    }

    static void register(StandInServer s) {
        s.route("GET", "/api/v1/app/version", req -> {
            ObjectNode n = StandInServer.JSON.createObjectNode();
            String version = System.getProperty("standin.appVersion", "1.0.0");
            n.put("version", version);
            n.put("downloadUrl", System.getProperty("standin.downloadUrl", ""));
            n.put("releaseNotes", "");
            return n;
        });

        s.route("GET", "/api/v1/app/health-check", req ->
                Map.of("status", "UP", "time", LocalDateTime.now().withNano(0).toString()));
    }
}
