/*
 * Stand-in for the fleet server (https://<host>/cnt/mobile/...), which cannot be had here. A small
 * HTTPS server on this machine, started inside the test JVM, that answers the app's requests from
 * the data set in stubs/server/fleet.json and the state the app writes. Written from the client's
 * code; every answer is computed from the data and the state.
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

public class FleetServer {
    public static final String PASSWORD = "changeit";
    private static FleetServer instance;

    private final HttpsServer server;
    public FleetData data;
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<String> requests = new ArrayList<>();
    public final List<Map<String, List<String>>> errorReports = new ArrayList<>();

    public static class Session {
        public JSONObject user;
        public int groupId;
        public String token;
    }

    /** Starts the server once per JVM on 127.0.0.1:443 and resets its data to the data set. */
    public static synchronized FleetServer start() throws Exception {
        // Robolectric loads this class once for each sandbox (test classes with other shadows get
        // their own), but one server holds the address: the JVM-wide running one is stopped when
        // it belongs to another sandbox, and this sandbox's takes its place.
        Object running = System.getProperties().get("fleet.server");
        if (instance == null || running != instance.server) {
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            instance = new FleetServer();
            System.getProperties().put("fleet.server", instance.server);
        }
        instance.reset();
        return instance;
    }

    private FleetServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("fleet.server.keystore"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("fleet.server.address", "127.0.0.1"), Integer.getInteger("fleet.server.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cnt/mobile/", this::handle);
        server.createContext("/", Cameras::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void reset() throws IOException {
        String path = System.getProperty("fleet.server.data", "stubs/server/fleet.json");
        data = new FleetData(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)),
                System.currentTimeMillis() / 1000);
        sessions.clear();
        requests.clear();
        errorReports.clear();
    }

    /** A fault while computing the answer (say, data the data set lacks) is answered as a server does: 500. */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/cnt/mobile/".length());
        Map<String, List<String>> params = parseForm(exchange);
        Session session = session(exchange);
        int status = 200;
        Object answer;
        synchronized (this) {
            requests.add(name);
            if (name.equals("login")) {
                answer = login(exchange, params);
                status = answer instanceof Integer ? (Integer) answer : 200;
            } else if (name.equals("androidError")) {
                errorReports.add(params);
                answer = new JSONArray();
                status = 202;
            } else if (name.equals("pushNotification")) {
                data.replaceToken(value(params, "to"), value(params, "t"));
                answer = new JSONArray();
            } else if (session == null) {
                answer = new JSONArray();
                status = 401;
            } else {
                answer = answer(name, params, session);
                if (answer == null) {
                    status = 404;
                    answer = new JSONArray();
                }
            }
        }
        byte[] body = (answer instanceof Integer ? "[]" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer of a request made within a session, or null for an unknown endpoint. */
    private Object answer(String name, Map<String, List<String>> params, Session session) {
        switch (name) {
            case "logout":
                sessions.values().remove(session);
                data.replaceToken(value(params, "t"), "");
                return new JSONArray();
            case "agreeConditions":
                data.agreed.add(session.user.getString("nick"));
                return new JSONArray();
            case "groupList":
                return data.groupList(session.user);
            case "unitList":
                session.groupId = data.accessibleGroup(session.user, value(params, "c"), session.groupId);
                return data.unitList(session.groupId, hidden(session, params));
            case "unitsStatus":
                session.groupId = data.accessibleGroup(session.user, value(params, "c"), session.groupId);
                return data.unitsStatus(session.groupId, hidden(session, params));
            default:
                Object answer = UnitEndpoints.answer(this, name, params, session);
                return answer != null ? answer : OtherEndpoints.answer(this, name, params, session);
        }
    }

    private boolean hidden(Session session, Map<String, List<String>> params) {
        return "1".equals(value(params, "g")) && session.user.getInt("role") >= 30;
    }

    /**
     * Where the data set holds no paid state, the stand-in refuses as a billing server would: the
     * account is unpaid (payment required), its last login and its trial are over (days). Only the
     * tests set an account "paid", with its days since the last login and of the trial.
     */
    static final int PAYMENT_REQUIRED = 402;
    static final int LAST_LOGIN_OVER = 7;
    static final int TRIAL_OVER = 43;

    /** login: checks nick and password; answers the positional array LogIn parses, or an HTTP status. */
    private Object login(HttpExchange exchange, Map<String, List<String>> params) {
        JSONObject user = data.user(value(params, "a"));
        if (user == null || !user.getString("pass").equals(value(params, "b"))) {
            return new JSONArray().put(0).put(0).put("Wrong user name or password");
        }
        if (user.has("http")) {
            return user.getInt("http");
        }
        if (!user.optBoolean("paid")) {
            return PAYMENT_REQUIRED;
        }
        Session session = new Session();
        session.user = user;
        session.groupId = data.accessibleGroup(user, value(params, "c"), 0);
        session.token = value(params, "t");
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, session);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/; Secure; HttpOnly");
        JSONObject group = data.group(session.groupId);
        String conditions = data.agreed.contains(user.getString("nick")) ? "" : user.optString("conditions", "");
        return new JSONArray().put(user.optInt("lastLoginExpired", LAST_LOGIN_OVER)).put(user.optInt("trialExpired", TRIAL_OVER)).put("")
                .put(session.groupId).put(group.getString("name")).put(conditions).put(user.getInt("vat"))
                .put(0).put(user.getInt("role")).put(0).put(user.getInt("flags"));
    }

    private Session session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("PHPSESSID") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseForm(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return OtherEndpoints.parseMultipart(type, bytes);
        }
        Map<String, List<String>> params = new LinkedHashMap<>();
        String body = new String(bytes, StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String val = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(val);
        }
        return params;
    }

    static String value(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? "" : values.get(0);
    }
}
