/*
 * Shows settings as a scrolling list of rows built from content items: headings, text rows with a
 * title, left text and right text, and on/off checkbox rows. create() decodes the checkmark icon
 * and then builds the ListView bound to the adapter. The adapter picks a row view class by item
 * type, reuses recycled views, and stamps each view with its position, its item and whether that
 * position equals the selected index. Clicking a text row calls setSelectedContentIndex, which
 * recolours the visible rows and calls an overridable hook. Each row measures to the list's width
 * and to a height from its item or the panel defaults, then places its children by hand from the
 * outer gutters inward.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.controls.CheckboxButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

/**
 * Rows appear in m_ContentList order, and the list position serves as the content index, the item
 * id and the selection key.
 */
public class SettingsListContentPanel extends SettingsCategoryContentPanel {

	//--- Members ---
	
	protected ArrayList<ContentItem> m_ContentList = new ArrayList<ContentItem>();
	
	/**
	 * Stays null until createListView. updateSelectedListItem and doLayout then skip it, and row
	 * measuring gives a width of 0.
	 */
	protected ListView m_ListView = null;
	
	/**
	 * -1 means no row is selected. It is compared with each row's position.
	 */
	protected int m_SelectedContentIndex = -1;
	
	/**
	 * When false, setSelectedContentIndex ignores every change. It is read only when a row view is
	 * created, so changing it later leaves already built rows with or without their click
	 * listener.
	 */
	protected boolean m_AllowSelectionChange = true;
	
	// UI
	protected int m_HeadingItemHeight = Screen.isTablet() ? 65 : 50;
	
	protected int m_HeadingTitleFontSize = Screen.isTablet() ? 20 : 18;
	
	protected int m_HeadingTitleFontStyle = Typeface.BOLD | Typeface.ITALIC;
	
	protected int m_HeadingTitleTextColor = 0xFFEDEDED;
	
	/**
	 * Default row heights are passed through Screen.ddpY when measuring; an item's own m_Height
	 * above 0 replaces them.
	 */
	protected int m_ContentItemHeight = Screen.isTablet() ? 65 : 50;
	
	protected int m_ContentItemTitleFontSize = Screen.isTablet() ? 18 : 16;
	
	protected int m_ContentItemTitleFontStyle = Font.Style.Bold;
	
	protected int m_ContentItemTextFontSize = Screen.isTablet() ? 16 : 14;
	
	protected int m_ContentItemTextFontStyle = Font.Style.Bold;
	
	/**
	 * Stays null until createSelectionIcon. While it is null, content rows show no checkmark and
	 * reserve no icon space.
	 */
	protected Drawable m_ContentItemSelectionIcon = null;
	
	protected int m_ListItemNormalTextColor = 0xFF646464;
	
	protected int m_ListItemSelectedTextColor = 0xFFEDEDED;
	
	/**
	 * Margin applied on both the left and the right of every row.
	 */
	protected int m_OuterGutterGutterX = 20;
	
	/**
	 * Gap between the icon or checkbox and the text, and between the right text and the rest.
	 */
	protected int m_InnerGutterGutterX = 10;
	
	
	//--- Events handlers ---
	
