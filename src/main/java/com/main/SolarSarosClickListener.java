/*
 * Handles a dialog button by reopening the eclipse list for the stored year range, filtered by the
 * current eclipse's Saros number, then closing the general-circumstances screen.
 */
package com.main;

import android.content.DialogInterface;

import eclipse.SolarEclipse;

class SolarSarosClickListener implements DialogInterface.OnClickListener {
    final CircumstanciesGenerals generals;

    SolarSarosClickListener(CircumstanciesGenerals circumstanciesGenerals) {
        generals = circumstanciesGenerals;
    }

    /**
     * Reopens the eclipse list for the stored years with the Saros number of the current eclipse,
     * which must be a SolarEclipse.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        // The cast throws ClassCastException unless LlistaEclipsis.currentEclipse is a
        // SolarEclipse; its planetCode holds the saros argument that the SolarEclipse constructor
        // received.
        ActivityLauncher.startLlistaEclipsis(generals, Settings.defaultStartYear, Settings.defaultEndYear, null, null, 0, 0, false, false, ((SolarEclipse) LlistaEclipsis.currentEclipse).planetCode);
        generals.finish();
    }
}
