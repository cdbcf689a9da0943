// Stand-in for Google Maps (play-services-maps, not served here): a marker on the map. It draws
// no info window.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
