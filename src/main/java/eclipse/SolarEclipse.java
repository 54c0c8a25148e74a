/*
 * Holds a solar eclipse's catalogue data and Besselian polynomials and derives local circumstances
 * for a place from them. local gives fundamental-plane quantities at an instant, and localMaximum
 * and contact refine instants by Newton-style steps on them. computePhase adds a horizon scan to
 * fill records, magnitude, obscuration and shortLabel. initModels must run before setObserver and
 * relativePosition, which use epoch and frame. Central-line, limit and contact values sit in flat
 * arrays behind setters and getters.
 */
package eclipse;

import astro.Angle;
import astro.CelestialBody;
import astro.Position;
import astro.SkyPosition;
import ephemeris.BodyEphemeris;
import geometry.Vector3;
import java.util.ArrayList;
import solver.DistanceFunction;
import utils.Angles;
import utils.GeoMath;
import utils.JulianDate;

/**
 * A solar eclipse (and, through SatelliteTrack, a transit) from its Besselian elements: polynomials
 * 0 x, 1 y, 2 d, 3 l1, 4 l2, 5 μ, 6 tan f1, 7 tan f2 (Earth radii, degrees, per hour of TT), ΔT in
 * deltaT. Local circumstances follow the Explanatory Supplement: records 0-4 are contacts I,
 * II, maximum, III, IV at the observer, with Sun azimuth, altitude and position angles P and V.
 */
public class SolarEclipse extends BaseEphemeris {
  /**
   * b/a of the Earth ellipsoid and its equatorial radius in metres; the ratio matches
   * ShadowOutlineTracer's polarRadius / equatorialRadius.
   */
  private static final double ONE_MINUS_FLATTENING = 0.9966471868221031, EARTH_RADIUS = 6378140.0;

  /** Magnitude at greatest eclipse (catalogue). */
  public double greatestMagnitude;
  /**
   * Catalogue ΔT (s) and its default column; for transits also the least separation and the
   * planet's semidiameter (″) and the place given to setObserver.
   */
  public double scale, offset, referenceLongitude, spacing;
  public Position observer;
  public double observerLatitude, observerLongitude;
  /** Point of greatest eclipse (catalogue, ephemeris longitude). */
  public Position maximumPosition;
  /** Central duration (s) and path width (km) at greatest eclipse. */
  public double duration, pathWidth;
  /** 1 when the Sun sets and rises again during the eclipse and the later part holds the visible maximum. */
  public int centre;
  /** Magnitude and obscuration (%) at the last instant computed for an observer. */
  public double magnitude, obscuration;
  public ShadowTrackBuilder track;
  /**
   * Contacts II (0) and III (1) with the lunar limb profile, as LimbLluna finds them for a place:
   * the time (JD TT) and the position angle of the contact point.
   */
  public final EphemerisRecord[] internalContacts = new EphemerisRecord[2];
  /**
   * Filled by initCentre; null until it runs.
   */
  public ArrayList<double[]> negativeLimitLine, positiveLimitLine;
  /**
   * Laid out as [t0, t1, lat0, lat1, lon0, lon1]; the getters add 2 or 4 to index 0 or 1.
   */
  private final double[] centralLine = new double[6];
  /**
   * Four times, then four latitudes, then four longitudes; the getters read i, 4 + i or 8 + i for
   * i from 0 to 3.
   */
  private final double[] penumbraLimits = new double[12];
  private final double[] umbraLimits = new double[12];
  /**
   * Same layout as centralLine.
   */
  private final double[] umbraContacts = new double[6];

  public SolarEclipse() {
  }

  /**
   * Arguments land under other field names: saros in planetCode, gamma in meanMotion, deltaT in
   * both referenceLongitude and deltaT, deltaTDefault in spacing, language in name.
   */
  public SolarEclipse(JulianDate maxDate, JulianDate conjunction, String kind, int saros, int member, int members,
                      double greatestMagnitude, double gamma, double deltaT, double deltaTDefault, String language) {
    records = new EphemerisRecord[5];
    position = maxDate;
    velocity = conjunction;
    label = kind;
    planetCode = saros;
    satelliteCode = member;
    frameCode = members;
    this.greatestMagnitude = greatestMagnitude;
    meanMotion = gamma;
    referenceLongitude = deltaT;
    spacing = deltaTDefault;
    this.deltaT = deltaT;
    // All five records exist before any computation, so callers may read indices 0 to 4 at once.
    for (int i = 0; i < 5; i++)
      records[i] = new EphemerisRecord();
    name = language;
    initPolynomials();
  }

