/*
 * Dialog button handler that starts a fresh EventInsertTask for the activity on each click, since
 * one AsyncTask instance can run only once.
 */
package com.main;

import android.content.DialogInterface;

class SyncClickListener implements DialogInterface.OnClickListener {
	private final Calendari activity;
	private final Calendari parent;
	
	SyncClickListener(Calendari parent, Calendari activity) {
		this.parent = parent;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new Calendari.EventInsertTask(activity).execute();
	}
}
