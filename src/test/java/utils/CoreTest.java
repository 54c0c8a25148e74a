/*
 * Checks the computing core against reference values: Julian day and calendar conversion, angle
 * formatting, geodesy on the ellipsoid and the sphere, epoch conversion, polynomial and bracketing
 * root finders, polygon containment across a curved edge, vector and matrix rotation, and
 * nutation, obliquity, sidereal time and ΔT. Each test builds its inputs and compares them with
 * fixed expected numbers. The formatting test also sets Angle's static precision and offset, which
 * stay set for whatever runs afterwards.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import astro.Angle;
import astro.Position;
import com.google.android.gms.maps.model.LatLng;
import geometry.Matrix3;
import geometry.Vector3;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import roots.PolynomialSolver;
import roots.RootFinder;

/** The computing core against published values (Meeus, Astronomical Algorithms, 2nd ed.). */
public class CoreTest {
  /**
   * Radians per arcsecond, π/648000, so dividing a radian result by it gives arcseconds.
   */
  private static final double ARCSEC = Math.PI / 648000.0;

  @Test public void julianDayAndCalendarDateBothWays() {
    assertEquals(2436116.31, new JulianDate(1957, 10, 4, 19, 26, 24).getJulianDay(), 1e-6);   // Meeus 7.a
    JulianDate d = new JulianDate(2436116.31);
    assertEquals("1957-10-4 19:26", d.getYear() + "-" + d.getMonth() + "-" + d.getDay() + " " + d.getHour() + ":" + d.getMinute());
    JulianDate j2000 = new JulianDate(2451545.0);
    assertEquals("Saturday 1 January", j2000.getDayName() + " " + j2000.getDay() + " " + j2000.getMonthName());
    assertEquals(13, new JulianDate(2451545.0, TimeZone.getTimeZone("Europe/Madrid")).getHour());
    JulianDate julian = new JulianDate(1842713.0);                                            // Meeus 7.b
    // For a day number this early, the inverse conversion gives a date in the Julian calendar.
    assertEquals("333-1-27 12", julian.getYear() + "-" + julian.getMonth() + "-" + julian.getDay() + " " + julian.getHour());
    assertEquals(0L, new JulianDate(1970, 1, 1).toEpochMillis());
  }

  @Test public void aDateBeforeChristKeepsItsYear() {
    JulianDate bc = new JulianDate(-585, 5, 28);                                             // 585 BC, Meeus 7: JD 1507900.13 on the 28.63rd
    assertEquals(-585, bc.getYear());
    // The year -585 stands for 585 BC, with no year zero, and the day starts at JD 1507899.5, 0.63
    // day before the instant in the comment.
    assertEquals(1507899.5, bc.getUtcJulianDay(), 0);
    // Asked again after getUtcJulianDay to show that computing the day number leaves the stored
    // year unchanged.
    assertEquals(-585, bc.getYear());
  }

  @Test public void angleFormatting() {
    // precision and offset are static, so they must be set before formatting and remain set
    // afterwards; loadStrings provides the English strings that the hemisphere forms use.
    Angle.precision = 2;
    Angle.offset = 0;
    LocaleStrings.loadStrings("en");
    assertEquals("23\u00b0 26' 21.448\"", new Angle(Math.toRadians(23.4392911)).formatDms());
    assertEquals("3\u00b0 42' 00.00\" W", new Angle(Math.toRadians(-3.7)).formatDmsHemisphere(true));
    assertEquals("40\u00b0 25' 00.00\" N", new Angle(Math.toRadians(40 + 25 / 60.0)).formatDmsHemisphere(false));
    assertEquals(" 6h 30m 00.000s", new Angle(Math.toRadians(97.5)).formatHmsPrecise());
    assertEquals("-2h 00m", new Angle(Math.toRadians(-30)).formatHoursMinutes());
  }

