/*
 * Holds the recording rules parsed from a JSON array and tracks whether a load has finished. load
 * clears the list, adds one RecordingRule per element and then sets the loaded flag, so callers
 * can tell an empty result apart from one that was never fetched.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecordingRules extends ArrayList<RecordingRule> {
	
	private static final long serialVersionUID = 1L;
	
	private boolean m_loaded = false;

	public RecordingRules() {
		
	}
	
	public RecordingRules(JSONArray jsonArray)  {
		
		load(jsonArray);
	}
	
	/**
	 * Elements that fail to parse are dropped without logging. A null array is logged by the outer
	 * catch, and the list is still marked loaded.
	 */
	public void load(JSONArray jsonArray) {
		this.clear();
		
		try {
			
			for (int i = 0; i < jsonArray.length();i++) {
				try {
						
						this.add(new RecordingRule(jsonArray.getJSONObject(i)));
						
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Utils.LogToSystem(e);
		}
		
		loaded(true);
	}
	
	/**
	 * Returns the first rule with a matching id, or null if there is none.
	 */
	public RecordingRule ruleWithId(int recording_rule_id) {
		for (RecordingRule recordingRule : this) {
			if (recordingRule.recording_rule_id() == recording_rule_id) {
				return recordingRule;
			}
		}
		
		return null;
	}
	
	/**
	 * A null argument returns null at once. Rules whose franchise guid is null never match.
	 */
	public RecordingRule ruleWithFranchiseGuid(String franchiseGuid)  {
		
		RecordingRule rule = null;
		
		if (franchiseGuid != null) {
		
			for (int i = 0; i < this.size(); i++) {
				RecordingRule recordingRule = this.get(i);
				String recordingRuleFranchiseGuid = recordingRule.franchise_guid();
				
				if (recordingRuleFranchiseGuid != null) {
					if (recordingRuleFranchiseGuid.compareTo(franchiseGuid) == 0) {
						rule = recordingRule;
						break;
					}
				}
			}
		}
		
		return rule;
	}
	
	public static String contentUrl() {
		return SherbetData.getInstance().makeServerUrl("/v3/user/recording_rules.json");
	}
	
	public boolean loaded() {
		return m_loaded;
	}
	
	public void loaded(boolean loaded) {
		m_loaded = loaded;
	}

	/**
	 * Clearing also resets the loaded flag, which is why load sets the flag again only after it
	 * has refilled the list.
	 */
	@Override 
	public void clear() {
		super.clear();
		
		m_loaded = false;
	}
	
}
