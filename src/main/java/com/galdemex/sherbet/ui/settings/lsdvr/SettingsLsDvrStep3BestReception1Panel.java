/*
 * Presents the channels available to the selected LS/DVR as a grid of tiles and lets the user
 * choose up to four of them before moving on to the next setup panel. The constructor builds the
 * title, text and list labels, the list and the Next button. activate() then positions the panel,
 * loads channels and, when none are held yet, loads signals. measureContentView stacks the views
 * vertically and works out how many tile columns fit a row. The list adapter packs m_Channels into
 * rows of that width. A tile tap toggles that channel in m_SelChannels and repaints the visible
 * tiles, and onNext hands the selection to the next panel.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.LsDvrs.LsDvr;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class SettingsLsDvrStep3BestReception1Panel extends SettingsLsDvrScrollBasePanel
{
	protected TextView	m_TitleLabel = null;
	protected TextView	m_TextLabel = null;
	protected TextView	m_ListLabel = null;
	protected ListView	m_ListView = null;
	protected Button	m_NextButton = null;
	
	/**
	 * Tiles per list row, set by evalListColCount on each measure pass; while it is 0 the list
	 * adapter reports no rows.
	 */
	protected int m_ListColCount = 0;
	/**
	 * Content height used for each row of the device choice dialog.
	 */
	protected static final int ListItemHeight = 42;
	
	/**
	 * Chosen channels in the order they were picked; at most m_SelChannelsMaxCount entries, kept
	 * by toggleChannelSelection.
	 */
	protected Channels m_SelChannels = new Channels();
	protected int m_SelChannelsMaxCount = 4;
		
/**
 *  Initialization and creation
 */

	public SettingsLsDvrStep3BestReception1Panel(Context context)
	{
		super(context);
		
		// Runs before any view exists; if there is not exactly one device it opens a dialog, and
		// m_Device stays unset until the user taps an entry.
		initDevice();
	
		m_TitleLabel = Utils.createLabel(m_ContentView, "Getting Best Reception 1", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);
		m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
		m_TextLabel.setText("To help you get the best reception, choose the four channels that are most important to you. Once you choose your channels, the LS/DVR Antenna will go into placement mode.");
		m_ListLabel = Utils.createLabel(m_ContentView, "The following channels are available in your area:", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		// The adapter reports zero rows until the first measure pass sets m_ListColCount.
		m_ListView.setAdapter(m_ListAdapter);
		m_ContentView.addView(m_ListView);
		
		m_NextButton = Utils.createButton(m_ContentView, "Next", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_NextButton.setOnClickListener(new OnClickListener() { public void onClick(View v) { onNext(); } });
	}

/**
 *  Activation
 */
	
	public void activate()
	{
		super.activate();

		// Channels are reloaded on every activation, but signals only when none are held yet.
		initPosition();
		loadChannels();
		
		if (m_Signals == null) {
			loadSignals();
		}
	}
	
	public void deactivate()
	{
		super.deactivate();

		SettingsLsDvrBasePanel.ImageManager.finished();
	}

/**
 *  Devices
 */

	protected void initDevice()
	{
		// A single device is taken without asking; zero or several devices open the chooser, and
		// dismissing it without a tap leaves m_Device null.
		if (m_Device == null) {
			if (m_Lsdvrs.devices().size() == 1) {
				m_Device = m_Lsdvrs.devices().get(0);
			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(getContext());
				build.setTitle("Choose the LSDVR you wish to setup");
				build.setAdapter(m_DeviceListAdaptor, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					m_Device = (LsDvr)m_DeviceListAdaptor.getItem(which);
					dialog.dismiss();
				}});
				build.show();
			}
		}
	}
	
