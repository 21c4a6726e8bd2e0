/*
 * Shows a closed-caption language picker as a list: a non-selectable header with an icon, a title,
 * an availability note and a separator, then an OFF row followed by one row per language code from
 * SherbetData. A row click sets the player's enabled caption language (null for OFF). The adapter
 * then rereads that language to mark the selected row, and the header rechecks whether it is among
 * the player's available languages. The adapter and the header both read the player singleton and
 * check it for null before use.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.Locale;

public class ClosedCaptionControl extends ListView
{
    private Adapter m_Adapter;
    private Header  m_Header;

    /**
     * Static, so the row height is fixed from Screen when the class first loads; it serves as the
     * row height, the horizontal inset of rows, and the unit for the header and list heights.
     */
    protected static final int m_ContentHeight          = Screen.ddpY(Screen.isTablet() ? 48 : 40);
    protected static final int m_GutterX                = Screen.ddpX(10);
    protected static final int m_GutterY                = Screen.ddpY(5);
    protected int           m_ItemTextFontSize          = Screen.isTablet() ? 24 : 20;
    protected int           m_ItemTextFontStyle         = Font.Style.Bold;
    protected int           m_ItemNormalTextColor       = 0xFF8A8A8A;
    protected int           m_ItemSelectedTextColor     = 0xFFEDEDED;
    /**
     * Alpha 0, so unselected rows show the list's own translucent background.
     */
    protected int           m_ItemNormalBackColor       = 0x00050505;
    protected int           m_ItemSelectedBackColor     = 0x80808080;

    //*******************************************************************************************
    //*******************************************************************************************
    public ClosedCaptionControl(Context context)
    {
        super(context);

        setBackgroundColor(0x80050505);
        setDivider(null);
        setDividerHeight(0);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));

        // header

        m_Header = new Header(context);
        // Added before setAdapter with selectable false, so it takes list position 0 and receives
        // no item clicks; older platform versions require headers to be added before the adapter
        // is set.
        addHeaderView(m_Header,null,false);
        m_Header.updateAvailability();
        m_Header.requestLayout();

        // items

        m_Adapter = new Adapter();
        setAdapter(m_Adapter);

        setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
            Log.d("Sherbet", "ClosedCaptionControl.onItemClick "+position);

            // With App.movePlayerEnabled off or no player instance, clicks change nothing.
            SherbetPlayerControl    player = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;

            if (player != null)
            {
                // list position 0 is the header, position 1 is OFF
                try{
                    // Position 2 becomes adapter item 1, which is m_List[0].
                    if (position == 1)
                        SherbetPlayerControl.getInstance().setCCEnabledLanguage(null);
                    else
                        SherbetPlayerControl.getInstance().setCCEnabledLanguage((String)m_Adapter.getItem(position-1));
                }
                catch(Exception e){}

                // Runs even if setting the language threw, rereading the player's current language
                // so the highlights follow the player's state.
                m_Adapter.notifyDataSetChanged();
                m_Header.updateAvailability();
            }
        }});
  }

  //*******************************************************************************************
  //*******************************************************************************************
  @Override
  protected void onMeasure(int wMeasureSpec,int hMeasureSpec)
  {
    super.onMeasure(wMeasureSpec,hMeasureSpec);

    // A spec of 0 is UNSPECIFIED with size 0. The height then covers every adapter row plus three
    // more, which leaves room for the header's two and a half rows; three languages give 4 + 3 = 7
    // row heights.
    if (hMeasureSpec == MeasureSpec.UNSPECIFIED)
        setMeasuredDimension(getMeasuredWidth(),m_ContentHeight * (m_Adapter.getCount() + 3));
  }

  //*******************************************************************************************
  //*******************************************************************************************
  private class Item extends ViewGroup
  {
    private TextView    m_Text = Utils.createLabel(this,"",m_ItemTextFontSize,m_ItemNormalTextColor,m_ItemTextFontStyle);
    private ImageView   m_Icon;

    public Item(Context context)
    {
        super(context);

        m_Icon  = new ImageView(context);
        addView(m_Icon);
        m_Icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.checkmark_icon_checked));
    }

    /**
     * Sets the colors, the text and the checkmark together because recycled rows keep whatever the
     * previous row set; null text shows as empty.
     */
    public void init(String text,boolean selected)
    {
        m_Text.setTextColor(selected ? m_ItemSelectedTextColor : m_ItemNormalTextColor);
        m_Text.setText(text == null ? "" : text);

        m_Icon.setVisibility(selected ? View.VISIBLE : View.GONE);

        setBackgroundColor(selected ? m_ItemSelectedBackColor : m_ItemNormalBackColor);
    }

    @Override
    protected void onMeasure(int wMeasureSpec,int hMeasureSpec)
    {
        m_Text.measure(0,0);
        m_Icon.measure(0,0);

        // Height is always one content height; when the width is not exact, it is icon plus text
        // plus gutter plus a content-height margin on each side.
        if (MeasureSpec.getMode(wMeasureSpec) == MeasureSpec.EXACTLY)
            setMeasuredDimension(MeasureSpec.getSize(wMeasureSpec),m_ContentHeight);
        else
            setMeasuredDimension(m_Icon.getMeasuredWidth() + m_Text.getMeasuredWidth() + m_GutterX + (m_ContentHeight * 2),m_ContentHeight);
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {
        // Children are repositioned on every layout: a recycled row keeps its bounds but not its text.
        int x = m_ContentHeight;
        int y = 0;

        PositionView(m_Text,x,y,b-t);

        // The icon is right-aligned with the same content-height inset the text uses on the left.
        x = r-l - m_Icon.getMeasuredWidth() - m_ContentHeight;
        PositionView(m_Icon,x,y,b-t);
    }
  }

  //*******************************************************************************************
  //*******************************************************************************************
  private class Header extends ViewGroup
  {
    private TextView    m_Text = Utils.createLabel(this,"Closed Captions",m_ItemTextFontSize,m_ItemNormalTextColor,m_ItemTextFontStyle);
    private TextView    m_AvailabilityText;
    private ImageView   m_Icon;
    private View        m_Seperator;

    public Header(Context context)
    {
        super(context);

        setBackgroundColor(m_ItemNormalBackColor);

        m_Icon  = new ImageView(context);
        m_Icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.btn_player_cc));
        addView(m_Icon);

        m_Seperator = new View(context);
        m_Seperator.setBackgroundColor(m_ItemSelectedBackColor);
        addView(m_Seperator);

        String  text    = "";
        SherbetPlayerControl    player  = SherbetPlayerControl.getInstance();

        if (player != null)
        {
            // The wording is chosen once, at construction; without a player the note stays empty.
            text   = String.format("Unavailable for this %s.",player.isTimelineAnchored() ? "airing" : "movie");
        }

        m_AvailabilityText = Utils.createLabel(this,text,Screen.isTablet() ? 16 : 15,m_ItemNormalTextColor,Font.Style.Regular);
        m_AvailabilityText.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int wMeasureSpec,int hMeasureSpec)
    {
        // The header is two and a half row heights tall.
        int h = m_ContentHeight * 5 / 2;

        m_Text.measure(0,0);
        m_Icon.measure(0,0);
        m_AvailabilityText.measure(0,0);

        if (MeasureSpec.getMode(wMeasureSpec) == MeasureSpec.EXACTLY)
            setMeasuredDimension(MeasureSpec.getSize(wMeasureSpec),h);
        else
            setMeasuredDimension(m_Icon.getMeasuredWidth() + m_Text.getMeasuredWidth() + m_GutterX + (m_ContentHeight * 2),h);
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b)
    {
        // Children are placed only when the header's bounds change; a change in the note's
        // visibility moves nothing.
        if (changed)
        {
            int x = m_ContentHeight;
            // Icon and title are centered within one content height starting half a row down; the
            // note goes under the taller of the two.
            int y = m_ContentHeight/2;

            PositionView(m_Icon,x,y,m_ContentHeight);

            x+=m_Icon.getMeasuredWidth() + m_GutterX;
            PositionView(m_Text,x,y,m_ContentHeight);

            x = m_ContentHeight;
            y += Math.max(m_Icon.getMeasuredHeight(),m_Text.getMeasuredHeight());
            PositionView(m_AvailabilityText,x,y,m_ContentHeight);

            y += m_AvailabilityText.getMeasuredHeight();

            // The separator sits at least two row heights down, lower if the stacked content
            // reaches further, and spans y-1 to y+1.
            y = Math.max(y,m_ContentHeight*2);

            // On tablets the separator is inset by one row height on each side; otherwise it spans
            // the full width.
            if (Screen.isTablet())
            {
                int lineOffset = m_ContentHeight;

                m_Seperator.layout(lineOffset,y-1,(r-l)-lineOffset,y+1);
            }
            else
                m_Seperator.layout(0,y-1,r-l,y+1);
        }
    }

    public void updateAvailability()
    {
        String[]    availLangs  = null;
        String      curLang     = null;
        SherbetPlayerControl    player = SherbetPlayerControl.getInstance();

        if (player != null)
            availLangs  = player.getActiveCCLanguagesAvailable();

        if (player != null)
            curLang     = player.getCCEnabledLanguage();

        boolean curLangOK = false;

        // No enabled language counts as fine; otherwise the code must equal, case-sensitively, one
        // of the player's available languages, or the note is shown. With no player, curLang stays
        // null and the note is hidden.
        if (curLang == null || curLang.length() == 0)
            curLangOK = true;
        else
            if (curLang != null && availLangs != null)
            {
                for (String lang : availLangs)
                    if (lang != null && lang.compareTo(curLang)==0)
                    {
                        curLangOK = true;
                        break;
                    }
            }

        m_AvailabilityText.setVisibility(curLangOK ? View.GONE : View.VISIBLE);
    }
  }

  //*******************************************************************************************
  //*******************************************************************************************
  private class Adapter extends BaseAdapter
  {
    private String[]    m_List  = null;
    private String      m_Active    = null;

    public Adapter()
    {
        // The enabled language is cached here and refreshed only by notifyDataSetChanged.
        SherbetPlayerControl    player      = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;

        m_Active    = player != null ? player.getCCEnabledLanguage() : null;

        m_List  = SherbetData.getInstance().getCCLangCodes();
    }

    //**************************************************************************************
    //**************************************************************************************
    @Override
    public void notifyDataSetChanged()
    {
        SherbetPlayerControl    player      = App.movePlayerEnabled ? SherbetPlayerControl.getInstance() : null;

        m_Active    = player != null ? player.getCCEnabledLanguage() : null;

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // One extra row for OFF; a null code list still yields the OFF row.
        return m_List == null ? 1 : m_List.length + 1;
    }

    // item 0 is OFF, the rest are the language codes
    @Override
    public Object getItem(int i)
    {
        // Indices past the list give null, which getView renders as empty text.
        return i == 0 ? "OFF" : (i <= m_List.length) ? m_List[i-1] : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i,View view,ViewGroup parent)
    {
        String  originalName    = (String)getItem(i);
        String  text            = originalName;
        boolean selected        = false;

        // Codes are shown as language names in the default locale, e.g. en becomes English under
        // an English locale; if the lookup throws, the raw code stays.
        if (i > 0 && originalName != null)
            try {text = new Locale(originalName).getDisplayLanguage();}catch(Exception e){Log.d("Sherbet",e.toString());}

        Log.d("Sherbet", "ClosedCaptionControl.getView "+i);

        // Recycled views are cast to Item, which holds because this adapter creates every row view
        // as an Item.
        Item    item   = view == null ? new Item(getContext()) : (Item)view;

        // OFF is selected when no language or an empty one is enabled; language rows match the
        // cached active code case-insensitively.
        if (i == 0)
            selected = (m_Active == null || m_Active.length() == 0);
        else
            if (originalName != null)
                selected = m_Active != null && m_Active.compareToIgnoreCase(originalName) == 0;

        item.init(text != null ? text : originalName,selected);

        return item;
    }
  }

  //*******************************************************************************************
  // centers the view vertically within the given height
  //*******************************************************************************************
  private static void PositionView(View view,int x,int y,int h)
  {
      // Centers the view in height h below y using its measured height, so the view must be
      // measured first; with h of 40 and a height of 24 it sits 8 below y.
      y+=(h - view.getMeasuredHeight())/2;

      view.layout(x,y,x + view.getMeasuredWidth(),y + view.getMeasuredHeight());
  }
}
