/*
 * Displays the current asset's playback progress in a ProgressControl drawn over a black
 * background view, and turns sliding on that control into player seeks. Player callbacks are
 * posted to the UI thread, where they refresh the position and available fractions and whether
 * sliding is allowed. While the user slides, the main frame's thumbnail panel previews the time
 * under the thumb. Ending a slide hides the panel and then seeks; cancelling only hides it. Each
 * slide callback maps the sliding fraction to milliseconds as asset start time plus duration times
 * the fraction.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.ProgressControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class MainPlayerProgressBar extends MainPlayerBar
{
	public static final int ContentHeight = 36;

	private ProgressControl.Listener m_ProgressListener = new ProgressControl.Listener()
	{
		public void progressControlDidStartSliding(ProgressControl progressControl)
		{
			// The player is told a seek is coming before any thumbnail preview starts.
			SherbetPlayerControl.getInstance().prepareSeek();
			
			PlayerThumbnailPanel thumbnailPanel = null;
			MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
			if (mainFrame != null) {
				thumbnailPanel = mainFrame.showPlayerThumbnailPanel(true);
			}
			if (thumbnailPanel != null) {
				thumbnailPanel.clearSwipeBasePosition();
				// For example, start 10000 ms, duration 60000 ms and sliding position 0.5 give
				// 10000 + 30000 = 40000 ms.
				long time = SherbetPlayerControl.getInstance().getAssetStartTime()
						+ (long)((float)SherbetPlayerControl.getInstance().getAssetDuration()
								* progressControl.getSlidingPosition());
				thumbnailPanel.start(time);
			}				
		}
		
		public void progressControlDidSlide(ProgressControl progressControl)
		{
			PlayerThumbnailPanel thumbnailPanel = null;
			MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
			if (mainFrame != null) {
				thumbnailPanel = mainFrame.showPlayerThumbnailPanel(true);
			}
			if (thumbnailPanel != null) {
				long time = SherbetPlayerControl.getInstance().getAssetStartTime()
						+ (long)((float)SherbetPlayerControl.getInstance().getAssetDuration()
								* progressControl.getSlidingPosition());
				thumbnailPanel.update(time);
			}
		}
		
		public void progressControlDidEndSliding(ProgressControl progressControl)
		{
			// Stopping and hiding the preview first means the seek is issued with the thumbnail
			// panel already gone.
			progressControlDidCancelSliding(progressControl);

			long time = SherbetPlayerControl.getInstance().getAssetStartTime()
					+ (long)((float)SherbetPlayerControl.getInstance().getAssetDuration()
							* progressControl.getSlidingPosition());
			SherbetPlayerControl.getInstance().seek(time);
		}
		
		public void progressControlDidCancelSliding(ProgressControl progressControl)
		{
			PlayerThumbnailPanel thumbnailPanel = null;
			MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
			if (mainFrame != null) {
				// The panel is obtained by showing it, so it is briefly shown again here before
				// being stopped and hidden.
				thumbnailPanel = mainFrame.showPlayerThumbnailPanel(true);
			}
			if (thumbnailPanel != null) {
				thumbnailPanel.stop();
				mainFrame.showPlayerThumbnailPanel(false);
			}
		}
	};
	
	/**
	 * Each callback posts its work to the UI thread, because it changes the progress control.
	 */
	protected class PlayerControlListener extends MainPlayerBar.PlayerControlBaseListener
	{
		protected PlayerControlListener()
		{
			super();
		}

		public void onMovieStreamingStarted()
		{
			Utils.runOnUiThread(MainPlayerProgressBar.this, new Runnable()
			{
				public void run()
				{
					enableProgressSliding();
				}
			});
		}
		
		public void onStreamFlushed()
		{
			Utils.runOnUiThread(MainPlayerProgressBar.this, new Runnable()
			{
				public void run()
				{
					enableProgressSliding();
				}
			});
		}		

		public void onCurrentPosition()
		{
			Utils.runOnUiThread(MainPlayerProgressBar.this, new Runnable()
			{
				public void run()
				{
					updateProgressTime();

					enableProgressSliding();
				}
			});
		}
	}

	protected ProgressControl m_ProgressControl = null;
	protected View m_BgLayerView = null;
	
	public MainPlayerProgressBar(Context context)
	{
		super(context);
		
		m_BgLayerView = new View(context);
		m_BgLayerView.setBackgroundColor(Color.BLACK);
		addView(m_BgLayerView);

		m_ProgressControl = new ProgressControl(context);
		m_ProgressControl.setSlidingEnabled(true);
		m_ProgressControl.setAvailable(0.0f);
		m_ProgressControl.setPosition(0.0f);
		// The control stays disabled, with zero position and availability, until
		// updateProgressTime finds a streaming asset with a positive duration.
		m_ProgressControl.setEnabled(false);
		m_ProgressControl.setListener(m_ProgressListener);
		addView(m_ProgressControl);
		
		// Registers the listener in the field inherited from MainPlayerBar.
		m_SherbetPlayerListener = new PlayerControlListener();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = 0;
		// The reported width is zero, and the height is ContentHeight converted through
		// Screen.ddpY.
		m_ProgressControl.measure(0, 0);
		setMeasuredDimension(width, Screen.ddpY(ContentHeight));
	}

	protected void doLayout(int width, int height)
	{
		m_ProgressControl.layout(0, 0, width, height);
		Rect r = new Rect();
		m_ProgressControl.getContentRect().roundOut(r);
		// The black background starts at the top of the control's content rect, so the band above
		// it stays transparent.
		m_BgLayerView.layout(r.left, r.top, r.right, height);
	}

	public int transparentTopBandHeight()
	{
		int height = Screen.ddpY(ContentHeight);
		return transparentTopBandHeight(height);
	}

	public int transparentTopBandHeight(int height)
	{
		// Returns the top of the control's content rect, rounded outward, which is the height of
		// the transparent band.
		Rect r = new Rect();
		m_ProgressControl.getContentRect().roundOut(r);
		return r.top;
	}
	
	private int getProgressAvailableColor()
	{
		return (m_ContentSource != null)
				? m_ContentSource.progressColor()
						: Utils.neutralAvailableProgressColor();
	}

	private void updateProgressStyle()
	{
		int color = getProgressAvailableColor();
		// The control is rebuilt only when the color actually changes.
		if (m_ProgressControl.m_AvailableColor != color) {
			m_ProgressControl.m_AvailableColor = color;
			m_ProgressControl.build();			
		}
	}

	private void updateProgressTime()
	{
		long assetStartTime = (SherbetPlayerControl.getInstance() != null)
				? SherbetPlayerControl.getInstance().getAssetStartTime()
						: 0;		//ms
		long assetStopTime = (SherbetPlayerControl.getInstance() != null)
				? SherbetPlayerControl.getInstance().getAssetStopTime()
						: 0;		//ms
		long assetMaxTime = (SherbetPlayerControl.getInstance() != null)
				? SherbetPlayerControl.getInstance().getAssetMaxTime()
						: 0;		//ms
		long position = (SherbetPlayerControl.getInstance() != null)
				? SherbetPlayerControl.getInstance().getPosition()
						: 0;		//ms
		
		// Integer division truncates to whole seconds. For example, start 0, stop 125500, max
		// 60000 and position 30900 give duration 125, available 60 and passed 30, so the position
		// is 0.24 and availability is 0.48.
		long currentTimeDuration = (assetStopTime - assetStartTime) / 1000;	//s
		long currentTimeAvailable = (assetMaxTime - assetStartTime) / 1000;	//s
		long currentTimePassed = (assetStartTime <= position)
				? (position - assetStartTime) / 1000		//s
						: 0;
		// Passed and left time are clamped to the duration, and they fall to 0 when the position
		// is before the start or past the stop.
		currentTimePassed = Math.min(currentTimeDuration, currentTimePassed);
		long currentTimeLeft = (position < assetStopTime)
				? (assetStopTime - position) / 1000			//s
						: 0;
		currentTimeLeft = Math.min(currentTimeDuration, currentTimeLeft);
		
		// The positive-duration check prevents the fractions below from dividing by zero.
		if (SherbetPlayerControl.getInstance() != null
				&& SherbetPlayerControl.getInstance().isStreaming()
				&& 0 < currentTimeDuration)
		{
			float fPos = (float)currentTimePassed
					/ (float)currentTimeDuration;
			float fAvailable = (float)currentTimeAvailable
					/ (float)currentTimeDuration;
			
			m_ProgressControl.setPosition(fPos);
			m_ProgressControl.setAvailable(fAvailable);
			m_ProgressControl.setEnabled(true);
		}
		else {
			m_ProgressControl.setPosition(0.0f);
			m_ProgressControl.setAvailable(0.0f);
			m_ProgressControl.setEnabled(false);
		}
	}

	private void enableProgressSliding()
	{
		// Sliding is allowed only when a player exists and reports that the content item can be
		// seeked.
		boolean enabled = (SherbetPlayerControl.getInstance() != null
				&& SherbetPlayerControl.getInstance().canSeekContentItem());

		m_ProgressControl.setSlidingEnabled(enabled);
	}
	
	protected void updateContentData()
	{
		// The time is refreshed before the style and the sliding state, and a relayout follows so
		// the background tracks the control's content rect.
		updateProgressTime();
		updateProgressStyle();
		enableProgressSliding();
		
		requestLayout();
	}
}
