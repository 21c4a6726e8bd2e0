// Stand-in for the native media engine behind voEvbeVioSource, which can't be had here, so that
// the app's player runs under Robolectric; nothing is decoded or drawn. The static block that
// loads the native libraries is replaced, each native answers from state kept per handle, and
// the delegate's callbacks are sent from one background thread per handle, as the engine does.
// playerInitialized and the start of playback come after a short latency (the engine's init
// round trip and buffering): the app's initialize() counts on playerInitialized coming later.
// A stream URL on this machine is asked what it plays (the backend stand-in answers with its
// title, channel, duration and, for live TV, the anchor in UTC ms); a live start begins at now.
//
// Robolectric calls @Resetter only for shadows its annotation processor has listed, so tests
// should call ShadowVoEvbeVioSource.reset() in @After. As a fallback, Init with a new
// Application (a new test) drops the sources and threads left over from an earlier one.
//
// This class stays out of com.evbevio.apsdk: Robolectric instruments every class whose name
// starts with an instrumented package, and an instrumented shadow fails to load (its own
// __staticInitializer__ clashes with the one instrumentation adds).
package com.evbevio.standin;

import android.content.Context;

import com.evbevio.apsdk.PlayerDelegate;
import com.evbevio.apsdk.voEvbeVioSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(voEvbeVioSource.class)
public class ShadowVoEvbeVioSource {
    // Status values are the PlayerDelegate.Status ordinals (the app's PlayStatus numbers).
    public static final int STOPPED = PlayerDelegate.Status.APAvStatusStopped.ordinal();     // 0
    public static final int COMPLETE = PlayerDelegate.Status.APAvStatusComplete.ordinal();   // 2
    public static final int LOADING = PlayerDelegate.Status.APAvStatusLoading.ordinal();     // 3
    public static final int PLAYING = PlayerDelegate.Status.APAvStatusPlaying.ordinal();     // 7
    public static final int PAUSED = PlayerDelegate.Status.APAvStatusPaused.ordinal();       // 8
    public static final String VERSION = "stand-in 1.0";
    public static final String PLATFORM_UUID = "00000000-0000-0000-0000-000000000000";
    private static final String[] DEFAULT_CC_LANGUAGES = {"en", "es"};
    private static final long DEFAULT_DURATION_MS = 30 * 60 * 1000;
    private static final long DEFAULT_LATENCY_MS = 200;
    private static final long AWAIT_MS = 10000;

    private static final Map<Long, Source> sources = new HashMap<>();
    private static long nextHandle = 1;
    private static Source last;
    private static Context lastApp;
    private static String[] ccLanguages = DEFAULT_CC_LANGUAGES.clone();
    private static long durationMs = DEFAULT_DURATION_MS;
    private static long latencyMs = DEFAULT_LATENCY_MS;

    private static final Object IDLE = new Object();
    private static int pending;             // callbacks posted and not yet delivered
    private static Throwable failure;       // first exception a callback threw

    @RealObject
    private voEvbeVioSource real;

    /** What the engine keeps for one handle. Tests may read the fields, best after awaitIdle(). */
    public static class Source {
        public final long handle;
        final ThreadPoolExecutor thread;
        long due = Long.MIN_VALUE;          // when the last queued callback may go out (nanoTime)
        public String libPath, configPath, peUrl, devName, devMake, devModel, devVersion, devSerial;
        public Object delegate, engine;
        public String url;                  // opened, null after Close
        public String startedUrl;           // last url that began playing
        public boolean opened, started, paused;
        public int status = STOPPED;
        public long position, duration, assetId;
        public long anchor;                 // UTC ms of position 0 on a live timeline, else 0
        public String title, assetTitle, assetGuid;
        public final Map<Integer, Object> params = new HashMap<>();
        public String ccLanguage;
        public int maxBitrate;
        public boolean networkLogging, zoomLetterBox, placeshifting, movePlayActive;
        public int userType = -1, networkType, proxyPort, screenWidth, screenHeight, thumbnails;
        public String subscriberId, subscriberGuid, userName, domainId;
        public String serviceId, umsHostName, apTimeUrl, statPostUrl, umsNotifierHostName;
        public String channelLineupData, channelLineupHeaders, userDeviceName, proxyHost;
        public String tokenKey, tokenSecret, tokenVerifier, movePlayPeer;
        public final List<String> reports = new ArrayList<>();   // errors, user actions, logs

