package com.main;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoWindowClickListener implements GoogleMap.c_3 {
    final MapaGoogle mapa;

    InfoWindowClickListener(MapaGoogle mapaGoogle) {
        mapa = mapaGoogle;
    }

    /**
     * Each info window click calls marker.b() on the clicked marker.
     */
    @Override
    public void a(final Marker marker) {
        marker.b();
    }
}
