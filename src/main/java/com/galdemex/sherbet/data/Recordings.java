/*
 * Holds the user's recordings from a JSON object, along with the total and free recording space.
 * load clears everything, reads and clamps the two space values, parses each element of
 * "recordings" into a Recording, and then marks the list loaded. The lookup and removal methods
 * search the list linearly by recording id, schedule guid or rule id.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recordings extends ArrayList<Recording> {
	
	private static final long serialVersionUID = 1L;
	private int m_total_space = 0;
	private int m_free_space = 0;
	private boolean m_loaded = false;
	
	public Recordings() {
		
	}
	
	public Recordings(JSONObject jsonObject) {
		load(jsonObject);
	}
	
	public void load(JSONObject jsonObject) {
		this.clear();
		
		// Total Recording Space
		try { 
			// Negative values are made positive here. If the key is missing, the value stays at
			// the 0 set by clear.
			m_total_space = Math.abs(jsonObject.getInt("total_recording_space")); 
		} catch (Exception e) { 
			Utils.LogToSystem(e); 
		} 
				
		// Free Recording Space
		try { 
			m_free_space = Math.abs(jsonObject.getInt("free_recording_space"));
		} catch (Exception e) { 
			Utils.LogToSystem(e); 
		} 
		
		// Make sure each value is a real value
		m_total_space = Math.max(m_total_space, 0);
		// Math.abs of Integer.MIN_VALUE stays negative, so both values are floored at 0. Free
		// space is then capped at the total; for example, total 100 and free 150 give free 100.
		m_free_space = Math.max(m_free_space, 0);
		
		// Make sure free space is not greater than total space
		m_free_space = Math.min(m_free_space, m_total_space);
		
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("recordings");
			
			for (int i = 0; i < jsonArray.length();i++) {
				try {
						
						// An element that fails to parse is skipped silently. A missing array is
						// logged, and the list ends up empty but still marked loaded.
						this.add(new Recording(jsonArray.getJSONObject(i)));
						
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Utils.LogToSystem(e);
		}
		
		loaded(true);
	}
	
	/**
	 * Returns the first recording with that id, or null if there is none.
	 */
	public Recording recordingWithId(int recording_id)  {
		
		Recording result = null;
		
		for(Recording recording : this) {
			int recordingRecordidId = recording.recording_id();

			if (recordingRecordidId == recording_id) {
				result = recording;
				break;
			}
		}
		
		return result;
	}
	
	public Recording recordingWithScheduleGuid(String scheduleGuid) {
		Recording result = null;

		if (scheduleGuid != null) {
	        for (Recording recording : this) {
				String recordingScheduleGuid = recording.guid();

				if ((recordingScheduleGuid != null)) {
					if (recordingScheduleGuid.compareTo(scheduleGuid) == 0) {
						result = recording;
						break;
					}
				}
	        }
		}

		return result;
	}

	public void removeRecordingId(int recording_id)  {
		
		// The loop walks backward so that removing index i does not shift elements not yet
		// visited. It removes every match, not just the first.
		for (int i = this.size() - 1; i >= 0; i--) {
			Recording recording = this.get(i);
			
			if (recording.recording_id() == recording_id) {
				this.remove(i);
			}
		}
		
	}
	
	public void removeRecordingRuleId(int recording_rule_id)  {
		
		for (int i = this.size() - 1; i >= 0; i--) {
			Recording recording = this.get(i);
			
			if (recording.recording_rule_id() == recording_rule_id) {
				this.remove(i);
			}
		}
	}

	public int existingCount() {
		int count = 0;

		// One instant from the device clock is shared by every comparison, so all recordings are
		// judged against the same moment. A recording with a null start time counts as existing.
		Date current_date_time = new Date();
		
		for (Recording recording : this) {
			if (recording.getTimeStatus(current_date_time) == Recording.TimeStatus.Existing) {
				count++;
			}
		}
		
		return count;
	}
	
	public static String contentUrl() {
		return SherbetData.getInstance().makeServerUrl("/v3/user/recordings.json");
	}
	
	public int total_space() { return m_total_space; }

	public int free_space() { return m_free_space; }
	
	public boolean loaded() {
		return m_loaded;
	}
	
	public void loaded(boolean loaded) {
		m_loaded = loaded;
	}
	
	/**
	 * Also resets the space values and the loaded flag, so a cleared list reads as unloaded with
	 * zero space.
	 */
	@Override 
	public void clear() {
		super.clear();
		
		m_loaded = false;
		m_free_space = 0; 
		m_total_space = 0;        
	}

}
