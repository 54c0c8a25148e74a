package com.main;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs on the UI thread, posted by CalendarSignInThread.
 */
class CalendarPermissionRequest implements Runnable {
	private final CalendarSignInThread signInThread;
	
	CalendarPermissionRequest(CalendarSignInThread thread) {
		this.signInThread = thread;
	}
	
	@Override
	public void run() {
		int permissionCheck = ContextCompat.checkSelfPermission(signInThread.activity, Manifest.permission.READ_CALENDAR);
		
		// Any result other than PERMISSION_GRANTED requests READ_CALENDAR with request code 2. Both
		// branches make the same request, and PERMISSION_GRANTED sets up the views directly.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(signInThread.activity, Manifest.permission.READ_CALENDAR)) {
				ActivityCompat.requestPermissions(signInThread.activity, new String[] {Manifest.permission.READ_CALENDAR}, 2);
			} else {
				ActivityCompat.requestPermissions(signInThread.activity, new String[] {Manifest.permission.READ_CALENDAR}, 2);
			} 
		} else {
			signInThread.activity.setupViews();
		}	
	}
}
