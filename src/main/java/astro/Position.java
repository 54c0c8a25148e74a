package astro;

import geometry.Vector3;
import utils.Angles;
import utils.Axis;
import utils.SolarCalc;

/**
 * A two-dimensional position on the Earth's surface, with latitude and longitude encoded as an angle in radians.
 */
public class Position extends SkyPosition
{
    /**
     * Optional; nothing in this class sets it, so it stays null until setName is called.
     */
    private String name;
    /**
     * Optional; stays null until setLabel is called, and toString prints "null" for an unset name
     * or label.
     */
    private String label;
    private double altitude;

    // semi-major axis of the reference ellipsoid, in meters.
    private static final double SEMI_MAJOR_AXIS = 6.37814E06;
    // semi-minor axis of the reference ellipsoid, in meters.
    private static final double SEMI_MINOR_AXIS = 6.356755288157528E06;
    /**
     * Used by the ellipsoidal distance and by both Vincenty routines; changing it without the two
     * axes would make those results inconsistent.
     */
    private static final double FLATTENING_FACTOR = 0.0033528131778969143; // "f" in the literature
    private static final double ONE_MINUS_FLATTENING = 0.9966471868221031; // 1 - f

    /**
     * Zero-parameter constructor, all fields must be set explicitly.
     */
    public Position()
    {
         super();
    }

    /**
     * Initialize location on the surface of the Earth.
     * @param longitude the angle within the equatorial plane, in radians.
     * @param latitude  the angle from the equatorial plane, in radians.
     */
    public Position(double longitude, double latitude)
    {
        super(longitude, latitude);

        altitude = 0;
    }

    /**
     * Initialize location on the surface of the Earth.
     * @param longitude the angle within the equatorial plane, in radians.
     * @param latitude  the angle from the equatorial plane, in radians.
     * @param altitude the distance from the surface of the ellipsoid, in meters.
     */
    public Position(double longitude, double latitude, double altitude)
    {
        super(longitude, latitude);

        this.altitude = altitude;
    }

    /**
     * Initialize location on the surface of the Earth.
     * @param longitude the angle within the equatorial plane.
     * @param latitude  the angle from the equatorial plane.
     * @param inputInRadians indicates whether input is in radians or degrees.
     */
    public Position(double longitude, double latitude, boolean inputInRadians)
    {
        super(longitude, latitude, inputInRadians);

        altitude = 0;
    }

    /**
     * Initialize location on the surface of the Earth.
     * @param longitude the angle within the equatorial plane.
     * @param latitude  the angle from the equatorial plane.
     */
    public Position(Angle longitude, Angle latitude)
    {
         super(longitude, latitude);
    }

    /**
     * Initialize location on the surface of the Earth.
     * @param another a position that may be distinct to this position object but functionally identical.
     */
    public Position(Position another)
    {
         // Copies only longitude and latitude, so the copy has altitude 0 and a null name and
         // label.
         super(another.getLongitude(), another.getLatitude());
    }

    /**
     * @return the altitude above the ellipsoid, in meters.
     */
    public double getAltitude()
    {
        return altitude;
    }

    /**
     * Geocentric to geodetic latitude on the reference ellipsoid, in radians (its callers pass the
     * latitude of a point's vector). Near ±π/2 the tangent grows without bound and atan2 returns a
     * value close to ±π/2.
     */
    public static double geocentricLatitude(double geodeticLatitude)
    {
        return Math.atan2(Math.tan(geodeticLatitude) * SEMI_MAJOR_AXIS * SEMI_MAJOR_AXIS, 4.04083377935187E13);
    }

    public static double sphericalAzimuth(double[] coords0, double[] coords1)
    {
        return sphericalAzimuthOffset(coords0, coords1, 0D);
    }

