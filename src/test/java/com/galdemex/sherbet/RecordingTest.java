/*
 * Exercises recording end to end: rules are created on the server before launch, then each test
 * opens guide details or Watchlist panels, taps command buttons and popup rows, answers confirm
 * dialogs, and checks both the app's data model and what is on screen. The helpers walk the
 * window's view tree, plus the latest popup while it is showing, and match command buttons by
 * title and subtitle. They wait on the content panel stack, so each step acts only once a slide
 * has ended and the expected panel is on top. The last tests check the Recordings and
 * RecordingRule models directly, and the alert shown when the server is down.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdemex.sherbet.data.*;
import com.galdemex.sherbet.ui.*;
import com.galdemex.sherbet.ui.controls.CommandButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.guide.ChannelsContentPanel;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.watchlist.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Recording rules, recordings, their lists and details, and the recording space. */
public class RecordingTest extends AppTest {
    /** A rule the stand-in holds, for the airing that many programmes from the one on now. */
    private int rule(String type, int channel, int slots) throws Exception {
        // Returns the id of the new rule; negative slots choose earlier airings, so -1 is the one
        // before the programme on now.
        return backend.Recording.record(server, "subscriber@example.com", type, channel, slots);
    }

    private void start() {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        settle();
    }

    private ContentPanel top() {
        // The panel on top of the main frame's stack.
        return MainFrame.getInstance().contentPanelStack().topPanel();
    }

