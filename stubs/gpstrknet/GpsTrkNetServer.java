/*
 * Replacement for the GPSTrkNet server (the real one can't be reached here): a small HTTP server
 * on loopback that keeps its users, sessions, payments and the tracks the app uploads in memory.
 * It serves the endpoints the app calls, and GET /tracks and GET /tracks/{id} read back what was
 * uploaded. A new user has no pass: the app's start to report is refused until a registered
 * payment (POST /payments) moves its expiry on. Run it alone with:
 * java -cp <classes and android-all> gpstrknet.GpsTrkNetServer [port]
 */
package gpstrknet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Runs an in-memory HTTP server on loopback in which handle reads each request body, routes it by
 * method and path while holding the instance lock, and sends back JSON, or the raw bytes of a
 * stored photo as image/jpeg; failures are thrown as Reply with their status and JSON body.
 * Sign-in maps a random bearer token to an email in sessions, and later calls resolve it through
 * user(ex) and reach only tracks owned by that email. A new user's expiresAt is set to the current
 * second, so GET session/user returns exportTrackErrMsg until POST payments pushes it forward.
 * POIs, segments and points go through byIdx, so resending one with the same idx replaces it
 * instead of adding a copy.
 */
public class GpsTrkNetServer {
    static final long DAY = 24 * 60 * 60;
    /** Products on sale, by the ids the app's store listing uses, and the days each one buys. */
    static final Map<String, Long> PRODUCT_DAYS = new HashMap<>();
    /** Why reporting is refused to a user without a pass. */
    static final String EXPIRED = "Your GPS-Trk Net pass has expired. Buy one on the service screen to report your track.";

    static {
        PRODUCT_DAYS.put("gpstrknet_1month", 31L);
        PRODUCT_DAYS.put("gpstrknet_1year", 365L);
    }

    /** An error reply: the HTTP status and the JSON body the app reads. */
    static final class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    final HttpServer http;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, JSONObject> tracks = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final Map<String, String> orders = new HashMap<>();
    int nextId = 1;

    GpsTrkNetServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GpsTrkNetServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static GpsTrkNetServer start(int port) throws IOException {
        return new GpsTrkNetServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GpsTrkNetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("GPSTrkNet replacement at " + server.url());
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        byte[] raw = null;
        try {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            byte[] request = readAll(ex.getRequestBody());
            synchronized (this) {
                body = route(ex.getRequestMethod(), path, ex, request);
            }
            if (body instanceof byte[]) raw = (byte[]) body;
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (JSONException e) {
            status = 400;
            body = message("The request body is not valid JSON.");
        }
        byte[] out = raw != null ? raw : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", raw != null ? "image/jpeg" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Object route(String method, String[] p, HttpExchange ex, byte[] request) throws Reply, JSONException {
        String route = method + " " + p[0] + (p.length > 1 ? "/" + (p[0].equals("tracks") ? "*" : p[1]) : "")
                + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/*" : "") + (p.length > 4 ? "/" + p[4] : "");
        switch (route) {
            case "POST session":
                return createSession(json(request));
            case "GET session/user":
                return sessionUser(ex);
            case "POST users":
                if (!"action=registerUser".equals(ex.getRequestURI().getQuery())) throw new Reply(404, message("Unknown action."));
                return registerUser(json(request));
            case "GET products/description":
                return description(ex.getRequestHeaders().getFirst("Accept-Language"));
            case "POST payments":
                return payment(user(ex), json(request));
            case "GET tracks": {
                JSONArray list = new JSONArray();
                String email = user(ex).getString("email");
                for (JSONObject t : tracks.values()) if (email.equals(t.getString("owner"))) list.put(t);
                return list;
            }
            case "POST tracks": {
                JSONObject track = json(request);
                track.put("_id", newId()).put("owner", user(ex).getString("email"))
                        .put("pois", new JSONArray()).put("segments", new JSONArray());
                tracks.put(track.getString("_id"), track);
                return new JSONObject().put("_id", track.getString("_id"));
            }
            case "GET tracks/*":
                return track(ex, p[1]);
            case "PUT tracks/*": {
                JSONObject track = track(ex, p[1]);
                JSONObject fields = json(request);
                track.remove("name");
                track.remove("description");
                for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("_id") && !key.equals("owner")) track.put(key, fields.get(key));
                }
                return track;
            }
            case "DELETE tracks/*":
                track(ex, p[1]);
                tracks.remove(p[1]);
                return new JSONObject().put("_id", p[1]);
            case "PUT tracks/*/current_point":
                track(ex, p[1]).put("current_point", json(request));
                return new JSONObject();
            case "POST tracks/*/pois":
                return byIdx(track(ex, p[1]).getJSONArray("pois"), json(request));
            case "POST tracks/*/segments": {
                JSONObject segment = json(request);
                if (!segment.has("points")) segment.put("points", new JSONArray());
                return byIdx(track(ex, p[1]).getJSONArray("segments"), segment);
            }
            case "PUT tracks/*/pois/*/photo":
            case "GET tracks/*/pois/*/photo": {
                JSONObject poi = find(track(ex, p[1]).getJSONArray("pois"), p[3]);
                if (method.equals("GET")) {
                    if (!photos.containsKey(p[3])) throw new Reply(404, message("The POI has no photo."));
                    return photos.get(p[3]);
                }
                photos.put(p[3], request);
                poi.put("photo", request.length);
                return new JSONObject().put("_id", p[3]).put("size", request.length);
            }
            case "POST tracks/*/segments/*/points": {
                JSONObject segment = find(track(ex, p[1]).getJSONArray("segments"), p[3]);
                JSONArray sent = new JSONArray(new String(request, StandardCharsets.UTF_8));
                JSONArray ids = new JSONArray();
                for (int i = 0; i < sent.length(); i++) ids.put(byIdx(segment.getJSONArray("points"), sent.getJSONObject(i)));
                return ids;
            }
            default:
                throw new Reply(404, message("No such endpoint: " + method + " " + ex.getRequestURI().getPath()));
        }
    }

