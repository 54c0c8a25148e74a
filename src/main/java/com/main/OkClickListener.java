/*
 * Dialog button handler that finishes the activity passed as the second constructor argument.
 */
package com.main;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
	private final Calendari activity;
	private final Calendari parent;
	
	OkClickListener(Calendari parent, Calendari activity) {
		this.parent = parent;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
