package ephemeris;

/**
 * Marks the theory the app uses for the Sun (see Sun);
 * it holds no state and no member reads it.
 */
public class SolarTheory {
}
