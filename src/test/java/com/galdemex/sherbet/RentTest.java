/*
 * Tests renting and buying a title through the app against the test server, the rent options'
 * wording of the method of payment, and the rental text and end dates an Entitlement computes from
 * JSON. The UI tests reach a title through the MOVIES tab and title(). They sign in either by
 * remembered credentials through start() or as a guest who signs in from the rent button. Where
 * one test needs two accounts or two server settings, again() resets the server and the stored
 * preferences between the parts. The last test builds Entitlement objects directly and needs no
 * UI.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evbevio.standin.ShadowVoEvbeVioSource;
import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.ui.shared.LurkerLoginContentPanel;
import com.galdemex.sherbet.ui.startup.SplashPanel;
import com.galdemex.sherbet.utils.Utils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import backend.Billing;
import backend.Settings;

/** Renting and buying a title, and changing the method of payment. */
public class RentTest extends ListTapTest {
    /**
     * Accounts the test server knows. The tests expect SUBSCRIBER to have a card ending in 1111
     * that starts out failing, and PAYER to have two cards.
     */
    private static final String SUBSCRIBER = "subscriber@example.com", PAYER = "payer@example.com";

    /**
     * Credentials must be remembered before launch() so the app signs in by itself. The wait for
     * payment types matters because the rent options name the method of payment, and checking them
     * earlier could see a missing method.
     */
    private void start(String email, String password) {
        remember(email, password);
        launch();
        waitForStatus(100);
        waitFor("the methods of payment", () -> data().getPaymentTypes().loaded());
        calm();
    }

    /** Ends this run and starts a fresh stand-in, with no one remembered. */
    private void again() throws Exception {
        stopServer();
        // Clearing the default preferences removes the remembered account, so the next launch
        // starts signed out. commit() writes before the server restarts.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().clear().commit();
        startServer();
    }

    /**
     * Taps while the stand-in holds its answers until the panels have settled, as a network slower
     * than the panels' slide would: the app drops a panel it shows while one slides away.
     */
    private void tapHeld(String start) {
        synchronized (server) {
            tapLast(start);
        }
    }

    /** Opens a title's details from the catalogue. */
    private void title(String... path) {
        // Always starts from the MOVIES tab. Each step then taps the last view with that text, so
        // a path like ("Premieres", "Lantern Bay") goes from a category row to a title.
        tab("MOVIES");
        for (String step : path) tapLast(step);
    }

