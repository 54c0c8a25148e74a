package com.main;

import android.app.ProgressDialog;
import android.location.LocationManager;
import android.os.Handler;

import java.util.Calendar;

/**
 * Worker thread that polls the last known location of one provider, then either starts geocoding
 * or dismisses the progress dialog.
 */
final class LocationPollThread extends Thread {
	final long timeoutMillis;
	final LocationManager locationManager;
	final String provider;
	final String localitatName;
	final SeleccioLocalitat localitat;
	final boolean useGps;
	final boolean useNetwork;
	final boolean autoSave;
	final boolean showDialog;
	final boolean finishOnSuccess;
	final ProgressDialog progressDialog;
	final Handler handler;
	Calendar calendar = Calendar.getInstance();
	long startMillis = calendar.getTimeInMillis();
	long fixAge = 0;
	
	LocationPollThread(long timeoutMillis, LocationManager locationManager,
			String provider, String localitatName, SeleccioLocalitat localitat, boolean useGps, boolean useNetwork,
			boolean autoSave, boolean showDialog, boolean finishOnSuccess, ProgressDialog progressDialog, Handler handler) {
		this.timeoutMillis = timeoutMillis;
		this.locationManager = locationManager;
		this.provider = provider;
		this.localitatName = localitatName;
		this.localitat = localitat;
		this.useGps = useGps;
		this.useNetwork = useNetwork;
		this.autoSave = autoSave;
		this.showDialog = showDialog;
		this.finishOnSuccess = finishOnSuccess;
		this.progressDialog = progressDialog;
		this.handler = handler;
	}
	
	public void run() {
		// Cleared first so a location left from an earlier run is not taken as a fresh fix.
		AppState.lastLocation = null;
		calendar = Calendar.getInstance();
		// startMillis is refreshed to the current time on each pass. The loop therefore spins
		// until the clock reaches timeoutMillis + 10,000 ms, and does not stop early when a fix
		// arrives.
		while (startMillis -timeoutMillis < 10000L) {
			AppState.lastLocation = locationManager.getLastKnownLocation(provider);
			calendar = Calendar.getInstance();
			startMillis = calendar.getTimeInMillis();
			if (AppState.lastLocation != null) {
				long fixTime = AppState.lastLocation.getTime();
				// Age of the latest fix in milliseconds.
				fixAge = Calendar.getInstance().getTimeInMillis() - fixTime;
			}
		}
		// Geocoding runs only with a non-empty name and a found location. The handler gets message
		// 0 on both paths.
		if (!localitatName.equals("") && AppState.lastLocation != null) {
			new SearchHelper.GeocodeTask(localitat, useGps, useNetwork, autoSave, showDialog, finishOnSuccess, progressDialog).execute();
		} else
			progressDialog.dismiss();
		handler.sendEmptyMessage(0);
	}
}
