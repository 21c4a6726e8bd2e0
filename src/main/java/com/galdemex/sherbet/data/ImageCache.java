/*
 * Keeps downloaded image bytes in a size-capped in-memory cache and fetches missing images on a
 * fixed pool of worker threads. loadImage returns a cached bitmap at once or queues a Request.
 * Each Handler thread takes Requests from the shared queue, and Process downloads, decodes and
 * stores the bytes through the static instance before notifying a listener. Decoded bitmaps are
 * kept only through weak references and are rebuilt from the stored bytes when collected. The
 * constructor sets the static instance, so a cache must be built before any Request is processed.
 */
package com.galdemex.sherbet.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageCache
{
    /**
     * Raw encoded bytes by URL, kept in insertion order (the access-order flag is false), so
     * eviction drops the oldest stored image first.
     */
    protected LinkedHashMap<String, byte[]> m_ImageDataMap = null;
    protected LinkedBlockingQueue<Request>  m_Queue        = null;
    protected Handler[]                     m_Handlers     = null;
    /**
     * Decoded bitmaps held weakly, so the garbage collector can reclaim them while their bytes
     * stay in m_ImageDataMap.
     */
    protected HashMap<String, WeakReference<Bitmap>>   m_ImageMap = null;
    /**
     * Running total of the byte lengths in m_ImageDataMap, kept in step by setImage, removeImage
     * and clear.
     */
    protected int                                      m_CurrentSize;
    /**
     * Byte limit for m_ImageDataMap; zero means not yet computed, and setImage fills it in on
     * first use.
     */
    protected long                                     m_MemCacheSize = 0;
    protected static ImageCache                        g_Instance   = null;
    
    public ImageCache(int count)
    {
        m_ImageDataMap = new LinkedHashMap<String, byte[]>(0, 0.75f, false);
        m_CurrentSize = 0;
        m_ImageMap    = new HashMap<String, WeakReference<Bitmap>>();
        m_Queue       = new LinkedBlockingQueue<Request>();
        // Each Handler starts its thread in its constructor, so count threads are running and
        // blocked on the shared queue when this returns.
        m_Handlers    = new Handler[count];
        for (int i = 0; i < m_Handlers.length; i++)
            m_Handlers[i] = new Handler(m_Queue);

        g_Instance    = this;
    }

    public Bitmap loadImage(String url)
    {
        return loadImage(url, null, null);
    }

    public Bitmap loadImage(String url, Listener listener)
    {
        return loadImage(url, null, listener);
    }

    public Bitmap loadImage(String url, Object data)
    {
        return loadImage(url, data, null);
    }

    /**
     * Returns null while the image is not yet cached; the caller then learns of the result through
     * the listener, or through SherbetData when no listener is given. A request whose URL is
     * already queued is not queued twice, because Request.equals compares URLs.
     */
    public Bitmap loadImage(String url, Object data, Listener listener)
    {
        Bitmap image = getImage(url);
        if (image == null)
        {
            try
            {
                Request request = new Request(url, data, listener);
                if (!m_Queue.contains(request))
                    m_Queue.put(request);
            }
            catch (Exception e) { }
        }
        return(image);
    }

    public void terminate()
    {
        clear();
        for (int i = 0; i < m_Handlers.length; i++)
            m_Handlers[i].terminate();
    }

    /**
     * True if a queued or in-progress request matches data, where data may be a Request, a URL
     * string or the exact data object given to loadImage.
     */
    public boolean contains(Object data)
    {
        boolean result = true;
        if (!queueContains(data))
        {
            result = false;
            for (int i = 0; i < m_Handlers.length; i++)
            {
                Request r = m_Handlers[i].getRequest();
                if ((r != null) && r.equals(data))
                {
                    result = true;
                    break;
                }
            }
        }
        return(result);
    }
    
    private boolean queueContains(Object data)
    {
        for (Request r : m_Queue)
        {
            if (r.equals(data))
                return(true);
        }
        return(false);
    }

    public byte[] getImageData(String url)
    {
        synchronized(this)
        {
            return(m_ImageDataMap.get(url));
        }
    }

    /**
     * A live weak reference is returned directly; a cleared one is dropped and the bitmap is
     * decoded again from the cached bytes and re-registered.
     */
    public Bitmap getImage(String url)
    {
        Bitmap image = null;
        WeakReference<Bitmap> ref = m_ImageMap.get(url);
        if (ref != null)
        {
            image = ref.get();
            if (image != null)
                return(image);
            
            m_ImageMap.remove(url);
        }
        
        byte[] image_data = getImageData(url);
        if (image_data != null)
        {
            image = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
            if (image != null)
                m_ImageMap.put(url, new WeakReference<Bitmap>(image));
        }
        return(image);
    }

    /**
     * Removing any old entry first keeps m_CurrentSize from counting the same URL twice when an
     * image is replaced.
     */
    private void setImage(String url, byte[] data)
    {
        if (url != null)
        {
            removeImage(url);
            
        	if (data != null)
        	{
	            int size = data.length;
	            synchronized(this)
	            {
	            	if (m_MemCacheSize <= 0)
	            	{
	            		// Tablets get a fixed 5 MiB; otherwise 30% of the heap free at the first
	            		// store, e.g. 20,000,000 free bytes gives 6,000,000.
	            		m_MemCacheSize = (Screen.isTablet()) ? (5 * 1024 * 1024) : Math.round(0.3 * Runtime.getRuntime().freeMemory());
	                    Log.d("Sherbet", String.format("Image cache size %d", m_MemCacheSize));
	            	}

	            	// Evicts oldest entries until the new image fits strictly below the limit,
	            	// e.g. limit 100, current 90, new 30: entries are dropped until current falls
	            	// under 70.
	            	if ((m_CurrentSize + size) >= m_MemCacheSize)
	            	{
	            		Iterator<byte[]> i = m_ImageDataMap.values().iterator();
	            		while (i.hasNext())
	            		{
	            			// Checked before next() so eviction stops as soon as enough space has
	            			// been freed.
	            			if ((m_CurrentSize + size) < m_MemCacheSize)
	            				break;
	            			
	            			byte[] cache = i.next();
	            			m_CurrentSize -= cache.length;
	            			i.remove();
	            		}
	            	}

	            	m_CurrentSize += size;
	                m_ImageDataMap.put(url, data);
	            }
        	}
        }
    }

    protected void removeImage(String url)
    {
    	synchronized(this)
    	{
	        byte[] data = m_ImageDataMap.get(url);
	        if (data != null)
	        {
	        	m_CurrentSize -= data.length;
	        	m_ImageDataMap.remove(url);
	        }
    	}
    }

    public void clear()
    {
        synchronized(this)
        {
            m_ImageDataMap.clear();
            m_CurrentSize = 0;
        }
    }

    public static ImageCache getInstance()
    {
        return(g_Instance);
    }

    /**
     * Stops all worker threads and empties the byte cache before dropping the static reference.
     */
    public static void clearInstance()
    {
        if (g_Instance != null)
            g_Instance.terminate();
        g_Instance = null;
    }

    /**
     * One queued download; equals lets the queue and contains() match it by URL, by another
     * Request or by its data object.
     */
    public static class Request
    {
        private String m_Url;
        private Object m_Data;
        /**
         * Held weakly so a pending download does not keep the listener alive.
         */
        private WeakReference<Listener> m_Listener;
        private byte[] m_ImageData;
        private Bitmap m_Image;

        public Request(String url, Object data, Listener listener)
        {
            m_Url = url;
            m_Data = data;
            if (listener != null)
                m_Listener = new WeakReference<Listener>(listener);
            else
                m_Listener = null;
            m_ImageData = null;
            m_Image = null;
        }

        public Object getData() {
            return m_Data;
        }

        public String getUrl() {
            return m_Url;
        }

        public Bitmap getImage() {
            return m_Image;
        }

        public byte[] getImageData() {
            return m_ImageData;
        }
        
        public boolean equals(Object o) {
            boolean result = false;
            if (o != null)
            {
                if (o instanceof Request)
                    result = m_Url.equals(((Request)o).getUrl());
                else if (o instanceof String)
                    result = m_Url.equals((String)o);
                else if (o == m_Data)
                    result = true;
            }
            return(result);
        }

        /**
         * Runs on a Handler thread. The listener or SherbetData is called whether or not the
         * download worked, so getImage may be null in the callback.
         */
        public void Process()
        {
            Timer timer = null;
            try
            {
                URL url = new URL(m_Url);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                timer = new Timer();
                // After 30 seconds the Timeout disconnects the connection, which makes a stalled
                // connect or read fail with an exception.
                timer.schedule(new Timeout(conn), 30000);
                conn.connect();
                InputStream is = null;
                try
                {
                    is = conn.getInputStream();
                    if (is != null)
                        m_ImageData = Utils.convertStreamToByteArray(is);
                    timer.cancel();
                    timer = null;
                }
                finally
                {
                    if (is != null)
                        is.close();
                    conn.disconnect();
                }

                if (m_ImageData != null)
                {
                    try
                    {
                        m_Image = BitmapFactory.decodeByteArray(m_ImageData, 0, m_ImageData.length);
                        // Stores the raw bytes through the static instance, so the next getImage
                        // for this URL finds them.
                        ImageCache.getInstance().setImage(m_Url, m_ImageData);
                    }
                    catch (Exception ex) { }
                }
            }
            catch (Exception e)
            {
                Utils.LogToSystem(e);
            }
            // Cancels the timer when an exception skipped the cancel in the read block.
            if (timer != null)
                timer.cancel();

            // If a listener was given but has since been collected, no one is notified;
            // SherbetData is used only when none was given.
            if (m_Listener != null)
            {
                Listener listener = m_Listener.get();
                if (listener != null)
                    listener.onImageLoaded(this);
            }
            else
                SherbetData.getInstance().onImageLoaded(this);
        }

        private static class Timeout extends TimerTask
        {
            private HttpURLConnection m_Connection;

            public Timeout(HttpURLConnection connection)
            {
                m_Connection = connection;
            }

            @Override
            public void run()
            {
                Log.d("Sherbet", "Timed out while downloading image.");
                m_Connection.disconnect();
            }
        }
    }

    /**
     * Callback base class; subclasses override onImageLoaded, which runs on the worker thread.
     */
    public static class Listener
    {
        public void onImageLoaded(Request request)
        {
        }
    }

    private static class Handler extends Thread
    {
        private Request m_Request;
        private BlockingQueue<Request> m_Queue;
        private boolean m_Running;

        public Handler(BlockingQueue<Request> queue)
        {
            m_Queue = queue;
            m_Running = true;
            start();
        }

        public Request getRequest() {
            return(m_Request);
        }

        public void terminate()
        {
            m_Running = false;
            // The interrupt wakes a thread blocked in take(), which ends the loop via
            // InterruptedException.
            interrupt();
        }

        public void run()
        {
            try
            {
                while (m_Running)
                {
                    // Cleared before blocking so getRequest reports null while this thread is
                    // idle.
                    m_Request = null;
                    m_Request = m_Queue.take();
                    m_Request.Process();
                }
            }
            catch (java.lang.InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
