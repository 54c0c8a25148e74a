/*
 * Traces where lines from a celestial source's position just touch a flattened globe, by sweeping
 * planes about the source direction, and turns that outline into map paths and closed polygons.
 * pointsFor is the entry point. At altitude zero it runs computeTerminator, which fills the shared
 * table read by sliceAfter, headOf, pathSegment, lookup and closePolygon, so it must run before
 * them. Other altitudes go to pointsAtAltitude, which solves a quartic per plane and leaves the
 * table alone. Without an observer, the table stays in sweep order and is indexed as whole
 * degrees; with one, it is sorted by azimuth from that observer and searched instead.
 */
package ephemeris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import astro.Angle;
import astro.Position;
import astro.SkyPosition;
import geometry.Matrix3;
import geometry.Vector3;
import roots.PolynomialSolver;
import utils.Angles;
import utils.Axis;
import utils.AstroTypes;
import utils.DeltaT;
import utils.GeoMath;
import utils.SolarCalc;

public class Terminator {

	public double time;

	public AstroTypes.Direction pole = AstroTypes.Direction.NORD;

	private final double maxLatitude = Math.toRadians(89.95);
	private final double maxLongitude = Math.toRadians(179.99999);
	private final double minLongitude = Math.toRadians(-179.99999);
	
	
	/**
	 * A point p lies on the globe when frame.apply(p) has this squared length; dividing it by a
	 * scaled axis's squared length gives that section's squared semi-axis.
	 */
	private final double scaleConstant = 4.06806698596E13;
	
	private final double unit = 1;
	
	private final double axisRatio = 0.9966471868221031;
	
	/**
	 * The sentinel -9999 means unset; the first computeTerminator stores the DeltaT value for its
	 * date, and every later date reuses it.
	 */
	private double cachedOffset = -9999;
	
	private final Matrix3 frame = new Matrix3();


	private final CelestialBody source;
	/**
	 * One sample per degree: pointsAtAltitude sweeps all 361, while computeTerminator sweeps 180
	 * for each of its two tangent points.
	 */
	private final int samples = 361;
	public boolean clockwise = true;
	/**
	 * Azimuth in degrees from observer to the lowest-longitude outline point; closePolygon rounds
	 * it to the index where the rotated outline starts.
	 */
	public double startOffset = 0D;

	public double[] observer;

	/**
	 * True when no observer was given; table then keeps sweep order, and its indices stand for
	 * whole degrees.
	 */
	private boolean tabulated = true;
	/**
	 * Each entry is {longitude, latitude, azimuth} in radians; azimuth stays 0 in tabulated mode.
	 */
	private ArrayList<double[]> table = new ArrayList<>();
	private final Comparator<double[]> pointComparator = (a, b) -> {
		if (a[1] < b[1])
			return -1;
		else if (a[1] > b[1])
			return 1;
		else
			return 0;
	};
	
	private final Comparator<double[]> angleComparator = (a, b) -> {
		if (a[2] < b[2])
			return -1;
		else if (a[2] > b[2])
			return 1;
		else
			return 0;
	};
	public Terminator(CelestialBody src) {
		this(src, null);
	}
	/**
	 * A non-null observer turns off tabulated mode, so the table is sorted by azimuth from this
	 * fixed point instead of being indexed by degree.
	 */
	public Terminator(CelestialBody src, double[] observer) {
		source = src;
		frame.setScale(1.0, 1.0, 1.0033640923510632);
		if (observer != null)
			this.tabulated = false;
		this.observer = observer;
	}

