/*
 * Provides the shared list screen for recording watchlist panels: a ListView whose adapter
 * forwards every query to overridable list_* methods, a centered message for when there is nothing
 * to list, and, on tablets, a footer bar pinned to the bottom. activate registers a SherbetData
 * listener, refreshes the footer and calls buildContent, and deactivate unregisters the listener,
 * so data changes rebuild the list only between those two calls. buildContent does nothing here;
 * the subclass overrides it to fill m_ContentList with String headings and other items and to
 * switch between the list and the message.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Screen;

import java.util.ArrayList;

public class WatchlistRecordingsBaseContentPanel extends WatchlistCategoryBaseContentPanel {
    
	public WatchlistRecordingsBaseContentPanel(Context context) {
		super(context);
		
		m_ContentList = new ArrayList<Object>();

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		// m_ListAdaptor is set by a field initializer, which runs after super(context) returns and
		// before this body, so it is already non-null here.
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);

		m_EmptyTextView = new TextView(getContext());
		m_EmptyTextView.setBackgroundColor(m_BackgroundColor);
		m_EmptyTextView.setTextColor(Color.YELLOW);
		m_EmptyTextView.setSingleLine(false);
		m_EmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(20));
		// Stays hidden until buildContent finds nothing to list.
		m_EmptyTextView.setVisibility(View.GONE);
		m_EmptyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(m_EmptyTextView);
		
		// Only tablets get the footer; on phones m_FooterBar stays null, which activate,
		// getNestedContentResizeY and doLayout each check for.
		if(Screen.isTablet()) {
			m_FooterBar = new RecordingsSpaceBar(getContext());
			addView(m_FooterBar);
		}
	}
	
	@Override 
	public void activate() {
		super.activate();
		
		SherbetData.getInstance().addListener(m_SherbetDataListener);
		
		if(m_FooterBar != null)
			m_FooterBar.update();
		
		// Rebuilding on each activation picks up data changes made while the listener was
		// unregistered.
		buildContent();
	}
	
	@Override 
	public void deactivate() {
		super.deactivate();
		
		SherbetData.getInstance().removeListener(m_SherbetDataListener);
	}
	
	@Override
	public int getNestedContentResizeY() {
		// On tablets this reports the footer's fixed scaled height; otherwise it defers to the
		// parent.
		return (m_FooterBar != null) ? Screen.ddpY(RecordingsSpaceBar.ContentHeight) : super.getNestedContentResizeY();
	}
	
	protected void buildContent() { }
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		
		int contentY = 0;
		int contentH = contentHeight;
		
		if(m_FooterBar != null) {
			// A height spec of 0 is UNSPECIFIED, so the bar picks its own height, which is
			// ContentHeight scaled.
			m_FooterBar.measure(View.MeasureSpec.makeMeasureSpec(contentWidth,  View.MeasureSpec.EXACTLY), 0);
			
			int footerH = m_FooterBar.getMeasuredHeight();
			int footerY = contentHeight - footerH;

			m_FooterBar.layout(0,  footerY, contentWidth, footerY + footerH);
			
			// The list only fills the space left above the footer.
			contentH -= footerH;
		}
		
		if(m_ListView != null) {
			m_ListView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), 0);
			m_ListView.layout(0, contentY, contentWidth, contentY + contentH);
		}
		
		// The message is two thirds of the width and centered, e.g. width 900 gives 600 wide at x
		// 150; its vertical centering uses the full contentHeight, footer included.
		final int emptyTextW = contentWidth * 2/3;
		final int emptyTextX = (contentWidth - emptyTextW) / 2;
		m_EmptyTextView.measure(View.MeasureSpec.makeMeasureSpec(emptyTextW, View.MeasureSpec.AT_MOST), 0);
		final int emptyTextH = m_EmptyTextView.getMeasuredHeight();
		final int emptyTextY = (contentHeight - emptyTextH) / 2;
		m_EmptyTextView.layout(emptyTextX, emptyTextY, emptyTextX + emptyTextW, emptyTextY + emptyTextH);
	}
	
	//======================================================================================================
	// list
	//======================================================================================================

	protected ListView 					m_ListView = null;
	protected TextView 					m_EmptyTextView = null;
	protected RecordingsSpaceBar		m_FooterBar = null;
	protected ArrayList<Object>			m_ContentList = null;
	
	protected SherbetData.Listener m_SherbetDataListener = new SherbetData.Listener() {
		
		@Override
		public void onRecordingsUpdated() {
			buildContent();
		}
		
		@Override
		public void onRecordingRulesUpdated() {
			buildContent();
		}
	};
	
	/**
	 * Every query forwards to a list_* method, so a subclass changes counts, types and views by
	 * overriding those methods.
	 */
	protected BaseAdapter m_ListAdaptor = new BaseAdapter() {

		@Override
		public int getCount() {
			return list_getCount();
		}

		@Override
		public Object getItem(int index) {
			return list_getItem(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public int getViewTypeCount() {
			return list_getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// No row is enabled, so the ListView doesn't handle taps itself; taps reach the click
			// listeners set on row views by list_createView overrides.
			return false;
		}

		@Override
		public boolean isEnabled(int index) {
			return false;
		}

		@Override
		public int getItemViewType(int index) {
			return list_getItemViewType(index);
		}

		@Override
		public View getView(int index, View convertView, ViewGroup group) {
			return list_getView(index, convertView, group);
		}
	};

	protected int list_getCount() {
		return m_ContentList.size();
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	protected Object list_getItem(int index) {
		Object contentItem = null;
		try {
			if(0 <= index && index < m_ContentList.size())
				contentItem = m_ContentList.get(index);
		}catch(Exception e) { }
		return contentItem;
	}
	
	protected int list_getViewTypeCount() {
		// Two types, matching list_getItemViewType: 0 for ordinary rows and 1 for String headings.
		return 2;
	}
	
	protected int list_getItemViewType(Object contentItem) {
		// Strings are headings (type 1); anything else, null included, is type 0.
		return ((contentItem != null) && (contentItem instanceof String)) ? 1 : 0;
	}
	
	protected int list_getItemViewType(int index) {
		return list_getItemViewType(list_getItem(index));
	}
	
	protected View list_getView(int index, View convertView, ViewGroup group) {
		Object contentItem = list_getItem(index);
		int contentItemType = list_getItemViewType(contentItem);
		
		ListItem.View listView = null;
		// A recycled view is reused only if it is a ListItem.View and is not created again; a new
		// view gets create() once before its first apply.
		if(convertView != null) {
			try { listView = (convertView instanceof ListItem.View) ? (ListItem.View)convertView : null; } catch(Exception e) { listView = null; }
		}
		else {
			// Headings become HeadingView; other rows come from list_createView, which subclasses
			// override.
			listView = (contentItemType == 1) ? new ListItem.HeadingView(getContext()) : 
												list_createView();
			if(listView != null) 
				listView.create();
		}
		// apply binds the item every time, whether the view is new or recycled.
		if(listView != null)
			listView.apply(contentItem);
		return listView;
	}
	
	protected ListItem.View	list_createView() {
		return new ListItem.View(getContext());
	}
	
	//======================================================================================================
	// RecordingsSpaceBar
	//======================================================================================================
	
	public static class RecordingsSpaceBar extends BasicView {
		
		/**
		 * Both values are scaled through Screen.ddpX/ddpY before use.
		 */
		public static final int OuterGutterX = 20;
		public static final int ContentHeight = 42;
		
		public RecordingsSpaceBar(Context context) {
			super(context);
			
			setBackgroundColor((Screen.isTablet()) ? 0xff232323 : 0xff0b0b0b);
			
			m_SpaceView = new RecordingsSpaceView(getContext());
			m_SpaceView.create();
			addView(m_SpaceView);
		}
		
		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The inner view sizes itself with no limit; the bar takes its width from the parent's
			// spec and a fixed scaled height.
			m_SpaceView.measure(0, 0);
			
			setMeasuredDimension(
					MeasureSpec.getSize(widthMeasureSpec),
					Screen.ddpY(ContentHeight));
			
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			// The inner view is inset by the gutter on both sides and centered vertically.
			int contentX = Screen.ddpX(OuterGutterX);
			int contentW = contentWidth - (Screen.ddpX(OuterGutterX) * 2);
			
			int spaceH = m_SpaceView.getMeasuredHeight();
			int spaceY = (contentHeight - spaceH) / 2;
			
			m_SpaceView.layout(contentX, spaceY, contentX + contentW, spaceY + spaceH);
		}
		
		/**
		 * activate calls this so the footer reflects current data each time the panel is shown.
		 */
		public void update() {
			m_SpaceView.update();
		}
		
		
		public RecordingsSpaceView m_SpaceView = null;
	}
	
	
}
