/*
 * Extends a sky position with an epoch tag, dateMode, and adds frame rotations, epoch conversion,
 * a distance-based parallax shift, hour angle and altitude and azimuth for an observer. The two
 * static offset methods rotate longitude and latitude by an obliquity angle taken from Angles, one
 * the inverse of the other. computeHorizon derives the hour angle from mean or apparent sidereal
 * time, chosen by dateMode, and both computeRiseSetRefracted and shiftForDate build on its result.
 */
package astro;

import geometry.Vector3;
import utils.AstroTypes;
import utils.Angles;
import utils.SolarCalc;

/**
 * The relevant properties of a celestial body - stored in epoch-based data, and can perform transformations to horizontal coordinates, etc.
 */
public class CelestialBody extends SkyPosition {
  /**
   * No code here assigns this, so Angles built with it get false.
   */
  private boolean stringsEnabled;

  /**
   * the epoch the coordinates are expressed in
   */
  public AstroTypes.EpochType dateMode = AstroTypes.EpochType.TRUE_DATE;

  public CelestialBody(double lon, double lat) {
    super(lon, lat);
  }

  public CelestialBody(Vector3 vect) {
    this(vect.getLongitude(), vect.getLatitude());
    dateMode = AstroTypes.EpochType.TRUE_DATE;
  }

  /**
   * Rotates about the shared x axis by obliquity a, the standard ecliptic to equatorial formula;
   * the result always has the default TRUE_DATE mode.
   */
  public static CelestialBody offsetByAngle(CelestialBody obj, double alpha) {
    //now, shift the whole field by the rotation equation cos(angle)*x -sin(angle)*y
    double a = Angles.meanObliquity(alpha);
    double raValue = Math.atan2(
            Math.sin(obj.getLongitude().radians) * Math.cos(a) - Math.tan(obj.getLatitude().radians) * Math.sin(a),
            Math.cos(obj.getLongitude().radians));
    double decValue = Math.asin(
            Math.sin(obj.getLatitude().radians) * Math.cos(a) +
                    Math.cos(obj.getLatitude().radians) * Math.sin(a) * Math.sin(obj.getLongitude().radians)
    );
    return new CelestialBody(raValue, decValue);
  }

  // corrects the position for diurnal parallax as seen from the observer
  public static CelestialBody shiftForDate(CelestialBody obj, double distance, Position pos, double jd) throws Exception {
    // The shift scales with 1 / distance, so nearer bodies move more; a distance of 0 makes delta
    // infinite.
    double delta = Math.sin(Math.toRadians(0.002442777777777778)) / distance;
    Angle razen = obj.computeHorizon(jd, pos)[0];
    double a = Math.cos(razen.radians);
    double b = Math.sin(razen.radians);
    double[] terms = pos.toPlanarCoordinates();
    // The longitude shift comes from the hour angle H via atan2(-c·δ·sin H, cos lat − c·δ·cos H),
    // where c is terms[1].
    double shift = Math.atan2(-terms[1] * delta * b, Math.cos(obj.getLatitude().radians) - terms[1] * delta * a);
    double y = (Math.sin(obj.getLatitude().radians) - terms[0] * delta) * Math.cos(shift);
    double x = Math.cos(obj.getLatitude().radians) - terms[1] * delta * a;
    // The shifted longitude is not wrapped; the new latitude uses the shift's cosine so both terms
    // stay consistent.
    return new CelestialBody(obj.getLongitude().radians + shift, Math.atan2(y, x));
  }

  /**
   * Same rotation as offsetByAngle with the sin(a) terms' signs reversed, so for the same a the
   * two undo each other; useUTime chooses which Angles obliquity routine supplies a.
   */
  public static CelestialBody offsetByRadial(CelestialBody obj, double distance, boolean useUTime) {
    //now, shift the whole field by the rotation equation cos(angle)*x -sin(angle)*y
    double a = 0;
    if (useUTime) {
      a = Angles.obliquityUniversal(distance);
    } else {
      a = Angles.obliquity(distance);
    }

    double newhd =
            Math.atan2(Math.sin(obj.getLongitude().radians) * Math.cos(a) + Math.tan(obj.getLatitude().radians) * Math.sin(a),
                    Math.cos(obj.getLongitude().radians));
    double newdec = Math.asin(
            Math.sin(obj.getLatitude().radians) * Math.cos(a) -
                    Math.cos(obj.getLatitude().radians) * Math.sin(a) * Math.sin(obj.getLongitude().radians)
    );
    return new CelestialBody(newhd, newdec);
  }

