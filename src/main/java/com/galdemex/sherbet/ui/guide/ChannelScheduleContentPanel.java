package com.galdemex.sherbet.ui.guide;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.Schedule;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

//===========================|
//ChannelScheduleContentPanel|
//===========================|

public class ChannelScheduleContentPanel extends ContentPanel
{

	//*****************|
	//Internal classes|
	//*****************|

	private class ContentDataList extends ArrayList<ContentDataItem> { private static final long serialVersionUID = 1L; }
	
	/**
	 * Flattened rows in list order: each ContentDataItem heading, followed by its ScheduleItem
	 * rows when it is expanded. Adapter positions index straight into this list.
	 */
	private class DisplayDataList extends ArrayList<Object> { private static final long serialVersionUID = 1L; }
	
	//************|
	//Local classes|
	//************|
	
	private class ContentDataItem
	{
		//****************|
		//Member variables|
		//****************|
		
		public Date m_Date = null;
		/**
		 * Null means this day's schedule has not been loaded yet. A heading tap then starts a
		 * request instead of toggling. buildDisplayData reads this only when m_Expanded is true,
		 * and those days are never expanded before a schedule is set.
		 */
		public Schedule m_Schedule = null;
		public boolean m_Expanded = false;
		/**
		 * Non-null only while a day request is in flight. The heading shows the progress bar
		 * instead of the disclosure icon, and further taps start no second request.
		 */
		public ContentRequest m_ScheduleRequest = null;
		
		//***********|
		//Constructor|
		//***********|		
		
		public ContentDataItem() { }
		/**
		 * Day without a loaded schedule: it stays collapsed until its request returns.
		 */
		public ContentDataItem(Date date) { m_Date = date; }
	}
	
	//*****************|
	//List item classes|
	//*****************|
	
	protected class ListItemView extends BasicView
	{
		//***********|
		//Constructor|
		//***********|
	
		public ListItemView(Context context) 
		{ 
			super(context);
			
			//Initialize display - layout width of fill parent, height of wrap content
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
		}
		
		//**************|
		//Public methods|
		//**************|
	
		public void apply(Object obj) { }
		public void update() { }
	}

	private class HeadingListItemView extends ListItemView
	{
		//**********|
		//Definition|
		//**********|
		
		public static final int TextGutterHPhone = 10;
		public static final int TextGutterHTablet = 20;
		
		/**
		 * In dp; onMeasure scales it with ddpY.
		 */
		public static final int ContentHeight = 36;
		
		//****************|
		//Member variables|
		//****************|
		
		public TextView m_TitleView = null;
		public ImageView m_IconView = null;
		public ProgressBar m_ProgressBar = null;
		
		public ContentDataItem m_ContentItem = null;
		
		//***********|
		//Constructor|
		//***********|
		
		public HeadingListItemView(Context context) 
		{ 
			super(context);
			
			//Set background color
			setBackgroundColor(-15461356);
			
			//Create controls
			m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, -10461088, Font.Style.Bold);
			m_IconView = new ImageView(context);
			addView(m_IconView);
			m_ProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			m_ProgressBar.setVisibility(View.GONE);
			addView(m_ProgressBar);
		}
		
		//***************|
		//Private methods|
		//***************|
		
		public int TextGutterH() { return Screen.isTablet() ? TextGutterHTablet : TextGutterHPhone; }
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			//Measure label (just size)
			m_TitleView.measure(widthMeasureSpec, heightMeasureSpec);
			//Measure icon (just size)
			m_IconView.measure(widthMeasureSpec, heightMeasureSpec);
			m_ProgressBar.measure(0, 0);
			
