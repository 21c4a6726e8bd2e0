/*
 * Drives the app under Robolectric as a user would, signing in, opening guide or catalogue
 * details, tapping commands and making gestures, then checks what the player reports (streaming,
 * position, started URLs, caption language) and what the status bar and panels show. The helpers
 * find views by their shown text or by image id, tap them, and then wait. idle lets the engine's
 * reports and the app's reactions finish, and calm waits until the controller stops blocking
 * display, so each step acts on a settled screen. watch and watchMovie are the two routes into
 * playback, and most tests first call subscriber to remember credentials and launch. Every step
 * reaches the player through the SherbetPlayerControl instance that getInstance returns.
 */
package com.galdemex.sherbet;

import static com.evbevio.standin.ShadowVoEvbeVioSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevio.apsdk.PlayerDelegate;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.MainPlayerStatusBar;
import com.galdemex.sherbet.ui.PlayerFrame;
import com.galdemex.sherbet.ui.PlayerHeartbeatPanel;
import com.galdemex.sherbet.ui.controls.ClosedCaptionControl;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.ProgressControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.controls.VolumeControl;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.shared.LurkerLoginContentPanel;
import com.galdemex.sherbet.ui.startup.SplashPanel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Playback;

/** Watching, the player's controls, captions, suspend, heartbeat, errors. */
public class PlaybackTest extends AppTest {
    /**
     * The account subscriber() remembers and the guest test types in; the heartbeat and
     * deactivation tests also address the server's device records by it.
     */
    private static final String EMAIL = "subscriber@example.com";

    /**
     * Credentials are remembered before launch so the launched app can use them; the wait for
     * status 100 and the settle come before any tap on the UI.
     */
    private void subscriber() {
        remember(EMAIL, "secret1");
        launch();
        waitForStatus(100);
        settle();
    }

    private SherbetPlayerControl player() {
        return SherbetPlayerControl.getInstance();
    }

    /** Lets the engine's reports, and the app's work on them, run out. */
    private void idle() {
        // awaitIdle comes first so that settle then runs the UI work the finished engine callbacks
        // left behind.
        awaitIdle();
        settle();
    }

    /** Lets the panels slide to their places. */
    private void calm() {
        settle();
        // Polls the controller's m_DisplayBlocked flag rather than sleeping a fixed time, so a
        // slow slide still ends before the next tap.
        waitFor("the panels", () -> !controller.get().m_DisplayBlocked);
    }

    /** What the player's status bar says: status|title|channel. */
    private String status() {
        MainPlayerStatusBar bar = find(MainPlayerStatusBar.class).get(0);
        // Only the first status bar is read; for example LIVE TV, title X and channel " on
        // Galdemex News" give "LIVE TV|X| on Galdemex News", and an empty channel leaves a
        // trailing "|".
        return bar.m_ProgramStatusButton.getTitle() + "|" + bar.m_ProgramTitleButton.getTitle() + "|" + bar.m_ProgramChannelButton.getTitle();
    }

    private TextView shownText(String text) {
        // Exact whole-text match among shown views only, so hidden copies of a label are skipped;
        // null means none is visible yet.
        return find(TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().equals(text)).findFirst().orElse(null);
    }

    private boolean shown(String text) {
        return shownText(text) != null;
    }

    /** Taps the shown text, or the control it labels. */
    private void go(String text) {
        // Waits first because panels fill in asynchronously; a label with no click listener of its
        // own gets its tap on its direct parent, and calm lets the panel the tap opened finish
        // sliding.
        waitFor(text, () -> shown(text));
        View view = shownText(text);
        tap(view.hasOnClickListeners() ? view : (View) view.getParent());
        calm();
    }

    private View button(int image) {
        // Matches on the control's normal image resource and visibility; get() throws if no shown
        // button has that image, failing the test at once.
        return find(ImageButtonControl.class).stream().filter(b -> b.m_NormalImageId == image && b.isShown()).findFirst().get();
    }

    private void press(int image) {
        // idle lets the engine answer the command before calm waits out any slide it started.
        tap(button(image));
        idle();
        calm();
    }

    private static boolean isIn(View view, View ancestor) {
        // Climbs the parent chain until a parent is not a View, so a view counts as inside itself.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == ancestor) return true;
        return false;
    }

