package com.main;

import android.content.DialogInterface;

/**
 * Only cancels the dialog; the editor is not touched.
 */
class EditLocalitatCancelListener3 implements DialogInterface.OnClickListener {
	
	private final EditLocalitatModificar editor;
	
	EditLocalitatCancelListener3(EditLocalitatModificar editor){
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		
	}
	
}
