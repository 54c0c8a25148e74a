/*
 * Four constants naming which kind of coordinate a value holds.
 */
package com.main;

public enum CoordType {
	
	NUM_INI, NUM_FIN, LON, LAT
	
}
