/*
 * Holds the content item shown in a player bar and listens to the player control while the bar is
 * active. activate registers m_SherbetPlayerListener and deactivate removes it. Its callbacks post
 * work to the UI thread: connecting to or disconnecting from a TV clears the source, and heartbeat
 * or parental changes refresh the display. Refreshing goes through updateContentData, which is
 * empty here and left for subclasses to fill in.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.view.MotionEvent;

import com.galdemex.sherbet.data.BarkerChannel;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Utils;

public class MainPlayerBar extends ContentBar
{
	protected ContentItem m_ContentSource = null;
	
	/**
	 * Stays null unless a subclass assigns it, in which case activate and deactivate skip
	 * registration.
	 */
	protected SherbetPlayerControl.Listener m_SherbetPlayerListener = null;
	protected class PlayerControlBaseListener extends SherbetPlayerControl.Listener
	{
		public void onRemoteStatusChanged() 
		{
			int eventStatus = SherbetPlayerControl.getInstance().getRemoteEventStatus();
			// Connecting to and disconnecting from a TV drop the current content source
			if (eventStatus == SherbetPlayerControl.RemoveEventStatus.ConnectedToTv ||
				eventStatus == SherbetPlayerControl.RemoveEventStatus.DisconnectedFromTv)
			{
				// The reset is posted through Utils.runOnUiThread, because setContentSource
				// triggers a refresh of this view.
				Utils.runOnUiThread(MainPlayerBar.this, new Runnable()
				{
					@Override public void run() 
					{
						setContentSource(null);
					}
				});
			}
		}
		
		public void onHeartbeatStatusChanged() 
		{
			Utils.runOnUiThread(MainPlayerBar.this, new Runnable()
			{
				@Override public void run() 
				{
					updateContentData();
				}
			});
		}
		
		public void onParentalStatusChanged() 
		{
			Utils.runOnUiThread(MainPlayerBar.this, new Runnable()
			{
				@Override public void run() 
				{
					updateContentData();
				}
			});
		}
	}
	
	public MainPlayerBar(Context context) { super(context); }
    
    @Override
    public void activate()
    {
    	super.activate();

        if (m_SherbetPlayerListener != null && SherbetPlayerControl.getInstance() != null) 
        	SherbetPlayerControl.getInstance().addListener(m_SherbetPlayerListener);
    }

    @Override
    public void deactivate()
    {
    	super.deactivate();
    	
    	if (m_SherbetPlayerListener != null && SherbetPlayerControl.getInstance() != null) 
    		SherbetPlayerControl.getInstance().removeListener(m_SherbetPlayerListener);
    }

	/**
	 * Drops the source without calling updateContentData, unlike setContentSource(null).
	 */
	public void clear() { m_ContentSource = null; }
	
	/**
	 * Returns true for every event, so the bar consumes all touches.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) { return true; }
	
	public ContentItem getContentSource() { return m_ContentSource; }
	/**
	 * Every call refreshes the display, including one with null.
	 */
	public void setContentSource(ContentItem contentSource) 
	{ 
		m_ContentSource = contentSource; 
		updateContentData();
	}
	
	protected void updateContentData()
	{
	}
	
	/**
	 * Returns false when no source is set or the source has no channel.
	 */
	public boolean isPlayingBarker()
	{
		Channel channel = null;
		if (m_ContentSource != null)
		{
			channel = m_ContentSource.getChannel();
		}
		
		return (channel != null && (channel instanceof BarkerChannel));
	}

}
