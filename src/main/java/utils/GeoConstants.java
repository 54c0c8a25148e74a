/*
 * Holds fixed positions built from radian values, plus an eccentricity computed once at class load
 * as sqrt(1 − k²) from the constant k.
 */
package utils;

import astro.Position;

public class GeoConstants {
    public static final Position NORTH_POLE = new Position(0, Math.PI/2);
    public static final Position SOUTH_POLE = new Position(0, -Math.PI/2);
    public static final Position ANTIMERIDIAN_POINT = new Position(Math.PI, 0);
    public static final double ECCENTRICITY = Math.sqrt(1 - Math.pow(0.9966471868221031, 2));
}
