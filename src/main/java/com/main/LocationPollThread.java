/*
 * Background thread that polls one location provider's last known fix until ten seconds after
 * searchStartMillis, then either starts geocoding or gives up. The fix is shared through the
 * static AppState.lastLocation. A GeocodeTask runs only when countryName is non-empty and a fix
 * was found; otherwise the progress dialog is dismissed here. The handler gets message 0 after
 * either branch.
 */
package com.main;

import android.app.ProgressDialog;
import android.location.LocationManager;
import android.os.Handler;

import java.util.Calendar;

final class LocationPollThread extends Thread {
	final long searchStartMillis;
	final LocationManager locationManager;
	final String provider;
	final String countryName;
	final SeleccioLocalitat localitat;
	final boolean isForDb;
	final boolean isForList;
	final boolean isNew;
	final boolean changeCoord;
	final boolean isGps;
	final ProgressDialog progressDialog;
	final Handler handler;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Set when the thread object is built, so the first loop test uses construction time, not the
	 * time run starts.
	 */
	long nowMillis = calendar.getTimeInMillis();
	long fixAge = 0;
	
	LocationPollThread(long searchStartMillis, LocationManager locationManager,
			String provider, String countryName, SeleccioLocalitat localitat, boolean isForDb, boolean isForList,
			boolean isNew, boolean changeCoord, boolean isGps, ProgressDialog progressDialog, Handler handler) {
		this.searchStartMillis = searchStartMillis;
		this.locationManager = locationManager;
		this.provider = provider;
		this.countryName = countryName;
		this.localitat = localitat;
		this.isForDb = isForDb;
		this.isForList = isForList;
		this.isNew = isNew;
		this.changeCoord = changeCoord;
		this.isGps = isGps;
		this.progressDialog = progressDialog;
		this.handler = handler;
	}
	
	public void run() {
		// Cleared first, so a fix left from an earlier search cannot count as this search's
		// result.
		AppState.lastLocation = null;
		calendar = Calendar.getInstance();
		// nowMillis is refreshed to the current time on each pass. The loop therefore spins
		// until the clock reaches searchStartMillis + 10,000 ms, and does not stop early when a fix
		// arrives.
		while (nowMillis -searchStartMillis < 10000L) {
			AppState.lastLocation = locationManager.getLastKnownLocation(provider);
			calendar = Calendar.getInstance();
			nowMillis = calendar.getTimeInMillis();
			if (AppState.lastLocation != null) {
				long fixTime = AppState.lastLocation.getTime();
				fixAge = Calendar.getInstance().getTimeInMillis() - fixTime;
			}
		}
		if (!countryName.equals("") && AppState.lastLocation != null) {
			new SearchHelper.GeocodeTask(localitat, isForDb, isForList, isNew, changeCoord, isGps, progressDialog).execute();
		} else
			progressDialog.dismiss();
		// Sent after both branches, so the handler hears of completion whether or not geocoding
		// started.
		handler.sendEmptyMessage(0);
	}
}
