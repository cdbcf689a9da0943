/*
 * Robolectric tests of how the app starts. If fine location is already granted,
 * LocationRequestActivity forwards to SplashScreen, which opens MainActivity once SPLASH_MS has
 * passed. Without that permission, the request screen asks with request code 4, and any of these
 * leads to MainActivity: a grant, the No button of the denial dialog, or the skip button. Each
 * test builds fresh activities with Robolectric.buildActivity(...).setup(), which takes them
 * through create, start and resume. Each test moves time forward by idling the main looper, so
 * delayed posts run only when a test idles it.
 */
package com.torlenex.android.deltaaltitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, the location permission and the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A one-permission array, used both to grant the permission before launch and as the
     * permissions argument of the results the tests hand in.
     */
    static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Reads the next Intent recorded by the activity's shadow. That read removes the Intent, so a
     * later call sees the one after it. The check passes only if the Intent names the expected
     * class and the sender has called finish().
     */
    static void assertOpened(Class<?> expected, android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was opened", next);
        // The check compares class names because the Intent carries only the component's name, not
        // the Class itself.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void grantedPermissionGoesThroughSplashToTheMap() {
        // The grant must come before the activity is built, because setup() alone already shows it
        // forwarding to the splash.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        LocationRequestActivity start = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();
        assertOpened(SplashScreen.class, start);

        // The splash is built separately because Robolectric only records the started Intent and
        // does not launch the activity it names.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Nothing is opened yet, because the main looper runs delayed posts only when the test
        // advances its clock.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Advancing by exactly SPLASH_MS is enough, since a post due at that moment runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_MS));
        assertOpened(MainActivity.class, splash);

        // A splash closed before its delay opens nothing.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_MS));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionTheRequestScreenAsksAndAGrantOpensTheMap() {
        LocationRequestActivity start = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();
        // Without the grant, the screen stays open and waits for the user.
        assertNull(shadowOf(start).getNextStartedActivity());

        // The shadow records the permission request instead of showing a system dialog. Code 4 is
        // the same code the tests later pass back into onRequestPermissionsResult.
        start.findViewById(R.id.request_button).performClick();
        assertEquals(4, shadowOf(start).getLastRequestedPermission().requestCode);

        // The test delivers the result by calling the callback directly, as the system would after
        // the user chooses.
        start.onRequestPermissionsResult(4, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertOpened(MainActivity.class, start);
    }

    @Test
    public void aDenialShowsTheDialogWhoseNoOpensTheMapAndYesAsksAgain() {
        LocationRequestActivity start = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();
        start.onRequestPermissionsResult(4, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        // getLatestAlertDialog returns the most recently shown AlertDialog. Matching its message
        // to the string resource shows it is the denial dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.location_request_scrn_txt), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog passes button clicks to their listeners through a handler message, so the
        // main looper must run before the click has any effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(start).getLastRequestedPermission().requestCode);
        // Activity.requestPermissions starts an intent with this action, so the repeated request
        // also shows up as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(start).getNextStartedActivity().getAction());
        // The activity stays open while it waits for the new answer.
        assertFalse(start.isFinishing());

        // An interrupted request (no results) counts as a denial.
        start.onRequestPermissionsResult(4, FINE, new int[0]);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog was dismissed by its Yes click, so isShowing proves the dialog was
        // shown again for the second denial.
        assertTrue(dialog.isShowing());
        // No is the negative button, and it sends the user on to the map without location.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(MainActivity.class, start);
    }

    @Test
    public void skipOpensTheMap() {
        LocationRequestActivity start = Robolectric.buildActivity(LocationRequestActivity.class).setup().get();
        // Skip needs no permission answer at all and leads straight on, with the request screen
        // finished.
        start.findViewById(R.id.skip_button).performClick();
        assertOpened(MainActivity.class, start);
    }
}