  public Angle angularDistanceTo(CelestialBody obj) {
    double a = (Math.cos(getLatitude().radians) * Math.sin(obj.getLatitude().radians)) -
            (Math.sin(getLatitude().radians) * Math.cos(obj.getLatitude().radians) *
                    Math.cos(obj.getLongitude().radians - getLongitude().radians));
    double b = Math.cos(obj.getLatitude().radians) * Math.sin(obj.getLongitude().radians - getLongitude().radians);
    double c = Math.sin(getLatitude().radians) * Math.sin(obj.getLatitude().radians) +
            Math.cos(getLatitude().radians) * Math.cos(obj.getLatitude().radians) *
                    Math.cos(obj.getLongitude().radians - getLongitude().radians);
    // c is the cosine of the separation and the square root its sine, so atan2 stays accurate for
    // tiny and near-opposite points; two equator points 90 degrees apart give a = 0, b = 1, c = 0
    // and π/2.
    return new Angle(Math.atan2(Math.sqrt(a * a + b * b), c), stringsEnabled);
  }

  public CelestialBody toEpoch(double targetJD, AstroTypes.EpochType targetEpoch) {
    if (targetEpoch.equals(this.dateMode)) {
      // Returns this same instance, not a copy, when no conversion is needed.
      return this;
    }
    Vector3 result = toVector();
    // The return value is not used; result is read back afterwards, so the conversion has to act
    // on the passed vector.
    Angles.convertEpoch(result, targetJD, dateMode, targetEpoch);
    CelestialBody resultObject = new CelestialBody(result);
    resultObject.dateMode = targetEpoch;
    return resultObject;
  }

  public Position toHorizontal(double julianDay) throws Exception {
    double shDate = Angles.toUniversalTime(julianDay);
    // IEEEremainder reduces longitude minus sidereal time into [-π, π]; mean or apparent sidereal
    // time follows dateMode.
    double azimuth = Math.IEEEremainder(
            -(dateMode.equals(AstroTypes.EpochType.MEAN_DATE) ?
                    SolarCalc.meanSiderealTime(shDate) :
                    SolarCalc.apparentSiderealTime(shDate)
            ).radians + getLongitude().radians,
            Math.PI * 2);
    // The latitude is passed through unchanged.
    double altitude = getLatitude().radians;
    return new Position(azimuth, altitude, stringsEnabled);
  }

  public Angle[] computeHorizon(double julianDay, Position pos) throws Exception {
    Angle[] result = new Angle[2];
    double shSD_Date = Angles.toUniversalTime(julianDay);
    // Hour angle = sidereal time + observer longitude − body longitude, then reduced into [-π, π]
    // below.
    double azimuth = (dateMode.equals(AstroTypes.EpochType.MEAN_DATE) ? SolarCalc.meanSiderealTime(shSD_Date) : SolarCalc.apparentSiderealTime(shSD_Date)).radians + pos.getLongitude().radians - getLongitude().radians;
    result[0] = new Angle(Math.IEEEremainder(azimuth, 2 * Math.PI), stringsEnabled);
    // This is the body's own latitude object, shared rather than copied, so changing it changes
    // the body.
    result[1] = getLatitude();
    return result;
  }

  public Angle[] computeRiseSet(double sh_sD_Date, Position obs, boolean ref) throws Exception {
    // Fills in fixed defaults of 1010 for pressure and 10 for temperature.
    return computeRiseSetRefracted(sh_sD_Date, obs, ref, 1010, 10);
  }

  public Angle[] computeRiseSetRefracted(double sh_sD_Date, Position obs, boolean ref, double pres, double temp) throws Exception {
    Angle[] ha = computeHorizon(sh_sD_Date, obs);
    Angle[] altAz = new Angle[2];
    double ALT = Math.asin(Math.cos(obs.getLatitude().radians) * Math.cos(ha[1].radians) * Math.cos(ha[0].radians)
            + Math.sin(obs.getLatitude().radians) * Math.sin(ha[1].radians));
    // Dividing both atan2 arguments by cos(ALT) leaves the angle unchanged while ALT is below the
    // zenith; adding π turns the south-based result into an azimuth from north.
    double AZ_top = Math.atan2(Math.cos(ha[1].radians) * Math.sin(ha[0].radians) / Math.cos(ALT),
            (Math.sin(obs.getLatitude().radians) * Math.cos(ha[1].radians) * Math.cos(ha[0].radians)
                    - Math.cos(obs.getLatitude().radians) * Math.sin(ha[1].radians)) / Math.cos(ALT)) + Math.PI;
    // atan2 plus π already lies in [0, 2π], so these guards only act on edge values.
    if (AZ_top < 0.0) AZ_top = 2 * Math.PI + AZ_top;
    if (AZ_top > 2 * Math.PI) AZ_top = AZ_top - 2 * Math.PI;
    // Refraction changes only the altitude and works in degrees, hence the conversions; [0] holds
    // azimuth and [1] altitude.
    if (ref) {
      ALT = Math.toRadians(Angles.refract(Math.toDegrees(ALT), pres, temp));
    }
    altAz[0] = new Angle(AZ_top, stringsEnabled);
    altAz[1] = new Angle(ALT, stringsEnabled);
    return altAz;
  }
}
