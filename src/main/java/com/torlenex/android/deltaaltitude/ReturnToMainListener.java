/*
 * On a dialog button click, dismisses the dialog, starts MainActivity from the given
 * LocationRequestActivity, then finishes that activity so it leaves the back stack.
 */
package com.torlenex.android.deltaaltitude;

import android.content.DialogInterface;
import android.content.Intent;

class ReturnToMainListener implements DialogInterface.OnClickListener {

	final LocationRequestActivity activity;

	ReturnToMainListener(final LocationRequestActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);	
        activity.finish();
	}

}
