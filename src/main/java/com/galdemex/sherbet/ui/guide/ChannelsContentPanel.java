/*
 * Shows the subscribed channels as a scrolling list, filtered by a category that the user picks
 * from a popup on tablets or from a pushed categories panel on phones, and stores that choice in
 * the default shared preferences under "channel_category". The list is one mixed array of genre
 * heading strings and Channel objects, which an inner BaseAdapter turns into heading views or
 * ChannelListItemView rows. Each row shows the channel icon and the programme on air now, and is
 * refreshed by SherbetData and player listeners plus a five-second timer, all registered in
 * activate and removed in deactivate. Tapping a row's icon area opens a channel schedule panel,
 * and on tablets and landscape phones the matching row is highlighted while that panel is open.
 * When scrolling stops, now-playing schedule requests are cancelled for channels that are no
 * longer on screen.
 */
package com.galdemex.sherbet.ui.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listeners and the auto update timer exist only between activate and deactivate, so rows refresh
 * only while the panel is active.
 */
public class ChannelsContentPanel extends ContentPanel
{
	/**
	 * Period of the auto update timer in milliseconds; each tick runs updateItems on the UI
	 * thread, so a row's elapsed-minutes text changes within about five seconds of a minute
	 * boundary.
	 */
	public static final int AUTO_UPDATE_TIMEOUT = 5000;		
	
	protected RootHeadingBar m_HeadingBar = null;
	/**
	 * String entries are genre headings, which occur only in category 0; Channel entries are rows.
	 * The adapter tells them apart by runtime type.
	 */
	protected ArrayList<Object> m_ContentList = null;
	protected ListView m_ListView = null;
	/**
	 * Non-null only while SherbetData reports no channels; doLayout lays it out only in that case.
	 */
	protected TextView m_EmptyContentView = null;
	protected ChannelCategories m_Categories = null;
	/**
	 * -1 means no list has been built yet, or refreshContent forces a rebuild, so the next
	 * buildContentList call always rebuilds, whatever category it is given.
	 */
	protected int m_Category = -1;
	/**
	 * Non-null only while the tablet categories popup is shown; the dismiss listener clears it, so
	 * toggleCategories can use it to decide between showing and hiding.
	 */
	protected PopupWindow m_CategoriesPopup = null;
	/**
	 * Set when a ChannelScheduleContentPanel is pushed after this panel and cleared when it is
	 * popped; its channel decides which row is drawn selected.
	 */
	protected ChannelScheduleContentPanel m_SchedulePanel = null;	
	/**
	 * Gradient strip over the right edge of the channel icon column; it is visible only while
	 * m_SchedulePanel is set.
	 */
	protected View m_ChannelsShaddowLayer = null;
	/**
	 * Created in activate, then cancelled and set to null in deactivate.
	 */
	protected Timer m_AutoUpdateTimer = null;
	
	/**
	 * A change to the channel list rebuilds the whole list, because membership and genre headings
	 * can change. Rewind and recording changes redraw every visible row, and per-channel icon or
	 * schedule changes redraw only rows showing that channel.
	 */
	protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener()
	{
		@Override
		public void onChannelsUpdated()
		{
			refreshContent();
		}

		@Override
		public void onChannelRewindsUpdated()
		{
			updateChannelListItems();
		}
		
		@Override
		public void onRecordingsUpdated()
		{
			updateChannelListItems();
		}
		
		@Override
		public void onChannelIconUpdated(Channel channel)
		{
			updateChannelListItem(channel);
		}
		
		@Override
		public void onChannelScheduleUpdated(Channel channel)
		{
			updateChannelListItem(channel);
		}
		
		@Override
		public void onChannelNowPlayingScheduleUpdated(Channel channel)
		{
			updateChannelListItem(channel);
		}
	};	
	
	/**
	 * When a new asset starts, the watching state of visible rows may change, so every visible row
	 * is redrawn; the work is posted through Utils.runOnUiThread before any view is touched.
	 */
	protected SherbetPlayerControl.Listener playerDataListener = new SherbetPlayerControl.Listener()
	{	
		@Override
		public void onAssetStarted()
		{
			Utils.runOnUiThread(ChannelsContentPanel.this, new Runnable()
			{
				public void run()
				{		
					updateChannelListItems();
				}
			});
		}		
	};	
	
	/**
	 * Adapter over m_ContentList. It reports two view types, so the ListView recycles heading
	 * views and channel rows in separate pools.
	 */
	protected BaseAdapter m_ListAdaptor = new BaseAdapter()
	{		
		@Override
		public int getCount()
		{
			return m_ContentList.size();
		}

		@Override
		public Object getItem(int position)
		{
			Object item = null;
			
			try
			{
				// Out-of-range positions yield null instead of an exception; getItemViewType then
				// treats null as a channel row.
				if (position >= 0 && position < m_ContentList.size())			
				{
					item = m_ContentList.get(position);
				}
			}
			catch (Exception e)
			{
				// Do nothing				
			}

			return item;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
	    @Override
	    public int getViewTypeCount()
	    {
	    	// Must cover both values returned by getItemViewType(Object): 0 for a channel row and
	    	// 1 for a heading.
	    	return 2;
	    }
	    
	    @Override
	    public int getItemViewType(int position)
	    {
	    	return getItemViewType(getItem(position));
	    }

	    // Any String is a heading (type 1). Every other value, null included, is a channel row
	    // (type 0).
	    public int getItemViewType(Object contentItem)
	    {
	    	int type = 0;
	    	
	    	if (contentItem != null && contentItem instanceof String)
	    	{
	    		type = 1;
	    	}
	    	
	    	return type;
	    }	    
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			Object contentItem = getItem(position);
			ListItem.View listItemView = null;
			ChannelListItemView channelListItemView = null;
			
			// The ListView hands back a recycled view only from the pool of the same view type, so
			// a heading view casts to null as a ChannelListItemView here and is only re-applied.
			if (convertView != null)
			{
				try
				{
					listItemView = (ListItem.View) (convertView instanceof ListItem.View ? (ListItem.View )convertView : null);					
				}
				catch (Exception e)
				{
					// Do nothing					
				}

				try
				{
					channelListItemView = (ChannelListItemView) (listItemView != null && listItemView instanceof ChannelListItemView ? (ChannelListItemView )listItemView : null);					
				}
				catch (Exception e)
				{
					// Do nothing					
				}				
			}
			else
			{
				// No view to recycle: build the view that matches the type, then call create() so
				// its children exist before apply fills them.
				int contentItemType = getItemViewType(contentItem);
				
				if (contentItemType == 1)
				{
					listItemView = new ListItem.HeadingView(getContext());
				}
				else
				{
					channelListItemView = new ChannelListItemView(getContext());					
					listItemView = channelListItemView;					
				}
				
				if (listItemView != null)
				{
					listItemView.create();					
				}
			}

			if (listItemView != null)
			{
				listItemView.apply(contentItem);				
			}
			
			// The selection flag is worked out again on every bind, because a recycled row may
			// still carry the flag from the channel it showed before.
			if (channelListItemView != null)
			{
				Channel selectedChannel = null;
				
				try
				{
					selectedChannel = (Channel) (contentItem != null && contentItem instanceof Channel ? (Channel )contentItem : null);					
				}
				catch (Exception e)
				{
					// Do nothing					
				}				
				
				channelListItemView.setSelected(selectedChannel != null && selectedChannel.move_channel_id() == getSelectedChannelId());
			}

			view = listItemView;
			
			return view;
		}	    
	};
	
