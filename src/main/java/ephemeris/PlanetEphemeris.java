/*
 * Computes a planet's position from six trigonometric series per coordinate, loaded from a binary
 * class-path resource or handed in through the package-private setters. getHeliocentricPosition
 * sums the longitude and latitude series, applies a small frame correction and turns the result
 * into a J2000 vector scaled by radiusAt. getBarycentricPosition adds the Sun's barycentric
 * vector, and getGeocentricPosition subtracts Terra's. fitPolynomials samples the equatorial place
 * and geocentric distance around one instant and stores quadratic coefficients, which
 * polynomialPosition evaluates near that instant, so fitPolynomials must run first.
 * getEclipticLongitude combines heliocentric, geocentric and Terra distances into a per-body
 * formula in the angle at the planet between the Sun and Earth directions.
 */
package ephemeris;

import astro.Position;
import astro.SkyPosition;
import geometry.Vector3;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import utils.Angles;
import utils.AstroTypes;
import utils.Axis;

/**
 * This class describes the body of a planet and calculates its position
 * from periodic series terms.
 *
 */
public class PlanetEphemeris extends CelestialBody {
  /**
   * Quadratic coefficients in hours from baseTime, indexed by power; fitPolynomials fills entries
   * 0 to 2 and zeroes 3 and 4.
   */
  private final double[] lonPoly;
  private final double[] latPoly;
  private final double[] radPoly;
  /**
   * Centre instant of the last fitPolynomials call; zero until then.
   */
  private double baseTime;
  /**
   * Caps how many terms are summed in the series of powers 0 to 2; the default Integer.MAX_VALUE
   * keeps every term.
   */
  int primaryTermLimit;
  /**
   * The same cap for the series of powers 3 to 5.
   */
  int secondaryTermLimit;

  /**
   * Each group of three arrays is one series: term k adds amplitude times cos(phase + rate times
   * t), and the digit is the power of t that multiplies the series sum. The three arrays are
   * indexed together, so phase and rate must be at least as long as amplitude.
   */
  private double[] lonAmp0;
  private double[] lonPhase0;
  private double[] lonRate0;
  private double[] lonAmp1;
  private double[] lonPhase1;
  private double[] lonRate1;
  private double[] lonAmp2;
  private double[] lonPhase2;
  private double[] lonRate2;
  private double[] lonAmp3;
  private double[] lonPhase3;
  private double[] lonRate3;
  private double[] lonAmp4;
  private double[] lonPhase4;
  private double[] lonRate4;
  private double[] lonAmp5;
  private double[] lonPhase5;
  private double[] lonRate5;

  /**
   * Latitude series, laid out like the longitude ones.
   */
  private double[] latAmp0;
  private double[] latPhase0;
  private double[] latRate0;
  private double[] latAmp1;
  private double[] latPhase1;
  private double[] latRate1;
  private double[] latAmp2;
  private double[] latPhase2;
  private double[] latRate2;
  private double[] latAmp3;
  private double[] latPhase3;
  private double[] latRate3;
  private double[] latAmp4;
  private double[] latPhase4;
  private double[] latRate4;
  private double[] latAmp5;
  private double[] latPhase5;
  private double[] latRate5;

  /**
   * Radius series, same layout, summed by radiusAt.
   */
  private double[] radAmp0;
  private double[] radPhase0;
  private double[] radRate0;
  private double[] radAmp1;
  private double[] radPhase1;
  private double[] radRate1;
  private double[] radAmp2;
  private double[] radPhase2;
  private double[] radRate2;
  private double[] radAmp3;
  private double[] radPhase3;
  private double[] radRate3;
  private double[] radAmp4;
  private double[] radPhase4;
  private double[] radRate4;
  private double[] radAmp5;
  private double[] radPhase5;
  private double[] radRate5;

