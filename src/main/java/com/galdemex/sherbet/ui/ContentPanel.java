package com.galdemex.sherbet.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

@SuppressWarnings("unused")
public class ContentPanel extends BasicView {
    /**
     * Set by the owning stack. While it is null, every push and pop helper below does nothing.
     */
    public ContentPanelStack m_ContentStack = null;
    protected boolean m_Activated = false;
    protected int m_Orientation = 0;
    /**
     * ListItemView reads this same field, so list rows take the panel background.
     */
    protected int m_BackgroundColor = 0xFF181818;

    public ContentPanel(Context context) {
        super(context);
        setBackgroundColor(m_BackgroundColor);

        // set orientation to current
        m_Orientation = Screen.Orientation.currentOrientaton(context);
    }

    /*
    The panel list view for the content panel is where most of the main content is placed and displayed
    Usually these elements are scrollable elements of the size of the display minus the offsets and
    whatever else.. We can adjust the size by overriding the getPanelListWidth() method of the panel
     */
    protected class ListItemView extends ViewGroup {
        public ListItemView(Context context) {
            super(context);
            setBackgroundColor(m_BackgroundColor);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int contentWidth = r - l;
            int contentHeight = b - t;
            doLayout(contentWidth, contentHeight);
        }

        protected void doLayout() {
            // do the layout, if we don't know dimensions
            doLayout(getWidth(), getHeight());
        }

        protected void doLayout(int contentWidth, int contentHeight) {
            // nothing yet
        }

        /**
         * The contentWidth argument is ignored. The measured width is always getListWidth(), and
         * only the height passes through.
         */
        protected void setAdjustedMeasuredDimension(int contentWidth, int contentHeight) {
            // width always follows the panel list width
            setMeasuredDimension(getListWidth(), contentHeight);
        }

        protected int getListWidth() {
            // return based on panel list width
            return getPanelListWidth();
        }

        // apply some content
        public void apply(Object contentItem) {
            // override to apply the item to the view
        }

        // update the view
        public void update() {
            // override to refresh the view
        }
    }

    /**
     * create() must run before setTitle, onMeasure or doLayout, since the constructor does not
     * build m_TitleLabel or m_BackButton and those methods use them.
     */
    public class HeadingBar extends BasicView {
        public TextView m_TitleLabel = null;
        public ImageButtonControl m_BackButton = null;

        // content bar properties
        public int m_ContentHeight = 42;
        public int m_OuterGutterX = 20;
        /**
         * Tablet-dependent sizes and colours are chosen once, when the bar is constructed.
         */
        public int m_TitleFontSize = Screen.isTablet() ? 16 : 14;
        public int m_TitleFontStyle = Font.Style.Bold;
        public boolean m_TitleSingleLine = false;
        public int m_TitleTextColor = 0xFFABABAB;
        public int m_BackgroundColor = Screen.isTablet() ? 0xFF232323 : 0xFF0B0B0B;

        // create the heading bar
        public HeadingBar(Context context) {
            super(context);
        }

