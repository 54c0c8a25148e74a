package com.main;

import android.app.Dialog;
import android.view.View;

/**
 * Listener que tanca el dialeg.
 *
 */
class DialogDismissListener implements View.OnClickListener {
	final SeleccioLocalitat localitat;
	final Dialog dialog;

	/**
	 * Constructor predeterminat.
	 * @param localitat Objecte SeleccioLocalitat que mostra el dialeg.
	 * @param dialog Objecte que conte el finestra a tancar.
	 */
	DialogDismissListener(SeleccioLocalitat localitat, Dialog dialog) {
		this.localitat = localitat;
		this.dialog = dialog;
	}

	/**
	 * Tanca el dialeg.
	 */
	@Override
	public void onClick(View v) {
		// Closing the dialog is the only action, so the same listener fits any button in it.
		dialog.dismiss();
	}
}
