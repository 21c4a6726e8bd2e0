package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

/**
 * A recording rule as returned by the recording_rules endpoint.
 */
public class RecordingRule {
	
    /**
     * Numeric forms of the recording_type strings, as produced by getType.
     */
    public class Type  {
        public static final int Unknown = 0;
        public static final int This = 1;
        public static final int New = 2;
        public static final int All = 3;
    }

    private int m_i_recording_rule_id;
	private String m_s_recording_type;
	private String m_s_connector_id;
	private String m_s_franchise_guid;
	private int    m_i_prg_svc_id;
	private String m_s_call_sign;
	private String m_s_channel_name;
    private String m_s_program_title;
    private String m_s_program_description;
    private String m_s_image_path;
	
	public RecordingRule() {
		
	}
	
	public RecordingRule(JSONObject jsonObject)  {
		load(jsonObject);
	}
	
	/**
	 * optInt and optString return 0 and "" for missing keys, so after load the string fields are
	 * empty rather than null when a key is absent.
	 */
	public void load(JSONObject jsonObject) {
        try {
            m_i_recording_rule_id = jsonObject.optInt("id");
            m_s_recording_type = jsonObject.optString("recording_type");
            m_s_connector_id = jsonObject.optString("connector_id");
            m_s_franchise_guid = jsonObject.optString("franchise_guid");
            m_i_prg_svc_id = jsonObject.optInt("prg_svc_id");
            m_s_call_sign = jsonObject.optString("call_sign");
            m_s_channel_name = jsonObject.optString("channel_name");
            m_s_program_title = jsonObject.optString("program_title");
            m_s_program_description = jsonObject.optString("program_description");
            m_s_image_path = jsonObject.optString("image");
                
        } catch (Exception e) { 
            Utils.LogToSystem(e); 
            
        } 
    }
	
    /**
     * Gets recording_rule_id for the recording rule
     * @return the recording_rule_id for the recording rule
     */
    public int recording_rule_id() { return m_i_recording_rule_id; }

	/**
	 * Gets recording_type for the recording rule
	 * @return the recording_type for the recording rule
	 */
	public String recording_type() { return m_s_recording_type; }
	
	/**
	 * Gets connector_id for the recording rule
	 * @return the connector_id for the recording rule
	 */
	public String connector_id() { return m_s_connector_id; }
	
	/**
	 * Gets franchise_guid for the recording rule
	 * @return the franchise_guid for the recording rule
	 */
	public String franchise_guid() { return m_s_franchise_guid; }
	
	/**
	 * Gets prg_svc_id of the recording rule
	 * @return prg_svc_id of the recording rule
	 */
	public int prg_svc_id() { return m_i_prg_svc_id; }
	
	/**
	 * Gets the call_sign of the recording rule
	 * @return call_sign of the recording rule
	 */
	public String call_sign() { return m_s_call_sign; }

	/**
	 * Gets the channel_name of the recording rule
	 * @return channel_name of the recording rule
	 */
	public String channel_name() { return m_s_channel_name; }

	/**
	 * Gets the program_title of the recording rule
	 * @return program_title of the recording rule
	 */
	public String program_title() { return m_s_program_title; }

    /**
     * Gets the program_description of the recording rule
     * @return program_description of the recording rule
     */
    public String program_description() { return m_s_program_description; }

    /**
     * Gets the image_path of the recording rule
     * @return image_path of the recording rule
     */
    public String image_path() { return m_s_image_path; }

    /**
     * The comparison is exact and case-sensitive; any other value, or a null type, gives Unknown.
     */
    public int getType() {
    	int type = Type.Unknown;

        if (m_s_recording_type != null) {
	        if (m_s_recording_type.contentEquals("this")) {
	        	type = Type.This;
	        	
	        } else if (m_s_recording_type.contentEquals("new")) {
	        	type = Type.New;
	        	
	        } else if (m_s_recording_type.contentEquals("all")) {
	        	type = Type.All;
	        }
        }
        
        return type;
    }
    
    public String recordingRuleUrl() {
    	return SherbetData.getInstance().makeServerUrl(String.format("/v3/user/recording_rules/%d.json", m_i_recording_rule_id));
    }
}
