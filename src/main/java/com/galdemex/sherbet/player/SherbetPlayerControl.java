/*
 * Extends the base move player control with a process-wide singleton, parental-control gating of
 * starts, heartbeat result tracking, handing playback to and from a remote player, and saved
 * bitrate and caption settings in default shared preferences. A start first clears old heartbeat
 * details and then runs verifyParentalStatus; the base start runs only if that allows it, and the
 * start params are then forwarded to a TV when one is pushed or connected. movePlayEvent maps SDK
 * event ordinals to RemoveEventStatus values, promotes or drops the pending remote player and
 * notifies listeners. App-data events are parsed by MovePlayData, which loads a content item,
 * often asynchronously, and hands it to initParameters on the UI thread. uninit holds the shared
 * reset used by unloadEngine and both uninitialize paths.
 */
package com.galdemex.sherbet.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evbevio.apsdk.PlayerDelegate;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.Channels;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ParentalControls;
import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.data.Schedule;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONObject;

/**
 * The constructor stores each new instance in g_Instance, so getInstance returns the most recently
 * constructed one, and MovePlayData reaches the player only through it.
 */
public class SherbetPlayerControl extends MovePlayerControl {
    /**
     * Null before any construction and after clearInstance, so callers of getInstance must handle
     * null.
     */
    protected static SherbetPlayerControl g_Instance = null;
    
    public SherbetPlayerControl(Context context) {
        super(context);
        Log.d("Sherbet", "SherbetPlayerControl.SherbetPlayerControl");
        g_Instance = this;
    }

    public static SherbetPlayerControl getInstance() {
        return g_Instance;
    }
    
    public static void clearInstance() {
        g_Instance = null;
    }
    
    /**
     * Runs uninit first, so playback is stopped and session state cleared before the engine is
     * detached from the window, the source is detached and the engine is destroyed, in that order.
     * It does not call super.uninitialize.
     */
    public void unloadEngine() {
        Log.d("Sherbet", "SherbetPlayerControl.unloadEngine");

        uninit();

        disconnectEngineFromWindow();
        disconnectSourceFromEngine();
        destroyEngine();
    }

    /**
     * Shared reset for unloadEngine, uninitialize and uninitialize_hard. Unlike start, it sets the
     * heartbeat status to Unknown without notifying listeners, and it writes the parental status
     * directly rather than through setParentalStatus, so no change callbacks fire here.
     */
    protected void uninit() {
        Log.d("Sherbet", "SherbetPlayerControl.uninit");

        // stop any playback when uninitializing
        stop();

        // clear any heartbeat data
        m_HearbeatStatus = HeartbeatStatus.Unknown;
        m_HeartbeatMessage = null;
        m_HeartbeatUmsMessage = null;
        m_HeartbeatEntitlementType = null;
        m_HeartBeatEntitlementId = null;
        m_HearbeatStartParams = null;

        // clear any parental status
        m_ParentalStatus = ParentalControls.Status.Unknown;
        m_ParentalStartParams = null;

        // forget the saved device name
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(m_Context).edit();
        prefsEditor.remove("device_name");
        prefsEditor.commit();

        // Drops both the pending and the connected remote player and resets the event status
        // directly, again without onRemoteStatusChanged.
        m_RemotePlayerCandidate = null;
        m_RemotePlayer = null;
        m_RemoteEventStatus = RemoveEventStatus.None;
    }

    @Override
    public void initialize(String peUrl) {
        Log.d("Sherbet", "SherbetPlayerControl.initialize " + (peUrl == null ? "" : peUrl));
        Log.d("Heartbeat", "SherbetPlayerControl.initialize " + (peUrl == null ? "" : peUrl));
        super.initialize(peUrl);
    }

    /**
     * After base initialization, reapplies the saved settings through the super setters, so the
     * values are not written back to preferences. A bitrate that was never saved comes back as -1,
     * and a language that was never saved comes back as null.
     */
    @Override
    public void playerInitialized(int iStatus) {
        super.playerInitialized(iStatus);
        super.setMaxBitrate(getSavedMaxBitrate());
        super.setNetworkLoggingEnabled(m_Source.isNetworkLogging());
        super.setCCEnabledLanguage(getSavedCCEnabledLanguage());
    }
    
