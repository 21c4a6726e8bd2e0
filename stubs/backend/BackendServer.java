// Stand-in for the backend (configuration server, CMS and account API "UMS") that can't be had here;
// used by the tests and the start command. One HTTP server on 127.0.0.1 with real in-memory state
// seeded from stubs/backend/data.json. URL contract: /tmp/contract/urls.md.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usage: {@code BackendServer s = new BackendServer().start(0); ... s.getBaseUrl() ...; s.stop();}
 * or from the project root: {@code java -cp <classes>:<android-all.jar> backend.BackendServer [port]}.
 * The seed is read from the system property {@code backend.data}, else stubs/backend/data.json
 * (relative to the working directory), else backend/data.json on the class path. Files under
 * stubs/backend/assets/ are served at /config/<product>/<os>/assets/<name> and /images/<path>.
 */
public class BackendServer {
    public static final String DEFAULT_DATA = "stubs/backend/data.json";
    /** UpdateStatus keys, all ISO dates; each user starts with the server's start time. */
    public static final String[] UPDATE_KEYS = {"updated_at", "recording_updated_at",
        "recording_rule_updated_at", "rewinds_updated_at", "tvod_entitlements_updated_at",
        "favorite_vod_updated_at", "parental_controls_updated_at", "resume_updated_at",
        "watchlist_updated_at", "devices_updated_at", "lsdvrs_updated_at",
        "methods_of_payment_updated_at", "linear_entitlements_updated_at", "est_resumes_updated_at",
        "rental_resumes_updated_at", "fod_resumes_updated_at", "linear_resumes_updated_at",
        "recording_resumes_updated_at"};
    static final String[] RESUME_TYPES = {"linear", "est", "rental", "fod", "recording"};
    static final String[] PROFILE_KEYS = {"name", "id", "guid", "email", "login", "postal_code",
        "eula", "skin", "locale", "samsung_account_id", "subscriptionpacks",
        "total_recording_space", "free_recording_space", "rewind_limit"};
    static final String[] USER_LISTS = {"devices", "recordings", "recording_rules", "watchlist",
        "tvod_entitlements", "methods_of_payment"};

    final JSONObject data;
    private final Path assetsDir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String product, os, requiredVersion, latestVersion, downloadUrl, defaultEnvironment;
    private final List<JSONObject> environments = new ArrayList<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>(); // lower-case email -> state
    final Map<String, String> sessions = new HashMap<>();       // oauth_token -> email
    private final List<String> requests = new ArrayList<>();
    private volatile boolean down;
    private String lastLoginEmail;
    private String lastResetEmail;
    private double previewDays = 7;
    private int loginAttempts;

    public BackendServer() {
        this(System.getProperty("backend.data", DEFAULT_DATA));
    }

