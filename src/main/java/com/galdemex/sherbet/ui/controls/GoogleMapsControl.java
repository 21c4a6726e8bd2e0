package com.galdemex.sherbet.ui.controls;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galdemex.sherbet.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Shared instance wrapping a MapView and a LocationClient. The host activity must forward
 * onCreate, onResume, onPause, onDestroy, onSaveInstanceState and onLowMemory to it.
 */
public class GoogleMapsControl implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000) // 5
                                                                                              // seconds
            .setFastestInterval(16) // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    /**
     * Created on the first getInstance call and replaced when a different activity asks for it.
     */
    private static GoogleMapsControl instance = null;

    /**
     * Map View of the Map.
     */
    private MapView mapView;

    /**
     * Activity of the current map.
     */
    private Activity activity;

    /**
     * Geocorder used to translate address to latlng.
     */
    private Geocoder geocoder;

    /**
     * Client providing the current location.
     */
    private LocationClient locationClient;

    /**
     * Constructor.
     * 
     * @param _activity - [Activity] -activity where map is shown.
     */
    protected GoogleMapsControl(Activity _activity)
    {
        // When Play Services is unavailable, the exception is printed and construction finishes.
        // mapView and geocoder are already assigned by then.
        try {

            activity = _activity;
            mapView = new MapView(activity);
            geocoder = new Geocoder(activity, Locale.getDefault());
            Log.d("Myy", Locale.ENGLISH.getCountry());
            MapsInitializer.initialize(activity);

        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the instance of GoogleMapsControl
     * 
     * @param activity - [Activity] -activity where map is shown.
     * @return the shared instance
     */
    public static GoogleMapsControl getInstance(Activity activity)
    {
        if (instance == null || instance.activity != activity)
            instance = new GoogleMapsControl(activity);
        return instance;
    }

    /**
     * call this function from the activity's on create.
     * 
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState)
    {

        mapView.onCreate(savedInstanceState);

    }

    /**
     * call this function from the activity's on resume.
     */
    public void onResume()
    {

        mapView.onResume();
        // The client is created on the first resume. Every resume connects it, and onConnected
        // then subscribes to updates and centres the map.
        setUpLocationClientIfNeeded();
        locationClient.connect();

    }

    /**
     * call this function from the activity's on pause.
     */
    public void onPause()
    {
        mapView.onPause();
        // The check covers an onPause that arrives before any onResume has created the client.
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    /**
     * call this function from the activity's on destroy.
     */
    public void onDestroy()
    {
        mapView.onDestroy();
    }

    /**
     * call this function from the activity's on save instance state.
     * 
     * @param out
     */
    public void onSaveInstanceState(Bundle out)
    {
        mapView.onSaveInstanceState(out);

    }

    /**
     * call this function from the activity's on low memory.
     */
    public void onLowMemory()
    {
        mapView.onLowMemory();
    }

    /**
     * Return the map view of the the map.
     * 
     * @return the map view
     */
    public MapView getMapView()
    {
        return mapView;
    }

    /**
     * Init home navigation to the current location.
     */
    private void initalHomeNavigation()
    {

        // Moves the camera only when connected and when both a last known location and a map
        // exist. Zoom level 8.
        if (locationClient != null && locationClient.isConnected()) {
            Location currentLocation = locationClient.getLastLocation();
            GoogleMap map = mapView.getMap();
            if (map != null && currentLocation != null) {

                LatLng mapPosition = new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder().target(mapPosition)
                        .zoom(8).build();

                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);

                map.moveCamera(cu);
            }

        }

    }

    /**
     * Set current controller to the specific address.
     * 
     * @param locationName - [String] - address Location.
     */
    public void setAddress(String locationName)
    {

        // Does nothing for a null or empty name, or when Play Services or a geocoder backend is
        // missing. The geocoder lookup runs synchronously on the caller's thread.
        if (locationName != null && !locationName.equals("") && servicesAvailable()
                && Geocoder.isPresent()) {

            try {

                // At most one result is requested, and only the first match is used.
                List<Address> addressList = geocoder.getFromLocationName(locationName, 1);

                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);

                    GoogleMap map = mapView.getMap();

                    if (map != null) {
                        LatLng mapPosition = new LatLng(address.getLatitude(),
                                address.getLongitude());

                        // Each call adds another marker. Earlier markers stay on the map.
                        map.addMarker(new MarkerOptions()
                                .position(mapPosition)
                                .title("marker title")
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.checkmark_icon_checked)));

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(mapPosition).zoom(14).build();
                        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
                        map.moveCamera(cu);
                    }

                }
            } catch (IOException e) {

                e.printStackTrace();
            }

        }
    }

    /**
     * Check if google services is available.
     * 
     * @return true if the service is available, else otherwise.
     */
    private boolean servicesAvailable()
    {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Setup if needed the location client for the first time.
     */
    private void setUpLocationClientIfNeeded()
    {
        if (locationClient == null) {
            // This object receives both the connection and the connection-failure callbacks.
            locationClient = new LocationClient(activity.getApplicationContext(), this, this);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {

    }

    /**
     * Runs after each successful connect, so the map is recentred on every resume.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        locationClient.requestLocationUpdates(REQUEST, this);
        initalHomeNavigation();
    }

    @Override
    public void onDisconnected()
    {

    }

}
