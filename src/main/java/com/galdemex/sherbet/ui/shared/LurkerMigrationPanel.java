/*
 * Shows a fixed notice asking a returning user to update their password, with a back-to-login row,
 * centred in a scrollable column. Layout follows one scheme: doLayout runs doLayoutContent to
 * compute the child positions and the cached content size, then measures and lays out an inner
 * group whose onMeasure reports that cached size. That group's onLayout runs doLayoutContent
 * again. The back icon and the back text both call popContentPanel.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class LurkerMigrationPanel extends ContentPanel {
	
	public ScrollView 						m_ContentScrollView = null;
	public ViewGroup 						m_ContentLayoutView = null;
	public TextView 						m_TitleLabel = null;
	public TextView 						m_DescriptionLabel = null;
    public ImageButtonControl 				m_BackIcon = null;
    public TextButtonControl             	m_BackText = null;
    public View 							m_BackControl = null;
	
    /**
     * The size reported by the inner group's onMeasure; it stays 0 until doLayoutContent first
     * runs.
     */
    int 									m_ContentWidth = 0;
    int 									m_ContentHeight = 0;

	public LurkerMigrationPanel(Context context) {
		super(context);

		this.setBackgroundColor(0xFF000000);

		final int FONT_SIZE_DEFAULT = Screen.isTablet() ? 20 : 16;
		final int FONT_SIZE_TITLE_TEXT = Screen.isTablet() ? 28 : 24;
		final int FONT_SIZE_DEFAULT_TEXT = Screen.isTablet() ? 22 : 18;
		
		m_ContentHeight = 0;
        m_ContentWidth = 0;

        m_ContentScrollView = new ScrollView(getContext());
        this.addView(m_ContentScrollView);
        
        // The inner group ignores incoming specs and reports the cached size, which is what gives
        // the ScrollView its scroll range.
        m_ContentLayoutView = new ViewGroup(getContext()) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				this.setMeasuredDimension(m_ContentWidth, m_ContentHeight);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				LurkerMigrationPanel.this.doLayoutContent();
			}
        	
        };
        m_ContentScrollView.addView(m_ContentLayoutView);
        
        m_TitleLabel = Utils.createLabel(m_ContentLayoutView, "Welcome back!", FONT_SIZE_TITLE_TEXT, 0xffe5e5e5, Font.Style.Bold, false);
        m_DescriptionLabel = Utils.createLabel(m_ContentLayoutView, "Please update your password to use the new " + App.appLongTitle + ". An " +
                "email with instructions has just been send to the email address registered to your account.", FONT_SIZE_DEFAULT_TEXT, 0xff7a7a7a, Font.Style.Regular, false);

        m_BackIcon = new ImageButtonControl(m_ContentLayoutView, R.drawable.btn_back_arrow_gray);
        m_BackText = new TextButtonControl(m_ContentLayoutView, " BACK TO LOGIN", FONT_SIZE_DEFAULT, 0xff808080, Font.Style.Regular);

        m_BackIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popContentPanel();
            }
        });

        m_BackText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popContentPanel();
            }
        });

        // Added last and laid out over the whole back row; it has no click listener, so taps are
        // handled by the icon and the text.
        m_BackControl = new View(getContext());
        m_ContentLayoutView.addView(m_BackControl);
	}

    /**
     * doLayoutContent must run before measure so that the cached size is current. The scroll view
     * is sized to the whole panel.
     */
    protected void doLayout(int contentWidth, int contentHeight) {
        this.doLayoutContent();

        m_ContentLayoutView.measure(m_ContentWidth, 0);
        m_ContentLayoutView.layout(0, 0, m_ContentWidth, m_ContentHeight);

        m_ContentScrollView.layout(0, 0, contentWidth, contentHeight);
    }

    protected void doLayoutContent() {
        // Do the layout
        final int viewWidth = this.getWidth();
        final int viewHeight = this.getHeight();

        // Cache some device metrics
        final boolean landscape = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
        final boolean phone = Screen.isPhone();
        final boolean tablet = Screen.isTablet();


        // Calculate the content column width
        int fixedColumnWidth = landscape ? (viewWidth / 2) : ((viewWidth * 3) / 4);
        if (phone == false) {
            fixedColumnWidth = viewWidth / 2;
        }

        // Layout the content
        final int TITLE_TEXT_GUTTER_Y = Screen.ddpY(5);
        final int DESCRIPTION_TEXT_GUTTER_Y = Screen.ddpY(40);
        final int BACK_GUTTER_Y =  Screen.ddpY(5);
        final int BACK_BUTTON_GUTTER_X = Screen.ddpX(10);

        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(fixedColumnWidth, MeasureSpec.AT_MOST), 0);
        final int titleLabelWidth = m_TitleLabel.getMeasuredWidth();
        final int titleLabelHeight = m_TitleLabel.getMeasuredHeight();

        m_DescriptionLabel.measure(MeasureSpec.makeMeasureSpec(fixedColumnWidth, MeasureSpec.AT_MOST), 0);
        final int descriptionLabelWidth = m_DescriptionLabel.getMeasuredWidth();
        final int descriptionLabelHeight = m_DescriptionLabel.getMeasuredHeight();

        m_BackIcon.measure(0,0);
        final int backButtonIconWidth = m_BackIcon.getMeasuredWidth();
        final int backButtonIconHeight = m_BackIcon.getMeasuredHeight();

        m_BackText.measure(0,0);
        final int backButtonTextWidth = m_BackText.getMeasuredWidth();
        final int backButtonTextHeight = m_BackText.getMeasuredHeight();

        final int backButtonWidth = backButtonIconWidth + BACK_BUTTON_GUTTER_X + backButtonTextWidth;
        final int backButtonHeight = Screen.ddpY(tablet ? 42 : 36);

        // Both DESCRIPTION_TEXT_GUTTER_Y and BACK_GUTTER_Y are counted, matching the two separate
        // y increments after the description. Keep the two in step so that centring stays right.
        final int contentHeight = titleLabelHeight +
                TITLE_TEXT_GUTTER_Y +
                descriptionLabelHeight +
                DESCRIPTION_TEXT_GUTTER_Y +
                BACK_GUTTER_Y +
                backButtonHeight;

        // The column is centred and clamped at 0. If the content is taller than the panel, it
        // starts at the top edge and the scroll view takes the overflow.
        final int cx = Math.max(0, (viewWidth - fixedColumnWidth) / 2);
        final int cy = Math.max(0, (viewHeight - contentHeight) / 2);

        // Start with the left most X position and top most Y position
        int x = cx;
        int y = cy;

        m_TitleLabel.layout(x, y, x + titleLabelWidth, y + titleLabelHeight);
        y += titleLabelHeight + TITLE_TEXT_GUTTER_Y;
        m_DescriptionLabel.layout(x, y, x + descriptionLabelWidth, y + descriptionLabelHeight);
        y += descriptionLabelHeight + DESCRIPTION_TEXT_GUTTER_Y;
        y += BACK_GUTTER_Y;

        int bx = x;
        // The icon and the text are each centred vertically within the backButtonHeight row. With
        // a row of 36 and text 20 tall, the text sits 8 below y.
        int by = y + (backButtonHeight - backButtonIconHeight) / 2;
        m_BackIcon.layout(bx, by, bx + backButtonIconWidth, by + backButtonIconHeight);
        bx += backButtonIconWidth + BACK_BUTTON_GUTTER_X;
        by = y + (backButtonHeight - backButtonTextHeight) / 2;
        m_BackText.layout(bx, by, bx + backButtonTextWidth, by + backButtonTextHeight);
        bx += backButtonTextWidth;

        m_BackControl.layout(x, y, x + backButtonWidth, y + backButtonHeight);
        y += backButtonHeight;

        // Set the content size
        m_ContentWidth = Math.max(viewWidth, 0);
        // The content height is at least the panel height. Since y includes the cy offset, a
        // taller column yields its bottom edge as the scroll extent.
        m_ContentHeight = Math.max(viewHeight, y);
    }
}
