/*
 * Common base type for the panels the watchlist wrapper swaps in per category.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;

import com.galdemex.sherbet.ui.ContentPanel;

public class WatchlistCategoryBaseContentPanel extends ContentPanel {

    public WatchlistCategoryBaseContentPanel(Context context) {
        super(context);
    }
}
