// Stand-in routes of the settings area: each user's parental controls and their passcode, kept
// in the user's state ("parental_controls" as GET returns it, "parental_pin" beside it).
// GET /v2/user/parental_controls.json and /v2/parental_ratings.json are BackendServer's.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings implements BackendServer.Area {
    static final String BASE = "/v2/user/parental_controls";

    /** Gives the user's parental controls a passcode (they must exist, see setParentalControls). */
    public static void setPasscode(BackendServer server, String email, String pin) {
        synchronized (server) {
            BackendServer.put(server.user(email), "parental_pin", pin);
        }
    }

    /** Sets one key of the application configuration, e.g. limited_bandwidth; read at start-up. */
    public static void setConfiguration(BackendServer server, String key, Object value) {
        synchronized (server) {
            BackendServer.put(server.data.optJSONObject("configuration"), key, value);
        }
    }

    @Override
    public Object[] route(BackendServer server, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        if (!p.startsWith(BASE)) return null;
        // the rest of the path: ".json", "/change_pin.json", "/remind.json", "/verify.json" or "/<pin>.json";
        // anything else (GET .json among them) is left to BackendServer
        String rest = p.substring(BASE.length()), route = m + " " + rest;
        boolean delete = m.equals("DELETE") && rest.matches("/[^/]+\\.json");
        if (!delete && !route.matches("(POST|PUT) \\.json|PUT /change_pin\\.json|POST /(remind|verify)\\.json"))
            return null;
        if (u == null) return BackendServer.reply(401, new JSONObject());
        Map<String, String> form = BackendServer.form(ex);
        JSONObject controls = u.optJSONObject("parental_controls");
        String pin = u.optString("parental_pin", null), email = u.getString("email"), bad;
        if (route.equals("POST .json")) {
            if (controls != null) return message(409, "Parental controls already exist.");
            controls = new JSONObject();
            if ((bad = newPinProblem(form)) != null || (bad = apply(server, controls, form)) != null) return message(422, bad);
            u.put("parental_controls", controls).put("parental_pin", form.get("pins_pin"));
            server.touch(email, "parental_controls_updated_at");
            return message(200, "Parental controls have been saved.");
        }
        if (controls == null) return message(404, "Parental controls have not been set up.");
        if (route.equals("POST /remind.json"))
            return message(200, "Your passcode has been sent to " + email + ".");
        String given = delete ? rest.substring(1, rest.length() - 5) : form.get("pin");
        if (pin == null || !pin.equals(given)) return message(403, "Incorrect passcode.");
        switch (delete ? "DELETE" : route) {
            case "PUT .json":
                controls = BackendServer.copy(controls);
                if ((bad = apply(server, controls, form)) != null) return message(422, bad);
                u.put("parental_controls", controls);
                server.touch(email, "parental_controls_updated_at");
                return message(200, "Parental controls have been updated.");
            case "PUT /change_pin.json":
                if ((bad = newPinProblem(form)) != null) return message(422, bad);
                u.put("parental_pin", form.get("pins_pin"));
                return message(200, "Your passcode has been changed.");
            case "DELETE":
                u.remove("parental_controls");
                u.remove("parental_pin");
                server.touch(email, "parental_controls_updated_at");
                return message(200, "Parental controls have been removed.");
            default: // POST /verify.json
                return message(200, "Passcode accepted.");
        }
    }

    static Object[] message(int status, String text) {
        return BackendServer.reply(status, BackendServer.obj("message", text));
    }

    static String newPinProblem(Map<String, String> form) {
        String pin = form.getOrDefault("pins_pin", "");
        if (!pin.matches("[0-9]{4}")) return "Passcode should be 4 digits.";
        return pin.equals(form.get("pins_confirmation")) ? null : "Passcodes do not match.";
    }

    /** Copies the form's restrictions into controls; a message when one is not valid. */
    static String apply(BackendServer server, JSONObject controls, Map<String, String> form) throws Exception {
        JSONObject ratings = server.data.getJSONObject("parental_ratings");
        String[][] keys = {{"movies_restriction", "movie_ratings"}, {"shows_restriction", "tv_ratings"}};
        for (String[] key : keys) {
            String value = form.get(key[0]);
            if (value == null) continue;
            boolean known = value.isEmpty();
            for (int i = 0; i < ratings.getJSONArray(key[1]).length(); i++)
                known |= value.equals(ratings.getJSONArray(key[1]).getString(i));
            if (!known) return "Unknown rating " + value + ".";
            controls.put(key[0], value);
        }
        for (String key : new String[] {"unrated_movies_restriction", "unrated_shows_restriction"})
            controls.put(key, "true".equals(form.get(key)) || (!form.containsKey(key) && controls.optBoolean(key)));
        String channels = form.get("blocked_channels");
        if (channels != null) {
            JSONArray list = new JSONArray();
            for (String id : channels.split(",")) {
                if (id.isEmpty()) continue;
                if (!id.matches("[0-9]+")) return "Unknown channel " + id + ".";
                list.put(Integer.parseInt(id));
            }
            controls.put("blocked_channels", list);
        }
        return null;
    }
}
