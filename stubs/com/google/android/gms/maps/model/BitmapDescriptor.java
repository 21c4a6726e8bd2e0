// Stand-in for Google Play Services (maps/location), which can't be had here; used so the app runs under Robolectric.
package com.google.android.gms.maps.model;

// Nothing is drawn, so the image itself is not kept.
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
