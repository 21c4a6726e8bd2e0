/*
 * Lets the user change the parental passcode by entering the current code, a new code and the same
 * new code again. The constructor builds the labels, three numeric password fields, two buttons
 * and a progress bar inside the inherited content view, and layoutContentView stacks them top to
 * bottom for the base panel's measure and layout passes. Submit validates the fields locally and,
 * only if they pass, sends a change request. Its completion callback restores the button, clears
 * the fields on success and shows any message. The pending request is shared by submitContent,
 * didSubmit and deactivate.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class SettingsParentalControlsChangePasswordPanel extends SettingsParentalControlsBasePanel
{
    protected TextView m_TitleLabel = null;
    protected TextView m_MainHeadingLabel = null;
    protected TextView m_MainDescriptionLabel = null;

    protected TextView m_Pin1HeadingLabel = null;
    protected EditText m_Pin1Edit = null;
    protected TextView m_Pin2HeadingLabel = null;
    protected EditText m_Pin2Edit = null;
    protected TextView m_Pin3HeadingLabel = null;
    protected EditText m_Pin3Edit = null;

    protected Button m_SubmitButton = null;
    protected Button m_CancelButton = null;

    protected ProgressBar m_SubmitProgressBar = null;

    /**
     * Pending change request, or null when none is in flight.
     */
    protected ContentRequest m_SubmitRequest = null;

    public SettingsParentalControlsChangePasswordPanel( Context context )
    {
        super(context);

        // The base constructor has already created m_ContentView and set the style fields, so
        // these controls can be parented and styled here.
        m_TitleLabel = Utils.createLabel( m_ContentView, "Change Passcode", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle );

        String mainHeading = "Change password for protecting mature programs";
        m_MainHeadingLabel = Utils.createLabel( m_ContentView, mainHeading, m_FontSize, m_HeadingTextColor );
        m_MainHeadingLabel.setSingleLine( false );

        String mainDesciption = String.format("Set your new %d digit parental passcode. You will be asked to to enter the passcode to watch blocked programs and channels.",
                m_PinCodeLength);
        m_MainDescriptionLabel = Utils.createLabel( m_ContentView, mainDesciption, m_FontSize, m_DescriptionTextColor );
        m_MainDescriptionLabel.setSingleLine( false );

        m_Pin1HeadingLabel = Utils.createLabel( m_ContentView, "CURRENT PASSCODE", m_FontSize, m_PinLabelTextColor );
        m_Pin1Edit = Utils.createEdit( m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold );
        // Number class with the password variation gives a numeric keyboard and masked input.
        m_Pin1Edit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );

        m_Pin2HeadingLabel = Utils.createLabel( m_ContentView, "NEW PASSCODE", m_FontSize, m_PinLabelTextColor );
        m_Pin2Edit = Utils.createEdit( m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold );
        m_Pin2Edit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );

        m_Pin3HeadingLabel = Utils.createLabel( m_ContentView, "CONFIRM NEW PASSCODE", m_FontSize, m_PinLabelTextColor );
        m_Pin3Edit = Utils.createEdit( m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold );
        m_Pin3Edit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );

        m_SubmitButton = Utils.createButton( m_ContentView, "SUBMIT", new int[] { 0xff129ce9, 0xff6df1eb }, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
        m_SubmitButton.setOnClickListener( new Button.OnClickListener()
        {
            public void onClick( View v )
            {
                submitContent();
            }
        } );

        // Cancel only empties the three fields and leaves any in-flight request running.
        m_CancelButton = Utils.createButton( m_ContentView, "CANCEL", -10592674, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
        m_CancelButton.setOnClickListener( new Button.OnClickListener()
        {
            public void onClick( View v )
            {
                clearContent();
            }
        } );

        m_SubmitProgressBar = Utils.createProgressBar( m_ContentView );
    }

    public void activate()
    {
        super.activate();

    }

    /**
     * Asks a pending request to cancel and drops the reference, so a later submit starts without
     * one.
     */
    public void deactivate()
    {
        super.deactivate();

        // cancel active request
        if (m_SubmitRequest != null)
        {
            m_SubmitRequest.cancel(false);
            m_SubmitRequest = null;
        }
    }

    /**
     * Single top-to-bottom pass: it measures each control, positions it only when isLayout is
     * true, advances controlY, and returns the final controlY as the content height.
     */
    protected int layoutContentView(int w, boolean isLayout)
    {
        int controlW;
        int controlH;

        int gutterV = Screen.ddpY( m_InnerGutterV );
        int gutterH = Screen.ddpX( m_InnerGutterH );
        int buttonH = Screen.ddpY( m_ButtonHeight );

        int x = Screen.ddpX( m_OuterGutterL );

        // Available width after the scaled outer gutters, 20 units on the left and 10 on the
        // right.
        int contentW = w - Screen.ddpX( m_OuterGutterL + m_OuterGutterR );
        int controlX = x;
        int controlY = gutterV;

        // AT_MOST lets the label wrap within contentW, and the 0 height spec (UNSPECIFIED) lets it
        // take as many lines as it needs.
        m_TitleLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_TitleLabel.getMeasuredWidth();
        controlH = m_TitleLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_TitleLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        m_MainHeadingLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_MainHeadingLabel.getMeasuredWidth();
        controlH = m_MainHeadingLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_MainHeadingLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        m_MainDescriptionLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_MainDescriptionLabel.getMeasuredWidth();
        controlH = m_MainDescriptionLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_MainDescriptionLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        // Three extra gutters separate the descriptive text from the passcode fields.
        controlY += gutterV * 3;

        // Passcode fields span two thirds of the content width, for example 400 pixels when
        // contentW is 600.
        int pinTextEditW = 2 * contentW / 3;

        m_Pin1HeadingLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_Pin1HeadingLabel.getMeasuredWidth();
        controlH = m_Pin1HeadingLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin1HeadingLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        // No gutter here, so each heading sits directly above its field.
        controlY += controlH;

        // The field is measured only for its height, because the layout call forces its width to
        // pinTextEditW.
        m_Pin1Edit.measure( 0, 0 );
        controlH = m_Pin1Edit.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin1Edit.layout( controlX, controlY, controlX + pinTextEditW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        // One extra gutter between passcode groups makes the gap two gutters in total.
        controlY += gutterV;

        m_Pin2HeadingLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_Pin2HeadingLabel.getMeasuredWidth();
        controlH = m_Pin2HeadingLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin2HeadingLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        controlY += controlH;

        m_Pin2Edit.measure( 0, 0 );
        controlH = m_Pin2Edit.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin2Edit.layout( controlX, controlY, controlX + pinTextEditW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        controlY += gutterV;

        m_Pin3HeadingLabel.measure( MeasureSpec.makeMeasureSpec( contentW, MeasureSpec.AT_MOST ), 0 );
        controlW = m_Pin3HeadingLabel.getMeasuredWidth();
        controlH = m_Pin3HeadingLabel.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin3HeadingLabel.layout( controlX, controlY, controlX + controlW, controlY + controlH );
        }

        controlY += controlH;

        m_Pin3Edit.measure( 0, 0 );
        controlH = m_Pin3Edit.getMeasuredHeight();

        if (isLayout)
        {
            m_Pin3Edit.layout( controlX, controlY, controlX + pinTextEditW, controlY + controlH );
        }

        controlY += controlH + gutterV;

        controlY += gutterV * 3;

        // Two equal buttons with one horizontal gutter between them: contentW 600 and gutterH 10
        // give 295 each, with Cancel starting 305 to the right.
        int buttonW = (contentW - gutterH) / 2;

        m_SubmitButton.measure( MeasureSpec.makeMeasureSpec( buttonW, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( buttonH, MeasureSpec.EXACTLY ) );

        if (isLayout)
        {
            m_SubmitButton.layout( x, controlY, x + buttonW, controlY + buttonH );
        }

        // The progress bar is centered over the Submit button. It is positioned only in the layout
        // pass and adds nothing to the returned height.
        if (isLayout)
        {
            m_SubmitProgressBar.measure( 0, 0 );
            controlW = m_SubmitProgressBar.getMeasuredWidth();
            controlH = m_SubmitProgressBar.getMeasuredHeight();

            int progressBarX = x + (buttonW - controlW) / 2;
            int progressBarY = controlY + (buttonH - controlH) / 2;

            m_SubmitProgressBar.layout( progressBarX, progressBarY, progressBarX + controlW, progressBarY + controlH );
        }

        controlX += buttonW + gutterH;

        m_CancelButton.measure( MeasureSpec.makeMeasureSpec( buttonW, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( buttonH, MeasureSpec.EXACTLY ) );

        if (isLayout)
        {
            m_CancelButton.layout( controlX, controlY, controlX + buttonW, controlY + buttonH );
        }

        // The bottom gutter is included, so the scrollable height ends with a margin below the
        // buttons.
        controlY += buttonH + gutterV;

        return controlY;
    }

    protected void clearContent()
    {
        m_Pin1Edit.setText( "" );
        m_Pin2Edit.setText( "" );
        m_Pin3Edit.setText( "" );
    }

    /**
     * Only the first problem is reported: the three codes are checked in order, and the match
     * check runs only if all three are well-formed. For example, a current code of "123" reports
     * the length error without looking at the new codes.
     */
    protected void submitContent()
    {
        String pin1, pin2, pin3, message;

        pin1 = m_Pin1Edit.getText().toString();
        pin2 = m_Pin2Edit.getText().toString();
        pin3 = m_Pin3Edit.getText().toString();

        message = null;

        if (message == null)
        {
            message = checkPinkCode( pin1 );
        }

        if (message == null)
        {
            message = checkPinkCode( pin2 );
        }

        if (message == null)
        {
            message = checkPinkCode( pin3 );
        }

        if (message == null)
        {
            // The new code and its confirmation must be identical, so "1234" against "1243"
            // reports a mismatch.
            if (pin2.compareTo( pin3 ) != 0)
            {
                message = "Passcodes do not match";
            }
        }

        if (message != null)
        {
            reportMessage( message );
        }
        else
        {
            // Cancel active request
            if (m_SubmitRequest != null)
            {
                m_SubmitRequest.cancel( false );
                m_SubmitRequest = null;
            }

            // Only the current and new codes are sent. The confirmation is checked locally and
            // never sent.
            m_SubmitRequest = ParentalControls.createChangePinRequest( pin1, pin2 );
            m_SubmitRequest.setListener( new ContentRequest.Listener()
            {
                public void onComplete(ContentRequest request)
                {
                    didSubmit( request );
                }
            } );

            // Submit stays disabled, with the progress bar shown, until didSubmit runs.
            m_SubmitButton.setEnabled( false );
            m_SubmitProgressBar.setVisibility( VISIBLE );

            m_SubmitRequest.execute();
        }
    }

    /**
     * Success means exactly response code 200; any other code is treated as a failure.
     */
    protected void didSubmit(ContentRequest request)
    {
        boolean succeded = true;
        String message = null;

        // Clearing the reference first means a later deactivate or submit won't try to cancel a
        // request that has already completed.
        m_SubmitRequest = null;

        m_SubmitButton.setEnabled( true );
        m_SubmitProgressBar.setVisibility( GONE );

        if (request.getResponseCode() != 200)
        {
            succeded = false;
        }

        // On failure the fields keep their contents, so the user can correct them and submit
        // again.
        if (succeded)
        {
            m_Pin1Edit.setText( "" );
            m_Pin2Edit.setText( "" );
            m_Pin3Edit.setText( "" );
        }

        // The server's "message" is shown on success or failure. A body that isn't JSON, or lacks
        // that key, shows a generic message on failure and no dialog on success.
        try
        {
            JSONObject rootObject = new JSONObject( request.getResponseString() );

            message = rootObject.getString( "message" );
        }
        catch (Exception exception)
        {
            if (!succeded)
            {
                message = "Unable to change passcode";
            }
        }

        if (message != null)
        {
            reportMessage( message );
        }
    }
}
