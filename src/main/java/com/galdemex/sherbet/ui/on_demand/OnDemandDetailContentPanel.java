/*
 * Shows the detail view for one on-demand asset by answering the base detail panel's queries from
 * a FolderAsset, with null, false or fixed values for the schedule-, recording- and live-related
 * ones. When an asset is given, the constructor looks up the user's entitlement for it in the
 * shared SherbetData store. activate shows progress and requests the asset's detail URL. On
 * completion it loads the response into the asset, attaches the entitlement, reads the resume
 * position and rebuilds the content. deactivate cancels a pending request, and picking a
 * recommendation pushes another panel of this type for that asset.
 */
package com.galdemex.sherbet.ui.on_demand;

import android.content.Context;

import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.data.WatchItem;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.shared.DetailContentPanel;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class OnDemandDetailContentPanel extends DetailContentPanel
{
    //  Members
    protected Entitlement       m_Entitlement = null;
    protected FolderAsset       m_Asset = null;
    /**
     * Non-null only while a detail request is in flight; it is cleared on completion and in
     * deactivate.
     */
    protected ContentRequest    m_AssetDetailRequest = null;
    /**
     * Set true when the detail request completes, even when loading the response into the asset
     * throws.
     */
    protected boolean           m_AssetDetailLoaded = false;;


    //  Construction
    public OnDemandDetailContentPanel(Context context)
    {
        super(context);

        // The inherited play type marks the content as on-demand for the base panel.
        m_PlayType = ContentItem.PlayType.ONDEMAND;
    }

    public OnDemandDetailContentPanel(Context context, FolderAsset asset)
    {
        super(context);

        m_PlayType = ContentItem.PlayType.ONDEMAND;

        m_Asset = asset;
        // Null when no asset is given; reLoadContent looks the entitlement up again.
        m_Entitlement = m_Asset != null ? SherbetData.getInstance().getEntitlements().find(m_Asset) : null;
    }


    //  Overrides
    protected ContentItem getContentItem()
    {
        return m_Asset;
    }

    protected boolean isAiring()
    {
        return false;
    }
    protected boolean isRecording()
    {
        return false;
    }
    protected boolean isVOD()
    {
        return true;
    }
    protected boolean isMovie()
    {
        return m_Asset != null && m_Asset.is_movie();
    }

    protected ScheduleItem getScheduleItem()
    {
        return null;
    }

    protected Recording getRecording()
    {
        return null;
    }

    protected FolderAsset getAsset()
    {
        return m_Asset;
    }

    protected Entitlement getEntitlement()
    {
        return m_Entitlement;
    }


    protected String getFranchiseGuid()
    {
        return m_Asset != null ? m_Asset.franchise_guid() : null;
    }
    protected String getScheduleGuid()
    {
        return m_Asset != null ? m_Asset.guid() : null;
    }


    protected String getTitle()
    {
        return m_Asset != null ? m_Asset.title() : null;
    }


    protected int getTimeStatusColor()
    {
        return Utils.vodTextColor();
    }


    protected int[] getGradientColors()
    {
        return Utils.vodGradientColors();
    }


    protected Date getStartTime()
    {
        return null;
    }
    protected long getDuration()
    {
        return m_Asset != null ? (long)m_Asset.duration() : 0;
    }
    protected boolean isNewEpisode()
    {
        return false;
    }
    protected boolean isLive()
    {
        return false;
    }
    protected String getReleaseYear()
    {
        return m_Asset != null ? m_Asset.releaseYear() : null;
    }


    protected String getInfoTitle()
    {
        return null;
    }
    protected String getInfoChannel()
    {
        return null;
    }

    protected String getRating()
    {
        return m_Asset != null ? m_Asset.getRating() : null;
    }
    protected boolean hasCC()
    {
        // True only when the asset has a caption list with at least one entry.
        return m_Asset != null && m_Asset.closedCaptions() != null && m_Asset.closedCaptions().size() > 0;
    }
    protected String getSurround()
    {
        return m_Asset != null ? m_Asset.surround() : null;
    }


    protected String getRTScore()
    {
        return m_Asset != null ? m_Asset.rt_score() : null;
    }
    protected String getRTFreshness()
    {
        return m_Asset != null ? m_Asset.rt_freshness() : null;
    }


    protected String getEpisodeTitleEx()
    {
        return null;
    }


    protected String getShortDescripion()
    {
        return m_Asset != null ? m_Asset.short_description() : null;
    }
    protected String getLongDescripion()
    {
        return m_Asset != null ? m_Asset.description() : null;
    }


    protected int getStarRatingCount()
    {
        // On-demand assets get a fixed four-slot star row with a zero value.
        return 4;
    }
    protected float getStarRatingValue()
    {
        return 0.f;
    }


    protected String getStudio()
    {
        return m_Asset != null ? m_Asset.studio() : null;
    }


    protected Thumbnail getThumbnail()
    {
        return m_Asset != null ? m_Asset.thumbnail() : null;
    }
    protected Thumbnail getPromoThumbnail()
    {
        return m_Asset != null ? m_Asset.thumbnailPromo() : null;
    }


    protected WatchItem getWatchItem()
    {
        // Matched by the asset's guid in the shared watch list.
        return m_Asset != null ? SherbetData.getInstance().getWatchList().find(m_Asset.guid()) : null;
    }


    protected ArrayList<String> getGenresList()
    {
        return m_Asset != null ? m_Asset.genres() : null;
    }
    protected ArrayList<String> getCastList()
    {
        return m_Asset != null ? m_Asset.cast() : null;
    }
    protected ArrayList<String> getDirecotorsList()
    {
        return m_Asset != null ? m_Asset.directors() : null;
    }


    protected ArrayList<FolderAsset> getRecommendationsList()
    {
        return m_Asset != null ? m_Asset.recommendations() : null;
    }

    @Override
    public void activate()
    {
        super.activate();

        if (m_Asset != null)
        {
            // The detail URL comes from the asset; the listener below runs once the request
            // finishes.
            m_AssetDetailRequest = new ContentRequest(m_Asset.detailUrl(), new ContentRequest.Listener()
            {
                @Override
                public void onComplete(ContentRequest request)
                {
                    // Cleared first, so a deactivate after completion has no request to cancel.
                    m_AssetDetailRequest = null;

                    m_AssetDetailLoaded = true;

                    // If loading throws, the asset keeps the fields it already had and the panel
                    // is still built.
                    try
                    {
                        m_Asset.load(request.getObjectResponse());
                    }
                    catch (Exception e)
                    {

                    }

                    // The resume position is read only after the detail has been applied to the
                    // asset, and after the user's entitlement, which gives its resume type.
                    m_Asset.setEntitlement(m_Entitlement);
                    m_ResumePosition = SherbetData.getInstance().getResumes().get(m_Asset);

                    // This also hides the progress indicator shown in activate.
                    buildContentData();
                }
            });

            // Progress is turned on before execute and turned off only through buildContentData on
            // completion.
            setProgress(true);
            m_AssetDetailRequest.execute();
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        if (m_AssetDetailRequest != null)
        {
            // The reference is dropped as well, so the next activate starts a fresh request.
            m_AssetDetailRequest.cancel(false);
            m_AssetDetailRequest = null;
        }
    }

    protected void buildContentData()
    {
        setProgress(false);
        buildContent();
    }

    @Override
    protected void reLoadContent()
    {
        // The entitlement is re-read before the base reload, so rebuilt content uses the current
        // entitlement.
        m_Entitlement = m_Asset != null ? SherbetData.getInstance().getEntitlements().find(m_Asset) : null;

        super.reLoadContent();
    }

    protected void doRecommendation(FolderAsset item)
    {
        // Each recommendation opens a new detail panel of this type, pushed on top of this one.
        pushContentPanel(new OnDemandDetailContentPanel(getContext(), item));
    }
}
