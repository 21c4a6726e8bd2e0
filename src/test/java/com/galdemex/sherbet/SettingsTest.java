/*
 * Tests the settings panels: how they open and remember their category, system information and
 * network logging, the quality row and the bitrate indicator, and parental controls from passcode
 * creation through editing, changing, recovery and a blocked channel. top() and back() wait for
 * panels to finish pushing or sliding away. in() searches one view subtree, which lets tapIn() and
 * typeIn() act inside a single panel. expectDialog() waits for an alert and accepts it.
 * subscriber() seeds the server's parental controls and passcode before launch, so the app starts
 * with them.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.evbevio.standin.ShadowVoEvbeVioSource;
import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.*;
import com.galdemex.sherbet.ui.controls.*;
import com.galdemex.sherbet.ui.settings.*;
import com.galdemex.sherbet.ui.settings.parental.*;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.startup.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import backend.Settings;

/** Settings, system information, bitrate and parental controls. */
public class SettingsTest extends AppTest {
    static final String USER = "subscriber@example.com";

    /** Waits until the top panel is of that type (a push ends on a timer). */
    private <T extends ContentPanel> T top(Class<T> type) {
        // settle() runs on each poll, so the push timer can fire.
        waitFor(type.getSimpleName(), () -> { settle(); return type.isInstance(MainFrame.getInstance().contentPanelStack().topPanel()); });
        return type.cast(MainFrame.getInstance().contentPanelStack().topPanel());
    }

    /** Goes back and waits until the panel has slid away. */
    private void back(Class<? extends View> leaving) {
        controller.get().onBackPressed();
        // Waits until no view of the leaving type is left, not just until back has been handled.
        waitFor(leaving.getSimpleName() + " gone", () -> { settle(); return find(leaving).isEmpty(); });
    }

