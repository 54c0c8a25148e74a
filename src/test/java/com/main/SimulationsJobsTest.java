/*
 * Runs the three simulation screens (Sun, Moon, and the Moon in the Earth's shadow) from real
 * searches and checks what they draw against independent geometry. The navigation reuses helpers
 * from SearchJobsTest, PlacesTest and LocalCircumstancesTest. bar moves the time bar and reads
 * back the time shown, drawn collects the overlay views in the circle frame, elements evaluates
 * the eclipse's polynomials from bessel_lluna, and parallactic and angle turn screen positions
 * into sky angles. freshProcess and restore reset the shared AppState flags around each test.
 */
package com.main;

import static com.main.CircumstancesJobsTest.seconds;
import static com.main.SearchJobsTest.open;
import static com.main.SearchJobsTest.search;
import static com.main.SearchJobsTest.text;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import calcEclipsi2.src.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import openGL.LlunaSurfaceView;
import openGL.MoonRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 12: the three simulations on real events, against published local circumstances and the
 * database's own elements (db-spec §4) evaluated here. The GL Moon can't draw under Robolectric:
 * the tests follow what its renderer is given.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulationsJobsTest {
  @Before public void freshProcess() throws Exception {
    // SearchJobsTest's reset clears the database helper, time zone mode and future flags, and
    // restore then clears northUp and starNames.
    new SearchJobsTest().freshProcess();
    restore();
    new PlacesTest().freshStart(); // the place search's spinners as on a device, the place lookup's stand-in
  }

  @After public void restore() {
    AppState.northUp = AppState.starNames = false;
    new PlacesTest().robolectricSpinners();
  }

  /** The local circumstances, once their buttons show. */
  static CircumstanciesLocals buttons(CircumstanciesLocals locals) {
    // the buttons show once the place's time zone is known; the other half of them if an earlier visit left it so
    Jobs.await(() -> locals.findViewById(R.id.buttonSimulacio) != null || locals.findViewById(R.id.buttonMenys) != null);
    // If an earlier visit left the other half of the buttons showing, buttonMenys switches back.
    // The looper is then idled for a second so the switch can take effect.
    if (locals.findViewById(R.id.buttonSimulacio) == null) {
      locals.findViewById(R.id.buttonMenys).performClick();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    return locals;
  }

  /** The time bar at p % of its way; returns the time shown, in seconds of the day. */
  static double bar(Activity screen, int p) {
    SeekBar bar = screen.findViewById(R.id.SeekBar01);
    // p is a percentage scaled to the bar's maximum with integer division: with a maximum of 1000,
    // p 80 gives 800. Setting progress is expected to update TextTempsSimu.
    bar.setProgress(p * bar.getMax() / 100);
    return seconds(text(screen, R.id.TextTempsSimu));
  }

  static <T extends View> List<T> drawn(Activity screen, Class<T> type) {
    ViewGroup frame = screen.findViewById(R.id.FrameCercle);
    List<T> views = new ArrayList<>();
    // Views of other types are skipped, and the frame's child order is kept, which the tests rely
    // on (the Sun before the Moon).
    for (int i = 0; i < frame.getChildCount(); i++)
      if (type.isInstance(frame.getChildAt(i))) views.add(type.cast(frame.getChildAt(i)));
    return views;
  }

  /** The lunar eclipse's polynomials at jd (TT) from their coefficients: x, y (rad), s (″), ..., Moon α, δ (°). */
  static double[] elements(double jd) {
    // The row is found by matching DJ against the current eclipse's Julian day; the assertion
    // fails if no row matches.
    try (Cursor c = AppState.database.rawQuery("SELECT * FROM bessel_lluna WHERE DJ = ?", new String[] {String.valueOf(LlistaEclipsis.currentEclipse.position.getJulianDay())})) {
      assertTrue(c.moveToNext());
      // t is in hours from the epoch stored in column 2: a jd half a day after it gives t = 12.
      double t = (jd - c.getDouble(2)) * 24;
      double[] v = new double[14];
      for (int k = 0; k < 14; k++)
        for (int i = 3; i >= 0; i--) v[k] = v[k] * t + c.getDouble(4 + 5 * k + i);
      return v;
    }
  }

  /** Parallactic angle (°, + west of the meridian) of the body whose azimuth and altitude the screen shows. */
  static double parallactic(Activity screen, double lat) {
    // Azimuth, altitude and latitude are read and converted to radians; the azimuth is read from
    // north, as the cosine term below requires.
    double a = toRadians(degrees(screen, R.id.TextAzi)), h = toRadians(degrees(screen, R.id.TextAlt)), f = toRadians(lat);
    // This is sin δ from the spherical triangle made by the pole, the zenith and the body.
    double sinD = sin(f) * sin(h) + cos(f) * cos(h) * cos(a); // and cos δ·sin H, cos δ·cos H below
    // The arguments are cos δ·sin H and cos δ·(tan φ·cos δ − sin δ·cos H). atan2 cancels the
    // shared positive cos δ, leaving the usual parallactic angle, whose sign is kept by atan2.
    return toDegrees(atan2(-cos(h) * sin(a), tan(f) * (1 - sinD * sinD) - sinD * (cos(f) * sin(h) - sin(f) * cos(h) * cos(a))));
  }

  static double degrees(Activity screen, int id) {
    // The degree sign is stripped so the rest parses as a plain decimal.
    return Double.parseDouble(text(screen, id).replace("°", ""));
  }

  /** Position angle (°, north through east) of b from a, on a screen with north up and east to the left. */
  static double angle(CircleView a, CircleView b) {
    // Screen y grows downward and east lies to the left. So b straight above a gives 0°, and b to
    // the left of a gives +90°.
    return toDegrees(atan2(a.getX() - b.getX(), a.getY() - b.getY()));
  }

  @Test public void solarEclipseFromNashville2017() {
    // Nashville (86° 46' 53.8" W, 36° 09' 45.7" N, the published circumstances' place to 0.1"), made for this time only
    // in the place search of the eclipse's general circumstances
    CircumstanciesGenerals generals = open(search(true, false, false, 2017, 2017), "21 August 2017");
    SkyLimbCratersTest.press(generals, R.id.buttonCircumstanciesLocals);
    ActivityController<EditLocalitat> nashville = PlacesTest.open(Jobs.next(generals, SeleccioLocalitat.class), R.id.buttonAddLocalitat, EditLocalitat.class);
    PlacesTest.keypad(nashville, R.id.buttonLon, "86>4653.8", true);
    PlacesTest.keypad(nashville, R.id.buttonLat, "360945.7", false);
    PlacesTest.accept(nashville, "Nashville");
    SeleccioLocalitat place = Jobs.next(nashville.get(), SeleccioLocalitat.class);
    place.findViewById(R.id.buttonCalcular).performClick();
    CircumstanciesLocals locals = buttons(Jobs.next(place, CircumstanciesLocals.class));
    locals.findViewById(R.id.buttonSimulacio).performClick();
    SimuSol screen = Jobs.next(locals, SimuSol.class);
    // Idling lets the screen lay out its first frame before any view is read.
    shadowOf(Looper.getMainLooper()).idle();
    // the time bar runs from contact I (16:58:28 UT) to IV: the two discs touch there
    assertEquals(seconds("16h 58m 28s"), bar(screen, 0), 10);
    List<CircleView> discs = drawn(screen, CircleView.class);
    // At contact the centres must be one sum of radii apart, within a pixel.
    assertEquals(discs.get(0).getR() + discs.get(1).getR(), hypot(discs.get(1).getX() - discs.get(0).getX(), discs.get(1).getY() - discs.get(0).getY()), 1);
    bar(screen, 80); // partial: the magnitude shown is the Moon's overlap of the Sun's diameter that the discs draw
    discs = drawn(screen, CircleView.class);
    CircleView sun = discs.get(0), moon = discs.get(1);
    // Magnitude = (rSun + rMoon − distance) / (2·rSun). For example, radii 100 and 103 with
    // centres 150 apart give 53 / 200 = 0.265.
    assertEquals((sun.getR() + moon.getR() - hypot(moon.getX() - sun.getX(), moon.getY() - sun.getY())) / (2 * sun.getR()), Double.parseDouble(text(screen, R.id.TextEnfSimu)), 0.06);
    // zenith up (Z) turns the sky by the Sun's parallactic angle about the Sun's centre
    double zenithUp = angle(sun, moon), q = parallactic(screen, 36.1627);
    screen.findViewById(R.id.buttonNordZenit).performClick();
    discs = drawn(screen, CircleView.class);
    assertEquals("N", text(screen, R.id.buttonNordZenit));
    // After the switch to north up, the Moon's position angle about the Sun must change by the
    // parallactic angle, within 1.5°.
    assertEquals(q, angle(discs.get(0), discs.get(1)) - zenithUp, 1.5);
    // totality 18:27:28-18:29:26 UT: only the corona is drawn
    double total = bar(screen, 51);
    assertTrue(total > seconds("18h 27m 28s") && total < seconds("18h 29m 26s"));
    assertEquals("1.0", text(screen, R.id.TextEnfSimu));
    // In totality the discs are replaced by a single overlay view.
    assertEquals(1, drawn(screen, EclipseOverlayView.class).size());
    assertEquals(0, drawn(screen, CircleView.class).size());
    screen.findViewById(R.id.buttonMaxim).performClick(); // the maximum at the place: mid-totality, 18:28:27
    assertEquals(seconds("18h 28m 27s"), seconds(text(screen, R.id.TextTempsSimu)), 10);
    assertFalse(screen.findViewById(R.id.liveCheck).isShown()); // long over
  }

  @Test public void mercuryTransitFromNewYork2019PathCheckBox() {
    // The event is picked by its Julian day, and the place by country and city.
    CircumstanciesLocals locals = buttons(LocalCircumstancesTest.open("2458799", new String[] {"United States of America", "New York City"}, false));
    locals.findViewById(R.id.buttonSimulacio).performClick();
    SimuSol screen = Jobs.next(locals, SimuSol.class);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.findViewById(R.id.TextEnfSimu).isShown()); // no magnitude for transits
    // contacts I and IV at the place, within a minute of the geocentric ones (12:35:27 and 18:04:04 UT)
    assertEquals(seconds("12h 35m 27s"), bar(screen, 0), 60);
    assertEquals(seconds("18h 04m 04s"), bar(screen, 100), 60);
    screen.findViewById(R.id.pathCheck).performClick();
    List<CircleView> drawn = drawn(screen, CircleView.class);
    CircleView sun = drawn.get(0), mercury = drawn.get(drawn.size() - 1); // Mercury's disc is drawn 1.5 times its size
    // Path points take indices 2 to 152, after the Sun's two views, and the planet's point and
    // disc come last.
    assertEquals(1 + 1 + 151 + 1 + 1, drawn.size()); // the Sun (again), the 151 points of the path, the planet's point and disc
    for (CircleView contact : new CircleView[] {drawn.get(2), drawn.get(152)}) // I and IV: outer tangency
      assertEquals(sun.getR() + mercury.getR() / 1.5, hypot(contact.getX() - sun.getX(), contact.getY() - sun.getY()), 0.05);
  }

  @Test public void maximumAtTheDeltaTTypedOnTheKeypad() {
    // ΔT 600 s for the 2019 transit of Mercury (the app's estimate: 71.5 s), then New York City from the place search
    CircumstanciesGenerals generals = open(search(false, false, true, 2019, 2019), "11 November 2019");
    generals.findViewById(R.id.butDeltaT).performClick();
    DeltaTdialog keypad = Jobs.next(generals, DeltaTdialog.class);
    // Clear, 6, 0, 0 and accept type ΔT = 600 s on the keypad.
    for (int key : new int[] {R.id.buttonEsborrar, R.id.n6, R.id.n0, R.id.n0, R.id.buttonAcceptar}) keypad.findViewById(key).performClick();
    // A confirm dialog opens after the keypad, and it is answered positively.
    CircumstancesJobsTest.answer(DialogInterface.BUTTON_POSITIVE);
    // onRestart is expected to start a fresh CircumstanciesGenerals with the new ΔT, which
    // Jobs.next then picks up.
    generals.onRestart();
    generals = Jobs.next(generals, CircumstanciesGenerals.class);
    SkyLimbCratersTest.press(generals, R.id.buttonCircumstanciesLocals);
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as on a device, and in PlacesTest
    SeleccioLocalitat place = Jobs.next(generals, SeleccioLocalitat.class);
    PlacesTest.pick(place, R.id.spinnerPais, "United States of America");
    PlacesTest.pick(place, R.id.spinnerCiutat, "New York City");
    place.findViewById(R.id.buttonCalcular).performClick();
    CircumstanciesLocals locals = buttons(Jobs.next(place, CircumstanciesLocals.class));
    // Row 2 of the local circumstances is the maximum, shown as "Maximum: <time> …".
    String maximum = LocalCircumstancesTest.rows(locals).get(2);
    locals.findViewById(R.id.buttonSimulacio).performClick();
    SimuSol screen = Jobs.next(locals, SimuSol.class);
    screen.findViewById(R.id.buttonMaxim).performClick(); // the maximum's time as the local circumstances give it
    // The simulation's maximum must give the same time text, so both screens apply the typed ΔT
    // alike.
    assertTrue(maximum, maximum.startsWith("Maximum: " + text(screen, R.id.TextTempsSimu).trim() + " "));
  }

  @Test public void lunarEclipseFromSanFrancisco2022() {
    // Star names on makes the Moon screen draw labelled stars, checked below.
    AppState.starNames = true;
    CircumstanciesLocals locals = buttons(LocalCircumstancesTest.open("2459891", new String[] {"United States of America", "San Francisco"}, false));
    locals.findViewById(R.id.buttonSimulacio).performClick();
    Jobs.await(() -> shadowOf(locals).peekNextStartedActivity() != null); // LunarLoadingTask waits for the stars
    SimuLluna screen = Jobs.next(locals, SimuLluna.class);
    shadowOf(Looper.getMainLooper()).idle();
    // The renderer field is read directly, since the GL view draws nothing under Robolectric.
    MoonRenderer moon = ((LlunaSurfaceView) screen.findViewById(R.id.glSurfaceViewID)).renderer;
    // P1 08:02:17, U1 09:09:12, greatest 10:59:11, P4 13:56:20 UT; the whole eclipse is seen
    double p1 = seconds(" 8h 02m 17s"), p4 = seconds("13h 56m 20s");
    // One label is expected before the eclipse begins, and seven in totality.
    int[] labels = {1, 7}; // in totality Uranus too, 1.1° from the Moon
    int i = 0;
    for (int p : new int[] {0, 50}) {
      // The bar runs linearly from P1 to P4: 50 % lands halfway between them, within 10 s.
      assertEquals(p1 + (p4 - p1) * p / 100, bar(screen, p), 10);
      assertEquals(screen.getString(p == 0 ? R.string.FaseNoIniciat : R.string.FaseTotal), text(screen, R.id.TextFase));
      // zenithUp holds the rotation before the toggle, so the difference after it is the
      // parallactic angle.
      double q = parallactic(screen, 37.77493), zenithUp = moon.rotation;
      screen.findViewById(R.id.buttonNordZenit).performClick();
      assertEquals(q, zenithUp - moon.rotation, 1.5);
      // north up: the Moon's axis (-rotation) within 1.6° of the ecliptic's pole, the shadow where the elements put it
      double[] e = elements(screen.currentTime);
      // a is the right ascension of the ecliptic's north pole (270°) minus the Moon's, and d is
      // the Moon's declination. pole is the pole's declination, 90° less an obliquity of 23.44°.
      double a = toRadians(270 - e[11]), d = toRadians(e[12]), pole = toRadians(90 - 23.44);
      // This is the position angle of the ecliptic pole seen from the Moon, which must match the
      // renderer's rotation with its sign flipped, within 2°.
      assertEquals(toDegrees(atan2(cos(pole) * sin(a), sin(pole) * cos(d) - cos(pole) * sin(d) * cos(a))), -moon.rotation, 2);
      // The overlay's bounds field is read by reflection, as the shadow's drawn rectangle.
      Rect shadow = ReflectionHelpers.getField(drawn(screen, EclipseOverlayView.class).get(0), "bounds");
      // x in radians times 206264.8 ″/rad, divided by s in ″, gives the offset in Moon radii. It
      // is compared with the shadow's screen offset divided by radiusPx.
      assertEquals(e[0] * 206264.8 / e[2], (shadow.exactCenterX() - screen.centerX) / screen.radiusPx, 0.03);
      assertEquals(e[1] * 206264.8 / e[2], (shadow.exactCenterY() - screen.centerY) / screen.radiusPx, 0.03);
      // the stars near the Moon, named: more of them as the sky darkens in totality
      assertEquals(labels[i++], drawn(screen, LabelView.class).size());
      // Each named star has one dot and one label, so the two counts match.
      assertEquals(drawn(screen, CircleView.class).size(), drawn(screen, LabelView.class).size());
      // The toggle goes back to zenith up, ready for the next pass.
      screen.findViewById(R.id.buttonNordZenit).performClick();
    }
    assertEquals("Al Butain", ReflectionHelpers.getField(drawn(screen, LabelView.class).get(2), "text"));
    assertEquals(Planets.uranus.getName(), ReflectionHelpers.getField(drawn(screen, LabelView.class).get(6), "text"));
    // pinch: two fingers closing over the disc make the Moon smaller; the GL view follows the overlays
    pinch(screen, 150, 90);
    assertTrue(screen.zoom > 1.5);
    // After the pinch the disc's radius is 160 px divided by the zoom.
    assertEquals(160 / screen.zoom, screen.radiusPx, 0.5);
    // The GL view is resized to the overlays' diameter, so the two stay in step.
    assertEquals(2 * screen.radiusPx, screen.findViewById(R.id.glSurfaceViewID).getLayoutParams().width, 1);
  }

  /** Two fingers either side of the disc's centre, from distance `from` to `to` each. */
  static void pinch(SimuLluna screen, float from, float to) {
    PointerProperties[] id = {new PointerProperties(), new PointerProperties()};
    // The second pointer gets id 1; the first keeps the default id 0.
    id[1].id = 1;
    for (int i = 0; i <= 10; i++) {
      PointerCoords[] at = {new PointerCoords(), new PointerCoords()};
      // Over 11 events the left finger moves from `from` to `to` px left of the centre, and the
      // right one mirrors it about centerX.
      at[0].x = screen.centerX - (from + (to - from) * i / 10);
      at[1].x = 2 * screen.centerX - at[0].x;
      at[0].y = at[1].y = screen.simuLayout.getY() + screen.centerY;
      // The first event puts pointer index 1 down with both fingers present; later events are
      // moves.
      int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
      // Events are spaced 20 ms apart, with two pointers each.
      screen.onTouchEvent(MotionEvent.obtain(0, 20 * i, action, 2, id, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }
  }

  @Test public void moonCrossingTheEarthsShadow2022() {
    CircumstanciesGenerals generals = open(search(false, true, false, 2022, 2022), "8 November 2022");
    generals.findViewById(R.id.buttonOmbra).performClick();
    SimuOmbraTerra screen = Jobs.next(generals, SimuOmbraTerra.class);
    shadowOf(Looper.getMainLooper()).idle();
    MoonRenderer moon = ((LlunaSurfaceView) screen.findViewById(R.id.glSurfaceViewID)).renderer;
    // the bar runs from P1 - 5 min to P4 + 5 min (P1 08:02:17, U1 09:09:12, U2 10:16:39, P4 13:56:20 UT)
    double start = seconds(" 8h 02m 17s") - 300, end = seconds("13h 56m 20s") + 300;
    for (int p : new int[] {30, 45}) {
      // This bar adds 5 minutes at each end, so 30 % lands at start + 0.3·(end − start), within 10
      // s.
      assertEquals(start + (end - start) * p / 100, bar(screen, p), 10);
      assertEquals(screen.getString(p == 30 ? R.string.FaseParcial : R.string.FaseTotal), text(screen, R.id.TextFase));
      // the GL Moon moved from the shadow's centre as the elements say, in Moon radii (north up, east left)
      double[] e = elements(screen.currentTime);
      // The Moon's offset from the shadow's centre is the shadow's offset from the Moon reversed,
      // in units of MoonRenderer.scale.
      assertEquals(-e[0] * 206264.8 / e[2], moon.translationX / MoonRenderer.scale, 0.01);
      assertEquals(-e[1] * 206264.8 / e[2], moon.translationY / MoonRenderer.scale, 0.01);
      // the penumbra and umbra drawn around the shadow's centre, against the GL Moon's radius in pixels
      List<CircleView> shadow = drawn(screen, CircleView.class);
      // The Moon's radius in pixels is scale times half the GL view's width.
      double moonRadius = MoonRenderer.scale * screen.findViewById(R.id.glSurfaceViewID).getLayoutParams().width / 2;
      // The penumbra's radius e[3] and the umbra's e[4], divided by the Moon's s, must match the
      // drawn circles' radii in Moon radii, within 0.02.
      assertEquals(e[3] / e[2], shadow.get(0).getR() / moonRadius, 0.02);
      assertEquals(e[4] / e[2], shadow.get(1).getR() / moonRadius, 0.02);
    }
    screen.findViewById(R.id.buttonMaxim).performClick();
    // The maximum button must jump to the greatest eclipse, within 10 s.
    assertEquals(seconds("10h 59m 11s"), seconds(text(screen, R.id.TextTempsSimu)), 10);
  }

  @Test public void liveModeWaitsForTheEclipse() {
    CircumstanciesGenerals generals = open(search(false, true, false, 2100, 2100), "19 August 2100");
    generals.findViewById(R.id.buttonOmbra).performClick();
    SimuOmbraTerra screen = Jobs.next(generals, SimuOmbraTerra.class);
    // For an eclipse far in the future the live box still shows, but ticking it must fail.
    assertTrue(screen.findViewById(R.id.liveCheck).isShown()); // offered until the eclipse ends, refused before it begins
    screen.findViewById(R.id.liveCheck).performClick();
    // The refusal gives the liveErrEcl toast, unticks the box and leaves the time bar usable.
    assertEquals(screen.getString(R.string.liveErrEcl), ShadowToast.getTextOfLatestToast());
    assertFalse(((android.widget.CheckBox) screen.findViewById(R.id.liveCheck)).isChecked());
    assertTrue(screen.findViewById(R.id.SeekBar01).isEnabled());
  }
}
