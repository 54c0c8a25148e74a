/*
 * A dialog button listener that holds a CircumstanciesGenerals reference but does nothing itself
 * when the button is clicked.
 */
package com.main;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final CircumstanciesGenerals generals;

    CancelClickListener(CircumstanciesGenerals circumstanciesGenerals) {
        generals = circumstanciesGenerals;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
    }
}
