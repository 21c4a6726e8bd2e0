/*
 * Hosts one settings category panel at a time below a heading bar whose icon and title open a
 * category chooser. On tablets the chooser is a drop-down popup; otherwise it is a
 * CategoriesContentPanel pushed onto the content stack. Choosing a category saves it in shared
 * preferences, builds the new panel, pops the stack back to this panel and then closes the popup.
 * The category to show is fixed at construction and built on activation, and buildContent()
 * replaces the current panel only when the category differs. Orientation, lifecycle and push/pop
 * notifications are passed on to the current category panel.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.settings.lsdvr.SettingsLsDvrMainPanel;
import com.galdemex.sherbet.ui.settings.parental.SettingsParentalControlsCreatePasswordPanel;
import com.galdemex.sherbet.ui.settings.parental.SettingsParentalControlsMainPanel;
import com.galdemex.sherbet.ui.shared.CategoriesContentPanel;
import com.galdemex.sherbet.ui.shared.CategoriesPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsCategoryWrapperContentPanel extends ContentPanel
{

    protected RootHeadingBar                    m_HeadingBar = null;
    /**
     * The current category's panel; null before the first build or when the category has no panel.
     */
    protected ContentPanel                      m_CategoryPanel = null;
    protected SettingsCategories                m_Categories = null;
    /**
     * The category last passed to buildContent(), or -1 before that; it is compared to avoid
     * rebuilding the same category.
     */
    protected int                               m_Category = -1;
    protected int                               m_InitialCategory = -1;
    /**
     * The tablet popup while it is shown; cleared on dismiss, so a non-null value means it is
     * open.
     */
    protected PopupWindow                       m_CategoriesPopup = null;

    public SettingsCategoryWrapperContentPanel(Context context)
    {
        super(context);

        int initialCategory = -1;

        create();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The category last chosen through processCategory() is restored. If none was saved, or
        // the saved one is no longer available, the default category is used instead.
        initialCategory = prefs.getInt("settings_category", -1);

        if((initialCategory == -1) || (SettingsCategories.CategoryAvailable(initialCategory) == false))
            initialCategory = SettingsCategories.DefaultCategory();

        m_InitialCategory = initialCategory;
    }

    public SettingsCategoryWrapperContentPanel(Context context, int initialCategory)
    {
        super(context);

        create();

        // The given category is used as is, without an availability check.
        m_InitialCategory = initialCategory;
    }

    protected void create()
    {
        // Creates the categories model and the heading bar; both the icon and the title toggle the
        // chooser.
        m_Categories = new SettingsCategories();

        m_HeadingBar = new RootHeadingBar(getContext());
        m_HeadingBar.m_IconButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                toggleCategories();
            }
        });
        m_HeadingBar.m_TitleButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                toggleCategories();
            }
        });
        m_HeadingBar.setIcon(R.drawable.category_icon);

        addView(m_HeadingBar);
    }

    protected void updateContentCategory(int category)
    {
        // buildContent() does nothing when the category is unchanged, so in that case this only
        // lays out again.
        buildContent(category);
        doLayout();
    }

    //
    //---------------------------------------------------------------------------------------------
    //
    
    @Override
    public void activate()
    {
        super.activate();
        // The content is built at activation, not at construction. Each activation builds
        // m_InitialCategory, which processCategory() never changes. A category picked since then
        // is replaced, and if it is the same one, nothing is rebuilt and its panel is activated
        // again.
        if((m_Category == m_InitialCategory) && (m_CategoryPanel != null))
            m_CategoryPanel.activate();
        else
            buildContent(m_InitialCategory);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // The popup is dismissed so it does not stay open over a deactivated panel.
        hideCategories();

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.deactivate();
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    @Override
    public int getNestedContentOffsetY()
    {
        // Nested content starts below the heading bar, whose height is converted with Screen.ddpY.
        return Screen.ddpY(m_HeadingBar.m_ContentHeight);
    }

    @Override
    public void onOrientationChanged()
    {
        super.onOrientationChanged();
        
        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.setOrientation(getOrientation());
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    @Override
    public void onPanelWillPush()
    {
        // This method and each push/pop notification below run the base handling first, then pass
        // the same call to the current category panel if there is one.
        super.onPanelWillPush();

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelWillPush();
        }
    }

    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelDidPush();
        }
    }

    @Override
    public void onPanelWillPop()
    {
        super.onPanelWillPop();

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelWillPop();
        }
    }

    @Override
    public void onPanelDidPop()
    {
        super.onPanelDidPop();

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelDidPop();
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    @Override
    public void onPanelWillPush(ContentPanel panel)
    {
        super.onPanelWillPush(panel);

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelWillPush(panel);
        }
    }

    @Override
    public void onPanelDidPush(ContentPanel panel)
    {
        super.onPanelDidPush(panel);

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelDidPush(panel);
        }
    }

    @Override
    public void onPanelWillPop(ContentPanel panel)
    {
        super.onPanelWillPop(panel);

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelWillPop(panel);
        }
    }

    @Override
    public void onPanelDidPop(ContentPanel panel)
    {
        super.onPanelDidPop(panel);

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.onPanelDidPop(panel);
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    @Override
    protected void doLayout(int width, int height)
    {
        // The heading bar takes the top strip and the category panel fills the rest. Example: a
        // height of 800 with a 96-pixel heading places the panel from 96 to 800.
        int headingBarHeight = Screen.ddpY(m_HeadingBar.m_ContentHeight);

        m_HeadingBar.layout(0, 0, width, headingBarHeight);

        int contentHeight = height - headingBarHeight;
        int categoriesHeight = contentHeight;

        //
        // Arrange content panel.
        //

        if(m_CategoryPanel != null)
        {
            m_CategoryPanel.layout(0, headingBarHeight, width, headingBarHeight + categoriesHeight);
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    protected void buildContent(int category)
    {
        // For the same category nothing is rebuilt, so the existing panel keeps its state.
        if(m_Category != category)
        {
            m_Category = category;
            
            //
            // Update title.
            //

            String title = m_Categories.getCategoryName(category);
            // An id without a name leaves the title empty.
            m_HeadingBar.setTitle((title != null) ? title.toUpperCase() : "");

            //
            // Remove old content panel.
            //

            if(m_CategoryPanel != null)
            {
                // The old panel is deactivated (the About panel stops its expiry timer this way)
                // and unlinked from the content stack before it is removed.
                m_CategoryPanel.deactivate();
                m_CategoryPanel.m_ContentStack = null;
                removeView(m_CategoryPanel);
                m_CategoryPanel = null;
            }

            //
            // Add new content panel.
            //

            ContentPanel contentPanel = null;

            // Ids with no case here, such as Sign In (-4) and Sign Out (-3), get no panel: the
            // title changes and the content area stays empty.
            switch(category)
            {
            case SettingsCategories.ParentalControls:
                {
                    ParentalControls parentalControls = SherbetData.getInstance().getParentalControls();

                    // Without existing parental controls, the password creation panel is shown
                    // instead of the main one.
                    if(parentalControls.exist())
                    {
                        contentPanel = new SettingsParentalControlsMainPanel(getContext());
                    }
                    else
                    {
                        contentPanel = new SettingsParentalControlsCreatePasswordPanel(getContext());
                    }
                }
                break;
            case SettingsCategories.LsDvr:
                contentPanel = new SettingsLsDvrMainPanel(getContext());
                break;
            case SettingsCategories.Connection:
                contentPanel = new SettingsConnectionContentPanel(getContext());
                break;
            case SettingsCategories.About:
                contentPanel = new SettingsAboutContentPanel(getContext());
                break;
            case SettingsCategories.Support:
                contentPanel = new SettingsSupportContentPanel(getContext());
                break;
            }

            if(contentPanel != null)
            {
                m_CategoryPanel = contentPanel;
                // The new panel shares this panel's content stack, so anything it pushes goes onto
                // the same stack. It is laid out below the heading bar at the current size, then
                // activated.
                m_CategoryPanel.m_ContentStack = m_ContentStack;
                addView(m_CategoryPanel);
                m_CategoryPanel.layout(0, Screen.ddpY(m_HeadingBar.m_ContentHeight), getWidth(), getHeight());
                m_CategoryPanel.activate();
            }
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    protected void toggleCategories()
    {
        // Tablets check the popup field; other devices check whether the top of the content stack
        // is a categories panel.
        if(Screen.isTablet())
        {
            if(m_CategoriesPopup != null)
            {
                hideCategories();
            }
            else
            {
                showCategories();
            }
        }
        else
        {
            if(getCategoriesPanel() == null)
            {
                showCategoriesPanel();
            }
            else
            {
                hideCategoriesPanel();
            }
        }
    }

    protected void hideCategories()
    {
        if(m_CategoriesPopup != null)
        {
            m_CategoriesPopup.dismiss();
            m_CategoriesPopup = null;
        }
    }

    protected void showCategories()
    {
        // Any open popup is closed first, so at most one exists.
        hideCategories();

        CategoriesPanel categoriesPanel = new CategoriesPanel(getContext(), m_Categories, new CategoriesPanel.Listener()
        {
            public void onSelect(int category)
            {
                processCategory(category);
            }
        });

        categoriesPanel.setBackgroundColor(0xFF282828);
        categoriesPanel.setSelectedCateogry(m_Category);
        // Measuring with both specs 0 (UNSPECIFIED) gives the panel's natural size, which then
        // sets the popup's width and height.
        categoriesPanel.measure(0, 0);

        m_CategoriesPopup = new PopupWindow(getContext());

        m_CategoriesPopup.setWidth(categoriesPanel.getMeasuredWidth());
        m_CategoriesPopup.setHeight(categoriesPanel.getMeasuredHeight());
        m_CategoriesPopup.setTouchable(true);
        m_CategoriesPopup.setFocusable(true);
        m_CategoriesPopup.setOutsideTouchable(false);
        m_CategoriesPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
        m_CategoriesPopup.setContentView(categoriesPanel);

        // Clearing the field on dismiss keeps toggleCategories() correct however the popup closes,
        // including through dismiss() in hideCategories().
        m_CategoriesPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            public void onDismiss()
            {
                m_CategoriesPopup = null;
            }
        });

        // The popup is anchored just below the heading bar.
        m_CategoriesPopup.showAsDropDown(m_HeadingBar);
    }

    protected void showCategoriesPanel()
    {
        CategoriesContentPanel categoriesPanel = new CategoriesContentPanel(getContext(), m_Categories, new CategoriesContentPanel.Listener()
        {
            public void onSelectItem(int category)
            {
                processCategory(category);
            }
        });

        categoriesPanel.setSelectedCategory(m_Category);

        pushContentPanel(categoriesPanel);
    }

    protected void hideCategoriesPanel()
    {
        if(getCategoriesPanel() != null)
        {
            popLastContentPanel();
        }
    }

    protected CategoriesContentPanel getCategoriesPanel()
    {
        // Needs m_ContentStack to be set. Returns the top panel only when it is a
        // CategoriesContentPanel, and null otherwise.
        return (CategoriesContentPanel) ((m_ContentStack.topPanel() instanceof CategoriesContentPanel) ? m_ContentStack.topPanel() : null);
    }

    protected void processCategory(int category)
    {
        // Disabled ids and the category already shown are ignored.
        if(m_Categories.isCategoryEnabled(category))
        {
            if(m_Category != category)
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

                // Saved so the constructor without a category argument can restore it; commit()
                // writes synchronously.
                editor.putInt("settings_category", category);
                editor.commit();

                CategoriesPanel categoriesPanel = null;
                // If the tablet popup is open, its highlighted entry moves to the new category
                // before the content is rebuilt.
                View categoriesPopupContentView = (m_CategoriesPopup != null) ? m_CategoriesPopup.getContentView() : null;

                try
                {
                    categoriesPanel = ((categoriesPopupContentView != null) && (categoriesPopupContentView instanceof CategoriesPanel)) ? (CategoriesPanel) categoriesPopupContentView : null;
                }
                catch(Exception e)
                {
                    categoriesPanel = null;
                }

                if(categoriesPanel != null)
                {
                    categoriesPanel.setSelectedCateogry(category);
                }

                updateContentCategory(category);

                if(m_ContentStack != null)
                {
                    // Popping back to this panel removes the phone categories panel and anything
                    // else pushed above this one.
                    m_ContentStack.popTo(this);
                }

                // Closing the popup is deferred through Utils.scheduleOnce and then run on the UI
                // thread, rather than done inside this selection callback, which comes from the
                // popup's own panel.
                Utils.scheduleOnce(new TimerTask()
                {
                    public void run()
                    {
                        Utils.runOnUiThread(SettingsCategoryWrapperContentPanel.this, new Runnable()
                        {
                            public void run()
                            {
                                hideCategories();
                            }
                        });
                    }
                }, 1);
            }
        }
    }
}
