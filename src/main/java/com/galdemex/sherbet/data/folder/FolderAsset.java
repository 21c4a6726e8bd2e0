/*
 * Builds one catalog video item from a JSON object and exposes its fields to the rest of the app.
 * load copies top-level keys, then keys from a nested "metadata" object, picks the TV and MPAA
 * ratings out of a prefixed rating list, and walks "linked_assets" to take a trailer URL and build
 * nested FolderAsset recommendations through the same load. The current Entitlement chosen by
 * setEntitlement is shared state that, once set, overrides qvt_url() and supplies resumeType().
 * detailUrl builds the CMS info URL from the numeric id, or from the external id when the numeric
 * id is 0.
 */
package com.galdemex.sherbet.data.folder;

import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderAsset extends ContentItem
{
    /**
     * Numeric id; 0 means none was loaded, and detailUrl() then falls back to the guid.
     */
    protected int m_i_asset_id                          = 0;
    protected String m_s_vod                            = null;
    protected int m_i_state                             = 0;
    protected boolean m_b_timeshiftable                 = false;
    protected boolean m_b_adult                         = false;
    protected Date m_date_created                       = null;
    protected Date m_date_last_modified                 = null;
    protected double m_dbl_duration                     = 0.0;
    protected String m_s_tv_rating                      = null;
    protected String m_s_mpaa_rating                    = null;
    protected boolean m_b_featured                      = false;
    protected String m_s_description                    = null;
    protected String m_s_short_description              = null;
    protected String m_s_franchise_guid                 = null;
    protected String m_s_franchise_type                 = null;
    protected String m_s_franchise_connector_id         = null;
    protected String m_s_tms_id                         = null;
    protected boolean m_b_visible                       = false;
    protected String m_s_trailer_qvt_url                = null;
    protected String m_s_rt_score                       = null;
    protected String m_s_rt_freshness                   = null;
    protected String m_s_surround                       = null;
    protected String m_s_ccfilename                     = null;
    protected String m_s_studio                         = null;
    
    protected ArrayList<String> m_ClosedCaptions        = null;
    protected ArrayList<String> m_list_cast             = null;
    protected ArrayList<String> m_list_directors        = null;
    protected ArrayList<String> m_list_genres           = null;
    protected ArrayList<String> m_list_entitlement_types = null;
    /**
     * Stays null unless load parsed at least one "Recommendation" linked asset.
     */
    protected ArrayList<FolderAsset> m_list_recommendations = null;
    protected Thumbnail m_thumbnail                     = null;
    protected Thumbnail m_thumbnailPromo                = null;
    protected Entitlements m_Entitlements               = null;
    /**
     * The entitlement chosen by setEntitlement; while non-null it decides qvt_url() and
     * resumeType().
     */
    protected Entitlement m_Entitlement                 = null;
    protected Folder m_ParentFolder                     = null;

    ////////////////////////////////////////////////////////////////////////////
    public FolderAsset()
    {
    }
    ////////////////////////////////////////////////////////////////////////////
    public FolderAsset( String guid )    
    {
        m_guid = guid;
    }
    ////////////////////////////////////////////////////////////////////////////
    public FolderAsset( JSONObject data ) 
    {
        load( data );
    }
    ////////////////////////////////////////////////////////////////////////////
    public FolderAsset( JSONObject data, Folder parent ) 
    {
        load( data );
        setParentFolder( parent );
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String resumeType()
    {
        // Null until an entitlement has been chosen through setEntitlement.
        return m_Entitlement!=null ? m_Entitlement.typeString() : null;
    }
    ////////////////////////////////////////////////////////////////////////////
    public void load( JSONObject data )
    {
        // "asset_id" is preferred over "id". Linked assets rely on this, because their own id is
        // copied into "asset_id" before they are loaded.
        if (data.has("asset_id")) {
            m_i_asset_id = Utils.jsonInt( data, "asset_id" );
        } else {
            m_i_asset_id = Utils.jsonInt( data, "id" );
        }
        m_guid = Utils.jsonString( data, "external_id" );
        m_title = Utils.jsonString( data, "title" );
        m_qvt_url = Utils.jsonString( data, "qvt_url" );
        m_s_vod = Utils.jsonString( data, "vod" );
        m_i_state = Utils.jsonInt( data, "state" );
        m_b_timeshiftable = Utils.jsonBoolean( data, "timeshiftable" );
        m_b_adult = Utils.jsonBoolean( data, "adult" );
        m_list_entitlement_types = Utils.jsonStringList( data, "entitlement_types" );
        m_date_created = Utils.jsonISODate( data, "created" );
        m_date_last_modified = Utils.jsonISODate( data, "last_modified" );
        m_dbl_duration = Utils.jsonDouble( data, "duration" );
        
        // The exception is swallowed, so a missing or non-object "metadata" leaves metadata null,
        // and every metadata read below is handed null.
        JSONObject metadata = null;
        try { metadata = data.getJSONObject( "metadata" ); } catch( Exception e ) { }
        
        ArrayList<String> ratings = Utils.jsonStringList( metadata, "ratings" );
        // The plural key wins; the singular "rating" key is tried only when "ratings" yields null
        // or an empty list.
        if( ratings==null || ratings.isEmpty() ) ratings = Utils.jsonStringList( metadata, "rating" );
        
        // Takes the first entry starting with "upr_", with the prefix stripped. For ["upr_TV-14",
        // "mpaa_PG"], the TV rating is "TV-14" and the MPAA rating is "PG".
        try { m_s_tv_rating = ratings!=null ? getRatingWithPrefix( ratings, "upr_" ) : null; } catch( Exception e ) { }         
        // Each entry is tried against "mpaa_" and then "us_mpaa_" before moving on, so list order
        // matters more than prefix order.
        try { m_s_mpaa_rating = ratings!=null ? getRatingWithPrefixes( ratings, "mpaa_", "us_mpaa_" ) : null; } catch( Exception e ) { }         
        
        m_b_featured = Utils.jsonBoolean( metadata, "featured", false );
        m_s_description = Utils.jsonString( metadata, "description" );
        m_s_short_description = Utils.jsonString( metadata, "short_description" );
        m_ReleaseYear = Utils.jsonString( metadata, "release_year" );
        // A literal "null" string in the data is treated as no release year.
        if( m_ReleaseYear!=null && m_ReleaseYear.equals("null") ) m_ReleaseYear = null;
        m_s_franchise_guid = Utils.jsonString( metadata, "franchise_guid" );
        m_s_franchise_type = Utils.jsonString( metadata, "franchise_type" );
        m_s_franchise_connector_id = Utils.jsonString( metadata, "franchise_connector_id" );
        m_s_tms_id = Utils.jsonString( metadata, "tms_id" );
        m_list_genres = Utils.jsonStringList( metadata, "genre" );
        m_list_directors = Utils.jsonStringList( metadata, "director" );
        m_list_cast = Utils.jsonStringList( metadata, "cast" );
        m_s_rt_score = Utils.jsonString( metadata, "rt_score" );
        m_s_rt_freshness = Utils.jsonString( metadata, "rt_freshness" );
        m_s_surround = Utils.jsonString( metadata, "surround" );
        m_s_ccfilename = Utils.jsonString( metadata, "ccFilename" );
        m_s_studio = Utils.jsonString( metadata, "studio" );
        m_s_rt_score = Utils.jsonString( metadata, "rt_score" );
        m_ClosedCaptions = Utils.jsonStringList( metadata, "cc" );
        JSONObject visibility = null;
        // optJSONObject gives null instead of throwing when "visibility" is absent, so visible is
        // read from null in that case.
        try { visibility = data.optJSONObject( "visibility" ); } catch( Exception e ) { }
        m_b_visible = Utils.jsonBoolean( visibility, "visible" );

        try
        {
            m_thumbnail = Thumbnail.fromData( data.getJSONObject( "thumbnail" ) );
        }
        catch( Exception e ) { }

        try
        {
            // If metadata is null, the NullPointerException is caught here and the promo thumbnail
            // stays null.
            m_thumbnailPromo = Thumbnail.fromData( metadata.getJSONObject( "promo_image" ) );
        }
        catch( Exception e ) { }

        if( data.has("entitlements") )
        {
            try
            {
                // Entitlements is constructed from the whole asset object, not from the
                // "entitlements" value alone.
                m_Entitlements = new Entitlements( data );
            }
            catch( Exception e ) { }
        }

        if( data.has( "linked_assets" ) )
        {
            JSONArray linked_assets = null;
            try
            {
                linked_assets = data.getJSONArray( "linked_assets" );
            }
            catch( Exception e ) { }

            // Each Trailer entry overwrites this, so the last trailer in the array wins.
            String trailer_qvt_url = null;
            ArrayList<FolderAsset> recommendations = new ArrayList<FolderAsset>();

            for( int index=0; linked_assets!=null && index < linked_assets.length(); index++ )
            {
                JSONObject linked_asset = null;
                if( linked_assets!=null && linked_assets.length()>0 )
                {
                    try
                    {
                        linked_asset = linked_assets.getJSONObject( index );
                    }
                    catch( Exception e ) { }
                }

                if( linked_asset!=null )
                {
                    // Copies the linked entry's own ids into the keys load reads, so the
                    // recommendation built below gets the linked asset's id and guid rather than
                    // none. This mutates the caller's JSON. Each put is guarded separately, so one
                    // missing key does not block the other.
                    try { linked_asset.put( "asset_id", linked_asset.getInt( "linked_asset_id" ) ); } catch( Exception e ) { }
                    try { linked_asset.put( "external_id", linked_asset.getString( "linked_id" ) ); } catch( Exception e ) { }

                    String link_type = Utils.jsonString( linked_asset, "link_type" );
                    if( link_type!=null )
                    {
                        // The link type is matched case-insensitively, and any other link type is
                        // ignored.
                        if( link_type.equalsIgnoreCase( "Trailer" ) )
                        {
                            trailer_qvt_url = Utils.jsonString( linked_asset, "qvt_url" );
                        }
                        else if( link_type.equalsIgnoreCase( "Recommendation" ) )
                        {
                            try
                            {
                                // Recursive: a recommendation's own "linked_assets" are parsed the
                                // same way. One bad entry is skipped without stopping the loop.
                                FolderAsset recommendation = new FolderAsset( linked_asset );
                                recommendations.add( recommendation );
                            }
                            catch( Exception e ) { }
                        }
                    }
                }
            }

            // Fields are assigned only when something was found, so calling load again on data
            // without a trailer or recommendations keeps the earlier values.
            if( trailer_qvt_url!=null ) m_s_trailer_qvt_url = trailer_qvt_url;
            if( recommendations.size()>0 ) m_list_recommendations = recommendations;
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    public String getRating()   
    { 
        // Returns the MPAA rating, not the TV rating.
        return mpaa_rating();
    }
    ////////////////////////////////////////////////////////////////////////////
    public void setFeatured( boolean value )
    {
        m_b_featured = value;
    }    
    ////////////////////////////////////////////////////////////////////////////
    protected void asset_id( int asset_id ) { m_i_asset_id = asset_id; }
    /**
     * Scans in list order and returns the first entry carrying the prefix, stripped. A null list
     * or no match gives null.
     */
    protected static String getRatingWithPrefix( ArrayList<String> list_ratings, String prefix )
    {
        if( list_ratings!=null )
        {
            for( String raw_rating : list_ratings )
            {
                String ret = getRatingWithPrefix( raw_rating, prefix );
                if( ret!=null ) return ret;
            }
        }

        return null;   
    }    
    ////////////////////////////////////////////////////////////////////////////
    protected static String getRatingWithPrefixes( ArrayList<String> list_ratings, String prefix1, String prefix2 )
    {
        // Both prefixes are checked per entry before the next entry is tried, so an earlier
        // "us_mpaa_" entry beats a later "mpaa_" one.
        if( list_ratings!=null )
        {
            for( String raw_rating : list_ratings )
            {
                String ret = getRatingWithPrefix( raw_rating, prefix1 );
                if( ret!=null ) return ret;
                ret = getRatingWithPrefix( raw_rating, prefix2 );
                if( ret!=null ) return ret;
            }
        }

        return null;   
    }    
    ////////////////////////////////////////////////////////////////////////////
    protected static String getRatingWithPrefix( String rating, String prefix )
    {
        // "us_mpaa_R" with prefix "us_mpaa_" gives "R". "us_mpaa_R" with "mpaa_" gives null,
        // because startsWith matches only at the start.
        String ret = null;
        if( rating!=null )
        {
            if( rating.startsWith( prefix ) ) ret = rating.substring( prefix.length() );
        }

        return ret;
    }
    ////////////////////////////////////////////////////////////////////////////
    protected static void fixActorNames( ArrayList<String> actor_names )
    {
        // Rewrites the list in place; a null list does nothing.
        int max = actor_names!=null ? actor_names.size() : 0;
        for( int index=0; index < max; index++ )
        {
            String actor_name = actor_names.get( index );
            actor_name = fixActorName( actor_name );
            actor_names.set( index, actor_name );
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    protected static String fixActorName( String actor_name )
    {
        // Turns "Last, First" into "First Last", splitting at the first comma only. "A, B, C"
        // becomes "B, C A". A name without a comma is returned unchanged.
        int pos = actor_name!=null ? actor_name.indexOf( "," ) : -1;
        if( pos>=0 )
        {
            String s_first_name = "";
            String s_last_name = "";
            try
            {
                s_first_name = actor_name.substring( pos + 1 ).trim();
            }
            catch( Exception e ) { }

            try
            {
                s_last_name = actor_name.substring( 0, pos ).trim();
            }
            catch( Exception e ) { }

            // The space is added only when both parts are non-empty, so ", Name" becomes "Name"
            // with no leading space.
            String spacer = (s_first_name.length()>0 && s_last_name.length()>0 ) ? " " : "";
            actor_name = String.format( "%s%s%s", s_first_name, spacer, s_last_name );
        }

        return actor_name;
    }
    ////////////////////////////////////////////////////////////////////////////
    public String detailUrl()   { return asset_id()!=0 ? detailUrl( asset_id() ) : detailUrl( guid() ); }
    /**
     * The no-argument detailUrl() calls this overload when asset_id() is non-zero, and the String
     * overload with guid() otherwise. Both insert the id into the same CMS path under the VOD base
     * URL.
     */
    public static String detailUrl( int asset_id )
    {
        return String.format( "%s/cms/publish3/asset/info/%d.json", SherbetData.getInstance().getCMSUrl_VOD(), asset_id );
    }
    ////////////////////////////////////////////////////////////////////////////
    public static String detailUrl( String external_id )
    {
        return String.format( "%s/cms/publish3/asset/info/%s.json", SherbetData.getInstance().getCMSUrl_VOD(), external_id );
    }
    ////////////////////////////////////////////////////////////////////////////
    public int asset_id()                           { return m_i_asset_id; }
    @Override
    public String qvt_url()                         { return m_Entitlement!=null ? m_Entitlement.qvt_url() : m_qvt_url; }
    public String vod()                             { return m_s_vod; }
    public int state()                              { return m_i_state; }
    public boolean timeshiftable()                  { return m_b_timeshiftable; }
    public boolean adult()                          { return m_b_adult; }
    public Date created()                           { return m_date_created; }
    public Date last_modified()                     { return m_date_last_modified; }
    public double duration()                        { return m_dbl_duration; }
    public String tv_rating()                       { return m_s_tv_rating; }
    public String mpaa_rating()                     { return m_s_mpaa_rating; }
    public boolean featured()                       { return m_b_featured; }
    public String description()                     { return m_s_description; }
    public String short_description()               { return m_s_short_description; }
    public String franchise_guid()                  { return m_s_franchise_guid; }
    public String franchise_type()                  { return m_s_franchise_type; }
    public String franchise_connector_id()          { return m_s_franchise_connector_id; }
    public String tms_id()                          { return m_s_tms_id; }
    public boolean visible()                        { return m_b_visible; }
    public String trailer_qvt_url()                 { return m_s_trailer_qvt_url; }
    public String rt_score()                        { return m_s_rt_score; }
    public String rt_freshness()                    { return m_s_rt_freshness; }
    public String surround()                        { return m_s_surround; }
    public String ccfilename()                      { return m_s_ccfilename; }
    public String studio()                          { return m_s_studio; }
    public ArrayList<String> closedCaptions()       { return m_ClosedCaptions; }
    public ArrayList<String> cast()                 { return m_list_cast; }
    public ArrayList<String> directors()            { return m_list_directors; }
    public ArrayList<String> genres()               { return m_list_genres; }
    public ArrayList<String> entitlementTypes()     { return m_list_entitlement_types; }
    public ArrayList<FolderAsset> recommendations() { return m_list_recommendations; }
    public Thumbnail thumbnail()                    { return m_thumbnail; }
    public Thumbnail thumbnailPromo()               { return m_thumbnailPromo; }
    /**
     * True when the connector id starts with "MV", or when the franchise type is exactly "movie"
     * (case-sensitive).
     */
    public boolean is_movie()                       { return (m_s_franchise_connector_id!=null && m_s_franchise_connector_id.startsWith( "MV" )) || (m_s_franchise_type!=null && m_s_franchise_type.compareTo( "movie" )==0); }
    public Entitlements entitlements()              { return m_Entitlements; }
    public Entitlement entitlement()                { return m_Entitlement; }
    ////////////////////////////////////////////////////////////////////////////
    public Entitlement setEntitlement( Entitlement entitlement )
    {
        // A null argument leaves the state unchanged and returns the current entitlement.
        if( entitlement!=null )
        {
            String id = entitlement.externalId();
            if( m_Entitlements!=null && m_Entitlements.size()>0 )
            {
                for( Entitlement e : m_Entitlements )
                {
                    // A match updates the stored entitlement in place and makes that stored object
                    // current, so the instance held in m_Entitlements stays the one in use.
                    if( e.externalId().equals( id ) )
                    {
                        e.update( entitlement );
                        m_Entitlement = e;
                        break;
                    }
                }
            }
            
            // Only fills an empty slot. If an entitlement was already current and no match was
            // found, the earlier one is kept and the argument is not stored.
            if( m_Entitlement==null ) m_Entitlement = entitlement;
        }
        
        return m_Entitlement;
    }
    ////////////////////////////////////////////////////////////////////////////
    public Entitlement setEntitlement( String external_id )
    {
        // Replaces the current entitlement with whatever find returns. Without a loaded
        // collection, the current one is left as it is.
        if( m_Entitlements!=null ) m_Entitlement = m_Entitlements.find( external_id );
        return m_Entitlement;
    }
    ////////////////////////////////////////////////////////////////////////////
    public Folder getParentFolder()
    {
        return m_ParentFolder;
    }
    ////////////////////////////////////////////////////////////////////////////
    public void setParentFolder( Folder parentFolder )
    {
        m_ParentFolder = parentFolder;
    }
}
