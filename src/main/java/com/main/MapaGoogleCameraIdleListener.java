package com.main;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class MapaGoogleCameraIdleListener implements GoogleMap.b_2 {
    final MapaGoogle mapa;

    MapaGoogleCameraIdleListener(MapaGoogle mapaGoogle) {
        mapa = mapaGoogle;
    }

    @Override
    public void o() {
        final CameraPosition cameraPositionNou = mapa.map.b();
        // Redraws only when the camera or the zoom changed since the last idle callback.
        if (!mapa.cameraPosition.equals(cameraPositionNou) || (cameraPositionNou.b != mapa.zoom)) {
            if (mapa.drawLines) {
                if ((mapa.zoom != -1) && Settings.eventType.equals(EventType.ECL_SOL)) {
                    mapa.sunCircle.a();
                    // Each zoom level halves the size; for example, zoom 10 gives 75000 / 1024 ≈
                    // 73.2.
                    final double diameter = 75000 / Math.pow(2, mapa.zoom);
                    mapa.sunCircleOptions.a(diameter);
                    mapa.sunCircle = mapa.map.a(mapa.sunCircleOptions);
                }
            }
            if (mapa.drawLines && (Settings.eventType != null && Settings.eventType.equals(EventType.TRANSIT))) {
                try {
                    mapa.drawTransitShadows(cameraPositionNou.b);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Stored last so that the next idle callback compares against this camera state.
        mapa.zoom = cameraPositionNou.b;
        mapa.cameraPosition = cameraPositionNou;
    }
}
