package ephemeris;

/** A point (degrees) of a visibility curve, or a placeholder marked invalid. */
public class Sample {
	public final double longitude;
	public final double latitude;
	private final boolean valid;

	public Sample(double longitude, double latitude, boolean valid) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
