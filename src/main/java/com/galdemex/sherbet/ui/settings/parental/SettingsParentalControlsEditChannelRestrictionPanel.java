/*
 * Shows every channel as a grid of icons in a ListView and lets the user toggle each channel's
 * blocked state. Each list row is a ChannelsView that holds m_ChannelsPerRow ChannelView cells.
 * The adapter maps a row position to its first channel index (position × per-row) and refills
 * recycled rows through initChannels. Tapping a cell calls toggleBlockedChannel on the
 * ParentalControls passed in and redraws that cell's blocked indicator. Between activate and
 * deactivate the panel listens to SherbetData and refreshes any visible cell whose channel icon
 * was updated, so the two calls must be paired to avoid a leftover listener.
 */
package com.galdemex.sherbet.ui.settings.parental;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.settings.SettingsCategories;
import com.galdemex.sherbet.ui.settings.SettingsCategoryContentPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

public class SettingsParentalControlsEditChannelRestrictionPanel extends SettingsCategoryContentPanel
{
	protected TextView									m_TitleLabel = null;
	protected ListView									m_ListView = null;
	/**
	 * Shared by every ChannelView: cells read blocked states from it and write toggles straight
	 * into it.
	 */
	protected ParentalControls							m_ParentalControls = null;
	/**
	 * Fetched once in the constructor; the adapter's row count and cell contents all come from
	 * this list.
	 */
	protected Channels									m_Channels = null;

	public int											m_TitleFontSize = Screen.isTablet() ? 20 : 18;
	public int											m_TitleTextColor = 0xFFABABAB;
	public int											m_TitleFontStyle = Typeface.BOLD_ITALIC;
	public int											m_InnerGutterY = 10;
	public int											m_OuterGutterL = 20;
	public int											m_OuterGutterR = 10;
	/**
	 * Sets the adapter's row count and the size of each ChannelsView's cell array, which is fixed
	 * when that row view is constructed.
	 */
	public int											m_ChannelsPerRow = Screen.isTablet() ? 3 : 2;
	public int											m_RowHeight = Screen.isTablet() ? 65 : 50;

