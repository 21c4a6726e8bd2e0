/*
 * Shows a grid of channels that the LS DVR device reports with a positive signal, then saves that
 * channel set and links the device to the current user. While the panel is active, a
 * StrengthsThread passes signal maps through NewStrengths onto the UI thread. There
 * updatedSignalStrengths copies matching channels from m_AllChannels into m_Channels and refreshes
 * the list, until a map reports finished or the panel is deactivated or pushed over. Each ListView
 * row holds several channel tiles; the column count comes from the measured width, and the adapter
 * folds the flat channel list into rows. The save button runs LoadLSDVRs, which either registers
 * the device or goes straight to saveChannels, then channelsSaved and userSaved.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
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
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.LsDvrDevices;
import com.galdemex.sherbet.data.LsDvrs;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class SettingsLsDvrStep4CustomizeChannels2Panel extends SettingsLsDvrScrollBasePanel {

	protected TextView m_TitleLabel = null;
	protected TextView m_TextLabel = null;
	protected ListView m_ListView = null;
	protected Button m_NextButton = null;
	/**
	 * Tiles per row, recomputed on every measure pass by evalListColCount; while it is zero the
	 * adapter reports no rows at all.
	 */
	protected int m_ListColCount = 0;
	
	/**
	 * Starts empty and only grows as signal maps arrive; it is both what the list shows and what
	 * saveChannels sends to the device.
	 */
	protected Channels m_Channels = new Channels();
	/**
	 * Channels the user tapped; getView and updateChannelsSelection read it to set each tile's
	 * selected look, so the state survives row recycling.
	 */
	protected HashSet<Channel> m_SelChannels = new HashSet<Channel>();

	/**
	 * Non-null only while a scan runs; startStrengths checks it so a second thread is never
	 * started.
	 */
	protected StrengthsThread m_SignalStrengthsThread = null;
	
	public SettingsLsDvrStep4CustomizeChannels2Panel(Context context) {
		super(context);
		
		m_TitleLabel = Utils.createLabel(m_ContentView,
				"Customize Your Channels 1",
				m_TitleFontSize,
				m_TitleTextColor,
				m_TitleFontStyle,
				false);
		m_TextLabel = Utils.createLabel(m_ContentView,
				"",
				m_TextFontSize,
				m_TextTextColor,
				m_TextFontStyle,
				false);
		m_TextLabel.setText("Would you like to enable Prime Time Anytime on any of these channels? Some text would go here explaining what this is lorem ipsum dolor amit.");
		m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        // m_ListAdapter is a field initializer, which runs before this constructor body, so it is
        // already assigned here.
        m_ListView.setAdapter(m_ListAdapter);
		m_ContentView.addView(m_ListView);
        m_NextButton = Utils.createButton(m_ContentView, 
    			"Save Settings",
    			m_ButtonBackColor,
    			m_ButtonFontSize,
    			m_ButtonTextColor,
    			m_ButtonFontStyle);
        m_NextButton.setOnClickListener(
    			new OnClickListener() {
    				@Override 
    				public void onClick(View v) {
    					onNext();
    				}
    			});
	}

	@Override
	public void activate() {
		super.activate();
		
		// The progress message stays up until a signal map reports finished (see
		// updatedSignalStrengths).
		startStrengths();
		
		showProgress("Scanning for channels the lsdvr can receive.");
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Stopping both here and in onPanelWillPush keeps the scan thread from posting to a panel
		// that is no longer showing; stopStrengths does nothing when no thread is running, so
		// calling it twice is harmless.
		stopStrengths();
	}
	
	@Override
	public void onPanelWillPush(ContentPanel nextPanel) {
		super.onPanelWillPush(nextPanel);
		
		stopStrengths();
	}

	@Override
	protected void doLayout(int width, int height) {
		super.doLayout(width, height);
	}
	
	@Override
    protected ScrollView createScrollView() {
    	// On phones the whole content scrolls and the list is sized to hold every row; on larger
    	// screens there is no scroll view and the list gets only the height left over.
    	return (Screen.isPhone() ? super.createScrollView() : null);
    }
    
    /**
     * Stacks title, text, list and a right-aligned button from the top down and returns the total
     * height. Children are measured only when calcOnly is set, so a layout-only call depends on
     * sizes from an earlier measuring pass.
     */
    @Override
    protected int measureContentView(
    		int contentW,
    		int contentH,
    		boolean calcOnly,
    		boolean layout)
    {
    	int outerGutterT = Screen.ddpY(m_OuterGutterT);
    	int outerGutterB = Screen.ddpY(m_OuterGutterB);
    	int innerGutterV = Screen.ddpY(m_InnerGutterV);
    	int buttonH = Screen.ddpY(m_ButtonHeight);
    	
    	int controlX = Screen.ddpX(m_OuterGutterL);
    	int controlY = 0;
    	int innerW = Math.max(contentW -
    			Screen.ddpX(m_OuterGutterL + m_OuterGutterR),
    			0);
    	int controlW = innerW;
    	
    	controlY += outerGutterT;

    	if (calcOnly) {
    		m_TitleLabel.measure(
    				MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.AT_MOST),
    				0);
    	}
    	// The title is laid out at its own measured width, not at the full inner width.
    	controlW = m_TitleLabel.getMeasuredWidth();
    	int controlH = m_TitleLabel.getMeasuredHeight();
    	if (layout) {
    		m_TitleLabel.layout(controlX, controlY, controlX + controlW, controlY + controlH);
    	}
    	
    	controlY += controlH;
    	
    	if (calcOnly) {
    		m_TextLabel.measure(
    				MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.AT_MOST),
    				0);
    	}
    	controlW = m_TextLabel.getMeasuredWidth();
    	controlH = m_TextLabel.getMeasuredHeight();
    	if (layout) {
    		m_TextLabel.layout(controlX, controlY, controlX + controlW, controlY + controlH);
    	}
    	
    	controlY += controlH + innerGutterV * 2;

    	controlW = innerW;
    	
    	// The adapter is notified only when the column count actually changes on an active panel,
    	// so channels are regrouped into rows of the new width.
    	int oldListColCount = m_ListColCount;
    	m_ListColCount = evalListColCount(controlW);
    	if ((oldListColCount != m_ListColCount) && m_Activated) {
    		m_ListAdapter.notifyDataSetChanged();
    	}
    	
		// Row height is a tile plus the row's vertical gutter above and below; for example, a 110
		// tile with gutter 5 gives 120 before scaling.
		int entryH = Screen.ddpY(ChannelListItemView.ContentHeight()) +
				Screen.ddpY(ChannelLineListItemView.OuterGutterY()) * 2;
    	int numListRows = 0;
    	if (Screen.isPhone()) {
    		numListRows = m_ListAdapter.getCount();
    	} else {
    		int listH = Math.max(
    				contentH - outerGutterB - buttonH - innerGutterV * 2 - controlY,
    				0);
    		// On larger screens the list shows as many whole rows as fit in the remaining height,
    		// at least one, but never more rows than exist. For example, listH 500 and entryH 120
    		// give 4, and with only 2 rows the result is 2.
    		numListRows = Math.min((entryH > 0 ? Math.max(listH / entryH, 1) : 0), m_ListAdapter.getCount());
    	}
    	// One extra pixel is added for each gap between rows: 4 rows take 4 × entryH + 3.
    	controlH =
    			numListRows * entryH +
    			Math.max(numListRows - 1, 0);
    	if (calcOnly) {
    		m_ListView.measure(
    				MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.AT_MOST),
    				MeasureSpec.makeMeasureSpec(controlH, MeasureSpec.AT_MOST));
    	}
    	if (layout) {
    		m_ListView.layout(controlX, controlY, controlX + controlW, controlY + controlH);
    	}
    	
    	controlY += controlH;
    	
    	controlY += innerGutterV * 3;
    	// The button is four times as wide as it is tall and is placed against the right inner
    	// edge.
    	controlW = buttonH * 4;
    	controlX = controlX + innerW - controlW;
    	if (calcOnly) {
    		m_NextButton.measure(
    				MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.EXACTLY),
    				MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
    	}
    	if (layout) {
    		m_NextButton.layout(controlX, controlY, controlX + controlW, controlY + buttonH);
    	}
    	
    	controlY += buttonH + outerGutterB;
    
    	// The returned height includes the bottom gutter, so a scrolling container can size its
    	// content from it.
    	return controlY;
    }

    /**
     * Registers the device under the address's postal code. When the request completes, the
     * response is parsed into an LsDvrAuthentication; if parsing throws, authentication stays null
     * and the chain still continues to saveChannels.
     */
    protected void registerDevice() {
    	
    	showProgress("Registering device");
    	
    	hideProgress();
		
		ContentRequest contentRequest = m_Device.register(m_Address.getPostalCode());
		contentRequest.setListener(
				new ContentRequest.Listener() {
					@Override
					public void onComplete(ContentRequest sender) {
						LsDvrAuthentication authentication = null;
						try {
							authentication =
									new LsDvrAuthentication(sender.getObjectResponse());
						} catch (Exception e) {}
					
						saveChannels(authentication);
					}
				});
		contentRequest.execute();
    }

    /**
     * Sends every scanned channel in m_Channels, not only the selected ones, and passes the
     * authentication on unchanged.
     */
    protected void saveChannels(LsDvrAuthentication authentication) {
    	
    	showProgress("Saving channels");
    	
    	hideProgress();
    	
    	ContentRequest contentRequest = m_Device.saveChannels(m_Channels);
    	contentRequest.setListener(
				new ContentRequest.Listener() {
					@Override
					public void onComplete(ContentRequest sender) {
						channelsSaved(authentication);
					}
				});
    	contentRequest.execute();
    }
    
    /**
     * The background task applies the token and secret only when authentication is non-null, which
     * happens only on the registerDevice path, then always sets the current user's guid.
     * onPostExecute runs on the UI thread and moves on to userSaved.
     */
    protected void channelsSaved(LsDvrAuthentication authentication) {

		showProgress("Saving user to LSDVR");
		
		hideProgress();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
		
				if (authentication != null)
				{
					m_Device.setAuthentication(
							authentication.token(),
							authentication.secret());
				}
				m_Device.setUser(SherbetData.getInstance().getUser().guid());
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				userSaved();		
			}
			
		};
		
		task.execute();
	}
	
	/**
	 * Pushing the next panel triggers onPanelWillPush, which also stops any scan still running.
	 */
	protected void userSaved() {
		hideProgress();
		
		pushContentPanel(new SettingsLsDvrSavedPanel(getContext()));
	}
	
	protected void onNext() {
		new LoadLSDVRs().execute();
	}
    
    /**
     * A click on a view that is not a ChannelListItemView, or on a tile without a channel, is
     * ignored.
     */
    OnClickListener m_ChannelClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ChannelListItemView channelView = null;
    		try { if (v != null) channelView = (ChannelListItemView)v; } catch (Exception e) {}
    		Channel channel = (channelView != null ? channelView.getChannel() : null);
    		if (channel != null) {
    			toggleChannelSelection(channel);
    		}
		}
	};
	
    /**
     * Each row shows m_ListColCount consecutive channels, so the row count is a ceiling division:
     * 7 channels in 3 columns give 2 + 1 = 3 rows.
     */
    protected BaseAdapter m_ListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			
	    	int channelCount = (m_Channels == null ?
	    			0 : m_Channels.size());
	    	
	    	return (m_ListColCount > 0 ?
	    			channelCount / m_ListColCount + (channelCount % m_ListColCount > 0 ? 1 : 0) :
	    			0);
		}

		@Override
		public Object getItem(int listRowIdx) {
			
			Object item = null;
			
			// Returns only the first channel of the row, or null past the end.
			int channelIdx = listRowIdx * m_ListColCount;
			
			try { if ((m_Channels != null) && (channelIdx >= 0) && (channelIdx < m_Channels.size()))
				item = m_Channels.get(channelIdx);
			} catch (Exception e) {}
			
			return item;
		}

		@Override
		public long getItemId(int listRowIdx) {
			return listRowIdx;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int listRowIdx) {
			return 0;
		}

		@Override
		public View getView(int listRowIdx, View convertView, ViewGroup parent) {
			
			ChannelLineListItemView channelLineView = null;
			
        	// New rows get the click listener before create(), because createListItemView copies
        	// the listener at the moment it builds each tile.
        	if (convertView != null) {
        		try { if (convertView != null) channelLineView = (ChannelLineListItemView)convertView; } catch (Exception e) {}
        	} else {
        		channelLineView = new ChannelLineListItemView(getContext());
        		channelLineView.setChannelClickListener(m_ChannelClickListener);
        		channelLineView.create();
        	}
        	
        	if (channelLineView != null) {
        		// Resetting the item count lets a recycled row follow a changed column count.
        		channelLineView.setItemsCount(m_ListColCount);
        		ArrayList<ListItem.View> channelViews = channelLineView.getViews();
        		for (int channelViewIdx = 0; channelViewIdx < channelViews.size(); channelViewIdx++) {
	    			// Slots past the last channel in the final row get a null channel, which
	    			// updateChannelSelected draws with no background and no label.
	    			int channelIdx = listRowIdx * m_ListColCount + channelViewIdx;
	    			Channel channel = ((m_Channels != null) && (channelIdx >= 0) && (channelIdx < m_Channels.size()) ?
	    					m_Channels.get(channelIdx) : null);
	    			ListItem.View channelView = channelViews.get(channelViewIdx);
	    			
	    			channelView.apply(channel);
	    			
	    			ChannelListItemView channelListItemView = null;
	    			try { if (channelView != null) channelListItemView = (ChannelListItemView)channelView; } catch (Exception e) {}
	    			
	    			if (channelListItemView != null) {
	    				// HashSet.contains(null) is false here, so empty slots never show as
	    				// selected.
	    				channelListItemView.setChannelSelected(m_SelChannels.contains(channel));
	    			}
	        	}
        	}

			return channelLineView;
		}
    	
    };
    
    /**
     * n tiles need n × itemW + (n − 1) × gap, so n = (contentW − 2 × margin + gap) / (itemW +
     * gap). For example, contentW 700, itemW 150, gap 20 and margin 0 give 720 / 170 = 4: four
     * tiles use 660 and five would need 830.
     */
    protected int evalListColCount(
    		int contentW) {

    	int colCnt = 0;
    	
    	int itemW = Screen.ddpX(ChannelListItemView.ContentSize());
    	int itemGap = Screen.ddpX(ChannelLineListItemView.InnerGutterX());
    	int marginX = Screen.ddpX(ChannelLineListItemView.OuterGutterX());
    	if (itemW + itemGap > 0)
    		// round down
    		colCnt = Math.max(contentW - marginX * 2 + itemGap, 0) / (itemW + itemGap);
    	
		return colCnt;
    }

    /**
     * A row of channel tiles. The static gutter accessors let the panel compute sizes before any
     * row exists.
     */
    protected static class ChannelLineListItemView
    		extends ListItem.LineView {
    	
    	public static int OuterGutterX() { return 0; }
    	public static int OuterGutterY() { return 5; }
    	public static int InnerGutterX() { return 20; }
    	
    	/**
    	 * The same tile-plus-two-gutters sum that measureContentView works out itself for entryH.
    	 */
    	public static int ContentHeight() {
    		return ChannelListItemView.ContentHeight() + OuterGutterY() * 2;
    	}
    	
    	protected OnClickListener m_ChanelClickListener;
    	
		public ChannelLineListItemView(Context context) {
			super(context);
			
			m_InnerGutterX = InnerGutterX();
			m_OuterGutterY = OuterGutterY();
			m_OuterGutterX = OuterGutterX();
		}

		@Override
		public ListItem.View createListItemView() {
			ChannelListItemView channelView = new ChannelListItemView(getContext());
			channelView.setOnClickListener(m_ChanelClickListener);
			return channelView;
		}

		public OnClickListener getChannelClickListener() { return m_ChanelClickListener; }
		public void setChannelClickListener(OnClickListener value) { m_ChanelClickListener = value; }
		
    }
    
    /**
     * A tile made of a rounded square background, the channel icon, the channel title, and an
     * "ENABLED" label that shows only when the tile is selected.
     */
    protected static class ChannelListItemView
    		extends SettingsLsDvrBasePanel.ChannelListItemView {
    	
    	public View m_BgLayer = null;
    	public TextView m_TitleLabel = null;
    	public TextView m_SelectionLabel = null;
    	public boolean m_ChannelSelected = false;
    	public ShapeDrawable m_NormalBg = null;
    	public ShapeDrawable m_SelectedBg = null;
    	
    	/**
    	 * Radius and gutter are in unscaled units; Screen.ddpX/ddpY converts them where they are
    	 * used.
    	 */
    	public int m_RoundedRadius = (Screen.isTablet() ? 10 : 8);
    	public int m_InnerGutterY = (Screen.isTablet() ? 10 : 5);
    	
    	public int m_TextColor = 0xfff0f0f0;
    	public int m_SelectionColor = 0xff4ccefe;

    	public static int ContentHeight() { return (Screen.isTablet() ? 155 : 110); }

		public ChannelListItemView(Context context) {
			super(context);
			
			// The tile's own horizontal gutter is zeroed, so spacing between tiles comes only from
			// the row's InnerGutterX.
			m_OuterGutterX = 0;
		}

		@Override
		public void create() {
			super.create();
			m_BgLayer = new View(getContext());
			addView(m_BgLayer);
			
			// m_BgLayer was just added after the icon, and later children draw on top, so the icon
			// is brought forward to stay visible.
			m_IconView.bringToFront();
			m_IconView.setVisibility(VISIBLE);
			
			m_TitleLabel = Utils.createLabel(this,
					"",
					(Screen.isTablet() ? 20 : 17),
					m_TextColor,
					Font.Style.Regular);
			m_TitleLabel.setGravity(Gravity.CENTER);
			m_SelectionLabel = Utils.createLabel(this,
					"ENABLED",
					(Screen.isTablet() ? 20 : 17),
					m_SelectionColor,
					Font.Style.Bold);
			m_SelectionLabel.setGravity(Gravity.CENTER);
			int radius = Screen.ddpX(m_RoundedRadius);
			// RoundRectShape takes an x and a y radius for each of the four corners, eight values
			// in all.
			float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
			RoundRectShape rr = new RoundRectShape(outerR, null, null);
			m_NormalBg = new ShapeDrawable(rr);
			m_NormalBg.getPaint().setColor(0xff404040);
			// Both drawables share one shape: the normal one is a filled grey square, the selected
			// one a 5-pixel outline in the selection color.
			m_SelectedBg = new ShapeDrawable(rr);
			m_SelectedBg.getPaint().setStyle(Paint.Style.STROKE);
			m_SelectedBg.getPaint().setColor(m_SelectionColor);
			m_SelectedBg.getPaint().setStrokeWidth(5);
			
			// Applies the current selection state so a new tile starts with the right background
			// and label visibility.
			updateChannelSelected();
		}

		@Override
		public void update() {
			super.update();
			
			m_TitleLabel.setText(m_Channel != null ? m_Channel.title() : null);
			
			updateChannelSelected();
			
            // Layout is redone because the new title text can change the title's measured height.
            doLayout();
		}
		
		@Override
		protected void onMeasure(
				int widthMeasureSpec,
				int heightMeasureSpec) {
			
	        // The tile always takes its fixed size, whatever the parent's measure specs allow.
	        int contentW = Screen.ddpX(ContentSize());
	        int contentH = Screen.ddpY(ContentHeight());
	        
	        setMeasuredDimension(contentW, contentH);
		}
		
		@Override
	    protected void doLayout(
	    		int contentW,
	    		int contentH) {
	    	
	    	// Nothing is laid out until the tile has a non-zero size.
	    	if ((contentW != 0) && (contentH != 0)) {
	    		
	    		int controlX = 0;
	        	int controlY = 0;
	        	int controlW = contentW;
	        	int controlH = contentH;
	        	
	        	int roundRadiusX = Screen.ddpX(m_RoundedRadius);
	        	int roundRadiusY = Screen.ddpY(m_RoundedRadius);
	        	int innerGutterV = Screen.ddpY(m_InnerGutterY);
	        	
	    		// The selection label sits at the very bottom and may take at most a fifth of the
	    		// tile's height.
	    		m_SelectionLabel.measure(
	    				MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST),
	    				MeasureSpec.makeMeasureSpec(contentH / 5, MeasureSpec.AT_MOST));
	    		int selectH = m_SelectionLabel.getMeasuredHeight();
	    		int selectY = controlY + contentH - selectH;
	    		m_SelectionLabel.layout(controlX, selectY, controlX + contentW, selectY + selectH);
	    		
	    		// the background is a square as wide as the item
	    		controlH = controlW;
	    		m_BgLayer.measure(
	    				MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST),
	    				MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST));
	    		m_BgLayer.layout(controlX, controlY, controlX + contentW, controlY + contentW);

	        	// The title and icon are inset by the corner radius so they stay clear of the
	        	// rounded corners.
	        	controlX += roundRadiusX;
	        	controlW = Math.max(controlW - roundRadiusX * 2, 0);
	        	controlY += roundRadiusY;
	        	controlH = Math.max(controlH - roundRadiusY * 2, 0);
	        	
	    		m_TitleLabel.measure(
	    				MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.AT_MOST),
	    				MeasureSpec.makeMeasureSpec(controlH / 3, MeasureSpec.AT_MOST));
	    		int titleH = m_TitleLabel.getMeasuredHeight();
	    		// The title sits at the bottom of the inset square, at most a third of its height;
	    		// the height above it, less the gutter, goes to the icon.
	    		int titleY = controlY + controlH - titleH;
	    		m_TitleLabel.layout(controlX, titleY, controlX + controlW, titleY + titleH);
	    		
	    		controlH = Math.max(Math.max(controlH - titleH, 0) - innerGutterV, 0);
	    		
		    	// m_IconArea is set only the first time and keeps that size on later layouts.
		    	if (m_IconArea == null)
		    		m_IconArea = new Size(contentW, controlH);

	    		m_IconView.measure(
		    			MeasureSpec.UNSPECIFIED,
						MeasureSpec.UNSPECIFIED);
	    		Size iconSize = getIconSize(
	    				m_IconView.getMeasuredWidth(),
	    				m_IconView.getMeasuredHeight(),
	    				contentW,
	    				controlH);
	    		// The icon is centred in the area left above the title, after getIconSize fits it
	    		// within contentW × controlH.
	    		int iconX = controlX + (controlW - iconSize.Width) / 2;
	    		int iconY = controlY + (controlH - iconSize.Height) / 2;
	    		m_IconView.layout(
	    				iconX,
	    				iconY,
	    				iconX + iconSize.Width,
	    				iconY + iconSize.Height);
	    		
	        	loadIcon();
	    	}
	    }
		
		public boolean getChannelSelected() { return m_ChannelSelected; }
		/**
		 * The drawables change only when the value actually changes.
		 */
		public void setChannelSelected(boolean value) {
			if (m_ChannelSelected != value) {
				m_ChannelSelected = value;
				
				updateChannelSelected();
			}
		}
		
		/**
		 * With no channel, the tile shows neither a background nor the label, so padding slots in
		 * the last row look empty.
		 */
		protected void updateChannelSelected() {
			m_BgLayer.setBackgroundDrawable(m_Channel != null ?
					(m_ChannelSelected ?
							m_SelectedBg :
							m_NormalBg) :
						null);
			m_SelectionLabel.setVisibility((m_Channel != null && m_ChannelSelected ? VISIBLE : GONE));
		}
    }
    
    /**
     * Visible tiles are refreshed directly rather than through notifyDataSetChanged, so the list
     * keeps its rows and scroll position.
     */
    protected void toggleChannelSelection(Channel channel) {
		if (m_SelChannels.contains(channel)) {
			m_SelChannels.remove(channel);
		} else {
			m_SelChannels.add(channel);
		}
		
		updateChannelsSelection();
    }
	
	protected void updateChannelsSelection() {

		// Only rows currently attached as children are touched; rows off screen pick up the state
		// from m_SelChannels when getView rebinds them.
		for (int rowIdx = 0; rowIdx < m_ListView.getChildCount(); rowIdx++) {
	    	View rowView = m_ListView.getChildAt(rowIdx);

	    	ChannelLineListItemView channelLineView = null;
	    	
			try { if (rowView != null) channelLineView = (ChannelLineListItemView)rowView; } catch (Exception e) {}
			if (channelLineView != null)
			{
				ArrayList<ListItem.View> channelViews = channelLineView.getViews();
				for (ListItem.View channelView : channelViews) {

					ChannelListItemView channelListItemView = null;
	    			try { if (channelView != null) channelListItemView = (ChannelListItemView)channelView; } catch (Exception e) {}
	    			
	    			if (channelListItemView != null) {
						channelListItemView.setChannelSelected(
								m_SelChannels.contains(channelListItemView.getChannel()));
					}
				}
			}
		}
	}
    
    @Override
    protected void channelIconUpdated(Channel channel) {
    	super.channelIconUpdated(channel);
    	
		// Only tiles that hold this exact Channel object, compared by reference, are updated,
		// which reapplies the title, selection and layout.
		for (int rowIdx = 0; rowIdx < m_ListView.getChildCount(); rowIdx++) {
	    	View rowView = m_ListView.getChildAt(rowIdx);

	    	ChannelLineListItemView channelLineView = null;
	    	
			try { if (rowView != null) channelLineView = (ChannelLineListItemView)rowView; } catch (Exception e) {}
			if (channelLineView != null)
			{
				ArrayList<ListItem.View> channelViews = channelLineView.getViews();
				for (ListItem.View channelView : channelViews) {

					ChannelListItemView channelListItemView = null;
	    			try { if (channelView != null) channelListItemView = (ChannelListItemView)channelView; } catch (Exception e) {}
	    			
	    			Channel curChannel = (channelListItemView != null ?
	    					channelListItemView.getChannel() :
	    						null);
	    			
	    			if (curChannel == channel) {
	    				channelListItemView.update();
	    			}
				}
			}
		}
    }
    
    /**
     * Does nothing if a scan is already running.
     */
    protected void startStrengths() {
    	if (m_SignalStrengthsThread == null) {
    		m_SignalStrengthsThread = new StrengthsThread(
    				new NewStrengths(),
    				m_Device,
    				m_AllChannels,
    				false);
    		m_SignalStrengthsThread.start();
    	}
    }
    
    protected void stopStrengths() {
    	if (m_SignalStrengthsThread != null) {
    		// The reference is dropped after exit so a later startStrengths creates a fresh
    		// thread.
    		m_SignalStrengthsThread.exit();
    		m_SignalStrengthsThread = null;
    	}
    }
    
    /**
     * A channel is added only when its strength is above zero, it is not already listed, and
     * m_AllChannels knows its guid. Channels are never removed, even if their strength later
     * drops. For example, the map {A:3, B:0} with an empty list adds only A.
     */
    protected void updatedSignalStrengths(LsDvrs.LsDvr.ChannelsSignalMap strengths) {
    	boolean changed = false;
    	for (Map.Entry<String, Integer> entry : strengths.entrySet()) {
    		
    		if ((entry.getValue() > 0) && (m_Channels.channelWithGuid(entry.getKey()) == null)) {

    			Channel chan = m_AllChannels.channelWithGuid(entry.getKey());
    			if (chan != null) {
    				changed = true;
    				m_Channels.add(chan);
    			}
    		}
    	}
    	// Layout is redone because the row count changed, and on larger screens the list height
    	// depends on it.
    	if (changed) {
    		// update the list adapter
    		m_ListAdapter.notifyDataSetChanged();
    		doLayout();
    	}
    	
    	// A map marked finished ends the scan and clears the scanning message.
    	if (strengths.finished()) {
    		hideProgress();
    		stopStrengths();
    	}
    }

    protected class NewStrengths
    		extends Strengths {

    	protected LsDvrs.LsDvr.ChannelsSignalMap m_Strengths;
    	
		@Override
		public void setStrengths(LsDvrs.LsDvr.ChannelsSignalMap signals) {
			// Keeps only the latest map. run() on the UI thread reads whatever map is current when
			// it executes; a null is not kept.
			if (signals != null) {
				m_Strengths = signals;
				Utils.runOnUiThread(SettingsLsDvrStep4CustomizeChannels2Panel.this, this);
			}
		}

		@Override
		public void run() {
			updatedSignalStrengths(m_Strengths);
		}
    }
    
    /**
     * Each field is read in its own try block, so a key that fails to parse leaves just that field
     * null while the others still load.
     */
    protected static class LsDvrAuthentication {
    	protected String m_Id;
    	protected String m_ZipCode;
    	protected String m_User;
    	protected String m_Token;
    	protected String m_Secret;
    	
    	LsDvrAuthentication(JSONObject json) {
    		try { m_Id = Utils.jsonString(json, "lsdvr_device_id"); } catch (Exception e) {}
    		try { m_ZipCode = Utils.jsonString(json, "zipcode"); } catch (Exception e) {}
    		try { m_User = Utils.jsonString(json, "user_guid"); } catch (Exception e) {}
    		try { m_Token = Utils.jsonString(json, "oauth_token"); } catch (Exception e) {}
    		try { m_Secret = Utils.jsonString(json, "oauth_token_secret"); } catch (Exception e) {}
    	}
    	
    	public String id() { return m_Id; }
    	public String zipCode() { return m_ZipCode; }
    	public String user() { return m_User; }
    	/**
    	 * Only token and secret are read in this panel, by channelsSaved.
    	 */
    	public String token() { return m_Token; }
    	public String secret() { return m_Secret; }
    }
	
    /**
     * Refreshes the device list off the UI thread; onPostExecute runs on the UI thread and picks
     * the next step.
     */
    protected class LoadLSDVRs extends AsyncTask<Void, Void, Void> {
    	
    	LsDvrDevices m_Devices = new LsDvrDevices();
    	
    	@Override
    	protected void onPreExecute() {
    		
    		showProgress("Checking LsDvr registered");
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		m_Devices.update();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		
    		// A device missing from the refreshed list is registered first, which can supply
    		// authentication. Otherwise channels are saved with null, so channelsSaved skips
    		// setAuthentication.
    		if (m_Devices.find(m_Device.getId()) == null) {
    			registerDevice();
    		} else {
    			saveChannels(null);
    		}
    	}
	}
}
