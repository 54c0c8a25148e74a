/*
 * Dialog button handler that does nothing, so a click only dismisses the dialog.
 */
package com.main;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	private final Calendari activity;
	
	NoOpClickListener(Calendari activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}	
}
