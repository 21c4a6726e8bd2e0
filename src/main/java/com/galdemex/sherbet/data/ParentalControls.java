/*
 * Holds a user's parental-control settings: blocked channel ids, ordered movie and TV rating
 * lists, the chosen restriction rating for each, and whether unrated content is blocked. Ratings
 * and restrictions arrive through separate JSON loads in either order, and each restriction string
 * is turned into a position in its rating list only once both loaded flags are set. verify() uses
 * those positions to map a channel, schedule item, recording, folder asset or search result to a
 * Status code. The save, delete, change-PIN and remind methods only build ContentRequests for the
 * server's parental-controls endpoints and never send them.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.data.search.SearchItem;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParentalControls {

	/**
	 * Codes returned by verify(); the negative Unknown and zero OK count as not blocked, and every
	 * positive code is a block reason.
	 */
	public static class Status {
		public static final int Unknown = -1;
		public static final int OK = 0;
		public static final int BlockedChannel = 1;
		public static final int BlockedTVRating = 2;
		public static final int BlockedTVUnrated = 3;
		public static final int BlockedMovieRating = 4;
		public static final int BlockedMovieUnrated = 5;	
		
		public static boolean blockedStatus( int status )
		{
			return status > 0;
		}
	}
	
	/**
	 * Set when the server returned restrictions; createSaveRequest uses it to choose PUT for an
	 * update over POST for a first save.
	 */
	protected boolean					m_b_exist = false;
	protected ArrayList<Integer>		m_list_blocked_channels = new ArrayList<Integer>();
	protected ArrayList<String>			m_list_movie_ratings = new ArrayList<String>();
	protected String					m_s_movie_restriction = null;
	/**
	 * Position of m_s_movie_restriction in m_list_movie_ratings, or -1 when it is unset or not in
	 * the list; the TV index below follows the same rule.
	 */
	protected int						m_i_movie_restriction_index = -1;
	protected boolean					m_b_movie_restriction_unrated = false;
	protected ArrayList<String>			m_list_tv_ratings = new ArrayList<String>();
	protected String					m_s_tv_restriction = null;
	protected int						m_i_tv_restriction_index = -1;
	protected boolean					m_b_tv_restriction_unrated = false;
	protected boolean					m_b_ratings_loaded = false;
	protected boolean					m_b_restrictions_loaded = false;
	
	public boolean exist()
	{
		return m_b_exist;
	}
	
	public void exist( boolean value )
	{
		m_b_exist = value;
	}

	public ArrayList<Integer> blocked_channels()
	{
		return m_list_blocked_channels;
	}

	public ArrayList<String> movie_ratings()
	{
		return m_list_movie_ratings;
	}

	public String movie_restriction()
	{
		return m_s_movie_restriction;
	}

	/**
	 * Recomputes the index right away from whatever ratings are loaded, so a string set before
	 * loadRatings gets -1 until the indexes are recomputed.
	 */
	public void movie_restriction( String value )
	{
		m_s_movie_restriction = value;
		updateMovieRestrictionIndex();
	}

	public int movie_restriction_index()
	{
		return m_i_movie_restriction_index;
	}

	public void movie_restriction_index( int value )
	{
		// An out-of-range value clears both the index and the string; with five ratings, 5 or -2
		// gives -1 and null, while 2 takes the third rating string.
		if ( value < 0 || value >= m_list_movie_ratings.size() )
		{
			m_i_movie_restriction_index = -1;
			m_s_movie_restriction = null;
		}
		else
		{
			m_i_movie_restriction_index = value;
			m_s_movie_restriction = m_list_movie_ratings.get( m_i_movie_restriction_index );
		}
	}

	public boolean movie_restriction_unrated()
	{
		return m_b_movie_restriction_unrated;
	}

	public void movie_restriction_unrated( boolean value )
	{
		m_b_movie_restriction_unrated = value;
	}

	public ArrayList<String> tv_ratings()
	{
		return m_list_tv_ratings;
	}

	public String tv_restriction()
	{
		return m_s_tv_restriction;
	}

	public void tv_restriction( String value )
	{
		m_s_tv_restriction = value;
		updateTVRestrictionIndex();
	}

	public int tv_restriction_index()
	{
		return m_i_tv_restriction_index;
	}

	public void tv_restriction_index( int value )
	{
		if ( value < 0 || value >= m_list_tv_ratings.size() )
		{
			m_i_tv_restriction_index = -1;
			m_s_tv_restriction = null;
		}
		else
		{
			m_i_tv_restriction_index = value;
			m_s_tv_restriction = m_list_tv_ratings.get( m_i_tv_restriction_index );
		}
	}

	public boolean tv_restriction_unrated()
	{
		return m_b_tv_restriction_unrated;
	}

	public void tv_restriction_unrated( boolean value )
	{
		m_b_tv_restriction_unrated = value;
	}
	
	public boolean ratings_loaded()
	{
		return m_b_ratings_loaded;
	}
	
	public void ratings_loaded( boolean val )
	{
		m_b_ratings_loaded = val;
	}

	public boolean restrictions_loaded()
	{
		return m_b_restrictions_loaded;
	}
	
	public void restrictions_loaded( boolean val )
	{
		m_b_restrictions_loaded = val;
	}
	
	public boolean loaded()
	{
		return m_b_ratings_loaded && m_b_restrictions_loaded;
	}
	
	/**
	 * Sets both flags but does not recompute the restriction indexes.
	 */
	public void loaded( boolean val )
	{
		m_b_restrictions_loaded = m_b_ratings_loaded = val;
	}

	public void loadRatings( JSONObject data )
	{
		try {
			// Each list is cleared first, so a missing key leaves it empty with the error logged;
			// a bad entry is skipped on its own, moving later ratings up one position.
			m_list_movie_ratings.clear();
			JSONArray ratings = data.getJSONArray( "movie_ratings" );
			for ( int index = 0 ; index < ratings.length() ; index++ ) 
			{
				try {
					m_list_movie_ratings.add( ratings.getString( index ));
				} catch ( Exception e_rating ) {
					Utils.LogToSystem( e_rating );
				}
			}
		} catch ( Exception e_movie_ratings ) {
			Utils.LogToSystem( e_movie_ratings );
		}
		try {
			m_list_tv_ratings.clear();
			JSONArray ratings = data.getJSONArray( "tv_ratings" );
			for ( int index = 0 ; index < ratings.length() ; index++ ) 
			{
				try {
					m_list_tv_ratings.add( ratings.getString( index ));
				} catch ( Exception e_rating ) {
					Utils.LogToSystem( e_rating );
				}
			}
		} catch ( Exception e_tv_ratings ) {
			Utils.LogToSystem( e_tv_ratings );
		}
		// Marks ratings loaded even if parsing failed, then resolves indexes if restrictions are
		// already in.
		m_b_ratings_loaded = true;
		updateRestrictionIndexes();
	}

	public void loadRestrictions( JSONObject data )
	{
		// With null data no settings exist, yet restrictions still count as loaded and earlier
		// values are left as they were.
		m_b_exist = data != null;
		if ( data != null )
		{
			try {
				m_list_blocked_channels.clear();
				JSONArray channels = data.getJSONArray( "blocked_channels" );
				for ( int index = 0 ; index < channels.length() ; index++ ) 
				{
					try { 
						m_list_blocked_channels.add( channels.getInt( index ));
					} catch ( Exception e_chan_id ) {
						Utils.LogToSystem( e_chan_id );
					}
				}
			} catch ( Exception e_blocked_channels ) {
				Utils.LogToSystem( e_blocked_channels );
			}
			try {
				// A missing key is logged and keeps that field's previous value, and the same
				// holds for each key below.
				m_s_movie_restriction = data.getString( "movies_restriction" );
			} catch ( Exception e_movie_restriction ) {
				Utils.LogToSystem( e_movie_restriction );
			}
			try {
				m_b_movie_restriction_unrated = data.getBoolean( "unrated_movies_restriction" );
			} catch ( Exception e_movie_restriction_unrated ) {
				Utils.LogToSystem( e_movie_restriction_unrated );
			}
			try {
				m_s_tv_restriction = data.getString( "shows_restriction" );
			} catch ( Exception e_tv_restriction ) {
				Utils.LogToSystem( e_tv_restriction );
			}
			try {
				m_b_tv_restriction_unrated = data.getBoolean( "unrated_shows_restriction" );
			} catch ( Exception e_tv_restriction_unrated ) {
				Utils.LogToSystem( e_tv_restriction_unrated );
			}
		}
		m_b_restrictions_loaded = true;
		updateRestrictionIndexes();
	}	
	
	protected void updateRestrictionIndexes() {
		// update the indexes for restrictions to ratings if both ratings and restrictions are loaded
		if ( m_b_ratings_loaded && m_b_restrictions_loaded ) {
			updateMovieRestrictionIndex();
			updateTVRestrictionIndex();
		}
	}
	
	protected void updateMovieRestrictionIndex() {
		// Reset first, so a string with no exact, case-sensitive match in the list leaves -1; the
		// first equal entry wins.
		m_i_movie_restriction_index = -1;
		if ( m_s_movie_restriction != null )
		{
			for ( int movie_index = 0 ; movie_index < m_list_movie_ratings.size() ; movie_index++ )
			{
				if ( m_list_movie_ratings.get( movie_index ).compareTo( m_s_movie_restriction ) == 0 )
				{
					m_i_movie_restriction_index = movie_index;
					return;
				}
			}
		}		
	}
	
	protected void updateTVRestrictionIndex() {		
		m_i_tv_restriction_index = -1;
		if ( m_s_tv_restriction != null )
		{
			for ( int tv_index = 0 ; tv_index < m_list_tv_ratings.size() ; tv_index++ )
			{
				if ( m_list_tv_ratings.get( tv_index ).compareTo( m_s_tv_restriction ) == 0 )
				{
					m_i_tv_restriction_index = tv_index;
					return;
				}
			}
		}
	}
	
	/**
	 * Returns every field to its initial state, including both loaded flags.
	 */
	public void clear() {
		m_b_exist = false;
		m_list_blocked_channels.clear();
		m_list_movie_ratings.clear();
		m_s_movie_restriction = null;
		m_i_movie_restriction_index = -1;
		m_b_movie_restriction_unrated = false;
		m_list_tv_ratings.clear();
		m_s_tv_restriction = null;
		m_i_tv_restriction_index = -1;
		m_b_tv_restriction_unrated = false;
		m_b_ratings_loaded = false;
		m_b_restrictions_loaded = false;		
	}
	
	/**
	 * Linear scan giving the first position of the id, or -1 when the id is not blocked.
	 */
	protected int blockedChannelIndex( int prg_svc_id ) {
		for ( int index = 0 ; index < m_list_blocked_channels.size() ; index++ )
		{
			if ( m_list_blocked_channels.get( index ).intValue() == prg_svc_id )
			{
				return index;
			}
		}
		return -1;
	}
	
	public boolean isChannelBlocked( int prg_svc_id )
	{
		return blockedChannelIndex( prg_svc_id ) >= 0;
	}
	
	public void toggleBlockedChannel( int prg_svc_id )
	{
		int channelIndex = blockedChannelIndex( prg_svc_id );
		if ( channelIndex >= 0 )
		{
			// channelIndex is a primitive int, so this removes by position, not by value.
			m_list_blocked_channels.remove( channelIndex );
		}
		else
		{
			m_list_blocked_channels.add( new Integer( prg_svc_id ));
		}
	}
	
    public int verify( Object item ) {
    	if ( item == null )
    	{
    		return Status.Unknown;
    	}
    	// -1 means the item has no channel to check against the blocked channels
		int prg_svc_id = -1;    		

		// 0 is for NOT a movie (aka TV)
		// 1 is for a movie
		// -1 is for unknown
		int movie_status = -1;
		
		String movie_rating = null;
		String tv_rating = null;
    	
    	// The first matching instanceof wins, so the detail branches that read ratings come before
    	// ScheduleItem and Recording; an exception here keeps whatever was read before it, so a
    	// channel id read before a failing is_movie() is still checked.
    	try {
    		if ( item instanceof Channel )
    		{
    			Channel channel = ( Channel )item;
    			prg_svc_id = channel.prg_svc_id();
    		}
    		else if ( item instanceof ScheduleItemDetail )
    		{
    			ScheduleItemDetail scheduleItem = (ScheduleItemDetail)item;
    			prg_svc_id = scheduleItem.prg_svc_id();
    			movie_status = (scheduleItem.is_movie() ? 1 : 0); 
    			tv_rating = scheduleItem.tv_rating();
    			movie_rating = scheduleItem.mpaa_rating();
    		}
    		else if ( item instanceof ScheduleItem )
    		{
    			ScheduleItem scheduleItem = (ScheduleItem)item;
    			prg_svc_id = scheduleItem.prg_svc_id();
    		}
    		else if ( item instanceof RecordingDetail )
    		{
    			RecordingDetail recording = (RecordingDetail)item;
    			prg_svc_id = recording.prg_svc_id();
    			movie_status = (recording.is_movie() ? 1 : 0);
    			tv_rating = recording.tv_rating();
    			movie_rating = recording.mpaa_rating();
    		}
    		else if ( item instanceof Recording )
    		{
    			Recording recording = (Recording)item;
    			prg_svc_id = recording.prg_svc_id();
    		}
    		else if ( item instanceof FolderAsset )
    		{
    			FolderAsset asset = (FolderAsset)item;
    			movie_status = (asset.is_movie() ? 1 : 0);
    			movie_rating = asset.mpaa_rating();
    			tv_rating = asset.tv_rating();
    		}
    		else if ( item instanceof SearchItem )
    		{
    			SearchItem searchItem = (SearchItem)item;
    			prg_svc_id = searchItem.prg_svc_id();
    			movie_status = (searchItem.is_movie() ? 1 : 0);
    			tv_rating = searchItem.tv_rating();
    			movie_rating = searchItem.mpaa_rating();
    		}
    	} catch ( Exception e ) {}
    	// A blocked channel overrides every rating check; items that set no movie_status, such as
    	// a Channel or a plain Recording, are judged by channel alone and are otherwise OK.
    	if ( prg_svc_id >= 0 && isChannelBlocked( prg_svc_id ))
    	{
    		return Status.BlockedChannel;
    	}
    	if ( movie_status >= 0 )
    	{
    		boolean is_movie = movie_status > 0;
    		// A null rating or one absent from the list gives a negative position and counts as no
    		// rating.
    		int movie_rating_index = (movie_rating != null ? Utils.stringListElementIndex( m_list_movie_ratings, movie_rating ) : -1);
    		boolean has_movie_rating = movie_rating_index >= 0;
    		// A rating at or after the restriction's position is blocked: with ratings G, PG,
    		// PG-13, R, NC-17 and restriction PG-13 at 2, R at 3 is blocked but PG at 1 is not.
    		boolean blocked_movie_rating = 
    			has_movie_rating && m_i_movie_restriction_index >= 0 &&
    			m_i_movie_restriction_index <= movie_rating_index;
    		int tv_rating_index = (tv_rating != null ? Utils.stringListElementIndex( m_list_tv_ratings, tv_rating ) : -1);
    		boolean has_tv_rating = tv_rating_index >= 0;
    		boolean blocked_tv_rating =
    			has_tv_rating && m_i_tv_restriction_index >= 0 &&
    			m_i_tv_restriction_index <= tv_rating_index;
    	
    		if ( is_movie )
    		{
    			// A movie counts as unrated only when neither its movie rating nor its TV rating
    			// is recognised; otherwise the movie rating is checked before the TV rating.
    			if ( m_b_movie_restriction_unrated && ( ! has_movie_rating && ! has_tv_rating ))
    			{
    				return Status.BlockedMovieUnrated;
    			}
    			else if ( blocked_movie_rating )
    			{
    				return Status.BlockedMovieRating;
    			}
    			else if ( blocked_tv_rating )
    			{
    				return Status.BlockedTVRating;
    			}
    		}
    		else
    		{
    			// For TV content only the TV rating matters; a movie rating is ignored.
    			if ( m_b_tv_restriction_unrated && ( ! has_tv_rating ))
    			{
    				return Status.BlockedTVUnrated;
    			}
    			else if ( blocked_tv_rating )
    			{
    				return Status.BlockedTVRating;
    			}
    		}
    	}
    	return ParentalControls.Status.OK;
    }
	
	public void assign( ParentalControls source ) {
		m_b_exist = source.m_b_exist;
		// New lists are built rather than sharing the source's, so later edits to either object do
		// not reach the other.
		m_list_blocked_channels = new ArrayList<Integer>();
		for ( Integer blocked_channel: source.m_list_blocked_channels )
		{
			m_list_blocked_channels.add( blocked_channel );
		}
		m_list_movie_ratings = new ArrayList<String>();
		for ( String movie_rating: source.m_list_movie_ratings )
		{
			m_list_movie_ratings.add( movie_rating );
		}
		m_s_movie_restriction = source.m_s_movie_restriction;
		m_i_movie_restriction_index = source.m_i_movie_restriction_index;
		m_b_movie_restriction_unrated = source.m_b_movie_restriction_unrated;
		m_list_tv_ratings = new ArrayList<String>();
		for ( String tv_rating: source.m_list_tv_ratings )
		{
			m_list_tv_ratings.add( tv_rating );
		}
		m_s_tv_restriction = source.m_s_tv_restriction;
		m_i_tv_restriction_index = source.m_i_tv_restriction_index;
		m_b_tv_restriction_unrated = source.m_b_tv_restriction_unrated;
		m_b_ratings_loaded = source.m_b_ratings_loaded;
		m_b_restrictions_loaded = source.m_b_restrictions_loaded;
		// Recomputes the indexes against the copied lists when both flags are set.
		updateRestrictionIndexes();
	}
	
	
	public ContentRequest createSaveRequest( String pinCode )
	{
		ContentRequest request = new ContentRequest();
		String blocked_channels = "";
		// Joins ids with commas: 12 and 45 give "12,45", and no blocked channels give an empty
		// string.
		for ( Integer blocked_channel_id: m_list_blocked_channels )
		{
			if ( blocked_channels.length() > 0 )
			{
				blocked_channels += ",";
			}
			blocked_channels += blocked_channel_id.toString();
		}
		
    	ContentRequest.PostData requestPostData = new ContentRequest.PostData();
    	requestPostData.add(new BasicNameValuePair("blocked_channels", blocked_channels));
        // An unset restriction is sent as an empty string.
        requestPostData.add( new BasicNameValuePair( "movies_restriction", ( m_s_movie_restriction != null ? m_s_movie_restriction : "" )));
        requestPostData.add( new BasicNameValuePair( "shows_restriction", ( m_s_tv_restriction != null ? m_s_tv_restriction : "" )));
        requestPostData.add( new BasicNameValuePair( "unrated_movies_restriction", ( m_b_movie_restriction_unrated ? "true" : "false" )));
        requestPostData.add( new BasicNameValuePair( "unrated_shows_restriction", ( m_b_tv_restriction_unrated ? "true" : "false" )));
        
        
        // Existing settings are updated with the current PIN; a first save sends the PIN twice as
        // the new PIN and its confirmation.
        if ( exist() ) 
        {
        	request.setMethod("PUT");
        	requestPostData.add(new BasicNameValuePair("pin", pinCode));
        }
        else 
        {
        	request.setMethod("POST");
        	requestPostData.add(new BasicNameValuePair("pins_pin", pinCode));
        	requestPostData.add(new BasicNameValuePair("pins_confirmation", pinCode));

        }
        
		request.setUrl(SherbetData.getInstance().makeServerUrl("/v2/user/parental_controls.json"));
		request.setPostData( requestPostData );
        return request;
	}



    public static ContentRequest createDeleteRequest( String pinCode )
	{
		ContentRequest request = new ContentRequest();
    	request.setMethod("DELETE");
    	// The PIN becomes part of the path: 1234 yields /v2/user/parental_controls/1234.json.
    	request.setUrl(SherbetData.getInstance().makeServerUrl(String.format("/v2/user/parental_controls/%s.json", pinCode)));
    	return request;
	}
    
    public static ContentRequest createChangePinRequest( String oldPinCode, String newPinCode ) 
    {
    	ContentRequest request = new ContentRequest();
        request.setMethod("PUT");
        request.setUrl(SherbetData.getInstance().makeServerUrl(String.format("/v2/user/parental_controls/change_pin.json")));
        
        ContentRequest.PostData requestPostData = new ContentRequest.PostData();
        // The old PIN authorises the change and the new PIN is sent twice as value and
        // confirmation.
        requestPostData.add(new BasicNameValuePair("pin", oldPinCode));
        requestPostData.add(new BasicNameValuePair("pins_pin", newPinCode));
        requestPostData.add(new BasicNameValuePair("pins_confirmation", newPinCode));
        request.setPostData( requestPostData );

    	return request;
    }
    
    public static ContentRequest createRemindPinRequest() {

		ContentRequest request = new ContentRequest();
    	// A POST with no body.
    	request.setMethod("POST");
    	request.setUrl(SherbetData.getInstance().makeServerUrl("/v2/user/parental_controls/remind.json"));
    	
        return request;
    }
}
