/*
 * Shows a panel saying the account is already linked. Its Sign In button logs out through
 * MainFrame, and its back button exits MainActivity. Clicks reach OnButtonClick, which picks the
 * action from the id each button was given when it was created.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

public class AccountAlreadyLinked extends YosemiteBase {
    public AccountAlreadyLinked(Context context) {
        super(context);

        createTitle("Account", m_GradientColors);

        createInfomation("Account Already Linked." ).setPadding(0,0,0,32);

        createInfomation("Please press SIGN IN to logout and sign in to your account." ).setPadding(0,0,0,32);

        ViewGroup commandBar = createCommandBar();

        // The trailing 1 and 2 are the ids that OnButtonClick switches on.
        createCommandButton(commandBar, "Sign In", Utils.scheduleGradientColors(), 1);

        createCommandButton(commandBar, "BACK TO Samsung WatchON", 2);
    }

    protected void OnButtonClick(TextButtonControl view) {
        switch (view.getId()) {
        case 1:
            // User clicked on Sign In button
            MainFrame.getInstance().logout();
            break;
        case 2:
            // User clicked on BACK button.
            MainActivity.getInstance().exit(false);
            break;
        }

        // This is logged for every click, including ids that match neither case.
        Log.d("Yosemite", "AccountAlreadyLinked onClick " + view.getId());
    }

    @Override
    public int getType() {
        return 12;
    }

    public static final int[] m_GradientColors = { 0xFFAA6200, 0xFFAB4701 };
}