    /**
     * Both arrays hold {longitude, latitude} in radians. The result is measured from coords0
     * towards coords and is reduced by offset.
     */
    public static double sphericalAzimuthOffset(double[] coords, double[] coords0, double offset)
    {  
        // Only the sign of the reference latitude is used. It mirrors the formula for the southern
        // hemisphere; a reference on the equator takes the northern form.
        double sign = coords0[1] < 0 ? -1 : 1; // north or south pole

        double Y = (coords[0] - coords0[0]) * sign;

        double azimuth = -sign * Math.atan2(Math.sin(Y), Math.cos(coords0[1] * sign) * Math.tan(coords[1] * sign) - Math.sin(coords0[1] * sign) * Math.cos(Y));

        if (sign > 0)
        {
            // Only northern references are turned half a revolution; IEEEremainder maps the sum
            // into [-π, π].
            azimuth = Math.IEEEremainder(azimuth + Math.PI, 2 * Math.PI);
        }

        double result = ((azimuth < 0) ? azimuth + 2 * Math.PI : azimuth) - offset;

        // A single added turn is enough only while the value is above -2π.
        return (result < 0) ? result + 2 * Math.PI : result;
    }

    /**
     * Polar geocentric latitude.
     *
     * @param geodeticLatitude the geodetic latitude.
     * @return the geocentric latitude.
     */
    public static double polarGeocentricLatitude(double geodeticLatitude)
    {
        return Math.atan2(Math.tan(geodeticLatitude) * SEMI_MINOR_AXIS * SEMI_MINOR_AXIS, 4.06806698596E13);
    }

    // ellipsoidal distance in meters, a great-circle distance corrected for the flattening.
    public double distanceTo(Position target)
    {
        double theta = (getLatitude().radians + target.getLatitude().radians) / 2.,
               sigma = (getLatitude().radians - target.getLatitude().radians) / 2.,
                 phi = (getLongitude().radians - target.getLongitude().radians) / 2.;

        double sinTheta = Math.sin(theta), cosTheta = Math.cos(theta),
               sinSigma = Math.sin(sigma), cosSigma = Math.cos(sigma),
               sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);

        double x = sinSigma * sinSigma * cosPhi * cosPhi + cosTheta * cosTheta * sinPhi * sinPhi,
               y = cosSigma * cosSigma * cosPhi * cosPhi + sinTheta * sinTheta * sinPhi * sinPhi;

        double r = Math.atan(Math.sqrt(x / y));

        // Equal positions give x = 0 and r = 0; returning here avoids the 0/0 in h below.
        if (r == 0)
        {
            return 0;
        }

        double h = Math.sqrt(x * y) / r * 3.;

