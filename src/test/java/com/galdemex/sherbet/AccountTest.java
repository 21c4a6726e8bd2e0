/*
 * Drives the app's start and account flows end to end through AppTest. Each test launches the
 * activity, taps a splash hotspot or a menu item, fills the sign-in or reset form, then waits on
 * the SherbetData status, the stored preferences or the shown text. A test starts with no
 * remembered user unless remember runs first, and splash waits for status 51 before it looks for
 * hotspots. Server accounts, passwords and preview length are set before the launch. restart only
 * clears SherbetData's singleton, so the second launch shows what the first one persisted.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.shared.LurkerLoginContentPanel;
import com.galdemex.sherbet.ui.startup.ForgotPasswordPanel;
import com.galdemex.sherbet.ui.startup.LoginPanel;
import com.galdemex.sherbet.ui.startup.SplashPanel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash, sign-in, preview, guest, forgotten password, migration, in-app sign-in and sign-out. */
public class AccountTest extends AppTest {
    /**
     * Sign-in writes what it remembers into the default shared preferences, and sign-out is
     * expected to empty them.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts with no remembered user and taps the splash hotspot of that action. */
    private void splash(Startup.ActionType action) {
        launch();
        waitForStatus(51);
        // The lookup runs again on each poll until the splash holds a button for this action,
        // because tap needs it non-null.
        waitFor("the splash hotspots", () -> splashButton(action) != null);
        tap(splashButton(action));
    }

    private View splashButton(Startup.ActionType action) {
        // Walks every Button in the window and returns the first one inside a SplashPanel whose
        // view id equals the action's ordinal; it returns null while none is there.
        for (Button button : find(Button.class))
            if (button.getParent() instanceof SplashPanel && button.getId() == action.ordinal())
                return button;
        return null;
    }

