// Stand-in for a TV on the home network with the app's TV app, which can't be had here; used by the
// tests. It answers the SSDP search on 127.0.0.1 (the port the app is pointed at with
// sherbet.ssdp.port) as the TVs the app accepts do, serves its description (with Application-URL)
// and the status of the app that the phone names, and takes the launch POST: that app then runs
// for the user named in the body and registers as that user's listener with the backend stand-in,
// at this TV's move-play address. The media engine stand-in reaches the TV there (/moveplay/...)
// to connect, push, pull, send app data and disconnect. The TV keeps what it plays: a stream, a
// position and its app data.
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import backend.BackendServer;
import backend.Yosemite;

public class TvDevice {
    public static final String ST = "urn:samsung.com:device:RemoteControlReceiver:1";

    private final String friendlyName, name, guid;
    private final BackendServer backend;
    private boolean on = true;
    private String user;                           // the app's user while it runs, else null
    private String app;                            // the app name the phone asked for, kept while it runs
    private String url;                            // the stream it plays, else null
    private long position;
    private JSONObject appData = new JSONObject(); // what it plays, as app data tells it
    private String peer;                           // the phone connected to it
    private DatagramSocket ssdp;
    private HttpServer http;

    /** friendlyName: as its description gives it, e.g. "[TV]Living Room" (a TV named Living Room). */
    public TvDevice(String friendlyName, BackendServer backend) {
        this.friendlyName = friendlyName;
        this.backend = backend;
        name = friendlyName.replaceFirst("^\\[..\\]", "");
        guid = "tv-" + Integer.toHexString(name.hashCode());
    }

    /** Listens for searches on 127.0.0.1:ssdpPort (0 = any free port) and for HTTP on a port of its own. */
    public TvDevice start(int ssdpPort) throws IOException {
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread t = new Thread(this::answerSearches, "tv-ssdp");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() { return ssdp.getLocalPort(); }

    /** Where it takes move-play, "ip:port", as it registers it. */
    public String getAddress() { return "127.0.0.1:" + http.getAddress().getPort(); }

    /** Switched off, it hears no search and answers no request. */
    public synchronized void setOn(boolean value) { on = value; }

    /** Its app starts for the user (as the launch POST does) and registers. */
    public synchronized void launch(String email) throws Exception {
        user = email;
        Yosemite.register(backend, email, getAddress(), name, guid);
    }

    /** Its app quits: it stops playing and is no longer the user's listener. */
    public synchronized void quit() throws Exception {
        if (user != null) Yosemite.unregister(backend, user, getAddress());
        user = null;
        play(null, 0, new JSONObject());
    }

    /** Plays a stream from a position; appData says what it is (guid, item_type, ...). */
    public synchronized void play(String stream, long at, JSONObject data) {
        url = stream;
        position = at;
        appData = data;
    }

    public synchronized boolean isRunning() { return user != null; }
    /** The app name the phone last asked for (null before it asked). */
    public synchronized String getApp() { return app; }
    public synchronized String getUrl() { return url; }
    public synchronized long getPosition() { return position; }
    public synchronized JSONObject getAppData() { return appData; }
    public synchronized String getPeer() { return peer; }

    private void answerSearches() {
        byte[] buf = new byte[1024];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String search = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
                synchronized (this) {
                    if (!on || !search.startsWith("M-SEARCH") || !(search.contains("ssdp:all") || search.contains(ST))) continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + ST + "\r\nUSN: uuid:" + guid + "::" + ST
                    + "\r\nLOCATION: http://" + getAddress() + "/dd.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 404;
        String body = "", path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            synchronized (this) {
                if (!on) {
                    status = 503;
                } else if (m.equals("GET") && path.equals("/dd.xml")) {
                    ex.getResponseHeaders().set("Application-URL", "http://" + getAddress() + "/ws/app/");
                    status = 200;
                    body = "<?xml version=\"1.0\"?><root><device><deviceType>" + ST + "</deviceType><friendlyName>" + friendlyName
                        + "</friendlyName><modelName>Stand-in TV</modelName><modelNumber>0001</modelNumber>"
                        + "<serialNumber>" + guid + "</serialNumber><modelDescription>TV stand-in</modelDescription></device></root>";
                } else if (path.matches("/ws/app/[^/]+") && m.equals("GET")) {
                    String name = path.substring(8);
                    if (user == null || app == null) app = name;
                    status = 200;
                    body = "<?xml version=\"1.0\"?><service><name>" + name + "</name><state>" + (user != null && name.equals(app) ? "running" : "stopped") + "</state></service>";
                } else if (path.matches("/ws/app/[^/]+") && m.equals("POST")) {
                    String email = new JSONObject(request).optString("user", "");
                    status = email.isEmpty() ? 400 : 201;
                    if (status == 201) {
                        app = path.substring(8);
                        launch(email);
                    }
                    ex.getResponseHeaders().set("LOCATION", "http://" + getAddress() + path + "/run");
                } else if (m.equals("POST") && path.startsWith("/moveplay/")) {
                    status = user == null ? 404 : 200;
                    if (status == 200) body = movePlay(path.substring(10), request.isEmpty() ? new JSONObject() : new JSONObject(request));
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The engine's requests; only while the app runs. */
    private String movePlay(String what, JSONObject in) throws Exception {
        switch (what) {
            case "connect":
                peer = in.optString("peer", null);
                return new JSONObject().put("app_data", appData).toString();
            case "push":
                play(in.optString("url", null), in.optLong("position"), appData);
                return "{}";
            case "appdata":
                appData = in;
                return "{}";
            case "pull":
                JSONObject out = new JSONObject().put("url", url).put("position", position);
                play(null, 0, new JSONObject());
                return out.toString();
            case "disconnect":
                peer = null;
                return "{}";
            default:
                throw new IllegalArgumentException(what);
        }
    }
}
