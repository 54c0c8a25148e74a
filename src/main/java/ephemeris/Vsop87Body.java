/*
 * Loads one body's periodic series from a bundled binary resource and sums them to give that
 * body's barycentric position and velocity at a Julian date, for the J2000 frame named in the
 * resource path. The constructor reads eighteen term tables, six powers of time for each of x, y
 * and z, and nothing changes them afterwards, so every later call depends on that load having
 * completed. Geocentric and heliocentric positions reuse the barycentric sum and subtract the
 * Earth's or the Sun's barycentric vector at the same date. getEclipticLongitude combines
 * heliocentric, geocentric and Earth–Sun distances into a magnitude value, with a per-body
 * phase-angle polynomial and an extra term for Saturn.
 */
package ephemeris;

import geometry.Vector3;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import utils.AstroTypes;
import utils.Angles;
import utils.Axis;

public class Vsop87Body extends CelestialBody
{

	// The terms of degree N
	// Each term is is composed of 3 numbers.
	// The primary is the amplitude value of the term (a).
	// The secondary is the phase value of the term (b)
	// The tertiary is the velocity value of the term (c)
	private final double[][] xTerms0;
	/**
	 * xTerms1 through xTerms5 hold the terms whose sum is multiplied by jce to the first through
	 * fifth power; the y and z tables follow the same numbering.
	 */
	private final double[][] xTerms1;
	private final double[][] xTerms2;
	private final double[][] xTerms3;
	private final double[][] xTerms4;
	private final double[][] xTerms5;
	private final double[][] yTerms0;
	private final double[][] yTerms1;
	private final double[][] yTerms2;
	private final double[][] yTerms3;
	private final double[][] yTerms4;
	private final double[][] yTerms5;
	private final double[][] zTerms0;
	private final double[][] zTerms1;
	private final double[][] zTerms2;
	private final double[][] zTerms3;
	private final double[][] zTerms4;
	private final double[][] zTerms5;

