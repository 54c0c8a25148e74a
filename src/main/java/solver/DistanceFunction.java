/*
 * Gives, for a Julian day, the distance in meters from a fixed position to the point where the
 * eclipse track lies at that moment. The track's degree coordinates become a Position, and
 * Position.distanceTo measures the distance.
 */
package solver;

import astro.Position;
import eclipse.SolarEclipse;
import roots.UnivariateFunction;
import utils.Angles;

/**
 * Distance from a fixed position to the shadow track at a given time.
 */
public class DistanceFunction implements UnivariateFunction
{
    private final SolarEclipse ephemeris;
    private final Position position;

    public DistanceFunction(SolarEclipse ephemeris, Position position)
    {
        this.ephemeris = ephemeris;
        this.position = position;
    }

    @Override
    public double evaluate(double jd)
    {
        double[] coords = ephemeris.track.positionAt(jd);

        if (coords == null)
        {
            // Times with no track point score larger than any real distance.
            return Double.MAX_VALUE;
        }

        // The longitude is passed through Angles.correctLongitude with the ephemeris deltaT before
        // both angles are converted to radians.
        Position position0 = new Position(Math.toRadians(Angles.correctLongitude(coords[0], ephemeris.deltaT)), Math.toRadians(coords[1]));

        return position.distanceTo(position0);
    }
}