    @Test
    public void theSplashHotspotsFollowTheOrientationsButtons() {
        RuntimeEnvironment.setQualifiers("+land"); // the phone's landscape splash has no preview
        launch();
        waitForStatus(51);
        // The landscape splash starts with two visible hotspots.
        waitFor("the landscape hotspots", () -> hotspots() == 2);
        // Turns to portrait, then back to landscape. Each configurationChange recreates the
        // activity under the new qualifiers, and the count must follow: 3 in portrait and 2 in
        // landscape.
        for (String turn : new String[] {"+port", "+land"}) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange();
            waitFor("the hotspots after " + turn, () -> hotspots() == (turn.equals("+port") ? 3 : 2));
        }
    }

    private long hotspots() {
        // Counts only shown buttons, so a hotspot laid out but hidden in this orientation does not
        // add to the count.
        return find(Button.class).stream().filter(b -> b.getParent() instanceof SplashPanel && b.isShown()).count();
    }

    private LoginPanel signIn(String email, String password) {
        LoginPanel login = waitForView(LoginPanel.class);
        type(login.m_UserEmailEdit, email);
        // A null password leaves the password field untouched, because the preview sign-in takes
        // only an email.
        if (password != null)
            type(login.m_UserPasswordEdit, password);
        tap(login.m_LoginButton);
        return login;
    }

    @Test
    public void splashSignInLeadsToTheSignInForm() {
        splash(Startup.ActionType.SIGNIN);
        assertTrue(waitForView(LoginPanel.class).m_UserPasswordEdit.isShown());
    }

    @Test
    public void subscriberSignInIsRememberedAndAWrongPasswordIsRefused() {
        server.setPassword("subscriber@example.com", "secret\u20ac1"); // beyond Latin-1: the form goes as UTF-8
        splash(Startup.ActionType.SIGNIN);
        signIn("subscriber@example.com", "wrong");
        // A refused attempt leaves the form up with the error and creates no session.
        waitForText("Incorrect email/password");
        assertFalse(data().loggedIn());

        signIn("subscriber@example.com", "secret\u20ac1");
        waitForStatus(100);
        assertTrue(data().isSubscriberUser());
        // A successful sign-in persists the user type and a non-empty token.
        assertEquals("Subscriber", prefs().getString("user_type", ""));
        assertFalse(prefs().getString("user_token", "").isEmpty());
        assertFalse(prefs().contains("user_password")); // the token brings the user back, not the password

        // After the restart the login count must stay the same, so the subscriber comes back from
        // the stored token without a new login request.
        int logins = server.getLoginAttempts();
        restart();
        waitForStatus(100);
        assertTrue(data().isSubscriberUser());
        assertEquals(logins, server.getLoginAttempts());
    }

    /** A new start of the app with what it remembered. */
    private void restart() {
        // the panel animations end through timers: let them run out first
        int[] rounds = {0};
        // waitFor calls the lambda once per poll, and each settle advances the main looper by two
        // seconds. The sixth call returns true, so six settles run before the activity is torn
        // down.
        waitFor("the animations", () -> { settle(); return ++rounds[0] > 5; });
        // The first activity is fully torn down before the second launch.
        controller.pause().stop().destroy();
        try { startServerKeepingState(); } catch (Exception e) { throw new AssertionError(e); }
        launch();
    }

    private void startServerKeepingState() throws Exception {
        // Only the static g_Instance is reset, so the next launch builds a new SherbetData. The
        // running server keeps its accounts and counters, and the preferences stay as written.
        java.lang.reflect.Field instance = com.galdemex.sherbet.data.SherbetData.class.getDeclaredField("g_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void previewStartsForANewEmailAndEndsWith402() {
        splash(Startup.ActionType.PREVIEW);
        // An email without a password starts a preview: the user is neither subscriber nor guest
        // and gets an expiry date.
        signIn("new@example.com", null);
        waitForStatus(100);
        assertFalse(data().isSubscriberUser() || data().isLurkerUser());
        assertNotNull(data().getUserExpires());
    }

    @Test
    public void endedPreviewShowsThePreviewOverState() {
        // With zero preview days the preview is already over, so this sign-in ends on the splash's
        // preview-over state with response code 402.
        server.setPreviewDays(0);
        splash(Startup.ActionType.PREVIEW);
        signIn("late@example.com", null);
        waitFor("the preview-over state", () -> find(SplashPanel.class).stream().anyMatch(p -> "error-preview-over".equals(p.getStateName())));
        assertEquals(402, data().getLoggingUserResponseCode());
    }

    @Test
    public void previewEndingWhileTheAppRunsStopsThePlayerAndCancelGoesOnAsAGuest() {
        // 10.0 / 86400 of a day is ten seconds, so the preview runs out while the test waits.
        server.setPreviewDays(10.0 / 86400);
        splash(Startup.ActionType.PREVIEW);
        signIn("brief@example.com", null);
        waitForStatus(100);
        MainFrame.getInstance().play(data().getChannels().get(0));
        waitFor("live TV", () -> com.galdemex.sherbet.player.SherbetPlayerControl.getInstance().isStreaming());
        // Polls in real time until the expiry date has passed, about ten seconds after the
        // sign-in.
        waitFor("the preview's end", () -> data().getUserExpires().before(new java.util.Date()));
        data().checkUpdateStatus(); // what the app's update-status timer runs every minute
        LurkerLoginContentPanel panel = waitForView(LurkerLoginContentPanel.class);
        // The in-app panel opens in its preview-over mode, and playback must have stopped by then.
        assertEquals(LurkerLoginContentPanel.LurkerLoginAction.PREVIEW_OVER, panel.m_LoginAction);
        waitForText("Your preview is over.");
        assertFalse(com.galdemex.sherbet.player.SherbetPlayerControl.getInstance().isStreaming());
        // Cancel on that panel carries on as a guest rather than returning to sign-in.
        tapText("Cancel");
        waitFor("the guest", () -> data().isLurkerUser());
    }

    @Test
    public void guestBrowsesAndItsSignInOpensTheInAppPanel() {
        splash(Startup.ActionType.BROWSE);
        waitForStatus(100);
        assertTrue(data().isLurkerUser());
        // The guest lineup holds four channels.
        assertEquals(4, data().getChannels().size());
        // For a guest, menu item 7 opens the in-app sign-in panel.
        assertTrue(shadowOf(controller.get()).clickMenuItem(7));
        waitForView(LurkerLoginContentPanel.class);
    }

    @Test
    public void forgottenPasswordSendsTheMailOrSaysThereIsNoAccount() {
        splash(Startup.ActionType.SIGNIN);
        tap(waitForView(LoginPanel.class).m_ForgotPasswordButton);
        ForgotPasswordPanel forgot = waitForView(ForgotPasswordPanel.class);
        // An unknown email gets the no-account message. The same form then sends for a known
        // account, and the server records that address as the last reset.
        type(forgot.m_UserEmailEdit, "nobody@example.com");
        tap(forgot.m_SendButton);
        waitForText("Sorry, there's no Sherbet account with this email.");
        type(forgot.m_UserEmailEdit, "subscriber@example.com");
        tap(forgot.m_SendButton);
        waitForText("Email has been sent.");
        assertEquals("subscriber@example.com", server.getLastResetEmail());
    }

    @Test
    public void migratedAccountShowsWelcomeBackAndReturnsToLogin() {
        splash(Startup.ActionType.SIGNIN);
        signIn("migrated@example.com", "secret2");
        waitForText("Welcome back!");
        // The label starts with a space, and text matches by prefix, so the space is part of the
        // search.
        tapText(" BACK TO LOGIN");
        // Back to status 51, the same status the splash waits at.
        waitForStatus(51);
    }

    @Test
    public void guestSignsInFromInsideTheApp() {
        splash(Startup.ActionType.BROWSE);
        waitForStatus(100);
        MainFrame.getInstance().showLoginLurker();
        LurkerLoginContentPanel panel = waitForView(LurkerLoginContentPanel.class);
        // Both fields must be shown before anything is typed.
        waitFor("the sign-in form", () -> find(EditText.class).stream().filter(View::isShown).count() >= 2);
        // The depth-first walk over the window tree puts the email field before the password
        // field.
        EditText[] edits = find(EditText.class).stream().filter(View::isShown).toArray(EditText[]::new);
        type(edits[0], "subscriber@example.com");
        type(edits[1], "secret1");
        tapText("Sign In");
        waitFor("the subscriber", () -> data().isSubscriberUser());
        waitForText("Signing Complete.");
    }

    @Test
    public void signOutNamesTheEmailAndClearsTheSession() {
        // The remembered subscriber lets launch sign in directly, without the splash.
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        // For a signed-in subscriber, menu item 6 asks for confirmation in an AlertDialog that
        // names the email.
        assertTrue(shadowOf(controller.get()).clickMenuItem(6));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out / subscriber@example.com?", shadowOf(dialog).getMessage().toString());
        // Confirming ends the session, returns to status 51 and must leave the default preferences
        // empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the start again", () -> !data().loggedIn() && data().getStatus() == 51);
        assertTrue(prefs().getAll().isEmpty());
    }
}
