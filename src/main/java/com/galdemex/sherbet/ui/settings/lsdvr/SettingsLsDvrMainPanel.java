/*
 * Shows the opening screen of LS/DVR setup: a title, a button that starts the step-by-step wizard,
 * and a promo label above an image loaded through ImageCache. All placement happens in
 * measureContentView, which the scroll base calls with flags so that one pass measures the
 * children, lays them out, or both, stacking them top to bottom and returning the total height.
 * activate starts the image load, and a progress bar covers the image area until the bitmap
 * reaches the UI thread. deactivate drops the inherited wizard state and cancels any pending
 * signals request.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SettingsLsDvrMainPanel extends SettingsLsDvrScrollBasePanel {

	protected TextView m_TitleLabel = null;

	protected Button m_WizardSetupButton = null;

	protected TextView m_PromoLabel = null;
	protected ImageView m_PromoImage = null;
	protected ProgressBar m_PromoProgressBar = null;

	/**
	 * Every view is created as a child of m_ContentView from the scroll base, so it is sized and
	 * placed only by measureContentView below; the font, color and gutter fields are inherited.
	 */
	public SettingsLsDvrMainPanel(Context context) {
		super(context);

		m_TitleLabel = Utils.createLabel(m_ContentView, "Setting Up Your LS/DVR & Antenna", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);

		m_WizardSetupButton = Utils.createButton(m_ContentView, "Step-by-Step Setup", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_WizardSetupButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		m_WizardSetupButton.setPadding(Screen.ddpX(m_InnerGutterH), Screen.ddpY(m_InnerGutterV), Screen.ddpX(m_InnerGutterH), Screen.ddpY(m_InnerGutterV));
		m_WizardSetupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onWizardMode();
			}
		});

		m_PromoLabel = Utils.createLabel(m_ContentView, "Don't have an LS/DVR?", m_TextFontSize, m_TextTextColor, m_TextFontStyle);
		m_PromoImage = Utils.createImageView(m_ContentView);
		m_PromoImage.setScaleType(ImageView.ScaleType.FIT_XY);
		m_PromoProgressBar = Utils.createProgressBar(m_ContentView);
		
	}

	@Override
	public void activate() {
		super.activate();
		// This runs on each activation, so a bitmap that is already cached appears at once, while
		// one that is not yet cached brings the progress bar back.
		loadPromoImage();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Clearing the inherited wizard state means the next pass through the wizard starts fresh;
		// the pending signals request is stopped with cancel(false) and then dropped.
		m_Geocoder = null;
		m_Address = null;
		m_Position = null;
		m_Signals = null;
		m_Channels = null;
		m_Lsdvrs = null;
		m_Device = null;
		if (m_SignalsRequest != null) {
			m_SignalsRequest.cancel(false);
			m_SignalsRequest = null;
		}
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		super.doLayout(contentWidth, contentHeight);
	}
	
	/**
	 * When doMeasure is false, the children's last measured sizes are reused, so a layout-only
	 * pass depends on an earlier measure pass at the same width.
	 */
	@Override
	protected int measureContentView(int contentWidth, int contentHeight, boolean doMeasure, boolean doLayout) {
		int outerGutterT = Screen.ddpY(m_OuterGutterT);
		int innerGutterX = Screen.ddpX(m_InnerGutterH);
		int innerGutterY = Screen.ddpY(m_InnerGutterV);
		int buttonH = Screen.ddpY(m_ButtonHeight);
		int x = Screen.ddpX(m_OuterGutterL);
		int w = Math.max(contentWidth - Screen.ddpX(m_OuterGutterL + m_OuterGutterR), 0);
		int y = 0;
		int controlX, controlY;
		int controlWidth, controlHeight;
		int buttonWidth;

		// title label
		{
			y += outerGutterT;
			controlX = x;
			controlY = y;

			if (doMeasure) {
				// A height spec of 0 equals UNSPECIFIED with size 0, so the label wraps to as many
				// lines as it needs within w.
				m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
			}
			controlWidth = m_TitleLabel.getMeasuredWidth();
			controlHeight = m_TitleLabel.getMeasuredHeight();
			if (doLayout) {
				m_TitleLabel.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			y += controlHeight;
		}

		// setup button
		y += innerGutterY * 2;
		controlY = y;
		{
			// Half the row minus one gutter: with w = 600 and a gutter of 20, buttonWidth is 290.
			buttonWidth = Math.max((w - innerGutterX) / 2, 0);

			if (doMeasure) {
				// This first measure, with an unspecified width, finds the button's natural width,
				// which picks one of the three cases below.
				m_WizardSetupButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
			}
			// With w = 600: a natural width of 250 is stretched to 290; a width of 400 fits
			// because 400 + 20 ≤ 600 and keeps its natural size; a width of 590 falls through to
			// full width.
			if (m_WizardSetupButton.getMeasuredWidth() <= buttonWidth) {
				// align left
				controlX = x;
				controlY = y;
				if (doMeasure) {
					m_WizardSetupButton.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
				}
				if (doLayout) {
					m_WizardSetupButton.layout(controlX, controlY, controlX + buttonWidth, controlY + buttonH);
				}
				controlX += buttonWidth + innerGutterX;

				y += buttonH;
			} else if (m_WizardSetupButton.getMeasuredWidth() + innerGutterX <= w) {
				// align left
				controlX = x;
				controlY = y;
				if (doLayout) {
					m_WizardSetupButton.layout(controlX, controlY, controlX + m_WizardSetupButton.getMeasuredWidth(), controlY + buttonH);
				}
				controlX += m_WizardSetupButton.getMeasuredWidth() + innerGutterX;

				y += buttonH;
			} else {
				// full width
				if (doMeasure) {
					m_WizardSetupButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
				}
				if (doLayout) {
					m_WizardSetupButton.layout(x, y, x + w, y + buttonH);
				}
				y += buttonH;
			}
		}

		// promo label
		y += innerGutterY * 2;
		{
			controlX = x;
			controlY = y;

			if (doMeasure) {
				m_PromoLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),0);
			}
			controlWidth = m_PromoLabel.getMeasuredWidth();
			controlHeight = m_PromoLabel.getMeasuredHeight();
			if (doLayout) {
				m_PromoLabel.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			y += controlHeight + innerGutterY;
		}

		// promo image
		{
			controlWidth = w;
			// The image is always half as tall as it is wide (w = 600 gives 300). It is laid out
			// without being measured, and FIT_XY stretches the bitmap to fill that box.
			controlHeight = controlWidth / 2;
			controlX = x;
			controlY = y;
			if (doLayout) {
				m_PromoImage.layout(controlX, controlY, controlX + controlWidth, controlY + controlHeight);
			}

			// progressbar
			if (doMeasure) {
				m_PromoProgressBar.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
			}
			// The spinner is drawn at 1.5 times its natural size and centred over the image: 48
			// becomes 72, offset by (600 − 72) / 2 = 264.
			int progWidth = m_PromoProgressBar.getMeasuredWidth() * 3 / 2;
			int progHeight = m_PromoProgressBar.getMeasuredHeight() * 3 / 2;
			int progX = x + (controlWidth - progWidth) / 2;
			int progY = y + (controlHeight - progHeight) / 2;
			if (doLayout) {
				m_PromoProgressBar.layout(progX, progY, progX + progWidth, progY + progHeight);
			}

			// Only the image height is added, because the progress bar sits on top of the image.
			y += controlHeight;
		}
		
		return y + Screen.ddpY(m_OuterGutterB);
	}

	private void loadPromoImage() {
		// The system property sherbet.promo.image takes the place of the image's address.
		String url = System.getProperty("sherbet.promo.image", "http://www.promo.example/technology/receivers-dvrs/images/hopper-joeys.jpg");
		// A null return is treated as "not loaded yet": the old bitmap is cleared and the spinner
		// is shown until promoImageListener delivers the image.
		Bitmap image = ImageCache.getInstance().loadImage(url, promoImageListener);
		if (image != null) promoImageLoaded(image);
		else {
			m_PromoImage.setImageBitmap(null);
			m_PromoProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private ImageCache.Listener promoImageListener = new ImageCache.Listener() {
		@Override
		public void onImageLoaded(ImageCache.Request request) {
			// The callback is not assumed to run on the UI thread, so the bitmap is passed to
			// promoImageLoaded through runOnUiThread.
			final Bitmap image = request.getImage();
			Utils.runOnUiThread(MainFrame.getInstance(), new Runnable() {
				public void run() {
					promoImageLoaded(image);
				}
			});
		}
	};
	
	private void promoImageLoaded(Bitmap image) {
		m_PromoImage.setImageBitmap(image);
		m_PromoProgressBar.setVisibility(View.GONE);
		requestLayout();
	}

	/**
	 * The first wizard panel depends on whether maps are available. Both choices are pushed onto
	 * the content stack above this panel.
	 */
	protected void onWizardMode() {
		if (MainActivity.getInstance().mapsAvailable())
			// maps version
			pushContentPanel(new SettingsLsDvrStep1AntenaPlacement1Panel(getContext()));
		else
			// alternate version without maps
			pushContentPanel(new SettingsLsDvrStep1AntenaPlacement3Panel(getContext()));
	}
	protected void onAdvancedMode() {
	}
}
