/*
 * Represents one watch-list entry. It is built either from a server JSON record, whose fields sit
 * under a nested "franchise_asset" object, or locally from a ContentItem. Both paths fill the same
 * fields, so WatchList can match entries by externalId() whichever source made them.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class WatchItem {
	//	Members
	private String m_FranchiseType = null;
	private String m_FranchiseGuid = null;
	private String m_ExternalId = null;
	private String m_Title = null;
	private int m_RelaseYear = 0;
	private Date m_Created = null;
	private ArrayList<String> m_EntitlementTypes = null;
	
	//	Construction
	public WatchItem(){}
	
	public WatchItem(JSONObject obj) { load(obj); }
	
	public WatchItem(ContentItem obj) { load(obj); }
	
	//	Methods
	public void load(JSONObject obj)
	{
		JSONObject franchise_asset = null;
		
		// A missing or non-object franchise_asset leaves every field at its current value, which
		// is null or 0 on a new item.
		try { franchise_asset = obj.getJSONObject("franchise_asset");
		} catch(Exception E) {}
		
		if(franchise_asset != null)
		{
			m_FranchiseType = Utils.jsonString(franchise_asset, "franchise_type");
			
			m_FranchiseGuid = Utils.jsonString(franchise_asset, "franchise_guid");
			
			m_ExternalId = Utils.jsonString(franchise_asset, "external_id");
			
			m_Title = Utils.jsonString(franchise_asset, "title");
			
			m_RelaseYear = Utils.jsonInt(franchise_asset, "release_year");
			
			m_Created = Utils.jsonISODate(franchise_asset, "created_at");
			
			m_EntitlementTypes = Utils.jsonStringList(franchise_asset, "entitlement_types");
		}
	}
	
	/**
	 * Local form: the franchise fields and entitlement types are cleared, the content guid becomes
	 * the external id, and the creation time is the moment of the call.
	 */
	public void load(ContentItem obj)
	{
		m_FranchiseType = null;
		
		m_FranchiseGuid = null;
		
		m_ExternalId = obj.guid();
		
		m_Title = obj.title();
		
		// releaseYear is text. "2014" gives 2014 and null gives 0, while unparsable text such as
		// "TBA" is caught and leaves the prior year.
		try { m_RelaseYear = (null != obj.releaseYear())? Integer.parseInt(obj.releaseYear()) : 0;
		} catch(Exception E) {}
		
		m_Created = new Date();
		
		m_EntitlementTypes = null;
	}
	
	//	Properties
	public String franchiseType() { return m_FranchiseType; }
	
	public String franchiseGuid() { return m_FranchiseGuid; }
	
	public String externalId() { return m_ExternalId; }
	
	public String title() { return m_Title; }
	
	public int relaseYear() { return m_RelaseYear; }
	
	public Date created() { return m_Created; }
	
	public ArrayList<String> entitlementTypes() { return m_EntitlementTypes; }
};
