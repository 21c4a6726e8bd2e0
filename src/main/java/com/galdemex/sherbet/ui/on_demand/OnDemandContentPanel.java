/*
 * Builds the on-demand browsing screen as three stacked views: a heading bar whose icon and title
 * buttons open categories or filters, a filter summary bar, and a folder content panel that fills
 * the rest. On a tablet categories and filters open as popups anchored under the heading bar; on a
 * phone they are pushed as panels on the content stack. The folder filter is one int in default
 * SharedPreferences under "folder_filter". When a filter view closes with changes, filtersPanelPop
 * stores the new value, resizes the summary bar and reloads the stacked folder panels.
 * folderContentListener keeps the title, selected category and item count in step as folder panels
 * are pushed, popped or loaded.
 */
package com.galdemex.sherbet.ui.on_demand;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Folder;
import com.galdemex.sherbet.data.folder.FolderFilter;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.TimerTask;

public class OnDemandContentPanel extends ContentPanel {
    protected RootHeadingBar m_HeadingBar = null;
    protected OnDemandFolderContentPanel m_FolderPanel = null;
    protected OnDemandCategories m_Categories = null;
    /**
     * Holds an OnDemandCategories id. It is Uninitialized until a category is chosen and -1 after
     * a catalog folder pops. It preselects the popup entry and stops a repeated choice from
     * pushing another panel.
     */
    protected int m_SelectedCategory = OnDemandCategories.Uninitialized;
    /**
     * Non-null only while the categories popup exists, because both hidePopupCategories and its
     * dismiss listener clear it. The toggle uses that null test to decide between show and hide.
     */
    protected PopupWindow m_CategoriesPopup = null;

    protected OnDemandHeadingBar        m_filterHeadingBar = null;
    protected PopupWindow               m_FiltersPopup = null;

    public OnDemandContentPanel(Context context) {
        super(context);

        // create() runs first because m_FolderPanel and m_Categories are built there and used
        // below.
        create();

        m_SelectedCategory = OnDemandCategories.Uninitialized;
        Folder selectedFolder = SherbetData.getInstance().getVODFolderRoot();

        // The root folder is a root folder, so updateHeadingBarTitle sets the title to "MENU".
        m_FolderPanel.setFolder(selectedFolder);
        updateHeadingBarTitle(selectedFolder);
    }

    public OnDemandContentPanel(Context context, int category) {
        super(context);

        create();

        m_SelectedCategory = category;
        // getCategoryFolder does not check range, so this constructor expects a folder id from 0
        // up to the folder count.
        Folder selectedFolder = m_Categories.getCategoryFolder(category);

        m_FolderPanel.setFolder(selectedFolder);
        updateHeadingBarTitle(selectedFolder);
    }

