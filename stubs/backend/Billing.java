// The billing area of the backend stand-in: the transactions that rent or buy a title (plain and
// password-verified). A charge goes through only on a method of payment a test has made good
// (setGood); every other charge is answered unpaid (402). A paid transaction adds the title to
// the user's entitlements. billing.json adds users (methods of payment, none or several) and a
// folder with a title offered in SD and HD ("_offers": type, resolution, price).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Billing implements BackendServer.Area {
    private static final Pattern TRANSACT = Pattern.compile("/v3/user/entitlements/([^/]+)/(verified_)?transaction\\.json");

    /** Makes a method of payment of the user good (charges on it go through) or not. */
    public static void setGood(BackendServer s, String email, String guid, boolean good) {
        synchronized (s) {
            try {
                seed(s);
                JSONObject u = s.user(email);
                JSONArray list = u.has("_good_methods") ? u.getJSONArray("_good_methods") : new JSONArray();
                JSONArray out = new JSONArray();
                for (int i = 0; i < list.length(); i++)
                    if (!list.getString(i).equals(guid)) out.put(list.getString(i));
                if (good) out.put(guid);
                u.put("_good_methods", out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        seed(s);
        Matcher x = TRANSACT.matcher(p);
        if (!x.matches() || !m.equals("POST") || u == null) return null;
        Map<String, String> form = BackendServer.form(ex);
        if (x.group(2) != null && !u.optString("password").equals(form.get("password")))
            return BackendServer.reply(401, BackendServer.obj("message", "incorrect password"));
        JSONObject[] offer = offer(s, s.data.getJSONObject("catalog"), x.group(1));
        if (offer == null) return BackendServer.notFound();
        JSONObject mop = method(u, form.get("method_of_payment_guid"));
        if (mop == null) return BackendServer.reply(400, BackendServer.obj("message", "No method of payment"));
        JSONArray good = u.optJSONArray("_good_methods");
        if (good == null || !good.toString().contains("\"" + mop.getString("guid") + "\""))
            return BackendServer.reply(402, BackendServer.obj("message", "The method of payment could not be charged"));
        JSONObject ent = entitlement(offer[0], offer[1]);
        u.getJSONArray("tvod_entitlements").put(ent);
        s.touch(u.getString("email"), "tvod_entitlements_updated_at");
        return BackendServer.ok(ent);
    }

    /** The method asked for; without a guid (a verified transaction), the Samsung one, else the first. */
    private static JSONObject method(JSONObject u, String guid) throws Exception {
        JSONArray list = u.getJSONArray("methods_of_payment");
        for (int i = 0; i < list.length(); i++) {
            JSONObject mop = list.getJSONObject(i);
            if (guid != null ? mop.optString("guid").equals(guid) : mop.optString("type").equalsIgnoreCase("samsung")) return mop;
        }
        return guid == null ? list.optJSONObject(0) : null;
    }

    /** [the title as served, its offer] of an offer's external id, or null. */
    private static JSONObject[] offer(BackendServer s, JSONObject f, String guid) throws Exception {
        JSONArray assets = f.optJSONArray("assets"), children = f.optJSONArray("folders");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = s.asset(assets.getJSONObject(i));
            JSONArray offers = a.getJSONArray("entitlements");
            for (int j = 0; j < offers.length(); j++)
                if (offers.getJSONObject(j).getString("external_id").equals(guid)) {
                    JSONObject o = offers.getJSONObject(j);
                    // the catalogue serves a title without offers of its own at its one resolution
                    if (!assets.getJSONObject(i).has("entitlements")) o.put("resolution", a.optString("_resolution", "HD"));
                    return new JSONObject[] {a, o};
                }
        }
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject[] found = offer(s, children.getJSONObject(i), guid);
            if (found != null) return found;
        }
        return null;
    }

    /** The user's new entitlement to an offer, as the entitlement list serves it. */
    private static JSONObject entitlement(JSONObject a, JSONObject o) throws Exception {
        JSONObject m = a.getJSONObject("metadata"), price = o.getJSONObject("pricing_model");
        JSONObject ent = BackendServer.obj("available_duration", price.getLong("available_duration"),
            "available_period", price.getLong("available_period"), "available_streams", o.getJSONObject("restrictions").opt("concurrent_streams"),
            "entitlement_guid", o.getString("external_id"), "entitlement_type", o.getString("entitlement_type"),
            "playback_avail_starts_at", o.opt("playback_start"), "playback_avail_stops_at", o.opt("playback_stop"),
            "qvt_url", o.getString("qvt_url"), "resolution", o.getString("resolution"), "status", "Available",
            "transacted_at", BackendServer.iso(new Date()),
            "asset", BackendServer.obj("duration", a.getInt("duration"), "external_id", a.getString("external_id"),
                "franchise_guid", m.opt("franchise_guid"), "franchise_type", m.opt("franchise_type"), "release_year", m.opt("release_year"),
                "title", a.getString("title"), "short_description", m.opt("short_description"), "thumbnail", a.opt("thumbnail")));
        // a rental must be started within its period
        if (o.getString("entitlement_type").equals("rental"))
            ent.put("expires_at", BackendServer.iso(new Date(System.currentTimeMillis() + price.getLong("available_period") * 1000)));
        double paid = price.getDouble("price");
        return BackendServer.obj("tvod_entitlement", ent, "transaction_summary", BackendServer.obj("base_price", paid,
            "subtotal", paid, "final_price", paid, "adjustments", BackendServer.obj("tax", 0)));
    }

    /** Adds billing.json's users and folder, once per server; a title's "_offers" become its offers. */
    private static void seed(BackendServer s) throws Exception {
        if (s.data.has("_billing")) return;
        s.data.put("_billing", true);
        Path file = Paths.get(System.getProperty("backend.data", BackendServer.DEFAULT_DATA)).toAbsolutePath().resolveSibling("billing.json");
        JSONObject seed;
        if (Files.isRegularFile(file)) {
            seed = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        } else {
            try (java.io.InputStream in = Billing.class.getResourceAsStream("billing.json")) {
                seed = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) s.addUser(BackendServer.copy(users.getJSONObject(i)));
        JSONObject folder = seed.getJSONObject("folder");
        JSONArray assets = folder.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i);
            JSONArray offers = (JSONArray) a.remove("_offers"), out = new JSONArray();
            for (int j = 0; j < offers.length(); j++) {
                JSONArray t = offers.getJSONArray(j);
                String type = t.getString(0), res = t.getString(1);
                JSONObject o = s.asset(BackendServer.copy(a).put("entitlement_types", new JSONArray().put(type)))
                    .getJSONArray("entitlements").getJSONObject(0);
                o.put("external_id", o.getString("external_id") + "-" + res.toLowerCase(Locale.ROOT)).put("resolution", res);
                o.getJSONObject("restrictions").put("resolution", res);
                o.getJSONObject("pricing_model").put("price", t.getDouble(2));
                out.put(o);
            }
            a.put("entitlements", out);
        }
        s.data.getJSONObject("catalog").getJSONArray("folders").put(folder);
    }
}
