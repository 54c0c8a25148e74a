/*
 * Runnable that shows a long, centred toast reporting a failed location lookup.
 */
package com.main;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import calcEclipsi2.src.R;

/**
 * Shows the location error message centred on screen. setDuration repeats Toast.LENGTH_LONG.
 */
final class LocationErrorToast implements Runnable {
	final Activity activity;
	
	LocationErrorToast(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// The message comes from the errorLocalitzacio string resource of the activity passed in,
		// so that activity must still have its resources.
		Toast error = Toast.makeText(this.activity, activity.getResources().getString(R.string.errorLocalitzacio), Toast.LENGTH_LONG);
		error.setGravity(Gravity.CENTER, 0, 0);
		error.setDuration(Toast.LENGTH_LONG);
		error.show();
	}
}
