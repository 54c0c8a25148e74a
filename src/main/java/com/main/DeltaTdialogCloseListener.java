/*
 * Dialog button handler that only calls finish() on the DeltaTdialog it was built with, saving
 * nothing.
 */
package com.main;

import android.content.DialogInterface;

class DeltaTdialogCloseListener implements DialogInterface.OnClickListener {
	final DeltaTdialog tdialog;

	DeltaTdialogCloseListener(DeltaTdialog tdialog) {
		this.tdialog=tdialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		tdialog.finish();
	}
}
