/*
 * Shows the last screen of LS/DVR setup, which confirms the save and offers a Close button.
 * measureContentView stacks the title and text with no gap between them, then places a fixed-size
 * button at the right edge. Close calls popAll on the content stack and then calls
 * ImageManager.finished().
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SettingsLsDvrSavedPanel extends SettingsLsDvrScrollBasePanel {

	protected TextView m_TitleLabel = null;
	protected TextView m_TextLabel = null;
	protected Button m_CloseButton = null;

	public SettingsLsDvrSavedPanel(Context context) {
		super(context);

		// The title uses its own color literal instead of the inherited m_TitleTextColor.
		m_TitleLabel = Utils.createLabel(m_ContentView, "LS/DVR Settings Saved!", m_TitleFontSize, 0xff4ccefe, m_TitleFontStyle, false);
		m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
		m_TextLabel.setText("We hope you enjoy watching and recording your local channels in full HD!");

		m_CloseButton = Utils.createButton(m_ContentView, "Close", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_CloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClose();
			}
		});
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		super.doLayout(contentWidth, contentHeight);
	}
	
	/**
	 * The vertical gaps are the top gutter, two inner gutters before the button, and the bottom
	 * gutter. The returned sum becomes the content view's measured height.
	 */
	@Override
	protected int measureContentView(int contentWidth, int contentHeight, boolean doMeasure, boolean doLayout) {
		int outerGutterT = Screen.ddpY(m_OuterGutterT);
		int outerGutterB = Screen.ddpY(m_OuterGutterB);
		int innerGutterY = Screen.ddpY(m_InnerGutterV);
		int buttonH = Screen.ddpY(m_ButtonHeight);
		int x = Screen.ddpX(m_OuterGutterL);
		int w = Math.max(contentWidth - Screen.ddpX(m_OuterGutterL + m_OuterGutterR), 0);
		int y = 0;
		int controlX, controlY;
		int controlWidth, controlHeight;

		// title
		{
			y += outerGutterT;
			controlX = x;
			controlY = y;

			if (doMeasure) {
				m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
			}
			controlWidth = m_TitleLabel.getMeasuredWidth();
			controlHeight = m_TitleLabel.getMeasuredHeight();
			if (doLayout) {
				m_TitleLabel.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			y += controlHeight;
		}

		// text label
		{
			controlX = x;
			controlY = y;

			if (doMeasure) {
				m_TextLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
			}
			controlWidth = m_TextLabel.getMeasuredWidth();
			controlHeight = m_TextLabel.getMeasuredHeight();
			if (doLayout) {
				m_TextLabel.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			y += controlHeight;
		}

		// close button
		{
			y += innerGutterY * 2;
			// The button is three button-heights wide and right-aligned: with buttonH = 40 it is
			// 120 wide and starts at x + w − 120.
			controlWidth = buttonH * 3;
			controlHeight = buttonH;
			controlX = x + w - controlWidth;
			controlY = y;
			if (doMeasure) {
				m_CloseButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(controlHeight, MeasureSpec.EXACTLY));
			}
			if (doLayout) {
				m_CloseButton.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			y += controlHeight;
		}

		return y + outerGutterB;
	}
	
	/**
	 * The stack may be null, so popAll is guarded; ImageManager.finished() runs in either case.
	 */
	protected void onClose() {
		// pop all content panels
		if (m_ContentStack != null) 
			m_ContentStack.popAll();
		ImageManager.finished();
	}
}
