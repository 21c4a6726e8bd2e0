/*
 * Third antenna-placement step: a scrolling page with a title, instructions, an antenna picture
 * and Next. When Wi-Fi is connected, Next shows a progress message and starts an LS/DVR scan;
 * otherwise it pushes the enable-Wi-Fi panel. When the scan finishes, the progress is hidden. With
 * no devices found, it goes straight to the Get Online panel. With devices found, it asks Yes/No,
 * where Yes leads to Get Online and No skips to the best-reception step.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SettingsLsDvrStep1AntenaPlacement3Panel extends SettingsLsDvrScrollBasePanel
{
	protected TextView		m_TitleLabel = null;
	protected TextView		m_TextLabel = null;
	protected ImageView		m_AntennaImage = null;
	protected Button		m_NextButton = null;

	public SettingsLsDvrStep1AntenaPlacement3Panel(Context context)
	{
		super(context);
		
		// The children go into m_ContentView, the scrolling container that measureContentView lays
		// out.
		m_TitleLabel = Utils.createLabel(m_ContentView, "Antenna Placement 3", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);
		m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
		m_TextLabel.setText("Add the desired location, attach the two connectors from your Antenna to any of the 4 connectors on the back of LS/DVR. After connecting the Antenna. move onto Step 2 to get your LS/DVR online.");
		m_AntennaImage = Utils.createImageView(m_ContentView, R.drawable.lsdvr_antenna);
		// FIT_XY stretches the image to its bounds, and the layout sizes those bounds to the
		// drawable's own aspect ratio.
		m_AntennaImage.setScaleType(ImageView.ScaleType.FIT_XY);

		m_NextButton = Utils.createButton(m_ContentView, "Next", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_NextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onNext();
			}
		});
	}

	@Override
	public void activate()
	{
		super.activate();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
	}

	@Override
	protected void doLayout(int width, int height)
	{
		super.doLayout(width, height);
	}

	@Override
	protected int measureContentView(int width, int height, boolean measure, boolean layout)
	{
		int gutterT = Screen.ddpY(m_OuterGutterT);
		int gutterB = Screen.ddpY(m_OuterGutterB);
		int gutterV = Screen.ddpY(m_InnerGutterV);
		int buttonH = Screen.ddpY(m_ButtonHeight);

		int contentX = Screen.ddpX(m_OuterGutterL);
		int contentW = Math.max(width - Screen.ddpX(m_OuterGutterL + m_OuterGutterR), 0);
		int y = gutterT;

		if (measure)
			m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

		int labelW = m_TitleLabel.getMeasuredWidth();
		int adjustH = m_TitleLabel.getMeasuredHeight();

		if (layout)
			m_TitleLabel.layout(contentX, y, contentX + labelW, y + adjustH);

		y += adjustH;

		if (measure)
			m_TextLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

		labelW = m_TextLabel.getMeasuredWidth();
		adjustH = m_TextLabel.getMeasuredHeight();

		if (layout)
			m_TextLabel.layout(contentX, y, contentX + labelW, y + adjustH);

		y += adjustH;
		y += gutterV * 3;

		if (measure)
			m_AntennaImage.measure(0, 0);

		// Scale the image to the content width, keeping its aspect ratio
		int imageW = m_AntennaImage.getMeasuredWidth();
		int imageH = m_AntennaImage.getMeasuredHeight();
		int imageH2 = contentW;

		// Example: an 800×600 image and contentW 400 give 400*600/800 = 300. Multiplying first
		// keeps integer precision. A zero width falls back to half the content width.
		if (imageW > 0)
			imageH2 = imageH2 * imageH / imageW;
		else
			imageH2 /= 2;

		if (layout)
			m_AntennaImage.layout(contentX, y, contentX + contentW, y + imageH2);

		y += imageH2;
		y += gutterV * 3;

		// Next
		{
			int controlW = buttonH * 3;
			int controlX = contentX + contentW - controlW;

			if (measure)
				m_NextButton.measure(MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));

			if (layout)
				m_NextButton.layout(controlX, y, controlX + controlW, y + buttonH);

			y += buttonH;
		}

		y += gutterB;

		return y;
	}

	// Internal
	protected void onNext()
	{
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// isConnected is true only when Wi-Fi is actually connected, not merely switched on.
		NetworkInfo         mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected())
		{
			// The progress stays up until onLsDvrScanComplete hides it.
			showProgress("Scanning for LSDVR");

			scanLsDvrs();
		}
		else
		{
			pushContentPanel(new SettingsLsDvrStep2EnableWifiPanel(getContext()));
		}
	}

	@Override
	protected void onLsDvrScanComplete()
	{
		super.onLsDvrScanComplete();

		hideProgress();

		if (m_Lsdvrs.devices().isEmpty())
		{
			// With no devices found, the Get Online step opens without asking.
			moveToNextPanel(true);
		}
		else
		{
			String strMessage = "Do you want to setup an LSDVR for wifi?";
			AlertDialog setupAlert = new AlertDialog.Builder(getContext()).create();

			setupAlert.setTitle(App.appTitle);
			setupAlert.setMessage(strMessage);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface di, int which)
				{
					// Both buttons share this listener; anything but the positive button counts as
					// "No".
					moveToNextPanel(which == DialogInterface.BUTTON_POSITIVE);
				}
			};

			setupAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", listener);
			setupAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", listener);

			setupAlert.show();
		}
	}

	protected void moveToNextPanel(boolean wifi_setup)
	{
		if (wifi_setup)
			pushContentPanel(new SettingsLsDvrStep2GetOnlinePanel(getContext()));
		else
			pushContentPanel(new SettingsLsDvrStep3BestReception1Panel(getContext()));
	}
}
