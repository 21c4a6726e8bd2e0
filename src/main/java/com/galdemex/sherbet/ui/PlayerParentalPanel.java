/*
 * Shows a panel over the player when parental controls block playback, telling the viewer why and
 * asking for a numeric passcode. update reads the blocked item and the status from the shared
 * SherbetPlayerControl instance to fill the message lines, and it resets any earlier attempt.
 * Pressing submit posts the passcode to the server's verify endpoint. While that request is
 * pending, m_SubmitRequest is non-null, which shows the spinner and disables the button. A 200
 * reply tells the player control that the status was verified. onMeasure sizes the children at
 * their natural size, and doLayout stacks them in one column centered in the given space.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

import java.lang.reflect.Method;

/**
 * The edit button's click goes to the listener passed in by the caller, while submit is handled
 * inside this class.
 */
public class PlayerParentalPanel extends ContentBar {

    protected TextView m_MessageLabel1 = null;
    protected TextView m_MessageLabel2 = null;
    protected TextView m_MessageLabel3 = null;
    protected TextView m_PasswordLabel = null;
    protected TextView m_PasswordStatusLabel = null;
    protected EditText m_PasswordEdit = null;
    protected TextButtonControl m_SubmitButton = null;
    protected ProgressBar m_SubmitProgress = null;
    protected TextButtonControl m_EditParentalControlsButton = null;

    /**
     * Non-null exactly while a verification is pending. The three update helpers read it to show
     * the spinner and disable submit. It is cleared on completion, in update and in deactivate.
     */
    protected ContentRequest m_SubmitRequest = null;
    /**
     * Set only when a completed request returned something other than 200. It is reset when a new
     * attempt starts or the panel is refreshed.
     */
    protected boolean m_PinFailed = false;