	/**
	 * Reads the counts and then the coefficients for the given body; an IOException from the
	 * resource, including an EOFException when the file holds fewer values than its counts
	 * announce, stops construction.
	 */
	public Vsop87Body(AstroTypes.CelestialBody body)
			throws IOException
	{
		// The frame must be set before the resource path is built, because its string form is part
		// of the file name.
		this.referenceFrame = AstroTypes.EpochType.J2000;

		this.name = body.toString();
		// Every body starts at 0, and only a name equal to SUN or containing MOON gets -.8333
		// instead; getEclipticLongitude works from local values and does not read this field.
		setMagnitude(0);
		if (this.name.equals("SUN")) {
			setMagnitude(-.8333);
		}
		if (this.name.contains("MOON")) {
			setMagnitude(-.8333);
		}
		initRadius();

		// Initialize term storage structures
		int[] xDims0 = new int[2];
		int[] xDims1 = new int[2];
		int[] xDims2 = new int[2];
		int[] xDims3 = new int[2];
		int[] xDims4 = new int[2];
		int[] xDims5 = new int[2];
		int[] yDims0 = new int[2];
		int[] yDims1 = new int[2];
		int[] yDims2 = new int[2];
		int[] yDims3 = new int[2];
		int[] yDims4 = new int[2];
		int[] yDims5 = new int[2];
		int[] zDims0 = new int[2];
		int[] zDims1 = new int[2];
		int[] zDims2 = new int[2];
		int[] zDims3 = new int[2];
		int[] zDims4 = new int[2];
		int[] zDims5 = new int[2];
		DataInputStream dataStream;
		int maxX0, maxX1, maxX2, maxX3, maxX4, maxX5;
		int maxY0, maxY1, maxY2, maxY3, maxY4, maxY5;
		int maxZ0, maxZ1, maxZ2, maxZ3, maxZ4, maxZ5;
		// The resource is looked up through the thread's context class loader, under a path made
		// from the body and the frame in their toString form.
		InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/data/Vsop87/" + body + "_" + this.referenceFrame + "_bar.bin");
		dataStream = new DataInputStream(new BufferedInputStream(resourceStream));
		{
			// The file opens with eighteen ints, the term counts in the order x0..x5, y0..y5,
			// z0..z5. All of them are read before any double, because the coefficients follow as
			// one block.
			maxX0 = dataStream.readInt();
			xDims0[0] = maxX0;
			xDims0[1] = 3;
			maxX1 = dataStream.readInt();
			maxX2 = dataStream.readInt();
			maxX3 = dataStream.readInt();
			maxX4 = dataStream.readInt();
			maxX5 = dataStream.readInt();

			maxY0 = dataStream.readInt();
			maxY1 = dataStream.readInt();
			maxY2 = dataStream.readInt();
			maxY3 = dataStream.readInt();
			maxY4 = dataStream.readInt();
			maxY5 = dataStream.readInt();

			maxZ0 = dataStream.readInt();
			maxZ1 = dataStream.readInt();
			maxZ2 = dataStream.readInt();
			maxZ3 = dataStream.readInt();
			maxZ4 = dataStream.readInt();
			maxZ5 = dataStream.readInt();

			// Allocation is interleaved with filling the next dims array, but each table is
			// created only after its own dims array is set. A negative count makes
			// Array.newInstance throw NegativeArraySizeException. A zero count gives an empty
			// table that adds nothing to the sums.
			xDims1[0] = maxX1;
			xDims1[1] = 3;
			xTerms0 = (double[][]) Array.newInstance(Double.TYPE, xDims0);
			xDims2[0] = maxX2;
			xDims2[1] = 3;
			xTerms1 = (double[][]) Array.newInstance(Double.TYPE, xDims1);
			xDims3[0] = maxX3;
			xDims3[1] = 3;
			xTerms2 = (double[][]) Array.newInstance(Double.TYPE, xDims2);
			xDims4[0] = maxX4;
			xDims4[1] = 3;
			xTerms3 = (double[][]) Array.newInstance(Double.TYPE, xDims3);
			xDims5[0] = maxX5;
			xDims5[1] = 3;
			xTerms4 = (double[][]) Array.newInstance(Double.TYPE, xDims4);
			yDims0[0] = maxY0;
			yDims0[1] = 3;
			xTerms5 = (double[][]) Array.newInstance(Double.TYPE, xDims5);

			yDims1[0] = maxY1;
			yDims1[1] = 3;
			yTerms0 = (double[][]) Array.newInstance(Double.TYPE, yDims0);
			yDims2[0] = maxY2;
			yDims2[1] = 3;
			yTerms1 = (double[][]) Array.newInstance(Double.TYPE, yDims1);
			yDims3[0] = maxY3;
			yDims3[1] = 3;
			yTerms2 = (double[][]) Array.newInstance(Double.TYPE, yDims2);
			yDims4[0] = maxY4;
			yDims4[1] = 3;
			yTerms3 = (double[][]) Array.newInstance(Double.TYPE, yDims3);
			yDims5[0] = maxY5;
			yDims5[1] = 3;
			yTerms4 = (double[][]) Array.newInstance(Double.TYPE, yDims4);

			zDims0[0] = maxZ0;
			zDims0[1] = 3;
			yTerms5 = (double[][]) Array.newInstance(Double.TYPE, yDims5);
			zDims1[0] = maxZ1;
			zDims1[1] = 3;
			zTerms0 = (double[][]) Array.newInstance(Double.TYPE, zDims0);
			zDims2[0] = maxZ2;
			zDims2[1] = 3;
			zTerms1 = (double[][]) Array.newInstance(Double.TYPE, zDims1);
			zDims3[0] = maxZ3;
			zDims3[1] = 3;
			zTerms2 = (double[][]) Array.newInstance(Double.TYPE, zDims2);
			zDims4[0] = maxZ4;
			zDims4[1] = 3;
			zTerms3 = (double[][]) Array.newInstance(Double.TYPE, zDims3);
			zDims5[0] = maxZ5;
			zDims5[1] = 3;
			zTerms4 = (double[][]) Array.newInstance(Double.TYPE, zDims4);
			zTerms5 = (double[][]) Array.newInstance(Double.TYPE, zDims5);

			// XTerms
			for (int t = 0; t < maxX0; t++) {
				// Each term is three doubles, read as element[0], element[1], element[2]. Tables
				// are read x, then y, then z, each from power 0 to 5, which must match the order
				// of the counts read above.
				for (int i = 0; i < 3; i++) {
					xTerms0[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxX1; t++) {
				for (int i = 0; i < 3; i++) {
					xTerms1[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxX2; t++) {
				for (int i = 0; i < 3; i++) {
					xTerms2[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxX3; t++) {
				for (int i = 0; i < 3; i++) {
					xTerms3[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxX4; t++) {
				for (int i = 0; i < 3; i++) {
					xTerms4[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxX5; t++) {
				for (int i = 0; i < 3; i++) {
					xTerms5[t][i] = dataStream.readDouble();
				}
			}
			// YTerms
			for (int t = 0; t < maxY0; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms0[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxY1; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms1[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxY2; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms2[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxY3; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms3[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxY4; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms4[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxY5; t++) {
				for (int i = 0; i < 3; i++) {
					yTerms5[t][i] = dataStream.readDouble();
				}
			}
			// ZTerms
			for (int t = 0; t < maxZ0; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms0[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxZ1; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms1[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxZ2; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms2[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxZ3; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms3[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxZ4; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms4[t][i] = dataStream.readDouble();
				}
			}
			for (int t = 0; t < maxZ5; t++) {
				for (int i = 0; i < 3; i++) {
					zTerms5[t][i] = dataStream.readDouble();
				}
			}
			// Closes the stream once every coefficient has been read; the class does not touch the
			// resource again.
			dataStream.close();
		}
	}

	@Override
	protected Vector3 getBarycentricPosition(double date)
	{
		// jce counts Julian millennia of 365250 days from JD 2451545.0: for date 2451545.0 +
		// 182625, jce is 0.5, so a degree-3 term is scaled by 0.125.
		double jce = (date - 2451545.0) / 365250.0; // NOTE: The VSOP calculations
													// are centered in the
													// 'J2000' epoch of
													// Jan 1, 2000 12hr
		// X, Y and Z coords the sum of a(cos(b+c*JCE)) times JCE^n
		double xc = 0, yc = 0, zc = 0;
		double coslv;

		// X term sum
		for (double[] element : this.xTerms0) {
			coslv = element[1] + element[2] * jce;
			// Each coordinate is the sum over degrees n of a·jce^n·cos(b + c·jce). At the epoch
			// jce is 0, and Math.pow(0.0, 0.0) returns 1.0, so only the degree-0 tables contribute
			// there.
			xc += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
		}
		for (double[] element : this.xTerms1) {
			coslv = element[1] + element[2] * jce;
			xc += element[0] * Math.pow(jce, 1.0) * Math.cos(coslv);
		}
		for (double[] element : this.xTerms2) {
			coslv = element[1] + element[2] * jce;
			xc += element[0] * Math.pow(jce, 2.0) * Math.cos(coslv);
		}
		for (double[] element : this.xTerms3) {
			coslv = element[1] + element[2] * jce;
			xc += element[0] * Math.pow(jce, 3.0) * Math.cos(coslv);
		}
		for (double[] element : this.xTerms4) {
			coslv = element[1] + element[2] * jce;
			xc += element[0] * Math.pow(jce, 4.0) * Math.cos(coslv);
		}
		for (double[] element : this.xTerms5) {
			coslv = element[1] + element[2] * jce;
			xc += element[0] * Math.pow(jce, 5.0) * Math.cos(coslv);
		}
		// Y term sum
		for (double[] element : this.yTerms0) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
		}
		for (double[] element : this.yTerms1) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 1.0) * Math.cos(coslv);
		}
		for (double[] element : this.yTerms2) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 2.0) * Math.cos(coslv);
		}
		for (double[] element : this.yTerms3) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 3.0) * Math.cos(coslv);
		}
		for (double[] element : this.yTerms4) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 4.0) * Math.cos(coslv);
		}
		for (double[] element : this.yTerms5) {
			coslv = element[1] + element[2] * jce;
			yc += element[0] * Math.pow(jce, 5.0) * Math.cos(coslv);
		}
		// Z term sum
		for (double[] element : this.zTerms0) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
		}
		for (double[] element : this.zTerms1) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 1.0) * Math.cos(coslv);
		}
		for (double[] element : this.zTerms2) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 2.0) * Math.cos(coslv);
		}
		for (double[] element : this.zTerms3) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 3.0) * Math.cos(coslv);
		}
		for (double[] element : this.zTerms4) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 4.0) * Math.cos(coslv);
		}
		for (double[] element : this.zTerms5) {
			coslv = element[1] + element[2] * jce;
			zc += element[0] * Math.pow(jce, 5.0) * Math.cos(coslv);
		}
		// The raw sums pass through Angles.convert before being returned; velocity applies the
		// same conversion, so both results are converted the same way.
		Vector3 correctedPos = Angles.convert(new Vector3(new double[] { xc, yc, zc }));
		return correctedPos;
	}

