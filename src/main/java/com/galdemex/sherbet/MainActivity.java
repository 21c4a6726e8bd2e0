/*
 * Builds the shared state through App, puts the MainFrame into the layout and forwards the
 * lifecycle, back key, touches, menu and rotation to it. A BroadcastReceiver forwards screen lock,
 * unlock and Wi-Fi events. A SherbetData listener rebuilds the account panel on each status change
 * or account load, and that panel is added into the same container as the MainFrame. onDestroy
 * unwinds this set-up: the receiver, the listener, the frame, then the player and image-cache
 * singletons.
 */
package com.galdemex.sherbet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.yosemite.AccountAlreadyLinked;
import com.galdemex.sherbet.ui.yosemite.ConfirmTransaction;
import com.galdemex.sherbet.ui.yosemite.ConnectAccountsPanel;
import com.galdemex.sherbet.ui.yosemite.CreateAccountPanel;
import com.galdemex.sherbet.ui.yosemite.CreditCardErrorPanel;
import com.galdemex.sherbet.ui.yosemite.ListenerNotFound;
import com.galdemex.sherbet.ui.yosemite.LoginOrSignMeUpPanel;
import com.galdemex.sherbet.ui.yosemite.NothingToPull;
import com.galdemex.sherbet.ui.yosemite.PurchaseDone;
import com.galdemex.sherbet.ui.yosemite.RentItPanel;
import com.galdemex.sherbet.ui.yosemite.SamsungLoginPanel;
import com.galdemex.sherbet.ui.yosemite.YosemiteBase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Hosts the MainFrame and hands it the activity's lifecycle, keys, menu, rotation and the
 * screen and Wi-Fi broadcasts; over it, the Samsung account's screen of the status (1-18).
 */
public class MainActivity extends Activity {
    /**
     * Set in onCreate. onDestroy clears it only if it still points here, so an older activity
     * being destroyed does not wipe a newer one's instance.
     */
    protected static MainActivity g_Instance = null;

    /**
     * Set while a content panel animates; input waits until it ends.
     */
    public boolean m_DisplayBlocked = false;

    protected MainFrame m_MainFrame = null;

    /**
     * The panel currently shown over the MainFrame, or null. showYosemitePanel replaces it only
     * when the status calls for a different class.
     */
    protected YosemiteBase m_YosemitePanel = null;
    /**
     * Holds the listener from the last verifySamsungPassword until onActivityResult hands it the
     * result and clears it.
     */
    protected Listener m_PasswordListener = null;

    /**
     * Both callbacks go to showYosemitePanel, which reads the status again each time. So an
     * account load at status 51 can move the status to 1.
     */
    protected final SherbetData.Listener m_YosemiteListener = new SherbetData.Listener() {
        @Override
        public void onStatusChanged() { showYosemitePanel(); }

        @Override
        public void onSamsungAccountLoaded() { showYosemitePanel(); }
    };

    /**
     * Receives the resultCode of the sign-in activity started by verifySamsungPassword.
     */
    public interface Listener {
        void onActivityResult(int resultCode);
    }

