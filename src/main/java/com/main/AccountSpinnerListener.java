/*
 * Reloads the calendar data whenever the account spinner's selection changes.
 */
package com.main;

import android.view.View;
import android.widget.AdapterView;

/**
 * Each selection starts a new CalendarLoadTask with the spinner's current text.
 */
class AccountSpinnerListener implements AdapterView.OnItemSelectedListener {
	
	private final Calendari activity;

	AccountSpinnerListener(final Calendari activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The text is taken from the spinner and not from position, so it matches what is shown.
		// Every selection starts its own task, and no earlier task is cancelled.
		String selectedValue = activity.accountSpinner.getSelectedItem().toString();
		new Calendari.CalendarLoadTask(activity, selectedValue).execute();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Empty implementation
	}
}
