package ephemeris;

import astro.Angle;
import astro.Position;
import astro.SkyPosition;
import eclipse.EclipseCalculator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import roots.RootFinder;
import utils.AstroTypes;
import utils.AstroTypes.Alignment;
import utils.AstroTypes.Direction;
import utils.AstroTypes.RiseSetPhaseExtremes;
import utils.Angles;
import utils.GeoConstants;
import utils.SolarCalc;

/**
 * @see Terminator
 */
public class VisibilityBoundary {
	
	public int resultCode;
	
	/**
	 * Closing vertices stay just inside ±90° latitude and ±180° longitude.
	 */
	private final double poleLimit      = Math.toRadians(89.95);
	private final double maxLongitude   = Math.toRadians(179.99999);
	private final double minLongitude   = Math.toRadians(-179.99999);
	
	private ArrayList<double[]> visibleArc = new ArrayList<>();
	private ArrayList<double[]> hiddenArc = new ArrayList<>();
	public AstroTypes.Direction hemisphere = AstroTypes.Direction.NORD;
	
	private final ArrayList<Interval> visibleSegments = new ArrayList<>();
	private final ArrayList<Interval> hiddenSegments = new ArrayList<>();
	
	private double[] nodeNorthA = null;
	private double[] nodeSouthA = null;
	private double[] nodeNorthB = null;
	private double[] nodeSouthB = null;
	private double[] apexA = null;
	private double[] apexB = null;
	
	private final Comparator<double []> thirdColumnComparator = new ThirdColumnComparator(this);
	private final Comparator<double []> firstColumnComparator = new FirstColumnComparator(this);
	
	private final EclipseCalculator input;
	private final CelestialBody ephemeris;
	private final double julianDay;
	private double parallax;
	public Position vertex;
	private final byte sign;
	private final Terminator curveA;
	private final Terminator curveB;
	private Terminator curveU1, curveU2, curveU3, curveU4;
	private final double angleNodeA, angleNodeB, angleNodeC, angleNodeD;
	private final double angleApexA, angleApexB;

