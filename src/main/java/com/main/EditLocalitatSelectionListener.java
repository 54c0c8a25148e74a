package com.main;

import android.view.View;
import android.widget.AdapterView;

/**
 * Keeps the chosen country name in EditLocalitat.pais and its code (pais_short) in AppState.countryCode.
 */
class EditLocalitatSelectionListener implements AdapterView.OnItemSelectedListener {
	final EditLocalitat localitat;
	
	EditLocalitatSelectionListener(EditLocalitat localitat) {
		this.localitat=localitat;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) { // establir el canvi de país
      	EditLocalitat.pais=localitat.spinnerPais.getSelectedItem().toString();		
		AppState.countryCode=SearchHelper.findCountryCodeByName(EditLocalitat.pais);
	}
	/**
	 * Nothing selected leaves both values unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {				
	}
}
