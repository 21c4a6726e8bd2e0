/*
 * Builds a Recording that carries extended detail: a base Recording is copied, or a search result
 * is loaded, and then loadDetail merges in a detail JSON object. For the inherited fields,
 * loadDetail only fills values the earlier source left unset, so the earlier source always wins.
 * The extra fields (ratings, quals, quality, genres, cast, directors) are taken from the nested
 * "metadata" object only. Each field is read in its own try block, so a missing or badly typed key
 * skips just that field.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.data.search.SearchRecordingItem;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingDetail extends Recording {
	
	// Extended information
	protected String m_s_tv_rating;
	protected String m_s_mpaa_rating;
	protected String m_s_quals;
	protected int    m_i_quality;
	protected ArrayList<String> m_list_genres;
	protected ArrayList<String> m_list_cast;
	protected ArrayList<String> m_list_directors;

	/**
	 * Copies only the base Recording fields; every extended field stays null or 0 until loadDetail
	 * is called.
	 */
	public RecordingDetail(Recording recording) {
		super(recording);
	}
	
	public RecordingDetail(Recording recording, JSONObject jsonObject) {
		super(recording);
		loadDetail(jsonObject);
	}

	public RecordingDetail(SearchRecordingItem searchItem, JSONObject jsonObject) {
		super(searchItem);
		loadDetail(jsonObject);
	}

	/**
	 * A base field counts as unset when it is null, 0 or false. The extended fields below are
	 * assigned on every call, so a second call overwrites them.
	 */
	public void loadDetail(JSONObject jsonObject) {
		// If "metadata" is absent, getJSONObject throws, this outer catch logs it, and every field
		// from start time onward is skipped. Title, guid and url may already have been filled by
		// then.
		try {
			// Title
			if (m_title == null) {
				try { 
					m_title = jsonObject.getString("title"); 
				} catch (Exception e) { }
			}
			
			// Guid
			if (m_guid == null) {
				try { 
					m_guid = jsonObject.getString("external_id"); 
				} catch (Exception e) { }
			}
			
			// Url
			if (m_qvt_url == null) {
				try {
					m_qvt_url = jsonObject.getString("qvt_url");
				} catch (Exception e) { }
			}
			
			// Load inner metadata section
			JSONObject metadata = jsonObject.getJSONObject("metadata");
	
			// Start Date Time
			if (m_d_start_date_time == null) {
				try {
					// schedule_start is read as a string of seconds, parsed as a Double,
					// truncated, then scaled to milliseconds; for example "12.5" gives 12 seconds,
					// which is 12000 ms.
					m_d_start_date_time = new Date(new Double(metadata.getString("schedule_start")).longValue() * 1000);
				} catch (Exception e) { }
			}
			
			// End Date Time
			if (m_d_end_date_time == null) {
				try {
					m_d_end_date_time = new Date(new Double(metadata.getString("schedule_stop")).longValue() * 1000);
				} catch (Exception e) { }
			}
			
			// Description
			if (m_s_program_description == null) {
				try { 
					m_s_program_description = metadata.getString("short_description"); 
				} catch (Exception e) { }
			}
	
			// Episode Title
			if (m_s_episode_title == null) {
				try {
					m_s_episode_title = metadata.getString("episode_title");
				} catch (Exception e) { }
			}
			
			// Episode Season
			if (m_i_episode_season == 0) {
				// A season of 0 from the earlier source is treated as missing and replaced; the
				// episode number below is handled the same way.
				try { 
					m_i_episode_season = metadata.getInt("episode_season"); 
				} catch (Exception e) { }
			}
			
			// Episode Number
			if (m_i_episode_number == 0) {
				try {
					m_i_episode_number = metadata.getInt("episode_number");
				} catch (Exception e) { }
			}
			
			// New Episode
			if (m_b_new_episode == false) {
				// An earlier true is kept, but an earlier false is replaced by whatever metadata
				// holds.
				try {
					m_b_new_episode = metadata.getBoolean("new_episode");
				} catch (Exception e) { }
			}
					
			// Connector ID
			if (m_s_connector_id == null) {
				try {
					m_s_connector_id = metadata.getString("connector_id");
				} catch (Exception e) { }
			}
					
			// TMS ID
			if (m_s_tms_id == null) {
				try {
					m_s_tms_id = metadata.getString("tms_id");
				} catch (Exception e) { }
			}

			// Franchise GUID
			if (m_s_franchise_guid == null) {
				try {
					m_s_franchise_guid = metadata.getString("franchise_guid");
				} catch (Exception e) { }
			}
					
			// Image Path
			if (m_s_image == null) {
				try { 
					m_s_image = metadata.getString("image_path"); 
				} catch (Exception e) { }
			}
					
			// Orig Air Date
			if (m_d_orig_air_date == null) {
				try { 
					// If the date cannot be parsed, the exception leaves the field null.
					m_d_orig_air_date = Utils.parseISODate(metadata.getString("orig_air_date")); 
				} catch (Exception e) { }
			}
		
			// Description
			if (m_s_description == null) {
				try {
					m_s_description = metadata.getString("description");
				} catch (Exception e) { }
			}
	
			// TV Rating
			try {
				m_s_tv_rating = metadata.getString("tv_rating");
			} catch (Exception e) { }
					
			// MPAA Rating
			try {
				JSONArray array = metadata.getJSONArray("rating");
				// Only the first entry of the "rating" array is kept; an empty array gives null.
				m_s_mpaa_rating = ((array != null) && (array.length() > 0)) ? array.getString(0) : null;
			} catch (Exception e) { }
					
			// Quals
			try { 
				m_s_quals = metadata.getString("quals");
			} catch (Exception e) { }
					
			// Quality
			try { 
				m_i_quality = metadata.getInt("quality"); 
			} catch (Exception e) { }
			
			// Genres
			try { 
				// If the key is missing or the conversion throws, the list keeps its previous
				// value, which is null on a fresh object.
				m_list_genres = Utils.jsonStringList(metadata, "genre"); 
			} catch (Exception e) { }
			
			// Cast
			try { 
				m_list_cast = Utils.jsonStringList(metadata, "cast"); 
			} catch (Exception e) { }
					
			// Directors
			try { 
				m_list_directors = Utils.jsonStringList(metadata, "director"); 
			} catch (Exception e) { }
		} catch (Exception e) {
			Utils.LogToSystem(e);
		}
	}
	
	public String tv_rating() { return m_s_tv_rating; }

	public String mpaa_rating() { return m_s_mpaa_rating; }

    public String quals() { return m_s_quals; }

    public int quality() { return m_i_quality; }
    
    /**
     * The check is a case-insensitive substring test, so quals "HD Live" gives true; null quals
     * gives false.
     */
    public boolean is_live() {
    	boolean is_live = false;
    	
    	if (m_s_quals != null) {
    		is_live = (m_s_quals.toLowerCase().indexOf("live") >= 0);
    	}
    	
    	return is_live;
    }

	public ArrayList<String> genres() { return m_list_genres; }
	
	public ArrayList<String> cast() { return m_list_cast; }
	
	public ArrayList<String> directors() { return m_list_directors; }
	
}
