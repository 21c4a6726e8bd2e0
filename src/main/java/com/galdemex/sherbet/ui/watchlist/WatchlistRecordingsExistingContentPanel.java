/*
 * Lists the recordings whose time status is -1 at the current moment, grouped so that recordings
 * sharing a franchise GUID form one row. buildContent reads all recordings from SherbetData,
 * groups and sorts them, and fills m_ContentList, with a heading first on tablets. It then shows
 * either the list or the empty message. Each row is a RecordingListItemView that shows its group's
 * first recording beside a count badge. Tapping a row opens a franchise panel for a group of
 * several recordings or a detail panel for a single one.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.TextView;

import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.Recordings;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class WatchlistRecordingsExistingContentPanel extends WatchlistRecordingsBaseContentPanel {
	
	public WatchlistRecordingsExistingContentPanel(Context context) {
		super(context);
		
		m_EmptyTextView.setText("You don't have any existing recordings in your library. Browse around and fill up on movie goodness.");
	}
	
	@Override
	protected void buildContent() {
		ArrayList<Recordings> existingList = new ArrayList<Recordings>();
		
		Date currentDateTime = new Date();
		for(Recording recording : SherbetData.getInstance().getRecordings()) {
			// Only recordings whose status against the current time is -1 are kept; every other
			// recording is skipped.
			if(recording.getTimeStatus(currentDateTime) != -1)
				continue;
			
			Recordings existingGuidRecordings = null;
			// Each group is matched through its first recording by franchise GUID, so this scans
			// all groups for every recording.
			for(Recordings existingRecordings : existingList) {
				Recording fRecording = (existingRecordings.size() > 0) ? existingRecordings.get(0) : null;
				if(Recording.cmpByFranchiseGuidAsc.compare(recording, fRecording) == 0)
				{
					existingGuidRecordings = existingRecordings;
					break;
				}
			}
			// When no group matches, a new group starts; groups stay in first-seen order until the
			// sort below.
			if(existingGuidRecordings == null)
			{
				existingGuidRecordings = new Recordings();
				existingList.add(existingGuidRecordings);
			}
			existingGuidRecordings.add(recording);
		}
		
		for(Recordings existingRecordings : existingList) {
			// After this sort, element 0 of each group comes first by cmpByDateDesc; rows display
			// that recording and the group sort below compares it.
			Collections.sort(existingRecordings, Recording.cmpByDateDesc);
		}
		
		// Groups are ordered by comparing their first recordings with the same comparator.
		Collections.sort(existingList, new Comparator<Recordings>() {
			@Override
			public int compare(Recordings rl1, Recordings rl2) {
				Recording r1 = (rl1 != null && rl1.size() > 0) ? rl1.get(0) : null;
				Recording r2 = (rl2 != null && rl2.size() > 0) ? rl2.get(0) : null;
				return Recording.cmpByDateDesc.compare(r1, r2);
			}
		});
		
		m_ContentList.clear();
		// On tablets a String heading takes index 0, which the base adapter renders as a
		// HeadingView.
		if(Screen.isTablet())
			m_ContentList.add("EXISTING RECORDINGS");
		for(Recordings existingRecordings : existingList) {
			m_ContentList.add(existingRecordings);
		}
		
		// The heading alone doesn't count as content: a tablet with no groups has size 1, which is
		// not above 1, so the empty message shows.
		boolean showListContent = m_ContentList.size() > (Screen.isTablet() ? 1 : 0);
		
		if(showListContent) {
			m_EmptyTextView.setVisibility(View.GONE);
			m_ListView.setVisibility(View.VISIBLE);
			// The adapter is notified only when the list is visible.
			m_ListAdaptor.notifyDataSetChanged();
		}
		else {
			m_EmptyTextView.setVisibility(View.VISIBLE);
			m_ListView.setVisibility(View.GONE);
		}
		
		// Layout is re-run because visibilities may have changed.
		doLayout();
	}
	
	@Override
	protected ListItem.View	list_createView() {
		ListItem.View listView = new RecordingListItemView(getContext());
		// Rows are disabled in the adapter, so this listener is what opens a recording on tap.
		listView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRecording(v);
			}
		});
		return listView;
	}
	
	public void onClickRecording(View v) {
		RecordingListItemView rView = null;
		try { rView = (v != null) ? (v instanceof RecordingListItemView) ? (RecordingListItemView)v : null : null; } catch(Exception e) { rView = null; }
		Recordings recordings = (rView != null) ? rView.m_Recordings : null;
		
		// A non-row view, or a row with no group, gives a count of 0, and nothing opens.
		int recordingsCount = recordings != null ? recordings.size() : 0;
		Recording recording = (1 <= recordingsCount ) ? recordings.get(0) : null;
		// With several recordings, the franchise panel opens for the first recording's franchise
		// GUID, or nothing opens if that GUID is null.
		if(1 < recordingsCount) {
			
			String fuid = recording != null ? recording.franchise_guid() : null;
			if(fuid != null)
				pushContentPanel(new WatchlistRecordingsFranchiseContentPanel(getContext(), fuid));
		}
		else if(recordingsCount == 1) {
			// With exactly one recording, its detail panel opens.
			pushContentPanel(new WatchlistRecordingDetailContentPanel(getContext(), recording));
		}
	}
	
	//=========================================================================================
	// ListItem
	//=========================================================================================
	
	protected static class RecordingListItemView extends ListItem.View {
		
		public RecordingListItemView(Context context) {
			super(context);
		}
		
		@Override
		public void create() {
			super.create();
			
			// The badge and the title share the color for status -1, the same status buildContent
			// keeps.
			int recordingColor = Utils.recordingTimeStatusColor(-1);
			
			m_CountLayer = new View(getContext());
			PaintDrawable bkgnd = new PaintDrawable(recordingColor);
			// The corner radius is two thirds of the smaller scaled gutter; if scaling gave 5 and
			// 4, that is 4*2/3 = 2 by integer division.
			bkgnd.setCornerRadius(Math.min(Screen.ddpX(m_CountGutterX), Screen.ddpY(m_CountGutterY)) * 2/3);
			m_CountLayer.setBackgroundDrawable(bkgnd);
			addView(m_CountLayer);
			
			m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 17, recordingColor, Font.Style.Bold);
			m_InfoView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 17, 0xffbababa, Font.Style.Regular);
			m_ChannelView = Utils.createLabel(this, "", Screen.isTablet() ? 17 : 12, 0xff707070, Font.Style.Medium);
			m_CountView = Utils.createLabel(this, "", Screen.isTablet() ? 17 : 12, 0xff0a0b19, Font.Style.Bold);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Labels measure to their text with no limit; the row fills the given width at
			// m_ContentHeight scaled.
			m_TitleView.measure(0,  0);
			m_InfoView.measure(0,  0);
			m_ChannelView.measure(0,  0);
			m_CountView.measure(0,  0);
			
			setMeasuredDimension(
					MeasureSpec.getSize(widthMeasureSpec),
					Screen.ddpY(m_ContentHeight));
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			
			int contentX = getOuterGutterX();
			int contentW = contentWidth - (getOuterGutterX() * 2);
			
			//=====================================================
			// count e.g. (3)
			//=====================================================
			
			final int countW = m_CountView.getMeasuredWidth();
			final int countH = m_CountView.getMeasuredHeight();
			// The badge pads the count text by the gutters on each side. For example, 20x16 text
			// with gutters 5 and 4 gives a 30x24 badge, right-aligned at the content edge.
			final int countLayerW = countW + Screen.ddpX(m_CountGutterX) * 2;
			final int countLayerH = countH + Screen.ddpY(m_CountGutterY) * 2;
			final int countLayerX = contentX + contentW - countLayerW;
			final int countLayerY = (contentHeight - countLayerH) / 2;
			final int countY = (contentHeight - countH) / 2;
			final int countX = countLayerX + (countLayerW - countW) / 2;

			m_CountView.layout(countX, countY, countX + countW, countY + countH);
			m_CountLayer.layout(countLayerX, countLayerY, countLayerX + countLayerW, countLayerY + countLayerH);

			//=====================================================
			// title / info /channel
			//=====================================================
			
			contentW = Math.max(contentW - (countLayerW * 2), 0);
			
			// The text area has already been cut by twice the badge width, clamped at zero.
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			int infoW  = m_InfoView.getMeasuredWidth();
			int infoH  = m_InfoView.getMeasuredHeight();
			int channelW = m_ChannelView.getMeasuredWidth();
			int channelH = m_ChannelView.getMeasuredHeight();
			
			// A negative gap pulls the channel line up to overlap the first line by 3 scaled
			// pixels.
			int gutterY = -Screen.ddpY(3);
			
			// The block height is the taller of title and info, plus the channel height less the
			// overlap when the channel has height; the block is then centered vertically.
			int contentAreaH = Math.max(titleH, infoH) + ((channelH > 0) ? (gutterY + channelH) : 0);
			int contentAreaY = (contentHeight - contentAreaH) / 2;
			
			int titleY = contentAreaY + (Math.max(titleH, infoH) - titleH) / 2;
			int infoY = contentAreaY + (Math.max(titleH, infoH) - infoH) / 2;

			int titleX = contentX, infoX = 0;
			// If both fit, info follows the title; otherwise info is right-aligned and the title
			// gets what is left, e.g. contentW 300, title 250 and info 80 give 330, which doesn't
			// fit, so info starts 220 in and the title is cut to 220.
			if(titleW + infoW < contentW) {
				infoX = titleX + titleW; 
			}
			else {
				infoX = contentX + contentW - infoW;
				titleW = Math.max(contentW - infoW, 0);
			}
			
			// A second measure makes the title respect its possibly reduced width.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleH, MeasureSpec.AT_MOST));
			m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
			
			m_InfoView.layout(infoX, infoY, infoX + infoW, infoY + infoH);

			int line1H = Math.max(titleH, infoH);
			int channelY = contentAreaY + line1H + ((channelH > 0) ? gutterY : 0);

			int channelX = contentX;
			m_ChannelView.layout(channelX, channelY, channelX + channelW, channelY + channelH);
		}
		
		@Override
		public void apply(Object contentItem) {
			super.apply(contentItem);
			
			m_Recordings = null;
			// Anything that isn't a Recordings, null included, leaves the row empty.
			try { m_Recordings = (contentItem != null) ? (contentItem instanceof Recordings) ? (Recordings)contentItem : null : null; } catch(Exception e) { m_Recordings = null; }
			update();
		}
		
		@Override 
		public void update() {
			
			Recording recording = null;
			// The row shows the group's first recording, which buildContent's sort placed there.
			try { 	recording = (m_Recordings != null) && (m_Recordings.size() > 0) ? m_Recordings.get(0) : null; } catch(Exception e) { recording = null; }
			
			String title = null;
			String info = null;
			int infoColor = 0xffbababa; 
			String count = null;
			String channel = null;
			
			if(recording != null) {
				
				title = recording.title();
				
				// A new episode shows " / NEW" in grey, otherwise the original air year shows in
				// the status color; with neither, info stays empty.
				if(recording.new_episode()) {
					info = " / NEW";
					infoColor = 0xffbababa;
				}
				else if(recording.orig_air_date() != null) {
					info = String.format(" / %s", Utils.formatDate(recording.orig_air_date(), "yyyy"));
					infoColor = Utils.recordingTimeStatusColor(-1);
				}
				// The badge shows the group size.
				count = String.format("%d", m_Recordings.size());
				channel = recording.channel_name();
			}
			
			m_TitleView.setText(title != null ? title : "");
			m_InfoView.setText(info != null ? info : "");
			m_InfoView.setTextColor(infoColor);
			m_CountView.setText(count != null ? count : "");
			m_ChannelView.setText(channel != null ? channel : "");

			
			// The text has changed, so the row is measured again at its current width and laid out
			// again.
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);
			doLayout();
		}
		
		public TextView 				m_TitleView = null;
		public TextView 				m_InfoView = null;
		public TextView 				m_ChannelView = null;
		public TextView 				m_CountView = null;
		public View						m_CountLayer = null;
		
		public Recordings 				m_Recordings = null;
		
		/**
		 * Row height before scaling: 80 on tablets, 50 on phones.
		 */
		public int						m_ContentHeight = (Screen.isTablet()) ? 80 : 50;
		/**
		 * Padding around the count text inside the badge, before scaling.
		 */
		public int 						m_CountGutterX = 5;
		public int 						m_CountGutterY = 4;

	}

}
