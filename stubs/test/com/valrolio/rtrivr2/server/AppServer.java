/*
 * Stand-in for the app's server (the host fixed in network.ApiClient): a plain HTTP server on the
 * loopback interface (JDK com.sun.net.httpserver, Gson) that answers the REST calls of
 * network.api.ApiService from the state it keeps: accounts with their sessions (cookie "sid"),
 * verification and password mails (kept in an outbox instead of being sent), tags bound to
 * accounts, lost and found reports, locations, crash reports and logs. Every reply is computed
 * from the request and that state. Start it with AppServer.start() (a free port) and point the
 * app at baseUrl() through the system property rtrivr2.baseUrl; main() runs it by hand.
 */
package com.valrolio.rtrivr2.server;

import com.google.gson.JsonArray;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AppServer {

    private static final String INVALID_LOGIN = "Invalid username or password";

    private final HttpServer http;
    private int nextId = 1;

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, String> passwords = new LinkedHashMap<>();      // by lower-case email
    private final Map<String, String> sessions = new LinkedHashMap<>();       // sid -> lower-case email
    private final Map<String, String> verifyTokens = new LinkedHashMap<>();   // email -> token
    private final Map<String, String> resetTokens = new LinkedHashMap<>();    // email -> token
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();    // by _id
    private final List<JsonObject> mails = new ArrayList<>();
    private final List<JsonObject> foundReports = new ArrayList<>();
    private final List<JsonObject> locations = new ArrayList<>();
    private final List<JsonObject> crashReports = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port. */
    public static AppServer start() throws IOException {
        return new AppServer(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in at " + server.baseUrl());
    }

    /** The URL to give the app as rtrivr2.baseUrl, ending with "/". */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ─── State readable by tests (copies) ───

    public synchronized List<JsonObject> mails(String to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : mails) {
            if (to.equalsIgnoreCase(str(m, "to"))) out.add(m.deepCopy());
        }
        return out;
    }

    public synchronized JsonObject device(String mac) {
        JsonObject d = deviceByMac(mac);
        return d == null ? null : d.deepCopy();
    }

    public synchronized List<JsonObject> foundReports(String mac) {
        return byMac(foundReports, mac);
    }

    public synchronized List<JsonObject> locations(String mac) {
        return byMac(locations, mac);
    }

    public synchronized List<JsonObject> crashReports() {
        return copy(crashReports);
    }

    public synchronized List<JsonObject> logs() {
        return copy(logs);
    }

    // ─── HTTP ───

    /** One request: its method, path without the leading "/", query, body, and signed-in account. */
    private static final class Req {
        String method, path;
        Map<String, String> query = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        String sid;
        JsonObject account;
    }

    /** A reply: status code, JSON, and a cookie to set. */
    private static final class Reply {
        final int code;
        final JsonElement json;
        String cookie;

        Reply(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
        parseQuery(ex.getRequestURI().getRawQuery(), req.query);
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) req.body = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            req.body = new JsonObject();
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) req.sid = kv[1];
            }
        }
        Reply reply;
        synchronized (this) {
            String email = req.sid == null ? null : sessions.get(req.sid);
            req.account = email == null ? null : accounts.get(email);
            try {
                reply = route(req);
            } catch (RuntimeException e) {
                reply = error(500, e.toString());
            }
        }
        byte[] out = reply.json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + reply.cookie + "; Path=/");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The app does not encode its query values, so a "+" is a plus sign here, not a space. */
    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Reply route(Req r) {
        String p = r.path;
        String[] seg = p.split("/");
        if (p.equals("api/auth/signup")) return signUp(r);
        if (p.equals("api/auth/signin")) return signIn(r);
        if (p.equals("api/auth/signinWithFBToken")) return error(401, "Facebook sign-in is not available");
        if (p.equals("api/auth/signout")) return signOut(r);
        if (p.equals("api/auth/forgot")) return forgot(r);
        if (p.equals("api/auth/reset")) return reset(r);
        if (p.equals("api/auth/verify/resend")) return resendVerification(r);
        if (p.equals("api/auth/verify")) return verify(r);
        if (p.equals("api/users/me")) return r.account == null ? notSignedIn() : ok(r.account.deepCopy());
        if (p.equals("api/users/password")) return changePassword(r);
        if (p.equals("api/users/fcmToken")) return setOnAccount(r, "fcmToken", r.body.get("token"));
        if (p.equals("api/users/deviceId")) return setOnAccount(r, "noNetCount", r.body.get("count"));
        if (p.equals("api/users")) return userQuery(r);
        if (p.equals("api/devices") && r.method.equals("GET")) return listDevices(r);
        if (seg.length == 4 && seg[0].equals("api") && seg[1].equals("devices")) return updateDevice(r, seg[2], seg[3]);
        if (p.equals("api/status/queryBinding")) return queryBinding(r);
        if (p.equals("api/status/unbind")) return unbind(r);
        if (p.equals("api/status/isLost")) return isLost(r);
        if (p.equals("api/status/found")) return r.method.equals("GET") ? list(byMac(foundReports, r.query.get("mac"))) : found(r);
        if (p.equals("api/location/update")) return updateLocations(r);
        if (p.equals("api/location/history")) return list(byMac(locations, r.query.get("mac")));
        if (p.equals("api/log/crashReport")) return r.method.equals("GET") ? list(copy(crashReports)) : crashReport(r);
        if (p.equals("api/log")) return list(copy(logs));
        if (p.equals("api/sendEmailToAdmin")) return adminMail(r);
        if (p.equals("api/mobile/info") || p.equals("api/users/serviceKilledCount") || p.equals("api/log/foudPhone")
                || p.startsWith("api/dfuerror/") || p.equals("api/mobileFindCubeOn") || p.equals("api/mobileFindCubeOff")
                || p.equals("api/AddCubeAction")) {
            return log(r);
        }
        return error(404, "Not found: " + r.method + " " + p);
    }

    // ─── Accounts ───

    private Reply signUp(Req r) {
        // The register body carries the email and password (the app may send them as state/token).
        String email = first(str(r.body, "email"), str(r.body, "state"));
        String password = first(str(r.body, "password"), str(r.body, "token"));
        if (email == null || !email.contains("@")) return error(400, "Please fill a valid email address");
        if (password == null || password.isEmpty()) return error(400, "Password is required");
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) return error(400, "Email already exists");
        JsonObject a = new JsonObject();
        a.addProperty("_id", newId());
        a.addProperty("email", email);
        a.addProperty("displayName", first(str(r.body, "userName"), email));
        JsonArray roles = new JsonArray();
        roles.add("user");
        a.add("roles", roles);
        a.addProperty("provider", "local");
        a.addProperty("lang", str(r.body, "lang"));
        a.addProperty("isVerified", false);
        a.addProperty("isLocked", false);
        a.addProperty("passwordRetryCount", 0);
        a.addProperty("created", now());
        a.addProperty("__v", 0);
        accounts.put(key, a);
        passwords.put(key, password);
        sendVerification(email);
        return session(a);
    }

    private Reply signIn(Req r) {
        String email = first(str(r.body, "email"), first(r.query.get("signinEmail"), r.query.get("autoLoginEmail")));
        String key = email == null ? "" : email.toLowerCase(Locale.ROOT);
        JsonObject a = accounts.get(key);
        if (a == null) return error(400, INVALID_LOGIN);
        if (!passwords.get(key).equals(str(r.body, "password"))) {
            a.addProperty("passwordRetryCount", a.get("passwordRetryCount").getAsInt() + 1);
            return error(400, INVALID_LOGIN);
        }
        a.addProperty("passwordRetryCount", 0);
        if (str(r.body, "lang") != null) a.addProperty("lang", str(r.body, "lang"));
        if (str(r.body, "phoneName") != null) a.addProperty("phoneName", str(r.body, "phoneName"));
        return session(a);
    }

    private Reply session(JsonObject account) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, str(account, "email").toLowerCase(Locale.ROOT));
        Reply reply = ok(account.deepCopy());
        reply.cookie = sid;
        return reply;
    }

    private Reply signOut(Req r) {
        String email = first(r.query.get("email"), r.query.get("fbEmail"));
        if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT))) return error(400, "Unknown account");
        String key = email.toLowerCase(Locale.ROOT);
        int ended = 0;
        for (String sid : new ArrayList<>(sessions.keySet())) {
            if (sessions.get(sid).equals(key)) {
                sessions.remove(sid);
                ended++;
            }
        }
        return message("Signed out of " + ended + " session(s)");
    }

    private Reply forgot(Req r) {
        String email = str(r.body, "email");
        if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return error(400, "No account with that email has been found");
        }
        String token = UUID.randomUUID().toString();
        resetTokens.put(email.toLowerCase(Locale.ROOT), token);
        mail(email, "Password reset", "api/auth/reset?email=" + email + "&token=" + token);
        return message("An email has been sent to " + email + " with further instructions.");
    }

    /** What the link in the reset mail does: sets newPassword when the token matches. */
    private Reply reset(Req r) {
        String key = String.valueOf(r.query.get("email")).toLowerCase(Locale.ROOT);
        String token = resetTokens.get(key);
        if (token == null || !token.equals(r.query.get("token"))) return error(400, "Password reset token is invalid");
        String password = str(r.body, "newPassword");
        if (password == null || password.isEmpty()) return error(400, "Password is required");
        resetTokens.remove(key);
        passwords.put(key, password);
        return message("Password changed successfully");
    }

    private Reply changePassword(Req r) {
        if (r.account == null) return notSignedIn();
        String key = str(r.account, "email").toLowerCase(Locale.ROOT);
        String next = str(r.body, "newPassword");
        if (!passwords.get(key).equals(str(r.body, "currentPassword"))) return error(400, "Current password is incorrect");
        if (next == null || next.isEmpty()) return error(400, "Password is required");
        if (!next.equals(str(r.body, "verifyPassword"))) return error(400, "Passwords do not match");
        passwords.put(key, next);
        return message("Password changed successfully");
    }

    private Reply resendVerification(Req r) {
        if (r.account == null) return notSignedIn();
        if (r.account.get("isVerified").getAsBoolean()) return error(400, "Email already verified");
        sendVerification(str(r.account, "email"));
        return message("Verification email sent to " + str(r.account, "email"));
    }

    private void sendVerification(String email) {
        String token = UUID.randomUUID().toString();
        verifyTokens.put(email.toLowerCase(Locale.ROOT), token);
        mail(email, "Verify your email", "api/auth/verify?email=" + email + "&token=" + token);
    }

    /** What the link in the verification mail does. */
    private Reply verify(Req r) {
        String key = String.valueOf(r.query.get("email")).toLowerCase(Locale.ROOT);
        String token = verifyTokens.get(key);
        if (token == null || !token.equals(r.query.get("token"))) return error(400, "Verification token is invalid");
        verifyTokens.remove(key);
        accounts.get(key).addProperty("isVerified", true);
        return message("Email verified");
    }

    private Reply setOnAccount(Req r, String name, JsonElement value) {
        if (r.account == null) return notSignedIn();
        r.account.add(name, value == null ? null : value.deepCopy());
        return message(name + " saved");
    }

    private Reply userQuery(Req r) {
        if (r.account == null) return notSignedIn();
        JsonObject info = new JsonObject();
        for (Map.Entry<String, String> e : r.query.entrySet()) info.addProperty(e.getKey(), e.getValue());
        r.account.add("phoneState", info);
        return ok(info);
    }

    private void mail(String to, String title, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("title", title);
        m.addProperty("content", content);
        m.addProperty("date", now());
        mails.add(m);
    }

    private Reply adminMail(Req r) {
        JsonObject m = r.body.deepCopy();
        m.addProperty("to", "admin");
        for (Map.Entry<String, String> e : r.query.entrySet()) m.addProperty(e.getKey(), e.getValue());
        m.addProperty("date", now());
        mails.add(m);
        return message("Mail " + mails.size() + " queued");
    }

    // ─── Devices and bindings ───

    private Reply listDevices(Req r) {
        String email = r.query.get("emailID");
        if (email == null) return error(400, "emailID is required");
        JsonArray out = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (email.equalsIgnoreCase(ownerEmail(d))) out.add(d.deepCopy());
        }
        return new Reply(200, out);
    }

    private Reply queryBinding(Req r) {
        String mac = first(r.query.get("mac"), str(r.body, "mac"));
        JsonObject state = new JsonObject();
        state.addProperty("state", deviceByMac(mac) != null ? "bound" : "unbound");
        return ok(state);
    }

    /**
     * PUT api/devices/{id}/{name|type|category|settings|status}. A status call that links a tag not
     * bound to anyone binds it to the signed-in account under the id in the path.
     */
    private Reply updateDevice(Req r, String id, String what) {
        if (r.account == null) return notSignedIn();
        JsonObject d = devices.get(id);
        String linkMac = r.query.get("LinkCubeWithMac");
        if (d == null && what.equals("status") && linkMac != null && !linkMac.isEmpty()
                && deviceByMac(linkMac) == null) {
            d = new JsonObject();
            d.addProperty("_id", id);
            d.addProperty("mac", linkMac);
            d.addProperty("name", linkMac);
            d.addProperty("status", "normal");
            d.add("user", owner(r.account));
            d.addProperty("created", now());
            d.addProperty("__v", 0);
            devices.put(id, d);
        }
        boolean owned = d != null && str(r.account, "_id").equals(str(d.getAsJsonObject("user"), "_id"));
        if (!owned) return error(400, what.equals("status") ? "can't update this device" : "Device is invalid");
        switch (what) {
            case "name":
                copyField(r.body, d, "name");
                break;
            case "type":
                copyField(r.body, d, "type");
                copyField(r.body, d, "hardware");
                break;
            case "category":
                copyField(r.body, d, "category");
                break;
            case "settings":
                JsonObject settings = r.body.deepCopy();
                settings.remove("mac");
                d.add("settings", settings);
                break;
            case "status":
                updateStatus(r, d);
                break;
            default:
                return error(404, "Not found: " + r.path);
        }
        d.addProperty("lastUpdated", now());
        return ok(d.deepCopy());
    }

    private void updateStatus(Req r, JsonObject d) {
        if ("lost".equals(r.query.get("status")) || "lost".equals(str(r.body, "status"))) {
            d.addProperty("status", "lost");
            d.remove("claimLocation");
            return;
        }
        boolean link = r.query.containsKey("LinkCubeWithMac");
        boolean unlink = r.query.containsKey("UnlinkCubeWithMac");
        if (!link && !unlink) return;
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            if (!e.getKey().equals("_id") && !e.getKey().equals("user") && !e.getKey().equals("mac")) {
                d.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        d.addProperty("isConnected", link);
        d.addProperty("status", "normal");
        if (link) d.remove("claimLocation");
        if (r.query.containsKey("firmware")) d.addProperty("firmware", r.query.get("firmware"));
        if (r.query.containsKey("battery")) d.addProperty("battery", r.query.get("battery"));
    }

    private Reply unbind(Req r) {
        if (r.account == null) return notSignedIn();
        JsonObject d = deviceByMac(first(r.query.get("DeleteCubeWithMacAddress"), str(r.body, "mac")));
        if (d == null || !str(r.account, "_id").equals(str(d.getAsJsonObject("user"), "_id"))) {
            return error(400, "Device is invalid");
        }
        devices.remove(str(d, "_id"));
        return message("Device " + str(d, "mac") + " unbound");
    }

    // ─── Lost and found, locations ───

    private Reply isLost(Req r) {
        JsonObject d = deviceByMac(first(r.query.get("FindCubeWithMac"), str(r.body, "mac")));
        JsonObject out = new JsonObject();
        out.addProperty("success", d != null && "lost".equals(str(d, "status")));
        return ok(out);
    }

    private Reply found(Req r) {
        String mac = str(r.body, "mac");
        JsonObject report = r.body.deepCopy();
        report.addProperty("received", now());
        foundReports.add(report);
        JsonObject d = deviceByMac(mac);
        boolean claimed = d != null && "lost".equals(str(d, "status")) && r.body.has("location");
        if (claimed) d.add("claimLocation", locationRecord(r.body.getAsJsonObject("location")));
        JsonObject out = new JsonObject();
        out.addProperty("claimed", claimed);
        out.addProperty("reports", byMac(foundReports, mac).size());
        return ok(out);
    }

    private Reply updateLocations(Req r) {
        String field = r.query.containsKey("lostDevice") ? "lostLocation" : "lastLocation";
        int updated = 0;
        JsonArray list = r.body.has("positions") ? r.body.getAsJsonArray("positions") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject loc = e.getAsJsonObject().deepCopy();
            loc.addProperty("kind", field);
            loc.addProperty("received", now());
            locations.add(loc);
            JsonObject d = deviceByMac(str(loc, "mac"));
            if (d != null) {
                d.add(field, locationRecord(loc));
                updated++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("received", list.size());
        out.addProperty("updated", updated);
        return ok(out);
    }

    private JsonObject locationRecord(JsonObject loc) {
        JsonObject rec = new JsonObject();
        for (String k : new String[]{"longitude", "latitude", "address", "positionDate"}) copyField(loc, rec, k);
        rec.addProperty("_id", newId());
        rec.addProperty("lastUpdated", now());
        return rec;
    }

    // ─── Reports and logs ───

    private Reply crashReport(Req r) {
        JsonObject report = r.body.deepCopy();
        report.addProperty("received", now());
        crashReports.add(report);
        return message("Crash report " + crashReports.size() + " saved");
    }

    private Reply log(Req r) {
        JsonObject entry = new JsonObject();
        entry.addProperty("method", r.method);
        entry.addProperty("path", r.path);
        JsonObject query = new JsonObject();
        for (Map.Entry<String, String> e : r.query.entrySet()) query.addProperty(e.getKey(), e.getValue());
        entry.add("query", query);
        entry.add("body", r.body.deepCopy());
        entry.addProperty("user", r.account == null ? null : str(r.account, "email"));
        entry.addProperty("received", now());
        logs.add(entry);
        return message("Logged " + logs.size());
    }

    // ─── Helpers ───

    private JsonObject deviceByMac(String mac) {
        if (mac == null) return null;
        for (JsonObject d : devices.values()) {
            if (mac.equalsIgnoreCase(str(d, "mac"))) return d;
        }
        return null;
    }

    private String ownerEmail(JsonObject d) {
        return d.has("user") ? str(d.getAsJsonObject("user"), "email") : null;
    }

    private static JsonObject owner(JsonObject account) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"_id", "email", "displayName"}) copyField(account, o, k);
        return o;
    }

    private static List<JsonObject> byMac(List<JsonObject> list, String mac) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (mac == null || mac.equalsIgnoreCase(str(o, "mac"))) out.add(o.deepCopy());
        }
        return out;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        return byMac(list, null);
    }

    private static Reply list(List<JsonObject> items) {
        JsonArray out = new JsonArray();
        for (JsonObject o : items) out.add(o);
        return new Reply(200, out);
    }

    private static void copyField(JsonObject from, JsonObject to, String key) {
        if (from.has(key) && !from.get(key).isJsonNull()) to.add(key, from.get(key).deepCopy());
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }

    private String newId() {
        return String.format(Locale.ROOT, "%024x", nextId++);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Reply ok(JsonObject json) {
        return new Reply(200, json);
    }

    private static Reply message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return new Reply(200, o);
    }

    private static Reply error(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return new Reply(code, o);
    }

    private static Reply notSignedIn() {
        return error(401, "User is not signed in");
    }
}
