// A stand-in for the SDK's backend server (and its Sentry intake), used by tests and the example app.
package io.elbevia.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

/**
 * Serves the SDK's config request at "/", the auth endpoint and the data endpoints under
 * "/api/v1/<name>", and Sentry envelopes at "/api/<projectId>/envelope/". Everything it accepts is
 * kept in memory for the caller to inspect. Requests are handled on several threads.
 */
public final class BackendServer {
    /** Endpoint names, as used in the config's "endpoints" object and by {@link #received}. */
    public static final List<String> ENDPOINTS = List.of("events", "sessions", "sdk_clicks",
            "push_tokens", "package_infos", "attributions", "click_matches", "deferred_lookups",
            "heartbeats", "auth");
    private static final String API_PREFIX = "/api/v1/";
    private static final String SENTRY_PUBLIC_KEY = "0123456789abcdef0123456789abcdef";
    private static final String SENTRY_PROJECT_ID = "1";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sdkEnabled = new ConcurrentHashMap<>();
    private final Set<String> validTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> wiseIdsByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> deferredLinks = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    private final List<String> sentryEnvelopes = new CopyOnWriteArrayList<>();
    private final AtomicInteger authCount = new AtomicInteger();
    private final Object arrivals = new Object(); // notified whenever something is kept
    private volatile String[] intervals = {"1800", "300", "21600"};
    private volatile int dataStatus = 200;
    private final HttpServer server;
    private final ExecutorService executor;

    /** Binds to a free port on 127.0.0.1; call {@link #start()} to begin serving. */
    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(); // several OkHttp calls may be in flight at once
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public BackendServer start() { server.start(); return this; }
    public void stop() { server.stop(0); executor.shutdownNow(); }
    public int port() { return server.getAddress().getPort(); }

    /** Value for the system property elbevia.baseUrl. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** Value for the system property elbevia.sentryDsn. */
    public String sentryDsn() {
        return "http://" + SENTRY_PUBLIC_KEY + "@127.0.0.1:" + port() + "/" + SENTRY_PROJECT_ID;
    }

    // ---- setup ----

    public void addApp(String appToken, String clientSecret) {
        clientSecrets.put(appToken, clientSecret);
    }

    public void setSdkEnabled(String appToken, boolean enabled) { sdkEnabled.put(appToken, enabled); }

    /** Intervals in seconds, sent in the config as strings. Defaults: 1800, 300, 21600. */
    public void setIntervals(long session, long subsession, long heartbeat) {
        intervals = new String[] {Long.toString(session), Long.toString(subsession), Long.toString(heartbeat)};
    }

    /** A click for this device (matched against the body's "uuid" or "gps_adid"). */
    public void registerDeferredLink(String uuidOrGpsAdid, String deeplink) {
        deferredLinks.put(uuidOrGpsAdid, deeplink);
    }

    /** Makes every token issued so far invalid, so the next authenticated request gets a 401. */
    public void revokeTokens() { validTokens.clear(); }

    /** The status the data endpoints answer with once a body is kept (200: as usual), e.g. 503 or 401. */
    public void setDataStatus(int status) { dataStatus = status; }

    // ---- inspection ----

    /** Accepted bodies for an endpoint name ("events", ..., also "auth" and "config"), oldest first. */
    public List<JsonObject> received(String endpointName) {
        return new ArrayList<>(bodies(endpointName));
    }

    /** Waits until at least count bodies arrived at the endpoint; returns what is there at that point or at the timeout. */
    public List<JsonObject> awaitReceived(String endpointName, int count, long timeoutMs) throws InterruptedException {
        return await(() -> received(endpointName), count, timeoutMs);
    }

    /** Number of auth requests, accepted or not. */
    public int authCount() { return authCount.get(); }

    /** Raw (decompressed) Sentry envelopes, oldest first. */
    public List<String> sentryEnvelopes() { return new ArrayList<>(sentryEnvelopes); }

    public List<String> awaitSentryEnvelopes(int count, long timeoutMs) throws InterruptedException {
        return await(this::sentryEnvelopes, count, timeoutMs);
    }

