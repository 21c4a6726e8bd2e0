/*
 * Detail panel for one linear schedule item, filling the shared detail layout from data loaded on
 * activation. The constructor keeps the schedule item and its channel. activate shows progress,
 * may look up a resume position, and sends a request to the item's detail URL. When that request
 * completes, the response is wrapped in a ScheduleItemDetail and the content is built. Most
 * getters read that detail object and return null, 0 or false until then, while the movie flag,
 * recording and guids come straight from the schedule item. deactivate cancels a request still
 * pending.
 */
package com.galdemex.sherbet.ui.guide;

import android.content.Context;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.ScheduleItemDetail;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.shared.DetailContentPanel;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class ProgramDetailContentPanel extends DetailContentPanel {
	
    /**
     * Schedule item given to the constructor; source of the detail URL, the guids and the resume
     * lookup.
     */
    public ScheduleItem      m_ScheduleItem = null;
	public Channel           m_ScheduleItemChannel = null;
    /**
     * Null until the detail request completes; most getters below depend on it.
     */
    public ScheduleItemDetail m_ScheduleItemDetail = null;
    /**
     * Non-null only while the detail request is in flight.
     */
    public ContentRequest      m_ScheduleDetailRequest = null;
    
	public ProgramDetailContentPanel(Context context, ScheduleItem scheduleItem) {
		super(context);
		m_PlayType = ContentItem.PlayType.LINEAR;
		m_ScheduleItem = scheduleItem;
		// The channel is read once here and reused for the restriction check and for time status.
		m_ScheduleItemChannel = (m_ScheduleItem != null ? m_ScheduleItem.getChannel() : null);
	}

    protected ContentItem getContentItem() {
    	return m_ScheduleItemDetail;
    }

	protected Channel getContentChannel() {
	    return m_ScheduleItemChannel;
	}

	protected boolean isChannelRestricted() {
		return (m_ScheduleItemChannel != null ? m_ScheduleItemChannel.channelRestricted() : false);
	}

	/**
	 * Fixed flags: this panel always reports an airing item that is neither a recording nor VOD.
	 */
	protected boolean isAiring() {
		return true;
	}

	protected boolean isRecording() {
		return false;
	}

	protected boolean isVOD() {
		return false;
	}

	protected boolean isMovie() {
		return (m_ScheduleItem != null ? m_ScheduleItem.is_movie() : false);
	}

	protected ScheduleItem getScheduleItem() {
		// Returns the loaded detail, which is itself a ScheduleItem, so this is null before
		// loading even though m_ScheduleItem is already set.
		return m_ScheduleItemDetail;
	}

	protected Recording getRecording() {
		// The recording is looked up by schedule guid on each call, so it reflects the current
		// recordings list.
		return (m_ScheduleItem != null ? SherbetData.getInstance().getRecordings().recordingWithScheduleGuid(m_ScheduleItem.guid()) : null);
	}

	protected String getFranchiseGuid() {
		return (m_ScheduleItem != null ? m_ScheduleItem.franchise_guid() : null);
	}

	protected String getScheduleGuid() {
		return (m_ScheduleItem != null ? m_ScheduleItem.guid() : null);
	}

	protected String getTitle() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.title() : null);
	}

	protected int getTimeStatusColor() {
		return (m_ScheduleItemDetail != null ? Utils.scheduleTimeStatusColor(m_ScheduleItemDetail.getTimeStatus(m_ScheduleItemChannel)) : 0);
	}

	protected int[] getGradientColors() {
		return Utils.scheduleGradientColors();
	}
	
	protected Date getStartTime() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.startTime() : null);
	}

	protected long getDuration() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.duration() : 0);
	}

	protected boolean isNewEpisode() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.new_episode() : false);
	}

	protected boolean isLive() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.is_live() : false);
	}

	protected String getReleaseYear() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.releaseYear() : null);
	}

	protected String getInfoTitle() {
		return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.getEpisodeSeasonString() : null);
	}

	protected String getInfoChannel() {
	    return (m_ScheduleItemDetail != null ? m_ScheduleItemDetail.getChannelString() : null);
	}

	protected String getRating() {
	    // The TV rating takes precedence; the MPAA rating is used only when the TV rating is null.
	    return (m_ScheduleItemDetail != null ? (m_ScheduleItemDetail.tv_rating() != null ? m_ScheduleItemDetail.tv_rating() : m_ScheduleItemDetail.mpaa_rating()) : null);
	}

	protected boolean hasCC() {
		return false;
	}

	protected String getSurround() {
		return null;
	}

	protected String getRTScore() {
		return null;
	}

	protected String getRTFreshness() {
		return null;
	}

	protected String getEpisodeTitleEx() {
	    return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.getEpisodeTitleEx() : null);
	}

	protected String getShortDescripion() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.short_description() : null);
	}

	protected int getStarRatingCount() {
		return 4;
	}

	protected float getStarRatingValue() {
	    // Quality is scaled by the four-star count; for example, quality 3 gives 3/4 = 0.75.
	    return (m_ScheduleItemDetail != null ? ((float)m_ScheduleItemDetail.quality()/(float)getStarRatingCount()) : 0.0f);
	}

	protected String getLongDescripion() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.description() : null);
	}

	protected String getStudio() {
	    return null;
	}

	protected Thumbnail getThumbnail() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.thumbnail() : null);
	}

	protected ArrayList<String> getGenresList() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.genres() : null);
	}

	protected ArrayList<String> getCastList() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.cast() : null);
	}

	protected ArrayList<String> getDirecotorsList() {
		return (m_ScheduleItemDetail != null ?  m_ScheduleItemDetail.directors() : null);
	}

	protected ArrayList<FolderAsset> getRecommendationsList() {
	    return null;
	}
	
	// Activation Events
	public void activate() {
		super.activate();

		// The request is created first and executed last, so progress and the resume position are
		// already set before it runs.
		m_ScheduleDetailRequest = new ContentRequest(m_ScheduleItem.detailUrl(), new ContentRequest.Listener() {
			public void onComplete(ContentRequest contentRequest) {
			    // Clearing the field first means a later deactivate finds nothing to cancel for a
			    // finished request.
			    m_ScheduleDetailRequest = null;
		        m_ScheduleItemDetail = new ScheduleItemDetail(m_ScheduleItem, contentRequest.getObjectResponse());
		        buildContentData();
			}
		});
		
		setProgress(true);
		
		// The resume position is fetched only when the item's time status on this channel is below
		// 1.
		if(m_ScheduleItem.getTimeStatus(m_ScheduleItemChannel) < 1)
			m_ResumePosition = SherbetData.getInstance().getResumes().get(m_ScheduleItem);
		m_ScheduleDetailRequest.execute();
	}

	public void deactivate() {
	    super.deactivate();
	    
		if(m_ScheduleDetailRequest != null) {
			// A request still pending at deactivation is cancelled and the field is cleared; the
			// next activate creates a fresh request.
			m_ScheduleDetailRequest.cancel(false);
			m_ScheduleDetailRequest = null;
		}
	}
	
	private void buildContentData() {
        // Without a detail object, progress stays shown and no content is built.
        if(m_ScheduleItemDetail != null) {
    		setProgress(false);
    	    buildContent();
		}
	}
}
