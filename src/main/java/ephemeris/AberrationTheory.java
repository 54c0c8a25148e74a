package ephemeris;

/**
 * Marks the theory the app uses for aberration (see CelestialBody.applyAberration);
 * it holds no state and no member reads it.
 */
public class AberrationTheory {
}
