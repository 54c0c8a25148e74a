/*
 * View click listener that dismisses the dialog given at construction, so any view it is attached
 * to closes it.
 */
package com.main;

import android.app.Dialog;
import android.view.View;

class DismissDialogOnClick implements View.OnClickListener {

    final SeleccioLocalitat activity;

    final Dialog dialog;

    DismissDialogOnClick(SeleccioLocalitat activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        dialog.dismiss();
    }
}
