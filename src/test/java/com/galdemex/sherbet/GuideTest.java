/*
 * Checks the channel guide, channel schedules and programme details against the backend's guide
 * data, signed in through start as the remembered subscriber USER. Guide's static helpers change
 * the server's rewinds, restrictions, recordings and lineup, either before start or while a test
 * runs. Checks read the views found in the window, private fields fetched by part, and the
 * channels held by SherbetData. settled follows each tap that opens or swaps a panel. row waits
 * for a channel row to be shown and for its schedule data to load, because the app takes taps on
 * the row only then.
 */
package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Schedule;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.MainPlayerStatusBar;
import com.galdemex.sherbet.ui.guide.ChannelCategories;
import com.galdemex.sherbet.ui.guide.ChannelScheduleContentPanel;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import backend.Guide;

/** The channel guide, a channel's schedule, programme details, now-playing jumps. */
public class GuideTest extends AppTest {
    /**
     * The same account and password that start remembers, so the server's per-user rewinds and
     * recordings apply to this session.
     */
    static final String USER = "subscriber@example.com";

    private void start() {
        // The preferences are written before launch, so the app signs straight in to status 100.
        remember(USER, "secret1");
        launch();
        waitForStatus(100);
        settled();
    }

    /** Lets the panel animations run out and their endings land. */
    private void settled() {
        settle();
        // Settles, waits until MainActivity no longer blocks the display, then settles again so
        // the animations that start after the unblock also run out.
        waitFor("the panels", () -> !MainActivity.getInstance().m_DisplayBlocked);
        settle();
    }

    private ContentPanel top() {
        return MainFrame.getInstance().contentPanelStack().topPanel();
    }

    /** The guide row of that channel, once shown with its show (the app takes taps on it only then). */
    private ListItem.View row(String channel) {
        // A supplier rather than a found view: each call searches the window again, so rows
        // rebuilt by the list between polls are still found.
        Supplier<Optional<ListItem.View>> shown = () -> find(ListItem.View.class).stream().filter(v -> v.isShown()
            && v.getContentItem() instanceof Channel && ((Channel) v.getContentItem()).title().equals(channel)).findFirst();
        // The row counts only once its channel has either its now-playing schedule or its full
        // schedule loaded.
        waitFor("the row of " + channel, () -> shown.get().map(v -> (Channel) v.getContentItem())
            .filter(c -> c.isNowPlayingScheduleLoaded() || c.isScheduleLoaded()).isPresent());
        return shown.get().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T part(Object owner, String field) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class's own fields, so a field inherited from
        // a superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static int imageOf(ImageView view) {
        // Returns 0 when no image is set; otherwise it returns the drawable resource id that
        // Robolectric recorded when the drawable was created.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void tapTab(String title) {
        // Unlike text, this needs an exact, shown match. It taps the parent of every such label,
        // and if none is found it taps nothing and does not fail.
        for (android.widget.TextView view : find(android.widget.TextView.class))
            if (view.getText().toString().equals(title) && view.isShown())
                tap((View) view.getParent());
        settled();
    }

