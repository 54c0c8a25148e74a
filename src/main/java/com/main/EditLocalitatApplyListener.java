/*
 * Dialog button handler that makes the EditLocalitat screen apply its update and close itself,
 * then dismisses the dialog.
 */
package com.main;

import android.content.DialogInterface;

class EditLocalitatApplyListener implements DialogInterface.OnClickListener {
	final EditLocalitat localitatEditor;
	
	EditLocalitatApplyListener(EditLocalitat e) {
		this.localitatEditor = e;
	}
	
	public void onClick(DialogInterface dialog, int id) {
				localitatEditor.updateLocalitat();
				localitatEditor.closeScreen();
				dialog.cancel();
	}
}