	/**
	 * Returns entries from (int) from + 1 up to 359, leaving out index 360, the copy of entry 0;
	 * from = 350.7 gives 351..359, reversed when cw.
	 */
	private ArrayList<double[]> sliceAfter(double from, boolean cw) {
		ArrayList<double[]> l;
		int start = (int) from + 1;
		if (start > 360 )
			return new ArrayList<>();
		if (cw) {
			l = new ArrayList<double[]>(table.subList(start, 360));
			Collections.reverse(l);
		} else
			l = new ArrayList<double[]>(table.subList(start, 360));

		return l;
	}
	/**
	 * For each of 361 planes, solves where the plane's ellipse section meets lines at the given
	 * altitude. Only points whose recomputed altitude is within 0.01 degree are kept. The result
	 * is {longitude, latitude} in degrees, sorted by latitude.
	 */
	private ArrayList<double[]> pointsAtAltitude(double time, double altitude) throws Exception {
		double[] e = new double[0];
		ArrayList<double[]> altitudeTerminator = new ArrayList<>();
		Vector3 vector = source.getEquatorialCoordinates(time).toVector();
		double j = Angles.toUniversalTime(time);
		Angle alpha = SolarCalc.apparentSiderealTime(j);

		Vector3 vm = vector.rotate(Axis.Z, -alpha.radians);
		
		// (y, -x, 0) is perpendicular to the direction, so rotating it about that direction sweeps
		// planes that all contain the direction.
		double ax = vm.getY();
		double ay = -vm.getX();
		double az = 0D;
		
		Vector3 rotationAxis = new Vector3(ax, ay, az);
		rotationAxis.normalize();

		double sunDistance = source.distanceFromEarth(time, AstroTypes.DistanceUnit.UA);
	
		for (int i = 0; i < samples; i++) {

			Vector3 lightVector = rotationAxis.rotateAbout(vm, Math.toRadians((double) i));
			Vector3 normal = lightVector.cross(vm);
			Vector3 scaledSun = frame.apply(vm);
			Vector3 scaledNormal = frame.apply(normal);

			// principal axes of the section of the flattened globe
			double q0 = scaledSun.dot(scaledNormal) * 2.0;
			double z0 = scaledSun.dot(scaledSun) - scaledNormal.dot(scaledNormal);
			double angle;
			if (z0 == 0D) {
				angle = Math.PI * 0.25;
			} else {
				angle = Math.atan2(q0, z0) * 0.5;
			}

			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			Vector3 major = vm.times(cos).plus(normal.times(sin));
			Vector3 minor = vm.times(-sin).plus(normal.times(cos));
			Vector3 scaledMajor = frame.apply(major);
			Vector3 scaledMinor = frame.apply(minor);

			Matrix3 toLocal = new Matrix3(major, minor, lightVector);
			toLocal.transpose();
			Matrix3 toWorld = toLocal.clone();
			toLocal.invert();
			Vector3 localSun = toLocal.apply(vm);

			double semiMajor = Math.sqrt(scaleConstant / scaledMajor.dot(scaledMajor));
			double semiMinor = Math.sqrt(scaleConstant / scaledMinor.dot(scaledMinor));
			double a2 = semiMajor * semiMajor;
			double a4 = a2 * a2;
			double b2 = semiMinor * semiMinor;
			double sx = localSun.getX() * 1.4959787066E11 * sunDistance;
			double sy = localSun.getY() * 1.4959787066E11 * sunDistance;
			double tan = Math.tan(Math.toRadians(altitude));

			// coefficients of the polynomial whose roots are the x coordinates of the points at the given altitude
			double[] cr = new double[5];
			double u = sx * tan + sy;
			double v = sy * tan - sx;
			cr[0] = a2 * b2 - Math.pow(semiMajor * u, 2.0);
			double diff = a2 - b2;
			double diffTan = diff * tan;
			cr[1] = (b2 * v + diffTan * u) * 2.0;
			cr[2] = Math.pow(u, 2.0) + Math.pow(semiMinor * v, 2.0) / a2 - Math.pow(diff, 2.0) * tan * tan / a2;
			cr[3] = -2.0 * diff * tan * u / a2;
			cr[4] = Math.pow(diffTan, 2.0) / a4;
			// Drops trailing zero coefficients so the solver sees the true degree; with tan = 0,
			// cr[3] and cr[4] vanish and a quadratic remains.
			int d = 4;
	    	
			
			for(; d > -1 ; d--) {
				if(cr[d] != 0) {
					break;
				}
			}
			if (d == -1)
				d = 0;
		
			int oOrder = d + 1;
			double[] R = new double[oOrder];
			System.arraycopy(cr, 0, R, 0, oOrder);
			
			switch(oOrder) {
			
			case 5:
				e = PolynomialSolver.solvePolynomial(R);
				break;
						
			case 3:
				e = PolynomialSolver.solveQuadratic(R[2], R[1], R[0]);
				break;
				
			}
			
			
			double[] s = new double[e.length];

			for(int k = 0; k < e.length; k++) {
				s[k] = (-a2 * b2 + e[k] * b2 * sx - e[k] * b2 * sy * tan) /
								(e[k] * diff * tan - a2 * sx * tan - a2 * sy);
				if (!isNaNValue(e[k]) && !isNaNValue(s[k])) {
					Vector3 point = toWorld.apply(new Vector3(e[k], s[k], 0D));
					// Maps the root back to globe coordinates and recomputes the source's altitude
					// there as a check on the algebra.
					if(Math.abs(source.getCoordinatesArray(time,
							new Position(point.getLongitude(), Position.geocentricLatitude(point.getLatitude())),
							false)[1].degrees - altitude) < 0.01)
						altitudeTerminator.add(new double[] {Math.toDegrees(point.getLongitude()),
								Math.toDegrees(Position.geocentricLatitude(point.getLatitude()))});
				}
			}
		}
		altitudeTerminator.sort(pointComparator);
		return altitudeTerminator;	
	}
	/**
	 * Non-tabulated form of pathSegment: brackets from and to (degrees) in the azimuth-sorted
	 * table and returns the entries between them, reversed when cw, or an empty list if the range
	 * misses the table.
	 */
	private ArrayList<double[]> pointsBetween(double from, double to, boolean cw) {
		double a = Math.toRadians(from);
		double w = Math.toRadians(to);
		
		if(a > table.get(table.size() - 1)[2] || w < table.get(0)[2])
			return new ArrayList<>();
		
		// When a bracket returns its first index above its second, the start falls back to 0 and
		// the end falls back to the last index.
		int[] u = GeoMath.binarySearchBracket(table, a, 2, 0, table.size()-1, true);
		int[] v = GeoMath.binarySearchBracket(table, w, 2, 0, table.size()-1, true);
		
		int indS = 0;
		int indE = 0;
		indS = u[0] + 1;
		if(u[0] > u[1])
			indS = 0;
		
		indE = v[0];
		if(v[0] > v[1])
			indE = table.size() - 1;
		
		if(cw) {
			ArrayList<double[]> l = new ArrayList<>(table.subList(indS, indE));
			Collections.reverse(l);
			return l;
		}
		else 
			return new ArrayList<>(table.subList(indS, indE));
	}

