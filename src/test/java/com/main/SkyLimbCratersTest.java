/*
 * Opens a searched eclipse's general-circumstances screen under Robolectric, presses one of its
 * buttons and checks the screen it leads to: the sky chart's object table and its pinch, drag and
 * list toggle; the limb screen's contacts and the beads scene; and the craters table with its
 * sorting and crater figure. The static helpers read a table into one space-joined string per row
 * and pick fields counted from the row's end, so most checks compare whole rows. Each test starts
 * from SearchJobsTest's reset and uses its open and search to reach the screen. press always
 * leaves the screen on its starting set of buttons, so every later press finds the screen the same
 * way.
 */
package com.main;

import static com.main.SearchJobsTest.open;
import static com.main.SearchJobsTest.search;
import static com.main.SearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import calcEclipsi2.src.R;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import openGL.LlunaSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 13: the sky chart, the lunar limb and Baily's beads of the total solar eclipse of 2017-08-21 at the point of
 * greatest eclipse, and the crater times of lunar eclipses, each reached from the circumstances screen's buttons.
 * Independent values: astronomia 4.3 (npm; VSOP87, ELP/MPP02, Meeus ch. 53 librations) and NASA's circumstances.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyLimbCratersTest {
  /**
   * Every test starts from the state SearchJobsTest's own freshProcess sets up, so the screens
   * opened here behave as they do in that class.
   */
  @Before public void freshProcess() {
    new SearchJobsTest().freshProcess();
  }

  /** Presses a button of the general circumstances, sliding to its set of buttons and back. */
  static void press(CircumstanciesGenerals screen, int button) {
    if (screen.findViewById(R.id.buttonMenys) != null) slide(screen, R.id.buttonMenys); // left on the other set by an earlier visit
    // A button absent from the view tree lies on the other set, so it is reached by sliding there
    // with buttonMes; a button already present is clicked where it is and no slide happens.
    boolean more = screen.findViewById(button) == null;
    if (more) slide(screen, R.id.buttonMes);
    screen.findViewById(button).performClick();
    if (more) slide(screen, R.id.buttonMenys); // other tests find the screen as it starts
  }

  /**
   * Clicks a set-switching button, then advances the main looper by one simulated second so the
   * work the click posted runs before the next findViewById looks for buttons.
   */
  static void slide(CircumstanciesGenerals screen, int button) {
    screen.findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Each row of a table, its cells' texts joined by spaces. */
  static List<String> rows(Activity screen, int table) {
    // Every child is cast to TableRow and every cell to TextView, and each row, header or not,
    // becomes one string such as "Sirius -1.4 236° 14° 57°".
    TableLayout rows = screen.findViewById(table);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      TableRow row = (TableRow) rows.getChildAt(i);
      List<String> cells = new ArrayList<>();
      for (int j = 0; j < row.getChildCount(); j++) cells.add(((TextView) row.getChildAt(j)).getText().toString());
      out.add(String.join(" ", cells));
    }
    return out;
  }

  /**
   * Matches the name followed by a space, so only rows whose first field is that name count; get()
   * throws NoSuchElementException when no row has it, which fails the test.
   */
  static String row(List<String> rows, String name) {
    return rows.stream().filter(r -> r.startsWith(name + " ")).findFirst().get();
  }

  /** The n-th field of a row counted from its end. */
  static String last(String row, int n) {
    // Splits on single spaces, so n = 1 is the final field; for "Sirius -1.4 236° 14° 57°" there
    // are 5 fields and last(row, 4) is f[1], "-1.4", the value the brightest-first loop compares.
    String[] f = row.split(" ");
    return f[f.length - n];
  }

  /**
   * Looks the name up on the object's own class only, not its superclasses, and opens it with
   * setAccessible, so the tests can read the chart's private scale and scroll values.
   */
  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** A touch event with one finger at each x, all at height y. */
  static void touch(View v, int action, float y, float... xs) {
    // Builds one pointer per x with ids 0 to n-1, all at the same y, so a pinch is two pointers on
    // one horizontal line; note that y comes before the x values in the arguments.
    MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
    MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
    for (int i = 0; i < xs.length; i++) {
      p[i] = new MotionEvent.PointerProperties();
      p[i].id = i;
      c[i] = new MotionEvent.PointerCoords();
      c[i].x = xs[i];
      c[i].y = y;
    }
    long t = SystemClock.uptimeMillis();
    // After the pointer arrays come meta state and button state 0, x and y precision 1, then
    // device id, edge flags, source and flags 0; down time and event time are both the current
    // uptime.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /**
   * Opens the total solar eclipse from a one-year search, presses the sky button and checks the
   * place and time shown, the object table, pinch zoom, drag and the chart/list toggle.
   */
  @Test public void skyChartAtTheGreatestEclipse2017() throws Exception {
    CircumstanciesGenerals screen = open(search(true, false, false, 2017, 2017), "21 August 2017");
    press(screen, R.id.buttonCel);
    Cel sky = Jobs.next(screen, Cel.class);
    // the point of greatest eclipse, 36°58.0'N 87°40.3'W, as the general screen shows it; greatest eclipse 18:25:32 UT
    assertTrue(text(sky, R.id.TextLocalitat), text(sky, R.id.TextLocalitat).matches("87° (39|40)' ..\" W / 36° 58' ..\" N"));
    // The expected time is 2 s before the quoted greatest eclipse, so this pins the value the
    // screen shows rather than the quoted one.
    assertEquals("21 August 2017, 18h 25m 30s", text(sky, R.id.TextData) + " " + text(sky, R.id.TextHora));
    List<String> rows = rows(sky, R.id.tabObjectsHeader2);
    // geometric altitude and azimuth from astronomia: Sun 197.93° 63.90° (NASA: 63.9°, 198°), Arcturus 94.66° 38.92°,
    // Sirius 236.25° 13.77°; the table rounds to whole degrees
    assertEquals("Sun --- 198° 64° 0°", rows.get(1));
    // Stars are found by name and not by index because the table orders rows by brightness, which
    // the loop below checks.
    assertEquals("Arcturus 0.0 95° 39° 61°", row(rows, "Arcturus"));
    assertEquals("Sirius -1.4 236° 14° 57°", row(rows, "Sirius"));
    assertTrue(rows.contains("Venus -3.9 258° 50° 34°") && row(rows, "Jupiter").startsWith("Jupiter -1.7 131° 32°"));
    // Starting at 3 makes the first pair rows 2 and 3: row 1 is the Sun, whose fourth-from-last
    // field is "---" and would not parse, and row 0 comes before it.
    for (int i = 3; i < rows.size(); i++) // brightest first
      assertTrue(rows.get(i), Double.parseDouble(last(rows.get(i - 1), 4)) <= Double.parseDouble(last(rows.get(i), 4)));

    View chart = sky.findViewById(R.id.cel_canvas); // two fingers spread from 200 to 600 px apart: zoom 3
    touch(chart, MotionEvent.ACTION_DOWN, 150, 50);
    touch(chart, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 50, 250);
    // The fingers start at x 50 and 250, 200 px apart; each of the ten moves spreads them 20 px
    // each way, ending at -150 and 450, 600 px apart, so a scale that follows the spread ends near
    // 600 / 200 = 3.
    for (int i = 1; i <= 10; i++) touch(chart, MotionEvent.ACTION_MOVE, 150, 50 - 20 * i, 250 + 20 * i);
    touch(chart, MotionEvent.ACTION_UP, 150, -150);
    assertEquals(3f, (float) field(chart, "scale"), 0.5f);
    // The scroll offsets are read after the zoom so that the drag below is checked as a change
    // from them.
    float x = (float) field(chart, "scrollX"), y = (float) field(chart, "scrollY");
    touch(chart, MotionEvent.ACTION_DOWN, 150, 150); // the zoomed chart follows a finger
    touch(chart, MotionEvent.ACTION_MOVE, 180, 190);
    touch(chart, MotionEvent.ACTION_UP, 180, 190);
    // Because touch takes y first, the drag goes from x 150, y 150 to x 190, y 180, so scrollX
    // must grow by 40 and scrollY by 30, a 1:1 shift even at zoom 3; the values are compared as
    // float strings, so they must match exactly.
    assertEquals((x + 40) + " " + (y + 30), field(chart, "scrollX") + " " + field(chart, "scrollY"));
    sky.findViewById(R.id.butOpcio).performClick();
    // One click on the option button hides the chart, shows the object list and relabels the
    // button with mapaCel; the second click brings the chart back with the llistaObjectes label.
    assertEquals(sky.getString(R.string.mapaCel) + " false true", text(sky, R.id.butOpcio) + " " + chart.isShown() + " " + sky.findViewById(R.id.llistaObjectesLayout).isShown());
    sky.findViewById(R.id.butOpcio).performClick();
    assertEquals(sky.getString(R.string.llistaObjectes) + " true", text(sky, R.id.butOpcio) + " " + chart.isShown());
  }

  @Test public void lunarLimbAndBailysBeadsAtTheGreatestEclipse2017() throws Exception {
    CircumstanciesGenerals screen = open(search(true, false, false, 2017, 2017), "21 August 2017");
    press(screen, R.id.buttonLimb);
    LimbLluna limb = Jobs.next(screen, LimbLluna.class);
    assertTrue(text(limb, R.id.TextLocalitat), text(limb, R.id.TextLocalitat).matches("87° (39|40)' .*W / 36° 58' .*N"));
    // NASA: totality 2m 40.2s around 18:25:32 UT; the shipped limb is smooth, so the profile moves no contact
    assertEquals("18h 24m 09.7s (+0.0s) 18h 26m 49.7s (+0.0s)  2m 39.9s (+0.0s)", text(limb, R.id.c2Value) + " "
        + text(limb, R.id.c3Value) + " " + text(limb, R.id.TextDurada));
    assertEquals("114.0° -66.0°", text(limb, R.id.p2Value) + " " + text(limb, R.id.p3Value)); // opposite points of the limb
    // librations and axis angle seen from there; geocentric by Meeus ch. 53 (astronomia): l 4.64°, b -0.57°, P 21.9°
    assertEquals("4.7° -0.1° 21.9°", text(limb, R.id.lValue) + " " + text(limb, R.id.bValue) + " " + text(limb, R.id.cValue));
    limb.findViewById(R.id.buttonNordZenit).performClick();
    // One click on the north/zenith button switches its label to "Z".
    assertEquals("Z", text(limb, R.id.buttonNordZenit));

    limb.findViewById(R.id.buttonPerles).performClick();
    Perles beads = Jobs.next(limb, Perles.class);
    SeekBar bar = beads.findViewById(R.id.SeekBar01);
    // the bar runs from 10 s before C2 (10/sin(180°/2) s) to 3 s after it; the beads shine until C2
    assertEquals("18h 23m 59.7s", text(beads, R.id.TextTempsSimu));
    assertEquals(114.0, Math.toDegrees(Perles.currentAngle), 0.05); // the scene turns the contact point to its axis
    // Before C2 at least one of the 241 sampled angles has a visible bead.
    assertTrue(beads() > 0);
    // Progress 1000 reaches the bar's end, 3 s after C2 (09.7s + 3 s = 12.7s), where no bead
    // shows.
    bar.setProgress(1000);
    assertEquals("18h 24m 12.7s 0", text(beads, R.id.TextTempsSimu) + " " + beads());
    beads.findViewById(R.id.radioButtonC3).performClick(); // from 3 s before C3 to 10 s after it
    // Choosing C3 moves the bar to its new start, about 3 s before the C3 shown above, still
    // within totality, so no bead shows.
    assertEquals("18h 26m 46.6s 0", text(beads, R.id.TextTempsSimu) + " " + beads());
    bar.setProgress(1000);
    // At the end of the C3 range, about 10 s after C3, beads show again.
    assertTrue(text(beads, R.id.TextTempsSimu).equals("18h 26m 59.6s") && beads() > 0);
  }

  /** How many beads the scene draws now: QuadSprite's sizes at its quarter degrees around the contact. */
  static int beads() throws Exception {
    // Calls QuadSprite's computeVisibility by reflection with a null receiver, so the method must
    // be static; it is called for every quarter degree from -30° to +30° (241 angles) at the
    // scene's current posX and posY, and the angles with a positive size are counted.
    Method size = Class.forName("openGL.QuadSprite").getMethod("computeVisibility", double.class, double.class, double.class);
    size.setAccessible(true);
    int n = 0;
    for (double a = -30; a <= 30; a += 0.25) if ((float) size.invoke(null, Math.toRadians(a), Perles.posX, Perles.posY) > 0) n++;
    return n;
  }

  /**
   * Opens the given lunar eclipse from a one-year search, presses the craters button and returns
   * the table screen that follows.
   */
  static CratersTaula craters(int year, String date) {
    CircumstanciesGenerals screen = open(search(false, true, false, year, year), date);
    press(screen, R.id.buttonCraters);
    return Jobs.next(screen, CratersTaula.class);
  }

  @Test public void craterTimesOfTheTotalLunarEclipse2022() throws Exception {
    CratersTaula table = craters(2022, "8 November 2022");
    assertEquals("Total lunar eclipse 8 November 2022", text(table, R.id.TextTipus) + " " + text(table, R.id.TextData));
    List<String> rows = rows(table, R.id.tabCratersHeader);
    // umbra entry and exit (UT) by the same theory from astronomia's Sun, Moon and librations (Danjon's 1% enlargement):
    // Riccioli 9:10:01 11:48:20, Grimaldi 9:10:41 11:49:43, Petavius 10:03:27 12:44:30
    assertEquals("Riccioli 9h 10m 11h 48m", rows.get(0));
    // Grimaldi's 9:10:41 and 11:49:43 appear as 9h 11m and 11h 50m, so the table rounds to the
    // nearest minute and does not truncate; by entry time it comes third after Riccioli.
    assertEquals("Grimaldi 9h 11m 11h 50m", rows.get(2));
    assertEquals("Petavius 10h 03m 12h 44m", row(rows, "Petavius"));
    assertEquals(40, rows.size()); // every crater enters the umbra
    // Clicking the name header sorts the rows alphabetically, and since the table has no header
    // row, index 0 is the first crater.
    table.findViewById(R.id.TextNomCrater).performClick();
    rows = rows(table, R.id.tabCratersHeader);
    assertEquals("Abel Albategnius Babbage", rows.get(0).split(" ")[0] + " " + rows.get(1).split(" ")[0] + " " + rows.get(2).split(" ")[0]);

    ((TableLayout) table.findViewById(R.id.tabCratersHeader)).getChildAt(rows.indexOf("Grimaldi 9h 11m 11h 50m")).performClick();
    // The Grimaldi row, found by its text in the re-sorted list, was clicked to open the figure;
    // indexOf gives its child index because rows lists every child in order.
    CratersFigura figure = Jobs.next(table, CratersFigura.class);
    assertEquals("Grimaldi 173.488 -68° 22' -5° 23'", text(figure, R.id.TextNom) + " " + text(figure, R.id.TextDiametre) + " "
        + text(figure, R.id.TextLonCr) + " " + text(figure, R.id.TextLatCr));
    // the Moon turned by its librations at greatest eclipse, l 4.858° b -0.329° (Meeus ch. 53, astronomia); 1.25° added to b
    LlunaSurfaceView moon = figure.findViewById(R.id.glSurfaceViewID);
    // The renderer's longitude must equal the longitude libration at greatest eclipse within
    // 0.005°.
    assertEquals(4.858, moon.renderer.longitude, 0.005);
    // The renderer's latitude is the latitude libration plus the 1.25° added to it.
    assertEquals(-0.329 + 1.25, moon.renderer.latitude, 0.005);
  }

  /** In a partial eclipse some craters never reach the umbra: sorting by exit puts them last, the rest in order. */
  @Test public void cratersOfThePartialLunarEclipse2021SortByExit() {
    CratersTaula table = craters(2021, "19 November 2021");
    // Clicking the exit-time header sorts the rows by exit time.
    table.findViewById(R.id.TextTE).performClick();
    List<String> rows = rows(table, R.id.tabCratersHeader);
    assertTrue(rows.size() < 40);
    // Each row's exit in minutes must not be below the one before it; the whole table is printed
    // as the message if this fails.
    for (int i = 1; i < rows.size(); i++) assertTrue(rows.toString(), minutes(rows.get(i - 1)) <= minutes(rows.get(i)));
  }

  /** The exit time of a crater row, in minutes. */
  static int minutes(String row) {
    // Takes the last two fields, for example "11h" and "48m" of "Riccioli 9h 10m 11h 48m", strips
    // the units and returns 11 × 60 + 48 = 708.
    return Integer.parseInt(last(row, 2).replace("h", "")) * 60 + Integer.parseInt(last(row, 1).replace("m", ""));
  }
}
