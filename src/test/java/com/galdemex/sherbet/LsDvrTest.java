package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.LsDvrs;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.signals.Signal;
import com.galdemex.sherbet.data.signals.Signals;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.settings.lsdvr.SettingsLsDvrBasePanel;
import com.galdemex.sherbet.ui.settings.lsdvr.SettingsLsDvrStep3BestReception1Panel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import backend.LsDvr;
import host.ShadowHostGeocoder;
import lsdvr.LsDvrBox;
import prediction.PredictionService;

/** The LS-DVR setup, against the box, the prediction service and the host's Wi-Fi. */
@Config(shadows = ShadowHostGeocoder.class)
public class LsDvrTest extends AppTest {
    /**
     * The home network the box can see, the passphrase it accepts there, and the box's id; the
     * tests compare the box's messages and the search results against these.
     */
    static final String HOME = "HomeNet", KEY = "garden-gate", BOX = "00c0ffee1a2b";
    static int ssdpPort; // LsDvrs reads the port once, so every box listens on the first one's
    LsDvrBox box;
    PredictionService prediction;
    WifiManager wifi;

    @Before
    public void standIns() throws Exception {
        // On the first test ssdpPort is still 0, and later tests pass the port the first box got
        // back in, which keeps the port LsDvrs read once valid.
        box = new LsDvrBox(BOX, SherbetData.pe_key).inRange(HOME, KEY).start(ssdpPort);
        ssdpPort = box.getSsdpPort();
        System.setProperty("sherbet.ssdp.port", String.valueOf(ssdpPort));
        prediction = new PredictionService().start();
        System.setProperty("sherbet.prediction.host", prediction.getHost());
        System.setProperty("sherbet.promo.image", server.getBaseUrl() + "/images/promo/lsdvr.jpg");
        ShadowHostGeocoder.reset();
        // These are the only two addresses the geocoder knows: the antenna test's "200 hill"
        // search resolves to the second one, and "9 Nowhere Lane" resolves to neither.
        ShadowHostGeocoder.add("1 Main St", "Springfield", "80202", 39.7392, -104.9903);
        ShadowHostGeocoder.add("200 Hill Rd", "Springfield", "80202", 39.71, -105.05);
        // The panels keep what they found in statics, which a new process starts without.
        for (Field f : SettingsLsDvrBasePanel.class.getDeclaredFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                // Private statics need setAccessible, and the object argument is null because the
                // fields are static; primitives are skipped because a null can't be stored in
                // them.
                f.setAccessible(true);
                f.set(null, null);
            }
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in quotes, so every comparison in join and follow quotes
        // the name the same way.
        home.SSID = "\"" + HOME + "\"";
        wifi.addNetwork(home);
        // Scan results start empty, so no network shows up until a test supplies a scan and
        // broadcasts it.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        remember("subscriber@example.com", "secret1");
    }

    @After
    public void stopStandIns() {
        box.stop();
        prediction.stop();
        // Only the antenna test sets sherbet.maps; clearing it keeps the other tests on the flow
        // without maps.
        System.clearProperty("sherbet.maps");
    }