  /** Polynomials 8-10 give the Sun (epoch), 11-13 the Moon (frame); radii in metres for their semidiameters. */
  public void initModels() {
    epoch = new BodyEphemeris(polynomials[0].getEpoch(), polynomials[8], polynomials[9], polynomials[10]);
    // Both bodies are first placed at the time of greatest eclipse held in position.
    epoch.updatePosition(position.getJulianDay());
    frame = new BodyEphemeris(polynomials[0].getEpoch(), polynomials[11], polynomials[12], polynomials[13]);
    frame.updatePosition(position.getJulianDay());
    epoch.radius = 696000000;
    frame.radius = 1737400;
    // initCentre builds track again.
    track = new ShadowTrackBuilder(this);
  }

  /**
   * The point of greatest eclipse with its central duration and path width; the Sun's azimuth and
   * altitude there go to epoch.auxPosition.
   */
  public void setObserver(Position point, double duration, double width) throws Exception {
    maximumPosition = point;
    this.duration = duration;
    pathWidth = width;
    // The point's longitude is corrected by deltaT before local; s[8] and s[9] are the Sun's
    // altitude and azimuth there.
    double[] s = local(position.getJulianDay(), new Position(Math.toRadians(Angles.correctLongitude(
        point.getLongitude().degrees, deltaT)), point.getLatitude().radians));
    // The azimuth, normalised to 0–360°, is the first argument and the altitude the second.
    epoch.auxPosition = new CelestialBody(Math.toRadians(Angles.normalizeDegrees(Math.toDegrees(s[9]))), s[8]);
  }

  /** Background work for the map: the northern and southern limits of the umbra. */
  public void initCentre() throws Exception {
    // dirty stays false through the rebuild and becomes true only once both lines are assigned; if
    // a build throws, it stays false.
    dirty = false;
    track = new ShadowTrackBuilder(this);
    negativeLimitLine = track.buildLimitTrack(true);
    positiveLimitLine = track.buildSecondSegment(true);
    dirty = true;
  }

  public void setCentralLineTimes(double t0, double t1) { centralLine[0] = t0; centralLine[1] = t1; }
  public void setCentralLineLatitudes(double lat0, double lat1) { centralLine[2] = lat0; centralLine[3] = lat1; }
  public void setCentralLineLongitudes(double lon0, double lon1) { centralLine[4] = lon0; centralLine[5] = lon1; }
  public void setPenumbraLimitTimes(double a, double b, double c, double d) { set(penumbraLimits, 0, a, b, c, d); }
  public void setPenumbraLimitLatitudes(double a, double b, double c, double d) { set(penumbraLimits, 4, a, b, c, d); }
  public void setPenumbraLimitLongitudes(double a, double b, double c, double d) { set(penumbraLimits, 8, a, b, c, d); }
  public void setUmbraLimitTimes(double a, double b, double c, double d) { set(umbraLimits, 0, a, b, c, d); }
  public void setUmbraLimitLatitudes(double a, double b, double c, double d) { set(umbraLimits, 4, a, b, c, d); }
  public void setUmbraLimitLongitudes(double a, double b, double c, double d) { set(umbraLimits, 8, a, b, c, d); }
  public void setUmbraContactTimes(double t0, double t1) { umbraContacts[0] = t0; umbraContacts[1] = t1; }
  public void setUmbraContactLatitudes(double lat0, double lat1) { umbraContacts[2] = lat0; umbraContacts[3] = lat1; }
  public void setUmbraContactLongitudes(double lon0, double lon1) { umbraContacts[4] = lon0; umbraContacts[5] = lon1; }

  private static void set(double[] line, int from, double a, double b, double c, double d) {
    line[from] = a;
    line[from + 1] = b;
    line[from + 2] = c;
    line[from + 3] = d;
  }

