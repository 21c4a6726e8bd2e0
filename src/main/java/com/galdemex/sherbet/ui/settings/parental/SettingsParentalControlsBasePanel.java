/*
 * Builds the scrolling frame shared by the parental-controls settings panels, plus their common
 * styling, passcode check and alert dialog. The panel holds a ContentScrollView, which holds a
 * single ContentView, and subclasses add their controls to that ContentView. Both measuring and
 * positioning call back into layoutContentView(int, boolean), which subclasses override. With
 * false it only returns the content height, and with true it also places the children. The content
 * view is given the panel's width and that computed height, so the scroll view can scroll when the
 * controls are taller than the panel.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.ui.settings.SettingsCategories;
import com.galdemex.sherbet.ui.settings.SettingsCategoryContentPanel;
import com.galdemex.sherbet.utils.Screen;

public class SettingsParentalControlsBasePanel extends SettingsCategoryContentPanel
{
    protected ContentView m_ContentView = null;
    @SuppressWarnings("FieldCanBeLocal")
    protected ContentScrollView m_ContentScrollView = null;
    /**
     * Width the content was last measured for. Starting at -1 makes the first doLayout measure,
     * because no real width equals it.
     */
    protected int m_LayoutWidth = -1;

    /**
     * These initializers run for each instance during construction, so subclass constructors can
     * already read the tablet-dependent sizes and the colors.
     */
    protected int m_FontSize = Screen.isTablet() ?   18 : 16;
    protected int m_TitleFontSize = Screen.isTablet() ?   20 : 18;
    protected int m_SmallFontSize = Screen.isTablet() ?   14 : 12;
    protected int m_LinkFontSize = Screen.isTablet() ?   16 : 14;
    protected int m_TitleTextColor = 0xffababab;
    protected int m_HeadingTextColor = 0xffababab;
    protected int m_DescriptionTextColor = 0xff808080;
    protected int m_EmailTextColor = 0xff5cbfff;
    protected int m_TitleFontStyle = Typeface.BOLD_ITALIC;

    protected int m_ControlFontSize = Screen.isTablet() ?   18 : 16;
    protected int m_ControlBgColor = 0xff404040;
    protected int m_ControlTextColor = 0xffcccccc;
    protected int m_CheckboxTextColor = 0xff808080;
    protected int m_PinLabelTextColor = 0xff808080;
    protected int m_PinEditTextColor = 0xffa6a6a6;
    protected int m_PinCommandTextColor = 0xff54abe6;
    protected int m_ButtonTextColor = 0xff000000;
    protected int m_InnerGutterV = 10;
    protected int m_InnerGutterH = 10;
    protected int m_OuterGutterL = 20;
    protected int m_OuterGutterR = 10;
    protected int m_ButtonHeight = Screen.isTablet() ?   50 : 42;
    protected int m_CheckboxSize = Screen.isTablet() ?   42 : 36;
    /**
     * Required passcode length, read by checkPinkCode and by subclass text.
     */
    protected int m_PinCodeLength = 4;

    public SettingsParentalControlsBasePanel(Context context)
    {
        super(context);

        m_Category = SettingsCategories.ParentalControls;

        m_ContentScrollView = new ContentScrollView( getContext() );
        addView( m_ContentScrollView );

        m_ContentView = new ContentView( getContext() );
        m_ContentScrollView.setContentView( m_ContentView );
    }

    @Override
    protected void doLayout(int w, int h)
    {
        super.doLayout(w, h);

        // Text wraps to the width, so the content height only has to be recomputed when the width
        // changes.
        if (m_LayoutWidth != w)
        {
            measureContentView( 0, 0 );
        }

        if (m_ContentScrollView != null)
        {
            m_ContentScrollView.layout( 0, 0, w, h );
        }
    }

    /**
     * Ignores the specs it is passed. It runs the subclass layout in measure-only mode to get the
     * total height, then fixes the content view's measured size at the panel width by that height.
     */
    protected void measureContentView( int widthMeasureSpec, int heightMeasureSpec )
    {
        int w = getWidth();
        int h = layoutContentView( w, false );

        m_ContentView.setEvaluatedMeasuredDimension( w, h );

        m_LayoutWidth = w;
    }

    protected void layoutContentView()
    {
        layoutContentView( getWidth(), getHeight() );
    }

    protected void layoutContentView(int w, int h)
    {
        layoutContentView(w, true);
    }

    /**
     * Base version lays out nothing and reports zero height. Overrides must give the same height
     * for the same width whether or not isLayout is true.
     */
    protected int layoutContentView(int w, boolean isLayout)
    {
        return 0;
    }

    /**
     * Returns null when the code is acceptable, otherwise a message to show. The digit check comes
     * first: "12a4" reports digits-only, "123" reports the length, and an empty string passes the
     * digit loop but fails the length check.
     */
    protected String checkPinkCode(String pinCode)
    {
        boolean isDigits = true;

        for (int i = 0; i < pinCode.length(); i++)
        {
            if (!Character.isDigit( pinCode.charAt( i ) ))
            {
                isDigits = false;
                break;
            }
        }

        String message =
            !isDigits ?
                "Passcode should be digits only" :
            pinCode.length() != m_PinCodeLength ?   String.format( "Passcode should be %d digits", m_PinCodeLength ) :
            null;

        return message;
    }

    /**
     * A null message is a no-op, so callers can pass a validation result straight in. The null
     * click listener leaves OK to simply dismiss the dialog.
     */
    protected void reportMessage(String message)
    {
        if (message != null)
        {
            AlertDialog alertDialog = (new AlertDialog.Builder(getContext())).create();

            alertDialog.setTitle( App.appTitle );
            alertDialog.setMessage( message );
            alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null );
            alertDialog.show();
        }
    }

    protected class ContentScrollView extends ScrollView
    {
        protected View m_ContentView = null;

        public ContentScrollView(Context context)
        {
            super(context);
        }

        public View getContentView()
        {
            return m_ContentView;
        }

        /**
         * Swaps the single child: any previous view is removed first, and passing null just clears
         * it.
         */
        public void setContentView(View view)
        {
            if (m_ContentView != null)
            {
                removeView( m_ContentView );
                m_ContentView = null;
            }

            m_ContentView = view;
            if (m_ContentView != null)
            {
                addView(m_ContentView);
                requestLayout();
            }
        }

        /**
         * Replaces ScrollView's own child layout. Measuring with 0 specs (UNSPECIFIED) reaches
         * ContentView.onMeasure and therefore measureContentView, and the child is then placed at
         * the origin at that measured size.
         */
        @Override
        protected void onLayout(boolean changed, int x, int y, int width, int height)
        {
            if (m_ContentView != null)
            {
                m_ContentView.measure( 0, 0 );
                int contentViewWidth = m_ContentView.getMeasuredWidth();
                int contentViewHeight = m_ContentView.getMeasuredHeight();

                m_ContentView.layout( 0, 0, contentViewWidth, contentViewHeight);
            }
        }
    }

    /**
     * Container for the subclass controls. Measuring and layout are both delegated back to the
     * enclosing panel.
     */
    protected class ContentView extends ViewGroup
    {
        public ContentView(Context context)
        {
            super(context);
        }

        protected void setEvaluatedMeasuredDimension( int w, int h )
        {
            setMeasuredDimension( w, h );
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            measureContentView( widthMeasureSpec, heightMeasureSpec );
        }

        @Override
        protected void onLayout( boolean changed, int x, int y, int width, int height )
        {
            // The last two parameters are really the right and bottom edges, as in View.onLayout,
            // so subtracting gives the size. Math.max keeps it from going negative.
            int w = Math.max( width - x, 0 );
            int h = Math.max( height - y, 0 );

            layoutContentView( w, h );
        }
    }
}
