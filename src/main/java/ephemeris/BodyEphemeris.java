/*
 * Gives a body's direction and distance from three polynomials in the Julian day: longitude and
 * latitude in degrees, and geocentric distance that the code multiplies by 6.37814E06 m.
 * getEquatorialCoordinates turns the angle polynomials into radians, and distanceFromEarth turns
 * the distance polynomial into metres and then the unit asked for. getDistance,
 * getApparentPosition and getTopocentricPosition build on those two. updatePosition stores the
 * equatorial coordinates in the public position field.
 */
package ephemeris;

import astro.CelestialBody;
import astro.Position;
import geometry.Vector3;
import eclipse.Polynomial;
import utils.AstroTypes.DistanceUnit;
import utils.AstroTypes.EpochType;
import utils.AstroTypes.OriginCenter;
import utils.Angles;

public class BodyEphemeris extends LunarLibration {

    public CelestialBody auxPosition, position;
    private double offset;
    private Polynomial longitudeFunction = null;
    private Polynomial latitudeFunction = null;
    /**
     * Its value, times 6.37814E06, is taken as metres in distanceFromEarth, so it is read in Earth
     * radii.
     */
    private Polynomial distanceFunction = null;

    public BodyEphemeris(double po, Polynomial fa, Polynomial fd, Polynomial fr) {
        offset = po;
        longitudeFunction = fa;
        latitudeFunction = fd;
        distanceFunction = fr;
        // Every instance reports the true-date frame, whatever polynomials it is given.
        referenceFrame = EpochType.TRUE_DATE;
        name = "LLUNA_ECLIPSI";
    }

    @Override
    public double distance(double jd, OriginCenter origin, DistanceUnit units) {
        double r = 0.0;
        // After this block r is in UA; a UA request, or any unit not matched below, returns it
        // unchanged.
        if (origin.equals(OriginCenter.BARYCENTER)) {
            Vector3 bv = getBarycentricPosition(jd);
            r = bv.length();
        } else if (origin.equals(OriginCenter.HELIOCENTER)) {
            Vector3 hv = getHeliocentricPosition(jd);
            r = hv.length();
        } else if (origin.equals(OriginCenter.GEOCENTER)) {
            // km dividit per la UA en km dona UA
            r = distanceFromEarth(jd, DistanceUnit.KM) / 1.4959787066E08;
        }
        // Example: 1 UA asked in KM gives 1.4959787066E11 / 1000 = 1.4959787066E08.
        if (units.equals(DistanceUnit.M)) {
            r *= 1.4959787066E11;
        } else if (units.equals(DistanceUnit.KM)) {
            r = r * 1.4959787066E11 / 1000.0;
        } else if (units.equals(DistanceUnit.PC)) {
            r = r * 1.4959787066E11 / 3.085677582E16;
        } else if (units.equals(DistanceUnit.AL)) {
            r = r * 1.4959787066E11 / 9.46073047E15;
        }

        return r;
    }

    @Override
    public double distanceFromEarth(double jd, DistanceUnit units) {
        // la funcio dona la distancia en radis terrestres; es passa a metres
        double r = distanceFunction.evaluate(jd) * 6.37814E06;

        // Metres and any unmatched unit keep the metre value; a polynomial value of 60 gives
        // 3.8268840E08 m, or 382688.4 km.
        if (units.equals(DistanceUnit.UA)) {
            r = r / 1.4959787066E11;
        } else if (units.equals(DistanceUnit.KM)) {
            r = r / 1000.0;
        } else if (units.equals(DistanceUnit.PC)) {
            r = r / 3.085677582E16;
        } else if (units.equals(DistanceUnit.AL)) {
            r = r / 9.46073047E15;
        }

        return r;
    }

    @Override
    protected Vector3 getBarycentricPosition(double jd) {
        Vector3 bv = null;

        return bv;
    }

    @Override
    public CelestialBody getCoordinates(double jd, Position observer) throws Exception {
        Vector3 az = getTopocentricPosition(jd, observer);
        return new CelestialBody(az);
    }

