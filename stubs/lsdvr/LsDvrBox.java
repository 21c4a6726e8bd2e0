// Stand-in for an LS-DVR box on the home network, which can't be had here; used by the tests.
// It answers the SSDP search on 127.0.0.1 (the port the app is pointed at with sherbet.ssdp.port),
// serves its description XML and takes the JSON messages POSTed to its /api, keeping real state:
// the Wi-Fi network it is on, the channel-map scan under way, its user and its authentication.
package lsdvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The box starts on its own access point, LSDVR_&lt;last four of its id&gt;. A wifi_connect with the
 * right key for a network in range moves it there; a wrong one leaves it on its access point. It
 * hears a search only from the network it is on (the host tells it where the phone is, with
 * setClientNetwork). Signal strengths come from what its antenna receives, per RF channel.
 */
public class LsDvrBox {
    /** A channel-map scan measures one more channel every this many milliseconds. */
    public static final int SCAN_STEP_MS = 400;

    private final String id;
    private final byte[] key;
    private final Map<String, String> inRange = new HashMap<>(); // ssid -> passphrase
    private final Map<Integer, Integer> reception = new HashMap<>(); // RF channel -> strength
    private final List<JSONObject> messages = new ArrayList<>();
    private String network, clientNetwork, userId;
    private JSONObject authentication;
    private JSONArray scanChannels;
    private String scanTask;
    private long scanStart;
    private DatagramSocket ssdp;
    private HttpServer http;

    /** key: the AES key shared with the app, which opens set_authentication. */
    public LsDvrBox(String id, byte[] key) {
        this.id = id;
        this.key = key;
        network = clientNetwork = getAccessPoint();
    }

    public String getAccessPoint() {
        return "LSDVR_" + id.substring(id.length() - 4).toUpperCase();
    }

    /** A Wi-Fi network the box can reach, with its key ("" when open). */
    public synchronized LsDvrBox inRange(String ssid, String passphrase) {
        inRange.put(ssid, passphrase);
        return this;
    }

    /** What the antenna gets on an RF channel, 0-100; moving the antenna changes it. */
    public synchronized LsDvrBox receive(int rf, int strength) {
        reception.put(rf, strength);
        return this;
    }

    /** The network the box is on (set up already, or where wifi_connect took it). */
    public synchronized String getNetwork() { return network; }
    public synchronized void setNetwork(String ssid) { network = ssid; }
    /** The network the phone is on; the box hears searches from there only. */
    public synchronized void setClientNetwork(String ssid) { clientNetwork = ssid; }
    public synchronized String getUserId() { return userId; }
    /** The decrypted set_authentication JSON, or null. */
    public synchronized JSONObject getAuthentication() { return authentication; }
    /** The messages POSTed to /api so far, oldest first. */
    public synchronized List<JSONObject> getMessages() { return new ArrayList<>(messages); }

    /** Listens for the search on 127.0.0.1:ssdpPort (0 = any free port). */
    public LsDvrBox start(int ssdpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        Thread t = new Thread(this::answerSearches, "lsdvr-box");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() { return ssdp.getLocalPort(); }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void answerSearches() {
        byte[] buf = new byte[1024];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher st = java.util.regex.Pattern.compile("\r\nST: (urn:[^:\r\n]+:device:lsdvr:1)\r\n").matcher(text);
                synchronized (this) {
                    if (!text.startsWith("M-SEARCH") || !st.find() || !network.equals(clientNetwork)) continue;
                }
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + st.group(1) + "\r\nUSN: uuid:" + id
                    + "\r\nLOCATION: " + base() + "/description.xml\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                ssdp.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/description.xml")) {
                ex.getResponseHeaders().set("Application-URL", base() + "/api");
                body = "<?xml version=\"1.0\"?>\n<root><device><friendlyName>LS-DVR " + id.substring(id.length() - 4)
                    + "</friendlyName><serialNumber>SN" + id + "</serialNumber><modelName>LS-DVR</modelName>"
                    + "<modelNumber>1</modelNumber><modelDescription>Local storage DVR</modelDescription><device_id>" + id
                    + "</device_id></device></root>";
            } else if (path.equals("/api") && ex.getRequestMethod().equals("POST")) {
                JSONObject m = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                synchronized (this) {
                    messages.add(m);
                    body = api(m).toString();
                }
            } else {
                status = 404;
                body = "{}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject api(JSONObject m) throws Exception {
        JSONObject out = new JSONObject().put("status", "ok");
        switch (m.getString("message_type")) {
            case "wifi_connect": {
                String ssid = m.getString("ssid");
                boolean joined = inRange.containsKey(ssid) && inRange.get(ssid).equals(m.optString("passphrase", ""));
                network = joined ? ssid : getAccessPoint();
                return out.put("connected", joined);
            }
            case "start_channel_map_scan":
                scanTask = m.getString("task");
                scanChannels = m.getJSONArray("channels");
                scanStart = System.currentTimeMillis();
                return out;
            case "get_channel_map_scan_status":
                return scanStatus();
            case "end_channel_map_scan":
                scanChannels = null;
                return out;
            case "set_user_id":
                userId = m.getString("user_id");
                return out;
            case "set_authentication":
                authentication = decrypt(m.getString("data"));
                return out;
            default:
                throw new IllegalArgumentException("Unknown message_type");
        }
    }

    /**
     * Antenna placement measures every key channel on each call; a channel-map scan goes through
     * the channels one by one and is finished once it has measured them all.
     */
    private JSONObject scanStatus() throws Exception {
        JSONArray list = new JSONArray();
        if (scanChannels == null) return new JSONObject().put("channels", list).put("finished", true);
        int n = scanChannels.length();
        if (!scanTask.equals("antenna_placement"))
            n = (int) Math.min(n, 1 + (System.currentTimeMillis() - scanStart) / SCAN_STEP_MS);
        for (int i = 0; i < n; i++) {
            JSONObject c = scanChannels.getJSONObject(i);
            int rf = c.getJSONObject("service_info").getInt("channel_rf");
            list.put(new JSONObject().put("channel_guid", c.getString("channel_guid"))
                .put("signal_strength", reception.getOrDefault(rf, 0)));
        }
        return new JSONObject().put("channels", list)
            .put("finished", !scanTask.equals("antenna_placement") && n == scanChannels.length());
    }

    /** Base64 of IV (16 bytes) and AES/CBC/PKCS5 cipher text; the JSON inside must be complete. */
    private JSONObject decrypt(String data) throws Exception {
        byte[] raw = Base64.getMimeDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
        JSONObject auth = new JSONObject(new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8));
        for (String k : new String[] {"consumer_key", "consumer_secret", "oauth_key", "oauth_secret", "environment", "ums"})
            if (auth.optString(k).isEmpty()) throw new IllegalArgumentException("No " + k);
        return auth;
    }
}