/**
 *  Measurement and layout
 */

	protected void doLayout(int width, int height)
	{
		super.doLayout(width, height);
	}
	
	protected ScrollView createScrollView()
	{
		// Only phones get a scroll view, so on tablets measureContentView limits the list to the
		// rows that fit above the button.
		return (Screen.isPhone() ? super.createScrollView() : null);
	}

	/**
	 * With prepare set the child views are measured, and with doLayout set they are positioned;
	 * either way the return value is the total content height. The labels take at most the inner
	 * width, and their height is left to the text.
	 */
	protected int measureContentView(int contentWidth, int contentHeight, boolean prepare, boolean doLayout)
	{
		int outerGutterT = Screen.ddpY(m_OuterGutterT);
		int outerGutterB = Screen.ddpY(m_OuterGutterB);
		int innerGutterY = Screen.ddpY(m_InnerGutterV);
		int buttonH = Screen.ddpY(m_ButtonHeight);

		int hOffs = Screen.ddpX(m_OuterGutterL), wGutter = Screen.ddpX(m_OuterGutterL + m_OuterGutterR);
		int vOffs = 0;
		int x, y, w, h;
		
		x = hOffs;
		y = vOffs;
		w = Math.max(contentWidth - wGutter, 0);
		int availW = w;
		
		y += outerGutterT;
		
		if (prepare) {
			m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(availW, MeasureSpec.AT_MOST), 0);
		}
		w = m_TitleLabel.getMeasuredWidth();
		h = m_TitleLabel.getMeasuredHeight();
		if (doLayout) {
			m_TitleLabel.layout(x, y, x + w, y + h);
		}
		y += h;
		
		if (prepare) {
			m_TextLabel.measure(MeasureSpec.makeMeasureSpec(availW, MeasureSpec.AT_MOST), 0);
		}
		w = m_TextLabel.getMeasuredWidth();
		h = m_TextLabel.getMeasuredHeight();
		if (doLayout) {
			m_TextLabel.layout(x, y, x + w, y + h);
		}
		y += h;
		
		// A double gutter separates the explanatory text from the list label.
		y += innerGutterY * 2;
		
		if (prepare) {
			m_ListLabel.measure(MeasureSpec.makeMeasureSpec(availW, MeasureSpec.AT_MOST), 0);
		}
		w = m_ListLabel.getMeasuredWidth();
		h = m_ListLabel.getMeasuredHeight();
		if (doLayout) {
			m_ListLabel.layout(x, y, x + w, y + h);
		}
		y += h;
		
		w = availW;

		int listColCount = m_ListColCount;
		// The column count is recomputed on every pass; if it changed while the panel is active
		// the adapter is refreshed, because both the row count and the tiles per row depend on it.
		m_ListColCount = evalListColCount(w);
		if (listColCount != m_ListColCount && m_Activated) {
			m_ListAdapter.notifyDataSetChanged();
		}
		
		// Row height is one tile plus its top and bottom outer gutters, all scaled with
		// Screen.ddpY.
		int rh = Screen.ddpY(SettingsLsDvrStep3BestReception1Panel.ChannelListItemView.ContentSize()) + Screen.ddpY(ChannelLineListItemView.OuterGutterY()) * 2;
		int rowCount;
		if (Screen.isPhone()) {
			rowCount = m_ListAdapter.getCount();
		} else {
			// The space left between the list top and the button with its gutters decides the rows
			// on tablets. For example, 300 px left with rh 100 gives 3 rows, which is then capped
			// by the adapter's row count and is at least 1 when rh is positive.
			h = Math.max(contentHeight - outerGutterB - buttonH - innerGutterY * 2 - y, 0);
			rowCount = (rh > 0 ? Math.max(h / rh, 1) : 0);
			rowCount = Math.min(rowCount, m_ListAdapter.getCount());
		}
		
		w = availW;
		// One extra pixel is added for each gap between rows, so 3 rows of 100 px give 302.
		h = (rh * rowCount) + Math.max(rowCount - 1, 0);
		if (prepare) {
			m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (doLayout) {
			m_ListView.layout(hOffs, y, hOffs + w, y + h);
		}
		y += h;
		
		y += innerGutterY * 2;

		// The Next button is three button heights wide and aligned to the right edge of the
		// content width.
		w = buttonH * 3;
		x = hOffs + availW - w;
		h = buttonH;
		if (prepare) {
			m_NextButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (doLayout) {
			m_NextButton.layout(x, y, x + w, y + h);
		}
		y += h;
		
		return y + outerGutterB;
	}
	
/**
 *  Events
 */

	protected void onNext()
	{
		// Any selection goes to the second reception step, which is given this same Channels
		// object; with nothing selected, the reception steps are skipped in favour of the channel
		// customisation step.
		if (m_SelChannels.size() > 0) {
			pushContentPanel(new SettingsLsDvrStep3BestReception2Panel(m_SelChannels, getContext()));
		} else {
			pushContentPanel(new SettingsLsDvrStep4CustomizeChannels2Panel(getContext()));
		}
	}
	
/**
 *  Channels
 */
	
	protected void initChannels()
	{
		// The row count depends on how many channels there are, so the adapter is refreshed and
		// the panel laid out again once the base class has initialised the channels.
		super.initChannels();
		
		m_ListAdapter.notifyDataSetChanged();
		doLayout();
	}

/**
 *  List support
 */
	
	protected int evalListColCount(int contentW)
	{
		int colCount = 0;
		int w = Screen.ddpX(SettingsLsDvrStep3BestReception1Panel.ChannelListItemView.ContentSize());
		int igX = Screen.ddpX(ChannelLineListItemView.InnerGutterX());
		int ogX = Screen.ddpX(ChannelLineListItemView.OuterGutterX());
		if ((w + igX) > 0) {
			int availableW = Math.max(contentW - ogX * 2 + igX, 0);
			colCount = availableW / (w + igX);
		}
		
		return colCount;
	}
	
/**
 *  Channel selection
 */
	
	protected void toggleChannelSelection(Channel channel)
	{
		// Selection is matched by object identity, so a different Channel object with the same
		// data counts as unselected.
		int channelPos = getSelectedChannelPos(channel);
		
		if (channelPos >= 0) {
			m_SelChannels.remove(channelPos);
		} else if (channel != null) {
			// When the selection is full, entries are dropped from the end before the new one is
			// appended: [A,B,C,D] plus a tap on E becomes [A,B,C,E].
			while (m_SelChannelsMaxCount <= m_SelChannels.size()) {
				m_SelChannels.remove(m_SelChannels.size() - 1);
			}
			m_SelChannels.add(channel);
		}
		
		// Repaints even when nothing changed.
		updateChannelsSelection();
	}
	
	protected int getSelectedChannelPos(Channel channel)
	{
		for (int nPos = 0; nPos < m_SelChannels.size(); nPos++) {
			Channel selectedChannel = m_SelChannels.get(nPos);
			if (selectedChannel == channel) {
				return nPos;
			}
		}
		
		return -1;
	}
	
	protected boolean isChannelSelected(Channel channel)
	{
		return (getSelectedChannelPos(channel) >= 0);
	}
	
	protected void updateChannelsSelection()
	{
		// Only rows currently attached to the list are walked; rows scrolled off screen get their
		// state in getView through isChannelSelected.
		int childCount = m_ListView.getChildCount();
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			View lineView = m_ListView.getChildAt(childIndex);
			ChannelLineListItemView lineListView = null;
			// A child of any other type fails the cast and is skipped.
			try { lineListView = (lineView != null ? (ChannelLineListItemView)lineView : null); } catch (Exception e) { lineListView = null; }
			if (lineListView != null) {
				for (ListItem.View itemView : lineListView.getViews()) {
					ChannelListItemView channelView = null;
					try { channelView = (itemView != null ? (ChannelListItemView)itemView : null); } catch (Exception e) { channelView = null; }
					if (channelView != null) {
						channelView.setChannelSelected(isChannelSelected(channelView.getChannel()));						
					}
				}				
			}
		}					
	}
	
