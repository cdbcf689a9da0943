/*
 * Only dismisses the dialog; the reconnect has to come from whatever listens to the dismissal, as
 * ConnectionErrorDismissListener does.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;

/**
 * OK of the no-connection dialog: closes it; ConnectionErrorDismissListener then connects again.
 */
class ConnectionErrorRetryListener implements DialogInterface.OnClickListener {

    final PurchaseApp activity;

    ConnectionErrorRetryListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
