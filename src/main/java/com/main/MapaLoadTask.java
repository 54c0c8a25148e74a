/*
 * Background task that shows a non-cancelable progress dialog and waits until
 * LlistaEclipsis.computeTask stops running. Then, on the UI thread, it opens MapaGoogle for the
 * current eclipse, but only when that eclipse is marked dirty. A solar eclipse whose label ends in
 * "S" is centred on its stored maximum position. Any other eclipse is centred on the body position
 * computed for its Julian day and converted to horizontal coordinates.
 */
package com.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import astro.CelestialBody;
import astro.SkyPosition;
import calcEclipsi2.src.R;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;

class MapaLoadTask extends AsyncTask<Void, Void, Void> {

    private final ProgressDialog dialog;

    public MapaLoadTask(final Context context) {
        // The dialog is created with the task's Context, and dialog.getContext() later provides
        // the Context used to launch the map.
        dialog = new ProgressDialog(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Busy-waits on the worker thread while the compute task is RUNNING. If that task is
        // PENDING or already FINISHED, the loop exits at once.
        while (LlistaEclipsis.computeTask.getStatus().equals(Status.RUNNING)) {
            // wait
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

        // The dialog is dismissed before any check, so every path below closes it, including the
        // early returns.
        dialog.dismiss();
        double longitud;
        double latitud;

        if (LlistaEclipsis.currentEclipse instanceof SolarEclipse) {
            // An eclipse that is not dirty opens no map.
            if (!((SolarEclipse) LlistaEclipsis.currentEclipse).dirty) {
                super.onPostExecute(param);
                return;
            }
            // Labels ending in "S" use the stored maximumPosition. Other solar labels must belong
            // to a SatelliteTrack, because the else branch casts to it.
            if (((SolarEclipse) LlistaEclipsis.currentEclipse).label.endsWith("S")) {
                // global is true and both list and database flags are false, so MapaGoogle
                // receives drawLines "true", isForList "false" and isForDb "false".
                ActivityLauncher.startMapaGoogle(dialog.getContext(), ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLongitude().degrees, ((SolarEclipse) LlistaEclipsis.currentEclipse).maximumPosition.getLatitude().degrees, true, false, false, ScreenType.C_GENERALS);
                super.onPostExecute(param);
            } else {
                double jd = ((SatelliteTrack) LlistaEclipsis.currentEclipse).position.getJulianDay();
                CelestialBody moon = ((SatelliteTrack) LlistaEclipsis.currentEclipse).bodyModel.getEquatorialCoordinates(jd);
                SkyPosition moonPos = null;
                try {
                    moonPos = moon.toHorizontal(jd);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                longitud = moonPos.getLongitude().degrees;
                latitud = moonPos.getLatitude().degrees;
                ActivityLauncher.startMapaGoogle(dialog.getContext(), longitud, latitud, true, false, false, ScreenType.C_GENERALS);
                super.onPostExecute(param);
            }
        } else {
            if (!((EclipseCalculator) LlistaEclipsis.currentEclipse).dirty) {
                super.onPostExecute(param);
                return;
            }
            // Same centre computation as the SatelliteTrack branch, using this eclipse's position
            // and frame.
            double jd = ((EclipseCalculator) LlistaEclipsis.currentEclipse).position.getJulianDay();
            CelestialBody moon = ((EclipseCalculator) LlistaEclipsis.currentEclipse).frame.getEquatorialCoordinates(jd);
            SkyPosition moonPos = null;
            try {
                moonPos = moon.toHorizontal(jd);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            longitud = moonPos.getLongitude().degrees;
            latitud = moonPos.getLatitude().degrees;
            ActivityLauncher.startMapaGoogle(dialog.getContext(), longitud, latitud, true, false, false, ScreenType.C_GENERALS);
            super.onPostExecute(param);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);
        // The message text comes from the string resource generantMapa.
        dialog.setMessage(dialog.getContext().getResources().getString(R.string.generantMapa));
        dialog.show();
    }
}
