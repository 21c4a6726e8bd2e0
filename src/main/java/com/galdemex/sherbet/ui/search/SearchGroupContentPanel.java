/*
 * Shows the results of one search group as a scrolling list, split by resource class and by
 * schedule state. Activating the panel sends one ContentRequest for each distinct resource class
 * among the group's items. Each response is parsed, sorted and stored in m_ContentDataMap under
 * its class key, and the request is removed from m_ContentRequestMap. When that pending map is
 * empty, buildDisplayList flattens classes 1, 2 and 4 into m_ContentList, a mix of heading strings
 * and SearchItem rows, which the adapter renders. Deactivating cancels pending requests and clears
 * all three collections, and tapping a row pushes a detail panel chosen by the item's play type.
 */
package com.galdemex.sherbet.ui.search;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.data.search.SearchAiringItem;
import com.galdemex.sherbet.data.search.SearchBaseItem;
import com.galdemex.sherbet.data.search.SearchGroup;
import com.galdemex.sherbet.data.search.SearchItem;
import com.galdemex.sherbet.data.search.SearchItems;
import com.galdemex.sherbet.data.search.SearchRecordingItem;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.ui.watchlist.WatchlistRecordingDetailContentPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Lays out a heading bar above a list, with a centred no-results label and a progress spinner
 * sharing the list's area.
 */
public class SearchGroupContentPanel extends ContentPanel
{
	/**
	 * Horizontal inset in density units, converted with Screen.ddpX and applied on both sides of
	 * the heading title.
	 */
	public static final int OuterGutterX = 20;

	// data members
	protected SearchGroup m_SearchGroup = null;

	/**
	 * Flat rows for the adapter: String entries are section headings and SearchItem entries are
	 * result rows, told apart by an instanceof CharSequence check.
	 */
	protected ArrayList<Object> m_ContentList = new ArrayList<Object>();

	/**
	 * Parsed results keyed by resource class bit; buildDisplayList reads keys 1, 2 and 4, and
	 * onPostExecute writes under a lock on this map.
	 */
	protected HashMap<Integer, SearchItems> m_ContentDataMap = new HashMap<Integer, SearchItems>();
	/**
	 * Requests still in flight, keyed like m_ContentDataMap; it becoming empty is the signal that
	 * all responses are in.
	 */
	protected HashMap<Integer, ContentRequest> m_ContentRequestMap = new HashMap<Integer, ContentRequest>();

	// controls
	protected TextView m_HeadingTitleLabel = null;
	protected TextView m_NoResultsLabel = null;
	protected SearchGroupInfoControl m_HeadingInfoControl = null;
	protected ListView m_ListView = null;
	protected ProgressBar m_ProgressBar = null;

	// constructors
	public SearchGroupContentPanel(Context context)
	{
		super(context);
		// Controls must exist before any setter runs; m_ListAdaptor is a field initializer, so it
		// is already built when create() attaches it.
		create();
	}

	public SearchGroupContentPanel(SearchGroup searchGroup, Context context)
	{
		super(context);
		create();

		m_SearchGroup = searchGroup;
		// Set after create() because the label is only built there; a null group leaves the title
		// empty.
		m_HeadingTitleLabel.setText(m_SearchGroup != null ? m_SearchGroup.displayTitle() : null);
	}

	// lifecycle
	protected void create()
	{
		// setup controls
		m_HeadingTitleLabel = Utils.createLabel(this, null, Screen.isTablet() ? 27 : 20, -3947581, Font.Style.Bold);
		// Hidden until buildDisplayList finds no rows at all.
		m_NoResultsLabel = Utils.createLabel(this, "No search items.", Screen.isTablet() ? 27 : 20, -3947581, Font.Style.Bold);
		m_NoResultsLabel.setGravity(Gravity.CENTER);
		m_NoResultsLabel.setVisibility(GONE);

		m_HeadingInfoControl = new SearchGroupInfoControl(getContext());
		m_HeadingInfoControl.setTextSize(Screen.isTablet() ? 16 : 14);
		// Added to the hierarchy but given a zero-size rect in doLayout, so the counts applied to
		// it take no screen space.
		addView(m_HeadingInfoControl);

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setVisibility(GONE);
		addView(m_ListView);

		m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		m_ProgressBar.setVisibility(GONE);
		addView(m_ProgressBar);
	}

