// Stands in for the app's own REST server (ApiEndpoints' api, media and font hosts): every call is a POST
// (form fields or JSON) answered with {code, message, result}, computed from an in-memory store seeded from
// stubs/server/welveto-api-data.json; the font files named by the session are served by GET from stubs/server/fonts.
package welveto.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ApiStub {

    public static final int OK = 0;
    public static final int NOT_FOUND = 404;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    /** A token that no session holds (terminated or logged out elsewhere): BaseActivity goes back to the splash. */
    public static final int INVALID_SESSION = 1004;

    private static ApiStub shared;

    private final File dir;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private JsonObject store;
    private HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, java.util.function.Function<String, String>> pages = new HashMap<>();
    /** The bytes of uploaded files by their hash, served under the media base (/m/<hash>). */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** The Socket.IO side, started and stopped with this server. */
    private final SocketStub socket = new SocketStub(this);

    /** One API path: answers the call's result from the store, or throws Refused for an answer with an error code. */
    interface Route {
        JsonElement answer(Call call);
    }

    /** An answer with the server's error code and message (HTTP 200, as the app reads it). */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its fields, the session that its token names and that session's user. */
    final class Call {
        final Map<String, String> req;
        final JsonObject session;
        /** The answer's message, where a route's answer has one for the user. */
        String message = "";

        Call(Map<String, String> req, JsonObject session) {
            this.req = req;
            this.session = session;
        }

        String get(String key) {
            return req.get(key);
        }

        /** A field that must be there: without it the call is refused. */
        String need(String key) {
            String v = req.get(key);
            if (v == null || v.isEmpty()) throw new Refused(BAD_REQUEST, key + " is required");
            return v;
        }

        /** The logged-in user of the session; the call is refused without one. */
        JsonObject user() {
            JsonObject user = session != null && session.has("user") ? find("users", session.get("user").getAsString()) : null;
            if (user == null) throw new Refused(UNAUTHORIZED, "log in first");
            return user;
        }
    }

    public ApiStub(File dir) throws IOException {
        this.dir = dir;
        this.store = JsonParser.parseString(
                new String(Files.readAllBytes(new File(dir, "welveto-api-data.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (!store.has("media")) store.add("media", new JsonArray());
        // an uploaded image (multipart, the file part named "ma") for a foreign object fi of type ft
        route("/media/upload", c -> {
            String hash = c.need("ma");
            JsonObject media = new JsonObject();
            media.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            media.addProperty("hash", hash);
            media.addProperty("size", uploads.get(hash).length);
            media.addProperty("type", 0);
            media.addProperty("mimeType", "image/jpeg");
            media.add("fi", c.req.containsKey("fi") ? new com.google.gson.JsonPrimitive(c.get("fi")) : JsonNull.INSTANCE);
            media.add("ft", c.req.containsKey("ft") ? new com.google.gson.JsonPrimitive(c.get("ft")) : JsonNull.INSTANCE);
            if (c.req.containsKey("documentType")) media.addProperty("documentType", c.get("documentType"));
            store.getAsJsonArray("media").add(media);
            JsonObject post = "0".equals(c.get("ft")) ? find("posts", c.get("fi")) : null;
            if (post != null) post.getAsJsonArray("media").add(media);
            // a business's logo (ft 2) or cover (ft 1)
            JsonObject business = "2".equals(c.get("ft")) || "1".equals(c.get("ft")) ? find("businesses", c.get("fi")) : null;
            if (business != null && "2".equals(c.get("ft"))) business.add("avatar", media);
            if (business != null && "1".equals(c.get("ft"))) {
                if (!business.has("media")) business.add("media", new JsonArray());
                business.getAsJsonArray("media").add(media);
            }
            JsonObject r = new JsonObject();
            r.add("media", media);
            return r;
        });
        route("/media/remove", c -> {
            String hash = c.need("hh");
            JsonArray media = store.getAsJsonArray("media");
            for (int i = 0; i < media.size(); i++) {
                if (hash.equals(media.get(i).getAsJsonObject().get("hash").getAsString())) {
                    JsonObject removed = media.remove(i).getAsJsonObject();
                    JsonObject post = "0".equals(removed.get("ft").isJsonNull() ? null : removed.get("ft").getAsString())
                            ? find("posts", removed.get("fi").getAsString()) : null;
                    if (post != null) post.getAsJsonArray("media").remove(removed);
                    JsonObject business = removed.get("fi").isJsonNull() ? null : find("businesses", removed.get("fi").getAsString());
                    if (business != null && removed.equals(business.get("avatar"))) business.remove("avatar");
                    if (business != null && business.has("media")) business.getAsJsonArray("media").remove(removed);
                    uploads.remove(hash);
                    return null;
                }
            }
            throw new Refused(NOT_FOUND, "no media " + hash);
        });
        AccountApi.addTo(this);
        BrowseApi.addTo(this);
        PostApi.addTo(this);
        PostingApi.addTo(this);
        ShopApi.addTo(this);
        StartApi.addTo(this);
        ChatApi.addTo(this);
    }

    void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A web page served by GET under a path prefix: the rest of the path in, the HTML out (null: not found). */
    void page(String prefix, java.util.function.Function<String, String> page) {
        pages.put(prefix, page);
    }

    /** One server per JVM: the app reads its base URLs once, when ApiEndpoints is first loaded. */
    public static synchronized ApiStub shared() throws IOException {
        if (shared == null) {
            shared = new ApiStub(findDir());
            shared.start();
            shared.pointAppAtMe();
        }
        return shared;
    }

    /** stubs/server, from -Dwelveto.apistub.dir or looked up from the working directory upwards. */
    public static File findDir() {
        String given = System.getProperty("welveto.apistub.dir");
        if (given != null) return new File(given);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, "welveto-api-data.json").isFile()) return f;
        }
        throw new IllegalStateException("stubs/server/welveto-api-data.json not found above " + System.getProperty("user.dir"));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        socket.start();
    }

    public void stop() {
        server.stop(0);
        socket.stop();
    }

    public SocketStub socket() {
        return socket;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The system properties ApiEndpoints reads for its api, media, socket and font hosts. */
    public void pointAppAtMe() {
        System.setProperty("welveto.api.base", baseUrl());
        System.setProperty("welveto.media.base", baseUrl() + "/m/");
        System.setProperty("welveto.socket.base", socket.baseUrl());
        System.setProperty("welveto.font.base", baseUrl() + "/fonts");
    }

    /** Maintenance mode: while on, every API call answers HTTP 503 with the store's maintenance code and message. */
    public synchronized void setMaintenance(boolean on) {
        store.getAsJsonObject("maintenance").addProperty("on", on);
    }

    public synchronized JsonObject store() {
        return store;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/fonts/")) {
                serveFont(ex, path.substring("/fonts/".length()));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/m/")) {
                byte[] bytes = uploads.get(path.substring("/m/".length()));
                if (bytes == null) answer(ex, 404, NOT_FOUND, "no media " + path, JsonNull.INSTANCE);
                else send(ex, 200, "image/jpeg", bytes);
                return;
            }
            for (Map.Entry<String, java.util.function.Function<String, String>> p : pages.entrySet()) {
                if (!"GET".equals(ex.getRequestMethod()) || !path.startsWith(p.getKey())) continue;
                String html;
                synchronized (this) {
                    html = p.getValue().apply(path.substring(p.getKey().length()));
                }
                if (html == null) answer(ex, 404, NOT_FOUND, "no page " + path, JsonNull.INSTANCE);
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, BAD_REQUEST, "only POST is served", JsonNull.INSTANCE);
                return;
            }
            Map<String, String> req = readParams(ex);
            String token = ex.getRequestHeaders().getFirst("t");
            synchronized (this) {
                JsonObject maintenance = store.getAsJsonObject("maintenance");
                if (maintenance.get("on").getAsBoolean()) {
                    answer(ex, 503, maintenance.get("code").getAsInt(), maintenance.get("message").getAsString(), JsonNull.INSTANCE);
                    return;
                }
                switch (path) {
                    case "/session/start":
                        answer(ex, 200, OK, "", sessionStart(req, token));
                        return;
                    case "/feed/items":
                        answer(ex, 200, OK, "", feedItems(req));
                        return;
                    case "/service/filters": {
                        JsonObject service = find("services", req.get("si"));
                        if (service == null && !"all".equals(req.get("si"))) {
                            answer(ex, 200, NOT_FOUND, "service not found", JsonNull.INSTANCE);
                            return;
                        }
                        answer(ex, 200, OK, "", filters(service, req.get("tp")));
                        return;
                    }
                    default:
                        Route route = routes.get(path);
                        if (route == null) {
                            answer(ex, 404, NOT_FOUND, "no endpoint " + path, JsonNull.INSTANCE);
                            return;
                        }
                        JsonObject session = sessionOf(token);
                        if (token != null && !token.isEmpty() && session == null) {
                            answer(ex, 200, INVALID_SESSION, "session ended", JsonNull.INSTANCE);
                            return;
                        }
                        try {
                            Call call = new Call(req, session);
                            JsonElement result = route.answer(call);
                            answer(ex, 200, OK, call.message, result == null ? JsonNull.INSTANCE : result);
                        } catch (Refused r) {
                            answer(ex, 200, r.code, r.getMessage(), JsonNull.INSTANCE);
                        }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(ex, 500, 500, String.valueOf(e), JsonNull.INSTANCE);
        }
    }

    // ---- /session/start: session, services, languages, dictionary, theme, fonts, update and config

    private JsonObject sessionStart(Map<String, String> req, String token) {
        String deviceId = req.get("di");
        if (deviceId == null) throw new IllegalArgumentException("di is required");
        JsonObject sessions = store.getAsJsonObject("sessions");
        JsonObject session = sessions.has(deviceId) ? sessions.getAsJsonObject(deviceId) : null;
        // a start without a token is a fresh install on this device: the device's session goes on without its user
        if (session != null && (token == null || token.isEmpty())) {
            session.remove("user");
            session.remove("business");
        }
        if (session == null || (token != null && !token.isEmpty() && !token.equals(session.get("token").getAsString()))) {
            session = new JsonObject();
            session.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            session.addProperty("token", UUID.randomUUID().toString());
            session.addProperty("dn", req.get("dn"));
            session.addProperty("os", req.get("os"));
            session.addProperty("platform", req.containsKey("pl") ? Integer.parseInt(req.get("pl")) : 0);
            session.addProperty("updatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(new Date()));
            sessions.add(deviceId, session);
        }
        int theme = req.containsKey("tc") ? Integer.parseInt(req.get("tc")) : 0;
        session.addProperty("theme", theme);

        JsonObject s = sessionView(session);

        JsonObject config = store.getAsJsonObject("config");
        JsonObject r = new JsonObject();
        r.add("session", s);
        r.add("services", store.getAsJsonArray("services"));
        for (String key : new String[]{"forceAuth", "isFilterAvailable", "showLikesCount", "searchDefaultTab", "prices",
                "parsimapToken", "aLink", "defaultSearchFilters"}) {
            if (config.has(key)) r.add(key, config.get(key));
        }
        r.add("defaultLocation", region(config.get("defaultRegion").getAsString()));

        JsonArray languages = new JsonArray();
        JsonObject lang = null;
        for (JsonElement e : store.getAsJsonArray("languages")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.add("code", l.get("code"));
            entry.add("name", l.get("name"));
            entry.add("slug", l.get("slug"));
            languages.add(entry);
            // the dictionary goes out only to a client that chose this language and holds another version of it
            if (req.containsKey("lc") && l.get("code").getAsString().equals(req.get("lc"))
                    && !l.get("version").getAsString().equals(req.get("lv"))) {
                lang = new JsonObject();
                lang.add("code", l.get("code"));
                lang.add("version", l.get("version"));
                lang.add("direction", l.get("direction"));
                lang.add("dic", l.get("dic"));
            }
        }
        r.add("languages", languages);
        r.add("lang", lang == null ? JsonNull.INSTANCE : lang);

        JsonObject storeTheme = store.getAsJsonObject("theme");
        r.add("theme", storeTheme.get("version").getAsString().equals(req.get("tv")) ? JsonNull.INSTANCE : storeTheme);

        JsonObject fonts = new JsonObject();
        for (Map.Entry<String, JsonElement> f : store.getAsJsonObject("fonts").entrySet()) {
            if (new File(new File(dir, "fonts"), f.getValue().getAsString()).isFile()) fonts.add(f.getKey(), f.getValue());
        }
        r.add("fonts", fonts);

        JsonObject release = store.getAsJsonObject("release");
        int build = req.containsKey("bl") ? Integer.parseInt(req.get("bl")) : 0;
        if (build < release.get("build").getAsInt()) {
            JsonObject update = new JsonObject();
            update.addProperty("is_force", build < release.get("minBuild").getAsInt());
            for (String key : new String[]{"link", "changelog", "description", "title"}) update.add(key, release.get(key));
            r.add("update", update);
        } else {
            r.add("update", JsonNull.INSTANCE);
        }
        return r;
    }

    // ---- /feed/items: the posts of a service (and its sub-services) near the client, newest first, paged by date

    private JsonObject feedItems(Map<String, String> req) {
        String serviceId = req.getOrDefault("si", "all");
        Date before = req.containsKey("pa") ? parseDate(req.get("pa")) : null;
        String cityId = req.get("ct");
        int pageSize = store.getAsJsonObject("config").get("feedPageSize").getAsInt();

        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (!"all".equals(serviceId) && !serviceId.isEmpty() && !inService(p.get("service").getAsString(), serviceId)) continue;
            if (cityId != null && !cityId.equals(cityOf(p.get("region").getAsString()))) continue;
            if (before != null && !parseDate(p.get("postAt").getAsString()).before(before)) continue;
            if (!BrowseApi.nearPoint(this, p, req)) continue;
            posts.add(p);
        }
        posts.sort(BrowseApi.order(store, req));

        JsonArray items = new JsonArray();
        for (JsonObject p : posts.subList(0, Math.min(pageSize, posts.size()))) {
            JsonObject post = p.deepCopy();
            JsonObject business = find("businesses", p.get("business").getAsString());
            post.add("business", business);
            post.add("service", find("services", p.get("service").getAsString()));
            JsonObject region = find("regions", p.get("region").getAsString());
            post.add("regionName", region == null ? JsonNull.INSTANCE : region.get("name"));
            post.remove("region");
            JsonObject item = new JsonObject();
            item.addProperty("type", 0);
            item.add("post", post);
            items.add(item);
        }
        if (before == null) BrowseApi.addFeedExtras(store, serviceId, items);
        JsonArray sub = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject();
            boolean top = !s.has("parent") || s.get("parent").isJsonNull();
            if ("all".equals(serviceId) ? top : !top && serviceId.equals(s.get("parent").getAsString())) sub.add(s);
        }
        JsonObject r = new JsonObject();
        r.add("items", items);
        r.add("subServices", sub);
        r.addProperty("serviceTagViewAvailable", sub.size() > 0);
        return r;
    }

    private boolean inService(String serviceId, String wanted) {
        for (JsonObject s = find("services", serviceId); s != null;
             s = s.has("parent") && !s.get("parent").isJsonNull() ? find("services", s.get("parent").getAsString()) : null) {
            if (wanted.equals(s.get("_id").getAsString())) return true;
        }
        return false;
    }

    private String cityOf(String regionId) {
        for (JsonObject r = find("regions", regionId); r != null;
             r = r.has("parent") && !r.get("parent").isJsonNull() ? find("regions", r.get("parent").getAsString()) : null) {
            if (r.get("type").getAsInt() == 1) return r.get("_id").getAsString();
        }
        return null;
    }

    // ---- /service/filters: the filters of a service and of the services above it; tp 1 (businesses) leaves out post-only ones

    private JsonObject filters(JsonObject service, String tp) {
        JsonArray out = new JsonArray();
        for (JsonObject s = service; s != null;
             s = s.has("parent") && !s.get("parent").isJsonNull() ? find("services", s.get("parent").getAsString()) : null) {
            if (!s.has("filters")) continue;
            for (JsonElement f : s.getAsJsonArray("filters")) {
                JsonObject filter = f.getAsJsonObject();
                boolean postsOnly = filter.has("postsOnly") && filter.get("postsOnly").getAsBoolean();
                if ("1".equals(tp) && postsOnly) continue;
                out.add(filter);
            }
        }
        JsonObject r = new JsonObject();
        r.add("filters", out);
        return r;
    }

    // ---- store, request and answer helpers

    /** The session that holds this token, or null. */
    JsonObject sessionOf(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Map.Entry<String, JsonElement> e : store.getAsJsonObject("sessions").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            if (token.equals(s.get("token").getAsString())) return s;
        }
        return null;
    }

    /** A session as the app reads it (JSession): its user with the user's businesses, and the active business. */
    JsonObject sessionView(JsonObject session) {
        int theme = session.has("theme") ? session.get("theme").getAsInt() : 0;
        JsonObject s = new JsonObject();
        s.add("_id", session.get("_id"));
        s.addProperty("theme", theme);
        JsonObject settings = new JsonObject();
        settings.addProperty("theme", theme);
        s.add("settings", settings);
        s.add("token", session.get("token"));
        JsonObject user = session.has("user") ? find("users", session.get("user").getAsString()) : null;
        s.add("user", user == null ? JsonNull.INSTANCE : userView(user));
        JsonObject business = session.has("business") ? find("businesses", session.get("business").getAsString()) : null;
        s.add("business", business == null ? JsonNull.INSTANCE : business);
        return s;
    }

    /** A user as the app reads it (JUser): the businesses as objects, not ids. */
    JsonObject userView(JsonObject user) {
        JsonObject u = user.deepCopy();
        JsonArray businesses = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("businesses")) businesses.add(find("businesses", id.getAsString()));
        u.add("businesses", businesses);
        return u;
    }

    JsonObject find(String collection, String id) {
        if (id == null) return null;
        for (JsonElement e : store.getAsJsonArray(collection)) {
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** A region as the app reads it (JRegion): its parent as a nested region, not an id. */
    /** A region as the app reads it (JRegion): its parent as a nested region. */
    JsonObject region(String id) {
        JsonObject r = find("regions", id);
        if (r == null) return null;
        r = r.deepCopy();
        if (r.has("parent")) r.add("parent", region(r.get("parent").getAsString()));
        return r;
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    /** A JSON body's fields as request fields: a value as its text, an object or array as its JSON. */
    static Map<String, String> fields(JsonObject body) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return params;
    }

    private Map<String, String> readParams(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(raw, type.substring(type.indexOf("boundary=") + "boundary=".length()), params);
        } else if (type != null && type.startsWith("application/json")) {
            params.putAll(fields(JsonParser.parseString(body).getAsJsonObject()));
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Form fields go into params; a file part is kept under a new hash, and params names that hash under the part's name. */
    private void readMultipart(byte[] raw, String boundary, Map<String, String> params) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                String hash = UUID.randomUUID().toString().replace("-", "");
                uploads.put(hash, bytes);
                params.put(name.group(1), hash);
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private void answer(HttpExchange ex, int status, int code, String message, JsonElement result) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.add("result", result);
        send(ex, status, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFont(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dir, "fonts"), name);
        boolean named = store.getAsJsonObject("fonts").entrySet().stream().anyMatch(e -> e.getValue().getAsString().equals(name));
        if (!named || !f.isFile()) {
            answer(ex, 404, NOT_FOUND, "no font " + name, JsonNull.INSTANCE);
            return;
        }
        send(ex, 200, "font/ttf", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
