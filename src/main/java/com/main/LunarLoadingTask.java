package com.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import eclipse.EclipseCalculator;

/**
 * Shows a progress dialog while the local circumstances are being calculated, then opens the lunar simulation.
 * 
 *
 */
class LunarLoadingTask extends AsyncTask<Void, Void, Void> {

	private final ProgressDialog progressDialog; 

	public LunarLoadingTask(final Context context) {
		progressDialog = new ProgressDialog(context);
	}

	/**
	 * Polls without sleeping until the calculation task leaves RUNNING. This runs off the UI
	 * thread, so the dialog keeps showing in the meantime.
	 */
	@Override
	protected Void doInBackground(final Void... nothing) {

		// waits until the calculation task has finished
		while (CircumstanciesLocals.backgroundTask.getStatus().equals(Status.RUNNING)) { };
		return null;
		
	}
		
	@Override
	protected void onPostExecute(final Void result) {

		progressDialog.dismiss();

		// Runs on the UI thread after the wait. It needs currentEclipse to be an EclipseCalculator
		// with at least seven contacts, and uses contacts 0 and 6 as the time span.
		ActivityLauncher.startSimuLluna(
				progressDialog.getContext(),
				((EclipseCalculator) LlistaEclipsis.currentEclipse).contacts[0].getTime().getJulianDay(),
				((EclipseCalculator) LlistaEclipsis.currentEclipse).contacts[6].getTime().getJulianDay(),
				"lluna");
		
		super.onPostExecute(result);	
	}

	@Override
	protected void onPreExecute() {
			
		super.onPreExecute();
		
		progressDialog.setCancelable(false);
		progressDialog.setMessage("");
		progressDialog.show();
		
	}

}
