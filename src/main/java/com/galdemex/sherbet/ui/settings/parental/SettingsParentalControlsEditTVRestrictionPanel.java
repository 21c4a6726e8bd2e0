/*
 * Lets the user pick the TV show rating limit for parental controls from a list under a title
 * label. The constructor fills the list from the ratings held by the ParentalControls object. It
 * adds one entry per rating plus a final entry carrying -1, then preselects the stored restriction
 * index. Each selection change writes the chosen entry's index straight back to that object, so
 * leaving the panel needs no separate save.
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

public class SettingsParentalControlsEditTVRestrictionPanel extends SettingsListContentPanel
{
    protected TextView m_TitleLabel = null;
    protected ParentalControls m_ParentalControls = null;

    public int m_TitleFontSize = (Screen.isTablet() ? 20 : 18);
    public int m_TitleTextColor = 0xffababab;
    public int m_TitleFontStyle = Typeface.BOLD | Typeface.ITALIC;

    public int m_InnerGutterY = 10;
    public int m_OuterGutterL = 20;
    public int m_OuterGutterR = 10;

    //----------------------------------------------------------------------------------------------------------------------------------
    public SettingsParentalControlsEditTVRestrictionPanel(ParentalControls parentalControls, Context context)
    {
        super(context);

        m_ParentalControls = parentalControls;
        m_Category = SettingsCategories.ParentalControls;
        m_TitleLabel = Utils.createLabel(this, "TV Show Ratings", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);

        // Fills m_ContentList before create(); with a null parentalControls nothing is added and
        // no selection is set.
        initContentList();
        create();
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void initContentList()
    {
        if (m_ParentalControls != null)
        {
            ArrayList<String> ratings = m_ParentalControls.tv_ratings();

            for (int i=0; i<ratings.size(); i++)
            {
                String title = Utils.formatTVRating(ratings, i);
                // Each entry's data is its position in the ratings list, which is the value later
                // stored as the restriction index; with three ratings the entries carry 0, 1, 2
                // and then -1.
                m_ContentList.add(new SettingsListContentPanel.ListContentItem(title, new Integer(i)));
            }

            // Extra entry with index -1
            String title = Utils.formatTVRating(ratings, -1);
            m_ContentList.add(new SettingsListContentPanel.ListContentItem(title, new Integer(-1)));

            // The stored index picks the entry at that position, because entry i was built from
            // rating i.
            setSelectedContentIndex(m_ParentalControls.tv_restriction_index());
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected void doLayout(int contentWidth, int contentHeight)
    {
        super.doLayout(contentWidth, contentHeight);

        int x = Screen.ddpX(m_OuterGutterL);
        int y = 0;
        int w = contentWidth - Screen.ddpX(m_OuterGutterL + m_OuterGutterR);
        int h = contentHeight;

        int margin = Screen.ddpY(m_InnerGutterY);

        y = margin;
        // The top margin is taken off the height here and the title plus a second margin below, so
        // the list ends exactly at contentHeight: with height 500, margin 10 and a 30 px title,
        // the list spans 50 to 500.
        h -= margin;

        // A height spec of 0 is UNSPECIFIED, so the title takes its natural height while its width
        // is capped at w.
        m_TitleLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
        m_TitleLabel.layout(x, y, x+m_TitleLabel.getMeasuredWidth(), y+m_TitleLabel.getMeasuredHeight());

        y += m_TitleLabel.getMeasuredHeight() + margin;
        h = Math.max(h - (m_TitleLabel.getMeasuredHeight() + margin), 0);

        // The list spans the full content width, unlike the title, which is inset by the outer
        // gutters.
        m_ListView.layout(0, y, contentWidth, y+h);
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected void onSelectedListItemChanged()
    {
        // An index outside the list, such as -1 for no selection, yields no item, so nothing is
        // written.
        ContentItem contentItem = ((m_SelectedContentIndex >= 0) && (m_SelectedContentIndex < m_ContentList.size())) ? m_ContentList.get(m_SelectedContentIndex) : null;

        Integer data = null;

        try
        {
            Object obj = (contentItem != null) ? contentItem.m_Data : null;
            data = (obj != null) ? (obj instanceof Integer ? (Integer)obj : null) : null;
        }
        catch (Exception e)
        {
        }

        if (data != null)
        {
            int tv_rating_index = data.intValue();

            // The restriction is saved on every selection change, including -1 from the extra
            // entry.
            m_ParentalControls.tv_restriction_index(tv_rating_index);
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected void goBack()
    {
        // Nothing is saved here because each selection was already written to m_ParentalControls.
        popContentPanel();
    }
}
