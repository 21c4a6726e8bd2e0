/*
 * Keeps the user's device list built from a JSON array and registers this device with the server.
 * load replaces the contents and skips entries that throw. find and currentDevice match a guid
 * without regard to case. update compares the server's record for this device's UUID with the
 * local type and name, and sends a PUT when they differ. The loaded flag is set by callers and
 * cleared by clear, so load resets it too.
 */
package com.galdemex.sherbet.data;

import android.os.Build;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class Devices extends ArrayList<Device> {

	protected static final long serialVersionUID = 1L;
	
	private boolean m_loaded = false;
	/**
	 * Non-null while an update PUT is pending; onComplete sets it back to null and updating()
	 * reports it.
	 */
	private ContentRequest m_updateRequest = null;
	
	public Devices() {
	}
	public Devices(JSONArray list) {
		load(list);
	}
	public void load(JSONArray list) {
		// clear also sets m_loaded to false, so a caller must call loaded(true) again after
		// loading.
		clear();
		for(int i=0; i<list.length(); ++i) {
			try {
				add(new Device(list.getJSONObject(i)));
			} catch(Exception e) {}
		}
	}
	public static String getUrl() {
		return SherbetData.getInstance().makeServerUrl("/v4/user/devices.json");
	}
	public Device find(String guid) {
		if(guid != null) {
			for(Iterator<Device> iter = iterator(); iter.hasNext();) {
				Device device = iter.next();
				if(guid.compareToIgnoreCase(device.guid()) == 0)
					return device;
			}
		}
		return null;
	}
	public Device currentDevice() {
		return find(SherbetData.getInstance().GetUUID());
	}
	public void update() {
		SherbetData data = SherbetData.getInstance();
		// Lurker users never send device updates.
		if(!data.isLurkerUser()) {
			String uuid = data.GetUUID();
			String deviceType = getDeviceType();
			String deviceName = getDeviceName();
			Device device = find(uuid);
			// Sends an update when there is no record for this UUID, when the name or type
			// differs, or when the record is inactive.
			if(device == null || !Utils.isEqual(deviceName, device.name()) || !Utils.isEqual(deviceType, device.device_type()) || !device.active()) {
				// A pending request is cancelled without interrupting it; once cancelled, its
				// onComplete is skipped.
				if(m_updateRequest != null)
					m_updateRequest.cancel(false);
				m_updateRequest = new ContentRequest(String.format("%s/v2/user/devices/%s.json", data.getServerUrl(), uuid));
				ContentRequest.PostData requestPutData = new ContentRequest.PostData();
				requestPutData.add(new BasicNameValuePair("device_type", deviceType));
				requestPutData.add(new BasicNameValuePair("name", deviceName));
				m_updateRequest.setPostData(requestPutData);
				m_updateRequest.setListener(new ContentRequest.Listener() {
					@Override
					public void onComplete(ContentRequest request) {
						m_updateRequest = null;
						SherbetPlayerControl player = SherbetPlayerControl.getInstance();
						if(App.movePlayerEnabled && player != null)
							player.setUserDeviceName(Devices.getDeviceName());
					}
				});
				m_updateRequest.setMethod("PUT");
				m_updateRequest.execute();
			}
		}
	}
	public static String getDeviceType() {
		return String.format("Android %s", Build.VERSION.RELEASE);
	}
	/**
	 * A model that starts with the maker name is used as is, e.g. maker "M" and model "M 5" on a
	 * phone gives "M 5 Phone"; otherwise maker "M" and model "X1" give "M Phone (X1)".
	 */
	public static String getDeviceName() {
		String result = Screen.isTablet() ? "Tablet" : "Phone";
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if(model.startsWith(manufacturer)) {
			result = String.format("%s %s", model, result);
		} else {
			result = String.format("%s %s (%s)", manufacturer, result, model);
		}
		return result;
	}
	public boolean loaded() {
		return m_loaded;
	}
	public void loaded(boolean value) {
		m_loaded = value;
	}
	public boolean updating() {
		return m_updateRequest != null;
	}
	/**
	 * Emptying the list also marks it as not loaded.
	 */
	@Override
	public void clear() {
		super.clear();
		m_loaded = false;
	}
}
