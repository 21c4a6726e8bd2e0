/*
 * Holds an account profile parsed from a JSON object. User.load copies each known key into a
 * field, and the nested SubscriptionPack and SubscriptionPacks types turn the "subscriptionpacks"
 * array into a list. Each field is read in its own try block, so one bad or missing key leaves
 * that field at its previous value without stopping the others. clear() returns every field to its
 * declared default. initialized() reports whether loading produced an EPG host and, where a domain
 * key is set, a lineup key.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
	/**
	 * One entry of the subscription pack array. If reading a key fails, a fresh instance keeps a
	 * null name or an id of 0.
	 */
	static public class SubscriptionPack {
		private String m_s_name = null;
		private int m_i_subsription_pack_id = 0;
		
		public SubscriptionPack() { }
		public SubscriptionPack(JSONObject obj) { load(obj); }
		
		public void load(JSONObject obj)
		{
			try { m_s_name = Utils.jsonString(obj, "name");
			} catch(Exception E) {}
			
			try { m_i_subsription_pack_id = Utils.jsonInt(obj, "id");
			} catch(Exception E) {}
		}
		
		public String name() { return m_s_name; }
		
		public int subsription_pack_id() { return m_i_subsription_pack_id; }
	};
	
	/**
	 * List built from a JSON array. load appends rather than replacing, so calling it twice on one
	 * instance keeps the earlier packs.
	 */
	static public class SubscriptionPacks extends ArrayList<SubscriptionPack> {
		private static final long serialVersionUID = 1L;
		
		//	Construction
		public SubscriptionPacks() { }
		
		public SubscriptionPacks(JSONArray obj) { load(obj); }
		
		//	Methods
		public void load(JSONArray subscription_pack_array)
		{	
			// The outer try catches a null array, whose length() call throws, and leaves the list
			// unchanged.
			try
			{
				for (int idx = 0; idx < subscription_pack_array.length(); idx++)
				{
					// Each entry has its own try, so an element that is not an object is skipped
					// and later ones are still added; for example, [{...}, 5, {...}] yields two
					// packs.
					try 
					{ 
						JSONObject i_obj = subscription_pack_array.getJSONObject(idx);
						add(new SubscriptionPack(i_obj));
					}
					catch(Exception E) {}
				}
			}
			catch(Exception E) {}
		}
	};
	
	//	Members
	private String m_s_name = null;
	private int m_i_user_id = 0;
	private String m_s_user_guid = null;
	private String m_s_email = null;
	private String m_s_login = null;
	private String m_s_postal_code = null;
	private String m_s_eula = null;
	private String m_s_skin = null;
	private String m_s_locale = null;
	private String m_s_linkedId = null;
	private String m_s_epg_host = null;
	private int m_i_domain_key = 0;
	private String m_s_lineup_key = null;
	private String m_s_cms_url = null;
	private boolean m_loaded = false;
	private SubscriptionPacks m_subscription_packs = null;
	private int m_i_total_recording_space = 0;
	private int m_i_rewind_limit = 0;
	private int m_i_free_recording_space = 0;
	
	//	Construction
	public User() { }
	public User(JSONObject obj) { load(obj); }
	
	//	Methods
	public void load(JSONObject obj)
	{
		// Fields are not reset first. Loading a second object over an existing User keeps the old
		// values for keys the new object lacks or fails to read, so call clear() first for a fresh
		// state.
		try { m_s_name = Utils.jsonString(obj, "name");
		} catch(Exception E) {}
		
		try { m_i_user_id = Utils.jsonInt(obj, "id");
		} catch(Exception E) {}
		
		try { m_s_user_guid = Utils.jsonString(obj, "guid");
		} catch(Exception E) {}
		
		try { m_s_email = Utils.jsonString(obj, "email");
		} catch(Exception E) {}
		
		try { m_s_login = Utils.jsonString(obj, "login");
		} catch(Exception E) {}
		
		try { m_s_postal_code = Utils.jsonString(obj, "postal_code");
		} catch(Exception E) {}
		
		try { m_s_eula = Utils.jsonString(obj, "eula");
		} catch(Exception E) {}
		
		try { m_s_skin = Utils.jsonString(obj, "skin");
		} catch(Exception E) {}
		
		try { m_s_locale = Utils.jsonString(obj, "locale");
		} catch(Exception E) {}
		
		try { m_s_linkedId = Utils.jsonString(obj, "samsung_account_id");
		} catch(Exception E) {}
		
		try { m_s_epg_host = Utils.jsonString(obj, "epg_host");
		} catch(Exception E) {}
		
		try { m_i_domain_key = Utils.jsonInt(obj, "domain_key");
		} catch(Exception E) {}
		
		try { m_s_lineup_key = Utils.jsonString(obj, "lineup_key");
		} catch(Exception E) {}
		
		try { m_s_cms_url = Utils.jsonString(obj, "cms_host");
		} catch(Exception E) {}
		
		try {
			// getJSONArray throws when the key is absent or not an array. The previous pack list
			// is then kept, which is null on a fresh User.
			JSONArray subscription_pack_array = obj.getJSONArray("subscriptionpacks");
			m_subscription_packs = new SubscriptionPacks(subscription_pack_array);
			
		} catch(Exception E) {}
		
		try { m_i_total_recording_space = Utils.jsonInt(obj, "total_recording_space");
		} catch(Exception E) {}
		
		try { m_i_rewind_limit = Utils.jsonInt(obj, "rewind_limit");
		} catch(Exception E) {}
		
		try { m_i_free_recording_space = Utils.jsonInt(obj, "free_recording_space");
		} catch(Exception E) {}
		
		// This is set even if every read above failed, so loaded() alone does not mean any field
		// has a value.
		m_loaded = true;
	}
	
	public void clear()
	{
		m_s_name = null;
		m_i_user_id = 0;
		m_s_user_guid = null;
		m_s_email = null;
		m_s_login = null;
		m_s_postal_code = null;
		m_s_eula = null;
		m_s_skin = null;
		m_s_locale = null;
		m_s_linkedId = null;
		m_s_epg_host = null;
		m_i_domain_key = 0;
		m_s_lineup_key = null;
		m_s_cms_url = null;
		m_loaded = false;
		m_subscription_packs = null;
		m_i_total_recording_space = 0;
		m_i_rewind_limit = 0;
		m_i_free_recording_space = 0;
	}
	
	/**
	 * True only after load has stored a non-null EPG host; a lineup key is also required when
	 * domain_key is nonzero. For example, domain_key 0 with no lineup key gives true, while
	 * domain_key 7 with no lineup key gives false.
	 */
	public boolean initialized()
	{
		return (m_loaded && (m_s_epg_host != null) && 
			((m_i_domain_key == 0) || (m_s_lineup_key != null)));
	}
	
	//	Properties
	public String name() { return m_s_name; }
	
	public int user_id() { return m_i_user_id; }
	
	public String guid() { return m_s_user_guid; }
	
	public String email() { return m_s_email; }
	
	public String login() { return m_s_login; }
	
	public String postal_code() { return m_s_postal_code; }
	
	public String eula() { return m_s_eula; }
	
	public String skin() { return m_s_skin; }
	
	public String locale() { return m_s_locale; }
	
	public String linkedId() { return m_s_linkedId; }
	
	public String epg_host() { return m_s_epg_host; }
	
	public String cms_url() { return m_s_cms_url; }
	
	public int domain_key() { return m_i_domain_key; }
	
	public String lineup_key() { return m_s_lineup_key; }
	
	public boolean loaded() { return m_loaded; }
	/**
	 * Lets callers mark the data stale or loaded without touching the fields; initialized()
	 * depends on this flag.
	 */
	public void loaded(boolean v) { m_loaded = v; }
	
	/**
	 * Null when no pack array has been read.
	 */
	public SubscriptionPacks subscription_packs() { return m_subscription_packs; }
	
	public int total_recording_space() { return m_i_total_recording_space; }
	
	public int rewind_limit() { return m_i_rewind_limit; }
	
	public int free_recording_space() { return m_i_free_recording_space; }
}
