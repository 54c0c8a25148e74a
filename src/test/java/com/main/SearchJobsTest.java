/*
 * Drives the search screens through Robolectric the way a user would. start builds Intro with
 * chosen catalogue boxes, search clicks through the year screen into the event list, and rows
 * flattens each list row into its label text plus the icon's resource name, so a test can compare
 * a whole list as strings. Every screen shares static state in AppState and Settings, so
 * freshProcess clears it around each test. SimulationsJobsTest calls search, open and text from
 * here, which is why these helpers are static and package-visible.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import calcEclipsi2.src.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3 of issue 9: the start, the search by years and the event list, on the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
  @Before @After public void freshProcess() { // after too: the future box a test ticks stays ticked for later screens
    AppState.databaseHelper = null; // Intro loads the data again, as in a new process
    AppState.timeZoneMode = TimeZoneMode.TU;
    // The chained assignment sets both future flags to false in one step.
    Settings.future2100 = Settings.future2300 = false;
  }

  /** Intro after loading, with the given catalogues ticked. */
  static Intro start(boolean solar, boolean lunar, boolean transits) {
    // The boxes are set with setChecked, which changes their state without a click, on the Intro
    // that Jobs.startIntro returns.
    Intro intro = Jobs.startIntro();
    ((CheckBox) intro.findViewById(R.id.eclSolCheckBox)).setChecked(solar);
    ((CheckBox) intro.findViewById(R.id.eclLlunaCheckBox)).setChecked(lunar);
    ((CheckBox) intro.findViewById(R.id.transPlanetCheckBox)).setChecked(transits);
    return intro;
  }

  /** Picks a year in the NumberPicker dialog that the year button opens. */
  static void pick(SeleccioFenomen screen, int button, int year) {
    // getLatestDialog picks up the picker that this click opened, so no other dialog may open
    // between the click and the lookup.
    screen.findViewById(button).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(year);
    // buttonA confirms the picker, and the value set on numberPicker1 goes to whichever year,
    // start or end, the clicked button belongs to.
    dialog.findViewById(R.id.buttonA).performClick();
  }

  /** The event list of these catalogues and years, searched from Intro's first button. */
  static LlistaEclipsis search(boolean solar, boolean lunar, boolean transits, int from, int to) {
    // The order matters: the boxes are ticked before buttonOpcio1, and both years are picked
    // before buttonCercar starts the search.
    Intro intro = start(solar, lunar, transits);
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen years = Jobs.next(intro, SeleccioFenomen.class);
    pick(years, R.id.butAnyIni, from);
    pick(years, R.id.butAnyFin, to);
    years.findViewById(R.id.buttonCercar).performClick();
    // The list is handed back through shown, so callers never read it before its adapter exists.
    return shown(Jobs.next(years, LlistaEclipsis.class));
  }

  /**
   * Jobs.await polls until the ListView has an adapter; reading rows earlier would call getCount
   * on null.
   */
  static LlistaEclipsis shown(LlistaEclipsis list) {
    Jobs.await(() -> ((ListView) list.findViewById(R.id.list)).getAdapter() != null);
    return list;
  }

  /** The rows the list shows: text, and the icon's drawable. */
  static List<String> rows(LlistaEclipsis list) {
    ListView view = list.findViewById(R.id.list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < view.getAdapter().getCount(); i++) {
      // A null convertView makes the adapter build a fresh row view for each position, so no row
      // is recycled while reading.
      View row = view.getAdapter().getView(i, null, view);
      // The label is trimmed, its whitespace runs are folded to one space, and the icon's resource
      // entry name is appended. For example, a label broken over two lines as "Total solar
      // eclipse\n Monday …" comes out as "Total solar eclipse Monday … icon_ets".
      rows.add(((TextView) row.findViewById(R.id.labelFenomen)).getText().toString().trim().replaceAll("\\s+", " ")
          + " " + list.getResources().getResourceEntryName(shadowOf(((ImageView) row.findViewById(R.id.iconFenomen)).getDrawable()).getCreatedFromResId()));
    }
    return rows;
  }

  /** Opens the row whose text holds date. */
  static CircumstanciesGenerals open(LlistaEclipsis list, String date) {
    ListView view = list.findViewById(R.id.list);
    int row = 0;
    while (!rows(list).get(row).contains(date)) row++;
    shadowOf(view).performItemClick(row);
    // performItemClick fires the list's item listener, which must start CircumstanciesGenerals for
    // Jobs.next to find it.
    return Jobs.next(list, CircumstanciesGenerals.class);
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  static Intent started(Activity from, Class<?> screen) {
    // If nothing was started, intent is null and the next line fails with a NullPointerException,
    // not an assertion error.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test public void start() {
    // With no catalogue ticked, buttonOpcio2 must refuse with the errorEvents toast and start no
    // screen.
    Intro intro = start(false, false, false);
    assertEquals(View.VISIBLE, intro.findViewById(R.id.eclLlunaCheckBox).getVisibility());
    assertEquals(View.VISIBLE, intro.findViewById(R.id.transPlanetCheckBox).getVisibility());
    intro.findViewById(R.id.buttonOpcio2).performClick();
    assertEquals(intro.getString(R.string.errorEvents), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(intro).getNextStartedActivity());

    assertTrue(intro.onOptionsItemSelected(new RoboMenuItem(R.id.menu))); // the pop-up, on the action bar's item
    // The pop-up's items are fed to onMenuItemClick directly; the pop-up itself is never shown.
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_DB));
    // The database entry passes isForDb as the string "true", so it is read back with
    // getStringExtra.
    assertEquals("true", started(intro, SeleccioLocalitat.class).getStringExtra("isForDb"));
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_guia));
    assertEquals(R.raw.guia, started(intro, Help.class).getIntExtra("file", 0));
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_info));
    started(intro, Info.class);
    // The settings item sits on the options menu, not the pop-up, so it goes through
    // onOptionsItemSelected and carries ScreenState.INTRO as its from extra.
    intro.onOptionsItemSelected(new RoboMenuItem(R.id.menuConfig));
    assertEquals(ScreenState.INTRO, started(intro, Configuracio.class).getSerializableExtra("from"));
  }

  @Test public void startTurnedWhileLoadingLoadsOnceForTheNewScreen() throws Exception {
    Jobs.startIntro(); // an earlier run left its settings
    AppState.databaseHelper = null; // a new process
    List<Runnable> loading = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(loading::add); // the loading waits until the screen has turned
    // setup followed by recreate turns the screen while the load is still queued. The checks that
    // follow require the new screen to show the loading dialog and exactly one load to be queued.
    Intro intro = Robolectric.buildActivity(Intro.class).setup().recreate().get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the new screen shows the loading
    assertEquals(1, loading.size());
    // The queued load runs on its own thread, so Jobs.await can keep polling for the button table
    // while it works.
    new Thread(loading.get(0)).start();
    Jobs.await(() -> intro.findViewById(R.id.taulaButons).getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, intro.findViewById(R.id.eclSolCheckBox).getVisibility());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test public void searchByYearsListsTheChosenCatalogueAndYears() {
    // Only the solar catalogue for a single year, so the list must hold exactly these two rows, in
    // date order.
    LlistaEclipsis list = search(true, false, false, 2017, 2017);
    assertEquals(List.of("Annular solar eclipse Sunday 26 February 2017 icon_eas", "Total solar eclipse Monday 21 August 2017 icon_ets"), rows(list));
  }

  @Test public void aListComingBackShowsItsRowsWhileItReloads() {
    LlistaEclipsis list = search(true, false, false, 2017, 2017);
    List<String> rows = rows(list);
    // A PausedExecutorService holds background work until runAll, so the first check sees the list
    // before the reload has run.
    PausedExecutorService background = new PausedExecutorService(); // the reload waits here
    ShadowPausedAsyncTask.overrideExecutor(background);
    list.onRestart(); // back from the circumstances
    assertEquals(rows, rows(list)); // redrawn meanwhile: its own rows
    background.runAll();
    // idle runs the main-thread results posted by the finished reload, so the second check sees
    // the list after it.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(rows, rows(list));
  }

  @Test public void eventListOfLunarEclipsesAndTransitsOpensTheCircumstances() {
    LlistaEclipsis list = search(false, true, true, 2019, 2019);
    assertEquals(List.of("Total lunar eclipse Monday 21 January 2019 icon_etl", "Partial lunar eclipse Tuesday 16 July 2019 icon_epl",
        "Transit of Mercury Monday 11 November 2019 icon_tp"), rows(list));
    assertEquals("Transit of Mercury", text(open(list, "11 November 2019"), R.id.TextTipus));
  }

  @Test public void yearRangeChecksAndTheFutureBox() {
    Intro intro = start(true, false, false);
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen years = Jobs.next(intro, SeleccioFenomen.class);
    assertEquals("Years (1900-2100)", text(years, R.id.yearLabel));
    ((TextView) years.findViewById(R.id.textAnyIni)).setText("2050");
    ((TextView) years.findViewById(R.id.textAnyFin)).setText("2000");
    // Typing into the text fields skips the pickers, and a start year after the end year must give
    // errorYears.
    years.findViewById(R.id.buttonCercar).performClick();
    assertEquals(years.getString(R.string.errorYears), ShadowToast.getTextOfLatestToast());
    ((TextView) years.findViewById(R.id.textAnyIni)).setText("1899");
    years.findViewById(R.id.buttonCercar).performClick();
    assertEquals(years.getString(R.string.errorInterval) + "1900-2100!", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(years).getNextStartedActivity());

    // Ticking the future box sets the current year as the start and 2100 as the end, and turns the
    // year pickers off.
    years.findViewById(R.id.futurCheckBox).performClick();
    int now = Calendar.getInstance().get(Calendar.YEAR);
    assertEquals(now + "-2100", text(years, R.id.textAnyIni) + "-" + text(years, R.id.textAnyFin));
    assertFalse(years.findViewById(R.id.butAnyIni).isEnabled());
    years.findViewById(R.id.buttonCercar).performClick();
    List<String> rows = rows(shown(Jobs.next(years, LlistaEclipsis.class)));
    // If no event is left in the current year, the first one falls in the next year, so either
    // year passes; the row text serves as the failure message.
    assertTrue(rows.get(0), rows.get(0).contains(" " + now + " ") || rows.get(0).contains(" " + (now + 1) + " "));
    assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).contains(" 2100 "));
    // the box stays ticked for the next visit, with its pickers off
    intro.findViewById(R.id.buttonOpcio1).performClick();
    // A new visit to the year screen must find the end picker still disabled.
    assertFalse(Jobs.next(intro, SeleccioFenomen.class).findViewById(R.id.butAnyFin).isEnabled());
  }
}
