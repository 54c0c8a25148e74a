/*
 * Dialog button in CircumstanciesGenerals that returns to the eclipse list and closes the current
 * screen.
 */
package com.main;

import android.content.DialogInterface;

import eclipse.EclipseCalculator;

class LunarSarosClickListener implements DialogInterface.OnClickListener {
    final CircumstanciesGenerals generals;

    LunarSarosClickListener(CircumstanciesGenerals circumstanciesGenerals) {
        generals = circumstanciesGenerals;
    }

    /**
     * Reopens the eclipse list for the stored year range with getPlanetCode() as the last argument.
     * The current eclipse must be an EclipseCalculator for the cast to succeed.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        ActivityLauncher.startLlistaEclipsis(generals, Settings.defaultStartYear, Settings.defaultEndYear, null, null, 0, 0, false, false, ((EclipseCalculator) LlistaEclipsis.currentEclipse).getPlanetCode());
        // Finished after the launch, so going back from the list skips this screen.
        generals.finish();
    }
}
