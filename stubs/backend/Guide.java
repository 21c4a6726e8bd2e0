// Stand-in for the guide's part of the backend: airing details with cast, primetime rewind
// schedules and the user's channel rewinds; the lineup and schedules themselves are
// BackendServer's. Programme details are seeded from stubs/backend/guide.json.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Guide implements BackendServer.Area {
    private static JSONObject seed;

    static synchronized JSONObject seed() throws Exception {
        if (seed == null) {
            Path file = Paths.get("stubs/backend/guide.json");
            if (Files.isRegularFile(file)) {
                seed = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            } else {
                try (InputStream in = Guide.class.getResourceAsStream("guide.json")) {
                    seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return seed;
    }

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject user, HttpExchange ex) throws Exception {
        if (p.equals("/v2/user/rewinds.json") && m.equals("GET"))
            return user == null ? BackendServer.reply(401, new JSONObject()) : BackendServer.ok(rewinds(user));
        Matcher x = Pattern.compile("/cms/publish3/asset/info/sch-(\\d+)-(\\d+)\\.json").matcher(p);
        if (x.matches()) {
            JSONObject airing = airing(s, Integer.parseInt(x.group(1)), Long.parseLong(x.group(2)));
            return airing == null ? BackendServer.notFound() : BackendServer.ok(detail(s, airing, Integer.parseInt(x.group(1))));
        }
        x = Pattern.compile("/cms/publish3/channel/schedule_prime/v2/(\\d{8})/(-?\\d+)/(\\d+)\\.json").matcher(p);
        if (x.matches()) {
            JSONObject channel = s.channel(Integer.parseInt(x.group(3)));
            Date at = BackendServer.parseUtc("yyMMddHH", x.group(1));
            if (channel == null || at == null || Integer.parseInt(x.group(2)) != s.domainKey())
                return BackendServer.notFound();
            return BackendServer.ok(primetime(s, channel, at.getTime() / 1000));
        }
        return null;
    }

    /** The airing of that channel starting at that second, else null. */
    static JSONObject airing(BackendServer s, int channelId, long start) throws Exception {
        JSONObject channel = s.channel(channelId);
        if (channel == null) return null;
        JSONArray list = s.schedule(channel, start, 1).getJSONObject("schedule").getJSONArray("scheduleList");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getLong("schedule_start") == start) return list.getJSONObject(i);
        return null;
    }

    /** The airing with its programme's details: description, genres, cast, directors, ratings. */
    static JSONObject detail(BackendServer s, JSONObject airing, int channelId) throws Exception {
        JSONObject out = BackendServer.copy(airing), meta = out.getJSONObject("metadata");
        JSONObject more = seed().getJSONObject("details").optJSONObject(out.getString("title"));
        JSONObject channel = s.channel(channelId);
        meta.put("guid", out.getString("external_id"));
        meta.put("description", meta.optString("short_description"));
        meta.put("genre", channel.getJSONObject("metadata").optJSONArray("genre"));
        meta.put("orig_air_date", BackendServer.iso(new Date(out.getLong("schedule_start") * 1000)));
        if (more != null)
            for (String key : new String[] {"description", "cast", "director", "tv_rating", "rating", "quality"})
                if (more.has(key)) meta.put(key, more.get(key));
        return out;
    }

    /** The channel's primetime airings of the days before that time, as the rewind keeps them. */
    static JSONObject primetime(BackendServer s, JSONObject channel, long at) throws Exception {
        int days = seed().optInt("primetime_back_days", 7);
        JSONObject out = s.schedule(channel, at - days * 86400L, days * 24);
        JSONArray all = out.getJSONObject("schedule").getJSONArray("scheduleList"), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getJSONObject("metadata").optBoolean("primetime") && all.getJSONObject(i).getLong("schedule_stop") <= at)
                kept.put(all.getJSONObject(i));
        out.getJSONObject("schedule").put("scheduleList", kept);
        return out;
    }

    static JSONArray rewinds(JSONObject user) throws Exception {
        if (!user.has("rewinds")) user.put("rewinds", new JSONArray());
        return user.getJSONArray("rewinds");
    }

    // ---- state for tests ----

    /** Sets the user's rewind of a channel (by prg_svc_id), both dates as the server sends them. */
    public static void setRewind(BackendServer s, String email, int prgSvcId, Date twentyFourHour, Date primetime) {
        synchronized (s) {
            try {
                JSONArray list = rewinds(s.user(email));
                for (int i = list.length() - 1; i >= 0; i--)
                    if (list.getJSONObject(i).getInt("prg_svc_id") == prgSvcId) list.remove(i);
                list.put(BackendServer.obj("prg_svc_id", prgSvcId, "24hour_rewind", BackendServer.iso(twentyFourHour),
                    "primetime_rewind", BackendServer.iso(primetime)));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            s.touch(email, "rewinds_updated_at");
        }
    }

    /** Marks a channel of the lineup as not for these device classes ("phone", "tablet"). */
    public static void setRestricted(BackendServer s, int channelId, String... devices) {
        synchronized (s) {
            try {
                s.channel(channelId).getJSONObject("metadata").put("restricted_devices", new JSONArray(devices));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Keeps only these channels in the lineup; the users' update status tells of the change. */
    public static void setLineup(BackendServer s, int... channelIds) {
        synchronized (s) {
            try {
                JSONArray channels = s.data.getJSONArray("channels");
                for (int i = channels.length() - 1; i >= 0; i--) {
                    int id = channels.getJSONObject(i).getInt("id");
                    if (java.util.Arrays.stream(channelIds).noneMatch(c -> c == id)) channels.remove(i);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            for (String email : s.users.keySet()) s.touch(email, "channels");
        }
    }

    /** Gives the user a recording of the channel's airing at that time (ms). */
    public static void addRecording(BackendServer s, String email, int channelId, long at) {
        synchronized (s) {
            try {
                JSONObject channel = s.channel(channelId);
                JSONObject airing = s.schedule(channel, at / 1000, 1).getJSONObject("schedule").getJSONArray("scheduleList").getJSONObject(0);
                JSONObject meta = airing.getJSONObject("metadata");
                JSONArray recordings = s.user(email).getJSONArray("recordings");
                recordings.put(BackendServer.obj("id", 9000 + recordings.length(), "recording_rule_id", 0,
                    "program_title", airing.getString("title"), "program_description", meta.optString("short_description"),
                    "qvt_url", airing.getString("qvt_url"), "guid", airing.getString("external_id"),
                    "franchise_guid", meta.optString("franchise_guid"), "connector_id", meta.optString("connector_id"), "deletable", true,
                    "start_date_time", BackendServer.iso(new Date(airing.getLong("schedule_start") * 1000)),
                    "end_date_time", BackendServer.iso(new Date(airing.getLong("schedule_stop") * 1000)),
                    "prg_svc_id", channel.getJSONObject("metadata").getInt("prg_svc_id"),
                    "call_sign", channel.getJSONObject("metadata").getString("call_sign"), "channel_name", channel.getString("title")));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            s.touch(email, "recording_updated_at");
        }
    }
}
