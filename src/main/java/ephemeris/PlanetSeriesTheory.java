package ephemeris;

/**
 * Marks the theory the app uses for the planets (see Vsop87Body, PlanetEphemeris);
 * it holds no state and no member reads it.
 */
public class PlanetSeriesTheory {
}