    /** Waits out the panel slide (it ends on a timer) until a panel of that type is on top. */
    private void waitTop(Class<? extends ContentPanel> type) {
        ContentPanelStack stack = MainFrame.getInstance().contentPanelStack();
        // Both must hold: the right type on top, and the stack's child views matching its panel
        // count, which is the sign the slide has ended.
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && stack.getChildCount() == stack.getPanelCount());
        settle();
    }

    private static List<View> views(View v) {
        return views(v, new ArrayList<>());
    }

    /**
     * Depth-first, parent before its children, appending to out; a view that is not a group adds
     * only itself.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The shown command button, or the popup row with that subtitle. */
    private TextButtonControl button(String title, String sub) {
        // Option rows can sit in a popup, so a popup that is showing is searched as well as the
        // window.
        List<View> all = views(controller.get().getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) views(popup.getContentView(), all);
        for (View v : all)
            if (v instanceof TextButtonControl && v.isShown() && title.equals(((TextButtonControl) v).getTitle().toString())
                    && (sub == null || v instanceof CommandButtonControl && sub.equals(((CommandButtonControl) v).getSubTitle())))
                return (TextButtonControl) v;
        return null;
    }

    private void command(String title, String sub) {
        // Looks the button up again after the wait, in case the view was replaced.
        waitFor(title, () -> button(title, sub) != null);
        tap(button(title, sub));
        settle();
    }

    private boolean checked(String title, String sub) {
        // A row counts as checked when any view under it is an ImageView; a missing button throws
        // here.
        return views(button(title, sub)).stream().anyMatch(v -> v instanceof ImageView);
    }

    private void confirm(String message) {
        // Fails unless the latest alert's message matches, then presses its positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void back(Class<? extends ContentPanel> type) {
        controller.get().onBackPressed();
        waitTop(type);
    }

    private void tab(String title) {
        // A tab label sits two levels inside the MainTabBar, and the tap goes to the label's
        // parent.
        for (TextView view : find(TextView.class))
            if (view.getText().toString().equals(title) && view.getParent().getParent() instanceof MainTabBar)
                tap((View) view.getParent());
        // Any panel type passes here, so this only waits for the slide to end.
        waitTop(ContentPanel.class);
    }

    /** The shown text of the top panel that starts so. */
    private TextView label(String start) {
        // Prefix match among the shown texts of the top panel only, so panels beneath are ignored.
        for (View v : views(top()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        return null;
    }

    private void shown(String start) {
        waitFor(start, () -> label(start) != null);
    }

    /** Picks a Watchlist category from the chooser its heading opens. */
    private void category(String heading, String name) {
        // The heading's parent opens the chooser; a null name stops there, leaving the chooser on
        // top.
        tap((View) label(heading).getParent());
        waitTop(CategoriesContentPanel.class);
        if (name != null) tap((View) label(name).getParent());
        if (name != null) waitTop(WatchlistCategoryWrapperContentPanel.class);
    }

    private View row(int index) {
        // The first shown ListView in the top panel; getChildAt gives null past the last row laid
        // out, which ends rows().
        return ((ListView) views(top()).stream().filter(v -> v instanceof ListView && v.isShown()).findFirst().get()).getChildAt(index);
    }

    /** Each row of the list, its texts joined by ", ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            StringBuilder row = new StringBuilder();
            for (View t : views(row(i)))
                if (t instanceof TextView && ((TextView) t).getText().length() > 0) row.append(row.length() > 0 ? ", " : "").append(((TextView) t).getText());
            rows.add(row.toString());
        }
        return rows;
    }

    private String nowOnFirstChannel() {
        Channel c = data().getChannels().get(0);
        ScheduleItem item = c.getNowPlayingSchedule().getCurrentItem(c.getCurrentDateTime());
        // Null until the first channel's now-playing schedule has an item for the current time.
        return item != null ? item.title() : null;
    }

    /** The text layer (the tap target) of the first channel's guide row; the recording indicator follows it. */
    private View guideLayer() {
        waitFor("the programme on now", () -> nowOnFirstChannel() != null && label(nowOnFirstChannel()) != null);
        ViewGroup row = (ViewGroup) label(nowOnFirstChannel()).getParent();
        View layer = null;
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i).hasOnClickListeners() && !(row.getChildAt(i) instanceof TextView)) layer = row.getChildAt(i);
        return layer;
    }

    private boolean recordedIndicator() {
        ViewGroup row = (ViewGroup) guideLayer().getParent();
        // The indicator is the child right after the layer, and it counts only when its drawable
        // shares constant state with the recording-available drawable.
        android.graphics.drawable.Drawable shown = ((ImageView) row.getChildAt(row.indexOfChild(guideLayer()) + 1)).getDrawable();
        return shown != null && shown.getConstantState() == controller.get().getDrawable(R.drawable.indicator_recording_available).getConstantState();
    }

    private void openNow() {
        tap(guideLayer());
        waitTop(ProgramDetailContentPanel.class);
    }

    @Test
    public void recordAProgrammeThenItsSeriesThenTurnItOff() {
        start();
        openNow();
        command("Record", null);
        // With no rule yet, the OFF row is the checked one.
        assertTrue(checked("RECORD", " / OFF"));
        // Choosing this episode alone creates one rule and one recording.
        command("RECORD THIS EPISODE", " / THIS ONLY");
        waitFor("the recording", () -> data().getRecordings().size() == 1 && data().getRecordingRules().size() == 1);
        back(ChannelsContentPanel.class);
        assertTrue(recordedIndicator());
        openNow();
        command("Record", null);
        assertTrue(checked("RECORD THIS EPISODE", " / THIS ONLY"));
        command("RECORD SERIES", " / ALL EPISODES");
        // Choosing the series changes the one rule's type to All rather than adding a second rule.
        waitFor("the series", () -> data().getRecordingRules().get(0).getType() == RecordingRule.Type.All);
        command("Record", null);
        // With a series rule, the single-episode row is no longer offered.
        assertNull(button("RECORD THIS EPISODE", " / THIS ONLY"));
        assertTrue(checked("RECORD SERIES", " / ALL EPISODES"));
        command("RECORD", " / OFF");
        confirm("Are you sure you want to stop this recording?");
        waitFor("no recordings", () -> data().getRecordings().isEmpty() && data().getRecordingRules().isEmpty());
        command("Record", null);
        assertTrue(checked("RECORD", " / OFF"));
        back(ChannelsContentPanel.class);
        assertFalse(recordedIndicator());
    }

    @Test
    public void keepDeleteAndRestoreARecording() throws Exception {
        // A series rule on channel 101 from the programme on now, so its details offer Delete.
        rule("all", 101, 0);
        start();
        openNow();
        String guid = ((ProgramDetailContentPanel) top()).m_ScheduleItem.guid();
        command("Delete", null);
        assertTrue(checked("DELETE", " / WHEN SPACE IS NEEDED"));
        command("DELETE", " / NEVER");
        // NEVER makes the recording no longer deletable; NOW removes it after confirmation, and
        // Restore brings it back under the same schedule guid.
        waitFor("kept", () -> !data().getRecordings().recordingWithScheduleGuid(guid).deletable());
        command("Delete", null);
        assertTrue(checked("DELETE", " / NEVER"));
        command("DELETE", " / NOW");
        confirm("Are you sure you want to delete this episode?");
        waitFor("deleted", () -> data().getRecordings().recordingWithScheduleGuid(guid) == null);
        command("Restore", null);
        command("EPISODE SKIPPED", " / RESTORE RECORDING");
        waitFor("restored", () -> data().getRecordings().recordingWithScheduleGuid(guid) != null);
        waitFor("Delete again", () -> button("Delete", null) != null);
    }

    @Test
    public void watchlistOpensOnRecordingsAndRemembersTheChosenCategory() {
        start();
        tab("WATCHLIST");
        shown("You don't have any existing recordings in your library.");
        category("RECORDINGS", "Scheduled Recordings");
        shown("You don't have any scheduled recordings in your library.");
        ContentPanel first = top();
        tab("GUIDE");
        tab("WATCHLIST");
        // Returning to the tab gives a new panel instance, yet it opens on the category chosen
        // before.
        assertNotEquals(first, top());
        shown("SCHEDULED RECORDINGS");
        shown("You don't have any scheduled recordings in your library.");
    }

    @Test
    public void existingRecordingsAreGroupedBySeriesNewestFirst() throws Exception {
        rule("all", 101, 0);
        rule("this", 102, -1);
        start();
        // leaving the guide cancels the now-playing loads under way
        waitFor("the programme on now", () -> nowOnFirstChannel() != null);
        tab("WATCHLIST");
        String text = String.join("\n", rows());
        // Two groups, newest first: the series on 101 with 3 recordings, then the single earlier
        // airing on 102 with 1.
        assertTrue(text, text.matches(nowOnFirstChannel() + ", Galdemex News, 3\n.+, Sherbet Sports, 1"));
    }

    @Test
    public void scheduledRecordingsAreListedByWeek() throws Exception {
        rule("this", 101, 1);
        rule("this", 103, 7 * 48);
        rule("this", 102, -1);
        start();
        tab("WATCHLIST");
        category("RECORDINGS", "Scheduled Recordings");
        List<String> rows = rows();
        String text = String.join("\n", rows);
        // The next airing falls this week, the one 7 * 48 programmes on falls next week, and a
        // rule with only a past airing has no upcoming recording.
        assertTrue(text, text.matches("THIS WEEK\n.+ on Galdemex News\nNEXT WEEK\n.+ on Family Channel\nNO UPCOMING RECORDING\n.+, Sherbet Sports"));
    }

    @Test
    public void aRecordedSeriesRuleChangesItsEpisodesOpenAndItStops() throws Exception {
        rule("all", 101, 0);
        start();
        tab("WATCHLIST");
        tap(row(0));
        waitTop(WatchlistRecordingsFranchiseContentPanel.class);
        shown("RECORD ALL EPISODES");
        // The leading spaces are part of the shown text.
        shown("   / 3 episodes from Galdemex News");
        command("RECORD", null);
        assertNull(button("RECORD THIS EPISODE", " / THIS ONLY"));
        // NEW EPISODES ONLY changes the heading to RECORD NEW EPISODES; row 1 is the EPISODES
        // heading, so row 2 is the first episode.
        command("RECORD SERIES", " / NEW EPISODES ONLY");
        shown("RECORD NEW EPISODES");
        assertEquals("EPISODES", rows().get(1));
        tap(row(2));
        waitTop(WatchlistRecordingDetailContentPanel.class);
        back(WatchlistRecordingsFranchiseContentPanel.class);
        command("RECORD", null);
        command("RECORD", " / OFF");
        confirm("Are you sure you want to stop this recording?");
        waitTop(WatchlistCategoryWrapperContentPanel.class);
        shown("You don't have any existing recordings in your library.");
    }

    @Test
    public void aRecordingShowsItsDetailsAndCommandsAndAScheduledOneCanBeSkipped() throws Exception {
        rule("this", 102, -1);
        rule("this", 101, 1);
        start();
        tab("WATCHLIST");
        tap(row(0));
        waitTop(WatchlistRecordingDetailContentPanel.class);
        for (String command : new String[] {"Watch", "Record", "Delete"})
            waitFor(command, () -> button(command, null) != null);
        shown("Season 1, Episode ");
        back(WatchlistCategoryWrapperContentPanel.class);
        category("RECORDINGS", "Scheduled Recordings");
        // Row 0 is a heading, so row 1 is the first scheduled recording.
        tap(row(1));
        waitTop(WatchlistRecordingDetailContentPanel.class);
        command("Skip", null);
        command("SKIP THIS EPISODE", null);
        confirm("Are you sure you want to skip this episode?");
        waitTop(WatchlistCategoryWrapperContentPanel.class);
        waitFor("the list without it", () -> rows().size() == 2);
        assertEquals("NO UPCOMING RECORDING", rows().get(0));
    }

    @Test
    public void recordingSpaceShowsTheHoursAndItsBar() throws Exception {
        // With 10 hours and 2.5 remaining, the filled bar must be 75 % of the background's width,
        // truncated by the int cast.
        backend.Recording.setSpace(server, "subscriber@example.com", 10, 4);
        rule("all", 101, 0);
        start();
        tab("WATCHLIST");
        category("RECORDINGS", null);
        shown("10 hrs of space / 2.5 hrs remain");
        RecordingsSpaceView space = (RecordingsSpaceView) label("10 hrs").getParent();
        assertTrue(space.m_ProgressFgView.getWidth() > 0);
        assertEquals((int) (0.75f * space.m_ProgressBgView.getWidth()), space.m_ProgressFgView.getWidth());
    }

    @Test
    public void rulesCoverTheirRecordingsWhichArePastOrFutureAndGroupBySeries() throws Exception {
        int series = rule("all", 101, 0), single = rule("this", 102, 1);
        start();
        // Sorts a copy so the order of data().getRecordings() is left alone.
        Recordings copy = new Recordings();
        copy.addAll(data().getRecordings());
        copy.sort(Recording.cmpByDateDesc);
        Recording one = copy.stream().filter(r -> r.recording_rule_id() == single).findFirst().get();
        assertEquals(single, data().getRecordingRules().ruleWithFranchiseGuid(one.franchise_guid()).recording_rule_id());
        assertEquals(RecordingRule.Type.All, data().getRecordingRules().ruleWithFranchiseGuid(copy.get(0).franchise_guid()).getType());
        assertEquals(3, copy.existingCount());
        // A recording is Upcoming until its start and Existing from that exact instant on.
        assertEquals(Recording.TimeStatus.Upcoming, one.getTimeStatus(new Date(one.start_date_time().getTime() - 1)));
        assertEquals(Recording.TimeStatus.Existing, one.getTimeStatus(one.start_date_time()));
        assertTrue(copy.get(0).start_date_time().after(copy.get(copy.size() - 1).start_date_time()));
        // The newest and the oldest both belong to the series, so they compare equal by franchise
        // guid.
        assertEquals(0, Recording.cmpByFranchiseGuidAsc.compare(copy.get(0), copy.get(copy.size() - 1)));
        assertNotEquals(0, Recording.cmpByFranchiseGuidAsc.compare(copy.get(0), one));
        // Removing the series rule's recordings leaves only the single one.
        copy.removeRecordingRuleId(series);
        assertEquals(Arrays.asList(one), copy);
    }

    @Test
    public void aFailedCommandSaysSo() {
        start();
        openNow();
        // With the server down the save fails, and the alert must say so.
        server.setDown(true);
        command("Record", null);
        command("RECORD THIS EPISODE", " / THIS ONLY");
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to save this episode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
