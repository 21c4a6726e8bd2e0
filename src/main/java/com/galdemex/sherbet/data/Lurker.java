/*
 * Holds session settings read from a JSON object: server hostname, lineup key, dma number, search
 * paths and an OAuth token pair. load reads each key on its own and logs any failure. A missing
 * key leaves its field at its current value, null or 0. loaded() and the URL helpers build on
 * those fields.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class Lurker {

    protected String m_s_ums_hostname = null;
    protected String m_s_lineup_key = null;
    protected int    m_i_dma = 0; 
    protected String m_s_search_path = null;
    protected String m_s_search_drilldown_path_prefix = null; 
    protected String m_s_oauth_token = null;
    protected String m_s_oauth_token_secret = null;

    public Lurker() {
    }

    /**
     * Fills the fields from data straight away.
     */
    public Lurker(JSONObject data) {
        load(data);    
    }

    /**
     * Can be called again on the same object; a key missing from the new data keeps its old value
     * and is not reset.
     */
    public void load(JSONObject data) {

        try {
            m_s_ums_hostname = data.getString("ums_hostname");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            m_s_search_path = data.getString("search_path");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            m_s_search_drilldown_path_prefix = data.getString("search_drilldown_path_prefix");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            m_s_oauth_token = data.getString("oauth_token");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            m_s_oauth_token_secret = data.getString("oauth_token_secret");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            m_s_lineup_key = data.getString("lineup_key");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
        try {
            // Stays 0 when "dma" is absent, so 0 cannot be told apart from a missing value.
            m_i_dma = data.getInt("dma");
        } catch (Exception e) {
            Utils.LogToSystem(e);
        }
    }

    public String ums_hostname() {
        return m_s_ums_hostname;
    }

    public String lineup_key() {
        return m_s_lineup_key;
    }

    public int dma() {
        return m_i_dma;
    }

    public String search_path() {
        return m_s_search_path;
    }

    public String search_drilldown_path_prefix() {
        return m_s_search_drilldown_path_prefix;
    }

    public String oauth_token() {
        return m_s_oauth_token;
    }

    public String oauth_token_secret() {
        return m_s_oauth_token_secret;
    }

    /**
     * True only when the hostname and both OAuth values are present; the lineup key, dma and
     * search paths are not checked.
     */
    public boolean loaded() {
        return m_s_oauth_token != null &&
               m_s_oauth_token_secret != null &&
               m_s_ums_hostname != null;    
    }

    public String getServerUrl() {
        return m_s_ums_hostname != null ? String.format("http://%s", m_s_ums_hostname) : null;
    }

    public static String sessionUrl(String serverUrl) {
        return String.format("%s/lurker/v3/session.json", serverUrl);
    }
}
