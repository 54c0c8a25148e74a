package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import calcEclipsi2.src.R;
import calendar.ShadowGoogleAuthUtil;
import calendar.StandInCalendarProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 16: the event list's menu adds its future events to a calendar of the device. */
@RunWith(RobolectricTestRunner.class)
public class CalendariTest {
  private StandInCalendarProvider provider;

  /** A new start of the app: it loads its data and settings again; the calendar choices start from their defaults. */
  private static void restart() {
    // Clearing these statics means anything a later screen still remembers must come from saved
    // settings, which the restart test relies on.
    AppState.databaseHelper = null;
    AppState.accountIndex = AppState.calendarIndex = AppState.reminderMask = 0;
    AppState.reminderMode = NotifyMode.NONE;
  }

  @Before public void device() {
    restart();
    // The second account brings an extra calendar, so its calendar spinner holds two entries.
    provider = StandInCalendarProvider.install().account("ana@example.com", "Ana").account("joan@example.com", "Joan", "Eclipses");
    // not an e-mail account: not offered
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Phone", "com.example"));
  }

  /** Intro with the solar and/or transit catalogues, the years from-to: the event list, loaded. */
  private static LlistaEclipsis list(boolean solar, boolean transits, int from, int to) {
    // Lunar eclipses are always left out; only the solar and transit boxes follow the arguments.
    Intro intro = Jobs.startIntro();
    ((CheckBox) intro.findViewById(R.id.eclSolCheckBox)).setChecked(solar);
    ((CheckBox) intro.findViewById(R.id.eclLlunaCheckBox)).setChecked(false);
    ((CheckBox) intro.findViewById(R.id.transPlanetCheckBox)).setChecked(transits);
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen years = Jobs.next(intro, SeleccioFenomen.class);
    // Each year button opens a number-picker dialog, which is read as the latest dialog, set, and
    // confirmed before the next button is pressed.
    for (int button : new int[] {R.id.butAnyIni, R.id.butAnyFin}) {
      years.findViewById(button).performClick();
      android.app.Dialog picker = ShadowDialog.getLatestDialog();
      ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(button == R.id.butAnyIni ? from : to);
      picker.findViewById(R.id.buttonA).performClick();
    }
    years.findViewById(R.id.buttonCercar).performClick();
    LlistaEclipsis list = Jobs.next(years, LlistaEclipsis.class);
    // The list is filled asynchronously; returning before its adapter is set would leave nothing
    // to act on.
    Jobs.await(() -> ((ListView) list.findViewById(R.id.list)).getAdapter() != null);
    return list;
  }

  /** The Calendari screen that the menu item of a screen opens, with its calendars loaded. */
  private static Calendari open(Activity from) {
    from.onOptionsItemSelected(new RoboMenuItem(R.id.menuEvent));
    Calendari screen = Jobs.next(from, Calendari.class);
    // Calendars load in the background; waiting for at least one entry makes the spinners usable.
    Jobs.await(() -> ((Spinner) screen.findViewById(R.id.spinnerCalendari)).getCount() > 0);
    return screen;
  }

