package com.galdemex.sherbet.data;

import com.galdemex.sherbet.data.search.SearchRecordingItem;
import com.galdemex.sherbet.utils.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * A recording in the user's list, built from server JSON, from a search item or by copying another
 * recording; every constructor ends with the item type set to RECORDING.
 */
public class Recording extends ContentItem {

	protected String m_s_program_description;
	protected String m_s_description;
	protected String m_s_franchise_guid;
	protected String m_s_tms_id;
	protected String m_s_connector_id;
	protected String m_s_episode_title;
	protected int    m_i_episode_number;
	protected int    m_i_episode_season;
	protected Date   m_d_orig_air_date;
	protected boolean m_b_new_episode;
	protected boolean m_b_deletable;
	protected Date   m_d_start_date_time;
	protected Date   m_d_end_date_time;
	protected String m_s_image;
	protected String m_s_channel_name;

    /**
     * Existing (-1) covers recordings that have started or ended, and also those with no start
     * time; Upcoming (1) is used only while the current time is strictly before the start.
     */
    public class TimeStatus  {
        public static final int Existing = -1;
        public static final int Upcoming = 1;
    }

    public Recording()  {
        super();
        m_ItemType = ItemType.RECORDING;
    }

	public Recording(JSONObject jsonObject)  {
        super();
		load(jsonObject);
        m_ItemType = ItemType.RECORDING;
	}
	
	public Recording(SearchRecordingItem searchItem) {
        super();
		load(searchItem);
        m_ItemType = ItemType.RECORDING;
	}
    
    /**
     * Shallow copy: the Date fields are shared with the source, so mutating a date on one
     * recording changes it on both.
     */
    public Recording(Recording recording) {
        super(recording);
        m_s_program_description = recording.m_s_program_description;
        m_s_description = recording.m_s_description;
        m_s_franchise_guid = recording.m_s_franchise_guid;
        m_s_tms_id = recording.m_s_tms_id;
        m_s_connector_id = recording.m_s_connector_id;
        m_s_episode_title = recording.m_s_episode_title;
        m_i_episode_number = recording.m_i_episode_number;
        m_i_episode_season = recording.m_i_episode_season;
        m_d_orig_air_date = recording.m_d_orig_air_date;
        m_b_new_episode = recording.m_b_new_episode;
        m_b_deletable = recording.m_b_deletable;
        m_d_start_date_time = recording.m_d_start_date_time;
        m_d_end_date_time = recording.m_d_end_date_time;
        m_s_image = recording.m_s_image;
        m_s_channel_name = recording.m_s_channel_name;
    }
	
	@Override
	public String resumeType() {
		return "recording";
	}

