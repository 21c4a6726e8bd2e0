/*
 * Builds the settings list for the system information category: app version, environment, the
 * signed-in user's email and the time until the session expires, and, when the player is enabled,
 * the player version, platform UUID and a network logging checkbox. The list is filled once, in
 * the constructor. While the panel is active, a Timer ticks every 10 seconds on its own thread.
 * When the whole number of minutes left changes, the expiry row's text is recomputed on the UI
 * thread and the matching row view among the list's current children is refreshed. deactivate()
 * stops the ticking.
 */
package com.galdemex.sherbet.ui.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.User;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.CheckboxButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsAboutContentPanel extends SettingsListContentPanel
{
    /**
     * Polls the expiry while the panel is active; null whenever no polling runs.
     */
    private Timer                               m_UserExpireTimer = null;
    /**
     * Whole minutes left as last seen. A tick refreshes the row only when this changes, and
     * activate() starts polling only if it is above zero. It stays 0 when there is no expiry row.
     */
    private long                                m_UserExpireMinutes = 0;
    /**
     * The expiry row, kept so ticks can change its text in place and find its view; null when no
     * expiry row was added.
     */
    private SettingsListContentPanel.ListContentItem
                                                m_UserExpireListContentItem = null;

    public SettingsAboutContentPanel(Context context)
    {
        super(context);
        
        m_AllowSelectionChange = false;
        m_HeadingItemHeight = Screen.isTablet() ? 50 : 42;
        m_ContentItemHeight = Screen.isTablet() ? 50 : 42;
        m_Category = SettingsCategories.About;
        
        // initContentList() only appends to m_ContentList, so it is called once here; a second
        // call would duplicate every row.
        initContentList();
        create();
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    public void initContentList()
    {
        SherbetData sherbetData = SherbetData.getInstance();

        // If the package lookup throws, the error is ignored and packageInfo stays null, so the
        // Version row gets a null value.
        PackageInfo packageInfo = null;
        try
        {
            Context context = getContext();

            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch(Exception e)
        {
        }

        m_ContentList.add(new ListHeadingItem("Application"));
        m_ContentList.add(new ListContentItem("Version", (packageInfo != null) ? packageInfo.versionName : null));

        String environmentName = sherbetData.getEnvironmentDisplayName();
        m_ContentList.add(new ListContentItem("Environment", (environmentName != null) ? environmentName : "-"));

        // Lurker users get neither the User row nor the expiry row.
        if(sherbetData.isLurkerUser() == false)
        {
            User user = sherbetData.getUser();
            String userEmail = (user != null) ? user.email() : null;

            m_ContentList.add(new ListContentItem("User", (userEmail != null) ? userEmail : "-"));

            // The expiry row exists only when an expiry date is set, and seeding
            // m_UserExpireMinutes here lets activate() decide whether to poll. Example: 330
            // seconds left gives 5 minutes and a timer; -130 seconds gives -2 and no timer.
            if(sherbetData.getUserExpires() != null)
            {
                long userExpireTime = getUserExpireTime();

                m_UserExpireMinutes = userExpireTime / 60;
                m_UserExpireListContentItem = new ListContentItem();

                updateUserExpireListContentItem(userExpireTime);

                m_ContentList.add(m_UserExpireListContentItem);
            }
        }

        // The Player section needs both the move player flag and a player control instance.
        SherbetPlayerControl playerControl = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;
        if(playerControl != null)
        {
            // A heading without a title, half the normal heading height (25 on tablets, 21
            // otherwise), sits before the Player heading.
            m_ContentList.add(new ListHeadingItem(m_HeadingItemHeight / 2));
            m_ContentList.add(new ListHeadingItem("Player"));

            String playerVersion = App.movePlayerEnabled ? playerControl.getPlayerVersion() : null;
            if(playerVersion != null)
            {
                m_ContentList.add(new ListContentItem("Version", playerVersion));
            }

            String platformUUID = App.movePlayerEnabled ? playerControl.getPlatformUUID() : null;
            if(platformUUID != null)
            {
                m_ContentList.add(new ListContentItem("UUID", platformUUID));
            }

            // The checkbox starts from the player's current logging state, and taps go to
            // m_OnClickNetworkLogging.
            ListCheckboxItem checkboxItem1 = new ListCheckboxItem("Enable Network Logging");

            checkboxItem1.m_Checked = playerControl.isNetworkLoggingEnabled();
            checkboxItem1.m_CheckListener = m_OnClickNetworkLogging;

            m_ContentList.add(checkboxItem1);
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    public void activate()
    {
        super.activate();
        
        // Polling starts only if at least one whole minute was left when the list was built. The
        // first tick comes after 10000 ms, then one every 10000 ms. A new Timer is made on each
        // activation because a cancelled java.util.Timer cannot be scheduled again.
        if(0 < m_UserExpireMinutes)
        {
            m_UserExpireTimer = new Timer();
            m_UserExpireTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    // This runs on the Timer thread; a tick that fires after deactivate() cleared
                    // the field does nothing.
                    if(m_UserExpireTimer != null)
                    {
                        processUserExpireTimer();
                    }
                }
            }, 10000, 10000);
        }
    }

    public void deactivate()
    {
        // Cancelling and clearing the timer stops further ticks, and the next activate() creates a
        // fresh one.
        super.deactivate();

        if(m_UserExpireTimer != null)
        {
            m_UserExpireTimer.cancel();
            m_UserExpireTimer = null;
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    public long getUserExpireTime()
    {
        SherbetData sharbetData = SherbetData.getInstance();

        // Seconds until expiry, by integer division of the millisecond difference: 330500 ms ahead
        // gives 330. A past expiry gives a negative number, and no expiry date gives -1.
        return (sharbetData.getUserExpires() != null) ? (sharbetData.getUserExpires().getTime() - new Date().getTime()) / 1000 : -1;
    }

    public void processUserExpireTimer()
    {
        SherbetData sharbetData = SherbetData.getInstance();

        if(sharbetData.getUserExpires() != null)
        {
            // Integer division truncates toward zero, so anything from -59 to 59 seconds counts as
            // 0 minutes.
            long userExpireMinutes = getUserExpireTime() / 60;

            if(m_UserExpireMinutes != userExpireMinutes)
            {
                m_UserExpireMinutes = userExpireMinutes;

                // Row updates are posted to the UI thread because this runs on the Timer thread.
                // At 0 minutes or fewer, polling stops with no further update. When the count
                // passed through 1 minute (60 to 119 seconds), that update had already set the
                // text to Right Now.
                if(0 < m_UserExpireMinutes)
                {
                    Utils.runOnUiThread(this, new Runnable()
                    {
                        public void run()
                        {
                            updateUserExpireListContentItemOnTimer();
                        }
                    });
                }
                else
                {
                    m_UserExpireTimer.cancel();
                    m_UserExpireTimer = null;
                }
            }
        }
    }

    private void updateUserExpireListContentItemOnTimer()
    {
        // Only row views currently attached to the list are its children, so the scan looks for
        // the one bound to the expiry item. It updates and re-lays out that view and stops at the
        // first match; if none is on screen, only the item's text changes.
        updateUserExpireListContentItem(getUserExpireTime());

        int count = m_ListView.getChildCount();

        for(int i = 0; i < count; i++)
        {
            ContentListItemView contentListItemView = null;

            try
            {
                View child = m_ListView.getChildAt(i);

                if((child == null) || (child instanceof ContentListItemView == false))
                {
                    contentListItemView = null;
                }
                else
                {
                    contentListItemView = (ContentListItemView) child;
                }
            }
            catch(Exception e)
            {
                contentListItemView = null;
            }

            if((contentListItemView != null) && (contentListItemView.getContentItem() == m_UserExpireListContentItem))
            {
                contentListItemView.updateContent();
                contentListItemView.requestLayout();
                break;
            }
        }
    }

    /**
     * Chooses the row text from the seconds left: below 0 gives Already Expired, 0 to 119 gives
     * Right Now, and 120 or more gives Expires in plus Utils.formatTimeInterval1 of the seconds.
     * Example: 90 gives Right Now, and 600 gives the formatted 600 seconds.
     */
    private void updateUserExpireListContentItem(long userExpireTime)
    {
        if(m_UserExpireListContentItem != null)
        {
            if(userExpireTime < 0)
            {
                m_UserExpireListContentItem.setTitle("Expires");
                m_UserExpireListContentItem.setRightText("Already Expired");
            }
            else if(userExpireTime < 120)
            {
                m_UserExpireListContentItem.setTitle("Expires");
                m_UserExpireListContentItem.setRightText("Right Now");
            }
            else
            {
                m_UserExpireListContentItem.setTitle("Expires in");
                m_UserExpireListContentItem.setRightText(Utils.formatTimeInterval1(userExpireTime));
            }
        }
    }

    //
    //---------------------------------------------------------------------------------------------
    //

    protected View.OnClickListener              m_OnClickNetworkLogging = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            CheckboxButtonControl checkboxButtonControl = null;

            try
            {
                checkboxButtonControl = ((view != null) && (view instanceof CheckboxButtonControl)) ? (CheckboxButtonControl) view : null;
            }
            catch(Exception e)
            {
                checkboxButtonControl = null;
            }

            if(checkboxButtonControl != null)
            {
                // The click flips the checkbox state itself, then passes the new value to the
                // player if the player is enabled and present. Views that are not a
                // CheckboxButtonControl are ignored.
                boolean enabled = !checkboxButtonControl.getChecked();

                checkboxButtonControl.setChecked(enabled);

                SherbetPlayerControl playerControl = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;

                if(playerControl != null)
                {
                    playerControl.setNetworkLoggingEnabled(enabled);
                }
            }
        }
    };
}
