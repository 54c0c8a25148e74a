/*
 * Turns a body's angle at index 1 of computeRiseSet, for a fixed observer, into a function of
 * Julian day in degrees that root finders can evaluate.
 */
package utils;

import astro.Angle;
import astro.Position;
import ephemeris.CelestialBody;
import roots.UnivariateFunction;

public class AltitudeFunction implements UnivariateFunction {
    private final Position observer;
    private final CelestialBody body;

    public AltitudeFunction(final Position observer, final CelestialBody body) {
        this.observer = observer;
        this.body = body;
    }

    @Override
    public double evaluate(final double jd) throws Exception {
        final Angle altitude = body
                .getCoordinates(jd, observer)
                .computeRiseSet(jd, observer, false)[1];
        return altitude.degrees;
    }
}
