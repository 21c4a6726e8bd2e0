/*
 * Settings panel where the user sets parental-control rules (movie and TV rating limits, blocking
 * of unrated titles, blocked channels) and saves them, gated by a passcode once controls exist.
 * Edits go into the panel's own ParentalControls instance, filled from SherbetData in activate()
 * and written back only through the save request built in onSubmit(). The rating and channel rows
 * push child panels that receive that same instance, and onPanelWillPop() calls updateUI() to
 * refresh the summaries when they close. layoutContentView() stacks the rows top to bottom and
 * skips the ones the preprocessing flags hide. A SherbetData listener is registered only while the
 * panel is active.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.CheckboxButtonControl;
import com.galdemex.sherbet.ui.controls.ListButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

/**
 * Both checkbox rows toggle the unrated flags on the working instance and redraw immediately;
 * nothing is sent until SUBMIT.
 */
public class SettingsParentalControlsMainPanel extends SettingsParentalControlsBasePanel {

    protected TextView m_RatingsHeadingLabel = null;
    protected ListButtonControl m_MovieRestrictionButton = null;
    protected ListButtonControl m_TVRestrictionButton = null;
    protected CheckboxButtonControl m_UnratedMovieRestrictionCheckboxButton = null;
    protected TextView m_UnratedMovieRestrictionTitle = null;
    protected CheckboxButtonControl m_UnratedTVRestrictionCheckboxButton = null;
    protected TextView m_UnratedTVRestrictionTitle = null;
    protected TextView m_UnratedTVRestrictionSubTitle = null;
    protected TextView m_ChannelsHeadingLabel = null;
    protected ListButtonControl m_ChannelsRestrictionButton = null;
    protected TextView m_PinHeadingLabel = null;
    protected EditText m_PinEdit = null;
    protected TextButtonControl m_PinChangeButton = null;
    protected TextButtonControl m_PinForgotButton = null;
    protected Button m_SubmitButton = null;
    protected Button m_CancelButton = null;
    protected ProgressBar m_SubmitProgressBar = null;

    /**
     * Working set of rules being edited; reset from SherbetData on activate, on cancel and on each
     * store update notification.
     */
    protected ParentalControls m_ParentalControls = null;
    /**
     * Passcode sent with the save when no controls exist yet, because the passcode field is hidden
     * in that case.
     */
    protected String m_PinCode = null;
    /**
     * In-flight save request, or null; at most one is kept, as onSubmit() cancels any earlier one
     * first.
     */
    protected ContentRequest m_SubmitRequest = null;

    /**
     * Row visibility flags, decided once in the constructor and read by layoutContentView() to
     * include or skip rows.
     */
    protected boolean m_showChannelsControl = false;
    protected boolean m_showMoviesControl = false;
    protected boolean m_showTVRatingsControl = false;