/**
 *  Channel images
 */

	protected void channelIconUpdated(Channel channel)
	{
		// Refreshes every visible tile whose channel is the very object whose icon changed; other
		// tiles are left alone.
		super.channelIconUpdated(channel);
		
		int childCount = m_ListView.getChildCount();
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			View lineView = m_ListView.getChildAt(childIndex);
			ChannelLineListItemView lineListView = null;
			try { lineListView = (lineView != null ? (ChannelLineListItemView)lineView : null); } catch (Exception e) { lineListView = null; }
			if (lineListView != null) {
				for (ListItem.View itemView : lineListView.getViews()) {
					ChannelListItemView channelView = null;
					try { channelView = (itemView != null ? (ChannelListItemView)itemView : null); } catch (Exception e) { channelView = null; }
					
					Channel chan = null;
					if (channelView != null) {
						chan = channelView.getChannel();
					}
					
					if (chan == channel) {
						channelView.update();
					}					
				}				
			}
		}
	}
		
/**
 *  ListItem device
 */

	protected class DeviceListEntryView extends ListItem.Control
	{
		/**
		 * Shows one LS/DVR in the device chooser by its id, in upper case.
		 */
		protected LsDvr m_Dvr = null;
		
		DeviceListEntryView(Context context) 
		{ 
			super(context); 
			m_ContentHeight = SettingsLsDvrStep3BestReception1Panel.ListItemHeight;
		}
		
		public void create() 
		{ 
			super.create(); 
			
			initText(Screen.isTablet() ? 16 : 14, 0xffbababa); 
			setBackgroundColor(0xff202020);
		}
		
		public void apply(Object contentItem) 
		{ 
			super.apply(contentItem); 

			LsDvr dvr = null;
			try { dvr = (contentItem != null ? (LsDvr)contentItem : null); } catch (Exception e) { dvr = null; }
			// The text is rebuilt only when a different device object is applied.
			if (m_Dvr != dvr) {
				m_Dvr = dvr;
				update();
			}
		}
		
		public void update() 
		{
			// Falls back to this text, shown as UNKNOWN, when there is no device or it has no id.
			String title = "Unknown";
		
			if (m_Dvr != null) {
				if (m_Dvr.getId() != null)				title = m_Dvr.getId();
			}
			
			m_TextView.setText(title.toUpperCase());
		}
		
		public LsDvr getDvr() 				{ return m_Dvr; }
	}
	
