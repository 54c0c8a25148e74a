package com.main;

import android.view.View;

/**
 * Opens the figure of the crater at the given row of the craters table.
 * 
 *
 */
class CraterClickListener implements View.OnClickListener {

	final CratersTaula cTaula;
	final int row;
	
	CraterClickListener(final CratersTaula c, final int row1) {
		cTaula = c;
		row = row1;
	}

	@Override
	public void onClick(final View v) {
		// row indexes AppState.craterList at click time, so it must still be in range when the row is
		// tapped.
		ActivityLauncher.startCratersFigura(cTaula.context, AppState.craterList.get(row).name);
	}

}
