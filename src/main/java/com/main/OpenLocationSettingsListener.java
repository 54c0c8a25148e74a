/*
 * Dialog button handler that opens the system location-source settings from the stored activity;
 * the dialog itself is left alone.
 */
package com.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
	final Activity activity;
	
	OpenLocationSettingsListener(Activity activity) {
		this.activity = activity;
	}
	
	public void onClick(@SuppressWarnings("unused") DialogInterface dial, @SuppressWarnings("unused") int id) {
		activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
