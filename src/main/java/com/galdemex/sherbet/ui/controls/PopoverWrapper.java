/*
 * Draws a popover frame by slicing one background bitmap into a 3×3 grid of corner, edge and
 * centre pieces, each shown in its own ImageView. It also draws an optional arrow and hosts a
 * single content view inside the frame. The constructor cuts the slices once and pre-rotates the
 * arrow into four orientations. onMeasure adds the frame's gutters around the content's measured
 * size. onLayout tiles the nine pieces to fill the view, pins the arrow to the edge named by the
 * current direction, and puts the content in the centre cell. setArrowDirection swaps which
 * pre-rotated arrow bitmap is shown.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdemex.sherbet.R;

public class PopoverWrapper extends ViewGroup {

    /**
     * Plain int constants rather than an enum; any other value behaves like None in both the image
     * lookup and the layout switch.
     */
    public static class ArrowDirection {
        public static final int None = 0;
        public static final int Up = 1;
        public static final int Down = 2;
        public static final int Left = 3;
        public static final int Right = 4;
    }

    /**
     * Used twice: as the slice size cut from the source bitmap and as the frame thickness in
     * layout units around the content, so corners are shown at source size.
     */
    protected static final int m_nSrcGutterX = 45;
    protected static final int m_nSrcGutterY = 45;

    protected View m_ContentView = null;
    protected int m_ArrowDirection = PopoverWrapper.ArrowDirection.None;

    /**
     * Field initializers run after super(context) returns, so getResources() is already usable
     * here and the source is decoded before the constructor body slices it.
     */
    protected Bitmap m_bmpBg_Src = BitmapFactory.decodeResource(getResources(), R.drawable.popover_background);
    protected Bitmap m_bmpBg_TL;
    protected Bitmap m_bmpBg_TC;
    protected Bitmap m_bmpBg_TR;
    protected Bitmap m_bmpBg_ML;
    protected Bitmap m_bmpBg_MC;
    protected Bitmap m_bmpBg_MR;
    protected Bitmap m_bmpBg_BL;
    protected Bitmap m_bmpBg_BC;
    protected Bitmap m_bmpBg_BR;

    protected Bitmap m_bmpArrow_Src;
    protected Bitmap m_bmpArrow_Up;
    protected Bitmap m_bmpArrow_Right;
    protected Bitmap m_bmpArrow_Down;
    protected Bitmap m_bmpArrow_Left;

    protected ImageView m_viewArrow;
    protected ImageView m_viewBg_TL;
    protected ImageView m_viewBg_TC;
    protected ImageView m_viewBg_TR;
    protected ImageView m_viewBg_ML;
    protected ImageView m_viewBg_MC;
    protected ImageView m_viewBg_MR;
    protected ImageView m_viewBg_BL;
    protected ImageView m_viewBg_BC;
    protected ImageView m_viewBg_BR;

    /**
     * The source must be larger than 90 px in each direction, since the centre slices are the size
     * minus two gutters and Bitmap.createBitmap rejects a width or height of zero or less.
     */
    public PopoverWrapper(Context context) {
        super(context);

        int nBmpSrcW = m_bmpBg_Src.getWidth();
        int nBmpSrcH = m_bmpBg_Src.getHeight();

        // With a 120×120 source, TL is 45×45 at (0,0), TC is 30×45 at (45,0) and TR is 45×45 at
        // (75,0); the middle and bottom rows repeat this at y=45 and y=75.
        m_bmpBg_TL = Bitmap.createBitmap(m_bmpBg_Src, 0, 0, m_nSrcGutterX, m_nSrcGutterY);
        m_bmpBg_TC = Bitmap.createBitmap(m_bmpBg_Src, m_nSrcGutterX, 0, nBmpSrcW - (m_nSrcGutterX << 1), m_nSrcGutterY);
        m_bmpBg_TR = Bitmap.createBitmap(m_bmpBg_Src, nBmpSrcW - m_nSrcGutterX, 0, m_nSrcGutterX, m_nSrcGutterY);

        m_bmpBg_ML = Bitmap.createBitmap(m_bmpBg_Src, 0, m_nSrcGutterY, m_nSrcGutterX, nBmpSrcH - (m_nSrcGutterY << 1));
        m_bmpBg_MC = Bitmap.createBitmap(m_bmpBg_Src, m_nSrcGutterX, m_nSrcGutterY, nBmpSrcW - (m_nSrcGutterX << 1), nBmpSrcH - (m_nSrcGutterY << 1));
        m_bmpBg_MR = Bitmap.createBitmap(m_bmpBg_Src, nBmpSrcW - m_nSrcGutterX, m_nSrcGutterY, m_nSrcGutterX, nBmpSrcH - (m_nSrcGutterY << 1));

        m_bmpBg_BL = Bitmap.createBitmap(m_bmpBg_Src, 0, nBmpSrcH - m_nSrcGutterY, m_nSrcGutterX, m_nSrcGutterY);
        m_bmpBg_BC = Bitmap.createBitmap(m_bmpBg_Src, m_nSrcGutterX, nBmpSrcH - m_nSrcGutterY, nBmpSrcW - (m_nSrcGutterX << 1), m_nSrcGutterY);
        m_bmpBg_BR = Bitmap.createBitmap(m_bmpBg_Src, nBmpSrcW - m_nSrcGutterX, nBmpSrcH - m_nSrcGutterY, m_nSrcGutterX, m_nSrcGutterY);

        m_bmpArrow_Src = BitmapFactory.decodeResource(getResources(), R.drawable.popover_arrow);
        // Each orientation adds 90 degrees, so Up is the source unrotated, then Right is 90, Down
        // is 180 and Left is 270. The final increment has no later use.
        int nArrowRotation = 0;
        m_bmpArrow_Up = rotateBitmap(m_bmpArrow_Src, nArrowRotation); nArrowRotation += 90;
        m_bmpArrow_Right = rotateBitmap(m_bmpArrow_Src, nArrowRotation); nArrowRotation += 90;
        m_bmpArrow_Down = rotateBitmap(m_bmpArrow_Src, nArrowRotation); nArrowRotation += 90;
        m_bmpArrow_Left = rotateBitmap(m_bmpArrow_Src, nArrowRotation); nArrowRotation += 90;

        // Each createImageView call also adds the view as a child. The arrow is added first,
        // before the nine background pieces and before any content view.
        m_viewArrow = createImageView(null, ImageView.ScaleType.FIT_CENTER);
        m_viewBg_TL = createImageView(m_bmpBg_TL, ImageView.ScaleType.FIT_CENTER);
        // Edges and the centre use FIT_XY so they stretch to any length, while corners keep their
        // aspect with FIT_CENTER.
        m_viewBg_TC = createImageView(m_bmpBg_TC, ImageView.ScaleType.FIT_XY);
        m_viewBg_TR = createImageView(m_bmpBg_TR, ImageView.ScaleType.FIT_CENTER);
        m_viewBg_ML = createImageView(m_bmpBg_ML, ImageView.ScaleType.FIT_XY);
        m_viewBg_MC = createImageView(m_bmpBg_MC, ImageView.ScaleType.FIT_XY);
        m_viewBg_MR = createImageView(m_bmpBg_MR, ImageView.ScaleType.FIT_XY);
        m_viewBg_BL = createImageView(m_bmpBg_BL, ImageView.ScaleType.FIT_CENTER);
        m_viewBg_BC = createImageView(m_bmpBg_BC, ImageView.ScaleType.FIT_XY);
        m_viewBg_BR = createImageView(m_bmpBg_BR, ImageView.ScaleType.FIT_CENTER);

        // Must run after m_viewArrow exists; with the initial None direction it sets a null image,
        // so no arrow shows.
        updateArrowImage();
    }

    /**
     * The parent's measure mode is passed through unchanged, but the available size is reduced by
     * both gutters, floored at zero.
     */
    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {

        int wGutters = m_nSrcGutterX * 2;
        int hGutters = m_nSrcGutterY * 2;

        int nMeasureModeW = MeasureSpec.getMode(nWidthMeasureSpec);
        int nMeasureSizeW = MeasureSpec.getSize(nWidthMeasureSpec);
        int nMeasureContentSizeW = Math.max(nMeasureSizeW - wGutters, 0);
        int nMeasuredW = 0;

        int nMeasureModeH = MeasureSpec.getMode(nHeightMeasureSpec);
        int nMeasureSizeH = MeasureSpec.getSize(nHeightMeasureSpec);
        int nMeasureContentSizeH = Math.max(nMeasureSizeH - hGutters, 0);
        int nMeasuredH = 0;

        // Without content the result is just the gutters, 90×90.
        if(null != m_ContentView) {
            int nContentMeasureSpecW = MeasureSpec.makeMeasureSpec(nMeasureContentSizeW, nMeasureModeW);
            int nContentMeasureSpecH = MeasureSpec.makeMeasureSpec(nMeasureContentSizeH, nMeasureModeH);
            m_ContentView.measure(nContentMeasureSpecW, nContentMeasureSpecH);
            nMeasuredW = m_ContentView.getMeasuredWidth();
            nMeasuredH = m_ContentView.getMeasuredHeight();
        }

        nMeasuredW += wGutters;
        nMeasuredH += hGutters;
        setMeasuredDimension(nMeasuredW, nMeasuredH);
    }

    /**
     * Children are laid out in local coordinates, so only the width and height are taken from the
     * bounds. For a 300×200 view, the column edges are 0, 45, 255 and 300, and the row edges are
     * 0, 45, 155 and 200.
     */
    @Override
    protected void onLayout(boolean bClient, int nLeft, int nTop, int nRight, int nBottom) {
        int wGutterBox = m_nSrcGutterX;
        int hGutterBox = m_nSrcGutterY;
        int wClient = nRight - nLeft;
        int hClient = nBottom - nTop;

        int x = 0;
        int y = 0;
        m_viewBg_TL.layout(x, y, x + wGutterBox, y + hGutterBox); x += wGutterBox;
        // x advances by each cell's width so that the next cell starts where this one ends; x and
        // y reset at the start of every row.
        m_viewBg_TC.layout(x, y, x + wClient - (wGutterBox << 1), y + hGutterBox); x += wClient - (wGutterBox << 1);
        m_viewBg_TR.layout(x, y, x + wGutterBox, y + hGutterBox); x = 0; y += hGutterBox;

        m_viewBg_ML.layout(x, y, x + wGutterBox, y + hClient - (hGutterBox << 1)); x += wGutterBox;
        m_viewBg_MC.layout(x, y, x + wClient - (wGutterBox << 1), y + hClient - (hGutterBox << 1)); x += wClient - (wGutterBox << 1);
        m_viewBg_MR.layout(x, y, x + wGutterBox, y + hClient - (hGutterBox << 1)); x = 0; y += hClient - (hGutterBox << 1);

        m_viewBg_BL.layout(x, y, x + wGutterBox, y + hGutterBox); x += wGutterBox;
        m_viewBg_BC.layout(x, y, x + wClient - (wGutterBox << 1), y + hGutterBox); x += wClient - (wGutterBox << 1);
        m_viewBg_BR.layout(x, y, x + wGutterBox, y + hGutterBox);

        // The default is centred on both axes; each direction then moves one coordinate to an
        // edge. In a 300×200 view the arrow starts at (127,77), and Up moves it to (127,0), inside
        // the top gutter row.
        x = (wClient - wGutterBox) / 2;
        y = (hClient - hGutterBox) / 2;
        switch(m_ArrowDirection) {
            case PopoverWrapper.ArrowDirection.None:
                break;
            case PopoverWrapper.ArrowDirection.Up:
                y = 0;
                break;
            case PopoverWrapper.ArrowDirection.Down:
                y = hClient - hGutterBox;
                break;
            case PopoverWrapper.ArrowDirection.Left:
                x = 0;
                break;
            case PopoverWrapper.ArrowDirection.Right:
                x = wClient - wGutterBox;
                break;
        }
        // The arrow is always a gutter-sized square. A direction change only moves it on the next
        // layout pass, because the position is computed here.
        m_viewArrow.layout(x, y, x + wGutterBox, y + hGutterBox);

        if(null != m_ContentView) {
            // The content fills exactly the centre cell, matching the MC background slice.
            m_ContentView.layout(wGutterBox, hGutterBox, wClient - wGutterBox, hClient - hGutterBox);
        }
    }

    public View getContentView() {
        return m_ContentView;
    }

    /**
     * The old content is removed first so that at most one content child exists alongside the ten
     * image views; passing null just clears it.
     */
    public void setContentView(View content) {
        if (null != m_ContentView) {
            removeView(m_ContentView);
        }

        m_ContentView = content;

        if (null != m_ContentView) {
            addView(m_ContentView);
        }
    }

    public int getArrowDirection() {
        return m_ArrowDirection;
    }

    /**
     * Only the image changes here; the arrow's position is recomputed in onLayout.
     */
    public void setArrowDirection(int direction) {
        if (m_ArrowDirection != direction) {
            m_ArrowDirection = direction;
            updateArrowImage();
        }
    }

    /**
     * Adds the view as a child as a side effect, so callers get a view already attached to this
     * group.
     */
    protected ImageView createImageView(Bitmap image, ImageView.ScaleType scale) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(image);
        imageView.setScaleType(scale);
        addView(imageView);
        return imageView;
    }

    /**
     * Normalises the angle so that -90 becomes 270 and 360 becomes 0. A zero angle returns the
     * input bitmap itself instead of a copy.
     */
    protected Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        int _angle = (angle + 360) % 360;
        if(0 != _angle) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix mtx = new Matrix();
            // Rotating about the centre, with createBitmap resizing to the rotated bounds, keeps
            // the whole image visible; the filter flag smooths non-right angles.
            mtx.setRotate(_angle, w / 2, h / 2);

            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
            if(finalBitmap != bitmap) {
                bitmap = finalBitmap;
            }
        }
        return bitmap;
    }

    protected void updateArrowImage() {
        m_viewArrow.setImageBitmap(getCurrentArrowImage());
    }

    /**
     * None or any unrecognised value gives null, which clears the arrow image.
     */
    protected Bitmap getCurrentArrowImage() {
        Bitmap image = null;

        switch (m_ArrowDirection) {
            case PopoverWrapper.ArrowDirection.None:
                break;
            case PopoverWrapper.ArrowDirection.Up:
                image = m_bmpArrow_Up;
                break;
            case PopoverWrapper.ArrowDirection.Down:
                image = m_bmpArrow_Down;
                break;
            case PopoverWrapper.ArrowDirection.Left:
                image = m_bmpArrow_Left;
                break;
            case PopoverWrapper.ArrowDirection.Right:
                image = m_bmpArrow_Right;
                break;
        }

        return image;
    }
}
