/*
 * Keeps one lazily created Earth body built on Vsop87Body; getInstance builds it under the class
 * lock and rewraps any construction failure in a new Exception.
 */
package ephemeris;

import java.io.IOException;

import utils.AstroTypes;

public class Terra extends Vsop87Body {
	
	private static Terra instance;
	
	private Terra() throws IOException{
		super(AstroTypes.CelestialBody.EARTH); 
	}

	public synchronized static Terra getInstance() throws Exception{
		try {
			if(instance == null)
				instance = new Terra();
			return instance;
		}
		
		catch(Exception e) {
		throw new Exception("Error Creating Terra unique instance", e);
		}
	}
}
