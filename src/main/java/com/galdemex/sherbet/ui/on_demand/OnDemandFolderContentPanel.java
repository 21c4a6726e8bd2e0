/*
 * Shows the on-demand browsing list for one Folder. When the folder is not yet loaded, update
 * builds a ContentRequest from the saved folder filter and shows a spinner; on completion it loads
 * the folder and calls buildContent. buildContent flattens the folder into Item records (headings,
 * spacers, featured entries, asset rows and lines of subfolders) held by ContentListAdapter. The
 * adapter's getView maps each Item type to one of the nested item views and wires their clicks
 * back to onClickAsset, onClickFolder and onClickEntry. The image rows share ImageListItemView's
 * thumbnail path through ImageCache, with a spinner shown until the bitmap arrives. On tablets a
 * FooterBar below the list shows a folder summary and browse buttons that open a PopupWindow of
 * subfolders; activate and deactivate must be paired because they register and unregister the
 * entitlements listener that rebuilds the list.
 */
package com.galdemex.sherbet.ui.on_demand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.data.folder.Folder;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.data.folder.FolderFilter;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

/**
 * A ContentPanel holding one ListView driven by a ContentListAdapter that is rebuilt from
 * m_Folder. The inner classes FooterBar and ContentListAdapter read panel fields such as m_Folder
 * and the column counts directly, while the static nested views get what they need through
 * constructor arguments and apply.
 */
public class OnDemandFolderContentPanel extends ContentPanel
{
    // +---------------------------------------------------------
    // | Static Fields
    // +---------------------------------------------------------

    private static final int m_AvailableIndicator =  R.drawable.indicator_recording_available;

    // +---------------------------------------------------------
    // | Members
    // +---------------------------------------------------------

    protected Folder m_Folder = null;
    /**
     * Non-null only while a folder load is pending; onComplete clears it and
     * clearFolderDetailRequest cancels and clears it, so activate reads null here together with an
     * unloaded folder as a load that was cut off and must restart.
     */
    protected ContentRequest m_FolderDetailRequest = null;
    protected ListView m_ListView = null;
    protected ContentListAdapter m_ListAdapter = null;
    /**
     * Panel-level spinner that exists only while setProgress(true) is in effect; doLayout centres
     * it, and the list view is hidden meanwhile.
     */
    protected ProgressBar m_ProgressBar = null;
    /**
     * Created only on tablets in create, so every use checks for null; on phones it stays null and
     * subfolders are listed inline instead.
     */
    protected FooterBar m_FooterBar = null;
    /**
     * Popup of subfolders opened from a footer browse button; hideFoldersPopup and the popup's own
     * dismiss listener both clear it.
     */
    protected PopupWindow m_FoldersPopup = null;
    /**
     * Folder whose subfolders fill the popup, kept so refreshFoldersPopup can rebuild the popup's
     * list after an orientation or entitlement change.
     */
    protected Folder m_FoldersPopupSource = null;
    /**
     * Cells per line row for featured entries and for regular folders. create and
     * onOrientationChanged set them from the device type and orientation, and buildContent and
     * updateLineItemsCount read them.
     */
    protected int m_FeaturedEntriesColCount = 1;
    protected int m_RegularFoldersColCount = 1;
    /**
     * Number of entries placed by the last buildContent: featured entries, regular assets and
     * phone subfolders. Headings and spacers are not counted.
     */
    protected int m_itemsCount = 0;
    /**
     * Filter data read from preferences for the most recent folder request.
     */
    protected int m_lastFilter = 0;

    // +---------------------------------------------------------
    // | Content Items and Listener
    // +---------------------------------------------------------

    protected static class Item
    {
        // for ListAdapter View Type Count
        protected static class Type
        {
            /**
             * These values double as the adapter's view types, so every real type must stay within
             * 0..Count-1 and Count must equal the number of non-Unknown types. Unknown is -1, the
             * value of Android's Adapter.IGNORE_ITEM_VIEW_TYPE, so a row of that type is never
             * recycled.
             */
            public static final int Unknown          = -1;
            public static final int ContentHeading   = 0;
            public static final int ContentSpacing   = 1;
            public static final int RegularAsset     = 2;
            public static final int FeaturedAsset    = 3;
            public static final int RegularFolder    = 4;
            public static final int RegularFoldersLine = 5;
            public static final int FeaturedFolder   = 6;
            public static final int FeaturedEnrty    = 7;
            public static final int FeaturedEntriesLine = 8;
            public static final int Count            = 9;
        }

        // m_Data holds the item's payload: a heading title, an asset,
        //   a folder or a line of entries, depending on m_Type
        protected int    m_Type = Type.Unknown;
        protected Object m_Data = null;

        /**
         * Data-less form; buildContent and ensureContentSpacing use it for spacer items.
         */
        public Item(int type)
        {
            m_Type = type;
        }

        public Item(int type, Object data)
        {
            m_Type = type;
            m_Data = data;
        }

        public int getType()
        {
            return m_Type;
        }

        public Object getData()
        {
            return m_Data;
        }
    }

    /**
     * Callbacks to the owner. onFolderPanelLoaded fires only after a network folder load completes
     * in update, not when an already loaded folder is built; push and pop are forwarded from
     * onPanelDidPush and onPanelDidPop.
     */
    public interface Listener
    {
        public void onFolderPanelLoaded(OnDemandFolderContentPanel panel);
        public void onFolderPanelPush(OnDemandFolderContentPanel panel);
        public void onFolderPanelPop(OnDemandFolderContentPanel panel);
    }

    /**
     * May be null, and every call site checks it. onClickFolder passes it on to each child folder
     * panel it creates.
     */
    protected Listener m_Listener = null;

    // +---------------------------------------------------------
    // | Subviews
    // +---------------------------------------------------------

    public static class HeadingListItemView extends ListItem.HeadingView
    {
        /**
         * Heading view whose title font size is set to 12 once the base constructor has returned.
         */
        public HeadingListItemView(Context context)
        {
            super(context);

            m_TitleFontSize = 12;
        }
    }

    /**
     * Two-line text cell for a subfolder: a bold title over a movie count, at a fixed height of
     * ContentHeight scaled by Screen.ddpY. The title is underlined and greyed when the folder is a
     * child of the panel's current folder.
     */
    public static class RegularFolderListItemView extends ListItem.View
    {
        // +---------------------------------------------------------
        // | Constants
        // +---------------------------------------------------------

        public static final int ContentHeight = 58;

        // +---------------------------------------------------------
        // | Callback
        // +---------------------------------------------------------

        public interface Callback
        {
            /**
             * Supplies the panel's current folder each time update runs, so the selected state is
             * read fresh rather than stored in the cell.
             */
            public Folder getCurrentFolder();
        }

        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public TextView m_TitleLabel = null;
        public TextView m_InfoLabel = null;

        // +---------------------------------------------------------
        // | Data
        // +---------------------------------------------------------

        public Folder m_Folder = null;

        // +---------------------------------------------------------
        // | Callback
        // +---------------------------------------------------------

        public Callback m_Callback = null;

        // +---------------------------------------------------------
        // | Construction
        // +---------------------------------------------------------

        public RegularFolderListItemView(Context context)
        {
            super(context);
        }

        /**
         * Form used by the adapter and by RegularFoldersLineListItemView. The click listener reads
         * getFolder from this view, so the click has a folder to act on only after apply has
         * stored one.
         */
        public RegularFolderListItemView(Context context, OnClickListener clickListener, Callback callback)
        {
            super(context);

            setOnClickListener(clickListener);

            m_Callback = callback;
        }

        public Folder getFolder()
        {
            return m_Folder;
        }

        @Override
        public int getOuterGutterX()
        {
            // No horizontal gutter, so onMeasure and doLayout give the labels the whole cell
            // width.
            return 0;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            // Labels are created here rather than in the constructor because the adapter calls
            // create right after constructing the view. Text is larger on tablets.
            m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.vodTextColor(), Font.Style.Bold);

