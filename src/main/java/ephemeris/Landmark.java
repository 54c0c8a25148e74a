/*
 * Holds a named point with a radius, a description and optional start and end times, and projects
 * the point onto a plane centred on a given longitude and latitude.
 */
package ephemeris;

import astro.Position;
import geometry.Vector3;
import utils.JulianDate;

public class Landmark {
    public Position position;
    public double radius;
    public String name;
    public String description;

    public JulianDate startTime;
    public JulianDate endTime;

    public Landmark() {
    }

    public Landmark(String name, double radius, Position equatorial, String description) {
        this.position = equatorial;
        this.radius = radius;
        this.name = name;
        this.description = description;
    }

    public void setStartTime(JulianDate startTime) {
        this.startTime = startTime;
    }

    /**
     * Uses x = sin Δλ cos φ and y = sin φ cos φ0 − cos φ cos Δλ sin φ0, with the centre in
     * radians, then multiplies by scale. A point at the centre maps to (0, 0), and one on the
     * equator 90° east of a centre at latitude 0 maps to (scale, 0).
     */
    public double[] project(double centerLongitude, double centerLatitude, double scale) {
        final double longitude = this.position.getLongitude().radians;
        final double latitude = this.position.getLatitude().radians;

        final double deltaLongitude = longitude - centerLongitude;
        final double projectionX = (Math.sin(deltaLongitude) * Math.cos(latitude));
        final double projectionY = (Math.sin(latitude) * Math.cos(centerLatitude)) - (Math.cos(latitude) * Math.cos(deltaLongitude) * Math.sin(centerLatitude));
        final Vector3 projected = new Vector3(projectionX, projectionY, 0);

        projected.scale(scale);

        return new double[]{projected.getX(), projected.getY()};
    }

    public void setEndTime(JulianDate endTime) {
        this.endTime = endTime;
    }
}
