/*
 * Dismisses the dialog and then finishes PurchaseApp, so the upgrade screen closes with no
 * purchase made.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;

/**
 * OK of the dialog saying the upgrade could not be loaded: closes the screen.
 */
class UpgradeErrorOkListener implements DialogInterface.OnClickListener {

    final PurchaseApp activity;

    UpgradeErrorOkListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
