/*
 * Models a body whose place comes from three polynomials in time instead of an orbit: longitude
 * and latitude in degrees, and a distance whose value is multiplied by 6378140 to give metres.
 * getEquatorialCoordinates and distanceFromEarth evaluate these polynomials directly. getDistance
 * re-evaluates the distance at earlier times to allow for light travel. getApparentPosition and
 * getTopocentricPosition build vectors from direction and distance, and updatePosition caches the
 * direction in currentPosition.
 */
package ephemeris;

import astro.Position;
import eclipse.Polynomial;
import geometry.Vector3;
import utils.AstroTypes;

/**
 * A class representing a celestial body used in eclipse calculations. A position
 * is calculated from polynomials.
 *
 */
public class EclipseBody extends CelestialBody {
  public astro.CelestialBody currentPosition;
  public astro.CelestialBody referencePosition;
  private Polynomial longitudeSource = null;
  private Polynomial latitudeSource = null;
  private Polynomial distanceSource = null;

  public EclipseBody(double epoch, Polynomial lon, Polynomial lat, Polynomial dist) {
    longitudeSource = lon;
    latitudeSource = lat;
    distanceSource = dist;
    referenceFrame = AstroTypes.EpochType.TRUE_DATE;
    name = "ASTRE_ECLIPSI";
    setMagnitude(0.0D);
  }

  @Override
  public double distanceFromEarth(double z, AstroTypes.DistanceUnit units) {
    double result;
    // Example: a polynomial value of 60 gives 382688400 m, or 382688.4 in KM; M and any unit not
    // tested below leave the metre value unchanged.
    result = distanceSource.evaluate(z);
    result *= 6378140.0D;
      double div;
    if (units.equals(AstroTypes.DistanceUnit.UA)) {
      div = 1.4959787066E11D;
      result /= div;
    }
    else if (units.equals(AstroTypes.DistanceUnit.KM)) {
      div = 1000.0D;
      result /= div;
    }
    else if (units.equals(AstroTypes.DistanceUnit.PC)) {
      div = 3.085677582E16D;
      result /= div;
    }
    else if (units.equals(AstroTypes.DistanceUnit.AL)) {
      div = 9.46073047E15D;
      result /= div;
    }
    return result;
  }

  @Override
  protected Vector3 getBarycentricPosition(double z) {
    return null;
  }

  @Override
  public double getDistance(double z, AstroTypes.DistanceUnit units) {
    double r1 = this.distanceFromEarth(z, AstroTypes.DistanceUnit.M);
    double delta;

    // Iterate the light-time correction until the distance converges
    while (true) {
      // Time is pushed back by distance over light speed, in days. The loop has no iteration cap
      // and stops once two successive distances differ by at most 1e-11 m.
      double time = z - r1 / 2.99792458E8D / 86400.0D;
      delta = this.distanceFromEarth(time, AstroTypes.DistanceUnit.M);
      if (!(Math.abs(delta - r1) > 1.0E-11D)) {
        break;
      }
      r1 = delta;
    }

    double d;
    // Converted to UA first and scaled back for the listed units, so UA and any unlisted unit
    // return the UA value.
    delta /= 1.4959787066E11D;

    if (units.equals(AstroTypes.DistanceUnit.M)) {
      d = 1.4959787066E11D;
      delta *= d;
    }
    else if (units.equals(AstroTypes.DistanceUnit.KM)) {
      d = 1000.0D;
      delta = delta * 1.4959787066E11D / d;
    }
    else if (units.equals(AstroTypes.DistanceUnit.PC)) {
      d = 3.085677582E16D;
      delta = delta * 1.4959787066E11D / d;
    }
    else if (units.equals(AstroTypes.DistanceUnit.AL)) {
      d = 9.46073047E15D;
      delta = delta * 1.4959787066E11D / d;
    }

    return delta;
  }

  @Override
  public Vector3 getTopocentricPosition(double z, Position obs) throws Exception {
    Vector3 glat = this.getEquatorialCoordinates(z).toVector();
    // Distance is taken at z itself, without the light-time loop of getDistance.
    glat.scale(this.distanceFromEarth(z, AstroTypes.DistanceUnit.UA));
    Vector3 pos = obs.toCartesian(z);
    // The factor is the reciprocal of 1.4959787066E11, putting the observer vector on glat's UA
    // scale before subtraction.
    pos.scale(6.684587124055793E-12D);
    glat.subtract(pos);
    Vector3 vel = obs.toTopocentric(z);
    vel.scale(0.005775518329892718D);
    // glat is corrected in place using the scaled observer velocity.
    this.applyAberration(z, glat, vel, false);
    return glat;
  }

  @Override
  public astro.CelestialBody getEquatorialCoordinates(double z) {
    double lon = longitudeSource.evaluate(z);
    double lat = latitudeSource.evaluate(z);
    astro.CelestialBody out = new astro.CelestialBody(Math.toRadians(lon), Math.toRadians(lat));
    return out;
  }

  @Override
  protected Vector3 getGeocentricPosition(double z) {
    return null;
  }

  @Override
  protected Vector3 getHeliocentricPosition(double z) {
    return null;
  }

  @Override
  public double getEclipticLongitude(double z) {
    return 0.0D;
  }

  @Override
  public Vector3 getApparentPosition(double z) {
    Vector3 glat = getEquatorialCoordinates(z).toVector();
    // Unlike getTopocentricPosition, this uses the light-time corrected distance, with no observer
    // offset or aberration.
    glat.scale(getDistance(z, AstroTypes.DistanceUnit.UA));
    return glat;
  }

  public void updatePosition(double z) {
    currentPosition = getEquatorialCoordinates(z);
  }

  public void setHeight(double x) {
    radius = x;
  }
}
