package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evbevio.standin.ShadowVoEvbeVioSource;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.Entitlements;
import com.galdemex.sherbet.data.folder.Folder;
import com.galdemex.sherbet.data.folder.FolderFilter;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.MainPlayerControlBar;
import com.galdemex.sherbet.ui.on_demand.OnDemandFolderContentPanel;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.OnDemand;

/** My Library, saved titles, the watchlist, resume, the catalogue, filters and a title's details. */
public class OnDemandTest extends ListTapTest {
    /**
     * The subscriber starts with an empty library and saved list, while the viewer has rentals,
     * purchases and saved titles.
     */
    private static final String VIEWER = "viewer@example.com", SUBSCRIBER = "subscriber@example.com";

    private void start(String email) {
        remember(email, email.equals(VIEWER) ? "secret3" : "secret1");
        launch();
        waitForStatus(100);
        // The Resume texts depend on resume points, so every test waits until they are loaded.
        waitFor("the resume points", () -> data().getResumes().loaded());
        calm();
    }

    /** Starts again from a fresh stand-in, as another user. */
    private void again(String email) throws Exception {
        // A new server drops whatever the previous test's user changed on it.
        stopServer();
        // Without the stored token, the next launch signs in with the remembered credentials and
        // not as the previous user; commit writes the change before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().remove("user_token").remove("user_token_secret").commit();
        startServer();
        start(email);
    }

    /** Whether the top panel shows this very text. */
    private boolean onTop(String text) {
        View top = MainFrame.getInstance().contentPanelStack().topPanel();
        for (TextView view : find(TextView.class))
            for (View v = view; v != null && view.getText().toString().equals(text); v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v == top) return true;
        return false;
    }

    /** Opens a category of the watchlist, from the default one. */
    private void watchlist(String category) {
        tab("WATCHLIST");
        // RECORDINGS is the default category's label, and tapping it first lets the named category
        // be chosen.
        tapLast("RECORDINGS");
        tapLast(category);
    }

    private void playing() {
        waitFor("playback", () -> ShadowVoEvbeVioSource.lastStatus() == ShadowVoEvbeVioSource.PLAYING);
    }

    @Test
    public void libraryListsRentalsAndPurchasesOrSaysItIsEmpty() throws Exception {
        start(SUBSCRIBER);
        watchlist("My Library");
        see("You don't have any movies in your library.");

        again(VIEWER);
        tab("WATCHLIST");
        see("RENTED");
        // The color check is on the text view that see returns, the topmost title shown with that
        // text.
        assertEquals(0xFFBABABA, see("Old Pier / 1994").getCurrentTextColor());
        see("No Longer available");
        see("Available to watch until ");
        see("PURCHASED");
        see("Resume / 1hr 10mins remain");
        see("Start Watching");
    }

    @Test
    public void savedListShowsTheSavedTitlesOrSaysItIsEmpty() throws Exception {
        start(SUBSCRIBER);
        watchlist("Saved On Demand");
        see("You don't have any movies saved to your Watchlist.");

        again(VIEWER);
        tab("WATCHLIST");
        see("The Long Orbit / 2019");
        tapLast("Night Ferry / 2011");
        see("The last crossing.");
    }

    @Test
    public void savingAndRemovingFlipTheButtonAndTheSavedList() throws Exception {
        start(SUBSCRIBER);
        tab("MOVIES");
        tapLast("Movies");
        tapLast("Harbour Lights");
        tapLast("Save to Watchlist");
        see("Remove");
        // Saving reaches the server asynchronously, so the wait polls until the saved list holds
        // vod-2002.
        waitFor("the saved title", () -> OnDemand.saved(server, SUBSCRIBER).contains("vod-2002"));

        watchlist("Saved On Demand");
        tapLast("Harbour Lights / 2016");
        tapLast("Remove");
        see("Save to Watchlist");
        waitFor("the removal", () -> OnDemand.saved(server, SUBSCRIBER).isEmpty());
        // Going back returns to the saved list, which should now be empty.
        controller.get().onBackPressed();
        see("You don't have any movies saved to your Watchlist.");
    }

