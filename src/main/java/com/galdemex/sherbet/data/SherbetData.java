/*
 * Runs the app's start-up as a chain of numbered statuses: network check in the 20s, environments
 * in the 30s, configuration in the 40s, login in the 60s, profile in the 70s, initial data at 80
 * and main data at 90, and 100 once running. Each phase records its status, sends ContentRequests,
 * and on completion fills a holder, marks it loaded and calls a step method. That step method
 * announces the outcome status once the whole phase is done. In the running app, a one-minute
 * timer polls the update status and reloads only the holders whose dates moved. Listeners are
 * called by reflection on a snapshot of the list.
 */
package com.galdemex.sherbet.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evbevio.apsdk.PlayerDelegate;
import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.Entitlements;
import com.galdemex.sherbet.data.folder.Folder;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * The app's shared state: the start-up status, the environment and configuration, the signed-in
 * user and the data holders, loaded through ContentRequest. Listeners hear of every change.
 */
public class SherbetData {
    /**
     * AES key shared with the LS-DVR box, which decrypts the authentication that LsDvrs sends it.
     */
    public static final byte[] pe_key = "LsYqlLiniIaq0315".getBytes();

    /**
     * Set by the constructor, so getInstance returns the newest SherbetData. App.initAppData
     * creates one only while this is null.
     */
    protected static SherbetData g_Instance = null;

    /**
     * Every method here has an empty body, so a listener overrides only what it needs.
     * notifyListeners looks these methods up by name, so a name passed there that is missing here
     * reaches no listener.
     */
    public static class Listener {
        public void onStatusChanged() {}
        public void onSamsungAccountLoaded() {}
        public void onHDMIUpdated() {}
        public void onUserReLogin() {}
        public void onUserExpired() {}
        public void onDevicesLoaded() {}
        public void onPaymentTypesUpdated() {}
        public void onChannelsUpdated() {}
        public void onRecordingsUpdated() {}
        public void onRecordingRulesUpdated() {}
        public void onEntitlementsUpdated() {}
        public void onWatchListUpdated() {}
        public void onChannelRewindsUpdated() {}
        public void onParentalControlsUpdated() {}
        public void onResumesLoaded() {}
        public void onUpdateDataStatus() {}
        public void onUserProfileUpdated() {}
        public void onChannelIconUpdated(Channel channel) {}
        public void onChannelScheduleUpdated(Channel channel) {}
        public void onChannelNowPlayingScheduleUpdated(Channel channel) {}
        public void onImageLoaded(ImageCache.Request request) {}
    }

    /**
     * Unknown means no session; loggedIn is true for every other value.
     */
    public enum UserType { Unknown, Lurker, Preview, Subscriber }

    /**
     * The section the app opens on once it is running.
     */
    public enum ContentType { Unknown, Guide, Watchlist, OnDemand, Search, Settings }

    /**
     * One server environment from environments.json. display_name falls back to name when absent.
     */
    public static class Environment {
        protected String m_Name;
        protected String m_DisplayName;
        protected String m_ServerUrl;
        protected boolean m_UMSHttps;
        protected boolean m_PreProduction;

        public Environment(JSONObject data) {
            m_Name = Utils.jsonString(data, "name");
            m_DisplayName = data.optString("display_name", m_Name);
            m_ServerUrl = Utils.jsonString(data, "server_url");
            m_UMSHttps = data.optBoolean("ums_https", false);
            m_PreProduction = data.optBoolean("pre_production", false);
        }

        public String getName() { return m_Name; }
        public String getDisplayName() { return m_DisplayName; }
        public String getServerUrl() { return m_ServerUrl; }
        public boolean getUMSHttps() { return m_UMSHttps; }
        public boolean getIsPreProduction() { return m_PreProduction; }
    }

    public static class Environments extends ArrayList<Environment> {
        /**
         * A linear search by name in which the first match wins. A null or unknown name returns
         * null.
         */
        public Environment getEnvironment(String name) {
            for (Environment environment : this) {
                if (environment.getName() != null && environment.getName().equals(name))
                    return environment;
            }
            return null;
        }
    }

    protected Context m_Context;
    /**
     * Bound to the main looper, so everything posted through it, such as status notifications and
     * timer ticks, runs on the UI thread.
     */
    protected Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor. notifyListeners copies it under the lock and then calls the
     * listeners outside it.
     */
    protected final ArrayList<Listener> m_Listeners = new ArrayList<Listener>();
    /**
     * 0 before anything runs; 20 to 91 during the start-up phases; 100 once running. The values 1
     * to 18 drive the account panels of MainActivity.
     */
    protected int m_Status = 0;
    /**
     * True while the activity is in the foreground; setupUpdateStatusTimer polls only while it is
     * true.
     */
    protected boolean m_Running = false;

    // product configuration
    protected Environments m_Environments = null;
    protected Environment m_Environment = null;
    /**
     * Empty means none chosen yet, in which case loadEnvironments takes default_environment from
     * the server.
     */
    protected String m_EnvironmentName = "";
    protected String m_RequiredVersion = null;
    protected String m_LatestVersion = null;
    protected String m_DownloadUrl = null;
    /**
     * Both are worked out in loadEnvironments from app_version, and m_HasUpgrade is forced false
     * whenever m_MustUpgrade is true.
     */
    protected boolean m_HasUpgrade = false;
    protected boolean m_MustUpgrade = false;

    // application configuration of the environment
    protected JSONObject m_Configuration = null;
    /**
     * All four consumers use the configuration's key and secret. setConsumerTokens gives the
     * session token only to m_Consumer and m_HttpConsumer, so the NoAuth pair stays tokenless for
     * requests signed before a session exists.
     */
    protected OAuthConsumer m_Consumer = null;
    protected OAuthConsumer m_HttpConsumer = null;
    protected OAuthConsumer m_NoAuthConsumer = null;
    protected OAuthConsumer m_HttpNoAuthConsumer = null;

    // the user and the last login attempt
    protected UserType m_UserType = UserType.Unknown;
    protected User m_User = new User();
    protected Lurker m_Lurker = null;
    protected Date m_UserExpires = null;
    /**
     * Makes onUserExpired fire at most once per login; startLogin resets it.
     */
    protected boolean m_UserExpiredTold = false;
    /**
     * This field and the ones below it describe only the last login attempt. startLogin resets
     * them through clearLogin, and screens read the outcome through the getLoggingUser getters.
     */
    protected boolean m_LoggingIn = false;
    protected UserType m_LoggingUserType = UserType.Unknown;
    protected boolean m_LoggingUserSucceeded = false;
    protected boolean m_LoggingUserMigrated = false;
    protected int m_LoggingUserResponseCode = 0;
    protected boolean m_LoggingUserRemember = false;
    /**
     * True when the attempt began at status 100 or above. Its end then goes to onUserReLogin
     * instead of a start-up status.
     */
    protected boolean m_LoggingUserReLogging = false;
    protected String m_LoggingUserEmail = null;
    protected OAuthConsumer m_LoggingUserConsumer = null;

