/*
 * Keeps the channel lineup as a list sorted by move channel id and answers lookups by id, guid,
 * callsign, network name or signal. load parses the CMS JSON, then rebuilds the derived genre list
 * and rewind counts; applyRewinds and the Task rebuild these again after they change rewinds or
 * the list. The nested Task fetches the lineup over HTTP in the background and can append
 * over-the-air channels reported by local DVR devices, leaving the result in m_AllChannels.
 * loadNextChannelIcon starts icon downloads one channel at a time.
 */
package com.galdemex.sherbet.data;

import android.os.AsyncTask;

import com.galdemex.sherbet.data.signals.Signal;
import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channels extends ArrayList<Channel> {
    protected static final long serialVersionUID = 1L;

    protected ArrayList<String> m_list_genres = new ArrayList<String>();
    protected int m_RestrictedCount = 0;
    protected int m_LinearRewindsCount = 0;
    protected int m_UserDefinedRewindsCount = 0;
    /**
     * Set by load and reset by clear; read through loaded(), which ignores it when SherbetData
     * reports no channels.
     */
    protected boolean m_loaded = false;

    public Channels() {}

    public Channels( JSONObject obj ) {
        load(obj);
    }

    /**
     * Packs take precedence: when "subscriptionpacks" exists, the top-level "channels" array is
     * ignored. A bad pack is logged and skipped while the other packs still load. A null obj
     * throws inside the outer try, which swallows the exception, so the result is an empty list
     * that is still marked loaded.
     */
    public void load( JSONObject obj ) {
        clear();
        try {
            JSONArray SubscriptionPacks = obj.optJSONArray("subscriptionpacks");
            if( SubscriptionPacks != null ) {
                for( int i = 0; i < SubscriptionPacks.length(); i++ ) {
                    try {
                        JSONObject pack = SubscriptionPacks.getJSONObject(i);
                        JSONArray channels = pack.getJSONArray("channels");
                        for( int j = 0; j < channels.length(); j++ )
                            add(new Channel(channels.getJSONObject(j)));

                    } catch( Exception e ) {
                        Utils.LogToSystem(e);
                    }
                }

            } else {
                try {
                    JSONArray channels = obj.optJSONArray("channels");
                    if( channels != null ) {
                        for( int i = 0; i < channels.length(); i++ )
                            add(new Channel(channels.getJSONObject(i)));
                    }
                } catch( Exception e ) {
                    Utils.LogToSystem(e);
                }
            }
        } catch( Exception e ) {
        }

        // Sorts ascending by move channel id, so ids 12, 3, 7 become 3, 7, 12; the genre and count
        // passes below run over this final order.
        Collections.sort( this, new Comparator<Channel>() {
            @Override
            public int compare( Channel ch1, Channel ch2 ) {
                return ( ch1.move_channel_id() - ch2.move_channel_id() );
            }
        });

        loadGenres();
        loadRewindCounts();
        loaded(true);
    }

    /**
     * Builds the lineup URL from the CMS base, lineup key and domain key held by SherbetData.
     */
    public static String Url() {
        SherbetData instance = SherbetData.getInstance();
        return String.format( "%s/cms/publish3/domain/channels/%s/%d.json", instance.getCMSUrl(), instance.getCMSLineupKey(), instance.getCMSDomainKey() );
    }

    /**
     * Builds the over-the-air catalog URL for the given zip codes string; Task uses it for DVR
     * devices.
     */
    public static String Url( String strZipCodes ) {
        return String.format( "%s/cms/publish3/channel/ota_channel_catalog/%s.json", SherbetData.getInstance().getCMSUrl(), strZipCodes );
    }

    /**
     * Returns the first channel whose isMatch accepts the signal, or null.
     */
    public Channel getChannel( Signal signal ) {
        for( Channel channel : this ) {
            if( channel.isMatch(signal) )
                return channel;
        }
        return null;
    }

    /**
     * Every channel gets an applyRewind call, with null when no entry shares its prg_svc_id. Only
     * the first matching entry is used, and malformed entries are logged and skipped. The counts
     * are rebuilt afterward so they reflect the new rewinds.
     */
    public void applyRewinds( JSONArray rewinds ) {
        for( Channel channel : this ) {
            int channel_prg_scv_id = channel.prg_svc_id();
            JSONObject channel_rewind = null;
            for( int i = 0; i < rewinds.length(); i++ ) {
                try {
                    JSONObject rewind = rewinds.getJSONObject(i);
                    int prg_svc_id = rewind.getInt("prg_svc_id");
                    if( channel_prg_scv_id == prg_svc_id ) {
                        channel_rewind = rewind;
                        break;
                    }
                } catch( Exception e ) {
                    Utils.LogToSystem(e);
                }
            }
            channel.applyRewind(channel_rewind);
        }
        loadRewindCounts();
    }

    public Channel channelWithPrgSvcId( int prg_svc_id ) {
        // Ids of zero or below are treated as absent and never matched.
        if( prg_svc_id > 0 )
            for( Channel channel : this ) {
                if( channel.prg_svc_id() == prg_svc_id )
                    return channel;
            }

        return null;
    }

    public Channel channelWithMoveId( int move_id ) {
        if( move_id > 0 )
            for( Channel channel : this ) {
                if( channel.move_channel_id() == move_id )
                    return channel;
            }

        return null;
    }

    public Channel channelWithGuid( String guid ) {
        // Compares guids without regard to case; null or empty input returns null without
        // scanning.
        if( guid != null && !guid.isEmpty() ) {
            for( Channel channel : this ) {
                if( channel.guid().compareToIgnoreCase(guid) == 0 )
                    return channel;
            }
        }
        return null;
    }

    public Channel channelWithCallsign( String callsign ) {
        if( callsign != null && callsign.length() > 0 ) {
            for( Channel channel : this ) {
                // Requires an exact, case-sensitive match; channels with no callsign are skipped.
                if( channel.callsign() != null && callsign.equals( channel.callsign() ) )
                    return channel;
            }
        }
        return null;
    }

    public Channel channelWithNetworkAffiliateName( String network_name ) {
        if( network_name != null ) {
            for( Channel channel : this ) {
                if( channel.network_affiliate_name() != null && channel.network_affiliate_name().compareTo(network_name) == 0 )
                    return channel;
            }
        }
        return null;
    }

    /**
     * Returns the first channel whose icon load has started but not finished.
     */
    public Channel channelLoadingIcon() {
        for( Channel channel : this ) {
            if( !channel.iconLoaded() && channel.iconLoading() )
                return channel;
        }
        return null;
    }

    public boolean hasChannelLoadingIcon() {
        return ( channelLoadingIcon() != null );
    }

    /**
     * Walks to the first channel whose icon is not loaded, starts its load unless one is already
     * running, and then stops. Icons therefore load one at a time in list order, and repeated
     * calls move on only after the current icon finishes. The lock on the list serializes
     * concurrent callers of this method.
     */
    public void loadNextChannelIcon() {
        synchronized( this ) {
            for( Channel channel : this ) {
                if( channel.iconLoaded() )
                    continue;
                if( !channel.iconLoading() )
                    channel.loadIcon();
                break;
            }
        }
    }

    /**
     * A null genre list accepts any channel; otherwise the channel needs at least one of the
     * listed genres.
     */
    public Channel channelWithoutScheduleWithGenre( ArrayList<String> genres ) {
        for( Channel channel : this ) {
            if( !channel.isScheduleLoaded() && ( genres == null || channel.hasAnyGenre(genres) ) )
                return channel;
        }
        return null;
    }

    public ArrayList<String> genres() {
        return m_list_genres;
    }

    /**
     * Collects distinct genres in first-seen order. If any channel has no genres or an empty
     * genre, one empty string is added at the end. For channels [News], [] and [Sports, News] the
     * result is [News, Sports, ""].
     */
    protected void loadGenres() {
        m_list_genres.clear();
        boolean bNoGenreFound = false;
        for( Channel channel : this ) {
            ArrayList<String> genres = channel.genres();
            if( channel.genresCount() == 0 ) {
                bNoGenreFound = true;
                continue;
            }

            for( String genre : genres ) {
                if( genre.length() == 0 ) {
                    bNoGenreFound = true;
                    continue;
                }
                if( !Utils.stringListContains(m_list_genres, genre) ) {
                    m_list_genres.add(genre);
                }
            }
        }

        if( bNoGenreFound ) {
            m_list_genres.add("");
        }
    }

    /**
     * Restricted channels are counted only as restricted and never toward either rewind count;
     * noLinearRewindsCount depends on this split.
     */
    protected void loadRewindCounts() {
        m_UserDefinedRewindsCount = 0;
        m_LinearRewindsCount = 0;
        m_RestrictedCount = 0;

        for( Channel channel : this ) {
            if( channel.channelRestricted() ) {
                ++m_RestrictedCount;
                continue;
            }
            if( channel.hasLinearRewind() )
                ++m_LinearRewindsCount;

            if( channel.hasUserDefinedRewind() )
                ++m_UserDefinedRewindsCount;
        }
    }

    /**
     * When SherbetData reports no channels there is nothing to wait for, so the list counts as
     * loaded.
     */
    public boolean loaded() {
        return ( SherbetData.getInstance().hasChannels() ? m_loaded : true );
    }

    public void loaded( boolean value ) {
        m_loaded = value;
    }

    public int restrictedCount() {
        return m_RestrictedCount;
    }

    public int linearRewindsCount() {
        return m_LinearRewindsCount;
    }

    public boolean hasLinearRewinds() {
        return ( linearRewindsCount() > 0 );
    }

    /**
     * Counts unrestricted channels without a linear rewind: 10 channels, 2 restricted and 3 with a
     * linear rewind give 5.
     */
    public int noLinearRewindsCount() {
        return ( size() - m_RestrictedCount - m_LinearRewindsCount );
    }

    public boolean hasNoLinearRewinds() {
        return ( noLinearRewindsCount() > 0 );
    }

    /**
     * True only for a mixed lineup, where some unrestricted channels have a linear rewind and some
     * do not.
     */
    public boolean linearRewindsAvailable() {
        return ( hasLinearRewinds() && hasNoLinearRewinds() );
    }

    public int userDefinedRewindsCount() {
        return m_UserDefinedRewindsCount;
    }

    public boolean hasUserDefinedRewinds() {
        return ( userDefinedRewindsCount() > 0 );
    }

    /**
     * Releases each channel's icon and schedules before dropping the channels, then resets the
     * derived data and the loaded flag.
     */
    @Override
    public void clear() {
        for( Channel channel : this ) {
            channel.clearIcon();
            channel.clearSchedule();
            channel.clearNowPlayingSchedule();
        }

        super.clear();

        m_list_genres.clear();
        m_RestrictedCount = 0;
        m_LinearRewindsCount = 0;
        m_UserDefinedRewindsCount = 0;
        m_loaded = false;
    }

    /**
     * Downloads the lineup in doInBackground. When it finishes, m_AllChannels is never null, and
     * the m_Response fields hold the results of the last request made.
     */
    public static class Task extends AsyncTask<Void, Void, Void> {
        public Channels m_AllChannels;

        public String m_ResponseString = null;
        protected int m_ResponseCode = 0;
        protected String m_ResponseHeaders = null;

        @Override
        protected Void doInBackground( Void... arg ) {
            Channels ReflectionChannels = null;
            // The over-the-air catalog is fetched first, and only when DVR devices exist and
            // report zip codes.
            LsDvrDevices lsdvrDevices = new LsDvrDevices();
            lsdvrDevices.update();
            if( !lsdvrDevices.isEmpty() ) {
                String zipCodes = lsdvrDevices.zipCodes();
                if( zipCodes != null )
                    ReflectionChannels = load( Url( zipCodes ) );
            }

            // Resetting the response fields here makes them describe the lineup request rather
            // than the catalog request, even if the lineup fetch fails before connecting.
            m_ResponseString = null;
            m_ResponseCode = 0;
            m_ResponseHeaders = null;
            m_AllChannels = load( Url() );

            // A failed lineup fetch yields an empty list rather than null.
            if( m_AllChannels == null )
                m_AllChannels = new Channels();

            // Appends only the catalog channels whose guid a DVR device lists. They go after the
            // sorted lineup without re-sorting, and genres and counts are recomputed to include
            // them.
            if( ReflectionChannels != null ) {
                List<String> channelGuids = lsdvrDevices.channels();
                for( Channel channel : ReflectionChannels ) {
                    if( channelGuids.contains( channel.guid() ) )
                        m_AllChannels.add(channel);
                }

                m_AllChannels.loadGenres();
                m_AllChannels.loadRewindCounts();
            }

            return null;
        }

        /**
         * Returns the parsed list, or null on any failure, on cancellation or for an empty body.
         * The response code and headers are stored before the body is read. When the body stream
         * cannot be opened, as getInputStream does for error statuses, the body is left null.
         */
        protected Channels load( String strGetUrl ) {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                connection = (HttpURLConnection) (new URL(strGetUrl).openConnection());
                connection.connect();

                m_ResponseCode = connection.getResponseCode();
                saveHeaders( connection.getHeaderFields() );

                try {
                    in = connection.getInputStream();
                } catch( Exception e ) {
                }

                m_ResponseString = (in != null && isCancelled() == false) ? Utils.convertStreamToString(in).trim() : null;

                if( m_ResponseString != null && !m_ResponseString.isEmpty() ) {
                    JSONObject obj = new JSONObject(m_ResponseString);
                    return new Channels(obj);
                }
            } catch( Exception e ) {
            } finally {
                // The stream and the connection are released on every path, including a JSON parse
                // failure.
                if( in != null ) {
                    try {
                        in.close();
                    } catch( Exception e ) {
                    }
                }
                if( connection != null )
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Writes one "Key: value" line per header value, each ending in CRLF, and ends with a
         * blank line. The entry with a null key, which HttpURLConnection uses for the status line,
         * is skipped.
         */
        protected void saveHeaders( Map<String, List<String>> headerFields ) {
            StringBuilder strbldrHeaders = new StringBuilder();
            for( Map.Entry<String, List<String>> entry : headerFields.entrySet() ) {
                String key = entry.getKey();
                if( key == null )
                    continue;
                List<String> values = entry.getValue();
                for( String value : values )
                    strbldrHeaders.append(String.format("%s: %s\r\n",key,value));
            }
            strbldrHeaders.append("\r\n");

            m_ResponseHeaders = strbldrHeaders.toString();
        }
    }
}