  /**
   * Leaves every series null, so getHeliocentricPosition and radiusAt fail until all three setters
   * have run.
   */
  public PlanetEphemeris() {
    lonPoly = new double[5];
    latPoly = new double[5];
    radPoly = new double[5];
    primaryTermLimit = Integer.MAX_VALUE;
    secondaryTermLimit = Integer.MAX_VALUE;
    lonAmp0 = null;
    lonPhase0 = null;
    lonRate0 = null;
    lonAmp1 = null;
    lonPhase1 = null;
    lonRate1 = null;
    lonAmp2 = null;
    lonPhase2 = null;
    lonRate2 = null;
    lonAmp3 = null;
    lonPhase3 = null;
    lonRate3 = null;
    lonAmp4 = null;
    lonPhase4 = null;
    lonRate4 = null;
    lonAmp5 = null;
    lonPhase5 = null;
    lonRate5 = null;
    latAmp0 = null;
    latPhase0 = null;
    latRate0 = null;
    latAmp1 = null;
    latPhase1 = null;
    latRate1 = null;
    latAmp2 = null;
    latPhase2 = null;
    latRate2 = null;
    latAmp3 = null;
    latPhase3 = null;
    latRate3 = null;
    latAmp4 = null;
    latPhase4 = null;
    latRate4 = null;
    latAmp5 = null;
    latPhase5 = null;
    latRate5 = null;
    radAmp0 = null;
    radPhase0 = null;
    radRate0 = null;
    radAmp1 = null;
    radPhase1 = null;
    radRate1 = null;
    radAmp2 = null;
    radPhase2 = null;
    radRate2 = null;
    radAmp3 = null;
    radPhase3 = null;
    radRate3 = null;
    radAmp4 = null;
    radPhase4 = null;
    radRate4 = null;
    radAmp5 = null;
    radPhase5 = null;
    radRate5 = null;
  }

