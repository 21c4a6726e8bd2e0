/*
 * Holds one device record read from a JSON object, with read-only accessors. load reads each key
 * inside its own try, so a failure on one key does not stop the rest from loading.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class Device {
	protected String m_s_name;
	protected String m_s_guid;
	protected String m_s_ip;
	protected String m_s_device_type;
	protected boolean m_b_active;
	protected String m_s_entitlement_guid;
	protected String m_s_entitlement_type;
	
	public Device() {
		
	}
	public Device(JSONObject data) {
		load(data);
	}
	public void load(JSONObject data) {
		try {
			m_s_name = Utils.jsonString(data, "name");
		} catch (Exception e) {}
		try {
			m_s_guid = Utils.jsonString(data, "guid");
		} catch (Exception e) {}
		try {
			m_s_device_type = Utils.jsonString(data, "device_type");
		} catch (Exception e) {}
		try {
			// optBoolean gives false when "active" is missing or not a boolean.
			m_b_active = data.optBoolean("active");
		} catch (Exception e) {}
		try {
			m_s_entitlement_guid = Utils.jsonString(data, "entitlement_guid");
		} catch (Exception e) {}
		try {
			m_s_entitlement_type = Utils.jsonString(data, "entitlement_type");
		} catch (Exception e) {}
		try {
			m_s_ip = Utils.jsonString(data, "local_ip");
			String[] items = m_s_ip.split(":");
			if(items.length > 0)
				m_s_ip = items[0];
		} catch (Exception e) {}
	}
	public String name() {
		return m_s_name;
	}
	public String guid() {
		return m_s_guid;
	}
	public String ip() {
		return m_s_ip;
	}
	public String device_type() {
		return m_s_device_type;
	}
	public boolean active() {
		return m_b_active;
	}
	public String entitlement_guid() {
		return m_s_entitlement_guid;
	}
	public String entitlement_type() {
		return m_s_entitlement_type;
	}
}
