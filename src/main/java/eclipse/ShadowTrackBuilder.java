/*
 * Builds lists of map points, each [longitude, latitude] in degrees, for the lines of a solar
 * eclipse: the central line, the limit lines sampled once a minute, and curves sorted by azimuth
 * around a given point. The constructor copies deltaT, a base value and an epoch from the
 * ephemeris into static fields, and the minute-based builders turn a minute index into a day as
 * baseDay + minutes/1440. The point solvers solveLimitPoint and positionAt, and the loop in
 * buildEventTrack, iterate on the ephemeris polynomials and convert the result to a longitude in
 * (-180, 180] and a latitude clamped to ±angleLimit. The segment builders put the endpoints
 * reported by SolarEclipse before and after the sampled points, and they return null when the
 * start time is below 1.0. Most public methods cast orbit to SolarEclipse, so the ephemeris passed
 * in must be one.
 */
package eclipse;

import astro.Position;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import utils.AstroTypes.RiseSetPhase;
import utils.GeoConstants;

// Classe utilitàtia per calcular dades relacionades amb les línies que limiten les bandes

public class ShadowTrackBuilder {
  private static final double eccentricitySquared = GeoConstants.ECCENTRICITY * GeoConstants.ECCENTRICITY;
  /**
   * Used as tan(latitude) = tan(asin(...)) / sqrt(1 - e²) wherever a sine from the unit-sphere
   * vector is turned into the returned latitude.
   */
  private static final double oneMinusEccentricityRoot = Math.sqrt(1 - eccentricitySquared);
  /**
   * Works out to about 85.051°. Latitudes are clamped with signum(lat) * min(angleLimit, |lat|),
   * so 87.2 becomes 85.051 and -87.2 becomes -85.051.
   */
  public static final double angleLimit = (2 * Math.atan(Math.pow(Math.E, Math.PI)) - Math.PI / 2) * (180 / Math.PI); // latitud màxima de la projecció de Mercator
  private static final ArrayList<double[]> cacheA = new ArrayList<double[]>();
  private static final ArrayList<double[]> cacheB = new ArrayList<double[]>();
  private static final ArrayList<double[]> cacheC = new ArrayList<double[]>();
  private static final ArrayList<double[]> cacheD = new ArrayList<double[]>();
  public static ArrayList<double[]> outputA = new ArrayList<double[]>();
  public static ArrayList<double[]> outputB = new ArrayList<double[]>();
  /**
   * These three values are static, so they hold whatever the most recently built instance set, for
   * every instance.
   */
  private static double timeOffset = 0;
  private static double startValue = 0;
  /**
   * Epoch day that minute indices are counted from, e.g. index 90 is baseDay + 90/1440 = baseDay +
   * 0.0625.
   */
  private static double baseDay = 0;
  private BaseEphemeris orbit = null;
  private SatelliteTrack observer = null;

  // Pren els valors inicials dels polinomis de l'efemèride
  public ShadowTrackBuilder(BaseEphemeris orbit) {
    this.orbit = orbit;
    // Assigning the static fields here means a second builder on another ephemeris changes the
    // time base that the first one's methods use.
    timeOffset = this.orbit.deltaT;
    startValue = this.orbit.polynomials[0].getBaseValue();
    baseDay = this.orbit.polynomials[0].getEpoch();
  }

