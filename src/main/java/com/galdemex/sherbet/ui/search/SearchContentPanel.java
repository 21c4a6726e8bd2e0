/*
 * Implements a search screen with a text field, a back button, a status line, a result list and a
 * spinner. Typing restarts a delayed search, and submitting runs one at once; either way the term
 * reaches setSearchText. From there, updateSearchContent does one of three things: it fires a
 * paged ContentRequest, shows saved recent searches, or shows an empty list. Responses become
 * SearchGroups and PageInfo, which are flattened into ContentItem rows for the adapter; tapping a
 * row opens a detail or group panel, reruns a recent search, or changes page. Recent searches are
 * stored tab-joined in the default SharedPreferences, loaded on activate and saved on deactivate
 * and after each search that returns groups.
 */
package com.galdemex.sherbet.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.data.search.SearchAiringItem;
import com.galdemex.sherbet.data.search.SearchBaseItem;
import com.galdemex.sherbet.data.search.SearchGroup;
import com.galdemex.sherbet.data.search.SearchGroups;
import com.galdemex.sherbet.data.search.SearchRecordingItem;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.ui.watchlist.WatchlistRecordingDetailContentPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SearchContentPanel extends ContentPanel
{
	/**
	 * One list row, pairing a row kind with its payload: a SearchGroup for Entry, a PageInfo for
	 * PageNav, and a String for Heading and RecentSearch.
	 */
	protected static class ContentItem
	{
		/**
		 * These values double as adapter view type ids. Unknown is -1, the value Android's Adapter
		 * treats as IGNORE_ITEM_VIEW_TYPE, so rows of that type are not recycled by type.
		 */
		protected static class Type
		{
			public final static int Unknown			= -1;
			public final static int Entry			= 0;
			public final static int Heading			= 1;
			public final static int PageNav			= 2;
			public final static int RecentSearch	= 3;
			/**
			 * Must stay one above the highest real type, because getViewTypeCount returns it;
			 * adding a row kind means raising it.
			 */
			public final static int Count = 4;
		}
		public ContentItem(int type)
		{
			super();
			m_Type = type;
		}
		public ContentItem(int type, Object data)
		{
			super();
			m_Type = type;
			m_Data = data;
		}
		public int getType()
		{
			return m_Type;
		}
		public Object getData()
		{
			return m_Data;
		}
		protected int m_Type = Type.Unknown;
		protected Object m_Data = null;
	}
	
	/**
	 * Paging state for the current search: a zero-based page index, the page size and the total
	 * number of matching groups.
	 */
	protected static class PageInfo
	{
		public int getPageSize()
		{
			return m_PageSize;
		}
		public void setPageSize(int value)
		{
			m_PageSize = value;
		}
		public int getPageIndex()
		{
			return m_PageIndex;
		}
		public void setPageIndex(int value)
		{
			m_PageIndex = value;
		}
		public int getResultSize()
		{
			return m_ResultSize;
		}
		public void setResultSize(int value)
		{
			m_ResultSize = value;
		}
		/**
		 * An exception thrown while reading the response makes the result null, which callers
		 * treat as having no paging info.
		 */
		public static PageInfo fromJSON(JSONObject response)
		{
			PageInfo result = null;
			try
			{
				result = new PageInfo();
				int matching = Utils.jsonInt(response, "matching_groups");
				result.setResultSize(matching);
				int pageSize = Utils.jsonInt(response, "per_page");
				// The fallback keeps the page size positive, so the division below never divides
				// by zero.
				if (pageSize <= 0) pageSize = Screen.isTablet() ? 35 : 35;
				result.setPageSize(pageSize);
				int index = Utils.jsonInt(response, "starting_record");
				// Example: starting_record 70 with per_page 35 gives page 2; a start of 40 rounds
				// down to page 1.
				int pageIndex = index / result.getPageSize();
				result.setPageIndex(pageIndex);
			}
			catch (Exception e)
			{
				result = null;
			}
			return result;
		}
		protected int m_PageSize = Screen.isTablet() ? 35 : 35;
		protected int m_PageIndex = 0;
		protected int m_ResultSize = 0;
	}
	
	/**
	 * Left inset in design units, scaled through Screen.ddpX; the edit, the status label and both
	 * row layouts (plus 5) share it.
	 */
	public final static int OuterGutterX			= 20;
	public final static int SearchEditHeightPhone	= 42; 
	public final static int SearchEditHeightTablet	= 52; 
	
	/**
	 * Returns design units; every caller scales the value with Screen.ddpY before using it.
	 */
	public static int SearchEditHeight()
	{
		return (int)(Screen.isTablet() ? SearchEditHeightTablet : SearchEditHeightPhone);
	}
	
	public SearchContentPanel(Context context)
	{
		super(context);

		// Must exist before setAdapter runs, because the adapter reads this list for its count.
		m_ContentList = new ArrayList<ContentItem>();

		m_SearchEdit = new EditText(getContext());
		m_SearchEdit.setText("");
		m_SearchEdit.setHint("SEARCH");
		m_SearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(Screen.isTablet() ? 22 : 18));
		m_SearchEdit.setTypeface(Font.create(Font.Style.Bold));
		m_SearchEdit.setBackgroundColor(0xFF545454);
		m_SearchEdit.setTextColor(0xFFFFFFFF);
		m_SearchEdit.setHintTextColor(0xFFABABAB);
		m_SearchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		m_SearchEdit.setHorizontallyScrolling(true);
		m_SearchEdit.setEnabled(true);
		m_SearchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		m_SearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		m_SearchEdit.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
		m_SearchEdit.setPadding(Screen.ddpX(OuterGutterX), Screen.ddpY(5), Screen.ddpX(5), Screen.ddpY(5));
		m_SearchEdit.setOnEditorActionListener(m_SearchTextActionListener);
		// The initial setText runs before this watcher is attached, so it schedules no auto
		// search.
		m_SearchEdit.addTextChangedListener(m_SearchTextWatcher);
		addView(m_SearchEdit);

		// Sits at the right end of the search row. goBack first clears an active term and pops the
		// panel only when none is set.
		m_BackButton = new ImageButtonControl(this, R.drawable.btn_back_arrow_gray);
		m_BackButton.setBackgroundColor(0xFF545454);
		m_BackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goBack();
			}
		});

		// Starts empty; doLayout gives the status strip zero height while the label has no text.
		m_StatusLabel = Utils.createLabel
		(
			this,
			"",
			Screen.isTablet() ? 18 : 15,
			0xFF606060,
			Font.Style.Regular
		);
		m_StatusLabel.setPadding(Screen.ddpX(OuterGutterX), Screen.ddpY(5), Screen.ddpX(5), Screen.ddpY(5));

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		// Stays hidden until acknowledgeDisplayContent or the empty branch of updateSearchContent
		// shows it.
		m_ListView.setVisibility(View.GONE);
		addView(m_ListView);

		m_ProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		m_ProgressBar.setVisibility(View.GONE);
		addView(m_ProgressBar);
	}

	@Override
	public int getNestedContentOffsetY()
	{
		// Nested panels start below the search row, using the same scaled height that doLayout
		// gives that row.
		return Screen.ddpY(SearchEditHeight());
	}
	
	@Override
	protected void doLayout(int width, int height)
	{
		// Stacks the children from top to bottom: the search row with the back button at its
		// right, the status strip, then the list filling the rest, with the spinner centered over
		// the list area.
		int x = 0, y = 0, w = width, h = height;
		x = width;
		y = 0;
		// The back button width uses the phone row height even on tablets, and the edit takes
		// whatever width is left.
		int measure = Screen.ddpX(SearchEditHeightPhone);
		h = Screen.ddpY(SearchEditHeight());
		w = measure;
		x -= w;
		m_BackButton.layout(x, y, x + w, y + h);

		x = 0;
		y = 0;
		w = width;
		h = Screen.ddpY(SearchEditHeight());
		// The clamp keeps the edit from getting a negative width on a very narrow panel.
		w = Math.max(width - measure, 0);
		m_SearchEdit.layout(x, y, x + w, y + h);

		x = 0;
		y += h;
		w = width;
		h = Math.max(height - h, 0);
		measure = Screen.ddpY(36);
		boolean bShowStatus = false;
		m_StatusLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		CharSequence labelText = m_StatusLabel.getText();
		bShowStatus = (labelText != null && labelText.length() > 0);
		// The strip is at least 36 scaled units tall, and the label is centered inside it.
		// Example: a label measuring 20 px against a 36 px minimum gives a 36 px strip with the
		// label offset (36 - 20) / 2 = 8 px.
		int status_height = bShowStatus ? Math.max(m_StatusLabel.getMeasuredHeight(), measure) : 0;
		int status_y=0;
		measure = bShowStatus ? m_StatusLabel.getMeasuredHeight() : 0;
		status_y = (status_height - measure) / 2;
		m_StatusLabel.layout(x, y + status_y, x + w, y + status_y + measure);
		y += status_height;
		h = Math.max(h - status_height, 0);

		m_ListView.measure
		(
			View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.UNSPECIFIED
		);
		m_ListView.layout(x, y, x + w, y + h);

		// progress indicator is shown 1.5x its natural size, centered in the list area
		m_ProgressBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		w = m_ProgressBar.getMeasuredWidth() * 3 / 2;
		int progress_height = m_ProgressBar.getMeasuredHeight() * 3 / 2;
		x = (width - w) / 2;
		// y is still the list top, so the spinner lands in the middle of the list; for example, a
		// list at 100 with height 400 and a 48 px spinner gives a top of 100 + 176 = 276.
		y += (h - progress_height) / 2;
		m_ProgressBar.layout(x, y, x + w, y + progress_height);
	}

	/**
	 * Reloads only when the term really changes. Null and empty both count as no search, and the
	 * text comparison is case-sensitive: "" to null does nothing, "abc" to "abc" does nothing, and
	 * "abc" to "ABC" reloads. A reload goes through clearSearchContent, so a new term always
	 * starts at page 0.
	 */
	public void setSearchText(String value)
	{
		boolean bSearching = (m_SearchText != null && m_SearchText.length() > 0);
		boolean bSearchingTo = (value != null && value.length() > 0);
		if (bSearching != bSearchingTo || (bSearching && bSearchingTo && !m_SearchText.contentEquals(value)))
		{
			m_SearchText = value;
			updateSearchContent();
		}
	}

	@Override
	public void activate()
	{
		// Recent searches are loaded before updateSearchContent so it can show them when no term
		// is set.
		super.activate();

		loadRecentSearches();
		updateSearchContent();
	}

	@Override
	public void deactivate()
	{
		// m_SearchText is kept here, so the next activate runs the same search again; only the
		// request and its results are dropped.
		super.deactivate();

		saveRecentSearches();
		clearSearchContent();
		hideKeyboard();
	}

	@Override
	public void onPanelDidPush()
	{
		super.onPanelDidPush();

		showKeyboard();
	}

	/**
	 * Trimmed, so a field holding only spaces counts as empty.
	 */
	protected String getSearchText()
	{
		return m_SearchEdit.getText().toString().trim();
	}

	protected void doSearch()
	{
		doSearch(false);
	}

	/**
	 * bWait is true only for the auto-search timer. With empty text, a timer run leaves the
	 * current results alone, while an explicit submit resets the field and goes back to recent
	 * searches.
	 */
	protected void doSearch(boolean bWait)
	{
		String search = getSearchText();
		if (search.length() > 0)
		{
			m_SearchEditContent = m_SearchEdit.getText().toString();
			clearAutoSearch();
			doSearch(search);
		}
		else if (!bWait)
		{
			m_SearchText = null;
			m_SearchEditContent = null;
			m_SearchEdit.setText("");
			clearAutoSearch();
			updateSearchContent();
		}
	}

	/**
	 * Goes through setSearchText, so submitting the current term again does not reload.
	 */
	protected void doSearch(String search)
	{
		setSearchText(search);
	}

	/**
	 * The setText call fires the text watcher and schedules a new auto search; because the field
	 * is then empty and that run passes bWait true, it changes nothing.
	 */
	public void clearSearch()
	{
		clearAutoSearch();
		m_SearchText = null;
		m_SearchEditContent = null;
		m_SearchEdit.setText("");
		updateSearchContent();
	}

	protected void showKeyboard()
	{
		// Focus must come first so the forced soft input attaches to this field.
		m_SearchEdit.requestFocus();
		InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	protected void hideKeyboard()
	{
		InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(m_SearchEdit.getWindowToken(), 0);
		m_SearchEdit.clearFocus();
	}

	protected void scheduleAutoSearch()
	{
		clearAutoSearch();
		// Each change cancels the previous timer and makes a new one, so only the last keystroke
		// counts. Typing "ab" then "abc" within the delay searches once for "abc",
		// AutoSeacrhTimeout milliseconds after the last change. The local copy lets the callback
		// check that it is still the current timer.
		final Timer timer = new Timer();
		m_AutoSearchTimer = timer;
		m_AutoSearchTimer.schedule
		(
			new TimerTask()
			{
				@Override
				public void run()
				{
					// timer callbacks run off the UI thread
					Utils.runOnUiThread(SearchContentPanel.this, new Runnable()
					{
						@Override
						public void run()
						{
							// A timer replaced or cleared since this one fired has no search to run.
							if (m_AutoSearchTimer != timer) return;
							// Cancels this timer, ending its background thread, before the search
							// runs on the UI thread.
							clearAutoSearch();
							// Passing true means that text emptied during the delay does not wipe
							// the shown results.
							doSearch(true);
						}
					});
				}
			},
			AutoSeacrhTimeout
		);
	}

	/**
	 * Can be called repeatedly; m_AutoSearchTimer is non-null only while a delayed search is
	 * pending.
	 */
	protected void clearAutoSearch()
	{
		if (m_AutoSearchTimer != null)
		{
			m_AutoSearchTimer.cancel();
			m_AutoSearchTimer = null;
		}
	}

	protected void updateSearchContent()
	{
		// Always clears first, which cancels a running request and drops the paging, then picks
		// one of three displays. While the panel is not activated it only clears and lays out.
		clearSearchContent();
		if (activated())
		{
			if (m_SearchText != null && m_SearchText.length() > 0)
			{
				loadSearchContent();
			}
			else if (m_RecentSearches != null && m_RecentSearches.size() > 0)
			{
				buildRecentSearchContentList();
				acknowledgeDisplayContent();
			}
			else
			{
				m_ListView.setVisibility(View.VISIBLE);
				m_ProgressBar.setVisibility(View.GONE);
				m_ListAdaptor.notifyDataSetChanged();
			}
		}
		doLayout();
	}

	protected void loadSearchContent()
	{
		m_ListView.setVisibility(View.GONE);
		m_ProgressBar.setVisibility(View.VISIBLE);
	
		// updateSearchContent nulls m_SearchPageInfo before calling here, so a new term uses page
		// 0. Page navigation calls this directly with the index it has just set.
		int page_index = m_SearchPageInfo != null ? m_SearchPageInfo.getPageIndex() : 0;
		int page_size = (m_SearchPageInfo != null) ? m_SearchPageInfo.getPageSize() : (Screen.isTablet() ? 35 : 35);
		m_SearchContentRequest = new ContentRequest
		(
			SearchGroups.Url(m_SearchText, page_index, page_size),
			new ContentRequest.Listener()
			{
				@Override
				public void onPostExecute(ContentRequest request)
				{
					JSONObject response = request.getObjectResponse();
					// A null response leaves m_SearchContent and m_SearchPageInfo unchanged; after
					// a fresh search both are null, so the list comes up empty and the label reads
					// NO RESULTS.
					if (response != null)
					{
						m_SearchContent = new SearchGroups(response);
						m_SearchPageInfo = PageInfo.fromJSON(response);
					}
				}
				@Override
				public void onComplete(ContentRequest request)
				{
					// The request must be nulled before the label refresh inside
					// acknowledgeDisplayContent, or the label would keep showing SEARCHING.
					m_SearchContentRequest = null;
					buildSearchContentList();
					acknowledgeDisplayContent();
					if (m_SearchContent != null && m_SearchContent.size() > 0)
					{
						// Only searches that return at least one group are remembered.
						logRecentSearch(m_SearchText);
					}
				}
			}
		);
		// Runs while m_SearchContentRequest is set, so the label shows SEARCHING for the new term.
		updateStatusLabel();
		doLayout();
		popContentPanelTo();
		if (SherbetData.getInstance().getLurker() != null) m_SearchContentRequest.setOAuthSign(ContentRequest.SignType.signNoAuth);
		m_SearchContentRequest.execute();
	}

	/**
	 * Adds one Entry row per group, then a trailing PageNav row whenever the total exceeds the
	 * page size. With a total of 80 and a page size of 35, every page gets the nav row; with a
	 * total of 20, none does.
	 */
	protected void buildSearchContentList()
	{
		m_ContentList.clear();

		int total = (m_SearchPageInfo != null) ? m_SearchPageInfo.getResultSize() : 0;
		int count = (m_SearchPageInfo != null) ? m_SearchPageInfo.getPageSize() : 0;
		if (m_SearchContent != null)
		{
			for(SearchGroup searchGroup : m_SearchContent)
			{
				m_ContentList.add(new ContentItem(ContentItem.Type.Entry, searchGroup));
			}
		}
		if (count < total && m_SearchPageInfo != null)
		{
			m_ContentList.add(new ContentItem(ContentItem.Type.PageNav, m_SearchPageInfo));
		}
	}

	/**
	 * Swaps the spinner for the list, refreshes the label and adapter, and scrolls back to the
	 * first row.
	 */
	protected void acknowledgeDisplayContent()
	{
		m_ListView.setVisibility(View.VISIBLE);
		m_ProgressBar.setVisibility(View.GONE);

		updateStatusLabel();

		m_ListAdaptor.notifyDataSetChanged();
		m_ListView.setSelection(0);
		doLayout();
	}

	/**
	 * An empty term gives an empty label, which collapses the status strip in doLayout.
	 */
	protected void updateStatusLabel()
	{
		String html = "";
		if (m_SearchText != null && m_SearchText.length() > 0)
		{
			int count = 0;
			if (m_SearchPageInfo != null) count = m_SearchPageInfo.getResultSize();
			// Below 35, a reported total larger than the loaded group count is cut down to that
			// count. For example, a total of 12 with 10 groups shows "10 RESULTS", while a total
			// of 80 with 35 groups stays 80.
			if (count < 35 && m_SearchContent != null && count > m_SearchContent.size())
			{
				count = m_SearchContent.size();
			}

			String text = "";
			if (m_SearchContentRequest != null)
			{
				text = "SEARCHING";
			}
			else if (count > 0)
			{
				text = String.format("%d %s", count, count ==1 ? "RESULT" : "RESULTS");
			}
			else
			{
				text = "NO RESULTS";
			}
			// The term is inserted into the HTML and shown in SearchStatusHighColor after the
			// count text.
			html = String.format("%s FOR \"<font color='%s'>%s</font>\"", text, Utils.formatHtmlColor(SearchStatusHighColor), m_SearchText);
		}
		m_StatusLabel.setText(Html.fromHtml(html));
	}

	/**
	 * Cancels any request in flight and drops its results and paging, so the next load starts at
	 * page 0; m_SearchText is left alone.
	 */
	protected void clearSearchContent()
	{
		if (m_SearchContentRequest != null)
		{
			m_SearchContentRequest.cancel(false);
			m_SearchContentRequest = null;
		}
		m_SearchContent = null;
		m_SearchPageInfo = null;
	}

	/**
	 * The heading row comes first, then one row per saved term, newest first because
	 * logRecentSearch inserts at the front.
	 */
	protected void buildRecentSearchContentList()
	{
		m_ContentList.clear();
		if (m_RecentSearches != null && m_RecentSearches.size() > 0)
		{
			m_ContentList.add(new ContentItem(ContentItem.Type.Heading, "RECENT SEARCHES"));
	
			for(String recentSearch : m_RecentSearches)
			{
				m_ContentList.add(new ContentItem(ContentItem.Type.RecentSearch, recentSearch));
			}
		}
	}

	protected void loadRecentSearches()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Terms are stored tab-separated under recent_searches; a missing key reads as the empty
		// string.
		String recentSearches = preferences.getString("recent_searches", "");
		m_RecentSearches = Utils.parseStringList(recentSearches, "\t");
	}

	protected void saveRecentSearches()
	{
		String recentSearches = (m_RecentSearches != null) ? Utils.formatStringList(m_RecentSearches, "\t") : "";

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("recent_searches", recentSearches);
		// commit writes synchronously, so the list is on disk before deactivate continues.
		edit.commit();
	}

	final static int MaxRecentSearches = 10;
	/**
	 * Removes every case-insensitive match, puts the term first, trims the list to
	 * MaxRecentSearches and saves. Example: [Alpha, beta] plus "BETA" becomes [BETA, Alpha].
	 */
	protected void logRecentSearch(String search)
	{
		if (search != null && search.length() != 0)
		{
			if (m_RecentSearches == null) m_RecentSearches = new ArrayList<String>();
			// Walking backwards lets remove(i) run without skipping the next element.
			for(int i = m_RecentSearches.size() - 1; i >= 0; i--)
			{
				if (m_RecentSearches.get(i).compareToIgnoreCase(search) == 0)
				{
					m_RecentSearches.remove(i);
				}
			}
			m_RecentSearches.add(0, search);
			while (MaxRecentSearches < m_RecentSearches.size())
			{
				m_RecentSearches.remove(m_RecentSearches.size() - 1);
			}
			saveRecentSearches();
		}
	}

	protected void goBack()
	{
		// While this panel is on top, any non-null term is cleared first. After that m_SearchText
		// is null, so the next back press pops the panel.
		if (m_ContentStack != null && m_ContentStack.topPanel() == this && m_SearchText != null && m_SearchText.length() >= 0)
		{
			clearSearch();
		}
		else
		{
			popLastContentPanel();
		}
	}

	/**
	 * The PageInfo on the row is the same object as m_SearchPageInfo, so setting its index here is
	 * what loadSearchContent reads. Going through updateSearchContent instead would null it and
	 * restart at page 0.
	 */
	protected PageListItemView.Listener onClickPageNav = new PageListItemView.Listener()
	{
		@Override
		public void onPageNav(PageListItemView view, int id)
		{
			PageInfo pageInfo = view.getPageInfo();
			if (pageInfo != null)
			{
				int pageIndex = pageInfo.getPageIndex();
				int pageSize = pageInfo.getPageSize();
				int resultSize = pageInfo.getResultSize();
				if (id == PageListItemView.PrevViewId)
				{
					pageIndex = Math.max(pageIndex - 1, 0);
				}
				else if (id == PageListItemView.NextViewId)
				{
					// The page count rounds up: a total of 80 with a page size of 35 gives 2 + 1 =
					// 3 pages, so Next stops at index 2. At the last page the index does not
					// change and nothing reloads.
					int maxIndex = ((resultSize > 0 && pageSize > 0) ? resultSize / pageSize + ((resultSize % pageSize) > 0 ? 1 : 0) : 0);
					pageIndex = Math.min(pageIndex + 1, maxIndex - 1);
				}
				if (pageInfo.getPageIndex() != pageIndex)
				{
					pageInfo.setPageIndex(pageIndex);
					loadSearchContent();
				}
			}
		}
	};
	
	/**
	 * A group whose only item has itemType ONDEMAND opens its detail panel directly, chosen by
	 * playType; every other group opens a SearchGroupContentPanel.
	 */
	protected OnClickListener onClickSearchGroup = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			SearchListItemView listItem = null;
			try
			{
				listItem = (view != null && view instanceof SearchListItemView) ? (SearchListItemView)view : null;
			}
			catch (Exception e) {}
			SearchGroup group = (listItem != null) ? listItem.getSearchGroup() : null;
			if (group != null)
			{
				boolean bDirect = false;
				SearchBaseItem item = null;
				if (group.items() != null && group.items().size() == 1)
				{
					item = group.items().get(0);
					// The data package's ContentItem is written out in full because the nested
					// ContentItem shadows that name.
					if (item.itemType() == com.galdemex.sherbet.data.ContentItem.ItemType.ONDEMAND)
					{
						bDirect = true;
					}
				}
				if (bDirect)
				{
					switch (item.playType())
					{
						case ONDEMAND:
							pushContentPanel(new OnDemandDetailContentPanel(getContext(), new FolderAsset(item.guid())));
							break;
						case LINEAR:
							// LINEAR and WATCHLIST rely on the item being a SearchAiringItem and a
							// SearchRecordingItem respectively for these casts.
							pushContentPanel(new ProgramDetailContentPanel(getContext(), new ScheduleItem((SearchAiringItem)item)));
							break;
						case WATCHLIST:
							pushContentPanel(new WatchlistRecordingDetailContentPanel(getContext(), new Recording((SearchRecordingItem)item)));
							break;
					}
				}
				else
				{
					pushContentPanel(new SearchGroupContentPanel(group, getContext()));
				}
			}
		}
	};

	protected OnClickListener onClickRecentSearch = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			RecentSearchListItemView listItem = null;
			try
			{
				listItem = (view != null && view instanceof RecentSearchListItemView) ? (RecentSearchListItemView)view : null;
			}
			catch (Exception e) {}
			CharSequence title = listItem != null ? listItem.getTitle() : null;
			if (title != null)
			{
				// setText fires the watcher and schedules an auto search. The immediate search
				// below sets the same term first, so that later run finds nothing changed.
				m_SearchEdit.setText(title);
				// Formatting turns the CharSequence title into a String.
				doSearch(String.format("%s", title));
				hideKeyboard();
			}
		}
	};

	/**
	 * Serves m_ContentList to the ListView. Because every row reports itself disabled, the
	 * ListView itself handles no clicks; each row view gets its own click listener or page
	 * listener in getView.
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
			Object result = null;
			try
			{
				result = (position >= 0 && position < m_ContentList.size()) ? m_ContentList.get(position) : null;
			}
			catch (Exception e) {}
			return result;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return ContentItem.Type.Count;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int index)
		{
			return false;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItemViewType(getItem(position));
		}

		protected int getItemViewType(Object item)
		{
			ContentItem contentItem = null;
			try
			{
				contentItem = (item != null && item instanceof ContentItem) ? (ContentItem)item : null;
			}
			catch (Exception e) {}
			return contentItem != null ? contentItem.getType() : ContentItem.Type.Unknown;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			Object object = getItem(index);
			ContentItem contentItem = null;
			try
			{
				contentItem = (object != null && object instanceof ContentItem) ? (ContentItem)object : null;
			}
			catch (Exception e) {}

			int itemViewType = contentItem != null ? contentItem.getType() : ContentItem.Type.Unknown;
			ListItem.View view = null;
			try
			{
				view = (convertView != null && convertView instanceof ListItem.View) ? (ListItem.View)convertView : null;
			}
			catch (Exception e) {}
			// A new view is built only when none is recycled. ListView passes back a recycled view
			// of the same reported type, so the row class matches; Entry and Unknown both fall to
			// SearchListItemView. create() runs once per new view, and apply() rebinds data on
			// every call.
			if (convertView == null)
			{
				switch (itemViewType)
				{
					case ContentItem.Type.Heading:
						view = new HeadingListItemView(getContext());
						break;

					case ContentItem.Type.RecentSearch:
						RecentSearchListItemView recentSearchListItemView = new RecentSearchListItemView(getContext());
						recentSearchListItemView.setOnClickListener(onClickRecentSearch);
						view = recentSearchListItemView;
						break;

					case ContentItem.Type.PageNav:
						PageListItemView pageListItemView = new PageListItemView(getContext());
						pageListItemView.setListerer(onClickPageNav);
						view = pageListItemView;
						break;

					default:
						SearchListItemView searchListItemView = new SearchListItemView(getContext());
						searchListItemView.setOnClickListener(onClickSearchGroup);
						view = searchListItemView;
						break;
				}
				if (view != null) view.create();
			}

			if (view != null) view.apply(contentItem != null ? contentItem.getData() : null);

			return view;
		}
	};

	/**
	 * The paging row: "...Back" on the left, "More..." on the right, and a range text centered.
	 * The listener receives the id of the tapped label.
	 */
	protected static class PageListItemView extends ListItem.View
	{
		public static interface Listener
		{
			public void onPageNav(PageListItemView view, int id);
		}

		/**
		 * These ids are set on the two labels so firePageNav can tell the listener which one was
		 * tapped.
		 */
		public final static int PrevViewId	= 22;
		public final static int NextViewId	= 23;

		public TextView m_StatusView = null;
		public TextView m_PrevView = null;
		public TextView m_NextView = null;
		public PageInfo m_PageInfo = null;
		public Listener m_Listener = null;
		public int m_ContentHeight = Screen.isTablet() ? 65 : 50;

		public PageListItemView(Context context)
		{
			super(context);
		}

		@Override
		public void create()
		{
			super.create();

		   	int font_size = Screen.isTablet() ? 22 : 18;

			m_StatusView = Utils.createLabel(this, "", font_size, 0xFF9E9E9E, Font.Style.Bold);

			font_size = Screen.isTablet() ? 25 : 20;

			m_PrevView = Utils.createLabel(this, "...Back", font_size, 0xFFFFFFFF, Font.Style.Bold);
			m_PrevView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					firePageNav(view.getId());
				}
			});
			m_PrevView.setId(PrevViewId);

			m_NextView = Utils.createLabel(this, "More...", font_size, 0xFFFFFFFF, Font.Style.Bold);
			m_NextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					firePageNav(view.getId());
				}
			});
			m_NextView.setId(NextViewId);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Takes the full given width and a fixed height; children are measured unconstrained
			// so doLayout can read their sizes.
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = Screen.ddpY(m_ContentHeight);

			m_StatusView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			m_PrevView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			m_NextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			setMeasuredDimension(width, height);
		}

		@Override
		protected void doLayout(int width, int height)
		{
			// Prev is placed at the left inset and Next is right-aligned at the same inset from
			// the right edge; the status text is centered across the whole row.
			int x = Screen.ddpX(OuterGutterX + 5);
			int y = 0;
			int w = width - 2 * x;
			int h = 0;
			int contentX = x;
			int contentWidth = w;

			w = m_PrevView.getMeasuredWidth();
			h = m_PrevView.getMeasuredHeight();
			m_PrevView.layout(x, (height - h) / 2, x + w, (height - h) / 2 + h);

			w = m_NextView.getMeasuredWidth();
			h = m_NextView.getMeasuredHeight();
			m_NextView.layout(x + contentWidth - w, (height - h) / 2, x + contentWidth, (height - h) / 2 + h);

			w = m_StatusView.getMeasuredWidth();
			h = m_StatusView.getMeasuredHeight();
			m_StatusView.layout((width - w) / 2, (height - h)/2, ((width - w)/2) + w, (height - h) / 2 + h);
		}

		@Override
		public void apply(Object object)
		{
			super.apply(object);
			m_PageInfo = null;
			try
			{
				m_PageInfo = (object != null && object instanceof PageInfo) ? (PageInfo)object : null;
			}
			catch (Exception e) {}
			update();
		}

		@Override
		public void update()
		{
			super.update();
			// Example: page 1, size 35, total 80 shows Prev, shows Next because 70 < 80, and reads
			// "36 .. 70 of 80". Page 2 reads "71 .. 80 of 80" and hides Next because 105 >= 80.
			int pageIndex = (m_PageInfo != null) ? m_PageInfo.getPageIndex() : 0;
			int pageSize = (m_PageInfo != null) ? m_PageInfo.getPageSize() : 0;
			int pageResult = (m_PageInfo != null) ? m_PageInfo.getResultSize() : 0;
			m_PrevView.setVisibility(pageIndex > 0 ? View.VISIBLE : View.GONE);
			m_NextView.setVisibility((pageIndex + 1) * pageSize < pageResult ? View.VISIBLE : View.GONE);
			int minPage = Math.max(pageIndex * pageSize, 0) + 1;
			int maxPage = Math.min(minPage + pageSize - 1, pageResult);
			m_StatusView.setText(pageResult >= 0 ? String.format("%d .. %d of %d", minPage, maxPage, pageResult) : "");
			// The text changed, so the row is measured again at its exact size and laid out.
			measure
			(
				View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Screen.ddpY(m_ContentHeight), View.MeasureSpec.EXACTLY)
			);
			doLayout();
		}

		public PageInfo getPageInfo()
		{
			return m_PageInfo;
		}

		public Listener getListerer()
		{
			return m_Listener;
		}

		public void setListerer(Listener value)
		{
			m_Listener = value;
		}

		protected void firePageNav(int id)
		{
			if (m_Listener != null)
			{
				m_Listener.onPageNav(this, id);
			}
		}
	}

	protected class HeadingListItemView extends ListItem.HeadingView
	{
		public HeadingListItemView(Context context)
		{
			super(context);
		}
	}

	/**
	 * A heading view restyled as a tappable row; onClickRecentSearch reads its title as the term
	 * to search. The style fields are set in the constructor, before getView calls create().
	 */
	protected class RecentSearchListItemView extends ListItem.HeadingView
	{
		public RecentSearchListItemView(Context context)
		{
			super(context);
			m_ContentHeight = Screen.isTablet() ? 80 : 50;
			m_BackgroundColor = 0;
			m_TitleFontSize = Screen.isTablet() ? 25 : 20;
			m_TitleFontStyle = Font.Style.Medium;
			m_TitleTextColor = 0xFFCDCDCD;
		}
	}

	/**
	 * One row per SearchGroup: title and year at the left, category at the right, person and state
	 * icons to the left of the inset, plus the info control.
	 */
	protected class SearchListItemView extends ListItem.View
	{
		public SearchListItemView(Context context)
		{
			super(context);
		}

		@Override
		public void create()
		{
			super.create();

			m_personIcon = new ImageView(getContext());
			m_personIcon.setVisibility(View.GONE);
			m_personIcon.setImageResource(R.drawable.indicator_person);
			addView(m_personIcon);

			m_stateIcon = new ImageView(getContext());
			m_stateIcon.setVisibility(View.GONE);
			addView(m_stateIcon);

			int font_size = Screen.isTablet() ? 25 : 20;
			int color = 0xFFCDCDCD;
			m_TitleView = Utils.createLabel(this, "", font_size, color, Font.Style.Bold);

			font_size = Screen.isTablet() ? 25 : 20;
			color = 0xFFABABAB;
			m_YearView = Utils.createLabel(this, "", font_size, color, Font.Style.Regular);

			font_size = Screen.isTablet() ? 18 : 15;
			color = 0xFF9E9E9E;
			m_CategoryView = Utils.createLabel(this, "", font_size, color, Font.Style.Bold);

			m_InfoControl = new SearchGroupInfoControl(getContext());
			m_InfoControl.setTextSize(Screen.isTablet() ? 16 : 14);
			addView(m_InfoControl);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = Screen.ddpY(m_ContentHeight);

			m_personIcon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_stateIcon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_YearView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_CategoryView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_InfoControl.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

			setMeasuredDimension(width, height);
		}

		@Override
		protected void doLayout(int width, int height)
		{
			int x = Screen.ddpX(OuterGutterX + 5);
			int y = 0;
			int w = width - 2 * x;
			int h = 0;
			int contentX = x;
			int contentWidth = w;

			int infoWidth = 0, infoHeight = 0;
			int itemGutterY = 0;
			int infoY = 0;

			// The text band is as tall as the tallest icon or label, plus 3 scaled units on
			// tablets, and is centered vertically in the row.
			itemGutterY = Math.max(m_stateIcon.getMeasuredHeight(), itemGutterY);
			itemGutterY = Math.max(m_personIcon.getMeasuredHeight(), itemGutterY);
			itemGutterY = Math.max(m_TitleView.getMeasuredHeight(), itemGutterY);
			itemGutterY = Math.max(m_YearView.getMeasuredHeight(), itemGutterY);
			itemGutterY = Math.max(m_CategoryView.getMeasuredHeight(), itemGutterY);

			int contentH = itemGutterY;
			if (Screen.isTablet())
			{
				contentH += Screen.ddpY(3);
			}
			int contentY = contentH;
			contentY = (height - contentY) / 2;

			// icons sit to the left of the content gutter
			infoWidth = m_personIcon.getVisibility() == View.VISIBLE ? m_personIcon.getMeasuredWidth() : 0;
			infoHeight = m_personIcon.getMeasuredHeight();
			x -= (Screen.ddpX(m_IconSpacing) + infoWidth);
			m_personIcon.layout(x, contentY + (contentH - infoHeight) / 2, x + infoWidth, contentY + (contentH - infoHeight) / 2 + infoHeight);

			infoWidth = m_stateIcon.getMeasuredWidth();
			infoHeight = m_stateIcon.getMeasuredHeight();
			x -= (Screen.ddpX(m_IconSpacing) + infoWidth);
			m_stateIcon.layout(x, contentY + (contentH - infoHeight) / 2, x + infoWidth, contentY + (contentH - infoHeight) / 2 + infoHeight);

			// The category is placed first so the title and year are limited to what remains.
			// Example: 300 px of content and an 80 px category cap the title at 220; a 180 px
			// title then leaves 40 for the year.
			w = Math.min(m_CategoryView.getMeasuredWidth(), contentWidth);
			h = m_CategoryView.getMeasuredHeight();
			x = contentX + contentWidth - w;
			m_CategoryView.layout(x, contentY + (itemGutterY - h) / 2, x + w, contentY + (itemGutterY - h) / 2 + h);
			contentWidth -= w;
			contentWidth = Math.max(contentWidth, 0);

			w = Math.min(m_TitleView.getMeasuredWidth(), contentWidth);
			h = m_TitleView.getMeasuredHeight();
			x = contentX;
			m_TitleView.layout(x, contentY + (itemGutterY - h) / 2, x + w, contentY + (itemGutterY - h) / 2 + h);

			contentX += w;
			contentWidth -= w;
			contentWidth = Math.max(contentWidth, 0);

			w = Math.min(m_YearView.getMeasuredWidth(), contentWidth);
			h = m_YearView.getMeasuredHeight();
			x = contentX;
			m_YearView.layout(x, contentY + (itemGutterY - h) / 2, x + w, contentY + (itemGutterY - h) / 2 + h);

			contentX += w;
			contentWidth -= w;
			contentWidth = Math.max(contentWidth, 0);

			contentY += itemGutterY;

			infoY = 0;
			infoWidth = 0;
			infoHeight = 0;
			// The info control is laid out with zero width and height at the top-left corner.
			m_InfoControl.layout(infoY, 0, infoY + infoWidth, 0 + infoHeight);
		}

		@Override
		public void apply(Object object)
		{
			super.apply(object);
			m_SearchGroup = null;
			try
			{
				m_SearchGroup = (object != null && object instanceof SearchGroup) ? (SearchGroup)object : null;
			}
			catch (Exception e) {}
			update();
		}

		@Override
		public void update()
		{
			super.update();
			if (m_SearchGroup != null)
			{
				applySearchGroup(m_SearchGroup);
			}
			else
			{
				clearSearchGroup();
			}
		}

		public void applySearchGroup(SearchGroup group)
		{
			// Title and year come from the first item that has each; resource types and classes
			// are OR-ed across items, and items are counted per class. For example, one airing
			// plus one recording gives aired 1, recorded 1, and a color from both class bits.
			String title = null;
			String year = null;
			int resourceTypes = 0;
			int types = 0;
			int aired = 0;
			int recorded = 0;
			int available = 0;
			for(SearchBaseItem searchItem : group.items())
			{
				if (title == null) title = searchItem.search_name();
				if (year == null) year = searchItem.releaseYear();
				int type = searchItem.resourceType();
				resourceTypes |= type;
				int clazz = searchItem.resourceClass();
				types |= clazz;
				switch (clazz)
				{
					case SearchBaseItem.ResourceClassAiring:
						++aired;
						break;
					case SearchBaseItem.ResourceClassRecording:
						++recorded;
						break;
					case SearchBaseItem.ResourceClassVOD:
						++available;
						break;
				}
			}
			int color = SearchBaseItem.displayClassColor(types);
			int stateImage = 0;
			Entitlement entitlement = null;
			// The person icon shows only when the items' OR-ed resource types are exactly People, and
			// such groups show no year.
			m_personIcon.setVisibility(resourceTypes == SearchBaseItem.ResourceTypePeople ? View.VISIBLE : View.GONE);
			// A state icon appears only for a group holding a single VOD item: entitled means
			// available, otherwise an entry on the watch list means scheduled.
			if (group.items().size() == 1 && available == 1)
			{
				entitlement = SherbetData.getInstance().getEntitlements().findAsset(group.items().get(0).guid());
				if (entitlement != null)
				{
					stateImage = R.drawable.indicator_recording_available;
				}
				else if (SherbetData.getInstance().getWatchList().find(group.items().get(0).guid()) != null)
				{
					stateImage = R.drawable.indicator_recording_scheduled;
				}
			}
			if (stateImage != 0)
			{
				m_stateIcon.setVisibility(View.VISIBLE);
				m_stateIcon.setImageResource(stateImage);
			}
			else
			{
				m_stateIcon.setVisibility(View.GONE);
			}
			m_TitleView.setText(title != null ? title : "");
			m_TitleView.setTextColor(color);
			m_TitleView.measure
			(
				View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED
			);
			m_YearView.setText(year != null && resourceTypes != SearchBaseItem.ResourceTypePeople ? String.format(" / %s", year) : "");
			m_YearView.setTextColor(color);
			m_YearView.measure
			(
				View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED
			);
			m_CategoryView.measure
			(
				View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED
			);
			// Info entries are added in the order aired, recorded, available; a single available
			// item shows text instead of a count.
			SearchGroupInfoControl.Info info = new SearchGroupInfoControl.Info();
			if (aired > 0)
			{
				info.add(new SearchGroupInfoControl.InfoEntry(1, 0));
			}
			if (recorded > 0)
			{
				info.add(new SearchGroupInfoControl.InfoEntry(2, recorded));
			}
			if (available > 0)
			{
				if (available == 1)
				{
					String text = "Available for rent";
					if (entitlement != null)
					{
						// A purchase entitlement reads PURCHASED; any other entitlement type reads
						// RENTED.
						text = entitlement.type() == Entitlement.Type.purchase ? "PURCHASED" : "RENTED";
					}
					info.add(new SearchGroupInfoControl.InfoEntry(4, text));
				}
				else
				{
					info.add(new SearchGroupInfoControl.InfoEntry(4, available));
				}
			}
			m_InfoControl.applyInfo(info);
			// The texts changed, so the row is measured again at its exact size and laid out.
			measure
			(
				View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Screen.ddpY(m_ContentHeight), View.MeasureSpec.EXACTLY)
			);
			doLayout();
		}

		/**
		 * Used when apply receives something other than a SearchGroup; it blanks the labels and
		 * hides both icons.
		 */
		public void clearSearchGroup()
		{
			m_personIcon.setVisibility(View.GONE);
			m_stateIcon.setVisibility(View.GONE);
			TextView[] views =
			{
				m_TitleView,
				m_YearView,
				m_CategoryView
			};
			for(TextView view : views)
			{
				view.setText("");
				view.setTextColor(0xFF9E9E9E);
			}
			m_InfoControl.applyInfo(null);
		}

		public SearchGroup getSearchGroup()
		{
			return m_SearchGroup;
		}

		public ImageView m_personIcon = null;
		public ImageView m_stateIcon = null;
		public TextView m_TitleView = null;
		public TextView m_YearView = null;
		public TextView m_CategoryView = null;
		public SearchGroupInfoControl m_InfoControl = null;
		public SearchGroup m_SearchGroup = null;
		public int m_ContentHeight = Screen.isTablet() ? 80 : 50;
		public int m_IconSpacing = 3;
	}

	protected EditText m_SearchEdit = null;
	protected ImageButtonControl m_BackButton = null;
	protected TextView m_StatusLabel = null;
	protected ListView m_ListView = null;
	protected ProgressBar m_ProgressBar = null;

	protected ArrayList<String> m_RecentSearches;

	/**
	 * The term being shown or searched; null or empty means the recent-search or empty display.
	 */
	protected String m_SearchText = null;
	/**
	 * Raw, untrimmed field text at the last accepted search; it is cleared together with the term.
	 */
	protected String m_SearchEditContent = null;

	protected Timer m_AutoSearchTimer = null;

	/**
	 * Delay in milliseconds from the last text change to the automatic search.
	 */
	public final static int AutoSeacrhTimeout = 2000;

	protected TextView.OnEditorActionListener m_SearchTextActionListener = new TextView.OnEditorActionListener()
	{
		// The Search action hides the keyboard and submits, and empty text resets to recent
		// searches; Done clears the search. Returning true consumes the action.
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
		{
			boolean bHandled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				hideKeyboard();
				doSearch();
				bHandled = true;
			}
			else if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				hideKeyboard();
				clearSearch();
				bHandled = true;
			}
			return bHandled;
		}
	};

	protected TextWatcher m_SearchTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		// Every change restarts the timer, including changes made by setText in code.
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			scheduleAutoSearch();
		}
	};

	/**
	 * Non-null only while a search is in flight; updateStatusLabel relies on this to show
	 * SEARCHING.
	 */
	protected ContentRequest m_SearchContentRequest = null;
	protected SearchGroups m_SearchContent = null;
	protected PageInfo m_SearchPageInfo = null;
	/**
	 * The adapter's backing rows; they are rebuilt in place and then announced with
	 * notifyDataSetChanged.
	 */
	protected ArrayList<ContentItem> m_ContentList = null;

	public final static int SearchStatusHighColor = 0xFFABABAB;
}