/**
 *  ListItem channel line
 */

	protected static class ChannelLineListItemView extends ListItem.LineView
	{
		/**
		 * createListItemView gives this listener to each tile it makes, so it must be set before
		 * tiles are created.
		 */
		protected View.OnClickListener m_ChanelClickListener;

		public static int OuterGutterX()										{ return 0; }
		public static int OuterGutterY()										{ return 10; }

		public static int InnerGutterX()										{ return 20; }
		
		/**
		 * Row height is the tile size plus twice OuterGutterY, which is 10 per side.
		 */
		public static int ContentHeight()										{ return SettingsLsDvrStep3BestReception1Panel.ChannelListItemView.ContentSize() + OuterGutterY() * 2; }
		
		public ChannelLineListItemView(Context context)							
		{ 
			super(context); 
			
			// The row spacing is copied into the fields of ListItem.LineView so that its own
			// layout uses the same gutters as evalListColCount and measureContentView.
			m_InnerGutterX = InnerGutterX();
			m_OuterGutterY = OuterGutterY();
			m_OuterGutterX = OuterGutterX();
		}
		
		public ListItem.View createListItemView()
		{
			// Each new tile is given the listener held at the moment it is made; setting a new
			// listener later does not reach existing tiles.
			SettingsLsDvrStep3BestReception1Panel.ChannelListItemView channelView = new SettingsLsDvrStep3BestReception1Panel.ChannelListItemView(getContext());
			channelView.setOnClickListener(m_ChanelClickListener);
			return channelView;
		}
		
		public View.OnClickListener getChannelClickListener()					{ return m_ChanelClickListener; }
		public void setChannelClickListener(View.OnClickListener listener)		{ m_ChanelClickListener = listener; }		
	}

