/*
 * Dialog button listener that does nothing except cancel the dialog it belongs to.
 */
package com.main;

import android.content.DialogInterface;

final class DefaultCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
