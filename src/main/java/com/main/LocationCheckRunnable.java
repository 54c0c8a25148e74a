/*
 * A self-rescheduling task that, when a location permission is granted, reads the last GPS fix.
 * When the CircumstanciesLocals screen has set needsRefresh, it turns the screen's text green for
 * a recent, accurate fix or red otherwise, then clears the flag. It reposts itself on the screen's
 * handler every 60 seconds. If both permissions are missing it returns before reposting, so the
 * polling stops.
 */
package com.main;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.location.Location;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

class LocationCheckRunnable implements Runnable {
    final CircumstanciesLocals locals;

    LocationCheckRunnable(CircumstanciesLocals circumstanciesLocals) {
        locals = circumstanciesLocals;
    }

    @Override
    public void run() {
        // Either fine or coarse permission lets the check continue; it stops only when both are
        // denied.
        if (ContextCompat.checkSelfPermission(locals.context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED && ContextCompat.checkSelfPermission(locals.context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return;
        }
        final Calendar calendar = Calendar.getInstance();
        // getLastKnownLocation can return null when there is no fix, and that case is handled
        // below as red.
        final Location location = locals.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Only a pending request gets an answer, and only once. Later runs keep polling silently
        // until needsRefresh is set again.
        if (locals.needsRefresh) {
            if (location != null) {
                final float precision = location.getAccuracy();
                // For example, a fix 30 seconds old with 20 m accuracy turns green, while one with
                // 150 m accuracy, or one 90 seconds old, turns red.
                if ((calendar.getTimeInMillis() - location.getTime() > 60000) || precision > 100) {
                    // més d'un minut o amb precisió pitjor que 100 metres, no fiable
                    locals.setTextRed();
                } else {
                    locals.setTextGreen();
                }
            } else {
                locals.setTextRed();
            }
            locals.needsRefresh = false;
        }
        locals.handler.postDelayed(this, 60000);
    }
}