/**
 *  ListItem channel
 */

	protected static class ChannelListItemView extends SettingsLsDvrBasePanel.ChannelListItemView
	{
		public TextView		m_TitleLabel = null;

		/**
		 * Selection state and the two backgrounds it switches between.
		 */
		public boolean 		m_ChannelSelected = false;
		public ShapeDrawable m_NormalBg = null;
		public ShapeDrawable m_SelectedBg = null;
		public int			m_TextColor = 0xfff0f0f0;
		public int			m_SelectionColor = 0xff4ccefe;
		
		public ChannelListItemView(Context context) 
		{ 
			super(context); 
			m_OuterGutterX = 0;
		}
		
		public void create() 
		{ 
			super.create();
			
			m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 17, m_TextColor, Typeface.BOLD_ITALIC);
			m_TitleLabel.setGravity(Gravity.CENTER);
			
			int roundedRadius = Screen.ddpX(m_RoundedRadius);
			// All eight values set the x and y radii of the four corners to the same scaled
			// radius.
			float outerR[] = new float[] { roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius, roundedRadius };
			RoundRectShape bgShape = new RoundRectShape(outerR, null, null);		
			
			// Both backgrounds share one shape: the normal one is filled grey, and the selected
			// one is only a 5-pixel outline in the selection colour.
			m_NormalBg = new ShapeDrawable(bgShape);
			m_NormalBg.getPaint().setColor(0xff404040);
			
			m_SelectedBg = new ShapeDrawable(bgShape);
			m_SelectedBg.getPaint().setStyle(Paint.Style.STROKE);
			m_SelectedBg.getPaint().setColor(m_SelectionColor);
			m_SelectedBg.getPaint().setStrokeWidth(5.0f);
			
			// Applies the initial look, which is no background while no channel is set.
			updateChannelSelected();
		}
		
		public void update() 
		{ 
			super.update(); 
			
			m_TitleLabel.setText(m_Channel != null ? m_Channel.title() : null);
			updateChannelSelected();
			
			// Layout runs again because the title text and icon may have changed size.
			doLayout();
		}
		
		protected void doLayout(int width, int height)
		{
			// Nothing is laid out until the tile has a non-zero size.
			if (width != 0 && height != 0) {
				int roundingRadiusX = Screen.ddpX(m_RoundedRadius), rXGutter = roundingRadiusX * 2;
				int roundingRadiusY = Screen.ddpY(m_RoundedRadius), rYGutter = roundingRadiusY * 2;
				int innerGutterY = Screen.ddpY(m_InnerGutterY);
				
				int offsX = roundingRadiusX;
				int offsY = roundingRadiusY;
				int x, y, w, h;
				
				x = offsX;
				y = offsY;
				w = Math.max(width - rXGutter, 0);
				h = Math.max(height - rYGutter, 0);
				
				// The title takes at most a third of the inner height and sits at its bottom: with
				// height 120 and radius 10, the inner height is 100 and the title at most 33.
				m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h / 3, MeasureSpec.AT_MOST));
				int lw = w, lh = m_TitleLabel.getMeasuredHeight();
				int ly = y + h - lh;
				m_TitleLabel.layout(x, ly, x + lw, ly + lh); 
				
				// The icon gets the inner height left after the title and one inner gutter.
				h = Math.max(h - lh, 0);
				h = Math.max(h - innerGutterY, 0);

				// The icon area is recorded only on the first layout with a real size.
				if (m_IconArea == null) {
					m_IconArea = new Size(width, h);
				}
				
				m_IconView.measure(0, 0);
				// getIconSize scales the icon's natural size to the free area, and the result is
				// centred within the inner width and the remaining height.
				Size ib = getIconSize(m_IconView.getMeasuredWidth(), m_IconView.getMeasuredHeight(), width, h);
				int ix = offsX + ((w - ib.Width) / 2);
				int iy = offsY + ((h - ib.Height) / 2);
				m_IconView.layout(ix, iy, ix + ib.Width, iy + ib.Height);
			}
		}
		
		public boolean getChannelSelected()										{ return m_ChannelSelected; }
		
		public void setChannelSelected(boolean channelSelected)
		{
			// The look is changed only when the state flips.
			if (m_ChannelSelected != channelSelected) {
				m_ChannelSelected = channelSelected;
				updateChannelSelected();
			}
		}
		
		protected void updateChannelSelected()
		{
			// A tile without a channel, such as a filler in a short last row, has no background,
			// and the selection colour applies only when a channel is present and selected.
			setBackgroundDrawable(m_Channel != null ? (m_ChannelSelected ? m_SelectedBg : m_NormalBg) : null);			
			m_TitleLabel.setTextColor(m_Channel != null && m_ChannelSelected ? m_SelectionColor : m_TextColor);
		}
	}
	
