/*
 * Builds a forgot-password screen as one centred, scrollable column: a title, a description, an
 * email field, a status line, a send button and a back-to-login row, all placed by hand in
 * doLayoutContent. doLayout runs doLayoutContent first so that m_ContentWidth and m_ContentHeight
 * are set before the inner view group reports them as its size and the scroll view is laid out.
 * Tapping send hides the keyboard, disables the button and posts the typed email to the server's
 * password_reset endpoint. The completion callback re-enables the button, shows a success or error
 * message and hides the button after a success. Both back controls call popContentPanel.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

public class LurkerForgotPasswordContentPanel extends ContentPanel {

	public ScrollView 						m_ContentScrollView = null;
	public ViewGroup 						m_ContentLayoutView = null;
	public TextView 						m_TitleLabel = null;
	public TextView 						m_DescriptionLabel = null;
	public TextView 						m_UserEmailLabel = null;
    public EditText 						m_UserEmailEdit = null;
    public TextView 						m_StatusLabel = null;
    public TextButtonControl 				m_SendButton = null;
    public ImageButtonControl 				m_BackIcon = null;
    public TextButtonControl             	m_BackText = null;
    public View 							m_BackControl = null;
	
    /**
     * The size the inner group reports from onMeasure; it is written only at the end of
     * doLayoutContent, so it stays 0 until the first layout pass.
     */
    int 									m_ContentWidth = 0;
    int 									m_ContentHeight = 0;
	
	public LurkerForgotPasswordContentPanel(Context context) {
		super(context);

		this.setBackgroundColor(0xFF000000);

		// Tablets get fonts larger by 4 (default and title) or by 4 (description text), for
		// example 20 instead of 16 for the default size.
		final int FONT_SIZE_DEFAULT = Screen.isTablet() ? 20 : 16;
		final int FONT_SIZE_TITLE_TEXT = Screen.isTablet() ? 28 : 24;
		final int FONT_SIZE_DEFAULT_TEXT = Screen.isTablet() ? 22 : 18;
		
		
		m_ContentHeight = 0;
        m_ContentWidth = 0;

        m_ContentScrollView = new ScrollView(getContext());
        this.addView(m_ContentScrollView);
        
        // The inner group ignores the specs it is given and reports the cached content size, so
        // the ScrollView scrolls exactly as far as the last doLayoutContent allowed. Its onLayout
        // re-places every child through the same routine.
        m_ContentLayoutView = new ViewGroup(getContext()) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				this.setMeasuredDimension(m_ContentWidth, m_ContentHeight);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				LurkerForgotPasswordContentPanel.this.doLayoutContent();
			}
        	
        };
        m_ContentScrollView.addView(m_ContentLayoutView);
        
        m_TitleLabel = Utils.createLabel(m_ContentLayoutView, "Forgot your password?", FONT_SIZE_TITLE_TEXT, 0xffe5e5e5, Font.Style.Bold, false);
        m_DescriptionLabel = Utils.createLabel(m_ContentLayoutView, "Enter your email address and we will send you a password reset", FONT_SIZE_DEFAULT_TEXT, 0xff7a7a7a, Font.Style.Regular, false);
        m_UserEmailLabel = Utils.createLabel(m_ContentLayoutView, "Email: ", FONT_SIZE_DEFAULT, 0xff808080, Font.Style.Regular);
        m_UserEmailEdit = Utils.createEdit(m_ContentLayoutView, "", FONT_SIZE_DEFAULT, 0xffffffff, Font.Style.Regular);
        m_UserEmailEdit.setBackgroundColor(0xff4d4d4d);
        // The email variation asks the soft keyboard for an email-friendly layout; the text itself
        // is not validated here.
        m_UserEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        

        m_StatusLabel = Utils.createLabel(m_ContentLayoutView, "", FONT_SIZE_DEFAULT, 0xffe5e5e5, Font.Style.Regular, false);
        
        m_SendButton = new TextButtonControl(m_ContentLayoutView, "SEND", FONT_SIZE_TITLE_TEXT, 0xFF000000, Font.Style.Bold);
        m_SendButton.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF1584FC, 0xFF54C7F1 }));
        
        m_BackIcon = new ImageButtonControl(m_ContentLayoutView, R.drawable.btn_back_arrow_gray);
        m_BackText = new TextButtonControl(m_ContentLayoutView, " BACK TO LOGIN", FONT_SIZE_DEFAULT, 0xff808080, Font.Style.Regular);

        // A plain view added after the back icon and text; it is laid out over the whole back row
        // and has no click listener of its own.
        m_BackControl = new View(getContext());
        m_ContentLayoutView.addView(m_BackControl);
        
        // On phones the field's top and bottom padding are halved, and the right padding is set to
        // the left value. For example, a padding of 20 left and 16 top becomes 20/8/20/8.
        if (Screen.isPhone()) {
	        final int paddingLeft = m_UserEmailEdit.getPaddingLeft();
	        final int paddingTop = m_UserEmailEdit.getPaddingTop() / 2;
	        m_UserEmailEdit.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        }

        // Tapping empty space in the column dismisses the soft keyboard and clears focus from the
        // email field.
        m_ContentLayoutView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});

        m_SendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				requestPasswordReset();
			}
		});
        
		m_BackIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				goBackAction();
			}
		});
		
		m_BackText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				goBackAction();
			}
		});
	}
	
	 public void activate() {
		 super.activate();
	 }
	 
	 public void deactivate() {
		 super.deactivate();
	 }

	 public void onOrientationChanged() {
        super.onOrientationChanged();
     }
	 
	 /**
	  * Order matters: doLayoutContent must run first to set the cached size that measure and
	  * layout use. Laying out the inner group fires its onLayout, which runs doLayoutContent a
	  * second time. The scroll view always gets the panel's full size.
	  */
	 protected void doLayout(int contentWidth, int contentHeight) {
    	this.doLayoutContent();
    	
    	m_ContentLayoutView.measure(m_ContentWidth, 0);
		m_ContentLayoutView.layout(0, 0, m_ContentWidth, m_ContentHeight);
    	
    	m_ContentScrollView.layout(0, 0, contentWidth, contentHeight);
    }
    
    protected void doLayoutContent() {
    	// Cache some device metrics
    	final boolean landscape = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
    	final boolean phone = Screen.isPhone();
    	final boolean tablet = Screen.isTablet();
    	
    	// Extra height for phones in landscape
    	final int bottomGutter = (Screen.isPhone() && landscape) ? 50 : 0;
    	
    	// Do the layout
    	final int viewWidth = this.getWidth();
    	final int viewHeight = this.getHeight() + bottomGutter; 
    	
    	// Calculate the content column width
    	int fixedColumnWidth = landscape ? ((viewWidth * 2) / 3) : (viewWidth / 2);
    	if (phone) {
    		fixedColumnWidth = landscape ? (viewWidth / 2) : ((viewWidth * 3) / 4);
    	}
    	
    	// Layout the content
		final int TITLE_TEXT_GUTTER_Y = 0;
    	final int DESCRIPTION_TEXT_GUTTER_Y = Screen.ddpY(tablet ? 30 : 10);
        final int EMAIL_TEXT_GUTTER_Y = Screen.ddpY(5);
    	final int SEND_BUTTON_GUTTER_Y = Screen.ddpY(tablet ? 20 : 10);
        final int BACK_BUTTON_GUTTER_X = Screen.ddpX(10);
    	
    	// The AT_MOST width makes wrapping labels stay inside the column. A height spec of 0 is
    	// UNSPECIFIED, so the label takes its natural height.
    	m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(fixedColumnWidth, MeasureSpec.AT_MOST), 0);
    	final int titleLabelWidth = m_TitleLabel.getMeasuredWidth();
    	final int titleLabelHeight = m_TitleLabel.getMeasuredHeight();
    	    	
    	m_DescriptionLabel.measure(MeasureSpec.makeMeasureSpec(fixedColumnWidth, MeasureSpec.AT_MOST), 0);
    	final int descriptionLabelWidth = m_DescriptionLabel.getMeasuredWidth();
    	final int descriptionLabelHeight = m_DescriptionLabel.getMeasuredHeight();
    	
        // measure(0,0) is UNSPECIFIED in both directions, so the label reports its unwrapped
        // natural size.
        m_UserEmailLabel.measure(0,0);
    	final int userEmailLabelWidth = m_UserEmailLabel.getMeasuredWidth();
    	final int userEmailLabelHeight = m_UserEmailLabel.getMeasuredHeight();
    	  	
        m_UserEmailEdit.measure(0,0);
    	// The field is always stretched to the column width; only its natural height is taken from
    	// the measure.
    	final int userEmailEditWidth = fixedColumnWidth;
    	final int userEmailEditHeight = m_UserEmailEdit.getMeasuredHeight();
    	
    	m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(fixedColumnWidth, MeasureSpec.AT_MOST), 0);
    	final int statusLabelWidth = m_StatusLabel.getMeasuredWidth();
    	final int statusLabelHeight = m_StatusLabel.getMeasuredHeight();
    	
    	final int buttonWidth = fixedColumnWidth;
    	final int buttonHeight = Screen.ddpY(tablet ? 60 : 42);
        
        m_BackIcon.measure(0,0);
        final int backButtonIconWidth = m_BackIcon.getMeasuredWidth();
        final int backButtonIconHeight = m_BackIcon.getMeasuredHeight();

        m_BackText.measure(0,0);
        final int backButtonTextWidth = m_BackText.getMeasuredWidth();
        final int backButtonTextHeight = m_BackText.getMeasuredHeight();
        
        final int backButtonWidth = backButtonIconWidth + BACK_BUTTON_GUTTER_X + backButtonTextWidth;
    	final int backButtonHeight = Screen.ddpY(tablet ? 42 : 36);

    	final int contentWidth = fixedColumnWidth;
    	// This sum has to match the y increments below step for step so that centring is right.
    	// EMAIL_TEXT_GUTTER_Y appears twice: once after the field and once after the status label.
    	final int contentHeight = 
    			titleLabelHeight + TITLE_TEXT_GUTTER_Y + 
    			descriptionLabelHeight + DESCRIPTION_TEXT_GUTTER_Y + 
    			userEmailLabelHeight + userEmailEditHeight + EMAIL_TEXT_GUTTER_Y + 
                statusLabelHeight + EMAIL_TEXT_GUTTER_Y +
    			buttonHeight + SEND_BUTTON_GUTTER_Y + 
                backButtonHeight;
    	
    	// The column is centred, clamped at 0. With a viewHeight of 1000 and a contentHeight of
    	// 600, cy is 200. If the content is taller than the view, it starts at the top and the
    	// scroll view handles the overflow.
    	final int cx = Math.max(0, (viewWidth - contentWidth) / 2);
    	final int cy = Math.max(0, (viewHeight - contentHeight) / 2);
    	
    	int x = cx;
    	int y = cy;
    	
    	m_TitleLabel.layout(x, y, x + titleLabelWidth, y + titleLabelHeight);
		y += titleLabelHeight + TITLE_TEXT_GUTTER_Y;
    	m_DescriptionLabel.layout(x, y, x + descriptionLabelWidth, y + descriptionLabelHeight);
		y += descriptionLabelHeight + DESCRIPTION_TEXT_GUTTER_Y;
    	m_UserEmailLabel.layout(x, y, x + userEmailLabelWidth, y + userEmailLabelHeight);
		y += userEmailLabelHeight;
    	m_UserEmailEdit.layout(x, y, x + userEmailEditWidth, y + userEmailEditHeight);
        y += userEmailEditHeight + EMAIL_TEXT_GUTTER_Y;
        m_StatusLabel.layout(x, y, x + statusLabelWidth, y + statusLabelHeight);
        y += statusLabelHeight + EMAIL_TEXT_GUTTER_Y;
    	m_SendButton.layout(x, y, x + buttonWidth, y + buttonHeight);
		y += buttonHeight + SEND_BUTTON_GUTTER_Y;

        int bx = x;
        // The icon is centred vertically in the back row. With a row height of 36 and an icon
        // height of 24, it sits 6 below y.
        int by = y + (backButtonHeight - backButtonIconHeight) / 2;
        m_BackIcon.layout(bx, by, bx + backButtonIconWidth, by + backButtonIconHeight);
        bx += backButtonIconWidth + BACK_BUTTON_GUTTER_X;
        by = y + (backButtonHeight - backButtonTextHeight) / 2; 
        m_BackText.layout(bx, by, bx + backButtonTextWidth, by + backButtonTextHeight);
        bx += backButtonTextWidth;
        
        // The overlay spans icon, gap and text, so its width equals backButtonWidth.
        m_BackControl.layout(x, y, x + backButtonWidth, y + backButtonHeight);
        y += backButtonHeight;

		// Set the content size 
		m_ContentWidth = Math.max(viewWidth, 0);
    	// The content is at least as tall as the view, so the scroll view is filled. Because y
    	// already includes the cy offset, a view 800 tall whose last item ends at 950 gives a
    	// content height of 950.
    	m_ContentHeight = Math.max(viewHeight, y);
    }
    
    protected void goBackAction() {
        this.popContentPanel();
    }
    
    /**
     * Uses the email field's window token, so the field must be attached for the keyboard to
     * close. Clearing focus stops the field from bringing the keyboard back.
     */
    protected void hideKeyboard() {
    	final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(m_UserEmailEdit.getWindowToken(), 0);
    	m_UserEmailEdit.clearFocus();
    }
    
    protected void requestPasswordReset() {
    	// Disabling the button blocks repeat sends while a request is in flight;
    	// didRequestPasswordReset enables it again.
    	m_SendButton.setEnabled(false);
    	m_StatusLabel.setText("Please Wait...");

	    final String userEmail = m_UserEmailEdit.getText().toString();

	    ContentRequest request = new ContentRequest();
		// The endpoint is built from the server URL of the currently selected environment.
		request.setUrl(String.format("%s/v3/user/password_reset.json", SherbetData.getInstance().getEnvironment().getServerUrl()));
		request.setListener(new ContentRequest.Listener() {
			
			@Override
			public void onComplete(ContentRequest request) {
				didRequestPasswordReset(request);
				
			}
		});
		
		ContentRequest.PostData requestPutData = new ContentRequest.PostData();
		// The typed text is sent as the single form field "email", untrimmed and possibly empty;
		// the server's answer decides whether it is valid.
		requestPutData.add(new BasicNameValuePair("email", userEmail));
		request.setPostData(requestPutData);
		request.setMethod("POST");
		request.setOAuthSign(ContentRequest.SignType.signNoAuth);
		request.execute();
    }
    
    protected void didRequestPasswordReset(ContentRequest request) {
    	
    	// Only 200 and 201 count as success. Any other code takes the error path through
    	// setStatusLabelErrorText.
    	final boolean success = (request.getResponseCode() == 200 || request.getResponseCode() == 201);
    	
    	m_SendButton.setEnabled(true);

    	if (success){
    		
    		m_StatusLabel.setText("Email has been sent.");
    		
    	} else {

    		this.setStatusLabelErrorText(request.getResponseCode());
    	}
    	
    	// After a success, the button is removed from view so the reset cannot be sent again from
    	// this screen. After a failure, it is shown again.
    	m_SendButton.setVisibility(success ? View.GONE : View.VISIBLE);
    }

    /**
     * Code 400 and every unlisted code show the same format hint, and 404 names the app.
     * doLayoutContent runs afterwards so that a wrapped, taller status message pushes the button
     * and the back row down.
     */
    private void setStatusLabelErrorText(int responseCode) {
        switch (responseCode){
            case 400:
                m_StatusLabel.setText("Please provide an email in the format of name@domain.com");
                break;
            case 404:
                m_StatusLabel.setText("Sorry, there's no " + App.appTitle + " account with this email.");
                break;
            default:
                m_StatusLabel.setText("Please provide an email in the format of name@domain.com");
                break;
        }

        this.doLayoutContent();
    }
    
}