  // Resoldre l'àngul del llindar de penombra o umbra corresponent a cada punt del llindar
  private double solveAngle(double day, double scaledRho, byte minimum, byte mode) { // mode: -1 o 1
    double value = minimum == 0 ? orbit.evaluatePoly6(day) : orbit.evaluatePoly7(day); // valors diferents segons el llindar (0 o 1)
    double h = Math.sqrt(value * value + 1);
    // Starting functionZero at π/2 while vertex is 0 makes the loop run at least once.
    double functionZero = Math.PI / 2;
    double vertex = 0;
    double secant = 0;

    while (Math.abs(vertex - functionZero) > 1E-12) { // càlcul iteratiu fins que l'angle convergeix
      functionZero = vertex;
      double tan = (orbit.computeVelocityY(day, minimum) - Math.toRadians(orbit.derivativePoly2(day)) * scaledRho * h * h - orbit.computeVelocityX(day, minimum) * secant)
            / (orbit.computeVelocityZ(day, minimum) - Math.toRadians(orbit.derivativePoly5(day)) * scaledRho * h * h * Math.cos(Math.toRadians(orbit.evaluatePoly2(day))));
      // q is mode·cos, so the sign of mode picks the half-plane: for tan = 1, mode 1 gives
      // atan2(0.707, 0.707) = π/4, and mode -1 gives atan2(-0.707, -0.707) = -3π/4, returned as
      // 5π/4.
      double q = mode * 1.0 / Math.sqrt(tan * tan + 1);
      vertex = Math.atan2(tan * q, q); // y,x
      secant = 1.0 / q;
    }

    return (vertex < 0 ? vertex + 2 * Math.PI : vertex);
  }

  // càlcul de l'àzimut d'un punt respecte un punt d'origen
  private double azimuthOffset(double[] point, double[] origin, double refAzimuth) {
    double coslong = Math.cos(Math.toRadians((point[0] - origin[0]))); // longitud (+ est, - oest)
    double sinlong = Math.sin(Math.toRadians((point[0] - origin[0])));
    double coslat = Math.cos(Math.toRadians(origin[1])); // latitud (+ nord, - sud)
    double coslocallat = Math.cos(Math.toRadians(point[1]));
    double sinlat = Math.sin(Math.toRadians(origin[1]));
    // Bearing formula atan2(sinΔλ·cosφ2, cosφ1·sinφ2 − sinφ1·cosφ2·cosΔλ) with Δλ = point −
    // origin. The atan2(sin, cos) on the next line wraps the difference to (-180, 180].
    double a = Math.atan2(sinlong * coslocallat, (coslat * Math.sin(Math.toRadians(point[1])) - sinlat * coslocallat * coslong)) - Math.toRadians(refAzimuth);
    double angle = Math.toDegrees(Math.atan2(Math.sin(a), Math.cos(a)));

    if (angle < 0.0) {
      angle += 360.0;
    }

    // Example: a raw bearing of 350 becomes -10 and so sorts ahead of 0, while 340 stays 340.
    if (angle > 340.0) {
      angle -= 360.0;
    }

    return angle;
  }

  // Genera les dades per un llindar
  private ArrayList<double[]> sampleTrack(byte seed, byte precision, double beginTime, double finalTime) {
    double[] point = null;
    double day;
    ArrayList<double[]> values = new ArrayList<double[]>();
    byte marker = 0;
    byte markerB = 0;

    for (double index = beginTime; index < finalTime; index += 1) { // calcular punts per cada minut
      day = baseDay + index / 60 / 24;

      if ((seed == 1) && (orbit.label.equals("A/TS"))) { // SOLARECLIPSE
        // The window is (index − 1, index] clamped to the range, so at the first minute extJD
        // equals day and nothing is added. At index 100 the window is minutes 99 to 100.
        double extreme = Math.min(finalTime, Math.max(beginTime, index - 1));
        double extJD = baseDay + extreme / 60 / 24;

        if ((extJD < ((SolarEclipse)orbit).umbraContactTime(0)) && (day > ((SolarEclipse)orbit).umbraContactTime(0)) && (marker == 0)) {
          double value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(0)));
          // The latitude is moved by -0.00001·precision degrees, so precision -1 raises it by
          // 1e-5° and precision 1 lowers it.
          double[] item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(0), value - 0.00001 * precision};
          values.add(item);
          // The marker keeps this point from being added again in a later window.
          marker = 1; // només s'afegeix una vegada
        }

