/*
 * Holds process-wide screen facts derived once from DisplayMetrics: per-axis scale factors between
 * a 160-per-inch unit and the device's physical dpi, a tablet flag from the physical diagonal, and
 * a model-name check. initialize() or initDisplayMetrics() must run before the conversion, size
 * and lock queries, since they read the static fields those set. Orientation maps an Android
 * Configuration to Portrait, Landscape or Unkown, and every failure along the way also yields
 * Unkown.
 */
package com.galdemex.sherbet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import com.galdemex.sherbet.App;

public class Screen
{
    public static class Orientation
    {
        public static final int Unkown    = 0;
        public static final int Portrait  = 1;
        public static final int Landscape = 2;

        public static int currentOrientaton()
        {
            try
            {
                // Reads the application-wide resources from App.getInstance(); any exception,
                // including a missing instance, yields Unkown.
                return Screen.Orientation.currentOrientaton(App.getInstance().getResources().getConfiguration());
            }
            catch(Exception e)
            {
            }

            return Screen.Orientation.Unkown;
        }

        public static int currentOrientaton(Context context)
        {
            try
            {
                Activity activity = null;
                // Only an Activity is read; a null or non-Activity context returns Unkown.
                if(context != null && context instanceof Activity)
                    activity = (Activity)context;

                if(activity != null)
                    return Screen.Orientation.currentOrientaton(activity.getResources().getConfiguration());
            }
            catch(Exception e)
            {
            }

            return Screen.Orientation.Unkown;
        }

        public static int currentOrientaton(Configuration configuration)
        {
            try
            {
                switch(configuration.orientation)
                {
                    case Configuration.ORIENTATION_PORTRAIT:
                    // A square screen is reported as Portrait; any other value, such as undefined,
                    // falls through to Unkown.
                    case Configuration.ORIENTATION_SQUARE:
                        return Screen.Orientation.Portrait;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        return Screen.Orientation.Landscape;
                }
            }
            catch(Exception e)
            {
            }

            return Screen.Orientation.Unkown;
        }

        public static boolean validOrientaton(int orientaton)
        {
            return((orientaton == Screen.Orientation.Portrait) || (orientaton == Screen.Orientation.Landscape));
        }
    };

    final protected static float m_ptlpi = 72.0f;    // Points per logical inch
    final protected static float m_xlpi = 160.0f;    // Horizontal logical density pixels per logical inch
    final protected static float m_ylpi = 160.0f;    // Vertical logical density pixels per logical inch

    protected static Context              m_Context        = null;
    protected static DisplayMetrics       m_DisplayMetrics = null;
    protected static float                m_ScaleFactorX   = 1.0f;
    protected static float                m_ScaleFactorY   = 1.0f;
    protected static boolean              m_IsTablet       = false;
    protected static boolean              m_IsKindleFire   = false;
    
    public static void initialize(Context context)
    {
        m_Context = context;

        Screen.initDisplayMetrics(m_Context.getResources().getDisplayMetrics());
    }

    public static void initDisplayMetrics(DisplayMetrics dm)
    {
        m_DisplayMetrics = dm;

        // Example: with an xdpi of 320, m_ScaleFactorX = 160/320 = 0.5. A dpi of zero or less
        // keeps the factor at 1.0, so conversions then pass values through unchanged.
        m_ScaleFactorX = (0.0f < m_DisplayMetrics.xdpi) ? (m_xlpi/m_DisplayMetrics.xdpi) : 1.0f;
        m_ScaleFactorY = (0.0f < m_DisplayMetrics.ydpi) ? (m_ylpi/m_DisplayMetrics.ydpi) : 1.0f;

        // These are physical inches; for example, 1080 px at 480 dpi is 2.25 inches, and a dpi of
        // zero or less gives 0.
        float width  = (0.0f < m_DisplayMetrics.xdpi) ? (m_DisplayMetrics.widthPixels/m_DisplayMetrics.xdpi) : 0.0f;
        float height = (0.0f < m_DisplayMetrics.ydpi) ? (m_DisplayMetrics.heightPixels/m_DisplayMetrics.ydpi) : 0.0f;

        // The device counts as a tablet when its diagonal is at least 6 inches; for example, 2.25
        // by 4.0 inches gives about 4.59, so it is a phone.
        m_IsTablet = Math.sqrt(Math.pow(width, 2.0) + Math.pow(height, 2.0)) >= 6.0;
        m_IsKindleFire = Build.MODEL.contentEquals("Kindle Fire");
    }

    public static int dipX(int ddpX)
    {
        // With a factor of 0.5, dipX(100) = 50 and ddpX(50) = 100. Each direction rounds, so a
        // round trip can be off by one.
        return Math.round(ddpX*m_ScaleFactorX);
    }

    public static int dipY(int ddpY)
    {
        return Math.round(ddpY*m_ScaleFactorY);
    }

    public static int ddpX(int dipX)
    {
        return Math.round(dipX/m_ScaleFactorX);
    }

    public static int ddpY(int dipY)
    {
        return Math.round(dipY/m_ScaleFactorY);
    }

    public static int dipFromPoint(int pt)
    {
        // Points become 160-per-inch units: 9 pt gives round(9*160/72) = 20. ddpFromPoint then
        // divides by the Y factor, so 20 becomes 40 when the factor is 0.5.
        return Math.round(pt*m_ylpi/m_ptlpi);
    }

    public static int ddpFromPoint(int pt)
    {
        return Screen.ddpY(Screen.dipFromPoint(pt));
    }

    public static int width()
    {
        // Throws a NullPointerException if metrics have not been set through initialize() or
        // initDisplayMetrics().
        return m_DisplayMetrics.widthPixels;
    }

    public static int height()
    {
        return m_DisplayMetrics.heightPixels;
    }

    public static boolean isTablet()
    {
        return m_IsTablet;
    }

    public static boolean isPhone()
    {
        return !m_IsTablet;
    }

    public static boolean isKindleFire()
    {
        return m_IsKindleFire;
    }

    public static int kindleFireBottomBarHeight()
    {
        // A fixed value, independent of the display metrics.
        return 20;
    }

    public static boolean isLocked()
    {
        // Reports "locked" whenever the screen is off, with no keyguard check. Needs initialize()
        // first.
        PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
        return !pm.isScreenOn();
    }

    public static boolean isUnlocked()
    {
        PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
}
