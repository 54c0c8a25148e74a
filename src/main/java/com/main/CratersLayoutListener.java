/*
 * Once the layout has been measured, records its size on the CratersFigura and derives the crater
 * drawing scale from the smaller side. It removes itself so this runs only once, then turns that
 * scale into pixels per arcsecond using the horizontal parallax at the given Julian day.
 */
package com.main;

import android.os.Build;
import android.view.ViewTreeObserver;

class CratersLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final CratersFigura craters;

    final double julianDay;

    CratersLayoutListener(CratersFigura figura, double julianDay) {
        this.craters = figura;
        this.julianDay = julianDay;
    }

    public void onGlobalLayout() {
        craters.layoutHeight = craters.simuLayout.getHeight();
        craters.layoutWidth = craters.simuLayout.getWidth();
        // After this clamp the height never exceeds the width, so d is the height. Example: height
        // 1200, width 720 gives d = 720 and craterScale = 295.2.
        if (craters.layoutHeight > craters.layoutWidth) {
            craters.layoutHeight = craters.layoutWidth;
        }
        int d = Math.min(craters.layoutHeight, craters.layoutWidth);
        craters.craterScale = (float) (((double) d) * 0.41d);
        // API levels below 16 only have the older method name; removing the listener stops later
        // layout passes from recomputing the scale.
        if (Build.VERSION.SDK_INT < 16) {
            craters.simuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            craters.simuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        try {
            // pixels per arcsecond of the apparent radius
            craters.pixelsPerArcsec = (craters.craterScale / (craters.data.frame.getHorizontalParallax(julianDay).degrees * 3600.0));
        } catch (Exception ex) {
            // If the parallax lookup throws, the trace is printed and pixelsPerArcsec keeps its
            // previous value.
            ex.printStackTrace();
        }
    }
}
