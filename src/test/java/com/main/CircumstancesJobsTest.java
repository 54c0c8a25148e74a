/*
 * Opens the general-circumstances screen for chosen events through SearchJobsTest's helpers and
 * checks the shown values against published ones. Tolerances allow for the app's own ΔT estimate
 * shifting a minute or an arcminute. The tests press each button and menu item to check which
 * screen starts and with what extras, and follow the Saros dialog both ways. They also edit ΔT on
 * its keypad and check the stored value, and swipe between events. The time zone, zone mode and
 * database helper are static, so they are put back after each test.
 */
package com.main;

import static com.main.SearchJobsTest.open;
import static com.main.SearchJobsTest.rows;
import static com.main.SearchJobsTest.search;
import static com.main.SearchJobsTest.started;
import static com.main.SearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import calcEclipsi2.src.R;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 4-5 of issue 9: the global circumstances of real events against the published ones (NASA's
 * eclipse and transit pages; the app estimates ΔT itself, so times agree to the minute), and ΔT.
 */
@RunWith(RobolectricTestRunner.class)
public class CircumstancesJobsTest {
  final TimeZone zone = TimeZone.getDefault();

  @Before public void freshProcess() {
    // Reuses SearchJobsTest's reset, so both classes start from the same app state.
    new SearchJobsTest().freshProcess();
  }

  @After public void restore() {
    // The default zone is global to the JVM, and mercuryTransit2019InTheDevicesZone changes it.
    TimeZone.setDefault(zone);
    AppState.timeZoneMode = TimeZoneMode.TU;
    AppState.databaseHelper = null; // the next start copies the database afresh, without this test's ΔT
  }