	// event routing
	@Override
	public void activate()
	{
		super.activate();
		// Each activation starts a fresh load; loadContentData clears earlier data and requests
		// first.
		loadContentData();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		// Cancels outstanding requests so a hidden panel does not keep fetching.
		clearContentData();
	}

	// view control
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int contentX = 0;
		int contentY = 0;
		int contentW = contentWidth;
		int contentH = contentHeight;

		// title specific
		int outerGutterX = Screen.ddpX(OuterGutterX);

		// -- STATIC_HEADING_TITLE --
		// layout the heading title
		m_HeadingTitleLabel.measure(0, 0);
		int headingContentH = m_HeadingTitleLabel.getMeasuredHeight();

		// compute bar geometry
		int headingBarH = Math.max((Screen.ddpY(10) * 2) + headingContentH, Screen.ddpY(60));

		int y = contentY + ((headingBarH - headingContentH) / 2);
		int x = contentX + outerGutterX;
		int w = Math.max(contentW - (outerGutterX * 2), 0);
		int h = m_HeadingTitleLabel.getMeasuredHeight();
		m_HeadingTitleLabel.layout(x, y, x + w, y + h);

		// -- STATIC_HEADING_INFO_CONTROL --
		m_HeadingInfoControl.layout(0, 0, 0, 0);

		contentY += headingBarH;
		contentH = Math.max(contentHeight - headingBarH, 0);

		// Exact width and a zero (unspecified) height spec; the list is then laid out to fill
		// everything below the bar.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), 0);
		m_ListView.layout(contentX, contentY, contentX + contentW, contentY + contentH);

