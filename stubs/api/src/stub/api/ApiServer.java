/*
 * Replacement for the service's REST server, which can't be had here: a plain working server on
 * this machine (JDK com.sun.net.httpserver + Gson, state in memory) at the app's api_base. It serves
 * every api_* path the app calls and the terms and privacy pages its WebViews load. Service holds
 * the rules and the state; this class is
 * the HTTP side, the settings, the command line and the few methods tests use to drive state.
 *
 *   mvn -q test-compile exec:exec@api           port 18080, settings below (e.g. API_DEVICE_LIMIT=2)
 *   ApiServer server = ApiServer.start(18080);  in a test, in-process; server.stop() frees the port
 *
 * Errors are HTTP 4xx with {"errorCode": N, "message": "..."} (N from util/Constants.kt); a
 * malformed request is 400 with a message only (the app then shows its own fallback code 9999).
 */
package stub.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiServer {

    /**
     * Settings, read on each request, so tests may change them on a running server. Each one is
     * taken from a main() argument name=value, else the system property api.name, else the
     * environment variable API_NAME (API_DEVICE_LIMIT: exec:exec@api forwards no -D), else the default.
     */
    public static final class Settings {
        public volatile int deviceLimit = 1;                // unreleased devices per purchase (then 1302)
        public volatile long tokenSeconds = 24 * 60 * 60;   // access token lifetime (then 1001)
        public volatile long mailCodeSeconds = 10 * 60;     // 4-digit mail code lifetime (then 1204)
        public volatile long pinSeconds = 5 * 60;           // 6-digit PIN lifetime
        public volatile int subscriptionDays = 30;          // term of a receipt that doesn't renew (then 1601 / 1003)
        public volatile long forcedUpdateVersionCode = 0;   // installed versions <= this must update
        public volatile int termsVersion = 1;               // current terms; older agreements must agree again
        public volatile String outbox = "target/api-outbox.txt";  // the "mails" are appended here and printed

        public static Settings load(Map<String, String> args) {
            Settings settings = new Settings();
            try {
                for (Field field : Settings.class.getFields()) {
                    String value = option(args, field.getName(), null);
                    if (value == null) continue;
                    Class<?> type = field.getType();
                    field.set(settings, type == int.class ? Integer.valueOf(value) : type == long.class ? Long.valueOf(value) : value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return settings;
        }

        static String option(Map<String, String> args, String name, String fallback) {
            String value = args.get(name);
            if (value == null) value = System.getProperty("api." + name);
            if (value == null) value = System.getenv("API_" + name.replaceAll("([A-Z])", "_$1").toUpperCase());
            return value == null ? fallback : value;
        }
    }

    private final HttpServer http;
    private final Service service;
    private int faultsLeft;
    private volatile java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(0);
    private int faultStatus;
    private int faultCode;

    private ApiServer(int port, Settings settings) throws IOException {
        service = new Service(settings);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port, settings from system properties / environment. */
    public static ApiServer start(int port) {
        return start(port, Settings.load(new HashMap<>()));
    }

    /** Starts a server on 127.0.0.1:port with these settings. */
    public static ApiServer start(int port, Settings settings) {
        try {
            ApiServer server = new ApiServer(port, settings);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("API server can't listen on port " + port, e);
        }
    }

    /** Stops at once and frees the port; the state goes with it. */
    public void stop() {
        release();
        http.stop(0);
    }

    // ---- for tests: driving the state and reading results ----

    /** The live settings (forced-update version code, terms version, lifetimes, device limit). */
    public Settings settings() {
        return service.settings;
    }

    /** A receipt (a billing purchase's originalJson) for the app's product, purchaseState 0. */
    public static String purchaseJson(String purchaseToken, long purchaseTime, boolean autoRenewing) {
        JsonObject json = new JsonObject();
        json.addProperty("orderId", "GPA." + Math.abs(purchaseToken.hashCode()));
        json.addProperty("packageName", "jp.co.telvezo.aicamera.mobile");
        json.addProperty("productId", Service.PRODUCT_ID);
        json.addProperty("purchaseTime", purchaseTime);
        json.addProperty("purchaseState", 0);
        json.addProperty("purchaseToken", purchaseToken);
        json.addProperty("autoRenewing", autoRenewing);
        return json.toString();
    }

    /** Receipt validation as the app does it, from plain (not Base64) texts: the new access token; else throws Service.Refused. */
    public String login(String originalJson, String signature, String deviceId) {
        return service.validate(originalJson, signature, deviceId).get("accessToken").getAsString();
    }

    /** The account a token belongs to (camera name, address, report flag, tutorial, terms, PIN). */
    public Service.Account account(String token) {
        return service.device(token).account;
    }

    /** The token's account has finished the tutorial (or not). */
    public void setTutorialFinished(String token, boolean finished) {
        synchronized (service) {
            account(token).tutorialFinished = finished;
        }
    }

    /** The token's account agrees to the current terms version. */
    public void agreeTerms(String token) {
        service.answer("POST /api/v1/terms/agree", token, new JsonObject());
    }

    /** The last mail code sent to an address, or null. */
    public String lastMailCode(String address) {
        return service.lastMailCode(address);
    }

    /** Every analysis report received, in arrival order. */
    public List<Service.Report> reports() {
        return service.reports();
    }

    /** The token expires now (next use: 1001). */
    public void expireToken(String token) {
        synchronized (service) {
            service.device(token).tokenExpiresAt = 0;
        }
    }

    /** The token's device is released from its purchase (next use: 1002; it may validate again). */
    public void releaseDevice(String token) {
        synchronized (service) {
            service.device(token).released = true;
        }
    }

    /** The token's purchase ends now (tokens: 1003; validation: 1601). */
    public void expireReceipt(String token) {
        synchronized (service) {
            account(token).receiptEnded = true;
        }
    }

    /** The next count /api requests answer this status with {"errorCode": errorCode} (none if errorCode <= 0). */
    public synchronized void failNext(int count, int status, int errorCode) {
        faultsLeft = count;
        faultStatus = status;
        faultCode = errorCode;
    }

    /** Requests from now on wait for release() before they are answered (a request still in flight). */
    public void hold() {
        held = new java.util.concurrent.CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    private synchronized Service.Refused takeFault() {
        if (faultsLeft <= 0) return null;
        faultsLeft--;
        return new Service.Refused(faultStatus, faultCode, "failure asked for by a test");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        String text;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                if (path.startsWith("/api/")) {
                    Service.Refused fault = takeFault();
                    if (fault != null) throw fault;
                    String body = new String(raw, StandardCharsets.UTF_8).trim();
                    JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                    JsonObject answer = service.answer(method + " " + path, ex.getRequestHeaders().getFirst("X-Oss-Api-Key"), json);
                    if (answer == null) throw new Service.Refused(404, 0, "no such API: " + method + " " + path);
                    text = answer.toString();
                } else {
                    type = "text/html; charset=utf-8";
                    text = page(path);
                    if (text == null) {
                        status = 404;
                        text = Pages.html("ページが見つかりません", "<p>" + Pages.escape(path) + " はありません。</p>");
                    }
                }
            } catch (Service.Refused e) {
                status = e.status;
                text = e.body().toString();
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                status = 400;
                text = new Service.Refused(400, 0, "malformed request: " + e).body().toString();
            } catch (RuntimeException e) {
                status = 500;
                text = new Service.Refused(500, 0, e.toString()).body().toString();
            }
            System.out.println("[api] " + method + " " + ex.getRequestURI() + " -> " + status
                    + (status == 200 || type.startsWith("text/html") ? "" : " " + text));
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Connection", "close");  // no stale pooled connection after stop()
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private String page(String path) {
        switch (path) {
            case "/web/terms":
                return Pages.terms(service.settings.termsVersion);
            case "/web/privacy":
                return Pages.privacy();
            default:
                return null;
        }
    }

    /** Arguments: [port] [name=value ...] with the Settings names; the port also from api.port / API_PORT. */
    public static void main(String[] args) throws IllegalAccessException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            options.put(eq > 0 ? arg.substring(0, eq) : "port", arg.substring(eq + 1));
        }
        int port = Integer.parseInt(Settings.option(options, "port", "18080"));
        Settings settings = Settings.load(options);
        start(port, settings);
        StringBuilder line = new StringBuilder("[api] listening on http://127.0.0.1:" + port + " with");
        for (Field field : Settings.class.getFields()) line.append(' ').append(field.getName()).append('=').append(field.get(settings));
        System.out.println(line);
    }
}
