package com.main;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.SeekBar;

// Temporizador del modo en vivo: avanza la simulacion con la hora actual
class LunaCountDownTimer extends CountDownTimer {
	final SimuLluna simu;
	
	LunaCountDownTimer(SimuLluna simu,
			long startTime, long interval) {
		super(startTime, interval);
		this.simu = simu;
	}

	@Override
	public void onFinish(){
		// Live mode ended: controls are re-enabled and the live checkbox is hidden.
		simu.timeSeekBar.setEnabled(true);
		simu.maximButton.setEnabled(true);
		simu.liveCheckBox.setChecked(false);
		simu.liveCheckBox.setVisibility(View.GONE);

		double progress = ((simu.currentTime - simu.startTime) / (simu.endTime - simu.startTime)) * simu.timeSeekBar.getMax();
		simu.timeSeekBar.setProgress((int) progress);
	}

	@Override
	public void onTick(long millisUntilFinished){
		// Current time follows the clock, shifted by the eclipse's deltaT (in seconds).
		simu.currentTime = SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(simu.eclipseData.deltaT).getJulianDay() + 0.0;
		simu.refreshDisplay();

		SeekBar bar = simu.timeSeekBar;
		// Fraction of the start to end span scaled to the bar, e.g. 0.25 of the span with max 1000
		// gives 250.
		double progress = ((simu.currentTime - simu.startTime) / (simu.endTime - simu.startTime)) * simu.timeSeekBar.getMax();
		bar.setProgress((int) progress);
	}
}