    @Override
    public void uninitialize() {
        Log.d("Sherbet", "SherbetPlayerControl.uninitialize");
        uninit();
        super.uninitialize();
    }

    @Override
    public void uninitialize_hard() {
        Log.d("Sherbet", "SherbetPlayerControl.uninitialize_hard");
        uninit();
        super.uninitialize_hard();
    }

    /**
     * Also reports started when a heartbeat result recorded start params, or when a start is held
     * for parental confirmation, so a blocked start still counts as started.
     */
    @Override
    public boolean isStarted() {
        return super.isStarted() || (m_HearbeatStartParams != null) || (m_ParentalStartParams != null);
    }

    @Override
    public boolean didStarted() {
        return super.didStarted() || isParentalStatusFailed();
    }

    /**
     * Clears the previous heartbeat details before deciding, and notifies listeners only when the
     * status actually leaves a known value. The base start runs only if verifyParentalStatus
     * allows it, and only then are the start params sent to a pushed or connected TV.
     */
    @Override
    public void start(StartParams startParams) {
        Log.d("Sherbet", "SherbetPlayerControl.startParams");

        // reset any heartbeat state from the previous start
        m_HeartbeatMessage = null;
        m_HeartbeatUmsMessage = null;
        m_HeartbeatEntitlementType = null;
        m_HeartBeatEntitlementId = null;
        m_HearbeatStartParams = null;
        if (m_HearbeatStatus != HeartbeatStatus.Unknown ) {
                m_HearbeatStatus = HeartbeatStatus.Unknown;
                notifyListeners("onHeartbeatStatusChanged");
        }

        if (verifyParentalStatus(startParams)) {
            super.start(startParams);
            sendMovePlayData();
        }
    }

    /**
     * Resolves callbacks by name on the extended Listener type, so notifyListeners can reach
     * onRemoteStatusChanged and the other added callbacks. getMethod finds only public no-argument
     * methods, and an unknown name yields null instead of throwing.
     */
    @Override
    protected Method getListenerMethod(String strMethod) {
        Method method = null;
        try {
            method = Listener.class.getMethod(strMethod);
        } catch (Exception e) {}
        return method;
    }

    /**
     * Connected remote player; movePlayEvent sets it on PushedToTv or ConnectedToTv and clears it
     * on a disconnect or pull.
     */
    protected Remote.Player m_RemotePlayer = null;
    /**
     * Player passed to the latest push or connect, held until the next handled non-app-data event
     * promotes or discards it.
     */
    protected Remote.Player m_RemotePlayerCandidate = null;
    /**
     * Holds one of the RemoveEventStatus constants.
     */
    protected int m_RemoteEventStatus = RemoveEventStatus.None;

    public boolean isRemoteConnected() { return m_RemotePlayer != null; }
    public boolean isRemoteConnecting() { return m_RemotePlayerCandidate != null; }
    /**
     * True while a connection attempt is pending or one is established.
     */
    public boolean isRemoteStarted() { return isRemoteConnecting() || isRemoteConnected(); }

    public Remote.Player getRemotePlayer() { return m_RemotePlayer; }
    public int getRemoteEventStatus() { return m_RemoteEventStatus; }

    /**
     * Clears play session data, including the heartbeat start params, only when a different
     * non-null player replaces the current one. Setting null or the same player leaves that data
     * alone.
     */
    protected void setRemotePlayer(Remote.Player player) {
        if (m_RemotePlayer != player) {
            m_RemotePlayer = player;
            if (m_RemotePlayer != null) {
                clearPlaySessionData();
            }
        }
    }