	protected BaseAdapter m_ListAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return m_ContentList.size();
		}

		@Override
		public Object getItem(int position) {
			ContentItem item = null;
			// A position out of range yields null; getView then builds an empty content row for
			// it.
			try {
				if(position >= 0 && position < m_ContentList.size())
					item = m_ContentList.get(position);
			}
			catch(Exception err) {
			}
			return (position >= 0) ? item : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public boolean areAllItemsEnabled() {
			// Every row reports disabled, so the ListView's own item click and highlight never
			// fire; rows react only through their own listeners.
			return false;
		}
		
		public boolean isEnabled(int position) {
			return false;
		}
		
		public int getViewTypeCount() {
			// Must match the 0..2 range of getItemViewType (0 content, 1 heading, 2 checkbox), so
			// a recycled view is only handed back for rows of its own class.
			return 3;
		}
		
		public int getItemViewType(int position) {
			ContentItem item = (ContentItem) getItem(position);
			if(item != null) {
				if(item instanceof ListHeadingItem) {
					return 1;
				}
				else if(item instanceof ListCheckboxItem) {
					return 2;
				}
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentItem item = (ContentItem) getItem(position);
			ListItemView view = null;
			// A recycled view keeps the background and listener it got when created. A convertView
			// that is not a ListItemView leaves view null, and null is returned.
			if(convertView != null) {
				try {
					view = (convertView instanceof ListItemView) ? (ListItemView) convertView : null;
				}
				catch(Exception err) {
				}
			}
			else {
				if(item != null && item instanceof ListHeadingItem)
					view = new HeadingListItemView(getContext());
				else if(item != null && item instanceof ListCheckboxItem)
					view = new CheckboxListItemView(getContext());
				else
					view = new ContentListItemView(getContext());
				
				view.setBackgroundDrawable(getBackground());
				
				// Only content rows select on click. Checkbox rows react through the listener on
				// their button instead.
				if(m_AllowSelectionChange && view instanceof ContentListItemView) {
					view.setOnClickListener(m_onClickListItem);
				}
			}
			if(view != null) {
				// Binding runs on fresh and recycled views alike. For example, with
				// m_SelectedContentIndex 3, the view bound at position 3 gets setSelected(true)
				// and every other position gets false.
				view.setContentIndex(position);
				view.setContentItem(item);
				view.setSelected(m_SelectedContentIndex == position);
			}
			return view;
		}
		
	};
	
	protected OnClickListener m_onClickListItem = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ContentListItemView item = null;
			try {
				// Reads back the index that getView stamped on the row when it was bound.
				item = (v != null && v instanceof ContentListItemView) ? (ContentListItemView) v : null;
			}
			catch(Exception err) {
			}
			if(item != null)
				setSelectedContentIndex(item.getContentIndex());
		}
	};
	
	
	//--- Construction ---
	
	public SettingsListContentPanel(Context context) {
		super(context);
	}
	
	
	//--- Operations ---

	public void create() {
		// The icon is decoded before the list is built, so rows created and laid out afterwards
		// see a non-null icon.
		createSelectionIcon();
		createListView();
	}
	
	public void createListView() {
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundDrawable(getBackground());
		m_ListView.setAdapter(m_ListAdapter);
		addView(m_ListView);
	}
	
	public void createSelectionIcon() {
		m_ContentItemSelectionIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_icon_checked));
	}
	
	public int getSelectedContentIndex() {
		return m_SelectedContentIndex;
	}
	
	public void setSelectedContentIndex(int index) {
		// Setting the same index, or any index while changes are disallowed, skips both the
		// repaint and the hook.
		if(m_SelectedContentIndex != index && m_AllowSelectionChange) {			
			m_SelectedContentIndex = index;
			updateSelectedListItem();
			onSelectedListItemChanged();
		}
	}
	
	protected void onSelectedListItemChanged() {		
	}
	
	protected void updateSelectedListItem() {
		// Only rows currently attached as children are recoloured. Off-screen rows pick up their
		// state when getView binds them.
		int count = (m_ListView != null) ? m_ListView.getChildCount() : 0;
		for(int i = 0; i < count; i++) {
			ListItemView view = null;
			try {
				View child = m_ListView.getChildAt(i);
				child = (child != null && child instanceof ListItemView) ? child : null;
				view = (ListItemView) child;
			}
			catch(Exception err) {
			}
			if(view != null) {
				boolean selected = (view.getContentIndex() == m_SelectedContentIndex);
				view.setSelected(selected);
			}
		}
	}
	
	@Override
	public void activate() {		
	}
	
	@Override
	protected void doLayout(int width, int height) {
		super.doLayout(width, height);
		if(m_ListView != null) {
			// The list fills the whole panel.
			m_ListView.layout(0, 0, width, height);
		}
	}
	
	
	//--- Type Definitions ---
	
	public static class ContentItem {
		
		//--- Members ---
		
		public Object m_Data = null;
		
		/**
		 * 0 means the row view uses its class default height.
		 */
		public int m_Height = 0;
	
	}

	public static class ListHeadingItem extends ContentItem {
	
		//--- Members ---
		
		public String m_Title = null;
		
		
		//--- Construction ---
		
		ListHeadingItem() {
		}
		
		ListHeadingItem(String title) {
			this.m_Title = title;
		}
		
		ListHeadingItem(String title, int height) {
			this.m_Title = title;
			this.m_Height = height;
		}
		
		ListHeadingItem(int height) {
			this.m_Height = height;
		}
		
	}
	
	/**
	 * The title sits at the left, the left text directly after the title, and the right text
	 * right-aligned before the checkmark.
	 */
	public static class ListContentItem extends ContentItem {
	
		//--- Members ---
		
		public String m_Title = null;
		
		public String m_LeftText = null;
		
		public String m_RightText = null;
		
		
		//--- Construction ---
		
		public ListContentItem() {
		}
		
		public ListContentItem(String title) {
			m_Title = title;
		}
		
		public ListContentItem(String title, Object data) {
			m_Title = title;
			m_Data = data;
		}
		
		public ListContentItem(String title, String rightText) {
			m_Title = title;
			m_RightText = rightText;
		}
		
		public ListContentItem(String title, String rightText, Object data) {
			m_Title = title;
			m_RightText = rightText;
			m_Data = data;
		}
		
		
		//--- Properties ---
		
		public String getTitle() {
			return m_Title;
		}
		public void setTitle(String value) {
			m_Title = value;
		}
		
		public String getLeftText() {
			return m_LeftText;
		}
		public void setLeftText(String value) {
			m_LeftText = value;
		}
		
		public String getRightText() {
			return m_RightText;
		}
		public void setRightText(String value) {
			m_RightText = value;
		}
		
	}
	
	public static class ListCheckboxItem extends ContentItem {
	
		//--- Members ---
		
		public String m_Title = null;
		
		public boolean m_Checked = false;
		
		/**
		 * Set on the row's checkbox button each time the row is bound.
		 */
		public OnClickListener m_CheckListener = null;
		
		
		//--- Construction ---
		
		ListCheckboxItem() {
		}
		
		ListCheckboxItem(String title) {
			this.m_Title = title;
		}
		
	}
	
	
	//--- Type Definitions ---
	
	public class ListItemView extends ViewGroup {
		
		//--- Members ---
		
		public ContentItem m_ContentItem = null;
		
		/**
		 * -1 until the adapter binds the view to a position.
		 */
		public int m_ContentIndex = -1;
		
		public boolean m_Selected = false;
		
		public int m_Height = 0;
		
		
		//--- Construction ---
		
		public ListItemView(Context context) {
			super(context);
		}
		
		
		//--- Operations ---
		
		public ContentItem getContentItem() {
			return m_ContentItem;
		}
		public void setContentItem(ContentItem item) {
			m_ContentItem = item;
			// Cached for onMeasure. It is 0 when the item is null, which selects the default
			// height.
			m_Height = (m_ContentItem != null) ? m_ContentItem.m_Height : 0;
		}
		
		public boolean getSelected() {
			return m_Selected;
		}
		public void setSelected(boolean selected) {
			m_Selected = selected;
		}
		
		public int getContentIndex() {
			return m_ContentIndex;
		}
		public void setContentIndex(int index) {
			m_ContentIndex = index;
		}
		
		/**
		 * The base row places no children; the subclasses override this.
		 */
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}
		
	}
	
	public class HeadingListItemView extends ListItemView {
		
		//---  Members ---
		
		public TextView m_TitleView = null;
		
		
		//--- Construction ---
		
		public HeadingListItemView(Context context) {
			super(context);
			
			m_TitleView = Utils.createLabel(this, "", m_HeadingTitleFontSize, m_HeadingTitleTextColor, m_HeadingTitleFontStyle);
		}
		
		
		//--- Operations ---
		
		public void setContentItem(ContentItem item) {
			super.setContentItem(item);
			
			ListHeadingItem heading = null;
			try {
				heading = (item != null && item instanceof ListHeadingItem) ? (ListHeadingItem) item : null;
			}
			catch(Exception err) {
			}

			String title = (heading != null) ? heading.m_Title : null;
			
			m_TitleView.setText((title != null) ? title : "");
			
			requestLayout();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = 0;
			// The height is the item height when above 0, otherwise the heading default, passed
			// through Screen.ddpY. The width copies the ListView's current width and ignores the
			// specs, so it is 0 before the list has been laid out.
			int height = Screen.ddpY((m_Height > 0) ? m_Height : m_HeadingItemHeight);
			width = (m_ListView != null) ? m_ListView.getWidth() : 0;
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			int h = b - t;
			doLayout(w, h);
		}

		public void doLayout() {
			doLayout(getWidth(), getHeight());
		}
		
		protected void doLayout(int width, int height) {
			int x = Screen.ddpX(m_OuterGutterGutterX);
			// A spec of 0 is UNSPECIFIED, so the title takes its natural size and is centred
			// vertically at the left gutter.
			m_TitleView.measure(0, 0);
			int w = m_TitleView.getMeasuredWidth();
			int h = m_TitleView.getMeasuredHeight();
			int y = (height - h) / 2;
			m_TitleView.layout(x, y, x + w, y + h);
		}
		
	}
	
	public class ContentListItemView extends ListItemView {
		
		//---  Members ---
		
		public TextView m_TitleView = null;
		
		public TextView m_LeftTextView = null;
		
		public TextView m_RightTextView = null;
		
		public ImageView m_RightIcon = null;
		
		
		//--- Construction ---
		
		public ContentListItemView(Context context) {
			super(context);
			
			m_TitleView = Utils.createLabel(this, "", m_ContentItemTitleFontSize, m_ListItemNormalTextColor, m_ContentItemTitleFontStyle);
			m_LeftTextView = Utils.createLabel(this, "", m_ContentItemTextFontSize, m_ListItemNormalTextColor, m_ContentItemTextFontStyle);
			m_RightTextView = Utils.createLabel(this, "", m_ContentItemTextFontSize, m_ListItemNormalTextColor, m_ContentItemTextFontStyle);
			
			m_RightIcon = new ImageView(getContext());
			addView(m_RightIcon);
			
			// m_Selected starts false and setSelected(false) would change nothing, so the normal
			// colours and icon state are applied here directly.
			updateSelected();
		}
		
		
		//--- Operations ---
		
		public void setContentItem(ContentItem item) {
			super.setContentItem(item);
			
			updateContent();
			
			requestLayout();
		}
		
		public void updateContent() {
			ListContentItem value = null;
			try {
				value = (m_ContentItem != null && m_ContentItem instanceof ListContentItem) ? (ListContentItem) m_ContentItem : null;
			}
			catch(Exception err) {
			}

			String text = (value != null) ? value.m_Title : null;
			m_TitleView.setText((text != null) ? text : "");
			
			text = (value != null) ? value.m_LeftText : null;
			m_LeftTextView.setText((text != null) ? text : "");
			
			text = (value != null) ? value.m_RightText : null;
			m_RightTextView.setText((text != null) ? text : "");
		}
		
		public void setSelected(boolean selected) {
			// Skips the recolour and relayout when the state is unchanged, which matters because
			// getView calls this on every bind.
			if(m_Selected != selected) {
				super.setSelected(selected);
				updateSelected();
			}
		}
		
		protected void updateSelected() {
			int color = m_Selected ? m_ListItemSelectedTextColor : m_ListItemNormalTextColor; 
			m_TitleView.setTextColor(color);
			m_LeftTextView.setTextColor(color);
			m_RightTextView.setTextColor(color);
			// The checkmark is shown only on the selected row. A relayout follows so the icon gets
			// its bounds.
			if(m_ContentItemSelectionIcon != null) {
				m_RightIcon.setImageDrawable(m_Selected ? m_ContentItemSelectionIcon : null);
				requestLayout();
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = 0;
			int height = Screen.ddpY((m_Height > 0) ? m_Height : m_ContentItemHeight);
			width = (m_ListView != null) ? m_ListView.getWidth() : 0;
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			int h = b - t;
			doLayout(w, h);
		}

		public void doLayout() {
			doLayout(getWidth(), getHeight());
		}
		
		/**
		 * Example with width 400, a 20px gutter, a 10px gap and a 24px icon: w=360 and the icon
		 * goes at 356. w becomes 326 and a 100px title spans 20..120. The right text of 60px ends
		 * at 346, just before the gap. The left text gets 156px starting at 120.
		 */
		protected void doLayout(int width, int height) {
			int x = Screen.ddpX(m_OuterGutterGutterX);
			int w = width - (2 * x);
			
			m_RightIcon.measure(0, 0);
			Drawable icon = m_RightIcon.getDrawable();
			// While a row is unselected but selection is allowed, the checkmark's size is still
			// reserved, so the text does not shift when the selection moves.
			if(icon == null && m_AllowSelectionChange && m_ContentItemSelectionIcon != null)
				icon = m_ContentItemSelectionIcon;
			
			// Takes the larger of the drawable's intrinsic size and the ImageView's own measure,
			// so an empty ImageView still gets the reserved room.
			int iw = (icon != null) ? Math.max(icon.getIntrinsicWidth(), m_RightIcon.getMeasuredWidth()) : 0;
			int ih = (icon != null) ? Math.max(icon.getIntrinsicHeight(), m_RightIcon.getMeasuredHeight()) : 0;
			int ix = x + w - iw;
			int iy = (height - ih) / 2;
			m_RightIcon.layout(ix, iy, ix + iw, iy + ih);
			w -= iw;
			
			if(iw > 0)
				w -= Screen.ddpX(m_InnerGutterGutterX);
			
			//--- Layout Title ---------------------------------------

			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			
			// Empty text gets zero size, so it takes no width.
			int tt = m_TitleView.getText().length();
			int tw = (tt > 0) ? Math.min(m_TitleView.getMeasuredWidth(), w) : 0;
			int th = (tt > 0) ? m_TitleView.getMeasuredHeight() : 0;
			int tx = x;
			int ty = (height - th) / 2;
			m_TitleView.layout(tx, ty, tx + tw, ty + th);
			tx = tx + tw;
			// Clamped at 0 so later views never get a negative width limit.
			w = Math.max(w - tw, 0);
			
			//--- Layout Right Text ---------------------------------------
			
			m_RightTextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			
			tt = m_RightTextView.getText().length();
			tw = (tt > 0) ? Math.min(m_RightTextView.getMeasuredWidth(), w) : 0;
			th = (tt > 0) ? m_RightTextView.getMeasuredHeight() : 0;
			// Right-aligns the right text within the space left after the title.
			tx = tx + w - tw;
			ty = (height - th) / 2;
			m_RightTextView.layout(tx, ty, tx + tw, ty + th);
			w = Math.max(w - tw, 0);
			
			// The gap before the left text is taken only when right text is present.
			if(tw > 0)
				w = Math.max(w - Screen.ddpX(m_InnerGutterGutterX), 0);
			
			//--- Layout Left Text ---------------------------------------
			
			m_LeftTextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			
			tt = m_LeftTextView.getText().length();
			tw = (tt > 0) ? Math.min(m_LeftTextView.getMeasuredWidth(), w) : 0;
			th = (tt > 0) ? m_LeftTextView.getMeasuredHeight() : 0;
			// The left text starts flush at the title's right edge, with no gap.
			tx = m_TitleView.getRight();
			ty = (height - th) / 2;
			m_LeftTextView.layout(tx, ty, tx + tw, ty + th);
			tx = tx + tw;
			w = Math.max(w - tw, 0);
		}
		
	}
	
	public class CheckboxListItemView extends ListItemView {
		
		//---  Members ---
		
		public TextView m_TitleView = null;
		
		public CheckboxButtonControl m_CheckboxButton = null;
		
		
		//--- Construction ---
		
		public CheckboxListItemView(Context context) {
			super(context);
			
			m_TitleView = Utils.createLabel(this, "", m_ContentItemTitleFontSize, m_ListItemNormalTextColor, m_ContentItemTitleFontStyle);
			
			m_CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.OnOff);
			
			updateSelected();
		}
		
		
		//--- Operations ---
		
		public void setContentItem(ContentItem item) {
			super.setContentItem(item);
			
			ListCheckboxItem value = null;
			try {
				value = (item != null && item instanceof ListCheckboxItem) ? (ListCheckboxItem) item : null;
			}
			catch(Exception err) {
			}

			String text = (value != null) ? value.m_Title : null;
			m_TitleView.setText((text != null) ? text : "");
			
			boolean checked = (value != null) ? value.m_Checked : false;
			// The checked state and the listener are reapplied on every bind, because recycled
			// views carry state from their last item.
			m_CheckboxButton.setChecked(checked);
			
			OnClickListener listener = (value != null) ? value.m_CheckListener : null;
			m_CheckboxButton.setOnClickListener(listener);
			
			requestLayout();
		}
		
		public void setSelected(boolean selected) {
			if(m_Selected != selected) {
				super.setSelected(selected);
				updateSelected();
			}
		}
		
		/**
		 * Only the title changes colour; the checkbox is left untouched by selection.
		 */
		protected void updateSelected() {
			int color = m_Selected ? m_ListItemSelectedTextColor : m_ListItemNormalTextColor; 
			m_TitleView.setTextColor(color);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = 0;
			int height = Screen.ddpY((m_Height > 0) ? m_Height : m_ContentItemHeight);
			width = (m_ListView != null) ? m_ListView.getWidth() : 0;
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			int h = b - t;
			doLayout(w, h);
		}

		public void doLayout() {
			doLayout(getWidth(), getHeight());
		}
		
		protected void doLayout(int width, int height) {
			int x = Screen.ddpX(m_OuterGutterGutterX);
			int w = width - (2 * x);
			
			m_CheckboxButton.measure(0, 0);
			int iw = m_CheckboxButton.getMeasuredWidth();
			int ih = m_CheckboxButton.getMeasuredHeight();
			int ix = x + w - iw;
			int iy = (height - ih) / 2;
			m_CheckboxButton.layout(ix, iy, ix + iw, iy + ih);
			w -= iw;
			
			// Unlike content rows, the gap is always subtracted, because the checkbox is always
			// present.
			w -= Screen.ddpX(m_InnerGutterGutterX);
			
			//--- Layout Title ---------------------------------------

			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			
			int tt = m_TitleView.getText().length();
			int tw = (tt > 0) ? Math.min(m_TitleView.getMeasuredWidth(), w) : 0;
			int th = (tt > 0) ? m_TitleView.getMeasuredHeight() : 0;
			int tx = x;
			int ty = (height - th) / 2;
			m_TitleView.layout(tx, ty, tx + tw, ty + th);
			tx = tx + tw;
			w = Math.max(w - tw, 0);
		}
		
	}
	
}