	/**
	 * Returns entries 0 to (int) to - 1, reversed when cw; to = 10.4 gives 0..9, and any to below
	 * 1 gives an empty list.
	 */
	private ArrayList<double[]> headOf(double to, boolean cw) {
		ArrayList<double[]> l;
		if ((int) to == 0)
			return new ArrayList<>();
		if (cw) {
				l = new ArrayList<double[]>(table.subList(0, (int) to));
				Collections.reverse(l);		
			} else
				l = new ArrayList<double[]>(table.subList(0, (int) to));

		return l;

	}

	private double[] interpolate(double w) {
		double[] t1;

		
		int[] r = GeoMath.binarySearchBracket(this.table,  w, 2, 0, table.size()-1, true);
		int indS = r[0];
		int indE = r[1];

		double az1 = table.get(indS)[2];
		double az2 = table.get(indE)[2];
			
		// A reversed bracket means w lies past either end of the table, so one azimuth is shifted
		// a full turn to keep lf between 0 and 1.
		if(indS > indE) {

		if(w < table.get(0)[2])
			az1 -= 2 * Math.PI;
		else 
			az2 += 2 * Math.PI;
		}
		double lf = (w - az1) / (az2 - az1);

		az1 = table.get(indS)[0];

		az2 = table.get(indE)[0];
		// Unwraps the antimeridian. With az1 = 3.1 and az2 = -3.1, az2 becomes 3.183, and lf =
		// 0.25 gives 3.121 before the remainder maps it back into -π..π.
		if (Math.abs(az2 - az1) > Math.PI)
			az2 += 2 * Math.PI;

		double o = az1 + (az2 - az1) * lf;

		o = Math.IEEEremainder(o, 2 * Math.PI);

		az1 = table.get(indS)[1];
		az2 = table.get(indE)[1];
		double p = az1 + lf * (az2 - az1);

		
		if (p > 0)
			p = Math.min(maxLatitude, p);
		if (p < 0)
			p = Math.max(-maxLatitude, p);
		
		t1 = new double[] {o, p, w};
		return t1;
	}

