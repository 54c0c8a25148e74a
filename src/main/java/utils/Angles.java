/*
 * Supplies the rotations and corrections that move positions between the J2000 frame and the true
 * equator of date, plus time shifts between TT and UT through DeltaT. Nutation and true obliquity
 * each keep one cached result in static fields keyed by the Julian day. Repeated calls for the
 * same instant reuse the series, while a call at another instant overwrites it; precessionFor and
 * the matrix builders recompute on every call. convertEpoch chains these pieces through the mean
 * equator of date, undoing or applying precession and nutation as needed.
 */
package utils;

import astro.Position;
import astro.SkyPosition;
import geometry.Matrix3;
import geometry.Vector3;

/**
 * Earth orientation and time-scale helpers: obliquity (IAU 1976), nutation (IAU 1980, main
 * terms), equatorial precession (IAU 1976), refraction (Saemundsson), and the ΔT shifts between
 * dynamical time (TT) and universal time (UT). Angles are in radians unless a name says degrees.
 */
public class Angles {
  public static boolean useDegrees;

  /**
   * π/648000 turns arcseconds into radians, since 180° is 648000 arcseconds.
   */
  private static final double ARCSEC = Math.PI / 648000.0;
  /**
   * NaN never equals any day, so the first call to nutation or obliquity always computes.
   */
  private static double nutationJd = Double.NaN, obliquityJd = Double.NaN;
  private static double[] nutation;
  private static double obliquity;

  private static double centuries(double jd) {
    // Julian centuries from J2000.0: jd 2451545.0 gives 0, and 2488070.0, one century later, gives
    // 1.
    return (jd - 2451545.0) / 36525.0;
  }

  /** Precession is computed at each call: nothing is kept for the event's epoch. */
  public static void updateEpoch(double jd) {
  }

  /**
   * Fills the nutation cache for jd, so later calls at that instant reuse it.
   */
  public static void updateNutation(double jd) {
    nutation(jd);
  }

  /**
   * Likewise fills the obliquity cache, and through it the nutation cache.
   */
  public static void updateObliquity(double jd) {
    obliquity(jd);
  }

  /** Mean obliquity of the ecliptic (IAU 1976). */
  public static double meanObliquity(double jd) {
    double t = centuries(jd);
    // Arcsecond polynomial in t; at t = 0 it gives 84381.448″ = 23.4393°, about 0.40909 rad.
    return (84381.448 - t * (46.8150 + t * (0.00059 - t * 0.001813))) * ARCSEC;
  }

  /** True obliquity of the ecliptic: mean plus nutation in obliquity. */
  public static double obliquity(double jd) {
    if (jd != obliquityJd) {
      // Uses the nutation cache, so the value equals element 2 of nutation(jd).
      obliquity = meanObliquity(jd) + nutation(jd)[1];
      obliquityJd = jd;
    }
    return obliquity;
  }

  /** Obliquity at a UT instant: the UT day is first turned into TT. */
  public static double obliquityUniversal(double jd) {
    // ΔT is looked up at the UT day itself and added in days (seconds / 86400) to reach TT.
    return obliquity(jd + DeltaT.getInstance().valueFor(jd) / 86400.0);
  }

  /** {Δψ, Δε, true obliquity}: nutation in longitude and obliquity (IAU 1980, terms > 0.1"). */
  public static double[] nutation(double jd) {
    if (jd != nutationJd) {
      // Fundamental arguments in degrees, turned to radians; each series term below is a sine (Δψ)
      // or cosine (Δε) of a combination of them.
      double t = centuries(jd);
      double d = Math.toRadians(297.85036 + 445267.111480 * t - 0.0019142 * t * t);
      double m = Math.toRadians(357.52772 + 35999.050340 * t);
      double mm = Math.toRadians(134.96298 + 477198.867398 * t + 0.0086972 * t * t);
      double f = Math.toRadians(93.27191 + 483202.017538 * t - 0.0036825 * t * t);
      double om = Math.toRadians(125.04452 - 1934.136261 * t + 0.0020708 * t * t);
      double dpsi = (-171996 - 174.2 * t) * Math.sin(om) + (-13187 - 1.6 * t) * Math.sin(2 * (f - d + om))
          - 2274 * Math.sin(2 * (f + om)) + 2062 * Math.sin(2 * om) + (1426 - 3.4 * t) * Math.sin(m)
          + 712 * Math.sin(mm) - 517 * Math.sin(2 * (f - d + om) + m) - 386 * Math.sin(2 * f + om)
          - 301 * Math.sin(mm + 2 * (f + om)) + 217 * Math.sin(2 * (f - d + om) - m)
          - 158 * Math.sin(mm - 2 * d) + 129 * Math.sin(2 * (f - d) + om) + 123 * Math.sin(2 * (f + om) - mm);
      double deps = (92025 + 8.9 * t) * Math.cos(om) + (5736 - 3.1 * t) * Math.cos(2 * (f - d + om))
          + 977 * Math.cos(2 * (f + om)) - 895 * Math.cos(2 * om) + 54 * Math.cos(m) - 7 * Math.cos(mm)
          + 224 * Math.cos(2 * (f - d + om) + m) + 200 * Math.cos(2 * f + om) + 129 * Math.cos(mm + 2 * (f + om))
          - 95 * Math.cos(2 * (f - d + om) - m) - 70 * Math.cos(2 * (f - d) + om) - 53 * Math.cos(2 * (f + om) - mm);
      // The series coefficients are in units of 0.0001″, hence the 1e-4 scale; the leading −171996
      // term alone reaches about 17.2″.
      dpsi *= 1e-4 * ARCSEC;
      deps *= 1e-4 * ARCSEC;
      // Element 2 is the true obliquity. Callers get this same cached array, so writing into it
      // would change what later calls at this jd return.
      nutation = new double[] { dpsi, deps, meanObliquity(jd) + deps };
      nutationJd = jd;
    }
    return nutation;
  }

