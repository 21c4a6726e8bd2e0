/*
 * Defines the rows of a list: a base View that keeps the current content item and a horizontal
 * gutter, a HeadingView with a vertically centred title, a SpacingView of fixed height, a LineView
 * that splits its width evenly among child rows, and a Control that arranges optional icons, a
 * spinner and two labels. Each row is built by create(), given data through apply(), and refreshed
 * by update(). Most subclasses call update() from apply() only when the shown value changes, and
 * update() re-measures at the current width and lays out again. Sizes are kept in design units and
 * converted to pixels with Screen.ddpX/ddpY during measure and layout. LineView builds its cells
 * through createListItemView, so a subclass chooses the cell type.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class ListItem {
	public static class View extends BasicView {
		/**
		 * Default horizontal gutter in design units. getOuterGutterX converts it to pixels on each
		 * call.
		 */
		public static final int OuterGutterX = 25;
		
		public Object m_ContentItem = null;
		public int m_OuterGutterX = OuterGutterX;

		public View(Context context) {
			super(context);
		}
		
		/**
		 * Fills the list's width and takes its height from the content. Subclasses call this first
		 * and then add their child views.
		 */
		public void create() {
			setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Only records the item. Subclasses call this first and then decide whether a refresh is
		 * needed.
		 */
		public void apply(Object contentItem) {
			m_ContentItem = contentItem;
		}
		/**
		 * Empty hook. Subclasses re-measure and lay out again here.
		 */
		public void update() {
		}
		
		public Object getContentItem() {
			return m_ContentItem; 
		}
		/**
		 * Converted on every call, so a value set with setOuterGutterX takes effect at the next
		 * measure or layout.
		 */
		public int getOuterGutterX() {
			return Screen.ddpX(m_OuterGutterX);
		}
		/**
		 * Takes design units, not pixels, and starts no relayout by itself.
		 */
		public void setOuterGutterX(int value) {
			m_OuterGutterX = value;
		}
	}
	
	public static class HeadingView extends View {
		public static final int BackgroundColor = 0xff141414;
		public static final int ContentHeightPhone = 38;
		public static final int ContentHeightTablet = 45;
		/**
		 * Chosen by device class: 45 design units on a tablet and 38 on a phone, before ddpY
		 * conversion.
		 */
		public static int ContentHeight() {
			return Screen.isTablet() ? 
				ContentHeightTablet : 
				ContentHeightPhone;
		}

		public CharSequence m_Title = "";
		public int m_ContentHeight = ContentHeight();
		public int m_BackgroundColor = BackgroundColor;
		public int m_TitleFontSize = Screen.isTablet() ? 15 : 12;
		public int m_TitleFontStyle = Font.Style.Medium;
		public int m_TitleTextColor = 0xff606060;

		/**
		 * Built in create(). onMeasure, doLayout and update all use it, so create must run before
		 * the view is measured or given content.
		 */
		public TextView m_TitleView = null;
		
		public CharSequence getTitle() {
			return m_Title;
		}

		public HeadingView(Context context) {
			super(context);
		}
		
		@Override
		public void create() {
			super.create();
			setBackgroundColor(m_BackgroundColor);
			{
				m_TitleView = Utils.createLabel(this, 
						"", 
						m_TitleFontSize, 
						m_TitleTextColor, 
						m_TitleFontStyle);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Uses only the size part of the spec, whatever its mode, and the row always claims
			// that full width.
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

			int nextHeadingWidth = contentWidth;
			// The title may use the width minus one gutter on each side. For example, 720 px with
			// a 50 px gutter leaves 620 px. A height spec of 0 is UNSPECIFIED, so the label picks
			// its own height.
			nextHeadingWidth -= 2 * getOuterGutterX();
			m_TitleView.measure(
					MeasureSpec.makeMeasureSpec(
							nextHeadingWidth, 
							MeasureSpec.AT_MOST), 
					0);
			
			// The row height is fixed by m_ContentHeight and does not grow with the title.
			setMeasuredDimension(
					contentWidth,
					Screen.ddpY(m_ContentHeight));
		}
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			// The title starts after the left gutter and is given the same width as in onMeasure,
			// not its own measured width.
			int nextHeadingX = getOuterGutterX();
			int nextHeadingWidth = contentWidth;
			nextHeadingWidth -= 2 * getOuterGutterX();

			int height = m_TitleView.getMeasuredHeight();
			int x = nextHeadingX;
			// Centres the title vertically. A row 90 px high with a 40 px title gives y = 25, and
			// integer division drops any odd pixel.
			int y = (contentHeight - height) / 2;
			m_TitleView.layout(
					x, 
					y, 
					x + nextHeadingWidth, 
					y + height);
		}
		
		@Override
		public void apply(Object contentItem) {
			super.apply(contentItem);
			// Anything that is not a CharSequence, null included, is shown as an empty title.
			CharSequence title = null;
			try {
				if (contentItem != null) {
					if (contentItem instanceof CharSequence) {
						title = (CharSequence) contentItem;
					}
				}
			} catch (Exception e) {
				title = null;
			}
			
			if (title == null) {
				title = "";
			}
			// Compared as plain strings, so styled text with the same characters does not refresh.
			// Applying null to a fresh view, whose title is already empty, also skips update.
			if (m_Title.toString().compareTo(title.toString()) != 0) {
				m_Title = title;
				update();
			}
		}
		@Override
		public void update() {
			m_TitleView.setText(m_Title);
			// Measures at the current width. Before the first layout pass, getWidth() returns 0.
			measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 
					0);
			doLayout();
		}
	}
	
	public static class SpacingView extends View {
		public static int DefaultHeight() {
			return Screen.isTablet() ? 24 : 12;
		}
		
		/**
		 * Height in design units, converted with ddpY in onMeasure.
		 */
		public int m_Height = 0;

		public SpacingView(Context context) {
			super(context);
			m_Height = DefaultHeight();
		}
		public SpacingView(Context context, int height) {
			super(context);
			m_Height = height;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(
					contentWidth,
					Screen.ddpY(m_Height));
		}
		
		@Override
		public void apply(Object contentItem) {
			super.apply(contentItem);
			// Any item that is not an Integer, null included, resets the height to DefaultHeight.
			// For example, a view built with height 40 drops to 12 on a phone once it is given
			// null.
			int height = m_Height;
			try {
				if (contentItem != null && contentItem instanceof Integer) {
					height = (Integer) contentItem;
				} else {
					height = DefaultHeight();
				}
			} catch (Exception e) {
			}
			// Only a changed height triggers a re-measure and relayout.
			if (m_Height != height) {
				m_Height = height;
				update();
			}
		}
		@Override
		public void update() {
			measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 
					0);
			doLayout();
		}
	}
	
	public static class LineView extends View {
		/**
		 * m_Items is the list last applied. m_Views holds the child rows left to right, in the
		 * same order they were added with addView.
		 */
		protected ArrayList<Object> m_Items = null;
		protected ArrayList<View> m_Views = null;
		
		/**
		 * Both are in design units and default to 0, so children sit edge to edge with only the
		 * inherited outer gutter at the sides.
		 */
		public int m_InnerGutterX = 0;
		public int m_OuterGutterY = 0;
		
		public LineView(Context context) {
			super(context);
		}
		public void create() {
			super.create();
			// m_Views exists only after create. getItemWidth, update and setItemsCount all rely on
			// it.
			m_Views = new ArrayList<View>();
		}
		
		/**
		 * Splits the width left after gutters evenly among the views. For example, width 1000 with
		 * 3 views, a 10 px inner gutter and a 25 px outer gutter gives 20 + 50 = 70 px of gutters
		 * and 930 / 3 = 310 px each. Leftover pixels from the division stay unused at the right,
		 * and zero views give a width of 0.
		 */
		protected int getItemWidth(int contentWidth) {
			int itemsCount = m_Views.size();

			int itemsGutters = 0;
			if (itemsCount > 0) {
				itemsGutters = Screen.ddpX(m_InnerGutterX) * (itemsCount - 1);
			}
			int contentGutters = 2 * Screen.ddpX(m_OuterGutterX);
			// Clamped at zero, so a row too narrow for its gutters never yields a negative width.
			int widthWithoutGutters = Math.max(contentWidth - contentGutters - itemsGutters, 0);

			int width = 0;
			if (itemsCount > 0) {
				width = widthWithoutGutters / itemsCount;
			}
			return width;
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int itemWidth = getItemWidth(contentWidth);
			int contentHeight = 0;
			{
				// Every child is forced to the same exact width and measured with no height limit.
				// The row takes the tallest child.
				for (View view : m_Views) {
					int widthMeasureMode = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
					view.measure(widthMeasureMode, 0); 
					contentHeight = Math.max(view.getMeasuredHeight(), contentHeight);
				}
			}
			{
				contentHeight += 2 * Screen.ddpY(m_OuterGutterY);
			}
			setMeasuredDimension(
					contentWidth,
					contentHeight);
		}
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int nextX = Screen.ddpX(m_OuterGutterX);
			int nextY = Screen.ddpY(m_OuterGutterY);
			// Every child is stretched to the row height minus both vertical gutters, whatever its
			// own measured height.
			int nextHeight = Math.max(contentHeight - 2 * Screen.ddpY(m_OuterGutterY), 0);
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			{
				for (View view : m_Views) {
					int width = view.getMeasuredWidth();
					view.layout(nextX, 
							nextY, 
							nextX + width, 
							nextY + nextHeight);
					// Advances by the child width plus one inner gutter, matching the sum used in
					// getItemWidth.
					nextX += width + innerGutterX;
				}
			}
		}
		@Override
		public void apply(Object contentItem) {
			super.apply(contentItem);
			ArrayList<Object> items = null;
			try {
				if (contentItem != null) {
					// An item that is not an ArrayList fails the cast and is then treated as null.
					items = (ArrayList<Object>) contentItem;
				}
			} catch (Exception e) {
				items = null;
			}
			// Compared by reference, so changing the contents of the same list and applying it
			// again does not refresh. Call update directly in that case.
			if (m_Items != items) {
				m_Items = items;
				update();
			}
		}
		@Override
		public void update() {
			final int itemsCount = m_Items != null ? m_Items.size() : 0;
			int viewsCount = m_Views.size();
			
			// Walks the views, not the items. Items beyond the view count are ignored, and views
			// with no matching item receive null, which each child's apply handles.
			for (int itemIndex = 0; itemIndex < viewsCount; ++itemIndex) {
				final View view = m_Views.get(itemIndex);
				final Object nextItem = itemIndex < itemsCount ? m_Items.get(itemIndex) : null;
				view.apply(nextItem);
			}
			
			measure(
					MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 
					0);
			doLayout();
		}
		
		public ArrayList<Object> getItems() {
			return m_Items;
		}
		public ArrayList<View> getViews() {
			return m_Views;
		}
		
		public int getItemsCount() {
			return m_Views.size();
		}
		/**
		 * Ignores negative and unchanged counts. Growing creates each cell with createListItemView
		 * and calls its create before adding it. Shrinking removes from the end, so the remaining
		 * cells keep their positions, and update then re-applies m_Items.
		 */
		public void setItemsCount(int itemsCount) {
			if (getItemsCount() != itemsCount &&
					itemsCount >= 0) {
				while (m_Views.size() < itemsCount) {
					View itemView = createListItemView();
					itemView.create();
					
					// Added to the layout and to m_Views in the same step, so their indexes stay
					// aligned.
					addView(itemView);
					m_Views.add(itemView);
				}
				while (itemsCount < m_Views.size()) {
					int last_index = m_Views.size() - 1;

					View itemView = m_Views.get(last_index);
					removeView(itemView);

					m_Views.remove(last_index);
				}
				update();
			}
		}
		
		/**
		 * Override point for the cell type. The base View shown here displays nothing.
		 */
		public View createListItemView() {
			return new View(getContext());
		}
	}
	
	public static class Control extends View {
		/**
		 * Defaults in design units for the vertical gutter, the gap between parts and the minimum
		 * row height.
		 */
		public static final int OuterGutterY = 5;
		public static final int InnerGutterX = 10;
		public static final int ContentHeight = 42;
		
		public TextView m_TextView = null;
		public TextView m_TextSubView = null;
		public ProgressBar m_ProgressView = null;

		public ImageView m_LeftIndicatorIcon = null;
		public ImageView m_LeftIcon = null;
		public ImageView m_RightIcon = null;

		public int m_OuterGutterY = OuterGutterY;
		public int m_InnerGutterX = InnerGutterX;
		public int m_ContentHeight = ContentHeight;

		public Control(Context context) {
			super(context);
		}
		
		@Override
		public void create() {
			super.create();
		}
		
		public void initText(int textSize, int textColor) {
			initText("", textSize, textColor);
		}
		public void initText(int textSize, int textColor, int textFontStyle) {
			initText("", textSize, textColor, textFontStyle);
		}
		public void initText(CharSequence text, int textSize, int textColor) {
			initText(text, textSize, textColor, 3);
		}
		/**
		 * onMeasure and doLayout skip a null m_TextView, so the label appears only after one of
		 * these calls.
		 */
		public void initText(CharSequence text, int textSize, int textColor, int textFontStyle) {
			m_TextView = Utils.createLabel(this, 
					text, 
					textSize, 
					textColor, 
					textFontStyle);
		}
		
		public void initSubText(int textSize, int textColor) {
			initSubText("", textSize, textColor);
		}
		public void initSubText(int textSize, int textColor, int textFontStyle) {
			initSubText("", textSize, textColor, textFontStyle);
		}
		public void initSubText(CharSequence text, int textSize, int textColor) {
			initSubText(text, textSize, textColor, 3);
		}
		public void initSubText(CharSequence text, int textSize, int textColor, int textFontStyle) {
			m_TextSubView = Utils.createLabel(this, 
					text, 
					textSize,
					textColor, 
					textFontStyle);
		}
		
		/**
		 * Shows the spinner by creating it and laying out again at once so it gets a position.
		 * Hiding removes and clears it, and repeating the current state does nothing.
		 */
		public void setProgress(boolean visible) {
			if (visible && m_ProgressView == null) {
				m_ProgressView = new ProgressBar(
						getContext(), 
						null, 
						android.R.attr.progressBarStyleSmall);
				addView(m_ProgressView);
				
				measure(
						MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 
						0);
				doLayout();
			}
			else if (!visible && m_ProgressView != null) {
				removeView(m_ProgressView);
				m_ProgressView = null;
			}
		}
		
		/**
		 * A resource id of 0 removes the icon. Any other id creates the ImageView once and
		 * afterwards only swaps its image. The two setters below follow the same pattern.
		 */
		public void setLeftIndicatorIconImageId(int resource_image_id) {
			if (resource_image_id != 0) {
				if (m_LeftIndicatorIcon == null) {
					m_LeftIndicatorIcon = new ImageView(getContext());
					addView(m_LeftIndicatorIcon);
				}
				m_LeftIndicatorIcon.setImageResource(resource_image_id);
			} else if (m_LeftIndicatorIcon != null) {
				removeView(m_LeftIndicatorIcon);
				m_LeftIndicatorIcon = null;
			}
		}
		public void setLeftIconImageId(int resource_image_id) {
			if (resource_image_id != 0) {
				if (m_LeftIcon == null) {
					m_LeftIcon = new ImageView(getContext());
					addView(m_LeftIcon);
				}
				m_LeftIcon.setImageResource(resource_image_id);
			} else if (m_LeftIcon != null) {
				removeView(m_LeftIcon);
				m_LeftIcon = null;
			}
		}
		public void setRightIconImageId(int resource_image_id) {
			if (resource_image_id != 0) {
				if (m_RightIcon == null) {
					m_RightIcon = new ImageView(getContext());
					addView(m_RightIcon);
				}
				m_RightIcon.setImageResource(resource_image_id);
			} else if (m_RightIcon != null) {
				removeView(m_RightIcon);
				m_RightIcon = null;
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int outerGutterX = Screen.ddpX(m_OuterGutterX);
			final int outerGutterY = Screen.ddpY(m_OuterGutterY);
			final int innerGutterX = Screen.ddpX(m_InnerGutterX);

			final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			// Width left for the parts after both outer gutters. Each icon and the spinner reserve
			// their width plus one inner gutter, and the text gets what remains.
			int remainingWidth = Math.max(contentWidth - 2 * outerGutterX, 0);
			int remainingHeight = 0;
			
			if (m_LeftIndicatorIcon != null) {
				// Measured at its own size. Its width is not taken from remainingWidth because
				// doLayout places it inside the left outer gutter.
				m_LeftIndicatorIcon.measure(0, 0);
			}
			if (m_LeftIcon != null) {
				m_LeftIcon.measure(0, 0);
				
				remainingWidth = Math.max(
						remainingWidth - m_LeftIcon.getMeasuredWidth() - innerGutterX, 
						0);
				remainingHeight = Math.max(
						m_LeftIcon.getMeasuredHeight(), 
						remainingHeight);
			}
			if (m_RightIcon != null) {
				m_RightIcon.measure(0, 0);
				
				remainingWidth = Math.max(
						remainingWidth - m_RightIcon.getMeasuredWidth() - innerGutterX, 
						0);
				remainingHeight = Math.max(
						m_RightIcon.getMeasuredHeight(), 
						remainingHeight);
			}
			if (m_ProgressView != null) {
				m_ProgressView.measure(0, 0);
				
				remainingWidth = Math.max(
						remainingWidth - m_ProgressView.getMeasuredWidth() - innerGutterX, 
						0);
				remainingHeight = Math.max(
						m_ProgressView.getMeasuredHeight(), 
						remainingHeight);
			}
			if (m_TextView != null) {
				// When no width is left, a spec of 0 (UNSPECIFIED) lets the label measure at its
				// natural width rather than being squeezed to zero.
				int widthMeasureSpec2 = remainingWidth > 0 ? 
						MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST) : 
							0;
				m_TextView.measure(
						widthMeasureSpec2, 0);
				
				// The text parts add no inner gutter, so the sub text starts right after the main
				// text.
				remainingWidth = Math.max(
						remainingWidth - m_TextView.getMeasuredWidth(), 
						0);
				remainingHeight = Math.max(
						m_TextView.getMeasuredHeight(), 
						remainingHeight);
			}
			// The sub text gets only the width the main text left over.
			if (m_TextSubView != null) {
				int widthMeasureSpec2 = remainingWidth > 0 ? 
						MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST) : 
						0;
				m_TextSubView.measure(
						widthMeasureSpec2, 0);
				
				remainingWidth = Math.max(
						remainingWidth - m_TextSubView.getMeasuredWidth(), 
						0);
				remainingHeight = Math.max(
						m_TextSubView.getMeasuredHeight(), 
						remainingHeight);
			}

			{
				remainingHeight += 2 * outerGutterY;
			}
			{
				// The tallest part plus both vertical gutters, but never below m_ContentHeight.
				// For example, 30 px parts with 10 px gutters give 50 px, which is raised if the
				// converted 42 units come to more.
				remainingHeight = Math.max(
						remainingHeight, 
						Screen.ddpY(m_ContentHeight));
			}
			
			setMeasuredDimension(contentWidth, remainingHeight);
		}
		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			final int outerGutterX = Screen.ddpX(m_OuterGutterX);
			final int outerGutterY = Screen.ddpY(m_OuterGutterY);
			final int innerGutterX = Screen.ddpX(m_InnerGutterX);
			
			// x, y, w and h describe the content box inside the outer gutters. Left parts move x
			// right and shrink w, and right parts only shrink w.
			int x = outerGutterX;
			int y = outerGutterY;
			int w = Math.max(contentWidth - 2 * outerGutterX, 0);
			int h = Math.max(contentHeight - 2 * outerGutterY, 0);
			
			if (m_LeftIndicatorIcon != null) {
				final int measuredWidth = m_LeftIndicatorIcon.getMeasuredWidth();
				final int measuredHeight = m_LeftIndicatorIcon.getMeasuredHeight();

				// Centered horizontally within the left outer gutter
				int top = y + (h - measuredHeight) / 2;
				// With a 50 px gutter and a 20 px icon, left is 15.
				int left = (x - measuredWidth) / 2;
				m_LeftIndicatorIcon.layout(
						left, 
						top, 
						left + measuredWidth, 
						top + measuredHeight);
			}
			if (m_LeftIcon != null) {
				final int measuredWidth = m_LeftIcon.getMeasuredWidth();
				final int measuredHeight = m_LeftIcon.getMeasuredHeight();
				
				int top = y + (h - measuredHeight) / 2;
				m_LeftIcon.layout(
						x, 
						top, 
						x + measuredWidth, 
						top + measuredHeight);

				x += measuredWidth + innerGutterX;
				w = Math.max(
						w - measuredWidth - innerGutterX, 
						0);
			}
			if (m_RightIcon != null) {
				final int measuredWidth = m_RightIcon.getMeasuredWidth();
				final int measuredHeight = m_RightIcon.getMeasuredHeight();
				
				int top = y + (h - measuredHeight) / 2;
				// Aligned to the current right edge, x + w. Shrinking w afterwards places the
				// spinner to the left of the right icon, with one inner gutter between them.
				int left = x + w - measuredWidth;
				m_RightIcon.layout(
						left, 
						top, 
						left + measuredWidth, 
						top + measuredHeight);

				w = Math.max(
						w - measuredWidth - innerGutterX, 
						0);
			}
			if (m_ProgressView != null) {
				final int measuredWidth = m_ProgressView.getMeasuredWidth();
				final int measuredHeight = m_ProgressView.getMeasuredHeight();
				
				int top = y + (h - measuredHeight) / 2;
				int left = x + w - measuredWidth;
				m_ProgressView.layout(
						left, 
						top, 
						left + measuredWidth, 
						top + measuredHeight);
				
				w = Math.max(
						w - measuredWidth - innerGutterX, 
						0);
			}
			if (m_TextView != null) {
				final int measuredWidth = m_TextView.getMeasuredWidth();
				final int measuredHeight = m_TextView.getMeasuredHeight();

				// Each part keeps its measured size and is centred vertically in the content box.
				int top = y + (h - measuredHeight) / 2;
				int left = x;
				m_TextView.layout(
						left, 
						top, 
						left + measuredWidth, 
						top + measuredHeight);
				
				// Moving x right and shrinking w lets the sub text follow directly after the main
				// text.
				x += measuredWidth;
				w = Math.max(
						w - measuredWidth, 
						0);
			}
			if (m_TextSubView != null) {
				final int measuredWidth = m_TextSubView.getMeasuredWidth();
				final int measuredHeight = m_TextSubView.getMeasuredHeight();

				int top = y + (h - measuredHeight) / 2;
				int left = x;
				m_TextSubView.layout(
						left, 
						top, 
						left + measuredWidth, 
						top + measuredHeight);

				x += measuredWidth;
				w = Math.max(
						w - measuredWidth, 
						0);
			}
		}
	}
}
