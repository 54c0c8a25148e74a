package lunar;

import astro.Position;
import eclipse.SolarEclipse;

/**
 * The lunar limb profile for one libration: the height of the limb above the mean radius at evenly
 * spaced Watts angles (from the lunar north pole through east), and the second and third contacts
 * of a solar eclipse that this rugged limb gives, found from the Besselian elements.
 */
public class LunarModel {

	/** Mean lunar radius, metres. */
	public static final double MEAN_RADIUS = 1737400.0;
	private static final double EARTH_RADIUS = 6378140.0;
	private static final double ONE_MINUS_F = 0.9966471868221031;
	/** Sun limb directions tried when looking for the last or first uncovered point. */
	private static final int DIRECTIONS = 720;
	/** Contacts are looked for up to this many seconds from the given instant. */
	private static final double SEARCH_SECONDS = 900;

	/** Watts angle of each profile point, degrees. */
	public final double[] alfa;
	private final double[] heights;

	/**
	 * @param count number of profile points used (the profile's own length if larger)
	 * @param profile limb heights in metres, point i at Watts angle i·360/count degrees
	 * @param jd instant (TT) of the libration the profile was taken for
	 */
	public LunarModel(int count, short[] profile, double jd) {
		int n = count > 0 && count < profile.length ? count : profile.length;
		alfa = new double[n];
		heights = new double[n];
		for (int i = 0; i < n; i++) {
			alfa[i] = i * 360.0 / n;
			heights[i] = profile[i];
		}
	}

	/** Height of profile point i above the mean limb, metres. */
	public double getElevation(int i) {
		return heights[i];
	}

	/** Watts angle of profile point i, degrees. */
	public double getPositionAngle(int i) {
		return alfa[i];
	}

	/** Radius of the limb at a Watts angle (radians), metres, interpolated between profile points. */
	public double limbHeight(double wattsAngle) {
		double x = Math.IEEEremainder(Math.toDegrees(wattsAngle), 360.0);
		if (x < 0) {
			x += 360.0;
		}
		x = x * alfa.length / 360.0;
		int i = (int) Math.floor(x) % alfa.length;
		double f = x - Math.floor(x);
		return MEAN_RADIUS + heights[i] * (1 - f) + heights[(i + 1) % alfa.length] * f;
	}

	/**
	 * The second (kind 1) or third (kind 3) contact for the observer with this limb profile,
	 * searched back (C2) or forward (C3) from jd (TT, within totality or annularity).
	 *
	 * @return {time of the profile contact less that of the mean-limb contact, seconds; position
	 *         angle of the contact point, radians from north through east}
	 */
	public double[] computeContact(SolarEclipse eclipse, double jd, Position observer, byte kind) throws Exception {
		double axisAngle = eclipse.frame.axisPositionAngleAt(jd, observer);
		double step = (kind == 1 ? -1.0 : 1.0) / 86400.0;
		double mean = findContact(eclipse, observer, jd, step, Double.NaN);
		double rugged = findContact(eclipse, observer, jd, step, axisAngle);
		if (Double.isNaN(mean) || Double.isNaN(rugged)) {
			return new double[] {0.0, contactAngle(eclipse, observer, jd, Double.NaN)};
		}
		return new double[] {(rugged - mean) * 86400.0, contactAngle(eclipse, observer, rugged, axisAngle)};
	}

	/**
	 * The instant, stepping from jd, where the Sun stops being wholly hidden (total) or the Moon
	 * stops lying wholly inside the Sun (annular); NaN if there is none within the search window.
	 * A NaN axis angle uses the mean limb.
	 */
	private double findContact(SolarEclipse eclipse, Position observer, double jd, double step, double axisAngle) {
		if (margin(eclipse, observer, jd, axisAngle) > 0) {
			return Double.NaN;
		}
		double inside = jd;
		double outside = Double.NaN;
		for (int s = 1; s <= SEARCH_SECONDS; s++) {
			double t = jd + s * step;
			if (margin(eclipse, observer, t, axisAngle) > 0) {
				outside = t;
				break;
			}
			inside = t;
		}
		if (Double.isNaN(outside)) {
			return Double.NaN;
		}
		for (int i = 0; i < 20; i++) {
			double t = (inside + outside) / 2;
			if (margin(eclipse, observer, t, axisAngle) > 0) {
				outside = t;
			} else {
				inside = t;
			}
		}
		return (inside + outside) / 2;
	}

