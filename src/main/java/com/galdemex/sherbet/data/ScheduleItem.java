/*
 * Represents one airing of a program on a channel, adding start and end times, episode metadata
 * and channel identity to ContentItem. It is filled from a schedule JSON entry, a franchise asset,
 * a search result or another item, and its channel fields come from channel JSON or another item.
 * The JSON loaders read each field on its own, so a missing or malformed field keeps its previous
 * value. Time status, elapsed time and rewind type are judged against the channel's clock when a
 * channel is found, otherwise against the device clock.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.data.search.SearchAiringItem;
import com.galdemex.sherbet.utils.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleItem extends ContentItem {

    /**
     * Values returned by getTimeStatus.
     */
    public static class TimeStatus {
        public static final int Past     = -1;
        public static final int Current  =  0;
        public static final int Upcoming =  1;
    }

    /**
     * Values returned by getRewindPlayType.
     */
    public static class RewindPlayType {
        public static final int None = 0;
        public static final int Linear = 1;
        public static final int Primetime = 2;
    }

    /**
     * Orders by start time, ascending. An item with a null start sorts before any dated item, and
     * two null starts compare equal.
     */
    public static Comparator<ScheduleItem> ComparatorByDate = new Comparator<ScheduleItem>() {
        @Override public int compare(ScheduleItem item1, ScheduleItem item2) {
            Date item1Date = item1.startTime();
            Date item2Date = item2.startTime();
            return (item1Date != null && item2Date != null ? item1Date.compareTo(item2Date) : (item1Date != null ? +1 : (item2Date != null ? -1 : 0)));
        }
    };

	protected Date 			 m_d_end_date_time = null;
	protected int					m_i_asset_id = 0;
	protected boolean  			  m_b_adult = false;
	protected Thumbnail       m_thumbnail = null;
	protected String m_s_episode_title = null;
	protected int   m_i_episode_season = 0;
	protected int   m_i_episode_number = 0;
	protected String		  m_s_quals = null;
	protected boolean  	m_b_new_episode = false;
	protected boolean 	  m_b_primetime = false;
	protected String	m_s_connector_id = null;
	protected String m_s_franchise_guid = null;
	protected String m_s_short_description = null;
	protected String	 m_s_channel_title = null;
	
	public ScheduleItem() {
		init();
	}
	public ScheduleItem(JSONObject data) {
        init();
	    load(data);
	}
	public ScheduleItem(JSONObject data, JSONObject channelData) {
		init();
		load(data);
		loadChannelData(channelData);
	}
    public ScheduleItem(SearchAiringItem item) {
        init();
        loadSearchAiring(item);
    }
    /**
     * Copies field references, so both items share the same Date and Thumbnail objects.
     */
    public ScheduleItem(ScheduleItem item) {
    	super(item);
    	m_startDateTime = item.m_startDateTime;
    	m_d_end_date_time = item.m_d_end_date_time;
    	m_i_asset_id = item.m_i_asset_id;
    	m_b_adult = item.m_b_adult;
    	m_thumbnail = item.m_thumbnail;
    	m_s_short_description = item.m_s_short_description;
    	m_s_episode_title = item.m_s_episode_title;
    	m_i_episode_season = item.m_i_episode_season;
    	m_i_episode_number = item.m_i_episode_number;
    	m_ReleaseYear = item.m_ReleaseYear;
    	m_s_quals = item.m_s_quals;
    	m_b_new_episode = item.m_b_new_episode;
    	m_b_primetime = item.m_b_primetime;
    	m_s_connector_id = item.m_s_connector_id;
    	m_s_franchise_guid = item.m_s_franchise_guid;
    	m_s_channel_title = item.m_s_channel_title;
    }
    
    private void init() {
        m_ItemType = ItemType.AIRING;
        m_PlayType = PlayType.LINEAR;
    }
    
    /**
     * Every airing is saved under the LINEAR resume type, and Resumes.get falls back to RECORDING
     * for it.
     */
    @Override public String resumeType() {
        return "linear";
    }
    
    /**
     * The times are decimal strings of seconds. The fraction is dropped before converting to
     * milliseconds, so "90.7" becomes 90000 ms. A missing "metadata" object is logged and leaves
     * all metadata fields unchanged.
     */
    public void load(JSONObject data) {
        try { m_title = data.getString("title"); } catch (Exception e) { }
        try { m_qvt_url = data.getString("qvt_url"); } catch (Exception e) { }
        try { m_startDateTime = new Date(new Double(data.getString("schedule_start")).longValue() * 1000); } catch (Exception e) { }
        try { m_d_end_date_time = new Date(new Double(data.getString("schedule_stop")).longValue() * 1000); } catch (Exception e) { }
        try { m_guid = data.getString("external_id"); } catch (Exception e) { }
        try { m_i_asset_id = data.getInt("id"); } catch (Exception e) { }
        try { m_b_adult = data.getBoolean("adult"); } catch (Exception e) { }
        try { m_thumbnail = Thumbnail.fromData(data.getJSONObject("thumbnail")); } catch (Exception e) { }
        try {
        	JSONObject metadata = data.getJSONObject("metadata");
	        try { m_b_primetime = metadata.getBoolean("primetime"); } catch (Exception e) { }
	        try { m_ReleaseYear = metadata.getString("release_year"); } catch (Exception e) { }
	        try { m_s_quals = metadata.getString("quals"); } catch (Exception e) { }
	        try { m_b_new_episode = metadata.getBoolean("new_episode"); } catch (Exception e) { }
	        try { m_s_short_description = metadata.getString("short_description"); } catch (Exception e) { }
	        try { m_s_connector_id = metadata.getString("connector_id"); } catch (Exception e) { }
	        try { m_s_franchise_guid = metadata.getString("franchise_guid"); } catch (Exception e) { }
	        try { m_s_episode_title = metadata.getString("episode_title"); } catch (Exception e) { }
	        try { m_i_episode_season = metadata.getInt("episode_season"); } catch (Exception e) { }
	        try { m_i_episode_number = metadata.getInt("episode_number"); } catch (Exception e) { }
	        // A literal "null" string for the release year is turned into a real null.
	        if (m_ReleaseYear != null && m_ReleaseYear.equals("null")) m_ReleaseYear = null;
        } catch (Exception e) { Utils.LogToSystem(e); }
    }
    
    /**
     * optString gives "" and optInt gives 0 for absent keys. If "metadata" is missing,
     * getJSONObject throws after the title and id are set, so prg_svc_id and callsign keep their
     * old values.
     */
    public void loadChannelData(JSONObject channelData) {
    	try {
	    	m_s_channel_title = channelData.optString("title");
	    	m_move_channel_id = channelData.optInt("id");
	    	JSONObject channelMetadata = channelData.getJSONObject("metadata");
	        m_prg_svc_id = channelMetadata.optInt("prg_svc_id");
	        m_callsign = channelMetadata.optString("call_sign");
    	} catch (Exception e) { Utils.LogToSystem(e); }
    }
    /**
     * Copies only the four channel identity fields from the given item.
     */
    public void loadChannelData(ScheduleItem channelScheduleItem) {
    	m_prg_svc_id = channelScheduleItem.m_prg_svc_id;
    	m_move_channel_id = channelScheduleItem.m_move_channel_id;
    	m_callsign = channelScheduleItem.m_callsign;
    	m_s_channel_title = channelScheduleItem.m_s_channel_title;
    }
    
    /**
     * Only the first entry of "schedules" supplies the URL and times. The title is read before
     * that block and the guid after it, so both are set even when there are no schedules.
     */
    public void loadAiring(JSONObject data) {
        try { m_title = data.getString("title"); } catch (Exception e) { }
        try {
            JSONArray schedules = data.getJSONArray("schedules");
            JSONObject schedule = schedules.length() > 0 ? schedules.getJSONObject(0) : null;
            if (schedule != null) {
                try { m_qvt_url = schedule.getString("qvt_url"); } catch (Exception e) { }
                try { m_startDateTime = new Date(new Double(schedule.getString("schedule_start")).longValue() * 1000); } catch (Exception e) { }
                try { m_d_end_date_time = new Date(new Double(schedule.getString("schedule_stop")).longValue() * 1000); } catch (Exception e) { }
            }
        } catch (Exception e) { try { Utils.LogToSystem(e); } catch (Exception e2) { Utils.LogToSystem(e2); return; } }
        try { m_guid = data.getString("external_id"); } catch (Exception e) { }
    }
	
    /**
     * Asset id, adult and quals are reset to defaults because the search result does not carry
     * them. The channel is looked up by prg_svc_id when it is non-zero, otherwise by callsign.
     * With no match, the channel id is 0 and the channel title is null.
     */
    public void loadSearchAiring(SearchAiringItem item) {
        m_title = item.title();
        m_qvt_url = item.qvt_url();
        m_startDateTime = item.start_date_time();
        m_d_end_date_time = item.end_date_time();
        m_guid = item.guid();
        m_i_asset_id = 0;
        m_b_adult = false;
        m_thumbnail = new Thumbnail(item.imageUrl());
        m_s_short_description = item.briefDescription();
        m_s_episode_title = item.episode_title();
        m_i_episode_season = item.episode_season();
        m_i_episode_number = item.episode_number();
        m_b_new_episode = item.new_episode();
        m_b_primetime = item.primetime();
        m_ReleaseYear = item.releaseYear();
        m_s_quals = null;
        m_s_connector_id = item.connector_id();
        m_s_franchise_guid = item.franchise_guid();
        m_prg_svc_id = item.prg_svc_id();
        m_callsign = item.callsign();
        Channel channel = m_prg_svc_id != 0 ? SherbetData.getInstance().getChannels().channelWithPrgSvcId(m_prg_svc_id) : null;
        if (channel == null) {
        	channel = SherbetData.getInstance().getChannels().channelWithCallsign(m_callsign);
        }
        m_move_channel_id = (channel != null ? channel.move_channel_id() : 0);
        m_s_channel_title = (channel != null ? channel.title() : null);
    }
    
    public Date endTime() {
        return m_d_end_date_time;
    }
    /**
     * Returns whole seconds, truncated, between end and start.
     */
    public long duration() {
        return ((m_d_end_date_time.getTime() - m_startDateTime.getTime()) / 1000);
    }
    /**
     * Returns the seconds between the start and the channel's current time, or device time when
     * the channel is unknown. Math.abs makes an upcoming item return its time until start as a
     * positive number. Example: a start at 10:00 and a channel time of 10:25 give 1500. The result
     * is 0 when the start is null.
     */
    public long passedDuration() {
        Channel channel = SherbetData.getInstance().getChannels().channelWithMoveId(m_move_channel_id);
        Date current_date = channel != null ? channel.getCurrentDateTime() : new Date();
        return (current_date != null && m_startDateTime != null ? Math.abs(current_date.getTime() - m_startDateTime.getTime()) / 1000 : 0);
    }
    public int asset_id() {
    	return m_i_asset_id;
    }
    public boolean adult() {
    	return m_b_adult;
    }
    public Thumbnail thumbnail() {
    	return m_thumbnail;
    }
    public String short_description() {
    	return m_s_short_description;
    }
    public String episode_title() {
    	return m_s_episode_title;
    }
    public int episode_season() {
    	return m_i_episode_season;
    }
    public int episode_number() {
    	return m_i_episode_number;
    }
    public String quals() {
    	return m_s_quals;
    }
    public boolean new_episode() {
    	return m_b_new_episode;
    }
    public boolean primetime() {
    	return m_b_primetime;
    }
    public String connector_id() {
    	return m_s_connector_id;
    }
    public String franchise_guid() {
    	return m_s_franchise_guid;
    }
    public String channel_title() {
    	return m_s_channel_title;
    }
    /**
     * A movie is an item whose connector id starts with "MV"; a null id means not a movie.
     */
    public boolean is_movie() {
    	return m_s_connector_id != null ? m_s_connector_id.startsWith("MV") : false;
    }
    /**
     * Matches "live" anywhere in quals, ignoring case.
     */
    public boolean is_live() {
    	return m_s_quals != null && m_s_quals.toLowerCase().indexOf("live") >= 0;
    }
    public String getEpisodeSeasonString() {
        return Utils.formatEpisodeSeason(m_i_episode_season, m_i_episode_number);
    }
    /**
     * Prefers the channel title, then the callsign, and returns null when both are missing.
     */
    public String getChannelString() {
    	return (m_s_channel_title != null ? m_s_channel_title : (m_callsign != null ? m_callsign : null))	;
    }
	
    /**
     * Past when the end is before currentDate. Otherwise it is Upcoming when currentDate is before
     * the start. Every other case is Current, including missing times or an end exactly at
     * currentDate.
     */
    public int getTimeStatus(Date currentDate) {
        return (m_d_end_date_time != null && m_d_end_date_time.before(currentDate) ? TimeStatus.Past : (m_startDateTime != null && currentDate.before(m_startDateTime) ? TimeStatus.Upcoming : TimeStatus.Current));
    }
    public int getTimeStatus(Channel channel) {
        return getTimeStatus(channel != null ? channel.getCurrentDateTime() : new Date());
    }
    public int getTimeStatus() {
        // Uses the channel from getChannel, and device time if that channel is null.
        return getTimeStatus(getChannel());
    }
    /**
     * Linear wins when the channel's linear rewind date is before this item's end. Otherwise
     * Primetime applies when both the channel and the item are primetime. A null channel always
     * gives None.
     */
    public int getRewindPlayType(Channel channel) {
        if (channel != null) {
            Date linear_rewind_date = channel.getLinearRewindDate();
            if (linear_rewind_date != null && m_d_end_date_time != null && linear_rewind_date.before(m_d_end_date_time)) return RewindPlayType.Linear;
            if (channel.hasPrimetimeRewind() && m_b_primetime) return RewindPlayType.Primetime;
        }
        return RewindPlayType.None;
    }
    public int getRewindPlayType() {
        return getRewindPlayType(getChannel());
    }
    
    /**
     * Uses the numeric asset id when it is non-zero, otherwise the guid.
     */
    public String detailUrl() {
    	return asset_id() != 0 ? detailUrl(asset_id()) : detailUrl(guid()); 
    }
    public String airingsUrl() {
        return airingsUrl(franchise_guid()); 
    }

    /**
     * The static URL builders put the id or guid under the CMS base URL from SherbetData.
     */
    public static String detailUrl(String external_id) {
    	return String.format("%s/cms/publish3/asset/info/%s.json", SherbetData.getInstance().getCMSUrl(), external_id);
    }
    public static String detailUrl(int asset_id) {
    	return String.format("%s/cms/publish3/asset/info/%d.json", SherbetData.getInstance().getCMSUrl(), asset_id);
    }
    public static String airingsUrl(String franchise_guid) {
        return String.format("%s/cms/publish3/franchise/schedule/%s.json", SherbetData.getInstance().getCMSUrl(), franchise_guid);
    }

}