	/**
	 * Each key is read in its own try, so a missing or malformed key leaves only that field
	 * unchanged (null, 0 or false on a new object) and the remaining keys still load.
	 */
	public void load(JSONObject jsonObject) {
		// Title
		try { m_title = Utils.jsonString(jsonObject, "program_title"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
		// Description
		try { m_s_program_description = Utils.jsonString(jsonObject, "program_description"); } catch (Exception e) { Utils.LogToSystem(e); } 

        // Long Description
        try { m_s_description = Utils.jsonString(jsonObject, "description"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
		// Url
		try { m_qvt_url = Utils.jsonString(jsonObject, "qvt_url"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
		// Guid
		try { m_guid = Utils.jsonString(jsonObject, "guid"); } catch (Exception e) { Utils.LogToSystem(e); } 
				
		// Franchise Guid
		try { m_s_franchise_guid = Utils.jsonString(jsonObject, "franchise_guid"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
		// TMS ID
		try { m_s_tms_id = Utils.jsonString(jsonObject, "tms_id"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// Connector ID
		try { m_s_connector_id = Utils.jsonString(jsonObject, "connector_id"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// Episode Title
		try { m_s_episode_title = Utils.jsonString(jsonObject, "episode_title"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
		// Episode Number
		try { m_i_episode_number = Utils.jsonInt(jsonObject, "episode_number"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// Episode Season
		try { m_i_episode_season = Utils.jsonInt(jsonObject, "episode_season"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// Original Airdate
		try { m_d_orig_air_date = Utils.jsonISODate(jsonObject, "orig_air_date"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// New Episode
		try { m_b_new_episode = Utils.jsonBoolean(jsonObject, "new_episode"); } catch (Exception e) { Utils.LogToSystem(e); } 

        // Is Deletable
        try { m_b_deletable = Utils.jsonBoolean(jsonObject, "deletable"); } catch (Exception e) { Utils.LogToSystem(e); } 
        
        // Start Date Time
        try { m_d_start_date_time = Utils.jsonISODate(jsonObject, "start_date_time"); } catch (Exception e) { Utils.LogToSystem(e); } 

        // End Date Time
        try { m_d_end_date_time = Utils.jsonISODate(jsonObject, "end_date_time"); } catch (Exception e) { Utils.LogToSystem(e); } 
		
        // Image URL
        try { m_s_image = Utils.jsonString(jsonObject, "image"); } catch (Exception e) { Utils.LogToSystem(e); } 

		// Channel
		try { m_prg_svc_id = Utils.jsonInt(jsonObject, "prg_svc_id"); } catch (Exception e) { Utils.LogToSystem(e); }
		try { m_callsign = Utils.jsonString(jsonObject, "call_sign"); } catch (Exception e) { Utils.LogToSystem(e); }
        try { m_s_channel_name = Utils.jsonString(jsonObject, "channel_name"); } catch (Exception e) { Utils.LogToSystem(e); }
		
        // Recording rule and recording ids
		try { m_recording_rule_id = Utils.jsonInt(jsonObject, "recording_rule_id"); } catch (Exception e) { Utils.LogToSystem(e); }
		// The recording's own id comes from the plain "id" key.
		try { m_recording_id = Utils.jsonInt(jsonObject, "id"); } catch (Exception e) { Utils.LogToSystem(e); }
	}
	
	/**
	 * The search item supplies no tms_id, connector_id or deletable flag, so those fields keep
	 * their current values.
	 */
	public void load(SearchRecordingItem searchItem) {
		// Title
		m_title = searchItem.title();
		
		// Description
		m_s_program_description = searchItem.briefDescription();

        // Long Description
        m_s_description = searchItem.longDescription();
		
		// Url
		m_qvt_url = searchItem.qvt_url();
		
		// Guid
		m_guid = searchItem.guid();
				
		// Franchise Guid
		m_s_franchise_guid = searchItem.franchise_guid();

        // Episode Title
        m_s_episode_title = searchItem.episode_title();
		
        // Episode Number
        m_i_episode_number = searchItem.episode_number();

		// Episode Season
		m_i_episode_season = searchItem.episode_season();

		// Original Airdate
		m_d_orig_air_date = searchItem.orig_air_date();

		// New Episode
		m_b_new_episode = searchItem.new_episode();

        // Start Date Time
        m_d_start_date_time = searchItem.start_date_time();
        
        // End Date Time
        m_d_end_date_time = searchItem.end_date_time();

        // Image
        m_s_image = searchItem.imageUrl();

        // Channel
        m_prg_svc_id = searchItem.prg_svc_id();
        m_callsign = searchItem.callsign();
        Channel channel = getChannel();
        // Null when no channel is found; getChannelString then falls back to the call sign.
        m_s_channel_name = (channel != null) ? channel.title() : null;
        
        // Recording rule and recording ids
		m_recording_rule_id = searchItem.recording_rule_id();
		m_recording_id = searchItem.recording_id();
	}

	/**
	 * Gets the program_description of the recording
	 * @return program_description of the recording
	 */
	public String program_description() { return m_s_program_description; } 

    /**
     * Gets the description of the recording
     * 
     * @return description of the recording
     */
    public String description() { return m_s_description; } 

	/**
	 * Gets the franchise_guid of the recording
	 * @return franchise_guid of the recording
	 */
	public String franchise_guid() { return m_s_franchise_guid; } 

	/**
	 * Gets the tms_id of the recording
	 * @return tms_id of the recording
	 */
	public String tms_id() { return m_s_tms_id; }

    /**
     * Gets the connector_id of the recording
     * @return connector_id of the recording
     */
    public String connector_id() { return m_s_connector_id; }

    /**
     * Gets the episode_title of the recording
     * @return episode_title of the recording
     */
    public String episode_title() { return m_s_episode_title; }

    /**
     * Gets the episode_number of the recording
     * @return episode_number of the recording
     */
    public int episode_number() { return m_i_episode_number; } 

    /**
     * Gets the episode_season of the recording
     * @return episode_season of the recording
     */
    public int episode_season() { return m_i_episode_season; } 
    
    /**
     * Gets the orig_air_date of the recording
     * @return orig_air_date of the recording
     */
    public Date orig_air_date() { return m_d_orig_air_date; } 

    /**
     * Gets the new_episode of the recording
     * @return new_episode of the recording
     */
    public boolean new_episode() { return m_b_new_episode; } 

    /**
     * Gets the deletable flag of the recording
     * @return deletable flag of the recording
     */
    public boolean deletable() { return m_b_deletable; } 
    
    /**
     * Gets the start_date_time of the recording
     * @return start_date_time of the recording
     */
    public Date start_date_time() { return m_d_start_date_time; }

    /**
     * Gets the end_date_time of the recording
     * @return end_date_time of the recording
     */
    public Date end_date_time() { return m_d_end_date_time; }
    
    /**
     * Gets the duration of the recording in seconds
     * @return duration of the recording in seconds
     */
    public long duration() { 
    	
    	// Integer division drops the sub-second remainder; e.g. a span of 1,800,999 ms gives 1800.
    	// Throws NullPointerException if either date is null.
    	return (m_d_end_date_time.getTime() - m_d_start_date_time.getTime()) / 1000;
    }
    
    /**  
     *  Gets the url of the image for the recording
     * @return url of the image for the recording
     */
    public String image_url() { return m_s_image; }

    /**  
     *  Gets the the channel that the recording is on
     * @return channel that the recording is on
     */
    public String channel_name() { return m_s_channel_name; }

    /**
     * Evaluates whether the recording is a movie
     * 
     * @return boolean indicating if the recording is a movie
     */
    public boolean is_movie() { 
    	boolean is_movie = false;
    	
    	// A null connector id counts as not a movie; the "MV" prefix match is case-sensitive.
    	if (m_s_connector_id != null) {
    		is_movie = m_s_connector_id.startsWith("MV");
    	}
    	
    	return is_movie; 
    }
    
    /**
     * The comparison is strict, so a start time equal to currentDate is Existing. currentDate must
     * not be null whenever a start time is set.
     */
    public int getTimeStatus(Date currentDate) {
    	
    	int time_status = TimeStatus.Existing;
    	
    	if (m_d_start_date_time != null) {
        	if (currentDate.before(m_d_start_date_time)) {
        		time_status = TimeStatus.Upcoming;
        	}
    	}

		return time_status;
    }
    
    /**
     * Uses the channel's notion of the current time when a channel is given, otherwise the device
     * clock.
     */
    public int getTimeStatus(Channel channel) {
    	Date current_date_time;
    	
		if (channel != null) {
			current_date_time = channel.getCurrentDateTime();
		} else {
			current_date_time = new Date();
		}
		
		return getTimeStatus(current_date_time);
    }

    public int getTimeStatus() {
        return getTimeStatus(getChannel());
    }
    
    public String getEpisodeSeasonString() {
    	return Utils.formatEpisodeSeason(m_i_episode_season, m_i_episode_number);
    }

    public String getChannelString() {
    	String channel_string = m_s_channel_name;
    	
    	// May still return null if both the channel name and the call sign are null.
    	if (channel_string == null) {
    		channel_string = m_callsign;
    	}
    	
    	return channel_string;
    }

    public String getEpisodeTitleEx() {
    	return Utils.formatEpisodeTitle(m_s_episode_title, m_i_episode_season, m_i_episode_number, m_d_orig_air_date, m_d_start_date_time);
    }
    
    public String recordingUrl() {
    	return recordingUrl(m_recording_id);
    }

    public String recordingRuleUrl() {
    	return recordingRuleUrl(m_recording_rule_id);
    }
    
    public String recordingDetailUrl() {
    	return recordingDetailUrl(guid());
    }
    
	/**
	 * The id is inserted as a decimal number; the same path is built by
	 * RecordingRule.recordingRuleUrl.
	 */
	public static String recordingUrl(int recording_id) {
		return SherbetData.getInstance().makeServerUrl(String.format("/v3/user/recordings/%d.json", recording_id));
	}
    
	public static String recordingRuleUrl(int recording_rule_id) {
		return SherbetData.getInstance().makeServerUrl(String.format("/v3/user/recording_rules/%d.json", recording_rule_id));
	}
    
	public static String recordingDetailUrl(String schedule_guid) {
		return String.format("%s/cms/publish3/asset/info/%s.json", SherbetData.getInstance().getCMSUrl(), schedule_guid);
	}
    
    /**
     * Null recordings and recordings without a start time compare equal to each other and sort
     * before dated ones.
     */
    public static Comparator<Recording> cmpByDateAsc = new Comparator<Recording>() {
        @Override
        public int compare(final Recording object1, final Recording object2) {
            Date date1 = null;
            if (object1 != null) {
                date1 = object1.start_date_time();
            }
            
            Date date2 = null;
            if (object2 != null) {
            	date2 = object2.start_date_time();
            }
            
            int result = 0;
            if ((date1 != null) && (date2 != null)) {
            	result = date1.compareTo(date2);
            } else {
            	if (date1 != null) {
            		result = 1;
            	} else if (date2 != null) {
            		result = -1;
            	}
            }
            
            return result;
        }
    };

    /**
     * Reverse of cmpByDateAsc for dated items; undated or null recordings sort last.
     */
    public static Comparator<Recording> cmpByDateDesc = new Comparator<Recording>() {
        @Override
        public int compare(final Recording object1, final Recording object2) {
            Date date1 = null;
            if (object1 != null) {
                date1 = object1.start_date_time();
            }
            
            Date date2 = null;
            if (object2 != null) {
            	date2 = object2.start_date_time();
            }
            
            int result = 0;
            if ((date1 != null) && (date2 != null)) {
            	result = date2.compareTo(date1);
            } else {
            	if (date1 != null) {
            		result = -1;
            	} else if (date2 != null) {
            		result = 1;
            	}
            }
            
            return result;
        }
    };

    /**
     * Case-sensitive lexicographic order; null recordings or null franchise guids sort first.
     */
    public static Comparator<Recording> cmpByFranchiseGuidAsc = new Comparator<Recording>() {
        @Override
        public int compare(final Recording object1, final Recording object2) {
            String franchise_guid1 = null;
            if (object1 != null) {
            	franchise_guid1 = object1.franchise_guid();
            }
            
            String franchise_guid2 = null;
            if (object2 != null) {
            	franchise_guid2 = object2.franchise_guid();
            }
            
            int result = 0;
            if ((franchise_guid1 != null) && (franchise_guid2 != null)) {
            	result = franchise_guid1.compareTo(franchise_guid2);
            } else {
            	if (franchise_guid1 != null) {
            		result = 1;
            	} else if (franchise_guid2 != null) {
            		result = -1;
            	}
            }
            
            return result;
        }
    };

}
