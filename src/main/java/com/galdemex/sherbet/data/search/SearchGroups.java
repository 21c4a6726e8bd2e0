/*
 * Parses the groups array of a search response into SearchGroup objects, keeping only groups with
 * at least one item. Also builds the paged search request URL from the terms and the shared
 * SherbetData settings.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.SherbetData;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGroups extends ArrayList<SearchGroup>
    {
    public  static final int     SearchResultPageSize = 35;
    
    private static final long    serialVersionUID = -1L;
    
    
    public SearchGroups()
        {
        super();
        }
    
    public SearchGroups(JSONObject raw)
        {
        super();
        load(raw);
        }
    
    public void load(JSONObject raw)
        {
        try
            {
            JSONArray groupsArray = raw.getJSONArray("groups");
            
            for (int i=0; i < groupsArray.length(); ++i)
                {
                try
                    {
                    SearchGroup group = new SearchGroup(groupsArray.getJSONObject(i));
                    // A group that fails to parse or has no usable items is dropped without
                    // stopping the rest.
                    if (group.items().size() > 0) add(group);
                    }
                catch (Exception ignore) {}
                }
            }
        catch (Exception ignore) {}
        }

    public static String Url(String search_terms) { return(Url(search_terms,0,SearchGroups.SearchResultPageSize));}
    
    /**
     * page_index is zero-based and is sent one-based, so Url("a b") yields
     * <path>?per_page=35&page=1&query=a+b. The path is the lurker's search path when a lurker
     * exists, otherwise /<search version>/user/search.json.
     */
    public static String Url(String search_terms, int page_index, int page_size)
        {
        String sq = search_terms;
        
        try {sq = URLEncoder.encode(search_terms,"utf-8");} catch (Exception ignore) {}
        SherbetData data = SherbetData.getInstance();
        String urlPath = data.getLurker() != null ? data.getLurker().search_path() : String.format("/%s/user/search.json", data.getSearchVersion());
        
        return(SherbetData.getInstance().makeServerUrl(String.format("%s?per_page=%d&page=%d&query=%s",urlPath,page_size,page_index + 1,sq)));
        }
    }
