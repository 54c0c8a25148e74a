package ephemeris;

/** Positions for the sky chart. */
public class EphemerisSolver {

	/** Apparent equatorial coordinates of the Sun, true equator of date, at the TT instant jd. */
	public astro.CelestialBody computeSun(double jd) throws Exception {
		return Sun.getInstance().getEquatorialCoordinates(jd);
	}
}
