/*
 * Lists the application environments from SherbetData under a header label and passes a tapped
 * row's environment to the Listener. onMeasure sizes the panel to the label's width and a height
 * of label plus gutter, plus rows for up to 10 environments (5 on phones), plus one extra row.
 * doLayout centres that block and gives the list the height left under the label. The adapter
 * builds EnvironmentListEntryView rows, each wired to m_EnvironmentButtonListener. The environment
 * collection is read once, in init.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class InitEnvironmentPanel extends ContentBar {

	public InitEnvironmentPanel(Context context) {
		super(context);

		init();
	}

	public InitEnvironmentPanel(Context context, Listener listener) {
		super(context);

		m_Listener = listener;
		// The listener is set before init, although init itself doesn't use it.
		init();
	}

	protected void init() {
        m_MessageLabel1 = Utils.createLabel(this, "CHOOSE APPLICATION ENVIRONMENT", Screen.isTablet() ? 18 : 16, 0xFFBABABA, Gravity.RIGHT);
        // Read once; the adapter and onMeasure both use this stored collection.
        m_Environments  = SherbetData.getInstance().getEnvironments();

        m_ListView = new ListView(getContext());
		// m_ListAdaptor is a field initializer, so it is assigned after super(context) returns and
		// before init runs here.
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);
	}

	public Listener getListener() {
		return m_Listener;
	}

	public void setListener(Listener listener) {
		m_Listener = listener;
	}

	@Override
	public void activate() {
		super.activate();

	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	/**
	 * Ignores the parent's specs. For example, 8 environments on a phone give 5 rows: label height
	 * + 10 + 42 * 5 + 42, with each amount scaled by ddpY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure (this control)
        m_MessageLabel1.measure(0, 0);
        int contentW = m_MessageLabel1.getMeasuredWidth();
        int contentH = m_MessageLabel1.getMeasuredHeight() + Screen.ddpY(InnerGutterY);

		final int maxItemsPerPage = Screen.isTablet() ? 10 : 5;
		int listItemsCount = m_Environments.size();
		listItemsCount = Math.min(listItemsCount, maxItemsPerPage);

		contentH += Screen.ddpY(ListItemHeight) * listItemsCount;
		contentH += Screen.ddpY(ListItemHeight);

		setMeasuredDimension(contentW, contentH);
	}

	@Override
    protected void doLayout(int contentWidth, int contentHeight) {
        // Center the measured content
        int contentW = getMeasuredWidth();
        int contentH = getMeasuredHeight();

		// Centres the measured block; it goes negative when the block is larger than the area.
		int x = (contentWidth - contentW) / 2;
		int y = (contentHeight - contentH) / 2;

        int g = Screen.ddpY(InnerGutterY);

        // Message 1
        m_MessageLabel1.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);
        int w = m_MessageLabel1.getMeasuredWidth();
        int h = m_MessageLabel1.getMeasuredHeight();

        m_MessageLabel1.layout(x, y, x + w, y + h);
		y      += (h + g);
		// What remains under the label goes to the list; it is never below zero.
		contentH = Math.max(contentH - h - g, 0);

		// List
		m_ListView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), 0);
		m_ListView.layout(x, y, x + contentW, y + contentH);
	}

	public interface Listener {
		void onEnvironmentSelected(SherbetData.Environment environment);
	}
	/**
	 * A list entry View which occupies the entire row
	 */
	protected class EnvironmentListEntryView extends ListItem.Control {

		protected SherbetData.Environment m_Environment = null;

		EnvironmentListEntryView(Context context) {
			super(context);

			// Stores the raw ListItemHeight, without ddpY scaling.
			m_ContentHeight = ListItemHeight;
		}

		@Override public void create() {
			super      .create();
			initText   (Screen.isTablet() ? 16 : 14, 0xFFBABABA);
			setBackgroundColor(0xFF202020);
		}

		/**
		 * Anything that isn't an Environment, or null, is treated as null. update runs only when
		 * the reference changes, so binding the same environment again leaves the text untouched.
		 */
		@Override public void apply(Object contentItem) {
			super.apply(contentItem);

            SherbetData.Environment environment = null;
            try {
                environment = (contentItem != null && contentItem instanceof SherbetData.Environment) ? (SherbetData.Environment) contentItem : null;
            } catch (Exception e) {
                environment = null;
            }
            
            if (m_Environment != environment)
            {
                m_Environment = environment;
                update();
            }
        }

        @Override public void update() {
			// A missing environment or name shows "Environment"; the text is always upper-cased.
			String title = m_Environment != null && m_Environment.getName() != null ? m_Environment.getName() : "Environment";
			m_TextView.setText(title.toUpperCase());
		}

		public SherbetData.Environment getEnvironment() {
			return m_Environment;
		}
	}

	protected TextView m_MessageLabel1 = null;
	protected ListView m_ListView      = null;
	protected Listener m_Listener      = null;

	protected SherbetData.Environments m_Environments = null;

	/**
	 * Every row is an EnvironmentListEntryView, so there is one view type.
	 */
	private BaseAdapter m_ListAdaptor = new BaseAdapter() {

		@Override public int getViewTypeCount() {
			return 1;
		}

		@Override public int getItemViewType(int position) {
			return 0;
		}

		@Override public int getCount() {
			return m_Environments != null ? m_Environments.size() : 0;
		}

		@Override public Object getItem(int position) {
            SherbetData.Environment item = null;

            try {
                item = (position >= 0 && position < getCount()) ? m_Environments.get(position) : null;
            } catch (Exception e) {
                item = null;
            }
            return item;
		}

		@Override public boolean areAllItemsEnabled() {
			return false;
		}

		// Every row reports disabled, so the ListView does not handle item clicks itself; taps
		// reach each row's own click listener instead.
		@Override public boolean isEnabled(int position) {
			return false;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		// New rows get the click listener once, when created; recycled rows keep theirs. A
		// recycled view of another type gives null, and null is returned.
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

            SherbetData.Environment data = null;
			try {
                data = (position >= 0 && position < getCount()) ? (SherbetData.Environment) getItem(position) : null;
            } catch (Exception e) {
                data = null;
            }

            // No view to recycle, make a new one.
			if (convertView == null)
			{
				EnvironmentListEntryView listItemView = new EnvironmentListEntryView(getContext());
				listItemView.create();
				listItemView.setOnClickListener(m_EnvironmentButtonListener);

				view = listItemView;
			}

			// The ListView automatically recycles views which are no longer needed as the list scrolls
			else
			{
                EnvironmentListEntryView listItemView = null;
                try {
                    listItemView = convertView != null && convertView instanceof EnvironmentListEntryView ? (EnvironmentListEntryView)convertView : null;
                } catch (Exception e) {
                    listItemView = null;
                }

				view = listItemView;
			}

			// Fill in list view
			if (view != null) {
				((EnvironmentListEntryView) view).apply(data);
			}
			return view;
		}
	};

	/**
	 * Ignores taps on anything other than a row bound to an environment, and does nothing while no
	 * Listener is set.
	 */
	protected View.OnClickListener m_EnvironmentButtonListener = new View.OnClickListener() {

		@Override public void onClick(View v) {
            EnvironmentListEntryView listentryview = null;

            try {
                listentryview = (v != null && v instanceof EnvironmentListEntryView) ? (EnvironmentListEntryView)v : null;
            } catch (Exception e) {
                listentryview = null;
            }

            SherbetData.Environment environment = listentryview != null ? listentryview.getEnvironment() : null;
            if (environment != null && m_Listener != null) {
                m_Listener.onEnvironmentSelected(environment);
            }
        }
	};

	/**
	 * In units passed to Screen.ddpY; also used as the extra row in onMeasure.
	 */
	protected static final int ListItemHeight = 42;
	protected static final int InnerGutterY   = 10;
}
