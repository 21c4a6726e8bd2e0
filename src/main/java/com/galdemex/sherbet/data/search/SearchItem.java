/*
 * Builds a search result from one JSON object and gives the screens its text, dates, ratings,
 * channel name and timing. loadFromData reads the "type" key and picks a subclass:
 * SearchAiringItem, SearchRecordingItem or SearchVODItem. If the type is missing, it guesses from
 * which keys are present. Each subclass's load runs this class's load first and then adds its own
 * fields. A later loadDetailData call can fill gaps from a detail object. timeStatus and
 * defaultCompare read the start and end dates that the subclasses set, and DefaultComparator
 * exposes that ordering for sorting.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class SearchItem extends SearchBaseItem
{
	
	public					SearchItem(){ }
	public					SearchItem(SearchBaseItem base)
							{
								super(base);
							}
							
	/**
	 * The JSON constructor calls the overridable load directly, so it fills only the base fields
	 * and the fields of this class.
	 */
	public					SearchItem(JSONObject json_data)
							{
								load(json_data);
							}
	
	@Override
	public void				load(JSONObject json_data)
							{
								// The base fields are loaded first; the lines below then add the
								// fields shared by every search result.
								super.load(json_data);
								
								// Each key is read in its own try block, so a missing or malformed
								// key does not stop the keys after it, and a lookup that throws
								// leaves that field at its current value.
								try{ m_qvt_url = Utils.jsonString(json_data, "qvt_url"); } catch(Exception e) { }
								try { m_s_imageUrl = Utils.jsonString(json_data, "image_path"); } catch(Exception e) { }
								try { m_s_description = Utils.jsonString(json_data, "description"); } catch(Exception e) { }
								try { m_s_short_description = Utils.jsonString(json_data, "short_description"); } catch(Exception e) { }
								try { m_s_episode_title = Utils.jsonString(json_data, "episode_title"); } catch(Exception e) { }
								try { m_i_episode_season = Utils.jsonInt(json_data, "episode_season"); } catch(Exception e) { }
								try { m_i_episode_number = Utils.jsonInt(json_data, "episode_number"); } catch(Exception e) { }
								try { m_list_cast = Utils.jsonStringList(json_data, "cast", true); } catch(Exception e) { }
								try { m_list_director = Utils.jsonStringList(json_data, "director", true); } catch(Exception e) { }
								try { m_list_genre = Utils.jsonStringList(json_data, "genre", true); } catch(Exception e) { }
							}
	
	
	// no detail data at this level; subclasses fill in what they can
	public void				loadDetailData(Object data){}
	

	/////////////////////////////////////////////////////////////////////////////////////
	// Instance creation...
	//
	
	public static SearchItem	loadFromData(JSONObject json_data)
								{
									SearchItem	item = null;

									String type_string = null;
									try { type_string = Utils.jsonString(json_data, "type"); } catch(Exception e) { }
									// The type string is lowercased before the lookup; when "type"
									// is absent the class is 0, which matches no case below.
									int resource_class = (type_string != null) ? SearchBaseItem.resourceClassFromLowercaseString(type_string.toLowerCase()) : 0;
									switch(resource_class)
									{
									// Classes 2 and 4 are the same values that
									// SearchRecordingItem.load and SearchVODItem.load store as
									// their resource class.
									case 1: item = new SearchAiringItem(json_data); break;
									case 2: item = new SearchRecordingItem(json_data); break;
									case 4: item = new SearchVODItem(json_data); break;
									}
									// no usable type: guess from the fields present
									if(item == null)
									{
										// The checks run in order, so data holding both
										// "connector_id" and "details" becomes an airing item;
										// data with none of the three keys produces no item.
										if(json_data.has("connector_id"))
											item = new SearchAiringItem(json_data);
										else if(json_data.has("details"))
											item = new SearchRecordingItem(json_data);
										else if(json_data.has("vod_guid"))
											item = new SearchVODItem(json_data);
									}
									// The result is null when neither the type nor the key checks
									// matched, so callers must check for null.
									return item;
								}
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Accessors...
	//
	
	protected String		m_s_description = null;
	protected String		m_s_short_description = null;
	protected Date			m_d_start_date_time = null;
	protected Date			m_d_end_date_time = null;
	/**
	 * Stays 0 unless a subclass load or loadDetailData sets it; SearchRecordingItem also uses it
	 * to derive the end time.
	 */
	protected long			m_l_duration = 0;			
	protected String		m_s_episode_title = null;
	protected int			m_i_episode_season = 0;
	protected int			m_i_episode_number = 0;
	protected String		m_s_tv_rating = null;
	protected String		m_s_mpaa_rating = null;
	protected Date			m_d_orig_air_date = null;
	protected boolean		m_b_new_episode = false;
	protected String		m_s_call_sign = null;
	
	protected ArrayList<String>
							m_list_cast = null;
	protected ArrayList<String>
							m_list_director = null;
	protected ArrayList<String>
							m_list_genre = null;

	public String			description(){ return m_s_description; }
	public void				description(String value){ m_s_description = value; }
	
	public String			shortDescription(){ return m_s_short_description; }
	public void				shortDescription(String value){ m_s_short_description = value; }

	public Date				start_date_time(){ return m_d_start_date_time; }
	public void				start_date_time(Date value){ m_d_start_date_time = value; }
	public Date				end_date_time(){ return m_d_end_date_time; }
	public void				end_date_time(Date value){ m_d_end_date_time = value; }
	public long				duration(){ return m_l_duration; }
	public void				duration(long value){ m_l_duration = value; }
	
	public String			episode_title(){ return m_s_episode_title; }
	public void				episode_title(String value){ m_s_episode_title = value; }
	public int				episode_season(){ return m_i_episode_season; }
	public void				episode_season(int value){ m_i_episode_season = value; }
	public int				episode_number(){ return m_i_episode_number; }
	public void				episode_number(int value){ m_i_episode_number = value; }

	public Date				orig_air_date(){ return m_d_orig_air_date; }
	public void				orig_air_date(Date value){ m_d_orig_air_date = value; }
	
	public boolean			new_episode(){ return m_b_new_episode; }
	public void				new_episode(boolean value){ m_b_new_episode = value; }
	
	public boolean			is_movie(){ return false; }
	
	
	public String			tv_rating(){ return m_s_tv_rating; }
	public void				tv_rating(String value){ m_s_tv_rating = value; }
	public String			mpaa_rating(){ return m_s_mpaa_rating; }
	public void				mpaa_rating(String value){ m_s_mpaa_rating = value; }
	/**
	 * Joins both ratings when both exist, TV rating first: tv "X" and mpaa "Y" give "X, Y".
	 * Otherwise it returns whichever one is set, or null when neither is.
	 */
	public String			getRating()
							{
								String mpaa = mpaa_rating();
								String tv = tv_rating();
								String rating = null;
								if(mpaa != null && tv != null)
									rating = String.format("%s, %s", tv, mpaa);
								else if(mpaa != null)
									rating = mpaa;
								else if(tv != null)
									rating = tv;
								return rating;
							}
	
	/**
	 * Writes the inherited m_callsign, which getChannelString returns when no channel name is
	 * available.
	 */
	public void				call_sign(String value){ m_callsign = value; }
	
	
	public void				prg_svc_id(int value){ m_prg_svc_id = value; }
	
	public ArrayList<String>cast(){ return m_list_cast; }
	public void				cast(ArrayList<String> value){ m_list_cast = value; }
	public ArrayList<String>directors(){ return m_list_director; }
	public void				directors(ArrayList<String> value){ m_list_director = value; }
	public ArrayList<String>genres(){ return m_list_genre; }
	public void				genres(ArrayList<String> value){ m_list_genre = value; }
	
	
	public String			subTitle()
							{
								// A non-null episode title takes precedence over the base
								// subtitle; this also changes episodeTitleEx and the title step of
								// defaultCompare.
								return (m_s_episode_title != null) ? m_s_episode_title : super.subTitle();
							}
	
	public String			briefDescription()
							{
								return m_s_short_description;
							}
	
	public String			longDescription()
							{
								return m_s_description;
							}

	public String			episodeSeasonString()
							{
								return Utils.formatEpisodeSeason(m_i_episode_season, m_i_episode_number);
							}
	
	public String			getChannelString()
							{
								// Prefers the channel's title, then the channel's call sign, and
								// finally the stored call sign, which may be null.
								Channel channel = getChannel();
								if(channel != null)
								{
									if(channel.title() != null)
										return channel.title();
									if(channel.callsign() != null)
										return channel.callsign();
								}
								return m_callsign;
							}
	
	public String			episodeTitleEx()
							{
								return Utils.formatEpisodeTitle(subTitle(), m_i_episode_season, m_i_episode_number, orig_air_date(), start_date_time());
							}
	
	
	public String			origAirDateString()
							{
								String date_string = null;
								// Returns null rather than a formatted string when no original air
								// date was set.
								if(m_d_orig_air_date != null)
									date_string = Utils.formatOriginalAirDate(m_d_orig_air_date);
								return date_string;
							}

	
	public int				timeStatus()
							{
								return timeStatus(getChannel());
							}
	
	public int				timeStatus(Channel ch)
							{
								// Uses the channel's notion of the current time when a channel is
								// known, otherwise the device clock.
								return timeStatus(ch != null ? ch.getCurrentDateTime() : new Date());
							}
	
	// -1 = already ended, 1 = not yet started, 0 = otherwise
	public int				timeStatus(Date current_time)
							{
								// Both checks use strict before, so the boundaries count as 0.
								// With a start of 10:00 and an end of 11:00, a time of 11:00 gives
								// 0, 11:01 gives -1 and 09:59 gives 1. With no dates at all the
								// result is 0.
								if(m_d_start_date_time != null || m_d_end_date_time != null)
								{
									if(m_d_end_date_time != null && m_d_end_date_time.before(current_time))
										return -1;
									if(m_d_start_date_time != null && current_time.before(m_d_start_date_time))
										return 1;
								}
								return 0;
							}
	
	
	public int				timeStatusColor(int time_status)
							{
								// The base version ignores the status and always gives the neutral
								// colour; subclasses override it.
								return Utils.neutralTimeStatusColor();
							}
	
	public static
	Comparator<SearchItem>	DefaultComparator		= new Comparator<SearchItem>()
														{

															@Override
															public int compare(SearchItem lhs, SearchItem rhs)
															{
																return SearchItem.defaultCompare(lhs, rhs);
															}
														};
	
	/**
	 * Sorts by resource class ascending, then by start date, then by subtitle ignoring case. At
	 * the date and title steps a non-null value sorts before a null one. For example, a class 2
	 * item sorts before a class 4 item whatever their dates.
	 */
	public static int		defaultCompare(SearchItem lhs, SearchItem rhs)
							{
								int rc = 0;
								// first, compare the resource classes
								int res_class_lhs = lhs != null ? lhs.resourceClass() : 0;
								int res_class_rhs = rhs != null ? rhs.resourceClass() : 0;
								if(res_class_lhs < res_class_rhs)
									rc = -1;
								else if(res_class_rhs < res_class_lhs)
									rc = 1;
								else
								{
									// next, compare the time stamps...
									Date start_lhs = lhs != null ? lhs.start_date_time() : null;
									Date start_rhs = rhs != null ? rhs.start_date_time() : null;
									if(start_lhs != null)
									{
										// Equal start dates leave rc at 0 and fall through to the
										// title comparison instead of returning.
										rc = start_rhs != null ? start_lhs.compareTo(start_rhs) : -1;
										if(rc != 0)
											return rc;
									}
									else if(start_rhs != null)
										return 1;
									
									// lastly, compare the titles...
									String title_lhs = lhs != null ? lhs.subTitle() : null;
									String title_rhs = rhs != null ? rhs.subTitle() : null;
									if(title_lhs != null)
									{
										// If the titles are also equal or both null, rc stays 0
										// and the two items count as equal.
										rc = title_rhs != null ? title_lhs.compareToIgnoreCase(title_rhs) : -1;
										if(rc != 0)
											return rc;
									}
									else if(title_rhs != null)
										return 1;
								}
								return rc;
							}
}
