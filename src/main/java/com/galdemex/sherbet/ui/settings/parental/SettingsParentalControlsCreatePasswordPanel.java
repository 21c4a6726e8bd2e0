/*
 * Builds a form that collects a numeric parental passcode twice and, once it passes checks, opens
 * the main parental-controls panel with that code. The constructor creates every label, edit field
 * and button inside m_ContentView. layoutContentView stacks them top to bottom and returns the
 * total height; when doLayout is false it only measures. Submit validates the first entry with
 * checkPinkCode and then requires both entries to match, either reporting a message or pushing a
 * SettingsParentalControlsMainPanel that carries the code. Cancel only empties both fields.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SettingsParentalControlsCreatePasswordPanel extends SettingsParentalControlsBasePanel
{
	protected TextView		m_TitleLabel = null;
	protected TextView		m_MainHeadingLabel = null;
	protected TextView		m_MainDescriptionLabel = null;
	protected TextView		m_Pin1HeadingLabel = null;
	/**
	 * First entry: submitContent validates this value with checkPinkCode, and the confirm field
	 * must equal it exactly.
	 */
	protected EditText		m_Pin1Edit = null;
	protected TextView		m_Pin2HeadingLabel = null;
	protected EditText		m_Pin2Edit = null;
	protected Button			m_SubmitButton = null;
	protected Button			m_CancelButton = null;

	public SettingsParentalControlsCreatePasswordPanel(Context context)
	{
		super(context);
		
		m_TitleLabel = Utils.createLabel(m_ContentView, "Create Passcode", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);
		
		String mainHeading = "Password protect mature programs";
		m_MainHeadingLabel = Utils.createLabel(m_ContentView, mainHeading, m_FontSize, m_HeadingTextColor);
		
		// The digit count comes from m_PinCodeLength, so with a value of 4 the text reads "set
		// your 4 digit parental passcode".
		String mainDesciption = String.format("First, set your %d digit parental passcode. You will be asked to to enter the passcode to watch blocked programs and channels.", m_PinCodeLength);
		m_MainDescriptionLabel = Utils.createLabel(m_ContentView, mainDesciption, m_FontSize, m_DescriptionTextColor);
		// Lets the long description wrap onto several lines within the AT_MOST width it is
		// measured against in layoutContentView.
		m_MainDescriptionLabel.setSingleLine(false);
		
		m_Pin1HeadingLabel = Utils.createLabel(m_ContentView, "PARENTAL CONTROL PASSCODE", m_FontSize, m_PinLabelTextColor);
		m_Pin1Edit = Utils.createEdit(m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold);
		// The number class with the password variation gives a numeric keyboard and masks the
		// typed digits; the confirm field below is set up the same way.
		m_Pin1Edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		m_Pin2HeadingLabel = Utils.createLabel(m_ContentView, "CONFIRM PASSCODE", m_FontSize, m_PinLabelTextColor);
		m_Pin2Edit = Utils.createEdit(m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold);
		m_Pin2Edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		
		m_SubmitButton = Utils.createButton(m_ContentView, "SUBMIT", new int[] { 0xFF129CE9, 0xFF6DF1EB }, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
		
		m_SubmitButton.setOnClickListener(new OnClickListener() {
	         public void onClick(View v) {
	        	 submitContent();
	         }
	     });

		m_CancelButton = Utils.createButton(m_ContentView, "CANCEL", 0xFF5E5E5E, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
		
		// Cancel does not leave the panel; it only empties both passcode fields through
		// clearContent.
		m_CancelButton.setOnClickListener(new OnClickListener() {
	         public void onClick(View v) {
	        	 clearContent();
	         }
	     });
	}
	
	@Override
	protected int layoutContentView(int contentWidth, boolean doLayout)
	{
		// Positions build up in a running y, so each control's top depends on the measured heights
		// above it; reordering blocks moves everything below.
		int innerGutterY = Screen.ddpY(m_InnerGutterV);
		int innerGutterX = Screen.ddpX(m_InnerGutterH);
		int buttonH = Screen.ddpY(m_ButtonHeight);
		int x = Screen.ddpX(m_OuterGutterL);
		int w = contentWidth - Screen.ddpX(m_OuterGutterL+m_OuterGutterR);
		int y = innerGutterY;
		int controlW;
		int controlH;
		
		// A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so labels are capped only in
		// width and take whatever height their text needs.
		m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlW = m_TitleLabel.getMeasuredWidth();
		controlH = m_TitleLabel.getMeasuredHeight();
		if (doLayout) {
			m_TitleLabel.layout(x, y, x+controlW, y+controlH);
		}
		y += (controlH + innerGutterY);

		m_MainHeadingLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlW = m_MainHeadingLabel.getMeasuredWidth();
		controlH = m_MainHeadingLabel.getMeasuredHeight();
		if (doLayout) {
			m_MainHeadingLabel.layout(x, y, x+controlW, y+controlH);
		}
		y += (controlH + innerGutterY);

		m_MainDescriptionLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlW = m_MainDescriptionLabel.getMeasuredWidth();
		controlH = m_MainDescriptionLabel.getMeasuredHeight();
		if (doLayout) {
			m_MainDescriptionLabel.layout(x, y, x+controlW, y+controlH);
		}
		y += (controlH + innerGutterY);

		// Adds three more gutters on top of the one already added, leaving four gutters of space
		// before the passcode section.
		y += (innerGutterY*3);
		
		// Both edit fields get two-thirds of the usable width, for example 400 px when w is 600.
		int pinTextEditWidth = w * 2 / 3;
		m_Pin1HeadingLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlW = m_Pin1HeadingLabel.getMeasuredWidth();
		controlH = m_Pin1HeadingLabel.getMeasuredHeight();
		if (doLayout) {
			m_Pin1HeadingLabel.layout(x, y, x+controlW, y+controlH);
		}
		// No gutter here, so each heading sits directly on top of its edit field.
		y += (controlH);

		// Only the measured height is used; the width is forced to pinTextEditWidth when the field
		// is laid out.
		m_Pin1Edit.measure(MeasureSpec.UNSPECIFIED, 0);
		controlH = m_Pin1Edit.getMeasuredHeight();
		if (doLayout) {
			m_Pin1Edit.layout(x, y, x+pinTextEditWidth, y+controlH);
		}
		y += (controlH + innerGutterY);
		
		y += (innerGutterY);

		m_Pin2HeadingLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlW = m_Pin2HeadingLabel.getMeasuredWidth();
		controlH = m_Pin2HeadingLabel.getMeasuredHeight();
		if (doLayout) {
			m_Pin2HeadingLabel.layout(x, y, x+controlW, y+controlH);
		}
		y += (controlH);

		m_Pin2Edit.measure(MeasureSpec.UNSPECIFIED, 0);
		controlH = m_Pin2Edit.getMeasuredHeight();
		if (doLayout) {
			m_Pin2Edit.layout(x, y, x+pinTextEditWidth, y+controlH);
		}
		y += (controlH + innerGutterY);
		
		y += (innerGutterY*3);

		// Two equal buttons share the row with one horizontal gutter between them: with w 600 and
		// a 20 px gutter each is 290 px wide, and Cancel starts 310 px to the right of Submit.
		int buttonWidth = (w - innerGutterX) / 2;
		int controlX = x;
		m_SubmitButton.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
		if (doLayout) {
			m_SubmitButton.layout(controlX, y, controlX+buttonWidth, y+buttonH);
		}
		controlX += (buttonWidth + innerGutterX);
		m_CancelButton.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
		if (doLayout) {
			m_CancelButton.layout(controlX, y, controlX+buttonWidth, y+buttonH);
		}
		
		// Bottom of the button row plus one gutter, which is the full content height the caller
		// can size against.
		return y + (buttonH + innerGutterY);
	}

	protected void clearContent()
	{
		m_Pin1Edit.setText("");
		m_Pin2Edit.setText("");
	}
	
	protected void submitContent()
	{
		String pin1 = m_Pin1Edit.getText().toString();
		String pin2 = m_Pin2Edit.getText().toString();

		// A non-null result is treated as an error message; the match check below runs only when
		// the first entry passes.
		String message = checkPinkCode(pin1);
		
		// compareTo returns 0 only for identical strings, so "1234" against "1243" gives the
		// mismatch message.
		if ((message == null) && (pin1.compareTo(pin2) != 0)) {
			message = "Passcodes do not match";
		}
		
		if (message != null) {
			reportMessage(message);
		} else {
			// On success the new panel receives pin1 through its field before it is pushed.
			SettingsParentalControlsMainPanel mainPanel = new SettingsParentalControlsMainPanel(getContext());
			mainPanel.m_PinCode = pin1;
			pushContentPanel(mainPanel);
		}
	}

}
