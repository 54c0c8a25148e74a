/*
 * Dialog listener that sets the app-wide Settings time zone to UTC, refreshes its display name,
 * then rebuilds the CircumstanciesLocals scene and recomputes its details. An exception from the
 * recompute is only logged.
 */
package com.main;

import android.content.DialogInterface;

import java.util.TimeZone;

class UtcTimeZoneClickListener implements DialogInterface.OnClickListener {
    final CircumstanciesLocals locals;

    UtcTimeZoneClickListener(CircumstanciesLocals circumstanciesLocals) {
        locals = circumstanciesLocals;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The UTC display name is taken in Settings.displayLocale.
        Settings.timeZone = TimeZone.getTimeZone("UTC");
        // Settings.timeZone is static, so every later reader of it sees UTC, not just this screen.
        Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.displayLocale);
        locals.setupScene();
        try {
            locals.updateDetails();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
