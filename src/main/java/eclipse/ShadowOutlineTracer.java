/*
 * Computes the outline of the penumbra or umbra on the Earth ellipsoid at one instant from a solar
 * eclipse's Besselian polynomials. computeTrack places the shadow-cone apex first, then calls
 * findCrossings for the angles round the shadow circle where the root search changes sign. It
 * sweeps whole-degree and crossing angles through edgePoint, which intersects each apex-to-circle
 * ray with the ellipsoid. The apex, circle values and the lastTime/shadowType cache are shared
 * fields, so findCrossings depends on the apex that computeTrack sets and must reset the cache
 * before edgePoint runs.
 */
package eclipse;

import astro.Position;
import geometry.Vector3;
import ephemeris.Terminator;
import roots.RootFinder;
import solver.ParameterizedFunction;
import utils.Angles;
import utils.Axis;
import utils.AstroTypes.ShadowType;
import utils.AstroTypes.TangencyType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Traces a shadow outline onto the Earth ellipsoid. Shared fields cache per-time values between
 * calls, so the methods are order-dependent.
 */
public class ShadowOutlineTracer {
  
  /**
   * Shadow-cone apex in metres in the rotated Earth frame; centrePosition or edgePoint sets it,
   * and quadraticCoefficients reads it as the line's start.
   */
  private Vector3 observer;
  private Vector3 shadowPosition;
  /**
   * Null until findCrossings first runs; from then on every return from it leaves a value.
   */
  public TangencyType contactType;
  private double shadowRadius;
  private double observerX;
  private double observerY;
  private double latitudeRad;
  private double longitudeRad;
  private double sideSign;
  private ShadowType shadowType = ShadowType.CAP;
  /**
   * These lists are reused. computeTrack clears them on entry and returns points itself, so a
   * later call empties and refills a list the caller still holds.
   */
  private final ArrayList<double[]> points = new ArrayList<double[]>();
  private final ArrayList<double[]> leadPoints = new ArrayList<double[]>(); // points before the first one that misses the Earth
  private final ArrayList<double[]> trailPoints = new ArrayList<double[]>(); // points after the first one that misses the Earth
  /**
   * Ellipsoid semi-axes in metres. Every intersection below solves x²/a² + y²/a² + z²/b² = 1 with
   * these.
   */
  private final double equatorialRadius = 6378140, polarRadius = 6356755.288157528;
  private final ArrayList<Double> angles = new ArrayList<Double>();
  /**
   * MAX_VALUE marks the cache as empty, so the next call always reloads.
   */
  private double lastTime = Double.MAX_VALUE;
  private final SolarEclipse source;
  /**
   * Built over this tracer so the root search can evaluate it; findCrossings sets its time and
   * type before each search.
   */
  private final ParameterizedFunction solver;
  /**
   * Stays null if the Terminator constructor throws; only the SECANT branch of computeTrack reads
   * it.
   */
  public Terminator ephemeris;
  