    /** Opens the guide's details of what a channel airs now and taps a command; gives the title. */
    private String watch(int index, String command) throws InterruptedException {
        Channel channel = data().getChannels().get(index);
        waitFor("the guide", () -> channel.isNowPlayingScheduleLoaded());
        // Milliseconds left in the programme on now, measured against the wall clock.
        long left = channel.getNowPlayingSchedule().getCurrentItem(channel.getCurrentDateTime()).endTime().getTime() - System.currentTimeMillis();
        // With under 20 s left the programme could change mid-test, so the wait runs past its end;
        // for example 12 000 ms left sleeps 13 000 ms and the following programme is then the one
        // on now.
        if (left < 20000)
            Thread.sleep(left + 1000); // not a programme about to end
        // onNow is read again here, so after a sleep it waits for the new programme's title.
        waitFor("the guide", () -> shown(onNow(channel)));
        // Only titles whose parent is a ChannelListItemView count, so the same text elsewhere on
        // screen is not taken.
        TextView title = find(TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().equals(onNow(channel))
            && t.getParent().getClass().getSimpleName().equals("ChannelListItemView")).findFirst().get();
        ViewGroup row = (ViewGroup) title.getParent();
        // Scans from the last child backwards and taps the first clickable one whose left edge is
        // at or before the title's, the latest such layer in drawing order.
        for (int i = row.getChildCount() - 1; i >= 0; i--)
            if (row.getChildAt(i).hasOnClickListeners() && row.getChildAt(i).getLeft() <= title.getLeft()) { tap(row.getChildAt(i)); break; }
        waitForView(ProgramDetailContentPanel.class);
        calm();
        // command is the detail panel's button label, such as "Watch", "Watch Live" or "Start
        // Over".
        tapText(command);
        idle();
        // The title view was captured before the tap, so this names the programme that was opened.
        return title.getText().toString();
    }

    private static String onNow(Channel channel) {
        return channel.getNowPlayingSchedule().getCurrentItem(channel.getCurrentDateTime()).title();
    }

    /** Plays a movie of the catalogue from its details. */
    private void watchMovie() {
        // Three taps down the on-demand menus to one catalogue title, each waiting for its text
        // and its slide.
        go("MOVIES");
        go("Movies");
        go("The Long Orbit / 2019");
        waitForView(OnDemandDetailContentPanel.class);
        calm();
        tapText("Watch");
        idle();
    }

    /** A touch at height y going through the xs: down at the first, up at the last. */
    private void touch(View view, float y, float... xs) {
        // Every event has the same timestamp, so the gesture takes no time; a single x gives a
        // plain tap, with down and up at one point.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        idle();
    }

    /** A tap on the picture: full screen and the control bars take turns. */
    private void tapPlayer() {
        // A single point near the top-left corner, with no move.
        touch(find(PlayerFrame.class).get(0), 10, 10);
    }

    @Test
    public void guestSignsInToWatchThenWatchesLiveFromTheStartAndAMovie() throws Exception {
        // Gives channel 101 a rewind setting of 240 so that later in this test the first channel's
        // details offer Start Over.
        Playback.setLinearRewind(server, 101, 240);
        launch();
        waitFor("the splash", () -> find(Button.class).stream().anyMatch(b -> b.getParent() instanceof SplashPanel));
        // Taps the splash button whose id is the BROWSE action's ordinal, entering without signing
        // in.
        tap(find(Button.class).stream().filter(b -> b.getParent() instanceof SplashPanel && b.getId() == Startup.ActionType.BROWSE.ordinal()).findFirst().get());
        waitForStatus(100);
        String live = watch(0, "Watch Live");
        // As a guest, Watch Live opens the sign-in panel instead, and the player must not have
        // started.
        waitForView(LurkerLoginContentPanel.class);
        assertFalse(player().isStarted());
        waitFor("the sign-in form", () -> find(EditText.class).stream().filter(View::isShown).count() >= 2);
        // The first two shown fields take the email and then the password.
        EditText[] edits = find(EditText.class).stream().filter(View::isShown).toArray(EditText[]::new);
        type(edits[0], EMAIL);
        type(edits[1], "secret1");
        tapText("Sign In");
        // After sign-in the live request plays with no further tap.
        waitFor("live TV after signing in", () -> player().isStreaming());
        idle();
        // Playback opens full screen with the status bar hidden; the tap on the picture brings the
        // bars back.
        assertFalse("full screen", find(MainPlayerStatusBar.class).get(0).isShown());
        tapPlayer();
        assertEquals("LIVE TV|" + live + "| on Galdemex News", status());

        go("GUIDE");
        // Start Over on the same live programme plays it from its start, so the status reads
        // WATCHING rather than LIVE TV and the position is under 5 s.
        watch(0, "Start Over");
        tapPlayer();
        assertEquals("WATCHING|" + live + "| on Galdemex News", status());
        assertTrue(player().getPosition() < 5000);

        watchMovie();
        tapPlayer();
        // A movie has no channel, so the last field is empty.
        assertEquals("WATCHING|The Long Orbit / 2019|", status());
        assertTrue(lastStartedUrl().endsWith("/qvt/vod/vod-2001.qvt"));
    }

