/*
 * Draws five bottom-aligned bars of rising height and lights those whose scaled threshold the
 * current value has reached. setValue maps the value to the index of a threshold through
 * getValueThickIndex and redraws only when that index changes. onDraw takes every rectangle from
 * getThickRect, anchored to the current view height.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class BitrateControl1 extends View
{
    // constants
    public static final int m_Thicks[] /* [kbps] */ = { 300, 800, 1500, 2500, 4000 };

    // attributes
    public int m_LowColor = 0xff252525;
    public int m_HighColor = 0xff808080;
    public int m_FrameColor = 0xaa000000;
    public int m_ThickW = 5;
    public int m_ThickH = 3;
    public int m_StepW = 3;
    public int m_StepH = 2;

    // fields
    protected int m_Value = -1;
    protected int m_ValueThickIndex = -1;
    protected boolean m_Enabled = false;
    protected float m_ThickRatio = 0.85f;

    // display resources
    protected Paint m_LowPaint = null;
    protected Paint m_HighPaint = null;
    protected Paint m_FramePaint = null;

    // technology

    public BitrateControl1(Context context)
    {
        super(context);
        build();
    }

    public void build()
    {
        m_LowPaint = new Paint();
        m_LowPaint.setColor(m_LowColor);
        m_HighPaint = new Paint();
        m_HighPaint.setColor(m_HighColor);
        m_FramePaint = new Paint();
        m_FramePaint.setColor(m_FrameColor);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec)
    {
        // measure rectangle of maximum thickness
        Rect thickRect = new Rect();
        // Only the last bar's right edge and height are used, so the view height at measure time
        // does not matter. With the default sizes, that is x = 4*8 = 32, giving a width of 37 and
        // a height of 3+2*4 = 11.
        getThickRect(thickRect, m_Thicks.length - 1);

        // set desired size
        setMeasuredDimension(thickRect.right, thickRect.height());
    }

    @Override protected void onDraw(Canvas canvas)
    {
        Rect thickRect = new Rect();

        // draw thicks
        int currentThick = (m_Enabled ? m_ValueThickIndex : -1);
        for (int iThick = 0;  iThick < m_Thicks.length;  iThick++)
        {
            // get current thick-rectangle
            getThickRect(thickRect, iThick);

            // draw thick body
            canvas.drawRect(thickRect, (iThick <= currentThick ? m_HighPaint : m_LowPaint));

            // draw thick frame
            canvas.drawRect(thickRect.left, thickRect.top, thickRect.left + 1, thickRect.bottom, m_FramePaint);
            canvas.drawRect(thickRect.left, thickRect.bottom - 1, thickRect.right, thickRect.bottom, m_FramePaint);
        }
    }

    protected void getThickRect(Rect thickRect, final int iThick)
    {
        if (iThick < 0)
        {
            thickRect.setEmpty();
        }
        else
        {
            // Bars are spaced m_ThickW+m_StepW apart, and each is m_StepH taller than the one
            // before; the bottoms align with the view's bottom edge.
            int x = iThick * (m_ThickW + m_StepW);  // left position
            int h = m_ThickH + m_StepH * iThick;    // height
            int contentHeight = getHeight();
            thickRect.set(x, contentHeight - h, x + m_ThickW, contentHeight);
        }
    }

    protected int getValueThickIndex(final int value)
    {
        for (int iThick = 0;  iThick < m_Thicks.length;  iThick++)
        {
            int thickValue = m_Thicks[iThick];
            int thickScaledValue = (int) (thickValue * m_ThickRatio);
            // The result is the index of the last threshold reached. For example, 1300 reaches
            // 1275 but not 2125, giving 2, so bars 0 to 2 light up. A value under 255 gives -1,
            // and a value of 3400 or more gives the last index.
            if (value < thickScaledValue)
            {
                return (iThick - 1);
            }
        }
        return (m_Thicks.length - 1);
    }

    public int getValue()
    {
        return m_Value;
    }

    public void setValue(final int value)
    {
        if (value != m_Value)
        {
            // get new thick index
            m_Value = value;
            int valueThickIndex = getValueThickIndex(value);
            // A new value that stays in the same range changes no pixels, so it skips the redraw.
            if (valueThickIndex != m_ValueThickIndex)
            {
                m_ValueThickIndex = valueThickIndex;
                invalidate();
            }
        }
    }

    public boolean getEnabled()
    {
        return m_Enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (m_Enabled != enabled)
        {
            m_Enabled = enabled;
            invalidate();
        }
    }
}
