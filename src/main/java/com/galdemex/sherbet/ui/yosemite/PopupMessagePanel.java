/*
 * Builds a modal popup whose layout stacks a title, one or more message views and a bar of
 * buttons, with optional spacing views between them. Fonts, colors and gutters come from public
 * fields, so a caller can adjust them after construction and before using the create* factories or
 * create. Panel padding is the exception, because the constructor applies it. The overload taking
 * a button array puts the buttons into a MultilineLinearLayout and hands that to the overload
 * taking a single bar view. The factories build labels, spacers and buttons in the panel's own
 * context.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.view.View;

import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.SpacingView;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.shared.PopupModalPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class PopupMessagePanel extends PopupModalPanel
{
	public int HeadingFontSize = 22;
	public int HeadingTextColor = 0xffc3c3c3;
	public int HeadingFontStyle = Font.Style.Bold;
	public int MessageFontSize = 18;
	public int MessageTextColor = 0xffa0a0a0;
	public int MessageFontStyle = Font.Style.Regular;
	public int Message2TextColor = 0xffff6600;
	public int Message2FontStyle = Font.Style.Regular;
	public int ButtonFontSize = 18;
	public int ButtonBackColor = 0xff606060;
	public int ButtonTextColor = 0xffa0a0a0;
	public int ButtonFontStyle = Font.Style.Bold;
	/**
	 * Padding values are converted with Screen.ddpX or Screen.ddpY wherever they are applied.
	 */
	public int PanelPaddingX = 25;
	public int PanelPaddingY = 25;
	public int InnerGutterY1 = 25;
	public int InnerMessageGutter = 0;
	public int InnerGutterY2 = 25;
	public int ButtonsGutterX = 10;
	public int ButtonsGutterY = 10;
	public int ButtonPaddingX = 20;
	public int ButtonPaddingY = 10;
	public PopupMessagePanel(Context context) {
		super(context);
		// Padding is read from the field defaults here, so changing PanelPaddingX or PanelPaddingY
		// after construction does not change this panel.
		m_Layout.setPadding(Screen.ddpX(PanelPaddingX), Screen.ddpY(PanelPaddingY), Screen.ddpX(PanelPaddingX), Screen.ddpY(PanelPaddingY));
	}
	
	/**
	 * Buttons are added in array order. The button gutters are passed to setGutter without Screen
	 * scaling.
	 */
	public void create(View title, View[] messages, View[] buttons) {
		MultilineLinearLayout buttonsLayout;
		buttonsLayout = new MultilineLinearLayout(m_Context);
		buttonsLayout.setGutter(ButtonsGutterX, ButtonsGutterY);
		for(View button : buttons)
		{
			buttonsLayout.addView(button);
		}
		create(title, messages, buttonsLayout);
	}
	public void create(View title, View[] messages, View buttonsBar) {
		
		// Clearing first means calling create again on the same panel rebuilds the content instead
		// of appending to it.
		m_Layout.removeAllViews();
		m_Layout.addView(title);
		// A gutter of zero or less adds no spacer at all.
		if(InnerGutterY1 > 0)
		{
			m_Layout.addView(createSpacingView(InnerGutterY1));
		}
		
		for(int iMessage = 0; iMessage < messages.length; iMessage++)
		{
			// Spacers go only between messages. For three messages with a positive
			// InnerMessageGutter, two spacers are added; with the default of 0, none are.
			if(iMessage > 0 && InnerMessageGutter > 0)
			{
				m_Layout.addView(createSpacingView(InnerMessageGutter));
			}
			m_Layout.addView(messages[iMessage]);
		}
		if(InnerGutterY2 > 0)
		{
			m_Layout.addView(createSpacingView(InnerGutterY2));
		}
		m_Layout.addView(buttonsBar);
	}
	
	
	public View createTitleView(String text) {
		return Utils.createLabel(m_Context, text, HeadingFontSize, HeadingTextColor, HeadingFontStyle, false);
	}
	public View createMessageView(String text) {
		return Utils.createLabel(m_Context, text, MessageFontSize, MessageTextColor, MessageFontStyle, false);
	}
	public View createMessage2View(String text) {
		// This uses the main message font size, but its own color and style.
		return Utils.createLabel(m_Context, text, MessageFontSize, Message2TextColor, Message2FontStyle, false);
	}
	public View createSpacingView(int gutter)
	{
		// The spacer has zero width and a height scaled vertically by Screen.ddpY.
		return new SpacingView(m_Context, 0, Screen.ddpY(gutter));
	}
	
	public TextButtonControl createConfirmButton(String title, int id, View.OnClickListener listener)
	{
		TextButtonControl button;
		button = createButton(title, id, listener);
		// The title gradient is the only thing that sets this apart from a plain createButton.
		button.setTitleGradientColors(Utils.scheduleGradientColors());
		return button;
	}
	
	public TextButtonControl createDenyButton(String title, int id, View.OnClickListener listener)
	{
		TextButtonControl button;
		button = createButton(title, id, listener);
		return button;
	}
	public TextButtonControl createButton(String title, int id, View.OnClickListener listener)
	{
		TextButtonControl button;
		button = new TextButtonControl(m_Context, title, ButtonFontSize, ButtonTextColor, ButtonFontStyle);
		button.setBackgroundColor(ButtonBackColor);
		button.setPadding(Screen.ddpX(ButtonPaddingX), Screen.ddpY(ButtonPaddingY), Screen.ddpX(ButtonPaddingX), Screen.ddpY(ButtonPaddingY));
		// The 42 by 42 minimum keeps buttons with short titles large enough to press.
		button.setMinimumWidth(Screen.ddpX(42));
		button.setMinimumHeight(Screen.ddpY(42));
		// The id is the value that click handlers switch on.
		button.setId(id);
		button.setOnClickListener(listener);
		return button;
	}
	public Context getContext()
	{
		return m_Context;
	}
}