    @Test
    public void controlsPauseSkipSeekAndSwipeWhereSeekingIsAllowed() throws Exception {
        subscriber();
        watch(1, "Watch");
        tapPlayer();
        assertTrue(status().startsWith("LIVE TV|"));
        // Channel index 1 has no rewind set, so on live TV the fast-forward button is disabled.
        assertFalse("no rewind on this channel", button(R.drawable.btn_player_ff).isEnabled());

        watchMovie();
        tapPlayer();
        press(R.drawable.btn_player_pause);
        assertTrue(status().startsWith("PAUSED|"));
        press(R.drawable.btn_player_play);
        assertTrue(status().startsWith("WATCHING|"));
        // Each skip moves 30 s: forward from 0 to 30 000 ms, then back to 0.
        press(R.drawable.btn_player_ff);
        assertEquals(30000, player().getPosition());
        press(R.drawable.btn_player_rw);
        assertEquals(0, player().getPosition());

        ProgressControl progress = find(ProgressControl.class).get(0);
        // Drags at mid-height from x=1 to halfway across the progress bar; the position must land
        // within 10 % of half the duration.
        touch(progress, progress.getHeight() / 2, 1, 1 + progress.getWidth() / 2);
        assertEquals(0.5, player().getPosition() / (double) player().getAssetDuration(), 0.1);

        long before = player().getPosition();
        tapPlayer();
        PlayerFrame frame = find(PlayerFrame.class).get(0);
        // A horizontal swipe from a quarter to three quarters of the picture's width must move
        // forward by at most four minutes.
        touch(frame, frame.getHeight() / 2, frame.getWidth() / 4, frame.getWidth() / 4 + 20, frame.getWidth() * 3 / 4);
        assertTrue(player().getPosition() > before && player().getPosition() <= before + 4 * 60000);
    }

