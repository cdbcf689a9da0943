/*
 * Returning null from getInfoWindow keeps the map's default frame, so only the inside comes from
 * getInfoContents, which returns the same shared bubbleView for every marker.
 */
package com.torlenex.android.deltaaltitude;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the bubble with the address and coordinates of the current location inside the map's
 * default info window.
 */
class MapBubbleAdapter implements GoogleMap.InfoWindowAdapter {

    final MainActivity activity;

    MapBubbleAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return activity.bubbleView;
    }
}