    protected final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                m_MainFrame.onScreenLocked();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                m_MainFrame.onScreenUnlocked();
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                m_MainFrame.onWifiScanComplete();
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // A missing NetworkInfo extra counts as disconnected.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                m_MainFrame.onWifiChanged(info != null && info.isConnected());
            }
        }
    };

    public static MainActivity getInstance() {
        return g_Instance;
    }

    /**
     * The MainFrame of the activity behind that context, else of the current activity.
     */
    public static MainFrame getInstanceMainFrame(Context context) {
        // A context that is itself a MainActivity takes precedence over the static instance, which
        // may belong to another activity. The result is null when neither exists.
        if (context instanceof MainActivity)
            return ((MainActivity) context).m_MainFrame;
        return g_Instance != null ? g_Instance.m_MainFrame : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_Instance = this;
        // Must come before the frame and the listener: SherbetData.getInstance below stays null
        // until initAppData has created it.
        App.getInstance().initAppData();
        setContentView(R.layout.main);
        m_MainFrame = new MainFrame(this);
        ((ViewGroup) findViewById(R.id.main_frame)).addView(m_MainFrame);
        m_MainFrame.onCreate();
        // After the MainFrame's, so a status is seen once the MainFrame has acted on it.
        SherbetData.getInstance().addListener(m_YosemiteListener);
        // Shows the panel for any status that was set before this listener existed.
        showYosemitePanel();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // onDestroy unregisters this receiver first.
        registerReceiver(m_Receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_MainFrame.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        m_MainFrame.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_MainFrame.onResume();
    }

    @Override
    protected void onPause() {
        // The MainFrame hears of pause and stop before the superclass call, the reverse of the
        // order used for start and resume.
        m_MainFrame.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_MainFrame.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the listener go first, so no broadcast or status change reaches a
        // MainFrame that is being destroyed.
        unregisterReceiver(m_Receiver);
        SherbetData.getInstance().removeListener(m_YosemiteListener);
        m_MainFrame.onDestroy();
        // The player and the image cache are process-wide. Clearing them here lets the next
        // initAppData build new ones.
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (player != null) {
            player.unloadEngine();
            SherbetPlayerControl.clearInstance();
        }
        ImageCache.clearInstance();
        if (g_Instance == this)
            g_Instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A shown account panel may consume the back key itself. Otherwise the MainFrame goes
        // back, unless a panel animation is blocking input.
        if (m_YosemitePanel != null && m_YosemitePanel.goBack())
            return;
        if (!m_DisplayBlocked)
            m_MainFrame.goBack(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true while blocked marks every touch as handled, without delivering it to any
        // view.
        return m_DisplayBlocked || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_MainFrame.createOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_MainFrame.showOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the MainFrame does not handle fall through to the default handling.
        return m_MainFrame.processOptionsMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The frame lays itself out for the new orientation. The player, when enabled and present,
        // then resizes its display.
        m_MainFrame.setOrientation(newConfig.orientation);
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (App.movePlayerEnabled && player != null)
            player.SetDisplaySize4Rotation();
    }

    /**
     * Closes the app; callers may be on any thread.
     */
    public void exit(boolean afterMovePlay) {
        // runOnUiThread runs finish at once when called on the UI thread, and posts it from any
        // other thread.
        runOnUiThread(new Runnable() {
            public void run() { finish(); }
        });
    }

    public boolean mapsAvailable() {
        // True only for SUCCESS; any other result code from Google Play services counts as
        // unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Asks the Samsung account's sign-in for the account password; the caller hears its result.
     */
    public void verifySamsungPassword(final Listener listener) {
        m_PasswordListener = listener;
        // Request code 1 is the one onActivityResult checks. The verify_password extra marks this
        // as a password check.
        startActivityForResult(new Intent(YosemiteActivity.SAMSUNG_SIGN_IN).putExtra("verify_password", true), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener is taken and cleared before any check, so it hears of at most one result,
        // and a result with another request code clears it as well.
        Listener listener = m_PasswordListener;
        m_PasswordListener = null;
        if (requestCode == 1 && listener != null)
            listener.onActivityResult(resultCode);
    }

    /**
     * The Samsung account's screen of the status, over the MainFrame. At 51 a signed-in Samsung
     * account without a session goes to the choice of signing in or up (1); while a screen signs
     * in (60, 61) it stays, and its updateStatus sees the outcome.
     */
    protected void showYosemitePanel() {
        SherbetData data = SherbetData.getInstance();
        int status = data.getStatus();
        if (status == 51 && data.getSamsungId() != null && !data.loggedIn()) {
            data.setStatus(1);
            return;
        }
        Class<? extends YosemiteBase> type = yosemitePanelType(status);
        // When the status has a panel class, the view is rebuilt only if none is shown or the
        // shown one is of another class. When it has none, the panel is removed unless the status
        // is 60 or 61. Example: statuses 2 and 3 both map to SamsungLoginPanel, so going from 2 to
        // 3 keeps the view and only updateStatus runs.
        if (type != null ? m_YosemitePanel == null || m_YosemitePanel.getClass() != type : status != 60 && status != 61) {
            ViewGroup frame = (ViewGroup) findViewById(R.id.main_frame);
            if (m_YosemitePanel != null)
                frame.removeView(m_YosemitePanel);
            m_YosemitePanel = null;
            if (type != null) {
                try {
                    // Each panel class needs a public constructor taking a single Context.
                    // Reflection failures surface as IllegalStateException.
                    m_YosemitePanel = type.getConstructor(Context.class).newInstance(this);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                frame.addView(m_YosemitePanel);
            }
        }
        // Runs for a new panel and a kept panel alike, so the shown panel refreshes on every
        // status it stays for.
        if (m_YosemitePanel != null)
            m_YosemitePanel.updateStatus();
    }

    /**
     * Statuses without a case, such as 7, 9 and 12 to 16, and every status from 19 up, map to no
     * panel.
     */
    protected Class<? extends YosemiteBase> yosemitePanelType(int status) {
        switch (status) {
            case 1: return LoginOrSignMeUpPanel.class;
            case 2:
            case 3: return SamsungLoginPanel.class;
            case 4: return CreateAccountPanel.class;
            case 5: return ConnectAccountsPanel.class;
            case 6: return CreditCardErrorPanel.class;
            // One-click with the Samsung account's method of payment, else the account password
            case 8: return SherbetData.getInstance().getHasSamsungMOP() ? RentItPanel.class : ConfirmTransaction.class;
            case 10: return PurchaseDone.class;
            case 11: return AccountAlreadyLinked.class;
            case 17: return ListenerNotFound.class;
            case 18: return NothingToPull.class;
            default: return null;
        }
    }
}
