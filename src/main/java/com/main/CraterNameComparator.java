package com.main;

import java.util.Comparator;

import ephemeris.Landmark;

/**
 * Clase que permite ordenar los cráteres alfabeticamente.
 *
 */
class CraterNameComparator implements Comparator<Landmark> {
	final CratersTaula taula;
	
	/**
	 * Constructor predeterminado
	 * @param taula
	 */
	CraterNameComparator(CratersTaula taula) {
		this.taula = taula;
	}
	@Override
	public int compare(Landmark object1,
			Landmark object2) {
		// Case-insensitive, so "Plato" and "plato" compare equal and keep their relative order.
		return(object1.name.compareToIgnoreCase(object2.name));
	}
	
}
