/*
 * Drives the app's screens under Robolectric from the start screen to one event's general
 * circumstances, and checks the maps opened from there. The canon map is loaded into a WebView,
 * either from a local MapServer or as inline asset data. When the server is gone or answers with
 * something that is not an image, an alert is shown instead. The MapaGoogle path is drawn onto
 * StandInMap as lines, markers, a circle and a camera, and taps and long presses act on it. The
 * helpers chain in order: list builds the event list for a year range, generals opens one event by
 * its jd prefix and presses a button, and map waits until the MapaGoogle screen holds its map.
 * Tests share static state (AppState, StandInMap.last, the mapserver.url and spinner system
 * properties), so each test clears what it sets.
 */
package com.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import calcEclipsi2.src.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import mapserver.MapServer;
import maps.StandInMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import utils.PolygonContainment;

/** The eclipse maps: the canon map (Mapa) and the path on a map (MapaGoogle), from the general circumstances. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {
  /**
   * Runs after every test so the spinner property that aPickedPlaceBecomesTheObserver sets never
   * leaks into the next test; it reuses PlacesTest's cleanup.
   */
  @After
  public void robolectricSpinners() {
    new PlacesTest().robolectricSpinners();
  }

  /**
   * The latest dialog is taken to be the year dialog this click opened; its NumberPicker gets the
   * year and buttonA confirms it.
   */
  private static void pickYear(SeleccioFenomen f, int button, int year) {
    f.findViewById(button).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(year);
    d.findViewById(R.id.buttonA).performClick();
  }

  /** Intro (all kinds of event), search by years, the list of the events of first..last. */
  static LlistaEclipsis list(int first, int last) {
    Intro intro = Jobs.startIntro();
    // All three kinds are ticked so one list holds solar and lunar eclipses and the planetary
    // transit that canonMapFromTheAssetsOrTheMapServer needs.
    for (int box : new int[] {R.id.eclSolCheckBox, R.id.eclLlunaCheckBox, R.id.transPlanetCheckBox}) {
      ((CheckBox) intro.findViewById(box)).setChecked(true);
    }
    intro.findViewById(R.id.buttonOpcio1).performClick();
    SeleccioFenomen f = Jobs.next(intro, SeleccioFenomen.class);
    pickYear(f, R.id.butAnyFin, last);
    pickYear(f, R.id.butAnyIni, first);
    f.findViewById(R.id.buttonCercar).performClick();
    LlistaEclipsis list = Jobs.next(f, LlistaEclipsis.class);
    ListView lv = list.findViewById(R.id.list);
    // The list fills asynchronously, so the helper returns only once the adapter exists and has a
    // row; a range with no events never meets this condition.
    Jobs.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
    return list;
  }

  /** The general circumstances of the event whose greatest eclipse is at jd (TT, as in the list), then its button. */
  static CircumstanciesGenerals generals(LlistaEclipsis list, String jd, int button) {
    // Row i shows AppState.eventList at AppState.indexes.get(i); a prefix match on the integer jd
    // such as "2457987" is enough when one event falls on that day, and the loop has no bound of
    // its own, so jd must be in the list.
    int i = 0;
    while (!AppState.eventList.get(AppState.indexes.get(i)).startsWith(jd)) i++;
    ((ListView) list.findViewById(R.id.list)).performItemClick(null, i, i);
    CircumstanciesGenerals g = Jobs.next(list, CircumstanciesGenerals.class);
    SkyLimbCratersTest.press(g, button);
    return g;
  }

  static MapaGoogle map(CircumstanciesGenerals g) {
    // peekNextStartedActivity looks at the intent without taking it, so Jobs.next can still open
    // the screen from it.
    Jobs.await(() -> shadowOf(g).peekNextStartedActivity() != null); // MapaLoadTask waits for the lines
    MapaGoogle m = Jobs.next(g, MapaGoogle.class);
    // Callers read StandInMap.last only after this, once the map is ready.
    Jobs.await(() -> m.map != null);
    return m;
  }

  static List<LatLng> points(StandInMap.Drawn d) {
    // Lines come as PolylineOptions and zones as PolygonOptions; any other options type fails the
    // cast.
    return d.options instanceof PolylineOptions ? ((PolylineOptions) d.options).getPoints() : ((PolygonOptions) d.options).getPoints();
  }

  /** The latitude where the line crosses the longitude (degrees), or NaN. */
  static double latitudeAt(StandInMap.Drawn line, double lon) {
    List<LatLng> p = points(line);
    for (int k = 1; k < p.size(); k++) {
      double a = p.get(k - 1).longitude, b = p.get(k).longitude;
      // A segment crosses lon when its ends lie on opposite sides or one end lies on it (product
      // <= 0); equal longitudes would divide by zero, and segments spanning 10 degrees or more are
      // skipped so a jump across the antimeridian, such as 179 to -179, is not taken as a
      // crossing.
      if ((a - lon) * (b - lon) <= 0 && a != b && Math.abs(a - b) < 10) {
        // Linear interpolation at the first crossing found: for a = -88, b = -87 and lon = -87.67
        // the fraction is 0.33/1 = 0.33 of the way from the first point's latitude to the
        // second's.
        return p.get(k - 1).latitude + (lon - a) / (b - a) * (p.get(k).latitude - p.get(k - 1).latitude);
      }
    }
    // A line that never reaches lon gives NaN, which fails the callers' assertEquals with a delta.
    return Double.NaN;
  }

  @Test
  public void canonMapFromTheAssetsOrTheMapServer() throws Exception {
    // The server reads the app's asset database and a stub catalog; mapserver.url points the app
    // at it until the finally block clears it.
    MapServer server = MapServer.start(new File("src/main/assets/eclipsisV2.db"), new File("stubs/catalog/catalegAmpliatV1.db"));
    System.setProperty("mapserver.url", server.url());
    try {
      LlistaEclipsis list = list(2017, 2019);
      // Each case is a jd prefix and the URL the WebView must load; null means the map comes from
      // the app's assets through loadDataWithBaseURL.
      String[][] cases = {
        {"2457987", server.url() + "/5MCSEmap/2001-2100/2017-08-21.gif"}, // total solar
        {"2458327", server.url() + "/5MCLEmap/2001-2100/LE2018-07-27T.gif"}, // total lunar
        {"2458799", null}}; // transit of Mercury 2019-11-11: its asset
      for (String[] c : cases) {
        Mapa mapa = Jobs.next(generals(list, c[0], R.id.buttonVisibilitat), Mapa.class);
        WebView web = mapa.findViewById(R.id.yourwebview);
        // Either kind of load ends the wait, since the transit takes the inline-data route.
        Jobs.await(() -> shadowOf(web).getLastLoadedUrl() != null || shadowOf(web).getLastLoadDataWithBaseURL() != null);
        if (c[1] != null) {
          assertEquals(c[1], shadowOf(web).getLastLoadedUrl());
        } else {
          assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("file:///android_asset/fig_transit_20191111.gif"));
        }
      }
      // Two requests: one for the solar case and one for the lunar case.
      assertEquals(2, server.requests.size()); // the transit asks the server nothing
      // no server: the map is not available, OK closes the screen
      server.stop();
      Mapa offline = Jobs.next(generals(list, "2457987", R.id.buttonVisibilitat), Mapa.class);
      String none = offline.getString(R.string.noImatge);
      // The alert is matched by its message, so an earlier unrelated dialog cannot end the wait.
      Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && none.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The screen must finish after OK rather than stay open with no map.
      Jobs.await(offline::isFinishing);
    } finally {
      server.stop();
      System.clearProperty("mapserver.url");
    }
  }

  @Test
  public void aServerErrorPageIsNoMap() throws Exception {
    // the map's address answers an error page with status 200; as on a device, it decodes to no picture
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // Port 0 lets the system choose a free loopback port, read back through getAddress for the
    // property.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] page = "<html><body>Service unavailable</body></html>".getBytes();
      // The status is 200 and the length is exact, so only the body, not the status, shows the
      // failure.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    System.setProperty("mapserver.url", "http://localhost:" + server.getAddress().getPort());
    try {
      Mapa mapa = Jobs.next(generals(list(2017, 2017), "2457987", R.id.buttonVisibilitat), Mapa.class);
      String none = mapa.getString(R.string.noImatge); // the map is not available
      Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && none.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    } finally {
      // stop(0) closes at once without waiting for open exchanges.
      server.stop(0);
      System.clearProperty("mapserver.url");
    }
  }

  @Test
  public void pathOnAMap() throws Exception {
    // The range 2017 to 2024 covers all three events checked below.
    LlistaEclipsis list = list(2017, 2024);
    AppState.mapType = 4; // hybrid, as the settings chose
    // 2017-08-21 total: the central line crosses 87.67 W at 36.97 N (greatest eclipse, published)
    MapaGoogle m = map(generals(list, "2457987", R.id.buttonMapa));
    StandInMap shown = StandInMap.last;
    assertEquals(4, shown.mapType);
    List<StandInMap.Drawn> lines = shown.shown("polyline");
    assertEquals(7, lines.size()); // central line, 2 limits, 2 penumbral limits, 2 rising/setting curves
    // Index 0 is taken as the central line and 1 and 2 as the umbral limits, so these checks
    // depend on the drawing order.
    double central = latitudeAt(lines.get(0), -87.67);
    assertEquals(36.97, central, 0.02);
    // the umbral limits lie 0.4-0.8 degrees either side at that longitude
    double limitA = latitudeAt(lines.get(1), -87.67), limitB = latitudeAt(lines.get(2), -87.67);
    // The message shows both latitudes when the check fails.
    assertTrue(limitA + " " + limitB, Math.min(limitA, limitB) < central - 0.4 && Math.max(limitA, limitB) > central + 0.4);
    StandInMap.Drawn greatest = shown.shown("marker").get(0);
    assertEquals(36.97, greatest.position.latitude, 0.01);
    assertEquals(-87.67, greatest.position.longitude, 0.01);
    // the shadow's circle follows the zoom the camera comes to rest at
    shown.idleCamera(CameraPosition.fromLatLngZoom(greatest.position, 2));
    shown.idleCamera(CameraPosition.fromLatLngZoom(greatest.position, 5));
    assertEquals(75000 / 32.0, ((CircleOptions) shown.shown("circle").get(0).options).getRadius(), 1e-9);
    // a tapped marker: the greatest-eclipse point becomes the observer's place, its info window tells the eclipse there
    shown.clickMarker(greatest);
    // Marker 1 below is the place marker that this click adds after the greatest-eclipse marker at
    // index 0.
    assertEquals(-87.67, SeleccioLocalitat.observerPosition.getLongitude().degrees, 0.01);
    StandInMap.Drawn place = shown.shown("marker").get(1);
    assertEquals(m.getString(R.string.totalSol), ((TextView) place.infoWindow.findViewById(R.id.mapaInfoEclipsi)).getText());
    // 2024-04-08 total: the central line crosses 104.1 W at 25.3 N (greatest eclipse, published)
    map(generals(list, "2460409", R.id.buttonMapa));
    assertEquals(25.29, latitudeAt(StandInMap.last.shown("polyline").get(0), -104.14), 0.02);
    // 2018-07-27 total lunar: seen whole from East Africa, not at all from North America; four umbral curves
    map(generals(list, "2458327", R.id.buttonMapa));
    // Polygon 0 is taken as the zone where the eclipse is seen whole.
    List<LatLng> zone = points(StandInMap.last.shown("polygon").get(0));
    assertTrue(PolygonContainment.containsPoint(new LatLng(-1.3, 36.8), zone, false, false));
    assertFalse(PolygonContainment.containsPoint(new LatLng(40.7, -74.0), zone, false, false));
    assertEquals(4, StandInMap.last.shown("polyline").size());
  }

  @Test
  public void shadowPathMap() {
    // 2017-08-21 total: the Shadow path button's map opens on the greatest eclipse at zoom 6 with its path
    CircumstanciesGenerals g = generals(list(2017, 2017), "2457987", R.id.buttonOmbra);
    MapaGoogle m = Jobs.next(g, MapaGoogle.class);
    Jobs.await(() -> m.map != null);
    StandInMap shown = StandInMap.last;
    // Delta 0: the camera zoom must be exactly 6.
    assertEquals(6, shown.camera.zoom, 0);
    LatLng greatest = shown.shown("marker").get(0).position;
    // The greatest-eclipse marker must lie on the central line within 0.02 degrees of latitude.
    assertEquals(greatest.latitude, latitudeAt(shown.shown("polyline").get(0), greatest.longitude), 0.02);
    // the bar, dragged to three quarters, moves the shadow
    View bar = m.findViewById(R.id.mapaSeekBar);
    assertEquals(View.VISIBLE, m.findViewById(R.id.mapaTemps).getVisibility());
    LatLng before = shown.shown("circle").get(0).position;
    // A full down, move and up sequence at 75% of the bar's width and half its height drags the
    // bar, since a click alone would not move it.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
      bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * 0.75f, bar.getHeight() / 2f, 0));
    }
    // Only that the circle moved is checked, not where it went.
    assertNotEquals(before, shown.shown("circle").get(0).position);
  }

  @Test
  public void aPickedPlaceBecomesTheObserver() {
    // the place search's map button; a long press, then the accept button opens the place as a new one
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // spinners as on a device, as in PlacesTest
    SeleccioLocalitat places = PlacesTest.placeSearch(Jobs.startIntro());
    places.findViewById(R.id.buttonGMap).performClick();
    MapaGoogle m = Jobs.next(places, MapaGoogle.class);
    Jobs.await(() -> m.map != null);
    // The long press sets the observer's place at once, before OK is pressed.
    StandInMap.last.longClickMap(new LatLng(48.8566, 2.3522));
    assertEquals(48.8566, SeleccioLocalitat.observerPosition.getLatitude().degrees, 1e-9);
    m.findViewById(R.id.mapaAcceptar).performClick();
    assertTrue(m.isFinishing());
    // The started intent is built into a set-up EditLocalitat so its labels can be read.
    ActivityController<EditLocalitat> newPlace = Robolectric.buildActivity(EditLocalitat.class, shadowOf(m).getNextStartedActivity()).setup();
    // 48.8566 degrees: 0.8566 × 60 = 51.396', and 0.396 × 60 = 23.76", which is shown rounded as
    // 24".
    assertEquals("48° 51' 24\" N", ((TextView) newPlace.get().findViewById(R.id.labelLatitudEdit)).getText().toString());
    // a new place (EditLocalitat's map button): the picked place shows there once the map finishes
    newPlace.get().findViewById(R.id.buttonMapa).performClick();
    MapaGoogle m2 = Jobs.next(newPlace.get(), MapaGoogle.class);
    Jobs.await(() -> m2.map != null);
    StandInMap.last.longClickMap(new LatLng(-33.8688, 151.2093));
    m2.findViewById(R.id.mapaAcceptar).performClick();
    assertTrue(m2.isFinishing());
    // Pausing and resuming stands for coming back from the map; the label is read only after that.
    newPlace.pause().resume();
    // 151.2093: 0.2093 × 60 = 12.558', and 0.558 × 60 = 33.48", which is shown as 33".
    assertEquals("151° 12' 33\" E", ((TextView) newPlace.get().findViewById(R.id.labelLongitudEdit)).getText().toString());
  }
}