    @Test
    public void guideShowsRowsByCategoryAndRemembersTheChoice() throws Exception {
        long now = System.currentTimeMillis();
        // Gives service 5003 a 24-hour and a primetime rewind starting an hour ago.
        Guide.setRewind(server, USER, 5003, new Date(now - 3600000L), new Date(now - 3600000L));
        // Marks channel 102 restricted on phone and tablet, which its row shows with the
        // restricted indicator and the unavailable-for-mobile message.
        Guide.setRestricted(server, 102, "phone", "tablet");
        // Two recordings on channel 101, one now and one 1800000 ms (30 minutes) later, give the
        // news row the recording-available indicator.
        Guide.addRecording(server, USER, 101, now);
        Guide.addRecording(server, USER, 101, now + 1800000L);
        start();
        ListItem.View news = row("Galdemex News");
        ImageView logo = part(news, "m_IconView");
        // The logo is fetched from the server's image path, and the show line reads either
        // "Started …" or "Just started".
        waitFor("the news logo and show", () -> logo.getDrawable() != null && (text("Started ") != null || text("Just started") != null));
        assertTrue(server.getRequests().contains("GET /images/channels/gnews.png"));
        assertEquals(R.drawable.indicator_recording_available, imageOf(part(news, "m_RecordingIndicatorView")));
        assertEquals(R.drawable.indicator_channel_restricted, imageOf(part(row("Sherbet Sports"), "m_ChannelIndicatorView")));
        assertNotNull(text("Sorry, unavailable for mobile viewing"));
        assertEquals(R.drawable.indicator_channel_rewinds, imageOf(part(row("Family Channel"), "m_ChannelIndicatorView")));

        tapText("ALL CHANNELS");
        settled();
        tapText("Rewind");
        settled();
        assertNotNull(text("REWIND CHANNELS"));
        // Choosing Rewind stores category 1 under channel_category, and the category headers such
        // as NEWS go away.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("channel_category", -1));
        assertNull(text("NEWS"));
        // Switching to another tab and back must keep the chosen category.
        tapTab("MOVIES");
        tapTab("GUIDE");
        assertNotNull(text("REWIND CHANNELS"));
        row("Family Channel");

        // the app's first update-status check is the one later checks are compared with
        waitFor("the first update status", () -> server.countRequests("GET /v3/user/update_status.json") > 0);
        // Called with no channels, this empties the server lineup. The next status check then
        // empties the app's channels, and the guide shows the not-subscribed message after the tab
        // is rebuilt.
        Guide.setLineup(server);
        data().checkUpdateStatus();
        waitFor("the empty lineup", () -> data().getChannels().isEmpty());
        tapTab("MOVIES");
        tapTab("GUIDE");
        waitForText("You are not subscribed to any channels...");
    }

    @Test
    public void channelScheduleOpensFromTheIconAndLoadsEachDay() throws Exception {
        start();
        // Tapping the icon opens the channel's schedule panel, while tapping the text layer opens
        // the programme details.
        tap(part(row("Sherbet Sports"), "m_IconLayer"));
        settled();
        ChannelScheduleContentPanel panel = (ChannelScheduleContentPanel) top();
        waitFor("the schedule", () -> panel.m_Channel.isScheduleLoaded() && text("TODAY") != null);
        tapText("TODAY");
        settled();
        tapText("TOMORROW");
        settled();
        GregorianCalendar day = Utils.getCurrentCalendar();
        // Midnight two days ahead. The calendar is lenient, so the day rolls over the month: on 31
        // January this gives 2 February.
        day = new GregorianCalendar(day.get(GregorianCalendar.YEAR), day.get(GregorianCalendar.MONTH), day.get(GregorianCalendar.DAY_OF_MONTH) + 2);
        // The ListView is taken as a direct child of the schedule panel.
        android.widget.ListView list = find(android.widget.ListView.class).stream().filter(v -> v.getParent() == panel).findFirst().get();
        int rows = list.getAdapter().getCount();
        // Clears the log so that the one request made by the day tap is the only request recorded.
        server.clearRequests();
        tapText(Utils.formatScheduleStartDisplayDate(day.getTime()).toUpperCase());
        // That day adds 24 rows, one request for 24 hours from that date on channel 102.
        waitFor("that day's airings", () -> list.getAdapter().getCount() == rows + 24);
        assertEquals(List.of("GET /cms/publish3/channel/schedule/24/" + Utils.formatScheduleDate(day.getTime()) + "/1/102.json"), server.getRequests());
    }

    @Test
    public void programmeDetailsShowCastAndTheRestriction() throws Exception {
        // With channel 101 restricted, its details show the mobile message and no Watch button.
        Guide.setRestricted(server, 101, "phone", "tablet");
        start();
        tap(part(row("Galdemex News"), "m_TextLayer"));
        settled();
        ProgramDetailContentPanel panel = (ProgramDetailContentPanel) top();
        waitFor("the details", () -> panel.m_ScheduleItemDetail != null && text("CAST") != null);
        assertEquals(panel.m_ScheduleItem.title(), panel.m_ScheduleItemDetail.title());
        // The details come from the asset info request for the item's guid, and every cast name
        // must appear as text.
        assertTrue(server.getRequests().contains("GET /cms/publish3/asset/info/" + panel.m_ScheduleItem.guid() + ".json"));
        assertFalse(panel.m_ScheduleItemDetail.cast().isEmpty());
        for (String name : panel.m_ScheduleItemDetail.cast())
            assertNotNull(name, text(name));
        assertNotNull(text("Ida Marsh"));
        assertNotNull(text("Sorry, unavailable for mobile viewing"));
        assertNull(text("Watch"));
        // When the long description is no longer than the short one, the ABOUT THIS SHOW section
        // is left out.
        assertNull("the long description is the short one", text("ABOUT THIS SHOW"));
        // The programme picture is asked for under the resized images/programmes/s path.
        waitFor("the resized picture", () -> server.getRequests().stream().anyMatch(r -> r.startsWith("GET /images/programmes/s/")));
    }