            m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Regular);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Labels are measured AT_MOST the cell width with an unspecified height spec (0),
            // while the cell itself always takes the fixed ContentHeight.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            int textWidth = contentWidth - getOuterGutterX() * 2;

            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);

            m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);

            setMeasuredDimension(contentWidth, Screen.ddpY(ContentHeight));
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            // Stacks title and info as one block centred vertically, with info overlapping the
            // title by a 3-unit gutter. For example, contentHeight 116, titleH 48, infoH 32 and
            // gutterH 6 give totalH 74, the title at 21..69 and info starting at 63.
            int contentX = getOuterGutterX();
            int contentW = contentWidth - getOuterGutterX() * 2;

            int titleH = m_TitleLabel.getMeasuredHeight();
            int infoH = m_InfoLabel.getMeasuredHeight();

            int gutterH = Screen.ddpY(3);
            int totalH = titleH + infoH - gutterH;
            int contentY = (contentHeight - totalH) / 2;

            m_TitleLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY = contentY + titleH - gutterH;

            m_InfoLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);
        }

        @Override
        public void apply(Object contentItem)
        {
            // The base apply runs first. The folder is re-read, and update runs only when it
            // differs from the stored one, so re-applying the same folder changes nothing.
            super.apply(contentItem);

            Folder folder = null;

            try
            {
                // Any payload that is not a Folder, including null, clears the cell.
                folder = contentItem != null && contentItem instanceof Folder ? (Folder) contentItem : null;
            }
            catch (Exception e)
            {
                folder = null;
            }

            if (m_Folder != folder)
            {
                m_Folder = folder;

                update();
            }
        }

        @Override
        public void update()
        {
            // Selection is read through the callback each time update runs.
            boolean folderSelected = isFolderSelected();

            CharSequence title = null;
            CharSequence info = null;

            title = m_Folder != null ? m_Folder.title() : null;

            // The selected state puts an UnderlineSpan over the whole title in a SpannableString
            // copy.
            if (folderSelected && title != null)
            {
                SpannableString content = new SpannableString(title);

                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                title = content;
            }

            m_TitleLabel.setText(title != null ? title : "");

            m_TitleLabel.setTextColor(folderSelected ? 0xFF707070 : Utils.vodTextColor());

            // The count text comes from recursive_asset_count: 1 gives "1 movie" and 3 gives "3
            // movies". A count of 0 gives "No movies" only when a title is shown, so an empty cell
            // stays blank.
            int count = m_Folder != null ? m_Folder.recursive_asset_count() : 0;

            if (count > 0)
            {
                info = String.format("%d %s", count, 1 < count ? "movies" : "movie");
            }
            else
            {
                if (title != null && title.length() > 0)
                {
                    info = "No movies";
                }
            }

            m_InfoLabel.setText(info != null ? info : "");

            // Re-measures at the current width and lays out again because the label texts changed;
            // a height spec of 0 is unspecified.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);

            doLayout();
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected boolean isFolderSelected()
        {
            // True when the current folder reports m_Folder as its child through isChildFolder.
            // False whenever the callback, the current folder or m_Folder is missing.
            Folder currentFolder = m_Callback != null ? m_Callback.getCurrentFolder() : null;

            return currentFolder != null && m_Folder != null && currentFolder.isChildFolder(m_Folder) ;
        }
    }

    /**
     * Line row whose cells are RegularFolderListItemView instances sharing one click listener and
     * one callback. The adapter sets the number of cells through setItemsCount.
     */
    public static class RegularFoldersLineListItemView extends ListItem.LineView
    {
        protected View.OnClickListener m_ClickListener = null;
        protected RegularFolderListItemView.Callback m_Callback = null;

        public RegularFoldersLineListItemView(Context context)
        {
            super(context);

            initialize();
        }

        /**
         * initialize runs before the listener and callback are stored; createListItemView hands
         * both to each cell it creates.
         */
        public RegularFoldersLineListItemView(Context context, View.OnClickListener clickListener, RegularFolderListItemView.Callback callback)
        {
            super(context);

            initialize();

            m_ClickListener = clickListener;
            m_Callback = callback;
        }

        protected void initialize()
        {
            // Gutters in the base line view's fields: 5 between cells and 20 at the outer edges.
            m_InnerGutterX = 5;
            m_OuterGutterX = 20;
        }

        @Override
        public ListItem.View createListItemView()
        {
            return new RegularFolderListItemView(getContext(), m_ClickListener, m_Callback);
        }
    }

    /**
     * Wide promo cell for an asset. A banner-shaped image (height = width x m_AssetIconRatio) sits
     * on top, then the bold title with release year, then the uppercased genre line. The
     * availability indicator shows when the asset is entitled.
     */
    public static class FeaturedAssetListItemView extends AssetListItemView
    {
        // +---------------------------------------------------------
        // | Subviews
        // +---------------------------------------------------------

        public TextView m_TitleLabel = null;
        public TextView m_InfoLabel = null;
        public ImageView m_VODIndicatorView = null;

        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        public int m_InnerGutterY = Screen.isTablet() ? 15 : 10;
        /**
         * Gutters are in ddp units and converted with Screen.ddpY at measure and layout time. The
         * inner gap lies between image and title; the outer gap lies above the image and below the
         * info line.
         */
        public int m_OuterGutterY = 0;

        /**
         * measureImageHeight truncates the product, so a 1000-pixel-wide image area gets
         * int(391.667) = 391 pixels of height.
         */
        public float m_AssetIconRatio = 0.391667F; // height-to-width ratio

        // +---------------------------------------------------------
        // | Construction
        // +---------------------------------------------------------

        public FeaturedAssetListItemView(Context context)
        {
            super(context);
        }

        public FeaturedAssetListItemView(Context context, OnClickListener clickListerner)
        {
            super(context, clickListerner);
        }

        // +---------------------------------------------------------
        // | ImageListItemView Overrides
        // +---------------------------------------------------------

        @Override
        protected Thumbnail getThumb()
        {
            // Uses the promo thumbnail, whereas RegularAssetListItemView uses thumbnail().
            return m_Asset != null ? m_Asset.thumbnailPromo() : null;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            // super.create adds m_ImageView; the labels and the indicator are added after it.
            super.create();

            m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.vodTextColor(), Font.Style.Regular, false);

            m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Medium, false);

            m_VODIndicatorView = Utils.createImageView(this, OnDemandFolderContentPanel.m_AvailableIndicator, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Height is summed top to bottom: outer gutter, image area, inner gutter, title, info,
            // outer gutter. The width is always the given width, and text is measured against that
            // width minus twice the outer horizontal gutter.
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = 0;

            contentH += outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);

            m_ImageView.measure(MeasureSpec.makeMeasureSpec(imageWrapW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageWrapH, MeasureSpec.AT_MOST));

            contentH += imageWrapH + innerGutterY;

            contentW -= getOuterGutterX() * 2;

            // title, 1st line of text
            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_TitleLabel.getMeasuredHeight();

            // info, 2nd line of text
            m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_InfoLabel.getMeasuredHeight() + outerGutterY;

            // indicator (aligned left of title)
            m_VODIndicatorView.measure(0, 0);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            // The image area is re-derived from the width. If ImageCache already holds the bitmap
            // for this size, the image view is sized to the scaled-to-fit bitmap; otherwise it
            // fills the whole area. Either way it is anchored at the top-left.
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int innerGutterX = getOuterGutterX();

            int contentX = 0;
            int contentW = contentWidth;
            int contentY = outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);
            int imageW = 0;
            int imageH = 0;

            Bitmap image = null;

            // No URL, and so no cache lookup, while there is no thumb or the area has zero size,
            // as before the first layout.
            String imageURL = m_Thumb != null && imageWrapW > 0 && imageWrapH > 0 ? m_Thumb.thumbUrl(imageWrapW, imageWrapH) : null;

            if (imageURL != null)
            {
                image = ImageCache.getInstance().getImage(imageURL);
            }

            if(image != null)
            {
                Size imageSize = Utils.scaleToFit(image.getWidth(), image.getHeight(), imageWrapW, imageWrapH);

                imageW = imageSize.Width;
                imageH = imageSize.Height;
            }
            else
            {
                imageW = imageWrapW;
                imageH = imageWrapH;
            }

            m_ImageView.layout(contentX + 0, contentY, contentX + 0 + imageW, contentY + imageH);

            // The spinner is centred in the image area by shifting contentX and contentY and then
            // shifting them back, so the text below still starts at the area's left and top. For
            // example, a 600x235 area with a 48x48 spinner places it at (276, 93) from the area's
            // corner.
            if (m_ImageProgressBar != null)
            {
                m_ImageProgressBar.measure(0, 0);

                int w = m_ImageProgressBar.getMeasuredWidth();
                int h = m_ImageProgressBar.getMeasuredHeight();

                contentX += (imageWrapW - w) / 2;
                contentY += (imageWrapH - h) / 2;

                m_ImageProgressBar.layout(contentX, contentY, contentX + w, contentY + h);

                contentX -= (imageWrapW - w) / 2;
                contentY -= (imageWrapH - h) / 2;
            }

            contentY += imageWrapH + innerGutterY;

            // The text block is inset by getOuterGutterX on both sides, the same amount onMeasure
            // subtracted.
            contentX += innerGutterX;
            contentW -= innerGutterX * 2;

            // title, 1st line of text
            int titleH = m_TitleLabel.getMeasuredHeight();

            // indicator (aligned left of title)
            int indicatorW = m_VODIndicatorView.getMeasuredWidth();
            int indicatorH = m_VODIndicatorView.getMeasuredHeight();
            // The indicator sits two of its own widths left of where the text starts, with its top
            // at the title's vertical middle. With contentX 40 and a 12-pixel indicator, it spans
            // x 16..28.
            int indicatorX = contentX - indicatorW * 2;
            int indicatorY = contentY + titleH / 2;

            m_VODIndicatorView.layout(indicatorX, indicatorY, indicatorX + indicatorW, indicatorY + indicatorH);

            m_TitleLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += titleH;

            // info, 2nd line of text
            int infoH = m_InfoLabel.getMeasuredHeight();

            m_InfoLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += infoH;

            if (contentWidth != 0 && contentHeight != 0) // not null-size in layout()
            {
                // update can run before the first layout, when checkLoadImage finds a 0x0 image
                // view and loads nothing. Calling it here, after layout, starts the load at the
                // real size.
                checkLoadImage();
            }
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected int measureImageHeight(int imageWidth)
        {
            return (int)((float)imageWidth * m_AssetIconRatio);
        }

        @Override
        public void update()
        {
            // super.update refreshes the thumbnail first. The labels are then rebuilt, and the
            // view is re-measured and laid out so the new text and image area take effect at once.
            super.update();

            int indicatorVisibility = View.GONE;
            String title = "", info = "";

            if (m_Asset != null)
            {
                String assetTitle = m_Asset.title();

                if (assetTitle != null)
                {
                    // The title is HTML: the asset title wrapped in <b>, then " / " and the
                    // release year when one exists. Html.fromHtml turns it into styled text below.
                    title += String.format("<b>%s</b>", assetTitle);
                }

                String releaseYear = m_Asset.releaseYear();

                if (releaseYear != null)
                {
                    title += String.format(" / %s", releaseYear);
                }

                // Genres are joined by Utils.formatStringList and uppercased. With no genre list,
                // info becomes null and the label is cleared.
                info = m_Asset.genres() != null ? Utils.formatStringList(m_Asset.genres()).toUpperCase() : null;
            }

            m_TitleLabel.setText(title != null ? Html.fromHtml(title) : "");
            m_InfoLabel.setText(info != null ? info : "");

            // The indicator shows only when SherbetData's entitlements contain this asset.
            // Entitlement updates reach this line because the panel's listener rebuilds the list
            // and AssetListItemView.apply always calls update.
            indicatorVisibility = m_Asset != null && SherbetData.getInstance().getEntitlements().find(m_Asset) != null ? View.VISIBLE : View.GONE;

            m_VODIndicatorView.setVisibility(indicatorVisibility);

            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);

            doLayout();
        }
    }

    /**
     * Line row of FeaturedEntryListItemView cells, each showing a featured folder or asset. The
     * outer gutter is 0 so the row spans the full width, with 5 between cells.
     */
    public static class FeaturedEntriesLineListItemView extends ListItem.LineView
    {
        protected View.OnClickListener m_ClickListener = null;

        public FeaturedEntriesLineListItemView(Context context)
        {
            super(context);

            initialize();
        }

        public FeaturedEntriesLineListItemView(Context context, View.OnClickListener clickListener)
        {
            super(context);

            initialize();

            m_ClickListener = clickListener;
        }

        protected void initialize()
        {
            m_InnerGutterX = 5;
            m_OuterGutterX = 0;
        }

        @Override
        public ListItem.View createListItemView()
        {
            return new FeaturedEntryListItemView(getContext(), m_ClickListener);
        }
    }

    /**
     * Cell for one featured entry that may be a Folder or a FolderAsset. At most one of m_Folder
     * and m_Asset is set per content item, and getThumb, getLoaded and update branch on which one
     * it is.
     */
    public static class FeaturedEntryListItemView extends ImageListItemView
    {
        public class EntryType
        {
            public static final int Unknown = 0;
            public static final int Folder = 1;
            public static final int Asset = 2;
        }

        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public TextView m_TitleLabel = null;
        public TextView m_InfoLabel = null;
        public ImageView m_VODIndicatorView = null;

        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        public Folder m_Folder = null;
        public FolderAsset m_Asset = null;

        public int m_InnerGutterY = Screen.isTablet() ? 15 : 10;
        public int m_OuterGutterY = 0;

        public float m_AssetIconRatio = 0.391667F; // height-to-width ratio

        // +---------------------------------------------------------
        // | Construction
        // +---------------------------------------------------------

        public FeaturedEntryListItemView(Context context)
        {
            super(context);
        }

        public FeaturedEntryListItemView(Context context, View.OnClickListener clickListener)
        {
            super(context);

            setOnClickListener(clickListener);
        }

        // +---------------------------------------------------------
        // | ImageListItemView Overrides
        // +---------------------------------------------------------

        @Override
        protected Thumbnail getThumb()
        {
            // A folder shows its featured item's thumbnail and an asset its promo thumbnail. The
            // folder is checked first.
            return m_Folder != null
                    ? m_Folder.featured().thumbnail()
                    : m_Asset != null
                    ? m_Asset.thumbnailPromo()
                    : null;
        }

        @Override
        protected boolean getLoaded()
        {
            // Counts as loaded whenever it holds either kind of entry, so a missing thumbnail
            // draws the NoThumbFillColor fill rather than leaving the view empty.
            return m_Folder != null || m_Asset != null;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            super.create();

            addView(m_ImageView = new ImageView(getContext()));

            m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.vodTextColor(), Font.Style.Regular, false);

            m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Medium, false);

            m_VODIndicatorView = Utils.createImageView(this, OnDemandFolderContentPanel.m_AvailableIndicator, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Same vertical stack as FeaturedAssetListItemView: outer gutter, image area of width
            // x m_AssetIconRatio, inner gutter, title, info, outer gutter.
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = 0;

            contentH += outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);

            m_ImageView.measure(MeasureSpec.makeMeasureSpec(imageWrapW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageWrapH, MeasureSpec.AT_MOST));

            contentH += imageWrapH + innerGutterY;

            contentW -= getOuterGutterX() * 2;

            // title, 1st line of text
            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_TitleLabel.getMeasuredHeight();

            // info, 2nd line of text
            m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_InfoLabel.getMeasuredHeight() + outerGutterY;

            // indicator (aligned left of title)
            m_VODIndicatorView.measure(0, 0);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int innerGutterX = getOuterGutterX();

            int contentX = 0;
            int contentW = contentWidth;
            int contentY = outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);
            int imageW = 0;
            int imageH = 0;

            Bitmap image = null;

            String imageURL = m_Thumb != null && imageWrapW > 0 && imageWrapH > 0 ? m_Thumb.thumbUrl(imageWrapW, imageWrapH) : null;

            if (imageURL != null)
            {
                image = ImageCache.getInstance().getImage(imageURL);
            }

            if(image != null)
            {
                Size imageSize = Utils.scaleToFit(image.getWidth(), image.getHeight(), imageWrapW, imageWrapH);

                imageW = imageSize.Width;
                imageH = imageSize.Height;
            }
            else
            {
                imageW = imageWrapW;
                imageH = imageWrapH;
            }

            m_ImageView.layout(contentX + 0, contentY, contentX + 0 + imageW, contentY + imageH);

            if (m_ImageProgressBar != null)
            {
                m_ImageProgressBar.measure(0, 0);

                int w = m_ImageProgressBar.getMeasuredWidth();
                int h = m_ImageProgressBar.getMeasuredHeight();

                contentX += (imageWrapW - w) / 2;
                contentY += (imageWrapH - h) / 2;

                m_ImageProgressBar.layout(contentX, contentY, contentX + w, contentY + h);

                contentX -= (imageWrapW - w) / 2;
                contentY -= (imageWrapH - h) / 2;
            }

            contentY += imageWrapH + innerGutterY;

            contentX += innerGutterX;
            contentW -= innerGutterX * 2;

            // title, 1st line of text
            int titleH = m_TitleLabel.getMeasuredHeight();

            // indicator (aligned left of title)
            int indicatorW = m_VODIndicatorView.getMeasuredWidth();
            int indicatorH = m_VODIndicatorView.getMeasuredHeight();
            int indicatorX = contentX - indicatorW * 2;
            int indicatorY = contentY + titleH / 2;

            m_VODIndicatorView.layout(indicatorX, indicatorY, indicatorX + indicatorW, indicatorY + indicatorH);

            m_TitleLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += titleH;

            // info, 2nd line of text
            int infoH = m_InfoLabel.getMeasuredHeight();

            m_InfoLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += infoH;

            if (contentWidth != 0 && contentHeight != 0) // not null-size in layout()
            {
                // Same reason as in the other featured cells: a thumb set before layout could not
                // load at 0x0, so the load is attempted again once the view has a real size.
                checkLoadImage();
            }
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected int measureImageHeight(int imageWidth)
        {
            return (int)((float)imageWidth * m_AssetIconRatio);
        }

        @Override
        public void apply(Object contentItem)
        {
            // Only a different content item resets the fields; update runs either way, so the
            // availability indicator follows entitlement changes.
            if (m_ContentItem != contentItem)
            {
                super.apply(contentItem);

                try
                {
                    // m_ContentItem is the value super.apply just stored. A Folder sets m_Folder,
                    // a FolderAsset sets m_Asset, and the other field is cleared to null.
                    m_Folder = m_ContentItem != null && m_ContentItem instanceof Folder ? (Folder) m_ContentItem : null;
                }
                catch (Exception e)
                {
                    m_Folder = null;
                }

                try
                {
                    m_Asset = m_ContentItem != null && m_ContentItem instanceof FolderAsset ? (FolderAsset) m_ContentItem : null;
                }
                catch (Exception e)
                {
                    m_Asset = null;
                }
            }

            update();
        }

        @Override
        public void update()
        {
            super.update();

            int indicatorVisibility = View.GONE;
            String title = "", info = "";

            if (m_Folder != null)
            {
                String folderTitle = m_Folder.title();

                if (folderTitle != null)
                {
                    title += String.format("<b>%s</b>", folderTitle);
                }

                String featureTitle = m_Folder.featured().title();

                // Info prefers an italic "featuring: " prefix followed by the featured item's
                // title. Otherwise, if there are assets below the folder, it shows a count such as
                // "1 video" or "4 videos"; with neither it stays empty.
                if (featureTitle != null && featureTitle.length() > 0) {
                    info += String.format("<i>%s</i>%s", "featuring: ", featureTitle);
                }
                else if (m_Folder.recursive_asset_count() > 0)
                {
                    info += String.format("%d %s", m_Folder.recursive_asset_count(),
                            m_Folder.recursive_asset_count() != 1 ? "videos" : "video");
                }
            }

            // For an asset, the title is built as in FeaturedAssetListItemView, and info is
            // replaced by the uppercased genre list.
            if (m_Asset != null)
            {
                String assetTitle = m_Asset.title();

                if (assetTitle != null)
                {
                    title += String.format("<b>%s</b>", assetTitle);
                }

                String releaseYear = m_Asset.releaseYear();

                if (releaseYear != null)
                {
                    title += String.format(" / %s", releaseYear);
                }

                info = m_Asset.genres() != null ? Utils.formatStringList(m_Asset.genres()).toUpperCase() : null;
            }

            m_TitleLabel.setText(title != null ? Html.fromHtml(title) : "");
            // Info goes through Html.fromHtml here because the folder branch can contain <i>
            // markup.
            m_InfoLabel.setText(info != null ? Html.fromHtml(info) : "");

            indicatorVisibility = m_Asset != null && SherbetData.getInstance().getEntitlements().find(m_Asset) != null ? View.VISIBLE : View.GONE;

            m_VODIndicatorView.setVisibility(indicatorVisibility);

            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);

            doLayout();
        }
    }

    /**
     * Banner cell for a featured folder: the featured item's thumbnail on top, then the folder
     * title and a featuring line or video count. It has no availability indicator.
     */
    public static class FeaturedFolderListItemView extends ImageListItemView
    {
        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public TextView m_TitleLabel = null;
        public TextView m_InfoLabel = null;

        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        public Folder m_Folder = null;

        public int m_InnerGutterY = Screen.isTablet() ? 15 : 10;
        public int m_OuterGutterY = 0;

        public float m_AssetIconRatio = 0.391667F; // height-to-width ratio

        // +---------------------------------------------------------
        // | Construction
        // +---------------------------------------------------------

        public FeaturedFolderListItemView(Context context)
        {
            super(context);
        }

        public FeaturedFolderListItemView(Context context, View.OnClickListener clickListener)
        {
            super(context);

            setOnClickListener(clickListener);
        }

        // +---------------------------------------------------------
        // | Accessors
        // +---------------------------------------------------------

        public Folder getFolder()
        {
            return m_Folder;
        }

        // +---------------------------------------------------------
        // | ImageListItemView Overrides
        // +---------------------------------------------------------

        @Override
        protected Thumbnail getThumb()
        {
            return m_Folder != null ? m_Folder.featured().thumbnail() : null;
        }

        @Override
        protected boolean getLoaded()
        {
            return m_Folder != null;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            super.create();

            addView(m_ImageView = new ImageView(getContext()));

            m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.vodTextColor(), Font.Style.Regular, false);

            m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Medium, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Same stack as the other featured cells, with no indicator, since this view does not
            // create one.
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = 0;

            contentH += outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);

            m_ImageView.measure(MeasureSpec.makeMeasureSpec(imageWrapW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageWrapH, MeasureSpec.AT_MOST));

            contentH += imageWrapH + innerGutterY;

            contentW -= getOuterGutterX() * 2;

            // title, 1st line of text
            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_TitleLabel.getMeasuredHeight();

            // info, 2nd line of text
            m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

            contentH += m_InfoLabel.getMeasuredHeight() + outerGutterY;

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int innerGutterX = getOuterGutterX();

            int contentX = 0;
            int contentW = contentWidth;
            int contentY = outerGutterY;

            // image on top (icon)
            int imageWrapW = contentW;
            int imageWrapH = measureImageHeight(imageWrapW);
            int imageW = 0;
            int imageH = 0;

            Bitmap image = null;

            String imageURL = m_Thumb != null && imageWrapW > 0 && imageWrapH > 0 ? m_Thumb.thumbUrl(imageWrapW, imageWrapH) : null;

            if (imageURL != null)
            {
                image = ImageCache.getInstance().getImage(imageURL);
            }

            if(image != null)
            {
                Size imageSize = Utils.scaleToFit(image.getWidth(), image.getHeight(), imageWrapW, imageWrapH);

                imageW = imageSize.Width;
                imageH = imageSize.Height;
            }
            else
            {
                imageW = imageWrapW;
                imageH = imageWrapH;
            }

            m_ImageView.layout(contentX + 0, contentY, contentX + 0 + imageW, contentY + imageH);

            if (m_ImageProgressBar != null)
            {
                m_ImageProgressBar.measure(0, 0);

                int w = m_ImageProgressBar.getMeasuredWidth();
                int h = m_ImageProgressBar.getMeasuredHeight();

                contentX += (imageWrapW - w) / 2;
                contentY += (imageWrapH - h) / 2;

                m_ImageProgressBar.layout(contentX, contentY, contentX + w, contentY + h);

                contentX -= (imageWrapW - w) / 2;
                contentY -= (imageWrapH - h) / 2;
            }

            contentY += imageWrapH + innerGutterY;

            contentX += innerGutterX;
            contentW -= innerGutterX * 2;

            // title, 1st line of text
            int titleH = m_TitleLabel.getMeasuredHeight();

            m_TitleLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += titleH;

            // info, 2nd line of text
            int infoH = m_InfoLabel.getMeasuredHeight();

            m_InfoLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            contentY += infoH;

            if (contentWidth != 0 && contentHeight != 0) // not null-size in layout()
            {
                checkLoadImage();
            }
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected int measureImageHeight(int imageWidth)
        {
            return (int)((float)imageWidth * m_AssetIconRatio);
        }

        /**
         * Adds a small spinner and lays out again to centre it, or removes it. Unlike
         * showProgress, it does not clear the image view's bitmap.
         */
        protected void setImageProgress(boolean progress)
        {
            if (progress && m_ImageProgressBar == null)
            {
                addView(m_ImageProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));

                doLayout();
            }
            else if (!progress && m_ImageProgressBar != null)
            {
                removeView(m_ImageProgressBar);

                m_ImageProgressBar = null;
            }
        }

        @Override
        public void apply(Object contentItem)
        {
            // Unlike the base path, the thumbnail is reset here, directly, when the folder
            // changes. The bitmap is dropped and, when there is no thumb, the view shows the fill
            // colour before update rebuilds the text.
            super.apply(contentItem);

            Folder folder = null;

            try
            {
                folder = contentItem != null && contentItem instanceof Folder ? (Folder) contentItem : null;
            }
            catch (Exception e)
            {
                folder = null;
            }

            if (m_Folder != folder)
            {
                m_Folder = folder;

                // Because m_Thumb is already set here, the base update then sees no change and
                // starts no load. The load begins from checkLoadImage at the end of doLayout,
                // which update calls.
                m_Thumb = m_Folder != null ? m_Folder.featured().thumbnail() : null;

                m_ImageBitmap = null;

                m_ImageView.setImageBitmap(null);

                if (m_Thumb == null)
                {
                    m_ImageView.setImageDrawable(getLoaded() ? new ColorDrawable(NoThumbFillColor) : null);
                }

                update();
            }
        }

        @Override
        public void update()
        {
            super.update();

            String title = "", info = "";

            if (m_Folder != null)
            {
                String folderTitle = m_Folder.title();

                if (folderTitle != null)
                {
                    title += String.format("<b>%s</b>", folderTitle);
                }

                String featureTitle = m_Folder.featured().title();

                if (featureTitle != null && featureTitle.length() > 0) {
                    info += String.format("<i>%s</i>%s", "featuring: ", featureTitle);
                }
                else if (m_Folder.recursive_asset_count() > 0)
                {
                    info += String.format("%d %s", m_Folder.recursive_asset_count(),
                            m_Folder.recursive_asset_count() != 1 ? "videos" : "video");
                }
            }

            m_TitleLabel.setText(title != null ? Html.fromHtml(title) : "");
            m_InfoLabel.setText(info != null ? Html.fromHtml(info) : "");

            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);

            doLayout();
        }
    }

    /**
     * Fixed-height row for a regular asset. A poster sits on the left (width = height x
     * m_AssetIconRatio). To its right are the title with year, a fixed "Available for Rent" hint,
     * the cast and an uppercased rating and genre line, with the availability indicator left of
     * the title.
     */
    public static class RegularAssetListItemView extends AssetListItemView
    {
        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public TextView m_TitleLabel = null;
        public TextView m_HintLabel = null;
        public TextView m_CastLabel = null;
        public TextView m_InfoLabel = null;
        public ImageView m_VODIndicatorView = null;

        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        public int m_ContextHeight = 138; // see Screen.ddp().Y

        /**
         * Gutters in ddp units. The X gutter separates the poster from the text; the Y gutter
         * separates the lower text lines.
         */
        public int m_InnerGutterY = 3;
        public int m_InnerGutterX = 20;
        public int m_OuterGutterY = 0;

        /**
         * Applied to the height: a 276-pixel-high poster area gets int(276 x 0.613139) = 169
         * pixels of width.
         */
        public float m_AssetIconRatio = 0.613139F; // width-to-height ratio

        // +---------------------------------------------------------
        // | Construction
        // +---------------------------------------------------------

        public RegularAssetListItemView(Context context)
        {
            super(context);
        }

        public RegularAssetListItemView(Context context, OnClickListener clickListerner)
        {
            super(context, clickListerner);
        }

        // +---------------------------------------------------------
        // | ImageListItemView Overrides
        // +---------------------------------------------------------

        @Override
        protected Thumbnail getThumb()
        {
            return m_Asset != null ? m_Asset.thumbnail() : null;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            super.create();

            m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.vodTextColor(), Font.Style.Regular, false);

            // The hint text is fixed at creation, and update never changes it.
            m_HintLabel = Utils.createLabel(this, "Available for Rent", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Medium);

            m_CastLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF909090, Font.Style.Medium, false);

            m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 14 : 12, 0xFF707070, Font.Style.Medium, false);

            m_VODIndicatorView = Utils.createImageView(this, OnDemandFolderContentPanel.m_AvailableIndicator, false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Each label is measured AT_MOST the height still left after the labels above it,
            // clamped at 0, so later lines are squeezed first. The row itself always measures as
            // the fixed m_ContextHeight.
            int outerGutterX = getOuterGutterX();
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int contentH = Screen.ddpY(m_ContextHeight);

            int imageWrapW = 0;
            int imageWrapH = 0;

            int textW = 0;
            int textH = 0;

            // outer gutter isn't target for cotentSize measure
            contentW = Math.max(contentW - (outerGutterX * 2), 0);
            contentH = Math.max(contentH - (outerGutterY * 2), 0);

            // image on left (poster)
            imageWrapH = contentH;
            imageWrapW = measureImageWidth(imageWrapH);

            m_ImageView.measure(MeasureSpec.makeMeasureSpec(imageWrapW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageWrapH, MeasureSpec.AT_MOST));

            // title, 1st line of text
            textW = Math.max(contentW - imageWrapW - innerGutterX, 0);
            // The text column width is what remains right of the poster and its gutter. For
            // example, a content width of 1000, a 169-wide poster and a 40 gutter leave 791.
            textH = contentH;

            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textH, MeasureSpec.AT_MOST));

            textH = Math.max(textH - m_TitleLabel.getMeasuredHeight(), 0);

            // hint, 2nd line of text
            m_HintLabel.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textH, MeasureSpec.AT_MOST));

            textH = Math.max(textH - m_HintLabel.getMeasuredHeight(), 0);

            // info, 3rd line of text
            m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textH, MeasureSpec.AT_MOST));

            textH = Math.max(textH - m_InfoLabel.getMeasuredHeight(), 0);

            // One inner gutter is reserved before the cast line is measured.
            textH = Math.max(textH - innerGutterY, 0);

            // cast, 4th line of text
            m_CastLabel.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textH, MeasureSpec.AT_MOST));

            // indicator (aligned left of title)
            m_VODIndicatorView.measure(0, 0);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_ContextHeight));
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int outerGutterX = getOuterGutterX();
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);

            int contentX = outerGutterX;
            int contentW = Math.max(contentWidth - (outerGutterX * 2), 0);
            int contentH = Math.max(contentHeight - (outerGutterY * 2), 0);
            int contentY = outerGutterY;

            // image on left (poster)
            int imageWrapW = 0, imageWrapH = 0;
            int imageW = 0;
            int imageH = 0;

            imageWrapH = contentH; // content height has been adjusted for outer gutter
            imageWrapW = measureImageWidth(imageWrapH);

            String imageURL = m_Thumb != null && imageWrapW > 0 && imageWrapH > 0 ? m_Thumb.thumbUrl(imageWrapW, imageWrapH) : null;

            Bitmap image = imageURL != null ? ImageCache.getInstance().getImage(imageURL) : null;

            if (image != null)
            {
                Size imageSize = Utils.scaleToFit(image.getWidth(), image.getHeight(), imageWrapW, imageWrapH);

                imageW = imageSize.Width;
                imageH = imageSize.Height;
            }
            else
            {
                imageW = imageWrapW;
                imageH = imageWrapH;
            }

            // The poster is anchored at the top-left of the content area, inside the outer
            // gutters.
            m_ImageView.layout(contentX, contentY, contentX + imageW, contentY + imageH);

            if (m_ImageProgressBar != null)
            {
                m_ImageProgressBar.measure(0, 0);

                int w = m_ImageProgressBar.getMeasuredWidth();
                int h = m_ImageProgressBar.getMeasuredHeight();

                contentX += (imageWrapW - w) / 2;
                contentY += (imageWrapH - h) / 2;

                m_ImageProgressBar.layout(contentX, contentY, contentX + w, contentY + h);

                contentX -= (imageWrapW - w) / 2;
                contentY -= (imageWrapH - h) / 2;
            }

            // Text starts right of the full poster area and gutter, not the scaled bitmap's width,
            // so the text column lines up across rows whatever the image's shape.
            contentX += imageWrapW + innerGutterX;
            contentW  = Math.max(contentW - imageWrapW - innerGutterX, 0);

            // title, 1st line of text
            int titleH = m_TitleLabel.getMeasuredHeight();

            // indicator (aligned left of title)
            int indicatorW = m_VODIndicatorView.getMeasuredWidth();
            int indicatorH = m_VODIndicatorView.getMeasuredHeight();
            int indicatorX = contentX - indicatorW * 2;
            int indicatorY = contentY + titleH / 2;

            m_VODIndicatorView.layout(indicatorX, indicatorY, indicatorX + indicatorW, indicatorY + indicatorH);

            m_TitleLabel.layout(contentX, contentY, contentX + contentW, contentY + titleH);

            // The hint is pulled up 3 ddp so it sits close under the title.
            contentY += titleH - Screen.ddpY(3);

            // hint, 2nd line of text
            int hintH = m_HintLabel.getMeasuredHeight();

            m_HintLabel.layout(contentX, contentY, contentX + contentW, contentY + hintH);

            contentY += hintH + innerGutterY;

            // cast, 3rd line of text
            int castH = m_CastLabel.getText().length() > 0 ? m_CastLabel.getMeasuredHeight() : 0;

            // An empty cast or info line gets zero height, so the lines below move up; the gutter
            // after each line is still added.
            m_CastLabel.layout(contentX, contentY, contentX + contentW, contentY + castH);

            contentY += castH + innerGutterY;

            // info, 4th line of text
            int infoH = m_InfoLabel.getText().length() > 0 ? m_InfoLabel.getMeasuredHeight() : 0;

            m_InfoLabel.layout(contentX, contentY, contentX + contentW, contentY + infoH);

            contentY += infoH;

            if (contentWidth != 0 && contentHeight != 0) // not null-size in layout()
            {
                checkLoadImage();
            }
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected int measureImageWidth(int imageHeight)
        {
            return (int)((float)imageHeight * m_AssetIconRatio);
        }

        @Override
        public void update()
        {
            // Info is built as "RATED r", then "; " and the genre text plus a trailing space, and
            // is then uppercased. For example, rating R and genre text Drama give "RATED R; DRAMA
            // ". Without a rating, info is just the genre text.
            super.update();

            int indicatorVisibility = View.GONE;
            String title = "", cast = "", info = "";

            if (m_Asset != null)
            {
                String assetTitle = m_Asset.title();

                if (assetTitle != null)
                {
                    title += String.format("<b>%s</b>", assetTitle);
                }

                String releaseYear = m_Asset.releaseYear();

                if (releaseYear != null)
                {
                    title += String.format(" / %s", releaseYear);
                }

                cast = m_Asset.cast() != null ? Utils.formatStringList(m_Asset.cast()) : "";

                String rating = m_Asset.getRating();

                if (rating != null)
                {
                    if (info.length() > 0) info += "; ";

                    info += String.format("RATED %s", rating);
                }

                String genre = m_Asset.genres() != null ? Utils.formatStringList(m_Asset.genres()) : "";

                if (genre.length() > 0)
                {
                    if (info.length() > 0) info += "; ";

                    info += genre + " ";
                }
            }

            m_TitleLabel.setText(title != null ? Html.fromHtml(title) : "");
            m_CastLabel.setText(cast != null ? cast : null);
            m_InfoLabel.setText(info != null ? info.toUpperCase() : null);

            indicatorVisibility = m_Asset != null && SherbetData.getInstance().getEntitlements().find(m_Asset) != null ? View.VISIBLE : View.GONE;

            m_VODIndicatorView.setVisibility(indicatorVisibility);

            // height is const-size, not adjust by conent

            int contentHeight = Screen.ddpY(m_ContextHeight);

            // The height spec is EXACTLY the fixed row height, which onMeasure also uses for the
            // row, whatever the text.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            doLayout();
        }
    }

    /**
     * Shared base for asset rows. It holds the FolderAsset from apply, reports itself loaded when
     * it has one, and supplies getAsset to the adapter's click listeners.
     */
    public static class AssetListItemView extends ImageListItemView
    {
        public FolderAsset m_Asset = null;

        // +---------------------------------------------------------
        // | Constructor
        // +---------------------------------------------------------

        public AssetListItemView(Context context)
        {
            super(context);

        }

        public AssetListItemView(Context context, OnClickListener clickListerner)
        {
            super(context);

            setOnClickListener(clickListerner);
        }

        // +---------------------------------------------------------
        // | Accessors
        // +---------------------------------------------------------

        public FolderAsset getAsset()
        {
            return m_Asset;
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        @Override
        protected boolean getLoaded()
        {
            return m_Asset != null;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            super.create();
        }

        @Override
        public void apply(Object contentItem)
        {
            super.apply(contentItem);

            FolderAsset asset = null;

            try
            {
                // A payload that is not an asset stores null, which getLoaded then reports as not
                // loaded, so the thumb area is left empty.
                asset = contentItem != null && contentItem instanceof FolderAsset ? (FolderAsset) contentItem : null;
            }
            catch (Exception e)
            {
                asset = null;
            }

            // A different asset is stored; update runs either way, so the indicator follows
            // entitlement changes.
            if (m_Asset != asset)
            {
                m_Asset = asset;
            }

            update();
        }
    }

    /**
     * Base for rows with a thumbnail. Subclasses return the Thumbnail from getThumb and their
     * content state from getLoaded. update swaps the thumb, checkLoadImage loads a bitmap sized to
     * the laid-out ImageView, and a ProgressBar stands in until ImageCache reports back.
     */
    public static class ImageListItemView extends ListItem.View
    {
        // +---------------------------------------------------------
        // | Constants
        // +---------------------------------------------------------

        public static final int NoThumbFillColor = 0xFF303030;

        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public ImageView m_ImageView = null;
        /**
         * Present only while a load is pending. showProgress adds and removes it, and the
         * subclasses' doLayout centres it.
         */
        public ProgressBar m_ImageProgressBar = null;

        // +---------------------------------------------------------
        // | Data
        // +---------------------------------------------------------

        public Thumbnail m_Thumb = null;
        /**
         * The bitmap currently shown; Thumbnail.isThumbSuitable checks it to decide whether a new
         * load is needed for the present size.
         */
        public Bitmap m_ImageBitmap = null;

        // +---------------------------------------------------------
        // | Events
        // +---------------------------------------------------------

        protected ImageCache.Listener iconListener = new ImageCache.Listener()
        {
            @Override
            public void onImageLoaded(ImageCache.Request request)
            {
                // The result is posted through Utils.runOnUiThread before any view is touched,
                // since Android views may only be changed on the UI thread.
                final ImageCache.Request imageRequest = request;

                Utils.runOnUiThread(ImageListItemView.this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageLoaded(imageRequest);
                    }
                });
            }
        };

        // +---------------------------------------------------------
        // | Constructor
        // +---------------------------------------------------------

        public ImageListItemView(Context context)
        {
            super(context);
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        protected Thumbnail getThumb()
        {
           return null;
        }

        protected boolean getLoaded()
        {
            // By default the view reports no content, so a base view without a thumb shows nothing
            // rather than the fill colour.
            return false;
        }

        // +---------------------------------------------------------
        // | ListItem.View Overrides
        // +---------------------------------------------------------

        @Override
        public void create()
        {
            super.create();

            addView(m_ImageView = new ImageView(getContext()));
        }

        @Override
        public void update()
        {
            // Acts only when getThumb returns a different Thumbnail object. The old bitmap is
            // dropped, then the view shows the fill colour (content without a thumb), nothing (no
            // content), or attempts a load. An unchanged thumb leaves the image as it is.
            Thumbnail thumb = getThumb();

            if (thumb != m_Thumb)
            {
                m_Thumb = thumb;

                m_ImageBitmap = null;

                m_ImageView.setImageBitmap(null);

                if (m_Thumb == null)
                {
                    m_ImageView.setImageDrawable(getLoaded() ? new ColorDrawable(NoThumbFillColor) : null);
                }
                else
                {
                    checkLoadImage();
                }
            }
        }

        protected void checkLoadImage()
        {
            // Uses the image view's laid-out size, so nothing happens until layout has given it a
            // positive width and height; the subclasses call this again from doLayout for that
            // reason.
            int imageWidth = m_ImageView.getWidth();
            int imageHeight = m_ImageView.getHeight();

            if (m_Thumb != null && imageWidth > 0 && imageHeight > 0)
            {
                if (!m_Thumb.isThumbSuitable(m_ImageBitmap, imageWidth, imageHeight))
                {
                    // loadThumbnail returns a bitmap at once when the cache has one. Otherwise it
                    // returns null, and the spinner shows until imageLoaded runs.
                    m_ImageBitmap = loadThumbnail(m_Thumb, imageWidth, imageHeight);

                    if (m_ImageBitmap != null)
                    {
                        m_ImageView.setImageBitmap(m_ImageBitmap);
                    }

                    showProgress(m_ImageBitmap == null);
                }
                else
                {
                    showProgress(false);
                }
            }
        }

        protected void showProgress(boolean progress)
        {
            if (progress && m_ImageProgressBar == null)
            {
                // The image is cleared before the spinner is added, and doLayout runs so the
                // spinner is centred over the image area.
                m_ImageView.setImageBitmap(null);

                addView(m_ImageProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));

                doLayout();
            }
            else if (!progress && m_ImageProgressBar != null)
            {
                removeView(m_ImageProgressBar);

                m_ImageProgressBar = null;
            }
        }

        protected void imageLoaded(ImageCache.Request request)
        {
            // Ignores a result whose request data is not the current thumb, which happens when a
            // recycled row has moved to another item before the load finished. A null image falls
            // back to the fill colour.
            if (request.getData() == m_Thumb)
            {
                showProgress(false);

                m_ImageBitmap = request.getImage();

                if (m_ImageBitmap != null)
                {
                    m_ImageView.setImageBitmap(m_ImageBitmap);
                }
                else
                {
                    m_ImageView.setImageDrawable(new ColorDrawable(NoThumbFillColor));
                }
            }
        }

        protected Bitmap loadThumbnail(Thumbnail thumb, int width, int height)
        {
            Bitmap bitmap = null;

            // Nothing is requested without a URL or without a positive size. The Thumbnail is
            // passed as the request data so imageLoaded can match the result to the current thumb.
            if (thumb != null && thumb.url() != null && width > 0 && height > 0)
            {
                // ask for a resized thumb when the thumbnail supports it,
                //   otherwise load the full image

                String url = thumb.canResize() ? thumb.thumbUrl(width, height) : thumb.url();

                bitmap = ImageCache.getInstance().loadImage(url, thumb, iconListener);
            }

            return bitmap;
        }
    }

    // +---------------------------------------------------------
    // | View
    // +---------------------------------------------------------

    protected class FooterBar extends BasicView
    {
        // +---------------------------------------------------------
        // | Constants
        // +---------------------------------------------------------

        public static final int ContentHeight = 48;

        /**
         * Sizes are in ddp units: 48 tall, 20 at each side, and 10 between the info label and the
         * buttons and between buttons.
         */
        public static final int OuterGutterX = 20;
        public static final int InnerGutterX = 10;

        // +---------------------------------------------------------
        // | Controls
        // +---------------------------------------------------------

        public TextView m_InfoLabel = null;
        /**
         * Buttons in the same order as the folders from getBrowseFodlers, reused between updates;
         * doLayout places index 0 rightmost.
         */
        public ArrayList<TextButtonControl> m_BrowseButtons = null;

        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        public Folder m_Folder = null;

        // +---------------------------------------------------------
        // | Constructor
        // +---------------------------------------------------------

        public FooterBar(Context context)
        {
            super(context);

            setBackgroundColor(Screen.isTablet() ? 0xFF232323 : 0xFF0B0B0B);

            m_InfoLabel = Utils.createLabel(this, "", textSize(), 0xFF6D6D6D, Font.Style.Regular);

            m_BrowseButtons = new ArrayList<TextButtonControl>();
        }

        public int textSize()
        {
            return Screen.isTablet() ? 14 : 12;
        }

        // +---------------------------------------------------------
        // | BasicView Overrides
        // +---------------------------------------------------------

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // Collapses to 0 height with no folder or at the root, which hands the space back to
            // the list, since the panel subtracts this height from the list's height.
            int contentH = m_Folder != null && !m_Folder.isRootFolder() ? Screen.ddpY(ContentHeight) : 0;

            // Info and buttons are measured unconstrained; doLayout clips each to the space left.
            m_InfoLabel.measure(0, 0);

            for (TextButtonControl button : m_BrowseButtons )
            {
                button.measure(0, 0);
            }

            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            // Info goes at the left edge, and buttons fill from the right edge inward. For
            // example, width 1040 with gutters 20 and 10 gives content 1000 from x 20; a 300-wide
            // info label leaves buttons 690 from x 330. A 200-wide first button then lands at
            // 820..1020, and 480 remain for the next.
            int outerGutterX = Screen.ddpX(OuterGutterX);
            int innerGutterX = Screen.ddpX(InnerGutterX);

            int contentX = outerGutterX;
            int contentW = contentWidth - (outerGutterX * 2);

            // info, left aligned
            int infoW = Math.min(m_InfoLabel.getMeasuredWidth(), contentW);
            int infoX = contentX;
            int infoH = Math.min(m_InfoLabel.getMeasuredHeight(), contentHeight);
            int infoY = (contentHeight - infoH) / 2;

            m_InfoLabel.layout(infoX, infoY, infoX + infoW, infoY + infoH);

            // buttons, right aligned
            contentX += infoW + innerGutterX;
            contentW -= infoW + innerGutterX;
            contentW = Math.max(contentW, 0);

            for (TextButtonControl button : m_BrowseButtons)
            {
                int buttonW = Math.min(button.getMeasuredWidth(), contentW);
                int buttonX = contentX + contentW - buttonW;
                int buttonH = Math.min(button.getMeasuredHeight(), contentHeight);
                int buttonY = (contentHeight - buttonH) / 2;

                button.layout(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH);

                contentW -= buttonW + innerGutterX;
                contentW  = Math.max(contentW, 0);
            }
        }

        // +---------------------------------------------------------
        // | Accessors
        // +---------------------------------------------------------

        public Folder getFolder()
        {
            return m_Folder;
        }

        public void setFolder(Folder folder)
        {
            if (m_Folder != folder)
            {
                m_Folder = folder;

                update();
            }
        }

        // +---------------------------------------------------------
        // | Overrides
        // +---------------------------------------------------------

        public void update()
        {
            // Info is the bold folder title, plus " (N movies)" once the folder is loaded and has
            // assets, e.g. "<b>Title</b> (1 movie)". Browse folders are looked up only for a
            // loaded folder; otherwise null is passed, which removes every button.
            String info = m_Folder != null && m_Folder.title() != null ? String.format("<b>%s</b>", m_Folder.title()) : "";

            ArrayList<Folder> browseFodlers = null;

            if (m_Folder != null && m_Folder.loaded())
            {
                int assets_count = m_Folder.recursive_asset_count();

                if (assets_count > 0)
                {
                    info += info.length() > 0 ? " " : "";
                    info += String.format("(%d %s)", assets_count, assets_count != 1 ? "movies" : "movie");
                }

                browseFodlers = getBrowseFodlers();
            }

            m_InfoLabel.setText(info != null ? Html.fromHtml(info) : "");

            buildBrowseButtons(browseFodlers);

            // Re-measures and lays out at the current width so the new text and buttons take
            // effect at once.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);

            doLayout();
        }

        protected ArrayList<Folder> getBrowseFodlers()
        {
            ArrayList<Folder> browseFolders = null;

            // Walks from the current folder up through getParentFolder, keeping each non-root
            // folder that has subfolders, with the current folder first. Returns null rather than
            // an empty list when none qualify.
            for (Folder folder = m_Folder; folder != null; folder = folder.getParentFolder())
            {
                if (!folder.isRootFolder() && folder.getFolders().size() > 0)
                {
                    if (browseFolders == null)
                    {
                        browseFolders = new ArrayList<Folder>();
                    }

                    browseFolders.add(folder);
                }
            }

            return browseFolders;
        }

        protected void buildBrowseButtons(ArrayList<Folder> browseFolders)
        {
            int browseFoldersCount = browseFolders != null ? browseFolders.size() : 0;

            for (int index = 0; index < browseFoldersCount; index++)
            {
                // Existing buttons are reused by index, and only missing ones are created, so
                // buttons and their listeners carry over between updates.
                TextButtonControl browseFolderButton = index < m_BrowseButtons.size() ? m_BrowseButtons.get(index) : null;

                if (browseFolderButton == null)
                {
                    browseFolderButton = new TextButtonControl(this, "", textSize(), 0xFF777777, Font.Style.Medium);

                    browseFolderButton.setBackgroundColor(0xFF303030);

                    // Padding is 10 ddp horizontally and 5 vertically, both converted with
                    // Screen.ddpX.
                    int x = Screen.ddpX(10), y = Screen.ddpX(5);

                    browseFolderButton.setPadding(x, y, x, y);
                    browseFolderButton.setMinSize(36, 36);

                    browseFolderButton.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // The clicked button carries its folder via setData;
                                // onClickBrowseFolderButton reads it back.
                                onClickBrowseFolderButton((TextButtonControl) v);
                            }
                            catch (Exception e){}
                        }
                    });

                    m_BrowseButtons.add(browseFolderButton);
                }

                Folder folder = browseFolders.get(index);

                // The label is MORE plus the uppercased folder title, or MORE MOVIES for an
                // untitled folder.
                browseFolderButton.setTitle(String.format("MORE %s",
                        folder.title() != null ? folder.title().toUpperCase() : "MOVIES"));

                browseFolderButton.setData(folder);
            }

            // Surplus buttons are removed from the end until the count matches the folders; for
            // example, 3 buttons and 1 folder removes indices 2 and then 1.
            while (browseFoldersCount < m_BrowseButtons.size())
            {
                int lastIndex = m_BrowseButtons.size() - 1;
                TextButtonControl buttonControl = m_BrowseButtons.get(lastIndex);

                removeView(buttonControl);

                m_BrowseButtons.remove(lastIndex);
            }
        }
    }

    // +---------------------------------------------------------
    // | List Adapter
    // +---------------------------------------------------------

    protected class ContentListAdapter extends BaseAdapter
    {
        // +---------------------------------------------------------
        // | Members
        // +---------------------------------------------------------

        protected ArrayList<Item> m_ContentList = new ArrayList<Item>();

        /**
         * Returns the live list, not a copy. Callers fill it and must call notifyDataSetChanged
         * afterwards, as buildContent and refreshFoldersPopup do.
         */
        public ArrayList<Item> getContentList()
        {
            return m_ContentList;
        }

        // +---------------------------------------------------------
        // | Adapter Overrides
        // +---------------------------------------------------------

        @Override
        public int getCount()
        {
            return m_ContentList != null ? m_ContentList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            Object item = null;

            // out-of-range positions yield null
            try
            {
                item = position >= 0 && position < m_ContentList.size() ? m_ContentList.get(position) : null;
            }
            catch (Exception e)
            {
                item = null;
            }

            return item;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids shift whenever the list is rebuilt.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // One view type per Item.Type value, so the ListView only recycles a row into a
            // position of the same kind.
            return Item.Type.Count;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // No row is enabled in the list's own sense; taps are handled by the click listeners
            // set on the item views themselves.
            return false;
        }

        @Override
        public int getItemViewType(int position)
        {
            return getItemViewType(getItem(position));
        }

        protected int getItemViewType(Object contentItem)
        {
            Item item = null;

            try
            {
                item = contentItem != null && contentItem instanceof Item ? (Item) contentItem : null;
            }
            catch (Exception e)
            {
                item = null;
            }

            return item != null ? item.getType() : Item.Type.Unknown;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Maps the Item's type to a view class and creates a view only when the list offers no
            // recycled one. Because the view types match getItemViewType, a recycled view already
            // has the right class.
            Item entryItem = null;

            Object contentItem = getItem(position);
            int listItemType = Item.Type.Unknown;

            try
            {
                entryItem = contentItem != null && contentItem instanceof Item ? (Item) contentItem : null;
            }
            catch (Exception e)
            {
                entryItem = null;
            }

            listItemType = entryItem != null ? entryItem.getType() : Item.Type.Unknown;

            // Lookup view for data population.

            ListItem.View listItemView = null;

            try
            {
                listItemView = convertView != null && convertView instanceof ListItem.View ? (ListItem.View) convertView : null;
            }
            catch (Exception e)
            {
                listItemView = null;
            }

            // Check to see if a view is being reused, if not create one.

            if (convertView == null)
            {
                if (listItemType == Item.Type.ContentHeading)
                {
                    listItemView = new ListItem.HeadingView(getContext());
                }
                else if (listItemType == Item.Type.ContentSpacing)
                {
                    listItemView = new ListItem.SpacingView(getContext());
                }
                else if (listItemType == Item.Type.RegularAsset)
                {
                    // Each listener reads the data back from the clicked view at click time, so a
                    // recycled view reports its current item. Exceptions from the cast or the
                    // handler are swallowed.
                    listItemView = new RegularAssetListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                onClickAsset(((AssetListItemView) v).getAsset());
                            }
                            catch (Exception e){}
                        }
                    });
                }
                else if (listItemType == Item.Type.FeaturedAsset)
                {
                    listItemView = new FeaturedAssetListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                onClickAsset(((AssetListItemView) v).getAsset());
                            }
                            catch (Exception e){}
                        }
                    });
                }
                else if (listItemType == Item.Type.RegularFolder)
                {
                    listItemView = new RegularFolderListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                onClickFolder(((RegularFolderListItemView) v).getFolder());
                            }
                            catch (Exception e){}
                        }
                    }, new RegularFolderListItemView.Callback()
                    {
                        // Returns the panel's m_Folder at call time; this drives the selected
                        // state in RegularFolderListItemView.
                        @Override
                        public Folder getCurrentFolder()
                        {
                            return m_Folder;
                        }
                    });
                }
                else if (listItemType == Item.Type.RegularFoldersLine)
                {
                    listItemView = new RegularFoldersLineListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Here v is one cell inside the line, which is a
                                // RegularFolderListItemView.
                                onClickFolder(((RegularFolderListItemView) v).getFolder());
                            }
                            catch (Exception e){}
                        }
                    }, new RegularFolderListItemView.Callback()
                    {
                        @Override
                        public Folder getCurrentFolder()
                        {
                            return m_Folder;
                        }
                    });
                }
                else if (listItemType == Item.Type.FeaturedFolder)
                {
                    listItemView = new FeaturedFolderListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                onClickFolder(((FeaturedFolderListItemView) v).getFolder());
                            }
                            catch (Exception e){}
                        }
                    });
                }
                else if (listItemType == Item.Type.FeaturedEnrty)
                {
                    listItemView = new FeaturedEntryListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // getContentItem returns whatever apply stored, a Folder or a
                                // FolderAsset, and onClickEntry sorts out which.
                                onClickEntry(((ListItem.View) v).getContentItem());
                            }
                            catch (Exception e){}
                        }
                    });
                }
                else if (listItemType == Item.Type.FeaturedEntriesLine)
                {
                    listItemView = new FeaturedEntriesLineListItemView(getContext(), new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                onClickEntry(((ListItem.View) v).getContentItem());
                            }
                            catch (Exception e){}
                        }
                    });
                }

                if (listItemView != null)
                {
                    // create builds the subviews once per view; later apply calls only fill them.
                    listItemView.create();
                }
            }

            if (listItemView != null)
            {
                // The column count is set before apply, so a line view holds the right number of
                // cells when its list of entries arrives.
                updateLineItemsCount(listItemView, listItemType);

                // The Item's payload, not the Item itself, is handed to the view.
                listItemView.apply(entryItem.getData());
            }

            return listItemView;
        }

        protected void updateLineItemsCount(ListItem.View listItemView, int listItemType)
        {
            // Only the two line types get a count; other types leave colCount at 0 and are
            // skipped.
            int colCount = 0;

            if (listItemType == Item.Type.FeaturedEntriesLine)
            {
                colCount = m_FeaturedEntriesColCount;
            }
            else if (listItemType == Item.Type.RegularFoldersLine)
            {
                colCount = m_RegularFoldersColCount;
            }

            if (colCount > 0)
            {
                ListItem.LineView lineView = null;

                try
                {
                    lineView = listItemView != null && listItemView instanceof ListItem.LineView ? (ListItem.LineView) listItemView : null;
                }
                catch (Exception e)
                {
                    lineView = null;
                }

                if (lineView != null)
                {
                    lineView.setItemsCount(colCount);
                }
            }
        }
    }

    // +---------------------------------------------------------
    // | Construction
    // +---------------------------------------------------------

    public OnDemandFolderContentPanel(Context context)
    {
        super(context);

        create();
    }

    public OnDemandFolderContentPanel(Context context, Listener listener)
    {
        super(context);

        create();

        setListener(listener);
    }

    public OnDemandFolderContentPanel(Context context, Listener listener, Folder folder)
    {
        super(context);

        create();

        // The folder is set last, after create and the listener, so the load started by update can
        // report to the listener.
        setListener(listener);
        setFolder(folder);
    }

    protected void create()
    {
        // Column counts come first because buildContent and the adapter read them.
        m_FeaturedEntriesColCount = getFeaturedEntriesColCount();
        m_RegularFoldersColCount = getRegularFoldersColCount();

        m_ListAdapter = new ContentListAdapter();

        m_ListView = new ListView(getContext());

        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdapter);

        addView(m_ListView);

        // initialize footer directly after the content list

        if (Screen.isTablet())
        {
            // The footer exists only on tablets; phones show subfolders inline in the list instead
            // (see buildContent).
            addView(m_FooterBar = new FooterBar(getContext()));
        }
    }

    // +---------------------------------------------------------
    // | Common Overrides
    // +---------------------------------------------------------

    @Override
    public void activate()
    {
        // Registers for entitlement updates for as long as the panel is active. The folder is
        // re-requested only when no request is pending and it is still not loaded, as after
        // deactivate cancelled an earlier load.
        super.activate();

        SherbetData.getInstance().addListener(m_SherbetDataListener);

        if (m_FolderDetailRequest == null && m_Folder != null && !m_Folder.loaded())
        {
            update();
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Unregisters the listener, cancels any pending load and closes the popup; activate
        // restarts the load if it is still needed.
        SherbetData.getInstance().removeListener(m_SherbetDataListener);

        clearFolderDetailRequest();
        hideFoldersPopup();
    }

    @Override
    public void onPanelDidPush()
    {
        if (m_Listener != null)
        {
            m_Listener.onFolderPanelPush(this);
        }
    }

    @Override
    public void onPanelDidPop()
    {
        if (m_Listener != null)
        {
            m_Listener.onFolderPanelPop(this);
        }
    }

    @Override
    public void onPanelDidPop(ContentPanel panel)
    {
        // Rebuilds the list and any open popup when told another panel was popped, without
        // resetting the list's selection.
        reLoadContent();
    }

    @Override
    public void onOrientationChanged()
    {
        // Rebuilds only when a column count changes. Tablets use the same counts in either
        // orientation, so no rebuild happens there.
        int featuredEntriesColCount = getFeaturedEntriesColCount();
        int regularFoldersColCount  = getRegularFoldersColCount();

        if ((m_FeaturedEntriesColCount != featuredEntriesColCount) || (m_RegularFoldersColCount != regularFoldersColCount))
        {
            // set count members before reloading content UI

            m_FeaturedEntriesColCount = featuredEntriesColCount;
            m_RegularFoldersColCount = regularFoldersColCount;

            reLoadContent();
        }
    }

    private void reLoadContent()
    {
        // false keeps the current list selection, unlike the first build after a load.
        buildContent(false);
        refreshFoldersPopup();
    }

    // +---------------------------------------------------------
    // | View Overrides
    // +---------------------------------------------------------

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        // Lays out a centred spinner at 1.5 times its measured size, then the footer pinned to the
        // bottom at its measured height (0 at the root), then the list in the height left. For
        // example, a height of 1000 with a 96-pixel footer gives the list 904.
        int w = contentWidth;
        int h = contentHeight;

        if (m_ProgressBar != null)
        {
            m_ProgressBar.measure(0, 0);

            int pw = m_ProgressBar.getMeasuredWidth() * 3 / 2;
            int ph = m_ProgressBar.getMeasuredHeight() * 3 / 2;

            int px = (w - pw) / 2;
            int py = (h - ph) / 2;

            m_ProgressBar.layout(px, py, px + pw, py + ph);
        }

        if (m_FooterBar != null)
        {
            m_FooterBar.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);

            int footerH = m_FooterBar.getMeasuredHeight();
            int footerY = contentHeight - footerH;

            m_FooterBar.layout(0, footerY, contentWidth, footerY + footerH);

            h -= footerH;
        }

        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

        m_ListView.layout(0, 0, w, h);
    }

    // +---------------------------------------------------------
    // | Overrides
    // +---------------------------------------------------------

    protected int getFeaturedEntriesColCount()
    {
        // Tablets use 2 columns in both orientations; phones use 2 in landscape and 1 in portrait.
        // m_Orientation comes from ContentPanel.
        int colCount = 1;

        if (Screen.isTablet())
        {
            colCount = m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 2;
        }
        else
        {
            colCount = m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        }

        return colCount;
    }

    protected int getRegularFoldersColCount()
    {
        // Tablets use 3 columns in both orientations; phones use 3 in landscape and 1 in portrait.
        int colCount = 1;

        if (Screen.isTablet())
        {
            colCount = m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 3;
        }
        else
        {
            colCount = m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 1;
        }

        return colCount;
    }

    public Folder getFolder()
    {
        return m_Folder;
    }

    public void setFolder(Folder folder)
    {
        // The same folder is ignored; a different one cancels any pending load and rebuilds or
        // reloads through update.
        if (m_Folder != folder)
        {
            m_Folder = folder;

            update();
        }
    }

    public Listener getListener()
    {
        return m_Listener;
    }

    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }

    protected void update()
    {
        // Any earlier request is cancelled first, so only the newest folder's response is applied.
        clearFolderDetailRequest();

        if (m_FooterBar != null)
        {
            m_FooterBar.setFolder(m_Folder);
        }

        if (m_Folder != null && !m_Folder.loaded())
        {
            setProgress(true);

            // The folder_filter preference (default 0) selects the FolderFilter used to build the
            // folder URL.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            int folderFilterData = sharedPreferences.getInt("folder_filter", 0);

            FolderFilter folderFilter = new FolderFilter(folderFilterData);

            m_lastFilter = folderFilter.getData();

            String url = m_Folder.folderUrl(folderFilter);

            m_FolderDetailRequest = new ContentRequest(url, new ContentRequest.Listener()
            {
                @Override
                public void onComplete(ContentRequest request)
                {
                    // The field is cleared first, so activate and update see no pending request. A
                    // failed load is swallowed, and buildContent then adds nothing if the folder
                    // still reports not loaded.
                    m_FolderDetailRequest = null;

                    try
                    {
                        m_Folder.load(request.getObjectResponse());
                    }
                    catch (Exception e){}

                    setProgress(false);

                    buildContent(true);

                    if (m_Listener != null)
                    {
                        m_Listener.onFolderPanelLoaded(OnDemandFolderContentPanel.this);
                    }
                }
            });

            m_FolderDetailRequest.execute();
        }
        else
        {
            // An already loaded folder, or no folder, is built at once. With a null folder
            // buildContent does nothing, and onFolderPanelLoaded is not called on this path.
            buildContent(true);
        }
    }

    protected void buildContent(boolean setSelected)
    {
        // Does nothing until the folder is loaded. The adapter's live list is cleared and refilled
        // in order: tablet heading, featured entries, regular assets, then phone-only subfolders.
        // Each row is placed after a spacer by addSpacedContentItem, and a final spacer ends the
        // list.
        if (m_Folder != null && m_Folder.loaded())
        {
            m_itemsCount = 0;

            ArrayList<Item> contentList = m_ListAdapter.getContentList();

            contentList.clear();

            ArrayList<Folder> featuredFolders = m_Folder.getFeaturedFolders();
            ArrayList<Folder> regularFolders = m_Folder.getFolders();
            int regularFoldersCount = regularFolders.size();

            ArrayList<FolderAsset> featuredAssets = m_Folder.getFeaturedAssets();
            ArrayList<FolderAsset> regularAssets = m_Folder.getAssets();
            int regularAssetsCount = regularAssets.size();

            // mix featured Folder and FolderAsset into one collection,
            //   for display in the same section
            ArrayList<Object> featuredEntries = new ArrayList<Object>();

            // Featured folders come before featured assets in the mixed list.
            for (Folder folder : featuredFolders)
            {
                featuredEntries.add(folder);
            }

            for (FolderAsset asset : featuredAssets)
            {
                featuredEntries.add(asset);
            }

            int featuredEntriesCount = featuredEntries.size();

            // Tablet: Header
            if (Screen.isTablet() && !m_Folder.isRootFolder())
            {
                // On a tablet, a non-root folder gets a heading: FEATURED for a catalog folder
                // that has featured entries, and otherwise the folder's own uppercased title.
                if (m_Folder.isCatalogFolder())
                {
                    if (featuredEntriesCount > 0)
                    {
                        contentList.add(new Item(Item.Type.ContentHeading, "FEATURED"));
                    }
                }
                else
                {
                    if (m_Folder.title() != null)
                    {
                        contentList.add(new Item(Item.Type.ContentHeading, m_Folder.title().toUpperCase()));
                    }
                }
            }

            // Featured Entries
            if (featuredEntriesCount > 0)
            {
                int index = 0;

                // odd count: the first entry gets a row of its own
                if (featuredEntriesCount % 2 > 0)
                {
                    // With 5 entries and 2 columns, entry 0 gets its own FeaturedEnrty row,
                    // followed by lines [1,2] and [3,4]. With 3 entries and 1 column, each entry
                    // gets its own row.
                    addSpacedContentItem(contentList, new Item(Item.Type.FeaturedEnrty, featuredEntries.get(index)));

                    m_itemsCount++;

                    index++;
                }

                // the remaining entries are grouped into lines of m_FeaturedEntriesColCount
                ArrayList<Object> line = new ArrayList<Object>();

                for ( ; index < featuredEntries.size(); index++)
                {
                    Object entry = featuredEntries.get(index);

                    line.add(entry);

                    // A line is emitted once it holds m_FeaturedEntriesColCount entries, and a
                    // fresh list is started because each Item keeps a reference to its own list.
                    if (m_FeaturedEntriesColCount <= line.size())
                    {
                        addSpacedContentItem(contentList, new Item(Item.Type.FeaturedEntriesLine, line));

                        line = new ArrayList<Object>();
                    }

                    m_itemsCount++;
                }

                // A partial last line is still emitted. After the odd-count split the remainder is
                // even, so with 1 or 2 columns no partial line is left.
                if (line.size() > 0)
                {
                    addSpacedContentItem(contentList, new Item(Item.Type.FeaturedEntriesLine, line));
                }
            }

            // Phone|Tablet: Video Assets
            if (regularAssetsCount > 0)
            {
                // The MORE heading appears only when featured entries come before the assets; an
                // untitled folder gets MORE MOVIES.
                if (featuredEntriesCount > 0)
                {
                    contentList.add(new Item(Item.Type.ContentSpacing));

                    contentList.add(new Item(Item.Type.ContentHeading, String.format("MORE %s", m_Folder.title() != null ? m_Folder.title().toUpperCase() : "MOVIES")));
                }

                for (FolderAsset asset : regularAssets)
                {
                    addSpacedContentItem(contentList, new Item(Item.Type.RegularAsset, asset));

                    m_itemsCount++;
                }
            }

            // Phone: Regular Folders
            if (Screen.isPhone() && regularFoldersCount > 0)
            {
                // Phone only: tablets reach subfolders through the footer's browse buttons and
                // popup instead. A spacer goes before the COLLECTIONS heading unless the list is
                // still empty.
                if (contentList.size() > 0)
                {
                    contentList.add(new Item(Item.Type.ContentSpacing));
                }

                contentList.add(new Item(Item.Type.ContentHeading, "COLLECTIONS"));

                ArrayList<Object> line = new ArrayList<Object>();

                for (Folder folder : regularFolders)
                {
                    line.add(folder);

                    if (m_RegularFoldersColCount <= line.size())
                    {
                        // Folder lines are also separated by ContentSpacing items, passed
                        // explicitly.
                        addSpacedContentItem(contentList, new Item(Item.Type.RegularFoldersLine, line), Item.Type.ContentSpacing);

                        line = new ArrayList<Object>();
                    }

                    m_itemsCount++;
                }

                if (line.size() > 0)
                {
                    addSpacedContentItem(contentList, new Item(Item.Type.RegularFoldersLine, line), Item.Type.ContentSpacing);
                }
            }

            // Phone|Tablet: Make sure content layout, when used, has bottom spacing.
            if (contentList.size() > 0)
            {
                // Ends the list with a spacer unless it already ends with a heading or a spacer.
                ensureContentSpacing(contentList);
            }

            // Notifying after the refill makes the ListView request the rebuilt rows; selection is
            // reset to 0 only when setSelected is true.
            m_ListAdapter.notifyDataSetChanged();

            if (setSelected)
            {
                m_ListView.setSelection(0);
            }

            if (m_FooterBar != null)
            {
                // The footer is refreshed next because its movie count and browse buttons depend
                // on the now-loaded folder.
                m_FooterBar.update();
            }

            doLayout();
        }
    }

    protected void buildRegularContentFolders(ArrayList<Item> contentList, Folder folderSource)
    {
        // Fills a list for the popup: one heading, then the source folder's subfolders in lines of
        // m_RegularFoldersColCount with spacers between. Nothing is added for a null folder or one
        // without subfolders.
        int folderCount = folderSource != null ? folderSource.getFolders().size() : 0;

        // Phone|Tablet: Regular Folders
        if (folderCount > 0)
        {
            // An untitled source folder is headed as MOVIES, as on its browse button.
            String folderTitle = folderSource.title() != null ? folderSource.title().toUpperCase() : "MOVIES";
            // The header counts all assets below the source: 5 under Drama gives "5 TITLES IN
            // DRAMA", 1 gives "1 TITLE IN DRAMA", and 0 gives just "DRAMA".
            String title = folderSource.recursive_asset_count() == 1 ? "TITLE" : "TITLES";
            String header = folderSource.recursive_asset_count() > 0 ?
                    String.format("%s %s IN %s",
                            folderSource.recursive_asset_count(), title, folderTitle) : folderTitle;

            contentList.add(new Item(Item.Type.ContentHeading, header));

            ArrayList<Object> line = new ArrayList<Object>();

            for (Folder folder : folderSource.getFolders())
            {
                line.add(folder);

                if (m_RegularFoldersColCount <= line.size())
                {
                    addSpacedContentItem(contentList, new Item(Item.Type.RegularFoldersLine, line), Item.Type.ContentSpacing);

                    line = new ArrayList<Object>();
                }
            }

            if (line.size() > 0)
            {
                addSpacedContentItem(contentList, new Item(Item.Type.RegularFoldersLine, line), Item.Type.ContentSpacing);
            }
        }
    }

    protected Item ensureContentSpacing(ArrayList<Item> contentList, int spaceItemType)
    {
        Item spaceItem = null;

        // An empty list has no last item, which counts as Unknown, so a spacer is added even at
        // the very top. Returns the added spacer, or null when none was needed.
        int count = contentList != null ? contentList.size() : -1;
        final Item lastItem = count > 0 ? contentList.get(count - 1) : null;
        final int lastItemType = lastItem != null ? lastItem.getType() : Item.Type.Unknown;

        if (lastItemType != Item.Type.ContentHeading && lastItemType != Item.Type.ContentSpacing)
        {
            spaceItem = new Item(spaceItemType);

            contentList.add(spaceItem);
        }

        return spaceItem;
    }

    protected Item ensureContentSpacing(ArrayList<Item> contentList)
    {
        return ensureContentSpacing(contentList, Item.Type.ContentSpacing);
    }

    protected Item addSpacedContentItem(ArrayList<Item> contentList, Item contentItem, int spaceItemType)
    {
        // Spacer first, then the item, so consecutive content rows never touch, while a heading is
        // followed directly by its first row.
        Item spaceItem = ensureContentSpacing(contentList, spaceItemType);

        contentList.add(contentItem);

        return spaceItem;
    }

    protected Item addSpacedContentItem(ArrayList<Item> contentList, Item contentItem)
    {
        return addSpacedContentItem(contentList, contentItem, Item.Type.ContentSpacing);
    }

    protected void setProgress(boolean progress)
    {
        // Adds a small spinner once and lays out to centre it, or removes it. The list is hidden
        // while progress is on and shown again when it ends.
        if (progress && m_ProgressBar == null)
        {
            addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));

            doLayout();
        }
        else if (!progress && m_ProgressBar != null)
        {
            removeView(m_ProgressBar);

            m_ProgressBar = null;
        }

        m_ListView.setVisibility(progress ? View.GONE : View.VISIBLE);
    }

    protected void clearFolderDetailRequest()
    {
        if (m_FolderDetailRequest != null)
        {
            // Clearing the field after cancelling lets activate and update treat the panel as
            // having no pending load.
            m_FolderDetailRequest.cancel(false);
            m_FolderDetailRequest = null;
        }
    }

    protected void hideFoldersPopup()
    {
        if (m_FoldersPopup != null)
        {
            m_FoldersPopup.dismiss();
            m_FoldersPopup = null;

            m_FoldersPopupSource = null;
        }
    }

    protected void showFoldersPopup(Folder sourceFolder)
    {
        // Any open popup is closed first; the new one gets its own ContentListAdapter, filled by
        // buildRegularContentFolders.
        hideFoldersPopup();

        m_FoldersPopupSource = sourceFolder;

        ContentListAdapter listAdapter = new ContentListAdapter();

        buildRegularContentFolders(listAdapter.getContentList(), m_FoldersPopupSource);

        // adjust popup height to contain content, but limit to list view height
        int contentHeight = 0;

        // The popup height is summed from the known row heights in ddp units, then scaled with
        // ddpY and capped at the list view's height. Types not listed add nothing.
        for (Item contentItem : listAdapter.getContentList())
        {
            switch (contentItem.getType())
            {
                case Item.Type.ContentHeading:
                    contentHeight += ListItem.HeadingView.ContentHeight();
                    break;
                case Item.Type.ContentSpacing:
                    contentHeight += ListItem.SpacingView.DefaultHeight();
                    break;
                case Item.Type.RegularFolder:
                case Item.Type.RegularFoldersLine:
                    contentHeight += RegularFolderListItemView.ContentHeight;
                    break;
            }
        }

        contentHeight = Math.min(m_ListView.getHeight(), Screen.ddpY(contentHeight));

        ListView listView = new ListView(getContext());

        listView.setAdapter(listAdapter);
        listView.setBackgroundDrawable(new ColorDrawable(0xFF282828));

        m_FoldersPopup = new PopupWindow(getContext());

        // The popup is as wide as the panel and is shown as a drop-down anchored to the footer;
        // without a footer it is built but not shown.
        m_FoldersPopup.setWidth(this.getWidth());
        m_FoldersPopup.setHeight(contentHeight);

        m_FoldersPopup.setTouchable(true);
        // Focusable and touchable so the list inside can scroll and take taps; a folder tap closes
        // the popup through onClickFolder.
        m_FoldersPopup.setFocusable(true);
        m_FoldersPopup.setOutsideTouchable(false);

        m_FoldersPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));

        m_FoldersPopup.setContentView(listView);

        m_FoldersPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // A dismissal from outside this code, such as the back key, clears only the popup
                // field.
                m_FoldersPopup = null;
            }
        });

        if (m_FooterBar != null)
        {
            m_FoldersPopup.showAsDropDown(m_FooterBar);
        }
    }

    protected void refreshFoldersPopup()
    {
        // if the regular-folder popup is showing, reload its list content

        if (m_FoldersPopup != null && m_FoldersPopupSource != null)
        {
            // The adapter is reached through the popup's content view and refilled in place with
            // the current column count, so this works only while that view is the ListView built
            // by showFoldersPopup.
            View contentView = m_FoldersPopup != null ? m_FoldersPopup.getContentView() : null;

            ListView listView = null;

            try
            {
                listView = contentView != null && contentView instanceof ListView ? (ListView) contentView : null;
            }
            catch (Exception e)
            {
                listView = null;
            }

            ListAdapter adapter = listView != null ? listView.getAdapter() : null;

            ContentListAdapter contentAdapter = null;

            try
            {
                contentAdapter = adapter != null && adapter instanceof ContentListAdapter ? (ContentListAdapter) adapter : null;
            }
            catch (Exception e)
            {
                contentAdapter = null;
            }

            if (contentAdapter != null)
            {
                ArrayList<Item> contentList = contentAdapter.getContentList();

                contentList.clear();

                buildRegularContentFolders(contentList, m_FoldersPopupSource);

                contentAdapter.notifyDataSetChanged();
            }
        }
    }

    // +---------------------------------------------------------
    // | Event Delegates
    // +---------------------------------------------------------

    protected void onClickBrowseFolderButton(TextButtonControl browseButton)
    {
        Folder folder = null;

        try
        {
            // The folder comes from the button's data; a failed cast leaves it null, and no popup
            // opens.
            folder = (Folder) browseButton.getData();
        }
        catch (Exception e){}

        if (folder != null)
        {
            showFoldersPopup(folder);
        }
    }

    protected void onClickAsset(FolderAsset asset)
    {
        if (asset != null)
        {
            // A null asset, as from an empty cell, is ignored; otherwise a detail panel is pushed
            // through ContentPanel.
            pushContentPanel(new OnDemandDetailContentPanel(getContext(), asset));
        }
    }

    protected void onClickFolder(Folder folder)
    {
        // The popup is closed first. Nothing is pushed when there is no content stack, when the
        // folder is the current one, when it has no parent, or when no stacked panel shows that
        // parent.
        hideFoldersPopup();

        if (m_ContentStack != null && folder != m_Folder)
        {
            Folder parentFolder = folder != null ? folder.getParentFolder() : null;

            if (parentFolder != null)
            {
                // search the panel stack from the top for the panel showing
                //   the parent folder; the new panel is pushed after it

                ContentPanel pushAfterSibling = null;

                // Searches from the top of the stack down, so the nearest panel showing the parent
                // is used. It matches either a folder panel or the folder panel held by an
                // OnDemandContentPanel.
                for (int i = m_ContentStack.getPanelCount() - 1; i >= 0; i--)
                {
                    ContentPanel panel = m_ContentStack.getPanel(i);

                    OnDemandFolderContentPanel contentPanel = null;

                    try
                    {
                        contentPanel = panel instanceof OnDemandFolderContentPanel ? (OnDemandFolderContentPanel) panel : null;
                    }
                    catch (Exception e)
                    {
                        contentPanel = null;
                    }

                    // folder content panel showing the parent folder
                    if (contentPanel != null && contentPanel.m_Folder == parentFolder)
                    {
                        pushAfterSibling = panel;

                        break; // for
                    }

                    OnDemandContentPanel rootPanel = null;

                    try
                    {
                        rootPanel = panel instanceof OnDemandContentPanel ? (OnDemandContentPanel) panel : null;
                    }
                    catch (Exception e)
                    {
                        rootPanel = null;
                    }

                    // root content panel whose folder panel shows the parent folder
                    if (rootPanel != null && rootPanel.m_FolderPanel.m_Folder == parentFolder)
                    {
                        pushAfterSibling = panel;

                        break; // for
                    }
                }

                if (pushAfterSibling != null)
                {
                    // The new panel shares this panel's listener, and the found panel is passed to
                    // pushAfter as its anchor.
                    m_ContentStack.pushAfter(new OnDemandFolderContentPanel(getContext(), m_Listener, folder), pushAfterSibling);
                }
            }
        }
    }

    protected void onClickEntry(Object entry)
    {
        Folder folder = null;

        try
        {
            // A Folder goes to onClickFolder and a FolderAsset to onClickAsset; anything else is
            // ignored.
            folder = entry != null && entry instanceof Folder ? (Folder) entry : null;
        }
        catch (Exception e)
        {
            folder = null;
        }

        if (folder != null)
        {
            onClickFolder(folder);
        }
        else
        {
            FolderAsset asset = null;

            try
            {
                asset = entry != null && entry instanceof FolderAsset ? (FolderAsset) entry : null;
            }
            catch (Exception e)
            {
                asset = null;
            }

            if (asset != null)
            {
                onClickAsset(asset);
            }
        }
    }

    // +---------------------------------------------------------
    // | Event Handlers
    // +---------------------------------------------------------

    private SherbetData.Listener m_SherbetDataListener = new SherbetData.Listener()
    {
        @Override
        public void onEntitlementsUpdated()
        {
            // An entitlement change rebuilds the list without moving the selection, so each view's
            // apply and update refresh the availability indicators.
            reLoadContent();
        }
    };
}
