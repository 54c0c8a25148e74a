package ephemeris;

/**
 * Marks the theory the app uses for nutation (see utils.Angles.nutation);
 * it holds no state and no member reads it.
 */
public class NutationTheory {
}
