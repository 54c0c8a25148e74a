/*
 * Country spinner handler for SeleccioLocalitat.
 */
package com.main;

import android.view.View;
import android.widget.AdapterView;

/** A country picked in SeleccioLocalitat's country spinner: its cities are loaded. */
class CountryItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final SeleccioLocalitat seleccio;

    CountryItemSelectedListener(SeleccioLocalitat activity) {
        this.seleccio = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Runs on every selection event, so the city list always follows the country that is
        // shown.
        seleccio.loadCities();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
