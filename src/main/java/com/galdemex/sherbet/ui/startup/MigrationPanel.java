/*
 * Shows a black, scrollable screen that tells a returning user to update their password, with an
 * icon, title, description and back-to-login row stacked in one centred column. The constructor
 * builds the views once. doLayout runs doLayoutContent to place the children and store the content
 * size in m_ContentWidth and m_ContentHeight, then measures and lays out the inner group at that
 * size and sizes the scroll view to the panel. The inner group's onMeasure reports those two
 * fields, so its size only follows the column after doLayoutContent has run.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class MigrationPanel extends ContentBar
{
    /**
     * Content size of the inner layout group, written at the end of doLayoutContent and read by
     * that group's onMeasure and by doLayout; both stay zero until the first layout pass.
     */
    int m_ContentHeight  = 0;
    int m_ContentWidth   = 0;
    public Object m_ContentData = null;

    public ScrollView m_ContentScrollView;
    public ViewGroup m_ContentLayoutView;
    
    public ImageView m_IconView;

    public TextView m_TitleLabel;
    public TextView m_DescriptionLabel;
    
    public ImageButtonControl m_BackIcon;
    public TextButtonControl m_BackText;
    public View m_BackControl;

    public MigrationPanel(Context context)
    {
        super(context);

        setBackgroundColor(Color.BLACK);

        // Font sizes are chosen once at construction from the device class; every tablet size is 4
        // points larger than the phone size.
        int rptLabelFont   = (Screen.isTablet()) ? 20 : 16;
        int titleFontSize = (Screen.isTablet()) ? 28 : 24;
        int descriptionFontSize = (Screen.isTablet()) ? 22 : 18;

        m_ContentHeight      = 0;
        m_ContentWidth       = 0;
        m_ContentData        = null;

        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);
        
        // The inner group ignores the measure specs it is given and reports the size
        // doLayoutContent last stored, so the scroll view's range is exactly the column height or
        // the panel height, whichever is larger. Its own layout pass runs doLayoutContent again to
        // reposition the children.
        m_ContentLayoutView = new ViewGroup(getContext())
        {
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                setMeasuredDimension(m_ContentWidth, m_ContentHeight);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b)
            {
                doLayoutContent();
            }
        };
        m_ContentScrollView.addView(m_ContentLayoutView);

        m_IconView = new ImageView(context);
        m_IconView.setImageBitmap(App.appLoadingIcon);
        m_ContentLayoutView.addView(m_IconView);
        
        m_TitleLabel = Utils.createLabel(m_ContentLayoutView, "Welcome back!", titleFontSize, 0xFFE5E5E5, Gravity.RIGHT, false);
        m_DescriptionLabel = Utils.createLabel(m_ContentLayoutView, "Please update your password to use the new " + App.appLongTitle + ". An email with instructions has just been send to the email address registered to your account.", descriptionFontSize, 0xFF7A7A7A, Gravity.LEFT, false);

        m_BackIcon = new ImageButtonControl(m_ContentLayoutView, R.drawable.btn_back_arrow_gray);
        m_BackText = new TextButtonControl(m_ContentLayoutView, " BACK TO LOGIN", rptLabelFont, 0xFF808080, Gravity.LEFT);
        m_BackText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click only records status 51 on the shared SherbetData instance. No listener
                // is set on m_BackIcon or m_BackControl here.
                SherbetData.getInstance().setStatus(51);
            }
        });
        
        
        // A plain view given the bounds of the whole back row (icon, gutter and text) in
        // doLayoutContent.
        m_BackControl = new View(getContext());
        m_ContentLayoutView.addView(m_BackControl);
    }

    /**
     * doLayoutContent must run first so the content fields are current. The zero specs passed to
     * measure do not matter because the group's onMeasure ignores them.
     */
    protected void doLayout(int width, int height)
    {
        doLayoutContent();

        m_ContentLayoutView.measure(0, 0);
        m_ContentLayoutView.layout(0, 0, m_ContentWidth, m_ContentHeight);
        
        m_ContentScrollView.layout(0, 0, width, height);
    }
    
    /**
     * Lays the column out against the panel's own size, not the scroll content. cWidth is a
     * fraction of the panel width: phones use half in landscape and three quarters in portrait,
     * and other devices use a third and a half. For example, a 1200 px wide phone in portrait
     * gives cWidth 900.
     */
    protected void doLayoutContent()
    {
        int width  = getWidth();
        int height = getHeight();

        boolean landscape = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isPhone  = Screen.isPhone();
        boolean isTablet = Screen.isTablet();

        int cWidth = width;

        if(isPhone)
        {
            if(landscape)
            {
                cWidth = cWidth / 2;
            }
            else
            {
                cWidth = cWidth * 3 / 4;
            }
        }
        else
        {
            if(landscape)
            {
                cWidth = cWidth / 3;
            }
            else
            {
                cWidth = cWidth / 2;
            }
        }

        // A zero spec is UNSPECIFIED, so the icon and back controls take their natural size. The
        // two labels are capped at cWidth with AT_MOST so long text wraps.
        m_IconView.measure(0, 0);
        int iconWidth = m_IconView.getMeasuredWidth();
        int iconHeight = m_IconView.getMeasuredHeight();
        int iconGutterPx = Screen.ddpY(40);
        
        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(cWidth, MeasureSpec.AT_MOST), 0);
        int titleLabelWidth = m_TitleLabel.getMeasuredWidth();
        int titleLabelHeight = m_TitleLabel.getMeasuredHeight();
        int titleLabelGutterPx = Screen.ddpY(5);
        
        m_DescriptionLabel.measure(MeasureSpec.makeMeasureSpec(cWidth, MeasureSpec.AT_MOST), 0);
        int descLabelWidth = m_DescriptionLabel.getMeasuredWidth();
        int descLabelHeight = m_DescriptionLabel.getMeasuredHeight();
        int descLabelGutterPx = Screen.ddpY(40);
        
        int backButtonGutterPx = Screen.ddpY(5);
        
        m_BackIcon.measure(0, 0);
        int backIconWidth = m_BackIcon.getMeasuredWidth();
        int backIconHeight = m_BackIcon.getMeasuredHeight();
        int backIconGutterPx = Screen.ddpX(10);
        
        m_BackText.measure(0, 0);
        int backTextWidth = m_BackText.getMeasuredWidth();
        int backTextHeight = m_BackText.getMeasuredHeight();
        
        // backWidth is used only for m_BackControl. The row height is a fixed dp value rather than
        // the tallest child's height.
        int backWidth = backIconWidth + backIconGutterPx + backTextWidth;
        int backHeight = Screen.ddpY((isTablet) ? 42 : 36);
        
        // The sum lists every child height and gutter in the same order as the layout steps below,
        // and it is used only for vertical centring.
        int contentHeight = iconHeight + iconGutterPx +
                titleLabelHeight + titleLabelGutterPx +
                descLabelHeight + descLabelGutterPx +
                backButtonGutterPx +
                backHeight;

        // Both offsets are clamped at 0. The vertical offset centres the column, e.g. height
        // 1000 and content 600 give cTop 200.
        int cLeft = Math.max((width - cWidth) / 2, 0);
        int cTop  = Math.max((height - (contentHeight)) / 2, 0);

        m_IconView.layout(cLeft, cTop, cLeft + iconWidth, cTop + iconHeight);
        cTop += iconHeight + iconGutterPx;
        
        m_TitleLabel.layout(cLeft, cTop, cLeft + titleLabelWidth, cTop + titleLabelHeight);
        cTop += titleLabelHeight + titleLabelGutterPx;
        
        m_DescriptionLabel.layout(cLeft, cTop, cLeft + descLabelWidth, cTop + descLabelHeight);
        cTop += descLabelHeight + descLabelGutterPx;
        cTop += backButtonGutterPx;
        
        int backLeft = cLeft;
        // Each back-row child is centred in backHeight. A child taller than the row gets a
        // negative offset and rises above it; for example, backHeight 36 and icon height 40 give
        // backTop = cTop - 2.
        int backTop = cTop + (backHeight - backIconHeight) / 2;

        m_BackIcon.layout(backLeft, backTop, backLeft+ backIconWidth, backTop + backIconHeight);
        backLeft += backIconWidth + backIconGutterPx;

        backTop = cTop + (backHeight - backTextHeight) / 2;
        m_BackText.layout(backLeft, backTop, backLeft + backTextWidth, backTop + backTextHeight);
        backLeft += backTextWidth;

        
        m_BackControl.layout(cLeft, cTop, cLeft + backWidth, cTop + backHeight);
        cTop += backHeight;
            
        // The height is the larger of the panel height and the column's bottom edge. When the
        // column fits, the inner group fills the screen; otherwise it grows past it and the scroll
        // view scrolls. For example, panel height 800 and a bottom at 950 give 950.
        m_ContentWidth  = Math.max(width, 0);
        m_ContentHeight = Math.max(height, cTop);
    }

}
