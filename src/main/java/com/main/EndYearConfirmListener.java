/*
 * OK button of the end-year picker dialog in SeleccioLocalitat.
 */
package com.main;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

class EndYearConfirmListener implements View.OnClickListener {

    final SeleccioLocalitat activity;

    final NumberPicker picker;

    final Dialog dialog;

    EndYearConfirmListener(SeleccioLocalitat activity, NumberPicker picker, Dialog dialog) {
        this.activity = activity;
        this.picker = picker;
        this.dialog = dialog;
    }

    /**
     * The button label and Settings.defaultEndYear take the same picked value before the dialog closes.
     */
    public void onClick(View view) {
        activity.endYearButton.setText(String.valueOf(picker.getValue()));
        Settings.defaultEndYear = picker.getValue();
        // Uses dismiss() and not cancel(), so a cancel listener on the dialog does not run after a
        // year is confirmed.
        dialog.dismiss();
    }
}