    @Test
    public void pausingSavesThePositionAndResumeShowsWhatRemains() throws Exception {
        // A duration of 5100 s is 85 minutes. After 20 minutes of play, 65 minutes remain, which
        // shows as "1hr 5mins".
        ShadowVoEvbeVioSource.setDuration(5100 * 1000L);
        start(VIEWER);
        watchlist("My Library");
        tapLast("Glass Garden");
        tapLast("Watch");
        playing();
        ShadowVoEvbeVioSource.advance(20 * 60000L);
        ShadowVoEvbeVioSource.awaitIdle();
        // The play button is private, so reflection reaches it; tapping it during playback pauses,
        // and the pause saves the position.
        Field pause = MainPlayerControlBar.class.getDeclaredField("m_PlayButton");
        pause.setAccessible(true);
        tap((View) pause.get(find(MainPlayerControlBar.class).get(0)));
        // 20 minutes of play is 1200000 ms, the point stored for the viewer's purchase vod-2401.
        waitFor("the saved position", () -> OnDemand.resume(server, VIEWER, "est", "vod-2401") == 1200000);

        tab("MOVIES");
        // Leaving the watchlist and coming back shows it again with the new resume point.
        tab("WATCHLIST");
        see("Resume / 1hr 5mins remain");
        tapLast("Glass Garden");
        tapLast("Resume");
        playing();
        // Resume starts the player at the saved 1200000 ms.
        assertEquals(1200000, ShadowVoEvbeVioSource.lastPosition());
    }

    @Test
    public void catalogueShowsCategoriesNestedFoldersCountsAndPosters() {
        start(VIEWER);
        tab("MOVIES");
        see("6 movies");
        tapLast("MENU");
        tapLast("Movies");
        see("featuring: Night Ferry");
        // Posters load asynchronously, so the wait is for any list item to have a bitmap.
        waitFor("posters", () -> find(OnDemandFolderContentPanel.ImageListItemView.class).stream().anyMatch(v -> v.m_ImageBitmap != null));
        see("2 movies");
        see("No movies");
        tapLast("Drama");
        see("Copper Line / 2008");
        see("Old Pier / 1994");
    }

    @Test
    public void filtersReloadTheCatalogueNarrowed() {
        start(SUBSCRIBER);
        tab("MOVIES");
        tapLast("Movies");
        tapLast("FILTER");
        for (String box : new String[] {"HD only", "Rated R", "Rated PG-13", "Movies released after 2000", "80% Fresh"})
            tapLast(box);
        tapLast("FILTER");
        see("4 FILTERED BY:");
        see("HD Only, Movies released after 2000; Rated: PG-13, R; 80% Fresh");
        // The panel shown after filtering is the folder's content panel, and its folder reloads
        // with the filter applied.
        Folder movies = ((OnDemandFolderContentPanel) MainFrame.getInstance().contentPanelStack().topPanel()).getFolder();
        waitFor("the narrowed folder", movies::loaded);
        assertEquals("1 The Long Orbit", movies.getAssets().size() + " " + movies.getAssets().get(0).title());
        // The request path carries the filters in a fixed order: release, resolution, the ratings
        // with both rating ids for each, then the Rotten Tomatoes range.
        assertTrue(server.getRequests().contains("GET /cms/publish3/folder/guide/v3/release/2000/resolution/hd/rating/mpaa_PG-13,us_mpaa_PG-13,mpaa_R,us_mpaa_R/rt_score/80-100/10.json"));
        see("No movies");
    }

    @Test
    public void detailsShowRatingsCriticsRentalCommandsTrailerAndRecommendations() {
        start(VIEWER);
        tab("MOVIES");
        tapLast("Movies");
        tapLast("Harbour Lights");
        see("RENTED This rental will expire ");
        see("Rented / HD Stereo");
        see("RATED PG");
        see("84% Fresh");
        assertTrue(onTop("Watch") && !onTop("Rent from $3.99"));
        tapLast("Watch Trailer");
        playing();
        assertTrue(ShadowVoEvbeVioSource.lastStartedUrl().endsWith("/qvt/trailer/vod-2002.qvt"));

        tapLast("Copper Line / 2008");
        see("Purchased / HD Stereo");
        assertTrue(onTop("Resume") && onTop("Start Over"));
        controller.get().onBackPressed();
        tapLast("Night Ferry / 2011");
        see("95% Fresh");
        assertTrue(onTop("Rent from $3.99") && onTop("Own It") && !onTop("Watch"));
    }

