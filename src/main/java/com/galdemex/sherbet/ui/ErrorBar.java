/*
 * Shows player errors in a strip that starts hidden: a gradient bar with a right-aligned message
 * label and a close button, plus a separate scrolling panel for the detail message. While active,
 * the bar listens to the player singleton. Each error-state callback is moved to the UI thread,
 * where updateErrorContent hides everything, reads the current error, and, unless it is a success
 * code, shows a message chosen from the error code and its detail code. Tapping the message
 * toggles the detail panel, and the close button hides both. The constructor never attaches the
 * detail panel to the bar; detail() hands it out so a parent can host it.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evbevio.apsdk.PlayerDelegate;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

public class ErrorBar extends ContentBar
{
	/**
	 * Passed through Screen.ddpX and used as the minimum width of the close button.
	 */
	public static final int			ContentHeight = 42;

	//------------------------------------------------------------------------------------------
	protected ImageButtonControl	m_Close = null;
	protected TextView				m_Text = null;
	/**
	 * Created in the constructor but not added as a child of the bar; detail() exposes it, and
	 * closeBar and toggleDetail manage its visibility.
	 */
	protected ErrorScrollView		m_Detail = null;

	//------------------------------------------------------------------------------------------
	public static class ErrorScrollView extends ScrollView
	{
		protected TextView 					m_View = null;
		
		//------------------------------------------------------------------------------------------
		public ErrorScrollView(Context context) 
		{
			super(context);

			m_View = Utils.createLabel(this, "", 20, Color.WHITE, Gravity.LEFT, false);
			setBackgroundColor(0xffE18A00);
		}
		
		public void setText(String text)
		{
			m_View.setText(text);
		}

		/**
		 * The parent's bounds are ignored. A measure spec of 0 is UNSPECIFIED with size 0, so the
		 * label takes its natural width and height and is pinned at the top-left. Long lines are
		 * therefore not wrapped to the panel width.
		 */
		protected void onLayout(boolean isChanged, int x, int y, int w, int h) 
		{
			m_View.measure(0, 0);
			int vw = m_View.getMeasuredWidth();
			int vh = m_View.getMeasuredHeight();
			
			m_View.layout(0, 0, vw, vh);
		}
	};

    //------------------------------------------------------------------------------------------
    protected final static int[]    gradientBgColors = new int[] { 0xffE46E00, 0xffE18A00 };
    protected final static int		ErrorFontSize = 18;
    protected final static int		ErrorTextColor = 0xff3f3f3f;

    //------------------------------------------------------------------------------------------
    public ErrorBar(Context context)
    {
    	super(context);

		// Left-to-right gradient background.
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientBgColors));

		m_Text = Utils.createLabel(this, "", ErrorFontSize, ErrorTextColor, Gravity.RIGHT);
		m_Close = new ImageButtonControl(this, R.drawable.search_icon_clear);
		
		// The bar stays hidden until showError is called or updateErrorContent sees a non-success
		// error.
		setVisibility(GONE);

		m_Detail = new ErrorScrollView(context);
		m_Detail.setVisibility(GONE);
		
		m_Close.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				closeBar();
			}			
		});
		
		m_Text.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				toggleDetail();
			}
		});
    }

    //------------------------------------------------------------------------------------------
    public void showError(String error)
    {
    	// closeBar runs first so a detail panel left open by an earlier error is hidden. The
    	// detail text is then cleared, so toggling shows an empty panel for errors given here.
    	closeBar();
    	
    	setVisibility(VISIBLE);
    	m_Text.setText(error);
    	m_Detail.setText("");
    }
    
    /**
     * The leftmost h pixels are reserved as a square gap, the close button takes the right end,
     * and the label fills the rest. Example: w=400, h=50, close measured at 30 and ddpX(42)=60
     * give closeW=60 and w=350 after the gap, so textW=290. The label spans 50..340, and if its
     * height is 30 it sits at y=10. The close button spans 340..400 at full height.
     */
    protected void doLayout(int w, int h)
    {
    	int closeW = 0;
    	int textW = 0;
    	int textH = 0;

    	int x = 0;
        int y = 0;
         
        x = h;
        w -= h;
        
        m_Close.measure(0, 0);
        closeW = Math.max(m_Close.getMeasuredWidth(), Screen.ddpX(ContentHeight));
    	textW = w - closeW;
        // The label may measure narrower than textW (AT_MOST), but it is laid out across the full
        // textW so the right gravity aligns it against the close button. Its height is
        // unconstrained here and is clipped to h on the next line.
        m_Text.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
    	textH = Math.min(m_Text.getMeasuredHeight(), h);
        y = (h - textH)/2;
        m_Text.layout(x, y, x+textW, y+textH);
        x += textW;
        w -= textW;
        m_Close.layout(x, 0, x+closeW, h);
        x += closeW;
        w -= closeW;
    }

    public ErrorScrollView detail()
    {
    	return m_Detail;
    }
    
    //------------------------------------------------------------------------------------------
    public void activate()
    {
    	super.activate();

		if (SherbetPlayerControl.getInstance() != null)
		{
			SherbetPlayerControl.getInstance().addListener(m_MovePlayerListener);
		}
   }

    //------------------------------------------------------------------------------------------
    public void deactivate()
    {
    	super.deactivate();

		if (SherbetPlayerControl.getInstance() != null)
		{
			SherbetPlayerControl.getInstance().removeListener(m_MovePlayerListener);
		}
    }

    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    protected void toggleDetail()
    {
    	// The panel is raised in its parent's z-order before being shown, so it draws over its
    	// siblings.
    	m_Detail.bringToFront();
    	m_Detail.setVisibility((m_Detail.getVisibility() == VISIBLE) ? GONE : VISIBLE);
    }
 
    //------------------------------------------------------------------------------------------
    protected void closeBar()
    {
    	setVisibility(GONE);
    	m_Detail.setVisibility(GONE);
    }
    
    //------------------------------------------------------------------------------------------
    // Move Player Callback Changes
    //------------------------------------------------------------------------------------------
    private MovePlayerControl.Listener m_MovePlayerListener = new MovePlayerControl.Listener()
    {
    	//------------------------------------------------------------------------------------------
    	@Override
    	public void onErrorStateChanged()
    	{
    		// updateErrorContent changes views, which Android allows only on the UI thread, so the
    		// callback posts it through Utils.runOnUiThread.
    		Utils.runOnUiThread(ErrorBar.this, new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				updateErrorContent();
    			}    			
    		});
    	}
    };

	//------------------------------------------------------------------------------------------
	protected void updateErrorContent()
	{
		SherbetPlayerControl sherbetPlayerControl = SherbetPlayerControl.getInstance();

		// Hiding first means a cleared error (no player, no error or a success code) leaves the
		// bar and the detail panel hidden.
		closeBar();

		if (sherbetPlayerControl == null)
			return;

		MovePlayerControl.Error error = sherbetPlayerControl.getError();

		if (error == null)
			return;

		// The top-level code and, in the nested switches, the detail code are both mapped through
		// the same MoveErrors lookup.
		PlayerDelegate.MoveErrors moveErrorCode = PlayerDelegate.MoveErrors.getByValue(error.getCode());

		if (moveErrorCode != PlayerDelegate.MoveErrors.MoveError_Success)
		{
			setVisibility(VISIBLE);

			// This generic text is kept for any top-level code that no case below matches.
			String errorPrefix = "An error has occurred.";
			// Always appended to the message. For example, code 5 with detail 12 gives "  Error
			// code: 5-12".
			String errorSuffix = String.format("  Error code: %d-%d", error.getCode(), error.getDetailCode());

			switch (moveErrorCode)
			{
				case MoveError_BadMedia:
				{
					switch (PlayerDelegate.MoveErrors.getByValue(error.getDetailCode()))
					{
						case MoveError_Unsupported_FutureQvt:
							errorPrefix = "This live program has not yet aired. Please try again in a few minutes.";
							break;
						default:
							errorPrefix = "A problem with the video media is preventing playback. Please wait while the issue is being resolved.";
							break;
					}
					break;
				}
				case MoveError_GeoRestriction:
				{
					errorPrefix = "The content is unavailable in your location. Please contact customer support.";
					break;
				}
				case MoveError_TimeRestriction:
				{
					errorPrefix = "The content is unavailable for playback. Please try to play a different selection.";
					break;
				}
				case MoveError_UnauthorizedMedia:
				{
					switch (PlayerDelegate.MoveErrors.getByValue(error.getDetailCode()))
					{
						case MoveError_GeoRestricted:
							errorPrefix = "The content is unavailable in your location. Please contact customer support.";
							break;
						default:
							errorPrefix = "The content was not authorized for playback. Please contact customer support.";
							break;
					}
					break;
				}
				case MoveError_UnsupportedMedia:
				{
					errorPrefix = "The media is unavailable for playback. Please try to play a different selection.";
					break;
				}
				case MoveError_MediaExecution:
				{
					errorPrefix = "A problem with the video service is preventing playback. Please try your selection again or contact customer support.";
					break;
				}
				case MoveError_Server:
				{
					switch (PlayerDelegate.MoveErrors.getByValue(error.getDetailCode()))
					{
						case MoveError_QVTNotFound:
						case MoveError_QMXNotFound:
							errorPrefix = "Content is missing on the server. Please contact customer support.";
							break;
						case MoveError_CannotContactHomeDevice:
							errorPrefix = "Cannot contact your home device to retrieve content. Please make sure your home device is connected to the Internet.";
							break;
						default:
							errorPrefix = "A server error is preventing playback. Please wait while the issue is being resolved.";
							break;
					}
					break;
				}
				case MoveError_Network:
				{
					switch (PlayerDelegate.MoveErrors.getByValue(error.getDetailCode()))
					{
						case MoveError_QVTLoadFailed:
						case MoveError_QVTHashVerificationFailed:
						case MoveError_QVTParseFailed:
						case MoveError_QVTClipURLNotLoaded:
						case MoveError_QVTUnavailable:
						case MoveError_QMXUnavailable:
						case MoveError_BadQVTURL:
							errorPrefix = "An invalid server response is preventing playback. Please wait while the issue is being resolved.";
							break;
						default:
							errorPrefix = "A network problem is preventing playback. Please check the network cabling, or wireless router. Otherwise, contact your Internet Service Provider.";
							break;
					}
					break;
				}
				// External and Init errors share one detail-code mapping.
				case MoveError_External:
				case MoveError_Init:
					switch (PlayerDelegate.MoveErrors.getByValue(error.getDetailCode()))
					{
						case MoveError_UnsupportedPlatform:
							errorPrefix = "The platform is not supported. Please consult minimum requirements documentation.";
							break;
						case MoveError_OldVideoDriver:
							errorPrefix = "Your computer's video card is old resulting in poor video quality. Please consider upgrading the card or its software/driver.";
							break;
						case MoveError_BadVideoDriver:
							errorPrefix = "A problem with your video card will result in poor video quality. Please update your video card's software/driver.";
							break;
						case MoveError_Network_NoValidIPAddress:
							errorPrefix = "A problem has occurred during player initialization. Please check your network and try again.";
							break;
						case MoveError_DrmDeviceRooted:
							errorPrefix = "An internal problem has occurred during initialization your device has been rooted.";
							break;
						default:
							errorPrefix = "A problem has occurred during player initialization. Please try playing the selection again.";
							break;
					}
					break;
				case MoveError_Internal:
					errorPrefix = "An internal problem has occurred during playback. Please restart application or device.";
					break;
			}

			// The label shows the chosen text plus the code suffix. The player's detail message
			// goes into the scroll panel, which opens when the label is tapped.
			m_Text.setText(errorPrefix + errorSuffix);
			m_Detail.setText(error.getDetailMessage());
		}
	}

}
