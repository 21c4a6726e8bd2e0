/*
 * Shows video in a SurfaceView, wrapped in a RelativeLayout, that this ViewGroup centres and
 * shrinks to the video's aspect ratio, with sizes rounded to multiples of 8 and 4. The
 * SurfaceHolder callback records the holder when the surface is created and drops it when it is
 * destroyed, relays both events to registered listeners, and re-runs layout when a video size is
 * known. activate() and deactivate() link and unlink a MovePlayerControl with this window.
 * enableSurface(false) lays an opaque black view over the video, and enableSurface(true) removes
 * it.
 */
package com.veldarel.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Iterator;

public class MovePlayerWindow extends ViewGroup
{
    public static class Listener
    {
        /**
         * The defaults do nothing, so subclasses override only the events they need.
         */
        public void onSurfaceCreated()   {};
        public void onSurfaceDestroyed() {};
    }
    
    protected RelativeLayout            m_SurfaceWrapper;
    protected SurfaceView               m_SurfaceView;
    protected SurfaceHolder             m_SurfaceHolder;
    protected View                      m_SurfaceLayerView;
    protected MovePlayerControl         m_MovePlayerControl;
    /**
     * Guarded by synchronizing on the set itself, which is the same lock the surface callbacks
     * hold while iterating.
     */
    protected HashSet<Listener>         m_Listerners;
    protected int                       m_VideoWidth;
    protected int                       m_VideoHeight;
    protected int                       m_SurfaceWidth;
    protected int                       m_SurfaceHeight;

    /**
     * Used only as the top-left corner of the black overlay in doLayout; they change only together
     * with a new video size.
     */
    protected int                       m_SurfaceX;
    protected int                       m_SurfaceY;
    
    public MovePlayerWindow(Context context)
    {
        super(context);
        m_SurfaceWrapper   = null;
        m_SurfaceView      = null;
        m_SurfaceHolder    = null;
        m_SurfaceLayerView = null;
        m_MovePlayerControl = null;
        m_Listerners       = new HashSet<Listener>();
        m_VideoWidth       = 0;
        m_VideoHeight      = 0;
        m_SurfaceWidth     = 0;
        m_SurfaceHeight    = 0;
        m_SurfaceX         = 0;
        m_SurfaceY         = 0;
        
        m_SurfaceView = new SurfaceView(getContext());
        m_SurfaceWrapper = new RelativeLayout(getContext());
        m_SurfaceWrapper.addView(m_SurfaceView,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        addView(m_SurfaceWrapper);
        
        // The callback is registered here, before the surface exists, so surfaceCreated is what
        // first fills m_SurfaceHolder.
        m_SurfaceView.getHolder().addCallback(m_SHCallback);
        m_SurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

        m_SurfaceView.setFocusable(true);
        m_SurfaceView.setFocusableInTouchMode(true);
        m_SurfaceView.requestFocus();
    }
    
    public void activate(MovePlayerControl movePlayerControl)
    {
        // Gives the control a reference back to this window; passing null only clears this side.
        m_MovePlayerControl = movePlayerControl;
        if(m_MovePlayerControl != null)
            m_MovePlayerControl.setMovePlayerWindow(this);
    }

    public void deactivate()
    {
        if(m_MovePlayerControl != null)
        {
            m_MovePlayerControl.setMovePlayerWindow(null);
            m_MovePlayerControl = null;
        }
    }

    public void addListener(Listener listner)
    {
        synchronized (m_Listerners)
        {
            m_Listerners.add(listner);
        }
    }
    
    public void removeListener(Listener listner)
    {
        synchronized (m_Listerners)
        {
            m_Listerners.remove(listner);
        }
    }
    
    /**
     * Null until surfaceCreated and again after surfaceDestroyed, so callers should check
     * hasSurfaceHolder().
     */
    public SurfaceHolder getSurfaceHolder()
    {
        return m_SurfaceHolder;
    }
    
    public SurfaceView getSurfaceView()
    {
        return m_SurfaceView;
    }

    public boolean hasSurfaceHolder()
    {
        return (m_SurfaceHolder != null);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = r - l;
        int h = b - t;

        doLayout(w, h);
    }

    protected void doLayout()
    {
        doLayout(this.getWidth(), this.getHeight());
    }

    protected void doLayout(int w, int h)
    {
        int videoWidth  = w;
        int videoHeight = h;
        
        // The first rounding takes the width down to a multiple of 8 and the height to a multiple
        // of 2, before fitting to the aspect ratio.
        videoWidth  = (videoWidth & ~0x7);
        videoHeight = (videoHeight & ~0x1);
        
        if((m_VideoWidth > 0) && (m_VideoHeight > 0))
        {
            // Cross-multiplying compares aspect ratios without division. Example: a 1000x700 view
            // with 1920x1080 video gives 1,344,000 > 1,080,000, so the height becomes
            // 1080*1000/1920 = 562.
            if(m_VideoWidth*videoHeight > m_VideoHeight*videoWidth)
                videoHeight = m_VideoHeight*videoWidth/m_VideoWidth;
            else if(m_VideoWidth*videoHeight < m_VideoHeight*videoWidth)
                videoWidth = m_VideoWidth*videoHeight/m_VideoHeight;
        }

        videoWidth  = (videoWidth & ~0x7);
        // The second rounding continues the example: 562 becomes 560 and the width stays 1000.
        videoHeight = (videoHeight & ~0x3);

        // Centres the video rectangle; the example gives playerX 0 and playerY (700-560)/2 = 70.
        int playerX = (w - videoWidth)/2;
        int playerY = (h - videoHeight)/2;
        
        if(m_SurfaceWrapper != null)
        {
            m_SurfaceWrapper.measure(MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY));
            m_SurfaceWrapper.layout(playerX, playerY, playerX + videoWidth, playerY + videoHeight);

            Log.d("Sherbet", "parent width: " + ((View)m_SurfaceWrapper.getParent()).getWidth());
            Log.d("Sherbet", "Video Size: " + m_SurfaceX + " " + m_SurfaceY + " " + videoWidth + " " + videoHeight);
        }
        
        Log.d("Sherbet", "width: " + m_SurfaceWrapper.getWidth());

        if(m_SurfaceLayerView != null)
        {
            // The overlay spans from the stored offsets to the full view size, not just the video
            // rectangle.
            m_SurfaceLayerView.layout(m_SurfaceX, m_SurfaceY, w, h);
            Log.d("Sherbet", "Parent Size: " + m_SurfaceX + m_SurfaceY + " " + w + " " + h);
        }
    }
    
