// Stand-in for Google Maps (play-services-maps, not served here): a marker on the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    final GoogleMap map;
    public final LatLng position;

    public Marker(GoogleMap map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    public void showInfoWindow() {
        map.infoWindowMarker = this;
    }

    public void hideInfoWindow() {
        if (map.infoWindowMarker == this) {
            map.infoWindowMarker = null;
        }
    }
}
