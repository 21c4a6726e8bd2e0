/*
 * Holds up to two icon children, one for the checked state and one for the unchecked state, chosen
 * by bit flags when create runs, and shows only the icon that matches the current state.
 * setChecked changes the state and updateChecked toggles visibility. onMeasure sizes the control
 * to the larger of the icons, and onLayout centers each icon in it. The one-argument constructor
 * builds no icons, so create must be called before the control shows anything.
 */
package com.galdemex.sherbet.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdemex.sherbet.R;

/**
 * Shows the checked icon, the off icon, or both as the display mode asks, centered in the control.
 */
public class CheckboxButtonControl extends ViewGroup
{
    /**
     * Bit flags tested with &: OnOff sets both the On and Off bits, and None creates no icon.
     */
    public static class DisplayMode
    {
        public static final int None        = 0;
        public static final int On          = 1;
        public static final int Off         = 2;
        public static final int OnOff       = 3;
    }

    public ImageView  m_CheckOnIconView     = null;
    public ImageView  m_CheckOffIconView    = null;

    /**
     * Public, but writing it directly skips updateChecked; setChecked keeps the icons in step.
     */
    public boolean m_Checked                = false;

    //******************************************************************************************************
    //******************************************************************************************************
    public CheckboxButtonControl(ViewGroup parent)
    {
        // Adds itself to the parent without creating icons; until create is called it measures as
        // 0 by 0.
        super(parent.getContext());

        parent.addView(this);
    }

    //******************************************************************************************************
    // create
    //******************************************************************************************************
    public CheckboxButtonControl(ViewGroup parent, int displayMode)
    {
        super(parent.getContext());

        // Icons are created before the control joins the parent, so the first measure already sees
        // them.
        create(displayMode);

        parent.addView(this);
    }

    //******************************************************************************************************
    // create
    //******************************************************************************************************
    public void create(int displayMode)
    {
        // On

        if ((displayMode & DisplayMode.On) != 0)
        {
            m_CheckOnIconView = new ImageView(getContext());
            m_CheckOnIconView.setBackgroundResource(R.drawable.checkmark_icon_checked);
            addView(m_CheckOnIconView);
        }

        // Off

        if ((displayMode & DisplayMode.Off) != 0)
        {
            m_CheckOffIconView = new ImageView(getContext());
            m_CheckOffIconView.setBackgroundResource(R.drawable.checkmark_icon_off);
            addView(m_CheckOffIconView);
        }

        // Applies the initial unchecked state; with DisplayMode.On alone nothing is visible until
        // the control is checked.
        updateChecked();
    }

    //******************************************************************************************************
    //******************************************************************************************************
    public boolean getChecked()
    {
        return m_Checked;
    }

    //******************************************************************************************************
    //******************************************************************************************************
    public void setChecked(boolean value)
    {
        // Icons are refreshed only when the state actually changes.
        if
        (
            m_Checked != value
        )
        {
            m_Checked = value;

            updateChecked();
        }
    }

    //******************************************************************************************************
    //******************************************************************************************************
    protected void updateChecked()
    {
	    // At most one icon is visible. The hidden one is GONE but is still laid out in onLayout.
	    if (m_CheckOnIconView != null)
            m_CheckOnIconView.setVisibility(m_Checked ? View.VISIBLE : View.GONE);

	    if (m_CheckOffIconView != null)
            m_CheckOffIconView.setVisibility(!m_Checked ? View.VISIBLE : View.GONE);
    }

    //******************************************************************************************************
    // measure
    //******************************************************************************************************
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec)
    {
        int w = 0;
        int h = 0;

        if (m_CheckOnIconView != null)
        {
            // A 0 spec is UNSPECIFIED, so each icon reports its natural size. Both icons are
            // measured even when GONE, so the size does not jump when the state flips; icons of
            // 24x24 and 32x20 give 32x24.
            m_CheckOnIconView.measure(0,0);

            w   = Math.max(m_CheckOnIconView.getMeasuredWidth()  , w);
            h   = Math.max(m_CheckOnIconView.getMeasuredHeight() , h);
        }

        if (m_CheckOffIconView != null)
        {
            m_CheckOffIconView.measure(0,0);

            w   = Math.max(m_CheckOffIconView.getMeasuredWidth()  , w);
            h   = Math.max(m_CheckOffIconView.getMeasuredHeight() , h);
        }

        // The parent's specs are ignored; the control always asks for the icons' size.
        setMeasuredDimension(w,h);
    }

    //******************************************************************************************************
    // layout
    //******************************************************************************************************
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int     parentWidth     = right - left;
        int     parentHeight    = bottom - top;

        // on icon

        if (m_CheckOnIconView != null)
        {
            m_CheckOnIconView.measure(0,0);

            int     iconWidth       = m_CheckOnIconView.getMeasuredWidth();
            int     iconHeight      = m_CheckOnIconView.getMeasuredHeight();
            // Each icon is centered at its own natural size: in a 40-wide control a 24-wide icon
            // starts at (40 - 24) / 2 = 8, and an icon wider than the control gets a negative
            // offset.
            int     iconLeft        = (parentWidth - iconWidth) / 2;
            int     iconTop         = (parentHeight - iconHeight) / 2;

            m_CheckOnIconView.layout(iconLeft, iconTop, iconLeft+iconWidth, iconTop+iconHeight);
        }

        // off icon

        if (m_CheckOffIconView != null)
        {
            // Same centering as the on icon, so whichever icon is visible sits at the same center.
            m_CheckOffIconView.measure(0,0);

            int     iconWidth       = m_CheckOffIconView.getMeasuredWidth();
            int     iconHeight      = m_CheckOffIconView.getMeasuredHeight();
            int     iconLeft        = (parentWidth - iconWidth) / 2;
            int     iconTop         = (parentHeight - iconHeight) / 2;

            m_CheckOffIconView.layout(iconLeft, iconTop, iconLeft+iconWidth, iconTop+iconHeight);
        }
    }

}
