/*
 * Represents one scheduled airing in search results, extending the generic search item with airing
 * fields read from a search document. load lets the base class parse the shared keys, then reads
 * the airing-specific keys one at a time. It finds the airing's channel in the shared SherbetData
 * channel list and builds a QVT URL from the CMS settings and that channel. loadDetailData later
 * fills in missing values from a ScheduleItemDetail, and the title and description accessors
 * prefer airing or franchise text over the base values.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ScheduleItemDetail;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class SearchAiringItem extends SearchItem
{
    protected String  m_s_airing_title = null;
    protected Date    m_d_timestamp = null;
    protected String  m_s_connector_id = null;
    protected boolean m_b_primetime = false;
    protected String  m_s_franchise_name = null;
    protected String  m_s_franchise_description = null;


    public SearchAiringItem()
        {
        super();
        }
    
    public SearchAiringItem(SearchBaseItem item)
        {
        super(item);
        }
    
    /**
     * Parses immediately, so SherbetData must already hold channels and CMS settings, because load
     * looks up both.
     */
    public SearchAiringItem(JSONObject raw)
        {
        super();
        load(raw);
        }
    
    @Override
    public String resumeType()
        {
        return("linear");
        }
    
    @Override
    public void load(JSONObject raw)
        {
        // The base load calls the loadType override below, so resource type and category come from
        // franchise_type rather than type. The class and item type are then forced to airing,
        // whatever that string contained.
        super.load(raw);
        m_resourceClass = SearchBaseItem.ResourceClassAiring;
        m_ItemType      = ItemType.AIRING;
        m_PlayType      = PlayType.LINEAR;
        
        // Each key is read in its own try, so a missing or malformed value leaves only that field
        // at its prior value while the remaining keys still load.
        try {m_d_start_date_time   = Utils.jsonISODate(raw, "start_date_time");} catch (Exception ignore) {}
        try {m_d_end_date_time     = Utils.jsonISODate(raw, "end_date_time");} catch (Exception ignore) {}
        try {m_l_duration          = Utils.jsonLong(raw, "duration");} catch (Exception ignore) {}
        try {m_s_tv_rating         = Utils.jsonString(raw, "tv_rating");} catch (Exception ignore) {}
        try {m_s_mpaa_rating       = Utils.jsonString(raw, "rating");} catch (Exception ignore) {}
        try {m_s_call_sign         = Utils.jsonString(raw, "call_sign");} catch (Exception ignore) {}
        try {m_prg_svc_id          = Utils.jsonInt(raw, "prg_svc_id");} catch (Exception ignore) {}
        try {m_s_airing_title      = Utils.jsonString(raw, "title");} catch (Exception ignore) {}
        // Unlike the other dates, timestamp is parsed with an explicit pattern ending in a literal
        // Z rather than the two-argument form.
        try {m_d_timestamp         = Utils.jsonISODate(raw,"timestamp","yyyy-MM-dd'T'HH:mm:ss'Z'");} catch (Exception ignore) {}
        try {m_s_connector_id      = Utils.jsonString(raw,"connector_id");} catch (Exception ignore) {}
        try {m_guid                = Utils.jsonString(raw,"guid");} catch (Exception ignore) {}
        try {m_d_orig_air_date     = Utils.jsonISODate(raw,"orig_air_date");} catch (Exception ignore) {}
        try {m_b_new_episode       = Utils.jsonBoolean(raw, "new_episode");} catch (Exception ignore) {}
        try {m_b_primetime         = Utils.jsonBoolean(raw, "primetime");} catch (Exception ignore) {}
        try {m_s_franchise_name    = Utils.jsonString(raw,"franchise_name");} catch (Exception ignore) {}
        try {m_s_franchise_description = Utils.jsonString(raw,"franchise_description");} catch (Exception ignore) {}

        Channel channel = null;
        // A program service id of 0 counts as absent, so the id lookup is skipped and only the
        // call-sign lookup below is tried.
        if (m_prg_svc_id != 0) channel = SherbetData.getInstance().getChannels().channelWithPrgSvcId(m_prg_svc_id);

        if (channel == null)   // If we weren't able to find one, try by callsign
            channel = SherbetData.getInstance().getChannels().channelWithCallsign(m_s_call_sign);
            
        // When neither lookup finds a channel the id becomes 0, and the URL below is still built
        // with 0 in the channel position.
        m_move_channel_id  = (channel != null)?channel.move_channel_id():0;
        
        // Example: with move channel id 12 and guid g1, the URL is the CMS base followed by
        // /cms/publish3/channel/assetqvt/<domain key>/12/g1.qvt.
        m_qvt_url = String.format("%s/cms/publish3/channel/assetqvt/%s/%d/%s.qvt", 
                SherbetData.getInstance().getCMSUrl(), 
                SherbetData.getInstance().getCMSDomainKey(),
                m_move_channel_id,m_guid);
        }
    
    @Override
    public void loadDetailData(Object detail)
        {
        ScheduleItemDetail newDetail = null;

        try
            {
            // Any object that is not a ScheduleItemDetail, including null, yields null, and the
            // method then does nothing.
            newDetail = (detail != null) ? ((detail instanceof ScheduleItemDetail) ? (ScheduleItemDetail)detail : null) : null;
            }
        catch (Exception e)
            {
            newDetail = null;
            }
            
        if (newDetail != null)
            {
            // Each field is copied only when this item lacks it, so values already loaded from
            // search data are never overwritten by the detail.
            if ((imageUrl() == null)&&(newDetail.thumbnail() != null)&&(newDetail.thumbnail().url() != null))
                {
                 imageUrl(newDetail.thumbnail().url());
                }
            
            if ((tv_rating() == null)&&(newDetail.tv_rating() != null))
                tv_rating(newDetail.tv_rating());
                
            if ((mpaa_rating() == null)&&(newDetail.mpaa_rating() != null))
                mpaa_rating(newDetail.mpaa_rating());
                
            if ((cast() == null)&&(newDetail.cast() != null))
                cast(newDetail.cast());
                
            if ((genres() == null)&&(newDetail.genres() != null))
                genres(newDetail.genres());
                
            if ((directors() == null)&&(newDetail.directors() != null))
                directors(newDetail.directors());
            }
        }

    @Override
    protected String loadType(JSONObject raw)
        {
        String    s_franchise_type = null;

        // Replaces the base lookup of type, so franchise_type drives the type, class and category
        // classification in the base load.
        try {s_franchise_type = Utils.jsonString(raw, "franchise_type");} catch (Exception ignore) {}
        return(s_franchise_type);
        }

    public String    airing_title() {return(m_s_airing_title);}
    public Date      timestamp() {return(m_d_timestamp);}
    public String    connector_id() {return(m_s_connector_id);}
    public boolean   primetime() {return(m_b_primetime);}
    public String    franchise_name() {return(m_s_franchise_name);}
    public String    franchise_description() {return(m_s_franchise_description);}
    
    /**
     * title and subTitle both return the airing title when it is present; otherwise each falls
     * back to its base behaviour.
     */
    public String title() { return((m_s_airing_title !=  null)?m_s_airing_title:super.title());}
    public String subTitle() { return((m_s_airing_title !=  null)?m_s_airing_title:((super.subTitle() != null)?super.subTitle():null));}
    /**
     * The two descriptions use opposite priorities: the brief one prefers the base text and falls
     * back to the franchise description, while the long one prefers the franchise description.
     */
    public String briefDescription() { String brief = super.briefDescription(); return((brief != null) ? brief : m_s_franchise_description);}
    public String longDescription() { return((m_s_franchise_description !=  null) ? m_s_franchise_description : super.longDescription());}
    
    @Override
    public int timeStatusColor(int checkTime) { return(Utils.scheduleTimeStatusColor(checkTime));}

    /**
     * Returns true only when a connector id exists and begins with MV; a null connector id counts
     * as not a movie.
     */
    public boolean is_movie()
        {
        if (m_s_connector_id != null)
            return(m_s_connector_id.startsWith("MV"));

        return(false);
        }
    }