  public double centralLineTime(int i) { return centralLine[i]; }
  public double centralLineLatitude(int i) { return centralLine[2 + i]; }
  public double centralLineLongitude(int i) { return centralLine[4 + i]; }
  public double penumbraLimitTime(int i) { return penumbraLimits[i]; }
  public double penumbraLimitLatitude(int i) { return penumbraLimits[4 + i]; }
  public double penumbraLimitLongitude(int i) { return penumbraLimits[8 + i]; }
  public double umbraLimitTime(int i) { return umbraLimits[i]; }
  public double umbraLimitLatitude(int i) { return umbraLimits[4 + i]; }
  public double umbraLimitLongitude(int i) { return umbraLimits[8 + i]; }
  public double umbraContactTime(int i) { return umbraContacts[i]; }
  public double umbraContactLatitude(int i) { return umbraContacts[2 + i]; }
  public double umbraContactLongitude(int i) { return umbraContacts[4 + i]; }

  /**
   * Fundamental-plane values for the observer at jd (TT): u, v, their hourly rates a, b, the
   * radii L1', L2' of penumbra and umbra, ξ, η, the Sun's altitude and azimuth (rad).
   */
  private double[] local(double jd, Position p) {
    // u1 is the reduced latitude; at height 0 this gives ρ sin φ′ = 0.99665·sin u1 and ρ cos φ′ =
    // cos u1.
    double lat = p.getLatitude().radians, u1 = Math.atan(ONE_MINUS_FLATTENING * Math.tan(lat));
    // Height in metres becomes Earth radii, the unit of the Besselian elements.
    double height = p.getAltitude() / EARTH_RADIUS;
    double rhoSin = ONE_MINUS_FLATTENING * Math.sin(u1) + height * Math.sin(lat);
    double rhoCos = Math.cos(u1) + height * Math.cos(lat);
    double d = Math.toRadians(evaluatePoly2(jd)), dRate = Math.toRadians(derivativePoly2(jd));
    // Hour angle is μ less 1.002738·ΔT·15/3600 degrees, plus the place's longitude. Example: ΔT =
    // 69 s gives 1.002738·69·15/3600 ≈ 0.2883°.
    double h = Math.toRadians(evaluatePoly5(jd) - 1.002738 * deltaT * 15.0 / 3600.0) + p.getLongitude().radians;
    double muRate = Math.toRadians(derivativePoly5(jd));
    double xi = rhoCos * Math.sin(h);
    double eta = rhoSin * Math.cos(d) - rhoCos * Math.cos(h) * Math.sin(d);
    double zeta = rhoSin * Math.sin(d) + rhoCos * Math.cos(h) * Math.cos(d);
    double[] sun = sunHorizontal(jd, p, lat, d, h);
    // u and v are the axis relative to the observer, and each radius shrinks by ζ times its cone
    // tangent. computePhase reads L2′ < 0 as total.
    return new double[] {evaluatePoly0(jd) - xi, evaluatePoly1(jd) - eta,
        derivativePoly0(jd) - muRate * rhoCos * Math.cos(h), derivativePoly1(jd) - muRate * xi * Math.sin(d) + zeta * dRate,
        evaluatePoly3(jd) - zeta * evaluatePoly6(jd), evaluatePoly4(jd) - zeta * evaluatePoly7(jd), xi, eta, sun[0], sun[1]};
  }

  /** The Sun's altitude and azimuth (rad) at the place: the shadow axis (declination d, hour angle h) points at it. */
  protected double[] sunHorizontal(double jd, Position p, double lat, double d, double h) {
    // Azimuth is counted from north through east and lies in (−π, π]; callers normalise it.
    // Example: on the meridian with d below the latitude, atan2(0, negative) gives π, due south.
    return new double[] {Math.asin(Math.sin(lat) * Math.sin(d) + Math.cos(lat) * Math.cos(d) * Math.cos(h)),
        Math.atan2(-Math.cos(d) * Math.sin(h), Math.cos(lat) * Math.sin(d) - Math.sin(lat) * Math.cos(d) * Math.cos(h))};
  }

