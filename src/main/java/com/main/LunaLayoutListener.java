/*
 * Runs once after the simulation layout is measured. It sets the disc radius from the smaller
 * screen side over the zoom (1080 px with zoom 2 gives 270 px), detaches itself, then derives the
 * pixel scale, the layout centre and the overlays.
 */
package com.main;

import android.os.Build;
import android.view.ViewTreeObserver;

// Calcula radio maximo en pixels de la pantalla
// (solo en la primera ejecucion, una vez creado el layout)
class LunaLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final SimuLluna simu;
	
	LunaLayoutListener(SimuLluna simu) {
		this.simu = simu;
	}
	
	@Override
	public void onGlobalLayout(){
		int smin = Math.min(simu.screenHeight, simu.screenWidth);
    	
		simu.radiusPx = (float) ((0.5 * smin) / simu.zoom);

    	if (Build.VERSION.SDK_INT < 16) {
    		simu.simuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	} else {
    		simu.simuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	}
    	
    	try {
			// The horizontal parallax in degrees times 3600 gives arcseconds, so pixelScale is
			// pixels per arcsecond. If this step throws, pixelScale keeps its previous value.
			simu.pixelScale = (simu.radiusPx / (simu.eclipseData.frame.getHorizontalParallax(simu.currentTime).degrees * 3600.0));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

    	try {
			simu.centerX = (float) ((double) simu.simuLayout.getMeasuredWidth() / 2.0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
    	
    	try {
			simu.centerY = (float) ((double) simu.simuLayout.getMeasuredHeight() / 2.0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

    	try {
			simu.drawOverlays();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
