// Stand-in for the app's server (see README.md): the HTTP API and the Openfire presence plugin.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's HTTP API under {@code /app/}: {@code POST /app/<path>?method=<name>} with form
 * parameters, routed by "<path>?method=<name>" (the string the app passes to VolleyRequest).
 * Signed routes check auth_key / auth_timestamp / auth_nonce / auth_signature against the KEY and
 * secret the account-key IQ handed out. Also {@code GET /plugins/presence/status?jid=…&type=xml}.
 */
final class HttpApi {
    static final String BASE = "/app/";

    /** Answers a JsonObject, or a byte[] sent as the raw body (a file download). */
    interface Endpoint { Object handle(Call call) throws Exception; }

    /** One request: its parameters (query and form) and, for signed routes, the signing account. */
    static final class Call {
        final Map<String, String> params;
        final Account signer;
        final Map<String, byte[]> files = new LinkedHashMap<>(); // multipart parts by name
        Call(Map<String, String> params, Account signer) { this.params = params; this.signer = signer; }
        String param(String name) { return params.get(name); }
        /** The bytes of the multipart part {@code name} (FileManager.postFile sends "file"), or null. */
        byte[] file(String name) { return files.get(name); }
    }

    private final StandInServer server;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    private final Set<String> unsigned = new HashSet<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    private HttpServer http;

    HttpApi(StandInServer server) {
        this.server = server;
        route("user?method=syncData", true, this::syncData);
        for (Routes area : new Routes[] {new RoomRoutes(), new VideoRoutes(), new SettingsRoutes(), new PairingRoutes(), new SharingRoutes(), new AccountRoutes(), new MessagesRoutes(), new VersionsRoutes()}) area.register(this, server);
    }

    /** The endpoints of one area of the app. */
    interface Routes { void register(HttpApi api, StandInServer server); }

    /** Adds an endpoint; signed ones answer "Permission denied" unless the signature checks. */
    void route(String name, boolean signed, Endpoint e) {
        routes.put(name, e);
        if (!signed) unsigned.add(name);
    }

    /** An answer carrying only its statusCode (0 done, otherwise the failure's code). */
    static JsonObject status(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        return o;
    }

    private final Map<String, com.sun.net.httpserver.HttpHandler> contexts = new ConcurrentHashMap<>();

