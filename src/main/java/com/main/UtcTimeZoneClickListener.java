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
        // The UTC display name is taken in Settings.locale.
        Settings.timeZone = TimeZone.getTimeZone("UTC");
        Settings.timeZoneName = Settings.timeZone.getDisplayName(Settings.locale);
        // The zone is updated before recalculating; a recalculation error is only printed.
        locals.updateTimeZone();
        try {
            locals.recalculate();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
