/*
 * Drives the whole app from a cold start through the base class's helpers and its `server`
 * backend, then checks what the server recorded, what the app's data holds and what views or
 * dialogs show. Most tests follow the same order: arrange the server, launch, wait for a status
 * value, then assert. The upgrade test tears down the activity controller and restarts the server
 * between two launches, so its second half sees fresh state. Tab and panel checks read the top of
 * the main frame's panel stack after a settle, so the tap must be processed before they look.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.MainTabBar;
import com.galdemex.sherbet.ui.guide.ChannelsContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandContentPanel;
import com.galdemex.sherbet.ui.search.SearchContentPanel;
import com.galdemex.sherbet.ui.settings.SettingsCategoryWrapperContentPanel;
import com.galdemex.sherbet.ui.watchlist.WatchlistCategoryWrapperContentPanel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up, environments, upgrade, exit and the main sections. */
public class StartTest extends AppTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rememberedSubscriberReachesTheMainScreen() throws Exception {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        // The server keeps the e-mail of the last login request whatever its outcome, so this
        // proves the remembered credentials were sent without the test typing anything.
        assertEquals("subscriber@example.com", server.getLastLoginEmail());
        assertEquals(4, data().getChannels().size());
        assertTrue(data().isSubscriberUser());
        assertNotNull(text("GUIDE"));
        assertNotNull(MainActivity.getInstanceMainFrame(controller.get()));
        saveScreen("target/screen.png");
    }

    @Test
    public void backendDownShowsServerUnavailable() {
        server.setDown(true);
        launch();
        waitForStatus(22);
        waitForText("Server unavailable");
    }

    @Test
    public void chosenEnvironmentIsRememberedForTheNextStart() {
        server.setDefaultEnvironment("");
        launch();
        // With no preset environment the app must offer a list, and the test waits until it has
        // exactly two rows before reading them.
        waitFor("environment list", () -> !find(ListView.class).isEmpty() && find(ListView.class).get(0).getChildCount() == 2);
        ListView list = find(ListView.class).get(0);
        View staging = null;
        // The staging row is found by the adapter item's name, not by its position, so the order
        // in which the server lists environments does not matter.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("staging".equals(((com.galdemex.sherbet.data.SherbetData.Environment) list.getItemAtPosition(i)).getName()))
                staging = list.getChildAt(i);
        tap(staging);
        waitForStatus(51);
        assertEquals("staging", data().getEnvironment().getName());
        // Besides the in-memory environment, the choice must be written to the default shared
        // preferences under environment_name.
        assertEquals("staging", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("environment_name", ""));
    }

    @Test
    public void optionalUpgradeCanBeSkippedAndForcedCannot() {
        // A required version below the latest is expected to give an optional prompt, one that
        // offers a Skip button.
        server.setVersions("1.0", "2.0");
        launch();
        waitForText("Skip");
        tap(text("Skip"));
        waitForStatus(51);

        // The first activity is destroyed and the field cleared so that the next launch builds a
        // new one against the restarted server.
        controller.pause().stop().destroy();
        controller = null;
        startServer0("2.0", "2.0");
        launch();
        waitForText("Upgrade");
        assertTrue(data().mustUpgrade());
        assertNotNull(text("This app version is not supported any more."));
        // A forced upgrade is checked by the Skip view having zero width: text() still finds the
        // view, but it takes no space.
        assertEquals(0, text("Skip").getWidth());
    }

    /**
     * Stops the running backend and starts it again through the base class, turning any checked
     * failure into an AssertionError so the test needs no try block. The versions are set after
     * the restart, on whatever `server` refers to then.
     */
    private void startServer0(String required, String latest) {
        server.stop();
        try { startServer(); } catch (Exception e) { throw new AssertionError(e); }
        server.setVersions(required, latest);
    }

    @Test
    public void backAtTheTopAsksToCloseAndYesFinishes() {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        // Back is pressed inside the polled condition, so it is repeated on each poll until some
        // alert dialog exists.
        waitFor("the dialog", () -> {
            controller.get().onBackPressed();
            settle();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The close question must be the message of the latest alert, and its positive button must
        // make the activity finish.
        assertEquals("Close Sherbet?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("finish", () -> controller.get().isFinishing());
    }

    @Test
    public void tabsAndSettingsOpenTheirRootPanels() {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        settle();
        assertTrue(top() instanceof ChannelsContentPanel);
        // openTab taps the tab and asserts the type of the top panel, naming the panel actually
        // found when the check fails.
        openTab("WATCHLIST", WatchlistCategoryWrapperContentPanel.class);
        openTab("MOVIES", OnDemandContentPanel.class);
        openTab("SEARCH", SearchContentPanel.class);
        // Tapping SEARCH again while it is already open is expected to make getSelectedTabButtonId
        // return 0.
        tap(tab("SEARCH"));
        settle();
        assertEquals(0, find(MainTabBar.class).get(0).getSelectedTabButtonId());
        // clickMenuItem returns whether the menu item was handled; the next assertion expects item
        // 5 to open Settings.
        assertTrue(shadowOf(controller.get()).clickMenuItem(5));
        assertTrue("Settings opens, not " + top(), top() instanceof SettingsCategoryWrapperContentPanel);
    }

    private void openTab(String tab, Class<? extends ContentPanel> root) {
        tap(tab(tab));
        settle();
        assertTrue(tab + " opens " + root.getSimpleName() + ", not " + top(), root.isInstance(top()));
    }

    /**
     * Looks for a text view with exactly that title whose grandparent is the tab bar and returns
     * its parent, the tab button itself. Equal text elsewhere on the screen is skipped, and no
     * match fails the test.
     */
    private View tab(String title) {
        for (android.widget.TextView view : find(android.widget.TextView.class))
            if (view.getText().toString().equals(title) && view.getParent().getParent() instanceof MainTabBar)
                return (View) view.getParent();
        throw new AssertionError("no tab " + title);
    }

    /**
     * Gives null while the main frame has no panel stack, so assertion messages print null instead
     * of throwing.
     */
    private ContentPanel top() {
        return MainFrame.getInstance().contentPanelStack() != null ? MainFrame.getInstance().contentPanelStack().topPanel() : null;
    }
}
