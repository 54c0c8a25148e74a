/*
 * Handles city picks in SeleccioLocalitat. It refreshes the results, records an existing country
 * and city pair as the start place, and flags the location as unsaved when the pick differs from
 * the spinner's tag.
 */
package com.main;

import android.view.View;
import android.widget.AdapterView;

class CityItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	final SeleccioLocalitat seleccio;
	
	CityItemSelectedListener( SeleccioLocalitat activity )
	{
		this.seleccio = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Runs before the checks, so the results refresh even for a pair that does not exist.
		seleccio.updateResults();
		
		// Changes the current city only when this country and city pair exists.
		if( SearchHelper.localityExists(seleccio.countrySpinner.getSelectedItem().toString(), seleccio.citySpinner.getSelectedItem().toString()) ) {
			AppState.initialCity	= seleccio.citySpinner.getSelectedItem().toString();
			// Stores the short code looked up by the shown country name, not the name itself.
			AppState.initialCountry	= SeleccioLocalitat.countryShortNames.get(seleccio.countrySpinner.getSelectedItem().toString());
		}
			
		// Any selection that differs from the spinner's tag marks the location as not saved.
		if ( !seleccio.citySpinner.getTag().equals(seleccio.citySpinner.getSelectedItem().toString()) )
			Settings.locationSaved = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// Do nothing
	}
}
