package utils;

import java.util.ArrayList;

import roots.UnivariateFunction;

public class GeoMath
{
	/**
	 * Given an angular position and a reference location at the equator, this
	 * method computes the position along a geodetic that starts at the reference
	 * location and that has the given angular position in order to return the
	 * value of the latitude at that location.
	 *
	 * @param lambda -
	 *            longitude
	 * @param tau -
	 *            position of Sun
	 * @param ref -
	 *            latitude of reference position on equator
	 * @return the latitude of the point that has geodetic position "lambda"
	 *         along a geodetic that passes through the point (0, ref) and the
	 *         pole at (pi/2, 0)
	 */
	public static double sphericalAngle(double lambda, double tau, double ref)
	{
		// k and sigma put (sin lambda, cos lambda * cos tau) in polar form; asin below yields NaN
		// unless |sin(ref)| <= k.
		double k = Math.sqrt(Math.sin(lambda) * Math.sin(lambda)
				+ (Math.cos(lambda) * Math.cos(tau))
				* (Math.cos(lambda) * Math.cos(tau)));
		double sigma = Math.atan2(Math.cos(lambda) * Math.cos(tau), Math.sin(lambda));
		double sigma0 = Math.asin(Math.sin(ref) / k);
		double x = sigma0 - sigma;
		// One shift by pi brings x back toward [-pi/2, pi/2], where a latitude must lie.
		if (x > Math.PI/2.0)
			x -= Math.PI;
		else if (x < -Math.PI/2.0)
			x += Math.PI;
		return x;
	}

	/**
	 * Finds the parameter value that minimizes the function defined by f.
	 *
	 * Given a function f with a single local minimum in the interval [a, b],
	 * the interval is narrowed by golden section steps until it is smaller
	 * than the tolerance, and its midpoint is returned.
	 *
	 * Example: </p>
	 * <pre>
	 * UnivariateFunction f;
	 * double minimum = goldenSectionSearch(f, 2, 6, 1e-7f);
	 * </pre>
	 *
	 * @param f
	 *            function to be minimized
	 * @param a
	 *            minimum search interval start value
	 * @param b
	 *            minimum search interval end value
	 * @param tolerance
	 *            error tolerance
	 * @return value that minimizes function f
	 * @throws Exception if f cannot be evaluated for an input x
	 */
	public static double goldenSectionSearch(UnivariateFunction f, double a,
		    double b, double tolerance)
		throws Exception
	{
		double x1, x2;
		// r is the golden ratio (about 1.618), so for a=2, b=6: d is about 2.472, x1 about 4.472,
		// x2 about 3.528.
		final double r = (Math.sqrt(5.0) + 1.0) / 2.0;
		double d = (b - a) / r;
		x1 = a + d;
		x2 = b - d;
		while (Math.abs(x2 - x1) > tolerance)
		{
			// A lower value at x2 means the minimum lies left of x1, so the right end moves in.
			// Both points are evaluated again on every pass.
			if (f.evaluate(x2) < f.evaluate(x1))
				b = x1;
			else
				a = x2;
			d = (b - a) / r;
			x2 = b - d;
			x1 = a + d;
		}
		return (b + a) / 2.0;
	}

	/**
	 * IEEEremainder returns a value in [-y/2, y/2], so adding y wraps negatives: x=-1, y=7 gives
	 * 6; x=5, y=7 gives -2, then 5.
	 */
	public static int wrappedModulo(int x, int y)
	{
		double s = Math.IEEEremainder(x, y);
		if (s < 0)
			s += y;
		return (int) Math.round(s);
	}

	/**
	 * Column i must ascend across vertices. Returns {k, k+1} bracketing x, or the reversed pair
	 * {superIndex, subIndex} when the bounds check finds x outside.
	 */
	public static int[] binarySearchBracket(
		ArrayList<double[]> vertices, double x, int i, int subIndex, int superIndex, boolean bounds_check)
	{
		if (bounds_check && (x < vertices.get(subIndex)[i] || x >= vertices.get(superIndex)[i]))
			return new int[] { superIndex, subIndex };

		int k;
		do
		{
			// Without the bounds check, x must already lie within the bracket for this loop to
			// end.
			k = (subIndex + superIndex) / 2;
			if (vertices.get(k)[i] > x || vertices.get(k + 1)[i] < x)
			{
				boolean x_above = vertices.get(k)[i] > x;
				if (x_above)
					superIndex = k;
				else
					subIndex = k;
				continue;
			}
			break;
		} while (true);

		return new int[] { k, k+1 };
	}

}