  public ShadowOutlineTracer(SolarEclipse pass) {
    source = pass;
    solver = new ParameterizedFunction(source, this);
    try {
      ephemeris = new Terminator(source.epoch);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Coefficients of a·t² + b·t + q = 0 for the line observer + t·(shadowPosition − observer)
   * meeting the ellipsoid. t = 0 is observer and t = 1 is shadowPosition.
   */
  private double[] quadraticCoefficients() {
    // Substituting observer + t·D into the ellipsoid equation, with each axis term divided by its
    // semi-axis squared, gives a = |D|², b = 2·observer·D and q = |observer|² − 1. Example on the
    // X axis: observer at 2·equatorialRadius and D = −equatorialRadius give a = 1, b = −4, q = 3,
    // so t = 1 or 3, and t = 1 is the near surface.
    final double diffX = shadowPosition.getX() - observer.getX(),
        diffY = shadowPosition.getY() - observer.getY(),
        diffZ = shadowPosition.getZ() - observer.getZ();
    final double a = (diffX * diffX) / (equatorialRadius * equatorialRadius) + (diffY * diffY) / (equatorialRadius * equatorialRadius)
        + diffZ * diffZ / (polarRadius * polarRadius),
        b = ((observer.getX() * diffX / (equatorialRadius * equatorialRadius) + observer.getY() * diffY / (equatorialRadius * equatorialRadius)
            + observer.getZ() * diffZ / Math.pow(polarRadius, 2)) * 2),
        q = (observer.getX() * observer.getX() / (equatorialRadius * equatorialRadius)) + (observer.getY() * observer.getY() / (equatorialRadius * equatorialRadius))
            + (observer.getZ() * observer.getZ() / (polarRadius * polarRadius)) - 1;
    return new double[] { a, b, q };
  }
  
  /**
   * Returns longitude and latitude in radians where the ray from the apex through the circle point
   * at angleRad meets the ellipsoid. When the ray misses, it returns the NaN that computeTrack
   * tests. Longitude passes through correctLongitude with referenceLongitude.
   */
  private double[] edgePoint(double julianDay, double angleRad, boolean onePoint, ShadowType type) {
    // Reloads only when the time or shadow type changes. Sweeping many angles at one time reuses
    // these values.
    if (julianDay != lastTime || !type.equals(shadowType)) {
      observerX = source.evaluatePoly0(julianDay);
      observerY = source.evaluatePoly1(julianDay);
      
      latitudeRad = Math.toRadians(source.evaluatePoly2(julianDay));
      longitudeRad = Math.toRadians(source.evaluatePoly5(julianDay));
      // coneAxis is the cone's tangent (polynomial 6 for penumbra, 7 for umbra), so shadowRadius /
      // coneAxis is the apex's coordinate along the shadow axis.
      double coneAxis;
      if(type.equals(ShadowType.PENOMBRA)) {
        shadowRadius = source.evaluatePoly3(julianDay);
        coneAxis = source.evaluatePoly6(julianDay);
        // The penumbra keeps −1 whatever the label.
        sideSign = -1;
      } else {
        shadowRadius = source.evaluatePoly4(julianDay);
        coneAxis = source.evaluatePoly7(julianDay);
        // sideSign picks which of the two ellipsoid intersections is kept. It is +1 only for umbra
        // with a code starting "T".
        if(source.label.startsWith("T")) sideSign = 1;
        else sideSign = -1;
      }
      // Example: radius 0.5 and derivative 0.01 put observer 50 units up the axis, i.e. 50
      // equatorial radii after scaling.
      final double axis = shadowRadius / coneAxis;
      observer = new Vector3(observerX, observerY, axis);
      // Rotate about X, then about Z; the two rotations do not commute. All three methods must
      // apply them in this order.
      observer = observer.rotate(Axis.X, -(Math.PI / 2 - latitudeRad));
      observer = observer.rotate(Axis.Z, -(Math.PI / 2 - longitudeRad));
      // Scaling by equatorialRadius turns Earth radii into metres, the units of the ellipsoid
      // axes.
      observer.scale(equatorialRadius);
      
      // Recording the time and type lets the other angles at this instant skip the block above.
      lastTime = julianDay;
      shadowType = type;
    }
    // Edge point of the shadow circle at angleRad, in the plane z = 0.
    final double x0 = observerX - (shadowRadius * Math.cos(angleRad));
    final double y0 = observerY - (shadowRadius * Math.sin(angleRad));
    // The circle point gets the same two rotations and scaling as the apex, so both lie in one
    // frame.
    Vector3 end = new Vector3(x0, y0, 0).rotate(Axis.X, -(Math.PI / 2 - latitudeRad));
    end = end.rotate(Axis.Z, -(Math.PI / 2 - longitudeRad));
    end.scale(equatorialRadius);
    // Same coefficients as quadraticCoefficients, but with this circle point as the far end
    // instead of shadowPosition.
    final double line_x = end.getX() - observer.getX(), line_y = end.getY() - observer.getY(), line_z = end.getZ() - observer.getZ();
    final double a = (line_x * line_x) / (equatorialRadius * equatorialRadius) + (line_y * line_y) / (equatorialRadius * equatorialRadius)
        + line_z * line_z / (polarRadius * polarRadius),
        b = (observer.getX() * line_x / (equatorialRadius * equatorialRadius) + observer.getY() * line_y / (equatorialRadius * equatorialRadius)
            + observer.getZ() * line_z / Math.pow(polarRadius, 2)) * 2;
    final double q = (observer.getX() * observer.getX() / (equatorialRadius * equatorialRadius)) + (observer.getY() * observer.getY() / (equatorialRadius * equatorialRadius))
        + (observer.getZ() * observer.getZ() / (polarRadius * polarRadius)) - 1;
    // With onePoint set, the root is taken as −b / 2a. A crossing angle then lands on the limb
    // rather than giving NaN from a discriminant rounded just below zero.
    double d = 0;
    if(!onePoint) d = b * b - 4 * a * q;
    // A negative d gives NaN through Math.sqrt. computeTrack uses that NaN to detect rays that
    // miss the Earth.
    final double t = (-b + sideSign * Math.sqrt(d)) / (2 * a);
    // t = 1 would be the circle point itself; the kept root is where the ray meets the surface.
    double pointX = observer.getX() + t * (end.getX() - observer.getX()),
        pointY = observer.getY() + t * (end.getY() - observer.getY()),
        pointZ = observer.getZ() + t * (end.getZ() - observer.getZ());
    // Element 0 is used as longitude and element 1 as latitude, in radians; longitude goes to
    // degrees only for correctLongitude.
    final double[] point = new Vector3(pointX, pointY, pointZ).toSpherical();
    return new double[] { Math.toRadians(Angles.correctLongitude(Math.toDegrees(point[0]), source.referenceLongitude)), point[1] };
  }
  
  /**
   * Sets only the edge-point fields, not observer or sideSign. A cache hit here therefore leaves
   * edgePoint without them.
   */
  private Vector3 shadowPositionAt(double julianDay, double angle, ShadowType type) {
    if(julianDay != lastTime || !type.equals(shadowType)) {
      observerX = source.evaluatePoly0(julianDay);
      observerY = source.evaluatePoly1(julianDay);
      
      latitudeRad = Math.toRadians(source.evaluatePoly2(julianDay));
      longitudeRad = Math.toRadians(source.evaluatePoly5(julianDay));
      // Only the circle radius depends on the type; the cone tangent is not read because the apex
      // is left untouched.
      shadowRadius = (type.equals(ShadowType.PENOMBRA)) ? source.evaluatePoly3(julianDay) : source.evaluatePoly4(julianDay);
      
      lastTime = julianDay;
      shadowType = type;
    }
    final double x0 = observerX - (shadowRadius * Math.cos(angle));
    final double y0 = observerY - (shadowRadius * Math.sin(angle));
    Vector3 point = new Vector3(x0, y0, 0);
    point = point.rotate(Axis.X, -(Math.PI / 2 - latitudeRad));
    point = point.rotate(Axis.Z, -(Math.PI / 2 - longitudeRad));
    point.scale(equatorialRadius);
    return point;
  }
  
  /**
   * Computes the same apex as edgePoint, but without the cache and without touching any field;
   * toRadians(90 − d) equals edgePoint's π/2 − latitudeRad.
   */
  private Vector3 centrePosition(double julianDay, ShadowType type) {
    double axis;
    double coneAxis;
    if(type.equals(ShadowType.PENOMBRA)) {
      axis = source.evaluatePoly3(julianDay);
      coneAxis = source.evaluatePoly6(julianDay);
    } else {
      axis = source.evaluatePoly4(julianDay);
      coneAxis = source.evaluatePoly7(julianDay);
    }
    final double cx = source.evaluatePoly0(julianDay);
    final double cy = source.evaluatePoly1(julianDay);
    Vector3 centre = new Vector3(cx, cy, axis / coneAxis);
    centre = centre.rotate(Axis.X, -Math.toRadians(90 - source.evaluatePoly2(julianDay)));
    centre = centre.rotate(Axis.Z, -Math.toRadians(90 - source.evaluatePoly5(julianDay)));
    centre.scale(equatorialRadius);
    return centre;
  }
  
  /**
   * Reads the observer field, which must already be set. Negative means the line misses the
   * ellipsoid; zero means it grazes.
   */
  public double discriminant(double julianDay, double angle, ShadowType type) {
    // Replaces the end point that quadraticCoefficients reads; the start is whatever observer
    // holds at the time.
    shadowPosition = shadowPositionAt(julianDay, angle, type);
    final double[] coeffs = quadraticCoefficients();
    final double D = coeffs[1] * coeffs[1] - 4 * coeffs[0] * coeffs[2];
    return D;
  }
  
  /**
   * Returns up to two angles in radians between 0 and 2π taken from the root search's brackets. It
   * sets contactType from their count: none INTERNA, one TANGENT, two SECANT.
   */
  public ArrayList<Double> findCrossings(double t, ShadowType type) throws Exception {
    final ArrayList<Double> solutions = new ArrayList<Double>();
    // Outside the epochs of polynomials 0 to 3 there is no shadow data. The result is empty with
    // EXTERNA.
    if((type.equals(ShadowType.PENOMBRA) && (t < source.getPositions()[0].getJulianDay() || t > source.getPositions()[3].getJulianDay())) ||
        (type.equals(ShadowType.OMBRA) && (t < source.getVelocities()[0].getJulianDay() || t > source.getVelocities()[3].getJulianDay()))) {
      contactType = TangencyType.EXTERNA;
      return solutions;
    }
    
    // setState must come first so that the search evaluates this time and type.
    solver.setState(t, type);
    // Searches 0 to 2π, passing 360 and 2 as findBrackets' further arguments. Each root is a
    // bracket's midpoint: a bracket of 45° to 46° gives 45.5° in radians.
    final double[][] brackets = RootFinder.findBrackets(solver, 0, Math.PI * 2, 360, 2);
    final double a = (brackets[0][0] + brackets[0][1]) / 2;
    final double b = (brackets[1][0] + brackets[1][1]) / 2;
    // A midpoint of exactly 0 is treated as no root.
    if(a != 0) solutions.add(a);
    if(b != 0) solutions.add(b);
    
    switch(solutions.size()) {
    case 0:
      contactType = TangencyType.INTERNA;
      break;
    case 1:
      contactType = TangencyType.TANGENT;
      break;
    case 2:
      contactType = TangencyType.SECANT;
      break;
    }
    // Clears the cache that shadowPositionAt filled, so edgePoint recomputes observer and
    // sideSign.
    lastTime = Double.MAX_VALUE;
    return solutions;
  }
  
  /**
   * @return the outline of the shadow as longitude/latitude pairs in degrees, or null if no point of it lies on the Earth
   */
  public ArrayList<double[]> computeTrack(ShadowType type, double julianDay) throws Exception {
    // CAP and MAX_VALUE force the first edgePoint call to reload for this time and type.
    shadowType = ShadowType.CAP;
    lastTime = Double.MAX_VALUE;
    // Set before findCrossings because discriminant reads observer.
    observer = centrePosition(julianDay, type);
    points.clear();
    leadPoints.clear();
    trailPoints.clear();
    angles.clear();
    // 0° through 360° inclusive, so the ring's first and last angles coincide.
    for(int i = 0; i < 361; i++) {
      final double copy = i;
      angles.add(Math.toRadians(copy));
    }
    // Crossing angles join the sweep so the outline holds the exact limb points, where edgePoint
    // takes the single root.
    final ArrayList<Double> crossings = findCrossings(julianDay, type);
    for(final double crossing : crossings) {
      final double arc = Math.abs(Math.toDegrees(crossing));
      // A crossing within 1e-6° of a whole degree is skipped as a duplicate. Example: 45.3° is
      // added; 45.0000001° is not.
      if(Math.abs(arc - Math.round(arc)) > 1e-6) angles.add(crossing);
    }
    // Sorting places each crossing between whole degrees. The contains test below matches it by
    // exact equality, which holds because the same double is stored in both lists.
    Collections.sort(angles);
    boolean recrossed = false; // set once a point misses the Earth
    // After the first miss, every later hit goes to trailPoints, and a second miss does not switch
    // back; only the runs before and after the first miss are kept.
    for(final double angleRad : angles) {
      // Points are in radians until the final loop.
      final double[] point = edgePoint(julianDay, angleRad, crossings.contains(angleRad), type); // longitude and latitude
      if(!Double.isNaN(point[0]) && !recrossed) leadPoints.add(point);
      if(!Double.isNaN(point[0]) && recrossed) trailPoints.add(point);
      if(Double.isNaN(point[0]) && !recrossed) recrossed = true;
    }
    // Trail before lead rejoins an arc split by the 0°/360° seam. Example: hits at 0–100°, misses
    // at 101–250°, hits at 251–360° give 251…360 then 0…100.
    points.addAll(trailPoints);
    points.addAll(leadPoints);
    // Null when every ray misses the Earth.
    if(points.size() == 0) return null;
    // Only an outline cut twice is joined along the terminator. This branch reads the first two
    // and last two points, so it needs at least two; TANGENT and INTERNA outlines stay as swept.
    if(contactType.equals(TangencyType.SECANT)) {
      // cn1 and cn2 are the first two points of the joined outline; cf1 and cf2 are the last two.
      final Vector3 cn1 = new Vector3(points.get(0)[0], points.get(0)[1]),
          cn2 = new Vector3(points.get(1)[0], points.get(1)[1]),
          cf1 = new Vector3(points.get(points.size() - 1)[0], points.get(points.size() - 1)[1]),
          cf2 = new Vector3(points.get(points.size() - 2)[0], points.get(points.size() - 2)[1]);
      // the first and last points are moved onto the terminator
      final double angle1 = Position.sphericalAzimuth(points.get(0), ephemeris.observer);
      final double angle2 = Position.sphericalAzimuth(points.get(1), ephemeris.observer);
      // Each terminator result from lookup is built into a Vector3 the same way as the outline
      // points.
      final double[] term1Polar = ephemeris.lookup(angle1), term2Polar = ephemeris.lookup(angle2);
      final Vector3 term1 = new Vector3(term1Polar[0], term1Polar[1]),
          term2 = new Vector3(term2Polar[0], term2Polar[1]);
      final double angle3 = Position.sphericalAzimuth(points.get(points.size() - 1), ephemeris.observer);
      final double angle4 = Position.sphericalAzimuth(points.get(points.size() - 2), ephemeris.observer);
      final double[] term3Polar = ephemeris.lookup(angle3), term4Polar = ephemeris.lookup(angle4);
      final Vector3 term3 = new Vector3(term3Polar[0], term3Polar[1]),
          term4 = new Vector3(term4Polar[0], term4Polar[1]);
      
      // Each cross product is the normal of the plane through two points. The limb ends are
      // extended to where their plane meets the terminator's.
      final Vector3 normCN = cn1.cross(cn2), normTerm1 = term1.cross(term2);
      // Solves normCN·v = 0 and normTerm1·v = 0 with y fixed to cn1's y.
      final double yCN = cn1.getY(), zCN = (normCN.getX() * normTerm1.getY() - normCN.getY() * normTerm1.getX()) * yCN /
          (normCN.getZ() * normTerm1.getX() - normCN.getX() * normTerm1.getZ()), xCN = -(normCN.getY() * yCN + normCN.getZ() * zCN) / normCN.getX();
      final Vector3 cn = new Vector3(xCN, yCN, zCN);
      // keep the intersection on the side of the original point
      if(Math.abs(cn.angleTo(new Vector3(points.get(0)[0], points.get(0)[1]))) > Math.PI / 4) cn.negate();
      // Overwrites the first point's array in place. The same array is appended again as the
      // closing point, so the closing point is the moved one too.
      points.get(0)[0] = cn.getLongitude();
      points.get(0)[1] = cn.getLatitude();
      final double cnLon = points.get(0)[0], cnLat = points.get(0)[1];
      
      final Vector3 normCF = cf1.cross(cf2), normTerm3 = term3.cross(term4);
      final double yCF = cf1.getY(), zCF = (normCF.getX() * normTerm3.getY() - normCF.getY() * normTerm3.getX()) * yCF /
          (normCF.getZ() * normTerm3.getX() - normCF.getX() * normTerm3.getZ()), xCF = -(normCF.getY() * yCF + normCF.getZ() * zCF) / normCF.getX();
      final Vector3 cf = new Vector3(xCF, yCF, zCF);
      // The planes meet along a line with two opposite directions. The one within 45° of the
      // original end is kept.
      if(Math.abs(cf.angleTo(new Vector3(points.get(points.size() - 1)[0], points.get(points.size() - 1)[1]))) > Math.PI / 4) cf.negate();
      // The last point is moved before the arc is built, so pathBetween receives both moved ends.
      points.get(points.size() - 1)[0] = cf.getLongitude();
      points.get(points.size() - 1)[1] = cf.getLatitude();
      final double cfLon = cf.getLongitude(), cfLat = cf.getLatitude();
      
      // Terminator arc joining the two moved ends. It is appended after the last point.
      final ArrayList<double[]> segment = ephemeris.pathBetween(cnLon, cnLat, cfLon, cfLat);
      points.addAll(segment);
      
      // close the path
      points.add(points.get(0));
    }
    
    // Converts radians to degrees. Latitude goes through geocentricLatitude first.
    for(int i = 0; i < points.size(); i++) {
      // Each slot gets a new array instead of being converted in place. The first point's array,
      // also stored as the closing point, is therefore converted once per slot and never twice.
      points.set(i, new double[] { Math.toDegrees(points.get(i)[0]),
          Math.toDegrees(Position.geocentricLatitude(points.get(i)[1])) });
    }
    
    return points;
  }
  
}
