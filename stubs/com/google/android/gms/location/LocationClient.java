// Stand-in for Google Play Services (maps/location), which can't be had here; used so the app runs under Robolectric.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    // Reports the result at once, on the calling thread.
    public void connect() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            connected = true;
            callbacks.onConnected(null);
        } else {
            connected = false;
            failedListener.onConnectionFailed(new ConnectionResult(result));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    // Built from the system properties sherbet.location.lat and sherbet.location.lng; null when
    // either is not set.
    public Location getLastLocation() {
        String lat = System.getProperty("sherbet.location.lat");
        String lng = System.getProperty("sherbet.location.lng");
        if (lat == null || lng == null) {
            return null;
        }
        Location location = new Location("sherbet");
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));
        return location;
    }

    // Delivers the current location once, if there is one.
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        Location location = getLastLocation();
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }
}
