package ephemeris;

import astro.Position;
import roots.UnivariateFunction;

/**
 * Difference between the angles that the boundary's origin gives for the points of two paths
 * at the same argument, given in degrees.
 */
class DifferenceFunction implements UnivariateFunction {
    private final Terminator firstPath;
    private final Terminator secondPath;
    private final VisibilityBoundary observatory;

    public DifferenceFunction(VisibilityBoundary observatory, Terminator pathA, Terminator pathB) {
        this.firstPath = pathA;
        this.secondPath = pathB;
        this.observatory = observatory;
    }

    /**
     * Takes degrees but looks paths up in radians. It is zero where both paths give the same
     * angle, which suits root finding, and the difference is not wrapped.
     */
    @Override
    public double evaluate(double latitude) {
        final double[] boundaryA = firstPath.lookup(Math.toRadians(latitude));
        final double[] boundaryB = secondPath.lookup(Math.toRadians(latitude));
        final Position positionA = new Position(boundaryA[0], boundaryA[1]);
        final Position positionB = new Position(boundaryB[0], boundaryB[1]);

        final double parallaxAngleA = observatory.vertex.distanceTo(positionA);
        final double parallaxAngleB = observatory.vertex.distanceTo(positionB);

        return parallaxAngleB - parallaxAngleA;
    }
}