    /** Serves a path outside the API with its own handler (e.g. a file download with Range). */
    void context(String path, com.sun.net.httpserver.HttpHandler handler) { contexts.put(path, handler); }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandInServer.HOST), 0), 0);
        contexts.forEach(http::createContext);
        http.createContext(BASE, this::api);
        http.createContext("/report/", this::api); // the usage reports (ServerConfig.getReportUrl)
        http.createContext("/plugins/presence/status", this::presence);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
        http.start();
    }

    void stop() { if (http != null) http.stop(0); }
    int port() { return http.getAddress().getPort(); }
    int calls(String route) { AtomicInteger n = calls.get(route); return n == null ? 0 : n.get(); }
    Map<String, String> lastParams(String route) { return lastParams.getOrDefault(route, Collections.emptyMap()); }

    // ---- dispatch

    private void api(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data");
            if (!multipart) params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
            String route = params.containsKey("method") ? path + "?method=" + params.get("method") : path;
            count(route, params);
            Endpoint e = routes.get(route);
            if (e == null) { reply(ex, 404, "{\"statusCode\":\"404\"}", "application/json"); return; }
            Account signer = unsigned.contains(route) ? null : verify(params);
            if (signer == null && !unsigned.contains(route)) {
                reply(ex, 200, "{\"statusCode\":\"Permission denied\"}", "application/json");
                return;
            }
            Call call = new Call(params, signer);
            if (multipart) parts(type.substring(type.indexOf("boundary=") + 9), body, call.files);
            Object answer = e.handle(call);
            if (answer instanceof byte[]) {
                ex.sendResponseHeaders(200, ((byte[]) answer).length);
                try (OutputStream o = ex.getResponseBody()) { o.write((byte[]) answer); }
                return;
            }
            reply(ex, 200, answer.toString(), "application/json");
        } catch (Exception failure) {
            reply(ex, 500, "{\"statusCode\":\"500\"}", "application/json");
        }
    }

    private void count(String route, Map<String, String> params) {
        calls.computeIfAbsent(route, k -> new AtomicInteger()).incrementAndGet();
        lastParams.put(route, Collections.unmodifiableMap(params));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart/form-data body into its parts' bytes, keyed by the parts' name="…". */
    private static void parts(String boundary, byte[] body, Map<String, byte[]> out) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + boundary;
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int headStart = at + delimiter.length();
            if (text.startsWith("--", headStart)) break;
            int headEnd = text.indexOf("\r\n\r\n", headStart), next = text.indexOf("\r\n" + delimiter, headStart);
            if (headEnd < 0 || next < 0) break;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(headStart, headEnd));
            if (m.find()) out.put(m.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, next));
            at = next + 2;
        }
    }

    private static void reply(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    // ---- request signature (RequestSigner: md5hex(HMAC-SHA1(secret, {"auth_timestamp","auth_key","auth_nonce"})))

    private Account verify(Map<String, String> p) {
        String key = p.get("auth_key"), ts = p.get("auth_timestamp"), nonce = p.get("auth_nonce"), sig = p.get("auth_signature");
        if (key == null || ts == null || nonce == null || sig == null || key.isEmpty()) return null;
        Account a = server.accountByKey(key);
        return a != null && sign(key, nonce, ts, a.secretOf(key)).equals(sig) ? a : null;
    }

    static String sign(String key, String nonce, String timestamp, String secret) {
        try {
            JsonObject j = new JsonObject();
            j.addProperty("auth_timestamp", timestamp);
            j.addProperty("auth_key", key);
            j.addProperty("auth_nonce", nonce);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hmac = mac.doFinal(j.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(hmac));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- endpoints

    /** user?method=syncData {username, clientType, local, deviceToken}: the account and its devices. */
    private JsonObject syncData(Call c) {
        JsonObject o = new JsonObject();
        Account a = server.account(c.param("username"));
        if (a == null || a != c.signer) return status(1);
        a.clientType = c.param("clientType");
        a.locale = c.param("local");
        a.deviceToken = c.param("deviceToken");
        JsonObject bind = new JsonObject();
        for (String type : new String[] {"2", "3", "4", "5", "6"}) bind.addProperty(type, a.bindings.getOrDefault(type, ""));
        JsonArray list = new JsonArray();
        for (DeviceStandIn d : server.devicesOf(a.username)) list.add(d.syncJson(a.username));
        o.addProperty("statusCode", 0);
        o.add("userBindInfo", bind);
        o.addProperty("nickname", a.nickname);
        o.addProperty("userPass", a.userPass);
        o.add("devices", list);
        return o;
    }

    /** The Openfire presence plugin: one line the app inspects for "priority"/id=", "unavailable", "error". */
    private void presence(HttpExchange ex) throws IOException {
        // Only the jid parameter is read, so the answer is always a presence stanza in XML
        // whatever type the app asks for; Openfire's presence plugin also answers type=text and
        // type=image.
        String jid = form(ex.getRequestURI().getRawQuery()).getOrDefault("jid", "");
        count("presence", Map.of("jid", jid));
        String node = StandInServer.node(jid);
        DeviceStandIn d = server.device(node);
        boolean known = d != null || server.accountByNode(node) != null;
        boolean online = d != null ? d.online : server.isOnline(node == null ? null : node.replace("\\40", "@"));
        String from = Xml.esc(StandInServer.bare(jid));
        String body = !known
                ? "<presence type=\"error\" from=\"" + from + "\"><error code=\"404\" type=\"cancel\"><item-not-found"
                        + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></presence>"
                : online
                ? "<presence id=\"" + Integer.toHexString(jid.hashCode()) + "\" from=\"" + from + "/device\"><priority>0</priority></presence>"
                : "<presence type=\"unavailable\" from=\"" + from + "\"><status>Unavailable</status></presence>";
        reply(ex, 200, body, "text/xml");
    }
}
