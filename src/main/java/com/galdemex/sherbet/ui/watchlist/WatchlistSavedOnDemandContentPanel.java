/*
 * Lists the watchlist items that are not playable under the current entitlements and opens a
 * detail panel when one is tapped. While the panel is active it listens to the shared SherbetData
 * instance and rebuilds on each watchlist update. It also rebuilds when activated and when a
 * pushed panel pops. buildContent hands the full watchlist to the Adapter, which filters it
 * against the entitlements into its own list, and then switches between the list view and a
 * centred empty message. Rows are Item views showing the title, plus the release year when one is
 * set.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.WatchItem;
import com.galdemex.sherbet.data.WatchList;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.Entitlements;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

@SuppressLint("NewApi")
public class WatchlistSavedOnDemandContentPanel extends WatchlistCategoryBaseContentPanel {
    /**
     * Registered only between activate and deactivate; each watchlist update rebuilds the whole
     * list.
     */
    protected SherbetData.Listener m_SherbetDataListener = new SherbetData.Listener() {
        @Override
        public void onWatchListUpdated() {
            buildContent();
        }
    };

    // UI
    protected Adapter m_Adapter = new Adapter();
    /**
     * The list and the empty text share the panel background and are both added as children;
     * buildContent makes exactly one of them visible.
     */
    protected ListView m_ListView = new ListView(getContext());
    protected TextView m_EmptyTextView;


    //
    // MARK: - Lifecycle
    //

    public WatchlistSavedOnDemandContentPanel(Context context) {
        super(context);

        // List view
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_Adapter);
        // The click position indexes the adapter's filtered list, not the full watchlist.
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemSelected(i);
            }
        });
        addView(m_ListView);

        // Empty view
        m_EmptyTextView = new TextView(getContext());
        m_EmptyTextView.setBackgroundColor(m_BackgroundColor);
        m_EmptyTextView.setTextColor(0xffffff00);
        m_EmptyTextView.setSingleLine(false);
        // Text size is given in pixels from Screen.ddpY, so it scales like the rest of the layout.
        m_EmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(20));
        m_EmptyTextView.setText("You don't have any movies saved to your Watchlist. Browse around and load up on stuff to watch.");
        // Hidden until buildContent finds no items.
        m_EmptyTextView.setVisibility(View.GONE);
        m_EmptyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(m_EmptyTextView);
    }

    /**
     * The listener is added before the first build, so updates arriving after activation trigger
     * further rebuilds.
     */
    @Override
    public void activate() {
        super.activate();

        // Register
        SherbetData.getInstance().addListener(m_SherbetDataListener);

        // Build content
        buildContent();
    }

    /**
     * Must pair with activate, otherwise the shared SherbetData instance keeps calling back into
     * this panel.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        // Unregister
        SherbetData.getInstance().removeListener(m_SherbetDataListener);
    }

    //
    // MARK: - Measure & Layout
    //

    @Override
    public void onPanelDidPop(ContentPanel contentPanel) {
        // Rebuilds after a pushed panel is popped, so watchlist or entitlement changes made in the
        // meantime are picked up.
        buildContent();
    }

    @Override
    protected void doLayout(int w, int h) {
        int x = 0;
        int y = 0;
        m_ListView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
        );
        // The list always fills the whole panel, even while it is hidden.
        m_ListView.layout(x, y, x + w, y + h);

        // The empty text is two thirds wide and centred both ways. Example: w 900, h 600 and a
        // measured height of 100 give x 150, width 600 and y 250.
        int ew = w * 2 / 3;
        x = (w - ew) / 2;
        m_EmptyTextView.measure(
                MeasureSpec.makeMeasureSpec(ew, MeasureSpec.AT_MOST),
                MeasureSpec.UNSPECIFIED
        );
        int eh = m_EmptyTextView.getMeasuredHeight();
        y = (h - eh) / 2;
        m_EmptyTextView.layout(x, y, x + ew, y + eh);
    }

    //
    // MARK: - Content Helpers
    //

    protected void buildContent() {
        // Set the adaptor
        m_Adapter.setList(SherbetData.getInstance().getWatchList());

        // When the filtered list is empty, the list view is hidden.
        if (m_Adapter.getCount() == 0) {
            // The count here is after the entitlement filter, so a non-empty watchlist whose items
            // are all playable still shows the empty message.
            m_EmptyTextView.setVisibility(View.VISIBLE);
            m_ListView.setVisibility(View.GONE);
        } else {
            m_EmptyTextView.setVisibility(View.GONE);
            m_ListView.setVisibility(View.VISIBLE);
        }

        // Layout
        doLayout();
    }

    protected void itemSelected(int index) {
        // The index is a position in the adapter's filtered list, as passed from the item click
        // listener.
        WatchItem item = m_Adapter.get(index);
        ContentPanel panel = new WatchlistOnDemandDetailContentPanel(getContext(), item);
        pushContentPanel(panel);
    }

    //
    // MARK: - List Item
    //
    private static class Item extends ListItem.View {
        private TextView m_TitleView = null;
        private int m_ContentHeight = Screen.isTablet() ? 65 : 50;

        //
        // MARK: - Lifecycle
        //

        public Item(Context context) {
            // create runs in the constructor, so the title label exists before getView calls
            // apply.
            super(context);
            create();
        }

        @Override
        public void create() {
            super.create();
            m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 22 : 17, Utils.recordingTimeStatusColor(-1), Font.Style.Bold);
        }

        //
        // MARK: - Measure & Layout
        //
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // Height is fixed from m_ContentHeight through Screen.ddpY, and the height spec is
            // ignored.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_ContentHeight));
        }

        @Override
        protected void doLayout(int w, int h) {
            int x = getOuterGutterX();
            int tw = m_TitleView.getMeasuredWidth();
            int th = m_TitleView.getMeasuredHeight();
            // The title is vertically centred; re-measuring it with AT_MOST bounds of its own
            // measured size keeps its natural size.
            int y = (h - th) / 2;

            // Measure and layout title
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(tw, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(th, MeasureSpec.AT_MOST)
            );
            m_TitleView.layout(x, y, x + tw, y + th);

        }

        //
        // MARK: - Content
        //
        @Override
        public void apply(Object content) {
            super.apply(content);
            update();
        }

        @Override
        public void update() {
            String title = null;
            int titleColor = Utils.recordingTimeStatusColor(-1);

            // Content that is not a WatchItem leaves the title blank.
            if (m_ContentItem != null && m_ContentItem instanceof WatchItem) {
                WatchItem item = (WatchItem) m_ContentItem;
                // Example: a title of Dune with year 2021 gives "Dune / 2021"; a year of 0 or less
                // shows the title alone.
                if (item.relaseYear() > 0) {
                    title = String.format("%s / %d", item.title(), item.relaseYear());
                } else {
                    title = item.title();
                }
            }

            // Update
            m_TitleView.setTextColor(titleColor);
            m_TitleView.setText(title != null ? title : "");

            // Lay out
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);
            doLayout();
        }
    }

    //
    // MARK: - Adapter
    //
    private static class Adapter extends BaseAdapter {
        /**
         * An owned, filtered copy: setList clears and refills it rather than keeping the caller's
         * list.
         */
        WatchList m_List = new WatchList();

        //
        // MARK: - List API
        //
        public Adapter() {
            super();
        }

        public void setList(final WatchList list) {
            Entitlements es = SherbetData.getInstance().getEntitlements();

            // Remove playable items
            m_List.clear();

            for (WatchItem i : list) {
                // Items with no entitlement are kept along with those whose entitlement is not
                // playable; only playable ones are removed.
                Entitlement e = es.find(i.externalId());

                if (e == null || !e.playable()) {
                    m_List.add(i);
                }
            }

            notifyDataSetChanged();
        }

        public WatchItem get(int index) {
            // Out-of-range positions yield null instead of throwing.
            return index >= 0 && index < m_List.size() ? m_List.get(index) : null;
        }

        @Override
        public int getCount() {
            return m_List.size();
        }

        @Override
        public Object getItem(int position) {
            return get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled views are cast to Item, which holds because this adapter only ever creates
            // Item views.
            Item item = view == null ? new Item(viewGroup.getContext()) : (Item) view;

            // Apply content
            item.apply(getItem(position));

            return item;
        }

    }
}
