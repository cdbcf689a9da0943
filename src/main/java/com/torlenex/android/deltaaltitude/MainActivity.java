/*
 * Taps on the map become two waypoints: the newest is the end point and the one before it moves to
 * the start, and each tap starts an address lookup and an elevation lookup in the background.
 * Their results come back as messages on the main-thread handler, which either writes the altitude
 * text (what 2) or rechecks whether both points are named (what 1). Location fixes move the
 * camera, fill the coordinates text and start a reverse geocode. The options menu switches all
 * unit fields at once or opens PurchaseApp, and the stored purchase flag decides at start whether
 * an ad is requested.
 */
package com.torlenex.android.deltaaltitude;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * The map screen. A tap on the map sets a point and shows its altitude; with two points it shows
 * the altitude difference, aerial distance and grade between them.
 */
public class MainActivity extends AppCompatActivity implements LocationListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Assigned outside this class once the map is ready; onLocationChanged and onMapClick use it.
     */
    GoogleMap googleMap;
    MapView mapView;
    MapBubbleAdapter bubbleAdapter;
    View bubbleView;
    TextView bubbleText;
    TextView coordinatesText;
    Handler addressHandler;
    LocationManager locationManager;
    AdView adView;

    /** markers[1] is the start point, markers[2] the end point; markers[0] is not used. */
    Waypoint[] markers = new Waypoint[3];
    Handler handler;
    LatLng position;
    double elevation;
    double currentAltitude;
    /**
     * Counts taps that pushed an end point into the start slot: two taps leave it at 1, three at
     * 2.
     */
    int pointCount;
    boolean hideDistance;
    /**
     * Cleared on every tap and set again only by a what-1 message, once both points have non-empty
     * titles.
     */
    boolean pointsNamed;
    TextView altitudeText;
    TextView distanceText;

    String units = "meters";
    /**
     * Multiplies meters into the chosen unit: 610 m times 3.28084 gives about 2001 ft.
     */
    double unitFactor = 1;
    String unitLabel = " m";
    /** Turns the unit into km (meters) or mi (feet). */
    double distanceFactor = 0.001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        altitudeText = findViewById(R.id.altitude_text);
        distanceText = findViewById(R.id.distance_text);
        adView = findViewById(R.id.adView);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Main-looper handler for results from background work: what 2 carries the altitude text
        // as obj, what 1 asks for pointsNamed to be rechecked, and any other message is consumed
        // with no effect.
        handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 2) {
                altitudeText.setText((String) message.obj);
            } else if (message.what == 1) {
                // markers[2] needs no null check here: markers[1] is only ever filled from a
                // non-null markers[2], and markers[2] is set again right after.
                pointsNamed = markers[1] != null && markers[1].title != null && !markers[1].title.isEmpty()
                        && markers[2].title != null && !markers[2].title.isEmpty();
            }
            return true;
        });

        mapView = findViewById(R.id.map);
        // The MapView must get onCreate with the saved state before getMapAsync; the map itself is
        // handed to MapReadyCallback later, not here.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new MapReadyCallback(this));

        // This is the flag QueryPurchasesListener stores; with no stored value it counts as not
        // purchased, and an ad is requested.
        if (getSharedPreferences("purchase_pref", MODE_PRIVATE).getBoolean("appIsPurchased", false)) {
            adView.setVisibility(View.GONE);
        } else {
            handler.post(new AdRequestRunnable(this));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops fixes from reaching this listener once the activity is gone.
        locationManager.removeUpdates(this);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(here));
        coordinatesText.setText(String.format(Locale.US, "%.6f, %.6f", here.latitude, here.longitude));
        // Looks up the fix's address off the main thread; the camera and the coordinates change at
        // once, without waiting for it.
        new ReverseGeocodeTask(this).execute(new Location[] {location});
    }

    /** A tap on the map: the tapped point becomes the end point and the earlier one the start. */
    @Override
    public void onMapClick(LatLng point) {
        position = point;
        // The first tap only fills the end slot; from the second on, the old end moves to the
        // start. Tapping P then Q leaves markers[1] = P, markers[2] = Q and pointCount 1.
        if (markers[2] != null) {
            markers[1] = markers[2];
            pointCount++;
        }
        markers[2] = new Waypoint(point.latitude, point.longitude);
        // The new end point has no title yet, so the points count as unnamed until a what-1
        // message rechecks them.
        pointsNamed = false;
        // The address goes first (tasks run one at a time) so that the altitude text can name it.
        Location location = new Location("");
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        new AddressLookupTask(this).execute(new Location[] {location});
        new ElevationTask(this, 0).execute();
        // One marker per tap; none is removed here, so earlier taps stay marked.
        googleMap.addMarker(new MarkerOptions().position(point));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map's default reaction does not follow; the
        // info window is opened by hand instead.
        marker.showInfoWindow();
        return true;
    }

    /** The distance in meters over the earth's surface. */
    double computeAerialDistance(double lat1, double lon1, double lat2, double lon2) {
        // distanceBetween writes the distance into results[0]; a one-element array asks for the
        // distance alone, without bearings.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /** The grade in percent. */
    double computeGrade(double rise, double run) {
        // A zero run gives 0 rather than an infinite or NaN grade; a rise of 510 over a run of
        // 35450 gives about 1.44.
        return run == 0 ? 0 : rise / run * 100;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each unit choice sets all four unit fields together, so they never disagree; only unit
        // items get checked.
        if (id == R.id.units_meters) {
            units = "meters";
            unitFactor = 1;
            unitLabel = " m";
            distanceFactor = 0.001;
        } else if (id == R.id.units_feet) {
            units = "feet";
            unitFactor = 3.28084;
            unitLabel = " ft";
            // Miles per foot, because distances are first turned into feet by unitFactor: 5280 ft
            // becomes 1 mi.
            distanceFactor = 1 / 5280.0;
        } else if (id == R.id.upgrade) {
            startActivity(new Intent(this, PurchaseApp.class));
            return true;
        } else {
            // Any other item goes to the superclass and is not checked.
            return super.onOptionsItemSelected(item);
        }
        item.setChecked(true);
        return true;
    }

}
