/*
 * Builds the connection-quality list of bitrate choices and keeps the player's maximum bitrate in
 * step with the selected row. initContentList adds one row per m_Rates entry, adds a "No Limit"
 * row only when SherbetData reports no limited bandwidth, and preselects the row that matches the
 * player's current maximum. When the selection changes, onSelectedListItemChanged reads the
 * selected row's data and passes it to setMaxBitrate. The constructor sets the category, then
 * initContentList, then create, so the list is filled before the panel is built.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;

public class SettingsConnectionContentPanel extends SettingsListContentPanel {
    
    /**
     * Rates and names pair up by index. A rate with no matching name falls back to the title
     * "Bitrate".
     */
    static final int[] m_Rates = { 290, 460, 690, 920, 1500 };
    static final String[] m_Names = { "Low Quality", "Medium Quality", "Good Quality", "Better Quality", "Excelent Quality" };
    
    public SettingsConnectionContentPanel(Context ctx) {
        super(ctx);
        m_Category = SettingsCategories.Connection;
        initContentList();
        create();
    }

    public void initContentList() {
        int pcnt = -1;
        for (int k = 0; k < m_Rates.length; k++) {
            int percent = m_Rates[k];
            String title = (k < m_Names.length) ? m_Names[k] : "Bitrate";
            // Divides the rate by 1000 and keeps one decimal, so 290 shows as "0.3 MB/sec" and
            // 1500 shows as "1.5 MB/sec".
            String counts = String.format("%03.1f MB/sec", percent / 1000f);
            m_ContentList.add(new ListContentItem(title, counts, percent));
        }
        if (!SherbetData.getInstance().hasLimitedBandwidth()) {
            m_ContentList.add(new ListContentItem("No Limit", Integer.valueOf(-1)));
        }
        // The default selection is the last row: "No Limit" when it was added, otherwise the 1500
        // row. It stays selected when there is no player, when the player reports a value of 0 or
        // less, or when the value is above 1500.
        m_SelectedContentIndex = m_ContentList.size() - 1;
        if (SherbetPlayerControl.getInstance() != null) {
            pcnt = SherbetPlayerControl.getInstance().getMaxBitrate();
        }
        for (int k = 0; k < m_Rates.length; k++) {
            int percent = m_Rates[k];
            if (pcnt == percent) {
                m_SelectedContentIndex = k;
                break;
            }
            // A positive value that lies between two rates rounds down to the lower row. For
            // example, 700 passes 290, 460 and 690, then stops at 920 and selects index 2 (690). A
            // value of 100 gives max(-1, 0), which is 0.
            if ((pcnt > 0) && (pcnt < percent)) {
                m_SelectedContentIndex = Math.max(k - 1, 0);
                break;
            }
        }
    }

    @Override
    protected void onSelectedListItemChanged() {
        ContentItem item = (m_SelectedContentIndex >= 0) && (m_SelectedContentIndex < m_ContentList.size()) ? m_ContentList.get(m_SelectedContentIndex) : null;
        Object  data = item != null ? item.m_Data : null;
        Integer pcnt = null;
        try {
            // Rows whose data is not an Integer leave pcnt null, so no call reaches the player.
            pcnt = (data != null) && (data instanceof Integer) ? (Integer)data : null;
        }
        catch (Exception e) { ; }
        if (pcnt != null) {
            int percent = pcnt.intValue();
            if (SherbetPlayerControl.getInstance()!= null) {
                SherbetPlayerControl.getInstance().setMaxBitrate(percent);
            }
        }
    }

}