  /** Accept, confirm, and wait for the insert to end: the dialog it leaves (null when the screen closed). */
  private static AlertDialog accept(Calendari screen) {
    screen.findViewById(R.id.buttonCalendariAcceptar).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // && binds tighter than ||: the wait ends when the screen closes, or when a dialog newer than
    // the confirmation appears that is not the progress dialog.
    Jobs.await(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != confirm
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    return screen.isFinishing() ? null : ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The provider's events by start: "calendar|title|description|start - end (UTC) zone|reminders minutes/method". */
  private List<String> events() {
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    List<String> rows = new ArrayList<>();
    String[] columns = {"_id", "calendar_id", "title", "description", "dtstart", "dtend", "eventTimezone"};
    // Sorted by start, so the rows follow the events' times.
    try (Cursor c = provider.query(CalendarContract.Events.CONTENT_URI, columns, null, null, "dtstart")) {
      while (c.moveToNext()) {
        String row = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + utc.format(c.getLong(4)) + " - " + utc.format(c.getLong(5)) + " " + c.getString(6) + "|";
        // Reminders are matched by event id and ordered by minutes, so several reminders always
        // list in the same order.
        try (Cursor r = provider.query(CalendarContract.Reminders.CONTENT_URI, new String[] {"minutes", "method"}, "event_id = ?", new String[] {c.getString(0)}, "minutes")) {
          while (r.moveToNext()) row += r.getInt(0) + "/" + r.getInt(1) + " ";
        }
        // trim drops the space left after the last reminder.
        rows.add(row.trim());
      }
    }
    return rows;
  }

  @Test public void addsTheFutureEventsOfTheListToTheChosenCalendarWithReminders() {
    // the two transits of Mercury of 2032-2039
    Calendari screen = open(list(false, true, 2032, 2039));
    assertEquals("There are 2 events selected", ((TextView) screen.findViewById(R.id.seleccioLabel)).getText().toString());
    Spinner accounts = screen.findViewById(R.id.spinnerCorreu);
    assertEquals(2, accounts.getCount());
    // Picks the second account; its calendars reload, hence the wait for two entries.
    accounts.setSelection(1);
    Spinner calendars = screen.findViewById(R.id.spinnerCalendari);
    Jobs.await(() -> calendars.getCount() == 2);
    assertEquals("Eclipses", calendars.getItemAtPosition(1));
    calendars.setSelection(1);
    // rbPopup picks the alert method, stored as 1 (CalendarContract.Reminders.METHOD_ALERT); the
    // expected 1440 minutes is one day.
    screen.findViewById(R.id.rbPopup).performClick();
    // 1 h, 1 day, then 1 h off and 1 day off: the last one stays ticked
    for (int box : new int[] {R.id.tempsRecordatori1, R.id.tempsRecordatori3, R.id.tempsRecordatori1, R.id.tempsRecordatori3}) {
      screen.findViewById(box).performClick();
    }
    // null means the screen closed on its own, with no notice about skipped events.
    assertEquals(null, accept(screen));
    // calendar 3 = joan's "Eclipses"; contacts I and IV of the catalogue less ΔT, to the nearest minute; a pop-up a day before
    String zone = TimeZone.getDefault().getID();
    assertEquals(Arrays.asList(
        "3|Transit of Mercury|Transit of Mercury. More details in the app.|2032-11-13 06:40:00 - 2032-11-13 11:08:00 " + zone + "|1440/1",
        "3|Transit of Mercury|Transit of Mercury. More details in the app.|2039-11-07 07:17:00 - 2039-11-07 10:17:00 " + zone + "|1440/1"),
        events());
  }

  @Test public void skipsTheEventsAlreadyInTheCalendarAndSaysSo() {
    // 2032: two solar eclipses and a transit of Mercury, added from the list
    LlistaEclipsis list = list(true, true, 2032, 2032);
    // After restart the default account and its first calendar are used, so every row starts with
    // calendar 1.
    assertEquals(null, accept(open(list)));
    List<String> added = events();
    assertEquals(3, added.size());
    assertTrue(added.get(0), added.get(0).startsWith("1|Eclipse: Annular solar eclipse|Eclipse: Annular solar eclipse. More details in the app.|"));
    assertTrue(added.get(1), added.get(1).startsWith("1|Eclipse: Partial solar eclipse|"));
    // the transit again, from the menu of its circumstances
    ((ListView) list.findViewById(R.id.list)).performItemClick(null, 2, 2);
    Calendari screen = open(Jobs.next(list, CircumstanciesGenerals.class));
    assertEquals("There is 1 event selected", ((TextView) screen.findViewById(R.id.seleccioLabel)).getText().toString());
    // This time accept returns a dialog: the only event is a duplicate, and the screen stays open
    // to say so.
    AlertDialog notice = accept(screen);
    assertEquals("Some events were already in the calendar and were not added again.", shadowOf(notice).getMessage().toString());
    // Nothing was inserted: the provider holds exactly the rows from the first pass.
    assertEquals(added, events());
    notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the main looper run the button's click handling before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
  }

  @Test public void keepsTheAccountCalendarAndReminderForTheNextTime() {
    Calendari screen = open(list(false, true, 2032, 2039));
    ((Spinner) screen.findViewById(R.id.spinnerCorreu)).setSelection(1);
    Jobs.await(() -> ((Spinner) screen.findViewById(R.id.spinnerCalendari)).getCount() == 2);
    ((Spinner) screen.findViewById(R.id.spinnerCalendari)).setSelection(1);
    // rbCorreu picks e-mail reminders, and boxes 2 and 5 are ticked, which gives -x--x below.
    screen.findViewById(R.id.rbCorreu).performClick();
    screen.findViewById(R.id.tempsRecordatori2).performClick();
    screen.findViewById(R.id.tempsRecordatori5).performClick();
    // WRITE_CALENDAR not yet granted: asked on Accept, before any insert
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
    screen.findViewById(R.id.buttonCalendariAcceptar).performClick();
    assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    // Dismisses the latest dialog with its negative button instead of going on.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Clears the in-memory choices, so the next screen can only show them if they were saved when
    // chosen.
    restart();
    Calendari next = open(list(false, true, 2032, 2039));
    assertEquals("joan@example.com", ((Spinner) next.findViewById(R.id.spinnerCorreu)).getSelectedItem());
    assertEquals("Eclipses", ((Spinner) next.findViewById(R.id.spinnerCalendari)).getSelectedItem());
    assertTrue(((RadioButton) next.findViewById(R.id.rbCorreu)).isChecked());
    String ticked = "";
    // reminderChecks is static and holds the boxes in order 1 to 5; each one adds x when ticked.
    for (CheckBox box : Calendari.reminderChecks) ticked += box.isChecked() ? "x" : "-";
    assertEquals("-x--x", ticked);
  }

  @Test public void withoutGoogleSignInTheDeviceAccountsAreOffered() {
    // Makes the sign-in lookup fail with this exception; the screen must still offer the two
    // e-mail accounts.
    ShadowGoogleAuthUtil.failure = new IOException("no network");
    try {
      Calendari screen = open(list(false, true, 2032, 2039));
      assertEquals(2, ((Spinner) screen.findViewById(R.id.spinnerCorreu)).getCount());
    } finally {
      // Reset in finally because the field is static, so a failed assertion does not leave the
      // failure set for later tests.
      ShadowGoogleAuthUtil.failure = null;
    }
  }
}
