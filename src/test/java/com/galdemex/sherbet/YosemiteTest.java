/*
 * Exercises the entry activity that other apps start with a COMMAND intent (sending a picture to a
 * TV, pulling one back, deep links) and the external-account screens. Before each test a TV device
 * and an account service are started, and their addresses are published as system properties.
 * watchOn builds the entry activity, records the sign-in request it starts and launches the main
 * app if none runs; signIn then answers that request with an auth code. Account screens are read
 * by walking the account panel's view tree and the active popup's, keeping only shown text views.
 * Backend behaviour is arranged through static helpers of the backend area classes before the app
 * asks for it.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainPlayerControlBar;
import com.galdemex.sherbet.ui.moveplay.RemotePlayersPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.shared.PopupModalPanel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Billing;
import backend.Playback;
import backend.Settings;
import backend.Yosemite;
import com.evbevio.standin.ShadowVoEvbeVioSource;
import samsung.SamsungAccounts;
import tv.TvDevice;

/** Move-play to a TV, deep links and the Samsung account, against the TV and account stand-ins. */
public class YosemiteTest extends AppTest {
    static final String EMAIL = "subscriber@example.com";
    /**
     * The one content-id form DecodeUrl accepts: scheme, watchon/vod, then asset_id and
     * entitlement_id pairs; this one names a rental entitlement.
     */
    static final String RENTAL = "bbtv:/watchon/vod/asset_id/vod-2002/entitlement_id/ent-vod-2002-rental";
    TvDevice tv;
    SamsungAccounts samsung;
    Intent signIn; // the sign-in YosemiteActivity asked for

    @Before
    public void standIns() throws Exception {
        tv = new TvDevice("[TV]Living Room", server).start(0);
        // Set before each test launches the app, so the discovery port and both account URLs point
        // at this test's own devices.
        System.setProperty("sherbet.ssdp.port", String.valueOf(tv.getSsdpPort()));
        samsung = new SamsungAccounts().start();
        System.setProperty("sherbet.yosemite.auth.server", samsung.getBaseUrl() + "/auth");
        System.setProperty("sherbet.yosemite.api.server", samsung.getBaseUrl() + "/api");
    }

    @After
    public void stopStandIns() {
        // The popup is dismissed first, so a panel left open by one test cannot be found by the
        // next test's texts().
        PopupModalPanel.dismissActivePanel();
        tv.stop();
        samsung.stop();
    }

