/*
 * Reacts to the dismissal itself rather than to a button, so any way of closing the no-connection
 * dialog leads to a new billing connection.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;

/**
 * Once the no-connection dialog is gone, a new connection to the store is posted.
 */
class ConnectionErrorDismissListener implements DialogInterface.OnDismissListener {

    final PurchaseApp activity;

    ConnectionErrorDismissListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The Runnable is stored in the shared delayedTask field, replacing whatever it held; post
        // runs it on the handler's looper after this callback returns.
        activity.delayedTask = activity::startBillingConnection;
        activity.handler.post(activity.delayedTask);
    }
}