	/**
	 * Builds the zero-altitude outline. For 180 planes, the two tangent points from the source to
	 * the plane's ellipse section go into separate lists, which are joined and closed into 361
	 * points and copied into table.
	 */
	private ArrayList<double[]> computeTerminator(double julian) throws Exception {
		time = julian;		
		ArrayList<double[]> t = new ArrayList<>();
		ArrayList<double[]> t1 = new ArrayList<>();
		astro.CelestialBody position = source.getEquatorialCoordinates(julian);
		Vector3 vector = position.toVector();
		SkyPosition o = position.toHorizontal(julian);
		if(tabulated)
			this.observer = new double[] {o.getLongitude().radians, o.getLatitude().radians};

		// An observer on the equator turns the planes as a northern one.
		double northerness = observer[1] < 0 ? -1 : 1;

		if(cachedOffset == -9999)
			cachedOffset = DeltaT.getInstance().valueFor(julian);
		
		Angle alpha = SolarCalc.apparentSiderealTime(
						Angles.julianDayWithOffset(julian, cachedOffset));
	
		vector = vector.rotate(Axis.Z, -alpha.radians);
		
		Vector3 frameInverse = frame.apply(vector);
		double outOfSphereR = frameInverse.dot(frameInverse);

		double ax = vector.getY();
		double ay = -vector.getX();
		double az = 0D;
		
		Vector3 rotationAxis = new Vector3(ax, ay, az);
		rotationAxis.normalize();
		
		double sunDistance = source.distanceFromEarth(julian, AstroTypes.DistanceUnit.UA);
		
		double[] minmin = new double[]  {Double.MAX_VALUE, 0};
		
		for (int i = 0; i < (int)samples / 2; i++) {
			Vector3 cacheVector = rotationAxis.rotateAbout(vector, Math.toRadians((double) i) * northerness);
			Vector3 normal = cacheVector.cross(vector);
			Vector3 scaledNormal = frame.apply(normal);

			// principal axes of the section of the flattened globe
			double q0 = frameInverse.dot(scaledNormal) * 2.0;
			double z0 = outOfSphereR - scaledNormal.dot(scaledNormal);
			double angle;
			if (z0 == 0D) {
				angle = Math.PI * 0.25;
			} else {
				angle = Math.atan2(q0, z0) * 0.5;
			}

			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			Vector3 major = vector.times(cos).plus(normal.times(sin));
			Vector3 minor = vector.times(-sin).plus(normal.times(cos));
			Vector3 scaledMajor = frame.apply(major);
			Vector3 scaledMinor = frame.apply(minor);

			Matrix3 toLocal = new Matrix3(major, minor, cacheVector);
			toLocal.transpose();
			Matrix3 toWorld = toLocal.clone();
			toLocal.invert();
			Vector3 localSun = toLocal.apply(vector);

			double a2 = scaleConstant / scaledMajor.dot(scaledMajor);
			double b2 = scaleConstant / scaledMinor.dot(scaledMinor);
			double sx = localSun.getX() * 1.4959787066E11 * sunDistance;
			double sy = localSun.getY() * 1.4959787066E11 * sunDistance;

			// slopes of the two tangents from the sun to the ellipse
			double sx2 = sx * sx;
			double denominator = sx2 - a2;
			// The radicand equals a2·b2·(sx²/a2 + sy²/b2 − 1), so it is positive only while the
			// source lies outside the section; otherwise, Math.sqrt returns NaN.
			double root = Math.sqrt(sx2 * sy * sy - (sy * sy - b2) * denominator);
			double sxy = sx * sy;
			double slope1 = (sxy + root) / denominator;
			double slope2 = (sxy - root) / denominator;
			double intercept1 = sy - slope1 * sx;
			double intercept2 = sy - sx * slope2;
			double minusA2 = -a2;
			// A tangent y = m·x + c touches the ellipse at (−a2·m/c, b2/c); toWorld carries that
			// point back to globe coordinates.
			Vector3 tangent1 = toWorld.apply(new Vector3(slope1 * minusA2 / intercept1, b2 / intercept1, 0D));
			Vector3 tangent2 = toWorld.apply(new Vector3(minusA2 * slope2 / intercept2, b2 / intercept2, 0D));

			// Positive latitudes are capped at maxLatitude, negative ones are floored at its
			// negative, and exactly zero stays zero.
			double lat1;
			if (tangent1.getLatitude() > 0D)
				lat1 = Math.min(maxLatitude, tangent1.getLatitude());
			else
				lat1 = 0D;
			if (tangent1.getLatitude() < 0D)
				lat1 = Math.max(-maxLatitude, tangent1.getLatitude());

			double lat2;
			if (tangent2.getLatitude() > 0D)
				lat2 = Math.min(maxLatitude, tangent2.getLatitude());
			else
				lat2 = 0D;
			if (tangent2.getLatitude() < 0D)
				lat2 = Math.max(-maxLatitude, tangent2.getLatitude());

			double lon1 = Math.IEEEremainder(tangent1.getLongitude(), 2 * Math.PI);
			double lon2 = Math.IEEEremainder(tangent2.getLongitude(), 2 * Math.PI);

			if (lon1 < minmin[0]) {
				minmin[0] = lon1;
				minmin[1] = lat1;
			}
			if (lon2 < minmin[0]) {
				minmin[0] = lon2;
				minmin[1] = lat2;
			}

			t.add(new double[] {lon1, lat1, 0D});
			t1.add(new double[] {lon2, lat2, 0D});
		}
	
		t.addAll(t1);
		t.add(t.get(0));
		
			// Shallow copy: table and the returned list share the same point arrays, so the
			// azimuths written below appear in both.
			table = (ArrayList<double[]>) t.clone();
			double[] s = new double[2];
		
			s[0] = minmin[0];
			s[1] = minmin[1];
		
			startOffset = Math.toDegrees(Position.sphericalAzimuth(s, observer));
			
			if(!tabulated) {
			for(int i = 0; i < table.size(); i++) {
				double azimuth = Position.sphericalAzimuth(table.get(i), observer);
			
				table.get(i)[2] = azimuth; 
			}
			Collections.sort(table, angleComparator);
			}
			this.clockwise = vector.getZ() > 0D;

		return t;
	}

		
	private static boolean isNaNValue(double d)
	{
		return d != d;
	}





