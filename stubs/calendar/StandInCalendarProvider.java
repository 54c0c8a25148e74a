/*
 * STAND-IN, not the system's code: the device's calendar provider (authority com.android.calendar),
 * which Robolectric lacks. It keeps CalendarContract's calendars, events and reminders in an
 * in-memory SQLite database, and serves CalendarContract.Instances.query(resolver, projection,
 * begin, end) one instance per event (no recurrence) for the events that overlap that window.
 * install() puts it on the device with the calendar permissions granted; account() adds an account
 * to the device's account manager (Robolectric's) and its calendars to the provider. The tests and
 * the start call them.
 */
package calendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StandInCalendarProvider extends ContentProvider {

    private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders", "instances");
    private SQLiteDatabase db;

    public static StandInCalendarProvider install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return Robolectric.setupContentProvider(StandInCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /** An account of the device (type com.google) with calendars of these names. */
    public StandInCalendarProvider account(String name, String... calendars) {
        shadowOf(AccountManager.get(getContext())).addAccount(new Account(name, "com.google"));
        for (String calendar : calendars) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
            insert(CalendarContract.Calendars.CONTENT_URI, values);
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " calendar_displayName TEXT, ownerAccount TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE VIEW instances AS SELECT e._id AS _id, e._id AS event_id, calendar_id, calendar_displayName,"
                + " visible, title, dtstart AS \"begin\", dtend AS \"end\" FROM events e JOIN calendars c ON c._id = calendar_id");
        return true;
    }

    /** The table a content URI names: its first path segment. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) throw new IllegalArgumentException("unknown URI " + uri);
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("instances")) {
            // instances/when/<begin>/<end>: the instances that overlap the window
            selection = DatabaseUtils.concatenateWhere(selection, "\"begin\" <= ? AND \"end\" >= ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] { path.get(3), path.get(2) });
        }
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts without checking any column, whereas Android's provider rejects an event that
        // lacks a start time, a time zone, a calendar id, or an end or duration.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The table comes from the first path segment only, so here and in delete an id appended
        // to the URI is ignored and the selection alone picks the rows; Android's provider limits
        // such an update or delete to that row.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