        return r * 2. * SEMI_MAJOR_AXIS * ((h - 1.) / (y * 2.) * FLATTENING_FACTOR * sinTheta * sinTheta * cosSigma * cosSigma
                + 1. - (h + 1.) / (x * 2.) * FLATTENING_FACTOR * cosTheta * cosTheta * sinSigma * sinSigma);
    }

    // Vincenty's direct formula: the position reached from here along the given azimuth after the given distance in meters.
    public Position destination(Angle degrees, double distance)
    {
        double sinAlphaA = Math.sin(degrees.radians),
               cosAlphaA = Math.cos(degrees.radians);

        double U1 = Math.atan(Math.tan(getLatitude().radians) * ONE_MINUS_FLATTENING);

        double sinU1 = Math.sin(U1),
               cosU1 = Math.cos(U1);

        double sinAlpha = Math.cos(U1) * sinAlphaA,
               sinSquaredAlpha = sinAlpha * sinAlpha,
               cosSquaredAlphaA = 1 - sinSquaredAlpha;

        double uA = 2.7233206608129688E11 * cosSquaredAlphaA / 4.04083377935187E13;

        double B = uA / 1024 * (uA * ((74 - 47 * uA) * uA + -128) + 256);

        // angular distance without the series correction
        double s = distance / ((uA / 16384 * (((320 - 175 * uA) * uA + -768) * uA + 4096) + 1) * SEMI_MINOR_AXIS);

        // Uses the reduced latitude U1, not the geodetic latitude.
        double sigma1 = Math.atan2(Math.tan(U1), Math.cos(degrees.radians)); // angular distance on the sphere from the equator to P1

        double sinSigmaA = Math.sin(s),
               cosSigmaA = Math.cos(s),
               cosTwoSigmaMX = Math.cos((sigma1 + s / 2) * 2);

        int iterations = 0;
        double lasthi = s, sigmaA;

        // Refines the angular distance until two passes differ by at most 1e-8 rad, giving up
        // after 100 passes. The negated test also stops when a NaN appears.
        while (true)
        {
            sigmaA = s + B * sinSigmaA * (cosTwoSigmaMX + 0.25 * B * (cosSigmaA * (cosTwoSigmaMX * 2 * cosTwoSigmaMX + -1)
                    - 0.16666666666666666 * B * cosTwoSigmaMX * (sinSigmaA * 4 * sinSigmaA + -3) * (cosTwoSigmaMX * 4 * cosTwoSigmaMX + -3)));

            double sigmaM = sigma1 + sigmaA / 2;

            cosSigmaA = Math.cos(sigmaA);
            sinSigmaA = Math.sin(sigmaA);
            cosTwoSigmaMX = Math.cos(sigmaM * 2);

            iterations++;

            if (!(Math.abs(lasthi - sigmaA) > 1e-8) || iterations >= 100)
            {
                break;
            }

            lasthi = sigmaA;
        }

        double sinU1SinSigma = sinU1 * sinSigmaA,
               cosU1CosSigma = cosU1 * cosSigmaA;

        double phiResult = Math.atan2(sinU1 * cosSigmaA + cosU1 * sinSigmaA * cosAlphaA,
                Math.sqrt(sinSquaredAlpha + Math.pow(sinU1SinSigma - cosU1CosSigma * cosAlphaA, 2.0)) * ONE_MINUS_FLATTENING);

        double lambdaD = Math.atan2(sinAlphaA * sinSigmaA, cosU1CosSigma - sinU1SinSigma * cosAlphaA);

        double C = 0.00020955082361855714 * cosSquaredAlphaA * ((4 - cosSquaredAlphaA * 3) * FLATTENING_FACTOR + 4);

        // Longitude change on the auxiliary sphere, corrected for the flattening and added to this
        // longitude.
        double lambdaA = getLongitude().radians + (lambdaD - (1 - C) * FLATTENING_FACTOR * sinAlpha
                * (sigmaA + sinSigmaA * C * (cosTwoSigmaMX + C * cosSigmaA * (2 * cosTwoSigmaMX * cosTwoSigmaMX + -1))));

        // the destination position
        return new Position(lambdaA, phiResult);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    // points evenly spaced along the geodesic to the target, this position first.
    public Position[] intermediatePoints(Position target, int points)
    {
        double[] results = vincentyInverse(target);

        Angle degrees = new Angle(results[0]);

        int count = points + 1;

        double[] distances = new double[count];

        Position[] intermediateRawResult = new Position[count];

        intermediateRawResult[0] = new Position(this);

        for (int i = 1; i < count; i++)
        {
            distances[i] = (double) i * results[1] / points;

            // Every point starts from this position along the same initial azimuth, so the errors
            // do not add up from point to point.
            intermediateRawResult[i] = destination(degrees, distances[i]);
        }

        return intermediateRawResult;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    // Vincenty's inverse formula: initial azimuth and distance in meters to the final position.
    public double[] vincentyInverse(Position finalPosition)
    {
        double U1 = Math.atan(Math.tan(getLatitude().radians) * ONE_MINUS_FLATTENING);
        double U2 = Math.atan(Math.tan(finalPosition.getLatitude().radians) * ONE_MINUS_FLATTENING);

        double sinU1 = Math.sin(U1),
               cosU1 = Math.cos(U1),
               sinU2 = Math.sin(U2),
               cosU2 = Math.cos(U2);

        // Difference in longitude, target minus origin; it is the first guess for lambda.
        double L = finalPosition.getLongitude().radians - getLongitude().radians;

        double sinL = Math.sin(L),
               cosL = Math.cos(L);

        double cosSquaredU2 = cosU2 * cosU2,
               cosU1SinU2 = cosU1 * sinU2,
               sinU1CosU2 = sinU1 * cosU2;

        double sinSigmaA = Math.sqrt(cosSquaredU2 * sinL * sinL + Math.pow(cosU1SinU2 - sinU1CosU2 * cosL, 2.0));

        double sinU1SinU2 = sinU1 * sinU2,
               cosU1CosU2 = cosU1 * cosU2;

        double cosSigmaA = sinU1SinU2 + cosL * cosU1CosU2;
        double sigmaA = Math.atan2(sinSigmaA, cosSigmaA);
        // The same position: no distance, and the azimuth is taken as 0.
        if (sigmaA == 0)
        {
            return new double[]{0, 0};
        }
        double sinAlphaA = sinL * cosU1CosU2 / sinSigmaA;
        double cosSquaredAlphaA = 1 - sinAlphaA * sinAlphaA;
        double twoSinU1SinU2 = sinU1 * 2 * sinU2;
        // A geodesic along the equator has cos²α = 0; cos 2σm is then 0.
        double cosTwoSigmaM = cosSquaredAlphaA == 0 ? 0 : cosSigmaA - twoSinU1SinU2 / cosSquaredAlphaA;

        // lambda in the literature = lambdaA
        double lastLambda = 0;
        double sinLambda, azimuthDenominator;

        int iterations = 0;

        // Iterates lambda until two passes differ by at most 1e-8 rad, or for 100 passes. The
        // negated test also stops on NaN, and the last values are then used unchanged.
        while (true)
        {
            double C = 0.00020955082361855714 * cosSquaredAlphaA * ((4 - cosSquaredAlphaA * 3) * FLATTENING_FACTOR + 4);

            double lambda = L + (1 - C) * FLATTENING_FACTOR * sinAlphaA * (sigmaA + sinSigmaA * C *
                        (cosTwoSigmaM + C * cosSigmaA * (cosTwoSigmaM * 2 * cosTwoSigmaM + -1)));

            sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);

            azimuthDenominator = cosU1SinU2 - sinU1CosU2 * cosLambda;

            sinSigmaA = Math.sqrt(cosSquaredU2 * sinLambda * sinLambda + Math.pow(azimuthDenominator, 2.0));
            cosSigmaA = sinU1SinU2 + cosLambda * cosU1CosU2;
            sigmaA = Math.atan2(sinSigmaA, cosSigmaA);
            sinAlphaA = cosU1CosU2 * sinLambda / sinSigmaA;
            cosSquaredAlphaA = 1 - sinAlphaA * sinAlphaA;
            cosTwoSigmaM = cosSquaredAlphaA == 0 ? 0 : cosSigmaA - twoSinU1SinU2 / cosSquaredAlphaA;

            iterations++;

            if (!(Math.abs(lastLambda - lambda) > 1e-8) || iterations >= 100)
            {
                break;
            }

            lastLambda = lambda;
        }

        double uA = cosSquaredAlphaA * 2.7233206608129688E11 / 4.04083377935187E13;

        double B = uA / 1024 * (uA * ((74 - 47 * uA) * uA + -128) + 256);

        double s = (uA / 16384 * (((320 - 175 * uA) * uA + -768) * uA + 4096) + 1) * SEMI_MINOR_AXIS
                * (sigmaA - B * sinSigmaA * (cosTwoSigmaM + 0.25 * B * (cosSigmaA * (2 * cosTwoSigmaM * cosTwoSigmaM + -1)
                - B * 0.16666666666666666 * cosTwoSigmaM * (sinSigmaA * 4 * sinSigmaA + -3) * (4 * cosTwoSigmaM * cosTwoSigmaM + -3))));

        // Uses sinLambda and the denominator from the last pass, so this must stay after the loop.
        double alphaA = Math.atan2(cosU2 * sinLambda, azimuthDenominator);

        return new double[]{alphaA, s};
    }

    /**
     * Returns an Earth-centred vector in meters, turned about Z by the angle SolarCalc returns for
     * the converted date.
     */
    public Vector3 toCartesian(double utcJD) throws Exception
    {
        double epsilon = 0.993305615000412, N, x, y, z;

        double cosLatitude = Math.cos(getLatitude().radians),
               sinLatitude = Math.sin(getLatitude().radians),
               cosLongitude = Math.cos(getLongitude().radians),
               sinLongitude = Math.sin(getLongitude().radians);

        N = 1 / Math.sqrt(cosLatitude * cosLatitude + sinLatitude * epsilon * sinLatitude);

        double radius = N * SEMI_MAJOR_AXIS;

        x = (getAltitude() + radius) * cosLongitude * cosLatitude;
        y = (radius + getAltitude()) * sinLongitude * cosLatitude;
        // The polar component uses a scaled radius, so it is not (radius + altitude).
        z = (epsilon * N * SEMI_MAJOR_AXIS + getAltitude()) * sinLatitude;

        double jd;

        try
        {
            // If conversion fails, the trace is printed and the computation goes on with day 0
            // instead of throwing.
            jd = Angles.toUniversalTime(utcJD);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            jd = 0;
        }

        double rotation = SolarCalc.apparentSiderealTime(jd).radians;

        return new Vector3(x, y, z).rotate(Axis.Z, rotation);
    }

    public Position midpoint(Position sibling)
    {
        // the middle one of three points spaced evenly from here to the sibling.
        return intermediatePoints(sibling, 2)[1];
    }

    public Vector3 toTopocentric(double utcJD)
    {
        double cosLatitude = Math.cos(getLatitude().radians),
               sinLatitude = Math.sin(getLatitude().radians),
               cosLongitude = Math.cos(getLongitude().radians),
               sinLongitude = Math.sin(getLongitude().radians);

        // Radius of curvature in the prime vertical, in meters, used the same way as in
        // toCartesian.
        double alpha = 1. / Math.sqrt(cosLatitude * cosLatitude + 0.993305615000412 * sinLatitude * sinLatitude) * SEMI_MAJOR_AXIS;

        double x = (getAltitude() + alpha) * cosLongitude * cosLatitude,
               y = (alpha + getAltitude()) * sinLongitude * cosLatitude;

        double gmst;

        try
        {
            // A failed conversion falls back to 0 here as well.
            gmst = Angles.toUniversalTime(utcJD);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            gmst = 0;
        }

        double siderealTimeAtGreenwich = SolarCalc.meanSiderealTime(gmst).radians;

        // the z-component is left at 0.
        Vector3 position = new Vector3(-Math.sin(siderealTimeAtGreenwich) * x - Math.cos(siderealTimeAtGreenwich) * y,
                                        Math.cos(siderealTimeAtGreenwich) * x - Math.sin(siderealTimeAtGreenwich) * y, 0);

        // Scales the meter components by a fixed factor; any change to the units must change this
        // constant as well.
        position.scale(4.211548907048327e-11);

        return position;
    }

    /**
     * Example: latitude 0 and altitude 0 give {0, 1}.
     */
    public double[] toPlanarCoordinates()
    {
        // reduced latitude
        double reduced = Math.atan2(SEMI_MINOR_AXIS * Math.tan(getLatitude().radians), SEMI_MAJOR_AXIS);

        // components along the polar axis and in the equatorial plane, in units of the equatorial radius
        return new double[]{ ONE_MINUS_FLATTENING * Math.sin(reduced) + getAltitude() / SEMI_MAJOR_AXIS * Math.sin(getLatitude().radians),
                             Math.cos(reduced) + getAltitude() / SEMI_MAJOR_AXIS * Math.cos(getLatitude().radians)};
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public String formatCoordinates()
    {
        // Longitude is formatted first, then latitude; the boolean picks which hemisphere letters
        // are used.
        return getLongitude().formatDmsHemisphere(true) + " / " + getLatitude().formatDmsHemisphere(false);
    }

    @Override
    public String toString()
    {
        return name + " (" + label + ")";
    }
}
