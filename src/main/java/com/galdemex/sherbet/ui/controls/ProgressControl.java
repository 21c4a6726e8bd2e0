/*
 * Draws a horizontal progress bar, centred vertically in the view, and lets the user drag a handle
 * along it. drawEnabled splits the bar left to right into a passed segment, the handle, a segment
 * up to the available fraction, and the unavailable rest; position and available are fractions
 * clamped to 0..1 when drawn. Touches go through onTouchEvent to the began, move, up and cancel
 * handlers. These share m_Sliding, m_SlidingAnchor and m_SlidingPosition, and they notify the
 * Listener. A drag starts only on a press near the handle and commits to m_Position only on
 * release. Partial redraws cover just the strip between the old and new handle positions.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galdemex.sherbet.utils.Screen;

@SuppressWarnings("unused")
public class ProgressControl extends View {
    /**
     * Sizes given to Screen.ddpX or Screen.ddpY before use. The bar is m_Height tall, and
     * m_HitSquare is both the touch width around the handle and the view's minimum height.
     */
    private static final int m_HandleWidth = 20;
    private static final int m_Height = 15;
    static private final int m_HitSquare = 40;

    public interface Listener {
        void progressControlDidStartSliding(ProgressControl progressControl);
        void progressControlDidSlide(ProgressControl progressControl);
        void progressControlDidEndSliding(ProgressControl progressControl);
        void progressControlDidCancelSliding(ProgressControl progressControl);
    }

    protected float m_Available = 0;
    protected float m_Position = 0;

    protected boolean m_Enabled = false;
    protected boolean m_SlidingEnabled = false;
    protected boolean m_Sliding = false;
    /**
     * The x where the drag began, and the uncommitted fraction shown while dragging. Both are only
     * meaningful while m_Sliding is true.
     */
    protected float m_SlidingAnchor;
    protected float m_SlidingPosition;

    /**
     * Copied into the Paints only by build(), so changing these public colours afterwards has no
     * effect until build() runs again.
     */
    public int m_BackColor = 0xFF363636;
    public int m_PassedColor = 0xFF8A8A8A;
    public int m_AvailableColor = 0xFF4DB8B3;
    public int m_HandleColor = 0xFFC4C4C4;

    protected Paint m_BackPaint = null;
    protected Paint m_PassedPaint = null;
    protected Paint m_AvailablePaint = null;
    protected Paint m_HandlePaint = null;
    public Listener m_Listener = null;

    public ProgressControl(Context context) {
        super(context);
        this.build();
    }

    public void build() {
        m_BackPaint = new Paint();
        m_BackPaint.setColor(m_BackColor);

        m_PassedPaint = new Paint();
        m_PassedPaint.setColor(m_PassedColor);

        m_AvailablePaint = new Paint();
        m_AvailablePaint.setColor(m_AvailableColor);

        m_HandlePaint = new Paint();
        m_HandlePaint.setColor(m_HandleColor);
    }

    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = Screen.ddpY(Math.max(m_Height, m_HitSquare));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(m_Enabled) {
            drawEnabled(canvas);
        }
        else {
            drawDisabled(canvas);
        }
    }

    /**
     * The bar strip spans the full width and is centred vertically in the view.
     */
    public RectF getContentRect() {
        int contentH = Screen.ddpY(m_Height);
        int contentY = (getHeight() - contentH) / 2;
        return new RectF(0, contentY, getWidth(), contentY + contentH);
    }

    /**
     * If the view is 300 wide with a 20 wide handle, contentWidth is 280. At position 0.5 and
     * available 0.8, passed covers 0–140, the handle 140–160, available 160–244 (280×0.3) and
     * unavailable 244–300.
     */
    protected void drawEnabled(Canvas canvas) {
        RectF contentRect = getContentRect();

        float handleWidth = 0;
        // When sliding is off there is no handle and no available segment. Passed is then drawn in
        // the available colour and everything after it in the back colour.
        if(m_SlidingEnabled) {
            handleWidth = (float)Screen.ddpX(m_HandleWidth);
        }
        float contentWidth =contentRect. width() - handleWidth;

        // While dragging, the uncommitted sliding fraction is drawn instead of the stored
        // position.
        float position = m_Sliding ? m_SlidingPosition : m_Position;
        position = Math.max(Math.min(position, 1), 0);

        float x = contentRect.left;

        float passedWidth = position * contentWidth;
        RectF passedRect = new RectF(x , contentRect.top, x + passedWidth, contentRect.bottom);
        x += passedWidth;

        float handleX = x;
        RectF handleRect = new RectF(handleX , contentRect.top, handleX + handleWidth, contentRect.bottom);
        x += handleWidth;

        float available = Math.max(Math.min(m_Available, 1), 0);

        // Only the part of the available fraction beyond the current position is drawn, so
        // available below position gives zero width.
        float availableWidth = m_SlidingEnabled ? (contentWidth * Math.max(available - position, 0)) : 0;
        RectF availableRect = new RectF(x, contentRect.top, x + availableWidth, contentRect.bottom);
        x += availableWidth;

        float unavailWidth = Math.max((contentRect.right - contentRect.left) - x, 0);
        RectF unavailRect = new RectF(x, contentRect.top, x + unavailWidth, contentRect.bottom);

        passedRect.intersect(contentRect);
        unavailRect.intersect(contentRect);

        if(0 < passedRect.width()) {
            canvas.drawRect(passedRect, m_SlidingEnabled ? m_PassedPaint : m_AvailablePaint);
        }

        if(0 < availableRect.width()) {
            canvas.drawRect(availableRect, m_SlidingEnabled ? m_AvailablePaint : m_BackPaint);
        }

        if(0 < unavailRect.width()) {
            canvas.drawRect(unavailRect, m_BackPaint);
        }

        if(0 < handleRect.width()) {
            canvas.drawRect(handleRect, m_HandlePaint);
        }
    }

    protected void drawDisabled(Canvas canvas) {
        int contentH = Screen.ddpY(m_Height);
        int contentY = (getHeight() - contentH) / 2;
        RectF contentRect = new RectF(0, contentY, getWidth(), contentY + contentH);

        canvas.drawRect(contentRect, m_BackPaint);
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    public float getAvailable() {
        return m_Available;
    }

    public void setAvailable(float available) {
        if(m_Available != available) {
            m_Available = available;
            invalidate();
        }
    }

    public float getPosition() {
        return m_Position;
    }

    public void setPosition(float position) {
        if(m_Position != position) {
            m_Position = position;
            invalidate();
        }
    }

    public float getSlidingPosition() {
        return m_SlidingPosition;
    }

    public boolean getEnabled() {
        return m_Enabled;
    }

    /**
     * The cancel must run before m_Enabled changes, because onTounchCancel only acts while the
     * control is still enabled; otherwise m_Sliding would stay true.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if(m_Enabled != enabled) {
            if(m_Sliding && !enabled) {
                onTounchCancel();
            }
            m_Enabled = enabled;
            invalidate();
        }
    }

    public boolean getSlidingEnabled() {
        return m_SlidingEnabled;
    }

    public void setSlidingEnabled(boolean enabled) {
        if(m_SlidingEnabled != enabled) {
            if(m_Sliding && !enabled) {
                onTounchCancel();
            }
            m_SlidingEnabled = enabled;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("ProgressControl", "onTouchEvent: " + event.getAction());
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTounchBegan(event);
                break;
            case MotionEvent.ACTION_UP:
                onTounchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTounchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTounchCancel();
                break;
        }
        return true;
    }

    /**
     * With a width of 300, a handle of 20, a hit width of 40 and position 0.5, the hit area starts
     * at 0.5×280 − 10 = 130 and accepts presses from x 130 to 170.
     */
    protected void onTounchBegan(MotionEvent event) {
        if(m_Enabled && m_SlidingEnabled && !m_Sliding) {
            // The hit area is wider than the handle and centered on it
            int handleW = Screen.ddpX(m_HandleWidth);
            int hitW = Screen.ddpX(m_HitSquare);

            int contentWidth = getWidth();
            float position = Math.max(Math.min(m_Position, 1), 0);
            float handleFrameX = position * (contentWidth - handleW) - ((hitW - handleW) / 2);

            // The anchor is recorded even on a miss; it is only read once a drag has started, and
            // a later press overwrites it.
            m_SlidingAnchor = event.getX();
            if(handleFrameX <= m_SlidingAnchor && m_SlidingAnchor <= (handleFrameX + hitW)) {
                m_Sliding = true;
                // The drag starts from the committed position, so the first redraw has a valid
                // previous value.
                m_SlidingPosition = m_Position;

                if(null != m_Listener) {
                    m_Listener.progressControlDidStartSliding(this);
                }
            }
        }
    }

    protected void onTounchMove(MotionEvent event) {
        if(m_Enabled && m_SlidingEnabled && m_Sliding) {
            float prevSlidingPosition = m_SlidingPosition;
            m_SlidingPosition = eventPosition(event);
            // Redraws only the strip between the old and new handle positions, not the whole view.
            invalidate(prevSlidingPosition, m_SlidingPosition);

            if(null != m_Listener) {
                m_Listener.progressControlDidSlide(this);
            }
        }
    }

    /**
     * The final fraction is written to m_Position before the listener runs, so getPosition()
     * returns the new value inside the callback. m_SlidingPosition is reset only afterwards.
     */
    protected void onTounchUp(MotionEvent event) {
        if(m_Enabled && m_SlidingEnabled && m_Sliding) {
            m_Sliding = false;

            float prevSlidingPosition = m_SlidingPosition;
            m_Position = m_SlidingPosition = eventPosition(event);
            float nextSlidingPosition = m_Position;

            if(null != m_Listener) {
                m_Listener.progressControlDidEndSliding(this);
            }
            m_SlidingPosition = 0;
            invalidate(prevSlidingPosition, nextSlidingPosition);
        }
    }

    /**
     * m_Position is left untouched, so the handle snaps back. The redraw covers the strip from the
     * abandoned drag position to the committed one.
     */
    protected void onTounchCancel() {
        if(m_Enabled && m_SlidingEnabled && m_Sliding) {
            m_Sliding = false;

            float prevSlidingPosition = m_SlidingPosition;
            m_SlidingPosition = 0;

            if(null != m_Listener) {
                m_Listener.progressControlDidCancelSliding(this);
            }

            invalidate(prevSlidingPosition, m_Position);
        }
    }

    /**
     * The offset is measured from the anchor and added to the committed m_Position, not to the
     * last sliding value. With position 0.5, anchor 150, touch x 206 and a slide width of 280, the
     * result is 0.5 + 56/280 = 0.7.
     */
    protected float eventPosition(MotionEvent event) {
        float slideWidth = getWidth() - Screen.ddpX(m_HandleWidth);
        float position = Math.max(Math.min(m_Position + (event.getX() - m_SlidingAnchor) / slideWidth, 1), 0);

        // The drag is capped at the available fraction only when that fraction is positive; at 0
        // the full 0..1 range is allowed.
        if(0 < m_Available) {
            position = Math.min(position, m_Available);
        }

        return position;
    }

    /**
     * Both fractions are clamped and ordered first. With fractions 0.5 and 0.7, width 300 and
     * handle 20, the handle spans 140 to 216, and the dirty rectangle runs from 135 to 221,
     * including the handle width and a 5 px margin on each side.
     */
    protected void invalidate(float factor1, float factor2) {
        int handleWidth = Screen.ddpX(m_HandleWidth);
        int contentH = Screen.ddpY(m_Height);

        float contentWidth = getWidth();
        float contentHeight = getHeight();

        float contentScaleWidth = (contentWidth - handleWidth);

        float posMin = Math.max(Math.min(factor1, 1), 0);
        float posMax = Math.max(Math.min(factor2, 1), 0);
        float posL = Math.min(posMin, posMax);
        float posLX = posL * contentScaleWidth;
        float posH = Math.max(posMin, posMax);
        float posHX = posH * contentScaleWidth;
        float posWidth = posHX - posLX;

        float y = (contentHeight - contentH) / 2;

        int deltaX = 5;
        super.invalidate((int) posLX - deltaX, (int) y, (int) (posLX + posWidth + handleWidth + deltaX), (int) y + contentH);
    }
}
