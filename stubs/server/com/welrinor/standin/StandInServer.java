/*
 * Stand-in for the program's backend HTTP server, which can't be had here.
 * Loopback only, in-memory state (a restart forgets everything). Start: `mvn -q test-compile exec:java`
 * (port from -Dstandin.port, default 18080) or, in tests, StandInServer.start(0).
 * Envelope {"success":true,"message":"ok","data":...,"error":""}; errors are non-2xx with success=false.
 * An unknown or expired bearer token answers 401 with "TokenInvalid" in the body.
 */
package com.welrinor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** A handler returns the envelope's data (any Jackson-serialisable value), or a {@link Raw} body. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A reply sent as it is, without the envelope. */
    public record Raw(int status, String contentType, String body) { }

    /** Thrown by handlers: answered as the error envelope with this status. */
    public static class HttpError extends RuntimeException {
        public final int status;
        public final String error;

        public HttpError(int status, String message) {
            this(status, message, message);
        }

        public HttpError(int status, String message, String error) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /** One request: method, path, path variables, query, JSON body, and the caller's bearer token. */
    public class Req {
        public final String method;
        public final String path;
        public final Map<String, String> vars;
        public final Map<String, String> query;
        public final JsonNode body;
        public final String rawBody;
        public final Map<String, List<String>> headers;

        Req(String method, String path, Map<String, String> vars, Map<String, String> query,
            String rawBody, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.vars = vars;
            this.query = query;
            this.rawBody = rawBody;
            this.headers = headers;
            JsonNode parsed;
            try {
                parsed = rawBody == null || rawBody.isBlank() ? JSON.createObjectNode() : JSON.readTree(rawBody);
            } catch (IOException e) {
                throw new HttpError(400, "请求体不是合法的 JSON");
            }
            this.body = parsed;
        }

        public String var(String name) {
            return vars.get(name);
        }

        public String query(String name, String def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public int queryInt(String name, int def) {
            try {
                return Integer.parseInt(query(name, String.valueOf(def)));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        /** The signed-in user, or null when the request carries no bearer token; a bad token is 401 TokenInvalid. */
        public State.User optUser() {
            String token = bearer();
            if (token == null || token.isEmpty()) return null;
            State.User u = state.userByToken(token);
            if (u == null) throw new HttpError(401, "登录已过期，请重新登录", "TokenInvalid");
            return u;
        }

        public State.User user() {
            State.User u = optUser();
            if (u == null) throw new HttpError(401, "请先登录", "Unauthorized");
            return u;
        }

        public State.User admin() {
            State.User u = user();
            if (!u.admin) throw new HttpError(403, "需要管理员权限");
            return u;
        }
    }

    private record Route(String method, Pattern pattern, List<String> names, Handler handler) { }

    private final List<Route> routes = new ArrayList<>();
    private final State state = new State();
    private HttpServer http;

    public State state() {
        return state;
    }

    /** Registers a handler; the pattern may hold {name} segments, e.g. /api/v1/customers/{id}. */
    public void route(String method, String pattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        Modules.registerAll(s);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newFixedThreadPool(8));
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            String contentType = "application/json; charset=utf-8";
            String out;
            try {
                Route route = null;
                Map<String, String> vars = new HashMap<>();
                boolean pathKnown = false;
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!r.method.equals(method)) continue;
                    route = r;
                    for (int i = 0; i < r.names.size(); i++) {
                        vars.put(r.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                    }
                    break;
                }
                if (route == null) throw new HttpError(pathKnown ? 405 : 404, "接口不存在: " + method + " " + path);
                Object data;
                synchronized (state) {
                    data = route.handler.handle(new Req(method, path, vars, query, body, ex.getRequestHeaders()));
                }
                if (data instanceof Raw raw) {
                    status = raw.status();
                    contentType = raw.contentType();
                    out = raw.body();
                } else {
                    ObjectNode env = JSON.createObjectNode();
                    env.put("success", true);
                    env.put("message", "ok");
                    env.set("data", data == null ? JSON.createObjectNode() : JSON.valueToTree(data));
                    env.put("error", "");
                    status = 200;
                    out = JSON.writeValueAsString(env);
                }
            } catch (HttpError e) {
                status = e.status;
                out = errorBody(e.getMessage(), e.error);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                out = errorBody("服务器内部错误: " + e, "InternalError");
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }
    }

    private static String errorBody(String message, String error) throws IOException {
        ObjectNode env = JSON.createObjectNode();
        env.put("success", false);
        env.put("message", message);
        env.put("error", error);
        return JSON.writeValueAsString(env);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 18080);
        StandInServer s = start(port);
        System.out.println("[StandInServer] listening on " + s.baseUrl());
    }
}
