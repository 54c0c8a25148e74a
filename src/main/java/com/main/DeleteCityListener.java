/*
 * Dialog button handler that makes SeleccioLocalitat delete its city. The button index i is
 * ignored, so any button it is attached to does the same.
 */
package com.main;

import android.content.DialogInterface;

class DeleteCityListener implements DialogInterface.OnClickListener
{
	final SeleccioLocalitat seleccio;
	
	DeleteCityListener( SeleccioLocalitat activity )
	{
		this.seleccio = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		// Deletes the city before cancelling the dialog.
		seleccio.deleteCity();
		dialogInterface.cancel();
	}
}
