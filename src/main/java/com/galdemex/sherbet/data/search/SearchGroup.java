/*
 * Holds one group of search results, built in one of two ways. It is either parsed from a group
 * object, whose doclist becomes the items and whose groupValue is kept, or built from a name as
 * one people entry per available class. displayTitle returns the search name of the first item
 * that has one.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class SearchGroup
    {
    protected SearchBaseItems m_list_items = null;
    protected String m_s_groupValue = null;

    /**
     * Leaves items null, so items() and displayTitle() see no list until load runs.
     */
    public SearchGroup()
        {
        super();
        }
    
    public SearchGroup(JSONObject raw)
        {
        super();
        load(raw);
        }
    
    /**
     * Entries are added in VOD, airing, recording order and only for classes the account has, so
     * the list can end up empty; groupValue stays null.
     */
    public SearchGroup(String name)
        {
        m_list_items = new SearchBaseItems();
        
        SherbetData data = SherbetData.getInstance();
        
        if (data.hasOndemand())
            m_list_items.add(new SearchBaseItem(name,SearchBaseItem.ResourceClassVOD));
            
        if (! data.channelsEmpty())
            m_list_items.add(new SearchBaseItem(name,SearchBaseItem.ResourceClassAiring));
            
        if (data.hasRecordings())
            m_list_items.add(new SearchBaseItem(name,SearchBaseItem.ResourceClassRecording));
        }
    
    public void load(JSONObject raw)
        {
        m_list_items = new SearchBaseItems(raw);

        try {m_s_groupValue = Utils.jsonString(raw, "groupValue");} catch (Exception ignore) {}
        }
        
    public String groupValue() {return(m_s_groupValue);}
    public SearchBaseItems items() {return(m_list_items);}
    public String displayTitle()
        {
        if (m_list_items != null)
            {
            for (SearchBaseItem item : m_list_items)
                {
                String search_name = item.search_name(); 
                    
                if (search_name != null)
                    {
                    return(search_name);
                    }
                }
            }
            
        return(null);
        }
    }
