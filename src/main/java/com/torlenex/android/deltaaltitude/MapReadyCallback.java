/*
 * Completes MainActivity's map setup when the Google map is ready: stores the map, enables the
 * my-location layer if fine location is granted, and attaches the activity's listeners, bubble
 * adapter and view, and address handler. It then feeds the best fine-accuracy provider's cached
 * fix to the activity and subscribes it to updates, or moves the camera to fixed fallback
 * coordinates when there is no provider or permission is refused.
 */
package com.torlenex.android.deltaaltitude;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

/**
 * Listens for when the google MapView is loaded so that we can safely access the map object
 */
class MapReadyCallback implements OnMapReadyCallback {

    /**
     * Weak, so a map callback arriving after the activity is gone neither keeps it alive nor
     * touches it.
     */
    private WeakReference<MainActivity> activityRef;

    MapReadyCallback(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MainActivity activity = activityRef.get();
        if (activity == null)
            return;

        activity.googleMap = googleMap;
        // setMyLocationEnabled throws without this permission, hence the check.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        activity.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        activity.googleMap.setOnMapClickListener(activity);
        activity.googleMap.setOnMarkerClickListener(activity);
        activity.bubbleAdapter = new MapBubbleAdapter(activity);
        googleMap.setInfoWindowAdapter(activity.bubbleAdapter);

        LayoutInflater li = activity.getLayoutInflater();
        activity.bubbleView = li.inflate(R.layout.bubble_layout, null);
        activity.bubbleText = activity.bubbleView.findViewById(R.id.text_bubble);
        activity.coordinatesText = activity.bubbleView.findViewById(R.id.coordinates);

        activity.addressHandler = new Handler(new AddressHandlerCallback(this, activity));
        googleMap.setOnInfoWindowClickListener(new MapEventListener(this));

        LatLng default_location;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // false lets getBestProvider return a provider even if it is currently disabled; null
        // means no provider matches.
        String provider = activity.locationManager.getBestProvider(criteria, false);
        Location location = null;
        if (provider != null) {
            try {
                location = activity.locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {

            }
        }
        if (location != null) {
            // Handles the cached fix as a fresh update so the activity need not wait for the first
            // one.
            activity.onLocationChanged(location);
        }
        if (provider != null) {
            try {

                // At most every 20000 ms, any distance. A refusal here moves the camera to the
                // fallback even after a cached fix was handled.
                activity.locationManager.requestLocationUpdates(provider, 20000, 0, activity);
            } catch (SecurityException e) {
                default_location = new LatLng(37.439974, 13.681637);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(default_location));
            }
        } else {
            default_location = new LatLng(37.439974, 13.681637);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(default_location));
        }
    }
}