  @Test public void geodesyOfPositions() {
    Position paris = new Position(Math.toRadians(2 + 20 / 60.0 + 14 / 3600.0), Math.toRadians(48 + 50 / 60.0 + 11 / 3600.0));
    Position washington = new Position(-Math.toRadians(77 + 3 / 60.0 + 56 / 3600.0), Math.toRadians(38 + 55 / 60.0 + 17 / 3600.0));
    assertEquals(6181.63, paris.distanceTo(washington) / 1000, 0.05);                         // Meeus 11.c
    // Element 0 is the initial azimuth in radians and element 1 the distance in metres, which
    // destination uses to come back to Washington within 1e-6°.
    double[] inverse = paris.vincentyInverse(washington);
    assertEquals(6181.63, inverse[1] / 1000, 0.05);
    Position back = paris.destination(new Angle(inverse[0]), inverse[1]);
    assertEquals(washington.getLongitude().degrees, back.getLongitude().degrees, 1e-6);
    assertEquals(washington.getLatitude().degrees, back.getLatitude().degrees, 1e-6);
    double[] point = { Math.toRadians(10), Math.toRadians(45) }, reference = { 0, Math.toRadians(40) };
    double azimuth = Position.sphericalAzimuth(point, reference);
    assertEquals(azimuth - 0.25, Position.sphericalAzimuthOffset(point, reference, 0.25), 1e-12);
    Position quito = new Position(Math.toRadians(-78.5), 0), east = new Position(Math.toRadians(-68.5), 0);
    double[] equator = quito.vincentyInverse(east);                                           // along the equator: a·Δλ, due east
    assertEquals(Math.PI / 2, equator[0], 1e-12);
    // Along the equator the distance is a·Δλ with a = 6378140 m: 6378140 × 0.1745329 ≈ 1 113 195
    // m.
    assertEquals(6378140 * Math.toRadians(10), equator[1], 1e-3);
    assertEquals(-73.5, quito.midpoint(east).getLongitude().degrees, 1e-9);
    assertArrayEquals(new double[] { 0, 0 }, paris.vincentyInverse(paris), 0);
    assertEquals(paris.getLatitude().degrees, paris.midpoint(paris).getLatitude().degrees, 1e-12);
  }

  @Test public void epochConversionMarksTheResult() throws Exception {
    astro.CelestialBody trueDate = new astro.CelestialBody(Math.toRadians(41.5), Math.toRadians(49.3));
    astro.CelestialBody j2000 = trueDate.toEpoch(2462088.69, AstroTypes.EpochType.J2000);
    assertEquals(AstroTypes.EpochType.J2000, j2000.dateMode);
    astro.CelestialBody again = j2000.toEpoch(2462088.69, AstroTypes.EpochType.J2000);  // already J2000: unchanged
    assertEquals(j2000.getLongitude().radians, again.getLongitude().radians, 0);
    assertEquals(j2000.getLatitude().radians, again.getLatitude().radians, 0);
  }

  @Test public void polynomialRoots() throws Exception {
    // solvePolynomial takes coefficients from the constant term up, here 24 - 50x + 35x² - 10x³ +
    // x⁴, and gives the roots in no set order, hence the sort.
    double[] roots = PolynomialSolver.solvePolynomial(new double[] { 24, -50, 35, -10, 1 });   // (x-1)(x-2)(x-3)(x-4)
    Arrays.sort(roots);
    assertArrayEquals(new double[] { 1, 2, 3, 4 }, roots, 1e-9);
    // solveQuadratic takes them the other way round, a, b and c of ax² + bx + c, so (1, -3, 2) is
    // x² - 3x + 2.
    double[] quadratic = PolynomialSolver.solveQuadratic(1, -3, 2);
    Arrays.sort(quadratic);
    assertArrayEquals(new double[] { 1, 2 }, quadratic, 1e-9);
    double[][] brackets = RootFinder.findBrackets(Math::cos, 0, 10, 20, 4);
    // Rows whose upper end is 0 are unfilled; cos has three roots between 0 and 10, at π/2, 3π/2
    // and 5π/2.
    assertEquals(3, Arrays.stream(brackets).filter(b -> b[1] != 0).count());
    assertEquals(Math.PI / 2, RootFinder.secant(Math::cos, brackets[0][0], brackets[0][1], 1e-12), 1e-10);
  }

  @Test public void doubleRootsAndQuarticsWithoutMiddleTerms() throws Exception {
    assertArrayEquals(new double[] { -1 }, PolynomialSolver.solveQuadratic(1, 2, 1), 1e-12);             // (x+1)^2
    double[][] quartics = { { 0, 1, 0, 0, 1 }, { -1, 0, 0, 0, 1 }, { -2, 0, 1, 0, 1 }, { 1, -4, 6, -4, 1 } };
    // Only real roots come back: x⁴ + x gives -1 and 0 with its complex pair dropped, and (x - 1)⁴
    // gives 1 twice.
    double[][] roots = { { -1, 0 }, { -1, 1 }, { -1, 1 }, { 1, 1 } };                                    // x^4+x, x^4-1, (x^2-1)(x^2+2), (x-1)^4
    for (int i = 0; i < quartics.length; i++) {
      double[] found = PolynomialSolver.solvePolynomial(quartics[i]);
      Arrays.sort(found);
      assertArrayEquals(roots[i], found, 1e-12);
    }
  }

  @Test public void brentFromALowerBoundOfZero() {
    // A different class from roots.RootFinder: a subclass supplies evaluate, and findRoot searches
    // the bracket, where cos(0) = 1 and cos(3) < 0 enclose π/2.
    solver.RootFinder cos = new solver.RootFinder() {
      @Override public double evaluate(double x) {
        return Math.cos(x);
      }
    };
    assertEquals(Math.PI / 2, cos.findRoot(0, 3, 1e-12), 1e-12);
  }