        if ((extJD < ((SolarEclipse)orbit).umbraContactTime(1)) && (day > ((SolarEclipse)orbit).umbraContactTime(1)) && (markerB == 0)) {
          double value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(1)));
          double[] item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(1), value - 0.00001 * precision};
          values.add(item);
          markerB = 1; // només s'afegeix una vegada
        }
      }

      point = solveLimitPoint(day, seed, precision);

      if (point != null) {
        double[] item = new double[] {point[0], point[1]};
        values.add(item);
      }

    }

    // Adds contact 1 if it comes before centralLineTime(1) and no minute window caught it; here
    // the latitude is nudged but not clamped.
    if ((seed == 1) && (orbit.label.equals("A/TS")) && (((SolarEclipse)orbit).umbraContactTime(1) < ((SolarEclipse)orbit).centralLineTime(1)) && (markerB == 0)) {
      double value = ((SolarEclipse)orbit).umbraContactLatitude(1);
      double[] item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(1), value - 0.00001 * precision};
      values.add(item);
    }

    if ((seed == 1) && (orbit.label.equals("A/TS"))) { // SOLARECLIPSE
      // finJD is one minute before finalTime; a contact after it is appended at the end with no
      // nudge.
      double finJD = baseDay + (finalTime - 1) / 60 / 24;

      if (((SolarEclipse)orbit).umbraContactTime(1) > finJD) {
        double value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(1)));
        double[] item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(1), value};
        values.add(item);
      }

    }

    return values;
  }

  /**
   * Parameters arrive in the order X, Z, Y. The longitude is atan2(Y, X·cos g − Z·sin g) in
   * degrees minus poly5, where g is toGeocentricLatitude(day). The latitude comes from asin(Z·cos
   * g + X·sin g) corrected for the ellipsoid.
   */
  private double[] computeRaDec(double X, double Z, double Y, double day) { // longitud, latitud
    double asc = Math.atan2(Y, -Z * Math.sin(orbit.toGeocentricLatitude(day)) + Math.cos(orbit.toGeocentricLatitude(day)) * X);
    double Ydec = Math.toDegrees(Math.atan(Math.tan(Math.asin(Z * Math.cos(orbit.toGeocentricLatitude(day)) + X * Math.sin(orbit.toGeocentricLatitude(day)))) / oneMinusEccentricityRoot));
    double Xasc = -(orbit.evaluatePoly5(day) - Math.toDegrees(asc));

    // Brings the longitude into (-180, 180]: 190 becomes -170 and -180 becomes 180.
    while (Xasc > 180) {
      Xasc -= 360;
    }

    while (Xasc <= -180) {
      Xasc += 360;
    }

    return new double[]{Xasc, Ydec};
  }

  /**
   * Takes the line presence and deltaT from the ephemeris argument but solves points with this
   * builder's orbit, so the two should describe the same eclipse.
   */
  public double minDistanceToHorizon(double day, Position point, SolarEclipse ephemeris) { // distància mínima del punt als dos llindars en l'instant donat
    // 999999.9 is returned when neither limit line is present or has a point at that instant.
    double aPl = 999999.9, bPl = 999999.9;

    if (ephemeris.negativeLimitLine != null) {
      // minimum 1 selects the poly4/poly7 limit. mode -1 is for the negative line, though
      // solveLimitPoint may swap the mode inside the umbra contact window.
      double[] values = solveLimitPoint(day, (byte)1, (byte) -1);
      // deltaT is treated as seconds and turned into degrees of longitude, so 60 shifts the
      // point by 0.25°.
      if (values != null) aPl = point.distanceTo(new Position(Math.toRadians(values[0] + ephemeris.deltaT / 86400.0 * 360.0), Math.toRadians(values[1])));
    }

    if (ephemeris.positiveLimitLine != null) {
      double[] values = solveLimitPoint(day, (byte)1, (byte)1);
      if (values != null) bPl = point.distanceTo(new Position(Math.toRadians(values[0] + ephemeris.deltaT / 86400.0 * 360.0), Math.toRadians(values[1])));
    }

    // If only one line gives a point, its distance wins over the other's 999999.9.
    return Math.min(aPl, bPl);
  }

  // Generar el centre de l'ombra (tan sols per l'eclipsi total o anular: A/TS)
  public ArrayList<double[]> buildTrack() {
    ArrayList<double[]> values = new ArrayList<double[]>();
    double firstJD = ((SolarEclipse)orbit).centralLineTime(0);

    // A start time below 1.0 is taken to mean there is no central line.
    if (firstJD < 1.0) {
      return null;
    }

    double secondJD = ((SolarEclipse)orbit).centralLineTime(1);
    // Julian days become minutes since baseDay, e.g. firstJD = baseDay + 0.5 gives startMJD = 720.
    double startMJD = (firstJD - baseDay) * 60 * 24;
    double finalMJD = (secondJD - baseDay) * 60 * 24;
    double value = Math.signum(((SolarEclipse)orbit).centralLineLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).centralLineLatitude(0)));
    double[] item = new double[] {((SolarEclipse)orbit).centralLineLongitude(0), value};
    values.add(item);

    for (double index = startMJD; index < finalMJD; index = index + 1) { // calcular punts per cada minut
      double day = baseDay + index / 60 / 24;
      double[] point = positionAt(day); // coord definitiva longitud

      if (orbit.label.equals("A/TS")) {
        double extreme = Math.min(finalMJD, Math.max(startMJD, index - 1));
        double extJD = baseDay + extreme / 60 / 24;

        // The windows (index − 1, index) do not overlap, so each contact is added at most once,
        // always before that minute's own point.
        if ((((SolarEclipse)orbit).umbraContactTime(0) > extJD) && (((SolarEclipse)orbit).umbraContactTime(0) < day)) {
          value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(0)));
          item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(0), value};
          values.add(item);
        }

        if ((((SolarEclipse)orbit).umbraContactTime(1) > extJD) && (((SolarEclipse)orbit).umbraContactTime(1) < day)) {
          value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(1)));
          item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(1), value};
          values.add(item);
        }

      }

      // positionAt returns null when the point falls outside the unit disk, so those minutes leave
      // a gap rather than an entry.
      if (point != null) {
        item = new double[] {point[0], point[1]};
        values.add(item);
      }
    }

    if (orbit.label.equals("A/TS")) {
      double finJD = baseDay + (finalMJD - 1) / 60 / 24;

      // A contact that falls after the last sampled minute but before the end time is appended
      // just before the closing point.
      if ((((SolarEclipse)orbit).umbraContactTime(1) > finJD) && (((SolarEclipse)orbit).umbraContactTime(1) < secondJD)) {
        value = Math.signum(((SolarEclipse)orbit).umbraContactLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraContactLatitude(1)));
        item = new double[] {((SolarEclipse)orbit).umbraContactLongitude(1), value};
        values.add(item);
      }

    }

    value = Math.signum(((SolarEclipse)orbit).centralLineLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).centralLineLatitude(1)));
    item = new double[] {((SolarEclipse)orbit).centralLineLongitude(1), value};
    values.add(item);

    return values;
  }

  // Genera els punts d'un llindar entre dos instants, ordenats segons l'àzimut respecte el punt p
  public ArrayList<double[]> buildEventTrack(double startTJD, double endTJD, double[] p, RiseSetPhase fullTrack) {
    ArrayList<double[]> values = new ArrayList<double[]>();
    AngleComparator comparator = new AngleComparator();
    double[] point = null;
    double s_zero = 0;

    // INICI/LIMIT_SUD open at penumbra point 1, FINAL/LIMIT_NORD at penumbra point 2, and the CURT
    // cases at umbra points 1 and 2. For any unlisted value there is no opening point and s_zero
    // stays 0.
    switch (fullTrack) {
      case INICI:
      case LIMIT_SUD:
        s_zero = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(1)));
        point = new double[]{((SolarEclipse)orbit).penumbraLimitLongitude(1), s_zero, 0};
        point[2] = azimuthOffset(point, p, 0.0);
        // The opening bearing is kept as the reference, and the element is zeroed so this point
        // sorts at 0.
        s_zero = point[2];
        point[2] = 0.0;
        values.add(point);
        break;
      case FINAL:
      case LIMIT_NORD:
        s_zero = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(2)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(2)));
        point = new double[]{((SolarEclipse)orbit).penumbraLimitLongitude(2), s_zero, 0};
        point[2] = azimuthOffset(point, p, 0.0);
        s_zero = point[2];
        point[2] = 0.0;
        values.add(point);
        break;
      case LIMIT_SUD_CURT:
        s_zero = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(1)));
        point = new double[]{((SolarEclipse)orbit).umbraLimitLongitude(1), s_zero, 0};
        point[2] = azimuthOffset(point, p, 0.0);
        s_zero = point[2];
        point[2] = 0.0;
        values.add(point);
        break;
      case LIMIT_NORD_CURT:
        s_zero = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(2)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(2)));
        point = new double[]{((SolarEclipse)orbit).umbraLimitLongitude(2), s_zero, 0};
        point[2] = azimuthOffset(point, p, 0.0);
        s_zero = point[2];
        point[2] = 0.0;
        values.add(point);
    }

    double startTime = startTJD + 1.1574074074074074E-9;

    // Swapping the two times keeps period non-negative whatever order they are passed in.
    if (startTime > endTJD) {
      double swap = startTime;
      startTime = endTJD;
      endTJD = swap;
    }

    // Samples run at index/500 of the span, so there are 500 instants, endTJD itself is never
    // sampled, and each instant can add up to two points.
    double period = endTJD - startTime;
    double offset = 0;

    for (int index = 0; index < 500; index++) {
      double day = startTime + period * index / 500d;
      double X = orbit.evaluatePoly0(day), Y = orbit.evaluatePoly1(day), l2 = orbit.evaluatePoly3(day);
      double rho = orbit.computeRadiusFactor(day);

      for (byte b = -1; b < 2; b += 2) { // -1, +1
        // Both branches b = -1 and b = 1 are tried with scaledRho 0 and the poly6 tangent.
        double h = solveAngle(day, 0, (byte)0, b);
        double A1 = X * Math.cos(h) - Y * Math.sin(h);
        double sigma1 = A1;
        // If |A1| > 1, asin gives NaN, start is NaN, and that branch is skipped.
        double arcsin = Math.asin(sigma1);
        double start = arcsin + h;

        if (Double.isNaN(start)) {
          continue;
        }

        double Z = Math.sin(start) * 1.0;
        double L = Math.cos(start) * 1.0;
        int loop = 0;
        double ratio = 1.0;
        double previous = 99999.0;

        // iteració fins que la relació entre els sinus convergeix
        while ((Math.abs(ratio - previous) > 0.00001) && (loop < 50)) {
          loop++;
          double angle = Math.asin(sigma1 / ratio) + h;
          double sinAngle = Math.sin(angle);
          offset = Math.atan2(rho * sinAngle, Math.cos(angle));
          double next = Math.abs(Math.sin(offset) / sinAngle);
          Z = Math.sin(offset);
          L = Math.cos(offset) * rho;
          previous = ratio;
          ratio = next;
        }

        // The point is kept only if (X − Z, Y − L) lies within radius l2, the poly3 value, of the
        // origin, and A1/ratio is at most 1.
        double dx = X - Z;
        double dy = Y - L;

        if ((dx * dx + dy * dy - l2 * l2 <= 0.0) && ((A1 / ratio) <= 1.0)) {
          double Zprim = Math.cos(offset);
          // This third component of a unit vector can dip below zero through rounding, so it is
          // clamped to 0 before sqrt.
          double y = 1 - Z * Z - Zprim * Zprim;

          if (y < 0.0) {
            y = 0.0;
          }

          double[] xyz = new double[]{Math.sqrt(y), Zprim, Z};
          double[] pos = computeRaDec(xyz[0], xyz[1], xyz[2], day);
          pos[1] = Math.signum(pos[1]) * Math.min(angleLimit, Math.abs(pos[1]));
          double[] aux = {pos[0], pos[1], 0.0};
          // The bearing is measured from s_zero, so a sample in the opening point's direction gets
          // about 0.
          aux[2] = azimuthOffset(aux, p, s_zero);
          values.add(aux);
        }
      }
    }

    // The closing point pairs differently from the opening one: INICI and LIMIT_NORD end at
    // penumbra point 0, LIMIT_SUD and FINAL at penumbra point 3, LIMIT_SUD_CURT at umbra point 3
    // and LIMIT_NORD_CURT at umbra point 0.
    switch (fullTrack) {
      case INICI:
      case LIMIT_NORD:
        double s_one = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(0)));
        point = new double[]{((SolarEclipse)orbit).penumbraLimitLongitude(0), s_one, 0};
        point[2] = azimuthOffset(point, p, s_zero);
        values.add(point);
        break;
      case LIMIT_SUD:
      case FINAL:
        s_one = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(3)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(3)));
        point = new double[]{((SolarEclipse)orbit).penumbraLimitLongitude(3), s_one, 0};
        point[2] = azimuthOffset(point, p, s_zero);
        values.add(point);
        break;
      case LIMIT_SUD_CURT:
        s_one = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(3)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(3)));
        point = new double[]{((SolarEclipse)orbit).umbraLimitLongitude(3), s_one, 0};
        point[2] = azimuthOffset(point, p, s_zero);
        values.add(point);
        break;
      case LIMIT_NORD_CURT:
        s_one = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(0)));
        point = new double[]{((SolarEclipse)orbit).umbraLimitLongitude(0), s_one, 0};
        point[2] = azimuthOffset(point, p, s_zero);
        values.add(point);
    }

    // Collections.sort is stable, so points with equal bearings keep the order they were added in.
    Collections.sort(values, comparator);

    return values;
  }

  // Llindar calculat minut a minut entre els punts extrems 0 i 2
  public ArrayList<double[]> buildLimitTrack(boolean isUmbra) {
    ArrayList<double[]> values = new ArrayList<double[]>();
    double startTJD = ((SolarEclipse)orbit).umbraLimitTime(0);

    if (startTJD < 1.0) {
      return null;
    }

    double endTJD = ((SolarEclipse)orbit).umbraLimitTime(2);
    double startMJD = (startTJD - baseDay);
    double endMJD = (endTJD - baseDay);
    double value = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(0)));
    double[] item = new double[] {((SolarEclipse)orbit).umbraLimitLongitude(0), value};
    values.add(item);
    // isUmbra maps to -1 here but to 1 in buildSecondSegment.
    byte locked = isUmbra ? (byte)-1 : (byte)1;
    ArrayList<double[]> llindar = sampleTrack((byte)1, locked, startMJD * 60 * 24, endMJD * 60 * 24);
    values.addAll(llindar);
    value = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(2)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(2)));
    item = new double[] {((SolarEclipse)orbit).umbraLimitLongitude(2), value};
    values.add(item);

    return values;
  }

  // Calcular el punt al llarg del centre (longitud, latitud), sense calcular l'àzimut
  public double[] positionAt(double day) {
    double X = orbit.evaluatePoly0(day), Y = orbit.evaluatePoly1(day);
    double rho = orbit.computeRadiusFactor(day);
    double Q = Y / rho;

    double xyzSumSquares = 1.0 - X * X - Q * Q;

    if (xyzSumSquares >= 0.0) {
      double r = Math.sqrt(xyzSumSquares);
      // r is the third coordinate of the unit vector, and the conversion below matches
      // computeRaDec.
      double asc = Math.atan2(X, -Q * Math.sin(orbit.toGeocentricLatitude(day)) + Math.cos(orbit.toGeocentricLatitude(day)) * r);
      double dec = Math.toDegrees(Math.atan(Math.tan(Math.asin(Q * Math.cos(orbit.toGeocentricLatitude(day)) + r * Math.sin(orbit.toGeocentricLatitude(day)))) / oneMinusEccentricityRoot));

      double value = Math.signum(dec) * Math.min(angleLimit, Math.abs(dec));
      double Xasc = -(orbit.evaluatePoly5(day) - Math.toDegrees(asc));

      // normalitzar Xasc
      while (Xasc > 180) {
        Xasc -= 360;
      }

      while (Xasc <= -180) {
        Xasc += 360;
      }

      return new double[]{Xasc, value};
    }

    return null;
  }

  // Calcular longitud, latitud d'un punt del llindar en l'instant donat
  public double[] solveLimitPoint(double day, byte minimum, byte mode) {
    double point[] = null;
    // With d = poly2 in degrees, these give sqrt(1 − e²·cos²d) and sqrt(1 − e²·sin²d). The first
    // rescales Y, and both feed the factors that turn the surface point back into U.
    double radicand0 = 1.0 - eccentricitySquared * Math.cos(Math.toRadians(orbit.evaluatePoly2(day))) * Math.cos(Math.toRadians(orbit.evaluatePoly2(day)));
    double radicand1 = 1.0 - eccentricitySquared * Math.sin(Math.toRadians(orbit.evaluatePoly2(day))) * Math.sin(Math.toRadians(orbit.evaluatePoly2(day)));
    double sqrt0 = Math.sqrt(radicand0);
    double sqrt1 = Math.sqrt(radicand1);

    if (!((radicand0 >= 0.0) && (radicand1 >= 0.0))) {
      return null;
    }

    double num = eccentricitySquared * Math.sin(Math.toRadians(orbit.evaluatePoly2(day))) * Math.cos(Math.toRadians(orbit.evaluatePoly2(day)));
    double den = sqrt0 * sqrt1;
    double sinCosFactor = num / den;
    double latitudeFactor = oneMinusEccentricityRoot / den;

    byte locked = mode;

    // For the "A/TS" case with minimum 1, a day strictly between the two umbra contact times swaps
    // the branch: -1 becomes 1 and 1 becomes -1.
    if ((minimum == 1) && (orbit.label.equals("A/TS"))) {
      if ((day > ((SolarEclipse)orbit).umbraContactTime(0)) && (day < ((SolarEclipse)orbit).umbraContactTime(1))) {
        locked = (mode == -1) ? (byte)1 : (byte)-1;
      }
    }

    double U = 0;
    // _U starts at 99 so the first loop test passes; the loop stops after 50 passes or when U
    // changes by at most 1e-6.
    double _U = 99;
    double X = 0, Y = 0, Z = 0;
    int loop = 0;

    // iteració del punt del llindar sobre l'el·lipsoide
    while ((Math.abs(U - _U) > 1.E-6) && (loop < 50)) {
      loop++;
      // The current U is passed as scaledRho, so the angle and the surface point are refined
      // together.
      double h = solveAngle(day, U, minimum, locked);
      double l1;
      double tanF;

      // This pairs with solveAngle's choice: minimum 0 uses poly3 with the poly6 tangent, and
      // anything else uses poly4 with poly7.
      if (minimum == 0) {
        l1 = orbit.evaluatePoly3(day);
        tanF = orbit.evaluatePoly6(day);
      } else {
        l1 = orbit.evaluatePoly4(day);
        tanF = orbit.evaluatePoly7(day);
      }

      double radius = l1 - tanF * U;
      X = orbit.evaluatePoly0(day) - Math.sin(h) * radius;
      Y = (orbit.evaluatePoly1(day) - radius * Math.cos(h)) / sqrt0;
      // If X² + Y² > 1, Z and then U become NaN, the loop ends, and W below is NaN, which fails
      // the |W| ≤ 1 test and returns null.
      Z = Math.sqrt(1.0 - X * X - Y * Y);
      _U = U;
      U = (Z * latitudeFactor - Y * sinCosFactor) * sqrt1;
    }

    double asc = Math.atan2(X, -Y * Math.sin(orbit.toGeocentricLatitude(day)) + Math.cos(orbit.toGeocentricLatitude(day)) * Z); // alfa
    double W = Y * Math.cos(orbit.toGeocentricLatitude(day)) + Z * Math.sin(orbit.toGeocentricLatitude(day)); // sin(geocl)

    // Only a W in [-1, 1] can go through asin; otherwise point, still null, is returned.
    if ((Math.abs(W) <= 1.0)) {
      double w = Math.toDegrees(Math.atan(Math.tan(Math.asin(W)) / oneMinusEccentricityRoot));
      double dec = Math.signum(w) * Math.min(angleLimit, Math.abs(w));

      double Xasc = -(orbit.evaluatePoly5(day) - Math.toDegrees(asc));

      // normalitzar Xasc
      while (Xasc > 180) {
        Xasc -= 360;
      }

      while (Xasc <= -180) {
        Xasc += 360;
      }

      return new double[] {Xasc, dec};
    }

    return point;
  }

  // Llindar entre els punts extrems 0 i 2 (mode -1)
  public ArrayList<double[]> buildFirstSegment() {
    ArrayList<double[]> values = new ArrayList<double[]>();
    double startTJD = ((SolarEclipse)orbit).penumbraLimitTime(0);

    if (startTJD < 1.0) {
      return null;
    }

    double endTJD = ((SolarEclipse)orbit).penumbraLimitTime(2);
    double startMJD = (startTJD - baseDay);
    double endMJD = (endTJD - baseDay);
    double value = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(0)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(0)));
    double[] item = new double[] {((SolarEclipse)orbit).penumbraLimitLongitude(0), value};
    values.add(item);
    // The minute range is truncated and widened: a start at minute 100.7 and an end at 200.3 give
    // indices 98 through 200.
    ArrayList<double[]> llindar = sampleTrack((byte)0, (byte)-1, (int)(startMJD * 60 * 24) - 2, (int)(endMJD * 60 * 24) + 1);
    values.addAll(llindar);
    value = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(2)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(2)));
    item = new double[] {((SolarEclipse)orbit).penumbraLimitLongitude(2), value};
    values.add(item);

    return values;
  }

  // Llindar entre els punts extrems 1 i 3
  public ArrayList<double[]> buildSecondSegment(boolean isUmbra) {
    ArrayList<double[]> values = new ArrayList<double[]>();
    double startTJD = ((SolarEclipse)orbit).umbraLimitTime(1);

    if (startTJD < 1.0) {
      return null;
    }

    double endTJD = ((SolarEclipse)orbit).umbraLimitTime(3);
    double startMJD = (startTJD - baseDay);
    double endMJD = (endTJD - baseDay);
    double value = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(1)));
    double[] item = new double[] {((SolarEclipse)orbit).umbraLimitLongitude(1), value};
    values.add(item);
    byte locked = isUmbra ? (byte)1 : (byte)-1;
    ArrayList<double[]> llindar = sampleTrack((byte)1, locked, (int)(startMJD * 60 * 24) - 2, (int)(endMJD * 60 * 24) + 1);
    values.addAll(llindar);
    value = Math.signum(((SolarEclipse)orbit).umbraLimitLatitude(3)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).umbraLimitLatitude(3)));
    item = new double[] {((SolarEclipse)orbit).umbraLimitLongitude(3), value};
    values.add(item);

    return values;
  }

  // Llindar entre els punts extrems 1 i 3 (mode 1)
  public ArrayList<double[]> buildThirdSegment() {
    ArrayList<double[]> values = new ArrayList<double[]>();
    double startTJD = ((SolarEclipse)orbit).penumbraLimitTime(1);

    if (startTJD < 1.0) {
      return null;
    }

    double endTJD = ((SolarEclipse)orbit).penumbraLimitTime(3);
    double startMJD = (startTJD - baseDay);
    double endMJD = (endTJD - baseDay);
    double value = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(1)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(1)));
    double[] item = new double[] {((SolarEclipse)orbit).penumbraLimitLongitude(1), value};
    values.add(item);
    ArrayList<double[]> llindar = sampleTrack((byte)0, (byte)1, (int)(startMJD * 60 * 24) - 2, (int)(endMJD * 60 * 24) + 1);
    values.addAll(llindar);
    value = Math.signum(((SolarEclipse)orbit).penumbraLimitLatitude(3)) * Math.min(angleLimit, Math.abs(((SolarEclipse)orbit).penumbraLimitLatitude(3)));
    item = new double[] {((SolarEclipse)orbit).penumbraLimitLongitude(3), value};
    values.add(item);

    return values;
  }

  // ordenar segons l'angle creixent
  static class AngleComparator implements Comparator<Object> {
    @Override
    public int compare(Object obj1, Object obj2) {
      // If either value is NaN, score is NaN, neither test holds, and the two are treated as
      // equal.
      double score = ((double[]) obj1)[2] - ((double[]) obj2)[2];

      if (score < 0.0) {
        return -1;
      } else if (score > 0.0) {
        return 1;
      } else {
        return 0;
      }

    }
  }




}
