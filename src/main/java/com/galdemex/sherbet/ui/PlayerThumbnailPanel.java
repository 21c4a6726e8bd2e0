/*
 * Shows a preview thumbnail for a playback position, with a spinner while a request is pending and
 * a time label underneath. start() registers the listener and resets state, update() passes new
 * positions through loadThumbAtPosition, and stop() clears everything and unregisters. Requests go
 * to the SherbetPlayerControl singleton, and results come back through m_MovePlayerListener.
 * Results are decoded there and then handed as a ThumbnailResponseRunnable to Utils.runOnUiThread,
 * which calls acknowledgeThumb. Layout scales the icon gutter, font and label band from the 16:9
 * icon frame, and the swipe base position switches the label between a signed offset and the time
 * remaining.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

import java.io.ByteArrayInputStream;

public class PlayerThumbnailPanel extends ContentBar
{
    // constants
    public static final long	ThumbThickSwipeDuration				= 1*1000;	// ms
    /**
     * Minimum distance between two requested positions before a new thumbnail is fetched; the
     * short value applies while swiping, this one otherwise.
     */
    public static final long	ThumbThickProgressDuration			= 7500;	// ms

    // attributes
    private static final int	m_IconGutter						= 10;
    /**
     * Label band height in tenths of the gutter, so 20 makes the band two gutters tall.
     */
    private static final int	m_LabelHeight						= 20;
    /**
     * Font size in tenths of the gutter, so 10 makes the font one gutter high in pixels.
     */
    private static final int	m_FontHeight						= 10;

    // controls
    private ImageView			m_Icon								= null;
    private ProgressBar			m_Progress							= null;
    private TextView			m_Label								= null;

    // thumbnail-loading state
    private boolean				m_Active							= false;
    /**
     * True from the moment a request is sent until a response arrives, and it drives the spinner's
     * visibility. It is written under the listener object's monitor by both the request side and
     * the callback side.
     */
    private boolean				m_ActiveThumbRequest				= false;
    /**
     * Position of the last thumbnail received; -1 means none.
     */
    private long				m_ThumbCurrentPosition				= -1;
    /**
     * Position of the last thumbnail requested; -1 means none. The request throttle measures
     * distance from it, and acknowledgeThumb compares against it.
     */
    private long				m_ThumbLatestPosition				= -1;

    // label state
    private long				m_LabelPosition						= -1;

    // display resources
    private Drawable			m_NoThumbDrawable					= new ColorDrawable(Color.BLACK);

    // swipe state
    private long				m_SwipeBasePosition					= -1;

    // MOVE player event listener
    private MovePlayerControl.Listener m_MovePlayerListener = new MovePlayerControl.Listener()
    {
    	@Override public void onThumbnailLoaded(final int nStreamId, final long nMediaRID, final long nPosMs, String szUrl, byte[] baImageContent)
        {
            // Responses arriving after stop() are dropped here, so a stale image cannot repaint
            // the panel.
            if (m_Active)
            {
                synchronized (m_MovePlayerListener)
                {
                    m_ActiveThumbRequest = false;
                }
                // BitmapFactory returns null for undecodable bytes, and acknowledgeThumb treats a
                // null bitmap as having no image.
                Bitmap oBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baImageContent));
                Utils.runOnUiThread(PlayerThumbnailPanel.this, new ThumbnailResponseRunnable(oBitmap, nPosMs));
            }
        }
    };

    // inner classes
    class ThumbnailResponseRunnable implements Runnable
    {
        // members
        private Bitmap m_Bitmap = null;
        private long m_Position = -1;

        // constructors
        ThumbnailResponseRunnable(Bitmap oBitmap, long nPosition)
        {
        	m_Bitmap = oBitmap;
        	m_Position = nPosition;

        }
		@Override public void run()
		{
        	// Runs the actual view update; the constructor only captures the decoded bitmap and
        	// its position.
        	acknowledgeThumb(m_Bitmap, m_Position);
		}
    }

    // technology

    public PlayerThumbnailPanel(Context oContext)
    {
        super(oContext);

        // set panel attributes
        this.setBackgroundColor(Color.LTGRAY);

        // create thumbnail
        m_Icon = new ImageView(oContext);
        // Starts out black until the first thumbnail arrives.
        m_Icon.setImageDrawable(m_NoThumbDrawable);
        this.addView(m_Icon);

        // create progress-bar
        m_Progress = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleSmall);
        // Measured once here so that doLayout can size the spinner from its natural dimensions.
        m_Progress.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        m_Progress.setVisibility(GONE);
        this.addView(m_Progress);

        // create (initially empty) label
        m_Label = Utils.createLabel(this, "", m_FontHeight, Color.WHITE);
    }

    @Override protected void onMeasure(int nWidthSpec, int nHeightSpec)
    {
        // measure content-area
        int nWidth = MeasureSpec.getSize(nWidthSpec);
        int nHeight = MeasureSpec.getSize(nHeightSpec);
        // A spec of size 0 falls back to 200 px so the proportions below still give a usable size.
        nWidth = (0 != nWidth ? nWidth : 200);
        nHeight = (0 != nHeight ? nHeight : 200);

        // compute maximum thumbnail icon area in content-area
        final int nIconAreaWidthDefault = 80;
        final int nIconAreaHeightDefault = 70;
        // The icon area takes 80% of the width and 70% of the height, rounded up. For example,
        // 400x300 becomes 320x210.
        nWidth = (int) Math.ceil(((double) (nWidth * nIconAreaWidthDefault) / 100));
        nHeight = (int) Math.ceil(((double) (nHeight * nIconAreaHeightDefault) / 100));

        // compute largest thumbnail (16:9) frame inside thumbnail icon area
        if ((9.0 * (double) nWidth / 16) > (double) nHeight)
        {
            // constrained by default-height
            nWidth = (int) Math.ceil(16 * (double) nHeight / 9);
        }
        else
        {
            // constrained by default-width
            nHeight = (int) Math.ceil(9 * (double) nWidth / 16);
        }

        // compute icon border / label area
        int nIconGutter = (int) Math.ceil(((double) (nHeight * m_IconGutter) / nIconAreaHeightDefault));

        // update text-size to match maximum icon border
        m_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (nIconGutter * m_FontHeight) / 10);

        // measure the label against the available width
        m_Label.measure(nWidthSpec, MeasureSpec.UNSPECIFIED);

        // aggregate maximum allowed icon area, including padding on left/right
        nWidth += 2 * nIconGutter;

        // aggregate maximum allowed icon area, including padding on top/bottom (with bottom label)
        nHeight += nIconGutter;
        // The label band is two gutters tall, so the example totals 372x(180+26+52) = 258.
        nHeight += (nIconGutter * m_LabelHeight) / 10;

        // apply measurement
        this.setMeasuredDimension(nWidth, nHeight);
     }

	@Override protected void doLayout(int nWidth, int nHeight)
	{
        // compute thumbnail icon area
        int nIconAreaHeightDefault = 70;
        // Recomputes the geometry from the final size rather than from onMeasure's values. With
        // integer division, 258 gives an icon height of 180 and a gutter of 25, and the icon is
        // 372-50 = 322 wide.
        int nIconAreaHeight = (nHeight * nIconAreaHeightDefault) / 100;

        // compute icon border
        int nIconGutter = (nIconAreaHeight * m_IconGutter) / nIconAreaHeightDefault;

        // update layout of thumb-icon
        int nIconWidth = (nWidth - (2 * nIconGutter));
        m_Icon.layout(
        		nIconGutter,
        		nIconGutter,
        		nIconGutter + nIconWidth,
        		nIconGutter + nIconAreaHeight);

        // update layout of progress-bar
        int nProgressWidth = 3 * m_Progress.getMeasuredWidth() / 2;
        // The spinner is drawn at 1.5 times its measured size and centred over the icon area.
        int nProgressHeight = 3 * m_Progress.getMeasuredHeight() / 2;
        int nProgressX = (nWidth - nProgressWidth) / 2;
        int nProgressY = nIconGutter + ((nIconAreaHeight - nProgressHeight) / 2);
        m_Progress.layout(
        		nProgressX,
        		nProgressY,
        		nProgressX + nProgressWidth,
        		nProgressY + nProgressHeight);

        // update layout of label
        int nLabelHeight = (nIconGutter * m_LabelHeight) / 10;
        // The label is centred both horizontally and within the two-gutter band below the icon.
        int nLabelY = nIconGutter + nIconAreaHeight + ((nLabelHeight - m_Label.getMeasuredHeight()) / 2);
        int nLabelX = (nWidth - m_Label.getMeasuredWidth()) / 2;
        m_Label.layout(nLabelX,  nLabelY, nLabelX + m_Label.getMeasuredWidth(), nLabelY + m_Label.getMeasuredHeight());
	}

	public void start(final long nStartPosition)
    {
		try
		{
            // update state
            m_Active = true;
            // Every position is reset, so the throttle in loadThumbAtPosition cannot reject the
            // first request.
            m_ActiveThumbRequest = false;
            m_LabelPosition = -1;
            m_ThumbLatestPosition = -1;
            m_ThumbCurrentPosition = -1;

            // reset controls
    		m_Icon.setImageDrawable(m_NoThumbDrawable);

    		// add MOVE player listener
        	SherbetPlayerControl.getInstance().addListener(m_MovePlayerListener);

    		// start loading thumbnail
    		loadThumbAtPosition(nStartPosition);
		}
		catch (Exception e) {}
    }

	public void update(final long nPosition)
    {
		try
		{
    		// request load of thumbnail
            loadThumbAtPosition(nPosition);
		}
		catch (Exception e) {}
    }

	public void stop()
    {
        try
        {
            // update state
            m_ActiveThumbRequest = false;
            // m_Active is cleared before the controls are reset, so a queued
            // ThumbnailResponseRunnable that runs later does nothing.
            m_Active = false;
            m_LabelPosition = -1;
            m_ThumbLatestPosition = -1;
            m_ThumbCurrentPosition = -1;

            // reset controls
    		m_Icon.setImageDrawable(m_NoThumbDrawable);
    		m_Label.setText("");

            // remove MOVE player listener
            SherbetPlayerControl.getInstance().removeListener(m_MovePlayerListener);
        }
        catch (Exception e) {}
    }

    public long getSwipeBasePosition()
    {
        return m_SwipeBasePosition;
    }

    public void setSwipeBasePosition(final long nPosition)
    {
        m_SwipeBasePosition = nPosition;
    }

    public void clearSwipeBasePosition()
    {
    	m_SwipeBasePosition = -1;
    }

    public boolean isSwiping()
    {
        // The check is strictly positive, so a swipe base of 0 counts as not swiping.
        return (0 < m_SwipeBasePosition);
    }

    private void loadThumbAtPosition(final long nPosition)
    {
    	if (m_Active)
    	{
            // compute response thickness-requirement for thumbnail (more frequent when arrow-swiping)
            long nThumbThickDuration = ((isSwiping() ? ThumbThickSwipeDuration : ThumbThickProgressDuration));

            // decide whether to drive another thumb after this
            if ((0 < m_ThumbLatestPosition) &&
            	(Math.max(m_ThumbLatestPosition,nPosition) - Math.min(m_ThumbLatestPosition,nPosition) < nThumbThickDuration))
            {
            	// ignore request
            	return;
            }

            // update requested thumb
            m_ThumbLatestPosition = nPosition;

            // request thumbnail
            SherbetPlayerControl.getInstance().requestThumbnailForPosition(nPosition);
            synchronized (m_MovePlayerListener)
            {
                m_ActiveThumbRequest = true;
            }
            // Positions are logged in whole seconds.
            Log.d("Sherbet", String.format("Request thumbnail for position: %d (requested: %d / current: %d)", nPosition / 1000, m_ThumbLatestPosition / 1000, m_ThumbCurrentPosition / 1000));

            // render
            updateProgress();
            updateLabelAtPosition(nPosition);
    	}
    }

    private void acknowledgeThumb(Bitmap oBitmap, final long nPosition)
    {
        if (m_Active)
        {
        	// update received thumb
        	m_ThumbCurrentPosition = nPosition;
            Log.d("Sherbet", String.format("Received thumbnail at position: %d (requested: %d / current: %d)", nPosition / 1000, m_ThumbLatestPosition / 1000, m_ThumbCurrentPosition / 1000));

            // render icon
            if ((null != oBitmap) || (m_ThumbCurrentPosition == m_ThumbLatestPosition))
            {
                m_Icon.setImageDrawable((null != oBitmap ? (Drawable) new BitmapDrawable(getResources(), oBitmap) : m_NoThumbDrawable));
                // Measuring again lets the next layout pass pick up the new image dimensions.
                m_Icon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // detect image dimension overflow
                this.requestLayout();
            }

            // render
            updateProgress();
        }
    }

    private void updateLabelAtPosition(final long nPosition)
    {
    	if (m_Active)
		{
            // adjust position relative to start/stop-time
            long startPosition = SherbetPlayerControl.getInstance().getAssetStartTime();
            long stopPosition = SherbetPlayerControl.getInstance().getAssetStopTime();
            // The position is clamped to the asset's start and stop times before any label math.
            long actualPosition = Math.min(stopPosition,Math.max(startPosition,nPosition));

            // update position-label
            if (isSwiping())
            {
                // update position-label
                long	nLabelPosition = (Math.max(m_SwipeBasePosition, actualPosition) - Math.min(m_SwipeBasePosition, actualPosition)); // ms
                if (m_LabelPosition != nLabelPosition)
                {
                    m_LabelPosition = nLabelPosition;

                    // render new position
                    String szPrefix = String.format("%s", ((actualPosition / 1000 < m_SwipeBasePosition / 1000) ? "-" : ""));
                    String szHMS = Utils.formatTimeInterval(/* nSecs: */ m_LabelPosition / 1000, /* bShowHours: */ false);
                    String szText = String.format("%s%s", szPrefix, szHMS);
                    m_Label.setText(szText);
                    m_Label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // detect text overflow
                    this.requestLayout();
                }
            }
            else
            {
                // compute length/time-remaining to end of asset
                long lengthSecs = (stopPosition - startPosition) / 1000; // secs
                long currentPositionSecs = (actualPosition - startPosition) / 1000; // secs
                long remainingSecs = lengthSecs - currentPositionSecs;

                // update position-label
				long nLabelPosition = remainingSecs;
                if (m_LabelPosition != nLabelPosition)
                {
                    m_LabelPosition = nLabelPosition;

                    // generate text to render
                    boolean bShowHours = (3600 <= lengthSecs);
                    String szText = Utils.formatTimeInterval(/* nSecs: */ m_LabelPosition, /* bShowHours: */ bShowHours);

                    // render label
                    m_Label.setText(szText);
                    m_Label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // detect text overflow
                    this.requestLayout();
                }
            }
		}
    }

    private void updateProgress()
    {
    	if (m_Active)
    	{
            // update progress-bar
		    m_Progress.setVisibility(m_ActiveThumbRequest ? VISIBLE : GONE);
    	}
    }
}