	public ArrayList<double[]> getTable() {
		return table;
	}

	/**
	 * Altitude exactly 0 returns {longitude, latitude, azimuth} in radians and refreshes table;
	 * any other altitude returns {longitude, latitude} in degrees.
	 */
	public ArrayList<double[]> pointsFor(double t, double a) throws Exception {
		
		DeltaT.getInstance().valueFor(t);
		
		if (a == 0D) 
			return computeTerminator(t);
		else
			return pointsAtAltitude(t, a);
	}


	/**
	 * Joins two {longitude, latitude} points (radians) by using their azimuths from observer, in
	 * degrees, as table positions; gaps of 180 degrees or more take the route that crosses
	 * position 0.
	 */
	public ArrayList<double[]> pathBetween(double a, double w, double gp, double g1) {
		ArrayList<double[]> t = new ArrayList<>();
		
		double start = Math.toDegrees(Position.sphericalAzimuth(new double[] {a,w}, observer));
		double stop = Math.toDegrees(Position.sphericalAzimuth(new double[] {gp,g1}, observer));
		
	    if(Math.abs(stop - start) < 180) {	    
	    if(stop > start) 
	    	t = pathSegment(start, stop, true);
	    else 
	    	t = pathSegment(stop, start, false);	    
	    } 
	    else if(stop < start) {
	    	// With start = 350 and stop = 10, this gives entries 9..0 and then 359..351.
	    	t = headOf(stop, true);
	    	t.addAll(sliceAfter(start, true));	    	
	    } else {
	    	// With start = 10 and stop = 350, this gives entries 351..359 and then 0..9.
	    	t = sliceAfter(stop, false);
	    	t.addAll(headOf(start, false));	    		    
	    }
		return t;
	}

	/**
	 * In tabulated mode, returns entries (int) w + 1 to (int) t − 1, reversed when cw; w = 20.5
	 * and t = 25.9 give 21..24, and a reversed range gives an empty list.
	 */
	public ArrayList<double[]> pathSegment(double w, double t, boolean cw) {
		ArrayList<double[]> l;
		
		if (this.tabulated) {
		int start = (int) w + 1;
		int stop = (int) t;
		if (start > stop) {
			return new ArrayList<>();
		}
		else if (stop == samples)
			stop = samples;
		if (cw) {
			l = new ArrayList<double[]>(table.subList(start, stop));
			Collections.reverse(l);
		} else
			l = new ArrayList<double[]>(table.subList(start, stop));
		} else
			l = pointsBetween(w, t, cw);
		return l;
	}