  @Test public void pointsBetweenACurvedEdgeAndItsLinearEstimate() {
    // The Mercator edge from (0, 0) to (60 N, 60 E) passes 36.0 N at 30 E, its linear estimate 30 N; likewise south
    List<LatLng> north = Arrays.asList(new LatLng(0, 0), new LatLng(60, 60), new LatLng(0, 60));
    List<LatLng> south = Arrays.asList(new LatLng(0, 0), new LatLng(-60, 60), new LatLng(0, 60));
    for (boolean northRay : new boolean[] { false, true }) {
      // The points at 33° lie between the straight estimate (30°) and the curved edge (36.0°), so
      // they count as inside only if the edge is followed as a curve, for either ray direction
      // chosen by the last argument.
      assertTrue(PolygonContainment.containsPoint(new LatLng(33, 30), north, false, !northRay));
      assertTrue(PolygonContainment.containsPoint(new LatLng(-33, 30), south, false, !northRay));
    }
  }

  @Test public void rotationOfVectorsAndMatrices() {
    Vector3 y = new Vector3(0, 1, 0);
    // Rotating y by +90° about X gives z, the right-handed sense for positive angles.
    Vector3 z = y.rotate(Axis.X, Math.PI / 2);
    assertArrayEquals(new double[] { 0, 0, 1 }, new double[] { z.getX(), z.getY(), z.getZ() }, 1e-15);
    Vector3 turned = new Vector3(1, 0, 0).rotateAbout(new Vector3(1, 1, 1), 2 * Math.PI / 3);
    assertArrayEquals(new double[] { 0, 1, 0 }, new double[] { turned.getX(), turned.getY(), turned.getZ() }, 1e-15);
    Vector3 sum = y.times(2).plus(z);
    assertEquals(1.0, y.getY(), 0);                                  // times and plus leave y alone
    assertEquals(Math.sqrt(5), sum.length(), 1e-15);
    Matrix3 m = new Matrix3(new Vector3(2, 1, 0), new Vector3(0, 3, 1), new Vector3(1, 0, 4));
    // invert works in place, so the clone keeps m for the round trip; m has determinant 2·12 -
    // 1·(0 - 1) = 25, so it can be inverted.
    Matrix3 inverse = m.clone();
    inverse.invert();
    Vector3 v = inverse.apply(m.apply(new Vector3(1, -2, 5)));
    assertArrayEquals(new double[] { 1, -2, 5 }, new double[] { v.getX(), v.getY(), v.getZ() }, 1e-12);
  }

  @Test public void obliquityNutationSiderealTimeAndDeltaT() throws Exception {
    double jd = 2446895.5;                                                                     // Meeus 22.a
    double[] n = Angles.nutation(jd);
    assertEquals(-3.788, n[0] / ARCSEC, 0.05);
    assertEquals(9.443, n[1] / ARCSEC, 0.05);
    assertEquals(23 * 3600 + 26 * 60 + 27.407, Angles.meanObliquity(jd) / ARCSEC, 0.01);
    // The true obliquity is the mean one plus Δε: 27.407″ + 9.443″ = 36.850″.
    assertEquals(23 * 3600 + 26 * 60 + 36.850, Angles.obliquity(jd) / ARCSEC, 0.05);
    double gast = SolarCalc.apparentSiderealTime(jd).degrees / 15 * 3600;                      // Meeus 12.a
    assertEquals(13 * 3600 + 10 * 60 + 46.1351, gast, 0.01);
    // estimate works from the Julian day alone, unlike the settable current value that the
    // ephemeris tests use.
    assertEquals(63.83, DeltaT.estimate(2451545.0), 0.5);                                // ΔT 2000.0
    assertEquals(29.15, DeltaT.estimate(2433282.5), 0.5);                                // ΔT 1950.0
    Vector3 star = new Vector3(Math.toRadians((2 + 44 / 60.0 + 12.975 / 3600) * 15),           // Meeus 21.b
        Math.toRadians(49 + 13 / 60.0 + 39.90 / 3600));
    // convertEpoch changes star in place; the starting place already includes the proper motion
    // from J2000, 11.986 s + 0.03425 s × 28.87 years ≈ 12.975 s, so only precession remains.
    Angles.convertEpoch(star, 2462088.69, AstroTypes.EpochType.J2000, AstroTypes.EpochType.MEAN_DATE);
    assertEquals((2 + 46 / 60.0 + 11.331 / 3600) * 15, Angles.normalizeDegrees(Math.toDegrees(star.getLongitude())), 0.001 * 15 / 3600);
    assertEquals(49 + 20 / 60.0 + 54.54 / 3600, Math.toDegrees(star.getLatitude()), 0.01 / 3600);
  }
}
