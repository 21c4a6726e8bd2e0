/*
 * Models one search result document and classifies it along three independent axes: resource type
 * (franchise or people), resource class (airing, recording, on demand) and category (movie, show,
 * sports). load reads the document fields and derives all three from one type string by substring
 * matching, then maps the class onto the content item type. detailUrl turns the type, class and
 * identifier into a drill-down query URL. Static helpers map a class or category to display text,
 * colors, gradients and icons, falling back to neutral or empty values for unknown input.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SearchBaseItem extends ContentItem
    {
    /**
     * Type and class values are single bits so they can be combined into masks: ResourceTypeAll is
     * 3 and ResourceClassAll is 7.
     */
    public static final int ResourceTypeUnknown     = 0;
    public static final int ResourceTypeFranchise   = 1;
    public static final int ResourceTypePeople      = 2;
    public static final int ResourceTypeAll         = (ResourceTypeFranchise | ResourceTypePeople);

    public static final int ResourceClassUnknown    = 0;
    public static final int ResourceClassAiring     = 1;
    public static final int ResourceClassRecording  = 2;
    public static final int ResourceClassVOD        = 4;
    public static final int ResourceClassAll        = (ResourceClassAiring | ResourceClassRecording | ResourceClassVOD);

    /**
     * Categories are plain values rather than bits. The parser below yields only 0 through 3 and
     * never -1.
     */
    public static final int ResourceCategoryMixed   = -1;
    public static final int ResourceCategoryUnknown = 0;
    public static final int ResourceCategoryMovie   = 1;
    public static final int ResourceCategoryShow    = 2;
    public static final int ResourceCategorySports  = 3;

    protected String   m_s_tms_id = null;
    protected String   m_s_franchise_guid = null;
    protected String   m_s_type = null;
    protected String   m_s_search_name = null;
    protected String   m_s_imageUrl = null;
    /**
     * Raw release entries; parseReleaseYear takes the year from the first entry that has the
     * expected shape.
     */
    protected ArrayList<String> m_list_release_data = null;
    protected int      m_resourceType = ResourceTypeUnknown;
    protected int      m_resourceClass = ResourceClassUnknown;
    protected int      m_resourceCategory = ResourceCategoryUnknown;
    
    public SearchBaseItem()
        {
        super();
        }
    
    public SearchBaseItem(JSONObject raw)
        {
        super();
        load(raw);
        }

    /**
     * Copies every search field. The release list goes into a new list, so later changes to one
     * item's list do not reach the other.
     */
    public SearchBaseItem(SearchBaseItem item)
        {
        super(item);
        m_s_tms_id = item.m_s_tms_id;
        m_s_franchise_guid = item.m_s_franchise_guid;
        m_s_type = item.m_s_type;
        m_s_search_name = item.m_s_search_name;
        m_s_imageUrl = item.m_s_imageUrl;
        if (item.m_list_release_data != null)
            m_list_release_data = new ArrayList<String>(item.m_list_release_data);
        else
            m_list_release_data = null;
        m_resourceType = item.m_resourceType;
        m_resourceClass = item.m_resourceClass;
        m_resourceCategory = item.m_resourceCategory;
        }
    
    /**
     * Builds a people entry for a name and class without any JSON. The category stays unknown and
     * no title is set, so title() falls back to the search name.
     */
    public SearchBaseItem(String name, int resourceClass)
        {
        m_s_search_name = name;
        m_resourceClass = resourceClass;
        m_resourceType  = ResourceTypePeople;
        m_s_type        =  "PeopleAirings";
        }

    public void load(JSONObject raw)
        {
        m_guid = Utils.jsonString(raw, "cms_asset_guid");
        m_s_tms_id = Utils.jsonString(raw, "tms_id");
        m_s_franchise_guid = Utils.jsonString(raw, "franchise_guid");
        m_title = Utils.jsonString(raw, "name");
        m_s_search_name = Utils.jsonString(raw, "search_name");
        m_list_release_data = Utils.jsonStringList(raw, "release_data");
        // Must run after release_data is read, because parseReleaseYear reads that field.
        m_ReleaseYear = parseReleaseYear();     // Release year from the release data
        

        // Subclasses may override loadType to read a different key; the override is used even when
        // load runs from the base constructor.
        m_s_type = loadType(raw);
        if (m_s_type != null)
            {
            // Without this mapping, a bare People type contains no class keyword and gets the
            // unknown class; as peopleairings it becomes people type with airing class.
            if (m_s_type.contentEquals("People")) m_s_type = "PeopleAirings";   // Map "People" type to "PeopleAirings"
            String lowertype = m_s_type.toLowerCase();
            // Example: MovieAirings lowercases to movieairings, which gives franchise type, airing
            // class and movie category.
            m_resourceType = resourceTypeFromLowercaseString(lowertype);
            m_resourceClass = resourceClassFromLowercaseString(lowertype);
            m_resourceCategory = resourceCategoryFromLowercaseString(lowertype);
        
            // An unknown class leaves m_ItemType unchanged.
            switch(m_resourceClass)
                {
                case ResourceClassAiring:
                    m_ItemType = ItemType.AIRING;
                    break;
        
                case ResourceClassRecording:
                    m_ItemType = ItemType.RECORDING;
                    break;
        
                case ResourceClassVOD:
                    m_ItemType = ItemType.ONDEMAND;
                    break;
                    
                default:
                    break;
                }
            }
        }

    protected String loadType(JSONObject raw)
        {
        return(Utils.jsonString(raw, "type"));
        }

    public String     tms_id() {return(m_s_tms_id);}
    public String     franchise_guid() {return(m_s_franchise_guid);}
    public String     type() {return(m_s_type);}
    public String     search_name() {return(m_s_search_name);}
    public String     imageUrl() {return(m_s_imageUrl);}
    public void       imageUrl(String url) {m_s_imageUrl = url;}
    public ArrayList<String> release_data() {return(m_list_release_data);}
    public int        resourceType() {return(m_resourceType);}
    public int        resourceClass() {return(m_resourceClass);}
    public int        resourceCategory() {return(m_resourceCategory);}
    
    /**
     * Falls back to the search name when no name was loaded; subTitle below computes the same
     * value.
     */
    @Override
    public String title() {return((m_title != null)?m_title:((m_s_search_name != null)?m_s_search_name:null));}
    
    public String subTitle() {return((m_title != null)?m_title:((m_s_search_name != null)?m_s_search_name:null));}
    
    public String displayCategory() {return(displayCategoryName(m_resourceCategory));}
    
    @Override
    public int displayColor() {return(displayClassColor(m_resourceClass));}

    @Override
    public int[] displayGradientColors() {return(displayClassGradientColors(m_resourceClass));}
    
    @Override
    public int progressColor() {return(progressClassColor(m_resourceClass));}
    
