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
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainFrame;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Hosts the MainFrame and hands it the activity's lifecycle, keys, menu, rotation and the
 * screen and Wi-Fi broadcasts.
 */
public class MainActivity extends Activity {
    protected static MainActivity g_Instance = null;

    /**
     * Set while a content panel animates; input waits until it ends.
     */
    public boolean m_DisplayBlocked = false;

    protected MainFrame m_MainFrame = null;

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
        if (context instanceof MainActivity)
            return ((MainActivity) context).m_MainFrame;
        return g_Instance != null ? g_Instance.m_MainFrame : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_Instance = this;
        App.getInstance().initAppData();
        setContentView(R.layout.main);
        m_MainFrame = new MainFrame(this);
        ((ViewGroup) findViewById(R.id.main_frame)).addView(m_MainFrame);
        m_MainFrame.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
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
        unregisterReceiver(m_Receiver);
        m_MainFrame.onDestroy();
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
        if (!m_DisplayBlocked)
            m_MainFrame.goBack(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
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
        return m_MainFrame.processOptionsMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_MainFrame.setOrientation(newConfig.orientation);
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (App.movePlayerEnabled && player != null)
            player.SetDisplaySize4Rotation();
    }

    /**
     * Closes the app; callers may be on any thread.
     */
    public void exit(boolean afterMovePlay) {
        runOnUiThread(new Runnable() {
            public void run() { finish(); }
        });
    }

    public boolean mapsAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * No Samsung account service is at hand to confirm the password, so the caller hears that it
     * was not confirmed.
     */
    public void verifySamsungPassword(final Listener listener) {
        listener.onActivityResult(RESULT_CANCELED);
    }
}
