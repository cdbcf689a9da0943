/*
 * Checks map start-up, location handling and ads on MainActivity under Robolectric, with the
 * Geocoder shadowed so that every position has one fixed address. Locations go in through the
 * shadow LocationManager, either as a last known fix set between create and start or as a
 * simulated later fix. waitFor and fix are shared with AltitudeTest.
 */
package com.torlenex.android.deltaaltitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The map screen, where am I, and the ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.GeocoderWithAddress.class)
public class MapScreenTest {

    /** Robolectric's geocoder, given one address for every position. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Answers true, so the app takes the device-geocoder path instead of the web lookup.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the position and maxResults and always returns the same single address line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Via Roma 1, Agrigento");
            return Collections.singletonList(address);
        }
    }

    static Location fix(double latitude, double longitude) {
        // A GPS fix with only the coordinates set, with no accuracy or time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s of real time; background threads run during the
        // sleep, and idle delivers what they posted to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a late success still passes and a failure reports
        // timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void theMapComesUpHybridWithTheBubbleAndTheCameraAtTheLastFix() throws Exception {
        // Fine location is granted, so the location layer can be turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // The last fix is set after create but before start, so it is already there when the
        // screen comes up.
        shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.3, 13.5));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        GoogleMap map = activity.googleMap;
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        assertTrue(map.myLocationEnabled);
        assertSame(activity.bubbleAdapter, map.infoWindowAdapter);
        assertSame(activity.bubbleView, activity.bubbleAdapter.getInfoContents(null));
        assertEquals(37.3, map.cameraTarget.latitude, 1e-9);
        assertEquals(13.5, map.cameraTarget.longitude, 1e-9);
        // Exactly one location listener is registered.
        assertEquals(1, shadowOf(activity.locationManager).getLocationUpdateListeners().size());

        // Where am I: the fix's address and coordinates fill the bubble.
        waitFor(() -> activity.bubbleText.getText().length() > 0);
        // The bubble is filled only after the background reverse geocode, hence the wait just
        // before this line.
        assertEquals("Via Roma 1, Agrigento", activity.bubbleText.getText().toString());
        // Six decimals in US format, whatever the device locale.
        assertEquals("37.300000, 13.500000", activity.coordinatesText.getText().toString());

        // A later fix moves the camera there.
        shadowOf(activity.locationManager).simulateLocation(fix(37.6, 14.1));
        // Idling delivers the simulated fix to onLocationChanged, which moves the camera at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.6, map.cameraTarget.latitude, 1e-9);
        assertEquals("37.600000, 14.100000", activity.coordinatesText.getText().toString());
    }

    @Test
    public void withoutAProviderTheCameraGoesToTheDefaultAndWithoutPermissionNoLocationLayer() {
        // The providers are removed after create but before start, and no permission is granted in
        // this test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        LocationManager locationManager = controller.get().locationManager;
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).removeProvider(provider);
        }
        GoogleMap map = controller.start().resume().visible().get().googleMap;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.myLocationEnabled);
        // The camera falls back to a fixed default point.
        assertEquals(37.439974, map.cameraTarget.latitude, 1e-9);
        assertEquals(13.681637, map.cameraTarget.longitude, 1e-9);
    }

    @Test
    public void anUnpurchasedStartLoadsAnAdAndAPurchasedOneHidesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An unpurchased start posts an ad request; the AdView keeps the last request, which lists
        // two test devices.
        assertEquals(2, activity.adView.lastRequest.testDevices.size());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());

        // The flag is written under the same file and key that QueryPurchasesListener uses, and
        // then a fresh activity reads it in onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("appIsPurchased", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No request at all, and the ad view is gone.
        assertNull(activity.adView.lastRequest);
        assertEquals(View.GONE, activity.adView.getVisibility());
    }
}