  /** Instant (JD TT) of least distance of the observer from the shadow axis. */
  private double localMaximum(Position p) {
    double t = position.getJulianDay();
    // Each pass is a Newton step in hours towards the zero of u·a + v·b, where u² + v² is least,
    // capped at 20 steps and stopping below 1e-7 h. A 0.5 h step moves t by 0.0208 days.
    for (int i = 0; i < 20; i++) {
      double[] s = local(t, p);
      double step = -(s[0] * s[2] + s[1] * s[3]) / (s[2] * s[2] + s[3] * s[3]);
      t += step / 24.0;
      if (Math.abs(step) < 1e-7) break;
    }
    return t;
  }

  /**
   * Contact at the observer: number 1 (I) to 4 (IV) from the local maximum t; II and III use the
   * umbra. NaN when the observer does not reach that shadow.
   */
  private double contact(double t, Position p, int number) {
    int sign = (number == 1 || number == 2) ? -1 : 1;
    for (int i = 0; i < 20; i++) {
      double[] s = local(t, p);
      // The abs is needed because L2′ is negative in a total eclipse.
      double radius = Math.abs(number == 1 || number == 4 ? s[4] : s[5]);
      double n = Math.hypot(s[2], s[3]), delta = (s[0] * s[3] - s[1] * s[2]) / n;
      // Δ is the observer's least distance from the axis along a straight path; there is no
      // contact once it reaches the radius.
      if (Math.abs(delta) >= radius) return Double.NaN;
      // Example: u = 0.3, v = 0.4, a = 0.5, b = 0 and L = 0.5 give n = 0.5, Δ = −0.4 and step −0.6
      // ± 0.6. Contact I (minus) is 1.2 h earlier and IV is now.
      double step = -(s[0] * s[2] + s[1] * s[3]) / (n * n) + sign * Math.sqrt(radius * radius - delta * delta) / n;
      t += step / 24.0;
      if (Math.abs(step) < 1e-7) return t;
    }
    // After 20 steps without convergence, the last estimate is returned rather than NaN.
    return t;
  }

  /** Contact time (JD TT) number 1 to 4 at a place, NaN if none. */
  public double timeAt(Position p, boolean update, byte number) {
    // localMaximum runs first because contact starts from it; every call repeats both iterations.
    return contact(localMaximum(p), p, number);
  }

  /** Stores contact II (index 0) or III (1) at jd (TT) with the position angle of its contact point. */
  public void setContactAngle(byte index, double jd, Position p, Angle angle) {
    // A new record replaces any earlier one at this index.
    internalContacts[index] = new EphemerisRecord();
    internalContacts[index].setSentinel(new JulianDate(jd));
    internalContacts[index].setTertiaryPoly(angle);
  }

  /**
   * The Sun's centre seen from the Moon's by the observer at jd (TT), in arcseconds on the sky:
   * x towards the west, y towards the north (north up, east left).
   */
  public Vector3 relativePosition(double jd, Position p) throws Exception {
    CelestialBody sun = epoch.getCoordinates(jd, p), moon = frame.getCoordinates(jd, p);
    // The last argument, 3600·180/π ≈ 206264.8, is the number of arcseconds in a radian.
    double[] offset = SkyPosition.offsetNorth(sun.getLongitude().degrees, sun.getLatitude().degrees,
        moon.getLongitude().degrees, moon.getLatitude().degrees, 3600.0 * Math.toDegrees(1.0));
    return new Vector3(-offset[0], offset[1], 0);
  }

  /** Magnitude and obscuration (%) of the Sun seen from the observer at jd (TT). */
  public void computeMagnitude(double jd, Position p) {
    double[] s = local(jd, p);
    // L1′ + L2′ is the Sun's diameter on the plane and L1′ − L2′ the Moon's, so r is the Moon's
    // radius and distance the centres' separation, both in Sun radii.
    double m = Math.hypot(s[0], s[1]), sum = s[4] + s[5];
    double r = (s[4] - s[5]) / sum, distance = 2 * m / sum;
    // Fraction of the Sun's diameter covered, floored at 0. Example: L1′ = 0.55, L2′ = −0.01 and m
    // = 0.3 give 0.25/0.54 ≈ 0.463.
    magnitude = Math.max(0, (s[4] - m) / sum);
    // The cases in order are: discs apart, Sun wholly covered, Moon wholly inside the Sun (area
    // r²), then partial overlap.
    if (distance >= 1 + r) obscuration = 0;
    else if (distance <= r - 1) obscuration = 100;
    else if (distance <= 1 - r) obscuration = 100 * r * r;
    else {
      // Lens area of circles of radius 1 and r at that distance; dividing by π, the Sun's area,
      // gives the fraction.
      double area = r * r * Math.acos((distance * distance + r * r - 1) / (2 * distance * r))
          + Math.acos((distance * distance + 1 - r * r) / (2 * distance))
          - 0.5 * Math.sqrt((-distance + r + 1) * (distance + r - 1) * (distance - r + 1) * (distance + r + 1));
      obscuration = 100 * area / Math.PI;
    }
  }