  public static double getNutationInLongitude(double jd) {
    return nutation(jd)[0];
  }

  /** Equation of the equinoxes Δψ·cos ε, from the result of {@link #nutation(double)}. */
  public static double equationOfEquinoxes(double[] nutation) {
    // Reads the true obliquity from element 2; the result is in radians like Δψ.
    return nutation[0] * Math.cos(nutation[2]);
  }

  /** Equatorial precession J2000 → mean equator and equinox of date (IAU 1976). */
  public static Matrix3 precessionFor(double jd) {
    double t = centuries(jd);
    // All three angles are zero at J2000, so at t = 0 the matrix below is the identity.
    double zeta = (2306.2181 + (0.30188 + 0.017998 * t) * t) * t * ARCSEC;
    double z = (2306.2181 + (1.09468 + 0.018203 * t) * t) * t * ARCSEC;
    double theta = (2004.3109 - (0.42665 + 0.041833 * t) * t) * t * ARCSEC;
    double cz = Math.cos(zeta), sz = Math.sin(zeta), c = Math.cos(z), s = Math.sin(z);
    double ct = Math.cos(theta), st = Math.sin(theta);
    return new Matrix3(new double[][] { { cz * c * ct - sz * s, -sz * c * ct - cz * s, -c * st },
        { cz * s * ct + sz * c, -sz * s * ct + cz * c, -s * st }, { cz * st, -sz * st, ct } });
  }

  /** Nutation: mean equator and equinox of date → true equator and equinox of date. */
  public static Matrix3 nutationFor(double jd) {
    double[] n = nutation(jd);
    double e0 = meanObliquity(jd);
    // Applied right to left: about X by minus the mean obliquity, about Z by Δψ, then about X by
    // the true obliquity.
    Matrix3 r = rotationMatrix(utils.Axis.X, n[2]).times(rotationMatrix(utils.Axis.Z, n[0]));
    return r.times(rotationMatrix(utils.Axis.X, -e0));
  }

  /**
   * Ecliptic of J2000 → ecliptic and equinox of date, nutation in longitude included; turning the
   * result about X by {@link #obliquity(double)} gives the true equator of date.
   */
  public static Matrix3 dateRotationMatrix(double jd) {
    Matrix3 r = rotationMatrix(utils.Axis.Z, nutation(jd)[0]).times(rotationMatrix(utils.Axis.X, -meanObliquity(jd)));
    // Right to left: the J2000 ecliptic goes to the J2000 equator by the J2000 obliquity,
    // precesses to the mean equator of date, goes back to the mean ecliptic of date, then turns by
    // Δψ about Z.
    return r.times(precessionFor(jd)).times(rotationMatrix(utils.Axis.X, meanObliquity(2451545.0)));
  }

  /** The matrix of {@link Vector3#rotate(Axis, double)}. */
  private static Matrix3 rotationMatrix(utils.Axis axis, double angle) {
    Vector3 x = new Vector3(1, 0, 0).rotate(axis, angle), y = new Vector3(0, 1, 0).rotate(axis, angle);
    // For a rotation the image of the Z axis is x × y, so only two basis vectors need rotating.
    Matrix3 r = new Matrix3(x, y, x.cross(y));
    r.transpose();
    return r;
  }

  /** VSOP87 ecliptic of J2000 → equator of J2000 (FK5). */
  public static Vector3 convert(Vector3 v) {
    return v.rotate(utils.Axis.X, meanObliquity(2451545.0));
  }

