/*
 * Shows a startup screen whose picture and tap regions come from a startup description fetched
 * over the network. activate starts a ContentRequest for the startup URL. On completion, that
 * request builds m_Startup and resolves the state named by m_StateName, reporting SIGNIN to the
 * listener when no state results, and calls the no-argument doLayout in either case. Layout asks
 * ImageCache for the orientation's image and shows a centred progress bar until imageListener
 * delivers it on the UI thread. imageLoaded then stretches the image over the panel and places one
 * empty-text button per button entry, scaled from image pixels to panel pixels. Each button's id
 * carries the action ordinal that clickListener reports.
 */
package com.galdemex.sherbet.ui.startup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.utils.Utils;

public class SplashPanel extends ContentBar
{
    private Startup        m_Startup        = null;
    private Startup.State  m_State          = null;
    private String         m_StateName      = null;
    private ImageView      m_IconView       = null;
    private Button[]       m_Buttons        = null;
    private Listener       m_Listener       = null;
    private ProgressBar    m_ProgressBar    = null;
    private ContentRequest m_ContentRequest = null;

    /**
     * The bitmap is read in the callback and passed to imageLoaded through Utils.runOnUiThread,
     * because imageLoaded changes views.
     */
    private ImageCache.Listener imageListener = new ImageCache.Listener()
    {
        @Override
        public void onImageLoaded(ImageCache.Request request)
        {
            final Bitmap image = request.getImage();
            Utils.runOnUiThread(MainFrame.getInstance(), new Runnable()
            {
                @Override
                public void run()
                {
                    imageLoaded(image);
                }
            });
        }
    };

    /**
     * Button ids hold Startup.ActionType ordinals set in imageLoaded. An id outside the enum's
     * range, or an exception from the listener, is swallowed, so such a tap does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if(m_Listener != null)
                {
                    m_Listener.onAction(Startup.ActionType.values()[v.getId()]);
                }
            }
            catch(Exception e) { }
        }
    };

    public SplashPanel(Context context)
    {
        super(context);

        create();
    }
    
    /**
     * create must run before setStateName. m_Startup is still null here, so the name is only
     * stored, and the state is resolved once activate's request completes.
     */
    public SplashPanel(String stateName, Context context)
    {
        super(context);

        create();
        setStateName(stateName);
    }

    /**
     * The icon is added before the progress bar, so the bar draws above the picture.
     */
    protected void create()
    {
        setBackgroundColor(Color.BLACK);
        
        // Icon view
        m_IconView = new ImageView(getContext());
        m_IconView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(m_IconView);

        m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        addView(m_ProgressBar);
    }

    public void activate()
    {
        super.activate();

        // Each activation starts a new request; deactivate cancels one still pending.
        loadContent();
    }

    public void deactivate()
    {
        super.deactivate();

        // onComplete clears this field when the request finishes, so only a pending request
        // reaches this cancel.
        if(m_ContentRequest != null)
        {
            m_ContentRequest.cancel(false);
            m_ContentRequest = null;
        }
    }

    protected void loadContent()
    {
        m_ContentRequest = new ContentRequest(SherbetData.getInstance().getStartupUrl(),
            new ContentRequest.Listener()
            {
                public void onComplete(ContentRequest request)
                {
                    // A failure while building Startup is swallowed and m_Startup keeps its old
                    // value. On a first load that value is null, which sends loadState to the
                    // SIGNIN branch.
                    m_ContentRequest = null;

                    try
                    {
                        m_Startup = new Startup(request.getObjectResponse());
                    }
                    catch(Exception e) { }

                    loadState();
                }
            });
        m_ContentRequest.execute();
    }

    /**
     * m_State is replaced only when m_Startup exists. If it is then null, the listener gets
     * SIGNIN, and layout still runs so the current state's image is requested.
     */
    protected void loadState()
    {
        if(m_Startup != null)
        {
            m_State = m_Startup.getState(m_StateName);
        }

        if(m_State == null)
        {
            // Nothing to show. Redirect to signin.
            if(m_Listener != null) m_Listener.onAction(Startup.ActionType.SIGNIN);
        }

        doLayout();
    }