    /**
     * Returns -1 without any call when there is no source. Otherwise it records the candidate
     * before the SDK call, so a later PushedToTv event can promote it, and it sends the current
     * timeline URL and position. The player must be non-null, and the SDK return code is passed
     * back.
     */
    public int remotePlayPush(Remote.Player player) {
        int ret = -1;

        if (m_Source != null) {
            Log.d("Sherbet", "MovePlayer.movePlayPush(" + player.getId() + ")");
            m_RemotePlayerCandidate = player;
            ret = m_Source.MovePlayPush(player.getId(), m_TimelineUrl, m_Position);
            Log.d("Sherbet", String.format("MovePlayer.movePlayPush Code(" + "%d)", ret));
        }
        return ret;
    }

    /**
     * Returns -1 when there is no source. Unlike push and connect, it sets no candidate.
     */
    public int remotePlayPull() {
        int ret = -1;

        if (m_Source != null) {
            Log.d("Sherbet", String.format("MovePlayer.movePlayPull()"));
            ret = m_Source.MovePlayPull();
        }
        return ret;
    }

    /**
     * Returns -1 when there is no source; otherwise it records the candidate for a later
     * ConnectedToTv event to promote.
     */
    public int remotePlayConnect(Remote.Player player) {
        int ret = -1;

        if (m_Source != null) {
            Log.d("Sherbet", String.format("MovePlayer.movePlayConnect()"));
            m_RemotePlayerCandidate = player;
            ret = m_Source.MovePlayConnect(player.getId());
        }
        return ret;
    }

    public int remotePlayDisconnect() {
        int ret = -1;

        if (m_Source != null) {
            Log.d("Sherbet", String.format("MovePlayer.movePlayDisconnect()"));
            ret= m_Source.MovePlayDisconnect();
        }
        return ret;
    }

    /**
     * Notifies onRemoteStatusChanged only on an actual change, so repeated identical events are
     * silent.
     */
    protected void setRemoteEventStatus(int status) {
        if( m_RemoteEventStatus != status ) {
            m_RemoteEventStatus = status;
            notifyListeners("onRemoteStatusChanged");
        }
    }

    /**
     * Values stored in m_RemoteEventStatus. None matches its initial 0.
     */
    public static class RemoveEventStatus {
        public static final int None = 0;
        public static final int PushedToTv = 1;
        public static final int PushToTvFailed = 2;
        public static final int PulledFromTv = 3;
        public static final int ConnectedToTv = 4;
        public static final int ConnectionToTvFailed = 5;
        public static final int DisconnectedFromTv = 6;
        public static final int PushedFromTablet = 7;
        public static final int PulledToTablet = 8;
        public static final int ConnectedToTablet = 9;
        public static final int DisconnectedFromTablet = 10;
        public static final int MovePlayAppData = 11;
    }

    /**
     * Treats eventValue as an ordinal of the SDK MovePlayEvent enum, so 0 selects its first
     * declared constant. Out-of-range values and constants without a case fall back to None.
     */
    private static int convertMovePlayToRemoteEvent(int eventValue) {
        PlayerDelegate.MovePlayEvent[] flags = PlayerDelegate.MovePlayEvent.values();
        if (eventValue >= 0 && eventValue < flags.length) {
            PlayerDelegate.MovePlayEvent event = flags[eventValue];
            switch (event) {
                case AMovePlayPushedToTv: return RemoveEventStatus.PushedToTv;
                case AMovePlayPushToTvFailed: return RemoveEventStatus.PushToTvFailed;
                case AMovePlayPulledFromTv: return RemoveEventStatus.PulledFromTv;
                case AMovePlayConnectedToTv: return RemoveEventStatus.ConnectedToTv;
                case AMovePlayConnectionToTvFailed: return RemoveEventStatus.ConnectionToTvFailed;
                case AMovePlayDisconnectedFromTv: return RemoveEventStatus.DisconnectedFromTv;
                case AMovePlayPushedFromTablet: return RemoveEventStatus.PushedFromTablet;
                case AMovePlayPulledToTablet: return RemoveEventStatus.PulledToTablet;
                case AMovePlayConnectedToTablet: return RemoveEventStatus.ConnectedToTablet;
                case AMovePlayDisconnectedFromTablet: return RemoveEventStatus.DisconnectedFromTablet;
                case AMovePlayMovePlayAppData: return RemoveEventStatus.MovePlayAppData;
                default: break;
            }
        }
        return RemoveEventStatus.None;
    }