	/**
	 * Rotates the outline to start at index round(startOffset), then runs along the east and west
	 * borders from the antimeridian crossing to the south edge when clockwise, or to the north
	 * edge otherwise, and closes on the first point. t must hold at least 361 entries because
	 * t1.get(360) is read.
	 */
	public ArrayList<double[]> closePolygon(ArrayList<double[]> t) {
		int start = (int) Math.round(startOffset);
		ArrayList<double[]> t1 = new ArrayList<>();
		t1.addAll(t.subList(start, t.size()));
		t1.addAll(t.subList(0, start));
		double localOffset = start - 1;
		double key = t1.get(0)[0] + 2 * Math.PI;
		double key1 = t1.get(360)[0];
		// Locates longitude π between t1[360] and t1[0], one degree apart. key1 = 3.0 and a first
		// longitude of −3.0 (key 3.283) give 0.5, so rangeStop = start − 0.5.
		double rangeStop = localOffset + (Math.PI - key1) / (key - key1);
		if(rangeStop < 0)
			rangeStop += 360;
		
		double rad = Math.toRadians(rangeStop);
	
		if (clockwise) {
			t1.add(new double[] {maxLongitude, lookup(rad)[1]});
			t1.add(new double[] {maxLongitude, -maxLatitude});
			t1.add(new double[] {minLongitude, -maxLatitude});
			t1.add(new double[] {minLongitude, lookup(rad)[1]});
			
		} else {
			t1.add(new double[] {maxLongitude, lookup(rad)[1]});
			t1.add(new double[] {maxLongitude, maxLatitude});
			t1.add(new double[] {minLongitude, maxLatitude});
			t1.add(new double[] {minLongitude, lookup(rad)[1]});
		}
		
	
		t1.add(t1.get(0));
		return t1;
	}
	

	/**
	 * Returns {longitude, latitude} in radians at degree position v, given in radians. Tabulated
	 * mode blends neighbouring entries; for example, 12.25 degrees mixes entries 12 and 13 at
	 * 0.25.
	 */
	public double[] lookup(double v) {

		if(tabulated) {
		double vd = Math.toDegrees(v);
		// 360 is nudged down so that endIdx stays at 360, the closing copy of entry 0.
		if(vd == 360)
			vd = 359.9999;
		int startIdx = (int)(vd);
		double linpart = vd - startIdx;
		
		int endIdx = startIdx + 1;
		
		
		double az1 = table.get(startIdx)[0];
		double az2 = table.get(endIdx)[0];
		
		if(Math.abs(az2 - az1) > Math.PI)
			az2 += 2 * Math.PI;
		
		double p = az1;
		double v2 = p + (az2 - az1) * linpart;
		
		v2 = Math.IEEEremainder(v2, 2* Math.PI);

		az1 = table.get(startIdx)[1];
		az2 = table.get(endIdx)[1];
		p = az1 +  linpart * (az2 - az1);
	
		if(p > 0)
			p = Math.min(maxLatitude, p);
		if(p < 0)
			p = Math.max(-maxLatitude, p);
		
		return new double[] {v2, p};
		} else
			return interpolate(v);	
	}

	public ArrayList<double[]> closeAroundPole(ArrayList<double[]> t2) {

		if (clockwise)
			Collections.reverse(t2);


		int maximin = 0;
		double c = Double.MAX_VALUE;
		double d;
		for (int i = 0; i < t2.size(); i++) {
			d = t2.get(i)[0];
			// Picks the lowest longitude south of the equator. If no point qualifies, maximin
			// stays 0 and c stays Double.MAX_VALUE, which then becomes the first pole point's
			// longitude.
			if (d < c && (t2.get(i)[1] < 0)) {
				c = d;
				maximin = i;
			}
		}

		// Rotates the list to end on that point, drops to -maxLatitude, and runs along the edge
		// through -120, 0 and 120 degrees to maxLongitude before closing.
		int start = maximin + 1;
		ArrayList<double[]> t3 = new ArrayList<>();
		t3.addAll(t2.subList(start, t2.size()));
		t3.addAll(t2.subList(0, start));
		t3.add(new double[]{c, -maxLatitude});

		t3.add(new double[]{Math.toRadians(-120), -maxLatitude});
		t3.add(new double[]{0, -maxLatitude});
		t3.add(new double[]{Math.toRadians(120), -maxLatitude});
		t3.add(new double[]{maxLongitude, -maxLatitude});
		t3.add(t3.get(0));

		return t3;
	}
}
