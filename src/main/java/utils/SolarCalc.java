package utils;

import astro.Angle;

public class SolarCalc
{
	public static Angle meanSiderealTime(double d) {
		// T counts Julian centuries from JD 2451545.0; the angle in degrees advances about
		// 360.9856 per day.
		double T = (d - 2451545.0)/36525.0;
		double theta0 = 280.46061837 + (360.98564736629 * (d - 2451545.0)) + 3.87933E-4 * T * T - T * T * T / 38710000.0;
		// Result is kept in [0, 360) degrees.
		theta0 = Math.IEEEremainder(theta0, 360.0);
		// IEEEremainder may be negative - since we want theta0 to be a valid angle measure, if it < 0, add 360
		if (theta0 < 0)
			theta0 += 360.0;
		return new Angle(Math.toRadians(theta0));
	}

	public static Angle apparentSiderealTime(double d) throws Exception {
		Angle mean = meanSiderealTime(d);
		mean.setRadians(mean.radians + Angles.equationOfEquinoxes(Angles.nutation(d)));
		return mean;
	}
}