    @Test
    public void programmeDetailsShowTheLongerDescriptionAndACastNameFindsTheirAirings() throws Exception {
        start();
        tap(part(row("Family Channel"), "m_TextLayer"));
        settled();
        ProgramDetailContentPanel panel = (ProgramDetailContentPanel) top();
        waitFor("the details", () -> panel.m_ScheduleItemDetail != null && text("CAST") != null);
        assertNotNull(text("ABOUT THIS SHOW"));
        assertNotNull(text(panel.m_ScheduleItemDetail.description()));
        String name = panel.m_ScheduleItemDetail.cast().get(0);
        // Tapping a cast name opens a search group. Its list must contain the "EXISTING Airings"
        // entry, and the person's airings are fetched exactly once.
        tapText(name);
        settled();
        assertTrue(top() instanceof com.galdemex.sherbet.ui.search.SearchGroupContentPanel);
        waitFor("that person's airings", () -> find(android.widget.ListView.class).stream().anyMatch(list -> list.isShown()
            && java.util.stream.IntStream.range(0, list.getCount()).anyMatch(i -> "EXISTING Airings".equals(list.getItemAtPosition(i)))));
        assertEquals(1, server.countRequests("GET /v3/user/schedule/people/airings.json"));
        assertFalse(text("No search items.").isShown());
    }

    @Test
    public void nowPlayingTitleOpensDetailsAndChannelOpensSchedule() {
        start();
        // Channel 104 is played, so the status bar's content becomes its current ScheduleItem.
        Channel cinema = data().getChannels().channelWithMoveId(104);
        MainFrame.getInstance().play(cinema);
        MainPlayerStatusBar bar = find(MainPlayerStatusBar.class).get(0);
        waitFor("the playing show", () -> bar.getContentSource() instanceof ScheduleItem);
        // The title button opens the details of the playing item (same guid), and the channel
        // button opens that channel's schedule.
        tap(bar.m_ProgramTitleButton);
        settled();
        assertTrue(top() instanceof ProgramDetailContentPanel);
        assertEquals(bar.getContentSource().guid(), ((ProgramDetailContentPanel) top()).m_ScheduleItem.guid());
        tap(bar.m_ProgramChannelButton);
        settled();
        assertTrue(top() instanceof ChannelScheduleContentPanel);
        assertEquals(cinema, ((ChannelScheduleContentPanel) top()).m_Channel);
    }

