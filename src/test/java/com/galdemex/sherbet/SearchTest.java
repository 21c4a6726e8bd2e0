/*
 * Tests the search panel as a subscriber and as a guest: timed and keyed searches, paging, search
 * groups, people, recent searches and result grouping. subscriber() or guest() launches the app
 * and calls openSearch(), which stores the search field in edit. Every search, type and status
 * check relies on that field. Taps that open a panel go through tapRow(), which waits out the
 * panel's slide with slide(). Tests check the server's request counts and the recent_searches
 * preference alongside the screen.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.MainTabBar;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.search.SearchContentPanel;
import com.galdemex.sherbet.ui.search.SearchGroupContentPanel;
import com.galdemex.sherbet.ui.startup.SplashPanel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Search;

/** Search, and a search group, for a subscriber and a guest. */
public class SearchTest extends AppTest {
    /**
     * Set by openSearch(), so subscriber() or guest() must run before any search.
     */
    private EditText edit;

    private void subscriber() {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        openSearch();
    }

    /** A guest, started with BROWSE on the splash. */
    private void guest() {
        launch();
        waitForStatus(51);
        // Matches the splash button whose id equals the BROWSE ordinal. The wait and the tap share
        // it so both find the same button.
        java.util.function.Predicate<Button> browse = b -> b.getParent() instanceof SplashPanel && b.getId() == Startup.ActionType.BROWSE.ordinal();
        waitFor("BROWSE", () -> find(Button.class).stream().anyMatch(browse));
        tap(find(Button.class).stream().filter(browse).findFirst().get());
        waitForStatus(100);
        // A guest's searches go to the /lurker endpoints counted by the guest tests.
        assertTrue(data().isLurkerUser());
        openSearch();
    }

    private void openSearch() {
        settle();
        // The SEARCH label's grandparent is the tab bar. Its parent is the clickable tab, so the
        // parent is tapped.
        for (TextView view : find(TextView.class))
            if (view.getText().toString().equals("SEARCH") && view.getParent().getParent() instanceof MainTabBar)
                tap((View) view.getParent());
        settle();
        assertTrue(top() instanceof SearchContentPanel);
        // The search field is found by its hint, not its position.
        edit = find(EditText.class).stream().filter(e -> "SEARCH".contentEquals(e.getHint())).findFirst().get();
    }

