package ephemeris;

/**
 * Marks the theory the app uses for precession (see utils.Angles.precessionFor);
 * it holds no state and no member reads it.
 */
public class PrecessionTheory {
}
