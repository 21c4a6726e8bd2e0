/*
 * An empty view that reserves a set width and height in a layout. onMeasure resolves each
 * dimension against the parent's spec through evalMeasureSize. The setters only store values, so a
 * change is used at the next measure pass.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.view.View;

public class SpacingView extends View {
    protected int m_SpacingWidth = 0;
    protected int m_SpacingHeight = 0;

    public SpacingView(Context context) {
        super(context);
    }

    public SpacingView(Context context, int spacingWidth, int spacingHeight) {
        super(context);
        this.m_SpacingWidth = spacingWidth;
        this.m_SpacingHeight = spacingHeight;
    }

    public int getSpacingWidth() {
        return m_SpacingWidth;
    }

    public void setSpacingWidth(int spacingWidth) {
        m_SpacingWidth = spacingWidth;
    }

    public int getSpacingHeight() {
        return m_SpacingHeight;
    }

    public void setSpacingHeight(int spacingHeight) {
        m_SpacingHeight = spacingHeight;
    }

    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        int contentW = evalMeasureSize(m_SpacingWidth, widthMeasureSpec);
        int contentH = evalMeasureSize(m_SpacingHeight, heightMeasureSpec);
        setMeasuredDimension(contentW, contentH);
    }

    @Override
    protected void onLayout(boolean bChanged, int l, int t, int r, int b) {
        int wClient = r - l;
        int hClient = b - t;
    }

    /**
     * EXACTLY takes the parent's size, and AT_MOST takes the smaller of the two: a request of 50
     * against AT_MOST 30 gives 30. UNSPECIFIED keeps the requested size.
     */
    protected int evalMeasureSize(int size, int measureSpec) {
        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        int resultSize;

        switch (measureMode) {
            case MeasureSpec.EXACTLY:
                resultSize = measureSize;
                break;
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(size, measureSize);
                break;
            default:
                resultSize = size;
                break;
        }

        return resultSize;
    }
}
