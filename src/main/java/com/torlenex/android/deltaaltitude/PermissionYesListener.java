/*
 * Dismisses the dialog first, then calls requestFineLocation on the LocationRequestActivity it was
 * built with.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;

/**
 * The "yes" of the dialog shown after a denial: asks for the location permission again.
 */
class PermissionYesListener implements DialogInterface.OnClickListener {

	final LocationRequestActivity activity;

	PermissionYesListener(final LocationRequestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.requestFineLocation();
	}
}
