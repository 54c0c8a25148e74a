/*
 * Dialog button handler that saves nothing: it dismisses the dialog, closes the editor and reopens
 * locality selection with the text still in the field.
 */
package com.main;

import android.content.DialogInterface;

class EditLocalitatRetryListener implements DialogInterface.OnClickListener {
	final EditLocalitat localitatEditor;
	
	EditLocalitatRetryListener(EditLocalitat e) {
		this.localitatEditor = e;
	}
	
	public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
				dialog.cancel();
				this.localitatEditor.closeScreen();
				ActivityLauncher.startSeleccioLocalitat(localitatEditor, localitatEditor.isForDb, localitatEditor.isForList, EditLocalitat.pais, localitatEditor.localitatView.getText().toString(), true);
	}
}
