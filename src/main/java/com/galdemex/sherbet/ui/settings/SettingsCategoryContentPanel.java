/*
 * Base for a panel that shows one settings category: subclasses set m_Category, which is -1 until
 * then, and getCategoryTitle() turns it into the upper-cased category name, or null for an id
 * without a name.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;

import com.galdemex.sherbet.ui.ContentPanel;

public class SettingsCategoryContentPanel extends ContentPanel
{
    protected int                               m_Category = -1;

    public SettingsCategoryContentPanel(Context context)
    {
        super(context);
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    public int getCategory()
    {
        return m_Category;
    }

    public String getCategoryTitle()
    {
        String categoryTitle = SettingsCategories.CategoryName(m_Category);
        return (categoryTitle != null) ? categoryTitle.toUpperCase() : null;
    }
}
