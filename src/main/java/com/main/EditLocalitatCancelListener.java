/*
 * Dialog button listener that cancels its dialog; it keeps the EditLocalitat passed to its
 * constructor.
 */
package com.main;

import android.content.DialogInterface;

class EditLocalitatCancelListener implements DialogInterface.OnClickListener {

    final EditLocalitat editLocalitat;

    EditLocalitatCancelListener(EditLocalitat editLocalitat) {
        this.editLocalitat = editLocalitat;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
