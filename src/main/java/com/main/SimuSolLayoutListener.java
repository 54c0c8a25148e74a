/*
 * Sets up the SimuSol drawing geometry once linearLayout has a size: it stores the size, the
 * center and a radius of 0.38 of the shorter side, unregisters itself, picks the arc-second scale
 * by event type and calls drawOverlay.
 */
package com.main;

import android.os.Build;
import android.view.ViewTreeObserver;

import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;

class SimuSolLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final SimuSol sol;
	
	SimuSolLayoutListener(SimuSol sol) {
		this.sol=sol;
	}

	@Override
    public void onGlobalLayout() { //caldría implementar aquesta interface a la classe, o passar el listener per paràmetre???
		double jd;
		int ll;
		
    	sol.layoutHeight=sol.linearLayout.getHeight();
    	sol.layoutWidth=sol.linearLayout.getWidth();
    	ll=Math.min(sol.layoutHeight, sol.layoutWidth);
    	// Example: 1000x600 gives radius 228 and center 500,300.
    	sol.radius=(float)(ll*0.38);
    	sol.centerX=sol.layoutWidth/2;
    	sol.centerY=sol.layoutHeight/2;
    	jd=LlistaEclipsis.currentEclipse.position.getJulianDay();
    	if (Build.VERSION.SDK_INT<16) {
    		sol.linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	}
    	else {
    		sol.linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	}
		try {
			// Only ECL_SOL and TRANSIT set scale, as the radius over the horizontal parallax in
			// arc seconds at the eclipse's own instant; other event types keep the old scale.
			switch (Settings.eventType) {
			case ECL_SOL:	
    			sol.eclipseData=(SolarEclipse)LlistaEclipsis.currentEclipse;	    		
	    		sol.scale=sol.radius/(sol.eclipseData.epoch.getHorizontalParallax(jd).degrees*3600.0); //només en els eclipsis hem d'escalar amb el radi (aparent?), no el diàmetre
	    		break;
			case TRANSIT:
				sol.transitData=(SatelliteTrack)LlistaEclipsis.currentEclipse;
	    		sol.scale=sol.radius/(sol.transitData.epoch.getHorizontalParallax(jd).degrees*3600.0);
	    		break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// drawOverlay runs even when the scaling failed.
		try {
    		sol.drawOverlay();
    	}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
