/*
 * Checks the ephemeris classes against reference values: the Sun singleton, catalogue and
 * hand-built stars, a sunrise found through EclipseEvent, Terminator tables, and libration and
 * topocentric places from BodyEphemeris. The helpers turn sexagesimal input into degrees, fold
 * right ascension into 0 to 360, and build bodies from constant polynomials, so only the method
 * under test shapes the result. DeltaT is a shared singleton, so each test that depends on it sets
 * its current value itself.
 */
package ephemeris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import astro.Angle;
import astro.Position;
import eclipse.Polynomial;
import org.junit.Test;
import utils.AstroTypes;
import utils.DeltaT;
import utils.EclipseEvent;

/** Bodies against published values (Meeus, Astronomical Algorithms, 2nd ed.). */
public class EphemerisTest {
  /**
   * One arcsecond in degrees, because the assertions here compare degrees; CoreTest's ARCSEC is in
   * radians instead.
   */
  private static final double ARCSEC = 1 / 3600.0;

  private static double degrees(double d, double m, double s) {
    // The sign comes from d alone, so degrees(-7, 47, 1.74) gives -(7 + 0.78333 + 0.00048) =
    // -7.78382; with d = 0 the signum is 0 and the result is 0 whatever m and s are.
    return Math.signum(d) * (Math.abs(d) + m / 60 + s / 3600);
  }

  private static double ra(astro.SkyPosition p) {
    // Adds 2π to a negative longitude so the result lies in 0 to 360 degrees; for example, -0.1
    // rad becomes 354.27°.
    return Math.toDegrees(p.getLongitude().radians + (p.getLongitude().radians < 0 ? 2 * Math.PI : 0));
  }

  /** A body whose right ascension, declination (degrees) and distance (Earth radii) stay fixed. */
  private static BodyEphemeris fixed(double jd, double ra, double dec, double earthRadii) {
    Polynomial[] p = new Polynomial[3];
    double[] value = { ra, dec, earthRadii };
    for (int i = 0; i < 3; i++) {
      p[i] = new Polynomial();
      p[i].setEpoch(jd);
      // Only the constant coefficient is non-zero, so the polynomial gives the same value at every
      // time and the body keeps the given place and distance.
      p[i].setCoefficients(new double[] { value[i], 0, 0, 0 });
    }
    return new BodyEphemeris(jd, p[0], p[1], p[2]);
  }

  /** The 2000 March equinox, 07:35 UT, and the equator longitude where the Sun then rises. */
  private static final double EQUINOX_UT = 2451623.5 + (7 + 35 / 60.0) / 24;
  private static double sunriseLongitude() {
    double gmst = 280.46061837 + 360.98564736629 * (EQUINOX_UT - 2451545.0);       // Meeus 12.4
    // Taking the Sun's right ascension as zero at the equinox, its hour angle GMST + λ is -90°
    // where it rises, so λ = -90 - GMST, which IEEEremainder brings into -180 to 180.
    return Math.IEEEremainder(-90 - gmst, 360);
  }

  @Test public void apparentSunFromTheSunSingleton() throws Exception {
    Sun sun = Sun.getInstance();                                                  // Meeus 25.b, 1992 Oct 13.0 TD
    astro.CelestialBody c = sun.getEquatorialCoordinates(2448908.5);
    assertEquals(degrees(13, 13, 30.749) * 15, ra(c), 0.3 * ARCSEC);
    assertEquals(degrees(-7, 47, 1.74), Math.toDegrees(c.getLatitude().radians), 0.3 * ARCSEC);
  }

  @Test public void starApparentPlace() throws Exception {
    StarCatalog catalog = new StarCatalog();
    assertEquals(93, catalog.stars.size());
    OrbitingBody sirius = catalog.stars.stream().filter(s -> s.getName().equals("Sirius")).findFirst().get();
    assertEquals(-1.44, sirius.getEclipticLongitude(2451545.0), 1e-6);
    assertEquals(101.2872, ra(sirius.getLocation()), 1e-4);
    assertEquals(101.2872, ra(new astro.CelestialBody(sirius.getApparentPosition(2451545.0))), 0.01);

    // θ Persei as the catalogue builds a star, with its proper motion (Meeus 21.b, 23.a):
    // mean place of 2028 Nov 13.19 TD plus the annual aberration.
    double dec0 = Math.toRadians(degrees(49, 13, 42.48));
    OrbitingBody star = new OrbitingBody("theta Per", new astro.CelestialBody(Math.toRadians(degrees(2, 44, 11.986) * 15), dec0),
        1, new double[] { 0.03425 * 15000 * Math.cos(dec0), -89.5 }, 4.1, 0, 0, 2000.0);
    astro.CelestialBody place = new astro.CelestialBody(star.getApparentPosition(2462088.69));
    assertEquals(degrees(2, 46, 11.331) * 15 + 30.045 * ARCSEC, ra(place), 0.1 * ARCSEC);
    assertEquals(degrees(49, 20, 54.54) + 6.697 * ARCSEC, Math.toDegrees(place.getLatitude().radians), 0.1 * ARCSEC);
  }

