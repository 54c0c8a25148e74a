/*
 * Dialog button handler that closes the activity held by the owning insert task's weak reference.
 */
package com.main;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
	private final Calendari.EventInsertTask owner;
	
	DialogOkListener(Calendari.EventInsertTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activityRef.get().finish();
	}
}
