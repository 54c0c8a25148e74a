/*
 * Lets the user add the eclipses picked on an earlier screen to a calendar on the device. onCreate
 * reads the origin screen and the item list from the intent, counts how many selected tokens lie
 * after today, and works through a chain of permission requests before it calls setupViews.
 * setupViews fills the account spinner and restores the reminder choices from AppState.
 * CalendarLoadTask fills calendarIds and the calendar spinner for one account. EventInsertTask
 * builds the event data, flags events that already exist, and hands the writing to EventRunnable.
 * The static fields are shared with the nested static tasks.
 */
package com.main;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import calcEclipsi2.src.R;

import eclipse.BaseEphemeris;
import eclipse.EclipseCalculator;
import eclipse.SatelliteTrack;
import eclipse.SolarEclipse;
import utils.JulianDate;
import utils.NamedCode;
import utils.SettingsStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Calendari extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Items from the "llista" extra. Index i is read alongside LlistaEclipsis.selectedTokens index
	 * i, and the item's code chooses which loader builds that eclipse.
	 */
	private static ArrayList<NamedCode> eventItems;
	/**
	 * Screen this activity was opened from, read from the "from" extra. It decides which eclipses
	 * are inserted and how their titles and descriptions are worded.
	 */
	private ScreenState origin;
	RadioButton noneRadio, popupRadio;
	/**
	 * Julian day number for today, set in onCreate. Selected tokens parsed as numbers greater than
	 * this count as future events.
	 */
	private static int todayJulian;
	
	/**
	 * Number of future selected tokens, or 1 when opened from a single-eclipse screen. It is shown
	 * in the label and the confirm dialog, and 0 leads to the no-events message.
	 */
	private int eventCount = 0;
	
	/**
	 * Ids of the current account's calendars, in the order calendarSpinner shows them, so a
	 * spinner position indexes this list directly.
	 */
	private static final ArrayList<Integer> calendarIds = new ArrayList<Integer>(); 
	
	Spinner accountSpinner;
	private Spinner calendarSpinner;
	
	/**
	 * Kept static so the static nested tasks can reach the resolver and context that onCreate
	 * stores here.
	 */
	static ContentResolver resolver;
	static Context context;
	/**
	 * Boxes 0 to 4 match bits 0 to 4 of AppState.reminderMask.
	 */
	static final CheckBox[] reminderChecks = new CheckBox[5];
	
	/**
	 * Disabled boxes also get grey text, and enabled ones white, so the reminder times look
	 * inactive while the mode is none.
	 */
	private void setRemindersEnabled(boolean enable) {
		if (enable) {
			for (int i = 0; i < 5; i++) {
				reminderChecks[i].setEnabled(true);
				reminderChecks[i].setTextColor(Color.WHITE);
			}
		} else {
			for (int i = 0; i < 5; i++) {
				reminderChecks[i].setEnabled(false);
				reminderChecks[i].setTextColor(Color.GRAY);
			}
		}
	}
	
	/**
	 * Needs the account and calendar permissions already granted, so it is only called from
	 * onCreate or after a grant in onRequestPermissionsResult.
	 */
	final void setupViews() {
		List<String> accounts = new ArrayList<String>();
		ArrayAdapter<String> adapterAccounts = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, accounts);
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accountsA = AccountManager.get(this).getAccounts();
		for (Account a : accountsA) {
			// Only accounts whose name has e-mail form are listed, so AppState.accountIndex refers
			// to this filtered list.
			if (emailPattern.matcher(a.name).matches()) {
				accounts.add(a.name);
			}
		}
		adapterAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(adapterAccounts);
		
		accountSpinner.setSelection(AppState.accountIndex);
		accountSpinner.setOnItemSelectedListener(new AccountSpinnerListener(this));
		
		noneRadio = (RadioButton)this.findViewById(R.id.rbNone);
		popupRadio = (RadioButton)this.findViewById(R.id.rbPopup);
		RadioButton mailRadio = (RadioButton)this.findViewById(R.id.rbCorreu);
		noneRadio.setOnClickListener(this);
		popupRadio.setOnClickListener(this);
		mailRadio.setOnClickListener(this);
		
		reminderChecks[0] = (CheckBox)this.findViewById(R.id.tempsRecordatori1);
		reminderChecks[1] = (CheckBox)this.findViewById(R.id.tempsRecordatori2);
		reminderChecks[2] = (CheckBox)this.findViewById(R.id.tempsRecordatori3);
		reminderChecks[3] = (CheckBox)this.findViewById(R.id.tempsRecordatori4);
		reminderChecks[4] = (CheckBox)this.findViewById(R.id.tempsRecordatori5);
		
		// Each of the five low bits of the mask marks one reminder check box.
		// Padded to eight digits, so charAt(7 - i) is bit i. Example: mask 5 gives "00000101",
		// which checks boxes 0 and 2.
		String binary = String.format("%8s", Integer.toBinaryString(AppState.reminderMask & 0xFF)).replace(' ', '0');
		for (int i = 0; i < 5; i++) {
			reminderChecks[i].setOnClickListener(this);
			if (Character.toString(binary.charAt(7 - i)).equals("0")) {
				reminderChecks[i].setChecked(false);
			} else {
				reminderChecks[i].setChecked(true);
			}
		}
		
		// POPUP swaps mailRadio for popupRadio and falls through, so one setChecked call marks the
		// radio that matches the mode. Any other mode, NONE included, checks the none radio and
		// greys the reminders.
		switch (AppState.reminderMode) {
		default:
			noneRadio.setChecked(true);
			setRemindersEnabled(false);
			break;
		case POPUP:
			mailRadio = popupRadio;
		case CORREU:
			mailRadio.setChecked(true);
			setRemindersEnabled(true);
		}
		
		this.findViewById(R.id.buttonCalendariAcceptar).setOnClickListener(this);
		this.findViewById(R.id.buttonCalendariCancelar).setOnClickListener(this);
	}
	
	/**
	 * Queries the Calendars provider off the UI thread, then fills calendarIds and calendarSpinner
	 * on the UI thread in onPostExecute.
	 */
	static class CalendarLoadTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Column order matters: onPostExecute reads index 0 as the id and index 2 as the display
		 * name.
		 */
		final String[] projection = new String[] { CalendarContract.Calendars._ID,
			CalendarContract.Calendars.ACCOUNT_NAME, 
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			CalendarContract.Calendars.OWNER_ACCOUNT };
		
		/**
		 * A weak reference does not keep a closed activity from being collected while the query
		 * runs.
		 */
		private final WeakReference<Calendari> activityRef;
		private final String accountName;
		// each task keeps its own rows: a task started by a later selection must not overwrite them
		private Cursor calendarCursor = null;
		
		CalendarLoadTask(Calendari calendari, String accountName) {
			this.activityRef = new WeakReference<Calendari>(calendari);
			this.accountName = accountName;
		}

        @Override
        protected String doInBackground(Void... voids) {
			Uri uri = CalendarContract.Calendars.CONTENT_URI;
			String[] selectArgs = new String[] {accountName};
            Calendari activity = activityRef.get();
			// The ? placeholder is bound to accountName, so only that account's calendars come
			// back.
			calendarCursor = resolver.query(uri, projection, "((" + CalendarContract.Calendars.ACCOUNT_NAME + 
					" = ?))", selectArgs, null);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        	List<String> calendars = new ArrayList<String>();

			String displayName;
			// Cleared before refilling, so spinner positions line up with this account's ids only.
			calendarIds.clear();
			while (calendarCursor.moveToNext()) {
				calendarIds.add(Integer.parseInt(calendarCursor.getString(0)));
				displayName = calendarCursor.getString(2);
				calendars.add(displayName);
			}

			ArrayAdapter<String> adapterCalendars = new ArrayAdapter<String>(activityRef.get(),
					android.R.layout.simple_spinner_item, calendars);
			adapterCalendars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			activityRef.get().calendarSpinner.setAdapter(adapterCalendars);
			// A saved index past the new list falls back to the first calendar. For example, index
			// 3 with two calendars selects 0.
			if (AppState.calendarIndex >= calendars.size()) activityRef.get().calendarSpinner.setSelection(0);
			else activityRef.get().calendarSpinner.setSelection(AppState.calendarIndex);
        }
	}
	
	/**
	 * Runs the insert: it builds the eclipses, computes titles, descriptions and begin and end
	 * times, checks for existing instances, then runs EventRunnable. A progress dialog stays up
	 * meanwhile, and onPostExecute either reports duplicates or finishes the activity.
	 */
	static class EventInsertTask extends AsyncTask<Void, Void, String> {
		
		final WeakReference<Calendari> activityRef;
		ProgressDialog progressDialog;
		/**
		 * Set when any eclipse begins at the same millisecond as an instance already in the chosen
		 * calendar; onPostExecute uses it.
		 */
		private boolean hasDuplicates = false;
		
		EventInsertTask(Calendari calendari) {
			this.activityRef = new WeakReference<Calendari>(calendari);
		}
		
	    @Override
	    protected String doInBackground(Void... voids) {
	    	// The spinner position indexes calendarIds, which CalendarLoadTask filled in the same
	    	// order.
	    	long calId = calendarIds.get(activityRef.get().calendarSpinner.getSelectedItemPosition());
	    	List<BaseEphemeris> eclipses = new ArrayList<BaseEphemeris>();
	    	TimeZone tz = TimeZone.getTimeZone("UTC");
	    	
	    	switch (activityRef.get().origin) {
	    	case LLISTA_GLOBAL:
	    	case LLISTA_LOCAL:
	    		// Only tokens after today are loaded, matching the count made in onCreate. Codes
	    		// 0–3 load solar eclipses, 4–6 lunar eclipses, and 7 and 8 transits with argument
	    		// 1 or 2. Any other code hits continue and is skipped, and a token that throws is
	    		// printed and dropped.
	    		for (int i = 0; i < LlistaEclipsis.selectedTokens.size(); i++) {
	    			String token = LlistaEclipsis.selectedTokens.get(i);
	    			if (Double.parseDouble(token) > todayJulian) {
	    				try {
							BaseEphemeris eclipse;
	    					switch (eventItems.get(i).code) {
	    					case 0:
	    					case 1:
	    					case 2:
	    					case 3:
								eclipse = LlistaEclipsis.loadSolarEclipse(token, false);
								break;
	    					case 4:
	    					case 5:
	    					case 6:
	    						eclipse = LlistaEclipsis.loadLunarEclipse(token);
								break;
	    					case 7:
								eclipse = LlistaEclipsis.loadTransitEclipse(token, 1, false);
								break;
	    					case 8:
								eclipse = LlistaEclipsis.loadTransitEclipse(token, 2, false);
								break;
							default:
								continue;
	    					}
	    					eclipses.add(eclipse);
	    				} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}	
	    			}
	    		}
	    		break;
	    	// Single-eclipse screens insert only the eclipse currently shown.
	    	case CGENERALS_SOL:
	    	case CGENERALS_LLUNA:
	    	case CLOCALS_SOL:
	    	case CLOCALS_LLUNA:
	    		eclipses.add(LlistaEclipsis.currentEclipse);
	    		break;
	    	}
	    	
	    	final String[] projection = new String[] { CalendarContract.Instances._ID, 
	    			CalendarContract.Instances.CALENDAR_ID, 
	    			CalendarContract.Instances.CALENDAR_DISPLAY_NAME, 
	    			CalendarContract.Instances.BEGIN};
            Cursor instanceCursor;
	    	String[] titles = new String[eclipses.size()];
	    	String[] descriptions = new String[eclipses.size()];
            long[] begins = new long[eclipses.size()];
			long[] ends = new long[eclipses.size()];
			// Both UTC calendars are cleared so seconds and milliseconds stay zero; times are set
			// to the minute.
			Calendar c = Calendar.getInstance(tz);
			Calendar e = Calendar.getInstance(tz);
			c.clear();
			e.clear();
			JulianDate j, f;
			boolean[] duplicates = new boolean[eclipses.size()];

			for (int i = 0; i < eclipses.size(); i++) {
				duplicates[i] = false;
				// Start and end move back by the eclipse's deltaT in seconds. Labels ending
				// in "L" end at positions[1], all others at positions[3].
				j = eclipses.get(i).positions[0]
						.addSeconds(-eclipses.get(i).deltaT);
				if (eclipses.get(i).label.endsWith("L")) {
					f = eclipses.get(i).positions[1]
							.addSeconds(-eclipses.get(i).deltaT);
				} else {
					f = eclipses.get(i).positions[3]
							.addSeconds(-eclipses.get(i).deltaT);
				}
				
				// On the local list, the times come from the phases computed for the observer's
				// position. If that throws, the global times found above are kept.
				if (activityRef.get().origin.equals(ScreenState.LLISTA_LOCAL)) {
					try {
						if (eclipses.get(i).label.endsWith("S")) {
							((SolarEclipse) eclipses.get(i)).computePhase(
									SeleccioLocalitat.observerPosition, false, false);
							j = ((SolarEclipse) eclipses.get(i)).records[0]
									.getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
							f = ((SolarEclipse) eclipses.get(i)).records[4]
									.getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
						} else if (eclipses.get(i).label.endsWith("L")) {
							((EclipseCalculator) eclipses.get(i)).computePhase(SeleccioLocalitat.observerPosition, 
									false, false);
							j = ((EclipseCalculator) eclipses.get(i)).records[0]
									.getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
							f = ((EclipseCalculator) eclipses.get(i)).records[6]
									.getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
						} else {
							((SatelliteTrack) eclipses.get(i)).computePhase(SeleccioLocalitat.observerPosition, false, false);
							j = ((SatelliteTrack) eclipses.get(i)).records[0].getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
							f = ((SatelliteTrack) eclipses.get(i)).records[4].getSentinel()
									.addSeconds(-eclipses.get(i).deltaT);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				// Only labels ending in "S" or "L" get the eclipse word as a title prefix; the
				// rest start from an empty title.
				if (eclipses.get(i).label.endsWith("S")
						|| eclipses.get(i).label.endsWith("L")) {
					titles[i] = activityRef.get().getResources()
							.getString(R.string.eclipse) + " ";
				} else titles[i] = "";
				
				// Global screens word the title from label. Local screens use shortLabel and add
				// the observer's name and label to the description.
				if (activityRef.get().origin.equals(ScreenState.LLISTA_GLOBAL)
						|| activityRef.get().origin.equals(ScreenState.CGENERALS_SOL)
						|| activityRef.get().origin.equals(ScreenState.CGENERALS_LLUNA)) {
					titles[i] += activityRef.get().getResources().getString(
							SearchHelper.getEclipseTypeRes(eclipses.get(i).label, Settings.languageCode));
					descriptions[i] = titles[i] 
							+ ". " + activityRef.get().getResources().getString(R.string.mesCorreu);
				} else {
					titles[i] += activityRef.get().getResources().getString(
							SearchHelper.getEclipseTypeRes(eclipses.get(i).shortLabel, Settings.languageCode));
					descriptions[i] = titles[i] + " " 
							+ activityRef.get().getResources().getString(R.string.visible) + " " 
							+ SeleccioLocalitat.observerPosition.getName() + " ("
							+ SeleccioLocalitat.observerPosition.getLabel() + "). " 
							+ activityRef.get().getResources().getString(R.string.mesCorreu);
				}
				// Calendar months start at 0, so month 8 of a JulianDate becomes 7 here.
				c.set(j.getYear(), j.getMonth() - 1, j.getDay(), j.getHour(), j.getMinute());
				begins[i] = c.getTimeInMillis();
				e.set(f.getYear(), f.getMonth() - 1, f.getDay(), f.getHour(), f.getMinute());
				ends[i] = e.getTimeInMillis();
			}
	    	
	    	// One instance query covers from the first eclipse's begin to the last eclipse's end.
	    	instanceCursor = CalendarContract.Instances.query(resolver, projection, 
	    			begins[0], ends[eclipses.size()-1]);

	    	// A row in calendar calId whose BEGIN equals begins[i] marks eclipse i as a duplicate.
	    	// The break stops at the first eclipse that matches that row.
	    	while (instanceCursor.moveToNext()) {
	    		for (int i = 0; i < eclipses.size(); i++) {
	    			if (instanceCursor.getLong(1) == calId) {
	    				if (instanceCursor.getLong(3) == begins[i]) {
	    					hasDuplicates = true;
                            duplicates[i] = true;
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	
            // EventRunnable gets all the per-eclipse arrays and the cursor. The loop below keeps
            // doInBackground from returning, so onPostExecute and the dialog dismissal wait for
            // the thread.
            Thread t = new Thread(new EventRunnable(
                    this, eclipses, instanceCursor, duplicates, begins, ends, titles, descriptions, calId));
    		t.start();
            while (t.isAlive()) {
            	// Wait until the events have been written.
            }
	    	
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String s){
	    	// With duplicates, an alert with DialogOkListener is shown instead of finishing
	    	// directly.
	    	progressDialog.dismiss();
	        if (hasDuplicates) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		builder.setMessage(context.getString(R.string.eventRepetit));
        		builder.setPositiveButton(context.getString(R.string.ok), new DialogOkListener(this));
        		AlertDialog dialog = builder.create();
        		dialog.show();
	        } else activityRef.get().finish();
	    }

	    @Override
	    protected void onPreExecute(){
	    	// Built on the static context set in onCreate and made non-cancelable, so the user
	    	// cannot leave it while events are written.
	    	progressDialog = new ProgressDialog(context);
	        progressDialog.setCancelable(false);
	        progressDialog.setMessage(
					context.getResources().getString(
					R.string.actCalendari));
	        progressDialog.show();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 with RESULT_OK goes on to ask for READ_CALENDAR under code 2, and both
		// branches make the same request. Any other result finishes the screen.
		if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				int permissionCheck = ContextCompat.checkSelfPermission(this, 
						Manifest.permission.READ_CALENDAR);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, 
							new String[] {Manifest.permission.READ_CALENDAR}, 2);
				} else ActivityCompat.requestPermissions(this, 
						new String[] {Manifest.permission.READ_CALENDAR}, 2);
				
			} else finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		// Code 1 follows the GET_ACCOUNTS request and moves on to READ_CALENDAR. Code 2 follows
		// READ_CALENDAR and then runs setupViews. A denial or empty result finishes the screen.
		switch(requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 
			PackageManager.PERMISSION_GRANTED) {
				int permissionCheck = ContextCompat.checkSelfPermission(this, 
						Manifest.permission.READ_CALENDAR);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] 
							{Manifest.permission.READ_CALENDAR}, 2);
				} else ActivityCompat.requestPermissions(this, new String[] 
						{Manifest.permission.READ_CALENDAR}, 2);
			} else finish();
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 
			PackageManager.PERMISSION_GRANTED) {
				int permissionCheck = ContextCompat.checkSelfPermission(this, 
						Manifest.permission.WRITE_CALENDAR);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					// WRITE_CALENDAR is also requested under code 2, so its grant re-enters this
					// case and runs setupViews again.
					ActivityCompat.requestPermissions(this, new String[]
							{ Manifest.permission.WRITE_CALENDAR }, 2);
				}
				setupViews();
			} else finish();
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rbNone:
			AppState.reminderMode = NotifyMode.NONE;
			setRemindersEnabled(false);
			break;
		case R.id.rbPopup:
			AppState.reminderMode = NotifyMode.POPUP;
			setRemindersEnabled(true);
			break;
		case R.id.rbCorreu:
			AppState.reminderMode = NotifyMode.CORREU;
			setRemindersEnabled(true);
			break;
		case R.id.tempsRecordatori1:
		case R.id.tempsRecordatori2:
		case R.id.tempsRecordatori3:
		case R.id.tempsRecordatori4:
		case R.id.tempsRecordatori5:
			// For choosing multiple reminder times.
			AppState.reminderMask = 0x0;
			for (int i = 0; i < 5; i++) {
				if (reminderChecks[i].isChecked()) {
					AppState.reminderMask += Math.pow(2, i);
				}
			}
			// Make sure at least one is checked.
			if (AppState.reminderMask == 0) {
				// The box just unticked is ticked again, and its bit alone becomes the mask. For
				// example, unticking only box 4 restores 0x10.
				switch (view.getId()) {
				case R.id.tempsRecordatori1:
					reminderChecks[0].setChecked(true);
					AppState.reminderMask = 0x01;
					break;
				case R.id.tempsRecordatori2:
					reminderChecks[1].setChecked(true);
					AppState.reminderMask = 0x02;
					break;
				case R.id.tempsRecordatori3:
					reminderChecks[2].setChecked(true);
					AppState.reminderMask = 0x04;
					break;
				case R.id.tempsRecordatori4:
					reminderChecks[3].setChecked(true);
					AppState.reminderMask = 0x08;
					break;
				case R.id.tempsRecordatori5:
					reminderChecks[4].setChecked(true);
					AppState.reminderMask = 0x10;
					break;
				}
			}
			break;
		case R.id.buttonCalendariAcceptar:
			// WRITE_CALENDAR is asked before the insert can start; a denial finishes the screen.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_CALENDAR }, 2);
			}
			try {
				// Spinner positions are stored in AppState and saved before the dialog. A save
				// failure is only printed, and the flow goes on.
				AppState.accountIndex = accountSpinner.getSelectedItemPosition();
				AppState.calendarIndex = 
						calendarSpinner.getSelectedItemPosition();
				SettingsStore.saveSettings(this);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With events to add, the message names the count, calendar and account, and OK goes
			// to SyncClickListener. With none, only a notice is shown, handled by OkClickListener.
			if (eventCount != 0) {
				String plural;
				if (eventCount == 1) plural = getString(R.string.esdeveniment);
				else plural = getString(R.string.esdevenimentP);
				String message = getString(R.string.addEvents) + " " + 
						eventCount + " " + plural + " " + getString(R.string.alCalendari) + 
						" " + calendarSpinner.getSelectedItem() + " " + getString(R.string.de) + " " 
						+ accountSpinner.getSelectedItem() + ".\n" + getString(R.string.volsContinuar);
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.ok), new SyncClickListener(this, this));
				builder.setNegativeButton(R.string.cancellar, new NoOpClickListener(this));
			} else {
				builder.setMessage(getString(R.string.noEsdevenimnet));
				builder.setPositiveButton(getString(R.string.ok), new OkClickListener(this, this));
			}
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.buttonCalendariCancelar:
			finish();
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		final Bundle b = getIntent().getExtras();
		// The extras must be present: with no bundle, b.get throws here.
		origin = (ScreenState)b.get("from");
		eventItems = (ArrayList<NamedCode>)b.getSerializable("llista");
		
		context = this;

		Time t = new Time();
		t.setToNow();
		// The Julian day comes from the current time in milliseconds and the local offset from
		// GMT.
		todayJulian = Time.getJulianDay(System.currentTimeMillis(), t.gmtoff);
		// Counts the tokens whose value exceeds todayJulian. The check below then sets the count
		// to 1 for the four single-eclipse screens.
		for (int i = 0; i < LlistaEclipsis.selectedTokens.size(); i++) {
			if (Double.parseDouble(LlistaEclipsis.selectedTokens.get(i)) 
					> todayJulian) eventCount++;
		}
		if (origin.equals(ScreenState.CGENERALS_LLUNA) || 
				origin.equals(ScreenState.CLOCALS_LLUNA) || 
				origin.equals(ScreenState.CGENERALS_SOL) || 
				origin.equals(ScreenState.CLOCALS_SOL))	eventCount = 1;
		
		resolver = this.getContentResolver();
		
		setContentView(R.layout.calendar_layout);
		
		TextView tv = (TextView)this.findViewById(R.id.seleccioLabel);
		String text = "";
		switch (origin) {
		case LLISTA_GLOBAL:
		case LLISTA_LOCAL:
			// Singular strings are used only when exactly one event is selected; zero uses the
			// plural strings.
			if (eventCount == 1) {
				text = getString(R.string.hiha) + " " + eventCount + " " 
						+ getString(R.string.esdeveniment) + " " 
						+ getString(R.string.seleccionat);
			} else {
				text = getString(R.string.hihaP) + " " + eventCount + " " 
						+ getString(R.string.esdevenimentP) + " " 
						+ getString(R.string.seleccionatP);
			}
			break;
		default:
			text = getString(R.string.hiha) + " 1 " + 
			getString(R.string.esdeveniment) + " " + 
			getString(R.string.seleccionat);
			break;
		}
		tv.setText(text);
		
		accountSpinner = (Spinner)findViewById(R.id.spinnerCorreu);
		calendarSpinner = (Spinner)findViewById(R.id.spinnerCalendari);

		int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), 
				Manifest.permission.GET_ACCOUNTS);
		// Without GET_ACCOUNTS, API 26 and up start CalendarSignInThread, and older versions
		// request it under code 1 in both rationale branches. With it granted, READ_CALENDAR is
		// checked next, and setupViews runs directly only when both are already held.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= 26) {
				new CalendarSignInThread(this).start();
			} else {
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
						Manifest.permission.GET_ACCOUNTS);
				if (showRationale) {
					ActivityCompat.requestPermissions(this, new String[] 
							{ Manifest.permission.GET_ACCOUNTS }, 1);
				} else ActivityCompat.requestPermissions(this, new String[] 
						{ Manifest.permission.GET_ACCOUNTS }, 1);
			}
		} else {
			permissionCheck = ContextCompat.checkSelfPermission(this, 
					Manifest.permission.READ_CALENDAR);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
						Manifest.permission.READ_CALENDAR);
				if (showRationale) {
					ActivityCompat.requestPermissions(this, new String[]
							{ Manifest.permission.READ_CALENDAR }, 2);
				} else ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.READ_CALENDAR }, 2);
			} else {
				setupViews();
			}
		}
		
	}
}
