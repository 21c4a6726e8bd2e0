// Search area of the backend stand-in: finds the query in the titles and casts of what the server
// holds (the channels' schedules, the on-demand catalogue, the user's recordings) and answers in
// groups (a title or a person) with a drill-down per resource class.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /<search_version>/user/search.json?per_page&page&query (a session) or /lurker/v3/search.json (a guest,
 * signed with the consumer alone), and .../schedule/{franchise|people}/{airings|recordings|vod}.json?query=
 * (a title's tms_id or a person's name). People are those in casts (directors are not searched).
 * Airings are those of the last 6 hours and the next 24.
 */
public class Search implements BackendServer.Area {
    static final String[] CLASSES = {"airings", "recordings", "vod"};
    static final int PAST_HOURS = 6, AHEAD_HOURS = 24;

    /** What the server holds under one title. */
    static class Title {
        String name, year, category = "Show";
        boolean movie;
        JSONObject asset;
        final List<JSONObject> channels = new ArrayList<>(), recordings = new ArrayList<>();
        final List<String> cast = new ArrayList<>();

        String tmsId() { return (movie ? "MV" : "EP") + String.format("%08d", Math.floorMod(name.hashCode(), 100000000)); }
        boolean has(String clazz) {
            return clazz.equals("airings") ? !channels.isEmpty() : clazz.equals("recordings") ? !recordings.isEmpty() : asset != null;
        }
    }

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject user, HttpExchange ex) throws Exception {
        String version = s.data.getJSONObject("configuration").optString("search_version", "v3");
        Matcher x = Pattern.compile("/(lurker/v3|" + version + "/user)/(search|schedule/(franchise|people)/(airings|recordings|vod))\\.json").matcher(p);
        if (!x.matches()) return null;
        boolean guest = x.group(1).startsWith("lurker");
        if (!m.equals("GET")) return BackendServer.notFound();
        if (guest ? !signedByConsumer(s, m, ex) : user == null) return BackendServer.reply(401, new JSONObject());
        Map<String, String> q = BackendServer.form(ex);
        String query = q.getOrDefault("query", "").trim();
        Map<String, Title> titles = titles(s, guest ? null : user);
        if (x.group(3) == null)
            return BackendServer.ok(groups(titles, query, number(q.get("per_page"), 35, 1, 100), number(q.get("page"), 1, 1, 100000)));
        JSONArray docs = new JSONArray();
        for (Title t : titles.values()) {
            boolean match = x.group(3).equals("franchise") ? t.tmsId().equals(query) : contains(t.cast, query);
            if (match) drill(s, t, x.group(4), docs);
        }
        return BackendServer.ok(BackendServer.obj("documents", docs));
    }

    // ---- the index ----

    /** Titles by lower-case name, from the schedules, the catalogue and the user's recordings (user null: none). */
    Map<String, Title> titles(BackendServer s, JSONObject user) throws Exception {
        Map<String, Title> titles = new TreeMap<>();
        JSONArray channels = s.data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject ch = channels.getJSONObject(i);
            JSONArray programmes = ch.getJSONArray("programmes");
            JSONArray genres = ch.getJSONObject("metadata").optJSONArray("genre");
            boolean sports = genres != null && genres.toString().contains("\"Sports\"");
            for (int j = 0; j < programmes.length(); j++) {
                JSONObject pr = programmes.getJSONObject(j);
                Title t = title(titles, pr.getString("title"));
                t.movie |= pr.optBoolean("movie");
                t.category = t.movie ? "Movie" : sports ? "Sports" : t.category;
                if (t.year == null) t.year = pr.optString("release_year", null);
                if (!t.channels.contains(ch)) t.channels.add(ch);
                JSONObject details = Guide.seed().getJSONObject("details").optJSONObject(t.name);
                if (details != null) addAll(t.cast, details.optJSONArray("cast"));
            }
        }
        assets(titles, s.data.getJSONObject("catalog"));
        JSONArray recordings = user == null ? null : user.optJSONArray("recordings");
        for (int i = 0; recordings != null && i < recordings.length(); i++) {
            JSONObject r = recordings.getJSONObject(i);
            if (r.has("program_title")) title(titles, r.getString("program_title")).recordings.add(r);
        }
        return titles;
    }

    private void assets(Map<String, Title> titles, JSONObject folder) throws Exception {
        JSONArray assets = folder.optJSONArray("assets"), folders = folder.optJSONArray("folders");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i), meta = a.optJSONObject("metadata");
            Title t = title(titles, a.getString("title"));
            t.asset = a;
            if (meta == null) continue;
            t.movie |= "movie".equals(meta.optString("franchise_type"));
            if (t.movie) t.category = "Movie";
            if (t.year == null) t.year = meta.optString("release_year", null);
            addAll(t.cast, meta.optJSONArray("cast"));
        }
        for (int i = 0; folders != null && i < folders.length(); i++)
            assets(titles, folders.getJSONObject(i));
    }

    private static Title title(Map<String, Title> titles, String name) {
        return titles.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            Title t = new Title();
            t.name = name;
            return t;
        });
    }

    private static void addAll(List<String> to, JSONArray names) throws Exception {
        for (int i = 0; names != null && i < names.length(); i++)
            if (!to.contains(names.getString(i))) to.add(names.getString(i));
    }

    // ---- search.json ----

    /** One group per title or person whose name holds the query, in name order; one doc per resource class it has. */
    JSONObject groups(Map<String, Title> titles, String query, int perPage, int page) throws Exception {
        Map<String, JSONObject> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String q = query.toLowerCase(Locale.ROOT);
        Map<String, List<Title>> people = new TreeMap<>();
        for (Title t : titles.values()) {
            for (String person : t.cast) people.computeIfAbsent(person, k -> new ArrayList<>()).add(t);
            if (q.isEmpty() || !t.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            JSONArray docs = new JSONArray();
            for (String clazz : CLASSES)
                if (t.has(clazz)) docs.put(clazz.equals("vod") ? doc(t, t.category + "Vod").put("cms_asset_guid", t.asset.getString("external_id"))
                    : doc(t, t.category + type(clazz)));
            found.put(t.name, group(t.name, docs));
        }
        for (Map.Entry<String, List<Title>> e : people.entrySet()) {
            if (q.isEmpty() || !e.getKey().toLowerCase(Locale.ROOT).contains(q) || found.containsKey(e.getKey())) continue;
            JSONArray docs = new JSONArray();
            for (String clazz : CLASSES)
                if (e.getValue().stream().anyMatch(t -> t.has(clazz)))
                    docs.put(BackendServer.obj("type", "People" + type(clazz), "name", e.getKey(), "search_name", e.getKey()));
            found.put(e.getKey(), group(e.getKey(), docs));
        }
        List<JSONObject> all = new ArrayList<>(found.values());
        int start = Math.min((page - 1) * perPage, all.size());
        return BackendServer.obj("matching_groups", all.size(), "per_page", perPage, "starting_record", start,
            "groups", new JSONArray(all.subList(start, Math.min(start + perPage, all.size()))));
    }

    private static String type(String clazz) {
        return clazz.equals("airings") ? "Airings" : clazz.equals("recordings") ? "Recordings" : "Vod";
    }

    private static JSONObject group(String value, JSONArray docs) {
        return BackendServer.obj("groupValue", value, "doclist", BackendServer.obj("numFound", docs.length(), "start", 0, "docs", docs));
    }

    /** The fields of a title every doc carries. */
    private static JSONObject doc(Title t, String type) {
        return BackendServer.obj("type", type, "name", t.name, "search_name", t.name, "tms_id", t.tmsId(),
            "franchise_guid", "fr-" + BackendServer.slug(t.name),
            "release_data", t.year == null ? null : new JSONArray().put("release:year:" + t.year + "-"));
    }

    // ---- drill-down ----

    /** The title's items of one class: its airings of the last 6 hours and the next 24, the user's recordings of it, its on-demand asset. */
    void drill(BackendServer s, Title t, String clazz, JSONArray docs) throws Exception {
        if (clazz.equals("vod") && t.asset != null) {
            JSONObject a = s.asset(t.asset), meta = a.optJSONObject("metadata");
            JSONArray types = new JSONArray();
            for (int i = 0; i < a.getJSONArray("entitlements").length(); i++)
                types.put(a.getJSONArray("entitlements").getJSONObject(i).getString("entitlement_type"));
            JSONObject d = doc(t, t.category + "Vod");
            d.put("cms_asset_guid", a.getString("external_id")).put("vod_guid", a.getString("external_id"))
                .put("move_pubid", s.data.getJSONObject("cms").optString("pub_id")).put("entitlement_types", types)
                .put("qvt_url", a.optString("qvt_url")).put("image_path", a.getJSONObject("thumbnail").optString("url"))
                .put("duration", a.optLong("duration"));
            if (meta != null)
                for (String k : new String[] {"description", "short_description", "cast", "director", "genre"})
                    if (meta.has(k)) d.put(k, meta.get(k));
            docs.put(d);
        }
        if (clazz.equals("recordings")) {
            for (JSONObject r : t.recordings) {
                Date start = BackendServer.parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.optString("start_date_time"));
                Date end = BackendServer.parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.optString("end_date_time"));
                String status = r.optString("status", start == null || start.after(new Date()) ? "scheduled"
                    : end != null && end.before(new Date()) ? "completed" : "recording");
                JSONObject d = doc(t, t.category + "Recordings");
                d.put("details", String.join("|", r.optString("start_date_time"), r.optString("prg_svc_id"), r.optString("guid"), "",
                    r.optString("id"), r.optString("recording_rule_id"), status));
                d.put("recording_duration", start == null || end == null ? 0 : (end.getTime() - start.getTime()) / 1000);
                for (String k : new String[] {"episode_title", "episode_season", "episode_number", "qvt_url"})
                    if (r.has(k)) d.put(k, r.get(k));
                d.put("episode_description", r.opt("description")).put("image_path", r.opt("image"));
                docs.put(d);
            }
        }
        if (clazz.equals("airings")) {
            long from = System.currentTimeMillis() / 1000 - PAST_HOURS * 3600;
            for (JSONObject ch : t.channels) {
                JSONArray list = s.schedule(ch, from, PAST_HOURS + AHEAD_HOURS).getJSONObject("schedule").getJSONArray("scheduleList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i), meta = e.getJSONObject("metadata");
                    if (!e.getString("title").equals(t.name)) continue;
                    long start = e.getLong("schedule_start"), stop = e.getLong("schedule_stop");
                    JSONObject d = doc(t, t.category + "Airings");
                    d.put("franchise_type", d.get("type")).put("title", t.name).put("guid", e.getString("external_id"))
                        .put("start_date_time", BackendServer.iso(new Date(start * 1000))).put("end_date_time", BackendServer.iso(new Date(stop * 1000)))
                        .put("timestamp", BackendServer.iso(new Date(start * 1000))).put("duration", stop - start)
                        .put("call_sign", ch.getJSONObject("metadata").opt("call_sign")).put("prg_svc_id", ch.getJSONObject("metadata").opt("prg_svc_id"))
                        .put("franchise_name", t.name).put("image_path", e.getJSONObject("thumbnail").optString("url"));
                    for (String k : new String[] {"connector_id", "primetime", "new_episode", "short_description", "episode_title", "episode_season", "episode_number"})
                        if (meta.has(k)) d.put(k, meta.get(k));
                    if (!t.cast.isEmpty()) d.put("cast", new JSONArray(t.cast));
                    docs.put(d);
                }
            }
        }
    }

    // ---- state for tests ----

    /** Gives the user a recording of the title's last airing that has ended, as the recordings list holds it. */
    public static JSONObject addRecording(BackendServer s, String email, String title) {
        synchronized (s) {
            try {
                JSONObject u = s.user(email);
                Title t = new Search().titles(s, null).get(title.toLowerCase(Locale.ROOT));
                JSONObject ch = t.channels.get(0), e = null;
                long now = System.currentTimeMillis() / 1000;
                JSONArray list = s.schedule(ch, now - 24 * 3600, 24).getJSONObject("schedule").getJSONArray("scheduleList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    if (a.getString("title").equals(title) && a.getLong("schedule_stop") <= now) e = a;
                }
                JSONObject meta = e.getJSONObject("metadata"), cm = ch.getJSONObject("metadata");
                JSONArray recordings = u.getJSONArray("recordings");
                JSONObject r = BackendServer.obj("id", 5000 + recordings.length(), "recording_rule_id", 0, "program_title", title,
                    "guid", e.getString("external_id"), "tms_id", t.tmsId(), "connector_id", meta.opt("connector_id"),
                    "franchise_guid", meta.opt("franchise_guid"), "episode_title", meta.opt("episode_title"),
                    "start_date_time", BackendServer.iso(new Date(e.getLong("schedule_start") * 1000)),
                    "end_date_time", BackendServer.iso(new Date(e.getLong("schedule_stop") * 1000)),
                    "prg_svc_id", cm.opt("prg_svc_id"), "call_sign", cm.opt("call_sign"), "channel_name", ch.getString("title"),
                    "deletable", true, "new_episode", false, "qvt_url", "{base}/qvt/recording/" + e.getString("external_id") + ".qvt",
                    "image", e.getJSONObject("thumbnail").optString("url"));
                recordings.put(r);
                s.touch(email, "recording_updated_at");
                return r;
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        }
    }

    // ---- helpers ----

    private static boolean contains(List<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static int number(String text, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(text)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A guest's request must be signed (OAuth 1.0, HMAC-SHA1) by the application's consumer, with
     * no token: the key and secret of the configuration or of an environment's own.
     */
    static boolean signedByConsumer(BackendServer s, String method, HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) return false;
        Map<String, String> oauth = new LinkedHashMap<>();
        Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (x.find()) oauth.put(x.group(1), URLDecoder.decode(x.group(2), "UTF-8"));
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        if (signature == null || oauth.containsKey("oauth_token") || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) return false;
        TreeSet<String> params = new TreeSet<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) params.add(enc(e.getKey()) + "=" + enc(e.getValue()));
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.add(enc(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8")) + "="
                + (eq < 0 ? "" : enc(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"))));
        }
        String base = method + "&" + enc("http://" + s.getHost() + ex.getRequestURI().getRawPath()) + "&" + enc(String.join("&", params));
        List<JSONObject> configs = new ArrayList<>();
        configs.add(s.data.getJSONObject("configuration"));
        JSONArray envs = s.data.getJSONArray("environments");
        for (int i = 0; i < envs.length(); i++)
            if (envs.getJSONObject(i).has("configuration")) configs.add(envs.getJSONObject(i).getJSONObject("configuration"));
        for (JSONObject c : configs) {
            if (!c.optString("consumer_key").equals(oauth.get("oauth_consumer_key"))) continue;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(c.optString("consumer_secret")) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            if (Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature)) return true;
        }
        return false;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
