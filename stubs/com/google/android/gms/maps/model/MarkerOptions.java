// Stand-in for Google Play Services (maps/location), which can't be had here; used so the app runs under Robolectric.
package com.google.android.gms.maps.model;

// Only position, title and draggable are kept; icon and anchor only matter for drawing.
public final class MarkerOptions {

    LatLng position;
    String title;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
