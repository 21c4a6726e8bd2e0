/*
 * A bottom bar of media controls for the player: play/pause, 30-second skip back and forward, an
 * optional remote-players button, and volume and closed-caption buttons. Clicks either call the
 * SherbetPlayerControl singleton, ask MainFrame to show panels, or open popups anchored to the
 * bar. Player and remote callbacks post to the UI thread, where they re-enable buttons and refresh
 * icons. Showing the volume popup starts two timers: one polls the system music volume every 100
 * ms into the slider, and one hides the popup after 3 s; slides and outside volume changes restart
 * the hide timer, and hiding cancels both. activate registers the remote listener, and deactivate
 * removes it and closes both popups.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.ClosedCaptionControl;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.VolumeControl;
import com.galdemex.sherbet.ui.shared.ContentHolderPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MainPlayerControlBar extends MainPlayerBar
{
	/**
	 * Skip offsets are in milliseconds and go straight to doSkip; the backward one is negative, so
	 * a single skip call moves the position either way.
	 */
	public static final int m_SkipForewardTime = 30000;
	public static final int m_SkipBackwardTime = -30000;
	/**
	 * Both the first delay and the repeat period, in milliseconds, of the timer that copies the
	 * system volume into the open popup.
	 */
	public static final int m_SystemVolumeMonitorTime = 100;
	/**
	 * Milliseconds of inactivity before the volume popup hides itself; setAutoHideVolumePopupTimer
	 * restarts this countdown.
	 */
	public static final int m_AutoHideVolumePopupTime = 3000;

	/**
	 * Both sizes go through Screen.ddpY, and since they are equal each button is laid out square.
	 */
	public static final int ContentHeight = 42;

	public static final int ButtonSize = 42;

	protected ImageButtonControl m_PlayButton = null;
	protected ImageButtonControl m_RWButton = null;
	protected ImageButtonControl m_FFButton = null;
	/**
	 * Stays null when no Remote existed at construction, so every use checks for null and
	 * getRemotePlayersButton can return null.
	 */
	protected ImageButtonControl m_RemotePlayersButton = null;
	protected ImageButtonControl m_VolumeButton = null;
	protected ImageButtonControl m_ClosedCaptionButton = null;

	/**
	 * Non-null only while the volume popup is showing; hideVolumePopup and the popup's dismiss
	 * listener both clear it.
	 */
	protected VolumeControl m_VolumeControl = null;
	protected PopupWindow m_VolumePopup = null;
	/**
	 * Only used on tablets; on phones the caption control goes into a pushed panel and this stays
	 * null.
	 */
	protected PopupWindow m_ClosedCaptionPopup = null;
	protected AudioManager m_AudioManager = null;
	/**
	 * Each Timer runs its tasks on its own background thread, so every task posts to the UI thread
	 * before touching views.
	 */
	protected Timer m_SystemVolumeMonitorTimer = null;
	protected Timer m_AutoHideVolumePopupTimer = null;

	byte []imageBuffer = null;

	public MainPlayerControlBar(final Context context)
	{
		super(context);

		setBackgroundColor(0xff000000);

		m_PlayButton = new ImageButtonControl(this, R.drawable.btn_player_pause, R.drawable.btn_player_pause_dis);
		m_PlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainPlayerControlBar.this.doPlayPause();
			}});

		m_RWButton = new ImageButtonControl(this, R.drawable.btn_player_rw, R.drawable.btn_player_rw_dis);
		m_RWButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainPlayerControlBar.this.doSkip(m_SkipBackwardTime);
			}});

		m_FFButton = new ImageButtonControl(this, R.drawable.btn_player_ff, R.drawable.btn_player_ff_dis);
		m_FFButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainPlayerControlBar.this.doSkip(m_SkipForewardTime);
			}});

		// The remote button is only created here; if a Remote appears later, no button is added.
		if(SherbetData.getInstance() != null && SherbetData.getInstance().getRemote() != null)
		{
			m_RemotePlayersButton = new ImageButtonControl(this);
			m_RemotePlayersButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainPlayerControlBar.this.doRemotePlayersPanel();
				}});
		}

		m_VolumeButton = new ImageButtonControl(this, R.drawable.btn_player_volume, R.drawable.btn_player_volume_dis);
		m_VolumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainPlayerControlBar.this.toggleVolumePopup();
			}});

		m_ClosedCaptionButton = new ImageButtonControl(this, R.drawable.btn_player_cc, R.drawable.btn_player_cc_dis);
		m_ClosedCaptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainPlayerControlBar.this.toggleClosedCaptionPopup();
			}});

		// If the audio service can't be fetched, m_AudioManager stays null; getAudioVolume then
		// returns 0 and setAudioVolume only restarts the hide timer.
		try
		{
			m_AudioManager = (AudioManager)(getContext().getSystemService(Context.AUDIO_SERVICE));
		}
		catch(Exception e)
		{
		}

		// Replaces the inherited player listener with one that refreshes this bar's buttons on the
		// UI thread.
		m_SherbetPlayerListener = new PlayerControlListener();
	}

	@Override
	public void activate()
	{
		super.activate();
		// Refreshing before subscribing makes the icon match the remote's current players even if
		// no completion callback arrives.
		updateRemoteIcon();

		if(m_RemoteListener != null && SherbetData.getInstance() != null)
		{
			final Remote remote = SherbetData.getInstance().getRemote();

			if(remote != null)
				remote.addListener(m_RemoteListener);
		}
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		// Hiding the volume popup here also cancels its two timers, so no task keeps firing while
		// the bar is inactive.
		hideVolumePopup();
		if(m_ClosedCaptionPopup != null)
		{
			m_ClosedCaptionPopup.dismiss();
			m_ClosedCaptionPopup = null;
		}

		if(m_RemoteListener != null && SherbetData.getInstance() != null)
		{
			final Remote remote = SherbetData.getInstance().getRemote();

			if(remote != null)
				remote.removeListener(m_RemoteListener);
		}
	}

	public ImageButtonControl getRemotePlayersButton()
	{
		return m_RemotePlayersButton;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A measure spec of 0 is UNSPECIFIED, so each button takes its natural size; the bar
		// reports width 0 and a fixed height.
		m_PlayButton.measure(0, 0);
		m_RWButton.measure(0, 0);
		m_FFButton.measure(0, 0);

		if(m_RemotePlayersButton != null)
			m_RemotePlayersButton.measure(0, 0);

		m_VolumeButton.measure(0, 0);
		m_ClosedCaptionButton.measure(0, 0);

		setMeasuredDimension(0, Screen.ddpY(ContentHeight));
	}

	@Override
	protected void doLayout(int width, int height)
	{
		final int h = Screen.ddpY(ContentHeight);
		// Centers the button row vertically within the bar's height.
		final int y = (height - h) / 2;
		final int w = Screen.ddpY(ButtonSize);
		int x;
		int gutter;

		// On an unshrunk landscape tablet, the transport buttons are packed at the left with
		// half-button gaps, the remote button is centered, the volume button sits at the right,
		// and captions go to its left; e.g. width 1000, w 42, gutter 21 gives play 21, RW 84, FF
		// 147, captions 874, volume 937.
		if(Screen.isTablet() && !m_Shrunk && Configuration.ORIENTATION_LANDSCAPE == m_Orientation)
		{
			gutter = w / 2;

			x = gutter;
			m_PlayButton.layout(x, y, x + w, y + h);
			x += w + gutter;
			m_RWButton.layout(x, y, x + w, y + h);
			x += w + gutter;
			m_FFButton.layout(x, y, x + w, y + h);

			if(m_RemotePlayersButton != null)
			{
				x = (width - w) / 2;
				m_RemotePlayersButton.layout(x, y, x + w, y + h);
			}

			x = width - w - gutter;
			m_VolumeButton.layout(x, y, x + w, y + h);

			x = width - (w + gutter) * 2;
			// When there are no caption languages the button is GONE and its slot stays empty.
			if(m_ClosedCaptionButton.getVisibility() != GONE)
				m_ClosedCaptionButton.layout(x, y, x + w, y + h);
		}
		else
		{
			// The order here is the left-to-right order; null or GONE entries are skipped both
			// when counting and when placing.
			final View []buttons = new View[]{m_PlayButton, m_RWButton, m_FFButton, m_RemotePlayersButton, m_ClosedCaptionButton, m_VolumeButton};

			int numButtons = 0;
			for(View button : buttons)
			{
				if(null != button && View.GONE != button.getVisibility())
					numButtons++;
			}
			
			// buttons will start and end on a gap of 'w/2', whereas gaps between buttons should be 'max((width - w - numButtons * w) / (numButtons - 1), 0)'
			width -= w;
			x = w / 2;
			// Integer division floors the gap; e.g. width 400, w 42, five visible: width becomes
			// 358, gutter = (358 - 210) / 4 = 37, buttons start at 21, 100, 179, 258, 337, and the
			// last ends at 379, leaving 21 at the right.
			gutter = Math.max((width - numButtons * w) / (numButtons - 1), 0);

			for(View button : buttons)
			{
				if(null != button && View.GONE != button.getVisibility())
				{
					button.layout(x, y, x + w, y + h);

					x += w + gutter;
				}
			}
		}

		// Open popups are moved after every layout so they follow rotation or shrinking; passing
		// -1 to update keeps the caption popup's current size.
		if(m_VolumePopup != null && m_VolumeControl != null)
		{
			final Point point = getVolumePopupLocation();
			
			m_VolumePopup.update(point.x, point.y, m_VolumeControl.getMeasuredWidth(), m_VolumeControl.getMeasuredHeight());
		}

		if(m_ClosedCaptionPopup != null)
		{
			final Point point = getClosedCaptionPopupLocation();

			m_ClosedCaptionPopup.update(point.x, point.y, -1, -1);
		}
	}

	protected void updatePlayButton()
	{
		// Counts as paused only when a player exists and reports Paused; otherwise the pause image
		// is shown.
		final boolean paused = SherbetPlayerControl.getInstance() != null && SherbetPlayerControl.getInstance().getPlayStatus() == SherbetPlayerControl.PlayStatus.Paused;

		final int normalImage = paused ? R.drawable.btn_player_play : R.drawable.btn_player_pause;
		final int disabledImage = paused ? R.drawable.btn_player_play_dis : R.drawable.btn_player_pause_dis;
		// Reinitializes only when the images differ, so repeated status events don't reload the
		// same drawables.
		if(m_PlayButton.m_NormalImageId != normalImage || m_PlayButton.m_DisabledImageId != disabledImage)
			m_PlayButton.init(normalImage, disabledImage);

		// Can only enable the button, using the same streaming-and-seekable test as
		// enableCommandButtons; disabling is left to that method.
		if(!m_PlayButton.isEnabled() && SherbetPlayerControl.getInstance() != null &&
				SherbetPlayerControl.getInstance().isStreaming() && SherbetPlayerControl.getInstance().canSeekContentItem())
			m_PlayButton.setEnabled(true);
	}

	protected void enableRemotePlayersButton()
	{
		final SherbetPlayerControl player = SherbetPlayerControl.getInstance();
		final SherbetData data = SherbetData.getInstance();

		if(m_RemotePlayersButton != null)
			m_RemotePlayersButton.setEnabled(data != null && data.getStatus() == 100 && (player == null || player.getRemotePlayer() == null));
	}

	protected void enableCommandButtons()
	{
		final SherbetPlayerControl player = SherbetPlayerControl.getInstance();

		final boolean streaming = player != null && player.isStreaming();
		final boolean seekableContentItem = player != null && player.canSeekContentItem();
		final String []ccLangs = SherbetData.getInstance().getCCLangCodes();
		final boolean hasCcLangs = ccLangs != null && ccLangs.length > 0;

		// Transport buttons need a streaming, seekable item; volume only needs streaming.
		m_PlayButton.setEnabled(streaming && seekableContentItem);
		m_FFButton.setEnabled(streaming && seekableContentItem);
		m_RWButton.setEnabled(streaming && seekableContentItem);

		m_VolumeButton.setEnabled(streaming);

		// GONE also removes the caption button from the phone layout's count, so the other buttons
		// spread out.
		m_ClosedCaptionButton.setVisibility(hasCcLangs ? VISIBLE : GONE);
		
		enableRemotePlayersButton();
	}

	@Override
	protected void updateContentData()
	{
		updateRemoteIcon();
		enableCommandButtons();
	}

	protected void doPlayPause()
	{
		if(SherbetPlayerControl.getInstance() == null)
			return;

		final boolean paused = SherbetPlayerControl.getInstance().getPlayStatus() == SherbetPlayerControl.PlayStatus.Paused;
		if(paused)
			SherbetPlayerControl.getInstance().play();
		else
		{
			// The resume position is saved before pausing; resuming playback saves nothing.
			MainFrame.getInstance().saveResumePosition();
			SherbetPlayerControl.getInstance().pause();
		}
	}

	protected void doSkip(final long milliseconds)
	{
		if(SherbetPlayerControl.getInstance() != null)
			SherbetPlayerControl.getInstance().skip(milliseconds);
	}

	protected void updateRemoteIcon()
	{
		if(m_RemotePlayersButton != null)
		{
			// Priority is a deep-link URI first, then at least one remote player, else the
			// disabled-style image; the same image is used for both enabled and disabled states.
			int imageId = R.drawable.btn_player_remote_dis;

			final SherbetData data = SherbetData.getInstance();
			if(null != data)
			{
				if(null != data.getDeeplinkUri())
					imageId = R.drawable.btn_samsung_moveplay;
				else if(data.getRemote().players().size() > 0)
					imageId = R.drawable.btn_player_remote;
			}

			m_RemotePlayersButton.init(imageId, imageId);
		}
	}

	protected void doRemotePlayersPanel()
	{
		// Posted to the UI thread; each click flips the remote players panel between shown and
		// hidden.
		Utils.runOnUiThread(this, new Runnable(){@Override public void run() {
			final MainFrame frame = MainActivity.getInstanceMainFrame(getContext());
			if(frame != null)
				frame.showRemotePlayersPanel(!frame.isRemotePlayersPanelVisible());
		}});
	}

	protected void toggleClosedCaptionPopup()
	{
		if(m_ClosedCaptionPopup != null)
		{
			m_ClosedCaptionPopup.dismiss();
			m_ClosedCaptionPopup = null;
		}
		else
		{
			// Measured unconstrained so the tablet popup can take the control's natural size.
			final ClosedCaptionControl control = new ClosedCaptionControl(getContext());
			control.measure(0, 0);

			if(Screen.isTablet())
			{
				m_ClosedCaptionPopup = new PopupWindow(getContext());
				m_ClosedCaptionPopup.setWidth(control.getMeasuredWidth());
				m_ClosedCaptionPopup.setHeight(control.getMeasuredHeight());
				m_ClosedCaptionPopup.setTouchable(true);
				m_ClosedCaptionPopup.setFocusable(true);
				m_ClosedCaptionPopup.setOutsideTouchable(false);
				m_ClosedCaptionPopup.setBackgroundDrawable(control.getBackground());
				m_ClosedCaptionPopup.setContentView(control);
				// Clearing the field when the popup is dismissed lets the next tap open a new
				// popup instead of dismissing a closed one.
				m_ClosedCaptionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {@Override public void onDismiss() {
					m_ClosedCaptionPopup = null;
				}});

				final Point point = getClosedCaptionPopupLocation();
				m_ClosedCaptionPopup.showAtLocation(m_ClosedCaptionButton, Gravity.NO_GRAVITY, point.x, point.y);
			}
			else
			{
				// On phones the field stays null, so each tap pushes a new holder panel instead of
				// toggling.
				final MainFrame frame = MainActivity.getInstanceMainFrame(this.getContext());
				if(frame != null)
					frame.pushContentPanel(new ContentHolderPanel(getContext(), control), 6);
			}
		}
	}

	protected void toggleVolumePopup()
	{
		if(m_VolumePopup != null)
			hideVolumePopup();
		else
			showVolumePopup();
	}

	protected void hideVolumePopup()
	{
		if(m_VolumePopup != null)
		{
			m_VolumePopup.dismiss();
			m_VolumePopup = null;
			m_VolumeControl = null;
		}

		stopSystemVolumeMonitor();
		clearAutoHideVolumePopupTimer();
	}

	protected void showVolumePopup()
	{
		// Releases any previous popup and its timers before the fields are overwritten.
		hideVolumePopup();

		m_VolumeControl = new VolumeControl(getContext());
		// The control's out color becomes the popup background and is zeroed on the control
		// itself.
		final int backColor = m_VolumeControl.m_OutColor;
		m_VolumeControl.m_OutColor = 0;
		m_VolumeControl.setEnabled(true);
		m_VolumeControl.setSlidingEnabled(true);
		// Starts the slider at the current system music volume as a 0-to-1 fraction.
		m_VolumeControl.setValue(getAudioVolume());
		m_VolumeControl.setListener(new VolumeControlListener());
		m_VolumeControl.measure(0, 0);

		m_VolumePopup = new PopupWindow(getContext());
		m_VolumePopup.setWidth(m_VolumeControl.getMeasuredWidth());
		m_VolumePopup.setHeight(m_VolumeControl.getMeasuredHeight());
		m_VolumePopup.setTouchable(true);
		m_VolumePopup.setFocusable(true);
		m_VolumePopup.setOutsideTouchable(false);
		m_VolumePopup.setBackgroundDrawable(new ColorDrawable(backColor));
		m_VolumePopup.setContentView(m_VolumeControl);
		// Covers dismissals the bar didn't start; when hideVolumePopup calls dismiss this runs
		// too, and repeating the clears does no harm.
		m_VolumePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {@Override public void onDismiss() {
			MainPlayerControlBar.this.m_VolumePopup = null;
			MainPlayerControlBar.this.m_VolumeControl = null;
			stopSystemVolumeMonitor();
			clearAutoHideVolumePopupTimer();
		}});

		// Must follow measure, since the location subtracts the control's measured size.
		final Point point = getVolumePopupLocation();
		m_VolumePopup.showAtLocation(m_VolumeButton, Gravity.NO_GRAVITY, point.x, point.y);

		startSystemVolumeMonitor();
		setAutoHideVolumePopupTimer();
	}

	protected void startSystemVolumeMonitor()
	{
		// The null guard keeps at most one polling timer running.
		if(m_SystemVolumeMonitorTimer == null)
		{
			m_SystemVolumeMonitorTimer = new Timer();
			m_SystemVolumeMonitorTimer.scheduleAtFixedRate(new TimerTask(){@Override public void run() {
				Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
					MainPlayerControlBar.this.onSystemVolumeChanged();
				}});
			}}, m_SystemVolumeMonitorTime, m_SystemVolumeMonitorTime);
		}
	}

	protected void stopSystemVolumeMonitor()
	{
		if(m_SystemVolumeMonitorTimer != null)
		{
			m_SystemVolumeMonitorTimer.cancel();
			m_SystemVolumeMonitorTimer = null;
		}
	}

	protected void setAutoHideVolumePopupTimer()
	{
		// Cancelling first means each call restarts the 3 s countdown rather than stacking timers.
		clearAutoHideVolumePopupTimer();
		m_AutoHideVolumePopupTimer = new Timer();
		m_AutoHideVolumePopupTimer.schedule(new TimerTask(){@Override public void run() {
			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.hideVolumePopup();
			}});
		}}, m_AutoHideVolumePopupTime);
	}

	protected void clearAutoHideVolumePopupTimer()
	{
		if(m_AutoHideVolumePopupTimer != null)
		{
			m_AutoHideVolumePopupTimer.cancel();
			m_AutoHideVolumePopupTimer = null;
		}
	}

	protected Point getVolumePopupLocation()
	{
		final int location[] = {0, 0};
		m_VolumeButton.getLocationOnScreen(location);

		int x = location[0];
		// Centers the popup over the button; e.g. button at x 900, width 42, control width 60
		// gives 900 + 21 - 30 = 891.
		x += m_VolumeButton.getWidth() / 2 - (m_VolumeControl != null ? m_VolumeControl.getMeasuredWidth() / 2 : 0);

		int y = location[1];
		// The popup sits above the button with a 25-unit gap, with no gap on a shrunk tablet.
		y -= Screen.ddpY(Screen.isTablet() && m_Shrunk ? 0 : 25);
		y -= m_VolumeControl.getMeasuredHeight();

		return new Point(x, y);
	}

	protected float getAudioVolume()
	{
		float value = 0;
		if(m_AudioManager != null)
		{
			final int stream = AudioManager.STREAM_MUSIC;
			final float max = m_AudioManager.getStreamMaxVolume(stream);
			final float cur = m_AudioManager.getStreamVolume(stream);
			Log.d("Sherbet", "audio volume = " + (int)cur);
			// E.g. max 15 and current 6 give 0.4; a max of 0 gives 0 instead of dividing by zero.
			value = 0 < max ? cur / max : 0;
		}

		return value;
	}

	protected void setAudioVolume(float value)
	{
		if(m_AudioManager != null)
		{
			final int stream = AudioManager.STREAM_MUSIC;
			final int max = m_AudioManager.getStreamMaxVolume(stream);
			// Clamps to 0..1 and then scales; e.g. 0.4 with max 15 gives 6, and 1.3 gives 15.
			// Flags 0 means no system volume UI is shown.
			final int target = Math.round(max * Math.min(Math.max(value, 0), 1));
			m_AudioManager.setStreamVolume(stream, target, 0);
		}

		// Each slide restarts the hide timer, so the popup stays open while the user is dragging.
		setAutoHideVolumePopupTimer();
	}

	public void onSystemVolumeChanged()
	{
		// Skipped while the user is sliding so polling doesn't pull the slider back under the
		// finger; any outside change, such as hardware keys, updates the slider and keeps the
		// popup open.
		if(m_VolumeControl != null && !m_VolumeControl.isSliding())
		{
			final float cur = getAudioVolume();

			if(m_VolumeControl.getValue() != cur)
			{
				m_VolumeControl.setValue(cur);

				setAutoHideVolumePopupTimer();
			}
		}
	}

	protected Point getClosedCaptionPopupLocation()
	{
		// The fallback size applies only when no tablet popup exists.
		int width = 75;
		int height = 200;

		if(m_ClosedCaptionPopup != null)
		{
			width = m_ClosedCaptionPopup.getWidth();
			height = m_ClosedCaptionPopup.getHeight();
		}

		// E.g. screen 1280x800 with popup 300x400, unshrunk: x = 1280 - 300 - 64 = 916, y = 200.
		return new Point(
				m_Shrunk ? (Screen.width() - width) / 2 : Screen.width() - width - Screen.width() / 20,	// if shrunk, position the panel at the center 
				(Screen.height() - height) / 2
				);
	}

	/**
	 * Every callback posts its button updates to the UI thread rather than touching views on the
	 * calling thread.
	 */
	protected class PlayerControlListener extends PlayerControlBaseListener
	{
		@Override
		public void onMovieStreamingStarted()
		{
			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.enableCommandButtons();
			}});
		}

		@Override
		public void onStreamFlushed()
		{
			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.enableCommandButtons();
			}});
		}

		@Override
		public void onStatusChanged()
		{
			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.updatePlayButton();
			}});
		}

		@Override
		public void onRemoteStatusChanged()
		{
			// Keeps the base listener's handling before refreshing the remote button.
			super.onRemoteStatusChanged();

			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.enableRemotePlayersButton();
			}});
		}
	}

	/**
	 * Start, slide and end all write the sliding value to the system volume, so the volume follows
	 * the drag; a cancel leaves the last value set.
	 */
	protected class VolumeControlListener implements VolumeControl.Listener
	{
		@Override
		public void volumeControlDidStartSliding(VolumeControl progressControl)
		{
			MainPlayerControlBar.this.setAudioVolume(progressControl.getSlidingValue());
		}

		@Override
		public void volumeControlDidSlide(VolumeControl progressControl)
		{
			MainPlayerControlBar.this.setAudioVolume(progressControl.getSlidingValue());
		}

		@Override
		public void volumeControlDidEndSliding(VolumeControl progressControl)
		{
			MainPlayerControlBar.this.setAudioVolume(progressControl.getSlidingValue());
		}

		@Override
		public void volumeControlDidCancelSliding(VolumeControl progressControl)
		{
		}
	}

	/**
	 * Registered in activate and removed in deactivate; each completion refreshes the remote icon
	 * on the UI thread.
	 */
	protected Remote.Listener m_RemoteListener = new Remote.Listener()
	{
		@Override
		public void onComplete()
		{
			Utils.runOnUiThread(MainPlayerControlBar.this, new Runnable(){@Override public void run() {
				MainPlayerControlBar.this.updateRemoteIcon();
			}});
		}
	};
}
