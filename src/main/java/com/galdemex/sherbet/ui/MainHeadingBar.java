/*
 * Draws the top heading strip: the app icon, a bitrate indicator, and either Settings | Sign Out /
 * Sign In text buttons on tablets or a remaining/total time label on phones. While active, it
 * listens to SherbetData, laying out again on status changes or a successful re-login, and to the
 * player singleton, whose callbacks are moved to the UI thread to update bitrate and time.
 * doLayout chooses one of three arrangements from the tablet flag, m_Shrunk and m_Orientation. It
 * shows Sign Out or Sign In depending on whether the user is a subscriber and lays the other out
 * at zero size. All touches on the bar are consumed.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.BitrateControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

public class MainHeadingBar extends ContentBar
{
	//------------------------------------------------------------------------------------------
	public static final int GutterW = 20;
	public static final int GutterH = 5;
	/**
	 * ContentHeight() returns 75 on tablets and 60 on phones.
	 */
	public static final int ContentHeightPhone = 60;
	public static final int ContentHeightTablet = 75;
	public static final int	ButtonHeight = 42;
	public static final int ButtonTextSizePhone = 14;
	public static final int ButtonTextSizeTablet = 16;
	public static final int	ButtonTextColor = 0xff666666;

	//------------------------------------------------------------------------------------------
	public static int ContentHeight()
	{
		return (Screen.isTablet() ? ContentHeightTablet : ContentHeightPhone);
	}

	public static int ButtonTextSize()
	{
		return (Screen.isTablet() ? ButtonTextSizeTablet : ButtonTextSizePhone);
	}
	
	//------------------------------------------------------------------------------------------
	protected ImageView     		m_IconView = null;
	/**
	 * Starts disabled. Only enablePlayerBitrate and updatePlayerBitrate turn it on, based on
	 * whether the player is streaming.
	 */
	protected BitrateControl		m_PlayerBitrate = null;
	protected TextButtonControl		m_SettingsButton = null;
	/**
	 * Created on tablets only. onShrunkChanged hides it in shrunk landscape.
	 */
	protected TextView				m_ButtonSplitterView = null;
	protected TextButtonControl		m_LogoutButton = null;
	protected TextButtonControl		m_LoginLurkerButton = null;
	/**
	 * Created on phones only, so it is null on tablets. Every use checks for null.
	 */
	protected TextView				m_PlayerTimeLabel = null;

	//------------------------------------------------------------------------------------------
    public MainHeadingBar(Context context)
    {
    	super(context);

    	setBackgroundColor(Color.BLACK);
		m_IconView = new ImageView(context);
		m_IconView.setImageBitmap(App.appMainIcon);
		addView(m_IconView);

		m_PlayerBitrate = new BitrateControl(context);
		m_PlayerBitrate.setContentHAlignment(2);
		m_PlayerBitrate.setEnabled(false);					// Disable bitrate icons until player has content.
		addView(m_PlayerBitrate);
		
		// Whether each control is created depends on this branch. Later code tests the fields for
		// null instead of calling Screen.isTablet again.
		if (Screen.isTablet())
		{
			m_SettingsButton = new TextButtonControl(this, "Settings", ButtonTextSize(), ButtonTextColor, Font.Style.Medium);
			m_ButtonSplitterView = Utils.createLabel(this, " | ", ButtonTextSize(), ButtonTextColor, Gravity.RIGHT);
			m_LogoutButton = new TextButtonControl(this, "Sign Out", ButtonTextSize(), ButtonTextColor, Font.Style.Medium);
			m_LoginLurkerButton = new TextButtonControl(this, "Sign In", ButtonTextSize(), ButtonTextColor, Font.Style.Medium);
		}
		else
		{
			m_PlayerTimeLabel = Utils.createLabel(this, "", ButtonTextSize(), ButtonTextColor, Font.Style.Medium);
			// Gives the label initial text right away, for example "00:00 / 00:00" when no player
			// exists yet.
			updatePlayerTime();
		}
    }

    //------------------------------------------------------------------------------------------
    public void activate()
    {
    	super.activate();

    	// SherbetData is used here without a null check, but the player listener is added only if
    	// the player singleton exists at activation time.
    	SherbetData.getInstance().addListener(sherbetDataListener);

    	if (SherbetPlayerControl.getInstance() != null)
    	{
    		SherbetPlayerControl.getInstance().addListener(m_MovePlayerListener);
    	}
    }

    //------------------------------------------------------------------------------------------
    public void deactivate()
    {
    	super.deactivate();

    	SherbetData.getInstance().removeListener(sherbetDataListener);

    	if (SherbetPlayerControl.getInstance() != null)
    	{
    		SherbetPlayerControl.getInstance().removeListener(m_MovePlayerListener);
    	}
    }

    //------------------------------------------------------------------------------------------
    protected void doLayout(int w, int h)
    {
    	SherbetData   		sherbetData = SherbetData.getInstance();

		// Decides which one of Sign Out and Sign In receives a real layout rectangle in every
		// arrangement below.
		boolean passedLoginKeys = sherbetData.isSubscriberUser();

		// ----------------------------------------------------------------
        int iconW = 0;
        int iconH = 0;
        int statusW = 0;
        int statusH = 0;
        int timeW = 0;
        int timeH = 0;
        int splitterW = 0;
        int splitterH = 0;
        int logoutW = 0;
        int logoutH = 0;
        int loginLurkerW = 0;
        int loginLurkerH = 0;
        int bitrateW = 0;
        int bitrateH = 0;

        // Each child is measured with unconstrained specs. A control that is absent keeps width
        // and height 0, so the layout arithmetic that follows subtracts nothing for it.
        m_IconView.measure(0, 0);
        iconW = m_IconView.getMeasuredWidth();
        iconH = m_IconView.getMeasuredHeight();

        m_PlayerBitrate.measure(0, 0);
        bitrateW = m_PlayerBitrate.getMeasuredWidth();
        bitrateH = m_PlayerBitrate.getMeasuredHeight();

        if (m_SettingsButton != null)
        {
            m_SettingsButton.measure(0, 0);
            statusW = m_SettingsButton.getMeasuredWidth();
            statusH = m_SettingsButton.getMeasuredHeight();
        }

        if (m_ButtonSplitterView != null)
        {
	        m_ButtonSplitterView.measure(0, 0);
	        splitterW = m_ButtonSplitterView.getMeasuredWidth();
	        splitterH = m_ButtonSplitterView.getMeasuredHeight();
         }

        if (m_LogoutButton != null)
        {
	        m_LogoutButton.measure(0, 0);
	        logoutW = m_LogoutButton.getMeasuredWidth();
	        logoutH = m_LogoutButton.getMeasuredHeight();
        }

        if (m_LoginLurkerButton != null)
        {
	        m_LoginLurkerButton.measure(0, 0);
	        loginLurkerW = m_LoginLurkerButton.getMeasuredWidth();
	        loginLurkerH = m_LoginLurkerButton.getMeasuredHeight();
        }

        if (m_PlayerTimeLabel != null)
        {
	        m_PlayerTimeLabel.measure(0, 0);
	        timeW = m_PlayerTimeLabel.getMeasuredWidth();
	        timeH = m_PlayerTimeLabel.getMeasuredHeight();
        }

        // The content box is inset by one gutter on each side. Example: w=1000, h=75 with gutters
        // of 20 and 5 give origin (20,5), w_=960 and h_=65.
        int gutterX = Screen.ddpX(GutterW);
        int gutterY = Screen.ddpY(GutterH);

        int x = gutterX;
        int y = gutterY;
        int w_ = w - gutterX*2;
        int h_ = h - gutterY*2;

        // The button row is as tall as the tallest of Settings, Sign Out, Sign In and the
        // splitter, and never shorter than ddpY(ButtonHeight). The time label and the bitrate
        // control do not count.
        int buttonH = Math.max(Math.max(Math.max(statusH, Math.max(logoutH, loginLurkerH)), splitterH), Screen.ddpY(ButtonHeight));
        
        // -----------  layout
        if ((Screen.isTablet()) && (m_Shrunk) && (m_Orientation == Configuration.ORIENTATION_LANDSCAPE))
        {
        	// ----------------------------------------------
        	//  buttons, bitrate and time along the bottom row
        	// ----------------------------------------------

        	if (m_SettingsButton != null)
        	{	
        		// In shrunk tablet landscape, Settings sits at the left of a bottom row of height
        		// buttonH, and the active sign button is right-aligned in the same row.
        		m_SettingsButton.layout(x, y+h_-buttonH, x+statusW, y+h_);
        	}

        	if (m_LogoutButton != null)
        	{
	        	if (passedLoginKeys)
				{
	        		m_LogoutButton.layout(x + w_ - logoutW, y+h_-buttonH, x + w_, y+h_);
	        	}
	        	else
	        	{
	        		// A zero rectangle hides the inactive button without changing its visibility.
	        		m_LogoutButton.layout(0, 0, 0, 0);
	        	}
        	}

        	if (m_LoginLurkerButton != null)
        	{
	        	if (passedLoginKeys)
				{
	        		m_LoginLurkerButton.layout(0, 0, 0, 0);
	        	}
	        	else
				{
	        		m_LoginLurkerButton.layout(x + w_ - loginLurkerW, y+h_-buttonH, x + w_, y+h_);
	        	}
        	}

        	if (m_ButtonSplitterView != null)
        	{
	        	// The splitter collapses in this layout, which matches onShrunkChanged setting it
	        	// to GONE.
	        	m_ButtonSplitterView.layout(0, 0, 0, 0);
        	}

        	if (m_PlayerTimeLabel != null)
        	{
        		int timeY = y+h_-buttonH + (buttonH-timeH)/2;
	        	m_PlayerTimeLabel.layout(x + w_ - timeW, timeY, x + w_, timeY+timeH);
        	}
        	// The bitrate control is centred horizontally in the content box and vertically on the
        	// button row.
        	int bitrateX = x + (w_-bitrateW)/2;
        	int bitrateY = y+h_-buttonH + (buttonH-bitrateH)/2;
        	m_PlayerBitrate.layout(bitrateX, bitrateY, bitrateX+bitrateW, bitrateY+bitrateH);

        	// While animating, the icon sits just above the button row or at the vertical centre,
        	// whichever is lower. Otherwise it always sits just above the row.
        	int y_ = Math.max(h_-(buttonH+iconH), (h_-iconH)/2);

			if (!m_Animating)
			{
				y_ = h_-(buttonH+iconH);
			}

			m_IconView.layout(x, y_, x + iconW, y_+iconH);
			y += iconH + GutterH;
			h_ -= (iconH + GutterH);
        }
		else
		{
			// In unshrunk landscape, everything shares one vertically centred row: the icon at the
			// left, the bitrate control in the middle, and the other controls stacked leftward
			// from the right edge. Example: x=20, w_=960 puts the start at 980. A 100-wide Sign
			// Out then takes 880..980, a 20-wide splitter 860..880, and an 80-wide Settings
			// 780..860.
			if (m_Orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				int y_ = y + (h_ - iconH)/2;

				m_IconView.layout(x, y_, x+iconW, y_+iconH);
				int bitrateX = x + (w_-bitrateW)/2;
				int bitrateY = y + (h_-bitrateH)/2;
				m_PlayerBitrate.layout(bitrateX, bitrateY, bitrateX+bitrateW, bitrateY+bitrateH);
				int buttonY = y + (h_-buttonH)/2;
				x += w_;
				if (m_LogoutButton != null)
				{
					if (passedLoginKeys)
					{
						x -= logoutW;
						m_LogoutButton.layout(x, buttonY, x+logoutW, buttonY+buttonH);
					}
					else
					{
		        		// The inactive button gets no width, so x does not move for it.
		        		m_LogoutButton.layout(0, 0, 0, 0);
					}
				}

				if (m_LoginLurkerButton != null)
				{
					if (passedLoginKeys)
					{
		        		m_LoginLurkerButton.layout(0, 0, 0, 0);
					}
					else
					{
						x -= loginLurkerW;
						m_LoginLurkerButton.layout(x, buttonY, x+loginLurkerW, buttonY+buttonH);
					}
				}

				if (m_ButtonSplitterView != null)
				{
					x -= splitterW;
					int splitterY = y + (h_-splitterH)/2;
					m_ButtonSplitterView.layout(x, splitterY, x+splitterW, splitterY+splitterH);
				}

				if (m_SettingsButton != null)
				{
					x -= statusW;
					m_SettingsButton.layout(x, buttonY, x+statusW, buttonY+buttonH);
				}

				if (m_PlayerTimeLabel != null)
				{
					x -= timeW;
					int timeY = y + (h_-timeH)/2;
					m_PlayerTimeLabel.layout(x, timeY, x+timeW, timeY+timeH);
				}
			}
			else
			{
				// In portrait, the icon, bitrate control, splitter and time label are centred on
				// the bottom button row. Example: y=5, h_=65, buttonH=42 and iconH=30 give
				// iconY=34, so the icon spans 34..64 and its centre, 49, is the centre of the row
				// 28..70.
				int iconY = y + h_-(buttonH+iconH)/2;
				m_IconView.layout(x, iconY, x+iconW, iconY+iconH);
				int bitrateX = x + (w_-bitrateW)/2;
				int bitrateY = y + h_-(buttonH+bitrateH)/2;
				m_PlayerBitrate.layout(bitrateX, bitrateY, bitrateX+bitrateW, bitrateY+bitrateH);
				x += w_;

				if (m_LogoutButton != null)
				{
					if (passedLoginKeys)
					{
						x -= logoutW;
						// The buttons fill the bottom buttonH pixels of the content box.
						m_LogoutButton.layout(x, y + h_-buttonH, x+logoutW, y+h_);
					}
					else
					{
		        		m_LogoutButton.layout(0, 0, 0, 0);
					}
				}

				if (m_LoginLurkerButton != null)
				{
					if (passedLoginKeys)
					{
		        		m_LoginLurkerButton.layout(0, 0, 0, 0);
					}
					else
					{
						x -= loginLurkerW;
						m_LoginLurkerButton.layout(x, y + h_-buttonH, x+loginLurkerW, y+h_);
					}
				}

				if (m_ButtonSplitterView != null)
				{
					x -= splitterW;
					int splitterY = y + h_-(buttonH+splitterH)/2;
					m_ButtonSplitterView.layout(x, splitterY, x+splitterW, splitterY+splitterH);
				}

				if (m_SettingsButton != null)
				{
					x -= statusW;
					m_SettingsButton.layout(x, y + h_-buttonH, x+statusW, y+h_);
				}

				if (m_PlayerTimeLabel != null)
				{
					x -= timeW;
					int timeY = y + h_-(buttonH+timeH)/2;
					m_PlayerTimeLabel.layout(x, timeY, x+timeW, timeY+timeH);
				}
			}
		}
    }

	//------------------------------------------------------------------------------------------
	public void onOrientationChanged()
	{
		super.onOrientationChanged();
	}

	//------------------------------------------------------------------------------------------
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Returning true consumes every touch on the bar, so touches on its empty areas are not
		// passed on to its parent.
		return true;
	}

	//------------------------------------------------------------------------------------------
	public void onShrunkChanged()
	{
        // Uses the same condition doLayout uses for the bottom-row arrangement, so the splitter is
        // GONE exactly when that arrangement is active.
        if (m_ButtonSplitterView != null)
        {
        	m_ButtonSplitterView.setVisibility(((Screen.isTablet()) && (m_Shrunk) && (m_Orientation == Configuration.ORIENTATION_LANDSCAPE))? GONE : VISIBLE);
        }
	}
	
    //------------------------------------------------------------------------------------------
    // Content Listener Callbacks
    //------------------------------------------------------------------------------------------
    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener()
    {
    	@Override
    	public void onStatusChanged()
    	{
    		// The sign-in/sign-out choice in doLayout(int, int) reads SherbetData, so status
    		// changes trigger a layout pass.
    		doLayout();
    	}
    	
    	@Override
		public void onUserReLogin()
    	{
    		// Layout runs again only when the re-login succeeded.
    		if (SherbetData.getInstance().getLoggingUserSucceeded())
    		{
    			doLayout();
    		}
		}   		
    };
    
    //------------------------------------------------------------------------------------------
    // Move Player Callback Changes
    //------------------------------------------------------------------------------------------
    private MovePlayerControl.Listener m_MovePlayerListener = new MovePlayerControl.Listener()
    {
    	//------------------------------------------------------------------------------------------
    	@Override
    	public void onStatusChanged()
    	{
    		// Player callbacks are moved to the UI thread because they change views and may
    		// trigger layout.
    		Utils.runOnUiThread(MainHeadingBar.this, new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// Status changes check streaming again to enable or disable the bitrate icons,
    				// and refresh the time label.
    				enablePlayerBitrate();
    				updatePlayerTime();
    			}    			
    		});
    	}
    	
    	//------------------------------------------------------------------------------------------
    	@Override
    	public void onBitrateChanged()
    	{
    		Utils.runOnUiThread(MainHeadingBar.this, new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				updatePlayerBitrate();
    			}    			
    		});
    	}
    	
    	//------------------------------------------------------------------------------------------
    	@Override
    	public void onCurrentPosition()
    	{
    		Utils.runOnUiThread(MainHeadingBar.this, new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				updatePlayerTime();
    			}    			
    		});
    	}
    };

    //------------------------------------------------------------------------------------------
    protected void updatePlayerBitrate()
	{
		// Pushes the current and maximum available bitrates. This method only turns the control on
		// once streaming starts; turning it off happens in enablePlayerBitrate.
		SherbetPlayerControl player = SherbetPlayerControl.getInstance();

		m_PlayerBitrate.setBitrates(player.getBitrate(), player.getMaxAvailBitrate());

		if ((!m_PlayerBitrate.getEnabled()) && (player.isStreaming()))
		{
			m_PlayerBitrate.setEnabled(true);
		}
	}

    //------------------------------------------------------------------------------------------
    protected void enablePlayerBitrate()
	{
    	m_PlayerBitrate.setEnabled(SherbetPlayerControl.getInstance().isStreaming());
	}

    //------------------------------------------------------------------------------------------
    protected void updatePlayerTime()
	{
		// Runs on phones only, because the label is null on tablets.
		if (m_PlayerTimeLabel != null)
		{
			String mpcText = "";
			if (SherbetPlayerControl.getInstance() == null)
			{
				mpcText = "00:00 / 00:00";
			}
			else
			{
				long assetStartTime  = SherbetPlayerControl.getInstance().getAssetStartTime();
				long assetStopTime   = SherbetPlayerControl.getInstance().getAssetStopTime();
				long assetPositionMs = SherbetPlayerControl.getInstance().getPosition();

				// Player times are in milliseconds and are converted to whole seconds.
				long assetLength = (assetStopTime - assetStartTime)/1000L;     // in seconds
				long assetTime   = (assetStartTime <= assetPositionMs) ? (assetPositionMs - assetStartTime)/1000L : 0;     // in seconds

				assetTime   = Math.min(assetLength, assetTime);
				// Remaining time is clamped to the range 0..assetLength. Example: start 10000,
				// stop 3610000 and position 1810000 give length 3600 and remaining 1800. Because
				// the length is at least 3600, includeHours is true and both values are formatted
				// with hours.
				long assetRemaining = (assetPositionMs < assetStopTime) ? (assetStopTime - assetPositionMs)/1000L : 0;     // in seconds
				assetRemaining = Math.min(assetLength, assetRemaining);

				// When the player is not streaming or the length is 0, the text stays empty and
				// the label is blanked.
				if ((SherbetPlayerControl.getInstance().isStreaming()) && (0 < assetLength))
				{
					boolean includeHours = ((3600L <= assetLength) || (3600L <= assetRemaining));
					mpcText = String.format("%s / %s", Utils.formatTimeInterval(assetRemaining, includeHours), Utils.formatTimeInterval(assetLength, includeHours));
				}
			}
			// The label is updated only when its text changes. The widths before and after are
			// compared so that a layout pass is requested only when the label's width changes, not
			// on every position tick.
			if ((mpcText.contentEquals(m_PlayerTimeLabel.getText())) == false)
			{
				int beforeLen = m_PlayerTimeLabel.getMeasuredWidth();

				m_PlayerTimeLabel.setText(mpcText);
				m_PlayerTimeLabel.measure(0, 0);
				int afterLen = m_PlayerTimeLabel.getMeasuredWidth();

				if (beforeLen != afterLen)
				{
					requestLayout();
				}
			}
		}
	}
}