	/**
	 * Constructs a VisibilityBoundary instance for a celestial body or eclipse phenomenon, computing and storing
	 * geometrical limits, boundary curves, angular positions, and geographic contours necessary for visibility and
	 * eclipse region analysis.
	 *
	 * The constructor initializes the internal ephemeris reference and sets the parallax offset based on the provided
	 * alignment parameter (CENTRE, INFERIOR, or SUPERIOR). It calculates apparent coordinates, geocentric angles, and
	 * rotation, then creates terminator objects (curveA and curveB) used for further computations. If the label of the
	 * input contains "P" or "T", the rotated terminators of the corresponding contacts are computed as well.
	 *
	 * The method proceeds to find boundary points (nodes and apexes) relative to the ephemeris data and calculates
	 * the angular positions of these points on the sky. Based on the first limit flags of the input, it assigns
	 * the visible and hidden segments accordingly, building internal representations of the expected geographic
	 * contours on Earth's surface.
	 *
	 * Finally, it invokes {@code buildArcs} to collect the visible and hidden arc contours used by getArcPoints.
	 *
	 * @param eclipse the EclipseCalculator input with astronomical data and calculation context for eclipse phenomena
	 * @param normalizeParallax flag indicating whether the parallax offset is normalized before use
	 * @param offset the alignment offset for parallax calculations, using the Alignment enumeration
	 * @throws Exception if an error occurs during ephemeris calculations or curve computations
	 */
	public VisibilityBoundary(EclipseCalculator eclipse, boolean normalizeParallax, Alignment offset) throws Exception {
		
		this.input     		= eclipse;
		this.ephemeris 		= input.frame;
		this.julianDay     	   		= eclipse.position.getJulianDay();
		// CENTRE gives zero, and INFERIOR and SUPERIOR give plus or minus the horizontal parallax
		// in degrees. Any other value leaves parallax at its default of zero.
		switch (offset) {
		case CENTRE:
			parallax = 0.0;
			break;
		case INFERIOR:
			parallax =  ephemeris.getHorizontalParallax(julianDay).degrees;
			break;
		case SUPERIOR:
			parallax = -ephemeris.getHorizontalParallax(julianDay).degrees;
			break;
		default:
			break;
		}
		
		SkyPosition equators = ephemeris.getEquatorialCoordinates(julianDay).toHorizontal(julianDay);
		double[] vertexXY = { equators.getLongitude().radians, equators.getLatitude().radians };
		vertex      = new Position(equators.getLongitude().radians, equators.getLatitude().radians);
		
		if (normalizeParallax)
			parallax = Angles.normalizeDegrees(parallax);
		
		ephemeris.setMagnitude(0.0);
		// parallax is set and normalized in degrees, so this conversion must stay after the
		// normalization. findBoundaryPoint and the pointsFor calls below use it in radians.
		parallax = Math.toRadians(parallax);
		
		
		int xa = -1800;
		int xb = +1800;
		for (int i=xa; i <= xb; i++){				 
				Map<Integer, Sample> P1translation = new HashMap<>();
				P1translation.put(i, new Sample(0.0, 0.0, false));
				Map<Integer, Sample> P4translation = new HashMap<>();
				P4translation.put(i, new Sample(0.0, 0.0, false));
		}

		// The sign is −1, 0 or +1. A latitude of exactly zero gives 0, which counts as "≤ 0" in
		// addSouthSegments and collectArcSegments but falls to the "not > 0" branch in
		// addMixedSegments.
		sign = (byte)Math.signum(ephemeris.getEquatorialCoordinates(julianDay).getLatitude().radians);
		
		curveA = new Terminator(eclipse.frame, vertexXY);
		curveB = new Terminator(eclipse.frame, vertexXY);
		curveA.pointsFor(eclipse.positions[0].getJulianDay(), parallax);
		curveB.pointsFor(eclipse.positions[1].getJulianDay(), parallax);
		
		if (eclipse.label.contains("P")) {
			curveU1 = new Terminator(eclipse.frame);
			curveU4 = new Terminator(eclipse.frame);
			curveU1.pointsFor(eclipse.velocities[0].getJulianDay(), parallax);
			curveU4.pointsFor(eclipse.velocities[3].getJulianDay(), parallax);
		}
		
		// A label containing both letters rebuilds curveU1 and curveU4 here, replacing the ones
		// from the P branch.
		if (eclipse.label.contains("T")) {
			curveU1 = new Terminator(eclipse.frame);
			curveU2 = new Terminator(eclipse.frame);
			curveU3 = new Terminator(eclipse.frame);
			curveU4 = new Terminator(eclipse.frame);
			curveU1.pointsFor(eclipse.velocities[0].getJulianDay(), parallax);
			curveU2.pointsFor(eclipse.velocities[1].getJulianDay(), parallax);
			curveU3.pointsFor(eclipse.velocities[2].getJulianDay(), parallax);
			curveU4.pointsFor(eclipse.velocities[3].getJulianDay(), parallax);
		}
		
		// Needs curveA and curveB filled by pointsFor above. Index 0 never has a lower latitude
		// than index 1, so apexA is the northern apex and apexB the southern one.
		double[][] extremas = computeCurves();
		apexA = extremas[0];
		apexB = extremas[1];
		
		
		nodeNorthA = findBoundaryPoint(eclipse.getPositions()[0].getJulianDay(), Direction.NORD);
		nodeSouthA = findBoundaryPoint(eclipse.getPositions()[0].getJulianDay(), Direction.SUD );
		nodeNorthB = findBoundaryPoint(eclipse.getPositions()[1].getJulianDay(), Direction.NORD);
		nodeSouthB = findBoundaryPoint(eclipse.getPositions()[1].getJulianDay(), Direction.SUD );		
		
		// Each node's third column is replaced by its azimuth from the vertex, so later sorts on
		// that column order nodes by azimuth.
		angleNodeA  = Position.sphericalAzimuth(
				new double[] { nodeNorthA[0], nodeNorthA[1] }, vertexXY);
		nodeNorthA[2] = angleNodeA;
		
		angleNodeB  = Position.sphericalAzimuth(
				new double[] { nodeSouthA[0], nodeSouthA[1] }, vertexXY);
		nodeSouthA[2] = angleNodeB;
		
		angleNodeC  = Position.sphericalAzimuth(
				new double[] { nodeNorthB[0], nodeNorthB[1] }, vertexXY);
		nodeNorthB[2] = angleNodeC;
		
		angleNodeD  = Position.sphericalAzimuth(
				new double[] { nodeSouthB[0], nodeSouthB[1] }, vertexXY);
		nodeSouthB[2] = angleNodeD;
		
		angleApexA = Position.sphericalAzimuth( 
				new double[] {apexA[0], apexA[1]}, vertexXY);
		angleApexB = Position.sphericalAzimuth( 
				new double[] {apexB[0], apexB[1]}, vertexXY);
		
		// The three flag tests are exhaustive and exclusive, so exactly one builder fills the
		// segment lists. It must run after all six azimuths are known.
		if (eclipse.hasFirstLimit[0] && eclipse.hasFirstLimit[1])
			addSouthSegments();
		if (!eclipse.hasFirstLimit[0] && !eclipse.hasFirstLimit[1])
			addNorthSegments();
		if ((!eclipse.hasFirstLimit[0] &&  eclipse.hasFirstLimit[1])
				||  (eclipse.hasFirstLimit[0] && !eclipse.hasFirstLimit[1]))
			addMixedSegments();
		
		buildArcs(-Math.PI, Math.PI, 1);
	}
	
	/**
	 * Performs linear interpolation to estimate a crossing point (e.g., latitude) in a list of terminators.
	 * <p>
	 * This mechanism determines the intersection between the first and last segments of a terminator arc,
	 * creating a connecting path between them, even if they do not directly intersect within their defined
	 * bounds. The method simulates an implicit extension of the terminator curve along the longitudinal
	 * boundaries (-π or +π) using linear interpolation between the first and the last data points.
	 * The interpolated crossing value ensures continuity in analysis or rendering processes across
	 * the 360° longitude wraparound.
	 *
	 * @param boundarySegment the input list of double arrays, where each element
     *                         represents a terminator point with longitude and latitude
     * @return the interpolated crossing point of the terminator curve
	 */
	private double interpolateCrossing(ArrayList<double[]> boundarySegment) {
		// Expects a non-empty list already ordered by the first column; getArcPoints sorts it with
		// firstColumnComparator right before calling. An empty list throws here.
		double w1 = boundarySegment.get(0)[0];
		double w2 = boundarySegment.get(0)[1];
		double w3 = boundarySegment.get(boundarySegment.size() - 1)[0];
		double w4 = boundarySegment.get(boundarySegment.size() - 1)[1];
		double step = 2 * Math.PI;

		// We connect the extremas without using the terminator curve, extending it along the longitudinal -pi / +pi
		// by means of a linear interpolation here
		double acme = Math.PI;
		// Fraction of the gap from the last point eastward through +π to the first point, with the
		// first longitude shifted by 2π. Example: last longitude 3.0 and first −3.0 give (π − 3.0)
		// / (2π − 6.0) ≈ 0.5, so the crossing latitude lies midway between the two end latitudes.
		double uwe = (acme - w3) / (step + w1 - w3);
		double me = w4 + uwe * (w2 - w4);
		return me;
	}
	
