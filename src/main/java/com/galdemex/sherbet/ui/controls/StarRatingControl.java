/*
 * Shows a rating as a row of icons, each drawn off, half or on depending on m_value. The
 * constructor decodes the three icon bitmaps and sizes every cell to the largest of them.
 * onMeasure sizes the view to fit the row, and onDraw picks each icon by comparing the value with
 * that icon's share of the 0..1 range. Only setValue triggers a redraw; the count and gutter
 * setters apply at the next measure and draw.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.galdemex.sherbet.R;

public class StarRatingControl extends View {

    protected Bitmap m_iconOff = null;
    protected Bitmap m_iconMid = null;
    protected Bitmap m_iconOn = null;

    protected int m_hInnerGutter = 1;
    protected int m_iconCount = 4;
    protected float m_value = 0;

    protected int m_iconWidth = 0;
    protected int m_iconHeight = 0;

    public StarRatingControl(Context context) {
        super(context);

        m_iconOff = BitmapFactory.decodeResource(getResources(), R.drawable.rating_icon_off);
        m_iconOn = BitmapFactory.decodeResource(getResources(), R.drawable.rating_icon_on);
        m_iconMid = BitmapFactory.decodeResource(getResources(), R.drawable.rating_icon_mid);

        // Cells use the largest icon's size so that all three states line up; smaller icons are
        // left-aligned and centred vertically in their cell.
        m_iconWidth = Math.max(m_iconOff.getWidth(), Math.max(m_iconOn.getWidth(), m_iconMid.getWidth()));
        m_iconHeight = Math.max(m_iconOff.getHeight(), Math.max(m_iconOn.getHeight(), m_iconMid.getHeight()));
    }

    public int getHInnerGutter() {
        return m_hInnerGutter;
    }

    public void setHInnerGutter(int hInnerGutter) {
        m_hInnerGutter = hInnerGutter;
    }

    public int getIconCount() {
        return m_iconCount;
    }

    public void setIconCount(int iconCount) {
        m_iconCount = iconCount;
    }

    public float getValue() {
        return m_value;
    }

    public void setValue(float value) {
        if(m_value != value) {
            m_value = value;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are ignored. Four icons 20 wide with a 1 px gutter give 4×20 + 3×1 = 83; a count
        // of 0 gives width 0.
        int measuredW = m_iconWidth * m_iconCount + m_hInnerGutter * Math.max(m_iconCount - 1, 0);
        int measuredH = m_iconHeight;
        setMeasuredDimension(measuredW, measuredH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int y = (getHeight() - m_iconHeight) / 2;
        int x = 0;

        for(int i = 0; i < m_iconCount; i++) {
            Bitmap icon;

            // Icon i covers the range i/n to (i+1)/n. With 4 icons and a value of 0.6, icons 0 and
            // 1 are on, icon 2 (0.5–0.75) is mid, and icon 3 is off.
            float fPart = (float)i / m_iconCount;
            float fPartNext = (float)(i + 1) / m_iconCount;

            if(m_value <= fPart) {
                icon = m_iconOff;
            }
            else if(fPartNext <= m_value) {
                icon = m_iconOn;
            }
            else {
                icon = m_iconMid;
            }

            if(null != icon) {
                int hRemainder = m_iconHeight - icon.getHeight();
                int centerYDelta =  hRemainder / 2;
                int _y = y + centerYDelta;
                canvas.drawBitmap(icon, x, _y, null);
            }

            x += m_iconWidth + m_hInnerGutter;
        }
    }

}
