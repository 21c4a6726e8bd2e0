// The LS-DVR area of the backend stand-in (see BackendServer): the over-the-air channel catalogue
// by zip code, seeded from stubs/backend/lsdvr.json, and each user's LS-DVR boxes: the list,
// registration (which issues the box its own token) and the channels saved for a box.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LsDvr implements BackendServer.Area {
    private final JSONObject catalog;

    LsDvr() {
        try {
            Path file = Paths.get("stubs/backend/lsdvr.json");
            String text;
            if (Files.isRegularFile(file)) {
                text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = LsDvr.class.getResourceAsStream("lsdvr.json")) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            catalog = new JSONObject(text).getJSONObject("ota_channel_catalog");
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed lsdvr.json: " + e, e);
        }
    }

    /** The user's LS-DVR boxes as GET /v2/user/lsdvrs.json returns them. */
    public static JSONArray lsdvrs(BackendServer server, String email) {
        synchronized (server) {
            return list(server.user(email));
        }
    }

    private static JSONArray list(JSONObject user) {
        if (!user.has("lsdvrs")) BackendServer.put(user, "lsdvrs", new JSONArray());
        return user.optJSONArray("lsdvrs");
    }

    @Override
    public Object[] route(BackendServer server, String m, String p, JSONObject user, HttpExchange ex) throws Exception {
        Matcher x = Pattern.compile("/cms/publish3/channel/ota_channel_catalog/([^/]+)\\.json").matcher(p);
        if (x.matches()) {
            JSONArray channels = new JSONArray();
            for (String zip : x.group(1).split(",")) {
                JSONArray some = catalog.optJSONArray(zip);
                for (int i = 0; some != null && i < some.length(); i++) channels.put(some.getJSONObject(i));
            }
            return BackendServer.ok(BackendServer.obj("channels", channels));
        }
        if (!p.startsWith("/v2/user/lsdvrs")) return null;
        if (user == null) return BackendServer.reply(401, new JSONObject());
        JSONArray boxes = list(user);
        if (p.equals("/v2/user/lsdvrs.json") && m.equals("GET")) return BackendServer.ok(boxes);
        if (p.equals("/v2/user/lsdvrs.json") && m.equals("POST")) {
            Map<String, String> form = BackendServer.form(ex);
            String id = form.get("lsdvr_device_id"), zip = form.get("zipcode");
            if (id == null || id.isEmpty() || zip == null || zip.isEmpty())
                return BackendServer.reply(422, BackendServer.obj("message", "lsdvr_device_id and zipcode are required"));
            JSONObject box = find(boxes, id);
            if (box == null) boxes.put(box = BackendServer.obj("lsdvr_device_id", id, "lsdvr_channels", new JSONArray()));
            box.put("zipcode", zip);
            server.touch(user.getString("email"), "lsdvrs_updated_at");
            return BackendServer.ok(BackendServer.obj("lsdvr_device_id", id, "zipcode", zip, "user_guid", user.optString("guid"),
                "oauth_token", server.createSession(user.getString("email")), "oauth_token_secret", server.hex(20)));
        }
        x = Pattern.compile("/v2/user/lsdvrs/([^/]+)/channels\\.json").matcher(p);
        if (x.matches() && m.equals("PUT")) {
            JSONObject box = find(boxes, x.group(1));
            if (box == null) return BackendServer.notFound();
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            box.put("lsdvr_channels", body.getJSONArray("channel_guids"));
            server.touch(user.getString("email"), "lsdvrs_updated_at");
            return BackendServer.ok(box);
        }
        return BackendServer.notFound();
    }

    private static JSONObject find(JSONArray boxes, String id) throws Exception {
        for (int i = 0; i < boxes.length(); i++)
            if (boxes.getJSONObject(i).getString("lsdvr_device_id").equalsIgnoreCase(id)) return boxes.getJSONObject(i);
        return null;
    }
}
