/*
 * Countdown timer that drives MapaGoogle's live playback. Each tick sets currentTime to the
 * present Julian day shifted by the eclipse's deltaT, redraws the shadows and moves the seek bar
 * to match. When the timer finishes, it re-enables the seek bar and the slow checkbox, then
 * unchecks and hides the live checkbox.
 */
package com.main;

import android.os.CountDownTimer;
import android.view.View;

class MapaProgressTimer extends CountDownTimer {
    final MapaGoogle mapa;

    MapaProgressTimer(MapaGoogle mapa, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mapa = mapa;
    }

    @Override
    public void onFinish() {
        mapa.timeSeekBar.setEnabled(true);
        mapa.slowCheckBox.setEnabled(true);
        mapa.liveCheckBox.setChecked(false);
        mapa.liveCheckBox.setVisibility(View.INVISIBLE);
        // This is the fraction of the startTime to endTime span that has elapsed. For example,
        // start 10, end 12 and current 10.5 give 0.25, which with a seek bar max of 1000 sets
        // progress to 250.
        final double fraccio = (mapa.currentTime - mapa.startTime) / (mapa.endTime - mapa.startTime);
        mapa.timeSeekBar.setProgress((int) (fraccio * mapa.timeSeekBar.getMax()));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Adds deltaT divided by 86400, a seconds-to-days scale, so 3600 adds 1/24 day.
        mapa.currentTime = SearchHelper.currentDateTime(Settings.timeZone).getJulianDay() + 0.0 + LlistaEclipsis.currentEclipse.deltaT / (24 * 3600.0);

        try {
            // A failed redraw is only logged, so the seek bar still moves on this tick.
            mapa.refreshShadows();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        final double fraccio = (mapa.currentTime - mapa.startTime) / (mapa.endTime - mapa.startTime);
        mapa.timeSeekBar.setProgress((int) (fraccio * mapa.timeSeekBar.getMax()));
    }
}
