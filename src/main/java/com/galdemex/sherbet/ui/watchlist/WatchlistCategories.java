/*
 * Defines the watchlist category ids and which of them show in the category picker. Main ids run 0
 * to 6. Extended ids run -2 to -5: Settings, Sign Out, Sign In, and a recordings-space row. Each
 * id is listed only when CategoryAvailable (user type, loaded data, phone or tablet) and
 * CategoryEnabled (a fixed subset) both pass. The recordings-space row uses its own item type and
 * row view, which wraps a RecordingsSpaceView.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.view.View;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;

public class WatchlistCategories extends CategoriesPanel.Categories {

    public static final int Resumes = 0;
    public static final int Recordings = 1;
    public static final int ScheduledRecordings = 2;
    public static final int MyLibrary = 3;
    public static final int SavedOnDemand = 4;
    public static final int WatchHistory = 5;
    public static final int Loves = 6;
    /**
     * Falls inside the extended range, next to -4 Sign In, -3 Sign Out and -2 Settings.
     */
    public static final int RecordingsSpace = -5;

    public static final int MainCount = Loves+1;
    /**
     * Covers extended ids -2 down to -5. The value -1 is never listed.
     */
    public static final int ExtendedCount = 4;

    @Override
    public CategoriesPanel.CategoriesList getCategoriesList() {
        CategoriesPanel.CategoriesList list = new CategoriesPanel.CategoriesList();

        // Order is main ids ascending, then extended ids from -2 down to -5 (i = 1 gives -2, i = 4
        // gives -5).
        for (int i = 0; i < MainCount; i++)
            if (CategoryAvailable(i) && CategoryEnabled(i)) list.add(i);
        for (int i = 1; i <= ExtendedCount; i++)
            if (CategoryAvailable(-1 - i) && CategoryEnabled(-1 - i)) list.add(-1 - i);

        return list;
    }

    @Override
    public String getCategoryName(int category) {
        return CategoryName(category);
    }

    @Override
    public boolean isCategoryEnabled(int category) {
        return CategoryEnabled(category);
    }

    @Override
    public boolean isCategoryMain(int category) {
        return CategoryMain(category);
    }

    @Override
    public boolean isCategoryExtended(int category) {
        return CategoryExtended(category);
    }

    @Override
    public int getCategoriesPreferableWidth() {
        return 290;
    }

    @Override
    public int getCategoriesItemTypeCount() {
        // Two item types only when the space row can appear. This matches getCategoryItemType,
        // which gives that row type 1 and every other row type 0.
        return CategoryAvailable(RecordingsSpace) ? 2 : 1;
    }

    @Override
    public int getCategoryItemType(int category) {
        return category == RecordingsSpace ? 1 : 0;
    }

    @Override
    public CategoriesPanel.CategoryListItemView createCategoryItemView(Context context, int category) {
        return category == RecordingsSpace ? new CategorySpaceListItemView(context) : super.createCategoryItemView(context, category);
    }

    public static String CategoryName(int category) {
        switch (category) {
            case Resumes: return "Resumes";
            case Recordings: return "Recordings";
            case ScheduledRecordings: return "Scheduled Recordings";
            case MyLibrary: return "My Library";
            case RecordingsSpace: return "";
            case SavedOnDemand: return "Saved On Demand";
            case WatchHistory: return "Watch History";
            case Loves: return "Loves \u2665";

            case -4: return "Sign In";
            case -3: return "Sign Out";
            case -2: return "Settings";

            // Unknown ids, including -1, return null. buildContent turns a null name into an empty
            // title.
            default: return null;
        }
    }

    public static boolean CategoryMain(int category) {
        return category >= 0 && category < MainCount;
    }

    public static boolean CategoryExtended(int category) {
        // True only for -5 through -2.
        return category >= - 1 - ExtendedCount && category <= - 2;
    }

    public static boolean CategoryAvailable(int category) {
        final SherbetData data = SherbetData.getInstance();

        // Lurker users lose every category that needs their own recordings or history. My Library
        // and Saved On Demand depend only on on-demand data. Sign In and Sign Out depend on
        // subscriber status, so at most one of them is available. The extended rows appear only on
        // phones.
        switch (category) {
            case Resumes: return !data.isLurkerUser() && data.hasResumesList();
            case Recordings: return !data.isLurkerUser() && data.hasChannels() && data.hasRecordings();
            case ScheduledRecordings: return !data.isLurkerUser() && data.hasChannels() && data.hasRecordings();
            case MyLibrary: return data.hasOndemand();
            case RecordingsSpace: return !data.isLurkerUser() && data.hasChannels() && data.hasRecordings() && Screen.isPhone();
            case SavedOnDemand: return data.hasOndemand();
            case WatchHistory: return !data.isLurkerUser() && data.hasChannels();
            case Loves: return !data.isLurkerUser() && data.hasChannels();

            case -4: return !data.isSubscriberUser() && Screen.isPhone();
            case -3: return data.isSubscriberUser() && Screen.isPhone();
            case -2: return Screen.isPhone();

            default: return false;
        }
    }

    /**
     * Resumes, Watch History and Loves return false here, so they are never listed and never
     * chosen as the default, even when available.
     */
    public static boolean CategoryEnabled(int category) {
        switch (category) {
            case RecordingsSpace: return true;
            case Recordings: return true;
            case ScheduledRecordings: return true;
            case MyLibrary: return true;
            case SavedOnDemand: return true;

            case -4: return true;
            case -3: return true;
            case -2: return true;

            default: return false;
        }
    }

    /**
     * Returns the first main id, in ascending order, that passes both checks, or -1. For example,
     * a lurker user with on-demand data gets MyLibrary (3).
     */
    public static int DefaultCategory() {
        for (int i = 0; i < MainCount; i++)
            if (CategoryAvailable(i) && CategoryEnabled(i)) return i;
        return -1;
    }

    /**
     * Runs the same scan as DefaultCategory, so this is true exactly when DefaultCategory() would
     * not return -1.
     */
    public static boolean CategoriesAvailable() {
        for (int i = 0; i < MainCount; i++)
            if (CategoryAvailable(i) && CategoryEnabled(i)) return true;
        return false;
    }


    /**
     * Picker row for the RecordingsSpace id. It holds a RecordingsSpaceView, created immediately,
     * instead of a text label.
     */
    public static class CategorySpaceListItemView extends CategoriesPanel.CategoryListItemView {
        public RecordingsSpaceView m_SpaceView;

        public CategorySpaceListItemView(Context context) {
            super(context);

            m_SpaceView = new RecordingsSpaceView(getContext());
            m_SpaceView.create();

            addView(m_SpaceView);
        }

        protected void onMeasure(int wspec, int hspec){
            m_SpaceView.measure(0, 0);
            // The row takes the full width it is offered and a fixed height of 42 units through
            // Screen.ddpY. The space view keeps its own natural height.
            setMeasuredDimension(View.MeasureSpec.getSize(wspec), Screen.ddpY(42));
        }

        @Override
        protected void doLayout(final int width, final int height) {
            // Insets the space view by ddpX(20) on each side and centres it vertically. For
            // example, a 300 px row with ddpX(20) = 20 gives x 20 and w 260.
            int x = Screen.ddpX(20), w = width - Screen.ddpX(20) * 2;
            int h = m_SpaceView.getMeasuredHeight();
            int y = (height - h) / 2;
            m_SpaceView.layout(x, y, x + w, y + h);
        }

        /**
         * Refreshes the label and bar from current recording totals. The picker must call this,
         * because the row does not update itself.
         */
        public void update() {
            m_SpaceView.update();
        }
    }
}
