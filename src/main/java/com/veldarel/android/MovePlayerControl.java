package com.veldarel.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evbevio.apsdk.PlayerDelegate;
import com.evbevio.apsdk.voEvbeVioSource;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.SherbetData;
import com.visualon.OSMPEngine.voOnStreamSDK;
import com.visualon.OSMPUtils.voOSOption;
import com.visualon.OSMPUtils.voOSVideoFormatImpl;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MovePlayerControl implements voOnStreamSDK.onEventListener, PlayerDelegate {
    // Local server endpoints
    protected static final String LocalServerUrl     = "http://localhost:5404/ts/video.ts";
    protected static final String LocalServerUrl_HLS = "http://localhost:5404/ts/video.m3u8";
    public String LocalServerUrl() {
        // Tablets get the HLS playlist and other devices the TS stream, both from the same local
        // port.
        return m_TabletDevice ? LocalServerUrl_HLS : LocalServerUrl;
    }

    /**
     * A listener interface used to interact with the player data.
     */
    public static class Listener {
        /**
         * Called when the player initialization is complete
         */
        public void onPlayerInitialized() {}

        /**
         * Called when the player has a one or more video frames ready for {@link MovePlayerWindow window} display.
         */
        public void onMovieReadyForDisplay() {}

        /**
         * Called when the start command succeeded, before streaming has started.
         */
        public void onMovieStreamingStarting() {}

        /**
         * Called when the streaming flag turns on.
         */
        public void onMovieStreamingStarted() {}

        /**
         * Called when the streaming flag turns off.
         */
        public void onMovieStreamingStopped() {}

        /**
         * Called when a streamlet is ready.
         */
        public void onStreamletReady() {}

        /**
         * Called when the stream is flushed.
         */
        public void onStreamFlushed() {}

        /**
         * Called when the video view changed screen.
         */
        public void onViewChangedScreen() {}

        /**
         * Called when the video dimensions change.
         */
        public void onScreenDimensionsChanged() {}

        /**
         * Called when the play status changes.
         */
        public void onStatusChanged() {}

        /**
         * Called when the current, maximum available and maximum user bitrates change.
         */
        public void onBitrateChanged() {}

        /**
         * Called when the content status changes.
         */
        public void onContentStatusChanged() {}

        /**
         * Once the current playhead position changes, this method is called.  It can be used to update onscreen controls etc.
         */
        public void onCurrentPosition() {}

        /**
         * Called when a timeline starts.
         */
        public void onTimelineStarted() {}

        /**
         * Called when new content asset info is available.
         */
        public void onAssetStarted() {}

        /**
         * Called when requested video thumbnails images are loaded.
         */
        public void onThumbnailLoaded(int id, long assetId, long posMs, String url, byte[] data) {}

        /**
         * Called when a UMS notification is received.
         */
        public void onUmsNotification(String message) {}

        /**
         * When the error state changes, this method is called to notify the client so the error can be handled gracefully
         * while the user is watching the video.
         */
        public void onErrorStateChanged() {}

        /**
         * Called when the media ends.
         */
        public void onMediaEnded() {}

        /**
         * Closed Caption subtitle image displays will be received through this notification.
         */
        public void onCCResourceDisplay(int command, int regionId, int animationTime, int endOfGroup, int posFromLeft,
                                int posFromTop, int imageWidth, int imageHeight, int imageSize, byte[] imageBuffer) {}
    }

    /** Registers the specified listener for player notifications. */
    public void addListener(Listener listner) {
        // Registration shares the set's lock with notification, so it waits for a running
        // notification to finish. A listener added twice is kept once.
        synchronized (m_Listerners) {
            m_Listerners.add(listner);
        }
    }

    /** Unregisters the specified listener for player notifications. */
    public void removeListener(Listener listner) {
        synchronized (m_Listerners) {
            m_Listerners.remove(listner);
        }
    }

    public MovePlayerControl(Context context) {
        Log.d("Sherbet", "MovePlayerControl.MovePlayerControl");
        m_Context = context;
        m_TabletDevice = Utils.isTablet(m_Context);
        // The listener set is created in the constructor, so add and remove work as soon as the
        // object exists. Tablet detection is fixed at construction.
        m_Listerners = new HashSet<Listener>();
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // software decoding for newer devices
            m_DecoderType = DecoderSW;
        } else if (android.os.Build.VERSION.SDK_INT >= 14) {
            // software decoding for newer devices
            m_DecoderType = DecoderSW;
        } else {
            // software decoding for old devices
            m_DecoderType = DecoderSW;
        }
    }

    // Initialization status
    protected int                          m_InitializeStatus           = InitStatus.Unknown;   // the player initialization status (initializing, succeeded, failed)
    protected int                          m_CreateResult               = 0;                    // the source create result (0 = success)
    protected MovePlayerWindow             m_Window                     = null;                 // the current view window
    protected SurfaceView                  m_SurfaceView                = null;                 // the current surface view
    protected Context                      m_Context                    = null;                 // the source context
    protected boolean                      m_TabletDevice               = false;                // true we are running on a tablet

    // Media attributes
    protected voOnStreamSDK                m_Engine                     = null;                 // the voOnStreamSDK engine instance
    protected voEvbeVioSource             m_Source                     = null;                 // the native movePlay media source used to connect the engine
    protected long                         m_SrcReadButPtr              = 0;                    // the pointer used for source and engine connections
    protected boolean                      m_SourceInitialized          = false;                // true when the source is initialized
    protected static final int             DecoderSW                          = 0;              // software decoder index
    protected static final int             DecoderIOMX                        = 1;              // OpenMAX decoder index
    protected static final int             DecoderMC                          = 2;              // MediaCodec decoder index
    protected int                          m_DecoderType                = DecoderSW;            // the decoder type
    protected HashSet<Listener>            m_Listerners                 = null;                 // the registered listeners

    // Playing (starting, playing, error, stopping, resuming) attributes
    protected MovePlayerControl.StartParams           m_StartParams                = null;                 // the source start parameters
    protected ContentItem                   m_PreviousContentItem        = null;                 // the previously played content item
    protected int                          m_PlayStatus                 = PlayStatus.Stopped;   // the current playStatus state of the source (playing, complete)
    protected boolean                      m_StartPaused                = false;                // true to pause once playing starts
    protected int                          m_ContentStatus              = -1;                   // the current content state
    protected String                       m_gapUrl                     = null;                 // the last received gap url
    protected int                          m_Bitrate                    = 0;                    // the current engine bitrate
    protected int                          m_MaxAvailBitrate            = 0;                    // the maximum available engine bitrate
    protected int                          m_MaxUserBitrate             = 0;                    // the maximum user bitrate

    // Data attributes
    protected long                         m_Position                   = -1;                   // the last received playback position
    protected String                       m_TimelineTitle              = null;                 // the last received timeline title
    protected String                       m_TimelineUrl                = null;                 // the last received timeline url
    protected long                         m_TimelineContainerId        = 0;                    // the last received timeline container id
    protected long                         m_TimelineAnchor             = 0;                    // the last received timeline anchor
    protected long                         m_TimelineLiveDelay          = 0;                    // the last received timeline live-delay (ms)
    protected long                         m_TimelineDuration           = -1;                   // the last received timeline duration
    protected long                         m_AssetId                    = -1;                   // the last received asset id
    protected String                       m_AssetTitle                 = null;                 // the last received asset title
    protected String                       m_AssetGuid                  = null;                 // the last received asset guid
    protected long                         m_AssetStartTime             = -1;                   // the last received asset start time (relative)
    protected long                         m_AssetStopTime              = -1;                   // the last received asset stop time (relative)
    protected long                         m_AssetDuration              = -1;                   // the last received asset duration
    protected boolean                      m_MovieStreaming             = false;                // true when streaming a MoveMedia object
    protected Error                        m_Error                      = null;                 // the last received player error

    // Subscriber/User attributes
    protected int                          m_UserType                   = 0;                    // the user type
    protected String                       m_SubscriberId               = null;                 // the subscriber id
    protected String                       m_SubscriberGuid             = null;                 // the subscriber guid
    protected String                       m_SubscriberName             = null;                 // the subcriber name
    protected String                       m_DomainId                   = null;                 // the domain id
    protected String                       m_ServiceId                  = null;                 // the service id
    protected String                       m_UmsHostName                = null;                 // the UMS host name
    protected String                       m_ChannelLineup              = null;                 // the channel lineup data string
    protected String                       m_ChanelHeaders              = null;                 // the channel lineup headers
    protected String                       m_RestrictedChannels         = null;                 // the extracted list of restricted channels (from lineup data)
    protected String                       m_UserDeviceName             = null;                 // the user device name
    protected String                       m_TokenKey                   = null;                 // the TokenKey for heartbeat
    protected String                       m_TokenSecret                = null;                 // the TokenSecret for heartbeat
    protected int                          m_VideoWidth                 = 0;                    // the last set video width value
    protected int                          m_VideoHeight                = 0;                    // the last set video height value
    protected long                         m_SuspendTime                = 0;                    // the suspend start time (0 - playing, suspend start > 0)
    protected byte[]                       m_License                    = null;                 // the voSDK engine license

    // Constants
    protected static final long            LiveTVTimeInterval           = 10 * 1000;            // the maximum divergence between timeline time and UTC time still counted as live TV
    protected static final long            UpdateRemotePlayersInterval  = 10 * 1000;

    /** Constants indicating the initialization status values. */
    public static class InitStatus {
        public static final int Unknown       = -1;
        public static final int Initializing  = 0;
        public static final int Failed        = 1;
        public static final int Succeeded     = 2;
    }

    /** Constants indicating the play status values. */
    public static class PlayStatus {
        public static final int Stopped          = 0;
        public static final int Error            = 1;
        public static final int Complete         = 2;
        public static final int Loading          = 3;
        public static final int Waiting          = 4;
        public static final int Authorizing      = 5;
        public static final int Buffering        = 6;
        public static final int Playing          = 7;
        public static final int Paused           = 8;
        public static final int FastForwarding   = 9;
        public static final int Rewinding        = 10;
        public static final int Stalled          = 11;
    }

    /** Constants indicating the enable status values. */
    public static class EnableStatus {
        public static final int Unknown  = -1;
        public static final int Disabled = 0;
        public static final int Enabled  = 1;
    }

    /** Constants indicating the heartbeat status values. */
    public static class HeartbeatStatus {
        public static final int Unknown                   = -1;
        public static final int ServerLost                = 0;
        public static final int Deactivated               = 1;
        public static final int FailedValidation          = 2;
        public static final int UmsError                  = 3;
        public static final int NotInitialized            = 4;
        public static final int Established               = 5;
        public static final int UnauthorizedChannel       = 6;
        public static final int UnauthorizedVOD           = 7;
        public static final int UnauthorizedLocation      = 8;
        public static final int UnauthorizedTransientLocation = 9;
        public static final int ConcurrencyLimit          = 10;
        public static final int RestrictedDevice          = 11;
        public static final int UnauthorizedDevice        = 12;
        public static final int ExpiredContentVOD         = 13;

        /**
         * Unknown (-1) is the only status that counts as not initialized. succeeded means exactly
         * Established; every other known status, including the unauthorized and limit values,
         * counts as failed.
         */
        public static boolean initialized(int status) {
            return Unknown != status;
        }

        public static boolean succeeded(int status) {
            return initialized(status) && Established == status;
        }

        public static boolean failed(int status) {
            return initialized(status) && Established != status;
        }
    }

    /** A player error. */
    public static class Error {
        protected int                      m_Code          = 0;                                    // the error number
        protected String                   m_Message       = null;                                 // the error text
        protected int                      m_Severity      = 0;                                    // the error severity
        protected int                      m_DetailCode    = 0;                                    // the error detail number
        protected String                   m_DetailMessage = null;                                 // the error detail text

        public Error() {}

        public Error(int code, String message, int severity, int detailCode, String detailMessage) {
            m_Code = code;
            m_Message = message;
            m_Severity = severity;
            m_DetailCode = detailCode;
            m_DetailMessage = detailMessage;
        }

        public int getCode() {return m_Code;}
        public String getMessage() {return m_Message;}
        public int getSeverity() {return m_Severity;}
        public int getDetailCode() {return m_DetailCode;}
        public String getDetailMessage() {return m_DetailMessage;}
    }

    /** Constants indicating the movie playing status values. */
    public enum PlayingStatus {
        SINGLE,
        ALL,
        PRIMETIME
    }

    /** The movie play parameters. */
    public static class StartParams {
        protected String          m_QvtUrl         = null;                                // the asset movePlaySet url
        protected long            m_StartPosition  = -1;                                  // the start position
        protected ContentItem     m_ContentSource  = null;                                // the content source
        protected boolean         m_ParentalConfirmed = false;                            // true when parental confirmation was given
        protected PlayingStatus   m_PlayingStatus  = PlayingStatus.SINGLE;                 // the playing status

        public StartParams(ContentItem contentSource, String qvtUrl, long lStartPosition, PlayingStatus playingStatus) {
            m_QvtUrl = qvtUrl;
            m_StartPosition = lStartPosition;
            m_PlayingStatus = playingStatus;
            m_ContentSource = contentSource;
        }

        /**
         * Reuses the object for another play: only the content source and playing status change,
         * while the url, start position and parental flag are kept.
         */
        public void init(ContentItem contentSource, PlayingStatus playingStatus) {
            m_PlayingStatus = playingStatus;
            m_ContentSource = contentSource;
        }

        public String getQvtUrl() {return m_QvtUrl;}
        /**
         * Despite its name, this overload replaces the QVT url, not the content source.
         */
        public void setContentSource(String value) {m_QvtUrl = value;}

        public long getStartPosition() {return m_StartPosition;}
        public void setStartPosition(long value) {m_StartPosition = value;}

        public ContentItem getContentSource() {return m_ContentSource;}
        public void setContentSource(ContentItem value) {m_ContentSource = value;}

        public boolean getParentalConfirmed() {return m_ParentalConfirmed;}
        public void setParentalConfirmed(boolean value) {m_ParentalConfirmed = value;}

        public PlayingStatus getPlayingStatus() {return m_PlayingStatus;}

        /**
         * Writes the content item fields and playing_status in lower case, so PRIMETIME becomes
         * "primetime". Any JSON error is swallowed, which can leave a partly filled object.
         */
        public void addFields(JSONObject obj) {
            try {
                if (m_ContentSource != null) m_ContentSource.addFields(obj);
                obj.put("playing_status", m_PlayingStatus.name().toLowerCase());
            } catch(Exception e) {}
        }
    }

    public StartParams getStartParams() {return m_StartParams;}
    public ContentItem getPreviousContentItem() {return m_PreviousContentItem;}

    /** Get the current play status. */
    public int getPlayStatus() {return m_PlayStatus;}

    /** Get the player content status. */
    public int getContentStatus() {return m_ContentStatus;}

    /** Get the adaptive bitrate (kpbs). */
    public int getBitrate() {return m_Bitrate;}

    /** Get the maximum avail bitrate (kpbs). */
    public int getMaxAvailBitrate() {return m_MaxAvailBitrate;}

    /** Get the maximum user bitrate (kpbs). */
    public int getMaxUserBitrate() {return m_MaxUserBitrate;}

    /** Get the current playhead position. */
    public long getPosition() {return m_Position;}

    /** Get the current timeline title. */
    public String getTimelineTitle() {return m_TimelineTitle;}

    /** Get the current timeline url. */
    public String getTimelineUrl() {return m_TimelineUrl;}

    /** Get the current timeline container id.*/
    public long getTimelineContainerId() {return m_TimelineContainerId;}

    /** Get the current timeline anchor. */
    public long getTimelineAnchor() {return m_TimelineAnchor;}
    /**
     * An anchor of 0 means not anchored; clearPlaySessionData resets it to 0.
     */
    public boolean isTimelineAnchored() {return m_TimelineAnchor != 0;}

    /** Get the current timeline live delay. */
    public long getTimelineLiveDelay() {return m_TimelineLiveDelay;}

    /** Get the current duration. */
    public long getTimelineDuration() {return m_TimelineDuration;}

    /** Get the current asset id. */
    public long getAssetId() {return m_AssetId;}

    /** Get the current asset title. */
    public String getAssetTitle() {return m_AssetTitle;}

    /** Get the current asset guid. */
    public String getAssetGuid() {return m_AssetGuid;}

    /** Get the current asset relative start time. */
    public long getAssetStartTime() {return m_AssetStartTime;}

    /** Get the current asset relative stop time. */
    public long getAssetStopTime() {return m_AssetStopTime;}

    /** Get the current asset duration. */
    public long getAssetDuration() {return m_AssetDuration;}

    /** Return true if the engine is created. */
    public boolean isEngineCreated() {return m_Engine != null;}
    public boolean isEngineConnectedToWindow() {return m_SurfaceView != null;}

    /** Return true if the source is created and initialized. */
    public boolean isSourceCreated() {return m_Source != null && m_SourceInitialized;}

    /** Get the source create result value (0 - success). */
    public int sourceCreateResult() {return m_CreateResult;}
    public boolean isSourceConnectedToEngine() {return m_SrcReadButPtr != 0;}

    /** Get if the engine and source are initialized. */
    public boolean isInitialized() {return isEngineCreated() && isSourceCreated() && isSourceConnectedToEngine();}

    /** Get if the engine and source are initializing. */
    public boolean isInitializing() {return m_InitializeStatus == InitStatus.Initializing;}

    /** Get if the engine and source have succeeded initializing. */
    public boolean isInitializeSucceeded() {return m_InitializeStatus == InitStatus.Succeeded;}

    /** Get if the engine and source have failed initializing. */
    public boolean isInitializeFailed() {return m_InitializeStatus == InitStatus.Failed;}

    /** Get if a movie play was started. */
    private boolean _isStarted() {return m_StartParams != null;}
    public boolean isStarted() {return _isStarted();}
    public boolean isStreaming() {return m_MovieStreaming;}
    public boolean isError() {return m_Error != null;}
    /**
     * True once streaming began or an error was recorded, so callers waiting for the start outcome
     * can stop on either.
     */
    public boolean didStarted() {return isStreaming() || isError();}

    /** Return true if the movePlay is active. */
    public boolean isMovePlayActive() {return m_Source != null ? m_Source.IsMovePlayActive() : false;}

    /**
     * m_SuspendTime is 0 when not suspended, so getSuspendTime is only meaningful while
     * isSuspended is true; otherwise it returns the whole elapsedRealtime.
     */
    public boolean isSuspended() {return 0 < m_SuspendTime;}
    public long getSuspendTime() {return SystemClock.elapsedRealtime() - m_SuspendTime;}
    public void clearSuspendTime() {m_SuspendTime = 0;}

    /**
     * Starting covers Loading, Waiting, Authorizing and Buffering (3 to 6). Streaming covers
     * Playing, Paused, FastForwarding and Rewinding (7 to 10). Stalled (11) counts as neither.
     * Both checks depend on the numeric order of PlayStatus.
     */
    public boolean isPlayStatusStarting() {return PlayStatus.Complete < m_PlayStatus && m_PlayStatus < PlayStatus.Playing;}
    public boolean isPlayStatusStreaming() {return PlayStatus.Playing <= m_PlayStatus && m_PlayStatus < PlayStatus.Stalled;}

    /** Get the current player error. */
    public Error getError() {return m_Error;}

    /** Create the engine for initializing. */
    protected void createEngine() {
        // Does nothing when an engine exists. Only an Init failure marks initialization Failed; an
        // exception is logged and leaves the status unchanged. m_Engine is assigned only after the
        // display size, listener, scale size and license are set, so isEngineCreated stays false
        // until the engine is fully configured.
        Log.d("Sherbet", "MovePlayerControl.createEngine");
        if (m_Engine == null) {
            try {
                // create the engine
                voOnStreamSDK engine = new voOnStreamSDK();

                // initialize the on-stream SDK
                int videoRenderType = 1;
                // This manufacturer and model pair gets render type 4 and software decoding; every
                // other device uses render type 1.
                if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Motorola") && android.os.Build.MODEL.equalsIgnoreCase("MZ505")){
                    videoRenderType = 4;
                    m_DecoderType = DecoderSW;
                }
                //generate source config info
                ArrayList<voOSOption> options = new ArrayList<voOSOption>();
                // A failure to build the render option is ignored, and the engine is initialized
                // without it.
                try {
                    options.add(voOSOption.make(voOSOption.eVoOption.eoVideoRender,  videoRenderType));
                } catch(Exception e) {}
                // Native libraries are looked up in the app's data directory, for example
                // /data/data/<package>/lib/.
                final String pszRootPath = "/data/data/" + m_Context.getPackageName() + "/lib/";
                final int lResult = engine.Init(m_Context, pszRootPath, options, 0, 0, 0);
                if (lResult == 0) {
                    // set the display size
                    DisplayMetrics display = m_Context.getResources().getDisplayMetrics();
                    engine.SetDisplaySize(display.widthPixels, display.heightPixels);

                    // set the event listener
                    engine.setEventListener(this);

                    // set the scale resolution size
                    int videoWidth = 640;
                    int videoHeight = 360;
                     if(Utils.isTablet(m_Context)){
                        videoWidth = 768;
                        videoHeight = 432;
                         android.util.Log.v("Sherbet", "MovePlayerControl.setting scale resolution to tablet size");
                   }
                    engine.SetParam(4138L,  new voOSVideoFormatImpl(videoWidth, videoHeight, 0));

                    // load the content license data
                    int retCode = engine.SetParam(43L, m_License);
                    android.util.Log.v("Sherbet", "MovePlayerControl.voOnStreamSDK.set license content " + retCode);

                    // save the engine and set the decoder type
                    m_Engine = engine;
                    // setDecoderType needs m_Engine, so the engine is stored first.
                    setDecoderType();

            } else {
                    m_InitializeStatus = InitStatus.Failed;
                }
            } catch (Exception e) {
                Log.d("Sherbet", "MovePlayerControl.createEngine exception " + e.getMessage());
            }
        }
    }

    /** Destroy the engine after completing data streaming. */
    protected void destroyEngine() {
        Log.d("Sherbet", "MovePlayerControl.destroyEngine");
        if (m_Engine != null) {
            m_Engine.Uninit();
            m_Engine = null;
        }
    }

    /**
     * Rebuilds the engine after the codec-not-supported event, forcing software decoding. The
     * start params are captured first because the source branch nulls m_StartParams, and start
     * needs them to replay the play. The source is detached from the engine before the engine is
     * uninitialized.
     */
    protected void codecChangeRestart() {
        final StartParams startParams = m_StartParams;
        if (m_Source != null) {
            m_Source.SetEngine(null);
            m_Source.Stop();
            m_Source.Close();
            m_StartParams = null;
        }
        if (m_Engine != null) {
            m_Engine.Stop();
            m_Engine.Uninit();
            m_Engine = null;
        }
        // The surface view is hidden while the engine is recreated and shown again before
        // reconnecting. This path needs m_SurfaceView to be set, so a window must have been
        // connected.
        m_SurfaceView.setVisibility(View.GONE);
        if(m_DecoderType != DecoderSW){
            m_DecoderType = DecoderSW;
            Log.w("Sherbet","fallback to software decoding");
        }
        createEngine();
        m_SurfaceView.setVisibility(View.VISIBLE);
        m_SurfaceView = null;
        m_SrcReadButPtr = 0;
        connectEngineToWindow();
        connectSourceToEngine();
        start(startParams);
    }

    /**
     * Software decoding needs no parameter, so only the MediaCodec and IOMX types change the
     * engine.
     */
    protected void setDecoderType() {
        if (m_Engine != null) {
            Log.d("Sherbet", "Decoder type is " + (m_DecoderType == DecoderMC ? "MediaCodec" : (m_DecoderType == DecoderIOMX) ? "IOMX" : "Software"));
            if (m_DecoderType == DecoderMC) {
                // configure MediaCodec decoding
                m_Engine.SetParam(22L, 6);
            } else if (m_DecoderType == DecoderIOMX) {
                // configure IOMX decoding
                m_Engine.SetParam(22L, 5);
            }
        }
    }

    /** Link the window surface to the engine. */
    public void connectEngineToWindow() {
        SurfaceHolder surfaceHolder = (m_Window != null) ? m_Window.getSurfaceHolder() : null;
        SurfaceView surfaceView = (m_Window != null && surfaceHolder != null) ? m_Window.getSurfaceView() : null;
        // The engine reconnects only when the window offers both a holder and a view, and that
        // view differs from the one in use. m_SurfaceView is assigned inside the call, so
        // isEngineConnectedToWindow turns true at the same moment.
        if (m_Engine != null && surfaceView != null && m_SurfaceView != surfaceView) {
            // connect the window surface view
            Log.d("Sherbet", "MovePlayerControl.connectedEngineToWindow");
            m_Engine.SetView(m_SurfaceView = surfaceView);
        }
    }

    /** Unlink the engine from the window. */
    public void disconnectEngineFromWindow() {
        // The engine is stopped before its view is dropped. With m_SurfaceView null,
        // connectSourceToEngine and resurrect do nothing until a window is connected again.
        if (m_Engine != null && m_SurfaceView != null) {
            // clear the surface
            Log.d("Sherbet", "MovePlayerControl.disconnectedEngineFromWindow");
            m_Engine.Stop();
            m_SurfaceView = null;
            m_VideoHeight = m_VideoWidth = 0;
        }
    }

    /** Create the movePlay source engine. */
    protected void createSource(String peUrl) {
        Log.d("Sherbet", "MovePlayerControl.createSource");
        Log.d("Heartbeat", "MovePlayerControl.createSource");
        // Initialization is marked Initializing before the source exists. The final status arrives
        // later through playerInitialized, unless Init fails here. This object becomes the
        // delegate only when Init returns 0.
        if (m_Source == null) {
            try {
                m_InitializeStatus = InitStatus.Initializing;
                m_SourceInitialized = false;
                m_Source = new voEvbeVioSource();
                String deviceType = m_TabletDevice ? "AndroidTablet" : "AndroidPhone";
                String manufacturer = android.os.Build.MANUFACTURER;
                String hardware = android.os.Build.MODEL;
                String osVersion = android.os.Build.VERSION.RELEASE;
                String serialNumber = android.os.Build.SERIAL;
                m_CreateResult = m_Source.Init(m_Context, peUrl, deviceType, manufacturer, hardware, osVersion, serialNumber);
                if (m_CreateResult != 0) {
                    m_InitializeStatus = InitStatus.Failed;
                } else {
                    m_Source.SetDelegator(this);
                    Log.d("Heartbeat", "sourceCreated");
                }
            } catch(Exception e) {
                Log.d("Sherbet", "MovePlayerControl.createSource exception " + e.getMessage());
                m_Source = null;
                m_InitializeStatus = InitStatus.Failed;
            }
        }
    }

    /** Destroy the source data resources. */
    public void destroySource() {
        Log.d("Sherbet", "MovePlayerControl.destroySource");
        // m_SourceInitialized is reset with the source, so isSourceCreated stays false until the
        // next playerInitialized.
        if (m_Source != null) {
            m_Source.Uninit();
            m_Source = null;
            m_SourceInitialized = false;
        }
    }

    /** Connect the source to the engine. */
    public void connectSourceToEngine() {
        Log.d("Sherbet", "MovePlayerControl.connectSourceToEngine");
        // All four conditions must hold: an engine, a window surface, a source, and no existing
        // connection. A nonzero m_SrcReadButPtr marks the connection, so a second call does
        // nothing.
        if (m_Engine != null && m_SurfaceView != null && m_Source != null && m_SrcReadButPtr == 0) {
            // set the buffer pointer
            m_Source.SetEngine(m_Engine);
            long ptr = m_Source.GetReadBufPtr();
            int status = m_Engine.Open((int) ptr, 2L);
            // On failure, the source is detached again and the whole initialization is marked
            // Failed; m_SrcReadButPtr stays 0.
            if (status == 0) {
                m_SrcReadButPtr = ptr;
            } else {
                m_Source.SetEngine(null);
                m_InitializeStatus = InitStatus.Failed;
            }
        }
    }

    /** Disconnect the source from the engine. */
    public void disconnectSourceFromEngine() {
        Log.d("Sherbet", "MovePlayerControl.disconnectSourceFromEngine");
        if (m_Engine != null && m_Source != null && m_SrcReadButPtr != 0) {
            m_Source.SetEngine(null);
            m_Engine.Close();
            m_SrcReadButPtr = 0;
        }
    }

    /** Create and connect the engine and the source. */
    public void initialize(String peUrl) {
        Log.d("Sherbet", "MovePlayerControl.initialize - starting...");

        // create the engine
        if (m_Engine == null) {
            createEngine();
        }

        // connect the engine to the display window
        connectEngineToWindow();

        // create the source
        if (m_Source == null && m_Engine != null) {
            createSource(peUrl);
        }

        // connect the source and engine
        final boolean failed = m_InitializeStatus == InitStatus.Failed;
        if (failed) {
            disconnectEngineFromWindow();
            destroyEngine();
            notifyListeners("onPlayerInitialized"); // on failure notify clients
        } else {
            // connectSourceToEngine needs the surface view set by connectEngineToWindow above, so
            // the window must be connected first.
            connectSourceToEngine();
        }
        Log.d("Sherbet", "MovePlayerControl.initialize - finished.");
        SherbetData.getInstance().setNetworkType();
        // Failed (1) and Succeeded (2) are the only values above Initializing (0), so this
        // notifies only once an outcome is known and not already reported above. While the source
        // is still initializing, the notification comes later from playerInitialized.
        if (!failed && m_InitializeStatus > InitStatus.Initializing) {
            notifyListeners("onPlayerInitialized");
        }
    }

    /** Stop playing, disconnect and destroy the source. */
    public void uninitialize() {
        // stop the player
        if (_isStarted()) stop();

        // uninitialize stops any play, disables the surface and tears down the source, but keeps
        // the engine so a later initialize reuses it. The user fields are cleared, so loginUser
        // must be called again.
        if (m_Window != null) m_Window.enableSurface(false);

        // disconnect the source/engine
        Log.d("Sherbet", String.format("MovePlayerControl.uninitialize - starting..."));
        disconnectSourceFromEngine();
        destroySource();
        clearPlayData();
        m_InitializeStatus = InitStatus.Unknown;
        Log.d("Sherbet", String.format("MovePlayerControl.uninitialize - finished."));
    }

    /**
     * Tears down both engine and source without the connect and disconnect checks, and also
     * forgets the previous content item. The source stops before the engine stops, and it is
     * detached from the engine before being uninitialized.
     */
    public void uninitialize_hard() {
        if (m_Source != null) m_Source.Stop();
        if (m_Engine != null) { m_Engine.Stop(); m_Engine.Uninit(); m_Engine = null; }
        if (m_Source != null) { m_Source.SetEngine(null); m_Source.Uninit(); m_Source = null; }
        m_SrcReadButPtr = 0;
        m_SurfaceView = null;
        if (m_Window != null) m_Window.clearSurface();
        m_PreviousContentItem = null;
        clearPlaySessionData();
        clearPlayData();
        m_InitializeStatus = InitStatus.Unknown;
    }

    /** Initialize the engine SDK license. */
    public void initEngineLicense(InputStream licSrcData) {
        // The license bytes are kept and passed to the engine by the next createEngine; an engine
        // created earlier does not get them.
        m_License = Utils.copyRawData(licSrcData).toByteArray();
    }

    /** Login a user by subscriberId and guid. */
    public void loginUser(int userType, String subscriberId, String subscriberGuid, String subscriberName, String domainId) {
        // save the user data
        m_UserType = userType;
        m_SubscriberId = subscriberId;
        m_SubscriberGuid = subscriberGuid;
        m_SubscriberName = subscriberName;
        m_DomainId = domainId;

        // set the user data
        if (m_Source != null) {
            m_Source.LoginUser(userType, subscriberId, subscriberGuid, subscriberName, domainId);
        }
        Log.d("Sherbet", "SherbetPlayerControl.loginUser"
                + " subscriberId: " + m_SubscriberId
                + ", subscriberGuid: " + m_SubscriberGuid
                + ", subscriberName: " + m_SubscriberName
                + ", domainId: " + m_DomainId);
    }

    /** Logout an active user by removing existing subscriberId and guid settings. */
    public void logoutUser() {
        // clear the user data
        if (m_SubscriberId != null) {
            if (m_Source != null) m_Source.LogoutUser();
        }
        m_SubscriberId = null;
        m_SubscriberGuid = null;
        m_SubscriberName = null;
        m_DomainId = null;
        Log.d("Sherbet", "SherbetPlayerControl.logoutUser");
    }

    /** Set the service id. */
    public void setServiceId(String serviceId) {
        // The value is stored even when there is no source or it is null. playerInitialized
        // replays the non-null stored values to a new source; the UMS host, tokens and lineup
        // headers below follow the same rule.
        m_ServiceId = serviceId;
        if (m_Source != null && m_ServiceId != null) {
            m_Source.SetServiceId(m_ServiceId);
        }
    }

    /** Set the UMS host value. */
    public void setUmsHostName(String umsHostName) {
        m_UmsHostName = umsHostName;
        if (m_Source != null && m_UmsHostName != null) {
            m_Source.SetUmsHostName(m_UmsHostName);
        }
        Log.d("Sherbet", "SherbetPlayerControl.setUmsHostName " + (umsHostName == null ? "" : umsHostName));
    }

    /** Set the user channel Lineup chunk data. */
    public void setChannelLineupData(String channelLineupData) {
        m_ChannelLineup = channelLineupData;
        if (m_Source != null && m_ChannelLineup != null) {
            m_Source.SetChannelLineupData(m_ChannelLineup);
        }
        Log.d("Sherbet", "SherbetPlayerControl.setChannelLineupData " + (channelLineupData == null ? "" : channelLineupData));
    }

    /** Set the channelLineupHeaders. */
    public void setChannelLineupHeaders(String channelLineupHeaders) {
        m_ChanelHeaders = channelLineupHeaders;
        if (m_Source != null && m_ChanelHeaders != null) {
            m_Source.SetChannelLineupHeaders(m_ChanelHeaders);
        }
        Log.d("Sherbet", "SherbetPlayerControl.setChannelLineupHeaders " + (channelLineupHeaders == null ? "" : channelLineupHeaders));
    }

    /** Extract the restricted channels from the lineup data, replacing the stored lineup data when given. **/
    public void setRestrictedChannelsFromLineupData(String channelLineupData) {
        // A null argument keeps the stored lineup and re-extracts from it. With no source,
        // m_RestrictedChannels keeps its old value.
        if (channelLineupData != null) {
            m_ChannelLineup = channelLineupData;
            Log.d("Sherbet", "SherbetPlayerControl.setRestrictedChannelsFromLineupData " + (channelLineupData == null ? "" : channelLineupData));
        }

        // extract restricted channels
        if (m_Source != null && m_ChannelLineup != null) {
            m_RestrictedChannels = m_Source.GetRestrictedChannelsFromLineupData(m_ChannelLineup);
        }
        Log.d("Sherbet", "SherbetPlayerControl.getRestrictedChannelsFromLineupData " + (m_RestrictedChannels == null ? "" : m_RestrictedChannels));
    }

    public void setUserDeviceName(String userDeviceName) {
        // A null name is ignored and the stored name is kept. The source is told only when the
        // name actually changes.
        if (userDeviceName != null && (m_UserDeviceName == null || ! m_UserDeviceName.contentEquals(userDeviceName))) {
            m_UserDeviceName = userDeviceName;
            if (m_Source != null) m_Source.SetUserDeviceName(m_UserDeviceName);
            Log.d("Sherbet", "SherbetPlayerControl.setUserDeviceName " + (userDeviceName == null ? "" : userDeviceName));
        }
    }

    /** Set the screen dimensions size. */
    public void setScreenDimensions(int width, int height) {
        if (m_Source != null) m_Source.SetScreenDimensions(width, height);
    }

    /** Get the current maximum bitrate limit. */
    public int getMaxBitrate() {
        return m_Source != null ? m_Source.GetMaxBitrate() : 0;
    }

    /** Set the new maximum bitrate limit. */
    public void setMaxBitrate(int bitrate) {
        if (m_Source != null) m_Source.SetMaxBitrate(bitrate);
    }

    /** Set the heartbeat Token Secret value. */
    public void setTokenSecret(String tokenSecret) {
        m_TokenSecret = tokenSecret;
        if (m_Source != null && m_TokenSecret != null) {
            m_Source.SetTokenSecret(m_TokenSecret);
        }
        // Only whether a value was given reaches the log, never the value itself.
        Log.d("Heartbeat", "SherbetPlayerControl.setTokenSecret " + (tokenSecret == null ? "" : "(hidden)"));
    }

    /** Set the heartbeat Token key value. */
    public void setTokenKey(String tokenKey) {
        m_TokenKey = tokenKey;
        if (m_Source != null && m_TokenKey != null) {
            m_Source.SetTokenKey(m_TokenKey);
        }
        Log.d("Heartbeat", "SherbetPlayerControl.setTokenKey " + (tokenKey == null ? "" : "(hidden)"));
    }

    public void setTokenVerifier(String tokenVerifier)
    {
        if (m_Source != null) {
            m_Source.SetTokenVerifier(tokenVerifier);
        }
    }

    /** Get the active movie player view variable. */
    public MovePlayerWindow getMovePlayerWindow() {return m_Window;}

    /** Set the movie player view variable. */
    public void setMovePlayerWindow(MovePlayerWindow window) {m_Window = window;}

    /** Start the movie play. */
    public void start(MovePlayerControl.StartParams startParams) {
        // A running play is stopped first, which also clears the previous session data.
        if (_isStarted()) stop();

        // start the data and streaming
        final String url = startParams.getQvtUrl();
        final int position = (int)startParams.getStartPosition();
        Log.d("Sherbet", "MovePlayerControl.start - starting...");
        Log.d("Sherbet", "MovePlayerControl.start: qvtUrl = " + url);
        Log.d("Sherbet", "MovePlayerControl.start:  position = " + position);

        // call start commands
        if (m_Source != null && m_Engine != null) {
            final long r1 = m_Source.Open(url, position, 0);
            if (r1 == 0) {
                final long r2 = m_Source.Run();
                if (r2 == 0) {
                    final long r3 = m_Engine.Run();
                    if (r3 == 0) {
                        m_StartParams = startParams;
                        Log.d("Sherbet", "MovePlayerControl: Start command succeeded");
                        notifyListeners("onMovieStreamingStarting");
                    } else {
                        m_Source.Stop();
                        m_Source.Close();
                    }
                } else {
                    m_Source.Close();
                }
            } else {
                Log.d("Sherbet", "MovePlayerControl: Start command failed(" + r1 + ")");
            }
        }
        Log.d("Sherbet", "MovePlayerControl.start - finished.");
    }

    /** Stop the movie stream and clear the session data. */
    public void stop() {
        Log.d("Sherbet", "MovePlayerControl.stop - starting...");
        // The engine stops before the source is stopped and closed. clearPlaySessionData then
        // nulls m_StartParams, so isStarted turns false.
        if (m_Engine != null) m_Engine.Stop();
        if (m_Source != null) {
            m_Source.Stop();
            m_Source.Close();
            }
        if (m_Window != null) m_Window.clearSurface();
        clearPlaySessionData();
        Log.d("Sherbet", "MovePlayerControl.stop - finished.");
    }

    /**
     * This is the counterpart of suspend, but it also needs a connected window. startPaused is
     * kept for setPlayStatus, which pauses once the status reaches Playing. m_SuspendTime returns
     * to 0, so isSuspended turns false.
     */
    public void resurrect(Boolean startPaused) {
        Log.d("Sherbet", "resurrect");
        if (m_Engine != null && m_Source != null && m_SurfaceView != null) {
            m_Source.SetParam(-1442840570, 1);
            m_StartPaused = startPaused;
            m_Engine.Run();
            m_Source.Run();
            m_SuspendTime = 0;
        }
    }

    /**
     * The engine stops before the source pauses. The suspend start uses elapsedRealtime, which
     * keeps counting through deep sleep, so getSuspendTime measures real elapsed time.
     */
    public void suspend() {
        Log.d("Sherbet", "MovePlayerControl.suspend");
        if (m_Engine != null && m_Source != null) {
            m_Engine.Stop();
            m_Source.Pause();
            m_SuspendTime = SystemClock.elapsedRealtime();
        }
    }

    /** Resume the data stream. */
    public void play() {
        Log.d("Sherbet", "MovePlayerControl.play");
        if (m_Engine != null && m_Source != null) {
            m_Engine.Run();
            m_Source.Run();
        }
    }

    /** Pause the data stream. */
    public void pause() {
        Log.d("Sherbet", "MovePlayerControl.pause");
        if (m_Engine != null && m_Source != null) {
            m_Engine.Pause();
            m_Source.Pause();
        }
    }

    /** Skip to the timeline position. */
    public void skip(long posMs) {
        // The source is paused and the engine stopped before the jump. Afterwards the engine is
        // run before the source, the same restart order that seek uses.
        Log.d("Sherbet", "MovePlayerControl.skip(" + posMs + ")");
        if (m_Engine != null && m_Source != null) {
            m_Source.Pause();
            m_Engine.Stop();
            m_Source.Skip(posMs);
            m_Engine.Run();
            m_Source.Run();
        }
    }

    /** Prepares the player for a seek position change. */
    public void prepareSeek() {
        // This is the first half of a seek: seek only sets the position and restarts, so callers
        // pause here first.
        Log.d("Sherbet", "MovePlayerControl.prepareSeek");
        if (m_Engine != null && m_Source != null) {
            m_Source.Pause();
            m_Engine.Stop();
        }
    }

    /** Seek to the position. */
    public void seek(long posMs) {
        // Expects prepareSeek to have already paused the source and stopped the engine.
        Log.d("Sherbet", "MovePlayerControl.seek(" + posMs + ")");
        if (m_Engine != null && m_Source != null) {
            m_Source.SetPos((int)posMs);
            m_Engine.Run();
            m_Source.Run();
        }
    }

    /** logging **/
    public void Log(int logLevel, String className, String functionName, String message) {
        if (m_Source != null) {
            // The tag names the build stage and the caller, for example
            // Android.Prod.MyView.onClick.
            m_Source.Log(logLevel, String.format("Android.%s.%s.%s", SherbetData.getInstance().getIsPreProduction() ? "Pre" : "Prod", className, functionName), message);
        }
    }

    /** Set the network type. */
    public void setNetworkType(int nwType) {
        Log.d("Sherbet", "MovePlayerControl.setNetworkType");
        if (m_Source != null) {
            m_Source.SetNetworkType(nwType);
        }
    }

    /** Report a consolidated error. */
    public void ReportError(String peMessage, MoveSeverities eSeverity, MoveErrors eCode, int nDetailCode, String peDetailMessage, String eContentType, int nHttpError, String peHttpHeaders, String peHttpBody) {
        Log.d("Sherbet", "MovePlayerControl.ReportError");
        // Errors are reported only when both engine and source are present, unlike
        // ReportUserAction, which needs only the source.
        if (m_Engine != null && m_Source != null) {
            m_Source.ReportError(peMessage, eSeverity, eCode, nDetailCode, peDetailMessage, eContentType, nHttpError, peHttpHeaders, peHttpBody);
        }
    }

    /** Report a user action. */
    public void ReportUserAction(int nType, int nCode, String peDimensions) {
        Log.d("Sherbet", "MovePlayerControl.ReportUserAction");
        if (m_Source != null) {
            m_Source.ReportUserAction(nType, nCode, peDimensions);
        }
    }

    /** Get the current closed caption enabled language code string (ie. "eng"). */
    public String getCCEnabledLanguage() {return m_Source != null ? m_Source.GetCCEnabledLanguage() : null;}
    /** Set the current closed caption enabled language code string (ie. "eng"). */
    public void setCCEnabledLanguage(String language) {if (m_Source != null) m_Source.SetCCEnabledLanguage(language);}

    /** Get the active closed caption enabled language code string (ie. "eng"). */
    public String getActiveCCEnabledLanguage() {return m_Source != null ? m_Source.GetActiveCCEnabledLanguage() : null;}
    /** Get the current closed captions available from the playhead position. */
    public String[] getActiveCCLanguagesAvailable() {return m_Source != null ? m_Source.GetActiveCCLanguagesAvailable() : null;}

    /**
     * Request a video thumbnail for the position.  Returns the request id, or 0 without a source.
     * The loaded data is reported via {@link #thumbnailLoaded}.
     */
    public int requestThumbnailForPosition(long timestampMs) {return m_Source != null ? m_Source.RequestThumbnailForPosition(timestampMs) : 0;}

    /** Get the UTC time in ms. */
    public long getUtcTime() {return m_Source != null ? m_Source.GetUtcTime() : System.currentTimeMillis();}

    /** Get the current player position. */
    public long getCurrentPosition() {return m_Source != null ? m_Source.GetCurrentPosition() : -1;}

    /** Get the platform uuid. */
    public String getPlatformUUID() {return m_Source != null ? m_Source.GetPlatformUuid() : null;}

    /** Get the movePlay player source version number. */
     public String getPlayerVersion() {return m_Source != null ? m_Source.GetPlayerVersion() : null;}

    /** Get whether network logging is enabled. */
    public boolean isNetworkLoggingEnabled() {return m_Source != null ? m_Source.isNetworkLogging() : false;}
    /** Set whether network logging is enabled. */
    public void setNetworkLoggingEnabled(boolean enable) {
        if (m_Source != null) {
            if (enable) m_Source.enableNetworkLogging();
            else m_Source.disableNetworkLogging();
        }
    }

    /**
     * Set a flag that indicates a MoveMedia object is streaming or will stop streaming
     * and notify the listeners' {@link Listener#onMovieStreamingStarted} or
     * {@link Listener#onMovieStreamingStopped} when it changes.
     */
    public void setMovieStreaming(boolean movieStrraming) {
        // Listeners hear only real changes; repeated calls with the same value are silent.
        if (m_MovieStreaming != movieStrraming) {
            m_MovieStreaming = movieStrraming;
            if (m_MovieStreaming) Log.d("Sherbet", "MovePlayerControl.onMovieStreamingStarted");
            else Log.d("Sherbet", "MovePlayerControl.onMovieStreamingStopped");
            notifyListeners(m_MovieStreaming ? "onMovieStreamingStarted" : "onMovieStreamingStopped");
        }
    }

    /**
     * Only a real change is handled. On Stopped, the content item is read from m_StartParams
     * before clearPlaySessionData nulls it, so those two lines must stay in this order. On a
     * streaming status, the surface is enabled on the UI thread and a pending start-paused request
     * is honoured once.
     */
    protected void setPlayStatus(int value) {
        if (m_PlayStatus != value) {
            // handle playStatus state changes
            m_PlayStatus = value;
            if (m_PlayStatus == PlayStatus.Stopped) {
                setMovieStreaming(false);
                m_PreviousContentItem = m_StartParams != null ? m_StartParams.getContentSource() : null;
                clearPlaySessionData();
            } else if (isPlayStatusStreaming()) {
                setMovieStreaming(true);
                Utils.runOnUiThread(m_Window, new Runnable() {public void run() {m_Window.enableSurface(true);}});
                if (m_PlayStatus == PlayStatus.Playing && m_StartPaused) {
                    // The flag is cleared before scheduling so the pause fires only once. The
                    // pause runs 10 ms later from a Timer thread and is then posted to the UI
                    // thread, so it never runs inside this status callback.
                    m_StartPaused = false;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                        timer.cancel();
                        Utils.runOnUiThread(m_Window, new Runnable() {public void run() {pause();}});
                        }}, 10);
                    }
                }
            notifyListeners("onStatusChanged");
        }
    }

    /**
     * Resets every per-play field to its initial value. The fields are set directly, so no
     * onStatusChanged or streaming notification is sent. Only setError(null) notifies, and only
     * when an error was set. Subscriber, token and window data are kept.
     */
    protected void clearPlaySessionData() {
        m_StartParams = null;
            m_PlayStatus = PlayStatus.Stopped;
            m_ContentStatus = -1;
            m_Bitrate = 0;
            m_MaxAvailBitrate = 0;
            m_MaxUserBitrate = 0;
            m_Position = -1;
            m_TimelineTitle = null;
            m_TimelineUrl = null;
            m_TimelineContainerId = 0;
            m_TimelineAnchor = 0;
        m_TimelineLiveDelay = 0;
            m_TimelineDuration = -1;
            m_AssetId = -1;
            m_AssetTitle = null;
            m_AssetGuid = null;
            m_AssetStartTime = -1;
            m_AssetStopTime = -1;
            m_AssetDuration = -1;
            m_MovieStreaming = false;
            m_VideoWidth = 0;
            m_VideoHeight = 0;
            m_SuspendTime = 0;
            setError(null);
    }

    protected void clearPlayData() {
        // Clears the initialization status and the logged-in user fields. m_UserType and the
        // token, service and lineup values are kept, and playerInitialized replays them after the
        // next initialization.
        m_InitializeStatus = InitStatus.Unknown;
        m_SubscriberId = null;
        m_SubscriberGuid = null;
        m_SubscriberName = null;
        m_DomainId = null;
    }

    /**
     * Every event returns 0; ids other than the two below are ignored.
     */
    @Override
    // voOnStreamSDK.onEventListener
    public int onEvent(int id, int param1, int param2, Object obj){
        if(id == -2147483636) { // engine error callback
            Log.w("Sherbet","VOOSMP_CB_Error: " + param1);
        }
        else if(id == -2147483632) { // codec not supported: restart with software decoding
            Log.w("Sherbet","voOSType.VOOSMP_CB_CodecNotSupport");
            codecChangeRestart();
        }
        return 0;
    }

    // PlayerDelegate
    @Override
    /** Received when enough frame data exists for a {@link MovePlayerWindow} to display. */
    public void movieReadyForDisplay() {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onMovieReadyForDisplay");
        // Streaming is set first, so listeners of onMovieReadyForDisplay already see isStreaming
        // true.
        setMovieStreaming(true);
        notifyListeners("onMovieReadyForDisplay");
    }

    @Override
    /** Received when a streamlet is ready. */
    public void streamletReady() {
        notifyListeners("onStreamletReady");
    }

    @Override
    public void streamFlushed() {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onStreamFlushed");
        notifyListeners("onStreamFlushed");
    }

    @Override
    /** Received when the video view changes screen. */
    public void viewChangedScreen() {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onViewChangedScreen()");
        notifyListeners("onViewChangedScreen");
    }

    @Override
    /**
     * When the video dimensions change, the new size and offset are applied to the
     * {@link MovePlayerWindow} on the main thread.
     */
    public void screenDimensionsChanged(int x, int y, int width, int height, double alpha, int z) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onScreenDimensionsChanged(" + x + ", " + y + ", " + width + ", " + height + ")");
        m_VideoWidth = width;
        m_VideoHeight = height;
        // The size is stored and listeners are notified even when it is zero, but the window is
        // resized only for a positive size. The resize is posted to the main looper because it
        // touches views. It reads m_VideoWidth and m_VideoHeight when it runs, so a newer size
        // stored before then wins.
        if (m_Window != null && m_VideoWidth > 0 && m_VideoHeight > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {m_Window.setVideoSize(m_VideoWidth, m_VideoHeight, x, y);}
            };
            handler.post(myRunnable);
        }
        notifyListeners("onScreenDimensionsChanged");
    }

    @Override
    /**
     * Called when the play status of the source changes.
     */
    public void statusChanged(int status) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onStatusChanged(" + status + ")");
        setPlayStatus(status);
    }

    @Override
    /**
     * When the bitrate decoder changes bitrates, the client is notified.
     */
    public void bitrateChanged(int bitrate, int maxAvailBitrate, int maxUserBitrate) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onBitrateChanged(" + bitrate + ", " + maxAvailBitrate + ", " + maxUserBitrate + ")");
        m_Bitrate = bitrate;
        m_MaxAvailBitrate = maxAvailBitrate;
        m_MaxUserBitrate = maxUserBitrate;
        notifyListeners("onBitrateChanged");
    }

    @Override
    public void contentStatusChanged(int status, final String gapUrl) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.contentStatusChanged(" + status + gapUrl + ")");
        m_ContentStatus = status;
        m_gapUrl = gapUrl;
        notifyListeners("onContentStatusChanged");
    }

    @Override
    /**
     * When the position changes while streaming, the position is stored and the listeners are notified.
     */
    public void currentPosition(long posMsec) {
        // Positions that arrive before streaming starts are dropped, so m_Position stays -1 until
        // then.
        if (isStreaming()) {
        m_Position = posMsec;
        notifyListeners("onCurrentPosition");
    }
    }

    @Override
    /**
     * Called when a timeline starts.
     *
     * @param duration    - the timeline duration
     * @param title       - the timeline title
     * @param url         - the timeline url
     * @param containerId - the timeline container id
     * @param anchor      - the timeline anchor time, 0 if not anchored
     * @param liveDelay   - the timeline live delay
     */
    public void timelineStarted(long duration, String title, final String url, long containerId, long anchor, long liveDelay) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.timelineStarted(" + title + ", " + duration + ", " + anchor + ", " + liveDelay + ")");
        m_TimelineTitle = title;
        m_TimelineUrl = url;
        m_TimelineContainerId = containerId;
        m_TimelineAnchor = anchor;
        m_TimelineLiveDelay = liveDelay;
        m_TimelineDuration = duration;
        notifyListeners("onTimelineStarted");
    }

    @Override
    /**
     * Called when the player has information about the current asset.
     *
     * @param assetId    - the asset id
     * @param startTime  - the asset start time, relative to the timeline
     * @param stopTime   - the asset stop time, relative to the timeline
     * @param duration   - the asset duration
     * @param title      - the asset title
     * @param guid       - the asset guid
     */
    public void assetStarted(long assetId, long startTime, long stopTime, long duration, String title, String guid) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.assetStarted(" + title + ", " + startTime + ", " + duration + ")");
        m_AssetId = assetId;
        m_AssetTitle = title;
        m_AssetGuid = guid;
        m_AssetStartTime = startTime;
        m_AssetStopTime = stopTime;
        m_AssetDuration = duration;
        notifyListeners("onAssetStarted");
    }

    @Override
    /**
     * Called when the player seeks; only logged.
     */
    public void seeking(long position) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.seeking(" + position + ")");
    }

    @Override
    /**
     * Closed Caption images will be displayed through this callback.
     */
    public void ccResourceDisplay(int command, int regionId, int animationTime, int endOfGroup, int posFromLeft, int posFromTop,
                                  int imageWidth, int imageHeight, int imageSize, byte[] imageBuffer) {
        // Unlike notifyListeners, an exception from a listener here is not caught and ends the
        // loop.
        synchronized (m_Listerners) {
            for (Listener listener : m_Listerners) {
                listener.onCCResourceDisplay(command, regionId, animationTime, endOfGroup, posFromLeft, posFromTop,
                                  imageWidth, imageHeight, imageSize, imageBuffer);
            }
        }
    }

    @Override
    public void httpLoaded(int type, String url, int statusCode, String[] headerNames, String[] headerValues, byte[] body) {}

    @Override
    public void movePlayEvent(int type, byte[] body) {}

    @Override
    /**
     * Called when a requested thumbnail is loaded; passed on to the listeners.
     */
    public void thumbnailLoaded(int requestId, long assetId, String url, byte[] imageDataBytes, long timestamp) {
        synchronized (m_Listerners) {
            for (Listener listener : m_Listerners) {
                // The listener takes the position before the url, so timestamp moves to the third
                // argument.
                listener.onThumbnailLoaded(requestId, assetId, timestamp, url, imageDataBytes);
            }
        }
    }

    @Override
    /** Called when a UMS notification is received; passed on to the listeners. */
    public void umsNotification(String message) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.umsNotification(" + message + ")");
        synchronized (m_Listerners) {
            for (Listener listener : m_Listerners) {
                listener.onUmsNotification(message);
            }
        }
    }

    @Override
    /** Heartbeat status updates are not handled. */
    public void heartbeatStatus(int statusType, String statusText, String umsFile, String eventType, String umsEventData) {}

    @Override
    /** Called when the source initialization completes; status 0 means success. */
    public void playerInitialized(int status) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.playerInitialized");
        Log.d("Heartbeat", "MovePlayerControl.PlayerDelegate.playerInitialized");

        // ignore any pending initialize requests if we have failed
        if (m_InitializeStatus != InitStatus.Failed) {
            // set the new initialize status
            m_SourceInitialized = true;
            // m_SourceInitialized turns true for any reported status, so isSourceCreated can be
            // true even when the status is nonzero.
            m_InitializeStatus = status == 0 ? InitStatus.Succeeded : InitStatus.Failed;

            // pass the stored settings to the source
            if (status == 0) {
                if (m_ServiceId != null) m_Source.SetServiceId(m_ServiceId);
                if (m_UmsHostName != null) m_Source.SetUmsHostName(m_UmsHostName);
                if (m_TokenSecret != null) m_Source.SetTokenSecret(m_TokenSecret);
                if (m_TokenKey != null) m_Source.SetTokenKey(m_TokenKey);
                // The stored lineup is not re-sent with SetChannelLineupData; here it is only used
                // to refresh m_RestrictedChannels.
                if (m_ChannelLineup != null) m_RestrictedChannels = m_Source.GetRestrictedChannelsFromLineupData(m_ChannelLineup);
                if (m_ChanelHeaders != null) m_Source.SetChannelLineupHeaders(m_ChanelHeaders);
                if (m_UserDeviceName != null) m_Source.SetUserDeviceName(m_UserDeviceName);
                // Login is replayed only when all four user fields are set; m_UserType alone is
                // never enough.
                if (m_SubscriberId != null && m_SubscriberGuid != null && m_SubscriberName != null && m_DomainId != null) {
                    m_Source.LoginUser(m_UserType, m_SubscriberId, m_SubscriberGuid, m_SubscriberName, m_DomainId);
                }
            }

           // notify the listeners of the status change
            notifyListeners("onPlayerInitialized");
        }
    }

    @Override
    /**
     * Called when the media ends.
     */
    public void mediaEnded() {
        notifyListeners("onMediaEnded");
    }

    @Override
    /**
     * An error occurred in the player.
     */
    public void errorOccurred(int code, String message, int severity, int detailCode, String detailMessage) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.onErrorOccurred(" + code + ", " + severity + ", " + detailCode + ", " + message + ", " + detailMessage + ")");
        setError(new MovePlayerControl.Error(code, message, severity, detailCode, detailMessage));
    }

    @Override
    /**
     * Called when the RS-DVR play state changes; only logged.
     */
    public void rsdvrPlaystateChanged(int playoutType, int contentSource) {
        Log.d("Sherbet", "MovePlayerControl.PlayerDelegate.rsdvrPlaystateChanged(" + playoutType + ", " + contentSource + ")");
    }

    @Override
    public void movePlayersFound(String[] names) {}

    protected void setError(MovePlayerControl.Error error) {
        // Notifies when an error is set, cleared or replaced; clearing an already empty error is
        // silent.
        if (m_Error != null || error != null) {
            m_Error = error;
            notifyListeners("onErrorStateChanged");
        }
    }

    /** Get the current timeline time. */
    public long getTimelineTime() {return m_TimelineAnchor + m_Position;}

    /** Get if the player is at live TV. */
    public boolean atLiveTV() {
        // Only anchored timelines can be live. The timeline time (anchor + position) must lie
        // within LiveTVTimeInterval of UTC in either direction. For example, anchor 1000, position
        // 500 and UTC 9000 give a divergence of 7500, which is below 10000, so it counts as live.
        if (isTimelineAnchored()) {
            // are we close to UTC time?
            long utcTime = getUtcTime();
        long timelineTime = getTimelineTime();
            long divergence = timelineTime < utcTime ? utcTime - timelineTime : timelineTime - utcTime;
            if (divergence < LiveTVTimeInterval) return true;       // they are close enough
        }
        return false;
    }

    /** Get if the current UTC time is before the asset stop time. */
    public boolean atOnNowAsset() {
        if (isTimelineAnchored()) {
            long timeUTC = getUtcTime();
            // The asset stop time is relative, so the anchor is added. For example, anchor 1000
            // and stop 600 give 1600, which must still be ahead of UTC.
            long assetStopTime = m_TimelineAnchor + m_AssetStopTime;

            // the stop time must be greater than UTC time
            return timeUTC < assetStopTime;
        }
        return false;
    }

    /** Get the maximum asset time - the current timeline time clamped to the asset start and stop times. */
    public long getAssetMaxTime() {
        long result = 0;
        if (!isTimelineAnchored()) {
            // not anchored: use the asset stop time
            result = m_AssetStopTime;
        } else {
            long utcTime = getUtcTime();
            // UTC is turned into timeline-relative time and clamped to the asset bounds. For
            // example, anchor 100, UTC 250, start 120 and stop 140 give 150, which is clamped to
            // 140.
            long timelineTime = utcTime - m_TimelineAnchor;
            if (m_AssetStopTime < timelineTime) result = m_AssetStopTime;
            else if (timelineTime < m_AssetStartTime) result = m_AssetStartTime;
            else result = timelineTime;
        }
        return result;
    }

    /** Get if the timeline is VOD timeline. */
    public boolean isVODTimeline() {
        // A zero anchor is what marks a VOD timeline.
        return !isTimelineAnchored();
    }

    /**
     * Listeners are notified by looking up a no-argument Listener method by its name. The string
     * must match a method name exactly: an unknown name yields null, and the notification is
     * silently dropped. Only no-argument callbacks can go through here; the callbacks with
     * arguments loop over the set directly.
     */
    protected void notifyListeners(String methodName) {
        Method method = getListenerMethod(methodName);
        notifyListeners(method);
    }

    protected Method getListenerMethod(String methodName) {
        Method method = null;
        try {
            method = Listener.class.getMethod(methodName);
        } catch (Exception e) {}
        return method;
    }

    /**
     * Each listener runs while the set's lock is held, in HashSet order, which is not registration
     * order. An exception from one listener is swallowed so the rest are still called. A callback
     * must not add or remove listeners, because that would change the set during this iteration.
     */
    protected void notifyListeners(Method method) {
        if (method != null) {
            synchronized (m_Listerners) {
                for (Listener listener : m_Listerners) {
                    try {
                        method.invoke(listener);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * The engine's display size comes from the metrics only at creation. Call this after a
     * rotation to pass the swapped size, for example 1080x1920 becoming 1920x1080.
     */
    public void SetDisplaySize4Rotation() {
        DisplayMetrics display = m_Context.getResources().getDisplayMetrics();
        if (m_Engine != null) {
            m_Engine.SetDisplaySize(display.widthPixels, display.heightPixels);
        }
    }
}
