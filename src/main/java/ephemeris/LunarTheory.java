package ephemeris;

/**
 * Marks the theory the app uses for the Moon (see LunarLibration, BodyEphemeris);
 * it holds no state and no member reads it.
 */
public class LunarTheory {
}
