/*
 * REPLACEMENT for the account and VPN API server, which cannot be had here (README, "Stand-ins").
 * A small working server on loopback (JDK com.sun.net.httpserver): the accounts, servers and
 * sessions of stubs/server/seed.json are loaded into memory, and every reply is computed from the
 * request and that state. It serves both generations of the app's calls: api/v3/ (net/Net) and
 * api/v1/ (utils/NetworkUtils, {"status":"success","data":...}). Each VPN server of the data gets
 * listeners on port 80 of its loopback address (the ping) and on its VPN ports (what the engine
 * stand-in connects to); a server without "vpn" is listed but does not answer. Mails are kept in
 * an outbox; the confirmation mail's link (GET /confirm/<code>) confirms the account.
 */
package com.veldera.tigervpn.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String SEED = "stubs/server/seed.json";
    private static ApiServer instance;

    /** An account as the server keeps it. */
    public static class Account {
        public String email, password, vpnUsername, vpnPassword, plan, confirmationCode;
        public boolean confirmed, gdprAcknowledged, gdprOptIn, premiumActive;
        public int trialDays;
        public long trialStart;
        public final LinkedHashSet<String> favorites = new LinkedHashSet<>();
        public final List<JSONObject> sessions = new ArrayList<>();
        public final List<JSONObject> reports = new ArrayList<>();

        boolean isTrial() {
            return plan == null;
        }

        boolean vpnEnabled() {
            return isTrial() ? System.currentTimeMillis() < trialStart + trialDays * DAY : premiumActive;
        }
    }

    /** A mail the server has sent. */
    public static class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<ServerSocket> listeners = new ArrayList<>();
    /** The data in use, read from seed.json at each reset; a test may change it. */
    public JSONObject seed;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    public final List<Mail> outbox = new ArrayList<>();

    /**
     * Starts the server once for this JVM and points the app at it (the API-base setting).
     */
    public static synchronized ApiServer start() throws IOException, JSONException {
        if (instance == null) {
            instance = new ApiServer();
            System.setProperty("tigervpn.api.base", instance.base());
        }
        instance.reset();
        return instance;
    }

    private ApiServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        reset();
        JSONArray servers = seed.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (server.getBoolean("vpn")) {
                listen(server.getString("ip_address"), 80);
                listen(server.getString("ip_address"), seed.getInt("udp_port"));
                listen(server.getString("ip_address"), seed.getInt("tcp_port"));
            }
        }
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * Back to the seed data: accounts, favorites and sessions as in the file; no tokens, mails or
     * reports.
     */
    public synchronized void reset() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        accounts.clear();
        tokens.clear();
        outbox.clear();
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject data = list.getJSONObject(i);
            Account account = new Account();
            account.email = data.getString("email");
            account.password = data.getString("password");
            account.confirmed = data.getBoolean("confirmed");
            account.gdprAcknowledged = data.getBoolean("gdpr_acknowledged");
            account.vpnUsername = data.getString("vpn_username");
            account.vpnPassword = data.getString("vpn_password");
            account.plan = data.optString("plan", null);
            account.premiumActive = data.optBoolean("premium_active");
            account.trialDays = data.optInt("trial_days");
            account.trialStart = System.currentTimeMillis() - (long) (data.optDouble("trial_started_days_ago", 0) * DAY);
            JSONArray favorites = data.optJSONArray("favorites");
            for (int j = 0; favorites != null && j < favorites.length(); j++) account.favorites.add(favorites.getString(j));
            JSONArray sessions = data.optJSONArray("sessions");
            for (int j = 0; sessions != null && j < sessions.length(); j++) account.sessions.add(sessions.getJSONObject(j));
            accounts.put(account.email, account);
        }
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** What the mail link of a confirmation mail does. */
    public synchronized boolean confirm(String code) throws JSONException {
        for (Account account : accounts.values()) {
            if (code.equals(account.confirmationCode)) {
                account.confirmed = true;
                account.confirmationCode = null;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- listeners

    private void listen(String address, int port) throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        listeners.add(socket);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket client = socket.accept();
                    // holds the connection until the client closes it, as a tunnel would
                    new Thread(() -> drain(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void drain(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[1024];
            while (in.read(buffer) >= 0) {
                // nothing is carried
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply extends Exception {
        final int code;
        final String body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body.toString();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject json = null;
            if (type != null && type.startsWith("application/json") && raw.length > 0) json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            else params.putAll(query(new String(raw, StandardCharsets.UTF_8)));
            synchronized (this) {
                body = route(exchange.getRequestMethod(), path, params, json).toString();
            }
        } catch (Reply reply) {
            code = reply.code;
            body = reply.body;
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String require(Map<String, String> params, String name) throws Reply, JSONException {
        String value = params.get(name);
        if (value == null) throw new Reply(400, error("Missing " + name + ".", name));
        return value;
    }

    private static JSONObject error(String message, String field) throws JSONException {
        return new JSONObject().put("error", message).put("for", field);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private Account user(Map<String, String> params, boolean older) throws Reply, JSONException {
        Account account = tokens.get(params.get("api_key"));
        if (account == null) {
            throw new Reply(older ? 403 : 401, older
                    ? new JSONObject().put("status", "error").put("error", new JSONObject().put("message", "Invalid token."))
                    : error("Your session has ended. Please log in again.", "api_key"));
        }
        return account;
    }

    private String newToken(Account account) throws JSONException {
        String token = hex(16);
        tokens.put(token, account);
        return token;
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private JSONObject server(String shortName) throws Reply, JSONException {
        JSONArray servers = seed.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("short_name").equals(shortName)) return servers.getJSONObject(i);
        }
        throw new Reply(404, error("No server " + shortName + ".", "short_name"));
    }

    private String config(JSONObject server, boolean tcp, String ca, String auth) throws JSONException {
        return "client\ndev tun\nproto " + (tcp ? "tcp" : "udp") + "\n"
                + "remote " + server.getString("ip_address") + " " + seed.getInt(tcp ? "tcp_port" : "udp_port") + "\n"
                + "resolv-retry infinite\nnobind\npersist-key\npersist-tun\n"
                + "ca " + ca + "\nauth-user-pass " + auth + "\nverb 3\n";
    }

    private Object route(String method, String path, Map<String, String> params, JSONObject json) throws Reply, IOException, JSONException {
        if (path.startsWith("/confirm/")) {
            if (!confirm(path.substring("/confirm/".length()))) throw new Reply(404, "Unknown confirmation link.");
            return "Your e-mail address is confirmed.";
        }
        if (path.startsWith("/api/v3/")) return current(path.substring("/api/v3/".length()), params, json);
        if (path.startsWith("/api/v1/")) return older(path.substring("/api/v1/".length()), params, json);
        throw new Reply(404, error("Not found.", "path"));
    }

    // ---------------------------------------------------------------- api/v3 (net/Net)

    private Object current(String call, Map<String, String> params, JSONObject json) throws Reply, JSONException {
        switch (call) {
            case "login": {
                Account account = accounts.get(require(params, "email").trim());
                if (account == null || !account.password.equals(require(params, "password"))) {
                    throw new Reply(401, error("Wrong e-mail address or password.", "password"));
                }
                if (!account.confirmed) {
                    throw new Reply(403, error("Please confirm your e-mail address first.", "confirmation"));
                }
                return new JSONObject().put("token", newToken(account))
                        .put("vpn_username", account.vpnUsername).put("vpn_password", account.vpnPassword)
                        .put("is_trial_account", account.isTrial()).put("gdpr_acknowledged", account.gdprAcknowledged);
            }
            case "register": {
                String email = require(params, "email").trim();
                String password = require(params, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Reply(400, error("Please enter a valid e-mail address.", "email"));
                if (accounts.containsKey(email)) throw new Reply(409, error("This e-mail address is already registered.", "email"));
                if (password.length() < 6) throw new Reply(400, error("The password needs at least 6 characters.", "password"));
                Account account = new Account();
                account.email = email;
                account.password = password;
                account.gdprOptIn = "1".equals(params.get("gdpr_opt_in"));
                account.gdprAcknowledged = true;
                account.vpnUsername = "vt" + (3000 + accounts.size());
                account.vpnPassword = hex(4);
                account.trialDays = 7;
                account.trialStart = System.currentTimeMillis();
                accounts.put(email, account);
                sendConfirmation(account);
                return success();
            }
            case "resend-confirmation": {
                Account account = accounts.get(require(params, "email").trim());
                if (account == null) throw new Reply(404, error("No account with this e-mail address.", "email"));
                if (account.confirmed) throw new Reply(400, error("This e-mail address is already confirmed.", "email"));
                sendConfirmation(account);
                return success();
            }
            case "recover-password": {
                Account account = accounts.get(require(params, "email").trim());
                if (account == null) throw new Reply(404, error("No account with this e-mail address.", "email"));
                account.password = hex(5);
                outbox.add(new Mail(account.email, "Your new password", "Your new password is " + account.password));
                return success();
            }
            case "logout": {
                user(params, false);
                tokens.remove(params.get("api_key"));
                return success();
            }
            case "gdpr": {
                Account account = user(params, false);
                account.gdprAcknowledged = true;
                account.gdprOptIn = "1".equals(require(params, "accept"));
                return success();
            }
            case "servers": {
                Account account = user(params, false);
                JSONArray data = new JSONArray();
                JSONArray servers = seed.getJSONArray("servers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    data.put(new JSONObject().put("host_name", server.getString("short_name") + ".vpnservice.example")
                            .put("short_name", server.getString("short_name")).put("ip_address", server.getString("ip_address"))
                            .put("customer_ip_address", server.getString("ip_address"))
                            .put("verbose_name", server.getString("verbose_name")).put("country", server.getString("country"))
                            .put("is_favorite", account.favorites.contains(server.getString("short_name"))));
                }
                return new JSONObject().put("data", data);
            }
            case "favorite": {
                Account account = user(params, false);
                String shortName = server(require(params, "short_name")).getString("short_name");
                if ("1".equals(require(params, "favorite"))) account.favorites.add(shortName);
                else account.favorites.remove(shortName);
                return new JSONObject().put("short_name", shortName).put("is_favorite", account.favorites.contains(shortName));
            }
            case "account": {
                Account account = user(params, false);
                long now = System.currentTimeMillis();
                return new JSONObject().put("is_trial_account", account.isTrial()).put("vpn_enabled", account.vpnEnabled())
                        .put("expires_at", date(account.isTrial() ? account.trialStart + account.trialDays * DAY : now + 365 * DAY))
                        .put("date_now", date(now)).put("trial_days_allowed", account.trialDays)
                        .put("intercom_android_hash", Integer.toHexString((account.vpnUsername + account.email).hashCode()))
                        .put("plan", account.isTrial() ? "Free trial" : account.plan);
            }
            case "certificate":
                user(params, false);
                return new JSONObject().put("certificate", seed.getString("ca"));
            case "config": {
                Account account = user(params, false);
                if (!account.vpnEnabled()) throw new Reply(403, error("Your VPN access has ended.", "account"));
                JSONObject server = server(require(params, "short_name"));
                return new JSONObject().put("config", config(server, "tcp".equals(params.get("proto")), "ca.crt", ""));
            }
            case "report": {
                Account account = user(params, false);
                if (json == null) throw new Reply(400, error("No report.", "log"));
                report(account, json.getString("log"), json.getString("message"), json.getInt("reply"));
                return success();
            }
            default:
                throw new Reply(404, error("Not found.", "path"));
        }
    }

    /** Keeps a report with its log decoded from Base64. */
    private static void report(Account account, String base64Log, String message, int reply) throws JSONException {
        account.reports.add(new JSONObject().put("log", new String(Base64.getMimeDecoder().decode(base64Log), StandardCharsets.UTF_8))
                .put("message", message).put("reply", reply));
    }

    private void sendConfirmation(Account account) {
        account.confirmationCode = hex(8);
        outbox.add(new Mail(account.email, "Confirm your e-mail address", "Open " + base() + "confirm/" + account.confirmationCode));
    }

    // ---------------------------------------------------------------- api/v1 (utils/NetworkUtils)

    private static JSONObject older(Object data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    private Object older(String call, Map<String, String> params, JSONObject json) throws Reply, JSONException {
        Account account = user(params, true);
        if (call.equals("servers")) {
            if (!account.vpnEnabled()) return new JSONObject().put("status", "error").put("message", "VPN access has ended.");
            JSONArray data = new JSONArray();
            JSONArray servers = seed.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                data.put(new JSONObject().put("short_name", server.getString("short_name")).put("country", server.getString("country"))
                        .put("verbose_name", server.getString("verbose_name")).put("ip_address", server.getString("ip_address"))
                        .put("customer_ip_address", server.getString("ip_address"))
                        .put("lat", server.getString("lat")).put("lng", server.getString("lng"))
                        .put("available", server.getBoolean("available")));
            }
            return older(data);
        }
        if (call.equals("openvpn")) return older(config(server(require(params, "short_name")), false, "%CA_PATH%", "%PASSWORD_FILE%"));
        if (call.equals("certificate")) return older(seed.getString("ca"));
        if (call.equals("token/refresh")) {
            tokens.remove(params.get("api_key"));
            return older(new JSONObject().put("token", newToken(account)));
        }
        if (call.equals("sessions/months")) {
            TreeSet<String> months = new TreeSet<>();
            for (JSONObject session : account.sessions) months.add(session.getString("start_time").substring(0, 7));
            JSONArray data = new JSONArray();
            for (String month : months) data.put(new JSONObject().put("year", month.substring(0, 4)).put("month", month.substring(5, 7)));
            return older(data);
        }
        if (call.startsWith("sessions/")) {
            String month = call.substring("sessions/".length()).replace('/', '-');
            JSONArray data = new JSONArray();
            for (JSONObject session : account.sessions) {
                if (session.getString("start_time").startsWith(month)) data.put(session);
            }
            return older(data);
        }
        if (call.equals("debug-log") && json != null) {
            report(account, json.getString("log"), json.getString("customerMessage"), json.getInt("customerWantsReply"));
            return new JSONObject().put("status", "success");
        }
        throw new Reply(404, new JSONObject().put("status", "error").put("error", new JSONObject().put("message", "Not found.")));
    }
}
