// Stand-in for Google Play Services (maps/location), which can't be had here; used so the app runs under Robolectric.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    // Services count as available only when the system property sherbet.maps is "true".
    public static int isGooglePlayServicesAvailable(Context context) {
        if ("true".equals(System.getProperty("sherbet.maps"))) {
            return ConnectionResult.SUCCESS;
        }
        return ConnectionResult.SERVICE_MISSING;
    }
}