    /**
     * Parses a JSON app-data message into fields and resolves them into a ContentItem. Each field
     * is read under its own guard, so a missing or bad field keeps its default without affecting
     * the others.
     */
    private static class MovePlayData {
        private MovePlayerControl.PlayingStatus m_PlayingStatus = MovePlayerControl.PlayingStatus.SINGLE;
        private ContentItem.ItemType m_ItemType = ContentItem.ItemType.ONDEMAND;
        private ContentItem.PlayType m_PlayType = ContentItem.PlayType.ONDEMAND;
        private String m_Guid = null;
        private Date m_StartTime = null;
        private String m_Callsign = null;
        private int m_PrgSvcId = -1;
        private int m_ChannelId = -1;
        private int m_RecordingId = -1;

        /**
         * If the bytes are not valid JSON, the constructor returns early with every default,
         * including a null guid, so process then delivers a null item. The bytes are decoded with
         * the platform default charset.
         */
        public MovePlayData(byte[] data) {
            JSONObject obj = null;
            try {
                String message = new String(data);
                obj = new JSONObject( message );
                Log.d("MovePlay", String.format("received: %s", message));
            } catch( Exception e ) { return; }

            // Enum names are upper-cased before valueOf, so "single" becomes SINGLE. An unknown or
            // missing name throws, which keeps the default.
            try {
                m_PlayingStatus = PlayingStatus.valueOf( obj.optString( "playing_status" ).toUpperCase() );
            } catch( Exception e ) {}
            try {
                m_ItemType = ContentItem.ItemType.valueOf( obj.optString("item_type").toUpperCase());
            } catch( Exception e ) {}
            try {
                m_PlayType = ContentItem.PlayType.valueOf( obj.optString( "play_type" ).toUpperCase() );
            } catch( Exception e ) {}
            try {
                m_Guid = obj.optString("guid");
            } catch( Exception e ) {}
            try {
                m_Callsign = obj.optString("callsign");
            } catch( Exception e ) {}
            try {
                // optInt yields 0 for a missing key, so absent ids become 0 rather than staying at
                // -1.
                m_PrgSvcId = obj.optInt("prg_svc_id");
            } catch( Exception e ) {}
            try {
                m_ChannelId = obj.optInt("move_channel_id");
            } catch( Exception e ) {}
            try {
                m_RecordingId = obj.optInt("recording_id");
            } catch( Exception e ) {}
            try {
                // start_time is read as seconds and scaled to milliseconds; for example, 1500
                // becomes 1,500,000 ms. A missing key gives 0, the epoch, rather than null.
                m_StartTime = new Date(1000 * obj.optLong( "start_time" ));
            } catch( Exception e ) {}
        }

        /**
         * An empty or missing guid delivers a null item at once. Otherwise it dispatches on the
         * item type, and types without a case deliver nothing.
         */
        public void process() {
            if( m_Guid == null || m_Guid.length() == 0 ) {
                HaveContentItem(null);
            } else {
                switch( m_ItemType ) {
                case ONDEMAND: LoadOnDemand(); break;
                case RECORDING: LoadRecording(); break;
                case AIRING: LoadAiring(); break;
                }
            }
        }