  /**
   * Local circumstances: shortLabel (TS, AS, PS or NE for eclipses; the label or NE for transits)
   * and, unless labelOnly, records 0-4 with mode 0 visible, 3 Sun below the horizon, 1/4 the Sun
   * rising before/after the maximum, 5/2 the Sun setting before/after it, 7 below between two
   * visible parts (centre tells which part holds the visible maximum). magnitude and obscuration
   * are left at the best visible instant.
   */
  public void computePhase(Position observer, boolean update, boolean labelOnly) throws Exception {
    if (update) {
      // Global circumstances: records 0-4 seen from the Earth's centre (a place at latitude 0 and
      // height -R has ρ = 0, so ξ = η = ζ = 0), horizon aside, NaN for a contact that does not
      // happen; duration = I to IV in days.
      Position centre = new Position(0, 0, -EARTH_RADIUS);
      double max = localMaximum(centre);
      double[] times = {contact(max, centre, 1), contact(max, centre, 2), max, contact(max, centre, 3), contact(max, centre, 4)};
      for (int i = 0; i < 5; i++) {
        records[i] = new EphemerisRecord();
        records[i].setSentinel(new JulianDate(times[i]));
      }
      // The global branch ends before shortLabel, magnitude or any horizon mode is touched.
      duration = times[4] - times[0];
      return;
    }
    double max = localMaximum(observer);
    double[] times = {contact(max, observer, 1), contact(max, observer, 2), max, contact(max, observer, 3), contact(max, observer, 4)};
    // Intervals with the Sun above the horizon between contacts I and IV, sampled 60 times.
    ArrayList<double[]> up = new ArrayList<double[]>();
    if (!Double.isNaN(times[0]) && !Double.isNaN(times[4])) {
      double step = (times[4] - times[0]) / 60, start = local(times[0], observer)[8] > 0 ? times[0] : Double.NaN;
      // The step/2 margin keeps rounding from adding a sample past contact IV.
      for (double t = times[0]; t < times[4] - step / 2; t += step) {
        // Only sample steps where the altitude's sign flips hold a sunrise or sunset.
        if ((local(t, observer)[8] > 0) == (local(t + step, observer)[8] > 0)) continue;
        double a = t, b = t + step;
        // Bisection narrows the crossing to 1e-7 days, under 0.01 s.
        while (b - a > 1e-7) {
          double c = (a + b) / 2;
          if ((local(c, observer)[8] > 0) == (local(a, observer)[8] > 0)) a = c; else b = c;
        }
        // A crossing with no open interval is a sunrise and opens one; otherwise it is a sunset
        // and closes it.
        if (Double.isNaN(start)) start = (a + b) / 2;
        else {
          up.add(new double[] {start, (a + b) / 2});
          start = Double.NaN;
        }
      }
      // If the Sun is still up at contact IV, the last interval closes there.
      if (!Double.isNaN(start)) up.add(new double[] {start, times[4]});
    }
    magnitude = 0;
    obscuration = 0;
    if (up.isEmpty()) shortLabel = "NE";
    else {
      // With two intervals, centre picks the one nearer the maximum, as measured by distance.
      centre = up.size() > 1 && distance(max, up.get(1)) < distance(max, up.get(0)) ? 1 : 0;
      // radius: the instant (JD TT) of the greatest eclipse seen, as the local screen reads it.
      radius = Math.min(Math.max(max, up.get(centre)[0]), up.get(centre)[1]);
      computeMagnitude(radius, observer);
      boolean central = false;
      for (double[] part : up)
        central |= !Double.isNaN(times[1]) && times[1] < part[1] && times[3] > part[0];
      // The label is TS when L2′ at the maximum is negative, AS otherwise, and PS without a
      // central phase; labels not ending in "S" pass unchanged.
      shortLabel = !label.endsWith("S") ? label : !central ? "PS" : local(max, observer)[5] < 0 ? "TS" : "AS";
    }
    if (labelOnly)
      return;
    for (int i = 0; i < 5; i++) {
      records[i] = new EphemerisRecord();
      // Mode 3 stays on records skipped below, so they read as the Sun below the horizon.
      records[i].setMode((byte) 3);
      if (Double.isNaN(times[i]) || up.isEmpty()) continue;
      double[] s = local(times[i], observer);
      double radius = (i == 1 || i == 3) ? s[5] : s[4];
      // Dividing u and v by the radius flips both signs when L2′ is negative, turning P by 180°
      // for II and III of a total eclipse.
      double angleP = Math.toDegrees(Math.atan2(s[0] / radius, s[1] / radius));
      records[i].setSentinel(new JulianDate(times[i]));
      records[i].setPrimaryPoly(new Angle(Math.toRadians(Angles.normalizeDegrees(Math.toDegrees(s[9])))));
      records[i].setSecondaryPoly(new Angle(s[8]));
      records[i].setTertiaryPoly(new Angle(Math.toRadians(Angles.normalizeDegrees(angleP))));
      // V is P less atan2(ξ, η).
      records[i].setQuaternaryPoly(new Angle(Math.toRadians(Angles.normalizeDegrees(angleP - Math.toDegrees(Math.atan2(s[6], s[7]))))));
      // The mode is 0 while the Sun is up, 3 outside the visible span, and 7 below the horizon
      // between two visible parts.
      records[i].setMode((byte) (s[8] > 0 ? 0 : times[i] < up.get(0)[0] || times[i] > up.get(up.size() - 1)[1] ? 3 : 7));
    }
    if (up.isEmpty()) return;
    double rise = up.get(0)[0], set = up.get(up.size() - 1)[1];
    if (rise > times[0]) drawHorizon(0, rise, observer, rise < max ? 1 : 4);
    if (set < times[4]) drawHorizon(4, set, observer, set < max ? 5 : 2);
  }

