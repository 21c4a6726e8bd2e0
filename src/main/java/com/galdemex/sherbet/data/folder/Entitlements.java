/*
 * Holds the entitlements parsed from a JSON response, sorted by Entitlement.compareTo and flagged
 * as loaded once filled. load clears the list, reads "entitlements" or else "tvod_entitlements",
 * and for the latter keeps only records that are currently playable. Records whose asset guid is
 * already present are skipped. Lookups scan the list linearly by external id, by asset guid, or by
 * a FolderAsset's guid or numeric id.
 */
package com.galdemex.sherbet.data.folder;

import com.galdemex.sherbet.data.SherbetData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entitlements extends ArrayList<Entitlement> {
	private static final long serialVersionUID = 1L;
	private boolean m_loaded = false;
	
	public Entitlements() {}
	
	public Entitlements( JSONObject data )
	{
		load(data);
	}
	
	public void load( JSONObject data )
	{
		// remove any existing entries
		clear();
					
		boolean checkExpired = false;		
		JSONArray entitlements = null;
		// "entitlements" takes precedence. The playability filter applies only when falling back
		// to "tvod_entitlements".
		try	{ entitlements = data.getJSONArray("entitlements"); } catch( Exception e1 ) { entitlements = null; }
		if( entitlements == null )
		{
			try	{ entitlements = data.getJSONArray("tvod_entitlements"); checkExpired = true; } catch( Exception e2 ) { entitlements = null; }
		}
		if( entitlements != null )
		{
			try
			{
				for( int i = 0; i < entitlements.length(); i++ )
				{
					// Each element has its own try, so a malformed entry is skipped without
					// stopping the rest.
					try
					{
						JSONObject entitlementJson = entitlements.getJSONObject(i);
						if( entitlementJson != null )
						{
							Entitlement entitlement = new Entitlement(entitlementJson);
							if( checkExpired != true || entitlement.playable() == true )
							{
								// Keeps the first record for each asset guid. findAsset returns
								// null for a null guid, so records without a guid are never
								// treated as duplicates.
								Entitlement existing = findAsset(entitlement.guid());
								if( existing == null )
								{
									add(entitlement);
								}
							}
						}
					}
					catch( Exception e )
					{
						
					}
				}
			}
			catch( Exception e )
			{
				
			}
		}
		
		// Sorting and the loaded flag happen even when nothing could be parsed, so loaded()
		// reports true for an empty result too.
		Collections.sort(this, new Comparator<Entitlement>(){
			@Override
			public int compare( Entitlement a, Entitlement b )
			{
				return a.compareTo(b);
			}
		});		
		
		loaded(true);		
	}
	
	public boolean loaded() { return m_loaded; }
	public void loaded( boolean loaded ) { m_loaded = loaded; }
	
	public static String getUrl()
	{
		SherbetData data = SherbetData.getInstance();
		return String.format("%s/v2/user/entitlements/tvod.json", data.getServerUrl());
	}

	/**
	 * Unlike load, this drops duplicates by external id rather than asset guid, then re-sorts the
	 * whole list after each addition.
	 */
	public void addAndSort(Entitlement entitlement) {
		Entitlement existing = find(entitlement.externalId());
		if( existing == null )
		{
			add(entitlement);	
			Collections.sort(this, new Comparator<Entitlement>(){
				@Override
				public int compare( Entitlement a, Entitlement b )
				{
					return a.compareTo(b);
				}
			});
		}
	}

	/**
	 * Every stored entry must have a non-null external id, or the equals call throws.
	 */
	public Entitlement find( String id )
	{
		if( size() > 0 )
		{
			for( Entitlement obj : this )
			{
				if(obj.externalId().equals(id) == true)
				{
					return obj;
				}
			}
		}
		return null;
	} 

	public Entitlement findAsset( String id ) {
		
		if( size() > 0 && id != null )
		{
			for( Entitlement obj : this )
			{
				if(id.equals(obj.guid()) == true)
				{
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Matches either the asset's guid or the decimal text of its asset_id; for example, asset_id
	 * 42 matches a stored guid of "42".
	 */
	public Entitlement find( FolderAsset asset )
	{
		if( size() > 0 && asset != null )
		{
			for( Entitlement obj : this )
			{
				if( obj.guid() != null && (obj.guid().equals(asset.guid()) == true ||
					obj.guid().equals(String.valueOf(asset.asset_id())) == true) )
				{
					return obj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Also resets the loaded flag, so it turns true again only when load finishes refilling the
	 * list.
	 */
	@Override
	public void clear()
	{
		super.clear();
		m_loaded = false;
	}
}
