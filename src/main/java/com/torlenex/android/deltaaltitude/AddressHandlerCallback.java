/*
 * Handles messages for the address handler: a message with what 1 carries the address string as
 * obj, and that string becomes the bubble's text; any other what returns false, so the Handler's
 * own handleMessage gets it instead.
 */
package com.torlenex.android.deltaaltitude;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the address that ReverseGeocodeTask found for the current location (what = 1) and
 * puts it into the bubble.
 */
class AddressHandlerCallback implements Handler.Callback {

    final MapReadyCallback mapReadyCallback;
    final MainActivity activity;

    AddressHandlerCallback(MapReadyCallback mapReadyCallback, MainActivity activity) {
        this.mapReadyCallback = mapReadyCallback;
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 1) {
            return false;
        }
        activity.bubbleText.setText((String) message.obj);
        return true;
    }
}