    private <T> List<T> await(Supplier<List<T>> snapshot, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (arrivals) {
            List<T> list = snapshot.get();
            for (long left = timeoutMs; list.size() < count && left > 0; left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())) {
                arrivals.wait(left);
                list = snapshot.get();
            }
            return list;
        }
    }

    private void arrived() { synchronized (arrivals) { arrivals.notifyAll(); } }

    private List<JsonObject> bodies(String name) {
        return received.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    private void keep(String name, JsonObject body) { bodies(name).add(body); arrived(); }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                error(ex, 405, "only POST is supported");
            } else if (path.matches("/api/[^/]+/envelope/?")) {
                handleSentry(ex, path);
            } else {
                String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                String name = p.startsWith(API_PREFIX) ? p.substring(API_PREFIX.length()) : null;
                if ("pkg_infos".equals(name)) name = "package_infos"; // the SDK's built-in default path
                JsonObject body;
                try {
                    body = readJson(ex);
                } catch (IOException | RuntimeException e) {
                    error(ex, 400, "body is not a JSON object");
                    return;
                }
                if (p.equals("/")) handleConfig(ex, body);
                else if ("auth".equals(name)) handleAuth(ex, body);
                else if (name != null && ENDPOINTS.contains(name)) handleData(ex, name, body);
                else error(ex, 404, "no such endpoint: " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 500, "stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void handleConfig(HttpExchange ex, JsonObject body) throws IOException {
        String appToken = string(body, "app_token");
        if (appToken == null) { error(ex, 400, "app_token is required"); return; }
        if (!clientSecrets.containsKey(appToken)) { error(ex, 403, "unknown app_token"); return; }
        keep("config", body);
        JsonObject endpoints = new JsonObject();
        for (String name : ENDPOINTS) endpoints.addProperty(name, API_PREFIX + name);
        JsonObject config = new JsonObject();
        config.add("endpoints", endpoints);
        config.addProperty("sdk_enabled", sdkEnabled.getOrDefault(appToken, true));
        config.addProperty("sentry_enabled", true);
        config.addProperty("sdk_update", false);
        String[] iv = intervals;
        config.addProperty("session_interval", iv[0]);
        config.addProperty("subsession_interval", iv[1]);
        config.addProperty("heartbeat_interval", iv[2]);
        success(ex, config);
    }

    private void handleAuth(HttpExchange ex, JsonObject body) throws IOException {
        authCount.incrementAndGet();
        String secret = clientSecrets.get(string(body, "app_token"));
        if (secret == null || !secret.equals(string(body, "client_secret"))) {
            error(ex, 403, "invalid app_token or client_secret");
            return;
        }
        keep("auth", body);
        String device = string(body, "uuid") != null ? string(body, "uuid") : string(body, "gps_adid");
        String wiseId = device == null ? UUID.randomUUID().toString()
                : wiseIdsByDevice.computeIfAbsent(device, d -> UUID.randomUUID().toString());
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        validTokens.add(token);
        success(ex, object("auth_token", token, "wise_id", wiseId));
    }

    private void handleData(HttpExchange ex, String name, JsonObject body) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        if (token == null || !validTokens.contains(token)) { error(ex, 401, "missing, unknown or revoked token"); return; }
        keep(name, body);
        if (dataStatus != 200) { error(ex, dataStatus, "status set by the run"); return; }
        if (!"deferred_lookups".equals(name)) { success(ex, new JsonObject()); return; }
        String link = null;
        for (String id : new String[] {string(body, "uuid"), string(body, "gps_adid")}) {
            if (link == null && id != null) link = deferredLinks.get(id);
        }
        if (link == null) { error(ex, 404, "no deferred link for this device"); return; }
        success(ex, object("deeplink", link));
    }

    private void handleSentry(HttpExchange ex, String path) throws IOException {
        // Only the project id in the path is checked here, and the public key from the DSN or the
        // X-Sentry-Auth header is never looked at, so any key is accepted; Sentry rejects an
        // envelope whose public key it does not know.
        if (!path.startsWith("/api/" + SENTRY_PROJECT_ID + "/")) { error(ex, 404, "unknown Sentry project"); return; }
        sentryEnvelopes.add(new String(readBody(ex), StandardCharsets.UTF_8));
        arrived();
        send(ex, 200, "{}");
    }

    // ---- helpers ----

    private static byte[] readBody(HttpExchange ex) throws IOException {
        // Only a gzip body is decompressed; Sentry also accepts deflate and br bodies, which this
        // stub would keep as raw compressed bytes.
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(readBody(ex), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String string(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject object(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private void success(HttpExchange ex, JsonElement result) throws IOException { reply(ex, 200, result, "ok"); }
    private void error(HttpExchange ex, int status, String message) throws IOException { reply(ex, status, null, message); }

    /** The WTApiResponse envelope: {"success": ..., "result": ..., "message": ...}. */
    private void reply(HttpExchange ex, int status, JsonElement result, String message) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", status == 200);
        if (result != null) envelope.add("result", result);
        envelope.addProperty("message", message);
        send(ex, status, gson.toJson(envelope));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Starts a server and keeps it running. Optional arguments: appToken clientSecret. */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer().start();
        if (args.length >= 2) server.addApp(args[0], args[1]);
        System.out.println("baseUrl   " + server.baseUrl());
        System.out.println("sentryDsn " + server.sentryDsn());
        Thread.currentThread().join();
    }
}
