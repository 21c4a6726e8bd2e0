package com.galdemex.sherbet.data.search;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of search results built from the "documents" array. Entries whose type cannot be determined
 * are skipped.
 */
public class SearchItems extends ArrayList<SearchItem>
{
	
	private static final long serialVersionUID = 1L;

	public
	SearchItems(){ }
	
	public
	SearchItems(JSONObject json_data){ load(json_data); }

	public void				load(JSONObject json_data)
							{
								// Any exception ends the loop: items added before the failure stay
								// and the rest are dropped. A missing "documents" key leaves the
								// list empty.
								try
								{
									JSONArray json_array = json_data.getJSONArray("documents");
									for(int index = 0; index < json_array.length(); ++index)
									{
										SearchItem search_item = SearchItem.loadFromData(json_array.getJSONObject(index));
										if(search_item != null)
											add(search_item);
									}
								}
								catch(Exception e)
								{}//we don't care about ignored items...							
							}
}
