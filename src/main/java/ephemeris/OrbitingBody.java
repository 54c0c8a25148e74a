/*
 * Models a body with a fixed distance and a reference equatorial position that drifts linearly
 * with time at a yearly rate. The distance, in astronomical units, comes from 1000 / radius
 * parsecs. Position vectors are the drifting direction scaled by that distance, with the Earth's
 * or the Sun's barycentric position subtracted for geocentric or heliocentric results. The
 * apparent position applies light deflection, aberration and precession, in that order.
 */
package ephemeris;

import geometry.Vector3;
import utils.Angles;
import utils.AstroTypes;
import utils.JulianDate;

public class OrbitingBody extends CelestialBody {
    private astro.CelestialBody origin;
    private double[] motion;
    private double orbitRadius;
    private double distance;

    private double epoch;

    public OrbitingBody() {
    }

    /**
     * epoch is a decimal year: the whole part builds a JulianDate with 1, 1, and the fraction adds
     * days at 365.25 per year, so 2000.5 adds 182.625 days.
     */
    public OrbitingBody(String name, astro.CelestialBody origin, double radius, double[] equatorialMotion, double orbitDistance, double rightAscension, double declination, double epoch) {
        final JulianDate t0 = new JulianDate((int) epoch, 1, 1);
        this.epoch = t0.getJulianDay() + (epoch - ((int) epoch)) * 365.25;

        setOrbit(name, origin, radius, equatorialMotion, orbitDistance);

        setApparentLongitude(rightAscension);
        setApparentLatitude(declination);
    }

    /**
     * Returns the first non-blank of: the official name; the formatted catalog number plus the
     * article; the provisional designation plus the article; the default name. Every result is
     * trimmed, and each argument the code reaches is trimmed, so none of those may be null.
     */
    public static String formatName(String officialName, String catalogNumber, String provisionalDesignation, String defaultName, String article) {
        if (!officialName.trim().equals("")) {
            return officialName.trim();
        } else if (!catalogNumber.trim().equals("")) {
            return Angles.formatDesignation(catalogNumber.trim()) + " " + article.trim();
        } else if (!provisionalDesignation.trim().equals("")) {
            return provisionalDesignation.trim() + " " + article.trim();
        } else {
            return defaultName.trim();
        }
    }

    @Override
    public double distance(double timestamp, AstroTypes.OriginCenter origin, AstroTypes.DistanceUnit unit) {
        return distanceFromEarth(timestamp, unit);
    }

    @Override
    public double distanceFromEarth(double timestamp, AstroTypes.DistanceUnit unit) {
        // distance is stored in astronomical units. M and KM go through the metre value, AL and PC
        // divide that metre value by the unit's metres, and any other unit, UA included, returns
        // astronomical units unchanged; the timestamp is not used.
        double r = distance;

        if (unit.equals(AstroTypes.DistanceUnit.M)) {
            r *= 1.4959787066E11;
        } else {
            if (unit.equals(AstroTypes.DistanceUnit.KM)) {
                r = r * 1.4959787066E11 / 1000.0;
            } else {
                if (unit.equals(AstroTypes.DistanceUnit.AL)) {
                    r = r * 1.4959787066E11 / 9.46073047E15;
                } else {
                    if (unit.equals(AstroTypes.DistanceUnit.PC)) {
                        r = r * 1.4959787066E11 / 3.085677582E16;
                    }
                }
            }
        }

        return r;
    }

    @Override
    protected Vector3 getBarycentricPosition(double timestamp) {
        // The direction is scaled by the distance in astronomical units, so the timestamp affects
        // only the direction.
        final Vector3 result = getEquatorialCoordinates(timestamp).toVector();

        result.scale(distanceFromEarth(timestamp, AstroTypes.DistanceUnit.UA));
        return result;
    }

    @Override
    protected Vector3 getGeocentricPosition(double timestamp) throws Exception {
        Vector3 r = getBarycentricPosition(timestamp);
        Vector3 earth = Terra.getInstance().getBarycentricPosition(timestamp);

        r.subtract(earth);
        return r;
    }

    @Override
    protected Vector3 getHeliocentricPosition(double timestamp) {
        Vector3 r = getBarycentricPosition(timestamp);
        Vector3 sun = null;
        // A failure to get the Sun's position is printed and not rethrown.
        try {
            sun = Sun.getInstance().getBarycentricPosition(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        r.subtract(sun);

        return r;
    }

    public astro.CelestialBody getLocation() {
        return origin;
    }

    @Override
    public double getEclipticLongitude(double timestamp) {
        // Returns the stored orbitRadius whatever the timestamp.
        return orbitRadius;
    }

    @Override
    public Vector3 getApparentPosition(double timestamp) throws Exception {
        // Deflection is applied to the geocentric vector first, then aberration from the Earth's
        // velocity scaled by a fixed factor, then precession for the timestamp.
        final Vector3 uaPosition = correctLightDeflection(timestamp, getGeocentricPosition(timestamp));

        final Vector3 aberration = Terra.getInstance().velocity(timestamp);
        aberration.scale(0.005775518329892718);

        applyAberration(timestamp, uaPosition, aberration, false);

        return Angles.precessionFor(timestamp).apply(uaPosition);
    }

    @Override
    public astro.CelestialBody getEquatorialCoordinates(double timestamp) {
        // Yearly motion is given in milliarcseconds.
        final double alpha = Math.toRadians(motion[0] / 3600000.0 / Math.cos(origin.getLatitude().radians));
        // Dividing by 3,600,000 gives degrees per year; the first component is also divided by the
        // cosine of the reference latitude to turn it into a rate in longitude.
        final double delta = Math.toRadians(motion[1] / 3600000.0);

        // Each coordinate is its reference value plus the years since epoch times its rate; for
        // example, motion[1] = 3,600,000 moves the latitude 1° for every 365.25 days past epoch.
        return new astro.CelestialBody(
                origin.getLongitude().radians + (timestamp - epoch) / 365.25 * alpha,
                origin.getLatitude().radians + (timestamp - epoch) / 365.25 * delta
        );
    }

    /**
     * The constructor calls this before setting the apparent coordinates. A radius of 100 gives 10
     * parsecs, about 2,062,648 astronomical units, and a radius of 0 gives an infinite distance
     * rather than an exception.
     */
    public void setOrbit(String name, astro.CelestialBody origin, double radius, double[] equatorialMotion, double orbitDistance) {
        this.name = name;
        initRadius();

        this.origin = origin;
        // 1000 / radius gives parsecs, which are converted to astronomical units.
        this.distance = 1000.0 / radius * 206264.80633624815;
        this.motion = equatorialMotion;

        this.orbitRadius = orbitDistance;
    }
}