    /**
     * Both buttons of each pair share one action: the icon and title buttons toggle categories,
     * and the filter icon and filter title buttons call clickedFilter. The filter bar is added
     * before the heading bar, and the folder panel is added last.
     */
    protected void create() {
        m_Categories = new OnDemandCategories();

        m_HeadingBar = new RootHeadingBar(getContext(), true);
        m_HeadingBar.m_IconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnDemandContentPanel.this.toggleCategories();
            }
        });
        m_HeadingBar.m_TitleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnDemandContentPanel.this.toggleCategories();
            }
        });
        m_HeadingBar.setIcon(R.drawable.category_icon);

        m_HeadingBar.m_IconFilterButton.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
                OnDemandContentPanel.this.clickedFilter();
            }
        });
                
        m_HeadingBar.m_TitleFilterButton.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    OnDemandContentPanel.this.clickedFilter();
            }
        });

        m_filterHeadingBar = new OnDemandHeadingBar(getContext());

        addView(m_filterHeadingBar);
        addView(m_HeadingBar);

        // folderContentListener is set by a field initializer, which Java runs before the
        // constructor body calls create(), so the listener is non-null here.
        m_FolderPanel = new OnDemandFolderContentPanel(getContext(), folderContentListener);
        addView(m_FolderPanel);
    }

    @Override
    public void activate() {
        super.activate();

        // The stack is handed over before the folder panel activates, and deactivate clears it
        // only after the folder panel deactivates, so the stack is set for the whole active
        // period.
        m_FolderPanel.m_ContentStack = m_ContentStack;
        m_FolderPanel.activate();
    }

    @Override
    public void deactivate() {
        // Closing the filter popup fires its dismiss listener, which can save a changed filter and
        // update the folder panels. This happens first, while the stack is still attached.
        hidePopupFilters();

        super.deactivate();

        m_FolderPanel.deactivate();
        m_FolderPanel.m_ContentStack = null;

        hidePopupCategories();
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        m_FolderPanel.setOrientation(m_Orientation);
    }

    @Override
    public int getNestedContentOffsetY() {
        // The heading height plus the filter bar height, which is 0 with no stored filter and 42
        // otherwise, in design units converted by ddpY.
        return Screen.ddpY(m_HeadingBar.m_ContentHeight + m_filterHeadingBar.getContentHeight());
    }

    @Override
    public int getNestedContentResizeX() {
        return m_FolderPanel.getNestedContentResizeX();
    }

    @Override
    public int getNestedContentResizeY() {
        return m_FolderPanel.getNestedContentResizeY();
    }

    @Override
    protected void doLayout(int w, int h) {

        // Layout runs top to bottom: the heading bar, then the filter bar, then the folder panel
        // in whatever height is left. For example, with h = 800, a 60 px heading and no filter,
        // the folder panel spans y 60 to 800.
        int headingHeight = Screen.ddpY(m_HeadingBar.m_ContentHeight);

        m_HeadingBar.layout(0, 0, w, headingHeight);

        int filterHeadingHeight = Screen.ddpY(m_filterHeadingBar.getContentHeight());

        m_filterHeadingBar.layout(0, headingHeight,
                                    w, headingHeight + filterHeadingHeight);

        int fph =  filterHeadingHeight;


        int h2 = headingHeight + fph;
        int hh = h - headingHeight - fph;

        m_FolderPanel.layout(0, h2, w, h2 + hh);

        // After each layout any popup still in its field is moved to its anchor, so it follows the
        // buttons when they shift, for example after an orientation change.
        positionPopup(m_FiltersPopup, m_HeadingBar.m_TitleFilterButton);
        positionPopup(m_CategoriesPopup, m_HeadingBar);
    }

    private void clickedFilter() {

        // A tablet uses the popup. A phone toggles a filters panel on the stack: it pops that
        // panel when it is on top, and otherwise pushes a new one after the current top panel.
        if (Screen.isTablet()) {
            toggleFilters();
        } else {

            ContentPanel panel = m_ContentStack.topPanel();

            if (panel instanceof OnDemandFiltersContentPanel) {
                m_ContentStack.pop(panel);
            } else {

                OnDemandFiltersContentPanel contentPanel;
                contentPanel = new OnDemandFiltersContentPanel(getContext(), filtersListener);

                m_ContentStack.pushAfter(contentPanel, panel);
            }
        }
    }

    protected void toggleFilters() {
        if (m_FiltersPopup != null) {
            hidePopupFilters();
        } else {
            showPopupFilters();
        }
    }

    protected void hidePopupFilters() {
        if (m_FiltersPopup != null) {
            // dismiss() runs before the field is cleared, because the dismiss listener reads
            // m_FiltersPopup to get the filters panel.
            m_FiltersPopup.dismiss();
            m_FiltersPopup = null;
        }
    }

    protected void showPopupFilters() {
        hidePopupFilters();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // An absent preference reads as 0, and the filters panel starts from that stored value.
        int filtersData = prefs.getInt ("folder_filter", 0); 
        FolderFilter folderFilter = new FolderFilter (filtersData);
        OnDemandFiltersPanel filtersPanel;
        filtersPanel = new OnDemandFiltersPanel(getContext(), folderFilter);

        // Both specs are UNSPECIFIED, so 360 and 380 are only hints, and the popup takes its size
        // from the measured result.
        filtersPanel.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(380, MeasureSpec.UNSPECIFIED));
        m_FiltersPopup = new PopupWindow(getContext());
        m_FiltersPopup.setWidth(filtersPanel.getMeasuredWidth());
        m_FiltersPopup.setHeight(filtersPanel.getMeasuredHeight());
        m_FiltersPopup.setTouchable(true);
        m_FiltersPopup.setFocusable(true);
        m_FiltersPopup.setOutsideTouchable(false);
        m_FiltersPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
        m_FiltersPopup.setContentView(filtersPanel);

        m_FiltersPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // The dismiss listener reads the content view before clearing the field, then
                // hands the change flag and filter to filtersPanelPop. This is the same path the
                // phone's filtersListener takes.
                OnDemandFiltersPanel panel = (OnDemandFiltersPanel) m_FiltersPopup.getContentView();
                boolean dataChanged = panel.dataChanged();

                m_FiltersPopup = null;
                OnDemandContentPanel.this.filtersPanelPop(dataChanged, panel.m_folderFilter);
            }
        });

        positionPopup(m_FiltersPopup, m_HeadingBar.m_TitleFilterButton);
    }

    private void positionPopup (PopupWindow popup, View anchor) {

        if (popup != null) {
            if (popup.isShowing()) {
                // A popup already showing is moved to the anchor with its current size kept, since
                // -1 leaves width and height unchanged. Otherwise it is shown as a dropdown below
                // the anchor. A null popup is skipped, so a dismissed popup is never reshown here.
                popup.update(anchor, -1, -1);
            } else {
                popup.showAsDropDown(anchor);
            }
        }
    }

    // ===============================================================================================
    // === OnDemandHeadingBar
    // ===============================================================================================

    public class OnDemandHeadingBar extends ViewGroup {

        protected TextButtonControl m_InfoLabel = null;
        protected TextButtonControl m_FiltersLabel = null;
 
        /**
         * The gutter and font size are in design units, and the label layout converts them with
         * ddpX.
         */
        public int m_OuterGutterX = 20;
        public int m_BackgroundColor = 0xFF0D0D0D;
        public int m_TitleFontSize = Screen.isTablet() ? 16 : 14;
        public int m_TitleFontStyle = Font.Style.Black;
        public int m_TitleTextColor = 0xFFFFFFFF;

        public OnDemandHeadingBar(Context context) {

            super(context);
            create();
        }

        protected void create() {

            setBackgroundColor(m_BackgroundColor);

            m_InfoLabel = new TextButtonControl(this, "FILTERED BY:", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            int filtersData = prefs.getInt ("folder_filter", 0); 
            FolderFilter folderFilter = new FolderFilter (filtersData);
            
            // The filters label starts from the stored filter's text, and setFiltersLabel replaces
            // it when the filter changes.
            m_FiltersLabel = new TextButtonControl(this, folderFilter.toString(), m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);
         }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Only the height matters, because the parent gives this bar explicit bounds in its
            // own doLayout.
            setMeasuredDimension (0, Screen.ddpY(getContentHeight()));
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int w = r - l;
            int h = b - t;

            doLayout(w, h);
        }

        public void doLayout() {

            doLayout(getWidth(), getHeight());
        }

        protected void doLayout (int pw, int ph) {
            // The info label must be laid out first, because the filters label starts at its right
            // edge.
            layoutInfoLabel(pw, ph);
            layoutFiltersLabel(pw, ph);
        }

        protected void layoutInfoLabel (int pw, int ph) {

            if (m_InfoLabel != null) {
                m_InfoLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                
                // The label is at least 42 design units wide and at least the bar's height tall.
                // It is centred vertically by (ph - th) / 2, which is 0 when the label is exactly
                // the bar's height.
                int tw = Math.max(m_InfoLabel.getMeasuredWidth(), Screen.ddpX(42));
                int th = Math.max(m_InfoLabel.getMeasuredHeight(), ph);
                int tx = Screen.ddpX(m_OuterGutterX);
                int ty = (ph - th) / 2;
                m_InfoLabel.layout(tx, ty, tx + tw, ty + th);
            }
        }

        protected void layoutFiltersLabel (int pw, int ph) {

            if (m_FiltersLabel != null) {
                m_FiltersLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                
                int tw = Math.max(m_FiltersLabel.getMeasuredWidth(), Screen.ddpX(42));
                int th = Math.max(m_FiltersLabel.getMeasuredHeight(), ph);
                // The filters label follows the info label directly, with no gap beyond the label
                // widths.
                int tx = m_InfoLabel.getRight();
                int ty = (ph - th) / 2;
                m_FiltersLabel.layout(tx, ty, tx + tw, ty + th);
            }
        }

        public int getContentHeight() {

            // The preference is read on every call, so the bar grows to 42 or shrinks to 0 as soon
            // as a new filter is committed.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            int filtersData = prefs.getInt ("folder_filter", 0); 
            FolderFilter folderFilter = new FolderFilter (filtersData);

            return (!folderFilter.isEmpty()) ? 42 : 0;
        }

        public void setFiltersLabel (String label) {
            m_FiltersLabel.setTitle(label);
            // The bar relays its labels out within its current width and height, because a new
            // title can change the info label's width and so where the filters label starts.
            doLayout();
        }

        public void setInfoLabel (String label) {
            m_InfoLabel.setTitle(label);
            doLayout();
        }
    } // OnDemandHeadingBar

    // ===============================================================================================
    // === Categories
    // ===============================================================================================

    protected void toggleCategories(){

        // A tablet toggles the popup, using its field as the state. A phone toggles a categories
        // panel on the content stack, and that panel counts as open only while it is the top
        // panel.
        if (Screen.isTablet()) {
            if (m_CategoriesPopup != null) {
                hidePopupCategories();
            } else {
                showPopupCategories();
            }
        } else {
            if (getCategoriesPanel() == null) {
                showCategoriesPanel();
            } else {
                hideCategoriesPanel();
            }
        }
    }

    protected void hidePopupCategories() {
        if (m_CategoriesPopup != null) {
            m_CategoriesPopup.dismiss();
            m_CategoriesPopup = null;
        }
    }

    protected void showPopupCategories() {
        hidePopupCategories();

        CategoriesPanel panel = new CategoriesPanel(getContext(), m_Categories, new CategoriesPanel.Listener() {

            @Override
            public void onSelect(int category) {
                selectCategory(category);
            }
        });
        panel.setBackgroundColor(0xFF282828);
        // The current id is highlighted, so reopening the popup shows the category last chosen.
        panel.setSelectedCateogry(m_SelectedCategory);
        panel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        m_CategoriesPopup = new PopupWindow(getContext());
        m_CategoriesPopup.setWidth(panel.getMeasuredWidth());
        m_CategoriesPopup.setHeight(panel.getMeasuredHeight());
        m_CategoriesPopup.setTouchable(true);
        m_CategoriesPopup.setFocusable(true);
        m_CategoriesPopup.setOutsideTouchable(false);
        m_CategoriesPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
        m_CategoriesPopup.setContentView(panel);

        m_CategoriesPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clears the field when the popup closes by any route, so the next toggle shows it
                // again.
                m_CategoriesPopup = null;
            }
        });
        positionPopup(m_CategoriesPopup, m_HeadingBar);
    }

    protected void showCategoriesPanel() {
        CategoriesContentPanel panel = new CategoriesContentPanel(getContext(), m_Categories, new CategoriesContentPanel.Listener() {

            @Override
            public void onSelectItem(int category) {
                selectCategory(category);
            }
        });
        panel.setSelectedCategory(m_SelectedCategory);
        pushContentPanel(panel);
    }

    protected void hideCategoriesPanel() {
        if (getCategoriesPanel() != null) {
            // The top panel is popped only after getCategoriesPanel confirms that the top panel is
            // the categories panel.
            popLastContentPanel();
        }
    }

    protected CategoriesContentPanel getCategoriesPanel() {
        return (m_ContentStack.topPanel() instanceof CategoriesContentPanel) ? (CategoriesContentPanel) m_ContentStack.topPanel() : null;
    }

    protected void selectCategory(int category) {
        // The choice is ignored when the id is disabled or equals the current selection. Otherwise
        // the popup's highlight is moved, the id is stored, and a folder panel for that category
        // is pushed right after this panel.
        if (m_Categories.isCategoryEnabled(category) && (m_SelectedCategory != category)) {

            View popupContent = null;

            if (m_CategoriesPopup != null) {
                popupContent = m_CategoriesPopup.getContentView();
            }

            CategoriesPanel cp = null;

            try {
                if ((popupContent != null) && (popupContent instanceof CategoriesPanel)) {
                    cp = (CategoriesPanel) popupContent;
                }
            } catch (Exception e) {
            }

            if (cp != null) {
                cp.setSelectedCateogry(category);
            }

            m_SelectedCategory = category;
            Folder folder = m_Categories.getCategoryFolder(category);

            if (m_ContentStack != null) {
                m_ContentStack.pushAfter(new OnDemandFolderContentPanel(getContext(), folderContentListener, folder), this);
            }

            // Closing the popup is deferred through a one-shot timer and posted back to the UI
            // thread, instead of being done inside the popup's own selection callback.
            Utils.scheduleOnce(new TimerTask() {

                @Override
                public void run() {
                    Utils.runOnUiThread(OnDemandContentPanel.this, new Runnable() {

                        @Override
                        public void run() {

                            hidePopupCategories();
                        }
                    });
                }
            }, 1);
        }
    }

    protected void updateHeadingBarTitle(Folder folder) {
        String title = null;

        if (folder != null) {
            // The root folder shows "MENU" and any other folder shows its title in upper case. A
            // null folder or a null title leaves the current title in place.
            if (folder.isRootFolder()) {
                title = "MENU";
            } else if (folder.title() != null) {
                title = folder.title().toUpperCase();
            }
        }
        if (title != null) {
            m_HeadingBar.setTitle(title);
        }
    }

    // ===============================================================================================
    // === Folder panel interface
    // ===============================================================================================

	OnDemandFolderContentPanel.Listener folderContentListener = new OnDemandFolderContentPanel.Listener() {

        // ---------------------------------------------------------------------------------------
        // OnDemandFolderContentPanel.Listener methods
        // ---------------------------------------------------------------------------------------		

		@Override
		public void onFolderPanelPush(OnDemandFolderContentPanel folderPanel) {
			Folder folder = (folderPanel != null) ? folderPanel.getFolder() : null;

            if (folder != null) {
                // On a phone every pushed folder sets the title, while a tablet changes it only
                // for catalog folders.
                if (Screen.isPhone() || (Screen.isTablet() && folder.isCatalogFolder())) {
                    updateHeadingBarTitle(folder);
                }

                if (folder.isCatalogFolder()) {
                    // A pushed catalog folder becomes the selected category. getCategoryFromFolder
                    // yields -1 when the folder is not a direct child of the root.
                    m_SelectedCategory = m_Categories .getCategoryFromFolder(folder);
                }
            }
		}

        @Override
		public void onFolderPanelPop(OnDemandFolderContentPanel folderPanel) {
			Folder folder = (folderPanel != null) ? folderPanel.getFolder() : null;

            if (folder != null) {
                if (Screen.isPhone() || (Screen.isTablet() && folder.isCatalogFolder())) {
                    // On a pop the title reverts to the popped folder's parent.
                    updateHeadingBarTitle(folder.getParentFolder());
                }

                if (folder.isCatalogFolder()) {
                    // -1 matches no category, so after this pop any category, including the last
                    // one chosen, can be selected again.
                    m_SelectedCategory = -1;
                }
                updateTopFolderPanelIfNecessary (folderPanel);
            }
		}

        private void updateTopFolderPanelIfNecessary (OnDemandFolderContentPanel popfolderPanel) {

            // The top panel may be a folder panel or a whole OnDemandContentPanel, whose embedded
            // folder panel is used instead.
            ContentPanel topPanel = m_ContentStack.topPanel();
            OnDemandFolderContentPanel topFolderPanel = null;

            if (topPanel instanceof OnDemandFolderContentPanel) {
                topFolderPanel = (OnDemandFolderContentPanel)topPanel;
            } else if (topPanel instanceof OnDemandContentPanel) {
                OnDemandContentPanel topContentPanel = (OnDemandContentPanel) topPanel;
                topFolderPanel = topContentPanel.m_FolderPanel;
            }

            if (topFolderPanel != null) {
                updateCountLabel(topFolderPanel);

                // The uncovered panel refreshes only when its m_lastFilter differs from the popped
                // panel's, for example after the filter was changed while the popped panel was
                // showing.
                if (topFolderPanel.m_lastFilter !=  popfolderPanel.m_lastFilter) {
                    topFolderPanel.update();

                }
            }
        }

        @Override
        public void onFolderPanelLoaded(OnDemandFolderContentPanel folderPanel) {

            ContentPanel topPanel = m_ContentStack.topPanel();

            // Only a panel that is currently on top, directly or as an OnDemandContentPanel's
            // embedded panel, updates the count, so a panel loading behind others does not
            // overwrite the label.
            if (topPanel instanceof OnDemandFolderContentPanel) {
                OnDemandFolderContentPanel topFolder = (OnDemandFolderContentPanel) topPanel;
                if (folderPanel == topFolder) {
                    updateCountLabel(folderPanel);
                }
            } else if (topPanel instanceof OnDemandContentPanel) {
                if (folderPanel == ((OnDemandContentPanel) topPanel).m_FolderPanel) {
                    updateCountLabel(folderPanel);
                }
            }
        }

        private void updateCountLabel(OnDemandFolderContentPanel folderPanel) {

            if (m_filterHeadingBar != null) {

                String labelString = "FILTERED BY:";

                // With 25 items the label reads "25 FILTERED BY:", and a count of zero leaves the
                // plain text.
                if (folderPanel.m_itemsCount > 0) {
                    labelString = folderPanel.m_itemsCount + " " + labelString;
                }

                m_filterHeadingBar.setInfoLabel(labelString);
            }
        }
    };

    // ===============================================================================================
    // === Filters panel interface
    // ===============================================================================================

    OnDemandFiltersContentPanel.Listener filtersListener = new OnDemandFiltersContentPanel.Listener() {

        @Override
        public void onFilterPanelPop(OnDemandFiltersPanel filterPanel) {

            // The phone's filters panel reports through the same filtersPanelPop as the tablet
            // popup's dismiss listener.
            boolean dataChanged = filterPanel.dataChanged(); 
            OnDemandContentPanel.this.filtersPanelPop(dataChanged, filterPanel.m_folderFilter);
        }
    };

    private void filtersPanelPop (boolean dataChanged, FolderFilter newFilter) {

        // An unchanged filter view stores and refreshes nothing.
        if (dataChanged) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // The old value is read before the write, so the comparison below sees the earlier
            // filter.
            int oldFiltersData = prefs.getInt ("folder_filter", 0); 
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

            prefsEditor.putInt("folder_filter", newFilter.getData());
            // commit() writes synchronously, so getContentHeight and the new filter bar height
            // reflect the new value during the relayout below.
            prefsEditor.commit();                

            if (oldFiltersData != newFilter.getData()) {
                // The root's child folders are unloaded only when the stored int actually changes.
                // For example, going from 0 to 5 unloads them, while saving the same value again
                // keeps them.
                SherbetData.getInstance().getVODFolderRoot().unloadChildern();
            }

            m_filterHeadingBar.setFiltersLabel (newFilter.toString());

            // The panel lays itself out again because the filter bar can switch between 0 and 42
            // design units tall, which moves the folder panel.
            doLayout();

            updateAllFolderPanels();

        }
    }


    private void updateAllFolderPanels() {

        // Only stack entries that are themselves OnDemandFolderContentPanel instances are visited.
        for (int i = 0; i < m_ContentStack.getPanelCount(); i++) {

            ContentPanel panel = m_ContentStack.getPanel(i);

            if (panel instanceof OnDemandFolderContentPanel) {

                OnDemandFolderContentPanel folderPanel;
                folderPanel = (OnDemandFolderContentPanel) panel;

                Folder folder = folderPanel.getFolder();

                // The folder's loaded state is cleared before the panel updates, so update() sees
                // the folder as not loaded.
                folder.loaded(false);

                folderPanel.update();
            }
        }
    }


}
