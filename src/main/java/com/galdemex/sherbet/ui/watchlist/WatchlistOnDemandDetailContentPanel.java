/*
 * Detail panel for on-demand titles opened from the watchlist, built from a WatchItem, an
 * Entitlement or a FolderAsset, each setting the WATCHLIST play type. When activated without an
 * asset, it requests the asset detail by guid, taken from the entitlement first and the watch
 * item's external id otherwise. On completion it attaches the entitlement and resume position to
 * the new asset and calls buildContentData.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;

import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.WatchItem;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;

public class WatchlistOnDemandDetailContentPanel extends OnDemandDetailContentPanel {
	WatchItem m_Watch = null;
	
	public WatchlistOnDemandDetailContentPanel(Context context, WatchItem watch) {
		super(context);
		m_Watch = watch;
		m_PlayType = ContentItem.PlayType.WATCHLIST;
	}
	
	public WatchlistOnDemandDetailContentPanel(Context context, Entitlement entitlement) {
		super(context);
		m_Entitlement = entitlement;
		m_PlayType = ContentItem.PlayType.WATCHLIST;
	}
	
	public WatchlistOnDemandDetailContentPanel(Context context, FolderAsset asset) {
		super(context);
		m_Asset = asset;
		// Looks up the matching entitlement so an asset-based panel carries one like the other
		// constructors.
		m_Entitlement = SherbetData.getInstance().getEntitlements().find(m_Asset);
		m_PlayType = ContentItem.PlayType.WATCHLIST;
	}
	
	
	@Override protected WatchItem getWatchItem() {
		return m_Watch;
	}
	
	@Override public void activate() {
		super.activate();
		if (m_Asset == null) {
			String guid = null;
			if (m_Entitlement != null)
				guid = m_Entitlement.guid();
			else
				if(m_Watch != null)
					guid = m_Watch.externalId();
			m_AssetDetailRequest = new ContentRequest(FolderAsset.detailUrl(guid), new ContentRequest.Listener() {
				@Override public void onComplete(ContentRequest request) {
					m_AssetDetailRequest = null;
					m_AssetDetailLoaded = true;
					// Parsing or lookup failures are swallowed and buildContentData still runs;
					// m_AssetDetailLoaded is already true at that point.
					try {
						m_Asset = new FolderAsset(request.getObjectResponse());
						m_Asset.setEntitlement(m_Entitlement);
						m_ResumePosition = SherbetData.getInstance().getResumes().get(m_Asset);
					}
					catch (Exception e) {
					}
					buildContentData();
				}
			});
			m_AssetDetailRequest.execute();
		}
		// Progress is shown on every activation, including when the asset was passed in.
		setProgress(true);
	}
}