    /** The phone's Wi-Fi joins that network, as the device would: its state, then the broadcast. */
    private void join(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The phone needs an address on the joined network, and join sets it together with the
        // SSID on the shadow WifiInfo.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        // The network id is copied from the matching configured network so the app sees the
        // connection as one of its own saved networks; an SSID that isn't configured keeps the
        // shadow's default id.
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\"")) shadowOf(info).setNetworkId(c.networkId);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        // The box is told which network the phone is on, so it can answer only when both share a
        // network.
        box.setClientNetwork(ssid);
        // The broadcast goes last, so receivers that query WifiManager or ConnectivityManager
        // already read the new state.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
    }

    /** Joins the network the app turns to, once it does. */
    private void follow(String ssid) throws Exception {
        // getLastEnabledNetwork pairs a network id with a flag; the wait holds until the id the
        // app enabled belongs to the configuration with this quoted SSID.
        waitFor("the app to pick " + ssid, () -> shadowOf(wifi).getLastEnabledNetwork() != null
            && ("\"" + ssid + "\"").equals(shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID));
        join(ssid);
    }

    /** Opens Settings > LS/DVR Setup > Step-by-Step Setup. */
    private void startSetup() {
        launch();
        waitForStatus(100);
        // clickMenuItem returns false when no menu item handled the click, so a missing Settings
        // entry fails here instead of at a later tap.
        assertTrue(shadowOf(controller.get()).clickMenuItem(5));
        tapTop("PARENTAL CONTROLS");
        tapTop("LS/DVR Setup");
        tapTop("Step-by-Step Setup");
    }

    /** Located at home, with the box there: no Wi-Fi set-up, on to the best reception. */
    private void toBestReception() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7392);
        here.setLongitude(-104.9903);
        // The simulated fix uses the coordinates of the first geocoder address, so the setup
        // locates the phone at home.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Putting the box on HOME before the phone joins means the app can find it once it starts
        // searching on that network.
        box.setNetwork(HOME);
        join(HOME);
        startSetup();
        tapTop("Next");
        // Answering no to the Wi-Fi question skips the Wi-Fi steps and goes straight to the
        // reception panels.
        answer("Do you want to setup an LSDVR for wifi?", DialogInterface.BUTTON_NEGATIVE);
        waitForTop("Getting Best Reception 1");
    }

    private View top() {
        View top = MainActivity.getInstanceMainFrame(controller.get()).contentPanelStack().topPanel();
        // When no panel is stacked, the decor view stands in, so searches still cover the whole
        // window.
        return top != null ? top : controller.get().getWindow().getDecorView();
    }

    /** The shown text view on the top panel whose text starts with that text, else null. */
    private TextView onTop(String start) {
        // This is a breadth-first walk: children are appended while the loop runs, so the
        // shallowest matching text wins over a deeper one.
        List<View> views = new ArrayList<>(List.of(top()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
        }
        return null;
    }

    private TextView waitForTop(String start) {
        waitFor(start, () -> onTop(start) != null);
        return onTop(start);
    }

    private void tapTop(String start) {
        View view = waitForTop(start);
        // A text with no click listener of its own is taken to be the label of its parent control,
        // and the parent gets the tap.
        tap(view.hasOnClickListeners() ? view : (View) view.getParent());
        settle();
        // Taps on the next panel are ignored while m_DisplayBlocked is set, so every tap waits for
        // it to clear.
        waitFor("the panels to stop moving", () -> !MainActivity.getInstance().m_DisplayBlocked);
    }

    /** Runs the UI thread until the condition holds, for up to a minute. */
    private void waitLong(BooleanSupplier condition) throws InterruptedException {
        // This waits in real time, sleeping 50 ms between idles of the main looper, because the
        // box and the prediction service answer from their own threads. After 60000 ms the loop
        // stops and the assertion fails.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void answer(String message, int button) throws InterruptedException {
        // Only the newest dialog is checked, and its message must match exactly; an older dialog
        // that is still open does not count.
        waitLong(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** The level of the strength indicator above a channel on the best reception panel, 0-5. */
    private String strength(String title) {
        // The indicator image is the first child of the channel title's parent.
        ImageView indicator = (ImageView) ((ViewGroup) onTop(title).getParent()).getChildAt(0);
        // For example, a drawable named lsdvr_network_indicator_4 gives "4"; a resource with a
        // different prefix would come through whole.
        return top().getResources().getResourceEntryName(shadowOf(indicator.getDrawable()).getCreatedFromResId()).replace("lsdvr_network_indicator_", "");
    }

    /** The last message of that type the box got; null for the type of the last one of all. */
    private JSONObject sent(String type) {
        JSONObject last = null;
        // Later matches overwrite earlier ones, so the newest wins. A null type matches every
        // message, and if nothing matches the method returns null.
        for (JSONObject m : box.getMessages()) if (type == null || m.optString("message_type").equals(type)) last = m;
        return last;
    }

    private void waitForScanEnd() {
        waitFor("the scan to end", () -> sent(null).optString("message_type").equals("end_channel_map_scan"));
    }

    private static String at(LatLng... points) {
        StringBuilder s = new StringBuilder();
        // Locale.US keeps the decimal point a dot whatever the default locale is. For example,
        // 39.71 becomes "39.7100"; each point gets a leading space, which the trim removes from
        // the first.
        for (LatLng p : points) s.append(String.format(Locale.US, " %.4f,%.4f", p.latitude, p.longitude));
        return s.toString().trim();
    }

    @Test
    public void antennaPlacementPinsTheAddressShowsTheTowersAndAsksAboutWifi() throws Exception {
        // With maps on and a fixed location given through properties, the setup opens on the map
        // at 39.7392,-104.9903, the first geocoder address.
        System.setProperty("sherbet.maps", "true");
        System.setProperty("sherbet.location.lat", "39.7392");
        System.setProperty("sherbet.location.lng", "-104.9903");
        box.setNetwork(HOME);
        join(HOME);
        startSetup();
        waitForTop("1 Main St, Springfield 80202");
        GoogleMap map = waitForView(MapView.class).getMap();
        assertEquals("39.7392,-104.9903", at(map.getMarkers().get(0).getPosition()));
        AutoCompleteTextView address = waitForView(AutoCompleteTextView.class);
        View search = null;
        // The search button is identified as the ImageButtonControl that shares a parent with the
        // address field.
        for (ImageButtonControl b : find(ImageButtonControl.class)) if (b.getParent() == address.getParent()) search = b;
        type(address, "9 Nowhere Lane");
        tap(search);
        waitForTop("Failed to find \"9 Nowhere Lane\"");
        type(address, "200 hill");
        tap(search);
        waitForTop("200 Hill Rd, Springfield 80202");
        // After the second search there is still one marker, now on the new address, so the search
        // moves the marker rather than adding another.
        assertEquals(1, map.getMarkers().size());
        assertEquals("39.7100,-105.0500", at(map.getMarkers().get(0).getPosition()));

        tapTop("Next");
        // One line to the hill with three networks' towers, one to the tower apart; none to the others.
        waitFor("the tower lines", () -> map.getPolylines().size() == 2);
        // Each polyline has two points, the searched address and one tower, so the two lines
        // joined give four points that start from the hill twice.
        assertEquals("39.7100,-105.0500 39.7310,-105.2380 39.7100,-105.0500 39.5900,-104.9000",
            at(map.getPolylines().get(0).getPoints().toArray(new LatLng[0])) + " " + at(map.getPolylines().get(1).getPoints().toArray(new LatLng[0])));
        tapTop("Next");
        waitForTop("Antenna Placement 3");
        tapTop("Next");
        // This time answering yes leads into the Wi-Fi steps, ending on Getting Your LS/DVR Online
        // 2.
        answer("Do you want to setup an LSDVR for wifi?", DialogInterface.BUTTON_POSITIVE);
        waitForTop("Getting Your LS/DVR Online 2");
    }

    @Test
    public void gettingOnlineSendsTheHomeKeyToTheBoxAndFindsItAgain() throws Exception {
        // Wi-Fi is off, so the flow has to offer Turn On Wifi, and the assertion shows that
        // tapping it switched Wi-Fi on.
        wifi.setWifiEnabled(false);
        startSetup();
        waitForTop("Antenna Placement 3"); // maps are unavailable
        tapTop("Next");
        tapTop("Turn On Wifi");
        assertTrue(wifi.isWifiEnabled());
        join(HOME);
        waitForTop("Getting Your LS/DVR Online 2");
        // The scan lists the home network and the box's own access point; the app reads the list
        // only after the broadcast that follows, and then asks for the home network's key.
        shadowOf(wifi).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance(HOME, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
            ShadowScanResult.newInstance(box.getAccessPoint(), "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitForTop("Entry Key for Network: " + HOME);
        // The key field already has focus when the prompt shows, so it is found as the focus of
        // the top panel.
        EditText key = (EditText) top().findFocus();

        // A wrong key: the box can't join the home network, so it is never heard from there.
        type(key, "wrong key");
        tapTop("Next");
        // The app first joins the box's access point to hand over the key, then goes back to HOME
        // to search for the box there; follow waits for each switch and plays the join.
        follow(box.getAccessPoint());
        follow(HOME);
        // The wrong key still reaches the box, and only the search on HOME fails, so the dialog
        // comes from the search and not from the handover.
        assertEquals("wrong key", sent("wifi_connect").get("passphrase"));
        answer("The LSDVR did not come online.", DialogInterface.BUTTON_POSITIVE); // after eleven searches of 2 s

        type(key, KEY);
        tapTop("Next");
        follow(box.getAccessPoint());
        follow(HOME);
        waitForTop("Getting Best Reception 1");
        // The box joined HOME with the right key, which is what lets the app find it again and
        // move on.
        assertEquals(HOME, box.getNetwork());
        JSONObject wifiConnect = sent("wifi_connect");
        assertEquals(HOME + " WPA2 " + KEY, wifiConnect.get("ssid") + " " + wifiConnect.get("security_protocol") + " " + wifiConnect.get("passphrase"));
    }

    @Test
    public void bestReceptionShowsTheChosenChannelsStrengthsFromTheBox() throws Exception {
        // receive gives the level the box reports for an RF channel, as the strengths test below
        // reads 80 back for RF 7; the best reception panel shows these levels as indicator steps.
        box.receive(7, 80).receive(35, 60).receive(31, 30).receive(20, 10).receive(18, 50);
        toBestReception();
        for (String channel : new String[] {"KZZA 7", "KZZB 4", "KZZD 9", "KZZE 6"})
            tapTop(channel);
        assertNull(onTop("KZZF 2")); // in the catalogue, but no tower reaches here
        tapTop("Next");
        // The wait needs both the second panel and a first level from the box, because levels
        // arrive after the panel shows.
        waitFor("the strengths", () -> onTop("Getting Best Reception 2") != null && strength("KZZA 7").equals("4"));
        assertEquals("3 0 2", strength("KZZB 4") + " " + strength("KZZD 9") + " " + strength("KZZE 6"));
        JSONObject scan = sent("start_channel_map_scan");
        // The scan request names the placement task and carries exactly the four chosen channels.
        assertEquals("antenna_placement 4", scan.get("task") + " " + scan.getJSONArray("channels").length());

        box.receive(20, 70); // the antenna moved
        waitFor("the new strength", () -> strength("KZZD 9").equals("4"));
        tapTop("Next");
        // Tapping Next ends the running scan, and the last message the box gets is
        // end_channel_map_scan.
        waitForScanEnd();
    }

    @Test
    public void savingRegistersTheBoxSavesItsChannelsAndSetsItsUser() throws Exception {
        box.receive(7, 80).receive(35, 60).receive(20, 10);
        toBestReception();
        waitForTop("KZZA 7");
        tapTop("Next"); // no favourites: straight to the channels
        waitForTop("Customize Your Channels 1");
        waitForScanEnd();
        assertNull(onTop("KZZC 31")); // scanned, nothing received
        tapTop("KZZB 4");
        // Tapping a channel row on the customize panel shows ENABLED for it.
        assertNotNull(onTop("ENABLED"));
        tapTop("Save Settings");
        waitForTop("LS/DVR Settings Saved!");

        // The first LS-DVR record the server stored for the user holds the box id, the zip code of
        // the located address, and the chosen channels' ids.
        JSONObject saved = LsDvr.lsdvrs(server, "subscriber@example.com").getJSONObject(0);
        assertEquals(BOX + " 80202 [\"ota-kzza\",\"ota-kzzb\",\"ota-kzzd\"]",
            saved.get("lsdvr_device_id") + " " + saved.get("zipcode") + " " + saved.get("lsdvr_channels"));
        // The box's user id is the signed-in user's guid with the dashes removed.
        assertEquals(data().getUser().guid().replace("-", ""), box.getUserId());
        JSONObject auth = box.getAuthentication();
        assertEquals("production " + server.getBaseUrl(), auth.get("environment") + " " + auth.get("ums"));
        tapTop("Close");
        waitFor("the setup to close", () -> onTop("LS/DVR Settings Saved!") == null);
    }

    @Test
    public void signalsComeFromTheFirstSignalsElementAndMatchChannelsByRfAndVirtualChannel() throws Exception {
        String xml = "<R><I><Signals><Signal><CallSign>KAAA-DT</CallSign><RfChannel>7</RfChannel><VirtualChannel>7.2</VirtualChannel>"
            + "<DistanceKm>21.5</DistanceKm></Signal><Signal><Network>NBC</Network></Signal><Signal><CallSign>KBBB</CallSign>"
            + "<RfChannel>20</RfChannel><VirtualChannel>9</VirtualChannel></Signal><Signal><CallSign>KCCC-LD</CallSign></Signal>"
            + "</Signals><Signals><Signal><CallSign>KDDD</CallSign></Signal></Signals></I></R>";
        Signals signals = new Signals(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())));
        assertEquals(3, signals.size()); // no call sign: dropped; the second Signals: not read
        // find ignores case and matches the call sign without its suffix, so "kaaa" finds KAAA-DT.
        Signal a = signals.find("kaaa"), b = signals.find("KBBB");
        assertEquals("KAAA-DT 7 7.2 21.5", a.fullCallSign() + " " + a.rfChannel() + " " + a.majorChannel() + "." + a.minorChannel() + " " + a.distance());
        // A virtual channel with no minor part, "9", reads as 9.1, and a signal with no virtual
        // channel has major -1.
        assertEquals("9.1 -1", b.majorChannel() + "." + b.minorChannel() + " " + signals.find("KCCC").majorChannel());
        assertNull(signals.find("KDDD"));

        Channels catalogue = channels("{'external_id':'a','service_info':{'channel_rf':7,'channel_major':7,'channel_minor':2}},"
            + "{'external_id':'b','service_info':{'channel_rf':20,'channel_major':9,'channel_minor':2}},"
            + "{'external_id':'c','service_info':{'channel_rf':20,'channel_major':9,'channel_minor':1}}");
        // Matching needs RF, major and minor to agree. KBBB (RF 20, 9.1) matches c and not b,
        // which is 9.2, and KCCC, with no RF, matches nothing.
        assertEquals("a c", catalogue.getChannel(a).guid() + " " + catalogue.getChannel(b).guid());
        assertNull(catalogue.getChannel(signals.find("KCCC")));
    }

    @Test
    public void lsDvrsReadTheSearchReplyTheDescriptionAndTheScanStatus() throws Exception {
        box.receive(7, 80);
        LsDvrs search = new LsDvrs();
        // The search is answered over SSDP from the box's thread, so the wait spins the real-time
        // loop.
        waitLong(() -> !search.devices().isEmpty());
        LsDvrs.LsDvr found = search.devices().get(0);
        // The name is "LS-DVR" followed by the last four characters of the id.
        assertEquals("127.0.0.1 " + BOX + " LS-DVR 1a2b", found.getIp() + " " + found.getId() + " " + found.getName());
        assertTrue(found.getApplicationUrl(), found.getApplicationUrl().matches("http://127\\.0\\.0\\.1:\\d+/api"));
        // Given only a Location header, the id is read from the description at that URL.
        assertEquals(BOX, new LsDvrs.LsDvr("127.0.0.1", "HTTP/1.1 200 OK\r\nLocation: " + found.getUrl() + "\r\n\r\n").getId());
        LsDvrs.LsDvr bare = new LsDvrs.LsDvr("10.1.2.3", "HTTP/1.1 200 OK\r\nST: x\r\n\r\n");
        assertEquals("null http://10.1.2.3/api null", bare.getUrl() + " " + bare.getApplicationUrl() + " " + bare.getId());

        found.startSignalStrengths(true, channels("{'external_id':'a','service_info':{'channel_rf':7}},{'external_id':'b','service_info':{'channel_rf':35}}"));
        LsDvrs.LsDvr.ChannelsSignalMap strengths = found.getSignalStrengths();
        // RF 7 reads 80 as received, and RF 35 reads 0 because the box was given nothing there;
        // the map is not finished while the scan runs.
        assertEquals("{a=80, b=0} false", strengths + " " + strengths.finished());
        found.endSignalStrengths();
    }

    @Test
    public void bestReceptionKeepsFourChannelsAndTheLastChosenMakesRoom() throws Exception {
        Channels c = channels("{'id':1,'title':'A'},{'id':2,'title':'B'},{'id':3,'title':'C'},{'id':4,'title':'D'},{'id':5,'title':'E'}");
        Picker picker = new Picker(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("[A, B, C, D]", picker.pick(c.get(0), c.get(1), c.get(2), c.get(3)));
        // Four is the limit: a fifth choice takes the place of the one chosen last, here D.
        assertEquals("[A, B, C, E]", picker.pick(c.get(4)));
        // Choosing a channel that is already chosen removes it and frees its slot.
        assertEquals("[A, C, E]", picker.pick(c.get(1)));
        // D fills the freed slot at the end, and the null toggle leaves the list as it was.
        assertEquals("[A, C, E, D]", picker.pick(c.get(3), null));
    }

    /** The best reception panel, with a box already chosen. */
    static class Picker extends SettingsLsDvrStep3BestReception1Panel {
        Picker(Context context) {
            // A call inside the super() argument is the only code that can run before the
            // superclass constructor, so this is how m_Device gets set before the panel builds
            // itself.
            super(chosen(context));
        }

        static Context chosen(Context context) {
            m_Device = new LsDvrs.LsDvr("127.0.0.1", "");
            return context;
        }

        String pick(Channel... channels) {
            for (Channel channel : channels) toggleChannelSelection(channel);
            List<String> titles = new ArrayList<>();
            // m_SelChannels keeps the order of selection, which is what the asserted lists show.
            for (Channel channel : m_SelChannels) titles.add(channel.title());
            return titles.toString();
        }
    }

    /** Channels from their JSON; each has rewind minutes, so none asks the app's configuration. */
    private static Channels channels(String list) throws Exception {
        // Single quotes keep the test literals readable and become the double quotes JSON needs.
        JSONArray channels = new JSONArray("[" + list.replace('\'', '"') + "]");
        for (int i = 0; i < channels.length(); i++) channels.getJSONObject(i).put("metadata", new JSONObject().put("linear_rewind_minutes", 60));
        // Channels reads the list from a "channels" key, so the array is wrapped in an object.
        return new Channels(new JSONObject().put("channels", channels));
    }
}
