/*
 * A heading bar at the top with one category panel below it. Tapping the bar's icon or title
 * toggles a category picker: a dropdown popup on tablets, or a CategoriesContentPanel pushed onto
 * the content stack on phones. Choosing a category saves it under "watchlist_category", replaces
 * the child panel and relays out. Push and pop notifications are forwarded to the current child.
 * The starting category is chosen in a constructor but built only in activate().
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WatchlistCategoryWrapperContentPanel extends ContentPanel {

    protected ContentPanel.RootHeadingBar m_HeadingBar;
    protected WatchlistCategoryBaseContentPanel m_CategoryPanel;
    protected WatchlistCategories m_Categories;
    /**
     * Category whose panel is currently built, or -1. buildContent compares against it to skip
     * rebuilding.
     */
    protected int m_Category;
    /**
     * Category that activate() builds.
     */
    protected int m_InitialCategory;
    protected PopupWindow m_CategoriesPopup;


    public WatchlistCategoryWrapperContentPanel(Context context) {
        super(context);

        m_Categories = null;
        m_CategoryPanel = null;
        m_HeadingBar = null;
        m_Category = -1;
        m_InitialCategory = -1;

        m_CategoriesPopup = null;

        // create() runs first so the heading bar exists before any content is built.
        create();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int category = prefs.getInt("watchlist_category", -1);

        // Falls back when nothing is stored, or when the stored category is no longer available or
        // enabled for the current user. DefaultCategory() can itself return -1, which leaves no
        // content panel.
        if (category == -1 || !WatchlistCategories.CategoryAvailable(category) ||
                !WatchlistCategories.CategoryEnabled(category)) {
            category = WatchlistCategories.DefaultCategory();
        }

        m_InitialCategory = category;
    }

    /**
     * Takes the category as given, with no preference lookup or availability check.
     */
    public WatchlistCategoryWrapperContentPanel(Context context, int category) {
        super(context);

        m_Categories = null;
        m_CategoryPanel = null;
        m_HeadingBar = null;
        m_Category = -1;
        m_InitialCategory = category;

        m_CategoriesPopup = null;

        create();
    }

    protected void create() {
        m_Categories = new WatchlistCategories();

        m_HeadingBar = new ContentPanel.RootHeadingBar(getContext());
        // The icon and the title both open or close the picker.
        m_HeadingBar.m_IconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleCategories();
            }
        });

        m_HeadingBar.m_TitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleCategories();
            }
        });

        m_HeadingBar.setIcon(R.drawable.category_icon);
        addView(m_HeadingBar);
    }

    protected void updateContentCategory(int category) {
        buildContent(category);
        doLayout();
    }

    @Override
    public void activate() {
        super.activate();

        // If m_Category already equals m_InitialCategory, buildContent returns early and the
        // existing panel stays.
        buildContent(m_InitialCategory);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Ensures a tablet popup does not outlive the panel.
        hideCategories();
    }

    @Override
    public int getNestedContentOffsetY() {
        return Screen.ddpY(m_HeadingBar.m_ContentHeight);
    }

    @Override
    public int getNestedContentResizeX() {
        // Delegates to the current child when one exists. Otherwise it uses the base behaviour.
        return (m_CategoryPanel != null ? m_CategoryPanel.getNestedContentResizeX() : super.getNestedContentResizeX());
    }

    @Override
    public int getNestedContentResizeY() {
        return (m_CategoryPanel != null ? m_CategoryPanel.getNestedContentResizeY() : super.getNestedContentResizeY());
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
    }

    @Override
    public void onPanelWillPush(final ContentPanel panel) {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelWillPush(panel);
    }

    @Override
    public void onPanelDidPush(final ContentPanel panel) {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelDidPush(panel);
    }

    @Override
    public void onPanelWillPop(final ContentPanel panel) {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelWillPop(panel);
    }

    @Override
    public void onPanelDidPop(final ContentPanel panel) {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelDidPop(panel);
    }

    @Override
    public void onPanelWillPush() {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelWillPush();
    }

    @Override
    public void onPanelDidPush() {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelDidPush();
    }

    @Override
    public void onPanelWillPop() {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelWillPop();
    }

    @Override
    public void onPanelDidPop() {
        if (m_CategoryPanel != null) m_CategoryPanel.onPanelDidPop();
    }

    @Override protected void doLayout(final int width, final int height) {

        // The heading bar takes the top strip and the child panel fills all remaining height.
        final int headerheight = Screen.ddpY(m_HeadingBar.m_ContentHeight);

        m_HeadingBar.layout(0, 0, width, headerheight);

        int x = 0, y = headerheight, w = width, h = height - headerheight;

        if (m_CategoryPanel != null) {
            m_CategoryPanel.layout(x, y, x + w, y + h);
        }
    }

    protected void buildContent(int category) {
        // Selecting the current category does nothing. There is no rebuild and no title change.
        if (m_Category != category) {
            m_Category = category;

            String name = WatchlistCategories.CategoryName(category);
            m_HeadingBar.setTitle(name != null ? name.toUpperCase() : "");

            if (m_CategoryPanel != null) {

                // The old panel is deactivated and detached from the content stack before it is
                // removed.
                m_CategoryPanel.deactivate();
                m_CategoryPanel.m_ContentStack = null;

                removeView(m_CategoryPanel);
                m_CategoryPanel = null;
            }

            WatchlistCategoryBaseContentPanel panel = null;

            // Only these four ids have panels. Resumes, Watch History, Loves, extended ids and -1
            // leave the area below the heading empty.
            switch (category) {
                case WatchlistCategories.Recordings: panel = new WatchlistRecordingsExistingContentPanel(getContext()); break;
                case WatchlistCategories.ScheduledRecordings: panel = new WatchlistRecordingsScheduledContentPanel(getContext()); break;
                case WatchlistCategories.MyLibrary: panel = new WatchlistOnDemandContentPanel(getContext()); break;
                case WatchlistCategories.SavedOnDemand: panel = new WatchlistSavedOnDemandContentPanel(getContext()); break;
                default: panel = null; break;
            }

            if (panel != null) {
                m_CategoryPanel = panel;
                addView(m_CategoryPanel);
                // The content stack is assigned before activate(), so the child already has it
                // while activating.
                m_CategoryPanel.m_ContentStack = m_ContentStack;
                m_CategoryPanel.activate();
            }
            doLayout();
        }
    }

    protected void toggleCategories() {

        if (Screen.isTablet()) {

            if (m_CategoriesPopup != null) hideCategories();
            else if (1 < m_Categories.getCategoriesList().size()) {
                Utils.flashBackground(m_HeadingBar, 0xff505050);
                showCategories();
            }
        }
        else {

            // On phones the picker is a content-stack panel, so the toggle checks whether it is on
            // top of the stack.
            if (getCategoriesPanel() == null) showCategoriesPanel();
            else hideCategoriesPanel();
        }
    }


    protected void hideCategories() {

        if (m_CategoriesPopup != null) {

            m_CategoriesPopup.dismiss();
            m_CategoriesPopup = null;
        }
    }

    protected void showCategories() {

        // Dismisses any previous popup so at most one is open.
        hideCategories();

        final CategoriesPanel categoriesPanel = new CategoriesPanel(getContext(), m_Categories, new CategoriesPanel.Listener() {
            public void onSelect(int category) {
                processCategory(category);
            }
        });

        categoriesPanel.setBackgroundColor(0xff282828);
        categoriesPanel.setSelectedCateogry(m_Category);

        // Measured at natural size so the popup can be made exactly that big.
        categoriesPanel.measure(0, 0);

        m_CategoriesPopup = new PopupWindow(getContext());

        m_CategoriesPopup.setWidth(categoriesPanel.getMeasuredWidth());
        m_CategoriesPopup.setHeight(categoriesPanel.getMeasuredHeight());

        m_CategoriesPopup.setTouchable(true);
        m_CategoriesPopup.setFocusable(true);
        m_CategoriesPopup.setOutsideTouchable(false);

        m_CategoriesPopup.setBackgroundDrawable(new ColorDrawable(0xff282828));
        m_CategoriesPopup.setContentView(categoriesPanel);
        // Clears the field on every dismissal, whichever way it happens, so toggleCategories sees
        // the popup as closed.
        m_CategoriesPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                m_CategoriesPopup = null;
            }
        });

        m_CategoriesPopup.showAsDropDown(m_HeadingBar);
    }

    protected void showCategoriesPanel() {

        final CategoriesContentPanel categoriesPanel = new CategoriesContentPanel(getContext(), m_Categories,
                new CategoriesContentPanel.Listener() {
                    @Override
                    public void onSelectItem(int category) {
                        processCategory(category);
                    }});

        categoriesPanel.setSelectedCategory(m_Category);

        pushContentPanel(categoriesPanel);
    }

    protected void hideCategoriesPanel() {

        if (getCategoriesPanel() != null) {
            popLastContentPanel();
        }
    }

    protected CategoriesContentPanel getCategoriesPanel() {
        // Dereferences m_ContentStack, so it needs the stack to be set. It returns the top panel
        // only when that panel is a CategoriesContentPanel.
        return (m_ContentStack.topPanel() instanceof CategoriesContentPanel ? (CategoriesContentPanel) m_ContentStack.topPanel() : null);
    }

    protected void processCategory(int category) {

        // Ignores disabled categories and the category already showing.
        if (m_Categories.isCategoryEnabled(category) && m_Category != category) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putInt("watchlist_category", category);
            // commit() writes synchronously, so the choice is already stored when a new wrapper
            // reads it in its constructor.
            prefsEditor.commit();

            CategoriesPanel categoriesPanel = null;

            View popupContent = (m_CategoriesPopup != null ? m_CategoriesPopup.getContentView() : null);

            // Keeps the open tablet popup's highlight in step with the new selection.
            try { categoriesPanel = (popupContent != null && popupContent instanceof CategoriesPanel) ? (CategoriesPanel) popupContent : null; } catch (Exception e) {}

            if (categoriesPanel != null) categoriesPanel.setSelectedCateogry(category);

            updateContentCategory(category);

            // On phones this pops the pushed categories panel and anything above this wrapper.
            if (m_ContentStack != null) m_ContentStack.popTo(this);

            // The popup is dismissed from a scheduled task that hops back to the UI thread, not
            // directly inside the popup's own selection callback.
            Utils.scheduleOnce(new TimerTask() {
                public void run(){
                    Utils.runOnUiThread(WatchlistCategoryWrapperContentPanel.this, new Runnable() { public void run() {
                        hideCategories();
                    }});
                }}, 1);
        }
    }
}
