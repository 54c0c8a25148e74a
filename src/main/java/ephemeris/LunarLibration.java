/*
 * Computes the Moon's optical, physical and total libration angles and the position angle of its
 * rotation axis for a Julian date t. libration and librationAt fetch equatorial coordinates,
 * either geocentric or from an observer's position, and hand them to librationPositions.
 * librationPositions converts them to ecliptic form and evaluates the lunar arguments as
 * polynomials in Julian centuries. It then uses the type argument to decide how far the series go.
 * axisPositionAngle repeats the rho and sigma series and calls libration with TOTAL for its
 * divisor.
 */
package ephemeris;

import astro.Angle;
import astro.Position;
import astro.SkyPosition;
import geometry.Vector3;
import utils.Angles;
import utils.AstroTypes.MagnitudeType;

/**
 * Obtencio de los angulos de libracion lunar.
 */
public class LunarLibration
  extends CelestialBody {

  public EphemerisSolver ephemeris;

  /**
   * Adds the Earth's barycentric position, taken from the Terra singleton, to the vector returned
   * by getGeocentricPosition.
   */
  @Override
  protected Vector3 getBarycentricPosition(double d) throws Exception {
    Vector3 pos = this.getGeocentricPosition(d);
    pos.add(Terra.getInstance().getBarycentricPosition(d));
    return pos;
  }

  @Override
  public double getEclipticLongitude(double d) { return -12.0; }

  /**
   * Uses geocentric equatorial coordinates and returns a two-element array: index 0 is longitude
   * and index 1 is latitude, both in radians.
   */
  public Angle[] libration(double t, MagnitudeType type) throws Exception {
    astro.CelestialBody eq = this.getEquatorialCoordinates(t);
    return this.librationPositions(t, type, eq);
  }

  /**
   * Same as libration, except the coordinates are computed for the given observer position.
   */
  public Angle[] librationAt(double t, MagnitudeType type, Position pos) throws Exception {
    astro.CelestialBody eq = this.getCoordinates(t, pos);
    return this.librationPositions(t, type, eq);
  }

  /**
   * OPTICA stops after the optical pair and FISICA after the physical pair; any other type gets
   * their component-wise sum.
   */
  private Angle[] librationPositions(double t, MagnitudeType type, astro.CelestialBody obj) {
    astro.CelestialBody coord = astro.CelestialBody.offsetByRadial(obj, t, true);
    /* Coordenadas eclipticas de la Luna */
    double alfa = coord.getLongitude().radians;
    double delta = coord.getLatitude().radians;
    // T counts Julian centuries from t = 2451545.0. For example, t = 2451545.0 gives T = 0, and t
    // = 2488070.0, which is 36525 days later, gives T = 1.
    double T = (t - 2451545.0) / 36525.0;
    double I = Math.toRadians(1.54242);
    double T2 = T * T;
    double T3 = T2 * T;
    double T4 = T3 * T;
    // Each argument is a polynomial in degrees converted to radians. It is never reduced to one
    // turn because only sines and cosines of it are used later.
    double Omega = Math.toRadians(125.044549 - 1934.1362891 * T + 0.0020754 * T2 + T3 / 467441.0 - T4 / 60616000.0);
    double DeltaPsi = Angles.getNutationInLongitude(t);
    double D = Math.toRadians(297.8501921 + 445267.1114034 * T - 0.0018819 * T2 + T3 / 545868.0 - T4 / 113065000.0);
    double M = Math.toRadians(134.9633964 + 477198.8675055 * T + 0.0087414 * T2 + T3 / 69699.0 - T4 / 14712000.0);
    double F = Math.toRadians(93.272095 + 483202.0175233 * T - 0.0036539 * T2 - T3 / 3526000.0 + T4 / 863310000.0);
    double Ms = Math.toRadians(357.5291092 + 35999.0502909 * T - 0.0001536 * T2 + T3 / 24490000.0);

    // E scales only the first tau term, the one in Ms. At T = 0, E is exactly 1.
    double E = 1.0 - 0.002516 * T - 0.0000074 * T * T;
    double W = alfa - DeltaPsi - Omega;
    // atan2 keeps the quadrant of the rotated longitude W1. A plain atan would fold it into half a
    // turn.
    double W1 = Math.atan2(Math.sin(W) * Math.cos(delta) * Math.cos(I) -
                           Math.sin(delta) * Math.sin(I), Math.cos(W) * Math.cos(delta));
    // L0 and A appear only in the tau series.
    double L0 = Math.toRadians(119.75 + 131.849  * T);
    double A = Math.toRadians(72.56 + 20.186 * T);
    // IEEEremainder maps W1 - F into [-π, π]. For example, 3.5 rad becomes 3.5 - 2π ≈ -2.783.
    double W2 = Math.IEEEremainder(W1 - F, 2. * Math.PI);
    // asin already yields [-π/2, π/2], so the remainder on the next line leaves W3 unchanged.
    double W3 = Math.asin(-Math.sin(W) * Math.cos(delta) * Math.sin(I) -
                          Math.sin(delta) * Math.cos(I));
    double W4 = Math.IEEEremainder(W3 , 2. * Math.PI);
    Angle l = new Angle(W2);
    Angle b = new Angle(W4);
    // The optical pair is built before any physical term, so OPTICA returns without evaluating the
    // three series.
    Angle[] optica = new Angle[] {l, b};
    if (type.equals(MagnitudeType.OPTICA))
      return optica;
    /* Termino rho de la libracion fisica */
    double p = -0.02752 * Math.cos(M) - 0.02245 * Math.sin(F);
    p += 0.00684 * Math.cos(M - 2.0 * F);
    p -= 0.00293 * Math.cos(2.0 * F);
    p -= 0.00085 * Math.cos(2.0 * F - 2.0 * D);
    p -= 0.00054 * Math.cos(M - 2.0 * D);
    p -= 0.00020 * Math.sin(M + F);
    p -= 0.00020 * Math.cos(M + 2.0 * F);
    p -= 0.00020 * Math.cos(M - F);
    p += 0.00014 * Math.cos(M + 2.0 * F - 2.0 * D);
    p = Math.toRadians(p);
    /* Termino sigma de la libracion fisica */
    double q = -0.02816 * Math.sin(M) + 0.02244 * Math.cos(F);
    q += -0.00682 * Math.sin(M - 2.0 * F);
    q -= 0.00279 * Math.sin(2.0 * F);
    q -= 0.00083 * Math.sin(2.0 * F - 2.0 * D);
    q += 0.00069 * Math.sin(M - 2.0 * D);
    q += 0.00040 * Math.cos(M + F);
    q -= 0.00025 * Math.sin(2.0 * M);
    q -= 0.00023 * Math.sin(M + 2.0 * F);
    q += 0.00020 * Math.cos(M - F);
    q += 0.00019 * Math.sin(M - F);
    q += 0.00013 * Math.sin(M + 2.0 * F - 2.0 * D);
    q -= 0.00010 * Math.cos(M - 3.0 * F);
    q = Math.toRadians(q);
    /* Termino tau de la libracion fisica */
    double l2 = E * 0.0252 * Math.sin(Ms);
    l2 += 0.00473 * Math.sin(2.0 * M - 2.0 * F);
    l2 -= 0.00467 * Math.sin(M);
    l2 += 0.00396 * Math.sin(L0);
    l2 += 0.00276 * Math.sin(2.0 * M - 2.0 * D);
    l2 += 0.00196 * Math.sin(Omega);
    l2 -= 0.00183 * Math.cos(M - F);
    l2 += 0.00115 * Math.sin(M - 2.0 * D);
    l2 -= 0.00096 * Math.sin(M - D);
    l2 += 0.00046 * Math.sin(2.0 * F - 2.0 * D);
    l2 -= 0.00039 * Math.sin(M - F);
    l2 -= 0.00032 * Math.sin(M - Ms - D);
    l2 += 0.00027 * Math.sin(2.0 * M - Ms - 2.0 * D);
    l2 += 0.00023 * Math.sin(A);
    l2 -= 0.00014 * Math.sin(2.0 * D);
    l2 += 0.00014 * Math.cos(2.0 * M - 2.0 * F);
    l2 -= 0.00012 * Math.sin(M - 2.0 * F);
    l2 -= 0.00012 * Math.sin(2.0 * M);
    l2 += 0.00011 * Math.sin(2.0 * M - 2.0 * Ms - 2.0 * D);
    l2 = Math.toRadians(l2);
    /* Libracion fisica en longitud y latitud */
    double l3 = Math.IEEEremainder(-l2 + (Math.cos(W1) * p + Math.sin(W1) * q) * Math.tan(b.radians), 2. * Math.PI);
    double b3 = Math.IEEEremainder(q * Math.cos(W1) - p * Math.sin(W1), 2. * Math.PI);
    Angle[] fisica = new Angle[] {new Angle(l3), new Angle(b3)};
    if (type.equals(MagnitudeType.FISICA))
      return fisica;
    // Optical and physical values are added per component; the sum is not reduced again.
    Angle[] total = new Angle[] {new Angle(l.radians + fisica[0].radians),
        new Angle(b.radians + fisica[1].radians)};
    return total;
  }

  /**
   * Geocentric variant: passes the Moon's geocentric equatorial coordinates to the private
   * overload.
   */
  public double axisPositionAngle(double t) throws Exception {
    SkyPosition r = this.getEquatorialCoordinates(t);
    return this.axisPositionAngle(t, r);
  }

  /**
   * Recomputes Omega, D, M, F, rho and sigma on its own instead of sharing them with
   * librationPositions. The result comes from asin, so it lies in [-π/2, π/2] radians.
   */
  private double axisPositionAngle(double t, SkyPosition obj) throws Exception {
    double T = (t - 2451545.0) / 36525.0;
    double I = Math.toRadians(1.54242);
    double T2 = T * T;
    double T3 = T2 * T;
    double T4 = T3 * T;
    double Omega = Math.toRadians(125.0445478 - 1934.1362891 * T + 0.0020754 * T2 + T3 / 467441.0 -
                                  T4 / 60616000.0);
    double D = Math.toRadians(297.8501921 + 445267.1114034 * T - 0.0018819 * T2 + T3 / 545868.0 -
                              T4 / 113065000.0);
    double M = Math.toRadians(134.9633964 + 477198.8675055 * T + 0.0087414 * T2 + T3 / 69699.0 -
                              T4 / 14712000.0);
    double F = Math.toRadians(93.2720950 + 483202.0175233 * T - 0.0036539 * T2 - T3 / 3526000.0 +
                              T4 / 863310000.0);
    /* Termino rho de la libracion fisica */
    double p = -0.02752 * Math.cos(M) - 0.02245 * Math.sin(F);
    p += 0.00684 * Math.cos(M - 2.0 * F);
    p -= 0.00293 * Math.cos(2.0 * F);
    p -= 0.00085 * Math.cos(2.0 * F - 2.0 * D);
    p -= 0.00054 * Math.cos(M - 2.0 * D);
    p -= 0.00020 * Math.sin(M + F);
    p -= 0.00020 * Math.cos(M + 2.0 * F);
    p -= 0.00020 * Math.cos(M - F);
    p += 0.00014 * Math.cos(M + 2.0 * F - 2.0 * D);
    p = Math.toRadians(p);
    /* Termino sigma de la libracion fisica */
    double q = -0.02816 * Math.sin(M) + 0.02244 * Math.cos(F);
    q += -0.00682 * Math.sin(M - 2.0 * F);
    q -= 0.00279 * Math.sin(2.0 * F);
    q -= 0.00083 * Math.sin(2.0 * F - 2.0 * D);
    q += 0.00069 * Math.sin(M - 2.0 * D);
    q += 0.00040 * Math.cos(M + F);
    q -= 0.00025 * Math.sin(2.0 * M);
    q -= 0.00023 * Math.sin(M + 2.0 * F);
    q += 0.00020 * Math.cos(M - F);
    q += 0.00019 * Math.sin(M - F);
    q += 0.00013 * Math.sin(M + 2.0 * F - 2.0 * D);
    q -= 0.00010 * Math.cos(M - 3.0 * F);
    q = Math.toRadians(q);
    /* Obtencion de valores necesarios */
    double Eps = Angles.obliquity(t);
    double DeltaPsi = Angles.getNutationInLongitude(t);
    // lambda0 and beta0 combine the node, nutation and the physical terms. X and Y project them
    // through the obliquity Eps, and omega = atan2(X, Y) keeps the quadrant.
    double lambda0 = Omega + DeltaPsi + q / Math.sin(I);
    double beta0 = I + p;
    double X = Math.sin(beta0) * Math.sin(lambda0);
    double Y = Math.sin(beta0) * Math.cos(lambda0) * Math.cos(Eps) - Math.cos(beta0) * Math.sin(Eps);
    double omega = Math.atan2(X, Y);
    /* Angulo a partir de la ascension recta y de la libracion total en latitud */
    return Math.asin(Math.sqrt(X * X + Y * Y) * Math.cos(obj.getLongitude().radians - omega)
        / Math.cos(this.libration(t, MagnitudeType.TOTAL)[1].radians));
  }

  /**
   * Observer variant: uses coordinates seen from the given position, then applies the same
   * formula.
   */
  public double axisPositionAngleAt(double t, Position observer) throws Exception {
     SkyPosition target = this.getCoordinates(t, observer);
     return this.axisPositionAngle(t, target);
  }

  /**
   * throw null raises a NullPointerException. getBarycentricPosition and getHeliocentricPosition
   * call this method first, so they end the same way.
   */
  @Override
  protected Vector3 getGeocentricPosition(double t) {
    // Este cuerpo no proporciona vector de posicion: siempre falla
    throw null;
  }

  /**
   * Adds the Earth's heliocentric position from the Terra singleton to the geocentric vector.
   */
  @Override
  protected Vector3 getHeliocentricPosition(double t) throws Exception {
    Vector3 pos = this.getGeocentricPosition(t);
    pos.add(Terra.getInstance().getHeliocentricPosition(t));
    return pos;
  }
}
