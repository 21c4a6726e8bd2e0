/*
 * Base panel for the LsDvr settings screens: it finds the device's location and the nearby
 * channels, and runs background helpers for signal polling and icon scaling. initPosition must run
 * first, because loadChannels needs m_Address (for its postal code) and loadSignals needs
 * m_Position. The two requests run independently, and whichever finishes second calls initChannels
 * to build m_Channels. The lookup results live in static fields, so every instance shares them.
 * showProgress and hideProgress keep a count so the spinner stays up until every started lookup
 * has finished. StrengthsThread polls a device's signal strengths, and ImageManager scales channel
 * icons on worker threads and caches them by URL for ChannelListItemView rows.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.LsDvrs;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.signals.Signal;
import com.galdemex.sherbet.data.signals.Signals;
import com.galdemex.sherbet.ui.settings.SettingsCategories;
import com.galdemex.sherbet.ui.settings.SettingsCategoryContentPanel;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Size;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsLsDvrBasePanel extends SettingsCategoryContentPanel {

    /**
     * These static fields are shared by all instances and outlive any single panel. The geocoder
     * is created only by the first constructor call.
     */
    protected static Geocoder m_Geocoder = null;
    protected static Address  m_Address = null;
    protected static LatLng   m_Position = null;
    
    protected static Signals        m_Signals = null;
    protected static ContentRequest m_SignalsRequest = null;

    protected static Channels       m_AllChannels = null;
    protected static ContentRequest m_AllChannelsRequest = null;
    
    protected static Channels       m_Channels = null;
    
    protected static LsDvrs         m_Lsdvrs = null;
    protected static LsDvrs.LsDvr   m_Device = null;
    
    /**
     * Sizes are chosen per device type when the panel is constructed. Every color is ARGB with
     * full alpha.
     */
    protected int m_TitleFontSize = Screen.isTablet() ? 24 : 21;
    protected int m_TitleTextColor = 0xfff0f0f0;
    protected int m_TitleFontStyle = Font.Style.Bold;

    protected int m_SubTitleFontSize = Screen.isTablet() ? 20 : 17;
    protected int m_SubTitleTextColor = 0xfff0f0f0;
    protected int m_SubTitleFontStyle = Font.Style.Bold;
    
    protected int m_TextFontSize = Screen.isTablet() ? 20 : 17;
    protected int m_TextTextColor = 0xffe0e0e0;
    protected int m_TextFontStyle = Font.Style.Regular;

    protected int m_HintFontSize = Screen.isTablet() ? 20 : 17;
    protected int m_HintTextColor = 0xff808080;
    protected int m_HintFontStyle = Font.Style.Regular;
    
    protected int m_EditFontSize = Screen.isTablet() ? 20 : 17;
    protected int m_EditTextColor = 0xff202020;
    protected int m_EditFontStyle = Font.Style.Regular;

    protected int m_ButtonFontSize = Screen.isTablet() ? 20 : 17;
    protected int m_ButtonTextColor = 0xfff0f0f0;
    protected int m_ButtonBackColor = 0xff808080;
    protected int m_ButtonFontStyle = Font.Style.Bold;

    protected int m_StatusFontSize = Screen.isTablet() ? 18 : 15;
    protected int m_StatusTextColor = 0xffe0e0e0;
    protected int m_StatusFontStyle = Font.Style.Regular;
    
    protected int m_OuterGutterL = 20;
    protected int m_OuterGutterR = 20;
    protected int m_OuterGutterT = Screen.isTablet() ? 20 : 5;
    protected int m_OuterGutterB = 20;
    protected int m_InnerGutterV = 5;
    protected int m_InnerGutterH = 10;
    
    protected int m_ButtonHeight = Screen.isTablet() ? 50 : 42;

    /**
     * Counts showProgress calls that have not yet been matched by hideProgress. With both lookups
     * running the count is 2, and the first completion drops it to 1, so the spinner stays
     * visible.
     */
    private int  m_ProgressShowCount = 0;
    protected ProgressDialog m_Progress = null;

    public SettingsLsDvrBasePanel(Context ctx) {
        super(ctx);
        m_Category = SettingsCategories.LsDvr;
        if (m_Geocoder == null) {
            m_Geocoder = new Geocoder(ctx, Locale.getDefault());
        }
    }

    @Override
    public void activate() {
        super.activate();
        // The data listener is attached on activate and detached on deactivate, so icon-update
        // events reach only active panels.
        SherbetData.getInstance().addListener(sherbetDataListener);
    }
    
    @Override
    public void deactivate() {
        super.deactivate();
        SherbetData.getInstance().removeListener(sherbetDataListener);
    }

    /**
     * Returns the channel list filtered by signals. It stays null until initChannels has run.
     */
    public ArrayList<Channel> getChannels() {
        return m_Channels;
    }

    @Override
    protected void doLayout(int wWidth, int wHeight) {
        super.doLayout(wWidth, wHeight);
    }

    protected void showProgress(String message) {
        m_ProgressShowCount++;
        // The dialog is created once and reused. Each call replaces its message with the latest
        // one.
        if (m_Progress == null) {
            m_Progress = new ProgressDialog(getContext());
            m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        m_Progress.setMessage(message);
        m_Progress.show();
    }
    
    protected void hideProgress() {
        m_ProgressShowCount--;
        if (m_ProgressShowCount <= 0) {
            if (m_Progress != null) {
                m_Progress.hide();
            }
        }
    }
    
    protected void initPosition() {
        // Runs the lookup only while no position is known. Once m_Position is set, later calls do
        // nothing, and the address from that lookup stays as it is.
        if (m_Position == null) {
            try {
                LocationManager locationMgr = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
                m_Address  = null;
                if (locationMgr != null) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    // Passing true limits the choice to enabled providers. With none enabled, the
                    // provider is null and the position stays unknown.
                    String  provider = locationMgr.getBestProvider(criteria, true);
                    if (provider != null) {
                        // Uses only a cached fix and requests no new one. If nothing is cached,
                        // both m_Position and m_Address remain null.
                        Location loc = locationMgr.getLastKnownLocation(provider);
                        if (loc != null) {
                            m_Position = new LatLng(loc.getLatitude(), loc.getLongitude());
                            try { 
                                // If geocoding fails, the position is still kept but m_Address
                                // stays null. Signals can then load while channels cannot.
                                List<Address> addrs = m_Geocoder.getFromLocation(m_Position.latitude, m_Position.longitude, 1);
                                m_Address = (addrs != null) && (addrs.size() > 0) ? addrs.get(0) : null;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("LSDVR", e.toString());
            }
        }
    }

    protected void loadChannels() {
        // A non-null request means a lookup is still in flight; it is cleared in onComplete. This
        // stops duplicate requests and skips the lookup when no address is known.
        if ((m_AllChannelsRequest == null) && (m_Address != null)) {
            // Clears the old result so that onSignalsLoaded cannot join the new signals against a
            // stale channel list.
            m_AllChannels = null;
            m_AllChannelsRequest  = new ContentRequest(Channels.Url(m_Address.getPostalCode()), new ContentRequest.Listener() {
                @Override
                public void onComplete(ContentRequest result) {
                    m_AllChannelsRequest = null;
                    m_AllChannels = new Channels(result.getObjectResponse());
                    onChannelsLoaded();
                }
            });
            m_AllChannelsRequest.setLogStartStop(true);
            m_AllChannelsRequest.execute();
            // Each started request adds one to the progress count. The matching hideProgress runs
            // in onChannelsLoaded or onSignalsLoaded.
            showProgress("Looking up Channels");
        }
    }
    
    protected void onChannelsLoaded() {
        // Starts icon loading. Each onChannelIconUpdated event received while the panel is active
        // calls loadNextChannelIcon again.
        m_AllChannels.loadNextChannelIcon();
        // The join runs only when both results exist, so only the later of the two completions
        // builds m_Channels.
        if (m_Signals != null) {
            initChannels();
        }
        hideProgress();
    }
    
    protected void loadSignals() {
        if ((m_SignalsRequest == null) && (m_Position != null)) {
            // Fixed values passed to Signals.getUrl as radiusM and channelDB.
            int radiusM =   500;
            int channelDB = -70;

            m_SignalsRequest = new ContentRequest(Signals.getUrl(m_Position.latitude, m_Position.longitude, radiusM, channelDB),
                    new ContentRequest.Listener() {
                @Override
                public void onComplete(ContentRequest result) {
                    m_SignalsRequest = null;
                    m_Signals = new Signals(result.getXMLResponse());
                    onSignalsLoaded();
                }
            });
            m_SignalsRequest.execute();
            showProgress("Looking up Stations");
        }
    }
    
    protected void onSignalsLoaded() {
        if (m_AllChannels != null) {
            initChannels();
        }
        hideProgress();
    }

    protected void initChannels() {
        // Builds a new list in the order of m_Signals. Signals with no matching channel are
        // skipped. A channel that matches two signals is added twice, because the loop does not
        // check for duplicates.
        m_Channels = new Channels();
        if ((m_Signals != null) && (m_AllChannels != null)) {
            for (Signal signal : m_Signals) {
                Channel channel = m_AllChannels.getChannel(signal);
                if (channel != null) {
                    m_Channels.add(channel);
                }
            }
        }
    }
    
    protected void scanLsDvrs() {
        // The first call passes the listener to the LsDvrs constructor. Later calls add the
        // listener again and call load. onLsDvrScanComplete removes it after each completion, so
        // each scan has a single registration.
        if (m_Lsdvrs == null) {
            m_Lsdvrs = new LsDvrs(lsdvrsListener);
        }
        else {
            m_Lsdvrs.addListener(lsdvrsListener);
            m_Lsdvrs.load();
        }
    }
    
    protected void onLsDvrScanComplete() {
        m_Lsdvrs.removeListener(lsdvrsListener);
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onWifiChanged(boolean available) {
    }

    public void onWifiScanComplete() {
        ;
    }

    /**
     * Each instance has its own listener objects, so adding and removing them affects only this
     * panel.
     */
    protected LsDvrs.Listener lsdvrsListener = new LsDvrs.Listener() {
        @Override
        public void onComplete() {
            onLsDvrScanComplete();
        }
    };
    
    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
        @Override
        public void onChannelIconUpdated(Channel channel) {
            channelIconUpdated(channel);
        }
    };
    
    protected void channelIconUpdated(Channel channel) {
        if (m_AllChannels != null) {
            m_AllChannels.loadNextChannelIcon();
        }
    }
    
    /**
     * Does nothing here. StrengthsThread passes each reading to setStrengths, so a subclass must
     * override it to receive the values.
     */
    protected static class Strengths implements Runnable {
        
        public void setStrengths(LsDvrs.LsDvr.ChannelsSignalMap map) {
        }
        
        @Override
        public void run() {
        }
        
    }

    /**
     * Starts a signal-strength session on the device, then reads the strengths every 3 seconds and
     * passes them to m_Strengths until told to stop. It ends the session after the loop.
     */
    protected static class StrengthsThread extends Thread {

        protected Strengths    m_Strengths;
        protected LsDvrs.LsDvr m_Device;
        protected Channels     m_Channels;
        protected boolean      m_Placement;
        protected volatile boolean m_Exit;
        
        StrengthsThread(Strengths strenghts, LsDvrs.LsDvr device, Channels channels, boolean placement) {
            m_Strengths = strenghts;
            m_Device = device;
            m_Exit = false;
            m_Channels = channels;
            m_Placement = placement;
        }
        
        /**
         * Sets the flag and then waits for the thread to finish, which can take up to a 3-second
         * sleep plus one read. Calling it from this same thread would wait forever, because a
         * thread that joins itself never returns.
         */
        public void exit() {
            m_Exit = true;
            try {
                this.join();
            } catch (Exception e) { ; }
        }

        @Override
        public void run() {
            m_Device.startSignalStrengths(m_Placement, m_Channels);
            while (!m_Exit) {
                try {
                    m_Strengths.setStrengths(m_Device.getSignalStrengths());
                    Thread.sleep(3*1000);
                }
                catch (InterruptedException e) { m_Exit = true; }
            }
            m_Device.endSignalStrengths();
        }
    }

    /**
     * A process-wide singleton, built lazily, that scales channel icons on a pool of two threads
     * and caches the results by icon URL. The target size is fixed by whichever call creates it,
     * so later calls with other sizes reuse the first size until finished() resets it.
     */
    static class ImageManager {

        private static ImageManager m_Instance = null;

        private final Map<String, Bitmap> m_ImageMap;
        private final int m_Width;
        private final int m_Height;
        private ExecutorService m_ExecutorService;

        private ImageManager(int w, int h) {
            m_Width   = w;
            m_Height  = h;
            m_ImageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
            m_ExecutorService = Executors.newFixedThreadPool(2);
        }

        /**
         * Clears the cache, shuts down the pool and drops the instance, so the next scaleImage
         * call builds a new manager with its own size.
         */
        public static void finished() {
            if (m_Instance != null) {
                synchronized (ImageManager.class) {
                    m_Instance.m_ImageMap.clear();
                    m_Instance.m_ExecutorService.shutdown();
                    m_Instance = null;
                }
            }
        }

        public static void scaleImage(int w, int h, ChannelListItemView view) {
            // A zero or negative area is ignored, and no instance is created for it.
            if ((w > 0) && (h > 0)) {
                if (m_Instance == null) {
                    synchronized (ImageManager.class) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each creating an instance.
                    if (m_Instance == null) {
                        m_Instance = new ImageManager(w, h);
                    }
                    }
                }
                m_Instance.scaleImage(view);
            }
        }
        
        public void scaleImage(ChannelListItemView view) {
            final String url = view.getChannel() != null ? view.getChannel().iconUrl() : null;
            // On a cache hit, the icon is set straight away on the calling thread.
            if ((url != null) && m_ImageMap.containsKey(url)) {
                view.setIcon(m_ImageMap.get(url));
            } else {
                final Channel channel = view.getChannel();
                // The Handler belongs to the calling thread, the UI thread when called from
                // onDraw, so handleMessage runs there. The channel check drops the result if the
                // view has since been given another channel.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (view.getChannel() == channel) {
                            view.setIcon((Bitmap) msg.obj);
                        }
                    }
                };
                m_ExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = loadIcon(channel);
                        Message message = handler.obtainMessage(1, bitmap);
                        handler.sendMessage(message);
                    }
                });
            }
        }

        protected Bitmap loadIcon(Channel channel) {
            // A null channel or a null cropped icon yields null, and nothing is cached.
            Bitmap bitmap = channel != null ? channel.icon_cropped() : null;
            if (bitmap != null) {
                Size size = ChannelListItemView.getIconSize(bitmap.getWidth(), bitmap.getHeight(), m_Width, m_Height);
                bitmap = Bitmap.createScaledBitmap(bitmap, size.Width, size.Height, false);
            }
            // Only non-null bitmaps with a URL are cached, so a failed load is tried again on a
            // later request.
            if ((bitmap != null) && (channel != null) && (channel.iconUrl() != null)) {
                m_ImageMap.put(channel.iconUrl(), bitmap);
            }
            return bitmap;
        }

    }

    protected static class ChannelListItemView extends ListItem.View {

        public Size      m_IconArea = null;
        public ImageView m_IconView = null;
        public Channel   m_Channel = null;
        /**
         * Sizes are in units that onMeasure converts through Screen.ddpX and Screen.ddpY.
         */
        public int       m_ContentSize = ContentSize();
        public int       m_RoundedRadius = Screen.isTablet() ? 10 : 8;
        public int       m_InnerGutterY = !Screen.isTablet() ? 5 : 10;

        public static int ContentSize() {
            return Screen.isTablet() ? 130 : 82;
        }
        
        public ChannelListItemView(Context context) {
            super(context);
            m_OuterGutterX = 0;
        }

        public Channel getChannel() {
            return m_Channel;
        }

        @Override
        public void create() {
            super.create();
            m_IconView = Utils.createImageView(this);
        }

        @Override
        public void apply(Object content) {
            super.apply(content);

            try {
                // Content that is not a Channel leaves m_Channel null, so loadIcon never starts
                // for that row.
                m_Channel = m_ContentItem != null && m_ContentItem instanceof Channel ? (Channel) m_ContentItem : null;
            }
            catch (Exception e) { 
                m_Channel = null;
            }
            update();
        }

        @Override
        public void update() {
            // Clearing the drawable is the condition loadIcon checks, so the next draw requests
            // the icon for the newly applied channel.
            m_IconView.setImageDrawable(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always reports a fixed square: 130 on tablets
            // and 82 on phones, before conversion.
            int w = Screen.ddpX(m_ContentSize);
            int h = Screen.ddpY(m_ContentSize);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            loadIcon();
        }

        protected void loadIcon() {
            // Needs m_IconArea to be set, an empty image view, and a channel whose icon is loaded.
            // Otherwise drawing does not request an icon.
            if (m_IconArea != null && m_IconView.getDrawable() == null && m_Channel != null && m_Channel.iconLoaded()) {
                m_IconView.setImageBitmap(null);
                ImageManager.scaleImage(m_IconArea.Width, m_IconArea.Height, this);
            }
        }
        
        protected void setIcon(Bitmap image) {
            m_IconView.setImageBitmap(image);
            // Lays the row out again after each icon change.
            doLayout();
        }

        /**
         * Fits the icon into 90% of the wrap width while keeping its aspect ratio, and falls back
         * to fitting the height if the result is too tall. For a 100x50 area, a 200x100 icon gives
         * 90x45. A 100x200 icon first gives 90x180, which is too tall, so it becomes 25x50. A zero
         * icon dimension gives a zero size.
         */
        static Size getIconSize(int iconW, int iconH, int wrapW, int wrapH) {
            Size size = new Size();
            int iconWrapW = wrapW * 9 / 10;
            int iconWrapH = wrapH;
            size.Width  = iconWrapW;
            size.Height = 0 < iconW ? iconWrapW * iconH / iconW : 0;
            if (iconWrapH < size.Height) {
                size.Height = iconWrapH;
                size.Width  = 0 < iconH ? iconWrapH * iconW / iconH : 0;
            }
            return size;
        }
    }

}
