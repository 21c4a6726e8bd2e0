// Stand-in for Google Play Services (maps/location), which can't be had here; used so the app runs under Robolectric.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private final boolean draggable;

    // owner is the map's list of markers, which remove() takes this marker out of.
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.draggable = options.draggable;
    }

    public void remove() {
        owner.remove(this);
    }

    public void hideInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
