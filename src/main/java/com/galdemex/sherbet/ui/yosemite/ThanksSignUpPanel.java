/*
 * Notice shown after sign-up. It asks the user to add billing details at the account URL from
 * SherbetData, then offers an Account Updated button (id 1) and a Back button (id 2).
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.view.ViewGroup;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

public class ThanksSignUpPanel extends YosemiteBase {

	public ThanksSignUpPanel(Context context) {
		super(context);

		createTitle("THANK YOU", Utils.scheduleGradientColors());
		createInfomation("<b>Thank you for signing up for " + App.appTitle + ".</b>  Please visit " + SherbetData.getInstance().getAccountDisplayUrl() + " to provide your credit card billing information.");
		// Top and bottom padding separate this paragraph from the one above and from the button
		// bar.
		createInfomation("Once you have updated your account, click the 'Account Updated' button.").setPadding(0, 32, 0, 64);
		
		ViewGroup buttonsBar = createCommandBar();
		createCommandButton(buttonsBar, "Account Updated", Utils.scheduleGradientColors(), 1);
		createCommandButton(buttonsBar, "Back", 2);
	}

	@Override
	protected void OnButtonClick(TextButtonControl button) {
	}
}
