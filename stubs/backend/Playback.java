// Stand-in for the backend's playback side: what each stream URL plays (read by the engine
// stand-in), airing details, the promo (barker) channel, the devices playing and their takeover,
// and device deactivation. Seed: stubs/backend/playback.json (the promo channel).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playback implements BackendServer.Area {
    private static JSONObject seed;

    static synchronized JSONObject seed() throws Exception {
        if (seed == null)
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data",
                BackendServer.DEFAULT_DATA)).resolveSibling("playback.json")), "UTF-8"));
        return seed;
    }

    // ---- state for tests ----

    /** Serves the seed's promo channel as the CMS promo, so the app has a barker channel. */
    public static void setPromo(BackendServer s) throws Exception {
        synchronized (s) {
            s.data.put("promo", BackendServer.obj("guid", seed().getJSONObject("promo").getString("external_id"), "type", "channel"));
        }
    }

    /** Gives a channel this many minutes of linear rewind. */
    public static void setLinearRewind(BackendServer s, int channelId, int minutes) throws Exception {
        synchronized (s) {
            s.channel(channelId).getJSONObject("metadata").put("linear_rewind_minutes", minutes);
        }
    }

    /** Adds a device of the user that is playing the entitlement (type linear or tvod). */
    public static void addPlayingDevice(BackendServer s, String email, String guid, String name, String type, String entitlement) throws Exception {
        synchronized (s) {
            s.user(email).getJSONArray("devices").put(BackendServer.obj("guid", guid, "name", name, "device_type", "TV",
                "active", true, "entitlement_type", type, "entitlement_guid", entitlement, "playing", true));
        }
    }

    /** The user's device of that guid, or null. */
    public static JSONObject device(BackendServer s, String email, String guid) throws Exception {
        synchronized (s) {
            JSONArray devices = s.user(email).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).optString("guid").equalsIgnoreCase(guid)) return devices.getJSONObject(i);
            return null;
        }
    }

    /** Deactivates a device of the user; it stays so, whatever the device sends. */
    public static void deactivate(BackendServer s, String email, String guid) throws Exception {
        synchronized (s) {
            JSONObject d = device(s, email, guid);
            d.put("active", false).put("deactivated", true).put("playing", false);
            s.touch(email, "devices_updated_at");
        }
    }

    // ---- routes ----

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        Matcher x = Pattern.compile("/qvt/(channel|airing|vod)/([^/]+)\\.qvt").matcher(p);
        if (m.equals("GET") && x.matches()) return stream(s, x.group(1), x.group(2));
        x = Pattern.compile("/cms/publish3/asset/info/(sch-(\\d+)-(\\d+))\\.json").matcher(p);
        if (x.matches()) {
            JSONObject a = airing(s, Integer.parseInt(x.group(2)), Long.parseLong(x.group(3)));
            if (a == null) return BackendServer.notFound();
            JSONObject meta = a.getJSONObject("metadata");
            meta.put("guid", a.getString("external_id")).put("tv_rating", "TV-G")
                .put("description", meta.optString("short_description"));
            return BackendServer.ok(a);
        }
        x = Pattern.compile("/cms/publish3/channel/schedule/(\\d+)/(\\d{8})/([^/]+)\\.json").matcher(p);
        if (x.matches() && s.data.has("promo") && x.group(3).equals(s.data.getJSONObject("promo").getString("guid"))) {
            Date start = BackendServer.parseUtc("yyMMddHH", x.group(2));
            JSONObject out = s.schedule(seed().getJSONObject("promo"), start.getTime() / 1000, 24 * Integer.parseInt(x.group(1)));
            out.getJSONObject("schedule").put("qvt_url", "{base}/qvt/channel/" + seed().getJSONObject("promo").getInt("id") + ".qvt");
            return BackendServer.ok(out);
        }
        if (u == null || !p.startsWith("/v4/user/devices/") && !p.startsWith("/v2/user/devices/")) return null;
        if (p.equals("/v4/user/devices/playing.json")) return BackendServer.ok(playing(u, "linear", null));
        x = Pattern.compile("/v4/user/devices/playing/tvod/([^/]+)\\.json").matcher(p);
        if (x.matches()) return BackendServer.ok(playing(u, "tvod", x.group(1)));
        x = Pattern.compile("/v4/user/devices/([^/]+)/ent_type/(linear|tvod)/ent_guid/([^/]+)/target_device/([^/]+)/takeover\\.json").matcher(p);
        if (m.equals("POST") && x.matches()) {
            JSONObject target = device(s, u.getString("email"), x.group(4));
            if (target == null || !target.optBoolean("playing")) return BackendServer.notFound();
            target.put("playing", false);
            JSONObject me = device(s, u.getString("email"), x.group(1));
            if (me != null) me.put("playing", true).put("entitlement_type", x.group(2)).put("entitlement_guid", x.group(3));
            s.touch(u.getString("email"), "devices_updated_at");
            return BackendServer.reply(201, new JSONObject());
        }
        x = Pattern.compile("/v2/user/devices/([^/]+)\\.json").matcher(p);
        JSONObject d = x.matches() ? device(s, u.getString("email"), x.group(1)) : null;
        if (m.equals("PUT") && d != null && d.optBoolean("deactivated"))
            return BackendServer.reply(403, BackendServer.obj("message", "Device deactivated"));
        return null;
    }

    static JSONArray playing(JSONObject u, String type, String entitlement) throws Exception {
        JSONArray out = new JSONArray(), devices = u.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.optBoolean("playing") && type.equals(d.optString("entitlement_type"))
                    && (entitlement == null || entitlement.equals(d.optString("entitlement_guid"))))
                out.put(BackendServer.copy(d));
        }
        return out;
    }

    /** The channel of that id, or the promo channel, or null. */
    static JSONObject channel(BackendServer s, int id) throws Exception {
        return seed().getJSONObject("promo").getInt("id") == id ? seed().getJSONObject("promo") : s.channel(id);
    }

    /** The programme of the channel (or the promo) airing at t (seconds), or null. */
    static JSONObject airing(BackendServer s, int channelId, long t) throws Exception {
        JSONObject ch = channel(s, channelId);
        if (ch == null) return null;
        JSONArray list = s.schedule(ch, t, 1).getJSONObject("schedule").getJSONArray("scheduleList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (a.getLong("schedule_start") <= t && t < a.getLong("schedule_stop")) return a;
        }
        return null;
    }

    /**
     * What a stream URL plays, as the engine stand-in reads it: a channel plays its programme on
     * now and an airing its programme, both on a live timeline anchored at the programme's start;
     * a title plays from 0 to its duration.
     */
    static Object[] stream(BackendServer s, String kind, String id) throws Exception {
        if (kind.equals("vod")) {
            JSONObject a = s.findAsset(s.data.getJSONObject("catalog"), id);
            return a == null ? BackendServer.notFound() : BackendServer.ok(BackendServer.obj("title", a.getString("title"),
                "anchor", 0, "duration", a.optLong("duration") * 1000, "asset_title", a.getString("title"), "asset_guid", a.getString("external_id")));
        }
        Matcher x = Pattern.compile("sch-(\\d+)-(\\d+)").matcher(id);
        int channelId = kind.equals("channel") && id.matches("\\d+") ? Integer.parseInt(id) : x.matches() ? Integer.parseInt(x.group(1)) : -1;
        long t = x.matches() && kind.equals("airing") ? Long.parseLong(x.group(2)) : System.currentTimeMillis() / 1000;
        JSONObject a = channelId < 0 ? null : airing(s, channelId, t);
        if (a == null) return BackendServer.notFound();
        JSONObject ch = channel(s, channelId);
        long start = a.getLong("schedule_start"), stop = a.getLong("schedule_stop");
        return BackendServer.ok(BackendServer.obj("title", ch.getString("title"), "anchor", start * 1000, "duration", (stop - start) * 1000,
            "asset_title", a.getString("title"), "asset_guid", a.getString("external_id")));
    }
}