	/**
	 * How far (Earth radii on the fundamental plane) the Sun's limb stands out past the Moon's
	 * (total) or the Moon's past the Sun's (annular), at its worst direction; 0 or less while the
	 * eclipse is central for the observer.
	 */
	private double margin(SolarEclipse eclipse, Position observer, double t, double axisAngle) {
		double[] g = geometry(eclipse, observer, t);
		double worst = -Double.MAX_VALUE;
		for (int k = 0; k < DIRECTIONS; k++) {
			worst = Math.max(worst, limbExcess(g, k * 2 * Math.PI / DIRECTIONS, axisAngle)[0]);
		}
		return worst;
	}

	/** Position angle of the contact point: the worst direction at t. */
	private double contactAngle(SolarEclipse eclipse, Position observer, double t, double axisAngle) {
		double[] g = geometry(eclipse, observer, t);
		double worst = -Double.MAX_VALUE, angle = 0;
		for (int k = 0; k < DIRECTIONS; k++) {
			double[] e = limbExcess(g, k * 2 * Math.PI / DIRECTIONS, axisAngle);
			if (e[0] > worst) {
				worst = e[0];
				angle = e[1];
			}
		}
		return angle;
	}

	/**
	 * For one direction: {excess, position angle of the limb point from the Moon's centre}. g holds
	 * the Sun's centre seen from the Moon's (east, north), the Sun's and the Moon's radius.
	 */
	private double[] limbExcess(double[] g, double direction, double axisAngle) {
		double sun = g[2], moon = g[3];
		if (moon >= sun) {
			// total: the point of the Sun's limb in this direction against the Moon's limb behind it
			double e = g[0] + sun * Math.sin(direction), n = g[1] + sun * Math.cos(direction);
			double angle = Math.atan2(e, n);
			return new double[] {Math.hypot(e, n) - moon - height(angle, axisAngle), angle};
		}
		// annular: the Moon's limb point in this direction against the Sun's limb
		double r = moon + height(direction, axisAngle);
		double e = r * Math.sin(direction) - g[0], n = r * Math.cos(direction) - g[1];
		return new double[] {Math.hypot(e, n) - sun, direction};
	}

	/** Limb height at a position angle, Earth radii; 0 for the mean limb (NaN axis angle). */
	private double height(double positionAngle, double axisAngle) {
		return Double.isNaN(axisAngle) ? 0 : (limbHeight(positionAngle - axisAngle) - MEAN_RADIUS) / EARTH_RADIUS;
	}

	/**
	 * From the Besselian elements: {east, north offset of the Sun's centre from the Moon's, Sun's
	 * radius, Moon's radius}, all in Earth radii on the fundamental plane at the observer.
	 */
	private static double[] geometry(SolarEclipse eclipse, Position observer, double t) {
		double lat = observer.getLatitude().radians;
		double u1 = Math.atan(ONE_MINUS_F * Math.tan(lat));
		double h = observer.getAltitude() / EARTH_RADIUS;
		double rhoSin = ONE_MINUS_F * Math.sin(u1) + h * Math.sin(lat);
		double rhoCos = Math.cos(u1) + h * Math.cos(lat);
		// hour angle from μ, an ephemeris value: ΔT moves it by 1.002738·ΔT·15/3600 degrees
		double hourAngle = Math.toRadians(eclipse.evaluatePoly5(t) + observer.getLongitude().degrees
				- 1.002738 * eclipse.deltaT * 15.0 / 3600.0);
		double d = Math.toRadians(eclipse.evaluatePoly2(t));
		double xi = rhoCos * Math.sin(hourAngle);
		double eta = rhoSin * Math.cos(d) - rhoCos * Math.sin(d) * Math.cos(hourAngle);
		double zeta = rhoSin * Math.sin(d) + rhoCos * Math.cos(d) * Math.cos(hourAngle);
		double l1 = eclipse.evaluatePoly3(t) - zeta * eclipse.evaluatePoly6(t);
		double l2 = eclipse.evaluatePoly4(t) - zeta * eclipse.evaluatePoly7(t);
		// the Moon's centre is seen from the Sun's towards (u, v) = (x − ξ, y − η)
		double u = eclipse.evaluatePoly0(t) - xi, v = eclipse.evaluatePoly1(t) - eta;
		return new double[] {-u, -v, (l1 + l2) / 2, (l1 - l2) / 2};
	}
}