/**
 *  Adapters
 */
	
	View.OnClickListener m_ChannelClickListener = new View.OnClickListener() {
		// Taps on tiles without a channel are ignored.
		public void onClick(View v) {
			ChannelListItemView channelView = null;
			try { channelView = (v != null ? (ChannelListItemView)v : null); } catch (Exception e) { channelView = null;	}
			Channel channel = (channelView != null ? channelView.getChannel() : null);
			if (channel != null) {
				toggleChannelSelection(channel);
			}
		}						
	}; 

	protected BaseAdapter m_ListAdapter = new BaseAdapter()
	{
		public int getCount()
		{
			// Rows are rounded up: 10 channels in 4 columns give 2 full rows plus 1 partial, so 3.
			int itemsCount = (m_Channels == null ? 0 : m_Channels.size());
			return (m_ListColCount > 0 ? (itemsCount / m_ListColCount) + (itemsCount % m_ListColCount > 0 ? 1 : 0) : 0);
		}
		
		public Object getItem(int position) 
		{ 
			// Returns only the first channel of the row, or null past the end.
			int pos = position * m_ListColCount;
			
			Channel channel = null;
			try { channel = (m_Channels != null && pos >= 0 && pos < m_Channels.size() ? m_Channels.get(pos) : null); } catch (Exception e) { channel = null; }
			
			return channel;
		}
		
		public long getItemId(int position) { return position; }
		
		public int getViewTypeCount() { return 1; }
		public int getItemViewType(int position) { return 0; }
		
		public View getView(int row, View convertView, ViewGroup parent) 
		{
			ChannelLineListItemView lineView = null;

			// A recycled view is used only if it is a channel row; otherwise no view is bound.
			if (convertView != null) {
				try { lineView = (convertView != null && convertView instanceof ChannelLineListItemView ? (ChannelLineListItemView)convertView : null); } catch (Exception e) { lineView = null;	}
			} else {
				lineView = new ChannelLineListItemView(getContext());
				// The listener is set before create() and setItemsCount so that tiles made for
				// this row receive it.
				lineView.setChannelClickListener(m_ChannelClickListener);
				lineView.create();
			}			
			
			if (lineView != null) {
				// Set on every bind, because the column count may have changed since this row was
				// made.
				lineView.setItemsCount(m_ListColCount);
				
				ArrayList<ListItem.View> viewsList = lineView.getViews();
				
				for (int viewIndex = 0; viewIndex < viewsList.size(); viewIndex++) {
					// Tile position maps to channel index row × columns + tile, so row 2, tile 1
					// with 4 columns is channel 9; past the end, a tile gets null and shows empty.
					int index = (m_ListColCount * row) + viewIndex;
			
					Channel channel = null;
					try { channel = (m_Channels != null && index >= 0 && index < m_Channels.size() ? m_Channels.get(index) : null); } catch (Exception e) { channel = null; }
					
					ListItem.View itemView = viewsList.get(viewIndex);
					itemView.apply(channel);
					
					ChannelListItemView channelView = null;
					try { channelView = (itemView != null ? (ChannelListItemView)itemView : null); } catch (Exception e) { channelView = null; }
					if (channelView != null) {
						// Recycled tiles must have their selection look reset to match this
						// channel.
						channelView.setChannelSelected(isChannelSelected(channel));						
					}
				}
			}
						
			return lineView; 
		}
	};	
	
	private BaseAdapter m_DeviceListAdaptor = new BaseAdapter()
	{
		// Backs the device chooser dialog in initDevice, which takes the LsDvr from getItem for
		// the tapped position.
		public int getCount() { return m_Lsdvrs.devices().size(); }
		
		public Object getItem(int position) 
		{ 
			LsDvr dvr = null;
			// Out-of-range positions give null rather than throwing.
			try { dvr = (position >= 0 && position < getCount() ? m_Lsdvrs.devices().get(position) : null); } catch (Exception e) { dvr = null; }
			return dvr; 
		}
		
		public long getItemId(int position) { return position; }
		
		public int getViewTypeCount() { return 1; }
		public int getItemViewType(int position) { return 0; }
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LsDvr dvr = null;
			try { dvr = (position >= 0 && position < getCount() ? m_Lsdvrs.devices().get(position) : null); } catch (Exception e) { dvr = null; }
			
			DeviceListEntryView view = null;
			if (convertView != null) {
				// A recycled view of another type is not used, and a null view is returned.
				try { view = (convertView instanceof DeviceListEntryView ? (DeviceListEntryView)convertView : null); } catch (Exception e) { view = null; }
			} else {
				view = new DeviceListEntryView(getContext());
				view.create();
			}
			// apply only rebuilds the text when the device object differs from the one the view
			// last showed.
			if (view != null) view.apply(dvr);
			
			return view; 
		}
	};
}
