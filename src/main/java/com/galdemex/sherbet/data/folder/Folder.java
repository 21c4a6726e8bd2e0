/*
 * Builds an in-memory folder tree from JSON folder data, splitting child folders and assets into a
 * leading featured run followed by a regular list. The JSON constructor runs init, which creates
 * the lists and the Featured helper, and then load, which clears state, reads scalar fields and
 * builds a Folder for each child object with this folder as its parent. Index accessors treat
 * featured folders followed by regular folders as one sequence. Unloading walks the tree depth
 * first, emptying lists and marking folders not loaded, and the URL helpers build CMS paths from
 * the folder id and an optional filter query string.
 */
package com.galdemex.sherbet.data.folder;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Folder
{
	/**
	 * Sentinel used for missing ids and also for missing counts.
	 */
	public static final int NullFolderId = -1;

	protected int			m_i_folder_id;
	protected int			m_i_parent_id;
	protected String		m_s_title;
	protected String		m_s_qvt_url;
	protected String		m_s_type;
	protected String		m_s_external_id;
	protected boolean		m_b_adult;
	protected boolean		m_b_timeshiftable;
	protected boolean		m_b_visible;
	protected Featured		m_featured;

	protected int			m_i_children_count;
	protected int			m_i_assets_count;
	protected int			m_i_recursive_asset_count;
	protected int			m_i_recursive_asset_count_unfiltered;
	protected Date			m_date_last_modified;
	protected ArrayList<Integer>	m_list_asset_ids;
	protected Thumbnail		m_thumbnail;
	/**
	 * Set true by load only when the JSON has no first_asset key; reset by clear and doload, or
	 * set directly through loaded(boolean).
	 */
	protected boolean		m_loaded;

	/**
	 * Featured lists hold only the leading run of qualifying items; everything after the first
	 * non-featured item goes to the regular list.
	 */
	protected ArrayList<FolderAsset> m_featured_assets;
	protected ArrayList<FolderAsset> m_assets;
	protected ArrayList<Folder>	 m_featured_folders;
	protected ArrayList<Folder>	 m_folders;
	
	/**
	 * Null marks a root folder.
	 */
	protected Folder m_ParentFolder;
	
	public Folder()
	{
		m_i_folder_id = NullFolderId;
		m_i_parent_id = NullFolderId;
		m_s_title = null;
		m_s_qvt_url = null;
		m_s_type = null;
		m_s_external_id = null;
		m_b_adult = false;
		m_b_timeshiftable = false;
		m_b_visible = false;

		m_i_children_count = NullFolderId;
		m_i_assets_count = NullFolderId;
		m_i_recursive_asset_count = NullFolderId;
		m_i_recursive_asset_count_unfiltered = NullFolderId;
		m_date_last_modified = null;
		m_list_asset_ids = null;
		m_thumbnail = null;

		// init must run before load or clear, because clear empties the lists and Featured that
		// init creates.
		init();
	}

	public Folder(JSONObject json_object, Folder ParentFolder)
	{
		m_i_folder_id = NullFolderId;
		m_i_parent_id = NullFolderId;
		m_s_title = null;
		m_s_qvt_url = null;
		m_s_type = null;
		m_s_external_id = null;
		m_b_adult = false;
		m_b_timeshiftable = false;
		m_b_visible = false;

		m_i_children_count = NullFolderId;
		m_i_assets_count = NullFolderId;
		m_i_recursive_asset_count = NullFolderId;
		m_i_recursive_asset_count_unfiltered = NullFolderId;
		m_date_last_modified = null;
		m_list_asset_ids = null;
		m_thumbnail = null;

		init();

		load(json_object);
		// Assigned after load, so the parent link survives the clear that load performs through
		// init and clear.
		m_ParentFolder = ParentFolder;
	}

	public void load(JSONObject json_object)
	{
		clear();

		// Prefers "folder_id" and falls back to "id"; the id stays -1 when neither is present.
		if(json_object.has("folder_id"))
			m_i_folder_id = Utils.jsonInt(json_object, "folder_id", NullFolderId);
		else 
			m_i_folder_id = Utils.jsonInt(json_object, "id", NullFolderId);
	
		m_i_parent_id = Utils.jsonInt(json_object, "parent_id", NullFolderId);
		m_s_title = Utils.jsonString(json_object, "title");
		m_s_qvt_url = Utils.jsonString(json_object, "qvt_url");
		m_s_type = Utils.jsonString(json_object, "type");
		m_s_external_id = Utils.jsonString(json_object, "external_id");
		m_b_adult = Utils.jsonBoolean(json_object, "adult");
		m_b_timeshiftable = Utils.jsonBoolean(json_object, "timeshiftable");
		m_date_last_modified = Utils.jsonISODate(json_object, "last_modified");
		m_i_children_count = Utils.jsonInt(json_object, "child_count", NullFolderId);
		m_i_recursive_asset_count = Utils.jsonInt(json_object, "recursive_asset_count", NullFolderId);
		m_i_recursive_asset_count_unfiltered = Utils.jsonInt(json_object, "recursive_asset_count_unfiltered", NullFolderId);
		m_i_assets_count = Utils.jsonInt(json_object, "asset_count", NullFolderId);

		// When "visibility" is absent or malformed, the folder stays not visible.
		try { JSONObject Visibility = json_object.getJSONObject("visibility"); m_b_visible = Utils.jsonBoolean(Visibility, "visible"); } catch (Exception ignore)	{ }
		try { m_thumbnail = Thumbnail.fromData(json_object.getJSONObject("thumbnail")); } catch(Exception ignore) { }

		// Featured reads first_asset or metadata itself and clears itself on malformed data.
		m_featured.load(json_object); 

		boolean bFeatured;
		JSONArray ja_folders = null;
		try
		{
			// "folders" wins over "children" when both keys exist.
			if (json_object.has("folders"))
       		{
		   		ja_folders = json_object.getJSONArray("folders");
			}
		   	else if (json_object.has("children"))
		   	{
		   		ja_folders = json_object.getJSONArray("children");
		   	}
			
			if(ja_folders != null)
			{
				// Stays true only while consecutive kept children are featured. Example: children
				// A (featured), B (plain), C (featured) give featured [A] and folders [B, C].
				// Children without a positive unfiltered recursive count are skipped and do not
				// switch the flag off.
				bFeatured = true;
				for(int i = 0; i < ja_folders.length(); i++)
				{
				  	Folder folder = new Folder(ja_folders.getJSONObject(i), this);
				  	// Falls back to asset_count when the unfiltered count is missing, so a child
				  	// with neither count (-1) is dropped.
				  	if(folder.recursive_asset_count_unfiltered() > 0)
				  	{
					  	if(bFeatured && folder.featured().valid())
					  	{
						  	m_featured_folders.add(folder);
					  	}
					  	else
					  	{
					  		m_folders.add(folder);
						  	bFeatured = false;
					  	}
				  	}
				}
			}
		} 
		catch(Exception ignore) { }		
		
		try
		{
			m_list_asset_ids = Utils.jsonIntegerList(json_object, "asset_ids");
		}
		catch(Exception ignore) { }

		JSONArray ja_assets;
		try
		{
			bFeatured = true;
			ja_assets =  json_object.getJSONArray("assets");
			for (int i = 0; i < ja_assets.length(); i++)
			{
				FolderAsset asset = new FolderAsset(ja_assets.getJSONObject(i), this);
				// Assets with no entitlement types are dropped and, like skipped folders, do not
				// end the featured run.
				boolean bEntitled = asset.entitlementTypes() != null && !asset.entitlementTypes().isEmpty();
				if(bEntitled)
				{
					// A featured asset also needs a promo thumbnail; otherwise it starts the
					// regular list.
					if(bFeatured && asset.featured() && asset.thumbnailPromo() != null)
					{
						 m_featured_assets.add(asset);
					}
					else
					{
						m_assets.add(asset);
						bFeatured = false;
					}	
				}
			}
		}
		catch(Exception ignore) { }
		
					
		// When first_asset is present, m_loaded keeps the false value set by clear.
		if(!json_object.has("first_asset"))
		{
			// Without a first_asset the folder counts as fully loaded.
			m_loaded = true;
		}
	}

	/**
	 * Leaves the parent link and the asset id list unchanged.
	 */
	public void clear()
	{
		m_i_folder_id = NullFolderId;
		m_i_parent_id = NullFolderId;
		m_s_title = null;
		m_s_qvt_url = null;
		m_s_type = null;
		m_s_external_id = null;
		m_b_adult = false;
		m_b_timeshiftable = false;
		m_b_visible = false;

		m_featured_assets.clear();
		m_assets.clear();
		m_featured_folders.clear();
		m_folders.clear();
		m_featured.clear();
		
		m_i_children_count = NullFolderId;
		m_i_assets_count = NullFolderId;
		m_i_recursive_asset_count = NullFolderId;
		m_i_recursive_asset_count_unfiltered = NullFolderId;
		m_date_last_modified = null;
		m_thumbnail = null;
		m_loaded = false;
	}

	private void init() 
	{ 	
		m_featured_assets = new ArrayList<FolderAsset>();
		m_assets = new ArrayList<FolderAsset>();
		m_featured_folders = new ArrayList<Folder>();
		m_folders = new ArrayList<Folder>();
		m_featured = new Featured();
		
		m_ParentFolder = null;
		
		clear(); 
	}

	public int folder_id()
	{
		return m_i_folder_id;
	}

	public int parent_id()
	{
		return m_i_parent_id;
	}

	public String title()
	{
		return m_s_title;
	}

	public String qvt_url()
	{
		return m_s_qvt_url;
	}

	public String type()
	{
		return m_s_type;
	}

	public String external_id()
	{
		return m_s_external_id;
	}

	public boolean adult()
	{
		return m_b_adult;
	}

	public boolean timeshiftable()
	{
		return m_b_timeshiftable;
	}

	public boolean visible()
	{
		return m_b_visible;
	}

	public Featured featured()
	{
		return m_featured;
	}

	public int children_count()
	{
		return m_i_children_count;
	}

	public int asset_count()
	{
		return m_i_assets_count;
	}

	public int recursive_asset_count()
	{
		// Example: recursive count -1 and asset_count 5 give 5; if both are -1 the result is -1.
		return (m_i_recursive_asset_count != NullFolderId) ? m_i_recursive_asset_count : m_i_assets_count;
	}

	public int recursive_asset_count_unfiltered()
	{
		return (m_i_recursive_asset_count_unfiltered != NullFolderId) ? m_i_recursive_asset_count_unfiltered : m_i_assets_count;
	}

	public Date last_modified()
	{
		return m_date_last_modified;
	}

	public ArrayList<Integer> asset_ids()
	{
		return m_list_asset_ids;
	}

	public Thumbnail thumbnail()
	{
		return m_thumbnail;
	}

	public Folder getParentFolder()
	{
		return( m_ParentFolder );
	}
	
	public void setParentFolder( Folder Parent )
	{
		m_ParentFolder = Parent;
	}
	
	public boolean isRootFolder()
	{
		return( m_ParentFolder == null );
	}

	/**
	 * True only for direct children of a root folder.
	 */
	public boolean isCatalogFolder()
	{
		return( m_ParentFolder != null && m_ParentFolder.isRootFolder() );
	}

	public Thumbnail getRegularThumbnail()
	{
		// Returns null for an empty thumbnail as well as a missing one.
		return( m_thumbnail != null && !m_thumbnail.isEmpty() ? m_thumbnail : null );
	}
	
	/**
	 * Matches by reference, using the same ordering as getFolder; with two featured folders, the
	 * first regular folder has index 2.
	 */
	public int getIndexOf( Folder FolderToFind )
	{	
		int nIndex = 0;
		for( Folder item : m_featured_folders )
		{
			if( item == FolderToFind )
				return( nIndex );
			nIndex++;
		}

		for( Folder item: m_folders )
		{
			if( item == FolderToFind )
				return( nIndex );
			nIndex++;
		}

		return( -1 );
	}
	
	public int getFolderCount()
	{
		return( m_folders.size() + m_featured_folders.size() );
	}
	
	public Folder getFolder( int nIndex )
	{	
		// Example with 2 featured and 3 regular folders: index 3 becomes 1 and returns
		// m_folders.get(1); index 5 becomes 3 and returns null, as do negative indexes.
		if( 0 <= nIndex  )
		{
			if( nIndex < m_featured_folders.size() )
				return( m_featured_folders.get(nIndex) );
			
			nIndex -= m_featured_folders.size();
			if( nIndex < m_folders.size() )
				return( m_folders.get(nIndex) );
		}
			
		return( null );
	}
	
	/**
	 * Returns the internal lists, so changes by callers alter this folder.
	 */
	public ArrayList<Folder> getFolders()
	{
		return( m_folders );	
	}
	
	public ArrayList<Folder> getFeaturedFolders()
	{
		return( m_featured_folders );	
	}
	
	public ArrayList<FolderAsset> getAssets()
	{
		return( m_assets );
	}

	public ArrayList<FolderAsset> getFeaturedAssets()
	{
		return( m_featured_assets );	
	}
	
	/**
	 * Walks up from this folder itself, so a folder counts as a child of itself.
	 */
	public boolean isChildFolder( Folder Parent )
	{
		for( Folder Child = this;  Child != null; Child = Child.getParentFolder() )
		{
			if( Child == Parent )
				return( true );
		}
		
		return( false );
	}
	
	public String folderUrl()
	{
		// The base URL comes from the SherbetData singleton's VOD CMS setting.
		return( String.format("%s/cms/publish3/folder/guide/v3/%d.json", SherbetData.getInstance().getCMSUrl_VOD(), m_i_folder_id) );
	}
	
	public String folderUrl( FolderFilter FilterParams )
	{
		// The filter query string is placed directly before the id; a null query string gives the
		// unfiltered URL.
		String sFilterParams =  FilterParams.queryString();
		return( sFilterParams != null ? String.format("%s/cms/publish3/folder/guide/v3/%s%d.json", SherbetData.getInstance().getCMSUrl_VOD(), sFilterParams, m_i_folder_id) : folderUrl() );
	}
	
	public static String catalogUrl()
	{
		return( String.format("%s/cms/publish3/folder/catalog/v3/catalog.json", SherbetData.getInstance().getCMSUrl_VOD()) );
	}
	
	public String catalogUrl( FolderFilter FilterParams )
	{
		String sFilterParams =  FilterParams.queryString();
		// Same rule as the folder URL, with the query string placed before the catalog file name.
		return( sFilterParams != null ? String.format("%s/cms/publish3/folder/catalog/v3/%scatalog.json", SherbetData.getInstance().getCMSUrl_VOD(), sFilterParams) : catalogUrl() );
	}
	
	public boolean loaded()
	{
		return( m_loaded );
	}

	public void loaded( boolean bLoaded )
	{
		m_loaded = bLoaded;
	}
	
	/**
	 * Empties every child subtree but keeps this folder's own child lists and loaded flag, so the
	 * children remain reachable for reloading.
	 */
	public void unloadChildern()
	{
		// Loop through folders of folders depth first.
		for( Folder item : m_featured_folders )
			item.doload();

		for( Folder item : m_folders )
			item.doload();
	}
	
	/**
	 * Recurses before clearing, since clearing first would drop the only references to the
	 * grandchildren and leave them filled.
	 */
	private void doload()
	{
		// Loop through folders of folders depth first.
		for( Folder item : m_featured_folders )
			item.doload();

		for( Folder item : m_folders )
			item.doload();

		// Unload assets and folders containers.
		m_featured_folders.clear();
		m_folders.clear();
		m_featured_assets.clear();
		m_assets.clear();
		m_loaded = false;
	}
	
	/**
	 * Promo details for a folder: a title, a featured flag and a promo thumbnail, counted as valid
	 * only when flagged and the thumbnail is present.
	 */
	public static class Featured
	{
		private String		m_title;
		private	boolean 	m_featured;
		private Thumbnail	m_thumbnail;

		public Featured() { clear(); }

		public void load(JSONObject folder_data)
		{
			clear();
			
			boolean isCollection = false;  
			// A folder counts as a collection when its metadata has a "description" key.
			try { isCollection = folder_data.getJSONObject("metadata").has("description"); } catch(Exception ignore) { }

			// For non-collections with a first_asset, that asset's data is used and the method
			// returns; if reading it fails, the fields are cleared and the folder metadata is
			// tried instead.
			if(folder_data.has("first_asset") && !isCollection)
			{
				try 
				{
					JSONObject asset = folder_data.getJSONObject("first_asset");
					JSONObject metadata = asset.getJSONObject("metadata");
					m_title = Utils.jsonString(asset, "title");
					m_featured = Utils.jsonBoolean(metadata, "featured");
					m_thumbnail = Thumbnail.fromData(metadata.getJSONObject("promo_image"));
					return;
				} 
				catch(Exception ignore) { clear(); }
			}
			
			try
			{
				JSONObject metadata = folder_data.getJSONObject("metadata");

				// A title is taken only for collections with a positive recursive asset count;
				// other folders keep a null title.
				if(isCollection && Utils.jsonInt(folder_data, "recursive_asset_count", 0) > 0)
				{
					m_title = Utils.jsonString(metadata, "featured_asset_title");
				} 

				m_featured = Utils.jsonBoolean(metadata, "featured");
				m_thumbnail = Thumbnail.fromData(metadata.getJSONObject("promo_image"));
			}
			catch (Exception ignore) { clear(); }
		}

		public boolean valid() 
		{ 
			return m_featured && m_thumbnail != null; 
		}

		public void clear()
		{
			m_title = null;
			m_featured = false;
			m_thumbnail = null;
		}

		public String title()
		{
			return m_title;
		}

		public boolean featured()
		{
			return m_featured;
		}

		public Thumbnail thumbnail()
		{
			return m_thumbnail;
		}
	}

}
