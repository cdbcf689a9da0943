// Stand-in for Google Maps (play-services-maps, not served here): the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