        Source(long handle) {
            this.handle = handle;
            if (handle == 0) {
                thread = null;
                return;
            }
            thread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "evbevio-stand-in-" + handle);
                    t.setDaemon(true);
                    return t;
                });
        }
    }

    // ---- replaced Java code ----

    @Implementation
    protected static void __staticInitializer__() {
        // no native libraries to load
    }

    /**
     * The real Init reads the handle back from the Long it gave nativeInit, but a Long can't be
     * changed, so Init itself is replaced: it does what the Java code does and stores the handle.
     */
    @Implementation
    protected int Init(Context context, String peUrl, String devName, String devMake,
            String devModel, String devVersion, String devSerialNum) {
        real.mContext = context;
        String pkg = context.getPackageName();
        if (otherApp(context.getApplicationContext())) {
            dropSources();
        }
        Source s = create("/data/data/" + pkg + "/lib/", "/data/data/" + pkg + "/", peUrl,
            devName, devMake, devModel, devVersion, devSerialNum);
        try {
            Field f = voEvbeVioSource.class.getDeclaredField("mNativeContext");
            f.setAccessible(true);
            f.setLong(real, s.handle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    // ---- natives: life cycle ----

    /** Reached only when called directly; the handle can't travel back through the Long. */
    @Implementation
    protected static int nativeInit(Long l, String sLibPath, String sConfigPath, String peUrl,
            String devName, String devMake, String devModel, String devVersion, String devSerialNum) {
        create(sLibPath, sConfigPath, peUrl, devName, devMake, devModel, devVersion, devSerialNum);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeUninit(long l) {
        Source s = sources.remove(l);
        if (s == null) {
            return -1;
        }
        stopThread(s);
        return 0;
    }

    @Implementation
    protected static synchronized void nativeSetDelegator(long l, Object pDelegator) {
        Source s = get(l);
        s.delegate = pDelegator;
        if (pDelegator != null) {
            post(s, latencyMs, d -> d.playerInitialized(0));
        }
    }

    @Implementation
    protected static synchronized void nativeSetEngine(long l, Object voEngine) {
        get(l).engine = voEngine;
    }

    /** Non-zero (and non-zero as an int, which the app casts it to) for a live handle. */
    @Implementation
    protected static synchronized long nativeGetReadBufPtr(long l) {
        Source s = get(l);
        return s.handle == 0 ? 0 : 0x1000 + s.handle;
    }

    @Implementation
    protected static synchronized void setPE(long l, String peUrl) {
        get(l).peUrl = peUrl;
    }

    // ---- natives: playback ----

    @Implementation
    protected static synchronized int nativeOpen(long l, String url, int nStartPos, int nFlag) {
        Source s = get(l);
        return open(s, url, nStartPos) ? 0 : -1;
    }

    @Implementation
    protected static synchronized int nativeRun(long l) {
        Source s = get(l);
        if (!s.opened) {
            return -1;
        }
        play(s);
        return 0;
    }

    @Implementation
    protected static synchronized void start(long l, String url, long seekOffsetMs) {
        Source s = get(l);
        if (open(s, url, seekOffsetMs)) {
            play(s);
        } else {
            post(s, d -> d.errorOccurred(PlayerDelegate.MoveErrors.MoveError_BadMedia.value,
                "no url to start", PlayerDelegate.MoveSeverities.MoveSeverity_ERROR.value, 0, url));
        }
    }

    @Implementation
    protected static synchronized void resume(long l) {
        Source s = get(l);
        if (s.opened) {
            play(s);
        }
    }

    @Implementation
    protected static synchronized int nativePause(long l) {
        Source s = get(l);
        if (!s.opened) {
            return -1;
        }
        if (s.started && !s.paused) {
            s.paused = true;
            s.status = PAUSED;
            post(s, d -> d.statusChanged(PAUSED));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeStop(long l) {
        Source s = get(l);
        if (s.handle == 0) {
            return -1;
        }
        halt(s);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeClose(long l) {
        Source s = get(l);
        if (s.handle == 0) {
            return -1;
        }
        halt(s);
        s.opened = false;
        s.url = null;
        return 0;
    }

    @Implementation
    protected static synchronized int nativeFlush(long l) {
        Source s = get(l);
        if (!s.opened) {
            return -1;
        }
        post(s, PlayerDelegate::streamFlushed);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeGetDuration(long l) {
        Source s = get(l);
        return s.opened ? (int) s.duration : 0;
    }

    /** Absolute position in ms, as the app's seek bar passes it. */
    @Implementation
    protected static synchronized int nativeSetPos(long l, int nPos) {
        Source s = get(l);
        if (!s.opened) {
            return -1;
        }
        moveTo(s, nPos);
        return 0;
    }

    /** Relative: the app's skip buttons pass -30000 and the like. */
    @Implementation
    protected static synchronized void skip(long l, long offsetMs) {
        Source s = get(l);
        if (s.opened) {
            moveTo(s, s.position + offsetMs);
        }
    }

    /** whence as for lseek: 0 from the start, 1 from the current position, 2 from the end. */
    @Implementation
    protected static synchronized void seek(long l, long pos, int whence) {
        Source s = get(l);
        if (s.opened) {
            moveTo(s, whence == 1 ? s.position + pos : whence == 2 ? s.duration + pos : pos);
        }
    }

    @Implementation
    protected static synchronized long nativeGetCurrentPosition(long l) {
        return get(l).position;
    }

    @Implementation
    protected static synchronized int getStatus(long l) {
        return get(l).status;
    }

    @Implementation
    protected static synchronized boolean isPaused(long l) {
        return get(l).paused;
    }

    @Implementation
    protected static synchronized int getRate(long l) {
        return get(l).status == PLAYING ? 1 : 0;
    }

    @Implementation
    protected static synchronized int getCurrentAssetIndex(long l) {
        return 0;
    }

    @Implementation
    protected static synchronized Object nativeGetParam(long l, int nID) {
        return get(l).params.get(nID);
    }

    @Implementation
    protected static synchronized int nativeSetParam(long l, int nID, Object obj) {
        Source s = get(l);
        if (s.handle == 0) {
            return -1;
        }
        s.params.put(nID, obj);
        return 0;
    }

    @Implementation
    protected static synchronized int requestThumbnailForPosition(long l, long position) {
        Source s = get(l);
        if (!s.opened) {
            return 0;
        }
        int id = ++s.thumbnails;
        long asset = s.assetId;
        String url = s.url;
        post(s, d -> d.thumbnailLoaded(id, asset, url, new byte[0], position));
        return id;
    }

    @Implementation
    protected static synchronized void setScreenDimensions(long l, int screenWidth, int screenHeight) {
        Source s = get(l);
        s.screenWidth = screenWidth;
        s.screenHeight = screenHeight;
    }

    @Implementation
    protected static synchronized void setZoomLetterBox(long l, boolean zoomLetterBox) {
        get(l).zoomLetterBox = zoomLetterBox;
    }

    // ---- natives: captions and bitrate ----

    @Implementation
    protected static synchronized void setCCEnabledLanguage(long l, String language) {
        get(l).ccLanguage = language;
    }

    @Implementation
    protected static synchronized String getCCEnabledLanguage(long l) {
        return get(l).ccLanguage;
    }

    /** The enabled language when the open stream carries it, else null. */
    @Implementation
    protected static synchronized String getActiveCCEnabledLanguage(long l) {
        Source s = get(l);
        return s.opened && Arrays.asList(ccLanguages).contains(s.ccLanguage) ? s.ccLanguage : null;
    }

    @Implementation
    protected static synchronized String[] getActiveCCLanguagesAvailable(long l) {
        return get(l).opened ? ccLanguages.clone() : new String[0];
    }

    @Implementation
    protected static synchronized int getMaxBitrate(long l) {
        return get(l).maxBitrate;
    }

    @Implementation
    protected static synchronized void setMaxBitrate(long l, int maxBitrate) {
        get(l).maxBitrate = maxBitrate;
    }

    // ---- natives: user, service and lineup settings ----

    @Implementation
    protected static synchronized void loginUser(long l, int type, String subid, String subguid,
            String name, String domain) {
        Source s = get(l);
        s.userType = type;
        s.subscriberId = subid;
        s.subscriberGuid = subguid;
        s.userName = name;
        s.domainId = domain;
    }

    @Implementation
    protected static synchronized void logoutUser(long l) {
        loginUser(l, -1, null, null, null, null);
    }

    @Implementation
    protected static synchronized void setServiceId(long l, String serviceId) {
        get(l).serviceId = serviceId;
    }

    @Implementation
    protected static synchronized void setUmsHostName(long l, String serviceId) {
        get(l).umsHostName = serviceId;
    }

    @Implementation
    protected static synchronized void setAPTimeUrl(long l, String aptimeurl) {
        get(l).apTimeUrl = aptimeurl;
    }

    @Implementation
    protected static synchronized void setStatPostUrl(long l, String url) {
        get(l).statPostUrl = url;
    }

    @Implementation
    protected static synchronized void setUmsNotifierHostName(long l, String umsNotifierHostName) {
        get(l).umsNotifierHostName = umsNotifierHostName;
    }

    @Implementation
    protected static synchronized void setNetworkType(long l, int networkType) {
        get(l).networkType = networkType;
    }

    @Implementation
    protected static synchronized void setChannelLineupData(long l, String channelLineupData) {
        get(l).channelLineupData = channelLineupData;
    }

    @Implementation
    protected static synchronized void setChannelLineupHeaders(long l, String chGuideHeaders) {
        get(l).channelLineupHeaders = chGuideHeaders;
    }

    /** No channel is restricted here: an empty list. The app only stores and logs it. */
    @Implementation
    protected static synchronized String getRestrictedChannelsFromLineupData(long l,
            String channelLineupData) {
        return "";
    }

    /** Nothing is decoded, so no resolutions are in effect: an empty list. */
    @Implementation
    protected static synchronized String getEffectiveResolutions(long l, String channelLineupData) {
        return "";
    }

    @Implementation
    protected static synchronized void setUserDeviceName(long l, String userDeviceName) {
        get(l).userDeviceName = userDeviceName;
    }

    @Implementation
    protected static synchronized void setProxySettings(long l, String ProxyHost, int ProxyPort) {
        Source s = get(l);
        s.proxyHost = ProxyHost;
        s.proxyPort = ProxyPort;
    }

    @Implementation
    protected static synchronized void setPlaceshiftingEnabled(long l, boolean enablePlaceShifting) {
        get(l).placeshifting = enablePlaceShifting;
    }

    @Implementation
    protected static synchronized boolean getPlaceshiftingEnabled(long l) {
        return get(l).placeshifting;
    }

    @Implementation
    protected static synchronized void setTokenKey(long l, String key) {
        get(l).tokenKey = key;
    }

    @Implementation
    protected static synchronized void setTokenSecret(long l, String secret) {
        get(l).tokenSecret = secret;
    }

    @Implementation
    protected static synchronized void setTokenVerifier(long l, String code) {
        get(l).tokenVerifier = code;
    }

    @Implementation
    protected static synchronized String getTokenKey(long l, String keyValueString) {
        return get(l).tokenKey;
    }

    @Implementation
    protected static synchronized String getTokenSecret(long l, String keyValueString) {
        return get(l).tokenSecret;
    }

    /** Nothing is signed here: the url comes back as given. */
    @Implementation
    protected static synchronized String signRequest(long l, String url, String string,
            String[] params) {
        return url;
    }

    @Implementation
    protected static synchronized int splitParameters(long l, String parameter) {
        return 0;
    }

    @Implementation
    protected static synchronized int httpRequest(long l, String host, int method, String headers,
            String bridge_base, int resolverId, int counterId) {
        return 0;
    }

    // ---- natives: reports, logging and fixed answers ----

    @Implementation
    protected static synchronized void reportError(long l, String msg, int severity, int code,
            int avNetCode, String baseUrl, String segName, int segId, String hostname,
            String segUrls) {
        get(l).reports.add("error " + code + " " + severity + ": " + msg);
    }

    @Implementation
    protected static synchronized void reportUserAction(long l, int context, int action,
            String data) {
        get(l).reports.add("action " + context + " " + action + ": " + data);
    }

    @Implementation
    protected static synchronized void log(long l, int sev, String category, String message) {
        get(l).reports.add("log " + sev + " " + category + ": " + message);
    }

    @Implementation
    protected static synchronized boolean isNetworkLogging(long l) {
        return get(l).networkLogging;
    }

    @Implementation
    protected static synchronized void enableNetworkLogging(long l) {
        get(l).networkLogging = true;
    }

    @Implementation
    protected static synchronized void disableNetworkLogging(long l) {
        get(l).networkLogging = false;
    }

    @Implementation
    protected static synchronized String getPlayerVersion(long l) {
        return VERSION;
    }

    @Implementation
    protected static synchronized String getPlatformUuid(long l) {
        return PLATFORM_UUID;
    }

    @Implementation
    protected static synchronized String getStageId(long l) {
        return "";
    }

    /** In ms: the app reads it so (Utils.getCurrentCalendar, atLiveTV, getAssetMaxTime). */
    @Implementation
    protected static long getUtcTime(long l) {
        return System.currentTimeMillis();
    }

    @Implementation
    protected static int getGeoLocationDma(long l) {
        return 0;
    }

    @Implementation
    protected static String getGeoLocationCity(long l) {
        return "";
    }

    @Implementation
    protected static String getGeoLocationState(long l) {
        return "";
    }

    @Implementation
    protected static String getGeoLocationCountry(long l) {
        return "";
    }

    // ---- natives: MovePlay, with the TV at the "ip:port" the app names ----
    // The TV (stubs/tv/TvDevice.java) takes the requests at http://ip:port/moveplay/...; a TV that
    // refuses (its app not running) or can't be reached makes the request fail. The outcome comes
    // from the source's thread after the engine's latency, as the event the app's delegate reads.

    /** url: the TV; meta and fileSizeMs: the stream played here and its position. */
    @Implementation
    protected static synchronized int movePlayPush(long l, String url, String meta, long fileSizeMs) {
        return toTv(get(l), url, "push", json("url", meta, "position", fileSizeMs), (d, answer) ->
            d.movePlayEvent((answer != null ? PlayerDelegate.MovePlayEvent.AMovePlayPushedToTv
                : PlayerDelegate.MovePlayEvent.AMovePlayPushToTvFailed).ordinal(), new byte[0]));
    }

    /** Takes over what the TV plays: it plays here from the TV's position, and the TV stops. */
    @Implementation
    protected static synchronized int movePlayPull(long l) {
        Source s = get(l);
        return toTv(s, s.movePlayPeer, "pull", new JSONObject(), (d, answer) -> {
            String url = answer != null ? answer.optString("url", null) : null;
            synchronized (ShadowVoEvbeVioSource.class) {
                s.movePlayActive = false;
                if (url != null && open(s, url, answer.optLong("position"))) {
                    play(s);
                }
            }
            d.movePlayEvent((answer != null ? PlayerDelegate.MovePlayEvent.AMovePlayPulledFromTv
                : PlayerDelegate.MovePlayEvent.AMovePlayDisconnectedFromTv).ordinal(), new byte[0]);
        });
    }

    /**
     * With a stream playing here, the TV takes it over (reported as pushed to the TV); with none,
     * it is connected and sends, as app data, what it plays.
     */
    @Implementation
    protected static synchronized int movePlayConnect(long l, String spUmsHost) {
        Source s = get(l);
        boolean playing = s.started && s.url != null;
        JSONObject body = playing ? json("url", s.url, "position", s.position) : json("peer", s.devName);
        return toTv(s, spUmsHost, playing ? "push" : "connect", body, (d, answer) -> {
            if (answer == null) {
                d.movePlayEvent(PlayerDelegate.MovePlayEvent.AMovePlayConnectionToTvFailed.ordinal(), new byte[0]);
            } else if (playing) {
                d.movePlayEvent(PlayerDelegate.MovePlayEvent.AMovePlayPushedToTv.ordinal(), new byte[0]);
            } else {
                d.movePlayEvent(PlayerDelegate.MovePlayEvent.AMovePlayConnectedToTv.ordinal(), new byte[0]);
                d.movePlayEvent(PlayerDelegate.MovePlayEvent.AMovePlayMovePlayAppData.ordinal(),
                    String.valueOf(answer.optJSONObject("app_data")).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @Implementation
    protected static synchronized int movePlayDisconnect(long l) {
        Source s = get(l);
        return toTv(s, s.movePlayPeer, "disconnect", new JSONObject(), (d, answer) -> {
            synchronized (ShadowVoEvbeVioSource.class) {
                s.movePlayActive = false;
            }
            d.movePlayEvent(PlayerDelegate.MovePlayEvent.AMovePlayDisconnectedFromTv.ordinal(), new byte[0]);
        });
    }

    /** App data (what plays here, as JSON) goes to the TV while move-play is active. */
    @Implementation
    protected static synchronized int movePlaySendAppData(long l, String appIdentifier, int op) {
        Source s = get(l);
        s.reports.add("appdata " + op + ": " + appIdentifier);
        if (!s.movePlayActive) {
            return -1;
        }
        JSONObject data;
        try {
            data = new JSONObject(appIdentifier);
        } catch (Exception e) {
            return -1;
        }
        return toTv(s, s.movePlayPeer, "appdata", data, (d, answer) -> { });
    }

    @Implementation
    protected static synchronized boolean isMovePlayActive(long l) {
        return get(l).movePlayActive;
    }

    // ---- engine state ----

    /** True when Init sees another Application than before, that is, a new test. */
    private static synchronized boolean otherApp(Context app) {
        boolean other = app != null && lastApp != null && app != lastApp;
        lastApp = app;
        return other;
    }

    private static synchronized Source create(String libPath, String configPath, String peUrl,
            String devName, String devMake, String devModel, String devVersion, String devSerial) {
        Source s = new Source(nextHandle++);
        s.libPath = libPath;
        s.configPath = configPath;
        s.peUrl = peUrl;
        s.devName = devName;
        s.devMake = devMake;
        s.devModel = devModel;
        s.devVersion = devVersion;
        s.devSerial = devSerial;
        sources.put(s.handle, s);
        last = s;
        return s;
    }

    /** An unknown handle (0 before Init) gets a blank that keeps nothing and sends nothing. */
    private static Source get(long l) {
        Source s = sources.get(l);
        return s != null ? s : new Source(0);
    }

    private static boolean open(Source s, String url, long startPos) {
        if (s.handle == 0 || url == null || url.isEmpty()) {
            return false;
        }
        s.url = url;
        s.opened = true;
        s.started = false;
        s.paused = false;
        s.duration = durationMs;
        s.anchor = 0;
        s.title = "stand-in timeline";
        s.assetTitle = "stand-in asset";
        s.assetGuid = null;
        JSONObject about = describe(url);
        if (about != null) {
            s.duration = about.optLong("duration", durationMs);
            s.anchor = about.optLong("anchor");
            s.title = about.optString("title", s.title);
            s.assetTitle = about.optString("asset_title", s.assetTitle);
            s.assetGuid = about.optString("asset_guid", null);
        }
        // A negative start on a live timeline is the live point.
        s.position = startPos < 0 && s.anchor > 0 ? liveEdge(s) : Math.max(0, Math.min(startPos, s.duration));
        s.status = LOADING;
        post(s, d -> d.statusChanged(LOADING));
        return true;
    }

    /** How far a live timeline has come by now, in ms from its anchor. */
    private static long liveEdge(Source s) {
        return Math.max(0, Math.min(System.currentTimeMillis() - s.anchor, s.duration));
    }

    /**
     * What a stream on this machine says of itself: the backend stand-in answers its stream URLs
     * with JSON (title, anchor, duration, asset_title, asset_guid). Null for anything else.
     */
    private static JSONObject describe(String url) {
        return url.startsWith("http://127.0.0.1:") ? request(url, null) : null;
    }

    /** The JSON that url answers with 200, posting body when there is one; else null. */
    private static JSONObject request(String url, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the opened stream, or resumes it when paused. */
    private static void play(Source s) {
        if (s.status == COMPLETE) {
            s.position = 0;
        }
        long pos = s.position;
        if (!s.started) {
            s.started = true;
            s.paused = false;
            s.status = PLAYING;
            s.startedUrl = s.url;
            long asset = ++s.assetId;
            long dur = s.duration;
            String url = s.url;
            // Argument order as the app's delegate reads them.
            long anchor = s.anchor;
            String title = s.title, assetTitle = s.assetTitle;
            String guid = s.assetGuid != null ? s.assetGuid : "stand-in-" + asset;
            post(s, latencyMs, d -> d.timelineStarted(dur, title, url, 0, anchor, 0));
            post(s, d -> d.assetStarted(asset, 0, dur, dur, assetTitle, guid));
            post(s, d -> d.contentStatusChanged(
                PlayerDelegate.ContentStatus.APAvContentStatusNormal.ordinal(), null));
            post(s, d -> d.statusChanged(PLAYING));
            post(s, PlayerDelegate::movieReadyForDisplay);
            post(s, d -> d.currentPosition(pos));
        } else if (s.status != PLAYING) {
            s.paused = false;
            s.status = PLAYING;
            post(s, d -> d.statusChanged(PLAYING));
            post(s, d -> d.currentPosition(pos));
        }
    }

    private static void moveTo(Source s, long target) {
        long pos = Math.max(0, Math.min(target, s.anchor > 0 ? liveEdge(s) : s.duration));
        s.position = pos;
        post(s, d -> d.seeking(pos));
        post(s, d -> d.currentPosition(pos));
    }

    /** Reports Stopped unless the source was opened again before the report went out. */
    private static void halt(Source s) {
        s.started = false;
        s.paused = false;
        if (s.status != STOPPED) {
            s.status = STOPPED;
            post(s, d -> {
                if (statusOf(s) == STOPPED) {
                    d.statusChanged(STOPPED);
                }
            });
        }
    }

    private static synchronized int statusOf(Source s) {
        return s.status;
    }

    /**
     * Sends a move-play request to the TV at peer from the source's thread; the TV's answer, or
     * null when it refused or wasn't there, goes to then. A TV that answers is the peer, active.
     */
    private static int toTv(Source s, String peer, String what, JSONObject body,
            java.util.function.BiConsumer<PlayerDelegate, JSONObject> then) {
        if (s.handle == 0 || peer == null) {
            return -1;
        }
        post(s, latencyMs, d -> {
            JSONObject answer = tv(peer, what, body);
            if (answer != null && !what.equals("disconnect") && !what.equals("pull")) {
                synchronized (ShadowVoEvbeVioSource.class) {
                    s.movePlayActive = true;
                    s.movePlayPeer = peer;
                }
            }
            then.accept(d, answer);
        });
        return 0;
    }

    private static JSONObject tv(String peer, String what, JSONObject body) {
        return request("http://" + peer + "/moveplay/" + what, body);
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---- the callback thread ----

    /** Queues a call to the source's delegator on the source's own thread. */
    private static void post(Source s, Consumer<PlayerDelegate> call) {
        post(s, 0, call);
    }

    /** As post, but not before delayMs from now; calls still go out in the order queued. */
    private static void post(Source s, long delayMs, Consumer<PlayerDelegate> call) {
        if (s.thread == null || s.thread.isShutdown()) {
            return;
        }
        long due = Math.max(s.due, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs));
        s.due = due;
        synchronized (IDLE) {
            pending++;
        }
        s.thread.execute(() -> {
            try {
                synchronized (s) {      // stopThread wakes this early
                    long wait;
                    while (!s.thread.isShutdown() && (wait = due - System.nanoTime()) > 0) {
                        TimeUnit.NANOSECONDS.timedWait(s, wait);
                    }
                }
                Object d;
                synchronized (ShadowVoEvbeVioSource.class) {
                    d = s.thread.isShutdown() ? null : s.delegate;
                }
                if (d instanceof PlayerDelegate) {
                    call.accept((PlayerDelegate) d);
                }
            } catch (InterruptedException e) {
                // dropped
            } catch (Throwable t) {
                synchronized (IDLE) {
                    if (failure == null) {
                        failure = t;
                    }
                }
            } finally {
                done(1);
            }
        });
    }

    private static void done(int n) {
        synchronized (IDLE) {
            pending -= n;
            IDLE.notifyAll();
        }
    }

    /** Drops the callbacks not yet sent and ends the thread once the current one returns. */
    private static void stopThread(Source s) {
        if (s.thread != null) {
            done(s.thread.getQueue().drainTo(new ArrayList<>()));
            s.thread.shutdown();
            synchronized (s) {
                s.notifyAll();
            }
        }
    }

    private static void dropSources() {
        List<Source> old;
        synchronized (ShadowVoEvbeVioSource.class) {
            old = new ArrayList<>(sources.values());
            old.forEach(ShadowVoEvbeVioSource::stopThread);
            sources.clear();
            last = null;
        }
        for (Source s : old) {
            try {
                s.thread.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (IDLE) {
            failure = null;
        }
    }

    // ---- for tests ----

    /** Stops every source's thread and forgets all state and settings. Call it in @After. */
    @Resetter
    public static void reset() {
        dropSources();
        synchronized (ShadowVoEvbeVioSource.class) {
            ccLanguages = DEFAULT_CC_LANGUAGES.clone();
            durationMs = DEFAULT_DURATION_MS;
            latencyMs = DEFAULT_LATENCY_MS;
            lastApp = null;
        }
    }

    /**
     * Waits until every callback posted so far (and any posted meanwhile) has been delivered, and
     * rethrows the first exception a callback threw. Call it from the test thread, not from a
     * callback. Work the app posts to the main looper still needs that looper idled.
     */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + AWAIT_MS;
        synchronized (IDLE) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException(pending + " callbacks still pending");
                }
                try {
                    IDLE.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            Throwable t = failure;
            failure = null;
            if (t != null) {
                throw new IllegalStateException("a delegate callback threw", t);
            }
        }
    }

    /** Caption languages of every stream opened from now on (default "en", "es"). */
    public static synchronized void setCCLanguages(String... languages) {
        ccLanguages = languages.clone();
    }

    /** Duration in ms of every stream opened from now on (default 30 minutes). */
    public static synchronized void setDuration(long ms) {
        durationMs = ms;
    }

    /** Delay before playerInitialized and before a start's first callback (default 200 ms). */
    public static synchronized void setLatency(long ms) {
        latencyMs = ms;
    }

    /** The most recently initialised source, or null. */
    public static synchronized Source last() {
        return last;
    }

    public static synchronized String lastStartedUrl() {
        return last != null ? last.startedUrl : null;
    }

    public static synchronized boolean lastPaused() {
        return last != null && last.paused;
    }

    public static synchronized String lastCCLanguage() {
        return last != null ? last.ccLanguage : null;
    }

    public static synchronized int lastMaxBitrate() {
        return last != null ? last.maxBitrate : 0;
    }

    public static synchronized long lastPosition() {
        return last != null ? last.position : -1;
    }

    public static synchronized int lastStatus() {
        return last != null ? last.status : STOPPED;
    }

    /** Sends any callback to the last source's delegator from the source's thread. */
    public static synchronized void fire(Consumer<PlayerDelegate> call) {
        if (last == null) {
            throw new IllegalStateException("no voEvbeVioSource has been initialised");
        }
        post(last, call);
    }

    /** errorOccurred with the arguments in the order the app reads them. */
    public static void fireError(int code, String message, int severity, int detailCode,
            String detailMessage) {
        fire(d -> d.errorOccurred(code, message, severity, detailCode, detailMessage));
    }

    /** heartbeatStatus with the arguments in the order the app reads them. */
    public static void fireHeartbeat(int status, String message, String umsMessage,
            String entitlementType, String entitlementId) {
        fire(d -> d.heartbeatStatus(status, message, umsMessage, entitlementType, entitlementId));
    }

    /** Sets the last source's status (a PlayerDelegate.Status ordinal) and reports it. */
    public static synchronized void fireStatus(int status) {
        if (last != null) {
            last.status = status;
            last.paused = status == PAUSED;
        }
        fire(d -> d.statusChanged(status));
    }

    /**
     * Plays the last source on by ms and reports the position. Reaching the end reports
     * Complete and mediaEnded. Nothing moves while paused or not playing.
     */
    public static synchronized void advance(long ms) {
        Source s = last;
        if (s == null || s.status != PLAYING) {
            return;
        }
        long pos = Math.min(s.position + ms, s.duration);
        s.position = pos;
        post(s, d -> d.currentPosition(pos));
        if (pos >= s.duration) {
            s.started = false;
            s.status = COMPLETE;
            post(s, d -> d.statusChanged(COMPLETE));
            post(s, PlayerDelegate::mediaEnded);
        }
    }
}
