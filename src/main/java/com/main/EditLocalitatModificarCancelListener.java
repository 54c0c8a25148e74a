/*
 * Cancel button for an EditLocalitatModificar dialog. cancel(), unlike dismiss(), also fires any
 * cancel listener the dialog has.
 */
package com.main;

import android.content.DialogInterface;

/**
 * Only cancels the dialog; the editor is not touched.
 */
class EditLocalitatModificarCancelListener implements DialogInterface.OnClickListener {
	
	private final EditLocalitatModificar editor;
	
	EditLocalitatModificarCancelListener(EditLocalitatModificar editor){
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		
	}
	
}