        // create the label for the heading title
        public void create() {
            // set the background color
            setBackgroundColor(m_BackgroundColor);

            // create a single label in the heading bar
            m_TitleLabel = Utils.createLabel(this, "", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, m_TitleSingleLine);

            // add the back button
            m_BackButton = new ImageButtonControl(this, R.drawable.btn_back_arrow_gray);
            // Pops the top of the stack rather than this panel, so it acts on whichever panel is
            // last.
            m_BackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pop the panel off the stack
                    ContentPanel.this.popLastContentPanel();
                }
            });
        }

        // set new title
        public void setTitle(String title) {
            // replace the title string
            m_TitleLabel.setText((title == null ? "" : title));
            // Re-measures at the current width. Before the bar has been laid out that width is 0,
            // so the label is measured with no room.
            measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Screen.ddpY(m_ContentHeight), MeasureSpec.EXACTLY)
            );
        }

        /**
         * The measured width is what is left for the title, not the bar width. For example, a 600
         * wide spec with a 40 gutter and an 84 back button gives 476.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // start from the given width minus the outer gutter
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Clamped so that a spec narrower than the gutter gives 0 rather than a negative
            // width.
            contentWidth = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX), 0);

            // get the back button dimensions
            m_BackButton.measure(0, 0);
            // The back button always reserves at least 42 ddp, even when its image is narrower.
            int backWidth = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpX(42));

            // readjust the content width for the back button
            contentWidth = Math.max(contentWidth - backWidth, 0);

            // attempt to measure the label
            m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), 0);

            // set the measurement to the remaining width and the content height
            int contentHeight = Screen.ddpY(m_ContentHeight);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Only a left gutter is applied here. The back button sits flush against the right edge,
         * and the title gets the space between them.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            // content rect will account for gutters
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int contentX = outerGutterX;
            int contentW = Math.max(contentWidth - outerGutterX, 0);

            // position the back button at the very right
            {
                int w = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpX(42));
                // The button is at least as tall as the bar, so y is 0 or negative and a taller
                // button overhangs evenly. An 84 high bar with a 100 high button gives y = -8.
                int h = Math.max(m_BackButton.getMeasuredHeight(), contentHeight);
                int y = (contentHeight - h) / 2;
                // This equals contentWidth - w whenever the bar is wider than the gutter.
                int x = (contentX + (contentW - w));

                // do the layout
                m_BackButton.layout(x, y, x + w, y + h);

                // reset the content width
                contentW = Math.max(contentW - w, 0);
            }

            // and lastly the title label
            {
                int h = m_TitleLabel.getMeasuredHeight();
                int y = (contentHeight - h) / 2;
                int x = contentX;
                // The title is cut to the space left of the back button.
                int w = Math.min(m_TitleLabel.getMeasuredWidth(), contentW);

                // now do the layout
                m_TitleLabel.layout(x, y, x + w, y + h);
            }
        }
    }

      /**
       * Both constructors call create() after this class's field initialisers have run. A subclass
       * override of create(), however, runs before the subclass's own fields are set.
       */
      public class RootHeadingBar extends ViewGroup {
        public ImageButtonControl m_IconButton = null;
        public TextButtonControl m_TitleButton = null;
        public ImageButtonControl m_BackButton = null;

        // content bar properties
        public int m_ContentHeight = 50;
        public int m_OuterGutterX = 25;
        public int m_OuterGutterY = 12;
        public int m_InnerGutterX = 12;
        public int m_BackgroundColor = Screen.isTablet() ? 0xFF232323 : 0xFF0B0B0B;
        public int m_TitleFontSize = Screen.isTablet() ? 20 : 15;
        public int m_TitleFontStyle = Font.Style.Medium;
        public int m_TitleTextColor = 0xFF707070;


        //filter button
        public boolean showFilterBtn = false;
        public ImageButtonControl m_IconFilterButton = null;
        public TextButtonControl m_TitleFilterButton = null;

        // create the heading bar
        public RootHeadingBar(Context context) {
            super(context);
            create();
        }

        public RootHeadingBar(Context context, boolean filterbtn) {
            super(context);
            // Must be set before create(), which reads it to decide whether to build the filter
            // buttons. Changing it afterwards never creates or removes them; it only turns their
            // layout on or off.
            showFilterBtn = filterbtn;
            create();
        }

        // create the buttons of the heading bar
        protected void create() {
            // set the background color
            setBackgroundColor(m_BackgroundColor);

            // create the icon button
            m_IconButton = new ImageButtonControl(this);

            // create the title button
            m_TitleButton = new TextButtonControl(this, "", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);

            // add the back button
            m_BackButton = new ImageButtonControl(this, R.drawable.btn_back_arrow_gray);
             m_BackButton.setOnClickListener(new OnClickListener() {
              @Override
                public void onClick(View v) {
                 // pop the panel off the stack
                  ContentPanel.this.popLastContentPanel();
                }
            });

            //if filter btn is required
             if(showFilterBtn){
                 // create the filter icon button
                 m_IconFilterButton = new ImageButtonControl(this);
                 m_IconFilterButton.init(R.drawable.category_icon, R.drawable.category_icon);

                 m_TitleFilterButton = new TextButtonControl(this, "FILTER", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);

             }

        }

        // get the title
        public String getTitle() {
            // return the title
            return m_TitleButton.getTitle().toString();
        }

        // set new title
        public void setTitle(String title) {
            // replace the title string
            m_TitleButton.setTitle((title == null ? "" : title));
            // Lays the bar out again at its current size right away, instead of requesting a
            // layout pass.
            doLayout();
        }

        // set new icon
        public void setIcon(int iconId) {
            // replace the icon image
            m_IconButton.init(iconId, iconId);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Reports a width of 0 and a fixed height. The real width comes only from the bounds
            // the parent passes to layout.
            setMeasuredDimension(0, Screen.ddpY(m_ContentHeight));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // get the width and height
            int contentWidth = r - l;
            int contentHeight = b - t;

            // custom layout
            doLayout(contentWidth, contentHeight);
        }

        public void doLayout() {
            // do the layout, if we don't know dimensions
            doLayout(getWidth(), getHeight());
        }

        /**
         * Order matters here. The title is placed at the icon's right edge, so the icon must be
         * laid out first. The filter buttons read the back button's measured width, which
         * layoutBackButton refreshes.
         */
        protected void doLayout(int contentWidth, int contentHeight) {
            //layout the back
            layoutBackButton(contentWidth, contentHeight);

            // layout the icon
            layoutIconView(contentWidth, contentHeight);

            // and lastly the title label
            layoutTitleLabel(contentWidth, contentHeight);

            //if filter btn is required
            if(showFilterBtn){
                // layout the icon filter
                layoutIconFilterView(contentWidth, contentHeight);

                // layout the title filter label
                layoutTitleFilterLabel(contentWidth, contentHeight);
            }
        }

        //layout back button of the ui element
        protected void layoutBackButton(int contentWidth, int contentHeight) {
            // position the back button at the very right
            if(m_BackButton != null) {
                // measure(0, 0) asks for the natural size with no constraint, and this is repeated
                // on every layout.
                m_BackButton.measure(0, 0);
                int backWidth = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpX(42));
                int backHeight = Math.max(m_BackButton.getMeasuredHeight(), contentHeight);
                int backY = (contentHeight - backHeight) / 2;
                int backX = (contentWidth - backWidth);
                // do the layout
                m_BackButton.layout(backX, backY, backX + backWidth, backY + backHeight);
            }
        }

        //layout the icon of the UI element
        protected void layoutIconView(int contentWidth, int contentHeight) {
            // next add the icon button
            // minimum width is 42, centred around the gutter
            if(m_IconButton != null) {
                m_IconButton.measure(0, 0);
                int buttonW = Screen.ddpX(42);
                int iconW = m_IconButton.getMeasuredWidth();
                int iconX = Screen.ddpX(m_OuterGutterX);
                // An icon narrower than 42 ddp is widened to 42 and moved left by half the
                // difference, which keeps its centre. With 84 for 42 ddp, a 60 wide icon at x 50
                // becomes 84 wide at x 38. A 0 width, with no image, stays 0.
                if((iconW > 0) && (iconW < buttonW)) {
                    iconX -= (buttonW - iconW) / 2;
                    iconW = buttonW;
                }
                int iconH = m_IconButton.getMeasuredHeight();
                // A shorter icon is stretched to the bar height. A 0 height stays 0, and a taller
                // icon keeps its height and is centred with a negative y.
                if((iconH > 0) && (iconH < contentHeight)) {
                    iconH = contentHeight;
                }
                int iconY = (contentHeight - iconH) / 2;
                // lay it out
                m_IconButton.layout(iconX, iconY, iconX + iconW, iconY + iconH);
            }
        }

        //layout the label of the UI element
        protected void layoutTitleLabel(int contentWidth, int contentHeight) {
            {
                // next add the title button
                // minimum width is 42
                if(m_TitleButton != null) {
                    m_TitleButton.measure(0, 0);
                    int titleW = Math.max(m_TitleButton.getMeasuredWidth(), Screen.ddpX(42));
                    int titleH = Math.max(m_TitleButton.getMeasuredHeight(), contentHeight);
                    // if we have a icon button, we set the next left after it
                    int titleX;
                    // create() always builds m_IconButton, so the title normally starts at the
                    // icon's right edge. That edge is only current after layoutIconView has run.
                    if(m_IconButton != null) {
                        titleX = m_IconButton.getRight();
                    }
                    else {
                        titleX = Screen.ddpX(m_OuterGutterX);
                    }
                    int titleY = (contentHeight - titleH) / 2;
                    // lay it out
                    m_TitleButton.layout(titleX, titleY, titleX + titleW, titleY + titleH);
                }
            }
        }

        //layout icon of filter button
        protected void layoutIconFilterView(int contentWidth, int contentHeight) {
            {
                // next add the filter icon button
                if(m_IconFilterButton != null) {
                    m_IconFilterButton.measure(0, 0);
                    int titleW = Math.max(m_IconFilterButton.getMeasuredWidth(), Screen.ddpX(42));
                    int titleH = Math.max(m_IconFilterButton.getMeasuredHeight(), contentHeight);
                    // place it left of the back button
                    int backWidth = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpX(42));

                    // The right gutter is added only on tablets. On phones the filter icon sits
                    // directly against the back button.
                    int outerGutterX = 0;
                    if(Screen.isTablet()) {
                        outerGutterX = Screen.ddpX(m_OuterGutterX);
                    }
                    // The filter icon ends where the gutter and back button begin. On a 1000 wide
                    // tablet bar with an 84 back button, an 84 icon and a 50 gutter, x is 782.
                    int titleX = (contentWidth - backWidth - titleW - outerGutterX);
                    int titleY = (contentHeight - titleH) / 2;

                    // lay it out
                    m_IconFilterButton.layout(titleX, titleY, titleX + titleW, titleY + titleH);
                }
            }
        }

        //layout title of filter button
        protected void layoutTitleFilterLabel(int contentWidth, int contentHeight) {
            {
                // next add the filter title button
                if(m_TitleFilterButton != null) {
                    m_TitleFilterButton.measure(0, 0);
                    int titleW = Math.max(m_TitleFilterButton.getMeasuredWidth(), Screen.ddpX(42));
                    int titleH = Math.max(m_TitleFilterButton.getMeasuredHeight(), contentHeight);
                    // place it left of the back button and the filter icon
                    int backWidth = Math.max(m_BackButton.getMeasuredWidth(), Screen.ddpX(42));
                    // m_IconFilterButton is non-null here because create() builds both filter
                    // buttons together.
                    int iconFilterWidth = Math.max(m_IconFilterButton.getMeasuredWidth(), Screen.ddpX(42));

                    int outerGutterX = 0;
                    if(Screen.isTablet()) {
                        outerGutterX = Screen.ddpX(m_OuterGutterX);
                    }
                    // In the same example with a 120 wide title, x is 1000 - 84 - 120 - 50 - 84 =
                    // 662, so the label ends at 782, exactly where the filter icon begins.
                    int titleX = (contentWidth - backWidth - titleW - outerGutterX - iconFilterWidth);
                    int titleY = (contentHeight - titleH) / 2;

                    // lay it out
                    m_TitleFilterButton.layout(titleX, titleY, titleX + titleW, titleY + titleH);
                }
            }
        }


    }

    /**
     * ListItemView widths follow this value. Override it to make list rows narrower than the
     * panel.
     */
    protected int getPanelListWidth() {
        return getWidth();
    }

    // when a content panel interacts, we want to throw away the events
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume the event so it does not pass through the panel
        return true;
    }

    // get orientation of the parent orientation
    public int getOrientation() {
        return m_Orientation;
    }

    // set the new orientation - will pass in from the parent
    public void setOrientation(int orientation) {
        if(m_Orientation != orientation) {
            // Unchanged values, and ones Screen.Orientation rejects, are ignored and fire no
            // callback.
            if(Screen.Orientation.validOrientaton(orientation)) {
                m_Orientation = orientation;
                onOrientationChanged();
            }
        }
    }

    // callback for orientation change
    public void onOrientationChanged() {
        // override if we want to do custom orientation callbacks
    }

    // we need to activate the content panel, to replace the current selected panel content
    public void activate() {
        // we are activated
        m_Activated = true;
    }

    // use this method to do the de-activation of this panel
    public void deactivate() {
        // we are no longer activated
        m_Activated = false;
    }

    // whether this panel is activated
    public boolean activated() {
        return m_Activated;
    }

    // helper methods - these are delegates to the content stack
    protected void pushContentPanel(ContentPanel panel) {
        // push a new content panel on the stack
        if(m_ContentStack != null) {
            // Pushes on top of the stack, unlike pushContentPanelAfter, which passes this panel as
            // the anchor.
            m_ContentStack.push(panel);
        }
    }

    // helper methods - these are delegates to the content stack
    protected void pushContentPanelAfter(ContentPanel panel) {
        // push a new content panel after this content panel
        if(m_ContentStack != null) {
            m_ContentStack.pushAfter(panel, this);
        }
    }

    // pop this content panel
    protected void popContentPanel() {
        if(m_ContentStack != null) {
            // Passes this panel to the stack, unlike popLastContentPanel, which pops whatever is
            // on top.
            m_ContentStack.pop(this);
        }
    }

    // pop the last content panel (without passing a reference to it)
    protected void popLastContentPanel() {
        if(m_ContentStack != null) {
            m_ContentStack.pop();
        }
    }

    // pop the stack back to this content panel
    protected void popContentPanelTo() {
        if(m_ContentStack != null) {
            m_ContentStack.popTo(this);
        }
    }

    // these panels are used to deliver helper properties for View groups

    // get the content x offset of the panel
    public int getNestedContentOffsetX() {
            // not indented, return 0
            return 0;
    }

    // get the content y offset of the panel
    public int getNestedContentOffsetY() {
        // not indented, return 0
        return 0;
    }

    // get the content x resize of the panel
    public int getNestedContentResizeX() {
        // return the x resize property
        return 0;
    }

    // get the content y resize of the panel
    public int getNestedContentResizeY() {
        // return the y resize property
        return 0;
    }

    // get the next x of the panel
    public int getNestedPanelOffsetX(ContentPanel childPanel) {
        // override to offset nested panels
        return 0;
    }

    // get the next y of the panel
    public int getNestedPanelOffsetY(ContentPanel childPanel) {
        // override to offset nested panels
        return 0;
    }

    // called before a panel is pushed
    public void onPanelWillPush(ContentPanel panel) {
        // override to react to the push
    }

    // called after a panel is pushed
    public void onPanelDidPush(ContentPanel panel) {
        // override to react to the push
    }

    // called before a panel is popped
    public void onPanelWillPop(ContentPanel panel) {
        // override to react to the pop
    }

    // called after a panel is popped
    public void onPanelDidPop(ContentPanel panel) {
        // override to react to the pop
    }

    // called before something is pushed on to the stack
    public void onPanelWillPush() {
        // this panel is not pushing anything on to the stack, but should
        // know whether the stack is being pushed on to
    }

    // called after something is pushed on to the stack
    public void onPanelDidPush() {
        // a collapsing panel container will want to know when the items on the stack
        // are being pushed on top of it, e.g. for adjusting sizes
    }

    // called before something is popped off the stack
    public void onPanelWillPop() {
        // override to react to the pop
    }

    // called after something is popped off the stack
    public void onPanelDidPop() {
        // override to react to the pop
    }
}
