/*
 * Root Android view group that owns the video player frame, the tab, heading and player bars, a
 * stack of content panels, popup windows and the current startup panel, and places each child
 * itself. Data and player callbacks funnel into startup(), which advances the shared SherbetData
 * status number stage by stage, starts playback, picks a display mode and maps the resulting
 * status onto a login, init, splash, upgrade or migration panel. The numeric display mode drives
 * bar visibility, fade and slide animations and the geometry from getLayoutParamsOfControl.
 * Callbacks only arrive once onCreate has registered the listeners; onDestroy unregisters them and
 * nulls every child reference.
 */
package com.galdemex.sherbet.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Device;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.data.Schedule;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Startup;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.guide.ChannelsContentPanel;
import com.galdemex.sherbet.ui.guide.ProgramDetailContentPanel;
import com.galdemex.sherbet.ui.moveplay.RemotePlayersPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.search.SearchContentPanel;
import com.galdemex.sherbet.ui.settings.SettingsCategoryWrapperContentPanel;
import com.galdemex.sherbet.ui.settings.lsdvr.SettingsLsDvrBasePanel;
import com.galdemex.sherbet.ui.shared.ContentHolderPanel;
import com.galdemex.sherbet.ui.shared.LurkerLoginContentPanel;
import com.galdemex.sherbet.ui.shared.PopupPanel;
import com.galdemex.sherbet.ui.startup.ForgotPasswordPanel;
import com.galdemex.sherbet.ui.startup.InitEnvironmentPanel;
import com.galdemex.sherbet.ui.startup.InitStatusPanel;
import com.galdemex.sherbet.ui.startup.LoginPanel;
import com.galdemex.sherbet.ui.startup.MigrationPanel;
import com.galdemex.sherbet.ui.startup.SplashPanel;
import com.galdemex.sherbet.ui.startup.UpgradeAvailablePanel;
import com.galdemex.sherbet.ui.watchlist.WatchlistCategories;
import com.galdemex.sherbet.ui.watchlist.WatchlistCategoryWrapperContentPanel;
import com.galdemex.sherbet.ui.watchlist.WatchlistOnDemandDetailContentPanel;
import com.galdemex.sherbet.ui.watchlist.WatchlistRecordingDetailContentPanel;
import com.galdemex.sherbet.utils.LayoutParam;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;
import com.veldarel.android.MovePlayerWindow;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import oauth.signpost.OAuthConsumer;

import org.json.JSONObject;

public class MainFrame extends ViewGroup {

    /**
     * Process-wide handle to the one live frame: the constructor sets it and onDestroy clears it,
     * so getInstance returns null before construction and after destruction, and callers must
     * check for that.
     */
    private static MainFrame g_Instance = null;

    // Main Frame UI
    protected ContentBar m_StartupPanel = null;
    /**
     * Bottom-most child (added first in the constructor), so every bar, panel and spinner is drawn
     * over the video; its surface creation also triggers a delayed startup() through
     * movePlayerWindowListener.
     */
    protected PlayerFrame m_PlayerFrame = null;
    protected MainTabBar m_TabBar = null;
    protected MainHeadingBar m_HeadingBar = null;
    protected ErrorBar m_ErrorBar = null;
    protected MainPlayerProgressBar m_PlayerProgressBar = null;
    protected MainPlayerControlBar m_PlayerControlBar = null;
    protected MainPlayerStatusBar m_PlayerStatusBar = null;
    protected ContentPanelStack m_ContentPanelStack = null;
    protected View m_PlayerStatusLayer = null;
    protected ContentBar m_PlayerStatusPanel = null;
    protected PlayerThumbnailPanel m_PlayerThumbnailPanel = null;
    /**
     * Only tablets use this popup; phones push the remote players list as a content panel instead.
     * A non-null value is also what isRemotePlayersPanelVisible reports, and the dismiss listener
     * sets it back to null.
     */
    protected PopupWindow m_RemotePlayersPanel = null;
    /**
     * Tablet-only popup from showPanel; at most one exists at a time because a new one dismisses
     * the old before taking this field.
     */
    protected PopupWindow m_PopupPanel = null;
    /**
     * Spinner that exists only while updateProgressControl wants it: showProgressBar adds it as a
     * child and removes it again, so null means no spinner is shown.
     */
    protected ProgressBar m_ProgressBar = null;

    // State
    protected int m_Orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Display modes are ordered integers (Unknown 0 up to ContentPanel 4) and much of the code
     * compares them with < and <=, so the numeric order is part of the behaviour, not just labels.
     */
    protected int m_DisplayMode = DisplayMode.Unknown;
    /**
     * Current content section, also used as the selected tab id; Unknown means no section is open,
     * and setContentMode ignores a request for the mode already set.
     */
    protected int m_ContentMode = ContentMode.Unknown;
    /**
     * Frame of the content stack captured when a slide animation starts; while it is set and the
     * stack still has an animation, layout returns this rect so a layout pass does not snap the
     * stack to its final place mid-animation.
     */
    protected Rect m_ContentPanelStackRect = null;
    /**
     * Pending schedule fetch for the channel shown in the player bars; kept so a second call for
     * the same channel is skipped and a call for a different channel cancels it first.
     */
    protected ContentRequest m_ChannelScheduleRequest = null;
    /**
     * True only between onResume and onPause; launchPlayer and startupMovePlayer refuse to start
     * or resume playback while it is false.
     */
    protected boolean m_Activated = false;
    /**
     * Set by the screen-lock callbacks; while locked the player is neither launched nor started,
     * and unlocking calls launchPlayer again.
     */
    protected boolean m_ScreenLocked = false;
    /**
     * True until the user acts on the splash or a login succeeds; at status 51 it makes
     * acknowledgeDataStatus show the splash and stops startupSherbetData from auto-logging in.
     */
    protected boolean m_ShowSplash = true;
    /**
     * State name handed to the splash panel; acknowledgeDataStatus sets it from a failed preview
     * login, and logout clears it.
     */
    protected String m_SplashStateName = null;
    /**
     * Login path the user picked on the splash (sign in, preview, browse); Unknown means no
     * explicit choice, so the last saved user type decides instead.
     */
    protected SherbetData.UserType m_LoginUserType = SherbetData.UserType.Unknown;
    /**
     * Whether playback was paused when the app went inactive, so resurrect can restore the same
     * paused or playing state; cleared once used.
     */
    protected boolean m_PausedOnInactive = false;
    /**
     * Display mode saved by onPause; when startup reaches status 100 again this mode is restored
     * instead of choosing one from the default content type, then it is reset to Unknown.
     */
    protected int m_DisplayModeOnInactive = DisplayMode.Unknown;
    /**
     * True while showContentStack's slide animation runs; onLayout then skips the bars and the
     * content stack so the animation's per-frame layout calls are not overwritten.
     */
    protected boolean m_AnimatingContent = false;
    /**
     * Once playback has started, startupMovePlayer does nothing on later startup() calls;
     * suspendPlayer and logout reset it so the next startup can resume or begin playback.
     */
    private boolean m_PlayerWasStarted = false;

    // Constants
    protected static final int contentWidthMaxValue = 800; // as ddp
    /**
     * Tablet landscape content width as a fraction of the frame width, capped at
     * contentWidthMaxValue converted by Screen.ddpX; for example a 1280 px wide frame gives 1280 ×
     * 0.5859375 = 750 px if the cap is larger.
     */
    protected static final float contentWidthFactor = 0.5859375f;
    /**
     * Player height is width divided by this factor, for example an 800 px wide player gets
     * (int)(800 / 1.777…) = 450 px.
     */
    protected static final float playerRatioFactor = 16.0f / 9.0f;
	/**
	 * Gaps kept between the finger and the seek thumbnail panel while swiping;
	 * layoutSwipePlayerThumbnailPanel adds them horizontally and vertically.
	 */
	public static final int m_SwipeOffsetX = 30;
	public static final int m_SwipeOffsetY = 60;
    /**
     * Duration of the bar fade in showBars and of the content slide in showContentStack.
     */
    protected static final int barAnimationTimeout = 500;
    protected static final int contentAnimationTimeout = 500;
    /**
     * 300 × 1000 = 300000; launchPlayer compares the player's suspend time against it, resuming
     * below it and stopping playback at or above it.
     */
    protected static final long suspendTimeout = 300 * 1000;
    /**
     * Span covered by a full-width swipe: dragging across all of the available width seeks 240 ×
     * 1000 forward, or 60 × 1000 backward, in the units of the player position.
     */
    protected static final long SwipeForwardDuration = 240 * 1000;
    protected static final long SwipeBackwoardDuration = 60 * 1000;