        /**
         * Looks the channel up by move id, then by callsign, then by program service id, and takes
         * the first match. With no channel or start time nothing is delivered. Otherwise it
         * requests two units of schedule from the start time and delivers the item current at that
         * time; any parse failure is swallowed, so no item is delivered.
         */
        private void LoadAiring() {
            SherbetData data = SherbetData.getInstance();
            Channels channels = data.getChannels();
            Channel channel = null;
            if (channels != null) {
                channel = channels.channelWithMoveId (m_ChannelId);
                if (channel == null ) {
                    channel = channels.channelWithCallsign( m_Callsign);
                    if (channel == null ) {
                        channel = channels.channelWithPrgSvcId(m_PrgSvcId);
                    }
                }
            }
            if( channel != null && m_StartTime != null ) {
                String url = channel.scheduleUrl(m_StartTime, 2);
                ContentRequest callback = new ContentRequest(url, new ContentRequest.Listener() {
                    public void onComplete(ContentRequest request) {
                        try {
                            Schedule schedule = new Schedule(request.getObjectResponse());
                            HaveContentItem(schedule.getCurrentItem(m_StartTime));
                        } catch(Exception e) {}
                    }
                });
                callback.execute();
            }
        }

        /**
         * Only positive ids are looked up, so a missing id, read as 0, delivers nothing, not even
         * null.
         */
        private void LoadRecording() {
            if( m_RecordingId > 0 ) {
                SherbetData data = SherbetData.getInstance();
                HaveContentItem( data.getRecordings().recordingWithId(m_RecordingId) );
            }
        }

        /**
         * Fetches the asset detail for the guid asynchronously. A response that fails to parse is
         * dropped silently, so the player keeps its current parameters.
         */
        private void LoadOnDemand() {
            String url = FolderAsset.detailUrl(m_Guid);
            ContentRequest callback = new ContentRequest(url, new ContentRequest.Listener() {
                public void onComplete(ContentRequest request) {
                    try {
                        FolderAsset asset = new FolderAsset(request.getObjectResponse());
                        HaveContentItem(asset);
                    } catch(Exception e) {}
                }
            });
            callback.execute();
        }

        /**
         * Posts delivery through Utils.runOnUiThread with MainFrame's instance, so initParameters
         * runs there whichever thread produced the item.
         */
        private void HaveContentItem(final ContentItem item) {
            Utils.runOnUiThread(MainFrame.getInstance(), new Runnable() {
                public void run() { setContentItem(item); }
            }) ;
        }

        /**
         * Applies the play type from the message to a non-null item before handing it to the
         * singleton's initParameters. A null item is passed through unchanged.
         */
        private void setContentItem(ContentItem item) {
            if (item != null) {
                item.setPlayType(m_PlayType);
            }
            SherbetPlayerControl.getInstance().initParameters(item, m_PlayingStatus);
        }
    }

    /**
     * Serialises the current start params together with command "update" into JSON and sends it as
     * app data, passing the string's char count as the length. It does nothing without start
     * params, and any exception, including one from a missing source, is swallowed.
     */
    private void doSendMovePlayData() {
        if (m_StartParams != null) {
            try {
                JSONObject obj = new JSONObject();
                m_StartParams.addFields(obj);
                obj.put("command", "update");
                String message = obj.toString();
                Log.d("MovePlay", String.format("Send: %s",message));
                m_Source.MovePlaySendAppData(message, message.length());
            } catch (Exception e) {  }
        }
    }

    /**
     * Sends only while the last remote status is PushedToTv or ConnectedToTv; for example, after
     * DisconnectedFromTv nothing is sent.
     */
    public void sendMovePlayData() {
        if( getRemoteEventStatus() == RemoveEventStatus.PushedToTv || getRemoteEventStatus() == RemoveEventStatus.ConnectedToTv) {
            doSendMovePlayData();
        }
    }

