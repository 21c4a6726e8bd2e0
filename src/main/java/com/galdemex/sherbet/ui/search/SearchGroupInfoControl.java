/*
 * Draws a row of up to three labels that summarise search result groups. applyInfo copies each
 * InfoEntry in order into one of three fixed InfoDetailViews and clears the unused views. It adds
 * a "  /  " splitter after every shown entry that has another entry after it. Each InfoDetailView
 * shows the entry's own text, or a count and class name from SearchBaseItem, colored by class. At
 * both levels children are measured unconstrained, their widths are added and the tallest height
 * is kept. Children are then placed left to right and centred vertically.
 */
package com.galdemex.sherbet.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdemex.sherbet.data.search.SearchBaseItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class SearchGroupInfoControl extends ViewGroup
{
    //  Types
    public static class InfoEntry
    {
        //  Properties
        public String m_Text = null;
        /**
         * Picks the class name and color from SearchBaseItem.
         */
        public int m_ResourceClass = 0;
        public int m_Count = 0;


        //  Construction
        public InfoEntry()
        {
        }
        /**
         * No text, so the label is built from the count and class name.
         */
        public InfoEntry(int resourceClass, int count)
        {
            m_ResourceClass = resourceClass;
            m_Count = count;
        }
        /**
         * The given text is shown as is; the count stays 0 and is not displayed.
         */
        public InfoEntry(int resourceClass, String text)
        {
            m_Text = text;
            m_ResourceClass = resourceClass;
            m_Count = 0;
        }


        //  Accessors
        public String getText()
        {
            return m_Text;
        }
        public int getResourceClass()
        {
            return m_ResourceClass;
        }
        public void setResourceClass(int value)
        {
            m_ResourceClass = value;
        }

        public int getCount()
        {
            return m_Count;
        }
        public void setCount(int value)
        {
            m_Count = value;
        }
    }
    public static class Info extends ArrayList<InfoEntry>
    {
        //  Properties
        private static final long serialVersionUID = 1L;


        //  Construction
        public Info()
        {
            super();
        }
    }



    //  Properties
    public InfoDetailView[] m_InfoDetailViews = new InfoDetailView[3];


    //  Construction
    public SearchGroupInfoControl(Context context)
    {
        super(context);

        for (int i = 0; i < m_InfoDetailViews.length; i++)
        {
            InfoDetailView infoView = new InfoDetailView(context);

            m_InfoDetailViews[i] = infoView;

            addView(infoView);
        }
    }


    //  Operations
    public void applyInfo(Info info)
    {
        // A null info counts as empty and clears all three views.
        final int infoCount = info != null ? info.size() : 0;

        for (int i = 0; i < m_InfoDetailViews.length; i++)
        {
            InfoDetailView infoView = m_InfoDetailViews[i];

            infoView.applyInfo(i < infoCount ? info.get(i) : null);
            // For two entries, view 0 gets a splitter (1 < 2), view 1 does not (2 < 2 is false),
            // and view 2 is cleared.
            infoView.setHasSplitter( i + 1 < infoCount);
        }

        // Label widths change here, so children are re-measured and placed again within the
        // control's current size.
        measure(0, 0);
        doLayout();
    }

    public void setTextSize(int value)
    {
        for (InfoDetailView view : m_InfoDetailViews)
        {
            view.setTextSize(value);
        }
    }


    //  Overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        int height = 0;

        for (InfoDetailView child : m_InfoDetailViews)
        {
            child.measure(0, 0);
            // Widths are added because the children sit side by side.
            width += child.getMeasuredWidth();

            height = Math.max(child.getMeasuredHeight(), height);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        final int width = right - left;
        final int height = bottom - top;

        doLayout(width, height);
    }

    public void doLayout()
    {
        doLayout(getWidth(), getHeight());
    }

    public void doLayout(final int width, final int height)
    {
        int x = 0;

        for (InfoDetailView child : m_InfoDetailViews)
        {
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Centres each child vertically; for a height of 20 and a child of 14, dy is 3.
            final int dy = (height - childHeight) / 2;
            final int cy = dy;

            child.layout(x, cy, x + childWidth, cy + childHeight);

            x += childWidth;
        }
    }

    //  Internals
    public int getTextOffsetX()
    {
        // Delegates to the first view, whose offset is 0.
        return m_InfoDetailViews[0].getTextOffsetX();
    }


    //  Definitions
    public static class InfoDetailView extends ViewGroup
    {
        //  Properties
        public int m_TextSize = Screen.isTablet() ? 15 : 12;
        /**
         * Field initialisers run after the ViewGroup constructor, so this is usable when the
         * labels are created.
         */
        public TextView m_TextView = Utils.createLabel( this, "", m_TextSize, Color.WHITE, Font.Style.Bold);
        public TextView  m_SplitterView = Utils.createLabel( this, "", m_TextSize, 0xff9e9e9e, Font.Style.Bold);


        //  Construction
        public InfoDetailView(Context context)
        {
            super(context);
        }


        //  Accessors
        public int getTextSize()
        {
            return m_TextSize;
        }
        public void setTextSize(int value)
        {
            // The labels are resized only when the size actually changes.
            if (m_TextSize != value)
            {
                m_TextSize = value;
                m_TextView.setTextSize(m_TextSize);
                m_SplitterView.setTextSize(m_TextSize);
            }
        }

        public boolean getHasSplitter()
        {
            // There is no separate flag; an empty splitter text means no splitter.
            return m_SplitterView.getText().toString().length() > 0;
        }
        public void setHasSplitter(boolean value)
        {
            if( getHasSplitter() != value)
            {
                // The splitter is re-measured only when its state flips.
                m_SplitterView.setText( value ? "  /  " : "");
                m_SplitterView.measure(0, 0);
            }
        }

        //  Operations
        public void applyInfo(InfoEntry info)
        {
            if(info != null)
            {
                applyInfo(info.getText(), info.getResourceClass(), info.getCount() );
            }
            else
            {
                clearInfo();
            }
        }
        public void applyInfo(String text, int resourceClass, int count)
        {
            m_TextView.setTextColor( SearchBaseItem.displayClassColor(resourceClass));

            // The plural form is used for any count other than 1, including 0.
            final String elements = SearchBaseItem.displayClassName(resourceClass, count != 1);

            if(text == null)
            {
                // A count of 3 gives " 3 " plus the plural name; a count of 0 gives only " " plus
                // the name, with no number.
                if( count > 0 )
                {
                    text = String.format(" %d %s", count, elements);
                }
                else
                {
                    text = String.format(" %s", elements);
                }
            }

            m_TextView.setText( text );
        }


        public void clearInfo()
        {
            m_TextView.setText("");
            m_SplitterView.setText("");
        }

        //  Overrides
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = 0;
            int height = 0;

            // The text comes first and the splitter sits to its right.
            for (View child : new View[] { m_TextView, m_SplitterView } )
            {
                child.measure(0, 0);
                width += child.getMeasuredWidth();

                height = Math.max(child.getMeasuredHeight(), height);
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            final int width = right - left;
            final int height = bottom - top;

            doLayout(width, height);
        }

        public void doLayout()
        {
            doLayout(getWidth(), getHeight());
        }

        public void doLayout(final int width, final int height)
        {
            int x = 0;

            for (View child : new View[] { m_TextView, m_SplitterView } )
            {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                final int dy = (height - childHeight) / 2;
                final int cy = dy;

                child.layout(x, cy, x + childWidth, cy + childHeight);

                x += childWidth;
            }
        }

        //  Internals
        public int getTextOffsetX()
        {
            return 0;
        }
    }
}
