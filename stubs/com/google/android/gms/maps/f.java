// Stand-in for Google Maps (play-services-maps, not served here): the marker tap listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface f {
    boolean onMarkerClick(Marker marker);
}
