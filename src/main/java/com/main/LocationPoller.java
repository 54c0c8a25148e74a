/*
 * Runnable that re-posts itself on countdown.handler every 15 minutes. After a shake, it judges
 * the last GPS fix and sets the countdown indicator red or green. It needs a location permission,
 * and the first run must be posted elsewhere.
 */
package com.main;

import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

class LocationPoller implements Runnable {

    final Countdown countdown;

    LocationPoller(Countdown countdown) {
        this.countdown = countdown;
    }

    public void run() {
        // Without either permission it returns without rescheduling, so
        // polling stops.
        if (ContextCompat.checkSelfPermission(countdown.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(countdown.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long dataTicks = Calendar.getInstance().getTimeInMillis();
        Location locationGPS = countdown.locationManager.getLastKnownLocation("gps");
        // The fix is judged only when a shake was flagged; the flag is then cleared, so each shake
        // gives one verdict.
        if (countdown.shakeDetected) {
            if (locationGPS != null) {
                float accuracy = locationGPS.getAccuracy();
                // Red when the fix is more than 60000 ms old or its accuracy is above 100 m.
                // Example: 90 s old at 20 m is red, and 30 s old at 50 m is green; no fix is red
                // too.
                if (dataTicks - locationGPS.getTime() > 60000 || accuracy > 100) {
                    countdown.setRed();
                } else {
                    countdown.setGreen();
                }
            } else {
                countdown.setRed();
            }
            countdown.shakeDetected = false;
        }
        // 900000 ms is 15 minutes; runs that pass the permission check always reschedule
        // themselves.
        countdown.handler.postDelayed(this, 900000);
    }
}