    /** Chunks of page_hours_max from the rewind start to midnight after tomorrow, then primetime. */
    @Test
    public void scheduleLoadsInChunksFromTheRewindStartThenPrimetime() throws Exception {
        start();
        Channel cinema = data().getChannels().channelWithMoveId(104);
        // The JSON uses bare keys and single quotes, which the org.json parser accepts. Service
        // 5004 gets both rewinds 30 hours back, which moves the schedule start earlier.
        data().getChannels().applyRewinds(new JSONArray("[{prg_svc_id:5004, '24hour_rewind':'" + iso(-30) + "', primetime_rewind:'" + iso(-30) + "'}]"));
        Date start = cinema.getScheduleStart(), end = cinema.getScheduleEnd();
        server.clearRequests();
        cinema.loadSchedule();
        waitFor("the schedule", cinema::isScheduleLoaded);
        List<String> requests = new ArrayList<>(server.getRequests());
        // Keeps only the requests for channel 104.
        requests.removeIf(r -> !r.endsWith("/1/104.json"));
        // Every request but the last must be a chunk of at most 12 hours starting where the
        // previous one ended. With 30 hours to cover, the chunks are 12, 12 and 6, and the hours
        // must then come to 0.
        long at = start.getTime(), hours = (end.getTime() - at) / 3600000L;
        for (String request : requests.subList(0, requests.size() - 1)) {
            int chunk = (int) Math.min(12, hours);
            assertEquals("GET /cms/publish3/channel/schedule/" + chunk + "/" + Utils.formatScheduleDate(new Date(at)) + "/1/104.json", request);
            at += chunk * 3600000L;
            hours -= chunk;
        }
        assertEquals(0, hours);
        // The last request fetches primetime. It adds a primetime item that starts before the
        // regular window, and it must sort first.
        assertTrue(requests.get(requests.size() - 1).startsWith("GET /cms/publish3/channel/schedule_prime/v2/"));
        Schedule schedule = cinema.getSchedule();
        assertTrue(schedule.get(0).primetime() && schedule.get(0).startTime().before(start));
        for (int i = 1; i < schedule.size(); i++)
            assertTrue(schedule.get(i - 1).startTime().before(schedule.get(i).startTime()));
        assertNotNull(cinema.getCurrentScheduleItem());
    }

    /** Rewinds by prg_svc_id; the Rewind category and the category rows follow them. */
    @Test
    public void rewindsApplyByServiceIdAndCategoriesFilterTheRows() throws Exception {
        start();
        Channel news = data().getChannels().channelWithMoveId(101), kids = data().getChannels().channelWithMoveId(103);
        ChannelCategories categories = new ChannelCategories();
        // Before any rewind, the Rewind category is missing from the list and reported
        // unavailable.
        assertEquals(List.of(0, 2, 3, 4, 5, 6, -2, -3), new ArrayList<>(categories.getCategoriesList()));
        assertFalse(ChannelCategories.CategoryAvailable(ChannelCategories.Rewind));

        kids.loadSchedule();
        waitFor("the kids' schedule", kids::isScheduleLoaded);
        String earlier = iso(-2);
        // An entry whose prg_svc_id is not a number and that has no dates is skipped. The 5003
        // entry gives the kids channel both rewinds and marks its loaded schedule stale, so it
        // must load again.
        data().getChannels().applyRewinds(new JSONArray("[{prg_svc_id:'x'}, {prg_svc_id:5003, '24hour_rewind':'" + earlier
            + "', primetime_rewind:'" + iso(-1) + "'}]"));
        assertTrue(kids.hasRewind() && kids.hasPrimetimeRewind() && !news.hasRewind() && !kids.isScheduleLoaded());
        // iso cuts to whole seconds, so the parsed rewind formats back to exactly the same string.
        assertEquals(earlier, iso(kids.rewind_24hour()));
        assertEquals(kids.rewind_24hour(), kids.rewindDate());
        assertTrue(ChannelCategories.CategoryAvailable(ChannelCategories.Rewind));
        assertEquals("Kids", categories.getDisplayCategoryName(4));

        // The server now holds a rewind for 5001 only. Reloading replaces the applied rewinds, so
        // news gains one and kids loses its own.
        Guide.setRewind(server, USER, 5001, new Date(), new Date());
        data().reloadChannelRewinds();
        waitFor("the server's rewinds", () -> news.hasRewind() && !kids.hasRewind());
        tapText("ALL CHANNELS");
        settled();
        tapText("Family");
        settled();
        assertNotNull(text("FAMILY CHANNELS"));
        List<String> rows = new ArrayList<>();
        for (ListItem.View v : find(ListItem.View.class))
            if (v.isShown() && v.getContentItem() instanceof Channel)
                rows.add(((Channel) v.getContentItem()).title());
        // The Family category shows only the Family Channel row.
        assertEquals(List.of("Family Channel"), rows);
    }

    private static String iso(int hours) {
        // Milliseconds are cut off (now / 1000 * 1000) because the format has none. hours *
        // 3600000L is computed in long, so -30 gives 30 hours earlier without int overflow.
        return iso(new Date(System.currentTimeMillis() / 1000 * 1000 + hours * 3600000L));
    }

    private static String iso(Date date) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Formatted in UTC with a literal Z, so the string does not depend on the machine's time
        // zone.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
