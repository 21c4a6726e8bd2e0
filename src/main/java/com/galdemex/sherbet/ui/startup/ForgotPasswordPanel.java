/*
 * Shows a password-reset form: a background image, an icon, a title, a description, an email
 * field, a status line, a send button, a back-to-login row and a hidden error banner, all inside a
 * scroll view. Their positions are worked out by doLayoutContent, which also stores the total size
 * in m_ContentWidth/m_ContentHeight; the inner ViewGroup reports that size as its measured size,
 * so the scroll view knows how far it can scroll. Tapping send posts the email to the current
 * environment's password_reset endpoint. The completion callback re-enables the button and shows
 * either a success message or an error banner whose text depends on the response code. Orientation
 * changes reload the background bitmap.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordPanel extends ContentBar {

    public ImageView mBackgroundImage;

    /**
     * Size the inner layout reports from onMeasure. Both are zero until doLayoutContent has run,
     * so measuring before that gives an empty content area.
     */
    int m_ContentHeight;
    int m_ContentWidth;

	public ScrollView m_ContentScrollView;
    public ViewGroup m_ContentLayoutView;
	public Object m_ContentData;
    public ImageView m_IconView;
	public TextView m_TitleLabel;
	public TextView m_DescriptionLabel;
	public EditText m_UserEmailEdit;
	public TextView m_StatusLabel;
	public TextButtonControl m_SendButton;
	public ImageButtonControl m_BackIcon;
	public TextButtonControl m_BackText;
	/**
	 * Empty view laid over the whole back row: the arrow icon, the gap and the text together.
	 */
	public View m_BackControl;
    public View     m_ErrorBanner;
    public TextView m_ErrorLabel;

	public ForgotPasswordPanel(Context context) {
		super(context);

        setBackgroundColor(Color.BLACK);

        // Tablets get text 4 points larger than phones in each of the three sizes.
        int fontSize = Screen.isTablet() ? 20 : 16;
        int titleFontSize = Screen.isTablet() ? 28 : 24;
        int descriptionFontSize = Screen.isTablet() ? 22 : 18;

        m_ContentHeight  = 0;
        m_ContentWidth   = 0;
        m_ContentData    = null;

        // Scroll view
        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);

        // Ignores the measure specs and reports the size stored by doLayoutContent. Its onLayout
        // runs doLayoutContent again, so children are repositioned whenever the scroll view lays
        // this group out.
        m_ContentLayoutView = new ViewGroup(getContext()) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(m_ContentWidth, m_ContentHeight);
            }
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                doLayoutContent();
            }
        };
        m_ContentScrollView.addView(m_ContentLayoutView);

        // Background image
        mBackgroundImage = new ImageView(getContext());
        // mBackgroundImage must already exist here, because setupBackground sets its bitmap.
        setupBackground(context);
        m_ContentLayoutView.addView(mBackgroundImage);

        // Icon
        m_IconView = new ImageView(context);
        m_IconView.setImageBitmap(App.appLoadingIcon);
        m_ContentLayoutView.addView(m_IconView);

        // Title
		m_TitleLabel = Utils.createLabel(m_ContentLayoutView, "Forgot your password?", titleFontSize, 0xFFE5E5E5, Gravity.RIGHT, false);

        // Description
        m_DescriptionLabel = Utils.createLabel(m_ContentLayoutView, "Enter your email address and we will send you a password reset", descriptionFontSize, 0xFFE5E5E5, Gravity.LEFT, false);

        // Email field
		m_UserEmailEdit    = Utils.createEdit(m_ContentLayoutView, "", fontSize, 0xFF4D4D4D, Gravity.LEFT);
        m_UserEmailEdit    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_UserEmailEdit    .setHint("Email");
        m_UserEmailEdit    .setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.form_field));

        // Status label
        m_StatusLabel = Utils.createLabel(m_ContentLayoutView, "", fontSize, 0xFFE5E5E5, Gravity.LEFT);

		// Button
		m_SendButton = new TextButtonControl(m_ContentLayoutView, "SEND", titleFontSize, Color.BLACK, Gravity.RIGHT);
		m_SendButton.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF1584FC, 0xFF54C7F1 }));
		m_SendButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				requestPasswordReset();
			}
		});

        // Back button
        m_BackIcon = new ImageButtonControl(m_ContentLayoutView, R.drawable.btn_back_arrow_gray);
        // The leading space adds room between the arrow and the text, on top of the bg1 gap used
        // in layout.
        m_BackText = new TextButtonControl(m_ContentLayoutView, " BACK TO LOGIN", fontSize, 0xFFE5E5E5, Gravity.LEFT);
		m_BackControl = new View(getContext());
		m_ContentLayoutView.addView(m_BackControl);

        // error banner
        m_ErrorBanner = new View(getContext());
        m_ErrorBanner.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFF6000, 0xFFFF9C00 }));
        // Stays hidden until a request fails; didRequestPasswordReset shows it.
        m_ErrorBanner.setVisibility(View.GONE);
        m_ContentLayoutView.addView(m_ErrorBanner);

        // error text
        m_ErrorLabel = Utils.createLabel(m_ContentLayoutView, "Email: ", fontSize, Color.BLACK, Gravity.RIGHT, false);
        m_ErrorLabel.setVisibility(View.GONE);

        // Halve the vertical padding of the email field on phones
        if (Screen.isPhone()) {
            // Left padding is reused for the right. For example, a top padding of 20 px becomes 10
            // px on top and bottom.
            int padEditX = m_UserEmailEdit.getPaddingLeft();
            int padEditY = m_UserEmailEdit.getPaddingTop() / 2;
            m_UserEmailEdit.setPadding(padEditX, padEditY, padEditX, padEditY);
        }
    }

    /**
     * Picks the landscape or portrait bitmap from the current orientation, then scales it to the
     * screen width while keeping its aspect ratio. The new height is passed before the width.
     */
    private void setupBackground(Context context) {
        Bitmap bmp;
        if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.login_bg);
        } else {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.login_bg_portrait);
        }
        final int BITMAP_WIDTH = bmp.getWidth();
        final int BITMAP_HEIGHT = bmp.getHeight();
        final int SCREEN_WIDTH = Screen.width();
        int new_height;

        // Both branches give SCREEN_WIDTH * height / width; the branch only decides which ratio is
        // at least 1. For example, a 1200x800 bitmap on a 720 px screen gives 720 / 1.5 = 480, and
        // an 800x1200 bitmap gives 720 * 1.5 = 1080. A square bitmap takes the else branch with
        // ratio 1.
        if (BITMAP_WIDTH > BITMAP_HEIGHT) {
            final double BITMAP_RATIO = (double) BITMAP_WIDTH / BITMAP_HEIGHT;
            new_height = (int)(SCREEN_WIDTH / BITMAP_RATIO);
        } else {
            final double BITMAP_RATIO = (double) BITMAP_HEIGHT / BITMAP_WIDTH;
            new_height = (int)(SCREEN_WIDTH * BITMAP_RATIO);
        }

        Bitmap newBMP = Utils.getResizedBitmap(bmp, new_height, SCREEN_WIDTH);
        mBackgroundImage.setImageBitmap(newBMP);
    }

	/**
	 * Order matters. doLayoutContent fills m_ContentWidth/m_ContentHeight first, measure then
	 * gives those values to the inner group, and its layout call runs doLayoutContent again
	 * through onLayout.
	 */
	@Override
    protected void doLayout(int contentWidth, int contentHeight) {
        // Layout everything first
        doLayoutContent();
        // Then the scroller
        m_ContentLayoutView.measure(0, 0);
        m_ContentLayoutView.layout(0, 0, m_ContentWidth, m_ContentHeight);
        m_ContentScrollView.layout(0, 0, contentWidth, contentHeight);
	}

    /**
     * Uses this panel's size, not the scroll content's, so the form is centred in the visible
     * area.
     */
    protected void doLayoutContent() {
        int contentWidth  = getWidth();
        int contentHeight = getHeight();

        // Layout children
        boolean landscape = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isPhone   = Screen.isPhone();
        boolean isTablet  = Screen.isTablet();

        // Width of the form column
        int absContent = isPhone ? (landscape ? contentWidth / 2 : contentWidth * 3 / 4) : (landscape ? contentWidth / 3 : contentWidth / 2 );

        // Background
        mBackgroundImage.layout(0, 0, contentWidth, contentHeight);

        // Error text
        int errorBannerHeight = Screen.ddpY(50);
        int errorBannerGutter = Screen.ddpY(10);
        int errorBannerPaddingX = Screen.ddpY(10);

        // Limits the error text to the panel width minus padding on each side; Math.max keeps the
        // spec from going negative on a zero-width panel.
        m_ErrorLabel.measure(MeasureSpec.makeMeasureSpec(Math.max(contentWidth - errorBannerPaddingX * 2, 0), MeasureSpec.AT_MOST), 0);
        int errorLabelWidth = m_ErrorLabel.getMeasuredWidth();
        int errorLabelHeight = m_ErrorLabel.getMeasuredHeight();

        // Icon
        m_IconView.measure(0, 0);
        int iconWidth = m_IconView.getMeasuredWidth();
        int iconHeight = m_IconView.getMeasuredHeight();
        int iconGutter = Screen.ddpY(isTablet ? 30 : 10);

        // Title
        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(absContent, MeasureSpec.AT_MOST), 0);
        int titleWidth = m_TitleLabel.getMeasuredWidth();
        int titleHeight = m_TitleLabel.getMeasuredHeight();
        int titleGutter = 0;

        // Description
        m_DescriptionLabel.measure(MeasureSpec.makeMeasureSpec(absContent, MeasureSpec.AT_MOST), 0);
        int descriptionWidth = m_DescriptionLabel.getMeasuredWidth();
        int descriptionHeight = m_DescriptionLabel.getMeasuredHeight();
        int descriptionGutter = Screen.ddpY(isTablet ? 30 : 10);

        // User email field
        m_UserEmailEdit.measure(0, 0);
        // The email field and the send button always fill the column width, whatever their
        // measured width.
        int emailWidth = absContent;
        int emailHeight = m_UserEmailEdit.getMeasuredHeight();
        int statusGutter = Screen.ddpY(5);

        // Status
        m_StatusLabel.measure(0, 0);
        int statusWidth = m_StatusLabel.getMeasuredWidth();
        int statusHeight = m_StatusLabel.getMeasuredHeight();

        // Button
        int submitBtnWidth = absContent;
        int submitBtnHeight = Screen.ddpY(isTablet ? 60 : 42);
        int submitBtnGutter = Screen.ddpY(isTablet ? 20 : 10);

        // Back button
        m_BackIcon.measure(0, 0);
        int bw1 = m_BackIcon.getMeasuredWidth();
        int bh1 = m_BackIcon.getMeasuredHeight();
        int bg1 = Screen.ddpX(10);

        m_BackText.measure(0, 0);
        int bw2 = m_BackText.getMeasuredWidth();
        int bh2 = m_BackText.getMeasuredHeight();

        int bw = bw1 + bg1 + bw2;
        int bh = Screen.ddpY(isTablet ? 42 : 36);

        // Height of the whole stack. The status gutter is counted twice, once after the email
        // field and once after the status label, to match the y steps below.
        int totalH = iconHeight + iconGutter +                 // Icon
                     titleHeight + titleGutter +               // Title
                     descriptionHeight + descriptionGutter +   // Description
                     emailHeight + statusGutter +              // Email field
                     statusHeight + statusGutter +             // Status label
                     submitBtnHeight + submitBtnGutter +       // Submit button
                     bh;                                       // Back button

        // Center vertically
        int x = Math.max((contentWidth - absContent) / 2, 0);
        // Goes negative when the form is taller than the panel; the check below then moves it
        // down.
        int y = (contentHeight - totalH) / 2;

        // Prevent overlapping with the error banner
        if (y < errorBannerHeight + errorBannerGutter) {
            y = errorBannerHeight + errorBannerGutter;
            totalH = y + totalH;
        }

        // error banner
        m_ErrorBanner.layout(0, 0, contentWidth, errorBannerHeight);

        // error text
        int errorLabelX = (contentWidth - errorLabelWidth) / 2;
        int errorLabelY = (errorBannerHeight - errorLabelHeight) / 2;
        m_ErrorLabel.layout(errorLabelX, errorLabelY, errorLabelX + errorLabelWidth, errorLabelY + errorLabelHeight);

        // Icon
        if (Screen.isPhone()) {
            m_IconView.layout(x, y, x + iconWidth, y + iconHeight);
        } else {
            int iconX = Screen.ddpX(50);
            m_IconView.layout(iconX, 0, iconX + iconWidth, iconHeight);
        }

        y += iconHeight + iconGutter;

        // Forgot your password
        m_TitleLabel.layout(x, y, x + titleWidth, y + titleHeight);

        y += titleHeight + titleGutter;

        // Description
        m_DescriptionLabel.layout(x, y, x + descriptionWidth, y + descriptionHeight);

        y += descriptionHeight + descriptionGutter;

        // Email field
        m_UserEmailEdit.layout(x, y, x + emailWidth, y + emailHeight);

        y += emailHeight + statusGutter;

        // Status label
        m_StatusLabel.layout(x, y, x + statusWidth, y + statusHeight);

        y += statusHeight + statusGutter;

        // Button
        m_SendButton.layout(x, y, x + submitBtnWidth, y + submitBtnHeight);

        y += submitBtnHeight + submitBtnGutter;

        // Back button
        int bx = x;
        int by = y;

        // Centres the icon vertically in the row of height bh. For example, bh 36 and bh1 24 give
        // a top offset of 6.
        m_BackIcon.layout(bx, by + (bh - bh1) / 2, bx + bw1, by + (bh - bh1) / 2 + bh1);
        bx += bw1 + bg1;
        m_BackText.layout(bx, by + (bh - bh2) / 2, bx + bw2, by + (bh - bh2) / 2 + bh2);
        bx += bw2;

        m_BackControl.layout(x, y, x + bw, y + bh);
        by += bh;

        // Calculate total size
        m_ContentWidth  = Math.max(contentWidth, 0);
        m_ContentHeight = Math.max(contentHeight, by);
    }

    /**
     * The parent handles the rest of the orientation change; the background is reloaded here
     * because the landscape and portrait bitmaps differ.
     */
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        // load background image
        setupBackground(getContext());
    }

    /**
     * Resets the status and error views and disables the button so it can't be tapped twice. It
     * then posts the field's text, unchecked and possibly empty, as "email". The request goes
     * without auth signing to the server of the current environment.
     */
    protected void requestPasswordReset() {
        m_SendButton  .setEnabled(false);
        m_SendButton  .setProgress(true);
		m_StatusLabel .setText("Please Wait...");
        m_ErrorLabel  .setText("");
        m_ErrorLabel  .setVisibility(View.GONE);
        m_ErrorBanner .setVisibility(View.GONE);

        String userName = m_UserEmailEdit.getText().toString();

        ContentRequest request = new ContentRequest();

        request.setUrl(String.format("%s/v3/user/password_reset.json", SherbetData.getInstance().getEnvironment().getServerUrl()));
        // The request reports completion only through this listener, which hands it to
        // didRequestPasswordReset.
        request.setListener(new ContentRequest.Listener() {
            @Override public void onComplete(ContentRequest request) {
                didRequestPasswordReset(request);
            }
        });
        ContentRequest.PostData postData = new ContentRequest.PostData();
        postData.add(new BasicNameValuePair("email", userName));
        request.setPostData(postData);
        request.setMethod("POST");
        request.setOAuthSign(ContentRequest.SignType.signNoAuth);
        request.execute();
    }

    protected void didRequestPasswordReset(ContentRequest request) {
        // Only 200 and 201 count as success; any other code, including 0 or an error code, takes
        // the error path.
        boolean success = (request.getResponseCode() == 200 || request.getResponseCode() == 201);

        m_SendButton.setEnabled(true);
        m_SendButton.setProgress(false);

        if (success) {
            m_StatusLabel.setText("Email has been sent.");
            m_ErrorLabel.setText("");
        } else {
            m_StatusLabel.setText("");
            setErrorText(request.getResponseCode());
        }

        // On success the send button is hidden so the request can't be repeated. On failure the
        // banner and label appear and the button comes back.
        m_ErrorLabel.setVisibility(success ? GONE : VISIBLE);
        m_ErrorBanner.setVisibility(success ? GONE : VISIBLE);
        m_SendButton.setVisibility(success ? GONE : VISIBLE);

        // Scroll to top so the error banner is visible
        if (!success) {
            // The banner is laid out at y = 0, so the view scrolls there to keep it on screen.
            m_ContentScrollView.scrollTo(0, 0);
        }
    }

    /**
     * 404 gives the no-account message; 400 and every other code give the email-format message.
     */
    private void setErrorText(int responseCode) {
        if (responseCode == 400) {
            m_ErrorLabel.setText("Please provide an email in the format of name@domain.com");
        } else if (responseCode == 404) {
            m_ErrorLabel.setText("Sorry, there's no "+ App.appTitle +" account with this email.");
        } else {
            m_ErrorLabel.setText("Please provide an email in the format of name@domain.com");
        }
    }
}
