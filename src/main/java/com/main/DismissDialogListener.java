/*
 * Dialog button listener that cancels the dialog its button belongs to, for any button id.
 */
package com.main;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final SeleccioLocalitat activity;

    DismissDialogListener(SeleccioLocalitat activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
