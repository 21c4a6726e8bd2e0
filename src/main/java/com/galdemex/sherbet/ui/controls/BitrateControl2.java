/*
 * Draws a stack of five horizontal bars, narrowest at the bottom and widest at the top, and lights
 * every bar up to the level an integer value reaches. setValue maps the value to a bar index
 * through getValueThickIndex and redraws only when that index changes. onDraw asks getThickRect
 * for each bar's rectangle and picks the high or low paints by that index, but only while the
 * enabled flag is set. onMeasure and getThickRect use the same width and row-pitch formulas, so
 * the bars plus their one-pixel shadows fill the measured size exactly.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.galdemex.sherbet.utils.Screen;

public class BitrateControl2 extends View
{
    /**
     * Last value passed to setValue; it starts at -1, so an initial setValue(-1) returns early and
     * no bar is lit.
     */
    protected int m_Value                    = -1;
    /**
     * Highest lit bar index from getValueThickIndex, from -1 (none) to 4; onDraw lights every bar
     * at or below it.
     */
    protected int m_ValueThickIndex          = -1;
    /**
     * Starts false, so all bars use the low paints until setEnabled(true) is called, whatever the
     * value.
     */
    protected boolean m_Enabled              = false;
    /**
     * Ascending thresholds, one per bar, compared against the value after scaling by m_ThickRatio;
     * their count sets the number of bars drawn and measured.
     */
    public static final int[]    m_Thicks    = {300,800,1500,2500,4000};
    /**
     * Lowers each threshold before comparison, e.g. 1500 becomes 1275, so a value slightly below a
     * threshold still lights that bar.
     */
    protected float              m_ThickRatio= 0.85f;

    /**
     * These colors are copied into paints only by build, so changing them later has no effect on
     * drawing until build is called again.
     */
    public int  m_LowInnerColor   = 0xAA707070;
    public int  m_LowShadowColor  = 0xAA535353;
    public int  m_HighInnerColor  = 0xFF8C8C8C;
    public int  m_HighShadowColor = 0xAA535353;
    /**
     * Sizes passed through Screen.ddpX and Screen.ddpY: bar 0 is m_ThickW wide, each higher bar is
     * m_StepW wider, and rows are separated by an m_StepH gap.
     */
    public int  m_ThickW          = 1;
    public int  m_ThickH          = 1;
    public int  m_StepW           = 2;
    public int  m_StepH           = 2;
    protected Paint m_LowInnerPaint    = null;
    protected Paint m_LowShadowPaint   = null;
    protected Paint m_HighInnerPaint   = null;
    protected Paint m_HighShadowPaint  = null;

    //*******************************************************************************************
    //*******************************************************************************************
    public BitrateControl2(Context context)
    {
        super(context);

        build();
    }

    //*******************************************************************************************
    //*******************************************************************************************
    public void build()
    {
        m_LowInnerPaint = new Paint();
        m_LowInnerPaint.setColor(m_LowInnerColor);

        m_HighInnerPaint = new Paint();
        m_HighInnerPaint.setColor(m_HighInnerColor);

        m_LowShadowPaint = new Paint();
        m_LowShadowPaint.setColor(m_LowShadowColor);

        m_HighShadowPaint = new Paint();
        m_HighShadowPaint.setColor(m_HighShadowColor);
    }

    //*******************************************************************************************
    //*******************************************************************************************
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec)
    {
        int w = 0;
        int h = 0;

        // widest thick plus one border pixel on each side
        w = Screen.ddpX(m_ThickW) + ((m_Thicks.length-1) * Screen.ddpX(m_StepW)) + (1 * 2);
        // Five rows of pitch ddpY(m_ThickH+m_StepH), less the gap after the last row, plus one
        // pixel for the lowest bar's bottom shadow; the measure specs are ignored.
        h = Screen.ddpY(m_ThickH+m_StepH) * m_Thicks.length - Screen.ddpY(m_StepH) + 1;

        setMeasuredDimension(w, h);
    }

    //*******************************************************************************************
    //*******************************************************************************************
    @Override
    protected void onDraw(Canvas canvas)
    {
        Rect    r            = new Rect();
        // When disabled, -1 makes every bar take the low paints.
        int     currentThick = m_Enabled ? m_ValueThickIndex : -1;

        for (int iThick=0; iThick<m_Thicks.length; iThick++)
        {
            getThickRect(r, iThick);

            Paint   innerPaint  = iThick <= currentThick ? m_HighInnerPaint : m_LowInnerPaint;
            Paint   shadowPaint = iThick <= currentThick ? m_HighShadowPaint : m_LowShadowPaint;

            // fill, then 1 pixel shadow on left, right and bottom
            canvas.drawRect(r.left  , r.top   , r.right  , r.bottom  , innerPaint);
            // The left shadow sits one pixel outside the bar, which is why getThickRect shifts x
            // right by one.
            canvas.drawRect(r.left-1, r.top   , r.left    , r.bottom  , shadowPaint);
            // For the widest bar the right shadow ends at maxThickW + 2, which is the measured
            // width.
            canvas.drawRect(r.right   , r.top   , r.right+1, r.bottom  , shadowPaint);
            canvas.drawRect(r.left  , r.bottom, r.right  , r.bottom+1, shadowPaint);
        }
    }

    //*******************************************************************************************
    //*******************************************************************************************
    protected void getThickRect(Rect r, int iThick)
    {
        // A negative index yields an empty rectangle; onDraw itself only passes 0 to 4.
        if (iThick < 0)
        {
            r.setEmpty();
            return;
        }

        Rect    cr          = new Rect();
        int     w           = Screen.ddpX(m_ThickW) + (Screen.ddpX(m_StepW) * iThick);
        int     h           = 0;
        // Width of the top bar, used to center the narrower ones. With a scaled thick width of 2
        // and a step of 4, the maximum is 18 and bar 1 is 6 wide, so x = (18 - 6) / 2 + 1 = 7.
        int     maxThickW   = Screen.ddpX(m_ThickW) + ((m_Thicks.length-1) * Screen.ddpX(m_StepW));
        int     x           = 0;
        int     y           = 0;

        x = ((maxThickW - w) / 2) + 1; // 1 for left border pixel
        // Bar 0 goes in the bottom row and the highest index at y = 0, so the bars widen upward.
        y = (m_Thicks.length - iThick-1) * Screen.ddpY(m_ThickH+m_StepH);

        // Taken as the difference of the same two scaled values onMeasure uses, so the rows add up
        // to the measured height.
        h = Screen.ddpY(m_ThickH+m_StepH) - Screen.ddpY(m_StepH);

        cr.set(0,0,w,h);
        cr.offset(x,y);
        r.set(cr);
    }

    //*******************************************************************************************
    //*******************************************************************************************
    protected int getValueThickIndex(int value)
    {
        // Returns the index just below the first scaled threshold the value fails to reach. With
        // thresholds scaled to 255, 680, 1275, 2125 and 3400, value 700 stops at 1275 and returns
        // 1 (two bars lit), value 100 returns -1, and 3400 or more falls through to 4.
        for (int iValue=0; iValue<m_Thicks.length; iValue++)
        {
            int thickValue  = m_Thicks[iValue];
            int thickRatio  = (int)((float)thickValue * m_ThickRatio);

            if (value < thickRatio)
                return iValue - 1;
        }

        return m_Thicks.length-1;
    }

    //*******************************************************************************************
    //*******************************************************************************************
    public int getValue()
    {
        return m_Value;
    }

    //*******************************************************************************************
    //*******************************************************************************************
    public void setValue(int value)
    {
        // A repeated value returns early; a new value that maps to the same bar index is stored
        // but causes no redraw.
        if
        (
            value == m_Value
        )
        return;

        m_Value             = value;

        int iThick = getValueThickIndex(value);

        if (iThick != m_ValueThickIndex)
        {
            m_ValueThickIndex = iThick;
            invalidate();
        }
    }

    //*******************************************************************************************
    //*******************************************************************************************
    public void setBitrates(int bitrate, int maxBitrate)
    {
        // Routed through setValue, so the same early return and redraw-on-index-change rules
        // apply.
        setValue(bitrate);
    }

    //*******************************************************************************************
    //*******************************************************************************************
    public boolean getEnabled()
    {
        return m_Enabled;
    }

    //*******************************************************************************************
    //*******************************************************************************************
    @Override
    public void setEnabled(boolean enabled)
    {
        // Stores the flag and redraws only on a change; onDraw reads it to decide whether any bar
        // is lit.
        if
        (
            m_Enabled != enabled
        )
        {
            m_Enabled = enabled;

            invalidate();
        }
    }

}