    public PlayerParentalPanel(Context context, OnClickListener onEditListener) {
        super(context);

        // Tablets get larger text. Regular and hint sizes are the same, 16 or 14, and the bold
        // rating line uses 24 or 18.
        final int regularFontSize = Screen.isTablet() ? 16 : 14;
        final int hintFontSize = Screen.isTablet() ? 16 : 14;
        final int labelFontSize = Screen.isTablet() ? 24 : 18;

        m_MessageLabel1 = Utils.createLabel( this, "", regularFontSize, 0xffbababa );
        m_MessageLabel2 = Utils.createLabel( this, "", labelFontSize, Color.WHITE, Font.Style.Bold );
        m_MessageLabel3 = Utils.createLabel( this, "Enter your parental passcode to watch.", regularFontSize, 0xffbababa );
        m_PasswordLabel = Utils.createLabel( this, "PASSCODE", hintFontSize, 0xff8A8A8A );
        m_PasswordStatusLabel = Utils.createLabel( this, "INCORRECT PASSCODE", hintFontSize, 0xfffa751a );
        m_PasswordEdit = Utils.createEdit( this, "", regularFontSize, Color.BLACK, Font.Style.Bold );
        // A numeric keyboard with password masking, so the typed digits are hidden.
        m_PasswordEdit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
        m_SubmitButton = new TextButtonControl( this, "SUBMIT", regularFontSize, Color.BLACK, Font.Style.Bold );
        m_SubmitButton.setBackgroundDrawable( new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                0xff129ce9,
                0xff6df1eb } ) );
        // Submit is wired to the listener inside this class, while edit goes to the caller's
        // listener, so the hosting screen decides what editing controls means.
        m_SubmitButton.setOnClickListener(onClickSubmit);

        m_EditParentalControlsButton = new TextButtonControl( this, "Edit parental controls", hintFontSize, 0xff54abe6, Font.Style.Bold );
        m_EditParentalControlsButton.setOnClickListener(onEditListener);

        // The spinner is added directly and brought to the front because doLayout places it on top
        // of the submit button.
        m_SubmitProgress = new ProgressBar( getContext() , null, android.R.attr.progressBarStyleSmall );
        addView( m_SubmitProgress );
        m_SubmitProgress.bringToFront();

        // Both the failure label and the spinner start hidden, since m_PinFailed is false and no
        // request exists yet.
        updateControlsVisibility();
    }

    public void activate() {
        super.activate();
    }

    public void deactivate() {
        super.deactivate();

        // Leaving the panel cancels and forgets a pending verification, so the next submit press
        // passes the null check in onClickSubmit.
        if (m_SubmitRequest != null) {
            m_SubmitRequest.cancel( false );
            m_SubmitRequest = null;
        }
    }

    public void update() {

        // The item is read by reflection, so any type exposing public no-argument is_movie,
        // tv_rating and mpaa_rating methods works. Each lookup is tried on its own, and any
        // failure, including a null item, leaves that value at its default.
        Object contentItem = SherbetPlayerControl.getInstance().getParentalContentItem();
        boolean is_movie = false;
        String tv_rating = null;
        String movie_rating = null;
        
        try {
            Method is_movie_method = contentItem.getClass().getMethod("is_movie");
            // A non-Boolean or null return raises an exception that is swallowed, which keeps
            // is_movie false.
            is_movie = (Boolean) is_movie_method.invoke(contentItem);
        }
        catch (Exception e) {
        }
        try {
            Method tv_rating_method = contentItem.getClass().getMethod("tv_rating");
            tv_rating = (String) tv_rating_method.invoke( contentItem );
        }
        catch (Exception e) {
        }
        try {
            Method mpaa_rating_method = contentItem.getClass().getMethod("mpaa_rating");
            movie_rating = (String) mpaa_rating_method.invoke( contentItem );
        }
        catch (Exception e) {
        }

        String m1 = null;
        String m2 = null;

        // When is_movie could not be read, the message says SHOW.
        String contentItemName = is_movie ? "MOVIE" : "SHOW";

        // Blocked ratings show the TV rating or the movie rating, blocked unrated content shows
        // "UNRATED", and any other value leaves both message lines empty.
        int parntalStatus = SherbetPlayerControl.getInstance().getParentalStatus();
        if (parntalStatus == ParentalControls.Status.BlockedChannel) {
            m1 = "THIS CHANNEL IS";
            m2 = "BLOCKED";
        } else if (parntalStatus == ParentalControls.Status.BlockedTVRating) {
            m1 = String.format("THIS %s IS", contentItemName);
            // A missing rating still prints "RATED " with an empty suffix. For example,
            // BlockedTVRating on a show rated TV-MA gives "THIS SHOW IS" and "RATED TV-MA".
            m2 = String.format("RATED %s", tv_rating == null ? "" : tv_rating);
        } else if (parntalStatus == ParentalControls.Status.BlockedMovieRating) {
            m1 = String.format("THIS %s IS", contentItemName);
            m2 = String.format("RATED %s", movie_rating == null ? "" : movie_rating);
        } else if (parntalStatus == ParentalControls.Status.BlockedTVUnrated) {
            m1 = String.format("THIS %s IS", contentItemName);
            m2 = String.format("UNRATED");
        } else if (parntalStatus == ParentalControls.Status.BlockedMovieUnrated) {
            m1 = String.format("THIS %s IS", contentItemName);
            m2 = String.format("UNRATED");
        }

        m_MessageLabel1.setText(m1 == null ? "" : m1);
        m_MessageLabel2.setText(m2 == null ? "" : m2);
        // Each refresh clears any digits typed for the previously shown item.
        m_PasswordEdit.setText( "" );

        // A pending request is cancelled and dropped so that the button, the spinner and the
        // failure label reflect a fresh attempt.
        if (m_SubmitRequest != null) {
            m_SubmitRequest.cancel( false );
            m_SubmitRequest = null;
        }
        m_PinFailed = false;

        updatePasswordStatusVisibility();
        updateSubmitProgressVisibility();
        updateSubmitButtonEnabled();
    }

    private View.OnClickListener onClickSubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handle the submit press
            if (m_SubmitRequest == null) {
                String pinCode = m_PasswordEdit.getText().toString();
                // Clears the previous failure so that INCORRECT PASSCODE hides while the new
                // attempt runs.
                m_PinFailed = false;

                m_SubmitRequest = new ContentRequest();
                m_SubmitRequest.setMethod( "POST" );
                m_SubmitRequest.setUrl( SherbetData.getInstance().makeServerUrl( "/v2/user/parental_controls/verify.json" ) );
                // The passcode is sent as a single form field named pin, exactly as typed,
                // including an empty string.
                m_SubmitRequest.setPostData( new ContentRequest.PostData( new BasicNameValuePair( "pin", pinCode ) ) );
                m_SubmitRequest.setListener( new ContentRequest.Listener() {

                    @Override
                    public void onComplete(ContentRequest request) {
                        // The request is cleared first so that the helpers below hide the spinner
                        // and re-enable submit.
                        m_SubmitRequest = null;
                        // Any non-200 code counts as a wrong passcode. For example, 401 and 500
                        // both show INCORRECT PASSCODE and leave the item blocked.
                        m_PinFailed = request.getResponseCode() != 200;
                        updatePasswordStatusVisibility();
                        updateSubmitProgressVisibility();
                        updateSubmitButtonEnabled();
                        if (m_PinFailed == false) {
                            // The player control is told only on success. A failure just shows the
                            // label and lets the user retry.
                            SherbetPlayerControl.getInstance().veridiedParentalStatus();
                        }
                    }
                } );

                // These refreshes run before execute, so the spinner appears and the button
                // disables as soon as the request exists.
                updatePasswordStatusVisibility();
                updateSubmitProgressVisibility();
                updateSubmitButtonEnabled();
                m_SubmitRequest.execute();
            }
        }
    };

    /**
     * Runs from the constructor. The submit button's enabled state is not set here.
     */
    protected void updateControlsVisibility() {
        updatePasswordStatusVisibility();
        updateSubmitProgressVisibility();
    }

    protected void updatePasswordStatusVisibility() {
        m_PasswordStatusLabel.setVisibility( m_PinFailed ? View.VISIBLE : View.GONE );
    }

    protected void updateSubmitProgressVisibility() {
        m_SubmitProgress.setVisibility( m_SubmitRequest != null ? View.VISIBLE : View.GONE );
    }

    protected void updateSubmitButtonEnabled() {
        m_SubmitButton.setEnabled( m_SubmitRequest == null );
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure(0, 0) passes UNSPECIFIED specs, so each child reports its natural size whatever
        // space the parent offers.
        m_MessageLabel1.measure( 0, 0 );
        int messageLabel1Width = m_MessageLabel1.getMeasuredWidth();
        int messageLabel1Height = m_MessageLabel1.getMeasuredHeight();
        m_MessageLabel2.measure( 0, 0 );
        int messageLabel2Width = m_MessageLabel2.getMeasuredWidth();
        int messageLabel2Height = m_MessageLabel2.getMeasuredHeight();
        m_MessageLabel3.measure( 0, 0 );
        int messageLabel3Width = m_MessageLabel3.getMeasuredWidth();
        int messageLabel3Height = m_MessageLabel3.getMeasuredHeight();
        m_PasswordLabel.measure( 0, 0 );
        int passwordLabelWidth = m_PasswordLabel.getMeasuredWidth();
        int passwordLabelHeight = m_PasswordLabel.getMeasuredHeight();
        m_PasswordStatusLabel.measure( 0, 0 );
        int passwordStatusLabelWidth = m_PasswordStatusLabel.getMeasuredWidth();
        int passwordStatusLabelHeight = m_PasswordStatusLabel.getMeasuredHeight();
        m_PasswordEdit.measure( 0, 0 );
        // The field is at least 42 scaled units wide, and below it is also at least 42 high. The
        // submit button gets the same minimum height, and the edit-controls button has that height
        // fixed.
        int passwordEditWidth = Math.max( m_PasswordEdit.getMeasuredWidth(), Screen.ddpX( 42 ) );
        int passwordEditHeight = m_PasswordEdit.getMeasuredHeight();
        m_SubmitButton.measure( 0, 0 );
        int submitButtonWidth = m_SubmitButton.getMeasuredWidth();
        int submitButtonHeight = m_SubmitButton.getMeasuredHeight();
        m_EditParentalControlsButton.measure( 0, 0 );
        int editButtonWidth = m_EditParentalControlsButton.getMeasuredWidth();
        int editButtonHeight = Screen.ddpY( 42 );
        m_SubmitProgress.measure( 0, 0 );

        final int vGutter = Screen.ddpX( 10 );

        // The gap between the PASSCODE row and the field is half the field's top padding, and
        // doLayout repeats this value.
        final int editGutter = m_PasswordEdit.getPaddingTop()/2;
        int passwordLabelsHeight = Math.max( passwordLabelHeight, passwordStatusLabelHeight );

        submitButtonHeight = Math.max( submitButtonHeight, Screen.ddpY( 42 ) );
        passwordEditHeight = Math.max( passwordEditHeight, Screen.ddpY( 42 ) );

        // The width is the widest child but never below 240 scaled units. For example, if
        // ddpX(240) is 240 and the widest label is 300, contentW is 300 before the margins are
        // added.
        int contentW = Screen.ddpX( 240 );
        contentW = Math.max( messageLabel1Width, contentW );
        contentW = Math.max( messageLabel2Width, contentW );
        contentW = Math.max( messageLabel3Width, contentW );
        // The passcode label and the status label share one row, so their widths add.
        contentW = Math.max( passwordLabelWidth + passwordStatusLabelWidth, contentW );
        contentW = Math.max( passwordEditWidth, contentW );
        contentW = Math.max( submitButtonWidth, contentW );
        contentW = Math.max( editButtonWidth, contentW );

        // Heights stack in the same order doLayout places them, with gutters after the second
        // message line, after the third message line and after the field.
        int contentH = messageLabel1Height + messageLabel2Height + vGutter + messageLabel3Height + vGutter + 
                passwordLabelsHeight + editGutter + passwordEditHeight + vGutter + submitButtonHeight + editButtonHeight;

        // Adds ten scaled units of margin on each side in both directions.
        contentW += Screen.ddpX( 10 )*2;
        contentH += Screen.ddpY( 10 )*2;
        
        setMeasuredDimension( contentW, contentH );
    }

    protected void doLayout(int contentWidth, int contentHeight) {
        int messageLabel1Width = m_MessageLabel1.getMeasuredWidth();
        int messageLabel1Height = m_MessageLabel1.getMeasuredHeight();
        int messageLabel2Width = m_MessageLabel2.getMeasuredWidth();
        int messageLabel2Height = m_MessageLabel2.getMeasuredHeight();
        int messageLabel3Width = m_MessageLabel3.getMeasuredWidth();
        int messageLabel3Height = m_MessageLabel3.getMeasuredHeight();
        int passwordLabelWidth = m_PasswordLabel.getMeasuredWidth();
        int passwordLabelHeight = m_PasswordLabel.getMeasuredHeight();
        int passwordStatusLabelWidth = m_PasswordStatusLabel.getMeasuredWidth();
        int passwordStatusLabelHeight = m_PasswordStatusLabel.getMeasuredHeight();
        int passwordEditWidth = m_PasswordEdit.getMeasuredWidth();
        int passwordEditHeight = m_PasswordEdit.getMeasuredHeight();
        int submitButtonWidth = m_SubmitButton.getMeasuredWidth();
        int submitButtonHeight = m_SubmitButton.getMeasuredHeight();
        int editButtonWidth = m_EditParentalControlsButton.getMeasuredWidth();
        int editButtonHeight = Screen.ddpY( 42 );
        int submitProgressWidth = m_SubmitProgress.getMeasuredWidth();
        int submitProgressHeight = m_SubmitProgress.getMeasuredHeight();

        // The measured size is clamped to the space actually given, so the centering offsets below
        // are never negative.
        int contentW = getMeasuredWidth(); contentW = Math.min( contentWidth, contentW );
        int contentH = getMeasuredHeight(); contentH = Math.min( contentHeight, contentH );

        
        final int vGutter = Screen.ddpX( 10 );

        final int editGutter = m_PasswordEdit.getPaddingTop()/2;
        int passwordLabelsHeight = Math.max( passwordLabelHeight, passwordStatusLabelHeight );

        passwordEditHeight = Math.max( passwordEditHeight, Screen.ddpY( 42 ) );
        // The field is stretched to the full content width, and the submit button is made at least
        // half that width.
        passwordEditWidth = Math.max( passwordEditWidth, contentW );

        submitButtonHeight = Math.max( submitButtonHeight, Screen.ddpY( 42 ) );
        submitButtonWidth = Math.max( submitButtonWidth, contentW/2 );

        // Centers the block. For example, contentWidth 800 and contentW 500 give contentX 150.
        final int contentX = (contentWidth - contentW) / 2;
        final int contentY = (contentHeight - contentH) / 2;

        int x = contentX;
        int y = contentY;

        m_MessageLabel1.layout( x, y, x + messageLabel1Width, y + messageLabel1Height );
        y += messageLabel1Height;
        m_MessageLabel2.layout( x, y, x + messageLabel2Width, y + messageLabel2Height );
        y += messageLabel2Height + vGutter;
        m_MessageLabel3.layout( x, y, x + messageLabel3Width, y + messageLabel3Height );
        y += messageLabel3Height + vGutter;

        // Each label is centered vertically in the row, whose height is the taller of the two
        // labels.
        int y1 = y + (passwordLabelsHeight-passwordLabelHeight)/2;
        m_PasswordLabel.layout( x, y1, x + passwordLabelWidth, y1 + passwordLabelHeight );
        // The status label is right-aligned to the field's right edge, opposite PASSCODE on the
        // same row.
        int x1 = x + passwordEditWidth - passwordStatusLabelWidth;
        y1 = y + (passwordLabelsHeight-passwordStatusLabelHeight)/2;
        m_PasswordStatusLabel.layout( x1, y1, x1 + passwordStatusLabelWidth, y1 + passwordStatusLabelHeight );
        y += passwordLabelsHeight + editGutter;
        m_PasswordEdit.layout( x, y, x + passwordEditWidth, y + passwordEditHeight );
        y += passwordEditHeight + vGutter;
        m_SubmitButton.layout( x, y, x + submitButtonWidth, y + submitButtonHeight );
        y += submitButtonHeight;

        // Centers the spinner over the submit button. y has already moved past the button, so the
        // button's height is subtracted back.
        x1 = x + (submitButtonWidth-submitProgressWidth)/2;
        y1 = y - submitButtonHeight + (submitButtonHeight-submitProgressHeight)/2;
        m_SubmitProgress.layout( x1, y1, x1 + submitProgressWidth, y1 + submitProgressHeight );
        // The edit button sits directly below submit, with no gutter, at its fixed height.
        m_EditParentalControlsButton.layout( x, y, x + editButtonWidth, y + editButtonHeight );
    }
}