		m_NoResultsLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), 0);
		// The no-results label is centred vertically in the same area the list occupies.
		y = contentY + ((contentH - m_NoResultsLabel.getMeasuredHeight()) / 2);
		m_NoResultsLabel.layout(contentX, y, contentX + contentW, y + m_NoResultsLabel.getMeasuredHeight());

		m_ProgressBar.measure(0, 0);
		// The spinner is drawn at 1.5 times its measured size and centred in the list area.
		w = (m_ProgressBar.getMeasuredWidth() * 3) / 2;
		h = (m_ProgressBar.getMeasuredHeight() * 3) / 2;
		x = (contentW - w) / 2;
		y = contentY + ((contentH - h) / 2);
		m_ProgressBar.layout(x, y, x + w, y + h);
	}

	// internal helpers
	protected void loadContentData()
	{
		// clear the existing data
		clearContentData();

		m_ListView.setVisibility(GONE);
		m_ProgressBar.setVisibility(VISIBLE);

		// load data, one request per resource class
		int classesProcessed = 0;

		for (SearchBaseItem searchItem : m_SearchGroup.items())
		{
			final int searchItemResourceClass = searchItem.resourceClass();

			// Bitmask of classes already requested: only the first item of each class that has a
			// detail URL sends a request. Items of classes 1, 1, 4 give two requests and a mask of
			// 5.
			if ((classesProcessed & searchItemResourceClass) != 0)
				continue;  // already pulling this category

			String detailUrl = searchItem.detailUrl();
			// The bit is set only after this check, so a later item of the same class with a URL
			// can still start that class's request.
			if (detailUrl == null)
				continue;

			classesProcessed |= searchItemResourceClass;

			// The key is both stored on the request with setData and used as the map key; the
			// callbacks read it back with getData to find their slot.
			final Integer resourceClassKey = new Integer(searchItemResourceClass);

			ContentRequest contentRequest = null;

			contentRequest = new ContentRequest(detailUrl, new ContentRequest.Listener()
			{
				@Override
				public void onPostExecute(ContentRequest self)
				{
					synchronized(m_ContentDataMap)
					{
						try
						{
							// A response that fails to parse is swallowed, leaving no entry for
							// that class; buildDisplayList then skips the class.
							SearchItems items = new SearchItems(self.getObjectResponse());

							Collections.sort(items, SearchItem.DefaultComparator);

							m_ContentDataMap.put((Integer)self.getData(), items);
						}
						catch(Exception e) {}
					}
				}

				@Override
				public void onComplete(ContentRequest self)
				{
					try
					{
						m_ContentRequestMap.remove((Integer)self.getData());
					}
					catch(Exception e) {}

					// Only the completion that empties the pending map rebuilds the list, so the
					// display is built once per round.
					if (m_ContentRequestMap.size() == 0)
						buildDisplayList();
				}
			});

			// Requests are signed with signNoAuth only when a lurker is present.
			if (SherbetData.getInstance().getLurker() != null)
				contentRequest.setOAuthSign(ContentRequest.SignType.signNoAuth);

			// The key must be attached before the request is stored and executed, because both
			// callbacks depend on it.
			contentRequest.setData(resourceClassKey);

			m_ContentRequestMap.put(resourceClassKey, contentRequest);
		}

		// execute all requests
		Collection<ContentRequest> contentRequests = m_ContentRequestMap.values();

		if (contentRequests.size() > 0)
		{
			m_ListView.setVisibility(GONE);
			m_NoResultsLabel.setVisibility(GONE);
			m_ProgressBar.setVisibility(VISIBLE);

			for(ContentRequest contentRequest : contentRequests)
				contentRequest.execute();
		}
		else
			buildDisplayList();
	}

	protected void clearContentData()
	{
		// stop loading content
		for (ContentRequest contentRequest : m_ContentRequestMap.values())
			contentRequest.cancel(false);

		// Requests are cancelled above before the maps are emptied.
		m_ContentRequestMap.clear();
		m_ContentDataMap.clear();
		m_ContentList.clear();
	}

	protected void buildDisplayList()
	{
		m_ContentList.clear();

		SearchGroupInfoControl.Info info = new SearchGroupInfoControl.Info();
		// Fixed display order of resource classes; any other class in the data map is never shown.
		int[] searchClasses = { 1, 2, 4 };

		for(int searchClass : searchClasses)
		{
			SearchItems items = m_ContentDataMap.get(new Integer(searchClass));
			if (items == null || items.size() <= 0)
				continue;

			// The heading info receives one entry per class that has results, with its item count.
			info.add(new SearchGroupInfoControl.InfoEntry(searchClass, items.size()));

			buildDisplayList(items, searchClass);
		}

		m_HeadingInfoControl.applyInfo(info);

		if (m_ContentList.size() <= 0)
		{
			m_NoResultsLabel.setVisibility(VISIBLE);
			m_ListView.setVisibility(GONE);
		}
		else
		{
			m_NoResultsLabel.setVisibility(GONE);
			m_ListView.setVisibility(VISIBLE);
		}

		m_ProgressBar.setVisibility(GONE);

		m_ListAdaptor.notifyDataSetChanged();
		// Rebuilding also scrolls back to the first row and reruns layout.
		m_ListView.setSelectionFromTop(0, 0);
		doLayout();
	}

	/**
	 * Appends one class's items to m_ContentList, putting a heading before the first item of each
	 * schedule state.
	 */
	protected void buildDisplayList(SearchItems searchItems, int resourceClass)
	{
		if (searchItems == null)
			return;

		// count items per schedule state (unscheduled, upcoming, existing)
		Date now = new Date();

		int numExistingCount = 0;
		int numUpcomingCount = 0;
		int numUnscheduledCount = 0;

		// First pass: counts per state so each heading can carry its total and pick a singular or
		// plural class name.
		for(SearchItem searchItem : searchItems)
		{
			Date startTime = searchItem.start_date_time();

			if (startTime == null)
				numUnscheduledCount++;
			else if (now.before(startTime))
				numUpcomingCount++;
			else
				numExistingCount++;
		}

		// emit sorted series
		boolean addedExisingHeading = false;
		boolean addedUpcomingHeading = false;
		boolean addedUnscheduledHeading = false;

		// Second pass emits each state's heading at that state's first item, whatever order the
		// comparator left them in.
		for(SearchItem searchItem : searchItems)
		{
			int headingCount = 0;
			String headingTitleStatus = null;

			Date startTime = searchItem.start_date_time();

			if (startTime == null)
			{
				if (!addedUnscheduledHeading)
				{
					// if a heading was started, or items exist in other headings, then add the heading
					if (0 < m_ContentList.size() || numUpcomingCount > 0 || numExistingCount > 0)
					{
						headingTitleStatus = "";  // NB: blank header to avoid extra space
						headingCount = numUnscheduledCount;
					}

					addedUnscheduledHeading = true;
				}
			}
			else if (now.before(startTime))
			{
				if (!addedUpcomingHeading)
				{
					headingTitleStatus = "UPCOMING";

					headingCount = numUpcomingCount;

					addedUpcomingHeading = true;
				}
			}
			else
			{
				if (!addedExisingHeading)
				{
					headingTitleStatus = "EXISTING";

					headingCount = numExistingCount;

					addedExisingHeading = true;
				}
			}

			if (headingTitleStatus != null)
			{
				// The plural flag is true unless the count is exactly 1. Two upcoming items give
				// "UPCOMING " plus the plural name, and one existing item gives "EXISTING " plus
				// the singular name.
				String headingTitleElements = SearchBaseItem.displayClassName(resourceClass, headingCount != 1);
				String headingTitle = String.format("%s%s%s", headingTitleStatus, (headingTitleStatus.length()) > 0 ? " " : "", headingTitleElements);
				m_ContentList.add(headingTitle);
			}
			
			m_ContentList.add(searchItem);
		}
	}

	// heading list item view
	protected class HeadingListItemView extends ListItem.HeadingView
	{
		public HeadingListItemView(Context context)
		{
			super(context);
		}
	}

	// search list item view
	protected class SearchListItemView extends ListItem.View
	{
		// data members
		public ImageView m_stateIconView = null;
		public TextView m_TimeView = null;
		public TextView m_TitleView = null;
		public TextView m_YearView = null;
		public TextView m_CategoryView = null;

		public SearchItem m_SearchItem = null;

		/**
		 * Row height and time column sizes are in density units, converted with Screen.ddpY and
		 * Screen.ddpX when used.
		 */
		public int m_ContentHeight = Screen.isTablet() ? 80 : 50;

		public int m_TimeWidth = Screen.isTablet() ? 135 : 110;
		public int m_TimeInnerGutter = Screen.isTablet() ? 10 : 5;

		// constructors
		public SearchListItemView(Context context)
		{
			super(context);
		}

		// lifecycle
		@Override
		public void create()
		{
			super.create();

			m_stateIconView = new ImageView(getContext());
			m_stateIconView.setVisibility(View.GONE);
			addView(m_stateIconView);

			m_TimeView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 18, -5526613, Font.Style.Medium);
			m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 18, -5526613, Font.Style.Bold);
			m_YearView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 18, -5526613, Font.Style.Regular);
			m_CategoryView = Utils.createLabel(this, "", Screen.isTablet() ? 18 : 15, -6381922, Font.Style.Medium);
			m_CategoryView.setVisibility(View.GONE);
		}

		// event routing
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w, h;

			// Rows take the full offered width and a fixed height; children are measured
			// unconstrained so doLayout can use their natural sizes.
			w = View.MeasureSpec.getSize(widthMeasureSpec);

			m_stateIconView.measure(0, 0);
			m_TimeView.measure(0, 0);
			m_TitleView.measure(0, 0);
			m_YearView.measure(0, 0);
			m_CategoryView.measure(0, 0);

			h = Screen.ddpY(m_ContentHeight);

			setMeasuredDimension(w, h);
		}

		// view control
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			// A 25-unit margin on each side. With contentWidth 400 and ddpX as identity, contentX
			// = 25 and contentW = 350.
			int contentX = Screen.ddpX(25);
			int contentW = contentWidth - (Screen.ddpX(25) * 2);

			int x, y, w, h;

			// state icon, placed left of the content area
			w = m_stateIconView.getMeasuredWidth();
			h = m_stateIconView.getMeasuredHeight();
			// The icon sits inside the left margin, two (phone) or three (tablet) icon widths left
			// of the content start.
			x = contentX - (Screen.isTablet() ? 3 : 2) * w;
			y = Math.round((contentHeight - h) / 2f);

			m_stateIconView.layout(x, y, x + w, y + h);

			// category
			w = m_CategoryView.getMeasuredWidth();
			h = m_CategoryView.getMeasuredHeight();
			x = contentX + contentW - w;
			y = (contentHeight - h) / 2;

			m_CategoryView.layout(x, y, x + w, y + h);

			// Category width plus a 5-unit gap is taken from the right. A 60px category leaves 350
			// - 65 = 285.
			contentW = Math.max(contentW - (Screen.ddpX(5) + w), 0);

			// time
			w = ((m_SearchItem != null && m_SearchItem.resourceClass() == 4) ? 0 : Math.max(Screen.ddpX(m_TimeWidth), m_TimeView.getMeasuredWidth() + Screen.ddpX(m_TimeInnerGutter)));
			h = m_TimeView.getMeasuredHeight();
			y = (contentHeight - h) / 2;

			m_TimeView.layout(contentX, y, contentX + w, y + h);

			contentX += w;
			contentW = Math.max(contentW - w, 0);

			// title
			w = Math.min(m_TitleView.getMeasuredWidth(), contentW);
			h = m_TitleView.getMeasuredHeight();
			y = (contentHeight - h) / 2;

			m_TitleView.layout(contentX, y, contentX + w, y + h);

			contentX += w;
			contentW = Math.max(contentW - w, 0);

			// year
			w = Math.min(m_YearView.getMeasuredWidth(), contentW);
			h = m_YearView.getMeasuredHeight();
			y = (contentHeight - h) / 2;

			m_YearView.layout(contentX, y, contentX + w, y + h);

			contentX += w;
			contentW = Math.max(contentW - w, 0);
		}

		// content item interface
		@Override
		public void apply(Object contentItem)
		{
			super.apply(contentItem);

			m_SearchItem = null;
			// Anything that is not a SearchItem, such as a heading string, leaves the row empty
			// through clearSearchItem.
			try { m_SearchItem = (contentItem != null && contentItem instanceof SearchItem) ? (SearchItem)contentItem : null; } catch(Exception e) {}

			update();
		}

		@Override
		public void update()
		{
			super.update();

			if (m_SearchItem != null)
				applySearchItem(m_SearchItem);
			else
				clearSearchItem();
		}

		// internal helpers
		public void applySearchItem(SearchItem searchItem)
		{
			int timeStatus = searchItem.timeStatus(new Date());
			int timeStatusColor = searchItem.timeStatusColor(timeStatus);

			int recordingStateImageResId = 0;

			// Entitlement is checked first, so an item both entitled and on the watch list shows
			// the available icon.
			if (SherbetData.getInstance().getEntitlements().findAsset(searchItem.guid()) != null) // entitled
				recordingStateImageResId = R.drawable.indicator_recording_available;
			else if (SherbetData.getInstance().getWatchList().find(searchItem.guid()) != null) // scheduled
				recordingStateImageResId = R.drawable.indicator_recording_scheduled;

			if (recordingStateImageResId != 0)
			{
				m_stateIconView.setVisibility(View.VISIBLE);
				m_stateIconView.setImageResource(recordingStateImageResId);
			}
			else
				m_stateIconView.setVisibility(View.GONE);

			// Every child is re-measured after its content changes, because doLayout positions
			// from measured sizes.
			m_stateIconView.measure(0, 0);

			Date timeDate = searchItem.start_date_time();
			// Weekday abbreviation in upper case followed by the schedule time; unscheduled items
			// show a blank time.
			String timeText = timeDate != null ? String.format("%s %s", Utils.formatDate(timeDate, "EEE").toUpperCase(), Utils.formatScheduleDisplayTime(timeDate)) : null;
			m_TimeView.setText(timeText != null ? timeText : "");
			m_TimeView.setTextColor(timeStatusColor);
			m_TimeView.measure(0, 0);

			String subtitleText = searchItem.subTitle();
			m_TitleView.setText(subtitleText != null ? subtitleText : "");
			m_TitleView.setTextColor(timeStatusColor);
			m_TitleView.measure(0, 0);

			String releaseYear = searchItem.releaseYear();
			m_YearView.setText(releaseYear != null ? String.format(" / %s", releaseYear) : "");
			m_YearView.setTextColor(timeStatusColor);
			m_YearView.measure(0, 0);

			String cateoryText = searchItem.displayCategory();
			m_CategoryView.setText(cateoryText != null ? cateoryText : "");
			m_CategoryView.measure(0, 0);

			doLayout();
		}

		public void clearSearchItem()
		{
			m_stateIconView.setVisibility(View.GONE);
			m_TimeView.setText("");
			// Restores the same default text colour the labels were created with, undoing the
			// time-status colour.
			m_TimeView.setTextColor(-5526613);
			m_TitleView.setText("");
			m_TitleView.setTextColor(-5526613);
			m_YearView.setText("");
			m_YearView.setTextColor(-5526613);
			m_CategoryView.setText("");
		}

		public SearchItem getSearchItem() { return m_SearchItem; }
	}

	// aux
	protected BaseAdapter m_ListAdaptor = new BaseAdapter()
	{
		// Two view types, so the list only recycles headings into headings and entries into
		// entries.
		public static final int ItemTypeCount = 2;
		public static final int ItemTypeEntry = 0;
		public static final int ItemTypeHeading = 1;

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
				// Out-of-range positions return null, which getItemViewType maps to an entry row.
				if (position >= 0 && position < m_ContentList.size())
					item = m_ContentList.get(position);
			}
			catch(Exception e) {}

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
			return ItemTypeCount;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Rows are never enabled as list items; taps reach results through the click listener
			// set on each SearchListItemView.
			return false;
		}

		@Override
		public int getItemViewType(int position)
		{
			Object item = getItem(position);

			return getItemViewType(item);
		}

		protected int getItemViewType(Object contentItem)
		{
			return (contentItem != null && contentItem instanceof CharSequence) ? ItemTypeHeading : ItemTypeEntry;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItem.View view = null;
			Object contentItem = getItem(position);
			int contentItemType = getItemViewType(contentItem);

			// A recycled view is reused as is; because the type count matches, the list offers
			// only a view of the same row type.
			try { view = (convertView != null) ? (convertView instanceof ListItem.View) ? (ListItem.View)convertView : null : null; } catch(Exception e) {}

			// create a new view only when there is nothing to recycle
			if (convertView == null)
			{
				if (contentItemType == ItemTypeEntry)
				{
					SearchListItemView listItemView = new SearchListItemView(getContext());
					// Only result rows get the click listener; heading rows stay inert.
					listItemView.setOnClickListener(onClickSearchItem);
					view = listItemView;
				}
				else if (contentItemType == ItemTypeHeading)
					view = new HeadingListItemView(getContext());

				if (view != null)
					view.create();
			}

			if (view != null)
				view.apply(contentItem);

			return view;
		}
	};

	protected View.OnClickListener onClickSearchItem = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			SearchListItemView searchListItemView = null;

			// The clicked view must be a SearchListItemView holding an item; anything else does
			// nothing.
			try { searchListItemView = (view instanceof SearchListItemView) ? (SearchListItemView)view : null; } catch(Exception e) {}

			SearchItem searchItem = searchListItemView != null ? searchListItemView.getSearchItem() : null;

			if (searchItem != null)
			{
				switch(searchItem.playType())
				{
					case ONDEMAND:
						pushContentPanel(new OnDemandDetailContentPanel(getContext(), new FolderAsset(searchItem.guid())));
						break;

					case LINEAR:
						// LINEAR items are cast to SearchAiringItem and WATCHLIST items to
						// SearchRecordingItem to build their detail objects; other play types open
						// nothing.
						pushContentPanel(new ProgramDetailContentPanel(getContext(), new ScheduleItem((SearchAiringItem)searchItem)));
						break;

					case WATCHLIST:
						pushContentPanel(new WatchlistRecordingDetailContentPanel(getContext(), new Recording((SearchRecordingItem)searchItem)));
						break;

					default:
						break;
				}
			}
		}
	};
}