	private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
		@Override public void onChannelIconUpdated(Channel channel) { updateChannelListView(channel); }
	};

	public SettingsParentalControlsEditChannelRestrictionPanel(ParentalControls parentalControls, Context context)
	{
		super(context);
		
		m_ParentalControls = parentalControls;
		m_Channels = SherbetData.getInstance().getChannels();
		m_Category = SettingsCategories.ParentalControls;
		m_TitleLabel = Utils.createLabel(this, "Manage Channels", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);
		m_ListView = new ListView(getContext());
		// The list reuses the panel's own background drawable.
		m_ListView.setBackgroundDrawable(getBackground());
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);
	}

	@Override
	public void activate()
	{
		super.activate();
		// The listener is added only while the panel is active and removed in deactivate.
		SherbetData.getInstance().addListener(sherbetDataListener);
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		SherbetData.getInstance().removeListener(sherbetDataListener);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		super.doLayout(contentWidth, contentHeight);

		int x = Screen.ddpX(m_OuterGutterL);
		int w = contentWidth - Screen.ddpX(m_OuterGutterL+m_OuterGutterR);
		int y = Screen.ddpY(m_InnerGutterY);
		// Title sits at the top-left inside the gutters, and the list spans the full content width
		// below it.
		int h = contentHeight - Screen.ddpY(m_InnerGutterY);
		
		m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		m_TitleLabel.layout(x, y, x+m_TitleLabel.getMeasuredWidth(), y+m_TitleLabel.getMeasuredHeight());
		y += (m_TitleLabel.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY));
		// Clamped so a title taller than the panel gives the list zero height rather than a
		// negative one.
		h = Math.max(contentHeight - y, 0);
		m_ListView.layout(0, y, contentWidth, y+h);
	}

	protected void updateChannelListView(Channel channel)
	{
		// Only the row views currently attached to the ListView are checked, so rows scrolled out
		// of view are refreshed when the adapter rebinds them.
		int count = m_ListView.getChildCount();

		for (int i = 0; i < count; i++)
		{
			try {
				View view = m_ListView.getChildAt(i);
				ChannelsView channelsView = ((view != null) && (view instanceof ChannelsView)) ? (ChannelsView)view : null;

				if (channelsView != null)
				{
					for (ChannelView channelView : channelsView.m_ChannelViews)
					{
						// Matches by object identity, so the updated channel must be the same
						// instance that initChannels stored in the cell.
						if ((channelView != null) && (channelView.m_Channel == channel)) {
							channelView.update();
						}
					}
				}

			} catch (Exception ex) {
			}
		}
	}

	private BaseAdapter m_ListAdaptor = new BaseAdapter() {
		
		// Ceiling division: 7 channels at 3 per row gives 2 + 1 = 3 rows, 6 channels gives 2, and
		// an empty list gives 0.
		public int getCount() { return m_Channels.size()/m_ChannelsPerRow + ((m_Channels.size()%m_ChannelsPerRow > 0) ? 1 : 0); }
		public Object getItem(int position)
		{
			// The item for a row is only its first channel, for example row 2 at 3 per row gives
			// channel 6; an out-of-range index gives null.
			int ii = position * m_ChannelsPerRow;
			Object result = null;

			try {
				result = ((ii >= 0) && (ii < m_Channels.size())) ? m_Channels.get(ii) : null;
			} catch (Exception ex) {
			}

			return result;
		}
		public long getItemId(int position) { return position; }
		
		public int getViewTypeCount() { return 1; }
		public int getItemViewType(int position) { return 0; }
		public boolean areAllItemsEnabled() { return false; }
		// Rows are not selectable as list items; taps are handled by each ChannelView's own click
		// listener.
		public boolean isEnabled(int position) { return false; }

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ChannelsView channelsView = null;

			// A recycled view is reused only when it is a ChannelsView; a new row is built only
			// when no view was passed in.
			if (convertView != null)
			{
				try {
					channelsView = (convertView instanceof ChannelsView) ? (ChannelsView)convertView : null;
				} catch (Exception ex) {
				}
			}
			else
			{
				channelsView = new ChannelsView(getContext());
			}

			if (channelsView != null) {
				// Rebinds the row from its first index, so row 2 at 3 per row shows channels 6, 7
				// and 8.
				channelsView.initChannels(m_Channels, position*m_ChannelsPerRow);
			}
			return channelsView;
		}
	};

	protected void goBack()
	{
		popContentPanel();
	}
	
	/**
	 * One list row, holding a fixed number of channel cells side by side.
	 */
	protected class ChannelsView extends ViewGroup
	{
		protected ChannelView [] m_ChannelViews = null;

		public ChannelsView(Context context)
		{
			super(context);
			m_ChannelViews = new ChannelView[m_ChannelsPerRow];
			for (int ii = 0; ii < m_ChannelViews.length; ii++) {
				addView(m_ChannelViews[ii] = new ChannelView(getContext()));
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Ignores the incoming specs: width is the list's current width and height is the
			// scaled m_RowHeight.
			setMeasuredDimension(m_ListView.getWidth(), Screen.ddpY(m_RowHeight));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			doLayout(Math.max(r-l, 0), Math.max(b-t, 0));
		}

		protected void doLayout()
		{
			doLayout(getWidth(), getHeight());
		}

		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			// Integer division: a 1000 px row with 3 cells gives 333 px each, and the remaining 1
			// px stays empty at the right.
			int w = contentWidth / m_ChannelsPerRow;
			
			for (ChannelView channelView : m_ChannelViews)
			{
				channelView.layout(x, 0, x+w, contentHeight);
				x += w;
			}
		}

		/**
		 * Indices past the end of the list get a null channel, so the trailing cells of the last
		 * row show no icon, indicator or spinner.
		 */
		public void initChannels(Channels channels, int index)
		{
			for (int ii = 0; ii < m_ChannelViews.length; ii++)
			{
				int jj = index + ii;
				m_ChannelViews[ii].m_Channel = ((jj >= 0) && (jj < channels.size())) ? channels.get(jj) : null;
				m_ChannelViews[ii].update();
			}
		}
	}
	
	/**
	 * One channel cell showing the icon, a blocked indicator and a loading spinner; a tap toggles
	 * the channel's blocked state.
	 */
	protected class ChannelView extends ViewGroup
	{
		public static final int OuterGutterX = 20;

		public ImageView	m_IconView = null;
		public ProgressBar	m_IconProgressBar = null;
		public ImageView	m_ParentalIndicatorView = null;
		public Channel		m_Channel = null;

		public ChannelView(Context context)
		{
			super(context);
			
			m_IconView = new ImageView(getContext());
			addView(m_IconView);
			
			m_ParentalIndicatorView = new ImageView(getContext());
			m_ParentalIndicatorView.setImageResource(R.drawable.indicator_channel_parental);
			m_ParentalIndicatorView.setVisibility(View.GONE);
			addView(m_ParentalIndicatorView);
			
			m_IconProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			m_IconProgressBar.setVisibility(View.GONE);
			addView(m_IconProgressBar);
			
			setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { updateParental(); } });
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			doLayout(Math.max(r-l, 0), Math.max(b-t, 0));
		}

		protected void doLayout()
		{
			doLayout(getWidth(), getHeight());
		}

		protected void doLayout(int contentWidth, int contentHeight)
		{
			int outerGutterX = Screen.ddpY(OuterGutterX);

			m_IconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int iconW = m_IconView.getMeasuredWidth();
			int iconH = m_IconView.getMeasuredHeight();
			// The icon's natural size is passed to scaleToFit with the cell width minus both
			// gutters and the full cell height as the target box.
			Size iconDisplaySize = Utils.scaleToFit(iconW, iconH, contentWidth-outerGutterX*2, contentHeight);
			int iconDisplayH = iconDisplaySize.height();
			int iconDisplayW = iconDisplaySize.width();
			int iconDisplayX = outerGutterX;
			// Vertically centred; horizontally the icon starts at the left gutter.
			int iconDisplayY = (contentHeight - iconDisplayH) / 2;
			m_IconView.layout(iconDisplayX, iconDisplayY, iconDisplayX+iconDisplayW, iconDisplayY+iconDisplayH);

			m_ParentalIndicatorView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int parentalIndicatorWidth = m_ParentalIndicatorView.getMeasuredWidth();
			int parentalIndicatorHeight = m_ParentalIndicatorView.getMeasuredHeight();
			// The indicator sits in the gutter, just left of the icon's left edge.
			int parentalIndicatorX = iconDisplayX - parentalIndicatorWidth;
			int parentalIndicatorY = (contentHeight - parentalIndicatorHeight) / 2;
			m_ParentalIndicatorView.layout(parentalIndicatorX, parentalIndicatorY, parentalIndicatorX+parentalIndicatorWidth, parentalIndicatorY+parentalIndicatorHeight);

			m_IconProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int iconProgressWidth = m_IconProgressBar.getMeasuredWidth();
			int iconProgressHeight = m_IconProgressBar.getMeasuredHeight();
			// The spinner is centred in the whole cell, over the icon area.
			int iconProgressX = (contentWidth - iconProgressWidth) / 2;
			int iconProgressY = (contentHeight - iconProgressHeight) / 2;
			m_IconProgressBar.layout(iconProgressX, iconProgressY, iconProgressX+iconProgressWidth, iconProgressY+iconProgressHeight);
		}

		public void update()
		{
			// A cell without a channel has its icon bitmap cleared.
			m_IconView.setImageBitmap((m_Channel != null) ? m_Channel.icon() : null);
			// The indicator shows only when the cell has a channel and isChannelBlocked reports
			// its prg_svc_id as blocked.
			m_ParentalIndicatorView.setVisibility(((m_Channel != null) && m_ParentalControls.isChannelBlocked(m_Channel.prg_svc_id())) ? View.VISIBLE : View.GONE);
			m_IconProgressBar.setVisibility(((m_Channel != null) && m_Channel.iconLoading()) ? View.VISIBLE : View.GONE);

			// Lays the children out again because a new bitmap or a visibility change can alter
			// the measured sizes.
			doLayout();
		}
		
		protected void updateParental()
		{
			// Taps on empty cells are ignored; otherwise only this cell is refreshed after the
			// toggle.
			if (m_Channel != null) {
				m_ParentalControls.toggleBlockedChannel(m_Channel.prg_svc_id());
				update();
			}
		}
	}
}