    JSONObject createSession(JSONObject request) throws Reply, JSONException {
        JSONObject user;
        if ("facebook".equals(request.optString("provider"))) {
            String fbToken = request.optString("accessToken");
            if (fbToken.isEmpty()) throw new Reply(400, error("invalid_request", "The Facebook access token is missing."));
            user = null;
            for (JSONObject u : users.values()) if (fbToken.equals(u.optString("facebookToken"))) user = u;
            if (user == null) {
                String email = "facebook-" + (users.size() + 1);
                user = newUser(email, null, "Facebook user " + (users.size() + 1)).put("facebookToken", fbToken);
            }
        } else {
            String email = request.optString("username"), password = request.optString("password");
            if (!"password".equals(request.optString("grant_type")) || email.isEmpty() || password.isEmpty())
                throw new Reply(400, error("invalid_request", "The email and the password are required."));
            user = users.get(email);
            if (user == null || !password.equals(user.optString("password")))
                throw new Reply(400, error("invalid_grant", "Wrong email or password."));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("email"));
        return new JSONObject().put("access_token", token).put("token_type", "Bearer");
    }

    /**
     * The signed-in user; an unknown token gets an object without a username. A user whose pass
     * has expired gets gpstrk.exportTrackErrMsg, which stops the app from starting to report.
     */
    JSONObject sessionUser(HttpExchange ex) throws JSONException {
        JSONObject user = users.get(sessions.get(token(ex)));
        if (user == null) return new JSONObject();
        JSONObject reply = new JSONObject().put("username", user.getString("username"))
                .put("email", user.getString("email")).put("expiresAt", user.getLong("expiresAt"));
        if (user.getLong("expiresAt") <= System.currentTimeMillis() / 1000)
            reply.put("gpstrk", new JSONObject().put("exportTrackErrMsg", EXPIRED));
        return reply;
    }

    JSONObject registerUser(JSONObject request) throws Reply, JSONException {
        String email = request.optString("email").trim(), username = request.optString("username").trim();
        if (email.isEmpty() || request.optString("password").isEmpty() || username.isEmpty())
            throw new Reply(400, message("The email, the password and the user name are required."));
        if (!email.contains("@")) throw new Reply(400, message("The email address is not valid."));
        if (users.containsKey(email)) throw new Reply(409, message("The email address is already registered."));
        newUser(email, request.optString("password"), username);
        return new JSONObject().put("email", email);
    }

    JSONObject newUser(String email, String password, String username) throws JSONException {
        JSONObject user = new JSONObject().put("email", email).put("username", username)
                .put("password", password).put("expiresAt", System.currentTimeMillis() / 1000);
        users.put(email, user);
        return user;
    }

    static JSONObject description(String language) throws JSONException {
        String text = "ja".equals(language)
                ? "GPS-Trk Net は記録中のトラックをウェブで共有します。1か月または1年の利用期間を購入できます。"
                : "GPS-Trk Net shares the track you record on the web while you record it. Buy one month or one year of service.";
        return new JSONObject().put("text", text);
    }

    /** Extends the user's service from now or from its current end, whichever is later. */
    JSONObject payment(JSONObject user, JSONObject request) throws Reply, JSONException {
        Long days = PRODUCT_DAYS.get(request.optString("productId"));
        if (days == null) throw new Reply(400, message("Unknown product: " + request.optString("productId")));
        String orderId = request.optString("orderId");
        if (orderId.isEmpty()) throw new Reply(400, message("The order id is missing."));
        if (orders.containsKey(orderId)) throw new Reply(409, message("The order is already registered."));
        orders.put(orderId, user.getString("email"));
        long from = Math.max(System.currentTimeMillis() / 1000, user.getLong("expiresAt"));
        user.put("expiresAt", from + days * DAY);
        return new JSONObject().put("expiresAt", user.getLong("expiresAt"));
    }

    /** Adds the item, or replaces the one with the same idx, so that a resent request adds nothing. */
    JSONObject byIdx(JSONArray items, JSONObject item) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject old = items.getJSONObject(i);
            if (old.opt("idx") != null && String.valueOf(old.opt("idx")).equals(String.valueOf(item.opt("idx")))) {
                item.put("_id", old.getString("_id"));
                if (old.has("points")) item.put("points", old.get("points"));
                items.put(i, item);
                return new JSONObject().put("_id", item.getString("_id"));
            }
        }
        item.put("_id", newId());
        items.put(item);
        return new JSONObject().put("_id", item.getString("_id"));
    }

    static JSONObject find(JSONArray items, String id) throws Reply, JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.getJSONObject(i).getString("_id"))) return items.getJSONObject(i);
        }
        throw new Reply(404, message("Not found: " + id));
    }

    JSONObject track(HttpExchange ex, String id) throws Reply, JSONException {
        JSONObject track = tracks.get(id);
        if (track == null || !track.getString("owner").equals(user(ex).getString("email")))
            throw new Reply(404, message("No such track: " + id));
        return track;
    }

    JSONObject user(HttpExchange ex) throws Reply, JSONException {
        JSONObject user = users.get(sessions.get(token(ex)));
        if (user == null) throw new Reply(401, message("Sign in first."));
        return user;
    }

    static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    String newId() {
        return Integer.toHexString(0x10000 + nextId++);
    }

    static JSONObject json(byte[] body) throws JSONException {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String code, String description) throws JSONException {
        return new JSONObject().put("error", code).put("error_description", description);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
