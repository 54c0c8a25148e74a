/*
 * Drives the live mode of SimuOmbraTerra: each tick moves currentTime to the present and redraws,
 * and the finish hands control back to the SeekBar.
 */
package com.main;

import android.os.CountDownTimer;
import android.view.View;

class SimuOmbraTerraTimer extends CountDownTimer {
	final SimuOmbraTerra terra;
	
	SimuOmbraTerraTimer(SimuOmbraTerra terra, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.terra=terra;
	}

	@Override
	public void onFinish() {
		terra.timeSeekBar.setEnabled(true);
		terra.maximButton.setEnabled(true);
		terra.liveCheckBox.setChecked(false);
		terra.liveCheckBox.setVisibility(View.GONE);
		// Progress is the elapsed fraction of startTime..endTime times the bar's maximum. Example:
		// halfway with a maximum of 1000 gives 500.
		double relation=(terra.currentTime-terra.startTime)/(terra.endTime-terra.startTime);
		double pr=terra.timeSeekBar.getMax();
		terra.timeSeekBar.setProgress((int)(relation*pr));
	}
	@Override
	public void onTick(long millisUntilFinished) {
		// The current UTC time, shifted by eclipse.deltaT seconds, becomes a Julian day.
		terra.currentTime=SearchHelper.currentDateTime(EclipseContract.utcZone).addSeconds(terra.eclipse.deltaT).getJulianDay()+0.0;
		terra.refreshViews();
		double relation=(terra.currentTime-terra.startTime)/(terra.endTime-terra.startTime);
		double pr=terra.timeSeekBar.getMax();
		terra.timeSeekBar.setProgress((int)(relation*pr));
	}
}
