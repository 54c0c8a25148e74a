/*
 * Reaches the CircumstanciesLocals screen the way a user does and compares its type, date,
 * magnitudes and contact table with published values. There are two routes: Intro's place search
 * with its local event list, or the year search followed by the general circumstances. open()
 * stores the built controller in shown, so the tests and CountdownTest can take it through its
 * lifecycle. rows() reads the visible table cells, and assertRows() parses them into seconds and
 * degrees. Settings and AppState are static and outlive a test, so start() rebuilds a fresh
 * process state and restore() resets the changed settings.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import calcEclipsi2.src.R;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Local circumstances (CircumstanciesLocals) against published ones, reached through the place search. */
@RunWith(RobolectricTestRunner.class)
public class LocalCircumstancesTest {
  /** Places of the database as the place search lists them: country, city. */
  static final String[] CHICAGO = {"United States of America", "Chicago"}, TOKYO = {"Japan", "Tokyo"}, BARCELONA = {"Spain", "Barcelona"};

  @Before
  public void start() throws Exception {
    new SearchJobsTest().freshProcess(); // settings as a new process has them: no future range ticked
    // Started in every test before restore() and before any screen is opened.
    timezone.TimeZoneServer.start(24, -125, 50, -66);
    restore();
  }

  /** The settings these tests change, as a first start has them (they outlive a test). */
  @After
  public void restore() {
    // Tracking off, times in universal time and the application's zone; most expected times below
    // are in UT for this reason.
    Settings.trackerEnabled = false;
    AppState.timeZoneMode = TimeZoneMode.TU;
    Settings.timeZone = AppState.timeZone;
    // open() switches spinners to real selection on each call, and PlacesTest puts its own spinner
    // setup back here.
    new PlacesTest().robolectricSpinners();
  }

  /** Intro with every kind of event chosen. */
  static Intro intro() {
    Intro intro = Jobs.startIntro();
    // All three kinds are ticked, so the local list holds solar eclipses, lunar eclipses and
    // transits alike.
    for (int id : new int[] {R.id.eclSolCheckBox, R.id.eclLlunaCheckBox, R.id.transPlanetCheckBox})
      ((CheckBox) intro.findViewById(id)).setChecked(true);
    return intro;
  }

  /** The screen open() built last, to take it through its lifecycle. */
  static ActivityController<CircumstanciesLocals> shown;

  static CircumstanciesLocals open(String jd, String[] place) {
    return open(jd, place, true);
  }

  /**
   * The local circumstances of the event of day jd at the place, as a user reaches them: Intro's search by place,
   * the place, the event's year, Calculate and the event's row of the local list; or else (Calculate for one event)
   * the search by years, the event's general circumstances, their place search and Calculate.
   */
  static CircumstanciesLocals open(String jd, String[] place, boolean list) {
    // For example jd 2459891 gives (2459891 − 2451544.5) / 365.25 ≈ 22.85, and the cast truncates
    // this to 22, so the year is 2022.
    int year = (int) (2000 + (Double.parseDouble(jd) - 2451544.5) / 365.25); // JD 2451544.5: 2000-01-01 0h
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as on a device, and in PlacesTest
    // With list true the route starts at Intro's place search. With list false it goes through the
    // year search limited to that one year, then the event's general circumstances, then their
    // place-search button.
    SeleccioLocalitat search = list ? PlacesTest.placeSearch(intro())
        : Jobs.next(MapaTest.generals(MapaTest.list(year, year), jd, R.id.buttonCircumstanciesLocals), SeleccioLocalitat.class);
    PlacesTest.pick(search, R.id.spinnerPais, place[0]);
    // pick reports whether the city was found, and this is asserted so that a place missing from
    // the database fails here.
    assertTrue(PlacesTest.pick(search, R.id.spinnerCiutat, place[1]));
    Activity from = search;
    if (list) {
      // The start and end year buttons are both set to the event's year, with the start year set
      // last, so the scan covers that single year.
      for (int button : new int[] {R.id.butAnyIni, R.id.butAnyFin, R.id.butAnyIni}) PlacesTest.year(search, button, year);
      ListView events = PlacesTest.scan(search);
      // The row is the first index whose AppState.localEclipses entry starts with jd; the loop has
      // no upper bound, so a jd that is not listed ends in an index exception.
      int row = 0;
      while (!AppState.localEclipses.get(row).startsWith(jd)) row++;
      shadowOf(events).performItemClick(row);
      // The list's own activity is the one that starts the next screen, so the intent is looked
      // for there rather than on search.
      from = (Activity) events.getContext();
    } else search.findViewById(R.id.buttonCalcular).performClick();
    Intent row = shadowOf(from).getNextStartedActivity();
    assertEquals(CircumstanciesLocals.class.getName(), row.getComponent().getClassName());
    // The controller is kept in shown; the screen's texts are filled only after its work posts
    // results, which is why the wait below follows.
    shown = Robolectric.buildActivity(CircumstanciesLocals.class, row).setup();
    CircumstanciesLocals screen = shown.get();
    Jobs.await(() -> screen.findViewById(R.id.TextTipus) != null && text(screen, R.id.TextTipus).length() > 0);
    return screen;
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString().trim();
  }

