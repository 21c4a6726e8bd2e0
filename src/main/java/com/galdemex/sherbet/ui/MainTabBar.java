/*
 * Builds the main navigation bar: four text tabs with gradient-shaded labels, a multicolour band
 * along the top edge and, on phones only, a bitrate control on the right. activate registers
 * listeners on the data singleton and, on phones, the player singleton; deactivate removes them
 * under the same conditions, so the two calls must be paired. Data events show or hide tabs
 * through the enable methods, which request a layout only when a tab's visibility actually
 * changes. doLayout then places visible tabs left to right, shrinking padding when space is tight,
 * and player callbacks are re-posted to the UI thread before they touch the bitrate control.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.BitrateControl;
import com.galdemex.sherbet.ui.watchlist.WatchlistCategories;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

import java.util.ArrayList;

public class MainTabBar extends ContentBar
{
  @Override
  public void activate()
  {
    super.activate();

    SherbetData.getInstance().addListener(m_SherbetDataListener);
    // The player listener is added only if a player instance exists at this moment; deactivate
    // checks the same condition again before removing it.
    if (Screen.isPhone() && SherbetPlayerControl.getInstance() != null) SherbetPlayerControl.getInstance().addListener(m_MovePlayerListener);

    // Refreshes tab visibility at once, because data events that fired while the bar was inactive
    // were not heard.
    enableGuideButton();
    enableWatchlistButton();
    enableMoviesButton();
  }

  @Override
  public void deactivate()
  {
    super.deactivate();

    SherbetData.getInstance().removeListener(m_SherbetDataListener);
    if (Screen.isPhone() && SherbetPlayerControl.getInstance() != null) SherbetPlayerControl.getInstance().removeListener(m_MovePlayerListener);
  }

  @Override
  protected void doLayout(int width, int height)
  {
    // Compute text bounds
    int textBounds = 0;
    // Only VISIBLE tabs count; the enable methods hide tabs with INVISIBLE, which is treated the
    // same as GONE here.
    int visibleTabs = 0;
    for (TabButton tabBtn : m_TabButtons)
    {
      if (tabBtn.getVisibility() == View.VISIBLE)
      {
        textBounds += tabBtn.getTextWidth();
        visibleTabs++;
      }
    }

    // Adjust gutter and padding
    int outerGutterX = OuterGutterX;
    int buttonPaddingX = Screen.ddpX(ButtonPaddingX);
    // Padding is squeezed only when the text fits but the full padding does not. With ddpX(15) =
    // 15, width 400, four tabs and 300 px of text, full spacing needs 300 + 10 + 120 = 430, so
    // center = 100 / 8 = 12: the gutter drops to 0 and each side gets 12. OuterGutterX is used
    // unscaled, and the integer division leaves remainder pixels unused. If the text alone is
    // wider than the bar, nothing changes.
    if (visibleTabs > 0 && textBounds < width && width < textBounds + 2 * OuterGutterX + 2 * buttonPaddingX * visibleTabs)
    {
      int center = (width - textBounds) / (2 * visibleTabs);
      outerGutterX = 0;
      buttonPaddingX = center;
    }

    int x = 0;
    x += outerGutterX;

    // layout tab buttons
    for (TabButton tabBtn : m_TabButtons)
    {
      // Tabs that are not visible get a zero-size rectangle, so they take no room and the
      // following tabs close the gap.
      if (tabBtn.getVisibility() == View.VISIBLE)
      {
        int w = tabBtn.getTextWidth() + buttonPaddingX * 2;
        tabBtn.layout(x, 0, x + w, height);
        x += w;
      }
      else
      {
        // Hide it
        tabBtn.layout(0, 0, 0, 0);
      }
    }

    // layout band view
    x += buttonPaddingX;
    int bandHeight = Screen.ddpX(2);
    // The band runs from the left edge to the end of the last tab, plus two more paddings and a
    // gutter. Its gradient ends in BackgroundColor, so it fades into the bar.
    m_BandView.layout(0, 0, x + buttonPaddingX + outerGutterX, bandHeight);

    // layout player control
    if (m_PlayerBitrate != null)
    {
      // A measure spec of 0 is UNSPECIFIED, so the control reports its natural size. It is then
      // right-aligned with a 20 ddp margin and centred vertically.
      m_PlayerBitrate.measure(0, 0);
      int childW = m_PlayerBitrate.getMeasuredWidth();
      int childH = m_PlayerBitrate.getMeasuredHeight();
      int marginX = 20;
      int playerX = width - Screen.ddpX(marginX) - childW;
      int playerY = (height - childH) / 2;
      m_PlayerBitrate.layout(playerX, playerY, playerX + childW, playerY + childH);
    }
  }

  @Override
  public void onOrientationChanged()
  {
    super.onOrientationChanged();
    // Rotating the device shows or hides the bitrate control.
    updatePlayerBitrateDisplay();
  }

  @Override
  public void onShrunkChanged()
  {
    super.onShrunkChanged();

    // Leaving the shrunk state restores black at once, while the dark grey is applied only after
    // shrinking finishes.
    if (Screen.isPhone() && !m_Shrunk)
    {
      // restore default background
      setBackgroundColor(BackgroundColor);
    }
  }

  @Override
  public void onShrunkFinished()
  {
    if (Screen.isPhone() && m_Shrunk)
    {
      // dark grey background while shrunk
      setBackgroundColor(0xff181818);
    }
  }

  /**
   * Returning true claims every touch that reaches the bar itself, so the touch is not passed on
   * to parent views.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Consume the event
    return true;
  }

  protected void updatePlayerBitrateContent()
  {
    if (m_PlayerBitrate != null)
    {
      SherbetPlayerControl player = SherbetPlayerControl.getInstance();
      // This path only ever turns the control on. Turning it off happens in enablePlayerBitrate.
      m_PlayerBitrate.setBitrates(player.getBitrate(), player.getMaxAvailBitrate());
      if (!m_PlayerBitrate.getEnabled() && SherbetPlayerControl.getInstance().isStreaming()) m_PlayerBitrate.setEnabled(true);
    }
  }

  protected void updatePlayerBitrateDisplay()
  {
    if (m_PlayerBitrate != null)
    {
      // GONE rather than INVISIBLE, so in portrait the control takes no space.
      m_PlayerBitrate.setVisibility(getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Constants
  // //////////////////////////////////////////////////////////////////////////
  public static final int ContentHeightTablet = 52;
  public static final int ContentHeightPhone = 42;
  /**
   * Fixed once, when the class loads, from the device type.
   */
  public static final int FontSize = Screen.isTablet() ? 18 : 16;
  public static final int BackgroundColor = 0xff000000;

  public static final int OuterGutterX = 5;
  public static final int ButtonPaddingX = 15;
  public static int ContentHeight()
  {
    return Screen.isTablet() ? ContentHeightTablet : ContentHeightPhone;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Construction
  // //////////////////////////////////////////////////////////////////////////

  public MainTabBar(Context context)
  {
    super(context);

    setBackgroundColor(BackgroundColor);

    m_BandView = new ImageView(context);

    // Gradient band along the top edge of the bar
    int[] widthColors = { 0xff129CE9, 0xff6DF1EB, 0xffE7F403, 0xffFAA617, 0xffFD5ABA, 0xffFB2456, 0xff707070, BackgroundColor };
    Drawable bar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, widthColors);
    m_BandView.setImageDrawable(bar);

    addView(m_BandView);

    // Construct tab buttons
    m_TabButtons = new ArrayList<TabButton>();
    // Each id must be nonzero, because getSelectedTabButtonId returns 0 to mean that no tab is
    // selected.
    createTabButton(1, "GUIDE", Utils.scheduleGradientColors());
    createTabButton(2, "WATCHLIST", Utils.recordingGradientColors());
    createTabButton(3, "MOVIES", Utils.vodGradientColors());
    createTabButton(4, "SEARCH", Utils.searchGradientColors());

    if (Screen.isPhone())
    {
      // The control starts disabled and stays so until the player reports that it is streaming.
      m_PlayerBitrate = new BitrateControl(context);
      m_PlayerBitrate.setContentHAlignment(BitrateControl.ContentHAlignment.Right);
      m_PlayerBitrate.setEnabled(false);

      addView(m_PlayerBitrate);

      updatePlayerBitrateDisplay();
    }
  }

  protected class TabButton extends ViewGroup
  {
    public TabButton(Context context, int id, String title, int[] gradientColors)
    {
      super(context);

      // The id is how getTabButton, the selection methods and the shared click listener tell the
      // tabs apart.
      setId(id);

      // Save text
      m_Text = title;

      // Create text view
      m_TextView = new TextView(getContext());
      m_TextView.setTypeface(Font.create(Font.Style.Black));
      m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(FontSize));
      m_TextView.setTextColor(0xffffffff);
      m_TextView.setPadding(0, 0, 0, 0);

      // The text is set before measuring, so the cached size reflects the title.
      updateTextViewContent();

      addView(m_TextView);

      // Measure
      m_TextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      m_TextWidth = m_TextView.getMeasuredWidth();
      m_TextHeight = m_TextView.getMeasuredHeight();

      // Apply gradient shader
      Shader shader = new LinearGradient(0, 0, m_TextWidth, 0, gradientColors, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
      m_TextView.getPaint().setShader(shader);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
      int width = r - l;
      int height = b - t;

      // Place text in middle
      int x = (width - m_TextWidth) / 2;
      int y = (height - m_TextHeight) / 2;
      m_TextView.layout(x, y, x + m_TextWidth, y + m_TextHeight);
    }

    public int getTextWidth()
    {
      return m_TextWidth;
    }

    public boolean getSelected()
    {
      return m_Selected;
    }

    @Override
    public void setSelected(boolean selected)
    {
      // The text is reset only on an actual change, which avoids needless relayouts.
      if (m_Selected != selected)
      {
        m_Selected = selected;
        updateTextViewContent();
      }
    }

    protected void updateTextViewContent()
    {
      // The selected tab shows its whole title underlined.
      if (m_Selected)
      {
        SpannableString text = new SpannableString(m_Text);
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        m_TextView.setText(text);
      }
      else
      {
        m_TextView.setText(m_Text);
      }
    }

    protected String m_Text = null;
    protected TextView m_TextView = null;
    protected int m_TextWidth = 0;
    protected int m_TextHeight = 0;
    protected boolean m_Selected = false;

  } // class TabButton

  protected void enableGuideButton()
  {
    // Show 'Guide' tab if channels exist
    TabButton guideBtn = getTabButton(1);
    if (guideBtn != null)
    {
      // Hidden with INVISIBLE, and layout is requested only when the state flips, so repeated data
      // events cost nothing.
      int newVisibility = SherbetData.getInstance().hasChannels() ? View.VISIBLE : View.INVISIBLE;
      if (guideBtn.getVisibility() != newVisibility)
      {
        guideBtn.setVisibility(newVisibility);
        requestLayout();
      }
    }
  }

  protected void enableWatchlistButton()
  {
    TabButton wishlistBtn = getTabButton(2);
    if (wishlistBtn != null)
    {
      // Visibility follows the availability of watchlist categories, using the same only-on-change
      // rule as the other tabs.
      int newVisibility = WatchlistCategories.CategoriesAvailable() ? View.VISIBLE : View.INVISIBLE;
      if (wishlistBtn.getVisibility() != newVisibility)
      {
        wishlistBtn.setVisibility(newVisibility);
        requestLayout();
      }
    }
  }

  protected void enableMoviesButton()
  {
    // Show 'Movies' tab if on-demand content exists
    TabButton moviesBtn = getTabButton(3);
    if (moviesBtn != null)
    {
      int newVisibility = SherbetData.getInstance().hasOndemand() ? View.VISIBLE : View.INVISIBLE;
      if (moviesBtn.getVisibility() != newVisibility)
      {
        moviesBtn.setVisibility(newVisibility);
        requestLayout();
      }
    }
  }

  protected void enablePlayerBitrate()
  {
    if (m_PlayerBitrate != null)
    {
      // Unlike updatePlayerBitrateContent, this can both enable and disable the control.
      m_PlayerBitrate.setEnabled(SherbetPlayerControl.getInstance().isStreaming());
    }
  }

  /**
   * One listener serves all tabs. It must use the clicked view's id to know which tab was pressed.
   */
  public void setOnClickTabButtonListener(OnClickListener listener)
  {
    for (TabButton tabBtn : m_TabButtons)
    {
      tabBtn.setOnClickListener(listener);
    }
  }

  TabButton createTabButton(int id, String text, int[] gradientcolors)
  {
    TabButton tabButton = new TabButton(getContext(), id, text, gradientcolors);
    addView(tabButton);
    m_TabButtons.add(tabButton);
    return tabButton;
  }

  TabButton getTabButton(int buttonId)
  {
    for (TabButton tabBtn : m_TabButtons)
    {
      if (tabBtn.getId() == buttonId)
      {
        return tabBtn;
      }
    }
    return null;
  }

  public int getSelectedTabButtonId()
  {
    for (TabButton tabBtn : m_TabButtons)
    {
      if (tabBtn.getSelected())
      {
        return tabBtn.getId();
      }
    }
    // 0 means that no tab is selected.
    return 0;
  }

  public void setSelectedTabButtonId(int tabId)
  {
    for (TabButton tabBtn : m_TabButtons)
    {
      // An id that matches no tab deselects every tab.
      tabBtn.setSelected(tabBtn.getId() == tabId);
    }
  }

  protected ArrayList<TabButton> m_TabButtons = null;
  protected ImageView m_BandView;
  public BitrateControl m_PlayerBitrate = null;

  // Listeners
  private SherbetData.Listener m_SherbetDataListener = new SherbetData.Listener()
  {
    @Override
    public void onChannelsUpdated()
    {
      // A channel update can only affect the guide tab.
      enableGuideButton();
    }

    @Override
    public void onStatusChanged()
    {
      enableGuideButton();
      enableWatchlistButton();
      enableMoviesButton();
    }
  };

  private MovePlayerControl.Listener m_MovePlayerListener = new MovePlayerControl.Listener()
  {
    @Override
    public void onStatusChanged()
    {
      // Make sure this block runs on UI thread
      Utils.runOnUiThread(MainTabBar.this, new Runnable()
      {
        @Override
        public void run()
        {
          enablePlayerBitrate();
        }
      });
    }

    @Override
    public void onBitrateChanged()
    {
      // Make sure this block runs on UI thread
      Utils.runOnUiThread(MainTabBar.this, new Runnable()
      {
        @Override
        public void run()
        {
          updatePlayerBitrateContent();
        }
      });
    }
  };
}
