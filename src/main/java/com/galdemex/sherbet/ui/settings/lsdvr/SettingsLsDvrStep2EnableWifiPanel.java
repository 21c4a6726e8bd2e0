/*
 * Wi-Fi prerequisite step. The constructor checks once whether Wi-Fi is enabled. If it is off, the
 * page shows a hint and a Turn On Wifi button; if it is on, the page only asks the user to
 * connect. The button requests Wi-Fi and shows progress. When onWifiChanged reports a connection,
 * the progress is hidden and the Get Online panel is pushed, whether or not the button was used.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SettingsLsDvrStep2EnableWifiPanel extends SettingsLsDvrScrollBasePanel
{
	protected TextView		m_TitleLabel = null;
	protected TextView		m_TextLabel = null;
	protected TextView		m_HintLabel = null;
	protected Button		m_WifiButton = null;
	/**
	 * Fetched once in the constructor and used by onTurnOn.
	 */
	protected WifiManager	m_Wifi = null;

	public SettingsLsDvrStep2EnableWifiPanel(Context context)
	{
		super(context);
		
		m_Wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		m_TitleLabel = Utils.createLabel(m_ContentView, "Getting Your LS/DVR Online 1", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);
		m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
		m_TextLabel.setText("You must have Wifi enabled and be connected to your network.");
		m_HintLabel = Utils.createLabel(m_ContentView, "", m_HintFontSize, m_HintTextColor, m_HintFontStyle, false);

		// Decided only at construction, so the button and hint stay as they are if Wi-Fi changes
		// while the panel is open.
		if (!m_Wifi.isWifiEnabled())
		{
			m_HintLabel.setText("Press the turn on wifi to use Wifi and proceed.");
			m_WifiButton = Utils.createButton(m_ContentView, "Turn On Wifi", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
			
			m_WifiButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onTurnOn();
				}
			});
		}
		else
		{
			m_HintLabel.setText("Please connect to your Wifi to proceed.");
		}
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
		y += gutterV * 2;

		if (measure)
			m_HintLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

		labelW = m_HintLabel.getMeasuredWidth();
		adjustH = m_HintLabel.getMeasuredHeight();

		if (layout)
			m_HintLabel.layout(contentX, y, contentX + labelW, y + adjustH);

		y += adjustH;
		y += gutterV * 2;

		// Without the button, its row and the bottom gutter are left out of the returned height.
		if (m_WifiButton != null)
		{
			int controlW = buttonH * 3;
			int controlX = contentX + contentW - controlW;

			if (measure)
				m_WifiButton.measure(MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));

			if (layout)
				m_WifiButton.layout(controlX, y, controlX + controlW, y + buttonH);

			y += buttonH;
			y += gutterB;
		}

		return y;
	}

	// Internal
	protected void onTurnOn()
	{
		showProgress("Turning on Wifi");
		// Unless the request is refused, the progress stays up until onWifiChanged reports a
		// connection, since enabling Wi-Fi alone doesn't hide it.
		if (!m_Wifi.setWifiEnabled(true))
			hideProgress();
	}

	@Override
	public void onWifiChanged(boolean isConnected)
	{
		// Disconnect reports are ignored, so the panel waits for the next connection.
		if (isConnected)
		{
			hideProgress();
			
			pushContentPanel(new SettingsLsDvrStep2GetOnlinePanel(getContext()));
		}
	}
}
