/*
 * Holds client settings from the CMS publisher config: schedule page hours, primetime look-back
 * days, VOD sizes and the promo channel. clear sets the built-in defaults, and load starts from
 * those defaults before reading the JSON. load never sets the loaded flag, so the caller marks
 * completion with loaded(true).
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class CmsConfig {
	private boolean m_loaded = false;
	private int m_ChannelPageHours;
	private int m_ChannelPageHoursMax;
	private int m_ChannelsPageHours;
	private int m_ChannelsPageHoursMax;
	private int m_PrimetimeBackDays;
	private int m_PrimetimeBackDaysMax;
	private String m_BaseUrl = null;
	private String m_CmsVersion = null;
	private String m_PubId = null;
	private String m_PromoGuid = null;
	private String m_PromoType = null;
	private int m_VodDefaultSize;
	private int m_VodMaxSize;
	private int m_VodMinSize;

	/**
	 * Fields start at the defaults, so reads made before any load still return usable values.
	 */
	public CmsConfig() {
		clear();
	}

	public CmsConfig( JSONObject obj ) {
		load(obj);
	}

	public int ChannelPageHours() {
		return m_ChannelPageHours;
	}

	public int ChannelPageHoursMax() {
		return m_ChannelPageHoursMax;
	}

	public int ChannelsPageHours() {
		return m_ChannelsPageHours;
	}

	public int ChannelsPageHoursMax() {
		return m_ChannelsPageHoursMax;
	}

	public int PrimetimeBackDays() {
		return m_PrimetimeBackDays;
	}

	public int PrimetimeBackDaysMax() {
		return m_PrimetimeBackDaysMax;
	}

	public String BaseUrl() {
		return m_BaseUrl;
	}

	public String CmsVersion() {
		return m_CmsVersion;
	}

	public String PubId() {
		return m_PubId;
	}

	public String PromoGuid() {
		return m_PromoGuid;
	}

	public String PromoType() {
		return m_PromoType;
	}

	public int VodDefaultSize() {
		return m_VodDefaultSize;
	}

	public int VodMaxSize() {
		return m_VodMaxSize;
	}

	public int VodMinSize() {
		return m_VodMinSize;
    }

    /**
     * A missing or non-object "epg", "vod" or nested section is caught and leaves its object null.
     * The int settings keep their defaults because each jsonInt call receives the value set by
     * clear() as its fallback.
     */
    public void load( JSONObject obj ) {
        clear();

        m_BaseUrl = Utils.jsonString( obj, "base_url" );
        m_CmsVersion = Utils.jsonString( obj, "cms_version" );
        m_PubId = Utils.jsonString( obj, "pub_id" );

        JSONObject objEpg = null;
        JSONObject objVod = null;
        try {
            objEpg = obj.getJSONObject("epg");
        } catch( Exception e ) {}
        try {
            objVod = obj.getJSONObject("vod");
        } catch( Exception e ) {}
        // The promo names the barker channel, played while no channel has been watched.
        JSONObject objPromo = null;
        try {
            objPromo = obj.getJSONObject("promo");
        } catch( Exception e ) {}
        m_PromoGuid = Utils.jsonString( objPromo, "guid" );
        m_PromoType = Utils.jsonString( objPromo, "type" );

        JSONObject objChannel = null;
        JSONObject objChannels = null;
        JSONObject objPrimetime = null;
        if( objEpg != null ) {
            try {
                objChannel = objEpg.getJSONObject("channel");
            } catch( Exception e ) {}
            try {
                objChannels = objEpg.getJSONObject("channels");
            } catch( Exception e ) {}
            try {
                objPrimetime = objEpg.getJSONObject("primetime");
            } catch( Exception e ) {}
        }

        // For example, an "epg" whose "channel" has only page_hours 6 sets ChannelPageHours to 6,
        // while the fallback passed for page_hours_max is still the default 24.
        m_ChannelPageHours = Utils.jsonInt( objChannel, "page_hours", m_ChannelPageHours );
        m_ChannelPageHoursMax = Utils.jsonInt( objChannel, "page_hours_max", m_ChannelPageHoursMax );
        m_ChannelsPageHours = Utils.jsonInt( objChannels, "page_hours", m_ChannelsPageHours );
        m_ChannelsPageHoursMax = Utils.jsonInt( objChannels, "page_hours_max", m_ChannelsPageHoursMax );
        m_PrimetimeBackDays = Utils.jsonInt( objPrimetime, "back_days", m_PrimetimeBackDays );
        m_PrimetimeBackDaysMax = Utils.jsonInt( objPrimetime, "back_days_max", m_PrimetimeBackDaysMax );

        m_VodDefaultSize = Utils.jsonInt( objVod, "default_size", m_VodDefaultSize );
        m_VodMaxSize = Utils.jsonInt( objVod, "max_size", m_VodMaxSize );
        m_VodMinSize = Utils.jsonInt( objVod, "min_size", m_VodMinSize );
    }

	/**
	 * Defaults are 2 page hours with a max of 24 for both channel views, 7 primetime back days
	 * with a max of 7, and VOD sizes of 100 default, 100 max and 1 min. The strings are null, so
	 * no promo is configured, and loaded is reset to false.
	 */
	public void clear() {
		m_ChannelPageHours = 2;
		m_ChannelPageHoursMax = 24;
		m_ChannelsPageHours = 2;
		m_ChannelsPageHoursMax = 24;
		m_PrimetimeBackDays = 7;
		m_PrimetimeBackDaysMax = 7;
		m_BaseUrl = null;
		m_CmsVersion = null;
		m_PubId = null;
		m_PromoGuid = null;
        m_PromoType = null;
		m_VodDefaultSize = 100;
		m_VodMaxSize = 100;
		m_VodMinSize = 1;
		m_loaded = false;
	}

	/**
	 * Builds the publisher client config path under the CMS base URL.
	 */
	public String url() {
		return String.format( "%s/cms/publish3/config/publisher/client.json", SherbetData.getInstance().getCMSUrl() );
	}

	public boolean loaded() {
		return m_loaded;
	}

	public void loaded( boolean bLoaded ) {
		m_loaded = bLoaded;
	}
}
