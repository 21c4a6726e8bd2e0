/*
 * Keeps the user's on-demand watch list as an in-memory list of WatchItems and mirrors each local
 * add or removal to the server with a ContentRequest. load replaces the contents from a JSON array
 * and marks the list loaded. save and delete change the local list first and then send the
 * request, and both rely on find for the guid lookup.
 */
package com.galdemex.sherbet.data;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WatchList extends ArrayList<WatchItem>{
	protected static final long serialVersionUID = 1L;
	
	//	Members
	private boolean m_loaded = false;
	
	//	Construction
	public WatchList() { }
	public WatchList(JSONArray obj) { load(obj); }
	
	//	Methods
	public void load(JSONArray watchlist_array)
	{
		// This calls the clear() override below, so the loaded flag stays false until parsing
		// finishes.
		clear();
		
		// Stops at the first entry that fails to parse
		try
		{
			for(int idx = 0; idx < watchlist_array.length(); idx++)
			{
				JSONObject watchlist_item_obj = watchlist_array.getJSONObject(idx);
				WatchItem item = new WatchItem(watchlist_item_obj);
				add(item);
			}
		}
		catch(Exception E) {}
		
		// Set even when the array was null or parsing stopped early.
		loaded(true);
	}
	
	public static String getUrl()
	{
		return SherbetData.getInstance().makeServerUrl("/v3/user/od_watchlist.json");
	}
	
	public void save(ContentItem obj)
	{
		// Adding content that is already present does nothing, with guids compared ignoring case,
		// so no duplicate POST is sent.
		WatchItem item = find(obj.guid());
		if(item == null)
		{
			item = new WatchItem(obj);
			
			add(item);
			
			ContentRequest request = new ContentRequest(SherbetData.getInstance().makeServerUrl("/v3/user/od_watchlist.json"));
			ContentRequest.PostData post_data = new ContentRequest.PostData();
			post_data.add(new BasicNameValuePair("guid", item.externalId()));
			request.setPostData(post_data);
			request.setMethod("POST");
			request.execute();
		}	
	}
	
	public void delete(WatchItem obj)
	{
		delete(obj.externalId());
	}
	
	public void delete(String guid)
	{
		WatchItem item = find(guid);
		if(item != null)
		{
			remove(item);
			
			// The path embeds the stored item's id; for example, guid "abc" gives
			// <server>/v3/user/od_watchlist/abc.json.
			ContentRequest request = new ContentRequest(String.format("%s/v3/user/od_watchlist/%s.json", SherbetData.getInstance().getServerUrl(), item.externalId()));
			request.setMethod("DELETE");
			request.execute();
		}
	}
	
	public WatchItem find(String guid)
	{
		if(guid != null)
		{
			Iterator<WatchItem> it = iterator();
			while(it.hasNext())
			{
				WatchItem item = it.next();
				// An item whose externalId is null never matches, and the first match wins.
				if(guid.equalsIgnoreCase(item.externalId()))
					return item;
			} 
		}
		
		return null;
	}
	
	public boolean loaded() { return m_loaded; }
	public void loaded(boolean v) { m_loaded = v; }
	
	/**
	 * Overridden so that any clear, including the one in load, also resets the loaded flag.
	 */
	@Override
	public void clear()
	{
		super.clear();
		
		m_loaded = false;
	}
};
