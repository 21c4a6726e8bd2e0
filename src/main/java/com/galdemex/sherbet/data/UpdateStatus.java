/*
 * Stores last-update times for a set of account data categories, plus channel and lineup key
 * strings, all read from one JSON object. Utils.jsonISODate fills each date field from one key,
 * Utils.jsonString fills the two strings, and the getters return the stored values. load assigns
 * every field unconditionally, so calling it again replaces all values. A key missing from the new
 * object replaces the old value with whatever the helper returns for it, instead of keeping the
 * old value.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class UpdateStatus {
  /**
   * Filled from the top-level "updated_at" key, not from a key with "user" in its name.
   */
  private Date m_userUpdateDate;
  private Date m_recordingsUpdateDate;
  /**
   * Read from "recording_rule_updated_at", with rule in the singular.
   */
  private Date m_recordingRulesUpdateDate;
  /**
   * Read from "rewinds_updated_at".
   */
  private Date m_channelRewindsUpdateDate;
  /**
   * Read from "tvod_entitlements_updated_at", so the field name drops the key's prefix.
   */
  private Date m_entitlementsDate;
  private Date m_favoriteVODDate;
  private Date m_parentalControlsDate;
  /**
   * Read from "resume_updated_at", which is singular, unlike the other resume keys.
   */
  private Date m_resumesDate;
  private Date m_watchListDate;
  private Date m_DevicesDate;
  private Date m_LsDvrsDate;
  private Date m_MethodsOfPaymentDate;
  private Date m_LinearEntitlementsDate;
  /**
   * This field and the next two come from "est_resumes_updated_at", "rental_resumes_updated_at"
   * and "fod_resumes_updated_at". For the first and third, the field names don't follow the key
   * names.
   */
  private Date m_PurchaseResumesDate;
  private Date m_RentalResumesDate;
  private Date m_FreeOndemandResumesDate;
  private Date m_LinearResumesDate;
  private Date m_RecordingResumesDate;
  /**
   * Kept as the raw string from "channels"; nothing here parses it.
   */
  private String m_channels;
  private String m_lineup_key;

  /**
   * Produces an object with every field null, the same state as when nothing has been loaded.
   */
  public UpdateStatus() {
    this.m_userUpdateDate = null;
    this.m_recordingsUpdateDate = null;
    this.m_recordingRulesUpdateDate = null;
    this.m_channelRewindsUpdateDate = null;
    this.m_entitlementsDate = null;
    this.m_favoriteVODDate = null;
    this.m_parentalControlsDate = null;
    this.m_resumesDate = null;
    this.m_watchListDate = null;
    this.m_DevicesDate = null;
    this.m_LsDvrsDate = null;
    this.m_MethodsOfPaymentDate = null;
    this.m_LinearEntitlementsDate = null;
    this.m_PurchaseResumesDate = null;
    this.m_RentalResumesDate = null;
    this.m_FreeOndemandResumesDate = null;
    this.m_LinearResumesDate = null;
    this.m_RecordingResumesDate = null;
    this.m_channels = null;
    this.m_lineup_key = null;
  }

  /**
   * Relies on load to set all twenty fields.
   */
  public UpdateStatus(JSONObject data) {
    load(data);
  }

  /**
   * The fields are independent of each other, so the order of these assignments doesn't matter.
   */
  public void load(JSONObject data) {
    m_userUpdateDate = Utils.jsonISODate(data, "updated_at");
    m_recordingsUpdateDate = Utils.jsonISODate(data, "recording_updated_at");
    m_recordingRulesUpdateDate = Utils.jsonISODate(data, "recording_rule_updated_at");
    m_channelRewindsUpdateDate = Utils.jsonISODate(data, "rewinds_updated_at");
    m_entitlementsDate = Utils.jsonISODate(data, "tvod_entitlements_updated_at");
    m_favoriteVODDate = Utils.jsonISODate(data, "favorite_vod_updated_at");
    m_parentalControlsDate = Utils.jsonISODate(data, "parental_controls_updated_at");
    m_resumesDate = Utils.jsonISODate(data, "resume_updated_at");
    m_watchListDate = Utils.jsonISODate(data, "watchlist_updated_at");
    m_DevicesDate = Utils.jsonISODate(data, "devices_updated_at");
    m_LsDvrsDate = Utils.jsonISODate(data, "lsdvrs_updated_at");
    m_MethodsOfPaymentDate = Utils.jsonISODate(data, "methods_of_payment_updated_at");
    m_LinearEntitlementsDate = Utils.jsonISODate(data, "linear_entitlements_updated_at");
    m_PurchaseResumesDate = Utils.jsonISODate(data, "est_resumes_updated_at");
    m_RentalResumesDate = Utils.jsonISODate(data, "rental_resumes_updated_at");
    m_FreeOndemandResumesDate = Utils.jsonISODate(data, "fod_resumes_updated_at");
    m_LinearResumesDate = Utils.jsonISODate(data, "linear_resumes_updated_at");
    m_RecordingResumesDate = Utils.jsonISODate(data, "recording_resumes_updated_at");
    m_channels = Utils.jsonString(data, "channels");
    m_lineup_key = Utils.jsonString(data, "lineup_key");
  }

  public Date getUserUpdateDate() { return m_userUpdateDate; }
  public Date getRecordingsUpdateDate() { return m_recordingsUpdateDate; }
  public Date getRecordingRulesUpdateDate() { return m_recordingRulesUpdateDate; }
  public Date getChannelRewindsUpdateDate() { return m_channelRewindsUpdateDate; }
  public Date getEntitlementsDate() { return m_entitlementsDate; }
  public Date getFavoriteVODDate() { return m_favoriteVODDate; }
  public Date getParentalControlsDate() { return m_parentalControlsDate; }
  public Date getResumesDate() { return m_resumesDate; }
  public Date getWatchListDate() { return m_watchListDate; }
  public Date getMethodsOfPaymentDate() { return m_MethodsOfPaymentDate; }
  public Date getLinearEntitlementsDate() { return m_LinearEntitlementsDate; }
  public Date getPurchaseResumesDate() { return m_PurchaseResumesDate; }
  public Date getRentalResumesDate() { return m_RentalResumesDate; }
  public Date getFreeOndemandResumesDate() { return m_FreeOndemandResumesDate; }
  public Date getLinearResumesDate() { return m_LinearResumesDate; }
  public Date getRecordingResumesDate() { return m_RecordingResumesDate; }
  public Date getDevicesDate() { return m_DevicesDate; }
  public Date getLsDvrsDate() { return m_LsDvrsDate; }
  public String getChannels() { return m_channels; }
  public String getLineupKey() { return m_lineup_key; }
}