  /**
   * A planet whose series are read from the class-path resource
   * resources/data/Vsop87/&lt;BODY&gt;_VSOP87D.bin (VSOP87D, made by tools/extract_vsop87d.js): 18 ints,
   * the term counts of L0..L5, B0..B5 and R0..R5, then amplitude, phase and rate of every term in
   * that order.
   */
  public PlanetEphemeris(AstroTypes.CelestialBody body) throws IOException {
    this();
    name = body.toString();
    initRadius();
    // getHeliocentricPosition gives J2000 equatorial vectors.
    referenceFrame = AstroTypes.EpochType.J2000;
    // DataInputStream reads big-endian ints and doubles, so the resource must be written in that
    // byte order.
    DataInputStream in = new DataInputStream(new BufferedInputStream(Thread.currentThread().getContextClassLoader()
      .getResourceAsStream("resources/data/Vsop87/" + body + "_VSOP87D.bin")));
    int[] counts = new int[18];
    for (int i = 0; i < 18; i++) {
      counts[i] = in.readInt();
    }
    // Series i fills t[3i], t[3i+1] and t[3i+2] with amplitude, phase and rate. Each term's three
    // doubles are read together, so series 7 (B1) lands in t[21..23].
    double[][] t = new double[54][];
    for (int i = 0; i < 18; i++) {
      t[3 * i] = new double[counts[i]];
      t[3 * i + 1] = new double[counts[i]];
      t[3 * i + 2] = new double[counts[i]];
      for (int k = 0; k < counts[i]; k++) {
        t[3 * i][k] = in.readDouble();
        t[3 * i + 1][k] = in.readDouble();
        t[3 * i + 2][k] = in.readDouble();
      }
    }
    in.close();
    // The 54 arrays go out in blocks of 18, matching each setter's amplitude, phase, rate order
    // for powers 0 to 5.
    setLongitudeTerms(t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], t[10], t[11], t[12], t[13],
      t[14], t[15], t[16], t[17]);
    setLatitudeTerms(t[18], t[19], t[20], t[21], t[22], t[23], t[24], t[25], t[26], t[27], t[28], t[29], t[30],
      t[31], t[32], t[33], t[34], t[35]);
    setRadiusTerms(t[36], t[37], t[38], t[39], t[40], t[41], t[42], t[43], t[44], t[45], t[46], t[47], t[48],
      t[49], t[50], t[51], t[52], t[53]);
  }

  /**
   * t is already hours from baseTime; radiusPolynomial instead takes the date and converts it
   * itself.
   */
  private double longitudePolynomial(double t) {
    double date = 0.0;

    for (int term = 0; term < 5; ++term) {
      date += (lonPoly[term] * Math.pow(t, term));
    }

    return date;
  }

  private double latitudePolynomial(double t) {
    double date = 0.0D;

    for (int term = 0; term < 5; ++term) {
      date += (latPoly[term] * Math.pow(t, term));
    }

    return date;
  }

  private double distanceAt(double t) throws Exception {
    // Geocentric distance of the body
    return getGeocentricPosition(t).length();
  }

  /**
   * Converts the Julian date to hours from baseTime, the same scale polynomialPosition uses for
   * longitude and latitude.
   */
  private double radiusPolynomial(double z) {
    double t = (z - baseTime) * 24.0D;
    double out = 0.0D;

    for (int i = 0; i < 5; ++i) {
      out += (radPoly[i] * Math.pow(t, i));
    }

    return out;
  }

  @Override
  protected Vector3 getBarycentricPosition(double z) throws Exception {
    Vector3 out = getHeliocentricPosition(z);
    out.add(Sun.getInstance().getBarycentricPosition(z));
    return out;
  }

  /**
   * Stores the arrays by reference, in amplitude, phase, rate order for powers 0 to 5.
   */
  void setLatitudeTerms(double[] a0, double[] a1, double[] a2, double[] a3, double[] a4,
                        double[] a5, double[] a6, double[] a7, double[] a8, double[] a9, double[] a10, double[] a11,
                        double[] a12, double[] a13, double[] a14, double[] a15, double[] a16, double[] a17) {
    latAmp0 = a0;
    latPhase0 = a1;
    latRate0 = a2;
    latAmp1 = a3;
    latPhase1 = a4;
    latRate1 = a5;
    latAmp2 = a6;
    latPhase2 = a7;
    latRate2 = a8;
    latAmp3 = a9;
    latPhase3 = a10;
    latRate3 = a11;
    latAmp4 = a12;
    latPhase4 = a13;
    latRate4 = a14;
    latAmp5 = a15;
    latPhase5 = a16;
    latRate5 = a17;
  }

  void setLongitudeTerms(double[] a0, double[] a1, double[] a2, double[] a3, double[] a4,
                         double[] a5, double[] a6, double[] a7, double[] a8, double[] a9, double[] a10, double[] a11,
                         double[] a12, double[] a13, double[] a14, double[] a15, double[] a16, double[] a17) {
    lonAmp0 = a0;
    lonPhase0 = a1;
    lonRate0 = a2;
    lonAmp1 = a3;
    lonPhase1 = a4;
    lonRate1 = a5;
    lonAmp2 = a6;
    lonPhase2 = a7;
    lonRate2 = a8;
    lonAmp3 = a9;
    lonPhase3 = a10;
    lonRate3 = a11;
    lonAmp4 = a12;
    lonPhase4 = a13;
    lonRate4 = a14;
    lonAmp5 = a15;
    lonPhase5 = a16;
    lonRate5 = a17;
  }

  @Override
  protected Vector3 getGeocentricPosition(double z) throws Exception {
    // Both barycentric vectors are taken at the same instant.
    Vector3 v = getBarycentricPosition(z);
    v.subtract(Terra.getInstance().getBarycentricPosition(z));
    return v;
  }

  void setRadiusTerms(double[] a0, double[] a1, double[] a2, double[] a3, double[] a4,
                      double[] a5, double[] a6, double[] a7, double[] a8, double[] a9, double[] a10, double[] a11,
                      double[] a12, double[] a13, double[] a14, double[] a15, double[] a16, double[] a17) {
    radAmp0 = a0;
    radPhase0 = a1;
    radRate0 = a2;
    radAmp1 = a3;
    radPhase1 = a4;
    radRate1 = a5;
    radAmp2 = a6;
    radPhase2 = a7;
    radRate2 = a8;
    radAmp3 = a9;
    radPhase3 = a10;
    radRate3 = a11;
    radAmp4 = a12;
    radPhase4 = a13;
    radRate4 = a14;
    radAmp5 = a15;
    radPhase5 = a16;
    radRate5 = a17;
  }

  @Override
  protected Vector3 getHeliocentricPosition(double z) {
    // Time in thousands of Julian years since J2000
    double t = (z - 2451545.0D) / 365250.0D;
    double sumLongitude = 0.0D;

    int k;
    // Sums S0 to S5 for longitude; the first three loops honour primaryTermLimit and the last
    // three honour secondaryTermLimit.
    for (k = 0; k < Math.min(lonAmp0.length, primaryTermLimit); ++k) {
      sumLongitude += (lonAmp0[k] * Math.cos(lonPhase0[k] + lonRate0[k] * t));
    }

    double sum2 = 0.0D;

    for (k = 0; k < Math.min(lonAmp1.length, primaryTermLimit); ++k) {
      sum2 += (lonAmp1[k] * Math.cos(lonPhase1[k] + lonRate1[k] * t));
    }

    double sum3 = 0.0D;

    for (k = 0; k < Math.min(lonAmp2.length, primaryTermLimit); ++k) {
      sum3 += (lonAmp2[k] * Math.cos(lonPhase2[k] + lonRate2[k] * t));
    }

    double sum4 = 0.0D;

    for (k = 0; k < Math.min(lonAmp3.length, secondaryTermLimit); ++k) {
      sum4 += (lonAmp3[k] * Math.cos(lonPhase3[k] + lonRate3[k] * t));
    }

    double sum5 = 0.0D;

    for (k = 0; k < Math.min(lonAmp4.length, secondaryTermLimit); ++k) {
      sum5 += (lonAmp4[k] * Math.cos(lonPhase4[k] + lonRate4[k] * t));
    }

    double sum6 = 0.0D;

    for (k = 0; k < Math.min(lonAmp5.length, secondaryTermLimit); ++k) {
      sum6 += (lonAmp5[k] * Math.cos(lonPhase5[k] + lonRate5[k] * t));
    }

    // Horner form of S0 + S1 t + S2 t² + S3 t³ + S4 t⁴ + S5 t⁵. For example, z = 2455197.5 gives t
    // = 0.01, so S5 is weighted by 1e-10.
    sumLongitude += (t * (sum2 + t * (sum3 + t * (sum4 + t * (sum5 + sum6 * t)))));
    double sumLatitude = 0.0D;

    for (k = 0; k < Math.min(latAmp0.length, primaryTermLimit); ++k) {
      sumLatitude += (latAmp0[k] * Math.cos(latPhase0[k] + latRate0[k] * t));
    }

    sum2 = 0.0D;

    for (k = 0; k < Math.min(latAmp1.length, primaryTermLimit); ++k) {
      sum2 += (latAmp1[k] * Math.cos(latPhase1[k] + latRate1[k] * t));
    }

    sum3 = 0.0D;

    for (k = 0; k < Math.min(latAmp2.length, primaryTermLimit); ++k) {
      sum3 += (latAmp2[k] * Math.cos(latPhase2[k] + latRate2[k] * t));
    }

    sum4 = 0.0D;

    for (k = 0; k < Math.min(latAmp3.length, secondaryTermLimit); ++k) {
      sum4 += (latAmp3[k] * Math.cos(latPhase3[k] + latRate3[k] * t));
    }

    sum5 = 0.0D;

    for (k = 0; k < Math.min(latAmp4.length, secondaryTermLimit); ++k) {
      sum5 += (latAmp4[k] * Math.cos(latPhase4[k] + latRate4[k] * t));
    }

    sum6 = 0.0D;

    for (k = 0; k < Math.min(latAmp5.length, secondaryTermLimit); ++k) {
      sum6 += (latAmp5[k] * Math.cos(latPhase5[k] + latRate5[k] * t));
    }

    sumLatitude += (t * (sum2 + t * (sum3 + t * (sum4 + t * (sum5 + sum6 * t)))));
    // From here t is ten times larger, counting centuries since 2451545.
    t = t * 10.0D;
    // Small frame correction of longitude and latitude, given in arcseconds
    double lonCorrected = sumLongitude - Math.toRadians(1.397D * t + 3.1E-4D * t * t);
    // gb must read the latitude before its own correction on the next line, so these two
    // statements must not be swapped.
    double gb = ((Math.cos(lonCorrected) + Math.sin(lonCorrected)) * 0.0391600D * Math.tan(sumLatitude) - 0.090330D)
      * 4.84813681109536E-6D;
    sumLatitude += (Math.cos(lonCorrected) - Math.sin(lonCorrected)) * 0.0391600D * 4.84813681109536E-6D;
    // IEEEremainder returns a value in [-π, π], so a negative result is lifted by 2π into [0, 2π);
    // for example, -0.5 becomes 5.7832.
    sumLongitude = Math.IEEEremainder(sumLongitude + gb, 6.283185307179586D);
    if (sumLongitude < 0.0D) {
      sumLongitude += 6.283185307179586D;
    }

    astro.CelestialBody e = astro.CelestialBody.offsetByAngle(new astro.CelestialBody(sumLongitude, sumLatitude), z);
    Vector3 glat = e.toVector();
    // Rotated from MEAN_DATE to J2000 before scaling, which matches the referenceFrame the
    // resource constructor sets.
    Angles.convertEpoch(glat, z, AstroTypes.EpochType.MEAN_DATE, AstroTypes.EpochType.J2000);
    // radiusAt receives the untouched z, not the rescaled t.
    double r = radiusAt(z);
    glat.scale(r);
    return glat;
  }

  public astro.CelestialBody polynomialPosition(double jdDate, Position obs) throws Exception {
    // Needs baseTime and the coefficients from an earlier fitPolynomials call.
    double t = (jdDate - baseTime) * 24.0D;
    double lon = longitudePolynomial(t);
    double lat = latitudePolynomial(t);
    astro.CelestialBody out = new astro.CelestialBody(Math.toRadians(lon), Math.toRadians(lat));
    double rad = radiusPolynomial(jdDate);
    return astro.CelestialBody.shiftForDate(out, rad, obs, jdDate);
  }

  @Override
  public double getEclipticLongitude(double z) throws Exception {
    // earthSunDistance holds this body's heliocentric distance, bD its geocentric distance and bS
    // Terra's heliocentric distance, all in UA.
    double earthSunDistance = this.distance(z, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);
    double bD = this.distance(z, AstroTypes.OriginCenter.GEOCENTER, AstroTypes.DistanceUnit.UA);
    double bS = Terra.getInstance().distance(z, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);

    // All three distances are computed before this check, even for the SUN.
    if (name.equals(AstroTypes.CelestialBody.SUN.toString())) {
      return -26.74D;
    }

    double linear;
    double ringTerm;
    double base;
    double cubic;
    double quadratic;

    // Each body matches either of two names. Its branch sets base and the coefficients of gamma to
    // powers 1 to 3, plus ringTerm.
    if (!name.equals(AstroTypes.CelestialBody.MERCURY.toString()) &&
      !name.equals(AstroTypes.CelestialBody.MERCURI_SIMPLE.toString())) {
      if (!name.equals(AstroTypes.CelestialBody.VENUS.toString()) &&
        !name.equals(AstroTypes.CelestialBody.VENUS_SIMPLE.toString())) {
        if (!name.equals(AstroTypes.CelestialBody.MARS.toString()) &&
          !name.equals(AstroTypes.CelestialBody.MART_SIMPLE.toString())) {
          if (!name.equals(AstroTypes.CelestialBody.JUPITER.toString()) &&
            !name.equals(AstroTypes.CelestialBody.JUPITER_SIMPLE.toString())) {
            if (name.equals(AstroTypes.CelestialBody.SATURN.toString()) ||
              name.equals(AstroTypes.CelestialBody.SATURN_SIMPLE.toString())) {
              // i counts Julian centuries since 2451545; u and sigma are angles in radians built
              // from it.
              double i = (z - 2451545.0D) / 36525.0D;
              double u = Math.toRadians(28.075216D - 0.012998D * i + 4.0E-6D * i * i);
              double sigma = Math.toRadians(1.394681D * i + 169.50847D + 4.12E-4D * i * i);
              // bD is replaced by the geocentric vector length. The light-time instant is z minus
              // that length times 1.4959787066E11 over light speed and 86400, in days.
              bD = this.getPositionFrom(z, AstroTypes.OriginCenter.GEOCENTER).length();
              double lightTime = z - 1.4959787066E11D * bD / 2.99792458E8D / 86400.0D;
              // The heliocentric distance re-read at the light-time instant also feeds the final
              // formula.
              earthSunDistance = this.distance(lightTime, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);
              Vector3 bE = this.getPositionFrom(z, AstroTypes.OriginCenter.GEOCENTER);
              // Both vectors get the same rotation, dateRotationMatrix(z) and then a turn about X
              // by obliquity(z), so their angles share one frame.
              Vector3 ecE = Angles.dateRotationMatrix(z).apply(bE).rotate(Axis.X, Angles.obliquity(z));
              Vector3 bSE = this.getHeliocentricPosition(lightTime);
              Vector3 eLT = Angles.dateRotationMatrix(z).apply(bSE).rotate(Axis.X, Angles.obliquity(z));
              // lm and bm are the longitude and latitude of the geocentric vector, lh and bh those
              // of the heliocentric one. atan over the planar length keeps each latitude within
              // [-π/2, π/2].
              double lm = Math.atan2(ecE.getY(), ecE.getX());
              double bm = Math.atan(ecE.getZ() / Math.sqrt(ecE.getX() * ecE.getX() + ecE.getY() * ecE.getY()));
              double lh = Math.atan2(eLT.getY(), eLT.getX());
              double bh = Math.atan(eLT.getZ() / Math.sqrt(eLT.getX() * eLT.getX() + eLT.getY() * eLT.getY()));
              double a4 = Math.sin(u) * Math.cos(bm);
              double sigma2 = lm - sigma;
              // The sine of an absolute angle, so never negative.
              double sinB = Math.sin(Math.abs(Math.asin(a4 * Math.sin(sigma2) - Math.cos(u) * Math.sin(bm))));
              double lp = Math.toRadians(Math.toDegrees(lh) - 0.01759D / earthSunDistance);
              double bp = Math.toRadians(Math.toDegrees(bh)
                - Math.cos(lh - Math.toRadians(i * 0.8771D + 113.6655D)) / earthSunDistance * 7.64E-4D);
              double sinU = Math.sin(u);
              double cosU = Math.cos(u);
              double lspp = Math.sin(bp);
              double bpp = Math.cos(bp);
              double sinBm = Math.sin(bm);
              double cosBm = Math.cos(bm);
              double kpp = lp - sigma;
              double ap = Math.sin(kpp);
              double bp4 = Math.cos(kpp);
              double lmr = Math.sin(sigma2);
              double bmp = Math.cos(sigma2);
              // Adds 0.044 per degree of the absolute difference of two atan2 angles, minus 2.6
              // sinB plus 1.25 sinB².
              ringTerm = Math.toDegrees(Math.abs(Math.atan2(lspp * sinU + cosU * bpp * ap, bpp * bp4)
                - Math.atan2(sinU * sinBm + cosU * cosBm * lmr, cosBm * bmp))) * 0.044D - 2.6D * sinB
                + 1.25D * sinB * sinB;
              linear = 0.0D;
              base = -8.88D;
            } else if (!name.equals(AstroTypes.CelestialBody.URANUS.toString()) &&
              !name.equals(AstroTypes.CelestialBody.URA_SIMPLE.toString())) {
              if (!name.equals(AstroTypes.CelestialBody.NEPTUNE.toString()) &&
                !name.equals(AstroTypes.CelestialBody.NEPTU_SIMPLE.toString())) {
                // Bodies matching no name, other than the SUN, get zero for every coefficient,
                // leaving only 5 log10 of the distance product.
                linear = 0.0D;
                ringTerm = 0.0D;
                base = 0.0D;
              } else {
                base = -6.87D;
                linear = 0.0D;
                ringTerm = 0.0D;
              }
            } else {
              base = -7.19D;
              linear = 0.0D;
              ringTerm = 0.0D;
            }
          } else {
            base = -9.4D;
            linear = 0.005D;
            ringTerm = 0.0D;
          }
        } else {
          base = -1.52D;
          linear = 0.016D;
          ringTerm = 0.0D;
        }
        // Every body outside the MERCURY and VENUS pairs gets no quadratic or cubic term.
        cubic = 0.0D;
        quadratic = 0.0D;
      } else {
        base = -4.4D;
        linear = 0.0009D;
        quadratic = 2.39E-4D;
        cubic = -6.5E-7D;
        ringTerm = 0.0D;
      }
    } else {
      // Example with r = 0.4, Δ = 1.0 and gamma = 90: -0.42 - 1.990 + 3.42 - 2.211 + 1.458 gives
      // about 0.257.
      base = -0.42D;
      linear = 0.038D;
      quadratic = -2.73E-4D;
      cubic = 2.0E-6D;
      ringTerm = 0.0D;
    }

    // The law of cosines on the body's heliocentric, geocentric and Terra's distances gives the
    // cosine of the angle at the body between the Sun and Earth directions. If rounding pushes it
    // past ±1, acos returns NaN, and so does the result.
    double bOpp = (earthSunDistance * earthSunDistance + bD * bD - bS * bS) / (2.0D * earthSunDistance * bD);
    double gamma = Math.toDegrees(Math.acos(bOpp));
    return base + Math.log10(earthSunDistance * bD) * 5.0D + linear * gamma + quadratic * gamma * gamma
      + cubic * gamma * gamma * gamma + ringTerm;
  }

  double radiusAt(double z) {
    // t counts Julian millennia since 2451545, as in getHeliocentricPosition. The six sums use the
    // same term limits and are combined in the same Horner form.
    double t = (z - 2451545.0D) / 365250.0D;
    double sum0 = 0.0D;

    int i;
    for (i = 0; i < Math.min(radAmp0.length, primaryTermLimit); ++i) {
      sum0 += (radAmp0[i] * Math.cos(radPhase0[i] + radRate0[i] * t));
    }

    double sum1 = 0.0D;

    for (i = 0; i < Math.min(radAmp1.length, primaryTermLimit); ++i) {
      sum1 += (radAmp1[i] * Math.cos(radPhase1[i] + radRate1[i] * t));
    }

    double sum2 = 0.0D;

    for (i = 0; i < Math.min(radAmp2.length, primaryTermLimit); ++i) {
      sum2 += (radAmp2[i] * Math.cos(radPhase2[i] + radRate2[i] * t));
    }

    double sum3 = 0.0D;

    for (i = 0; i < Math.min(radAmp3.length, secondaryTermLimit); ++i) {
      sum3 += (radAmp3[i] * Math.cos(radPhase3[i] + radRate3[i] * t));
    }

    double sum4 = 0.0D;

    for (i = 0; i < Math.min(radAmp4.length, secondaryTermLimit); ++i) {
      sum4 += (radAmp4[i] * Math.cos(radPhase4[i] + radRate4[i] * t));
    }

    double sum5 = 0.0D;

    for (i = 0; i < Math.min(radAmp5.length, secondaryTermLimit); ++i) {
      sum5 += (radAmp5[i] * Math.cos(radPhase5[i] + radRate5[i] * t));
    }

    return sum0 + t * (sum1 + t * (sum2 + t * (sum3 + t * (sum4 + sum5 * t))));
  }

  /**
   * Fit polynomials to a time series of equatorial coordinates calculated over a short interval.
   * @param z Центральный момент набора значений
   * @throws Exception когда возникает проблема с операциями с эфемеридными данными
   */
  public void fitPolynomials(double z) throws Exception {
    baseTime = z;
    double[] lon = new double[5];
    double[] lat = new double[5];
    double[] rad = new double[5];

    // Samples at z - 2 h, z and z + 2 h into indices 0, 1 and 2.
    for (int i = -1; i < 2; ++i) {
      double t = z + (2.0D * i / 24.0D);
      SkyPosition e = getEquatorialCoordinates(t);
      // IEEEremainder puts the longitude in [-180, 180].
      lon[i + 1] = Math.IEEEremainder(e.getLongitude().degrees, 360.0D);
      lat[i + 1] = e.getLatitude().degrees;
      rad[i + 1] = distanceAt(t);
    }

    // Unwraps the later samples against the first. With 179.5 and -179.9 the gap exceeds 180 and
    // lon[0] is larger, so -179.9 becomes 180.1.
    for (int j = 1; j < 3; ++j) {
      if (Math.abs(lon[0] - lon[j]) > 180.0D) {
        if (lon[0] > lon[j]) {
          lon[j] += 360.0D;
        } else {
          lon[j] -= 360.0D;
        }
      }
    }

    // With samples f(-2), f(0), f(2) in hours, f(t) = a + b t + c t² gives b = (f(2) - f(-2))/4
    // and c = (f(-2) + f(2) - 2 f(0))/8, hence the 0.25 and 0.125 factors.
    lonPoly[0] = lon[1];
    lonPoly[1] = (lon[2] - lon[0]) * 0.25D;
    lonPoly[2] = (lon[0] + lon[2] - 2.0D * lon[1]) * 0.125D;
    lonPoly[3] = 0.0D;
    lonPoly[4] = 0.0D;
    latPoly[0] = lat[1];
    latPoly[1] = (lat[2] - lat[0]) * 0.25D;
    latPoly[2] = (lat[0] + lat[2] - 2.0D * lat[1]) * 0.125D;
    latPoly[3] = 0.0D;
    latPoly[4] = 0.0D;
    // The radius uses the same fit, with no wrap check.
    radPoly[0] = rad[1];
    radPoly[1] = (rad[2] - rad[0]) * 0.25D;
    radPoly[2] = (rad[0] + rad[2] - 2.0D * rad[1]) * 0.125D;
    radPoly[3] = 0.0D;
    radPoly[4] = 0.0D;
  }
}