    @Test
    public void rentOrBuyGoesThroughOnlyOnAGoodMethodOfPayment() throws Exception {
        // A guest enters through the splash button whose id equals the BROWSE ordinal. Renting
        // then asks for a sign-in before anything else.
        launch();
        waitForStatus(51);
        waitFor("the splash", () -> find(Button.class).stream().anyMatch(b -> b.getParent() instanceof SplashPanel));
        for (Button b : find(Button.class))
            if (b.getParent() instanceof SplashPanel && b.getId() == Startup.ActionType.BROWSE.ordinal()) tap(b);
        waitForStatus(100);
        calm();
        title("Premieres", "Lantern Bay");
        tapLast("Rent from $2.99");
        waitForView(LurkerLoginContentPanel.class);
        waitFor("the sign-in form", () -> find(EditText.class).stream().filter(View::isShown).count() >= 2);
        // The first two shown edit fields are taken as email and password, in layout order.
        EditText[] edits = find(EditText.class).stream().filter(View::isShown).toArray(EditText[]::new);
        type(edits[0], "nocard@example.com");
        type(edits[1], "secret4");
        tapLast("Sign In");
        // settle() runs inside the poll so the sign-in can progress. The wait ends only when the
        // user is a subscriber and the sign-in panel has gone.
        waitFor("the signed-in subscriber", () -> { settle(); return data().isSubscriberUser() && find(LurkerLoginContentPanel.class).isEmpty(); });
        title("Premieres", "Lantern Bay");
        tapLast("Rent from $2.99");
        // The nocard account has no method of payment, so the rent button shows this request
        // instead of the options.
        see("To Rent this Movie we need your payment method");
        see("Please visit 127.0.0.1/account to supply us with your information");

        // Resets the server as well as the preferences, so the card marked good further down
        // cannot carry into another run.
        again();
        start(SUBSCRIBER, "secret1");
        title("Premieres", "Lantern Bay");
        tapLast("Own It");
        see("BUY SD $9.99");
        see("BUY HD $14.99");
        controller.get().onBackPressed();
        tapLast("Rent from $2.99");
        see("RENT SD $2.99");
        see("Upon clicking Rent, your visa ending in 1111 will be charged.");
        // The first charge fails. It is tapped while the server is held so the failure message is
        // not dropped during the slide.
        tapHeld("RENT HD $3.99");
        see("There was a problem charging your account due to an expired or invalid credit card.");
        // Marks the subscriber's method of payment good on the server, so "Try again" charges
        // successfully.
        Billing.setGood(server, SUBSCRIBER, "mop-1001-visa", true);
        tapHeld("Try again");
        see("Rented / High Definition");
        see("This movie has been added to your Watchlist.");
        // 172800000 ms is 48 hours, the two-day window to start watching. Started at 10:00 on the
        // 1st, the date shown is that of the 3rd.
        String until = Utils.formatDate(new Date(System.currentTimeMillis() + 172800000L), "MMM d");
        see("You have until " + until + " to watch this 24 hour rental.");
        tapLast("Watch Now");
        waitFor("playback", () -> ShadowVoEvbeVioSource.lastStatus() == ShadowVoEvbeVioSource.PLAYING);
        // The stream of the rented title must be the one started by Watch Now.
        assertTrue(ShadowVoEvbeVioSource.lastStartedUrl().endsWith("/qvt/vod/vod-2501.qvt"));
        tab("WATCHLIST");
        tapLast("RECORDINGS");
        tapLast("My Library");
        see("Lantern Bay / 2021");
    }

    @Test
    public void changingTheMethodOfPaymentNamesItInTheRentOptions() throws Exception {
        start(PAYER, "secret5");
        title("Premieres", "Lantern Bay");
        tapLast("Rent from $2.99");
        // PAYER's first card is the one named before any change.
        see("Upon clicking Rent, your visa ending in 4444 will be charged.");
        tapLast("Change Payment Method");
        see("visa ending in 4444");
        tapLast("mastercard ending in 5555");
        // The extra account choice is hidden until the server configuration allows it.
        assertNull(shown("Samsung Account"));
        tapLast("Confirm");
        see("Upon clicking Rent, your mastercard ending in 5555 will be charged.");

        again();
        // The configuration is set before start(), so the app reads it when it launches.
        Settings.setConfiguration(server, "allow_samsung_mop", true);
        start(PAYER, "secret5");
        title("Premieres", "Lantern Bay");
        tapLast("Rent from $2.99");
        tapLast("Change Payment Method");
        tapLast("Samsung Account");
        tapLast("Confirm");
        see("Upon clicking Rent, your Samsung Account will be charged.");
    }

