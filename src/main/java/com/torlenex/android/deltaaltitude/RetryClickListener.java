/*
 * Only dismisses the dialog; the screen stays open, and nothing happens until the user taps the
 * upgrade button again.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;

/**
 * OK of the dialog saying the upgrade is still loading: closes it so the user can tap again.
 */
class RetryClickListener implements DialogInterface.OnClickListener {

    final PurchaseApp activity;

    RetryClickListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
