/*
 * Confirms the start-year picker dialog of the location screen by copying the picked year into
 * that screen's button and the shared settings, then closes the dialog.
 */
package com.main;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

class StartYearConfirmListener implements View.OnClickListener {

    final SeleccioLocalitat activity;

    final NumberPicker picker;

    final Dialog dialog;

    StartYearConfirmListener(SeleccioLocalitat activity, NumberPicker picker, Dialog dialog) {
        this.activity = activity;
        this.picker = picker;
        this.dialog = dialog;
    }

    /**
     * The button label and Settings.defaultStartYear take the same picked value before the dialog closes.
     */
    public void onClick(View view) {
        activity.startYearButton.setText(String.valueOf(picker.getValue()));
        // defaultEndYear is not compared with this value here.
        Settings.defaultStartYear = picker.getValue();
        dialog.dismiss();
    }
}
