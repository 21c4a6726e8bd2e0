/*
 * Builds a sign-in form inside a scroll view: email and password fields, a remember-me toggle, a
 * status line, a sign-in image and a forgot-password text button, over a background image, with an
 * orange error banner across the top. The form views sit in an anonymous ViewGroup that reports as
 * its size whatever doLayoutContent last stored in m_ContentWidth and m_ContentHeight, so the
 * scroll view can scroll once the form outgrows the panel. setStatus sets the status and error
 * texts, the banner and whether the sign-in image is enabled. setMode hides the password and
 * remember views in preview mode. The remember-me state is kept in the private check box, which a
 * click-only view covering the box and its text toggles.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class LoginPanel extends ContentBar
{
	////////////////////////////////////////////////////////////////////////////////
	// Define types
	////////////////////////////////////////////////////////////////////////////////
	public static class Status
	{
		/**
		 * Codes for setStatus; unknown and enter clear all texts and hide the banner.
		 */
		public final static int unknown = 0;
		public final static int enter = 1;
		public final static int waiting = 2;
		public final static int failed = 3;
		public final static int succeeded = 4;
	}

	public static class Mode
	{
		/**
		 * Codes for setMode; only preview hides views, so unknown and subscriber show the full
		 * form.
		 */
		public final static int unknown = 0;
		public final static int subscriber = 1;
		public final static int preview = 2;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////
	public LoginPanel(Context context)
	{
		super(context);
		setBackgroundColor(0xFF000000);
		// With both sizes at zero, the content group measures as 0x0 until doLayoutContent first
		// runs.
		m_ContentHeight=0;
		m_ContentWidth=0;

		// Define static values
		int editFontSize = Screen.isTablet() ? 20 : 16;
		int forgotPasswordFontSize = Screen.isTablet() ? 20 : 16;

		// Create content layout views
		m_ContentScrollView = new ScrollView(getContext());
		addView(m_ContentScrollView);

		// onMeasure ignores the specs it is given and reports the stored size, so the scroll view
		// sees the full form height; onLayout reruns doLayoutContent whenever the scroll view lays
		// the group out.
		m_ContentLayoutView = new ViewGroup(getContext())
		{
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				setMeasuredDimension(m_ContentWidth, m_ContentHeight);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				doLayoutContent();
			}
		};

		m_ContentScrollView.addView(m_ContentLayoutView);

		// Create background view
		mBackgroundImage = new ImageView(getContext());
		// The background is given its bitmap before it is added, so it never joins the group
		// empty.
		setupBackground(context);
		m_ContentLayoutView.addView(mBackgroundImage);

		// Create icon view
		m_IconView = new ImageView(getContext());
		m_IconView.setImageBitmap(App.appLoadingIcon);
		m_ContentLayoutView.addView(m_IconView);

		// Create edit controls
		m_UserEmailEdit = Utils.createEdit(m_ContentLayoutView, "", editFontSize, 0xFF4D4D4D, Gravity.LEFT);
		m_UserEmailEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		m_UserEmailEdit.setHint("Email address");
		m_UserEmailEdit.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.form_field));

		m_UserPasswordEdit = Utils.createEdit(m_ContentLayoutView, "", editFontSize, 0xFF4D4D4D, Gravity.LEFT);
		m_UserPasswordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		m_UserPasswordEdit.setHint("Password");
		m_UserPasswordEdit.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.form_field));
		
		// Create remember check box
		mCB = new CheckBox(getContext());
		mCB.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.checkbox_button_control));
		// Remember-me starts checked, so getUserRemember returns true until the user or
		// setUserRemember changes it.
		mCB.setChecked(true);
		m_ContentLayoutView.addView(mCB);
		
		m_RememberText = new TextButtonControl(m_ContentLayoutView, "Remember me on this device", editFontSize, 0xFFFFFFFF, Gravity.LEFT);

        // This empty view is added after the box and the text, so it sits above them and gets taps
        // across the whole row, each one flipping the box.
        m_RememberControl = new View(getContext());
        m_RememberControl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
				toggleRememberMe();
            }
        });
        m_ContentLayoutView.addView(m_RememberControl);

		// Create status label
		m_StatusLabel = Utils.createLabel(m_ContentLayoutView, "", editFontSize, 0xFFE5E5E5, Gravity.LEFT);

		// Create login button
		m_LoginButton = new ImageView(getContext());
		m_LoginButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.button_signin));
		m_ContentLayoutView.addView(m_LoginButton);

		// Create forgot password button
		m_ForgotPasswordButton = new TextButtonControl(m_ContentLayoutView, "Forgot your password?", forgotPasswordFontSize, 0xFF8DD5FF, Gravity.LEFT, true);

		// Crete error banner view
		m_ErrorBanner = new View(getContext());
		// The banner is hidden until a failed status shows it.
		m_ErrorBanner.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFF6000, 0xFFFF9c00 }));
		m_ErrorBanner.setVisibility(View.GONE);
		m_ContentLayoutView.addView(m_ErrorBanner);

		// Create error label
		m_ErrorLabel = Utils.createLabel(m_ContentLayoutView, "Email: ", editFontSize, 0xFF000000, Gravity.RIGHT);
		m_ErrorLabel.setVisibility(View.GONE);
		
		// Phones halve the fields' top and bottom padding and reuse the left padding on the right,
		// e.g. (12, 10) becomes (12, 5, 12, 5).
		if(Screen.isPhone()){
			int leftPadding = m_UserEmailEdit.getPaddingLeft();
			int topPadding = m_UserEmailEdit.getPaddingTop() / 2;
			
			m_UserEmailEdit.setPadding(leftPadding, topPadding, leftPadding, topPadding);
			m_UserPasswordEdit.setPadding(leftPadding, topPadding, leftPadding, topPadding);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Define members
	////////////////////////////////////////////////////////////////////////////////
	public ScrollView m_ContentScrollView;
	public ViewGroup m_ContentLayoutView;
	public ImageView mBackgroundImage;
	public ImageView m_IconView;
	public EditText m_UserEmailEdit;
	public EditText m_UserPasswordEdit;
	public View m_RememberControl;
	public TextButtonControl m_RememberText;
	private CheckBox mCB;
	public TextView m_StatusLabel;
	public ImageView m_LoginButton;
	public TextButtonControl m_ForgotPasswordButton;
	public View m_ErrorBanner;
	public TextView m_ErrorLabel;

	/**
	 * Picks the bitmap by the current orientation and scales it to the screen width. Both branches
	 * give height = screenWidth × bitmapHeight / bitmapWidth, e.g. 1920x1080 on a 1280 screen
	 * gives 720, and 1080x1920 on a 720 screen gives 1280.
	 */
	private void setupBackground(Context context)
	{	
		Bitmap bitmap;
		
		// Extract bitmap
		if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
			bitmap = App.appLoginbgLandscape;
		}
		else{
			bitmap = App.appLoginbgPortrait;
		}
		
		// Scale the bitmap to the screen width, keeping its aspect ratio
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int newWidth = Screen.width();
		int newHeight;

		// Resize bitmap - landscape
		if(width > height){
			double aspectRatio = (double)width/(double)height;
			newHeight = (int)(newWidth / aspectRatio);
		}
		// Resize bitmap - portrait
		else{
			double aspectRatio = (double)height/(double)width;
			newHeight = (int)(newWidth * aspectRatio);
		}
		// The helper takes the height before the width.
		Bitmap newBitmap = Utils.getResizedBitmap(bitmap, newHeight, newWidth);

		// Update background
		mBackgroundImage.setImageBitmap(newBitmap);
	}
	
	// --------------------------------------------------------------
	// @see: com.galdemex.sherbet.ui.ContentBar.onOrientationChanged()
	// @desc: Updates the background when the device is rotated.
	// --------------------------------------------------------------
	@Override
	public void onOrientationChanged(){
		super.onOrientationChanged();
		
		setupBackground(getContext());
	}

	////////////////////////////////////////////////////////////////////////////////
	// Layout control
	////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@Override
	protected void doLayout(int panelWidth, int panelHeight)
	{
		doLayoutContent();

		// Measure and layout content view controls
		m_ContentLayoutView.measure(0, 0);
		m_ContentLayoutView.layout(0, 0, m_ContentWidth, m_ContentHeight);

		// Layout scroll view controls
		m_ContentScrollView.layout(0, 0, panelWidth, panelHeight);
	}

	/**
	 * Written by doLayoutContent and read by the content group's onMeasure and by doLayout.
	 */
	int m_ContentWidth;
	int m_ContentHeight;

	/**
	 * Stacks the form vertically in a centred column from startY, using the panel's current size
	 * rather than doLayout's arguments, and records the resulting content size.
	 */
	protected void doLayoutContent()
	{
		// Calculate bounds
		int panelWidth = getWidth();
		int panelHeight = getHeight();

		// Check orientation and devicew size
		boolean orientationLandscape = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
		boolean isPhone = Screen.isPhone();
		boolean isTablet = Screen.isTablet();

		// Layout parameters
		int contentWidth = panelWidth;

		// Column width: phone landscape 1/2, phone portrait 3/4, other devices landscape 1/3 and
		// portrait 1/2, e.g. a 1200-wide tablet in landscape gets 400.
		if(isPhone){
			if(orientationLandscape)
				contentWidth = panelWidth/2;
			else
				contentWidth = panelWidth * 3/4;
		}
		else if(orientationLandscape)
			contentWidth = panelWidth/3;
			else
		contentWidth = panelWidth/2;
		int rememberHeight = Screen.ddpY(isTablet ? 50 : 40);
		int buttonsLineHeight = Screen.ddpY(isTablet ? 50 : 40);
		int bannerHeight = Screen.ddpY(50);
		int bannerGutter = Screen.ddpY(10);
		int bannerPadding = Screen.ddpY(10);

		// Control sizes and spacings
		int iconViewWidth = 0;
		int iconViewHeight = 0;
		int iconSpacing = 0;
		int emailLabelSpacing = 0;
		int emailEditWidth = contentWidth;
		int emailEditHeight = 0;
		int emailEditSpacing = 0;
		int passwordLabelSpacing = 0;
		int passwordEditWidth = contentWidth;
		int passwordEditHeight= 0;
		int passwordEditSpacing = 0;
		int rememberBoxSize = 0;
		int rememberMarginX = Screen.ddpX(10);
		int rememberTextWidth = 0;
		int rememberTextHeight = 0;
		int rememberWidth = 0;
		int rememberSpacing = 0;
		int statusLabelWidth = 0;
		int statusLabelHeight = 0;
		int statusLabelSpacing = 0;
		int loginButtonWidth = contentWidth;
		int loginButtonHeight = 0;
		int loginButtonSpacing = 0;
		int buttonsWidth = contentWidth;
		int buttonsHeight = 0;
		int buttonsGutterX = Screen.ddpX(5);
		int buttonsGutterY = 0;
		boolean buttonInline = true;

		// Measure error label
		m_ErrorLabel.measure(View.MeasureSpec.makeMeasureSpec(Math.max(panelWidth - (bannerPadding * 2), 0), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
		int errorLabelWidth = m_ErrorLabel.getMeasuredWidth();
		int errorLabelHeight = m_ErrorLabel.getMeasuredHeight();

		// Measure icon view
		m_IconView.measure(0, 0);
		iconViewWidth = m_IconView.getMeasuredWidth();
		iconViewHeight = m_IconView.getMeasuredHeight();
		iconSpacing = Screen.ddpY(isTablet ? 16 : 8);

		// Measure spacings
		emailLabelSpacing = Screen.ddpY(3);
		passwordLabelSpacing = Screen.ddpY(3);

		// Measure email edit
		m_UserEmailEdit.measure(0, 0);
		emailEditWidth = contentWidth;
		emailEditHeight = m_UserEmailEdit.getMeasuredHeight();
		emailEditSpacing = Screen.ddpY(isTablet ? 16 : 8);

		// Measure password edit
		m_UserPasswordEdit.measure(0, 0);
		passwordEditWidth = contentWidth;
		passwordEditHeight = m_UserPasswordEdit.getMeasuredHeight();
		passwordEditSpacing = 0;

		// Measure remember checkbox
		rememberBoxSize = mCB.getMeasuredWidth();
		mCB.measure(0, 0);

		// Measure remember text
		rememberMarginX = Screen.ddpX(10);
		m_RememberText.measure(0, 0);
		rememberTextWidth = m_RememberText.getMeasuredWidth();
		rememberTextHeight = m_RememberText.getMeasuredHeight();
		// The row width covers box, margin and text, so the click view laid over it spans all
		// three.
		rememberWidth = rememberBoxSize + rememberMarginX + rememberTextWidth;
		rememberSpacing = 0;

		// Measure status label
		m_StatusLabel.measure(0, 0);
		statusLabelWidth = m_StatusLabel.getMeasuredWidth();
		statusLabelHeight = m_StatusLabel.getMeasuredHeight();
		statusLabelSpacing = Screen.ddpY(5);

		// Measure login button
		loginButtonWidth = contentWidth;
		loginButtonHeight = Screen.ddpY(isTablet ? 60 : 42);
		loginButtonSpacing = 0;

		// Measure forgot password button
		m_ForgotPasswordButton.measure(0, 0);
		buttonsWidth = m_ForgotPasswordButton.getMeasuredWidth();
		buttonsHeight = buttonsLineHeight;
		// The forgot-password button stays on one line if it plus the gutter fits the column, e.g.
		// a 380 button fits a 400 column but not a 384 one; otherwise the buttons area gets a
		// second line and the sign-in button gets 10 ddp of spacing below it.
		buttonInline = contentWidth >= (buttonsWidth + buttonsGutterX);

		if(!buttonInline){
			buttonsHeight += buttonsGutterY + buttonsLineHeight;
			loginButtonSpacing = Screen.ddpY(10);
		}

		// Calculate window edges
		int contentHeight = iconViewHeight + iconSpacing + emailLabelSpacing + emailEditHeight + emailEditSpacing + passwordLabelSpacing + passwordEditHeight + passwordEditSpacing + rememberHeight + rememberSpacing + statusLabelHeight + statusLabelSpacing + loginButtonHeight + buttonsHeight;
		int startX = Math.max((panelWidth - contentWidth) / 2, 0);
		// startY is negative when the form is taller than the panel.
		int startY = (panelHeight - contentHeight) / 2;

		// Calculate content y and height
		if(startY < bannerHeight + bannerGutter){
			startY = bannerHeight + bannerGutter;
			contentHeight += startY;
		}

		// Layout background, error, and icon controls
		int x, y;

		// Layout: Background
		mBackgroundImage.layout(0, 0, panelWidth, panelHeight);

		// Layout: Error banner
		m_ErrorBanner.layout(0, 0, panelWidth, bannerHeight);

		// Layout error label
		x = (panelWidth - errorLabelWidth) / 2;
		y = (bannerHeight - errorLabelHeight) / 2;
		m_ErrorLabel.layout(x, y, x + errorLabelWidth, y + errorLabelHeight);

		// Layout: Icon view
		x = startX;
		y = startY;
		// Phones put the icon at the top of the column; other devices pin it 50 ddp from the left
		// at the very top, yet y still advances by the icon height, so its space in the column is
		// kept.
		if(Screen.isPhone()){
			m_IconView.layout(x, y, x + iconViewWidth, y + iconViewHeight);
		}
		else{
			int iconX = Screen.ddpX(50);
			m_IconView.layout(iconX, 0, iconX + iconViewWidth, iconViewHeight);
		}
		y += iconViewHeight + iconSpacing;

		// Layout controls
		// Layout: Email edit
		x = startX;
		m_UserEmailEdit.layout(x, y, x + emailEditWidth, y + emailEditHeight);
		y += emailEditHeight + emailEditSpacing;

		// Layout: Password edit
		x = startX;
		m_UserPasswordEdit.layout(x, y, x + passwordEditWidth, y + passwordEditHeight);
		y += passwordEditHeight + passwordEditSpacing;

		// Layout: Remember checkbox		
		x = startX;
		m_RememberControl.layout(x, y, x + rememberWidth, y + rememberHeight);
		
		// The box is bottom-aligned in the row, e.g. a 40 row with a 32 box puts its top 8 below
		// the row top; the text below is aligned the same way.
		int rememberY = y + ((rememberHeight - rememberBoxSize));
		mCB.layout(x, rememberY, x + rememberBoxSize, rememberY + rememberBoxSize);
		x += rememberBoxSize + rememberMarginX;

		rememberY = y + ((rememberHeight - rememberTextHeight));
		m_RememberText.layout(x, rememberY, x + rememberTextWidth, rememberY + rememberTextHeight);
		x += rememberTextWidth;
		y += rememberHeight;

		// Layout: Satus label
		x = startX;
		m_StatusLabel.layout(x, y, x + statusLabelWidth, y + statusLabelHeight);
		y += statusLabelHeight + statusLabelSpacing;

		// Layout: Sign In button
		x = startX;
		m_LoginButton.layout(x, y, x + loginButtonWidth, y + loginButtonHeight);
		y += loginButtonHeight + loginButtonSpacing;

		// Layout: Forgot password button
		x = startX;
		// The button gets one line's height, while y advances by buttonsHeight, which is two lines
		// when it does not fit inline.
		m_ForgotPasswordButton.layout(x, y, x + buttonsWidth, y + buttonsLineHeight);

		y += buttonsHeight;

		// Update the content bounds
		m_ContentWidth = Math.max(panelWidth, 0);
		// The content is at least the panel's height, so the scroll view is filled, and taller
		// when the stack runs past it, e.g. a stack ending at 750 on a 600 panel can scroll by
		// 150.
		m_ContentHeight = Math.max(panelHeight, y);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Maintain status control
	////////////////////////////////////////////////////////////////////////////////
	public int m_Status = Status.unknown;

	public int getStatus()
	{
		return m_Status;
	}

	public void setStatus(int status)
	{
		// Setting the same code again does nothing; call acknowledgeStatus to refresh.
		if (m_Status != status)
		{
			m_Status = status;
			acknowledgeStatus();
		}
	}

	protected void acknowledgeStatus()
	{
		String statusText = "";
		String errorText = "";

		switch (m_Status)
		{
			// Status.unknown
			case Status.unknown:
			break;

			// Status.enter
			case Status.enter:
			break;

			// Status.waiting
			case Status.waiting:
				statusText = "Please Wait...";
			break;

			// Status.failed
			case Status.failed:
				errorText = "Incorrect email/password";
			break;

			// Status.succeeded
			case Status.succeeded:
				statusText = "Sign In Succeeded";
			break;
		}

		m_StatusLabel.setText(statusText);
		m_ErrorLabel.setText(errorText);
		// Only failed shows the banner and error label; every other code hides them.
		m_ErrorLabel.setVisibility((m_Status == Status.failed) ? View.VISIBLE : View.GONE);
		m_ErrorBanner.setVisibility((m_Status == Status.failed) ? View.VISIBLE : View.GONE);
		// The sign-in image is disabled while waiting and after success.
		m_LoginButton.setEnabled((m_Status != Status.waiting) && (m_Status != Status.succeeded));
		// The banner sits at the top of the scrolled content, so the view scrolls back to show it.
		if (m_Status == Status.failed) m_ContentScrollView.scrollTo(0, 0);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Maintain mode control
	////////////////////////////////////////////////////////////////////////////////
	public int m_Mode = Mode.unknown;

	public int getMode()
	{
		return m_Mode;
	}

	public void setMode(int mode)
	{
		if (m_Mode != mode)
		{
			m_Mode = mode;
			acknowledgeMode();
		}
	}

	/**
	 * Preview hides the password, the box, its text, the click view and the forgot-password
	 * button. doLayoutContent does not check visibility, so the hidden rows keep their space.
	 */
	protected void acknowledgeMode()
	{
		m_UserPasswordEdit.setVisibility((m_Mode != Mode.preview) ? View.VISIBLE : View.GONE);
		mCB.setVisibility((m_Mode != Mode.preview) ? View.VISIBLE : View.GONE);
		m_RememberText.setVisibility((m_Mode != Mode.preview) ? View.VISIBLE : View.GONE);
		m_RememberControl.setVisibility((m_Mode != Mode.preview) ? View.VISIBLE : View.GONE);
		m_ForgotPasswordButton.setVisibility((m_Mode == Mode.preview) ? View.GONE : View.VISIBLE);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Maintain user control
	////////////////////////////////////////////////////////////////////////////////
	public boolean getUserRemember()
	{
		return mCB.isChecked();
	}

	public void setUserRemember(boolean value)
	{
		mCB.setChecked(value);
	}
	
	protected void toggleRememberMe()
	{
		// Used by the remember row's click view; it flips the same check box that getUserRemember
		// reads.
		mCB.setChecked(!mCB.isChecked());
	}
}
