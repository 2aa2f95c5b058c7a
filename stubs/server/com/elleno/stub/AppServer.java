// Stand-in for the app server: the named endpoints ("A2" keys of the check JSON's reqMap) over
// HTTP on 127.0.0.1, with the accounts, devices, tokens and data kept in memory.
package com.elleno.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each endpoint is served at /api/NAME, where NAME is its reqMap key ("device", "chat.find");
 * path segments after it ("/api/dev.update/AID", the %s of the reqMap url) come as Call.args.
 * Each part installs its endpoints from its own class (StartEndpoints, PagesEndpoints, ...).
 * Replies are JSON with the result code in the x-result-code header (0 = success); a missing or
 * dead access token gets 412 with x-a2-code, as NetA2Mapper.retryIfFailed expects.
 */
public class AppServer {
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** every call received, as "METHOD name" (for tests and the start command's log) */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final Store store = new Store();
    /** the "token" endpoint's grant types (grant_type -> handler); parts add theirs */
    public final Map<String, Handler> grants = new ConcurrentHashMap<>();

    public AppServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        StartEndpoints.install(this);
        PagesEndpoints.install(this);
        ChatEndpoints.install(this);
        CallsEndpoints.install(this);
        MediaEndpoints.install(this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the baseUrl the app derives from its server_url setting */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** serve the endpoint NAME (any method) */
    public void on(String name, Handler handler) {
        routes.put(name, handler);
    }

    /** the handler serving NAME, or null (a part that serves more of an endpoint wraps it) */
    public Handler route(String name) {
        return routes.get(name);
    }

    private void serve(HttpExchange ex) {
        Call call = new Call(this, ex);
        try {
            String path = ex.getRequestURI().getRawPath();
            Handler h = null;
            if (path.startsWith("/api/")) {
                String[] seg = path.substring(5).split("/");
                call.name = seg[0];
                for (int i = 1; i < seg.length; i++) call.args.add(URLDecoder.decode(seg[i], "UTF-8"));
                h = routes.get(call.name);
            } else {
                call.name = path;
                h = routes.get(path);
            }
            log.add(ex.getRequestMethod() + " " + call.name);
            if (h == null) {
                call.status(404, "{\"error\":\"no endpoint " + call.name + "\"}");
            } else {
                h.handle(call);
            }
            if (!call.replied) call.reply(0, new JSONObject());
        } catch (Throwable t) {
            t.printStackTrace();
            if (!call.replied) call.status(500, "{\"error\":\"" + t + "\"}");
        } finally {
            ex.close();
        }
    }

    /** one request: its method, query, form/body and the reply */
    public static class Call {
        public final AppServer server;
        public final HttpExchange exchange;
        public final String method;
        public String name;
        public final List<String> args = new ArrayList<>();
        public final Map<String, String> query;
        public final String body;
        /** the body as sent (files: "cdn", "speech.predict") */
        public final byte[] raw;
        boolean replied;

        Call(AppServer server, HttpExchange ex) {
            this.server = server;
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            this.raw = readBody(ex);
            this.body = raw != null ? new String(raw, StandardCharsets.UTF_8) : null;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** a query or form parameter */
        public String param(String name) {
            String v = query.get(name);
            if (v == null && body != null && isForm()) v = parseForm(body).get(name);
            return v;
        }

        private boolean isForm() {
            String ct = header("Content-Type");
            return ct != null && ct.startsWith("application/x-www-form-urlencoded");
        }

        /** the JSON body, or an empty object */
        public JSONObject json() {
            try {
                return body != null && body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public JSONArray jsonArray() {
            try {
                return new JSONArray(body);
            } catch (Exception e) {
                return new JSONArray();
            }
        }

        /**
         * The uid owning the x-access-token, or null after replying 412 (x-a2-code 1: expired,
         * the app refreshes it with "token"; 2 with x-a2-reason 1: unknown, the app logs out).
         */
        public String uid() {
            String token = header("x-access-token");
            Store.Token t = token != null ? server.store.tokens.get(token) : null;
            if (t == null) {
                exchange.getResponseHeaders().set("x-a2-code", "2");
                exchange.getResponseHeaders().set("x-a2-reason", "1");
                status(412, "token");
                return null;
            }
            if (t.expires <= System.currentTimeMillis()) {
                exchange.getResponseHeaders().set("x-a2-code", "1");
                status(412, "token expired");
                return null;
            }
            return t.uid;
        }

        /** the aid of the device the caller's access token was granted to, or null */
        public String aid() {
            String token = header("x-access-token");
            Store.Token t = token != null ? server.store.tokens.get(token) : null;
            return t != null ? t.aid : null;
        }

        /** reply 200 with the result code header and a JSON (or text) body */
        public void reply(int code, Object body) {
            exchange.getResponseHeaders().set("x-result-code", String.valueOf(code));
            send(200, body != null ? body.toString() : "", body instanceof String ? "text/plain" : "application/json");
        }

        public void reply(Object body) {
            reply(0, body);
        }

        /** an HTTP error status */
        public void status(int status, String text) {
            send(status, text, "text/plain");
        }

        private void send(int status, String text, String type) {
            if (replied) return;
            replied = true;
            try {
                byte[] b = text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
                exchange.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
                if (b.length > 0) {
                    OutputStream os = exchange.getResponseBody();
                    os.write(b);
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static byte[] readBody(HttpExchange ex) {
            try (InputStream is = ex.getRequestBody()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                return bos.size() > 0 ? bos.toByteArray() : null;
            } catch (Exception e) {
                return null;
            }
        }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                try {
                    String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                    String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                    map.put(k, v);
                } catch (Exception ignored) {
                }
            }
            return map;
        }
    }

    /** the server's memory: devices, accounts, tokens, and free maps for each part's data */
    public static class Store {
        public static final long ACCESS_MILLIS = 2 * 3600 * 1000L;
        public static final long REFRESH_MILLIS = 30 * 24 * 3600 * 1000L;

        public static class Token {
            public final String uid;
            public final long expires;
            /** the aid of the device it was granted to, or null */
            public final String aid;

            Token(String uid, long expires, String aid) {
                this.uid = uid;
                this.expires = expires;
                this.aid = aid;
            }
        }

        private final AtomicInteger seq = new AtomicInteger(1000);
        /** did -> device JSON (with aid, uid) */
        public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        /** aid -> did */
        public final Map<String, String> apps = new ConcurrentHashMap<>();
        /** uid -> user JSON (registered users and device users) */
        public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
        public final Map<String, Token> tokens = new ConcurrentHashMap<>();
        public final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
        /** free lists for the parts' data, by name */
        public final Map<String, List<JSONObject>> lists = new ConcurrentHashMap<>();

        public String nextId(String prefix) {
            return prefix + seq.incrementAndGet();
        }

        public List<JSONObject> list(String name) {
            return lists.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<JSONObject>()));
        }

        /** a new token pair for uid, in the fields TokenUtil.createToken reads */
        public JSONObject issueToken(String uid, JSONObject into) throws Exception {
            return issueToken(uid, null, into);
        }

        /** the same, granted to the device of aid (notice.exitDevice ends it) */
        public JSONObject issueToken(String uid, String aid, JSONObject into) throws Exception {
            String access = nextId("at-") + "-" + Long.toHexString(System.nanoTime());
            String refresh = nextId("rt-") + "-" + Long.toHexString(System.nanoTime());
            long now = System.currentTimeMillis();
            tokens.put(access, new Token(uid, now + ACCESS_MILLIS, aid));
            refreshTokens.put(refresh, new Token(uid, now + REFRESH_MILLIS, aid));
            into.put("accessToken", access);
            into.put("expiresIn", ACCESS_MILLIS / 1000);
            into.put("refreshToken", refresh);
            into.put("refreshTokenExpiresIn", REFRESH_MILLIS / 1000);
            return into;
        }

        /** make every access token of uid expire (tests of the refresh path) */
        public void expireAccess(String uid) {
            for (Map.Entry<String, Token> e : tokens.entrySet()) {
                if (e.getValue().uid.equals(uid)) e.setValue(new Token(uid, 0, e.getValue().aid));
            }
        }
    }
}
