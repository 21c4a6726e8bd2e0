/*
 * Shows a scrolling list of category ids whose text, colours, width and row views come from a
 * Categories object that callers subclass. The adapter builds or reuses a CategoryListItemView for
 * each position, binds its id and selected flag, and gives it a click listener that reports the
 * row's id to the panel's Listener. The selected id is kept in the panel: setSelectedCateogry
 * restyles the rows on screen, and getView applies it to rows as they are bound. refreshContent
 * redraws visible rows after data changes.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class CategoriesPanel extends BasicView {

	public interface Listener {
		public void onSelect(int categoryId);
	}
	
	public static class CategoriesList extends ArrayList<Integer> {
		private static final long serialVersionUID = 1L;
		/**
		 * An index outside the list gives -1, the same value as Categories.Unknown; for example,
		 * index 5 in a three-item list returns -1.
		 */
		public int getCategoryId(int index) {
			return ((index >= 0) && (index < size()))
					? get(index)
					: -1;
		}
	}
	
	public static class Categories {
		/**
		 * Command ids are negative, from First (-2) down to Last (-4); Settings shares its value
		 * with First and LoginLurker shares its value with Last.
		 */
		public final static int Unknown		= -1;
		public final static int First		= -2;
		public final static int Settings	= -2;
		public final static int LogoutUser	= -3;
		public final static int LoginLurker	= -4;
		public final static int Last		= -4;
		/**
		 * The base version returns an empty list, so the panel shows no rows unless a subclass
		 * overrides this.
		 */
		public CategoriesList getCategoriesList() {
			return new CategoriesList();
		}
		public String getCategoryName(int categoryId) {
			return null;
		}
		public String getDisplayCategoryName(int categoryId) {
			return getCategoryName(categoryId);
		}
		public boolean isCategoryEnabled(int categoryId) {
			return true;
		}
		public boolean isCategoryMain(int categoryId) {
			return true;
		}
		public boolean isCategoryExtended(int categoryId) {
			return false;
		}
		public boolean isCategorySelectable(int categoryId) {
			// With the base methods enabled and main are both true, so every id counts as
			// selectable.
			return isCategoryEnabled(categoryId) && isCategoryMain(categoryId);
		}
		/**
		 * Disabled wins over everything else, then main, then extended, and anything else is
		 * opaque black; the selected flag only matters for main categories, e.g. an enabled
		 * non-main extended id gives 0xff505050 whether selected or not.
		 */
		public int getCategotyTextColor(int categoryId, boolean selected) {
			return !isCategoryEnabled(categoryId)
					? 0xff404040	// Disabled
					: isCategoryMain(categoryId)
						? selected
							? 0xffc0c0c0	// Selected
							: 0xff808080	// Main
						: isCategoryExtended(categoryId)
							? 0xff505050	// Extended
							: 0xff000000;
		}
		/**
		 * Given in ddp-x units, which onMeasure converts with Screen.ddpX.
		 */
		public int getCategoriesPreferableWidth() {
			return 264;
		}
		/**
		 * ListView needs getCategoryItemType to return a value from 0 up to this count minus one,
		 * and it reuses rows of the same type as convertView, so createCategoryItemView must build
		 * one kind of view per type.
		 */
		public int getCategoriesItemTypeCount() {
			return 1;
		}
		public int getCategoryItemType(int categoryId) {
			return 0;
		}
		public CategoryListItemView createCategoryItemView(Context context, int categoryId) {
			return new CategoryTextListItemView(context);
		}
	}
	
	public static class CategoryListItemView extends BasicView {
		/**
		 * Horizontal gutter applied on both sides of a row's text, in ddp-x units; ContentHeight
		 * is the fixed row height in ddp-y units.
		 */
		public final static int TextGutterH		= 20;  // ddp-x

		public final static int ContentHeight	= 42;  // ddp-y
		
		public Categories m_Categories = null;
		public Categories getCategories() { return m_Categories; }
		public void setCategories(Categories categories) { m_Categories = categories; }
		
		public int m_CategoryId = Categories.Unknown;
		public int getCategoryId() { return m_CategoryId; }
		/**
		 * update runs whether or not the id changed, so a recycled row rebound to the same id
		 * still refreshes its text and colour.
		 */
		public void setCategoryId(int categoryId) {
			if (m_CategoryId != categoryId) {
				m_CategoryId = categoryId;
				update();
			} else { update(); }
		}
		
		public boolean m_Selected = false;
		public boolean getSelected() { return m_Selected; }
		public void setSelected(boolean selected) {
			if (m_Selected != selected) {
				m_Selected = selected;

				update();
			}
		}
		
		public CategoryListItemView(Context context) {
			super(context);
			
            // The row background differs between tablet and phone.
            setBackgroundColor(Screen.isTablet() ? 0xff232323 : 0xff0b0b0b);
            
            // ListView children need AbsListView layout params: full width, with the height then
            // fixed by onMeasure.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            setLayoutParams(lp);
		}
		
		/**
		 * Does nothing here; subclasses redraw their contents from m_Categories, m_CategoryId and
		 * m_Selected.
		 */
		public void update() {
		}
	}
	
	public static class CategoryTextListItemView extends CategoryListItemView {
		public TextView m_TitleView = null;
		public ImageView m_IconView = null;
		
		/**
		 * These initialisers run after the base constructor returns and before the body below, so
		 * createLabel receives their values.
		 */
		public int m_FontSize = Screen.isTablet() ? 20 : 17;
		public int m_FontStyle = Font.Style.Medium;
		public int m_NormalTextColor = 0xff808080;
		
		public CategoryTextListItemView(Context context) {
			super(context);
			
			m_TitleView = Utils.createLabel(this, "", m_FontSize, m_NormalTextColor, m_FontStyle);
			
			m_IconView = new ImageView(getContext());
			// The icon always shows the checked checkmark and is visible only while the row is
			// selected.
			m_IconView.setImageResource(R.drawable.checkmark_icon_checked);
			m_IconView.setVisibility(View.GONE);
			addView(m_IconView);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			
			// Measuring with 0 specs asks for the natural size, which doLayout then reads through
			// getMeasuredWidth and getMeasuredHeight.
			m_TitleView.measure(0, 0);
			m_IconView.measure(0, 0);
			
			// The row height is fixed at ContentHeight whatever the text size is.
			setMeasuredDimension(width,Screen.ddpY(CategoryListItemView.ContentHeight));
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			// Worked example with a gutter of 20 px, a 300 px row and a 24 px icon: the title
			// starts at x=20 with w=260, and the icon spans 236 to 260. When selected, w becomes
			// 260-(20+24)=216, so the title ends at 236, where the icon starts.
			int x = Screen.ddpX(CategoryListItemView.TextGutterH);
			int y = 0;
			int w = contentWidth - ((Screen.ddpX(CategoryListItemView.TextGutterH))*2);
			int h = 0;
			
			int radioIconW = m_IconView.getMeasuredWidth();
			int radioIconH = m_IconView.getMeasuredHeight();
			int radioIconX = w - radioIconW;
			int radioIconY = (contentHeight - radioIconH)/2;
			m_IconView.layout(radioIconX, radioIconY, radioIconX + radioIconW, radioIconY + radioIconH);

			// The title only gives up width while the icon is visible.
			if (m_Selected) {
				w -= Screen.ddpX(CategoryListItemView.TextGutterH) + radioIconW;
			}
			
			h = m_TitleView.getMeasuredHeight();
			y = (contentHeight - h)/2;
			m_TitleView.layout(x, y, x + w, y + h);
		}
		
		@Override
		public void update() {
			// m_Categories must be set before this runs; getView calls setCategories before
			// setCategoryId for that reason.
			String categoryTitle = m_Categories.getDisplayCategoryName(m_CategoryId);
			m_TitleView.setText(categoryTitle != null ? categoryTitle : "");
			
			int textColor = m_Categories.getCategotyTextColor(m_CategoryId, m_Selected);
			m_TitleView.setTextColor(textColor);
			
			m_IconView.setVisibility(m_Selected ? View.VISIBLE: View.GONE);
			
			// Layout is redone because the title width depends on m_Selected.
			doLayout();
		}
	}
	
	// Members:
	protected ListView m_ListView = null;
	
	protected Categories m_Categories = null;
	protected CategoriesList m_CategoriesList = null;
	
	protected Listener m_Listener = null;
	
	/**
	 * Unknown means that no row is drawn as selected.
	 */
	protected int m_SelectedCategoryId = Categories.Unknown;
	
	public CategoriesPanel(Context context, Categories categories, CategoriesPanel.Listener listener) {
		super(context);
		
		// Keep reference:
		m_Categories = categories;
		// The id list is fetched only here; refreshContent redraws rows but never calls
		// getCategoriesList again.
		m_CategoriesList = categories.getCategoriesList();
		m_Listener = listener;
		
		// Create ListView:
		m_ListView = new ListView(context);
		m_ListView.setBackgroundColor(Screen.isPhone() ?  0xff181818 : 0xff000000);
		m_ListView.setAdapter( m_ListAdaptor );
		addView( m_ListView );
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height fits at most ten rows plus a margin; for example, 14 categories with 1:1 ddp
		// scaling give 10*42+10=430 px.
		int width = Screen.ddpX(m_Categories.getCategoriesPreferableWidth());
		int height = Math.min(m_ListAdaptor.getCount(),10)*Screen.ddpY(CategoryListItemView.ContentHeight) + Screen.ddpY(10);
		
		setMeasuredDimension(width,height);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		// Width is forced to the panel's width and the height spec 0 leaves it unconstrained,
		// before the list is stretched to the panel's height.
		m_ListView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth,View.MeasureSpec.EXACTLY), 0);
		m_ListView.layout(0, 0, contentWidth, contentHeight);
	}
	
	public Categories getCategories() { return m_Categories; }
	
	public int getSelectedCateogry() { return m_SelectedCategoryId; }
	/**
	 * Only rows currently on screen are restyled here; rows bound later pick up the new id in
	 * getView, and no listener is told.
	 */
	public void setSelectedCateogry(int categoryId) {
		if (m_SelectedCategoryId != categoryId) {
			m_SelectedCategoryId = categoryId;
			
			int childCount = m_ListView.getChildCount();
			for(int childIndex = 0; childIndex < childCount; ++childIndex) {
				// Get list-view view:
				CategoryListItemView child = null;
				try {
					View childView = m_ListView.getChildAt(childIndex);
					// Children that are not category rows are skipped.
					child = childView != null && childView instanceof CategoryListItemView
								? (CategoryListItemView)childView
								: null;
				}
				catch(Exception e) {}
				
				if (child != null) {
					boolean categorySelected =
						child.getCategoryId() == categoryId;

					// A row is redrawn only when its selected state actually flips.
					if (child.getSelected() != categorySelected) {
						child.setSelected(categorySelected);
						child.invalidate();
						child.refreshDrawableState();
					}
				}
			}
		}
	}

	protected BaseAdapter m_ListAdaptor = new BaseAdapter() {
		@Override
      public int getCount() {
	      // The count follows the list taken in the constructor, so notifyDataSetChanged re-reads
	      // its current size.
	      return m_CategoriesList.size();
      }
		@Override
      public Object getItem(int position) {
	      return null;
      }
		@Override
      public long getItemId(int position) {
	      // The position doubles as the item id; getItem has no object to return.
	      return position;
      }
		
		@Override
		public int getViewTypeCount() {
			return m_Categories.getCategoriesItemTypeCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return m_Categories.getCategoryItemType(m_CategoriesList.getCategoryId(position));
		}
		
		// Marking every position disabled turns off ListView's own item clicks and highlighting;
		// taps reach each row through the onClickCateogry listener set in getView.
		@Override public boolean areAllItemsEnabled() {
			return false;
		}
		@Override public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int categoryId = m_CategoriesList.getCategoryId(position);
			
			// Get list-view view:
			CategoryListItemView itemView = null;
			// A recycled view is reused only when it is a category row; otherwise a new one is
			// created.
			try { itemView = convertView != null && convertView instanceof CategoryListItemView
								? (CategoryListItemView)convertView
								: null;
			}
			catch(Exception e) {}
			
			// Just if this item has not been allocated before:
			if (itemView == null) {
				// Categories and the click listener are attached once, when the row is created;
				// reused rows keep them.
				itemView = m_Categories.createCategoryItemView(getContext(), categoryId);
				itemView.setCategories(m_Categories);
				itemView.setOnClickListener(onClickCateogry);
			}
			
			// Update contents:
			if (itemView != null) {
				// A position outside the list binds the row to -1, the same value as
				// Categories.Unknown.
				itemView.setCategoryId(categoryId);
				itemView.setSelected(categoryId == m_SelectedCategoryId);
			}
			
			return itemView;
	   }
	};
	
	/**
	 * Reports the tapped row's id but does not change m_SelectedCategoryId; the owner has to call
	 * setSelectedCateogry to move the checkmark.
	 */
	protected OnClickListener onClickCateogry = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Get list-view view:
			CategoryListItemView itemView = null;
			try { itemView = v instanceof CategoryListItemView
								? (CategoryListItemView)v
								: null;
			}
			catch(Exception e) {}
			
			// Get category-id:
			Integer categoryId = itemView != null
										? itemView.getCategoryId()
										: null;
			
			// Listener:
			if (m_Listener != null) { m_Listener.onSelect(categoryId); }
		}
	};
	
	/**
	 * The adapter is notified, then visible rows are updated directly so their text and colours
	 * follow changed data even when ListView reuses them unchanged, and finally all list views are
	 * invalidated.
	 */
	public void refreshContent() {
		m_ListAdaptor.notifyDataSetChanged();
		
		for(int index = 0; index < m_ListView.getChildCount(); ++index) {
			// Get list-view view:
			CategoryListItemView itemView = null;
			View iterationView = m_ListView.getChildAt(index);
			itemView = iterationView != null && iterationView instanceof CategoryListItemView
							? (CategoryListItemView)iterationView
							: null;
			if (itemView != null) {
				itemView.update();
				itemView.invalidate();
			}
		}
		
		m_ListView.invalidateViews();
	}
}