	/**
	 * Restores the last category from preferences. A stored -1 or missing key, or a category that
	 * ChannelCategories no longer offers, falls back to DefaultCategory. create must run first,
	 * because buildContentList needs m_Categories, m_ContentList and m_HeadingBar.
	 */
	public ChannelsContentPanel(Context context)
	{
		super(context);
		
		create();
		
		int startCategory = PreferenceManager.getDefaultSharedPreferences(context).getInt("channel_category", -1);
		
		if (startCategory == -1 || !ChannelCategories.CategoryAvailable(startCategory))
		{
			startCategory = ChannelCategories.DefaultCategory();
		}
		
		buildContentList(startCategory);
	}
	
	/**
	 * Uses the given category directly, without reading preferences or checking availability.
	 */
	public ChannelsContentPanel(Context context, int category)
	{
		super(context);
		
		create();
		buildContentList(category);				
	}
	
	/**
	 * Children are added in the order heading, list, shadow, so the shadow layer draws over the
	 * list. The icon and the title of the heading bar both toggle the categories chooser.
	 */
	protected void create()
	{			
		m_Categories = new ChannelCategories();
		m_ContentList = new ArrayList<Object>();
		
		m_HeadingBar = new RootHeadingBar(getContext());
		m_HeadingBar.m_IconButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				toggleCategories();					
			}
		});
		m_HeadingBar.m_TitleButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				toggleCategories();					
			}
		});
		m_HeadingBar.setIcon(R.drawable.category_icon);
		addView(m_HeadingBar);
		
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setOnScrollListener(new ListViewScrollListener());
		addView(m_ListView);
		
		m_ChannelsShaddowLayer = new View(getContext());
		// Gradient from a faint shade on the left to a darker one on the right, so the shade
		// deepens toward the edge of the icon column.
		m_ChannelsShaddowLayer.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x20181818, 0xA0050505 }));
		m_ChannelsShaddowLayer.setVisibility(View.GONE);
		addView(m_ChannelsShaddowLayer);
	}
	
	protected void buildContentList(int category)
	{
		// Rebuilds only when the category changes. Calling again with the same category leaves the
		// list untouched. refreshContent resets m_Category first so the list is rebuilt.
		if (m_Category != category)
		{
			m_Category = category;
			m_ContentList.clear();
			
			String category_name = m_Categories.getCategoryName(category);
			
			// Category 0 groups channels by genre: one upper-cased heading per genre, with an
			// empty genre name shown as "OTHER", followed by every channel that has that genre. A
			// channel with two genres therefore appears under both headings.
			if (category == 0)
			{
				for (String genre : SherbetData.getInstance().getChannels().genres())
				{
					String s = (genre.length() > 0 ? genre.toUpperCase() : "OTHER");						
					m_ContentList.add(s);				

					for (Channel channel : SherbetData.getInstance().getChannels())
					{
						if (channel.hasGenre(genre))
						{
							m_ContentList.add(channel);
						}
					}					
				}
			}
			else
			{
				// Any other category gives a flat list without headings. Category 1 keeps channels
				// with rewind, a genre category keeps channels matching its name, and a category
				// outside these adds no channels.
				for (Channel channel : SherbetData.getInstance().getChannels())
				{
					boolean in_categoty = false;
					
					if (category == 0)
					{
						in_categoty = true;
					}
					else if (category == 1)
					{
						in_categoty = channel.hasRewind();
					}
					else if (m_Categories.isGenreCategory(category))
					{
						in_categoty = channel.hasGenre(category_name);
					}
					
					if (in_categoty)
					{
						m_ContentList.add(channel);
					}
				}				
			}
			
			String displayCategoryName = m_Categories.getDisplayCategoryName(category);
			// For example, a display name of "Sports" becomes "SPORTS CHANNELS"; a null display
			// name leaves the title empty.
			m_HeadingBar.setTitle(displayCategoryName != null ? String.format("%s Channels", displayCategoryName).toUpperCase() : "");
			
			m_ListAdaptor.notifyDataSetChanged();
			// Scroll back to the top, so the new list does not open at the scroll offset of the
			// old one.
			m_ListView.setSelection(0);
			
			// With no channels the category controls are hidden; toggleCategories also ignores
			// taps in that state.
			m_HeadingBar.m_IconButton.setVisibility(SherbetData.getInstance().channelsEmpty() ? View.GONE : View.VISIBLE);
			m_HeadingBar.m_TitleButton.setVisibility(SherbetData.getInstance().channelsEmpty() ? View.GONE : View.VISIBLE);
			
			// The empty message is created once and kept until channels appear, then removed from
			// this view and dropped.
			if (SherbetData.getInstance().channelsEmpty() && m_EmptyContentView == null)
			{
				m_EmptyContentView = Utils.createLabel(this, "You are not subscribed to any channels...", Screen.isTablet() ? 20 : 18, 0xFF66A6F5, Font.Style.Regular, false);
				m_EmptyContentView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else if (!SherbetData.getInstance().channelsEmpty() && m_EmptyContentView != null)
			{
				removeView(m_EmptyContentView);
				m_EmptyContentView = null;
			}
		}		
	}

	/**
	 * Collapses the list view's bounds to zero, rebuilds the content, then lays out the whole
	 * panel again for the new list.
	 */
	protected void updateContentList(int category)
	{
		m_ListView.layout(0, 0, 0, 0);
		buildContentList(category);
		doLayout();
	}

	/**
	 * The player control instance may be absent, so its listener is registered only when one
	 * exists. The timer ticks at once and then every AUTO_UPDATE_TIMEOUT ms on its own thread, so
	 * the row update is posted to the UI thread.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		SherbetData.getInstance().addListener(sherbetDataListener);
		
		if (SherbetPlayerControl.getInstance() != null)
		{
			SherbetPlayerControl.getInstance().addListener(playerDataListener);
		}
		
		m_AutoUpdateTimer = new Timer();
		m_AutoUpdateTimer.schedule(new TimerTask()
		{			
			@Override
			public void run()
			{
				Utils.runOnUiThread(ChannelsContentPanel.this, new Runnable()
				{
					public void run()
					{		
						updateItems();
					}
				});				
			}
		}, 0, AUTO_UPDATE_TIMEOUT);
				
	}
	
	/**
	 * Undoes each registration made in activate, dismisses the tablet popup and cancels every
	 * pending now-playing schedule request, since a null preserved set keeps none. Setting the
	 * timer to null lets a second call pass without effect.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		
		SherbetData.getInstance().removeListener(sherbetDataListener);
		
		if (SherbetPlayerControl.getInstance() != null)
		{
			SherbetPlayerControl.getInstance().removeListener(playerDataListener);
		}		
		
		if (m_AutoUpdateTimer != null)
		{
			m_AutoUpdateTimer.cancel();
			m_AutoUpdateTimer = null;
		}
		
		hideCategories();
		clearNowPlayingScheduleRequests();
	}	

	/**
	 * Nested panels start just below the heading bar.
	 */
	@Override
	public int getNestedContentOffsetY()
	{
		return Screen.ddpY(m_HeadingBar.m_ContentHeight);
	}

	/**
	 * When a row can be selected, a schedule panel is placed to the right of the channel icon
	 * column: 185 on tablets and 135 on phones before Screen.ddpX, the same as the rows'
	 * IconWidth, so the icons stay visible beside it.
	 */
	@Override
	public int getNestedPanelOffsetX(ContentPanel childPanel)
	{
		return (hasChannelSelection() && childPanel != null && childPanel instanceof ChannelScheduleContentPanel) ? Screen.ddpX(Screen.isTablet() ? 185 : 135) : super.getNestedPanelOffsetX(childPanel);
	}

	@Override
	public void onPanelWillPush(ContentPanel panel)
	{
		return;
	}

	/**
	 * Records the pushed schedule panel, so the selection highlight and the shadow layer follow
	 * it.
	 */
	@Override
	public void onPanelDidPush(ContentPanel panel)
	{
		if (panel != null && panel instanceof ChannelScheduleContentPanel)
		{
			try
			{
				setSchedulePanel((ChannelScheduleContentPanel) panel);					
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	@Override
	public void onPanelWillPop(ContentPanel panel)
	{
		return;
	}

	/**
	 * Clears the schedule panel when it is popped, which removes the highlight and hides the
	 * shadow.
	 */
	@Override
	public void onPanelDidPop(ContentPanel panel)
	{
		if (panel != null && panel instanceof ChannelScheduleContentPanel)
		{
			try
			{
				setSchedulePanel(null);					
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}
	
	/**
	 * On phones a rotation switches hasChannelSelection on or off, so the highlight on visible
	 * rows is worked out again.
	 */
	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();
		
		updateChannelListSelection();		
	}

	/**
	 * The heading sits at the top and the list fills the rest. On a phone the shadow spans
	 * Screen.ddpX(135) minus Screen.ddpX(15) up to Screen.ddpX(135), covering the last 15 units of
	 * the icon column.
	 */
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		// Layout heading..
		
		int headingHeight = Screen.ddpY(m_HeadingBar.m_ContentHeight);
		
		m_HeadingBar.layout(0, 0, contentWidth, headingHeight);
		
		// Layout list..
		
		int listY = headingHeight;
		int listH = contentHeight - headingHeight;
		
		// Exact width and an unspecified height (spec 0); layout then sets the list's height
		// directly.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
		m_ListView.layout(0, listY, contentWidth, listY + listH);		

		// Layout shaddow layer..
		
		int channelW = Screen.ddpX(Screen.isTablet() ? 185 : 135);
		int layerW = Screen.ddpX(15);		
		int layerX = channelW - layerW;
		
		m_ChannelsShaddowLayer.layout(layerX, listY, layerX + layerW, listY + listH);

		// Layout empty content text if necessary..
		
		if (m_EmptyContentView != null)
		{
			// The empty text is first measured freely, then capped at two thirds of the width and
			// centred. With contentWidth 900 and natural width 800 it becomes 600 wide at x 150,
			// is re-measured AT_MOST 600 so it wraps, and is centred vertically.
			m_EmptyContentView.measure(contentWidth, 0);			
			int emptyTextW = Math.min(m_EmptyContentView.getMeasuredWidth(), (2 * contentWidth) / 3);
			int emptyTextX = (contentWidth - emptyTextW) / 2;
			
			m_EmptyContentView.measure(MeasureSpec.makeMeasureSpec(emptyTextW, MeasureSpec.AT_MOST), 0);
			
			int emptyTextH = m_EmptyContentView.getMeasuredHeight();
			int emptyTextY = (contentHeight - emptyTextH) / 2;
			
			m_EmptyContentView.layout(emptyTextX, emptyTextY, emptyTextX + emptyTextW, emptyTextY + emptyTextH);
		}
		
		return;
	}

	/**
	 * ListView children are only the rows currently attached, so each timer tick touches on-screen
	 * rows only, through their light updateContentOnIdle.
	 */
	private void updateItems()
	{
		int childCount = m_ListView.getChildCount();
		
		for (int childIndex = 0; childIndex < childCount; ++childIndex)
		{
			View view = m_ListView.getChildAt(childIndex);	
			
			if (view != null && view instanceof ChannelListItemView)
			{
				ChannelListItemView channelView = (ChannelListItemView) view;
				channelView.updateContentOnIdle();
			}
		}
	}
	
	/**
	 * A null channel means every visible row. Otherwise rows match by Channel object identity, not
	 * by id.
	 */
	protected void updateChannelListItem(Channel channel)
	{
		int childCount = m_ListView.getChildCount();
		
		for (int childIndex = 0; childIndex < childCount; ++childIndex)
		{
			View view = null;
			
			try
			{
				view = m_ListView.getChildAt(childIndex);	
				view = (view != null && view instanceof ChannelListItemView ? view : null);					
			}
			catch (Exception e)
			{
				// Do nothing
			}
			
			if (view != null && (channel == null || ((ChannelListItemView )view).getChannel() == channel))
			{
				((ChannelListItemView )view).update();
			}
		}
	}
	
	/**
	 * Only visible rows are updated here; rows scrolled off screen get the right flag in getView
	 * when they are bound again.
	 */
	protected void updateChannelListSelection()
	{
		int selectedChannelId = getSelectedChannelId();
		int childCount = m_ListView.getChildCount();
		
		for (int childIndex = 0; childIndex < childCount; ++childIndex)
		{
			View view = null;
			
			try
			{
				view = m_ListView.getChildAt(childIndex);	
				view = (view != null && view instanceof ChannelListItemView ? view : null);					
			}
			catch (Exception e)
			{
				// Do nothing
			}
			
			if (view != null)
			{
				((ChannelListItemView )view).setSelected(((ChannelListItemView )view).getChannel().move_channel_id() == selectedChannelId);				
			}
		}		
	}
	
	protected void updateChannelListItems()
	{
		updateChannelListItem(null);
	}
	
	/**
	 * Resets m_Category so that updateContentList rebuilds the list for the same category.
	 */
	protected void refreshContent()
	{
		int category = m_Category;
		m_Category = -1;
		updateContentList(category);
	}
	
	/**
	 * True on tablets and on phones in landscape. Elsewhere no row is shown as selected, and
	 * getSelectedChannelId returns 0.
	 */
	protected boolean hasChannelSelection()
	{
		return Screen.isTablet() || (Screen.isPhone() && m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Returns 0 when rows cannot be selected or no schedule panel is open.
	 */
	protected int getSelectedChannelId()
	{
		return (hasChannelSelection() && m_SchedulePanel != null ? m_SchedulePanel.m_Channel.move_channel_id() : 0);
	}
	
	protected void setSchedulePanel(ChannelScheduleContentPanel schedulePanel)
	{
		// Acts only on a change, so pushing or popping the same panel twice does not repaint.
		if (m_SchedulePanel != schedulePanel)
		{
			m_SchedulePanel = schedulePanel;
			
			updateChannelListSelection();			
			m_ChannelsShaddowLayer.setVisibility(m_SchedulePanel != null ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Tapping a channel that is not selected pushes a new schedule panel after this one; tapping
	 * the selected channel pops back to this panel, closing its schedule.
	 */
	protected void processChannelSelect(View v)
	{
		ChannelListItemView channelListItemView = null;
		
		try
		{
			channelListItemView = (v instanceof ChannelListItemView ? (ChannelListItemView )v : null);					
		}
		catch (Exception e)
		{
			// Do nothing
		}		
		
		if (channelListItemView != null)
		{
			if (channelListItemView.getChannel().move_channel_id() != getSelectedChannelId())
			{
				pushContentPanelAfter(new ChannelScheduleContentPanel(channelListItemView.getChannel(), getContext()));				
			}
			else
			{
				popContentPanelTo();
			}
		}		
	}
	
	/**
	 * Opens programme details for the row's schedule item, as chosen by getScheduleItem.
	 */
	protected void processProgramSelect(View v)
	{
		ChannelListItemView channelListItemView = null;
		
		try
		{
			channelListItemView = (v instanceof ChannelListItemView ? (ChannelListItemView )v : null);					
		}
		catch (Exception e)
		{
			// Do nothing
		}		
		
		if (channelListItemView != null)
		{
			pushContentPanel(new ProgramDetailContentPanel(getContext(), channelListItemView.getScheduleItem()));
		}
	}
	
	/**
	 * Does nothing while there are no channels. Tablets toggle the popup; phones push or pop a
	 * CategoriesContentPanel, judging whether it is open by the top of the content stack.
	 */
	protected void toggleCategories()
	{
		if (!SherbetData.getInstance().channelsEmpty())
		{
			if (Screen.isTablet())
			{
				if (m_CategoriesPopup != null)
				{
					hideCategories();
				}
				else
				{
					showCategories();
				}
			}
			else
			{
				if (getCategoriesPanel() == null)
				{
					showCategoriesPanel();
				}
				else
				{
					hideCategoriesPanel();
				}
			}							
		}
	}
	
	protected void hideCategories()
	{
		if (m_CategoriesPopup != null)
		{			
			m_CategoriesPopup.dismiss();
			m_CategoriesPopup = null;
		}
	}
	
	/**
	 * Any old popup is dismissed first, so at most one exists. Measuring with spec 0 gives the
	 * panel's natural size, which becomes the popup size. The popup is focusable and hangs below
	 * the heading bar.
	 */
	protected void showCategories()
	{
		hideCategories();
		
		CategoriesPanel categoriesPanel = new CategoriesPanel(getContext(), m_Categories, new CategoriesPanel.Listener()
		{				
			public void onSelect(int category)
			{
				processCategory(category);
			}
		});
			
		categoriesPanel.setBackgroundColor(0xFF282828);
		categoriesPanel.setSelectedCateogry(m_Category);
				
		categoriesPanel.measure(0, 0);
		
		m_CategoriesPopup = new PopupWindow(getContext());
		m_CategoriesPopup.setWidth(categoriesPanel.getMeasuredWidth());
		m_CategoriesPopup.setHeight(categoriesPanel.getMeasuredHeight());
		m_CategoriesPopup.setTouchable(true);
		m_CategoriesPopup.setFocusable(true);
		m_CategoriesPopup.setOutsideTouchable(false);
		m_CategoriesPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
		m_CategoriesPopup.setContentView(categoriesPanel);			
		// Clears the field however the popup is dismissed, keeping m_CategoriesPopup in step with
		// what is on screen.
		m_CategoriesPopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener()
		{			
			@Override
			public void onDismiss()
			{
				m_CategoriesPopup = null;					
			}
		});			
		m_CategoriesPopup.showAsDropDown(m_HeadingBar);		
	}
	
	protected void showCategoriesPanel()
	{
		CategoriesContentPanel categoriesPanel = new CategoriesContentPanel(getContext(), m_Categories, new CategoriesContentPanel.Listener()
		{			
			@Override
			public void onSelectItem(int category)
			{
				processCategory(category);			
			}
		});
		
		categoriesPanel.setSelectedCategory(m_Category);			
		pushContentPanel(categoriesPanel);		
	}
	
	protected void hideCategoriesPanel()
	{		
		if (getCategoriesPanel() != null)
		{
			popLastContentPanel();
		}
	}
	
	/**
	 * Non-null only when a categories panel is the top of the content stack.
	 */
	protected CategoriesContentPanel getCategoriesPanel()
	{
		return (m_ContentStack.topPanel() instanceof CategoriesContentPanel ? (CategoriesContentPanel) m_ContentStack.topPanel() : null);
	}
	
	/**
	 * Choosing the current category again does nothing. Otherwise the choice is committed to
	 * preferences for the next construction, the popup highlight moves, the list is rebuilt, and
	 * the stack is popped back to this panel. That closes the phone categories panel and any
	 * schedule panel. Hiding the tablet popup is posted to the UI thread through
	 * Utils.scheduleOnce.
	 */
	protected void processCategory(int category)
	{
		if (m_Category != category)
		{
			// Store category preference..
			
        	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        	prefsEditor.putInt("channel_category", category);
        	prefsEditor.commit();			
			
			// Update category view..
			
			CategoriesPanel categoriesPanel = null;
			View categoriesPopupView = (m_CategoriesPopup != null ? m_CategoriesPopup.getContentView() : null);			
			
			try
			{
				categoriesPanel = (categoriesPopupView != null && categoriesPopupView instanceof CategoriesPanel ? (CategoriesPanel) categoriesPopupView : null);
			}
			catch (Exception e)
			{
				// Do nothing
			}
			
			if (categoriesPanel != null)
			{				
				categoriesPanel.setSelectedCateogry(category);
			}
			
			// Update content list..
			
			updateContentList(category);
			
			if (m_ContentStack != null)
			{
				m_ContentStack.popTo(this);
			}			
			
			// Hide the popup on the UI thread shortly after..
			
			Utils.scheduleOnce(new TimerTask()
			{				
				@Override
				public void run()
				{
					Utils.runOnUiThread(ChannelsContentPanel.this, new Runnable()
					{
						public void run()
						{		
							hideCategories();
						}
					});					
				}
			}, 1);
		}		
	}
	
	/**
	 * Priority order is restricted, then parental block, then rewind, and 0 means no indicator. A
	 * rewind counts only when the feature is enabled as a whole: a channel with linear rewind,
	 * when linearRewindsAvailable is false and no user-defined rewind applies, gets 0.
	 */
	public static int getChannelIndicatorIconId(Channel channel)
	{
		int iconId = 0;
		
		if (null != channel)
		{
			SherbetData data = SherbetData.getInstance();
			
			boolean lock				= channel.channelRestricted();
			boolean parentalPin			= data.getParentalControls().isChannelBlocked(channel.prg_svc_id());
			boolean hasLinearRewind		= (data.getChannels().linearRewindsAvailable() && channel.hasLinearRewind());
			boolean hasUserDefRewind	= (data.hasSetRewinds() && channel.hasUserDefinedRewind());
			boolean hasRewind			= (hasLinearRewind || hasUserDefRewind);
			
			if (lock)
			{
				iconId = R.drawable.indicator_channel_restricted;
			}
			else if (parentalPin)
			{
				iconId = R.drawable.indicator_channel_parental;
			}
			else if (hasRewind)
			{
				iconId = R.drawable.indicator_channel_rewinds;
			}
		}
		
		return iconId;
	}
	
	/**
	 * Cancels the pending now-playing request of every channel outside preservedChannels; null
	 * keeps none.
	 */
	protected void clearNowPlayingScheduleRequests(HashSet<Channel> preservedChannels)
	{
		for (Channel channel : SherbetData.getInstance().getChannels())
		{
			if (channel.isNowPlayingScheduleLoading() && (preservedChannels == null || !preservedChannels.contains(channel)))
			{
				channel.cancelNowPlayingScheduleRequest();				
			}
		}
	}
	
	protected void clearNowPlayingScheduleRequests()
	{
		clearNowPlayingScheduleRequests(null);
	}
	
	/**
	 * One channel row. A left icon column that opens the channel schedule when tapped, and a right
	 * text area that opens programme details. Sizes are in units passed through Screen.ddpX and
	 * Screen.ddpY.
	 */
	protected class ChannelListItemView extends ListItem.View
	{			
		// Content..

		protected static final int IconWidthTablet				= 185;
		protected static final int IconWidthPhone				= 135;
		protected static final int ContentHeightTablet			= 80;
		protected static final int ContentHeightPhone			= 50;
		/**
		 * Subtracted from the icon column width to give the box the icon is scaled into. The icon
		 * is placed flush right, so the gutter ends up on its left.
		 */
		protected static final int IconGutterX					= 15;
		protected static final int InnerGutterXTablet			= 0;
		protected static final int InnerGutterXPhone			= 0;		
		
		// Variables..
		
		protected View m_IconLayer = null;
		protected ImageView m_IconView = null;
		protected ProgressBar m_IconProgressBar = null;		
		protected ImageView m_ChannelIndicatorView = null;		
		protected ImageView m_PlayIndicatorView = null;
		protected View m_TextLayer = null;
		protected ImageView m_RecordingIndicatorView = null;		
		protected TextView m_TitleView = null;		
		protected TextView m_InfoView = null;
		protected TextView m_TimeView = null;		
		protected ProgressBar m_ScheduleProgressBar = null;		
		protected Channel m_Channel = null;
		protected ScheduleItem m_ScheduleItem = null;		
		protected boolean m_Selected = false;
		/**
		 * True when the player's content source matches this channel or its schedule item; it
		 * drives the play indicator and the darker background.
		 */
		protected boolean scheduleItemCurrentlyWatching;
		/**
		 * Whole minutes elapsed in the current item when the time text was last written;
		 * updateContentOnIdle compares against it to skip needless rewrites.
		 */
		protected int scheduleItemPassedMinutes;
		
		// Construction / Destruction..
		
		public ChannelListItemView(Context context)
		{
			super(context);
		}

		// Implementation..
		
		protected int IconWidth()
		{
			return (Screen.isTablet() ? IconWidthTablet : IconWidthPhone);
		}
		
		protected int ContentHeight()
		{
			return (Screen.isTablet() ? ContentHeightTablet : ContentHeightPhone);
		}

		/**
		 * m_IconLayer and m_TextLayer are bare views that serve as click targets. m_InfoView also
		 * opens programme details, so a tap on the info text acts like one on the text area.
		 */
		@Override
		public void create()
		{
			super.create();
			
			setBackgroundColor(m_BackgroundColor);

			m_IconLayer = new View(getContext());
			m_IconLayer.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{					
					processChannelSelect(ChannelListItemView.this);
				}
			});
			addView(m_IconLayer);			
			
			m_IconView = new ImageView(getContext());			
			addView(m_IconView);			

			m_PlayIndicatorView = new ImageView(getContext());
			m_PlayIndicatorView.setImageResource(R.drawable.indicator_channel_playing);
			m_PlayIndicatorView.setVisibility(View.GONE);			
			addView(m_PlayIndicatorView);
			
			m_ChannelIndicatorView = new ImageView(getContext());
			m_ChannelIndicatorView.setVisibility(View.GONE);
			addView(m_ChannelIndicatorView);
			
			m_IconProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);			
			m_IconProgressBar.setVisibility(View.GONE);			
			addView(m_IconProgressBar);

			m_TextLayer = new View(getContext());
			m_TextLayer.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{					
					processProgramSelect(ChannelListItemView.this);
				}
			});
			addView(m_TextLayer);
			
			m_RecordingIndicatorView = new ImageView(getContext());			
			m_RecordingIndicatorView.setVisibility(View.GONE);
			addView(m_RecordingIndicatorView);			

			int titleTextSize 	= (Screen.isTablet() ? 22 : 17);
			int timeTextSize 	= (Screen.isTablet() ? 17 : 12);
			
			m_TitleView = Utils.createLabel(this, "", titleTextSize, Utils.scheduleTimeStatusColor(0), Font.Style.Bold);
			m_TitleView.setVisibility(View.GONE);

			m_InfoView = Utils.createLabel(this, "", titleTextSize, 0xFFBABABA, Font.Style.Regular);
			
			m_InfoView.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{					
					processProgramSelect(ChannelListItemView.this);
				}
			});
			m_InfoView.setVisibility(View.GONE);

			m_TimeView = Utils.createLabel(this, "", timeTextSize, 0xFF606060, Font.Style.Medium);
			m_TimeView.setVisibility(View.GONE);
			
			m_ScheduleProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);			
			m_ScheduleProgressBar.setVisibility(View.GONE);			
			addView(m_ScheduleProgressBar);			
			
			updateBackground();
		}

		/**
		 * Width comes from the parent's spec. Height is fixed at ContentHeight, 80 on tablets and
		 * 50 on phones before Screen.ddpY.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			m_IconView.measure(0, 0);
			
			m_TitleView.measure(widthMeasureSpec, heightMeasureSpec);
			m_InfoView.measure(widthMeasureSpec, heightMeasureSpec);
			m_TimeView.measure(widthMeasureSpec, heightMeasureSpec);
			
			m_ScheduleProgressBar.measure(0, 0);
			m_IconProgressBar.measure(0, 0);
			m_ChannelIndicatorView.measure(0, 0);
			m_PlayIndicatorView.measure(0, 0);
			m_RecordingIndicatorView.measure(0, 0);
			
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(ContentHeight()));
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			// Layout icon..
			
			int iconLayerWidth = Screen.ddpX(IconWidth());
			int iconLayerHeight = contentHeight;			
			
			m_IconLayer.layout(0, 0, iconLayerWidth, iconLayerHeight);
			
			m_IconView.measure(0, 0);
			
			int iconW = m_IconView.getMeasuredWidth();
			int iconH = m_IconView.getMeasuredHeight();			
			int iconWrapperWidth = iconLayerWidth - Screen.ddpX(IconGutterX);
			int iconWrapperHeight = iconLayerHeight;
			
			// A bitmap larger than 1 pixel in either dimension is scaled to fit the wrapper;
			// otherwise the full wrapper size is used. On a phone the wrapper is ddpX(135) minus
			// ddpX(15) wide and row-height tall, and the icon is placed flush right and centred
			// vertically.
			Size iconDisplaySize = (1 < iconW || 1 < iconH ? Utils.scaleToFit(iconW, iconH, iconWrapperWidth, iconWrapperHeight) : new Size(iconWrapperWidth, iconWrapperHeight));
			
			int iconDisplayH = iconDisplaySize.height();
			int iconDisplayW = iconDisplaySize.width();			
			int iconDisplayX = iconLayerWidth - iconDisplayW;
			int iconDisplayY = (iconLayerHeight - iconDisplayH) / 2;				
			
			m_IconView.layout(iconDisplayX, iconDisplayY, iconDisplayX + iconDisplayW, iconDisplayY + iconDisplayH);					
			
			// Layout play indicator..
			
			m_PlayIndicatorView.measure(0, 0);
			
			int playWidth = m_PlayIndicatorView.getMeasuredWidth();
			int playHeight = m_PlayIndicatorView.getMeasuredHeight();
			// The play indicator is inset by half its own width, so one 20 wide sits at x 10.
			int playX = playWidth / 2;
			int playY = (contentHeight - playHeight) / 2;
			
			m_PlayIndicatorView.layout(playX, playY, playX + playWidth, playY + playHeight);
			
			// Layout channel indicator if necessary..
			
			m_ChannelIndicatorView.measure(0, 0);
			
			int channelIndicatorWidth = m_ChannelIndicatorView.getMeasuredWidth();
			int channelIndicatorHeight = m_ChannelIndicatorView.getMeasuredHeight();
			int channelIndicatorX = Screen.ddpX(10);
			int channelIndicatorY = contentHeight / 2 - channelIndicatorHeight / 2;
			
			m_ChannelIndicatorView.layout(channelIndicatorX, channelIndicatorY, channelIndicatorX + channelIndicatorWidth, channelIndicatorY + channelIndicatorHeight);
			
			// Layout progress bar..
			
			m_IconProgressBar.measure(0, 0);
			
			int iconProgressWidth = m_IconProgressBar.getMeasuredWidth();
			int iconProgressHeight = m_IconProgressBar.getMeasuredHeight();
			// The spinner is placed one spinner width right of the icon's left edge and centred
			// vertically on the icon.
			int iconProgressX = iconDisplayX + iconProgressWidth;
			int iconProgressY = iconDisplayY + (iconDisplayH - iconProgressHeight) / 2;
			
			m_IconProgressBar.layout(iconProgressX, iconProgressY, iconProgressX + iconProgressWidth, iconProgressY + iconProgressHeight);
			
			// Layout text..
			
			int contentX = iconLayerWidth;
			int contentW = contentWidth - iconLayerWidth;

			m_TextLayer.layout(contentX, 0, contentX + contentW, contentHeight);			
			
			int contentGutterX = (Screen.isTablet() ? InnerGutterXTablet : InnerGutterXPhone);
			
			contentX += Screen.ddpX(contentGutterX);
			contentW -= Screen.ddpX(contentGutterX);
			
			m_RecordingIndicatorView.measure(0, 0);
			m_ScheduleProgressBar.measure(0, 0);
			m_TitleView.measure(0, 0);
			m_InfoView.measure(0, 0);
			m_TimeView.measure(0, 0);
			
			int scheduleProgressWidth = m_ScheduleProgressBar.getMeasuredWidth();
			int scheduleProgressHeight = m_ScheduleProgressBar.getMeasuredHeight();
			int scheduleProgressY = (contentHeight - scheduleProgressHeight) / 2;
			
			m_ScheduleProgressBar.layout(contentX, scheduleProgressY, contentX + scheduleProgressWidth, scheduleProgressY + scheduleProgressHeight);
			
			int recordingIndictorWidth = m_RecordingIndicatorView.getMeasuredWidth();
			int recordingIndictorHeight = m_RecordingIndicatorView.getMeasuredHeight();
			// Placed two of its own widths left of where the text starts, inside the icon column:
			// one 16 wide spans contentX-32 to contentX-16.
			int recordingIndictorX = contentX - 2 * recordingIndictorWidth;
			int recordingIndictorY = (contentHeight - recordingIndictorHeight) / 2;
			
			m_RecordingIndicatorView.layout(recordingIndictorX, recordingIndictorY, recordingIndictorX + recordingIndictorWidth, recordingIndictorY + recordingIndictorHeight);			
			
			int titleWidth = m_TitleView.getMeasuredWidth();
			int titleHeight = m_TitleView.getMeasuredHeight();
			int infoWidth = m_InfoView.getMeasuredWidth();
			int infoHeight = m_InfoView.getMeasuredHeight();
			int timeWidth = m_TimeView.getMeasuredWidth();
			int timeHeight = m_TimeView.getMeasuredHeight();
			
			int gutterY = 0;
			
			int titleX = contentX;
			int infoX = 0;
			int timeX = contentX;			

			int headHeight = Math.max(titleHeight, infoHeight);
			
			int infoHeadHeight = headHeight + gutterY + timeHeight;
			
			int titleY = (contentHeight - infoHeadHeight) / 2;
			int infoY = titleY;			
			int timeY = titleY;
			
			// Determine head measurements..
			
			if (titleWidth + infoWidth < contentW)
			{
				infoX = titleX + titleWidth;				
			}
			else
			{
				infoX = contentX + contentW - infoWidth;
				titleWidth = Math.max(contentW - infoWidth, 0);
			}
			
			// Determine y's..	
			
			titleY += (headHeight - titleHeight + 1) / 2;
			infoY += (headHeight - infoHeight + 1) / 2;
			
			// The time line sits right under the head line, and the two lines together are centred
			// in the row.
			timeY += headHeight + gutterY;
			
			// Measure & layout items..
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.AT_MOST));
			
			m_TitleView.layout(titleX, titleY, titleX + titleWidth, titleY + titleHeight);
			m_InfoView.layout(infoX, infoY, infoX + contentW, infoY + infoHeight);
			m_TimeView.layout(timeX, timeY, timeX + Math.min(timeWidth, contentW), timeY + timeHeight);
			
			return;
		}

		/**
		 * A non-Channel item leaves m_Channel null, and update then does nothing.
		 */
		@Override
		public void apply(Object contentItem)
		{
			super.apply(contentItem);

			Channel channel = null;
			
			try
			{
				channel = (contentItem != null && contentItem instanceof Channel ? (Channel) contentItem : null);					
			}
			catch (Exception e)
			{
				// Do nothing					
			}			
			
			setChannel(channel);
		}
		
		public Channel getChannel()
		{
			return m_Channel;			
		}
		
		/**
		 * Prefers the channel's own current item and falls back to the one cached by update.
		 */
		public ScheduleItem getScheduleItem()
		{
			ScheduleItem scheduleItem = (m_Channel != null ? m_Channel.getCurrentScheduleItem() : null);
			
			if (scheduleItem == null)
			{
				scheduleItem = m_ScheduleItem;
			}
			
			return scheduleItem;
		}
		
		public void setChannel(Channel channel)
		{
			m_Channel = channel;
			update();
		}
		
		/**
		 * Requests the now-playing schedule while the full schedule is not loaded, then takes the
		 * current item from the full schedule if loaded, or else from the now-playing one, at the
		 * channel's current time. An icon load starts only when no channel icon is loading, so
		 * rows passed over here try again on a later update.
		 */
		@Override
		public void update()
		{
			if (m_Channel != null)
			{
				if (!m_Channel.isScheduleLoaded())
				{
					m_Channel.updateNowPlayingSchedule();
				}
				
				Date currentDate = m_Channel.getCurrentDateTime();			
				m_ScheduleItem = (m_Channel.isScheduleLoaded() ? m_Channel.getSchedule().getCurrentItem(currentDate) : m_Channel.getNowPlayingSchedule().getCurrentItem(currentDate));						
				
				if (!m_Channel.iconLoaded() && !SherbetData.getInstance().getChannels().hasChannelLoadingIcon())
				{
					m_Channel.loadIcon();					
				}
				
				Bitmap channelIcon = m_Channel.icon();
				m_IconView.setImageBitmap(channelIcon);
				updateChannelIndicator();
				
				boolean showProgressBar = m_Channel.iconLoading();			
				m_IconProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);					
				
				if (m_ScheduleItem != null)
				{
					boolean restricted = m_Channel.channelRestricted();
					
					m_TitleView.setTextColor(restricted ? Utils.restrictedChannelColor() : Utils.scheduleTimeStatusColor(0));
					m_TitleView.setText(m_ScheduleItem.title());
					m_TitleView.setVisibility(View.VISIBLE);
					
					String infoText = "";
					int infoTextColor = 0xFFBABABA;
					
					// Suffix priority is LIVE, then NEW, then release year, where the string
					// "null" counts as missing; otherwise the suffix is empty.
					if (m_ScheduleItem.is_live())
					{
						infoText = " / LIVE";
						infoTextColor = (restricted ? Utils.restrictedChannelColor() : Utils.scheduleTimeStatusColor(0));
					}
					else if (m_ScheduleItem.new_episode())
					{
						infoText = " / NEW";
						infoTextColor = (restricted ? Utils.restrictedChannelColor() : 0xFFBABABA);
					}
					else if (m_ScheduleItem.releaseYear() != null && !m_ScheduleItem.releaseYear().equals("null"))
					{
						infoText = " / " + m_ScheduleItem.releaseYear();
						infoTextColor = (restricted ? Utils.restrictedChannelColor() : Utils.scheduleTimeStatusColor(0));
					}									
					
					m_InfoView.setText(infoText);
					m_InfoView.setTextColor(infoTextColor);
					m_InfoView.setVisibility(View.VISIBLE);
					
					// Restricted channels show a fixed message and items that are not on air show
					// nothing; only the current item gets the watching or elapsed text.
					if (restricted)
					{
						m_TimeView.setText("Sorry, unavailable for mobile viewing");
						scheduleItemCurrentlyWatching = false;
						updateChannelPlayingIndicator();
					}
					else if (m_ScheduleItem.getTimeStatus() != 0)
					{
						m_TimeView.setText("");						
						scheduleItemCurrentlyWatching = false;
						updateChannelPlayingIndicator();
					}
					else
					{
						updateTimeStatusString();
					}
					
					m_TimeView.setVisibility(View.VISIBLE);
					
					int recordingIndicatorId = 0;
					Recording recording = SherbetData.getInstance().getRecordings().recordingWithScheduleGuid(m_ScheduleItem.guid());
					
					// A time status of -1 shows the available icon and +1 the scheduled icon;
					// anything else sets resource 0, which clears the image.
					if (recording != null && SherbetData.getInstance().hasRecordings())
					{
						switch (recording.getTimeStatus(m_Channel))
						{
							case -1:		recordingIndicatorId = R.drawable.indicator_recording_available;				break;
							case +1:		recordingIndicatorId = R.drawable.indicator_recording_scheduled;				break;
							default:																					break;
						}					
					}
					
					m_RecordingIndicatorView.setImageResource(recordingIndicatorId);						
					m_RecordingIndicatorView.setVisibility(View.VISIBLE);
				}
				else
				{
					m_TitleView.setText("");
					m_TitleView.setVisibility(View.GONE);
					
					m_InfoView.setText("");
					m_InfoView.setVisibility(View.GONE);
					
					m_TimeView.setText("");
					m_TimeView.setVisibility(View.GONE);
					
					m_RecordingIndicatorView.setImageResource(0);
					m_RecordingIndicatorView.setVisibility(View.GONE);
					
					scheduleItemCurrentlyWatching = isCurrentlyWatching();
					updateChannelPlayingIndicator();
				}
				
				// While neither schedule is loaded a spinner shows and the text area is disabled,
				// so it cannot open details without an item.
				boolean showScheduleProgress = (!m_Channel.isScheduleLoaded() && !m_Channel.isNowPlayingScheduleLoaded());
				
				m_ScheduleProgressBar.setVisibility(showScheduleProgress ? View.VISIBLE : View.GONE);
				m_TextLayer.setEnabled(!showScheduleProgress);
				
				// Laid out again because text widths and visibility may have changed.
				doLayout();				
			}
		}
		
		private void updateChannelIndicator()
		{
			int channelIndicatorIconId = getChannelIndicatorIconId(m_Channel);
			
			m_ChannelIndicatorView.setImageResource(channelIndicatorIconId);
			m_ChannelIndicatorView.setVisibility((channelIndicatorIconId != 0 ? View.VISIBLE : View.GONE));
		}
		
		/**
		 * Only called with a non-null current item. The elapsed duration is divided by 60 into
		 * scheduleItemPassedMinutes, so 754 becomes 12, and a watching row stores 0.
		 */
		public void updateTimeStatusString()
		{
			scheduleItemCurrentlyWatching = isCurrentlyWatching();
			
			if (scheduleItemCurrentlyWatching)
			{
				scheduleItemPassedMinutes = 0;
				m_TimeView.setText(String.format("%s / %s", "WATCHING", Utils.formatScheduleDisplayTime(m_ScheduleItem.startTime())));
			}
			else
			{
				int passedDuration = (int) m_ScheduleItem.passedDuration();
				scheduleItemPassedMinutes = passedDuration / 60;
				
				Date date = (m_Channel != null ? m_Channel.getCurrentDateTime() : new Date());
				m_TimeView.setText(Utils.formatStartedStatusString(m_ScheduleItem.startTime(), date));
			}
			
			updateChannelPlayingIndicator();
			doLayout();
		}	
		
		/**
		 * The timer never refreshes restricted rows. With no item or an item no longer current,
		 * the row is fully updated; otherwise the time text is rewritten only when the minute or
		 * the watching state has changed.
		 */
		public void updateContentOnIdle()
		{
			if (m_Channel != null && !m_Channel.channelRestricted())
			{
				if (m_ScheduleItem == null || m_ScheduleItem.getTimeStatus() != 0)
				{
					update();
				}
				else
				{
					int passedMinutes = (int) (m_ScheduleItem.passedDuration() / 60);
					boolean currentlyWatching = isCurrentlyWatching();
					
					if (passedMinutes != scheduleItemPassedMinutes || scheduleItemCurrentlyWatching != currentlyWatching)
					{
						updateTimeStatusString();
					}
				}
			}
		}
		
		/**
		 * Touches visibility and background only when the watching state differs from what is
		 * shown.
		 */
		private void updateChannelPlayingIndicator()
		{
			boolean needChannelPlayingIndicator = scheduleItemCurrentlyWatching;
			boolean hasChannelPlayingIndicator = (m_PlayIndicatorView.getVisibility() == View.VISIBLE);
			
			if (needChannelPlayingIndicator != hasChannelPlayingIndicator)
			{
				m_PlayIndicatorView.setVisibility((scheduleItemCurrentlyWatching ? View.VISIBLE : View.GONE));
				updateBackground();
			}			
		}
		
		private void updateBackground()
		{
			// Background..
			
			setBackgroundColor(scheduleItemCurrentlyWatching ? 0xFF303030 : m_BackgroundColor);			
		}
		
		/**
		 * Matches the guid of the player's content source against the channel guid and the
		 * schedule item guid; a missing piece counts as an empty string.
		 */
		private boolean isCurrentlyWatching()
		{
			boolean currentlyWatching = false;
			SherbetPlayerControl player = SherbetPlayerControl.getInstance();
			
			if (player != null && player.getStartParams() != null)
			{
				ContentItem source = player.getStartParams().getContentSource();
				String channelGuid = (m_Channel != null ? m_Channel.guid() : "");
				String scheduleGuid = (m_ScheduleItem != null ? m_ScheduleItem.guid() : "");
				String playerGuid = (source != null ? source.guid() : "");
				
				currentlyWatching = playerGuid.equals(channelGuid) || playerGuid.equals(scheduleGuid);								
			}
			
			return currentlyWatching;				
		}
		
		public boolean getSelected()
		{
			return m_Selected;
		}
		
		/**
		 * Repaints only when the flag actually changes.
		 */
		@Override
		public void setSelected(boolean selected)
		{
			if (m_Selected != selected)
			{
				m_Selected = selected;				
				updateSelected();
			}
		}
		
		/**
		 * A selected row darkens its icon column; while the row is being watched, the column is
		 * left as it is.
		 */
		protected void updateSelected()
		{
			if (!scheduleItemCurrentlyWatching)
			{
				m_IconLayer.setBackgroundColor(m_Selected ? 0xFF272727 : m_BackgroundColor);				
			}			
		}
	}

	/**
	 * When scrolling stops, collects the channels of visible rows whose now-playing schedule is
	 * still loading and cancels the requests of all other channels, dropping requests for rows
	 * scrolled past. The set is reused and cleared each time.
	 */
	private class ListViewScrollListener implements AbsListView.OnScrollListener
	{
		private HashSet<Channel> activeChannels = new HashSet<Channel>(); 
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	    {
			
	    }

	    public void onScrollStateChanged(AbsListView view, int scrollState)
	    {
	    	if (view != null)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					activeChannels.clear();
					
					int childCount = view.getChildCount();
					
					for (int childIndex = 0; childIndex < childCount; ++childIndex)
					{																		
						View childView = view.getChildAt(childIndex);
						
						if (childView != null && childView instanceof ChannelListItemView)
						{
							Channel channel = ((ChannelListItemView )childView).getChannel();
							
							if (channel != null && channel.isNowPlayingScheduleLoading())
							{
								activeChannels.add(channel);
							}
						}
					}
					
					clearNowPlayingScheduleRequests(activeChannels);
				}
			}
			
	    }
	}
}