    @Test
    public void folderFilterBitsMakeTheQueryPath() {
        FolderFilter filter = new FolderFilter(0);
        assertTrue(filter.isEmpty());
        assertNull(filter.queryString());
        // Bits 1 and 8 alone give the release and HD parts of the path.
        assertEquals("release/2000/resolution/hd/", new FolderFilter((1 << 1) | (1 << 8)).queryString());
        filter.setRentalsOnly(true);
        filter.setRatedPG(true);
        filter.setRatedG(true);
        filter.setRt90(true);
        filter.setRt80(true);
        // Rebuilding from getData shows that every flag survives the round trip through the stored
        // int.
        FolderFilter stored = new FolderFilter(filter.getData());
        // With both 90% and 80% set, the query uses the wider 80-100 range, while toString names
        // both.
        assertEquals("offer_type/rental/rating/mpaa_G,us_mpaa_G,mpaa_PG,us_mpaa_PG/rt_score/80-100/", stored.queryString());
        assertEquals("Rentals Only; Rated: G, PG; 90%, 80% Fresh", stored.toString());
        stored.setRatedG(false);
        stored.setRatedPG(false);
        assertFalse(stored.isRated());
        assertTrue(stored.isRt());
    }

    /** A user's available entitlement with one date some hours from now. */
    private static JSONObject ent(String type, String date, long hours) throws Exception {
        // Negative hours give a date in the past, and truncating to seconds keeps the ISO text
        // short.
        String at = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(hours * 3600).toString();
        return new JSONObject().put("tvod_entitlement", new JSONObject().put("entitlement_type", type).put("status", "Available")
            .put("available_duration", 172800).put(date, at).put("asset", new JSONObject().put("external_id", type + hours)));
    }

    private static boolean playable(String type, String date, long hours) throws Exception {
        return new Entitlement(ent(type, date, hours)).playable();
    }

    @Test
    public void entitlementsArePlayableUntilTheyExpire() throws Exception {
        assertTrue(playable("rental", "expires_at", 2) && !playable("rental", "expires_at", -2));
        // The viewing window is 172800 s, which is 48 hours, so a rental started 47 hours ago can
        // still play and one started 49 hours ago cannot.
        assertTrue(playable("rental", "viewing_started_at", -47) && !playable("rental", "viewing_started_at", -49));
        // Past expiry dates make only rentals unplayable; est and fod entitlements still play.
        assertTrue(playable("est", "expires_at", -2) && playable("fod", "expires_at", -2));
        JSONObject pending = ent("est", "expires_at", 2);
        pending.getJSONObject("tvod_entitlement").put("status", "Pending");
        assertFalse(new Entitlement(pending).playable());
        JSONArray list = new JSONArray().put(ent("rental", "expires_at", 5)).put(ent("rental", "expires_at", -5)).put(ent("rental", "expires_at", 1));
        Entitlements playable = new Entitlements(new JSONObject().put("tvod_entitlements", list));
        // Under tvod_entitlements only playable entries are kept, soonest expiry first: the
        // rentals at +1 and +5 hours stay and the one at -5 is dropped.
        assertEquals("rental1 rental5", playable.get(0).guid() + " " + playable.get(1).guid());
        // Under the entitlements key all three are kept, including the expired one.
        assertEquals(3, new Entitlements(new JSONObject().put("entitlements", list)).size());
    }

    /** Saves the resume point as the player does, until the stand-in holds what is expected. */
    private void saveUntil(long position) {
        ShadowVoEvbeVioSource.awaitIdle();
        waitFor("resume point " + position, () -> {
            // Saving is repeated inside the wait because the player's position may lag behind the
            // advance.
            MainFrame.getInstance().saveResumePosition();
            return OnDemand.resume(server, VIEWER, "est", "vod-2201") == position;
        });
    }

    @Test
    public void nearTheEndTheResumePointIsDeletedInstead() {
        ShadowVoEvbeVioSource.setDuration(6000 * 1000L);
        start(VIEWER);
        Entitlement copper = data().getEntitlements().findAsset("vod-2201");
        // Play starts 1800000 ms (30 minutes) into the 6000 s title.
        MainFrame.getInstance().play(copper, 1800000);
        playing();
        // The advance leaves 121 s to go, at 5879000 ms, and that point is saved as usual.
        ShadowVoEvbeVioSource.advance(6000 * 1000L - 1800000 - 121000);
        saveUntil(5879000);
        // Two more seconds leave 119 s, and the resume point is deleted, stored as -1, so the
        // cut-off falls between 119 and 121 seconds left.
        ShadowVoEvbeVioSource.advance(2000);
        saveUntil(-1);
        assertEquals(-1, data().getResumes().get(copper));
    }
}
