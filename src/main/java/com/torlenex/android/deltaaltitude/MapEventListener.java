/*
 * Hides the tapped marker's info window and leaves the marker itself on the map.
 */
package com.torlenex.android.deltaaltitude;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap on a bubble hides it.
 */
class MapEventListener implements GoogleMap.OnInfoWindowClickListener {

    final MapReadyCallback mapReadyCallback;

    MapEventListener(MapReadyCallback mapReadyCallback) {
        this.mapReadyCallback = mapReadyCallback;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }
}