    // data holders
    protected CmsConfig m_CmsConfig = new CmsConfig();
    protected Channels m_Channels = new Channels();
    protected BarkerChannel m_BarkerChannel = new BarkerChannel();
    protected Channel m_CurrentChannel = null;
    protected Recordings m_Recordings = new Recordings();
    protected RecordingRules m_RecordingRules = new RecordingRules();
    protected WatchList m_WatchList = new WatchList();
    protected Resumes m_Resumes = new Resumes();
    protected Entitlements m_Entitlements = new Entitlements();
    protected Folder m_VODFolderRoot = new Folder();
    protected ParentalControls m_ParentalControls = new ParentalControls();
    protected PaymentTypes m_PaymentTypes = new PaymentTypes();
    protected String m_SelectedPaymentType = null;
    protected Devices m_Devices = new Devices();
    /**
     * The last update status received. checkUpdateStatus compares each new one against it, and the
     * first reply only seeds it.
     */
    protected UpdateStatus m_UpdateStatus = null;
    protected Remote m_Remote = null;
    protected Remote.Player m_Player = null;
    protected Timer m_UpdateStatusTimer = null;
    /**
     * Kept so that running() can restart the timer with the last setting passed to
     * setupUpdateStatusTimer.
     */
    protected boolean m_UpdateStatusPolling = true;

    // device state
    protected boolean m_HDMIConnected = false;
    /**
     * Registered only while running; running(false) unregisters it and sets it back to null.
     */
    protected BroadcastReceiver m_HDMIReceiver = null;

    // deep links and the Samsung account
    protected String m_DeeplinkUri = null;
    protected String m_PlayVodId = null;
    protected String m_PlayVodEntitlement = null;
    protected FolderAsset m_PurchaseAsset = null;
    protected Entitlement m_PurchaseEntitlement = null;
    protected String m_SamsungId = null;
    protected String m_SamsungLoginName = null;
    protected String m_SamsungGivenName = null;
    protected String m_SamsungFamilyName = null;
    protected String m_SamsungAuthCode = null;

    public SherbetData(Context context) {
        // Only the application context is kept, so this singleton holds no reference to the
        // activity that created it.
        m_Context = context.getApplicationContext();
        g_Instance = this;
        m_Remote = new Remote();
    }

    public static SherbetData getInstance() {
        return g_Instance;
    }

    // ---- listeners

    public void addListener(Listener listener) {
        synchronized (m_Listeners) {
            // Adding the same listener twice has no effect, so it is never called twice for one
            // event.
            if (!m_Listeners.contains(listener))
                m_Listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (m_Listeners) {
            m_Listeners.remove(listener);
        }
    }

    /**
     * Calls the Listener method of that name on a copy of the list, since listeners add and
     * remove listeners from inside their callbacks.
     */
    protected void notifyListeners(String methodName, Class<?>[] types, Object... args) {
        Method method;
        try {
            // A name with no matching Listener method, or the wrong argument types, turns the
            // whole notification into a no-op.
            method = Listener.class.getMethod(methodName, types);
        } catch (Exception e) {
            return;
        }
        ArrayList<Listener> listeners;
        synchronized (m_Listeners) {
            listeners = new ArrayList<Listener>(m_Listeners);
        }
        for (Listener listener : listeners) {
            try {
                // An exception in one listener is logged and the rest still run. invoke wraps that
                // exception, so getCause logs the listener's own.
                method.invoke(listener, args);
            } catch (Exception e) {
                Log.d("Sherbet", String.format("SherbetData.%s listener exception %s", methodName, e.getCause()));
            }
        }
    }

    /**
     * For callbacks that take no arguments.
     */
    protected void notifyListeners(String methodName) {
        notifyListeners(methodName, new Class<?>[0]);
    }

    public void notifyListeners(String methodName, Channel channel) {
        notifyListeners(methodName, new Class<?>[] { Channel.class }, channel);
    }

    public void notifyResumesListeners() {
        notifyListeners("onResumesLoaded");
    }

    public void onImageLoaded(ImageCache.Request request) {
        notifyListeners("onImageLoaded", new Class<?>[] { ImageCache.Request.class }, request);
    }

    public void channelIconLoaded(Channel channel) {
        notifyListeners("onChannelIconUpdated", channel);
    }

    public void channelScheduleLoaded(Channel channel) {
        notifyListeners("onChannelScheduleUpdated", channel);
    }

    // ---- status

    public int getStatus() {
        return m_Status;
    }

    /**
     * Listeners are told on the UI thread.
     */
    public void setStatus(int status) {
        m_Status = status;
        // On the main thread, listeners run at once, inside this call. From any other thread, the
        // notification is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners("onStatusChanged");
        } else {
            m_Handler.post(new Runnable() {
                public void run() { notifyListeners("onStatusChanged"); }
            });
        }
    }

    /**
     * Records a status without telling the listeners: the start-up cascade that sets it goes on
     * by itself.
     */
    public void initStatus(int status) {
        m_Status = status;
    }

    /**
     * For a status reached inside a call from the cascade: the listeners hear of it once the
     * cascade has returned.
     */
    protected void postStatus(final int status) {
        m_Status = status;
        m_Handler.post(new Runnable() {
            public void run() { notifyListeners("onStatusChanged"); }
        });
    }

    public boolean isReady() {
        // Every running state is 100 or more, so every start-up status below 100 reads as not
        // ready.
        return m_Status >= 100;
    }

    public boolean isFailed() {
        // The failure outcomes are no network (21), ping not 200 (22), no environments (31), no
        // configuration (41) and no profile (71). A failed login (61) is not among them.
        return m_Status == 21 || m_Status == 22 || m_Status == 31 || m_Status == 41 || m_Status == 71;
    }

