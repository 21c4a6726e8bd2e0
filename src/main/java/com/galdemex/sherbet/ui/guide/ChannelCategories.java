/*
 * Builds the category ids used by the channel guide's category panel and maps each id to a name
 * and an availability flag. Ids 0 and 1 are All and Rewind, ids from 2 upward index the channel
 * genre list held by SherbetData, and the negative ids -2 to -4 are extended menu entries.
 * getCategoriesList, DefaultCategory and the name and type checks all read the current genre list
 * on every call, so their results follow any change to it.
 */
package com.galdemex.sherbet.ui.guide;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class ChannelCategories extends CategoriesPanel.Categories  {
	public static final int All       = 0x00;
	public static final int Rewind    = 0x01;
	public static final int GenreBase = 0x02;
	
	//Change this value to include extended, non-genre, non-rewind categories such as (Sign In, Sign Out, Settings)
	public static final int ExtendedCount    = 3;
	
	@Override
	public CategoriesPanel.CategoriesList getCategoriesList() {
		CategoriesPanel.CategoriesList categoriesList = new CategoriesPanel.CategoriesList();

		// Walks All, then Rewind, then one id per genre; with genres ["news","sports"] the bound
		// is 2+2=4, so ids 0 to 3 are tried, each kept only if available.
		for(int nIndex = ChannelCategories.All; nIndex < (ChannelCategories.GenreBase + SherbetData.getInstance().getChannels().genres().size()); nIndex++) {
			if(CategoryAvailable(nIndex))
				categoriesList.add(Integer.valueOf(nIndex));
		}

		// Maps 1..ExtendedCount to -2, -3 and -4, so these entries come after the main ones in the
		// list.
		for(int nIndex = 1; nIndex <= ExtendedCount; nIndex++) {
			if(CategoryAvailable(-1 - nIndex))
				categoriesList.add(Integer.valueOf(-1 - nIndex));
		}
		
		return categoriesList;
	}
	
	public String getCategoryName(int category) {
		String categoryName = null;
        // Genre ids past the end of the list and ids with no case, such as -1, leave the name
        // null.
        if(ChannelCategories.GenreBase <= category) {
        	int genreIndex = category - ChannelCategories.GenreBase;
        	ArrayList<String> genres = SherbetData.getInstance().getChannels().genres();
        	if(0 <= genreIndex && genreIndex < genres.size())
        		categoryName = genres.get(genreIndex);
        } else {
			switch(category) {
			case ChannelCategories.Rewind:
				categoryName = "Rewind";
				break;
			case ChannelCategories.All:
				categoryName = "All";
				break;
			case -2:
				categoryName = "Settings";
				break;
			case -3:
				categoryName = "Sign Out";
				break;
			case -4:
				categoryName = "Sign In";
				break;
			}
		}
        
        return categoryName;
	}
	
	public String getDisplayCategoryName(int category) {
		String categoryName = super.getDisplayCategoryName(category);
	    // A null or empty base name becomes "Other"; any other name is capitalized by Utils.
	    return categoryName != null && 0 < categoryName.length() ? Utils.capitalizeString(categoryName) : "Other";
	}
	
	public boolean isCategoryMain(int category) {
	    return (ChannelCategories.All <= category && category < (ChannelCategories.GenreBase + SherbetData.getInstance().getChannels().genres().size()));
	}

    public boolean isCategoryExtended(int category) {
        // True for -2 and below; -1 is neither a main nor an extended id.
        return (category < (-1));
    }

    public boolean isGenreCategory(int category) {
    	int genreIndex = category - ChannelCategories.GenreBase;
    	ArrayList<String> genres = SherbetData.getInstance().getChannels().genres();
    	return (0 <= genreIndex && genreIndex < genres.size());
    }
    
    public static boolean CategoryAvailable(int category) {
		boolean categoryAvailable = false;
		SherbetData sherbetData = SherbetData.getInstance();
        if(ChannelCategories.GenreBase <= category) {
	    	int genreIndex = category - ChannelCategories.GenreBase;
	    	ArrayList<String> genres = sherbetData.getChannels().genres();
	    	categoryAvailable = (0 <= genreIndex && genreIndex < genres.size());
        } else {
			switch(category) {
			case ChannelCategories.Rewind:
				// Rewind shows when linear rewinds are both available and present, or when a
				// rewinds list exists and the channels hold user-defined rewinds.
				categoryAvailable = ((sherbetData.getChannels().linearRewindsAvailable() && sherbetData.getChannels().hasLinearRewinds()) || (sherbetData.hasRewindsList() && sherbetData.getChannels().hasUserDefinedRewinds()));
				break;
            case -2:
            	categoryAvailable = Screen.isPhone();
                break;
            case -3:
            	// Sign Out and Sign In split on subscriber status, so on a phone exactly one of
            	// the two is available.
            	categoryAvailable = (Screen.isPhone() && sherbetData.isSubscriberUser());
                break;
            case -4:
            	categoryAvailable = (Screen.isPhone() && !sherbetData.isSubscriberUser());
                break;
			case ChannelCategories.All:
			// Any id without its own case, including -1 and ids below -4, counts as available.
			default:
				categoryAvailable = true;
				break;
			}
		}
        return categoryAvailable;
    }
    
    public static int DefaultCategory() {
    	int defaultCategory = -1;
		// All is always available, so the loop stops on its first pass and returns 0.
		for(int nIndex = ChannelCategories.All; nIndex < (ChannelCategories.GenreBase + SherbetData.getInstance().getChannels().genres().size()); nIndex++) {
			if(CategoryAvailable(nIndex)) {
		    	defaultCategory = nIndex;
		    	break;
			}
		}
    	return defaultCategory;
    }
}
