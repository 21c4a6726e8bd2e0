/*
 * Search result for a recorded program. load adds fixed recording types, then unpacks a
 * "|"-separated "details" string into start time, program service id, guid, recording ids and
 * status. It computes the end time from the duration and looks up the channel call sign through
 * the shared channel list. loadDetailData later copies extra metadata from a RecordingDetail into
 * fields that are still empty. Descriptions fall back to the episode description, and the colour
 * follows the recording's time status.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.RecordingDetail;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchRecordingItem extends SearchItem
{
	
	public					SearchRecordingItem(){}
	
	public					SearchRecordingItem(JSONObject json_data){ load(json_data); }
	
	public					SearchRecordingItem(SearchBaseItem search_item){ super(search_item); }
	
	
	public String			resumeType(){ return "recording"; }
	
	@Override
	public void				load(JSONObject json_data)
							{
								super.load(json_data);
								
								// These are set after super.load, so they replace whatever the
								// base load stored.
								m_resourceClass = 2;
								m_ItemType = ContentItem.ItemType.RECORDING;
								m_PlayType = ContentItem.PlayType.WATCHLIST;
								
								// break out the details...
								String details = null;
								try { details = Utils.jsonString(json_data, "details"); } catch(Exception e) {}
								// Splits the string on "|" and maps each part by its position: 0
								// is the ISO start date, 1 the program service id, 2 the guid, 4
								// the recording id, 5 the rule id and 6 the status.
								ArrayList<String> details_list = (details != null) ? Utils.parseStringList(details, "|") : null;
								if(details_list != null)
								{
									// Part 3 and anything past part 6 are ignored. A shorter
									// string such as "a|b|c" sets only the first three fields and
									// leaves the rest unchanged.
									for(int index = 0; index < details_list.size(); ++index)
									{
										String item = details_list.get(index);
										switch(index)
										{
										case 0: m_d_start_date_time = Utils.parseISODate(item); break;
										case 1: m_prg_svc_id = Utils.parseInt(item); break;
										case 2: m_guid = item; break;
										case 4: m_recording_id = Utils.parseInt(item); break;
										case 5: m_recording_rule_id = Utils.parseInt(item); break;
										case 6: m_s_recording_status = item; break;
										}
									}
								}
								// The duration must be read before the end time, which is the
								// start plus this duration. With no parsed start, the end stays
								// null.
								try{ m_l_duration = Utils.jsonLong(json_data, "recording_duration"); } catch(Exception e) { }
								try { m_d_end_date_time = (m_d_start_date_time != null) ? Utils.dateWithTimeInterval(m_d_start_date_time, m_l_duration) : null; } catch(Exception e) { }
								try { m_s_episode_description = Utils.jsonString(json_data, "episode_description"); } catch(Exception e) { }
								
								// initialize the channel call sign
								Channel ch = m_prg_svc_id != 0 ? SherbetData.getInstance().getChannels().channelWithPrgSvcId(m_prg_svc_id) : null;
								m_callsign = ch != null ? ch.callsign() : null;
								m_move_channel_id = ch != null ? ch.move_channel_id() : 0;
							}
	
	public void				loadDetailData(Object data)
							{
								// Anything other than a RecordingDetail, including null, is
								// ignored.
								RecordingDetail rd = null;
								try { rd = data != null ? (data instanceof RecordingDetail ? (RecordingDetail)data : null) : null; } catch(Exception e) { }
								if(rd != null)
								{
									// Each field is copied only while it is still empty, so values
									// from the search JSON are never overwritten.
									if(imageUrl() == null && rd.image_url() != null)
										imageUrl(rd.image_url());
									if(qvt_url() == null && rd.qvt_url() != null)
										m_qvt_url = rd.qvt_url();
									if(orig_air_date() == null && rd.orig_air_date() != null)
										orig_air_date(rd.orig_air_date());
									// The new-episode flag can only be raised from false to true,
									// never cleared.
									if(!new_episode() && rd.new_episode())
										new_episode(rd.new_episode());
									if(tv_rating() == null && rd.tv_rating() != null)
										tv_rating(rd.tv_rating());
									if(mpaa_rating() == null && rd.mpaa_rating() != null)
										mpaa_rating(rd.mpaa_rating());
									if(cast() == null && rd.cast() != null)
										cast(rd.cast());
									if(genres() == null && rd.genres() != null)
										genres(rd.genres());
									if(directors() == null && rd.directors() != null)
										directors(rd.directors());
								}
							}
	
	
	protected String		m_s_recording_status = null;
	protected String		m_s_episode_description = null;
	
	public String			recording_status(){ return m_s_recording_status; }
	
	public String			episode_description(){ return m_s_episode_description; }
	
	
	public String			title()
							{
								return super.title();
							}
	
	
	public String			subTitle()
							{
								return super.subTitle();
							}
	
	public String			briefDescription()
							{
								// The short description wins here, while longDescription prefers
								// the episode description; each method falls back to the other
								// text.
								String ret = super.briefDescription();
								return ret != null ? ret : m_s_episode_description;
							}
	
	public String			longDescription()
							{
								return (m_s_episode_description != null) ? m_s_episode_description : super.longDescription();
							}
	
	public int				timeStatusColor(int time_status)
							{
								// Unlike the base class, the colour depends on the time status
								// passed in.
								return Utils.recordingTimeStatusColor(time_status);
							}
	
	public boolean			is_movie(){ return false; }
}