// Helper methods
    public String detailUrl()
        {
        // Returns null unless a type string is present and both a query value and a class segment
        // can be chosen. Franchise items query by tms id and people items by search name.
        if (m_s_type != null)
            {
            String sq = null;
            String sr_type = null;
            
            switch(m_resourceType)
                {
                case ResourceTypeFranchise:
                    sr_type = "franchise";
                    sq = m_s_tms_id;
                    break;
                    
                case ResourceTypePeople:
                    sr_type = "people";
                    sq = m_s_search_name;
                    break;
                }
                
            if ((sq != null) && (sr_type != null))
                {
                String sr_class = null;
                
                switch (m_resourceClass)
                    {
                    case ResourceClassAiring:
                        sr_class = "airings";
                        break;
                        
                    case ResourceClassRecording:
                        sr_class = "recordings";
                        break;
                        
                    case ResourceClassVOD:
                        sr_class = "vod";
                        break;
                        
                    default:
                        break;
                    }
                
                if (sr_class != null)
                    {
                    // The query is URL-encoded, so a b becomes a+b; if encoding throws, the raw
                    // value is used.
                    try {sq = URLEncoder.encode(sq, "utf-8");} catch (Exception ignore) {}
                    SherbetData data = SherbetData.getInstance();
                    String htpath = null;
                    
                    // Without a lurker, the prefix is built from the search version. Otherwise the
                    // lurker's drilldown prefix is used with trailing slashes stripped, so the
                    // slash in the format below is not doubled.
                    if (data.getLurker() == null)
                        htpath = String.format("/%s/user/schedule",data.getSearchVersion());
                    else
                        {
                        htpath = data.getLurker().search_drilldown_path_prefix();
                        while(htpath.endsWith("/")) htpath = htpath.substring(0, htpath.length() - 1);
                        }
                        
                    // Example: people type, airing class, name a b and no lurker give /<search
                    // version>/user/schedule/people/airings.json?query=a+b, which makeServerUrl
                    // turns into the request URL.
                    return(SherbetData.getInstance().makeServerUrl(String.format("%s/%s/%s.json?query=%s",htpath,sr_type,sr_class,sq)));
                    }
                }
            }
            
        return(null);
        }