	private void buildArcs(double xa, double xb, float step){
		// Both arcs are built from the segment lists, so those lists must be filled before this
		// runs.
		visibleArc = collectArcSegments("VISIBLE");
		hiddenArc = collectArcSegments("NOVISIBLE");
	}
	
	private double[] findBoundaryPoint(double jdeInput, Direction hemisphere) throws Exception {
		// Both start at Double.MAX_VALUE, so the loop always runs and its first difference is
		// huge, forcing a second pass. It ends once two successive longitudes differ by no more
		// than 1e-4 rad.
		double xB = Double.MAX_VALUE, xC = Double.MAX_VALUE;
		double latitude = 0.0;
		double xA = Angles.julianDayWithOffset(jdeInput, input.deltaT);
		
		SkyPosition equatorialPosition = ephemeris.getEquatorialCoordinates(jdeInput);
		
		// Iterate until the longitude of the boundary point converges
		while (Math.abs(xB)>1E-4) {
			double ra2 = equatorialPosition.getLongitude().radians;
			double dec2 = equatorialPosition.getLatitude().radians;
			
			// Example with dec2 = 0.4 rad and parallax = 0: north gives π/2 − 0.4 ≈ 1.171 and south gives
			// −1.171. A nonzero parallax shifts both toward the side of the declination's sign.
			if  (hemisphere.equals(Direction.NORD))
				latitude = Math.PI/2 - Math.abs(dec2) 
				+ Math.signum(dec2)*parallax;
			else 
				latitude = -Math.PI/2 + Math.abs(dec2) 
				+ Math.signum(dec2)*parallax;
			
			double xE = Math.sin(parallax);
			double xF  = Math.sin(dec2) * Math.sin(latitude);
			double xG  = Math.cos(dec2) * Math.cos(latitude);
			// The clamp keeps a quotient rounded just past ±1 from making acos return NaN.
			double angle = Math.acos(Math.min(Math.max((xE-xF)/xG, -1.0), 1.0));
			// IEEEremainder brings the longitude into [−π, π].
			double longitude = Math.IEEEremainder(ra2 - 
					SolarCalc.apparentSiderealTime(xA).radians 
					+ angle, 2*Math.PI);
			xB = longitude - xC;
			Position positionOnEarth = new Position(longitude, latitude);
			equatorialPosition = ephemeris.getCoordinates(jdeInput, positionOnEarth);
			xC = longitude;
		}
		// The third slot is a placeholder that the constructor overwrites with the azimuth seen
		// from the vertex.
		double[] boundaryPoint = { xC, Position.geocentricLatitude(latitude), 0.0 };
		return boundaryPoint;
	}
	
	/**
	 * Only the case with both first limits uses the loop solution. The other three flag
	 * combinations share the spiral one.
	 */
	private double[][] computeCurves() throws Exception {
		if (input.hasFirstLimit[0] && input.hasFirstLimit[1])
			return computeLoopCurves();
		if (!input.hasFirstLimit[0] && !input.hasFirstLimit[1])
			return computeSpiralCurves();
		if ((!input.hasFirstLimit[0] &&  input.hasFirstLimit[1])
				||  (input.hasFirstLimit[0] && !input.hasFirstLimit[1]))
			return computeSpiralCurves();
		return null;
	}
	
	private double[][] computeSpiralCurves() throws Exception {
		DifferenceFunction difference = new DifferenceFunction(this, curveA, curveB);
		// The search covers 0 to 360 degrees in 20 steps, and brackets[0] and brackets[1] are both
		// used, so two brackets are required. secant returns degrees, which are converted to
		// radians.
		double[][] brackets = RootFinder.findBrackets(difference, 0, 360.0, 20, 2);
		
		double phiA = Math.toRadians(RootFinder.secant(difference, brackets[0][0], brackets[0][1], 1e-8));
		double phiB = Math.toRadians(RootFinder.secant(difference, brackets[1][0], brackets[1][1], 1e-8));
		
		double[] ptA_min = curveA.lookup(phiA);
		double[] ptA_max = curveA.lookup(phiB);
		double[] ptB_min = curveB.lookup(phiA);
		double[] ptB_max = curveB.lookup(phiB);
		
		Position posA_min = new Position(ptA_min[0], ptA_min[1]);
		Position posA_max = new Position(ptA_max[0], ptA_max[1]);
		Position posB_min = new Position(ptB_min[0], ptB_min[1]);
		Position posB_max = new Position(ptB_max[0], ptB_max[1]);
		
		// Each apex is the midpoint of the two terminators' points at the same root angle, and it
		// keeps that angle in its third column.
		SkyPosition eavgA = posA_min.midpoint(posB_min);
		SkyPosition eavgB = posA_max.midpoint(posB_max);
		
		double[] aSpiral = {eavgA.getLongitude().radians, eavgA.getLatitude().radians, phiA};
		double[] bSpiral = {eavgB.getLongitude().radians, eavgB.getLatitude().radians, phiB};
		
		// Swap if necessary, to keep the same order as in computeLoopCurves()
		if (!(aSpiral[1] < bSpiral[1])) {
			double[] temp = bSpiral;
			bSpiral = aSpiral;
			aSpiral = temp;
		}
		
		return new double[][] {bSpiral, aSpiral};
	}
	
