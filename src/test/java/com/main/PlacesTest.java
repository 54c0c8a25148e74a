/*
 * Exercises the observer's-place screens under Robolectric: picking a country and city, and
 * scanning a year range for the events seen from that place. It also covers editing, deleting and
 * adding rows of the Localitats table, keypad entry of coordinates, a database upgrade, and the
 * current-location lookup. Static helpers drive the UI (pick, year, open, keypad, accept) and read
 * results back (shown from views, stored from the database), and MapaTest reuses several of them.
 * Every test starts with AppState.databaseHelper cleared, GeocodeServer started and the
 * real-spinner property set, which is cleared again afterwards. Because spinner listeners then run
 * only when the main looper runs, pick and keypad call idle.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import calcEclipsi2.src.R;
import geocode.GeocodeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.Teclat;

/** Issue 10: the observer's place, the place database, the current location (places made for the test). */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
  @Before
  public void freshStart() throws Exception {
    // spinners tell their listener at the next layout, as on a device (Robolectric's default: at once)
    System.setProperty("robolectric.useRealSpinnerSelection", "true");
    AppState.databaseHelper = null; // a new process: Intro loads the data and the database again
    // This gives the place lookups by coordinates in the keypad and current-location tests a
    // server to answer them.
    GeocodeServer.start();
  }

  @After
  public void robolectricSpinners() {
    // Cleared so later tests get Robolectric's default spinner behaviour; MapaTest calls this
    // method too.
    System.clearProperty("robolectric.useRealSpinnerSelection");
  }

  static void idle() {
    // Runs every queued main-looper task, including the spinner callbacks that the property set in
    // freshStart defers.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Selects item in the spinner; false when it is not listed. */
  static boolean pick(Activity a, int spinner, String item) {
    Spinner s = a.findViewById(spinner);
    // Items are matched by exact toString, so case and accents must agree (Reykjavík); idle lets
    // the selection listener run before pick returns.
    for (int i = 0; i < s.getCount(); i++)
      if (s.getItemAtPosition(i).toString().equals(item)) {
        s.setSelection(i);
        idle();
        return true;
      }
    return false;
  }

  /** What the views show (texts, spinner choices), trimmed and joined by spaces. */
  static String shown(Activity a, int... ids) {
    StringBuilder all = new StringBuilder();
    for (int id : ids) {
      View v = a.findViewById(id);
      // A spinner gives its selected item and any other view must be a TextView; a null selection
      // or another view type throws.
      Object text = v instanceof Spinner ? ((Spinner) v).getSelectedItem() : ((TextView) v).getText();
      all.append(' ').append(text.toString().trim());
    }
    // substring(1) drops the leading space; called with no ids, the builder is empty and
    // substring(1) throws.
    return all.substring(1);
  }

  static void year(Activity a, int button, int year) {
    a.findViewById(button).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(year);
    d.findViewById(R.id.buttonA).performClick();
  }

  static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> screen) {
    from.findViewById(button).performClick();
    // Only the intent is taken from the click; the screen is built and set up here, so the test
    // controls its lifecycle through the controller.
    return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
  }

  /** The keypad's round trip: keys ('>' next field, '.' decimal point), hemisphere S/W or N/E, OK. */
  static void keypad(ActivityController<? extends Activity> screen, int button, String keys, boolean southOrWest) {
    screen.get().findViewById(button).performClick();
    Teclat t = Jobs.next(screen.get(), Teclat.class);
    // The form is paused and stopped while the keypad is in front and restarted and resumed after
    // it, so the form goes through the same lifecycle as behind a real keypad.
    screen.pause().stop();
    int[] digits = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
    // '>' moves to the next field and '.' gives the decimal point; any other non-digit character
    // indexes outside digits and throws. For example "2>3015.5" is 2, next field, 3 0 1 5, point,
    // 5, which is read back as 2° 30' 15.5".
    for (char k : keys.toCharArray())
      t.findViewById(k == '>' ? R.id.aux2 : k == '.' ? R.id.aux1 : digits[k - '0']).performClick();
    ((Spinner) t.findViewById(R.id.spinnerNS)).setSelection(southOrWest ? 1 : 0);
    t.findViewById(R.id.ok).performClick();
    Jobs.await(t::isFinishing); // after the place lookup, when there is one
    screen.restart().resume();
    idle();
  }

  static void accept(ActivityController<EditLocalitat> screen, String name) {
    ((EditText) screen.get().findViewById(R.id.localitatEditText)).setText(name);
    screen.get().findViewById(R.id.buttonAcceptarLoc).performClick();
  }

  static String stored(String country, String city) {
    // round to six places and || build one "lon lat" string so tests compare coordinates as text;
    // only the first matching row is read, and null means no row matched.
    Cursor c = AppState.databaseHelper.getReadableDatabase().rawQuery(
        "SELECT round(Longitud, 6) || ' ' || round(Latitud, 6) FROM Localitats WHERE pais_en=? AND Ciutat=?",
        new String[] {country, city});
    String lonLat = c.moveToNext() ? c.getString(0) : null;
    c.close();
    return lonLat;
  }

  static SeleccioLocalitat placeSearch(Intro intro) {
    ((CheckBox) intro.findViewById(R.id.eclSolCheckBox)).setChecked(true);
    intro.findViewById(R.id.buttonOpcio2).performClick();
    return Jobs.next(intro, SeleccioLocalitat.class);
  }

  static ListView scan(SeleccioLocalitat s) {
    s.findViewById(R.id.buttonCalcular).performClick();
    // The scan runs before the list screen starts, so wait for its intent, then for rows.
    Jobs.await(() -> shadowOf(s).peekNextStartedActivity() != null);
    ListView list = Jobs.next(s, LlistaEclipsis.class).findViewById(R.id.list);
    Jobs.await(() -> list.getCount() > 0);
    return list;
  }

  @Test
  public void placeSearchListsTheEventsSeenFromThePlaceOrOpensOneEventsLocalCircumstances() {
    Intro intro = Jobs.startIntro();
    ((CheckBox) intro.findViewById(R.id.eclLlunaCheckBox)).setChecked(true);
    SeleccioLocalitat s = placeSearch(intro);
    assertEquals("Barcelona", shown(s, R.id.ciutatLabel));
    year(s, R.id.butAnyIni, 2009);
    year(s, R.id.butAnyFin, 2009);
    ListView y2009 = scan(s); // from Barcelona: the last day of the range counts
    // Rows carry two leading spaces and a newline between the event's kind and its date.
    assertEquals("  Partial lunar eclipse\n  Thursday 31 December 2009", y2009.getAdapter().getItem(y2009.getCount() - 1));
    pick(s, R.id.spinnerPais, "United States of America"); // its cities replace Spain's
    assertTrue(pick(s, R.id.spinnerCiutat, "Dallas"));
    assertEquals("Dallas (United States of America)", shown(s, R.id.ciutatLabel, R.id.paisLabel));
    assertEquals("96° 48' 24\" W 32° 46' 59\" N", shown(s, R.id.longitudVal, R.id.latitudVal));
    year(s, R.id.butAnyFin, 2024);
    year(s, R.id.butAnyIni, 2024);
    ListView list = scan(s);
    // 2024 from Dallas: the lunar eclipses of 25 March and 18 September, the total solar eclipse of
    // 8 April (Dallas in the path of totality); not the annular eclipse of 2 October
    assertEquals(3, list.getCount());
    assertTrue(list.getAdapter().getItem(0).toString().startsWith("  Penumbral lunar eclipse\n  Monday 25 March"));
    assertEquals("  Total solar eclipse (100.0%)\n  Monday 8 April 2024", list.getAdapter().getItem(1));
    assertTrue(list.getAdapter().getItem(2).toString().startsWith("  Partial lunar eclipse\n  Wednesday 18 Sep"));
    // one event: its global circumstances, the place, its local circumstances
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen f = Jobs.next(intro, SeleccioFenomen.class);
    year(f, R.id.butAnyIni, 2024);
    year(f, R.id.butAnyFin, 2024);
    f.findViewById(R.id.buttonCercar).performClick();
    LlistaEclipsis g = Jobs.next(f, LlistaEclipsis.class);
    ListView all = g.findViewById(R.id.list);
    Jobs.await(() -> all.getCount() > 0);
    shadowOf(all).performItemClick(1);
    CircumstanciesGenerals c = Jobs.next(g, CircumstanciesGenerals.class);
    SkyLimbCratersTest.press(c, R.id.buttonCircumstanciesLocals);
    SeleccioLocalitat one = Jobs.next(c, SeleccioLocalitat.class);
    one.findViewById(R.id.buttonCalcular).performClick(); // the place chosen before
    CircumstanciesLocals local = Jobs.next(one, CircumstanciesLocals.class);
    // The local circumstances fill in asynchronously; the wait is for the view to be present.
    Jobs.await(() -> local.findViewById(R.id.textEnfosquiment) != null);
    assertEquals("Dallas (United States of America)", shown(local, R.id.TextLocalitat));
    assertEquals("Total solar eclipse 100.0", shown(local, R.id.TextTipus, R.id.textEnfosquiment));
  }

  @Test
  public void switchingCountriesListsEachPlaceOnce() {
    SeleccioLocalitat s = placeSearch(Jobs.startIntro()); // on Barcelona, Spain
    pick(s, R.id.spinnerPais, "Iceland");
    assertTrue(pick(s, R.id.spinnerCiutat, "Reykjavík"));
    pick(s, R.id.spinnerPais, "Spain");
    Spinner cities = s.findViewById(R.id.spinnerCiutat);
    assertEquals(6, cities.getCount()); // Spain's six places, none twice
    // Back on Spain the selection returns to Barcelona, and its longitude follows.
    assertEquals("Barcelona 2° 09' 32\" E", shown(s, R.id.spinnerCiutat, R.id.longitudVal));
  }

  @Test
  public void placeDatabaseDeletesOnePlaceAndEditsTheOther() {
    Intro intro = Jobs.startIntro();
    // Two rows share one name in different countries, so a deletion must remove only the selected
    // country's row.
    for (String country : new String[] {"Spain", "France"}) // two places of one name
      AppState.databaseHelper.getWritableDatabase().execSQL("INSERT INTO Localitats (Ciutat, pais_en, Longitud, Latitud)"
          + " VALUES ('Test Place', ?, '1.5', '42.25')", new Object[] {country});
    // The menu is opened, then the database item is handed straight to onMenuItemClick.
    shadowOf(intro).clickMenuItem(R.id.menu);
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_DB));
    SeleccioLocalitat s = Jobs.next(intro, SeleccioLocalitat.class);
    Activity barcelona = open(s, R.id.buttonEditar, EditLocalitatModificar.class).get();
    assertEquals("2° 09' 32\" E", shown(barcelona, R.id.labelLongitudEdit)); // each visit shows its place
    barcelona.findViewById(R.id.buttonCancelarLoc).performClick();
    pick(s, R.id.spinnerCiutat, "Test Place");
    s.findViewById(R.id.buttonBorrar).performClick();
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Test Place"));
    // The neutral button is the one that confirms the deletion in this dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(false, pick(s, R.id.spinnerCiutat, "Test Place"));
    assertNull(stored("Spain", "Test Place"));

    pick(s, R.id.spinnerPais, "France");
    assertTrue(pick(s, R.id.spinnerCiutat, "Test Place")); // the place in France stays
    ActivityController<EditLocalitatModificar> edit = open(s, R.id.buttonEditar, EditLocalitatModificar.class);
    assertEquals("France Test Place 1° 30' 00\" E",
        shown(edit.get(), R.id.paisText, R.id.ciutatText, R.id.labelLongitudEdit));
    // "2>3015.5" with W gives 2° 30' 15.5" W, and "4315" with N gives 43° 15' N.
    keypad(edit, R.id.buttonLon, "2>3015.5", true);
    keypad(edit, R.id.buttonLat, "4315", false);
    assertEquals("2° 30' 15\" W 43° 15' 00\" N", shown(edit.get(), R.id.labelLongitudEdit, R.id.labelLatitudEdit));
    edit.get().findViewById(R.id.buttonAcceptarLoc).performClick();
    // 2 + 30/60 + 15.5/3600 = 2.5043055..., negative for W and rounded to -2.504306; 43° 15' is
    // 43.25.
    assertEquals("-2.504306 43.25", stored("France", "Test Place")); // 2° 30' 15.5" W
  }

  @Test
  public void anUpgradeKeepsTheUsersPlacesAndLaterLoadsKeepTheDatabase() {
    // the database of version 7, under its country names: Nuuk moved, Tórshavn as shipped, a place added
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("eclipsisV2.db"), null);
    // The table is built directly at the app's database path with version 7, so the app's helper
    // finds an older version when Intro first opens it.
    old.execSQL("CREATE TABLE Localitats (_id INTEGER PRIMARY KEY, Ciutat TEXT, Latitud TEXT, Longitud TEXT, pais_en TEXT, Modificat TEXT)");
    old.execSQL("INSERT INTO Localitats VALUES (1, 'Andorra la Vella', '42.50779', '1.52109', 'Andorra', '0'),"
        + " (396, 'Tórshavn', '62.00973', '-6.77164', 'Faroe Islands (FK)', '0'), (445, 'Nuuk', '64.5', '-51.5', 'Greenland', '1'),"
        + " (2000, 'Test Place', '42.25', '1.5', 'Spain', '1')");
    old.setVersion(7);
    old.close();
    Jobs.startIntro();
    // Nuuk keeps the user's moved coordinates under its renamed country "Greenland (DK)", and the
    // added place survives the upgrade.
    assertEquals("-51.5 64.5 1.5 42.25", stored("Greenland (DK)", "Nuuk") + " " + stored("Spain", "Test Place"));
    AppState.databaseHelper.getWritableDatabase().execSQL("UPDATE Localitats SET Longitud = '1.75' WHERE Ciutat = 'Test Place'");
    // A second load in the same process must not overwrite the database, or the 1.75 edit would be
    // lost.
    Jobs.startIntro(); // the data loaded again in this process
    assertEquals("1.75 42.25", stored("Spain", "Test Place"));
  }

  @Test
  public void newPlaceIsCheckedThenSavedOrUsedOnceAndLaterScreensUseIt() {
    Intro intro = Jobs.startIntro();
    ActivityController<EditLocalitat> add = open(placeSearch(intro), R.id.buttonAddLocalitat, EditLocalitat.class);
    EditLocalitat e = add.get();
    // An empty name is refused with the errorLocalitat toast.
    accept(add, "");
    assertEquals(e.getString(R.string.errorLocalitat), ShadowToast.getTextOfLatestToast());
    // "30" with W is 30° 0' W.
    keypad(add, R.id.buttonLon, "30", true); // 30° W: open sea, where the lookup names no place
    accept(add, "Test Place A");
    assertEquals(e.getString(R.string.paisDesconegutError), ShadowToast.getTextOfLatestToast());
    // "3>30" with W is 3° 30' W, and "4015" with N is 40° 15' N.
    keypad(add, R.id.buttonLon, "3>30", true);
    keypad(add, R.id.buttonLat, "4015", false); // the lookup names the nearest place, 25 km away
    assertEquals("Madrid Spain 3° 30' 00\" W 40° 15' 00\" N", shown(e, R.id.localitatEditText, R.id.spinnerPaisEditLoc,
        R.id.labelLongitudEdit, R.id.labelLatitudEdit));
    e.findViewById(R.id.checkBoxDB).performClick(); // save it in the database
    accept(add, "Madrid");
    // A name already stored for that country is refused.
    assertEquals(e.getString(R.string.localitatRepetida), ShadowToast.getTextOfLatestToast());
    accept(add, "Test Place A");
    // The positive button of the confirmation dialog saves the place and goes back to the place
    // search.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    SeleccioLocalitat a = Jobs.next(e, SeleccioLocalitat.class);
    assertEquals("Test Place A 3° 30' 00\" W", shown(a, R.id.ciutatLabel, R.id.longitudVal));
    // 3° 30' W is -3.5 and 40° 15' N is 40.25 in decimal degrees.
    assertEquals("-3.5 40.25", stored("Spain", "Test Place A"));

    ActivityController<EditLocalitat> once = open(a, R.id.buttonAddLocalitat, EditLocalitat.class);
    keypad(once, R.id.buttonLon, "2>30", false);
    keypad(once, R.id.buttonLat, "4840", false); // near Paris
    accept(once, "Test Place B"); // database box unticked: for this time only
    assertEquals("Test Place B", shown(Jobs.next(once.get(), SeleccioLocalitat.class), R.id.ciutatLabel));
    // Nothing is stored for a place used once.
    assertNull(stored("France", "Test Place B"));
    intro.findViewById(R.id.buttonOpcio2).performClick(); // later screens start from the observer's place
    SeleccioLocalitat later = Jobs.next(intro, SeleccioLocalitat.class);
    assertEquals("Test Place B (France) 2° 30' 00\" E 48° 40' 00\" N",
        shown(later, R.id.ciutatLabel, R.id.paisLabel, R.id.longitudVal, R.id.latitudVal));
  }

  @Test
  public void currentLocationIsLookedUpAndOpensTheNewPlaceScreen() {
    SeleccioLocalitat s = placeSearch(Jobs.startIntro());
    // With the permission granted, the button reaches the location checks instead of asking for
    // permission.
    shadowOf(s.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager device = s.getSystemService(LocationManager.class);
    // With location disabled, the button shows the gpsDesactivat alert and does not search.
    shadowOf(device).setLocationEnabled(false);
    s.findViewById(R.id.buttonCurrentLocation).performClick();
    assertEquals(s.getString(R.string.gpsDesactivat),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    shadowOf(device).setLocationEnabled(true);
    s.findViewById(R.id.buttonCurrentLocation).performClick(); // no fix within the search's 10 s
    Jobs.await(() -> s.getString(R.string.gpsFailed).equals(ShadowToast.getTextOfLatestToast()));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(30.3);
    fix.setLongitude(-97.7);
    // The fix is -97.7 and 30.3: 0.7 × 60 = 42' and 0.3 × 60 = 18', as the labels below show.
    fix.setTime(System.currentTimeMillis());
    shadowOf(device).simulateLocation(fix);
    s.findViewById(R.id.buttonCurrentLocation).performClick();
    Jobs.await(() -> shadowOf(s).peekNextStartedActivity() != null);
    EditLocalitat e = Jobs.next(s, EditLocalitat.class);
    assertEquals("Austin United States of America 97° 42' 00\" W 30° 18' 00\" N",
        shown(e, R.id.localitatEditText, R.id.spinnerPaisEditLoc, R.id.labelLongitudEdit, R.id.labelLatitudEdit));
    // The tracker checkbox is visible on the new-place screen that the current location opens.
    assertEquals(View.VISIBLE, e.findViewById(R.id.checkBoxTracker).getVisibility());
  }

  /** The keypad's year form (no screen opens it today): Cancel closes it, keeping the year it was opened with. */
  @Test
  public void yearKeypadCancelClosesIt() {
    Intro intro = Jobs.startIntro();
    // The keypad is opened for a year whose value starts at 1950.
    ActivityLauncher.startTeclat(intro, 1950, 2050, CoordType.NUM_INI, false);
    Teclat t = Jobs.next(intro, Teclat.class);
    // A digit is pressed first so that Cancel has an entry to throw away.
    t.findViewById(R.id.n2).performClick();
    t.findViewById(R.id.ButtonCancelar).performClick();
    assertTrue(t.isFinishing());
    assertEquals("1950", AppState.yearValue);
  }
}
