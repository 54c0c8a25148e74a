/*
 * On the first global layout of circleLayout, it unregisters itself, derives the center, a square
 * side, the moon radius in pixels and pixels per arc second, then calls updateScene.
 */
package com.main;

import android.os.Build;
import android.view.ViewTreeObserver;

import openGL.MoonRenderer;

class SimuOmbraTerraLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final SimuOmbraTerra terra;
	
	SimuOmbraTerraLayoutListener(SimuOmbraTerra terra) {
		this.terra=terra;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// Removing itself first makes this setup run only once; below API 16 only the older method
		// name exists.
		if (Build.VERSION.SDK_INT<16) {
			terra.circleLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else {
			terra.circleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		try {
			terra.centerX=(float)(terra.circleLayout.getMeasuredWidth() / 2.0);
			terra.centerY=(float)(terra.circleLayout.getMeasuredHeight() / 2.0);
			terra.screenWidth=(int)(terra.centerX*2.0);
			terra.screenHeight=(int)(terra.centerY*2.0);
			// Example: a measured size of 1000x800 gives center 500,400 and side 800.
			terra.screenWidth=Math.min(terra.screenWidth,terra.screenHeight);
			terra.moonRadiusPx=(float)(terra.screenWidth*MoonRenderer.scale/2.0);
			// A failed parallax lookup leaves angularScale unchanged, and updateScene still runs.
			try {
				terra.angularScale=terra.moonRadiusPx/(terra.eclipse.frame.getHorizontalParallax(terra.currentTime).degrees*3600.0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			terra.updateScene();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
