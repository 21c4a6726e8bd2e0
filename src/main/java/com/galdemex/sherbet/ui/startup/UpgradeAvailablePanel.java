package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class UpgradeAvailablePanel extends ContentBar
{
    public ImageView m_IconView                 = null;
    public TextView  m_InstructionsLabel        = null;
    public TextView  m_ProductVersionLabel      = null;
    public TextView  m_ProductVersionValue      = null;
    public TextView  m_ProductMinimumVersionLabel  = null;
    public TextView  m_ProductMinimumVersionValue  = null;
    public TextView  m_ProductLatestVersionLabel   = null;
    public TextView  m_ProductLatestVersionValue   = null;
    public Button    m_UpgradeButton            = null;
    public Button    m_ContinueButton           = null;

    /**
     * Both values are fixed at construction. m_ForceUpgrade decides the instruction text, whether
     * the minimum-version row appears, and which buttons doLayout places.
     */
    protected Listener m_Listener    = null;
    protected boolean  m_ForceUpgrade = false;

    public UpgradeAvailablePanel(Context context, boolean forceUpgrade, Listener listener)
    {
        super(context);

        setBackgroundColor(Color.BLACK);

        m_Listener     = listener;
        m_ForceUpgrade = forceUpgrade;

        int labelFont  = (Screen.isTablet()) ? 25 : 20;

        m_IconView = new ImageView(context);
        m_IconView.setImageBitmap(App.appMainIcon);
        addView(m_IconView);

        // The instruction text is chosen once here, so the panel must be rebuilt for the other
        // mode.
        String instructions = (forceUpgrade) ? "This app version is not supported any more. You must upgrade to run properly." : "There is newer app version available.";
        m_InstructionsLabel = Utils.createLabel(this, instructions, labelFont, 0xFFE5E5E5, Gravity.LEFT, false);

        SherbetData sherbets = SherbetData.getInstance();

        String version = "";
        // Any failure reading the package info leaves the current-version value as an empty string
        // instead of failing construction.
        try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch(Exception e) { }

        m_ProductVersionLabel      = Utils.createLabel(this, "Current Application Version", labelFont, 0xFFE5E5E5, Gravity.LEFT);
        m_ProductVersionValue      = Utils.createLabel(this, version, labelFont, 0xFFE5E5E5, Gravity.RIGHT);

        m_ProductMinimumVersionLabel  = Utils.createLabel(this, "Minimum Required Version: ", labelFont, 0xFFE5E5E5, Gravity.LEFT);
        m_ProductMinimumVersionValue  = Utils.createLabel(this, sherbets.getRequiredVersion(), labelFont, 0xFF68EFF2, Gravity.RIGHT);

        m_ProductLatestVersionLabel   = Utils.createLabel(this, "Latest Available Version: ", labelFont, 0xFFE5E5E5, Gravity.LEFT);
        m_ProductLatestVersionValue   = Utils.createLabel(this, sherbets.getLatestVersion(), labelFont, 0xFF68EFF2, Gravity.RIGHT);

        // The Upgrade and Skip buttons are built with the same font and text colour but different
        // gradient sets from Utils.
        m_UpgradeButton = Utils.createButton(this, "Upgrade", Utils.scheduleGradientColors(), labelFont, Color.BLACK, Gravity.RIGHT);
        m_UpgradeButton.setOnClickListener(onClickUpgrade);

        m_ContinueButton = Utils.createButton(this, "Skip", Utils.neutralGradientColors(), labelFont, Color.BLACK, Gravity.RIGHT);
        m_ContinueButton.setOnClickListener(onClickContinue);

        // Copies the Upgrade button's left and top padding to both horizontal and both vertical
        // sides of each button, so both buttons end up with the same symmetric padding.
        if(Screen.isPhone())
        {
            int pX = m_UpgradeButton.getPaddingLeft();
            int pY = m_UpgradeButton.getPaddingTop();

            m_UpgradeButton.setPadding(pX, pY, pX, pY);
            m_ContinueButton.setPadding(pX, pY, pX, pY);
        }
    }

    /**
     * Every child is measured at natural size first. The label column is as wide as the widest of
     * the three labels, and the value column as wide as the widest value, so all rows line up.
     */
    protected void doLayout(int width, int height)
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            v.measure(0, 0);
        }

        int labelWidth  = Math.max(m_ProductVersionLabel.getMeasuredWidth(), Math.max(m_ProductMinimumVersionLabel.getMeasuredWidth(), m_ProductLatestVersionLabel.getMeasuredWidth()));
        int labelHeight = Math.max(m_ProductVersionLabel.getMeasuredHeight(), Math.max(m_ProductMinimumVersionLabel.getMeasuredHeight(), m_ProductLatestVersionLabel.getMeasuredHeight()));

        int valueWidth  = Math.max(m_ProductVersionValue.getMeasuredWidth(), Math.max(m_ProductMinimumVersionValue.getMeasuredWidth(), m_ProductLatestVersionValue.getMeasuredWidth()));
        int valueHeight = Math.max(m_ProductVersionValue.getMeasuredHeight(), Math.max(m_ProductMinimumVersionValue.getMeasuredHeight(), m_ProductLatestVersionValue.getMeasuredHeight()));

        int labelGutterPx = Screen.ddpX((Screen.isTablet()) ? 10 : 5);
        int rowGutterPx   = Screen.ddpY((Screen.isTablet()) ? 10 : 5);
        int gutterPx      = Screen.ddpY((Screen.isTablet()) ? 30 : 20);
        // Buttons are at least 42 dp tall, or as tall as the taller measured button.
        int buttonHeight  = Math.max(Screen.ddpY(42), Math.max(m_UpgradeButton.getMeasuredHeight(), m_ContinueButton.getMeasuredHeight()));

        // The column width comes only from the version rows. The instructions are wrapped to it
        // with AT_MOST, and the buttons share it.
        int contentWidth  = labelWidth + labelGutterPx + valueWidth;

        m_InstructionsLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), 0);
        int instructionsWidth  = m_InstructionsLabel.getMeasuredWidth();
        int instructionsHeight = m_InstructionsLabel.getMeasuredHeight();

        // A row's height is the taller of the label and value heights, so the shorter of the two
        // can be centred inside it.
        int rowHeight    = Math.max(labelHeight, valueHeight);

        int iconWidth  = m_IconView.getMeasuredWidth();
        int iconHeight = m_IconView.getMeasuredHeight();

        int contentHeight = iconHeight + gutterPx + instructionsHeight + gutterPx +
                            ((!m_ForceUpgrade) ? rowHeight + rowGutterPx : 0) +  // Minimum version row, skipped if forced upgrade
                            rowHeight + rowGutterPx +
                            rowHeight +
                            gutterPx + buttonHeight;

        // Neither offset is clamped, so content larger than the panel gets a negative offset and
        // is cut off at the top or left. For example, height 600 and content 700 give cTop -50.
        int cLeft = (width - contentWidth) / 2;
        int cTop  = (height - contentHeight) / 2;

        m_IconView.layout(cLeft, cTop, cLeft + iconWidth, cTop + iconHeight);
        cTop += iconHeight + gutterPx;

        m_InstructionsLabel.layout(cLeft, cTop, cLeft + instructionsWidth, cTop + instructionsHeight);
        cTop += instructionsHeight + gutterPx;

        // Current Version
        int labelLeft = cLeft;
        // Label and value are each centred vertically in rowHeight. For example, rowHeight 40 and
        // labelHeight 30 give labelTop = cTop + 5.
        int labelTop  = cTop + (rowHeight - labelHeight) / 2;

        m_ProductVersionLabel.layout(labelLeft, labelTop, labelLeft + labelWidth, labelTop + labelHeight);
        labelLeft += labelWidth + labelGutterPx;

        labelTop = cTop + (rowHeight - valueHeight) / 2;

        m_ProductVersionValue.layout(labelLeft, labelTop, labelLeft + valueWidth, labelTop + valueHeight);
        cTop += valueHeight + rowGutterPx;

        // Minimum Version
        if(!m_ForceUpgrade)
        {
            labelLeft = cLeft;
            labelTop  = cTop + (rowHeight - labelHeight) / 2;

            m_ProductMinimumVersionLabel.layout(labelLeft, labelTop, labelLeft + labelWidth, labelTop + labelHeight);
            labelLeft += labelWidth + labelGutterPx;

            labelTop = cTop + (rowHeight - valueHeight) / 2;

            m_ProductMinimumVersionValue.layout(labelLeft, labelTop, labelLeft + valueWidth, labelTop + valueHeight);
            cTop += valueHeight + rowGutterPx;
        }
        else
        {
            // A zero-size layout hides this row without removing it or changing its visibility, so
            // it takes no space and cannot be seen.
            m_ProductMinimumVersionLabel.layout(0, 0, 0, 0);
            m_ProductMinimumVersionValue.layout(0, 0, 0, 0);

         
        }

        // Latest Version
        labelLeft = cLeft;
        labelTop  = cTop + (rowHeight - labelHeight) / 2;

        m_ProductLatestVersionLabel.layout(labelLeft, labelTop, labelLeft + labelWidth, labelTop + labelHeight);
        labelLeft += labelWidth + labelGutterPx;

        labelTop = cTop + (rowHeight - valueHeight) / 2;
        m_ProductLatestVersionValue.layout(labelLeft, labelTop, labelLeft + valueWidth, labelTop + valueHeight);
        cTop += valueHeight + gutterPx;

        // Buttons
        int buttonLeft = cLeft;
        // In forced mode Upgrade takes the full column width. Otherwise Skip and Upgrade split it
        // around one gutter; for example, contentWidth 500 and gutter 10 give two 245 px buttons,
        // with Skip on the left.
        int buttonWidth = contentWidth;

        // If not forced update, continue button
        if(!m_ForceUpgrade)
        {
            buttonWidth = (contentWidth - labelGutterPx) / 2;
            m_ContinueButton.layout(buttonLeft, cTop, buttonLeft + buttonWidth, cTop + buttonHeight);
            buttonLeft += buttonWidth + labelGutterPx;
        }
        else
        {
            // The Skip button is collapsed the same way as the hidden version row, so it shows
            // nothing in forced mode.
            m_ContinueButton.layout(0, 0, 0, 0);
        }

        m_UpgradeButton.layout(buttonLeft, cTop, buttonLeft + buttonWidth, cTop + buttonHeight);
    }
    
    protected View.OnClickListener onClickUpgrade = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // If valid app url, navigate to it. Otherwise try to open app on the google play.
            String url = SherbetData.getInstance().getDownloadUrl();

            if(url == null || url.length() == 0)
            {
                url = String.format("market://details?id=%s", App.getInstance().getPackageName());
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MainActivity.getInstance().startActivity(intent);
            MainActivity.getInstance().exit(false);
        }
    };

    protected View.OnClickListener onClickContinue = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Without a listener, Skip does nothing.
            if(m_Listener != null) m_Listener.onUpgradeLater();
        }
    };
    
    /**
     * The callback is supplied at construction. onUpgradeLater is its only event and is fired only
     * by the Skip button.
     */
    public static interface Listener
    {
        public void onUpgradeLater();
    }
}
