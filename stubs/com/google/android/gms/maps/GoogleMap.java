// Stand-in for Google Maps (play-services-maps, not served here; a renderer is not rebuilt).
// It draws nothing: it keeps what the app sets so that a run or a test can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public int mapType;
    public boolean myLocationEnabled;
    public LatLng cameraTarget = new LatLng(0, 0);
    public OnMapClickListener mapClickListener;
    public InfoWindowAdapter infoWindowAdapter;
    public final List<Marker> markers = new ArrayList<>();

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Kept even without location permission, whereas the library's call throws
        // SecurityException.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The stand-in draws no markers to tap, so the listener is not kept. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The stand-in draws no info windows to tap, so the listener is not kept. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public Marker addMarker(MarkerOptions options) {
        // A null position is kept, whereas the library's addMarker throws IllegalArgumentException
        // for it.
        Marker marker = new Marker(options.position);
        markers.add(marker);
        return marker;
    }
}
