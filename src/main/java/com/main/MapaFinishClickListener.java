/*
 * Dialog listener that closes the Mapa activity held in the loader's activityRef. The cast
 * requires that reference to hold a Mapa.
 */
package com.main;

import android.content.DialogInterface;

class MapaFinishClickListener implements DialogInterface.OnClickListener {
    final Mapa.MapImageLoader mapaRef;

    MapaFinishClickListener(Mapa.MapImageLoader mapaRef) {
        this.mapaRef = mapaRef;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        ((Mapa) mapaRef.activityRef.get()).finish();
    }
}