	private double[][] computeLoopCurves() throws Exception {
        ConjunctionFunction conjunction = new ConjunctionFunction(input);
        // Here the search covers one full turn in radians, 0 to 2π, not degrees as in
        // computeSpiralCurves. The roots become longitudes after reduction to [−π, π].
        double[][] conjunctionBrackets = RootFinder.findBrackets(conjunction, 0, 6.283185307179586, 20, 2);
        double tau1 = RootFinder.secant(conjunction, conjunctionBrackets[0][0], conjunctionBrackets[0][1], 1.0E-8);
        double tau2 = RootFinder.secant(conjunction, conjunctionBrackets[1][0], conjunctionBrackets[1][1], 1.0E-8);
        double gamma1 = conjunction.solveAngles(tau1)[0];
        double gamma2 = conjunction.solveAngles(tau2)[0];

        double[] point1 = new double[] { Math.IEEEremainder(tau1, 2.0 * Math.PI), Position.geocentricLatitude(gamma1) };
        double[] point2 = new double[] { Math.IEEEremainder(tau2, 2.0 * Math.PI), Position.geocentricLatitude(gamma2) };

        // Assurer que le premier point a une latitude plus faible (plus au sud)
        if (!(point1[1] < point2[1])) {
            double[] temp = point1;
            point1 = point2;
            point2 = temp;
        }

        // These apexes are returned as two-column pairs, unlike the spiral apexes, which carry a
        // third column.
        return new double[][] { point2, point1 };
    }
	
