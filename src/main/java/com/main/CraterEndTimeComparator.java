/*
 * Comparator that orders Landmark craters by their endTime Julian day, for CratersTaula.
 */
package com.main;

import java.util.Comparator;

import ephemeris.Landmark;
import utils.JulianDate;

/**
 * Clase que permite el ordenamiento de las posiciones de los cráteres por fecha de final.
 *
 */
class CraterEndTimeComparator implements Comparator<Landmark> {
	final CratersTaula taula;

	/**
	 * Constructor predeterminado
	 * @param taula
	 */
	CraterEndTimeComparator(CratersTaula taula) { this.taula = taula; }
	
	@Override
	public int compare(Landmark object1,
			Landmark object2) {
		// Earlier end Julian day sorts first; craters without an end time go last.
		JulianDate et1 = object1.endTime, et2 = object2.endTime;
		
		// With one null, Boolean.compare(true, false) = 1 puts it after the other. Two nulls give
		// 0, so a stable sort keeps their order.
		if(et1 == null || et2 == null) return Boolean.compare(et1 == null, et2 == null);

		// Double.compare, unlike <, also orders NaN and -0.0 consistently.
		return Double.compare(et1.getJulianDay(), et2.getJulianDay());
	}
}
