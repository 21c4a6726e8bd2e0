// The cloud DVR of the backend stand-in: recording rules and the recordings they make from the
// channel schedules the server generates. State lives in each user's JSON: the served lists
// "recordings" and "recording_rules", and "_dvr" (ids, each rule's airing and left-out airings).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule "this" covers its airing; "new" its airing and the later airings of the same franchise on
 * that channel; "all" every airing of the franchise on that channel the stand-in holds (from
 * BACK_HOURS ago to AHEAD_HOURS ahead). Airings already started count as recorded, the others as
 * scheduled. Changing a rule drops the scheduled ones it no longer covers; stopping it drops all of
 * its recordings; a deleted or skipped recording stays left out of its rule until restored. Space: the user's total_recording_space and free_recording_space are hours; the
 * recorded airings use up the free space.
 */
public class Recording implements BackendServer.Area {
    static final int BACK_HOURS = 6, AHEAD_HOURS = 7 * 24;
    static final Pattern GUID = Pattern.compile("sch-(\\d+)-(\\d+)");
    static final Pattern RULE = Pattern.compile("/v[23]/user/recording_rules/(this|new|all|\\d+)\\.json");
    static final Pattern ONE = Pattern.compile("/v3/user/recordings/(\\d+)\\.json");

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        Matcher rule = RULE.matcher(p), one = ONE.matcher(p);
        if (!p.equals("/v3/user/recordings.json") && !rule.matches() && !one.matches()) return null;
        if (u == null) return BackendServer.reply(401, new JSONObject());
        if (p.equals("/v3/user/recordings.json")) {
            if (!m.equals("GET")) return BackendServer.notFound();
            for (JSONObject r : rules(u)) sync(s, u, r, false);
            return BackendServer.ok(BackendServer.obj("total_recording_space", u.optInt("total_recording_space") * 3600,
                "free_recording_space", free(u), "recordings", u.getJSONArray("recordings")));
        }
        Map<String, String> form = BackendServer.form(ex);
        if (rule.matches() && m.equals("POST") && !rule.group(1).matches("\\d+"))
            return create(s, u, rule.group(1), form.get("guid"));
        JSONObject found = rule.matches() ? find(u.getJSONArray("recording_rules"), rule.group(1))
            : find(u.getJSONArray("recordings"), one.group(1));
        if (found == null) return BackendServer.notFound();
        if (m.equals("GET")) return BackendServer.ok(found);
        if (rule.matches() && m.equals("PUT")) {
            String type = form.getOrDefault("recording_type", found.getString("recording_type"));
            if (!type.matches("this|new|all")) return BackendServer.reply(422, BackendServer.obj("message", "Bad recording_type"));
            found.put("recording_type", type);
            state(u, found).put("deletable", !"false".equals(form.get("recordings_deletable")));
            sync(s, u, found, true);
        } else if (rule.matches() && m.equals("DELETE")) {
            remove(u.getJSONArray("recording_rules"), found);
            state(u).getJSONObject("rules").remove(found.getString("id"));
            JSONArray recordings = u.getJSONArray("recordings");
            for (int i = recordings.length() - 1; i >= 0; i--)
                if (recordings.getJSONObject(i).getInt("recording_rule_id") == found.getInt("id")) recordings.remove(i);
        } else if (m.equals("PUT")) {
            found.put("deletable", !"false".equals(form.get("deletable")));
        } else if (m.equals("DELETE")) {
            remove(u.getJSONArray("recordings"), found);
            JSONObject r = find(u.getJSONArray("recording_rules"), found.getString("recording_rule_id"));
            if (r != null) state(u, r).getJSONArray("left_out").put(found.getString("guid"));
        } else {
            return BackendServer.notFound();
        }
        changed(s, u);
        return BackendServer.ok(found);
    }

    /** A new rule for the airing, or, for "this" on an airing its series rule left out, that rule again. */
    Object[] create(BackendServer s, JSONObject u, String type, String guid) throws Exception {
        JSONObject airing = airing(s, guid);
        if (airing == null) return BackendServer.reply(404, BackendServer.obj("message", "No such airing"));
        for (JSONObject r : rules(u)) {
            JSONArray out = state(u, r).getJSONArray("left_out");
            int i = indexOf(out, guid);
            if (type.equals("this") && i >= 0) {
                out.remove(i);
                sync(s, u, r, false);
                changed(s, u);
                return BackendServer.ok(r);
            }
        }
        JSONObject st = state(u), meta = airing.getJSONObject("metadata"), ch = channel(s, guid);
        int id = st.getInt("next_id");
        st.put("next_id", id + 1);
        JSONObject r = BackendServer.obj("id", id, "recording_type", type, "connector_id", meta.optString("connector_id"),
            "franchise_guid", meta.optString("franchise_guid"), "prg_svc_id", ch.getJSONObject("metadata").opt("prg_svc_id"),
            "call_sign", ch.getJSONObject("metadata").opt("call_sign"), "channel_name", ch.getString("title"),
            "program_title", airing.getString("title"), "program_description", meta.optString("short_description"),
            "image", airing.getJSONObject("thumbnail").getString("url"));
        u.getJSONArray("recording_rules").put(r);
        st.getJSONObject("rules").put(String.valueOf(id), BackendServer.obj("guid", guid, "left_out", new JSONArray(), "deletable", true));
        sync(s, u, r, false);
        changed(s, u);
        return BackendServer.ok(r);
    }

    /** Adds a recording for each airing the rule covers; with prune, drops its scheduled ones it no longer covers. */
    void sync(BackendServer s, JSONObject u, JSONObject rule, boolean prune) throws Exception {
        JSONObject st = state(u, rule);
        String guid = st.getString("guid"), type = rule.getString("recording_type");
        Matcher g = GUID.matcher(guid);
        g.matches();
        long start = Long.parseLong(g.group(2)), now = System.currentTimeMillis() / 1000;
        long from = type.equals("all") ? Math.min(start, now - BACK_HOURS * 3600L) : start;
        long to = type.equals("this") ? start + 1 : Math.max(start + 1, now + AHEAD_HOURS * 3600L);
        JSONArray list = s.schedule(channel(s, guid), from, (int) ((to - from + 3599) / 3600)).getJSONObject("schedule").getJSONArray("scheduleList");
        JSONArray recordings = u.getJSONArray("recordings"), out = st.getJSONArray("left_out");
        StringBuilder covered = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            String ag = a.getString("external_id");
            if (a.getLong("schedule_start") >= to || !(ag.equals(guid) || !type.equals("this")
                    && a.getJSONObject("metadata").optString("franchise_guid").equals(rule.getString("franchise_guid"))))
                continue;
            covered.append(ag).append(' ');
            if (find(recordings, ag, "guid") == null && indexOf(out, ag) < 0)
                recordings.put(recording(s, u, rule, a, st.getBoolean("deletable")));
        }
        for (int i = recordings.length() - 1; prune && i >= 0; i--) {
            JSONObject r = recordings.getJSONObject(i);
            if (r.getInt("recording_rule_id") == rule.getInt("id") && !covered.toString().contains(r.getString("guid") + " ")
                    && BackendServer.parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.getString("start_date_time")).after(new Date()))
                recordings.remove(i);
        }
    }

    JSONObject recording(BackendServer s, JSONObject u, JSONObject rule, JSONObject a, boolean deletable) throws Exception {
        JSONObject st = state(u), meta = a.getJSONObject("metadata");
        int id = st.getInt("next_id");
        st.put("next_id", id + 1);
        return BackendServer.obj("id", id, "recording_rule_id", rule.getInt("id"), "program_title", a.getString("title"),
            "program_description", meta.optString("short_description"), "description", meta.optString("short_description"),
            "qvt_url", a.getString("qvt_url"), "guid", a.getString("external_id"), "franchise_guid", meta.optString("franchise_guid"),
            "tms_id", meta.optString("connector_id"), "connector_id", meta.optString("connector_id"),
            "episode_title", meta.opt("episode_title"), "episode_number", meta.opt("episode_number"),
            "episode_season", meta.opt("episode_season"), "new_episode", meta.optBoolean("new_episode"), "deletable", deletable,
            "start_date_time", BackendServer.iso(new Date(a.getLong("schedule_start") * 1000)),
            "end_date_time", BackendServer.iso(new Date(a.getLong("schedule_stop") * 1000)),
            "image", a.getJSONObject("thumbnail").getString("url"), "prg_svc_id", rule.opt("prg_svc_id"),
            "call_sign", rule.opt("call_sign"), "channel_name", rule.opt("channel_name"));
    }

    /** Free seconds: the free hours less what the recorded airings take. */
    static int free(JSONObject u) throws Exception {
        long used = 0, now = System.currentTimeMillis();
        JSONArray recordings = u.getJSONArray("recordings");
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject r = recordings.getJSONObject(i);
            Date start = BackendServer.parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.getString("start_date_time"));
            Date end = BackendServer.parseUtc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.getString("end_date_time"));
            if (start.getTime() <= now) used += (end.getTime() - start.getTime()) / 1000;
        }
        return (int) Math.max(0, Math.min(u.optInt("free_recording_space"), u.optInt("total_recording_space")) * 3600L - used);
    }

    JSONObject airing(BackendServer s, String guid) throws Exception {
        Matcher g = GUID.matcher(guid == null ? "" : guid);
        JSONObject ch = g.matches() ? s.channel(Integer.parseInt(g.group(1))) : null;
        if (ch == null) return null;
        JSONObject a = s.schedule(ch, Long.parseLong(g.group(2)), 1).getJSONObject("schedule").getJSONArray("scheduleList").getJSONObject(0);
        return a.getString("external_id").equals(guid) ? a : null;
    }

    JSONObject channel(BackendServer s, String guid) throws Exception {
        Matcher g = GUID.matcher(guid);
        g.matches();
        return s.channel(Integer.parseInt(g.group(1)));
    }

    static JSONObject state(JSONObject u) throws Exception {
        if (!u.has("_dvr")) u.put("_dvr", BackendServer.obj("next_id", 1, "rules", new JSONObject()));
        return u.getJSONObject("_dvr");
    }

    static JSONObject state(JSONObject u, JSONObject rule) throws Exception {
        return state(u).getJSONObject("rules").getJSONObject(rule.getString("id"));
    }

    static List<JSONObject> rules(JSONObject u) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rules = u.getJSONArray("recording_rules");
        for (int i = 0; i < rules.length(); i++) list.add(rules.getJSONObject(i));
        return list;
    }

    static JSONObject find(JSONArray list, String id) throws Exception {
        return find(list, id, "id");
    }

    static JSONObject find(JSONArray list, String value, String key) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    static int indexOf(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++)
            if (list.optString(i).equals(value)) return i;
        return -1;
    }

    static void remove(JSONArray list, JSONObject item) {
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.opt(i) == item) list.remove(i);
    }

    static void changed(BackendServer s, JSONObject u) throws Exception {
        s.touch(u.getString("email"), "recording_updated_at");
        s.touch(u.getString("email"), "recording_rule_updated_at");
    }

    // ---- for tests ----

    /** Makes a rule of that type for the airing on the channel `slots` programmes from the one on now; returns its id. */
    public static int record(BackendServer s, String email, String type, int channelId, int slots) throws Exception {
        synchronized (s) {
            JSONObject ch = s.channel(channelId);
            long slot = ch.optInt("slot_minutes", 60) * 60L, t = (System.currentTimeMillis() / 1000 / slot + slots) * slot;
            Object[] out = new Recording().create(s, s.user(email), type, "sch-" + channelId + "-" + t);
            return ((JSONObject) out[1]).getInt("id");
        }
    }

    /** Sets the user's recording space, in hours. */
    public static void setSpace(BackendServer s, String email, int totalHours, int freeHours) {
        synchronized (s) {
            BackendServer.put(s.user(email), "total_recording_space", totalHours);
            BackendServer.put(s.user(email), "free_recording_space", freeHours);
        }
    }
}
