package com.main;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Runs off the UI thread and posts the permission step back to it.
 */
class CalendarSignInThread extends Thread {
	final Calendari activity;
	
	CalendarSignInThread(Calendari activity) {
		this.activity = activity;
	}
	
	@Override
    public void run() {
        try {
            try {
                GoogleAuthUtil.requestGoogleAccountsAccess(Calendari.context);
                activity.runOnUiThread(new CalendarPermissionRequest(this));
            } catch (Exception e) {
	        	// This exception type carries an Intent, which is started for result with request
	        	// code 3. Other exceptions are logged and the screen goes on with the device's
	        	// accounts.
	        	if (e instanceof UserRecoverableAuthException) {
	        		Intent intent = ((UserRecoverableAuthException)e).getIntent();
	                activity.startActivityForResult(intent, 3);
	                finalize();
	
	        	} else {
	        		Log.e("SignIn", "Exception in getting google accounts" + e);
	        		activity.runOnUiThread(new CalendarPermissionRequest(this));
	        	}
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
