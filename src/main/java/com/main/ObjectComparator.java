package com.main;

import java.util.Comparator;

/**
 * Orders sites by ascending radius; Double.compare puts NaN last.
 */
class ObjectComparator implements Comparator<utils.Site> {
	private final Cel owner;
	
	ObjectComparator(Cel owner) {
		this.owner = owner;
	}
	
	@Override
	public int compare(utils.Site n1, utils.Site n2) {
		return Double.compare(n1.radius, n2.radius);
	}
}
