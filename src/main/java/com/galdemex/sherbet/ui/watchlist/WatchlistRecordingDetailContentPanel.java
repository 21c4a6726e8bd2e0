/*
 * Detail panel for one recorded program, feeding the DetailContentPanel getters from the
 * Recording, its channel and a RecordingDetail loaded on activation. activate registers a data
 * listener, starts the detail request and reads the resume position. The request builds the
 * RecordingDetail in onPostExecute and stores it as listener data, and onComplete picks it up, or
 * falls back to a detail built from the recording alone, then calls buildContentData. Until then
 * most getters return null, false or 0. deactivate unregisters the listener and cancels a pending
 * request.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.RecordingDetail;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.shared.DetailContentPanel;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class WatchlistRecordingDetailContentPanel extends DetailContentPanel {
	public Recording m_Recording = null;
	public Channel m_RecordingChannel = null;
	public RecordingDetail m_RecordingDetail = null;
	public Thumbnail m_RecordingThumbnail = null;	
	public ContentRequest m_RecordingDetailRequest = null;
	
	/**
	 * Closes this panel when a recordings update no longer contains this recording's id.
	 */
	private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
		@Override public void onRecordingsUpdated() {
			Recording recording = SherbetData.getInstance().getRecordings().recordingWithId(m_Recording.recording_id());
			if (recording == null) {
				popContentPanel();
			}
		}
	};
	
	public WatchlistRecordingDetailContentPanel(Context context, Recording recording) {
		super(context);
		m_PlayType = ContentItem.PlayType.WATCHLIST;
		m_Recording = recording;
		m_RecordingChannel = ((m_Recording != null) ? m_Recording.getChannel() : null);
	}
	
	@Override protected ContentItem getContentItem() {
		return m_RecordingDetail;
	}
	
	@Override protected Channel getContentChannel() {
		return m_RecordingChannel;
	}
	
	@Override protected boolean isChannelRestricted() {
		return ((m_RecordingChannel != null) ? m_RecordingChannel.channelRestricted() : false );
	}
	
	/**
	 * These fixed flags mark the content as a recording, never airing or on demand.
	 */
	@Override protected boolean isAiring() {
		return false;
	}
	
	@Override protected boolean isRecording() {
		return true;
	}
	
	@Override protected boolean isVOD() {
		return false;
	}
	
	@Override protected boolean isMovie() {
		return ((m_Recording != null) ? m_Recording.is_movie() : false );
	}
	
	@Override protected ScheduleItem getScheduleItem() {
		return null;
	}
	
	@Override protected Recording getRecording() {
		return m_Recording;
	}
	
	@Override protected String getFranchiseGuid() {
		return ((m_Recording != null) ? m_Recording.franchise_guid() : null);
	}
	
	@Override protected String getScheduleGuid() {
		return ((m_Recording != null) ? m_Recording.guid() : null);
	}
	
	@Override protected String getTitle() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.title() : null);
	}
	
	@Override protected int getTimeStatusColor() {
		return ((m_RecordingDetail != null) ? Utils.recordingTimeStatusColor(m_RecordingDetail.getTimeStatus(m_RecordingChannel)) : 0);
	}
	
	@Override protected int[] getGradientColors() {
		return Utils.recordingGradientColors();
	}
	
	@Override protected Date getStartTime() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.start_date_time() : null);
	}
	
	@Override protected long getDuration() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.duration() : 0);
	}
	
	@Override protected boolean isNewEpisode() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.new_episode() : false);
	}
	
	@Override protected boolean isLive() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.is_live() : false);
	}
	
	@Override protected String getReleaseYear() {
		return null;
	}
	
	@Override protected String getInfoTitle() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.getEpisodeSeasonString() : null);
	}
	
	@Override protected String getInfoChannel() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.getChannelString() : null);
	}
	
	@Override protected String getRating() {
		// TV rating is preferred; MPAA rating is used only when there is no TV rating.
		return ((m_RecordingDetail != null) ? ((m_RecordingDetail.tv_rating() != null) ? m_RecordingDetail.tv_rating() :  m_RecordingDetail.mpaa_rating()) : null);
	}
	
	@Override protected boolean hasCC() {
		return false;
	}
	
	@Override protected String getSurround() {
		return null;
	}
	
	@Override protected String getRTScore() {
		return null;
	}
	
	@Override protected String getRTFreshness() {
		return null;
	}
	
	@Override protected String getStudio() {
		return null;
	}
	
	@Override protected String getEpisodeTitleEx() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.getEpisodeTitleEx() : null);
	}
	
	@Override protected String getShortDescripion() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.program_description() : null);
	}
	
	@Override protected String getLongDescripion() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.description() : null);
	}
	
	@Override protected int	getStarRatingCount() {
		return 4;
	}
	
	@Override protected float getStarRatingValue() {
		// Quality is scaled to a fraction of the four-star maximum, so a quality of 3 gives 0.75.
		return ((m_RecordingDetail != null) ? ((float)m_RecordingDetail.quality() / (float)getStarRatingCount()) : 0);
	}
	
	@Override protected Thumbnail getThumbnail(){
		return m_RecordingThumbnail;
	}
	
	@Override protected ArrayList<String> getGenresList(){
		return ((m_RecordingDetail != null) ? m_RecordingDetail.genres() : null);
	}
	
	@Override protected ArrayList<String>	getCastList() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.cast() :  null);
	}
	
	@Override protected ArrayList<String> getDirecotorsList() {
		return ((m_RecordingDetail != null) ? m_RecordingDetail.directors() : null);
	}
	
	@Override protected ArrayList<FolderAsset> getRecommendationsList() {
		return null;
	}
	
	@Override public void activate() {
		super.activate();
		
		SherbetData.getInstance().addListener(sherbetDataListener);
		m_RecordingDetailRequest = new ContentRequest(m_Recording.recordingDetailUrl(), new ContentRequest.Listener() {
			@Override public void onPostExecute(ContentRequest request) {
				// Both callbacks lock the panel, so building the detail here and reading it in
				// onComplete never overlap.
				synchronized (WatchlistRecordingDetailContentPanel.this) {
					RecordingDetail recordingDetail = new RecordingDetail(m_Recording, request.getObjectResponse());
					request.setListenerData(recordingDetail);
				}
			}
			
			@Override public void onComplete(ContentRequest request) {
				m_RecordingDetailRequest = null;
				synchronized (WatchlistRecordingDetailContentPanel.this) {
					try {
						// A missing or wrong-typed listener value leaves m_RecordingDetail as it
						// was, and the fallback below covers null.
						m_RecordingDetail = (RecordingDetail)request.getListenerData();
					}
					catch (Exception e) {
					}
					// Falls back to a detail built from the recording alone, so the getters and
					// thumbnail step always have an object.
					if (m_RecordingDetail == null) {
						m_RecordingDetail = new RecordingDetail(m_Recording);
					}
					// A thumbnail is made only when the detail has an image URL.
					m_RecordingThumbnail = ((m_RecordingDetail.image_url() != null) ? new Thumbnail(m_RecordingDetail.image_url()) : null);
					buildContentData();
				}
			}
		});
		// Progress is shown before the request starts; buildContentData hides it when the detail
		// arrives.
		setProgress(true);
		m_RecordingDetailRequest.execute();
		// The resume position is read only when the recording's time status is -1; any other
		// status leaves m_ResumePosition unchanged.
		if (m_Recording.getTimeStatus(m_RecordingChannel) == -1) {
			m_ResumePosition = SherbetData.getInstance().getResumes().get(m_Recording);
		}
	}
	
	@Override public void deactivate() {
		super.deactivate();
		SherbetData.getInstance().removeListener(sherbetDataListener);
		// onComplete also clears this field, so a non-null value means the request is still
		// pending and is cancelled here.
		if (m_RecordingDetailRequest != null) {
			m_RecordingDetailRequest.cancel(false);
			m_RecordingDetailRequest = null;
		}
	}
	
	/**
	 * Hides the progress indicator before building the content from the loaded detail.
	 */
	private void buildContentData() {
		setProgress(false);
		buildContent();
	}
}
