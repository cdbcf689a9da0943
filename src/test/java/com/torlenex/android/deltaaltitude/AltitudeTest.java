/*
 * Drives MainActivity under Robolectric with a local elevation server, tapping through the map's
 * stored click listener and waiting until the altitude text changes. The expected texts are worked
 * out from the two grid altitudes: the percent change is the rise over the start altitude, and the
 * grade is the rise over the rounded aerial distance. One test runs the background tasks one at a
 * time to check naming, one serves addresses over local https, and one stops the elevation server
 * to check the fallback text.
 */
package com.torlenex.android.deltaaltitude;

import static com.torlenex.android.deltaaltitude.MapScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import localservice.ElevationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Taps on the map give altitudes from the local elevation service (grid points
 * 37.5,13.75 = 610 m and 37.75,14.0 = 1120 m), then the delta, distance and grade, in both units.
 */
@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {

    MainActivity activity;

    @Before
    public void openTheMap() throws Exception {
        // The elevation server starts before the activity, so the first tap already finds it.
        ElevationServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so everything posted during setup, such as the ad request, is done
        // before a test taps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Remembers the text from before the tap; because it waits for a change, a tap that gives the
     * same text as the last one would time out.
     */
    String tap(double latitude, double longitude) throws InterruptedException {
        String before = activity.altitudeText.getText().toString();
        activity.googleMap.mapClickListener.onMapClick(new LatLng(latitude, longitude));
        waitFor(() -> !activity.altitudeText.getText().toString().equals(before));
        return activity.altitudeText.getText().toString();
    }

    @Test
    public void oneTapGivesTheAltitudeAndASecondTheDeltaDistanceAndGrade() throws Exception {
        // With one point there is no delta yet, only the altitude of that point: 610 m.
        assertEquals("Altitude: 610 m", tap(37.5, 13.75));
        assertEquals(1, activity.googleMap.markers.size());

        // From 610 to 1120 is a 510 m rise, and 510 / 610 gives the 83.6% change.
        assertEquals("Δ Altitude from A to B\n\n610 → 1120 m\n\n510.0 m rise\n83.6% change", tap(37.75, 14.0));
        // pointCount 1 and the first point now in the start slot confirm the shift.
        assertEquals(1, activity.pointCount);
        assertEquals(37.5, activity.markers[1].latitude, 1e-9);
        double aerial = activity.computeAerialDistance(37.5, 13.75, 37.75, 14.0);
        // The two points are about 35.45 km apart over the surface.
        assertEquals(35.45, aerial / 1000, 0.05);
        // The expected text rounds the distance to whole meters and shows it in km with three
        // decimals, and it rounds the grade to two decimals: 510 over about 35450 m is about 1.44
        // %.
        assertEquals("Aerial Distance = " + Math.round(aerial) / 1000.0 + " km\nGrade = "
                        + Math.round(510 / (double) Math.round(aerial) * 100 * 100) / 100.0 + " %",
                activity.distanceText.getText().toString());

        // A drop between two points, the way back.
        assertEquals("Δ Altitude from A to B\n\n1120 → 610 m\n\n510.0 m drop\n-45.5% change", tap(37.5, 13.75));
    }

    @Test
    public void feetGiveFeetAndMiles() throws Exception {
        // Feet are chosen before the first tap, so every value comes out in ft and mi.
        shadowOf(activity).clickMenuItem(R.id.units_feet);
        assertEquals("Altitude: 2001 ft", tap(37.5, 13.75));
        // 1120 m is about 3674.5 ft and rounds to 3675, and 610 m rounds to 2001, giving 1674 ft;
        // the change stays at 83.6%.
        assertEquals("Δ Altitude from A to B\n\n2001 → 3675 ft\n\n1674.0 ft rise\n83.6% change", tap(37.75, 14.0));
        // The distance in feet is rounded first, then shown in miles with three decimals.
        double feet = Math.round(activity.computeAerialDistance(37.5, 13.75, 37.75, 14.0) * 3.28084);
        assertEquals("Aerial Distance = " + Math.round(feet * 1000 / 5280) / 1000.0 + " mi\nGrade = "
                        + Math.round(1674 / feet * 100 * 100) / 100.0 + " %",
                activity.distanceText.getText().toString());

        // A short distance stays in feet.
        tap(37.7501, 14.0);
        // A step of 0.0001° of latitude, about 11 m, is short enough to stay in feet instead of
        // miles.
        assertEquals("Aerial Distance = 36.0 ft", activity.distanceText.getText().toString().split("\n")[0]);
    }

    @Test
    @Config(shadows = MapScreenTest.GeocoderWithAddress.class)
    public void pointsWithAddressesAreNamed() {
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // Every AsyncTask goes into this queue instead of running, so the tasks of a tap run one
        // at a time and in order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        for (LatLng point : new LatLng[] {new LatLng(37.5, 13.75), new LatLng(37.75, 14.0)}) {
            activity.googleMap.mapClickListener.onMapClick(point);
            while (!tasks.isEmpty()) {
                // The main looper is idled after each task, so that task's posted result is
                // handled before the next one starts, which the address-before-altitude order
                // needs.
                tasks.poll().run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Both points get the single address the shadow geocoder returns, so A and B carry the
        // same name.
        assertEquals("Δ Altitude from Via Roma 1, Agrigento to Via Roma 1, Agrigento\n\n610 → 1120 m\n\n"
                + "510.0 m rise\n83.6% change", activity.altitudeText.getText().toString());
    }

    @Test
    public void addressesFromTheWebKeepTheirAccents() throws Exception {
        // Without a device geocoder both lookups ask the web service: here a local https server
        // with the certificate that the build made and the tests' JVM trusts.
        ShadowGeocoder.setIsPresent(false);
        char[] password = "changeit".toCharArray();
        // The server's key store is the same PKCS12 file the JVM uses as its trust store, so the
        // client trusts the server's certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Bound to loopback on port 443, the default https port.
        HttpsServer geocoder = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        geocoder.setHttpsConfigurator(new HttpsConfigurator(tls));
        geocoder.createContext("/maps/api/geocode/xml", exchange -> {
            // The body is UTF-8 with a non-ASCII letter, so decoding it in any other charset would
            // show up in the assertions.
            byte[] body = "<formatted_address>Zürich, Schweiz</formatted_address>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        geocoder.start();
        try {
            // A fix fills the bubble from the web answer; the tap after it names its end point
            // from the same service.
            activity.onLocationChanged(MapScreenTest.fix(47.37, 8.54));
            waitFor(() -> activity.bubbleText.getText().length() > 0);
            assertEquals("Zürich, Schweiz", activity.bubbleText.getText().toString());
            tap(37.5, 13.75);
            assertEquals("Zürich, Schweiz", activity.markers[2].title);
        } finally {
            // Stopped in finally, so port 443 is free again even when an assertion fails.
            geocoder.stop(0);
        }
    }

    @Test
    public void withEveryServiceDownTheAltitudeIsNotAvailableAfterThreeRetries() throws Exception {
        // With the elevation server down every lookup fails, and the tap ends on the not-available
        // text.
        ElevationServer.stop();
        try {
            assertEquals("Altitude not available.  Check your connection.", tap(37.5, 13.75));
        } finally {
            // Restarted even when the assertion fails.
            ElevationServer.start();
        }
    }
}
