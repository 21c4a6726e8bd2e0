/*
 * Search result for an on-demand asset. load adds fixed on-demand types plus the asset guid, pubid
 * and entitlement types on top of the shared fields. loadDetailData later fills any still-empty
 * description, image, ratings, people, genres and duration from a FolderAsset. The colour is fixed
 * and the item always reports itself as a movie.
 */
package com.galdemex.sherbet.data.search;

import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchVODItem extends SearchItem
{
	
	public					SearchVODItem(){}
	
	public					SearchVODItem(JSONObject json_data){ load(json_data); }
	
	public					SearchVODItem(SearchBaseItem search_item){ super(search_item); }


	@Override
	public void				load(JSONObject json_data)
							{
								super.load(json_data);
								
								// These are set after super.load, so they replace whatever the
								// base load stored.
								m_resourceClass = 4;
								m_ItemType = ContentItem.ItemType.ONDEMAND;
								m_PlayType = ContentItem.PlayType.ONDEMAND;
								
								// The guid comes from "cms_asset_guid", not from the key the base
								// load reads.
								try { m_guid = Utils.jsonString(json_data, "cms_asset_guid"); } catch(Exception e) { }
								try { m_s_move_pubid = Utils.jsonString(json_data, "move_pubid"); } catch(Exception e) { }
								try { m_list_entitlement_types = Utils.jsonStringList(json_data, "entitlement_types"); } catch(Exception e) { }
								}
	
	public void				loadDetailData(Object data)
							{
								FolderAsset fa = null;
								// Anything other than a FolderAsset, including null, is ignored.
								try { fa = data != null ? (data instanceof FolderAsset ? (FolderAsset)data : null) : null; } catch(Exception e) { }
								if(fa != null)
								{
									// Each field is copied only while it is still empty, so values
									// from the search JSON take precedence.
									if(m_s_description == null)
										m_s_description = fa.description();
									if(m_s_short_description == null)
										m_s_short_description = fa.short_description();
									// The image comes from the thumbnail's url and is copied only
									// when a thumbnail exists.
									if(imageUrl() == null && fa.thumbnail() != null)
										imageUrl(fa.thumbnail().url());
									if(qvt_url() == null && fa.qvt_url() != null)
										m_qvt_url = fa.qvt_url();
									if(tv_rating() == null && fa.tv_rating() != null)
										tv_rating(fa.tv_rating());
									if(mpaa_rating() == null && fa.mpaa_rating() != null)
										mpaa_rating(fa.mpaa_rating());
									if(cast() == null && fa.cast() != null)
										cast(fa.cast());
									if(genres() == null && fa.genres() != null)
										genres(fa.genres());
									if(directors() == null && fa.directors() != null)
										directors(fa.directors());
									// A duration of 0 counts as unknown, so only a non-zero asset
									// duration replaces it.
									if(duration() == 0 && fa.duration() != 0)
										m_l_duration = (long)fa.duration();
								}
							}
	
	protected String		m_s_move_pubid = null;
	protected ArrayList<String>
							m_list_entitlement_types = null;
	
	public String			move_pubid(){ return m_s_move_pubid; }	
	
	public ArrayList<String>
							entitlement_types() { return m_list_entitlement_types; }
	
	public int				timeStatusColor(int time_status)
							{
								// The time status is ignored; every on-demand result uses the same
								// text colour.
								return Utils.vodTextColor();
							}
	
	public boolean			is_movie(){ return true; }
}
