/*
 * Runs the upgrade flow on a PurchaseApp reached from MainActivity's menu, against a BillingClient
 * whose purchases are refused unless grantPurchasesForTest(true) has been called. Each test clicks
 * the upgrade button or calls a billing callback, idles the main looper, and reads the outcome
 * from toasts, dialogs, the stored purchase flag and whether the activity is finishing. Delays are
 * stepped through with idleFor on the paused looper.
 */
package com.torlenex.android.deltaaltitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade purchase, opened from the map screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void storeAnswersUnpaidAgain() {
        // Restores the default of refused purchases, so a granted purchase does not carry over
        // into the next test.
        BillingClient.grantPurchasesForTest(false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Goes through the menu so the Intent that MainActivity builds is the one used; idling lets
     * the billing connection and the product query answer before the test acts.
     */
    static PurchaseApp openFromTheMapScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.upgrade);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseApp.class.getName(), intent.getComponent().getClassName());
        PurchaseApp purchase = Robolectric.buildActivity(PurchaseApp.class, intent).setup().get();
        idle();
        return purchase;
    }

    static boolean appIsPurchased() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
                .getBoolean("appIsPurchased", false);
    }

    static String message(Dialog dialog) {
        // Reads the standard message view of the AlertDialogs shown here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theStoreAnswersCancelledToTheUpgrade() {
        PurchaseApp activity = openFromTheMapScreen();
        // The product query has answered by the time the screen is open.
        assertTrue(activity.productsLoaded);
        activity.findViewById(R.id.upgrade_button).performClick();
        idle();
        // With purchases refused, the click ends in a toast, no stored purchase, and a screen that
        // stays open.
        assertEquals(activity.getString(2131689507), ShadowToast.getTextOfLatestToast());
        assertFalse(appIsPurchased());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGrantedPurchaseIsAcknowledgedStoredAndThanked() {
        BillingClient.grantPurchasesForTest(true);
        PurchaseApp activity = openFromTheMapScreen();
        activity.findViewById(R.id.upgrade_button).performClick();
        idle();
        // The granted purchase is stored as owned before any delay passes.
        assertTrue(appIsPurchased());
        List<Purchase> owned = new ArrayList<>();
        // A second client queries the same purchases to check that the purchase was acknowledged.
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> owned.addAll(purchases));
        idle();
        assertTrue(owned.get(0).isAcknowledged());
        assertFalse(activity.isFinishing());

        // After 1300 ms the post-purchase task has run: the thanks toast is shown and the screen
        // is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(activity.getString(R.string.thanks_review), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnloadedProductGivesNothingThenARetryThenAnError() {
        PurchaseApp activity = openFromTheMapScreen();
        // Both fields are reset by hand, as if the store had never answered.
        activity.productsLoaded = false;
        activity.productDetails = null;

        activity.findViewById(R.id.upgrade_button).performClick();
        // The first click without a product shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        // After 4 s a second click offers to repeat, and the dialog's negative button only closes
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.findViewById(R.id.upgrade_button).performClick();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.repeat_purchase_cycle), message(retry));
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(retry.isShowing());
        assertFalse(activity.isFinishing());

        // Another 5 s later a third click gives up with product_error, and its OK button finishes
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.upgrade_button).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.product_error), message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLostConnectionShowsADialogWhoseOkConnectsAgain() {
        PurchaseApp activity = openFromTheMapScreen();
        activity.productsLoaded = false;
        // The callback is called directly with productsLoaded cleared, so only a new connection
        // can set it again.
        activity.onBillingServiceDisconnected();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_connection), message(dialog));
        // OK dismisses the dialog, the dismissal posts a new connection, and idling lets its
        // product answer arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue("a new connection loaded the product again", activity.productsLoaded);
    }
}
