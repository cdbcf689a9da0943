// Stand-in for Google Maps (play-services-maps, not served here): where a new marker goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }
}