    /** Loads the seed from a file, falling back to backend/data.json on the class path. */
    public BackendServer(String dataPath) {
        try {
            Path file = Paths.get(dataPath);
            String text;
            if (Files.isRegularFile(file)) {
                text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                assetsDir = file.toAbsolutePath().getParent().resolve("assets");
            } else {
                try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
                    if (in == null)
                        throw new IllegalStateException("Seed " + dataPath + " not found (run from the project root or set -Dbackend.data)");
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                assetsDir = null;
            }
            data = new JSONObject(text);
            product = data.getString("product");
            os = data.getString("os");
            requiredVersion = data.getString("required_version");
            latestVersion = data.getString("latest_version");
            downloadUrl = data.optString("download_url", "");
            defaultEnvironment = data.optString("default_environment", "");
            JSONArray envs = data.getJSONArray("environments");
            for (int i = 0; i < envs.length(); i++)
                environments.add(copy(envs.getJSONObject(i)));
            String now = iso(new Date());
            JSONArray seedUsers = data.getJSONArray("users");
            for (int i = 0; i < seedUsers.length(); i++)
                addUser(copy(seedUsers.getJSONObject(i)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed " + dataPath + ": " + e, e);
        }
    }

    /** Gives a user its empty lists and update status, and keeps it. */
    JSONObject addUser(JSONObject u) throws Exception {
        String now = iso(new Date());
        for (String key : USER_LISTS)
            if (!u.has(key)) u.put(key, new JSONArray());
        JSONObject resumes = u.has("resumes") ? u.getJSONObject("resumes") : new JSONObject();
        for (String type : RESUME_TYPES)
            if (!resumes.has(type)) resumes.put(type, new JSONArray());
        u.put("resumes", resumes);
        JSONObject status = new JSONObject();
        for (String key : UPDATE_KEYS) status.put(key, now);
        u.put("update_status", status);
        users.put(u.getString("email").toLowerCase(Locale.ROOT), u);
        return u;
    }

    // ---- life cycle ----

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public synchronized BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + getHost();
    }

    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---- state for tests ----

    /** Name of the preset environment; null or "" = none (the app then shows the list). */
    public synchronized void setDefaultEnvironment(String name) { defaultEnvironment = name == null ? "" : name; }
    public synchronized String getDefaultEnvironment() { return defaultEnvironment; }
    public synchronized void setVersions(String required, String latest) { requiredVersion = required; latestVersion = latest; }
    public synchronized void setDownloadUrl(String url) { downloadUrl = url; }

    /** Adds or replaces an environment; serverUrl null = this server. */
    public synchronized void addEnvironment(String name, String displayName, String serverUrl) {
        removeEnvironment(name);
        environments.add(obj("name", name, "display_name", displayName,
            "server_url", serverUrl == null ? "{base}" : serverUrl, "ums_https", false, "pre_production", false));
    }

    public synchronized void removeEnvironment(String name) {
        environments.removeIf(e -> e.optString("name").equals(name));
    }

    public synchronized List<String> getEnvironmentNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject e : environments) names.add(e.optString("name"));
        return names;
    }

    /** While down, every request is answered 503. */
    public void setDown(boolean value) { down = value; }
    public boolean isDown() { return down; }

    /** Email of the last POST /v3/user/session.json (whatever its outcome), or null. */
    public synchronized String getLastLoginEmail() { return lastLoginEmail; }
    public synchronized int getLoginAttempts() { return loginAttempts; }

    /** Requests seen so far, as "METHOD /path" (no query). */
    public synchronized List<String> getRequests() { return new ArrayList<>(requests); }
    public synchronized void clearRequests() { requests.clear(); }

    /** How many requests start with prefix, e.g. "GET /v3/user.json". */
    public synchronized int countRequests(String prefix) {
        int n = 0;
        for (String r : requests) if (r.startsWith(prefix)) n++;
        return n;
    }

    /** Opens a session as a login would and returns its oauth_token. */
    public synchronized String createSession(String email) {
        user(email);
        String token = hex(16);
        sessions.put(token, email.toLowerCase(Locale.ROOT));
        return token;
    }

    public synchronized int getSessionCount() { return sessions.size(); }
    /** Forgets every token, so user-data requests get 401 from now on. */
    public synchronized void clearSessions() { sessions.clear(); }

    public synchronized void setPassword(String email, String password) { put(user(email), "password", password); }
    public synchronized void setMigrated(String email, boolean migrated) { put(user(email), "migrated", migrated); }

    /** Sets the user's parental controls (JSON text as GET returns it) or removes them (null). */
    public synchronized void setParentalControls(String email, String json) {
        JSONObject u = user(email);
        try {
            if (json == null) u.remove("parental_controls");
            else u.put("parental_controls", new JSONObject(json));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        touch(email, "parental_controls_updated_at");
    }

    /** Sets one update_status date of the user (and updated_at) to now. */
    public synchronized void touch(String email, String key) {
        JSONObject status = user(email).optJSONObject("update_status");
        String now = iso(new Date()), last = status.optString("updated_at");
        // The dates count whole seconds: a change within the second of the last one goes a second on
        if (now.compareTo(last) <= 0)
            now = iso(new Date(parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", last).getTime() + 1000));
        put(status, key, now);
        put(status, "updated_at", now);
    }

    /** Copy of the user's device list as GET /v4/user/devices.json returns it. */
    public synchronized JSONArray getDevices(String email) {
        try {
            return new JSONArray(user(email).getJSONArray("devices").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Object out;
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            if (down) {
                status = 503;
                out = obj("message", "Service unavailable");
            } else {
                Object[] reply;
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path, ex);
                }
                status = (Integer) reply[0];
                out = reply[1];
                if (reply.length > 2) type = (String) reply[2];
            }
            body = out instanceof byte[] ? (byte[]) out
                : out.toString().replace("{base}", getBaseUrl()).replace("{host}", getHost()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The routes of one area of the backend, kept in a file of its own in this package. */
    interface Area {
        /** The reply, or null when the path is not this area's; user is null without a session. */
        Object[] route(BackendServer server, String method, String path, JSONObject user, HttpExchange ex) throws Exception;
    }

    /** The areas asked, in order, before the routes below. */
    static final List<Area> AREAS = new ArrayList<>();

    static {
        // one line an area
        AREAS.add(new Guide());
        AREAS.add(new Settings());
        AREAS.add(new LsDvr());
        AREAS.add(new Recording());
        AREAS.add(new Playback());
        AREAS.add(new Search());
        AREAS.add(new OnDemand());
        AREAS.add(new Billing());
        AREAS.add(new Yosemite());
    }

    private Object[] route(String m, String p, HttpExchange ex) throws Exception {
        JSONObject sessionUser = sessionUser(ex);
        for (Area area : AREAS) {
            Object[] out = area.route(this, m, p, sessionUser, ex);
            if (out != null) return out;
        }
        String config = "/config/" + product + "/" + os + "/";
        if (p.equals(config + "ping.json")) return ok(obj("status", "ok"));
        if (p.startsWith(config)) return config(p.substring(config.length()));
        if (p.startsWith("/images/")) return image(p.substring(8));
        if (p.startsWith("/cms/publish3/")) return cms(p.substring(14));
        if (p.equals("/v2/parental_ratings.json")) return ok(data.getJSONObject("parental_ratings"));
        if (p.equals("/v3/user/session.json") && m.equals("POST")) return login(form(ex));
        if (p.equals("/v3/preview/session.json") && m.equals("POST")) return preview(form(ex));
        if (p.equals("/lurker/v3/session.json") && m.equals("POST")) return lurker();
        if (p.equals("/v3/user/password_reset.json") && m.equals("POST")) {
            String email = form(ex).get("email");
            lastResetEmail = email;
            return email != null && users.containsKey(email.toLowerCase(Locale.ROOT)) ? ok(new JSONObject())
                : reply(email != null && email.contains("@") ? 404 : 400, new JSONObject());
        }
        if (p.startsWith("/v2/user/") || p.startsWith("/v3/user") || p.startsWith("/v4/user/")) {
            JSONObject u = sessionUser(ex);
            return u == null ? reply(401, new JSONObject()) : userRoute(m, p, u, ex);
        }
        return notFound();
    }

    private Object[] config(String rest) throws Exception {
        if (rest.equals("environments.json")) {
            JSONArray list = new JSONArray();
            for (JSONObject e : environments) {
                JSONObject c = copy(e);
                c.remove("configuration");
                list.put(c);
            }
            return ok(obj("required_version", requiredVersion, "latest_version", latestVersion,
                "download_url", downloadUrl, "default_environment", defaultEnvironment, "environments", list));
        }
        if (rest.startsWith("assets/")) {
            String name = rest.substring(7);
            byte[] bytes = readAsset(name);
            if (bytes == null && name.endsWith(".png")) bytes = png(320, 480, name.hashCode());
            if (bytes == null) return notFound();
            String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            Object out = name.endsWith(".json") ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            return new Object[] {200, out, type};
        }
        Matcher x = Pattern.compile("([^/]+)/configuration\\.json").matcher(rest);
        if (x.matches()) {
            for (JSONObject e : environments) {
                if (!e.optString("name").equals(x.group(1))) continue;
                JSONObject c = copy(data.getJSONObject("configuration"));
                JSONObject over = e.optJSONObject("configuration");
                if (over != null)
                    for (Iterator<String> it = over.keys(); it.hasNext();) {
                        String k = it.next();
                        c.put(k, over.get(k));
                    }
                return ok(c);
            }
        }
        return notFound();
    }

    private Object[] login(Map<String, String> form) throws Exception {
        String email = form.get("email");
        lastLoginEmail = email;
        loginAttempts++;
        JSONObject u = email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
        if (u != null && u.optBoolean("migrated"))
            return reply(401, obj("migrated", true));
        if (u == null || !u.optString("password").equals(form.get("password")))
            return reply(401, new JSONObject());
        String token = hex(16), secret = hex(20);
        sessions.put(token, email.toLowerCase(Locale.ROOT));
        return ok(obj("oauth_token", token, "oauth_token_secret", secret));
    }

    /**
     * A preview by e-mail alone: a new address starts one that lasts previewDays; a subscriber's
     * gets 401, an ended preview 402, a malformed address 400.
     */
    private Object[] preview(Map<String, String> form) throws Exception {
        String email = form.get("email");
        lastLoginEmail = email;
        loginAttempts++;
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return reply(400, obj("message", "Incorrect email"));
        JSONObject u = users.get(email.toLowerCase(Locale.ROOT));
        if (u == null)
            u = addUser(obj("email", email, "name", email, "guid", "preview-" + hex(4), "preview", true,
                "expires_at", iso(new Date(System.currentTimeMillis() + (long) (previewDays * 86400000L)))));
        if (!u.optBoolean("preview"))
            return reply(401, obj("message", "User active"));
        if (!u.optString("expires_at").isEmpty() && iso(new Date()).compareTo(u.getString("expires_at")) >= 0)
            return reply(402, obj("message", "User expired"));
        String token = hex(16), secret = hex(20);
        sessions.put(token, email.toLowerCase(Locale.ROOT));
        return ok(obj("oauth_token", token, "oauth_token_secret", secret, "expires_at", u.getString("expires_at")));
    }

    /** A guest session: its own token, the lineup and this server as the account host. */
    private Object[] lurker() throws Exception {
        return ok(obj("ums_hostname", "{host}", "search_path", "/lurker/v3/search.json",
            "search_drilldown_path_prefix", "/lurker/v3/schedule", "oauth_token", hex(16),
            "oauth_token_secret", hex(20), "lineup_key", lineupKey(), "dma", domainKey()));
    }

    /** Preview users made from now on end after this many days (or part of one); 0 or less makes them ended. */
    public synchronized void setPreviewDays(double days) { previewDays = days; }

    public synchronized String getLastResetEmail() { return lastResetEmail; }

    JSONObject sessionUser(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher x = Pattern.compile("oauth_token=\"([^\"]+)\"").matcher(auth == null ? "" : auth);
        if (!x.find()) return null;
        String email = sessions.get(URLDecoder.decode(x.group(1), "UTF-8"));
        return email == null ? null : users.get(email);
    }

    private Object[] userRoute(String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        switch (m + " " + p) {
            case "GET /v3/user.json": {
                JSONObject out = new JSONObject();
                for (String k : PROFILE_KEYS)
                    if (u.has(k)) out.put(k, u.get(k));
                if (!out.has("login")) out.put("login", u.getString("email"));
                out.put("epg_host", "{host}");
                out.put("cms_host", "{host}");
                out.put("domain_key", domainKey());
                out.put("lineup_key", lineupKey());
                return ok(out);
            }
            case "GET /v3/user/update_status.json":
                return ok(copy(u.getJSONObject("update_status")).put("lineup_key", lineupKey()));
            case "GET /v2/user/parental_controls.json":
                return u.has("parental_controls") ? ok(u.getJSONObject("parental_controls"))
                    : reply(404, obj("message", "Parental controls have not been set up"));
            case "GET /v3/user/recordings.json":
                return ok(obj("total_recording_space", u.optInt("total_recording_space"),
                    "free_recording_space", u.optInt("free_recording_space"), "recordings", u.getJSONArray("recordings")));
            case "GET /v3/user/recording_rules.json": return ok(u.getJSONArray("recording_rules"));
            case "GET /v3/user/od_watchlist.json": return ok(u.getJSONArray("watchlist"));
            case "GET /v2/user/entitlements/tvod.json": return ok(obj("tvod_entitlements", u.getJSONArray("tvod_entitlements")));
            case "GET /v2/user/mops.json": return ok(obj("methods_of_payment", u.getJSONArray("methods_of_payment")));
            case "GET /v4/user/devices.json": return ok(u.getJSONArray("devices"));
            case "GET /v4/user/listeners.json": return ok(obj("listeners", new JSONArray()));
            case "GET /v2/user/lsdvrs.json": return ok(new JSONArray());
            default: break;
        }
        Matcher x = Pattern.compile("/v3/user/resumes/([a-z]+)\\.json").matcher(p);
        if (m.equals("GET") && x.matches() && u.getJSONObject("resumes").has(x.group(1)))
            return ok(u.getJSONObject("resumes").getJSONArray(x.group(1)));
        x = Pattern.compile("/v2/user/devices/([^/]+)\\.json").matcher(p);
        if (m.equals("PUT") && x.matches()) {
            Map<String, String> form = form(ex);
            JSONArray devices = u.getJSONArray("devices");
            JSONObject device = null;
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).optString("guid").equalsIgnoreCase(x.group(1)))
                    device = devices.getJSONObject(i);
            if (device == null) {
                device = obj("guid", x.group(1), "entitlement_guid", lineupKey(), "entitlement_type", "linear", "local_ip", "127.0.0.1");
                devices.put(device);
            }
            device.put("name", form.getOrDefault("name", device.optString("name")));
            device.put("device_type", form.getOrDefault("device_type", device.optString("device_type")));
            device.put("active", true);
            touch(u.getString("email"), "devices_updated_at");
            return ok(device);
        }
        return notFound();
    }

    // ---- CMS ----

    private Object[] cms(String p) throws Exception {
        JSONObject cms = data.getJSONObject("cms");
        if (p.equals("config/publisher/client.json")) {
            JSONObject page = obj("page_hours", cms.optInt("channel_page_hours", 2), "page_hours_max", cms.optInt("channel_page_hours_max", 24));
            return ok(obj("base_url", "{base}/cms", "cms_version", cms.optString("cms_version"), "pub_id", cms.optString("pub_id"), "promo", data.optJSONObject("promo"),
                "epg", obj("channel", page, "channels", copy(page), "primetime", obj("back_days", 7, "back_days_max", 7)), "vod", obj("default_size", 100, "max_size", 100, "min_size", 1)));
        }
        Matcher x = Pattern.compile("domain/channels/([^/]+)/(-?\\d+)\\.json").matcher(p);
        if (x.matches()) {
            if (!x.group(1).equals(lineupKey()) || Integer.parseInt(x.group(2)) != domainKey()) return notFound();
            JSONArray list = new JSONArray();
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject c = copy(channels.getJSONObject(i));
                c.remove("slot_minutes");
                c.remove("programmes");
                if (!c.has("qvt_url")) c.put("qvt_url", "{base}/qvt/channel/" + c.getInt("id") + ".qvt");
                list.put(c);
            }
            return ok(obj("channels", list));
        }
        x = Pattern.compile("channel/schedule/(\\d+)/(\\d{8})/(-?\\d+)/(\\d+)\\.json").matcher(p);
        if (x.matches()) {
            int hours = Integer.parseInt(x.group(1));
            JSONObject channel = channel(Integer.parseInt(x.group(4)));
            Date start = parseUtc("yyMMddHH", x.group(2));
            if (hours < 1 || hours > 24 * 14 || start == null || channel == null || Integer.parseInt(x.group(3)) != domainKey())
                return notFound();
            return ok(schedule(channel, start.getTime() / 1000, hours));
        }
        if (p.matches("folder/catalog/v3/(.*/)?catalog\\.json"))
            return ok(folder(data.getJSONObject("catalog"), -1));
        x = Pattern.compile("folder/guide/v3/(.*/)?(\\d+)\\.json").matcher(p);
        if (x.matches()) {
            JSONObject f = findFolder(data.getJSONObject("catalog"), Integer.parseInt(x.group(2)), -1);
            return f == null ? notFound() : ok(f);
        }
        x = Pattern.compile("asset/info/([^/]+)\\.json").matcher(p);
        if (x.matches()) {
            JSONObject a = findAsset(data.getJSONObject("catalog"), x.group(1));
            return a == null ? notFound() : ok(a);
        }
        return notFound();
    }

    JSONObject channel(int id) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++)
            if (channels.getJSONObject(i).getInt("id") == id) return channels.getJSONObject(i);
        return null;
    }

    /** Back-to-back programmes of slot_minutes aligned to the epoch, covering [start, start+hours). */
    JSONObject schedule(JSONObject ch, long start, int hours) throws Exception {
        long slot = ch.optInt("slot_minutes", 60) * 60L;
        JSONArray programmes = ch.getJSONArray("programmes");
        JSONArray list = new JSONArray();
        for (long t = Math.floorDiv(start, slot) * slot; t < start + hours * 3600L; t += slot) {
            long n = t / slot;
            JSONObject pr = programmes.getJSONObject((int) Math.floorMod(n, (long) programmes.length()));
            String title = pr.getString("title"), slug = slug(title);
            boolean movie = pr.optBoolean("movie");
            int episode = (int) Math.floorMod(n / programmes.length(), 40L) + 1;
            int hour = (int) Math.floorMod(t / 3600, 24L);
            String guid = "sch-" + ch.getInt("id") + "-" + t;
            list.put(obj("title", title, "qvt_url", "{base}/qvt/airing/" + guid + ".qvt",
                "schedule_start", t, "schedule_stop", t + slot, "external_id", guid, "adult", false,
                "thumbnail", obj("url", "{base}/images/programmes/" + slug + ".png", "w", 320, "h", 180),
                "metadata", obj("primetime", hour >= 20 && hour < 23, "release_year", pr.optString("release_year", null),
                    "quals", pr.optString("quals", "HD"), "new_episode", false,
                    "short_description", pr.optString("description", title + " on " + ch.getString("title") + "."),
                    "connector_id", (movie ? "MV" : "EP") + String.format("%08d", Math.floorMod(title.hashCode(), 100000000)),
                    "franchise_guid", "fr-" + slug,
                    "episode_title", movie ? null : pr.optString("episode_title", "Episode " + episode),
                    "episode_season", movie ? null : 1, "episode_number", movie ? null : episode)));
        }
        JSONObject meta = ch.getJSONObject("metadata");
        return obj("schedule", obj("title", ch.getString("title"), "id", ch.getInt("id"), "external_id", ch.optString("external_id"),
            "metadata", obj("prg_svc_id", meta.opt("prg_svc_id"), "call_sign", meta.opt("call_sign")), "scheduleList", list));
    }

    /** A FOLDER as served: counts, visibility and nested folders/assets filled in (never first_asset). */
    JSONObject folder(JSONObject f, int parentId) throws Exception {
        JSONObject out = copy(f);
        JSONArray folders = new JSONArray(), assets = new JSONArray();
        JSONArray seedFolders = f.optJSONArray("folders"), seedAssets = f.optJSONArray("assets");
        int total = 0;
        for (int i = 0; seedFolders != null && i < seedFolders.length(); i++) {
            JSONObject child = folder(seedFolders.getJSONObject(i), f.getInt("folder_id"));
            total += child.getInt("recursive_asset_count");
            folders.put(child);
        }
        for (int i = 0; seedAssets != null && i < seedAssets.length(); i++)
            assets.put(asset(seedAssets.getJSONObject(i)));
        total += assets.length();
        if (parentId >= 0) out.put("parent_id", parentId);
        out.put("child_count", folders.length()).put("asset_count", assets.length())
            .put("recursive_asset_count", total).put("recursive_asset_count_unfiltered", total)
            .put("folders", folders).put("assets", assets);
        defaults(out, "last_modified", "2024-01-01T00:00:00Z", "visibility", obj("visible", true), "adult", false);
        return out;
    }

    /** An ASSET as served: thumbnail, dates and one catalogue entitlement per entitlement type. */
    JSONObject asset(JSONObject a) throws Exception {
        JSONObject out = copy(a);
        String ext = a.getString("external_id"), qvt = "{base}/qvt/vod/" + ext + ".qvt";
        defaults(out, "qvt_url", qvt, "created", "2024-01-01T00:00:00Z", "last_modified", "2024-01-01T00:00:00Z",
            "visibility", obj("visible", true), "timeshiftable", true, "adult", false,
            "thumbnail", obj("url", "{base}/images/vod/" + ext + ".png", "w", 240, "h", 360));
        if (!out.has("entitlements")) {
            JSONArray ents = new JSONArray(), types = a.getJSONArray("entitlement_types");
            for (int i = 0; i < types.length(); i++) {
                String t = types.getString(i);
                boolean rental = t.equals("rental");
                double price = t.equals("fod") ? 0 : rental ? 3.99 : 14.99;
                ents.put(obj("asset_id", a.optInt("asset_id"), "entitlement_category", "vod", "entitlement_type", t,
                    "external_id", "ent-" + ext + "-" + t, "name", a.getString("title"), "qvt_url", qvt, "resolution", "HD",
                    "last_modified", "2024-01-01T00:00:00Z", "offer_start", "2020-01-01T00:00:00Z", "offer_stop", "2099-12-31T23:59:59Z",
                    "playback_start", "2020-01-01T00:00:00Z", "playback_stop", "2099-12-31T23:59:59Z",
                    "pricing_model", obj("available_duration", rental ? 86400 : 0, "available_period", rental ? 172800 : 0,
                        "contract_category", t, "currency", "USD", "external_id", "price-" + t, "frequency", "once",
                        "last_modified", "2024-01-01T00:00:00Z", "name", t.toUpperCase(Locale.ROOT), "price", price),
                    "restrictions", obj("bindings", "none", "concurrent_streams", 2, "resolution", "HD")));
            }
            out.put("entitlements", ents);
        }
        return out;
    }

    JSONObject findFolder(JSONObject f, int id, int parentId) throws Exception {
        if (f.getInt("folder_id") == id) return folder(f, parentId);
        JSONArray children = f.optJSONArray("folders");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = findFolder(children.getJSONObject(i), id, f.getInt("folder_id"));
            if (found != null) return found;
        }
        return null;
    }

    JSONObject findAsset(JSONObject f, String id) throws Exception {
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i);
            if (a.optString("external_id").equals(id) || String.valueOf(a.optInt("asset_id")).equals(id)) return asset(a);
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = findAsset(children.getJSONObject(i), id);
            if (found != null) return found;
        }
        return null;
    }

    // ---- images ----

    /** assets/images/<path> if present, else a generated solid-colour PNG (size from /s/W/H/ if given). */
    private Object[] image(String rest) throws IOException {
        byte[] file = readAsset("images/" + rest);
        if (file == null) file = readAsset("images/" + rest.replaceFirst("s/\\d+/\\d+/", ""));
        if (file != null) return new Object[] {200, file, rest.endsWith(".jpg") ? "image/jpeg" : "image/png"};
        int w = rest.startsWith("programmes/") ? 320 : rest.startsWith("vod/") ? 240 : 120;
        int h = rest.startsWith("programmes/") ? 180 : rest.startsWith("vod/") ? 360 : 90;
        Matcher x = Pattern.compile("/s/(\\d+)/(\\d+)/").matcher(rest);
        if (x.find()) {
            w = Math.max(1, Math.min(2048, Integer.parseInt(x.group(1))));
            h = Math.max(1, Math.min(2048, Integer.parseInt(x.group(2))));
        }
        return new Object[] {200, png(w, h, rest.replaceFirst("s/\\d+/\\d+/", "").hashCode()), "image/png"};
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] bytes) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(bytes);
        d.writeInt(bytes.length);
        d.writeBytes(type);
        d.write(bytes);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    byte[] readAsset(String name) throws IOException {
        if (name.isEmpty() || name.contains("..") || name.startsWith("/")) return null;
        if (assetsDir != null) {
            Path file = assetsDir.resolve(name);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("assets/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    JSONObject user(String email) {
        JSONObject u = email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
        if (u == null) throw new IllegalArgumentException("No such user: " + email);
        return u;
    }

    int domainKey() { return data.optJSONObject("cms").optInt("domain_key"); }
    String lineupKey() { return data.optJSONObject("cms").optString("lineup_key"); }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher x = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
        Charset cs = x.find() ? Charset.forName(x.group(1).replace("\"", "")) : StandardCharsets.ISO_8859_1;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return form;
    }

    /** Builds a JSONObject from key/value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void defaults(JSONObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            if (!o.has((String) kv[i])) put(o, (String) kv[i], kv[i + 1]);
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object[] ok(Object body) { return new Object[] {200, body}; }
    static Object[] reply(int status, Object body) { return new Object[] {status, body}; }
    static Object[] notFound() { return reply(404, obj("message", "Not found")); }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date parseUtc(String pattern, String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            return f.parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
