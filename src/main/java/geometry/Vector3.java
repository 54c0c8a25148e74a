package geometry;

import utils.Axis;

/**
 * Cartesian triple. scale, add, subtract, normalize and negate change this vector (and return it);
 * rotate, rotateAbout, cross, plus and times return new vectors.
 */
public class Vector3 {
  private double x, y, z;

  public Vector3(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Unit vector towards longitude lon and latitude lat (radians). */
  public Vector3(double lon, double lat) {
    this(Math.cos(lon) * Math.cos(lat), Math.sin(lon) * Math.cos(lat), Math.sin(lat));
  }

  public Vector3(double[] xyz) {
    this(xyz[0], xyz[1], xyz[2]);
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  public double length() { return Math.sqrt(lengthSquared()); }
  public double lengthSquared() { return x * x + y * y + z * z; }

  public double dot(Vector3 v) { return x * v.x + y * v.y + z * v.z; }

  public Vector3 cross(Vector3 v) {
    return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
  }

  /** Angle between the two vectors, radians. */
  public double angleTo(Vector3 v) {
    return Math.atan2(cross(v).length(), dot(v));
  }

  /** Position angle of (x, y) in the xy plane, radians. */
  public double angle() { return Math.atan2(y, x); }

  public double getLongitude() { return Math.atan2(y, x); }
  public double getLatitude() { return Math.atan2(z, Math.hypot(x, y)); }

  /** {longitude, latitude} in radians. */
  public double[] toSpherical() { return new double[] { getLongitude(), getLatitude() }; }

  public Vector3 copy() { return new Vector3(x, y, z); }

  /** This vector turned counter-clockwise by angle (radians) about the given axis. */
  public Vector3 rotate(Axis axis, double angle) {
    double c = Math.cos(angle), s = Math.sin(angle);
    switch (axis) {
      case X: return new Vector3(x, c * y - s * z, s * y + c * z);
      case Y: return new Vector3(c * x + s * z, y, -s * x + c * z);
      default: return new Vector3(c * x - s * y, s * x + c * y, z);
    }
  }

  /** This vector turned by angle (radians) about axis (Rodrigues). */
  public Vector3 rotateAbout(Vector3 axis, double angle) {
    Vector3 k = axis.copy().normalize();
    double c = Math.cos(angle), s = Math.sin(angle);
    return copy().scale(c).add(k.cross(this).scale(s)).add(k.scale(k.dot(this) * (1 - c)));
  }

  public Vector3 scale(double f) {
    x *= f; y *= f; z *= f;
    return this;
  }

  public Vector3 add(Vector3 v) {
    x += v.x; y += v.y; z += v.z;
    return this;
  }

  public Vector3 subtract(Vector3 v) {
    x -= v.x; y -= v.y; z -= v.z;
    return this;
  }

  public Vector3 normalize() {
    return scale(1.0 / length());
  }

  public Vector3 negate() {
    return scale(-1.0);
  }

  /** A new vector: this one times f. */
  public Vector3 times(double f) { return copy().scale(f); }

  /** A new vector: this one plus v. */
  public Vector3 plus(Vector3 v) { return copy().add(v); }
}
