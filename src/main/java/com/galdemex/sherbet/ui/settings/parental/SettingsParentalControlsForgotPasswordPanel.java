/*
 * Shows a passcode-reminder screen: a title, a note, the signed-in user's email and a SEND button
 * with a progress indicator over it. Pressing SEND starts a remind-PIN ContentRequest, disables
 * the button and shows the indicator. didSubmit is called from the request listener; it restores
 * both and reports the server's message or a failure text. m_SubmitRequest holds the one pending
 * request, which a new submit or deactivate cancels. layoutContentView serves both measuring and
 * placing, returning the total content height either way.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class SettingsParentalControlsForgotPasswordPanel extends SettingsParentalControlsBasePanel
{
    protected TextView m_TitleLabel = null;
    protected TextView m_DescriptionLabel = null;
    protected TextView m_EmailLabel = null;
    protected Button m_SubmitButton = null;
    protected ProgressBar m_SubmitProgressBar = null;

    protected ContentRequest m_SubmitRequest = null;

    //----------------------------------------------------------------------------------------------------------------------------------
    public SettingsParentalControlsForgotPasswordPanel(Context context)
    {
        super(context);

        m_TitleLabel = Utils.createLabel(m_ContentView, "Forgot Passcode", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);

        String description = "Your passcode will be send to:";

        m_DescriptionLabel = Utils.createLabel(m_ContentView, description, m_FontSize, m_DescriptionTextColor);
        m_DescriptionLabel.setSingleLine(false);

        // The email is read once at construction, so a later change to the user's email is not
        // reflected in this label.
        String email = SherbetData.getInstance().getUser().email();

        m_EmailLabel = Utils.createLabel(m_ContentView, email, m_FontSize, m_EmailTextColor, Font.Style.Bold);
        m_EmailLabel.setSingleLine(false);

        m_SubmitButton = Utils.createButton(m_ContentView, "SEND", new int[]{-15557399, -9571861}, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
        m_SubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {submitContent();}
        });

        m_SubmitProgressBar = Utils.createProgressBar(m_ContentView);
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void activate()
    {
        super.activate();
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void deactivate()
    {
        super.deactivate();

        // Leaving the panel cancels any request still in flight and clears the field, so a later
        // submitContent starts without one to cancel.
        if (m_SubmitRequest != null)
        {
            m_SubmitRequest.cancel(false);
            m_SubmitRequest = null;
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected int layoutContentView(int contentWidth, boolean doLayout)
    {
        // With doLayout false the views are only measured, so the same arithmetic gives the height
        // a caller needs before placing anything; the returned height is the bottom of the button
        // plus one gutter.
        int contentHeight = 0;

        int gutterV = Screen.ddpY(m_InnerGutterV);
        int gutterH = Screen.ddpX(m_InnerGutterH);

        int buttonHeight = Screen.ddpY(m_ButtonHeight);

        int x = Screen.ddpX(m_OuterGutterL);
        int y = 0;
        int w = contentWidth-Screen.ddpX(m_OuterGutterL+m_OuterGutterR);
        int h = 0;
        int controlWidth = 0;

        //------------------------------------------------------------------------------------------------------------------------------
        // Title
        //
        m_TitleLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);

        controlWidth = m_TitleLabel.getMeasuredWidth();
        h = m_TitleLabel.getMeasuredHeight();

        y = gutterV;

        if (doLayout) {m_TitleLabel.layout(x, y, x + controlWidth, y + h);}
        y += h + gutterV;

        //------------------------------------------------------------------------------------------------------------------------------
        // Description
        //
        m_DescriptionLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);

        controlWidth = m_DescriptionLabel.getMeasuredWidth();
        h = m_DescriptionLabel.getMeasuredHeight();

        if (doLayout) {m_DescriptionLabel.layout(x, y, x + controlWidth, y + h);}
        // No gutter is added here, so the email follows the description text with no gap.
        y += h;

        //------------------------------------------------------------------------------------------------------------------------------
        // Email
        //
        m_EmailLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);

        controlWidth = m_EmailLabel.getMeasuredWidth();
        h = m_EmailLabel.getMeasuredHeight();

        if (doLayout) {m_EmailLabel.layout(x, y, x + controlWidth, y + h);}
        y += h;

        //------------------------------------------------------------------------------------------------------------------------------
        // Submit button
        //
        y += gutterV * 3;
        // The button is placed three gutters below the email and is a third of the width left
        // after one horizontal gutter: with w 600 and gutterH 10 it is 196 wide.
        int buttonWidth = (w - gutterH) / 3;
        h = buttonHeight;

        m_SubmitButton.measure(View.MeasureSpec.makeMeasureSpec(buttonWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        if (doLayout) {m_SubmitButton.layout(x, y, x + buttonWidth, y + h);}

        // Progress indicator centered over the submit button
        if (doLayout)
        {
            // The progress bar is measured with unspecified specs to get its own size, and only
            // during real layout, because it overlaps the button and adds nothing to the height.
            m_SubmitProgressBar.measure(0, 0);

            int progressWidth = m_SubmitProgressBar.getMeasuredWidth();
            int progressHeight = m_SubmitProgressBar.getMeasuredHeight();

            // Centering example: a 196-wide button and a 48-wide bar give an offset of 74.
            int progressX = x+((buttonWidth-progressWidth)/2);
            int progressY = y+((h-progressHeight)/2);

            m_SubmitProgressBar.layout(progressX, progressY, progressX+progressWidth, progressY+progressHeight);
        }

        contentHeight = y + h + gutterV;

        return contentHeight;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected void submitContent()
    {
        // Any earlier request is cancelled first so only one reminder request is pending at a
        // time.
        if (m_SubmitRequest != null)
        {
            m_SubmitRequest.cancel(false);
            m_SubmitRequest = null;
        }

        m_SubmitRequest = ParentalControls.createRemindPinRequest();
        m_SubmitRequest.setListener(new ContentRequest.Listener()
        {
            @Override
            public void onComplete(ContentRequest request) {didSubmit(request);}
        });

        // The button stays disabled until didSubmit runs, which blocks repeat taps while the
        // request is pending.
        m_SubmitButton.setEnabled(false);
        m_SubmitProgressBar.setVisibility(View.VISIBLE);

        m_SubmitRequest.execute();
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    protected void didSubmit(ContentRequest request)
    {
        // Cleared first so a later submit or deactivate does not cancel a request that has already
        // finished.
        m_SubmitRequest = null;

        m_SubmitButton.setEnabled(true);
        m_SubmitProgressBar.setVisibility(View.GONE);

        String message = null;

        // An unparsable response or a missing "message" reports a general failure message when
        // the status is not 200; the button and progress bar are restored either way.
        try
        {
            JSONObject jsonObject = new JSONObject(request.getResponseString());
            JSONObject pinObject = jsonObject;

            message = pinObject.getString("message");
        }
        catch (Exception e)
        {
            // A 200 response that cannot be read as JSON with a "message" string leaves message
            // null, so nothing is reported.
            if (request.getResponseCode() != 200)
            {
                message = "Your passcode reminder could not be sent. Please try again.";
            }
        }

        if (message != null)
        {
            // The server's own text is shown as is, whether it reports success or an error.
            reportMessage(message);
        }
    }
}
