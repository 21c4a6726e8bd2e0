/*
 * Shows the user's recordings as one list: upcoming recordings grouped under week headings,
 * followed by past franchises that have nothing upcoming. buildContent reads all recordings from
 * the shared SherbetData instance and splits them by time status. It groups past recordings by
 * franchise guid and flattens everything into m_ContentList as a mix of String headings and
 * Recording rows. It then switches between the list and the empty-text view. Each row is a
 * RecordingListItemView whose apply stores the Recording and whose update fills and re-lays out
 * its labels; tapping a row goes through onClickRecording, which pushes a detail panel for that
 * row's Recording.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.Recordings;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

public class WatchlistRecordingsScheduledContentPanel extends WatchlistRecordingsBaseContentPanel {

    /**
     * Only the empty-state message is set here; the list, adapter and empty view are inherited
     * from the base panel.
     */
    public WatchlistRecordingsScheduledContentPanel(Context context) {
        super(context);

        // Update empty text view
        m_EmptyTextView.setText("You don't have any scheduled recordings in your library. Browse around and fill up on movie goodness.");
    }

    @Override
    protected void buildContent() {
        // Sort recording list
        ArrayList<Recordings> existingList = new ArrayList<Recordings>();
        // Upcoming recordings stay flat, while upcomingGuids records each franchise that has at
        // least one upcoming recording, so past franchises can be excluded later.
        Recordings upcomingList =  new Recordings();
        HashSet<String> upcomingGuids = new HashSet<String>();
        // One timestamp for the whole pass, so every recording is classified against the same
        // moment.
        Date currentDateTime = new Date();

        for (Recording rec : SherbetData.getInstance().getRecordings()) {
            // Only statuses 1 and -1 are handled; a recording with any other status is left out of
            // the list entirely.
            int timeStatus = rec.getTimeStatus(currentDateTime);

            if (timeStatus == 1) {
                upcomingList.add(rec);

                String guid = rec.franchise_guid();
                // A recording without a franchise guid is still listed as upcoming, but it cannot
                // mark a franchise as scheduled.
                if (guid != null)
                    upcomingGuids.add(guid);
            } else if (timeStatus == -1) {

                // Find matching recordings in exisiting list
                Recordings existingRecordings = null;
                // Linear search over the groups: each group is keyed by its first recording, and a
                // past recording joins the first group whose franchise guid compares equal.
                for (Recordings rl : existingList) {
                    Recording match = rl.size() > 0 ? rl.get(0) : null;
                    if (Recording.cmpByFranchiseGuidAsc.compare(rec, match) == 0) {
                        existingRecordings = rl;
                        break;
                    }
                }

                // Create one if doesnt exist
                if (existingRecordings == null) {
                    // A new group gets the current recording straight away, so no group in
                    // existingList is ever empty.
                    existingRecordings = new Recordings();
                    existingList.add(existingRecordings);
                }

                // Append to list
                existingRecordings.add(rec);
            }

        }
        // The heading loop below needs ascending order, because it only opens a new heading when
        // the week start moves forward.
        Collections.sort(upcomingList, Recording.cmpByDateAsc);

        // Sort existing recordings
        for (Recordings rl : existingList)
            Collections.sort(rl, Recording.cmpByDateDesc);

        // Sort the lists
        Collections.sort(existingList, new Comparator<Recordings>() {
            @Override
            public int compare(Recordings rl1, Recordings rl2) {
                // Newest-first inside each group makes element 0 the latest recording, so groups
                // are ordered by their most recent recording, latest first.
                Recording rec1 = rl1 != null && rl1.size() > 0 ? rl1.get(0) : null;
                Recording rec2 = rl2 != null && rl2.size() > 0 ? rl2.get(0) : null;
                return Recording.cmpByDateDesc.compare(rec1, rec2);
            }
        });

        // Create a nunscheduled list
        Recordings unscheduledList =  new Recordings();
        // Each franchise with no upcoming recording contributes one row, its latest past
        // recording; a group whose lead recording has no guid is dropped.
        for (Recordings rl : existingList) {
            Recording rec = rl.size() > 0 ? rl.get(0) : null;

            String guid = rec != null ? rec.franchise_guid() : null;
            if (guid != null && !upcomingGuids.contains(guid))
                unscheduledList.add(rec);
        }

        // Build content list
        Date currentHeadingDate = null;
        // The content list is rebuilt from scratch; heading entries are Strings and row entries
        // are Recording objects.
        m_ContentList.clear();
        for (Recording rec : upcomingList) {
            Date headingDate = Utils.weekStartDate(rec.start_date_time());

            // Example: two recordings with the same week start followed by one with a later week
            // start produce heading, row, row, heading, row.
            if (currentHeadingDate == null || currentHeadingDate.before(headingDate)) {
                currentHeadingDate = headingDate;
                m_ContentList.add(Utils.formatScheduleHeadingDisplayWeek(currentHeadingDate).toUpperCase());
            }

            // Add to list
            m_ContentList.add(rec);
        }

        // Append unscheduled recordings
        if (unscheduledList.size() > 0) {
            // All past franchises go under this single fixed heading, after every upcoming week.
            m_ContentList.add("NO UPCOMING RECORDING");

            for (Recording rec : unscheduledList)
                m_ContentList.add(rec);
        }

        // Update views
        if (m_ContentList.size() > 0) {
            m_EmptyTextView.setVisibility(View.GONE);
            m_ListView.setVisibility(View.VISIBLE);
            // The adapter is only notified when there is something to show; in the empty case the
            // list is just hidden.
            m_ListAdaptor.notifyDataSetChanged();
        } else {
            m_EmptyTextView.setVisibility(View.VISIBLE);
            m_ListView.setVisibility(View.GONE);
        }
        doLayout();
    }

    @Override
    protected ListItem.View list_createView() {
        // Every row routes its click to onClickRecording, which reads the Recording last applied
        // to that view.
        RecordingListItemView view = new RecordingListItemView(getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRecording(view);
            }
        });
        return view;
    }

    /**
     * Works from the tapped view rather than a list position; a view that is not a
     * RecordingListItemView, or whose m_Recording is null, does nothing.
     */
    public void onClickRecording(View clickView) {
        RecordingListItemView recView = null;
        try {
            recView = clickView != null && clickView instanceof RecordingListItemView ? (RecordingListItemView)clickView : null;
        } catch (Exception e) {
            recView = null;
        }
        Recording rec = recView != null ? recView.m_Recording : null;

        // Show Recording Detail
        if (rec != null) {
            ContentPanel panel = new WatchlistRecordingDetailContentPanel(getContext(), rec);
            pushContentPanel(panel);
        }
    }

    //
    // MARK: - Recording List Item Class
    //
    protected static class RecordingListItemView extends ListItem.View {
        public TextView m_TitleView = null;
        public TextView m_InfoView = null;
        public TextView m_DataView = null;
        public Recording m_Recording = null;
        /**
         * Row height before scaling through Screen.ddpY; onMeasure uses it whatever the height
         * spec is.
         */
        public int m_ContentHeight = Screen.isTablet() ? 65 : 50;

        //
        // MARK: - Lifecycle
        //
        public RecordingListItemView(Context context) {
            super(context);
        }

        @Override
        public void create() {
            super.create();

            // Create
            m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.recordingTimeStatusColor(1), Font.Style.Bold);
            // Info sits directly after the title on the same line, and the data label goes on a
            // second line below them.
            m_InfoView = Utils.createLabel(this, "",Screen.isTablet() ? 20 : 18, 0xffBABABA, Font.Style.Regular);
            m_DataView = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, 0xff707070, Font.Style.Medium);
        }

        //
        // MARK: - Measure & Layout
        //
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Labels are measured at their natural size; fitting them into the width happens in
            // doLayout through the bounds it picks.
            m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            m_InfoView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            m_DataView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_ContentHeight));
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = getOuterGutterX();
            // w becomes the usable width between equal gutters on both sides.
            w = w - getOuterGutterX() * 2;

            int tw = m_TitleView.getMeasuredWidth();
            int th = m_TitleView.getMeasuredHeight();
            int iw = m_InfoView.getMeasuredWidth();
            int ih = m_InfoView.getMeasuredHeight();
            int dw = m_DataView.getMeasuredWidth();
            int dh = m_DataView.getMeasuredHeight();
            int gutterY = -Screen.ddpY(3);

            int ch = Math.max(th, ih);
            // mh is the height of the two-line block. Example: th 24, ih 20, dh 16 and gutterY -3
            // give ch 24 and mh 37; with h 100, y is 31, ty 31 and iy 33.
            int mh = ch + (dh > 0 ? gutterY + dh : 0);

            int y = (h - mh) / 2;
            int ty = y + (ch - th) / 2;
            int iy = y + (ch - ih) / 2;

            // title / info
            if (tw + iw < w) {
                m_TitleView.layout(x, ty, x + tw, ty + th);
                m_InfoView.layout(x + tw, iy, x + tw + iw, iy + ih);
            } else {
                // When the two don't fit, info keeps its full width pinned to the right edge and
                // the title gets what remains, never below zero. Example: w 300, tw 250 and iw 80
                // give tw 220, with info from 220 to 300.
                tw = Math.max(w - iw, 0);
                m_TitleView.layout(x, ty, x + tw, ty + th);
                m_InfoView.layout(x + w - iw, iy, x + w, iy + ih);
            }

            // Continuing the example above, the data line starts at 31 + 24 - 3 = 52.
            y += ch + gutterY;
            int dy = y + (dh - dh) / 2;
            m_DataView.layout(x, dy, x + dw, dy + dh);
        }

        //
        // MARK: - Content
        //
        @Override
        public void apply(final Object content) {
            super.apply(content);

            // Get recording
            try {
                // Content that is not a Recording, including null, leaves m_Recording null, and
                // update then blanks all three labels.
                m_Recording = content != null && content instanceof Recording ? (Recording) content : null;
            } catch (Exception e) {
                m_Recording = null;
            }
            update();
        }

        @Override
        public void update() {
            String title = null;
            String info = null;
            String data = null;

            // Get time status
            boolean isScheduled = false;
            int infoColor = 0xffBABABA;
            int titleColor = 0xff808080;

            if (m_Recording != null) {
                // Scheduled status is computed again at draw time against the current clock, so it
                // can differ from the status used when the list was built.
                isScheduled = m_Recording.getTimeStatus(new Date()) == 1;

                // Title
                title = m_Recording.title();

                // Info
                if (isScheduled) {
                    // A new episode takes precedence over the original air year; with neither,
                    // info stays empty.
                    if (m_Recording.new_episode()) {
                        info = " / NEW";
                        infoColor = 0xffBABABA;
                    } else if (m_Recording.orig_air_date() != null) {
                        info = String.format(" / %s", Utils.formatDate(m_Recording.orig_air_date(), "yyyy"));
                        infoColor = Utils.recordingTimeStatusColor(1);
                    }
                } else {
                    // Past recordings never get info text, only a grey colour.
                    infoColor = 0xff808080;
                }

                // Data
                Date d = m_Recording.start_date_time();
                String startDateTime = d != null ? Utils.formatRecordingDisplayTime2(d) : null;
                String startChannel = m_Recording.channel_name();

                // Past recordings show only the channel; scheduled ones prefer "time on channel"
                // and fall back to whichever part is present.
                if (!isScheduled) {
                    data = startChannel;
                } else if (startDateTime != null && startChannel != null) {
                    data = String.format("%s on %s", startDateTime, startChannel);
                } else if (startChannel != null) {
                    data = startChannel;
                } else if (startDateTime != null) {
                    data = startDateTime;
                }
            }

            // Update labels
            m_TitleView.setText(title != null ? title : "");
            // titleColor only applies to unscheduled rows; scheduled rows always use the status-1
            // colour.
            m_TitleView.setTextColor(isScheduled ? Utils.recordingTimeStatusColor(1) : titleColor);

            m_InfoView.setText(info != null ? info : "");
            m_InfoView.setTextColor(infoColor);
            m_DataView.setText(data != null ? data : "");


            // Layout
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);
            // The re-measure just before this uses the current width and a zero height spec, which
            // is enough because onMeasure sets the height from m_ContentHeight.
            doLayout();
        }
    }
}