    @Test
    public void volumeSliderSetsTheMediaVolume() throws Exception {
        subscriber();
        watch(0, "Watch");
        tapPlayer();
        press(R.drawable.btn_player_volume);
        // The volume button opens a popup, and the Robolectric shadow hands back the latest popup,
        // whose content view is the slider.
        VolumeControl slider = (VolumeControl) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settle();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        // The handle's centre at the top of its travel (15 dp gutter, 22 dp handle) is full volume.
        touch(slider, 15 + 22 / 2, slider.getWidth() / 2);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bottom pixel row is the lowest point of travel, zero volume.
        touch(slider, slider.getHeight() - 1, slider.getWidth() / 2);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void captionsListTheLanguagesAndAChoiceReachesTheEngine() throws Exception {
        subscriber();
        watch(0, "Watch");
        tapPlayer();
        press(R.drawable.btn_player_cc);
        ClosedCaptionControl captions = waitForView(ClosedCaptionControl.class);
        assertTrue(shown("OFF") && shown("English") && shown("Spanish"));
        // Clicks list position 3, which must reach the engine as the language "es".
        captions.performItemClick(null, 3, 3);
        idle();
        assertEquals("es", lastCCLanguage());
        assertFalse(shown("Unavailable for this airing."));

        // After setCCLanguages() the caption button on the next channel shows the unavailable
        // message in place of the list.
        setCCLanguages();
        go("GUIDE");
        watch(1, "Watch");
        tapPlayer();
        press(R.drawable.btn_player_cc);
        assertTrue(shown("Unavailable for this airing."));
    }

    @Test
    public void liveTvStartsOnLaunchAndFollowsTheActivitysPauseAndResume() throws Exception {
        // With a promo set, the signed-in launch plays the barker channel's stream 900 before any
        // choice.
        Playback.setPromo(server);
        subscriber();
        waitFor("the barker", () -> player().isStreaming());
        assertTrue(lastStartedUrl().endsWith("/qvt/channel/900.qvt"));
        tapPlayer();
        // The status shows the barker's current schedule title and an empty channel field.
        assertEquals("WATCHING|" + data().getBarkerChannel().getCurrentScheduleItem().title() + "|", status());

        go("GUIDE");
        watch(2, "Watch");
        // The engine must be paused and resumed along with the activity.
        controller.pause();
        idle();
        assertTrue(lastPaused());
        controller.resume();
        idle();
        assertFalse(lastPaused());

        controller.pause();
        idle();
        // After destroy and relaunch, the channel last watched (index 2, stream 103) plays in
        // place of the barker.
        controller.stop().destroy();
        launch();
        waitFor("the last channel", () -> player().isStreaming());
        assertTrue(lastStartedUrl().endsWith("/qvt/channel/103.qvt"));
    }

    @Test
    public void simultaneousDevicesAreListedAndATapTakesOver() throws Exception {
        // Another device on the account is already playing linear content of this lineup.
        Playback.addPlayingDevice(server, EMAIL, "tv-1", "Living Room TV", "linear", "basic-lineup");
        subscriber();
        watch(0, "Watch");
        // A status-10 heartbeat marked "limit" lists the other playing devices by name; tapping
        // one takes over from it.
        fireHeartbeat(10, "limit", "", "linear", "basic-lineup");
        idle();
        go("Living Room TV");
        waitFor("playback again", () -> find(PlayerHeartbeatPanel.class).isEmpty() && player().isStreaming());
        idle();
        // assetId 2 counts as a second start, as the assertion's message says, and tv-1 must no
        // longer be playing on the server.
        assertEquals("started twice", 2, last().assetId);
        assertFalse(Playback.device(server, EMAIL, "tv-1").getBoolean("playing"));
    }

    @Test
    public void engineErrorsShowInTheErrorBarAndADeactivatedDeviceIsSignedOut() throws Exception {
        subscriber();
        watch(0, "Watch");
        // The error bar shows the geo message with code 11-0; tapping it reveals the text that
        // came with the error.
        fireError(PlayerDelegate.MoveErrors.MoveError_GeoRestriction.value, "geo", 3, 0, "Blocked here");
        idle();
        go("The content is unavailable in your location. Please contact customer support.  Error code: 11-0");
        assertTrue(shown("Blocked here"));

        fireHeartbeat(5, "ok", "", "linear", "basic-lineup");
        idle();
        Thread.sleep(1000); // the update dates count whole seconds
        // Deactivating this device on the server and then sending a devices notification makes the
        // app warn and then sign out.
        Playback.deactivate(server, EMAIL, PLATFORM_UUID);
        fire(d -> d.umsNotification("{\"event\":\"devices\"}"));
        waitForText("This device has been deactivated. You will be logged out momentarily.");
        waitFor("signing out", () -> !data().loggedIn());
    }

    @Test
    public void detailCommandsFollowTheItemsTimeAndTheChannelsRewind() throws Exception {
        Playback.setLinearRewind(server, 101, 240);
        subscriber();
        // Seconds, since the schedule times in the item's JSON are epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder offered = new StringBuilder();
        // two hours ago, on now and in two hours, on a channel with rewind and on one without
        for (int channel : new int[] {101, 102})
            for (long start : new long[] {now - 7200, now - 600, now + 7200}) {
                // Builds each schedule item straight from lenient JSON with unquoted keys, 30
                // minutes long, with an external id unique to each channel and start.
                ProgramDetailContentPanel panel = new ProgramDetailContentPanel(controller.get(), new ScheduleItem(new JSONObject(
                    "{title:T,qvt_url:q,schedule_start:" + start + ",schedule_stop:" + (start + 1800) + ",external_id:sch-" + channel + "-" + start + "}"),
                    new JSONObject("{id:" + channel + ",metadata:{}}")));
                MainFrame.getInstance().pushContentPanel(panel);
                calm();
                // Record shows in every case, so once it appears inside this panel the commands
                // have loaded.
                waitFor("the commands", () -> isIn(shownText("Record"), panel));
                offered.append(channel);
                for (TextButtonControl b : find(TextButtonControl.class))
                    if (b.isShown() && isIn(b, panel)) offered.append(' ').append(b.getTitle());
                offered.append("; ");
                controller.get().onBackPressed();
                calm();
            }
        // A past airing is watchable only with rewind (101); the one on now adds Watch Live and
        // Start Over on 101; a future airing offers only Record.
        assertEquals("101 Watch Record; 101 Watch Live Start Over Record; 101 Record; "
            + "102 Record; 102 Watch Record; 102 Record; ", offered.toString());
    }

    @Test
    public void heartbeatStatusesHaveTheirMessages() throws Exception {
        // Each entry is a status code, a space and the expected message; an empty message (status
        // 5) means no heartbeat panel may show.
        String[] messages = {"0 Sorry, an error has occurred during server communication.",
            "1 A user on this account has stopped playback on your device.", "4 Sorry, an error has occurred authorizing this program.",
            "6 You are not subscribed to this channel. For assistance, contact customer support.", "8 Unauthorized Location.",
            "11 Playback of this program is restricted on this device.", "13 Your rental period for this video has expired.",
            "99 An unspecified video error occurred.", "5 "};
        subscriber();
        watch(0, "Watch");
        for (String message : messages) {
            // The limit of 2 keeps spaces inside the message, and "5 " splits into "5" and "".
            String[] m = message.split(" ", 2);
            fireHeartbeat(Integer.parseInt(m[0]), "m", "u", "linear", "basic-lineup");
            idle();
            assertTrue(message, m[1].isEmpty() ? find(PlayerHeartbeatPanel.class).isEmpty() : shown(m[1]));
        }
    }
}