	@Override
	protected Vector3 getGeocentricPosition(double date) throws Exception
	{
		Vector3 tempVec = getBarycentricPosition(date);
		// Both positions are evaluated at the same date with no light-time shift, so the
		// difference is the body's position as seen from the Earth at that instant.
		Vector3 earthVec = Terra.getInstance().getBarycentricPosition(date);
		tempVec.subtract(earthVec);
		return tempVec;
	}

	@Override
	protected Vector3 getHeliocentricPosition(double date) throws Exception
	{
		Vector3 tempVec = getBarycentricPosition(date);
		// Same subtraction as the geocentric case, with the Sun's barycentric vector in place of
		// the Earth's.
		Vector3 sunVec = Sun.getInstance().getBarycentricPosition(date);
		tempVec.subtract(sunVec);
		return tempVec;
	}

	/**
	 * Returns a magnitude value: a + 5·log10(r·Δ) + b·i + c·i² + d·i³, plus a ring term for
	 * Saturn. Here r and Δ are the heliocentric and geocentric distances in UA, and i is the phase
	 * angle in degrees.
	 */
	@Override
	public double getEclipticLongitude(double julianDate)
			throws Exception
	{
		double magnitude = 0.0;
		// All three distances are computed before the name checks, so they are evaluated even for
		// the Sun, which returns its fixed value before using them.
		double heliocentric = distance(julianDate, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);
		double geocentric = distance(julianDate, AstroTypes.OriginCenter.GEOCENTER, AstroTypes.DistanceUnit.UA);
		double terrestrial = Terra.getInstance().distance(julianDate, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);
		// Coefficients default to zero, so a name matching none of the branches gets only
		// 5·log10(r·Δ), with no phase or ring term.
		double a=0.0, b=0.0, c=0.0 , d=0.0, ringCorrection=0.0;
		if (this.name.equals(AstroTypes.CelestialBody.SUN.toString())) {
			magnitude = -26.74;
			return magnitude;
		} else if (this.name.equals(AstroTypes.CelestialBody.MERCURY.toString())) {
			a=-.42;
			b=.038;
			c=-.000273;
			d=2e-06;
		} else if (this.name.equals(AstroTypes.CelestialBody.VENUS.toString())) {
			a=-4.40;
			b=.0009;
			c=.000239;
			d=-6.5e-07;
		} else if (this.name.equals(AstroTypes.CelestialBody.MARS.toString())) {
			a=-1.52;
			b=.016;
		} else if (this.name.equals(AstroTypes.CelestialBody.JUPITER.toString())) {
			a=-9.40;
			b=.005;
		} else if (this.name.equals(AstroTypes.CelestialBody.SATURN.toString())) {
			// T counts Julian centuries from J2000. E and N are angles in radians that drift
			// slowly with T; they define the plane against which the tilt ir below is measured.
			double T = (julianDate - 2451545.0) / 36525.0;
			double E = Math.toRadians(28.075216 - 0.012998 * T + 0.000004 * T * T);
			double N = Math.toRadians(169.50847 + 1.394681 * T + 0.000412 * T * T);
			// For Saturn the geocentric distance is replaced by the length of the geocentric
			// vector, and the heliocentric distance is recomputed at a date moved back by the
			// light time. 1.49597870660e11 m per unit over 2.99792458e8 m/s is about 499 s per
			// unit, so a distance of 9 moves the date back about 0.052 days.
			geocentric = getPositionFrom(julianDate, AstroTypes.OriginCenter.GEOCENTER).length();
			// date corrected for light time
			double ltimejd = julianDate - (1.49597870660e11 * geocentric / 2.99792458e8 / 86400.);
			heliocentric = distance(ltimejd, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);
			Vector3 vectorS = getPositionFrom(julianDate, AstroTypes.OriginCenter.GEOCENTER);
			// Both vectors go through the date rotation and then a rotation about X by the
			// obliquity, so the lambda/betta and lambdat/bettat pairs are longitude and latitude
			// taken about the same axes.
			vectorS = Angles.dateRotationMatrix(julianDate).apply(vectorS).rotate(Axis.X, Angles.obliquity(julianDate));
			Vector3 vectorT = getHeliocentricPosition(ltimejd);
			vectorT = Angles.dateRotationMatrix(julianDate).apply(vectorT).rotate(Axis.X, Angles.obliquity(julianDate));
			double lambda = Math.atan2(vectorS.getY(), vectorS.getX());
			double betta = Math.atan(vectorS.getZ() / Math.sqrt(vectorS.getX() * vectorS.getX() + vectorS.getY() * vectorS.getY()));
			double lambdat = Math.atan2(vectorT.getY(), vectorT.getX());
			double bettat = Math.atan(vectorT.getZ() / Math.sqrt(vectorT.getX() * vectorT.getX() + vectorT.getY() * vectorT.getY()));
			// Shifts the heliocentric longitude and latitude by small corrections, in degrees,
			// that shrink as heliocentric distance grows, then converts back to radians.
			double dlambda = Math.toRadians(Math.toDegrees(lambdat) - 0.01759 / heliocentric);
			double dbetta = Math.toRadians(Math.toDegrees(bettat) - Math.cos(lambdat - Math.toRadians(113.6655 + 0.8771 * T)) / heliocentric * 0.000764);
			// ir is the absolute tilt of the geocentric direction against the E, N plane. betao is
			// the absolute difference between the same kind of angle for the shifted heliocentric
			// direction and for the geocentric one.
			double ir = Math.abs(Math.asin(Math.sin(E) * Math.cos(betta) * Math.sin(lambda - N) - Math.cos(E) * Math.sin(betta)));
			double betao = Math.abs(Math.atan2(Math.sin(dbetta) * Math.sin(E) + Math.cos(E) * Math.cos(dbetta) * Math.sin(dlambda - N), Math.cos(dbetta) * Math.cos(dlambda - N)) - Math.atan2(Math.sin(E) * Math.sin(betta) + Math.cos(E) * Math.cos(betta) * Math.sin(lambda - N), Math.cos(betta) * Math.cos(lambda - N)));
			// The ring term is 0.044·degrees(betao) − 2.6·sin(ir) + 1.25·sin²(ir): with ir = 30°
			// and betao = 0 it is −1.3 + 0.3125 = −0.9875, which makes the result brighter.
			double saturnringpatsura = Math.toDegrees(betao) * 0.044 - 2.6 * Math.sin(ir) + 1.25 * Math.sin(ir) * Math.sin(ir);
			ringCorrection = saturnringpatsura;
			a=-8.88;
		} else if (this.name.equals(AstroTypes.CelestialBody.URANUS.toString())) {
			a=-7.19;
		} else if (this.name.equals(AstroTypes.CelestialBody.NEPTUNE.toString())) {
			a=-6.87;
		}
		// The phase angle comes from the law of cosines on the Sun–body–Earth triangle: with r =
		// 1, Δ = 1 and an Earth–Sun distance of 1, the cosine is 0.5 and i = 60°. If rounding
		// pushes the ratio past ±1, Math.acos returns NaN, and so does the result.
		double i = Math.toDegrees( Math.acos((heliocentric*heliocentric + geocentric*geocentric - terrestrial*terrestrial) / (2 * heliocentric * geocentric)));
		// For Mars at that geometry, −1.52 + 5·log10(1) + 0.016·60 gives −0.56.
		magnitude = a + Math.log10(heliocentric * geocentric) * 5 + b * i + c * i * i + d * i * i * i + ringCorrection;
		return magnitude;
	}