  static double number(Activity a, int id) {
    return Double.parseDouble(text(a, id));
  }

  /** A duration shown as "[h]h mm]m ss]s", in seconds. */
  static int seconds(String shown) {
    // A missing hour gets "0h " added in front; for example "25m 00s" becomes "0h 25m 00s", which
    // splits into 0, 25, 0 and gives 1500 s.
    String[] hms = ((shown.contains("h") ? "" : "0h ") + shown.trim()).split("[hms ]+");
    return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
  }

  /** The contact table, one "title time alt az [p v]" line a row (visible cells only). */
  static List<String> rows(Activity a) {
    List<String> rows = new ArrayList<>();
    ViewGroup table = a.findViewById(R.id.tab2);
    for (int i = 0; i < table.getChildCount(); i++) {
      StringBuilder row = new StringBuilder();
      for (int id : new int[] {R.id.textContacte, R.id.textHora, R.id.textAlt, R.id.textAzi, R.id.textP, R.id.textV}) {
        TextView cell = table.getChildAt(i).findViewById(id);
        // Hidden cells are skipped, so a row without the p and v columns yields four fields.
        if (cell.isShown()) row.append(row.length() == 0 ? "" : " ").append(cell.getText().toString().trim());
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  public void solarEclipseInThePlaceTimeZone() throws Exception {
    // 2017-08-21, Chicago (published: begins 11:54 CDT, maximum 13:19, ends 14:42, 87 % of the Sun covered, so
    // a magnitude of 0.89; the Sun's places from its ephemeris)
    AppState.timeZoneMode = TimeZoneMode.LOCAL;
    CircumstanciesLocals chicago = open("2457987", CHICAGO);
    assertEquals("Chicago (United States of America)", text(chicago, R.id.TextLocalitat));
    assertEquals("Partial solar eclipse", text(chicago, R.id.TextTipus));
    assertEquals("Monday, 21 August 2017", text(chicago, R.id.TextData));
    assertEquals("Central Standard Time", text(chicago, R.id.TextZonaHoraria));
    assertEquals(0.89, number(chicago, R.id.textMagnitud), 0.01);
    assertEquals(87, number(chicago, R.id.textEnfosquiment), 1);
    // Published times are given only to the minute, so each one is taken as mm:30 ± 30 s to cover
    // that whole minute; these times are local because of LOCAL mode.
    assertRows(chicago, "Start of the eclipse|11:54:30±30|57.35|152.30", "Maximum|13:19:30±30|59.47|192.67", "End of the eclipse|14:42:30±30|51.72|226.35");
    // With list false the event is reached through its general circumstances, so no row of Tokyo's
    // local list is needed.
    CircumstanciesLocals tokyo = open("2457987", TOKYO, false);
    assertEquals("Not visible from this place", text(tokyo, R.id.TextTipus));
    assertTrue(rows(tokyo).isEmpty());
  }

  @Test
  public void lunarEclipseWithMoonsetButtonsMenuAndSwipe() throws Exception {
    // 2022-11-08, Chicago (published: P1 08:02 UT, U1 09:09, U2 10:16, maximum 10:59, U3 11:41, moonset 12:40
    // (upper limb, refraction: the screen gives the centre on the true horizon); umbral magnitude 1.359,
    // penumbral 2.416, totality 85 min)
    CircumstanciesLocals chicago = open("2459891", CHICAGO);
    assertEquals("TOTAL LUNAR ECLIPSE", text(chicago, R.id.TextTipus));
    assertEquals(1.359, number(chicago, R.id.textMagOmbra), 0.003);
    assertEquals(2.416, number(chicago, R.id.textMagPenombra), 0.003);
    // 85 minutes is 5100 s, allowed 10 s either way.
    assertEquals(85 * 60, seconds(text(chicago, R.id.textDurada)), 10);
    assertRows(chicago, "Start of the eclipse|08:02:17±15", "Start of the partial phase|09:09:12±15", "Start of totality|10:16:39±15",
        "Maximum|10:59:11±15", "End of totality|11:41:35±15", "Moonset, eclipse under way|12:40:00±300|0.0");
    chicago.findViewById(R.id.buttonSimulacio).performClick();
    // peek leaves the intent in place for the getNextStartedActivity call that follows.
    Jobs.await(() -> shadowOf(chicago).peekNextStartedActivity() != null);
    Intent simulation = shadowOf(chicago).getNextStartedActivity();
    assertEquals(SimuLluna.class.getName(), simulation.getComponent().getClassName());
    // tFin must carry the Julian day of record 6's sentinel, as a string.
    assertEquals(String.valueOf(LlistaEclipsis.currentEclipse.records[6].getSentinel().getJulianDay()), simulation.getStringExtra("tFin"));
    assertOpens(chicago, R.id.buttonAlarmes, Countdown.class);
    assertOpens(chicago, R.id.buttonCircumstanciesGenerals, CircumstanciesGenerals.class);
    // the menu: help (the lunar page), settings, home, and the calendar only for an event to come
    RoboMenu menu = new RoboMenu(chicago);
    // RoboMenu holds the inflated items, so their visibility and selection can be tested without
    // an action bar.
    chicago.onCreateOptionsMenu(menu);
    // The calendar item stays hidden for this past event; the future event below uses it.
    assertTrue(!menu.findItem(R.id.menuEvent).isVisible());
    chicago.onOptionsItemSelected(menu.findItem(R.id.menuQuery));
    assertEquals(R.raw.guia_circumstancies_locals_lluna, shadowOf(chicago).getNextStartedActivity().getIntExtra("file", 0));
    chicago.onOptionsItemSelected(menu.findItem(R.id.menuConfig));
    assertEquals(Configuracio.class.getName(), shadowOf(chicago).getNextStartedActivity().getComponent().getClassName());
    chicago.onOptionsItemSelected(menu.findItem(R.id.menuHome));
    assertEquals(Intro.class.getName(), shadowOf(chicago).getNextStartedActivity().getComponent().getClassName());
    // a swipe to the right shows the previous event of the local list (2022-05-16, total too), to the left this one again
    swipe(chicago, 100, 500);
    assertEquals("Monday, 16 May 2022", text(chicago, R.id.TextData));
    swipe(chicago, 500, 100);
    assertEquals("TOTAL LUNAR ECLIPSE Tuesday, 8 November 2022", text(chicago, R.id.TextTipus) + " " + text(chicago, R.id.TextData));
    // The controller of this later open replaces the one kept in shown.
    CircumstanciesLocals future = open("2462313", CHICAGO); // 2029-06-26: the calendar takes events to come
    menu = new RoboMenu(future);
    future.onCreateOptionsMenu(menu);
    future.onOptionsItemSelected(menu.findItem(R.id.menuEvent));
    assertEquals(Calendari.class.getName(), shadowOf(future).getNextStartedActivity().getComponent().getClassName());
    assertEquals("Not visible from this place", text(open("2459891", BARCELONA, false), R.id.TextTipus));
  }

  @Test
  public void transitWithSunsetAndItsButtons() throws Exception {
    // 2019-11-11, Barcelona, calculated for this event alone (no list to swipe through) (published, geocentric: I 12:35:27 UT, II 12:37:08, maximum 15:19:48; sunset 16:36
    // (upper limb, refraction: the screen gives the centre on the true horizon), the Sun at 11.6° at the maximum)
    CircumstanciesLocals barcelona = open("2458799", BARCELONA, false);
    assertEquals("Transit of Mercury", text(barcelona, R.id.TextTipus));
    // Transit times are allowed 60 s; the sunset row is allowed 330 s and checked at an altitude
    // of 0 and its azimuth.
    assertRows(barcelona, "Start of the transit|12:35:27±60|29.56|196.54", "Planet fully inside the Sun|12:37:08±60|29.47|196.99",
        "Maximum|15:19:48±60|11.62|233.90", "Sunset, eclipse under way|16:36:00±330|0.0|246.42");
    swipe(barcelona, 500, 100);
    assertEquals("Transit of Mercury", text(barcelona, R.id.TextTipus));
    assertOpens(barcelona, R.id.buttonSimulacio, SimuSol.class);
    assertOpens(barcelona, R.id.buttonCel, Cel.class);
    assertEquals("Not visible from this place", text(open("2458799", TOKYO, false), R.id.TextTipus));
  }

  @Test
  public void trackingRecomputesForANewFix() throws Exception {
    // 2017-08-21 followed from Chicago to Nashville (published: begins 11:58 CDT, totality 13:27:19 to 13:29:16,
    // 1 min 57 s, ends 14:54; the central line passes some 40 km north-east, through Gallatin)
    Settings.trackerEnabled = true;
    Application app = RuntimeEnvironment.getApplication();
    // Without the permission granted, the simulated location would not reach the screen in GPS
    // mode.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // The accelerometer has to be registered with the shadow manager for the shake below to reach
    // the screen's listener.
    shadowOf(sensors).addSensor(accelerometer);
    CircumstanciesLocals screen = open("2457987", CHICAGO);
    assertEquals("Partial solar eclipse", text(screen, R.id.TextTipus));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(36.1627);
    fix.setLongitude(-86.7816);
    fix.setAccuracy(10);
    // Stamped 90 s in the past, so it is already old when the shake check runs.
    fix.setTime(System.currentTimeMillis() - 90000);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Total solar eclipse", text(screen, R.id.TextTipus));
    // With tracking on, the place label becomes the coordinates of the simulated position in
    // degrees, minutes and seconds.
    assertEquals("86° 46' 54\" W / 36° 09' 46\" N", text(screen, R.id.TextLocalitat));
    assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.TextLocalitat)).getCurrentTextColor());
    // These times are in UT: for example 11:58 CDT is 16:58 UT, which is why the row is checked at
    // 16:58:30 ± 30.
    assertRows(screen, "Start of the eclipse|16:58:30±30", "Start of totality|18:27:19±10", "Maximum|18:28:17±10", "End of totality|18:29:16±10",
        "End of the eclipse|19:54:30±30");
    // 1 min 57 s is 117 s, allowed 5 s.
    assertEquals(117, seconds(text(screen, R.id.textDurada)), 5);
    assertEquals(40, number(screen, R.id.textdistLC), 5);
    assertEquals(100, number(screen, R.id.textEnfosquiment), 0);
    // a shake asks whether the fix is still good: 90 s old, it is not
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 12, 9.8f}).build());
    // 61 s of looper time lets the delayed check on the location's age run before the label colour
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.TextLocalitat)).getCurrentTextColor());
    screen.findViewById(R.id.buttonMes).performClick();
    assertOpens(screen, R.id.buttonLimbLluna, LimbLluna.class);
    // closed, the screen leaves no location check running (each rebuild of the scene started one)
    shown.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    // After destroy and another 61 s, a zero next scheduled time shows that none of the checks
    // started by the rebuilds of the scene remains.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void starsAroundTheMoonAcrossTheEquinox() throws Exception {
    // 1904-09-24: the eclipsed Moon stands at ecliptic longitude 1°, so its ±3° star window spans 0°
    open("2416748", CHICAGO, false); // not seen from Chicago: calculated for this event alone
    // The star list in AppState.bodies is filled by the static backgroundTask rather than by the
    // visible texts, so the wait is for that task to finish.
    Jobs.await(() -> CircumstanciesLocals.backgroundTask.getStatus() == AsyncTask.Status.FINISHED);
    int stars = 0;
    for (ephemeris.CelestialBody body : AppState.bodies)
      if (body instanceof ephemeris.OrbitingBody) {
        double ra = ((ephemeris.OrbitingBody) body).getLocation().getLongitude().degrees;
        // A window of ±3° around 1° spans 358° to 4° across zero, so every star must fall below 6°
        // or above 354°, which leaves a margin on both sides.
        assertTrue(ra + "°", ra < 6 || ra > 354);
        stars++;
      }
    assertTrue(stars > 0);
    assertEquals(false, AppState.bodies.contains(Planets.saturn)); // at 316°, far outside the window
  }

  /**
   * The contact table row by row: "title|hh:mm:ss±s" (the shown time within s seconds of it), then the
   * altitude and azimuth (degrees, within 0.2°) where given.
   */
  static void assertRows(Activity a, String... expected) {
    List<String> rows = rows(a);
    assertEquals(rows.toString(), expected.length, rows.size());
    for (int i = 0; i < expected.length; i++) {
      // e holds the title, the time with its tolerance, then optionally the altitude and azimuth;
      // t splits the time from its tolerance in seconds.
      String[] e = expected[i].split("\\|"), t = e[1].split("±");
      // Groups 2 to 4 are the shown hours, minutes and seconds, and groups 5 and 6 the altitude
      // and azimuth; the row's title has to be followed by ": ".
      Matcher m = Pattern.compile("(.*): (\\d+)h (\\d+)m (\\d+)s (\\S+)° (\\S+)°.*").matcher(rows.get(i));
      assertTrue(rows.get(i), m.matches() && m.group(1).equals(e[0]));
      int shown = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
      // For example "13:19:30" gives 13·3600 + 19·60 + 30 = 47970 s, compared with the shown time
      // within the tolerance.
      int published = LocalTime.parse(t[0]).toSecondOfDay();
      assertTrue(rows.get(i) + " vs " + e[1], Math.abs(shown - published) <= Integer.parseInt(t[1]));
      // e[2] and e[3] pair with groups 5 and 6, each allowed 0.2°.
      for (int k = 2; k < e.length; k++) assertEquals(rows.get(i), Double.parseDouble(e[k]), Double.parseDouble(m.group(k + 3)), 0.2);
    }
  }

  static void assertOpens(Activity from, int button, Class<?> screen) {
    from.findViewById(button).performClick();
    assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
  }

  /** A quick horizontal fling across the data panel. */
  static void swipe(CircumstanciesLocals screen, float fromX, float toX) {
    View panel = screen.findViewById(R.id.ScrollDades);
    long t = SystemClock.uptimeMillis();
    // Three events 20 ms apart at a fixed height of 300 form a quick horizontal gesture from fromX
    // through the midpoint to toX.
    panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
    panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
    panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    // The looper is idled so that whatever the gesture posts runs before the caller reads the
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
