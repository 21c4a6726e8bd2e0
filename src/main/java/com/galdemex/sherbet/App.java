/*
 * Stores the process-wide titles, artwork bitmaps and the player switch as statics, and builds the
 * shared singletons on demand. onCreate stores the instance; later, initAppData sets up the screen
 * and font helpers, the bitmaps, the image cache, the data store and the player. Each step checks
 * for an existing object first, so a later activity's call reuses what an earlier one built.
 */
package com.galdemex.sherbet;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;

/**
 * The application: its titles and artwork, and the shared objects every screen reads.
 */
public class App extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    protected static App g_Instance = null;

    public static String appTitle = null;
    public static String appLongTitle = null;
    /**
     * The native player runs; without it every caller treats the player as absent.
     */
    public static boolean movePlayerEnabled = true;
    public static Bitmap appMainIcon = null;
    public static Bitmap appLoadingIcon = null;
    public static Bitmap appLoginbgLandscape = null;
    public static Bitmap appLoginbgPortrait = null;

    @Override
    public void onCreate() {
        super.onCreate();
        g_Instance = this;
    }

    public static App getInstance() {
        return g_Instance;
    }

    /**
     * Creates what is missing of the shared state; safe to call again.
     */
    public void initAppData() {
        Screen.initialize(this);
        Font.initialize(this);
        appTitle = getString(R.string.app_title);
        appLongTitle = getString(R.string.app_long_title);
        // appMainIcon stands for all four bitmaps: once it is set, later calls skip the decoding.
        // The tablet choice reads Screen, which must be initialized above first.
        if (appMainIcon == null) {
            boolean tablet = Screen.isTablet();
            appMainIcon = BitmapFactory.decodeResource(getResources(), tablet ? R.drawable.app_icon_main_tablet : R.drawable.app_icon_main_phone);
            appLoadingIcon = BitmapFactory.decodeResource(getResources(), tablet ? R.drawable.app_icon_loading_tablet : R.drawable.app_icon_loading_phone);
            appLoginbgLandscape = BitmapFactory.decodeResource(getResources(), R.drawable.login_bg);
            appLoginbgPortrait = BitmapFactory.decodeResource(getResources(), R.drawable.login_bg_portrait);
        }
        if (ImageCache.getInstance() == null)
            new ImageCache(4);
        // SherbetData's constructor stores itself as the static instance, so the new object needs
        // no variable here.
        if (SherbetData.getInstance() == null)
            new SherbetData(this);
        if (movePlayerEnabled && SherbetPlayerControl.getInstance() == null) {
            SherbetPlayerControl player = new SherbetPlayerControl(this);
            // The engine receives its license from a raw resource stream right after construction.
            // With movePlayerEnabled false, no player is built at all.
            player.initEngineLicense(getResources().openRawResource(R.raw.voviddec));
        }
    }
}
