// Stand-in for the Samsung account (its sign-in and its servers), which can't be had here; used by
// the tests. The accounts come from stubs/samsung/accounts.json. signIn plays the sign-in screen:
// the account's e-mail and password give a one-time auth code, which the host hands the app as
// the activity result (extra "authcode"). One HTTP server on 127.0.0.1 then serves
// POST /auth/token (the code for an access token and the account's id) and
// GET /api/users/<id> (the account, with the bearer token issued for it).
package samsung;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungAccounts {
    private final Map<String, JSONObject> accounts = new HashMap<>(); // login e-mail -> account
    private final Map<String, JSONObject> codes = new HashMap<>();    // auth code -> account
    private final Map<String, JSONObject> tokens = new HashMap<>();   // access token -> account
    private HttpServer http;

    public SamsungAccounts() throws Exception {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/samsung/accounts.json")),
            StandardCharsets.UTF_8)).getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++)
            accounts.put(list.getJSONObject(i).getString("login_id"), list.getJSONObject(i));
    }

    public SamsungAccounts start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The sign-in screen: an auth code for the account, or null for a wrong e-mail or password. */
    public synchronized String signIn(String email, String password) {
        JSONObject account = accounts.get(email);
        if (account == null || !account.optString("password").equals(password)) return null;
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        return code;
    }

    /** The password check the app asks for before a charge: the account's own password or not. */
    public synchronized boolean checkPassword(String email, String password) {
        JSONObject account = accounts.get(email);
        return account != null && account.optString("password").equals(password);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject out = new JSONObject();
        try {
            status = answer(ex, out);
        } catch (Exception e) {
            status = 500;
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized int answer(HttpExchange ex, JSONObject out) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("POST") && path.equals("/auth/token")) {
            JSONObject account = codes.remove(form(ex).getOrDefault("code", ""));
            if (account == null) {
                out.put("error", "invalid_grant");
                return 400;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            out.put("access_token", token).put("token_type", "bearer").put("user_id", account.getString("user_id"));
            return 200;
        }
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/api/users/")) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            JSONObject account = tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (account == null) return 401;
            if (!account.getString("user_id").equals(path.substring(11))) return 403;
            for (String key : new String[] {"user_id", "login_id", "given_name", "family_name"})
                out.put(key, account.get(key));
            return 200;
        }
        return 404;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