    @Test
    public void optionRowsFollowTheOffersResolutionsAndType() {
        start(SUBSCRIBER, "secret1");
        // Old Pier's offer has only SD, so only SD rows may appear.
        title("Movies", "Drama", "Old Pier");
        tapLast("Rent from $3.99");
        see("RENT SD $3.99");
        see("SD FEATURES");
        assertNull(shown("RENT HD"));
        assertNull(shown("HD FEATURES"));
        // Backs out three levels, calming after each so one slide ends before the next back.
        for (int i = 0; i < 3; i++) {
            controller.get().onBackPressed();
            calm();
        }
        for (ListView list : find(ListView.class)) // the user scrolls back up
            while (list.getFirstVisiblePosition() > 0) {
                // Scrolls up by half a list height until the first row shows, settling so the list
                // lays out again each time.
                list.scrollListBy(-list.getHeight() / 2);
                settle();
            }
        tapLast("Staff Picks");
        tapLast("Night Ferry");
        tapLast("Rent from $3.99");
        // Night Ferry's offer has only HD. The rental notes and the offer text appear, while the
        // SD row and the payment change button do not.
        see("RENT HD $3.99");
        see("HD FEATURES");
        see("24hr Rental");
        see("If HD is rented, the SD format will be played if you watch this rental on a PC/Mac, Tablet or phone. "
            + "Once rented you will have 2 days to watch. This rental will expire 24 hours after playback is started.");
        assertNull(shown("RENT SD"));
        assertNull(shown("Change Payment Method"));
        controller.get().onBackPressed();
        // The buy options name the card but carry no rental label.
        tapLast("Own It");
        see("BUY HD $14.99");
        see("Upon clicking Buy, your visa ending in 1111 will be charged.");
        assertNull(shown("24hr Rental"));
    }

    /** A catalogue rental offer whose offer ends some hours from now. */
    private static Entitlement offer(String type, long hours) throws Exception {
        // The stop is now truncated to whole seconds plus the hours and one extra minute. For
        // example, 10 leaves 10 h 1 min, so the time taken before rentalData() runs cannot drop it
        // below whole hours.
        String stop = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(hours * 3600 + 60).toString();
        return new Entitlement(new JSONObject().put("entitlement_type", type).put("offer_stop", stop)
            .put("pricing_model", new JSONObject().put("available_period", 172800).put("available_duration", 86400)));
    }

    /** Until when a user's rental with these dates plays. */
    private static Date until(String... dates) throws Exception {
        // The same period and duration as offer(), with an empty asset.
        JSONObject e = new JSONObject().put("available_period", 172800).put("available_duration", 86400)
            .put("entitlement_type", "rental").put("asset", new JSONObject());
        // Dates come as name/value pairs. An odd count throws on the missing value.
        for (int i = 0; i < dates.length; i += 2) e.put(dates[i], dates[i + 1]);
        return new Entitlement(e).playableUntil();
    }

    @Test
    public void rentalPeriodIsCutByTheOfferEndAndExpiryFollowsTheDates() throws Exception {
        // With 720 hours left, the full 2 days fit. With 30 hours, the window is cut to the offer
        // end and reads 1 day. With 10 hours, it reads in hours and drops the expiry sentence. A
        // past offer, or an "est" type, gives no text.
        assertEquals("Once rented you will have 2 days to watch. This rental will expire 24 hours after playback is started.",
            offer("rental", 720).rentalData());
        assertEquals("Once rented you will have 1 day to watch. This rental will expire 24 hours after playback is started.",
            offer("rental", 30).rentalData());
        assertEquals("Once rented you will have 10 hours to watch.", offer("rental", 10).rentalData());
        assertEquals("", offer("rental", -5).rentalData());
        assertEquals("", offer("est", 720).rentalData());

        String sold = "2030-01-01T00:00:00Z", started = "2030-01-02T12:00:00Z";
        // Bought at 00:00 on the 1st, the 48-hour period ends at 00:00 on the 3rd. Playback
        // started at 12:00 on the 2nd gives 12:00 on the 3rd, 24 hours later and past the period's
        // end. An expires_at of 18:00 on the 2nd wins over both.
        assertEquals(Utils.parseISODate("2030-01-03T00:00:00Z"), until("transacted_at", sold));
        assertEquals(Utils.parseISODate("2030-01-03T12:00:00Z"), until("transacted_at", sold, "viewing_started_at", started));
        assertEquals(Utils.parseISODate("2030-01-02T18:00:00Z"),
            until("transacted_at", sold, "viewing_started_at", started, "expires_at", "2030-01-02T18:00:00Z"));
    }
}