// Static methods
    protected static int resourceTypeFromLowercaseString(String ItemType)
        {
        // Any non-null string not containing people counts as franchise, even one with no
        // recognised keyword.
        if (ItemType != null)
            {
            if (ItemType.indexOf("people") >= 0)
                return(ResourceTypePeople);
                
            return(ResourceTypeFranchise);
            }
            
        return(ResourceTypeUnknown);
        }
    
    protected static int resourceClassFromLowercaseString(String ItemType)
        {
        if (ItemType != null)
            {
            // Checks run in this order, so a string containing both recording and airing is a
            // recording, and one containing only franchise counts as an airing.
            if (ItemType.indexOf("recording") >= 0)
                return(ResourceClassRecording);
                
            if (ItemType.indexOf("vod") >= 0)
                return(ResourceClassVOD);
                
            if ((ItemType.indexOf("airing") >= 0)||(ItemType.indexOf("franchise") >= 0))
                return(ResourceClassAiring);
            }
            
        return(ResourceClassUnknown);
        }

    protected static int resourceCategoryFromLowercaseString(String ItemType)
        {
        if (ItemType != null)
            {
            // sport matches both sport and sports; movie is checked first, so a string containing
            // both movie and show is a movie.
            if (ItemType.indexOf("movie") >= 0)
                return(ResourceCategoryMovie);
                
            if (ItemType.indexOf("show") >= 0)
                return(ResourceCategoryShow);
                
            if (ItemType.indexOf("sport") >= 0)
                return(ResourceCategorySports);
            }
            
        return(ResourceCategoryUnknown);
        }
        
    public static String displayCategoryName(int resourceCategory)
        {
        switch (resourceCategory)
            {
            case ResourceCategoryMovie:
                return("MOVIE");

            case ResourceCategoryShow:
                return("SHOW");
                
            case ResourceCategorySports:
                return("SPORTS");
                
            default:
                break;
            }

        return(null);
        }

    /**
     * This and the following class helpers return a neutral or empty value for unknown or combined
     * classes, so they accept any int, including the All masks.
     */
    public static int progressClassColor(int resourceClass)
        {
        switch (resourceClass)
            {
            case ResourceClassAiring:
                return(Utils.scheduleAvailableProgressColor());
                
            case ResourceClassRecording:
                return(Utils.recordingAvailableProgressColor());
                
            case ResourceClassVOD:
                return(Utils.vodAvailableProgressColor());
                
            default:
                break;
            }

        return(Utils.neutralAvailableProgressColor());
        }
     
     public static int displayClassColor(int resourceClass)
         {
         switch(resourceClass)
             {
             case ResourceClassAiring:
                 return(Utils.scheduleTimeStatusColor(0));
                 
             case ResourceClassRecording:
                 return(Utils.recordingTimeStatusColor(-1));
                 
             case ResourceClassVOD:
                 return(Utils.vodTextColor());
                 
             default:
                 break;
             }
         
         return(Utils.neutralTimeStatusColor());
         }
         
    public static int[] displayClassGradientColors(int resourceClass)
        {
        switch(resourceClass)
            {
            case ResourceClassAiring:
                return(Utils.scheduleGradientColors());
                
            case ResourceClassRecording:
                return(Utils.recordingGradientColors());
                
            case ResourceClassVOD:
                return(Utils.vodGradientColors());
                
            default:
                break;
            }
            
        return(Utils.neutralGradientColors());
        }
        
     public static String displayClassName(int resourceClass)
         {
         return(displayClassName(resourceClass,true));
         }
         
     public static String displayClassName(int resourceClass, boolean plural)
         {
         switch(resourceClass)
             {
             case ResourceClassAiring:
                 return(plural?"Airings":"Airing");
    
             case ResourceClassRecording:
                 return(plural?"Recordings":"Recording");
                 
             case ResourceClassVOD:
                 // On-demand items are labelled as movies, in singular or plural.
                 return(plural?"Movies":"Movie");
    
             default:
                 break;
             }

         // An unknown class yields an empty string rather than null.
         return("");
         }

      public static int displayClassIconId(int resourceClass)
          {
          switch(resourceClass)
              {
              case ResourceClassAiring:
                  return(R.drawable.indicator_airing_available);
                  
              case ResourceClassRecording:
                  return(R.drawable.indicator_recording_available);
    
              case ResourceClassVOD:
                  return(R.drawable.indicator_vod_available);
    
              default:
                  break;
              }
              
         // 0 is returned for an unknown class, meaning no icon resource.
         return(0);
         }
     
// Private methods
     private String parseReleaseYear()
         {
         // Example: an entry a:b:c-d splits into three parts, its third part splits into c and d,
         // and c is returned. Entries with fewer than three colon parts or no dash in the third
         // part are skipped, as are entries that throw; with no match the year is null.
         if (m_list_release_data != null)
             {
             for (String data : m_list_release_data)
                 {
                 try
                     {
                     String[] aData = data.split(":", 3);
                     
                     if (aData.length == 3)
                         {
                         String[] aDateRange = aData[2].split("-",2);
                         
                         if (aDateRange.length == 2)
                             return(aDateRange[0]);
                         }
                     }
                 catch (Exception ignore) {}
                 }
             }
             
         return(null);
         }
    
    }
