/*
 * Shows startup progress or a startup message on a panel, driven by the integer Status codes. A
 * caller passes a code to setStatus, and acknowledgeStatus maps it to either a progress line or a
 * status message. It then sets which views show and lays the panel out again. doLayout centres the
 * status label and loading icon on the same point, and stacks the progress label and spinner near
 * the bottom edge. The icon is hidden whenever a status message is shown, so the two centred views
 * do not overlap.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class InitStatusPanel extends ContentBar
{
	////////////////////////////////////////////////////////////////////////////////
	// Initialize class
	////////////////////////////////////////////////////////////////////////////////
	public final static int statusFontSize = Screen.isTablet() ? 28 : 22;
	public final static int progressFontSize = Screen.isTablet() ? 22 : 18;

	////////////////////////////////////////////////////////////////////////////////
	// Define types
	////////////////////////////////////////////////////////////////////////////////
	public static class Status
	{
		/**
		 * acknowledgeStatus switches on these codes; a code with no text of its own there, such as
		 * unknown or empty, leaves both texts empty, which hides the spinner and shows the icon.
		 */
		public final static int unknown = 0;
		public final static int empty = 1;
		public final static int movePlayerInitializing = 2;
		public final static int movePlayerInitFailed = 3;
		public final static int movePlayerHearbeatRegisterFailed = 4;
		public final static int movePlayerStarting = 5;
		public final static int waitingToConnect = 6;
		public final static int connectivityCkecking = 7;
		public final static int connectivityFailedNetwork = 8;
		public final static int connectivityFailedServer = 9;
		public final static int environmentsLoading = 10;
		public final static int environmentsFailed = 11;
		public final static int environmentsSucceeded = 12;
		public final static int configurationLoading = 13;
		public final static int configurationFailed = 14;
		public final static int configurationSucceeded = 15;
		public final static int loggingIn = 16;
		public final static int userLoading = 18;
		public final static int userFailed = 19;
		public final static int initialDataLoading = 20;
		public final static int mainDataLoading = 21;
		public final static int yosemiteCheckMOP = 22;
		public final static int hdmiConnected = 23;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////
	public InitStatusPanel(Context context)
	{
		// initialize must run before anything touches the label fields, since they are null until
		// it creates them.
		super(context);
		initialize();
	}

	public InitStatusPanel(String status, Context context)
	{
		super(context);
		initialize();
		// The text is set directly without changing m_Status, so getStatus still reports unknown
		// and the icon and spinner keep their initial visibility.
		m_StatusLabel.setText(status);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Define members
	////////////////////////////////////////////////////////////////////////////////
	public ImageView m_IconView = null;
	public TextView m_StatusLabel = null;
	public TextView m_ProgressLabel = null;
	public ProgressBar m_ProgressBar = null;

	////////////////////////////////////////////////////////////////////////////////
	// Initialize controls
	////////////////////////////////////////////////////////////////////////////////
	protected void initialize()
	{
		m_IconView = new ImageView(getContext());
		m_IconView.setImageBitmap(App.appLoadingIcon);
		addView(m_IconView);

		// The labels are handed this panel as their parent argument, while the icon and progress
		// bar are added explicitly with addView.
		m_StatusLabel = Utils.createLabel(this, "", statusFontSize, 0xFFBABABA, Gravity.RIGHT);
		// Multi-line is allowed because some messages contain a line break or, like the
		// rooted-device text, must wrap within the 4/5 content width.
		m_StatusLabel.setSingleLine(false);
		m_StatusLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		m_ProgressLabel = Utils.createLabel(this, "", progressFontSize, 0xFF9E9E9E);
		m_ProgressLabel.setSingleLine(true);
		m_ProgressLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		// The spinner stays hidden until acknowledgeStatus produces a non-empty progress text.
		m_ProgressBar.setVisibility(View.GONE);
		addView(m_ProgressBar);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Layout controls
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void doLayout(int panelWidth, int panelHeight)
	{
		// Centred views may use at most 4/5 of the panel; AT_MOST lets the status label wrap
		// inside it, e.g. a 1000x600 panel bounds them to 800x480.
		int contentWidth = panelWidth * 4 / 5;
		int contentHeight = panelHeight * 4 / 5;
		int measuredContentWidth = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST);
		int measuredContentHeight = View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST);
		int extentWidth, extentHeight;
		int x, y;
		int gutter;

		// Layout status label
		m_StatusLabel.measure(measuredContentWidth, measuredContentHeight);
		extentWidth = m_StatusLabel.getMeasuredWidth();
		extentHeight = m_StatusLabel.getMeasuredHeight();
		// Centres the label, e.g. a 400x100 label in a 1000x600 panel lands at (300, 250).
		x = (panelWidth - extentWidth) / 2;
		y = (panelHeight - extentHeight) / 2;
		m_StatusLabel.layout(x, y, x + extentWidth, y + extentHeight);

		// Layout icon view
		m_IconView.measure(measuredContentWidth, measuredContentHeight);
		extentWidth = m_IconView.getMeasuredWidth();
		extentHeight = m_IconView.getMeasuredHeight();
		x = (panelWidth - extentWidth) / 2;
		y = (panelHeight - extentHeight) / 2;
		m_IconView.layout(x, y, x + extentWidth, y + extentHeight);

		// Layout progress label
		m_ProgressLabel.measure(0, 0);
		extentWidth = m_ProgressLabel.getMeasuredWidth();
		extentHeight = m_ProgressLabel.getMeasuredHeight();
		x = (panelWidth - extentWidth) / 2;
		// The label's top is two label heights above the bottom, leaving one label height of
		// margin below it, e.g. a 30-high label on a 600 panel spans 540 to 570.
		y = (panelHeight - (extentHeight * 2));
		m_ProgressLabel.layout(x, y, x + extentWidth, y + extentHeight);
		// The progress bar sits one label height above the progress label
		gutter = extentHeight;

		// Layout progress bar
		m_ProgressBar.measure(0, 0);
		// The spinner is laid out 1.5 times its measured size, e.g. 32 becomes 48.
		extentWidth = m_ProgressBar.getMeasuredWidth() * 3/2;
		extentHeight = m_ProgressBar.getMeasuredHeight() * 3/2;
		x = (panelWidth - extentWidth) / 2;
		// y still holds the progress label's top, so the spinner moves above it by its own height
		// plus one label height, e.g. 540 - (48 + 30) = 462.
		y -= extentHeight + gutter;
		m_ProgressBar.layout(x, y, x + extentWidth, y + extentHeight);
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
		// Setting the same code again does nothing, so no relayout happens; call acknowledgeStatus
		// directly to force a refresh.
		if (m_Status != status)
		{
			m_Status = status;
			acknowledgeStatus();
		}
	}

	public void acknowledgeStatus()
	{
		// Both texts start empty; a code fills at most one of them, which decides below whether
		// the panel shows a message or a spinner.
		String statusText = "";
		String progressText = "";

		switch (m_Status)
		{
			// Status.unknown
			case Status.unknown:
			break;

			// Status.empty
			case Status.empty:
			break;

			// Status.movePlayerInitializing
			case Status.movePlayerInitializing:
				progressText = "Creating player...";
			break;

			// Status.movePlayerInitFailed
			case Status.movePlayerInitFailed:
			{
				statusText = "Failed to create video player";

                // With no player instance the result stays 0, and 0 adds no error code to the
                // message.
                int platformStatus = 0;
                if(SherbetPlayerControl.getInstance() != null){
                    platformStatus = SherbetPlayerControl.getInstance().sourceCreateResult();
                }

				// Rooted
				if(platformStatus == 50331669 || platformStatus == 21) {
					statusText = "We have detected that this device is rooted, our current content " +
							"agreements prohibit use on this device. Error Code: 2-15";
				}
				// Fall back
				else {
					if (platformStatus != 0) {
						// Any other non-zero result is appended, e.g. 7 gives "Failed to create
						// video player / Error Code: 7".
						statusText += String.format(" / Error Code: %d", platformStatus);
					}
				}
			}break;

			// Status.movePlayerHearbeatRegisterFailed
			case Status.movePlayerHearbeatRegisterFailed:
				statusText = "Failed to register device in heartbeat service";
			break;

			// Status.movePlayerStarting
			case Status.movePlayerStarting:
				progressText = "Starting player...";
			break;

			// Status.waitingToConnect
			case Status.waitingToConnect:
				progressText = "Waiting to connect...";
			break;

			// Status.connectivityCkecking
			case Status.connectivityCkecking:
				progressText = "Checking Internet connection...";
			break;

			// Status.connectivityFailedNetwork
			case Status.connectivityFailedNetwork:
				statusText = "System unavailable\nPlease check your network connection";
			break;

			// Status.connectivityFailedServer
			case Status.connectivityFailedServer:
				statusText = "Server unavailable";
			break;

			// Status.environmentsLoading
			case Status.environmentsLoading:
				progressText = "Loading configuration...";
			break;

			// Status.environmentsFailed
			case Status.environmentsFailed:
				statusText = "Failed to load product configuration";
			break;

			// Status.environmentsSucceeded
			case Status.environmentsSucceeded:
				// The environment and configuration stages share this text, so the progress line
				// does not change between them.
				progressText = "Loading configuration...";
			break;

			// Status.configurationLoading
			case Status.configurationLoading:
				progressText = "Loading configuration...";
			break;

			// Status.configurationFailed
			case Status.configurationFailed:
				statusText = "Failed to load application configuration";
			break;

			// Status.configurationSucceeded
			case Status.configurationSucceeded:
				progressText = "Loading configuration...";
			break;

			// Status.loggingIn
			case Status.loggingIn:
				progressText = "Authenticating...";
			break;

			// Status.userLoading
			case Status.userLoading:
				progressText = "Loading info...";
			break;

			// Status.userFailed
			case Status.userFailed:
				statusText = "Failed to load user profile";
			break;

			// Status.initialDataLoading
			case Status.initialDataLoading:
				progressText = "Starting up...";
			break;

			// Status.mainDataLoading
			case Status.mainDataLoading:
				progressText = "Starting up...";
			break;

			// Status.yosemiteCheckMOP
			case Status.yosemiteCheckMOP:
				// This uses the status text rather than the progress text, so it appears centred,
				// with the icon hidden and no spinner.
				statusText = "Checking for method of payment...";
			break;

			case Status.hdmiConnected:
				statusText = "HDMI Connected please disconnect";
				break;
		}

		m_StatusLabel.setText(statusText);
		m_ProgressLabel.setText(progressText);
		// Visibility follows the text lengths: a progress text shows the spinner, and a status
		// text hides the icon.
		m_ProgressBar.setVisibility((progressText.length() > 0) ? View.VISIBLE : View.GONE);
		m_IconView.setVisibility((statusText.length() > 0) ? View.GONE : View.VISIBLE);
		// Lays the panel out again, because every position in doLayout depends on the labels'
		// sizes for the new text.
		doLayout();
	}
}