    public void setVideoSize(int width, int height, int surfaceX, int surfaceY)
    {
        // Acts only when the dimensions change, so offsets passed with an unchanged size are
        // ignored.
        if((m_VideoWidth != width) || (m_VideoHeight != height))
        {
            m_VideoWidth  = width;
            m_VideoHeight = height;
            
            m_SurfaceX    = surfaceX;
            m_SurfaceY    = surfaceY;
            
            updateSurfaceSize();
        }
    }
    
    protected void updateSurfaceSize()
    {
        // All we can do here is make the video as large as the width or height will allow
        // and then use that as the surface size.
        if((m_SurfaceHolder == null) || (m_VideoWidth == 0) || (m_VideoHeight == 0))
            return;

        doLayout();
    }

    SurfaceHolder.Callback m_SHCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            m_SurfaceWidth  = w;
            m_SurfaceHeight = h;
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d("Sherbet", "MovePlayerWindow." + "surfaceCreated");
            // The holder is stored before updateSurfaceSize, which returns early while it is null.
            m_SurfaceHolder = holder;
            updateSurfaceSize();

            synchronized(m_Listerners)
            {
                // Exceptions from a listener are swallowed, so one failing listener does not stop
                // the others.
                Iterator<Listener> i = m_Listerners.iterator();
                while(i.hasNext())
                {
                    Listener l = i.next();
                    try
                    {
                        l.onSurfaceCreated();
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d("Sherbet", "MovePlayerWindow." + "surfaceDestroyed");
            // Clearing the holder first makes the following updateSurfaceSize return without a
            // layout.
            m_SurfaceHolder = null;
            m_SurfaceWidth = m_SurfaceHeight = 0;
            updateSurfaceSize();

            synchronized(m_Listerners)
            {
                Iterator<Listener> i = m_Listerners.iterator();
                while(i.hasNext())
                {
                    Listener l = i.next();
                    try
                    {
                        l.onSurfaceDestroyed();
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }; 

    public void clearSurface()
    {
        if(m_SurfaceHolder == null)
            return;

        // lockCanvas can return null, and then nothing is drawn or posted.
        Canvas canvas = m_SurfaceHolder.lockCanvas();

        if(canvas != null)
        {
            canvas.drawRGB(0, 0, 0);
            m_SurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void enableSurface(boolean enable)
    {
        // Repeated calls with the same flag do nothing. The overlay is added after the wrapper, so
        // it draws on top and hides the video.
        if(enable && (m_SurfaceLayerView != null))
        {
            removeView(m_SurfaceLayerView);
            m_SurfaceLayerView = null;
        }
        else if(!enable && (m_SurfaceLayerView == null))
        {
            m_SurfaceLayerView = new View(getContext());
            m_SurfaceLayerView.setBackgroundColor(0xFF000000);
            addView(m_SurfaceLayerView);
            // A layout pass runs right away so the new overlay gets its bounds at once.
            doLayout();
        }
    }
}
