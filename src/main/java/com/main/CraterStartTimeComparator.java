/*
 * Comparator that orders Landmark craters by their startTime Julian day, for CratersTaula.
 */
package com.main;

import java.util.Comparator;

import ephemeris.Landmark;
import utils.JulianDate;

/**
 * Classe que ordena els cràters per data d'inici.
 */
class CraterStartTimeComparator implements Comparator<Landmark> {
	final CratersTaula taula;
	
	/**
	 * Constructor predeterminat.
	 * @param taula Taula de cràters.
	 */
	CraterStartTimeComparator(CratersTaula taula) {
		this.taula = taula;
	}
	
	@Override
	public int compare(Landmark object1,
			Landmark object2) {
		// Earlier start Julian day sorts first; craters without a start time go last.
		JulianDate st1 = object1.startTime, st2 = object2.startTime;

		// With one null, Boolean.compare(true, false) = 1 puts it after the other. Two nulls give
		// 0, so a stable sort keeps their order.
		if(st1 == null || st2 == null) return Boolean.compare(st1 == null, st2 == null);

		// Double.compare, unlike <, also orders NaN and -0.0 consistently.
		return Double.compare(st1.getJulianDay(), st2.getJulianDay());
	}

}
