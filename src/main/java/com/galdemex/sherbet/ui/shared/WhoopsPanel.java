/*
 * Builds an error panel: a gradient "Whoops." heading, a description and a help line stacked
 * vertically, followed by "Try again" and "Cancel" buttons. Each button reports the choice to the
 * single Listener given to the full constructor, passing false for try again and true for cancel.
 * On tablets the buttons sit in a wrapping row with larger fonts and padding; on other screens
 * they sit in a two-column grid.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdemex.sherbet.ui.controls.GradientTextView;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class WhoopsPanel extends LinearLayout
{
	
	
	protected static final int m_NormalBackColor = 0xFF353535;
	protected static final int m_NormalTextColor = 0xFF8A8A8A;
	protected static final int m_SelectedTextColor = 0xFFEDEDED;
	/**
	 * Font sizes are fixed once, when the class is initialized, from Screen.isTablet().
	 */
	protected static final int m_TextFontSize = Screen.isTablet() ? 20 : 18;
	protected static final int m_TextFontStyle = Font.Style.Regular;
	protected static final int m_TitleTextColor = 0xFF8A8A8A;
	protected static final int m_TitleTextFontSize = Screen.isTablet() ? 30 : 26;
	protected static final int m_TitleTextFontStyle = Font.Style.Bold;
	
	protected static final int[] m_TitleGradientColors = { 0xFFFF6800, 0xFFFF9400 };
	
	// First param is true if cancel was chosen, false if try again was chosen
	public interface Listener {
		void onCompeted(boolean bCancelled);
    }

	/**
	 * This stays null when the one-argument constructor is used; both Do* methods check for that.
	 */
	private Listener m_Listener = null;
	
	
	/**
	 * Creates an empty panel with no heading, no buttons and no listener.
	 */
	public WhoopsPanel(Context context) {
		super(context);
	}

	public WhoopsPanel(Context context, CharSequence description, CharSequence helpText, Listener listener) {
		super(context);
		
		m_Listener = listener;
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout main = this;

		// Only the heading uses the two-color gradient; its plain title color and bold style are
		// applied just after.
		TextView view = new GradientTextView(main, m_TitleGradientColors);
		view.setText("Whoops.");
		Utils.initLabel(view, m_TitleTextFontSize, m_TitleTextColor, m_TitleTextFontStyle);
		view.setPadding(0, 0, 0, Screen.ddpX(16));
		
		view = Utils.createLabel(main, description, m_TitleTextFontSize, m_TitleTextColor, m_TitleTextFontStyle, false);
		view.setPadding(0, 0, 0, Screen.ddpX(16));
		
		// The help text uses the smaller body size but keeps the bold title style.
		view = Utils.createLabel(main, helpText, m_TextFontSize, m_NormalTextColor, m_TitleTextFontStyle, false);
		view.setPadding(0, 0, 0, Screen.ddpX(16));
		
		
		ViewGroup r = null;
		
		// The button container is created with the panel as its parent, and both buttons are then
		// created with the container as theirs.
		if (Screen.isTablet())
			r = new MultilineLinearLayout(main, Screen.ddpX(10), Screen.ddpY(10));
		else {
			r = new GridLayout(main, 2, Screen.ddpX(10), Screen.ddpY(10));
		}
		
		
		// Tablets get wider horizontal padding (25 rather than 15). The vertical padding also uses
		// ddpX.
		int padX = Screen.isTablet() ? Screen.ddpX(25) : Screen.ddpX(15);
		int padY = Screen.ddpX(5);

		TextButtonControl buttonTryAgain = null;
		TextButtonControl buttonCancel = null;

		buttonTryAgain = new TextButtonControl(r, "Try again", m_TextFontSize, m_NormalTextColor, m_TitleTextFontStyle);
		buttonTryAgain.setBackgroundColor(m_NormalBackColor);
		buttonTryAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoTryAgain();
			}
		});
		
		buttonTryAgain.setPadding(padX, padY, padX, padY);
		buttonTryAgain.setMinSize(42, 32);
		// Only the try-again button gets a gradient title.
		buttonTryAgain.setTitleGradientColors(Utils.vodGradientColors());
		
		buttonCancel = new TextButtonControl(r, "Cancel", m_TextFontSize, m_NormalTextColor, m_TitleTextFontStyle);
		buttonCancel.setBackgroundColor(m_NormalBackColor);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoCancel();
			}
		});
		
		buttonCancel.setPadding(padX, padY, padX, padY);
		// Both buttons share the same 42x32 minimum size and padding.
		buttonCancel.setMinSize(42, 32);
		
	}
	
	/**
	 * Passes false, meaning try again. Does nothing without a listener, and any exception the
	 * listener throws is logged and absorbed here.
	 */
	protected void DoTryAgain() {
		try {
			if (m_Listener != null)
				m_Listener.onCompeted(false);
		} catch (Exception e) {
			Log.e("WhoopsPanel", "Listener failed on try again", e);
		}
	}
	
	/**
	 * Mirrors DoTryAgain but passes true, meaning cancel. It does nothing without a listener, and
	 * logs any exception the listener throws.
	 */
	protected void DoCancel() {
		try {
			if (m_Listener != null)
				m_Listener.onCompeted(true);
		} catch (Exception e) {
			Log.e("WhoopsPanel", "Listener failed on cancel", e);
		}
	}
}
