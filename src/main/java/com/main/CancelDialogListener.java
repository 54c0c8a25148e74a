/*
 * Dialog button listener that cancels whichever dialog its clicked button belongs to, whatever
 * button id arrives.
 */
package com.main;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final SeleccioLocalitat activity;

    CancelDialogListener(SeleccioLocalitat activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
