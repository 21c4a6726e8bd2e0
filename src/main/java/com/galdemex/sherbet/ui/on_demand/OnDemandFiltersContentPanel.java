/*
 * Hosts the on-demand filters panel inside a scroll view. The constructor builds a FolderFilter
 * from the int stored under "folder_filter" in the default shared preferences and passes it to the
 * filters panel. When the panel is about to be popped, the filters panel is handed to the
 * listener.
 */
package com.galdemex.sherbet.ui.on_demand;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ScrollView;

import com.galdemex.sherbet.data.folder.FolderFilter;
import com.galdemex.sherbet.ui.ContentPanel;

public class OnDemandFiltersContentPanel extends ContentPanel
{
    //  Types
    public interface Listener
    {
        void onFilterPanelPop(OnDemandFiltersPanel panel);
    }



    //  Variables
    protected ScrollView                m_scrollView = null;
    protected OnDemandFiltersPanel      m_filtersPanel = null;
    protected Listener                  m_Listener = null;


    //  Construction
    public OnDemandFiltersContentPanel(Context context, Listener listener)
    {
        super(context);

        m_Listener = listener;

        // Defaults to 0 when no filter has been saved.
        int filter = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("folder_filter", 0);

        FolderFilter folderFilter = new FolderFilter(filter);

        m_filtersPanel = new OnDemandFiltersPanel(getContext(), folderFilter);
        m_filtersPanel.measure(0, 0);

        m_scrollView = new ScrollView(context);
        m_scrollView.addView(m_filtersPanel);

        addView(m_scrollView);
    }

    //  Overrides
    public void activate()
    {
        super.activate();



    }

    public void deactivate()
    {
        super.deactivate();
    }

    @Override
    protected void doLayout(int width, int height)
    {
        // Mode 0 is UNSPECIFIED, so the panel takes its natural height, which may exceed the
        // viewport and is then scrolled.
        m_filtersPanel.measure(View.MeasureSpec.makeMeasureSpec(width, 0), View.MeasureSpec.makeMeasureSpec(750, 0));
        int panelHeight = m_filtersPanel.getMeasuredHeight();
        m_filtersPanel.layout(0, 0, width, panelHeight);

        m_scrollView.layout(0,0, width, height);
    }


    public void onPanelWillPop()
    {
        // The constructor stores the listener as given, so it must be non-null by this point.
        m_Listener.onFilterPanelPop(m_filtersPanel);
    }
}
