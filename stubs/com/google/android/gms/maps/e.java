// Stand-in for Google Maps (play-services-maps, not served here): the map tap listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public interface e {
    void onMapClick(LatLng point);
}