    public Listener getListener()                     { return m_Listener; }
    public void     setListener(Listener listener)    { m_Listener = listener; }
    public String   getStateName()                    { return m_StateName; }
    /**
     * After startup data has arrived, changing the name re-resolves the state and redoes layout at
     * once; before that, the name is only stored.
     */
    public void     setStateName(String stateName)
    {
        m_StateName = stateName;

        if(m_Startup != null)
            loadState();
    }

    /**
     * Does nothing until both a state and a bitmap exist, or when the state has no orientation;
     * the progress bar stays visible in those cases.
     */
    private void imageLoaded(Bitmap image) 
    {
        if((m_State != null) && (image != null))
        {
            Startup.Orientation orientation = m_State.getOrientation();
            
            if(orientation != null)
            {
                int imageWidth  = image.getWidth();
                int imageHeight = image.getHeight();
                int cWidth      = getWidth();
                int cHeight     = getHeight();

                m_IconView.setImageBitmap(image);

                // Create all buttons and apply their positions & actions
                if((m_Buttons == null) || (m_Buttons.length < orientation.getButtons().size()))
                {
                    // The smaller set leaves the panel before the new one is made
                    if(m_Buttons != null)
                        for(Button btn : m_Buttons) removeView(btn);

                    // The button array is rebuilt only when more buttons are needed. An equal or
                    // smaller count reuses the existing buttons and hides the surplus below.
                    m_Buttons = new Button[orientation.getButtons().size()];

                    for(int i = 0; i < orientation.getButtons().size(); i++)
                    {
                        Button btn = Utils.createButton(this, "", 0, 0, 0);
                        btn.setOnClickListener(clickListener);

                        m_Buttons[i] = btn;
                    }
                }

                for(int i = 0; i < orientation.getButtons().size(); i++)
                {
                    Startup.Button buttonData = orientation.getButtons().get(i);
                    Button btn = m_Buttons[i];

                    // Button rectangles are given in image pixels and scaled to the panel,
                    // multiplying before dividing. For example, a left of 300 on a 600 px wide
                    // image in a 1080 px panel lands at 300 * 1080 / 600 = 540.
                    btn.layout(buttonData.getLeft()   * cWidth  / imageWidth,
                               buttonData.getTop()    * cHeight / imageHeight,
                               buttonData.getRight()  * cWidth  / imageWidth,
                               buttonData.getBottom() * cHeight / imageHeight);
                    // clickListener maps this ordinal back to an ActionType through values().
                    btn.setId(buttonData.getAction().ordinal());
                    btn.setVisibility(View.VISIBLE);
                }

                // Buttons beyond this orientation's count are hidden, so their old actions can't fire
                for(int i = orientation.getButtons().size(); i < m_Buttons.length; i++)
                    m_Buttons[i].setVisibility(View.GONE);

                // FIT_XY stretches the picture to the full panel, the same scaling applied to the
                // button rectangles.
                m_IconView.layout(0, 0, cWidth, cHeight);

                m_ProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every layout pass asks the cache for the orientation's image. A bitmap returned immediately
     * is applied at once; otherwise the progress bar shows and the old picture is cleared until
     * imageListener fires.
     */
    protected void doLayout(int width, int height)
    {
        if(m_State != null)
        {
            Startup.Orientation orientation = m_State.getOrientation();

            if(orientation != null)
            {
                Bitmap image = ImageCache.getInstance().loadImage(SherbetData.getInstance().makeConfigUrl(orientation.getImage()), imageListener);

                if(image != null)
                {
                    imageLoaded(image);
                }
                else
                {
                    m_ProgressBar.setVisibility(View.VISIBLE);
                    m_IconView.setImageBitmap(null);
                }
            }
        }

        m_ProgressBar.measure(0, 0);
        // The bar is drawn at 1.5 times its natural size and centred. For example, a 48 px bar
        // becomes 72 px wide, with its left edge at (width - 72) / 2.
        int progressWidth  = m_ProgressBar.getMeasuredWidth() * 3 / 2;
        int progressHeight = m_ProgressBar.getMeasuredHeight() * 3 / 2;
        int progressLeft   = (width - progressWidth) / 2;
        int progressTop    = (height - progressHeight) / 2;
        m_ProgressBar.layout(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight);
    }

    /**
     * A no-op base callback: callers override onAction to receive tapped actions, as well as the
     * SIGNIN that loadState sends when no state exists.
     */
    public static class Listener
    {
        
        public void onAction(Startup.ActionType action)
        {

        }
    }
}
