/*
 * Keeps a playback resume position, in a unit the code does not fix, for each content guid, with
 * one map for each resume category, and mirrors writes and deletes to the server. get reads the
 * item's own category and, for some categories, falls back to a paired one. set and delete send
 * their request and then change the local map straight away, without waiting for a reply. refresh
 * starts one fetch for each category that is not loaded and has no request in flight. Once every
 * list reports loaded, SherbetData notifies its resume listeners. cancel empties all lists and
 * drops pending fetches, so the next refresh loads them again.
 */
package com.galdemex.sherbet.data;

import android.util.Log;

import com.galdemex.sherbet.utils.Utils;

import java.util.EnumMap;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Resumes
{
	/**
	 * Matched against item.resumeType() after upper-casing; the lower-case names appear in request
	 * URLs and parameters.
	 */
	public enum ResumeType { LINEAR, EST, RENTAL, FOD, RECORDING }
	
    private EnumMap<ResumeType, ResumeList> m_Data;
    
	public Resumes() {
		// Every type gets an empty list here, so m_Data.get(type) never returns null in the
		// methods below.
		m_Data = new EnumMap<ResumeType, ResumeList>(ResumeType.class);
		for (ResumeType entry : ResumeType.values()) {
			m_Data.put(entry, new ResumeList());
		}
	}
	
	/**
	 * Returns -1 when the item or its resume type is null, or when neither the own list nor the
	 * paired list has the guid. A resume type string that matches no constant makes valueOf throw
	 * IllegalArgumentException. Example: a "linear" item with no LINEAR entry but a RECORDING
	 * entry of 120 returns 120.
	 */
	public long get(ContentItem item) {
	    if (item != null) {
            String resumeType = item.resumeType();
	        if (resumeType != null) {
	            ResumeType type = ResumeType.valueOf(resumeType.toUpperCase());
	            Long value = m_Data.get(type).get(item.guid());
	            if (value == null) {
	                // The fallback runs only one way for EST to RENTAL: a RENTAL lookup never
	                // checks EST, while LINEAR and RECORDING check each other.
	                switch (type) {
	                	case EST : value = m_Data.get(ResumeType.RENTAL).get(item.guid()); break;
	                	case LINEAR : value = m_Data.get(ResumeType.RECORDING).get(item.guid()); break;
	                	case RECORDING : value = m_Data.get(ResumeType.LINEAR).get(item.guid()); break;
						default:
							break;
	                }
	            }
	            if (value != null) return value;
	        }
	    }
	    return -1;
	}
	
	@SuppressWarnings("unchecked")
    public void set(ContentItem item, long resumeTime) {
	    if (item != null) {
	        String  resumes_param = item.resumeType();
	        if (resumes_param != null) {
    	        ResumeType type = ResumeType.valueOf(resumes_param.toUpperCase());
    	        ContentRequest data_request = new ContentRequest(String.format("%s/v3/user/resumes", SherbetData.getInstance().getServerUrl()));
    	        ContentRequest.PostData data = new ContentRequest.PostData();
                data.add(new BasicNameValuePair("guid", item.guid()));
                data.add(new BasicNameValuePair("position", String.valueOf(resumeTime)));
                data.add(new BasicNameValuePair("resume_type", type.name().toLowerCase()));
    	        data_request.setPostData(data);
                data_request.setMethod("PUT");
                data_request.execute();
                m_Data.get(type).put(item.guid(), resumeTime);
	        }
	    }
    }

	public void delete(ContentItem item) {
        if (item != null) {
            String resumeType = item.resumeType();
            if (resumeType != null) {
                ResumeType type = ResumeType.valueOf(resumeType.toUpperCase());
                // The guid and the lower-case type go in the URL path.
                ContentRequest data_request = new ContentRequest(String.format("%s/v3/user/resumes/%s/%s", SherbetData.getInstance().getServerUrl(), item.guid(), type.name().toLowerCase()));
                data_request.setMethod("DELETE");
                data_request.execute();
                m_Data.get(type).remove(item.guid());
            }
        }
    }
    
    private void loadingComplete() {
        // Earlier lists finish while others are still loading, so listeners hear nothing until the
        // last of the five lists is loaded.
        if (loaded()) SherbetData.getInstance().notifyResumesListeners();
    }
	
    public boolean loaded() {
        boolean  loaded = true;
        for (ResumeList data_instance : m_Data.values()) {
            if (!data_instance.loaded()) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }

    /**
     * Only the flag is reset and the old entries stay readable, so the next refresh fetches this
     * type again.
     */
    public void reLoad(ResumeType type) {
	    m_Data.get(type).loaded(false);
	}
	
	public void refresh() {
		for (ResumeType entry : ResumeType.values()) {
		    m_Data.get(entry).refresh(entry);
		}
	}
	
	public void cancel() {
        for (ResumeType entry : ResumeType.values()) {
            m_Data.get(entry).cancel();
        }
    }
	
    /**
     * Holds the guid-to-position map for one type, its loaded flag and its in-flight request. The
     * listener and refresh lock on the list itself.
     */
    private class ResumeList extends HashMap<String, Long> {
	    protected static final long serialVersionUID = 1L;
	    
	    private boolean m_loaded = false;
	    private ContentRequest m_Request = null;
        private ContentRequest.Listener m_Listener = new ContentRequest.Listener() {
          @Override
          public void onComplete(ContentRequest request) {
              Log.d("Sherbet", "Resumes: loaded");
              synchronized (ResumeList.this) {
                  m_Request = null;
                  loadingComplete();
              }
          }
          @Override
          public void onPostExecute(ContentRequest request) {
              synchronized (ResumeList.this) {
                  // If getArrayResponse or load throws, the error is swallowed and the loaded flag
                  // is not set by this call.
                  try { load(request.getArrayResponse()); } catch (Exception e) { }
              }
          }
        };

        /**
         * Clears first, so guids missing from the response are dropped. Entries that fail to parse
         * are skipped. The list is marked loaded even when the array is null or malformed.
         * jsonInt's result is widened to long.
         */
        public void load(JSONArray list) {
            clear();
            try {
                for (int i = 0; i < list.length(); i++) {
                    try {
                        JSONObject resume = list.getJSONObject(i);
                        String      guid = Utils.jsonString(resume, "guid");
                        long    position = Utils.jsonInt(resume, "position");
                        put(guid, position);
                    }
                    catch (Exception e) { }
                }
            } catch (Exception e) { }
            m_loaded = true;
        }

        public void clear() {
            // Resetting the flag here means load's opening clear() leaves the list unloaded until
            // its last line.
            super.clear();
            m_loaded = false;
        }
        
        public boolean loaded() {
            return m_loaded;
        }
        
        public void loaded(boolean is_loaded) {
            m_loaded = is_loaded;
        }

        public void refresh(ResumeType type) {
            synchronized (this) {
                // Skips the fetch when the list is already loaded or a request is pending, so
                // repeated refresh calls do not stack requests.
                if (!loaded() && m_Request == null) {
                    m_Request = new ContentRequest(String.format("%s/v3/user/resumes/%s.json", SherbetData.getInstance().getServerUrl(), type.name().toLowerCase()), m_Listener);
                    m_Request.execute();
                }
            }
        }
        
        public void cancel() {
            synchronized (this) {
                // clear() also resets the loaded flag, so a later refresh fetches this type again.
                clear();
                if (m_Request != null) {
                    m_Request.cancel(false);
                    m_Request = null;
                }
            }
        }
	}
	
}
