/*
 * Finds, for a trial angle gamma, one angle for each of the model's two stored positions and
 * returns their difference, so a root finder can search for the gamma at which they agree. Each
 * angle comes from a fixed-point loop that recomputes a position's sky coordinates from the angle
 * just found, until the first angle stops changing.
 */
package ephemeris;

import eclipse.EclipseCalculator;
import astro.Position;
import astro.SkyPosition;
import roots.UnivariateFunction;
import utils.Angles;
import utils.SolarCalc;

class ConjunctionFunction implements UnivariateFunction {
    /**
     * Supplies the frame, the two positions and deltaT; every call reads it and none changes it
     * here.
     */
    private final EclipseCalculator model;

    public ConjunctionFunction(EclipseCalculator model) {
        this.model = model;
    }

    @Override
    public double evaluate(double t) throws Exception {
        final double[] hourAngles = solveAngles(t);

        // Zero exactly where both angles agree; the difference is not wrapped.
        return hourAngles[0] - hourAngles[1];
    }

    public double[] solveAngles(double gamma) throws Exception {
        SkyPosition x0 = model.frame.getEquatorialCoordinates(model.positions[0].getJulianDay());
        SkyPosition x1 = model.frame.getEquatorialCoordinates(model.positions[1].getJulianDay());

        double t0 = Angles.julianDayWithOffset(model.positions[0].getJulianDay(), model.deltaT);
        double t1 = Angles.julianDayWithOffset(model.positions[1].getJulianDay(), model.deltaT);

        // The times and sidereal times stay fixed across the iteration; only the sky positions are
        // refined.
        double siderealTime0 = SolarCalc.apparentSiderealTime(t0).radians;
        double siderealTime1 = SolarCalc.apparentSiderealTime(t1).radians;

        double hourAngle0 = 0.0;
        double hourAngle1 = 0.0;
        // MAX_VALUE forces at least one pass, since the loop first compares it against 0.0.
        double previousHourAngle0 = Double.MAX_VALUE;

        // Iterates until the first angle settles.
        while (Math.abs(hourAngle0 - previousHourAngle0) > 1e-09) {
            double H0 = gamma - x0.getLongitude().radians + siderealTime0;
            double H1 = gamma - x1.getLongitude().radians + siderealTime1;

            // atan keeps each result in (-π/2, π/2); the first pass uses the plain equatorial
            // coordinates, and later passes use those returned for the new point.
            double nextHourAngle0 = Math.atan(-Math.cos(H0) / Math.tan(x0.getLatitude().radians));
            hourAngle1 = Math.atan(-Math.cos(H1) / Math.tan(x1.getLatitude().radians));

            Position positionA = new Position(gamma, nextHourAngle0);
            Position positionB = new Position(gamma, hourAngle1);

            x0 = model.frame.getCoordinates(model.positions[0].getJulianDay(), positionA);
            x1 = model.frame.getCoordinates(model.positions[1].getJulianDay(), positionB);

            previousHourAngle0 = hourAngle0;
            hourAngle0 = nextHourAngle0;
        }

        // hourAngle1 comes from the last pass; only hourAngle0 is checked for convergence.
        return new double[]{hourAngle0, hourAngle1};
    }
}