    /**
     * The activity is in the foreground: HDMI is watched and, without push notifications, the
     * update status is polled.
     */
    public void running(boolean running) {
        m_Running = running;
        if (running) {
            if (m_HDMIReceiver == null) {
                m_HDMIReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Listeners hear only of a change in the state extra; a repeated value is
                        // ignored.
                        boolean connected = intent.getBooleanExtra("state", false);
                        if (connected != m_HDMIConnected) {
                            m_HDMIConnected = connected;
                            notifyListeners("onHDMIUpdated");
                        }
                    }
                };
                m_Context.registerReceiver(m_HDMIReceiver, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
            }
        } else if (m_HDMIReceiver != null) {
            m_Context.unregisterReceiver(m_HDMIReceiver);
            m_HDMIReceiver = null;
        }
        // Also runs on stop, when m_Running is false, so there the timer is only stopped.
        setupUpdateStatusTimer(m_UpdateStatusPolling);
    }

    /**
     * Drops the session and the user's data; the environment and configuration stay, so the
     * next start-up pass asks for a login again.
     */
    public void uninitialize() {
        // The timer stops first, so no update-status check runs while the session is being torn
        // down.
        stopUpdateStatusTimer();
        clearLogin();
        clearUserData();
        m_UserType = UserType.Unknown;
        m_User.clear();
        m_Lurker = null;
        m_UserExpires = null;
        setConsumerTokens(null, null);
        m_CmsConfig.clear();
        m_Channels.clear();
        m_BarkerChannel = new BarkerChannel();
        m_VODFolderRoot = new Folder();
        m_CurrentChannel = null;
        m_UpdateStatus = null;
        clearSamsungIds();
        // With the configuration kept, the status becomes 51, which is past the network,
        // environment and configuration phases. Without it, 0 starts over from the beginning.
        m_Status = hasConfiguration() ? 51 : 0;
    }

    public void checkConnectivity() {
        // Runs once per pass: any status of 20 or more means this check has already begun or the
        // start-up is past it.
        if (m_Status >= 20)
            return;
        m_Status = 20;
        ConnectivityManager manager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            // Without a network, the result is 21 and no request is sent. postStatus tells
            // listeners only after this call returns.
            postStatus(21);
            return;
        }
        ContentRequest request = new ContentRequest(makeProductUrl("ping.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                // Any code other than 200, including a failed request, gives 22.
                setStatus(request.getResponseCode() == 200 ? 23 : 22);
            }
        });
        // Sent unsigned; before the configuration loads, no OAuth consumer exists yet.
        request.clearOAuthSign();
        request.execute();
    }

    // ---- environments and product configuration

    protected String getConfigServer() {
        // A system property of that name overrides the server given in the resources.
        return System.getProperty("sherbet.config.server", m_Context.getString(R.string.app_server_config));
    }

    protected String makeProductUrl(String name) {
        // Example: config server S, product P and os O give S/P/O/ping.json.
        return String.format("%s/%s/%s/%s", getConfigServer(), getProduct(), m_Context.getString(R.string.app_server_os), name);
    }

    public void loadEnvironments() {
        m_Status = 30;
        ContentRequest request = new ContentRequest(makeProductUrl("environments.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data == null) {
                    setStatus(31);
                    return;
                }
                Environments environments = new Environments();
                JSONArray list = data.optJSONArray("environments");
                for (int index = 0; list != null && index < list.length(); index++) {
                    JSONObject item = list.optJSONObject(index);
                    if (item != null)
                        environments.add(new Environment(item));
                }
                m_Environments = environments;
                // A name set earlier through setEnvironmentName takes precedence over the server's
                // default.
                if (m_EnvironmentName.length() == 0)
                    m_EnvironmentName = data.optString("default_environment", "");
                m_RequiredVersion = Utils.jsonString(data, "required_version");
                m_LatestVersion = Utils.jsonString(data, "latest_version");
                m_DownloadUrl = Utils.jsonString(data, "download_url");
                String version = m_Context.getString(R.string.app_version);
                // Example: app 2.1 against required 2.3 compares as -1, so m_MustUpgrade is true
                // and the next line sets m_HasUpgrade false.
                m_MustUpgrade = compareVersions(version, m_RequiredVersion) < 0;
                m_HasUpgrade = !m_MustUpgrade && compareVersions(version, m_LatestVersion) < 0;
                // 32 is set whether or not an upgrade is required; mustUpgrade tells the two cases
                // apart.
                setStatus(32);
            }
        });
        request.clearOAuthSign();
        request.execute();
    }

    /**
     * Compares dotted version numbers part by part; a missing version counts as no bound.
     */
    protected static int compareVersions(String version, String other) {
        // A null or empty bound compares as equal, so a missing required_version or latest_version
        // never triggers an upgrade.
        if (other == null || other.length() == 0)
            return 0;
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            // A part past the end of the shorter version counts as 0, so 2.1 equals 2.1.0. A part
            // Utils.parseInt cannot read takes the default 0 passed here.
            int x = index < a.length ? Utils.parseInt(a[index], 0) : 0;
            int y = index < b.length ? Utils.parseInt(b[index], 0) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    public boolean loadedEnvironments() {
        return m_Environments != null;
    }

    public Environments getEnvironments() {
        return m_Environments;
    }

    public boolean hasEnvironment() {
        return m_Environment != null;
    }

    public void setEnvironment(Environment environment) {
        // A different environment clears the loaded configuration, so hasConfiguration stays false
        // until loadConfiguration runs again. Setting the same environment again keeps it.
        if (environment != m_Environment) {
            m_Environment = environment;
            m_Configuration = null;
        }
    }

    public Environment getEnvironment() {
        return m_Environment;
    }

    public void setEnvironmentName(String name) {
        m_EnvironmentName = name != null ? name : "";
    }

    public String getEnvironmentName() {
        return m_EnvironmentName;
    }

    public String getEnvironmentDisplayName() {
        return m_Environment != null ? m_Environment.getDisplayName() : null;
    }

    public boolean getIsPreProduction() {
        return m_Environment != null && m_Environment.getIsPreProduction();
    }

    public boolean hasUpgradel() {
        return m_HasUpgrade;
    }

    public boolean mustUpgrade() {
        return m_MustUpgrade;
    }

    public void setHasUpgrade(boolean value) {
        m_HasUpgrade = value;
    }

    public String getRequiredVersion() {
        return m_RequiredVersion;
    }

    public String getLatestVersion() {
        return m_LatestVersion;
    }

    public String getDownloadUrl() {
        return m_DownloadUrl;
    }

    // ---- application configuration

    public void loadConfiguration() {
        m_Status = 40;
        // Precondition: m_Environment must be set, since its name is read for the path.
        ContentRequest request = new ContentRequest(makeProductUrl(m_Environment.getName() + "/configuration.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data == null) {
                    setStatus(41);
                    return;
                }
                // Stored before the consumers are made, because getConsumerKey and
                // getConsumerSecret read it.
                m_Configuration = data;
                String key = getConsumerKey(), secret = getConsumerSecret();
                m_Consumer = new DefaultOAuthConsumer(key, secret);
                m_HttpConsumer = new CommonsHttpOAuthConsumer(key, secret);
                m_NoAuthConsumer = new DefaultOAuthConsumer(key, secret);
                m_HttpNoAuthConsumer = new CommonsHttpOAuthConsumer(key, secret);
                setStatus(42);
            }
        });
        request.clearOAuthSign();
        request.execute();
    }

    public boolean hasConfiguration() {
        return m_Configuration != null;
    }

    protected String configString(String name) {
        return m_Configuration != null ? Utils.jsonString(m_Configuration, name) : null;
    }

    protected boolean configFlag(String name) {
        return m_Configuration != null && m_Configuration.optBoolean(name, false);
    }

    public ContentType getDefaultContentType() {
        try {
            // valueOf needs the exact enum name. A missing key gives null, and valueOf(null)
            // throws like an unknown name, so both end as Unknown.
            return ContentType.valueOf(configString("default_content_type"));
        } catch (Exception e) {
            return ContentType.Unknown;
        }
    }

    public String getServerUrl() {
        // A lurker session brings its own server, which takes precedence over the environment's.
        if (m_Lurker != null)
            return m_Lurker.getServerUrl();
        return m_Environment != null ? m_Environment.getServerUrl() : null;
    }

    public String makeServerUrl(String path) {
        // Plain concatenation with no separator added: the paths passed in here start with a
        // slash.
        return getServerUrl() + path;
    }

    public String makeConfigUrl(String name) {
        return String.format("%s/%s", configString("config_url"), name);
    }

    public String getStartupUrl() {
        return makeConfigUrl("startup.json");
    }

    public String getCMSUrl() {
        if (m_Lurker == null && m_User.cms_url() != null)
            return "http://" + m_User.cms_url();
        return configString("cms_url");
    }

    public String getCMSUrl_VOD() {
        return configString("cms_vod_url");
    }

    public int getCMSDomainKey() {
        // A lurker session takes its key from the lurker's dma; any other session takes it from
        // the profile's domain_key.
        return m_Lurker != null ? m_Lurker.dma() : m_User.domain_key();
    }

    public String getCMSLineupKey() {
        return m_Lurker != null ? m_Lurker.lineup_key() : m_User.lineup_key();
    }

    public String getPEUrl() {
        return configString("pe_url");
    }

    public String getSignupUrl() {
        return configString("signup_url");
    }

    public String getAccountDisplayUrl() {
        return configString("account_display_url");
    }

    public String getSearchVersion() {
        return configString("search_version");
    }

    public String getProduct() {
        return m_Context.getString(R.string.app_server_product);
    }

    public String[] getCCLangCodes() {
        return m_Configuration != null ? Utils.jsonStringArray(m_Configuration, "cc_lang_codes") : null;
    }

    public boolean hasChannels() { return configFlag("has_channels"); }

    public boolean channelsEmpty() { return m_Channels.isEmpty(); }

    public boolean hasOndemand() { return configFlag("has_ondemand"); }

    public boolean hasRecordings() { return configFlag("has_recordings"); }

    public boolean hasResumesList() { return configFlag("has_resumes_list"); }

    public boolean hasRewindsList() { return configFlag("has_rewinds_list"); }

    public boolean hasSetRewinds() { return configFlag("has_set_rewinds"); }

    public boolean hasLsDvrSupport() { return configFlag("has_lsdvr_support"); }

    public boolean hasParentalRatings() {
        // True only once ratings are loaded and at least one of the movie and TV lists is
        // non-empty.
        return m_ParentalControls.ratings_loaded() && (!m_ParentalControls.movie_ratings().isEmpty() || !m_ParentalControls.tv_ratings().isEmpty());
    }

    public boolean isSpecial() { return configFlag("special"); }

    public boolean hasLimitedBandwidth() { return configFlag("limited_bandwidth"); }

    public boolean getAllowSamsungMOP() { return configFlag("allow_samsung_mop"); }

    // ---- OAuth

    public OAuthConsumer getConsumer() { return m_Consumer; }

    public OAuthConsumer getNoAuthConsumer() { return m_NoAuthConsumer; }

    public OAuthConsumer getHttpConsumer() { return m_HttpConsumer; }

    public OAuthConsumer getHttpNoAuthConsumer() { return m_HttpNoAuthConsumer; }

    public String getConsumerKey() { return configString("consumer_key"); }

    public String getConsumerSecret() { return configString("consumer_secret"); }

    protected void setConsumerTokens(String token, String secret) {
        // Each update holds the consumer's monitor, so it cannot interleave with other code
        // synchronized on the same consumer.
        if (m_Consumer != null)
            synchronized (m_Consumer) { m_Consumer.setTokenWithSecret(token, secret); }
        if (m_HttpConsumer != null)
            synchronized (m_HttpConsumer) { m_HttpConsumer.setTokenWithSecret(token, secret); }
    }

    // ---- login

    public boolean loggedIn() {
        // Set only by a successful endLogin, and reset by uninitialize.
        return m_UserType != UserType.Unknown;
    }

    public boolean loggingIn() {
        return m_LoggingIn;
    }

    protected void startLogin(UserType type, String email, boolean remember) {
        // Clears the previous attempt's outcome first, so the getters never mix two attempts.
        clearLogin();
        m_UserExpiredTold = false;
        m_LoggingIn = true;
        m_LoggingUserType = type;
        m_LoggingUserEmail = email;
        m_LoggingUserRemember = remember;
        // An attempt in the running app (100 and above) leaves the status alone; only a start-up
        // attempt moves it to 60.
        m_LoggingUserReLogging = m_Status >= 100;
        if (!m_LoggingUserReLogging)
            m_Status = 60;
    }

    /**
     * Ends a login attempt: during start-up through status 62 or 61 (told once the cascade that
     * may have started it has returned), in the running app through onUserReLogin.
     */
    protected void endLogin(boolean succeeded, String token, String secret) {
        m_LoggingIn = false;
        m_LoggingUserSucceeded = succeeded;
        if (succeeded) {
            m_UserType = m_LoggingUserType;
            // Lurker data is dropped for any other user type, since getServerUrl and the CMS keys
            // prefer a lurker whenever one is set.
            if (m_UserType != UserType.Lurker)
                m_Lurker = null;
            setConsumerTokens(token, secret);
            // A separate consumer carrying only this session's token, available through
            // getLoggingUserConsumer.
            m_LoggingUserConsumer = new DefaultOAuthConsumer(getConsumerKey(), getConsumerSecret());
            m_LoggingUserConsumer.setTokenWithSecret(token, secret);
            SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            if (App.movePlayerEnabled && player != null)
                player.loginUser(playerUserType(), m_LoggingUserEmail, m_User.guid(), m_LoggingUserEmail, String.valueOf(getCMSDomainKey()));
        }
        if (m_LoggingUserReLogging)
            notifyListeners("onUserReLogin");
        else
            postStatus(succeeded ? 62 : 61);
    }

    protected int playerUserType() {
        switch (m_UserType) {
            case Lurker: return PlayerDelegate.MoveUserType.MoveUserLurker;
            case Preview: return PlayerDelegate.MoveUserType.MoveUserPreview;
            // Preview and lurker map to their own player types; Unknown and Subscriber both map to
            // subscriber.
            default: return PlayerDelegate.MoveUserType.MoveUserSubscriber;
        }
    }

    /**
     * Shared by the subscriber and preview logins: a 200 with JSON opens the session with the
     * reply's tokens.
     */
    protected void postLogin(String path, ContentRequest.PostData data) {
        ContentRequest request = new ContentRequest(makeServerUrl(path), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject reply = request.getObjectResponse();
                m_LoggingUserResponseCode = request.getResponseCode();
                // A reply not returned as an object is still parsed from the raw text, so an error
                // body can report migrated.
                if (reply == null && request.getResponseString() != null) {
                    try { reply = new JSONObject(request.getResponseString()); } catch (Exception e) {}
                }
                // Success needs both a 200 and a JSON reply. Any other code, such as 402, is a
                // failure, and the code is kept for getUserPreviewExpired.
                if (m_LoggingUserResponseCode == 200 && reply != null) {
                    m_UserExpires = Utils.jsonISODate(reply, "expires_at");
                    endLogin(true, Utils.jsonString(reply, "oauth_token"), Utils.jsonString(reply, "oauth_token_secret"));
                } else {
                    m_LoggingUserMigrated = reply != null && reply.optBoolean("migrated", false);
                    endLogin(false, null, null);
                }
            }
        });
        request.setMethod("POST");
        request.setPostData(data);
        // Signed with the tokenless consumer, since no session exists yet.
        request.setOAuthSign(ContentRequest.SignType.signNoAuth);
        request.execute();
    }

    public void loginSubscriber(String email, String password, boolean remember) {
        startLogin(UserType.Subscriber, email, remember);
        postLogin("/v3/user/session.json", new ContentRequest.PostData(new BasicNameValuePair("email", email), new BasicNameValuePair("password", password)));
    }

    /**
     * Restores a remembered session from its token; the server is asked nothing.
     */
    public void loginSubscriber(String token, String tokenSecret, String email, String password, boolean remember) {
        startLogin(UserType.Subscriber, email, remember);
        // A 200 is recorded so readers of getLoggingUserResponseCode see the same result as after
        // a server-confirmed login.
        m_LoggingUserResponseCode = 200;
        endLogin(true, token, tokenSecret);
    }

    public void loginPreview(String email) {
        startLogin(UserType.Preview, email, true);
        postLogin("/v3/preview/session.json", new ContentRequest.PostData(new BasicNameValuePair("email", email)));
    }

    public void loginLurker() {
        startLogin(UserType.Lurker, null, false);
        // Uses the environment's server rather than getServerUrl, which would return a previous
        // lurker's server.
        ContentRequest request = new ContentRequest(Lurker.sessionUrl(m_Environment.getServerUrl()), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject reply = request.getObjectResponse();
                m_LoggingUserResponseCode = request.getResponseCode();
                // A lurker is accepted only if the reply builds one that reports itself loaded.
                Lurker lurker = reply != null ? new Lurker(reply) : null;
                if (lurker != null && lurker.loaded()) {
                    m_Lurker = lurker;
                    // The profile is cleared and marked loaded; requestUser never fetches a
                    // profile for a lurker.
                    m_User.clear();
                    m_User.loaded(true);
                    endLogin(true, lurker.oauth_token(), lurker.oauth_token_secret());
                } else {
                    endLogin(false, null, null);
                }
            }
        });
        request.setMethod("POST");
        request.setOAuthSign(ContentRequest.SignType.signNoAuth);
        request.execute();
    }

    public void clearLogin() {
        m_LoggingIn = false;
        m_LoggingUserType = UserType.Unknown;
        m_LoggingUserSucceeded = false;
        m_LoggingUserMigrated = false;
        m_LoggingUserResponseCode = 0;
        m_LoggingUserRemember = false;
        m_LoggingUserReLogging = false;
        m_LoggingUserEmail = null;
        m_LoggingUserConsumer = null;
    }

    public UserType getLoggingUserType() { return m_LoggingUserType; }

    public boolean getLoggingUserSucceeded() { return m_LoggingUserSucceeded; }

    public boolean getLoggingUserMigrated() { return m_LoggingUserMigrated; }

    public int getLoggingUserResponseCode() { return m_LoggingUserResponseCode; }

    public boolean getLoggingUserRemember() { return m_LoggingUserRemember; }

    public boolean getLoggingUserReLogging() { return m_LoggingUserReLogging; }

    public String getLoggingUserEmail() { return m_LoggingUserEmail; }

    public OAuthConsumer getLoggingUserConsumer() { return m_LoggingUserConsumer; }

    public User getUser() { return m_User; }

    public Lurker getLurker() { return m_Lurker; }

    public boolean isLurkerUser() { return m_UserType == UserType.Lurker; }

    public boolean isSubscriberUser() { return m_UserType == UserType.Subscriber; }

    public Date getUserExpires() { return m_UserType == UserType.Preview ? m_UserExpires : null; }

    public boolean getUserPreviewExpired() {
        // Either a 402 from the login or a past expires_at counts as expired. getUserExpires is
        // null for other user types, so for them only the code applies.
        return m_LoggingUserResponseCode == 402 || (getUserExpires() != null && getUserExpires().before(new Date()));
    }

    /**
     * Loads the profile; done is told through the status when starting up, else through
     * onUserProfileUpdated.
     */
    protected void requestUser(final boolean startup) {
        if (m_Lurker != null) {
            m_User.loaded(true);
            // A lurker has no profile to fetch. At start-up it goes straight to 72, which
            // listeners hear after this call returns.
            if (startup) postStatus(72); else notifyListeners("onUserProfileUpdated");
            return;
        }
        new ContentRequest(makeServerUrl("/v3/user.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                // A failed request keeps the previous profile, except after refreshUser, which
                // clears it first.
                if (data != null)
                    m_User.load(data);
                if (startup)
                    setStatus(data != null ? 72 : 71);
                else
                    notifyListeners("onUserProfileUpdated");
            }
        }).execute();
    }

    public void loadUser() {
        // 70 marks the profile phase; the reply moves the status to 72, or to 71 on failure.
        m_Status = 70;
        requestUser(true);
    }

    public void refreshUser() {
        m_User.clear();
        requestUser(false);
    }

    public void refreshUserData() {
        // Only the CMS-side holders are reset. In the running app, initialDataStep goes on to
        // loadMainData, so the user's holders are refreshed as well.
        m_CmsConfig.clear();
        m_Channels.clear();
        m_BarkerChannel = new BarkerChannel();
        m_VODFolderRoot = new Folder();
        loadInitialData();
    }

    public void clearUserData() {
        m_Recordings.clear();
        m_RecordingRules.clear();
        m_Entitlements.clear();
        m_WatchList.clear();
        m_Resumes.cancel();
        m_ParentalControls.clear();
        m_PaymentTypes.clear();
        m_SelectedPaymentType = null;
        m_Devices.clear();
    }

    // ---- loading phases

    public boolean initialDataLoaded() {
        return m_CmsConfig.loaded() && m_Channels.loaded() && m_BarkerChannel.loaded();
    }

    /**
     * What playback needs first: the CMS configuration, the channel lineup and the barker channel.
     */
    public void loadInitialData() {
        // 80 marks the start-up phase. In the running app, the status is left as is, and
        // initialDataStep reads that to go on to the main data instead.
        if (m_Status < 100)
            m_Status = 80;
        new ContentRequest(m_CmsConfig.url(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data != null)
                    m_CmsConfig.load(data);
                // Marked loaded even when the request fails, so the phase still ends. The barker
                // channel is requested only after this, while the channels load in parallel.
                m_CmsConfig.loaded(true);
                loadBarkerChannel();
            }
        }).execute();
        if (hasChannels())
            loadChannels();
    }

    protected void loadBarkerChannel() {
        // Captured so the reply lands in the holder it was requested for, even if refreshUserData
        // has put a new one in place meanwhile.
        final BarkerChannel barker = m_BarkerChannel;
        String url = barker.url();
        if (url == null) {
            // With no URL there is nothing to fetch, and the phase check runs at once.
            initialDataStep();
            return;
        }
        new ContentRequest(url, new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data != null)
                    barker.load(data);
                initialDataStep();
            }
        }).execute();
    }

    protected void loadChannels() {
        new Channels.Task() {
            @Override
            protected void onPostExecute(Void result) {
                // The task's channel list replaces the holder, so code still holding the old
                // Channels object does not see this load.
                m_Channels = m_AllChannels;
                m_Channels.loaded(true);
                SherbetPlayerControl player = SherbetPlayerControl.getInstance();
                if (App.movePlayerEnabled && player != null && m_ResponseString != null)
                    player.setChannelLineupData(m_ResponseString);
                notifyListeners("onChannelsUpdated");
                // Rewinds belong to a user, so a lurker skips them.
                if (!isLurkerUser())
                    reloadChannelRewinds();
                initialDataStep();
            }
        }.execute();
    }

    /**
     * The user's own rewinds of channels: [{prg_svc_id, 24hour_rewind, primetime_rewind}].
     */
    public void reloadChannelRewinds() {
        new ContentRequest(makeServerUrl("/v2/user/rewinds.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONArray data = request.getArrayResponse();
                if (data != null) {
                    // Applied onto the current lineup. A failed request changes nothing and
                    // notifies no one.
                    m_Channels.applyRewinds(data);
                    notifyListeners("onChannelRewindsUpdated");
                }
            }
        }).execute();
    }

    protected void initialDataStep() {
        // Runs after each of the CMS config, barker and channels loads; only the call that finds
        // all three loaded gets past this check.
        if (!initialDataLoaded())
            return;
        // At 80, the start-up moves to 81; in the running app, the main data follows. At any other
        // start-up status, such as 90, nothing more happens.
        if (m_Status == 80)
            setStatus(81);
        else if (m_Status >= 100)
            loadMainData();
    }

    public boolean mainDataLoaded() {
        // Each holder counts only when the configuration enables its feature. A lurker needs only
        // the on-demand catalogue.
        boolean loaded = !hasOndemand() || m_VODFolderRoot.loaded();
        if (!isLurkerUser()) {
            loaded = loaded && (!hasRecordings() || (m_Recordings.loaded() && m_RecordingRules.loaded()));
            loaded = loaded && (!hasOndemand() || (m_Entitlements.loaded() && m_WatchList.loaded()));
            loaded = loaded && m_ParentalControls.loaded() && m_PaymentTypes.loaded();
        }
        return loaded;
    }

    /**
     * The user's data: the on-demand catalogue and, for a signed-in user, recordings, rules,
     * entitlements, watchlist, parental controls and payment methods.
     */
    public void loadMainData() {
        if (m_Status < 100)
            m_Status = 90;
        if (hasOndemand())
            loadVODFolderRoot();
        if (!isLurkerUser()) {
            if (hasRecordings()) {
                reloadRecordings();
                reloadRecordingRules();
            }
            if (hasOndemand()) {
                loadEntitlements();
                loadWatchList();
            }
            reloadParentalControls();
            reloadPaymentTypes();
        }
        // Also called once directly, so a lurker or a configuration with nothing to load reaches
        // 91 without waiting for any reply.
        mainDataStep();
    }

    protected void mainDataStep() {
        notifyListeners("onUpdateDataStatus");
        // Only the start-up status 90 moves on to 91; onUpdateDataStatus goes out on every step.
        if (m_Status == 90 && mainDataLoaded())
            setStatus(91);
    }

    protected void loadVODFolderRoot() {
        // Captured for the same reason as the barker channel: the reply fills the holder it was
        // requested for.
        final Folder root = m_VODFolderRoot;
        new ContentRequest(Folder.catalogUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data != null)
                    root.load(data);
                root.loaded(true);
                mainDataStep();
            }
        }).execute();
    }

    protected void loadEntitlements() {
        new ContentRequest(Entitlements.getUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data != null)
                    m_Entitlements.load(data);
                m_Entitlements.loaded(true);
                notifyListeners("onEntitlementsUpdated");
                mainDataStep();
            }
        }).execute();
    }

    protected void loadWatchList() {
        new ContentRequest(WatchList.getUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONArray data = request.getArrayResponse();
                if (data != null)
                    m_WatchList.load(data);
                m_WatchList.loaded(true);
                notifyListeners("onWatchListUpdated");
                mainDataStep();
            }
        }).execute();
    }

    /**
     * Ends the start-up and starts what the running app needs next: devices, resumes and the
     * update-status checks.
     */
    public void loadPostStartupData() {
        boolean startup = m_Status < 100;
        // 100 is announced before devices and resumes load, so listeners see the app as ready
        // first.
        if (startup)
            setStatus(100);
        if (!isLurkerUser()) {
            loadDevices();
            if (hasResumesList())
                m_Resumes.refresh();
        }
        // With the status now at 100, the timer starts if the activity is running.
        setupUpdateStatusTimer(m_UpdateStatusPolling);
        // With a Samsung account signed in, the start-up ends with the check of its link (7).
        if (startup && m_SamsungId != null)
            setStatus(7);
    }

    protected void loadDevices() {
        new ContentRequest(Devices.getUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONArray data = request.getArrayResponse();
                if (data != null)
                    m_Devices.load(data);
                m_Devices.loaded(true);
                // Checked before this device's update starts: MainFrame.checkDevices skips the
                // deactivation check while an update is on its way.
                notifyListeners("onDevicesLoaded");
                m_Devices.update();
            }
        }).execute();
    }

    /**
     * Reloads only what changed since the last update status.
     */
    public void checkUpdateStatus() {
        // There is nothing to poll without a session, or for a lurker.
        if (!loggedIn() || isLurkerUser())
            return;
        // An expired preview stops being polled. Listeners hear of it once, and later ticks return
        // quietly.
        if (getUserPreviewExpired()) {
            if (!m_UserExpiredTold)
                notifyListeners("onUserExpired");
            m_UserExpiredTold = true;
            return;
        }
        new ContentRequest(makeServerUrl("/v3/user/update_status.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                // A failed poll keeps the last status, so the next good reply is compared against
                // it.
                if (data == null)
                    return;
                UpdateStatus now = new UpdateStatus(data);
                UpdateStatus last = m_UpdateStatus;
                m_UpdateStatus = now;
                // The first reply only records the dates, since the data was loaded during
                // start-up.
                if (last == null)
                    return;
                if (!Utils.isEqual(now.getUserUpdateDate(), last.getUserUpdateDate()))
                    requestUser(false);
                if (!Utils.isEqual(now.getRecordingsUpdateDate(), last.getRecordingsUpdateDate()))
                    reloadRecordings();
                if (!Utils.isEqual(now.getRecordingRulesUpdateDate(), last.getRecordingRulesUpdateDate()))
                    reloadRecordingRules();
                if (!Utils.isEqual(now.getEntitlementsDate(), last.getEntitlementsDate()))
                    loadEntitlements();
                if (!Utils.isEqual(now.getWatchListDate(), last.getWatchListDate()))
                    loadWatchList();
                if (!Utils.isEqual(now.getParentalControlsDate(), last.getParentalControlsDate()))
                    reloadParentalControls();
                if (!Utils.isEqual(now.getMethodsOfPaymentDate(), last.getMethodsOfPaymentDate()))
                    reloadPaymentTypes();
                if (!Utils.isEqual(now.getDevicesDate(), last.getDevicesDate()))
                    loadDevices();
                // A changed channel list or lineup key reloads the channels, and that load reloads
                // rewinds itself for non-lurkers. So rewinds are reloaded on their own only when
                // the channels stay the same.
                if (!Utils.isEqual(now.getChannels(), last.getChannels()) || !Utils.isEqual(now.getLineupKey(), last.getLineupKey()))
                    loadChannels();
                else if (!Utils.isEqual(now.getChannelRewindsUpdateDate(), last.getChannelRewindsUpdateDate()))
                    reloadChannelRewinds();
                // Each resume type whose date moved is reloaded by type, then a single refresh
                // covers them all. Example: if only the rental date differs, RENTAL is reloaded
                // and refresh runs once.
                boolean resumes = false;
                resumes |= reloadResumes(Resumes.ResumeType.EST, now.getPurchaseResumesDate(), last.getPurchaseResumesDate());
                resumes |= reloadResumes(Resumes.ResumeType.RENTAL, now.getRentalResumesDate(), last.getRentalResumesDate());
                resumes |= reloadResumes(Resumes.ResumeType.FOD, now.getFreeOndemandResumesDate(), last.getFreeOndemandResumesDate());
                resumes |= reloadResumes(Resumes.ResumeType.LINEAR, now.getLinearResumesDate(), last.getLinearResumesDate());
                resumes |= reloadResumes(Resumes.ResumeType.RECORDING, now.getRecordingResumesDate(), last.getRecordingResumesDate());
                if (resumes)
                    m_Resumes.refresh();
            }
        }).execute();
    }

    protected boolean reloadResumes(Resumes.ResumeType type, Date now, Date last) {
        // Unchanged dates skip the type. A changed date queues that type's reload and reports
        // true.
        if (Utils.isEqual(now, last))
            return false;
        m_Resumes.reLoad(type);
        return true;
    }

    /**
     * Polls the update status every minute while the app runs and push notifications are off.
     */
    public void setupUpdateStatusTimer(boolean enable) {
        m_UpdateStatusPolling = enable;
        // Stopping first means repeated calls never leave two timers running.
        stopUpdateStatusTimer();
        // Requires all three: polling enabled, the activity running, and the start-up finished.
        if (enable && m_Running && m_Status >= 100) {
            m_UpdateStatusTimer = new Timer();
            m_UpdateStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on the timer's own thread, so the check is posted to run,
                    // along with its listeners, on the main looper.
                    m_Handler.post(new Runnable() {
                        public void run() { checkUpdateStatus(); }
                    });
                }
            }, 0, 60000);
        }
    }

    protected void stopUpdateStatusTimer() {
        if (m_UpdateStatusTimer != null) {
            m_UpdateStatusTimer.cancel();
            m_UpdateStatusTimer = null;
        }
    }

    // ---- data holders

    public CmsConfig getCmsConfig() { return m_CmsConfig; }

    public Channels getChannels() { return m_Channels; }

    public BarkerChannel getBarkerChannel() { return m_BarkerChannel; }

    public Channel getCurrentChannel() { return m_CurrentChannel; }

    public void setCurrentChannel(Channel channel) { m_CurrentChannel = channel; }

    public Recordings getRecordings() { return m_Recordings; }

    public void reloadRecordings() {
        new ContentRequest(Recordings.contentUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                if (data != null)
                    m_Recordings.load(data);
                m_Recordings.loaded(true);
                notifyListeners("onRecordingsUpdated");
                mainDataStep();
            }
        }).execute();
    }

    public RecordingRules getRecordingRules() { return m_RecordingRules; }

    public void reloadRecordingRules() {
        new ContentRequest(RecordingRules.contentUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONArray data = request.getArrayResponse();
                if (data != null)
                    m_RecordingRules.load(data);
                m_RecordingRules.loaded(true);
                notifyListeners("onRecordingRulesUpdated");
                mainDataStep();
            }
        }).execute();
    }

    public WatchList getWatchList() { return m_WatchList; }

    public Resumes getResumes() { return m_Resumes; }

    public Entitlements getEntitlements() { return m_Entitlements; }

    public Folder getVODFolderRoot() { return m_VODFolderRoot; }

    public ParentalControls getParentalControls() { return m_ParentalControls; }

    public void reloadParentalControls() {
        new ContentRequest(makeServerUrl("/v2/parental_ratings.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                // A failed ratings request passes an empty object instead of null.
                m_ParentalControls.loadRatings(data != null ? data : new JSONObject());
                parentalControlsStep();
            }
        }).execute();
        new ContentRequest(makeServerUrl("/v2/user/parental_controls.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                // Restrictions are read only from a 200; any other code passes null.
                m_ParentalControls.loadRestrictions(request.getResponseCode() == 200 ? request.getObjectResponse() : null);
                parentalControlsStep();
            }
        }).execute();
    }

    protected void parentalControlsStep() {
        // Called after each of the two requests; it notifies only once ParentalControls reports
        // loaded.
        if (m_ParentalControls.loaded()) {
            notifyListeners("onParentalControlsUpdated");
            mainDataStep();
        }
    }

    public PaymentTypes getPaymentTypes() { return m_PaymentTypes; }

    public void reloadPaymentTypes() {
        new ContentRequest(PaymentTypes.getUrl(), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                // A failed request loads an empty object and the holder is still marked loaded, so
                // the start-up does not stall on payment methods.
                m_PaymentTypes.load(data != null ? data : new JSONObject());
                m_PaymentTypes.loaded(true);
                notifyListeners("onPaymentTypesUpdated");
                mainDataStep();
            }
        }).execute();
    }

    /**
     * The chosen method of payment, else the first the user may use.
     */
    public PaymentType getPaymentType() {
        // A chosen type that is no longer on the list falls back to the first usable one.
        PaymentType selected = m_SelectedPaymentType != null ? m_PaymentTypes.findByType(m_SelectedPaymentType) : null;
        if (selected != null)
            return selected;
        for (PaymentType type : m_PaymentTypes) {
            // Methods of the type named here count only when the configuration allows them.
            if (getAllowSamsungMOP() || !"samsung".equals(type.type()))
                return type;
        }
        return null;
    }

    public void setSelectedPaymentType(String type) { m_SelectedPaymentType = type; }

    public boolean getHasMOP() { return m_PaymentTypes.valid(getAllowSamsungMOP()); }

    public boolean getHasMultipleMOP() {
        int count = 0;
        for (PaymentType type : m_PaymentTypes) {
            // Counts by the same rule as getPaymentType, so two usable methods give true.
            if (getAllowSamsungMOP() || !"samsung".equals(type.type()))
                count++;
        }
        return count > 1;
    }

    public boolean getHasSamsungMOP() { return m_PaymentTypes.samsungValid(); }

    public Devices getDevices() { return m_Devices; }

    /**
     * This device's id: the player's platform id, else one made once and kept in the preferences.
     */
    public String GetUUID() {
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        // The player's id is used first, when the player is enabled and returns one. Otherwise a
        // random UUID is created once and stored under device_uuid, so it lasts across launches.
        String uuid = App.movePlayerEnabled && player != null ? player.getPlatformUUID() : null;
        if (uuid != null)
            return uuid;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);
        uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("device_uuid", uuid).commit();
        }
        return uuid;
    }

    public Remote getRemote() { return m_Remote; }

    public Remote.Player getPlayer() { return m_Player; }

    /**
     * Looks up the TV that launched the app among the user's listeners: found, the app pulls what
     * it plays (16); else the listener-not-found state (17).
     */
    public void CheckCheckListener() {
        // Captured so a later setPlayVodId does not change this lookup; Remote.findPlayer matches
        // against it.
        final String ip = m_PlayVodId;
        new ContentRequest(makeServerUrl("/v4/user/listeners.json"), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject data = request.getObjectResponse();
                m_Player = data != null ? Remote.findPlayer(data, ip) : null;
                setStatus(m_Player != null ? 16 : 17);
            }
        }).execute();
    }

    // ---- device state

    public boolean getHDMIConnected() { return m_HDMIConnected; }

    public void setNetworkType() {
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        // Only the player uses the network type, so nothing happens without one.
        if (player == null)
            return;
        ConnectivityManager manager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        int type = PlayerDelegate.MoveNetworkType.NetworkType_None;
        if (network != null && network.isConnected())
            type = network.getType() == ConnectivityManager.TYPE_MOBILE ? PlayerDelegate.MoveNetworkType.NetworkType_Cellular : PlayerDelegate.MoveNetworkType.NetworkType_WiFi;
        player.setNetworkType(type);
    }

    // ---- deep links, purchases and the Samsung account

    public String getDeeplinkUri() { return m_DeeplinkUri; }

    public void setDeeplinkUri(String uri) { m_DeeplinkUri = uri; }

    public String getPlayVodId() { return m_PlayVodId; }

    public void setPlayVodId(String id) { m_PlayVodId = id; }

    public String getPlayVodEntitlement() { return m_PlayVodEntitlement; }

    public void setPlayVodEntitlement(String id) { m_PlayVodEntitlement = id; }

    public FolderAsset getPurchaseAsset() { return m_PurchaseAsset; }

    public Entitlement getPurchaseEntitlement() { return m_PurchaseEntitlement; }

    public void setPurchased(FolderAsset asset, Entitlement entitlement) {
        m_PurchaseAsset = asset;
        m_PurchaseEntitlement = entitlement;
    }

    public String getSamsungId() { return m_SamsungId; }

    public String getSamsungLoginName() { return m_SamsungLoginName; }

    public void setSamsungLoginName(String email) { m_SamsungLoginName = email; }

    public String getSamsungGivenName() { return m_SamsungGivenName; }

    public String getSamsungFamilyName() { return m_SamsungFamilyName; }

    /**
     * The Samsung sign-in's code: traded for a token at the Samsung auth server, with which the
     * account (id, login e-mail, given and family names) is read from its API server.
     */
    public void setSamsungAuthCode(String authCode) {
        m_SamsungAuthCode = authCode;
        // Sent without OAuth signing, as a POST with the code under the authorization_code grant.
        ContentRequest request = new ContentRequest(yosemiteServer("auth", R.string.app_yosemite_auth_server) + "/token", new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject token = request.getObjectResponse();
                if (token != null)
                    loadSamsungAccount(Utils.jsonString(token, "user_id"), Utils.jsonString(token, "access_token"));
            }
        });
        request.clearOAuthSign();
        request.setMethod("POST");
        request.setPostData(new ContentRequest.PostData(new BasicNameValuePair("grant_type", "authorization_code"), new BasicNameValuePair("code", authCode)));
        request.execute();
    }

    protected void loadSamsungAccount(String userId, String token) {
        ContentRequest request = new ContentRequest(String.format("%s/users/%s", yosemiteServer("api", R.string.app_yosemite_api_server), userId), new ContentRequest.Listener() {
            @Override
            public void onComplete(ContentRequest request) {
                JSONObject account = request.getObjectResponse();
                // A failed account read leaves the previous ids in place and notifies no one.
                if (account == null)
                    return;
                m_SamsungId = Utils.jsonString(account, "user_id");
                m_SamsungLoginName = Utils.jsonString(account, "login_id");
                m_SamsungGivenName = Utils.jsonString(account, "given_name");
                m_SamsungFamilyName = Utils.jsonString(account, "family_name");
                notifyListeners("onSamsungAccountLoaded");
            }
        });
        request.clearOAuthSign();
        // setHeaders takes the same name-value container as post data; here it carries the bearer
        // token.
        request.setHeaders(new ContentRequest.PostData(new BasicNameValuePair("Authorization", "Bearer " + token)));
        request.execute();
    }

    /**
     * The Samsung account's servers: the setting, or the system property sherbet.yosemite.NAME.server.
     */
    protected String yosemiteServer(String name, int setting) {
        // A system property of that name overrides the server given in the resources.
        return System.getProperty("sherbet.yosemite." + name + ".server", m_Context.getString(setting));
    }

    public void clearSamsungIds() {
        // The deep-link, purchase and player state are cleared together with the account ids.
        m_SamsungId = null;
        m_SamsungLoginName = null;
        m_SamsungGivenName = null;
        m_SamsungFamilyName = null;
        m_SamsungAuthCode = null;
        m_PlayVodId = null;
        m_PlayVodEntitlement = null;
        m_PurchaseAsset = null;
        m_PurchaseEntitlement = null;
        m_Player = null;
        m_DeeplinkUri = null;
    }
}