	/**
	 * Only assigns the inherited field, with no range check.
	 */
	@Override
	public void setMagnitude(double magnitude)
	{
		this.magnitude = magnitude;
	}

	/*
	 * Time derivative of the VSOP87 series, converted from per millennium to per day.
	 */
	public Vector3 velocity(double date)
	{
		// Same millennium argument as getBarycentricPosition, so the derivative below is taken per
		// millennium until the final division.
		double jce = (date - 2451545.0) / 365250.0; // NOTE: The VSOP calculations
													// are centered in the
													// 'J2000' epoch of
													// Jan 1, 2000 12hr
		double vx = 0, vy = 0, vz = 0;
		double coslv;
		// x velocity
		for (double[] element : this.xTerms0) {
			coslv = element[1] + element[2] * jce;
			// Differentiating a·jce^n·cos(b + c·jce) gives n·a·jce^(n−1)·cos(...) −
			// a·c·jce^n·sin(...). Degree 0 has no power-rule part, so only the sine part appears
			// here.
			vx -= element[0] * element[2] * Math.pow(jce, 0.0) * Math.sin(coslv);
		}
		for (double[] element : this.xTerms1) {
			coslv = element[1] + element[2] * jce;
			// From degree 1 on, each term adds the power-rule part with factor n and jce^(n−1),
			// then subtracts the chain-rule sine part with jce^n.
			vx += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
			vx -= element[0] * element[2] * Math.pow(jce, 1.0) * Math.sin(coslv);
		}
		for (double[] element : this.xTerms2) {
			coslv = element[1] + element[2] * jce;
			vx += element[0] * 2 * Math.pow(jce, 1.0) * Math.cos(coslv);
			vx -= element[0] * element[2] * Math.pow(jce, 2.0) * Math.sin(coslv);
		}
		for (double[] element : this.xTerms3) {
			coslv = element[1] + element[2] * jce;
			vx += element[0] * 3 * Math.pow(jce, 2.0) * Math.cos(coslv);
			vx -= element[0] * element[2] * Math.pow(jce, 3.0) * Math.sin(coslv);
		}
		for (double[] element : this.xTerms4) {
			coslv = element[1] + element[2] * jce;
			vx += element[0] * 4 * Math.pow(jce, 3.0) * Math.cos(coslv);
			vx -= element[0] * element[2] * Math.pow(jce, 4.0) * Math.sin(coslv);
		}
		for (double[] element : this.xTerms5) {
			coslv = element[1] + element[2] * jce;
			vx += element[0] * 5 * Math.pow(jce, 4.0) * Math.cos(coslv);
			vx -= element[0] * element[2] * Math.pow(jce, 5.0) * Math.sin(coslv);
		}
		// vy velocity
		for (double[] element : this.yTerms0) {
			coslv = element[1] + element[2] * jce;
			vy -= element[0] * element[2] * Math.pow(jce, 0.0) * Math.sin(coslv);
		}
		for (double[] element : this.yTerms1) {
			coslv = element[1] + element[2] * jce;
			vy += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
			vy -= element[0] * element[2] * Math.pow(jce, 1.0) * Math.sin(coslv);
		}
		for (double[] element : this.yTerms2) {
			coslv = element[1] + element[2] * jce;
			vy += element[0] * 2 * Math.pow(jce, 1.0) * Math.cos(coslv);
			vy -= element[0] * element[2] * Math.pow(jce, 2.0) * Math.sin(coslv);
		}
		for (double[] element : this.yTerms3) {
			coslv = element[1] + element[2] * jce;
			vy += element[0] * 3 * Math.pow(jce, 2.0) * Math.cos(coslv);
			vy -= element[0] * element[2] * Math.pow(jce, 3.0) * Math.sin(coslv);
		}
		for (double[] element : this.yTerms4) {
			coslv = element[1] + element[2] * jce;
			vy += element[0] * 4 * Math.pow(jce, 3.0) * Math.cos(coslv);
			vy -= element[0] * element[2] * Math.pow(jce, 4.0) * Math.sin(coslv);
		}
		for (double[] element : this.yTerms5) {
			coslv = element[1] + element[2] * jce;
			vy += element[0] * 5 * Math.pow(jce, 4.0) * Math.cos(coslv);
			vy -= element[0] * element[2] * Math.pow(jce, 5.0) * Math.sin(coslv);
		}
		// vz velocity
		for (double[] element : this.zTerms0) {
			coslv = element[1] + element[2] * jce;
			vz -= element[0] * element[2] * Math.pow(jce, 0.0) * Math.sin(coslv);
		}
		for (double[] element : this.zTerms1) {
			coslv = element[1] + element[2] * jce;
			vz += element[0] * Math.pow(jce, 0.0) * Math.cos(coslv);
			vz -= element[0] * element[2] * Math.pow(jce, 1.0) * Math.sin(coslv);
		}
		for (double[] element : this.zTerms2) {
			coslv = element[1] + element[2] * jce;
			vz += element[0] * 2 * Math.pow(jce, 1.0) * Math.cos(coslv);
			vz -= element[0] * element[2] * Math.pow(jce, 2.0) * Math.sin(coslv);
		}
		for (double[] element : this.zTerms3) {
			coslv = element[1] + element[2] * jce;
			vz += element[0] * 3 * Math.pow(jce, 2.0) * Math.cos(coslv);
			vz -= element[0] * element[2] * Math.pow(jce, 3.0) * Math.sin(coslv);
		}
		for (double[] element : this.zTerms4) {
			coslv = element[1] + element[2] * jce;
			vz += element[0] * 4 * Math.pow(jce, 3.0) * Math.cos(coslv);
			vz -= element[0] * element[2] * Math.pow(jce, 4.0) * Math.sin(coslv);
		}
		for (double[] element : this.zTerms5) {
			coslv = element[1] + element[2] * jce;
			vz += element[0] * 5 * Math.pow(jce, 4.0) * Math.cos(coslv);
			vz -= element[0] * element[2] * Math.pow(jce, 5.0) * Math.sin(coslv);
		}

		// Dividing by 365250 turns the per-millennium rate into a rate per day: a change of 365.25
		// units per millennium becomes 0.001 per day.
		return Angles.convert(new Vector3(new double[] { vx / 365250.0, vy / 365250.0, vz / 365250.0 }));
	}
}
