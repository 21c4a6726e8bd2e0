/*
 * Shows an apology panel when the device could not be found and offers two buttons. Done (id 1)
 * clears the stored device-account ids and sets status 100. The second button (id 2) exits through
 * MainActivity and leaves the ids in place. Any other id is only logged.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

public class ListenerNotFound extends YosemiteBase
{
    public static final int[] m_GradientColors = new int[] { 0xffaa6200, 0xffab4701 };

    public int getType()
    {
        // Reports the same type, 11, as the other apology panels shown here.
        return(11);
    }

    public ListenerNotFound(Context context)
    {
        super(context);

        createTitle("WE'RE SORRY", m_GradientColors);

        createInfomation("We were unable to find your Samsung device.").setPadding(0, 0, 0, 32);

        ViewGroup commandBar = createCommandBar();
        createCommandButton(commandBar, "Done", Utils.scheduleGradientColors(), 1);
        createCommandButton(commandBar, "BACK TO Samsung WatchON", 2);
    }

    protected void OnButtonClick(TextButtonControl button)
    {
        switch (button.getId())
        {
        case 1:
            // Ids are cleared before the status change, so whatever reacts to status 100 sees no
            // stored device account.
            SherbetData.getInstance().clearSamsungIds();
            SherbetData.getInstance().setStatus(100);
            break;
        case 2:
            MainActivity.getInstance().exit(false);
            break;
        }
        Log.d("Yosemite", "ListenerNotFound onClick "+ button.getId());
    }
}