  static void answer(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    // Idling the main looper runs whatever the click posted before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A horizontal swipe over the screen's data: dx < 0 to the next event, dx > 0 to the previous one. */
  static void swipe(CircumstanciesGenerals screen, float dx) {
    View data = screen.findViewById(R.id.ScrollView01);
    long t = SystemClock.uptimeMillis();
    // Down at x 400, a move halfway, then up at 400 + dx within 40 ms, all at y 300: a quick,
    // purely horizontal stroke, so dx −300 goes 400 → 250 → 100.
    data.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
    data.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
    data.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
  }

  @Test public void totalSolarEclipse2017() {
    CircumstanciesGenerals screen = open(search(true, false, false, 2017, 2017), "21 August 2017");
    assertEquals("Total solar eclipse Monday, 21 August 2017", text(screen, R.id.TextTipus) + " " + text(screen, R.id.TextData));
    assertTrue(text(screen, R.id.TextMaxim), text(screen, R.id.TextMaxim).startsWith("18h 25m")); // 18:25:32 UT
    assertEquals(" 1.0306 0.4367 145 (22 of 77)  2m 40s 115.0", text(screen, R.id.TextMagnitud) + text(screen, R.id.TextGamma)
        + text(screen, R.id.TextSaros) + text(screen, R.id.TextDurada) + text(screen, R.id.TextAmplada));
    // greatest eclipse at 36°58.0'N 87°40.3'W (ΔT 68.4 s), the Sun at 64° altitude, azimuth 198°
    assertTrue(text(screen, R.id.TextLongitud), text(screen, R.id.TextLongitud).matches(" 87° (39|40)' ..\" W"));
    assertTrue(text(screen, R.id.TextLatitud), text(screen, R.id.TextLatitud).startsWith(" 36° 58'"));
    assertEquals(" 63.9° 197.9°", text(screen, R.id.TextAltura) + text(screen, R.id.TextAzimut));
    assertTrue(text(screen, R.id.TextP1).startsWith(" 15h 46m") && text(screen, R.id.TextU2).startsWith(" 16h 49m")
        && text(screen, R.id.TextP4).startsWith(" 21h 04m")); // P1 15:46, U2 16:49, P4 21:04 UT
    assertTrue(text(screen, R.id.TextLlunaSd).startsWith(" 0° 16' 0") && text(screen, R.id.TextSolSd).startsWith(" 0° 15' 4"));

    screen.findViewById(R.id.buttonOmbra).performClick();
    // started returns the launched intent, so its extras can be checked.
    assertEquals(ScreenType.OMBRA, started(screen, MapaGoogle.class).getSerializableExtra("tipus"));
    screen.findViewById(R.id.buttonVisibilitat).performClick();
    started(screen, Mapa.class);
    screen.findViewById(R.id.buttonMapa).performClick();
    // This button starts its screen only after some asynchronous work, so the test waits for the
    // pending start.
    Jobs.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
    started(screen, MapaGoogle.class);
    // buttonMes slides in the second set of buttons; the clicks that follow need that slide to
    // have ended.
    screen.findViewById(R.id.buttonMes).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the scenes' slide
    screen.findViewById(R.id.buttonCircumstanciesLocals).performClick();
    assertEquals("false", started(screen, SeleccioLocalitat.class).getStringExtra("isForList"));
    screen.findViewById(R.id.buttonLimb).performClick();
    started(screen, LimbLluna.class);
    // buttonMenys slides them back, which the visible shadow button confirms after another second.
    screen.findViewById(R.id.buttonMenys).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(screen.findViewById(R.id.buttonOmbra).isShown());
    screen.findViewById(R.id.butDeltaT).performClick();
    started(screen, DeltaTdialog.class);
    // Menu items go straight to onOptionsItemSelected; no menu is inflated.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuQuery));
    assertEquals(R.raw.guia_circumstancies_generals_sol, started(screen, Help.class).getIntExtra("file", 0));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuConfig));
    // The configuration screen is told which screen it came from, here the solar circumstances.
    assertEquals(ScreenState.CGENERALS_SOL, started(screen, Configuracio.class).getSerializableExtra("from"));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuEvent));
    started(screen, Calendari.class);
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuHome));
    started(screen, Intro.class);
  }

  @Test public void totalLunarEclipse2022AndItsSarosAmongSolarAndLunarEclipses() {
    LlistaEclipsis list = search(true, true, false, 2022, 2022);
    CircumstanciesGenerals screen = open(list, "8 November 2022");
    assertEquals("TOTAL LUNAR ECLIPSE Tuesday, 8 November 2022", text(screen, R.id.TextTipus) + " " + text(screen, R.id.TextData));
    // greatest 10:59:11 UT; P1 08:02:17, U1 09:09:12, U2 10:16:39, U3 11:41:56, U4 12:49:28, P4 13:56:20
    assertTrue(text(screen, R.id.TextMaxim).startsWith(" 10h 59m") && text(screen, R.id.TextP1).startsWith("  8h 02m")
        && text(screen, R.id.TextU2).startsWith(" 10h 16m") && text(screen, R.id.TextP4).startsWith(" 13h 56m"));
    // magnitudes 2.4151 and 1.3589, gamma 0.2570, Saros 136, 20 of 72
    assertEquals(" 2.41 1.35 0.2570 136 (20 of 72)", text(screen, R.id.TextMagnitudPenombra).substring(0, 5) + text(screen, R.id.TextMagnitudOmbra).substring(0, 5)
        + text(screen, R.id.TextGamma) + text(screen, R.id.TextSaros));
    assertEquals(" 5h 54m", text(screen, R.id.TextDuradaPenombra).substring(0, 7)); // 5h 54m, 3h 40m, 1h 25m
    assertTrue(text(screen, R.id.TextSolSd).startsWith(" 0° 16' 0") && text(screen, R.id.TextLlunaSd).startsWith(" 0° 15' 1"));

    screen.findViewById(R.id.buttonOmbra).performClick();
    // Only the leading digits of the TT Julian day are compared, leaving room for the estimated
    // ΔT.
    assertTrue(started(screen, SimuOmbraTerra.class).getStringExtra("tIni").startsWith("2459891.8")); // P1 (TT)
    screen.findViewById(R.id.buttonCraters).performClick();
    started(screen, CratersTaula.class);
    screen.findViewById(R.id.butSaros).performClick();
    answer(DialogInterface.BUTTON_NEGATIVE); // back on the list, it keeps its 2 solar and 2 lunar eclipses
    // reloaded makes the list refresh, so the count shows what it kept.
    assertEquals(4, reloaded(list).size());
    screen.findViewById(R.id.butSaros).performClick();
    answer(DialogInterface.BUTTON_POSITIVE);
    // Answering yes opens the series as a new LlistaEclipsis.
    LlistaEclipsis saros = SearchJobsTest.shown(Jobs.next(screen, LlistaEclipsis.class));
    assertEquals("Saros 136", text(saros, R.id.Titol));
    List<String> rows = rows(saros); // lunar Saros 136 only, not the solar Saros 136 (e.g. 22 July 2009)
    assertEquals(11, rows.size()); // 4 September 1914 ... 21 December 2094, every 18 years 11 days
    assertTrue(rows.toString(), rows.contains("Total lunar eclipse Tuesday 8 November 2022 icon_etl") && rows.get(0).contains("4 September 1914"));
    assertEquals(rows, reloaded(saros)); // and back on the Saros list, it keeps its series
  }

  /** The rows of a list that the user comes back to. */
  static List<String> reloaded(LlistaEclipsis list) {
    ListView view = list.findViewById(R.id.list);
    Adapter before = view.getAdapter();
    // Calling onRestart acts as returning to the screen. The list then rebuilds its adapter
    // asynchronously, so the wait is for a different adapter object, not just a non-null one.
    list.onRestart();
    Jobs.await(() -> view.getAdapter() != before);
    return rows(list);
  }

  @Test public void mercuryTransit2019InTheDevicesZone() {
    // Tokyo keeps no daylight saving, so every time reads UT + 9 h.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    AppState.timeZoneMode = TimeZoneMode.DEVICE;
    CircumstanciesGenerals screen = open(search(false, false, true, 2019, 2019), "12 November 2019");
    assertEquals("Transit of Mercury, Tuesday, 12 November 2019, Japan Standard Time", text(screen, R.id.TextTipus) + ", "
        + text(screen, R.id.TextData) + ", " + text(screen, R.id.TextZonaHoraria));
    // geocentric contacts (UT): I 12:35:27, II 12:37:08, greatest 15:19:48, III 18:02:25, IV 18:04:04
    assertEquals("21h 35m 21h 37m 0h 19m 3h 02m 3h 04m", (text(screen, R.id.TextI) + text(screen, R.id.TextII) + text(screen, R.id.TextMaxim)
        + text(screen, R.id.TextIII) + text(screen, R.id.TextIV)).replaceAll("\\d\\ds", "").replaceAll(" +", " ").trim());
    assertTrue(text(screen, R.id.TextDurada), text(screen, R.id.TextDurada).startsWith("  5h 28m")); // 5h 28m 37s
  }

  @Test public void grazingTransitOf1937HasNoInternalContacts() {
    CircumstanciesGenerals screen = open(search(false, false, true, 1937, 1937), "11 May 1937");
    assertEquals("true false false true", screen.findViewById(R.id.TextI).isShown() + " " + screen.findViewById(R.id.TextII).isShown()
        + " " + screen.findViewById(R.id.TextIII).isShown() + " " + screen.findViewById(R.id.TextIV).isShown());
    assertTrue(text(screen, R.id.TextI).startsWith("  8h 5") && text(screen, R.id.TextIV).startsWith("  9h 0"));
  }

  @Test public void deltaTKeypadOfTheVenusTransit2012() {
    CircumstanciesGenerals screen = open(search(false, false, true, 2012, 2012), "6 June 2012");
    String contactI = text(screen, R.id.TextI); // 22:09:38 UT
    screen.findViewById(R.id.butDeltaT).performClick();
    DeltaTdialog keypad = Jobs.next(screen, DeltaTdialog.class);
    String estimate = text(screen, R.id.TextDeltaT).trim(); // the app's own estimate: the catalogue asks for none
    // The keypad opens on the value the screen shows.
    assertEquals(estimate, text(keypad, R.id.number));
    keypad.findViewById(R.id.n1).performClick();
    // buttonDefecte discards the typed 1 and restores the estimate.
    keypad.findViewById(R.id.buttonDefecte).performClick();
    assertEquals(estimate, text(keypad, R.id.number));
    // Erase, then 6 9 . 5; the second point adds nothing and minus makes the number negative,
    // giving -69.5.
    for (int key : new int[] {R.id.buttonEsborrar, R.id.n6, R.id.n9, R.id.punt, R.id.n5, R.id.punt, R.id.menys})
      keypad.findViewById(key).performClick();
    assertEquals("-69.5", text(keypad, R.id.number));
    // A second minus flips the sign back to 69.5.
    keypad.findViewById(R.id.menys).performClick();
    keypad.findViewById(R.id.buttonAcceptar).performClick();
    answer(DialogInterface.BUTTON_POSITIVE); // "yes": the catalogue's value for this transit
    assertTrue(keypad.isFinishing());

    screen.onRestart(); // back from the keypad
    // The restart opens a fresh circumstances screen, taken as the next started activity.
    CircumstanciesGenerals again = Jobs.next(screen, CircumstanciesGenerals.class);
    assertEquals(" 69.5", text(again, R.id.TextDeltaT));
    assertEquals(seconds(contactI) - 1.8, seconds(text(again, R.id.TextI)), 1.0);
    swipe(again, -300); // the list's only event, read again from its table
    assertEquals(" 69.5", text(again, R.id.TextDeltaT));
    // The stored value is read back from the catalogue row keyed by the event's Julian day.
    try (Cursor c = AppState.database.rawQuery("SELECT DeltaT, DeltaT_default FROM cataleg_venus WHERE DJ = ?", new String[] {String.valueOf(LlistaEclipsis.currentEclipse.position.getJulianDay())})) {
      assertTrue(c.moveToNext());
      assertEquals("69.5 9999", c.getString(0) + " " + c.getString(1));
    }
  }

  static double seconds(String time) {
    // Drops the unit letters and splits on spaces: "22h 09m 38s" gives 22·3600 + 9·60 + 38 =
    // 79778. The time must carry all three fields.
    String[] f = time.replaceAll("[hms]", "").trim().split(" +");
    return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60 + Integer.parseInt(f[2]);
  }

  @Test public void swipeMovesAlongTheListAndStopsAtItsEnds() {
    CircumstanciesGenerals screen = open(search(true, true, false, 2017, 2017), "26 February 2017");
    // A positive dx goes back one event; at the first event a further swipe leaves the screen
    // where it is.
    swipe(screen, 300);
    assertEquals("PENUMBRAL LUNAR ECLIPSE Saturday, 11 February 2017", text(screen, R.id.TextTipus) + " " + text(screen, R.id.TextData));
    swipe(screen, 300);
    assertEquals("Saturday, 11 February 2017", text(screen, R.id.TextData));
    // From the first event three swipes reach the last, and the fourth must stop there.
    for (int i = 0; i < 4; i++) swipe(screen, -300);
    assertEquals("Total solar eclipse Monday, 21 August 2017", text(screen, R.id.TextTipus) + " " + text(screen, R.id.TextData));
  }
}