    // Listeners
    protected InitEnvironmentPanel.Listener onSelectEnvironment = new InitEnvironmentPanel.Listener() {
        @Override
        public void onEnvironmentSelected(SherbetData.Environment environment) {
            // A null environment is ignored. The name is written to the default preferences under
            // environment_name so that startupSherbetData can find it again after a restart, then
            // environments and configuration are reloaded for the chosen one.
            if (environment != null) {
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MainFrame.this.getContext()).edit();
                prefsEditor.putString("environment_name", environment.getName());
                prefsEditor.commit();
                SherbetData.getInstance().setEnvironment(environment);
                SherbetData.getInstance().setEnvironmentName(environment.getName());
                SherbetData.getInstance().loadEnvironments();
                SherbetData.getInstance().loadConfiguration();
            }
        }
    };

    /**
     * Login button handler: hides the soft keyboard from whichever field has focus, flashes the
     * button, then calls the data layer's login for the panel's mode; the outcome comes back later
     * as a status change that startup() maps onto the login panel.
     */
    protected View.OnClickListener onClickLogin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LoginPanel loginPanel = getLoginStartupPanel();
            if (loginPanel != null) {
                int[] bgColorsOriginal = { 0xFF129CE9, 0xFF6DF1EB };
                View focusView = loginPanel.findFocus();
                if ( focusView != null ) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                Utils.flashBackground(loginPanel.m_LoginButton, bgColorsOriginal);
                // A panel in neither subscriber nor preview mode sends nothing; preview login uses
                // only the email field.
                if (loginPanel.getMode() == LoginPanel.Mode.subscriber) {
                    String userEmail = loginPanel.m_UserEmailEdit.getText().toString();
                    String userPassword = loginPanel.m_UserPasswordEdit.getText().toString();
                    boolean userRemember = loginPanel.getUserRemember();
                    SherbetData.getInstance().loginSubscriber(userEmail, userPassword, userRemember);
                } else if (loginPanel.getMode() == LoginPanel.Mode.preview) {
                    String userEmail = loginPanel.m_UserEmailEdit.getText().toString();
                    SherbetData.getInstance().loginPreview(userEmail);
                }
            }
        }
    };

    /**
     * Cancelling login returns to the splash: the flag and chosen user type are reset so the
     * status 51 branch of acknowledgeDataStatus shows the splash again, and the startup panel is
     * cleared first so startup() builds a fresh one.
     */
    protected View.OnClickListener onClickLoginCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LoginPanel loginPanel = getLoginStartupPanel();
            if (loginPanel != null) {
                View focusView = loginPanel.findFocus();
                if ( focusView != null ) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            m_ShowSplash = true;
            m_LoginUserType = SherbetData.UserType.Unknown;
            MainFrame.this.setStartupPanel(null);
            MainFrame.this.startup();
        }
    };

    /**
     * Opens the forgot-password panel in place of the login panel, keeping the login panel in
     * m_ContentData so the back handler can put the same instance back, with its typed email
     * copied across.
     */
    protected View.OnClickListener onClickLoginForgotPassword = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ForgotPasswordPanel forgotPanel = new ForgotPasswordPanel(getContext());
            forgotPanel.m_BackControl.setOnClickListener(onClickForgotPasswordBack);
            forgotPanel.m_ContentData = m_StartupPanel;
            LoginPanel loginPanel = getLoginStartupPanel();
            forgotPanel.m_UserEmailEdit.setText(loginPanel != null ? loginPanel.m_UserEmailEdit.getText().toString() : "");
            setStartupPanel(forgotPanel);
        }
    };

    protected View.OnClickListener onClickLoginSignup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SherbetData.getInstance().getSignupUrl()));
            MainActivity.getInstance().startActivity(intent);
        }
    };

    /**
     * Back from forgot-password restores the login panel stored in m_ContentData; if the current
     * startup panel is not a forgot-password panel or holds no login panel, nothing changes.
     */
    protected View.OnClickListener onClickForgotPasswordBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ForgotPasswordPanel forgotPanel = null;
            try {
                forgotPanel = m_StartupPanel != null && m_StartupPanel instanceof ForgotPasswordPanel ? (ForgotPasswordPanel) m_StartupPanel : null;
            } catch (Exception e) {
            }
            LoginPanel loginPanel = null;
            if (forgotPanel != null) {
                try {
                    loginPanel = forgotPanel.m_ContentData instanceof LoginPanel ? (LoginPanel) forgotPanel.m_ContentData : null;
                } catch (Exception e) {
                }
            }
            if (loginPanel != null) {
                setStartupPanel(loginPanel);
            }
        }
    };

    /**
     * Data-layer callbacks: the status change and account-loaded callbacks run their work
     * directly, while the HDMI, expiry and device callbacks post to the UI thread through
     * Utils.runOnUiThread before touching views.
     */
    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
        @Override
        public void onStatusChanged() {
            MainFrame.this.startup();
        }
        @Override
        public void onSamsungAccountLoaded() {
            MainFrame.this.SamsungAccountLoaded();
        }
        @Override
        public void onHDMIUpdated() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.HDMIUpdated();
                }
            });
        }

        @Override
        public void onUserReLogin() {
            // Login preferences are rewritten only when the re-login succeeded, so a failed
            // attempt keeps the stored credentials.
            if (SherbetData.getInstance().getLoggingUserSucceeded()) {
                updateUserLoginPrefs();
            }
        }

        @Override
        public void onUserExpired() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    performUserExpired();
                }
            });
        }

        @Override
        public void onDevicesLoaded() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    checkDevices();
                }
            });
        }
    };
    /**
     * Player callbacks arrive off the UI thread, so each one except the message callback posts its
     * work through Utils.runOnUiThread; most of them end in startup() so the status panels and
     * display mode are re-derived.
     */
    protected SherbetPlayerControl.Listener sherbetPlayerListener = new SherbetPlayerControl.Listener() {
        @Override
        public void onMovieStreamingStarting() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.startup();
                }
            });
        }
        @Override
        public void onMovieStreamingStarted() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.startup();
                }
            });
        }
        @Override
        public void onStatusChanged() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.updateProgressControl();
                }
            });
        }
        @Override
        public void onStreamFlushed() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.acknowledgeDataStatus();
                }
            });
        }
        @Override
        public void onErrorStateChanged() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.startup();
                }
            });
        }
        @Override
        public void onRemoteStatusChanged() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.acknowledgeRemoteStatus();
                }
            });
        }
        @Override
        public void onHeartbeatStatusChanged() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    // A successful heartbeat refreshes the device list, whose load callback runs
                    // checkDevices; the status panel is updated, full-screen mode is chosen if
                    // still below FullScreen, then startup() re-runs the chain.
                    if (SherbetPlayerControl.getInstance().isHeartbeatStatusSucceeded())
                    {
                        SherbetData.getInstance().getDevices().update();
                    }
                    MainFrame.this.updatePlayerStatusPanel();
                    if ( m_DisplayMode < DisplayMode.FullScreen ) {
                        MainFrame.this.processStartupFullScreenMode();
                    }
                    MainFrame.this.startup();
                }
            });
        }
        @Override
        public void onParentalStatusChanged() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MainFrame.this.updatePlayerStatusPanel();
                    if ( m_DisplayMode < DisplayMode.FullScreen ) {
                        MainFrame.this.processStartupFullScreenMode();
                    }
                    MainFrame.this.startup();
                }
            });
        }
        @Override
        public void onPlayerInitialized() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    // Sets the data status to 51, the start of the range that startupSherbetData
                    // treats as the login stage.
                    SherbetData.getInstance().setStatus(51);
                }
            });
        }

        @Override
        public void onUmsNotification(String message) {
            // The message is parsed as JSON and only its event field is used: configured stops the
            // update-status timer, unconfigured starts it, and anything else, including a missing
            // field (optString gives an empty string), triggers a single checkUpdateStatus;
            // unparsable text is ignored.
            Log.d("Sherbet", "UmsMessage: " + message);
            try {
                JSONObject json = new JSONObject(message);
                String event = json.optString("event");
                if(event.contentEquals("configured")) {
                    SherbetData.getInstance().setupUpdateStatusTimer(false);
                } else if(event.contentEquals("unconfigured")){
                    SherbetData.getInstance().setupUpdateStatusTimer(true);
                } else {
                    SherbetData.getInstance().checkUpdateStatus();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onMediaEnded() {
            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                @Override
                public void run() {
                    MediaEnded();
                }
            });
        }
    };
    protected MovePlayerWindow.Listener movePlayerWindowListener = new MovePlayerWindow.Listener() {
        @Override
        public void onSurfaceCreated() {
            // startupMovePlayer needs the frame's surface holder, so once the surface exists
            // startup() is re-run on the UI thread after a 100 ms delay; surface destruction needs
            // no action.
            Utils.scheduleOnce(new TimerTask() {
                @Override
                public void run() {
                    Utils.runOnUiThread(MainFrame.this, new Runnable() {
                        @Override
                        public void run() {
                            MainFrame.this.startup();
                        }
                    });
                }
            }, 100);
        }
        @Override
        public void onSurfaceDestroyed() {
        }
    };

    protected PlayerFrame.TapListener onClickPlayer = new PlayerFrame.TapListener() {
        @Override
        public void onTap() {
        	SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            // A tap cycles the display mode through updateDisplayMode only when data is ready,
            // when the move player is disabled, or when the player is in error.
            if(SherbetData.getInstance().isReady() || !App.movePlayerEnabled || (player != null && player.isError())) {
                updateDisplayMode();
        	}
        }
    };

    protected View.OnClickListener onClickTabButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SherbetData.getInstance().isReady()) {
                int clickContentMode = view.getId();
                // Tab button ids are the ContentMode values; tapping the tab already selected
                // sends Unknown, which closes the section, so for example tapping Guide (1) while
                // in Guide sets mode 0.
                int selectContentMode = m_ContentMode == clickContentMode ? ContentMode.Unknown : clickContentMode;
                MainFrame.this.setContentMode(selectContentMode);
            }
        }
    };

    protected View.OnClickListener onClickPlayerProgramStatus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On phones the content panel hides the player, so tapping the program status in that
            // mode drops back to the control bars.
            if (Screen.isPhone() && m_DisplayMode == DisplayMode.ContentPanel) {
                updateDisplayMode();
            }
        }
    };

    protected ContentPanelStack.Listener contentPanelStackListener = new ContentPanelStack.Listener() {
        @Override
        public void onContentInit(ContentPanelStack contentPanelStack) {
            // The stack reports when its first panel is set up; this moves the frame into
            // ContentPanel mode, and releasing the last panel steps back through
            // updateDisplayMode.
            if ( m_DisplayMode != DisplayMode.ContentPanel ) {
                setDisplayMode(DisplayMode.ContentPanel);
            }
        }
        @Override
        public void onContentRelease(ContentPanelStack contentPanelStack) {
            if ( m_DisplayMode == DisplayMode.ContentPanel ) {
                updateDisplayMode();
            }
        }
    };

    protected UpgradeAvailablePanel.Listener onUpgradeLater = new UpgradeAvailablePanel.Listener() {
        @Override
        public void onUpgradeLater() {
            // Clearing the upgrade flag lets the 32 to 39 branch of startupSherbetData proceed,
            // since it requires no pending upgrade.
            SherbetData.getInstance().setHasUpgrade(false);
            startup();
        }
    };

    // Construction
    public MainFrame(Context context) {
        // Children are added in draw order: player first, then tab, heading and player bars,
        // content stack, and finally the error bar and its detail view so errors sit on top. All
        // bars and the stack start GONE and taps and swipes stay disabled until
        // enablePlayerFrameUI turns them on.
        super(context);
        // Initialize Controls
        g_Instance = this;

        setBackgroundColor(0xFF000000);
        m_Orientation = Screen.Orientation.currentOrientaton(context);

        // Initialize State
        m_ShowSplash = getShowSplash();

        // The tap and swipe listeners are attached now but disabled; enablePlayerFrameUI decides
        // later when each may fire.
        m_PlayerFrame = new PlayerFrame(context);
        m_PlayerFrame.setTapListener(onClickPlayer);
        m_PlayerFrame.setTapEnabled(false);
        m_PlayerFrame.setSwipeListener(onSwipePlayer);
        m_PlayerFrame.setSwipeEnabled(false);
        m_PlayerFrame.addListener(movePlayerWindowListener);
        addView(m_PlayerFrame);

        m_TabBar = new MainTabBar(context);
        m_TabBar.setOnClickTabButtonListener(onClickTabButton);
        m_TabBar.setVisibility(GONE);
        addView(m_TabBar);

        m_HeadingBar = new MainHeadingBar(context);
        m_HeadingBar.setVisibility(GONE);
        // Heading bar buttons may be absent, so each listener is attached only when the button
        // exists; on phones the heading icon also opens settings.
        if (m_HeadingBar.m_LogoutButton != null) {
            m_HeadingBar.m_LogoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainFrame.this.showLogout();
                }
            });
        }
        if (m_HeadingBar.m_LoginLurkerButton != null) {
            m_HeadingBar.m_LoginLurkerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainFrame.this.showLoginLurker();
                }
            });
        }
        if (m_HeadingBar.m_SettingsButton != null) {
            m_HeadingBar.m_SettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainFrame.this.showSettings();
                }
            });
        }
        if (m_HeadingBar.m_IconView != null && Screen.isPhone()) {
            m_HeadingBar.m_IconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainFrame.this.showSettings();
                }
            });
        }
        addView(m_HeadingBar);

        m_PlayerProgressBar = new MainPlayerProgressBar(context);
        m_PlayerProgressBar.setVisibility(GONE);
        addView(m_PlayerProgressBar);

        m_PlayerControlBar = new MainPlayerControlBar(context);
        m_PlayerControlBar.setVisibility(GONE);
        addView(m_PlayerControlBar);

        m_PlayerStatusBar = new MainPlayerStatusBar(context);
        m_PlayerStatusBar.m_ProgramStatusButton.setOnClickListener(onClickPlayerProgramStatus);
        m_PlayerStatusBar.setVisibility(GONE);
        addView(m_PlayerStatusBar);

        // The stack reports panel init and release through contentPanelStackListener, which is how
        // pushing a first panel switches the frame into ContentPanel mode.
        m_ContentPanelStack = new ContentPanelStack(getContext());
        m_ContentPanelStack.setListener(contentPanelStackListener);
        m_ContentPanelStack.setVisibility(GONE);
        addView(m_ContentPanelStack);

        // The error bar's detail view is a separate child of this frame, added after the bar so it
        // draws over everything else; onLayout places both from getLayoutParamsOfControl.
        m_ErrorBar = new ErrorBar(context);
        addView(m_ErrorBar);
        addView(m_ErrorBar.detail());
    }

    // Activation
    public static MainFrame getInstance() {
        return g_Instance;
    }

    public void onCreate() {
        Log.d("Sherbet", "MainFrame.onCreate");
        // Listeners are registered here, so no data or player callback reaches this frame before
        // onCreate; the player listener is added only when a player control instance exists.
        SherbetData.getInstance().addListener(sherbetDataListener);
        if ( SherbetPlayerControl.getInstance() != null ) {
            SherbetPlayerControl.getInstance().addListener(sherbetPlayerListener);
        }
        if ( m_PlayerFrame != null ) {
            m_PlayerFrame.activate();
        }
        if ( m_TabBar != null ) {
            m_TabBar.activate();
        }
        if ( m_HeadingBar != null ) {
            m_HeadingBar.activate();
        }
        if ( m_ErrorBar != null ) {
            m_ErrorBar.activate();
        }
        if ( m_PlayerProgressBar != null ) {
            m_PlayerProgressBar.activate();
        }
        if ( m_PlayerControlBar != null ) {
            m_PlayerControlBar.activate();
        }
        if ( m_PlayerStatusBar != null ) {
            m_PlayerStatusBar.activate();
        }
    }

    public void onStart() {
        Log.d("Sherbet", "MainFrame.onStart");
        // Tells the data layer the app is running; onStop reverses this.
        SherbetData.getInstance().running(true);
    }

    public void onRestart() {
        Log.d("Sherbet", "MainFrame.onRestart");
    }

    public void onResume() {
        Log.d("Sherbet", "MainFrame.onResume");
        // Resuming marks the frame active and lets launchPlayer decide between resuming playback
        // and stopping a long-suspended session.
        m_Activated = true;
        launchPlayer();
    }

    public void onPause() {
        Log.d("Sherbet", "MainFrame.onPause");
        saveResumePosition();
        m_Activated = false;
        // The display mode is remembered so startupSherbetData restores it when the status next
        // reaches 100 instead of choosing from the default content type.
        m_DisplayModeOnInactive = m_DisplayMode;
        suspendPlayer();
    }

    public void onStop() {
        Log.d("Sherbet", "MainFrame.onStop");
        saveResumePosition();
        SherbetPlayerControl sherbetPlayerControl = SherbetPlayerControl.getInstance();
        if ( sherbetPlayerControl != null ) {
            // A remote play session is disconnected when the activity stops, after the resume
            // position has been saved.
            if ( sherbetPlayerControl.isRemoteConnected() ) {
                sherbetPlayerControl.remotePlayDisconnect();
            }
        }
        SherbetData.getInstance().running(false);
    }

    public void onDestroy() {
        Log.d("Sherbet", "MainFrame.onDestroy");
        // Listeners are removed first so no callback arrives after the child references below are
        // nulled; each child is deactivated and both popups are dismissed.
        SherbetData.getInstance().removeListener(sherbetDataListener);
        if ( SherbetPlayerControl.getInstance() != null ) {
            SherbetPlayerControl.getInstance().removeListener(sherbetPlayerListener);
        }
        if ( m_ErrorBar != null ) {
            m_ErrorBar.deactivate();
        }
        if ( m_PlayerFrame != null ) {
            m_PlayerFrame.deactivate();
        }
        if ( m_TabBar != null ) {
            m_TabBar.deactivate();
        }
        if ( m_HeadingBar != null ) {
            m_HeadingBar.deactivate();
        }
        if ( m_PlayerProgressBar != null ) {
            m_PlayerProgressBar.deactivate();
        }
        if ( m_PlayerControlBar != null ) {
            m_PlayerControlBar.deactivate();
        }
        if ( m_PlayerStatusBar != null ) {
            m_PlayerStatusBar.deactivate();
        }
        // Hides and forgets the remote players popup, if one is shown.
        showRemotePlayersPanel(false);
        if ( m_PopupPanel != null ) {
            m_PopupPanel.dismiss();
            m_PopupPanel = null;
        }
        // Dropping every reference leaves the frame unusable afterwards; getInstance returns null
        // from here on.
        g_Instance = null;
        m_StartupPanel = null;
        m_ProgressBar = null;
        m_PlayerFrame = null;
        m_TabBar = null;
        m_HeadingBar = null;
        m_ErrorBar = null;
        m_PlayerProgressBar = null;
        m_PlayerControlBar = null;
        m_PlayerStatusBar = null;
        m_ContentPanelStack = null;
        m_PlayerStatusPanel = null;
        m_PlayerStatusLayer = null;
        m_PlayerThumbnailPanel = null;
        m_RemotePlayersPanel = null;
    }

    public void onScreenLocked() {
        Log.d("Sherbet", "MainFrame.onScreenLocked");
        m_ScreenLocked = true;
    }

    public void onScreenUnlocked() {
        Log.d("Sherbet", "MainFrame.onScreenUnlocked");
        m_ScreenLocked = false;
        // Unlocking re-enters launchPlayer, which only acts if the frame is also active.
        launchPlayer();
    }

    // Wifi Events
    public void onWifiScanComplete() {
        // Wi-Fi scan results are forwarded only while the topmost content panel is a
        // SettingsLsDvrBasePanel; delivery is delayed 100 ms and then made on the UI thread, where
        // the top panel is read again.
        if(m_ContentPanelStack.topPanel() instanceof SettingsLsDvrBasePanel){
            Utils.scheduleOnce(new TimerTask() {
                @Override
                public void run() {
                    Utils.runOnUiThread(MainFrame.this, new Runnable() {
                        @Override
                        public void run() {
                            ((SettingsLsDvrBasePanel)m_ContentPanelStack.topPanel()).onWifiScanComplete();
                        }
                    });
                }
            }, 100);
        }
    }

    public void onWifiChanged(final boolean isConnected) {
        // Same forwarding as the scan callback, carrying the connected flag captured as a final
        // parameter for the delayed task.
        if(m_ContentPanelStack.topPanel() instanceof SettingsLsDvrBasePanel){
            Utils.scheduleOnce(new TimerTask() {
                @Override
                public void run() {
                    Utils.runOnUiThread(MainFrame.this, new Runnable() {
                        @Override
                        public void run() {
                            ((SettingsLsDvrBasePanel)m_ContentPanelStack.topPanel()).onWifiChanged(isConnected);
                        }
                    });
                }
            }, 100);
        }
    }
    // Interactive Functions
    public boolean goBack(boolean allowExit) {
        // Returns true when the back action was consumed. The content stack gets the first chance
        // to pop a panel; otherwise the display mode is stepped back, and only if neither applies
        // and allowExit is set does the exit dialog appear.
        boolean didGoBack = false;
        // goBack on the stack is only evaluated in ContentPanel mode, because of the short-circuit
        // &&.
        if ( m_DisplayMode == DisplayMode.ContentPanel && m_ContentPanelStack != null && m_ContentPanelStack.goBack() ) {
            didGoBack = true;
        } else {
            // Because && binds tighter than ||, ContentPanel mode always takes this branch, while
            // ControlBars does only below Honeycomb; on newer releases ControlBars falls through
            // to the exit check.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && m_DisplayMode == DisplayMode.ControlBars || m_DisplayMode == DisplayMode.ContentPanel ) {
                updateDisplayMode();
                didGoBack = true;
            } else if ( allowExit ) {
                // Showing the dialog counts as handling back; the actual exit happens only if the
                // user confirms.
                showExit();
                didGoBack = true;
            }
        }
        return didGoBack;
    }

    public boolean createOptionsMenu(Menu menu) {
        // The menu is rebuilt every time, so items appear or vanish as data changes; the item ids
        // are the MenuCommands values that processOptionsMenuItem switches on.
        menu.clear();
        if ( SherbetData.getInstance().hasChannels() ) {
            menu.add(0, MenuCommands.Guide, 0, "Guide").setIcon(R.drawable.menu_icon_guide);
        }
        if ( WatchlistCategories.CategoriesAvailable() ) {
            menu.add(0, MenuCommands.Watchlist, 0, "Watchlist").setIcon(R.drawable.menu_icon_watchlist);
        }
        if ( SherbetData.getInstance().hasOndemand() ) {
            menu.add(0, MenuCommands.OnDemand, 0, "Movies").setIcon(R.drawable.menu_icon_ondemand);
        }
        // Search and Settings are always offered; Guide, Watchlist and Movies depend on the loaded
        // data.
        menu.add(0, MenuCommands.Search, 0, "Search").setIcon(R.drawable.menu_icon_search);
        menu.add(0, MenuCommands.Settings, 0, "Settings").setIcon(R.drawable.menu_icon_settings);
        // Subscribers get Sign Out; everyone else gets Sign In, which opens the lurker login panel
        // and reuses the same icon.
        if(SherbetData.getInstance().isSubscriberUser()) {
            menu.add(0, MenuCommands.Logout, 0, "Sign Out").setIcon(R.drawable.menu_icon_logout);
        } else {
            menu.add(0, MenuCommands.LoginLurker, 0, "Sign In").setIcon(R.drawable.menu_icon_logout);
        }
        return true;
    }

    public boolean showOptionsMenu(Menu menu) {
        // No menu is shown until the status reaches at least 91, the value startupSherbetData sets
        // once main data is loaded.
        boolean show = SherbetData.getInstance().getStatus() >= 91;
        if ( show ) {
            createOptionsMenu(menu);
        }
        return show;
    }

    public boolean processOptionsMenuItem(MenuItem item) {
        boolean completed = true;
        // Section items switch content mode; Sign Out and Sign In open their dialogs or panels
        // instead.
        switch (item.getItemId()) {
            case MenuCommands.Guide:
                setContentMode(ContentMode.Guide);
                break;
            case MenuCommands.Watchlist:
                setContentMode(ContentMode.Watchlist);
                break;
            case MenuCommands.OnDemand:
                setContentMode(ContentMode.OnDemand);
                break;
            case MenuCommands.Search:
                setContentMode(ContentMode.Search);
                break;
            case MenuCommands.Settings:
                setContentMode(ContentMode.Settings);
                break;
            case MenuCommands.Logout:
                showLogout();
                break;
            case MenuCommands.LoginLurker:
                showLoginLurker();
                break;
            default:
                // Unknown ids return false so the caller can pass the item on to default handling.
                completed = false;
                break;
        }
        return completed;
    }

    protected void launchPlayer() {
        // Acts only when the activity is resumed and the screen is unlocked. A suspension shorter
        // than suspendTimeout resumes through startup(); for example 360000 since suspension is at
        // least 300000, so playback is stopped, saved modes are forgotten and any remote session
        // is disconnected, without calling startup() here.
        if ( m_Activated && !m_ScreenLocked ) {
            SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
            if ( sherbetPlayer != null ) {
                // A missing player control skips both paths but connectivity is still checked
                // below.
                if (sherbetPlayer.getSuspendTime() < suspendTimeout) {
                    startup();
                } else {
                    sherbetPlayer.clearSuspendTime();
                    sherbetPlayer.stop();
                    m_ContentMode = ContentMode.Unknown;
                    m_DisplayModeOnInactive = DisplayMode.Unknown;
                    m_PausedOnInactive = false;
                    if (sherbetPlayer.isRemoteConnected()) {
                        sherbetPlayer.remotePlayDisconnect();
                    }
                    if (sherbetPlayer.isStarted()) {
                        sherbetPlayer.stop();
                    }
                }
            }
            // Connectivity is checked on every activation, whether or not a player exists.
            SherbetData.getInstance().checkConnectivity();
        }
    }

    protected void suspendPlayer() {
        // Only the move player can be suspended; with it disabled this does nothing.
        if (App.movePlayerEnabled) {
            Log.d("Sherbet", "MainFrame: suspend playback");
            // Cleared so the next startupMovePlayer call runs again and reaches the resurrect
            // path.
            m_PlayerWasStarted = false;
            saveResumePosition();
            SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
            if (sherbetPlayer != null) {
                if (sherbetPlayer.isStreaming() && !sherbetPlayer.isSuspended()) {
                    // play status 8 is the paused state
                    m_PausedOnInactive = sherbetPlayer.getPlayStatus() == SherbetPlayerControl.PlayStatus.Paused;
                    sherbetPlayer.suspend();
                }
                // The engine is detached from the window even when nothing was streaming, and
                // reconnected later in startupMovePlayer.
                sherbetPlayer.disconnectEngineFromWindow();
            }
        }
    }
    private void HDMIUpdated() {
        // Only relevant with the move player enabled; startup() runs afterwards either way so
        // status panels reflect the new HDMI state.
        if (App.movePlayerEnabled) {
            SherbetData sherbetData = SherbetData.getInstance();
            int status = sherbetData.getStatus();

            SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            // With HDMI connected, streaming is paused once the status is 100 or above; play() and
            // acknowledgeDataStatus also check HDMI before starting or when choosing the init
            // status.
            if(sherbetData.getHDMIConnected()) {
                if (status >= 100) {
                    if(player.isStreaming())
                        player.pause();
                }
            } else {
                // On disconnect, any paused playback resumes, whatever caused the pause.
                boolean pause = player.getPlayStatus() == SherbetPlayerControl.PlayStatus.Paused;
                if(pause)
                    player.play();
            }

            // Re-running the chain lets acknowledgeDataStatus show or clear the HDMI status.
            startup();
        }
    }
    public void startup() {
        // The order matters: data stages run first so startupMovePlayer sees the advanced status,
        // post-startup loads need player readiness, full-screen selection needs status 100, and
        // acknowledgeDataStatus maps the final status onto panels last.
        startupSherbetData();
        startupMovePlayer();
        postStartupSherbetData();
        processStartupFullScreenMode();
        acknowledgeDataStatus();
    }

    public void saveResumePosition() {
        // The status bar keeps the playback position; the frame only forwards the call when the
        // bar exists.
        if ( m_PlayerStatusBar != null ) {
            m_PlayerStatusBar.saveResumePosition();
        }
    }

    public String getProgramTitle() {
        return m_PlayerStatusBar != null ? m_PlayerStatusBar.getProgramTitle() : null;
    }

    protected void startupSherbetData() {
        SherbetData sherbetData = SherbetData.getInstance();
        // Each block below checks a range of the status and may move the local copy forward with
        // initStatus, so one call can run several stages in turn; for example 23 with environments
        // already loaded becomes 32, and the 32 to 39 block then runs in the same call.
        int status = sherbetData.getStatus();
        // Status 0 starts the connectivity check; its result arrives later through the status
        // listener.
        if ( status == 0 ) {
            sherbetData.checkConnectivity();
        }
        // From 23 up to 29 the environments must be loaded before the chain can move on to 32;
        // otherwise loading is requested and the status stays put.
        if ( 23 <= status && status < 30 ) {
            if ( sherbetData.loadedEnvironments() ) {
                status = 32;
                sherbetData.initStatus(status);
            } else {
                sherbetData.loadEnvironments();
            }
        }
        // Environment and configuration are resolved only when no upgrade is pending or required;
        // otherwise the upgrade panel from acknowledgeDataStatus waits for the user.
        if ( 32 <= status && status < 40 && sherbetData.loadedEnvironments() && !sherbetData.hasUpgradel() && !sherbetData.mustUpgrade() ) {
            String environmentName = sherbetData.getEnvironmentName();
            if ( !sherbetData.hasEnvironment() ) {
                SherbetData.Environments environments = sherbetData.getEnvironments();
                // An empty in-memory name falls back to the environment_name preference written by
                // onSelectEnvironment, and the lookup runs only when a name is found.
                if ( environmentName.length() == 0 ) {
                    environmentName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("environment_name", "");
                }
                if ( environmentName.length() != 0 ) {
                    SherbetData.Environment environment = environments.getEnvironment(environmentName);
                    if ( environment != null ) {
                        sherbetData.setEnvironment(environment);
                    }
                }
            }
            // Three outcomes: configuration and main data present jumps straight to 100;
            // configuration present without main data goes to 42; no configuration requests
            // loading and leaves the status unchanged.
            if ( sherbetData.hasEnvironment() ) {
                if ( sherbetData.hasConfiguration() ) {
                    // Main data already loaded (for example after re-login) means the whole user
                    // and data chain is skipped and the status goes to 100.
                    if ( sherbetData.mainDataLoaded() ) {
                        status = 100;
                        sherbetData.setStatus(status);
                        // A fresh start picks the section from the default content type, opening
                        // on-demand or going full screen; after a pause the display mode saved by
                        // onPause is restored and then forgotten.
                        if(m_DisplayModeOnInactive == DisplayMode.Unknown) {
                            switch ( sherbetData.getDefaultContentType() ) {
                                case OnDemand:
                                    setContentMode(ContentMode.OnDemand);
                                    break;
                                default:
                                    setDisplayMode(DisplayMode.FullScreen);
                                    break;
                            }
                        } else {
                            setDisplayMode(m_DisplayModeOnInactive);
                            m_DisplayModeOnInactive = DisplayMode.Unknown;
                        }
                    } else {
                        // 42 is the status at which startupMovePlayer initializes the player
                        // before the login stage.
                        status = 42;
                        sherbetData.initStatus(status);
                    }
                } else {
                    sherbetData.loadConfiguration();
                }
            } else if ( environmentName.length() != 0 ) {
                status = 31;
                sherbetData.initStatus(status);
            }
        }
        // Login stage. Stored token, secret, email and password are read up front; an already
        // logged-in session skips straight to 62.
        if ( 51 <= status && status < 60 ) {
            SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String userToken = localPrefs.getString("user_token", "");
            String userTokenSecret = localPrefs.getString("user_token_secret", "");
            String userEmail = localPrefs.getString("user_email", "");
            String userPassword = localPrefs.getString("user_password", "");
            // Auto-login is attempted only when the splash is done or a VOD id is pending, and, if
            // a VOD id is pending, only with a stored token or secret; for example splash shown
            // with no VOD id passes, while splash pending with a VOD id and no token does not.
            if ( sherbetData.loggedIn() ) {
                status = 62;
                sherbetData.initStatus(status);
            } else if ( ((!m_ShowSplash) || (SherbetData.getInstance().getPlayVodId() != null) )
                    && (SherbetData.getInstance().getPlayVodId() == null || (userToken.length() != 0) || (userTokenSecret.length() != 0))) {
                // valueOf throws for an empty or unknown name, so a missing preference leaves
                // Unknown.
                SherbetData.UserType lastUserType = SherbetData.UserType.Unknown;
                try {
                    lastUserType = SherbetData.UserType.valueOf(localPrefs.getString("user_type", ""));
                } catch ( Exception e ) {
                }
                // An explicit sign-in or preview choice skips auto-login and waits for the login
                // form; browse logs in as lurker at once, and with no choice the last saved user
                // type decides.
                if ( m_LoginUserType != SherbetData.UserType.Subscriber && m_LoginUserType != SherbetData.UserType.Preview ) {
                    if ( m_LoginUserType == SherbetData.UserType.Lurker ) {
                        sherbetData.loginLurker();
                     } else if ( lastUserType == SherbetData.UserType.Subscriber ) {
                        // A remembered subscriber is logged in from the saved token pair when both
                        // parts exist, otherwise from email and password; remember defaults to
                        // true when the key is absent.
                        boolean userRemember = localPrefs.getBoolean("user_remember", true);
                        if(userRemember) {
                            if (userToken.length() > 0 && userTokenSecret.length() > 0) {
                                sherbetData.loginSubscriber(userToken, userTokenSecret, userEmail, userPassword, userRemember);
                            } else if (userEmail.length() > 0) {
                                sherbetData.loginSubscriber(userEmail, userPassword, userRemember);
                            }
                        }
                    } else if ( lastUserType == SherbetData.UserType.Preview ) {
                        // A saved preview user needs only a stored email; a saved lurker gets no
                        // automatic login here.
                        String userEmailAlt = localPrefs.getString("user_email", "");
                        if ( userEmailAlt.length() > 0 ) {
                            sherbetData.loginPreview(userEmailAlt);
                        }
                    } else if ( lastUserType == SherbetData.UserType.Lurker ) {
                    }
                }
            }
        }
        // Exactly 62 is the moment a login just succeeded: credentials are saved, the splash is
        // marked done and the login panel is removed by setting status 0.
        if ( 62 == status ) {
            updateUserLoginPrefs();
            setSplashShown();
            setLoginStartupPanelStatus(0);
        }
        // Remaining stages follow one pattern: if the piece is loaded, jump to the next stage's
        // first value (72, 81, 91); otherwise request the load and wait for the status callback.
        if ( 62 <= status && status < 70 ) {
            if ( sherbetData.getUser().loaded() ) {
                status = 72;
                sherbetData.initStatus(status);
            } else {
                sherbetData.loadUser();
            }
        }
        // Initial data is needed to move from the 72 to 79 range on to 81.
        if ( 72 <= status && status < 80 ) {
            if ( sherbetData.initialDataLoaded() ) {
                status = 81;
                sherbetData.initStatus(status);
            } else {
                sherbetData.loadInitialData();
            }
        }
        // Reaching 91 unlocks the options menu and lets postStartupSherbetData load post-startup
        // data once the player is ready.
        if ( 81 <= status && status < 90 ) {
            if ( sherbetData.mainDataLoaded() ) {
                status = 91;
                sherbetData.initStatus(status);
            } else {
                sherbetData.loadMainData();
            }
        }
    }

    protected void startupMovePlayer() {
        // Runs only until playback has started once; the flag is reset by suspendPlayer and logout
        // so this path can resume playback later.
        if(!m_PlayerWasStarted) {
            SherbetData sherbetData = SherbetData.getInstance();
            SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
            if (App.movePlayerEnabled) {
                int status = sherbetData.getStatus();
                // Needs status 42 or higher, an active unlocked frame and a surface holder; the
                // surface callback re-runs startup() once the holder exists.
                if (status >= 42 && m_Activated && !m_ScreenLocked && m_PlayerFrame.hasSurfaceHolder()) {
                    // Initialization is requested once; at 42 the status moves to 50 while it
                    // runs, which acknowledgeDataStatus shows as movePlayerInitializing.
                    if (!sherbetPlayer.isInitialized() && !sherbetPlayer.isInitializing()) {
                        if (status == 42) {
                            sherbetData.initStatus(50);
                        }
                        sherbetPlayer.initialize(sherbetData.getPEUrl());
                    }
                    // When initialization has succeeded, 42 moves on to 51 and the engine is
                    // attached to the window before any playback call.
                    if (sherbetPlayer.isInitializeSucceeded()) {
                        if (status == 42) {
                            sherbetData.setStatus(51);
                        }
                        if (!sherbetPlayer.isEngineConnectedToWindow()) {
                            sherbetPlayer.connectEngineToWindow();
                        }
                        if (sherbetPlayer.isEngineConnectedToWindow()) {
                            // Playback is only started or resurrected at 91 and above or at 10 and
                            // below, and never at 1 to 4; for example 5 passes both checks while 3
                            // does not.
                            if (status >= 91 || status <= 10) {
                                if (status < 1 || status > 4) {
                                    boolean isStarted = sherbetPlayer.isStarted();
                                    boolean isRemoteStarted = sherbetPlayer.isRemoteStarted();
                                    boolean isHeartbeatStatusFailed = sherbetPlayer.isHeartbeatStatusFailed();
                                    String pevodid = sherbetData.getPlayVodId();

                                    // Automatic playback starts only when nothing is playing
                                    // locally or remotely, the heartbeat has not failed and no VOD
                                    // id is pending; the current channel is used, or the barker
                                    // channel when there is none and it is valid.
                                    if (!isStarted && !isRemoteStarted && !isHeartbeatStatusFailed && pevodid == null) {
                                        Channel currentChannel = sherbetData.getCurrentChannel();
                                        // getBarkerChannel is called without a null check, so it
                                        // must always return an object.
                                        if (currentChannel == null && sherbetData.getBarkerChannel().isValid()) {
                                            currentChannel = sherbetData.getBarkerChannel();
                                        }
                                        if (currentChannel != null) {
                                            play(currentChannel);
                                        }
                                    }
                                    // A suspended local session is resurrected with its saved
                                    // paused state, unless a VOD id is pending, in which case it
                                    // is stopped so the VOD can play instead.
                                    if (sherbetPlayer.isStarted() && !sherbetPlayer.isRemoteStarted()) {
                                        if (sherbetPlayer.isSuspended()) {
                                            Log.d("Sherbet", "MainFrame.resurrect playback");
                                            if (sherbetData.getPlayVodId() == null) {
                                                sherbetPlayer.resurrect(m_PausedOnInactive);
                                                m_PausedOnInactive = false;
                                            } else {
                                                sherbetPlayer.stop();
                                            }
                                        }
                                    }
                                    // Once the player reports started, later startup() calls skip
                                    // this method entirely.
                                    if(sherbetPlayer.isStarted()) {
                                        m_PlayerWasStarted = true;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean isPlayerReadyToDisplay() {
        SherbetData sherbetData = SherbetData.getInstance();
        SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
        // The UI stops waiting for video when the move player is off, a VOD id is pending, there
        // is no channel to play, or the player reached any outcome: started, error, remote
        // connection, heartbeat failure or parental block.
        return !App.movePlayerEnabled || sherbetData.getPlayVodId() != null || sherbetData.getCurrentChannel() == null
                || sherbetPlayer.didStarted() || sherbetPlayer.isError() || sherbetPlayer.isRemoteConnected()
                || sherbetPlayer.isHeartbeatStatusFailed() || sherbetPlayer.isParentalStatusFailed();
    }

    protected void postStartupSherbetData() {
        SherbetData sherbetData = SherbetData.getInstance();
        int status = sherbetData.getStatus();
        // A pending VOD id opens its asset as soon as the conditions in showYosemiteAsset hold, on
        // any status.
        if (sherbetData.getPlayVodId() != null)
        {
            showYosemiteAsset();
        }
        // Post-startup data is loaded between 91 and 99 only once the player is ready to display,
        // so it does not compete with the start of playback.
        if ( 91 <= status && status < 100 && isPlayerReadyToDisplay() ) {
            sherbetData.loadPostStartupData();
        }
    }

    /**
     * Non-null while the asset detail request is in flight; it guards against a second request
     * from repeated startup() calls.
     */
    private ContentRequest m_assetRequest;
    protected void showYosemiteAsset(){
        final SherbetData data = SherbetData.getInstance();
        // Requires no request in flight, a VOD id, a CMS URL and loaded entitlements; when any is
        // missing nothing happens, and a later startup() call tries again.
        if (m_assetRequest == null && data.getPlayVodId() != null && data.getCMSUrl_VOD() != null && data.getEntitlements().loaded()) {
            String url = FolderAsset.detailUrl(data.getPlayVodId());
            Log.i("Sherbet", "showYosemiteAsset: " + data.getPlayVodId() + " url:" + url);
            m_assetRequest = new ContentRequest(url, new ContentRequest.Listener() {
                @Override
                public void onComplete(ContentRequest request) {
                    Log.d("Sherbet", "Yosemite asset loaded");
                    // The in-flight marker and VOD id are cleared before the panel opens, so
                    // startup() calls made from here do not fetch again.
                    m_assetRequest = null;
                    data.setPlayVodId(null);
                    FolderAsset vod = new FolderAsset(request.getObjectResponse());
                    Entitlement entitlement = data.getEntitlements().find(vod);
                    vod.setEntitlement(entitlement);
                    // The Samsung account's panels find the title here once its id is cleared.
                    data.setPurchased(vod, null);
                    setContentPanel(vod);
                }
            });
            m_assetRequest.execute();
        }
    }
    protected void processStartupFullScreenMode() {
        SherbetData sherbetData = SherbetData.getInstance();
        int status = sherbetData.getStatus();
        SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
        // Only at status 100 or above and only while below FullScreen, so a user's later mode
        // choice is never overridden.
        if ( 100 <= status ) {
            if ( m_DisplayMode < DisplayMode.FullScreen ) {
                if ( !App.movePlayerEnabled ) {
                    setDisplayMode(DisplayMode.FullScreen);
                } else if ( isPlayerReadyToDisplay() ) {
                    int contentMode = 0;
                    // The default section is opened only when the player has not started and no
                    // remote TV session is pulled or connected; otherwise contentMode stays 0
                    // (Unknown) and the frame goes full screen.
                    if ( !sherbetPlayer.isStarted() && sherbetPlayer.getRemoteEventStatus() != SherbetPlayerControl.RemoveEventStatus.PulledFromTv && sherbetPlayer.getRemoteEventStatus() != SherbetPlayerControl.RemoveEventStatus.ConnectedToTv ) {
                        switch ( sherbetData.getDefaultContentType() ) {
                            case OnDemand:
                                contentMode = ContentMode.OnDemand;
                                break;
                            case Guide:
                                contentMode = ContentMode.Guide;
                                break;
                            case Watchlist:
                                contentMode = ContentMode.Watchlist;
                                break;
                            case Search:
                                contentMode = ContentMode.Search;
                                break;
                            case Settings:
                                contentMode = ContentMode.Settings;
                                break;
                            default:
                                break;
                        }
                    }
                    // Guide is dropped when a current channel exists, so the channel plays full
                    // screen instead of the guide covering it.
                    if ( contentMode == ContentMode.Guide && sherbetData.getCurrentChannel() != null ) {
                        contentMode = ContentMode.Unknown;
                    }
                    if ( contentMode != ContentMode.Unknown ) {
                        setContentMode(contentMode);
                    } else {
                        setDisplayMode(DisplayMode.FullScreen);
                    }
                }
            }
        }
    }

    protected void acknowledgeDataStatus() {
        SherbetData sherbetData = SherbetData.getInstance();
        SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
        LoginPanel loginPanel = getLoginStartupPanel();
        // Every flag starts at unknown or false; each status sets at most a few, and the setters
        // at the end create or remove the matching startup panels.
        int loginStatus = LoginPanel.Status.unknown;
        int loginMode = loginPanel != null ? loginPanel.getMode() : LoginPanel.Mode.unknown;

        int initStatus = InitStatusPanel.Status.unknown;
        boolean isDisplayInitEnvironmentPanel = false;
        boolean isDisplayInitUpgradePanel = false;
        boolean isDisplayInitMigrationPanel = false;
        boolean isDisplaySplashPanel = false;

        int status = sherbetData.getStatus();
        // A failed player initialization outranks every status value.
        if ( sherbetPlayer != null && sherbetPlayer.isInitializeFailed() ) {
            initStatus = InitStatusPanel.Status.movePlayerInitFailed;
        } else {
            if (status == 0) {
                initStatus = InitStatusPanel.Status.waitingToConnect;
            } else if (status == 20) {
                initStatus = InitStatusPanel.Status.connectivityCkecking;
            } else if (status == 21) {
                initStatus = InitStatusPanel.Status.connectivityFailedNetwork;
            } else if (status == 22) {
                initStatus = InitStatusPanel.Status.connectivityFailedServer;
            } else if (status == 22) {
                initStatus = InitStatusPanel.Status.connectivityFailedServer;
            } else if (status == 30) {
                initStatus = InitStatusPanel.Status.environmentsLoading;
            } else if (status == 31) {
                initStatus = InitStatusPanel.Status.environmentsFailed;
            } else if (status == 32) {
                // At 32 a pending upgrade outranks environment choice; the environment picker
                // appears only when environments loaded but none is set.
                if(sherbetData.mustUpgrade() || sherbetData.hasUpgradel()) {
                    isDisplayInitUpgradePanel = true;
                } else if (sherbetData.loadedEnvironments() && !sherbetData.hasEnvironment()) {
                    isDisplayInitEnvironmentPanel = true;
                } else {
                    initStatus = InitStatusPanel.Status.environmentsSucceeded;
                }
            } else if (status == 40) {
                initStatus = InitStatusPanel.Status.configurationLoading;
            } else if (status == 41) {
                initStatus = InitStatusPanel.Status.configurationFailed;
            } else if (status == 42) {
                // With the move player disabled there is no player stage, so 42 jumps to 51 and
                // this pass returns without touching any panel.
                if (!App.movePlayerEnabled) {
                    sherbetData.setStatus(51);
                    return;
                }
            } else if (status == 50) {
                initStatus = InitStatusPanel.Status.movePlayerInitializing;
            } else if (status == 51) {
                // At 51 the splash wins when it is still due and no VOD id is pending; a pending
                // VOD id always asks for subscriber login.
                if(m_ShowSplash && sherbetData.getPlayVodId() == null) {
                    isDisplaySplashPanel = true;
                } else if (sherbetData.getPlayVodId() != null) {
                    loginStatus = LoginPanel.Status.enter;
                    loginMode = LoginPanel.Mode.subscriber;
                } else {
                    SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SherbetData.UserType lastUserType = SherbetData.UserType.Unknown;
                    try {
                        lastUserType = SherbetData.UserType.valueOf(localPrefs.getString("user_type", ""));
                    } catch (Exception e) {
                    }
                    if (m_LoginUserType == SherbetData.UserType.Subscriber) {
                        loginStatus = LoginPanel.Status.enter;
                        loginMode = LoginPanel.Mode.subscriber;
                    } else if (m_LoginUserType == SherbetData.UserType.Preview) {
                        loginStatus = LoginPanel.Status.enter;
                        loginMode = LoginPanel.Mode.preview;
                    } else if (m_LoginUserType == SherbetData.UserType.Lurker) {
                        initStatus = InitStatusPanel.Status.configurationSucceeded;
                    } else if (lastUserType == SherbetData.UserType.Subscriber) {
                        String userEmail = localPrefs.getString("user_email", "");
                        boolean userRemember = localPrefs.getBoolean("user_remember", true);
                        if(userEmail.length() == 0 || !userRemember) {
                            loginMode = LoginPanel.Mode.subscriber;
                            loginStatus = LoginPanel.Status.enter;
                        } else {
                            initStatus = InitStatusPanel.Status.configurationSucceeded;
                        }
                    } else if (lastUserType == SherbetData.UserType.Preview) {
                        String userEmail = localPrefs.getString("user_email", "");
                        if(userEmail.length() == 0) {
                            loginMode = LoginPanel.Mode.preview;
                            loginStatus = LoginPanel.Status.enter;
                        } else {
                            initStatus = InitStatusPanel.Status.configurationSucceeded;
                        }
                    } else if (lastUserType == SherbetData.UserType.Lurker) {
                        isDisplaySplashPanel = true;
                    }
                }
            } else if (status == 60) {
                // At 60 a pending VOD id shows both the login form in its entering state and the
                // logging-in init status; otherwise an open login panel waits and anyone else sees
                // the init status.
                if (sherbetData.getPlayVodId() != null) {
                    loginStatus = LoginPanel.Status.enter;
                    initStatus = InitStatusPanel.Status.loggingIn;
                } else if ( loginPanel != null ) {
                    loginStatus = LoginPanel.Status.waiting;
                } else {
                    initStatus = InitStatusPanel.Status.loggingIn;
                }
            } else if (status == 61) {
                // At 61 failures are routed by case: VOD and subscriber logins mark the form
                // failed, a migrated user gets the migration panel, and a preview or other user
                // gets the splash.
                if (sherbetData.getPlayVodId() != null) {
                    loginStatus = LoginPanel.Status.failed;
                } else if (sherbetData.getLoggingUserMigrated()) {
                    isDisplayInitMigrationPanel = true;
                } else if (sherbetData.getLoggingUserType() == SherbetData.UserType.Subscriber) {
                    loginStatus = LoginPanel.Status.failed;
                } else if (sherbetData.getLoggingUserType() == SherbetData.UserType.Preview) {
                    // Response 402 selects the preview-over splash state; 400, 401, 403 and every
                    // other code select the preview-unavailable state.
                    switch (sherbetData.getLoggingUserResponseCode()) {
                        case 400:
                            m_SplashStateName = "error-preview-unavailable";
                            break;
                        case 401:
                            m_SplashStateName = "error-preview-unavailable";
                            break;
                        case 402:
                            m_SplashStateName = "error-preview-over";
                            break;
                        case 403:
                            m_SplashStateName = "error-preview-unavailable";
                            break;
                        default:
                            m_SplashStateName = "error-preview-unavailable";
                            break;
                    }
                    isDisplaySplashPanel = true;
                } else {
                    isDisplaySplashPanel = true;
                }
            } else if (status == 62) {
                if (sherbetData.getPlayVodId() != null) {
                    loginStatus = LoginPanel.Status.succeeded;
                }
                else if ( loginPanel != null ) {
                    loginStatus = LoginPanel.Status.succeeded;
                }
            } else if (status == 70) {
                // At 70 no user-loading status is shown while a VOD id is pending.
                if (sherbetData.getPlayVodId() == null) {
                    initStatus = InitStatusPanel.Status.userLoading;
                }
            } else if (status == 71) {
                initStatus = InitStatusPanel.Status.userFailed;
            } else if (status == 72) {
                initStatus = InitStatusPanel.Status.empty;
            } else if (status == 80) {
                initStatus = InitStatusPanel.Status.initialDataLoading;
            } else if (status == 90) {
                initStatus = InitStatusPanel.Status.mainDataLoading;
            } else if (status == 16) {
                // 16 asks the player to connect to the remote player and then still updates the
                // panels.
                PullContent();
            } else if (status == 7) {
                // 7 runs the account-linking check and returns at once, leaving every startup
                // panel as it was.
                CheckAccountLinking();
                return;
            } else if (sherbetPlayer != null && sherbetPlayer.isInitializing()) {
                initStatus = InitStatusPanel.Status.movePlayerInitializing;
            } else if (App.movePlayerEnabled && m_DisplayMode < DisplayMode.FullScreen && sherbetData.getPlayVodId() == null && sherbetData.getCurrentChannel() != null && !sherbetPlayer.didStarted()) {
                initStatus = InitStatusPanel.Status.movePlayerStarting;
            }
            else if (App.movePlayerEnabled && status >= 100 && sherbetData.getHDMIConnected()) {
                initStatus = InitStatusPanel.Status.hdmiConnected;
            }
        }
        // Each setter creates its panel when asked and removes it only if the current startup
        // panel is of its own kind, so the single m_StartupPanel ends up holding whichever panel
        // was last requested as visible.
        setLoginStartupPanelStatus(loginStatus, loginMode);
        setInitStartupPanelStatus(initStatus);
        setInitEnvironmentStartupPanel(isDisplayInitEnvironmentPanel);
        setInitUpgradePanel(isDisplayInitUpgradePanel);
        setInitMigrationPanel(isDisplayInitMigrationPanel);
        setSplashStartupPanel(isDisplaySplashPanel);

        // Tap and swipe enablement, bar visibility and the spinner all follow the display mode
        // this pass may have changed.
        enablePlayerFrameUI();
        updateContentViews();
        updateProgressControl();
    }

    public void updateUserLoginPrefs() {
        // Every value starts empty, so a lurker or a subscriber who did not ask to be remembered
        // ends with token, secret and email removed and remember false.
        String userEmail = null;
        String userToken = null;
        String userTokenSecret = null;
        boolean userRemember = false;

        SherbetData sherbetData = SherbetData.getInstance();
        SherbetData.UserType loggingUserType = sherbetData.getLoggingUserType();
        // A remembered subscriber stores the OAuth token pair and email, and the pair is what
        // startupSherbetData later uses to log in again.
        if ( loggingUserType == SherbetData.UserType.Subscriber ) {
            if ( sherbetData.getLoggingUserRemember() ) {
                OAuthConsumer loggingConsumer = sherbetData.getLoggingUserConsumer();
                userToken = loggingConsumer != null ? loggingConsumer.getToken() : null;
                userTokenSecret = loggingConsumer != null ? loggingConsumer.getTokenSecret() : null;
                userEmail = sherbetData.getLoggingUserEmail();
                userRemember = true;
            }
        } else if ( loggingUserType == SherbetData.UserType.Preview ) {
            userEmail = sherbetData.getLoggingUserEmail();
            userRemember = true;
        }
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // On re-login the whole default preference file is cleared; SharedPreferences applies
        // clear before the puts when committing, so environment_name and any other key are removed
        // as well.
        if ( sherbetData.getLoggingUserReLogging() ) {
            prefsEditor.clear();
        }
        // The type name is what valueOf reads back in startupSherbetData, acknowledgeDataStatus
        // and getShowSplash.
        prefsEditor.putString("user_type", loggingUserType.name());
        if ( userToken != null ) {
            prefsEditor.putString("user_token", userToken);
        } else {
            prefsEditor.remove("user_token");
        }
        if ( userTokenSecret != null ) {
            prefsEditor.putString("user_token_secret", userTokenSecret);
        } else {
            prefsEditor.remove("user_token_secret");
        }
        if ( userEmail != null ) {
            prefsEditor.putString("user_email", userEmail);
        } else {
            prefsEditor.remove("user_email");
        }
        // The password is never kept: a remembered subscriber comes back through the token.
        prefsEditor.remove("user_password");
        // commit writes synchronously, so the values are in place before the next startup() reads
        // them.
        prefsEditor.putBoolean("user_remember", userRemember);
        prefsEditor.commit();
    }

    public int getOrientation() {
        return m_Orientation;
    }

    public void setOrientation(int orientation) {
        // Same or invalid orientations are ignored; otherwise the new value is pushed to every
        // existing child before layout runs with it.
        if ( m_Orientation != orientation && Screen.Orientation.validOrientaton(orientation) ) {
            m_Orientation = orientation;
            if ( m_PlayerFrame != null ) {
                m_PlayerFrame.setOrientation(m_Orientation);
            }
            if ( m_TabBar != null ) {
                m_TabBar.setOrientation(m_Orientation);
            }
            if ( m_HeadingBar != null ) {
                m_HeadingBar.setOrientation(m_Orientation);
            }
            if ( m_PlayerProgressBar != null ) {
                m_PlayerProgressBar.setOrientation(m_Orientation);
            }
            if ( m_PlayerControlBar != null ) {
                m_PlayerControlBar.setOrientation(m_Orientation);
            }
            if ( m_PlayerStatusBar != null ) {
                m_PlayerStatusBar.setOrientation(m_Orientation);
            }
            if ( m_ContentPanelStack != null ) {
                m_ContentPanelStack.setOrientation(m_Orientation);
            }
            if ( m_StartupPanel != null ) {
                m_StartupPanel.setOrientation(m_Orientation);
            }
            if ( m_PlayerStatusPanel != null ) {
                m_PlayerStatusPanel.setOrientation(m_Orientation);
            }
            if ( m_PlayerThumbnailPanel != null ) {
                m_PlayerThumbnailPanel.setOrientation(m_Orientation);
            }
            // Visibility depends on orientation (the heading bar is hidden on phones in
            // landscape), so it is recomputed before the new layout.
            updateContentViews();
            requestLayout();
            invalidate();
        }
    }

    public void logout() {
        // The resume position is saved before the player is uninitialized, while the status bar
        // still knows the position.
        saveResumePosition();
        if ( SherbetPlayerControl.getInstance() != null ) {
            SherbetPlayerControl.getInstance().uninitialize();
        }
        SherbetData.getInstance().uninitialize();
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Clearing all preferences makes getShowSplash true again on the next launch and removes
        // the stored environment name.
        prefsEditor.clear();
        prefsEditor.commit();
        // The frame's own state is reset to a first launch: splash due, no user choice, no startup
        // or status panel and empty bars.
        m_PlayerWasStarted = false;
        m_ShowSplash = true;
        m_SplashStateName = null;
        m_LoginUserType = SherbetData.UserType.Unknown;
        setStartupPanel(null);
        setPlayerStatusPanel(null);
        m_ErrorBar.setVisibility(GONE);
        m_PlayerControlBar.clear();
        m_PlayerProgressBar.clear();
        m_PlayerStatusBar.clear();
        // Unknown display mode hides the bars and the content stack before startup() re-runs from
        // the reset status.
        setDisplayMode(DisplayMode.Unknown);
        startup();
        invalidate();
    }

    public void play(ContentItem contentSource) {
        // Plays from the item's own URL at position 0.
        play(contentSource, null, 0);
    }

    public void play(ContentItem contentSource, long position) {
        // Plays from the item's own URL, seeking to position; channels ignore it because they
        // always use seek -1.
        play(contentSource, null, position);
    }

    public void play(ContentItem contentSource, String qvtUrl) {
        // Plays the given URL from position 0; a null URL falls back to the item's own.
        play(contentSource, qvtUrl, 0);
    }
    private void play(ContentItem contentSource, String qvtUrl, long position) {
        // Channels play with seek -1 and PlayingStatus.ALL; any other item plays once (SINGLE)
        // from the given position, which is how MediaEnded tells the two cases apart.
        long seek = position;
        Channel channel = null;
        MovePlayerControl.PlayingStatus playingStatus = MovePlayerControl.PlayingStatus.SINGLE;
        // A new play clears the deep link and any heartbeat or parental panel covering the player.
        SherbetData.getInstance().setDeeplinkUri(null);
        setPlayerStatusPanel(null);
        if ( contentSource != null ) {
            if ( contentSource instanceof Channel ) {
                seek = -1;
                playingStatus = MovePlayerControl.PlayingStatus.ALL;
                try {
                    channel = (Channel)contentSource;
                } catch ( Exception e ) {
                }
            } else if ( contentSource instanceof ScheduleItem ) {
                // A schedule item's channel becomes the current channel, the same as playing the
                // channel directly.
                channel = contentSource.getChannel();
            }
            if ( channel != null ) {
                SherbetData.getInstance().setCurrentChannel(channel);
            }
            if ( qvtUrl == null ) {
                qvtUrl = contentSource.qvt_url();
            }
            setContentSource(contentSource);
            // If the source is a channel, this swaps in its current program once known.
            ensurePlayerBarContentSource();
        }
        // Starting playback from the control bars or a content panel drops the frame back to full
        // screen.
        if ( DisplayMode.FullScreen < m_DisplayMode ) {
            setDisplayMode(DisplayMode.FullScreen);
        }
        // Nothing starts without the move player or a URL, or while HDMI is connected; HDMIUpdated
        // covers resuming after a disconnect.
        if ( App.movePlayerEnabled && qvtUrl != null && !SherbetData.getInstance().getHDMIConnected()) {
            Log.d("Yosemite", "Play " + qvtUrl);
            SherbetPlayerControl.getInstance().start(new MovePlayerControl.StartParams(contentSource, qvtUrl, seek, playingStatus));
        }
    }

    protected void PullContent(){
        SherbetData data = SherbetData.getInstance();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        // Connects to the chosen remote player unless a connection to the TV already exists.
        if(data.getPlayer() != null) {
            if(player.getRemoteEventStatus() != SherbetPlayerControl.RemoveEventStatus.ConnectedToTv)
                player.remotePlayConnect(data.getPlayer());
        }
    }

    protected void acknowledgeRemoteStatus() {
        SherbetData data = SherbetData.getInstance();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        // Connected starts a 10000 ms timer in case no content source arrives; a failed connection
        // sets status 17 when a remote player is set; a disconnect resumes the current channel
        // locally.
        switch (player.getRemoteEventStatus()) {
            case SherbetPlayerControl.RemoveEventStatus.ConnectedToTv:
                if(data.getPlayer() != null)
                    Utils.scheduleOnce(new TimerTask() {
                                             @Override
                                             public void run() {
                                                 Utils.runOnUiThread(MainFrame.this, new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         remoteDataTimeout();
                                                     }
                                                 });
                                             }
                                         }, 10000);
                break;
            case SherbetPlayerControl.RemoveEventStatus.ConnectionToTvFailed:
                if(data.getPlayer() != null)
                            data.setStatus(17);
                break;
            case SherbetPlayerControl.RemoveEventStatus.DisconnectedFromTv:
                play(data.getCurrentChannel());
                break;
        }
        // startup() runs after every remote status change so panels and playback follow the new
        // state.
        startup();
    }

    private void remoteDataTimeout(){
        SherbetData data = SherbetData.getInstance();
        // Runs 10 s after connecting; if by then the player bars still have no content source, the
        // pull is made anyway with status 100.
        if(m_PlayerProgressBar.getContentSource() == null) {
            if(data.getPlayer() != null) {
                SherbetPlayerControl player = SherbetPlayerControl.getInstance();
                player.remotePlayPull();
                data.clearSamsungIds();
                data.setStatus(100);
            }
        }
    }

    public void acknowledgeRemoteContentSource(ContentItem contentSource) {
        SherbetData data = SherbetData.getInstance();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        // Only acts while a remote player is set; the bars receive the content source in every
        // case.
        if(data.getPlayer() != null) {
            int status = 100;
            if (contentSource != null) {
                // For an on-demand folder asset, the user's entitlement is found first, then the
                // entitlement on the asset with the same external id, whose deep link is stored
                // for playback.
                if(contentSource.itemType() == ContentItem.ItemType.ONDEMAND && contentSource instanceof FolderAsset){
                    FolderAsset asset = (FolderAsset)contentSource;
                    Entitlement entitlement = data.getEntitlements().find(asset);
                    Entitlement recentEntitlement = null;
                    if ( entitlement != null )
                    {
                        recentEntitlement = asset.entitlements().find(entitlement.externalId());
                    }
                    if(recentEntitlement != null){
                        data.setDeeplinkUri(recentEntitlement.deepLinkUri());
                    }
                }
            } else {
                // A missing content source pulls with status 18 instead of 100.
                status = 18;
            }
            player.remotePlayPull();
            data.clearSamsungIds();
            data.setStatus(status);
        }
        setContentSource(contentSource);
    }

    public void setContentSource(ContentItem contentSource) {
        // All three player bars show the same item and are always updated together.
        m_PlayerProgressBar.setContentSource(contentSource);
        m_PlayerControlBar.setContentSource(contentSource);
        m_PlayerStatusBar.setContentSource(contentSource);
    }

    protected void ensurePlayerBarContentSource() {
        // Only a channel is replaced: its current schedule item is used when known, otherwise it
        // is fetched from scheduleUrl(2) and swapped in when the response arrives.
        ContentItem contentSource = m_PlayerStatusBar.getContentSource();
        Channel channel = null;
        if ( contentSource != null && contentSource instanceof Channel ) {
            try {
                channel = (Channel)contentSource;
            } catch ( Exception e ) {
            }
        }
        if ( channel != null ) {
            ScheduleItem scheduleItem = channel.getCurrentScheduleItem();
            if ( scheduleItem != null ) {
                setContentSource(scheduleItem);
            } else {
                // A request already running for the same channel is kept; one for another channel
                // is cancelled first so an older answer cannot overwrite the bars.
                if ( m_ChannelScheduleRequest != null ) {
                    if ( m_ChannelScheduleRequest.getData() == channel ) {
                        return;
                    } else {
                        m_ChannelScheduleRequest.cancel(false);
                        m_ChannelScheduleRequest = null;
                    }
                }
                // The channel travels with the request as its data, so the callback can use that
                // channel's clock.
                m_ChannelScheduleRequest = new ContentRequest(channel.scheduleUrl(2), channel, new ContentRequest.Listener() {
                    @Override
                    public void onComplete(ContentRequest request) {
                        // Cleared first so a later call can start a new request; parse failures
                        // leave the bars showing the channel.
                        m_ChannelScheduleRequest = null;

                        Schedule schedule = null;
                        try {
                            schedule = new Schedule(request.getObjectResponse());
                        } catch ( Exception e ) {
                        }

                        Channel channel = null;
                        try {
                            channel = (Channel)request.getData();
                        } catch ( Exception e ) {
                        }

                        // Without a channel the device clock selects the current schedule item.
                        Date currentDateTime = channel != null ? channel.getCurrentDateTime() : new Date();
                        ScheduleItem scheduleItem = schedule != null ? schedule.getCurrentItem(currentDateTime) : null;
                        if ( scheduleItem != null ) {
                            setContentSource(scheduleItem);
                        }
                    }
                });
                m_ChannelScheduleRequest.execute();
            }
        }
    }

    protected void updateContentViews() {
        // Tab, control and status bars show only above FullScreen, i.e. in ControlBars or
        // ContentPanel.
        m_TabBar.setVisibility(DisplayMode.FullScreen < m_DisplayMode ? VISIBLE : GONE);
        // The heading bar also stays hidden on phones in landscape.
        m_HeadingBar.setVisibility( (DisplayMode.FullScreen < m_DisplayMode) && (!Screen.isPhone() || m_Orientation != Configuration.ORIENTATION_LANDSCAPE) ? VISIBLE : GONE );
        // The progress bar shows in ControlBars only, not in ContentPanel.
        m_PlayerProgressBar.setVisibility( (DisplayMode.FullScreen < m_DisplayMode && m_DisplayMode <= DisplayMode.ControlBars) ? VISIBLE : GONE);
        m_PlayerControlBar.setVisibility( DisplayMode.FullScreen < m_DisplayMode ? VISIBLE : GONE);
        m_PlayerStatusBar.setVisibility( DisplayMode.FullScreen < m_DisplayMode  ? VISIBLE : GONE);
        // The stack is visible from FullScreen upward so it can slide in and out; its off-screen
        // position comes from getLayoutParamsOfControl.
        m_ContentPanelStack.setVisibility( m_DisplayMode >= DisplayMode.FullScreen ? VISIBLE : GONE);
        requestLayout();
    }

    protected void updateProgressControl() {
        boolean showProgress = false;
        SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
        // The first matching case decides: below FullScreen never, without the move player while
        // data is neither ready nor failed, with no surface holder always.
        if ( m_DisplayMode < DisplayMode.FullScreen ) {
            showProgress = false;
        } else if (!App.movePlayerEnabled) {
            // Without the move player the spinner tracks data loading alone.
            showProgress = !SherbetData.getInstance().isReady() && !SherbetData.getInstance().isFailed();
        } else if ( !m_PlayerFrame.hasSurfaceHolder() ) {
            showProgress = true;
        } else if ( sherbetPlayer.isStarted() || sherbetPlayer.isRemoteStarted() ) {
            if ( sherbetPlayer.isRemoteConnecting() ) {
                showProgress = true;
            } else if (sherbetPlayer.isRemoteConnected() ) {
                showProgress = false;
            } else if ( sherbetPlayer.isHeartbeatStatusFailed() ) {
                showProgress = false;
            } else if ( sherbetPlayer.isParentalStatusFailed() ) {
                showProgress = false;
            } else if ( sherbetPlayer.isStarted() ) {
                boolean isStreaming = sherbetPlayer.isStreaming();
                boolean isPlaying = sherbetPlayer.getPlayStatus() == 2;
                boolean isPlayStatusStarting = sherbetPlayer.isPlayStatusStarting();
                boolean isError = sherbetPlayer.isError();
                // A local player shows the spinner while it reports play status 2 without
                // streaming yet, or while starting, unless in error; and always while data is not
                // ready.
                if ( ((!isStreaming && isPlaying) || isPlayStatusStarting) && !isError ) {
                    showProgress = true;
                }
                if(!SherbetData.getInstance().isReady())
                    showProgress = true;
            }
        }
        showProgressBar(showProgress);
    }

    protected void enablePlayerFrameUI() {
        SherbetData sherbetData = SherbetData.getInstance();
        SherbetPlayerControl sherbetPlayer = SherbetPlayerControl.getInstance();
        boolean isStreaming = sherbetPlayer != null && sherbetPlayer.isStreaming();
        boolean canSeek = sherbetPlayer != null && sherbetPlayer.canSeekContentItem();

        // Taps are allowed from FullScreen upward once data is ready.
        m_PlayerFrame.setTapEnabled( sherbetData.isReady() && DisplayMode.FullScreen <= m_DisplayMode );
        // Swiping to seek is allowed only in FullScreen while streaming content that can be sought
        // and data is ready.
        m_PlayerFrame.setSwipeEnabled( !sherbetData.isReady() || !isStreaming || !canSeek || m_DisplayMode != DisplayMode.FullScreen ? false : true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("NewApi")
    protected void updateSystemStatusBarVisibility() {
        // Before Honeycomb this call is unavailable, so nothing happens; otherwise the status bar
        // is hidden only in FullScreen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            boolean showStatusBar = m_DisplayMode != DisplayMode.FullScreen;
            setSystemUiVisibility(!showStatusBar ? View.STATUS_BAR_HIDDEN : View.STATUS_BAR_VISIBLE);
        }
    }

    // Measure/Layout
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with spec 0 (UNSPECIFIED), so each reports its natural size;
        // onLayout and getLayoutParamsOfControl later decide their real frames.
        View[] controls = new View[] { m_StartupPanel, m_ProgressBar, m_PlayerFrame, m_TabBar, m_HeadingBar, m_PlayerProgressBar, m_PlayerControlBar, m_PlayerStatusBar, m_ContentPanelStack, m_PlayerStatusPanel };
        for ( View control : controls ) {
            if ( control != null ) {
                control.measure(0, 0);
            }
        }
        if(m_PlayerThumbnailPanel != null)
        {
            // The seek thumbnail is limited to half the width and half the height given to the
            // frame.
            m_PlayerThumbnailPanel.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)/2, MeasureSpec.AT_MOST)
                    , MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec)/2, MeasureSpec.AT_MOST));
        }

        // The frame claims the whole screen size from Screen, whatever the parent offered.
        int w = Screen.width();
        int h = Screen.height();
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The startup panel, the error bar and the player frame are laid out even during the
        // content animation; the remaining bars and the stack are not, because ContentAnimation
        // lays them out on each frame.
        if ( m_StartupPanel != null ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_StartupPanel, l, t, r, b, null);
            m_StartupPanel.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
        }
        if ( m_ErrorBar.getVisibility() == VISIBLE ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_ErrorBar, l, t, r, b, null);
            m_ErrorBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            if ( m_ErrorBar.detail() != null && m_ErrorBar.detail().getVisibility() == VISIBLE ) {
                layoutParam = getLayoutParamsOfControl(m_ErrorBar, l, t, r, b, m_ErrorBar.detail());
                m_ErrorBar.detail().layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
        }
        if ( !m_AnimatingContent ) {
            if ( m_TabBar != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_TabBar, l, t, r, b, null);
                m_TabBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
            if ( m_HeadingBar != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_HeadingBar, l, t, r, b, null);
                m_HeadingBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
        }
        if ( m_PlayerFrame != null ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerFrame, l, t, r, b, null);
            m_PlayerFrame.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
        }
        if ( !m_AnimatingContent ) {
            if ( m_PlayerProgressBar != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerProgressBar, l, t, r, b, null);
                m_PlayerProgressBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
            if ( m_PlayerControlBar != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerControlBar, l, t, r, b, null);
                m_PlayerControlBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
            if ( m_PlayerStatusBar != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerStatusBar, l, t, r, b, null);
                m_PlayerStatusBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
            if ( m_ContentPanelStack != null ) {
                LayoutParam layoutParam = getLayoutParamsOfControl(m_ContentPanelStack, l, t, r, b, null);
                m_ContentPanelStack.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
            }
        }
        if ( m_ProgressBar != null ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_ProgressBar, l, t, r, b, null);
            m_ProgressBar.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
        }
        // The thumbnail frame spans the whole area, so its right and bottom are the width and
        // height; outside a swipe it sits above the player bars, during one it follows the finger.
        if( m_PlayerThumbnailPanel != null){
            LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerThumbnailPanel, l, t, r, b, null);
            int w, h;
            w = layoutParam.getR();
            h = layoutParam.getB();
            if(m_SwipeMode == SwipeModeUnknown)
                layoutProgressPlayerThumbnailPanel(w, h);
            else
                layoutSwipePlayerThumbnailPanel(w, h);
        }
        if ( m_PlayerStatusLayer != null ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerStatusLayer, l, t, r, b, null);
            m_PlayerStatusLayer.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
        }
        if ( m_PlayerStatusPanel != null ) {
            LayoutParam layoutParam = getLayoutParamsOfControl(m_PlayerStatusPanel, l, t, r, b, null);
            m_PlayerStatusPanel.layout(layoutParam.getL(), layoutParam.getT(), layoutParam.getR(), layoutParam.getB());
        }
        // Popup windows are repositioned only when no animation is running.
        if ( !m_AnimatingContent ) {
            layoutRemotePlayersPopup();
            layoutPopupPanel();
        }
    }

    private LayoutParam getLayoutParamsOfControl(View control, int l, int t, int r, int b, Object param){
        // One pass derives every child's frame from the same running values; each child returns as
        // soon as it is matched, so later sections rely on values computed for earlier ones, and
        // an unmatched child gets an empty rect.
        int w = r - l;
        int h = b - t;

        LayoutParam retvalue = null;

        // Devices for which Screen reports a bottom system bar lose its height from the usable
        // area.
        if ( Screen.isKindleFire() ) {
            h -= Screen.kindleFireBottomBarHeight();
        }

        // The startup panel covers the whole usable area.
        if (m_StartupPanel != null && control == m_StartupPanel) {

            retvalue = new LayoutParam(0, 0, w, h) ;

        } else {
            boolean isDisplayContentPanel = (m_DisplayMode == DisplayMode.ContentPanel);
            boolean isPortraitMode = (m_Orientation == Configuration.ORIENTATION_PORTRAIT);
            boolean isLandscapeMode = (m_Orientation == Configuration.ORIENTATION_LANDSCAPE);
            boolean isTabletDisplay = Screen.isTablet();
            boolean isPhoneDisplay = Screen.isPhone();

            // Content width: scaled only for tablets in landscape
            int wContent = w;
            // Only tablets in landscape use the narrower width, for example 750 px of a 1280 px
            // frame.
            int subWidth = contentScaledWidth(w);
            if ( isTabletDisplay && isLandscapeMode ) {
                wContent = subWidth;
            }

            // Player
            int wPlayer = w;
            // Default player size is the whole area; it is reduced below depending on device kind,
            // content panel and orientation.
            int hPlayer = h;

            // A phone in content panel mode gives the player 0 by 0, leaving the screen to the
            // content panel.
            if ( isPhoneDisplay && isDisplayContentPanel ) {
                hPlayer = 0;
                wPlayer = hPlayer;
            } else if ( isTabletDisplay && isDisplayContentPanel) {
                // Tablet in content panel: portrait gives the player the content width, landscape
                // the width left beside the content, for example 1280 − 750 = 530 px wide and 298
                // px high.
                if ( isPortraitMode ) {
                    wPlayer = wContent;
                    hPlayer = (int) ((float) wPlayer / playerRatioFactor);
                } else {
                    wPlayer = w - wContent;
                    hPlayer = (int) ((float) wPlayer / playerRatioFactor);
                }
            } else {
                // Outside the content panel, portrait limits the player to 16:9 of the full width,
                // for example 800 px wide and 450 px high; landscape keeps the full area.
                if ( isPortraitMode ) {
                    hPlayer = (int) ((float) wPlayer / playerRatioFactor);
                }
            }

            // ErrorBar
            int errorBarHeight = 0;
            // A visible error bar takes a 42 unit strip at the top and pushes everything else
            // down; its detail view fills the area below it.
            if ( m_ErrorBar.getVisibility() == VISIBLE ) {
                errorBarHeight = Screen.ddpY(42);
                if ( control == m_ErrorBar && param == null ) {
                    retvalue = new LayoutParam(0, 0, w, errorBarHeight);
                    return retvalue;
                } else if ( m_ErrorBar.detail() != null && m_ErrorBar.detail().getVisibility() == VISIBLE && control == m_ErrorBar && param != null ) {
                    retvalue = new LayoutParam(0, errorBarHeight, w, h - errorBarHeight);
                    return retvalue;
                }
            }

            // Tab Bar
            int tabBarHeight = 0;
            int wDefault = w;
            // The tab bar sits just under the error bar; on tablets in content panel mode it spans
            // only the player's width.
            if ( m_TabBar != null ) {
                if(isTabletDisplay && isDisplayContentPanel) {
                    wDefault = wPlayer;
                }
                tabBarHeight = Screen.ddpY(MainTabBar.ContentHeight());
                if ( control == m_TabBar ) {
                    retvalue = new LayoutParam(0, errorBarHeight, wDefault, errorBarHeight + tabBarHeight);
                    return retvalue;
                }
            }
            // From here on tabBarHeight is the total top offset of error and tab bars.
            tabBarHeight += errorBarHeight;

            // Heading Bar
            int xPlayer = 0;
            // The player is centred vertically by default; for example h 1280 and player height
            // 450 give a top of 415.
            int yPlayer = (h - hPlayer) / 2;
            int headingBarHeight = Screen.ddpY(MainHeadingBar.ContentHeight());
            // Adjust Heading bar
            if ( isPhoneDisplay && isLandscapeMode ) { // phone landscape mode
                // Phones in landscape have no heading bar.
                headingBarHeight = 0;
            } else if ( isTabletDisplay && isDisplayContentPanel && isPortraitMode ) {
                yPlayer = tabBarHeight + headingBarHeight;
            } else if ( isDisplayContentPanel || isPortraitMode ) {
                // In content panel or portrait the heading fills the gap between the top bars and
                // the centred player; for example a player top of 415 under a 100 px top offset
                // gives 315 px, and never below 0.
                headingBarHeight = Math.max(yPlayer - tabBarHeight, 0);
            }

            if ( m_HeadingBar != null && control == m_HeadingBar) {
                retvalue = new LayoutParam(xPlayer, tabBarHeight, xPlayer + wPlayer, tabBarHeight + headingBarHeight);
                return retvalue;
            }

            // Player
            if(m_PlayerFrame != null && control == m_PlayerFrame){
                retvalue = new LayoutParam(xPlayer, yPlayer, xPlayer + wPlayer, yPlayer + hPlayer);
                return retvalue;
            }

            // Player Bars
            int playerProgressH = 0;
            // Three arrangements follow: tablet content panel in portrait stacks the bars under
            // the player, landscape outside the content panel stacks them up from the bottom over
            // the video, and every other case places them just under the player.
            int playerStatusBarH = Screen.ddpY(MainPlayerStatusBar.ContentHeight());
            int playerControlBarH = Screen.ddpY(42);
            int currentH;

            if ( isTabletDisplay && isDisplayContentPanel && isPortraitMode ) {
                currentH = yPlayer + hPlayer;
                if ( m_PlayerProgressBar != null ) {
                    if (control == m_PlayerProgressBar)
                    {
                        retvalue = new LayoutParam(0, 0, 0, 0);
                        return retvalue;
                    }
                }
                if (m_PlayerControlBar != null) {
                    if (control == m_PlayerControlBar)
                    {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer,
                                currentH + playerControlBarH);
                        return retvalue;
                    }
                    currentH += playerControlBarH;
                }
                if (m_PlayerStatusBar != null) {
                    if (control == m_PlayerStatusBar) {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer,
                                currentH + playerStatusBarH);
                        return retvalue;
                    }
                    currentH += playerStatusBarH;
                }
            } else if ( !isDisplayContentPanel && !isPortraitMode ) {
                // From the bottom up: status bar, control bar, then a 36 unit progress bar.
                currentH = h;
                if ( m_PlayerStatusBar != null ) {
                    currentH -= playerStatusBarH;
                    if ( control == m_PlayerStatusBar ) {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer,
                                currentH + playerStatusBarH);
                        return retvalue;
                    }
                }
                if ( m_PlayerControlBar != null ) {
                    currentH -= playerControlBarH;
                    if ( control == m_PlayerControlBar ) {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer,
                                currentH + playerControlBarH);
                        return retvalue;
                    }
                }
                if ( m_PlayerProgressBar != null ) {
                    playerProgressH = Screen.ddpY(36);
                    currentH -= playerProgressH;
                    if ( control == m_PlayerProgressBar ) {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer,
                                currentH + playerProgressH);
                        return retvalue;
                    }
                }
            } else {
                // The progress bar is pulled up by its transparent top band so it overlaps the
                // bottom edge of the video; in content panel mode its height stays 0.
                currentH = yPlayer + hPlayer;
                if ( m_PlayerProgressBar != null ) {
                    if ( !isDisplayContentPanel ) {
                        playerProgressH = Screen.ddpY(36);
                        currentH -= m_PlayerProgressBar.transparentTopBandHeight(playerProgressH);
                    }
                    if (control == m_PlayerProgressBar)
                    {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer, currentH + playerProgressH);
                        return retvalue;
                    }
                    currentH += playerProgressH;
                }
                if (m_PlayerControlBar != null) {
                    // Phones in content panel mode give the control bar no height.
                    if (isPhoneDisplay && isDisplayContentPanel) {
                        playerControlBarH = 0;
                    }

                    if (control == m_PlayerControlBar)
                    {
                        retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer, currentH + playerControlBarH);
                        return retvalue;
                    }
                    currentH += playerControlBarH;
                }
                if (m_PlayerStatusBar != null) {
                    // On tablets in content panel mode the status bar fills whatever is left down
                    // to the bottom, never less than 0.
                    if (isDisplayContentPanel && isTabletDisplay) {
                        int playerStatusBarFillerHeight = h-currentH;
                        playerStatusBarFillerHeight = Math.max(playerStatusBarFillerHeight, 0);
                        if (control == m_PlayerStatusBar) {
                            retvalue = new LayoutParam(xPlayer, currentH, xPlayer + wPlayer, currentH+playerStatusBarFillerHeight);
                            return retvalue;
                        }
                    } else {
                        // Otherwise the status bar sits at the very bottom, spanning the full
                        // width on phones.
                        int playerStatusBarXPos = xPlayer;
                        int playerStatusBarYPos = h - playerStatusBarH;
                        int playerStatusBarWidth = wPlayer;
                        if (isPhoneDisplay) {
                            playerStatusBarXPos = 0;
                            playerStatusBarWidth = w;
                        }
                        if (control == m_PlayerStatusBar) {
                            retvalue = new LayoutParam(playerStatusBarXPos, playerStatusBarYPos, 0 + playerStatusBarWidth,
                                    playerStatusBarYPos + playerStatusBarH);
                            return retvalue;
                        }
                    }
                }
            }
            if(m_ContentPanelStack != null){
                // The frozen rect from showContentStack is kept only while the stack still has an
                // animation.
                if ( m_ContentPanelStackRect != null && m_ContentPanelStack.getAnimation() == null ) {
                    m_ContentPanelStackRect = null;
                }

                if (m_ContentPanelStackRect != null) {
                    if ( control == m_ContentPanelStack ) {
                        retvalue = new LayoutParam(m_ContentPanelStackRect.left,
                                                   m_ContentPanelStackRect.top,
                                                   m_ContentPanelStackRect.right,
                                                   m_ContentPanelStackRect.bottom);
                        return retvalue;
                    }
                } else {
                    int xContentPanelStack;
                    int yContentPanelStack;
                    int hContentPanelStack;
                    // Tablet portrait: the stack height is what remains after the fixed bars and
                    // the player's current height, anchored to the bottom; outside content panel
                    // mode it is moved down by its own height, off the bottom edge, ready to slide
                    // in.
                    if ( isTabletDisplay && isPortraitMode ) {
                        xContentPanelStack = 0;
                        hContentPanelStack = Math.max(h - Screen.ddpY(MainTabBar.ContentHeight())
                                - Screen.ddpY(MainHeadingBar.ContentHeight()) - m_PlayerFrame.getHeight()
                                - Screen.ddpY(MainPlayerStatusBar.ContentHeight()) - Screen.ddpY(42), 0);
                        yContentPanelStack = h - hContentPanelStack;
                        if ( !isDisplayContentPanel ) {
                            yContentPanelStack += hContentPanelStack;
                        }
                    } else {
                        // Otherwise the stack starts at the player's right edge in content panel
                        // mode and at the frame's right edge, off screen, when hidden; on phones
                        // the player width is 0, so the stack starts at the left.
                        xContentPanelStack = isDisplayContentPanel ? wPlayer : w;
                        yContentPanelStack = isTabletDisplay ? errorBarHeight : tabBarHeight;
                        // Tablets use the full height under the error bar; phones also leave out
                        // the top bars and the status bar.
                        hContentPanelStack = isTabletDisplay ? h - errorBarHeight : h - tabBarHeight - playerStatusBarH;
                    }
                    if ( control == m_ContentPanelStack ) {
                        retvalue = new LayoutParam(xContentPanelStack,
                                yContentPanelStack,
                                xContentPanelStack + wContent,
                                yContentPanelStack + hContentPanelStack);
                        return retvalue;
                    }
                }
            }

            //Progress View
            if(m_ProgressBar != null) {
                // The spinner is drawn at twice its natural size outside content panel mode and
                // centred on the player.
                m_ProgressBar.measure(0, 0);
                int widthProgressBar;
                int heightProgressBar;
                if (m_DisplayMode != DisplayMode.ContentPanel) {
                    widthProgressBar = 2 * m_ProgressBar.getMeasuredWidth();
                    heightProgressBar = 2 * m_ProgressBar.getMeasuredHeight();
                } else {
                    widthProgressBar = m_ProgressBar.getMeasuredWidth();
                    heightProgressBar = m_ProgressBar.getMeasuredHeight();
                }
                int xProgressBar = xPlayer;
                int yProgressBar = yPlayer;
                xProgressBar = xProgressBar + (wPlayer-widthProgressBar)/2;
                yProgressBar = yProgressBar + (hPlayer-heightProgressBar)/2;

                if ( control == m_ProgressBar ) {
                    retvalue = new LayoutParam(xProgressBar,
                            yProgressBar,
                            xProgressBar + widthProgressBar,
                            yProgressBar + heightProgressBar);
                    return retvalue;
                }
            }

            //Thumbnail Panel
            if(m_PlayerThumbnailPanel != null) {
                // The thumbnail frame covers the whole area; its real position is set by the two
                // thumbnail layout methods.
                m_PlayerThumbnailPanel.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.AT_MOST)
                        , MeasureSpec.makeMeasureSpec(h / 2, MeasureSpec.AT_MOST));

                if ( control == m_PlayerThumbnailPanel ) {
                    retvalue = new LayoutParam(0,
                            0,
                            w,
                            h);
                    return retvalue;
                }

            }

            // The black status layer covers exactly the player, hiding the video behind a status
            // panel.
            if ( m_PlayerStatusLayer != null && control == m_PlayerStatusLayer ) {
                retvalue = new LayoutParam(xPlayer, yPlayer, xPlayer + wPlayer, yPlayer + hPlayer);
                return retvalue;
            }

            if ( m_PlayerStatusPanel != null  ) {
                // On tablets in landscape content panel mode the status panel fills the player's
                // rect with a 15 unit left gutter; otherwise it keeps its natural size, centred on
                // the player.
                boolean playerStatusPanelZoomed = isLandscapeMode && isDisplayContentPanel && isTabletDisplay;
                int wPlayerStatusPanel = playerStatusPanelZoomed ? wPlayer : m_PlayerStatusPanel.getMeasuredWidth();
                int hPlayerStatusPanel = playerStatusPanelZoomed ? hPlayer : m_PlayerStatusPanel.getMeasuredHeight();
                int playerStatusPanelGutter = 15;
                int xPlayerStatusPanel = playerStatusPanelZoomed ? Screen.ddpX(playerStatusPanelGutter) : xPlayer + (wPlayer - wPlayerStatusPanel) / 2;
                int yPlayerStatusPanel = yPlayer + (hPlayer - hPlayerStatusPanel) / 2;
                if ( control == m_PlayerStatusPanel ) {
                    retvalue = new LayoutParam(xPlayerStatusPanel, yPlayerStatusPanel, xPlayerStatusPanel+wPlayerStatusPanel,
                            yPlayerStatusPanel+hPlayerStatusPanel);
                    return retvalue;
                }
            }

            // Any child not matched above gets an empty frame.
            retvalue = new LayoutParam(0, 0, 0, 0);
            return retvalue;
        }
        return retvalue;
    }

    protected int contentScaledWidth(int w) {
        // The cap converts contentWidthMaxValue with Screen.ddpX; for example 1280 px gives 750
        // unless that conversion is smaller.
        return Math.min((int)((float) w * contentWidthFactor), Screen.ddpX(contentWidthMaxValue));
    }

    protected int playerBarHeight() {
        int playerBarHeight = 0;
        // Measured only in ControlBars; any other mode returns 0.
        if ( m_DisplayMode == DisplayMode.ControlBars ) {
            int ymax = getBottom();
            int ymin = ymax;
            if ( m_PlayerStatusBar != null && m_PlayerStatusBar.getHeight() > 0 && m_PlayerStatusBar.getVisibility() == VISIBLE ) {
                ymin = Math.min(ymin, m_PlayerStatusBar.getTop());
            }
            if ( m_PlayerControlBar != null && m_PlayerControlBar.getHeight() > 0 && m_PlayerControlBar.getVisibility() == VISIBLE ) {
                ymin = Math.min(ymin, m_PlayerControlBar.getTop());
            }
            if ( m_PlayerProgressBar != null && m_PlayerProgressBar.getHeight() > 0 && m_PlayerProgressBar.getVisibility() == VISIBLE ) {
                ymin = Math.min(ymin, m_PlayerProgressBar.getTop());
            }
            // Height from the frame bottom up to the highest visible, non-empty player bar; for
            // example a bottom of 1280 with bar tops 1180 and 1138 gives 142.
            playerBarHeight = Math.max(ymax - ymin, 0);
        }
        return playerBarHeight;
    }

    protected void layoutProgressPlayerThumbnailPanel(int w, int h){
        // The thumbnail is centred horizontally and sits above the player bars with a gap of a
        // fifth of its height; for example a 1280 by 720 area, a 400 by 225 panel and 142 px of
        // bars give x 440 and y 720 − 142 − 225 − 45 = 308.
        int playerBarHeight = playerBarHeight();
        int x = (w - m_PlayerThumbnailPanel.getMeasuredWidth()) / 2;
        int y = h - playerBarHeight - m_PlayerThumbnailPanel.getMeasuredHeight();
        y -= m_PlayerThumbnailPanel.getMeasuredHeight()/5;

        m_PlayerThumbnailPanel.layout(x, y, x+m_PlayerThumbnailPanel.getMeasuredWidth(),
                y+m_PlayerThumbnailPanel.getMeasuredHeight());
    }
    protected void layoutSwipePlayerThumbnailPanel(int w, int h){
        // Top bars and player bars count only in ControlBars; they set the vertical band the
        // thumbnail must stay inside.
        int tabBarHeight = 0;
        int playerBarHeight = 0;

        int yOffset = 0;
        int hAvail = h;

        if (m_DisplayMode == DisplayMode.ControlBars) {
            tabBarHeight = Screen.ddpY(MainTabBar.ContentHeight());
        }
        if (m_DisplayMode == DisplayMode.ControlBars) {
            playerBarHeight = playerBarHeight();
        }
        yOffset += tabBarHeight;
        hAvail = hAvail - tabBarHeight - playerBarHeight;

        int swipePanelW = m_PlayerThumbnailPanel.getMeasuredWidth();
        int swipePanelH = m_PlayerThumbnailPanel.getMeasuredHeight();
        int x = m_SwipeX;
        // The panel is centred on the finger but clamped so it never leaves the frame
        // horizontally.
        x = Math.max((swipePanelW / 2), x);
        x = Math.min(w - (swipePanelW / 2), x);
        x = x - (swipePanelW / 2);
        int y = m_SwipeY;

        // Placement preference: above the finger if it fits under the top bars, else below it if
        // it fits above the player bars, else beside it on the right, else on the left; if none
        // fits, its top stays at the finger.
        if ((yOffset < (m_SwipeY - swipePanelH - m_SwipeOffsetY))) {
            y = m_SwipeY - swipePanelH - m_SwipeOffsetY;
        } else if (((m_SwipeY + swipePanelH + m_SwipeOffsetY) < (yOffset + hAvail))) {
            // Below the finger by the vertical offset.
            y = m_SwipeY + m_SwipeOffsetY;
        } else if ((x + m_SwipeOffsetX + swipePanelW) < w) {
            // To the right and centred on the finger vertically.
            x = x + m_SwipeOffsetX;
            y = m_SwipeY - (swipePanelH / 2);
        } else if ((x - m_SwipeOffsetX - swipePanelW) > 0) {
            // To the left, likewise centred vertically.
            x = x - m_SwipeOffsetX;
            y = m_SwipeY - (swipePanelH / 2);
        }

        m_PlayerThumbnailPanel.layout(x, y, x+swipePanelW,
                y+swipePanelH);
    }

    /**
     * Ordered display modes; comparisons such as FullScreen < m_DisplayMode select ControlBars and
     * ContentPanel together.
     */
    public class DisplayMode {
        public static final int Unknown = 0;
        public static final int Startup = 1;
        public static final int FullScreen = 2;
        public static final int ControlBars = 3;
        public static final int ContentPanel = 4;
    }

    /**
     * Content modes, also used as the tab button view ids that onClickTabButton reads back.
     */
    public class ContentMode {
        public static final int Unknown = 0;
        public static final int Guide = 1;
        public static final int Watchlist = 2;
        public static final int OnDemand = 3;
        public static final int Search = 4;
        public static final int Settings = 5;
        public static final int ClosedCaptions = 6;
        public static final int RemotePlayers = 7;
    }

    /**
     * Option menu item ids, created by createOptionsMenu and switched on by
     * processOptionsMenuItem.
     */
    public class MenuCommands {
        public static final int Unknown = 0;
        public static final int Guide = 1;
        public static final int Watchlist = 2;
        public static final int OnDemand = 3;
        public static final int Search = 4;
        public static final int Settings = 5;
        public static final int Logout = 6;
        public static final int LoginLurker =7;
    }

    /**
     * Swipe state: Unknown when no swipe is active, Forward when it began in the left half,
     * Backward when it began in the right half.
     */
    protected static final int SwipeModeUnknown = 0;
    protected static final int SwipeModeForward = 1;
    protected static final int SwipeModeBackward = 2;

    public void checkDevices() {
        // Looks up this device in the loaded device list by its UUID.
        SherbetData data = SherbetData.getInstance();
        Device device = null;

        if (data != null) {
            device = data.getDevices().find(data.GetUUID());
        }

        boolean isLurker = data != null && data.isLurkerUser();
        boolean isDevicesUpdating = data.getDevices().updating();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        boolean isHeartbeatInitialized = player != null && player.isHeartbeatStatusInitialized();
        // The logout runs only for a non-lurker user after the heartbeat is initialized, while the
        // list is not updating, and for a device that was found and is inactive.
        boolean isDeactivatedDevice = !isLurker && isHeartbeatInitialized && !isDevicesUpdating && device != null && !device.active();
        if (isDeactivatedDevice) {
            m_ErrorBar.showError("This device has been deactivated. You will be logged out momentarily.");
            // The error stays visible for 5000 ms before logout runs on the UI thread.
            Utils.scheduleOnce(new TimerTask() {
                @Override
                public void run() {
                    Utils.runOnUiThread(MainFrame.this, new Runnable() {
                        @Override
                        public void run() {
                            MainFrame.this.logout();
                        }
                    });
                }
            }, 5000);
        }
    }

    public void layoutRemotePlayersPopup() {
        // Recomputes size and centring whenever the frame is laid out.
        if ( m_RemotePlayersPanel != null ) {
            Rect popupLocation = getRemotePlayersPopupLocation();
            m_RemotePlayersPanel.update(popupLocation.left, popupLocation.top, popupLocation.width(), popupLocation.height());
        }
    }

    protected Rect getRemotePlayersPopupLocation() {
        // Without a popup the result is a centred 75 by 200 rect.
        int w = 75;
        int h = 200;
        if ( m_RemotePlayersPanel != null ) {
            final View control = m_RemotePlayersPanel.getContentView();
            // The width is exactly max(350, a quarter of the screen) and the height at most two
            // thirds; for example a 1280 px wide screen gives 350 and a 2560 px one gives 640.
            int defaultWidth = Math.max(350, Screen.width()/4);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(defaultWidth, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Screen.height() * 2 / 3, View.MeasureSpec.AT_MOST);
            control.measure(widthMeasureSpec, heightMeasureSpec);
            w = control.getMeasuredWidth();
            h = control.getMeasuredHeight();
            m_RemotePlayersPanel.setWidth(w);
            m_RemotePlayersPanel.setHeight(h);
        }
        // The rect is centred on the screen and clamped so it never starts above or left of the
        // origin.
        int x = Math.max(0, (Screen.width() - w)/2);
        int y = Math.max(0, (Screen.height() - h)/2);
        return  new Rect(x, y, x + w, y + h);
    }

    protected boolean isRemotePlayersPanelVisible() {
        // A non-null field means a popup is showing.
        return m_RemotePlayersPanel != null;
    }

    public void removeRemotePlayersPanel() {
        // Also leaves the RemotePlayers content mode if that is the current one.
        showRemotePlayersPanel(false);
        if ( m_ContentMode == ContentMode.RemotePlayers ) {
            setContentMode(ContentMode.Unknown);
        }
    }

    public void showRemotePlayersPanel(boolean show) {
        // Showing only acts when no popup exists; hiding always clears the field.
        if ( show && m_RemotePlayersPanel == null ) {
            SherbetData sherbetData = SherbetData.getInstance();
            Remote remote = sherbetData.getRemote();

            // With a deep link pending and exactly one remote player, of the one player type
            // checked here, playback is handed to that player and the app exits instead of showing
            // a list.
            if (sherbetData.getDeeplinkUri() != null && remote.players().size() == 1 && remote.players().get(0).getType() == Remote.Player.Type.Samsung )
            {
                Remote.Player player = remote.players().get(0);
                SherbetPlayerControl player_remote = SherbetPlayerControl.getInstance();
                if (player_remote != null)
                {
                    // A player with an id is pushed to and disconnected at once and the app exits;
                    // one without an id is started first, and the exit happens in its started
                    // callback after the local player stops.
                    if (player.getId() != null) {
                        player_remote.remotePlayPush(player);
                        player_remote.remotePlayDisconnect();
                        MainActivity.getInstance().exit(false);
                    } else {
                        remote.addListener(new Remote.Listener() {
                            @Override
                            public void onStarted(boolean start) {
                                Log.d("N-Screen", "Stopping player");
                                SherbetPlayerControl.getInstance().stop();

                                MainActivity.getInstance().exit(true);
                            }
                        });
                        remote.startNoWait(player);
                    }
                }
            } else {
                // Otherwise the list is shown: as a centred popup on tablets and as a pushed
                // content panel on phones.
                RemotePlayersPanel control = new RemotePlayersPanel(getContext());
                if (Screen.isTablet()) {
                    m_RemotePlayersPanel = new PopupWindow(getContext());
                    m_RemotePlayersPanel.setTouchable(true);
                    m_RemotePlayersPanel.setFocusable(true);
                    m_RemotePlayersPanel.setOutsideTouchable(false);
                    m_RemotePlayersPanel.setBackgroundDrawable(control.getBackground());
                    m_RemotePlayersPanel.setContentView(control);
                    // Dismissing by any route clears the field, so the next show creates a new
                    // popup.
                    m_RemotePlayersPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            m_RemotePlayersPanel = null;
                        }
                    });
                    Rect popupLocation = getRemotePlayersPopupLocation();
                    m_RemotePlayersPanel.showAtLocation(this, Gravity.NO_GRAVITY, popupLocation.left, popupLocation.top);
                } else {
                    // On phones the list is a content panel under the RemotePlayers mode.
                    pushContentPanel(new ContentHolderPanel(getContext(), control), ContentMode.RemotePlayers);
                }
            }
        } else if ( !show ) {
            // Dismiss first, since the dismiss listener nulls the field too.
            if ( m_RemotePlayersPanel != null ) {
                m_RemotePlayersPanel.dismiss();
            }
            m_RemotePlayersPanel = null;
        }
    }

    @SuppressWarnings("deprecation")
    protected void showPanel(ViewGroup content, boolean modal, boolean scroll) {
        // Padding is 32 units on tablets and 10 on phones, applied to the content before it is
        // wrapped.
        int padding = Screen.isTablet() ? 32 : 10;
        content.setPadding(Screen.ddpX(padding), Screen.ddpY(padding), Screen.ddpX(padding), Screen.ddpY(padding));
        // Tablets show a centred popup that replaces any earlier one and switches to ControlBars;
        // a modal popup ignores outside touches.
        if ( Screen.isTablet() ) {
            PopupPanel pushContentPanel = new PopupPanel(getContext(), content);
            if ( modal ) {
                pushContentPanel.setOutsideTouchable(false);
            }
            pushContentPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    m_PopupPanel = null;
                }
            });
            pushContentPanel.setContentView(content);
            // Replacing the field after the old popup's dismiss means the old listener's null is
            // overwritten by the new popup.
            if ( m_PopupPanel != null ) {
                m_PopupPanel.dismiss();
            }
            m_PopupPanel = pushContentPanel;
            Point popupLocation = getPopupPanelLocation();
            pushContentPanel.showAtLocation(this, Gravity.NO_GRAVITY, popupLocation.x, popupLocation.y);
            // Showing a popup moves the frame into the control bars view.
            setDisplayMode(DisplayMode.ControlBars);

        } else {
            // Phones push the content as a content panel; the scroll flag is used only here.
            pushContentPanel(new ContentHolderPanel(getContext(), content, scroll));
        }
    }

    protected void hidePanel(View content) {
        // Any popup is dismissed; on phones the matching content panel is popped as well.
        if ( m_PopupPanel != null ) {
            m_PopupPanel.dismiss();
            m_PopupPanel = null;
        }
        // With a given view, the stack is searched from the top for the holder wrapping it; with
        // none, only a holder on top is popped.
        if ( Screen.isPhone() ) {
            ContentPanel contentPanel;
            ContentHolderPanel contentHolderPanel;
            View contentView;
            if ( content != null ) {
                // Searching from the top pops the most recent wrapper of that view, and only one.
                for ( int panelIndex = m_ContentPanelStack.getPanelCount() - 1; panelIndex >= 0; --panelIndex ) {
                    contentPanel = m_ContentPanelStack.getPanel(panelIndex);
                    contentHolderPanel = contentPanel != null && contentPanel instanceof ContentHolderPanel ? (ContentHolderPanel)contentPanel : null;
                    contentView = contentHolderPanel != null ? contentHolderPanel.getContentView() : null;
                    if ( contentView != null && contentView == content ) {
                        m_ContentPanelStack.pop(contentPanel);
                        break;
                    }
                }
            } else {
                // With no view, a non-holder top panel is left in place.
                contentPanel = m_ContentPanelStack.topPanel();
                if ( contentPanel != null && contentPanel instanceof ContentHolderPanel ) {
                    m_ContentPanelStack.pop();
                }
            }
        }
    }

    protected void hidePanel() {
        hidePanel(null);
    }

    protected void layoutPopupPanel() {
        // Keeps the popup centred at its current size, for example after rotation.
        if ( m_PopupPanel != null ) {
            int w = m_PopupPanel.getWidth();
            int h = m_PopupPanel.getHeight();
            int x = (getWidth() - w)/2;
            int y = (getHeight() - h)/2;
            m_PopupPanel.update(x, y, w, h);
        }
    }

    protected Point getPopupPanelLocation() {
        // Without a popup the location centres a 75 by 200 area.
        int w = 75;
        int h = 200;
        if ( m_PopupPanel != null ) {
            final View control = m_PopupPanel.getContentView();
            // Width is the frame width minus the content padding, at most half of the frame.
            int defaultWidth = Math.max(getWidth() - control.getPaddingLeft() - control.getPaddingRight(), 0);
            defaultWidth = Math.min(defaultWidth, getWidth()/2);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(defaultWidth, View.MeasureSpec.AT_MOST);

            // Height spec 0 leaves the height unspecified; both results are clamped to the frame
            // size.
            control.measure(widthMeasureSpec, 0);
            w = Math.min(getWidth(), control.getMeasuredWidth());
            h = Math.min(getHeight(), control.getMeasuredHeight());
            m_PopupPanel.setWidth(w);
            m_PopupPanel.setHeight(h);
        }
        int x = (getWidth() - w)/2;
        int y = (getHeight() - h)/2;
        return new Point(x, y);
    }

    public PlayerThumbnailPanel getPlayerThumbnailPanel() {
        return m_PlayerThumbnailPanel;
    }

    public PlayerThumbnailPanel showPlayerThumbnailPanel(boolean show) {
        // Created and brought to front on request; hiding removes it as a child, and the method
        // returns the panel or null.
        if ( show && m_PlayerThumbnailPanel == null ) {
            m_PlayerThumbnailPanel = new PlayerThumbnailPanel(getContext());
            addView(m_PlayerThumbnailPanel);
            m_PlayerThumbnailPanel.bringToFront();
            requestLayout();
        } else if ( !show && m_PlayerThumbnailPanel != null ) {
            removeView(m_PlayerThumbnailPanel);
            m_PlayerThumbnailPanel = null;
        }
        return m_PlayerThumbnailPanel;
    }

    protected void showProgressBar(boolean show) {
        // The spinner is created on demand, added on top of every child and removed entirely when
        // hidden; repeated calls with the same value do nothing.
        if ( show && m_ProgressBar == null ) {
            m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            addView(m_ProgressBar);
            m_ProgressBar.bringToFront();
            m_ProgressBar.setVisibility(VISIBLE);
            requestLayout();
        } else if ( !show && m_ProgressBar != null ) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    protected void setPlayerStatusPanel(ContentBar contentPanel) {
        // The old panel is deactivated and removed before the new one is set; null just removes
        // it.
        if ( m_PlayerStatusPanel != null ) {
            m_PlayerStatusPanel.deactivate();
            removeView(m_PlayerStatusPanel);
        }
        m_PlayerStatusPanel = contentPanel;
        if ( m_PlayerStatusPanel != null ) {
            m_PlayerStatusPanel.activate();
            // Shrunk when shown beside a content panel.
            m_PlayerStatusPanel.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            // Inserting just above the player frame keeps the panel under the bars; when panel and
            // layer are both new, the layer goes in at the same index and lands between the player
            // and the panel.
            int control_index = indexOfChild(m_PlayerFrame);
            addView(m_PlayerStatusPanel, control_index+1);
            requestLayout();
        }
        // The black layer exists exactly while a status panel does, covering the video behind it.
        if ( m_PlayerStatusPanel != null && m_PlayerStatusLayer == null ) {
            m_PlayerStatusLayer = new View(getContext());
            m_PlayerStatusLayer.setBackgroundColor(0xFF000000);
            int control_index = indexOfChild(m_PlayerFrame);
            addView(m_PlayerStatusLayer, control_index+1);
            requestLayout();
        } else if ( m_PlayerStatusPanel == null && m_PlayerStatusLayer != null ) {
            removeView(m_PlayerStatusLayer);
            m_PlayerStatusLayer = null;
        }
    }

    protected void updatePlayerStatusPanel() {
        updatePlayerHeartbeatStatusPanel();
        updatePlayerParentalStatusPanel();
    }
    
    protected PlayerHeartbeatPanel getPlayerHeartbeatStatusPanel() {
        PlayerHeartbeatPanel contentPanel = null;
        try {
            contentPanel = m_PlayerStatusPanel != null && m_PlayerStatusPanel instanceof PlayerHeartbeatPanel ? (PlayerHeartbeatPanel)m_PlayerStatusPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }

    protected void updatePlayerHeartbeatStatusPanel() {

        PlayerHeartbeatPanel contentPanel = getPlayerHeartbeatStatusPanel();

        // The heartbeat panel shows only when the heartbeat failed and the user is not a lurker;
        // an existing one is refreshed.
        boolean showHeartbeat = SherbetPlayerControl.getInstance().isHeartbeatStatusFailed() && !SherbetData.getInstance().isLurkerUser();

        if ( showHeartbeat && contentPanel == null ) {
            contentPanel = new PlayerHeartbeatPanel(getContext());
            setPlayerStatusPanel(contentPanel);
        } else if ( !showHeartbeat && contentPanel != null ) {
            contentPanel = null;
            setPlayerStatusPanel(contentPanel);
        }
        if ( contentPanel != null ) {
            contentPanel.update();
        }
    }
    protected PlayerParentalPanel getPlayerParentalStatusPanel() {
        PlayerParentalPanel contentPanel = null;
        try {
            contentPanel = m_PlayerStatusPanel != null && m_PlayerStatusPanel instanceof PlayerParentalPanel ? (PlayerParentalPanel)m_PlayerStatusPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }
    protected void updatePlayerParentalStatusPanel() {
        PlayerParentalPanel playerParentalPanel = getPlayerParentalStatusPanel();
        PlayerHeartbeatPanel playerHeartbeatPanel = getPlayerHeartbeatStatusPanel();
        boolean showParental = SherbetPlayerControl.getInstance().isParentalStatusFailed();
        // A heartbeat panel takes priority: the parental panel is created only when none is
        // showing, and its action opens settings at category 0.
        if (showParental && playerParentalPanel == null && playerHeartbeatPanel == null) {
            playerParentalPanel = new PlayerParentalPanel(getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSettings(0);
                }
            });
            setPlayerStatusPanel(playerParentalPanel);
        } else if (!showParental && playerParentalPanel != null) {
            playerParentalPanel = null;
            setPlayerStatusPanel(playerParentalPanel);
        }
        if (playerParentalPanel != null) {
            playerParentalPanel.update();
        }
    }

    public void exit(final boolean BKKEY) {
        // Playback stops first; then goBack(false) runs until it consumes nothing, which unwinds
        // the content panels and control bars without offering the exit dialog.
        SherbetPlayerControl.getInstance().stop();
        while ( goBack(false) ) {
        }
        // The activity exits 100 ms later on a timer thread, not the UI thread, passing the key
        // flag through.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.getInstance().exit(BKKEY);
            }
        }, 100);
    }

    private void MediaEnded() {
        // End of media: the finished item comes from the start parameters, or else the previous
        // item; single-item playback stops, and a channel with PlayingStatus.ALL keeps running.
        Log.d("Sherbet", "MainFrame: media has ended");
        SherbetData data = SherbetData.getInstance();
        ContentItem contentItem = null;
        
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        MovePlayerControl.PlayingStatus playingStatus = MovePlayerControl.PlayingStatus.SINGLE;
        if ( player.getStartParams() != null ) {
            contentItem = player.getStartParams().getContentSource();
            playingStatus = player.getStartParams().getPlayingStatus();
        } else if ( player.getPreviousContentItem() != null ) {
            contentItem = player.getPreviousContentItem();
        }

        // player is dereferenced above already, so its null check here never changes the outcome.
        if (playingStatus == MovePlayerControl.PlayingStatus.SINGLE && player != null)
        {
            player.stop();
        }

        if (data != null) {
            // The finished item's resume entry is deleted so it starts from the beginning next
            // time.
            data.getResumes().delete(contentItem);

            // A single item played from a deep link ends by leaving the app.
            if(playingStatus == MovePlayerControl.PlayingStatus.SINGLE &&
                    data.getDeeplinkUri() != null) {
                exit(false);
                return;
            }
        }

        // Otherwise the finished item's detail panel opens.
        if(playingStatus == MovePlayerControl.PlayingStatus.SINGLE)
            setContentPanel(contentItem);

    }

    public void setContentPanel(ContentItem contentItem)
    {
        // Schedule items open under Guide, recordings under Watchlist and folder assets under
        // OnDemand; other types or a constructor failure open nothing.
        if ( contentItem != null ) {
            ContentPanel contentPanel = null;
            int contentMode = ContentMode.Unknown;
            try {
                if ( contentItem instanceof ScheduleItem ) {
                    contentPanel        = new ProgramDetailContentPanel(getContext(), (ScheduleItem) contentItem);
                    contentMode         = ContentMode.Guide;
                } else if ( contentItem instanceof Recording ) {
                    contentPanel        = new WatchlistRecordingDetailContentPanel(getContext(), (Recording) contentItem);
                    contentMode         = ContentMode.Watchlist;
                } else if ( contentItem instanceof FolderAsset ) {
                    // Watchlist play type picks the watchlist variant of the on-demand detail.
                    if(contentItem.playType() == ContentItem.PlayType.WATCHLIST){
                        contentPanel    = new WatchlistOnDemandDetailContentPanel(getContext(), (FolderAsset) contentItem);
                        contentMode     = ContentMode.OnDemand;
                    } else {
                        contentPanel    = new OnDemandDetailContentPanel(getContext(), (FolderAsset) contentItem);
                        contentMode     = ContentMode.OnDemand;
                    }
                }
            } catch ( Exception e ) {
            }
            if ( contentPanel != null ) {
                pushContentPanel(contentPanel, contentMode);
            }
        }
    }

    public void pushContentPanel(ContentPanel contentPanel, int contentMode) {
        // The same mode with a root panel pushes on top; otherwise the mode switches with this
        // panel as its root.
        if ( m_ContentMode == contentMode && m_ContentPanelStack.rootPanel() != null ) {
            m_ContentPanelStack.push(contentPanel);
        } else {
            setContentMode(contentMode, contentPanel);
        }
    }

    public void pushContentPanel(ContentPanel contentPanel) {
        // Without a root panel the panel becomes the root, which notifies the stack listener and
        // enters ContentPanel mode.
        if ( m_ContentPanelStack.rootPanel() != null ) {
            m_ContentPanelStack.push(contentPanel);
        } else {
            m_ContentPanelStack.initContentPanel(contentPanel);
        }
    }

    protected void updateDisplayMode() {
        // FullScreen and ContentPanel go to ControlBars, ControlBars goes to FullScreen, and
        // Unknown or Startup stay.
        switch ( m_DisplayMode ) {
            case DisplayMode.FullScreen:
                setDisplayMode(DisplayMode.ControlBars);
                break;
            case DisplayMode.ControlBars:
                setDisplayMode(DisplayMode.FullScreen);
                break;
            case DisplayMode.ContentPanel:
                setDisplayMode(DisplayMode.ControlBars);
                break;
        }
    }

    protected void setDisplayMode(int displayMode) {
        // Setting the current mode again does nothing.
        if ( m_DisplayMode != displayMode ) {
            boolean wasControlBar = m_DisplayMode == DisplayMode.ControlBars || m_DisplayMode == DisplayMode.ContentPanel;
            boolean willBeControlBar = displayMode == DisplayMode.ControlBars || displayMode == DisplayMode.ContentPanel;
            boolean changedFullScreen = m_DisplayMode == DisplayMode.FullScreen || displayMode == DisplayMode.FullScreen;

            // Bars fade out before the mode changes and fade in after it, so a switch between
            // ControlBars and ContentPanel animates no bars.
            if ( wasControlBar && !willBeControlBar ) {
                showBars(false);
            }
            m_DisplayMode = displayMode;
            if ( !wasControlBar && willBeControlBar ) {
                showBars(true);
            }

            boolean showContentStack = m_DisplayMode == DisplayMode.ContentPanel;

            m_TabBar.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_HeadingBar.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_PlayerFrame.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_PlayerProgressBar.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_PlayerControlBar.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_PlayerStatusBar.setShrunk(m_DisplayMode == DisplayMode.ContentPanel);
            m_PlayerStatusBar.setResumed(m_DisplayMode == DisplayMode.ContentPanel);

            // Only transitions into or out of FullScreen affect the system status bar.
            if ( changedFullScreen ) {
                updateSystemStatusBarVisibility();
            }
            // The remote players popup belongs to ControlBars and is hidden in any other mode.
            if ( m_DisplayMode != DisplayMode.ControlBars ) {
                showRemotePlayersPanel(false);
            }
            // Leaving ContentPanel clears the content mode; setContentMode(Unknown) builds no
            // panel.
            if ( m_DisplayMode != DisplayMode.ContentPanel ) {
                setContentMode(ContentMode.Unknown);
            }
            // The content stack slides only between ControlBars and ContentPanel; changes
            // involving FullScreen rely on visibility alone.
            if ( !changedFullScreen ) {
                showContentStack(showContentStack);
            }

            updateContentViews();
            enablePlayerFrameUI();
        }
    }

    public void showExit() {
        // Confirmation dialog; Yes exits the activity 100 ms later on the UI thread and No just
        // closes it.
        String strMessage = String.format("Close %s?",  App.appTitle);

        AlertDialog logoutAlert = new AlertDialog.Builder(getContext()).create();
        logoutAlert.setTitle(App.appTitle);
        logoutAlert.setMessage(strMessage);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share one listener, which acts only on the positive button.
                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                    Utils.scheduleOnce(new TimerTask() {
                        @Override
                        public void run() {
                            Utils.runOnUiThread(MainFrame.this, new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.getInstance().exit(false);
                                }
                            });
                        }
                    }, 100);
                }
            }
        };
        logoutAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", listener);
        logoutAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", listener);
        logoutAlert.show();
    }

    public void showLogout() {
        // Only subscribers see the dialog; other users get nothing.
        SherbetData sherbetData = SherbetData.getInstance();
        if (sherbetData.isSubscriberUser()){
            String strMessage = "Sign Out / " + sherbetData.getUser().email() + "?";

            AlertDialog logoutAlert = new AlertDialog.Builder(getContext()).create();
            logoutAlert.setTitle(App.appTitle);
            logoutAlert.setMessage(strMessage);
            // The logout button stays underlined while the dialog is open and is reset on either
            // answer.
            if ( m_HeadingBar.m_LogoutButton != null ) {
                m_HeadingBar.m_LogoutButton.setTitleUnderline(true);
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( m_HeadingBar.m_LogoutButton != null ) {
                        m_HeadingBar.m_LogoutButton.setTitleUnderline(false);
                    }
                    if ( which == DialogInterface.BUTTON_POSITIVE ) {
                        Utils.scheduleOnce(new TimerTask() {
                            @Override
                            public void run() {
                                Utils.runOnUiThread(MainFrame.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        logout();
                                    }
                                });
                            }
                        }, 100);
                    }
                }
            };
            logoutAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", listener);
            logoutAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", listener);
            logoutAlert.show();
        }
    }

    public void showLoginLurker(){
        LurkerLoginContentPanel                     lurkerLoginContentPanel     = null;
        LurkerLoginContentPanel                     pushContentPanel            = null;
        LurkerLoginContentPanel.LurkerLoginAction   loginAction;

        // An open lurker login panel on top is reused instead of pushing a second one.
        if ( m_ContentPanelStack.topPanel() instanceof LurkerLoginContentPanel ) {
            lurkerLoginContentPanel = (LurkerLoginContentPanel) m_ContentPanelStack.topPanel();
        }
        // The action says whether the preview period is over and is applied to the new or reused
        // panel.
        loginAction = SherbetData.getInstance().getUserPreviewExpired() ?
                LurkerLoginContentPanel.LurkerLoginAction.PREVIEW_OVER :
                LurkerLoginContentPanel.LurkerLoginAction.DEFAULT;
        // if lurker login panel not opened, create a new instance
        if(lurkerLoginContentPanel == null){
            lurkerLoginContentPanel = new LurkerLoginContentPanel(getContext(), loginAction);
            pushContentPanel        = lurkerLoginContentPanel;
        }
        // A reused panel gets the action directly and is not pushed again.
        lurkerLoginContentPanel.m_LoginAction = loginAction;
        if ( pushContentPanel != null ) {
            pushContentPanel(pushContentPanel);
        }
    }

    public void performUserExpired(){
        SherbetPlayerControl controller = SherbetPlayerControl.getInstance();

        // Stops playback before asking the expired user to sign in.
        controller.stop();

        showLoginLurker();
    }

    public void showSettings() {
        // Toggles settings: tapping while settings is open closes it.
        setContentMode(m_ContentMode == ContentMode.Settings ? ContentMode.Unknown : ContentMode.Settings);
    }

    public void showSettings(int initialCategory) {
        // Opens settings at a given category; if Settings is already the mode, setContentMode
        // ignores this.
        setContentMode(ContentMode.Settings, new SettingsCategoryWrapperContentPanel(getContext(), initialCategory));
    }

    protected int getContentMode() {
        return m_ContentMode;
    }

    public void setContentMode(int contentMode) {
        setContentMode(contentMode, null);
    }

    protected void setContentMode(int contentMode, ContentPanel contentPanel) {
        // Same mode is ignored; the tab selection is updated before the panel is built.
        if ( m_ContentMode != contentMode ) {
            m_ContentMode = contentMode;
            updateContentModeSelectionUI();
            if ( contentPanel == null ) {
                switch ( contentMode ) {
                    case ContentMode.Guide:
                        contentPanel = new ChannelsContentPanel(getContext());
                        break;
                    case ContentMode.Watchlist:
                        contentPanel = new WatchlistCategoryWrapperContentPanel(getContext());
                        break;
                    case ContentMode.OnDemand:
                        contentPanel = new OnDemandContentPanel(getContext());
                        break;
                    case ContentMode.Search:
                        contentPanel = new SearchContentPanel(getContext());
                        break;
                    case ContentMode.Settings:
                        contentPanel = new SettingsCategoryWrapperContentPanel(getContext());
                        break;
                }
            }
            // With a panel the stack is initialized, whose listener enters ContentPanel mode; with
            // no panel (Unknown and the modes without a default panel) a ContentPanel view steps
            // back to ControlBars.
            if(contentPanel!=null){
                m_ContentPanelStack.initContentPanel(contentPanel);
            } else if ( m_DisplayMode == DisplayMode.ContentPanel ) {
                updateDisplayMode();
            }
        }
    }

    public void updateContentModeSelectionUI() {
        updateContentModeSelectionUI(m_ContentMode);
    }

    public void updateContentModeSelectionUI(int contentMode) {
        // Selects the matching tab and underlines the settings button only for Settings.
        m_TabBar.setSelectedTabButtonId(contentMode);
        if ( m_HeadingBar.m_SettingsButton != null ) {
            m_HeadingBar.m_SettingsButton.setTitleUnderline(contentMode == ContentMode.Settings);
        }
    }

    public ContentPanelStack contentPanelStack() {
        return m_ContentPanelStack;
    }

    protected void showBars(boolean show) {
        Animation barAnimation;
        // Each bar gets its own 500 ms alpha fade; visibility is set first so a fade-in is seen,
        // and the listener hides a bar at the end of a fade-out.
        View[] barViews = new View[] { m_TabBar, m_HeadingBar, m_PlayerProgressBar, m_PlayerControlBar, m_PlayerStatusBar };
        for ( View barView : barViews ) {
            barAnimation = new AlphaAnimation(!show ? 1f : 0f, !show ? 0f : 1f);
            barAnimation.setDuration(barAnimationTimeout);
            barAnimation.setInterpolator(new AccelerateInterpolator());
            barAnimation.setAnimationListener(new BarsAnimationListener(barView, show));
            barView.setVisibility(VISIBLE);
            barView.startAnimation(barAnimation);
        }
    }

    protected void showContentStack(boolean show) {
        // The stack slides from its current frame to the frame that getLayoutParamsOfControl gives
        // for the new mode; on tablets the tab, heading, control and status bars slide too.
        int contentLeft = getLeft();
        int contentTop = getTop();
        int contentRight = getRight();
        int contentBottom = getBottom();

        Animation animationTemp = null;
        AnimationSet animation = new AnimationSet(true);
        animation.setInterpolator(new AccelerateInterpolator());

        if(m_ContentPanelStack != null){
            LayoutParam params = getLayoutParamsOfControl(m_ContentPanelStack, contentLeft, contentTop, contentRight, contentBottom, null);
            animationTemp = new ContentAnimation(m_ContentPanelStack, params);
            animationTemp.setDuration(contentAnimationTimeout);
            animationTemp.setAnimationListener(new ContentAnimationListener(show));
            // Freezing the current frame keeps onLayout from snapping the stack while the
            // animation moves it.
            m_ContentPanelStackRect = new Rect(m_ContentPanelStack.getLeft(), m_ContentPanelStack.getTop(), m_ContentPanelStack.getRight(), m_ContentPanelStack.getBottom());
            m_ContentPanelStack.setAnimation(animationTemp);
            animation.addAnimation(animationTemp);
        }
        // Phone bars do not slide.
        if(m_TabBar != null && Screen.isTablet()){
            LayoutParam params = getLayoutParamsOfControl(m_TabBar, contentLeft, contentTop, contentRight, contentBottom, null);
            animationTemp = new ContentAnimation(m_TabBar, params);
            animationTemp.setDuration(contentAnimationTimeout);
            m_TabBar.setAnimation(animationTemp);
            animation.addAnimation(animationTemp);
        }
        if(m_HeadingBar != null && Screen.isTablet()){
            LayoutParam params = getLayoutParamsOfControl(m_HeadingBar, contentLeft, contentTop, contentRight, contentBottom, null);
            animationTemp = new ContentAnimation(m_HeadingBar, params);
            animationTemp.setDuration(contentAnimationTimeout);
            m_HeadingBar.setAnimation(animationTemp);
            animation.addAnimation(animationTemp);
        }
        if(m_PlayerControlBar != null && Screen.isTablet()){
            LayoutParam params = getLayoutParamsOfControl(m_PlayerControlBar, contentLeft, contentTop, contentRight, contentBottom, null);
            animationTemp = new ContentAnimation(m_PlayerControlBar, params);
            animationTemp.setDuration(contentAnimationTimeout);
            m_PlayerControlBar.setAnimation(animationTemp);
            animation.addAnimation(animationTemp);
        }
        if(m_PlayerStatusBar != null && Screen.isTablet()){
            LayoutParam params = getLayoutParamsOfControl(m_PlayerStatusBar, contentLeft, contentTop, contentRight, contentBottom, null);
            animationTemp = new ContentAnimation(m_PlayerStatusBar, params);
            animationTemp.setDuration(contentAnimationTimeout);
            m_PlayerStatusBar.setAnimation(animationTemp);
            animation.addAnimation(animationTemp);
        }
        // Layout of the animated children is suspended until finishContentAnimation clears this.
        m_AnimatingContent = true;
        animation.start();
    }

    protected void finishContentAnimation(boolean show) {
        // Runs once per slide: hiding tells the stack its panels are released, showing lays it out
        // again and tells it initialization finished, and every bar is told shrinking is over.
        m_AnimatingContent = false;
        if ( m_ContentPanelStack != null ) {
            m_ContentPanelStackRect = null;
            if ( !show ) {
                m_ContentPanelStack.didRelease();
            } else {
                int l = m_ContentPanelStack.getLeft();
                int t = m_ContentPanelStack.getTop();
                int w = m_ContentPanelStack.getWidth();
                int h = m_ContentPanelStack.getHeight();
                if ( Screen.isTablet() && m_Orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    t -= h;
                } else {
                    l -= w;
                }
                m_ContentPanelStack.layout(l, t, l + w, t + h);
                m_ContentPanelStack.didInit();
            }
            m_TabBar.onShrunkFinished();
            m_HeadingBar.onShrunkFinished();
            m_PlayerFrame.onShrunkFinished();
            m_PlayerProgressBar.onShrunkFinished();
            m_PlayerControlBar.onShrunkFinished();
            m_PlayerStatusBar.onShrunkFinished();
        }
        updateContentViews();
    }

    protected void SamsungAccountLoaded(){
        Log.d("Yosemite", "MainFrame: SamsungAccountLoaded");
        // Only at status 100: streaming stops and the account link is checked.
        if(SherbetData.getInstance().getStatus() == 100) {
            SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            if(player.isStreaming())
                player.stop();
            CheckAccountLinking();
        }
    }

    protected void CheckAccountLinking(){
        SherbetData data = SherbetData.getInstance();

        // Equal linked ids: status 8 or 6 when a VOD entitlement is pending (8 when the MOP flag
        // is set), else the data layer's check runs; no linked id gives 5, and a different one
        // gives 11.
        String samsungId = data.getSamsungId();

        if(samsungId.equals(data.getUser().linkedId())){

            if(data.getPlayVodEntitlement()!=null){
                if(data.getHasMOP())
                    data.setStatus(8);
                else
                    data.setStatus(6);
            } else {
                data.CheckCheckListener();
            }
        } else if(data.getUser().linkedId() == null || data.getUser().linkedId().length() == 0){
            data.setStatus(5);
        } else {
            data.setStatus(11);
        }
    }

    /**
     * Hides its bar at the end of a fade-out; a fade-in leaves visibility as set in showBars.
     */
    protected class BarsAnimationListener implements Animation.AnimationListener {
        protected View m_Bar;
        protected boolean m_Show;

        public BarsAnimationListener(View bar, boolean show) {
            m_Bar = bar;
            m_Show = show;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if ( m_Bar != null && !m_Show ) {
                m_Bar.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Schedules finishContentAnimation once per listener after a 1 ms timer, then on the UI
     * thread, so repeated end callbacks do not finish twice.
     */
    protected class ContentAnimationListener implements Animation.AnimationListener {
        protected boolean m_Show;
        protected Timer m_EndTimer = null;

        public ContentAnimationListener(boolean show) {
            m_Show = show;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if ( m_EndTimer == null ) {
                m_EndTimer = new Timer();
                m_EndTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The one-shot timer is cancelled from its own task so its thread can end.
                        m_EndTimer.cancel();
                        Utils.runOnUiThread(MainFrame.this, new Runnable() {
                            @Override
                            public void run() {
                                finishContentAnimation(m_Show);
                            }
                        });
                    }
                }, 1);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Moves a view's four edges linearly from where they were on the first frame to the target
     * frame; the first call only records the start and no layout happens then.
     */
    protected class ContentAnimation extends Animation {

        private int scaleR;
        private int scaleB;
        private int scaleL;
        private int scaleT;
        private LayoutParam oldLayout;
        protected LayoutParam newLayout;
        protected ViewGroup view;
        /**
         * Counts applyTransformation calls; 0 marks the first frame, where the start frame is
         * recorded.
         */
        private int counter = 0;
        /**
         * True when the target is smaller: decided by the right edge when it changes, otherwise by
         * the bottom edge, and false when neither changes.
         */
        private boolean shrunking;

        public ContentAnimation(ViewGroup view, LayoutParam layout) {
            this.view = view;
            newLayout = layout;
            setShrunking();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Heading and player bars start in the opposite shrink state and flip to the target
            // state past half time; animating is cleared at time 1.
            if(view instanceof MainHeadingBar){

                MainHeadingBar headingBar = (MainHeadingBar)view;

                if(counter == 0){
                    oldLayout = new LayoutParam(headingBar.getLeft(), headingBar.getTop(), headingBar.getRight(), headingBar.getBottom());
                    analyseScale(newLayout, oldLayout);
                    headingBar.setAnimating(true);
                    headingBar.setShrunk(!shrunking);
                }
                else {
                    if(interpolatedTime == 1)
                        headingBar.setAnimating(false);

                    if(interpolatedTime > 0.5f)
                        headingBar.setShrunk(shrunking);

                    LayoutParam currentLayoutParam = analyseCurrentLayout(interpolatedTime);
                    headingBar.layout(currentLayoutParam.getL(),currentLayoutParam.getT(),
                            currentLayoutParam.getR(),currentLayoutParam.getB());
                }
                counter++;
            }
            else if(view instanceof PlayerFrame){

                PlayerFrame playerFrame = (PlayerFrame)view;

                if(counter == 0){
                    oldLayout = new LayoutParam(playerFrame.getLeft(), playerFrame.getTop(), playerFrame.getRight(), playerFrame.getBottom());
                    analyseScale(newLayout, oldLayout);
                }
                else {
                    LayoutParam currentLayoutParam = analyseCurrentLayout(interpolatedTime);
                    playerFrame.layout(currentLayoutParam.getL(),currentLayoutParam.getT(),
                            currentLayoutParam.getR(),currentLayoutParam.getB());
                }
                counter++;
            }
            else if(view instanceof MainPlayerBar){

                MainPlayerBar playerBar = (MainPlayerBar)view;

                if(counter == 0){
                    oldLayout = new LayoutParam(playerBar.getLeft(), playerBar.getTop(), playerBar.getRight(), playerBar.getBottom());
                    analyseScale(newLayout, oldLayout);
                    playerBar.setAnimating(true);
                    playerBar.setShrunk(!shrunking);
                }
                else {
                    if(interpolatedTime == 1)
                        playerBar.setAnimating(false);

                    if(interpolatedTime > 0.5f)
                        playerBar.setShrunk(shrunking);

                    LayoutParam currentLayoutParam = analyseCurrentLayout(interpolatedTime);
                    playerBar.layout(currentLayoutParam.getL(),currentLayoutParam.getT(),
                            currentLayoutParam.getR(),currentLayoutParam.getB());
                }
                counter++;
            }
            else if(view instanceof ContentPanelStack){
                ContentPanelStack panelStack = (ContentPanelStack)view;

                if(counter == 0){
                    oldLayout = new LayoutParam(panelStack.getLeft(), panelStack.getTop(), panelStack.getRight(), panelStack.getBottom());
                    analyseScale(newLayout, oldLayout);
                }
                else {
                    LayoutParam currentLayoutParam = analyseCurrentLayout(interpolatedTime);
                    panelStack.layout(currentLayoutParam.getL(),currentLayoutParam.getT(),
                            currentLayoutParam.getR(),currentLayoutParam.getB());
                }
                counter++;
            }
            else if(view instanceof MainTabBar){
                MainTabBar tabBar = (MainTabBar)view;

                if(counter == 0){
                    oldLayout = new LayoutParam(tabBar.getLeft(), tabBar.getTop(), tabBar.getRight(), tabBar.getBottom());
                    analyseScale(newLayout, oldLayout);
                }
                else {
                    LayoutParam currentLayoutParam = analyseCurrentLayout(interpolatedTime);
                    tabBar.layout(currentLayoutParam.getL(),currentLayoutParam.getT(),
                            currentLayoutParam.getR(),currentLayoutParam.getB());
                }
                counter++;
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        private void setShrunking(){
            // A target that changes neither the right nor the bottom edge leaves the flag false.
            if(newLayout.getR() != view.getRight()){
                shrunking = newLayout.getR() < view.getRight();
            }
            else if(newLayout.getB() != view.getBottom()){
                shrunking = newLayout.getB() < view.getBottom();
            }
        }

        private void analyseScale(LayoutParam newLayout, LayoutParam oldLayout){
            // Stores how far each edge has to move, as an absolute distance; the direction is
            // decided later in analyseCurrentLayout.
            scaleL = Math.abs(newLayout.getL() - oldLayout.getL());
            scaleT = Math.abs(newLayout.getT() - oldLayout.getT());
            scaleR = Math.abs(newLayout.getR() - oldLayout.getR());
            scaleB = Math.abs(newLayout.getB() - oldLayout.getB());
        }
        private LayoutParam analyseCurrentLayout(float interpolatedTime){
            int l, t, r, b;
            // Each edge moves toward its target by distance × time; for example a left edge going
            // from 1280 to 530 moves 750 px and is at (int)(1280 − 375) = 905 at time 0.5.
            if(scaleL != 0)
                l = oldLayout.getL() > newLayout.getL() ? (int)(oldLayout.getL() - (scaleL * interpolatedTime)) :
                        (int)(oldLayout.getL() + (scaleL * interpolatedTime));
            else
                l = oldLayout.getL();

            if(scaleT != 0)
                t = oldLayout.getT() > newLayout.getT() ? (int)(oldLayout.getT() - (scaleT * interpolatedTime)) :
                        (int)(oldLayout.getT() + (scaleT * interpolatedTime));
            else
                t = oldLayout.getT();

            if(scaleR != 0)
                r = oldLayout.getR() > newLayout.getR() ? (int)(oldLayout.getR() - (scaleR * interpolatedTime)) :
                        (int)(oldLayout.getR() + (scaleR * interpolatedTime));
            else
                r = oldLayout.getR();

            if(scaleB != 0)
                b = oldLayout.getB() > newLayout.getB() ? (int)(oldLayout.getB() - (scaleB * interpolatedTime)) :
                        (int)(oldLayout.getB() + (scaleB * interpolatedTime));
            else
                b = oldLayout.getB();
            return new LayoutParam(l, t, r, b);
        }
    }

    public boolean getShowSplash()
    {
        // The splash is due unless the last saved user type is Subscriber or Preview; a missing or
        // unknown value counts as Unknown, so the splash shows.
        SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SherbetData.UserType lastUserType = SherbetData.UserType.Unknown;
        try {
            lastUserType = SherbetData.UserType.valueOf(localPrefs.getString("user_type", ""));
        } catch (Exception e) {
        }
        // Lurkers and first launches both see the splash.
        return (lastUserType != SherbetData.UserType.Subscriber && lastUserType != SherbetData.UserType.Preview);
    }

    public boolean isSplashShown()
    {
        return !m_ShowSplash;
    }
    public void setSplashShown()
    {
        m_ShowSplash = false;
    }

    public void setUserLoginAction(Startup.ActionType actionType)
    {
        // Maps the splash action to a login user type; any other action leaves the previous type.
        switch (actionType)
        {
            case SIGNIN:
                m_LoginUserType = SherbetData.UserType.Subscriber;
                break;
            case PREVIEW:
                m_LoginUserType = SherbetData.UserType.Preview;
                break;
            case BROWSE:
                m_LoginUserType = SherbetData.UserType.Lurker;
                break;
        }
        // The previous login is cleared and any status past 51 goes back to 51, so
        // startupSherbetData runs the login stage again with the new choice.
        SherbetData.getInstance().clearLogin();
        if ( 51 < SherbetData.getInstance().getStatus() ) {
            SherbetData.getInstance().initStatus(51);
        }
    }

    // Startup Panel
    protected void setStartupPanel(ContentBar contentPanel) {
        // Replacing deactivates and removes the old panel; a new panel forces Startup display mode
        // directly, without setDisplayMode, while null leaves the display mode unchanged.
        if (m_StartupPanel != null) {
            m_StartupPanel.deactivate();
            removeView(m_StartupPanel);
        }
        m_StartupPanel = contentPanel;
        if (m_StartupPanel != null) {
            m_DisplayMode = DisplayMode.Startup;
            addView(m_StartupPanel);
            m_StartupPanel.activate();
            requestLayout();
        }
    }

    protected LoginPanel getLoginStartupPanel() {
        LoginPanel contentPanel = null;
        try {
            contentPanel = m_StartupPanel != null && m_StartupPanel instanceof LoginPanel ? (LoginPanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }

    protected int getLoginStartupStatus() {
        LoginPanel contentPanel = getLoginStartupPanel();
        return contentPanel != null ? contentPanel.getStatus() : 0;
    }

    protected void setLoginStartupPanelStatus(int status) {
        setLoginStartupPanelStatus(status, 0);
    }

    protected void setLoginStartupPanelStatus(int status, int mode) {
        LoginPanel loginPanel = getLoginStartupPanel();
        // A missing panel counts as status 0 and mode 0.
        int currentStatus = loginPanel != null ? loginPanel.getStatus() : 0;
        int currentMode = loginPanel != null ? loginPanel.getMode() : 0;
        // Acts only when status or mode changes; a non-zero status creates the panel, and 0
        // removes it.
        if ( currentStatus != status || currentMode != mode ) {
            // A new panel gets the login and forgot-password handlers and is prefilled from the
            // stored email, password and remember flag, remember defaulting to true.
            if ( status != 0 && loginPanel == null ) {
                loginPanel = new LoginPanel(getContext());
                loginPanel.m_LoginButton.setOnClickListener(onClickLogin);
                loginPanel.m_ForgotPasswordButton.setOnClickListener(onClickLoginForgotPassword);
                SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String userEmail = localPrefs.getString("user_email", "");
                loginPanel.m_UserEmailEdit.setText(userEmail);
                String userPassword = localPrefs.getString("user_password", "");
                loginPanel.m_UserPasswordEdit.setText(userPassword);
                boolean userRemember = localPrefs.getBoolean("user_remember", true);
                loginPanel.setUserRemember(userRemember);
                setStartupPanel(loginPanel);
            } else if ( status == 0 && loginPanel != null ) {
                loginPanel = null;
                setStartupPanel(loginPanel);
            }
            // Mode is set before status on the panel.
            if ( loginPanel != null ) {
                loginPanel.setMode(mode);
                loginPanel.setStatus(status);
            }
        }
    }

    protected InitStatusPanel getInitStartupPanel() {
        InitStatusPanel contentPanel = null;
        try {
            contentPanel = m_StartupPanel != null && m_StartupPanel instanceof InitStatusPanel ? (InitStatusPanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }

    protected int getInitStartupStatus() {
        InitStatusPanel contentPanel = getInitStartupPanel();
        return contentPanel != null ? contentPanel.getStatus() : 0;
    }

    protected void setInitStartupPanelStatus(int status) {
        InitStatusPanel initStatusPanel = getInitStartupPanel();
        // A missing panel counts as 0; 0 removes the panel, and any other change creates it if
        // needed and shows the new status.
        int currentStatus = initStatusPanel != null ? initStatusPanel.getStatus() : 0;
        if ( currentStatus != status ) {
            if ( status != 0 && initStatusPanel == null ) {
                initStatusPanel = new InitStatusPanel(getContext());
                setStartupPanel(initStatusPanel);
            } else if ( status == 0 && initStatusPanel != null ) {
                initStatusPanel = null;
                setStartupPanel(initStatusPanel);
            }
            if ( initStatusPanel != null ) {
                initStatusPanel.setStatus(status);
            }
        }
    }

    protected InitEnvironmentPanel getInitEnvironmentStartupPanel() {
        InitEnvironmentPanel contentPanel = null;
        try {
            contentPanel = m_StartupPanel != null && m_StartupPanel instanceof InitEnvironmentPanel ? (InitEnvironmentPanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }

    protected void setInitEnvironmentStartupPanel(boolean visible) {
        // The panel reports the picked environment through onSelectEnvironment.
        InitEnvironmentPanel initEnvironemntPanel = getInitEnvironmentStartupPanel();
        if ( visible && initEnvironemntPanel == null ) {
            initEnvironemntPanel = new InitEnvironmentPanel(getContext(), onSelectEnvironment);
            setStartupPanel(initEnvironemntPanel);
        } else if ( !visible && initEnvironemntPanel != null ) {
            initEnvironemntPanel = null;
            setStartupPanel(initEnvironemntPanel);
        }
    }

    protected void setInitMigrationPanel(boolean visible) {
        MigrationPanel initMigrationPanel = null;
        try {
            initMigrationPanel = m_StartupPanel != null && m_StartupPanel instanceof MigrationPanel ? (MigrationPanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            initMigrationPanel = null;
        }
        if ( visible && initMigrationPanel == null ) {
            initMigrationPanel = new MigrationPanel(getContext());
            setStartupPanel(initMigrationPanel);
        } else if ( !visible && initMigrationPanel != null ) {
            initMigrationPanel = null;
            setStartupPanel(initMigrationPanel);
        }
    }

    protected void setInitUpgradePanel(boolean visible) {
        UpgradeAvailablePanel initUpdatePanel = null;
        try {
            initUpdatePanel = m_StartupPanel != null && m_StartupPanel instanceof UpgradeAvailablePanel ? (UpgradeAvailablePanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            initUpdatePanel = null;
        }
        if ( visible && initUpdatePanel == null ) {
            // The panel receives whether the upgrade is mandatory, and its later action runs
            // onUpgradeLater.
            initUpdatePanel = new UpgradeAvailablePanel(getContext(), SherbetData.getInstance().mustUpgrade(), onUpgradeLater);
            setStartupPanel(initUpdatePanel);
        } else if ( !visible && initUpdatePanel != null ) {
            initUpdatePanel = null;
            setStartupPanel(initUpdatePanel);
        }
    }

    protected SplashPanel getSplashStartupPanel() {
        SplashPanel contentPanel = null;
        try {
            contentPanel = m_StartupPanel != null && m_StartupPanel instanceof SplashPanel ? (SplashPanel)m_StartupPanel : null;
        } catch ( Exception e ) {
            contentPanel = null;
        }
        return contentPanel;
    }

    protected void setSplashStartupPanel(boolean visible) {
        SplashPanel splashPanel = getSplashStartupPanel();
        // A new splash records the splash as shown, stores the user's choice and re-runs startup()
        // when an action is taken.
        if ( visible && splashPanel == null ) {
            splashPanel = new SplashPanel(m_SplashStateName, getContext());
            splashPanel.setListener(new SplashPanel.Listener() {
                @Override
                public void onAction(Startup.ActionType action) {
                    setSplashShown();
                    setUserLoginAction(action);
                    MainFrame.this.startup();
                }
            });
            setStartupPanel(splashPanel);
        } else if ( !visible && splashPanel != null ) {
            setStartupPanel(null);
        } else if ( splashPanel != null ) {
            // A splash already on screen receives the latest state name, for example after a
            // failed preview login.
            splashPanel.setStateName(m_SplashStateName);
        }
    }

    // Gesture
    protected int m_SwipeMode = SwipeModeUnknown;
    /**
     * Swipe state shared by the listener and the layout code; -1 means no swipe is active.
     */
    protected int m_SwipeBaseX = -1;
    protected int m_SwipeBaseW = -1;
    protected long m_SwipeBasePosition = (long)-1;
    protected long m_SwipeBaseDuration = (long)-1;
    protected int m_SwipeX = -1;
    protected int m_SwipeY = -1;

    /**
     * Swipe-to-seek on the player frame: start fixes the direction and the range, move updates the
     * thumbnail, stop seeks or resumes.
     */
    protected PlayerFrame.SwipeListener onSwipePlayer = new PlayerFrame.SwipeListener() {
        @Override
        public void onSwipeStart(int x, int y) {
            // Only acts in FullScreen while streaming or in error; seek preparation is skipped in
            // error.
            SherbetPlayerControl startPlayerControl = SherbetPlayerControl.getInstance();
            if ((startPlayerControl.isStreaming() || startPlayerControl.isError()) && m_DisplayMode == DisplayMode.FullScreen )    {
                if(!startPlayerControl.isError())
                    startPlayerControl.prepareSeek();
                int w = m_PlayerFrame.getWidth();

                int swipePanelW = 0;
                showPlayerThumbnailPanel(true);
                if(m_PlayerThumbnailPanel != null)
                {
                    m_PlayerThumbnailPanel.measure(MeasureSpec.makeMeasureSpec(getWidth()/2, MeasureSpec.AT_MOST)
                            , MeasureSpec.makeMeasureSpec(getHeight()/2, MeasureSpec.AT_MOST));
                    swipePanelW = m_PlayerThumbnailPanel.getMeasuredWidth();
                }
                // The start point is clamped so the thumbnail fits; for example a 1280 px frame
                // and a 400 px panel keep x between 200 and 1080.
                x = Math.max((swipePanelW / 2), x);
                x = Math.min(w - (swipePanelW / 2), x);

                // Starting in the left half swipes forward and in the right half backward.
                m_SwipeMode = w / 2 > x ? SwipeModeForward : SwipeModeBackward;
                m_SwipeBaseX = x;

                // The usable width runs from the start to the far edge, less half the panel; for
                // example forward from 300 in 1280 px gives 1280 − 300 − 200 = 780.
                m_SwipeBaseW = m_SwipeMode == SwipeModeForward ? w - x : x ;
                m_SwipeBaseW -= swipePanelW / 2;
                m_SwipeBasePosition = SherbetPlayerControl.getInstance().getPosition();
                // The base position and direction-specific duration fix how many position units
                // one pixel covers.
                m_SwipeBaseDuration = m_SwipeMode == SwipeModeForward ? SwipeForwardDuration : SwipeBackwoardDuration;
                m_SwipeX = x;
                m_SwipeY = y;

                if(m_PlayerThumbnailPanel != null) {
                    m_PlayerThumbnailPanel.setSwipeBasePosition(m_SwipeBasePosition);
                    m_PlayerThumbnailPanel.start(positionFromPoint(x));
                }
            }
        }
        @Override
        public void onSwipeMove(int x, int y) {
            // Movement is clamped to the start side so forward never goes left of the start and
            // backward never right of it.
            if ( m_SwipeMode != SwipeModeUnknown ) {
                if ( m_SwipeMode == SwipeModeForward ) {
                    x = Math.max(m_SwipeBaseX, x);
                    x = Math.min(m_SwipeBaseX + m_SwipeBaseW, x);
                } else {
                    x = Math.min(m_SwipeBaseX, x);
                    x = Math.max(m_SwipeBaseX - m_SwipeBaseW, x);
                }
                m_SwipeX = x;
                m_SwipeY = y;
                // requestLayout moves the thumbnail with the finger through
                // layoutSwipePlayerThumbnailPanel.
                requestLayout();
                if(m_PlayerThumbnailPanel != null) {
                    m_PlayerThumbnailPanel.update(positionFromPoint(x));
                }
            }
        }
        @Override
        public void onSwipeStop(int x, int y, boolean canceled) {
            // The thumbnail is removed and the final point is clamped the same way as in
            // onSwipeMove.
            if ( m_SwipeMode != SwipeModeUnknown ) {
                if(m_PlayerThumbnailPanel != null) {
                    m_PlayerThumbnailPanel.stop();
                    showPlayerThumbnailPanel(false);
                }

                if ( m_SwipeMode == SwipeModeForward ) {
                    x = Math.max(m_SwipeBaseX, x);
                    x = Math.min(m_SwipeBaseX + m_SwipeBaseW, x);
                } else {
                    x = Math.min(m_SwipeBaseX, x);
                    x = Math.max(m_SwipeBaseX - m_SwipeBaseW, x);
                }
                // Cancelling resumes play; landing back on the base position also plays instead of
                // seeking.
                if ( canceled ) {
                    SherbetPlayerControl.getInstance().play();
                } else {
                    long seekPosition = positionFromPoint(x);
                    if ( seekPosition != m_SwipeBasePosition ) {
                        SherbetPlayerControl.getInstance().seek(seekPosition);
                    } else {
                        SherbetPlayerControl.getInstance().play();
                    }
                }
                // Reset so onLayout places any thumbnail with the progress layout again.
                clearSwipMode();
            }
        }

        protected long positionFromPoint(int x) {
            long position;
            // Forward adds the fraction of the usable width times the duration; for example base
            // 600000, start 300, width 780 and x 690 give 390 / 780 × 240000 = 120000, so 720000.
            if ( m_SwipeMode == SwipeModeForward ) {
                x = Math.max(x - m_SwipeBaseX, 0);
                x = Math.min(x, m_SwipeBaseW);
                position = m_SwipeBasePosition + (long)((float)x/(float)m_SwipeBaseW*m_SwipeBaseDuration);
            } else if ( m_SwipeMode == SwipeModeBackward ) {
                // Backward subtracts likewise; for example a start of 1000 in a 1280 px frame with
                // a 400 px panel gives width 800, and x 600 gives 400 / 800 × 60000 = 30000 less.
                x = Math.max(m_SwipeBaseX - x, 0);
                x = Math.min(x, m_SwipeBaseW);
                position = m_SwipeBasePosition - (long)((float)x/(float)m_SwipeBaseW*m_SwipeBaseDuration);
            } else {
                position = m_SwipeBasePosition;
            }
            return position;
        }

        protected void clearSwipMode() {
            // Back to -1 everywhere, so onSwipeMove and onSwipeStop ignore events until a new
            // swipe starts.
            m_SwipeMode = SwipeModeUnknown;
            m_SwipeBaseW = -1;
            m_SwipeBaseX = -1;
            m_SwipeBaseDuration = -1;
            m_SwipeBasePosition = -1;
            m_SwipeY = -1;
            m_SwipeX = -1;
        }
    };
    
}
