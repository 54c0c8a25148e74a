/*
 * Builds one ephemeris per planet once, when the class is first used, and stores each with its
 * colour index written into both apparent coordinates by withColor. If any constructor throws, the
 * stack trace is printed, and that planet and every one assigned after it in the block stay null.
 */
package com.main;

import ephemeris.PlanetEphemeris;
import ephemeris.PlutoEphemeris;
import utils.AstroTypes;

/**
 * The planets drawn in the sky chart (Cel) and near the eclipsed Moon (CircumstanciesLocals,
 * SimuLluna). The colour indices go where the catalogue stars keep theirs: B-V in
 * apparentLongitude and V-I in apparentLatitude, taken equal to B-V as for the stars below 1.4.
 */
final class Planets {
	static PlanetEphemeris mercury, venus, mars, jupiter, saturn, uranus, neptune, pluto;

	static {
		try {
			mercury = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.MERCURY), 0.93);
			venus = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.VENUS), 0.82);
			mars = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.MARS), 1.36);
			jupiter = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.JUPITER), 0.83);
			saturn = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.SATURN), 1.04);
			uranus = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.URANUS), 0.56);
			neptune = withColor(new PlanetEphemeris(AstroTypes.CelestialBody.NEPTUNE), 0.41);
			// Pluto comes from its own ephemeris class but is held and coloured like the others.
			pluto = withColor(new PlutoEphemeris(), 0.80);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites both apparent coordinates with one value and returns the same object, so each
	 * line of the static block can assign in one step.
	 */
	private static PlanetEphemeris withColor(PlanetEphemeris planet, double colorIndex) {
		planet.setApparentLongitude(colorIndex);
		planet.setApparentLatitude(colorIndex);
		return planet;
	}
}
