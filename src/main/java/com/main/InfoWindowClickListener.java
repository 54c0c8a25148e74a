package com.main;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
    final MapaGoogle mapa;

    InfoWindowClickListener(MapaGoogle mapaGoogle) {
        mapa = mapaGoogle;
    }

    /**
     * Each info window click closes the info window of the clicked marker.
     */
    @Override
    public void onInfoWindowClick(final Marker marker) {
        marker.hideInfoWindow();
    }
}