    /**
     * Converts the SDK event, updates the remote player, then clears the candidate and publishes
     * the new status. PulledFromTv and ConnectedToTv resume local playback with play(), while
     * PushedToTv sends the current start params instead. Failures and tablet-side or unlisted
     * events only change the status, and app data returns early, leaving the connection state and
     * candidate as they were.
     */
    @Override
    public void movePlayEvent(int eventValue, byte bytes[]) {
        Log.d("Sherbet", "movePlayEvent (" + eventValue + ")");

        int remoteEvent = convertMovePlayToRemoteEvent(eventValue);
        switch (remoteEvent) {
            default: break;
            case RemoveEventStatus.None:
            case RemoveEventStatus.PulledToTablet:
            case RemoveEventStatus.PushedFromTablet:
                break;
            case RemoveEventStatus.DisconnectedFromTv:
            case RemoveEventStatus.PulledFromTv:
                setRemotePlayer(null);
                if( remoteEvent == RemoveEventStatus.PulledFromTv ) {
                    play();
                }
                break;
            case RemoveEventStatus.PushedToTv:
            case RemoveEventStatus.ConnectedToTv:
                // Promotes the candidate recorded by remotePlayPush or remotePlayConnect; if none
                // was recorded, this sets null.
                setRemotePlayer(m_RemotePlayerCandidate);
                if( remoteEvent == RemoveEventStatus.ConnectedToTv ) {
                    play();
                } else {
                    doSendMovePlayData();
                }
                break;
            case RemoveEventStatus.MovePlayAppData:
                // app data leaves the connection state untouched
                (new MovePlayData(bytes)).process();
                return;
        }

        // Every event except app data reaches this line, so a failed or unrelated event also
        // discards any pending candidate.
        m_RemotePlayerCandidate = null;
        setRemoteEventStatus(remoteEvent);
    }

    /**
     * Adds no-op callbacks that getListenerMethod finds by name; subclasses override the ones they
     * need.
     */
    public static class Listener extends MovePlayerControl.Listener {
        public void onRemoteStatusChanged() { }
        public void onHeartbeatStatusChanged() { }
        public void onParentalStatusChanged() { }
    }
    /**
     * Prefers "BRAND MODEL", falls back to whichever of the two is non-null, and uses "Android
     * Device" when both are null.
     */
    public static String getPlayerName() {
        String model = "Android Device";
        if( Build.BRAND != null && Build.MODEL != null ) {
            model = Build.BRAND + " " + Build.MODEL;
        } else if( Build.BRAND != null ) {
            model = Build.BRAND;
        } else if( Build.MODEL != null ) {
            model = Build.MODEL;
        }
        return model;
    }

    /**
     * Uses the build fingerprint, or "Android Device" if it is null.
     */
    public static String getPlayerType() {
        return (Build.FINGERPRINT == null ? "Android Device" : Build.FINGERPRINT );
    }
    /////////////////////////// hearbeat /////////////////////////////////////////////
    protected int m_HearbeatStatus = HeartbeatStatus.Unknown;
    /**
     * These fields are written together by heartbeatStatus and cleared by start and uninit;
     * clearPlaySessionData also clears the start params.
     */
    protected String m_HeartbeatMessage = null;
    protected String m_HeartbeatUmsMessage = null;
    protected String m_HeartbeatEntitlementType = null;
    protected String m_HeartBeatEntitlementId = null;
    protected StartParams m_HearbeatStartParams = null;

    public int getHeartbeatStatus() { return m_HearbeatStatus; }
    /**
     * Each check delegates its classification of the raw status to a HeartbeatStatus helper.
     */
    public boolean isHeartbeatStatusInitialized() { return HeartbeatStatus.initialized(m_HearbeatStatus); }
    public boolean isHeartbeatStatusSucceeded() { return HeartbeatStatus.succeeded(m_HearbeatStatus); }
    public boolean isHeartbeatStatusFailed() { return HeartbeatStatus.failed(m_HearbeatStatus); }
    public String getHeartbeatMessage() { return m_HeartbeatMessage; }
    public String getHeartbeatUmsMessage() { return m_HeartbeatUmsMessage; }
    public String getHeartbeatEntitlementType() { return m_HeartbeatEntitlementType; }
    public String getHeartBeatEntitlementId() { return m_HeartBeatEntitlementId; }
    public StartParams getHeartBeatStartParams() { return m_HearbeatStartParams; }

