/*
 * Shows thanks_review as a long toast and then finishes PurchaseApp; the toast is not tied to the
 * activity, so it stays visible after the screen closes.
 */
package com.torlenex.android.deltaaltitude;

import android.widget.Toast;

/**
 * Runs once the upgrade is owned: thanks the user, asks for a review and closes the screen.
 */
class PostPurchaseTask implements Runnable {

    final PurchaseApp activity;

    PostPurchaseTask(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.thanks_review, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
