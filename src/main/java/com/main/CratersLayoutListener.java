package com.main;

import android.os.Build;
import android.view.ViewTreeObserver;

class CratersLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final CratersFigura craters;

    final double scaleFactor;

    CratersLayoutListener(CratersFigura figura, double scaleFactor) {
        this.craters = figura;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Sizes are known only after layout, so this runs once and then removes itself.
     */
    public void onGlobalLayout() {
        craters.unusedInt = craters.simuLayout.getHeight();
        craters.circleOffset = craters.simuLayout.getWidth();
        if (craters.unusedInt > craters.circleOffset) {
            craters.unusedInt = craters.circleOffset;
        }
        // 41% of the smaller side, e.g. 1000×800 gives 328 px.
        int d = Math.min(craters.unusedInt, craters.circleOffset);
        craters.craterScale = (float) (((double) d) * 0.41d);
        // Below API 16 only the older removal method exists.
        if (Build.VERSION.SDK_INT < 16) {
            craters.simuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            craters.simuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        try {
            // pixels per arcsecond of the apparent radius
            craters.timeOffset = (craters.craterScale / (craters.data.frame.getHorizontalParallax(scaleFactor).degrees * 3600.0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