    public SettingsParentalControlsMainPanel(Context context) {
        super(context);

        m_ParentalControls = new ParentalControls();

        // Preprocess
        SherbetData db = SherbetData.getInstance();

        // The channel row is shown only when the store has channels; the movie and TV flags are
        // set from the same call, so they match at construction.
        m_showChannelsControl = !db.channelsEmpty();
        m_showMoviesControl = db.hasParentalRatings();
        m_showTVRatingsControl = db.hasParentalRatings();

        m_RatingsHeadingLabel = Utils.createLabel(m_ContentView, "", m_FontSize, m_HeadingTextColor);
        // The heading text follows which rating rows are shown; with neither flag set it is empty,
        // and layout then skips it.
        if (m_showTVRatingsControl) {
            m_RatingsHeadingLabel.setText(m_showMoviesControl ? "Require parental controls for movies and shows based on ratings" : "Require parental controls for shows based on ratings");
        } else {
            m_RatingsHeadingLabel.setText(m_showMoviesControl ? "Require parental controls for movies based on ratings" : "");
        }
        m_RatingsHeadingLabel.setSingleLine(false);

        // Movies
        m_MovieRestrictionButton = ListButtonControl.create(m_ContentView, m_ControlBgColor, "", m_ControlFontSize, m_ControlTextColor, 5);
        m_MovieRestrictionButton.setRightIconImageId(R.drawable.disclosure_icon_right);
        m_MovieRestrictionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                editMovieRestriction();
            }
        });
        m_TVRestrictionButton = ListButtonControl.create(m_ContentView, m_ControlBgColor, "", m_ControlFontSize, m_ControlTextColor, 5);
        m_TVRestrictionButton.setRightIconImageId(R.drawable.disclosure_icon_right);
        m_TVRestrictionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                editTVRestriction();
            }
        });
        // The checkbox and its label share one handler, so a tap on either toggles the same flag.
        m_UnratedMovieRestrictionCheckboxButton = new CheckboxButtonControl(m_ContentView, CheckboxButtonControl.DisplayMode.On);
        m_UnratedMovieRestrictionCheckboxButton.setBackgroundColor(m_ControlBgColor);
        m_UnratedMovieRestrictionCheckboxButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                updateUnratedMovieRestriction();
            }
        });
        m_UnratedMovieRestrictionTitle = Utils.createLabel(m_ContentView, "BLOCK UNRATED MOVIES", m_FontSize, m_CheckboxTextColor, Font.Style.Bold);
        m_UnratedMovieRestrictionTitle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                updateUnratedMovieRestriction();
            }
        });

        //TV SHOWS
        m_UnratedTVRestrictionCheckboxButton = new CheckboxButtonControl(m_ContentView, CheckboxButtonControl.DisplayMode.On);
        m_UnratedTVRestrictionCheckboxButton.setBackgroundColor(m_ControlBgColor);
        m_UnratedTVRestrictionCheckboxButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                updateUnratedTVRestriction();
            }
        });
        m_UnratedTVRestrictionTitle = Utils.createLabel(m_ContentView, "BLOCK UNRATED TV SHOWS", m_FontSize, m_CheckboxTextColor, Font.Style.Bold);
        m_UnratedTVRestrictionTitle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                updateUnratedTVRestriction();
            }
        });
        // The subtitle is tappable too, so the whole TV block acts as one toggle target.
        m_UnratedTVRestrictionSubTitle = Utils.createLabel(m_ContentView, "(This may include news and sports)", m_SmallFontSize, m_CheckboxTextColor);
        Utils.setLabelFontStyle(m_UnratedTVRestrictionSubTitle, Font.Style.Regular | Font.Style.Italic);
        m_UnratedTVRestrictionSubTitle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                updateUnratedTVRestriction();
            }
        });

        // Channels
        m_ChannelsHeadingLabel = Utils.createLabel(m_ContentView, "Require parental controls for select channel", m_FontSize, m_HeadingTextColor);
        m_ChannelsHeadingLabel.setSingleLine(false);
        m_ChannelsRestrictionButton = ListButtonControl.create(m_ContentView, m_ControlBgColor, "", m_ControlFontSize, m_ControlTextColor, 5);
        m_ChannelsRestrictionButton.setRightIconImageId(R.drawable.disclosure_icon_right);
        m_ChannelsRestrictionButton.setLeftIndicatorIconImageId(R.drawable.indicator_channel_parental);
        m_ChannelsRestrictionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                editChannelRestriction();
            }
        });

        // Change pin code
        m_PinHeadingLabel = Utils.createLabel(m_ContentView, "Enter your passcode to update parental controls", m_FontSize, m_HeadingTextColor);
        m_PinHeadingLabel.setSingleLine(false);
        m_PinEdit = Utils.createEdit(m_ContentView, "", m_FontSize, m_PinEditTextColor, Font.Style.Bold);
        // Numeric password input masks the digits and brings up a number pad for the passcode.
        m_PinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        m_PinChangeButton = new TextButtonControl(m_ContentView, "Change Password", m_LinkFontSize, m_PinCommandTextColor, Font.Style.Bold);
        m_PinChangeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onChangePinCode();
            }
        });
        m_PinForgotButton = new TextButtonControl(m_ContentView, "Forgot Password", m_LinkFontSize, m_PinCommandTextColor, Font.Style.Bold);
        m_PinForgotButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onForgotPinCode();
            }
        });

        m_SubmitButton = Utils.createButton(m_ContentView, "SUBMIT", new int[]{-15557399, -9571861}, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
        m_SubmitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onSubmit();
            }
        });
        // The progress bar is laid out over the SUBMIT button and shown only while a save runs.
        m_SubmitProgressBar = Utils.createProgressBar(m_ContentView);
        m_CancelButton = Utils.createButton(m_ContentView, "CANCEL", -10592674, m_FontSize, m_ButtonTextColor, Font.Style.Bold);
        m_CancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onCancel();
            }
        });
    }

    /**
     * Reloads the working rules from the store before drawing, so unsaved edits from an earlier
     * visit are discarded.
     */
    public void activate() {
        super.activate();

        SherbetData.getInstance().addListener(sherbetDataListener);

        m_ParentalControls.assign(SherbetData.getInstance().getParentalControls());

        updateUI();
    }

    /**
     * Unregisters the listener and cancels any pending save so no completion arrives for a panel
     * that is no longer active.
     */
    public void deactivate() {
        super.deactivate();

        SherbetData.getInstance().removeListener(sherbetDataListener);

        if (m_SubmitRequest != null) {
            m_SubmitRequest.cancel(false);
            m_SubmitRequest = null;
        }
    }

    /**
     * Child edit panels were handed the working instance, so their changes show here once they
     * close.
     */
    public void onPanelWillPop(ContentPanel panel) {
        super.onPanelWillPop(panel);

        updateUI();
    }

    // Protected Methods

    protected void updateUI() {

        // Movie restriction
        String movieRestrictionValue = Utils.formatMovieRating(m_ParentalControls.movie_ratings(), m_ParentalControls.movie_restriction_index());
        // Summary rows are refreshed with the formatted rating text and then re-laid out, since
        // the text width may have changed.
        m_MovieRestrictionButton.m_TextView.setText(movieRestrictionValue);
        m_MovieRestrictionButton.doLayout();

        String tvRestrictionValue = Utils.formatTVRating(m_ParentalControls.tv_ratings(), m_ParentalControls.tv_restriction_index());
        m_TVRestrictionButton.m_TextView.setText(tvRestrictionValue);
        m_TVRestrictionButton.doLayout();

        m_UnratedMovieRestrictionCheckboxButton.setChecked(m_ParentalControls.movie_restriction_unrated());
        m_UnratedTVRestrictionCheckboxButton.setChecked(m_ParentalControls.tv_restriction_unrated());

        // Channel restriction
        String channelRestrictionValue = "";
        // Blocked-channel count picks the summary wording: 0 gives the "NO CHANNELS" text, 1 the
        // singular text, and for example 3 gives "3 CHANNELS HAVE PARENTAL CONTROLS".
        int numberBlockedChannel = m_ParentalControls.blocked_channels().size();
        if (numberBlockedChannel <= 0) {
            channelRestrictionValue = "NO CHANNELS HAVE PARENTAL CONTROLS";
        } else if (numberBlockedChannel == 1) {
            channelRestrictionValue = "1 CHANNEL HAVE PARENTAL CONTROLS";
        } else {
            channelRestrictionValue = String.format("%d CHANNELS HAVE PARENTAL CONTROLS", numberBlockedChannel);
        }
        m_ChannelsRestrictionButton.m_TextView.setText(channelRestrictionValue);
        m_ChannelsRestrictionButton.doLayout();

        // Show/hide change pin code UI
        int changePinUIVisibility = m_ParentalControls.exist() ? View.VISIBLE : View.INVISIBLE;
        m_PinHeadingLabel.setVisibility(changePinUIVisibility);
        m_PinEdit.setVisibility(changePinUIVisibility);
        m_PinChangeButton.setVisibility(changePinUIVisibility);
        m_PinForgotButton.setVisibility(changePinUIVisibility);

        // Re-measures and lays out the content view at the panel's width so visibility and text
        // changes take effect at once.
        if (m_ContentView != null) {
            // Measure current content view size
            m_ContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            m_ContentView.layout(0, 0, getWidth(), m_ContentView.getMeasuredHeight());
        }
    }

    /**
     * Places every row from the top, advancing y past each one, and returns the final y as the
     * content height; with doLayout false it only measures and computes that height.
     */
    @Override
    protected int layoutContentView(int width, boolean doLayout) {
        int innerGutterV = Screen.ddpY(m_InnerGutterV);
        int innerGutterH = Screen.ddpX(m_InnerGutterH);
        int buttonHeight = Screen.ddpY(m_ButtonHeight);
        int checkboxW = Screen.ddpX(m_CheckboxSize);
        int checkboxH = Screen.ddpX(m_CheckboxSize);
        int x, y, w = width;

        // Content is inset by the left and right outer gutters; w is the usable row width.
        x = Screen.ddpX(m_OuterGutterL);
        y = 0;
        w -= Screen.ddpX(m_OuterGutterL + m_OuterGutterR);

        {
            y = innerGutterV;

            // Ratings
            m_RatingsHeadingLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            int thisW = m_RatingsHeadingLabel.getMeasuredWidth();
            int thisH = m_RatingsHeadingLabel.getMeasuredHeight();
            if (m_showTVRatingsControl) {
                if (doLayout) m_RatingsHeadingLabel.layout(x, y, x + thisW, y + thisH);
                y += thisH + innerGutterV;
            }
            if (m_showMoviesControl) {
                // List buttons span the full content width at the fixed button height.
                if (doLayout) m_MovieRestrictionButton.layout(x, y, x + w, y + buttonHeight);
                y += buttonHeight + innerGutterV;
            }
            if (m_showTVRatingsControl) {
                if (doLayout) m_TVRestrictionButton.layout(x, y, x + w, y + buttonHeight);
                y += buttonHeight + innerGutterV;
            }
            // The label is centred on the checkbox, and the row ends at whichever is lower; e.g.
            // checkbox 40 and label 20 puts the label at y+10 to y+30, so the row ends at y+40
            // before the gutter.
            if (m_showMoviesControl) {
                int subX = x;
                if (doLayout) m_UnratedMovieRestrictionCheckboxButton.layout(subX, y, subX + checkboxW, y + checkboxH);
                subX += checkboxW + innerGutterH;
                m_UnratedMovieRestrictionTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                thisW = m_UnratedMovieRestrictionTitle.getMeasuredWidth();
                thisH = m_UnratedMovieRestrictionTitle.getMeasuredHeight();

                int subY = y;
                subY += (checkboxH - thisH) / 2;
                if (doLayout) m_UnratedMovieRestrictionTitle.layout(subX, subY, subX + thisW, subY + thisH);
                subY += thisH;

                int blockY = y;
                blockY += checkboxH;
                y = Math.max(blockY, subY);
                y += innerGutterV;
            }
            if (m_showTVRatingsControl) {
                int subX = x;
                if (doLayout) m_UnratedTVRestrictionCheckboxButton.layout(subX, y, subX + checkboxW, y + checkboxH);
                subX += checkboxW + innerGutterH;

                m_UnratedTVRestrictionTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                thisW = m_UnratedTVRestrictionTitle.getMeasuredWidth();
                thisH = m_UnratedTVRestrictionTitle.getMeasuredHeight();
                int subY = y;
                // Title centred on the checkbox with the subtitle directly under it; e.g. checkbox
                // 40, title 20, subtitle 16 gives bottom y+46, which beats the checkbox's y+40.
                subY += (checkboxH - thisH) / 2;
                if (doLayout) m_UnratedTVRestrictionTitle.layout(subX, subY, subX + thisW, subY + thisH);
                subY += thisH;

                m_UnratedTVRestrictionSubTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                thisW = m_UnratedTVRestrictionSubTitle.getMeasuredWidth();
                thisH = m_UnratedTVRestrictionSubTitle.getMeasuredHeight();
                if (doLayout) m_UnratedTVRestrictionSubTitle.layout(subX, subY, subX + thisW, subY + thisH);
                subY += thisH;

                int blockY = y;
                blockY += checkboxH;
                y = Math.max(blockY, subY);
                // Four gutters in total separate the ratings section from the channel section.
                y += innerGutterV + innerGutterV * 3;
            }

            // Channels
            if (m_showChannelsControl) {
                // The channel heading may wrap, since it is measured with at most the content
                // width.
                m_ChannelsHeadingLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                thisW = m_ChannelsHeadingLabel.getMeasuredWidth();
                thisH = m_ChannelsHeadingLabel.getMeasuredHeight();
                if (doLayout) m_ChannelsHeadingLabel.layout(x, y, x + thisW, y + thisH);
                y += thisH + innerGutterV;
                if (doLayout) m_ChannelsRestrictionButton.layout(x, y, x + w, y + buttonHeight);
                y += buttonHeight + innerGutterV;
            }

            // Change pin code
            y += innerGutterV * 3;

            // The passcode field and the two bottom buttons use the full width on a phone in
            // portrait, otherwise two thirds; e.g. w = 900 gives 600.
            int textEditW = (Screen.isPhone() && m_Orientation == Configuration.ORIENTATION_PORTRAIT) ? w : (w * 2 / 3);
            // The passcode block is laid out only when controls already exist; otherwise it is
            // collapsed below.
            if (m_ParentalControls.exist()) {
                m_PinHeadingLabel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                thisW = m_PinHeadingLabel.getMeasuredWidth();
                thisH = m_PinHeadingLabel.getMeasuredHeight();
                if (doLayout) m_PinHeadingLabel.layout(x, y, x + thisW, y + thisH);
                y += thisH;
                m_PinEdit.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                thisH = m_PinEdit.getMeasuredHeight();
                if (doLayout) m_PinEdit.layout(x, y, x + textEditW, y + thisH);
                y += thisH;
                m_PinChangeButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                m_PinForgotButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Each link is at least 36 scaled units tall, giving a usable tap height even when
                // its text is short.
                int commandMinHeight = Screen.ddpY(36);
                int pinChangeButtonW = m_PinChangeButton.getMeasuredWidth();
                int pinChangeButtonH = Math.max(m_PinChangeButton.getMeasuredHeight(), commandMinHeight);
                int pinForgotButtonW = m_PinForgotButton.getMeasuredWidth();
                int pinForgotButtonH = Math.max(m_PinForgotButton.getMeasuredHeight(), commandMinHeight);
                int requiredWidth = pinChangeButtonW + innerGutterH + pinForgotButtonW;
                if (doLayout) m_PinChangeButton.layout(x, y, x + pinChangeButtonW, y + pinChangeButtonH);
                // Both links share a row only when their widths plus a gutter fit inside w;
                // otherwise Forgot moves under Change.
                if (requiredWidth < w) {
                    // Align the forgot button with the right edge of the pin edit when both commands fit beside it
                    if (requiredWidth < textEditW) {
                        // When the links also fit in the passcode field width, w narrows to it, so
                        // Forgot's right edge lines up with the field's right edge.
                        w = textEditW;
                    }
                    int rightX = x + w - pinForgotButtonW;
                    if (doLayout)
                        m_PinForgotButton.layout(rightX, y, rightX + pinForgotButtonW, y + pinForgotButtonH);
                    y += Math.max(pinChangeButtonH, pinForgotButtonH);
                } else {
                    y += pinChangeButtonH;
                    if (doLayout) m_PinForgotButton.layout(x, y, x + pinForgotButtonW, y + pinForgotButtonH);
                    y += pinForgotButtonH;
                }
                // Tablets get a larger gap above the bottom buttons.
                y += (Screen.isTablet() ? innerGutterV * 3 : innerGutterV * 2);
            } else {
                if (doLayout) {
                    // Zero-size layout keeps the hidden passcode views from taking space or
                    // touches.
                    m_PinHeadingLabel.layout(0, 0, 0, 0);
                    m_PinEdit.layout(0, 0, 0, 0);
                    m_PinChangeButton.layout(0, 0, 0, 0);
                    m_PinForgotButton.layout(0, 0, 0, 0);
                }
            }

            // The two bottom buttons split the field width around one gutter; e.g. field width 600
            // and gutter 20 give 290 each, with CANCEL starting at x + 310.
            int buttonW = (textEditW - innerGutterH) / 2;
            int buttonX = x;
            m_SubmitButton.measure(View.MeasureSpec.makeMeasureSpec(buttonW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonHeight, View.MeasureSpec.EXACTLY));
            if (doLayout) m_SubmitButton.layout(buttonX, y, buttonX + buttonW, y + buttonHeight);

            // The progress bar is centred on the SUBMIT button's cell.
            if (doLayout) {
                m_SubmitProgressBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int progressW = m_SubmitProgressBar.getMeasuredWidth();
                int progressH = m_SubmitProgressBar.getMeasuredHeight();
                int progressX = buttonX + (buttonW - progressW) / 2;
                int progressY = y + (buttonHeight - progressH) / 2;
                m_SubmitProgressBar.layout(progressX, progressY, progressX + progressW, progressY + progressH);
            }

            buttonX += buttonW + innerGutterH;
            m_CancelButton.measure(View.MeasureSpec.makeMeasureSpec(buttonW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonHeight, View.MeasureSpec.EXACTLY));
            if (doLayout) m_CancelButton.layout(buttonX, y, buttonX + buttonW, y + buttonHeight);
            // The final gutter is part of the returned height.
            y += buttonHeight + innerGutterV;
        }

        return y;
    }

    /**
     * Toggles the flag on the working instance only; the store is unchanged until a successful
     * submit.
     */
    protected void updateUnratedMovieRestriction() {
        m_ParentalControls.movie_restriction_unrated(!m_ParentalControls.movie_restriction_unrated());
        updateUI();
    }

    protected void updateUnratedTVRestriction() {
        m_ParentalControls.tv_restriction_unrated(!m_ParentalControls.tv_restriction_unrated());
        updateUI();
    }

    protected void editMovieRestriction() {
        // The child panel is given the working instance, not the store's, so its changes stay
        // pending until submit.
        pushContentPanel(new SettingsParentalControlsEditMovieRestrictionPanel(m_ParentalControls, getContext()));
    }

    protected void editTVRestriction() {
        pushContentPanel(new SettingsParentalControlsEditTVRestrictionPanel(m_ParentalControls, getContext()));
    }

    protected void editChannelRestriction() {
        pushContentPanel(new SettingsParentalControlsEditChannelRestrictionPanel(m_ParentalControls, getContext()));
    }

    /**
     * Passcode change and recovery panels work on their own and do not take the working instance.
     */
    protected void onChangePinCode() {
        pushContentPanel(new SettingsParentalControlsChangePasswordPanel(getContext()));
    }

    protected void onForgotPinCode() {
        pushContentPanel(new SettingsParentalControlsForgotPasswordPanel(getContext()));
    }

    /**
     * When controls exist, the passcode typed in the field is validated first; a non-null message
     * from the check stops the save and is shown to the user.
     */
    protected void onSubmit() {
        String pinCode = m_PinCode;
        if (m_ParentalControls.exist()) {
            // Check pin code
            pinCode = m_PinEdit.getText().toString();
            String message = checkPinkCode(pinCode);
            if (message != null) {
                reportMessage(message);
                return;
            }
        }

        // Cancelling any earlier request keeps only the latest save live, so a stale completion is
        // not tracked.
        if (m_SubmitRequest != null) {
            m_SubmitRequest.cancel(false);
            m_SubmitRequest = null;
        }
        m_SubmitRequest = m_ParentalControls.createSaveRequest(pinCode);
        m_SubmitRequest.setListener(new ContentRequest.Listener() {
            public void onComplete(ContentRequest req) {
                didSubmit(req);
            }
        });
        // SUBMIT stays disabled and the progress bar visible until didSubmit() runs.
        m_SubmitButton.setEnabled(false);
        m_SubmitProgressBar.setVisibility(View.VISIBLE);

        m_SubmitRequest.execute();
    }

    /**
     * Clears the request and restores the button before the outcome is inspected, so the user can
     * retry after a failure.
     */
    protected void didSubmit(ContentRequest req) {
        m_SubmitRequest = null;

        m_SubmitButton.setEnabled(true);
        m_SubmitProgressBar.setVisibility(View.GONE);

        // Only HTTP 200 counts as success; any other code is handled as a failure.
        boolean succeeded = req.getResponseCode() == 200;
        if (succeeded) {
            m_PinEdit.setText("");

            // After a save, controls exist, so updateUI() reveals the passcode block and later
            // saves require the passcode.
            m_ParentalControls.exist(true);
            updateUI();

            // Store reload happens after the local redraw; the listener then reassigns the working
            // rules from the store.
            SherbetData.getInstance().reloadParentalControls();
        }

        String message = null;
        // The server message is shown whether or not the save succeeded. A body that is not JSON
        // or lacks a "message" key leaves message null; a failed save then reports a generic
        // message.
        try {
            JSONObject response = new JSONObject(req.getResponseString());
            message = response.getString("message");
        } catch (Exception ex) {
        }

        if (message == null && !succeeded) {
            message = "Unable to save parental controls. Please try again.";
        }

        if (message != null) {
            reportMessage(message);
        }
    }

    /**
     * With no saved controls, cancel leaves the panel; otherwise it reverts unsaved edits to the
     * store's rules and clears the passcode field.
     */
    protected void onCancel() {
        if (!m_ParentalControls.exist()) {
            popContentPanel();
        } else {
            m_ParentalControls.assign(SherbetData.getInstance().getParentalControls());
            m_PinEdit.setText("");

            updateUI();
        }
    }

    // SherbetData.Listener

    private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
        // Any store update replaces the working rules, which discards unsaved edits made on this
        // panel.
        public void onParentalControlsUpdated() {
            m_ParentalControls.assign(SherbetData.getInstance().getParentalControls());
            updateUI();
        }
    };
}
