/*
 * Shows a two-choice list that turns remote player logging off or on, under a heading row. The
 * list and its handler both work through the player from SherbetPlayerControl, and only while
 * App.movePlayerEnabled is set. With no player, the selection defaults to the Off row and
 * selection changes do nothing.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.player.SherbetPlayerControl;

public class SettingsSupportContentPanel extends SettingsListContentPanel {
    
    public SettingsSupportContentPanel(Context ctx) {
        super(ctx);
        m_AllowSelectionChange = true;
        m_Category = SettingsCategories.Support;
        initContentList();
        create();
    }

    public void initContentList() {
        // The index counts the heading at 0, so 1 is "Debug mode Off" and 2 is "Debug mode On". It
        // is set before the rows are added.
        m_SelectedContentIndex = 1;
        SherbetPlayerControl player = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;
        if (player != null) {
            m_SelectedContentIndex = player.isNetworkLoggingEnabled() ? 2 : 1;
        }
        m_ContentList.add(new ListHeadingItem("Remote Player Logging?"));
        m_ContentList.add(new ListContentItem("Debug mode Off"));
        m_ContentList.add(new ListContentItem("Debug mode On"));
    }

    @Override
    protected void onSelectedListItemChanged() {
        SherbetPlayerControl player = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;
        if (player != null) {
            // Logging is enabled only when the "On" row (index 2) is selected. Any other index
            // disables it.
            player.setNetworkLoggingEnabled(getSelectedContentIndex() == 2);
        }
    }

}
