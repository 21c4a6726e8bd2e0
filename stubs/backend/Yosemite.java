// Stand-in routes of the TV and Samsung account area: the user's move-play listeners (the TVs
// whose app has registered, kept in the user's state as "listeners"), the Samsung account check
// and link ("samsung_account_id" in the user's state), sign-up, and the Samsung method of payment,
// which the linked account has only while a test has set that Samsung account's billing up.
// Charges on it are the billing area's: unpaid unless a test makes the method good.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Yosemite implements BackendServer.Area {

    // ---- state for tests and the TV stand-in ----

    /** A TV's app registers as the user's listener; localIp is "ip:port" where it takes move-play. */
    public static void register(BackendServer server, String email, String localIp, String name, String guid) throws Exception {
        synchronized (server) {
            unregister(server, email, localIp);
            listeners(server.user(email)).put(BackendServer.obj("local_ip", localIp, "name", name,
                "device_guid", guid, "remote_ip", localIp.split(":")[0]));
        }
    }

    /** The TV's app has quit: it is no longer the user's listener. */
    public static void unregister(BackendServer server, String email, String localIp) throws Exception {
        synchronized (server) {
            JSONArray list = listeners(server.user(email));
            for (int i = list.length() - 1; i >= 0; i--)
                if (list.getJSONObject(i).optString("local_ip").equals(localIp)) list.remove(i);
        }
    }

    /**
     * Links the user's account to a Samsung account, as Connect does: with that account's billing
     * paid, its method of payment joins the user's, which is then returned; else null.
     */
    public static JSONObject link(BackendServer server, String email, String samsungId) throws Exception {
        synchronized (server) {
            JSONObject u = server.user(email);
            u.put("samsung_account_id", samsungId);
            server.touch(email, "updated_at");
            if (!billing(server).optBoolean(samsungId)) return null;
            JSONObject mop = BackendServer.obj("type", "samsung", "guid", "mop-samsung-" + samsungId);
            JSONArray mops = u.getJSONArray("methods_of_payment");
            for (int i = 0; i < mops.length(); i++)
                if (mops.getJSONObject(i).optString("guid").equals(mop.getString("guid"))) return mop;
            mops.put(mop);
            server.touch(email, "methods_of_payment_updated_at");
            return mop;
        }
    }

    /**
     * The Samsung account's billing is set up (true) or not (false, as it starts): the account
     * linked to it gains or loses its method of payment.
     */
    public static void setSamsungBilling(BackendServer server, String samsungId, boolean paid) throws Exception {
        synchronized (server) {
            BackendServer.put(billing(server), samsungId, paid);
            JSONObject u = linkedUser(server, samsungId);
            if (u == null) return;
            JSONArray mops = u.getJSONArray("methods_of_payment");
            for (int i = mops.length() - 1; i >= 0; i--)
                if (mops.getJSONObject(i).optString("guid").equals("mop-samsung-" + samsungId)) mops.remove(i);
            link(server, u.getString("email"), samsungId);
            server.touch(u.getString("email"), "methods_of_payment_updated_at");
        }
    }

    private static JSONArray listeners(JSONObject u) throws Exception {
        if (!u.has("listeners")) u.put("listeners", new JSONArray());
        return u.getJSONArray("listeners");
    }

    private static JSONObject billing(BackendServer server) {
        if (!server.data.has("samsung_billing")) BackendServer.put(server.data, "samsung_billing", new JSONObject());
        return server.data.optJSONObject("samsung_billing");
    }

    private static JSONObject linkedUser(BackendServer server, String samsungId) {
        for (JSONObject u : server.users.values())
            if (samsungId.equals(u.optString("samsung_account_id"))) return u;
        return null;
    }

    // ---- routes ----

    @Override
    public Object[] route(BackendServer s, String m, String p, JSONObject u, HttpExchange ex) throws Exception {
        Matcher x = Pattern.compile("/v2/samsung_accounts/([^/]+)\\.json").matcher(p);
        if (m.equals("GET") && x.matches()) {
            JSONObject linked = linkedUser(s, x.group(1));
            return linked == null ? BackendServer.reply(404, BackendServer.obj("message", "No account is linked to this Samsung account"))
                : BackendServer.ok(BackendServer.obj("email", linked.getString("email"), "samsung_account_id", x.group(1)));
        }
        if (m.equals("POST") && p.equals("/v3/user.json")) return signUp(s, BackendServer.form(ex));
        boolean listenersRoute = m.equals("GET") && p.equals("/v4/user/listeners.json");
        boolean linkRoute = m.equals("POST") && p.equals("/v2/user/samsung_account.json");
        if (!listenersRoute && !linkRoute) return null;
        if (u == null) return BackendServer.reply(401, new JSONObject());
        if (listenersRoute) return BackendServer.ok(BackendServer.obj("listeners", listeners(u)));
        String samsungId = BackendServer.form(ex).get("samsung_account_id");
        JSONObject other = samsungId == null ? null : linkedUser(s, samsungId);
        if (samsungId == null || samsungId.isEmpty() || (other != null && other != u))
            return BackendServer.reply(422, BackendServer.obj("message", BackendServer.obj("samsung_account_id", "is already linked to another account")));
        JSONObject out = BackendServer.obj("user", BackendServer.obj("guid", u.getString("guid"), "email", u.getString("email"), "samsung_account_id", samsungId));
        BackendServer.put(out, "method_of_payment", link(s, u.getString("email"), samsungId));
        return BackendServer.ok(out);
    }

    /** A new account: a well-formed e-mail not yet taken and a confirmed password; 201 on success. */
    private Object[] signUp(BackendServer s, Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", ""), password = form.getOrDefault("password", "");
        String bad = null, field = "email";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) bad = "should look like an email address";
        else if (s.users.containsKey(email.toLowerCase(Locale.ROOT))) bad = "has already been taken";
        else if (password.length() < 6 || !password.equals(form.get("password_confirmation"))) {
            field = "password";
            bad = password.length() < 6 ? "is too short (minimum is 6 characters)" : "doesn't match confirmation";
        }
        if (bad != null) return BackendServer.reply(422, BackendServer.obj("message", BackendServer.obj(field, bad)));
        int id = 1001 + s.users.size();
        JSONObject u = s.addUser(BackendServer.obj("email", email, "password", password, "name", form.getOrDefault("name", email),
            "id", id, "guid", String.format("0a1b2c3d-0000-4000-8000-%012d", id), "locale", "en",
            "subscriptionpacks", new JSONArray().put(BackendServer.obj("name", "Basic", "id", 1)),
            "total_recording_space", 100, "free_recording_space", 100, "rewind_limit", 0));
        return BackendServer.reply(201, BackendServer.obj("user", BackendServer.obj("email", email, "guid", u.getString("guid"))));
    }
}