    /**
     * Stores the whole result and snapshots the start params it applies to, which also makes
     * isStarted report true. Listeners are notified on every call, even when the status is
     * unchanged.
     */
    @Override
    public void heartbeatStatus(final int status,final String message, final String umsMessage, final String entitlementType, final String entitlementId) {
        Log.d("Heartbeat", String.format("heartbeatStatus(%d): %s:%s %s/%s",status, entitlementType, entitlementId, umsMessage, message));
        Log.d("Sherbet", String.format("heartbeatStatus(%d): %s:%s %s/%s",status, entitlementType, entitlementId, umsMessage, message));
        m_HearbeatStatus = status;
        m_HeartbeatMessage = message;
        m_HeartbeatUmsMessage = umsMessage;
        m_HeartbeatEntitlementType = entitlementType;
        m_HeartBeatEntitlementId = entitlementId;
        m_HearbeatStartParams = m_StartParams;
        notifyListeners("onHeartbeatStatusChanged");
    }

    /////////////////////////// parental controls ////////////////////////////////////
    protected int m_ParentalStatus = ParentalControls.Status.Unknown;
    /**
     * Holds a start blocked by parental controls that awaits confirmation; while it is set,
     * isStarted is true and getParentalContentItem returns its content.
     */
    protected StartParams m_ParentalStartParams = null;

    public int getParentalStatus() { return m_ParentalStatus; }
    public boolean isParentalStatusSucceeded() { return m_ParentalStatus == ParentalControls.Status.OK; }
    public boolean isParentalStatusFailed() { return ParentalControls.Status.blockedStatus(m_ParentalStatus); }
    public Object getParentalContentItem() { return m_ParentalStartParams != null ? m_ParentalStartParams.getContentSource() : null ; }

    /**
     * Confirms a held start: it marks the params confirmed and clears the held reference before
     * calling start, so verifyParentalStatus takes the confirmed path and sets OK. With nothing
     * held, it does nothing.
     */
    public void veridiedParentalStatus() {
        if (m_ParentalStartParams != null) {
            m_ParentalStartParams.setParentalConfirmed(true);
            StartParams startParams = m_ParentalStartParams;
            m_ParentalStartParams = null;
            start(startParams);
        }
    }

    /**
     * Returns whether the base start may proceed. Null params clear the status and proceed, and
     * already-confirmed params set OK. Otherwise ParentalControls.verify decides: a blocked status
     * stops any current playback, keeps the params held for veridiedParentalStatus and returns
     * false.
     */
    protected boolean verifyParentalStatus(StartParams startParams) {
        StartParams sherbetStartParams = null;
        try {
            sherbetStartParams = startParams instanceof StartParams ? startParams : null;
        } catch (Exception e) {}

        boolean bRet = false;
        if (sherbetStartParams == null ) {
            clearParentalStatus();
            m_ParentalStartParams = null;
            bRet = true;
        } else {
            // Held before the checks; each path that allows the start clears it again, so only a
            // blocked start stays held.
            m_ParentalStartParams = sherbetStartParams;
            if( m_ParentalStartParams.getParentalConfirmed() ) {
                setParentalStatus(ParentalControls.Status.OK);
                m_ParentalStartParams = null;
                bRet = true;
            } else {
                SherbetData sherbet = SherbetData.getInstance();
                ParentalControls controls = sherbet.getParentalControls();
                int status = controls.verify(sherbetStartParams.getContentSource());
                if (ParentalControls.Status.blockedStatus(status) ) {
                    if (isStarted()) {
                        stop();
                    }
                    Log.d("Sherbet", "SherbetPlayer:parentalControlsVerify failed #" + status);
                    setParentalStatus(status);
                    bRet = false;
                } else {
                    setParentalStatus(ParentalControls.Status.OK);
                    m_ParentalStartParams = null;
                    Log.d("Sherbet", "SherbetPlayer.parentalControlsVerified");
                    bRet = true;
                }
            }
       }
        return bRet;
    }

    /**
     * Notifies onParentalStatusChanged only when the value actually changes.
     */
    protected void setParentalStatus(int status) {
        if( m_ParentalStatus != status ) {
            m_ParentalStatus = status;
            notifyListeners("onParentalStatusChanged");
        }
    }

