/*
 * Builds a list of search result items from the doclist.docs array of a response, dropping items
 * whose class the current account cannot use. Each document is parsed on its own, so one that
 * fails is skipped while the rest are kept. A response without doclist or docs leaves the list
 * empty.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.SherbetData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBaseItems extends ArrayList<SearchBaseItem>
    {
    private static final long serialVersionUID = 1L;

    public SearchBaseItems()
        {
        super();
        }
    
    public SearchBaseItems(JSONObject raw)
        {
        super();
        load(raw);
        }
    
    public void load(JSONObject raw)
        {
        try
            {
            SherbetData data = SherbetData.getInstance();
            JSONArray jsonItemsArray = raw.getJSONObject("doclist").getJSONArray("docs");

            for (int i = 0; i < jsonItemsArray.length(); ++i)
                {
                try
                    {
                    SearchBaseItem item = new SearchBaseItem(jsonItemsArray.getJSONObject(i));
                    boolean fAdd = false;
                    
                    // Airings are kept only when channels exist, recordings only when recordings
                    // are available, and on-demand items only when on-demand content is available;
                    // items of unknown class are always kept.
                    switch (item.m_resourceClass)
                        {
                        case SearchItem.ResourceClassAiring:
                            fAdd = !data.channelsEmpty();
                            break;
                            
                        case SearchItem.ResourceClassRecording:
                            fAdd = data.hasRecordings();
                            break;
                            
                        case SearchItem.ResourceClassVOD:
                            fAdd = data.hasOndemand();
                            break;
                            
                        default:
                            fAdd = true;
                            break;
                        }
                        
                    if (fAdd)
                        add(item);
                    }
                catch (Exception ignore) {}
                }
            }
        catch (Exception e) {}
        }
    
    }
