/*
 * Shows an apology panel saying the card on the device account could not be charged, with a single
 * button. OnButtonClick ignores the button id, so any press clears the stored device-account ids
 * in SherbetData and then exits through MainActivity.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.view.ViewGroup;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

public class CreditCardErrorPanel extends YosemiteBase
{
    /**
     * The title gradient; the button uses Utils.scheduleGradientColors instead.
     */
    public static final int[] m_GradientColors = new int[] { 0xffaa6200, 0xffab4701 };

    public int getType()
    {
        // All three apology panels shown here report type 11.
        return(11);
    }

    public CreditCardErrorPanel(Context context)
    {
        super(context);

        createTitle("WE'RE SORRY", m_GradientColors);

        createInfomation("There was a problem charging the credit card in your Samsung account.").setPadding(0, 0, 0, 32);
        createInfomation("Please update your billing information.").setPadding(0, 0, 0, 32);

		ViewGroup commandBar = createCommandBar();
		createCommandButton(commandBar, "SAMSUNG ACCOUNT SETTINGS", Utils.scheduleGradientColors(), 0);
    }

    protected void OnButtonClick(TextButtonControl button)
    {
        // The ids are cleared before exit, so any later start does not reuse them.
        SherbetData.getInstance().clearSamsungIds();
        MainActivity.getInstance().exit(false);
    }
}
