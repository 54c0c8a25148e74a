package ephemeris;

import geometry.Vector3;
import java.io.IOException;
import utils.AstroTypes;

/**
 * A single shared Sun instance, read from the VSOP87 file like {@link Terra}.
 */
public class Sun extends Vsop87Body {

	private static Sun instance;

	private Sun() throws IOException {
		super(AstroTypes.CelestialBody.SUN);
	}

	/**
	 * Synchronized like Terra.getInstance; a failed creation leaves it null for a retry.
	 */
	public synchronized static Sun getInstance() throws Exception {
		try {
			if (instance == null)
				instance = new Sun();
			return instance;
		} catch (Exception e) {
			throw new Exception("Error Creating Sun unique instance", e);
		}
	}

	/** The Sun does not deflect its own light: the position is returned unchanged. */
	@Override
	Vector3 correctLightDeflection(double julianDate, Vector3 position) {
		return position;
	}
}