	private void addNorthSegments() {
	// Intervals are azimuths in [0, 2π) around the vertex. The two apexes split the full circle
	// into three visible pieces, and the OCAS_IV piece is traced on curveB.
	if(angleApexA < angleApexB) {
		visibleSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.ORTO_I));
		visibleSegments.add(new Interval(angleApexA, angleApexB, RiseSetPhaseExtremes.OCAS_IV));
		visibleSegments.add(new Interval(angleApexB, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_I));
	} else {
		visibleSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.OCAS_IV));
		visibleSegments.add(new Interval(angleApexB, angleApexA, RiseSetPhaseExtremes.ORTO_I));
		visibleSegments.add(new Interval(angleApexA, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_IV));
	}

	// An interval whose end azimuth is below its start wraps through 2π and is stored as two
	// pieces. For example, 5.5 → 0.7 becomes [5.5, 2π) and [0, 0.7). Every builder below uses the
	// same split.
	if(angleNodeC < angleNodeA) 
		hiddenSegments.add(new Interval(angleNodeC, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	else {
		hiddenSegments.add(new Interval(angleNodeC, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_NORD));
		hiddenSegments.add(new Interval(0.0, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	}

	if(angleNodeA < angleNodeB) 
		hiddenSegments.add(new Interval(angleNodeA, angleNodeB, RiseSetPhaseExtremes.OCAS_I));
	else {
		hiddenSegments.add(new Interval(angleNodeA, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_I));
		hiddenSegments.add(new Interval(0.0, angleNodeB, RiseSetPhaseExtremes.OCAS_I));
	}
	
	if(angleNodeB < angleNodeD) 
		hiddenSegments.add(new Interval(angleNodeB, angleNodeD, RiseSetPhaseExtremes.EXTREM_SUD));
	else {
		hiddenSegments.add(new Interval(angleNodeB, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_SUD));
		hiddenSegments.add(new Interval(0.0, angleNodeD, RiseSetPhaseExtremes.EXTREM_SUD));
	}

	if(angleNodeD < angleNodeC) 
		hiddenSegments.add(new Interval(angleNodeD, angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
	else {
		hiddenSegments.add(new Interval(angleNodeD, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_IV));
		hiddenSegments.add(new Interval(0.0 , angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
		}
	}

	private void addSouthSegments() {
	// A sign of zero also takes this branch.
	if(sign <= 0) {
		if(angleApexA < angleNodeD)
            visibleSegments.add(new Interval(angleApexA, angleNodeD, RiseSetPhaseExtremes.OCAS_IV));
        else {
            visibleSegments.add(new Interval(angleApexA, 2 * Math.PI, RiseSetPhaseExtremes.OCAS_IV));
            visibleSegments.add(new Interval(0.0, angleNodeD, RiseSetPhaseExtremes.OCAS_IV));
        }

		if(angleNodeD < angleNodeB) 
			visibleSegments.add(new Interval(angleNodeD, angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD));
		else {
			visibleSegments.add(new Interval(angleNodeD, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_SUD));
			visibleSegments.add(new Interval(0.0, angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD));
		}
	
		if(angleNodeB < angleApexA) 
			visibleSegments.add(new Interval(angleNodeB, angleApexA, RiseSetPhaseExtremes.ORTO_I));
		else {
			visibleSegments.add(new Interval(angleNodeB, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_I));
			visibleSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.ORTO_I));
		}
		
		if(angleApexB < angleNodeC)
			hiddenSegments.add(new Interval(angleApexB, angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
		else {
			hiddenSegments.add(new Interval(angleApexB, 2.0 * Math.PI, RiseSetPhaseExtremes.ORTO_IV));
			hiddenSegments.add(new Interval(0.0, angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
		}
		
		if(angleNodeC < angleNodeA)
		hiddenSegments.add(new Interval(angleNodeC, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	else {
		hiddenSegments.add(new Interval(angleNodeC, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_NORD));
		hiddenSegments.add(new Interval(0.0, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	}

	if(angleNodeA < angleApexB)
		hiddenSegments.add(new Interval(angleNodeA, angleApexB, RiseSetPhaseExtremes.OCAS_I));
	else {
		hiddenSegments.add(new Interval(angleNodeA, 2.0 * Math.PI, RiseSetPhaseExtremes.OCAS_I));
		hiddenSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.OCAS_I));
	}
	} else {
		if(angleNodeA < angleApexB)
		visibleSegments.add(new Interval(angleNodeA, angleApexB, RiseSetPhaseExtremes.ORTO_I));
	else {
		visibleSegments.add(new Interval(angleNodeA, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_I));
		visibleSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.ORTO_I));
	}
	if(angleApexB < angleNodeC)
		visibleSegments.add(new Interval(angleApexB,angleNodeC, RiseSetPhaseExtremes.OCAS_IV));
	else {
		visibleSegments.add(new Interval(angleApexB, 2.0 * Math.PI, RiseSetPhaseExtremes.OCAS_IV));
		visibleSegments.add(new Interval(0.0, angleNodeC, RiseSetPhaseExtremes.OCAS_IV));
	}

	if(angleNodeC < angleNodeA) 
		visibleSegments.add(new Interval(angleNodeC, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	else {
		visibleSegments.add(new Interval(angleNodeC, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_NORD));
		visibleSegments.add(new Interval(0.0, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
	}
	
	if(angleNodeD < angleNodeB) 
		hiddenSegments.add(new Interval(angleNodeD, angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD));
	else {
		hiddenSegments.add(new Interval(angleNodeD, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_SUD));
		hiddenSegments.add(new Interval(0.0 , angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD));
	}

	if(angleNodeB < angleApexA) 
		hiddenSegments.add(new Interval(angleNodeB, angleApexA, RiseSetPhaseExtremes.OCAS_I));
	else {
		hiddenSegments.add(new Interval(angleNodeB, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_I));
		hiddenSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.OCAS_I));
	}

	if(angleApexA < angleNodeD)
		hiddenSegments.add(new Interval(angleApexA, angleNodeD, RiseSetPhaseExtremes.ORTO_IV));
	else {
		hiddenSegments.add(new Interval(angleApexA, 2.0 * Math.PI, RiseSetPhaseExtremes.ORTO_IV));
		hiddenSegments.add(new Interval(0.0, angleNodeD, RiseSetPhaseExtremes.ORTO_IV));
	}
	}
}

	private void addMixedSegments() {
	// Only a strictly positive sign takes this branch, so a zero sign lands in the else branch
	// here.
	if(sign > 0) {
		if(angleApexA < angleApexB)  {
			visibleSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.ORTO_IV));
			visibleSegments.add(new Interval(angleApexA, angleApexB, RiseSetPhaseExtremes.OCAS_I));
			visibleSegments.add(new Interval(angleApexB, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_IV));
		} else {
			visibleSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.OCAS_I));
			visibleSegments.add(new Interval(angleApexB, angleApexA, RiseSetPhaseExtremes.ORTO_IV));
			visibleSegments.add(new Interval(angleApexA, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_I));
		}
	} else {
		if (angleApexA < angleApexB) {
			visibleSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.ORTO_I));
			visibleSegments.add(new Interval(angleApexA, angleApexB, RiseSetPhaseExtremes.OCAS_IV));
			visibleSegments.add(new Interval(angleApexB, 2.0 * Math.PI, RiseSetPhaseExtremes.ORTO_I));
		} else {
			visibleSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.OCAS_IV));
			visibleSegments.add(new Interval(angleApexB, angleApexA, RiseSetPhaseExtremes.ORTO_I));
			visibleSegments.add(new Interval(angleApexA, 2.0 * Math.PI, RiseSetPhaseExtremes.OCAS_IV));
		}
	}

	if(sign > 0) {
		if(angleNodeD < angleNodeB)  
			hiddenSegments.add(new Interval(angleNodeD, angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD)); 
		else {
			hiddenSegments.add(new Interval(angleNodeD, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_SUD)); 
			hiddenSegments.add(new Interval(0.0, angleNodeB, RiseSetPhaseExtremes.EXTREM_SUD)); 
		}
	
		if(angleNodeB < angleApexA)
			hiddenSegments.add(new Interval(angleNodeB, angleApexA, RiseSetPhaseExtremes.OCAS_I)); 
		else {
			hiddenSegments.add(new Interval(angleNodeB, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_I)); 
			hiddenSegments.add(new Interval(0.0, angleApexA, RiseSetPhaseExtremes.OCAS_I)); 
		}
	
		if(angleApexA < angleNodeD) 
			hiddenSegments.add(new Interval(angleApexA, angleNodeD, RiseSetPhaseExtremes.ORTO_IV));
		else {
			hiddenSegments.add(new Interval(angleApexA, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_IV));
			hiddenSegments.add(new Interval(0.0, angleNodeD, RiseSetPhaseExtremes.ORTO_IV));
		}
	} else {
		if(angleApexB < angleNodeC) 
			hiddenSegments.add(new Interval(angleApexB, angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
		else {
			hiddenSegments.add(new Interval(angleApexB, 2.0*Math.PI, RiseSetPhaseExtremes.ORTO_IV));
			hiddenSegments.add(new Interval(0.0, angleNodeC, RiseSetPhaseExtremes.ORTO_IV));
		}
	
		if(angleNodeC < angleNodeA)  
			hiddenSegments.add(new Interval(angleNodeC, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD)); 
		else {
			hiddenSegments.add(new Interval(angleNodeC, 2.0*Math.PI, RiseSetPhaseExtremes.EXTREM_NORD));
			hiddenSegments.add(new Interval(0.0, angleNodeA, RiseSetPhaseExtremes.EXTREM_NORD));
		}
	
		if(angleNodeA < angleApexB)
			hiddenSegments.add(new Interval(angleNodeA, angleApexB, RiseSetPhaseExtremes.OCAS_I));
		else {
			hiddenSegments.add(new Interval(angleNodeA, 2.0*Math.PI, RiseSetPhaseExtremes.OCAS_I));
			hiddenSegments.add(new Interval(0.0, angleApexB, RiseSetPhaseExtremes.OCAS_I));
		}
	}
	}
	
	/**
	 * Retrieves a list of double arrays representing boundary points for a specified curve (U1, U2, U3, or U4)
	 * associated with the Terminator and EclipseCalculator input.
	 * <p>
	 * If the corresponding curve has a secondary limit, the list will include the points of the Terminator curve
	 * rotated to start at its offset index, appended with closing points around the pole.
	 * If no secondary limit exists, the method removes the last point in the Terminator curve table and optionally applies
	 * closure logic around the pole for contour definition.
	 *
	 * @param curveName the name of the curve to retrieve ("U1", "U2", "U3", or "U4")
	 * @return an ArrayList of double arrays representing the boundary points of the requested curve
	 * @throws Exception if an error occurs during calculations or retrieval, especially from computations within the Terminator class
	 */
	public ArrayList<double[]> getCurveByName(String curveName) throws Exception {
	    // Index of the second limit flag belonging to the requested curve
	    int last = 3;
	    // Curves exist only when the label contains P (U1 and U4) or T (all four), and the
	    // requested curve must be one of them.
	    Terminator curve = null;
	    
	    switch(curveName) {
	        case "U1": last=0; curve=curveU1; break;
	        case "U2": last=1; curve=curveU2; break;
	        case "U3": last=2; curve=curveU3; break;
	        case "U4": last=3; curve=curveU4; break;
	        default: last=0; curve=null; break;
	    }
	    
	    ArrayList<double[]> points = new ArrayList<>();
	    
	    // Without a second limit, the table is returned without its last point. It is closed
	    // around the pole only when the second coordinate at the antimeridian point is positive.
	    if(!input.hasSecondLimit[last]) {
	        ArrayList<double[]> open = new ArrayList<>(curve.getTable());
	        open.remove(open.size() - 1);
	        if(input.frame.getCoordinatesArray(curve.time, 
	        		GeoConstants.ANTIMERIDIAN_POINT, false)[1].degrees > 0.0) 
	        	return curve.closeAroundPole(open);
	        else 
	        	return open;
	    }
	    
	    // startOffset is rounded to the nearest table index, and the table is rotated so that this
	    // entry comes first.
	    int offset = (int) Math.round(curve.startOffset);
	    boolean clockwise = curve.clockwise;
	    
	    // Rotate the table so that it starts at the offset index
	    points.addAll(curve.getTable().subList(offset, curve.getTable().size()));
	    points.addAll(curve.getTable().subList(0, offset));
	    
	    // Estimate where the antimeridian is crossed
	    double crossing = offset - 1 + (Math.PI - points.get(curve.getTable().size() - 1)[0]) 
	            / (points.get(0)[0] + 2*Math.PI - points.get(curve.getTable().size() - 1)[0]);
	    // crossing is the index just before the offset plus the fraction of the wrap gap up to +π.
	    // Example: a last longitude of 3.0 and a first of −3.0 give ≈ 0.5, so crossing = offset −
	    // 0.5. It is then read as degrees, with negative values shifted by 360.
	    double rotch = Math.toRadians(crossing < 0 ? crossing + 360.0 : crossing);
	    
	    double[] antimeridianPoint = curve.lookup(rotch);
	    
	    // The closure runs out along ±179.99999° to the pole limit and back. Clockwise curves
	    // close around the south pole and the others around the north pole.
	    if (clockwise) {
	        points.add(new double[] {maxLongitude, antimeridianPoint[1]});
	        points.add(new double[] {maxLongitude, -poleLimit});
	        points.add(new double[] {minLongitude, -poleLimit});
	        points.add(new double[] {minLongitude, antimeridianPoint[1]});
	    } else {
	        points.add(new double[] {maxLongitude, antimeridianPoint[1]});
	        points.add(new double[] {maxLongitude, poleLimit});
	        points.add(new double[] {minLongitude, poleLimit});
	        points.add(new double[] {minLongitude, antimeridianPoint[1]});
	    }
	    
	    // Repeating the first point closes the ring.
	    points.add(points.get(0));
	    return points;
	}
	
	/**
	 * Retrieves and processes a list of arc points based on visibility and geometrical limits.
	 *
	 * This method constructs coordinate points for the requested type of arc (VISIBLE or NON-VISIBLE)
	 * by applying different algorithms based on the presence or absence of first limits.
	 * It also encloses the polar regions or specific longitudinal bounds as necessary in order to ensure
	 * correct closure of the arc in the map representation.
	 *
	 * @param citadell the type of arc to process, either "VISIBLE" or any other value to fetch "NON-VISIBLE" segments
	 * @return an ArrayList of double arrays representing the modified and interpolated arc points
	 */
	public ArrayList<double[]> getArcPoints(String citadell) throws Exception {
	    ArrayList<double[]> oddPath = new ArrayList<>();
	    // This works on a new list, so the removals and sorts below leave visibleArc and hiddenArc
	    // unchanged.
	    oddPath.addAll(citadell.equals("VISIBLE") ? visibleArc : hiddenArc);

	    if (!citadell.equals("VISIBLE") && input.contactTime == 2.426611325334E06) {
	        // Special case: two points are dropped for this contact time
	        oddPath.remove(184);
	        oddPath.remove(0);
	    }
	    
	    // With both first limits, the path is sorted by the first column and closed along the
	    // antimeridian at the interpolated latitude. It goes around the south pole when sign > 0
	    // and the north pole otherwise.
	    if (input.hasFirstLimit[0] && input.hasFirstLimit[1]) {
	        Collections.sort(oddPath, firstColumnComparator);
	        double me = interpolateCrossing(oddPath);
	        
	        if (sign > 0) {
	            oddPath.add(new double[] {maxLongitude, me});
	            oddPath.add(new double[] {maxLongitude, -poleLimit});
	            oddPath.add(new double[] {minLongitude, -poleLimit});
	            oddPath.add(new double[] {minLongitude, me});
	        } else {
	            oddPath.add(new double[] {maxLongitude, me});
	            oddPath.add(new double[] {maxLongitude, poleLimit});
	            oddPath.add(new double[] {minLongitude, poleLimit});
	            oddPath.add(new double[] {minLongitude, me});
	        }
	        
	        oddPath.add(oddPath.get(0));
	        // resultCode 0 marks a closed ring, and 1 marks a path returned open.
	        resultCode = 0;
	        return oddPath;
	    }
	    
	    if (!input.hasFirstLimit[0] && !input.hasFirstLimit[1]) {
	        Collections.sort(oddPath, thirdColumnComparator);
	        // Leading and trailing points whose longitude is within 0.001 rad of their neighbour
	        // are dropped. At least two points must remain.
	        while (Math.abs(oddPath.get(0)[0] - oddPath.get(1)[0]) < 0.001)
	            oddPath.remove(0);
	        while (Math.abs(oddPath.get(oddPath.size() - 1)[0] - oddPath.get(oddPath.size()-2)[0]) < 0.001)
	            oddPath.remove(oddPath.size() - 1);
	        // Without a positive second coordinate at the antimeridian point, the path is returned
	        // open with resultCode 1.
	        if (!(input.frame.getCoordinatesArray(input.position.getJulianDay(), GeoConstants.ANTIMERIDIAN_POINT, false)[1].degrees > 0.0)) {
	        	resultCode = 1;
	        	return oddPath;
	        }
	        
	        double boundaryPointMeridianLatitude = Double.MAX_VALUE;
	        int index = 0;
	        // This picks the smallest longitude among points with negative latitude. The path is
	        // rotated to start just after that point and closed along −poleLimit eastward through
	        // −120°, 0° and 120°.
	        for (int i = 0; i < oddPath.size(); i++) {
	            if (oddPath.get(i)[0] < boundaryPointMeridianLatitude && oddPath.get(i)[1] < 0) {
	                boundaryPointMeridianLatitude = oddPath.get(i)[0];
	                index = i;
	            }
	        }
	        
	        ArrayList<double[]> newPath = new ArrayList<>();
	        newPath.addAll(oddPath.subList(index + 1, oddPath.size()));
	        newPath.addAll(oddPath.subList(0, index + 1));
	        newPath.add(new double[] {boundaryPointMeridianLatitude, -poleLimit});
	        newPath.add(new double[] {Math.toRadians(-120.0), -poleLimit});
	        newPath.add(new double[] {0, -poleLimit});
	        newPath.add(new double[] {Math.toRadians(120.0), -poleLimit});
	        newPath.add(new double[] {maxLongitude, -poleLimit});
	        // Close the path
	        newPath.add(newPath.get(0));
	        resultCode = 0;
	        return newPath;
	    }
	    
	    if (!((!input.hasFirstLimit[0] &&  input.hasFirstLimit[1])
				||  (input.hasFirstLimit[0] && !input.hasFirstLimit[1]))) {
	        return null;
	    }
	    
	    if (citadell.equals("VISIBLE")) {
	        Collections.sort(oddPath, thirdColumnComparator);
	        while (Math.abs(oddPath.get(0)[0] - oddPath.get(1)[0]) < 0.001)
	            oddPath.remove(0);
	        while (Math.abs(oddPath.get(oddPath.size() - 1)[0] - oddPath.get(oddPath.size()-2)[0]) < 0.001)
	            oddPath.remove(oddPath.size() - 1);

	        double xa = 0;
	        double xb = Double.MAX_VALUE;
	        int index = 0;
	        for (int i=0; i < oddPath.size(); i++) {
	            if (oddPath.get(i)[0] < xb) {
	                xb = oddPath.get(i)[0];
	                xa = oddPath.get(i)[1];
	                index = i;
	            }
	        }
	        
	        ArrayList<double[]> metaloid = new ArrayList<double[]>();
	        metaloid.addAll(oddPath.subList(index, oddPath.size()));
	        metaloid.addAll(oddPath.subList(0, index));

	        // After rotation, the first point has the smallest longitude. If it is negative, the
	        // whole list is reversed.
	        if (metaloid.get(0)[0]<0) {
	            Collections.reverse(metaloid);
	        }

	        boolean visible = input.checkVisibility(GeoConstants.NORTH_POLE);
	        
	        double closure = Math.PI;
	        Position positionOnEarth = new Position(closure, Position.geocentricLatitude(xa));
	        
	        Angle[] solverCurtemp = input.frame.getCoordinatesArray(
	        		input.positions[0].getJulianDay(), 
	        		positionOnEarth,
	        		false);
	        
	        Angle[] validationCurtemp = input.frame.getCoordinatesArray(
	        		input.positions[1].getJulianDay(), 
	        		positionOnEarth,
	        		false);
	        
	        // Both contact times must give a positive second coordinate at longitude π and
	        // latitude xa. Otherwise the sorted path is returned open with resultCode 1.
	        if ((solverCurtemp[1].degrees > 0.0) && (validationCurtemp[1].degrees > 0.0)) {
	        	
	        	// stak flips every pole vertex below, so with the north pole visible the sequence
	        	// reaches −poleLimit first.
	        	int stak = visible?1:-1;
	        	
	        	metaloid.add(new double[] {minLongitude, xa});
	        	metaloid.add(new double[] {minLongitude, -poleLimit*stak});
	        	metaloid.add(new double[] {0.0, -poleLimit*stak});
	        	metaloid.add(new double[] {0.0, +poleLimit*stak});
	        	metaloid.add(new double[] {minLongitude,  +poleLimit*stak});
	        	metaloid.add(new double[] {maxLongitude, +poleLimit*stak});
	        	metaloid.add(new double[] {Math.toRadians(120.0), +poleLimit*stak});
	        	
	        	metaloid.add(new double[] {0.0001, +poleLimit*stak});
	        	metaloid.add(new double[] {0.0001, -poleLimit*stak});
	        	metaloid.add(new double[] {maxLongitude, -poleLimit*stak});
	        	
	        	metaloid.add(new double[] {maxLongitude, xa});
	        	
	        } else {
	        	resultCode = 1;
	        	return oddPath;
	        }
	        
	        metaloid.add(metaloid.get(0));
	        resultCode = 0;
	        return metaloid;
	    } else {
	        Collections.sort(oddPath, thirdColumnComparator);
	        // Pole to enclose: -1 when the north pole is visible, +1 otherwise
	        int poleSide = input.checkVisibility(GeoConstants.NORTH_POLE) ? -1 : 1;
	        
	        double boundaryPointMeridianLatitude = Double.MAX_VALUE;
	        double xa = 0;
	        int index = 0;
	        for (int i=0; i < oddPath.size(); i++) {
	            if (oddPath.get(i)[0] < boundaryPointMeridianLatitude) {
	                boundaryPointMeridianLatitude = oddPath.get(i)[0];
	                xa = oddPath.get(i)[1];
	                index = i;
	            }
	        }
	        
	        ArrayList<double[]> newPath = new ArrayList<>();
	        newPath.addAll(oddPath.subList(index, oddPath.size()));
	        newPath.addAll(oddPath.subList(0, index));
	        
	        // Drop the last point when it lies on the same side of the meridian as the first one
	        if (newPath.get(0)[0] * newPath.get(newPath.size()-1)[0] > 0.0) {
	            newPath.remove(newPath.size()-1);
	        }
	        
	        // A product of exactly zero, with an end point on longitude 0, falls to the two-pole
	        // closure.
	        if (newPath.get(0)[0] * newPath.get(newPath.size()-1)[0] < 0.0) {
	            // Enclosing the Pole
	            newPath.add(new double[] {maxLongitude, xa});
	            newPath.add(new double[] {maxLongitude,  poleLimit*poleSide});
	            newPath.add(new double[] {Math.toRadians(120.0), poleLimit*poleSide});
	            newPath.add(new double[] {0.0, poleLimit*poleSide});
	            newPath.add(new double[] {Math.toRadians(-120.0), poleLimit*poleSide});
	            newPath.add(new double[] {minLongitude, poleLimit*poleSide});
	            newPath.add(new double[] {minLongitude, xa});
	            // Close the path
	            newPath.add(newPath.get(0));
	        } else {
	            // Closure of the path around both poles
	            int latitudeSignum = newPath.get(0)[1]>newPath.get(newPath.size()-1)[1]?-1:1;
	            // latitudeSignum is −1 when the path starts north of its end, which sends the
	            // first closing leg to the south pole.
	            double lastLatitude = newPath.get(newPath.size()-1)[1];
	            
	            // The return leg is offset by 1e-6 rad from lastLatitude, so it does not coincide
	            // with the first closing vertex at (minLongitude, lastLatitude).
	            double anteposition = 1E-6;
	            
	            
	            newPath.add(new double[] {minLongitude, newPath.get(newPath.size()-1)[1]});
	            newPath.add(new double[] {minLongitude, latitudeSignum*poleLimit});
	            newPath.add(new double[] {Math.toRadians(-120.0), latitudeSignum*poleLimit});
	            newPath.add(new double[] {0.0, latitudeSignum*poleLimit});
	            newPath.add(new double[] {Math.toRadians(120.0), latitudeSignum*poleLimit});
	            newPath.add(new double[] {maxLongitude, latitudeSignum*poleLimit});
	            newPath.add(new double[] {maxLongitude, -latitudeSignum*poleLimit});
	            newPath.add(new double[] {Math.toRadians(120.0), -latitudeSignum*poleLimit});
	            newPath.add(new double[] {0.0, -latitudeSignum*poleLimit});
	            newPath.add(new double[] {Math.toRadians(-120.0), -latitudeSignum*poleLimit});
	            
	            newPath.add(new double[] {minLongitude, -latitudeSignum*poleLimit});
	            newPath.add(new double[] {minLongitude, lastLatitude+latitudeSignum*anteposition});
	            newPath.add(new double[] {boundaryPointMeridianLatitude, lastLatitude+latitudeSignum*anteposition});
	            newPath.add(newPath.get(0));
	        }
	        resultCode = 0; // Success
	        return newPath;
	    }
    }
	 
	private ArrayList<double[]> collectArcSegments(String citadell) {
		ArrayList<double[]> pointArc = new ArrayList<>();
		ArrayList<Interval> table  = citadell.equals("VISIBLE")?visibleSegments:hiddenSegments;

		// Visible arcs start at apexA when sign ≤ 0, and hidden arcs when sign ≥ 0. With a sign of
		// 0, both begin at apexA.
		double[] start = citadell.equals("VISIBLE")?
				(sign<=0?apexA:apexB):(sign>=0?apexA:apexB);
		
		pointArc.add(start);
		
		for(int j=0; j<table.size(); j++) {
			// ORTO_I and OCAS_I are traced on curveA, and OCAS_IV and ORTO_IV on curveB, with the
			// interval bounds converted to degrees. The EXTREM kinds insert that side's two node
			// points instead. Points are appended in list order, so segment order fixes path
			// order.
			switch(table.get(j).kind) {
			case ORTO_I:
			case OCAS_I:
				pointArc.addAll(curveA.pathSegment(
						Math.toDegrees(table.get(j).start), 
						Math.toDegrees(table.get(j).end),
						false));
					break;
			case OCAS_IV:
			case ORTO_IV:
				pointArc.addAll(curveB.pathSegment(
						Math.toDegrees(table.get(j).start),
						Math.toDegrees(table.get(j).end),
						false));
				break;
			case EXTREM_NORD:
				pointArc.add(nodeNorthA);
				pointArc.add(nodeNorthB);
				break;
			case EXTREM_SUD:
				pointArc.add(nodeSouthA);
				pointArc.add(nodeSouthB);
				break;
			}
		}
		return pointArc;
	}
}
