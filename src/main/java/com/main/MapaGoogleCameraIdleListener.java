/*
 * When the map camera stops moving, compares the new position and zoom with those last saved on
 * MapaGoogle. If either has changed and drawLines is set, it redraws the overlays that depend on
 * zoom: the sun circle for ECL_SOL events, or the transit shadows for TRANSIT events. It then
 * stores the new position and zoom for the next comparison.
 */
package com.main;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class MapaGoogleCameraIdleListener implements GoogleMap.OnCameraIdleListener {
    final MapaGoogle mapa;

    MapaGoogleCameraIdleListener(MapaGoogle mapaGoogle) {
        mapa = mapaGoogle;
    }

    @Override
    public void onCameraIdle() {
        final CameraPosition cameraPositionNou = mapa.map.getCameraPosition();
        if (!mapa.cameraPosition.equals(cameraPositionNou) || (cameraPositionNou.zoom != mapa.zoom)) {
            if (mapa.drawLines) {
                // The sun circle is skipped while zoom is still -1.
                if ((mapa.zoom != -1) && Settings.eventType.equals(EventType.ECL_SOL)) {
                    mapa.sunCircle.remove();
                    // The value halves with each zoom level and is used as the circle's radius.
                    // For example, zoom 2 gives 75000/4 = 18750 and zoom 3 gives 9375.
                    final double diameter = 75000 / Math.pow(2, cameraPositionNou.zoom);
                    mapa.sunCircleOptions.radius(diameter);
                    mapa.sunCircle = mapa.map.addCircle(mapa.sunCircleOptions);
                }
            }
            if (mapa.drawLines && (Settings.eventType != null && Settings.eventType.equals(EventType.TRANSIT))) {
                try {
                    mapa.drawTransitShadows(cameraPositionNou.zoom);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // These are saved after the comparison on every call, so the next idle event is compared
        // with this one.
        mapa.zoom = cameraPositionNou.zoom;
        mapa.cameraPosition = cameraPositionNou;
    }
}