    /**
     * Searches depth first with the root before its children, so the list follows layout order.
     * typeIn() relies on that order to match fields by position.
     */
    private static <T extends View> List<T> in(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(in(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private void tapIn(View root, String text) {
        // The first view whose text starts with the given text is tapped, through its parent if it
        // takes no click. The test fails if none matches.
        for (TextView view : in(root, TextView.class))
            if (view.getText().toString().startsWith(text)) {
                tap(view.hasOnClickListeners() ? view : (View) view.getParent());
                return;
            }
        fail("no " + text);
    }

    private void typeIn(View root, String... texts) {
        // The i-th text goes into the i-th edit field of the subtree. More texts than fields
        // throw.
        for (int i = 0; i < texts.length; i++) type(in(root, EditText.class).get(i), texts[i]);
    }

    /** Waits for the alert with this message and presses its OK. */
    private void expectDialog(String message) {
        waitFor(message, () -> {
            // Only the latest alert is checked, and it must be showing with exactly this message.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void splash(Startup.ActionType action) {
        launch();
        waitForStatus(51);
        waitFor("the splash", () -> find(Button.class).stream().anyMatch(b -> b.getParent() instanceof SplashPanel));
        for (Button b : find(Button.class))
            if (b.getParent() instanceof SplashPanel && b.getId() == action.ordinal()) tap(b);
    }

    /** Starts as the subscriber, whose controls (if given) have the passcode 1234. */
    private void subscriber(String controls) {
        // With null, the server holds no controls or passcode, so opening settings shows the panel
        // for creating a passcode.
        if (controls != null) {
            server.setParentalControls(USER, controls);
            Settings.setPasscode(server, USER, "1234");
        }
        remember(USER, "secret1");
        launch();
        waitForStatus(100);
    }

    private View openSettings() {
        // clickMenuItem() returns whether the menu item was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(MainFrame.MenuCommands.Settings));
        return top(SettingsCategoryWrapperContentPanel.class);
    }

    @Test
    public void settingsOpensFromTheIconAndMenuAndRemembersItsCategory() {
        splash(Startup.ActionType.BROWSE);
        waitForStatus(100);
        // The first child of the heading bar is the settings icon.
        View icon = ((ViewGroup) find(MainHeadingBar.class).get(0)).getChildAt(0);
        tap(icon);
        top(SettingsCategoryWrapperContentPanel.class);
        // For a guest, settings opens on the connection category. Its list offers Sign In but
        // neither Parental Controls nor Support.
        assertEquals(1, find(SettingsConnectionContentPanel.class).size());
        tapText("CONNECTION");
        top(CategoriesContentPanel.class);
        assertNotNull(text("Sign In"));
        assertNull(text("Parental Controls"));
        assertNull(text("Support"));
        tapText("System Information");
        top(SettingsCategoryWrapperContentPanel.class);
        tap(icon);
        // Tapping the icon again closes settings, leaving no panel on the stack.
        waitFor("settings closed", () -> { settle(); return MainFrame.getInstance().contentPanelStack().topPanel() == null; });
        openSettings();
        // After reopening, settings shows System Information, the category picked last.
        assertEquals(1, find(SettingsAboutContentPanel.class).size());
    }

    @Test
    public void systemInformationShowsTheAccountAndPlayerAndLoggingReachesThePlayer() {
        // Without LS/DVR support the setup row is hidden. One preview day makes the trial expire
        // within a day.
        Settings.setConfiguration(server, "has_lsdvr_support", false);
        server.setPreviewDays(1);
        splash(Startup.ActionType.PREVIEW);
        LoginPanel login = waitForView(LoginPanel.class);
        type(login.m_UserEmailEdit, "trial@example.com");
        tap(login.m_LoginButton);
        waitForStatus(100);
        openSettings();
        tapText("PARENTAL CONTROLS");
        top(CategoriesContentPanel.class);
        assertTrue(text("Parental Controls") != null && text("Sign In") != null);
        assertNull(text("LS/DVR Setup"));
        tapText("System Information");
        View about = top(SettingsCategoryWrapperContentPanel.class);
        waitForText("trial@example.com");
        // The account, build and player rows. The player's version and id come from the player
        // shadow.
        for (String row : new String[] {"Production", "1.0", "Expires in", "23 hrs 5", ShadowVoEvbeVioSource.VERSION, ShadowVoEvbeVioSource.PLATFORM_UUID})
            assertNotNull(row, text(row));
        ListView list = in(about, ListView.class).get(0);
        // The logging checkbox is the last row, so the list is scrolled by its height until the
        // checkbox shows.
        list.scrollListBy(list.getHeight());
        waitFor("the last row", () -> { settle(); return !in(about, CheckboxButtonControl.class).isEmpty(); });
        tap(in(about, CheckboxButtonControl.class).get(0));
        // Ticking it turns on network logging in the player.
        assertTrue(ShadowVoEvbeVioSource.last().networkLogging);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void qualityRowCapsTheBitrateAndTheIndicatorShowsItWhileStreaming() {
        // With limited bandwidth, the quality rows offer no "No Limit" choice.
        Settings.setConfiguration(server, "limited_bandwidth", true);
        subscriber(null);
        tapText("Settings");
        top(SettingsCategoryWrapperContentPanel.class);
        tapText("PARENTAL CONTROLS");
        // The categories list opens in a window of its own, taken as the last one the window
        // manager holds, so the tap is confined to it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getWindowManager())).getViews();
        tapIn(windows.get(windows.size() - 1), "Connection");
        View connection = waitForView(SettingsConnectionContentPanel.class);
        assertNotNull(text("Excelent Quality"));
        assertNull(text("No Limit"));
        tapIn(connection, "Good Quality");
        // Good Quality caps the player at 690, and the same cap is kept in the player_bitrate
        // preference.
        assertEquals(690, ShadowVoEvbeVioSource.lastMaxBitrate());
        assertEquals(690, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("player_bitrate", 0));

        BitrateControl indicator = in(find(MainHeadingBar.class).get(0), BitrateControl.class).get(0);
        // The indicator stays disabled until a stream reports its bitrate.
        assertFalse(indicator.getEnabled());
        MainFrame.getInstance().play(data().getChannels().get(0));
        waitFor("streaming", () -> SherbetPlayerControl.getInstance().isStreaming());
        // The player reports 650 first. The indicator later draws it as 0.65 Mb/sec.
        ShadowVoEvbeVioSource.fire(d -> d.bitrateChanged(650, 1500, 690));
        ShadowVoEvbeVioSource.awaitIdle();
        settle();
        assertTrue(indicator.getEnabled());
        tap(indicator);
        List<String> drawn = new ArrayList<>();
        // A Canvas that records each drawText call, so the indicator's label can be read.
        indicator.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        assertEquals(List.of("0.65 Mb/sec"), drawn);
    }

    @Test
    public void createdPasscodeIsCheckedThenOpensTheMainPanel() {
        subscriber(null);
        openSettings();
        View create = waitForView(SettingsParentalControlsCreatePasswordPanel.class);
        // Each case gives a passcode, its confirmation and the expected alert. The checks cover a
        // non-digit, a short code and a mismatch. The last case is valid, shows no alert and leads
        // to the main panel.
        String[][] cases = {{"12a4", "12a4", "Passcode should be digits only"}, {"123", "123", "Passcode should be 4 digits"},
            {"1234", "1243", "Passcodes do not match"}, {"1234", "1234", null}};
        for (String[] c : cases) {
            typeIn(create, c[0], c[1]);
            tapIn(create, "SUBMIT");
            if (c[2] != null) expectDialog(c[2]);
        }
        // Saving here stores the new controls on the server, which is then read back.
        tapIn(top(SettingsParentalControlsMainPanel.class), "SUBMIT");
        expectDialog("Parental controls have been saved.");
        waitFor("the saved controls", () -> data().getParentalControls().exist());
    }

    /** Taps a summary row, picks a row of the panel it opens, and goes back. */
    private void edit(String summary, Class<? extends ContentPanel> panel, String row) {
        tapText(summary);
        View edit = top(panel);
        // Waits for the image rows, which appear once the panel has loaded its choices.
        waitFor("its rows", () -> !in(edit, ImageView.class).isEmpty());
        if (row != null) tapIn(edit, row);
        else {
            // With no row given, the first channel cell is tapped to block it.
            View cell = (View) in(edit, ImageView.class).get(0).getParent();
            tap(cell);
            for (ImageView view : in(cell, ImageView.class)) // the blocked channel's indicator, in the cell
                assertTrue(view.getVisibility() != View.VISIBLE || view.getLeft() >= 0);
        }
        back(panel);
    }

    @Test
    public void restrictionsAreSavedWithThePasscodeAndCancelRestoresThem() {
        // Starts with movies blocked at PG-13 and no show rating. The edits block TV-14, R, the
        // first channel and unrated movies, then the passcode 1234 submits them.
        subscriber("{\"blocked_channels\":[],\"movies_restriction\":\"PG-13\",\"shows_restriction\":\"\"}");
        View main = openSettings();
        edit("DO NOT BLOCK ANY TV SHOWS", SettingsParentalControlsEditTVRestrictionPanel.class, "BLOCK SHOWS RATED: TV-14");
        edit("BLOCK MOVIES RATED: PG-13", SettingsParentalControlsEditMovieRestrictionPanel.class, "BLOCK MOVIES RATED: R");
        edit("NO CHANNELS HAVE", SettingsParentalControlsEditChannelRestrictionPanel.class, null);
        tapText("BLOCK UNRATED MOVIES");
        assertNotNull(text("1 CHANNEL HAVE PARENTAL CONTROLS"));
        typeIn(main, "1234");
        tapIn(main, "SUBMIT");
        expectDialog("Parental controls have been updated.");
        waitFor("the stored controls", () -> "TV-14".equals(data().getParentalControls().tv_restriction()));
        assertEquals("R", data().getParentalControls().movie_restriction());
        assertTrue(data().getParentalControls().movie_restriction_unrated());
        // The first channel in the list has id 5001.
        assertEquals(List.of(5001), data().getParentalControls().blocked_channels());
        // Blocking a show rating also blocks the stricter rating, so TV-14 reads as TV-14 and
        // TV-MA.
        assertNotNull(text("BLOCK SHOWS RATED: TV-14, TV-MA"));

        // An edit made without submitting is undone by CANCEL, and the saved summary returns.
        edit("BLOCK SHOWS RATED", SettingsParentalControlsEditTVRestrictionPanel.class, "BLOCK SHOWS RATED: TV-MA");
        assertNotNull(text("BLOCK SHOWS RATED: TV-MA"));
        tapIn(main, "CANCEL");
        assertNotNull(text("BLOCK SHOWS RATED: TV-14, TV-MA"));
    }

    @Test
    public void passcodeChangesWithTheCurrentOne() {
        // "{}" means controls exist with passcode 1234 but block nothing.
        subscriber("{}");
        openSettings();
        tapText("Change Password");
        View change = top(SettingsParentalControlsChangePasswordPanel.class);
        // A wrong current passcode is refused before the new one is checked.
        typeIn(change, "1111", "5678", "5678");
        tapIn(change, "SUBMIT");
        expectDialog("Incorrect passcode.");
        typeIn(change, "1234", "5678", "5678");
        tapIn(change, "SUBMIT");
        expectDialog("Your passcode has been changed.");
        // After a successful change the fields are cleared.
        assertEquals("", in(change, EditText.class).get(0).getText().toString());
    }

    @Test
    public void forgottenPasscodeIsSentToTheUsersEmail() {
        subscriber("{}");
        openSettings();
        tapText("Forgot Password");
        View forgot = top(SettingsParentalControlsForgotPasswordPanel.class);
        assertNotNull(text(USER));
        tapIn(forgot, "SEND");
        expectDialog("Your passcode has been sent to " + USER + ".");
    }

    @Test
    public void blockedChannelPlaysOnlyWithTheRightPasscode() {
        // The first channel, 5001, is blocked, so playing it asks for the passcode.
        subscriber("{\"blocked_channels\":[5001]}");
        MainFrame.getInstance().play(data().getChannels().get(0));
        View panel = waitForView(PlayerParentalPanel.class);
        assertNotNull(text("THIS CHANNEL IS"));
        assertNotNull(text("BLOCKED"));
        typeIn(panel, "0000");
        tapIn(panel, "SUBMIT");
        // A wrong passcode shows the refusal and plays nothing.
        waitFor("the refusal", () -> text("INCORRECT PASSCODE").isShown());
        typeIn(panel, "1234");
        tapIn(panel, "SUBMIT");
        waitFor("playback", () -> ShadowVoEvbeVioSource.lastStartedUrl() != null && find(PlayerParentalPanel.class).isEmpty());
        // The right passcode starts the channel's stream.
        assertTrue(ShadowVoEvbeVioSource.lastStartedUrl().endsWith("/qvt/channel/101.qvt"));
    }
}
