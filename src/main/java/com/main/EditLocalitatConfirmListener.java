/*
 * Dialog button handler that saves a new locality, dismisses the dialog and closes the editor,
 * then reopens locality selection with the typed locality text.
 */
package com.main;

import android.content.DialogInterface;

class EditLocalitatConfirmListener implements DialogInterface.OnClickListener {
	final EditLocalitat localitatEditor;
	
	EditLocalitatConfirmListener(EditLocalitat e) {
		this.localitatEditor = e;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		localitatEditor.saveNewLocalitat();
		dialog.cancel();
		this.localitatEditor.closeScreen();
		ActivityLauncher.startSeleccioLocalitat(localitatEditor, localitatEditor.isForDb, localitatEditor.isForList, EditLocalitat.pais, localitatEditor.localitatView.getText().toString(), true);
	}
}
