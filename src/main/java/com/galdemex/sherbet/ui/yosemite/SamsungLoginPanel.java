/*
 * Sign-in form that passes the entered credentials to SherbetData.loginSubscriber. When the app
 * status is 3, m_User is disabled, and the second button and goBack both clear the Samsung ids and
 * exit the activity. Otherwise they set status 1. updateStatus reacts to status 61 by showing an
 * error popup and allowing another attempt.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SamsungLoginPanel extends YosemiteBase
{
	public EditText m_UserEmailEdit;
	public EditText m_UserPasswordEdit;
	/**
	 * This blocks repeat submissions while a login is pending. It is cleared only when status 61
	 * arrives in updateStatus.
	 */
	private boolean doingLogin = false;
	// Closes the error popup
	protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupMessagePanel.dismissActivePanel();
		}
	};

	public SamsungLoginPanel(final Context context)
	{
		super(context);
		
		createTitle("SIGN IN", Utils.scheduleGradientColors());
		createInfomation("Please Sign In to your " + App.appTitle + " account.").setPadding(0, 0, 0, 32);

		// Bottom padding is 64 on tablets and 16 otherwise.
		createLoginFields().setPadding(0, 0, 0, Screen.isTablet() ? 64 : 16);

		ViewGroup buttonsBar = createCommandBar();
		createCommandButton(buttonsBar, "Sign In", Utils.scheduleGradientColors(), 1);
		if(SherbetData.getInstance().getStatus() == 3)
		{
			m_User.setEnabled(false);
			m_User.setFocusable(false);
			createCommandButton(buttonsBar, "Exit", 3);
		}
		else
		{
			createCommandButton(buttonsBar, "Back", 2);
		}
	}
	
	@Override
	public int getType() { return 4; }


	@Override
	protected void OnButtonClick(TextButtonControl button)
	{
		switch(button.getId())
		{
		case 1:
			Login();
			break;
		case 2:
			goBack();
			break;
		case 3:
			SherbetData.getInstance().clearSamsungIds();
			MainActivity.getInstance().exit(false);
			break;
		}
		Log.d("Yosemite", "ConnectAccountsPanel onClick " + button.getId());
	}

	@Override
	public boolean goBack()
	{
		if(SherbetData.getInstance().getStatus() == 3)
		{
			SherbetData.getInstance().clearSamsungIds();
			MainActivity.getInstance().exit(false);
		}
		else
		{
			SherbetData.getInstance().setStatus(1);
		}
		return true;
	}

	private void Login()
	{
		String user = user();
		String password = password();
		// If either field is empty, or a login is already in progress, the click does nothing.
		if(user.length() > 0 && password.length() > 0 && !doingLogin)
		{
			doingLogin = true;
			SherbetData.getInstance().loginSubscriber(user, password, true);
		}
	}

	@Override
	public void updateStatus()
	{
		if(SherbetData.getInstance().getStatus() == 61)
		{
			doingLogin = false;
			// The popup's CONTINUE button is wired to the listener above, which dismisses the
			// active popup.
			PopupMessagePanel popupMessagePanel = new PopupMessagePanel(getContext());
			popupMessagePanel.create(
					popupMessagePanel.createTitleView("Sign In"), 
					new View[] {
								popupMessagePanel.createMessageView("Error signing in - please verify your username and password are correct.")
					},
					new TextButtonControl[] {
								popupMessagePanel.createDenyButton("CONTINUE", 2, m_CommandButtonListener)
					}
			);
			popupMessagePanel.show(m_ContentLayoutView, m_ContentLayoutView.getWidth());
		}
	}
}
