/*
 * Holds a point as longitude and latitude Angle objects, with package-level constructors,
 * accessors and conversion to a unit vector. Two static helpers project a point given in degrees
 * onto a plane around a center: offsetEast keeps true angular distance scaled to r at 90 degrees,
 * offsetNorth uses the gnomonic form.
 */
package astro;

import geometry.Vector3;

/**
 * A descriptor of a single point in the sky, including spherical coordinates in both Equatorial and Horizontal coordinates
 */
public class SkyPosition {
  /**
   * a wrapper for raw spherical coordinate - provided formatting capabilities
   */
  private Angle latitude;
  /**
   * a wrapper for raw spherical coordinate - provided formatting capabilities
   */
  private Angle longitude;

  /**
   * k is the angular distance from the center and pathAngle its bearing; a point 90 degrees away
   * lands at distance r, and the result is [east, north].
   */
  public static double[] offsetEast(double x, double y, double cx, double cy, double r) {
    double xlon = Math.toRadians(x);
    double xlat = Math.toRadians(y);
    double clon = Math.toRadians(cx);
    double clat = Math.toRadians(cy);
    double sinterm = Math.sin(xlat) * Math.sin(clat);
    double a = Math.cos(xlat) * Math.cos(clat) * Math.cos(xlon - clon);
    double b = Math.cos(xlat) * Math.sin(clat) * Math.cos(xlon - clon);
    double k = Math.acos(a + sinterm);
    double pathAngle = Math.atan2(Math.cos(xlat) * Math.sin(xlon - clon), Math.sin(xlat) * Math.cos(clat) - b);
    double distance = 2.0 * r / Math.PI * k;
    double ex = distance * Math.sin(pathAngle);
    double ny = distance * Math.cos(pathAngle);
    double[] d = new double[2];
    d[0] = ex;
    d[1] = ny;
    return d;
  }

  /**
   * k is the cosine of the separation; dividing by it gives the gnomonic projection, so points 90
   * degrees from the center divide by zero and the center maps to (0, 0).
   */
  public static double[] offsetNorth(double x, double y, double cx, double cy, double r) {
    double xlon = Math.toRadians(x);
    double xlat = Math.toRadians(y);
    double clon = Math.toRadians(cx);
    double clat = Math.toRadians(cy);
    double sinterm = Math.sin(xlat) * Math.sin(clat);
    double a = Math.cos(xlat) * Math.cos(clat) * Math.cos(xlon - clon);
    double k = a + sinterm;
    double ex = Math.sin(xlon - clon) * Math.cos(xlat) / k * r;
    double ny = (Math.cos(clat) * Math.sin(xlat) - Math.sin(clat) * Math.cos(xlat) * Math.cos(xlon - clon)) / k * r;
    double[] g = new double[2];
    g[0] = ex;
    g[1] = ny;
    return g;
  }

  SkyPosition() {
    latitude = new Angle(0.0);
    longitude = new Angle(0.0);
  }

  SkyPosition(double xlon, double xlat) {
    latitude = new Angle(xlat);
    longitude = new Angle(xlon);
  }

  SkyPosition(double xlon, double xlat, boolean stringsEnabled) {
    latitude = new Angle(xlat, stringsEnabled);
    longitude = new Angle(xlon, stringsEnabled);
  }

  /**
   * Stores the given Angle objects themselves, not copies; note the longitude-first order.
   */
  SkyPosition(Angle aLon, Angle aLat) {
    latitude = aLat;
    longitude = aLon;
  }

  public Angle getLatitude() {
    return this.latitude;
  }

  public void setLatitude(Angle lat) {
    latitude = lat;
  }

  public Angle getLongitude() {
    return this.longitude;
  }

  public void setLongitude(Angle lon) {
    longitude = lon;
  }

  /**
   * conversion of the (lat,lon) pair to a (x,y,z) triplet (used for rotation correction)
   */
  public Vector3 toVector() {
    // Builds the unit vector with x toward longitude 0 on the equator; z holds cos(latitude) and w
    // sin(latitude), which becomes the third component.
    double x = Math.cos(getLongitude().radians);
    double y = Math.sin(getLongitude().radians);
    double z = Math.cos(getLatitude().radians);
    double w = Math.sin(getLatitude().radians);
    return new Vector3((x * z), (y * z), w);
  }
}