  /** Changes the equatorial vector v, at jd, from one reference frame to another. */
  public static void convertEpoch(Vector3 v, double jd, AstroTypes.EpochType from, AstroTypes.EpochType to) {
    // Same frame: v is left untouched.
    if (from == to) return;
    Vector3 r = v;
    if (from == AstroTypes.EpochType.TRUE_DATE) {
      Matrix3 n = nutationFor(jd);
      // A rotation's inverse is its transpose, so this undoes nutation and leaves the mean equator
      // of date; the J2000 case instead precesses forward to that same intermediate frame.
      n.transpose();
      r = n.apply(r);
    }
    if (from == AstroTypes.EpochType.J2000) r = precessionFor(jd).apply(r);
    if (to == AstroTypes.EpochType.J2000) {
      Matrix3 p = precessionFor(jd);
      p.transpose();
      r = p.apply(r);
    }
    if (to == AstroTypes.EpochType.TRUE_DATE) r = nutationFor(jd).apply(r);
    // Writes the result back into v in place; the caller's vector is the output.
    v.scale(0).add(r);
  }

  /** Apparent altitude (degrees) of a body at true altitude alt (degrees), Saemundsson's formula. */
  public static double refract(double alt, double pressure, double temperature) {
    // The correction is in arcminutes at 1010 mbar and 10 °C; alt 0 gives 1.02 / tan(2.0157°) ≈
    // 29′, so about 0.48° is added.
    double r = 1.02 / Math.tan(Math.toRadians(alt + 10.3 / (alt + 5.11)));
    // Scaled up linearly with pressure in mbar and down with absolute temperature (°C + 273).
    return alt + r / 60.0 * pressure / 1010.0 * 283.0 / (273.0 + temperature);
  }

  /** A TT instant shifted to UT with the given ΔT in seconds. */
  public static double julianDayWithOffset(double jd, double deltaT) {
    // Seconds become days: ΔT 69.5 s moves the instant back by 0.000804 day.
    return jd - deltaT / 86400.0;
  }

  /** A TT instant shifted to UT with the current ΔT of {@link DeltaT}. */
  public static double toUniversalTime(double jd) {
    return julianDayWithOffset(jd, DeltaT.getInstance().valueFor(jd));
  }

  /** A TT date shifted to UT with the current ΔT of {@link DeltaT}. */
  public static JulianDate toUniversalTime(JulianDate date) {
    return new JulianDate(toUniversalTime(date.getJulianDay()));
  }

  /** A TT date shifted to UT with the given ΔT in seconds. */
  public static JulianDate offsetDate(JulianDate date, double deltaT) {
    return new JulianDate(julianDayWithOffset(date.getJulianDay(), deltaT));
  }

  /** East longitude (degrees) of an ephemeris (ΔT = 0) position, for the Earth turned by ΔT. */
  public static double correctLongitude(double longitude, double deltaT) {
    // ΔT seconds of time become degrees at 15° per hour, scaled by 1.002738. IEEEremainder keeps
    // the result in [−180, 180]: 179.9 plus ΔT 69.5 s (+0.2904°) gives −179.81.
    return Math.IEEEremainder(longitude + 1.002738 * deltaT * 15.0 / 3600.0, 360.0);
  }

  /** The angle in degrees brought into [0, 360). */
  public static double normalizeDegrees(double degrees) {
    double d = degrees % 360.0;
    // Java's % keeps the dividend's sign: −30 % 360 is −30, which becomes 330; 720 gives 0.
    return d < 0 ? d + 360.0 : d;
  }

  /** Parallactic angle of a body (RA in longitude) seen from the observer at the TT instant jd. */
  public static double parallacticAngle(SkyPosition body, Position observer, double jd) throws Exception {
    // Local hour angle: sidereal time at the UT instant, plus the observer's east longitude, minus
    // the right ascension, all in radians.
    double h = SolarCalc.apparentSiderealTime(toUniversalTime(jd)).radians + observer.getLongitude().radians
        - body.getLongitude().radians;
    double lat = observer.getLatitude().radians, dec = body.getLatitude().radians;
    // atan2 keeps the quadrant; at hour angle 0 the sine is 0, so the angle is 0 or π depending on
    // the sign of the denominator.
    return Math.atan2(Math.sin(h), Math.tan(lat) * Math.cos(dec) - Math.sin(dec) * Math.cos(h));
  }

  /** A minor-body number as written before its name, e.g. "433" gives "(433)". */
  public static String formatDesignation(String number) {
    // Only strings made wholly of digits are wrapped; anything with letters or spaces comes back
    // unchanged.
    return number.matches("\\d+") ? "(" + number + ")" : number;
  }
}