    /** Waits for the dialog on show (progress or alert) to say that. */
    private void waitForDialog(String text) {
        waitFor("the dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only while it is showing with a visible decor view, because the
            // shadow's latest dialog can be one that was already dismissed or hidden.
            TextView message = d == null || !d.isShowing() || d.getWindow().getDecorView().getVisibility() != View.VISIBLE ? null : d.findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals(text);
        });
    }

    /** Picks the first device of the remote-players list. */
    private void pickTv() {
        waitForText("Living Room");
        // Of all remote-player lists, the last one that is shown is used, since an earlier panel
        // can still be in the hierarchy; reduce((a, b) -> b) keeps the last element.
        RemotePlayersPanel list = find(RemotePlayersPanel.class).stream().filter(View::isShown).reduce((a, b) -> b).get();
        list.performItemClick(null, 1, 0);
    }

    /** A session remembered from an earlier sign-in, as the app keeps it. */
    private void rememberSession() {
        remember(EMAIL, "secret1");
        // The token comes from the backend's createSession, so user requests are accepted without
        // a login request. The backend's session lookup reads only oauth_token from the
        // Authorization header, so the fixed secret is never checked. commit() writes
        // synchronously, before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("user_token", server.createSession(EMAIL)).putString("user_token_secret", "secret").commit();
    }

    /** The other app's intent to YosemiteActivity: it starts MainActivity (unless it runs) and asks for the Samsung sign-in. */
    private Activity watchOn(String extra, String value) {
        // TV_IP selects the pull command PAUSE_AND_RESUME; any other extra, CONTENT_ID here, is
        // sent as IMMEDIATE_PLAYBACK.
        Intent intent = new Intent().putExtra("COMMAND", extra.equals("TV_IP") ? "PAUSE_AND_RESUME" : "IMMEDIATE_PLAYBACK").putExtra(extra, value);
        Activity yosemite = Robolectric.buildActivity(com.dorlerel.YosemiteActivity.class, intent).setup().get();
        // getNextStartedActivity takes started intents in order: the first must be the sign-in
        // request and the second the main activity.
        signIn = shadowOf(yosemite).getNextStartedActivity();
        assertEquals("com.dorlerel.MainActivity", shadowOf(yosemite).getNextStartedActivity().getComponent().getClassName());
        assertEquals(YosemiteActivity.SAMSUNG_SIGN_IN, signIn.getAction());
        // The main app is launched only when no instance exists, so a pull into an app that is
        // already running reuses it.
        if (MainActivity.getInstance() == null)
            launch();
        return yosemite;
    }

    /** The host answers the Samsung sign-in with the account's auth code. */
    private void signIn(Activity yosemite, String samsungEmail, String password) {
        // The auth code comes from the account service for these credentials; once the result
        // arrives, the entry activity must finish on its own.
        shadowOf(yosemite).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("authcode", samsung.signIn(samsungEmail, password)));
        assertTrue(yosemite.isFinishing());
    }

    private void watchOn(String extra, String value, String samsungEmail, String password) {
        signIn(watchOn(extra, value), samsungEmail, password);
    }

    /** The shown text views of the Samsung account's screen and of its popup. */
    private List<TextView> texts() {
        List<TextView> found = new ArrayList<>();
        collect(controller.get().m_YosemitePanel, found);
        if (PopupModalPanel.activePanel() != null)
            collect(PopupModalPanel.activePanel().getContentView(), found);
        // The filter runs after collection because isShown checks the whole ancestor chain, so
        // views hidden by a parent are dropped too.
        found.removeIf(t -> !t.isShown());
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A depth-first walk; subclasses such as EditText and Button are collected as well, which
        // fill and press rely on.
        if (view instanceof TextView)
            found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), found);
    }

    private void see(String start) {
        // Matches by prefix, so a message with further detail after the expected start still
        // counts.
        waitFor(start, () -> texts().stream().anyMatch(t -> t.getText().toString().startsWith(start)));
    }

    /** Taps the shown button of that title. */
    private void press(String title) {
        waitFor(title, () -> texts().stream().anyMatch(t -> t.getText().toString().equals(title)));
        TextView view = texts().stream().filter(t -> t.getText().toString().equals(title)).findFirst().get();
        // Taps the text view itself when it has a click listener, else its parent, for buttons
        // built as a container around a label.
        tap(view.hasOnClickListeners() ? view : (View) view.getParent());
    }

    /** Fills the Samsung screen's fields: the e-mail unless null, then the password. */
    private void fill(String email, String password) {
        // The EditText fields come in view order: the e-mail goes into the first and the password
        // into the last. With a single field, pass a null e-mail, or both texts go into that one
        // field.
        EditText[] edits = texts().stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
        if (email != null)
            type(edits[0], email);
        type(edits[edits.length - 1], password);
    }

    @Test
    public void movePlayStartsTheTvsAppAndHandsItThePictureOrSaysItFailed() throws Exception {
        Playback.setPromo(server);
        tv.setOn(false);
        remember(EMAIL, "secret1");
        launch();
        waitForStatus(100);
        waitFor("live TV", () -> SherbetPlayerControl.getInstance().isStreaming());
        // A one-element array lets the anonymous listener count completed searches; each opening
        // of the panel and each CHECK AGAIN must add exactly one.
        int[] searches = {0};
        data().getRemote().addListener(new Remote.Listener() {
            @Override public void onComplete() { searches[0]++; }
        });
        View remote = find(MainPlayerControlBar.class).get(0).getRemotePlayersButton();
        tap(remote);
        tapText("GET STARTED!");
        waitForText("No Devices Found.");
        waitFor("the panel's search", () -> searches[0] == 1);

        tv.setOn(true);
        tv.launch(EMAIL);
        tapText("CHECK AGAIN");
        waitFor("the search again", () -> searches[0] == 2);
        tv.quit(); // the TV's app quits: the listed TV no longer takes the phone
        pickTv();
        // The TV still appears in the list after its app quits, but picking it must fail with a
        // dialog; its OK button clears the dialog before the panel is reopened from the guide.
        waitForDialog("Operation Failed");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tapText("GUIDE");
        tap(remote);
        // A newly opened panel starts its own search, which makes the third.
        waitFor("the new panel's search", () -> searches[0] == 3);
        pickTv();
        waitForDialog("Starting...");
        waitFor("the TV's app", () -> tv.isRunning());
        waitForDialog("Connecting...");
        waitFor("the app to exit", () -> controller.get().isFinishing());
        ShadowVoEvbeVioSource.awaitIdle();
        // The TV must end up with the live channel's stream, whose path the backend builds as
        // /qvt/channel/<id>.qvt when the seed gives no qvt_url.
        assertTrue(tv.getUrl().endsWith("/qvt/channel/900.qvt"));
    }

    @Test
    public void deepLinkOpensTheTitlesDetailsAndPlaysItAndABadIdEndsTheActivity() throws Exception {
        // Billing is set and the accounts are linked on the backend beforehand, so no account
        // screen is left after the sign-in.
        Yosemite.setSamsungBilling(server, "sa-7001", true);
        Yosemite.link(server, EMAIL, "sa-7001");
        rememberSession();
        Activity yosemite = watchOn("CONTENT_ID", "bbtv:/watchon/vod/asset_id/vod-2001/entitlement_id/ent-vod-2001-fod");
        // The title's details open before the sign-in result arrives; playback is expected only
        // after it.
        waitFor("the title's details", () -> !find(OnDemandDetailContentPanel.class).isEmpty());
        signIn(yosemite, "ann.lee@example.com", "galaxy-1");
        // The backend's default stream URL for a title is {base}/qvt/vod/<external_id>.qvt, with
        // {base} replaced by the server's base URL.
        waitFor("the title playing", () -> (server.getBaseUrl() + "/qvt/vod/vod-2001.qvt").equals(ShadowVoEvbeVioSource.lastStartedUrl()));
        assertNull(controller.get().m_YosemitePanel);

        Intent bad = new Intent().putExtra("COMMAND", "IMMEDIATE_PLAYBACK").putExtra("CONTENT_ID", "bbtv:/watchon/vod/vod-2001");
        // A content id without the asset_id and entitlement_id pairs is rejected, and the activity
        // is already finishing after resume.
        assertTrue(Robolectric.buildActivity(com.dorlerel.YosemiteActivity.class, bad).create().start().resume().get().isFinishing());
    }

    @Test
    public void pullContinuesWhatTheTvPlaysOrSaysWhyItCant() throws Exception {
        Yosemite.link(server, EMAIL, "sa-7001");
        rememberSession();
        tv.launch(EMAIL);
        String vod = server.getBaseUrl() + "/qvt/vod/vod-2001.qvt";
        // The TV plays the title at 60000 ms; the pull must resume it here at that position and
        // leave the TV with no URL.
        tv.play(vod, 60000, new JSONObject().put("guid", "vod-2001").put("item_type", "ondemand").put("play_type", "ondemand"));
        watchOn("TV_IP", "127.0.0.1", "ann.lee@example.com", "galaxy-1");
        waitFor("the TV's programme here", () -> vod.equals(ShadowVoEvbeVioSource.lastStartedUrl()) && SherbetPlayerControl.getInstance().isStreaming());
        assertEquals(60000, ShadowVoEvbeVioSource.last().position);
        assertNull(tv.getUrl());
        waitForStatus(100);
        assertNull(controller.get().m_YosemitePanel);

        // A second pull finds nothing playing, because the first one took the programme off the
        // TV.
        watchOn("TV_IP", "127.0.0.1", "ann.lee@example.com", "galaxy-1");
        see("There was nothing playing on target.");
        // The first pull's connect time, which the final wait counts from.
        long connected = System.currentTimeMillis();
        press("Done");
        waitForStatus(100);
        // An address with no TV behind it gives the not-found message.
        watchOn("TV_IP", "127.0.0.9", "ann.lee@example.com", "galaxy-1");
        see("We were unable to find your Samsung device.");
        // the app's wait for the TV's data ends 10 s after it connects
        waitFor("the pull's timers", () -> System.currentTimeMillis() > connected + 10500);
    }

    @Test
    public void samsungAccountSignsUpOrInWithTheCodesMessages() throws Exception {
        Settings.setConfiguration(server, "allow_samsung_mop", true);
        watchOn("CONTENT_ID", RENTAL, "ann.lee@example.com", "galaxy-1");
        press("Sign Me Up");
        see("Hello, Ann! Create your Sherbet account.");
        // The sign-up screen is filled from the external account, so user() returns its e-mail
        // before anything is typed.
        assertEquals("ann.lee@example.com", controller.get().m_YosemitePanel.user());
        press("Next"); // no password: nothing is sent
        // The backend records every request, so a count of zero for this prefix proves the
        // empty-password check stayed in the app.
        assertEquals(0, server.countRequests("POST /v3/user.json"));
        fill("ann.lee", "galaxy-9");
        press("Next");
        see("Invalid email address: ann.lee");
        press("CONTINUE");
        fill(EMAIL, "galaxy-9");
        press("Next");
        // An e-mail the backend already knows gives the exists message, and CONTINUE then leads to
        // the sign-in screen.
        see("The Sherbet account subscriber@example.com already exists.");
        press("CONTINUE");

        see("Please Sign In to your Sherbet account.");
        int logins = server.getLoginAttempts();
        fill(EMAIL, "");
        press("Sign In"); // no password: nothing is sent
        fill(null, "wrong");
        press("Sign In");
        see("Error signing in - please verify your username and password are correct.");
        // The backend counts login requests, so exactly one more shows that the empty-password
        // attempt was never sent and the wrong one was.
        assertEquals(logins + 1, server.getLoginAttempts());
        press("CONTINUE");
        fill(null, "secret1");
        press("Sign In");
        see("Connect your Samsung Account");
        assertTrue(data().isSubscriberUser());
    }

    @Test
    public void connectLinksTheAccountsAndOneLinkedElsewhereIsSaidSo() throws Exception {
        Settings.setConfiguration(server, "allow_samsung_mop", true);
        Yosemite.setSamsungBilling(server, "sa-7001", true);
        watchOn("CONTENT_ID", RENTAL, "ann.lee@example.com", "galaxy-1");
        press("Sign Me Up");
        // With a null e-mail, fill leaves the address taken from the external account, and the new
        // account must carry that address.
        fill(null, "galaxy-9");
        press("Next");
        see("Connect your Samsung Account");
        assertEquals("ann.lee@example.com", data().getUser().email());
        press("Connect");
        see("Your Samsung Account will be charged $3.99.");
        // After Connect the app's payment types must include one of type samsung.
        assertNotNull(data().getPaymentTypes().findByType("samsung"));
        press("No Thanks");
        waitForStatus(100);
        data().checkUpdateStatus(); // the app's minute check of what changed: the profile
        waitFor("the linked profile", () -> "sa-7001".equals(data().getUser().linkedId()));

        // A different external account signing in then meets the link made above.
        watchOn("CONTENT_ID", RENTAL, "bo.park@example.com", "galaxy-2");
        see("Account Already Linked.");
    }

    @Test
    public void samsungPurchasesChargeTheAccountOrSayWhyNot() throws Exception {
        rememberSession();
        watchOn("CONTENT_ID", RENTAL, "ann.lee@example.com", "galaxy-1");
        press("Connect"); // the Samsung account's billing isn't set up
        see("There was a problem charging the credit card in your Samsung account.");
        press("SAMSUNG ACCOUNT SETTINGS");
        // The settings button must make the main activity finish.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        java.lang.reflect.Field instance = com.galdemex.sherbet.data.SherbetData.class.getDeclaredField("g_Instance");
        instance.setAccessible(true);
        // The data singleton's static field is cleared by reflection, so the next watchOn cannot
        // find the earlier data object.
        instance.set(null, null); // a new start of the app

        Billing.setGood(server, EMAIL, "mop-1001-visa", true);
        // The prices come from the backend's generated entitlements: 0 for fod, 3.99 for rental
        // and 14.99 for any other type, so this est title costs 14.99.
        watchOn("CONTENT_ID", "bbtv:/watchon/vod/asset_id/vod-2003/entitlement_id/ent-vod-2003-est", "ann.lee@example.com", "galaxy-1");
        see("Enter your Sherbet Account password to confirm your purchase.");
        fill(null, "wrong");
        press("Confirm Purchase HD $14.99");
        see("Incorrect Password");
        press("CONTINUE");
        fill(null, "secret1");
        press("Confirm Purchase HD $14.99");
        see("You have purchased:");
        press("Watch Later");

        Yosemite.setSamsungBilling(server, "sa-7001", true);
        Billing.setGood(server, EMAIL, "mop-samsung-sa-7001", true);
        data().checkUpdateStatus(); // the app's minute check of what changed: the methods of payment
        // The app sees the new payment method only after the update check; the rental offer below
        // depends on it.
        waitFor("the Samsung method", () -> data().getHasSamsungMOP());
        watchOn("CONTENT_ID", RENTAL, "ann.lee@example.com", "galaxy-1");
        see("Your Samsung Account will be charged $3.99.");
        press("Rent HD $3.99");
        see("You have rented:");
        press("Watch");
        waitFor("the rental playing", () -> (server.getBaseUrl() + "/qvt/vod/vod-2002.qvt").equals(ShadowVoEvbeVioSource.lastStartedUrl()));
    }

    @Test
    public void contentIdsDecodeOnlyInTheirOneForm() {
        YosemiteActivity activity = Robolectric.buildActivity(com.dorlerel.YosemiteActivity.class).create().get();
        assertTrue(activity.DecodeUrl(RENTAL));
        // A successful decode fills the vod id, the entitlement and the deep-link URI in the app's
        // data.
        assertEquals("vod-2002|ent-vod-2002-rental|" + RENTAL, data().getPlayVodId() + "|" + data().getPlayVodEntitlement() + "|" + data().getDeeplinkUri());
        // The rejected forms, in order: null, empty, another scheme, tv instead of vod, asset
        // instead of asset_id, no watchon segment, and an extra trailing segment.
        for (String id : new String[] {null, "", "http:/watchon/vod/asset_id/a/entitlement_id/e", "bbtv:/watchon/tv/asset_id/a/entitlement_id/e",
                "bbtv:/watchon/vod/asset/a/entitlement_id/e", "bbtv:/vod/asset_id/a/entitlement_id/e", "bbtv:/watchon/vod/asset_id/a/entitlement_id/e/x"})
            assertFalse(id, activity.DecodeUrl(id));
        // A failed decode leaves the earlier values in place, so the id from RENTAL survives all
        // seven rejections.
        assertEquals("vod-2002", data().getPlayVodId());
    }

    @Test
    public void searchRepliesAndDescriptionsMakeThePlayers() throws Exception {
        TvDevice player = new TvDevice("[BD]Den", server).start(0);
        String reply = "HTTP/1.1 200 OK\r\nST: %s\r\nLocation: http://%s/dd.xml\r\n\r\n";
        // A player is built from a discovery reply text; its Location header points at the
        // device's description.
        Remote.Player tv = new Remote.Player("127.0.0.1", String.format(reply, TvDevice.ST, this.tv.getAddress()));
        Remote.Player bd = new Remote.Player("127.0.0.2", String.format(reply, TvDevice.ST, player.getAddress()));
        // The second device is stopped before bd is read, so its name and description must have
        // been fetched while bd was constructed.
        player.stop();
        // The bracketed prefix is removed from the name, and a [TV] device counts as a TV while a
        // [BD] one does not.
        assertEquals("1|Living Room|Samsung Smart TV|true|stopped|http://" + this.tv.getAddress() + "/ws/app/" + this.tv.getApp(),
            tv.getType() + "|" + tv.getName() + "|" + tv.getDescription() + "|" + tv.isTv() + "|" + tv.getState() + "|" + tv.getApplicationUrl());
        assertEquals("1|Den|Samsung Blu-ray|false", bd.getType() + "|" + bd.getName() + "|" + bd.getDescription() + "|" + bd.isTv());
        // The type stays unknown without a Location header, and also when ST is not the TV's
        // search target.
        assertEquals(Remote.Player.Type.unknown, new Remote.Player("127.0.0.3", "HTTP/1.1 200 OK\r\nST: roku:ecp\r\n\r\n").getType());
        assertEquals(Remote.Player.Type.unknown, new Remote.Player("127.0.0.3", String.format(reply, "upnp:rootdevice", this.tv.getAddress())).getType());
        // local_ip holds address, port and name joined by colons; the player's id keeps address
        // and port, and its guid comes from device_guid.
        Remote.Player listed = Remote.findPlayer(new JSONObject("{listeners:[{local_ip:'127.0.0.4:8001:Den',device_guid:'g'}]}"), "127.0.0.4");
        assertEquals("127.0.0.4:8001|Den|g", listed.getId() + "|" + listed.getName() + "|" + listed.getGuid());
    }
}
