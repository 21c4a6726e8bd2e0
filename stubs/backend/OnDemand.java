// The on-demand area of the backend stand-in: the catalogue (data.json's, extended by
// ondemand.json) with the filter paths, title details, and each user's entitlements, saved titles
// and resume points. Answers are computed from that state; saves, removals and resume updates
// change it and touch the matching update-status dates.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemand implements BackendServer.Area {
    private static final Pattern FOLDER = Pattern.compile("/cms/publish3/folder/(guide|catalog)/v3/((?:[a-z_]+/[^/]+/)*)(\\d+|catalog)\\.json");
    private static final Pattern ASSET = Pattern.compile("/cms/publish3/asset/info/([^/]+)\\.json");
    private static final Pattern SAVED = Pattern.compile("/v3/user/od_watchlist/([^/]+)\\.json");
    private static final Pattern RESUME = Pattern.compile("/v3/user/resumes/([^/]+)/([a-z]+)");

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        seed(s);
        JSONObject catalog = s.data.getJSONObject("catalog");
        Matcher x = FOLDER.matcher(p);
        if (x.matches() && m.equals("GET")) {
            Map<String, String> filter = new java.util.HashMap<>();
            String[] parts = x.group(2).split("/");
            for (int i = 0; i + 1 < parts.length; i += 2) filter.put(parts[i], parts[i + 1]);
            JSONObject f = x.group(3).equals("catalog") ? catalog : find(catalog, Integer.parseInt(x.group(3)));
            return f == null ? BackendServer.notFound() : BackendServer.ok(folder(s, catalog, f, filter, true));
        }
        x = ASSET.matcher(p);
        if (x.matches() && m.equals("GET")) {
            JSONObject a = asset(catalog, x.group(1));
            return a == null ? BackendServer.notFound() : BackendServer.ok(detail(s, catalog, a));
        }
        if (!p.startsWith("/v2/user/") && !p.startsWith("/v3/user/")) return null;
        if (u == null) return null;
        String email = u.getString("email");
        if (m.equals("GET") && p.equals("/v2/user/entitlements/tvod.json"))
            // all of them, expired ones too: the app greys what it can't play
            return BackendServer.ok(BackendServer.obj("entitlements", u.getJSONArray("tvod_entitlements")));
        if (m.equals("POST") && p.equals("/v3/user/od_watchlist.json")) {
            String guid = BackendServer.form(ex).get("guid");
            JSONObject a = asset(catalog, guid);
            if (a == null) return BackendServer.notFound();
            JSONArray list = u.getJSONArray("watchlist");
            if (indexOf(list, guid) < 0) list.put(saved(a));
            s.touch(email, "watchlist_updated_at");
            return BackendServer.ok(new JSONObject());
        }
        x = SAVED.matcher(p);
        if (x.matches() && m.equals("DELETE")) {
            int i = indexOf(u.getJSONArray("watchlist"), x.group(1));
            if (i < 0) return BackendServer.notFound();
            u.getJSONArray("watchlist").remove(i);
            s.touch(email, "watchlist_updated_at");
            return BackendServer.ok(new JSONObject());
        }
        if (m.equals("PUT") && p.equals("/v3/user/resumes")) {
            Map<String, String> form = BackendServer.form(ex);
            String type = form.get("resume_type"), guid = form.get("guid");
            JSONArray list = u.getJSONObject("resumes").optJSONArray(type);
            if (list == null || guid == null) return BackendServer.reply(400, BackendServer.obj("message", "Bad resume"));
            dropResume(list, guid);
            list.put(BackendServer.obj("guid", guid, "position", Long.parseLong(form.get("position"))));
            touchResumes(s, email, type);
            return BackendServer.ok(new JSONObject());
        }
        x = RESUME.matcher(p);
        if (x.matches() && m.equals("DELETE")) {
            JSONArray list = u.getJSONObject("resumes").optJSONArray(x.group(2));
            if (list == null || !dropResume(list, x.group(1))) return BackendServer.notFound();
            touchResumes(s, email, x.group(2));
            return BackendServer.ok(new JSONObject());
        }
        return null;
    }

    /** The user's resume position of a title in ms, or -1. */
    public static long resume(BackendServer s, String email, String type, String guid) {
        synchronized (s) {
            JSONArray list = s.user(email).optJSONObject("resumes").optJSONArray(type);
            for (int i = 0; i < list.length(); i++)
                if (list.optJSONObject(i).optString("guid").equals(guid)) return list.optJSONObject(i).optLong("position");
            return -1;
        }
    }

    /** External ids of the user's saved titles. */
    public static List<String> saved(BackendServer s, String email) {
        synchronized (s) {
            List<String> ids = new ArrayList<>();
            JSONArray list = s.user(email).optJSONArray("watchlist");
            for (int i = 0; i < list.length(); i++)
                ids.add(list.optJSONObject(i).optJSONObject("franchise_asset").optString("external_id"));
            return ids;
        }
    }

    // ---- seed ----

    /** Merges ondemand.json into this server's catalogue and adds its users, once per server. */
    private static void seed(BackendServer s) throws Exception {
        if (s.data.has("_ondemand")) return;
        s.data.put("_ondemand", true);
        Path file = Paths.get(System.getProperty("backend.data", BackendServer.DEFAULT_DATA)).toAbsolutePath().resolveSibling("ondemand.json");
        JSONObject seed;
        if (Files.isRegularFile(file)) {
            seed = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        } else {
            try (java.io.InputStream in = OnDemand.class.getResourceAsStream("ondemand.json")) {
                seed = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        }
        JSONObject catalog = s.data.getJSONObject("catalog");
        merge(catalog, seed.getJSONObject("catalog"));
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = s.addUser(BackendServer.copy(users.getJSONObject(i)));
            JSONArray ents = (JSONArray) u.remove("_entitlements"), saved = (JSONArray) u.remove("_saved");
            for (int j = 0; ents != null && j < ents.length(); j++)
                u.getJSONArray("tvod_entitlements").put(entitlement(catalog, ents.getJSONObject(j)));
            for (int j = 0; saved != null && j < saved.length(); j++)
                u.getJSONArray("watchlist").put(saved(asset(catalog, saved.getString(j))));
        }
    }

    /** Adds the seed's keys to a folder or asset; folders and assets are matched by id. */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String k = it.next();
            Object v = from.get(k);
            if (v instanceof JSONArray && (k.equals("folders") || k.equals("assets"))) {
                String id = k.equals("folders") ? "folder_id" : "external_id";
                if (!into.has(k)) into.put(k, new JSONArray());
                JSONArray list = into.getJSONArray(k), add = (JSONArray) v;
                for (int i = 0; i < add.length(); i++) {
                    JSONObject item = add.getJSONObject(i), same = null;
                    for (int j = 0; j < list.length(); j++)
                        if (list.getJSONObject(j).optString(id).equals(item.optString(id))) same = list.getJSONObject(j);
                    if (same == null) list.put(item);
                    else merge(same, item);
                }
            } else if (v instanceof JSONObject && into.opt(k) instanceof JSONObject) {
                merge(into.getJSONObject(k), (JSONObject) v);
            } else {
                into.put(k, v);
            }
        }
    }

    /** An entitlement as the user's list serves it; hours are counted from now. */
    private static JSONObject entitlement(JSONObject catalog, JSONObject e) throws Exception {
        JSONObject a = asset(catalog, e.getString("asset"));
        String type = e.getString("type"), ext = a.getString("external_id");
        long now = System.currentTimeMillis(), hour = 3600000L;
        boolean rental = type.equals("rental");
        JSONObject m = a.getJSONObject("metadata");
        JSONObject ent = BackendServer.obj("available_duration", rental ? 172800 : 0, "available_period", rental ? 2592000 : 0,
            "available_streams", 2, "entitlement_guid", "ent-" + ext + "-" + type, "entitlement_type", type,
            "playback_avail_starts_at", "2020-01-01T00:00:00Z", "playback_avail_stops_at", "2099-12-31T23:59:59Z",
            "qvt_url", "{base}/qvt/vod/" + ext + ".qvt", "resolution", a.optString("_resolution", "HD"), "status", "Available",
            "transacted_at", BackendServer.iso(new Date(now - 72 * hour)),
            "asset", BackendServer.obj("duration", a.getInt("duration"), "external_id", ext, "franchise_guid", m.opt("franchise_guid"),
                "franchise_type", m.opt("franchise_type"), "release_year", m.opt("release_year"), "title", a.getString("title"),
                "short_description", m.opt("short_description"), "thumbnail", BackendServer.obj("url", "{base}/images/vod/" + ext + ".png", "w", 240, "h", 360)));
        if (e.has("viewed_hours")) ent.put("viewing_started_at", BackendServer.iso(new Date(now + e.getLong("viewed_hours") * hour)));
        if (e.has("expires_hours")) ent.put("expires_at", BackendServer.iso(new Date(now + e.getLong("expires_hours") * hour)));
        double price = rental ? 3.99 : 14.99;
        return BackendServer.obj("tvod_entitlement", ent, "transaction_summary", BackendServer.obj("base_price", price,
            "subtotal", price, "final_price", price, "adjustments", BackendServer.obj("tax", 0)));
    }

    private static JSONObject saved(JSONObject a) throws Exception {
        JSONObject m = a.getJSONObject("metadata");
        return BackendServer.obj("franchise_asset", BackendServer.obj("franchise_type", m.opt("franchise_type"),
            "franchise_guid", m.opt("franchise_guid"), "external_id", a.getString("external_id"), "title", a.getString("title"),
            "release_year", m.opt("release_year"), "created_at", BackendServer.iso(new Date()), "entitlement_types", a.getJSONArray("entitlement_types")));
    }

    // ---- catalogue ----

    private static JSONObject find(JSONObject f, int id) throws Exception {
        if (f.getInt("folder_id") == id) return f;
        JSONArray children = f.optJSONArray("folders");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = find(children.getJSONObject(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JSONObject asset(JSONObject f, String id) throws Exception {
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i);
            if (a.optString("external_id").equalsIgnoreCase(id) || String.valueOf(a.optInt("asset_id")).equals(id)) return a;
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = asset(children.getJSONObject(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether a title is on offer and passes the filter (the app's query path segments). */
    private static boolean shown(JSONObject a, Map<String, String> filter) throws Exception {
        JSONArray types = a.getJSONArray("entitlement_types");
        if (types.length() == 0) return false;
        JSONObject m = a.getJSONObject("metadata");
        if (filter.containsKey("offer_type") && !types.toString().contains("\"" + filter.get("offer_type") + "\"")) return false;
        if (filter.containsKey("release") && m.optInt("release_year") <= Integer.parseInt(filter.get("release"))) return false;
        if (filter.containsKey("resolution") && !a.optString("_resolution", "HD").equalsIgnoreCase(filter.get("resolution"))) return false;
        if (filter.containsKey("rating")) {
            String rating = "mpaa_NR";
            JSONArray ratings = m.optJSONArray("ratings");
            for (int i = 0; ratings != null && i < ratings.length(); i++)
                if (ratings.getString(i).matches("(us_)?mpaa_.*")) rating = ratings.getString(i);
            if (!List.of(filter.get("rating").split(",")).contains(rating)) return false;
        }
        if (filter.containsKey("rt_score") && m.optInt("rt_score") < Integer.parseInt(filter.get("rt_score").split("-")[0])) return false;
        return true;
    }

    /** [titles shown under the filter, all titles], counted through the subfolders. */
    private static int[] count(JSONObject f, Map<String, String> filter) throws Exception {
        int[] n = new int[2];
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            n[1]++;
            if (shown(assets.getJSONObject(i), filter)) n[0]++;
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            int[] c = count(children.getJSONObject(i), filter);
            n[0] += c[0];
            n[1] += c[1];
        }
        return n;
    }

    private static JSONObject first(JSONObject f) throws Exception {
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        if (assets != null && assets.length() > 0) return assets.getJSONObject(0);
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject a = first(children.getJSONObject(i));
            if (a != null) return a;
        }
        return null;
    }

    /**
     * A folder with its counts under the filter and the titles that pass it; subfolders come as
     * summaries with a first_asset, which the app loads when opened.
     */
    private static JSONObject folder(BackendServer s, JSONObject catalog, JSONObject f, Map<String, String> filter, boolean full) throws Exception {
        JSONObject out = clean(f);
        out.remove("folders");
        out.remove("assets");
        JSONObject parent = parent(catalog, f);
        if (parent != null) out.put("parent_id", parent.getInt("folder_id"));
        int[] n = count(f, filter);
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        out.put("recursive_asset_count", n[0]).put("recursive_asset_count_unfiltered", n[1])
            .put("child_count", children == null ? 0 : children.length());
        BackendServer.defaults(out, "last_modified", "2024-01-01T00:00:00Z", "visibility", BackendServer.obj("visible", true), "adult", false,
            "thumbnail", BackendServer.obj("url", "{base}/images/folders/" + f.getInt("folder_id") + ".png", "w", 240, "h", 360));
        if (!full) {
            JSONObject a = first(f);
            if (a != null)
                out.put("first_asset", BackendServer.obj("title", a.getString("title"), "metadata", BackendServer.obj(
                    "featured", a.getJSONObject("metadata").optBoolean("featured"), "promo_image", a.getJSONObject("metadata").opt("promo_image"))));
            return out;
        }
        JSONArray shown = new JSONArray(), folders = new JSONArray();
        for (int i = 0; assets != null && i < assets.length(); i++)
            if (shown(assets.getJSONObject(i), filter)) shown.put(served(s, assets.getJSONObject(i)));
        for (int i = 0; children != null && i < children.length(); i++)
            folders.put(folder(s, catalog, children.getJSONObject(i), filter, false));
        return out.put("asset_count", shown.length()).put("assets", shown).put("folders", folders);
    }

    private static JSONObject parent(JSONObject f, JSONObject child) throws Exception {
        JSONArray children = f.optJSONArray("folders");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (children.getJSONObject(i) == child) return f;
            JSONObject found = parent(children.getJSONObject(i), child);
            if (found != null) return found;
        }
        return null;
    }

    /** A title as folders serve it: the server's defaults and offers, at its resolution (offers of its own keep theirs). */
    private static JSONObject served(BackendServer s, JSONObject a) throws Exception {
        JSONObject out = s.asset(clean(a));
        JSONArray ents = out.getJSONArray("entitlements");
        for (int i = 0; !a.has("entitlements") && i < ents.length(); i++) {
            ents.getJSONObject(i).put("resolution", a.optString("_resolution", "HD"));
            ents.getJSONObject(i).getJSONObject("restrictions").put("resolution", a.optString("_resolution", "HD"));
        }
        return out;
    }

    /** A title's details: with its trailer and recommendations as linked assets. */
    private static JSONObject detail(BackendServer s, JSONObject catalog, JSONObject a) throws Exception {
        JSONObject out = served(s, a);
        JSONArray linked = new JSONArray();
        String ext = a.getString("external_id");
        if (a.optBoolean("_trailer"))
            linked.put(BackendServer.obj("link_type", "Trailer", "linked_id", ext + "-trailer", "title", a.getString("title") + " (Trailer)",
                "qvt_url", "{base}/qvt/trailer/" + ext + ".qvt"));
        JSONArray recommend = a.optJSONArray("_recommend");
        for (int i = 0; recommend != null && i < recommend.length(); i++) {
            JSONObject r = served(s, asset(catalog, recommend.getString(i)));
            linked.put(r.put("link_type", "Recommendation").put("linked_asset_id", r.getInt("asset_id")).put("linked_id", r.getString("external_id")));
        }
        return out.put("linked_assets", linked);
    }

    private static JSONObject clean(JSONObject o) {
        JSONObject out = BackendServer.copy(o);
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            String k = it.next();
            if (k.startsWith("_")) out.remove(k);
        }
        return out;
    }

    // ---- user state ----

    private static int indexOf(JSONArray saved, String guid) throws Exception {
        for (int i = 0; i < saved.length(); i++)
            if (saved.getJSONObject(i).getJSONObject("franchise_asset").getString("external_id").equalsIgnoreCase(guid)) return i;
        return -1;
    }

    private static boolean dropResume(JSONArray list, String guid) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("guid").equals(guid)) {
                list.remove(i);
                return true;
            }
        return false;
    }

    private static void touchResumes(BackendServer s, String email, String type) {
        s.touch(email, type + "_resumes_updated_at");
        s.touch(email, "resume_updated_at");
    }
}
