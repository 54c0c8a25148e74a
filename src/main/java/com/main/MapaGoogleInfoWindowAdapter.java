/*
 * Supplies the contents of map info windows. It converts the marker's degrees to a radian Position
 * and fills MapaGoogle's shared infoWindowView. In local time-zone mode it starts a TimezoneTask,
 * but only once a location is set; otherwise it updates the view directly. getInfoWindow returns
 * null, so the map draws its default frame around these contents.
 */
package com.main;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import astro.Position;

class MapaGoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    final MapaGoogle mapa;

    MapaGoogleInfoWindowAdapter(MapaGoogle mapaGoogle) {
        mapa = mapaGoogle;
    }

    @Override
    public View getInfoContents(Marker marker) {
        final LatLng latLng = marker.getPosition();
        final Position position = new Position(Math.toRadians(latLng.longitude), Math.toRadians(latLng.latitude));
        if (AppState.timeZoneMode.equals(TimeZoneMode.LOCAL)) {
            if (mapa.locationSet) {
                new MapaGoogle.TimezoneTask(mapa, position, marker).execute();
            }
        } else {
            try {
                mapa.updateInfoWindow(position, true);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        return mapa.infoWindowView;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
