/*
 * Lets the user pick the movie rating restriction from a single-choice list. initContentList adds
 * one item per entry of movie_ratings, whose data is that entry's index, then a final item whose
 * data is -1, and preselects the stored movie_restriction_index. When the selection changes, the
 * chosen item's integer is written back with movie_restriction_index. doLayout places the title
 * above the inherited list view.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.ui.settings.SettingsCategories;
import com.galdemex.sherbet.ui.settings.SettingsListContentPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class SettingsParentalControlsEditMovieRestrictionPanel extends SettingsListContentPanel
{
	protected TextView									m_TitleLabel = null;
	public int											m_TitleFontSize = Screen.isTablet() ? 20 : 18;
	public int											m_TitleTextColor = 0xFFABABAB;
	public int											m_TitleFontStyle = Typeface.BOLD_ITALIC;
	public int											m_InnerGutterY = 10;
	public int											m_OuterGutterL = 20;
	public int											m_OuterGutterR = 10;
	protected ParentalControls							m_ParentalControls = null;

	public SettingsParentalControlsEditMovieRestrictionPanel(ParentalControls parentalControls, Context context)
	{
		super(context);
		
		m_ParentalControls = parentalControls;
		m_Category = SettingsCategories.ParentalControls;
		m_TitleLabel = Utils.createLabel(this, "Movie Ratings", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);
		initContentList();
		create();
	}

	public static class Listener {
		/**
		 * The default onChanged does nothing, so a subclass only needs to override the callback it
		 * uses.
		 */
		public void onChanged(SettingsParentalControlsEditMovieRestrictionPanel panel) {};
	}

	public void initContentList()
	{
		// With no ParentalControls the list stays empty and no selection is set.
		if (m_ParentalControls != null)
		{
			ArrayList<String> ratings = m_ParentalControls.movie_ratings();

			for (int ii = 0; ii < ratings.size(); ii++)
			{
				// Each item's data is its position in ratings, so four ratings give items with
				// data 0 to 3.
				String rating = Utils.formatMovieRating(ratings, ii);
				m_ContentList.add(new ListContentItem(rating, ii));
			}

			// The extra entry, formatted with index -1, always comes after every rating and
			// carries -1 as its data.
			String rating = Utils.formatMovieRating(ratings, -1); 
			m_ContentList.add(new ListContentItem(rating, -1));
			// The stored restriction index is used directly as the list position, which lines up
			// with the items for indices 0 to n-1.
			setSelectedContentIndex(m_ParentalControls.movie_restriction_index());
		}
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		super.doLayout(contentWidth, contentHeight);

		int x = Screen.ddpX(m_OuterGutterL);
		int w = contentWidth - Screen.ddpX(m_OuterGutterL + m_OuterGutterR);
		int y = Screen.ddpY(m_InnerGutterY);
		int h = contentHeight - Screen.ddpY(m_InnerGutterY);

		m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		m_TitleLabel.layout(x, y, x+m_TitleLabel.getMeasuredWidth(), y+m_TitleLabel.getMeasuredHeight());
		y += (m_TitleLabel.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY));
		h = Math.max(contentHeight - y, 0);

		m_ListView.layout(0, y, contentWidth, y+h);
	}
	
	@Override
	protected void onSelectedListItemChanged()
	{
		// An out-of-range selection gives no item, so nothing is written back.
		ContentItem contentItem = ((m_SelectedContentIndex >= 0) && (m_SelectedContentIndex < m_ContentList.size())) ? m_ContentList.get(m_SelectedContentIndex) : null;
		Object obj = (contentItem != null) ? contentItem.m_Data : null;
		Integer i = null;

		try {
			i = ((obj != null) && (obj instanceof Integer)) ? (Integer)obj : null;
		} catch (Exception ex) {
		}

		if (i != null)
		{
			int movie_rating_index = i.intValue();
			// Stores the item's data, so choosing the final entry stores -1.
			m_ParentalControls.movie_restriction_index(movie_rating_index);
		}
	}

	protected void goBack()
	{
		popContentPanel();
	}
}
