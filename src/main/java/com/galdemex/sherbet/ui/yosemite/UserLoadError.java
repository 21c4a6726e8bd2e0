/*
 * Error screen shown when Samsung user information cannot be loaded. Its only button (id 2) calls
 * MainActivity.exit(false). The title uses this class's own two-color gradient.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;

public class UserLoadError extends YosemiteBase {
	/**
	 * These are the two ARGB colors passed to createTitle. The array is a shared static, so a
	 * change to it affects every later instance.
	 */
	public static final int[] m_GradientColors = {0xffaa6200, 0xffab4701};

	@Override
	public int getType() { return 11; }

	public UserLoadError(Context context) {
		super(context);
		
		createTitle("WE'RE SORRY", m_GradientColors);
		
		createInfomation("We were unable to load your Samsung user information.").setPadding(0, 0, 0, 32);

		ViewGroup buttonsBar = createCommandBar();
		createCommandButton(buttonsBar, "BACK TO Samsung WatchON", 2);
	}

	@Override
	protected void OnButtonClick(TextButtonControl button)
	{
		switch(button.getId())
		{
		case 1: 
			SherbetData.getInstance().clearSamsungIds();
			SherbetData.getInstance().setStatus(100); 
			break;
		case 2: 
			MainActivity.getInstance().exit(false); 
			break;
		}
		Log.d("Yosemite", "UserLoadError onClick " + button.getId());
	}
}