    /** Types the text, presses the Search key and returns the status once the search is done. */
    private String search(String text) {
        type(edit, text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the status ends with the quoted, trimmed text and no longer starts with
        // SEARCHING. For example, search("harbour") ends on something like `N RESULTS FOR
        // "harbour"`.
        waitFor("the search for " + text, () -> status().endsWith("\"" + text.trim() + "\"") && !status().startsWith("SEARCHING"));
        return status();
    }

    private String status() {
        TextView label = text("");
        // When several labels hold ` FOR "`, the last one found wins.
        for (TextView view : find(TextView.class))
            if (view.getText().toString().contains(" FOR \"")) label = view;
        return label.getText().toString();
    }

    private ContentPanel top() {
        return MainFrame.getInstance().contentPanelStack().topPanel();
    }

    /** The shown row with this title, after scrolling the lists to their end if asked. */
    private View row(String title, boolean end) {
        // With end set, each poll scrolls every shown list that can still move by its height minus
        // one, so successive views overlap. The poll returns false while any list moved, so the
        // title is looked for only at the end.
        waitFor("row " + title, () -> {
            boolean more = false;
            for (ListView list : find(ListView.class))
                if (end && list.isShown() && list.canScrollVertically(1)) {
                    list.scrollListBy(list.getHeight() - 1);
                    more = true;
                }
            settle();
            if (more) return false;
            return find(TextView.class).stream().anyMatch(v -> v.isShown() && v.getText().toString().equals(title));
        });
        View found = null;
        for (TextView view : find(TextView.class))
            if (view.isShown() && view.getText().toString().equals(title))
                found = view.hasOnClickListeners() ? view : (View) view.getParent();
        return found;
    }

    private void tapRow(String title, boolean end) {
        tap(row(title, end));
        slide();
    }

    /** Plays the display's part while a panel slides: draws frames as time passes, until the slide is over. */
    private void slide() {
        View screen = controller.get().getWindow().getDecorView();
        // One bitmap the size of the screen is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("the slide", () -> {
            screen.draw(canvas);
            // Each poll draws, then advances the main looper by 100 ms, until the activity no
            // longer blocks the display.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !MainActivity.getInstance().m_DisplayBlocked;
        });
    }

    /** The headings of the shown search group, in list order. */
    private java.util.List<Object> headings() {
        java.util.List<Object> headings = new java.util.ArrayList<>();
        for (ListView list : find(ListView.class))
            for (int i = 0; list.isShown() && i < list.getCount(); i++)
                if (list.getItemAtPosition(i) instanceof String) headings.add(list.getItemAtPosition(i));
        return headings;
    }

    /** The count the heading gives for the query, else 0. */
    private int results(String query) {
        for (android.widget.TextView view : find(android.widget.TextView.class)) {
            String text = view.getText().toString();
            // Only a count before " RESULTS FOR" is read. "36 RESULTS FOR \"a\"" gives 36, while
            // "NO RESULTS" and the singular "1 RESULT" both give 0.
            if (text.endsWith(" RESULTS FOR \"" + query + "\"") && Character.isDigit(text.charAt(0)))
                return Integer.parseInt(text.substring(0, text.indexOf(' ')));
        }
        return 0;
    }

    private void back() {
        controller.get().onBackPressed();
        slide();
    }

    @Test
    public void typedTextSearchesAfterAPauseAndPagesWithMoreAndBack() {
        subscriber();
        // Typing without the Search key still searches, after a pause.
        type(edit, "a");
        // the count follows the stand-in's data: more than one page of 35
        waitFor("the results for a", () -> results("a") > 35);
        int n = results("a");
        tapRow("More...", true);
        // More... loads page 2, labelled "36 .. n of n". ...Back reloads page 1, so three requests
        // are made in all: one per page shown.
        row("36 .. " + n + " of " + n, true);
        tapRow("...Back", true);
        row("1 .. 35 of " + n, true);
        assertEquals(3, server.countRequests("GET /v3/user/search.json"));
        assertEquals("NO RESULTS FOR \"zzz\"", search("zzz"));
        // Blank text with the Search key shows the recent searches instead of searching.
        type(edit, "  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText("RECENT SEARCHES");
        // Only "a" is kept. The search with no results is not stored.
        assertEquals("a", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("recent_searches", ""));
        row("a", false);
    }

    @Test
    public void guestSearchOpensALoneOnDemandTitleAtOnce() {
        guest();
        assertEquals("1 RESULT FOR \"big box\"", search("big box"));
        assertEquals(1, server.countRequests("GET /lurker/v3/search.json"));
        // The lone result opens its on-demand detail directly.
        tapRow("Puzzle Pals: The Big Box", false);
        assertTrue(top() instanceof OnDemandDetailContentPanel);
        waitForText("A thousand pieces.");
    }

    @Test
    public void searchGroupListsExistingAndUpcomingAiringsAndOpensTheirDetails() {
        subscriber();
        search("harbour");
        tapRow("Harbour Lights", false);
        assertTrue(top() instanceof SearchGroupContentPanel);
        waitFor("the sections", () -> !headings().isEmpty());
        assertEquals(java.util.Arrays.asList("EXISTING Airings", "UPCOMING Airings", "Movie"), headings());
        // The first match is an airing and opens the program detail. After going back, scrolling
        // to the end makes the last match the movie, which opens the on-demand detail.
        tapRow("Harbour Lights", false);
        assertTrue(top() instanceof ProgramDetailContentPanel);
        back();
        tapRow("Harbour Lights", true);
        assertTrue(top() instanceof OnDemandDetailContentPanel);
    }

    @Test
    public void guestOpensAPersonAndANameTappedInADetail() {
        guest();
        assertEquals("1 RESULT FOR \"patel\"", search("patel"));
        tapRow("Dev Patel-Ng", false);
        waitFor("the sections", () -> !headings().isEmpty());
        assertEquals(1, server.countRequests("GET /lurker/v3/schedule/people/airings.json"));
        tapRow("Harbour Lights", true);
        assertTrue(top() instanceof OnDemandDetailContentPanel);
        // A name tapped in the detail opens a person group. For this one the server has no items,
        // and recordings are asked once.
        tapRow("Eva Lind", false);
        assertTrue(top() instanceof SearchGroupContentPanel);
        row("No search items.", false);
        assertEquals(1, server.countRequests("GET /lurker/v3/schedule/people/recordings.json"));
    }

    @Test
    public void recentSearchesKeepTheLastTenOnceEach() {
        subscriber();
        // Twelve searches with eleven distinct names when case is ignored. REPORT replaces report
        // at the front, goal, now the oldest, falls out, and ten stay, newest first and
        // tab-separated.
        for (String s : new String[] {"report", "goal", "room", "time", "pals", "kites", "orbit", "lights", "watch", "desk", "brief", "REPORT"})
            assertTrue(s, search(s).contains("RESULT"));
        type(edit, "");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText("RECENT SEARCHES");
        assertEquals("REPORT\tbrief\tdesk\twatch\tlights\torbit\tkites\tpals\ttime\troom",
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("recent_searches", ""));
        // Tapping a recent entry searches it again.
        tapRow("brief", false);
        waitForText("1 RESULT FOR \"brief\"");
    }

    @Test
    public void resultsAreGroupedByResourceClass() {
        // The recording is added before launch so this search finds it.
        Search.addRecording(server, "subscriber@example.com", "The Long Orbit");
        subscriber();
        assertEquals("1 RESULT FOR \"orbit\"", search("orbit"));
        row(" 1 Recording", false);
        row("Available for rent", false);
        tapRow("The Long Orbit", false);
        waitFor("the sections", () -> !headings().isEmpty());
        assertEquals(java.util.Arrays.asList("EXISTING Airings", "UPCOMING Airings", "EXISTING Recording", "Movie"), headings());
        // Opening the group asks each franchise endpoint once.
        for (String c : new String[] {"airings", "recordings", "vod"})
            assertEquals(c, 1, server.countRequests("GET /v3/user/schedule/franchise/" + c + ".json"));
    }
}
