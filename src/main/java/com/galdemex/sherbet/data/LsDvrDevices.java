/*
 * Holds the user's DVR devices as a list parsed from a JSON array, each with an id, a zip code and
 * its channel names. update fetches the array from the server with an OAuth-signed request and
 * replaces the list contents through load. Lookup helpers find a device by id and merge channels
 * and zip codes across devices. The loaded flag is set by a completed load and cleared by clear.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LsDvrDevices extends ArrayList<LsDvrDevices.LsDvrDevice>
{
    protected static final long serialVersionUID = 1L;
    
    public static class LsDvrDevice
    {
        protected String m_Id;
        protected String m_ZipCode;
        protected List<String> m_Channels;

        public LsDvrDevice()
        {
        }

        public LsDvrDevice(JSONObject json)
        {
            load(json);
        }

        /**
         * Each field is read separately, so a missing id or zip code leaves that field as it was
         * while the rest still loads. Channels always get a fresh list; entries that fail to read
         * are skipped.
         */
        public void load(JSONObject o)
        {
            try
            {
                m_Id = Utils.jsonString(o, "lsdvr_device_id");
            }
            catch (Exception e) { }

            try
            {
                m_ZipCode = Utils.jsonString(o, "zipcode");
            }
            catch (Exception e) { }

            m_Channels = new ArrayList<String>();
            JSONArray channels = o.optJSONArray("lsdvr_channels");
            if (channels != null)
            {
                for (int i = 0; i < channels.length(); i++)
                {
                    try
                    {
                        m_Channels.add(channels.getString(i));
                    }
                    catch (Exception e) { }
                }
            }
        }

        public String id()
        {
            return(m_Id);
        }

        public String zipCode()
        {
            return(m_ZipCode);
        }

        public List<String> channels()
        {
            return(m_Channels);
        }
    }

    /**
     * True after load has run over a full array; clear resets it and callers may also set it.
     */
    private boolean m_loaded;
    
    public LsDvrDevices()
    {
        super();
        m_loaded = false;
    }

    public LsDvrDevices(JSONArray array)
    {
        super();
        m_loaded = false;
        load(array);
    }

    /**
     * Clears first, which resets the loaded flag, then sets it again once the array is processed;
     * elements that are not objects are skipped.
     */
    public void load(JSONArray array)
    {
        clear();
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                add(new LsDvrDevice(array.getJSONObject(i)));
            }
            catch (Exception ex) { }
        }
        m_loaded = true;
    }
    
    public static String url()
    {
        return(SherbetData.getInstance().makeServerUrl("/v2/user/lsdvrs.json"));
    }

    /**
     * Matches ids ignoring case and returns the first match, or null when id is null or nothing
     * matches.
     */
    public LsDvrDevice find(String id)
    {
        LsDvrDevice result = null;
        if (id != null)
        {
            for (LsDvrDevice device : this)
            {
                if (device.id() != null && id.compareToIgnoreCase(device.id()) == 0)
                {
                    result = device;
                    break;
                }
            }
        }
        return(result);
    }
    
    /**
     * Union of all devices' channels without duplicates, in the order first seen.
     */
    public List<String> channels()
    {
        List<String> result = new ArrayList<String>();
        for (LsDvrDevice device : this)
        {
            List<String> channels = device.channels();
            for (String channel : channels)
            {
                if (!result.contains(channel))
                    result.add(channel);
            }
        }
        return(result);
    }

    /**
     * Distinct zip codes sorted case-insensitively and joined with commas, e.g. 94110, 10001,
     * 94110 gives "10001,94110"; null when no device has a zip code.
     */
    public String zipCodes()
    {
        String result = null;
        ArrayList<String> zipCodes = new ArrayList<String>();
        for (LsDvrDevice device : this)
        {
            if (device.zipCode() != null && !zipCodes.contains(device.zipCode()))
            {
                zipCodes.add(device.zipCode());
            }
        }
        if (!zipCodes.isEmpty())
        {
	        Collections.sort(zipCodes, String.CASE_INSENSITIVE_ORDER);
	        StringBuilder zipCodeBuilder = null;
	        for (String zipCode : zipCodes)
	        {
	            if (zipCodeBuilder == null)
	                zipCodeBuilder = new StringBuilder();
	            else
	                zipCodeBuilder.append(',');
	            
	            zipCodeBuilder.append(zipCode);
	        }
	        if (zipCodeBuilder != null)
	            result = zipCodeBuilder.toString();
        }
        return(result);
    }

    /**
     * Any failure leaves the list as it was. If getInputStream throws, the stream stays null and
     * nothing is loaded; a body that is not a JSON array throws before load runs.
     */
    public void update()
    {
        try
        {
            URL url = new URL(LsDvrDevices.url());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            OAuthConsumer consumer = SherbetData.getInstance().getConsumer();
            if (consumer != null)
            {
                // The consumer is shared through SherbetData, so signing is serialized on it.
                synchronized (consumer)
                {
                    consumer.sign(conn);
                }
            }
            conn.connect();
            
            InputStream is = null;
            try
            {
                is = conn.getInputStream();
            }
            catch (Exception ex) {}

            String response = null;
            if (is != null)
                response = Utils.convertStreamToString(is).trim();

            conn.disconnect();
            if (response != null && !response.isEmpty())
            {
                load(new JSONArray(response));
            }
        }
        catch (Exception ex) { }
    }
    
    public boolean loaded() { return m_loaded; }
    public void loaded(boolean value) { m_loaded = value; }

    /**
     * Overridden so every clear, including the one in load, also marks the list as not loaded.
     */
    @Override
    public void clear()
    {
        super.clear();
        m_loaded = false;
    }
}
