/*
 * Decline button for an EditLocalitat dialog. cancel() also runs the dialog's cancel listener, if
 * one is set.
 */
package com.main;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog, leaving the editor and its fields unchanged.
 */
class EditLocalitatDeclineListener implements DialogInterface.OnClickListener {
	final EditLocalitat localitatEditor;
	
	EditLocalitatDeclineListener(EditLocalitat e) {
		this.localitatEditor = e;
	}
	
	public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
	}
}
