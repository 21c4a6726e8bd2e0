/*
 * Shows the user's entitlements as a list with "RENTED" and "PURCHASED" headings, or a centered
 * message when there are none. activate registers a SherbetData listener and rebuilds the list,
 * and each entitlement update rebuilds it again until deactivate removes the listener.
 * buildContent flattens the entitlements into m_ContentList, mixing heading strings with
 * Entitlement objects, and the adapter turns each entry into a heading view or an
 * OnDemandListItemView row. Clicking a row pushes a detail panel for that row's entitlement.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.annotation.SuppressLint;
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
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class WatchlistOnDemandContentPanel extends WatchlistCategoryBaseContentPanel {
	/**
	 * Flat list that holds String headings and Entitlement rows in display order; buildContent
	 * clears and refills this same instance, so the adapter never needs a new reference.
	 */
	protected ArrayList<Object> m_ContentList = null;
	protected ListView m_ListView = null;
	protected TextView m_EmptyTextView = null;
	
	/**
	 * Rebuilds the list whenever entitlements change; it is registered only between activate and
	 * deactivate.
	 */
	protected SherbetData.Listener m_SherbetDataListener = new SherbetData.Listener() {
		@Override
		public void onEntitlementsUpdated() {
			buildContent();
		}
	};
	
	protected BaseAdapter m_ListAdaptor = new BaseAdapter() {
		@Override public int getCount() {
			return m_ContentList.size();
		}
		
		@Override public Object getItem(int position) {
			Object retObject = null;
			try {
				// Out-of-range positions return null instead of throwing, which getView and
				// getItemViewType both handle.
				if ((position >= 0) && (position < m_ContentList.size())) {
					retObject = m_ContentList.get(position);
				}
			}
			catch (Exception e) {
				retObject = null;
			}
			return retObject;
		}
		
		@Override public long getItemId(int position) {
			return position;
		}
		
		// Matches the two values from getItemViewType, so ListView keeps separate recycle pools
		// and hands a heading view back only for heading positions.
		@Override public int getViewTypeCount() {
			return 2;
		}
		
		@Override public boolean areAllItemsEnabled() {
			return false;
		}
		
		// No position is enabled, so ListView's own selection and item clicks are off; rows
		// respond only through the OnClickListener attached in getView.
		@Override public boolean isEnabled(int position) {
			return false;
		}
		
		@Override public int getItemViewType(int position) {
			return getItemViewType(getItem(position));
		}
		
		// String items are section headings (type 1), everything else is an entitlement row (type 0)
		public int getItemViewType(Object contentItem) {
			return (((contentItem != null) && (contentItem instanceof String)) ? 1 : 0);
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Object contentItem = getItem(position);
			ListItem.View listItemView = null;
			// A recycled view is only re-applied, not re-created; the view type count keeps
			// headings and rows from being swapped.
			if (convertView != null) {
				try {
					listItemView = ((convertView instanceof ListItem.View) ? (ListItem.View)convertView : null);
				}
				catch (Exception e) {
					listItemView = null;
				}
			}
			else {
				if (getItemViewType(contentItem) == 1) {
					listItemView = new ListItem.HeadingView(getContext());
				}
				else {
					listItemView = new OnDemandListItemView(getContext());
					// Only entitlement rows get a click listener, so headings stay inert.
					listItemView.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							onClickListItem(v);
						}
					});
				}
				if (listItemView != null) {
					// create builds the child views once per new view, and must run before the
					// first apply.
					listItemView.create();
				}
			}
			if (listItemView != null) {
				listItemView.apply(contentItem);
			}
			return listItemView;
		}
	};

	public WatchlistOnDemandContentPanel(Context context){
		super(context);
		m_ContentList = new ArrayList<Object>();
		
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);
		
		m_EmptyTextView = new TextView(getContext());
		m_EmptyTextView.setBackgroundColor(m_BackgroundColor);
		m_EmptyTextView.setTextColor(Color.YELLOW);
		m_EmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(20));
		m_EmptyTextView.setSingleLine(false);
		m_EmptyTextView.setText("You don't have any movies in your library. Browse around and fill up on movie goodness.");
		// Starts hidden; buildContent decides whether the list or this message is shown.
		m_EmptyTextView.setVisibility(View.GONE);
		m_EmptyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(m_EmptyTextView);
	}
	
	@Override public void activate() {
		super.activate();
		SherbetData.getInstance().addListener(m_SherbetDataListener);
		buildContent();
	}
	
	@Override public void deactivate() {
		super.deactivate();
		SherbetData.getInstance().removeListener(m_SherbetDataListener);
	}
	
	@Override public void onOrientationChanged() {
		super.onOrientationChanged();
	}
	
	@Override protected void doLayout(int contentWidth, int contentHeight){
		m_ListView.measure(
				MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
		);
		m_ListView.layout(0, 0, contentWidth, contentHeight);
		
		// The message takes two thirds of the width and is centered; for contentWidth 900 it is
		// 600 wide at x 150, and its height comes from measuring with an unspecified height so the
		// text wraps freely.
		int emptyTextW = contentWidth * 2/3;
		int emptyTextX = (contentWidth - emptyTextW) / 2;
		m_EmptyTextView.measure(MeasureSpec.makeMeasureSpec(emptyTextW, MeasureSpec.AT_MOST), 0);
		int emptyTextH = m_EmptyTextView.getMeasuredHeight();
		int emptyTextY = (contentHeight - emptyTextH)/2;
		m_EmptyTextView.layout(emptyTextX, emptyTextY, (emptyTextX + emptyTextW), (emptyTextY + emptyTextH));
		
	}
	
	/**
	 * A heading is inserted wherever the display type changes from the previous entitlement, so
	 * types [2, 2, 1] give ["RENTED", e1, e2, "PURCHASED", e3]. Entitlements of any other type get
	 * no heading and sit under whatever heading came before.
	 */
	protected void buildContent() {
		m_ContentList.clear();
		String lastDisplayType = "";
		for (Entitlement entitlement : SherbetData.getInstance().getEntitlements()) {
			String displayType = null;
			int entitlementType = entitlement.type();
			if (entitlementType == 2)
				displayType = "RENTED";
			else if (entitlementType == 1)
				displayType = "PURCHASED";
			if ((displayType != null) && !displayType.equals(lastDisplayType)) {
				m_ContentList.add(displayType);
				lastDisplayType = displayType;
			}
			m_ContentList.add(entitlement);
		}
		// Only the non-empty case notifies the adapter; the empty case hides the list and shows
		// the message instead.
		if(m_ContentList.isEmpty()){
			m_EmptyTextView.setVisibility(View.VISIBLE);
			m_ListView.setVisibility(View.GONE);
		}else{
			m_EmptyTextView.setVisibility(View.GONE);
			m_ListView.setVisibility(View.VISIBLE);
			m_ListAdaptor.notifyDataSetChanged();
		}
		// Lays out again because the visibility of the list and message may have changed.
		doLayout();
	}

	/**
	 * Clicks on views that are not entitlement rows, or rows without an entitlement, do nothing.
	 */
	public void onClickListItem(View v) {
		OnDemandListItemView onDemandListItemView = null;
		try {
			onDemandListItemView = ((v != null) ? ((v instanceof OnDemandListItemView) ? (OnDemandListItemView)v : null) : null);
		}
		catch (Exception e) {
			onDemandListItemView = null;
		}
		Entitlement m_Entitlement = ((onDemandListItemView != null) ? onDemandListItemView.m_Entitlement : null);
		if (m_Entitlement != null) {
			pushContentPanel(new WatchlistOnDemandDetailContentPanel(getContext(), m_Entitlement));
		}
	}
	
	//List Items
	protected static class OnDemandListItemView extends ListItem.View {
		public TextView m_TitleView   = null;
		public TextView m_InfoView = null;
		public Entitlement m_Entitlement = null;
		/**
		 * Row height before scaling by Screen.ddpY in onMeasure; tablets get taller rows.
		 */
		public int m_ContentHeight = (Screen.isTablet() ? 80 : 50);
		public int m_TypeGutterX = 5;
		public int m_TypeGutterY = 4;
		
		public OnDemandListItemView(Context context) {
			super(context);
		}
		
		@Override public void create() {
			super.create();
			int titleColor = Utils.recordingTimeStatusColor(-1);
			m_TitleView = Utils.createLabel(this, "", (Screen.isTablet() ? 22 : 17), titleColor, Gravity.RIGHT);
			m_InfoView = Utils.createLabel(this, "", (Screen.isTablet() ? 17 : 12), 0xFFBABABA, Gravity.LEFT);			
		}
		
		/**
		 * Both labels are measured with unspecified specs so they take their natural text size;
		 * the row takes the parent's width and a fixed height.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			m_TitleView.measure(0, 0);
			m_InfoView.measure(0, 0);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_ContentHeight));
		}
		
		@Override protected void doLayout(int contentWidth, int contentHeight) {
			int contentX = getOuterGutterX();
			int titleWidth = m_TitleView.getMeasuredWidth(); 
			int titleHeight = m_TitleView.getMeasuredHeight();
			int infoViewWidth = m_InfoView.getMeasuredWidth();
			int infoViewHeight = m_InfoView.getMeasuredHeight();	
			
			// Title and info are stacked and centered as one block; with contentHeight 100, title
			// 30 and info 20, the title starts at 25 and the info at 55.
			int titleY = (contentHeight-(titleHeight+infoViewHeight))/2;
			int infoViewY = titleY + titleHeight;
		
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.AT_MOST));
			m_TitleView.layout(contentX, titleY, (contentX + titleWidth), (titleY + titleHeight));
			
			m_InfoView.layout(contentX, infoViewY, (contentX + infoViewWidth), (infoViewY + infoViewHeight));
				
		}

		@Override
		public void apply(Object contentItem) {
			super.apply(contentItem);
			Entitlement entitlement = null;
			try {
				entitlement = ((contentItem != null) ? ((contentItem instanceof Entitlement) ? (Entitlement)contentItem : null) : null);
			}
			catch (Exception e) {
				entitlement = null;
			}
			// Text is refreshed only when the entitlement reference changes; heading or
			// non-entitlement items set it to null and clear the labels.
			if (m_Entitlement != entitlement) {
				m_Entitlement = entitlement;
				update();
			}
		}
		
		/**
		 * Title is "title / year", or whichever one exists. Unplayable entitlements show a grey
		 * title and a no-longer-available note; otherwise a valid resume point shows the time
		 * left, and failing that the text depends on the type.
		 */
		@Override public void update() {
			String titleText = null;
			String infoText = null;
			int titleColor = Utils.recordingTimeStatusColor(-1);
			if (m_Entitlement != null) {
				if (m_Entitlement.title() != null) {
					titleText = m_Entitlement.title();
				}
				if (m_Entitlement.releaseYear() != null) {
					titleText = ((titleText == null) ? m_Entitlement.releaseYear() : (titleText + " / " + m_Entitlement.releaseYear()));
				}
				if (false == m_Entitlement.playable()) {
					infoText = "No Longer available";
					titleColor = 0xFFBABABA;
				}
				else {
					// resume position is stored in milliseconds, duration in seconds
					long resumePlwayabck = SherbetData.getInstance().getResumes().get(m_Entitlement)/1000;
					// A resume point of zero, or at or past the duration, falls through to the
					// type-based text.
					if ((resumePlwayabck > 0) && (m_Entitlement.duration() > resumePlwayabck)) {
						infoText = "Resume";
						infoText += String.format(" / %s remain", Utils.formatScheduleDuration(m_Entitlement.duration() - resumePlwayabck));
					}
					else {
						// Types other than purchase and rental leave the info line empty.
						switch (m_Entitlement.type()) {
							case Entitlement.Type.purchase: {
								infoText = "Start Watching";
							} break;
							case Entitlement.Type.rental: {
								infoText = Utils.formatWatchListExpireDate(m_Entitlement.expires());
							} break;
						}// switch type				
					}
				}
			}
			m_TitleView.setTextColor(titleColor);
			m_TitleView.setText((titleText != null) ? titleText : "");
			m_InfoView.setText((infoText  != null) ? infoText : "");
			// Re-measures at the current width and lays out again so the new text sizes take
			// effect.
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);
			doLayout();
		}
	} // End - List Item class
}
