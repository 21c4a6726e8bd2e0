/*
 * Base record for a playable item, on-demand, recording or airing, identified by a guid and
 * several channel ids. Its PlayType, which can change after creation, picks the text, gradient and
 * progress colors through Utils helpers. getChannel resolves the item to a lineup channel held by
 * SherbetData, with the barker channel as a last resort. addFields writes the item's fields into a
 * JSON object.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class ContentItem {

    /**
     * Kind of content; within this class only the copy constructor assigns it, so it otherwise
     * stays ONDEMAND.
     */
    public static enum ItemType {
        ONDEMAND,
        RECORDING,
        AIRING
    }

    /**
     * Where the item is played from; it selects the colors below and can change through
     * setPlayType.
     */
    public static enum PlayType {
        LINEAR,
        WATCHLIST,
        SEARCH,
        ONDEMAND
    }

    // identifiers
    protected String m_guid = null;
    protected String m_callsign = null;
    protected int m_prg_svc_id = 0;
    protected int m_move_channel_id = 0;
    protected int m_recording_rule_id = 0;
    protected int m_recording_id = 0;

    protected String m_ReleaseYear = null;

    protected Date m_startDateTime = null;
    protected String m_title = null;

    protected String m_qvt_url = null;

    protected ItemType m_ItemType = ItemType.ONDEMAND;
    protected PlayType m_PlayType = PlayType.ONDEMAND;

    public ContentItem() {
    }

    /**
     * Copies field by field; the start Date object is shared with src, not duplicated.
     */
    public ContentItem( ContentItem src ) {
        m_guid = src.m_guid;
        m_callsign = src.m_callsign;
        m_prg_svc_id = src.m_prg_svc_id;
        m_move_channel_id = src.m_move_channel_id;
        m_recording_rule_id = src.m_recording_rule_id;
        m_recording_id = src.m_recording_id;
        m_ReleaseYear = src.m_ReleaseYear;
        m_startDateTime = src.m_startDateTime;
        m_title = src.m_title;
        m_qvt_url = src.m_qvt_url;
        m_ItemType = src.m_ItemType;
        m_PlayType = src.m_PlayType;
    }

    // guid
    public String guid() {
        return m_guid;
    }

    // title
    public String title() {
        return m_title;
    }

    // callsign
    public String callsign() {
        return m_callsign;
    }

    // prg_svc_id
    public int prg_svc_id() {
        return m_prg_svc_id;
    }

    // move_channel_id
    public int move_channel_id() {
        return m_move_channel_id;
    }

    // recording_rule_id
    public int recording_rule_id() {
        return m_recording_rule_id;
    }

    // recording_id
    public int recording_id() {
        return m_recording_id;
    }

    // ReleaseYear
    public String releaseYear() {
        return m_ReleaseYear;
    }

    // startTime
    public Date startTime() {
        return m_startDateTime;
    }

    // qvt_url
    public String qvt_url() {
        return m_qvt_url;
    }

    // itemType
    public ItemType itemType() {
        return m_ItemType;
    }

    // playType
    public PlayType playType() {
        return m_PlayType;
    }

    public void setPlayType( PlayType play_type ) {
        m_PlayType = play_type;
    }

    // resume description
    public String resumeType() {
        // Always null in this class.
        return null;
    }

    public int displayColor() {
        // The switch covers all four PlayType values, so every case overwrites this neutral
        // initial value; SEARCH sets the same neutral color again.
        int nColor = Utils.neutralTimeStatusColor();
        switch( m_PlayType ) {
            case LINEAR:
                nColor = Utils.scheduleTimeStatusColor(0);
                break;

            case WATCHLIST:
                nColor = Utils.recordingTimeStatusColor(-1);
                break;

            case SEARCH:
                nColor = Utils.neutralTimeStatusColor();
                break;

            case ONDEMAND:
                nColor = Utils.vodTextColor();
                break;
        }

        return nColor;
    }

    public int[] displayGradientColors() {
        // Uses the same play-type mapping as displayColor and returns a gradient color array.
        int[] nColors = Utils.neutralGradientColors();
        switch( m_PlayType ) {
            case LINEAR:
                nColors = Utils.scheduleGradientColors();
                break;

            case WATCHLIST:
                nColors = Utils.recordingGradientColors();
                break;

            case SEARCH:
                nColors = Utils.neutralGradientColors();
                break;

            case ONDEMAND:
                nColors = Utils.vodGradientColors();
                break;
        }
        return nColors;
    }

    public int progressColor() {
        // Applies the same mapping again, this time for the available-progress color.
        int nColor = Utils.neutralAvailableProgressColor();
        switch( m_PlayType ) {
            case LINEAR:
                nColor = Utils.scheduleAvailableProgressColor();
                break;

            case WATCHLIST:
                nColor = Utils.recordingAvailableProgressColor();
                break;

            case SEARCH:
                nColor = Utils.neutralAvailableProgressColor();
                break;

            case ONDEMAND:
                nColor = Utils.vodAvailableProgressColor();
                break;
        }
        return nColor;
    }

    // find channel
    public Channel getChannel() {
        // Tries the move channel id, then prg_svc_id, then callsign. The id lookups skip ids of
        // zero or below, so an item with only a callsign still resolves. If all of these fail, the
        // barker channel is returned when it is valid and has the same move channel id; otherwise
        // the result is null.
        Channels channels = SherbetData.getInstance().getChannels();
        Channel channel = channels.channelWithMoveId(m_move_channel_id);
        if( channel == null ) {
            channel = channels.channelWithPrgSvcId(m_prg_svc_id);
            if( channel == null )
                channel = channels.channelWithCallsign(m_callsign);
        }

        if( channel == null ) {
            BarkerChannel barkerChannel = SherbetData.getInstance().getBarkerChannel();
            if( barkerChannel.isValid() && barkerChannel.move_channel_id() == m_move_channel_id ) {
                channel = barkerChannel;
            }
        }

        return channel;
    }

    public void addFields( JSONObject obj ) {
        // Writes every identifier, the title and both types. org.json removes a key that is put
        // with null, so a null guid, callsign or title leaves that key out. Any failure is
        // swallowed, which can leave obj partly filled.
        try {
            obj.put( "guid", m_guid );
            obj.put( "callsign", m_callsign );
            obj.put( "prg_svc_id", m_prg_svc_id );
            obj.put( "move_channel_id", m_move_channel_id );
            obj.put( "recording_rule_id", m_recording_rule_id );
            obj.put( "recording_id", m_recording_id );
            // The start time is stored as whole epoch seconds, so 90,500 ms gives 90; -1 marks a
            // missing start time.
            if( m_startDateTime != null )
                obj.put( "start_time", ( m_startDateTime.getTime() / 1000 ) );
            else
                obj.put( "start_time", -1 );
            obj.put( "title", m_title );
            // Enum names are written in lower case, so ONDEMAND becomes "ondemand".
            obj.put( "item_type", m_ItemType.name().toLowerCase() );
            obj.put( "play_type", m_PlayType.name().toLowerCase() );
        } catch( Exception e ) {}
    }
}
