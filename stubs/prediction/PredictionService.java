// Stand-in for the signal-prediction service, which can't be had here; used by the tests. A small
// HTTP server on 127.0.0.1 (the app reaches it through the system property sherbet.prediction.host)
// that answers GetPredictions2 with the Signals XML computed from the latitude and longitude it is
// given against the towers in stubs/prediction/towers.json: the distance to each tower and a
// free-space estimate of the signal, which falls with it; signals under dBmCutoff are left out.
package prediction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PredictionService {
    private final JSONArray towers;
    private HttpServer server;

    public PredictionService() throws Exception {
        Path file = Paths.get("stubs/prediction/towers.json");
        String text;
        if (Files.isRegularFile(file)) {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = PredictionService.class.getResourceAsStream("towers.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        towers = new JSONObject(text).getJSONArray("towers");
    }

    public PredictionService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/predictionservice.asmx/GetPredictions2", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, the value for sherbet.prediction.host. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> q = new HashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            body = predictions(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
                Double.parseDouble(q.getOrDefault("dBmCutoff", "-90")));
        } catch (Exception e) {
            status = 400;
            body = "Bad request: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The Signals XML for a receiver at lat/lng, strongest first. */
    String predictions(double lat, double lng, double cutoff) throws Exception {
        List<double[]> found = new ArrayList<>(); // {tower index, km, dBm, MHz}
        for (int i = 0; i < towers.length(); i++) {
            JSONObject t = towers.getJSONObject(i);
            int rf = t.getInt("rf");
            double km = Math.max(distanceKm(lat, lng, t.getDouble("lat"), t.getDouble("lng")), 0.1);
            double mhz = rf <= 6 ? 57 + (rf - 2) * 6 : rf <= 13 ? 177 + (rf - 7) * 6 : 473 + (rf - 14) * 6;
            double dBm = 60 + 10 * Math.log10(t.getDouble("erp_kw")) - (32.44 + 20 * Math.log10(km) + 20 * Math.log10(mhz));
            if (dBm >= cutoff) found.add(new double[] {i, km, dBm, mhz});
        }
        found.sort((a, b) -> Double.compare(b[2], a[2]));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<PredictionResult>\n<Signals>\n");
        for (double[] f : found) {
            JSONObject t = towers.getJSONObject((int) f[0]);
            double dBu = f[2] + 77.2 + 20 * Math.log10(f[3]);
            xml.append("<Signal>").append(tag("CallSign", t.getString("callsign"))).append(tag("ParentCallSign", t.getString("parent")))
                .append(tag("Network", t.getString("network"))).append(tag("RfChannel", t.getInt("rf")))
                .append(tag("SignaldBu", round(dBu))).append(tag("SignaldBm", round(f[2])))
                .append(tag("SignaluVperMeter", round(Math.pow(10, dBu / 20)))).append(tag("DMA", t.getString("dma")))
                .append(tag("Latitude", t.getDouble("lat"))).append(tag("Longitude", t.getDouble("lng")))
                .append(tag("DistanceKm", round(f[1]))).append(tag("VirtualChannel", t.getString("virtual")))
                .append(tag("ERPkW", t.getDouble("erp_kw"))).append("</Signal>\n");
        }
        return xml.append("</Signals>\n</PredictionResult>\n").toString();
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String round(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** Great-circle distance. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
            + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
