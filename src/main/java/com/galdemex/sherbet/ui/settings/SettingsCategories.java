/*
 * Defines the settings category ids and decides which are offered, reading SherbetData and the
 * screen type at each call. Main ids run from 0 to 4. Extended ids are negative numbers below -1,
 * and of those only -4 (Sign In) and -3 (Sign Out) have names or can be available.
 * getCategoriesList() lists the available main ids in order, then the available extended ids from
 * -2 down to -6.
 */
package com.galdemex.sherbet.ui.settings;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;

public class SettingsCategories extends CategoriesPanel.Categories
{
    public static final int MainCount = 5;
    public static final int ExtendedCount = 5;

    public static final int ParentalControls = 0;
    public static final int LsDvr = 1;
    public static final int Connection = 2;
    public static final int About = 3;
    public static final int Support = 4;

    public CategoriesPanel.CategoriesList getCategoriesList()
    {
        CategoriesPanel.CategoriesList categories = new CategoriesPanel.CategoriesList();

        for(int category = 0; category < MainCount; category++)
        {
            if(CategoryAvailable(category))
            {
                categories.add(category);
            }
        }

        // i from 1 to ExtendedCount gives ids -2 through -6; -2, -5 and -6 match no case in
        // CategoryAvailable() and are never available.
        for(int i = 1; i <= ExtendedCount; i++)
        {
            if(CategoryAvailable(-1 - i))
            {
                categories.add(-1 - i);
            }
        }

        return categories;
    }

    public boolean isCategoryMain(int category)
    {
        return (category >= 0) && (category < MainCount);
    }

    public boolean isCategoryExtended(int category)
    {
        // -1 belongs to neither group; DefaultCategory() uses it to mean no category.
        return (category < -1);
    }

    public String getCategoryName(int category)
    {
        return CategoryName(category);
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    public static String CategoryName(int category)
    {
        // Ids without a case return null.
        String name = null;

        switch(category)
        {
        case ParentalControls:
            name = "Parental Controls";
            break;
        case LsDvr:
            name = "LS/DVR Setup";
            break;
        case Connection:
            name = "Connection";
            break;
        case About:
            name = "System Information";
            break;
        case Support:
            name = "Support";
            break;
        case -4:
            name = "Sign In";
            break;
        case -3:
            name = "Sign Out";
            break;
        }

        return name;
    }

    public static boolean CategoryAvailable(int category)
    {
        boolean available = false;

        SherbetData sharbetData = SherbetData.getInstance();

        switch(category)
        {
        case ParentalControls:
            // Needs a non-lurker user and either channels or parental ratings.
            available = (sharbetData.isLurkerUser() == false) && (sharbetData.channelsEmpty() == false || sharbetData.hasParentalRatings());
            break;
        case LsDvr:
            available = (sharbetData.isLurkerUser() == false) && sharbetData.hasLsDvrSupport();
            break;
        case Connection:
            available = true;
            break;
        case About:
            available = true;
            break;
        case Support:
            // Support is never offered in the list.
            available = false;
            break;
        case -4:
            // Sign In and Sign Out appear only on phones and never together: the first for
            // non-subscribers, the second for subscribers.
            available = Screen.isPhone() && (sharbetData.isSubscriberUser() == false);
            break;
        case -3:
            available = Screen.isPhone() && (sharbetData.isSubscriberUser() != false);
            break;
        }

        return available;
    }

    /**
     * Returns the first available main id. Because Connection (2) is available in every case, the
     * result is 0, 1 or 2, and the -1 fallback is not reached under these rules.
     */
    public static int DefaultCategory()
    {
        for(int category = 0; category < MainCount; category++)
        {
            if(CategoryAvailable(category))
            {
                return category;
            }
        }

        return -1;
    }
}