			//Measure our size
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(ContentHeight));
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			//Set positions and sizes of child controls
			
			//Set progress bar
			int x1 = Screen.ddpX(TextGutterH());
			int w1 = contentWidth - Screen.ddpX(TextGutterH()) * 2;
			int progressw = m_ProgressBar.getMeasuredWidth();
			int progressh = m_ProgressBar.getMeasuredHeight();
			// Placed one bar-width in from the right edge of the text area. If ddpX(10) is 10 and
			// contentWidth is 320, then w1 = 300, and a 16-pixel bar lands at x = 278.
			int progressx = x1 + w1 - progressw * 2;
			int progressy = (contentHeight - progressh) / 2;
			m_ProgressBar.layout(progressx, progressy, progressx + progressw, progressy + progressh);
			
			//Set icon
			m_IconView.measure(0, 0);
			int w2 = m_IconView.getMeasuredWidth();
			int h2 = m_IconView.getMeasuredHeight();
			// Same slot as the progress bar. update() keeps exactly one of the two visible.
			int x2 = x1 + w1 - w2 * 2;
			int y2 = (contentHeight - h2) / 2;
			m_IconView.layout(x2, y2, x2 + w2, y2 + h2);
			
			//Set title
			int w3 = w1 - Math.max(progressw, w2);
			int h3 = m_TitleView.getMeasuredHeight();
			int y3 = (contentHeight - h3) / 2;
			m_TitleView.layout(x1, y3, x1 + w3, y3 + h3);
		}
		
		@Override
		public void apply(Object obj)
		{
			//Apply content item
			m_ContentItem = null;
			// instanceof is already false for null, so a non-heading object leaves the item null.
			try { m_ContentItem = (obj != null && obj instanceof ContentDataItem) ? (ContentDataItem)obj : null; } 
			catch (Exception e) { m_ContentItem = null; }
			//Update
			update();
		}
		
		@Override
		public void update()
		{
			//Update control display
			
			// Update title
			m_TitleView.setText(m_ContentItem != null ? Utils.formatScheduleStartDisplayDate(m_ContentItem.m_Date).toUpperCase() : "");
			
			// Update icons
			m_IconView.setImageResource(m_ContentItem != null && m_ContentItem.m_Expanded ? R.drawable.disclosure_icon_down : R.drawable.disclosure_icon_right);
			// The icon shows whenever no request is pending, including when no item is applied.
			// The progress bar shows only while a request is pending.
			m_IconView.setVisibility(m_ContentItem == null || m_ContentItem.m_ScheduleRequest == null ? View.VISIBLE : View.GONE);
			m_ProgressBar.setVisibility(m_ContentItem != null && m_ContentItem.m_ScheduleRequest != null ? View.VISIBLE : View.GONE);
			
			// Layout child controls
			doLayout();
		}
	}

	private class ScheduleListItemView extends ListItemView
	{
		//**********|
		//Definition|
		//**********|
		
		public static final int TimeWidthTablet = 80;
		public static final int TimeWidthPhone = 60;
		
		public static final int TextGutterHTablet = 20;
		public static final int TextGutterHPhone = 10;
		
		/**
		 * In dp. ensureOnNowVisible and getItemHeight read these same values.
		 */
		public static final int ContentHeightTablet = 80;
		public static final int ContentHeightPhone = 50;
		
		//****************|
		//Member variables|
		//****************|
		
		public TextView m_TimeView = null;
		public ImageView m_RecordingIndicatorView = null;
		public TextView m_TitleView = null;
		public TextView m_InfoView = null;
		public TextView m_TimeStatusView = null;
		
		public ScheduleItem m_ScheduleItem = null;
		
		//***********|
		//Constructor|
		//***********|
		
		public ScheduleListItemView(Context context) 
		{ 
			super(context);
			
			//Create controls
			int timeFontSize = Screen.isTablet() ? 20 : 15;
			int titleFontSize = Screen.isTablet() ? 22 : 17;
			int TimeStatusFontSize = Screen.isTablet() ? 17 : 12;
			m_TimeView = Utils.createLabel(this, "", timeFontSize, -10367233, Font.Style.Medium);
			m_TitleView = Utils.createLabel(this, "", titleFontSize, -10367233, Font.Style.Bold);
			m_InfoView = Utils.createLabel(this, "", titleFontSize, -4539718, Font.Style.Regular);
			m_TimeStatusView = Utils.createLabel(this, "", TimeStatusFontSize, -10461088, Font.Style.Medium);
			m_RecordingIndicatorView = new ImageView(context);
			addView(m_RecordingIndicatorView);
		}
		
		//***************|
		//Private methods|
		//***************|
		
		public int ContentHeight() { return Screen.isTablet() ? ContentHeightTablet : ContentHeightPhone; }
		public int TimeWidth() { return Screen.isTablet() ? TimeWidthTablet : TimeWidthPhone; }
		public int TextGutterH() { return Screen.isTablet() ? TextGutterHTablet : TextGutterHPhone; }
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			//Measure labels - just get their size
			m_TimeView.measure(widthMeasureSpec, heightMeasureSpec);
			m_TitleView.measure(widthMeasureSpec, heightMeasureSpec);
			m_InfoView.measure(widthMeasureSpec, heightMeasureSpec);
			m_TimeStatusView.measure(widthMeasureSpec, heightMeasureSpec);
			m_RecordingIndicatorView.measure(widthMeasureSpec, heightMeasureSpec);
			
			//Set our size
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(ContentHeight()));
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			//Set positions and sizes of child controls
			
			//Measure label (just get their sizes)
			m_TimeView.measure(0, 0);
			m_TitleView.measure(0, 0);
			m_InfoView.measure(0, 0);
			m_TimeStatusView.measure(0, 0);
			m_RecordingIndicatorView.measure(0, 0);
			
			// Calculate time
			int w1 = m_TimeView.getMeasuredWidth();
			int h1 = m_TimeView.getMeasuredHeight();
			int x1 = Screen.ddpX(TextGutterH());
			int y1 = (contentHeight - h1) / 2;
			m_TimeView.layout(x1, y1, x1 + w1, y1 + h1);
			// Text column begins after gutter, time column and gutter. Its width also removes a
			// right-hand gutter, which makes three gutters in all.
			int x2 = Screen.ddpX(TextGutterH() + TimeWidth() + TextGutterH());
			int w2 = contentWidth - Screen.ddpX(TimeWidth() + TextGutterH() * 3);
			
			// Recording indicator
			{
				int rw = m_RecordingIndicatorView.getMeasuredWidth();
				int rh = m_RecordingIndicatorView.getMeasuredHeight();
				// Indicator sits just left of the text column, with a gap equal to its own width.
				int rx = x2 - rw * 2;
				int ry = (contentHeight - rh) / 2;
				m_RecordingIndicatorView.layout(rx, ry, rx + rw, ry + rh);
			}
			
			//Calculate title and info positions and sizes
			int w3 = m_TitleView.getMeasuredWidth();
			int h3 = m_TitleView.getMeasuredHeight();
			int w4 = m_InfoView.getMeasuredWidth();
			int h4 = m_InfoView.getMeasuredHeight();
			String txt5 = m_TimeStatusView.getText().toString();
			int w5 = (txt5.length() > 0) ? m_TimeStatusView.getMeasuredWidth() : 0;
			int h5 = (txt5.length() > 0) ? m_TimeStatusView.getMeasuredHeight() : 0;
			int xGap = -Screen.ddpY(3);
			int x3 = x2, x4 = x2, x5 = x2;
			int h34 = Math.max(h3, h4);
			// Height of the whole text block. It includes the status line only when that line has
			// text; otherwise h5 is 0 and the title row alone is centred.
			int H34 = h34 + (h5 > 0 ? xGap + h5 : 0);
			int y0 = (contentHeight - H34) / 2;
			// The status line sits below the title row, and xGap is negative, so it is raised 3 dp
			// into the title's line spacing. Title and info are centred vertically within the
			// taller of the two; the +1 rounds odd differences down.
			int y3 = y0 + (h34 - h3 + 1) / 2, y4 = y0 + (h34 - h4 + 1) / 2, y5 = y0 + xGap + h34; //Inch down
			
			// Info text follows the title when both fit. Otherwise it is right-aligned and the
			// title narrowed. With w2 = 200, w3 = 180 and w4 = 40, info goes at x3 + 160 and the
			// title gets 160.
			if ((w3 + w4) < w2)
				//Place info at end of title
				x4 = x3 + w3;
			else {
				//Place info at the end
				x4 = x3 + w2 - w4;
				//Resize title if necessary
				w3 = Math.max(w2 - w4, 0);
			}
			
			// Re-measure the title with its possibly reduced width, so its measured size matches
			// the bounds it is laid out in.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h3, MeasureSpec.AT_MOST));
			m_TitleView.layout(x3, y3, x3 + w3, y3 + h3);
			m_InfoView.layout(x4, y4, x4 + w2, y4 + h4);
			m_TimeStatusView.layout(x5, y5, x5 + Math.min(w5, w2), y5 + h5);
		}
		
		@Override
		public void apply(Object obj)
		{
			//Apply schedule item
			m_ScheduleItem = null;
			try { m_ScheduleItem = obj != null && obj instanceof ScheduleItem ? (ScheduleItem)obj : null; } 
			catch (Exception e) { }
			//Update
			update();
		}
		
		@Override
		public void update()
		{
			//Verify schedule item
			int timeStatus = m_ScheduleItem != null ? m_ScheduleItem.getTimeStatus(m_Channel) : -1;
			boolean isUnavailable = m_ScheduleItem.getChannel() != null ? m_ScheduleItem.getChannel().channelRestricted() : true;
			
			//Apply view values if needed
			m_TimeView.setText(m_ScheduleItem != null ? 
					(timeStatus == 0 ? "NOW" : Utils.formatScheduleDisplayTime(m_ScheduleItem.startTime()))
					: "");
			m_TitleView.setText(m_ScheduleItem != null ?
					m_ScheduleItem.title()
					: "");
			
			// Set colors based on time status
			int timeColor = isUnavailable && timeStatus != 1 ? Utils.restrictedChannelColor() : Utils.scheduleTimeStatusColor(timeStatus);
			m_TitleView.setTextColor(timeColor);
			m_TimeView.setTextColor(timeColor);
			
			// Set live, new, or release year
			String txtInfo = "";
			int txtInfoColor = -4539718;
			if (m_ScheduleItem == null)
				{ txtInfo = ""; txtInfoColor = -4539718; }
			else if (m_ScheduleItem.is_live())
				{ txtInfo = " / LIVE"; txtInfoColor = timeColor; }
			else if (m_ScheduleItem.new_episode())
				{ txtInfo = " / NEW"; txtInfoColor = isUnavailable && timeStatus != 1 ? Utils.restrictedChannelColor() : -4539718; }
			else if (m_ScheduleItem.releaseYear() != null)
				{ txtInfo = " / " + m_ScheduleItem.releaseYear(); txtInfoColor = timeColor; }
			m_InfoView.setText(txtInfo);
			m_InfoView.setTextColor(txtInfoColor);
			
			// This is the panel's m_Channel, shared by every row.
			Date currentTime = m_Channel.getCurrentDateTime();
			
			//Set time status view
			String txt5 = "";
			// The started-status text appears only when now is strictly between start and end and
			// the channel is not restricted. Empty text collapses the status line in doLayout.
			if (m_ScheduleItem != null && m_ScheduleItem.startTime() != null && m_ScheduleItem.endTime() != null &&
					m_ScheduleItem.startTime().before(currentTime) && m_ScheduleItem.endTime().after(currentTime) &&
					!isUnavailable)
				txt5 = Utils.formatStartedStatusString(m_ScheduleItem.startTime(), currentTime);
			
			m_TimeStatusView.setText(txt5);
			
			//Setup recording indicator
			final Recording rec = m_ScheduleItem != null ? SherbetData.getInstance().getRecordings().recordingWithScheduleGuid(m_ScheduleItem.guid()) : null;
			int recId = 0;
			if (rec != null && SherbetData.getInstance().hasRecordings())
			{
				switch (rec.getTimeStatus(m_Channel))
				{
				case -1: recId = R.drawable.indicator_recording_available; break;
				case 1: recId = R.drawable.indicator_recording_scheduled; break;
				default: recId = 0;
				}
			}
			
			m_RecordingIndicatorView.setImageResource(recId);
			
			//Layout child controls
			doLayout();
		}
	}

	//**********|
	//Definition|
	//**********|
	
	public static final int RewindAnimationTimeout = 500;

	
	//*****************|
	//Internal variables|
	//*****************|
	
	public Channel m_Channel = null;
	
	private ContentDataList m_ContentData = null;
	private DisplayDataList m_DisplayData = new DisplayDataList();
	private LocalHeadingBar m_HeadingBar = null;
	private ProgressBar m_ProgressBar = null;
	private ListView m_ListView = null;
	
	private boolean hasBackButton = false;
	
	//****************|
	//Internal classes|
	//****************|
	
	public class LocalHeadingBar extends ContentPanel.HeadingBar
	{
		//****************|
		//Member variables|
		//****************|
		
        public ImageView m_IconView;
        public ProgressBar m_IconProgressBar = null;
        public ImageView m_ChannelIndicatorView;
        public TextView m_InfoView;
		
		/**
		 * Gutters and heights in dp, scaled with ddpX or ddpY at layout time.
		 */
		public final int OuterGutterY = 5;
		public final int OuterGutterX;
		public final int CONTENT_HEIGHT;
		public final int CONTENT_HEIGHT_FOR_RESCTRICTED = 130;
		
		
		public Channel m_Channel;
		//***********|
		//Constructor|
		//***********|
		
		public LocalHeadingBar(Context context) { 
			super(context);
			
			OuterGutterX = Screen.isTablet() ? 20 : 10;
			CONTENT_HEIGHT = Screen.isTablet() ? 80 : 50;
		}
		
		public LocalHeadingBar(Channel channel, Context context) { 
			super(context);
			
			OuterGutterX = Screen.isTablet() ? 20 : 10;
			CONTENT_HEIGHT = Screen.isTablet() ? 80 : 50;
			
			m_Channel = channel;
		}
		
		public Channel getChanel() { return m_Channel;}
		public void setChannel(Channel channel) {m_Channel=channel;}
		
		@Override
		public void create() {
			//Typical create
			super.create();
			
			m_ContentHeight = CONTENT_HEIGHT;
			
			//Create controls
			m_IconView = new ImageView(getContext());
			addView(m_IconView);
			m_IconProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			m_IconProgressBar.setVisibility(View.GONE);
			addView(m_IconProgressBar);
			m_ChannelIndicatorView = new ImageView(getContext());
			addView(m_ChannelIndicatorView);
			// A missing channel is treated as restricted and gets the taller bar with the notice.
			boolean isRestricted=m_Channel != null ? m_Channel.channelRestricted() : true;
			if(isRestricted==true)
					{
						m_ContentHeight =  CONTENT_HEIGHT_FOR_RESCTRICTED;
						String info1 = "Sorry, this channel is unavailable for mobile viewing.";
						String info2 = "<br>Hovewer, you can watch any show within 8 days of its original<br>airing by using the " + App.appTitle + " app for your computer or TV.";
						SpannableString str = new SpannableString(Html.fromHtml(info1+info2));
						// Only the first sentence is coloured. info1 has no markup, so its length
						// maps one to one onto the characters produced by fromHtml.
						str.setSpan(new ForegroundColorSpan(Utils.restrictedChannelOrangeColor()),0, info1.length(), 0);
						m_InfoView = Utils.createLabel(this, "", Screen.isTablet()?14:12, Utils.restrictedChannelColor(), Font.Style.Medium);
						m_InfoView.setText(str, TextView.BufferType.SPANNABLE);
						m_InfoView.setTextColor(Utils.restrictedChannelColor());
						if(Screen.isPhone())
						{
							// On phones the notice wraps within the screen width less both outer
							// gutters.
							m_InfoView.setMaxWidth(Screen.width()-Screen.ddpX(OuterGutterX)*2);
						}
						m_InfoView.setSingleLine(false);
				}
			//Apply current channel icon and state
			updateChannelIcon();
			updateChannelIndicator();
			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			//Call base class (and set our size)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			//Measure icon
			m_IconView.measure(0, 0);
			m_IconProgressBar.measure(0, 0);
			
			//Measure channel indicator
			m_ChannelIndicatorView.measure(0, 0);
			
			//Measure info text
			if (m_InfoView!=null) m_InfoView.measure(0, 0);
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			//Position info text, icon, indicator and back button
			int iconWidth = m_IconView.getMeasuredWidth();
			int iconHeight =  m_IconView.getMeasuredHeight();
			int iconWidthRestricted=m_InfoView != null ? m_InfoView.getMeasuredWidth() : 0;
			int iconHeightRestricted=m_InfoView != null ? m_InfoView.getMeasuredHeight() : 0;
			// Height left for the icon row above the notice; the whole height when there is no
			// notice.
			int h2 = m_InfoView != null ? contentHeight-iconHeightRestricted : contentHeight;            
			int h3 = h2- Screen.ddpY(OuterGutterY) * 2; //h2-h3 = outerbottom+outertop
			// Icon width is scaled to keep its aspect ratio at the row height. A 120×60 icon in a
			// 40-pixel row becomes 80 wide.
			int w3 = iconHeight > 0 ? h3 * iconWidth / iconHeight : 0;
			int x3 = Screen.ddpX(OuterGutterX);
			int y3 = (h2-h3)/ 2;
			if(m_InfoView!=null)
			{
				int x4 = Screen.ddpX(OuterGutterX);
				// Notice is bottom-aligned, one gutter above the bar's bottom edge.
				int y4 = contentHeight-iconHeightRestricted - Screen.ddpY(OuterGutterY);
				m_InfoView.layout(x4, y4, x4 + iconWidthRestricted, y4 + iconHeightRestricted);
			}
			m_IconView.layout(x3, y3, x3 + w3, y3 + h3);
			
			int w4 = m_IconProgressBar.getMeasuredWidth();
			int h4 = m_IconProgressBar.getMeasuredHeight();
			int x4 = x3 + (w3 - w4) / 2;
			int y4 =  y3 + (h3 - h4) / 2;
			m_IconProgressBar.layout(x4, y4, x4 + w4, y4 + h4);
			
			int w5 = m_ChannelIndicatorView.getMeasuredWidth();
			int h5 = m_ChannelIndicatorView.getMeasuredHeight();
			// Indicator is centred horizontally within the left outer gutter.
			int x5 = Screen.ddpX(OuterGutterX)/2 - w5/2;
			int y5 = Screen.ddpY(OuterGutterY) + h3/2 - h5/2;
			m_ChannelIndicatorView.layout(x5, y5, x5 + w5, y5 + h5);
			
			// Back button is at least 42 dp wide and at least the full bar height. It is centred
			// on the icon row and right-aligned inside the gutter.
			int w6 = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpY(42));
			int h6 =  Math.max(m_BackButton.getMeasuredHeight(),contentHeight);
			int y6 = Screen.ddpY(OuterGutterY) + h3/2 - h6/2;
			int x6 = contentWidth - w6 - Screen.ddpX(OuterGutterX);
			m_BackButton.layout(x6, y6, x6 + w6, y6 + h6);
		}
		
		public void updateChannelIcon()
		{
			//Verify icon is loaded
			if (m_Channel != null && !m_Channel.iconLoaded()) m_Channel.loadIcon();
			
			//Apply icon
			m_IconView.setImageBitmap(m_Channel != null ? m_Channel.icon() : null);
			m_IconProgressBar.setVisibility(m_Channel != null && m_Channel.iconLoading() ? View.VISIBLE : View.GONE);
			
			//Request layout
			requestLayout();
		}
		
		public void updateChannelIndicator()
		{
			//Apply icon resource
			int resId = ChannelsContentPanel.getChannelIndicatorIconId(m_Channel);
			m_ChannelIndicatorView.setImageResource(resId);
			m_ChannelIndicatorView.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
			
			//Request layout
			requestLayout();
		}
	}
		
	//*********|
	//Listeners|
	//*********|
	
	private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
		@Override
		public void onRecordingsUpdated() {
			//Update content (recording indicators) (this is a little too much as it reloads text as well)
			updateContentItems();
		}
		
		@Override
		public void onChannelIconUpdated(Channel channel) {
			//If this is our display's channel...
			if (m_Channel == channel)
				//Apply new channel icon
				m_HeadingBar.updateChannelIcon();
		}
		
		@Override
		public void onChannelScheduleUpdated(Channel channel) {
			//If this is our display's channel...
			if (m_Channel == channel)
				//Rebuild content data
				buildContentData();
		}
	};
	
	//***********|
	//Constructor|
	//***********|
	
	public ChannelScheduleContentPanel(Context context) { 
		super(context);
		
		create();
	}
	
	/**
	 * Order matters. create() builds the heading bar with no channel, so setChannel must run
	 * before m_HeadingBar.create(). That is where the restricted notice is decided from the
	 * channel.
	 */
	public ChannelScheduleContentPanel(Channel channel, Context context) { 
		super(context);
		
		create();
		m_Channel = channel;
		if (m_Channel != null)
		{
			//Load channel icon if needed
			m_Channel.loadIcon();
			m_Channel.updateSchedule();
		}
		
		m_HeadingBar.setChannel(m_Channel);
		m_HeadingBar.create();
		
		// Hidden until activate decides whether this panel is first in the stack.
		m_HeadingBar.m_BackButton.setVisibility(View.GONE);
	}
	
	//***************|
	//Private methods|
	//***************|
	
	protected void create()
	{
		//Create child controls
		m_HeadingBar = new LocalHeadingBar(getContext()); addView(m_HeadingBar);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setVisibility(View.GONE);
        addView(m_ListView);
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int y = 0;
		int h = contentHeight;
		
        //Layout heading bar
		m_HeadingBar.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
		int h1 = m_HeadingBar.getMeasuredHeight();
		m_HeadingBar.layout(0, y, contentWidth, y + h1);
		y += h1; h -= h1;
		
        //Layout list view
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
        m_ListView.layout(0, y, contentWidth, y + h);
        
        //Layout progress bar
        if (m_ProgressBar != null)
        {
        	m_ProgressBar.measure(0, 0);
        	// Progress bar is drawn at 1.5 times its measured size, centred in the list area.
        	int w2 = m_ProgressBar.getMeasuredWidth() * 3 / 2;
        	int h2 = m_ProgressBar.getMeasuredHeight() * 3 / 2;
        	int x2 = (contentWidth - w2) / 2;
        	int y2 = y + (h - h2) / 2;
        	m_ProgressBar.layout(x2, y2, x2 + w2, y2 + h2);
        }
	}
	
	@Override
	public void activate()
	{
		//Call base
		super.activate();
		
		//Listen for data changes and refresh the schedule
		SherbetData.getInstance().addListener(sherbetDataListener);
		// activate requires a non-null m_Channel.
		m_Channel.updateSchedule();
		
		//If we have a schedule...
		if (m_Channel.isScheduleLoaded())
			//Build content data
			buildContentData();
		else {
			//Clear list and show progress bar
			m_ListView.setVisibility(View.GONE);
			showProgressBar(true);
		}
		
		//Set back button visibility
		hasBackButton = isBackButtonVisible();
		m_HeadingBar.m_BackButton.setVisibility(hasBackButton ? View.VISIBLE : View.GONE);		
	}
	
	@Override
	public void deactivate()
	{
		//Call base
		super.deactivate();
		
		//Release sherbet data listener
		SherbetData.getInstance().removeListener(sherbetDataListener);
		
        //Cancel and clear requests
        for (int i = 0; i < m_DisplayData.size(); i++)
        {
        	Object obj = m_DisplayData.get(i);
        	ContentDataItem item = null;
        	try { item = obj instanceof ContentDataItem ? (ContentDataItem)obj : null; }
        	catch (Exception e) { }
        	
        	if (item != null && item.m_ScheduleRequest != null) {
        		item.m_ScheduleRequest.cancel(false);
        		item.m_ScheduleRequest = null;
        	}
        }
	}

	@Override
	public int getNestedPanelOffsetY(ContentPanel childContentPanel) 
	{
		//Return a different offset for program detail
		return Screen.isPhone() && childContentPanel != null && childContentPanel instanceof ProgramDetailContentPanel ? Screen.ddpY(m_HeadingBar.m_ContentHeight) : super.getNestedPanelOffsetY(childContentPanel);
	}
	
	@Override
	public int getNestedContentOffsetY() {
		//Fixup offset if needed
		return hasBackButton ? Math.max(m_HeadingBar.getMeasuredHeight(), 0) : super.getNestedContentOffsetY();
	}
	
	private void buildContentData()
	{
		//Setup
		GregorianCalendar calendar = Utils.getCurrentCalendar();
		Date lastDate = null;
		Schedule lastSchedule = null;
		// Only the first build scrolls to the program on now. Later schedule updates rebuild the
		// list without moving the user's scroll position.
		boolean first = m_ContentData == null;
		
		//Delete previous content data
		m_ContentData = new ContentDataList();
		
		//Break this schedule into content items
		Schedule schedule = m_Channel.getSchedule();
		for (int i = 0; i < schedule.size(); i++)
		{
			//Get next schedule item
			ScheduleItem item = schedule.get(i);
			//Get its start date
			calendar.setTime(item.startTime());
			Date date = Utils.midnightDate(calendar);
			//If it isn't the same as the previous date...
			if (lastDate == null || lastDate.before(date))
			{
				//Create a new content data item
				ContentDataItem contentItem = new ContentDataItem();
				lastDate = date;
				contentItem.m_Date = date;
				//Start a new schedule
				lastSchedule = new Schedule();
				contentItem.m_Schedule = lastSchedule;
				contentItem.m_Expanded = true; //Expand initially
				//Add this item to content data
				m_ContentData.add(contentItem);
			}
			//Add this schedule item to the list's schedule
			lastSchedule.add(item);
		}
		
		//Add in remaining days (8 days starting two days after today)
		    GregorianCalendar now = Utils.getCurrentCalendar();
		    // Midnight today plus two days, then eight headings follow, one per day. If today is
		    // day N, the headings run from N+2 to N+9. They are built with no schedule and
		    // collapsed, and each loads only when its heading is tapped.
		    GregorianCalendar dt1 = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DAY_OF_MONTH));
		    dt1.add(GregorianCalendar.DAY_OF_MONTH, 2);            
		    for (int i = 0; i < 8; i++)
		    {
		        m_ContentData.add(new ContentDataItem(dt1.getTime()));
		        dt1.add(GregorianCalendar.DAY_OF_MONTH, 1);
		    }
        
		//Build display data based on content data
		buildDisplayData();
        
        //Hide progress bar
        showProgressBar(false);
        //Show list view
        m_ListView.setVisibility(View.VISIBLE);
        //Ask adapter to fill in views
        m_ListAdaptor.notifyDataSetChanged();
        //Layout list view
        doLayout();

        //If this is the first time loading...
		if (first)
		{
	        //Show program that is on now
			ensureOnNowVisible();
		}
	}
	
	private void buildDisplayData()
	{
		//Break content data into schedule items
		m_DisplayData.clear();
		
		//For each each item in content data...
		for (int i = 0; i < m_ContentData.size(); i++)
		{
			//Add item to display data as-is
			ContentDataItem contentItem = m_ContentData.get(i);
			m_DisplayData.add(contentItem);
			
			//If this content item is expanded, add its schedule items
			if (contentItem.m_Expanded)
			{
				//For each schedule item...
				Schedule schedule = contentItem.m_Schedule;
				for (int j = 0; j < schedule.size(); j++)
				{
					//Add the schedule item
					ScheduleItem scheduleItem = schedule.get(j);
					m_DisplayData.add(scheduleItem);
				}
			}
		}
	}
	
	private void ensureOnNowVisible()
	{
        //Get the display position
        int pos = getOnNowScheduleItemDisplayPosition();
        if (pos > 0)
        {
        	//Figure out how much of the list is visible
        	int h = (m_ListView.getHeight() - Screen.ddpY(Screen.isTablet() ? ScheduleListItemView.ContentHeightTablet : ScheduleListItemView.ContentHeightPhone)) / 2;
        	
        	//Adjust position based on how much of list is visible
        	pos = adjustSelectionPosition(pos, h);
        	//Set selection
        	m_ListView.setSelection(pos);
        	doLayout();
        }
		
	}
	
	private int getOnNowScheduleItemDisplayPosition()
	{
		Date currentDateTime = m_Channel.getCurrentDateTime();
		
        for (int i = 0; i < m_DisplayData.size(); i++)
        {
        	Object displayItem = m_DisplayData.get(i);
        	ScheduleItem scheduleItem = null;
        	try { scheduleItem = displayItem instanceof ScheduleItem ? (ScheduleItem)displayItem : null; }
        	catch (Exception e) { }
        	
        	if (scheduleItem != null)
        		if (scheduleItem.startTime().compareTo(currentDateTime) <= 0 && currentDateTime.before(scheduleItem.endTime()))
        			return i;
        }
        
        return -1;
	}
	
	private int getContentDataItemDisplayPosition(ContentDataItem item)
	{
        for (int i = 0; i < m_DisplayData.size(); i++)
        {
        	Object displayItem = m_DisplayData.get(i);
        	ContentDataItem contentItem = null;
        	try { contentItem = displayItem instanceof ContentDataItem ? (ContentDataItem)displayItem : null; }
        	catch (Exception e) { }
        	
        	if (contentItem != null)
        		if (contentItem == item)
        			return i;
        }
        
        return -1;
	}
	
	//Utilities
	
	private int getItemHeight(Object obj)
	{
		//Get height based on the objects class type
		int h = 0;
		// Heights here must match the values the row views measure themselves with. The scroll
		// adjustments count rows with these heights.
		if (obj instanceof ScheduleItem)
			h = Screen.isTablet() ? ScheduleListItemView.ContentHeightTablet : ScheduleListItemView.ContentHeightPhone;
		else if (obj instanceof ContentDataItem)
			h = HeadingListItemView.ContentHeight;
		
		return Screen.ddpY(h);
	}
	
	/**
	 * Advances while the next row fits wholly in the remaining height, so the tapped heading and
	 * as many of its rows as fit come into view. With h = 300 and 50-pixel rows the position moves
	 * down 5, stopping when 50 remaining is not more than the next 50.
	 */
	private int adjustScrollPosition(int pos, int h)
	{
		//For each item below the given position...
		for (int i = pos + 1; i < m_DisplayData.size(); i++)
		{
			//If the height remaining is less than the next item's height...
			int h1 = getItemHeight(m_DisplayData.get(i));
			if (h1 >= h) break;
			//Increment position, and deduct item height from height remaining
			pos++; h -= h1;
		}
		
		//Return the new position
		return pos;
	}
	
	/**
	 * Mirror of adjustScrollPosition, moving upward. The same rule applies: stop once the next row
	 * no longer fits strictly within the remaining height.
	 */
	private int adjustSelectionPosition(int pos, int h)
	{
		//For each item above the given position...
		for (int i = pos - 1; i >= 0; i--)
		{
			//If the height remaining is less than the next item's height...
			int h1 = getItemHeight(m_DisplayData.get(i));
			if (h1 >= h) break;
			//Decrement position, and deduct item height from height remaining
			pos--; h -= h1;
		}
		
		//Return the new position
		return pos;
	}
	
	
	/**
	 * Creates the bar lazily and removes it when hidden. Repeated calls with the same value do
	 * nothing.
	 */
	private void showProgressBar(boolean show)
	{
		if (show && m_ProgressBar == null)
		{
			//Show progress bar
			
			//Add to layout
			m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(m_ProgressBar);
			
			//Layout screen
			doLayout();
		}
		else if (!show && m_ProgressBar != null)
		{
			//Remove from layout
			removeView(m_ProgressBar);
			
			//Clear reference
			m_ProgressBar = null;
		}
	}

	/**
	 * Children that are not ListItemView are skipped through the caught cast exception.
	 */
	protected void updateContentItems()
	{
		//Pass along to contained list item views
		int count = m_ListView.getChildCount();
		for (int i = 0; i < count; i++)
			try { ((ListItemView)m_ListView.getChildAt(i)).update(); }
			catch (Exception e) { }
	}
	
	private void refreshListForContentDataItem(ContentDataItem item)
	{
        //Refresh the item
    	m_ListAdaptor.notifyDataSetChanged();
        //Layout the list view
        doLayout();
        
        //Get the rebuilt display position
        int pos = getContentDataItemDisplayPosition(item);
        if (pos >= 0)
        {
        	//Figure out how much of the list is visible
        	int h = m_ListView.getHeight() - Screen.ddpY(HeadingListItemView.ContentHeight);
        	//Adjust position based on how much of list is visible
        	pos = adjustScrollPosition(pos, h);
        	//Scroll list
        	m_ListView.smoothScrollToPosition(pos);
        }
	}
	
	private boolean isBackButtonVisible()
	{
		//Return true if we're the 1st panel
		return m_ContentStack != null && m_ContentStack.hasContent() && m_ContentStack.getPanel(0) == this;
	}
	
	//************|
	//List adaptor|
	//************|
	
	private BaseAdapter m_ListAdaptor = new BaseAdapter()
    {
		@Override
        public int getCount() { return m_DisplayData.size(); }
		
        @Override
        public boolean areAllItemsEnabled() { return false; }
        
        @Override
        public boolean isEnabled(int position) { return false; }
        
        @Override
        public Object getItem(int position) 
        {
            //Return the object at the specified position (or null if none)
            Object obj = null;
            try { obj = position >= 0 && position < m_DisplayData.size() ? m_DisplayData.get(position) : null; }
            catch (Exception e) { obj = null; }
            return obj;
        }
		
        @Override
        public long getItemId(int position) { return position; }
		
        @Override
        public int getViewTypeCount() { return 2; } // header, detail
        
        @Override
        public int getItemViewType(int position) 
        {
            //Return 1 for heading or 0 for detail
            Object obj = null;
            try { obj = position >= 0 && position < m_DisplayData.size() ? m_DisplayData.get(position) : null; }
            catch (Exception e) { obj = null; }
            
            // A null or out-of-range position counts as a program row.
            return obj != null && obj instanceof ContentDataItem ? 1 : 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	//Get current object
            Object obj = null;
            try { obj = position >= 0 && position < m_DisplayData.size() ? m_DisplayData.get(position) : null; }
            catch (Exception e) { obj = null; }
            
            //Determine view type
            int t = obj != null && obj instanceof ContentDataItem ? 1 : 0;
        	
            //Get view (or null if none)
            ListItemView v = null;
            try { v = convertView != null && convertView instanceof ListItemView ? (ListItemView)convertView : null; }
            catch (Exception e) { v = null; }
            
            //If there is no view to reuse...
            if (convertView == null)
            {
            	//View is heading?
            	if (t == 1)
            	{
            		//Create heading view
	                HeadingListItemView headingView = new HeadingListItemView(getContext());
	                headingView.setOnClickListener(onClickHeading);
	                v = headingView;
            	}
            	else {
            		//Create schedule view
	                ScheduleListItemView scheduleView = new ScheduleListItemView(getContext());
	                scheduleView.setOnClickListener(onClickSchedule);
	                v = scheduleView;
            	}
            }
            
            //Apply object
            if (v != null) v.apply(obj);
            
            //Return the view
            return v;
        }
    };
	
	//********************|
	//Schedule click event|
	//********************|
	
	private OnClickListener onClickHeading = new OnClickListener() {
        
		//Handle click
        @Override
        public void onClick(View v)
        {
        	//Convert view (or null if none)
        	HeadingListItemView listView = null;
        	try { listView = v != null && v instanceof HeadingListItemView ? (HeadingListItemView)v : null; }
        	catch (Exception e){ listView = null; }
        	
        	//Get content data item
        	ContentDataItem contentItem = listView != null ? listView.m_ContentItem : null;
        	
        	if (contentItem != null)
        	{
        		//If we haven't loaded this schedule...
        		if (contentItem.m_Schedule == null)
        		{
	        		//If we haven't already requested this schedule...
	        		if (contentItem.m_ScheduleRequest == null)
	        		{
	        			//Make a new request
	        			final ContentRequest request = new ContentRequest();
	        			request.setUrl(m_Channel.scheduleUrl(contentItem.m_Date, 24));
	        			// The heading item rides along as request data, so the callbacks can find
	        			// it after the tap's view has been recycled.
	        			request.setData(contentItem);
	        			//Listen for complete
	        			request.setListener(new ContentRequest.Listener() {
	        				@Override
	        				public void onPostExecute(ContentRequest request) {
	        					//Get content item
	        					ContentDataItem contentItem = null;
	        					try { contentItem = (ContentDataItem)request.getData(); }
	        					catch (Exception e) { contentItem = null; }
	        					
	        					//If we have one...
	        					if (contentItem != null)
	        					{
	        						//Set schedule
	        						contentItem.m_Schedule = new Schedule(request.getObjectResponse());
	        						//Expand the item
	        						contentItem.m_Expanded = true;
	        						
	        						//Rebuild list
	        						buildDisplayData();
	        					}
	        				}
	
	        				@Override
	        				public void onComplete(ContentRequest request) {
	        					//Get content item
	        					ContentDataItem contentItem = null;
	        					try { contentItem = (ContentDataItem)request.getData(); }
	        					catch (Exception e) { contentItem = null; }
	        					
	        					//If we have one...
	        					if (contentItem != null)
	        					{
	        						//Clear request
	        						contentItem.m_ScheduleRequest = null;
	        						//Refresh list item
	        						refreshListForContentDataItem(contentItem);
	        					}
	        				}
	                    });
	        			//Add this request to the item
	        			contentItem.m_ScheduleRequest = request;
	        			//Refresh list item
	        			listView.apply(contentItem);
	        			//Execute request
	        			request.execute(new Void[0]);
	        		}
        		}
        		else {
        			//Toggle the item's expanded state
        			contentItem.m_Expanded =! contentItem.m_Expanded;
        			//Rebuild the display data
        			buildDisplayData();
        			//Refresh the list for this item
        			refreshListForContentDataItem(contentItem);
        		}
        	}
        }
    };
    
    private OnClickListener onClickSchedule = new OnClickListener() {
        
		//Handle click
        @Override
        public void onClick(View v)
        {
        	//Convert view (or null if none)
        	ScheduleListItemView scheduleItemView = null;
        	try { scheduleItemView = v != null && v instanceof ScheduleListItemView ? (ScheduleListItemView)v : null; }
        	catch (Exception e){ scheduleItemView = null; }
        	
        	//Get schedule item
        	if (scheduleItemView != null)
            {
        		//Show program detail panel
        		pushContentPanel(new ProgramDetailContentPanel(getContext(), scheduleItemView.m_ScheduleItem));
            }
        }
    };
}
