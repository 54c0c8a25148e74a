/*
 * Dialog button handler that calls saveDeltaT() and then finish() on its DeltaTdialog, so the
 * value is stored before the dialog closes.
 */
package com.main;

import android.content.DialogInterface;

class DeltaTdialogConfirmListener implements DialogInterface.OnClickListener {
	final DeltaTdialog tdialog;

	DeltaTdialogConfirmListener(DeltaTdialog tdialog) {
		this.tdialog=tdialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		tdialog.saveDeltaT();
		tdialog.finish();
	}
}
