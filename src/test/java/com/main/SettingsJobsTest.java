/*
 * Drives Configuracio, Info and Help from Intro's menus, including switching between the basic and
 * the extended catalogue. A local HttpServer from CatalogServer is up for the whole class; the
 * download takes its address from the catalog.url system property, which one test rewrites to
 * force a failure. restart puts AppState back to its defaults after each test, and start also
 * clears databaseHelper so each Intro loads as if in a new process. settings opens Configuracio,
 * changeEdition accepts an edition through its confirm dialog, and search reports the offered year
 * range with the number of events loaded.
 */
package com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import calcEclipsi2.src.R;
import catalog.CatalogServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, catalogue edition, information and help, reached from Intro's menus (issue 15). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
  /**
   * One server is shared by every test in the class.
   */
  private static HttpServer server;

  @BeforeClass public static void serve() throws Exception { server = CatalogServer.start(); }

  /**
   * stop(0) closes the server at once, without waiting for open exchanges.
   */
  @AfterClass public static void stop() { server.stop(0); }

  /** The next start loads afresh (own files, device language) with the default settings. */
  @After public void restart() {
    AppState.databaseHelper = null;
    AppState.timeZoneMode = TimeZoneMode.TU;
    AppState.mapType = 1;
    // The chained assignment sets all four selection flags to false.
    AppState.starNames = AppState.solarSelected = AppState.lunarSelected = AppState.transitSelected = false;
  }

  private static Intro start() {
    // Clearing the helper before startIntro makes Intro load its data again instead of reusing the
    // loaded database.
    AppState.databaseHelper = null;
    return Jobs.startIntro();
  }

  private static Configuracio settings(Intro intro) {
    // clickMenuItem on the shadow fires the options-menu item, as a tap on the action bar would.
    shadowOf(intro).clickMenuItem(R.id.menuConfig);
    return Jobs.next(intro, Configuracio.class);
  }

  private static AlertDialog dialogAfter(View button) {
    // The dialog that was current before the click is kept, so the wait below holds out for a
    // different one.
    Dialog before = ShadowDialog.getLatestDialog();
    button.performClick();
    // ProgressDialog is an AlertDialog too, so it is excluded. Otherwise the wait could return a
    // download's progress instead of the message that follows it.
    Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }

  @Test public void settingsSurviveARestartAndCancelChangesNothing() {
    Configuracio config = settings(start());
    // Choosing local time raises a warning first, and it must be accepted before the other choices
    // are made.
    AlertDialog warning = dialogAfter(config.findViewById(R.id.radioButtonLoc));
    assertEquals(config.getString(R.string.tempsLocalWarning), message(warning));
    warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    config.findViewById(R.id.radioButtonHibrid).performClick();
    config.findViewById(R.id.labelsCheckBox).performClick();
    config.findViewById(R.id.buttonConfigAcceptar).performClick();
    // Accept may finish the screen after background work, hence the wait instead of a direct
    // check.
    Jobs.await(config::isFinishing);

    // startIntro here runs without clearing the helper, so the process state from the accepted
    // settings stays.
    Configuracio cancelled = settings(Jobs.startIntro());
    cancelled.findViewById(R.id.radioButtonTU).performClick();
    cancelled.findViewById(R.id.radioButtonNormal).performClick();
    cancelled.findViewById(R.id.labelsCheckBox).performClick();
    cancelled.findViewById(R.id.buttonConfigCancelar).performClick();
    assertTrue(cancelled.isFinishing());
    // Cancel must leave the accepted values: local time, map type 4 after the hybrid choice, and
    // star names on.
    assertEquals(TimeZoneMode.LOCAL + " 4 true", AppState.timeZoneMode + " " + AppState.mapType + " " + AppState.starNames);

    // restart clears AppState and databaseHelper, so the values checked next can only come from
    // the saved settings.
    restart();   // a new process: only configuracio.dat remembers
    Configuracio shown = settings(start());
    assertTrue(((RadioButton) shown.findViewById(R.id.radioButtonLoc)).isChecked());
    assertTrue(((RadioButton) shown.findViewById(R.id.radioButtonHibrid)).isChecked());
    assertTrue(((CheckBox) shown.findViewById(R.id.labelsCheckBox)).isChecked());
  }

  /** Ticks every kind, searches by years: the year range offered and the events loaded. */
  private static String search(Intro intro) {
    // All three kinds are ticked, so the count covers solar, lunar and transit events together.
    for (int box : new int[] { R.id.eclSolCheckBox, R.id.eclLlunaCheckBox, R.id.transPlanetCheckBox })
      ((CheckBox) intro.findViewById(box)).setChecked(true);
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen years = Jobs.next(intro, SeleccioFenomen.class);
    // The result looks like "Years (1900-2100) 942": the year label, then the size of
    // AppState.eventList.
    return ((TextView) years.findViewById(R.id.yearLabel)).getText() + " " + AppState.eventList.size();
  }

  private static void changeEdition(Intro intro, int radio, int message) {
    Configuracio config = settings(intro);
    config.findViewById(radio).performClick();
    AlertDialog confirm = dialogAfter(config.findViewById(R.id.buttonConfigAcceptar));
    // The confirmation is the edition's own message, a newline, then the question asking whether
    // to continue.
    assertEquals(config.getString(message) + "\n" + config.getString(R.string.volsContinuar), message(confirm));
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Jobs.await(config::isFinishing);
  }

  @Test public void extendedEditionDownloadsAndBasicTrims() {
    Intro intro = start();
    // The basic catalogue gives 942 events. The extended one adds 141 + 143 + 19 = 303, giving
    // 1245 and a wider year range, and going back to basic restores 942.
    assertEquals("Years (1900-2100) 942", search(intro));
    changeEdition(intro, R.id.radioButtonAmpliat, R.string.mis1Cataleg);
    assertEquals("Years (1550-2300) 1245", search(intro));   // + 141 solar, 143 lunar, 19 transits
    changeEdition(intro, R.id.radioButtonBasic, R.string.mis2Cataleg);
    assertEquals("Years (1900-2100) 942", search(intro));
  }

  @Test public void aDatabaseCopyMergesTheKeptCatalogueEvenWithAnEmptyTable() throws Exception {
    // The extended catalogue is placed in the app's database folder before Intro loads, so no
    // download takes place.
    File kept = RuntimeEnvironment.getApplication().getDatabasePath("catalegAmpliatV1.db");
    kept.getParentFile().mkdirs();
    Files.copy(new File("stubs/catalog/catalegAmpliatV1.db").toPath(), kept.toPath());
    SQLiteDatabase catalogue = SQLiteDatabase.openDatabase(kept.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    // Emptying cataleg_venus leaves 9 extra transits instead of 19, so the count falls by 10, from
    // 1245 to 1235.
    catalogue.execSQL("DELETE FROM cataleg_venus");
    catalogue.close();
    assertEquals("Years (1550-2300) 1235", search(start()));   // + 141 solar, 143 lunar, 9 transits of Mercury
  }

  @Test public void offlineOrFailedDownloadSaysSoAndLeavesTheScreenUsable() {
    Intro intro = start();
    ConnectivityManager network = (ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = network.getActiveNetworkInfo();
    // A null active network makes the app see no connection before it tries any download.
    shadowOf(network).setActiveNetworkInfo(null);
    Configuracio config = settings(intro);
    config.findViewById(R.id.radioButtonAmpliat).performClick();
    AlertDialog offline = dialogAfter(config.findViewById(R.id.buttonConfigAcceptar));
    // Offline, the message is noConnexio, then a line starting with " * " that holds noDownload.
    assertEquals(config.getString(R.string.noConnexio) + "\n * " + config.getString(R.string.noDownload), message(offline));
    offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    shadowOf(network).setActiveNetworkInfo(online);
    String served = System.getProperty("catalog.url");
    // The catalogue's name in the address is replaced, so the server is reached but the download
    // fails.
    System.setProperty("catalog.url", served.replace("catalegAmpliatV1", "missing"));
    try {
      AlertDialog confirm = dialogAfter(config.findViewById(R.id.buttonConfigAcceptar));
      AlertDialog failed = dialogAfter(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
      assertEquals(config.getString(R.string.probConnexio) + "\n" + config.getString(R.string.noDownload), message(failed));
    } finally {
      System.setProperty("catalog.url", served);
    }
    // The one dialog still showing is the failure message; the progress dialog has been dismissed.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());   // the progress is gone
    assertFalse(config.isFinishing());
    // After the failure the detail level stays BASIC and the settings screen stays open.
    assertEquals(DetailLevel.BASIC, AppState.detailLevel);
    config.findViewById(R.id.buttonConfigCancelar).performClick();
    assertTrue(config.isFinishing());

    // After a cancel, the new screen starts from the stored choice, so Accept finishes at once
    // with no dialog.
    Configuracio again = settings(intro);   // the cancelled choice is not kept: Accept has nothing to do
    again.findViewById(R.id.buttonConfigAcceptar).performClick();
    assertTrue(again.isFinishing());
  }

  /**
   * Under the pl qualifier the about text is still expected in English, and the translation credit
   * must be visible.
   */
  @Config(qualifiers = "pl")
  @Test public void informationWithTheTranslationCredit() {
    Intro intro = start();
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_info));
    Info info = Jobs.next(intro, Info.class);
    TextView about = info.findViewById(R.id.politicaPrivacitat);
    assertTrue(about.getText().toString().startsWith("Lists solar and lunar eclipses"));
    // The links are read as URLSpans from the Spanned text, so the about text must be set as
    // formatted text.
    URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
    assertEquals("https://eclipse-catalog.example/privacy.html", links[0].getURL());
    assertEquals(View.VISIBLE, info.findViewById(R.id.traduccio).getVisibility());
  }

  @Test public void helpShowsTheGuidePage() {
    Intro intro = Jobs.startIntro();
    intro.onMenuItemClick(new RoboMenuItem(R.id.menu_guia));
    WebView page = Jobs.next(intro, Help.class).findViewById(R.id.helpwebview);
    // getLastLoadData shows the guide was handed to the WebView with loadData, as HTML text.
    assertTrue(shadowOf(page).getLastLoadData().data.startsWith("<html><body>\n<h3>Guide</h3>"));
  }
}
