/*
 * Comparator for Cel's sky objects by magnitude, used to sort lists of utils.Site.
 */
package com.main;

import java.util.Comparator;

/**
 * Orders sites by ascending radius, which holds the magnitude of the sky objects Cel lists, so
 * the brightest come first; Double.compare puts NaN last.
 */
class MagnitudeComparator implements Comparator<utils.Site> {
	private final Cel owner;
	
	MagnitudeComparator(Cel owner) {
		this.owner = owner;
	}
	
	@Override
	public int compare(utils.Site n1, utils.Site n2) {
		// Ascending order: magnitude 1.0 sorts before 4.5.
		return Double.compare(n1.radius, n2.radius);
	}
}
