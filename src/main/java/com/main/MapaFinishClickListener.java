package com.main;

import android.content.DialogInterface;

class MapaFinishClickListener implements DialogInterface.OnClickListener {
    final Mapa.MapaRef mapaRef;

    MapaFinishClickListener(Mapa.MapaRef mapaRef) {
        this.mapaRef = mapaRef;
    }

    /**
     * Finishes the Mapa activity held by mapaRef when the dialog button is pressed.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        ((Mapa) mapaRef.activityRef.get()).finish();
    }
}
