/*
 * Static helpers: a tablet test from the physical screen diagonal, copying a whole InputStream
 * into memory, and running a Runnable on an Activity's UI thread. The View and Context overloads
 * each narrow to an Activity and pass to the last overload.
 */
package com.veldarel.android;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Various Helper functions
 */
public class Utils
{

    /**
     * Test to see if current device is a Tablet
     */
    public static boolean isTablet(Context context)
    {
        try
        {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Uses the same 6-inch diagonal rule as Screen; any Throwable, such as one from a null
            // context, gives false.
            float width = dm.widthPixels / dm.xdpi;
            float height = dm.heightPixels / dm.ydpi;
            return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) >= 6;
        }
        catch(Throwable t)
        {
        }

        return false;
    }

    public static ByteArrayOutputStream copyRawData(InputStream srcData)
    {
        if(srcData == null)
            return null;

        ByteArrayOutputStream rawData = null;
        try
        {
            // Reads to end of stream in 4096-byte chunks and does not close the stream. On a read
            // error, the bytes copied so far are returned.
            rawData = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];

            int read;
            while((read = srcData.read(buffer)) != -1)
                rawData.write(buffer, 0, read);
        }
        catch(Exception e)
        {
            Log.d("Sherbet", e.toString());
        }

        return rawData;
    }
    
    public static void runOnUiThread(View view, Runnable runnable)
    {
        runOnUiThread((view != null) ? view.getContext() : null, runnable);
    }

    public static void runOnUiThread(Context context, Runnable runnable)
    {
        Activity activity = null;
        try
        {
            // A null or non-Activity context leaves activity null, so the runnable is silently
            // dropped.
            if(context != null && context instanceof Activity)
                activity = (Activity)context;
        }
        catch(Exception e)
        {
        }
        
        runOnUiThread(activity, runnable);
    }
    
    public static void runOnUiThread(Activity activity, Runnable runnable)
    {
        if((activity != null) && (runnable != null))
            activity.runOnUiThread(runnable);
    }
}
