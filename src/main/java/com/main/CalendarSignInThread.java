package com.main;

import android.content.Intent;
import android.util.Log;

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
                g.a.a.a.b.b_2.a(Calendari.context);
                activity.runOnUiThread(new CalendarPermissionRequest(this));
            } catch (Exception e) {
	        	// This exception type carries an Intent, which is started for result with request
	        	// code 3. Other exceptions are only logged.
	        	if (e instanceof g.a.a.a.b.d_2) {
	        		g.a.a.a.b.d_2 gjre = (g.a.a.a.b.d_2)e;
	        		Intent intent = gjre.a();
	                activity.startActivityForResult(intent, 3);
	                finalize();
	
	        	} else {
	        		Log.e("SignIn", "Exception in getting google accounts" + e);
	        	}
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
