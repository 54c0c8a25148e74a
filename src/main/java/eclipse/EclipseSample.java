/*
 * Holds one sample in final public fields, a time, coordinates x, y and z, and an Angle, set only
 * by the constructor.
 */
package eclipse;

import astro.Angle;

public class EclipseSample {
  
  final public double time;
  final public double x;
  final public double y;
  final public double z;
  final public Angle frame;
  
  public EclipseSample(double time, double x, double y, double z, Angle frame) {
    this.time = time;
    this.x = x;
    this.y = y;
    this.z = z;
    this.frame = frame;
  }
  
}
