/*
 * A dialog button listener that stores its CircumstanciesGenerals screen but takes no action of
 * its own when clicked.
 */
package com.main;

import android.content.DialogInterface;

class GeneralsDismissClickListener implements DialogInterface.OnClickListener {
    final CircumstanciesGenerals generals;

    GeneralsDismissClickListener(CircumstanciesGenerals circumstanciesGenerals) {
        generals = circumstanciesGenerals;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
    }
}