    @Override
    public double getDistance(double jd, DistanceUnit units) {

        // distancia inicial
        double r = distanceFromEarth(jd, DistanceUnit.M);

        // anem corregint el temps de llum fins que la distancia convergeix
        double ltd;
        while (true) {
            // Light-time step: r metres over c gives seconds, and dividing by 86400 gives days; r
            // = 3.8268840E08 m gives 1.27651 s, about 1.4774E-5 days earlier.
            ltd = distanceFromEarth(jd - r / 2.99792458E08 / 86400.0, DistanceUnit.M);
            // The loop stops once two successive distances differ by at most 1e-11 m, and ltd then
            // holds the converged value used below.
            if (Math.abs(ltd - r) > 1e-11) {
                r = ltd;
            } else {
                break;
            }
        }

        // The value passes through UA so the unit branches match distance(); UA and unmatched
        // units return it as is.
        r = ltd / 1.4959787066E11;

        if (units.equals(DistanceUnit.M)) {
            r = r * 1.4959787066E11;
        } else if (units.equals(DistanceUnit.KM)) {
            r = (r * 1.4959787066E11) / 1000.0;
        } else if (units.equals(DistanceUnit.PC)) {
            r = (r * 1.4959787066E11) / 3.085677582E16;
        } else if (units.equals(DistanceUnit.AL)) {
            r = (r * 1.4959787066E11) / 9.46073047E15;
        }

        return r;
    }

    @Override
    public Vector3 getTopocentricPosition(double jd, Position observer) throws Exception {
        // This is only a direction, scaled next by the geometric distance, which has no light-time
        // correction.
        Vector3 astrometricVector = getEquatorialCoordinates(jd).toVector();

        // The unit direction is scaled to UA before the observer offset, also in UA, is subtracted,
        // so both vectors share units.
        astrometricVector.scale(distanceFromEarth(jd, DistanceUnit.UA));
        Vector3 observer_pos = observer.toCartesian(jd);
        // metres a UA
        observer_pos.scale(6.684587124055793e-12);
        astrometricVector.subtract(observer_pos);
        Vector3 observer_speed = observer.toTopocentric(jd);

        // dividit per la velocitat de la llum en UA/dia
        observer_speed.scale(0.005775518329892718);

        // Its result is not assigned; the method returns astrometricVector as it stands after this
        // call, with false as the last argument.
        applyAberration(jd, astrometricVector, observer_speed, false);

        return astrometricVector;
    }

    @Override
    public CelestialBody getEquatorialCoordinates(double jd) {
        // The local variable shadows the position field, so the field is not set here;
        // updatePosition does that.
        CelestialBody position = new CelestialBody(Math.toRadians(longitudeFunction.evaluate(jd)),
                Math.toRadians(latitudeFunction.evaluate(jd)));
        return position;
    }

    /**
     * Position angle (radians, from north through east) of the Sun's rotation axis seen from the
     * Earth at jd (TT), for the Sun this model follows (Meeus, Astronomical Algorithms, ch. 29).
     */
    public double getHourAngleOffset(double jd) {
        CelestialBody sun = getEquatorialCoordinates(jd);
        // This body's longitude and latitude are treated as right ascension alpha and declination
        // delta.
        double epsilon = Angles.obliquity(jd), alpha = sun.getLongitude().radians, delta = sun.getLatitude().radians;
        // apparent ecliptic longitude (with nutation); the node term takes it without nutation
        double lambda = Math.atan2(Math.sin(alpha) * Math.cos(epsilon) + Math.tan(delta) * Math.sin(epsilon), Math.cos(alpha));
        // Node of the rotation axis: 73.6667° at JD 2396758, growing 1.3958333° per Julian century
        // of 36525 days, so 36525 days later it is 75.0625°.
        double node = Math.toRadians(73.6667 + 1.3958333 * (jd - 2396758.0) / 36525.0);
        double x = Math.atan(-Math.cos(lambda) * Math.tan(epsilon));
        // 7.25° is the axis inclination; each atan term lies in (-π/2, π/2), so the sum lies in
        // (-π, π).
        double y = Math.atan(-Math.cos(lambda - Angles.getNutationInLongitude(jd) - node) * Math.tan(Math.toRadians(7.25)));
        return x + y;
    }

    @Override
    protected Vector3 getGeocentricPosition(double jd) {
        return null;
    }

    @Override
    protected Vector3 getHeliocentricPosition(double jd) {
        return null;
    }

    @Override
    public Vector3 getApparentPosition(double jd) {
        Vector3 ev;
        ev = getEquatorialCoordinates(jd).toVector();
        // Unlike getTopocentricPosition, this scales by the light-time corrected distance from
        // getDistance.
        ev.scale(getDistance(jd, DistanceUnit.UA));
        return ev;
    }

    public void updatePosition(double jd){
        // Each call overwrites the field with the coordinates for the new jd.
        position = getEquatorialCoordinates(jd);
    }

}
