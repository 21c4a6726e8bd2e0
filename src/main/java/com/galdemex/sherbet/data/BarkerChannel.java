/*
 * Holds the promo channel that the CMS config names. It loads the channel from a schedule
 * response, and it builds its schedule URL only while the config's promo has a guid and the type
 * "channel".
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class BarkerChannel extends Channel {
	private boolean m_loaded = false;

	@Override
	public void load( JSONObject obj ) {
		// A null object counts as loaded. An object without "schedule" leaves the flag unchanged,
		// and the flag turns true only if both loads finish without throwing.
		if( obj != null ) {
			if( obj.has("schedule") ) {
				try {
					JSONObject objSchedule = obj.getJSONObject("schedule");
					super.load(objSchedule);
					m_Schedule.load(obj);
					m_loaded = true;
				} catch( Exception e ) {
					Utils.LogToSystem(e);
				}
			}
		} else
			m_loaded = true;
	}

	public boolean isValid() {
		return ( m_guid != null && m_qvt_url != null );
	}

	@Override
	public String scheduleUrl( Date forDate, int numDays ) {
        CmsConfig cmsConfig = SherbetData.getInstance().getCmsConfig();

		// Without a promo guid and the type "channel" there is no schedule to fetch, so null is
		// returned; with numDays 2 the path ends in "/schedule/2/<formatted date>/<promo
		// guid>.json".
		return ( cmsConfig.PromoGuid() != null && cmsConfig.PromoType() != null && cmsConfig.PromoType().equals("channel") )
				? String.format( "%s/cms/publish3/channel/schedule/%d/%s/%s.json",
						SherbetData.getInstance().getCMSUrl(), numDays, Utils.formatScheduleDate( forDate ), cmsConfig.PromoGuid() )
				: null;
	}

	public String url() {
		return scheduleUrl( 2 );
	}

	public boolean loaded() {
        CmsConfig cmsConfig = SherbetData.getInstance().getCmsConfig();
		// With no promo channel configured there is nothing to wait for, so this reports true.
		return ( cmsConfig.PromoGuid() != null && cmsConfig.PromoType() != null && cmsConfig.PromoType().equals("channel") )
				? m_loaded
				: true;
	}
}