  private static double distance(double t, double[] part) {
    // Zero inside the interval, otherwise the gap to its nearer end. Example: part [2, 3] and t =
    // 1.5 give 0.5.
    return t < part[0] ? part[0] - t : t > part[1] ? t - part[1] : 0;
  }

  private void drawHorizon(int index, double jd, Position p, int mode) {
    records[index].setSentinel(new JulianDate(jd));
    records[index].setPrimaryPoly(new Angle(Math.toRadians(Angles.normalizeDegrees(Math.toDegrees(local(jd, p)[9])))));
    // Altitude is 0 at rise or set, and both position angles are zeroed.
    records[index].setSecondaryPoly(new Angle(0.0));
    records[index].setTertiaryPoly(new Angle(0.0));
    records[index].setQuaternaryPoly(new Angle(0.0));
    records[index].setMode((byte) mode);
  }

  /** True when some part of the eclipse is seen from the place above the horizon. */
  public boolean isVisibleFrom(Position p) throws Exception {
    // labelOnly skips the records, but magnitude, obscuration, centre and radius are still
    // updated.
    computePhase(p, false, true);
    return !"NE".equals(shortLabel);
  }

  /** Depth of the observer in the central path at the local maximum: 1 on the central line, 0 at its limits. */
  public double getDistance(Position p) {
    double[] s = local(localMaximum(p), p);
    // Example: L2′ = −0.01 and a distance of 0.005 from the axis give 0.5; outside the path the
    // value goes negative.
    return 1 - Math.hypot(s[0], s[1]) / Math.abs(s[5]);
  }

  /** Distance (m) from the place to the central line, found near the local maximum. */
  public double getSeparation(Position p) throws Exception {
    double t = localMaximum(p);
    DistanceFunction distance = new DistanceFunction(this, p);
    // Searches 0.02 days (about 29 minutes) either side of the local maximum, to a tolerance of
    // 1e-6.
    return distance.evaluate(GeoMath.goldenSectionSearch(distance, t - 0.02, t + 0.02, 1e-6));
  }
}
