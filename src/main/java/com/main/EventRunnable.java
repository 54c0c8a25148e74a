/*
 * Writes one calendar event through the activity's content resolver for each entry of tabTasques.
 * The start, end, title and description for an entry come from the same index of the parallel
 * arrays. Unless the none option is selected, it then adds one reminder per checked reminder box.
 * Every event goes to calendar calID in the device's current time zone, and the activity is
 * fetched from the owning task's weak reference at each use.
 */
package com.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.Calendar;
import java.util.List;

class EventRunnable implements Runnable {

	private final Calendari.EventInsertTask owner;
	private final List tabTasques;
	private final boolean[] preExisteixEsdeveniment;
	private final long[] eventStart;
	private final long[] eventEnd;
	private final String[] eventTitles;
	private final String[] eventDescription;
	private final long calID;
	private final Cursor cur;
	
	EventRunnable(Calendari.EventInsertTask owner, List tabTasques, Cursor cur, boolean[] preExisteixEsdeveniment, long[] eventStart, long[] eventEnd, String[] eventTitles, String[] eventDescription, long calID) {
		this.owner = owner;
		this.tabTasques = tabTasques;
		this.cur = cur;
		this.preExisteixEsdeveniment = preExisteixEsdeveniment;
		this.eventStart = eventStart;
		this.eventEnd = eventEnd;
		this.eventTitles = eventTitles;
		this.eventDescription = eventDescription;
		this.calID = calID;
	}
    
	@Override
    public void run() {
    	// Each array must be at least as long as tabTasques.
    	for (int i = 0; i < tabTasques.size(); i++) {
    		// Entries flagged as already present are skipped only when the cursor has rows; with
    		// an empty cursor every entry is inserted.
    		if (cur.getCount() > 0 && preExisteixEsdeveniment[i]) {
    			continue;
    		}
    		ContentValues values = new ContentValues();
    		
    		values.put(Events.DTSTART, eventStart[i]);
    		values.put(Events.DTEND, eventEnd[i]);

    		values.put(Events.TITLE, eventTitles[i]);
    		values.put(Events.DESCRIPTION, eventDescription[i]);

    		values.put(Events.CALENDAR_ID, calID);
    		values.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
    		
    		Uri uri = CalendarContract.Events.CONTENT_URI;
    		uri = owner.activityRef.get().resolver.insert(uri, values);
    		
    		if (!owner.activityRef.get().noneRadio.isChecked()) {			
    			// The insert returns the new event's URI, whose last segment is its numeric id,
    			// and each reminder is linked to that id.
    			long eventID = Long.parseLong(uri.getLastPathSegment());

    			for (int j = 0; j < 5; j++) {
    				if (Calendari.reminderChecks[j].isChecked()) {
    					ContentValues reminders = new ContentValues();
    					
    					int minutes = 0;
    					// The box index sets the lead time in minutes: 1 hour, 2 hours, 1 day, 1
    					// week, or 40320, which is 28 days.
    					switch (j) {
    						case 0:
    							minutes = 60;
    							break;
    						case 1:
    							minutes = 120;
    							break;
    						case 2:
    							minutes = 1440;
    							break;
    						case 3:
    							minutes = 10080;
    							break;
    						case 4:
    							minutes = 40320;
    							break;
    					}
    					reminders.put(Reminders.MINUTES, minutes);
    					reminders.put(Reminders.EVENT_ID, eventID);
    					// With popup selected the reminder is an on-device alert; otherwise it is
    					// sent by email.
    					reminders.put(Reminders.METHOD, owner.activityRef.get().popupRadio.isChecked() ? CalendarContract.Reminders.METHOD_ALERT : CalendarContract.Reminders.METHOD_EMAIL);

    					owner.activityRef.get().resolver.insert(Reminders.CONTENT_URI, reminders);
    				}
    			}
    		}
    	}
	}	
}