    protected void clearParentalStatus() { setParentalStatus(ParentalControls.Status.Unknown); }

    ///////////////////////// player settings ///////////////////////
    @Override
    public void setMaxBitrate(int bitrate) {
        // Applies the bitrate and persists it, so playerInitialized restores it on the next
        // initialization.
        super.setMaxBitrate(bitrate);
        setSavedMaxBitrate(bitrate);
    }

    public int getSavedMaxBitrate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);
        // Returns -1 when nothing has been saved.
        return prefs.getInt("player_bitrate", -1);
    }

    protected void setSavedMaxBitrate(int value) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(m_Context).edit();
        prefsEditor.putInt("player_bitrate", value);
        prefsEditor.commit();
    }
    

    @Override
    public void setNetworkLoggingEnabled(boolean enable) {
        // Unlike bitrate and captions, the logging flag is not persisted; playerInitialized takes
        // it from the source instead.
        super.setNetworkLoggingEnabled(enable);
    }

    @Override
    public void setCCEnabledLanguage(String lang) {
        super.setCCEnabledLanguage(lang);
        // Persists the language; a null language removes the saved key, since putString with null
        // acts as remove.
        setSavedCCEnabledLanguage(lang);
    }

    protected String getSavedCCEnabledLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);
        return prefs.getString("closed_captions_language", null);
    }

    protected void setSavedCCEnabledLanguage(String lang) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(m_Context).edit();
        prefsEditor.putString("closed_captions_language", lang);
        prefsEditor.commit();
    }

    //////////////////////////// player params //////////////////////////////////////
    public Channel getPlayingChannel() {
        // Returns the content itself when it is a Channel. For a ScheduleItem it looks the channel
        // up by move id, then by program service id. Other content, or no start params, yields
        // null.
        ContentItem content = getStartParams() != null ? getStartParams().getContentSource() : null;
        Channel channel = null;
        if( content != null && content instanceof Channel ) {
            channel = (Channel)content;
        }
        if( channel == null && content instanceof ScheduleItem ) {
            ScheduleItem item = (ScheduleItem)content;
            if( channel == null ) {
                SherbetData data = SherbetData.getInstance();
                channel = data.getChannels().channelWithMoveId(item.move_channel_id());
            }
            if( channel == null ) {
                SherbetData data = SherbetData.getInstance();
                channel = data.getChannels().channelWithPrgSvcId(item.prg_svc_id());
            }
        }

        return channel;
    }

    /**
     * Content with no resolvable channel is always seekable. For a schedule item, its rewind play
     * type on that channel decides; for a channel, seeking needs a linear rewind date or primetime
     * rewind.
     */
    public boolean canSeekContentItem() {
        // seeking is allowed unless the playing channel restricts rewind
        boolean bRet = true;
        Channel channel = getPlayingChannel();
        if( channel != null ) {
            ContentItem content = getStartParams() != null ? getStartParams().getContentSource() : null;
            if( content != null && content instanceof ScheduleItem ) {
                bRet = ((ScheduleItem)content).getRewindPlayType(channel) != ScheduleItem.RewindPlayType.None;
            } else {
                bRet = channel.getLinearRewindDate() != null || channel.hasPrimetimeRewind();
            }
        }
        return bRet;
    }

    protected void initParameters(ContentItem item, PlayingStatus playingStatus) {
        // Reinitialises the current start params with the received item and playing status, then
        // lets MainFrame acknowledge the item; each step is skipped when its target is null.
        if (m_StartParams != null) {
            m_StartParams.init(item, playingStatus);
        }
        if (MainFrame.getInstance() != null) {
            MainFrame.getInstance().acknowledgeRemoteContentSource(item);
        }
    }

    @Override
    protected void clearPlaySessionData() {
        // Also forgets the heartbeat start params, so they no longer count toward isStarted for
        // the new session.
        super.clearPlaySessionData();
        m_HearbeatStartParams = null;
    }

}
