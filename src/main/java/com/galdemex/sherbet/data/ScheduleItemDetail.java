/*
 * Extends a schedule item with detail read from a JSON object: title and external id from the top
 * level, and episode, rating, quality, air date, description and people lists from its nested
 * "metadata" object. Every constructor first copies a base item through super, and the two that
 * take JSON then call loadDetail. loadDetail reads each key in its own try, so a missing or
 * mistyped key leaves only that field unchanged. getEpisodeTitleEx combines the loaded episode
 * fields with the original air date and the start time held by the base item.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.data.search.SearchAiringItem;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleItemDetail extends ScheduleItem {

  /**
   * Filled from metadata "guid". It is distinct from the inherited m_guid, which loadDetail fills
   * from the top-level "external_id".
   */
  protected String m_s_guid;
  protected String m_s_tv_rating;
  protected String m_s_mpaa_rating;
  protected int m_i_quality;
  protected Date m_d_orig_air_date;
  protected String m_s_description;
  protected ArrayList<String> m_list_genres;
  protected ArrayList<String> m_list_cast;
  protected ArrayList<String> m_list_directors;

  public ScheduleItemDetail(SearchAiringItem item, JSONObject data) {
    super(item);
    this.loadDetail(data);
  }

  /**
   * Leaves every field declared here null or 0 until loadDetail is called.
   */
  public ScheduleItemDetail(ScheduleItem item) {
    super(item);
  }

  public ScheduleItemDetail(ScheduleItem item, JSONObject data) {
    super(item);
    this.loadDetail(data);
  }

  public void loadDetail(JSONObject data) {
    try { m_title = data.getString("title"); } catch(Exception e) { }
    try { m_guid = data.getString("external_id"); } catch(Exception e) { }
    JSONObject metadata;
    try {
      metadata = data.getJSONObject("metadata");
      try { m_s_short_description = metadata.getString("short_description"); } catch(Exception e) { }
      try { m_s_episode_title = metadata.getString("episode_title"); } catch(Exception e) { }
      try { m_i_episode_season = metadata.getInt("episode_season"); } catch(Exception e) { }
      try { m_i_episode_number = metadata.getInt("episode_number"); } catch(Exception e) { }
      try { m_b_new_episode = metadata.getBoolean("new_episode"); } catch(Exception e) { }
      try { m_b_primetime = metadata.getBoolean("primetime"); } catch(Exception e) { }
      try { m_s_connector_id = metadata.getString("connector_id"); } catch(Exception e) { }
      try { m_s_franchise_guid = metadata.getString("franchise_guid"); } catch(Exception e) { }
      try { m_ReleaseYear = metadata.getString("release_year"); } catch(Exception e) { }
      // The literal text "null" counts as no release year, so callers get null rather than that
      // text.
      if (m_ReleaseYear!=null && m_ReleaseYear.equals("null")) { m_ReleaseYear = null; }
    } catch(Exception e) {
      // Without metadata nothing below can be read, so the method logs and returns with only the
      // title and external id applied.
      Utils.LogToSystem(e);
      return;
    }
    try { m_s_guid = metadata.getString("guid"); } catch(Exception e) { }
    try { m_s_tv_rating = metadata.getString("tv_rating"); } catch(Exception e) { }
    try {
      // Only the first entry of the "rating" array is kept, and an empty array gives null.
      JSONArray rating = metadata.getJSONArray("rating");
      m_s_mpaa_rating = ((rating!=null && rating.length()>0) ? rating.getString(0): null);
    } catch(Exception e) { }
    try { m_s_quals = metadata.getString("quals"); } catch(Exception e) { }
    try { m_i_quality = metadata.getInt("quality"); } catch(Exception e) { }
    // A missing key leaves the previous date in place.
    try { m_d_orig_air_date = Utils.parseISODate(metadata.getString("orig_air_date")); } catch(Exception e) { }
    try { m_s_description = metadata.getString("description"); } catch(Exception e) { }
    try { m_list_genres = Utils.jsonStringList(metadata, "genre"); } catch(Exception e) { }
    try { m_list_cast = Utils.jsonStringList(metadata, "cast"); } catch(Exception e) { }
    try { m_list_directors = Utils.jsonStringList(metadata, "director"); } catch(Exception e) { }
  }

  public String guid() { return m_s_guid; }
  public String tv_rating() { return m_s_tv_rating; }
  public String mpaa_rating() { return m_s_mpaa_rating; }
  public int quality() { return m_i_quality; }
  public Date orig_air_date() { return m_d_orig_air_date; }
  public String description() { return m_s_description; }
  /**
   * These return the stored lists themselves, so changes a caller makes to them show up in this
   * object.
   */
  public ArrayList<String> genres() { return m_list_genres; }
  public ArrayList<String> cast() { return m_list_cast; }
  public ArrayList<String> directors() { return m_list_directors; }

  public String getEpisodeTitleEx() {
    // The cast makes the field access resolve to the start time declared in ScheduleItem.
    return Utils.formatEpisodeTitle(m_s_episode_title, m_i_episode_season, m_i_episode_number, m_d_orig_air_date, ((ScheduleItem)this).m_startDateTime);
  }
}
