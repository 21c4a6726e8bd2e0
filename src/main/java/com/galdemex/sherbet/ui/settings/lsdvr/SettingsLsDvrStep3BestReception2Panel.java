/*
 * Shows a wizard step in which a grid of channels shows live signal-strength indicators while the
 * antenna is repositioned, then moves on to the next step when Next is pressed. The adapter groups
 * the channel list into rows of m_ListColCount cells, and each measure pass recomputes that count
 * from the available width. activate starts a StrengthsThread whose results arrive through
 * ShowStrengths, are moved onto the UI thread and are applied to the row views currently attached
 * to the list. onNext stops that thread before pushing the next panel. On tablets the list is
 * sized to the free height; on phones it is sized to hold every row and the panel scrolls.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.LsDvrs;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

@SuppressLint("UseSparseArrays") public class SettingsLsDvrStep3BestReception2Panel extends SettingsLsDvrScrollBasePanel {

    protected TextView m_TitleLabel = null;
    protected TextView m_TextLabel = null;
    protected ListView m_ListView = null;
    protected Button m_NextButton = null;

    /**
     * Stays 0 until the first measure pass, so until then the adapter reports no rows and getItem
     * indexes from 0.
     */
    protected int m_ListColCount = 0;
    protected Channels m_Channels = null;
    protected  SettingsLsDvrBasePanel.StrengthsThread m_SignalStrengthsThread = null;

    protected BaseAdapter m_ListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
          int count = m_Channels.size();
          // Ceiling division of channels by columns: 11 channels in 4 columns gives 2 + 1 = 3
          // rows. With 0 columns the count is 0, which also avoids dividing by zero.
          return m_ListColCount > 0 ? count / m_ListColCount + (count % m_ListColCount > 0 ? 1 : 0) : 0;
        }
        @Override
        public Object getItem(int position) {
          Channel content = null;
          // A row's item is the first channel of that row; rows past the end of the list yield
          // null.
          int itemIdx = position * m_ListColCount;
          try { if (itemIdx >= 0 && itemIdx < m_Channels.size()) { content = (Channel) m_Channels.get(itemIdx); } } catch (Exception exception) { }
          return content;
        }
        @Override
        public long getItemId(int position) { return (position); }
        @Override
        public int getViewTypeCount() { return (1); }
        @Override
        public int getItemViewType(int position) { return (0); }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          ChannelLineListItemView line = null;
          // A recycled view is reused only when it is a ChannelLineListItemView; a fresh row is
          // built only when no view is passed in.
          try { line = convertView != null && convertView instanceof ChannelLineListItemView ? (ChannelLineListItemView) convertView : null; } catch (Exception exception) { }
          if (convertView == null) {
            line = new ChannelLineListItemView(getContext());
            line.create();
          }
          if (line != null) {
            // The cell count is set before getViews is read, so the row holds one cell per column.
            line.setItemsCount(m_ListColCount);
            ArrayList<ListItem.View> views = line.getViews();
            for (int viewIdx = 0; viewIdx < views.size(); ++viewIdx) {
              Channel content = null;
              // Flattens row and cell into a channel index: row 2, cell 1 with 4 columns gives
              // index 9. Cells past the last channel get null, which leaves a partial last row.
              int contentIndex = m_ListColCount * position + viewIdx;
              if (contentIndex >= 0 && contentIndex < m_Channels.size()) {
                content = m_Channels.get(contentIndex);
              }
              ListItem.View view = views.get(viewIdx);
              view.apply(content);
              ChannelListItemView channelView = null;
              try { channelView = view != null && view instanceof ChannelListItemView ? (ChannelListItemView) view : null; } catch (Exception exception) { }
              if (channelView != null) {
                // Strength is reset on every bind so a recycled cell does not keep the previous
                // channel's reading until the next update arrives.
                channelView.setSignalStrength(0);
              }
            }
          }
          return (line);
        }
    };

    public SettingsLsDvrStep3BestReception2Panel(Context context) { super(context); create(); }
    public SettingsLsDvrStep3BestReception2Panel(Channels channels, Context context) { super(context); m_Channels = channels; create(); }

    protected void create() {

        m_TitleLabel = Utils.createLabel(m_ContentView, "Getting Best Reception 2", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);
        m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
        m_TextLabel.setText("Adjust the position of your Antenna to get the best reception for your favorite channels. Green is best!");
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdapter);
        m_ContentView.addView(m_ListView);
        m_NextButton = Utils.createButton(m_ContentView, "Next", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
        m_NextButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { onNext();  } });

    }

    /**
     * Polling starts only after the base activation; startStrengths does nothing if a thread is
     * already running.
     */
    public void activate() {
      super.activate();
      startStrengths();
    }

    protected void doLayout(int w, int h) {

      super.doLayout(w, h);

    }

    /**
     * Phones get the base scroll view; tablets get none and rely on the list's own sizing.
     */
    protected ScrollView createScrollView() { return Screen.isPhone() ? super.createScrollView() : null; }

    /**
     * Measures and/or positions every child in a single top-to-bottom walk, depending on the two
     * flags. It returns the total content height, including the bottom gutter.
     */
    protected int measureContentView(int contentWidth, int contentHeight, boolean doMeasure, boolean doLayout) {

      final int Gutter0x = Screen.ddpX(m_OuterGutterL), Gutter0xr = Screen.ddpX(m_OuterGutterL + m_OuterGutterR);
      final int Gutter0y = Screen.ddpY(m_OuterGutterT);
      final int Gutter0yb = Screen.ddpY(m_OuterGutterB);
      final int GutterVy = Screen.ddpY(m_InnerGutterV);
      final int BtnHeight = Screen.ddpY(m_ButtonHeight);

      int startDivY= 0;

      final int wAll = Math.max(contentWidth - Gutter0xr, 0);
      int xControl = Gutter0x;
      int yControl = startDivY + Gutter0y, wControl = wAll, hControl = 0;

      if (doMeasure) { int wSpec = MeasureSpec.makeMeasureSpec(wControl, MeasureSpec.AT_MOST), hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED); m_TitleLabel.measure(wSpec, hSpec); }
      wControl = m_TitleLabel.getMeasuredWidth(); hControl = m_TitleLabel.getMeasuredHeight();
      if (doLayout) { m_TitleLabel.layout(xControl, yControl, xControl + wControl, yControl + hControl); }
      yControl += hControl;

      if (doMeasure) { int wSpec = MeasureSpec.makeMeasureSpec(wAll, MeasureSpec.AT_MOST), hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED); m_TextLabel.measure(wSpec, hSpec); }
      wControl = m_TextLabel.getMeasuredWidth(); hControl = m_TextLabel.getMeasuredHeight();
      if (doLayout) { m_TextLabel.layout(xControl, yControl, xControl + wControl, yControl + hControl); }
      yControl += hControl;

      // Leaves four inner gutters between the description and the grid.
      yControl += GutterVy * 4;

      final int prevListColCount = m_ListColCount;
      // When the column count changes on an activated panel, the adapter is notified so the rows
      // regroup for the new width.
      m_ListColCount = evalListColCount(wAll);
      if (prevListColCount != m_ListColCount && m_Activated) { m_ListAdapter.notifyDataSetChanged(); }
      // One row is one cell's content height plus the row's vertical outer gutter above and below.
      final int colHeight = Screen.ddpY(ChannelListItemView.ContentHeight()) + Screen.ddpY(ChannelLineListItemView.OuterGutterY()) * 2;
      int rowCount = 0;
      if (Screen.isPhone()) {
        rowCount = m_ListAdapter.getCount();
        // On phones every row is shown, with one pixel added per gap between rows: 3 rows of 150
        // give 452.
        hControl = colHeight * rowCount + Math.max(rowCount - 1, 0);
      }
      else {
        // Tablets give the list whatever height remains above the button and its two gutters.
        final int allHeight = Math.max(contentHeight - Gutter0yb - BtnHeight - GutterVy * 2 - yControl, 0);
        // Shows at least one row when rows have height, capped at the number of rows: 500 free
        // over 150 per row gives 3, or 2 if only two rows exist.
        rowCount = Math.min(colHeight > 0 ? Math.max(allHeight / colHeight, 1) : 0, m_ListAdapter.getCount());
        hControl = colHeight * rowCount + Math.max(rowCount - 1, 0);
      }
      wControl = wAll;
      if (doMeasure) { int wSpec = MeasureSpec.makeMeasureSpec(wControl, MeasureSpec.AT_MOST), hSpec = MeasureSpec.makeMeasureSpec(hControl, MeasureSpec.AT_MOST); m_ListView.measure(wSpec, hSpec); }
      if (doLayout) { m_ListView.layout(xControl, yControl, xControl + wControl, yControl + hControl); }
      yControl += hControl;

      yControl += GutterVy * 2;

      // The Next button is three button-heights wide and right-aligned within the content width.
      wControl = BtnHeight * 3;
      xControl = Gutter0x + wAll - wControl;
      if (doMeasure) { m_NextButton.measure(MeasureSpec.makeMeasureSpec(wControl, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(BtnHeight, MeasureSpec.EXACTLY)); }
      if (doLayout) { m_NextButton.layout(xControl, yControl, xControl + wControl, yControl + BtnHeight); }
      yControl += BtnHeight;

      yControl += Gutter0yb;

      return yControl;

    }

    /**
     * Stops the strength thread first so readings no longer target this panel once the next one is
     * shown.
     */
    protected void onNext() {
      stopStrengths();
      pushContentPanel(new SettingsLsDvrStep4CustomizeChannels2Panel(getContext()));
    }

    /**
     * Counts how many cells fit in a row, capped at the number of channels.
     */
    protected int evalListColCount(int contentW) {
      int count = 0;
      final int width = Screen.ddpX(ChannelListItemView.ContentWidth()), spacing = Screen.ddpX(ChannelLineListItemView.InnerGutterX()), gutter = Screen.ddpX(ChannelLineListItemView.OuterGutterX());
      // n cells need n*width + (n-1)*spacing pixels, so one spacing is added before dividing. For
      // example, 300 wide with width 65 and spacing 5 gives 305 / 70 = 4 columns.
      if (width + spacing > 0) { count = Math.max(contentW - gutter * 2 + spacing, 0) / (width + spacing); }
      count = Math.min(m_Channels.size(), count);
      return count;
    }

    /**
     * Touches only the row views currently attached to the list; rows bound later start at 0 in
     * getView. A channel with no entry in the map, or a cell with no channel, shows strength 0.
     */
    protected void updateSignalStrengths(Map<String, Integer> list) {
      int childCount = m_ListView.getChildCount();
      for (int childIdx = 0; childIdx < childCount; ++childIdx) {
        View childView = m_ListView.getChildAt(childIdx);
        ChannelLineListItemView lineView = null;
        try { lineView = childView != null && childView instanceof ChannelLineListItemView ? (ChannelLineListItemView) childView : null; } catch (Exception exception) { }
        if (lineView != null) {
          ArrayList<ListItem.View> views = lineView.getViews();
          for (int viewIdx = 0; viewIdx < views.size(); ++viewIdx) {
            ListItem.View itemView = views.get(viewIdx);
            ChannelListItemView view = null;
            try { view = itemView != null && itemView instanceof ChannelListItemView ? (ChannelListItemView) itemView : null; } catch (Exception exception) { }
            if (view != null) {
              Integer strength = null;
              // Readings are matched by the channel's guid.
              if (view.getChannel() != null) { strength = list.get(view.getChannel().guid()); }
              view.setSignalStrength(strength != null ? strength : 0);
            }
          }
        }
      }
    }

    /**
     * Refreshes only visible cells whose channel is the same object as the updated one; a
     * reference comparison, not an equality check.
     */
    protected void channelIconUpdated(Channel channel) {
      super.channelIconUpdated(channel);
      int childCount = m_ListView.getChildCount();
      for (int childIdx = 0; childIdx < childCount; ++childIdx) {
        View childView = m_ListView.getChildAt(childIdx);
        ChannelLineListItemView lineView = null;
        try { lineView = childView != null && childView instanceof ChannelLineListItemView ? (ChannelLineListItemView) childView : null; } catch (Exception exception) { }
        if (lineView != null) {
          ArrayList<ListItem.View> views = lineView.getViews();
          for (int viewIdx = 0; viewIdx < views.size(); ++viewIdx) {
            ListItem.View itemView = views.get(viewIdx);
            ChannelListItemView view = null;
            try { view = itemView != null && itemView instanceof ChannelListItemView ? (ChannelListItemView) itemView : null; } catch (Exception exception) { }
            Channel itemChannel = view != null ? view.getChannel() : null;
            if (itemChannel == channel) {
              view.update();
            }
          }
        }
      }
    }

    protected void startStrengths() {
      if (m_SignalStrengthsThread == null) {
        // A new thread is created only when none is held, so repeated activate calls do not start
        // duplicates.
        m_SignalStrengthsThread = new SettingsLsDvrBasePanel.StrengthsThread(new ShowStrengths(), m_Device, m_Channels, true);
        m_SignalStrengthsThread.start();
      }
    }

    protected void stopStrengths() {
      if (m_SignalStrengthsThread != null) {
        m_SignalStrengthsThread.exit();
        // Clearing the reference lets a later startStrengths create a fresh thread.
        m_SignalStrengthsThread = null;
      }
    }

    protected class ShowStrengths extends SettingsLsDvrBasePanel.Strengths {

      protected Map<String, Integer> m_Strengths;

      /**
       * Null maps are ignored. The map is stored and this object is queued on the UI thread, so
       * views are only changed there; run applies whatever map was stored last.
       */
      public void setStrengths(LsDvrs.LsDvr.ChannelsSignalMap strengths) { if (strengths != null) { m_Strengths = strengths; Utils.runOnUiThread(SettingsLsDvrStep3BestReception2Panel.this, this); } }
      public void run() { updateSignalStrengths(m_Strengths); }

    }

    /**
     * Row view configured with no horizontal outer gutter, 5 vertically and 5 between cells; these
     * values are also used in the panel's own row and column arithmetic.
     */
    protected static class ChannelLineListItemView extends ListItem.LineView {

      public static int OuterGutterX() { return 0 ; }
      public static int OuterGutterY() { return 5 ; }
      public static int InnerGutterX() { return 5 ; }
      /**
       * A row's height is the cell height plus the vertical outer gutter on both sides.
       */
      public static int ContentHeight() { return ChannelListItemView.ContentHeight() + OuterGutterY() * 2; }

      public ChannelLineListItemView(Context context) { super(context); m_InnerGutterX = InnerGutterX(); m_OuterGutterY = OuterGutterY(); m_OuterGutterX = OuterGutterX(); }

      @Override
      public ListItem.View createListItemView() {
        return new ChannelListItemView(getContext());
      }

    }

    protected static class ChannelListItemView extends ListItem.View {

      public static int[] SignalStrengthIndicators = { R.drawable.lsdvr_network_indicator_0, R.drawable.lsdvr_network_indicator_1, R.drawable.lsdvr_network_indicator_2, R.drawable.lsdvr_network_indicator_3, R.drawable.lsdvr_network_indicator_4, R.drawable.lsdvr_network_indicator_5 };
      /**
       * Five thresholds select among six images, so the computed index is always between 0 and 5.
       */
      public static int[] SignalStrengthLevels = { 18, 25, 51, 67, 84 };

      public ImageView m_SignalStrengthView = null;
      public ImageView m_IconView = null;
      public TextView m_TitleLabel = null;

      public Channel m_Channel = null;
      /**
       * Starts at -1 so the first setSignalStrength call, even with 0, triggers an indicator
       * update.
       */
      public int m_SignalStrength = -1;
      /**
       * Starts at 0, which no Android resource id equals, so the first computed indicator is
       * always applied.
       */
      public int m_SignalStrengthIndicatorId = 0;

      public int m_ContentWidth = ContentWidth(), m_ContentHeight = ContentHeight();
      public int m_OuterGutterX = 0, m_OuterGutterY = 0; // per side
      public int m_InnerGutterY = 2;

      public static int ContentWidth() { return (Screen.isTablet() ? 130 : 65); }
      public static int ContentHeight() { return (Screen.isTablet() ? 260 : 130); }

      public ChannelListItemView(Context context) { super(context); m_OuterGutterX = 0; }

      public Channel getChannel() { return m_Channel; }

      public void create() {

        super.create();

        m_SignalStrengthView = Utils.createImageView(this);
        m_IconView = Utils.createImageView(this);
        m_TitleLabel = Utils.createLabel(this, "", ((Screen.isTablet() ? 20 : 17)), 0xfff0f0f0, Font.Style.Regular);
        m_TitleLabel.setGravity(Gravity.CENTER);

      }

      public void apply(Object contentItem) {
        super.apply(contentItem);
        // Anything other than a Channel leaves the cell empty.
        try { m_Channel = m_ContentItem != null && m_ContentItem instanceof Channel ? (Channel) m_ContentItem : null ; } catch (Exception ex) { m_Channel = null; }
        update();
      }

      public void update() {
        m_IconView.setImageBitmap(m_Channel != null ? m_Channel.icon() : null);
        m_TitleLabel.setText(m_Channel != null ? m_Channel.title() : null);
        // Empty cells, such as the gaps in a partial last row, hide the indicator.
        m_SignalStrengthView.setVisibility(m_Channel != null ? View.VISIBLE : View.GONE);
        doLayout();
      }

      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Screen.ddpX(m_ContentWidth), height = Screen.ddpY(m_ContentHeight);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec), parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The cell takes its fixed content size but grows to the size offered by the parent spec
        // when that is larger.
        setMeasuredDimension(Math.max(width, parentWidth), Math.max(height, parentHeight));
      }

      protected void doLayout(int width, int height) {

        // Stacks the cell from both ends: the indicator at the top, the title at the bottom, and
        // the icon in the space left between them.
        final int width0x = Screen.ddpX(m_OuterGutterX); final int width0y = Screen.ddpY(m_OuterGutterY); final int heightY = Screen.ddpY(m_InnerGutterY);
        int contentX = width0x, contentY = width0y, contentW = Math.max(width - width0x * 2, 0), contentH = Math.max(height - width0y * 2, 0);

        int networkW = 0, networkH = 0;
        m_SignalStrengthView.measure(0, 0);
        final int networkImageW = m_SignalStrengthView.getMeasuredWidth(), networkImageH = m_SignalStrengthView.getMeasuredHeight();
        networkW = networkImageW; networkH = networkImageH;
        int networkMaxW = contentW, networkMaxH = contentH / 2;
        // Both checks shrink while keeping the aspect ratio: a 100x40 image with a 60 width limit
        // becomes 60x24, and a 20 height limit then makes it 50x20.
        if (networkMaxW < networkW) { networkW = networkMaxW; networkH = networkImageW > 0 ? (networkMaxW * networkImageH) / networkImageW : 0; }
        if (networkMaxH < networkH) { networkH = networkMaxH; networkW = networkImageH > 0 ? (networkMaxH * networkImageW) / networkImageH : 0; }
        int networkX = contentX + (contentW - networkW) / 2;
        m_SignalStrengthView.layout(networkX, contentY, networkX + networkW, contentY + networkH);
        contentY += networkH;
        contentH = Math.max(contentH - networkH, 0);
        contentY += heightY;
        contentH = Math.max(contentH - heightY, 0);

        int titleW = contentW, titleH = 0;
        // The title may use at most a third of the height left under the indicator.
        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentH / 3, MeasureSpec.AT_MOST));
        titleH = m_TitleLabel.getMeasuredHeight();
        int titleX = contentX, titleY = contentY + contentH - titleH;
        m_TitleLabel.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        contentH = Math.max(contentH - titleH, 0);
        // Reserves a gap between the title and the icon.
        contentH = Math.max(contentH - heightY, 0);

        int iconW = 0, iconH = 0;
        m_IconView.measure(0, 0);
        final int iconImageW = m_IconView.getMeasuredWidth(), iconImageH = m_IconView.getMeasuredHeight();
        // The icon starts at 1.5 times the cell width and shrinks only for height: for a 100-wide
        // cell, a 200x100 image becomes 150x75, or 120x60 if 60 is the height left. Because it is
        // centred, it can extend past the cell's sides.
        int iconMaxW = width * 3 / 2, iconMaxH = contentH;
        // icon is scaled to the wrap width first, then shrunk to fit the remaining height
        iconW = iconMaxW; iconH = iconImageW > 0 ? (iconMaxW * iconImageH) / iconImageW : 0;
        if (iconMaxH < iconH) { iconH = iconMaxH; iconW = iconImageH > 0 ? (iconMaxH * iconImageW) / iconImageH : 0; }
        // Bottom-aligned just above the gap over the title.
        int iconX = contentX + (contentW - iconW) / 2, iconY = contentY + contentH - iconH;
        m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);

      }

      public int getSignalStrength() { return (m_SignalStrength); }
      /**
       * Ignores repeats so unchanged readings do not reload the image.
       */
      public void setSignalStrength(int strength) { if (m_SignalStrength != strength) { m_SignalStrength = strength; updateSignalStrength(); } }

      protected void updateSignalStrength() {
        int SignalStrengthIndicatorId = getSignalStrengthIndicatorId(m_SignalStrength);
        if (m_SignalStrengthIndicatorId != SignalStrengthIndicatorId) {
          m_SignalStrengthIndicatorId = SignalStrengthIndicatorId;
          m_SignalStrengthView.setImageResource(m_SignalStrengthIndicatorId);
        }
      }

      /**
       * The index counts the thresholds met: 60 passes 18, 25 and 51, giving index 3. 0 gives
       * index 0, and 84 or more gives index 5.
       */
      protected static int getSignalStrengthIndicatorId(int strength) { int s = 0; for (int level : SignalStrengthLevels) { if (strength >= level) { ++s; } } return (SignalStrengthIndicators[s]); }

    }

}
