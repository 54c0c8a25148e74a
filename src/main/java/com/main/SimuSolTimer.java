/*
 * Drives the live mode of SimuSol: each tick sets currentTime to now, redraws and moves the
 * SeekBar, and the finish re-enables the manual controls and unchecks live mode.
 */
package com.main;

import android.os.CountDownTimer;

class SimuSolTimer extends CountDownTimer {
	final SimuSol sol;
	
	SimuSolTimer(SimuSol sol, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.sol=sol;
	}

	@Override
	public void onFinish() {
		sol.timeSeekBar.setEnabled(true);
		sol.maximButton.setEnabled(true);
		sol.liveCheckBox.setChecked(false);
		double relation=(sol.currentTime-sol.startTime)/(sol.endTime-sol.startTime);
		double pr=sol.timeSeekBar.getMax();
		sol.timeSeekBar.setProgress((int)(relation*pr));

	}

	@Override
	public void onTick(long millisUntilFinished) {
		// deltaT is in seconds, so dividing by 86400 turns it into days before it is added to the
		// UTC Julian day.
		sol.currentTime=SearchHelper.currentDateTime(EclipseContract.utcZone).getJulianDay()+0.0+LlistaEclipsis.currentEclipse.deltaT/86400.0;
		sol.updateDisplay();
		// A time outside startTime..endTime gives a fraction outside 0..1.
		double relation=(sol.currentTime-sol.startTime)/(sol.endTime-sol.startTime);
		double pr=sol.timeSeekBar.getMax();
		sol.timeSeekBar.setProgress((int)(relation*pr));
	}

}