  @Test public void sunriseThroughTheRiseSetPath() throws Exception {
    DeltaT.getInstance().setCurrent(63.8);
    Position equator = new Position(Math.toRadians(sunriseLongitude()), 0);
    double equinoxTT = EQUINOX_UT + 63.8 / 86400;
    EclipseEvent rise = new EclipseEvent(equator, equinoxTT - 0.2, equinoxTT + 0.2, Sun.getInstance());
    assertEquals(AstroTypes.Visibility.COMENCA, rise.contact);
    assertEquals(equinoxTT, rise.firstTime, 60 / 86400.0);
  }

  @Test public void terminatorAtTheEquinox() throws Exception {
    DeltaT.getInstance().setCurrent(63.8);
    Terminator terminator = new Terminator(Sun.getInstance());
    terminator.pointsFor(EQUINOX_UT + 63.8 / 86400, 0);
    double[] equatorPoint = terminator.getTable().get(0);
    for (double[] point : terminator.getTable())
      if (Math.abs(point[1]) < Math.abs(equatorPoint[1])) equatorPoint = point;
    // The terminator of the equinox is a meridian: sunrise at the longitude found above, sunset opposite.
    double offset = Math.IEEEremainder(Math.toDegrees(equatorPoint[0]) - sunriseLongitude(), 180);
    assertEquals(0, offset, 0.15);
  }

  @Test public void terminatorAroundAPointOnTheEquator() throws Exception {
    // As VisibilityBoundary builds its curves, sorted by azimuth around a point: here the sub-solar point of the equinox.
    DeltaT.getInstance().setCurrent(63.8);
    // The centre lies on the equator 90° east of the sunrise longitude, where the Sun stands
    // overhead, so the terminator circles it at about 90°.
    Terminator terminator = new Terminator(Sun.getInstance(), new double[] { Math.toRadians(sunriseLongitude() + 90), 0 });
    terminator.pointsFor(EQUINOX_UT + 63.8 / 86400, 0);
    double previous = 0, widestGap = 0;
    for (double[] point : terminator.getTable()) {
      widestGap = Math.max(widestGap, point[2] - previous);
      previous = point[2];
    }
    // point[2] is the ascending azimuth in radians; the loop measured the first azimuth from 0 and
    // this measures the last one up to 2π, so the gap across 0 is checked in two parts.
    widestGap = Math.max(widestGap, 2 * Math.PI - previous);
    assertTrue(Math.toDegrees(widestGap) < 3);                      // the 360 points go all round the point
  }

  @Test public void moonLibrationAsTheLunarEclipseFeedsIt() throws Exception {
    // Meeus 47.a and 53.a: 1992 April 12, 0h TD, apparent α = 134.688470°, δ = +13.768368°.
    double jd = 2448724.5;
    // Distance in Earth radii: 368409.7 km / 6378.14 km ≈ 57.76.
    BodyEphemeris moon = fixed(jd, 134.688470, 13.768368, 368409.7 / 6378.14);
    Angle[] optical = moon.libration(jd, AstroTypes.MagnitudeType.OPTICA);
    assertEquals(-1.206, optical[0].degrees, 0.001);
    assertEquals(4.194, optical[1].degrees, 0.001);
    Angle[] total = moon.libration(jd, AstroTypes.MagnitudeType.TOTAL);
    assertEquals(-1.23, total[0].degrees, 0.005);
    assertEquals(4.20, total[1].degrees, 0.005);
    assertEquals(15.08, Math.toDegrees(moon.axisPositionAngle(jd)), 0.005);
  }

  @Test public void topocentricPlaceSubtractsTheObserver() throws Exception {
    // Meeus 40.a: Mars from Palomar, 2003 Aug 28, 3h17m UT.
    DeltaT.getInstance().setCurrent(64.6);
    double jd = 2452879.5 + (3 + 17 / 60.0) / 24 + 64.6 / 86400;
    // 0.37276 AU times the kilometres per AU, divided by the Earth radius in kilometres, gives
    // about 8743 Earth radii.
    BodyEphemeris mars = fixed(jd, degrees(22, 38, 7.25) * 15, degrees(-15, 46, 15.9), 0.37276 * 1.4959787066e8 / 6378.14);
    Position palomar = new Position(Math.toRadians(-degrees(116, 51, 47)), Math.toRadians(degrees(33, 21, 22)), 1706);
    astro.CelestialBody seen = mars.getCoordinates(jd, palomar);
    // The observer shifts right ascension by 1.29 s of time and declination by 14.1″ southward
    // from the geocentric place given to fixed.
    assertEquals(degrees(22, 38, 8.54) * 15, ra(seen), 0.5 * ARCSEC);
    assertEquals(degrees(-15, 46, 30.0), Math.toDegrees(seen.getLatitude().radians), 0.5 * ARCSEC);
  }
}
